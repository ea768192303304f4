/*
 * Implements the child side of the login role: it does not keep login state itself, but
 * initialises the shared core as a child of a parent package and hands login screens to that
 * parent through doLogin. Each public request checks its arguments, initialises the core, then
 * branches on the login state the core reports. Depending on that state it either starts a login
 * flow from the caller's activity or answers at once. Results of a started flow come back later to
 * the binder stub built in doLogin, which stops the activity spy and records the outcome. It may
 * then chain another login, a token re-request or the web registration page before reporting
 * through doCallback. This package's login agreement flag lives in the core, and writes to it are
 * retried once after re-initialising as child.
 */
package com.lanretix.android.ast.client.role;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.lanretix.android.ast.ASTaCore.aSTCore;
import com.lanretix.android.ast.ASTaCore.aSTCoreException;
import com.lanretix.android.ast.ASTaCore.aSTCoreResult;
import com.lanretix.android.ast.ASTaCore.aSTDecryptResult;
import com.lanretix.android.ast.ASTaCore.aSTLoginInfo;
import com.lanretix.android.ast.ILoginResponse;
import com.lanretix.android.ast.auIdLogin;
import com.lanretix.android.ast.client.LogUtil;
import com.lanretix.android.ast.client.auLoginInternalError;
import com.lanretix.android.ast.client.auLoginInternalError.ResultCode;
import com.lanretix.android.ast.client.auLoginManager;
import com.lanretix.android.ast.client.command.GetTokenOption;
import com.lanretix.android.ast.client.login.LoginManager;
import com.lanretix.android.ast.client.login.LoginResult;
import com.lanretix.android.ast.client.login.LoginStateManager;
import com.lanretix.android.ast.client.loginstatus.ParentStatus;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Child-role variant of ASTCoreRole; the two version constants gate registerId and
 * verifyCustomerId on the parent's reported library version, and mSelfParent feeds token requests
 * and the setting-menu extras.
 */
class ChildRole extends ASTCoreRole {
    /** 親astCoreがID統合登録をサポートするバージョン */
    private static final int REGISTER_ID_SUPPORT_VERSION = 5;
    /** 親astCoreがID統合確認をサポートするバージョン */
    private static final int VERIFY_CUSTOMER_ID_SUPPORT_VERSION = 6;

    /**
     * コンストラクタ
     * @param context Context
     * @param notSelfParent 自親動作を行うサービスかどうかを示すフラグ<br>
     * {@code true}:自親以外<br>
     * {@code false}:自親
     **/
    ChildRole(Context context, boolean notSelfParent) {
        mContext = context;
        // The flag is stored inverted: notSelfParent=false gives mSelfParent=true, which
        // showSettingMenu later sends as loginParentSelf="TRUE".
        mSelfParent = !notSelfParent;
    }

    @Override
    public synchronized auIdLogin.ASTResult getAuthToken( final String cpId,
                                         final Activity activity,
                                         final String authTokenType,
                                         final String masterCpId,
                                         final boolean enforceWebLogin,
                                         final GetTokenOption option,
                                         final Role.ILoginCallback callback) {
        LogUtil.d("#debug#", "ChildRole.getAuthToken() start.");
        // Only token type, master CP ID and callback are checked here; cpId, activity and option
        // may be null at this point, since an activity is only demanded later when a screen must
        // be shown.
        if (authTokenType == null || masterCpId == null || callback == null) {
            return finishASTCoreRequest(ResultCode.ERR_PARAM);
        }
        // Delegates to the inherited overload, adding whether this service acts as its own parent.
        return getAuthToken(cpId, activity, authTokenType, masterCpId,
                            enforceWebLogin, option, mSelfParent, callback);
    }

    @Override
    aSTCoreResult prepareASTCore(aSTLoginInfo loginInfo) {
        // Initialises the core as a child of the parent package resolved by RoleFactory, letting
        // the core fill loginInfo.
        return getLoginManager().doInitAsChild(
                RoleFactory.getParentName(mContext), loginInfo);
    }

