package com.lanretix.android.ast.ASTaCore.interfaces;

import com.lanretix.android.ast.ASTaCore.aSTCoreResult;

/**
 * Result of getBarcodeImg: the image size and the image itself as Base64.
 */
public interface BarcodeCallback {
    void onSuccess(aSTCoreResult result, int width, int height, String base64Image);

    void onFailure(aSTCoreResult result);
}
