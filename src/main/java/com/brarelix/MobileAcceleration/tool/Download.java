/*
 * Downloads an APK to a "brarelix" folder on external storage, shows its progress in a
 * notification and launches the package installer when it finishes. The constructor records the
 * phone number, IMEI (or ANDROID_ID) and Wi-Fi MAC address, and reserves a notification id for the
 * key in the static taskMap. onPreExecute stops the task when storage is not mounted.
 * doInBackground streams the response to the file and publishes progress, and onPostExecute shows
 * the final notification and frees the key. Because taskMap and taskCounter are static, every
 * instance shares them, and isDownLoading reports keys that are between construction and
 * completion.
 */
package com.brarelix.MobileAcceleration.tool;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.brarelix.MobileAcceleration.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class Download extends AsyncTask<String, Integer, Object> {

    private Context mContext;
    private PendingIntent pendingIntent;
    private NotificationManager nm = null;
    private Notification notification = null;
    /**
     * Notification id cancelled when storage is missing; set only by the four-argument
     * constructor.
     */
    private long appDownId = 0;
    /**
     * Chooses the request path in doInBackground: true uses HttpHelper with the bare URL, false
     * uses a local client with the device details appended.
     */
    private boolean isAppDown = false;
    private boolean mSuggest = false;
    private File mFile;
    private String fileName;
    private String key;
    private String pkgName;
    private String imei, telNo, macAddress;
    private int mIconId = R.drawable.ic_launcher;
    private int taskId;

    private static int taskCounter = 0;
    private static HashMap<String, Integer> taskMap = new HashMap<String, Integer>();

    public Download(Context context, String key) {
        this.key = key;
        this.mContext = context;
        // The file is named key plus ".apk". An existing file with that name is deleted when the
        // download body starts.
        fileName = key + ".apk";
        mFile = createFile(fileName);
        pkgName = context.getPackageName();
        // If any lookup throws, imei becomes a fixed fallback string. Identifiers read before the
        // failure keep their values and the rest stay null.
        try {

            // 获取 IMEI 和手机号
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // 获取 mac address
            WifiManager wifi = (WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiinfo = wifi.getConnectionInfo();
            macAddress = wifiinfo.getMacAddress();
            imei = tm.getDeviceId();
            telNo = tm.getLine1Number();
            // When the device reports no IMEI, ANDROID_ID is used instead.
            if (TextUtils.isEmpty(imei)) {
                imei = Settings.System.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
            }

        } catch (Exception e) {
            imei = "000000000000001";
        }
        
        // Each key not yet in the map gets the next counter value, so keys "a" then "b" get ids 1
        // and 2. Building "a" again while it is still mapped reuses 1. Once onPostExecute removes
        // "a", a later download of it gets a new id.
        if (!taskMap.containsKey(key)) {
            taskCounter++;
            taskMap.put(key, new Integer(taskCounter));
        }
        taskId = taskMap.get(key).intValue();

        nm = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);

    }

    /**
     * Always marks the task as an app download. This is what selects the HttpHelper request path
     * and sets the id used to cancel the notification.
     */
    public Download(Context context, String key, long id, boolean isApps) {
        this(context, key);
        isAppDown = true;
        appDownId = id;
        mSuggest = isApps;
    }

    /**
     * True from construction until onPostExecute, or until onPreExecute aborts for missing
     * storage.
     */
    protected static boolean isDownLoading(String key) {
        return taskMap.containsKey(key);
    }

    /**
     * Only makes sure the directory exists; the file object is created here but not written until
     * doInBackground.
     */
    private File createFile(String fileName) {
        String path = Environment.getExternalStorageDirectory()
                .getAbsolutePath();
        String downpath = path + "/brarelix";
        File dir = new File(downpath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, fileName);
    }

    // 下载文件并发布下载进度
    @Override
    protected Object doInBackground(String... array) {
        FileOutputStream outStream = null;
        InputStream inputStream = null;
        // Slot 0 is the status (0 completed, -1 failed) and slot 1 is the notification id for this
        // key.
        int[] results = {0, taskId};
        String path = array[0];
        try {
            final int TIMEOUT_CONNECTION = 5000;// 5 seconds
            HttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams
                    .setConnectionTimeout(httpParameters, TIMEOUT_CONNECTION);
            HttpClient httpClient = new DefaultHttpClient(httpParameters);
            // 将设备信息和包名附加到请求地址
            path = path + "," + telNo + "," + imei + "," + macAddress + ","
                    + pkgName;
            HttpGet httpGetVersion = new HttpGet(path);
            HttpGet httpGet = new HttpGet(array[0]);
            HttpResponse response;
            // Only the non-app path sets the five-second connection timeout built above.
            if (isAppDown) {
                response = HttpHelper.processHttpRequest(httpGet);
            } else {
                response = httpClient.execute(httpGetVersion);
            }
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                results[0] = -1;
                return results;
            }
            HttpEntity entity = response.getEntity();
            long fileSize = entity.getContentLength();
            inputStream = entity.getContent();
            // A missing body returns with status 0, which onPostExecute handles as a completed
            // download.
            if (inputStream == null) {
                return results;
            }
            if (mFile.exists()) {
                mFile.delete();
            }
            outStream = new FileOutputStream(mFile);
            byte[] buf = new byte[1024];
            int count = 0, len;
            int current = 0;
            long start = System.currentTimeMillis();
            long end = 0, speed = 0, sum = 0;
            while ((len = inputStream.read(buf)) != -1) {
                outStream.write(buf, 0, len);
                count += len;
                // Publishes on the first chunk and afterwards only when the percentage exceeds
                // current + 5. Example: for a 100,000-byte file the second update comes at 7,000
                // bytes and the third at 8,000. An unknown length (-1) makes the percentage
                // negative, so only the first chunk publishes. A length of 0 throws, which the
                // catch below turns into a failure.
                if ((current == 0) || (int) (count * 100L / fileSize) - 5 > current) {
                    current++;
                    end = System.currentTimeMillis();
                    long time = end - start;
                    start = end;
                    long c = count - sum;
                    sum = count;

                    // 计算当前下载速度
                    if (time > 0) {
                        // Bytes since the last update, divided by 1024 and by the elapsed seconds.
                        // Example: 51,200 bytes in 500 ms gives 100 KB/s.
                        speed = 1000l * c / (1024l * time);
                    }

                    // 更新进度
                    publishProgress((int) ((float) count / (float) fileSize * 100), results[1]);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            results[0] = -1;
        } finally {
            // Closes both streams whatever happened; a failure while closing is only printed and
            // does not change the result.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outStream != null) {
                    outStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return results;
    }

    // 下载结束后通知用户，成功时安装
    @Override
    protected void onPostExecute(Object obj) {
        // Runs on the UI thread. After the final notification is posted, the key is removed from
        // taskMap so the same key can be downloaded again.
        int results[] = (int[]) obj;

        // Shows a failure notification with an empty intent, so tapping it opens no particular
        // screen.
        if (results[0] == -1) {
            final Intent mIntent = new Intent();
            ShowOverNotification(mIconId, fileName,
                    "下载失败", mIntent, results[1]);
        } else {
            // On success the notification opens the installer for the file when tapped, and
            // installApk also opens the installer right away.
            final Intent mIntent = new Intent(
                    android.content.Intent.ACTION_VIEW);
            mIntent.setDataAndType(
                    Uri.parse("file://" + mFile.getAbsolutePath()),
                    "application/vnd.android.package-archive");
            mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ShowOverNotification(mIconId, fileName,
                    "下载完成", mIntent, results[1]);
            installApk();
        }

        // 任务完成 取消下载任务列表
        taskMap.remove(key);
    }

    @Override
    protected void onPreExecute() {
        // External storage must be mounted, because the APK is written under its root directory.
        final boolean sdExits = Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED);
        if (sdExits) {
            Toast.makeText(mContext, "开始下载", Toast.LENGTH_SHORT).show();
        } else {
            cancel(isCancelled());
            // Frees the key so isDownLoading becomes false, and clears any notification already
            // shown under appDownId.
            taskMap.remove(key);
            Toast.makeText(mContext, "无SD卡", Toast.LENGTH_LONG).show();
            nm.cancel((int) appDownId);
        }
        super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        final Intent intent = new Intent();
        ShowNotification(mIconId, fileName,
                "已下载:" + String.valueOf(values[0]) + "%", intent, values[1]);
        super.onProgressUpdate(values);
    }

    /**
     * Posts under this key's id, so each progress update replaces the last one. Every download
     * uses request code 2 with FLAG_UPDATE_CURRENT, so equal intents share one PendingIntent.
     */
    protected void ShowNotification(int iconId, String title, String contentText,
                                    Intent intent, int id) {
        notification = new Notification(iconId, title, System.currentTimeMillis());
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        pendingIntent = PendingIntent.getActivity(mContext, 2, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        notification.setLatestEventInfo(mContext, title, contentText,
                pendingIntent);
        nm.notify(id, notification);
    }

    /**
     * Uses the same id as the progress notification and replaces it. It leaves out the ongoing
     * flag, so the user can dismiss it.
     */
    protected void ShowOverNotification(int iconId, String title, String contentText,
                                        Intent intent, int id) {
        notification = new Notification(iconId, title, System.currentTimeMillis());
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        pendingIntent = PendingIntent.getActivity(mContext, 2, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        notification.setLatestEventInfo(mContext, title, contentText,
                pendingIntent);
        nm.notify(id, notification);
    }

    protected void installApk() { // 安装应用程序
        final Intent installIntent = new Intent(Intent.ACTION_VIEW);
        installIntent.setDataAndType(Uri.parse("file://" + mFile.getAbsolutePath()),
                "application/vnd.android.package-archive");
        installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(installIntent);
    }

}
