package com.brarelix.MobileAcceleration;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FloatAccelerateService extends Service {

	/** 一键加速进行中时为true，FloatView在此期间不响应触摸。 */
	public static boolean isCleanning = false;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
