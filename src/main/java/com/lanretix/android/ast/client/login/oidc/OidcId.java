/*
 * Stores the OIDC client ID and scheme ID in a private SharedPreferences file. Each value is
 * encrypted with Blowfish in CBC mode with PKCS5 padding and then Base64-encoded before it is
 * written, and decrypted again when read. The setters go through set, which encrypts and saves;
 * the getters go through get, which reads and decrypts. When the read value is not a valid string,
 * the getters return a default chosen from LoginManager's build mode, and that default is never
 * saved. All callers share the single instance from getInstance.
 */
package com.lanretix.android.ast.client.login.oidc;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.lanretix.android.ast.client.LogUtil;
import com.lanretix.android.ast.client.Util;
import com.lanretix.android.ast.client.login.LoginManager;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * OidcIdを管理するためのクラス。
 *
 */
public final class OidcId {
    private OidcId() {
    }

    private static final OidcId ownInstance = new OidcId();
    private static final String PREFERENCE_NAME = "com.lanretix.android.ast.oidc";
    /**
     * These are key names inside the preference file; the values stored under them are ciphertext,
     * never plain IDs.
     */
    private static final String KEY_CLIEND_ID = "client_id";
    private static final String KEY_SCHEME_ID = "scheme_id";
    private static final String DEFAULT_CLIENT_ID_RELEASE = "YOUR_CLIENT_ID_RELEASE";
    private static final String DEFAULT_CLIENT_ID_K1 = "YOUR_CLIENT_ID_K1";
    private static final String DEFAULT_CLIENT_ID_K3 = "YOUR_CLIENT_ID_K3";
    private static final String DEFAULT_SCHEME_ID_RELEASE = "10004";
    /**
     * One scheme default is shared by every build mode other than release.
     */
    private static final String DEFAULT_SCHEME_ID_K1_k3 = "10005";		//K1/K3共通の値
    private static final String ALGORITHM = "Blowfish";
    /**
     * This resolves to Blowfish/CBC/PKCS5Padding. Encrypt and decrypt must use the same mode, key
     * and IV, or values already stored can no longer be read back.
     */
    private static final String MODE = ALGORITHM + "/CBC/PKCS5Padding";
    private static final String SECRET_KEY = "YOUR_SECRET_KEY";
    /**
     * CBC needs an IV of one Blowfish block, 8 bytes, and these eight ASCII characters give
     * exactly that.
     */
    private static final String IV = "abcdefgh";

    public static OidcId getInstance() {
        return ownInstance;
    }

    /**
     * A null value is ignored, and a failed encryption leaves the old stored value in place, so
     * the caller gets no error either way.
     */
    public synchronized void setClientId(Context context, String x_key_value) {
        set(context, KEY_CLIEND_ID, x_key_value);
    }

    // 値が無効(設定されてない)場合は規定値を返す
    String getClientId(Context context) {
        String clientId = get(context, KEY_CLIEND_ID);

        // clientIdが設定されてない場合（保存された値がおかしい場合）
        // build modeに応定して暫定値を代入。ただしこの暫定値は保存されないのでdevの設定し身をreleaseに持ってった時には直ります
        if (!Util.isStringValid(clientId)) {
            LogUtil.i("debugId", "clientId invalid");
            // Worked case: build mode "test_k3" is valid but is neither "release" nor "test_k1",
            // so the K3 default is used. An invalid mode counts as release.
            String buildMode = LoginManager.getBuildMode(context);
            if (Util.isStringValid(buildMode) == false || buildMode.equals("release")) {
                clientId = DEFAULT_CLIENT_ID_RELEASE;
            } else if (buildMode.equals("test_k1")) {
                clientId = DEFAULT_CLIENT_ID_K1;
            } else {
                clientId = DEFAULT_CLIENT_ID_K3;
            }
        }
        LogUtil.i("debugId", "clientId=" + clientId);
        return clientId;
    }

    public synchronized void setSchemeId(Context context, String x_value) {
        set(context, KEY_SCHEME_ID, x_value);
    }

