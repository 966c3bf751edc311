/*
 * Samples each running app process's received plus sent byte counters every ten seconds on a
 * background thread and turns them into running totals of flow over wifi or the mobile network.
 * Each pass opens one writable database handle from DBNetFlowState. It reads each uid's stored
 * baseline and total, builds NetAppItem rows and writes them in one batch. The static conState
 * picks which total is updated. The static run flag is set by onStartCommand and cleared by
 * onDestroy, and it ends the loop.
 */
package com.brarelix.MobileAcceleration;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.TrafficStats;
import android.os.IBinder;
import android.util.Log;

import com.brarelix.MobileAcceleration.data.DBNetFlowState;
import com.brarelix.MobileAcceleration.data.NetAppItem;
import com.brarelix.MobileAcceleration.tool.Tools;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 统计各应用网络流量的服务
 * 
 */
public class NetFlowService extends Service {

	/**
	 * Worker thread; null means none is running, which keeps repeated start commands from starting
	 * a second loop.
	 */
	private NetFlowWatchThread nfwt;
	private DBNetFlowState dbNetFlowState;
	private TrafficStats ts = new TrafficStats();
	// 1 wifi 2 3gnetwork
	public static int conState = 0;
	private ConnectivityManager conn;
	private ActivityManager am;
	private PackageManager pm;
	/**
	 * Static, so the worker sees the stop request on its next check of the loop condition.
	 */
	public static boolean run = false;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Every start command rebuilds the database helper and system services, but the worker is
	 * started only once.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, Service.START_STICKY, startId);
		dbNetFlowState = new DBNetFlowState(this);
		conn = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		am = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
		pm = this.getPackageManager();
		if (nfwt == null) {
			run = true;
			nfwt = new NetFlowWatchThread();
			nfwt.start();
		}
		Log.i(NetFlowWatchThread.class.getSimpleName(), "netFlowServiceo"
				+ "   opened");

		// 如果Service被终止
		// 当资源再次可用时会被重启
		return Service.START_REDELIVER_INTENT;
	}

	@Override
	public void onDestroy() {
		// The flag is cleared before the interrupt, so the interrupted sleep is caught, the handle
		// closed, and the loop then exits instead of running another pass.
		run = false;
		nfwt.interrupt();;
		nfwt = null;
		super.onDestroy();
	}

	class NetFlowWatchThread extends Thread {

		@Override
		public void run() {
			while (run) {
				ArrayList<NetAppItem> list = new ArrayList<NetAppItem>();

				List<RunningAppProcessInfo> appProcessList = am
						.getRunningAppProcesses();
				Tools.doConnStateChange(NetFlowService.this);
				// One handle serves every lookup and the batch write of this pass; it is closed in
				// the finally block only after the sleep.
				SQLiteDatabase db = dbNetFlowState
						.getWritableDatabaseTwice();
				for (RunningAppProcessInfo appProcess : appProcessList) {
					long currentTotalFlow = ts.getUidRxBytes(appProcess.uid)
							+ ts.getUidTxBytes(appProcess.uid);
					// -2 means both counters are unsupported for this uid
					if (currentTotalFlow != -2L) {
						NetAppItem netAppItem = new NetAppItem();
						netAppItem.time = "" + new Date().getTime();
						netAppItem.uid = appProcess.uid + "";
						try {
							// Only the process's first package is used; if lookup fails, pkgName
							// and label stay unset but the item is still recorded.
							netAppItem.pkgName = pm.getPackageInfo(
									appProcess.pkgList[0],
									PackageManager.GET_UNINSTALLED_PACKAGES).packageName;
							netAppItem.label = pm.getApplicationLabel(pm.getApplicationInfo(
									netAppItem.pkgName,
									PackageManager.GET_UNINSTALLED_PACKAGES)).toString();
						} catch (NameNotFoundException e) {
							e.printStackTrace();
						}

						// With conState 0 or any value other than 1 or 2 no item is added, so
						// nothing is recorded for that pass.
						switch (conState) {
						case 0:
							break;
						case 1: {
							String[] columns = { "savedflow" };
							long savedFlow = dbNetFlowState
									.getFlowByUid(columns, appProcess.uid
											+ "", db);
							columns = new String[] { "wififlow" };
							long oldTotalFlow = dbNetFlowState
									.getFlowByUid(columns, appProcess.uid
											+ "", db);							
							// A counter lower than the stored baseline, as after a counter reset,
							// becomes the new baseline, so the pass adds nothing. Example:
							// baseline 5000, stored wifi total 2000, counter 6500 gives
							// 6500-5000+2000 = 3500. A counter of 300 gives 2000.
							savedFlow = currentTotalFlow < (savedFlow) ? currentTotalFlow
									: (savedFlow);
							// A zero baseline gives 0 instead of the stored total.
							if (savedFlow == 0) {
								netAppItem.wifiFlow = 0;
							} else {
								netAppItem.wifiFlow = (currentTotalFlow
										- savedFlow + oldTotalFlow);
							}

							// 更新flow
							netAppItem.savedFlow = currentTotalFlow;

							// savedFlow was set to the current counter so the next pass measures
							// only the bytes moved since now.
							list.add(netAppItem);
						}
							break;
						case 2: {
							String[] columns = { 
									"savedflow",
									"gprsflow" };
							long savedFlow = dbNetFlowState
									.getFlowByUid(columns, appProcess.uid
											+ "", db);
							
							
							columns = new String[] { "gprsflow" };
							long oldTotalFlow = dbNetFlowState
									.getFlowByUid(columns, appProcess.uid
											+ "", db);
							// Same baseline and reset rule as the wifi case, applied to the
							// gprsflow total.
							savedFlow = currentTotalFlow < (savedFlow) ? currentTotalFlow
									: (savedFlow);
									if (savedFlow == 0) {
										netAppItem.gprsFlow = 0;
									} else {
										netAppItem.gprsFlow = (currentTotalFlow
												- savedFlow + oldTotalFlow);
									}
									// 更新flow
									netAppItem.savedFlow = currentTotalFlow;

									list.add(netAppItem);
											
						}
							break;
						default:
							break;
						}
					}
				}
				// conState is passed with the batch so the write matches the network the items
				// were measured on.
				dbNetFlowState.insertOrUpdate(list, db, conState);
				try {
					Thread.currentThread().sleep(10000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}finally{
					try {
						db.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			// Reached only after run turns false.
			super.run();
		}

	}


}
