package com.lanretix.android.ast.ASTaCore.interfaces;

import com.lanretix.android.ast.ASTaCore.aSTCoreResult;

/**
 * Result of an asynchronous core call: the value on success, the reason otherwise.
 */
public interface GenericCallback<T> {
    void onSuccess(T result);

    void onFailure(aSTCoreResult result);
}
