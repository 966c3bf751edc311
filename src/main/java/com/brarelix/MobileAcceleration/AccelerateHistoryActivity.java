/*
 * Lists past acceleration runs and shows two totals above the list: how many runs there were and
 * how much memory they freed in sum. Reading and clearing the stored history both happen on worker
 * threads that report back through viewHandler, so historyList is only replaced on the UI thread,
 * and the adapter reads that same list. Clearing first asks for confirmation in a dialog;
 * confirming starts the clear thread, whose end message shows a toast and triggers a fresh read.
 */
package com.brarelix.MobileAcceleration;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brarelix.MobileAcceleration.config.Constants;
import com.brarelix.MobileAcceleration.data.AccelerationHistory;
import com.brarelix.MobileAcceleration.thread.ThreadClearHistory;
import com.brarelix.MobileAcceleration.thread.ThreadReadHistory;
import com.brarelix.MobileAcceleration.tool.Tools;
import com.umeng.analytics.MobclickAgent;

import java.util.LinkedList;

public class AccelerateHistoryActivity extends Activity implements
		OnClickListener {

	private TextView history_acceleration;
	private TextView history_memory;
	private ListView list;
	private MyAdapter adapter;
	private String history_acceleration_unit;
	private String history_memory_unit;
	private Button btn;

	/**
	 * Header totals, recomputed from historyList on every READ_HISTORY_END message.
	 */
	private int accelerationNum;
	private int memoryNum;
	private Button btn_clear;

	private Dialog dialog;
	/**
	 * Shared between viewHandler, which refills it, and MyAdapter, which reads it; it is created
	 * in onCreate so the list renders empty until the first read completes.
	 */
	private LinkedList<AccelerationHistory> historyList;
	private String history_memory_label;
	private String history_acceleration_label;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.history);
		history_acceleration_unit = getString(R.string.history_acceleration_unit);
		history_memory_unit = getString(R.string.history_memory_unit);
		history_memory_label = getString(R.string.history_memory_label);
		history_acceleration_label = getString(R.string.history_acceleration_label);
		historyList = new LinkedList<AccelerationHistory>();
		// Each view is cast only after an instanceof check, so a layout lacking one of these ids
		// leaves the field null, and later code checks for null before using it.
		View view1 = findViewById(R.id.history_acceleration);
		if (view1 instanceof TextView) {
			history_acceleration = (TextView) view1;
		}
		View view2 = findViewById(R.id.history_memory);
		if (view2 instanceof TextView) {
			history_memory = (TextView) view2;
		}
		View view3 = findViewById(R.id.btn_clear);
		if (view3 instanceof Button) {
			btn = (Button) view3;
		}
		View view4 = findViewById(R.id.list);
		if (view4 instanceof ListView) {
			list = (ListView) view4;
		}
		if (btn_clear != null) {
			btn_clear.setOnClickListener(this);
		}
		// The button found under R.id.btn_clear is kept in btn, so its clicks reach the btn_clear
		// case in onClick.
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		if (list != null) {
			adapter = new MyAdapter();
			list.setAdapter(adapter);
		}
		readHistory();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
			// Any earlier dialog is dismissed before a new one is built, so repeated taps never
			// stack confirmation windows; the dialog's ok and cancel views use this activity as
			// their listener and are handled by the cases below.
			case R.id.btn_clear:
				if (dialog != null) {
					dialog.dismiss();
				}
				dialog = null;
				dialog = new Dialog(this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setCancelable(true);
				dialog.setCanceledOnTouchOutside(true);
				dialog.setContentView(R.layout.history_dialog);
				View okBtn = dialog.findViewById(R.id.ok);
				if (okBtn != null) {
					okBtn.setOnClickListener(this);
				}
				View cancelBtn = dialog.findViewById(R.id.cancel);
				if (cancelBtn != null) {
					cancelBtn.setOnClickListener(this);
				}
				dialog.show();
				break;

			case R.id.ok:
				if (dialog != null) {
					dialog.dismiss();
				}
				// Clearing runs off the UI thread. Completion arrives as message CLEAR_HISTORY_END, which
				// shows a toast and reloads the history.
				new ThreadClearHistory(this, viewHandler).start();
				break;

			// Cancel only closes the dialog; the stored history is left untouched.
			case R.id.cancel:
				if (dialog != null) {
					dialog.dismiss();
				}
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Each call starts a new reading thread; its result arrives as READ_HISTORY_END on
	 * viewHandler.
	 */
	private void readHistory() {
		new ThreadReadHistory(this, viewHandler).start();
	}

	/**
	 * Created on the UI thread with no looper argument, so its messages run on the main thread,
	 * where the views and historyList may be touched.
	 */
	private final Handler viewHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Constants.READ_HISTORY_END: // history read
				if (msg.obj != null && msg.obj instanceof LinkedList<?>) {
					LinkedList<?> tempList = (LinkedList<?>) msg.obj;
					// A non-empty result replaces the list only when its first element is an
					// AccelerationHistory; an empty result clears it. Either way the totals below
					// are recomputed from whatever historyList then holds.
					if (tempList != null && tempList.size() > 0) {
						if (tempList.get(0) instanceof AccelerationHistory) {
							if (historyList == null) {
								historyList = new LinkedList<AccelerationHistory>();
							}
							historyList.clear();
							historyList.addAll((LinkedList<AccelerationHistory>) tempList);
						}
					} else {
						if (historyList == null) {
							historyList = new LinkedList<AccelerationHistory>();
						}
						historyList.clear();
					}

					// Example: two records freeing 30 and 45 give accelerationNum 2 and memoryNum
					// 75; a null entry counts toward the number but adds no memory.
					accelerationNum = historyList.size();
					memoryNum = 0;
					for (AccelerationHistory accelerationHistory : historyList) {
						if (accelerationHistory != null) {
							memoryNum = memoryNum + accelerationHistory.memory;
						}
					}
					if (history_acceleration != null) {
						history_acceleration.setText(Tools.string(accelerationNum, history_acceleration_unit));
					}
					if (history_memory != null) {
						history_memory.setText(Tools.string(memoryNum, history_memory_unit));
					}
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				break;

			case Constants.CLEAR_HISTORY_END: // history cleared
				Toast.makeText(getApplicationContext(), R.string.history_clear_dialog_over, Toast.LENGTH_SHORT).show();
				// Re-reading after the clear refreshes both totals and the list from storage
				// rather than editing the in-memory list.
				readHistory();
				break;
			default:
				break;
			}
		}
	};

	public class MyAdapter extends BaseAdapter {

		public MyAdapter() {
		}

		@Override
		public int getCount() {
			// A null list counts as empty, so the ListView sees zero rows before any data exists.
			return historyList != null ? historyList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			// Out-of-range positions yield null, and getView then leaves that row's text as it
			// was.
			if (historyList != null && position >= 0 && position < getCount()) {
				return historyList.get(position);
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so item ids cannot tell rows apart.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A recycled row already carries its ViewHolder in its tag, so the three text views
			// are looked up only once per inflated row.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.history_line, null);
				holder = new ViewHolder();
				convertView.setTag(holder);
				holder.time = (TextView) convertView.findViewById(R.id.time);
				holder.memory = (TextView) convertView.findViewById(R.id.memory);
				holder.acceleration = (TextView) convertView.findViewById(R.id.acceleration);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			AccelerationHistory accelerationHistory = (AccelerationHistory) getItem(position);
			if (accelerationHistory != null) {
				holder.time.setText(accelerationHistory.time);
				holder.memory.setText(Tools.string(history_memory_label, accelerationHistory.memory, history_memory_unit));
				// Memory is shown with the memory unit string, while the acceleration value gets a
				// literal percent sign.
				holder.acceleration.setText(Tools.string(history_acceleration_label, accelerationHistory.acceleration, "%"));
			}
			return convertView;
		}
	}

	public class ViewHolder {
		TextView time;
		TextView memory;
		TextView acceleration;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Pairs with the onPause call below so the analytics agent can track how long this screen
		// is in the foreground.
		MobclickAgent.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing here keeps an open confirmation dialog from outliving the activity's window.
		if (dialog != null) {
			dialog.dismiss();
		}
	}

}
