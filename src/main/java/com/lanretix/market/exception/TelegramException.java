package com.lanretix.market.exception;

/**
 * TelegramException class.
 */
public class TelegramException extends AppException {
    /**
     * Constructor
     */
    public TelegramException() {
        // The constructors set only AppException state. cocoaCode, serverResultCode and
        // telegramClassName start as null, 0 and null, and callers assign them through the public
        // fields.
        super();
    }

    /**
     * Constructor
     * 
     * @param pMessage
     * @param pThrowable
     */
    public TelegramException(int pMessage, Throwable pThrowable) {
        super(pMessage, pThrowable);
    }

    /**
     * Constructor
     * 
     * @param pMessageId
     */
    public TelegramException(int pMessageId) {
        super(pMessageId);
    }

    /**
     * Constructor
     * 
     * @param pMessageStr
     */
    public TelegramException(String pMessageStr) {
        super(pMessageStr);
    }

    /**
     * Constructor
     * 
     * @param pThrowable
     */
    public TelegramException(Throwable pThrowable) {
        super(pThrowable);
    }

    /** CoCoA result code that received from server. */
    // CHECKSTYLE IGNORE VisibilityModifierCheck FOR NEXT 2 LINES
    public String cocoaCode          = null;

    /** Result code that received from server. */
    // CHECKSTYLE IGNORE VisibilityModifierCheck FOR NEXT 1 LINES
    public int    serverResultCode;

    /** The name of telegram class. */
    // CHECKSTYLE IGNORE VisibilityModifierCheck FOR NEXT 1 LINES
    public String telegramClassName = null;
}
