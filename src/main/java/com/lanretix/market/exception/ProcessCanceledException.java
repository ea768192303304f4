/*
 * App exception for a canceled process that logs a warning block when it is built. The block gives
 * the first stack frame's file, class, method and line, plus the message. Every constructor calls
 * the superclass first, which logs its own entry and exit, and then calls printLog.
 */
package com.lanretix.market.exception;

import com.lanretix.market.util.KLog;

public class ProcessCanceledException extends AppException {
    /** TAG */
    private static final String TAG = "ProcessCanceledException";

    /**
     * Constructor
     */
    public ProcessCanceledException() {
        // Leaves messageId at -1 and messageStr empty.
        super();
        printLog(this);
    }

    /**
     * Constructor
     * 
     * @param pThrowable
     */
    public ProcessCanceledException(Throwable pThrowable) {
        super(pThrowable);
        printLog(this);
    }

    /**
     * Constructor
     * 
     * @param pMessage
     */
    public ProcessCanceledException(int pMessage) {
        super(pMessage);
        printLog(this);
    }

    /**
     * Constructor
     * 
     * @param pMessage
     * @param pThrowable
     */
    public ProcessCanceledException(int pMessage, Throwable pThrowable) {
        super(pMessage, pThrowable);
        printLog(this);
    }

    /**
     * printLog.
     */
    private void printLog(Throwable pThrowable) {
        StackTraceElement[] stacks = pThrowable.getStackTrace();
        // Only the first frame is reported; the rest of the trace is not logged.
        stacks[0].getFileName();
        KLog.w(TAG, "========= ========= WARNING ========= =========");
        KLog.w(TAG, "Warning File   : " + stacks[0].getFileName());
        KLog.w(TAG, "Warning Class  : " + stacks[0].getClassName());
        KLog.w(TAG, "Warning Method : " + stacks[0].getMethodName());
        KLog.w(TAG, "Warning Line   : " + stacks[0].getLineNumber());
        // Null for the no-argument and int constructors; when a cause is given, it is the cause's
        // toString text.
        KLog.w(TAG, "Warning Detail : " + pThrowable.getMessage());
        KLog.w(TAG, "========= ========= WARNING ========= =========");
    }

}
