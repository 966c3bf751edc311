/*
 * Lists installed apps that hold the INTERNET permission, one row per UID, with their traffic and
 * two toggles that block the app's mobile-data or Wi-Fi access through iptables rules applied by
 * Api. onCreate posts do_root_succees, so showMainView runs from refreshHandler: it binds the
 * views, starts or stops NetFlowService from a saved flag, and calls refreshList. refreshList
 * builds the rows on a worker thread from the package manager and DBNetFlowState, then posts
 * refresh_data_end so the main thread can sort, show totals, install a new MyAdapter and check
 * root. Blocked UIDs are kept in shared preferences as "|uid|" strings under disable_wifi_uid and
 * disable_gprs_uid. Workers edit these strings, call Api, and report back through refreshHandler
 * messages, while refreshState recounts the rows into the two overall button states.
 */
package com.brarelix.MobileAcceleration;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brarelix.MobileAcceleration.data.DBNetFlowState;
import com.brarelix.MobileAcceleration.data.NetAppItem;
import com.brarelix.MobileAcceleration.tool.Api;
import com.brarelix.MobileAcceleration.tool.Tools;
import com.umeng.analytics.MobclickAgent;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class NetAccActivity extends Activity implements OnClickListener
{
    /**
     * Message codes for refreshHandler. Worker threads post these instead of touching the progress
     * dialog or views directly, so every UI change named here runs on the main thread.
     */
    private static final int ban_all_start = 0x308E, ban_all_end = 0x308F,
            refresh_data_start = 0x3090, refresh_data_end = 0x3091,
            apply_rules = 0x3092, apply_rules_finish = 0x3093,
            setitembtn = 0x3094, do_root_succees = 0x3095,
            do_root_error = 0x3096, change_bootitem_state = 0x308D;

    /**
     * Per-UID traffic store. refreshList reads the wififlow and gprsflow values from it, and the
     * clear button wipes it through clearData before refreshing.
     */
    private DBNetFlowState dbNetFlowState;
    private ListView lv;
    private LinearLayout netacc_linear, netacc_bottom_linear;
    private RelativeLayout netacc_bar_rela, netacc_btn_rela;
    private TextView netacc_gprstext, netacc_wifitext, netacc_overall_wifibtn,
            netacc_overall_gprsbtn, netacc_totalflow, netacc_overallbtn,
            netacc_updown_btn, netacc_22note;
    private Button netacc_refresh, netacc_clear;
    private View netacc_line1, netacc_line2;

    private SharedPreferences sp;
    /**
     * Copies of the two preference strings, re-read by initWifiGprsList at the start of each
     * refresh. A UID counts as blocked when the string contains "|uid|", so "|10023||10045|"
     * matches "|10045|" but not "|1004|", because the delimiters on both sides rule out prefix
     * matches.
     */
    private String wifiDisableUidArr, gprsDisableUidArr;
    private MyAdapter adapter;

    /**
     * Set only by refreshState from the current appList. The overall buttons pick enableAll when
     * the state is 0 or 1 and disableAll when it is 2, and apply_rules_finish picks their
     * drawables from it.
     */
    private int overAllGprsState, overAllWifiState;
    private PackageManager pm;
    /**
     * The worker in refreshList replaces this reference with a new list. An adapter keeps the list
     * it was built with, so the row toggles change the NetAppItem objects that this list and the
     * adapter share.
     */
    private List<NetAppItem> appList = new ArrayList<NetAppItem>();// refreshList时，这个list 要变化的哦！
    /**
     * Sums of every row's flows from the last refresh. The worker writes them before it posts
     * refresh_data_end, and the handler formats them there when isAfter22 is set.
     */
    private long totalGprsFlow, totalWifiFlow;
    /**
     * True on API level 8 and above. When it is false, rows carry -1 flows, the flow texts are
     * hidden, and the overall button only applies or purges rules, without the service or the
     * alarm.
     */
    private boolean isAfter22;

    /**
     * One progress dialog shared by every handler case. It is created in showMainView and made
     * non-cancelable, so it stays up until a handler case dismisses it.
     */
    private ProgressDialog pd;
    /**
     * Snapshot taken once in showMainView. Each refreshList walks this same list, so an app
     * installed afterwards appears only after showMainView runs again.
     */
    private List<ApplicationInfo> installedApplications;
    
    @Override
    protected void onResume() {
    	// Reports the resume to the analytics agent, paired with the pause reported in onPause.
    	MobclickAgent.onResume(this);
    	super.onResume();
    }

    /**
     * Created as a field initializer while the activity is constructed on the main thread, so it
     * is bound to the main looper and every case below runs there, whichever thread sent the
     * message.
     */
    private final Handler refreshHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                // Shows the shared dialog with a status text and leaves it up until a later case
                // dismisses it.
                case change_bootitem_state:
                    pd.setMessage(getString(R.string.boot_dialog_change_bootitem_state));
                    pd.show();
                    break;
                case ban_all_start:
                    pd.setMessage(getString(R.string.boot_dialog_ban_all));
                    pd.show();
                    break;
                // Rows whose flags changed in place are redrawn through the current adapter. The
                // null check covers a message that arrives before any adapter exists.
                case ban_all_end:
                    pd.dismiss();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                    break;
                case refresh_data_start:
                    pd.setMessage(getString(R.string.boot_dialog_refresh_data));
                    pd.show();
                    break;
                // Sorts again on the main thread. Totals are shown only when flows are known, and
                // the adapter is rebuilt over the new appList. After the dialog is dismissed, root
                // access is checked without prompting, and a failure posts do_root_error, whose
                // dialog finishes the activity when it is dismissed.
                case refresh_data_end:
                    sortList(appList);
                    if (isAfter22)
                    {
                        String totalTitle = getString(R.string.flow_all)
                                + Tools.formatFloat(totalGprsFlow + totalWifiFlow);
                        String gprsTitle = getString(R.string.flow_mobile)
                                + Tools.formatFloat(totalGprsFlow);
                        String wifiTitle = getString(R.string.flow_wifi)
                                + Tools.formatFloat(totalWifiFlow);
                        netacc_totalflow.setText(totalTitle);
                        netacc_gprstext.setText(gprsTitle);
                        netacc_wifitext.setText(wifiTitle);
                    }
                    // A new adapter is needed because appList now points at a fresh list, while
                    // the old adapter still holds the previous one.
                    adapter = new MyAdapter(appList);
                    lv.setAdapter(adapter);
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                    pd.dismiss();
                    // 检查root is ok
                    if (!Api.hasRootAccess(NetAccActivity.this, false))
                        refreshHandler.sendEmptyMessage(do_root_error);

                    break;
                // Shown while rules are applied. apply_rules_finish dismisses it after
                // refreshState recounts the rows.
                case apply_rules:
                    pd.setMessage(getString(R.string.flow_apply_lable));
                    pd.show();
                    break;
                case apply_rules_finish:
                    // State 0 is all blocked, 1 some, 2 all open.
                    switch (overAllGprsState)
                    {
                        case 0:
                            netacc_overall_gprsbtn.setBackgroundResource(R.drawable.gprs_off);
                            break;
                        case 1:
                            netacc_overall_gprsbtn.setBackgroundResource(R.drawable.gprs_part_on);
                            break;
                        case 2:
                            netacc_overall_gprsbtn.setBackgroundResource(R.drawable.gprs_on);
                            break;
                    }
                    switch (overAllWifiState)
                    {
                        case 0:
                            netacc_overall_wifibtn.setBackgroundResource(R.drawable.wifi_off);
                            break;
                        case 1:
                            netacc_overall_wifibtn.setBackgroundResource(R.drawable.wifi_part_on);
                            break;
                        case 2:
                            netacc_overall_wifibtn.setBackgroundResource(R.drawable.wifi_on);
                            break;
                    }
                    // apply_rules_finish also follows every refresh, when refresh_data_end may
                    // already have dismissed the dialog, so the dialog is dismissed only if it is
                    // still showing.
                    if (pd.isShowing())
                        pd.dismiss();
                    break;
                // obj is an Object[] of {TextView, Integer drawable id} built by the row toggle
                // workers, so the icon change itself happens on the main thread.
                case setitembtn:
                    Object[] obj = (Object[]) msg.obj;
                    TextView tv = (TextView) obj[0];
                    int resId = (Integer) obj[1];
                    tv.setBackgroundResource(resId);
                    break;
                // Any exception while the no-root dialog is built or shown is swallowed, so the
                // handler keeps running.
                case do_root_error:
                	try {
						showNoRootDialog();
					} catch (Exception e) {
					}
                    break;
                // onCreate posts this rather than calling showMainView directly, so the main view
                // is set up only after onCreate has returned.
                case do_root_succees:
                	showMainView();
                	break;
            }
        }
    };
    Collator clCollator = Collator.getInstance();
    private boolean isShow=false;
    /**
     * Preference key for the monitoring switch, stored as "yes" or "no". showMainView reads it and
     * the overall button writes it.
     */
    public static final String NetAccFlowServiceOpen = "NetAccFlowServiceOpen";

    protected void onCreate(Bundle savedInstanceState)
    {
        // The no-title feature has to be requested before setContentView adds content to the
        // window.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.netacc);
        refreshHandler.sendEmptyMessage(do_root_succees);
    }
    /**
     * Sleeps 4 seconds on a background thread, then posts do_root_error if isShow is still false.
     * The sleep and the post share one try block, so an interrupted sleep skips the post and only
     * prints the trace.
     */
    void waitProcess()
    {
    	new Thread(){
			@Override
			public void run() {
		           try {
		        	   Thread.sleep(4000);//等待4s 如果dialog 还没有显示 那么弹出退出dailog
		        	   if(!isShow)
		        		   refreshHandler.sendEmptyMessage(do_root_error);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
       }.start();
    }

    /**
     * Api.assertBinaries runs first, before any rule work. pd, sp, pm, installedApplications and
     * dbNetFlowState must all exist before refreshList, because its worker reads them and
     * immediately posts refresh_data_start, which uses pd.
     */
    private void showMainView()
    {
        Api.assertBinaries(this, true);
        if (Build.VERSION.SDK_INT >= 8)
            isAfter22 = true;
        else
            isAfter22 = false;
        netacc_22note = (TextView) findViewById(R.id.netacc_22note);

        pd = new ProgressDialog(this);
        pd.requestWindowFeature(Window.FEATURE_NO_TITLE);
        pd.setCancelable(false);
        pd.setOwnerActivity(this);

        pm = this.getPackageManager();
        // Flag 0 asks for no extra metadata. This list is the only source of apps for every later
        // refresh.
        installedApplications = pm.getInstalledApplications(0);
        // Mode 0 is private mode. The same preferences hold the monitoring flag and both
        // blocked-UID strings.
        sp = this.getSharedPreferences("netaccspname", 0);
        netacc_totalflow = (TextView) findViewById(R.id.netacc_totalflow);
        netacc_wifitext = (TextView) findViewById(R.id.netacc_wifitext);
        netacc_overall_gprsbtn = (TextView) findViewById(R.id.netacc_overall_gprsbtn);
        netacc_overall_wifibtn = (TextView) findViewById(R.id.netacc_overall_wifibtn);
        netacc_gprstext = (TextView) findViewById(R.id.netacc_gprstext);
        netacc_updown_btn = (TextView) findViewById(R.id.netacc_updown_btn);
        netacc_linear = (LinearLayout) findViewById(R.id.netacc_linear);
        netacc_bottom_linear = (LinearLayout) findViewById(R.id.netacc_bottom_linear);
        netacc_bar_rela = (RelativeLayout) findViewById(R.id.netacc_bar_rela);
        netacc_btn_rela = (RelativeLayout) findViewById(R.id.netacc_btn_rela);
        netacc_line1 = findViewById(R.id.netacc_line1);
        netacc_line2 = findViewById(R.id.netacc_line2);
        lv = (ListView) findViewById(R.id.netacc_list);
        // Defaults to "no", so monitoring starts off and the views start hidden until the user
        // turns it on.
        String flow_service_open = sp.getString(NetAccFlowServiceOpen, "no");
        // 流量监控开始按钮
        netacc_overallbtn = (TextView) findViewById(R.id.netacc_overallbtn);
        Intent in = new Intent(this, NetFlowService.class);
        // The saved flag drives both the service and the button's selected state. The click
        // handlers read that selected state to decide the direction of a toggle.
        if (flow_service_open.equals("no"))
        {
            stopService(in);
            netacc_overallbtn.setSelected(false);
            goneViews();
        } else
        {
            startService(in);
            netacc_overallbtn.setSelected(true);
            visiableViews();
        }
        // Created before refreshList, whose worker reads flows from it and opens the database
        // through it.
        dbNetFlowState = new DBNetFlowState(this);
        netacc_overallbtn.setOnClickListener(this);
        // Runs after goneViews or visiableViews, so on older API levels the flow texts stay hidden
        // and the note shows even when monitoring is on.
        if (!isAfter22)
        {
            netacc_totalflow.setVisibility(View.GONE);
            netacc_gprstext.setVisibility(View.GONE);
            netacc_wifitext.setVisibility(View.GONE);
            netacc_22note.setVisibility(View.VISIBLE);
        }
        netacc_overall_gprsbtn.setOnClickListener(this);
        netacc_overall_wifibtn.setOnClickListener(this);
        netacc_bar_rela.setOnClickListener(this);
        netacc_refresh = (Button) findViewById(R.id.netacc_refresh);
        netacc_clear = (Button) findViewById(R.id.netacc_clear);

        netacc_refresh.setOnClickListener(this);
        netacc_clear.setOnClickListener(this);

        // Placeholder over the list as it stands. refresh_data_end replaces it once the worker
        // finishes.
        adapter = new MyAdapter(appList);

        refreshList();
    }

    /**
     * Kept in each row view's tag so that recycled rows reuse their subviews without another
     * findViewById.
     */
    public class ViewHolder
    {
        public ImageView icon;
        public TextView gprsbtn, wifibtn, gprsflow, wififlow, totalflow, label,gprsicon,wifiicon,title;
    }

    /**
     * Both strings default to empty, which the refresh treats as nothing blocked.
     */
    private void initWifiGprsList()
    {
        wifiDisableUidArr = sp.getString("disable_wifi_uid", "");
        gprsDisableUidArr = sp.getString("disable_gprs_uid", "");
    }

    /**
     * For each app granted INTERNET, the worker builds or merges one NetAppItem per UID, reads its
     * flows and scales its icon. It then closes the database, publishes totals and list, posts
     * refresh_data_end, and finally calls refreshState so the overall buttons match the new list.
     */
    private void refreshList()
    {
        new Thread()
        {
            public void run()
            {
                initWifiGprsList();
                // Each refresh has its own map and totals, so two refreshes at once don't mix rows.
                HashMap<String, NetAppItem> appMap = new HashMap<String, NetAppItem>();
                refreshHandler.sendEmptyMessage(refresh_data_start);

                // One database handle serves the whole loop and is passed to every getFlowByUid
                // call. It is closed once after the loop.
                SQLiteDatabase db = dbNetFlowState.getWritableDatabaseTwice();

                // Totals are counted afresh on each refresh. They are handed to the fields at the
                // end and read on the main thread in refresh_data_end.
                long totalGprsFlow = 0, totalWifiFlow = 0;
                for (ApplicationInfo info : installedApplications)
                {
                    // Packages without the INTERNET permission get no row at all, so their UIDs
                    // never enter appList or the strings built by disableAll.
                    int flag = pm.checkPermission("android.permission.INTERNET", info.packageName);
                    if (flag == PackageManager.PERMISSION_GRANTED)
                    {
                        // For UID 10023 this gives "|10023|". The pipes make the contains checks
                        // below match whole UIDs only.
                        String curUid = "|" + info.uid + "|";
                        // Packages that share a UID become one row whose label joins the names
                        // with " , ", e.g. "A , B". Flows and blocked flags come only from the
                        // first package seen, since both are per UID.
                        if (appMap.get("" + info.uid) != null)
                        {
                            NetAppItem netAppItem = appMap.get("" + info.uid);
                            netAppItem.label += " , "+ pm.getApplicationLabel(info).toString();
                            appMap.put("" + info.uid, netAppItem);
                        } else
                        {
                            NetAppItem ai = new NetAppItem();
                            // 判断状态
                            if (wifiDisableUidArr != null
                                    && wifiDisableUidArr.length() > 0
                                    && wifiDisableUidArr.contains(curUid))
                            {
                                ai.wifi_disable = true;
                            } else
                                ai.wifi_disable = false;
                            if (gprsDisableUidArr != null
                                    && gprsDisableUidArr.length() > 0
                                    && gprsDisableUidArr.contains(curUid))
                            {
                                ai.gprs_disable = true;
                            } else
                                ai.gprs_disable = false;

                            ai.label = pm.getApplicationLabel(info).toString();
                            ai.pkgName = info.packageName;
                            ai.uid = info.uid + "";
                            // When flows cannot be read, all three become -1, so such rows compare
                            // equal in sortList and show no flow text.
                            if (isAfter22)
                            {
                                ai.wifiFlow = dbNetFlowState.getFlowByUid(new String[] { "wififlow" }, ai.uid, db);
                                ai.gprsFlow = dbNetFlowState.getFlowByUid(new String[] { "gprsflow" }, ai.uid, db);
                                totalGprsFlow += ai.gprsFlow;
                                totalWifiFlow += ai.wifiFlow;
                                ai.totalFlow = ai.wifiFlow + ai.gprsFlow;
                            } else if (!isAfter22)
                                ai.totalFlow = ai.gprsFlow = ai.wifiFlow = -1;

                            // The compound assignment truncates back to int: with scaledDensity
                            // 1.5 the size is 72, and with 1.33 it is 63 (from 63.84).
                            int iconSize = 48;
                            iconSize *= getResources().getDisplayMetrics().scaledDensity;
                            ai.icon = Tools.zoomDrawable(
                                    NetAccActivity.this.getApplicationContext(),
                                    pm.getApplicationIcon(info),
                                    iconSize, iconSize);
                            appMap.put("" + info.uid, ai);
                        }
                    }
                }
                // Waits 200 ms before closing the database. Any exception is printed and the
                // refresh still publishes its results.
                try {
					sleep(200);
					db.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
                // Totals are published before refresh_data_end is posted, so the handler reads
                // this refresh's values.
                NetAccActivity.this.totalGprsFlow = totalGprsFlow;
                NetAccActivity.this.totalWifiFlow = totalWifiFlow;
                // HashMap iteration order is unspecified, so the list is sorted here, and
                // refresh_data_end sorts it again on the main thread.
                appList = new ArrayList<NetAppItem>(appMap.values());
                sortList(appList);
                Message obtainMessage = refreshHandler.obtainMessage();
                obtainMessage.what = refresh_data_end;
                refreshHandler.sendMessage(obtainMessage);
                // Runs after refresh_data_end is posted, recounting the blocked flags of the new
                // appList and posting apply_rules_finish.
                refreshState();
            }
        }.start();
    }

    /**
     * Dispatches on the clicked view's id. A null view is ignored.
     */
    public void onClick(View v)
    {
        if (v == null)
            return;
        switch (v.getId())
        {
            case R.id.netacc_overallbtn:
                // On API level 8 and above, turning monitoring on or off also starts or stops
                // NetFlowService and sets or cancels a repeating alarm for it.
                if (isAfter22)
                {
                    Intent intent = new Intent(this, NetFlowService.class);
                    AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                    // Both branches build this PendingIntent the same way, with request code 0 and
                    // the same service intent, so the one cancelled when monitoring is turned off
                    // matches the one scheduled when it was turned on.
                    PendingIntent sender = PendingIntent.getService(getApplicationContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                    if (netacc_overallbtn.isSelected())
                    {
                        // Turning off saves "no", purges the iptables rules, stops the service,
                        // hides the views and cancels the alarm.
                        sp.edit().putString(NetAccFlowServiceOpen, "no").commit();
                        Api.purgeIptables(this, false);
                        stopService(intent);
                        netacc_overallbtn.setSelected(false);
                        goneViews();
                        am.cancel(sender);
                    } else if (!netacc_overallbtn.isSelected())
                    {
                        sp.edit().putString(NetAccFlowServiceOpen, "yes").commit();
                        startService(intent);
                        Api.applySavedIptablesRules(this, false);

                        visiableViews();
                        // The alarm first fires now, then every 1000*60*10 = 600000 ms, i.e. every
                        // 10 minutes. RTC_WAKEUP wakes the device for it.
                        am.setRepeating(AlarmManager.RTC_WAKEUP, new Date().getTime(), 1000 * 60 * 10, sender);
                        netacc_overallbtn.setSelected(true);
                    }
                } else if (!isAfter22)
                {
                    // Older API levels only apply or purge rules and show or hide the views. No
                    // service or alarm is involved.
                    if (netacc_overallbtn.isSelected())
                    {
                        sp.edit().putString(NetAccFlowServiceOpen, "no").commit();
                        Api.purgeIptables(this, false);
                        goneViews();
                        netacc_overallbtn.setSelected(false);
                    } else if (!netacc_overallbtn.isSelected())
                    {
                        sp.edit().putString(NetAccFlowServiceOpen, "yes").commit();
                        Api.applySavedIptablesRules(this, false);
                        netacc_overallbtn.setSelected(true);
                        visiableViews();
                    }
                }
                break;
            // The bar toggles netacc_linear between GONE and VISIBLE and swaps the arrow drawable
            // to match.
            case R.id.netacc_bar_rela:
                if (netacc_linear.getVisibility() == View.GONE)
                {
                    netacc_linear.setVisibility(View.VISIBLE);
                    netacc_updown_btn.setBackgroundResource(R.drawable.netacc_up_pressed);
                } else if (netacc_linear.getVisibility() == View.VISIBLE)
                {
                    netacc_linear.setVisibility(View.GONE);
                    netacc_updown_btn.setBackgroundResource(R.drawable.netacc_down_pressed);
                }

                break;
            case R.id.netacc_overall_wifibtn:
                // The overall toggles work only while monitoring is on. Otherwise a toast is shown
                // and nothing changes.
                if (!netacc_overallbtn.isSelected())
                {
                    Toast.makeText(this, getString(R.string.flow_enable_lable), Toast.LENGTH_LONG).show();
                    break;
                }
                // If any app is blocked (state 0 or 1), every app is unblocked; if none is (state
                // 2), every app is blocked. With 3 of 10 apps blocked, the state is 1, so a click
                // unblocks all 10.
                if (overAllWifiState <= 1)
                    new Thread(new Runnable()
                    {
                        public void run()
                        {
                            refreshHandler.sendEmptyMessage(apply_rules);
                            enableAll("disable_wifi_uid");
                            // Rules are reapplied from the saved strings after enableAll has
                            // rewritten the preference, so they reflect the new state.
                            boolean b = Api.applySavedIptablesRules(NetAccActivity.this, false);
                            Log.i("NetFlowWatchThread", "enable all wifi=" + b);
                        }
                    }).start();
                else if (overAllWifiState == 2)
                    new Thread(new Runnable()
                    {
                        public void run()
                        {
                            refreshHandler.sendEmptyMessage(apply_rules);
                            disableAll("disable_wifi_uid");
                            boolean b = Api .applySavedIptablesRules(NetAccActivity.this, false);
                            Log.i("NetFlowWatchThread", "disable all wifi=" + b);
                        }
                    }).start();
                break;
            case R.id.netacc_overall_gprsbtn:
                if (!netacc_overallbtn.isSelected())
                {
                    Toast.makeText(this, getString(R.string.flow_enable_lable), Toast.LENGTH_LONG).show();
                    break;
                }
                // Same choice as the Wi-Fi button, but on the mobile-data state and key.
                if (overAllGprsState <= 1)
                {
                    new Thread(new Runnable()
                    {
                        public void run()
                        {
                            refreshHandler.sendEmptyMessage(apply_rules);
                            enableAll("disable_gprs_uid");
                            boolean b = Api.applySavedIptablesRules(NetAccActivity.this, false);
                            Log.i("NetFlowWatchThread", "enable all gprs=" + b);
                        }
                    }).start();
                } else if (overAllGprsState == 2)
                { // 全部开放
                    new Thread(new Runnable()
                    {
                        public void run()
                        {
                            refreshHandler.sendEmptyMessage(apply_rules);
                            disableAll("disable_gprs_uid");
                            boolean b = Api.applySavedIptablesRules(NetAccActivity.this, false);
                            Log.i("NetFlowWatchThread", "disable all gprs=" + b);
                        }
                    }).start();
                }
                break;
            // Rebuilds the list from the same snapshot of installed apps, with fresh flows and
            // blocked flags.
            case R.id.netacc_refresh:
                refreshList();
                break;
            // The stored traffic is cleared first, so the refresh that follows starts from it
            // cleared.
            case R.id.netacc_clear:
                dbNetFlowState.clearData();
                refreshList();
                break;
        }
    }

    /**
     * 把所有的条目都移除掉 uid提供的是禁止状态！
     * 
     * @param sharedPKey
     *            disable_gprs_uid or disable_wifi_uid
     */
    private void enableAll(String sharedPKey)
    {
        // Clears the flag on each current row and empties the preference string. With an empty or
        // null list the preference is left unchanged. refreshList then rebuilds the rows from the
        // preference on another thread.
        if (appList != null && appList.size() > 0)
        {
            for (NetAppItem nai : appList)
            {
                if (sharedPKey.equals("disable_gprs_uid"))
                    nai.gprs_disable = false;
                else if (sharedPKey.equals("disable_wifi_uid"))
                    nai.wifi_disable = false;
            }
            sp.edit().putString(sharedPKey, "").commit();
        }
        refreshList();
        Log.i("NetAccActivity", sharedPKey + " :  "
                + sp.getString(sharedPKey, ""));
    }

    /**
     * Marks each current row blocked and writes a string holding only those UIDs, replacing the
     * old one. Rows 10023 and 10045 give "|10023||10045|". With no rows the preference is left
     * unchanged.
     */
    private void disableAll(String sharedPKey)
    {
        if (appList != null && appList.size() > 0)
        {
            StringBuilder sb = new StringBuilder();
            for (NetAppItem nai : appList)
            {
                if (sharedPKey.equals("disable_gprs_uid"))
                    nai.gprs_disable = true;
                else if (sharedPKey.equals("disable_wifi_uid"))
                    nai.wifi_disable = true;
                sb.append("|" + nai.uid + "|");
            }
            sp.edit().putString(sharedPKey, sb.toString()).commit();
        }
        refreshList();
        Log.i("NetAccActivity", sharedPKey + " :  "
                + sp.getString(sharedPKey, ""));
    }

    /**
     * Orders rows by totalFlow from largest to smallest, returning the sign rather than the long
     * difference so that no int truncation occurs. Flows 500, 1200 and -1 come out as 1200, 500,
     * -1.
     */
    public void sortList(List<NetAppItem> list)
    {
        Collections.sort(list, new Comparator<NetAppItem>()
        {
            public int compare(NetAppItem object1, NetAppItem object2)
            {
                if (object1.totalFlow == object2.totalFlow)
                    return 0;
                if (object1.totalFlow - object2.totalFlow > 0)
                    return -1;
                else
                    return 1;
            }
        });
    }

    protected void onPause()
    {
    	// The analytics pause is reported in onPause, paired with the resume reported in onResume.
    	MobclickAgent.onPause(this);
        super.onPause();
    }

    /**
     * Holds the list it was given. The row toggles change the NetAppItem objects in that list
     * directly, so redraws reflect them without a rebuild.
     */
    public class MyAdapter extends BaseAdapter
    {
        private List<NetAppItem> items;

        public MyAdapter(List<NetAppItem> items)
        {
            this.items = items;
        }

        public int getCount()
        {
            return items.size();
        }

        public Object getItem(int position)
        {
            return items != null ? items.get(position) : null;
        }

        public long getItemId(int position)
        {
            return position;
        }

        /**
         * Inflates a row or reuses a recycled one through its ViewHolder, then binds the item. New
         * listeners are set on every bind, capturing the current item, so a recycled row acts on
         * the item it now shows.
         */
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder = null;
            if (convertView == null)
            {
                convertView = getLayoutInflater().inflate(R.layout.netaccitem, null);
                holder = new ViewHolder();
                convertView.setTag(holder);
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                holder.label = (TextView) convertView.findViewById(R.id.pkgname);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.totalflow = (TextView) convertView.findViewById(R.id.totalflow);
                holder.gprsflow = (TextView) convertView.findViewById(R.id.gprsflow);
                holder.wififlow = (TextView) convertView.findViewById(R.id.wififlow);
                holder.gprsbtn = (TextView) convertView.findViewById(R.id.gprsbtn);
                holder.wifibtn = (TextView) convertView.findViewById(R.id.wifibtn);
                holder.gprsicon = (TextView) convertView.findViewById(R.id.netaccitem_gprsicon); 
                holder.wifiicon = (TextView) convertView.findViewById(R.id.netaccitem_wifiicon); 
            } else
            {
                holder = (ViewHolder) convertView.getTag();
            }

            if (holder != null)
            {
                Object obj = getItem(position);
                if ((obj instanceof NetAppItem))
                {
                    final NetAppItem item = (NetAppItem) obj;
                    if (item != null)
                    {
                        holder.icon.setVisibility(View.VISIBLE);
                        holder.label.setVisibility(View.VISIBLE);
                        if (item.icon != null)
                            holder.icon.setImageDrawable(item.icon);
                        if (item.label != null)
                            holder.label.setText(item.label);
                        // The icon drawables follow the item's blocked flags, and the setitembtn
                        // messages from the toggle workers later switch them after a click.
                        if(item.gprs_disable)
                        	holder.gprsicon.setBackgroundResource(R.drawable.gprs_off);
                        else if(!item.gprs_disable)
                        	holder.gprsicon.setBackgroundResource(R.drawable.gprs_on);

                        if(item.wifi_disable)
                        	holder.wifiicon.setBackgroundResource(R.drawable.wifi_off);
                        else if(!item.wifi_disable)
                        	holder.wifiicon.setBackgroundResource(R.drawable.wifi_on);
                        
                        // A button's selected state means blocked. Its click handler reads this to
                        // decide whether to block or unblock.
                        holder.wifibtn.setSelected(item.wifi_disable);
                        holder.gprsbtn.setSelected(item.gprs_disable);

                        // Row flows are formatted only when known. Otherwise the three flow texts
                        // are hidden.
                        if (isAfter22)
                        {
                            String totalTitle = getString(R.string.flow_all)
                                    + Tools.formatFloat(item.totalFlow);
                            String gprsTitle = Tools.formatFloat(item.gprsFlow);
                            String wifiTitle = Tools.formatFloat(item.wifiFlow);

                            holder.totalflow.setText(totalTitle);
                            holder.gprsflow.setText(gprsTitle);
                            holder.wififlow.setText(wifiTitle);
                        } else
                        {
                            holder.totalflow.setVisibility(View.GONE);
                            holder.gprsflow.setVisibility(View.GONE);
                            holder.wififlow.setVisibility(View.GONE);
                        }
                        // 设置监听
                        holder.wifibtn.setOnClickListener(new OnClickListener()
                                {
                                    // Needs monitoring on. The button's selected state flips at
                                    // once, and a worker then updates the preference string,
                                    // applies the single-UID rule, sets the item flag and posts
                                    // the icon change. The direction follows the selected state as
                                    // it was before the click.
                                    public void onClick(View v)
                                    {
                                        if (!netacc_overallbtn.isSelected())
                                        {
                                            Toast.makeText(NetAccActivity.this,
                                                    getString(R.string.flow_enable_lable), Toast.LENGTH_LONG).show();
                                            return;
                                        }
                                        if (!v.isSelected())
                                        {
                                            v.setSelected(true);
                                            new Thread(new Runnable()
                                            {
                                                public void run()
                                                {
                                                    refreshHandler.sendEmptyMessage(apply_rules);
                                                    // 把uid加入sp里面去
                                                    saveSharedP(item.uid, "disable_wifi_uid");
                                                    Api.applyIndividualDisableImpl(
                                                                    NetAccActivity.this,
                                                                    Integer.valueOf(item.uid), 1, false, false);

                                                    item.wifi_disable = true;
                                                    refreshState();
                                                    refreshHandler.sendEmptyMessage(apply_rules_finish);
                                                    // The icon lookup expects the button's grandparent
                                                    // to be a RelativeLayout that holds
                                                    // netaccitem_wifiicon; otherwise the cast or the
                                                    // lookup fails.
                                                    TextView wifiicon= (TextView) ((RelativeLayout)v.getParent().getParent()).findViewById(R.id.netaccitem_wifiicon);
                                                    Object[] object = { wifiicon , R.drawable.wifi_off} ;
                                                    Message obtainMessage = refreshHandler.obtainMessage(); 
                                                    obtainMessage.obj=object;
                                                    obtainMessage.what = setitembtn;
                                                    refreshHandler.sendMessage(obtainMessage);
                                                }
                                            }).start();
                                        } else if (v.isSelected())
                                        {
                                            // Unblocking removes the UID from the string and calls
                                            // the same Api method with true as its fourth
                                            // argument, where blocking passes false.
                                            v.setSelected(false);
                                            new Thread(new Runnable()
                                            {
                                                public void run()
                                                {
                                                    refreshHandler.sendEmptyMessage(apply_rules);
                                                    removeSharedP(item.uid,"disable_wifi_uid");// 移除
                                                    // 去除iptabels限制
                                                    Api.applyIndividualDisableImpl(
                                                                            NetAccActivity.this,
                                                                            Integer.valueOf(item.uid), 1,
                                                                            true, false);


                                                    item.wifi_disable=false;
                                                    TextView wifiicon= (TextView) ((RelativeLayout)v.getParent().getParent()).findViewById(R.id.netaccitem_wifiicon);
                                                    Object[] object = { wifiicon , R.drawable.wifi_on} ;
                                                    Message obtainMessage = refreshHandler.obtainMessage(); 
                                                    obtainMessage.obj=object;
                                                    obtainMessage.what = setitembtn;
                                                    refreshHandler.sendMessage(obtainMessage);
                                                    refreshState();
                                                }
                                            }).start();
                                        }
                                    }
                                });

                        holder.gprsbtn.setOnClickListener(new OnClickListener()
                        {
                            // Mirrors the Wi-Fi handler using disable_gprs_uid, the gprs icon and
                            // drawables, with 0 as the network argument.
                            public void onClick(View v)
                            {
                                if (!netacc_overallbtn.isSelected())
                                {
                                    Toast.makeText(NetAccActivity.this,
                                            getString(R.string.flow_enable_lable), Toast.LENGTH_LONG).show();
                                    return;
                                }
                                if (!v.isSelected())
                                {
                                    v.setSelected(true);
                                    new Thread(new Runnable()
                                    {
                                        public void run()
                                        {
                                            refreshHandler.sendEmptyMessage(apply_rules);
                                            // 把uid加入sp里面去
                                            saveSharedP(item.uid,"disable_gprs_uid");
                                            // The gprs calls pass 0 as the third argument,
                                            // where the wifi calls pass 1.
                                            Api.applyIndividualDisableImpl(
                                                            NetAccActivity.this,
                                                            Integer.valueOf(item.uid), 0, false, false);
                                            item.gprs_disable = true;
                                            
                                            TextView gprsicon= (TextView) ((RelativeLayout)v.getParent().getParent()).findViewById(R.id.netaccitem_gprsicon);
                                            Object[] object = { gprsicon , R.drawable.gprs_off} ;
                                            Message obtainMessage = refreshHandler.obtainMessage(); 
                                            obtainMessage.obj=object;
                                            obtainMessage.what = setitembtn;
                                            refreshHandler.sendMessage(obtainMessage);
                                            refreshState();
                                        }
                                    }).start();
                                } else if (v.isSelected())
                                {
                                    v.setSelected(false);
                                    new Thread(new Runnable()
                                    {
                                        public void run()
                                        {
                                            refreshHandler.sendEmptyMessage(apply_rules);
                                            removeSharedP(item.uid,"disable_gprs_uid");
                                            // 去除iptabels限制
                                            Api.applyIndividualDisableImpl(
                                                            NetAccActivity.this,
                                                            Integer.valueOf(item.uid), 0, true, false);
                                           
                                           
                                            item.gprs_disable=false;
                                           
                                            TextView gprsicon= (TextView) ((RelativeLayout)v.getParent().getParent()).findViewById(R.id.netaccitem_gprsicon);
                                            Object[] object = { gprsicon , R.drawable.gprs_on} ;
                                            Message obtainMessage = refreshHandler.obtainMessage(); 
                                            obtainMessage.obj=object;
                                            obtainMessage.what = setitembtn;
                                            refreshHandler.sendMessage(obtainMessage);
                                            refreshState();
                                        }
                                    }).start();
                                }
                            }
                        });
                    }
                }
            }
            return convertView;
        }
    }

    /**
     * Appends without checking for duplicates: saving 10023 into "" gives "|10023|", and saving it
     * twice gives "|10023||10023|".
     */
    private void saveSharedP(String uid, String key)
    {
        String disabledUids = sp.getString(key, "");
        disabledUids += "|" + uid + "|";
        sp.edit().putString(key, disabledUids).commit();
        Log.i("NetAccActivity", key + " :  " + sp.getString(key, ""));
    }

    /**
     * 移除uid
     * 
     * @param uid
     * @param key
     */
    protected void removeSharedP(String uid, String key)
    {
        // String.replace removes every occurrence, so duplicates left by saveSharedP are cleared
        // too. Removing 10045 from "|10023||10045|" leaves "|10023|".
        String disabledUids = sp.getString(key, "");
        disabledUids = disabledUids.replace("|" + uid + "|", "");
        sp.edit().putString(key, disabledUids).commit();
        Log.i("NetAccActivity", key + " :  " + sp.getString(key, ""));
    }

    /**
     * 刷新整体的状态
     */
    private void refreshState()
    {// value 0是全禁止，1是部分开放，2是全开放。
        // With no rows it returns before posting anything. Otherwise, with 10 rows, 0 mobile
        // blocks give state 2, 3 give 1 and 10 give 0. It then posts apply_rules_finish so the
        // buttons and dialog update.
        if (appList == null || appList.size() <= 0)
            return;
        int gprsCount = 0, wifiCount = 0;
        for (NetAppItem info : appList)
        {
            if (info.wifi_disable)
                wifiCount++;
            if (info.gprs_disable)
                gprsCount++;
        }
        if (gprsCount == 0)
            overAllGprsState = 2;// 全开放
        else if (gprsCount < appList.size())
            overAllGprsState = 1;// 部分开放
        else if (gprsCount == appList.size())
            overAllGprsState = 0;// 全禁止

        if (wifiCount == 0)
            overAllWifiState = 2;// 全开放
        else if (wifiCount < appList.size())
            overAllWifiState = 1;// 部分开放
        else if (wifiCount == appList.size())
            overAllWifiState = 0;// 全禁止
        refreshHandler.sendEmptyMessage(apply_rules_finish);
    }

    /**
     * Hides the same eight views that visiableViews shows. The two are called in pairs with the
     * monitoring switch.
     */
    public void goneViews()
    {
        netacc_totalflow.setVisibility(View.GONE);
        netacc_gprstext.setVisibility(View.GONE);
        netacc_wifitext.setVisibility(View.GONE);
        netacc_bar_rela.setVisibility(View.GONE);
        lv.setVisibility(View.GONE);
        netacc_line1.setVisibility(View.GONE);
        netacc_line2.setVisibility(View.GONE);
        netacc_bottom_linear.setVisibility(View.GONE);
    }

    public void visiableViews()
    {
        netacc_totalflow.setVisibility(View.VISIBLE);
        netacc_gprstext.setVisibility(View.VISIBLE);
        netacc_wifitext.setVisibility(View.VISIBLE);
        netacc_bar_rela.setVisibility(View.VISIBLE);
        lv.setVisibility(View.VISIBLE);
        netacc_line1.setVisibility(View.VISIBLE);
        netacc_line2.setVisibility(View.VISIBLE);
        netacc_bottom_linear.setVisibility(View.VISIBLE);
    }

    /**
     * Dismissing this dialog, by any route, finishes the activity. The "how" button swaps the
     * image for instructions, and the confirm button only dismisses it.
     */
    private void showNoRootDialog()
    {
        // Padding is 40 units times this scale: with scale 1.5, each side gets 60 pixels.
        float scale = Tools.getScale(this);

        final Dialog dialog = new Dialog(this);
        dialog.setOnDismissListener(new OnDismissListener()
        {
            public void onDismiss(DialogInterface dialog)
            {
                finish();
            }
        });
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().getDecorView().setBackgroundDrawable(null);
        dialog.setContentView(R.layout.norootdialog);
        LinearLayout line1 = (LinearLayout) dialog.findViewById(R.id.noroot_lin1);
        LinearLayout line2 = (LinearLayout) dialog.findViewById(R.id.noroot_lin2);
        LinearLayout line3 = (LinearLayout) dialog.findViewById(R.id.noroot_lin3);

        final ImageView iv = new ImageView(this);
        iv.setBackgroundResource(R.drawable.norootimg);
        final TextView tv1 = new TextView(this);
        tv1.setText(getString(R.string.root_lable1));
        tv1.setTextColor(Color.BLACK);
        tv1.setVisibility(View.GONE);
        // 两头留出空隙
        tv1.setPadding((int) (40 * scale), 0, (int) (40 * scale), 0);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // The image gets its own copy of the params, while tv1 and tv2 share the layoutParams
        // object itself.
        line1.addView(iv, new LinearLayout.LayoutParams(
                (ViewGroup.MarginLayoutParams) layoutParams));
        line1.addView(tv1, layoutParams);

        final TextView tv2 = new TextView(this);
        tv2.setTextColor(Color.BLACK);
        tv2.setPadding((int) (40 * scale), 0, (int) (40 * scale), 0);
        tv2.setText(getString(R.string.root_lable2));
        line2.addView(tv2, layoutParams);

        final TextView howView = new TextView(this);
        howView.setGravity(Gravity.CENTER);
        howView.setTextColor(Color.BLACK);
        howView.setBackgroundResource(R.drawable.howrootbg);
        howView.setText(R.string.howroot);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        // lp carries a 10-pixel right margin and centre gravity, and both buttons use this one
        // object.
        lp.setMargins(0, 0, 10, 0);
        howView.setLayoutParams(lp);

        final TextView confirmView = new TextView(this);
        confirmView.setGravity(Gravity.CENTER);
        confirmView.setTextColor(Color.BLACK);
        confirmView.setBackgroundResource(R.drawable.confirmbg);
        confirmView.setText(R.string.iknow);
        confirmView.setLayoutParams(lp);
        line3.addView(howView);
        line3.addView(confirmView);

        // Replaces the image with the first instruction text and switches the second text. The how
        // button then hides itself, so this can run only once.
        howView.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
            	iv.setVisibility(View.GONE);
            	tv1.setVisibility(View.VISIBLE);
            	tv2.setText(getString(R.string.root_lable3));
            	howView.setVisibility(View.GONE);
            }
        });
        // Dismissing runs the dismiss listener above, which finishes the activity.
        confirmView.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
