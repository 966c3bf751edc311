/*
 * Floating overlay icon positioned through WindowManager. Dragging moves it; releasing snaps it to
 * the left or right screen edge. A release within 100 ms of the press counts as a tap: it calls
 * the listener and shows a rotating ring while FloatAccelerateService.isCleanning is true, then
 * snaps. A MemoryWatchingThread polls memory every 3 s and sets level, the row of bitmaps.
 * bitmap_state picks the column: 0 centre, used while dragging; 1 left; 2 right; 3 after a tap.
 * Drawing, touch handling and the two worker threads all read and write these fields.
 */
package com.brarelix.MobileAcceleration.view;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.brarelix.MobileAcceleration.FloatAccelerateService;
import com.brarelix.MobileAcceleration.R;
import com.brarelix.MobileAcceleration.tool.Tools;

import java.util.Date;

public class FloatView extends View {
	

	/**
	 * The same LayoutParams object the caller passed in; updateViewPosition changes its x and y in
	 * place.
	 */
	private WindowManager.LayoutParams wmParams;
	// 此wmParams为获取的全局变量，用以保存悬浮窗口的属性

	private WindowManager wm = (WindowManager) getContext()
			.getApplicationContext().getSystemService(
					Context.WINDOW_SERVICE);

	private float mTouchStartX; // 按下时的x坐标
	private float mTouchStartY;
	private float x;// 当前的x坐标
	private float y;
	/**
	 * Set true when the watcher thread starts; setting it false ends the loop after the current 3
	 * s sleep.
	 */
	public boolean watchmemory;
	private int level; // 0代表普通等级，1代表进程过多
	/**
	 * Set to 12 by a tap. While level is 0, each high-memory poll uses one count, so the icon
	 * cannot turn high for 12 polls, about 36 s.
	 */
	private int notChangeCount; // 最近还有其他进程在运行避免按键后马上就检测到的进程过多，而执行优化
	/**
	 * Millisecond timestamps of the last press and release, compared to tell a tap from a drag.
	 */
	long downTime = 0;
	long uptime = 0;
	private Context context;
	private MyClickListener myClickListener; // 自定义一个接口
	private int screenWidth;
	private float scaled;
	private Paint paint;
	private Paint paintAcc;
	private int screenHeight;
	/**
	 * Column index into bitmaps, 0 to 3, also deciding where onDraw places the bitmap.
	 */
	private int bitmap_state; 
	private Bitmap[][] bitmaps;
	private Bitmap normalBg;
	private Bitmap highBg;
	private Bitmap accBg;
	private Bitmap accBg1;

	private Bitmap leftNormalBg;
	private Bitmap rightNormalBg;
	private Bitmap leftHighlBg;
	private Bitmap rightHighlBg;
	
	private Bitmap normalaccbg;
	private Bitmap highaccbg;

