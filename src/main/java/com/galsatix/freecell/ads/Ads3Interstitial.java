/*
 * Loads interstitial ads by trying three ad unit ids in list order, and hands each loaded ad to
 * the current MainActivity with interstitialLoaded set. callRequest starts a chain at index 0.
 * Each load failure raises CurrentRatingLocal by one, and callRequestNew retries with the next id,
 * so a chain makes at most three loads. Retries are spaced so the next load starts no sooner than
 * CALL_TIMEOUT ms after the last one, using a Timer whose task posts back to the main looper.
 * Showing an ad at once starts a fresh chain to preload the next ad, and all loads are posted with
 * the activity's runOnGLThread.
 */
package com.galsatix.freecell.ads;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.galsatix.freecell.MainActivity;

import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class Ads3Interstitial {
    private static final String TAG = "TTF_inter3";
    public static final String SmartInterstitialCurrentRating = "SmartInterstitialCurrentRating";

    private final String SmartInterstitialS1 = "ca-app-pub-0000000000000000/0000000001";
    private final String SmartInterstitialS2 = "ca-app-pub-0000000000000000/0000000002";
    private final String SmartInterstitialS3 = "ca-app-pub-0000000000000000/0000000003";
    /**
     * Pending delayed retry, if any; stopTimer cancels it, so at most one is scheduled at a time.
     */
    private Timer callAdsRequest;
    /**
     * Start time of the current load in ms, used to space retries.
     */
    private long startCall;
    /**
     * Static flag set while an interstitial is on screen and cleared on dismissal.
     */
    public static boolean isShowing;
    private String adsId;
    /**
     * True from a load's start until its first callback; a callback arriving while it is false
     * triggers no retry.
     */
    private boolean SessionStart;

    /**
     * Minimum spacing, in ms, between the starts of consecutive loads in one chain.
     */
    public static int CALL_TIMEOUT = 4000; // ms
    /**
     * Index order matches CurrentRatingLocal: 0 is S3, 1 is S2 and 2 is S1, which is why
     * callRequestNew logs S(3 - j).
     */
    private final List<String> CurrentList = Arrays.asList(SmartInterstitialS3, SmartInterstitialS2, SmartInterstitialS1);
    /**
     * Index into CurrentList of the id being tried; once it reaches 2, a further failure ends the
     * chain.
     */
    private int CurrentRatingLocal = 0;


    OnPaidEventListener paidEventListenerInter = new OnPaidEventListener() {
        @Override
        public void onPaidEvent(AdValue adValue) {
            MainActivity.logPaidEvent(adValue, "interstitial");
        }
    };

    /**
     * Cancels any pending retry and resets to index 0 before loading, so a chain already in
     * progress is superseded.
     */
    public void callRequest(MainActivity context) {
        stopTimer();
        CurrentRatingLocal = 0;

        adsId = CurrentList.get(0);
        Log.i(TAG, "adRequest Interstitial (first) S3 :" + adsId);
        SessionStart = true;
        startCall = System.currentTimeMillis();
        // Uses this call's context for the load rather than MainActivity.getActivity().
        context.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                InterstitialAd.load(context, CurrentList.get(0), context.getAdRequest(), interstitialAdLoadCallback);
            }
        });
    }

    /**
     * Receives the load results of both callRequest and callRequestNew.
     */
    InterstitialAdLoadCallback interstitialAdLoadCallback = new InterstitialAdLoadCallback() {
        @Override
        public void onAdLoaded(InterstitialAd mInterstitialAd) {
            super.onAdLoaded(mInterstitialAd);
            Log.i(TAG, "onAdLoaded");

            // The ad is stored on the activity before the SessionStart check, so it is kept
            // whichever request it answers.
            MainActivity context = MainActivity.getActivity();
            if (context != null) {
                context.interstitialLoaded = true;
                context.mInterstitialAd = mInterstitialAd;
            }

            // Attached here so that paid events and show or dismiss events of this ad reach this
            // object.
            mInterstitialAd.setOnPaidEventListener(paidEventListenerInter);
            mInterstitialAd.setFullScreenContentCallback(fullScreenContentCallback);
            if (!SessionStart) {
                Log.i(TAG, "onAdsLoaded skeep");
                return;
            }
            SessionStart = false;
        }

        @Override
        public void onAdFailedToLoad(LoadAdError e) {
            super.onAdFailedToLoad(e);
            Log.i(TAG, "onAdFailedToLoad");
            if (!SessionStart) {
                Log.i(TAG, "onAdFailedToLoad skeep");
                return;
            }
            SessionStart = false;
            // Example: a failure at index 0 makes it 1, and the retry loads S2; a failure at index
            // 2 ends the chain.
            if (CurrentRatingLocal < 2) {
                CurrentRatingLocal++;
                long current = System.currentTimeMillis();
                long del = current - startCall;
                Log.i(TAG, "del=" + del);
                // Example: with CALL_TIMEOUT at 4000, a failure 1500 ms after the start schedules
                // the retry 2500 ms later, while one at 5000 ms retries at once.
                if (del > CALL_TIMEOUT) {
                    callRequestNew();
                } else {
                    stopTimer();
                    callAdsRequest = new Timer();
                    callAdsRequest.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // Runs on the timer thread; the retry is handed to the main thread,
                            // where the load callbacks run, and callRequestNew posts the load to
                            // the GL thread.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    callRequestNew();
                                }
                            });
                        }
                    }, CALL_TIMEOUT - del);
                }
            }
        }
    };

    FullScreenContentCallback fullScreenContentCallback = new FullScreenContentCallback() {
        @Override
        public void onAdFailedToShowFullScreenContent(AdError adError) {
            super.onAdFailedToShowFullScreenContent(adError);
        }

        @Override
        public void onAdShowedFullScreenContent() {
            // Set before super; the new chain below loads the next ad while this one is on screen.
            isShowing = true;
            super.onAdShowedFullScreenContent();
            MainActivity context = MainActivity.getActivity();
            if (context != null) {
                // Cleared because the shown ad is spent; onAdDismissedFullScreenContent reads it
                // to decide whether to load again.
                context.interstitialLoaded = false;
                callRequest(context);
            }
        }

        @Override
        public void onAdDismissedFullScreenContent() {
            isShowing = false;
            MainActivity context = MainActivity.getActivity();
            // An ad that loaded while this one showed stays ready; else dismissal starts another
            // chain from index 0.
            if (context != null && !context.interstitialLoaded) {
                context.interstitialLoaded = false;
                CurrentRatingLocal = 0;
                callRequestNew();
            }
            super.onAdDismissedFullScreenContent();
        }
    };


    /**
     * Does nothing when no timer is pending; any exception from cancel is logged, not thrown.
     */
    private void stopTimer() {
        try {
            if (callAdsRequest != null) {
                callAdsRequest.cancel();
                callAdsRequest = null;
            }
        } catch (Exception e) {
            Log.i(TAG, "stopTimer failed", e);
        }
    }

    /**
     * Loads the id at CurrentRatingLocal without resetting it, so it carries on the current chain.
     */
    private void callRequestNew() {
        stopTimer();
        MainActivity context = MainActivity.getActivity();
        // When there is no activity or no AdRequest, it returns without loading and without
        // setting SessionStart or startCall.
        if (context == null) {
            Log.i(TAG, "skip loadAds");
            return;
        }

        // Clamped to the last index, so a CurrentRatingLocal above 2 still picks S1.
        int j = Math.min(CurrentRatingLocal, CurrentList.size() - 1);
        adsId = CurrentList.get(j);
        AdRequest adRequest = context.getAdRequest();
        if (adRequest == null)
            return;
        SessionStart = true;
        startCall = System.currentTimeMillis();
        Log.i(TAG, "adRequest Interstitial S" + (3 - j) + " :" + adsId);
        // j and adRequest are captured, so the posted load uses the values chosen here.
        context.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                InterstitialAd.load(context, CurrentList.get(j), adRequest, interstitialAdLoadCallback);
            }
        });
    }
}
