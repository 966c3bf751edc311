/*
 * Keeps a small acceleration ball on screen above other apps as a window of its own. onCreate
 * sizes and places the FloatView, then adds it through WindowManager. A tap runs
 * CleanMethods.doClean, and the result is shown in a toast. The static isCleanning flag is shared
 * with FloatView and stays true from the tap until the callback arrives. onDestroy clears the
 * view's watchmemory flag and removes the window.
 */
package com.brarelix.MobileAcceleration;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Toast;

import com.brarelix.MobileAcceleration.data.AcceleratResault;
import com.brarelix.MobileAcceleration.data.CleanMethods;
import com.brarelix.MobileAcceleration.tool.Tools;
import com.brarelix.MobileAcceleration.view.FloatView;

public class FloatAccelerateService extends Service {

	/** 一键加速进行中时为true，FloatView在此期间不响应触摸。 */
	public static boolean isCleanning = false;

	private WindowManager wm;
	private WindowManager.LayoutParams wmParams;
	private FloatView floatView;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		// 悬浮窗口显示在其他应用之上，从屏幕左上角计算位置
		wmParams = new WindowManager.LayoutParams();
		// TYPE_PHONE puts the window above ordinary app windows.
		wmParams.type = WindowManager.LayoutParams.TYPE_PHONE;
		wmParams.format = PixelFormat.RGBA_8888;
		// FLAG_NOT_FOCUSABLE keeps key input going to the app underneath while the ball is shown.
		wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		wmParams.gravity = Gravity.LEFT | Gravity.TOP;
		// The window is a square whose side is the intrinsic width of the accbg drawable.
		wmParams.width = getResources().getDrawable(R.drawable.accbg).getIntrinsicWidth();
		wmParams.height = wmParams.width;
		wmParams.x = 0;
		// Starts at the left edge, one third of the way down the screen. For example, on an
		// 800-pixel-tall display y is 266.
		wmParams.y = getResources().getDisplayMetrics().heightPixels / 3;
		floatView = new FloatView(getApplicationContext(), wmParams, new FloatView.MyClickListener() {
			@Override
			public void myOnclick() {
				// Set before doClean starts, so a second tap during the clean is ignored.
				isCleanning = true;
				new CleanMethods(FloatAccelerateService.this, new CleanMethods.CleanOver() {
					@Override
					public void showCleanResult(AcceleratResault acceleratResult) {
						// Cleared before the null check, so a failed clean also unblocks the ball.
						isCleanning = false;
						if (acceleratResult != null) {
							Toast.makeText(getApplicationContext(),
									Tools.string(getString(R.string.clear_memory) + acceleratResult.cleanMemory, getString(R.string.history_memory_unit)) + "  "
											+ Tools.string(getString(R.string.clear_progress) + acceleratResult.proCount + getString(R.string.clear_num)),
									Toast.LENGTH_LONG).show();
						}
					}
				}).doClean();
			}
		});
		wm.addView(floatView, wmParams);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The flag is turned off before the view is removed, so the memory watching stops along
		// with the window.
		floatView.watchmemory = false;
		wm.removeView(floatView);
	}
}
