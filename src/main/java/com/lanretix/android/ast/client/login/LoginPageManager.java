/*
 * Maps login-flow request names and flags to HTML page file names, and builds the directory those
 * files sit in. Every page name comes from the private LoginPage enum. Most selectors first ask
 * OidcParam whether isSchemaFromOidc is true, and when it is they return the
 * LOGIN_FOR_GET_AST_AUONE_TOKEN_OIDC page whatever the other inputs are. The four-argument
 * getLoginPage handles the setting, registration, password-recovery and agreement names itself and
 * passes every other name to getLoginPageForLogin. Like the other name-based selectors, that
 * method returns an empty string for a name it does not list. All methods are static and keep no
 * state of their own.
 */
package com.lanretix.android.ast.client.login;

import android.content.Context;

import com.lanretix.android.ast.client.login.oidc.OidcParam;
import com.lanretix.android.ast.client.resource.ResourceManager;

public class LoginPageManager {

    /**
     * Each constant holds only a page file name, and several constants share one file: for example
     * LOGIN_CANT_USE_ID, LOGIN_ERROR_SIGNATURE and LOGIN_ERROR_AUID_LOCKED all name the same page,
     * so editing that shared page affects all three.
     */
    private enum LoginPage {
        LOGIN("Common.AutoLogin.callFromNative.html"),
        LOGIN_FOR_MANUAL("GetAuthToken.ManualLogin.callFromNative.html"),
        LOGIN_FOR_OIDC("Common.OidcLogin.callFromNative.html"),
        LOGIN_CANT_USE_ID("Common.OidcLoginAnotherId.callFromNative.html"),
        LOGIN_ERROR_SIGNATURE("Common.OidcLoginAnotherId.callFromNative.html"),
        LOGIN_ERROR_PASSWORD_CHECK("GetAuthToken.AutoLoginForTokenExpired.callFromNative.html"),
        LOGIN_ERROR_AUID_LOCKED("Common.OidcLoginAnotherId.callFromNative.html"),
        LOGIN_ERROR_AUID_TOKEN_EXPIRED("GetAuthToken.AutoLoginForTokenExpired.callFromNative.html"),
        LOGIN_ERROR_WOWID_TOKEN_EXPIRED("GetAuthToken.AutoLoginForTokenExpiredWowId.callFromNative.html"),
        ALIAS_NOT_EMAIL("Contract.ServiceCanceledError.callFromNative.html"),
        LOGIN_AGREEMENT("Common.GetIdShareLoginAccept.callFromNative.html"),
        LOGIN_WITH_ANOTHER_ID("Common.LoginWithAnotherId.callFromNative.html"),
        SHOW_SETTING("ConfigureMenu..callFromNative.html"),
        SHOW_SETTING_ALREADY_LOGGED("ConfiguredMenu..callFromNative.html"),
        SCHEME_PASSWORD_RECOVERY("ConfigureMenu.AutoLogin.callFromNative.html"),
        SCHEME_PASSWORD_RECOVERY_ALREADY_LOGGED("ConfiguredMenu.ClearAcceptForChangePassword.callFromNative.html"),
        EMAIL_AUTHENTICATION_NEW_REGISTRATION("Common.EmailAuthenticationNewRegistration.callFromNative.html"),
        EMAIL_AUTHENTICATION_NEW_REGISTRATION_ALREADY_LOGGED("Common.ClearAcceptForNewRegistration.callFromNative.html"),
        EMAIL_AUTHENTICATION_CHANGE_PASSWORD("Common.EmailAuthenticationChangePassword.callFromNative.html"),
        EMAIL_AUTHENTICATION_CHANGE_PASSWORD_ALREADY_LOGGED("Common.ClearAcceptForChangePassword.callFromNative.html"),
        RUNTIME_PERMISSION_REQUEST("Common.PermissionGuide.callFromNative.html"),
        CHURN_IN("ChurnIn.ServiceCanceledError.callFromNative.html"),
        CHURN_OUT("ChurnOut.ServiceCanceledError.callFromNative.html"),
        CONFIRM_PASSWORD("GetAuthToken.ManualLoginForConfirmPassword.callFromNative.html"),
        LOGIN_FOR_MANUAL_WITH_CAPTCHA("GetAuthToken.ManualLoginWithInputCaptcha.callFromNative.html"),
        VERIFY_CUSTOMER_ID_BY_PIN("Common.VerifyCustomerIDByPin.callFromNative.html"),
        VERIFY_CUSTOMER_ID_BY_PASSWORD("Common.VerifyCustomerIDByPassword.callFromNative.html"),
        PAGE_ROUTING("GetAuthToken.PageRouting.callFromNative.html"),
        LOADING("Common.Loading.callFromNative.html"),
        LOGIN_FOR_GET_AST_AUONE_TOKEN_OIDC("GetAuthToken.AutoLoginForOIDC.callFromNative.html"),
		
