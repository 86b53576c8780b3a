package com.Renrivo.android.helpers;

import android.content.Context;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * The app's unread badge on the launcher icon, through ShortcutBadger; a launcher that shows no
 * counts is left alone. UserManager's count comes from the backend's Suffixes answer.
 */
public final class BadgeUtils {

    private BadgeUtils() {
    }

    public static void setBadge(Context context, int count) {
        ShortcutBadger.applyCount(context, count);
    }

    public static void clearBadge(Context context) {
        ShortcutBadger.removeCount(context);
    }
}
