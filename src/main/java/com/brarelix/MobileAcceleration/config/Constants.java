/*
 * Holds the constants shared across the app: store and key names that Config passes to Tools for
 * persisted settings, the Message.what codes that CleanMethods' handler switches on, and a few
 * timing and display values. The key strings are the names that values are saved under, so
 * renaming one leaves any value saved under the old name unread.
 */
package com.brarelix.MobileAcceleration.config;

/**
 * 常量
 *
 */
public class Constants {

	public static final boolean DEBUG = false;

	/**
	 * config
	 */
	public static final String configSPName = "config";
	/**
	 * Config.isFirstLauncher reads this key with default true, and hadFirstLauncher overwrites it
	 * with false, so a missing key counts as a first launch.
	 */
	public static final String firstLaunchKeyName = "isfirstlauncher";

	/**
	 * Config.canBeLoaded uses this millisecond timestamp. A launch passes only when more than
	 * 60000 ms have passed since the saved value, which is then replaced; with nothing saved, the
	 * default 0 lets the first check pass.
	 */
	public static final String lastLauncherTimeKeyName = "lastlaunchertime";

	public static final String changeBmwThemeKeyName = "changebmwtheme";
	public static final String hadCreateShortcutKeyName = "hadcreateshortcut";
	public static final String hadBlowCreateShortcutKeyName = "hadblowcreateshortcut";

	/**
	 * Config.clearUnsendUserPoints writes -1 here, and addUnsednUserPoints treats any negative
	 * value as 0. So after a clear, adding 5 stores 5, not 4.
	 */
	public static final String unsendUserPointsKeyName = "unsenduserpoints";

	/**
	 * Unlike the other names, operSetting is passed to Config's calls as the store name, not the
	 * key, and firstOperSetting is the key read and written in that store.
	 */
	public static final String operSetting = "operSetting";
	public static final String firstOperSetting = "firstOperSetting";

	public static final String	autoacceleKeyName = "autoaccele";                // 是否打开自动加速
	public static final String	autoacceleHourKeyName = "autoaccelehour";
	public static final String	userChangedAutoacceleKeyName = "userChangedAutoaccele";
	public static final String	autoaccelenoti = "autoaccelenoti";
	public static final String	autoacceleMinutesKeyName = "autoacceleminutes";    // 提醒分钟
	public static final String	autoacceleTimeKeyName = "autoacceletime";          // 加速为此时
	public static final String SHOW_PUSH_NEW = "show_push_new";
	public static final String  NETACCSPNAME = "netaccspname";
	public static final String SHOW_APP_NEW = "showappnew";
	public static final String SHOW_MAIN_HELP = "showmainhelp";

	public static final String SHOW_SETTING_HELP = "showsettinghelp";
	/**
	 * Config saves one of these under the key freqtype_n, and getAutoAccelerateFreqType returns
	 * freqtype_hour when nothing is saved.
	 */
	public static final String freqtype_hour  = "hour";      // 设置加速频率
	public static final String freqtype_min  = "minute";     // 设置加速频率

	public static final String ISFLOATSHOW = "isfloatshow";

	public static final String ShareWeibo = "ShareWeibo";

	public static final String ShareWeibo_SINA_EXPIRES = "ShareWeibo_SINA_EXPIRES";

	public static final String ShareWeibo_SINA_TOKENSAVETIME = "shareweibo_sina_tokensavetime";

	public static final String Blow = "Blow";

	public static final String ISBLOWOPEN = "isblowopen";

	public static final String FIRSTBLOWOPEN = "firstblowopen";

	public static final String Blow_online_count = "Blow_online_count";//在线吹一吹剩余次数记录

	public static final String Blow_Offline_blowlevel = "Blow_Offline_blowlevel";// 离线评定吹一吹挡位

	public static final String Blow_Offline_count = "Blow_Offline_count";//离线吹一吹剩余次数记录
	
	public static int  SHOWACCRESAULT = 106;

	public static int UPDATE_APP_STATUS_TIME = 24 ;
	
	public static final String DISABLE_WIFI_UID = "disable_wifi_uid";

	public static final String DISABLE_GPRS_UID = "disable_gprs_uid";

	//清除缓存
	public static final int CLEAR_CACHE_START = 0x0460;
	/**
	 * These codes serve as Message.what values of the clean and history threads. Within each
	 * group, START, FAIL and END are 3 apart (0x0460, 0x0463, 0x0466), and groups start 9 apart,
	 * so the groups never collide. 0x048d continues the pattern but is shared by
	 * CLEAR_PROCESS_SHOW_RESULT and RESTART_FLOATVIEW, so a handler cannot tell those two apart.
	 */
	public static final int CLEAR_CACHE_END = 0x0466;
	/**
	 * CleanMethods handles this failure code by showing the result it already holds instead of
	 * computing a new one, and it still starts a ThreadKillProcess, just as on CLEAR_CACHE_END.
	 */
	public static final int CLEAR_CACHE_FAIL = 0x0463;

	//杀掉进程
	public static final int KILL_PROCESS_START = 0x0457;
	/**
	 * Process-kill group, the lowest of the cleaning codes: START 0x0457, FAIL 0x045a, END 0x045d.
	 * CleanMethods records its start time on START and its end time on END or FAIL.
	 */
	public static final int KILL_PROCESS_END = 0x045d;
	public static final int KILL_PROCESS_FAIL = 0x045a;
	
	//清除浏览器
	public static final int CLEAR_BROWSER_START = 0x0469;
	public static final int CLEAR_BROWSER_END = 0x046f;
	public static final int CLEAR_BROWSER_FAIL = 0x046c;
	
	//读取浏览器历史记录
	public static final int READ_HISTORY_START = 0x0472;
	public static final int READ_HISTORY_END = 0x0478;
	public static final int READ_HISTORY_FAIL = 0x0475;
	
	//清除浏览器历史记录
	public static final int CLEAR_HISTORY_START = 0x047b;
	public static final int CLEAR_HISTORY_END = 0x0481;
	public static final int CLEAR_HISTORY_FAIL = 0x047e;
	
	//得到系统缓存
	public static final int GET_CACHE_START = 0x0484;
	public static final int GET_CACHE_END = 0x048a;
	public static final int GET_CACHE_FAIL = 0x0487;
	
	//显示结果
	public static final int CLEAR_PROCESS_SHOW_RESULT = 0x048d;

	//重启floatview
	public static final int RESTART_FLOATVIEW = 0x048d;
	/**
	 * 杀死进程之后3秒启动floatview
	 */
	public static final int RESTART_FLOATVIEW_TIME = 3000;

	//分享获取积分
	public static final int POINTS_SHARE_SUCCESS = 0x012c;

	public static final String[] donotShowOfferList = {"goapk"};

	private static final int retryLimit = 3;

}
