package com.Renrivo.android.chayns.calls.data;

/** The server handed to the page's DAVID_SERVER_CHANGE callback. */
public class DavidServerResponse {

    /**
     * Answered as {"server": ...}. Gson leaves out a null server.
     */
    private final String server;

    public DavidServerResponse(String server) {
        this.server = server;
    }
}
