/*
 * Stores, each time the device finishes booting, the milliseconds elapsed since power-on; the boot
 * manager later reads this value.
 */
package com.brarelix.MobileAcceleration;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.brarelix.MobileAcceleration.tool.Tools;

/**
 * Records how long this boot took (milliseconds from power-on until boot completed), which the
 * boot manager shows as the last boot time.
 */
public class BootCompletedReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// elapsedRealtime counts from boot, so the value is the boot duration. Each boot
		// overwrites it: 125000 is later shown as 2分5秒.
		Tools.saveSprLong(context, "config", "lastboottime", SystemClock.elapsedRealtime());
	}
}
