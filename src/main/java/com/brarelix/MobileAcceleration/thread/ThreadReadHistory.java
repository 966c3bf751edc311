package com.brarelix.MobileAcceleration.thread;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.brarelix.MobileAcceleration.config.Constants;
import com.brarelix.MobileAcceleration.data.AccelerationHistory;
import com.brarelix.MobileAcceleration.data.DBReadHistory;

import java.util.LinkedList;

/**
 * Loads all read-history rows and posts them as msg.obj with READ_HISTORY_END. Sends
 * READ_HISTORY_START at start and READ_HISTORY_FAIL when activity is null.
 */
public class ThreadReadHistory extends Thread{

	private Activity activity;
	private Handler handler;
	
	public ThreadReadHistory(Activity activity,Handler handler){
		this.handler = handler;
		this.activity = activity;
	}
	
	public void run(){
		if(handler != null)
			handler.sendEmptyMessage(Constants.READ_HISTORY_START);
		
		if(activity != null){
			DBReadHistory db = new DBReadHistory(activity.getApplicationContext());
			LinkedList<AccelerationHistory> ahs = db.getAllData();
			try {
				db.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// A null result becomes an empty list, so the READ_HISTORY_END message never carries a null
			// obj.
			if(ahs ==null)
				ahs = new LinkedList<AccelerationHistory>();
			
			if(handler != null){
				Message msg = handler.obtainMessage();
				msg.what = Constants.READ_HISTORY_END;
				msg.obj = ahs;
				handler.sendMessage(msg);
				return;
			}
		}
		
		if(handler != null)
			handler.sendEmptyMessage(Constants.READ_HISTORY_FAIL);
	}
}
