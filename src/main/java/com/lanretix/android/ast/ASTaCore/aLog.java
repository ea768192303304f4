/*
 * A static logging facade whose every method ignores its arguments and returns 0, so calls such as
 * aLog.d(link) in TwoStepLoginWebViewClient produce no output.
 */
package com.lanretix.android.ast.ASTaCore;

/**
 * All members are static, so callers use the class without creating an instance.
 */
class aLog {
    private static boolean isDebug;

    private static final int DEAPTH = 4;

    private static String getMsgHeader() {
        return "";
    }

    private static String getDefaultTag() {
        return "";
    }

    /**
     * Each of the six method names has four overloads: message, message with Throwable, tag with
     * message, and tag with message and Throwable; every one returns 0.
     */
    public static int v(String msg) {
        return 0;
    }

    public static int v(String msg, Throwable tr) {
        return 0;
    }

    public static int v(String tag, String msg) {
        return 0;
    }

    public static int v(String tag, String msg, Throwable tr) {
        return 0;
    }

    public static int d(String msg) {
        return 0;
    }

    public static int d(String msg, Throwable tr) {
        return 0;
    }

    public static int d(String tag, String msg) {
        return 0;
    }

    public static int d(String tag, String msg, Throwable tr) {
        return 0;
    }

    public static int i(String msg) {
        return 0;
    }

    public static int i(String msg, Throwable tr) {
        return 0;
    }

    public static int i(String tag, String msg) {
        return 0;
    }

    public static int i(String tag, String msg, Throwable tr) {
        return 0;
    }

    public static int e(String msg) {
        return 0;
    }

    public static int e(String msg, Throwable tr) {
        return 0;
    }

    public static int e(String tag, String msg) {
        return 0;
    }

    public static int e(String tag, String msg, Throwable tr) {
        return 0;
    }

    public static int w(String msg) {
        return 0;
    }

    public static int w(String msg, Throwable tr) {
        return 0;
    }

    public static int w(String tag, String msg) {
        return 0;
    }

    public static int w(String tag, String msg, Throwable tr) {
        return 0;
    }

    /**
     * The wtf overloads behave like the rest: no output and a result of 0.
     */
    public static int wtf(String msg) {
        return 0;
    }

    public static int wtf(String msg, Throwable tr) {
        return 0;
    }

    public static int wtf(String tag, String msg) {
        return 0;
    }

    public static int wtf(String tag, String msg, Throwable tr) {
        return 0;
    }
}
