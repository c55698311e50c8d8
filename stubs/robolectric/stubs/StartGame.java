// Starts the game under Robolectric, which plays the Android host here: it installs the lifecycle
// provider as Android would, launches MainActivity to resumed, idles the main looper, then prints
// the view tree on screen and the calls that reached the native engine's stand-in.
// Run: mvn -q test -Dtest=StartGame
package stubs;

import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.galsatix.freecell.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

@RunWith(RobolectricTestRunner.class)
public class StartGame {
	@Test
	public void start() {
		Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, "com.galsatix.freecell.free.lifecycle-process");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("On screen:");
		print(activity.getWindow().getDecorView(), "  ");
		System.out.println("Native calls:");
		for (String call : NativeEngine.calls)
			System.out.println("  " + call);
	}

	private static void print(View view, String indent) {
		System.out.println(indent + view.getClass().getSimpleName() + " " + view.getWidth() + "x" + view.getHeight()
				+ (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
	}
}
