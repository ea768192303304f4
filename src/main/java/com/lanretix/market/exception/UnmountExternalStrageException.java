package com.lanretix.market.exception;

/**
 * Unmount external storage exception.
 */
public class UnmountExternalStrageException extends Exception {

    /** SerialVersionUID */
    private static final long serialVersionUID = 1L;

}
