package com.brarelix.MobileAcceleration;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brarelix.MobileAcceleration.config.Config;
import com.brarelix.MobileAcceleration.data.Theme;
import com.brarelix.MobileAcceleration.data.ThemeManager;
import com.brarelix.MobileAcceleration.tool.HttpHelper;
import com.brarelix.MobileAcceleration.tool.SdFileHelper;
import com.brarelix.MobileAcceleration.tool.Tools;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

/**
 * Theme screen with two grids: themes stored on the device (myGrid) and themes listed from the
 * network (netGrid). Only one grid is visible at a time, and item clicks use the adapter of the
 * visible grid.
 */
public class ShopActivity extends Activity implements View.OnClickListener {
	private static String tag = ShopActivity.class.getName();
	
	private GridView myGrid, netGrid;
	private TextView nomorethemeTv, myThemeBtn, netThemeBtn;
	private ProgressDialog pd;
	private MyAdapter myThemeAdapter, netThemeAdapter;
	/**
	 * Only one download may run at a time. The flag is set when doInBackground starts and cleared
	 * in onPostExecute or onCancelled. While it is set, new downloads and the network list reload
	 * are refused.
	 */
	private boolean downloading = false;
	private File downLoadFile = null;
	FileOutputStream downLoadFileWriter = null;
	private ThemeTask task;
	
	/**
	 * Created on the main thread, so results from the fetch thread are handled there. what 0
	 * carries the ArrayList<Theme> from readNetTheme; what 1 means the read returned null. Both
	 * cases close the progress dialog.
	 */
	public Handler mHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				ArrayList<Theme> readThemes = (ArrayList<Theme>) msg.obj;
				if (netGrid != null) {
					netThemeAdapter = new MyAdapter(readThemes);
					netGrid.setAdapter(netThemeAdapter);
					pd.dismiss();
					// An empty but non-null list shows the "no more themes" label rather than the
					// network error.
					if (netThemeAdapter.getCount() == 0) {
						nomorethemeTv.setText(getString(R.string.theme_shop_lable));
						nomorethemeTv.setVisibility(View.VISIBLE);
					}
				}
				break;
			case 1:
				pd.dismiss();
				nomorethemeTv.setText(getString(R.string.network_error));
				nomorethemeTv.setVisibility(View.VISIBLE);
				break;

