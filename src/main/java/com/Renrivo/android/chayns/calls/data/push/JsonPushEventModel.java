package com.Renrivo.android.chayns.calls.data.push;

import com.Renrivo.android.slitte.json.push.JsonPushKeyModel;

/**
 * Data of the chaynsPush event sent into the pages: the push and its category, and for a pressed
 * notification button its id, action type and the direct-reply text.
 */
public class JsonPushEventModel {

    private JsonPushKeyModel push;
    private JsonPushCategory category;
    /**
     * Boxed so that, until setButton runs, the button keys stay null and Gson leaves them out.
     */
    private Integer buttonId;
    private Integer actionType;
    private String replyText;

    public void setPush(JsonPushKeyModel push) {
        this.push = push;
    }

    public void setCategory(JsonPushCategory category) {
        this.category = category;
    }

    /**
     * All three are set together, and replyText may be null.
     */
    public void setButton(int buttonId, int actionType, String replyText) {
        this.buttonId = buttonId;
        this.actionType = actionType;
        this.replyText = replyText;
    }
}
