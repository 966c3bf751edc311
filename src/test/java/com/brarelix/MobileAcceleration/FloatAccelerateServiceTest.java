/*
 * Tests the floating accelerate button. FloatAccelerateService adds a FloatView to the window
 * manager, and a tap cleans memory and reports the result in a toast. A drag moves the button and
 * snaps it half off the nearer screen edge, and the button's look follows memory use. Views are
 * found through the shadow window manager, touches go straight to the view, and what the button
 * draws is read from the shadow canvas.
 */
package com.brarelix.MobileAcceleration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.brarelix.MobileAcceleration.tool.Tools;
import com.brarelix.MobileAcceleration.view.FloatView;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowProcessMemory.class)
public class FloatAccelerateServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private List<View> floatViews() {
		ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
		// Only FloatViews are kept, so other windows added during the test don't count.
		return wm.getViews().stream().filter(v -> v instanceof FloatView).collect(Collectors.toList());
	}

	private static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Down time and event time are equal, so each event stands alone with no gesture history.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	@Test
	public void switchOnTapCleansShowsResultSnapsAndSwitchOffRemovesButton() throws Exception {
		Phones.runningApps(700, 50, "com.example.game", "com.example.chat");
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		settings.findViewById(R.id.setting_float).performClick();
		Intent on = shadowOf(app).getNextStartedService();
		assertEquals(FloatAccelerateService.class.getName(), on.getComponent().getClassName());
		ServiceController<FloatAccelerateService> sc = Robolectric.buildService(FloatAccelerateService.class, on).create().startCommand(0, 1);
		// Runs work queued on the main thread before the button is looked up.
		shadowOf(android.os.Looper.getMainLooper()).idle();

		assertEquals(1, floatViews().size());
		FloatView fv = (FloatView) floatViews().get(0);
		WindowManager.LayoutParams lp = (WindowManager.LayoutParams) fv.getLayoutParams();
		assertEquals(WindowManager.LayoutParams.TYPE_PHONE, lp.type);
		assertEquals(64, fv.getWidth());
		int screenWidth = app.getResources().getDisplayMetrics().widthPixels;
		// Down and up at the same point make a tap, 10 px from the right edge.
		touch(fv, MotionEvent.ACTION_DOWN, screenWidth - 10, 300);
		touch(fv, MotionEvent.ACTION_UP, screenWidth - 10, 300);
		// isCleanning is static and already true once the tap is handled.
		assertTrue(FloatAccelerateService.isCleanning);

		Phones.waitFor(() -> !FloatAccelerateService.isCleanning, 10000);
		assertEquals(settings.getString(R.string.clear_memory) + "100M  " + settings.getString(R.string.clear_progress) + "2"
				+ settings.getString(R.string.clear_num), ShadowToast.getTextOfLatestToast());
		// snaps to the right edge, where it was tapped
		Phones.waitFor(() -> lp.x == screenWidth - fv.getWidth() / 2, 2000);
		// With the 64-px button, x = screenWidth - 32, so half the button hangs past the edge.
		assertEquals(screenWidth - fv.getWidth() / 2, lp.x);

		settings.findViewById(R.id.setting_float).performClick();
		assertEquals(FloatAccelerateService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		sc.destroy();
		assertTrue(floatViews().isEmpty());
		// Destroying the service also clears watchmemory.
		assertFalse(fv.watchmemory);
	}

	@Test
	public void dragDoesNotCleanAndSnapsToNearerEdge() throws Exception {
		Robolectric.buildService(FloatAccelerateService.class).create();
		FloatView fv = (FloatView) floatViews().get(0);
		WindowManager.LayoutParams lp = (WindowManager.LayoutParams) fv.getLayoutParams();
		touch(fv, MotionEvent.ACTION_DOWN, 300, 300);
		// Moving 260 px left and 100 px up is a drag, not a tap. Ending at x 40, nearer the left
		// edge, snaps x to -32.
		touch(fv, MotionEvent.ACTION_MOVE, 40, 200);
		Thread.sleep(150);
		touch(fv, MotionEvent.ACTION_UP, 40, 200);
		assertFalse(FloatAccelerateService.isCleanning);
		assertEquals(-fv.getWidth() / 2, lp.x);
		// No toast, because nothing was cleaned.
		assertNull(ShadowToast.getLatestToast());
	}

	/** What the button draws: its bitmaps are named after their drawables (normalbg, highbg, ...). */
	private static String drawn(View v) {
		Canvas c = new Canvas(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));
		v.draw(c);
		return shadowOf(c).getDescription();
	}

	@Test
	public void buttonLooksHighOnlyWhenSeventyPercentOfThisMachinesMemoryIsUsed() throws Exception {
		// getTotalMemory counts bytes; >> 20 turns them into MB.
		long totalMb = Tools.getTotalMemory() >> 20; // /proc/meminfo of this machine
		// Here the first argument is free memory. 90% free is 10% used, below the 70% line; with
		// 8000 MB total that is 7200 MB free.
		Phones.runningApps(totalMb * 9 / 10, 0);
		Robolectric.buildService(FloatAccelerateService.class).create();
		FloatView fv = (FloatView) floatViews().get(0);
		// the button samples memory every 3 s
		Phones.waitFor(() -> drawn(fv).contains("high"), 4000);
		assertTrue(drawn(fv), drawn(fv).contains("normal"));
		// One fifth free means 80% used, over 70%; with 8000 MB total that is 1600 MB free.
		Phones.runningApps(totalMb / 5, 0);
		Phones.waitFor(() -> drawn(fv).contains("high"), 7000);
		assertTrue(drawn(fv), drawn(fv).contains("high"));
		// The flag is cleared by hand because no service destroy runs in this test.
		fv.watchmemory = false;
	}

	@Test
	public void mainScreenStartsButtonOnlyWhenSwitchedOn() throws Exception {
		Phones.runningApps(700, 50, "com.example.game");
		MainActivity.cleanfinish = false;
		Robolectric.buildActivity(MainActivity.class).setup();
		Phones.waitFor(() -> MainActivity.cleanfinish, 10000);
		// Without isfloatshow stored, no service is started.
		assertNull(shadowOf(app).getNextStartedService());

		Tools.saveSprStr(app, "config", "isfloatshow", "show");
		MainActivity.cleanfinish = false;
		Robolectric.buildActivity(MainActivity.class).setup();
		Phones.waitFor(() -> MainActivity.cleanfinish, 10000);
		assertEquals(FloatAccelerateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}
}
