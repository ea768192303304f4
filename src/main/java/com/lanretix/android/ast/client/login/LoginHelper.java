/*
 * Static helpers shared by the login screens. They turn core results into a result Bundle, read
 * string parameters with empty-string defaults, build page URLs and classify the login request
 * string. Most request checks compare that string with fixed names and return false on null or
 * empty input, so callers can pass it unchecked. Checks about the parent package, runtime
 * permissions and the core library ask the LoginManager singleton, so their answers depend on its
 * state at call time rather than on anything held here.
 */
package com.lanretix.android.ast.client.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import com.lanretix.android.ast.ASTaCore.aSTCore;
import com.lanretix.android.ast.ASTaCore.aSTCoreResult;
import com.lanretix.android.ast.client.LogUtil;
import com.lanretix.android.ast.client.Util;
import com.lanretix.android.ast.client.nativeapirequest.NativeAPIRequestJsResultCode;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class LoginHelper {

    /**
     * Used by getTextZoomSize when the system font scale is above 1.0. At 1.0f both branches there
     * return 100, so only this value decides whether enlarged fonts change the WebView zoom.
     */
    private static final float WEBVIEW_ZOOM_SCALE_FOR_SENIOR         = 1.0f;

    /**
     * Copies the code, description and detail code of the result into a new Bundle. A null result
     * is reported as UNKNOWN_ERROR, so callers always get a filled Bundle.
     */
    static Bundle createResultInfo(aSTCoreResult result) {

        int     coreErrorCode        = (result != null) ? result.getCode ()        : aSTCoreResult.UNKNOWN_ERROR.getCode();
        String  coreErrorDescription = (result != null) ? result.getDescription() : aSTCoreResult.UNKNOWN_ERROR.getDescription();
        int     detailCode           = (result != null) ? result.getDetailCode()  : aSTCoreResult.UNKNOWN_ERROR.getDetailCode ();

        Bundle bundle = new Bundle();
        bundle.putInt("resultInfoAstCoreErrorCode", coreErrorCode);
        bundle.putString("resultInfoAstCoreErrorDescription", coreErrorDescription);
        bundle.putInt("resultInfoAstCoreErrorDetail_code", detailCode);
        // The same code and description are also stored under the server-error keys, so readers of
        // either key set see identical values.
        bundle.putInt("resultInfoCocoaServerErrorCode", coreErrorCode);
        bundle.putString("resultInfoCocoaServerErrorMessage", coreErrorDescription);
        return bundle;
    }

    // Bundle から指定したパラメータを取得する。
    // 指定したパラメータが存在しない場合は空文字を返す。
    static String getParam(final Bundle bundle, final String key) {
        // The Bundle itself must not be null; only a missing or null value becomes an empty
        // string.
        final String param = bundle.getString(key);
        return (param != null) ? param : "";
    }

    // Intent から指定したパラメータを取得する。
    // 指定したパラメータが存在しない場合は空文字を返す。
    static String getParam(final Intent intent, final String key) {
        final String param = intent.getStringExtra(key);
        return (param != null) ? param : "";
    }

    // WebView に表示するフルパスの URL を組み立てる。
    static String getFullPathUrl(final String path, final String serverUrl, final String loginType) {
        // Any null argument yields null instead of a URL.
        if ((path == null) || (serverUrl == null) || (loginType == null)) return null;

        // path が "./~" の形式で起動された場合はこれを削除。
        String relativePath = path;
        // Only one leading "./" is removed. For example, path "./top.html" with serverUrl "S/" and
        // loginType "au" gives "S/au/top.html". No separator is added between serverUrl and
        // loginType, so serverUrl is used exactly as given.
        if ( relativePath.startsWith("./") ) {
            relativePath = relativePath.substring(2);
        }
        // A path of "./" or "" ends up empty and returns null, so callers must handle null as well
        // as a URL.
        if (relativePath.isEmpty()) {
            return null;
        } else {
            return serverUrl + loginType + "/" + relativePath;
        }
    }

    // 指定されたパッケージ名が親パッケージかどうか判定する。
    static boolean isParent(Context context, String packageName) {
        if ((context == null) || (packageName == null)) return false;
        // equals is called on packageName, so a null parent name from LoginManager simply gives
        // false.
        return packageName.equals(LoginManager.getInstance().getParentPackageName(context));
    }

    // ログイン要求元が親パッケージかどうか判定する。
    static boolean isLoginRequestFromParent(Context context, String packageName) {
        if ((context == null) || (packageName == null)) return false;
        return packageName.equals(LoginManager.getInstance().getParentPackageName(context));
    }

    // ログイン要求元が子パッケージかどうか判定する。
    static boolean isLoginRequestFromChild(Context context, String packageName) {
        // Because this only negates the parent check, a null context or null package name counts
        // as a child request.
        return !isLoginRequestFromParent(context, packageName);
    }

    // ログイン要求元が自分自身かどうか判定する。
    static boolean isLoginRequestFromSelf(String self, String caller) {
        // A null on either side returns false, so two nulls are not treated as the same caller.
        if ((self == null) || (caller == null)) return false;
        return caller.equals(self);
    }

    // ログイン要求が showSettingMenu（scheme 経由を含む）かをチェック
    static boolean isShowSettingMenuRequest(String loginRequest) {
        return (loginRequest != null)
                && (!loginRequest.isEmpty())
                && (loginRequest.equals("showSettingMenu")
                || loginRequest.equals("showSettingMenuFromScheme"));
    }

    /**
     * Matches only the plain setting-menu request, unlike isShowSettingMenuRequest, which also
     * accepts the scheme variant.
     */
    static boolean isShowSettingMenuRequestNoSchema(String loginRequest) {
        return (loginRequest != null)
                && (!loginRequest.isEmpty())
                && (loginRequest.equals("showSettingMenu"));
    }

    // ログイン要求が registerId（scheme 経由を含む）かをチェック
    static boolean isRegisterIdRequest(String loginRequest) {
        return (loginRequest != null)
                && (!loginRequest.isEmpty())
                && (loginRequest.equals("registerId")
                || loginRequest.equals("registerIdFromScheme"));
    }

    // ログイン要求が verifyCustomerId かをチェック
    static boolean isVerifyCustomerIdRequest(String loginRequest) {
        return (loginRequest != null)
                && (!loginRequest.isEmpty())
                && (loginRequest.equals("verifyCustomerId"));
    }

    // ログイン要求が agreement かをチェック
    static boolean isAgreementRequest(String loginRequest) {
        return (loginRequest != null)
                && (!loginRequest.isEmpty())
                && (loginRequest.equals("agreement"));
    }

    // ログイン要求が loginWithAnotherIdViaAgreement かをチェック
    static boolean isLoginWithAnotherIdRequest(String loginRequest) {
        return (loginRequest != null)
                && (!loginRequest.isEmpty())
                && (loginRequest.equals("loginWithAnotherIdViaAgreement"));
    }

    // ログイン要求が resolveURL かをチェック
    static boolean isResolveUrlRequest(String request) {
        return (request != null)
                && (!request.isEmpty())
                && (request.equals("resolveURL"));
    }

    // ログイン要求が tokenExpired かをチェック
    static boolean isTokenExpiredRequest(String loginRequest) {
        return (loginRequest != null)
                && (!loginRequest.isEmpty())
                && (loginRequest.equals("tokenExpired"));
    }

    // ログイン要求が passwordCheckError かをチェック
    static boolean isPasswordCheckErrorRequest(String loginRequest) {
        return (loginRequest != null)
                && (!loginRequest.isEmpty())
                && (loginRequest.equals("passwordCheckError"));
    }

    // ログイン要求が パスワード再設定画面表示依頼
    static boolean isPasswordRecoveryFromSchema(String loginRequest) {
        return (loginRequest != null)
                && (!loginRequest.isEmpty())
                && (loginRequest.equals("passwordRecoveryFromScheme"));
    }

    // ログイン要求が scheme 経由の ID 登録依頼
    static boolean isRegisterIdFromSchema(String loginRequest) {
        return (loginRequest != null)
                && (!loginRequest.isEmpty())
                && (loginRequest.equals("registerIdFromScheme"));
    }

    // ログイン要求が 利用規約表示依頼
    static boolean isAgreementFromSchema(String loginRequest) {
        return (loginRequest != null)
                && (!loginRequest.isEmpty())
                && (loginRequest.equals("agreementFromScheme"));
    }

    // ログイン要求が schema 系のコマンドかどうか。
    static boolean isSchemeCommand(String loginRequest) {
        // Strings rejected by Util.isStringValid, such as null, are never scheme commands.
        if (!Util.isStringValid(loginRequest)) return false;

        // These five names form the scheme-command set. getAuthTokenFromScheme is part of the set
        // even though no separate check above tests for it.
        return  (loginRequest.equals("showSettingMenuFromScheme")
                || loginRequest.equals("passwordRecoveryFromScheme")
                || loginRequest.equals("getAuthTokenFromScheme")
                || loginRequest.equals("registerIdFromScheme")
                || loginRequest.equals("agreementFromScheme"));
    }

    // 親パッケージが PPM をサポートしているかどうか
    static boolean isParentPpmSupport(Context context) {
        String parentPackageName = LoginManager.getInstance().getParentPackageName(context);
        aSTCore astCore = LoginManager.getInstance().getASTCore();
        // Both lookups above run before this guard. It returns false when the context or core is
        // missing, or when the parent name is not valid.
        if ((context == null) || (astCore == null) || !Util.isStringValid(parentPackageName)) return false;
        // Support is decided by the parent's library version: 13 or higher returns true, and 12
        // returns false.
        return (astCore.getLibraryInfo(parentPackageName).version > 12);
    }

    // PPM の表示が必要かどうか
    static boolean isPpmAgreeForShareLogin(String loginRequest, LoginManager.InitResultInfo authResult) {
        if ((loginRequest == null) || (authResult == null)) return false;
        // True only for the loginPpmViaAgreement request when the auth result reports PPM info.
        return loginRequest.equals("loginPpmViaAgreement")
                && authResult.isPpmInfoExist();
    }

    /**
     * The configure-menu counterpart: only the plain showSettingMenu request qualifies, not its
     * scheme variant, and PPM info must be present.
     */
    static boolean isPpmAgreeForConfigureMenu(String loginRequest, LoginManager.InitResultInfo authResult) {
        if ((loginRequest == null || (authResult == null))) return false;
        return loginRequest.equals("showSettingMenu")
                && authResult.isPpmInfoExist();
    }

    static boolean hasRequestAuthType(String authType) {
        // Any non-null auth type other than loginAuthTypeNone counts as a requested type.
        return (authType != null) && !(authType.equals("loginAuthTypeNone"));
    }

    static boolean needsRequestRuntimePermission(Context context, String packageName) {
        // Both conditions must hold. The parent check is skipped when LoginManager reports that
        // nothing is denied.
        return LoginManager.isDeniedRuntimePermissions(context) && LoginHelper.isParent(context, packageName);
    }

    static boolean needsRequestRuntimePermission(Context context, String[] permissions, String packageName) {
        // Same as the two-argument form, but asks LoginManager about the given permission list.
        return LoginManager.getInstance().isDeniedRuntimePermissions(context, permissions) && LoginHelper.isParent(context, packageName);
    }

    static int getTextZoomSize(Context context) {
        // Reads the system font scale, defaulting to 1.0 when unset. A scale such as 1.3 returns
        // 100 * WEBVIEW_ZOOM_SCALE_FOR_SENIOR cast to int, while 1.0 or less returns 100.
        double fontSize = Settings.System.getFloat(context.getContentResolver(),
                Settings.System.FONT_SCALE, 1.0f);
        return (fontSize > 1.0) ? (int) (100 * WEBVIEW_ZOOM_SCALE_FOR_SENIOR) : 100;
    }

    /**
     * Returns true when NativeAPIRequestJsResultCode rates the code as fatal. It also returns true
     * when the text is not valid JSON or has no "code" field, so any unreadable result counts as
     * an error.
     */
    static boolean hasError(String result) {
        try {
            JSONObject json = new JSONObject(result);
            // The code is read as a string and then parsed. For example, a code of "abc" throws
            // NumberFormatException and is reported as an error.
            if (NativeAPIRequestJsResultCode.isFatalError(Integer.valueOf(json.getString("code")))) {
                return true;
            }
        } catch (JSONException e) {
            LogUtil.printStackTrace(e);
            return true;
        } catch (NumberFormatException e) {
            LogUtil.printStackTrace(e);
            return true;
        }

        return false;
    }

    static List<String> getParentCandidates(Context context) {
        // Collections.singletonList gives an immutable list of exactly one element, so callers
        // cannot add more candidates to it.
        return Collections.singletonList(LoginManager.getInstance().getParentPackageName(context));
    }

    static boolean isAliasIsNotEmailTypeError(LoginManager.InitResultInfo result) {
        // The result must not be null. The check is delegated to LoginManager with server code
        // 3061.
        return LoginManager.isServerResponseError(result.getResult(), 3061);
    }

    /**
     * These wrappers delegate to the private matchers below, so null or empty input returns false.
     */
    static boolean isChurnIn(final String api) {
        return isChurnInRequest(api);
    }

    static boolean isChurnOut(final String api) {
        return isChurnOutRequest(api);
    }

    private static boolean isChurnInRequest(final String loginRequest) {
        return (loginRequest != null)
                && (!loginRequest.isEmpty())
                && (loginRequest.equals("churnIn"));
    }

    private static boolean isChurnOutRequest(final String loginRequest) {
        return (loginRequest != null)
                && (!loginRequest.isEmpty())
                && (loginRequest.equals("churnOut"));
    }

    /**
     * Picks the manual-login URL for the current build mode. A null mode, or any mode other than
     * release, test_k1 or test_k3, returns null.
     */
    static String getManualLoginForPasswordUnregisteredUrl(Context context) {
        final String URL_MANUAL_LOGIN_FOR_PASSWORD_UNREGISTERED_RELEASE
                = "https://login.example/net/vwc/cca_lg_eu_nets/login";
        final String URL_MANUAL_LOGIN_FOR_PASSWORD_UNREGISTERED_TEST_K1
                = "https://test.login.example/net/vwc/cca_lg_eu_nets/login";
        final String URL_MANUAL_LOGIN_FOR_PASSWORD_UNREGISTERED_TEST_K3
                = "https://test.login.example/net/vwc/cca_lg_eu_nets/login";

        Map<String, String> urls = new HashMap<String, String>();
        urls.put("release", URL_MANUAL_LOGIN_FOR_PASSWORD_UNREGISTERED_RELEASE);
        urls.put("test_k1", URL_MANUAL_LOGIN_FOR_PASSWORD_UNREGISTERED_TEST_K1);
        urls.put("test_k3", URL_MANUAL_LOGIN_FOR_PASSWORD_UNREGISTERED_TEST_K3);

        String buildMode = LoginManager.getBuildMode(context);
        return (buildMode != null) ? urls.get(buildMode) : null;
    }

    static String getRequestValue(Map<String,String> request, String key, String defaultValue) {
        // A key that is present with a null value returns null, not the default. The map itself
        // must not be null.
        return (request.containsKey(key)) ? request.get(key) : defaultValue;
    }

    static boolean hasLoginOptionalFeature(Bundle loginExtras) {
        // Only checks that extras were supplied; their content is not inspected.
        return (loginExtras != null);
    }
}
