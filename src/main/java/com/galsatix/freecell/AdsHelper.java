/*
 * Listens for ad lifecycle events as an AdListener and keeps the requested banner type in static
 * state. Of the callbacks, only onAdLoaded adds its own effect: it tells MainActivity ads are
 * available. Each construction resets the banner type to none and becomes the static instance,
 * replacing any earlier one.
 */
package com.galsatix.freecell;

import com.google.android.gms.ads.AdListener;

public class AdsHelper extends AdListener
{
	private static AdsHelper instance;
	
	private static final int BannerTypeNone = -1;
	private static final int BannerTypeBurstly = 0;
	
	/**
	 * Shared across all instances; -1 means no banner and 0 the Burstly type.
	 */
	private static int currentBannerType = BannerTypeNone;
	
	private static final String burstlyAppId = "YOUR_BURSTLY_APP_ID";
	private static final String burstlyZoneName = "Freecell Solitaire - Game Over";
	private static final String burstlyZoneId = "YOUR_BURSTLY_ZONE_ID";
	private static final String burstlyTargetParameters = "appversion=1.1";
	
	private static String TAG = "ads";
	
	public AdsHelper()
	{
		currentBannerType = BannerTypeNone;
		instance = this;
		try
		{
			// Any exception from initialization is swallowed, so construction never fails because
			// of it.
			initBurstly();
		} catch (Exception e){}
	}
	
	private void initBurstly()
	{
	}
	
	public static void showBanner(int type)
	{
		// Stores any int as given, without checking it against the declared type constants.
		currentBannerType = type;
	}
	
	public static void executeBanner()
	{
	}
	

	public static boolean canShowAds(int type)
	{
		// Returns false for every type.
		return false;
	}
	
	
	@Override
	public void onAdClosed()
	{
		super.onAdClosed();
	}

	@Override
	public void onAdFailedToLoad(int errorCode)
	{
		super.onAdFailedToLoad(errorCode);
	}

	@Override
	public void onAdLeftApplication()
	{
		super.onAdLeftApplication();
	}

	@Override
	public void onAdOpened()
	{
		super.onAdOpened();
	}

	@Override
	public void onAdLoaded()
	{
		super.onAdLoaded();
		
		// Runs after the superclass handling and passes true, signalling a loaded ad.
		MainActivity.updateAds(true);
	}

	public void executeBannerInternal(int Type)
	{
	}

	public void dispose()
	{
	}
	
	public void onResume(MainActivity h)
	{
	}
	
	public void onPause(MainActivity h)
	{
	}
}
