/*
 * Lists the third-party apps that have broadcast receivers for boot completion or for a set of
 * other system broadcasts. It lets the user disable or re-enable those receivers by running pm
 * commands as a root script. onCreate posts a message whose handling builds the views and starts
 * refreshList, which queries PackageManager on a worker thread and then copies fresh lists into
 * allowItems and banItems on the main thread. MyAdapter reads those same two list objects to show
 * a ban group and an allow group, and its row buttons, the refresh view and the ban-all view all
 * route to onClick. Worker threads never touch views: they send refreshHandler messages that show
 * or dismiss one shared ProgressDialog and re-expand the groups.
 */
package com.brarelix.MobileAcceleration;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.brarelix.MobileAcceleration.tool.Api;
import com.brarelix.MobileAcceleration.tool.Tools;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 开机自启界面
 */
public class AccelerateBootActivity extends Activity implements OnClickListener {

	/**
	 * Read only by waitProcess, which sends do_root_error two seconds after it starts if this is
	 * still false.
	 */
	private boolean isShow = false; // 是否显示完界面
	private ExpandableListView list;
	private MyAdapter adapter;
	/**
	 * Created once in showMainView and shared by reference with MyAdapter, so every later update
	 * clears, adds to or removes from this same object rather than assigning a new list; the same
	 * holds for banItems.
	 */
	private List<BootItem> allowItems;
	private List<BootItem> banItems;
	/**
	 * One progress dialog reused for every long operation; it is made non-cancelable, so only the
	 * ban_all_end and refresh_data_end cases dismiss it.
	 */
	private ProgressDialog pd;

	/**
	 * Message codes for refreshHandler; the values only need to differ from each other.
	 */
	private static final int change_bootitem_state = 12429;
	private static final int ban_all_start = 12430;
	private static final int ban_all_end = 12431;
	private static final int refresh_data_start = 12432;
	private static final int refresh_data_end = 12433;
	private static final int do_root_succees = 12434;
	private static final int do_root_error = 12435;
	/**
	 * Unit suffix appended by showLong, loaded in showMainView.
	 */
	private String bootaccelerateTimeUnit;

	/**
	 * Handler created on the main thread, so worker threads post here to touch views. The *_start
	 * messages collapse both groups, empty the list view and show pd; the *_end messages re-expand the groups that are
	 * not empty, dismiss pd and notify the adapter.
	 */
	private final Handler refreshHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case change_bootitem_state:
				// The list view holds no rows while a worker thread runs, and is filled again by the matching
				// end message.
				list.collapseGroup(0);
				list.collapseGroup(1);
				adapter.notifyDataSetInvalidated();
				pd.setMessage(getString(R.string.boot_dialog_change_bootitem_state));
				pd.show();
				break;
			case ban_all_start:
				list.collapseGroup(0);
				list.collapseGroup(1);
				adapter.notifyDataSetInvalidated();
				pd.setMessage(getString(R.string.boot_dialog_ban_all));
				pd.show();
				break;
			case refresh_data_start:
				list.collapseGroup(0);
				list.collapseGroup(1);
				adapter.notifyDataSetInvalidated();
				pd.setMessage(getString(R.string.boot_dialog_refresh_data));
				pd.show();
				break;
			// Group 0 is the ban list whenever that list has items. The adapter then redraws rows
			// from lists already updated by the Runnable posted just before this message.
			case ban_all_end:
				if (!banItems.isEmpty()) {
					list.expandGroup(0);
				}
				if (!allowItems.isEmpty()) {
					list.expandGroup(1);
				}
				pd.dismiss();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				break;
			// Sent after the Runnable that copies the new lists in; the Handler queue runs both in
			// send order, so groups are expanded against filled lists.
			case refresh_data_end:
				try {
					if (!banItems.isEmpty()) {
						list.expandGroup(0);
					}
					if (!allowItems.isEmpty()) {
						list.expandGroup(1);
					}
					pd.dismiss();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					// The root check runs only after the list is shown; when it fails,
					// do_root_error opens the dialog whose dismissal finishes the activity.
					if (!Api.hasRootAccess(AccelerateBootActivity.this, false)) {
						refreshHandler.sendEmptyMessage(do_root_error);
					}
				} catch (Exception e) {
				}
				break;
			// Sent from onCreate, so the views are built after onCreate returns, on a later pass
			// of the main loop.
			case do_root_succees:
				showMainView();
				break;
			case do_root_error:
				try {
					showNoRootDialog();
				} catch (Exception e) {
				}
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Child views of one row, stored as the row view's tag so a recycled row skips the
	 * findViewById calls.
	 */
	public class ViewHolder {
		public ImageView icon;
		public TextView label;
		public TextView cmp;
		public TextView title;
		public Button button;
	}

