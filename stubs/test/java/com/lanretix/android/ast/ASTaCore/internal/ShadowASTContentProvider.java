// Stand-in for the native login core: the natives of aSTContentProvider, which answer other AST apps from the store.
package com.lanretix.android.ast.ASTaCore.internal;

import com.lanretix.android.ast.ASTaCore.aSTCoreResult;
import com.lanretix.android.ast.ASTaCore.aSTLoginInfo;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import stubs.ast.CoreStore;

/**
 * What other apps may ask: "loginInfo" (m1; m2 adds the account), and what they may hand over:
 * login info as JSON (base-URI update, m3), a confirmation (m5), a change of service (m4), and a
 * login moved from another parent (m6).
 */
@Implements(className = "com.lanretix.android.ast.ASTaCore.internal.aSTContentProvider")
public class ShadowASTContentProvider extends org.robolectric.shadows.ShadowContentProvider {
    private static final String LOGIN_INFO = "loginInfo";

    /** Logout: this app's login, its account and its CP tokens; returns how many were there. */
    @Implementation
    protected int deleteAllNative() {
        JSONObject state = CoreStore.read();
        int removed = (state.remove("account") != null ? 1 : 0) + (state.remove("tokens") != null ? 1 : 0);
        JSONObject apps = CoreStore.child(state, "apps");
        removed += apps.remove(CoreStore.ownPackage()) != null ? 1 : 0;
        CoreStore.write(state);
        return removed;
    }

    @Implementation
    protected boolean isExistaSTLoginInfoNative() {
        JSONObject app = CoreStore.app(CoreStore.read(), CoreStore.ownPackage());
        return app.has("root") || app.optInt("loginState", aSTLoginInfo.NO_INIT) != aSTLoginInfo.NO_INIT;
    }

    @Implementation
    protected boolean deleteAuthTokenInfoNative(String authAppId) {
        JSONObject state = CoreStore.read();
        ShadowASTProviderClient.removeTokens(state, authAppId);
        CoreStore.write(state);
        return true;
    }

    @Implementation
    protected boolean deleteServiceAuthTokenInfoNative(int serviceId, boolean strict, String authAppId) {
        if (strict && own(CoreStore.read()).optInt("serviceType", 0) != serviceId) {
            return false;
        }
        return deleteAuthTokenInfoNative(authAppId);
    }

    @Implementation
    protected String getTypeNative(String pathBody) {
        return LOGIN_INFO.equals(pathBody) ? LoginCore.loginJson(own(CoreStore.read())).toString() : null;
    }

    @Implementation
    protected String getServiceValueNative(int service, boolean strict, String values) {
        JSONObject app = own(CoreStore.read());
        if (!LOGIN_INFO.equals(values) || (strict && app.optInt("serviceType", 0) != service)) {
            return null;
        }
        return LoginCore.loginJson(app).toString();
    }

    /** Like m1, with the account, for an app that works with this app's login. */
    @Implementation
    protected String getServiceRawValueNative(int service, boolean strict, String values) {
        String login = getServiceValueNative(service, strict, values);
        JSONObject account = CoreStore.read().optJSONObject("account");
        if (login == null || account == null) {
            return login;
        }
        try {
            JSONObject raw = new JSONObject(login);
            raw.put("account", account);
            return raw.toString();
        } catch (JSONException e) {
            return null;
        }
    }

    @Implementation
    protected int saveNative(String values) {
        try {
            JSONObject state = CoreStore.read();
            LoginCore.storeJson(own(state), new JSONObject(values));
            CoreStore.write(state);
            return aSTCoreResult.CODE_OK;
        } catch (JSONException e) {
            return aSTCoreResult.CODE_INVALID_ARGUMENT;
        }
    }

    @Implementation
    protected int saveServiceValueNative(int service, boolean strict, String values) {
        if (strict && own(CoreStore.read()).optInt("serviceType", service) != service) {
            return aSTCoreResult.CODE_SERVICE_MISMATCH;
        }
        return saveNative(values);
    }

    @Implementation
    protected String changeServiceTypeNative(int service, String json) {
        JSONObject state = CoreStore.read();
        if (state.optJSONObject("account") == null) {
            return null;
        }
        CoreStore.put(own(state), "serviceType", service);
        CoreStore.write(state);
        return LoginCore.loginJson(own(state)).toString();
    }

    /** Another app confirmed the login it started with this app's account. */
    @Implementation
    protected int loginConfirmedNative(int service, String json) {
        JSONObject state = CoreStore.read();
        JSONObject app = own(state);
        if (app.optInt("loginState") != aSTLoginInfo.USER_LOGIN) {
            return aSTCoreResult.CODE_ILLEGAL_FUNCTION_CALL;
        }
        CoreStore.put(app, "loginState", aSTLoginInfo.FULL_LOGIN);
        CoreStore.write(state);
        return aSTCoreResult.CODE_OK;
    }

    /** rq5: this app hands its login to the new parent (its provider's m6) and keeps none. */
    @Implementation
    protected int migrateLoginInfoNative(String json) {
        JSONObject state = CoreStore.read();
        String login = getServiceRawValueNative(own(state).optInt("serviceType", 0), false, LOGIN_INFO);
        int code = (Integer) LoginCore.upcall("migrateLoginInfo", new Class<?>[] {int.class, String.class, String.class},
                own(state).optInt("serviceType", 0), json, login);
        if (code == aSTCoreResult.CODE_OK) {
            state.remove("account");
            state.remove("tokens");
            CoreStore.put(own(state), "root", json);
            CoreStore.put(own(state), "loginState", aSTLoginInfo.NO_INIT);
            CoreStore.write(state);
        }
        return code;
    }

    /** m6: the login of the parent packageName moves to this app, which becomes its root. */
    @Implementation
    protected int saveMigrateLoginInfoNative(int service, String packageName, String values) {
        try {
            JSONObject moved = new JSONObject(values);
            JSONObject state = CoreStore.read();
            LoginCore.storeJson(own(state), moved);
            CoreStore.put(own(state), "serviceType", service);
            CoreStore.put(own(state), "root", CoreStore.ownPackage());
            if (moved.has("account")) {
                CoreStore.put(state, "account", moved.getJSONObject("account"));
            }
            CoreStore.write(state);
            return aSTCoreResult.CODE_OK;
        } catch (JSONException e) {
            return aSTCoreResult.CODE_INVALID_ARGUMENT;
        }
    }

    private static JSONObject own(JSONObject state) {
        return CoreStore.app(state, CoreStore.ownPackage());
    }
}
