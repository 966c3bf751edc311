package com.brarelix.MobileAcceleration.thread;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.brarelix.MobileAcceleration.data.AccelerationHistory;
import com.brarelix.MobileAcceleration.data.DBReadHistory;

import java.util.LinkedList;

/**
 * Loads all read-history rows and posts them as msg.obj with 1144. Sends 1138 at start and 1141
 * when activity is null.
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
			handler.sendEmptyMessage(1138);
		
		if(activity != null){
			DBReadHistory db = new DBReadHistory(activity.getApplicationContext());
			LinkedList<AccelerationHistory> ahs = db.getAllData();
			try {
				db.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// A null result becomes an empty list, so the 1144 message never carries a null obj.
			if(ahs ==null)
				ahs = new LinkedList<AccelerationHistory>();
			
			if(handler != null){
				Message msg = handler.obtainMessage();
				msg.what = 1144;
				msg.obj = ahs;
				handler.sendMessage(msg);
				return;
			}
		}
		
		if(handler != null)
			handler.sendEmptyMessage(1141);
	}
}
