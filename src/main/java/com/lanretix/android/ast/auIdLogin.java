package com.lanretix.android.ast;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.analytics.Tracker;
import com.lanretix.android.ast.client.auLoginInternal;

import java.util.ArrayList;

/**
 * Public facade. Each instance creates its own auLoginInternal at construction, and every method
 * delegates to it unchanged. Settings and listeners registered through one auIdLogin do not reach
 * another instance.
 */
public class auIdLogin {
    private auLoginInternal m_auLoginInternal = new auLoginInternal();

    /**
     * Outcome of an operation. The code is SUCCESS or one of the ERR_ constants below, and callers
     * should branch on it rather than on message text.
     */
    public static class ASTResult {
        public static final int SUCCESS = 0;

        /**
         * 操作が実行されたことを表示すべき状態
         */
        public static final int ERR_DISPLAY_TEXT = 1;

        /**
         * ユーザがキャンセル操作を行った状態
         */
        public static final int ERR_USER_CANCEL = 2;

        /**
         * 予期しない状態
         */
        public static final int ERR_UNEXPECTED = 3;

        /**
         * CPIDを使用できない状態
         */
        public static final int ERR_CANT_USE_CPID = 4;

        /**
         * 未定義のパラメータが指定された状態
         */
        public static final int ERR_UNDEFINED_PARAM = 5;

        /**
         * 不正な引数が渡された状態
         */
        public static final int ERR_INVALID_ARGUMENT = 6;

        /**
         * 不正なメソッド呼び出し（SDKの利用方法に誤りあり）された状態
         */
        public static final int ERR_ILLEGAL_FUNCTION_CALL = 7;

        /**
         * 認証されていない状態
         */
        public static final int ERR_NOT_AUTHENTICATED = 8;

        /**
         * コマンドがキャンセルされた状態
         */
        public static final int ERR_CANCEL_COMMAND = 9;

        /**
         * バージョンアップが必要な状態
         */
        public static final int ERR_NEED_VERSION_UP = 10;

        /**
         * 設定画面を表示させる必要がある状態
         */
        public static final int ERR_NEED_CALL_SHOW_SETTING_MENU = 11;

        /**
         * 処理に入る前に、トークン取得を行う必要がある状態
         */
        public static final int ERR_NEED_CALL_GET_TOKEN = 12;

        /**
         * ALMLモードに出来ない状態
         */
        public static final int ERR_CANNOT_SET_ALML_MODE = 13 ;

        private int code;
        private String message;
        private String description;
        private String internalCode;

        public int getCode() {
            return this.code;
        }

        public String getDescription() {
            return this.description;
        }

        public String getMessage() {
            return this.message;
        }

        public String getInternalCode() {
            return this.internalCode;
        }

        /**
         * Nothing is validated. The code is not checked against the constants, and message,
         * description or internalCode may be null.
         */
        public ASTResult(int code, String message, String description, String internalCode) {
            this.code = code;
            this.message = message;
            this.description = description;
            this.internalCode = internalCode;
        }
    }

    public interface IASTVerifyCustomerIdCallback {
        public void onSuccess();

        public void onError(ASTResult error);
    }

    public interface IASTTokenCallback {
        public void onSuccess(String token, String auid);

        public void onError(ASTResult error);
    }

    public interface IASTCallbackCancelLoginSequence {
        public void onFinish();
    }

    public interface IASTCallback {
        public void onError(ASTResult error);
    }

    public interface IASTListener {
        public void onLogin();

        public void onLogout();
    }

    public interface IASTPermissionCallback {
        public void onSuccess(ArrayList<String> permissionList);

        public void onError(ASTResult error);
    }

    /**
     * クライアントを初期化する。
     */
    public ASTResult init(Context appContext, final String clientId, final String clientSecret, final String id) {
        return m_auLoginInternal.init(appContext, clientId, clientSecret, id);
    }

    /**
     * 追加の引数を指定してクライアントを初期化する。
     */
    public ASTResult init(Context appContext, final String clientId, final String clientSecret, final String id, final String privacyPolicyUrl) {
        return m_auLoginInternal.init(appContext, clientId, clientSecret, id, privacyPolicyUrl);
    }

    /**
     * ＧＡ送信設定機能。
     * GoogleAnalyticsTrackerオブジェクトを登録する。
     *
     * @param tracker Googleアナリティクストラッカーオブジェクト
     */
    public ASTResult addGoogleAnalyticsTracker(Tracker tracker) {
        return m_auLoginInternal.addGoogleAnalyticsTracker(tracker);
    }

    /**
     * ＧＡトラッカー リスト全消し機能。
     * すでに登録済みのGoogleAnalyticsTrackerがすべて削除されます。
     */
    public ASTResult removeAllGoogleAnalyticsTracker() {
        return m_auLoginInternal.removeAllGoogleAnalyticsTracker();
    }

    /**
     * ＧＡ送信フラグ設定機能。
     * 機能の利用可否をフラグにて設定します。
     *
     * @param enable (boolean)
     *                true:GA送信させたい / false:GA送信させ不要
     */
    public ASTResult setGoogleAnalyticsEnabled(boolean enable) {
        return m_auLoginInternal.setGoogleAnalyticsEnabled(enable);
    }

    /**
     * 画面の向きの指定機能。
     */
    public ASTResult setScreenOrientation(int orient) {
        return m_auLoginInternal.setScreenOrientation(orient);
    }

    /**
     * ASTログイン状態の変更を受け取るリスナーを登録する。
     *
     * @param listener リスナーインスタンス
     */
    public ASTResult addASTListener(IASTListener listener) {
        return m_auLoginInternal.addASTListener(listener);
    }

