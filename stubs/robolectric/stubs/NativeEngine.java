// Stand-in for the game's native engine (the library behind j's native methods; the engine and its
// renderer are not rebuilt): a Robolectric shadow of j, registered in robolectric.properties. Each
// native call that the Java code makes is recorded with its arguments, e.g. "native_on_touch 4 10.0 20.0".
package stubs;

import com.galsatix.freecell.j;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Implements(j.class)
public class NativeEngine {
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

	private static void record(String name, Object... args) {
		StringBuilder call = new StringBuilder(name);
		for (Object arg : args)
			call.append(' ').append(arg);
		calls.add(call.toString());
	}

	@Implementation
	protected static boolean native_start(String root, Object sound, String vk, String fb, String fb_return) {
		record("native_start", root);
		return true;
	}

	@Implementation
	protected static void native_gl_resize(int w, int h) {
		record("native_gl_resize", w, h);
	}

	@Implementation
	protected static void native_gl_render() {
		record("native_gl_render");
	}

	@Implementation
	protected static void native_gl_resume() {
		record("native_gl_resume");
	}

	@Implementation
	protected static void native_on_touch(int i, float x, float y) {
		record("native_on_touch", i, x, y);
	}

	@Implementation
	protected static void native_music_complete() {
		record("native_music_complete");
	}

	@Implementation
	protected static void native_pause() {
		record("native_pause");
	}

	@Implementation
	protected static void native_resume() {
		record("native_resume");
	}

	@Implementation
	protected static void native_buy_result(int i, int index) {
		record("native_buy_result", i, index);
	}

	@Implementation
	protected static void native_menu_pressed() {
		record("native_menu_pressed");
	}

	@Implementation
	protected static void native_back_pressed() {
		record("native_back_pressed");
	}

	@Implementation
	protected static void native_setAdsHeight(int height, int y) {
		record("native_setAdsHeight", height, y);
	}
}
