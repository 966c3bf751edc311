/*
 * Main screen of the accelerator. onCreate either finishes at once when RoateAdsHelper.downloadApp
 * reports success, or it moves the storage paths under the app's files directory, creates those
 * folders, restarts the floating service when the saved flag asks for it, and calls mainMethod.
 * mainMethod loads a theme into a RotateListener, wires the setting, manager and close buttons,
 * and starts a clean. The clean's callback feeds showResult, which records the result in history,
 * fills the result panel and stops the rotation. The static activity and path fields are shared
 * with other classes, and the lifecycle hooks tie analytics and the ads helper to resume and
 * pause.
 */
package com.brarelix.MobileAcceleration;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.brarelix.MobileAcceleration.config.Config;
import com.brarelix.MobileAcceleration.data.AcceleratResault;
import com.brarelix.MobileAcceleration.data.CleanMethods;
import com.brarelix.MobileAcceleration.data.DBReadHistory;
import com.brarelix.MobileAcceleration.data.ThemeLoader;
import com.brarelix.MobileAcceleration.data.ThemeManager;
import com.brarelix.MobileAcceleration.tool.Accelerate;
import com.brarelix.MobileAcceleration.tool.Desktop;
import com.brarelix.MobileAcceleration.tool.Download;
import com.brarelix.MobileAcceleration.tool.Tools;
import com.brarelix.MobileAcceleration.view.MainView;
import com.brarelix.MobileAcceleration.view.RotateListener;
import com.dravivik.BlowApp.suggesttools.MyAppsHelper;
import com.dravivik.BlowApp.suggesttools.RoateAdsHelper;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

public class MainActivity extends Activity implements OnClickListener {

	/**
	 * Set only on the onCreate branch that builds the screen, so after an early finish it stays
	 * null or still holds an earlier instance.
	 */
	public static Activity activity;
	/**
	 * These defaults are replaced in onCreate by paths built from getFilesDir(); code that reads
	 * them before that sees these fixed strings.
	 */
	public static String SCREENSHOT_PATH = "/data/data/com.brarelix.MobileAcceleration/files/cached.png";
	public static String THEME_PATH = "/data/data/com.brarelix.MobileAcceleration/files/Acceleration_themes_new/";
	public static String THEME_LOGO_PATH = "/data/data/com.brarelix.MobileAcceleration/files/Acceleration_themes_new/.nomedia/";
	public static String MY_APP_CACHE_PATH = "/data/data/com.brarelix.MobileAcceleration/files/Acceleration_cache/";
	/**
	 * Raised by showResult once a result has been shown; nothing in this class lowers it again.
	 */
	public static boolean cleanfinish=false;
	public static boolean isShotFinish=false;
	
