package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.action.BaseCall;

import java.io.Serializable;

/** Answers the device position once, or with "permanent" every new position until stopped. */
public class RequestGeoLocationCall extends BaseCall {

    public static final int ACTION = 3;

    /**
     * Absent means false, so by default the position is answered once.
     */
    private boolean permanent;

    public boolean isPermanent() {
        return permanent;
    }

    public static class GeoLocation implements Serializable {

        /**
         * These field names are the JSON keys the page reads.
         */
        private final double latitude;
        private final double longitude;

        public GeoLocation(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }
    }
}
