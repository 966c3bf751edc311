/*
 * Spins its bitmap around the bitmap's center. A RotateThread, started by startRotate, adds
 * dircetDegree to the shared _degree after each sleep of sleepTime ms and posts a redraw, and draw
 * rotates the canvas by _degree. The thread loops only while rotating is set and it is still the
 * view's rt, so endRotate stops it by clearing both.
 */
package com.brarelix.MobileAcceleration.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.util.Log;
import android.widget.ImageView;

public class WheelRotateView extends ImageView {

	private Bitmap _bitmap;

	private float _degree;
	private float _x;
	private float _y;

	Paint paint;

	float cx;

	float cy;

	public float dircetDegree;

	public long sleepTime;

	public boolean rotating;

	public RotateThread rt;

	int currentVolumeLevel;

	int destVolumeLevel;

	public WheelRotateView(Context context, Bitmap bitmap, int dirDegree) {
		super(context);
		sleepTime = 60;
		_degree = 0;
		_bitmap = bitmap;
		dircetDegree = dirDegree;
		cx = _bitmap.getWidth() / 2f;
		cy = _bitmap.getHeight() / 2f;
		_x = 0;
		_y = 0;
		paint = new Paint();
		paint.setAntiAlias(true);
	}
	
	public void setBitmap(Bitmap bitmap) {
		_bitmap = bitmap;
		cx = _bitmap.getWidth() / 2f;
		cy = _bitmap.getHeight() / 2f;
		invalidate();
	}

	/**
	 * Degree set image view
	 * 
	 * @param degree
	 */
	public void setDegree(float degree) {
			_degree = degree;
		// lets tell this view that it has to be redrawn
		this.invalidate();
	}

	public void setDegree(float degree, float x, float y) {
		_degree = degree;
		_x = x;
		_y = y;

		// lets tell this view that it has to be redrawn
		this.invalidate();
	}

	public float getDegree() {
		return _degree;
	}

	public float getRotateX() {
		return _x;
	}

	public float getRotateY() {
		return _y;
	}

	public void startRotate() {
		// At 20 ms per step, a dirDegree of 6 turns about 300 degrees per second.
		sleepTime = 20;
		if (rt == null) {
			rt = new RotateThread();
			rotating = true;
			rt.start();
			Log.i("BlowerView", "rotate thread new");
		} else {
			// Waking a running thread from its sleep makes the new sleepTime take effect at once.
			rt.interrupt();
		}
	}

	public void pause() {
		// The thread then stays asleep until startRotate interrupts it.
		sleepTime = Long.MAX_VALUE;
	}

	public void endRotate() {
		rotating = false;
		if (rt != null) {
			rt.interrupt();
			// Clearing rt lets the next startRotate build a new thread.
			rt = null;
		}
	}

	@Override
	public void draw(Canvas canvas) {
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
				Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

		canvas.rotate(_degree, cx, cy);
		canvas.drawBitmap(_bitmap, 0f, 0f, paint);
	}

	class RotateThread extends Thread{

		@Override
		public void run() {
			while (rotating && rt == this) {
				try {
					RotateThread.currentThread().sleep(sleepTime);
				} catch (InterruptedException e) {
				}
				// Wrapping before adding keeps _degree under 360 plus one step; 370 becomes 30 on
				// the next step of 20.
				if (_degree >= 360) {
					_degree -= 360;
				}
				_degree += dircetDegree;
				postInvalidate();
			}
			super.run();
		}

	}
	

}
