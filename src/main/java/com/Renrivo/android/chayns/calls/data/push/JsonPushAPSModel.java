package com.Renrivo.android.chayns.calls.data.push;

/** The "aps" block of a push payload: badge (-1 = leave as is), category, HTML alert text, sound name. */
public class JsonPushAPSModel {

    /**
     * A deserializer that uses the default constructor keeps -1 when the payload has no badge.
     */
    private int badge = -1;
    private String category;
    private String alert;
    private String sound;

    public int getBadge() {
        return badge;
    }

    public String getCategory() {
        return category;
    }

    public String getAlert() {
        return alert;
    }

    public String getSound() {
        return sound;
    }
}
