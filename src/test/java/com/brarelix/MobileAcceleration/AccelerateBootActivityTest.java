/*
 * Tests the boot manager screen, the last-boot display and the root shell helpers with
 * Robolectric. Commands run against programs on PATH: pm appends each command line to the STUB_LOG
 * file, and su fails while the STUB_NOROOT file exists. app installs packages with receivers in
 * the shadow package manager. shell reads back the logged pm commands and applies them to that
 * package manager so the screen can see the change. tap and click press views, and Phones.settle
 * waits until the screen is done.
 */
package com.brarelix.MobileAcceleration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.brarelix.MobileAcceleration.tool.Api;
import com.brarelix.MobileAcceleration.tool.Tools;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class AccelerateBootActivityTest {

	// the stand-ins of stubs/bin: pm records its calls here; while NOROOT exists su fails (surefire sets both)
	private static final File LOG = new File(System.getenv("STUB_LOG"));
	/**
	 * Both paths come from environment variables and must be set before the class loads.
	 */
	private static final File NOROOT = new File(System.getenv("STUB_NOROOT"));

	@Before
	public void setUp() {
		// Each test starts with an empty pm log and with root available.
		LOG.delete();
		NOROOT.delete();
	}

	@After
	public void tearDown() {
		// Removes the no-root marker so later test classes get root again.
		NOROOT.delete();
	}

	/** Installs an app whose receivers Ri each listen to one of the actions. */
	private static void app(String pkg, boolean system, String... actions) {
		ShadowPackageManager spm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pkg;
		pi.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
		spm.installPackage(pi);
		spm.setApplicationIcon(pkg, new BitmapDrawable(null, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
		for (int i = 0; i < actions.length; i++) {
			// Receivers are numbered in the order of the actions. Two actions give Main$R0 and
			// Main$R1.
			ComponentName cn = new ComponentName(pkg, pkg + ".Main$R" + i);
			spm.addReceiverIfNotPresent(cn);
			spm.addIntentFilterForReceiver(cn, new IntentFilter(actions[i]));
		}
	}

	/** The pm lines that reached the root shell since the last call; the phone's pm then does what they asked. */
	private static List<String> shell() throws Exception {
		// With no log file, no pm command ran since the last call.
		List<String> lines = LOG.exists() ? Files.readAllLines(LOG.toPath()) : new ArrayList<String>();
		// Each line looks like "pm disable pkg/cls". Field 2 is the component, and applying it
		// makes later reads see the change.
		for (String l : lines)
			RuntimeEnvironment.getApplication().getPackageManager().setComponentEnabledSetting(
					ComponentName.unflattenFromString(l.split(" ")[2]), l.startsWith("pm disable ")
							? PackageManager.COMPONENT_ENABLED_STATE_DISABLED : PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
		// Deleting the log means the next call returns only new commands.
		LOG.delete();
		return lines;
	}

	/** Taps the button on the row of the app, then waits until the screen is done. */
	private static void tap(ExpandableListView list, String label) throws Exception {
		// Only rows that are laid out as children are searched, so the row must be visible.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			View name = row.findViewById(R.id.pkgname);
			if (name != null && label.equals(((TextView) name).getText().toString())) {
				row.findViewById(R.id.button).performClick();
				Phones.settle();
				return;
			}
		}
		fail("no row " + label);
	}

	private static void click(View root, String text) {
		ArrayList<View> found = new ArrayList<View>();
		root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		// Clicks only the first view with that text.
		found.get(0).performClick();
	}

	@Test
	public void listsBansAllowsBansAllAndRefreshes() throws Exception {
		// alarm has two startup receivers. chat has a connectivity receiver, which shows as
		// background startup.
		app("com.example.alarm", false, Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_USER_PRESENT);
		app("com.example.chat", false, ConnectivityManager.CONNECTIVITY_ACTION);
		// system is a system app and notes has no receivers; the expected list shows neither.
		app("com.example.system", true, Intent.ACTION_BOOT_COMPLETED);
		app("com.example.notes", false);
		app("com.example.off", false, Intent.ACTION_BOOT_COMPLETED);
		// With its only boot receiver disabled, off starts in the banned group.
		RuntimeEnvironment.getApplication().getPackageManager().setComponentEnabledSetting(
				new ComponentName("com.example.off", "com.example.off.Main$R0"), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
		AccelerateBootActivity a = SettingActivityTest.open(R.id.setting_boot, AccelerateBootActivity.class);
		Phones.settle();
		ExpandableListView list = (ExpandableListView) a.findViewById(R.id.list);
		// system apps and apps without such receivers are not listed; a disabled receiver means banned
		assertEquals(List.of("已禁止自启的软件", "1", "com.example.off", "开机自启", "允许",
				"已允许自启的软件", "2", "com.example.alarm", "开机自启 , 后台自启", "禁止", "com.example.chat", "后台自启", "禁止"),
				Phones.texts(list));

		tap(list, "com.example.chat");
		// quoted for the shell: the $ of an inner class name reaches pm intact
		assertEquals(List.of("pm disable com.example.chat/com.example.chat.Main$R0"), shell());
		// chat moves to the banned group, the counts become 2 and 1, and its button now reads 允许.
		assertEquals(List.of("已禁止自启的软件", "2", "com.example.off", "开机自启", "允许", "com.example.chat", "后台自启", "允许",
				"已允许自启的软件", "1", "com.example.alarm", "开机自启 , 后台自启", "禁止"), Phones.texts(list));

		tap(list, "com.example.off");
		assertEquals(List.of("pm enable com.example.off/com.example.off.Main$R0"), shell());
		assertEquals(List.of("已禁止自启的软件", "1", "com.example.chat", "后台自启", "允许",
				"已允许自启的软件", "2", "com.example.alarm", "开机自启 , 后台自启", "禁止", "com.example.off", "开机自启", "禁止"),
				Phones.texts(list));

		// Ban all disables every receiver of every app still allowed. chat is already banned, so
		// it gets no pm line.
		a.findViewById(R.id.boot_ban_all).performClick();
		Phones.settle();
		assertEquals(List.of("pm disable com.example.alarm/com.example.alarm.Main$R0",
				"pm disable com.example.alarm/com.example.alarm.Main$R1", "pm disable com.example.off/com.example.off.Main$R0"), shell());
		// With no allowed apps left, the allowed group disappears entirely, header included.
		assertEquals(List.of("已禁止自启的软件", "3", "com.example.chat", "后台自启", "允许", "com.example.alarm", "开机自启 , 后台自启", "允许",
				"com.example.off", "开机自启", "允许"), Phones.texts(list));

		// refresh reads the phone again: what pm did, and an app installed since
		app("com.example.news", false, Intent.ACTION_BOOT_COMPLETED);
		a.findViewById(R.id.boot_refresh_list).performClick();
		Phones.settle();
		// Refresh rebuilds from the package manager, so the banned group's order follows that read
		// rather than the order of the taps, and news appears as allowed.
		assertEquals(List.of("已禁止自启的软件", "3", "com.example.alarm", "开机自启 , 后台自启", "允许", "com.example.off", "开机自启", "允许",
				"com.example.chat", "后台自启", "允许", "已允许自启的软件", "1", "com.example.news", "开机自启", "禁止"), Phones.texts(list));
	}

	@Test
	public void aFrameDrawnWhileTheListRefreshesShowsTheRowsItHad() throws Exception {
		app("com.example.alarm", false, Intent.ACTION_BOOT_COMPLETED);
		app("com.example.chat", false, Intent.ACTION_BOOT_COMPLETED);
		AccelerateBootActivity a = SettingActivityTest.open(R.id.setting_boot, AccelerateBootActivity.class);
		Phones.settle();
		ExpandableListView list = (ExpandableListView) a.findViewById(R.id.list);
		List<String> before = Phones.texts(list);
		assertEquals(List.of("已允许自启的软件", "2", "com.example.alarm", "开机自启", "禁止", "com.example.chat", "开机自启", "禁止"), before);
		// an app whose boot receiver is off is installed, then refresh is tapped; the screen draws before it
		// handles the refresh's messages
		app("com.example.news", false, Intent.ACTION_BOOT_COMPLETED);
		RuntimeEnvironment.getApplication().getPackageManager().setComponentEnabledSetting(
				new ComponentName("com.example.news", "com.example.news.Main$R0"), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
		// Threads that exist before the click are recorded so that the ones the refresh starts can
		// be found.
		Set<Thread> running = Thread.getAllStackTraces().keySet();
		a.findViewById(R.id.boot_refresh_list).performClick();
		// Only new threads whose class belongs to AccelerateBootActivity are joined, so the
		// background read ends while its result is still queued for the main thread.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (!running.contains(t) && t.getClass().getName().startsWith(AccelerateBootActivity.class.getName()))
				t.join(5000);
		// Measuring and laying out by hand, without running the looper, stands for a frame drawn
		// between the read and the main-thread update.
		list.requestLayout();
		list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
		// The frame must show the old rows unchanged, because the list data changes only when the
		// main thread handles the refresh's messages.
		assertEquals(before, Phones.texts(list));
		Phones.settle();
		assertEquals(List.of("已禁止自启的软件", "1", "com.example.news", "开机自启", "允许",
				"已允许自启的软件", "2", "com.example.alarm", "开机自启", "禁止", "com.example.chat", "开机自启", "禁止"), Phones.texts(list));
	}

	@Test
	public void rootCommandWithLongOutputEnds() throws Exception {
		// more output than the pipe to the app holds
		FutureTask<Boolean> run = new FutureTask<Boolean>(() -> Tools.runRootCommand("seq 1 30000"));
		new Thread(run).start();
		// A hang shows up as a TimeoutException after 10 seconds instead of stalling the build.
		assertTrue(run.get(10, TimeUnit.SECONDS));
	}

	/** The last boot time on the boot manager, opened from settings. */
	private static String lastBoot() throws Exception {
		AccelerateBootActivity a = SettingActivityTest.open(R.id.setting_boot, AccelerateBootActivity.class);
		Phones.settle();
		return ((TextView) a.findViewById(R.id.boot_last_time)).getText().toString();
	}

	private static void bootCompleted(long elapsedMs) {
		// The test relies on this setting the value that the receiver reads as elapsedRealtime.
		SystemClock.setCurrentTimeMillis(elapsedMs);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Idling the main looper delivers the broadcast to BootCompletedReceiver before the next
		// assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void showsHowLongTheLastBootTook() throws Exception {
		// Before any boot is recorded, the screen shows 暂无记录.
		assertEquals("暂无记录", lastBoot());
		bootCompleted(125000);
		// 125000 ms is 125 s, which is 2 minutes 5 seconds.
		assertEquals("2分5秒", lastBoot());
		ShadowPausedSystemClock.reset(); // the phone restarts: its clock begins again
		bootCompleted(48000);
		// The second boot replaces the first, and under a minute only seconds are shown.
		assertEquals("48秒", lastBoot());
	}

	@Test
	public void withoutRootTheDialogExplainsAndClosesTheScreen() throws Exception {
		// An empty marker file is enough to make su fail.
		Files.write(NOROOT.toPath(), new byte[0]);
		app("com.example.alarm", false, Intent.ACTION_BOOT_COMPLETED);
		AccelerateBootActivity a = Robolectric.buildActivity(AccelerateBootActivity.class).setup().get();
		Phones.settle();
		// A ProgressDialog is also shown while the list loads, so it is filtered out to get the
		// root dialog.
		Dialog d = ShadowDialog.getShownDialogs().stream().filter(x -> !(x instanceof ProgressDialog)).findFirst().get();
		View v = d.getWindow().getDecorView();
		assertEquals(List.of(a.getString(R.string.root_lable2), "如何Root", "我知道了"), Phones.texts(v));
		click(v, "如何Root");
		// 如何Root swaps the message for two explanation strings and leaves 我知道了.
		assertEquals(List.of(a.getString(R.string.root_lable1), a.getString(R.string.root_lable3), "我知道了"), Phones.texts(v));
		click(v, "我知道了");
		shadowOf(Looper.getMainLooper()).idle();
		// Dismissing with 我知道了 closes the whole screen.
		assertTrue(a.isFinishing());
	}

	@Test
	public void rootShellGivesExitCodeAndOutput() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		StringBuilder out = new StringBuilder();
		// The script's own exit code comes back unchanged, and out holds only what echo printed.
		assertEquals(3, Api.runScriptAsRoot(ctx, "echo done\nexit 3\n", out));
		assertEquals("done\n", out.toString());
		assertTrue(Api.hasRootAccess(ctx, true));
		Files.write(NOROOT.toPath(), new byte[0]);
		// With showErrors true, the failure also raises a toast, which is checked next.
		assertFalse(Api.hasRootAccess(ctx, true));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("无法获取root权限"));
	}
}
