/*
 * Base class for roles that run the ID login flows on Android: token retrieval, ID registration
 * and customer verification. Each request checks its input, reads the login state through the
 * shared LoginManager and aSTCore, and saves its parameters in fields. doLogin then starts a login
 * Activity through an explicit Intent. Results come back through two one-shot callbacks:
 * mASTTokenCallback for token requests and mAstCallback for the other screen requests. Every
 * doCallback variant clears its callback after firing. ActivitySpy replays the last request
 * (mRequest) when the user comes back to a non-login Activity, and updateAppLoginState compares
 * the login state before and after to send login, relogin or logout notices.
 */
package com.lanretix.android.ast.client.role;

import static com.lanretix.android.ast.client.auLoginInternalError.ResultCode.CANCEL_COMMAND;
import static com.lanretix.android.ast.client.auLoginInternalError.ResultCode.ERR_BUSY;
import static com.lanretix.android.ast.client.auLoginInternalError.ResultCode.ERR_CONNECTION_2;
import static com.lanretix.android.ast.client.auLoginInternalError.ResultCode.ERR_INPUT_ERROR;
import static com.lanretix.android.ast.client.auLoginInternalError.ResultCode.ERR_NEED_ACTIVITY;
import static com.lanretix.android.ast.client.auLoginInternalError.ResultCode.ERR_NOT_REACHABLE_2;
import static com.lanretix.android.ast.client.auLoginInternalError.ResultCode.ERR_OTHER;
import static com.lanretix.android.ast.client.auLoginInternalError.ResultCode.ERR_OTHER_2;
import static com.lanretix.android.ast.client.auLoginInternalError.ResultCode.ERR_PARAM;
import static com.lanretix.android.ast.client.auLoginInternalError.ResultCode.ERR_PARAM_2;
import static com.lanretix.android.ast.client.auLoginInternalError.ResultCode.ERR_SERVER_RESPONSE_401;
import static com.lanretix.android.ast.client.auLoginInternalError.ResultCode.ERR_SERVER_RESPONSE_ERROR;
import static com.lanretix.android.ast.client.auLoginInternalError.ResultCode.ERR_SERVER_RESPONSE_NOT_401;
import static com.lanretix.android.ast.client.auLoginInternalError.ResultCode.NO_ERROR;
import static com.lanretix.android.ast.client.auLoginInternalError.ResultCode.USER_CANCEL;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanretix.android.ast.ASTaCore.aSTCore;
import com.lanretix.android.ast.ASTaCore.aSTCoreResult;
import com.lanretix.android.ast.ASTaCore.aSTLoginInfo;
import com.lanretix.android.ast.ASTaCore.interfaces.authTokenCallback;
import com.lanretix.android.ast.ILoginResponse;
import com.lanretix.android.ast.auIdLogin;
import com.lanretix.android.ast.client.ASTCoreOptionalFeature;
import com.lanretix.android.ast.client.LibraryInfo;
import com.lanretix.android.ast.client.LogUtil;
import com.lanretix.android.ast.client.Util;
import com.lanretix.android.ast.client.auLoginInternalError;
import com.lanretix.android.ast.client.auLoginManager;
import com.lanretix.android.ast.client.command.GetTokenOption;
import com.lanretix.android.ast.client.login.BackToChildActivity;
import com.lanretix.android.ast.client.login.LoginActivity;
import com.lanretix.android.ast.client.login.LoginManager;
import com.lanretix.android.ast.client.login.LoginMyRequestActivity;
import com.lanretix.android.ast.client.login.LoginResponse;
import com.lanretix.android.ast.client.login.LoginResult;
import com.lanretix.android.ast.client.login.LoginStateManager;
import com.lanretix.android.ast.client.loginstatus.auIdAliasName;
import com.lanretix.android.ast.client.screenorientation.ScreenOrientation;

import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Subclasses supply the token call, the two doLogin entry points, the login judgement and
 * setAppLogin. The request bookkeeping and result conversion live here.
 */
abstract public class ASTCoreRole implements Role {

    ///////////////////////////////////////////////
    // 定数
    /*package*/ static final int ACTION_UNKNOWN         = 0;
    /*package*/ static final int ACTION_GET_AUTH_TOKEN  = 1;
    /*package*/ static final int ACTION_SHOW_SETTING_MENU = 2;
    /*package*/ static final int ACTION_REGISTER_ID       = 3;
    /*package*/ static final int ACTION_VERIFY_CUSTOMER_ID       = 4;

    ///////////////////////////////////////////////
    // パラメータ名定数
    private static final String WAKE_UP_SELF = "WAKE_UP_SELF";

    ///////////////////////////////////////////////
    // 内部フィールド
    Context mContext;
    /*package*/ boolean mSelfParent;
    /*package*/ String mMasterCpId;
    /*packaqge*/ Role.ILoginCallback mAstCallback;
    /**
     * Receiver for the current getAuthToken result, kept apart from mAstCallback so a token
     * request and a screen request each report to their own caller. It is set in getAuthToken and
     * cleared after one delivery, or by any failing finishASTCoreRequest.
     */
    private Role.ILoginCallback mASTTokenCallback;
    /*package*/ LoginStateManager mLoginStateManager;
    /*package*/ String mRequest;
    /*package*/ AuthTokenRequestParam mAuthTokenRequestParam;
    /*package*/ RequestParam mShowSettingMenuRequestParam;
    /**
     * Saved by doRegisterId so that loginContinue can replay the registration with the same
     * activity, master CPID and request ID.
     */
    private RequestParam mRegisterIdRequestParam;
    /**
     * Saved by doVerifyCustomerId, including pinPrefer, so that reRequest can rebuild the nested
     * verification Bundle when the flow is continued.
     */
    private VerifyCustomerIdRequestParam mVerifyCustomerIdRequestParam;
    /*package*/ ActivitySpy mActivitySpy;
    /*package*/ boolean mAuIdChangedViaAgreement = false;

    ///////////////////////////////////////////////
    // 内部メソッド
    /*package*/ abstract auIdLogin.ASTResult doGetAuthToken(aSTLoginInfo loginInfo, AuthTokenRequestParam param, Map<String, String> requestApiParams);

    /*package*/ abstract void doLogin(Activity activity, String requestActionString, Intent intent, Map<String, String> requestApiParams, String loginRequest);

    /*package*/ abstract void doLogin(Activity activity, String requestActionString, Map<String, String> requestApiParams, String loginRequest);

    /**
     * Subclass decision on whether the app counts as logged in. checkASTLoginState reaches it
     * through the public judgeAndUpdateAppLogin.
     */
    abstract boolean judgeAndUpdateAppLogin_();

    abstract aSTCoreResult prepareASTCore(aSTLoginInfo loginInfo);

    /**
     * Called by notifyLoginForApp whenever the detected state change ends in a logged-in state,
     * before auLoginManager is notified.
     */
    abstract void setAppLogin();

    @Override
    public boolean isALML() {
        return false;
    }

    // auIdログインシーケンス中断
    @Override
    public void cancelLoginSequence() {
        // The null check covers the case where no spy was started. stop() also clears the field,
        // so calling cancel twice does not unregister twice.
        if (mActivitySpy != null) {
            mActivitySpy.stop();
        }

        // The local broadcast reaches LoginActivity in this process before either caller is told
        // about the cancellation.
        sendCancelCommandBroadcast();

        // コールバックを呼び出す
        doCallback(auLoginInternalError.ResultCode.CANCEL_COMMAND);
        // Both receivers are tried: mAstCallback first, then the token callback. Each fires only
        // if it is still set, so a caller with one pending request gets exactly one
        // CANCEL_COMMAND.
        doCallback(CANCEL_COMMAND, null, null, false);
    }


    @Override
    public ArrayList<String> getRequiredPermissions(String otherPackagePrefix) {
            // This role needs no extra permissions. The list is always empty, whatever
            // otherPackagePrefix holds.
            ArrayList<String> required = new ArrayList<String>();
            LogUtil.dTrace("#debug6#", "CoreRole getRequiredPermissions required=" + required.size());
            return required;
    }

    /**
     * Snapshot of one request, kept so that reRequest can replay it and createRequestID can hash
     * it. The base fields feed the intent extras for every request type.
     */
    class RequestParam {
        String request;
        Activity activity;
        String masterCpId;
        boolean selfParent;
        ILoginCallback callback;
        String requestApiID;
        boolean onlyPermission;
    }
    /**
     * Adds the token arguments. enforceManualLogin is read from the optional feature setting when
     * the request is made and is not supplied by the caller.
     */
    class AuthTokenRequestParam extends RequestParam {
        String cpId;
        String authTokenType;
        boolean refresh;
        GetTokenOption option;
        boolean enforceManualLogin;
    }
    /**
     * pinPrefer travels to the login screen inside a nested Bundle, not as a top-level extra.
     */
    class VerifyCustomerIdRequestParam extends RequestParam {
        boolean pinPrefer;
    }

    /**
     * After start(), listens to the lifecycle of every Activity in the application. Only the
     * resume event acts, and it does so at most once, because stop() runs first.
     */
    class ActivitySpy implements Application.ActivityLifecycleCallbacks {

        private final Activity mActivity;

        ActivitySpy(Activity activity) {
            mActivity = activity;
        }

        void start() {
            // Registered on the Application, so callbacks arrive for all activities in the
            // process, not only the one passed to the constructor.
            mActivity.getApplication().registerActivityLifecycleCallbacks(this);
        }

