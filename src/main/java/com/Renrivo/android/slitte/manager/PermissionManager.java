package com.Renrivo.android.slitte.manager;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.SparseArray;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Runtime permissions: grants at once what the platform already allows, otherwise asks the user and
 * answers the callback when the activity forwards onRequestPermissionsResult. From Android 10 on,
 * STORAGE (the app's own files in its cache and in Downloads) needs no permission.
 */
public final class PermissionManager {

    public enum PERMISSIONS {
        /**
         * From Android 10 the array is empty, so checkPermission's loop checks nothing and answers
         * true at once without asking.
         */
        STORAGE(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                ? new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE} : new String[0]),
        CAMERA(Manifest.permission.CAMERA),
        LOCATION(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
        MICROPHONE(Manifest.permission.RECORD_AUDIO);

        private final String[] manifestPermissions;

        PERMISSIONS(String... manifestPermissions) {
            this.manifestPermissions = manifestPermissions;
        }
    }

    public interface PermissionCallback {
        void onResult(boolean granted);
    }

    /**
     * Maps a request code to its waiting callback. Every access synchronizes on this map.
     */
    private static final SparseArray<PermissionCallback> pendingCallbacks = new SparseArray<>();
    /**
     * Codes run from 0x100 to 0xFFFF and then start again at 0x100, so they always fit in 16 bits.
     */
    private static int nextRequestCode = 0x100;

    private PermissionManager() {
    }

    public static void checkPermission(Activity activity, PERMISSIONS permission, PermissionCallback callback) {
        boolean granted = true;
        for (String manifestPermission : permission.manifestPermissions) {
            // All permissions of the group must be granted. If one is missing, the whole group is
            // requested.
            if (ContextCompat.checkSelfPermission(activity, manifestPermission) != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        if (granted) {
            callback.onResult(true);
            return;
        }
        int requestCode;
        synchronized (pendingCallbacks) {
            requestCode = nextRequestCode;
            // After 0xFFFF the next code is 0x100, not 0x10000.
            nextRequestCode = nextRequestCode == 0xFFFF ? 0x100 : nextRequestCode + 1;
            pendingCallbacks.put(requestCode, callback);
        }
        ActivityCompat.requestPermissions(activity, permission.manifestPermissions, requestCode);
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result means the request was interrupted and counts as denied. Otherwise every
        // result must be granted.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        PermissionCallback callback;
        synchronized (pendingCallbacks) {
            // The callback is removed before it runs, so each one is answered at most once. An
            // unknown code is ignored.
            callback = pendingCallbacks.get(requestCode);
            pendingCallbacks.remove(requestCode);
        }
        if (callback != null) {
            callback.onResult(granted);
        }
    }
}
