/*
 * Stand-in for the analytics and online-config SDK's MobclickAgent (outside code that no
 * registry serves). Events are only logged; online parameters are read from a local store,
 * the shared preferences "mobclick_online_config", which a run or a test fills.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
    public static final String STORE = "mobclick_online_config";
    private static final String TAG = "MobclickAgent";

    public static void onResume(Context context) {
        Log.d(TAG, "onResume " + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        Log.d(TAG, "onPause " + context.getClass().getSimpleName());
    }

    public static void onEvent(Context context, String eventId) {
        Log.d(TAG, "onEvent " + eventId);
    }

    public static void onEvent(Context context, String eventId, String label) {
        Log.d(TAG, "onEvent " + eventId + " " + label);
    }

    public static void onError(Context context) {
    }

    public static void setDefaultReportPolicy(Context context, int policy) {
    }

    /**
     * Does nothing here, so online parameters change only when the local store is written; the
     * SDK's call fetches them from its server.
     */
    public static void updateOnlineConfig(Context context) {
    }

    /** The online parameter stored under key, or "" when none is set. */
    public static String getConfigParams(Context context, String key) {
        return context.getSharedPreferences(STORE, Context.MODE_PRIVATE).getString(key, "");
    }
}
