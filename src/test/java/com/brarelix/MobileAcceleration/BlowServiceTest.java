/*
 * Tests the shake-to-accelerate service. Turning it on in settings starts BlowService,
 * accelerometer swings fed through the shadow SensorManager open BlowActivity, and that screen
 * runs an acceleration and counts it. The second test moves the front task between apps and
 * toggles the screen. It checks that the service keeps a sensor listener only while the home
 * screen or this app is in front and the screen is on.
 */
package com.brarelix.MobileAcceleration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brarelix.MobileAcceleration.view.BlowerRotateView;

import java.time.Duration;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowProcessMemory.class)
public class BlowServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private ShadowSensorManager sensors;
	private Sensor accelerometer;

	@Before
	public void phoneWithLauncher() {
		// Registers an accelerometer the service can find, and a resolvable HOME activity in
		// com.example.launcher so the launcher package counts as the home screen.
		sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		sensors.addSensor(accelerometer);
		ResolveInfo home = new ResolveInfo();
		home.activityInfo = new ActivityInfo();
		home.activityInfo.packageName = "com.example.launcher";
		home.activityInfo.name = "com.example.launcher.Home";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
	}

	private void front(String pkg) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(pkg, pkg + ".Top");
		// Sets one task whose top activity is in pkg. Idling the main looper for 3 s then runs the
		// service's timed work, so it can notice the change.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
	}

	/** X goes to peak, is held for holdMs, and comes back to rest. */
	private void swing(float peak, long holdMs) throws InterruptedException {
		// Z holds 9.8 as gravity; only X changes.
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { peak, 0, 9.8f }).build());
		Thread.sleep(holdMs);
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 0, 0, 9.8f }).build());
	}

	private Intent startedActivity() {
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void switchOnSwingOnHomeOpensBlowScreenWhichAcceleratesAndCounts() throws Exception {
		Phones.runningApps(700, 50, "com.example.game", "com.example.chat");
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		settings.findViewById(R.id.setting_blow).performClick();
		Intent on = shadowOf(app).getNextStartedService();
		assertEquals(BlowService.class.getName(), on.getComponent().getClassName());
		ServiceController<BlowService> sc = Robolectric.buildService(BlowService.class, on).create().startCommand(0, 1);
		front("com.example.launcher");

		// A swing held for 300 ms does not open the screen; a quick one does, with a positive peak
		// here or a negative one in the next test.
		swing(17, 300);
		assertNull(startedActivity());
		swing(17, 0);
		Intent blow = startedActivity();
		assertEquals(BlowActivity.class.getName(), blow.getComponent().getClassName());
		// The activity is started from a service, so the intent must carry FLAG_ACTIVITY_NEW_TASK.
		assertTrue((blow.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		BlowActivity b = Robolectric.buildActivity(BlowActivity.class, blow).setup().get();
		BlowerRotateView fan = (BlowerRotateView) ((FrameLayout) b.findViewById(R.id.blow_fan)).getChildAt(0);
		TextView result = (TextView) b.findViewById(R.id.blow_result);
		assertTrue(fan.rotating);
		Phones.waitFor(() -> result.length() > 0, 10000);
		// Two apps of 50M give 100 freed. This is the first blow, so the count reads 1.
		assertEquals(b.getString(R.string.blow_result_lable1) + "100" + b.getString(R.string.blow_result_lable2), result.getText().toString());
		assertEquals(b.getString(R.string.blow_count_lable) + "1", ((TextView) b.findViewById(R.id.blow_count)).getText().toString());
		assertTrue(fan.getDegree() > 0);
		// The fan spins while accelerating and must stop on its own within 5 s.
		Phones.waitFor(() -> !fan.rotating, 5000);
		assertFalse(fan.rotating);

		settings.findViewById(R.id.setting_blow).performClick();
		assertEquals(BlowService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		sc.destroy();
		// Destroying the service unregisters its sensor listener.
		assertTrue(sensors.getListeners().isEmpty());
	}

	@Test
	public void watchesOnlyWhileHomeOrThisAppIsInFrontAndTheScreenIsOn() throws Exception {
		Robolectric.buildService(BlowService.class).create().startCommand(0, 1);
		// An ordinary app in front leaves no listener registered.
		front("com.example.game");
		assertTrue(sensors.getListeners().isEmpty());
		front(app.getPackageName());
		swing(-17, 0);
		assertEquals(BlowActivity.class.getName(), startedActivity().getComponent().getClassName());

		front("com.example.game");
		assertTrue(sensors.getListeners().isEmpty());
		// With the screen off, even the launcher in front registers nothing. After SCREEN_ON it
		// registers exactly one listener, not a duplicate.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		front("com.example.launcher");
		assertTrue(sensors.getListeners().isEmpty());
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		front("com.example.launcher");
		assertEquals(1, sensors.getListeners().size());
	}
}
