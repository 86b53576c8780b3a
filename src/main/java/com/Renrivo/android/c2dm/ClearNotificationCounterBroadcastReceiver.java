package com.Renrivo.android.c2dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Runs when a push notification is dismissed: one notification lowers the counter; the group
 * summary (no notification id) takes all of them away, so the counter is cleared.
 */
public class ClearNotificationCounterBroadcastReceiver extends BroadcastReceiver {

    public static final String EXTRA_NOTIFICATION_ID = "INTENT_EXTRA_NOTIFICATION_ID";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the presence of the extra matters. Its value is never read, so any notification id
        // lowers the counter by exactly one.
        if (intent.hasExtra(EXTRA_NOTIFICATION_ID)) {
            C2DMMessageManager.getInstance().lowerNotificationCounter();
        } else {
            C2DMMessageManager.getInstance().clearNotificationCounter();
        }
    }
}
