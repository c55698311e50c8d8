// Stand-in for the Google Mobile Ads SDK (not served): what interstitial and app-open ads share.
// A load answers on the main thread with a plain ad; show() reports the ad shown, a paid event of
// zero value, then the ad dismissed.
package com.google.android.gms.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public abstract class FullScreenAd {
	private FullScreenContentCallback fullScreenContentCallback;
	private OnPaidEventListener onPaidEventListener;

	protected static <AdT> void answerLoad(final AdLoadCallback<AdT> callback, final AdT ad) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onAdLoaded(ad);
			}
		});
	}

	public void setFullScreenContentCallback(FullScreenContentCallback callback) {
		fullScreenContentCallback = callback;
	}

	public void setOnPaidEventListener(OnPaidEventListener listener) {
		onPaidEventListener = listener;
	}

	public void show(Activity activity) {
		if (fullScreenContentCallback != null)
			fullScreenContentCallback.onAdShowedFullScreenContent();
		if (onPaidEventListener != null)
			onPaidEventListener.onPaidEvent(new AdValue("USD", 0));
		if (fullScreenContentCallback != null)
			fullScreenContentCallback.onAdDismissedFullScreenContent();
	}
}
