/*
 * Builds a set of process names from installed packages, skipping whitelisted, self and
 * system-looking names. It then walks the running processes whose importance is below foreground
 * and whose names are in that set, summing their PSS. With root it collects their packages for one
 * script run through Api.runScriptAsRoot; without root it restarts each package through
 * ActivityManager. waitProcess and doNormalKillProcess form a timed path: after 5 s, if isClearEnd
 * is still false, they restart every running process in the set and interrupt this thread.
 */
package com.brarelix.MobileAcceleration.thread;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Debug;
import android.os.Handler;
import android.os.Message;

import com.brarelix.MobileAcceleration.R;
import com.brarelix.MobileAcceleration.config.Constants;
import com.brarelix.MobileAcceleration.tool.Api;
import com.brarelix.MobileAcceleration.tool.Tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Stops running background processes of apps that are neither whitelisted nor system apps. With
 * root it uses one script. Without root it calls restartPackage per package. Sends
 * KILL_PROCESS_START at start, KILL_PROCESS_END with memory and count, and KILL_PROCESS_FAIL when
 * context is null.
 */
public class ThreadKillProcess extends Thread{

	private Handler handler;
	private Context context;
	/**
	 * Shared by run and doNormalKillProcess. It holds kilobytes of PSS, and each path adds to it.
	 */
	private int totalCleanAppMemory = 0;
	private List<String> pkgNames;
	private Thread killProcess;
	/**
	 * run sets this when its work is done, and waitProcess's timer reads it to decide whether to
	 * act.
	 */
	private boolean isClearEnd = false;
	private boolean hasRoot = false;
	
	public ThreadKillProcess(Context context,Handler handler){
		this.handler = handler;
		this.context = context.getApplicationContext();
		totalCleanAppMemory = 0;
		// Stored so the timer thread in waitProcess can interrupt this thread.
		killProcess = this;
		pkgNames = new ArrayList<String>();
	}

