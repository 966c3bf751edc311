/*
 * Asserts nothing; it passes unless launching the app, waiting for it, or writing the picture
 * throws. The printed texts and the PNG show the main screen before and after the acceleration.
 */
package com.brarelix.MobileAcceleration;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app (README: mvn -B test -Dtest=Start): launches MainActivity with a few running
 * apps, lets the acceleration finish, prints the texts on screen and writes target/start/main.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowProcessMemory.class)
public class Start {

	@Test
	public void start() throws Exception {
		Phones.runningApps(900, 64, "com.example.game", "com.example.chat", "com.example.music");
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		View screen = a.getWindow().getDecorView();
		System.out.println("Screen while accelerating: " + Phones.texts(screen));
		Phones.waitFor(() -> MainActivity.cleanfinish, 10000);
		System.out.println("Screen after acceleration: " + Phones.texts(screen));
		File out = new File("target/start/main.png");
		out.getParentFile().mkdirs();
		// The decor view is measured and laid out again at exactly 480 x 800, so the picture has
		// that size whatever screen is configured.
		screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, 480, 800);
		Bitmap bmp = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		// The drawing relies on the NATIVE graphics mode set on the class, which renders real
		// pixels into the bitmap.
		screen.draw(new Canvas(bmp));
		try (FileOutputStream fos = new FileOutputStream(out)) {
			// PNG is lossless, so the quality argument of 100 has no effect.
			bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
		}
		System.out.println("Picture of the screen: " + out.getAbsolutePath());
	}
}
