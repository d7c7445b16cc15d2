/*
 * Writes log lines under one fixed tag; String.valueOf turns a null message into the text "null"
 * instead of failing, and the Throwable overload also logs the stack trace.
 */
package com.welnerio.cl.fh.log;

import android.util.Log;

/**
 * 应用日志
 */
public class AppLogger {
    private static final String TAG = "fh";

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void i(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void e(Throwable e) {
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }
}