	public void run(){
		 if(handler != null)
			 handler.sendEmptyMessage(Constants.KILL_PROCESS_START);
		 
		 if(context != null){
			 ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
			 // Holds process names, not package names, because the running-process loop matches
			 // process.processName against it.
			 HashSet<String> nameset = new HashSet<String>();
			 PackageInfo pak;
			 PackageManager pm;
			 String appName;
			 String whitelistFlag;
			 List<PackageInfo> paklist;
			 int appnum = 0;
			 pm = context.getPackageManager();
			 //选择出系统正在运行的程序的方法
			 String selfpkgName = context.getApplicationInfo().processName;
			 paklist = pm.getInstalledPackages(0);
			 if(paklist != null){
				 for(Iterator<PackageInfo> i = paklist.iterator();i.hasNext();){
					 pak = i.next();
					 appName = pak.applicationInfo.processName;
					 // whitelistFlag is "0" by default and "1" means skip.
					 whitelistFlag = Tools.getSprStr(context
							 , "shared_name_whitelist", pak.packageName, "0");
					 
					 // Matching is on process names. Example: "com.example.clock" is skipped by
					 // contains("clock"), and any name starting with "com.android" is skipped by
					 // the prefix test, whether or not it is also listed above.
					 if(whitelistFlag.equals("1")
							 || appName.equals(selfpkgName)
							 || appName.equals("system") 
							 || appName.equals("com.android.phone")
							 || appName.equals("android.process.acore")
							 || appName.equals("com.android.systemui")
							 || appName.equals("com.android.launcher")
							 || appName.equals("com.android.launcher")
							 || appName.equals("com.android.wallpaper")
							 || appName.equals("com.android.wallpaper.livepicker")
							 || appName.equals("com.android.inputmethod")
							 || appName.equals("com.android.bluetooth")
							 || appName.equals("com.android.alarmclock")
							 || appName.startsWith("com.htc")
							 || appName.startsWith("com.android")
							 || appName.startsWith("com.google.process")
							 || appName.contains("clock")
							 || appName.contains("launcher")  ) {
						 Tools.LogD("skip pkgname ="+pak.packageName);
						 continue;
					 }
					 nameset.add(appName);
					 Tools.LogD("on  install appName "+pak.applicationInfo.processName);
				 }
			 }
			 
			 hasRoot = Api.hasRootAccess(context,false);
			 
			 List<RunningAppProcessInfo>procList = am.getRunningAppProcesses();
			 if(procList != null){
				 for (final RunningAppProcessInfo process : procList) {
					 // A larger importance value means a less important process. Requiring a value
					 // above IMPORTANCE_FOREGROUND leaves foreground processes alone.
					 if ((process != null) && nameset.contains(process.processName) 
							 && (process.importance > RunningAppProcessInfo.IMPORTANCE_FOREGROUND)) {
						 Debug.MemoryInfo[] memorys = am.getProcessMemoryInfo(new int[] { process.pid });
						 // Total PSS is in kilobytes, and arg1 is the total divided by 1024, e.g.
						 // 3072 gives 3.
						 totalCleanAppMemory += memorys[0].getTotalPss();
						 appnum++;
						 // One process can host several packages, and each of them is collected or
						 // restarted.
						 for(String pak1 : process.pkgList){
							 Tools.LogD("on  kill processName "+pak1);
							 if(hasRoot){
								 if(pkgNames != null)
									 pkgNames.add(pak1);
							 }else{
								 am.restartPackage(pak1);
							 }
						 }
					 }
				 }
				 
				 if(hasRoot  ){
					 // If pkgNames is empty, the script holds only the CLASSPATH line. The boolean
					 // result is not read.
					 doRootKillProcess(pkgNames,"-fs ");
				 }
			 }
			 // This is set before the END message, so a waitProcess timer firing later skips its
			 // own pass.
			 isClearEnd = true;
			 
			 if(handler != null ){
				 Message msg = handler.obtainMessage();
				 msg.what = Constants.KILL_PROCESS_END;
				 // Integer division drops the remainder: 2047 kB gives arg1 = 1. arg2 counts
				 // processes, not packages.
				 msg.arg1 = totalCleanAppMemory/1024;
				 msg.arg2 = appnum;
				 handler.sendMessage(msg);
			 }
		 }else if(handler != null)
			 handler.sendEmptyMessage(Constants.KILL_PROCESS_FAIL);
	}
	
