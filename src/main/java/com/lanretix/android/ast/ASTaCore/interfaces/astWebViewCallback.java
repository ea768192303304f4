/*
 * Callback from a web view flow: reports a result with a code, or hands over a URL through
 * onOpenURL.
 */
package com.lanretix.android.ast.ASTaCore.interfaces;

import com.lanretix.android.ast.ASTaCore.aSTCoreResult;

public interface astWebViewCallback {
    void onResult(aSTCoreResult result, String resultCode);
    void onOpenURL(String url);
}
