/*
 * Checks the banner key chain in AdsNHelper, the choice of ads helper, the interstitial and the
 * app-open ad, each after a launch from Host. The system clock is moved with ShadowSystemClock so
 * each request or failure lands past the helpers' time limits, and settleGL or idle run the work
 * they queue on the GL thread and main looper. TwelveKeys takes the place of the activity's banner
 * helper where a longer key list is needed. Preferences carry state between steps: the stored
 * rating picks where a chain starts, and the stored ads type picks the helper.
 */
package com.galsatix.freecell.ads;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.galsatix.freecell.Host;
import com.galsatix.freecell.MainActivity;
import com.galsatix.freecell.j;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import stubs.NativeEngine;

public class AdsTest extends Host {

	/** A banner helper with twelve keys, k0 to k11. */
	static class TwelveKeys extends AdsNHelper {
		/**
		 * Twelve keys leave room to see where a chain starts, where a high rating is clamped and
		 * where a chain ends.
		 */
		@Override
		List<String> getCurrentList() {
			List<String> keys = new ArrayList<String>();
			for (int i = 0; i < 12; i++)
				keys.add("k" + i);
			return keys;
		}

		@Override
		String getPrefCurrentRating() {
			// Its own preference name keeps this rating apart from the one the real helper stores.
			return "TwelveKeysRating";
		}

		@Override
		int getStartCurrentRating() {
			// Used only when no rating is stored; requestTwelveKeys always stores one.
			return 2;
		}
	}

	@After
	public void restoreTimeout() {
		// CALL_TIMEOUT is static, so a lowered value would carry into later tests.
		AdsNHelper.CALL_TIMEOUT = 2500;
	}

	private SharedPreferences preferences() {
		return PreferenceManager.getDefaultSharedPreferences(activity);
	}

	private AdsNHelper bannerHelper() {
		return ReflectionHelpers.getField(activity, "adsHelper");
	}

	private String bannerKey() {
		return ((AdView) bannerHelper().getAdsView()).getAdUnitId();
	}

	private boolean bannerShown() {
		return ((View) ReflectionHelpers.getField(activity, "adsLayout")).getVisibility() == View.VISIBLE;
	}

	/** Puts a TwelveKeys helper in MainActivity's place, with the stored rating given, and requests a banner. */
	private TwelveKeys requestTwelveKeys(int storedRating) throws InterruptedException {
		TwelveKeys helper = new TwelveKeys();
		ReflectionHelpers.setField(activity, "adsHelper", helper);
		// The stored rating is expected to pick the first key: 1 gives k1.
		preferences().edit().putInt("TwelveKeysRating", storedRating).commit();
		helper.createAdsView(activity);
		// Three seconds clear the 2 s window in which a repeated request is dropped.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
		helper.callRequest(activity, MainActivity.createAdRequest());
		return helper;
	}

	/** Fails the current banner load as the ad network would, after the load has run for 3 s. */
	private void failBanner(int code) throws InterruptedException {
		ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
		// The listener is called directly, as the ad network would; settleGL then waits for what
		// the failure queued on the GL thread.
		bannerHelper().adListener.onAdFailedToLoad(new LoadAdError(code));
		settleGL();
	}

	@Test
	public void loadedBannerShowsAndTellsNativeItsHeight() throws Exception {
		launch(true);
		// With consent stored, launch requests a banner from the default helper and it loads.
		assertEquals("ca-app-pub-0000000000000000/0000000006", bannerKey());
		assertTrue(bannerShown());
		int height = activity.getAdaptiveAdSize().getHeightInPixels(activity);
		int shortSide = Math.min(activity.getResources().getDisplayMetrics().widthPixels, activity.getResources().getDisplayMetrics().heightPixels);
		// The top sent is expected to be the display's shorter side minus the banner height.
		assertTrue(NativeEngine.calls.contains("native_setAdsHeight " + height + " " + (shortSide - height)));
		// The banner's paid event is logged with a value of 0 in USD.
		assertTrue(logged("event paid_event: banner=0 USD"));
	}

	@Test
	public void failedBannersGoDownTheChainThenHide() throws Exception {
		launch(true);
		// A 500 ms limit keeps the wait for the early failure below short.
		AdsNHelper.CALL_TIMEOUT = 500;
		requestTwelveKeys(1);
		// Each failure with code 3 moves the chain to the next key.
		assertEquals("k1", bannerKey());
		failBanner(3);
		assertEquals("k2", bannerKey());

		// A failure sooner than CALL_TIMEOUT after the load began waits out the rest of it.
		bannerHelper().adListener.onAdFailedToLoad(new LoadAdError(3));
		settleGL();
		assertEquals("k2", bannerKey());
		// One main-looper task at a time: the k3 load's answer, posted from the GL thread, must
		// stay queued until the failure below, as it would while the network is still loading.
		for (int i = 0; i < 50 && bannerKey().equals("k2"); i++) {
			// Up to 50 rounds of 100 ms, about 5 s, for the k3 request to replace k2.
			Thread.sleep(100);
			if (!shadowOf(Looper.getMainLooper()).isIdle())
				shadowOf(Looper.getMainLooper()).runOneTask();
			settleGL();
		}
		assertEquals("k3", bannerKey());

		// The chain is exhausted: the banner hides, and the next chain starts 3 keys later.
		failBanner(3);
		assertFalse(bannerShown());
		assertEquals("native_setAdsHeight 0 0", NativeEngine.calls.get(NativeEngine.calls.size() - 1));
		// The chain began at 1 and tried three keys, so 1 + 3 = 4 is stored.
		assertEquals(4, preferences().getInt("TwelveKeysRating", -1));
	}

