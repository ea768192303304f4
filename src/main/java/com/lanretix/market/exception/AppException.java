/*
 * Base throwable for app errors that carries either a numeric message id or a message string in
 * public fields, where -1 and the empty string mean unset. Each constructor logs entry and exit
 * through KLog and fills only the field that matches its arguments.
 */
package com.lanretix.market.exception;

import com.lanretix.market.util.KLog;

public class AppException extends Throwable {
    /** TAG */
    @SuppressWarnings("unused")
    private static final String  TAG = "AppException";

    /** MessageId */
    public int    messageId  = -1;

    /** MessageStr */
    public String messageStr = "";

    /**
     * Constructor
     */
    public AppException() {
        super();

        KLog.funcIn(TAG, "AppException");

        KLog.funcOut(TAG, "AppException");

    }

    /**
     * Constructor
     * 
     * @param pMessageId
     */
    public AppException(int pMessageId) {
        super();

        KLog.funcIn(TAG, "AppException", "MessageId", pMessageId);

        messageId = pMessageId;

        KLog.funcOut(TAG, "AppException");

    }

    /**
     * Constructor
     * 
     * @param pMessageStr
     */
    public AppException(String pMessageStr) {
        super(pMessageStr);

        KLog.funcIn(TAG, "AppException", "MessageStr", pMessageStr);

        messageStr = pMessageStr;

        KLog.funcOut(TAG, "AppException");

    }

    /**
     * Constructor
     * 
     * @param pMessage
     * @param pThrowable
     */
    public AppException(int pMessage, Throwable pThrowable) {
        // The cause goes to Throwable, so getMessage returns the cause's text while messageId
        // keeps the caller's id.
        super(pThrowable);

        KLog.funcIn(TAG, "AppException", "Message", pMessage, "Throwable", pThrowable);

        messageId = pMessage;

        KLog.funcOut(TAG, "AppException");

    }

    /**
     * Constructor
     * 
     * @param pThrowable
     */
    public AppException(Throwable pThrowable) {
        super(pThrowable);

        KLog.funcIn(TAG, "AppException", "Throwable", pThrowable);

        KLog.funcOut(TAG, "AppException");

    }
}