		//PPM
		PPM_AGREE_FOR_SHARE_LOGIN("Common.AgreeToTermForShareLoginAccept.callFromNative.html"),
		PPM_AGREE_FOR_CONFIGURE_MENU("ConfiguredMenu.AgreeToTerm.callFromNative.html");


        private String mPage;

        public String getPage() {
            return mPage;
        }

        LoginPage(String page) {
            mPage = page;
        }
    }

    /**
     * Builds the directory prefix for the page names: the ResourceManager resource path followed
     * by "/html/", ending in a slash so a name from the selectors below can be appended without
     * adding a separator.
     */
    static String getLoginPageBaseUrl(Context context) {
        return ResourceManager.getInstance(context).getResourcePath(context) + "/html/";
    }

    /**
     * Shared fallback for login and error request names. A name with no case leaves url as the
     * empty string, so callers get "" rather than an exception. A null requestName throws
     * NullPointerException, because a Java switch on a String calls its hashCode. forOIDC matters
     * only for the three token request names, and only when the scheme is not from OIDC.
     */
    private static String getLoginPageForLogin(String requestName,
                                               boolean forOIDC) {
        String url = "";
        switch (requestName) {
            case "getAuthToken":
            case "getAuthTokenFromScheme":
            case "getAuidToken":
                // Example: requestName "getAuthToken" with isSchemaFromOidc false and forOIDC true
                // gives the LOGIN_FOR_OIDC page, and with forOIDC false it gives LOGIN. With
                // isSchemaFromOidc true, both flags are ignored.
                url = OidcParam.getInstance().isSchemaFromOidc()
                        ? LoginPage.LOGIN_FOR_GET_AST_AUONE_TOKEN_OIDC.getPage()
                        : (forOIDC ? LoginPage.LOGIN_FOR_OIDC.getPage() : LoginPage.LOGIN.getPage());
                break;
            // confirmPassword, the agreement names, passwordCheckError, tokenExpired and the churn
            // names do not consult OidcParam, so they return their own page even for an OIDC
            // scheme.
            case "confirmPassword":
                url = LoginPage.CONFIRM_PASSWORD.getPage();
                break;
            case "agreement":
            case "agreementFromScheme":
                url = LoginPage.LOGIN_AGREEMENT.getPage();
                break;
            case "signatureError":
                if (OidcParam.getInstance().isSchemaFromOidc()) {
                    url = LoginPage.LOGIN_FOR_GET_AST_AUONE_TOKEN_OIDC.getPage();
                } else {
                    url = LoginPage.LOGIN_ERROR_SIGNATURE.getPage();
                }
                break;
            case "passwordCheckError":
                url = LoginPage.LOGIN_ERROR_PASSWORD_CHECK.getPage();
                break;
            case "auidLockedError":
                url = OidcParam.getInstance().isSchemaFromOidc()
                        ? LoginPage.LOGIN_FOR_GET_AST_AUONE_TOKEN_OIDC.getPage()
                        : LoginPage.LOGIN_ERROR_AUID_LOCKED.getPage();
                break;
            case "cantUseId":
                url = OidcParam.getInstance().isSchemaFromOidc()
                        ? LoginPage.LOGIN_FOR_GET_AST_AUONE_TOKEN_OIDC.getPage()
                        : LoginPage.LOGIN_CANT_USE_ID.getPage();
                break;
            case "tokenExpired":
                url = LoginPage.LOGIN_ERROR_AUID_TOKEN_EXPIRED.getPage();
                break;
            case "churnIn":
                url = LoginPage.CHURN_IN.getPage();
                break;
            case "churnOut":
                url = LoginPage.CHURN_OUT.getPage();
                break;
            case "aliasNotEmail":
                url = OidcParam.getInstance().isSchemaFromOidc()
                        ? LoginPage.LOGIN_FOR_GET_AST_AUONE_TOKEN_OIDC.getPage()
                        : LoginPage.ALIAS_NOT_EMAIL.getPage();
                break;
        }
        return url;
    }

    /**
     * Returns the ALREADY_LOGGED settings page when hasConfidential is true and the plain settings
     * page otherwise. It does no OIDC check itself; getLoginPage makes that check before calling
     * it.
     */
    static String getLoginPageForShowSetting(boolean hasConfidential) {
        return hasConfidential
                ? LoginPage.SHOW_SETTING_ALREADY_LOGGED.getPage()
                : LoginPage.SHOW_SETTING.getPage();
    }

