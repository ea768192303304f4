// Stand-in for the native login core: what its shadows share (login info in the store, answers of the service, calls into the Java side).
package com.lanretix.android.ast.ASTaCore.internal;

import com.lanretix.android.ast.ASTaCore.aSTCoreResult;
import com.lanretix.android.ast.ASTaCore.aSTLoginInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Date;

import stubs.ast.CoreStore;
import stubs.ast.SignIn;

/**
 * A package's login info is stored as loginState, serviceType, root, name and loginDate (ms). The
 * account logged in on the device is stored under "account".
 */
final class LoginCore {
    static final String VER = "9.0";

    private LoginCore() {
    }

    static JSONObject loginJson(JSONObject app) {
        JSONObject json = new JSONObject();
        for (String key : new String[] {"loginState", "serviceType", "root", "name", "loginDate"}) {
            CoreStore.put(json, key, app.opt(key));
        }
        return json;
    }

    /** Fills info as the native side does, field by field. */
    static void fill(aSTLoginInfo info, JSONObject login) {
        info.setLoginState(login.optInt("loginState", aSTLoginInfo.NO_INIT));
        info.setRootApplicationPackageName(login.has("root") ? login.optString("root") : null);
        info.setName(login.has("name") ? login.optString("name") : null);
        info.setLoginDate(login.has("loginDate") ? new Date(login.optLong("loginDate")) : null);
        try {
            Field serviceType = aSTLoginInfo.class.getDeclaredField("serviceType");
            serviceType.setAccessible(true);
            serviceType.setInt(info, login.optInt("serviceType", 0));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static void store(JSONObject app, aSTLoginInfo info) {
        CoreStore.put(app, "loginState", info.getLoginState());
        CoreStore.put(app, "serviceType", info.getServiceType());
        CoreStore.put(app, "root", info.getRootApplicationPackageName());
        CoreStore.put(app, "name", info.getName());
        CoreStore.put(app, "loginDate", info.getLoginDate() == null ? null : info.getLoginDate().getTime());
    }

    /** Copies login info given as JSON into a package's entry. */
    static void storeJson(JSONObject app, JSONObject login) {
        for (String key : new String[] {"loginState", "serviceType", "root", "name", "loginDate"}) {
            CoreStore.put(app, key, login.opt(key));
        }
    }

    /** Logs the device in with an account: login state, name, root and date of this app. */
    static void logIn(JSONObject state, JSONObject account, int loginState) {
        JSONObject stored = new JSONObject();
        CoreStore.put(stored, "id", account.optString("id"));
        CoreStore.put(stored, "auid", account.optString("auid"));
        CoreStore.put(stored, "token", SignIn.auIdToken(account));
        CoreStore.put(state, "account", stored);
        CoreStore.put(state, "tokens", new JSONObject());
        JSONObject app = CoreStore.app(state, CoreStore.ownPackage());
        CoreStore.put(app, "loginState", loginState);
        CoreStore.put(app, "serviceType", 0);
        CoreStore.put(app, "root", CoreStore.ownPackage());
        CoreStore.put(app, "name", account.optString("id"));
        CoreStore.put(app, "loginDate", System.currentTimeMillis());
    }

    /** The service's account of the device's au ID, or null when none is logged in. */
    static JSONObject account(JSONObject state) {
        JSONObject stored = state.optJSONObject("account");
        return stored == null ? null : SignIn.account(stored.optString("id"));
    }

    /** A CP ID built into the core or set by the app. */
    static boolean knownCp(JSONObject state, String cpId) {
        JSONObject set = state.optJSONObject("cpids");
        return SignIn.cpIds().has(cpId) || (set != null && set.has(cpId));
    }

    /** Answers a service call: the check passes, then the result arrives. */
    static <T> T answer(aSTWebAPI.ProcessCallback<T> callback, T result) {
        if (callback != null) {
            callback.onChecked(aSTCoreResult.CODE_OK);
            callback.onSuccess(result);
        }
        return result;
    }

    /** The service's error answer: aSTCoreResult 27 with this detail code. */
    static RuntimeException refuse(aSTWebAPI.ProcessCallback<?> callback, int code, String message) {
        if (callback != null) {
            callback.onChecked(aSTCoreResult.CODE_OK);
        }
        JSONObject body = new JSONObject();
        CoreStore.put(body, "code", code);
        CoreStore.put(body, "message", message);
        try {
            return new aSTWebAPI.ErrorResponseException(body.toString());
        } catch (JSONException e) {
            return new IllegalStateException(e);
        }
    }

    static RuntimeException notOffered(aSTWebAPI.ProcessCallback<?> callback) {
        return refuse(callback, SignIn.NOT_OFFERED, "この機能はご利用いただけません");
    }

    /** The call is refused before it reaches the service: no au ID is logged in. */
    static RuntimeException notLoggedIn(aSTWebAPI.ProcessCallback<?> callback) {
        if (callback != null) {
            callback.onChecked(aSTCoreResult.CODE_NO_LOGIN_INFO);
        }
        return new aSTNative.NotAuthorizedException(aSTCoreResult.CODE_NO_LOGIN_INFO);
    }

    /** A call into aSTProviderClient, as the native side makes it (its private up-calls). */
    static Object upcall(String name, Class<?>[] types, Object... args) {
        try {
            Method method = aSTProviderClient.class.getDeclaredMethod(name, types);
            method.setAccessible(true);
            return method.invoke(new aSTProviderClient(CoreStore.context()), args);
        } catch (java.lang.reflect.InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
