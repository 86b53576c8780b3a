package com.Renrivo.android.slitte.events;

import java.io.Serializable;

/** The connectivity changed; the response is handed to the pages' network listeners. */
public class OnNetworkChangeEvent {

    private final NetworkResponse response;

    public OnNetworkChangeEvent(boolean connected) {
        this.response = new NetworkResponse(connected);
    }

    public NetworkResponse getResponse() {
        return response;
    }

    /**
     * Serializable and holds only the connected flag. Each event builds its own instance in the
     * constructor.
     */
    public static class NetworkResponse implements Serializable {

        private final boolean isConnected;

        public NetworkResponse(boolean isConnected) {
            this.isConnected = isConnected;
        }

        public boolean isConnected() {
            return isConnected;
        }
    }
}
