/*
 * A settings screen for scheduling automatic acceleration, which holds a start time (hour and
 * minute), a repeat interval with its unit (hour or minute), and a switch for showing a
 * notification. The arrow images change the picker values through doAutoWidget, either once per
 * click or repeatedly while held, using a background thread that posts messages to mHandler. Each
 * change redraws the three-line wheel text and the summary line. onStart loads the saved settings
 * with defaults. onStop compares the pickers with the stored Config and then starts, restarts or
 * cancels the scheduled alarm, while the main switch starts or cancels it at once.
 */
package com.brarelix.MobileAcceleration;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brarelix.MobileAcceleration.config.Config;
import com.brarelix.MobileAcceleration.tool.Accelerate;
import com.brarelix.MobileAcceleration.tool.Tools;
import com.umeng.analytics.MobclickAgent;

/**
 * Acts as the touch listener for the hour, minute and interval arrows and as the click listener
 * for the two unit arrows, as wired in onCreate.
 */
public class SettingAutoAccelerateActivity extends Activity implements
		CompoundButton.OnCheckedChangeListener, View.OnClickListener, View.OnTouchListener {

	private TextView autoSettingInfo;
	private CheckBox check;

	/**
	 * hourPos stays in 0..23 and minPos in 0..59. freqPos is the interval shown for the current
	 * unit, in 1..23 for hours or 1..59 for minutes.
	 */
	private int hourPos;
	private int minPos;
	private int freqPos;

	/**
	 * Expected to be "hour" or "minute", as read from Config. Any other value makes the interval
	 * branches below do nothing.
	 */
	private String freqType;

	/**
	 * Each unit keeps its own last value, so switching units brings back what was chosen for that
	 * unit before.
	 */
	private int freqPosHour;
	private int freqPosMin;

	private TextView tp_hourTv;
	private TextView tp_minTv;
	private TextView autosetting_noteTv;
	private TextView tp_freqTv;
	private TextView tp_freqtypeTv;

	private ImageView tp_hourup;
	private ImageView tp_hourdown;
	private ImageView tp_minup;
	private ImageView tp_mindown;
	private ImageView tp_frequp;
	private ImageView tp_freqdown;
	private ImageView tp_freqtypeup;
	private ImageView tp_freqtypedown;
	
	private CheckBox notishow_check;
	private TextView notishow_info;

	/**
	 * The no-argument Handler binds to the looper of the thread that creates the activity, so
	 * messages from the repeat threads run doAutoWidget on the UI thread, where views may be
	 * changed.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			View v = (View) msg.obj;
			doAutoWidget(v);
		};
	};

	/**
	 * Returns true only when v is one of the arrows. An "up" arrow decreases the value because the
	 * wheel shows the previous value above the current one. For example, hourPos 0 with tp_hourup
	 * becomes -1, wraps to 23, and the wheel then reads 22/23/00.
	 */
	boolean doAutoWidget(View v) {
		boolean res = false;
		if (v == tp_hourup) {
			res = true;
			hourPos--;
			if (hourPos < 0) {
				hourPos = 23;
			}
			sethourTv(hourPos);
			setautosetting_noteTv();
		} else if (v == tp_hourdown) {
			res = true;
			hourPos++;
			if (hourPos > 23) {
				hourPos = 0;
			}
			sethourTv(hourPos);
			setautosetting_noteTv();
		} else if (v == tp_minup) {
			res = true;
			minPos--;
			if (minPos < 0) {
				minPos = 59;
			}
			setMinTv(minPos);
			setautosetting_noteTv();
		} else if (v == tp_mindown) {
			res = true;
			minPos++;
			if (minPos > 59) {
				minPos = 0;
			}
			setMinTv(minPos);
			setautosetting_noteTv();
		} else if (v == tp_frequp) {
			res = true;
			freqPos--;
			// The interval never drops below 1. For example, at 1 hour a step up gives 0, which
			// wraps to 23. If freqType is neither unit, freqPos still changes but neither per-unit
			// value is updated.
			if ("hour".equals(freqType)) {
				if (freqPos < 1) {
					freqPos = 23;
				}
				freqPosHour = freqPos;
			} else if ("minute".equals(freqType)) {
				if (freqPos < 1) {
					freqPos = 59;
				}
				freqPosMin = freqPos;
			}
			setFreqTv(freqPos);
			setautosetting_noteTv();
		} else if (v == tp_freqdown) {
			res = true;

			freqPos++;
			if ("hour".equals(freqType)) {
				if (freqPos > 23) {
					freqPos = 1;
				}
				freqPosHour = freqPos;
			} else if ("minute".equals(freqType)) {
				if (freqPos > 59) {
					freqPos = 1;
				}
				freqPosMin = freqPos;
			}
			setFreqTv(freqPos);
			setautosetting_noteTv();
		} else if (v == tp_freqtypeup || v == tp_freqtypedown) {
			res = true;

			if ("hour".equals(freqType)) {
				freqType = "minute";
				freqPos = freqPosMin;
				setFreqTv(freqPosMin);
				setFreqTypeTv("minute");
			} else if ("minute".equals(freqType)) {
				freqType = "hour";
				freqPos = freqPosHour;
				setFreqTv(freqPosHour);
				setFreqTypeTv("hour");
			}

			setautosetting_noteTv();
		}

		return res;
	}

	/**
	 * Set on the UI thread by onTouch and read by the repeat threads started in doRepeatSelect.
	 */
	boolean btouch = false;
	/** The latest repeat thread; an older one stops once a new ACTION_DOWN replaces it. */
	private volatile Thread selectThread;

	/** Repeats the touched widget's action every 150 ms while it is held down. */
	synchronized void doRepeatSelect(final View v) {
		// Sends one step at once, then one every 150 ms until ACTION_UP or ACTION_CANCEL clears
		// btouch, so a tap moves the value once and a hold keeps moving it. Each ACTION_DOWN starts
		// its own thread.
		selectThread = new Thread() {
			@Override
			public void run() {
				// The first message is sent before the first sleep, so a short tap still moves the
				// value once. A newer ACTION_DOWN replaces selectThread, which ends the older
				// loop.
				while (btouch && selectThread == this) {
					try {
						Tools.LogD("doRepeatSelect" + "  :" + btouch);
						Message msg = new Message();
						msg.obj = v;
						mHandler.sendMessage(msg);
						Thread.sleep(150);
					} catch (Exception e) {
					}

				}
			}
		};
		selectThread.start();
	}

	public boolean onTouch(View v, MotionEvent event) {
		// Returning true consumes every touch event, so the hold-to-repeat arrows are driven only
		// through this path.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			try {
				btouch = true;
				doRepeatSelect(v);
			} catch (Exception e) {
			}
		} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			btouch = false;
		}
		Tools.LogD("onTouch" + "  :" + btouch);

		return true;
	}

	@Override
	public void onClick(View v) {
		// Only the two unit arrows have click listeners, so clicks arrive here only from them.
		Tools.LogD("onClick" + "  :" + btouch);
		if (v != null) {
			doAutoWidget(v);
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		// The main switch acts at once. Checking it schedules with the current picker values, and
		// unchecking it cancels the alarm and marks the feature off in Config.
		case R.id.check:
			if (isChecked) {
				startAutoAccelerate(true);

				if (autoSettingInfo != null) {
					autoSettingInfo
							.setText(R.string.autosetting_autosetting_open);
				}
			} else {
				cancelAutoAccelerate(true);
				if (autoSettingInfo != null) {
					autoSettingInfo
							.setText(R.string.autosetting_autosetting_close);
				}
			}
			break;
			
		case R.id.notishow_check:
			if (isChecked) {
				// Stored under key "autoaccelenoti" in the "config" preferences. onStart reads it
				// back with a default of true.
				Tools.saveSprBoolean(getApplicationContext(), "config", "autoaccelenoti", true);
				
				if (notishow_info != null) {
					notishow_info
							.setText(R.string.autosetting_autosetting_open);
				}
			} else {
				Tools.saveSprBoolean(getApplicationContext(), "config", "autoaccelenoti", false);

				if (notishow_info != null) {
					notishow_info
							.setText(R.string.autosetting_autosetting_close);
				}
			}
			break;

		default:
			break;
		}

	}

	private void cancelAutoAccelerate(boolean isShow) {

		Config.setAutoAccelerate(getApplicationContext(), false);

		// Builds a PendingIntent for AutoAccelerateService with request code 0 and cancels the
		// alarm that AlarmManager matches to it.
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		PendingIntent pi = PendingIntent.getService(getApplicationContext(), 0,
				new Intent(this, AutoAccelerateService.class),
				PendingIntent.FLAG_CANCEL_CURRENT);
		am.cancel(pi);

		if (isShow) {
			Toast.makeText(getApplicationContext(), R.string.autosetting_stop,
					Toast.LENGTH_SHORT).show();
		}
	}

	private void startAutoAccelerate(boolean isShow) {
		// Both per-unit intervals and the unit are passed along. The stored intervals are later
		// compared against these fields in onStop.
		Accelerate.startAutoAccelerate(getApplicationContext(), false, hourPos,
				minPos, freqPosHour, freqPosMin, freqType);
		Config.userChangeAutoaccele(getApplicationContext());
		if (isShow) {
			Toast.makeText(getApplicationContext(),
					R.string.autosetting_restart, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Cancels and starts without their own toasts, so the user sees a single restart message.
	 */
	private void restartAutoAccelerate() {
		cancelAutoAccelerate(false);
		startAutoAccelerate(false);
		Toast.makeText(getApplicationContext(), R.string.autosetting_restart,
				Toast.LENGTH_SHORT).show();
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must be called before setContentView, or Android throws at runtime.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.autosetting);

		View v = this.findViewById(R.id.autosettinginfo);
		if (v instanceof TextView) {
			autoSettingInfo = (TextView) v;
		}

		View w = this.findViewById(R.id.check);
		if (w instanceof CheckBox) {
			check = (CheckBox) w;
		}

		autosetting_noteTv = (TextView) findViewById(R.id.autosetting_noteTv);

		tp_hourTv = (TextView) findViewById(R.id.tp_hourTv);
		tp_minTv = (TextView) findViewById(R.id.tp_minTv);
		tp_freqTv = (TextView) findViewById(R.id.tp_freqTv);
		tp_freqtypeTv = (TextView) findViewById(R.id.tp_freqtypeTv);

		// The value arrows get touch listeners so that holding them repeats. The unit arrows get
		// click listeners because they only toggle.
		tp_hourup = (ImageView) findViewById(R.id.tp_hourup);
		tp_hourup.setOnTouchListener(this);
		tp_hourdown = (ImageView) findViewById(R.id.tp_hourdown);
		tp_hourdown.setOnTouchListener(this);
		tp_minup = (ImageView) findViewById(R.id.tp_minup);
		tp_minup.setOnTouchListener(this);
		tp_mindown = (ImageView) findViewById(R.id.tp_mindown);
		tp_mindown.setOnTouchListener(this);
		tp_frequp = (ImageView) findViewById(R.id.tp_frequp);
		tp_frequp.setOnTouchListener(this);
		tp_freqdown = (ImageView) findViewById(R.id.tp_freqdown);
		tp_freqdown.setOnTouchListener(this);
		tp_freqtypeup = (ImageView) findViewById(R.id.tp_freqtypeup);
		tp_freqtypeup.setOnClickListener(this);
		tp_freqtypedown = (ImageView) findViewById(R.id.tp_freqtypedown);
		tp_freqtypedown.setOnClickListener(this);
		
		// No listeners are attached here. onStart restores the saved states and attaches the
		// listeners.
		notishow_check = (CheckBox)findViewById(R.id.notishow_check);
		notishow_info=(TextView)findViewById(R.id.notishow_info);
	}

	/**
	 * Builds the summary as HTML. For example, hourPos 8, minPos 5, freqPos 4 and unit "hour" give
	 * "08:05" in red, the apply text, a line break, then "per 4 hour" in red followed by the auto
	 * label. The unit label falls back to hours when freqType is empty or unknown.
	 */
	private void setautosetting_noteTv() {
		String hours = "";
		if (hourPos < 10) {
			hours = "0" + hourPos;
		} else {
			hours = hourPos + "";
		}

		String mins = "";
		if (minPos < 10) {
			mins = "0" + minPos;
		} else {
			mins = minPos + "";
		}

		String freqlabel = getString(R.string.hour);
		if (!TextUtils.isEmpty(freqType)) {
			if ("hour".equals(freqType)) {
				freqlabel = getString(R.string.hour);
			} else if ("minute".equals(freqType)) {
				freqlabel = getString(R.string.minute_full);
			}
		}

		Spanned ss = Html
				.fromHtml("<font color=#FF0000 size=15>" + hours + ":" + mins
						+ "</font>" + "<font size=15>"
						+ getString(R.string.autosetting_apply) + "<br/>"
						+ "</font><font color=#FF0000 size=15>"
						+ getString(R.string.per) + freqPos + freqlabel
						+ "</font>" + "<font size=15>"
						+ getString(R.string.autosetting_auto_lable)
						+ "</font>");
		// setTextSize(float) uses scaled pixels.
		autosetting_noteTv.setTextSize(15);
		autosetting_noteTv.setText(ss);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// AutoAccelerate
		if (autoSettingInfo != null) {
			// The switch state comes from key "autoaccele", defaulting to off. On the first
			// onStart the switch is set before its listener is attached further down, so restoring
			// it does not start or cancel anything.
			boolean isAutoAccele = Tools.getSprBoolean(getApplicationContext(),
					"config", "autoaccele", false);

			if (check != null) {
				check.setChecked(isAutoAccele);
			}
			if (isAutoAccele) {
				if (autoSettingInfo != null) {
					autoSettingInfo
							.setText(R.string.autosetting_autosetting_open);
				}
			} else {
				if (autoSettingInfo != null) {
					autoSettingInfo
							.setText(R.string.autosetting_autosetting_close);
				}
			}
		}

		// A value of -1 means nothing is stored. The defaults are then 08:00, every 4 hours, or
		// every 15 minutes, and a stored interval of 0 minutes is also replaced by 15.
		if (tp_hourTv != null && tp_minTv != null && tp_freqTv != null) {
			hourPos = Config.getAutoAccelerateHour(getApplicationContext());
			if (hourPos == -1) {
				hourPos = 8;
			}
			// Any other negative stored value is kept in the field but leaves the wheel text
			// unchanged.
			if (hourPos >= 0) {
				sethourTv(hourPos);
			}

			minPos = Config.getAutoAccelerateMinutes(getApplicationContext());
			if (minPos == -1) {
				minPos = 0;
			}
			if (minPos >= 0) {
				setMinTv(minPos);
			}

			freqType = Config.getAutoAccelerateFreqType(getApplicationContext());
			if (freqType != null) {
				setFreqTypeTv(freqType);
			}

			freqPosHour = Config.getIntervalHour(getApplicationContext());
			if (freqPosHour == -1) {
				freqPosHour = 4;
			}

			freqPosMin = Config.getIntervalMinutes(getApplicationContext());
			if (freqPosMin == 0) {
				freqPosMin = 15;
			}
			if (freqPosMin == -1) {
				freqPosMin = 15;
			}

			// When freqType is neither unit, freqPos keeps its previous value.
			if ("hour".equals(freqType)) {
				freqPos = freqPosHour;
			} else if ("minute".equals(freqType)) {
				freqPos = freqPosMin;
			}
			setFreqTv(freqPos);

		}
		if (check != null) {
			check.setOnCheckedChangeListener(this);
		}
		
		// This listener is attached before setChecked below, so restoring the saved value calls
		// onCheckedChanged, which saves the same value again.
		if (notishow_check != null) {
			notishow_check.setOnCheckedChangeListener(this);
		}

		if (notishow_info != null) {
			boolean autoaccelenotiShow = Tools.getSprBoolean(
					getApplicationContext(), "config",
					"autoaccelenoti", true);
			if (notishow_check != null) {
				notishow_check.setChecked(autoaccelenotiShow);
			}
			
			if (autoaccelenotiShow) {
				notishow_info.setText(R.string.autosetting_autosetting_open);
			} else {
				notishow_info.setText(R.string.autosetting_autosetting_close);
			}
		}

		// Drawn last, after every picker value has been loaded.
		setautosetting_noteTv();
	}

	/**
	 * Puts the chosen unit on the middle of three lines. Hour mode gives "minute / hour / blank",
	 * and minute mode gives "blank / minute / hour".
	 */
	private void setFreqTypeTv(String freqtype) {
		if ("hour".equals(freqtype)) {
			tp_freqtypeTv.setText(getString(R.string.minute_full) + "\n"
					+ getString(R.string.hour)
					+ "\n");
		} else if ("minute".equals(freqtype)) {
			tp_freqtypeTv.setText("\n" + getString(R.string.minute_full) + "\n"
					+ getString(R.string.hour));
		}
	}

	/**
	 * Shows previous, current and next values, wrapping within 1..23 or 1..59. For example, pos 1
	 * in hour mode gives "23\n01\n02".
	 */
	private void setFreqTv(int pos) {
		String freqs = "";

		if ("hour".endsWith(freqType)) {
			int up = pos - 1;
			if (up < 1) {
				up = 23;
			}
			int down = pos + 1;
			if (down > 23) {
				down = 1;
			}
			freqs = combineString(up, pos, down);
			tp_freqTv.setText(freqs);
		} else if ("minute".endsWith(freqType)) {
			int up = pos - 1;
			if (up < 1) {
				up = 59;
			}
			int down = pos + 1;
			if (down > 59) {
				down = 1;
			}
			freqs = combineString(up, pos, down);
			tp_freqTv.setText(freqs);
		}

	}

	/**
	 * Wraps within 0..59. For example, minPos 59 gives "58\n59\n00".
	 */
	private void setMinTv(int minPos) {
		int up = minPos - 1;
		if (up < 0) {
			up = 59;
		}
		int down = minPos + 1;
		if (down > 59) {
			down = 0;
		}
		tp_minTv.setText(combineString(up, minPos, down));

	}

	/**
	 * Wraps within 0..23. For example, hourPos 23 gives "22\n23\n00".
	 */
	private void sethourTv(int hourPos) {
		int up = hourPos - 1;
		if (up < 0) {
			up = 23;
		}
		int down = hourPos + 1;
		if (down > 23) {
			down = 0;
		}
		tp_hourTv.setText(combineString(up, hourPos, down));
	}

	/** Joins the values with line breaks, each padded to two digits. */
	private String combineString(int... i) {

		// Needs at least one value; every caller here passes three. Only the last value is written
		// without a trailing line break, so (9, 10, 11) becomes "09\n10\n11".
		StringBuilder sb = new StringBuilder();

		for (int j = 0; j < i.length - 1; j++) {
			if (i[j] < 10) {
				sb.append("0" + i[j] + "\n");
			} else {
				sb.append(i[j] + "\n");
			}
		}
		if (i[i.length - 1] < 10) {
			sb.append("0" + i[i.length - 1]);
		} else {
			sb.append(i[i.length - 1]);
		}
		return sb.toString();
	}

	/**
	 * Applies the pickers on leaving the screen. With the switch on and the feature already
	 * enabled, it restarts only if the stored hour, minute, either interval or the unit differs.
	 * With the switch on but the feature disabled, it starts the feature. With the switch off
	 * while enabled, it cancels.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (check != null) {
			if (check.isChecked()) {
				if (Config.isAutoAccelerate(getApplicationContext())) {
					/*
					 * Restart AutoAccelerate
					 */
					if (Config.getAutoAccelerateHour(getApplicationContext()) != hourPos
							|| Config
									.getAutoAccelerateMinutes(getApplicationContext()) != minPos
							|| Config.getIntervalMinutes(getApplicationContext()) != freqPosMin
							|| Config.getIntervalHour(getApplicationContext()) != freqPosHour
							|| !TextUtils.equals(Config.getAutoAccelerateFreqType(
									getApplicationContext()), freqType)) {
						restartAutoAccelerate();
					}
				} else {
					startAutoAccelerate(true);
				}
			} else {
				if (Config.isAutoAccelerate(getApplicationContext())) {
					this.cancelAutoAccelerate(true);
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with MobclickAgent.onPause below so that Umeng analytics can track the session
		// time on this screen.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
