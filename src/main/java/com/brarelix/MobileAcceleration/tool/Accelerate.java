/*
 * Schedules and cancels two alarms. The first is a repeating wake-up alarm that starts
 * AutoAccelerateService at a chosen time of day and interval. The second is a one-shot broadcast
 * alarm for "CTRL_MYAPP_FLAG", whose delay in hours may come from a remote MobclickAgent config
 * parameter. The start methods save their settings before arming the alarm. Each cancel method
 * rebuilds a PendingIntent with the same target and request code, so AlarmManager matches and
 * removes the alarm set earlier. FLAG_CANCEL_CURRENT on every start replaces any earlier pending
 * intent instead of adding a second one.
 */
package com.brarelix.MobileAcceleration.tool;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.brarelix.MobileAcceleration.AutoAccelerateService;
import com.brarelix.MobileAcceleration.R;
import com.brarelix.MobileAcceleration.config.Config;
import com.brarelix.MobileAcceleration.config.Constants;
import com.umeng.analytics.MobclickAgent;

import java.util.Date;

public class Accelerate {

    /**
     * Saves every setting to Config first, then works out the first trigger time and arms the
     * repeating alarm; hint only controls whether a toast confirms it.
     */
    public static final void startAutoAccelerate(Context context, boolean hint, int hour, int minutes,
                                                 int freqThour, int freqTminutes, String freqType) {
        // 开启定时
        // 保存自动设置
        Config.setAutoAccelerate(context.getApplicationContext(), true);
        Config.setAutoAccelerateHour(context.getApplicationContext(), hour);
        Config.setAutoAccelerateMinutes(context.getApplicationContext(), minutes);
        Config.setIntervalHour(context.getApplicationContext(), freqThour);
        Config.setIntervalMinutes(context.getApplicationContext(), freqTminutes);
        Config.setAutoAccelerateFreqType(context.getApplicationContext(), freqType);

        // 间隔时间 分钟
        int intervalMinute = 0;
        // "hour" gives freqThour * 60 minutes and "minute" gives freqTminutes. Any other freqType
        // leaves 0. Example: "hour" with freqThour 2 gives 120.
        if ("hour".equals(freqType)) {// 小时
            intervalMinute = freqThour * 60;
        } else if ("minute".equals(freqType)) {// 分钟
            intervalMinute = freqTminutes;
        }

        // 当前时间
        long nowTimeMillis = System.currentTimeMillis();
        Date nowDate = new Date(nowTimeMillis);
        // Starts from today at hour:minutes:00 in the default time zone; seconds are zeroed so the
        // slot is on the minute.
        final Date tartgetDate = new Date(nowTimeMillis);
        tartgetDate.setHours(hour);
        tartgetDate.setMinutes(minutes);
        tartgetDate.setSeconds(0);
        // Steps forward by the interval until the target is no longer in the past. Example: it is
        // now 10:07, the target is 08:00 and the interval is 30, so the target moves 08:30, 09:00
        // … 10:00, 10:30 and stops at 10:30. With no interval it steps a whole day.
        while (tartgetDate.getTime() < nowDate.getTime()) {
            // 没有间隔（频率类型不明或间隔为0）时改到下一天的这个时刻
            tartgetDate.setTime(tartgetDate.getTime() + (intervalMinute > 0 ? intervalMinute : 24 * 60) * 60
                    * 1000);
        }

        AlarmManager am = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        // Request code 0 and an intent for AutoAccelerateService; cancelAutoAccelerate builds the
        // same pair so the alarm manager recognises it as this alarm.
        PendingIntent pi = PendingIntent.getService(
                context.getApplicationContext(), 0, new Intent(
                        context.getApplicationContext(),
                        AutoAccelerateService.class),
                PendingIntent.FLAG_CANCEL_CURRENT);
        // RTC_WAKEUP fires on wall-clock time and wakes the device. The interval is converted from
        // minutes to milliseconds, so 30 minutes is 1,800,000 ms.
        am.setRepeating(AlarmManager.RTC_WAKEUP, tartgetDate.getTime(),
                intervalMinute * 60 * 1000, pi);
        if (hint) {
            Toast.makeText(context.getApplicationContext(),
                    R.string.autosetting_start, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * With a null context nothing happens: the flag stays set, no alarm is cancelled and no toast
     * is shown.
     */
    public static void cancelAutoAccelerate(Context context, boolean hint) {
        // 取消定时
        if (context != null) {
            Config.setAutoAccelerate(context, false);
            AlarmManager am = (AlarmManager) context
                    .getSystemService(Context.ALARM_SERVICE);
            PendingIntent pi = PendingIntent.getService(context, 0,
                    new Intent(context, AutoAccelerateService.class),
                    PendingIntent.FLAG_CANCEL_CURRENT);
            am.cancel(pi);
            if (hint) {
                Toast.makeText(context,
                        R.string.autosetting_stop, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Arms a single, non-repeating broadcast alarm. A numeric remote value replaces
     * Constants.UPDATE_APP_STATUS_TIME, a non-numeric one resets it to 24, and an empty one keeps
     * whatever value it already had.
     */
    public static void startAutoAPP(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent("CTRL_MYAPP_FLAG");
        String time = MobclickAgent.getConfigParams(context,
                "update_app_status_time");
        if (!TextUtils.isEmpty(time)) {
            try {
                Constants.UPDATE_APP_STATUS_TIME = Integer.parseInt(time);
            } catch (Exception e) {
                Constants.UPDATE_APP_STATUS_TIME = 24;
            }
        }
        // Request code 22 together with the "CTRL_MYAPP_FLAG" action is what cancelAutoApp must
        // reproduce to find this alarm.
        PendingIntent pi = PendingIntent.getBroadcast(context, 22, alarmIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        // Hours are converted to milliseconds from now. Example: 24 hours is 24 * 60 * 60 * 1000 =
        // 86,400,000 ms.
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + Constants.UPDATE_APP_STATUS_TIME * 60 * 60 * 1000, pi);
    }

    public static void cancelAutoApp(Context context) {
        if (context != null) {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent alarmIntent = new Intent("CTRL_MYAPP_FLAG");
            PendingIntent pi = PendingIntent.getBroadcast(context, 22, alarmIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            am.cancel(pi);
        }
    }
}
