/*
 * Calls that drive a spinning view: start it, stop it over a given time, stop it, and recycle its
 * bitmaps.
 */
package com.brarelix.MobileAcceleration.view;

public interface RotateListener {
	public void startRotate();

	public void readyToStopRotate(long time);

	public void stopRotate();
	
	public void recycleBitmap();
}
