package com.Renrivo.android.helpers;

import android.content.Context;

import com.Renrivo.android.slitte.manager.UserManager;

/**
 * The app's unread badge. The platform has no launcher-badge API (launchers count notifications
 * themselves), so the count is kept in UserManager.
 */
public final class BadgeUtils {

    private BadgeUtils() {
    }

    public static void setBadge(Context context, int count) {
        UserManager.getINSTANCE().setBadgeCount(count);
    }

    public static void clearBadge(Context context) {
        UserManager.getINSTANCE().setBadgeCount(0);
    }
}
