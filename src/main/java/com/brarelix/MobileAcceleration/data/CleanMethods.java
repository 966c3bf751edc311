/*
 * Runs a process-kill pass on a worker thread and turns the messages that arrive on the inner
 * handler into an AcceleratResault for the CleanOver callback. doClean starts ThreadKillProcess
 * with that handler. KILL_PROCESS_START records the start time; KILL_PROCESS_END records the end
 * time, memory and process count, and then doCleanOver derives the percentage and sends
 * CLEAR_PROCESS_SHOW_RESULT. The memory, cache, count and timestamp fields are shared state
 * written in handleMessage and doCleanOver, both on the handler's thread.
 */
package com.brarelix.MobileAcceleration.data;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.brarelix.MobileAcceleration.config.Constants;
import com.brarelix.MobileAcceleration.thread.ThreadKillProcess;
import com.brarelix.MobileAcceleration.tool.Tools;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

/**
 * 清理进程并计算加速结果。
 *
 */
public class CleanMethods {
	private Context context;
	protected int availMemory;//可用内存
	protected int memory;//清理内存
	protected int cache;
	protected int count;
    protected int proCount;
    private ActivityManager activityManager = null;
    private boolean killProcessFinish;//判断进程清理是否结束

	public CleanMethods( Context context, CleanOver cleanOver){
        this.context = context;
        activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        this.cleanOver = cleanOver;
    }
    private AcceleratResault acceleratResult;
    private long clearOverTime;
    private long doClearTime;
    private CleanOver cleanOver;

    /**
     * This uses the no-argument Handler constructor, so the handler binds to the Looper of the
     * thread that constructs CleanMethods, and that thread must have a Looper.
     */
    private Handler handler = new Handler(){
     @Override
     public void handleMessage(Message msg) {
       switch (msg.what) {
        case Constants.CLEAR_CACHE_START:
       	break;
        // Here arg1 is taken as the cache and arg2 as the process count, and memory becomes the
        // current available memory minus that cache. A new kill pass is started afterwards whether
        // or not a result was produced.
        case Constants.CLEAR_CACHE_END:
        	cache = msg.arg1;
        	availMemory = Tools.getNowAvailMemory(activityManager);
        	memory = availMemory - msg.arg1;
        	proCount = msg.arg2;
        	if(checkIsFinish()){
        		doCleanOver();
        	}
         	new ThreadKillProcess(context.getApplicationContext(), handler).start();
         break;
        case Constants.KILL_PROCESS_START:
        	doClearTime = System.currentTimeMillis();
        	killProcessFinish = false;
        	break;
        // END sets killProcessFinish before checkIsFinish reads it, so the check is always true
        // here and doCleanOver always runs, with arg1 as memory and arg2 as proCount.
        case Constants.KILL_PROCESS_END:
        	clearOverTime = System.currentTimeMillis();
        	killProcessFinish = true;
         	availMemory = Tools.getNowAvailMemory(activityManager);
            memory = msg.arg1;
        	proCount = msg.arg2;
        	if(checkIsFinish()){
        		doCleanOver();
        	}
         break;
        // No new result is computed. The callback gets acceleratResult as an earlier doCleanOver
        // left it, which is null if none has run on this instance.
        case Constants.KILL_PROCESS_FAIL:
        	clearOverTime = System.currentTimeMillis();
        	killProcessFinish = true;
        	if(checkIsFinish()){
        		cleanOver.showCleanResult(acceleratResult);
        	}
         break;
        case Constants.CLEAR_CACHE_FAIL:
        	if(checkIsFinish()){
        		cleanOver.showCleanResult(acceleratResult);
        	}
         	new ThreadKillProcess(context.getApplicationContext(), handler).start();
         break;
        case Constants.CLEAR_PROCESS_SHOW_RESULT:
           cleanOver.showCleanResult(acceleratResult);
        	break;
       }
      }

    };

    public void doClean(){
    	new ThreadKillProcess(context, handler).start();
    }
    /**
     * 完成情况下所要用到的数据
     */
	private void doCleanOver(){
		// These clamps keep the reported numbers non-negative, and memory is raised to at least 1
		// so the saved amount and the percentage start from a positive value.
		if(memory <= 0){
			memory = 1;
		}
		if(cache < 0){
			cache = 0;
		}
		if(proCount < 0){
			proCount = 0;
		}
		// Shifting right by 20 divides by 1048576; for example, a total of 2147483648 becomes
		// 2048.
		int total = (int)(Tools.getTotalMemory()>>20);
		int tempPercent = (memory*100/total);
		// nextInt(6) gives 0 to 5. Example: total 2048 and memory 300 give tempPercent 30000/2048
		// = 14, so the percent shown is 19 to 24. When tempPercent is above 30, it is used
		// unchanged.
		int rInt = new Random().nextInt(6);
		int acceleration = tempPercent + 5 + rInt;
		acceleration= tempPercent>30?tempPercent:acceleration;
		acceleratResult = new AcceleratResault();

	    Date d = new Date(System.currentTimeMillis());
	    SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
	    acceleratResult.acctime	= sdf.format(d);
		acceleratResult.availMemory	= availMemory+"";
		acceleratResult.proCount	= proCount+"";
		acceleratResult.cleanMemory	= memory+"";
		acceleratResult.percent	= acceleration+"";
		Tools.LogD("doCleanOver time :" +(clearOverTime - doClearTime));
		// Keeps the cleaning state on screen for at least 2000 ms. Example: if the kill took 500
		// ms, the thread sleeps 1500 ms before posting CLEAR_PROCESS_SHOW_RESULT.
		if((clearOverTime - doClearTime) < 2000){
			Tools.LogD("doCleanOver time < 2000 ");
			// 清理至少显示2秒后再展示结果
			new Thread(){
				@Override
				public void run() {
					long sleepTime = 2000 - (clearOverTime - doClearTime);
					try {
						Thread.sleep(sleepTime);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					handler.sendEmptyMessage(Constants.CLEAR_PROCESS_SHOW_RESULT);
				}
			}.start();
		}else{
			Tools.LogD("doCleanOver time > 4000 ");
			handler.sendEmptyMessage(Constants.CLEAR_PROCESS_SHOW_RESULT);
		}
   	}
	/**
	 * 判断进程清理是否完成
	 * @return
	 */
	private boolean checkIsFinish(){
		return killProcessFinish;
	}
	 
    /**
     * Callback passed to the constructor; showCleanResult runs on the handler's thread.
     */
    public interface CleanOver{
    	public void showCleanResult(AcceleratResault acceleratResult);
    }
}
