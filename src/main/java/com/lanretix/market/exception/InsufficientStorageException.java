/*
 * IOException subtype with no message or cause, so any IOException handler also catches it unless
 * this type is caught first.
 */
package com.lanretix.market.exception;

import java.io.IOException;

/**
 * @description NOT ENOUGH SPACE
 */
public class InsufficientStorageException extends IOException {

    /** SerialVersionUID */
    private static final long serialVersionUID = -2468887770367591275L;

    /**
     * コンストラクタ
     */
    public InsufficientStorageException() {
        super();
    }

}
