package com.brarelix.MobileAcceleration.tool;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDataObserver;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.RemoteException;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;

import com.brarelix.MobileAcceleration.MainActivity;
import com.brarelix.MobileAcceleration.NetFlowService;
import com.brarelix.MobileAcceleration.R;
import com.brarelix.MobileAcceleration.ShareWeiboActivity;
import com.brarelix.MobileAcceleration.config.Constants;
import com.brarelix.MobileAcceleration.data.PkgSizeObserver;
import com.brarelix.MobileAcceleration.data.Theme;
import com.brarelix.MobileAcceleration.thread.StreamGobbler;
import com.tencent.weibo.beans.OAuth;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

public class Tools {
    /**
     * Resolves a view id from its resource name through getIdentifier against
     * MainActivity.activity's resources and package, so that static field must be non-null here;
     * getIdentifier returns 0 when no id of that name exists.
     */
    public static int findIdByIdString(String idStr) {
        return MainActivity.activity.getResources().getIdentifier(idStr, "id",
                MainActivity.activity.getPackageName());
    }

    // 转换浮点数类型的数字以获取流量
    public static String formatFloat(long totalFlow) {
        // "###.#" keeps at most one fractional digit and drops a trailing zero, so 1536 bytes
        // gives "1.5 K" and 2048 gives "2 K".
        DecimalFormat df = new DecimalFormat("###.#");

        // Each range starts at a power of 1024 and its branch divides by that lower bound, e.g.
        // 5,242,880 falls in the third range and prints "5 M"; a negative value also lands here
        // and prints with " B". The float cast keeps about seven significant digits, which is
        // enough for one decimal place.
        if (totalFlow < 1024) {
            return totalFlow + " B";
        } else if (totalFlow >= 1024 && totalFlow < 1024 * 1024) {
            return df.format((float) totalFlow / 1024) + " K";
        } else if (totalFlow >= 1024 * 1024 && totalFlow < 1024 * 1024 * 1024) {
            return df.format((float) totalFlow / (1024 * 1024)) + " M";
        } else if (totalFlow >= 1024 * 1024 * 1024) {
            return df.format((float) totalFlow / (1024 * 1024 * 1024)) + " G";
        } else {
            return "0 B";
        }
    }

    /**
     * Maps the connection to 0 (none), 1 (wifi) or 2 (mobile) in NetFlowService.conState; when the
     * active network is connected but neither wifi nor mobile reports connected, the previous
     * value is left in place.
     */
    public static void doConnStateChange(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeInfo = manager.getActiveNetworkInfo();
        NetworkInfo wifiInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobileInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // 0：无网络，1：wifi，2：移动网络
        if (activeInfo != null && activeInfo.isConnected()) {
            if (wifiInfo.isConnected()) {
                NetFlowService.conState = 1;
            } else if (mobileInfo.isConnected()) {
                NetFlowService.conState = 2;
            }
        } else {
            NetFlowService.conState = 0;
        }
    }

    /**
     * Deletes depth-first: children are removed before their directory because File.delete only
     * removes an empty directory. A path that is neither a file nor a directory is left alone and
     * nothing is reported.
     */
    public static void deleteDirOrFiles(String path) {
        File file = new File(path);
        // 判断是否为文件，如果为文件则删除文件
        if (file.isFile()) {
            file.delete();
        }
        // 若为目录，则遍历目录下所有文件，递归删除文件，最后删除空目录
        if (file.isDirectory()) {
            String[] filelist = file.list();
            for (int i = 0; i < filelist.length; i++) {
                // Builds each child path with "/" under the parent's absolute path and recurses,
                // so nested trees are emptied bottom-up.
                deleteDirOrFiles(file.getAbsolutePath() + "/" + filelist[i]);
            }
            file.delete();
        }
    }

    /**
     * 判断某个文件是否存在。
     * 
     * @param name 文件名。
     * @param dir 路径。
     * @return true/false 存在（或SDcard不存在）/不存在。
     */
    public static boolean hasPermit(String name, String dir) {
        // Starts true so that an unmounted external storage reports the file as present; callers
        // therefore cannot tell "present" from "cannot check".
        boolean flag = true;
        // 判断SDcard是否存在
        boolean exist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        // SDcard不存在
        if (exist == false) {
            flag = true;
        }
        // 存在
        else {
            // 获取sdcard路径
            String temp = Environment.getExternalStorageDirectory().getAbsolutePath();
            // The folder checked is <external storage root>/<dir>; e.g. hasPermit("a.txt", "foo")
            // looks for <root>/foo/a.txt and creates <root>/foo first if it is missing, as a side
            // effect of the check.
            temp = temp + File.separator + dir;
            // 获取根文件夹
            File root = new File(temp);
            // 判断文件夹是否存在
            if (!root.exists()) {
                // 不存在就新建
                root.mkdirs();
            }
            File file = new File(root, name);
            flag = file.exists();
        }

        return flag;
    }

