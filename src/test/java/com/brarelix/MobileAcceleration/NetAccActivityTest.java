/*
 * Drives the firewall screen and its traffic-monitoring service on a simulated phone with two
 * networked apps and one app without network permission. Each test first resets the phone in
 * phone(), then feeds byte counters through ShadowUidTraffic, switches the network with network(),
 * and lets NetFlowService record one pass at a time with servicePass(). The screen is reached
 * through the settings hub by open(). Its effects are read back from three places: the views, the
 * shared preferences, and the iptables command log that shell() returns. The helpers until(),
 * row() and bg() poll while the screen's worker threads finish.
 */
package com.brarelix.MobileAcceleration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.brarelix.MobileAcceleration.data.DBNetFlowState;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTrafficStats;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NetAccActivityTest.ShadowUidTraffic.class, qualifiers = "h1200dp")
public class NetAccActivityTest {

	/** The phone's per-uid byte counters (Robolectric's own answer -1: unsupported). */
	@Implements(TrafficStats.class)
	public static class ShadowUidTraffic extends ShadowTrafficStats {
		/**
		 * Receive counters per uid, filled by each test; uids absent from the map answer -1. The
		 * map is static and outlives a test, so phone() clears it before every test.
		 */
		static final Map<Integer, Long> RX = new HashMap<Integer, Long>();

		@Implementation
		protected static long getUidRxBytes(int uid) {
			return RX.containsKey(uid) ? RX.get(uid) : -1;
		}

		@Implementation
		protected static long getUidTxBytes(int uid) {
			// Known uids report no sent bytes, so every byte counted in these tests comes from RX.
			return RX.containsKey(uid) ? 0 : -1;
		}
	}

	/**
	 * The uids of the video app and of the chat app. The chat plugin is installed under CHAT too,
	 * so the two packages share one uid.
	 */
	static final int VIDEO = 10201, CHAT = 10202;
	// stubs/bin: iptables records its calls in STUB_LOG; while STUB_NOROOT exists su fails (surefire sets both)
	static final File LOG = new File(System.getenv("STUB_LOG")), NOROOT = new File(System.getenv("STUB_NOROOT"));
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The preferences file that holds the firewall screen's switch and blocked-uid lists; tests
	 * preset and read it directly.
	 */
	final SharedPreferences sp = app.getSharedPreferences("netaccspname", 0);

	@Before
	public void phone() throws Exception {
		install("com.example.video", "视频", VIDEO, true);
		install("com.example.chat", "聊天", CHAT, true);
		install("com.example.chat.plugin", "聊天插件", CHAT, true);
		// Notes gets uid 10203 and no INTERNET permission, so it must never appear in the list.
		install("com.example.notes", "笔记", 10203, false);
		List<RunningAppProcessInfo> procs = new ArrayList<RunningAppProcessInfo>();
		for (String pkg : new String[] { "com.example.video", "com.example.chat" }) {
			// Pids count up from 2000, one per process.
			RunningAppProcessInfo p = new RunningAppProcessInfo(pkg, 2000 + procs.size(), new String[] { pkg });
			// Each process carries its app's uid: pid 2000 gets VIDEO and pid 2001 gets CHAT.
			p.uid = procs.isEmpty() ? VIDEO : CHAT;
			procs.add(p);
		}
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(procs);
		// The static counters, the iptables log and the no-root marker all outlive a test, so they
		// are reset here. Deleting NOROOT means su succeeds unless a test creates the marker.
		ShadowUidTraffic.RX.clear();
		LOG.delete();
		NOROOT.delete();
	}

	@After
	public void rooted() {
		// Removes the marker even when a test fails, so a later test does not run without root.
		NOROOT.delete();
	}

	/**
	 * Installs one package under the given uid, with a label that becomes its row text; with
	 * internet true it requests INTERNET and has it granted.
	 */
	private void install(String pkg, String label, int uid, boolean internet) {
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pkg;
		pi.applicationInfo.uid = uid;
		pi.applicationInfo.nonLocalizedLabel = label;
		if (internet) {
			pi.requestedPermissions = new String[] { "android.permission.INTERNET" };
			pi.requestedPermissionsFlags = new int[] { PackageInfo.REQUESTED_PERMISSION_GRANTED };
		}
		shadowOf(app.getPackageManager()).installPackage(pi);
	}

