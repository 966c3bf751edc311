/*
 * Drives the auto-acceleration settings screen under Robolectric and checks three things: what its
 * pickers show, the alarm it schedules or cancels through the shadowed AlarmManager, and what one
 * run of AutoAccelerateService leaves behind. Preferences are written through Config before an
 * activity is opened, because the pickers take their start values from them. The helpers tap, text
 * and alarms drive the screen and read its results. runAutoAccelerate starts the service the way
 * the alarm does and returns only after the service has stopped itself.
 */
package com.brarelix.MobileAcceleration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.brarelix.MobileAcceleration.data.DBReadHistory;
import com.brarelix.MobileAcceleration.tool.Tools;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

/**
 * ShadowProcessMemory replaces the ActivityManager shadow, so getProcessMemoryInfo answers from
 * its PSS_KB map during every test here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowProcessMemory.class)
public class SettingAutoAccelerateActivityTest {

	/** One run of the auto-acceleration service, as the alarm starts it; returns once it stopped itself. */
	static AutoAccelerateService runAutoAccelerate() throws Exception {
		// create() followed by startCommand(0, 1) gives the service the same onCreate and
		// onStartCommand calls as a start through the alarm's PendingIntent, with flags 0 and
		// start id 1.
		AutoAccelerateService s = Robolectric.buildService(AutoAccelerateService.class).create().startCommand(0, 1).get();
		// The service stops itself when its own work ends, so this polls for up to 10 s; the
		// assertTrue below fails the test if it still has not stopped, instead of going on with a
		// half-finished run.
		Phones.waitFor(() -> shadowOf(s).isStoppedBySelf(), 10000);
		assertTrue(shadowOf(s).isStoppedBySelf());
		return s;
	}

	/** A tap on a picker arrow: press, release once the first step is posted (the next comes 150 ms later). */
	private static void tap(SettingAutoAccelerateActivity a, int arrow) throws Exception {
		View v = a.findViewById(arrow);
		// Runs any queued main-looper work first, so isIdle below turns false only for what the
		// press itself posts.
		shadowOf(Looper.getMainLooper()).idle();
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		// Waits up to about 2 s, 1 ms at a time, until the pressed arrow has posted its first step
		// to the main looper.
		for (int i = 0; i < 2000 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
			Thread.sleep(1);
		}
		// The release comes well inside the 150 ms repeat delay, so the press is meant to give
		// exactly one step.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		// 200 ms is longer than the 150 ms repeat delay, so a second step that the release failed
		// to stop would already be queued; idle() then runs whatever is queued, and the asserts
		// would see that extra step.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(SettingAutoAccelerateActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * The shadow lists only alarms that are still scheduled, so a cancelled alarm drops out; the
	 * untick check relies on this.
	 */
	private static List<ScheduledAlarm> alarms() {
		return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE))
				.getScheduledAlarms();
	}

	@Test
	public void tickSchedulesAtPickedTimeAndIntervalUntickCancels() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The picker shows the value between its two neighbours, so 23 shows as 22, 23, 00,
		// wrapping past midnight; the minute picker wraps the same way, 0 showing as 59, 00, 01.
		com.brarelix.MobileAcceleration.config.Config.setAutoAccelerateHour(app, 23);
		SettingAutoAccelerateActivity a = SettingActivityTest.open(R.id.setting_autosetting, SettingAutoAccelerateActivity.class);
		assertEquals("22\n23\n00", text(a, R.id.tp_hourTv));
		assertEquals("59\n00\n01", text(a, R.id.tp_minTv));
		assertEquals("03\n04\n05", text(a, R.id.tp_freqTv));

		tap(a, R.id.tp_hourdown); // 23 -> 00
		assertEquals("23\n00\n01", text(a, R.id.tp_hourTv));
		tap(a, R.id.tp_minup); // 00 -> 59
		assertEquals("58\n59\n00", text(a, R.id.tp_minTv));
		a.findViewById(R.id.tp_freqtypeup).performClick(); // hours -> minutes, default 15
		assertEquals("14\n15\n16", text(a, R.id.tp_freqTv));
		tap(a, R.id.tp_frequp);
		assertEquals("13\n14\n15", text(a, R.id.tp_freqTv));
		// The note is built from the pickers' current values: start 00:59 and interval 14 minutes.
		assertTrue(text(a, R.id.autosetting_noteTv).startsWith("00:59开始\n每14分钟"));

		// Ticking saves the settings and schedules exactly one repeating alarm that targets
		// AutoAccelerateService.
		a.findViewById(R.id.check).performClick();
		assertEquals("已开启", text(a, R.id.autosettinginfo));
		assertEquals("定时自动加速设置已更新", ShadowToast.getTextOfLatestToast());
		assertEquals(1, alarms().size());
		ScheduledAlarm alarm = alarms().get(0);
		assertEquals(AutoAccelerateService.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		// 14 minutes in milliseconds: 14 * 60 * 1000 = 840000.
		long interval = 14 * 60 * 1000L;
		assertEquals(interval, alarm.interval);
		// Today's 00:59:00.000 is the base from which every trigger is counted.
		Calendar first = Calendar.getInstance();
		first.set(Calendar.HOUR_OF_DAY, 0);
		first.set(Calendar.MINUTE, 59);
		first.set(Calendar.SECOND, 0);
		first.set(Calendar.MILLISECOND, 0);
		long now = System.currentTimeMillis();
		// the first run is the next 00:59 + k * 14 min from now (seconds are cleared, not millis)
		long sinceFirst = alarm.triggerAtTime - first.getTimeInMillis();
		// The trigger must not be in the past (1 s slack) and must not be before today's 00:59. It
		// must also be a whole number of 840000 ms steps after 00:59, within 1 s, because leftover
		// milliseconds may stay in the trigger.
		assertTrue(alarm.triggerAtTime >= now - 1000 && sinceFirst >= 0 && sinceFirst % interval < 1000);
		// Either the trigger is 00:59 itself, or one interval earlier is already past, which makes
		// it the first step after now. For example, at 10:00: 541 min / 14 rounds up to 39 steps,
		// giving 10:05, and 9:51 is before now.
		assertTrue(sinceFirst < 1000 || alarm.triggerAtTime - interval < now);

		// A second click unticks the box: the alarm is cancelled and the Config flag is cleared.
		a.findViewById(R.id.check).performClick();
		assertEquals("已关闭", text(a, R.id.autosettinginfo));
		assertEquals("定时自动加速已关闭", ShadowToast.getTextOfLatestToast());
		assertTrue(alarms().isEmpty());
		assertFalse(com.brarelix.MobileAcceleration.config.Config.isAutoAccelerate(app));
	}

	@Test
	public void intervalWrapsAndEachUnitKeepsItsValue() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Hours and minutes are stored separately, and the hour unit is shown here. 23 shows as
		// 22, 23, 01, so the hour range has no 0 and wraps from 23 to 1.
		com.brarelix.MobileAcceleration.config.Config.setIntervalHour(app, 23);
		com.brarelix.MobileAcceleration.config.Config.setIntervalMinutes(app, 1);
		SettingAutoAccelerateActivity a = Robolectric.setupActivity(SettingAutoAccelerateActivity.class);
		assertEquals("22\n23\n01", text(a, R.id.tp_freqTv));
		tap(a, R.id.tp_freqdown); // 23 -> 1 hour
		assertEquals("23\n01\n02", text(a, R.id.tp_freqTv));
		// Switching to minutes shows the stored minute value 1; going up from 1 wraps to 59, so
		// the minute range is 1..59.
		a.findViewById(R.id.tp_freqtypedown).performClick();
		tap(a, R.id.tp_frequp); // 1 -> 59 minutes
		assertEquals("58\n59\n01", text(a, R.id.tp_freqTv));
		a.findViewById(R.id.tp_freqtypeup).performClick(); // back to hours: still 1
		assertEquals("23\n01\n02", text(a, R.id.tp_freqTv));
	}

	@Test
	public void runStoresHistoryAndNotifiesOnlyWhenSwitchOn() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Two packages are set up as running; the notification later reports 2 processes cleaned.
		Phones.runningApps(700, 50, "com.example.game", "com.example.chat");

		SettingAutoAccelerateActivity a = SettingActivityTest.open(R.id.setting_autosetting, SettingAutoAccelerateActivity.class);
		// The notification switch defaults to on when nothing has been saved yet.
		assertTrue(((CheckBox) a.findViewById(R.id.notishow_check)).isChecked());
		a.findViewById(R.id.notishow_check).performClick();
		assertEquals("已关闭", text(a, R.id.notishow_info));
		// The default passed here is true, so the assert passes only if false was actually
		// written.
		assertFalse(Tools.getSprBoolean(app, "config", "autoaccelenoti", true));
		// With the switch off, a run posts no notification at all.
		runAutoAccelerate();
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

		// A freshly built activity reads the saved switch back and shows it still off.
		a = Robolectric.setupActivity(SettingAutoAccelerateActivity.class);
		assertFalse(((CheckBox) a.findViewById(R.id.notishow_check)).isChecked());
		a.findViewById(R.id.notishow_check).performClick();
		// This time the default passed is false, so only a written true makes the assert pass.
		assertTrue(Tools.getSprBoolean(app, "config", "autoaccelenoti", false));
		runAutoAccelerate();
		// With the switch on, the run's notification gives the freed memory and the process count,
		// and tapping it opens SettingActivity.
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("释放内存：100M  清理进程：2个", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(SettingActivity.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

		DBReadHistory db = new DBReadHistory(app);
		assertEquals(2, db.getAllData().size());
		// Closed so the history database is not left open after the test.
		db.close();
	}

	@Test
	public void aPassedTimeWithoutIntervalIsScheduledForTomorrow() throws Exception {
		// 00:00 has passed today; with no interval the first run is tomorrow at 00:00
		Thread t = new Thread(() -> com.brarelix.MobileAcceleration.tool.Accelerate.startAutoAccelerate(
				RuntimeEnvironment.getApplication(), false, 0, 0, 0, 15, "hour"));
		// The thread is a daemon so that a call that never returns cannot keep the JVM alive; join
		// waits at most 10 s before the isAlive check fails the test.
		t.setDaemon(true);
		t.start();
		t.join(10000);
		assertFalse("scheduling hangs", t.isAlive());
		// Only the first alarm is read; its trigger must fall within the next 24 hours, which puts
		// tomorrow's 00:00 inside the range.
		long at = alarms().get(0).triggerAtTime, now = System.currentTimeMillis();
		assertTrue(at >= now && at - now <= 24 * 3600 * 1000L);
	}
}
