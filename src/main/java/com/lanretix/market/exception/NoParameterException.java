package com.lanretix.market.exception;

/**
 * NoParameterException class.
 */
public class NoParameterException extends TelegramException {
    /**
     * Constructor
     */
    public NoParameterException() {
    }

    /**
     * Constructor
     * 
     * @param pThrowable
     */
    public NoParameterException(Throwable pThrowable) {
        // Has no logging of its own beyond the AppException entry and exit logs. The no-argument
        // form leaves messageId at -1.
        super(pThrowable);
    }

    /**
     * Constructor
     * 
     * @param pMessage
     */
    public NoParameterException(int pMessage) {
        super(pMessage);
    }

    /**
     * Constructor
     * 
     * @param pMessage
     * @param pThrowable
     */
    public NoParameterException(int pMessage, Throwable pThrowable) {
        super(pMessage, pThrowable);
    }

}
