/*
 * Checks for, adds and removes home-screen shortcuts through the launcher's favorites content
 * provider and its install/uninstall shortcut broadcasts. Every operation first asks
 * isPermissonGranted whether this app holds the matching launcher permission, and returns false
 * without acting when it does not. The create and delete methods report success once the broadcast
 * is sent; they never learn whether a launcher acted on it.
 */
package com.brarelix.MobileAcceleration.tool;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcelable;

public class Desktop {

    private static final String ACTION_ADD_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";

    private static final String ACTION_DELETE_SHORTCUT = "com.android.launcher.action.UNINSTALL_SHORTCUT";

    public static final boolean hasShortcut(Context context, String name) {
        // Tries the two launcher authorities in order and returns true as soon as either one has a
        // favorites row titled name.
        return hasShrotcutBy(context, "com.android.launcher.settings", name)
                || hasShrotcutBy(context, "com.android.launcher2.settings",
                name);
    }

    private static final boolean hasShrotcutBy(Context context, String authority,
                                               String name) {
        // Without READ_SETTINGS this returns false, so false can mean either "not present" or
        // "could not check".
        if (isPermissonGranted(context,
                "com.android.launcher.permission.READ_SETTINGS")) {
            final ContentResolver cr = context.getContentResolver();
            final Uri CONTENT_URI = Uri.parse("content://" + authority
                    + "/favorites?notify=true");
            // The name is bound as a selection argument to "title=?" rather than pasted into the
            // query text.
            Cursor c = cr.query(CONTENT_URI, null, "title=?",
                    new String[]{name}, null);
            // A null cursor, for example when no provider answers that authority, counts as not
            // found. The cursor is closed on both the found and the not-found branch.
            if (c != null) {
                if (c.moveToFirst()) {
                    c.close();
                    return true;
                } else {
                    c.close();
                }
            }
        }
        return false;
    }

    // 创建快捷方式
    public static final boolean createShortcut(Context context, String title,
                                               Intent intent, int iconId) {
        // Returns true once the broadcast is sent. Because isPermissonGranted returns false for a
        // null context, the null check below is reached only with a non-null context.
        boolean success = false;
        if (isPermissonGranted(context,
                "com.android.launcher.permission.INSTALL_SHORTCUT")) {
            if (context != null) {
                Intent shortcut = new Intent(ACTION_ADD_SHORTCUT);
                // "duplicate" set to false asks the launcher not to add a second shortcut with the
                // same name.
                shortcut.putExtra("duplicate", false);

                // The icon is sent as a reference to a resource in this app's package, which the
                // launcher resolves; the Bitmap overload embeds the image itself.
                Parcelable icon = Intent.ShortcutIconResource.fromContext(
                        context, iconId);
                shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
                shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
                shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
                context.sendBroadcast(shortcut);
                success = true;
            }
        }
        return success;
    }

    // 创建快捷方式
    public static final boolean createShortcut(Context context, String title,
                                               Intent intent, Bitmap icon) {
        // Same flow as the resource overload, but the icon travels as a Bitmap under
        // EXTRA_SHORTCUT_ICON.
        boolean success = false;
        if (isPermissonGranted(context,
                "com.android.launcher.permission.INSTALL_SHORTCUT")) {
            if (context != null) {
                Intent shortcut = new Intent(ACTION_ADD_SHORTCUT);
                shortcut.putExtra("duplicate", false);

                shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
                shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
                shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);
                context.sendBroadcast(shortcut);
                success = true;
            }
        }
        return success;
    }

    // 删除快捷方式
    public static final boolean deleteShortcut(Context context, String title,
                                               Intent intent) {
        // Removal is requested by both name and target intent, so the intent should match the one
        // used to create the shortcut.
        boolean success = false;
        if (context != null
                && isPermissonGranted(context,
                "com.android.launcher.permission.UNINSTALL_SHORTCUT")) {
            final Intent deleteintent = new Intent(ACTION_DELETE_SHORTCUT);
            deleteintent.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
            deleteintent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
            context.sendBroadcast(deleteintent);
            success = true;
        }
        return success;
    }

    /**
     * Checks the permission for this app's own package. A null context, permission, package name
     * or PackageManager gives false.
     */
    public static boolean isPermissonGranted(Context context,
                                             String permisson) {
        boolean granted = false;
        if (context != null && permisson != null) {
            final String packageName = context.getPackageName();
            if (packageName != null) {
                PackageManager pm = context.getPackageManager();
                if (pm != null) {
                    granted = pm.checkPermission(permisson, packageName) == PackageManager.PERMISSION_GRANTED;
                }
            }
        }
        return granted;
    }
}
