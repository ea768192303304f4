package com.lanretix.market.exception;

/**
 * StbTokenException class.
 */
public class StbTokenException extends AppException {

    /**
     * Constructor
     */
    public StbTokenException() {
        // Extends AppException directly, so catches of TelegramException or CriticalException do
        // not take it.
        super();
    }

    /**
     * Constructor
     * 
     * @param pMessage
     * @param pThrowable
     */
    public StbTokenException(int pMessage, Throwable pThrowable) {
        super(pMessage, pThrowable);
    }

    /**
     * Constructor
     * 
     * @param pMessageId
     */
    public StbTokenException(int pMessageId) {
        super(pMessageId);
    }

    /**
     * Constructor
     * 
     * @param pThrowable
     */
    public StbTokenException(Throwable pThrowable) {
        super(pThrowable);
    }

}