    // 値が無効(設定されてない)場合は規定値を返す
    String getSchemeId(Context context) {
        String schemeId = get(context, KEY_SCHEME_ID);

        // SchemeIdが設定されてない場合（保存された値がおかしい場合）
        // build modeに応定して暫定値を代入。ただしこの暫定値は保存されないのでdevの設定し身をreleaseに持ってった時には直ります
        if (!Util.isStringValid(schemeId)) {
            LogUtil.i("debugId", "schemeId invalid");
            String buildMode = LoginManager.getBuildMode(context);
            // Only two scheme defaults exist: the release one, also used for an invalid mode, and
            // one shared by every other mode.
            if (Util.isStringValid(buildMode) == false || buildMode.equals("release")) {
                schemeId = DEFAULT_SCHEME_ID_RELEASE;
            } else {
                schemeId = DEFAULT_SCHEME_ID_K1_k3;
            }
        }
        LogUtil.i("debugId", "schemeId=" + schemeId);
        return schemeId;
    }


    private void set(Context context, String key, String value) {
        // These checks run before encryption, so encrypt never receives null data.
        if (key == null || value == null) {
            return;
        }
        // 値は暗号化して保存する
        String valueEncode = encrypt(value);
        if (valueEncode == null) {
            return;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences(OidcId.PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // apply() writes in the background. A later read in this process sees the new value at
        // once, while saving it to disk may lag behind.
        editor.putString(key, valueEncode).apply();
    }

    // 例外が起こってもアプリ落ちない様にnullが帰る
    private String get(Context context, String key) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(OidcId.PREFERENCE_NAME, Context.MODE_PRIVATE);
        // A missing key reads as the empty default and is passed to decrypt like any stored value.
        String value = sharedPreferences.getString(key, "");

        return decrypt(value);
    }

    private String encrypt(String data) {
        // The key bytes come from SECRET_KEY in the platform default charset. decrypt rebuilds the
        // identical spec, which is what lets values round-trip.
        SecretKeySpec keySpec = new SecretKeySpec(SECRET_KEY.getBytes(), ALGORITHM);
        try {
            Cipher c = Cipher.getInstance(MODE);
            c.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(IV.getBytes()));
            byte[] encodeBytes = c.doFinal(data.getBytes());
            // Base64 turns the cipher bytes into text that SharedPreferences can store as a
            // string.
            return Base64.encodeToString(encodeBytes, Base64.DEFAULT);
        } catch (NoSuchAlgorithmException e) {
            LogUtil.printStackTrace(e);
        } catch (NoSuchPaddingException e) {
            LogUtil.printStackTrace(e);
        } catch (InvalidKeyException e) {
            LogUtil.printStackTrace(e);
        } catch (InvalidAlgorithmParameterException e) {
            LogUtil.printStackTrace(e);
        } catch (IllegalBlockSizeException e) {
            LogUtil.printStackTrace(e);
        } catch (BadPaddingException e) {
            LogUtil.printStackTrace(e);
        }
        // This is reached only after a caught cipher exception. set treats the null as a reason to
        // skip saving.
        return null;
    }

    private String decrypt(String data) {
        // Reverses encrypt: the Base64 text becomes cipher bytes again and is decrypted with the
        // same key, IV and mode.
        byte[] decode = Base64.decode(data, Base64.DEFAULT);
        SecretKeySpec keySpec = new SecretKeySpec(SECRET_KEY.getBytes(), ALGORITHM);
        try {
            Cipher c = Cipher.getInstance(MODE);
            c.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(IV.getBytes()));
            byte[] decodeBytes = c.doFinal(decode);
            // The bytes become a String in the platform default charset, matching the getBytes()
            // call in encrypt.
            return new String(decodeBytes);
        } catch (NoSuchAlgorithmException e) {
            LogUtil.printStackTrace(e);
        } catch (NoSuchPaddingException e) {
            LogUtil.printStackTrace(e);
        } catch (InvalidKeyException e) {
            LogUtil.printStackTrace(e);
        } catch (InvalidAlgorithmParameterException e) {
            LogUtil.printStackTrace(e);
        } catch (IllegalBlockSizeException e) {
            LogUtil.printStackTrace(e);
        } catch (BadPaddingException e) {
            LogUtil.printStackTrace(e);
        }
        // This is reached only after a caught cipher exception; the getters receive this null as
        // their read value.
        return null;
    }
}
