// Stand-in for the Google Mobile Ads SDK (not served): a banner view. It takes its ad unit id once;
// a load answers on the main thread with a loaded ad and a paid event of zero value.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
	private String adUnitId;
	private AdListener adListener;
	private OnPaidEventListener onPaidEventListener;
	private boolean destroyed;

	public AdView(Context context) {
		super(context);
	}

	public void setAdSize(AdSize adSize) {
		setMinimumHeight(adSize.getHeightInPixels(getContext()));
	}

	public String getAdUnitId() {
		return adUnitId;
	}

	public void setAdUnitId(String adUnitId) {
		if (this.adUnitId != null)
			throw new IllegalStateException("The ad unit ID can only be set once on AdView.");
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public void setOnPaidEventListener(OnPaidEventListener listener) {
		onPaidEventListener = listener;
	}

	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (destroyed)
					return;
				if (adListener != null)
					adListener.onAdLoaded();
				if (onPaidEventListener != null)
					onPaidEventListener.onPaidEvent(new AdValue("USD", 0));
			}
		});
	}

	public void destroy() {
		destroyed = true;
	}
}