			default:
				break;
			}
		}

	};
	
	/**
	 * Item clicks from the image or status view of a grid cell. The use status codes follow
	 * getView: 1 in use, 2 can be applied, 3 offered for download, 4 downloading. A click applies
	 * a status-2 theme and starts a download for a status-3 theme.
	 */
	public void onClick(View v) {
		// A task is RUNNING before doInBackground sets downloading, so this cancels only a task
		// that has not started transferring. A download already in progress is left alone.
		if (task != null && !downloading) {
			AsyncTask.Status status = task.getStatus();
			Log.d(tag,"Status="+status);
			if (status == AsyncTask.Status.RUNNING) {
				boolean cancel = task.cancel(true);
				Log.d(tag,"execute:Status="+cancel);
				task = null;
			}
		}
		
		if (v != null) {
			ViewParent parent = null;
			switch (v.getId()) {
			case R.id.image:
				break;
			case R.id.status:
				parent = v.getParent();
				if (parent == null && parent instanceof ViewGroup) {
					return;
				}
				break;

			default:
				return;
			}
			// getView stores the item position as the tag on both the image and status views.
			Object obj = v.getTag();
			MyAdapter adapter = null;
			if (myGrid.getVisibility() == View.VISIBLE) {
				adapter = myThemeAdapter;
			} else if (netGrid.getVisibility() == View.VISIBLE) {
				adapter = netThemeAdapter;
			}
			// getItem returns null for a stale or out-of-range position, so such clicks do
			// nothing.
			if (obj != null && obj instanceof Integer && adapter != null) {
				int position = ((Integer) obj).intValue();
				Theme theme = adapter.getItem(position);
				if (theme != null) {
					switch (theme.getUseStatus()) {
					case 2:
						ThemeManager.setCurTheme(this, theme);
						adapter.notifyDataSetChanged();
						// The THEME_BMW switch is recorded in Config and sent as an analytics event
						// only the first time.
						if (theme.getTypeNum() == ThemeManager.THEME_BMW && !Config.isChangeBmwTheme(getApplicationContext())) {
							Config.userChangeBmwTheme(getApplicationContext());
							MobclickAgent.onEvent(getApplicationContext(), "changebmwtheme");
						}
						break;
					case 3:
						if (HttpHelper.isNetworkAvailable(ShopActivity.this)) {
							ViewGroup viewGroup = null;
							// parent is set only for status clicks. For an image click, the item
							// root is taken two levels up. ThemeTask looks up R.id.status and
							// R.id.progress under this root.
							if(parent == null) {
								viewGroup = (ViewGroup) v.getParent().getParent();
							} else {
								viewGroup = (ViewGroup) parent;
							}
							if (!downloading) {
								task = new ThemeTask(this, viewGroup);
								task.execute(theme);
							} else {
								Toast.makeText(ShopActivity.this, this.getString(R.string.theme_shop_only_down), Toast.LENGTH_SHORT).show();
							}
						} else {
							Toast.makeText(ShopActivity.this, this.getString(R.string.network_error), Toast.LENGTH_SHORT).show();
						}
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Child views of one grid cell, kept as the cell's tag so recycled cells skip findViewById.
	 */
	public class ViewHolder {
		ImageView image;
		TextView text;
		TextView status;
		ProgressBar progress;
		ImageView use;
	}

	/**
	 * A null list is treated as empty.
	 */
	public class MyAdapter extends BaseAdapter {

		ArrayList<Theme> dataList;

		public MyAdapter(ArrayList<Theme> dataList) {
			this.dataList = dataList;
		}

		@Override
		public int getCount() {
			return dataList != null ? dataList.size() : 0;
		}

		@Override
		public Theme getItem(int position) {
			return dataList != null && position >= 0 && position < dataList.size() ? dataList
					.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = getLayoutInflater()
						.inflate(R.layout.shopgriditem, null);
				holder = new ViewHolder();
				convertView.setTag(holder);
				holder.image = (ImageView) convertView
						.findViewById(R.id.image);
				holder.image.setOnClickListener(ShopActivity.this);
				holder.text = (TextView) convertView.findViewById(R.id.text);
				holder.status = (TextView) convertView
						.findViewById(R.id.status);
				holder.progress = (ProgressBar) convertView
						.findViewById(R.id.progress);
				holder.use = (ImageView) convertView.findViewById(R.id.use);
				holder.status.setOnClickListener(ShopActivity.this);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			if (holder != null) {
				Theme theme = getItem(position);
				if (theme != null) {
					// A downloadable theme is promoted in place to status 2 once onPostExecute has
					// saved its "theme" flag, keyed by the file name taken from its URL.
					if (theme.getResType() == 3 && theme.getResName() != null
							&& theme.getUrl() != null && theme.getUseStatus() == 3) {
						String fileNameFromUrl = HttpHelper
								.getFileNameFromUrl(theme.getUrl());
						// 查看是否已下载
						boolean isDownLoad = Tools.getSprBoolean(
								ShopActivity.this, "theme", fileNameFromUrl, false);
						if (isDownLoad) {
							theme.setUseStatus(2);
							Log.d(tag, fileNameFromUrl+getString(R.string.theme_download_over));
						}
					}
					if (holder.image != null) {
						holder.image.setImageDrawable(theme.getBitmap());
						holder.image.setTag(position);
					}
					if (holder.text != null ) {
						// Spanish and English prefer eName and fall back to the name mapping. All
						// other languages show the type name. An empty language code leaves the
						// text unchanged.
						String localeCode = Locale.getDefault().getLanguage();
						if (!TextUtils.isEmpty(localeCode)) {
							if (localeCode.equals("es")) {// 西班牙语
								// 有国际化名称走国际化名称
								String ename = theme.geteName();
								if (!TextUtils.isEmpty(ename)) {
									// 显示ename
									holder.text.setText(ename);
								} else {
									// 没有走国际化翻译
									holder.text.setText(choseThemeI18NName(theme.getTypeName()));
								}
							} else if (localeCode.equals("en")) {// 英语
								// 有国际化名称走国际化名称
								String ename = theme.geteName();
								if (!TextUtils.isEmpty(ename)) {
									// 显示ename
									holder.text.setText(ename);
								} else {
									// 没有走国际化翻译
									ename = choseThemeI18NName(theme.getTypeName());
								}
								holder.text.setText(ename);
							} else if (localeCode.equals("zh")) {// 中文
								holder.text.setText(theme.getTypeName());
							} else {
								holder.text.setText(theme.getTypeName());
							}
						}
					}

					if (holder.status != null && holder.progress != null) {
						holder.status.setTag(position);
						switch (theme.getUseStatus()) {
						case 1:
							holder.status.setVisibility(View.VISIBLE);
							holder.progress.setVisibility(View.GONE);
							holder.status
									.setBackgroundResource(R.drawable.theme_inusebg);
							holder.status.setText(R.string.used);
							break;
						case 2:
							holder.status.setVisibility(View.VISIBLE);
							holder.progress.setVisibility(View.GONE);
							holder.status
									.setBackgroundResource(R.drawable.theme_changebg);
							holder.status.setText(R.string.change);
							break;
						case 3:
							holder.status.setVisibility(View.VISIBLE);
							holder.progress.setVisibility(View.GONE);
							if (theme.getPrice() <= 0) {
								holder.status
								.setBackgroundResource(R.drawable.theme_changebg);
								holder.status.setText(R.string.free);
							}
							break;
						case 4:
							holder.status.setVisibility(View.GONE);
							holder.progress.setVisibility(View.VISIBLE);
							break;
						default:
							break;
						}
					}
				}
			}
			return convertView;
		}

	}

	/**
	 * Downloads a theme file into MainActivity.THEME_PATH and reports percent progress. The result
	 * is the content length, or null on failure.
	 */
	private class ThemeTask extends AsyncTask<Theme, Integer, Long> {
		
		TextView button;
		ProgressBar progressbar;
		Theme theme;
		View root;
		public View getRoot() {
			return root;
		}
		/**
		 * Rebinding also re-runs onPreExecute, so the new item shows the progress bar at 0.
		 */
		public void setRoot(View root) {
			this.root = root;
			onPreExecute();
		}
		
		Context syncContext;

		public ThemeTask(Context context, View view) {
			syncContext = context;
			root = view;
		}
		
		/**
		 * Runs on the main thread before doInBackground. root must contain R.id.status and
		 * R.id.progress.
		 */
		protected void onPreExecute(){
			// 状态查看 ： 使用状态
			button = (TextView) root.findViewById(R.id.status);
			progressbar = (ProgressBar) root.findViewById(R.id.progress);
			// 下载 进度追踪 初始化
			button.setVisibility(View.GONE);
			progressbar.setVisibility(View.VISIBLE);
			progressbar.setProgress(0);
		};
		
		@Override
		protected Long doInBackground(Theme... params) {
			long fileLength = 0l;
			InputStream is = null;
			downloading = true;
			try {
				theme = params[0];
				String url = theme.getUrl();
				HttpGet request = new HttpGet(url);
				//设定请求的参数
				request.addHeader("Content-Type", "application/x-www-form-urlencoded");
				request.addHeader("Charset", "UTF-8");
				request.addHeader("Connection", "Keep-Alive");
				
				HttpResponse response = HttpHelper.processHttpRequest(request);
				HttpEntity entity = response.getEntity();
				// This is negative when the server sends no length. Progress is then not
				// published, and onPostExecute's size check cannot match.
				fileLength = entity.getContentLength();
				is = entity.getContent();
				String fileNameFromUrl = HttpHelper
						.getFileNameFromUrl(url);
				if (is != null) {// 下载本地
					downLoadFile = SdFileHelper.createFile(MainActivity.THEME_PATH,
							fileNameFromUrl);
					downLoadFileWriter = new FileOutputStream(downLoadFile);
					byte[] buf = new byte[4096];
					int ch = -1;
					int count = 0;
					while ((ch = is.read(buf)) != -1 ) {
						downLoadFileWriter.write(buf, 0, ch);
						count += ch;
						if (fileLength > 0) {
							// Float division keeps the fraction, for example 2048 of 8192 bytes
							// gives 25. Integer division would give 0 until the end.
							publishProgress((int) (((float) count / fileLength) * 100));
						}
					}
					downLoadFileWriter.flush();
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (downLoadFileWriter != null) {
					try {
						downLoadFileWriter.close();
					} catch (IOException e1) {
						e.printStackTrace();
					}
				}
				if (downLoadFile != null) {
					downLoadFile.delete();
				}
				return null;
			} finally {
				if (downLoadFileWriter != null) {
					try {
						downLoadFileWriter.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return fileLength;
		}
		/**
		 * 任务 取消
		 */
		@Override
		protected void onCancelled() {
			// 输出流 删除文件
			if (downLoadFileWriter != null) {
				try {
					downLoadFileWriter.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (downLoadFile != null) {
				downLoadFile.delete();
			}
			downloading = false;
			super.onCancelled();
		}
		
		@Override
		protected void onPostExecute(Long result) {
			downloading = false;
			downLoadFile = null;
			button.setVisibility(View.VISIBLE);
			progressbar.setVisibility(View.GONE);
			Log.i("123", "add to file "+theme.getTypeName());
			// The download counts only if the file on disk has exactly the reported length. On
			// success the theme is stored, the local grid is reloaded, and the flag getView reads
			// is saved.
			if (result != null) {
				String fileNameFromUrl = HttpHelper.getFileNameFromUrl(theme.getUrl());
				// 比对下载之后的数值
				if (result.longValue() == SdFileHelper.getFileLength(theme.getResName(), fileNameFromUrl)) {
					Log.d(tag,"皮肤"+fileNameFromUrl +"下载成功");
					ThemeManager.addThemeToFile(theme);
					changeToMyTheme();
					// 保存下载状态
					Tools.saveSprBoolean(syncContext, "theme", fileNameFromUrl, true);
					Tools.saveSprTheme(syncContext, "theme_new", theme);
					Log.d(tag,"保存Theme对象:"+theme.getTypeName());
				} else {
					Toast.makeText(syncContext, getString(R.string.theme_download_error), Toast.LENGTH_SHORT).show();
				}
			} else {
				Log.d(tag, "任务取消********");
				Toast.makeText(syncContext, getString(R.string.theme_download_error), Toast.LENGTH_SHORT).show();
			}
		}

		/**
		 * Each update re-asserts the progress state on the item, overriding the status view
		 * getView may have shown.
		 */
		protected void onProgressUpdate(Integer... progress) {
			progressbar.setProgress(progress[0]);
			button = (TextView) root.findViewById(R.id.status);
			progressbar = (ProgressBar) root.findViewById(R.id.progress);

			button.setVisibility(View.GONE);
			progressbar.setVisibility(View.VISIBLE);
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 去掉标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// requestWindowFeature must come before content is set, or the framework throws.
		getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shop);
		nomorethemeTv = (TextView) findViewById(R.id.nomorethemeTv);
		myGrid = (GridView) findViewById(R.id.mygrid);
		netGrid = (GridView) findViewById(R.id.netgrid);

		myThemeBtn = (TextView) findViewById(R.id.shop_mytheme);
		myThemeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (myGrid.getVisibility() != View.VISIBLE) {
					changeToMyTheme();
				}
			}
		});

		netThemeBtn = (TextView) findViewById(R.id.shop_nettheme);
		netThemeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (netGrid.getVisibility() != View.VISIBLE) {
					if (HttpHelper.isNetworkAvailable(ShopActivity.this)) {
						changeToNetTheme();
					} else {
						Toast.makeText(ShopActivity.this,
								getString(R.string.network_time_out),
								Toast.LENGTH_LONG).show();
					}
				}
			}
		});

		changeToMyTheme();
	}

	/**
	 * Reads the network list on a worker thread behind a spinner, and delivers it through
	 * mHandler. While downloading, the list is not reloaded and the grid keeps its current
	 * adapter.
	 */
	protected void changeToNetTheme() {
		myThemeBtn.setSelected(false);
		netThemeBtn.setSelected(true);
		myGrid.setVisibility(View.INVISIBLE);
		netGrid.setVisibility(View.VISIBLE);
		
		if(!downloading) {
			pd = new ProgressDialog(ShopActivity.this);
			pd.setMessage(getString(R.string.download_loading));
			pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// Cancelling returns to the local themes.
			pd.setButton(getString(R.string.history_cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Toast.makeText(
									ShopActivity.this,
									ShopActivity.this
											.getString(R.string.theme_shop_update_cancel),
									Toast.LENGTH_LONG).show();
							changeToMyTheme();
							pd.dismiss();
						}
					}
			);
			
			final Thread getNetThemeThread = new Thread(new Runnable() {

				@Override
				public void run() {
					ArrayList<Theme> readThemes = ThemeManager
							.readNetTheme(getApplicationContext());
					if (readThemes == null) {
						mHandler.sendEmptyMessage(1);
					} else {
						Message obtainMessage = mHandler.obtainMessage();
						obtainMessage.obj = readThemes;
						obtainMessage.what = 0;
						mHandler.sendMessage(obtainMessage);
					}
				}
			});
			
			pd.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					if(getNetThemeThread.isAlive()) {
						try {
							getNetThemeThread.stop();
						} catch (Exception e) {
						}
					}
				}
			});
			pd.show();
			getNetThemeThread.start();
		}
	}

	/**
	 * Re-reads the stored themes on every call, so a just-downloaded theme appears.
	 */
	private void changeToMyTheme() {
		nomorethemeTv.setVisibility(View.GONE);
		myThemeBtn.setSelected(true);
		netThemeBtn.setSelected(false);
		if (myGrid != null) {
			myGrid.setVisibility(View.VISIBLE);
			netGrid.setVisibility(View.INVISIBLE);
			myThemeAdapter = new MyAdapter(ThemeManager.readThemes(getApplicationContext()));
			myGrid.setAdapter(myThemeAdapter);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	@Override
	public void onStop() {
		// Leaving the screen cancels a running task, and onCancelled deletes its partial file.
		if (task != null) {
			AsyncTask.Status status = task.getStatus();
			Log.d(tag,"onStop="+status);
			if (status == AsyncTask.Status.RUNNING) {
				boolean cancel = task.cancel(true);
				Log.d(tag,"onStop.execute:Status="+cancel);
				task = null;
			}
		}
		super.onStop();
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * 选择使用中文名称还是国际化名称
	 * 
	 * @param cName
	 *            中文名称
	 */
	private String choseThemeI18NName(String cName) {
		String ename = "";
		if (!TextUtils.isEmpty(cName)) {
			//雷霆
			if (cName.equals("雷霆")) {
				ename = this.getString(R.string.theme_name_Thunderbolt);
				//魔法球
			} else if (cName.equals("魔法球")) {
				ename = this.getString(R.string.theme_name_MagicBall);
				//欧洲杯
			} else if (cName.equals("欧洲杯")) {
				ename = this.getString(R.string.theme_name_EuropeanCup);
				//海贼王
			} else if (cName.equals("海贼王")) {
				ename = this.getString(R.string.theme_name_OnePiece);
				//宝马
			} else if (cName.equals("宝马")) {
				ename = this.getString(R.string.theme_name_BMW);
				//史努比
			} else if (cName.equals("史努比")) {
				ename = this.getString(R.string.theme_name_Snoopy);
				//HelloKitty
			} else if (cName.equals("HelloKitty")) {
				ename = this.getString(R.string.theme_name_HelloKitty);
			}
		}
		return ename;
	}

	@Override
	protected void onDestroy() {
		// If a download is still active, its partial file is removed before the task is cancelled.
		if (downloading) {
			try {
				if (downLoadFileWriter != null) {
					downLoadFileWriter.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			if (downLoadFile != null) {
				downLoadFile.delete();
			}
			
			if(task != null) {
				task.cancel(true);
			}
		}
		super.onDestroy();
	}
}
