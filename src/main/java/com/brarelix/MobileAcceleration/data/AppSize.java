/*
 * Holds an app's cache size in bytes and a flag for whether the size callback has arrived.
 * PkgSizeObserver sets both, and readers poll isGet().
 */
package com.brarelix.MobileAcceleration.data;

/**
 * 一个应用的缓存大小（字节），由PkgSizeObserver填充；isGet()在回调到达后为true。
 */
public class AppSize {
	private long cachesize;
	private boolean get = false;

	public long getCachesize() {
		return cachesize;
	}

	public void setCachesize(long cachesize) {
		this.cachesize = cachesize;
	}

	public boolean isGet() {
		return get;
	}

	public void setGet(boolean get) {
		this.get = get;
	}
}