    @Override
    auIdLogin.ASTResult doGetAuthToken(aSTLoginInfo loginInfo,
                             AuthTokenRequestParam param, Map<String, String> extras) {

        // Every branch below reads param, so a null param aborts with ERR_PARAM before a state
        // manager is created.
        if (param == null) {
            return abortRequest(ResultCode.ERR_PARAM);
        }

        // A new state manager is made for each token request and replaces whatever the field held
        // before.
        mLoginStateManager = new LoginStateManager(LoginStateManager.LoginRequest.GET_AUTH_TOKEN, loginInfo);

        // ログイン情報がない場合はログイン画面を表示する
        if (loginInfo == null) {
            // A login screen needs an activity to start from; checking here returns
            // ERR_NEED_ACTIVITY instead of reaching doLogin, which throws IllegalArgumentException
            // on a null activity.
            if (param.activity == null) {
                return abortRequest(ResultCode.ERR_NEED_ACTIVITY);
            }
            doLogin(param.activity, RoleFactory.getParentName(mContext), extras, "getAuthToken");

            // NO_ERROR only means the login flow was started; its outcome arrives later through
            // the ILoginResponse stub built in doLogin.
            return auLoginInternalError.createASTResult(ResultCode.NO_ERROR);
        }

        LoginManager.printASTLoginInfo(loginInfo);

        aSTCoreResult result1;
        // The core is re-initialised as child with a fresh info object that is then discarded; the
        // switch below still branches on the loginInfo passed in, and a failed init aborts with
        // the core's own result.
        aSTCoreResult result2 = prepareASTCore(new aSTLoginInfo());
        if (result2.getCode() != aSTCoreResult.CODE_OK) {
            return abortRequest(result2);
        }

        // States that need sign-in, including the numeric state 4, open the parent's login screen;
        // ID_LOGIN and FULL_LOGIN try to issue a token directly; any other state aborts with
        // ERR_OTHER.
        switch (loginInfo.getLoginState()) {
            case aSTLoginInfo.NO_INIT:
            case aSTLoginInfo.USER_LOGIN:
            case 4:
            case aSTLoginInfo.NO_LOGIN:
                if (param.activity == null) {
                    return abortRequest(ResultCode.ERR_NEED_ACTIVITY);
                }
                doLogin(param.activity, RoleFactory.getParentName(mContext), extras, "getAuthToken");

                return auLoginInternalError.createASTResult(ResultCode.NO_ERROR);
            case aSTLoginInfo.ID_LOGIN:
            case aSTLoginInfo.FULL_LOGIN:
                clearGetAuthTokenOption(param, extras);
                // An alias that LoginManager rejects forces a manual login; the flag is set both
                // on param and as enforceManualLogin=TRUE in extras, the latter being what reaches
                // the login screen.
                if (LoginManager.invalidAlias(loginInfo)) {
                    if (param.activity == null) {
                        return abortRequest(ResultCode.ERR_NEED_ACTIVITY);
                    }
                    param.enforceManualLogin = true;
                    extras.put("enforceManualLogin", "TRUE");
                    doLogin(param.activity, RoleFactory.getParentName(mContext), extras, "getAuthToken");
                    return auLoginInternalError.createASTResult(ResultCode.NO_ERROR);
                }

                // If this package still needs its agreement screen, the login is started against
                // this app's own package name with request "agreement" rather than against the
                // parent.
                if (getLoginManager().needsShowAgreementScreen(
                        mContext, loginInfo, mContext.getPackageName())) {
                    if (param.activity == null) {
                        return abortRequest(ResultCode.ERR_NEED_ACTIVITY);
                    }
                    doLogin(param.activity, mContext.getPackageName(), extras, "agreement");

                    return auLoginInternalError.createASTResult(ResultCode.NO_ERROR);

                } else {
                    // Otherwise the token is requested directly using the stored parameters in
                    // mAuthTokenRequestParam.
                    result1 = getAuthToken(mAuthTokenRequestParam);
                    LogUtil.d("#debug#", "ChildRole.doGetAuthToken()  #-- getAuthToken() = "
                            + result1);

                    // CODE_NO_PERMISSION is not treated as a failure: it starts a permission-only
                    // login and aborts only when no activity is available; every other non-OK code
                    // aborts with the core's result.
                    if (result1.getCode() != aSTCoreResult.CODE_OK) {
                        // 5: 追加の許可が必要
                        if (result1.getCode() == aSTCoreResult.CODE_NO_PERMISSION) {
                            ResultCode requestPermissionCode = requestPermission(param.activity, extras, "getAuthToken");
                            if (!requestPermissionCode.equals(ResultCode.NO_ERROR)) {
                                return abortRequest(requestPermissionCode);
                            }
                        } else {
                            return abortRequest(result1);
                        }
                    }

                    // Reached both on direct success and after a permission login was started; in
                    // the second case onSuccess runs getAuthToken again once the permission is
                    // granted.
                    return auLoginInternalError.createASTResult(ResultCode.NO_ERROR);
                }
            default:
                return abortRequest(ResultCode.ERR_OTHER);
        }

    }

