package com.galsatix.freecell.ads;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.galsatix.freecell.MainActivity;

import java.util.Date;

/**
 * Prefetches App Open Ads.
 */
public class AppOpenManager
        implements LifecycleObserver, Application.ActivityLifecycleCallbacks {
    /**
     * Selects the test ad unit instead of the production one when loading.
     */
    public static boolean TEST_ADS2;

    private static final String LOG_TAG = "main AppOpenManager";
    private static final String AD_UNIT_ID_DEBUG = "ca-app-pub-3940256099942544/3419835294";
    private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
    /**
     * Static, so the showing state is shared across instances.
     */
    private static boolean isShowingAd = false;

    private final Application myApplication;

    private AppOpenAd appOpenAd = null;
    private AppOpenAd.AppOpenAdLoadCallback loadCallback;
    private Activity currentActivity;

    /**
     * Skips the next foreground show once, then resets itself.
     */
    public static boolean disableOnce;

    /** Constructor. */
    public AppOpenManager(Application myApplication) {
        this.myApplication = myApplication;
        disableOnce = false;
        // Activity callbacks track the activity to show on. The process lifecycle observer fires
        // onStart whenever the app enters the foreground.
        this.myApplication.registerActivityLifecycleCallbacks(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    public void stop(){
        // Only the activity callbacks are removed here. The process lifecycle observer stays
        // registered.
        myApplication.unregisterActivityLifecycleCallbacks(this);
        currentActivity = null;
    }

    /** LifecycleObserver method that shows the app open ad when the app moves to foreground. */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        if (disableOnce) {
            disableOnce = false;
            return;
        }
        showAdIfAvailable();
        Log.d(LOG_TAG, "onStart");
    }

    private AdRequest getAdRequest(){
        return new AdRequest.Builder().build();
    }

    private long loadTime = 0;

    /** Utility method to check if ad was loaded less than n hours ago. */
    private boolean wasLoadTimeLessThanNHoursAgo(long numHours) {
        long dateDifference = (new Date()).getTime() - this.loadTime;
        long numMilliSecondsPerHour = 3600000;
        // An ad counts as available for 4 hours after loading: 4 × 3,600,000 = 14,400,000 ms.
        return (dateDifference < (numMilliSecondsPerHour * numHours));
    }

    /** Check if ad exists and can be shown. */
    public boolean isAdAvailable() {
        return appOpenAd != null && wasLoadTimeLessThanNHoursAgo(4);
    }

    /** Request an ad. */
    public void fetchAd() {
        // Have unused ad, no need to fetch another.
        if (isAdAvailable()) {
            return;
        }

        loadCallback =
                new AppOpenAd.AppOpenAdLoadCallback() {
                    /**
                     * Called when an app open ad has loaded.
                     *
                     * @param ad the loaded app open ad.
                     */
                    @Override
                    public void onAdLoaded(AppOpenAd ad) {
                        super.onAdLoaded(ad);
                        appOpenAd = ad;
                        appOpenAd.setOnPaidEventListener(new OnPaidEventListener() {
                            @Override
                            public void onPaidEvent(AdValue adValue) {
                                MainActivity.logPaidEvent(adValue, "appOpen");
                            }
                        });
                        // Load time is recorded when the ad arrives, which starts its 4-hour
                        // availability window.
                        loadTime = (new Date()).getTime();
                    }

                    /**
                     * Called when an app open ad has failed to load.
                     *
                     * @param loadAdError the error.
                     */
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        super.onAdFailedToLoad(loadAdError);
                    }
                };
        AdRequest request = getAdRequest();
        AppOpenAd.load(
                myApplication, TEST_ADS2 ? AD_UNIT_ID_DEBUG : AD_UNIT_ID, request,
                2, loadCallback);
    }


    /** ActivityLifecycleCallback methods. */
    @Override
    public void onActivityStarted(Activity activity) {
        // The show target follows the most recently started or resumed activity, and is cleared on
        // destroy.
        currentActivity = activity;
    }

    @Override
    public void onActivityStopped(Activity activity) {}

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}

    @Override
    public void onActivityDestroyed(Activity activity) {
        currentActivity = null;
    }

    /** Shows the ad if one isn't already showing. */
    public void showAdIfAvailable() {
        // Only show ad if there is not already an app open ad currently showing
        // and an ad is available.
        if (!isShowingAd && isAdAvailable()) {
            try{
                if (MainActivity.getActivity() == null || MainActivity.privacy_screen_needed)
                    return;
            }catch (Exception ex){
                // An exception in this check is only logged, and the show goes ahead.
                Log.e("main", "showAdIfAvailable failed", ex);
            }

            if (Ads3Interstitial.isShowing)
                return;//не будем показывать поверх другого фулскрина

            Log.d(LOG_TAG, "Will show ad.");

            FullScreenContentCallback fullScreenContentCallback =
                    new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            // Set the reference to null so isAdAvailable() returns false.
                            appOpenAd = null;
                            // Prefetches a replacement right after dismissal, so the next
                            // foreground entry can show an ad.
                            isShowingAd = false;

                            fetchAd();
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            // The ad that failed is dropped and a replacement is fetched.
                            appOpenAd = null;
                            fetchAd();
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            isShowingAd = true;
                        }
                    };

            appOpenAd.setFullScreenContentCallback(fullScreenContentCallback);
            appOpenAd.show(currentActivity);

        } else {
            Log.d(LOG_TAG, "Can not show ad.");
            // When no ad can be shown, a new one is fetched. fetchAd returns early if a fresh ad
            // is already held.
            fetchAd();
        }
    }
}
