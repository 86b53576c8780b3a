package com.Renrivo.android.slitte.json.push;

import com.Renrivo.android.chayns.calls.data.push.JsonPushAPSModel;
import com.Renrivo.android.chayns.calls.data.push.JsonPushTp1Model;

/**
 * The "payload" of a push message. t is the type ("1;412", "ShowTapp;91958", "IntercomNoti", ...);
 * pushId is the notification id, index the position in the message store.
 */
public class JsonPushKeyModel {

    private String t;
    private String title;
    private JsonPushAPSModel aps;
    private JsonPushTp1Model tp1;
    private int index;
    private int pushId;

    /** The id follows the push's uid, else its title, so a push sent again replaces its notification. */
    public void setPushId() {
        // An empty uid counts as missing and falls back to the title. With neither, the id is 0,
        // so all such pushes share one notification.
        final String key = tp1 != null && tp1.getUid() != null && tp1.getUid().length() > 0 ? tp1.getUid() : title;
        // Equal keys give equal ids. Different keys can still collide on hashCode and then replace
        // each other's notification.
        pushId = key != null ? key.hashCode() : 0;
    }

    public int getPushId() {
        return pushId;
    }

    public String getT() {
        return t;
    }

    public String getTitle() {
        return title;
    }

    public JsonPushAPSModel getAps() {
        return aps;
    }

    public JsonPushTp1Model getTp1() {
        return tp1;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
