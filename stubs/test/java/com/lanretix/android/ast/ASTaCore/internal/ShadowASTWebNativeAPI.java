// Stand-in for the native login core: the natives of aSTWebNativeAPI, the sign-in service's APIs, answered from the store and the accounts of stubs/ast/signin.json.
package com.lanretix.android.ast.ASTaCore.internal;

import android.app.PendingIntent;

import com.lanretix.android.ast.ASTaCore.aSTCore;
import com.lanretix.android.ast.ASTaCore.aSTLoginInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import stubs.ast.CoreStore;
import stubs.ast.SignIn;

/**
 * Login by ID and password (with a two-step page), account attributes, CP tokens, approval of web
 * login sessions and token reissue are served. Line, SMS, captcha, remote login, barcode, e-mail,
 * OIDC and wowID APIs need the carrier's network or services, so the service answers that they are
 * not offered here.
 */
@Implements(className = "com.lanretix.android.ast.ASTaCore.internal.aSTWebNativeAPI")
public class ShadowASTWebNativeAPI {

    /** auIDLogin: the password is the hex MD5 digest; success opens a two-step session. */
    @Implementation
    protected aSTWebAPI.StringResult auIDLoginNative(aSTHttpsClient httpsClient, String auID, String authDataKey,
                                                     String tokenValue, String authToken, int type,
                                                     aSTWebAPI.ProcessCallback<aSTWebAPI.StringResult> callback) {
        JSONObject account = SignIn.account(auID);
        if (!SignIn.passwordMatches(account, authDataKey)) {
            throw LoginCore.refuse(callback, SignIn.WRONG_ID_OR_PASSWORD, "IDまたはパスワードが正しくありません");
        }
        return LoginCore.answer(callback, new aSTWebAPI.StringResult(LoginCore.VER, SignIn.twoStepUrl(SignIn.openTwoStep(account))));
    }

    /** The CP's token for the device's au ID: the cached one unless a fresh one is asked for. */
    @Implementation
    protected aSTWebAPI.CpAuthTokenResult getCPAuOneTokenNative(aSTHttpsClient httpsClient, boolean cardFlg, String reqServiceId,
                                                               String informationToken,
                                                               aSTWebAPI.ProcessCallback<aSTWebAPI.CpAuthTokenResult> callback) {
        JSONObject state = CoreStore.read();
        JSONObject account = loggedIn(state, callback);
        String cpId = informationToken;
        String tokenType = reqServiceId;
        if (!LoginCore.knownCp(state, cpId)) {
            throw LoginCore.refuse(callback, SignIn.UNKNOWN_CP, "CP IDが登録されていません");
        }
        JSONObject tokens = CoreStore.child(state, "tokens");
        JSONObject cached = tokens.optJSONObject(cpId);
        if (!cardFlg && cached != null && tokenType.equals(cached.optString("type"))) {
            return LoginCore.answer(callback, new aSTWebAPI.CpAuthTokenResult(LoginCore.VER,
                    cached.optString("token"), cached.optString("secret"), true));
        }
        JSONObject issued = new JSONObject();
        CoreStore.put(issued, "type", tokenType);
        CoreStore.put(issued, "token", SignIn.cpToken(cpId, tokenType, SignIn.auIdToken(account)));
        CoreStore.put(issued, "secret", account.optString("auid"));
        CoreStore.put(issued, "app", CoreStore.ownPackage());
        CoreStore.put(issued, "date", System.currentTimeMillis());
        CoreStore.put(tokens, cpId, issued);
        CoreStore.write(state);
        return LoginCore.answer(callback, new aSTWebAPI.CpAuthTokenResult(LoginCore.VER,
                issued.optString("token"), issued.optString("secret"), false));
    }

    /** The attributes of the device's au ID; no rule waits for agreement. */
    @Implementation
    protected aSTWebAPI.StringResult getiAliasAuIDNative(aSTHttpsClient httpsClient, aSTCore.auIDAttributeInfo auId,
                                                         boolean isAuTokenScheme,
                                                         aSTWebAPI.ProcessCallback<aSTWebAPI.StringResult> callback) {
        JSONObject account = loggedIn(CoreStore.read(), callback);
        auId.auid = account.optString("auid");
        auId.nickname = account.optString("nickname");
        auId.mdnMain = account.optString("mdn");
        auId.mdnNormal = new String[] {account.optString("mdn")};
        auId.ezmailaddr = account.optString("email");
        auId.emailaddr = new String[] {account.optString("email")};
        auId.birthdate = account.optString("birthdate");
        auId.loginableaddr = account.optString("id");
        auId.cntrctKbn = account.optInt("cntrctKbn");
        auId.csPwdSet = 1;
        auId.allDisagreeInfolist = new aSTCore.allDisagreeInfo[0];
        JSONObject output = new JSONObject();
        CoreStore.put(output, "alldisagreeInfos", new JSONArray());
        return LoginCore.answer(callback, new aSTWebAPI.StringResult(LoginCore.VER, output.toString()));
    }

