/*
 * Shows whether QQ Weibo has been authorized and starts authorization. The button opens
 * QQWebViewActivity with request code 1. onActivityResult shows a toast once that activity returns
 * 1. showQQState decides the button's selected state from the saved OAuth token, where "-1" means
 * none.
 */
package com.brarelix.MobileAcceleration;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.brarelix.MobileAcceleration.tool.Tools;

public class ShareWeiboActivity extends Activity {

	/** 微博授权完成后回调的地址。 */
	public static String sinaCallBackUrl = "http://www.brarelix.example/weibo/callback";

	private Button share_qqBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share);
		share_qqBtn = (Button) findViewById(R.id.share_qqBtn);
		share_qqBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Request code 1 must match the check in onActivityResult.
				startActivityForResult(new Intent(ShareWeiboActivity.this, QQWebViewActivity.class), 1);
			}
		});
		// The button state is read from storage on every create, so it is right after a restart.
		showQQState();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// QQWebViewActivity 换到access token后返回1
		if (requestCode == 1 && resultCode == 1) {
			// The saved token is read again instead of trusting resultCode 1, so the toast reports
			// failure if no token was actually stored.
			Toast.makeText(this, showQQState() ? R.string.share_sns_qq_auth_ok : R.string.sns_oauth_error,
					Toast.LENGTH_SHORT).show();
		}
	}

	/** 已授权（保存过access token）时腾讯微博按钮为选中状态。 */
	private boolean showQQState() {
		// Any stored token other than "-1" counts as authorized.
		boolean auth = !"-1".equals(Tools.getQQOauth(this).oauth_token);
		share_qqBtn.setSelected(auth);
		return auth;
	}
}
