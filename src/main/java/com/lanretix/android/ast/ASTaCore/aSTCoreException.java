package com.lanretix.android.ast.ASTaCore;

/**
 * Thrown when the core cannot be used. The code and description come from the aSTCoreResult that
 * tells why; the message reads "description(code)".
 */
public class aSTCoreException extends Exception {
    public aSTCoreException(int code, String description) {
        super(description + "(" + code + ")");
    }
}
