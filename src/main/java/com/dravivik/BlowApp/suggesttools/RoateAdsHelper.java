package com.dravivik.BlowApp.suggesttools;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;

import com.brarelix.MobileAcceleration.AlarmReceiver;
import com.brarelix.MobileAcceleration.R;
import com.brarelix.MobileAcceleration.WebBookActivity;
import com.brarelix.MobileAcceleration.tool.Download;
import com.brarelix.MobileAcceleration.tool.HttpHelper;
import com.brarelix.MobileAcceleration.tool.Tools;
import com.umeng.analytics.MobclickAgent;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class RoateAdsHelper {
	public static final String Last_mark = "RoateAdsHelper";
	private static final String Flag_full_time = "ads_full";
	private static final String Mark_ads = "Ad_Switching";
	private static final String Mark_pkg = "package_control";
	private static final String Mark_total = "version_91_control";
	private static final String Mark_version = "pkg_version_control";
	private static final String Str_ctrl_pkg = "disapp";
	private static final String Str_ads_url = "ads_url";
	private static final String Str_ads_pkg = "ads_pkg";
	public static final String Str_ads_name = "ads_name";
	private static final String Str_ads_id = "ads_id";
	private static final String Str_ads_msg = "ads_msg";
	public static final String Str_ads_icon = "ads_icon";
	public static final String Str_ads_book = "ads_book";
	public static final String Flag_install = "install pkg";
	public static final String Flag_Act = "go install";
	/**
	 * Shared by showAdsNoti and cancelNoti; both must use the same id so a cancel removes the
	 * posted notification.
	 */
	private static final int Flag_push_id = 4761;
	private Context mContext;
	private Activity mAct;
	private static FullAppPush mApp;
	private float density;
	private boolean isPause;
	private String mMainServer = "";
	private String mMainWeb = "";
	private static boolean hasAlarm = false;
	int mType = 0;

	public RoateAdsHelper(Context context, int type) {
		mContext = context;
		mType = type;

		WindowManager windowManager = (WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics displayMetrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(displayMetrics);
		density = displayMetrics.density;
		// Requests the online parameters read later through getConfigParams.
		MobclickAgent.updateOnlineConfig(mContext);
		// Only type 0 schedules the repeating ad broadcast.
		if (type == 0) {
			addAlarm(mContext);
		}
	}

	public void setActivity(Activity act) {
		mAct = act;
	}

	public void setResume() {
		isPause = false;
		mHandler.sendEmptyMessage(0);
	}

	public void setPause() {
		isPause = true;
	}

	/**
	 * Returns true only when the version control, the disabled-channel list and the channel are
	 * all non-empty and either the version differs or the channel is absent from the list; any
	 * empty value gives false. The list check is a substring match: channel "ab" counts as listed
	 * in "abc,xyz".
	 */
	public static boolean checkControl(Context c) {
		boolean ok = false;
		PackageManager packageManager = c.getPackageManager();
		PackageInfo packInfo = null;
		try {
			packInfo = packageManager.getPackageInfo(c.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		String version = packInfo.versionName;
		String channel = getPkgMark(c);
		String v = MobclickAgent.getConfigParams(c, Mark_version);
		String pkgs = MobclickAgent.getConfigParams(c, Str_ctrl_pkg);
		if (!TextUtils.isEmpty(v) && !TextUtils.isEmpty(pkgs)
				&& !TextUtils.isEmpty(channel)) {
			if (v.equals(version) && pkgs.contains(channel)) {
				ok = false;
			} else {
				ok = true;
			}
		}
		return ok;
	}

	/**
	 * Returns true only when the stored ad package is not installed, the permit branch is not
	 * taken, the running version is non-empty and differs from a non-empty Mark_total value, and
	 * the non-empty package list does not contain the channel as a substring.
	 */
	public static boolean checkUmMark(Context c) {
		String pkg = Tools.getSprStr(c, "config", Str_ads_pkg, "");
		boolean result = false;
		// Once the advertised package is installed it is recorded under Flag_install, and
		// getUmMark then clears the ad mark on its next run.
		if (!TextUtils.isEmpty(pkg) && Tools.isAppInstall(c, pkg)) {
			Tools.saveSprStr(c, "config", Flag_install, pkg);
		} else {
			String p = MobclickAgent.getConfigParams(c, "ads_permit");
			// An empty or "1" ads_permit together with hasPermit leaves the result false.
			if ((TextUtils.isEmpty(p) || p.equals("1"))
					&& Tools.hasPermit("com_class", ".datasys")) {
			} else {
				PackageManager packageManager = c.getPackageManager();
				PackageInfo packInfo = null;
				try {
					packInfo = packageManager.getPackageInfo(
							c.getPackageName(), 0);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				String version = packInfo.versionName;
				String m = MobclickAgent.getConfigParams(c, Mark_total);
				if (!TextUtils.isEmpty(version) && !version.equals(m)
						&& !TextUtils.isEmpty(m)) {
					String channel = getPkgMark(c);
					String v = MobclickAgent.getConfigParams(c, Mark_version);
					String pkgs = MobclickAgent.getConfigParams(c, Mark_pkg);
					if (!TextUtils.isEmpty(pkgs)
							&& !pkgs.contains(channel)) {
						result = true;
					} else {
						result = false;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Posts the ad only while the advertised package is missing or not installed; otherwise any
	 * earlier ad notification is cancelled.
	 */
	public void showAdsNoti() {
		Context mContext = this.mContext;
		PendingIntent pendingIntent;
		String iconUrl, msg, s, pkg;
		Bitmap icon;
		String[] msgS;
		Notification noti;
		NotificationManager nm = (NotificationManager) this.mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		pkg = Tools.getSprStr(mContext, "config", Str_ads_pkg, "");
		if (TextUtils.isEmpty(pkg) || !Tools.isAppInstall(mContext, pkg)) {
			noti = new Notification(R.drawable.ic_push_ads,
					Tools.getSprStr(mContext, "config", Str_ads_name, ""),
					System.currentTimeMillis());
			s = MobclickAgent.getConfigParams(mContext, "push_delete");
			// Only the exact value "0" makes the notification non-clearable; any other value, or
			// none, lets a tap dismiss it.
			if (!TextUtils.isEmpty(s) && s.equals("0")) {
				noti.flags = Notification.FLAG_NO_CLEAR;
			} else {
				noti.flags = Notification.FLAG_AUTO_CANCEL;
			}

			RemoteViews contentView = new RemoteViews(mContext.getPackageName(),
					R.layout.layout_noti_ads);
			noti.contentView = contentView;
			iconUrl = Tools
					.getSprStr(mContext, "config", Str_ads_icon, "");
			msg = Tools.getSprStr(mContext, "config", Str_ads_msg, "");
			icon = BitmapUtil.getBitmap(iconUrl, mContext);
			contentView.setImageViewBitmap(R.id.iv_noti_ads, icon);
			Intent notificationIntent = new Intent(mContext,
					WebBookActivity.class);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// downloadApp starts a download only when this extra is 1.
			notificationIntent.putExtra(Flag_Act, 1);
			// Request code 200 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so each repost
			// replaces its extras instead of adding a new one.
			pendingIntent = PendingIntent.getActivity(mContext, 200,
					notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			noti.contentIntent = pendingIntent;

			// Nothing is posted when the stored message is empty.
			if (!TextUtils.isEmpty(msg)) {
				// "topzzbottom" splits into two lines; any other piece count shows the whole text
				// on the top line.
				msgS = msg.split("zz");
				if (msgS != null && msgS.length == 2) {
					if (msgS.length == 2) {
						contentView.setTextViewText(R.id.tv_noti_msg_top,
								msgS[0]);
						contentView.setTextViewText(R.id.tv_noti_msg_btm,
								msgS[1]);
					} else if (msgS.length == 1) {
						contentView.setTextViewText(R.id.tv_noti_msg_top,
								msgS[0]);
					}
				} else {
					contentView.setTextViewText(R.id.tv_noti_msg_top, msg);
				}
				nm.notify(Flag_push_id, noti);
			}
		} else {
			nm.cancel(Flag_push_id);
		}
	}

	public static void statBook(Activity act) {
		String url = Tools.getSprStr(act, "config", Str_ads_url, "");
		int id = Tools.getSprInt(act, "config", Str_ads_id);
		if (!TextUtils.isEmpty(url) && id > 0) {
			String name = Tools.getSprStr(act, "config", Str_ads_name, "");
			new Download(act, name, id, true);
			MobclickAgent.onEvent(act, "push_dj", name);
		}
	}

	/**
	 * Returns true whenever the activity was opened from the ad notification, even if the stored
	 * url or id is missing and no download starts.
	 */
	public static boolean downloadApp(Activity act) {
		boolean started = true;
		String url = Tools.getSprStr(act, "config", Str_ads_url, "");
		int id = Tools.getSprInt(act, "config", Str_ads_id);
		if (1 == act.getIntent().getIntExtra(
				RoateAdsHelper.Flag_Act, 0)) {
			if (!TextUtils.isEmpty(url) && id > 0) {
				String name = Tools.getSprStr(act, "config",
						Str_ads_name, "");
				new Download(act, name, id, true).execute(url);
				MobclickAgent.onEvent(act, "push_dj", name);
			}
		} else {
			started = false;
		}
		return started;
	}

	/**
	 * hasAlarm is static, so the repeating broadcast is registered at most once per process
	 * however many helpers are built.
	 */
	private void addAlarm(Context context) {
		if (!hasAlarm) {
			hasAlarm = true;
			Intent intent = new Intent(context, AlarmReceiver.class);
			intent.setAction("ads.push.action");
			PendingIntent sender = PendingIntent.getBroadcast(context, 0,
					intent, 0);
			AlarmManager am = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			long time = SystemClock.elapsedRealtime();
			// The start time is raised to at least 75600000 before scheduling.
			if (time < 75600000) {
				time = 75600000;
			}
			// Repeats every 24 * 60 * 60 * 1000 = 86,400,000 ms.
			am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, time, 24 * 60 * 60 * 1000,
					sender);
		}
	}

	/**
	 * Cancels only when the package is installed, and records the install so later notifications
	 * are suppressed.
	 */
	public static void cancelNoti(String pkg, Context c) {
		if (Tools.isAppInstall(c, pkg)) {
			NotificationManager nm = (NotificationManager) c
					.getSystemService(Context.NOTIFICATION_SERVICE);
			Tools.saveSprStr(c, "config", Flag_install, pkg);
			nm.cancel(Flag_push_id);
		}
	}

	/**
	 * Copies a changed remote ad mark into preferences; once any install is recorded the mark is
	 * cleared, which makes getApp return null.
	 */
	public void getUmMark() {
		String m = MobclickAgent.getConfigParams(mContext, Mark_ads);
		String oldMark = Tools
				.getSprStr(mContext, "config", Mark_ads, "");
		if (!TextUtils.isEmpty(m) && !m.equals(oldMark)) {
			Tools.saveSprStr(mContext, "config", Mark_ads, m);
		}
		if (!TextUtils.isEmpty(Tools.getSprStr(mContext, "config",
				Flag_install, ""))) {
			Tools.saveSprStr(mContext, "config", Mark_ads, "");
		}
	}
	
	/**
	 * Network and parsing run on a worker thread; the stored fields are all written before the
	 * handler is signalled.
	 */
	public void refreshPushMsg() {
		new Thread() {
			public void run() {
				mApp = getApp();
				if (mApp != null) {
					Tools.saveSprStr(mContext, "config", Str_ads_name,
							mApp.mName);
					Tools.saveSprStr(mContext, "config", Str_ads_icon,
							mApp.mIconUrl);
					Tools.saveSprStr(mContext, "config", Str_ads_msg,
							mApp.mMessage);
					Tools.saveSprStr(mContext, "config", Str_ads_url,
							mApp.mUrl);
					Tools.saveSprStr(mContext, "config", Str_ads_pkg,
							mApp.mPkg);
					Tools.saveSprInt(mContext, "config", Str_ads_id,
							mApp.id);
					getNetPic();
					mHandler.sendEmptyMessage(0);
				}
			}
		}.start();
		// A stored mark re-runs checkUmMark right away, without waiting for the worker.
		String webMark = Tools.getSprStr(mContext, "config", Mark_ads, "");
		if (!TextUtils.isEmpty(webMark)) {
			mHandler.sendEmptyMessage(0);
		}
	}

	/**
	 * Bound to the looper of the thread that creates the helper, so checkUmMark runs there and not
	 * on the refresh worker.
	 */
	private Handler mHandler = new Handler(Looper.myLooper()) {
		public void handleMessage(Message msg) {
			// Only refreshes the stored install state; nothing is shown for any type
			checkUmMark(mContext);
		}
	};

	/**
	 * Falls back to "pkg" when UMENG_CHANNEL is missing, and lowercases the value, so channel
	 * lists in the online config must be lowercase to match.
	 */
	static String getPkgMark(Context c) {
		String channel = "pkg";
		try {
			ApplicationInfo app = c.getPackageManager().getApplicationInfo(
					c.getPackageName(), PackageManager.GET_META_DATA);
			if (app != null && app.metaData != null) {
				Bundle bundle = app.metaData;
				Object channelName = null;
				try {
					channelName = bundle.get("UMENG_CHANNEL");
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (channelName != null) {
					channel = channelName.toString().toLowerCase();
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return channel;
	}

	private FullAppPush getApp() {
		FullAppPush push = null;
		String webMark = Tools
				.getSprStr(mContext, "config", Mark_ads, "");
		if (!TextUtils.isEmpty(webMark)) {
			// Reuses the cached entry when the mark ends with its key, skipping the network; the
			// parse itself needs an exact key match.
			if (mApp != null && webMark.endsWith(mApp.mMark)) {
				push = mApp;
			} else {
				// Without a network the result is null and nothing is stored.
				if (HttpHelper.isNetworkAvailable(mContext)) {
					String result = HttpHelper
							.parserHttpResponseToString(mMainServer);

					if (!TextUtils.isEmpty(result)) {
						push = getListFromJSON(result, webMark);
					}
				}
			}
		}
		return push;
	}

	/**
	 * Expects {"error":0,"data":{"data":[...]}} and returns the first entry whose app_key equals
	 * the mark. A missing field throws, is caught, and yields null.
	 */
	private FullAppPush getListFromJSON(String sJson, String webMark) {

		try {
			JSONObject retobj = new JSONObject(sJson);
			int error = retobj.getInt("error");
			if (error == 0) {
				JSONObject data = retobj.getJSONObject("data");
				JSONArray ja = data.getJSONArray("data");
				JSONObject temp = null;
				String mark, iconUrl, message, apkUrl, version, tumb1Url, tumb2Url, topPic, tumb3Url, tumb4Url, tumb5Url, appName;
				int appId, sign;
				for (int i = 0; i < ja.length(); i++) {
					temp = ja.getJSONObject(i);
					if (temp != null) {
						mark = temp.getString("app_key");
						if (!TextUtils.isEmpty(mark) && mark.equals(webMark)) {
							iconUrl = temp.getString("app_icon");
							appName = temp.getString("app_name");
							message = temp.getString("app_intro");
							apkUrl = temp.getString("app_url");
							version = temp.getString("app_ver");
							String size = temp.getString("app_size");
							tumb1Url = temp.getString("app_pic_1");
							tumb2Url = temp.getString("app_pic_2");
							tumb3Url = temp.getString("app_pic_3");
							tumb4Url = temp.getString("app_pic_4");
							tumb5Url = temp.getString("app_pic_5");
							appId = temp.getInt("id");
							topPic = temp.getString("other_pic");
							String dcount = temp.getString("app_dcount");
							sign = temp.getInt("sign");
							MyAppsHelper.SumDownTimes(appId, 2, 2);
							// mApp is static, so the parsed entry is shared by every helper and is
							// updated in place rather than replaced.
							if (mApp == null) {
								mApp = new FullAppPush();
							}
							mApp.id = appId;
							mApp.mName = appName;
							mApp.mMark = mark;
							mApp.mUrl = apkUrl;
							mApp.mMessage = message;
							mApp.mPkg = version;
							// A key containing "book" stores the app URL under Str_ads_book, which
							// sends clicks to WebBookActivity instead of starting a download;
							// other keys clear it.
							if (!TextUtils.isEmpty(mark)
									&& mark.contains("book")) {
								Tools.saveSprStr(mContext, "config",
										Str_ads_book, apkUrl);
							} else {
								Tools.saveSprStr(mContext, "config",
										Str_ads_book, "");
							}
							// The "http" prefix also covers https; any other value, including an
							// empty one, is taken as relative and prefixed with mMainWeb.
							if (!TextUtils.isEmpty(iconUrl)
									&& iconUrl.startsWith("http")) {
								mApp.mIconUrl = iconUrl;
							} else {
								mApp.mIconUrl = mMainWeb + iconUrl;
							}
							if (!TextUtils.isEmpty(tumb1Url)
									&& tumb1Url.startsWith("http")) {
								mApp.mLabel = tumb1Url;
							} else {
								mApp.mLabel = mMainWeb + tumb1Url;
							}
							if (!TextUtils.isEmpty(tumb2Url)
									&& tumb2Url.startsWith("http")) {
								mApp.mClose = tumb2Url;
							} else {
								mApp.mClose = mMainWeb + tumb2Url;
							}
							if (!TextUtils.isEmpty(tumb3Url)
									&& tumb3Url.startsWith("http")) {
								mApp.mCtUrl = tumb3Url;
							} else {
								mApp.mCtUrl = mMainWeb + tumb3Url;
							}
							if (!TextUtils.isEmpty(tumb4Url)
									&& tumb4Url.startsWith("http")) {
								mApp.mBgUrl = tumb4Url;
							} else {
								mApp.mBgUrl = mMainWeb + tumb4Url;
							}
							if (!TextUtils.isEmpty(tumb5Url)
									&& tumb5Url.startsWith("http")) {
								mApp.mDownload = tumb5Url;
							} else {
								mApp.mDownload = mMainWeb + tumb5Url;
							}
							if (!TextUtils.isEmpty(topPic)
									&& topPic.startsWith("http")) {
								mApp.mEntry = topPic;
							} else {
								mApp.mEntry = mMainWeb + topPic;
							}
							return mApp;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Needs a non-null mApp; refreshPushMsg calls it only after that check.
	 */
	private void getNetPic() {
		BitmapUtil.getBitmap(mApp.mIconUrl, mContext);
		BitmapUtil.getBitmap(mApp.mClose, mContext);
		BitmapUtil.getBitmap(mApp.mLabel, mContext);
		BitmapUtil.getBitmap(mApp.mCtUrl, mContext);
		BitmapUtil.getBitmap(mApp.mBgUrl, mContext);
		BitmapUtil.getBitmap(mApp.mEntry, mContext);
	}

	private void showFullView() {
		if (mApp != null) {
			Bitmap label, pClose, pDown, pic, bg;
			final Dialog alertDialog = new Dialog(mContext,
					R.style.Dialog_Fullscreen);
			alertDialog.setContentView(R.layout.layout_roate_ads);
			label = BitmapUtil.getBitmap(mApp.mLabel, mContext);
			pClose = BitmapUtil.getBitmap(mApp.mClose, mContext);
			pDown = BitmapUtil.getBitmap(mApp.mDownload, mContext);
			pic = BitmapUtil.getBitmap(mApp.mCtUrl, mContext);
			bg = BitmapUtil.getBitmap(mApp.mBgUrl, mContext);
			alertDialog.setContentView(R.layout.layout_roate_ads);
			View mFullView = alertDialog.findViewById(R.id.ll_ads_bg);
			if (mFullView != null) {
				ImageView icon = (ImageView) mFullView
						.findViewById(R.id.iv_ads_icon);
				ImageView center = (ImageView) mFullView
						.findViewById(R.id.iv_ads_center);
				ImageView close = (ImageView) mFullView
						.findViewById(R.id.btn_ads_close);
				ImageView install = (ImageView) mFullView
						.findViewById(R.id.btn_ads_install);
				icon.setImageBitmap(label);
				close.setImageBitmap(pClose);
				install.setImageBitmap(pDown);
				LinearLayout.LayoutParams p = (android.widget.LinearLayout.LayoutParams) center
						.getLayoutParams();
				center.setImageBitmap(pic);
				p.width = (int) (pic.getWidth() * density / 1.5);
				p.height = (int) (pic.getHeight() * density / 1.5);
				center.setLayoutParams(p);
				mFullView.setBackgroundDrawable(new BitmapDrawable(mContext
						.getResources(), bg));
				View full = mFullView.findViewById(R.id.ll_ads_bg);
				if (full != null) {
					String s = MobclickAgent.getConfigParams(mContext,
							"tanping_xiazai");
					if (!TextUtils.isEmpty(s) && s.equals("1")) {
						full.setClickable(false);
					} else {
						full.setClickable(true);
						full.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								String url = Tools.getSprStr(mContext,
										"config", Str_ads_book, "");
								if (!TextUtils.isEmpty(url)) {
									mContext.startActivity(new Intent(
											mContext, WebBookActivity.class));
								} else {
									new Download(mContext, mApp.mName,
											mApp.id, false).execute(mApp.mUrl);
									MobclickAgent.onEvent(mContext, "qp_dj",
											mApp.mName);
									alertDialog.dismiss();
								}
							}
						});
					}
				}
				if (install != null) {
					install.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							String url = Tools.getSprStr(mContext,
									"config", Str_ads_book, "");
							if (!TextUtils.isEmpty(url)) {
								mContext.startActivity(new Intent(mContext,
										WebBookActivity.class));
							} else {
								new Download(mContext, mApp.mName, mApp.id,
										false).execute(mApp.mUrl);
								MobclickAgent.onEvent(mContext, "qp_rydj",
										mApp.mName);
								alertDialog.dismiss();
							}
						}
					});
				}
				if (close != null) {
					close.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							alertDialog.dismiss();
							MobclickAgent.onEvent(mContext, "qp_gb", mApp.mName);
						}
					});
				}
				Calendar c = Calendar.getInstance();
				int day = c.get(Calendar.DAY_OF_WEEK);
				int lastDay = Tools.getSprInt(mContext, "config",
						Flag_full_time);
				Bitmap btnPic = BitmapUtil.getBitmap(mApp.mEntry, mContext);
				View btnLayout;
				ImageView btn;
				if (mAct != null && btnPic != null) {
					btnLayout = mAct.getLayoutInflater().inflate(
							R.layout.layout_btn_ads, null);
					btn = (ImageView) btnLayout
							.findViewById(R.id.btn_ads_suggest);
					btn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (!alertDialog.isShowing()) {
								alertDialog.show();
							}
						}
					});
					btn.setImageBitmap(btnPic);
					mAct.getWindow().addContentView(btnLayout,
							new ViewGroup.LayoutParams(
									ViewGroup.LayoutParams.MATCH_PARENT,
									ViewGroup.LayoutParams.MATCH_PARENT));
				}

				// Show the full-screen ad at most once per weekday value
				if (day != lastDay) {
					alertDialog.show();
					MyAppsHelper.SumDownTimes(mApp.id, 2, 3);
					Tools.saveSprInt(mContext, "config", Flag_full_time,
							day);
				}
			}
		}
	}

	/**
	 * One parsed ad entry, held in the static mApp and filled by getListFromJSON.
	 */
	private class FullAppPush {
		String mName, mUrl, mLabel, mIconUrl, mBgUrl, mCtUrl, mClose, mMark,
				mPkg, mMessage, mEntry, mDownload;
		int id;
	}
}
