/*
 * Runs the settings screen over the screenshot that MainActivity saved at SCREENSHOT_PATH. Each
 * entry id opens one activity through onClick. Two check boxes save their state with Tools, then
 * start or stop FloatAccelerateService or BlowService. Umeng session tracking is paired in
 * onResume and onPause.
 */
package com.brarelix.MobileAcceleration;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.brarelix.MobileAcceleration.config.Constants;
import com.brarelix.MobileAcceleration.tool.Tools;
import com.umeng.analytics.MobclickAgent;

/**
 * 设置：背景是主界面打开设置前保存的截屏。
 */
public class SettingActivity extends Activity implements OnClickListener,
		CompoundButton.OnCheckedChangeListener {

	private CheckBox setting_float;
	private CheckBox setting_blow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		getWindow().setBackgroundDrawable(Drawable.createFromPath(MainActivity.SCREENSHOT_PATH));

		// To add an entry, put its id here and add a matching case in onClick.
		int[] ids = { R.id.setting_history, R.id.setting_autosetting, R.id.setting_boot, R.id.setting_netacc,
				R.id.setting_shop, R.id.setting_share, R.id.setting_about };
		for (int id : ids) {
			findViewById(id).setOnClickListener(this);
		}

		setting_float = (CheckBox) findViewById(R.id.setting_float);
		// The float flag is saved as the text "show" or "noshow". Any other value, or no value,
		// leaves the box unchecked.
		setting_float.setChecked("show".equals(Tools.getSprStr(this, Constants.configSPName, Constants.ISFLOATSHOW, "noshow")));
		// The listener is attached after setChecked, so restoring the saved state neither writes
		// it back nor starts a service.
		setting_float.setOnCheckedChangeListener(this);

		setting_blow = (CheckBox) findViewById(R.id.setting_blow);
		// The blow flag is saved as a boolean and defaults to off.
		setting_blow.setChecked(Tools.getSprBoolean(this, Constants.configSPName, Constants.ISBLOWOPEN, false));
		setting_blow.setOnCheckedChangeListener(this);
	}

	@Override
	public void onClick(View v) {
		Class<?> target = null;
		switch (v.getId()) {
		case R.id.setting_history:
			target = AccelerateHistoryActivity.class;
			break;
		case R.id.setting_autosetting:
			target = SettingAutoAccelerateActivity.class;
			break;
		case R.id.setting_boot:
			target = AccelerateBootActivity.class;
			break;
		case R.id.setting_netacc:
			target = NetAccActivity.class;
			break;
		case R.id.setting_shop:
			target = ShopActivity.class;
			break;
		case R.id.setting_share:
			target = ShareWeiboActivity.class;
			break;
		case R.id.setting_about:
			target = AboutActivity.class;
			break;
		}
		startActivity(new Intent(this, target));
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.setting_float:
			// 悬浮加速球：主界面启动时读取isfloatshow
			Tools.saveSprStr(this, Constants.configSPName, Constants.ISFLOATSHOW, isChecked ? "show" : "noshow");
			Intent floatIntent = new Intent(this, FloatAccelerateService.class);
			// Starting or stopping the service right away makes the ball follow the box now. The
			// saved string covers later launches.
			if (isChecked) {
				startService(floatIntent);
			} else {
				stopService(floatIntent);
			}
			break;
		case R.id.setting_blow:
			// 摇一摇加速
			Tools.saveSprBoolean(this, Constants.configSPName, Constants.ISBLOWOPEN, isChecked);
			Intent blowIntent = new Intent(this, BlowService.class);
			if (isChecked) {
				// BlowService runs only while the box is checked.
				startService(blowIntent);
			} else {
				stopService(blowIntent);
			}
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// MobclickAgent.onResume and onPause must be called as a pair for each screen.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
