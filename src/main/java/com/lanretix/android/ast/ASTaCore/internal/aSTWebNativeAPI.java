/*
 * Connects the abstract web API operations of aSTWebAPI to native implementations. Each overridden
 * method passes its arguments, in the same order, to a private native method and returns that
 * method's result unchanged. The Java side adds no checks, state, conversion or error handling, so
 * whatever is done with the aSTHttpsClient and the ProcessCallback happens in native code. The
 * native declarations are private, so callers reach them only through the package-private
 * overrides. If a native method cannot be resolved when it is first called, the JVM throws
 * UnsatisfiedLinkError at that call.
 */
package com.lanretix.android.ast.ASTaCore.internal;

import android.app.PendingIntent;

import com.lanretix.android.ast.ASTaCore.aSTCore;

/**
 * Declares no fields, so one instance can serve any number of calls; any thread-safety depends on
 * the native side and on the objects passed in.
 */
class aSTWebNativeAPI extends aSTWebAPI {
    /**
     * Both the callback and the returned Result come from the native call, and nothing here
     * inspects them, so a null or failed result reaches the caller exactly as the native side
     * produced it.
     */
    @Override
    Result getMdnByIP(aSTHttpsClient httpsClient, ProcessCallback<Result> callback) {
        return getMdnByIPNative(httpsClient, callback);
    }

    /**
     * The native declaration calls the tokeValue and isNetworkUser slots authToken and userStatus.
     * JNI binds arguments by position, so the names on the two sides need not match, but their
     * order must.
     */
    @Override
    Result userLoginByNetwork(aSTHttpsClient httpsClient, String tokeValue, boolean isNetworkUser, ProcessCallback<Result> callback) {
        return userLoginByNetworkNative(httpsClient, tokeValue, isNetworkUser, callback);
    }

    @Override
    Result getSmsAuthTicketNoCMail(aSTHttpsClient httpsClient, String password, ProcessCallback<Result> callback) {
        return getSmsAuthTicketNoCMailNative(httpsClient, password, callback);
    }

    /**
     * Unlike the NoCMail variant above, this takes no password and returns a StringResult, so the
     * caller gets a string payload instead of a plain Result.
     */
    @Override
    StringResult getSmsAuthTicketNoCMailNoSMS(aSTHttpsClient httpsClient, ProcessCallback<StringResult> callback) {
        return getSmsAuthTicketNoCMailNoSMSNative(httpsClient, callback);
    }

    /**
     * The only operation here that receives no aSTHttpsClient. The Android PendingIntent objects
     * for the sent and delivered notifications go straight to native code without any check.
     */
    @Override
    Result sendSmsAuthTicket(String mdn, PendingIntent sentIntent, PendingIntent deliveredIntent, ProcessCallback<Result> callback) {
        return sendSmsAuthTicketNative(mdn, sentIntent, deliveredIntent, callback);
    }

    /**
     * Passes userID, nonce, verify, useV2, isMVNO and callback in that order; on the native side
     * nonce fills the slot named cipher and verify fills the slot named tUId.
     */
    @Override
    Result getSmsAuthTicket(aSTHttpsClient httpsClient, String userID, String nonce, String verify, boolean useV2, boolean isMVNO, ProcessCallback<Result> callback) {
        return getSmsAuthTicketNative(httpsClient, userID, nonce, verify, useV2, isMVNO, callback);
    }

    /**
     * Positional trace: mdn arrives in the native slot named verify and ticketValue in the slot
     * named userID, while useV2 and isMVNO keep their places.
     */
    @Override
    StringResult getAuTokenFromSmsAuthTicket(aSTHttpsClient httpsClient, String mdn, String ticketValue, boolean useV2, boolean isMVNO, ProcessCallback<StringResult> callback) {
        return getAuTokenFromSmsAuthTicketNative(httpsClient, mdn, ticketValue, useV2, isMVNO, callback);
    }

    @Override
    StringResult getAuIDTokenFromAuToken(aSTHttpsClient httpsClient, ProcessCallback<StringResult> callback) {
        return getAuIDTokenFromAuTokenNative(httpsClient, callback);
    }