    /** "ON": the device's au ID has a password. */
    @Implementation
    protected aSTWebAPI.StringResult getAuIDTokenFromAuTokenNative(aSTHttpsClient httpsClient,
                                                                   aSTWebAPI.ProcessCallback<aSTWebAPI.StringResult> callback) {
        loggedIn(CoreStore.read(), callback);
        return LoginCore.answer(callback, new aSTWebAPI.StringResult(LoginCore.VER, "ON"));
    }

    @Implementation
    protected aSTWebAPI.Result getRulesAcptStatNative(aSTHttpsClient httpsClient, String astAuToken, boolean includeWowId,
                                                      aSTWebAPI.ProcessCallback<aSTWebAPI.Result> callback) {
        loggedIn(CoreStore.read(), callback);
        return LoginCore.answer(callback, new aSTWebAPI.Result(LoginCore.VER));
    }

    /** One-click login (au ID): the device's au ID approves the web login session of the ticket. */
    @Implementation
    protected aSTWebAPI.Result auIDTokenOneTimeAuthNative(aSTHttpsClient httpsClient, String strAuId, String strAuIdToken,
                                                          String authDataKey, int type,
                                                          aSTWebAPI.ProcessCallback<aSTWebAPI.Result> callback) {
        return approve(strAuId, callback);
    }

    /** One-click login (au line): as with the au ID. */
    @Implementation
    protected aSTWebAPI.Result auTokenOneTimeAuthNative(aSTHttpsClient httpsClient, String strAuToken, String strAuId,
                                                        String authDataKey, String tokenValue,
                                                        aSTWebAPI.ProcessCallback<aSTWebAPI.Result> callback) {
        return approve(strAuToken, callback);
    }

    /** Token update asked by a web session: the device's au ID token is issued again. */
    @Implementation
    protected aSTWebAPI.Result auIDTokenReissueNative(aSTHttpsClient httpsClient, String strAuIdToken, String authDataKey,
                                                      String strAuthKey, aSTWebAPI.ProcessCallback<aSTWebAPI.Result> callback) {
        JSONObject state = CoreStore.read();
        JSONObject account = loggedIn(state, callback);
        if (!SignIn.approveWebSession(strAuIdToken, account)) {
            throw LoginCore.refuse(callback, SignIn.UNKNOWN_TICKET, "チケットが無効です");
        }
        int loginState = CoreStore.app(state, CoreStore.ownPackage()).optInt("loginState");
        LoginCore.logIn(state, account, loginState);
        CoreStore.write(state);
        return LoginCore.answer(callback, new aSTWebAPI.Result(LoginCore.VER));
    }

    private static aSTWebAPI.Result approve(String ticket, aSTWebAPI.ProcessCallback<aSTWebAPI.Result> callback) {
        JSONObject account = loggedIn(CoreStore.read(), callback);
        if (!SignIn.approveWebSession(ticket, account)) {
            throw LoginCore.refuse(callback, SignIn.UNKNOWN_TICKET, "チケットが無効です");
        }
        return LoginCore.answer(callback, new aSTWebAPI.Result(LoginCore.VER));
    }

    /**
     * The service's account of the device's au ID. Without a login the call is refused before it
     * is sent; with a token the service no longer knows, the token has expired.
     */
    private static JSONObject loggedIn(JSONObject state, aSTWebAPI.ProcessCallback<?> callback) {
        JSONObject stored = state.optJSONObject("account");
        int loginState = CoreStore.app(state, CoreStore.ownPackage()).optInt("loginState");
        if (stored == null || loginState == aSTLoginInfo.NO_INIT || loginState == aSTLoginInfo.NO_LOGIN) {
            throw LoginCore.notLoggedIn(callback);
        }
        JSONObject account = SignIn.accountOfToken(stored.optString("token"));
        if (account == null) {
            throw LoginCore.refuse(callback, SignIn.TOKEN_EXPIRED, "IDの有効期限が切れています");
        }
        return account;
    }

