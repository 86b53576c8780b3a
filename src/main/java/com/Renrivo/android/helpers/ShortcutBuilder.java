package com.Renrivo.android.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;

import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.Tab;

/** Home-screen shortcut of a tapp: opens SlitteActivity on that tapp (API 26+). */
public class ShortcutBuilder {

    public static void createShortcut(Tab tab) {
        if (tab == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        Context context = SlitteApp.Companion.getAppContext();
        ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
        if (shortcutManager == null || !shortcutManager.isRequestPinShortcutSupported()) {
            return;
        }
        Intent intent = new Intent(context, SlitteActivity.class)
                .setAction(Intent.ACTION_VIEW)
                .putExtra("INTENT_FRAGMENT_TAPPID", tab.getTappID());
        ShortcutInfo shortcut = new ShortcutInfo.Builder(context, "tapp_" + tab.getTappID())
                .setShortLabel(tab.getName())
                .setIcon(Icon.createWithResource(context, R.drawable.icon_96x96))
                .setIntent(intent)
                .build();
        shortcutManager.requestPinShortcut(shortcut, null);
    }
}
