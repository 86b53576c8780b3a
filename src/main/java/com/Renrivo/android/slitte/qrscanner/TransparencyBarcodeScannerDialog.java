package com.Renrivo.android.slitte.qrscanner;

/** State of the sliding scanner's camera preview: started, and stashed for a later restart. */
public class TransparencyBarcodeScannerDialog {

    private static TransparencyBarcodeScannerDialog instance;

    /**
     * Only flags are held here. Nothing in this class touches the camera.
     */
    private boolean cameraStarted;
    private boolean previewStashed;

    public static synchronized TransparencyBarcodeScannerDialog getInstance() {
        if (instance == null) {
            instance = new TransparencyBarcodeScannerDialog();
        }
        return instance;
    }

    public boolean isCameraStarted() {
        return cameraStarted;
    }

    /**
     * Leaves the stash flag as it is, so a stashed preview can still be restarted.
     */
    public void stopCameraPreview() {
        cameraStarted = false;
    }

    /** @param stash true: a later restartStashedPreview starts the preview again */
    public void stashCameraPreview(boolean stash) {
        previewStashed = stash;
    }

    /**
     * Works once per stash: the flag is cleared, so a second call does nothing until the preview
     * is stashed again.
     */
    public void restartStashedPreview() {
        if (previewStashed) {
            previewStashed = false;
            cameraStarted = true;
        }
    }
}