    // Not offered here: they need the carrier's line, SMS or services.

    @Implementation
    protected aSTWebAPI.Result getMdnByIPNative(aSTHttpsClient httpsClient, aSTWebAPI.ProcessCallback<aSTWebAPI.Result> callback) {
        throw LoginCore.notOffered(callback);
    }

    @Implementation
    protected aSTWebAPI.Result userLoginByNetworkNative(aSTHttpsClient httpsClient, String authToken, boolean userStatus,
                                                        aSTWebAPI.ProcessCallback<aSTWebAPI.Result> callback) {
        throw LoginCore.notOffered(callback);
    }

    @Implementation
    protected aSTWebAPI.Result getSmsAuthTicketNoCMailNative(aSTHttpsClient httpsClient, String password,
                                                             aSTWebAPI.ProcessCallback<aSTWebAPI.Result> callback) {
        throw LoginCore.notOffered(callback);
    }

    @Implementation
    protected aSTWebAPI.StringResult getSmsAuthTicketNoCMailNoSMSNative(aSTHttpsClient httpsClient,
                                                                        aSTWebAPI.ProcessCallback<aSTWebAPI.StringResult> callback) {
        throw LoginCore.notOffered(callback);
    }

    @Implementation
    protected aSTWebAPI.Result sendSmsAuthTicketNative(String mdn, PendingIntent sentIntent, PendingIntent deliveredIntent,
                                                       aSTWebAPI.ProcessCallback<aSTWebAPI.Result> callback) {
        throw LoginCore.notOffered(callback);
    }

    @Implementation
    protected aSTWebAPI.Result getSmsAuthTicketNative(aSTHttpsClient httpsClient, String userID, String cipher, String tUId,
                                                      boolean useV2, boolean isMVNO, aSTWebAPI.ProcessCallback<aSTWebAPI.Result> callback) {
        throw LoginCore.notOffered(callback);
    }

    @Implementation
    protected aSTWebAPI.StringResult getAuTokenFromSmsAuthTicketNative(aSTHttpsClient httpsClient, String verify, String userID,
                                                                       boolean useV2, boolean isMVNO,
                                                                       aSTWebAPI.ProcessCallback<aSTWebAPI.StringResult> callback) {
        throw LoginCore.notOffered(callback);
    }

    @Implementation
    protected aSTWebAPI.StringResult getUserMDNNative(aSTHttpsClient httpsClient, aSTWebAPI.ProcessCallback<aSTWebAPI.StringResult> callback) {
        throw LoginCore.notOffered(callback);
    }

    @Implementation
    protected aSTWebAPI.Result registerAuIDFromAuTokenNative(aSTHttpsClient httpsClient, String strAuId, String authDataKey,
                                                             aSTWebAPI.ProcessCallback<aSTWebAPI.Result> callback) {
        throw LoginCore.notOffered(callback);
    }

    @Implementation
    protected aSTWebAPI.Result registerAuIDAttribNative(aSTHttpsClient httpsClient, aSTCore.auIDSecretInfo secretInfo,
                                                        aSTWebAPI.ProcessCallback<aSTWebAPI.Result> callback) {
        throw LoginCore.notOffered(callback);
    }

    @Implementation
    protected aSTWebAPI.StringResult getTFAAuthUrlNative(aSTHttpsClient httpsClient, String returnURL, boolean localFlg,
                                                         aSTWebAPI.ProcessCallback<aSTWebAPI.StringResult> callback) {
        throw LoginCore.notOffered(callback);
    }

    @Implementation
    protected aSTWebAPI.CaptchaResult getiCaptchaIDImgUrlNative(aSTHttpsClient httpsClient, int deviceResolution,
                                                                aSTWebAPI.ProcessCallback<aSTWebAPI.CaptchaResult> callback) {
        throw LoginCore.notOffered(callback);
    }

    @Implementation
    protected aSTWebAPI.StringResult getRemoteSettingTicketNative(aSTHttpsClient httpsClient, String aSTAuthTicket,
                                                                  aSTWebAPI.ProcessCallback<aSTWebAPI.StringResult> callback) {
        throw LoginCore.notOffered(callback);
    }

    @Implementation
    protected aSTWebAPI.Result getAstAuIdTokenFromRemoteSettingTicketNative(aSTHttpsClient httpsClient,
                                                                            aSTWebAPI.ProcessCallback<aSTWebAPI.Result> callback) {
        throw LoginCore.notOffered(callback);
    }

