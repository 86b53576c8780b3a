package com.Renrivo.android.slitte.utils.events;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/** The app's two event buses; both accept posts from any thread (pushes arrive on a background thread). */
public final class EventBus {

    /**
     * Otto's default enforcer would demand the main thread. With ANY, subscribers run on the
     * poster's thread.
     */
    private static final Bus INSTANCE = new Bus(ThreadEnforcer.ANY);
    /**
     * The name only tells the two buses apart.
     */
    private static final Bus NOTIFICATION_INSTANCE = new Bus(ThreadEnforcer.ANY, "notification");

    private EventBus() {
    }

    public static Bus getInstance() {
        return INSTANCE;
    }

    public static Bus getNotificationInstance() {
        return NOTIFICATION_INSTANCE;
    }
}
