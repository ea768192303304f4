/*
 * Throwable for database errors, shaped like AppException but not a subclass of it. It holds a
 * numeric id or a string in public fields, with -1 and the empty string meaning unset, and each
 * constructor logs entry and exit through KLog.
 */
package com.lanretix.market.exception;

import com.lanretix.market.util.KLog;

/**
 * DatabaseException class.
 */
public class DatabaseException extends Throwable {
    /** TAG */
    @SuppressWarnings("unused")
    private static final String  TAG = "DatabaseException";

    /** MessageId */
    public int    messageId  = -1;

    /** MessageStr */
    public String messageStr = "";

    /**
     * Constructor
     */
    public DatabaseException() {
        super();

        KLog.funcIn(TAG, "DatabaseException");

        KLog.funcOut(TAG, "DatabaseException");

    }

    /**
     * Constructor
     * 
     * @param pMessageId
     */
    public DatabaseException(int pMessageId) {
        super();

        KLog.funcIn(TAG, "DatabaseException", "MessageId", pMessageId);

        messageId = pMessageId;

        KLog.funcOut(TAG, "DatabaseException");

    }

    /**
     * Constructor
     * 
     * @param pMessageStr
     */
    public DatabaseException(String pMessageStr) {
        // Unlike AppException, the text is not passed to Throwable, so getMessage returns null and
        // the text lives only in messageStr.
        super();

        KLog.funcIn(TAG, "DatabaseException", "MessageStr", pMessageStr);

        messageStr = pMessageStr;

        KLog.funcOut(TAG, "DatabaseException");

    }

    /**
     * Constructor
     * 
     * @param pMessage
     * @param pThrowable
     */
    public DatabaseException(int pMessage, Throwable pThrowable) {
        // The cause goes to Throwable, so getMessage returns the cause's text while messageId
        // keeps the caller's id.
        super(pThrowable);

        KLog.funcIn(TAG, "DatabaseException", "Message", pMessage, "Throwable", pThrowable);

        messageId = pMessage;

        KLog.funcOut(TAG, "DatabaseException");

    }

    /**
     * Constructor
     * 
     * @param pThrowable
     */
    public DatabaseException(Throwable pThrowable) {
        super(pThrowable);

        // messageId stays -1 and messageStr stays empty; only the cause is kept.
        KLog.funcIn(TAG, "DatabaseException", "Throwable", pThrowable);

        KLog.funcOut(TAG, "DatabaseException");

    }
}
