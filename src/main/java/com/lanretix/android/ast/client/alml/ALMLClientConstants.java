/*
 * String keys and error codes for this package. The two runtime-permission keys name the extras
 * that ALMLRuntimePermissionActivity reads from its intent. The visibility key names the response
 * extra that ALMLSetupAccountVisibilityService reads.
 */
package com.lanretix.android.ast.client.alml;

public final class ALMLClientConstants {

    /* package */ static final String AST_PACKAGE_NAME = "com.lanretix.android.auoneidsetting";

    public static final String RUNTIME_PERMISSIONS = "runtimePermissions";
    public static final String RUNTIME_PERMISSION_RESPONSE = "runtimePermissionResponse";

    public static final String SETUP_ACCOUNT_VISIBILITY_RESPONSE = "setupAccountVisibilityResponse";

    // 公開用のエラーコード
    public static final int CERTIFICATION_ERROR_PASSWORD_ERROR = 3051; // パスワードエラー
    public static final int CERTIFICATION_ERROR_CAPTCHA_LOCK = 3052; // 認証ロック中
    public static final int CERTIFICATION_ERROR_EXPIRED = 3053; // 認証有効期限切れ

}