	/** Puts the phone on wifi (1), mobile (2) or offline (0); the connectivity broadcast reaches the app's receiver. */
	private void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo w = ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, type == 1);
		NetworkInfo m = ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_MOBILE, 0, true, type == 2);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, w);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, m);
		// Offline leaves no active network at all, rather than a disconnected one.
		shadowOf(cm).setActiveNetworkInfo(type == 0 ? null : type == 1 ? w : m);
		// Resetting to -1 first means the assertion below only passes if the receiver actually ran
		// and stored the new type.
		NetFlowService.conState = -1;
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// The broadcast is delivered on the main looper, so the looper must be idled before the
		// check.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(type, NetFlowService.conState);
	}

	/** One run of NetFlowService: its watch thread makes one pass over the running apps, then the service stops. */
	private void servicePass() throws Exception {
		ServiceController<NetFlowService> c = Robolectric.buildService(NetFlowService.class).create().startCommand(0, 1);
		// findFirst().get() throws if no live watch thread exists, so a missing thread fails the
		// test at once.
		Thread w = Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t instanceof NetFlowService.NetFlowWatchThread && t.isAlive()).findFirst().get();
		// A pass is over when the thread sits in a sleep called from NetFlowWatchThread. Stack
		// traces list the innermost call first, so frame i is the thread's own code and frame i-1
		// is the sleep it called.
		Phones.waitFor(() -> {
			StackTraceElement[] s = w.getStackTrace();
			for (int i = 1; i < s.length; i++)
				if (s[i].getClassName().endsWith("NetFlowWatchThread") && s[i - 1].getMethodName().startsWith("sleep"))
					return true;
			return false;
		}, 10000);
		c.destroy();
		// Joining for up to 5 s after destroy gives the thread time to end before the next pass
		// looks for a live one.
		w.join(5000);
	}

	private static String shell() throws Exception {
		// An absent log reads as empty, so a test can delete LOG and then compare the exact
		// commands of a single action.
		return LOG.exists() ? new String(Files.readAllBytes(LOG.toPath()), "UTF-8") : "";
	}

	private static String rule(String action, String itf, int uid) {
		// Builds one logged command line. For example, rule("-A", "wlan+", 10201) gives "iptables
		// -A netacc -o wlan+ -m owner --uid-owner 10201 -j REJECT\n".
		return "iptables " + action + " netacc -o " + itf + " -m owner --uid-owner " + uid + " -j REJECT\n";
	}

	private static View row(NetAccActivity a, String label) throws Exception {
		ListView lv = (ListView) a.findViewById(R.id.netacc_list);
		// More than one child means rows past the first are laid out. Rows are matched by their
		// pkgname text, which joins the labels of packages that share a uid.
		Phones.waitFor(() -> lv.getChildCount() > 1, 5000);
		for (int i = 0; i < lv.getChildCount(); i++)
			if (label.equals(((TextView) lv.getChildAt(i).findViewById(R.id.pkgname)).getText().toString()))
				return lv.getChildAt(i);
		// The failure message lists the visible texts, to show what the list held instead.
		throw new AssertionError(label + " not in " + Phones.texts(lv));
	}

	private static int bg(View v, int id) {
		// Compares backgrounds by the resource id they were created from, so icon state is checked
		// against R.drawable values.
		return shadowOf(v.findViewById(id).getBackground()).getCreatedFromResId();
	}

	/** Waits for the state a background thread of the screen brings about. */
	private static void until(Callable<Boolean> c) throws Exception {
		// Exceptions thrown by the condition count as not yet true, since rows may be rebuilt
		// while a worker runs.
		Phones.waitFor(() -> {
			try {
				return c.call();
			} catch (Exception e) {
				return false;
			}
		}, 10000);
		// waitFor gives up silently at its timeout, so the condition is checked once more here to
		// fail the test in that case.
		assertTrue(c.call());
	}

	private static long flow(String column, int uid) {
		DBNetFlowState db = new DBNetFlowState(RuntimeEnvironment.getApplication());
		// Reads one column (wififlow, gprsflow or savedflow in these tests) for the uid, with a
		// fresh helper opened and closed on each call.
		long f = db.getFlowByUid(new String[] { column }, "" + uid, db.getWritableDatabase());
		db.close();
		return f;
	}

	/** Opens the firewall from the settings hub, as the user does. */
	private NetAccActivity open() throws Exception {
		SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
		s.findViewById(R.id.setting_netacc).performClick();
		// The screen is built from the intent that the settings click started, so whatever that
		// intent carries reaches NetAccActivity.
		NetAccActivity a = Robolectric.buildActivity(NetAccActivity.class, shadowOf(s).getNextStartedActivity()).setup().get();
		Phones.settle();
		return a;
	}

	@Test
	public void monitoringShowsEachAppsTrafficByConnectionRefreshesClearsAndStops() throws Exception {
		// Three passes follow. The first only records each uid's starting count on wifi. The
		// second adds 3 MiB (3 << 20 = 3145728 bytes) to VIDEO on wifi. After the switch to
		// mobile, the third adds 512 KiB (512 << 10 = 524288 bytes) to CHAT.
		network(1);
		ShadowUidTraffic.RX.put(VIDEO, 1000L);
		ShadowUidTraffic.RX.put(CHAT, 500L);
		servicePass();
		ShadowUidTraffic.RX.put(VIDEO, 1000L + (3 << 20));
		servicePass();
		network(2);
		ShadowUidTraffic.RX.put(CHAT, 500L + (512 << 10));
		servicePass();

		NetAccActivity a = open();
		ListView lv = (ListView) a.findViewById(R.id.netacc_list);
		// While monitoring is off the list is hidden, and the wifi switch only shows a toast
		// asking for monitoring to be enabled.
		assertEquals(View.GONE, lv.getVisibility());
		a.findViewById(R.id.netacc_overall_wifibtn).performClick();
		assertEquals(a.getString(R.string.flow_enable_lable), ShadowToast.getTextOfLatestToast());

		a.findViewById(R.id.netacc_overallbtn).performClick();
		assertEquals("yes", sp.getString(NetAccActivity.NetAccFlowServiceOpen, ""));
		assertEquals(View.VISIBLE, lv.getVisibility());
		assertEquals(NetFlowService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// The restart alarm repeats every 600000 ms, that is, every 10 minutes.
		assertEquals(600000, shadowOf(am).peekNextScheduledAlarm().interval);
		// Turning monitoring on hooks the netacc chain into OUTPUT.
		assertTrue(shell().contains("iptables -I OUTPUT -j netacc\n"));
		List<String> texts = Phones.texts(a.getWindow().getDecorView());
		// These totals follow from the passes above: WiFi 3 M from VIDEO, mobile 512 K from CHAT,
		// overall 3 M + 0.5 M = 3.5 M.
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("总流量：3.5 M", "移动网络：512 K", "WiFi：3 M")));
		// heaviest first; two packages of one uid share a row; an app without INTERNET is not listed
		View video = row(a, "视频"), chat = row(a, "聊天 , 聊天插件");
		// VIDEO's 3 M outweighs CHAT's 512 K, so its row is the first child.
		assertEquals(0, lv.indexOfChild(video));
		// Row texts run: both network labels, the app label, its total, then the mobile amount and
		// the wifi amount.
		assertEquals(Arrays.asList("2G/3G", "WiFi", "视频", "总流量：3 M", "0 B", "3 M"), Phones.texts(video));
		assertEquals(Arrays.asList("2G/3G", "WiFi", "聊天 , 聊天插件", "总流量：512 K", "512 K", "0 B"), Phones.texts(chat));
		assertFalse(Phones.texts(lv).contains("笔记"));

		// VIDEO's counter reaches 1000 + 5 MiB. The pass on wifi counts the 2 MiB rise since its
		// last reading, so after a refresh the row shows 5 M.
		ShadowUidTraffic.RX.put(VIDEO, 1000L + (5 << 20));
		network(1);
		servicePass();
		a.findViewById(R.id.netacc_refresh).performClick();
		Phones.settle();
		assertEquals("总流量：5 M", ((TextView) row(a, "视频").findViewById(R.id.totalflow)).getText().toString());

		a.findViewById(R.id.netacc_clear).performClick();
		Phones.settle();
		// Clearing zeroes every total shown on the screen.
		assertTrue(Phones.texts(a.getWindow().getDecorView()).containsAll(Arrays.asList("总流量：0 B", "移动网络：0 B", "WiFi：0 B")));

		// The log is emptied first, so turning monitoring off must issue exactly one command: the
		// flush of the chain.
		LOG.delete();
		a.findViewById(R.id.netacc_overallbtn).performClick();
		assertEquals("no", sp.getString(NetAccActivity.NetAccFlowServiceOpen, ""));
		assertEquals(View.GONE, lv.getVisibility());
		assertEquals(NetFlowService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// Turning monitoring off also cancels the repeating alarm.
		assertNull(shadowOf(am).peekNextScheduledAlarm());
		assertEquals("iptables -F netacc\n", shell());
	}

	@Test
	public void appAndAllButtonsBlockAndUnblockWifiAndMobile() throws Exception {
		// With the switch stored as on, opening the screen starts the service straight away.
		sp.edit().putString(NetAccActivity.NetAccFlowServiceOpen, "yes").commit();
		NetAccActivity a = open();
		assertEquals(NetFlowService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		row(a, "视频").findViewById(R.id.wifibtn).performClick();
		// Blocking VIDEO on wifi appends a REJECT rule for wlan+ and stores the uid between bars.
		until(() -> shell().contains(rule("-A", "wlan+", VIDEO)) && bg(row(a, "视频"), R.id.netaccitem_wifiicon) == R.drawable.wifi_off);
		assertEquals("|10201|", sp.getString("disable_wifi_uid", null));
		// With only some apps blocked on wifi, the overall button shows the partial icon.
		assertEquals(R.drawable.wifi_part_on, bg(a.getWindow().getDecorView(), R.id.netacc_overall_wifibtn));
		row(a, "视频").findViewById(R.id.wifibtn).performClick();
		// Unblocking deletes the same rule and leaves the stored list empty rather than null.
		until(() -> shell().contains(rule("-D", "wlan+", VIDEO)) && bg(row(a, "视频"), R.id.netaccitem_wifiicon) == R.drawable.wifi_on);
		assertEquals("", sp.getString("disable_wifi_uid", null));

		row(a, "聊天 , 聊天插件").findViewById(R.id.gprsbtn).performClick();
		until(() -> shell().contains(rule("-A", "rmnet+", CHAT)) && bg(row(a, "聊天 , 聊天插件"), R.id.netaccitem_gprsicon) == R.drawable.gprs_off);
		assertEquals("|10202|", sp.getString("disable_gprs_uid", null));
		// Emptying the log before the unblock means the wlan+ check below sees only the commands
		// of the mobile unblock.
		LOG.delete();
		row(a, "聊天 , 聊天插件").findViewById(R.id.gprsbtn).performClick();
		until(() -> shell().contains(rule("-D", "rmnet+", CHAT)) && bg(row(a, "聊天 , 聊天插件"), R.id.netaccitem_gprsicon) == R.drawable.gprs_on);
		assertFalse(shell().contains("wlan+"));
		// Waits out the busy dialog from the last toggle before the overall buttons are tapped.
		Phones.settle();

		View all = a.getWindow().getDecorView();
		// Blocking all on wifi adds a rule for each listed uid, CHAT and VIDEO, and turns both the
		// row icons and the overall icon to off.
		a.findViewById(R.id.netacc_overall_wifibtn).performClick();
		until(() -> shell().contains(rule("-A", "wlan+", CHAT)) && bg(row(a, "视频"), R.id.netaccitem_wifiicon) == R.drawable.wifi_off);
		until(() -> bg(all, R.id.netacc_overall_wifibtn) == R.drawable.wifi_off);
		assertTrue(shell().contains(rule("-A", "wlan+", VIDEO)));
		assertTrue(sp.getString("disable_wifi_uid", "").contains("|10201|"));
		Phones.settle();
		LOG.delete();
		a.findViewById(R.id.netacc_overall_wifibtn).performClick();
		// Unblocking all on wifi flushes the whole chain instead of deleting rules one by one, so
		// no wlan+ line appears.
		until(() -> shell().contains("iptables -F netacc\n") && bg(row(a, "视频"), R.id.netaccitem_wifiicon) == R.drawable.wifi_on);
		until(() -> bg(all, R.id.netacc_overall_wifibtn) == R.drawable.wifi_on);
		assertFalse(shell().contains("wlan+"));
		assertEquals("", sp.getString("disable_wifi_uid", null));

		// The mobile overall button mirrors the wifi one, with rmnet+ rules and gprs icons.
		a.findViewById(R.id.netacc_overall_gprsbtn).performClick();
		until(() -> shell().contains(rule("-A", "rmnet+", VIDEO)) && bg(row(a, "聊天 , 聊天插件"), R.id.netaccitem_gprsicon) == R.drawable.gprs_off);
		until(() -> bg(all, R.id.netacc_overall_gprsbtn) == R.drawable.gprs_off);
		Phones.settle();
		a.findViewById(R.id.netacc_overall_gprsbtn).performClick();
		until(() -> bg(all, R.id.netacc_overall_gprsbtn) == R.drawable.gprs_on);
	}

	@Test
	public void withoutRootTheDialogExplainsAndClosesTheScreen() throws Exception {
		// With the marker present su fails, so opening the screen shows the no-root dialog.
		NOROOT.createNewFile();
		NetAccActivity a = open();
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		List<String> texts = Phones.texts(d.getWindow().getDecorView());
		assertTrue(texts.toString(), texts.contains(a.getString(R.string.root_lable2)));
		// The how-to-root entry expands the dialog with two more texts; the I-know entry then
		// closes it and finishes the activity.
		click(d, a.getString(R.string.howroot));
		assertTrue(Phones.texts(d.getWindow().getDecorView()).containsAll(Arrays.asList(a.getString(R.string.root_lable1), a.getString(R.string.root_lable3))));
		click(d, a.getString(R.string.iknow));
		assertFalse(d.isShowing());
		assertTrue(a.isFinishing());
	}

	private static void click(Dialog d, String text) {
		// Scans the dialog's third row and clicks every child whose text matches. A text that
		// matches nothing clicks nothing, and the test's later assertions then fail.
		ViewGroup line3 = (ViewGroup) d.findViewById(R.id.noroot_lin3);
		for (int i = 0; i < line3.getChildCount(); i++)
			if (text.equals(((TextView) line3.getChildAt(i)).getText().toString()))
				line3.getChildAt(i).performClick();
		// Runs the work the click posted to the main thread, such as dismissing the dialog.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void serviceKeepsCountedTrafficWhenCountersRestartAndCountsNothingOffline() throws Exception {
		// The first pass on wifi only records VIDEO's starting 1000 bytes, so nothing is counted
		// yet.
		network(1);
		ShadowUidTraffic.RX.put(VIDEO, 1000L);
		servicePass();
		assertEquals(0, flow("wififlow", VIDEO));
		ShadowUidTraffic.RX.put(VIDEO, 1000L + (2 << 20));
		servicePass();
		// The 2 MiB rise is counted as 2 << 20 = 2097152 bytes.
		assertEquals(2 << 20, flow("wififlow", VIDEO));
		// the phone restarted: its counters begin again from zero
		ShadowUidTraffic.RX.put(VIDEO, 4096L);
		servicePass();
		assertEquals(2 << 20, flow("wififlow", VIDEO));
		ShadowUidTraffic.RX.put(VIDEO, 4096L + (1 << 20));
		servicePass();
		assertEquals(3 << 20, flow("wififlow", VIDEO));
		// byte counts past 2 GB
		ShadowUidTraffic.RX.put(VIDEO, 4096L + (1 << 20) + (3L << 30));
		servicePass();
		assertEquals((3 << 20) + (3L << 30), flow("wififlow", VIDEO));
		// Offline, the rise to 4096 + 4 GiB is counted nowhere: savedflow keeps the last reading
		// taken online, and gprsflow stays 0.
		network(0);
		ShadowUidTraffic.RX.put(VIDEO, 4096L + (4L << 30));
		servicePass();
		assertEquals(4096 + (1 << 20) + (3L << 30), flow("savedflow", VIDEO));
		assertEquals(0, flow("gprsflow", VIDEO));
		sp.edit().putString(NetAccActivity.NetAccFlowServiceOpen, "yes").commit();
		// A total of 3 GiB + 3 MiB is shown rounded as 3 G.
		assertEquals("总流量：3 G", ((TextView) row(open(), "视频").findViewById(R.id.totalflow)).getText().toString());
	}
}
