package com.brarelix.MobileAcceleration.config;

import android.content.Context;

import com.brarelix.MobileAcceleration.tool.Tools;

/**
 * The static fields are shared by the whole process, and the methods here read and write
 * preferences through Tools.
 */
public class Config {

	/**
	 * This is held in memory only. Nothing in this class saves it, so it starts at 0 in every new
	 * process.
	 */
	public static int user_points;

	/**
	 * This is held in memory only and stays null until something assigns it.
	 */
	public static String user_points_name;

	/**
	 * 判断是否该显示应用更新图标
	 * @param context
	 * @return
	 */
	public static final boolean isShowAppNewIcon(Context context){
		// Defaults to true, so the icon shows until disbaleAppNewIcon stores false.
		return Tools.getSprBoolean(context, Constants.configSPName, Constants.SHOW_APP_NEW, true);
	}
	/**
	 * 不显示应用更新图标
	 * @param context
	 */
	public static final void disbaleAppNewIcon(Context context){
		Tools.saveSprBoolean(context, Constants.configSPName, Constants.SHOW_APP_NEW, false);
	}
	/**
	 * 显示应用更新图标
	 * @param context
	 */
	public static final void enableAppNewIcon(Context context){
		Tools.saveSprBoolean(context, Constants.configSPName, Constants.SHOW_APP_NEW, true);
	}
	/**
	 * 判断是否启用宝马主题
	 * @param context
	 * @return
	 */
	public static final boolean isChangeBmwTheme(Context context){
		return Tools.getSprBoolean(context, Constants.configSPName, Constants.changeBmwThemeKeyName, false);
	}

	/**
	 * 加速设置里面开关项，是否首次操作。
	 * @param context
	 * @return
	 */
	public static final boolean isFirstOperSetting(Context context){
		// This flag lives in the separate operSetting preference file, not in configSPName, so it
		// is kept apart from the other settings.
		return Tools.getSprBoolean(context, Constants.operSetting, Constants.firstOperSetting, true);
	}
	/**
	 * 设置，已经操作过第一次。
	 * @param context
	 * @return
	 */
	public static final boolean saveFirstOperSetting(Context context){
		return Tools.saveSprBoolean(context, Constants.operSetting, Constants.firstOperSetting, false);
	}
	/**
	 * 用户修改了bmw主题
	 * @param context
	 * @return
	 */
	public static final boolean userChangeBmwTheme(Context context){
		// Only ever writes true. This class has no call that turns the theme flag back off.
		return Tools.saveSprBoolean(context, Constants.configSPName, Constants.changeBmwThemeKeyName, true);
	}
	/**
	 * 用户是否设置了自动加速
	 * @param context
	 * @return
	 */
	public static final boolean isUserSetAutoaccele(Context context){
		return Tools.getSprBoolean(context, Constants.configSPName, Constants.userChangedAutoacceleKeyName, false);
	}
	/**
	 * 用户更改了自动加速设置
	 * @param context
	 * @return
	 */
	public static final boolean userChangeAutoaccele(Context context){
		return Tools.saveSprBoolean(context, Constants.configSPName, Constants.userChangedAutoacceleKeyName, true);
	}
    /*
     * config
     */

	/**
	 * 判断是否第一次打开程序
	 * @param context
	 * @return
	 */
	public static final boolean isFirstLauncher(Context context){
		return Tools.getSprBoolean(context, Constants.configSPName, Constants.firstLaunchKeyName, true);
	}
	/**
	 * 程序打开过了
	 * @param context
	 * @return
	 */
	public static final boolean hadFirstLauncher(Context context){
		return Tools.saveSprBoolean(context, Constants.configSPName, Constants.firstLaunchKeyName, false);
	}

