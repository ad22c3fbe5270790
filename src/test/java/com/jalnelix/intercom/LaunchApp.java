package com.jalnelix.intercom;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

/**
 * The start command (mvn -q test -Dtest=LaunchApp): starts the server replacement, launches the app
 * as Android's launcher does, saves a screenshot of its first screen under target/ and prints its
 * texts. Not a test of mvn test's run.
 */
public class LaunchApp extends AppTest {

	@Test
	public void startTheApp() throws Exception {
		Activity first = launch().get();
		View window = first.getWindow().getDecorView();
		// Sized from the decor view after setup's layout pass; native graphics mode makes the
		// drawing real.
		Bitmap screenshot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(screenshot));
		File file = new File("target/first-screen.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality value of 100 has no effect.
			screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Mobile Intercom started on " + first.getClass().getSimpleName()
				+ " against the server replacement on 127.0.0.1:" + server.port());
		System.out.println("Screenshot: " + file);
		printTexts(window);
	}

	private static void printTexts(View view) {
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// Empty fields print their hint in brackets, so input fields also appear.
			System.out.println("  " + (text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
		}
	}
}
