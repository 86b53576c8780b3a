package com.Renrivo.android.chayns.calls.data.push;

import java.util.List;

/** The "tp1" block of a push payload: uid, tapp, site (location), image and button actions. */
public class JsonPushTp1Model {

    private String uid;
    /**
     * Ids are kept as strings, exactly as the payload sends them.
     */
    private String tappId;
    private String locationId;
    private JsonPushTp1Icon image;
    /**
     * Null when the payload has no actions. Each entry maps one button id to an action type.
     */
    private List<JsonPushAModel> actions;

    public String getUid() {
        return uid;
    }

    public String getTappId() {
        return tappId;
    }

    public String getLocationId() {
        return locationId;
    }

    public JsonPushTp1Icon getImage() {
        return image;
    }

    public List<JsonPushAModel> getActions() {
        return actions;
    }

    /** Image of the push; type 0 = landscape picture, 1 = round icon. */
    public static class JsonPushTp1Icon {

        private String url;
        private int type;

        public String getUrl() {
            return url;
        }

        public int getType() {
            return type;
        }
    }
}
