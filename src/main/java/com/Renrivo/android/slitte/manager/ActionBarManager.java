package com.Renrivo.android.slitte.manager;

import android.content.Context;
import android.util.TypedValue;

import com.Renrivo.android.slitte.SlitteApp;

/** Action-bar metrics. */
public final class ActionBarManager {

    private ActionBarManager() {
    }

    /** The theme's action-bar height in CSS pixels of a web view (density-independent pixels). */
    public static int getActionBarHeightForWebView() {
        Context context = SlitteApp.Companion.getAppContext();
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true);
        // For example, a 56dp bar on a density-2.0 screen resolves to 112 px, and 112 / 2.0
        // returns 56. The result is rounded to the nearest whole number.
        float heightPx = TypedValue.complexToDimension(value.data, context.getResources().getDisplayMetrics());
        return Math.round(heightPx / context.getResources().getDisplayMetrics().density);
    }
}