    /**
     * Positional trace: auId, password, authDataKey and tokenValue fill the native slots auID,
     * authDataKey, tokenValue and authToken. The int noCertificatedAccess is passed unchanged as
     * type.
     */
    @Override
    StringResult auIDLogin(aSTHttpsClient httpsClient, String auId, String password, String authDataKey, String tokenValue,
                           int noCertificatedAccess, ProcessCallback<StringResult> callback) {
        return auIDLoginNative(httpsClient, auId, password, authDataKey, tokenValue, noCertificatedAccess, callback);
    }

    @Override
    StringResult getUserMDN(aSTHttpsClient httpsClient, ProcessCallback<StringResult> callback) {
        return getUserMDNNative(httpsClient, callback);
    }

    @Override
    Result registerAuIDFromAuToken(aSTHttpsClient httpsClient, String strAuId, String authDataKey, ProcessCallback<Result> callback) {
        return registerAuIDFromAuTokenNative(httpsClient, strAuId, authDataKey, callback);
    }

    /**
     * The auIDSecretInfo object is passed as a reference and is not copied on the Java side, so
     * native code sees the caller's instance.
     */
    @Override
    Result registerAuIDAttrib(aSTHttpsClient httpsClient, aSTCore.auIDSecretInfo secretInfo, ProcessCallback<Result> callback) {
        return registerAuIDAttribNative(httpsClient, secretInfo, callback);
    }

    /**
     * As with registerAuIDAttrib, the auIDAttributeInfo instance is passed by reference, and the
     * isAuTokenScheme flag is forwarded as is.
     */
    @Override
    StringResult getiAliasAuID(aSTHttpsClient httpsClient, aSTCore.auIDAttributeInfo auId, boolean isAuTokenScheme, ProcessCallback<StringResult> callback) {
        return getiAliasAuIDNative(httpsClient, auId, isAuTokenScheme, callback);
    }

    /**
     * auID fills the native slot named returnURL and loginNow fills the slot named localFlg; the
     * StringResult comes back untouched.
     */
    @Override
    StringResult getTFAAuthUrl(aSTHttpsClient httpsClient, String auID, boolean loginNow, ProcessCallback<StringResult> callback) {
        return getTFAAuthUrlNative(httpsClient, auID, loginNow, callback);
    }

    /**
     * cardKey and token fill the native slots reqServiceId and informationToken. The callback's
     * type parameter matches the CpAuthTokenResult return type, as every pair in this class does.
     */
    @Override
    CpAuthTokenResult getCPAuOneToken(aSTHttpsClient httpsClient, boolean isCardType, String cardKey, String token, ProcessCallback<CpAuthTokenResult> callback) {
        return getCPAuOneTokenNative(httpsClient, isCardType, cardKey, token, callback);
    }

    /**
     * The int totalPart is forwarded without a range check into the native slot named
     * deviceResolution.
     */
    @Override
    CaptchaResult getiCaptchaIDImgUrl(aSTHttpsClient httpsClient, int totalPart, ProcessCallback<CaptchaResult> callback) {
        return getiCaptchaIDImgUrlNative(httpsClient, totalPart, callback);
    }

    @Override
    StringResult getRemoteSettingTicket(aSTHttpsClient httpsClient, String authTicketValue, ProcessCallback<StringResult> callback) {
        return getRemoteSettingTicketNative(httpsClient, authTicketValue, callback);
    }

    /**
     * Takes only the client and the callback, so no ticket from getRemoteSettingTicket passes
     * through this Java method.
     */
    @Override
    Result getAstAuIdTokenFromRemoteSettingTicket(aSTHttpsClient httpsClient, ProcessCallback<Result> callback) {
        return getAstAuIdTokenFromRemoteSettingTicketNative(httpsClient, callback);
    }

    /**
     * verificationCode fills the native slot named strAuId; auToken, authDataKey and tokenValue
     * keep their relative order.
     */
    @Override
    Result auTokenOneTimeAuth(aSTHttpsClient httpsClient, String auToken, String verificationCode, String authDataKey, String tokenValue, ProcessCallback<Result> callback) {
        return auTokenOneTimeAuthNative(httpsClient, auToken, verificationCode, authDataKey, tokenValue, callback);
    }

