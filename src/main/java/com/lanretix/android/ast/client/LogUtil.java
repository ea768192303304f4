package com.lanretix.android.ast.client;

import android.util.Log;

/**
 * Log output of the library. While isDebug is false, d, dTrace, v and printStackTrace write
 * nothing; i and e always log.
 */
public class LogUtil {
    private static boolean isDebug;

    public static void d(String tag, String msg) {
        if (isDebug) Log.d(tag, msg);
    }

    /**
     * Like d, with the file, line and method of the caller appended.
     */
    public static void dTrace(String tag, String msg) {
        if (!isDebug) return;
        StackTraceElement ste = Thread.currentThread().getStackTrace()[3];
        Log.d(tag, msg + " (" + ste.getFileName() + " " + ste.getLineNumber() + " " + ste.getMethodName() + ")");
    }

    public static void v(String tag, String msg) {
        if (isDebug) Log.v(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void printStackTrace(Throwable tr) {
        if (isDebug) Log.d("aST", Log.getStackTraceString(tr));
    }
}
