package com.Renrivo.android.chayns.api.models;

import java.io.Serializable;

/** Layout options of a tapp: how it is shown. */
public class LayoutOptions implements Serializable {

    public enum ViewModes {
        NORMAL,
        EXCLUSIVE
    }

    /**
     * There is no setter, so only a reflective deserializer can change this from NORMAL.
     */
    private ViewModes viewMode = ViewModes.NORMAL;

    public ViewModes getViewMode() {
        return viewMode;
    }
}