    /**
     * トークンを取得
     *
     * @param forceReLogin トークンを再取得するかのフラグ
     */
    public ASTResult getAuidToken(Activity activity, final String serviceProfileId, final boolean forceReLogin, final IASTTokenCallback callback) {
        return m_auLoginInternal.getAuidToken(activity,serviceProfileId,forceReLogin,callback);
    }

    /**
     * Only these overloads pass an explicit auth type. The shorter ones leave that choice to
     * auLoginInternal.
     */
    public ASTResult getAuidToken(Activity activity,final String serviceProfileId, final boolean forceReLogin, ASTAuthType astAuthType, final IASTTokenCallback callback) {
        return m_auLoginInternal.getAuidToken(activity,serviceProfileId,forceReLogin,astAuthType,callback);
    }

    /**
     * This overload takes no Activity, so the caller supplies no screen for any login UI.
     */
    public ASTResult getAuidToken(final String serviceProfileId, final boolean forceReLogin, final IASTTokenCallback callback) {
        return m_auLoginInternal.getAuidToken(serviceProfileId,forceReLogin,callback);
    }

    /**
     * トークンを取得
     *
     * @param forceReLogin トークンを再取得するかのフラグ
     */
    public ASTResult getAuthToken(Activity activity, final String clientId, final String serviceProfileId, final boolean forceReLogin, final IASTTokenCallback callback){
        return m_auLoginInternal.getAuthToken(activity,clientId,serviceProfileId,forceReLogin,callback);
    }

    /**
     * Same shape as getAuidToken, but it also passes a clientId for the token request.
     */
    public ASTResult getAuthToken(Activity activity, final String clientId, final String serviceProfileId, final boolean forceReLogin, ASTAuthType astAuthType, final IASTTokenCallback callback){
        return m_auLoginInternal.getAuthToken(activity,clientId,serviceProfileId,forceReLogin,astAuthType,callback);
    }

    public ASTResult getAuthToken(final String clientId, final String serviceProfileId, final boolean forceReLogin, final IASTTokenCallback callback){
        return m_auLoginInternal.getAuthToken(clientId,serviceProfileId,forceReLogin,callback);
    }

    /**
     * 設定メニューの表示要求
     */
    public ASTResult showSettingMenu(Activity activity, IASTCallback callback) {
        return m_auLoginInternal.showSettingMenu(activity,callback);
    }


    public ASTResult setAstMode(ASTMode mode) {
        return m_auLoginInternal.setAstMode(mode);
    }

    public String getAuidAlias() {
        return m_auLoginInternal.getAuidAlias();
    }

    /**
     * ログイン処理中断
     * トークン取得等のログイン処理をキャンセルする
     *
     * @param callback キャンセル完了時に通知
     */
    public ASTResult cancelLoginSequence(IASTCallbackCancelLoginSequence callback) {
        return m_auLoginInternal.cancelLoginSequence(callback);
    }

    public ASTResult getRequiredPermissions(IASTPermissionCallback callback) {
        return m_auLoginInternal.getRequiredPermissions(callback);
    }

    public boolean isALMLEnabled() {
        return m_auLoginInternal.isALMLEnabled();
    }

    public boolean isCore() {
        return m_auLoginInternal.isCore();
    }

    public void checkASTLoginState() {
        m_auLoginInternal.checkASTLoginState();
    }
    public void logoutByUserAction() {
        m_auLoginInternal.logoutByUserAction();
    }



    public boolean isActiveId()
    {
        return m_auLoginInternal.isActiveId();
    }

    public String getASTVersion()
    {
        return m_auLoginInternal.getASTVersion();
    }

    /**
     * 会員登録画面表示機能
     */
    public ASTResult registerId(Activity activity, IASTCallback callback) {
        return m_auLoginInternal.registerId(activity,callback);
    }

    public ASTLoginState getASTLoginState() {
        return m_auLoginInternal.getASTLoginState();
    }

    /**
     * getState inverts getInt, so each number must stay unique and match a case there. Renumbering
     * changes how existing ints decode.
     */
    public enum ASTLoginState {
        NO_LOGIN(1),
        LOGINED(2),
        USER_DID_LOGOUT(3),
        USER_DID_LOGIN(4);

        private final int value;

        ASTLoginState(int value) {
            this.value = value;
        }

        public int getInt() {
            return this.value;
        }

        public static ASTLoginState getState(int stateValue) {
            switch (stateValue) {
                case 1:
                    return NO_LOGIN;
                case 2:
                    return LOGINED;
                case 3:
                    return USER_DID_LOGOUT;
                case 4:
                    return USER_DID_LOGIN;
                // Any unknown value, including 0 or negatives, reads as USER_DID_LOGIN instead of
                // failing. For example, getState(7) returns USER_DID_LOGIN.
                default:
                    return USER_DID_LOGIN;
            }
        }
    }

    /**
     * Same int mapping rule as ASTLoginState: getState must stay in step with these numbers.
     */
    public enum ASTMode {
        CORE_MODE(1),
        ALML_MODE(2);
        private final int value;

        ASTMode(int value) {
            this.value = value;
        }

        public int getInt() {
            return this.value;
        }

        public static ASTMode getState(int stateValue) {
            switch (stateValue) {
                case 1:
                    return CORE_MODE;
                case 2:
                    return ALML_MODE;
                // Unknown values fall back to CORE_MODE. For example, getState(0) and getState(3)
                // both return CORE_MODE.
                default:
                    return CORE_MODE;
            }
        }
    }

    /**
     * Unlike the other enums, this one has no reverse lookup from int; getInt is one-way.
     */
    public enum ASTAuthType {
        AUTO(1),
        MANUAL(2);
        private final int value;

        ASTAuthType(int value) {
            this.value = value;
        }

        public int getInt() {
            return this.value;
        }
    }

}
