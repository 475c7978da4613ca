/*
 * Thin wrapper over android.util.Log: the two-argument form logs at debug level, the
 * three-argument form at error level.
 */
package cn.garrerex.sdclean.support;

import android.util.Log;

public class Logger {
    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void log(String tag, String msg, Throwable throwable) {
        Log.e(tag, msg, throwable);
    }
}
