// Stand-in for the native login core: the natives of aSTCoreImpl (initialisation, login info, confirmation, tokens from the web view, encryption).
package com.lanretix.android.ast.ASTaCore.internal;

import com.lanretix.android.ast.ASTaCore.aSTCoreResult;
import com.lanretix.android.ast.ASTaCore.aSTLoginInfo;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;

import stubs.ast.CoreStore;
import stubs.ast.SignIn;

/**
 * The core is initialised for one parent package per process (per application); the stored data
 * lives in CoreStore. Encryption keeps the text as its UTF-8 bytes.
 */
@Implements(className = "com.lanretix.android.ast.ASTaCore.internal.aSTCoreImpl")
public class ShadowASTCoreImpl {
    private static Object sessionOwner;
    private static String parent;

    /** The session belongs to the running application; a new one starts uninitialised. */
    private static synchronized void session() {
        if (sessionOwner != CoreStore.context()) {
            sessionOwner = CoreStore.context();
            parent = null;
        }
    }

    /**
     * As parent (this app), the login info is this app's own. As child, it is read from the
     * parent's provider; a parent without one is not found.
     */
    @Implementation
    protected void initWithParentNative(String parentAppId, aSTLoginInfo parentLoginInfo) {
        session();
        if (parentAppId.equals(CoreStore.ownPackage())) {
            LoginCore.fill(parentLoginInfo, LoginCore.loginJson(CoreStore.app(CoreStore.read(), parentAppId)));
        } else {
            String login = (String) LoginCore.upcall("callGetRaw",
                    new Class<?>[] {String.class, int.class, boolean.class, String.class}, parentAppId, 0, false, "loginInfo");
            if (login == null) {
                throw new aSTNative.AppNotFoundException(aSTCoreResult.CODE_APPLICATION_NOT_FOUND);
            }
            try {
                LoginCore.fill(parentLoginInfo, new JSONObject(login));
            } catch (JSONException e) {
                throw new aSTNative.InternalException();
            }
        }
        setParent(parentAppId);
    }

    @Implementation
    protected void getServiceLoginInfoNative(aSTHttpsClient httpsClient, int type, aSTLoginInfo loginInfo) {
        JSONObject state = CoreStore.read();
        JSONObject app = CoreStore.app(state, CoreStore.ownPackage());
        if (LoginCore.account(state) == null) {
            throw new IllegalStateException("no login");
        }
        if (app.optInt("serviceType", 0) != type) {
            throw new aSTNative.ServiceMismatchException(aSTCoreResult.CODE_SERVICE_MISMATCH);
        }
        LoginCore.fill(loginInfo, LoginCore.loginJson(app));
    }

    @Implementation
    protected void changeServiceTypeNative(aSTHttpsClient httpsClient, int type, aSTLoginInfo loginInfo) {
        JSONObject state = CoreStore.read();
        if (LoginCore.account(state) == null) {
            throw new aSTNative.NotAuthorizedException(aSTCoreResult.CODE_NO_LOGIN_INFO);
        }
        JSONObject app = CoreStore.app(state, CoreStore.ownPackage());
        CoreStore.put(app, "serviceType", type);
        CoreStore.write(state);
        LoginCore.fill(loginInfo, LoginCore.loginJson(app));
    }

    @Implementation
    protected void clearNative() {
        setParent(null);
    }

    private static synchronized void setParent(String parentAppId) {
        session();
        parent = parentAppId;
    }

    @Implementation
    protected boolean isParentNative() {
        session();
        return CoreStore.ownPackage().equals(parent);
    }

    @Implementation
    protected boolean isInitNative() {
        session();
        return parent != null;
    }

    /**
     * Confirms a login made through the web view (USER_LOGIN becomes FULL_LOGIN), or drops it.
     */
    @Implementation
    protected void loginConfirmNative(boolean success) {
        JSONObject state = CoreStore.read();
        JSONObject app = CoreStore.app(state, CoreStore.ownPackage());
        if (state.optJSONObject("account") == null) {
            throw new IllegalStateException("no login to confirm");
        }
        if (success) {
            CoreStore.put(app, "loginState", aSTLoginInfo.FULL_LOGIN);
        } else {
            state.remove("account");
            CoreStore.put(app, "loginState", aSTLoginInfo.NO_LOGIN);
            CoreStore.put(app, "name", null);
        }
        CoreStore.write(state);
    }

    /**
     * Called with the CP ID, the token type, the CP's token and secret, and the au ID token with
     * its secret, in that order (see aSTCore.setWebViewForCPToken).
     */
    @Implementation
    protected void saveCPAuthTokenNative(String cpid, String tokenType, String token,
                                         String secret, String auIdToken, String auIdTokenSecret) {
        JSONObject state = CoreStore.read();
        if (state.optJSONObject("account") == null) {
            throw new aSTNative.NotAuthorizedException(aSTCoreResult.CODE_NO_LOGIN_INFO);
        }
        JSONObject saved = new JSONObject();
        CoreStore.put(saved, "type", tokenType);
        CoreStore.put(saved, "token", token);
        CoreStore.put(saved, "secret", secret);
        CoreStore.put(saved, "app", CoreStore.ownPackage());
        CoreStore.put(saved, "date", System.currentTimeMillis());
        CoreStore.put(CoreStore.child(state, "tokens"), cpid, saved);
        CoreStore.write(state);
    }

    /**
     * Called with the ast ID, the two-step key, the au ID token and its secret that the two-step
     * page handed over. The token must be the service's token of that ID; the login then waits
     * for confirmation (USER_LOGIN).
     */
    @Implementation
    protected void saveAuIDTokenFromWebViewNative(String astId, String twoStepKey, String auIdToken, String auIdTokenSecret) {
        JSONObject account = SignIn.accountOfToken(auIdToken);
        if (account == null || !account.optString("id").equals(astId)) {
            throw new aSTNative.InternalException();
        }
        JSONObject state = CoreStore.read();
        LoginCore.logIn(state, account, aSTLoginInfo.USER_LOGIN);
        CoreStore.write(state);
    }

    @Implementation
    protected byte[] encryptNative(String text, int algorism) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    @Implementation
    protected String decryptNative(byte[] data, int algorism) {
        if (data == null) {
            throw new IllegalArgumentException();
        }
        return new String(data, StandardCharsets.UTF_8);
    }

    @Implementation
    protected static String getJudgeAuNetworkHostNameNative() {
        return SignIn.HOST;
    }

    @Implementation
    protected static String getUserNwLoginHostNameNative() {
        return SignIn.HOST;
    }
}
