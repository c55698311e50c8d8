/*
 * Callbacks an ad helper uses to report to its holder: a loaded view or a failure with a retry
 * flag, plus context, active check, GL-thread runner and view re-creation.
 */
package com.galsatix.freecell.ads;

import android.content.Context;
import android.view.View;

public interface AdsHolderInterface {

    void onAdsLoaded(View view);

    void onAdFailedToLoad2(View view, boolean retry);

    Context getContext();

    boolean isActive();

    void runOnGLThread(Runnable runnable);

    void ReCreateAdView(View view);
}
