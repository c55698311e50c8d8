/*
 * Base ad helper whose AdsInterface methods mostly do nothing, plus two load listeners, one for
 * Google ads and one for Facebook ads, that subclasses can attach to their views. Both listeners
 * forward results to adsHolder only when it is set and active, and they pass getAdsView, which
 * returns null here unless overridden. createAdsView and ReCreateAdView record the holder that
 * later callbacks report to. createAdsHelper picks the helper class from a stored preference.
 */
package com.galsatix.freecell.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

public class AdsHelperBase implements AdsInterface {

    /**
     * Null until the first onStartInputView, which sets it true; later calls leave it unchanged.
     */
    private Boolean IsAdsLoaded = null;

    /**
     * Holder that listener callbacks report to; set by createAdsView and ReCreateAdView.
     */
    protected AdsHolderInterface adsHolder;

    private static final String prefCurrentAdsType = "prefCurrentAdsType";
    /**
     * Static; set only when createAdsHelper finds a positive stored type, and null before any such
     * call.
     */
    private static AdsType currentAdsType;

    @Override
    public AdsType getAdsType() {
        return AdsType.Support6;
    }

    @Override
    public void callRequest(AdsHolderInterface ads, AdRequest adRequest) {}

    @Override
    public void onStartInputView(Context context) {
        if (IsAdsLoaded == null) {
            IsAdsLoaded = true;
        }
    }

    @Override
    public void onFinishInputView(Context context) {}

    @Override
    public void onAdsLoaded(Context context) {}

    @Override
    public boolean onAdFailedToLoad(AdsHolderInterface ads) {
        return false;
    }

    @Override
    public void freeView() {}

    protected AdListener adListener = new AdListener() {
        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            // A result for a missing or inactive holder is dropped; on success, this object's
            // onAdsLoaded runs before the holder's.
            if (adsHolder != null && adsHolder.isActive()) {
                Log.i("main", "AdListener onAdLoaded");
                onAdsLoaded(adsHolder.getContext());
                adsHolder.onAdsLoaded(getAdsView());
            }
        }

        @Override
        public void onAdFailedToLoad(LoadAdError error) {
            super.onAdFailedToLoad(error);
            Log.i("main", "AdListener onAdFailedToLoad: " + error.getCode() + ", " + adsHolder);
            if (adsHolder != null && adsHolder.isActive()) {
                // error code 1000 is reported as not retryable
                adsHolder.onAdFailedToLoad2(getAdsView(), error.getCode() != 1000);
            } else
                Log.i("main", "onAdFailedToLoad out");
        }
    };

    protected com.facebook.ads.AdListener adFacebookListener = new com.facebook.ads.AdListener() {
        @Override
        public void onAdLoaded(Ad ad) {
            Log.i("main_f", "onAdLoaded");
            if (adsHolder != null && adsHolder.isActive()) {
                onAdsLoaded(adsHolder.getContext());
                adsHolder.onAdsLoaded(getAdsView());
            }
        }

        @Override
        public void onError(Ad ad, AdError adError) {
            Log.i("main_f", "onError: " + adError.getErrorMessage() + ", code=" + adError.getErrorCode());
            // Every Facebook error is reported as retryable.
            if (adsHolder != null && adsHolder.isActive())
                adsHolder.onAdFailedToLoad2(getAdsView(), true);
            else
                Log.i("main", "onAdFailedToLoad out");
        }

        @Override
        public void onAdClicked(Ad ad) {
        }

        @Override
        public void onLoggingImpression(Ad ad) {
        }
    };

    public View createAdsView(final AdsHolderInterface ads) {
        this.adsHolder = ads;
        return null;
    }

    public View getAdsView() {
        return null;
    }

    /**
     * Sets the holder, then createAdsView sets it again and builds the view; the base version
     * returns null.
     */
    public View ReCreateAdView(AdsHolderInterface adsv) {
        this.adsHolder = adsv;
        return createAdsView(adsv);
    }

    /**
     * Example: a stored value of -1 (unset) or 0 gives Ads6Helper, as does a positive value that
     * AdsType.parse cannot map; any other value goes to AdsType.create.
     */
    public static AdsHelperBase createAdsHelper(Context context, AdsHelperBase adsHelper) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        int adsTypeInt = preferences.getInt(prefCurrentAdsType, -1);
        Log.i("main", "adsTypeInt=" + adsTypeInt);
        if (adsTypeInt <= 0)
            return new Ads6Helper();
        else {
            currentAdsType = AdsType.parse(adsTypeInt);
            if (currentAdsType == null)
                return new Ads6Helper();
            else
                return AdsType.create(currentAdsType);
        }
    }

    /**
     * Returns the type chosen by the last createAdsHelper call that found a mappable positive
     * value, or null if none did.
     */
    public static AdsType getCurrentAdsType() {
        return currentAdsType;
    }
}