    /**
     * The OIDC-scheme check takes priority over hasConfidential. Only without it does
     * hasConfidential choose between the already-logged and the fresh registration pages.
     */
    public static String getLoginPageForEmailAuthenticationNewRegistration(boolean hasConfidential) {
        String url;
        if (OidcParam.getInstance().isSchemaFromOidc()) {
            url = LoginPage.LOGIN_FOR_GET_AST_AUONE_TOKEN_OIDC.getPage();
        } else {
            if (hasConfidential) {
                url = LoginPage.EMAIL_AUTHENTICATION_NEW_REGISTRATION_ALREADY_LOGGED.getPage();
            } else {
                url = LoginPage.EMAIL_AUTHENTICATION_NEW_REGISTRATION.getPage();
            }
        }
        return url;
    }

    /**
     * Unlike the new-registration selector, this one never consults OidcParam, so it returns one
     * of the two change-password pages even for an OIDC scheme.
     */
    public static String getLoginPageForEmailAuthenticationChangePassword(boolean hasConfidential) {
        return hasConfidential
                ? LoginPage.EMAIL_AUTHENTICATION_CHANGE_PASSWORD_ALREADY_LOGGED.getPage()
                : LoginPage.EMAIL_AUTHENTICATION_CHANGE_PASSWORD.getPage();
    }

    private static String getLoginPageForSchemePasswordRecovery(boolean hasConfidential) {
        return hasConfidential
                ? LoginPage.SCHEME_PASSWORD_RECOVERY_ALREADY_LOGGED.getPage()
                : LoginPage.SCHEME_PASSWORD_RECOVERY.getPage();
    }

    public static String getLoginPageForRuntimePermissionRequest() {
        return LoginPage.RUNTIME_PERMISSION_REQUEST.getPage();
    }

    /**
     * Main selector; requestName must not be null, or the switch throws NullPointerException.
     * Names not listed here go to getLoginPageForLogin with forOIDC, so an unknown name ends up as
     * the empty string. hasConfidential and isLoggingIn are read only for the listed names.
     */
    public static String getLoginPage(String requestName,
                                      boolean hasConfidential,
                                      boolean forOIDC,
                                      boolean isLoggingIn) {
        String url = "";

        switch (requestName) {
            case "showSettingMenu":
            case "showSettingMenuFromScheme":
                // isLoggingIn is tested before the OIDC scheme, so a settings request made during
                // a login yields the LOGIN page even when isSchemaFromOidc is true.
                if (isLoggingIn) {
                    url = LoginPage.LOGIN.getPage();
                } else {
                    url = OidcParam.getInstance().isSchemaFromOidc()
                            ? LoginPage.LOGIN_FOR_GET_AST_AUONE_TOKEN_OIDC.getPage()
                            : getLoginPageForShowSetting(hasConfidential);
                }
                break;
            // Both names share the registration selector, which applies its own OIDC check.
            case "emailAuthenticationNewRegistration":
            case "registerId":
                url = getLoginPageForEmailAuthenticationNewRegistration(hasConfidential);
                break;
            case "emailAuthenticationChangePassword":
                url = getLoginPageForEmailAuthenticationChangePassword(hasConfidential);
                break;
            case "passwordRecoveryFromScheme":
                url = OidcParam.getInstance().isSchemaFromOidc()
                        ? LoginPage.LOGIN_FOR_GET_AST_AUONE_TOKEN_OIDC.getPage()
                        : getLoginPageForSchemePasswordRecovery(hasConfidential);
                break;
            case "loginWithAnotherIdViaAgreement":
                url = OidcParam.getInstance().isSchemaFromOidc()
                        ? LoginPage.LOGIN_FOR_GET_AST_AUONE_TOKEN_OIDC.getPage()
                        : LoginPage.LOGIN_WITH_ANOTHER_ID.getPage();
                break;
            default:
                url = getLoginPageForLogin(requestName, forOIDC);
                break;
        }
        return url;
    }

    /**
     * Selects a page only for getAuthToken and getAuidToken; any other requestName returns the
     * empty string. loginAuthType is read only when the scheme is not from OIDC, and there a null
     * value throws NullPointerException from the inner switch.
     */
    public static String getLoginPage(String requestName,
                                      String loginAuthType) {
        String url = "";
        switch (requestName) {
            case "getAuthToken":
            case "getAuidToken":

                if (OidcParam.getInstance().isSchemaFromOidc()) {
                    url = LoginPage.LOGIN_FOR_GET_AST_AUONE_TOKEN_OIDC.getPage();
                } else {
                    // Only the exact string loginAuthTypeManual selects LOGIN_FOR_OIDC;
                    // loginAuthTypeAuto and any unrecognised value fall through to LOGIN. Example:
                    // ("getAuidToken", "other") with a non-OIDC scheme gives LOGIN.
                    switch (loginAuthType) {
                        case "loginAuthTypeManual":
                            url = LoginPage.LOGIN_FOR_OIDC.getPage();
                            break;
                        case "loginAuthTypeAuto":
                        default:
                            url = LoginPage.LOGIN.getPage();
                            break;
                    }
                }
                break;
        }
        return url;
    }

