package com.Renrivo.android.slitte;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.Renrivo.android.slitte.navigation.BaseNavigationManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Starts the app the way the launcher does. */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    public static SlitteActivity start() {
        return start(launcherIntent());
    }

    public static Intent launcherIntent() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClassName(RuntimeEnvironment.getApplication(), SlitteActivity.class.getName());
        return intent;
    }

    public static SlitteActivity start(Intent intent) {
        BaseNavigationManager.getINSTANCE().clearAllFragments();
        BaseNavigationManager.getINSTANCE().clearINSTANCE();
        SlitteActivity activity = Robolectric.buildActivity(SlitteActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }
}