	/**
	 * Passed to every ThemeLoader.loadTheme call and never changed here.
	 */
	private boolean umengflag = true;
	private String main_percent_unit;
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		}
	};

	public void onCreate(Bundle savedInstanceState) {
		// A window feature must be requested before any content is attached to the window, so this
		// runs first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		/* 友盟检查更新 */
		UmengUpdateAgent.setUpdateAutoPopup(true);
		// 设置仅在wifi下自动更新
		UmengUpdateAgent.setUpdateOnlyWifi(false);
		// 友盟检查升级
		UmengUpdateAgent.update(this);

		MobclickAgent.updateOnlineConfig(this);

		// On success the activity finishes and none of the setup below runs, so activity,
		// floatServiceIntent, scaled and the paths keep their prior values.
		boolean isDownloadSuccess = RoateAdsHelper.downloadApp(this);
		if (isDownloadSuccess) {
			finish();
		} else {
			activity = this;
			// showLauncherHelp uses this to scale its offsets; at scaledDensity 2.0 the offsets 17
			// and 88 become 34 and 176 pixels.
			scaled = getResources().getDisplayMetrics().scaledDensity;
			floatServiceIntent = new Intent(this, FloatAccelerateService.class);

			// Every path is rebuilt from the real files directory, so the folders below are
			// created wherever the system places this app's files.
			SCREENSHOT_PATH = getApplicationContext().getFilesDir().getAbsolutePath() + "/cached.png";
			THEME_PATH = getApplicationContext().getFilesDir().getAbsolutePath() + "/Acceleration_themes_new/";
			THEME_LOGO_PATH = getApplicationContext().getFilesDir().getAbsolutePath() + "/Acceleration_themes_new/.nomedia/";
			MY_APP_CACHE_PATH = getApplicationContext().getFilesDir().getAbsolutePath() + "/Acceleration_cache/";

			// mkdirs also creates missing parents, and its boolean result is ignored here.
			File file = new File(THEME_PATH);
			if(!file.exists()){
				file.mkdirs();
			}
			File file2 = new File(THEME_LOGO_PATH);
			if(!file2.exists()){
				file2.mkdirs();
			}
			File file3 = new File(MY_APP_CACHE_PATH);
			if(!file3.exists()){
				file3.mkdirs();
			}
			
			// 初始化

			String isfloatshow = Tools.getSprStr(this, "config", "isfloatshow", "noshow");
			// With the saved value "show" the service is stopped and then started, so a running
			// instance is restarted; the default "noshow" leaves it off.
			if (isfloatshow.equals("show")) {
				stopService(floatServiceIntent);
				activity.startService(floatServiceIntent);
			}

			// Read before mainMethod starts the clean, because showResult appends this unit to the
			// percentage.
			main_percent_unit = getString(R.string.main_percent_unit);
			MobclickAgent.setDefaultReportPolicy(this, 0);
			MobclickAgent.onError(this);
			mainMethod();
			Tools.LogD("MainActivity onCreate");
			// Set after mainMethod, so this background is the one in force when the screen first
			// shows.
			getWindow().setBackgroundDrawableResource(R.drawable.bg_main_half);
		}
	}

	private float scaled;
	/**
	 * Shows the help overlay only while the showmainhelp flag is false; onDestroy sets that flag.
	 * The pointer image is placed from the setting button's location on screen. If settingView is
	 * null, the location stays 0,0 and both margins become negative. Tapping anywhere on the
	 * overlay resets the window background and dismisses the dialog.
	 */
	private void showLauncherHelp() {
		boolean hasShowHelpView = Tools.getSprBoolean(this, "config", "showmainhelp", false);
		if (!hasShowHelpView) {
			// Darkens the window behind the full-screen dialog; the click handler below sets it
			// back to transparent, not to the half background set in onCreate.
			getWindow().setBackgroundDrawableResource(R.color.midtrans);
			alertDialog = new Dialog(this, R.style.Dialog_Fullscreen);
			View help_more = getLayoutInflater().inflate(R.layout.help_launcher, null);
			ImageView img_help_launcher = (ImageView) help_more.findViewById(R.id.img_help_launcher);
			int[] location = new int[2];
			if(settingView != null){
				settingView.getLocationOnScreen(location);
			}
			FrameLayout.LayoutParams llParams  = (FrameLayout.LayoutParams) img_help_launcher.getLayoutParams();
			// With the button at (300, 500) and scaledDensity 2, the left margin is 300 - 34 = 266
			// and the top margin is 500 - 176 = 324.
			llParams.setMargins(location[0] - (int)(17 * scaled), location[1] - (int)(88 * scaled), 0, 0);
			FrameLayout.LayoutParams lparams = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			lparams.gravity = Gravity.TOP;
			alertDialog.setContentView(help_more, lparams);
			help_more.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					MainActivity.this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
					MainActivity.this.alertDialog.dismiss();
				}
			});
			alertDialog.show();
		}
	}

	private LinearLayout mobile;
	private ViewGroup resultPanel;
	private View resultTitle;
	private TextView resultPercent;
	private TextView resultCache;
	private TextView resultBrowser;
	private TextView resultMemory;
	private RotateListener listener;
	private Intent floatServiceIntent;
	private int cache;

	/**
	 * Every view lookup below is guarded by a null or instanceof check, so a theme layout without
	 * one of these views only leaves that field null.
	 */
	public void mainMethod() {

		// 主题部分

		ThemeManager.readThemes(getApplicationContext());
		listener = ThemeLoader.loadTheme(this,ThemeManager.getCurThemeClassName(getApplicationContext()),umengflag);
		if (listener==null) {
			// If the current theme cannot be loaded, the fixed thunder theme class is used
			// instead.
			listener = ThemeLoader.loadTheme(this,"com.brarelix.Theme_thunder",umengflag);
		}
		
		View view = findViewById(R.id.mainview);
		// A MainView in the layout replaces the listener returned by the loader, so its rotation
		// is the one started here and stopped in showResult.
		if (view instanceof MainView && view != null) {
			listener = (MainView) view;
		}
		if (listener != null) {
			listener.startRotate();
		}

		settingView = findViewById(R.id.setting);
		if (settingView != null) {
			settingView.setOnClickListener(this);
		}

		View toMobileManagerView = findViewById(R.id.id_tomobilemanager);
		// The manager entry is hidden unless RoateAdsHelper.checkControl allows it, but its click
		// handler is still attached.
		if (toMobileManagerView != null && !RoateAdsHelper.checkControl(this)) {
			toMobileManagerView.setVisibility(View.GONE);
		}
		if (toMobileManagerView != null) {
			toMobileManagerView.setOnClickListener(this);
		}

		View closeView = findViewById(R.id.close);
		if (closeView != null) {
			closeView.setOnClickListener(this);
		}

		View mobileView = findViewById(R.id.mobile);
		// instanceof is false for null, so a missing view leaves the field null.
		if (mobileView instanceof LinearLayout) {
			mobile = (LinearLayout) mobileView;
		}
		View panelResultView = findViewById(R.id.panel_result);
		if (panelResultView instanceof ViewGroup) {
			resultPanel = (ViewGroup) panelResultView;
		}
		resultTitle = findViewById(R.id.result_title);
		View percentView = findViewById(R.id.result_percent);
		if (percentView instanceof TextView) {
			resultPercent = (TextView) percentView;
		}
		View cacheView = findViewById(R.id.result_cache);
		if (cacheView instanceof TextView) {
			resultCache = (TextView) cacheView;
		}
		View browserView = findViewById(R.id.result_browser);
		if (browserView instanceof TextView) {
			resultBrowser = (TextView) browserView;
		}
		View memoryView = findViewById(R.id.result_memory);
		if (memoryView instanceof TextView) {
			resultMemory = (TextView) memoryView;
		}
		// Runs only after all the result views are looked up, because the callback writes into
		// them.
		startClear();

		// On a run that finds no record of a shortcut, a launcher shortcut to this activity is
		// created, labelled with the app's label.
		if (!Config.hadCreateShortcut(getApplicationContext(), false)) {
			Config.createShortcutClicked(getApplicationContext());
			Intent intent = new Intent(this, MainActivity.class);
			Desktop.createShortcut(getApplicationContext(), (String) getApplicationInfo().loadLabel(getPackageManager()), intent, R.drawable.ic_launcher);
		}
		
		if (Config.isFirstLauncher(getApplicationContext())) {
			// 默认自动加速
			Accelerate.startAutoAccelerate(getApplicationContext(), false, 8, 0, 4, 15, "hour");
			Config.hadFirstLauncher(getApplicationContext());
		} else {
			if (Tools.getSprBoolean(getApplicationContext(), "config", "autoaccele", false)) {
				int hour = Config.getAutoAccelerateHour(getApplicationContext());
				int minutes = Config.getAutoAccelerateMinutes(getApplicationContext());
				int minFreq = Config.getIntervalMinutes(getApplicationContext());
				int hourFreq = Config.getIntervalHour(getApplicationContext());
				String freqtype = Config.getAutoAccelerateFreqType(getApplicationContext());
				// Rescheduling happens only when hour, minutes and hour interval are all set, that
				// is not -1; the minute interval is not checked. The old schedule is cancelled and
				// then started again with the stored values.
				if (hour != -1 && minutes != -1 && hourFreq != -1) {
					Accelerate.cancelAutoAccelerate(getApplicationContext(), false);
					Accelerate.startAutoAccelerate(getApplicationContext(), false, hour, minutes, hourFreq, minFreq, freqtype);
				}
			}
		}

	}

	private View settingView;

	/** 执行清理，完成后显示结果 */
	private void startClear() {
		// CleanMethods calls back through showResult when the clean is over.
		CleanMethods cleanMethods = new CleanMethods(this,new CleanMethods.CleanOver(){
			@Override
			public void showCleanResult(AcceleratResault acceleratResult) {
				showResult(acceleratResult);
			}
		});
		cleanMethods.doClean();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Tools.LogD("MainActivity onResume");
		MobclickAgent.onResume(this);
		// adsHelper is created in onStart, which always runs before onResume.
		adsHelper.setResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Tools.LogD("MainActivity onPause");
		MobclickAgent.onPause(this);
		adsHelper.setPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// listener is null if onCreate finished early or no theme could be loaded.
		if (listener != null) {
			listener.recycleBitmap();
		}
		Tools.LogD("MainActivity onDestroy");
		// Marks the help overlay as seen, so it no longer appears after the first run that reaches
		// onDestroy.
		Tools.saveSprBoolean(this, "config", "showmainhelp", true);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Tools.LogD("MainActivity onRestart");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Tools.LogD("MainActivity onStop");
		setNewMsg();
	}

	/**
	 * Stays null until showLauncherHelp actually builds the help dialog; onWindowFocusChanged uses
	 * this null check to decide whether to try the help.
	 */
	Dialog alertDialog;

	@Override
	protected void onStart() {
		super.onStart();
		Tools.LogD("MainActivity onStart");
		// A new helper is built on every start and replaces the one from the previous start.
		adsHelper = new RoateAdsHelper(this, 0);
		adsHelper.setActivity(this);
		adsHelper.getUmMark();
		adsHelper.refreshPushMsg();
	}

	RoateAdsHelper adsHelper;

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Waiting for window focus means the views are laid out, so getLocationOnScreen returns
		// the button's real position. When the help was seen before, no dialog is made, and each
		// focus gain re-reads the flag and returns.
		if (hasFocus) {
			if (alertDialog == null) {
				showLauncherHelp();
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
			case R.id.id_tomobilemanager:
				toPushAppActivity();
				break;
			case R.id.setting:
				// The setting screen opens only when the screenshot was written; otherwise a short
				// toast appears and nothing else happens.
				boolean shotSaved = screenShot(this, SCREENSHOT_PATH);//判断屏幕截屏是否执行成功
				if (shotSaved) {
					toSettingActivity();
					Tools.saveSprBoolean(activity, "config", "new_setting", true);//新的设置显示进入标志位设为true
				} else {
					Toast.makeText(this, getString(R.string.clear_step_up_lable),Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.close:
				finish();
				break;

			default:
				break;
			}
		}
	}

	private void toPushAppActivity() {
		MobclickAgent.onEvent(this, "anniudianjicishu");
		Intent intent = new Intent(this, MyAppActivity.class);
		startActivity(intent);
	}

	private void toSettingActivity() {
		Intent intent = new Intent(this, SettingActivity.class);
		startActivity(intent);
	}

	/**
	 * Takes the decor view's drawing cache and writes it to filePath as a JPEG at quality 90. It
	 * returns true once the image is written, false on an exception, and the value of isShotFinish
	 * when no bitmap was available.
	 */
	public static boolean screenShot(Activity activity,String filePath) {
		View view = activity.getWindow().getDecorView();
		view.setDrawingCacheEnabled(true);
		view.buildDrawingCache();
		Bitmap bitmap = view.getDrawingCache();
		BitmapFactory.Options options = new BitmapFactory.Options();  
		options.inSampleSize = 1;

		File myCaptureFile = new File(filePath);
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(myCaptureFile);
			if(fos != null && bitmap != null){
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
				fos.flush();
				fos.close();
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			// Closes the stream on every path and swallows any error from the close.
			try { if (fos != null) fos.close(); } catch (Exception e2) { }
		}
		// Reached only when the bitmap was null, because both other paths return from inside the
		// try.
		view.destroyDrawingCache();// 将该view的缓存从缓存队列中删除，当下次请求绘图缓存时需要重新进行绘制生成。
		return isShotFinish;
	}

	/** 这里显示清理后的结果 */
	private void showResult(AcceleratResault acceleratResult) {

		// If the result or any required view is missing, the whole display is skipped, including
		// the history insert; setNewMsg runs in either case.
		if (acceleratResult != null && listener != null && resultPanel != null && resultPercent != null
				&& resultCache != null && resultBrowser != null
				&& resultMemory != null) {

			if (acceleratResult != null) {
				// Each result gets its own database helper, which is closed right away; a failing
				// close is only logged.
				DBReadHistory db = new DBReadHistory(getApplicationContext());
				db.insert(acceleratResult);
				try {
					db.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// For proCount 12 this is the clear_progress text, then 12, then the clear_num text;
			// the two memory lines append their value and "M", for example 256M.
			String proCountStr = getString(R.string.clear_progress) + acceleratResult.proCount + getString(R.string.clear_num);
			String memoryStr = getString(R.string.clear_memory) + acceleratResult.cleanMemory + "M";
			String availMemoryStr = getString(R.string.now_menory) + acceleratResult.availMemory + "M";

			if (mobile != null) {
				mobile.setVisibility(View.GONE);
			}

			if (resultTitle instanceof TextView) {
				((TextView) resultTitle).setText(R.string.main_title);
			}

			resultPanel.setVisibility(View.VISIBLE);
			resultPercent.setText(Tools.string(String.valueOf(acceleratResult.percent), main_percent_unit));

			if (cache < 2048) {
				resultCache.setText(proCountStr);
			} else {
				resultCache.setText(proCountStr);
			}

			resultBrowser.setText(memoryStr);
			resultMemory.setText(availMemoryStr);

			// The rotation is stopped only after every view is filled, and cleanfinish is raised
			// last.
			listener.readyToStopRotate(0L);// 准备停止
			listener.stopRotate();// 停止旋转
			cleanfinish=true;//清理完成标志位
		}
		setNewMsg();
	}
	
	private void setNewMsg() {
	}

	/**
	 * Posts or cancels notification 6530 for PUSH_APP_PACKAGENAME. Because && binds tighter than
	 * ||, the package-mark check only qualifies the second version check. If that app is
	 * installed, the flag is saved and the notification cancelled. Otherwise the flag is cleared,
	 * an auto-cancel notification that opens MyPushAppDialog in forced-download mode is posted,
	 * the suggest overlay is added, and the dialog itself may be started.
	 */
	@SuppressWarnings("unused")
	private void setPushMyapp() {
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		boolean installed = Tools.getSprBoolean(getApplicationContext(),
				"config", "showmyappdialog", false);
		
		if (installed || MyAppsHelper.checkHideVersion(this,"version_91_control")
		|| MyAppsHelper.checkHideVersion(this, "pkg_version_control")
		&&MyAppsHelper.checkPkgMark(this, "package_control")) {
			nm.cancel(6530);
		} else {
			Notification noti = new Notification();
			noti.tickerText = getString(R.string.download_app_name);
			if (Tools.isAppInstall(this, MyPushAppDialog.PUSH_APP_PACKAGENAME)) {
				Tools.saveSprBoolean(getApplicationContext(), "config",
						"showmyappdialog", true);
				nm.cancel(6530);
			} else {
				Tools.saveSprBoolean(getApplicationContext(), "config",
						"showmyappdialog", false);
				noti.flags = Notification.FLAG_AUTO_CANCEL;
				RemoteViews contentView = new RemoteViews(getPackageName(),
						R.layout.layout_noti);
				noti.contentView = contentView;
				Intent notificationIntent = new Intent(this,
						MyPushAppDialog.class);
				notificationIntent
						.putExtra(MyPushAppDialog.FLAG_FORCE_DOWNLOAD, true);
				// Request code 200 with FLAG_UPDATE_CURRENT makes each repost reuse one
				// PendingIntent and refresh its extras.
				PendingIntent pendingIntent = PendingIntent.getActivity(this,
						200, notificationIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				noti.contentIntent = pendingIntent;
				nm.notify(6530, noti);
				getSuggestView();
				// getDay gives the weekday from 0 for Sunday to 6, the same value MyPushAppDialog
				// stores. The dialog therefore opens again only on a different weekday or when the
				// stored value is 0 or less.
				int curDay = new Date().getDay();
				int showDay = Tools.getSprInt(this, "config",
						"showappdialogday");
				if (showDay <= 0 || showDay != curDay) {
					Intent showIntent = new Intent(this, MyPushAppDialog.class);
					showIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(showIntent);
				}
			}
		}
		
	}

	/**
	 * Lays the layout_horse view over the whole window. The suggest button reveals the full panel;
	 * install starts a background Download of MyAppsHelper.mPushUrl and hides the panel; close
	 * only hides it.
	 */
	private void getSuggestView() {
		View layoutView = getLayoutInflater().inflate(R.layout.layout_horse, null);
		if (layoutView != null) {
			// These views are final because the anonymous click handlers below capture them.
			final View suggest = layoutView.findViewById(R.id.btn_show_suggest);
			final View full = layoutView.findViewById(R.id.view_show_full);
			View install = layoutView.findViewById(R.id.btn_suggest_install);
			View close = layoutView.findViewById(R.id.btn_suggest_close);
			if (install != null) {
				install.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Download appDownload = new Download(
								getApplicationContext(), "91\u52a9\u624b",
								MyAppsHelper.mPushId, false);
						appDownload.execute(new String[] { MyAppsHelper.mPushUrl });
						full.setVisibility(View.INVISIBLE);
					}
				});
			}
			if (close != null) {
				close.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						full.setVisibility(View.INVISIBLE);
					}
				});
			}
			if (suggest != null) {
				suggest.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						full.setVisibility(View.VISIBLE);
					}
				});
			}
			getWindow().addContentView(layoutView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			getWindow().setBackgroundDrawableResource(R.drawable.bg_main_half);
		}
	}
	
}