    /**
     * verificationCode fills the native slot strAuIdToken, and noCertificatedAccess travels as the
     * int named type, as in auIDLogin.
     */
    @Override
    Result auIDTokenOneTimeAuth(aSTHttpsClient httpsClient, String auId, String verificationCode, String authDataKey, int noCertificatedAccess, ProcessCallback<Result> callback) {
        return auIDTokenOneTimeAuthNative(httpsClient, auId, verificationCode, authDataKey, noCertificatedAccess, callback);
    }

    /**
     * verificationCode fills strAuIdToken and password fills strAuthKey on the native side;
     * authDataKey stays second.
     */
    @Override
    Result auIDTokenReissue(aSTHttpsClient httpsClient, String verificationCode, String authDataKey, String password, ProcessCallback<Result> callback) {
        return auIDTokenReissueNative(httpsClient, verificationCode, authDataKey, password, callback);
    }

    @Override
    Result authCsPw(aSTHttpsClient httpsClient, String authToken, String password, ProcessCallback<Result> callback) {
        return authCsPwNative(httpsClient, authToken, password, callback);
    }

    /**
     * The single string argument authToken fills the native slot named strCsId.
     */
    @Override
    Result authCsPwByNetwork(aSTHttpsClient httpsClient, String authToken, ProcessCallback<Result> callback) {
        return authCsPwByNetworkNative(httpsClient, authToken, callback);
    }

    /**
     * mdn is forwarded into the native slot named strDropId with no formatting or validation here.
     */
    @Override
    Result sendSms(aSTHttpsClient httpsClient, String mdn, ProcessCallback<Result> callback) {
        return sendSmsNative(httpsClient, mdn, callback);
    }

    @Override
    StringResult judgeAuNetwork(aSTHttpsClient httpsClient, ProcessCallback<StringResult> callback) {
        return judgeAuNetworkNative(httpsClient, callback);
    }

    /**
     * Needs no input beyond the client and callback; the BarcodeResult is whatever the native call
     * returns.
     */
    @Override
    BarcodeResult getBarcodeImg(aSTHttpsClient httpsClient, ProcessCallback<BarcodeResult> callback) {
        return getBarcodeImgNative(httpsClient, callback);
    }

    @Override
    Result custEmailSendReserve(aSTHttpsClient httpsClient, String email, ProcessCallback<Result> callback) {
        return custEmailSendReserveNative(httpsClient, email, callback);
    }

    /**
     * The boolean isAuId fills the native slot named isAuToken.
     */
    @Override
    Result linkIdToCntrct(aSTHttpsClient httpsClient, boolean isAuId, ProcessCallback<Result> callback) {
        return linkIdToCntrctNative(httpsClient, isAuId, callback);
    }

    /**
     * Positional trace: authToken fills the native slot id and auIdClientId fills authtoken, while
     * responseType and scope keep their places.
     */
    @Override
    Result getiAstAuOneTokenOIDC(aSTHttpsClient httpsClient, String authToken, String auIdClientId, String responseType, String scope, ProcessCallback<Result> callback) {
        return getiAstAuOneTokenOIDCNative(httpsClient, authToken, auIdClientId, responseType, scope, callback);
    }

    /**
     * csPw fills the native slot cAmP and isCMailLink fills isID.
     */
    @Override
    Result updateCsPwd(aSTHttpsClient httpsClient, String csPw, boolean isCMailLink, ProcessCallback<Result> callback) {
        return updateCsPwdNative(httpsClient, csPw, isCMailLink, callback);
    }

    /**
     * cryptedMail is passed through as is; nothing on the Java side encrypts or decrypts it.
     */
    @Override
    Result custEmailDeliveryConfirmAndChangeAliasId(aSTHttpsClient httpsClient, String cryptedMail, ProcessCallback<Result> callback) {
        return custEmailDeliveryConfirmAndChangeAliasIdNative(httpsClient, cryptedMail, callback);
    }

    /**
     * email fills the native slot named astAuToken, and includeWowId keeps its name.
     */
    @Override
    Result getRulesAcptStat(aSTHttpsClient httpsClient, String email, boolean includeWowId, ProcessCallback<Result> callback) {
        return getRulesAcptStatNative(httpsClient, email, includeWowId, callback);
    }

