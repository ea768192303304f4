/*
 * A telegram exception that logs a warning block when it is built. The block names the file,
 * class, method and line of the first stack frame, plus the message. Each constructor passes its
 * arguments up, then calls printLog on itself.
 */
package com.lanretix.market.exception;

import com.lanretix.market.util.KLog;

/**
 * ContinuableException class.
 */
public class ContinuableException extends TelegramException {

    /** TAG */
    private static final String TAG = "ContinuableException";

    /**
     * Constructor
     */
    public ContinuableException() {
        // Runs after the superclass constructor has finished, so the stack trace is already filled
        // in.
        printLog(this);
    }

    /**
     * Constructor
     * 
     * @param pThrowable
     */
    public ContinuableException(Throwable pThrowable) {
        super(pThrowable);
        printLog(this);
    }

    /**
     * Constructor
     * 
     * @param pMessage
     */
    public ContinuableException(int pMessage) {
        super(pMessage);
        printLog(this);
    }

    /**
     * Constructor
     * 
     * @param pMessage
     * @param pThrowable
     */
    public ContinuableException(int pMessage, Throwable pThrowable) {
        super(pMessage, pThrowable);
        printLog(this);
    }

    /**
     * printLog.
     */
    private void printLog(Throwable pThrowable) {
        // Only the first frame is reported; the rest of the trace is not logged.
        StackTraceElement[] stacks = pThrowable.getStackTrace();
        stacks[0].getFileName();
        KLog.w(TAG, "========= ========= WARNING ========= =========");
        KLog.w(TAG, "Warning File   : " + stacks[0].getFileName());
        KLog.w(TAG, "Warning Class  : " + stacks[0].getClassName());
        KLog.w(TAG, "Warning Method : " + stacks[0].getMethodName());
        KLog.w(TAG, "Warning Line   : " + stacks[0].getLineNumber());
        // Null for the no-argument and int-only constructors; when a cause is given, it is the
        // cause's toString text.
        KLog.w(TAG, "Warning Detail : " + pThrowable.getMessage());
        KLog.w(TAG, "========= ========= WARNING ========= =========");
    }

}
