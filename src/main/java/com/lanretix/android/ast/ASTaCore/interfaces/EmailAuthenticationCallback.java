/*
 * Callback for an email authentication request: onSuccess delivers an InvitationInfo, onFailure an
 * aSTCoreResult, and onNeedCaptcha the captcha URL, captcha identifiers and mail address.
 */
package com.lanretix.android.ast.ASTaCore.interfaces;

import com.lanretix.android.ast.ASTaCore.aSTCoreResult;
import com.lanretix.android.ast.ASTaCore.model.InvitationInfo;

public interface EmailAuthenticationCallback extends GenericCallback<InvitationInfo> {
    void onSuccess(InvitationInfo invitationInfo);

    @Override
    void onFailure(aSTCoreResult result);

    void onNeedCaptcha(String captchaUrl, String captchaId, String captchaIdPhonePini2, String mailAdress);
}
