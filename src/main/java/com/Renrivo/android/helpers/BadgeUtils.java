package com.Renrivo.android.helpers;

import android.content.Context;

/**
 * The app's unread badge. The platform has no launcher-badge API (launchers count notifications
 * themselves), so both calls change nothing; UserManager's count comes from the backend's Suffixes
 * answer.
 */
public final class BadgeUtils {

    private BadgeUtils() {
    }

    public static void setBadge(Context context, int count) {
    }

    public static void clearBadge(Context context) {
    }
}