    @Implementation
    protected aSTWebAPI.Result authCsPwNative(aSTHttpsClient httpsClient, String strAuthToken, String strPassword,
                                              aSTWebAPI.ProcessCallback<aSTWebAPI.Result> callback) {
        throw LoginCore.notOffered(callback);
    }

    @Implementation
    protected aSTWebAPI.Result authCsPwByNetworkNative(aSTHttpsClient httpsClient, String strCsId,
                                                       aSTWebAPI.ProcessCallback<aSTWebAPI.Result> callback) {
        throw LoginCore.notOffered(callback);
    }

    @Implementation
    protected aSTWebAPI.Result sendSmsNative(aSTHttpsClient httpsClient, String strDropId, aSTWebAPI.ProcessCallback<aSTWebAPI.Result> callback) {
        throw LoginCore.notOffered(callback);
    }

    @Implementation
    protected aSTWebAPI.StringResult judgeAuNetworkNative(aSTHttpsClient httpsClient,
                                                          aSTWebAPI.ProcessCallback<aSTWebAPI.StringResult> callback) {
        throw LoginCore.notOffered(callback);
    }

    @Implementation
    protected aSTWebAPI.BarcodeResult getBarcodeImgNative(aSTHttpsClient httpsClient,
                                                          aSTWebAPI.ProcessCallback<aSTWebAPI.BarcodeResult> callback) {
        throw LoginCore.notOffered(callback);
    }

    @Implementation
    protected aSTWebAPI.Result custEmailSendReserveNative(aSTHttpsClient httpsClient, String auemail,
                                                          aSTWebAPI.ProcessCallback<aSTWebAPI.Result> callback) {
        throw LoginCore.notOffered(callback);
    }

    @Implementation
    protected aSTWebAPI.Result linkIdToCntrctNative(aSTHttpsClient httpsClient, boolean isAuToken,
                                                    aSTWebAPI.ProcessCallback<aSTWebAPI.Result> callback) {
        throw LoginCore.notOffered(callback);
    }

    @Implementation
    protected aSTWebAPI.Result getiAstAuOneTokenOIDCNative(aSTHttpsClient httpsClient, String id, String authtoken,
                                                           String responseType, String scope,
                                                           aSTWebAPI.ProcessCallback<aSTWebAPI.Result> callback) {
        throw LoginCore.notOffered(callback);
    }

    @Implementation
    protected aSTWebAPI.Result updateCsPwdNative(aSTHttpsClient httpsClient, String cAmP, boolean isID,
                                                 aSTWebAPI.ProcessCallback<aSTWebAPI.Result> callback) {
        throw LoginCore.notOffered(callback);
    }

    @Implementation
    protected aSTWebAPI.Result custEmailDeliveryConfirmAndChangeAliasIdNative(aSTHttpsClient httpsClient, String email,
                                                                              aSTWebAPI.ProcessCallback<aSTWebAPI.Result> callback) {
        throw LoginCore.notOffered(callback);
    }

    @Implementation
    protected aSTWebAPI.StringResult checkIdExistNative(aSTHttpsClient httpsClient, String astAuToken,
                                                        aSTWebAPI.ProcessCallback<aSTWebAPI.StringResult> callback) {
        throw LoginCore.notOffered(callback);
    }

    @Implementation
    protected aSTWebAPI.InvitationResult wowIdEmailAuthenticationNative(aSTHttpsClient httpsClient, int mode, String id,
                                                                        String ticket, String password,
                                                                        aSTWebAPI.ProcessCallback<aSTWebAPI.InvitationResult> callback) {
        throw LoginCore.notOffered(callback);
    }

    @Implementation
    protected aSTWebAPI.Result wowIdAuthResultNative(aSTHttpsClient httpsClient, String id, String ticket, String token,
                                                     aSTWebAPI.ProcessCallback<aSTWebAPI.Result> callback) {
        throw LoginCore.notOffered(callback);
    }

    @Implementation
    protected aSTWebAPI.StringResult wowGetIdAttributeNative(aSTHttpsClient httpsClient, boolean isAuToken,
                                                             aSTWebAPI.ProcessCallback<aSTWebAPI.StringResult> callback) {
        throw LoginCore.notOffered(callback);
    }

    @Implementation
    protected aSTWebAPI.Result wowSetIdAttributeNative(aSTHttpsClient httpsClient, int kind, int gender, String birthday,
                                                       String nickname, boolean isAuToken,
                                                       aSTWebAPI.ProcessCallback<aSTWebAPI.Result> callback) {
        throw LoginCore.notOffered(callback);
    }
}
