/*
 * Draws a bitmap rotated by _degree about the bitmap's centre, while a background RotateThread
 * advances the angle one degree per step. setVolumeLevel records a current and a target level and
 * starts the thread or re-enables it. The thread derives its sleep time between steps from those
 * levels. It slows toward a stop when the target is zero. endRotate clears the flag and drops the
 * thread. The rotating, rt, level, sleepTime and _degree fields are shared between the caller's
 * thread and the rotation thread.
 */
package com.brarelix.MobileAcceleration.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.util.Log;
import android.widget.ImageView;

public class BlowerRotateView extends ImageView {

	private Bitmap _bitmap;
	private float _degree = 0;
	private float _x, _y;
	public RotateThread rt;
	public boolean rotating;
	public long sleepTime = 60;
	int currentVolumeLevel;
	int destVolumeLevel;

	float cx;
	float cy;
	Paint paint;

	public BlowerRotateView(Context context, Bitmap bitmap) {
		super(context);

		_bitmap = bitmap;
		// The pivot is fixed at the bitmap's centre here; for a 200x100 bitmap it is (100, 50).
		cx = _bitmap.getWidth() / (float) 2;
		cy = _bitmap.getHeight() / (float) 2;
		paint = new Paint();
		paint.setAntiAlias(true);
	}

	public Bitmap get_bitmap() {
		return _bitmap;
	}

	public void set_bitmap(Bitmap bitmap) {
		_bitmap = bitmap;
	}

	public void setDegree(float degree) {
		_degree = degree;
		invalidate();
	}

	/**
	 * _x and _y are stored for the getters only; draw always pivots on cx and cy.
	 */
	public void setDegree(float degree, float x, float y) {
		_degree = degree;
		_x = x;
		_y = y;
		invalidate();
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
	
	public void setVolumeLevel(int currentLevel, int destlevel) {
		currentVolumeLevel = currentLevel;
		destVolumeLevel = destlevel;
		// A new thread is created only when none is held. Otherwise the running one just sees
		// rotating set again and picks up the new levels on its next step.
		if (rt == null) {
			rt = new RotateThread();
			rotating = true;
			rt.start();
			Log.i("BlowerView", "rotate thread new");
		} else {
			rotating = true;
		}	
	}
	
	public void endRotate() {
		rotating = false;
		if (rt != null) {
			// The interrupt wakes the thread from its sleep. Nulling rt makes its loop test rt ==
			// this fail, so it exits even if rotating is set true again.
			rt.interrupt();
			rt = null;
		}
	}

	@Override
	public void draw(Canvas canvas) {
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
				Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		// Each frame rotates the canvas about the bitmap centre and draws it at the origin.
		canvas.rotate(_degree, cx, cy);
		canvas.drawBitmap(_bitmap, 0, 0, paint);
	}

	class RotateThread extends Thread {
		@Override
		public void run() {
			while (rotating && rt == this) {
				// With a zero target, each step sleeps 1 ms longer. From 20 ms it takes 20 steps
				// to reach 40 ms, where the thread stops itself.
				if (destVolumeLevel == 0) {
					sleepTime += 1;
					if (sleepTime >= 40) {
						sleepTime = 40;
						rotating = false;
					}
				} else {
					if (currentVolumeLevel <= destVolumeLevel) {
						// Integer division: a target of 1 gives 10 ms per degree, 3 gives 5 ms,
						// and 20 or more gives 0 ms. When the current level is above the target,
						// the sleep instead grows by 1 ms per step up to that same cap.
						sleepTime = 20/(destVolumeLevel + 1);
					} else if (currentVolumeLevel >= destVolumeLevel){
						sleepTime += 1;
						if (sleepTime >= 20/(destVolumeLevel + 1)) {
							sleepTime = 20/(destVolumeLevel + 1);
						}
					}
				}
				// Wraps _degree so it stays within 1 to 360 after the increment.
				if (_degree >= 360) {
					_degree = _degree - 360;
				}
				_degree += 1;
				// postInvalidate rather than invalidate, because this runs off the UI thread.
				postInvalidate();
				try {
					Thread.currentThread().sleep(sleepTime);
				} catch (InterruptedException e) {

				}
			}
			// Clears rt, unless a newer thread holds it, so that the next setVolumeLevel starts a fresh thread.
			if (rt == this) {
				rt = null;
			}
			super.run();
		}
	}

}
