/*
 * Counts rows at Browser.BOOKMARKS_URI, calls Browser.clearHistory, counts again and reports the
 * difference on its own worker thread.
 */
package com.brarelix.MobileAcceleration.thread;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Browser;

import com.brarelix.MobileAcceleration.config.Constants;

/**
 * Clears browser history and reports how many bookmark-table rows went. Sends CLEAR_BROWSER_START
 * at start, CLEAR_BROWSER_END on success, and CLEAR_BROWSER_FAIL when there is no context or a
 * count fails.
 */
public class ThreadClearBrowser extends Thread{
	
	private Handler handler;
	private Context context;
	
	public ThreadClearBrowser(Context context,Handler handler){
		this.handler = handler;
		this.context = context;
	}
	
	public void run(){
		 Looper.prepare();
		 if(handler != null)
			 handler.sendEmptyMessage(Constants.CLEAR_BROWSER_START);
		 
		 if(context != null){
			int startnum =  getAllBookmark();
			if(startnum != -1){
				int endnum  = clearAllBookmark();
				if(endnum != -1 && handler != null){
					Message msg = handler.obtainMessage();
					msg.what = Constants.CLEAR_BROWSER_END;
					// Example: 40 rows before and 10 after gives arg1 = 30.
					msg.arg1 = startnum - endnum;
					handler.sendMessage(msg);
					// Returning here keeps the FAIL message below from also being sent.
					return;
				}
			}
		 }
		
		 if(handler != null)
			 handler.sendEmptyMessage(Constants.CLEAR_BROWSER_FAIL);
	}
	
	private int getAllBookmark(){
		Cursor mCur = context.getContentResolver().query(Browser.BOOKMARKS_URI, Browser.HISTORY_PROJECTION
				, null, null, null);
		if(mCur != null){
			 int num = mCur.getCount();
			 mCur.close();
			 return num;
		}
		// -1 marks a null cursor. Both the first count and the recount after clearing treat it as
		// failure.
		return -1;
	}
	
	private int clearAllBookmark(){
		// The recount's -1 decides whether run reports success.
		Browser.clearHistory(context.getContentResolver());
		return getAllBookmark();
	}
}