	/**
	 * Starts a thread that sleeps 5000 ms and then, only if isClearEnd is false, runs
	 * doNormalKillProcess on nameset and interrupts this thread.
	 */
	void waitProcess(final HashSet<String> nameset){
		Thread t = new Thread()
		{
			public void run()
			{
				try {
					// If this thread is interrupted during the sleep, control jumps to the catch
					// block, so nothing runs.
					Thread.sleep(5000);
					if(!isClearEnd){
						doNormalKillProcess(nameset);
						if(killProcess != null)
							killProcess.interrupt();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		t.start();
	}
	
	/**
	 * Unlike run, this has no importance filter and no root path, and it calls restartPackage for
	 * every package. appnum starts again at zero, but totalCleanAppMemory adds onto whatever run
	 * has already summed.
	 */
	void doNormalKillProcess(HashSet<String> nameset){
		 int appnum = 0;
		 ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		 List<RunningAppProcessInfo>procList = am.getRunningAppProcesses();
		 if(procList != null){
			 for (final RunningAppProcessInfo process : procList) {
				 if ((process != null) && nameset.contains(process.processName)) {
					 Debug.MemoryInfo[] memorys = am.getProcessMemoryInfo(new int[] { process.pid });
					 totalCleanAppMemory += memorys[0].getTotalPss();
					 appnum++;
					 for(String pak1 : process.pkgList){
						Tools.LogD("on  restartPackage processName "+pak1);
						am.restartPackage(pak1);
					 }
				 }
			 }
		 }
		 
		 if(handler != null ){
			 Message msg = handler.obtainMessage();
			 msg.what = Constants.KILL_PROCESS_END;
			 msg.arg1 = totalCleanAppMemory/1024;
			 msg.arg2 = appnum;
			 handler.sendMessage(msg);
		 }
	}
	
	/**
	 * Writes the CLASSPATH export line, then one app_process line per package. It returns true
	 * only when runScriptAsRoot returns 0. A null list returns false without running anything, and
	 * any exception from the script is swallowed, so false comes back.
	 */
	boolean doRootKillProcess(List<String> pakNames, String flag){
		boolean ret = false;
		if(pakNames == null)
			return ret;
		
		String cmd1 = exportForceStopJar();
		String cmd2,shbuffer; 
		StringBuffer buffer = new StringBuffer();
		// appProssBat already ends each command with a newline, so appending another leaves blank
		// lines between commands.
		buffer.append(cmd1 + "\n");

		for(String packageName : pakNames){
			cmd2 = appProssBat(packageName, flag);
			buffer.append(cmd2 + "\n");
		}
		
		shbuffer = buffer.toString();
		Tools.LogD("doRootKillProcess cmd :" + shbuffer);

		try { 
			int res = Api.runScriptAsRoot(context, shbuffer, new StringBuilder());
			if(res == 0)
				ret = true;
		} catch (Exception e) { } 
		
		return ret;
	}
	
	/**
	 * Same script shape as the list version, but for a single package.
	 */
	boolean doRootKillProcess(String packageName, String flag){
		String cmd1 = exportForceStopJar();
		String cmd2 = appProssBat(packageName, flag);
		String shbuffer;
		boolean ret = false;
		
		StringBuffer buffer = new StringBuffer();
		buffer.append(cmd1 + "\n");
		buffer.append(cmd2 + "\n");
		shbuffer = buffer.toString();
		Tools.LogD("doRootKillProcess cmd :" + shbuffer);

		try { 
			int res = Api.runScriptAsRoot(context, shbuffer, new StringBuilder());
			if(res == 0)
				ret = true;
		} catch (Exception e) { } 
		
		return ret;
	}
	
	/**
	 * E.g. flag "-fs " and package a.b give "/system/bin/app_process /system/bin
	 * com.brarelix.mobile.LFS -fs  a.b" plus a newline, with two spaces before the package.
	 */
	String appProssBat(String packageName, String flag){
	    // The first two %s join the directory and binary into /system/bin/app_process.
	    return String.format("%s/%s %s %s %s\n", 
	    		"/system/bin", 
	    		"app_process", 
	    		"/system/bin", 
	    		"com.brarelix.mobile.LFS", 
	    		flag + " " + packageName);
	}
	
	/**
	 * Copies raw resource op to op.jar in the app's files directory on first use and reuses it
	 * afterwards. A copy error is logged and the partial file deleted, and the path is still returned.
	 */
	String exportForceStopJar(){
	    // The path points into the app's private files directory.
	    File nbFile = context.getFileStreamPath("op.jar");
	    String nbPath;
	    // An existing file is reused as it is, without comparing it to the raw resource.
	    if (nbFile != null && nbFile.exists()) {
	      nbPath = nbFile.getAbsolutePath();
	    } else {
	      try {
	        nbFile.createNewFile();
	        FileOutputStream nbOut = new FileOutputStream(nbFile);
	        InputStream nbIn = context.getResources().openRawResource(R.raw.op);
	        byte[] buff = new byte[1024]; 
	        int len = 0;
	        // read returns -1 at end of stream, and the > 0 test also stops on a zero-length read.
	        while ((len = nbIn.read(buff)) > 0) {
	          nbOut.write(buff, 0, len);
	        }
	        nbOut.close();
	        nbIn.close();
	      } catch (Exception e) {
	    	  e.printStackTrace();
	    	  nbFile.delete();
	      } 
	      
	      nbPath = nbFile.getAbsolutePath();
	    }
	    
	    // The exported CLASSPATH points at the jar, so the app_process command on the next line
	    // can load its class from it.
	    return String.format("export CLASSPATH=%s\n", nbPath);
	}

}
