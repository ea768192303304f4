/*
 * Supplies the HTML pages for each step of the login flow by passing each call straight to a
 * static method of LoginPageManager, so every page returned is whatever that manager builds. No
 * state is held here. The class is abstract only because of getPhoneType, which each concrete
 * subclass must implement. The page getters are not final, so a subclass may override any of them
 * to serve different pages.
 */
package com.lanretix.android.ast.client.login.logintype;

import com.lanretix.android.ast.client.login.LoginPageManager;

/**
 * Loginタイプの情報を保持する抽象クラス
 *
 */
public abstract class LoginType {
    /**
     * Passes the site ID, the two hide flags and the orientation flag, in this order, to the
     * four-argument LoginPageManager overload.
     */
    public String getLoginPage(String siteId, boolean hideForgetCustomerID,
                               boolean hideForgetPassword, boolean isPortaitMode) {
        return LoginPageManager.getLoginPage(
            siteId,
            hideForgetCustomerID,
            hideForgetPassword,
            isPortaitMode
        );
    }

    /**
     * The argument types pick the overload: a site ID and password pair goes to the manager's
     * two-string variant.
     */
    public String getLoginPage(String siteId, String password) {
        return LoginPageManager.getLoginPage(siteId, password);
    }

    /**
     * The encoded password goes to the manager as it is; nothing is decoded here.
     */
    public String getLoginPage(final String encodedPassword) {
        return LoginPageManager.getLoginPage(encodedPassword);
    }

    public String getLoginPageForOidcLogin() {
        return LoginPageManager.getLoginPageForOidcLogin();
    }

    public String getLoginPageForAstAuoneTokenOidc() {
        return LoginPageManager.getLoginPageForAstAuoneTokenOidc();
    }

    /**
     * ランタイムパーミッションダイアログを呼び出すHTMLテンプレートを取得します。
     *
     * @return ランタイムパーミッションダイアログを呼び出すHTMLテンプレート
     */
    public String getLoginPageForRuntimePermissionRequest() {
        return LoginPageManager.getLoginPageForRuntimePermissionRequest();
    }

    public String getLoadingPage() {
        return LoginPageManager.getLoadingPage();
    }

    public String getLoginPageForChurnIn() {
        // Method names differ from the manager's here: churn-in maps to getChurnIn and churn-out
        // maps to getChurnOut.
        return LoginPageManager.getChurnIn();
    }

    public String getLoginPageForChurnOut() {
        return LoginPageManager.getChurnOut();
    }

    /**
     * シェアログイン用の規約同意画面HTMLを取得するメソッド
     *
     * @return 規約同意画面HTML
     */
    public String getLoginPageForPpmAgreeForShareLogin() {
        return LoginPageManager.getPpmAgreeForShareLoginPage();
    }

    /**
     * 設定済みメニュー用の規約同意画面HTMLを取得するメソッド
     *
     * @return 規約同意画面HTML
     */
    public String getLoginPageForPpmAgreeForConfiguredMenu() {
        return LoginPageManager.getPpmAgreeForConfiguredMenuPage();
    }

    public String getLoginPageForRouting() {
        return LoginPageManager.getRoutingPage();
    }


    /**
     * メール認証における、新規作成画面、認証済画面HTMLを取得するメソッド
     *
     * @return 新規作成画面、認証済画面HTML
     */
    public String getLoginPageForEmailAuthNewRegistration(boolean isAuthorized) {
        // One call serves both the new-registration screen and the authorized screen, with
        // isAuthorized forwarded unchanged to choose between them.
        return LoginPageManager.getLoginPageForEmailAuthenticationNewRegistration(isAuthorized);
    }


    /**
     * メール認証における、パスワード変更画面HTMLを取得するメソッド
     *
     * @return パスワード変更画面HTML
     */
    public String getLoginPageForEmailAuthChangePassword(boolean isAuthorized) {
        return LoginPageManager.getLoginPageForEmailAuthenticationChangePassword(isAuthorized);
    }

    /**
     * エイリアスがメール形式でない場合のエラー画面HTMLを取得するメソッド
     *
     * @return エラー画面HTML
     */
    public String getLoginPageForAliasIsNotEmailTypeError() {
        return LoginPageManager.getLoginPageForAliasIsNotEmailTypeError();
    }


    public String getLoginPageForVerifyCustomerID(boolean dispClosing) {
        // dispClosing is forwarded unchanged and selects the page variant LoginPageManager builds.
        return LoginPageManager.getLoginPageForVerifyCustomerID(dispClosing);
    }

    public String getLoginPageForAuIDTokenExpired() {
        return LoginPageManager.getLoginPageForAuIDTokenExpired();
    }

    public String getLoginPageForWowIDTokenExpired() {
        return LoginPageManager.getLoginPageForWowIDTokenExpired();
    }

    /**
     * パスワード確認画面 HTMLテンプレートを取得します。
     */
    public String getLoginPageForConfirmPassword() {
        return LoginPageManager.getLoginPageForConfirmPassword();
    }


    /**
     * 機種設定を取得します。
     *
     * @return 機種設定
     */
    public abstract String getPhoneType();
}
