/*
 * Asks for every installed package's size through a PkgSizeObserver bound to a fresh AppSize. It
 * then polls every 100 ms until every AppSize reports isGet, sums the cache sizes and passes the
 * total, shifted right by 10, to the listener. The listener is called once at the end of every
 * run, even with a null context or no packages. In that case totalSize is still -1, and -1 >> 10
 * is -1.
 */
package com.brarelix.MobileAcceleration.thread;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.brarelix.MobileAcceleration.data.AppSize;
import com.brarelix.MobileAcceleration.data.PkgSizeObserver;
import com.brarelix.MobileAcceleration.tool.Tools;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ThreadGetAppSize extends Thread {

	private GetSizeListener listener;
	private Context context;
	
	public ThreadGetAppSize(Context context,GetSizeListener listener){
		this.listener = listener;
		this.context = context;
	}

	/**
	 * Stays -1 unless the size loop finishes.
	 */
	private long totalSize = -1;
	@Override
	public void run() {
		if(context != null){
			List<PackageInfo> pkgList = context.getPackageManager().getInstalledPackages(0);
			if(pkgList != null && pkgList.size() > 0){
				HashMap<String,AppSize> appsizes = new HashMap<String,AppSize>();
				
				 // do...while(false) runs its body exactly once.
				 do{
					 for(PackageInfo pak :pkgList){
					 	if(pak != null){
					 		AppSize appSize = new AppSize();
					 		PkgSizeObserver pbserver = new PkgSizeObserver();
					 		pbserver.setApp(appSize);
					 		// Results arrive through pbserver, which holds appSize. The polling
					 		// loop below waits on appSize.isGet.
					 		Tools.queryPacakgeSize(pak.packageName, context.getPackageManager(), pbserver);
					 		// The map is keyed by package name, so a repeated name keeps only the
					 		// last AppSize.
					 		appsizes.put(pak.packageName, appSize);
					 	}
					 }
					 
					 // The loop has no timeout, so it keeps polling until every AppSize reports
					 // done.
					 while(!isAllSizeGetOver(appsizes)){
						 try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					 }
					 
					 totalSize = getTotalSizeKb(appsizes);
		        }while(false);
			}
		}
		
		if(listener != null){
			// The long total is shifted right by 10 before the cast, e.g. 5242880 becomes 5120.
			listener.getTotalSize((int)(totalSize >> 10));
		}
	}
	
	/**
	 * Returns the long sum, or -1 only for a null map.
	 */
	private long getTotalSizeKb(HashMap<String,AppSize> apps){
		// Null entries and null values are skipped, so they add nothing to the total.
		if(apps != null){
			long total = 0;
			 AppSize temp;
			 for(Map.Entry<String, AppSize> entry:apps.entrySet()){
				 if(entry != null){
					 temp = entry.getValue();
					 if(temp != null){
						 total += temp.getCachesize();
					 }
				 }
			 }
			 
			 return total;
		}
		return -1;
	}
	
	/**
	 * A null map gives false, an empty map gives true, and a null value counts as done.
	 */
	private boolean isAllSizeGetOver(HashMap<String,AppSize> sizes){
		if(sizes != null){
			 for(Map.Entry<String, AppSize> entry:sizes.entrySet()){
				 if(entry != null){
					 AppSize app = entry.getValue();
					 if((app != null ) && !app.isGet()){
						 return false;
					 }
				 }
			 }
		}else
			 return false;
		
		return true;
	}
	
	/**
	 * run is the only caller, and it passes the summed cache size shifted right by 10, or -1.
	 */
	public interface GetSizeListener{
		public void getTotalSize(int totalsize);
	}
}
