/*
 * Runs the Start test through JUnit from a plain main method and exits with 0 on success or 1 on
 * failure, printing each failure's trace to stderr. Start resolves the named screen among the
 * package's launcher activities and brings it up in Robolectric with native graphics. It then runs
 * Host once, waits half a second and runs Host again before drawing the window's decor view into
 * an ARGB bitmap and writing it as a PNG.
 */
package com.mivorio.dev137436.app215996;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start command (start.sh): starts a screen in its host, Robolectric, from the manifest's
 * launcher entry, lets Host deliver the services it starts and binds, and saves a PNG of what
 * the screen shows. Arguments: the screen's class name and the PNG's path.
 */
public final class ScreenLauncher {
	public static void main(String[] args) {
		// JUnitCore.runClasses passes no arguments to the test, so both arguments travel as system
		// properties that Start reads back.
		System.setProperty("launcher.screen", args[0]);
		System.setProperty("launcher.png", args[1]);
		Result result = JUnitCore.runClasses(Start.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Start {
		@Test
		public void start() throws Exception {
			Host host = new Host();
			host.bindable(AudioService.class);
			// Restricting the query to the app's own package keeps launcher activities of other
			// packages out of the match.
			Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
			ActivityInfo screen = null;
			for (ResolveInfo info : host.app.getPackageManager().queryIntentActivities(main, 0)) {
				// Matching on "." plus the name lets a simple class name select the activity; if
				// several entries end the same way, the last one listed wins.
				if (info.activityInfo.name.endsWith("." + System.getProperty("launcher.screen"))) {
					screen = info.activityInfo;
				}
			}
			if (screen == null) {
				throw new IllegalArgumentException("no launcher entry for " + System.getProperty("launcher.screen"));
			}
			// Naming the component explicitly makes the launch intent target exactly the resolved
			// activity.
			main.setClassName(screen.packageName, screen.name);
			// setup() takes the activity through create, start and resume and makes it visible, so
			// its decor view has been measured and laid out by the time it is drawn.
			Activity activity = Robolectric.buildActivity(Class.forName(screen.name).asSubclass(Activity.class), main).setup().get();
			host.run();
			Thread.sleep(500);
			// The second run handles whatever reached Host during the pause after the first run.
			host.run();
			View root = activity.getWindow().getDecorView();
			// The bitmap takes the decor view's laid-out size; a zero width or height makes
			// createBitmap throw, failing the run.
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			try (OutputStream out = new FileOutputStream(System.getProperty("launcher.png"))) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println(screen.name + " started; saved " + System.getProperty("launcher.png"));
		}
	}
}