    /**
     * Marks extras with loginRequestOnlyPermission=TRUE so the started flow asks only for the
     * extra permission; onSuccess reads a key of the same name to re-run getAuthToken. extras is
     * changed in place, and a null activity returns ERR_NEED_ACTIVITY without starting anything.
     */
    private ResultCode requestPermission(Activity activity, Map<String, String> extras, String request) {
        ResultCode requestPermissionCode;
        if (activity != null) {
            extras.put("loginRequestOnlyPermission", "TRUE");
            doLogin(activity, RoleFactory.getParentName(mContext), extras, request);
            requestPermissionCode =
                    ResultCode.NO_ERROR;
        } else {
            requestPermissionCode =
                    ResultCode.ERR_NEED_ACTIVITY;
        }

        return requestPermissionCode;
    }

    @Override
    public auIdLogin.ASTResult showSettingMenu(final String masterCpId,
            final Activity activity, final Role.ILoginCallback callback) {

        LogUtil.d("#debug#", "ChildRole.showSettingMenu() start.");
        // Both are required because, in every accepted state, the menu is shown through doLogin
        // and its result is delivered later.
        if (activity == null || callback == null) {
            return finishASTCoreRequest(ResultCode.ERR_PARAM);
        }

        // The request parameters are kept in a field, and the ID from createRequestID is also sent
        // to the parent as loginRequestApiID.
        mShowSettingMenuRequestParam = new RequestParam();
        mShowSettingMenuRequestParam.request = "showSettingMenu";
        mShowSettingMenuRequestParam.selfParent = mSelfParent;
        mShowSettingMenuRequestParam.masterCpId = masterCpId;
        mShowSettingMenuRequestParam.activity = activity;
        mShowSettingMenuRequestParam.callback = callback;
        mShowSettingMenuRequestParam.requestApiID =
        createRequestID("showSettingMenu", mShowSettingMenuRequestParam);

        setupUserAgent();

        aSTLoginInfo loginInfo = new aSTLoginInfo();
        aSTCoreResult initResult = getLoginManager()
                .doInitAsChild(RoleFactory.getParentName(mContext), loginInfo);
        if (initResult.getCode() != aSTCoreResult.CODE_OK) {
            return finishASTCoreRequest(initResult);
        }

        mLoginStateManager = new LoginStateManager(LoginStateManager.LoginRequest.SHOW_SETTING_MENU, loginInfo);

        // The callback is stored in the field before any login is started.
        mAstCallback = callback;

        Map<String, String> extras = new HashMap<String, String>();

        // 親自身のParentかどうかを判定し、サービスタイプを識別する
        extras.put("loginGaTrackerID", masterCpId);
        // mSelfParent becomes the string "TRUE" or "FALSE"; retries built in doReLogin always send
        // "FALSE" instead.
        extras.put("loginParentSelf",
                (mSelfParent ? "TRUE" : "FALSE"));
        extras.put("loginRequestApiID", mShowSettingMenuRequestParam.requestApiID);

        aSTCoreResult checkStateResult = initResult;
        LogUtil.d("#debug#", "ChildRole.showSettingMenu()  #-- loginInfo.getLoginState() = "
                + LoginManager.getStringLoginState(loginInfo.getLoginState()));

        // Both accepted state groups start the same login with request "showSettingMenu"; an
        // unknown state returns ERR_OTHER without starting anything.
        switch (loginInfo.getLoginState()) {
            case aSTLoginInfo.NO_INIT:
            case aSTLoginInfo.USER_LOGIN:
                doLogin(activity, RoleFactory.getParentName(mContext), extras, "showSettingMenu");
                break;
            case aSTLoginInfo.ID_LOGIN:
            case aSTLoginInfo.FULL_LOGIN:
            case 4:
            case aSTLoginInfo.NO_LOGIN:
                doLogin(activity, RoleFactory.getParentName(mContext), extras, "showSettingMenu");
                break;
            default:
                return finishASTCoreRequest(ResultCode.ERR_OTHER);
        }

        // checkStateResult is still the successful init result, so a started flow returns OK here
        // and the menu's outcome comes later.
        return finishASTCoreRequest(checkStateResult);
    }

