package com.Renrivo.android.c2dm;

import com.Renrivo.android.slitte.json.push.JsonPushKeyModel;

import java.util.ArrayList;
import java.util.List;

/** The received pushes of this app run, and the counter of notifications not yet dismissed. */
public class C2DMMessageManager {

    private static C2DMMessageManager INSTANCE;

    private final List<JsonPushKeyModel> pushes = new ArrayList<>();
    private int notificationCounter;

    public static synchronized C2DMMessageManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new C2DMMessageManager();
        }
        return INSTANCE;
    }

    public synchronized List<JsonPushKeyModel> getAllNotifications() {
        // Returns a copy, so callers can iterate while new pushes arrive. The push objects
        // themselves are shared.
        return new ArrayList<>(pushes);
    }

    public synchronized void addPushMessages(JsonPushKeyModel push) {
        // There is no duplicate check and nothing here removes pushes, so they stay for the whole
        // process.
        pushes.add(push);
    }

    public synchronized int getNotificationCounter() {
        return notificationCounter;
    }

    public synchronized void addNotificationCounter() {
        notificationCounter++;
    }

    public synchronized void lowerNotificationCounter() {
        // The counter never drops below zero, so an extra dismissal after clearing has no effect.
        if (notificationCounter > 0) {
            notificationCounter--;
        }
    }

    public synchronized void clearNotificationCounter() {
        notificationCounter = 0;
    }
}
