package com.galsatix.freecell;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.galsatix.freecell.ads.AdsNHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.NativeEngine;

/**
 * Plays the Android host for the tests: starts MainActivity as Android would, lets the GL thread and
 * the main looper run, and ends the process's state after each test, since Robolectric keeps the
 * statics of one sandbox from test to test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Host {
	protected ActivityController<MainActivity> controller;
	protected MainActivity activity;

	@Before
	public void clearState() {
		NativeEngine.calls.clear();
		ReflectionHelpers.setStaticField(AdsNHelper.class, "lastCall", 0L);
		MainActivity.doExitGame = false;
	}

	@After
	public void endProcess() {
		if (controller == null)
			return;
		controller.close();
		ProcessLifecycleOwner.get().getLifecycle().removeObserver((LifecycleObserver) ReflectionHelpers.getField(activity, "appOpenManager"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	protected MainActivity launch(boolean privacyAccepted) throws InterruptedException {
		if (privacyAccepted)
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("privacy_screen_needed", false).commit();
		Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, "com.galsatix.freecell.free.lifecycle-process");
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		settle();
		return activity;
	}

	/** Waits until the GL thread has run what was queued on it. */
	protected void settleGL() throws InterruptedException {
		final CountDownLatch done = new CountDownLatch(1);
		activity.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				done.countDown();
			}
		});
		assertTrue(done.await(5, TimeUnit.SECONDS));
	}

	/** Lets the GL thread, then the main looper run what is queued. */
	protected void settle() throws InterruptedException {
		settleGL();
		idle();
	}

	/** Lets the main looper run what is queued on it now. */
	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static boolean logged(String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			if (item.msg.contains(text))
				return true;
		return false;
	}
}
