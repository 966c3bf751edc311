/*
 * Clears the read-history database through DBReadHistory on a worker thread and reports start, end
 * or failure. Nothing is sent when handler is null.
 */
package com.brarelix.MobileAcceleration.thread;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.brarelix.MobileAcceleration.config.Constants;
import com.brarelix.MobileAcceleration.data.DBReadHistory;

/**
 * Empties the read-history database. Sends CLEAR_HISTORY_START at start, CLEAR_HISTORY_END when
 * done, and CLEAR_HISTORY_FAIL when activity is null.
 */
public class ThreadClearHistory extends Thread{
	
	private Handler handler;
	private Activity activity;
	
	public ThreadClearHistory(Activity activity,Handler handler){
		this.handler = handler;
		this.activity = activity;
	}
	
	public void run(){
		if(handler != null)
			handler.sendEmptyMessage(Constants.CLEAR_HISTORY_START);
		
		if(activity != null){
			// The application context is used here, so the helper does not depend on the
			// activity's lifetime.
			DBReadHistory db = new DBReadHistory(activity.getApplicationContext());
			db.clearData();
			// An exception from close is printed and does not stop the END message.
			try {
				db.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if(handler != null){
				Message msg = handler.obtainMessage();
				msg.what = Constants.CLEAR_HISTORY_END;
				handler.sendMessage(msg);
				// Returning here skips the FAIL message.
				return;
			}
		}
		
		if(handler != null)
			handler.sendEmptyMessage(Constants.CLEAR_HISTORY_FAIL);
	}
}
