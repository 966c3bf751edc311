/*
 * Shows the about screen without a title bar and turns two text labels into links: tapping either
 * one hands a fixed web address to whatever app handles ACTION_VIEW, usually a browser.
 */
package com.brarelix.MobileAcceleration;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

public class AboutActivity extends Activity implements OnClickListener {
	private TextView about_qq;
	private TextView about_sina;
	private ProgressBar about_roundprogress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The title-bar feature must be requested before any content view is set, so this call
		// comes ahead of setContentView; moving it later makes the framework throw.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.about);
		findViews();
	}

	private void findViews() {
		about_sina = (TextView) findViewById(R.id.about_sina);
		about_qq = (TextView) findViewById(R.id.about_qq);

		about_sina.setOnClickListener(this);
		about_qq.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Both labels share this activity as their listener, so the view id decides which address
		// opens; other ids do nothing.
		switch (v.getId()) {
		case R.id.about_sina:
			Uri sinaUri = Uri.parse("http://weibo.com/u/1234567890");
			Intent sinaIntent = new Intent(Intent.ACTION_VIEW, sinaUri);
			startActivity(sinaIntent);
			break;
		case R.id.about_qq:
			Uri qqUri = Uri.parse("http://t.qq.com/example_user");
			Intent qqIntent = new Intent(Intent.ACTION_VIEW, qqUri);
			startActivity(qqIntent);
			break;
		}
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				about_roundprogress.setVisibility(View.VISIBLE);
				break;
			case 2:
				about_roundprogress.setVisibility(View.GONE);
				break;
			}
		}
	};

}
