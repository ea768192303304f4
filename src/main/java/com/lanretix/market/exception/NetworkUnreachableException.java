/*
 * Telegram exception whose constructors pass their arguments up, then call a printLog that does
 * nothing. Unlike the warning and critical exceptions, creating one writes no block of its own.
 */
package com.lanretix.market.exception;

/**
 * NetworkUnreachableException class.
 */
public class NetworkUnreachableException extends TelegramException {
    /**
     * Constructor
     */
    public NetworkUnreachableException() {
        // This call has no effect; the AppException constructor reached through the superclass
        // chain still logs entry and exit through KLog.
        printLog(this);
    }

    /**
     * Constructor
     * 
     * @param pThrowable
     */
    public NetworkUnreachableException(Throwable pThrowable) {
        super(pThrowable);
        printLog(this);
    }

    /**
     * Constructor
     * 
     * @param pMessage
     */
    public NetworkUnreachableException(int pMessage) {
        super(pMessage);
        printLog(this);
    }

    /**
     * Constructor
     * 
     * @param pMessage
     * @param pThrowable
     */
    public NetworkUnreachableException(int pMessage, Throwable pThrowable) {
        super(pMessage, pThrowable);
        printLog(this);
    }
    
    /**
     * printLog. Logs nothing.
     */
    private void printLog(@SuppressWarnings("unused") Throwable pThrowable) {
    }


}