	/**
	 * One package with all its matching receivers: bootCmpNames holds class names of
	 * BOOT_COMPLETED receivers and backgroudCmpNames those of the other broadcasts. ban tells
	 * which list the item sits in and whether its button runs pm enable or pm disable.
	 */
	public class BootItem {
		public Drawable icon;
		public String pkgName;
		public List<String> bootCmpNames = new ArrayList<String>();
		public List<String> backgroudCmpNames = new ArrayList<String>();
		public String label;
		public boolean ban;
	}

	public static final String bootBanCmpNameConfigName = "bootbancmpname";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to run before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 无标题栏
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bootaccelerate);
		refreshHandler.sendEmptyMessage(do_root_succees);
	}

	void waitProcess() {
		new Thread() {
			public void run() {// 新建线程需要进行实例化
				try {
					Thread.sleep(2000);
					if (!isShow) {
						refreshHandler.sendEmptyMessage(do_root_error);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			};
		}.start();
	}

	private void showMainView() {
		bootaccelerateTimeUnit = getString(R.string.boot_time_unit);

		View textView = findViewById(R.id.boot_last_time);
		if (textView != null && textView instanceof TextView) {
			// The stored value is in milliseconds and 0 means nothing was recorded. Example:
			// 125000 ms becomes 125 s and shows as 2 minutes then 5 seconds; 45000 ms shows as 45
			// seconds.
			long time = Tools.getSprLong(AccelerateBootActivity.this,
					"config", "lastboottime", 0);
			if (time != 0) {
				time = time / 1000;
				final String lastBootTimeText;
				if (time >= 60l) {
					lastBootTimeText = time / 60l
							+ getResources().getString(R.string.minute)
							+ time % 60l
							+ getResources().getString(R.string.second);
				} else {
					lastBootTimeText = time
							+ getResources().getString(R.string.second);
				}
				((TextView) textView)
						.setText(lastBootTimeText);
			} else {
				((TextView) textView).setText(R.string.boot_time_not_record);
			}
		}

		View listView = findViewById(R.id.list);
		if (listView instanceof ExpandableListView) {
			list = (ExpandableListView) listView;
			if (list != null) {
				// These two list objects stay with MyAdapter for its whole life; refreshes only
				// change their contents.
				allowItems = new ArrayList<BootItem>();
				banItems = new ArrayList<BootItem>();

				adapter = new MyAdapter(banItems, allowItems);
				list.setAdapter(adapter);
			}
		}
		
		View renfresh = findViewById(R.id.boot_refresh_list);
		if (renfresh != null) {
			renfresh.setOnClickListener(this);
		}
		
		View boot_ban_all = findViewById(R.id.boot_ban_all);
		if (boot_ban_all != null) {
			boot_ban_all.setOnClickListener(this);
		}

		// pd must exist before refreshList, since the worker's first message shows it.
		pd = new ProgressDialog(AccelerateBootActivity.this);
		pd.requestWindowFeature(Window.FEATURE_NO_TITLE);
		pd.setCancelable(false);

		refreshList();
	}

	private void showNoRootDialog() {
		// Paddings below are 40 times this factor, e.g. 80 px when the factor is 2.
		float scale = Tools.getScale(this);

		final Dialog dialog = new Dialog(AccelerateBootActivity.this);
		// Any dismissal, including the confirm button, finishes the activity, so this screen
		// closes together with the dialog.
		dialog.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				finish();
			}
		});
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Clearing the decor background leaves only the layout's own background visible.
		dialog.getWindow().getDecorView().setBackgroundDrawable(null);
		dialog.setContentView(R.layout.norootdialog);
		final LinearLayout line1 = (LinearLayout) dialog
				.findViewById(R.id.noroot_lin1);
		LinearLayout line2 = (LinearLayout) dialog
				.findViewById(R.id.noroot_lin2);
		LinearLayout line3 = (LinearLayout) dialog
				.findViewById(R.id.noroot_lin3);

		final ImageView iv = new ImageView(AccelerateBootActivity.this);
		iv.setBackgroundResource(R.drawable.norootimg);

		final TextView tv1 = new TextView(AccelerateBootActivity.this);
		tv1.setText(getString(R.string.root_lable1));
		tv1.setTextColor(Color.BLACK);
		tv1.setVisibility(View.GONE);
		tv1.setPadding((int) (40 * scale), 0, (int) (40 * scale), 0);

		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		line1.addView(iv, new LayoutParams((ViewGroup.MarginLayoutParams) lp));
		line1.addView(tv1, lp);

		final TextView tv2 = new TextView(AccelerateBootActivity.this);
		tv2.setTextColor(Color.BLACK);
		tv2.setPadding((int) (40 * scale), 0, (int) (40 * scale), 0);
		tv2.setText(getString(R.string.root_lable2));
		line2.addView(tv2, lp);

		final TextView howView = new TextView(
				AccelerateBootActivity.this);
		howView.setGravity(Gravity.CENTER);
		howView.setTextColor(Color.BLACK);
		howView.setBackgroundResource(R.drawable.howrootbg);
		howView.setText(R.string.howroot);

		LayoutParams lp2 = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lp2.gravity = Gravity.BOTTOM;
		lp2.setMargins(0, 0, 10, 0);
		howView.setLayoutParams(lp2);

		TextView confirmView = new TextView(AccelerateBootActivity.this);
		confirmView.setGravity(Gravity.CENTER);
		confirmView.setTextColor(Color.BLACK);
		confirmView.setBackgroundResource(R.drawable.confirmbg);
		confirmView.setText(R.string.iknow);
		confirmView.setLayoutParams(lp2);

		line3.addView(howView);
		line3.addView(confirmView);

		// Switches the dialog to the instructions: the image goes, tv1 appears, tv2 gets new text,
		// and the button hides itself so this runs at most once.
		howView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				iv.setVisibility(View.GONE);
				tv1.setVisibility(View.VISIBLE);
				tv2.setText(getString(R.string.root_lable3));
				howView.setVisibility(View.GONE);
			}
		});
		confirmView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * Linear search by package name; returns null for an empty list or no match, and entries with
	 * an empty pkgName never match.
	 */
	private BootItem checkBootItem(List<BootItem> list, final String pkgName) {
		BootItem item;
		if (!list.isEmpty())
			for (Iterator<BootItem> iterator = list.iterator(); iterator
					.hasNext();) {
				item = iterator.next();
				final String pName = item.pkgName;
				if (!TextUtils.isEmpty(pName) && pName.equals(pkgName)) {
					return item;
				}
			}
		return null;
	}

	/**
	 * Runs on a worker thread. It builds two new lists and hands them to the adapter's lists on the
	 * main thread, so a screen drawn meanwhile or a second refresh never sees half-built lists. It
	 * fills bootCmpNames from BOOT_COMPLETED receivers and backgroudCmpNames from the other
	 * broadcasts. Each package gets one BootItem. The enabled state of the first receiver seen for a
	 * package decides which list it joins, and its later receivers are only appended to that item.
	 * The app's own package and FLAG_SYSTEM apps are never listed.
	 */
	private void refreshList() {

		new Thread() {
			public void run() {// 新建线程需要进行实例化

				refreshHandler.sendEmptyMessage(refresh_data_start);

				ApplicationInfo appi = null;
				try {
					appi = getPackageManager().getApplicationInfo(
							getPackageName(), 0);
				} catch (NameNotFoundException e1) {
					e1.printStackTrace();
				}
				if (appi == null)
					return;

				// Local lists that shadow the fields; the fields stay untouched until the Runnable
				// posted at the end.
				final List<BootItem> allowItems = new ArrayList<BootItem>();
				final List<BootItem> banItems = new ArrayList<BootItem>();

				PackageManager pm = getPackageManager();
				// GET_DISABLED_COMPONENTS makes disabled receivers appear too, which is how banned
				// packages are found again.
				List<ResolveInfo> bootReceiverList = pm.queryBroadcastReceivers(
						new Intent(Intent.ACTION_BOOT_COMPLETED), PackageManager.GET_DISABLED_COMPONENTS);
				Tools.LogD("bootReceiverList size : " + bootReceiverList.size());
				if (bootReceiverList != null && banItems != null && allowItems != null)
					for (ResolveInfo ri : bootReceiverList) {
						if (ri != null) {
							ComponentName mComponentName = new ComponentName(ri.activityInfo.packageName,ri.activityInfo.name);
							// The setting made through PackageManager, not the manifest default;
							// DEFAULT means it was never changed.
							int componentStatus = pm.getComponentEnabledSetting(mComponentName);
							boolean add = true;

							String pkgName = ri.activityInfo.packageName;
							String className = ri.activityInfo.name;
							Tools.LogD("boot restart : " + pkgName + "  --- " + className);
							BootItem aItem = checkBootItem(allowItems, pkgName);
							BootItem bItem = checkBootItem(banItems, pkgName);

							// A package already listed only gains this class name; its ban state
							// stays the one set by its first receiver.
							if (aItem != null) {
								aItem.bootCmpNames.add(className);
								continue;
							} else if (bItem != null) {
								bItem.bootCmpNames.add(className);
								continue;
							} else if (aItem == null && bItem == null) {
								BootItem item = new BootItem();
								item.pkgName = pkgName;
								item.bootCmpNames.add(className);

								// Skips the app's own package so it never lists, and never
								// disables, its own receivers.
								if (!TextUtils.isEmpty(item.pkgName)
										&& !item.bootCmpNames.isEmpty()
										&& !item.pkgName.equals(getPackageName())) {
									ApplicationInfo app = null;
									try {
										app = pm.getApplicationInfo(item.pkgName, 0);
									} catch (NameNotFoundException e) {
										e.printStackTrace();
									}
									// A package that cannot be found, or one with FLAG_SYSTEM,
									// gets no item.
									if (app != null && ((app.flags & ApplicationInfo.FLAG_SYSTEM) == 0)) {
										try {
											item.icon = pm.getApplicationIcon(item.pkgName);
										} catch (NameNotFoundException e) {
											e.printStackTrace();
											add = false;
										}
										if (item.icon != null) {
											// Scaled to 48 dp-sized pixels, e.g. 72 px when
											// scaledDensity is 1.5.
											int iconSize = 48;
											iconSize = (int) (iconSize * getResources().getDisplayMetrics().scaledDensity);
											item.icon = Tools.zoomDrawable(getApplicationContext(),item.icon,iconSize,iconSize);
										}
										item.label = (String) pm.getApplicationLabel(app);
										// && binds tighter than ||, so an ENABLED receiver joins
										// allowItems even when add is false; DEFAULT needs add to
										// be true.
										if (add && componentStatus == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
												|| componentStatus == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
											item.ban = false;
											{
												allowItems.add(item);
											}
										} else if (add && componentStatus == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
											item.ban = true;
											{
												banItems.add(item);
											}
										}
									}
								}
							}
						}
					}

				// Receivers of all the other broadcasts in one list. A receiver listening to
				// several of them appears once per broadcast, so its class name can be added to
				// backgroudCmpNames more than once.
				List<ResolveInfo> backgroundReceive = new ArrayList<ResolveInfo>();
				/*
				 * unlock screen
				 */
				List<ResolveInfo> userPresentReceiverList = pm
						.queryBroadcastReceivers(new Intent(
								Intent.ACTION_USER_PRESENT),
								PackageManager.GET_DISABLED_COMPONENTS);
				backgroundReceive.addAll(userPresentReceiverList);

				/*
				 * Sent when the device wakes up and becomes interactive.
				 */
				List<ResolveInfo> screenOnReceiverList = pm
						.queryBroadcastReceivers(new Intent(Intent.ACTION_SCREEN_ON), PackageManager.GET_DISABLED_COMPONENTS);
				backgroundReceive.addAll(screenOnReceiverList);
				Tools.LogD("screenOnReceiverList size : " + screenOnReceiverList.size());

				/*
				 * Sent when the device goes to sleep and becomes
				 * non-interactive.
				 */
				List<ResolveInfo> screenOffReceiverList = pm
						.queryBroadcastReceivers(new Intent(
								Intent.ACTION_SCREEN_OFF),
								PackageManager.GET_DISABLED_COMPONENTS);
				Tools.LogD("screenOffReceiverList size : " + screenOffReceiverList.size());
				backgroudReceiveAddAll(backgroundReceive, screenOffReceiverList);

				List<ResolveInfo> closeDialogReceiverList = pm
						.queryBroadcastReceivers(new Intent(
								Intent.ACTION_CLOSE_SYSTEM_DIALOGS),
								PackageManager.GET_DISABLED_COMPONENTS);
				Tools.LogD("closeDialogReceiverList size : " + closeDialogReceiverList.size());
				backgroundReceive.addAll(closeDialogReceiverList);

				List<ResolveInfo> netReceiverList = pm
						.queryBroadcastReceivers(
								new Intent(
										ConnectivityManager.CONNECTIVITY_ACTION),
								PackageManager.GET_DISABLED_COMPONENTS);
				Tools.LogD("netReceiverList size : " + netReceiverList.size());
				backgroundReceive.addAll(netReceiverList);

				List<ResolveInfo> pkgReplacedReceiverList = pm
						.queryBroadcastReceivers(new Intent(
								Intent.ACTION_PACKAGE_REPLACED),
								PackageManager.GET_DISABLED_COMPONENTS);
				Tools.LogD("pkgReplacedReceiverList size : " + pkgReplacedReceiverList.size());
				backgroundReceive.addAll(pkgReplacedReceiverList);

				List<ResolveInfo> pkgRemovedReceiverList = pm
						.queryBroadcastReceivers(new Intent(
								Intent.ACTION_PACKAGE_REMOVED),
								PackageManager.GET_DISABLED_COMPONENTS);
				Tools.LogD("pkgRemovedReceiverList size : " + pkgRemovedReceiverList.size());
				backgroundReceive.addAll(pkgRemovedReceiverList);

				List<ResolveInfo> pkgInstallReceiverList = pm
						.queryBroadcastReceivers(new Intent(
								Intent.ACTION_PACKAGE_INSTALL),
								PackageManager.GET_DISABLED_COMPONENTS);
				Tools.LogD("pkgInstallReceiverList size : " + pkgInstallReceiverList.size());
				backgroundReceive.addAll(pkgInstallReceiverList);

				List<ResolveInfo> pkgAddedReceiverList = pm
						.queryBroadcastReceivers(new Intent(
								Intent.ACTION_PACKAGE_ADDED),
								PackageManager.GET_DISABLED_COMPONENTS);
				Tools.LogD("pkgAddedReceiverList size : " + pkgAddedReceiverList.size());
				backgroundReceive.addAll(pkgAddedReceiverList);

				List<ResolveInfo> pkgChangeReceiverList = pm
						.queryBroadcastReceivers(new Intent(
								Intent.ACTION_PACKAGE_CHANGED),
								PackageManager.GET_DISABLED_COMPONENTS);
				backgroundReceive.addAll(pkgChangeReceiverList);
				Tools.LogD("pkgChangeReceiverList size : " + pkgChangeReceiverList.size());

				List<ResolveInfo> batteryChangeReceiverList = pm
						.queryBroadcastReceivers(new Intent(
								Intent.ACTION_BATTERY_CHANGED),
								PackageManager.GET_DISABLED_COMPONENTS);
				backgroundReceive.addAll(batteryChangeReceiverList);
				Tools.LogD("pkgChangeReceiverList size : " + batteryChangeReceiverList.size());

				List<ResolveInfo> airChangeReceiverList = pm
						.queryBroadcastReceivers(new Intent(
								Intent.ACTION_AIRPLANE_MODE_CHANGED),
								PackageManager.GET_DISABLED_COMPONENTS);
				backgroundReceive.addAll(airChangeReceiverList);
				Tools.LogD("pkgChangeReceiverList size : " + airChangeReceiverList.size());

				if (backgroundReceive != null && banItems != null && allowItems != null)
					for (ResolveInfo ri : backgroundReceive) {
						if (ri != null) {
							ComponentName mComponentName = new ComponentName(ri.activityInfo.packageName,ri.activityInfo.name);
							int componentStatus = pm.getComponentEnabledSetting(mComponentName);
							boolean add = true;

							String pkgName = ri.activityInfo.packageName;
							String className = ri.activityInfo.name;
							Tools.LogD("background restart : " + pkgName + "  --- " + className);

							BootItem aItem = checkBootItem(allowItems, pkgName);
							BootItem bItem = checkBootItem(banItems, pkgName);

							// Packages found in the boot pass land here, so one item can carry
							// both kinds of receiver and its row then names both.
							if (aItem != null) {
								aItem.backgroudCmpNames.add(className);
								continue;
							} else if (bItem != null) {
								bItem.backgroudCmpNames.add(className);
								continue;
							} else if (aItem == null && bItem == null) {
								BootItem item = new BootItem();
								item.pkgName = pkgName;
								item.backgroudCmpNames.add(className);

								if (!TextUtils.isEmpty(item.pkgName)
										&& !item.backgroudCmpNames.isEmpty()
										&& !item.pkgName.equals(getPackageName())) {
									ApplicationInfo app = null;
									try {
										app = pm.getApplicationInfo(item.pkgName, 0);
									} catch (NameNotFoundException e) {
										e.printStackTrace();
									}
									if (app != null && ((app.flags & ApplicationInfo.FLAG_SYSTEM) == 0)) {
										try {
											item.icon = pm.getApplicationIcon(item.pkgName);
										} catch (NameNotFoundException e) {
											e.printStackTrace();
											add = false;
										}
										if (item.icon != null) {
											int iconSize = 48;
											iconSize = (int) (iconSize * getResources().getDisplayMetrics().scaledDensity);
											item.icon = Tools.zoomDrawable(getApplicationContext(),item.icon,iconSize,iconSize);
										}
										item.label = (String) pm.getApplicationLabel(app);
										if (add && componentStatus == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
												|| componentStatus == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
											item.ban = false;
											{
												allowItems.add(item);
											}
										} else if (add && componentStatus == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
											item.ban = true;
											{
												banItems.add(item);
											}
										}
									}
								}
							}
						}
					}

				// The copy runs on the main thread, where the adapter reads the lists, and ahead
				// of the refresh_data_end message sent next.
				refreshHandler.post(new Runnable() {
					public void run() {
						AccelerateBootActivity.this.allowItems.clear();
						AccelerateBootActivity.this.allowItems.addAll(allowItems);
						AccelerateBootActivity.this.banItems.clear();
						AccelerateBootActivity.this.banItems.addAll(banItems);
					}
				});
				refreshHandler.sendEmptyMessage(refresh_data_end);
			};
		}.start();
	}

	public class MyAdapter extends BaseExpandableListAdapter {
		List<BootItem> allowItems;
		List<BootItem> banItems;

		/**
		 * The ban list comes first because it is shown as group 0.
		 */
		public MyAdapter(List<BootItem> banItems, List<BootItem> allowItems) {
			this.banItems = banItems;
			this.allowItems = allowItems;
		}

		@Override
		public int getGroupCount() {
			// Groups exist only for non-empty lists. Example: 0 banned and 3 allowed gives 1
			// group, the allow list, at position 0.
			int size = 0;
			if (banItems != null && allowItems != null) {
				if (banItems.size() > 0 && allowItems.size() > 0) {
					size = 2;
				} else if (banItems.size() > 0 || allowItems.size() > 0) {
					size = 1;
				} else {
					size = 0;
				}
			} else {
				size = 0;
			}
			return size;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Position 0 is the ban list if it has items, else the allow list; position 1 is the
			// allow list only when both have items. getGroup and getChild use the same mapping.
			int size = 0;
			if (groupPosition == 0 && !banItems.isEmpty()) {
				size = banItems.size();
			} else if (groupPosition == 0 && banItems.isEmpty()
					&& !allowItems.isEmpty()) {
				size = allowItems.size();
			} else if (groupPosition == 1 && !allowItems.isEmpty()) {
				size = allowItems.size();
			}
			return size;
		}

		@Override
		public String getGroup(int groupPosition) {
			String group = null;
			if (groupPosition == 0 && !banItems.isEmpty()) {
				group = getString(R.string.boot_title_ban_list);
			} else if (groupPosition == 0 && banItems.isEmpty()
					&& !allowItems.isEmpty()) {
				group = getString(R.string.boot_title_allow_list);
			} else if (groupPosition == 1 && !allowItems.isEmpty()) {
				group = getString(R.string.boot_title_allow_list);
			}
			return group;
		}

		@Override
		public BootItem getChild(int groupPosition, int childPosition) {
			BootItem child = null;
			if (groupPosition == 0 && !banItems.isEmpty()) {
				child = banItems.get(childPosition);
			} else if (groupPosition == 0 && banItems.isEmpty()
					&& !allowItems.isEmpty()) {
				child = allowItems.get(childPosition);
			} else if (groupPosition == 1 && !allowItems.isEmpty()) {
				child = allowItems.get(childPosition);
			}
			return child;
		}

		@Override
		public long getGroupId(int groupPosition) {
			// Every id is 0 and hasStableIds returns false, so the list view cannot rely on ids to
			// track rows across changes.
			return 0;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return 0;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {

			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.bootaccelerategroup, null);
			}
			// The count view shows the size of whichever list the group title names.
			TextView title = (TextView) convertView.findViewById(R.id.title);
			TextView count = (TextView) convertView.findViewById(R.id.count);

			final String titleLable = getGroup(groupPosition);
			if (getString(R.string.boot_title_ban_list).equals(titleLable)) {
				title.setText(getString(R.string.boot_title_ban_list));
				count.setText("" + banItems.size());
			} else if (getString(R.string.boot_title_allow_list).equals(
					titleLable)) {
				title.setText(getString(R.string.boot_title_allow_list));
				count.setText("" + allowItems.size());
			}
			title.setText(titleLable);

			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			ViewHolder holder = null;

			// A new row gets a holder and its button listener once; a recycled row reuses both
			// through the tag.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.bootaccelerateline, null);
				holder = new ViewHolder();
				convertView.setTag(holder);
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);
				holder.button = (Button) convertView.findViewById(R.id.button);
				holder.button
						.setOnClickListener(AccelerateBootActivity.this);
				holder.label = (TextView) convertView.findViewById(R.id.pkgname);
				holder.cmp = (TextView) convertView.findViewById(R.id.cmpname);
			} else {
				holder = (ViewHolder) convertView.getTag();

			}

			if (holder != null) {
				BootItem bootItem = getChild(groupPosition, childPosition);
				if (bootItem != null) {
					holder.icon.setVisibility(View.VISIBLE);
					holder.label.setVisibility(View.VISIBLE);
					holder.cmp.setVisibility(View.VISIBLE);
					holder.button.setVisibility(View.VISIBLE);
					if (bootItem.icon != null) {
						holder.icon.setImageDrawable(bootItem.icon);
					}
					if (bootItem.label != null) {
						holder.label.setText(bootItem.label);
					}

					String typeLable;
					// An allowed item offers the forbid button and names its receiver kinds in
					// black; a banned item offers allow and shows the same names struck through in
					// red.
					if (!bootItem.ban) {
						holder.button
								.setBackgroundResource(R.drawable.disallow);
						holder.button.setText(R.string.forbid);

						typeLable = "";
						if (!bootItem.bootCmpNames.isEmpty()
								&& bootItem.backgroudCmpNames.isEmpty()) {
							typeLable = getString(R.string.auto_boot_lable);
						} else if (bootItem.bootCmpNames.isEmpty()
								&& !bootItem.backgroudCmpNames.isEmpty()) {
							typeLable = getString(R.string.auto_back_lable);
						} else if (!bootItem.bootCmpNames.isEmpty()
								&& !bootItem.backgroudCmpNames.isEmpty()) {
							typeLable = getString(R.string.auto_boot_lable)
									+ " , " + getString(R.string.auto_back_lable);
						}
						holder.cmp.setTextColor(Color.BLACK);
						holder.cmp.setText(typeLable);
					} else {
						holder.button
								.setBackgroundResource(R.drawable.allow);
						holder.button.setText(R.string.allow);

						SpannableString msp = null;

						if (!bootItem.bootCmpNames.isEmpty()
								&& bootItem.backgroudCmpNames.isEmpty()) {
							msp = new SpannableString(
									getString(R.string.auto_boot_lable));
						} else if (bootItem.bootCmpNames.isEmpty()
								&& !bootItem.backgroudCmpNames.isEmpty()) {
							msp = new SpannableString(
									getString(R.string.auto_back_lable));
						} else if (!bootItem.bootCmpNames.isEmpty()
								&& !bootItem.backgroudCmpNames.isEmpty()) {
							msp = new SpannableString(
									getString(R.string.auto_boot_lable)
											+ " , "
											+ getString(R.string.auto_back_lable));
						}

						// refreshList creates each BootItem with one class name in one of its two
						// lists, so one of the three branches above sets msp.
						msp.setSpan(new StrikethroughSpan(), 0, msp.length(),
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						holder.cmp.setTextColor(Color.RED);
						holder.cmp.setText(msp);
					}

					// The row's item rides on the button so onClick knows which package to change.
					holder.button.setTag(bootItem);
				}
			}

			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Rows cannot be selected; actions go only through each row's button.
			return false;
		}
	}

	/**
	 * Formats milliseconds as seconds with three decimals. Example: 1234 gives "1" + "." + "234"
	 * plus the unit; 5 gives "5", padded to "005", then "0.005".
	 */
	public final String showLong(long millis) {
		StringBuffer sb = new StringBuffer();
		sb.append(millis % 1000l);
		if (sb.length() == 1) {
			sb.insert(0, "00");
		} else if (sb.length() == 2) {
			sb.insert(0, "0");
		}
		sb.insert(0, ".");
		sb.insert(0, millis / 1000l);
		sb.append(bootaccelerateTimeUnit);
		return sb.toString();
	}

	/**
	 * Wraps the argument in single quotes and turns each embedded quote into '\'' so the shell
	 * reads it literally. Example: a'b becomes 'a'\''b'.
	 */
	private static String shellQuote(String arg) {
		return "'" + arg.replace("'", "'\\''") + "'";
	}

	private void backgroudReceiveAddAll(List<ResolveInfo> backgroundReceive, List<ResolveInfo> receiverList) {
		backgroundReceive.addAll(receiverList);
	}

	@Override
	public void onClick(View v) {

		if (v != null) {
			switch (v.getId()) {
			case R.id.boot_refresh_list:
				refreshList();
				break;

			case R.id.button:

				// The tag set on the button in getChildView.
				final Object obj = v.getTag();
				if (obj != null && obj instanceof BootItem) {

					new Thread() {
						public void run() {// 新建线程需要进行实例化

							refreshHandler
									.sendEmptyMessage(change_bootitem_state);

							final BootItem item = (BootItem) obj;
							// Stays -1 when the script throws, which leaves the item where it was.
							int exitcode = -1;
							// ban true means the receivers are disabled now, so this branch
							// enables every one of them, boot and background alike.
							if (item.ban) {// 允许开机自启
								try {
									final StringBuilder sb = new StringBuilder();
									for (String claName : item.bootCmpNames) {
										if (!TextUtils.isEmpty(claName)) {
											sb.append("pm enable "
													+ shellQuote(item.pkgName + "/"
													+ claName) + "\n");
										}
									}
									for (String claName : item.backgroudCmpNames) {
										if (!TextUtils.isEmpty(claName)) {
											sb.append("pm enable "
													+ shellQuote(item.pkgName + "/"
													+ claName) + "\n");
										}
									}

									// One pm line per non-empty class name, joined by newlines
									// into one script; only exit code 0 counts as success.
									exitcode = Api.runScriptAsRoot(getApplicationContext(),sb.toString(), new StringBuilder());

								} catch (Exception e) {
									e.printStackTrace();
								}

								// The item changes lists, on the main thread, only once the script
								// has run with exit code 0.
								if (exitcode == 0)
									refreshHandler.post(new Runnable() {
										public void run() {
											allowItems.add(item);
											banItems.remove(item);
											item.ban = false;
										}
									});
								// Sent whether or not the script succeeded, so pd is dismissed and
								// the rows redrawn either way.
								refreshHandler.sendEmptyMessage(refresh_data_end);

							} else {// 禁止开机自启

								try {
									final StringBuilder sb = new StringBuilder();
									for (String claName : item.bootCmpNames) {
										if (!TextUtils.isEmpty(claName)) {
											sb.append("pm disable "
													+ shellQuote(item.pkgName + "/"
													+ claName) + "\n");
										}
									}
									for (String claName : item.backgroudCmpNames) {
										if (!TextUtils.isEmpty(claName)) {
											sb.append("pm disable "
													+ shellQuote(item.pkgName + "/"
													+ claName) + "\n");
										}
									}

									exitcode = Api.runScriptAsRoot(getApplicationContext(),sb.toString(), new StringBuilder());

								} catch (Exception e) {
								}
								// Mirror of the enable branch: on exit code 0 the item moves from
								// the allow list to the ban list on the main thread.
								if (exitcode == 0)
									refreshHandler.post(new Runnable() {
										public void run() {
											allowItems.remove(item);
											banItems.add(item);
											item.ban = true;
										}
									});

								refreshHandler.sendEmptyMessage(refresh_data_end);
							}
						};
					}.start();
				}
				break;
			case R.id.boot_ban_all:
				// Read on the main thread; with nothing allowed, no thread starts and pd is never
				// shown.
				if (allowItems.size() != 0)
					new Thread() {
						public void run() {

							refreshHandler.sendEmptyMessage(ban_all_start);

							BootItem item;
							// A copy, so the loop walks a fixed set while the main thread may
							// change allowItems.
							final ArrayList<BootItem> tempList = new ArrayList<BootItem>(allowItems.size());
							tempList.addAll(allowItems);
							for (Iterator<BootItem> iterator = tempList
									.iterator(); iterator.hasNext();) {
								item = iterator.next();
								try {
									final StringBuilder sb = new StringBuilder();
									for (String claName : item.bootCmpNames) {
										if (!TextUtils.isEmpty(claName)) {
											sb.append("pm disable "
													+ shellQuote(item.pkgName + "/"
													+ claName) + "\n");
										}
									}
									for (String claName : item.backgroudCmpNames) {
										if (!TextUtils.isEmpty(claName)) {
											sb.append("pm disable "
													+ shellQuote(item.pkgName + "/"
													+ claName) + "\n");
										}
									}

									// ban is set here on the worker thread, and the Runnable
									// posted after the loop reads it on the main thread to decide
									// which items move.
									if (Api.runScriptAsRoot(getApplicationContext(),sb.toString(), new StringBuilder()) == 0)
										item.ban = true;

								} catch (Exception e) {
								}
							}
							// Each item whose script ran with exit code 0 moves to the ban list, on
							// the main thread.
							refreshHandler.post(new Runnable() {
								public void run() {
									for (BootItem item : tempList)
										if (item.ban) {
											allowItems.remove(item);
											banItems.add(item);
										}
								}
							});
							// Comes after the moving Runnable in the queue, so ban_all_end expands
							// groups against lists that are already updated.
							refreshHandler
									.sendEmptyMessage(ban_all_end);
						};
					}.start();

				break;
			default:
				break;
			}
		}
	}
}
