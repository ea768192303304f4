/*
 * Critical exception with no fields of its own; its constructors rely on CriticalException, which
 * logs an error block and prints the stack trace.
 */
package com.lanretix.market.exception;

/**
 * @description インストーラが無効化されている例外
 */
public class InstallerDisabledException extends CriticalException {

    /** SerialVersionUID */
    private static final long serialVersionUID = 901453962877297180L;

    /**
     * コンストラクタ
     */
    public InstallerDisabledException() {
    }

    /**
     * コンストラクタ
     * 
     * @param pThrowable
     */
    public InstallerDisabledException(Throwable pThrowable) {
        super(pThrowable);
    }

}
