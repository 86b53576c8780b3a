package com.Renrivo.android.slitte;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.Renrivo.android.slitte.navigation.BaseNavigationManager;
import com.Renrivo.android.slitte.navigation.NormalNavigationManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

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

    /**
     * Both navigation singletons are cleared before building, because a new activity would
     * otherwise reuse the fragments held from the previous test's activity.
     */
    public static SlitteActivity start(Intent intent) {
        BaseNavigationManager.getINSTANCE().clearAllFragments();
        BaseNavigationManager.getINSTANCE().clearINSTANCE();
        try {
            // its own singleton keeps the fragments of the last test's activity
            Field normal = NormalNavigationManager.class.getDeclaredField("INSTANCE");
            normal.setAccessible(true);
            normal.set(null, null);
        } catch (ReflectiveOperationException e) {
            // A renamed or removed field fails the test here instead of silently leaving the old
            // instance in place.
            throw new IllegalStateException(e);
        }
        SlitteActivity activity = Robolectric.buildActivity(SlitteActivity.class, intent).setup().get();
        // setup() leaves posted main-looper work pending; idling runs it so the first screen
        // exists when the activity is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }
}
