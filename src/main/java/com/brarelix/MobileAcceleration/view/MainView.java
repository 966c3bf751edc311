/*
 * Draws an outer picture spinning around the view's center and, while running, two halves of a
 * lightning picture that flicker at random. startRotate starts a background thread that requests a
 * redraw every 50 ms, and each onDraw turns the picture a further perDegree. readyToStopRotate
 * ends that loop and starts a wind-down over the given time, in which addDegree first grows and
 * then shrinks. The thread and onDraw share running, stoppingTime and addDegree through volatile
 * fields.
 */
package com.brarelix.MobileAcceleration.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

import com.brarelix.MobileAcceleration.R;

import java.util.Random;

public class MainView extends FrameLayout implements RotateListener {
	private Bitmap lightingleftPic;
	private Bitmap lightingrightPic;
	private Bitmap lightoutPic;
	private volatile boolean running = false;
	private volatile long stoppingTime = 0;
	private int perDegree = 20;
	/**
	 * Extra offset applied during the wind-down; the background thread writes it and onDraw reads
	 * it.
	 */
	private volatile int addDegree = 0;
	private int degree = 0;

	 public MainView(Context context) {
	        super(context);
	        init(context, null, 0);
	    }

	    public MainView(Context context, AttributeSet attrs) {
	        super(context, attrs);
	        init(context, attrs, 0);
	    }

	    public MainView(Context context, AttributeSet attrs, int defStyle) {
	        super(context, attrs, defStyle);
	        init(context, attrs, defStyle);
	    }

		private void init(Context context, AttributeSet attrs, int defStyle) {
			// A FrameLayout skips onDraw unless told otherwise; this view draws its own pictures.
			setWillNotDraw(false);
			Drawable d = context.getResources().getDrawable(R.drawable.lightin);
			d = context.getResources().getDrawable(R.drawable.lightout);
			// Only bitmap-backed drawables are kept; otherwise the field stays null and onDraw
			// skips that picture.
			if (d != null && d instanceof BitmapDrawable) {
				BitmapDrawable bd = (BitmapDrawable) d;
				lightoutPic = bd.getBitmap();
			}

			d = context.getResources().getDrawable(R.drawable.lightningleft);
			if (d != null && d instanceof BitmapDrawable) {
				BitmapDrawable bd = (BitmapDrawable) d;
				lightingleftPic = bd.getBitmap();
			}
			
			d = context.getResources().getDrawable(R.drawable.lightningright);
			if (d != null && d instanceof BitmapDrawable) {
				BitmapDrawable bd = (BitmapDrawable) d;
				lightingrightPic = bd.getBitmap();
			}
		}
		

		@Override
		public void startRotate() {
			running = true;
			new Thread() {
				public void run() {
					Log.v("thread", "start");
					while (running) {
						postInvalidate();
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// speed up for the first half of the stopping time, then slow down
					long time = 0;
					// The wind-down runs in 100 ms steps: a stoppingTime of 1000 gives five steps
					// of +20 and then five of -40, a net change of -100. stopRotate zeroes
					// stoppingTime, so both loops end at their next check.
					while (time < stoppingTime / 2) {
						time += 100;
						addDegree += 20;
						postInvalidate();
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					while (time < stoppingTime) {
						time += 100;
						addDegree -= 40;
						postInvalidate();
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					Log.v("thread", "end");
				};
			}.start();
		}
		
		@Override
		protected void onDetachedFromWindow() {
			super.onDetachedFromWindow();
			running = false;
		}

		@Override
		public void readyToStopRotate(long time) {
			// Ending the first loop hands the thread over to the wind-down, which lasts this many
			// milliseconds.
			running = false;
			stoppingTime = time;
		}

		@Override
		public void stopRotate() {
			stoppingTime = 0;
		}
		
		@Override
		public void recycleBitmap() {
		}
		
	@Override
	protected void onDraw(Canvas canvas) {
		long time = System.currentTimeMillis();
		float cx = getMeasuredWidth() / 2f;
		float cy = getMeasuredHeight() / 2f;
		float x;
		float y;
		Paint paint;
		if (lightoutPic != null) {
			paint = new Paint();
			x = cx - lightoutPic.getWidth() / 2f;
			y = cy - lightoutPic.getHeight() / 2f;
			// Rotate, draw, then rotate back so later drawing stays upright; degree 20 with
			// perDegree 20 and no addDegree gives 400 % 360 = 40 degrees.
			canvas.rotate((degree * perDegree + addDegree) % 360, cx, cy);
			canvas.drawBitmap(lightoutPic, x, y, paint);
			canvas.rotate(-(degree * perDegree + addDegree) % 360, cx, cy);
			Log.v("out", "out draw");
			degree++;
		}
		// The lightning shows only while running, and each half has a two-in-three chance per
		// frame, which makes it flicker; the left half ends at the center and the right half
		// starts there.
		if (lightingleftPic != null && lightingrightPic!=null && running) {
			Random ran = new Random();
			if (ran.nextInt(3) > 0) {
				paint = new Paint();
				x = cx - lightingleftPic.getWidth();
				y = cy - lightingleftPic.getHeight() / 2f;
				canvas.drawBitmap(lightingleftPic, x, y, paint);
				Log.v("ing", "ing draw");
			}
			if (ran.nextInt(3) > 0) {
				paint = new Paint();
				x = cx;
				y = cy - lightingrightPic.getHeight() / 2f;
				canvas.drawBitmap(lightingrightPic, x, y, paint);
				Log.v("ing", "ing draw");
			}
		}
		
			Log.v("draw", "" + (System.currentTimeMillis() - time));
	}


}
