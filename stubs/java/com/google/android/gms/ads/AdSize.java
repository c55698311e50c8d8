// Stand-in for the Google Mobile Ads SDK (not served): a banner's size in dp.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
	private final int height;

	private AdSize(int height) {
		this.height = height;
	}

	/**
	 * A banner as wide as asked: 50 dp high, or 90 dp from 728 dp wide on.
	 */
	public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
		return new AdSize(width < 728 ? 50 : 90);
	}

	public int getHeightInPixels(Context context) {
		return Math.round(height * context.getResources().getDisplayMetrics().density);
	}
}
