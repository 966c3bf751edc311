/*
 * Hands the context of every broadcast it receives to Tools.doConnStateChange, whatever the
 * intent's action.
 */
package com.brarelix.MobileAcceleration;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brarelix.MobileAcceleration.tool.Tools;

public class NetConnStateChangeReceiver extends BroadcastReceiver {
	@SuppressWarnings("unused")
	private static final String MSG_NEW_NET = "open net msg";
	public static int MESSAGE_ID = 6418;
	@Override
	public void onReceive(Context context, Intent intent) {
		Tools.doConnStateChange(context);
	}
}
