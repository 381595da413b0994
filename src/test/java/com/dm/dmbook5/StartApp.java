/*
 * Launches the app under Robolectric from its launcher intent, prints the visible texts of the
 * first screen and writes a PNG of it, then taps the tour's exit and launches again to capture the
 * screen that launch leads to. show draws the window's decor view into a bitmap and saves it
 * beside the path in the "screenshot" system property. printTexts walks the view tree depth-first.
 * The second capture expects the rebuilt TourActivity to start another activity, whose intent is
 * read back through Host.lastStarted.
 */
package com.dm.dmbook5;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dm.dmbook5.activity.TourActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (see README): launches the app as a phone would, against the stand-in API server,
 * prints the texts on the first screen and writes a PNG of it; then starts it again after the tour.
 */
@RunWith(DmTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		// The package manager's launch intent carries the main action and launcher category, so
		// the activity starts from the same intent a home-screen tap would give it.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity tour = Robolectric.buildActivity(TourActivity.class, launch).setup().get();
		show("first start", tour, "start.png");

		tour.findViewById(R.id.tour_exit).performClick();
		// Only this activity's side effect is used: after the exit click it is expected to start
		// another activity, recorded for Host.lastStarted.
		Robolectric.buildActivity(TourActivity.class, launch).setup();
		Intent next = Host.lastStarted();
		// The class is loaded from the intent's component name, so the test follows whatever
		// screen the tour forwards to.
		Activity welcome = Robolectric.buildActivity(
				Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		show("second start", welcome, "start-2.png");
	}

	private static void show(String title, Activity activity, String png) throws Exception {
		System.out.println("== " + title + ": " + activity.getClass().getSimpleName());
		View decor = activity.getWindow().getDecorView();
		printTexts(decor);
		// The size comes from the laid-out decor view, so setup() must have run; createBitmap
		// rejects a zero width or height.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// Only the directory of the property is used: with the default target/start.png,
		// "start-2.png" is written to target/start-2.png.
		File out = new File(new File(System.getProperty("screenshot", "target/start.png")).getParentFile(), png);
		out.getAbsoluteFile().getParentFile().mkdirs();
		FileOutputStream os = new FileOutputStream(out);
		try {
			assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, os));
		} finally {
			os.close();
		}
		System.out.println("   screen written to " + out.getAbsolutePath());
	}

	private static void printTexts(View view) {
		// A hidden view, or one with no on-screen part, is skipped with its whole subtree.
		if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("   " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
