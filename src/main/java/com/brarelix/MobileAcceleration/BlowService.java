/*
 * Keeps an accelerometer listener active only while a home-screen app or this app is in front and
 * the screen is on, and opens BlowActivity on a sharp swing along the x axis. A handler polls the
 * top task every three seconds and registers or unregisters the listener to match; the screen
 * receiver stops that polling on screen off and restarts it on screen on. isRegisterListener
 * records whether the listener is registered, so register and unregister calls stay paired.
 */
package com.brarelix.MobileAcceleration;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BlowService extends Service {

	public boolean screenOn = true;
	private BroadcastReceiver screenBroadCast;
	private static final int HANDLE_CHECK_ACTIVITY = 100;
	private SensorManager sm;// 定义传感器管理器
	private Sensor accSensor;// 定义传感器对象
	private SensorEventListener sel;
	int count;

	/**
	 * Millisecond timestamps for the positive (0) and negative (1) swing; -1 means nothing
	 * recorded.
	 */
	private long xstartTime0 = -1;
	private long xstartTime1 = -1;
	private long xendTime0 = -1;
	private long xendTime1 = -1;
	private boolean isRegisterListener;

	public static boolean isCleanning = false;

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, START_STICKY, startId);
		isRegisterListener = false;
		homeList = getHomes();
		if (screenBroadCast == null) {
			screenBroadCast = new ScreenBroadCast();
		}
		if (sm == null) {
			sm = (SensorManager) getSystemService(SENSOR_SERVICE);// 实例化传感器管理器
		}
		if (sel == null) {
			sel = new SensorEventListener() {

				@Override
				public void onSensorChanged(SensorEvent event) {
					// A reading above 16 keeps moving the start forward, so the start is the last
					// strong reading; the first later reading between -4 and 4 marks the end.
					// Negative swings use below -16 and a return to between -5 and 1.
					if (event.values[0] > 16) {// x
						xstartTime0 = new Date().getTime();
					} else if (xstartTime0 != -1 && event.values[0] <= 4 && event.values[0] >= -4) {
						xendTime0 = new Date().getTime();
					}
					if (event.values[0] < -16) {// x
						xstartTime1 = new Date().getTime();
					} else if (xstartTime1 != -1 && event.values[0] >= -5 && event.values[0] <= 1) {
						xendTime1 = new Date().getTime();
					}

					// Example: last reading above 16 at 1000 ms and a return near zero at 1100 ms
					// gives 100 ms, under 150, so BlowActivity opens; a 200 ms return only resets.
					// Either way both stamps go back to -1.
					if (xendTime0 != -1 && xstartTime0 != -1) {
						if (xendTime0 - xstartTime0 < 150) {
							startBlowActivity();
							xstartTime0 = -1;
							xendTime0 = -1;
						}
						if (xendTime0 - xstartTime0 >= 150) {
							xstartTime0 = -1;
							xendTime0 = -1;
						}
					}
					if (xendTime1 != -1 && xstartTime1 != -1) {
						if (xendTime1 - xstartTime1 < 150) {
							startBlowActivity();
							xstartTime1 = -1;
							xendTime1 = -1;
						}
						if (xendTime1 - xstartTime1 >= 150) {
							xstartTime1 = -1;
							xendTime1 = -1;
						}
					}
							
				}

				@Override
				public void onAccuracyChanged(Sensor sensor, int accuracy) {
				}

				private void startBlowActivity() {
					Intent intent = new Intent(BlowService.this, BlowActivity.class);
					// Starting an activity from a service context needs FLAG_ACTIVITY_NEW_TASK.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}

			};
		}
		if (accSensor == null) {
			accSensor = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);// 取得加速度传感器
		}
		mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		registerReceiver(); 
		if (screenOn)
			mHandler.sendEmptyMessageDelayed(HANDLE_CHECK_ACTIVITY, 3000);
		// START_REDELIVER_INTENT asks the system to restart the service and resend its last intent
		// if the process is killed.
		return START_REDELIVER_INTENT
				;
	}

	private void registerReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(screenBroadCast, filter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The receiver and pending polls are removed so nothing calls into the service after it is
		// gone; the listener is released only when isRegisterListener says it is registered.
		unregisterReceiver(screenBroadCast);
		mHandler.removeMessages(HANDLE_CHECK_ACTIVITY);
		if (isRegisterListener) {
			sm.unregisterListener(sel, accSensor);
			isRegisterListener = false;
		}
		sm = null;
		sel = null;
		accSensor = null;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	class ScreenBroadCast extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null || context == null || intent.getAction() == null)
				return;
			if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
				if (isRegisterListener) {
					sm.unregisterListener(sel, accSensor);
					isRegisterListener = false;
				}
				// With the screen off the listener is dropped and polling stops; on screen on
				// polling resumes, and the next poll re-registers the listener if home is in
				// front.
				mHandler.removeMessages(HANDLE_CHECK_ACTIVITY);
				screenOn = false;
			} else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
				screenOn = true;
				mHandler.sendEmptyMessageDelayed(HANDLE_CHECK_ACTIVITY, 3000);
			}
		}

	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLE_CHECK_ACTIVITY:
				if (isHome()) {
					if (!isRegisterListener) {
						sm.registerListener(sel, accSensor, SensorManager.SENSOR_DELAY_UI);// 为加速度传感器注册监听器
						isRegisterListener = true;
					}
				} else {
					if (isRegisterListener) {
						sm.unregisterListener(sel, accSensor);
						isRegisterListener = false;
					}
				}
				// The handler reposts itself, so polling continues every 3000 ms until screen off
				// or onDestroy removes the pending message.
				this.sendEmptyMessageDelayed(HANDLE_CHECK_ACTIVITY, 3000);
				break;
			}

		}
	};

	private ActivityManager mActivityManager;
	private List<String> homeList;

	private List<String> getHomes() {
		List<String> names = new ArrayList<String>();
		PackageManager packageManager = getPackageManager();
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		for (ResolveInfo ri : resolveInfo) {
			names.add(ri.activityInfo.packageName);
		}
		// Adding this app's own package makes its screens count as home too, so swings are also
		// detected while it is in front.
		names.add(this.getPackageName());
		return names;
	}

	public boolean isHome() {
		if (mActivityManager == null) {
			mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		}
		List<ActivityManager.RunningTaskInfo> rti = mActivityManager.getRunningTasks(1);
		return homeList.contains(rti.get(0).topActivity.getPackageName());
	}

}
