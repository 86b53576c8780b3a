package com.Renrivo.android.chayns.calls.data.push;

import com.Renrivo.android.chayns.api.models.PushCategoryButton;

import java.util.List;

/** A push category as handed to the pages inside the chaynsPush event. */
public class JsonPushCategory {

    /**
     * There are no accessors; this class exists only to be serialized into the chaynsPush event.
     */
    private List<PushCategoryButton> buttons;
    private String textInput;
}
