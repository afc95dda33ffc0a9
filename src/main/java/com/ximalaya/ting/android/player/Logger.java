/*
 * Thin static wrappers over android.util.Log at info, debug and error level; String.valueOf turns
 * a null message into the text "null" before it reaches Log.
 */
package com.ximalaya.ting.android.player;

import android.util.Log;

/**
 * Static log helpers of the player, over android.util.Log.
 */
public class Logger {

    public static void log(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
