/*
 * Static helpers for the login screens. Each show method logs and starts one target activity built
 * by that activity's createIntent, and validate checks the form fields. The save and delete
 * methods write keys to, or remove keys from, the market.ksf file in the app's data directory
 * through KslFile. saveAuthData and deleteMarketAuth handle the KEY_MARKET_AUTH and
 * KEY_MARKET_AUTH_UPDATE_INTERVAL pair, so those keys are written and removed together.
 */
package com.lanretix.market.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.TextView;

import com.lanretix.market.data.DataManager;
import com.lanretix.market.data.KslData;
import com.lanretix.market.data.KslFile;
import com.lanretix.market.util.KLog;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class LoginUtils {
    private static final String TAG_PH11K = "PH11-1-KANTAN";

    /*
     * レイアウト表示
     */

    static void showIdPwActivity(final Context context, String msg) {
        KLog.debug(TAG_PH11K, "au ID/PW入力画面表示");
        context.startActivity(AuIdPwActivity.createIntent(context, msg));
    }

    /**
     * Same as the two-argument form, but also passes the class of the screen that opened the entry
     * screen.
     */
    static void showIdPwActivity(final Context context, String msg, Class<? extends Activity> prevScreen) {
        KLog.debug(TAG_PH11K, "au ID/PW入力画面表示");
        context.startActivity(AuIdPwActivity.createIntent(context, msg, prevScreen));
    }

    static void showPwActivity(final Context context, final String id) {
        KLog.debug(TAG_PH11K, "パスワード入力画面表示");
        context.startActivity(AuPwActivity.createIntent(context, id));
    }

    static void showConfirmationActivity(final Context context, final String id) {
        KLog.debug(TAG_PH11K, "設定完了画面表示");
        context.startActivity(AuIdConfirmationActivity.createIntent(context, id));
    }

    static void showAlreadySetActivity(final Context context, final String id) {
        KLog.debug(TAG_PH11K, "設定済み画面表示");
        context.startActivity(AuIdAlreadySetActivity.createIntent(context, id));
    }

    public static void showAuthErrorActivity(final Context context, int errorCode, String id,
                                      Class<? extends Activity> prevScreen) {
        KLog.debug(TAG_PH11K, "認証NG画面表示");
        context.startActivity(AuthErrorActivity.createIntent(context, errorCode, id, prevScreen));
    }

    static void showInvalidPwErrorActivity(final Context context, int errorCode) {
        KLog.debug(TAG_PH11K, "パスワード認証を伴う認証エラー画面表示");
        context.startActivity(InvalidPwErrorActivity.createIntent(context, errorCode));
    }

    static void showOtherErrorActivity(final Context context, int errorCode) {
        KLog.debug(TAG_PH11K, "継続不可エラー画面表示");
        context.startActivity(OtherErrorActivity.createIntent(context, errorCode));
    }

    static void showInTroublePage(final Context context) {
        // A null or empty help URL makes this a no-op; otherwise the URL is opened with an
        // ACTION_VIEW intent for whichever app handles it.
        String address = DataManager.getInstance().getLoginHelpUrl();
        if (TextUtils.isEmpty(address)) {
            return;
        }
        KLog.debug(TAG_PH11K, "困った方はこちらのページへ遷移 ", address);
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(address)));
    }

    /*
     * 認証情報保存関係
     */

    /**
     * 認証情報の簡単な検証をおこないます。<br>
     *
     * <ul>
     * <li>ユーザIDが空でないこと</li>
     * <li>パスワードが空でないこと</li>
     * </ul>
     *
     * @param idView
     * @param pwView
     * @return 検証エラーなしの場合のみtrue, それ以外(フィールドが空)の場合は false
     */
    static boolean validate(final TextView idView,
                            final TextView pwView) {
        // Returns false at the first empty field, checking the ID before the password; text made
        // only of spaces counts as non-empty.
        if (TextUtils.isEmpty(idView.getText())) {
            return false;
        }
        if (TextUtils.isEmpty(pwView.getText())) {
            return false;
        }
        return true;
    }

    /**
     * 認証データをファイルに保存します。
     *
     * @param context
     * @param alias   au ID
     * @param data    認証データ
     * @throws IOException
     */
    public static void saveAuthData(final Context context,
                                    String alias,
                                    AuthData data) throws IOException {
        // A null result writes nothing and leaves the file untouched.
        if (data == null) {
            return;
        }
        String systemAuId = data.systemAuId;
        String marketAuth = data.marketAuth;
        Long updateInterval = data.updateInterval;
        String token = data.token;

        KLog.debug(TAG_PH11K, "alias au ID:", alias);
        KLog.debug(TAG_PH11K, "system au ID:", systemAuId);
        // Market auth and token are logged only as (set) or (empty), not their content.
        KLog.debug(TAG_PH11K, "market auth:", TextUtils.isEmpty(marketAuth) ? "(empty)" : "(set)");
        KLog.debug(TAG_PH11K, "market auth:", updateInterval);
        KLog.debug(TAG_PH11K, "au one token:", TextUtils.isEmpty(token) ? "(empty)" : "(set)");

        // Fixed /data/data/<package>/market.ksf path, the same file used by saveAuOneToken and
        // deleteMarketAuth.
        final File ksf = new File(String.format("/data/data/%s/market.ksf", context.getPackageName()));
        Map<String, String> keyValues = new HashMap<String, String>();
        // Only non-empty values become keys, and the update interval is stored only together with
        // a market auth. For example, an alias "a", an empty market auth and an interval of 3600
        // give a map holding just KEY_ALIAS_AU_ONE_ID.
        if (!TextUtils.isEmpty(alias)) {
            keyValues.put("KEY_ALIAS_AU_ONE_ID", alias);
        }
        if (!TextUtils.isEmpty(systemAuId)) {
            keyValues.put("KEY_SYSTEM_AU_ONE_ID", systemAuId);
        }
        if (!TextUtils.isEmpty(marketAuth)) {
            keyValues.put("KEY_MARKET_AUTH", marketAuth);
            if (updateInterval != null) {
                keyValues.put("KEY_MARKET_AUTH_UPDATE_INTERVAL", updateInterval.toString());
            }
        }
        if (!TextUtils.isEmpty(token)) {
            keyValues.put("KEY_ASTPROXY_AUONE_TOKEN_SET", token);
        }
        KslFile.save(context, ksf, keyValues);
    }

    /**
     * AuOneトークンを保存します。
     *
     * @param context
     * @param token
     * @throws IOException
     */
    public static void saveAuOneToken(final Context context,
                                String token) throws IOException {
        // A null or empty token is ignored.
        if (TextUtils.isEmpty(token)) {
            return;
        }

        // While the startup setting is in progress, the token goes straight into the static
        // KslData field instead of the file. Otherwise only the token key is written to
        // market.ksf.
        KLog.debug(TAG_PH11K, "au one token:", "(set)");
        // 起動時設定中はKslDataへ直接設定する
        if (DataManager.getInstance().isStartupSetting()) {
            KslData.aSTProxyAuOneToken = token;
        } else {
            final File ksf = new File(String.format("/data/data/%s/market.ksf", context.getPackageName()));
            Map<String, String> keyValues = new HashMap<String, String>();
            keyValues.put("KEY_ASTPROXY_AUONE_TOKEN_SET", token);
            KslFile.save(context, ksf, keyValues);
        }
    }

    public static void deleteMarketAuth(final Context context) throws IOException {
        // Removes the same two market auth keys that saveAuthData writes.
        Set<String> keys = new HashSet<String>();
        keys.add("KEY_MARKET_AUTH");
        keys.add("KEY_MARKET_AUTH_UPDATE_INTERVAL");
        final File ksf = new File(String.format("/data/data/%s/market.ksf", context.getPackageName()));
        KslFile.delete(context, ksf, keys);
    }

    /**
     * Unchecked cast whose target type is inferred from the caller. Because of type erasure, a
     * wrong type is not caught here; it raises ClassCastException where the result is used as that
     * type.
     */
    public static <T> T automaticCast(final Object its) {
        @SuppressWarnings("unchecked")
        T it = (T) its;
        return it;
    }
}