    /**
     * id fills the native slot named astAuToken, as email does in getRulesAcptStat.
     */
    @Override
    StringResult checkIdExist(aSTHttpsClient httpsClient, String id, ProcessCallback<StringResult> callback) {
        return checkIdExistNative(httpsClient, id, callback);
    }

    /**
     * mode is forwarded as a raw int, and any meaning or range check is left to the native side;
     * the remaining strings keep their order.
     */
    @Override
    InvitationResult wowIdEmailAuthentication(aSTHttpsClient httpsClient, int mode, String id, String ticket, String password, ProcessCallback<InvitationResult> callback) {
        return wowIdEmailAuthenticationNative(httpsClient, mode, id, ticket, password, callback);
    }

    /**
     * password fills the native slot named token; id and ticket keep their places.
     */
    @Override
    Result wowIdAuthResult(aSTHttpsClient httpsClient, String id, String ticket, String password, ProcessCallback<Result> callback) {
        return wowIdAuthResultNative(httpsClient, id, ticket, password, callback);
    }

    /**
     * includeTelNumber fills the native slot named isAuToken, the same slot name that
     * wowSetIdAttribute's last flag uses.
     */
    @Override
    StringResult wowGetIdAttribute(aSTHttpsClient httpsClient, boolean includeTelNumber, ProcessCallback<StringResult> callback) {
        return wowGetIdAttributeNative(httpsClient, includeTelNumber, callback);
    }

    /**
     * kind and gender travel as plain ints and birthday and nickname as string references; no
     * format checks happen here.
     */
    @Override
    Result wowSetIdAttribute(aSTHttpsClient httpsClient, int kind, int gender, String birthday, String nickname, boolean includeTelNumber, ProcessCallback<Result> callback) {
        return wowSetIdAttributeNative(httpsClient, kind, gender, birthday, nickname, includeTelNumber, callback);
    }

    /**
     * Under the default JNI lookup, each native symbol is derived from the package, class and
     * method name, so renaming any of them breaks linking even if the Java code still compiles.
     */
    private native Result getMdnByIPNative(aSTHttpsClient httpsClient, ProcessCallback<Result> callback);

    private native Result userLoginByNetworkNative(aSTHttpsClient httpsClient, String authToken, boolean userStatus, ProcessCallback<Result> callback);

    private native Result getSmsAuthTicketNoCMailNative(aSTHttpsClient httpsClient, String password, ProcessCallback<Result> callback);

    private native StringResult getSmsAuthTicketNoCMailNoSMSNative(aSTHttpsClient httpsClient, ProcessCallback<StringResult> callback);

    /**
     * PendingIntent values reach native code as object references, so any use of them there must
     * go back through JNI calls.
     */
    private native Result sendSmsAuthTicketNative(String mdn, PendingIntent sentIntent, PendingIntent deliveredIntent, ProcessCallback<Result> callback);

    private native Result getSmsAuthTicketNative(aSTHttpsClient httpsClient, String userID, String cipher, String tUId, boolean useV2, boolean isMVNO, ProcessCallback<Result> callback);

    private native StringResult getAuTokenFromSmsAuthTicketNative(aSTHttpsClient httpsClient, String verify, String userID, boolean useV2, boolean isMVNO, ProcessCallback<StringResult> callback);

    private native StringResult getAuIDTokenFromAuTokenNative(aSTHttpsClient httpsClient, ProcessCallback<StringResult> callback);

    private native StringResult auIDLoginNative(aSTHttpsClient httpsClient, String auID, String authDataKey, String tokenValue, String authToken, int type, ProcessCallback<StringResult> callback);

    private native StringResult getUserMDNNative(aSTHttpsClient httpsClient, ProcessCallback<StringResult> callback);

    private native Result registerAuIDFromAuTokenNative(aSTHttpsClient httpsClient, String strAuId, String authDataKey, ProcessCallback<Result> callback);

    private native Result registerAuIDAttribNative(aSTHttpsClient httpsClient, aSTCore.auIDSecretInfo secretInfo, ProcessCallback<Result> callback);