        void stop() {
            mActivity.getApplication().unregisterActivityLifecycleCallbacks(this);

            // Clearing the outer field lets a new spy be installed and keeps cancelLoginSequence
            // from stopping a spy that is already detached.
            mActivitySpy = null;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Any resumed Activity other than the two login screens ends the watch. Coming back
            // from the login UI to the app therefore triggers the continuation.
            if (canDoCallback(activity)) {
                // ログイン画面以外の Activity が再開したら監視を終了する
                stop();

                // メインスレッドで後から再リクエストする
                Handler handler = new Handler(Looper.getMainLooper());
                // Posting to the main looper runs loginContinue after this lifecycle callback has
                // returned, not inside it.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // 認証画面の続から呼び出し
                        loginContinue();
                    }
                });
            }
        }

        private boolean canDoCallback(Activity activity) {
            String activityName = activity.getClass().getName();
            // Matching is by exact class name, so a subclass of either login Activity counts as a
            // non-login Activity.
            boolean isLoginActivity = activityName.equals(LoginActivity.class.getName());
            boolean isLoginMyRequestActivity = activityName.equals(LoginMyRequestActivity.class.getName());
            return !isLoginActivity && !isLoginMyRequestActivity;
        }

        @Override
        public void onActivityPaused(Activity activity) {}
        @Override
        public void onActivityStopped(Activity activity) {}
        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
        @Override
        public void onActivityDestroyed(Activity activity) {}
    }

    /**
     * LoginManagerを取得します
     *
     * @return LoginManager
     */
    /*package*/ LoginManager getLoginManager() {
        return LoginManager.getInstance();
    }


    /**
     * aSTCoreを取得します
     *
     * @return aSTCore
     */
    /*package*/ aSTCore getASTCore() {
        return LoginManager.getInstance().getASTCore();
    }


    /**
     * User Agent 設定
     */
    /*package*/ void setupUserAgent() {
        LoginManager.getInstance().setupUserAgent();
    }

    /**
     * 呼び出し元へ戻るためのヘルパーメソッド。
     * @return 利用者へ返すべき ASTResult を返す
     */
    /*packagge*/ auIdLogin.ASTResult abortRequest(aSTCoreResult result) {
        LogUtil.e("#debug#", "ASTCoreRole.abortRequest()  @-- result = " + result);
        // Stores the core result as the last result before converting it. Unlike
        // finishASTCoreRequest, this leaves both callbacks in place.
        getLoginManager().setLastASTCoreResult(result);
        return auLoginInternalError.createASTResult(convertResultCode(result), result.toString());
    }

    /**
     * 呼び出し元へ戻るためのヘルパーメソッド。
     * @return 利用者へ返すべき ASTResult を返す
     */
    /*packagge*/ auIdLogin.ASTResult abortRequest(auLoginInternalError.ResultCode result) {
        LogUtil.e("#debug#", "ASTCoreRole.abortRequest()  @-- result = " + result);
        // This variant does not touch the last stored core result, because it has no
        // aSTCoreResult.
        return auLoginInternalError.createASTResult(result);
    }

    /**
     * 呼び出し元へ戻るためのヘルパーメソッド。(ASTCore 呼び出し失敗時)
     * @return 利用者へ返すべき ASTResult を返す
     */
    /*package*/ auIdLogin.ASTResult finishASTCoreRequest(aSTCoreResult result) {
        LogUtil.e("#debug#", "ASTCoreRole.finishASTCoreRequest()  @-- result = " + result);
        getLoginManager().setLastASTCoreResult(result);
        // On any code other than CODE_OK, both callbacks are dropped, so no later asynchronous
        // result reaches a caller that was already given a failure. On CODE_OK they stay set for
        // the pending result.
        if (result.getCode() != aSTCoreResult.CODE_OK) {
            // リクエスト失敗時は設定した Callback を破棄
            mAstCallback = null;
            mASTTokenCallback = null;
        }
        return auLoginInternalError.createASTResult(convertResultCode(result), result.toString());
    }

    /**
     * 呼び出し元へ戻るためのヘルパーメソッド。
     * @return 利用者へ返すべき ASTResult を返す
     */
    private auIdLogin.ASTResult finishASTCoreRequest(auLoginInternalError.ResultCode result, String message) {
        LogUtil.e("#debug#", "ASTCoreRole.finishASTCoreRequest()  @-- result = " + result);
        // Only checkCpID uses this variant, to attach its fixed message to the result.
        if (result != NO_ERROR) {
            // リクエスト失敗時は設定した Callback を破棄
            mAstCallback = null;
            mASTTokenCallback = null;
        }
        return auLoginInternalError.createASTResult(result, message);
    }

    /**
     * 呼び出し元へ戻るためのヘルパーメソッド。
     * @return 利用者へ返すべき ASTResult を返す
     */
    /*package*/ auIdLogin.ASTResult finishASTCoreRequest(auLoginInternalError.ResultCode result) {
        LogUtil.e("#debug#", "ASTCoreRole.finishASTCoreRequest()  @-- result = " + result);
        // doRegisterId and doVerifyCustomerId also call this with NO_ERROR after launching the
        // screen. In that case both callbacks stay set for the screen's answer.
        if (result != NO_ERROR) {
            // リクエスト失敗時は設定した Callback を破棄
            mAstCallback = null;
            mASTTokenCallback = null;
        }
        return auLoginInternalError.createASTResult(result);
    }

    /**
     * 認証トークンを取得する。
     * @param masterCpId        マスタCPID
     * @param activity          activity
     * @param cpId              CPID
     * @param authTokenType     認証情報の種別
     * @param refresh           true:auTokenを毎回最新化 false:キャッシュデータ利用
     * @param option            認証情報取得時のオプションパラメータ
     * @param selfParent        親アプリが自分かのフラグ
     *                          true: 親アプリが自分  false: 親アプリが別アプリ
     * @param callback          コールバック
     * @return 利用者へ返すべき ASTResult を返す
     */
    /*package*/
    auIdLogin.ASTResult getAuthToken(String masterCpId, Activity activity, String cpId, String authTokenType, boolean refresh, GetTokenOption option,
                                     boolean selfParent, Role.ILoginCallback callback) {
        // CPIDのチェック
        auIdLogin.ASTResult result = checkCpID(cpId);
        // checkCpID returns null when the CPID is accepted. Otherwise its result is returned
        // before any field of this request is changed.
        if (result != null) {
            return result;
        }

        // Saved before the state check, because notifyLogin later passes it to checkASTLoginState.
        mMasterCpId = masterCpId;

        // User Agent 設定
        setupUserAgent();

        // ASTCore 生成と認証状態確認
        final aSTLoginInfo loginInfo = new aSTLoginInfo();
        // If this check fails, finishASTCoreRequest clears both callback fields. That includes one
        // still pending from an earlier request, since the new callback is only stored after this
        // point.
        aSTCoreResult requestResult = getLoginManager().getLoginState(mContext, loginInfo);

        if (requestResult.getCode() != aSTCoreResult.CODE_OK) {
            return finishASTCoreRequest(requestResult);
        }

        // コールバック設定
        mASTTokenCallback = callback;

        // トークン取得用パラメータをセット
        mAuthTokenRequestParam = new AuthTokenRequestParam();
        // The request string "getAuthToken" maps to ACTION_GET_AUTH_TOKEN and to LoginActivity in
        // the lookup methods below.
        mAuthTokenRequestParam.request = "getAuthToken";
        mAuthTokenRequestParam.selfParent = selfParent;
        mAuthTokenRequestParam.masterCpId = masterCpId;
        mAuthTokenRequestParam.activity = activity;
        mAuthTokenRequestParam.cpId = cpId;
        mAuthTokenRequestParam.authTokenType = authTokenType;
        mAuthTokenRequestParam.refresh = refresh;
        mAuthTokenRequestParam.option = option;
        mAuthTokenRequestParam.callback = callback;
        // Read from the configured login auth type, so every token request in an app set to manual
        // login carries true here and in the ID hash.
        mAuthTokenRequestParam.enforceManualLogin = isEnforceManualLoginRequest();
        // Must run after every other field is set, because createRequestID hashes masterCpId,
        // enforceManualLogin, cpId, authTokenType, refresh and the option auth type. Moving it
        // earlier would hash default values.
        mAuthTokenRequestParam.requestApiID = createRequestID("getAuthToken", mAuthTokenRequestParam);

        // リクエストパラメータ
        final Map<String,String> requestApiParams = new HashMap<>();
        // All values are strings. setIntentOptionParams turns the keys it lists as boolean, such
        // as loginParentSelf and aSTCoreArgRefresh, into boolean extras true only for "TRUE".
        requestApiParams.put("loginGaTrackerID", masterCpId);
        requestApiParams.put("loginParentSelf", selfParent ? "TRUE" : "FALSE");
        requestApiParams.put("aSTCoreArgCpId", cpId);
        requestApiParams.put("aSTCoreArgAuthTokenType", authTokenType);
        requestApiParams.put("aSTCoreArgRefresh", refresh ? "TRUE" : "FALSE");
        requestApiParams.put("loginRequestApiID", mAuthTokenRequestParam.requestApiID);
        requestApiParams.put("enforceManualLogin", isEnforceManualLoginRequest() ? "TRUE" : "FALSE");
        // The default "loginAuthTypeNone" is replaced only when the option has AUTO or MANUAL. Any
        // other authType value leaves the default.
        requestApiParams.put("loginAuthType", "loginAuthTypeNone");
        if (hasGetAuthTokenOption(mAuthTokenRequestParam) && mAuthTokenRequestParam.option.hasAuthType()) {
            switch (mAuthTokenRequestParam.option.authType) {
                case AUTO:
                    requestApiParams.put("loginAuthType", "loginAuthTypeAuto");
                    break;
                case MANUAL:
                    requestApiParams.put("loginAuthType", "loginAuthTypeManual");
                    break;
                default:
                    break;
            }
        }

        // The subclass does the actual work. On anything but SUCCESS the token callback is
        // dropped, while mAuthTokenRequestParam stays stored.
        auIdLogin.ASTResult getAuthTokenResult = doGetAuthToken(loginInfo, mAuthTokenRequestParam, requestApiParams);
        if (getAuthTokenResult.getCode() != auIdLogin.ASTResult.SUCCESS) {
            mASTTokenCallback = null;
        }
        return getAuthTokenResult;
    }

    aSTCoreResult getAuthToken(final AuthTokenRequestParam param) {
        // A null parameter throws IllegalArgumentException before anything is logged or requested.
        if (param == null) {
            throw new IllegalArgumentException();
        }
        printParams(param);

        // ログイン状態を取得する
        aSTLoginInfo loginInfo = new aSTLoginInfo();
        // A failed state read is returned directly, and neither callback is fired for it.
        aSTCoreResult requestResult = getLoginManager().getLoginState(mContext, loginInfo);
        if (requestResult.getCode() != aSTCoreResult.CODE_OK) {
            return requestResult;
        }

        // 認証トークン取得要求
        return getASTCore().getAuthToken(param.refresh, param.authTokenType, param.cpId, new authTokenCallback() {

            @Override
            public void onSuccess(aSTCoreResult result, String accessToken, String accessTokenSecret, boolean useCacheData) {
                LogUtil.d("#debug#", "ASTCoreRole.getAuthToken() getAuthToken().onSuccess()  @-- result            = " + result);
                // The token and secret are masked in the log. Only their presence is shown.
                LogUtil.d("#debug#", "ASTCoreRole.getAuthToken() getAuthToken().onSuccess()  @-- accessToken       = " + (accessToken != null ? "****" : null));
                LogUtil.d("#debug#", "ASTCoreRole.getAuthToken() getAuthToken().onSuccess()  @-- accessTokenSecret = " + (accessTokenSecret != null ? "****" : null));
                LogUtil.d("#debug#", "ASTCoreRole.getAuthToken() getAuthToken().onSuccess()  @-- useCacheData      = " + useCacheData);

                // Login state and app notifications are updated before the caller receives the
                // token. If no LoginStateManager is pending, this step returns at once.
                updateAppLoginState();
                doCallback(result, accessToken, accessTokenSecret, useCacheData);

            }

            @Override
            public void onFailure(aSTCoreResult result) {
                // Failure without a resolve URL: either hand over to a login screen for the
                // secondary action, or report the converted core result.
                LogUtil.e("#debug#", "ASTCoreRole.getAuthToken() getAuthToken().onFailure()  @-- result = " + LoginManager.getResult(result));

                // When the core result needs a follow-up screen, an Activity is required to show
                // it. Without one the caller gets ERR_NEED_ACTIVITY, while the core result is
                // still recorded as the last result.
                if (LoginManager.needsGetAuthTokenSecondaryAction(result)) {
                    if (param.activity == null) {
                        // activity を利用して login view を表示するためコールバック呼び出し元のアプリに Activity 指定を求める
                        doCallback(ERR_NEED_ACTIVITY, result, null, null, false);
                        return;
                    }
                    doGetAuthTokenSecondaryAction(result, param);
                    return;
                }
                // Ordinary failures reach the caller through convertResultCode, for example
                // CODE_BUSY becomes ERR_BUSY.
                doCallback(result, null, null, false);
            }

            /**
             * APIの呼び出しに失敗したときのコールバック
             *
             * @param result               APIの結果
             * @param requestResolveUrl    APIを解決するためのURL
             */
            @Override
            public void onFailure(aSTCoreResult result, URL requestResolveUrl) {
                // Failure with a resolve URL. The cases are tried in order: secondary action
                // first, then the URL, then ERR_PARAM.
                LogUtil.e("#debug#", "ASTCoreRole.getAuthToken() getAuthToken().onFailure()  @-- result     = " + LoginManager.getResult(result));
                LogUtil.e("#debug#", "ASTCoreRole.getAuthToken() getAuthToken().onFailure()  @-- resolveUrl = " + requestResolveUrl);

                // The secondary action takes priority even when a resolve URL was supplied.
                if (LoginManager.needsGetAuthTokenSecondaryAction(result)) {
                    if (param.activity == null) {
                        // activity を利用して login view を表示するためコールバック呼び出し元のアプリに Activity 指定を求める
                        doCallback(ERR_NEED_ACTIVITY, result, null, null, false);
                        return;
                    }
                    doGetAuthTokenSecondaryAction(result, param);
                    return;
                }

                // resolveUrl がある場合 resolveUrl で login view を表示する
                if (requestResolveUrl != null) {
                    if (param.activity == null) {
                        // activity を利用して login view を表示するためコールバック呼び出し元のアプリに Activity 指定を求める
                        doCallback(ERR_NEED_ACTIVITY, result, null, null, false);
                        return;
                    }
                    requestLoginViewForResolveUrl(param, requestResolveUrl);
                    return;
                }

                // ログイン画面表示に必要な引数が取得できなかったのでパラメーターエラーとする
                doCallback(ERR_PARAM, result, null, null, false);
            }
        });
    }
    /**
     * Builds the arguments the login screen needs to call getAuthToken again. Unlike the first
     * call, no loginParentSelf or loginRequestApiID is added.
     */
    private void doGetAuthTokenSecondaryAction(aSTCoreResult result, AuthTokenRequestParam param) {
        // getAuthToken 再度呼び出し時に必要なパラメータ
        final Map<String,String> requestApiParams = new HashMap<>();
        requestApiParams.put("loginGaTrackerID", param.masterCpId);
        requestApiParams.put("aSTCoreArgCpId", param.cpId);
        requestApiParams.put("aSTCoreArgAuthTokenType", param.authTokenType);
        requestApiParams.put("aSTCoreArgRefresh", param.refresh ? "TRUE" : "FALSE");

        // LoginManager derives the request name for the screen from the failed core result. It is
        // launched in the parent package.
        final String request = LoginManager.getGetAuthTokenSecondaryAction(result);
        doLogin(param.activity, RoleFactory.getParentName(mContext), requestApiParams, request);
    }

    /**
     * Same core arguments plus the resolve URL as a string extra. The URL must be non-null here.
     */
    private void requestLoginViewForResolveUrl(AuthTokenRequestParam param, URL requestResolveUrl) {
        final Map<String,String> requestApiParams = new HashMap<>();
        requestApiParams.put("loginGaTrackerID", param.masterCpId);
        requestApiParams.put("aSTCoreArgCpId", param.cpId);
        requestApiParams.put("aSTCoreArgAuthTokenType", param.authTokenType);
        requestApiParams.put("aSTCoreArgRefresh", param.refresh ? "TRUE" : "FALSE");
        requestApiParams.put("requestResolveURL", requestResolveUrl.toString());
        // Unlike the other launches, this targets this app's own package name, not the parent's.
        // "resolveURL" maps to LoginMyRequestActivity, which reRequest never replays.
        doLogin(param.activity, mContext.getPackageName(), requestApiParams, "resolveURL");
    }

    /**
     * ID登録
     *
     * @param loginInfo     ログイン情報
     * @param masterCpId    マスタCPID
     * @param activity      activity
     * @param callback      コールバック
     * @return 遷移した場合は NO_ERROR、ログイン状態が対象外の場合は ERR_OTHER の ASTResult を返す
     */
    /*package*/
    auIdLogin.ASTResult doRegisterId(aSTLoginInfo loginInfo, String masterCpId, Activity activity, ILoginCallback callback) {

        // Parent-self comes from the mSelfParent field, not from a parameter as in getAuthToken.
        mMasterCpId = masterCpId;

        // リクエストパラメータをセット
        mRegisterIdRequestParam = new RequestParam();
        mRegisterIdRequestParam.request = "registerId";
        mRegisterIdRequestParam.selfParent = mSelfParent;
        mRegisterIdRequestParam.masterCpId = masterCpId;
        mRegisterIdRequestParam.activity = activity;
        mRegisterIdRequestParam.callback = callback;
        mRegisterIdRequestParam.requestApiID = createRequestID("registerId", mRegisterIdRequestParam);


        // User Agent 設定
        setupUserAgent();

        // The manager keeps the login state from before the request. notifyLogin later compares it
        // with the state read after the screen closes.
        mLoginStateManager = new LoginStateManager(LoginStateManager.LoginRequest.REGISTER_ID, loginInfo);
        mAstCallback = callback;

        final Map<String,String> requestApiParams = new HashMap<>();
        requestApiParams.put("loginGaTrackerID", masterCpId);
        requestApiParams.put("loginParentSelf", mSelfParent ? "TRUE" : "FALSE");
        requestApiParams.put("loginRequestApiID", mRegisterIdRequestParam.requestApiID);

        LogUtil.d("#debug#", "ASTCoreRole.doRegisterId()  #-- loginInfo.getLoginState() = " + LoginManager.getStringLoginState(loginInfo.getLoginState()));

        // Each state listed, including the bare value 4, launches the registration screen. Any
        // other value gives ERR_OTHER. The state manager set above stays in place either way,
        // while the callbacks are cleared on ERR_OTHER.
        switch (loginInfo.getLoginState()) {
            case aSTLoginInfo.NO_INIT:
            case aSTLoginInfo.USER_LOGIN:
            case aSTLoginInfo.ID_LOGIN:
            case aSTLoginInfo.FULL_LOGIN:
            case 4:
            case aSTLoginInfo.NO_LOGIN: {
                // 登録画面表示しID登録する
                String requestActionString = RoleFactory.getParentName(mContext);
                doLogin(activity, requestActionString, requestApiParams, "registerId");
                // NO_ERROR only means the screen launch was attempted. The final outcome arrives
                // later through mAstCallback.
                return finishASTCoreRequest(NO_ERROR);
            }
            default:
                // その他のログイン状態は処理をエラーとする
                return finishASTCoreRequest(ERR_OTHER);
        }
    }
    /*package*/
    auIdLogin.ASTResult doVerifyCustomerId(aSTLoginInfo loginInfo, String masterCpId, Activity activity, boolean pinPrefer, ILoginCallback callback) {

        mMasterCpId = masterCpId;

        // リクエストパラメータをセット
        mVerifyCustomerIdRequestParam = new VerifyCustomerIdRequestParam();
        // "verifyCustomerId" maps to ACTION_VERIFY_CUSTOMER_ID and also selects the special result
        // mapping in doCallback(String, int, Bundle).
        mVerifyCustomerIdRequestParam.request = "verifyCustomerId";
        mVerifyCustomerIdRequestParam.selfParent = mSelfParent;
        mVerifyCustomerIdRequestParam.masterCpId = masterCpId;
        mVerifyCustomerIdRequestParam.activity = activity;
        mVerifyCustomerIdRequestParam.pinPrefer = pinPrefer;
        mVerifyCustomerIdRequestParam.callback = callback;
        mVerifyCustomerIdRequestParam.requestApiID = createRequestID("verifyCustomerId", mVerifyCustomerIdRequestParam);

        setupUserAgent();

        mLoginStateManager = new LoginStateManager(LoginStateManager.LoginRequest.VERIFY_CUSTOMER_ID, loginInfo);
        mAstCallback = callback;

        // Unlike registration, the arguments travel on a prepared Intent. pinPrefer sits inside a
        // nested Bundle, and loginParentSelf is a real boolean extra, not a "TRUE"/"FALSE" string.
        final Bundle requestApiParams = new Bundle();
        requestApiParams.putBoolean("loginRequestVerifyCustomerIdParamPinPrefer", pinPrefer);

        Intent intent = new Intent();
        intent.putExtra("loginRequestVerifyCustomerIdParam", requestApiParams);
        intent.putExtra("loginParentSelf", mSelfParent);
        intent.putExtra("loginGaTrackerID", masterCpId);
        intent.putExtra("loginRequestApiID", mVerifyCustomerIdRequestParam.requestApiID);

        LogUtil.d("#debug#", "ASTCoreRole.doRegisterId()  #-- loginInfo.getLoginState() = " + LoginManager.getStringLoginState(loginInfo.getLoginState()));

        switch (loginInfo.getLoginState()) {
            case aSTLoginInfo.NO_INIT:
            case aSTLoginInfo.USER_LOGIN:
            case aSTLoginInfo.ID_LOGIN:
            case aSTLoginInfo.FULL_LOGIN:
            case 4:
            case aSTLoginInfo.NO_LOGIN: {
                // 本人確認画面を表示する
                String requestActionString = RoleFactory.getParentName(mContext);
                // The prepared intent is passed on so its extras survive. doLogin only adds the
                // class name and common extras to it, and the map argument is null.
                doLogin(activity, requestActionString, intent, null, "verifyCustomerId");
                return finishASTCoreRequest(NO_ERROR);
            }
            default:
                // その他のログイン状態は処理をエラーとする
                return finishASTCoreRequest(ERR_OTHER);
        }
    }

    /**
     * Wraps one optional-feature flag in a Bundle that doLogin sends as the "loginFeature" extra.
     */
    private Bundle getLoginFeature() {
        boolean registrationID = ASTCoreOptionalFeature.isEnabledRegistrationID(mContext);
        LogUtil.d("#debug#", "ASTCoreRole.getLoginFeature()  #-- registrationID = " + registrationID);

        Bundle loginFeature = new Bundle();
        loginFeature.putBoolean("loginFeatureRegistrationID", registrationID);
        return loginFeature;
    }

    /**
     * ログイン/ログアウト画面表示
     *
     * intent に各画面に必要なデータを設定して遷移する。
     *
     * @param activity                 activity
     * @param requestActionString      起動先パッケージ名
     * @param intent                   遷移に使う intent ( null 可能)
     * @param requestApiParams         intentに設定する追加情報( null 可能)
     * @param loginRequest             loginRequest
     * @param response                 応答の受け取り先
     */
    void doLogin(Activity activity, final String requestActionString, final Intent intent, final Map<String, String> requestApiParams, final String loginRequest, final ILoginResponse response) {
        // Activity, target package and request name are required. A null in any of them throws
        // IllegalArgumentException before an intent is touched.
        if (activity == null || requestActionString == null || loginRequest == null) {
            throw new IllegalArgumentException();
        }

        Intent i;
        // Reusing the caller's intent keeps extras such as the verification Bundle. A fresh one is
        // made only when none is given.
        if (intent == null) {
            i = new Intent();
        } else {
            // 直渡しの場合
            i = intent;
        }

        // Explicit component: requestActionString is the target package, and the class is chosen
        // from the request name. For example, "registerId" opens LoginActivity in that package.
        i.setClassName(requestActionString, getRequestActivityName(loginRequest));

        // The response receiver travels inside the intent, wrapped in LoginResponse, and can be
        // null.
        i.putExtra("loginResponse", new LoginResponse(response));
        i.putExtra("loginRequest", loginRequest);
        // The screen receives both the parent package from RoleFactory and the package of the
        // calling Activity.
        i.putExtra("loginParentPackageName", RoleFactory.getParentName(mContext));
        i.putExtra("loginClientPackageName", activity.getPackageName());

        // AstCore Client Version
        i.putExtra("astCoreClientVersion", LibraryInfo.getAstCoreClientVersion(mContext));

        // ログイン時の画面の向き設定
        int orientation = ScreenOrientation.getInstance().getOrientation(mContext);
        i.putExtra("loginScreenOrientation", orientation);

        // ASTCoreOption 機能設定
        Bundle loginFeature = getLoginFeature();
        // Optional-feature values are read from the context on every launch, so a change in
        // configuration applies to the next screen.
        i.putExtra("loginFeature", loginFeature);
        i.putExtra("oidcExtraParam", ASTCoreOptionalFeature.getOidcExtraParam(mContext));
        i.putExtra("oidcExtraParamRegistrationUrl", ASTCoreOptionalFeature.getOidcExtraParamRegistrationUrl(mContext));
        i.putExtra("oidcExtraParamRegistrationVal", ASTCoreOptionalFeature.getOidcExtraParamRegistrationVal(mContext));

        // requestApi による追加パラメータ
        setIntentOptionParams(i, requestApiParams);

        // 対象のappを起動する
        try {
            // mRequest changes only after a successful start, so loginContinue always replays the
            // last request that actually launched.
            activity.startActivity(i);
            mRequest = loginRequest;
        } catch (RuntimeException ex) {
            // Start failures such as ActivityNotFoundException are reported as ERR_OTHER through
            // mAstCallback, and also through the token callback for token requests.
            doCallback(ERR_OTHER);
            // Token-type requests have their own caller, so a failed start is also reported
            // through the token callback. Each doCallback fires only if its receiver is still set.
            if (getRequestAction(loginRequest) == ACTION_GET_AUTH_TOKEN) {
                doCallback(ERR_OTHER, null, null, false);
            }
        }
    }

    /**
     * A null map is a no-op. Keys are added after all common extras, so a map key with the same
     * name replaces an earlier value.
     */
    private void setIntentOptionParams(Intent i, Map<String, String> requestApiParams) {
        if (requestApiParams == null) {
            return;
        }

        // boolean として intent に設定するキー
        final String[] booleanParamKeys = {
                "aSTCoreArgRefresh",
                "loginRequestOnlyPermission",
                "loginParentSelf",
                "enforceManualLogin",
                "loginContinue", // 再リクエスト時に指定する
                "ppmViaAgreementRequest",
        };

        for (Map.Entry<String, String> loginRequestApiParam : requestApiParams.entrySet()) {
            // Example: "aSTCoreArgRefresh" → "TRUE" becomes boolean true, and "true" in lower case
            // would become false. "loginAuthType" → "loginAuthTypeAuto" stays a String extra.
            // Values for boolean keys must not be null.
            if (Arrays.asList(booleanParamKeys).contains(loginRequestApiParam.getKey())) {
                i.putExtra(loginRequestApiParam.getKey(), loginRequestApiParam.getValue().equals("TRUE"));
            } else {
                i.putExtra(loginRequestApiParam.getKey(), loginRequestApiParam.getValue());
            }
        }
    }

    /**
     * Records the core result even when no token callback is waiting. For a server error response,
     * the core description is passed as a separate info argument next to the built description.
     */
    void doCallback(aSTCoreResult result, String accessToken, String accessTokenSecret, boolean useCacheData) {
        getLoginManager().setLastASTCoreResult(result);
        if (mASTTokenCallback != null) {
            auIdLogin.ASTResult astResult;
            if (isServerResponseError(result)) {
                astResult = auLoginInternalError.createASTResult(convertResultCode(result), result.getDescription(), createDescription(result));
            } else {
                astResult = auLoginInternalError.createASTResult(convertResultCode(result), createDescription(result));
            }

            RoleCallbackData data = new RoleCallbackData(astResult, accessToken, accessTokenSecret, useCacheData);
            mASTTokenCallback.onFinish(data);
            mASTTokenCallback = null;
        }
    }

    /*pakcage*/ void doCallback(auLoginInternalError.ResultCode result, String accessToken, String accessTokenSecret, boolean useCacheData) {
        // Used for outcomes decided here, such as cancel or a failed start. The last stored core
        // result is left unchanged.
        if (mASTTokenCallback != null) {
            RoleCallbackData data = new RoleCallbackData(auLoginInternalError.createASTResult(result), accessToken, accessTokenSecret, useCacheData);
            mASTTokenCallback.onFinish(data);
            mASTTokenCallback = null;
        }
    }

    /**
     * result is a LoginResult code from the login screen. The server message, when present in the
     * Bundle, becomes the result info before conversion.
     */
    void doCallback(int result, Bundle registrationErrorInfo, String accessToken, String accessTokenSecret, boolean useCacheData) {
        if (mASTTokenCallback != null) {
            LoginResult loginResult = LoginResult.toLoginResult(result);
            if (registrationErrorInfo != null && registrationErrorInfo.containsKey("resultInfoCocoaServerErrorMessage")) {
                loginResult.setInfo(registrationErrorInfo.getString("resultInfoCocoaServerErrorMessage"));
            }

            auIdLogin.ASTResult astResult;
            String descripton = createDescription(loginResult, registrationErrorInfo);
            if (isServerResponseError(loginResult.getCode())) {
                astResult = auLoginInternalError.createASTResult(convertResultCode(loginResult), loginResult.getInfo(), descripton);
            } else {
                astResult = auLoginInternalError.createASTResult(convertResultCode(loginResult), descripton);
            }

            RoleCallbackData data = new RoleCallbackData(astResult, accessToken, accessTokenSecret, useCacheData);
            mASTTokenCallback.onFinish(data);
            mASTTokenCallback = null;
        }
    }

    /**
     * Records the underlying core result and reports a different code. A caller sees
     * ERR_NEED_ACTIVITY or ERR_PARAM while LoginManager keeps the real core result.
     */
    private void doCallback(auLoginInternalError.ResultCode resultCode, aSTCoreResult result, String accessToken, String accessTokenSecret, boolean useCacheData) {
        getLoginManager().setLastASTCoreResult(result);
        doCallback(resultCode, accessToken, accessTokenSecret, useCacheData);
    }

    /**
     * コールバックを呼び出します。
     *
     * @param result 実行結果コード
     */
    /*package*/ void doCallback(auLoginInternalError.ResultCode result) {
        // Screen request outcome decided locally, such as CANCEL_COMMAND, delivered once with no
        // token data.
        if (mAstCallback != null) {
            RoleCallbackData data = new RoleCallbackData(auLoginInternalError.createASTResult(result));
            mAstCallback.onFinish(data);
            mAstCallback = null;
        }
    }

    /**
     * Unlike the token variant, the info is set whenever the Bundle exists. A missing message key
     * sets it to null.
     */
    void doCallback(int result, Bundle registrationErrorInfo) {
        if (mAstCallback != null) {
            LoginResult loginResult = LoginResult.toLoginResult(result);
            if (registrationErrorInfo != null) {
                loginResult.setInfo(registrationErrorInfo.getString("resultInfoCocoaServerErrorMessage"));
            }

            auIdLogin.ASTResult astResult;
            String description = createDescription(loginResult, registrationErrorInfo);
            if (isServerResponseError(loginResult.getCode())) {
                astResult = auLoginInternalError.createASTResult(convertResultCode(loginResult), loginResult.getInfo(), description);
            } else {
                astResult = auLoginInternalError.createASTResult(convertResultCode(loginResult), description);
            }

            RoleCallbackData data = new RoleCallbackData(astResult);
            mAstCallback.onFinish(data);
            mAstCallback = null;
        }
    }

    /*package*/ void doCallback(String request, int result, Bundle registrationErrorInfo) {
        // Same as the two-argument form, except that verifyCustomerId results can be rerouted to
        // codes asking the caller for a further call.
        if (mAstCallback == null) {
            return;
        }

        LoginResult loginResult = LoginResult.toLoginResult(result);
        auLoginInternalError.ResultCode internalErrorCode = null;
        // request must be non-null. For other request names the switch is skipped and only the
        // generic mapping applies.
        if (request.equals("verifyCustomerId")) {
            switch (loginResult) {
                // Both churn results ask the caller to call getAuthToken next instead of reporting
                // the raw error.
                case CHURN_OUT_ERROR: {
                    // トークン取得で状態を確認する必要がある
                    internalErrorCode = auLoginInternalError.ResultCode.NEED_CALL_GET_TOKEN;
                    break;
                }
                case CHURN_IN_ERROR: {
                    // トークン取得で状態を確認する必要がある
                    internalErrorCode = auLoginInternalError.ResultCode.NEED_CALL_GET_TOKEN;
                    break;
                }
                // A cancel counts as a settings-menu request only when the Bundle carries exactly
                // the reason "requestShowSettingMenu". Other reasons fall back to the generic
                // cancel mapping.
                case CANCEL_REQUEST: {
                    if (registrationErrorInfo != null) {
                        // 設定メニュー表示要求によるキャンセルの場合は設定メニューの呼び出しを求める
                        String cancelReason = registrationErrorInfo.getString("loginRequestCancelReason");
                        if (cancelReason != null && cancelReason.equals("requestShowSettingMenu")) {
                            internalErrorCode = auLoginInternalError.ResultCode.NEED_CALL_SHOW_SETTING_MENU;
                        }
                    }
                    break;
                }
                case AST_CORE_ERROR_RESPONSE: {
                    // 詳細コード 3061 の場合はトークン取得の呼び出しを求める
                    if (registrationErrorInfo != null && registrationErrorInfo.containsKey("resultInfoAstCoreErrorDetail_code")) {
                        // Only this one detail code is rerouted. Other detail codes keep the
                        // generic server-error mapping.
                        if (registrationErrorInfo.getInt("resultInfoAstCoreErrorDetail_code") == 3061) {
                            internalErrorCode = auLoginInternalError.ResultCode.NEED_CALL_GET_TOKEN;
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }

        // Set after the switch, so a "Error:401" message still decides the 401 split in
        // convertResultCode.
        if (registrationErrorInfo != null) {
            loginResult.setInfo(registrationErrorInfo.getString("resultInfoCocoaServerErrorMessage"));
        }

        // Rerouted codes win. Otherwise the ordinal-based generic mapping decides.
        if (internalErrorCode == null) {
            internalErrorCode = convertResultCode(loginResult);
        }

        String description = createDescription(loginResult, registrationErrorInfo);
        auIdLogin.ASTResult astResult;
        if (isServerResponseError(loginResult.getCode())) {
            astResult = auLoginInternalError.createASTResult(internalErrorCode, loginResult.getInfo(), description);
        } else {
            astResult = auLoginInternalError.createASTResult(internalErrorCode, description);
        }

        RoleCallbackData data = new RoleCallbackData(astResult);
        mAstCallback.onFinish(data);
        mAstCallback = null;
    }

    private String createDescription(aSTCoreResult result) {
        // Error responses get their detail code appended in parentheses. For example, a result
        // whose text is R and whose detail code is 5 gives "R (5)".
        if (result.getCode() == aSTCoreResult.CODE_ERROR_RESPONSE) {
            return result.toString() + " (" + result.getDetailCode() + ")";
        }
        return result.toString();
    }

    private String createDescription(LoginResult result, Bundle registrationErrorInfo) {
        // Format is "NAME code : message". For a result named X with code 7 and message m, this
        // gives "X 7 : m".
        String description = result.name() + " " + result.getCode() + " : " + result.getMessage();

        if (registrationErrorInfo == null) {
            return description;
        }

        // Core error keys take priority over server keys. With core keys, detail is added only for
        // server error responses. A missing detail key reads as 0 from getInt.
        if (registrationErrorInfo.containsKey("resultInfoAstCoreErrorCode") || registrationErrorInfo.containsKey("resultInfoAstCoreErrorDescription") || registrationErrorInfo.containsKey("resultInfoAstCoreErrorDetail_code")) {
            if (isServerResponseError(result.getCode())) {
                description += "(" + registrationErrorInfo.getInt("resultInfoAstCoreErrorDetail_code") +
                        " : " + registrationErrorInfo.getString("resultInfoAstCoreErrorDescription") + ")";
            }
        } else if (registrationErrorInfo.containsKey("resultInfoCocoaServerErrorCode") || registrationErrorInfo.containsKey("resultInfoCocoaServerErrorMessage")) {
            // Server code and message are added only for the two listed LoginResults. Other
            // results keep the base text even when server keys exist.
            if (result.equals(LoginResult.AST_CORE_UNKNOWN_ERROR) || result.equals(LoginResult.AST_CORE_REQUEST_ERROR)) {
                description += "(" + registrationErrorInfo.getInt("resultInfoCocoaServerErrorCode") +
                        " : " + registrationErrorInfo.getString("resultInfoCocoaServerErrorMessage") + ")";
            }
        }

        return description;
    }

    /**
     * Maps core codes onto the public result codes. Timeout and missing mobile network both become
     * ERR_CONNECTION_2, and unlisted codes become ERR_OTHER_2.
     */
    private auLoginInternalError.ResultCode convertResultCode(aSTCoreResult result) {
        auLoginInternalError.ResultCode resultCode;
        switch (result.getCode()) {
            case aSTCoreResult.CODE_OK:
                resultCode = NO_ERROR;
                break;
            case aSTCoreResult.CODE_INVALID_ARGUMENT:
                resultCode = ERR_PARAM_2;
                break;
            case aSTCoreResult.CODE_BUSY:
                resultCode = ERR_BUSY;
                break;
            case aSTCoreResult.CODE_NETWORK_TIMEOUT:
            case aSTCoreResult.CODE_MOBILE_NETWORK_NOT_FOUND:
                resultCode = ERR_CONNECTION_2;
                break;
            case aSTCoreResult.CODE_NOT_REACHABLE:
                resultCode = ERR_NOT_REACHABLE_2;
                break;
            case aSTCoreResult.CODE_CANCEL:
                resultCode = USER_CANCEL;
                break;

            case aSTCoreResult.CODE_REQUEST_ERROR:
                // The exact description "Error:401" picks the 401 code. Any other text, including
                // a different case, gives NOT_401. The description must be non-null.
                if (result.getDescription().equals("Error:401")) {
                    resultCode = ERR_SERVER_RESPONSE_401;
                } else {
                    resultCode = ERR_SERVER_RESPONSE_NOT_401;
                }
                break;

            case aSTCoreResult.CODE_ERROR_RESPONSE:
                resultCode = ERR_SERVER_RESPONSE_ERROR;
                break;

            default:
                resultCode = ERR_OTHER_2;
                break;
        }
        LogUtil.d("#debug#", "ASTCoreRole.convertResultCode()  " + result + " >> " + resultCode);
        return resultCode;
    }

    private auLoginInternalError.ResultCode convertResultCode(LoginResult loginResult) {
        auLoginInternalError.ResultCode resultCode;
        // LoginResult の定義順 (ordinal) で変換する
        switch (loginResult.ordinal()) {
            case 0:
            case 26:
            case 39:
                resultCode = NO_ERROR;
                break;
            case 3:
                resultCode = ERR_PARAM_2;
                break;
            case 6:
                resultCode = ERR_BUSY;
                break;
            case 10:
            case 16:
                resultCode = ERR_CONNECTION_2;
                break;
            case 12:
                resultCode = ERR_NOT_REACHABLE_2;
                break;
            case 13:
            case 31:
            case 32:
                resultCode = USER_CANCEL;
                break;
            case 20: {
                // Compared from the literal side, so a null info simply gives NOT_401.
                if ("Error:401".equals(loginResult.getInfo())) {
                    resultCode = ERR_SERVER_RESPONSE_401;
                } else {
                    resultCode = ERR_SERVER_RESPONSE_NOT_401;
                }
                break;
            }
            case 24: {
                resultCode = ERR_SERVER_RESPONSE_ERROR;
                break;
            }
            case 27:
                resultCode = auLoginInternalError.ResultCode.ERR_PARAM;
                break;
            case 28:
            case 30:
                resultCode = auLoginInternalError.ResultCode.ERR_CONNECTION;
                break;
            case 29:
            case 45:
                resultCode = auLoginInternalError.ResultCode.ERR_NOT_REACHABLE;
                break;
            case 34:
                resultCode = auLoginInternalError.ResultCode.ERR_INTERRUPT_LOGIN;
                break;
            case 38:
                resultCode = CANCEL_COMMAND;
                break;
            case 43:
                resultCode = auLoginInternalError.ResultCode.ERR_CUSTOM_TABS_INVALID;
                break;
            case 44:
                resultCode = auLoginInternalError.ResultCode.ERR_CUSTOM_TABS_OLD_VERSION;
                break;

            // The listed ordinals give ERR_OTHER_2, and any ordinal not named in this switch gives
            // ERR_OTHER. The two codes stay distinct.
            case 1:
            case 2:
            case 4:
            case 5:
            case 7:
            case 8:
            case 9:
            case 11:
            case 14:
            case 15:
            case 17:
            case 18:
            case 19:
            case 21:
            case 22:
            case 23:
            case 25:
                resultCode = ERR_OTHER_2;
                break;
            default:
                resultCode = auLoginInternalError.ResultCode.ERR_OTHER;
                break;
        }
        LogUtil.d("#debug#", "ASTCoreRole.convertResultCode()  " + loginResult + " >> " + resultCode);
        return resultCode;
    }

    /**
     * getLoginStateを行いログイン状態を更新する。
     */
    /*package*/ aSTCoreResult updateAppLoginState() {
        // mLoginStateManager is set by doRegisterId and doVerifyCustomerId. Without it there is no
        // earlier state to compare with, so UNKNOWN_ERROR is returned and nobody is notified.
        if (mLoginStateManager == null) {
            // doXxxxxRequest を経由してログイン状態確認ができていない状態なので何もしない
            return aSTCoreResult.UNKNOWN_ERROR;
        }

        aSTLoginInfo loginInfo = new aSTLoginInfo();
        // The state is read only for the parent package name, wrapped in a one-element list.
        aSTCoreResult result = getASTCore().getLoginState(Collections.singletonList(RoleFactory.getParentName(mContext)), loginInfo);

        if (result.getCode() == aSTCoreResult.CODE_OK) {
            // On success the alias is stored first, then notifyLogin compares the states and
            // clears the manager. A second call before the next request therefore returns
            // UNKNOWN_ERROR.
            updateLoginInfo(aSTCoreResult.OK, loginInfo);
            notifyLogin(loginInfo);
        } else {
            updateLoginInfo(result, null);
        }
        return result;
    }

    /**
     * Network-type failures leave the stored alias as it was. Any other failure stores an empty
     * alias, and success stores the login name.
     */
    private void updateLoginInfo(aSTCoreResult result, aSTLoginInfo loginInfo) {
        // 通信系のエラー、またはログイン情報が無い場合は更新しない
        if (result.getCode() == aSTCoreResult.CODE_NETWORK_TIMEOUT
                || result.getCode() == aSTCoreResult.CODE_NOT_REACHABLE
                || result.getCode() == aSTCoreResult.CODE_MOBILE_NETWORK_NOT_FOUND
                || (result.getCode() == aSTCoreResult.CODE_OK && loginInfo == null) ) {
            return;
        }

        String aliasName = (result.getCode() == aSTCoreResult.CODE_OK) ? loginInfo.getName() : "";

        auIdAliasName.getInstance().setAliasName(mContext, aliasName);
        auIdAliasName.getInstance().setPackageName(mContext, RoleFactory.getParentName(mContext));
    }

    private aSTCoreResult notifyLogin(aSTLoginInfo loginInfo) {
        LoginStateManager.LoginStateChange loginStateChange;
        try {
            // If the change cannot be computed, the method returns before the manager is cleared,
            // so a later update can try again.
            loginStateChange = mLoginStateManager.getLoginStateChange(loginInfo);
        } catch (IllegalStateException e) {
            // ログイン状態の変化を取得できないので何もしない
            return aSTCoreResult.UNKNOWN_ERROR;
        }

        LogUtil.d("#debugLogin", "ASTCoreRole.notifyLogin LoginRequest     = " + mLoginStateManager.getLoginRequest());
        LogUtil.d("#debugLogin", "ASTCoreRole.notifyLogin loginStateChange = " + loginStateChange);

        // Request kinds outside both branches keep UNKNOWN_ERROR, but the manager is still
        // discarded.
        aSTCoreResult result = aSTCoreResult.UNKNOWN_ERROR;
        // For screen requests, a state that stays the same only rechecks app login. A change
        // notifies login, relogin when the user changed, or logout.
        if (mLoginStateManager.getLoginRequest().equals(LoginStateManager.LoginRequest.SHOW_SETTING_MENU)
                || mLoginStateManager.getLoginRequest().equals(LoginStateManager.LoginRequest.REGISTER_ID)
                || mLoginStateManager.getLoginRequest().equals(LoginStateManager.LoginRequest.VERIFY_CUSTOMER_ID)) {
            switch (loginStateChange) {
                case LOGIN_TO_LOGIN:
                    result = aSTCoreResult.OK;
                    checkASTLoginState(mMasterCpId);
                    break;
                case LOGIN_TO_LOGIN_CHANGED:
                    result = notifyLoginForApp(true, true);
                    break;
                case LOGIN_TO_LOGOUT:
                    result = notifyLoginForApp(false, false);
                    break;
                case LOGOUT_TO_LOGIN:
                    result = notifyLoginForApp(true, false);
                    break;
                case LOGOUT_TO_LOGOUT:
                    result = aSTCoreResult.OK;
                    checkASTLoginState(mMasterCpId);
                    break;
                default:
                    result = aSTCoreResult.UNKNOWN_ERROR;
                    break;
            }
        } else if (mLoginStateManager.getLoginRequest().equals(LoginStateManager.LoginRequest.GET_AUTH_TOKEN)) {
            // For token requests, a login state after the request always notifies login, even if
            // it did not change. A logout state only rechecks app login.
            switch (loginStateChange) {
                case LOGIN_TO_LOGIN:
                case LOGOUT_TO_LOGIN:
                    result = notifyLoginForApp(true, false);
                    break;
                case LOGIN_TO_LOGIN_CHANGED:
                    result = notifyLoginForApp(true, true);
                    break;
                case LOGIN_TO_LOGOUT:
                    result = aSTCoreResult.OK;
                    checkASTLoginState(mMasterCpId);
                    break;
                case LOGOUT_TO_LOGOUT:
                    result = aSTCoreResult.OK;
                    checkASTLoginState(mMasterCpId);
                    break;
                default:
                    result = aSTCoreResult.UNKNOWN_ERROR;
                    break;
            }
        }

        // ログイン状態を更新したので状態管理を破棄する
        mLoginStateManager = null;
        return result;
    }

    /**
     * Always returns OK. setAppLogin or setAppLogout runs before auLoginManager is told, so
     * listeners see the updated app state.
     */
    private aSTCoreResult notifyLoginForApp(boolean isLogin, boolean changeLoginUser) {
        if (isLogin) {
            setAppLogin();
            if (changeLoginUser) {
                auLoginManager.getInstance().notifyAppReLogin();
            } else {
                auLoginManager.getInstance().notifyAppLogin();
            }
        } else {
            setAppLogout();
            auLoginManager.getInstance().notifyAppLogout();
        }
        return aSTCoreResult.OK;
    }
    /**
     * ASTLogin の login/logout 状態に応じて auLoginManager のログイン状態を通知する。
     * 
     * @param masterCpId マスタ CPID
     */
    @Override
    public void checkASTLoginState(String masterCpId) {
        final auLoginManager loginManager = auLoginManager.getInstance();

        // masterCpId is only logged. The subclass judgement alone picks login or logout
        // notification.
        boolean appLogin = judgeAndUpdateAppLogin();
        LogUtil.dTrace("#debugLogin", "ASTCoreRole.checkASTLoginState masterCpId=" + masterCpId + " appLogin=" + appLogin);
        if (appLogin) {
            loginManager.notifyAppLogin();
        } else {
            loginManager.notifyAppLogout();
        }
    }

    /**
     * ログイン状態を判定しログイン状態を更新する
     *
     * @return true:ログイン状態 false:未ログイン状態
     */
    @Override
    public boolean judgeAndUpdateAppLogin() {
        return judgeAndUpdateAppLogin_();
    }

    /**
     * RequestActionに応じたアクションを取得します。
     *
     * @param requestAction
     * @return アクション
     */
    int getRequestAction(String requestAction) {
        // Maps request names to actions. For example, "resolveURL" and "agreement" give
        // ACTION_GET_AUTH_TOKEN, so a failed start of those screens also fires the token callback.
        // Unknown names give ACTION_UNKNOWN, and a null name throws.
        switch (requestAction) {
            case "showSettingMenuFromScheme":
            case "showSettingMenu":
                return ACTION_SHOW_SETTING_MENU;
            case "registerId":
                return ACTION_REGISTER_ID;
            case "verifyCustomerId":
                return ACTION_VERIFY_CUSTOMER_ID;

            case "loginPpmViaAgreement":
            case "loginWithAnotherIdViaAgreement":
            case "agreement":
            case "getAuidToken":
            case "getAuthToken":
            case "churnIn":
            case "churnOut":

            case "confirmPassword":
            case "auidLockedError":
            case "passwordCheckError":
            case "resolveURL":
            case "signatureError":
            case "tokenExpired":
            case "cantUseId":
            case "aliasNotEmail":
                return ACTION_GET_AUTH_TOKEN;
            default:
                return ACTION_UNKNOWN;
        }
    }

    private auIdLogin.ASTResult checkCpID(String cpId) {

        // A missing LoginManager gives ERR_OTHER with a fixed message. Through
        // finishASTCoreRequest, both callbacks are cleared.
        final LoginManager mgr = LoginManager.getInstance();
        if(mgr == null) {
            return finishASTCoreRequest(ERR_OTHER, "File0002-Err0001");
        }
        // An invalid CPID gives ERR_INPUT_ERROR. Any callback still pending from an earlier
        // request is dropped too.
        if ( !mgr.isValidCpid(cpId) ) {
            return finishASTCoreRequest(ERR_INPUT_ERROR);
        }

        return null;
    }

    private void sendCancelCommandBroadcast() {
        // キャンセルの通知を指定するブロードキャストを発行する
        Intent intent = new Intent("intent.action.CANCEL_COMMAND");
        // CoreLibraryのパッケージ上のログインActivityに通知する
        intent.setClass(mContext, LoginActivity.class);
        // LocalBroadcastManager delivers only inside this process, to receivers registered there.
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * permission 取得のみを要求するログイン画面を表示する
     *
     * @param param
     */
    void requestPermission(final RequestParam param) {
        // Posted to the main thread, so this can be called from any thread. The launch happens
        // later, after this method has returned.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                final Map<String,String> requestApiParams = new HashMap<>();
                // Tracker and parent-self are added only for token parameters. The request sent is
                // always "getAuthToken" with the permission-only flag set.
                if (param instanceof AuthTokenRequestParam) {
                    requestApiParams.put("loginGaTrackerID", param.masterCpId);
                    requestApiParams.put("loginParentSelf", param.selfParent ? "TRUE" : "FALSE");
                }
                requestApiParams.put("loginRequestOnlyPermission", "TRUE");
                doLogin(param.activity, RoleFactory.getParentName(mContext), requestApiParams, "getAuthToken");
            }
        });
    }

    private void loginContinue() {
        // The default branch covers every token-type name, including "agreement" and "resolveURL".
        // reRequest then declines those. Each branch replays only while its callback is still
        // waiting for a result.
        switch (mRequest) {
            case "registerId":
                if (mAstCallback != null) {
                    reRequest(mRegisterIdRequestParam);
                }
                break;
            case "verifyCustomerId":
                if (mAstCallback != null) {
                    reRequest(mVerifyCustomerIdRequestParam);
                }
                break;
            case "showSettingMenu":
                if (mAstCallback != null) {
                    reRequest(mShowSettingMenuRequestParam);
                }
                break;
            default:
                if (mASTTokenCallback != null) {
                    reRequest(mAuthTokenRequestParam);
                }
        }
    }

    private void reRequest(RequestParam param) {
        // agreement / resolveURL の場合は再リクエストしない
        if (getRequestActivityName(mRequest).equals(LoginMyRequestActivity.class.getName())) {
            return;
        }

        if (param == null) {
            throw new IllegalArgumentException();
        }
        printParams(param);

        final Map<String,String> requestApiParams = new HashMap<>();
        requestApiParams.put("loginGaTrackerID", param.masterCpId);
        requestApiParams.put("loginParentSelf", param.selfParent ? "TRUE" : "FALSE");
        // Marks the launch as a continuation. setIntentOptionParams turns it into a boolean extra.
        requestApiParams.put("loginContinue", "TRUE");
        // onlyPermission is false unless something set it on the saved param, so the replay
        // normally asks for a full login.
        requestApiParams.put("loginRequestOnlyPermission", param.onlyPermission ? "TRUE" : "FALSE");
        requestApiParams.put("loginRequestApiID", param.requestApiID);

        Intent intent = new Intent();
        int requestAction = getRequestAction(mRequest);
        switch (requestAction) {
            case ACTION_GET_AUTH_TOKEN: {
                // A token-type request name with any other parameter class throws
                // IllegalArgumentException instead of sending incomplete arguments.
                if (!(param instanceof AuthTokenRequestParam)) {
                    throw new IllegalArgumentException();
                }
                AuthTokenRequestParam authTokenRequestParam = (AuthTokenRequestParam) param;
                requestApiParams.put("aSTCoreArgCpId", authTokenRequestParam.cpId);
                requestApiParams.put("aSTCoreArgAuthTokenType", authTokenRequestParam.authTokenType);
                requestApiParams.put("aSTCoreArgRefresh", authTokenRequestParam.refresh ? "TRUE" : "FALSE");
                requestApiParams.put("enforceManualLogin", authTokenRequestParam.enforceManualLogin ? "TRUE" : "FALSE");
                // The auth type is added only when the option has AUTO or MANUAL. Unlike
                // getAuthToken, no "loginAuthTypeNone" default is added.
                if (hasGetAuthTokenOption(authTokenRequestParam) && authTokenRequestParam.option.hasAuthType()) {
                    switch (authTokenRequestParam.option.authType) {
                        case AUTO:
                            requestApiParams.put("loginAuthType", "loginAuthTypeAuto");
                            break;
                        case MANUAL:
                            requestApiParams.put("loginAuthType", "loginAuthTypeManual");
                            break;
                        default:
                            break;
                    }
                }
            }
            break;
            case ACTION_REGISTER_ID:
            case ACTION_SHOW_SETTING_MENU:
                break;
            // The cast assumes mRequest and param agree, which loginContinue ensures by pairing
            // "verifyCustomerId" with mVerifyCustomerIdRequestParam.
            case ACTION_VERIFY_CUSTOMER_ID: {
                VerifyCustomerIdRequestParam verifyCustomerIdRequestParam = (VerifyCustomerIdRequestParam) param;

                final Bundle verifyRrequestApiParams = new Bundle();
                verifyRrequestApiParams.putBoolean("loginRequestVerifyCustomerIdParamPinPrefer", verifyCustomerIdRequestParam.pinPrefer);
                intent.putExtra("loginRequestVerifyCustomerIdParam", verifyRrequestApiParams);
            }
        }

        LogUtil.d("#debug#", "ASTCoreRole.reRequest()  start " + mRequest + " re-request.");
        // The same request name is launched again. On success doLogin stores it in mRequest
        // unchanged.
        doLogin(param.activity, RoleFactory.getParentName(mContext), intent, requestApiParams, mRequest);
    }

    /**
     * WAKE_UP_SELF opens BackToChildActivity, "agreement" and "resolveURL" open
     * LoginMyRequestActivity, and every other name opens LoginActivity. A null name throws.
     */
    private String getRequestActivityName(String loginRequest) {
        switch (loginRequest) {
            case WAKE_UP_SELF:
                return BackToChildActivity.class.getName();
            case "agreement":
            case "resolveURL":
                return LoginMyRequestActivity.class.getName();
        }
        return LoginActivity.class.getName();
    }

    private boolean isEnforceManualLoginRequest() {
        String loginAuthType = ASTCoreOptionalFeature.getLoginAuthType(mContext);
        LogUtil.d("#debug#", "LoginManager.getLoginAuthType()  #-- loginAuthType = " + loginAuthType);

        // Only the exact value "astacore.login.auth_type_manual" forces manual login. The setting
        // must not be null.
        return loginAuthType.equals("astacore.login.auth_type_manual");
    }

    /**
     * 認証タイプが指定された GetTokenOption を破棄し、requestApiParams からも認証タイプを削除する。
     */
    /*package*/
    void clearGetAuthTokenOption(AuthTokenRequestParam param, Map<String, String> requestApiParams) {
        // The option is dropped only when it has an auth type. The saved requestApiID is not
        // recomputed, so it still reflects the old auth type.
        if (hasGetAuthTokenOption(param) && param.option.hasAuthType()) {
            param.option = null;

            // requestApiParams から要素を削除する
            if (requestApiParams != null) {
                requestApiParams.remove("loginAuthType");
            }
        }
    }

    /**
     * True only when the option exists and carries an auth type, so callers can read
     * option.authType without a null check.
     */
    private boolean hasGetAuthTokenOption(AuthTokenRequestParam param) {
        if (param == null || param.option == null) {
            return false;
        }
        return param.option.hasAuthType();
    }

    /*package*/
    String createRequestID(String request, RequestParam requestParam) {
        // The ID is a SHA-256 hex digest of the concatenated request fields, so equal inputs give
        // equal IDs. For example, "getAuthToken", master M, manual false, cpId C, type T, refresh
        // true gives the salt "getAuthTokenMfalseCTtrue". A null field adds the text "null". An
        // empty string comes back only if SHA-256 is unavailable.
        String salt = "";
        try{
            salt = request + requestParam.masterCpId;
            if (requestParam instanceof VerifyCustomerIdRequestParam) {
                salt += ((VerifyCustomerIdRequestParam) requestParam).pinPrefer;
            } else if (requestParam instanceof AuthTokenRequestParam) {
                AuthTokenRequestParam authTokenRequestParam = (AuthTokenRequestParam)requestParam;
                salt += authTokenRequestParam.enforceManualLogin + authTokenRequestParam.cpId + authTokenRequestParam.authTokenType + authTokenRequestParam.refresh;
                if (hasGetAuthTokenOption(authTokenRequestParam) && authTokenRequestParam.option.hasAuthType()) {
                    salt += String.valueOf(authTokenRequestParam.option.authType.getInt());
                }
            }
            MessageDigest algorithm = MessageDigest.getInstance("SHA-256");
            // getBytes() uses the platform default charset, so non-ASCII field values hash by that
            // encoding.
            byte[] hash = algorithm.digest(salt.getBytes());
            return Util.bytes2hexString(hash);
        } catch (NoSuchAlgorithmException e) {
            LogUtil.printStackTrace(e);
            return "";
        }
    }

    private boolean isServerResponseError(aSTCoreResult result) {
        // Core results go to LoginManager's check, while integer codes below are compared with
        // AST_CORE_ERROR_RESPONSE.
        return LoginManager.isServerResponseError(result);
    }

    private boolean isServerResponseError(int code) {
        return code == LoginResult.AST_CORE_ERROR_RESPONSE.getCode();
    }

    /**
     * Debug dump of a saved request. Only identifiers and flags are written, no tokens.
     */
    private void printParams(RequestParam requestParam) {
        LogUtil.d("#debug#", " ------------------------------------------------");
        LogUtil.d("#debug#", "  ASTCoreRole (RequestParam)");
        LogUtil.d("#debug#", "     #-- masterCpId         = " + requestParam.masterCpId);
        LogUtil.d("#debug#", "     #-- activity           = " + requestParam.activity);

        if (requestParam instanceof AuthTokenRequestParam) {
            AuthTokenRequestParam r = (AuthTokenRequestParam) requestParam;
            LogUtil.d("#debug#", "     #-- cpId               = " + r.cpId);
            LogUtil.d("#debug#", "     #-- authTokenType      = " + r.authTokenType);
            LogUtil.d("#debug#", "     #-- enforceManualLogin = " + r.enforceManualLogin);
            LogUtil.d("#debug#", "     #-- refresh            = " + r.refresh);
            if (hasGetAuthTokenOption(r)) {
                LogUtil.d("#debug#", "     #-- option.authType    = " + r.option.authType);
            } else {
                LogUtil.d("#debug#", "     #-- option             = " + r.option);
            }
        } else {
            if (requestParam instanceof VerifyCustomerIdRequestParam) {
                VerifyCustomerIdRequestParam r = (VerifyCustomerIdRequestParam) requestParam;
                LogUtil.d("#debug#", "     #-- pinPrefer          = " + r.pinPrefer);
            }
        }
        LogUtil.d("#debug#", "     #-- callback           = " + requestParam.callback);

        LogUtil.d("#debug#", " ------------------------------------------------");
    }

    /**
     * Debug dump of the launch extras. Missing keys print the getter defaults: false, 0, -1, or
     * true for pinPrefer.
     */
    private void printIntentValue(Intent i) {
        LogUtil.d("#debug#", " ------------------------------------------------");
        LogUtil.d("#debug#", "  ASTCoreRole (intent)");
        LogUtil.d("#debug#", "     #--  LOGIN_REQUEST                 = " + i.getStringExtra("loginRequest"));
        LogUtil.d("#debug#", "     #--  LOGIN_REQUEST_ACTION          = " + i.getStringExtra("loginRequestAction"));
        LogUtil.d("#debug#", "     #--  LOGIN_RESPONSE                = " + "" + "表示不可");
        LogUtil.d("#debug#", "     #--  LOGIN_REQUEST_URL             = " + i.getStringExtra("loginRequestUrl"));
        LogUtil.d("#debug#", "     #--  LOGIN_GA_TRACKER_ID           = " + i.getStringExtra("loginGaTrackerID"));
        LogUtil.d("#debug#", "     #--  LOGIN_PARENT_PACKAGE_NAME     = " + i.getStringExtra("loginParentPackageName"));
        LogUtil.d("#debug#", "     #--  LOGIN_CLIENT_PACKAGE_NAME     = " + i.getStringExtra("loginClientPackageName"));
        LogUtil.d("#debug#", "     #--  REQUEST_RESOLVE_URL           = " + i.getStringExtra("requestResolveURL"));
        LogUtil.d("#debug#", "     #--  LOGIN_REQUEST_ONLY_PERMISSION = " + i.getBooleanExtra("loginRequestOnlyPermission", false));
        LogUtil.d("#debug#", "     #--  LOGIN_PARENT_SELF             = " + i.getBooleanExtra("loginParentSelf", false));
        LogUtil.d("#debug#", "     #--  LOGIN_NEXT_REQUEST            = " + i.getStringExtra("loginNextRequest"));
        LogUtil.d("#debug#", "     #--  SCHEME_CALLING_FROM_SELF      = " + i.getStringExtra("schemeCallingFromSelf"));
        LogUtil.d("#debug#", "     #--  LOGIN_REQUESTING              = " + i.getStringExtra("loginRequesting"));
        LogUtil.d("#debug#", "     #--  ENFORCE_MANUAL_LOGIN          = " + i.getBooleanExtra("enforceManualLogin", false));
        LogUtil.d("#debug#", "     #--  LOGIN_REQUEST_VIA_VIEW        = " + i.getStringExtra("loginRequestViaView"));
        LogUtil.d("#debug#", "     #--  LOGIN_CONTINUE                = " + i.getBooleanExtra("loginContinue", false));
        LogUtil.d("#debug#", "     #--  LOGIN_VIA_REQUEST             = " + i.getStringExtra("loginViaRequest"));
        LogUtil.d("#debug#", "     #--  LOGIN_REQUEST_API_ID          = " + i.getStringExtra("loginRequestApiID"));
        LogUtil.d("#debug#", "     #--  AST_CORE_CLIENT_VERSION       = " + i.getStringExtra("astCoreClientVersion"));
        LogUtil.d("#debug#", "     #--  AST_CORE_ARG_CPID             = " + i.getStringExtra("aSTCoreArgCpId"));
        LogUtil.d("#debug#", "     #--  AST_CORE_ARG_AUTH_TOKEN_TYPE  = " + i.getStringExtra("aSTCoreArgAuthTokenType"));
        LogUtil.d("#debug#", "     #--  AST_CORE_ARG_REFRESH          = " + i.getBooleanExtra("aSTCoreArgRefresh", false));
        LogUtil.d("#debug#", "     #--  LOGIN_SCREEN_ORIENTATION      = " + i.getIntExtra("loginScreenOrientation", 0));
        LogUtil.d("#debug#", "     #--  LOGIN_REQUEST_ID_TYPE         = " + i.getIntExtra("loginRequestIDType", -1));

        LogUtil.d("#debug#", "     #--  LOGIN_AUTH_TYPE               = " + i.getStringExtra("loginAuthType"));

        LogUtil.d("#debug#", "     #--  LOGIN_REQUEST_VERIFY_CUSTOMER_ID_PARAM            = " + i.getBundleExtra("loginRequestVerifyCustomerIdParam"));
        LogUtil.d("#debug#", "     #--  LOGIN_REQUEST_VERIFY_CUSTOMER_ID_PARAM_PIN_PREFER = " + i.getBooleanExtra("loginRequestVerifyCustomerIdParamPinPrefer", true));

        LogUtil.d("#debug#", " ------------------------------------------------");
    }
}
