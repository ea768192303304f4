/*
 * Callback for an ID attribute request: success gives the encID string, failure an aSTCoreResult,
 * and onEmailList an array of strings.
 */
package com.lanretix.android.ast.ASTaCore.interfaces;

import com.lanretix.android.ast.ASTaCore.aSTCoreResult;

public interface IDAttributeCallback extends GenericCallback<String> {
    void onSuccess(String encID);

    @Override
    void onFailure(aSTCoreResult result);

    void onEmailList(String[] emailList);
}
