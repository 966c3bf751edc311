/*
 * Exercises the ad and pushed-app features against a local HTTP server. Online parameters and ad
 * fields are written into shared preferences, and the tests then drive MainActivity,
 * WebBookActivity, MyPushAppDialog and the push alarm's broadcast. The server serves a small PNG
 * and an APK. It sends the APK in two parts, holding back the last quarter until the test releases
 * goOn, so a download's progress can be seen mid-transfer. Download results are read back from
 * posted notifications, found by title, and from the activity started to install the file.
 */
package com.brarelix.MobileAcceleration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.brarelix.MobileAcceleration.tool.HttpHelper;
import com.brarelix.MobileAcceleration.tool.Tools;
import com.dravivik.BlowApp.suggesttools.RoateAdsHelper;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Ads and pushed apps, driven by online parameters in the MobclickAgent stand-in's store. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowProcessMemory.class)
public class AdsTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final byte[] apk = new byte[32 << 20]; // past 21 MB, where an int percent would overflow
	/**
	 * partSent opens once three quarters of the APK are flushed, and goOn lets the handler send
	 * the rest. The handler waits at most 10 s, so a test that never releases it still ends.
	 */
	private final CountDownLatch partSent = new CountDownLatch(1), goOn = new CountDownLatch(1);
	private HttpServer server;
	private String base;

	@Before
	public void serve() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB), "png", png);
		// Port 0 takes any free port; base reads the chosen one back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/icon.png", ex -> {
			ex.sendResponseHeaders(200, png.size());
			ex.getResponseBody().write(png.toByteArray());
			ex.close();
		});
		server.createContext("/app.apk", ex -> { // three quarters of the file, then the rest when the test says so
			ex.sendResponseHeaders(200, apk.length);
			OutputStream out = ex.getResponseBody();
			// For 32 MiB this is 25,165,824 bytes, 75% of the file, which is the progress the
			// download test waits for.
			out.write(apk, 0, apk.length / 4 * 3);
			out.flush();
			partSent.countDown();
			try {
				goOn.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			out.write(apk, apk.length / 4 * 3, apk.length / 4);
			ex.close();
		});
		server.start();
		base = "http://localhost:" + server.getAddress().getPort();
		// With a fixed seed the bytes are the same every run, and the download test compares the
		// saved file to this array byte for byte. The fill happens after start() but before any
		// test makes a request.
		new java.util.Random(1).nextBytes(apk);
	}

	@After
	public void stop() {
		// Releases any handler still holding back the APK's last quarter before the server stops,
		// so a test that never calls goOn leaves no thread waiting.
		goOn.countDown();
		server.stop(0);
	}

	private void online(String key, String value) {
		// commit() writes synchronously, so the value is in place before the code under test reads
		// it.
		app.getSharedPreferences("mobclick_online_config", Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}

	private MainActivity launchMain() throws Exception {
		Phones.runningApps(700, 50, "com.example.game");
		// cleanfinish is static and may still be true from an earlier launch; resetting it makes
		// the wait below wait for this one.
		MainActivity.cleanfinish = false;
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		Phones.waitFor(() -> MainActivity.cleanfinish, 10000);
		return a;
	}

	private Notification notification(String title) {
		for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
			// String.valueOf turns a missing title into "null" instead of throwing.
			if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE))))
				return n;
		}
		// Null while no notification has that title yet, which the waits below poll for.
		return null;
	}

	private static String text(Notification n) {
		return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	@Test
	public void mainScreenSchedulesPushAlarmThatRunsOncePerWeekday() throws Exception {
		// hasAlarm is a private static of RoateAdsHelper and carries over from earlier tests;
		// clearing it makes this launch schedule the push alarm again.
		java.lang.reflect.Field hasAlarm = RoateAdsHelper.class.getDeclaredField("hasAlarm");
		hasAlarm.setAccessible(true);
		hasAlarm.set(null, false); // a fresh process
		MainActivity a = launchMain();
		// no online parameters: no mobile-manager button, no ad notification, no pushed screen
		assertEquals(View.GONE, a.findViewById(R.id.id_tomobilemanager).getVisibility());
		assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
		assertNull(shadowOf(a).getNextStartedActivity());

		// Picks the alarm by the action of its saved intent; get() fails the test if none was
		// scheduled.
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
				.getScheduledAlarms().stream()
				.filter(al -> "ads.push.action".equals(shadowOf(al.operation).getSavedIntent().getAction())).findFirst().get();
		Intent push = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(AlarmReceiver.class.getName(), push.getComponent().getClassName());
		// the first run lies ahead on the alarm's own clock
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
		assertTrue(alarm.triggerAtTime > SystemClock.elapsedRealtime());
		// DAY_OF_WEEK runs from 1 (Sunday) to 7 and is the value expected in Flag_alarm after a
		// run that closes the day.
		int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);

		// push_delete "0": the run copies the ad mark and leaves the day open
		online("Ad_Switching", "book_1");
		online("push_delete", "0");
		app.sendBroadcast(push);
		// The condition never holds, so this only gives the broadcast 200 ms to do its work.
		Phones.waitFor(() -> false, 200);
		assertEquals("book_1", Tools.getSprStr(app, "config", "Ad_Switching", ""));
		// -1 means no weekday was recorded, so a later broadcast on the same day still runs.
		assertEquals(-1, Tools.getSprInt(app, RoateAdsHelper.Last_mark, "Flag_alarm"));

		online("Ad_Switching", "book_2");
		online("push_delete", "");
		app.sendBroadcast(push);
		Phones.waitFor(() -> false, 200);
		assertEquals("book_2", Tools.getSprStr(app, "config", "Ad_Switching", ""));
		assertEquals(today, Tools.getSprInt(app, RoateAdsHelper.Last_mark, "Flag_alarm"));

		// same weekday: the alarm does nothing more
		online("Ad_Switching", "book_3");
		app.sendBroadcast(push);
		Phones.waitFor(() -> false, 200);
		// book_3 is not copied because Flag_alarm already holds today.
		assertEquals("book_2", Tools.getSprStr(app, "config", "Ad_Switching", ""));
	}

	@Test
	public void mobileManagerOpensAppWallOnlyWhenControlAllows() throws Exception {
		online("pkg_version_control", "2.0"); // another version than ours (1.0)
		online("disapp", "pkg,360");
		MainActivity a = launchMain();
		View btn = a.findViewById(R.id.id_tomobilemanager);
		assertEquals(View.VISIBLE, btn.getVisibility());
		btn.performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(MyAppActivity.class.getName(), next.getComponent().getClassName());
		MyAppActivity wall = Robolectric.buildActivity(MyAppActivity.class, next).setup().get();
		assertTrue(Phones.texts(wall.getWindow().getDecorView()).get(0).contains("替身"));

		// our version with our channel (UMENG_CHANNEL "pkg") listed: hidden; channel not listed: shown
		online("pkg_version_control", "1.0");
		// Called directly so each parameter change needs no relaunch. An empty disapp list gives
		// false, just like a list naming our channel.
		assertFalse(RoateAdsHelper.checkControl(app));
		online("disapp", "360,wandoujia");
		assertTrue(RoateAdsHelper.checkControl(app));
		online("disapp", "");
		assertFalse(RoateAdsHelper.checkControl(app));
	}

	@Test
	public void bookAdOpensStoredUrlAndAddsShortcutOnce() throws Exception {
		Tools.saveSprStr(app, "config", "ads_book", base + "/book.html");
		Tools.saveSprStr(app, "config", "ads_icon", base + "/icon.png");
		Tools.saveSprStr(app, "config", "ads_name", "好书");
		WebBookActivity a = Robolectric.buildActivity(WebBookActivity.class).setup().get();
		// The WebView is the first child of the content root. The shadow only records the URL it
		// was asked to load, so the server needs no book page.
		WebView web = (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(base + "/book.html", shadowOf(web).getLastLoadedUrl());

		// the shortcut's later launch reopens the stored book even once the ad is gone
		Tools.saveSprStr(app, "config", "ads_book", "");
		// Launched with ACTION_MAIN as a launcher shortcut would be. With ads_book now empty, the
		// URL must come from what the first launch kept.
		a = Robolectric.buildActivity(WebBookActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		web = (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(base + "/book.html", shadowOf(web).getLastLoadedUrl());
		Intent[] shortcuts = shadowOf(app).getBroadcastIntents().stream()
				.filter(i -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())).toArray(Intent[]::new);
		// Two launches send a single INSTALL_SHORTCUT broadcast, so the shortcut is added once.
		assertEquals(1, shortcuts.length);
		assertEquals("好书", shortcuts[0].getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		assertEquals(WebBookActivity.class.getName(),
				((Intent) shortcuts[0].getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getComponent().getClassName());
	}

	@Test
	public void bookWithoutUrlFinishesAndUnfetchableIconMakesNoShortcut() throws Exception {
		// With no ads_book stored, the activity finishes during create.
		assertTrue(Robolectric.buildActivity(WebBookActivity.class).create().get().isFinishing());
		Tools.saveSprStr(app, "config", "ads_book", base + "/book.html");
		Tools.saveSprStr(app, "config", "ads_icon", "http://localhost:1/icon.png"); // nothing serves it
		Tools.saveSprStr(app, "config", "ads_name", "好书");
		Robolectric.buildActivity(WebBookActivity.class).setup();
		// The icon fetch fails, so no INSTALL_SHORTCUT broadcast is sent at all.
		assertTrue(shadowOf(app).getBroadcastIntents().stream()
				.noneMatch(i -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())));
	}

	@Test
	public void adNotificationDownloadsApkShowsProgressAndAsksToInstall() throws Exception {
		Tools.saveSprStr(app, "config", "ads_url", base + "/app.apk");
		Tools.saveSprInt(app, "config", "ads_id", 7);
		Tools.saveSprStr(app, "config", "ads_name", "好应用");
		// the ad notification opens WebBookActivity with the "go install" extra; no book is stored
		Intent tap = new Intent(app, WebBookActivity.class).putExtra(RoateAdsHelper.Flag_Act, 1);
		// The activity starts the download and finishes at once; the toast confirms the start.
		assertTrue(Robolectric.buildActivity(WebBookActivity.class, tap).create().get().isFinishing());
		assertEquals("开始下载", ShadowToast.getTextOfLatestToast());
		// Wait until the server has flushed three quarters, then for the notification to reach
		// 75%. The server holds back the rest, so the value cannot jump past 75%.
		assertTrue(partSent.await(5, TimeUnit.SECONDS));
		// The notification title is ads_name followed by ".apk".
		Phones.waitFor(() -> "已下载:75%".equals(text(notification("好应用.apk"))), 10000);
		assertEquals("已下载:75%", text(notification("好应用.apk")));

		// Releases the last quarter; the notification should then report completion, and an
		// install screen should start.
		goOn.countDown();
		Phones.waitFor(() -> "下载完成".equals(text(notification("好应用.apk"))), 5000);
		assertEquals("下载完成", text(notification("好应用.apk")));
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The install intent's file URI points at the saved APK, which must equal the served
		// bytes.
		assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
	}

	@Test
	public void failedDownloadSaysSoAndInstallsNothing() throws Exception {
		Tools.saveSprStr(app, "config", "ads_url", base + "/gone.apk"); // the server answers 404
		Tools.saveSprInt(app, "config", "ads_id", 8);
		Tools.saveSprStr(app, "config", "ads_name", "缺应用");
		Intent tap = new Intent(app, WebBookActivity.class).putExtra(RoateAdsHelper.Flag_Act, 1);
		// Same tap intent as above; this time the download fails on the 404.
		Robolectric.buildActivity(WebBookActivity.class, tap).create();
		Phones.waitFor(() -> notification("缺应用.apk") != null, 10000);
		assertEquals("下载失败", text(notification("缺应用.apk")));
		assertNull(shadowOf(app).getNextStartedActivity());

		// A new name gives the second attempt its own notification title, so the check below
		// cannot match the first one.
		Tools.saveSprStr(app, "config", "ads_name", "坏应用");
		server.stop(0); // the server is gone
		Robolectric.buildActivity(WebBookActivity.class, tap).create();
		Phones.waitFor(() -> notification("坏应用.apk") != null, 10000);
		assertEquals("下载失败", text(notification("坏应用.apk")));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void fetchedStreamStaysReadable() throws Exception {
		// The stream must still be readable after getDataFromServer returns; try-with-resources
		// closes it.
		try (InputStream in = HttpHelper.getDataFromServer(base + "/icon.png")) {
			assertEquals(48, ImageIO.read(in).getWidth());
		}
	}

	@Test
	public void pushAppDialogDownloadButtonStartsDownload() throws Exception {
		MyPushAppDialog d = Robolectric.buildActivity(MyPushAppDialog.class).setup().get();
		assertTrue(Phones.texts(d.getWindow().getDecorView()).contains(d.getString(R.string.download_app_name)));
		d.findViewById(R.id.push_down).performClick();
		assertTrue(d.isFinishing());
		assertTrue(Tools.getSprBoolean(app, "config", "showmyappdialog", false));
		assertEquals("开始下载", ShadowToast.getTextOfLatestToast());
		// the 91 assistant comes from the ad host, pointed at this machine, where nothing serves it
		Phones.waitFor(() -> notification("91助手.apk") != null, 10000);
		// Only the notification's existence is checked; whatever the download's outcome, it must
		// appear within 10 s.
		assertNotNull(notification("91助手.apk"));
	}
}
