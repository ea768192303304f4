/*
 * Callback for a two-step login: success carries the forward URL, failure an aSTCoreResult, and
 * onNeedCaptcha the captcha URL, two captcha identifiers and a number string.
 */
package com.lanretix.android.ast.ASTaCore.interfaces;

import com.lanretix.android.ast.ASTaCore.aSTCoreResult;

import java.net.URL;

public interface auID2stepLoginCallback {
    void onSuccess(URL forwardUrl);

    void onFailure(aSTCoreResult result);

    void onNeedCaptcha(String captchaUrl, String captchaId, String captchaIdPhonePin2, String canNumber);
}
