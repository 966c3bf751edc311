/*
 * Holds the data for one networked app, keyed by uid: package, label, icon, ban flags per network
 * type and traffic counters in bytes.
 */
package com.brarelix.MobileAcceleration.data;

import android.graphics.drawable.Drawable;

/**
 * 一个联网应用（按uid）：名称、图标、禁止状态和流量（字节）。
 */
public class NetAppItem {
	public String uid;
	public String pkgName;
	public String label;
	public Drawable icon;
	public String time;
	public boolean wifi_disable;
	public boolean gprs_disable;
	public long wifiFlow;
	public long gprsFlow;
	public long totalFlow;
	public long savedFlow;
}
