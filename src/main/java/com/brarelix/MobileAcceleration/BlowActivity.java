/*
 * Runs one process clean while a fan spins. onCreate adds a BlowerRotateView sized to the blower
 * bitmap and calls setVolumeLevel(0, BLOW_LEVEL) to start it. It then calls CleanMethods.doClean.
 * The CleanOver callback calls setVolumeLevel with the two levels swapped, records the blow
 * through Tools, and fills in the freed memory and the saved blow count. onDestroy ends the
 * rotation whether or not the clean has finished.
 */
package com.brarelix.MobileAcceleration;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brarelix.MobileAcceleration.data.AcceleratResault;
import com.brarelix.MobileAcceleration.data.CleanMethods;
import com.brarelix.MobileAcceleration.tool.Tools;
import com.brarelix.MobileAcceleration.view.BlowerRotateView;

/**
 * 摇一摇加速：风扇转动的同时清理进程，结果出来后风扇慢慢停下并显示释放的内存和摇一摇次数。
 */
public class BlowActivity extends Activity {

	/**
	 * The same level is used three times: as the target when the fan starts, as the start level
	 * when it stops, and as the value passed to Tools.addOffLineBlowInfo.
	 */
	private static final int BLOW_LEVEL = 3; // 摇一摇的挡位
	private BlowerRotateView rotateView;
	private TextView blowResult;
	private TextView blowCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to run before setContentView, which is why it comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.blow);
		blowResult = (TextView) findViewById(R.id.blow_result);
		blowCount = (TextView) findViewById(R.id.blow_count);
		Bitmap blower = BitmapFactory.decodeResource(getResources(), R.drawable.blower);
		rotateView = new BlowerRotateView(this, blower);
		((FrameLayout) findViewById(R.id.blow_fan)).addView(rotateView, blower.getWidth(), blower.getHeight());
		// The fan starts before doClean so that it turns for the whole clean.
		rotateView.setVolumeLevel(0, BLOW_LEVEL);
		new CleanMethods(this, new CleanMethods.CleanOver() {
			@Override
			public void showCleanResult(AcceleratResault acceleratResult) {
				rotateView.setVolumeLevel(BLOW_LEVEL, 0);
				Tools.addOffLineBlowInfo(BlowActivity.this, BLOW_LEVEL);
				// A null result leaves the result text as the layout set it, but the blow count
				// below is still refreshed.
				if (acceleratResult != null) {
					blowResult.setText(getString(R.string.blow_result_lable1) + acceleratResult.cleanMemory + getString(R.string.blow_result_lable2));
				}
				blowCount.setText(getString(R.string.blow_count_lable) + Tools.getSavedBlowCount(BlowActivity.this));
			}
		}).doClean();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the view's rotation so that it does not keep running after the screen is gone.
		rotateView.endRotate();
	}
}