	@Test
	public void storedRatingIsClampedAndLoweredByAFirstKeyLoad() throws Exception {
		launch(true);
		TwelveKeys helper = requestTwelveKeys(20);
		// 20 lies past the last index 11 and is expected to be clamped to 9.
		assertEquals("k9", bannerKey());
		// A second request within 2 s is dropped.
		preferences().edit().putInt("TwelveKeysRating", 0).commit();
		helper.callRequest(activity, MainActivity.createAdRequest());
		assertEquals("k9", bannerKey());
		idle();
		// Loading k9, the first key of its chain, is expected to store 7, two below 9, once idle
		// delivers the load.
		assertEquals(7, preferences().getInt("TwelveKeysRating", -1));
	}

	@Test
	public void failureAfterTheLoadIsIgnoredUnlessNotRetryable() throws Exception {
		launch(true);
		assertTrue(bannerShown());
		// After a banner has loaded, a retryable failure such as code 3 leaves it shown and keeps
		// its key.
		failBanner(3);
		assertTrue(bannerShown());
		assertEquals("ca-app-pub-0000000000000000/0000000006", bannerKey());
		// Code 1000 is expected to count as not retryable, so onAdFailedToLoad2 gets retry false
		// and hides the banner without trying another key.
		failBanner(1000);
		assertFalse(bannerShown());
	}

	@Test
	public void storedAdsTypeFallsBackToAds6Helper() throws Exception {
		launch(false);
		for (int type : new int[] {-1, 0, 6, 7}) {
			// Every stored type tried, including -1 and 7, is expected to give an Ads6Helper.
			preferences().edit().putInt("prefCurrentAdsType", type).commit();
			assertTrue(AdsHelperBase.createAdsHelper(activity, null) instanceof Ads6Helper);
		}
		assertEquals(AdsType.Support6, AdsHelperBase.getCurrentAdsType());
		assertTrue(logged("AdsType not found for 7"));
	}

	@Test
	public void interstitialLoadsAndShowsThroughJ() throws Exception {
		launch(true);
		// launch(true) requests an interstitial in onCreate, and launch's settle lets it load.
		assertTrue(activity.interstitialLoaded);
		ShadowLog.clear();
		// By the time the call returns, the ad is expected to have been shown and dismissed, so it
		// is neither loaded nor showing.
		assertTrue(j.showAdsInterstitial());
		assertFalse(activity.interstitialLoaded);
		assertFalse(Ads3Interstitial.isShowing);
		assertTrue(logged("event paid_event: interstitial=0 USD"));
		// The dismissal starts a chain of its own from S3.
		assertTrue(logged("adRequest Interstitial S3 :ca-app-pub-0000000000000000/0000000003"));
		// settle lets the new S3 request load.
		settle();
		assertTrue(activity.interstitialLoaded);
	}

	@Test
	public void interstitialRetriesAtMostTwiceDownTheList() throws Exception {
		launch(true);
		ShadowLog.clear();
		// A fresh instance keeps the chain started by launch out of the logged requests.
		Ads3Interstitial interstitial = new Ads3Interstitial();
		interstitial.callRequest(activity);
		for (int i = 0; i < 4; i++) {
			// Each failure comes 5 s after the one before it on the clock the helper reads.
			ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
			interstitial.interstitialAdLoadCallback.onAdFailedToLoad(new LoadAdError(3));
			settleGL();
		}
		List<String> requests = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TTF_inter3"))
			if (item.msg.startsWith("adRequest"))
				requests.add(item.msg);
		// Four failures give only three requests, S3 then S2 and S1; the fourth failure starts
		// nothing and logs skeep.
		assertEquals(asList("adRequest Interstitial (first) S3 :ca-app-pub-0000000000000000/0000000003",
				"adRequest Interstitial S2 :ca-app-pub-0000000000000000/0000000002",
				"adRequest Interstitial S1 :ca-app-pub-0000000000000000/0000000001"), requests);
		assertTrue(logged("onAdFailedToLoad skeep"));
	}

	@Test
	public void appOpenAdShowsOnTheNextStartOfTheProcess() throws Exception {
		launch(true);
		ShadowLog.clear();
		// Stopping and idling 1 s lets ProcessLifecycleOwner, which delays its stop event, mark
		// the app as in the background.
		controller.pause().stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Starting again counts as a new start of the process, so the app-open ad is expected to
		// show and log its paid event.
		controller.start();
		assertTrue(logged("event paid_event: appOpen=0 USD"));
		// Resuming leaves the activity resumed again before Host closes it.
		controller.resume();
	}

	@Test
	public void appOpenAdWaitsForItsTurn() throws Exception {
		launch(true);
		AppOpenManager manager = ReflectionHelpers.getField(activity, "appOpenManager");
		ShadowLog.clear();
		// Each onStart below meets one block in turn: disableOnce, an open privacy screen, then a
		// showing interstitial.
		AppOpenManager.disableOnce = true;
		manager.onStart();
		MainActivity.privacy_screen_needed = true;
		manager.onStart();
		MainActivity.privacy_screen_needed = false;
		Ads3Interstitial.isShowing = true;
		manager.onStart();
		Ads3Interstitial.isShowing = false;
		assertFalse(logged("Will show ad."));

		// An ad older than 4 hours is not shown; a new one is fetched.
		ReflectionHelpers.setField(manager, "loadTime", new Date().getTime() - 5 * 3600000L);
		manager.onStart();
		assertFalse(logged("Will show ad."));
		// idle lets the fresh ad finish loading, so the next onStart shows it.
		idle();
		manager.onStart();
		assertTrue(logged("Will show ad."));
	}
}