    @Override
    public auIdLogin.ASTResult registerId(final String cpId, final Activity activity,
            final Role.ILoginCallback mAstCallback) {
        LogUtil.d("#debug#", "ChildRole.registerId() start.");
        if (activity == null || mAstCallback == null) {
            return finishASTCoreRequest(ResultCode.ERR_PARAM);
        }

        ResultCode identifyServiceResult = ResultCode.NO_ERROR;
        // When the parent core cannot register IDs, a registration web page is opened instead; it
        // runs as a task posted to the main looper, so this call returns NO_ERROR at once and the
        // page's launch result goes to doCallback later.
        if (!isParentSupportedRegisterId()) {
            // astCoreバージョンが未対応の場合は、サービス紐付けサイトを開く
            this.mAstCallback = mAstCallback;
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    final ResultCode resultCode = registerIdForWebsite();
                    doCallback(resultCode);
                }
            });
            return auLoginInternalError.createASTResult(identifyServiceResult);
        }
        aSTLoginInfo loginInfo = new aSTLoginInfo();
        aSTCoreResult initResult = getLoginManager()
                .doInitAsChild(RoleFactory.getParentName(mContext), loginInfo);
        if (initResult.getCode() != aSTCoreResult.CODE_OK) {
            return finishASTCoreRequest(initResult);
        }
        // With a supported parent, the core is initialised as child and the rest is left to the
        // inherited doRegisterId with the filled login info.
        return doRegisterId(loginInfo, cpId, activity, mAstCallback);
    }

    @Override
    public auIdLogin.ASTResult verifyCustomerId(
            final String cpId, final Activity activity, final boolean enforceWebLogin,
            final Role.ILoginCallback mAstCallback) {
        LogUtil.d("#debug#", "ChildRole.verifyCustomerId() start.");
        if (activity == null || mAstCallback == null) {
            return finishASTCoreRequest(ResultCode.ERR_PARAM);
        }
        // Unlike registerId there is no web fallback: an unsupported parent ends the request with
        // ERR_UNSUPPORTED_API.
        if (!isParentSupportedVerifyCustomerId()) {
            return finishASTCoreRequest(ResultCode.ERR_UNSUPPORTED_API);
        }
        aSTLoginInfo loginInfo = new aSTLoginInfo();
        aSTCoreResult initResult = getLoginManager()
                .doInitAsChild(RoleFactory.getParentName(mContext), loginInfo);
        if (initResult.getCode() != aSTCoreResult.CODE_OK) {
            return finishASTCoreRequest(initResult);
        }
        return doVerifyCustomerId(loginInfo, cpId, activity, enforceWebLogin, mAstCallback);
    }

    /**
     * 親astCoreが、ID統合登録に対応しているバージョンか否か判定する。
     * @return boolean 親astCoreバージョンがID統合登録に対応する場合true、そうでない場合はfalseを返す
     */
    private boolean isParentSupportedRegisterId() {
        // The parent's library info must start with "v" and two digits, which are parsed as the
        // version; digits 07 give 7, which meets the threshold of 5, while a string like "v7"
        // fails the pattern and yields false without parsing.
        aSTCore astCore = LoginManager.getInstance().getASTCore();
        String libInfo = astCore.getLibraryInfo(RoleFactory.getParentName(mContext)).libraryInfo;
        if (libInfo.matches("^v[0-9]{2}.*")
                && Integer.parseInt(libInfo.substring(1, 3)) >= REGISTER_ID_SUPPORT_VERSION) {
            return true;
        } else {
            return false;
        }
    }
    /**
     * astCoreが、ID統合確認に対応しているバージョンか否か判定する。
     * @return boolean 親astCoreバージョンがID統合確認に対応する場合true、そうでない場合はfalseを返す
     */
    private boolean isParentSupportedVerifyCustomerId() {
        aSTCore astCore = LoginManager.getInstance().getASTCore();
        String libInfo = astCore.getLibraryInfo(RoleFactory.getParentName(mContext)).libraryInfo;
        // Same check with threshold 6, so a parent reporting digits 05 supports registerId but not
        // verifyCustomerId.
        if (libInfo.matches("^v[0-9]{2}.*")
                && Integer.parseInt(libInfo.substring(1, 3)) >= VERIFY_CUSTOMER_ID_SUPPORT_VERSION) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void logoutByUserAction(String appKey) {
        LogUtil.dTrace("#debugLogin", "ChildRole.logoutByUserAction");
        String packageName = mContext.getPackageName();
        // Token info for this package is removed first, then the core's login flag is cleared,
        // then the manager's own state is switched, and notifyAppLogout is called only after all
        // three.
        getASTCore().delete_aSTAuthTokenInfo(packageName);
        setAppLogout(); // astCore側に保持しているログイン状態をログアウトに切替する

        //astCore以外にログイン状態を保持しているならログアウトに切替する
        auLoginManager manager = auLoginManager.getInstance();
        manager.setLogoutByUserActionInCore(mContext);

        // アプリのログアウトを通知する
        manager.notifyAppLogout();
    }

    @Override
    boolean judgeAndUpdateAppLogin_() {
        // Re-initialises the core as child before each read, then returns this package's stored
        // login agreement flag; an IllegalStateException from the core is logged and counts as not
        // logged in.
        try {
            aSTCore core = getASTCore();
            doInitAsChild(core);
            return core.getAccountLoginAgreement(mContext.getPackageName());
        } catch (IllegalStateException e) {
            LogUtil.e("#debugLogin", "ChildRole.judgeAndUpdateAppLogin_ IllegalStateException");
        }
        return false;
    }

    @Override
    public void setAppLogout() {
        setAppLoginState(false);
    }

    @Override
    void setAppLogin() {
        setAppLoginState(true);
    }

    /**
     * 保持しているログイン状態の更新を行う
     *
     * @param isLogin ログイン中かどうか {@code true}：ログイン状態 {@code false}：ログアウト状態
     */
    private void setAppLoginState(boolean isLogin) {
        // Writes the flag once; if the result is not OK, the core is re-initialised as child and
        // the write is retried exactly once, with the second result only logged.
        // IllegalStateException is logged and swallowed, so callers get no failure signal.
        try {
            aSTCore core = getASTCore();
            String packageName = mContext.getPackageName();
            aSTCoreResult result = core.setAccountLoginAgreement(packageName, isLogin);

            LogUtil.d("#debugLogin", "ChildRole.setAppLoginStateForChild state=" + isLogin);

            if (result != aSTCoreResult.OK) {
                doInitAsChild(core);

                result = core.setAccountLoginAgreement(packageName, isLogin);
                LogUtil.d("#debugLogin", "ChildRole.setAppLoginStateForChild setAccountLoginAgreement2"
                        + " state=" + isLogin
                        + " result=" + result);
            }
        } catch (IllegalStateException e) {
            LogUtil.e("#debugLogin", "ChildRole.setAppLoginState IllegalStateException");
        }
    }

    private void doInitAsChild(aSTCore core) {
        ParentStatus status = ParentStatus.getInstance();
        // The parent name comes from ParentStatus here, while the request paths use
        // RoleFactory.getParentName; any aSTCoreException is ignored and the filled login info is
        // discarded.
        String parentName = status.getParent(mContext);
        try {
            core.initAsChild(parentName, new aSTLoginInfo());
        } catch (aSTCoreException e1) {
            // no-op
        }
    }

    /**
     * 再ログイン
     * @param request 次のリクエストのID
     */
    private void doReLogin(String request) {
        LogUtil.d("#debug#", "ChildRole.doReLogin()  @-- request = "
                + request);

        // Only the listed next-request IDs start a new login, reusing the ID as the request name;
        // any other ID, or a missing stored token request, starts nothing.
        switch (request) {
            case "confirmPassword":
            case "auidLockedError":
            case "passwordCheckError":
            case "resolveURL":
            case "signatureError":
            case "churnIn":
            case "loginWithAnotherIdViaAgreement":
            case "cantUseId":
            case "aliasNotEmail":
            case "loginPpmViaAgreement":
            case "tokenExpired":
            case "churnOut":
                Map<String, String> extras = new HashMap<String, String>();
                if (mAuthTokenRequestParam != null) {
                    extras.put("loginGaTrackerID", mAuthTokenRequestParam.masterCpId);
                    // リトライ時は、サービスタイプを自親以外とする
                    extras.put("loginParentSelf", "FALSE");
                    // The login starts from the activity saved with the last token request;
                    // doLogin throws IllegalArgumentException if that activity is null.
                    doLogin(mAuthTokenRequestParam.activity, RoleFactory.getParentName(mContext),
                            extras, request);
                }
                break;

            default:
                // no-op
                break;
        }
    }

    /**
     * PPM向け再ログイン
     */
    private void doReLoginAfterPPMAgreement() {
        // After the PPM agreement, the login restarts as an "agreement" request against the saved
        // activity's own package, carrying token type, master CP ID and CP ID from the last token
        // request plus ppmViaAgreementRequest=TRUE.
        Map<String, String> extras = new HashMap<String, String>();
        if (mAuthTokenRequestParam != null) {
            extras.put("aSTCoreArgAuthTokenType", mAuthTokenRequestParam.authTokenType);
            extras.put("loginGaTrackerID", mAuthTokenRequestParam.masterCpId);
            extras.put("aSTCoreArgCpId", mAuthTokenRequestParam.cpId);
            // リトライ時は、サービスタイプを自親以外とする
            extras.put("loginParentSelf", "FALSE");
            extras.put("ppmViaAgreementRequest", "TRUE");

            doLogin(mAuthTokenRequestParam.activity, mAuthTokenRequestParam.activity.getPackageName(),
                    extras, "agreement");
        }
    }

    /**
     * サービス紐付(連携)ページ実行処理
     *
     * @return Intent起動結果<br>
     * {@link ResultCode#NO_ERROR}....Intent起動成功<br>
     * {@link ResultCode#ERR_OTHER_2}....ビルドモードが取得できない
     */
    private ResultCode registerIdForWebsite() {
        // Picks the registration page by build mode from three fixed entries and opens it with
        // ACTION_VIEW; FLAG_ACTIVITY_NEW_TASK is needed because mContext is a plain Context. A
        // null build mode returns ERR_OTHER_2 before any intent is built.
        Map<String, String> registerIdAuthenticationSiteMap = new HashMap<String, String>();
        registerIdAuthenticationSiteMap.put("release",
                "https://login.service-link.example/net/register/cca?ID=ENET0510");
        registerIdAuthenticationSiteMap.put("test_k1",
                "https://test.login.service-link.example/net/register/cca?ID=ENET0510");
        registerIdAuthenticationSiteMap.put("test_k3",
                "https://test.login.service-link.example/net/k3_register/cca?ID=ENET0510");
        final String buildMode = LoginManager.getBuildMode(mContext);
        if (buildMode == null) {
            return ResultCode.ERR_OTHER_2;
        }
        String url = registerIdAuthenticationSiteMap.get(buildMode);
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
        return ResultCode.NO_ERROR;
    }

    @Override
    void doLogin(final Activity startActivity, final String packageName,
            final Map<String, String> extras, final String request) {
        // Overload without a service intent.
        doLogin(startActivity, packageName, null, extras, request);
    }

    @Override
    void doLogin(final Activity startActivity, final String packageName, Intent serviceIntent,
            final Map<String, String> extras, final String request) {

        // Unlike the request methods, a missing activity, package name or request is treated as a
        // programming error here and throws instead of returning a result code; extras is not
        // checked.
        if (startActivity == null || packageName == null || request == null) {
            throw new IllegalArgumentException();
        }

        // The AIDL stub receives the parent's answer; both methods dispatch on
        // getRequestAction(loginRequest), and an action outside 1 to 4 does nothing beyond
        // stopping the spy and, for errors, recording the last result.
        ILoginResponse.Stub callback = new ILoginResponse.Stub() {
            @Override
            public void onSuccess(String loginRequest, Bundle result) throws RemoteException {
                LogUtil.d("#debug#", "ChildRole.doLogin() ILoginResponse.onSuccess()  @-- loginRequest = "
                        + loginRequest);
                LogUtil.d("#debug#", "ChildRole.doLogin() ILoginResponse.onSuccess()  @-- result       = "
                        + result);

                // The activity spy started with the login request is stopped on every response,
                // whether success or error.
                if (mActivitySpy != null) {
                    mActivitySpy.stop();
                }

                // A success with no Bundle cannot be read and is reported as ERR_OTHER with no
                // tokens.
                if (result == null) {
                    doCallback(ResultCode.ERR_OTHER, null, null, false);
                    return;
                }

                switch (getRequestAction(loginRequest)) {
                    case 1:
                        // A permission-only login has finished, so the flag is reset and the token
                        // request is repeated with full checks; only a non-OK result is reported
                        // from here.
                        if (result.getBoolean("loginRequestOnlyPermission", false)) {
                            // 許可取得後、再度Permission以外のログインチェックを行う
                            mAuthTokenRequestParam.onlyPermission = false;

                            aSTCoreResult getAuthTokenResult = getAuthToken(mAuthTokenRequestParam);
                            if (getAuthTokenResult.getCode() != aSTCoreResult.CODE_OK) {
                                doCallback(getAuthTokenResult, null, null, false);
                            }

                        } else {
                            clearGetAuthTokenOption(mAuthTokenRequestParam, null);

                            // Checks run in order: a non-empty loginNextRequest wins, then a
                            // loginPpmViaAgreement request, then the normal completion path.
                            String nextRequest = result.getString("loginNextRequest");
                            if (nextRequest != null && !nextRequest.isEmpty()) {
                                // 次のリクエストによる再ログイン
                                doReLogin(nextRequest);
                                // mRequest records the chained request ID after its login has been
                                // started.
                                mRequest = nextRequest;

                            }else if (loginRequest.equals("loginPpmViaAgreement")) {
                                // PPM同意後の再ログイン
                                doReLoginAfterPPMAgreement();
                                mRequest = "agreement";

                            } else {
                                // Read before the token branches, so the flag is kept whether or
                                // not the token is fetched again.
                                mAuIdChangedViaAgreement =
                                        result.getBoolean("auIdChangedShowSettingMenuViaAgreement", false);

                                // needsGetAuthToken asks for a fresh token through the core
                                // instead of using the encrypted payload below.
                                if (result.getBoolean("needsGetAuthToken", false)) {
                                    // 認証トークンを再取得する
                                    aSTCoreResult getAuthTokenResult = getAuthToken(mAuthTokenRequestParam);
                                    if (getAuthTokenResult.getCode() != aSTCoreResult.CODE_OK) {
                                        doCallback(getAuthTokenResult, null, null, false);
                                    }
                                } else {

                                    // アプリログイン中に更新
                                    updateAppLoginState();

                                    // The returned astCoreResult bytes are decrypted by the core
                                    // and must yield JSON with astCoreResultSecAccessToken,
                                    // astCoreResultSecAccessTokenSecret and
                                    // astCoreResultSecUseCacheData; a missing field or a failed
                                    // decrypt ends as ERR_OTHER with no tokens.
                                    byte[] results = result.getByteArray("astCoreResult");
                                    LoginManager manager = LoginManager.getInstance();
                                    aSTCore core = manager.getASTCore();
                                    int key = 1;
                                    aSTDecryptResult decrypted = core.decrypt(results, key);

                                    aSTCoreResult decResult = decrypted.getResult();
                                    if (decResult.getCode() == aSTCoreResult.CODE_OK) {
                                        try {
                                            JSONObject json = new JSONObject(decrypted.getDecrypted());

                                            doCallback(ResultCode.NO_ERROR,
                                                    json.getString("astCoreResultSecAccessToken"),
                                                    json.getString("astCoreResultSecAccessTokenSecret"),
                                                    json.getBoolean("astCoreResultSecUseCacheData"));
                                        } catch (JSONException e) {
                                            LogUtil.e("#debug#",
                                                    "ParentRole.doLogin()  JSONObject.getString failed.");
                                            doCallback(ResultCode.ERR_OTHER, null, null, false);
                                        }

                                    } else {
                                        LogUtil.e("#debug#",
                                                "ParentRole.doLogin()  decrypt failed. result="
                                                        + decResult);
                                        doCallback(ResultCode.ERR_OTHER, null, null, false);
                                    }
                                }

                            }
                        }
                        break;
                    case 2:
                    case 3:
                    case 4:
                        // Actions 2 to 4 carry no payload: the app login state is updated and
                        // plain NO_ERROR is reported.
                        updateAppLoginState();
                        doCallback(ResultCode.NO_ERROR);
                        break;
                }
            }
            @Override
            public void onError(String loginRequest, int error, Bundle info) throws RemoteException {
                LogUtil.e("#debug#", "ChildRole.doLogin() ILoginResponse.onError()  @-- loginRequest = "
                        + loginRequest);
                LogUtil.e("#debug#", "ChildRole.doLogin() ILoginResponse.onError()  @-- errorCode    = "
                        + error);
                LogUtil.e("#debug#", "ChildRole.doLogin() ILoginResponse.onError()  @-- info         = "
                        + info);

                if (mActivitySpy != null) {
                    mActivitySpy.stop();
                }

                // The last core result is recorded before dispatch: server code and message from
                // info when it is present, otherwise the code and message LoginResult maps from
                // the error.
                if (info != null) {
                    // ログイン結果を保持する
                    getLoginManager().setLastASTCoreResult(
                            new aSTCoreResult(
                                    info.getInt("resultInfoCocoaServerErrorCode"),
                                    info.getString("resultInfoCocoaServerErrorMessage")));

                } else {
                    // ログイン結果を保持する
                    LoginResult result = LoginResult.toLoginResult(error);
                    getLoginManager().setLastASTCoreResult(
                            new aSTCoreResult(result.getCode(), result.getMessage()));
                }

                switch (getRequestAction(loginRequest)) {
                    case 1:
                        // A permission error on a token request becomes a permission-only retry on
                        // the stored parameters; without them the caller gets ERR_PARAM with empty
                        // token strings.
                        if (error == LoginResult.NEEDS_PERMISSION.getCode()) {
                            if (mAuthTokenRequestParam == null) {
                                doCallback(ResultCode.ERR_PARAM,"","", false);
                            } else {
                                mAuthTokenRequestParam.onlyPermission = true;
                                // This is the inherited single-argument requestPermission, not the
                                // private helper above that takes an activity and extras.
                                requestPermission(mAuthTokenRequestParam);
                            }
                        } else {
                            doCallback(error, info, null, null, false);
                        }
                        break;

                    case 2:
                        doCallback(error, info);
                        break;
                    case 3:
                        // For action 3 an INVALID_VALUE error falls back to the web registration
                        // page, and the result of launching that page is what the caller receives.
                        if (error == LoginResult.INVALID_VALUE.getCode()) {
                            ResultCode registerResultCode = registerIdForWebsite();
                            doCallback(registerResultCode);
                        } else {
                            doCallback(error, info);
                        }
                        break;
                    case 4:
                        // Action 4 is the only branch that passes the request ID on to doCallback.
                        doCallback(loginRequest, error, info);
                        break;
                }
            }
        };

        // The spy starts before the login request is issued, so an early response stops it. Any
        // earlier spy is stopped first.
        if (mActivitySpy != null) {
            mActivitySpy.stop();
        }
        mActivitySpy = new ActivitySpy(startActivity);
        mActivitySpy.start();

        // Hands off to the inherited overload with the stub; any answer arrives later through the
        // stub's methods.
        doLogin(startActivity, packageName, serviceIntent, extras, request, callback);
    }

}
