/*
 * Stand-in for the update SDK's UmengUpdateAgent (outside code that no registry serves):
 * there is no update server, so an update check finds nothing.
 */
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {
    public static void setUpdateAutoPopup(boolean autoPopup) {
    }

    public static void setUpdateOnlyWifi(boolean onlyWifi) {
    }

    public static void update(Context context) {
    }
}
