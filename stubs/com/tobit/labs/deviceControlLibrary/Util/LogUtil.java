// Stand-in for the com.tobit.labs device-control library (a device): its logging helpers, writing through com.tobit.utilities.logger.
package com.tobit.labs.deviceControlLibrary.Util;

import com.tobit.utilities.logger.Log;
import com.tobit.utilities.logger.LogData;

public class LogUtil {

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }

    public static void w(String tag, Throwable t, String message) {
        Log.w(tag, t, message);
    }

    public static LogData createLogData(String message) {
        return new LogData().add("message", message);
    }
}
