/*
 * Reads optional settings for the core library from the app's own manifest meta-data bundle. Each
 * public getter supplies a key and a default and goes through one of two private readers. The
 * string getters turn the reader's null, which only a failed package lookup produces, into an
 * empty string. getLoginAuthType instead falls back to automatic authentication when the key is
 * absent. isCoreInALML compares the role key with one fixed value.
 */
package com.lanretix.android.ast.client;

import android.content.Context;
import android.content.pm.PackageManager;

public class ASTCoreOptionalFeature {
    /**
     * These keys are looked up in the application's meta-data; the public constants beside them
     * are values the keys may hold.
     */
    private static final String LOGIN_AUTHENTICATION_TYPE = "astacore.login.AUTHENTICATION_TYPE";
    public static final String LOGIN_AUTHENTICATION_TYPE_AUTO = "astacore.login.auth_type_auto";
    public static final String LOGIN_AUTHENTICATION_TYPE_MANUAL = "astacore.login.auth_type_manual";
    private static final String LOGIN_AUTH_SEND_SMS_TYPE = "astacore.login.auth.SEND_SMS_TYPE";
    public static final String LOGIN_AUTH_SEND_SMS_TYPE_SEND_SMS_ONESELF = "astacore.login.auth.send_sms_oneself";
    private static final String LOGIN_FEATURE_REGISTRATION_ID = "astacore.login.feature.REGISTRATION_ID";
    private static final String OIDC_EXTRA_PARAM = "astacore.oidc.extra.param";
    private static final String OIDC_EXTRA_PARAM_REGISTRATION_URL = "astacore.registration.extra.param.url";
    private static final String OIDC_EXTRA_PARAM_REGISTRATION_VAL = "astacore.registration.extra.param.val";
    private static final String ROLE_TYPE = "astacore.role.TYPE";
    public static final String ROLE_TYPE_CORE_IN_AST_ENV = "astacore.role.core_in_ast_env";

    /**
     * Returns null only when looking up the app's own package fails; a missing key yields the
     * defaultValue.
     */
    private static String getASTCoreParamString(Context context, String key, String defaultValue) {
        try {
            android.os.Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // An application with no meta-data at all has a null bundle, which also yields the
            // default.
            return metaData == null ? defaultValue : metaData.getString(key, defaultValue);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.printStackTrace(e);
            return null;
        }
    }

    /**
     * Lookup failure gives false rather than defaultValue, so isEnabledRegistrationID reads false
     * then even though its default is true.
     */
    private static boolean getASTCoreParamBoolean(Context context, String key, boolean defaultValue) {
        try {
            android.os.Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metaData == null ? defaultValue : metaData.getBoolean(key, defaultValue);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.printStackTrace(e);
            return false;
        }
    }

    public static String getLoginAuthType(Context context) {
        // A missing key gives LOGIN_AUTHENTICATION_TYPE_AUTO, and only a failed lookup gives an
        // empty string; a manifest holding LOGIN_AUTHENTICATION_TYPE_MANUAL returns that constant
        // unchanged.
        String value = getASTCoreParamString(context, LOGIN_AUTHENTICATION_TYPE, LOGIN_AUTHENTICATION_TYPE_AUTO);
        return value == null ? "" : value;
    }

    static boolean isCoreInALML(Context context) {
        // True only when the role meta-data equals ROLE_TYPE_CORE_IN_AST_ENV exactly; a missing
        // key or a failed lookup gives false.
        String value = getASTCoreParamString(context, ROLE_TYPE, "");
        return value != null && value.equals(ROLE_TYPE_CORE_IN_AST_ENV);
    }

    public static String getSendSmsType(Context context) {
        String value = getASTCoreParamString(context, LOGIN_AUTH_SEND_SMS_TYPE, "");
        return value != null ? value : "";
    }

    public static boolean isEnabledRegistrationID(Context context) {
        // Defaults to true, so the registration ID feature stays on unless the manifest sets this
        // key to false.
        return getASTCoreParamBoolean(context, LOGIN_FEATURE_REGISTRATION_ID, true);
    }

    public static String getOidcExtraParam(Context context) {
        String value = getASTCoreParamString(context, OIDC_EXTRA_PARAM, "");
        return value != null ? value : "";
    }

    public static String getOidcExtraParamRegistrationUrl(Context context) {
        String value = getASTCoreParamString(context, OIDC_EXTRA_PARAM_REGISTRATION_URL, "");
        return value != null ? value : "";
    }

    public static String getOidcExtraParamRegistrationVal(Context context) {
        String value = getASTCoreParamString(context, OIDC_EXTRA_PARAM_REGISTRATION_VAL, "");
        return value != null ? value : "";
    }
}