	private ActivityManager am;
	/**
	 * Built during construction, so it is tied to the constructing thread's Looper. Message 0
	 * carries the release point as an int array {x, y} and snaps the view to the nearer edge.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0: {
				int[] position = (int[]) msg.obj;
				if (position[0] < screenWidth / 2) {
					bitmap_state = 1;
					updateViewPosition(0, position[1]);
				} else if (position[0] >= screenWidth / 2) {
					bitmap_state = 2;
					updateViewPosition(screenWidth, position[1]);
				}
				invalidate();
				break;
			}

			default:
				break;
			}
		}

	};

	public FloatView(Context context, WindowManager.LayoutParams wmParams,
			MyClickListener myClickListener) {
		super(context);

		this.wmParams = wmParams;
		this.context = context;
		this.myClickListener = myClickListener;

		am = ((ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE));
		paint = new Paint();
		paintAcc = new Paint(); 
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		scaled = getResources().getDisplayMetrics().scaledDensity;
		// The starting side follows the initial window x; with a 1080 px screen, x below 540
		// starts on the left.
		if (wmParams.x < screenWidth / 2) {
			bitmap_state = 1;
		} else if (wmParams.x >= screenWidth / 2) {
			bitmap_state = 2;
		}
		bitmaps = new Bitmap[2][4]; 
		// 2个等级（正常、过多进程）各4个位置（中、左、右、加速后）
		normalBg = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.normalbg);
		highBg = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.highbg);
		leftNormalBg = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.leftnormalbg);
		leftHighlBg = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.lefthighlbg);
		rightNormalBg = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.rightnormalbg);
		rightHighlBg = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.righthighlbg);
		accBg = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.accbg);
		accBg1 = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.accbg1);
		normalaccbg = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.normalaccbg); 
		highaccbg = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.highaccbg); 

		bitmaps[0][0] = normalBg;
		bitmaps[0][1] = leftNormalBg;
		bitmaps[0][2] = rightNormalBg;
		bitmaps[0][3] = normalaccbg;
		bitmaps[1][0] = highBg;
		bitmaps[1][1] = leftHighlBg;
		bitmaps[1][2] = rightHighlBg;
		bitmaps[1][3] = highaccbg;
    
		// The watcher runs from construction until watchmemory is cleared.
		new MemoryWatchingThread().start();
	}

	public boolean onTouchEvent(MotionEvent event) {

		// While cleaning is in progress, every touch is ignored but still consumed.
		if (FloatAccelerateService.isCleanning == false) { //不在一键加速过程中时才响应触摸
			// A fresh array for each event, because the tap's worker thread keeps a reference to
			// it after this call returns.
			int[] position = new int[2]; 
			switch (event.getAction()) {

			case MotionEvent.ACTION_DOWN: {
				downTime = new Date().getTime(); // FloatViewon ACTION_DOWN时触发 
				// 获取相对View的坐标，即以此View左上角为原点
				mTouchStartX = event.getX();
				mTouchStartY = event.getY(); 
				break;
			}

			case MotionEvent.ACTION_MOVE:
				// Switches to the centre bitmap only once, on the first move of a drag.
				if (bitmap_state != 0) {
					bitmap_state = 0;
					invalidate();
				}
				Tools.LogD("FloatView on ACTION_MOVE x:" + event.getRawX());
				Tools.LogD("FloatView on ACTION_MOVE y:" + event.getRawY());

				// The finger point is lifted by 25 scaled pixels; with scaledDensity 2 the view
				// centre sits 50 px above the finger.
				updateViewPosition(event.getRawX(), event.getRawY() - 
						25 * scaled);
				break;
			case MotionEvent.ACTION_UP: {
				uptime = new Date().getTime();
				// 抬起时根据位置贴靠到屏幕左边或右边

				int uplocatedX = (int) event.getRawX();
				int uplocatedY = (int) event.getRawY() - 
						(int) (25 * scaled);

				position[0] = uplocatedX; 
				position[1] = uplocatedY; 
				Tools.LogD("FloatView on ACTION_UP x:" + uplocatedX);
				Tools.LogD("FloatView on ACTION_UP y:" + uplocatedY);
				// 按下时间很短视为点击
				if (uptime - downTime < 100) {
					notChangeCount = 12;
					myClickListener.myOnclick();
					bitmap_state = 3;
					// Restarting at 0 makes onDraw replay the fading ring from its first frame.
					accBgRoateDegree = 0;
					
					// 加速过程中持续重绘，结束后贴边
					new Thread(new Runnable() {
						// Redraws every 10 ms while cleaning lasts, then hands the release point
						// to mHandler so the snap runs on the UI thread. If cleaning has already
						// ended, it snaps at once.
						public void run() { // 要耗费一点时间的工作
							while (FloatAccelerateService.isCleanning) {
								// 执行子线程的工作，更新UI
								postInvalidate();
								try {
									Thread.currentThread().sleep(10);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							Message message = mHandler.obtainMessage();
							message.obj = position; 
							message.what = 0;
							mHandler.sendMessage(message);
						}
					}).start();

				} else {
					// Held presses snap immediately, using the same half-screen split as the
					// handler.
					if (uplocatedX < screenWidth / 2) {
						bitmap_state = 1;
						updateViewPosition(0, uplocatedY);
					} else if (uplocatedX >= screenWidth / 2) {
						bitmap_state = 2;
						updateViewPosition(screenWidth, uplocatedY);
					}
					invalidate();
					mTouchStartY = mTouchStartX = 0;
				}

				break;
			}
			default:
				break;
			}
		}
 
		// Always true, so this view keeps receiving the rest of each gesture.
		return true;
	}

	// 当点击此悬浮窗口进行查看内存时时，需触发点击监听
	public interface MyClickListener {
		void myOnclick();
	}

	private void updateViewPosition(float x, float y) {
		// Offsets by half the view size; x = 0 with a view 100 px wide gives wmParams.x = -50.
		wmParams.x = (int) x - this.getWidth() / 2;
		wmParams.y = (int) y - this.getHeight() / 2;
		wm.updateViewLayout(this, wmParams);
	}
 
	/**
	 * Advanced by 30 on each frame drawn during cleaning, and never reset until the next tap.
	 */
	private int accBgRoateDegree; 

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		//单独画进程加速背景
		if (FloatAccelerateService.isCleanning) {  
			//进程加速外圈旋转背景
			if (accBgRoateDegree < 360) {
				canvas.save();
				accBgRoateDegree += 30;
				canvas.rotate(accBgRoateDegree, canvas.getWidth() / 2, canvas.getHeight() / 2);   
				paintAcc.setAlpha(Math.max(0, 255 - (int)((accBgRoateDegree / 180.0f) * 255)));
				canvas.drawBitmap(accBg1, (canvas.getWidth() - accBg1.getWidth()) / 2,  
						(canvas.getHeight() - accBg1.getHeight()) / 2, paintAcc);
				canvas.restore();
				
				//进程加速图标
				canvas.drawBitmap(bitmaps[level][bitmap_state], (canvas.getWidth() - bitmaps[level][bitmap_state]
						.getWidth()) / 2, (canvas.getHeight() - bitmaps[level][bitmap_state].getHeight()) / 2, paint);
			} else if (accBgRoateDegree >= 360) {
				
				canvas.save();
				accBgRoateDegree += 30;
				canvas.rotate(accBgRoateDegree, canvas.getWidth() / 2, canvas.getHeight() / 2);  
				canvas.drawBitmap(accBg, (canvas.getWidth() - accBg.getWidth()) / 2, 
						(canvas.getHeight() - accBg.getHeight()) / 2, paint);
				canvas.restore();
				
				//进程加速图标
				canvas.drawBitmap(bitmaps[level][bitmap_state], (canvas.getWidth() - bitmaps[level][bitmap_state]
						.getWidth()) / 2, (canvas.getHeight() - bitmaps[level][bitmap_state].getHeight()) / 2, paint);
			}
		}
		
 
		// 然后按左、右、中间位置分别画
		if (bitmap_state == 1) {  
			// 贴左边
			canvas.drawBitmap(bitmaps[level][bitmap_state], 0, (canvas.getHeight() - bitmaps[level][bitmap_state]
					.getHeight()) / 2, paint); 
		} else if (bitmap_state == 2) { 
			// 贴右边
			canvas.drawBitmap(bitmaps[level][bitmap_state], canvas.getWidth() - bitmaps[level][bitmap_state].getWidth(),
					(canvas.getHeight() - bitmaps[level][bitmap_state].getHeight()) / 2, paint);
		} else { // 默认中间
			// States 0 and 3 are both centred in the view.
			canvas.drawBitmap(bitmaps[level][bitmap_state], (canvas.getWidth() - bitmaps[level][bitmap_state]
					.getWidth()) / 2, (canvas.getHeight() - bitmaps[level][bitmap_state]
					.getHeight()) / 2, paint);
		} 
		
	}

	class MemoryWatchingThread extends Thread { // 自动监测内存比例线程

		@Override
		public void run() {
			super.run();
			watchmemory = true;
			while (watchmemory) {

				try {
					Thread.currentThread().sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace(); 
				}
				
				// The shift divides the byte count by 1,048,576. The percentage below needs both
				// values in the same unit.
				int totalMemory = (int) (Tools.getTotalMemory() >> 20);
				int freeMemory = Tools.getNowAvailMemory(am);
				
				// Float division: 2048 total and 512 free give 0.75, which counts as high. A total
				// of 0 yields NaN or infinity, and NaN matches neither branch.
				float usedMemory = totalMemory - freeMemory;
				float percent = usedMemory / totalMemory;
				if (percent >= 0.7f) { // 已用内存比例大于等于70%
					// 可用RAM比例过小
					if (level == 0) {
						// Going high waits for the countdown started by a tap.
						if (notChangeCount == 0) {
							level = 1;
							postInvalidate();
						} else {
							notChangeCount--;
						}
					}
				} else if (percent < 0.7f) {
					// Dropping below 70% restores the normal level at once, with no countdown.
					if (level == 1) {
						level = 0;
						postInvalidate();
					}
				}
			}
		}
	}

}
