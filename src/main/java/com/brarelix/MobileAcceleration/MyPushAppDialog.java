/*
 * Activity with two modes, chosen by the FLAG_FORCE_DOWNLOAD extra. With the extra set, it starts
 * a background download at once and finishes without showing anything: the fixed test link when
 * FLAG_FORCE_URL is 1, MyAppsHelper's URL otherwise. Without the extra, it shows the myappdialog
 * layout with close and download buttons. It also saves today's weekday under showappdialogday,
 * which MainActivity compares before opening it again.
 */
package com.brarelix.MobileAcceleration;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;

import com.brarelix.MobileAcceleration.tool.Tools;
import com.brarelix.MobileAcceleration.tool.Download;
import com.dravivik.BlowApp.suggesttools.MyAppsHelper;
import com.umeng.analytics.MobclickAgent;

import java.util.Date;

public class MyPushAppDialog extends Activity {

	public static String FLAG_FORCE_DOWNLOAD = "download app";
	public static String PUSH_APP_PACKAGENAME = "com.dragon.android.pandaspace";
	public static String FLAG_FORCE_URL = "download url";
	public static int NOTI_ID = 6402;
	private String MANAGER_URL = "http://ads.example/apps/admin/eam/downloadCount/135";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent msgInt = getIntent();
		if (msgInt != null && msgInt.getBooleanExtra(FLAG_FORCE_DOWNLOAD, false)) {
			// Read as an int that defaults to 0 when absent, so only an explicit 1 picks the test
			// download.
			int select = msgInt.getIntExtra(FLAG_FORCE_URL, 0);
			switch (select) {
				case 1:
					testload();
					break;
				default:
					MobclickAgent.onEvent(this, "baiduzhushou");
					downloadApp();
					break;
			}
			finish();
		} else {
			// The feature is requested before setContentView, as the platform requires.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.myappdialog);
			MobclickAgent.onEvent(this, "hutuitanchuangtongji");
			View view_close_dialog = findViewById(R.id.push_close);
			view_close_dialog.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					MobclickAgent.onEvent(getApplicationContext(),
							"baidu-close");
					finish();
				}
			});
			View view_download_app = findViewById(R.id.push_down);
			view_download_app.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					MobclickAgent.onEvent(MyPushAppDialog.this, "baiduzhushou");
					downloadApp();
					finish();
				}
			});
			int curDay = new Date().getDay();
			Tools.saveSprInt(this, "config", "showappdialogday", curDay);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back returns false without reaching the superclass, so the default back handling is
		// bypassed and the two buttons call finish.
		if (keyCode == KeyEvent.KEYCODE_BACK)
			return false;
		else
			return super.onKeyDown(keyCode, event);
	}

	/**
	 * Setting showmyappdialog first makes MainActivity.setPushMyapp cancel its notification on its
	 * next call; the download then runs in the background.
	 */
	private void downloadApp() {
		Tools.saveSprBoolean(getApplicationContext(), "config",
				"showmyappdialog", true);
		Download appDownload = new Download(getApplicationContext(), "91\u52a9\u624b", MyAppsHelper.mPushId, false);
		appDownload.execute(new String[] { MyAppsHelper.mPushUrl });
	}

	// 测试下载
	private void testload() {
		Download appDownload = new Download(getApplicationContext(), "9\u6e38\u7cbe\u54c1\u6e38\u620f\u4e2d\u5fc3", NOTI_ID,false);
		appDownload.execute(new String[] { "http://ugame.uc.cn/index.php?action=Public&method=download&cid=7049&pid=2416" });
	}
}