    private native StringResult getiAliasAuIDNative(aSTHttpsClient httpsClient, aSTCore.auIDAttributeInfo auId, boolean isAuTokenScheme, ProcessCallback<StringResult> callback);

    private native StringResult getTFAAuthUrlNative(aSTHttpsClient httpsClient, String returnURL, boolean localFlg, ProcessCallback<StringResult> callback);

    private native CpAuthTokenResult getCPAuOneTokenNative(aSTHttpsClient httpsClient, boolean cardFlg, String reqServiceId, String informationToken, ProcessCallback<CpAuthTokenResult> callback);

    private native CaptchaResult getiCaptchaIDImgUrlNative(aSTHttpsClient httpsClient, int deviceResolution, ProcessCallback<CaptchaResult> callback);

    private native StringResult getRemoteSettingTicketNative(aSTHttpsClient httpsClient, String aSTAuthTicket, ProcessCallback<StringResult> callback);


    private native Result getAstAuIdTokenFromRemoteSettingTicketNative(aSTHttpsClient httpsClient, ProcessCallback<Result> callback);

    private native Result auTokenOneTimeAuthNative(aSTHttpsClient httpsClient, String strAuToken, String strAuId, String authDataKey, String tokenValue, ProcessCallback<Result> callback);

    private native Result auIDTokenOneTimeAuthNative(aSTHttpsClient httpsClient, String strAuId, String strAuIdToken, String authDataKey, int type, ProcessCallback<Result> callback);

    private native Result auIDTokenReissueNative(aSTHttpsClient httpsClient, String strAuIdToken, String authDataKey, String strAuthKey, ProcessCallback<Result> callback);

    private native Result authCsPwNative(aSTHttpsClient httpsClient, String strAuthToken, String strPassword, ProcessCallback<Result> callback);

    private native Result authCsPwByNetworkNative(aSTHttpsClient httpsClient, String strCsId, ProcessCallback<Result> callback);

    private native Result sendSmsNative(aSTHttpsClient httpsClient, String strDropId, ProcessCallback<Result> callback);

    private native StringResult judgeAuNetworkNative(aSTHttpsClient httpsClient, ProcessCallback<StringResult> callback);

    private native BarcodeResult getBarcodeImgNative(aSTHttpsClient httpsClient, ProcessCallback<BarcodeResult> callback);

    private native Result custEmailSendReserveNative(aSTHttpsClient httpsClient, String auemail, ProcessCallback<Result> callback);

    private native Result linkIdToCntrctNative(aSTHttpsClient httpsClient, boolean isAuToken, ProcessCallback<Result> callback);

    private native Result getiAstAuOneTokenOIDCNative(aSTHttpsClient httpsClient, String id, String authtoken, String responseType, String scope, ProcessCallback<Result> callback);

    private native Result updateCsPwdNative(aSTHttpsClient httpsClient, String cAmP, boolean isID, ProcessCallback<Result> callback);

    private native Result custEmailDeliveryConfirmAndChangeAliasIdNative(aSTHttpsClient httpsClient, String email, ProcessCallback<Result> callback);

    private native Result getRulesAcptStatNative(aSTHttpsClient httpsClient, String astAuToken, boolean includeWowId, ProcessCallback<Result> callback);

    private native StringResult checkIdExistNative(aSTHttpsClient httpsClient, String astAuToken, ProcessCallback<StringResult> callback);

    private native InvitationResult wowIdEmailAuthenticationNative(aSTHttpsClient httpsClient, int mode, String id, String ticket, String password, ProcessCallback<InvitationResult> callback);

    private native Result wowIdAuthResultNative(aSTHttpsClient httpsClient, String id, String ticket, String token, ProcessCallback<Result> callback);

    private native StringResult wowGetIdAttributeNative(aSTHttpsClient httpsClient, boolean isAuToken, ProcessCallback<StringResult> callback);

    /**
     * The last flag, named isAuToken here, receives wowSetIdAttribute's includeTelNumber argument,
     * so keep the two signatures in the same order.
     */
    private native Result wowSetIdAttributeNative(aSTHttpsClient httpsClient, int kind, int gender, String birthday, String nickname, boolean isAuToken, ProcessCallback<Result> callback);
}
