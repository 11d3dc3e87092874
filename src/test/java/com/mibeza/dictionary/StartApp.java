/*
 * Runs the app once under Robolectric to look at its screens: it registers free space, starts the
 * local download server, builds the activity the manifest marks as launcher, presses Install on
 * it, then builds the activity the launcher started. print walks each screen's view tree depth
 * first and writes one line per visible text view, and the main screen is drawn into a bitmap that
 * is saved as a PNG.
 */
package com.mibeza.dictionary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dictserver.DictionaryServer;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): starts the manifest's launcher on a device with a network and room
 * on the card, installs the dictionary from the stand-in server as a user does, prints what each
 * screen shows and writes target/main-screen.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		// 25000 free blocks of 4096 bytes are 102,400,000 bytes, on both the card and internal
		// memory.
		TestDevice.storage(25000);
		DictionaryServer.start();
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The class comes from the manifest's launch intent, and setup takes it through create,
		// start and resume.
		Activity launcher = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		print(launcher);
		// The cast throws unless the launcher is DBCopyActivity.
		TestDevice.pressInstall((DBCopyActivity) launcher, R.id.dbc_cardRadioButton);
		print(launcher);
		Intent next = shadowOf(launcher).getNextStartedActivity();
		Activity main = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		print(main);
		View root = main.getWindow().getDecorView();
		// A decor view with a width or height of 0 makes createBitmap throw.
		Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		FileOutputStream out = new FileOutputStream("target/main-screen.png");
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Picture of the main screen: target/main-screen.png");
	}

	static void print(Activity activity) {
		System.out.println("== " + activity.getClass().getSimpleName());
		print(activity.getWindow().getDecorView());
	}

	static void print(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// Empty text prints the hint in brackets instead, or (null) when there is no hint.
			String shown = text.getText().length() > 0 ? text.getText().toString() : "(" + text.getHint() + ")";
			// Buttons and edit boxes are TextViews too, so they print here; a text of "a\nb"
			// prints as "a | b".
			System.out.println("  " + view.getClass().getSimpleName() + (view.isEnabled() ? "" : " [disabled]") + ": " + shown.trim().replace("\n", " | "));
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				print(group.getChildAt(i));
		}
	}
}
