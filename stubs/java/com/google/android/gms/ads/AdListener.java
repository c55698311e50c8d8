// Stand-in for the Google Mobile Ads SDK (not served): a banner's listener, every event a no-op.
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdLoaded() {}
	public void onAdFailedToLoad(LoadAdError error) {}
	public void onAdFailedToLoad(int errorCode) {}
	public void onAdClosed() {}
	public void onAdOpened() {}
	public void onAdLeftApplication() {}
}
