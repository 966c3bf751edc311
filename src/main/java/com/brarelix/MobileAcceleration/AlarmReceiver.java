/*
 * Handles the ad-push alarm broadcast at most once per weekday: it refreshes remote configuration,
 * asks the ad helper to refresh its push message, and stores the weekday so later alarms that day
 * skip the work.
 */
package com.brarelix.MobileAcceleration;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.brarelix.MobileAcceleration.tool.Tools;
import com.dravivik.BlowApp.suggesttools.RoateAdsHelper;
import com.umeng.analytics.MobclickAgent;

import java.util.Calendar;

public class AlarmReceiver extends BroadcastReceiver {


	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals("ads.push.action")) {
			Log.d("AlarmReceiver", "receive");
			MobclickAgent.updateOnlineConfig(context);
			
			int lastFlag = Tools.getSprInt(context, "RoateAdsHelper", "Flag_alarm");
			Calendar cal = Calendar.getInstance();
			int DAY_OF_WEEK = cal.get(Calendar.DAY_OF_WEEK);
			// 每个星期几只处理一次
			if(DAY_OF_WEEK!=lastFlag){
				 RoateAdsHelper mRoateAdsHelper = new RoateAdsHelper(context,
						  1);
				 mRoateAdsHelper.getUmMark();
				 mRoateAdsHelper.refreshPushMsg();
				 // Only when the remote parameter push_delete is exactly "0" is the flag reset to
				 // -1 instead of today.
				 String configDelete = MobclickAgent.getConfigParams(context, "push_delete");
				 if (!TextUtils.isEmpty(configDelete) && configDelete.equals("0"))
					 Tools.saveSprInt(context, "RoateAdsHelper", "Flag_alarm", -1);
				 else
				    Tools.saveSprInt(context, "RoateAdsHelper", "Flag_alarm" , DAY_OF_WEEK);
			}
			
		}
	}
	
	

}
