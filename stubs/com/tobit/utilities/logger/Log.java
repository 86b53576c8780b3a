// Stand-in for the logger library com.tobit.utilities.logger (not served by any registry):
// only the members the app calls, logging through android.util.Log.
package com.tobit.utilities.logger;

public final class Log {

    private Log() {
    }

    private static String text(String message, LogData data) {
        return data == null ? String.valueOf(message) : message + " " + data;
    }

    public static void v(String tag, String message) { android.util.Log.v(tag, String.valueOf(message)); }

    public static void v(String tag, String message, LogData data) { android.util.Log.v(tag, text(message, data)); }

    public static void d(String tag, String message) { android.util.Log.d(tag, String.valueOf(message)); }

    public static void d(String tag, String message, LogData data) { android.util.Log.d(tag, text(message, data)); }

    public static void i(String tag, String message) { android.util.Log.i(tag, String.valueOf(message)); }

    public static void w(String tag, String message) { android.util.Log.w(tag, String.valueOf(message)); }

    public static void w(String tag, String message, LogData data) { android.util.Log.w(tag, text(message, data)); }

    public static void w(String tag, Throwable t) { android.util.Log.w(tag, t); }

    public static void w(String tag, Throwable t, String message) { android.util.Log.w(tag, message, t); }

    public static void w(String tag, Throwable t, String message, LogData data) { android.util.Log.w(tag, text(message, data), t); }

    public static void e(String tag, String message) { android.util.Log.e(tag, String.valueOf(message)); }

    public static void e(String tag, String message, LogData data) { android.util.Log.e(tag, text(message, data)); }

    public static void e(String tag, Throwable t, String message) { android.util.Log.e(tag, message, t); }

    public static void e(String tag, Throwable t, String message, LogData data) { android.util.Log.e(tag, text(message, data), t); }
}