    /**
     * Handles loginWithAnotherIdViaAgreement here without the OIDC check that the four-argument
     * overload applies to the same name. Every other name goes to getLoginPageForLogin with
     * forOIDC false. A null requestName throws NullPointerException at equals.
     */
    public static String getLoginPage(String requestName) {
        if (requestName.equals("loginWithAnotherIdViaAgreement")) {
            return LoginPage.LOGIN_WITH_ANOTHER_ID.getPage();
        } else {
            return getLoginPageForLogin(requestName, false);
        }
    }

    public static String getLoginPageForOidcLogin() {
        return LoginPage.LOGIN_FOR_OIDC.getPage();
    }

    public static String getLoginPageForAstAuoneTokenOidc() {
        return LoginPage.LOGIN_FOR_GET_AST_AUONE_TOKEN_OIDC.getPage();
    }

    /**
     * This method and getChurnOut check the OIDC scheme, unlike the churnIn and churnOut cases of
     * getLoginPageForLogin, which return the churn pages directly.
     */
    public static String getChurnIn() {
        String url;
        if (OidcParam.getInstance().isSchemaFromOidc()) {
            url = LoginPage.LOGIN_FOR_GET_AST_AUONE_TOKEN_OIDC.getPage();
        } else {
            url = LoginPage.CHURN_IN.getPage();
        }
        return url;
    }

    public static String getChurnOut() {
        String url;
        if (OidcParam.getInstance().isSchemaFromOidc()) {
            url = LoginPage.LOGIN_FOR_GET_AST_AUONE_TOKEN_OIDC.getPage();
        } else {
            url = LoginPage.CHURN_OUT.getPage();
        }
        return url;
    }

    public static String getPpmAgreeForShareLoginPage() {
        return LoginPage.PPM_AGREE_FOR_SHARE_LOGIN.getPage();
    }

    public static String getPpmAgreeForConfiguredMenuPage() {
        return LoginPage.PPM_AGREE_FOR_CONFIGURE_MENU.getPage();
    }

    public static String getLoadingPage() {
        return LoginPage.LOADING.getPage();
    }

    public static String getRoutingPage() {
        return LoginPage.PAGE_ROUTING.getPage();
    }

    /**
     * Returns the ALIAS_NOT_EMAIL page directly, without the OIDC check made for the aliasNotEmail
     * request name.
     */
    public static String getLoginPageForAliasIsNotEmailTypeError() {
        return LoginPage.ALIAS_NOT_EMAIL.getPage();
    }


    /**
     * isNumericCaptcha true selects the PIN page, and false selects the password page.
     */
    public static String getLoginPageForVerifyCustomerID(boolean isNumericCaptcha) {
        return isNumericCaptcha
                ? LoginPage.VERIFY_CUSTOMER_ID_BY_PIN.getPage()
                : LoginPage.VERIFY_CUSTOMER_ID_BY_PASSWORD.getPage();
    }

    public static String getLoginPageForAuIDTokenExpired() {
        return OidcParam.getInstance().isSchemaFromOidc()
                ? LoginPage.LOGIN_FOR_GET_AST_AUONE_TOKEN_OIDC.getPage()
                : LoginPage.LOGIN_ERROR_AUID_TOKEN_EXPIRED.getPage();
    }

    public static String getLoginPageForWowIDTokenExpired() {
        return OidcParam.getInstance().isSchemaFromOidc()
                ? LoginPage.LOGIN_FOR_GET_AST_AUONE_TOKEN_OIDC.getPage()
                : LoginPage.LOGIN_ERROR_WOWID_TOKEN_EXPIRED.getPage();
    }

    /**
     * When the scheme is not from OIDC this returns LOGIN_FOR_OIDC, whereas the confirmPassword
     * request name in getLoginPageForLogin returns CONFIRM_PASSWORD.
     */
    public static String getLoginPageForConfirmPassword() {
        return OidcParam.getInstance().isSchemaFromOidc()
                ? LoginPage.LOGIN_FOR_GET_AST_AUONE_TOKEN_OIDC.getPage()
                : LoginPage.LOGIN_FOR_OIDC.getPage();
    }
}
