package com.brarelix.MobileAcceleration;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

public class ShareWeiboActivity extends Activity {

	/** 微博授权完成后回调的地址。 */
	public static String sinaCallBackUrl = "http://www.brarelix.example/weibo/callback";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
	}
}
