package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.action.BaseCall;

/** Opens the QR scanner; the scanned text (null when cancelled) is answered. */
public class QRScanCall extends BaseCall {

    public static final int ACTION = 2;

    public static class QRScanCallResponse {

        private final String qrCode;
        private final RequestGeoLocationCall.GeoLocation geoLocation;
        private final int code;

        /**
         * Gson leaves out a null geoLocation or qrCode, while code is always sent.
         */
        public QRScanCallResponse(String qrCode, RequestGeoLocationCall.GeoLocation geoLocation, int code) {
            this.qrCode = qrCode;
            this.geoLocation = geoLocation;
            this.code = code;
        }

        public String getQrCode() {
            return qrCode;
        }
    }
}