    /**
     * 判断服务是否开启
     */
    public static boolean isServiceRunning(String ServiceName, Context mContext) {

        boolean isWork = false;
        ActivityManager myManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        // getRunningServices(1000) returns at most 1000 running services, and a service beyond
        // that count is not seen.
        ArrayList<RunningServiceInfo> runningService = (ArrayList<RunningServiceInfo>) myManager
                .getRunningServices(1000);
        for (int i = 0; i < runningService.size(); i++) {
            // Compares the fully qualified class name, so the caller must pass a name such as
            // NetFlowService.class.getName(), not a simple class name.
            if (runningService.get(i).service.getClassName().toString().equals(ServiceName)) {
                isWork = true;
                break;
            }
        }
        return isWork;
    }

    // 获取当前应用版本
    public static String getAppVersion(Context context) {
        // 获取packagemanager的实例
        PackageManager packageManager = context.getPackageManager();

        // getPackageName()是你当前类的包名，0代表是获取版本信息
        PackageInfo packInfo = null;
        try {
            // Flag 0 asks for the basic PackageInfo, which already holds versionName and
            // versionCode for this app's own package.
            packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        // 版本名
        return packInfo.versionName;
    }

    // 获取当前应用versionCode
    public static int getVersionCode(Context context) {
        // 获取packagemanager的实例
        PackageManager packageManager = context.getPackageManager();

        // getPackageName()是你当前类的包名，0代表是获取版本信息
        PackageInfo packInfo = null;
        try {
            packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        // 版本code
        return packInfo.versionCode;
    }

    /**
     * 获取当前环境剩余内存大小（MB）。
     * 
     * @param am ActivityManager。
     * @return 剩余内存，am为null时返回-1。
     */
    public final static int getNowAvailMemory(ActivityManager am) {
        int result = -1;
        if (am != null) {
            // 生成一个MemoryInfo对象
            MemoryInfo mi = new MemoryInfo();
            // 获取系统内存信息并将结果写入到指定的 MemoryInfo 对象中
            am.getMemoryInfo(mi);

            // availMem is in bytes; shifting right by 20 divides by 1,048,576 and truncates, e.g.
            // 1,610,612,736 bytes gives 1536 MB.
            result = (int) (mi.availMem >> 20);
        }
        return result;
    }

    /**
     * 清空所有app的缓存。
     * 
     * @param context 上下文。
     * @return true/false：成功/失败。
     */
    public final static boolean clearAllAppCache(Context context) {
        boolean ret = false;
        // The do/while(false) block lets the null-context check break straight to the single
        // return with ret still false.
        do {
            if (context == null) {
                break;
            }
            PackageManager pm = context.getPackageManager();
            Method m = null;
            try {
                // freeStorageAndNotify is looked up by reflection on the runtime PackageManager
                // class; if the lookup throws, m stays null and the method returns false without
                // invoking anything.
                m = pm.getClass().getMethod("freeStorageAndNotify", long.class,
                        IPackageDataObserver.class);
            } catch (SecurityException e1) {
                e1.printStackTrace();
            } catch (NoSuchMethodException e1) {
                e1.printStackTrace();
            }
            // 请求释放的空间为数据分区总大小减1
            long dataSize = Tools.getEnvironmentSize() - 1;
            if (m != null) {
                Object[] objs = new Object[] {
                        dataSize, new IPackageDataObserver.Stub() {
                            @Override
                            public void onRemoveCompleted(String packageName, boolean succeeded)
                                    throws RemoteException {
                            }
                        }
                };
                try {
                    // ret becomes true as soon as the reflective call returns; it says the request
                    // was made, not that any space was freed. Invocation failures are swallowed
                    // and leave ret false.
                    m.invoke(pm, objs);
                    ret = true;
                } catch (IllegalArgumentException e) {
                } catch (IllegalAccessException e) {
                } catch (InvocationTargetException e) {
                }
            }

        } while (false);
        return ret;
    }

    /**
     * 获取系统的空间容量。
     * 
     * @return long：空间的大小。
     */
    public static long getEnvironmentSize() {

        // Returns total capacity of the data partition, not free space: block size times block
        // count, e.g. 4096-byte blocks × 3,000,000 blocks = 12,288,000,000 bytes. Both operands
        // are long, so the product does not overflow int.
        File root = Environment.getDataDirectory();

        long size = 0;
        if (root == null) {
            size = 0;
        }
        String path = root.getPath();
        if (path == null) {
            return 0;
        }
        // 计算总字节数

        StatFs stat = new StatFs(path);

        long blockSize = stat.getBlockSize();

        long allBlocks = stat.getBlockCount();

        size = blockSize * allBlocks;

        return size;

    }

    ///// APP需要使用的辅助函数。

    /**
     * 查询包的大小。
     * 
     * @param pkgName : 包的名称。
     * @param pm : 包管理类。
     * @param ob : 用来接受回调。
     */
    public final static void queryPacakgeSize(String pkgName, PackageManager pm, PkgSizeObserver ob) {
        // getPackageSizeInfo is looked up with getDeclaredMethod on the runtime class and ob is
        // passed as its IPackageStatsObserver argument; results arrive later through ob rather
        // than as a return value. Any failure is printed and swallowed, in which case ob is never
        // called; a null pkgName skips the call entirely.
        if (pkgName != null) {
            try {
                java.lang.reflect.Method method = pm.getClass().getDeclaredMethod(
                        "getPackageSizeInfo", String.class,
                        IPackageStatsObserver.class);
                method.invoke(pm, pkgName, ob);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * 将多个对象组合起来形成一个String对象并返回。
     * 
     * @param objects : 多个对象。
     * @return String：字符串。
     */
    public final static String string(Object... objects) {
        // Concatenates the arguments in order, skipping null elements: string("a", null, 3) gives
        // "a3". A null array, as in string((Object[]) null), returns "" rather than null.
        String ret = "";
        if (objects != null) {
            StringBuffer strB = new StringBuffer();
            for (Object object : objects) {
                if (object != null) {
                    if (object instanceof String) {
                        strB.append((String) object);
                    } else {
                        strB.append(String.valueOf(object));
                    }
                }
            }
            ret = strB.toString();
        }
        return ret;
    }

    /**
     * 判断String是否非空。
     * 
     * @param string : 字符串。
     * @return 是否既不为null也不为空。
     */
    public final static boolean isStringNotEmpty(String string) {
        // Exact complement of isStringEmpty: true only for a non-null string with at least one
        // character.
        return null != string && string.length() > 0;
    }

    /**
     * 判断String是否为空。
     * 
     * @param string : 字符串。
     * @return true false : 是否为空或者为null。
     */
    public final static boolean isStringEmpty(String string) {
        return null == string || string.length() <= 0;
    }

    /**
     * 判断是否有网。
     * 
     * @param context 上下文。
     * @return true/false：有网/无网。
     */
    public final static boolean isNetworkAvailable(Context context) {
        // Reports true only when the active network is both connected and available; a null
        // context, missing ConnectivityManager or no active network all give false.
        boolean ret = false;
        if (context != null) {
            ConnectivityManager connec = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connec != null) {
                NetworkInfo info = connec.getActiveNetworkInfo();
                if (info != null && info.isConnected() && info.isAvailable()) {
                    ret = true;
                }
            }
        }
        return ret;
    }

    /**
     * The saveSpr* helpers share one pattern: an empty key or null context yields false, and
     * otherwise the result is what the synchronous commit reports.
     */
    public final static boolean saveSprLong(Context context, String sprName,
            String name, long num) {
        boolean ret = false;
        if (context != null && !Tools.isStringEmpty(name)) {
            Editor editor = getEditor(context, sprName);
            if (editor != null) {
                editor.putLong(name, num);
                ret = editor.commit();
            }
        }
        return ret;
    }

    /**
     * Returns defaultNum when the name is empty, when the context is null (getSpr returns null),
     * or when the key is absent.
     */
    public final static long getSprLong(Context context, String sprName,
            String name, long defaultNum) {
        long ret = defaultNum;
        if (!Tools.isStringEmpty(name)) {
            SharedPreferences spr = getSpr(context, sprName);
            if (spr != null) {
                ret = spr.getLong(name, defaultNum);
            }
        }
        return ret;
    }

    /**
     * Same pattern as saveSprLong; a later getSprBoolean with the same file name and key reads the
     * value back.
     */
    public final static boolean saveSprBoolean(Context context, String sprName,
            String name, boolean bool) {
        boolean ret = false;
        if (context != null && !Tools.isStringEmpty(name)) {
            Editor editor = getEditor(context, sprName);
            if (editor != null) {
                editor.putBoolean(name, bool);
                ret = editor.commit();
            }
        }
        return ret;
    }

    /**
     * bool is only the fallback for an absent key; an empty name or null context returns false
     * whatever bool is.
     */
    public final static boolean getSprBoolean(Context context, String sprName,
            String name, boolean bool) {
        boolean ret = false;
        if (!Tools.isStringEmpty(name)) {
            SharedPreferences spr = getSpr(context, sprName);
            if (spr != null) {
                ret = spr.getBoolean(name, bool);
            }
        }
        return ret;
    }

    /**
     * No context check here, but getSpr returns null for a null context, so getEditor gives null
     * and the method still returns false.
     */
    public final static boolean saveSprInt(Context context, String sprName,
            String name, int num) {
        boolean ret = false;
        if (!Tools.isStringEmpty(name)) {
            Editor editor = getEditor(context, sprName);
            if (editor != null) {
                editor.putInt(name, num);
                ret = editor.commit();
            }
        }
        return ret;
    }

    /**
     * Fallbacks differ by case: 0 when the name is empty or the context null, -1 when the key is
     * absent from the file.
     */
    public final static int getSprInt(Context context, String sprName, String name) {
        int ret = 0;
        if (!Tools.isStringEmpty(name)) {
            SharedPreferences spr = getSpr(context, sprName);
            if (spr != null) {
                ret = spr.getInt(name, -1);
            }
        }
        return ret;
    }

    /**
     * data is written as given; saveOnLineBlowCount stores its count through here, so it ends up
     * as a string value.
     */
    public final static boolean saveSprStr(Context context, String sprName,
            String key, String data) {
        boolean ret = false;
        if (context != null && !Tools.isStringEmpty(key)) {
            Editor editor = getEditor(context, sprName);
            if (editor != null) {
                editor.putString(key, data);
                ret = editor.commit();
            }
        }
        return ret;
    }

    /**
     * Returns null, not defaultValue, for an empty key or null context; defaultValue applies only
     * when the key is absent.
     */
    public final static String getSprStr(Context context, String sprName,
            String key, String defaultValue) {
        String ret = null;
        if (!Tools.isStringEmpty(key)) {
            SharedPreferences spr = getSpr(context, sprName);
            if (spr != null) {
                try {
                    // SharedPreferences.getString throws ClassCastException when the stored value
                    // is not a string; the catch then overwrites that key with
                    // "com.brarelix.Theme_thunder" and returns that value instead.
                    ret = spr.getString(key, defaultValue);
                } catch (Exception e) {
                    e.printStackTrace();
                    saveSprStr(context, sprName, key, "com.brarelix.Theme_thunder");
                    ret = "com.brarelix.Theme_thunder";
                }
            }
        }
        return ret;
    }

    /**
     * Writes every Theme field under Theme's key constants in a single commit, so one preference
     * file holds one theme and each save replaces the previous one.
     */
    public final static boolean saveSprTheme(Context context, String sprName,
            Theme theme) {
        boolean ret = false;
        if (context != null && theme != null) {
            Editor editor = getEditor(context, sprName);
            if (editor != null) {
                editor.putString(Theme.TYPENAME, theme.getTypeName());
                editor.putInt(Theme.RESTYPE, theme.getResType());
                editor.putString(Theme.RESNAME, theme.getResName());
                editor.putInt(Theme.USESTATUS, theme.getUseStatus());
                editor.putInt(Theme.PRICE, theme.getPrice());
                editor.putString(Theme.URL, theme.getUrl());
                editor.putString(Theme.ICONURLM, theme.getIconurlm());
                editor.putString(Theme.ICONURLB, theme.getIconurlb());
                editor.putString(Theme.ICONURLS, theme.getIconurls());
                editor.putString(Theme.CLASSNAME, theme.getClassname());
                editor.putString(Theme.VERSION, theme.getVersion());
                editor.putInt(Theme.TYPENUM, theme.getTypeNum());
                ret = editor.commit();
            }
        }
        return ret;
    }

    /**
     * TYPENUM doubles as the "anything saved?" marker: -1 (absent) returns null, otherwise a Theme
     * is rebuilt with fallbacks resType 1, status 2 and price 0 for missing keys, and the tenth
     * constructor argument is passed 0 rather than a stored value.
     */
    public final static Theme getSprTheme(Context context, String sprName) {
        Theme theme = null;
        SharedPreferences spr = getSpr(context, sprName);
        if (spr != null) {
            String type = spr.getString(Theme.TYPENAME, null);
            int resType = spr.getInt(Theme.RESTYPE, 1);
            String resName = spr.getString(Theme.RESNAME, null);
            int status = spr.getInt(Theme.USESTATUS, 2);
            int price = spr.getInt(Theme.PRICE, 0);
            String url = spr.getString(Theme.URL, null);
            String iconurlm = spr.getString(Theme.ICONURLM, null);
            String iconurlb = spr.getString(Theme.ICONURLB, null);
            String iconurls = spr.getString(Theme.ICONURLS, null);
            String classname = spr.getString(Theme.CLASSNAME, null);
            String version = spr.getString(Theme.VERSION, null);
            int typenum = spr.getInt(Theme.TYPENUM, -1);
            if (typenum == -1) {
                theme = null;
            } else {
                theme = new Theme(type, resType, resName, status, price, url,
                        iconurlm, iconurlb, iconurls, 0, classname, version);
                theme.setTypeNum(typenum);
            }
        }
        return theme;
    }

    /**
     * 生成editor对象。
     * 
     * @param context 上下文。
     * @return Editor：对象。
     */
    private final static Editor getEditor(Context context, String sprName) {
        // Every call opens the named file and starts a new Editor, so each saveSpr* call commits
        // on its own.
        SharedPreferences spr = getSpr(context, sprName);
        return spr != null ? spr.edit() : null;
    }

    /**
     * 创建保存本地数据的地方。
     * 
     * @param context context:上下文。
     * @return SharedPreferences：对象。
     */
    private final static SharedPreferences getSpr(Context context,
            String sprName) {
        // MODE_PRIVATE restricts the file to this app; a null context returns null, which every
        // caller above treats as "no storage" rather than an error.
        return context == null ? null : context.getSharedPreferences(sprName,
                Context.MODE_PRIVATE);
    }

    public static void saveSinaAccessToken(String sinaAccessToken,
            Context context) {
        // Each network's token sits in its own file and key ("Sina_AccessToken"/"sinaAccessToken";
        // the QQ pair below), except the Renren token, which goes to "Tokens"; the getters return
        // "" when nothing is stored, and context must be non-null.
        SharedPreferences sp = context.getSharedPreferences("Sina_AccessToken",
                Context.MODE_PRIVATE);
        sp.edit().putString("sinaAccessToken", sinaAccessToken).commit();
    }

    public static String getSinaAccessToken(Context context) {
        SharedPreferences sp = context.getSharedPreferences("Sina_AccessToken",
                Context.MODE_PRIVATE);
        return sp.getString("sinaAccessToken", "");

    }

    public static void saveqqAccessToken(String accessToken,
            Context context) {
        SharedPreferences sp = context.getSharedPreferences("QQ_AccessToken",
                Context.MODE_PRIVATE);
        sp.edit().putString("qqAccessToken", accessToken).commit();
    }

    public static String getqqAccessToken(Context context) {
        SharedPreferences sp = context.getSharedPreferences("QQ_AccessToken",
                Context.MODE_PRIVATE);
        return sp.getString("qqAccessToken", "");
    }

    public static void saveRenrenAccessToken(String accessToken,
            Context context) {
        SharedPreferences sp = context.getSharedPreferences("Tokens", Context.MODE_PRIVATE);
        sp.edit().putString("renrenAccessToken", accessToken).commit();
    }

    public static String getRenrenAccessToken(Context context) {
        SharedPreferences sp = context.getSharedPreferences("Tokens",
                Context.MODE_PRIVATE);
        return sp.getString("renrenAccessToken", "");

    }

    /**
     * Walks interfaces and their addresses in enumeration order and returns the first non-loopback
     * address, which may be IPv4 or IPv6; no such address or any exception yields null.
     */
    public static String GetHostIp() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface
                    .getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface intf = interfaces.nextElement();
                Enumeration<InetAddress> ipAddr = intf.getInetAddresses();
                while (ipAddr.hasMoreElements()) {
                    InetAddress inetAddress = ipAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException ex) {
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * Writes the four OAuth fields to "QQ_OAUTH"; getQQOauth and getQQOauth1 read the same four
     * keys back into two different types.
     */
    public static void saveQQOauth(Oauth oauth, Context context) {
        SharedPreferences sp = context.getSharedPreferences("QQ_OAUTH", Context.MODE_APPEND);
        Editor editor = sp.edit();
        editor.putString("oauth_consumer_key", oauth.oauth_consumer_key);
        editor.putString("oauth_token", oauth.oauth_token);
        editor.putString("oauth_consumer_secret", oauth.oauth_consumer_secret);
        editor.putString("oauth_token_secret", oauth.oauth_token_secret);
        editor.commit();
    }

    public static Oauth getQQOauth(Context context) {
        SharedPreferences sp = context.getSharedPreferences("QQ_OAUTH", Context.MODE_APPEND);
        // The four fields assigned below replace whatever this constructor put in them, so stored
        // values win and "-1" marks a key that was never saved.
        Oauth oauth = new Oauth("YOUR_QQ_APP_KEY", "YOUR_QQ_APP_SECRET");
        oauth.oauth_consumer_key = sp.getString("oauth_consumer_key", "-1");
        oauth.oauth_token = sp.getString("oauth_token", "-1");
        oauth.oauth_consumer_secret = sp.getString("oauth_consumer_secret", "-1");
        oauth.oauth_token_secret = sp.getString("oauth_token_secret", "-1");
        return oauth;
    }

    public static OAuth getQQOauth1(Context context) {
        SharedPreferences sp = context.getSharedPreferences("QQ_OAUTH", Context.MODE_APPEND);
        // Same read as getQQOauth but into OAuth through its setters, with
        // ShareWeiboActivity.sinaCallBackUrl as the third constructor argument.
        OAuth oauth = new OAuth("YOUR_QQ_APP_KEY", "YOUR_QQ_APP_SECRET",
                ShareWeiboActivity.sinaCallBackUrl);
        oauth.setOauth_consumer_key(sp.getString("oauth_consumer_key", "-1"));
        oauth.setOauth_consumer_secret(sp.getString("oauth_consumer_secret", "-1"));
        oauth.setOauth_token(sp.getString("oauth_token", "-1"));
        oauth.setOauth_token_secret(sp.getString("oauth_token_secret", "-1"));
        return oauth;
    }

    public static void clearQQOauth(Context context) {
        SharedPreferences sp = context.getSharedPreferences("QQ_OAUTH", Context.MODE_APPEND);
        // Removes every key in "QQ_OAUTH", so later getQQOauth/getQQOauth1 calls see "-1" in all
        // four fields.
        sp.edit().clear().commit();
    }

    public static void saveSinaOauth(Bundle sinaOauth, Context context) {
        SharedPreferences sp = context.getSharedPreferences("SINA_OAUTH", Context.MODE_APPEND);
        Editor editor = sp.edit();
        // Each value is read with Bundle.getString, so the Bundle must carry these four entries as
        // strings.
        editor.putString("uid", sinaOauth.getString("uid"));
        editor.putString("expires_in", sinaOauth.getString("expires_in"));
        editor.putString("remind_in", sinaOauth.getString("remind_in"));
        editor.putString("access_token", sinaOauth.getString("access_token"));
        editor.commit();
    }

    /**
     * 获取手机内存大小
     */
    public static final long getTotalMemory() {

        // The first line of /proc/meminfo reads like "MemTotal:   2048000 kB"; splitting on
        // whitespace puts the number at index 1, and × 1024L gives bytes (2,097,152,000). Any read
        // or parse failure leaves the result 0.
        long mTotal = 0l;
        String path = "/proc/meminfo";
        try {
            BufferedReader br = new BufferedReader(new FileReader(path), 8192);
            // 第一行形如 "MemTotal:   123456 kB"
            mTotal = Integer.valueOf(br.readLine().split("\\s+")[1]).intValue() * 1024L;
            br.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return mTotal;
    }

    /***
     * 执行linux命令。
     * 
     * @param cmd 命令。
     */
    public static boolean runRootCommand(String cmd) {
        // Runs one command in a root shell: writes it, then "exit", reads standard output to its
        // end, and reports true only when su exits 0. Without su, or if root is refused, exec
        // throws or su exits non-zero, and the method returns false.
        LogD("runRootCommand cmd : " + cmd);
        Process process = null;
        DataOutputStream dStream = null;
        InputStreamReader isreader = null;
        BufferedReader isbuffer = null;
        try {
            process = Runtime.getRuntime().exec("su");
            dStream = new DataOutputStream(process.getOutputStream());
            dStream.writeBytes(cmd + "\n");
            // "exit" ends the shell after the one command; without it su keeps reading standard
            // input and the readLine loop below would never see end of stream.
            dStream.writeBytes("exit\n");
            dStream.flush();

            String line = null;

            // Error output is drained on its own thread while standard output is read below, so the
            // shell is not left waiting on a full pipe. Both end only when the shell closes them.
            new StreamGobbler(process.getErrorStream(), "error").start();
            
            // get success result
            isreader = new InputStreamReader(process.getInputStream());
            isbuffer = new BufferedReader(isreader);
            // readLine returns null only once the shell closes standard output, which happens
            // after "exit", so this loop also waits for the command to finish.
            while ((line = isbuffer.readLine()) != null) {
                Log.v("MobileAcceleration ", "succeed >" + line);
            }
            // ensure cmd was executed
            int waitFor = process.waitFor();
            LogD("runRootCommand waitFor : " + waitFor);
            if (waitFor != 0) {
                return false;
            }
        } catch (Exception e) {
            Log.d("*** DEBUG ***", "Unexpected error - Here is what I know: " + e.getMessage());
            return false;
        } finally {
            // Runs on success, failure and early return alike, closing the streams and destroying
            // the su process so no shell is left behind.
            try {
                if (dStream != null) {
                    dStream.close();
                }
                if (isbuffer != null) {
                    isbuffer.close();
                }
                if (isreader != null) {
                    isreader.close();
                }
                if (process != null) {
                    process.destroy();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    // 日志输出已关闭
    public static void LogD(String msg) {
    }

    /**
     * Opens one su session, starts gobblers on both error and standard output before writing,
     * sends one "am force-stop <package>" line per name and then "exit". A plain exit gives the
     * shell's status as that of its last command, so only the final force-stop's result decides
     * the return value; an empty list sends just "exit".
     */
    public static boolean runRootKillProcess(List<String> pNames) {
        Process process = null;
        DataOutputStream dStream = null;
        try {
            process = Runtime.getRuntime().exec("su");
            StreamGobbler outError = new StreamGobbler(process.getErrorStream(), "ERROR");
            outError.start();

            StreamGobbler outGobbler = new StreamGobbler(process.getInputStream(), "STDOUT");
            outGobbler.start();
            Thread.sleep(200);
            dStream = new DataOutputStream(process.getOutputStream());
            for (String pName : pNames) {
                dStream.writeBytes("am force-stop " + pName + "\n");
                LogD("on  am force-stop processName " + pName);
            }
            dStream.writeBytes("exit\n");
            dStream.flush();
            int exitcode = process.waitFor();
            if (exitcode != 0) {
                return false;
            }
        } catch (Exception e) {
            Log.d("*** DEBUG ***", "Unexpected error - Here is what I know: " + e.getMessage());
            return false;
        } finally {
            try {
                if (dStream != null) {
                    dStream.close();
                }
                if (process != null) {
                    process.destroy();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * 缩放drawable。
     * 
     *
     * @param d 原始的bitmapdrawable。
     * @param w 新的width。
     * @param h 新的height。
     * @return Drawable：新的大小的drawable。
     */
    public final static BitmapDrawable zoomDrawable(Context context, BitmapDrawable d, int w,
            int h) {
        BitmapDrawable g = null;

        // Returns null unless the drawable and context are non-null and both sizes positive;
        // filter false scales without bilinear filtering.
        if (d != null && context != null && w > 0 && h > 0) {
            g = new BitmapDrawable(context.getResources(), Bitmap.createScaledBitmap(d.getBitmap(), w, h,
                    false));
        }
        return g;
    }

    /**
     * 功能：缩放drawable到指定大小，
     * 
     * @param drawable 原始的drawable。
     * @param w 新的width。
     * @param h 新的height。
     * @return BitmapDrawable：缩放后的bitmapdrawable。
     */
    public final static BitmapDrawable zoomDrawable(Context context, Drawable drawable, int w, int h) {
        // BitmapDrawables go to the overload above; any other drawable is first rendered at its
        // intrinsic size, which must be positive, and must be non-null on this path.
        BitmapDrawable d = null;
        if (drawable instanceof BitmapDrawable) {
            d = zoomDrawable(context, (BitmapDrawable) drawable, w, h);
        } else {
            int width = drawable.getIntrinsicWidth();// 取drawable的宽
            int height = drawable.getIntrinsicHeight();// 取drawable的高
            Bitmap oldbmp = drawableToBitmap(drawable);// drawable转换成bitmap

            Matrix matrix = new Matrix();
            // Scale factors are target over intrinsic size, e.g. a 48×48 drawable zoomed to 96×72
            // gets 2.0 horizontally and 1.5 vertically.
            float scaleWidth = (((float) w / width));
            float scaleHeight = (((float) h / height));
            matrix.postScale(scaleWidth, scaleHeight);

            // 按矩阵缩放生成新的bitmap对象。
            Bitmap newbmp = Bitmap.createBitmap(oldbmp, 0, 0, width, height, matrix, true);
            d = new BitmapDrawable(context.getResources(), newbmp);

        }
        return d;

    }

    private final static Bitmap drawableToBitmap(Drawable drawable) {
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        // 创建一个默认属性的bitmap对象。
        Bitmap bitmap = Bitmap.createBitmap(width, height, drawable.getOpacity() != PixelFormat.OPAQUE ? Config.ARGB_8888
                : Config.RGB_565);
        // 创建画布。
        Canvas canvas = new Canvas(bitmap);
        // Drawables paint into their bounds, so these are set to the full bitmap before drawing;
        // this also changes the passed drawable's bounds.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Ads show by default; when the lowercased UMENG_CHANNEL matches an entry of R.array.no_ads
     * they are hidden unless the remote "adscontrol" parameter is exactly "1". Entries are
     * compared as written, so they must be lowercase to match. No metadata gives true and any
     * exception gives false.
     */
    static final public boolean showAdv(Context context) {
        boolean show = true;
        try {
            String[] channels = context.getResources().getStringArray(R.array.no_ads);
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(),
                    PackageManager.GET_META_DATA);
            if (appInfo != null && appInfo.metaData != null) {
                String channel = null;
                Bundle bundle = appInfo.metaData;
                Object obj = null;
                try {
                    obj = bundle.get("UMENG_CHANNEL");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (obj != null && channels != null) {
                    channel = obj.toString().toLowerCase();
                    for (String c : channels) {
                        if (c.equals(channel)) {
                            show = false;
                            break;
                        }
                    }
                }
                if (show == false) {
                    String key = "adscontrol";
                    String showMsg = MobclickAgent.getConfigParams(context, key);
                    if (!TextUtils.isEmpty(showMsg) && showMsg.equals("1")) {
                        show = true;
                    } else {
                        show = false;
                    }
                }
            } else {
                show = true;
            }
        } catch (Exception e) {
            show = false;
        }
        return show;
    }

    /**
     * Same channel test against Constants.donotShowOfferList: on a match the offer is hidden
     * unless remote "showmyapp" equals "1" ignoring case; "0", empty or any other value leaves it
     * hidden. Failure to read the app info keeps the default true.
     */
    public static boolean isShowOffer(Context ctx) {
        boolean showOffer = true;
        ApplicationInfo appInf = null;
        try {
            appInf = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(),
                    PackageManager.GET_META_DATA);

        } catch (NameNotFoundException e1) {
            e1.printStackTrace();
        }
        if (appInf != null && appInf.metaData != null) {
            String channelName = null;
            Bundle bundle = appInf.metaData;
            Object obj = null;
            try {
                obj = bundle.get("UMENG_CHANNEL");
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (obj != null) {
                channelName = obj.toString();
                channelName = channelName.toLowerCase();
                for (String pcName : Constants.donotShowOfferList) {
                    if (channelName.equals(pcName)) {
                        showOffer = false;
                        try {
                            String flag = MobclickAgent.getConfigParams(ctx, "showmyapp");
                            // 只有特定的账户渠道名在服务器指定的打开，其他的关闭
                            if (!TextUtils.isEmpty(flag) && flag.equalsIgnoreCase("1")) {
                                showOffer = true;
                            } else if (!TextUtils.isEmpty(flag) && flag.equalsIgnoreCase("0")) {
                                showOffer = false;
                            }
                        } catch (Exception e) {

                        }
                    }
                }
            }
        }
        return showOffer;
    }

    /**
     * Reads, bumps and writes back two running totals in file "Blow": the count rises by one and
     * the level sum by finalBlowLevel, e.g. count 2 and sum 7 with level 3 become 3 and 10.
     */
    public static void addOffLineBlowInfo(Context ctx, int finalBlowLevel) {
        long oldCount = Tools.getSprLong(ctx, "Blow", "Blow_Offline_count", 0);
        long oldBlowLevel = Tools.getSprLong(ctx, "Blow", "Blow_Offline_blowlevel", 0);
        oldCount += 1;
        Tools.saveSprLong(ctx, "Blow", "Blow_Offline_count", oldCount);
        oldBlowLevel += finalBlowLevel;
        Tools.saveSprLong(ctx, "Blow", "Blow_Offline_blowlevel", oldBlowLevel);
    }

    /**
     * res[0] is the stored count and res[1] the level sum, so the mean level is res[1] / res[0]
     * when the count is non-zero.
     */
    public static long[] getOffLineBlowInfo(Context ctx) {
        long[] res = new long[2];
        long oldCount = Tools.getSprLong(ctx, "Blow", "Blow_Offline_count", 0);
        long oldBlowLevel = Tools.getSprLong(ctx, "Blow", "Blow_Offline_blowlevel", 0);
        res[0] = oldCount;
        res[1] = oldBlowLevel;
        return res;
    }

    /**
     * Resets both offline totals to 0; the online count is a separate string key and is left as it
     * is.
     */
    public static void clearOffLineBlowInfo(Context ctx) {
        Tools.saveSprLong(ctx, "Blow", "Blow_Offline_count", 0);
        Tools.saveSprLong(ctx, "Blow", "Blow_Offline_blowlevel", 0);
    }

    public static long getSavedBlowCount(Context context) {
        long saveOfflineCount = Tools.getSprLong(context, "Blow", "Blow_Offline_count", 0);
        // The online count is stored as a string, so it is parsed here; a value that is not a
        // number makes Long.valueOf throw NumberFormatException.
        long saveOnlineCount = Long
                .valueOf(Tools.getSprStr(context, "Blow", "Blow_online_count", "0"));
        return saveOfflineCount + saveOnlineCount;
    }

    public static void saveOnLineBlowCount(Context context, String blowCount) {
        saveSprStr(context, "Blow", "Blow_online_count", blowCount);
    }

    /**
     * Returns true only when the network is up and the remote parameter for key equals value
     * exactly; offline, no remote lookup is made.
     */
    public static boolean getUMark(String key, String value, Context ctx) {
        boolean needed = false;
        if (isNetworkAvailable(ctx)) {
            String remoteValue = MobclickAgent.getConfigParams(ctx, key);

            if (!TextUtils.isEmpty(remoteValue) && remoteValue.equals(value)) {
                needed = true;
            }
        }
        return needed;
    }

    public static boolean isSinaAvailable(Context context) {
        // The expiry is kept as a string of epoch milliseconds; the default "0" always lies in the
        // past, so an unsaved value reports false.
        String sinaExpires = Tools.getSprStr(context, "ShareWeibo", "ShareWeibo_SINA_EXPIRES", "0");
        Date now = new Date();
        if (now.getTime() < Long.valueOf(sinaExpires)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 获取屏幕宽度相对540x960基准的缩放比例。
     * 
     * @param activity
     * @return 宽度比例。
     */
    public static float getScale(Activity activity) {
        // Returns the ratio of screen width to 540, e.g. a 1080-wide screen gives 2.0; the height
        // ratio is computed but not returned.
        Display display = activity.getWindowManager().getDefaultDisplay();
        int screenW = display.getWidth();
        int screenH = display.getHeight();
        float scalex = screenW / 540f;
        float scaley = screenH / 960f;
        return scalex;
    }

    /**
     * 判断APP是否已安装
     * 
     * @param appName pakage包名
     * @return true：安装; false: 没有安装;
     */
    public static final boolean isAppInstall(Context ctx, String appName) {
        boolean install = false;
        if (ctx != null && !TextUtils.isEmpty(appName)) {
            ApplicationInfo appInf = null;
            PackageManager pm = ctx.getPackageManager();
            try {
                // getApplicationInfo throws NameNotFoundException for a package that is not
                // installed, leaving appInf null and the result false; a null context or empty
                // name also gives false.
                appInf = pm.getApplicationInfo(appName, PackageManager.GET_META_DATA);
            } catch (NameNotFoundException e) {
                e.printStackTrace();
            }
            if (appInf != null) {
                install = true;
            } else {
                install = false;
            }
        }
        return install;
    }
}
