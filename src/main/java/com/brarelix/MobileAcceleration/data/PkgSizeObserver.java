/*
 * Receives a package size callback and copies the cache size into the AppSize set by setApp.
 */
package com.brarelix.MobileAcceleration.data;

import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageStats;
import android.os.RemoteException;

/**
 * 接收PackageManager.getPackageSizeInfo的回调，把缓存大小写入AppSize。
 */
public class PkgSizeObserver extends IPackageStatsObserver.Stub {

	private AppSize app;

	public void setApp(AppSize app) {
		this.app = app;
	}

	@Override
	public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) throws RemoteException {
		// With no AppSize set, the callback is dropped.
		if (app != null) {
			if (succeeded && pStats != null) {
				app.setCachesize(pStats.cacheSize);
			}
			// get becomes true even when the call failed. Waiters stop waiting, and the size keeps
			// its earlier value (0 if never set).
			app.setGet(true);
		}
	}
}
