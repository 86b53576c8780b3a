package com.Renrivo.android.chayns.api.models;

/** One action button of a push category. */
public class PushCategoryButton {

    /**
     * There are no setters, so both fields are filled only by deserialization.
     */
    private int id;
    private String title;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
