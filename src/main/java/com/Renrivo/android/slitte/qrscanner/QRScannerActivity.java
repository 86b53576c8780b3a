package com.Renrivo.android.slitte.qrscanner;

import com.Renrivo.android.barcode.activities.CameraActivity;

/** The app's QR scanner screen; its result carries the text under CameraActivity.INTENT_QR_CODE_RESULT. */
public class QRScannerActivity extends CameraActivity {

    /**
     * Result extra key for a geo result, next to the QR text key of CameraActivity.
     */
    public static final String INTENT_QR_GEO_RESULT = "INTENT_QR_GEO_RESULT";
}
