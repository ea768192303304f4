/*
 * App exception with an optional message; the String form stores the text both in messageStr and
 * as the Throwable message.
 */
package com.lanretix.market.exception;

/**
 * RuntimePermissionException
 */
public class RuntimePermissionException extends AppException {

    /**
     * コンストラクタ
     */
    public RuntimePermissionException() {
        super();
    }

    /**
     * コンストラクタ
     */
    public RuntimePermissionException(String pMessage) {
        super(pMessage);
    }

}
