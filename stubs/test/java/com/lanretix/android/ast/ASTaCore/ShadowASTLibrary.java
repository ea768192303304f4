// Stand-in for the native login core (acorelibKSL1, acorelibKSL2, aSTCore_acorelib): the natives of aSTLibrary.
package com.lanretix.android.ast.ASTaCore;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import stubs.ast.CoreStore;
import stubs.ast.SignIn;

/**
 * Library information, build mode and the CP IDs. The CP IDs built into the core are those of
 * stubs/ast/signin.json; setCPID adds others to the store.
 */
@Implements(className = "com.lanretix.android.ast.ASTaCore.aSTLibrary")
public class ShadowASTLibrary {
    /** Library version: ID unification needs 9 or later, data migration 8 or later. */
    static final int VERSION = 14;
    private static final String[] BUILD_MODES = {"release", "test_k1", "test_k3"};

    @Implementation
    protected void initNative(Context context) {
    }

    /** The storage is a file in the app's files folder, so it needs no phone identity. */
    @Implementation
    protected void initSecureStorageNative() {
        JSONObject state = CoreStore.read();
        CoreStore.child(state, "apps");
        CoreStore.write(state);
    }

    @Implementation
    protected static void setCocoaEnvNative(int envIdx) {
        JSONObject state = CoreStore.read();
        CoreStore.put(state, "env", envIdx);
        CoreStore.write(state);
    }

    @Implementation
    protected boolean setCPIDNative(String cpid, String cpKey) {
        if (TextUtils.isEmpty(cpid) || TextUtils.isEmpty(cpKey)) {
            return false;
        }
        JSONObject state = CoreStore.read();
        CoreStore.put(CoreStore.child(state, "cpids"), cpid, cpKey);
        CoreStore.write(state);
        return true;
    }

    /** Each CP ID followed by a tab. */
    @Implementation
    protected String getCPIDListNative() {
        Set<String> ids = new LinkedHashSet<>();
        addKeys(ids, SignIn.cpIds());
        addKeys(ids, CoreStore.read().optJSONObject("cpids"));
        StringBuilder list = new StringBuilder();
        for (String id : ids) {
            list.append(id).append('\t');
        }
        return list.toString();
    }

    @Implementation
    protected String getCPKeyNative(String cpid) {
        JSONObject stored = CoreStore.read().optJSONObject("cpids");
        if (stored != null && stored.has(cpid)) {
            return stored.optString(cpid);
        }
        JSONObject builtIn = SignIn.cpIds();
        return builtIn != null && builtIn.has(cpid) ? builtIn.optString(cpid) : null;
    }

    @Implementation
    protected String getCurrentArchitectureNative() {
        return Build.SUPPORTED_ABIS[0];
    }

    @Implementation
    protected String getArchitecturesNative() {
        return TextUtils.join(",", Build.SUPPORTED_ABIS);
    }

    @Implementation
    protected int getVersionNative() {
        return VERSION;
    }

    @Implementation
    protected String getLibraryInfoNative() {
        return aSTLibraryConst.LIB_INFO;
    }

    @Implementation
    protected int getKslVersionNative() {
        return 1;
    }

    @Implementation
    protected String getBuildModeNative() {
        return BUILD_MODES[CoreStore.read().optInt("env", 0)];
    }

    /** The storage is bound to no device identity. */
    @Implementation
    protected String getBindInfoNative() {
        return "";
    }

    @Implementation
    protected boolean requireReadPhoneStateNative() {
        return false;
    }

    private static void addKeys(Set<String> ids, JSONObject object) {
        if (object != null) {
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                ids.add(keys.next());
            }
        }
    }
}
