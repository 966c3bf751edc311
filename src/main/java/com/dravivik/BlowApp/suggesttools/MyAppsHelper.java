/*
 * Decides from Umeng online config parameters whether to hide app suggestions, and reports show or
 * download counts to the ad server. Both checks read a parameter by key, and an empty parameter
 * always passes. Counting requests are sent on new threads.
 */
package com.dravivik.BlowApp.suggesttools;

import android.content.Context;
import android.text.TextUtils;

import com.brarelix.MobileAcceleration.tool.HttpHelper;
import com.brarelix.MobileAcceleration.tool.Tools;
import com.umeng.analytics.MobclickAgent;

/**
 * 推荐应用（91助手）的下载地址，以及按在线参数决定是否隐藏推荐。
 */
public class MyAppsHelper {
	/**
	 * The id matches the last path segment of mPushUrl.
	 */
	public static int mPushId = 135;
	public static String mPushUrl = "http://ads.example/apps/admin/eam/downloadCount/135";
	private static final String COUNT_URL = "http://ads.example/apps/admin/eam/downloadCount/";

	/**
	 * 在线参数key为空，或等于当前版本号时为true（隐藏推荐）。
	 */
	public static boolean checkHideVersion(Context c, String key) {
		String v = MobclickAgent.getConfigParams(c, key);
		// For example, parameter "2.1" with app version "2.1" gives true. "2.0" gives false.
		return TextUtils.isEmpty(v) || v.equals(Tools.getAppVersion(c));
	}

	/**
	 * 在线参数key（渠道列表）为空，或包含本应用的渠道（UMENG_CHANNEL，小写）时为true。
	 */
	public static boolean checkPkgMark(Context c, String key) {
		String pkgs = MobclickAgent.getConfigParams(c, key);
		// This is a substring test, so a channel mark that appears inside a longer entry in the
		// list also matches.
		return TextUtils.isEmpty(pkgs) || pkgs.contains(RoateAdsHelper.getPkgMark(c));
	}

	/**
	 * 在后台线程向广告服务器报告一次展示/下载。
	 */
	public static void SumDownTimes(final int appId, final int type, final int action) {
		// The request runs off the caller's thread and its response is ignored.
		new Thread() {
			public void run() {
				HttpHelper.parserHttpResponseToString(COUNT_URL + appId + "?type=" + type + "&action=" + action);
			}
		}.start();
	}
}
