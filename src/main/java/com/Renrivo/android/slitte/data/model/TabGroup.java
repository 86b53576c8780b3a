package com.Renrivo.android.slitte.data.model;

import java.util.List;

/** A group of tapps as the tapp list delivers it. */
public class TabGroup {

    private List<Tab> children;

    /**
     * Null until filled from the JSON; nothing here creates an empty list.
     */
    public List<Tab> getChildren() {
        return children;
    }
}
