/*
 * Runs shell scripts as root by writing them to the stdin of su. runScriptAsRoot drains stdout and
 * stderr with StreamGobbler threads and returns the exit code. The iptables methods build scripts
 * and pass them to run, which reports failures by toast. Rules live in the chain netacc, which
 * applySavedIptablesRules creates and hooks into OUTPUT. That must happen before the single-uid
 * changes in applyIndividualDisableImpl can have an effect. Banned uids come from the netaccspname
 * preferences.
 */
package com.brarelix.MobileAcceleration.tool;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.brarelix.MobileAcceleration.thread.StreamGobbler;

import java.io.OutputStreamWriter;

/**
 * root shell与iptables：脚本经PATH上的su执行；防火墙规则放在自己的链netacc里，
 * 按uid禁止wifi或移动网络接口（被禁止的uid以"|uid|"存在netaccspname的disable_wifi_uid/disable_gprs_uid中）。
 */
public class Api {

	public static final String PREFS_NAME = "netaccspname";
	private static final String CHAIN = "netacc";
	/** type 1 */
	private static final String[] ITFS_WIFI = { "wlan+", "tiwlan+", "eth+" };
	/** type 0 */
	private static final String[] ITFS_GPRS = { "rmnet+", "pdp+", "ppp+", "ccmni+" };

	/** 能用root shell执行命令且返回0时为true。 */
	public static boolean hasRootAccess(Context ctx, boolean showErrors) {
		StringBuilder res = new StringBuilder();
		// A script that only exits 0 tests whether su starts and runs commands at all.
		boolean ok = runScriptAsRoot(ctx, "exit 0\n", res) == 0;
		if (!ok && showErrors)
			alert(ctx, "无法获取root权限\n" + res);
		return ok;
	}

	/**
	 * 用su执行脚本，输出写入res，返回退出码；su无法启动时返回-1。
	 */
	public static int runScriptAsRoot(Context ctx, String script, StringBuilder res) {
		Process process = null;
		try {
			process = Runtime.getRuntime().exec("su");
			StreamGobbler outGobbler = new StreamGobbler(process.getInputStream(), "STDOUT", res);
			StreamGobbler errGobbler = new StreamGobbler(process.getErrorStream(), "ERROR", res);
			// Both readers start before the script is written, so a script with a lot of output
			// cannot fill a pipe and leave waitFor stuck.
			outGobbler.start();
			errGobbler.start();
			OutputStreamWriter writer = new OutputStreamWriter(process.getOutputStream());
			writer.write(script);
			// Closing stdin ends su's input, so its shell exits after the last line. Without the
			// close, waitFor would never return.
			writer.close();
			int exitcode = process.waitFor();
			// Joining after waitFor makes res hold all output before returning. For "echo
			// done\nexit 3\n" this returns 3 with res "done\n".
			outGobbler.join();
			errGobbler.join();
			return exitcode;
		} catch (Exception e) {
			if (res != null)
				res.append(e.toString());
			// Any exception, including an interrupted wait, gives -1, and its text is appended to
			// res.
			return -1;
		} finally {
			if (process != null)
				process.destroy();
		}
	}

	/** 检查PATH上是否有iptables。 */
	public static boolean assertBinaries(Context ctx, boolean showErrors) {
		int code = -1;
		try {
			// "command -v" exits 0 only when iptables is found. If exec fails, code stays -1 and
			// the check reports false.
			code = Runtime.getRuntime().exec(new String[] { "sh", "-c", "command -v iptables" }).waitFor();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (code != 0 && showErrors)
			alert(ctx, "找不到iptables");
		return code == 0;
	}

	/** 清空自己的链，去掉本应用的全部规则。 */
	public static boolean purgeIptables(Context ctx, boolean showErrors) {
		// Only the chain's rules are flushed. The jump from OUTPUT to netacc stays in place.
		return run(ctx, "iptables -F " + CHAIN + "\n", showErrors);
	}

	/** 按保存的uid列表重建全部规则。 */
	public static boolean applySavedIptablesRules(Context ctx, boolean showErrors) {
		SharedPreferences sp = ctx.getSharedPreferences(PREFS_NAME, 0);
		StringBuilder script = new StringBuilder();
		// Create may fail if the chain already exists. sh keeps going, and the script's exit code
		// is that of its last command.
		script.append("iptables -N " + CHAIN + "\n");
		// Deleting the jump before inserting it keeps exactly one jump at the top of OUTPUT
		// however often this runs.
		script.append("iptables -D OUTPUT -j " + CHAIN + "\n");
		script.append("iptables -I OUTPUT -j " + CHAIN + "\n");
		// Flushing before re-adding means the chain ends up matching the saved lists exactly, with
		// no duplicate rules.
		script.append("iptables -F " + CHAIN + "\n");
		// Uids are stored as "|uid|" pieces. "|10001||10002|".split gives "", "10001", "",
		// "10002", and the empty pieces are skipped.
		for (String uid : sp.getString("disable_wifi_uid", "").split("\\|")) {
			if (uid.length() > 0)
				appendRules(script, "-A", ITFS_WIFI, uid);
		}
		for (String uid : sp.getString("disable_gprs_uid", "").split("\\|")) {
			if (uid.length() > 0)
				appendRules(script, "-A", ITFS_GPRS, uid);
		}
		return run(ctx, script.toString(), showErrors);
	}

	/**
	 * 单个uid：enable为false时禁止，为true时解除；type 1是wifi，0是移动网络。
	 */
	public static boolean applyIndividualDisableImpl(Context ctx, int uid, int type, boolean enable, boolean showErrors) {
		StringBuilder script = new StringBuilder();
		// Any type other than 1 means the mobile interfaces. The saved uid lists are not changed
		// here.
		appendRules(script, enable ? "-D" : "-A", type == 1 ? ITFS_WIFI : ITFS_GPRS, String.valueOf(uid));
		return run(ctx, script.toString(), showErrors);
	}

	private static void appendRules(StringBuilder script, String action, String[] itfs, String uid) {
		for (String itf : itfs) {
			// Adds one line per interface, for example "iptables -A netacc -o wlan+ -m owner
			// --uid-owner 10001 -j REJECT". A wifi ban therefore adds three rules.
			script.append("iptables " + action + " " + CHAIN + " -o " + itf + " -m owner --uid-owner " + uid + " -j REJECT\n");
		}
	}

	private static boolean run(Context ctx, String script, boolean showErrors) {
		StringBuilder res = new StringBuilder();
		int code = runScriptAsRoot(ctx, script, res);
		// Any non-zero code, including -1 when su could not start, counts as failure.
		if (code != 0 && showErrors)
			alert(ctx, "执行iptables出错(" + code + ")\n" + res);
		return code == 0;
	}

	private static void alert(Context ctx, String msg) {
		Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
	}
}
