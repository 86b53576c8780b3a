// Stand-in for com.tobit.android.utilities.ble.ride.ExternalRideManager (a device library: BLE ride
// tracking); one instance per process until destroyed.
package com.tobit.android.utilities.ble.ride;

import android.content.Context;

public class ExternalRideManager {

    private static ExternalRideManager instance;

    private ExternalRideManager() {
    }

    public static synchronized ExternalRideManager get(Context context) {
        if (instance == null) {
            instance = new ExternalRideManager();
        }
        return instance;
    }

    public void destroy() {
        synchronized (ExternalRideManager.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }
}
