/*
 * Thin wrapper over android.util.Log that prefixes messages and picks a default tag from the
 * calling code. Verbose and debug calls return 0 and print nothing unless isDebug is true, while
 * the other levels always print. When isDebug is true, getMsgHeader prepends the caller's file,
 * line and method. Forms without a tag use the caller's simple class name. Both helpers read a
 * fixed stack frame, so they must be called directly from a public log method.
 */
package com.lanretix.android.ast.ASTaCore.internal;

/**
 * Logger の出力を行う
 */
class aLog {
    /**
     * Index into the current thread's stack trace. On Android, frames 0 and 1 are the stack-trace
     * calls themselves, 2 is the helper, 3 is the public log method and 4 is its caller.
     */
    private static final int DEAPTH = 4;
    /**
     * Starts false by default and nothing in this class assigns it. While it is false, v and d do
     * nothing and the header is empty.
     */
    private static boolean isDebug;

    /**
     * VERBOSE レベルでログを表示する
     */
    public static int v(String msg) {
        // Skipped output returns 0; otherwise the result from android.util.Log is passed back.
        if (!isDebug) return 0;
        // A null msg is appended as the text null by string concatenation.
        msg = getMsgHeader() + msg;
        return android.util.Log.v(getDefaultTag(), msg);
    }

    /**
     * VERBOSE レベルでログを表示する
     */
    public static int v(String tag, String msg) {
        if (!isDebug) return 0;
        msg = getMsgHeader() + msg;
        return android.util.Log.v(tag, msg);
    }

    /**
     * VERBOSE レベルでログを表示する
     */
    public static int v(String msg, Throwable tr) {
        if (!isDebug) return 0;
        msg = getMsgHeader() + msg;
        return android.util.Log.v(getDefaultTag(), msg, tr);
    }

    /**
     * VERBOSE レベルでログを表示する
     */
    public static int v(String tag, String msg, Throwable tr) {
        if (!isDebug) return 0;
        msg = getMsgHeader() + msg;
        return android.util.Log.v(tag, msg, tr);
    }

    /**
     * DEBUG レベルでログを表示する
     */
    public static int d(String msg) {
        if (!isDebug) return 0;
        msg = getMsgHeader() + msg;
        return android.util.Log.d(getDefaultTag(), msg);
    }

    /**
     * DEBUG レベルでログを表示する
     */
    public static int d(String tag, String msg) {
        if (!isDebug) return 0;
        msg = getMsgHeader() + msg;
        return android.util.Log.d(tag, msg);
    }

    /**
     * DEBUG レベルでログを表示する
     */
    public static int d(String msg, Throwable tr) {
        if (!isDebug) return 0;
        msg = getMsgHeader() + msg;
        return android.util.Log.d(getDefaultTag(), msg, tr);
    }

    /**
     * DEBUG レベルでログを表示する
     */
    public static int d(String tag, String msg, Throwable tr) {
        if (!isDebug) return 0;
        msg = getMsgHeader() + msg;
        return android.util.Log.d(tag, msg, tr);
    }

    /**
     * INFO レベルでログを表示する
     */
    public static int i(String msg) {
        // INFO and higher levels skip the isDebug check, so they always log. With isDebug false
        // the header is empty and only msg is written.
        msg = getMsgHeader() + msg;
        return android.util.Log.i(getDefaultTag(), msg);
    }

    /**
     * INFO レベルでログを表示する
     */
    public static int i(String tag, String msg) {
        // getMsgHeader is called inside the argument list, still directly from this method, so the
        // frame index still points at the caller.
        return android.util.Log.i(tag, getMsgHeader() + msg);
    }

    /**
     * INFO レベルでログを表示する
     */
    public static int i(String msg, Throwable tr) {
        msg = getMsgHeader() + msg;
        return android.util.Log.i(getDefaultTag(), msg, tr);
    }

    /**
     * INFO レベルでログを表示する
     */
    public static int i(String tag, String msg, Throwable tr) {
        return android.util.Log.i(tag, getMsgHeader() + msg, tr);
    }

    /**
     * WARN レベルでログを表示する
     */
    public static int w(String msg) {
        msg = getMsgHeader() + msg;
        return android.util.Log.w(getDefaultTag(), msg);
    }

    /**
     * WARN レベルでログを表示する
     */
    public static int w(String tag, String msg) {
        return android.util.Log.w(tag, getMsgHeader() + msg);
    }

    /**
     * WARN レベルでログを表示する
     */
    public static int w(String msg, Throwable tr) {
        msg = getMsgHeader() + msg;
        return android.util.Log.w(getDefaultTag(), msg, tr);
    }

    /**
     * WARN レベルでログを表示する
     */
    public static int w(String tag, String msg, Throwable tr) {
        return android.util.Log.w(tag, getMsgHeader() + msg, tr);
    }

    /**
     * ERROR レベルでログを表示する
     */
    public static int e(String msg) {
        msg = getMsgHeader() + msg;
        return android.util.Log.e(getDefaultTag(), msg);
    }

    /**
     * ERROR レベルでログを表示する
     */
    public static int e(String tag, String msg) {
        return android.util.Log.e(tag, getMsgHeader() + msg);
    }

    /**
     * ERROR レベルでログを表示する
     */
    public static int e(String msg, Throwable tr) {
        msg = getMsgHeader() + msg;
        return android.util.Log.e(getDefaultTag(), msg, tr);
    }

    /**
     * ERROR レベルでログを表示する
     */
    public static int e(String tag, String msg, Throwable tr) {
        return android.util.Log.e(tag, getMsgHeader() + msg, tr);
    }

    /**
     * ASSERT レベルでログを表示する
     */
    public static int wtf(String msg) {
        msg = getMsgHeader() + msg;
        return android.util.Log.wtf(getDefaultTag(), msg);
    }

    /**
     * ASSERT レベルでログを表示する
     */
    public static int wtf(String tag, String msg) {
        return android.util.Log.wtf(tag, getMsgHeader() + msg);
    }

    /**
     * ASSERT レベルでログを表示する
     */
    public static int wtf(String msg, Throwable tr) {
        msg = getMsgHeader() + msg;
        return android.util.Log.wtf(getDefaultTag(), msg, tr);
    }

    /**
     * ASSERT レベルでログを表示する
     */
    public static int wtf(String tag, String msg, Throwable tr) {
        return android.util.Log.wtf(tag, getMsgHeader() + msg, tr);
    }

    /**
     * ログの先頭に追加するヘッダー文字列を生成する
     */
    private static String getMsgHeader() {
        // Returning before getStackTrace avoids walking the stack when no header is wanted.
        if (!isDebug) return "";

        StackTraceElement ste = Thread.currentThread().getStackTrace()[DEAPTH];
        // Yields the caller's file name, line number and method name, each followed by a space,
        // ahead of the message.
        return ste.getFileName() + " " + ste.getLineNumber() + " " + ste.getMethodName() + " ";
    }

    /**
     * ログのデフォルトのタグを取得する
     */
    private static String getDefaultTag() {
        // The stack is walked on every default-tag call regardless of isDebug, since every level
        // needs a tag.
        StackTraceElement ste = Thread.currentThread().getStackTrace()[DEAPTH];
        String name = ste.getClassName();
        String[] nameSplit = name.split("\\.");
        // Keeps the part after the last dot, so an anonymous class inside
        // MobileConnectionEnvLollipop gives a tag like MobileConnectionEnvLollipop$1.
        return nameSplit[nameSplit.length - 1];
    }
}
