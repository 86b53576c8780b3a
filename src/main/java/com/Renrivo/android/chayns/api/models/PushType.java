package com.Renrivo.android.chayns.api.models;

/** A kind of push the user can configure (id 1 news, id 2 chat). */
public class PushType {

    private final int id;
    private final String name;
    private final String summary;

    /**
     * Immutable. Ids are taken as given and not checked against the known types.
     */
    public PushType(int id, String name, String summary) {
        this.id = id;
        this.name = name;
        this.summary = summary;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSummary() {
        return summary;
    }
}
