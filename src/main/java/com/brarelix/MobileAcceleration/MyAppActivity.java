package com.brarelix.MobileAcceleration;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

public class MyAppActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
	}
}
