package com.Renrivo.android.helpers;

import android.content.Context;

import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;

/** Fills the app's ##placeholder## tokens of tapp and API URLs. */
public class SlitteURLHelper {

    public static String replaceURLParams(String url) {
        if (url == null) {
            return null;
        }
        Context context = SlitteApp.Companion.getAppContext();
        String siteId = SlitteApp.Companion.getSiteID();
        return url.replaceAll("(?i)##locationid##", String.valueOf(context.getResources().getInteger(R.integer.locationid)))
                .replaceAll("(?i)##siteid##", siteId)
                .replaceAll("(?i)##davidSiteId##", siteId)
                .replaceAll("(?i)##version##", String.valueOf(StaticMethods.getVersionCode(context)));
    }
}
