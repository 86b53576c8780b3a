package com.Renrivo.android.chayns.api.models;

import java.util.List;

/** A notification category: its action buttons and, optionally, the label of a direct-reply input. */
public class PushCategory {

    private List<PushCategoryButton> buttons;
    /**
     * Both fields stay null unless filled by deserialization. A null textInput means no reply
     * input.
     */
    private String textInput;

    public List<PushCategoryButton> getButtons() {
        return buttons;
    }

    public String getTextInput() {
        return textInput;
    }
}