	/**
	 * 上次程序打开时间大于1分钟允许打开
	 * @param context
	 * @return
	 */
	public static final boolean canBeLoaded( Context context ){
		// Allows at most one load per 60000 ms, counted from the last allowed load, not the last
		// attempt. With no stored time, the default 0 lets the first call pass. Example: a load
		// allowed at t=0 makes a call at 59000 ms return false and store nothing, while a call at
		// 60001 ms returns true. A clock set backwards gives a negative difference and keeps
		// returning false until it passes the stored time.
		boolean canBeLoaded = false;
		if( System.currentTimeMillis() - getLastLauncher(context, 0) > 1000*60 ){
			// The time is stored before returning true, so a second call within the minute is
			// refused.
			saveLastLauncher(context, System.currentTimeMillis());
			canBeLoaded = true;
		}
		return canBeLoaded;
	}

	/**
	 * 获得上次启动程序的时间
	 * @param context
	 * @return
	 */
	public static final long getLastLauncher( Context context, long defaultValue ){
		return Tools.getSprLong(context, Constants.configSPName, Constants.lastLauncherTimeKeyName, defaultValue);
	}

	/**
	 * 保存上次启动程序的时间
	 * @param context
	 * @return
	 */
	public static final boolean saveLastLauncher( Context context, long lastest ){
		return Tools.saveSprLong(context, Constants.configSPName, Constants.lastLauncherTimeKeyName, lastest);
	}
    /**
     * 是否创建快捷方式了
     * @param context
     * @return
     */
	public static final boolean hadCreateShortcut(Context context, boolean defaultValue){
		// The caller picks the answer used until createShortcutClicked has run.
		return Tools.getSprBoolean(context, Constants.configSPName, Constants.hadCreateShortcutKeyName, defaultValue);
	}
	/**
	 * 点击创建快捷方式
	 */
	public static final boolean createShortcutClicked(Context context){
		return Tools.saveSprBoolean(context, Constants.configSPName, Constants.hadCreateShortcutKeyName, true);
	}
	/**
	 * 是否创建过吹一吹快捷方式了
	 * @param context
	 * @return
	 */
	public static final boolean hadCreateBlowShortcut(Context context, boolean defaultValue){
		return Tools.getSprBoolean(context, Constants.configSPName, Constants.hadBlowCreateShortcutKeyName, defaultValue);
	}
	/**
	 * 点击创建快捷方式
	 */
	public static final boolean createBlowShortcutClicked(Context context){
		return Tools.saveSprBoolean(context, Constants.configSPName, Constants.hadBlowCreateShortcutKeyName, true);
	}
	/**
	 * 获取未发送的积分
	 * @param context
	 * @return
	 */
	public static final int getUnsendUserPoints(Context context){
		return Tools.getSprInt(context, Constants.configSPName, Constants.unsendUserPointsKeyName );
	}
	/**
	 * 清除未发送的积分统计。
	 * @param context
	 * @return
	 */
	public static final boolean clearUnsendUserPoints(Context context){
		// -1 marks the total as cleared. addUnsednUserPoints treats any negative stored value as
		// zero.
		return Tools.saveSprInt(context, Constants.configSPName, Constants.unsendUserPointsKeyName, -1 );
	}
	/**
	 * 用户添加了未发送积分
	 * @param context
	 * @return
	 */
	public static final boolean addUnsednUserPoints(Context context, int pts){
		// Example: a stored -1 plus 5 saves 5, and a stored 3 plus 5 saves 8. A negative pts that
		// drives the total below zero is reset to zero by the next add.
		int unsendPoins = getUnsendUserPoints(context);
		if( unsendPoins < 0 ){
			unsendPoins = 0;
		}
		unsendPoins += pts;
		return Tools.saveSprInt(context, Constants.configSPName, Constants.unsendUserPointsKeyName, unsendPoins );
	}
	/*
	 * 自动加速
	 */
	/**
	 * 获取是否需要自动加速
	 * @param context
	 * @return
	 */
	public static final boolean isAutoAccelerate(Context context){
		return Tools.getSprBoolean(context, Constants.configSPName, Constants.autoacceleKeyName, false );
	}
	/**
	 * 是否自动加速
	 * @param context
	 * @param is
	 * @return
	 */
	public static final boolean setAutoAccelerate(Context context, boolean is){
		return Tools.saveSprBoolean(context, Constants.configSPName, Constants.autoacceleKeyName, is );
	}
	/**
	 * 获取自动加速小时
	 * @param context
	 * @return
	 */
	public static final int getAutoAccelerateHour(Context context){
		return Tools.getSprInt(context, Constants.configSPName, Constants.autoacceleHourKeyName );
	}
	/**
	 * 设置自动加速小时
	 * @param context
	 * @param hour
	 * @return
	 */
	public static final boolean setAutoAccelerateHour(Context context, int hour ){
		return Tools.saveSprInt(context, Constants.configSPName, Constants.autoacceleHourKeyName, hour );
	}
	/**
	 * 获取自动加速分钟
	 * @param context
	 * @return
	 */
	public static final int getAutoAccelerateMinutes(Context context){
		return Tools.getSprInt(context, Constants.configSPName, Constants.autoacceleMinutesKeyName );
	}
	/**
	 * 设置自动加速分钟
	 * @param context
	 * @param minutes
	 * @return
	 */
	public static final boolean setAutoAccelerateMinutes(Context context, int minutes ){
		return Tools.saveSprInt(context, Constants.configSPName, Constants.autoacceleMinutesKeyName, minutes );
	}
	/**
	 * 获取自动加速时机
	 * @param context
	 * @return
	 */
	public static final int getAutoAccelerateTime(Context context){
		return Tools.getSprInt(context, Constants.configSPName, Constants.autoacceleTimeKeyName );
	}
	/**
	 * 设置自动加速时机
	 * @param context
	 * @param time
	 * @return
	 */
	public static final boolean setAutoAccelerateTime(Context context, int time ){
		return Tools.saveSprInt(context, Constants.configSPName, Constants.autoacceleTimeKeyName, time );
	}
	/**
	 * 获取自动加速频率
	 * @param applicationContext
	 * @return
	 */
	public static String getAutoAccelerateFreqType(Context applicationContext) {
		// The key is a literal here, not a Constants entry, and must match
		// setAutoAccelerateFreqType. Returns Constants.freqtype_hour when nothing is stored.
		return Tools.getSprStr(applicationContext, Constants.configSPName, "freqtype_n", Constants.freqtype_hour);
	}
	/**
	 * 设置自动加速频率
	 * @param applicationContext
	 * @param type hour 或 minute
	 * @return
	 */
	public static boolean setAutoAccelerateFreqType(Context applicationContext,String type) {
		// The type is stored unchecked. Readers expect Constants.freqtype_hour or
		// Constants.freqtype_min.
		return Tools.saveSprStr(applicationContext, Constants.configSPName, "freqtype_n", type);
	}
	/**
	 * 获取自动加速每隔 n 个小时
	 * @param applicationContext
	 * @return
	 */
	public static int  getIntervalHour(Context applicationContext) {
		// Uses the same literal key as setIntervalHour, so the two must change together.
		return Tools.getSprInt(applicationContext, Constants.configSPName, "intervalHours");
	}
	/**
	 * 设置自动加速每隔 n 个小时
	 * @param applicationContext
	 * @param intervalhour
	 * @return
	 */
	public static boolean setIntervalHour(Context applicationContext,int intervalhour){
		return Tools.saveSprInt(applicationContext, Constants.configSPName, "intervalHours", intervalhour);
	}
	/**
	 * 获取自动加速每隔 n 分钟
	 * @param applicationContext
	 * @return
	 */
	public static int  getIntervalMinutes(Context applicationContext) {
		// Uses the same literal key as setIntervalMinutes, so the two must change together.
		return Tools.getSprInt(applicationContext, Constants.configSPName, "intervalMinutes" );
	}
	/**
	 * 设置自动加速每隔 n 分钟
	 * @param applicationContext
	 * @param intervalMinutes
	 * @return
	 */
	public static boolean setIntervalMinutes(Context applicationContext,int intervalMinutes){
		return Tools.saveSprInt(applicationContext, Constants.configSPName, "intervalMinutes", intervalMinutes);
	}
}
