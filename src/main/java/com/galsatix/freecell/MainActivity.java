package com.galsatix.freecell;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.galsatix.freecell.ads.Ads3Interstitial;
import com.galsatix.freecell.ads.AdsHelperBase;
import com.galsatix.freecell.ads.AdsHolderInterface;
import com.galsatix.freecell.ads.AppOpenManager;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.games.GamesService;

/**
 * The game's only screen: a GlGame2View with the banner area at its bottom. It starts the native
 * engine, the sounds and the ads, and answers the static calls that j passes on from native code.
 */
public class MainActivity extends Activity implements AdsHolderInterface {

	private static final String TAG = "main";
	private static final String prefPrivacyScreenNeeded = "privacy_screen_needed";

	static {
		System.loadLibrary("freecell");
	}

	private static MainActivity activity;
	private static boolean paused = true;

	public static boolean doExitGame;
	public static boolean enableGLRender = true;
	public static long lastDraw;
	/**
	 * True until the player has accepted the privacy screen once. No ad is requested or shown
	 * before that.
	 */
	public static boolean privacy_screen_needed = true;

	/** Nothing turns it on in the free build (BuildConfig.FLAVOR GoogleFree). */
	public boolean fullVersion = false;
	public boolean interstitialLoaded;
	public InterstitialAd mInterstitialAd;

	private FrameLayout layout;
	GlGame2View glView;
	FrameLayout adsLayout;
	WebView1 help;
	private AdsHelperBase adsHelper;
	private Ads3Interstitial interstitial;
	private AppOpenManager appOpenManager;
	GamesService games = new GamesService();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		privacy_screen_needed = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(prefPrivacyScreenNeeded, true);

		SoundManager.init();

		layout = new FrameLayout(this);
		glView = new GlGame2View(this);
		layout.addView(glView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		adsLayout = new FrameLayout(this);
		adsLayout.setVisibility(View.GONE);
		layout.addView(adsLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		setContentView(layout);

		j.native_start(getFilesDir().getAbsolutePath(), getAssets(), "", "", "");

		adsHelper = AdsHelperBase.createAdsHelper(this, null);
		adsLayout.addView(adsHelper.createAdsView(this));
		interstitial = new Ads3Interstitial();
		appOpenManager = new AppOpenManager(getApplication());
		if (!privacy_screen_needed)
			interstitial.callRequest(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		glView.onResume();
		j.native_resume();
		paused = false;
		adsHelper.onStartInputView(this);
		// Until the privacy screen is accepted no banner is requested; ConsentEnd() makes the first
		// request then.
		if (!privacy_screen_needed)
			adsHelper.callRequest(this, createAdRequest());
	}

	@Override
	protected void onPause() {
		super.onPause();
		glView.onPause();
		j.native_pause();
		paused = true;
		adsHelper.onFinishInputView(this);
	}

	@Override
	protected void onDestroy() {
		adsHelper.freeView();
		appOpenManager.stop();
		SoundManager.stopAll(true);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (help != null)
				closeHelp();
			else
				j.native_back_pressed();
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			j.native_menu_pressed();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public static MainActivity getActivity() {
		return activity;
	}

	public static boolean isPaused() {
		return paused;
	}

	public static void exitGame() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.finish();
			}
		});
	}

	/**
	 * Runs on the GL thread: native code reloads its GL state.
	 */
	public static void recreateGl() {
		j.native_gl_resume();
	}

	/**
	 * Shows or hides the banner area and tells native code its height and top, 0 when hidden.
	 */
	public static void updateAds(final boolean shown) {
		final MainActivity a = activity;
		a.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				a.adsLayout.setVisibility(shown ? View.VISIBLE : View.GONE);
				int height = shown ? a.getAdaptiveAdSize().getHeightInPixels(a) : 0;
				j.native_setAdsHeight(height, shown ? GlGame2View.getDisplayMetrics(a).heightPixels - height : 0);
			}
		});
	}

	/**
	 * This build has no analytics service: the event and its parameter go to the log.
	 */
	public static void sendEvent(String name, String key, String value, int time) {
		Log.i(TAG, "event " + name + ": " + key + "=" + value + ", time=" + time);
	}

	public static void logPaidEvent(AdValue adValue, String type) {
		sendEvent("paid_event", type, adValue.getValueMicros() + " " + adValue.getCurrencyCode(), 0);
	}

	public static int getStatusBarHeight() {
		int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
		return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
	}

	public static void onBuyEnd() {
		j.native_buy_result(activity.fullVersion ? 1 : 0, 0);
	}

	/**
	 * Shows the loaded interstitial on the UI thread. Returns false when none is loaded.
	 */
	public static boolean showAdsWindow() {
		final MainActivity a = activity;
		final InterstitialAd ad = a.mInterstitialAd;
		if (!a.interstitialLoaded || ad == null)
			return false;
		a.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ad.show(a);
			}
		});
		return true;
	}

	public static AdRequest createAdRequest() {
		if (privacy_screen_needed)
			return null;
		return new AdRequest.Builder().build();
	}

	public AdRequest getAdRequest() {
		return createAdRequest();
	}

	public AdSize getAdaptiveAdSize() {
		DisplayMetrics metrics = GlGame2View.getDisplayMetrics(this);
		return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, (int) (metrics.widthPixels / metrics.density));
	}

	public void openHelp() {
		if (help != null)
			return;
		help = new WebView1(this);
		help.loadUrl("file:///android_asset/help.html");
		layout.addView(help, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void closeHelp() {
		layout.removeView(help);
		help = null;
	}

	public void showLeaderboards() {
		startActivity(games.getLeaderboardsIntent());
	}

	public void showAchievements() {
		startActivity(games.getAchievementsIntent());
	}

	public void unlockAchievement(int num) {
		games.unlockAchievement(num);
	}

	public void sendLeaderboards(int num, int score) {
		games.submitScore(num, score);
	}

	public void testGPlus() {
		games.signIn();
	}

	/**
	 * The player accepted the privacy screen: it is kept, and the ads start.
	 */
	public void ConsentEnd() {
		privacy_screen_needed = false;
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		editor.putBoolean(prefPrivacyScreenNeeded, false).apply();
		adsHelper.callRequest(this, createAdRequest());
		interstitial.callRequest(this);
	}

	// AdsHolderInterface begin
	@Override
	public void onAdsLoaded(View view) {
		updateAds(true);
	}

	@Override
	public void onAdFailedToLoad2(View view, boolean retry) {
		// The helper answers true when no key is left to try.
		if (!retry || adsHelper.onAdFailedToLoad(this))
			updateAds(false);
	}

	@Override
	public Context getContext() {
		return this;
	}

	@Override
	public boolean isActive() {
		return !paused && !isFinishing();
	}

	@Override
	public void runOnGLThread(Runnable runnable) {
		glView.queueEvent(runnable);
	}

	@Override
	public void ReCreateAdView(final View view) {
		final View adView = adsHelper.ReCreateAdView(this);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adsLayout.removeView(view);
				adsLayout.addView(adView);
			}
		});
	}
	// AdsHolderInterface end
}
