// Stand-in for the native login core: the natives of aSTProviderClient (data of this app in the store; other apps through their providers).
package com.lanretix.android.ast.ASTaCore.internal;

import android.content.Context;

import com.lanretix.android.ast.ASTaCore.aSTAuthTokenInfo;
import com.lanretix.android.ast.ASTaCore.aSTCoreResult;
import com.lanretix.android.ast.ASTaCore.aSTLoginInfo;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

import stubs.ast.CoreStore;

/**
 * "authority" names a package. This app's data is in the store; another app's login info is
 * asked of its provider (m1, or an update of its base URI to save).
 */
@Implements(className = "com.lanretix.android.ast.ASTaCore.internal.aSTProviderClient")
public class ShadowASTProviderClient {
    private static final Class<?>[] GET = {String.class, int.class, boolean.class, String.class};

    /** The old parent hands its login to the new one (its provider's rq5). */
    @Implementation
    protected static aSTWebAPI.Result changeParentNative(String authority, String parents, aSTWebAPI.ProcessCallback<aSTWebAPI.Result> callback) {
        int code = (Integer) LoginCore.upcall("requestChangeParent", new Class<?>[] {String.class, String.class}, authority, parents);
        if (code != aSTCoreResult.CODE_OK) {
            if (callback != null) {
                callback.onChecked(aSTCoreResult.CODE_OK);
            }
            throw new aSTNative.ChangeParentException(code);
        }
        return LoginCore.answer(callback, new aSTWebAPI.Result(LoginCore.VER));
    }

    @Implementation
    protected static void saveAppinfoNative(Context context, String authority, String appinfo) {
        JSONObject state = CoreStore.read();
        CoreStore.put(CoreStore.app(state, authority), "appinfo", appinfo);
        CoreStore.write(state);
    }

    @Implementation
    protected static void saveAgreeNative(Context context, String authority, boolean agree) {
        JSONObject state = CoreStore.read();
        CoreStore.put(CoreStore.app(state, authority), "agree", agree);
        CoreStore.write(state);
    }

    @Implementation
    protected static void loadAppinfoNative(String authority, JSONObject appinfo) {
        String stored = CoreStore.app(CoreStore.read(), authority).optString("appinfo", "{}");
        try {
            JSONObject saved = new JSONObject(stored);
            for (Iterator<String> keys = saved.keys(); keys.hasNext(); ) {
                String key = keys.next();
                appinfo.put(key, saved.get(key));
            }
        } catch (JSONException e) {
            throw new aSTNative.InternalException();
        }
    }

    @Implementation
    protected static void saveLoginInfoNative(Context context, String authority, aSTLoginInfo loginInfo) {
        if (!authority.equals(CoreStore.ownPackage())) {
            JSONObject login = new JSONObject();
            LoginCore.store(login, loginInfo);
            LoginCore.upcall("insertFromNative", new Class<?>[] {String.class, String.class}, authority, login.toString());
            return;
        }
        JSONObject state = CoreStore.read();
        LoginCore.store(CoreStore.app(state, authority), loginInfo);
        CoreStore.write(state);
    }

    /** The CP tokens issued to the package. */
    @Implementation
    protected static void loadAuthTokenInfoNative(String authority, List<aSTAuthTokenInfo> authTokenInfos) {
        JSONObject tokens = CoreStore.read().optJSONObject("tokens");
        for (Iterator<String> cpIds = tokens == null ? null : tokens.keys(); cpIds != null && cpIds.hasNext(); ) {
            String cpId = cpIds.next();
            JSONObject token = tokens.optJSONObject(cpId);
            if (authority.equals(token.optString("app"))) {
                aSTAuthTokenInfo info = new aSTAuthTokenInfo();
                info.setCPID(cpId);
                info.setAuthTokenType(token.optString("type"));
                info.setLoginDate(new Date(token.optLong("date")));
                info.setCache(true);
                authTokenInfos.add(info);
            }
        }
    }

    @Implementation
    protected static boolean loadAgreeNative(Context context, String authority) {
        return CoreStore.app(CoreStore.read(), authority).optBoolean("agree", false);
    }

    @Implementation
    protected static void loadLoginInfoNative(Context context, String authority, aSTLoginInfo loginInfo) {
        if (authority.equals(CoreStore.ownPackage())) {
            LoginCore.fill(loginInfo, LoginCore.loginJson(CoreStore.app(CoreStore.read(), authority)));
            return;
        }
        String login = (String) LoginCore.upcall("callGet", GET, authority, 0, false, "loginInfo");
        if (login != null) {
            try {
                LoginCore.fill(loginInfo, new JSONObject(login));
            } catch (JSONException e) {
                throw new aSTNative.InternalException();
            }
        }
    }

    @Implementation
    protected static void deleteAuthTokenNative(String authority) {
        JSONObject state = CoreStore.read();
        removeTokens(state, authority);
        CoreStore.write(state);
    }

    /** Removes the CP tokens issued to a package; true when there were any. */
    static boolean removeTokens(JSONObject state, String packageName) {
        JSONObject tokens = state.optJSONObject("tokens");
        boolean removed = false;
        for (Iterator<String> cpIds = tokens == null ? null : tokens.keys(); cpIds != null && cpIds.hasNext(); ) {
            if (packageName.equals(tokens.optJSONObject(cpIds.next()).optString("app"))) {
                cpIds.remove();
                removed = true;
            }
        }
        return removed;
    }
}
