/*
 * Drives MainActivity through Host's launch and checks what reaches native code, the sound table,
 * the help view and the started intents. Every test starts with launch(false), so the privacy
 * screen stays open and no ad is requested; only consentStartsTheAds then accepts it through j.
 * NativeEngine.calls records each native call as text, and most tests clear it after launch so
 * only the calls under test remain. Private fields are read by reflection, and idle or settle must
 * run before asserting on work posted to the main looper or the GL thread.
 */
package com.galsatix.freecell;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.games.GamesService;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.time.Duration;
import java.util.List;

import stubs.NativeEngine;

public class GameTest extends Host {

	/**
	 * Reads the view's private renderer by reflection so the tests can call its GL callbacks
	 * directly, with no real surface.
	 */
	private GLSurfaceView.Renderer renderer() {
		return ReflectionHelpers.getField(activity.glView, "renderer");
	}

	/**
	 * Takes one intent the activity started; with several pending the latest comes first, which
	 * gamesCallsReachTheSignInService relies on.
	 */
	private Intent nextStarted() {
		return shadowOf(activity).getNextStartedActivity();
	}

	/** A touch with one pointer for each id, the first at (10, 5), the next at (20, 5) and so on. */
	private static MotionEvent touch(int action, int... ids) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[ids.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ids.length];
		for (int i = 0; i < ids.length; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = ids[i];
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = 10 * (i + 1);
			coords[i].y = 5;
		}
		// Meta state, button state, device, edge flags, source and flags are all 0, and both
		// precisions are 1.
		return MotionEvent.obtain(0, 0, action, ids.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/**
	 * SoundManager keeps its entries in a static table keyed by sound id, read here by reflection.
	 */
	private static SparseArray<SoundManager> sounds() {
		return ReflectionHelpers.getStaticField(SoundManager.class, "soundTable");
	}

	private static MediaPlayer player(int id) {
		// Reads the MediaPlayer the entry for this id keeps in its mp field.
		return ReflectionHelpers.getField(sounds().get(id), "mp");
	}

	/** A .mid file path that the host's MediaPlayer plays for 100 ms. */
	private String music(String name) {
		String path = new File(activity.getCacheDir(), name).getPath();
		// Registering a 100 ms duration lets the shadow player prepare this path without a real
		// file, and makes it complete 100 ms after it starts.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(100, 0));
		return path;
	}

	@Test
	public void startShowsTheGameFullScreen() throws Exception {
		launch(false);
		assertSame(activity, MainActivity.getActivity());
		// The recorded native_start carries the files directory path, and onResume adds
		// native_resume after it.
		assertEquals(asList("native_start " + activity.getFilesDir().getAbsolutePath(), "native_resume"), NativeEngine.calls);
		assertNull(activity.getActionBar());
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		View content = activity.findViewById(android.R.id.content);
		assertTrue(activity.glView.getWidth() > 0);
		assertEquals(content.getWidth(), activity.glView.getWidth());
		assertEquals(content.getHeight(), activity.glView.getHeight());
		// The banner view is added even while the privacy screen is open; only its request waits
		// for consent.
		assertTrue(activity.adsLayout.getChildAt(0) instanceof AdView);
	}

	@Test
	public void rendererDrivesNativeGl() throws Exception {
		launch(false);
		NativeEngine.calls.clear();
		// Zeroing lastDraw shows that a drawn frame stores a fresh time in it.
		MainActivity.lastDraw = 0;
		renderer().onSurfaceCreated(null, null);
		renderer().onSurfaceChanged(null, 480, 800);
		renderer().onDrawFrame(null);
		assertTrue(MainActivity.lastDraw > 0);
		// With recreateGl set, the next frame is expected to reload GL state through
		// native_gl_resume, clear the flag, and skip native_gl_render for that frame.
		GlGame2View.recreateGl = true;
		renderer().onDrawFrame(null);
		assertFalse(GlGame2View.recreateGl);
		assertEquals(asList("native_gl_resume", "native_gl_resize 800 480", "native_gl_render", "native_gl_resume"), NativeEngine.calls);
	}

	@Test
	public void touchesReachNative() throws Exception {
		launch(false);
		NativeEngine.calls.clear();
		// One pointer, id 0 at (10, 5): down and up are expected to reach native as codes 4 and 8
		// with the same coordinates.
		activity.glView.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0));
		activity.glView.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 0));
		assertEquals(asList("native_on_touch 4 10.0 5.0", "native_on_touch 8 10.0 5.0"), NativeEngine.calls);
	}

	@Test
	public void multiTouchSendsEachPointersCode() throws Exception {
		launch(false);
		NativeEngine.calls.clear();
		// The pointer index sits in the bits above ACTION_POINTER_INDEX_SHIFT; 1 selects the
		// second pointer, at (20, 5).
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		activity.glView.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | second, 0, 1));
		// Three pointers move, but only two touches are expected, pointer 0 at (10, 5) and pointer
		// 1 at (20, 5); the third, at (30, 5), sends nothing.
		activity.glView.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 1, 2));
		activity.glView.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | second, 0, 1));
		// With no index shift this pointer-up names pointer 0, so it is expected to send code 8 at
		// (10, 5), the same as a plain ACTION_UP.
		activity.glView.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP, 0, 1));
		assertEquals(asList("native_on_touch 32 20.0 5.0",
				"native_on_touch 16 10.0 5.0", "native_on_touch 128 20.0 5.0",
				"native_on_touch 64 20.0 5.0", "native_on_touch 8 10.0 5.0"), NativeEngine.calls);
	}

	@Test
	public void pauseResumeAndKeysReachNative() throws Exception {
		launch(false);
		NativeEngine.calls.clear();
		// The controller's pause and resume run onPause and onResume, which flip the static paused
		// flag and call native_pause and native_resume.
		controller.pause();
		assertTrue(MainActivity.isPaused());
		controller.resume();
		assertFalse(MainActivity.isPaused());
		// With no help view open, Back goes to native instead of closing help.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertEquals(asList("native_pause", "native_resume", "native_back_pressed", "native_menu_pressed"), NativeEngine.calls);
	}

	@Test
	public void exitFinishesTheActivityAtTheNextFrame() throws Exception {
		launch(false);
		// Unlike MainActivity.exitGame, which posts finish at once, this call leaves the activity
		// running after idle; it is expected to finish only after the renderer's next frame, with
		// doExitGame cleared again.
		j.exitGame();
		idle();
		assertFalse(activity.isFinishing());
		renderer().onDrawFrame(null);
		idle();
		assertTrue(activity.isFinishing());
		assertFalse(MainActivity.doExitGame);
	}

	@Test
	public void soundsPlayThroughThePoolAndThePlayer() throws Exception {
		launch(false);
		SoundPool pool = ReflectionHelpers.getStaticField(SoundManager.class, "sp");
		List<ShadowSoundPool.Playback> played = ReflectionHelpers.getField(shadowOf(pool), "playedSounds");
		// The pool is static, so plays left over from launch or earlier work are dropped first.
		shadowOf(pool).clearPlayed();
		// Any asset opens as a descriptor; the host's SoundPool does not decode it.
		j.loadSound("help.html", 1, 0, 0);
		j.playSfx(1);
		assertEquals(1, played.size());
		assertEquals(1f, played.get(0).leftVolume, 0);
		// While paused, playSfx is expected to play nothing, so the count stays at 1.
		controller.pause();
		j.playSfx(1);
		assertEquals(1, played.size());
		controller.resume();

		// A last argument of 1 starts the player once it is loaded, unlike 0 in
		// soundTableKeepsOneEntryForEachId.
		j.loadSound(music("theme.mid"), 2, 0, 1);
		// The player only reports playing after the main looper has run its queued work.
		idle();
		MediaPlayer player = player(2);
		assertTrue(player.isPlaying());
		// A volume of 50 is expected to become 0.5, that is 50 out of 100.
		j.setMusicVolume(2, 50);
		assertEquals(0.5f, shadowOf(player).getLeftVolume(), 0);
		// Past the 100 ms set by music, the player completes, and completion is expected to reach
		// native.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertTrue(NativeEngine.calls.contains("native_music_complete"));
	}

	@Test
	public void soundTableKeepsOneEntryForEachId() throws Exception {
		launch(false);
		String path = music("win.mid");
		j.loadSound(path, 3, 0, 0);
		idle();
		MediaPlayer player = player(3);
		assertFalse(player.isPlaying());
		// Loading id 3 again with 1 is expected to reuse the same MediaPlayer and start it rather
		// than add a second entry.
		j.loadSound(path, 3, 0, 1);
		idle();
		assertSame(player, player(3));
		assertTrue(player.isPlaying());
		j.releaseSound(3);
		assertNull(sounds().get(3));
		j.loadSound("help.html", 4, 0, 0);
		// stopAll(true) is expected to release every entry, leaving the table empty.
		SoundManager.stopAll(true);
		assertEquals(0, sounds().size());
	}

	@Test
	public void helpOpensOverTheGameAndATapClosesIt() throws Exception {
		launch(false);
		// Opening the asset first makes the test fail early if help.html is not among the assets.
		activity.getAssets().open("help.html").close();
		j.openHelp();
		// openHelp is expected to reach the UI thread through a post, which idle runs.
		idle();
		WebView1 help = activity.help;
		// The help view shares glView's parent, layout, so it lies over the game.
		assertSame(activity.glView.getParent(), help.getParent());
		assertEquals("file:///android_asset/help.html", shadowOf(help).getLastLoadedUrl());
		// A move of 30 px across between down and up does not count as a tap, so help stays open.
		help.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
		help.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 130, 100, 0));
		assertSame(help, activity.help);
		// A move of 5 px across and 8 px down counts as a tap and removes the view.
		help.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
		help.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 105, 108, 0));
		assertNull(activity.help);
		assertNull(help.getParent());

		j.openHelp();
		idle();
		NativeEngine.calls.clear();
		// With help open, Back only closes it and nothing reaches native, as onKeyDown checks help
		// first.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertNull(activity.help);
		assertEquals(0, NativeEngine.calls.size());
	}

	@Test
	public void shareOpensThePrefixWithTheEncodedText() throws Exception {
		launch(false);
		// The * in the prefix is replaced by the encoded text, a space becoming %20.
		j.openShareUrl("https://example.com/share?t=*", "a b");
		Intent share = nextStarted();
		assertEquals(Intent.ACTION_VIEW, share.getAction());
		assertEquals("https://example.com/share?t=a%20b", share.getDataString());
		// With no * in the prefix, the text is appended to it.
		j.openShareUrl("https://example.com/s/", "x");
		assertEquals("https://example.com/s/x", nextStarted().getDataString());
	}

	@Test
	public void promoLaunchesAnInstalledAppElseOpensTheUrl() throws Exception {
		launch(false);
		String promo = "market://details?id=com.galsatix.spider";
		// No app with that id is installed yet, so the promo string opens as a URL.
		j.openPromo(promo);
		assertEquals(promo, nextStarted().getDataString());

		ComponentName spider = new ComponentName("com.galsatix.spider", "com.galsatix.spider.Main");
		// Registering a launcher activity for the package named after ?id= makes the promo launch
		// that app instead.
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(spider);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(spider, launcher);
		j.openPromo(promo);
		assertEquals(spider, nextStarted().getComponent());
		// The marker at index 0 does not count: the URL opens.
		j.openPromo("?id=com.galsatix.spider");
		assertEquals("?id=com.galsatix.spider", nextStarted().getDataString());

		// Rating opens the store page of this build's free package.
		j.callRateGame();
		assertEquals("market://details?id=com.galsatix.freecell.free", nextStarted().getDataString());
	}

	@Test
	public void buyOpensTheFullVersionAndTellsNativeTheResult() throws Exception {
		launch(false);
		// Argument 0 opens the full version's store page; -1 opens a publisher search instead.
		j.doBay(0, 0);
		assertEquals("market://details?id=com.galsatix.freecell.full", nextStarted().getDataString());
		j.doBay(-1, 0);
		assertEquals("market://search?q=pub:Sample+Studio", nextStarted().getDataString());
		// fullVersion is false here, so onBuyEnd sends 0 and 0.
		j.onBuyEnd();
		assertTrue(NativeEngine.calls.contains("native_buy_result 0 0"));
	}

	@Test
	public void eventsAreSentExceptDisableAds() throws Exception {
		launch(false);
		// An event given no parameter is expected to be logged with 0 as both key and value.
		j.logEvent("game_won");
		j.logEventParam("level", "deal", "17");
		// disableAds is expected to be dropped, never reaching the log.
		j.logEvent("disableAds");
		assertTrue(logged("event game_won: 0=0"));
		assertTrue(logged("event level: deal=17"));
		assertFalse(logged("disableAds"));
	}

	@Test
	public void gamesCallsReachTheSignInService() throws Exception {
		launch(false);
		// GamesService keeps sign-in, unlocked achievements and scores in fields the test reads
		// back.
		j.testGPlus();
		j.unlockAchievement(3);
		j.sendLeaderboards(1, 500);
		j.showLeaderboards();
		j.showAchievements();
		assertTrue(activity.games.signedIn);
		assertEquals(asList(3), asList(activity.games.achievements.toArray()));
		assertEquals(Integer.valueOf(500), activity.games.scores.get(1));
		// Intents come back latest first, so achievements, shown last, is checked before
		// leaderboards.
		assertEquals(GamesService.ACTION_SHOW_ACHIEVEMENTS, nextStarted().getAction());
		assertEquals(GamesService.ACTION_SHOW_LEADERBOARDS, nextStarted().getAction());
	}

	@Test
	public void consentStartsTheAds() throws Exception {
		// With no activity, needConsume is expected to answer 0.
		ReflectionHelpers.setStaticField(MainActivity.class, "activity", null);
		// The flag is static and an earlier test in this sandbox may have cleared it, so it is set
		// again.
		MainActivity.privacy_screen_needed = true;
		assertEquals(0, j.needConsume());

		launch(false);
		// With no stored choice the privacy screen is needed, so the banner stays hidden and no
		// interstitial is ready.
		assertEquals(1, j.needConsume());
		assertEquals(View.GONE, activity.adsLayout.getVisibility());
		assertFalse(j.showAdsInterstitial());
		// Accepting through j is expected to store the choice and request both ads; settle lets
		// the GL thread and main looper deliver the loads.
		j.ConsumeGame();
		settle();
		assertEquals(0, j.needConsume());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("privacy_screen_needed", true));
		assertEquals(View.VISIBLE, activity.adsLayout.getVisibility());
		assertTrue(activity.interstitialLoaded);
	}

	@Test
	public void statusBarHeightAndCrashTrace() throws Exception {
		launch(false);
		int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
		// The system resources define status_bar_height, so the height must be positive and equal
		// that dimension.
		assertTrue(j.getStatusBarHeight() > 0);
		assertEquals(activity.getResources().getDimensionPixelSize(id), j.getStatusBarHeight());

		// stderr is captured and restored in finally, so a failed call cannot leave later tests
		// writing into the buffer.
		PrintStream err = System.err;
		ByteArrayOutputStream trace = new ByteArrayOutputStream();
		System.setErr(new PrintStream(trace));
		try {
			// nativeCrashed is expected to print a stack trace whose text contains crashed here.
			j.nativeCrashed();
		} finally {
			System.setErr(err);
		}
		assertTrue(trace.toString().contains("crashed here"));
	}
}
