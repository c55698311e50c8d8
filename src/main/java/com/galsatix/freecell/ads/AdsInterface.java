/*
 * Contract for each ad helper: its type, hooks for input-view start and finish, hooks for load
 * outcomes, a load request taking an AdRequest, and view release.
 */
package com.galsatix.freecell.ads;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;

public interface AdsInterface {

    AdsType getAdsType();

    void onStartInputView(Context context);

    void onFinishInputView(Context context);

    void onAdsLoaded(Context context);

    boolean onAdFailedToLoad(AdsHolderInterface ads);

    void callRequest(AdsHolderInterface ads, AdRequest adRequest);

    void freeView();

}
