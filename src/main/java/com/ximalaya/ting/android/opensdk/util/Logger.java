package com.ximalaya.ting.android.opensdk.util;

import android.os.SystemClock;
import android.util.Log;

/**
 * Static log helpers over android.util.Log.
 */
public class Logger {

    private static final String TAG = "Logger";

    private static long lastFuncTime;

    public static void d(String tag, String msg) {
        // String.valueOf logs a null message as "null" instead of failing.
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable t) {
        Log.e(tag, String.valueOf(msg), t);
    }

    public static void e(Throwable t) {
        Log.e(TAG, String.valueOf(t), t);
    }

    public static void log(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    /** Kept in the log; this build writes no separate log file. */
    public static void logToSd(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    /** Logs the time passed since the previous call, to time the steps of a function. */
    public static synchronized void logFuncRunTime(String msg) {
        long now = SystemClock.elapsedRealtime();
        // The first call ever logs +0ms.
        Log.d(TAG, msg + " +" + (lastFuncTime == 0 ? 0 : now - lastFuncTime) + "ms");
        lastFuncTime = now;
    }

    /** Reports a state that should not happen, with its stack trace; the caller goes on. */
    public static void throwRuntimeException(String msg) {
        // The exception is only logged, never thrown.
        Log.e(TAG, msg, new RuntimeException(msg));
    }
}
