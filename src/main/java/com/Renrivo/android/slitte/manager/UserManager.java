package com.Renrivo.android.slitte.manager;

/** User state: the unread badge count shown in the app. */
public class UserManager {

    private static final UserManager INSTANCE = new UserManager();

    /**
     * Volatile, so a count set on one thread is seen by reads on other threads. Only whole values
     * are set; nothing increments it.
     */
    private volatile int badgeCount;

    private UserManager() {
    }

    public static UserManager getINSTANCE() {
        return INSTANCE;
    }

    public int getBadgeCount() {
        return badgeCount;
    }

    public void setBadgeCount(int badgeCount) {
        this.badgeCount = badgeCount;
    }
}
