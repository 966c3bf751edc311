/*
 * Starts a ThreadGetAppSize to measure the total cache size, then polls until its listener
 * callback sets firstGet. Only after that does it clear every app cache through
 * Tools.clearAllAppCache and report the result. The callback runs on the measuring thread, so
 * oldSize, newSize and the two flags are written there and read here.
 */
package com.brarelix.MobileAcceleration.thread;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.brarelix.MobileAcceleration.config.Constants;
import com.brarelix.MobileAcceleration.tool.Tools;

/**
 * Clears all app caches. Sends CLEAR_CACHE_START at start, CLEAR_CACHE_END with the size difference
 * on success, and CLEAR_CACHE_FAIL when clearing fails.
 */
public class ThreadClearCache extends Thread implements ThreadGetAppSize.GetSizeListener{

	private Handler handler;
	private Context context;
	/**
	 * These flags route the first size report into oldSize and the second into newSize. Any later
	 * reports are ignored.
	 */
	private boolean firstGet = false;
	private boolean secondGet = false;
	private long oldSize = -1;
	private long newSize = -1;
	
	public ThreadClearCache(Context context,Handler handler){
		this.handler = handler;
		// Calling getApplicationContext here throws if context is null.
		this.context = context.getApplicationContext();
	}
	
	@Override
	public void run() {
		 if(handler != null)
			 handler.sendEmptyMessage(Constants.CLEAR_CACHE_START);
		 
		 ThreadGetAppSize gt = new  ThreadGetAppSize(context,this);
		 gt.start();
		 
		 // wait for the first size report before clearing
		 while(!firstGet){
			 // An interrupt is printed and the loop continues, so this thread still waits for the
			 // callback.
			 try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		 }
		 
		 if(Tools.clearAllAppCache(context)){
			 if(handler != null){
				 Message msg = handler.obtainMessage();
				 msg.what = Constants.CLEAR_CACHE_END;
				 // run starts only one measuring thread, and that thread reports once, so newSize
				 // stays -1. arg1 therefore equals oldSize: for example, 5120 - (-1) - 1 = 5120.
				 msg.arg1 = (int)(oldSize - newSize-1);
				 handler.sendMessage(msg);
			 }
		 }else if(handler != null)
			 handler.sendEmptyMessage(Constants.CLEAR_CACHE_FAIL);
	}

	@Override
	public void getTotalSize(int totalsizekb) {
		if(!firstGet){
			firstGet = true;
			oldSize = totalsizekb;
		}else if(!secondGet){
			secondGet = true;
			newSize = totalsizekb;
		}
	}
}
