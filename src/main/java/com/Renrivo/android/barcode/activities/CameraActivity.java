package com.Renrivo.android.barcode.activities;

import android.app.Activity;
import android.content.Intent;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * QR scanner screen: decodes the camera's preview frames and returns the first code's text under
 * INTENT_QR_CODE_RESULT. Leaving the screen without a code returns RESULT_CANCELED without data.
 */
public class CameraActivity extends Activity {

    /**
     * Callers read the scanned text from the result intent under this key. The key is absent when
     * the screen is left without a code.
     */
    public static final String INTENT_QR_CODE_RESULT = "INTENT_QR_CODE_RESULT";

    /**
     * One preview frame as the camera delivers it (YUV/NV21; only its luminance plane, the first
     * width * height bytes, is read).
     */
    public void onFrame(byte[] yuvData, int width, int height) {
        // No cropping and no mirroring, so the whole frame is searched. The data must hold at
        // least width * height luminance bytes.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(yuvData, width, height, 0, 0, width, height, false);
        try {
            // Decoding throws instead of returning null when a frame has no readable code, so the
            // catch below is the normal path for such frames. A new reader per frame carries no
            // state between frames.
            Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
            setResult(RESULT_OK, new Intent().putExtra(INTENT_QR_CODE_RESULT, result.getText()));
            finish();
        } catch (NotFoundException | ChecksumException | FormatException e) {
            // no readable code in this frame: wait for the next one
        }
    }
}
