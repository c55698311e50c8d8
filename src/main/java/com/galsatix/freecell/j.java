/*
 * Links native game code with Android: the native_ methods are JNI entry points into the native
 * library, and the static Java methods expose sound, event logging, links, purchases, ads and
 * game-service actions. Most delegate directly to SoundManager or MainActivity, and several have
 * empty bodies. Calls that start activities or touch views from another thread are posted with
 * runOnUiThread.
 */
package com.galsatix.freecell;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

public class j {

	public static native boolean native_start(final String root, final Object sound, final String vk, final String fb, final String fb_return);

	public static native void native_update_promo(String text, String url);

	public static native void native_gl_resize(int w, int h);

	public static native void native_gl_render();

	public static native void native_gl_resume();

	/**
	 * Receives the integer codes and coordinates that GlGame2View.onTouchEvent builds.
	 */
	public native static void native_on_touch(int i, float x, float y);

	public static native void native_music_complete();
	
	public native static void native_pause(); 
	public native static void native_resume(); 		
	public native static void native_set_state(boolean value);

	public static native void native_buy_result(int i, int index);
		
	public static native void native_menu_pressed();
	public static native void native_back_pressed();	

	public static native void native_setAdsHeight(int height, int y);
	public static native void native_Show_Consent();
	public static native void native_GameCircleInited();

	/**
	 * Prints a Java stack trace so the calling path is visible in the log.
	 */
	public static void nativeCrashed() {
		RuntimeException crash = new RuntimeException("crashed here (native trace should follow after the Java trace)");
		crash.printStackTrace();
	}

	// Sounds begin
	public static void releaseSound(final int id) {
		SoundManager.releaseSound(id);
	}

	public static void loadSound(final String file, final int bank, final int loop, final int playAfterLoad) {
		// The int playAfterLoad flag counts as true when nonzero.
		SoundManager.loadSound(file, bank, loop, playAfterLoad != 0);
	}

	public static void playMusic(final int state) {
		SoundManager.playMusic(state);
	}

	public static void playSfx(final int bank) {
		// Only this sound call is dropped while the activity is paused.
		if (!MainActivity.isPaused())
			SoundManager.playSfx(bank);
	}

	public static void setSfxVolume(final int b, final float v) {
		SoundManager.setSfxVolume(b, v);
	}

	public static void setMusicVolume(final int b, final float v) {
		SoundManager.setMusicVolume(b, v);
	}

	public static void stopMusic(final int state) {
		SoundManager.stopMusic(state);
	}

	public static void stopSfx(final int state) {
		SoundManager.stopSfx(state);
	}
	// Sounds end

	public static void logEvent(final String s) {
		// The disableAds event is never sent; others go out with key and value "0".
		if ("disableAds".equals(s))
			return;

		MainActivity.sendEvent(s, "0", "0", 0);
	}

	public static void logEventParam(final String s, final String k, final String v) {
		MainActivity.sendEvent(s, k, v, 0);
	}

	public static void endTimedEvent(final String s) {
	}

	public static void exitGame() {
		// Only raises the flag; the exit itself happens on the next GL frame in GlGame2View.
		MainActivity.doExitGame = true;
	}

	public static void logEventTime(final String s, final String k, final String v, final int time) {
	}

	public static void logTimedEvent(final String s) {
	}

	public static void openShareUrl(String uri, String text) {
		try {
			// A trailing * is stripped and the text is URL-encoded and appended, so uri "x?t=*"
			// with text "a b" gives "x?t=a%20b".
			if (uri.endsWith("*"))
				uri = uri.substring(0, uri.length() - 1);
			String url = uri + Uri.encode(text);
			Intent sharingIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			Context context = MainActivity.getActivity();
			List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(sharingIntent, 0);
			// When any activity resolves, the first is made explicit; otherwise the implicit
			// intent is started, and any failure is only printed.
			if(activities.size() > 0) {
			    ResolveInfo best = activities.get(0);
			    ComponentName name = new ComponentName(best.activityInfo.applicationInfo.packageName, best.activityInfo.name);
			    sharingIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			    sharingIntent.setComponent(name);
			}
			context.startActivity(sharingIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void openHelp() {
		final MainActivity activity = MainActivity.getActivity();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.openHelp();
			}
		});
	}

