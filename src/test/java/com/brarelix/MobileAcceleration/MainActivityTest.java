/*
 * Tests the main screen's launch. Each launch runs an acceleration, shows freed memory, app count
 * and current memory, and saves a history row. After the first launch a home-screen shortcut is
 * added and the automatic acceleration alarm is scheduled. Other tests cover the setting and close
 * buttons, apps that must be left running, and whether the magic-ball dial draws on its own.
 */
package com.brarelix.MobileAcceleration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brarelix.MobileAcceleration.data.DBReadHistory;
import com.brarelix.MobileAcceleration.view.MainView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowProcessMemory.class)
public class MainActivityTest {

	private MainActivity launch() throws Exception {
		// cleanfinish is static; resetting it makes the wait watch this launch, not an earlier
		// one.
		MainActivity.cleanfinish = false;
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		Phones.waitFor(() -> MainActivity.cleanfinish, 10000);
		return a;
	}

	private static String text(MainActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void launchAcceleratesShowsResultAndKeepsHistory() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Phones.runningApps(700, 50, "com.example.game", "com.example.chat");
		MainActivity a = launch();
		// thunder theme: built in code, not the magic ball layout
		assertNull(a.findViewById(R.id.mainview));
		// The speed-up percent varies, so only its form is checked.
		assertTrue(text(a, R.id.result_percent).matches("\\d+%"));
		// Two apps of 50M give a count of 2 and 100M freed; the 700 passed to runningApps shows as
		// current memory.
		assertEquals(a.getString(R.string.clear_progress) + "2" + a.getString(R.string.clear_num), text(a, R.id.result_cache));
		assertEquals(a.getString(R.string.clear_memory) + "100M", text(a, R.id.result_browser));
		assertEquals(a.getString(R.string.now_menory) + "700M", text(a, R.id.result_memory));

		launch();
		DBReadHistory db = new DBReadHistory(app);
		// Each launch adds one row, so two launches leave two.
		assertEquals(2, db.getAllData().size());
		db.close();

		long shortcuts = shadowOf(app).getBroadcastIntents().stream()
				.filter(i -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())).count();
		// Still one shortcut after two launches.
		assertEquals(1, shortcuts);
		assertTrue(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().stream()
				.anyMatch(al -> AutoAccelerateService.class.getName().equals(
						shadowOf(al.operation).getSavedIntent().getComponent().getClassName())));
	}

	@Test
	public void settingOpensSettingsAndCloseFinishes() throws Exception {
		Phones.runningApps(700, 50, "com.example.game");
		MainActivity a = launch();
		a.findViewById(R.id.setting).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(SettingActivity.class.getName(), next.getComponent().getClassName());
		// Tapping setting also leaves a non-empty screenshot at SCREENSHOT_PATH.
		assertTrue(new java.io.File(MainActivity.SCREENSHOT_PATH).length() > 0);
		a.findViewById(R.id.close).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void whitelistedAndForegroundAppsStayAndAnEmptyCleanShowsOneMegabyte() throws Exception {
		Phones.runningApps(500, 80, "com.example.kept", "com.example.front");
		RuntimeEnvironment.getApplication().getSharedPreferences("shared_name_whitelist", 0).edit()
				.putString("com.example.kept", "1").commit();
		ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		// The second process listed is marked foreground, so it must be left running too.
		am.getRunningAppProcesses().get(1).importance = RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		MainActivity a = launch();
		// Neither app is killed, so the count is 0 while freed memory still reads 1M rather than
		// 0M.
		assertEquals(a.getString(R.string.clear_progress) + "0" + a.getString(R.string.clear_num), text(a, R.id.result_cache));
		assertEquals(a.getString(R.string.clear_memory) + "1M", text(a, R.id.result_browser));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void magicBallDialDrawsWithoutABackground() {
		// Native graphics mode draws real pixels. The bare FrameLayout has no background, so any
		// visible pixel comes from MainView.
		FrameLayout screen = new FrameLayout(RuntimeEnvironment.getApplication());
		screen.addView(new MainView(RuntimeEnvironment.getApplication()), 200, 200);
		// An exact 200 × 200 spec lays the dial out at the size it was added with.
		int exactly = View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY);
		screen.measure(exactly, exactly);
		screen.layout(0, 0, 200, 200);
		Bitmap shot = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		int[] px = new int[200 * 200];
		shot.getPixels(px, 0, 200, 0, 0, 200, 200);
		// Any pixel with non-zero alpha counts as drawn.
		assertTrue("the dial draws nothing", java.util.Arrays.stream(px).anyMatch(p -> Color.alpha(p) != 0));
	}
}
