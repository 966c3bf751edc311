/*
 * Fills the whole screen, which has no title bar, with a single TextView showing a fixed label.
 */
package com.brarelix.MobileAcceleration;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

/**
 * 应用推荐墙：原为广告服务的应用墙，这里是替身，只说明自己是替身，不联网。
 */
public class MyAppActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText("应用推荐墙（广告服务应用墙的替身）");
		setContentView(text);
	}
}