	/**
	 * Always returns true because the launch runs later on the UI thread; the store fallback
	 * therefore lives inside the runnable.
	 */
	private static boolean tryOpenActivity(final String packageName, final String promoURL) {
		final MainActivity activity = MainActivity.getActivity();
		
		activity.runOnUiThread(new Runnable() {
			public void run() {
				final PackageManager m = activity.getPackageManager();

				try {
					Intent i = m.getLaunchIntentForPackage(packageName);
					// A missing launch intent is turned into an exception so the same catch
					// handles it as an uninstalled package.
					if (i == null)
						throw new PackageManager.NameNotFoundException();

					i.addCategory(Intent.CATEGORY_LAUNCHER);
					activity.startActivity(i);
				} catch (Exception e) {
					callRateGame(promoURL);
				}
			}
		});

		return true;
	}

	public static void openPromo(final String promo) {
		// indexOf must be greater than 0, so a marker at the very start is ignored; the package
		// name is everything after ?id= to the end.
		if (promo.indexOf("?id=com.galsatix.") > 0) {
			final String packageName = promo.substring(promo.indexOf("?id=com.galsatix.") + 4, promo.length());
			if (tryOpenActivity(packageName, promo))
				return;
		}
		
		// Reached only when the marker is absent or at index 0, since tryOpenActivity always
		// returns true.
		callRateGame(promo);
	}

	public static int getStatusBarHeight() {
		return MainActivity.getStatusBarHeight();
	}

	public static void callRateGame(final String promo) {
		// Any failure, such as no app handling the URI, is silently ignored.
		try {
			final Intent launch = new Intent(Intent.ACTION_VIEW);
			launch.setData(Uri.parse(promo));
			MainActivity.getActivity().startActivity(launch);
		} catch (Exception e) {
		}
	}

	public static void callRateGame() {
		callRateGame("market://details?id=com.galsatix.freecell.free");
	}

	public static void doBay(final int e, final int s) {
		MainActivity activity = MainActivity.getActivity();
		// Not the full version and e >= 0: resolves the store details intent as a service and, if
		// found, replaces it with an intent carrying only that component; otherwise opens a
		// publisher search page.
		if (!activity.fullVersion && e >= 0) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.galsatix.freecell.full"));
			Context context = activity;
			List<ResolveInfo> activities = context.getPackageManager().queryIntentServices(intent, 0);
			if(activities.size() > 0) {
			    ResolveInfo best = activities.get(0);
			    ComponentName name = new ComponentName(best.serviceInfo.applicationInfo.packageName, best.serviceInfo.name);
			    intent = new Intent();
			    intent.setComponent(name);
			}
			context.startActivity(intent);
		} else
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Sample+Studio")));
	}

	public static void onBuyEnd() {
		MainActivity.onBuyEnd();
	}

	public static void showLeaderboards() {
		MainActivity.getActivity().showLeaderboards();
	}

	public static void showAchievements() {
		MainActivity.getActivity().showAchievements();
	}

	public static void unlockAchievement(int num) {
		MainActivity.getActivity().unlockAchievement(num);
	}

	public static void sendLeaderboards(int num, int score) {
		MainActivity.getActivity().sendLeaderboards(num, score);
	}

	public static void testGPlus() {
		MainActivity.getActivity().testGPlus();
	}
	
	public static void showInterstitial() {
		MainActivity.showAdsWindow();
	}
	
	public static void tryLoadInterstitial() {
	}
	
	public static boolean showAdsInterstitial() {
		return MainActivity.showAdsWindow();
	}
	
	public static void showBanner(int show) {
	}

	public static void ConsumeGame() {
		final MainActivity a = MainActivity.getActivity();
		// Does nothing when there is no activity; otherwise ConsentEnd runs on the UI thread.
		if (a != null) {
			a.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					MainActivity.getActivity().ConsentEnd();
				}
			});
		}
	}

	public static int needConsume() {
		// Returns 1 only when an activity exists and privacy_screen_needed is set.
		if (MainActivity.getActivity() != null) {
			return MainActivity.privacy_screen_needed ? 1 : 0;
		}

		return 0;
	}
}
