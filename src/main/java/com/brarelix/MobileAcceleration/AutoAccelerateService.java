/*
 * Runs one memory clean each time it is started and then stops itself. The clean reports through
 * the CleanOver callback into showResult, which stores the result in the history database,
 * optionally posts a notification, logs whether the automatic run was user-configured, and calls
 * stopSelf. The analytics session opened in onStart is closed in onDestroy, which stopSelf brings
 * about.
 */
package com.brarelix.MobileAcceleration;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.brarelix.MobileAcceleration.config.Config;
import com.brarelix.MobileAcceleration.data.AcceleratResault;
import com.brarelix.MobileAcceleration.data.CleanMethods;
import com.brarelix.MobileAcceleration.data.DBReadHistory;
import com.brarelix.MobileAcceleration.tool.Tools;
import com.umeng.analytics.MobclickAgent;

public class AutoAccelerateService extends Service {


	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		MobclickAgent.onResume(this);
		CleanMethods cm = new CleanMethods(this, new CleanMethods.CleanOver() {
			@Override
			public void showCleanResult(AcceleratResault acceleratResult) {
				showResult(acceleratResult);
			}
		});
		// The service keeps running after this call; stopSelf is reached only when the callback
		// arrives in showResult.
		cm.doClean();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		MobclickAgent.onPause(this);
	}

	private void showResult(AcceleratResault acceleratResult) {
		if (acceleratResult != null) {
			DBReadHistory db = new DBReadHistory(getApplicationContext());
			db.insert(acceleratResult);
			try {
				// Close failures are only printed so the notification and stopSelf still run.
				db.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// noti
		boolean autoaccelenotiShow = Tools.getSprBoolean(getApplicationContext(), "config", "autoaccelenoti", true);
		if (autoaccelenotiShow && acceleratResult != null) {
			Notification noti = new Notification();
			NotificationManager nm = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
			noti.contentIntent = PendingIntent.getActivity(getApplicationContext(), 0,
					new Intent(this, SettingActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 0);
			noti.icon = R.drawable.ic_launcher;
			noti.setLatestEventInfo(getApplicationContext(), getString(R.string.app_name),
					Tools.string(getString(R.string.clear_memory) + acceleratResult.cleanMemory, getString(R.string.history_memory_unit)) + "  "
							+ Tools.string(getString(R.string.clear_progress) + acceleratResult.proCount + getString(R.string.clear_num)),
					noti.contentIntent);
			// The fixed id means each new result replaces the previous notification rather than
			// adding another.
			nm.notify(1098479370, noti);
		}
		if (Config.isUserSetAutoaccele(getApplicationContext())) {
			MobclickAgent.onEvent(getApplicationContext(), "userautoaccelerate");
		} else {
			MobclickAgent.onEvent(getApplicationContext(), "programautoaccelerate");
		}
		stopSelf();
	}

}
