/*
 * Shared test helpers. They set up a simulated phone's packages, processes and memory, pump the
 * main looper while worker threads finish, and read the visible texts of a view tree.
 */
package com.brarelix.MobileAcceleration;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Test helper: a phone with running user apps, and ways to wait for and read screens. */
public final class Phones {
	private Phones() {
	}

	/**
	 * Installs the packages and runs each in a background process using pssMb of memory (needs
	 * the ShadowProcessMemory shadow); the phone has availMb free.
	 */
	public static void runningApps(long availMb, int pssMb, String... pkgs) {
		Context ctx = RuntimeEnvironment.getApplication();
		ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> procs = new ArrayList<RunningAppProcessInfo>();
		// Pids start at 1000 and go up by one per package.
		int pid = 1000;
		for (String pkg : pkgs) {
			PackageInfo pi = new PackageInfo();
			pi.packageName = pkg;
			pi.applicationInfo = new ApplicationInfo();
			pi.applicationInfo.packageName = pkg;
			pi.applicationInfo.processName = pkg;
			shadowOf(ctx.getPackageManager()).installPackage(pi);
			RunningAppProcessInfo p = new RunningAppProcessInfo(pkg, pid++, new String[] { pkg });
			p.importance = RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
			// PSS is stored in kilobytes, keyed by pid: 150 MB becomes 153600 KB.
			ShadowProcessMemory.PSS_KB.put(p.pid, pssMb * 1024);
			procs.add(p);
		}
		shadowOf(am).setProcesses(procs);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		// Memory sizes are in bytes: 300 MB free becomes 314572800. Total memory is fixed at 2048
		// MB.
		mi.availMem = availMb << 20;
		mi.totalMem = 2048L << 20;
		shadowOf(am).setMemoryInfo(mi);
	}

	/** Runs the main looper until the condition holds, letting background threads work. */
	public static void waitFor(java.util.function.BooleanSupplier done, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		// Polls every 20 ms and idles the main looper each round, so work posted by worker threads
		// runs. On timeout it returns without failing, so callers must check the condition again
		// themselves.
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// One last idle runs whatever was posted just as the condition became true.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until the screen's busy dialog, shown by a tap's worker thread, is gone. */
	public static void settle() throws InterruptedException {
		// First pumps the looper for 300 ms. This gives a dialog that a tap's worker is about to
		// show time to appear before the second wait checks that none is showing.
		waitFor(() -> false, 300);
		waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()), 5000);
	}

	/** The texts of the visible TextViews under v, in order. */
	public static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		collect(v, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		// An invisible or gone view hides its whole subtree, so nothing below it is collected.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts are skipped. The tree is walked parent first, then children in index order.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}
}
