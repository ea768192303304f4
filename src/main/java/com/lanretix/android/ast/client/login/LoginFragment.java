package com.lanretix.android.ast.client.login;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanretix.android.ast.ASTaCore.aSTCore;
import com.lanretix.android.ast.ASTaCore.aSTCoreResult;
import com.lanretix.android.ast.ASTaCore.aSTEncryptResult;
import com.lanretix.android.ast.ASTaCore.aSTLoginInfo;
import com.lanretix.android.ast.ASTaCore.interfaces.GenericCallback;
import com.lanretix.android.ast.ASTaCore.interfaces.IDAttributeCallback;
import com.lanretix.android.ast.R;
import com.lanretix.android.ast.client.LogUtil;
import com.lanretix.android.ast.client.common.MobileNetworkOperatorSimInfo;
import com.lanretix.android.ast.client.common.PermissionUtil;
import com.lanretix.android.ast.client.ga.GAManager;
import com.lanretix.android.ast.client.login.interfaces.RuntimePermissionResult;
import com.lanretix.android.ast.client.login.logintype.LoginType;
import com.lanretix.android.ast.client.login.oidc.OidcParam;
import com.lanretix.android.ast.client.nativeapirequest.NativeAPIRequestJsResultCode;
import com.lanretix.android.ast.client.nativeapirequest.NativeAPIRequestParser;
import com.lanretix.android.ast.client.nativeapirequest.NativeAPIRequestResult;
import com.lanretix.android.ast.client.nativeapirequest.loginrequestparam.LoginRequestParam;
import com.lanretix.android.ast.client.nativeapirequest.loginrequestparam.RequestParamAuIDLogin;
import com.lanretix.android.ast.client.nativeapirequest.loginrequestparam.RequestParamGetOIDCMetaData;
import com.lanretix.android.ast.client.nativeapirequest.loginrequestparam.RequestParamLoadURLForOIDCAuthzAuReq;
import com.lanretix.android.ast.client.nativeapirequest.loginrequestparam.RequestParamRequestMDNAuth;
import com.lanretix.android.ast.client.nativeapirequest.loginrequestparam.RequestParamSendGAEvent;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ログイン画面使用するFragmentクラス
 */
abstract class LoginFragment extends Fragment {

    /**
     * Parsed with Color.parseColor and set as the background of each of the four WebViews when
     * they are first looked up.
     */
    private static final String BACKGROUND_COLOR = "#e7e7e7";
    /**
     * Delay in milliseconds before the loading indicator appears. A page that finishes sooner
     * calls stopLoadingDisplay, which cancels the timer, so a load that takes under 300 ms never
     * shows the indicator.
     */
    private static final int SHOW_LOADING_WAIT_TIME = 300;

    /**
     * Milliseconds after onPageStarted before a page that is still loading is stopped and the
     * login ends with NETWORK_TIMEOUT. onPageFinished and both onReceivedError overloads cancel
     * the pending check.
     */
    private static final int WEB_VIEW_LOAD_TIME_OUT = 30000;
    /**
     * Request code for the general phone-permission request. In onRequestPermissionsResult the
     * first denied entry decides the result code, and analytics report it as READ_PHONE_STATE.
     */
    private static final int PERMISSIONS_REQUEST_ALL_PERMISSIONS = 1;
    /**
     * Permission item values sent by the page in native requests. getManifestPermission maps them
     * to manifest permission names.
     */
    private static final String SMS = "sms";
    private static final String PHONE = "phone";
    /**
     * Request code for the SMS permission request. Only the first entry of the result arrays is
     * checked, and analytics report it as SEND_SMS.
     */
    private static final int PERMISSIONS_REQUEST_SMS_PERMISSIONS = 2;
    /**
     * Request code for the single phone-permission request. requestGoogleAnalyticsForPermission
     * has no case for it, so no analytics event is sent for this code.
     */
    private static final int PERMISSIONS_REQUEST_PHONE_PERMISSIONS = 3;
    /**
     * Sentinel for mRequestID. While mRequestID holds it, finishLogin does nothing. cleanUp sets
     * it after a result has been reported, so later finish calls are dropped.
     */
    private static final int UNKNOWN_REQUEST = -1;

    /**
     * Progress of the flow. NONE lets onActivityCreated start the login. IN_INITIALIZATION stops a
     * second initASTCore from running. PERMISSION_OPERATION_IN_PROGRESS is read by
     * onInterruptLogin. GET_AUTH_TOKEN and FINISH_LOGIN make onUserCancel decline. FINISH_LOGIN
     * also makes finishLogin a no-op and suppresses JavaScript replies.
     */
    enum LoginState {
        NONE,
        IN_INITIALIZATION,
        PERMISSION_OPERATION_IN_PROGRESS,
        OPERATION_IN_PROGRESS,
        SAVE_AU_ID,
        GET_AUTH_TOKEN,
        FINISH_LOGIN
    }

    /**
     * Full URL (base plus page path) of the first page loaded for token-expired, login, register
     * and verify requests.
     */
    private String mStartingUrl;
    /**
     * Base for getFullPathUrl and isLoginPageHost, set in init. While it is null, isLoginPageHost
     * returns false, so navigations get no request info added.
     */
    private String mBaseUrl;
    private String mPhoneType;
    /**
     * Supplies every page path. It is set in init, so the page-building methods need init to have
     * run first.
     */
    LoginType mLoginType;

    /**
     * Name of the current request. It drives getTopURL, startRequest, isSameRequest and the
     * "action" request info. onInterruptLogin, loadLoginWithAnotherId and
     * doGetRulesAcptStatSecondaryAction replace it while the fragment is alive.
     */
    String mLoginRequest;
    private String mGaTrackerID;
    private String mParentPackageName;
    String mClientPackageName;
    /**
     * URL that requestResolveURL checks against the allowed hosts and hands to the token request.
     * It comes from the arguments or from requestResolveURL(String).
     */
    private String mRequestResolveUrl;
    private String mCpId;
    private String mAuthTokenType;
    /**
     * Passed through to the token request and compared in isSameRequest.
     */
    private boolean mRefresh;

    /**
     * When true, a granted default permission request ends the login with GRANT_PERMISSION instead
     * of starting the login again. It is set from the arguments or by onInterruptLogin, and
     * finishRequestPermission clears it.
     */
    private boolean mOnlyRuntimePermission;
    /**
     * Passed to LoginManager init, getAuthToken and getIDAttribute.
     */
    boolean mSelfParent;
    private boolean mAuIdChangedViaAgreement;

    /**
     * Restored from and saved to the instance state, and logged by printParams.
     */
    private boolean mSchemeCallingFromSelf;
    private String mLoginRequestUrl;
    private boolean mEnforceManualLogin;
    private String mAlias;
    private String mPageID;
    private String mClientAstCoreClientVersion;
    /**
     * True for scheme-command requests. It keeps doGetRulesAcptStatSecondaryAction inside this
     * fragment instead of returning the next request to the caller.
     */
    boolean mRequestFromScheme;
    private String mLoginAuthType;
    private Bundle mLoginFeature;
    /**
     * Three-way string for the MDN source. Empty or null means no lookup has been tried, "true"
     * means the IP lookup succeeded and "false" means it failed. preNativeAPIRequest branches on
     * it for requestMDNAuth, and it survives the instance state as "useCachedMDN".
     */
    private String mUseCachedMdn;

    /**
     * Shows the pages and is the only view given LoginWebViewClient. It is null after
     * clearWebView, which turns loadLoginPage and the JavaScript replies into no-ops.
     */
    WebView mWebViewForLogin;
    /**
     * Hidden view handed to the token requests together with the login view. switchLoginView
     * blanks it and hides it again.
     */
    private WebView mWebViewForASTCore;
    /**
     * Hidden view with JavaScript enabled whose user agent has the device model replaced by
     * DUMMY_MODEL_NAME.
     */
    WebView mWebViewForLoadURLForExternal;
    private RelativeLayout mWebViewLayout;
    /**
     * Current LoginState. It is assigned in onCreate, so any method that reads it before onCreate
     * would dereference null.
     */
    LoginState mLoginState;

    private LoginWebViewClient mLoginWebViewClient;

    /**
     * Set in onAttach and cleared in onDetach. finishLogin skips the report while it is null.
     */
    private LoginFragmentListener mListener;

    private String mLoginPage;
    /**
     * Holds the native request info key/value pairs that getQueryString turns into the query
     * string. It is created in onCreateView, so init and every page load must come after the view
     * exists.
     */
    LoginRequestManager mLoginRequestManager;

    /**
     * Bundle read by doVerifyCustomerIDRequest. A missing bundle ends that request with
     * INVALID_VALUE.
     */
    private Bundle mVerifyCustomerIDRequestParam;

    /**
     * Callback for the single outstanding permission request. requestPermissions sets it, and it
     * is cleared after it delivers a grant or a denial. A result that arrives with no callback
     * ends the login with UNKNOWN_ERROR.
     */
    private RuntimePermissionResult mRuntimePermissionResult;

    /**
     * True between onStartRequest and the end or error of a native request.
     */
    private boolean mDoingRequest;

    /**
     * Set after the init callback has started the first request. loadLoginWithAnotherId uses it to
     * choose between reloading a page and running startLogin.
     */
    private boolean mIsInitialized;

    /**
     * Read with getInt, so a missing "loginRequestID" gives 0, not UNKNOWN_REQUEST. It is echoed
     * in LoginRequestResult and reset by cleanUp.
     */
    private int mRequestID;

    /**
     * One-shot daemon timer that will reveal the indicator. It is null when nothing is scheduled.
     */
    private Timer mTimerLoading;
    /**
     * Bound to the looper of the thread that builds the fragment. TimerTaskLoading posts through
     * it, and stopLoadingDisplay removes every pending post.
     */
    private Handler mHandlerLoading;
    /**
     * Hidden view that holds the bundled loading page and is made visible after
     * SHOW_LOADING_WAIT_TIME.
     */
    private WebView mWebViewForLoading;

    /**
     * When true, showAgreementScreen skips the ID attribute lookup and resets the flag.
     */
    private boolean mPpmViaAgreementRequest;
    /**
     * Passed to the default case of getTopURL. It becomes true when an IP-based MDN lookup fails
     * with the phone permission denied during a settings-menu request without a scheme.
     */
    private boolean mIsContractUQStart;

    /**
     * Replaces Build.MODEL in the user agent of mWebViewForLoadURLForExternal.
     */
    private static final String DUMMY_MODEL_NAME = "aSTaCore";

    /**
     * Only sets defaults. new Handler(Looper.myLooper()) needs the constructing thread to have a
     * Looper; otherwise the Handler constructor throws.
     */
    public LoginFragment() {
        mWebViewForLogin = null;

        mWebViewForASTCore = null;
        mWebViewForLoadURLForExternal = null;
        mOnlyRuntimePermission = false;
        mSelfParent = false;
        mAuIdChangedViaAgreement = false;

        mRuntimePermissionResult = null;
        mLoginType = null;
        mSchemeCallingFromSelf = false;
        mEnforceManualLogin = false;
        mDoingRequest = false;
        mRequestID = UNKNOWN_REQUEST;
        mIsInitialized = false;
        mRequestFromScheme = false;

        mTimerLoading = null;
        mHandlerLoading = new Handler(Looper.myLooper());
        mWebViewForLoading = null;

        mPpmViaAgreementRequest = false;
        mIsContractUQStart = false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A new instance starts in NONE, which is the state that lets onActivityCreated start the
        // flow.
        mLoginState = LoginState.NONE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final View rootView = inflateLayout(inflater, container);

        // Created here, before onActivityCreated runs init, because init and the native-param
        // setters write into it right away.
        mLoginRequestManager = new LoginRequestManager(getApplicationContext());

        // Sets text zoom from the application context and attaches LoginWebViewClient before any
        // page is loaded.
        initWebView(rootView);

        return rootView;
    }

    /**
     * Keeps the container layout so that clearWebView can later remove all of its child views.
     */
    private View inflateLayout(LayoutInflater inflater, ViewGroup container) {
        final View rootView = inflater.inflate(
                R.layout.fragment_astacore_login, container, false);
        mWebViewLayout = rootView.findViewById(R.id.layout_astacore_login);
        return rootView;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            // Saved values go through the same key reader as the arguments. Fields missing from
            // the bundle fall back to their defaults.
            setRequestParams(savedInstanceState);
        }

        // Starts only from NONE, so a second onActivityCreated on an instance that is already past
        // NONE does not restart the login.
        if (mLoginState.equals(LoginState.NONE)) {
            init();
            startLogin();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must implement LoginFragmentListener, because finishLogin reports through it.
        // Any other host makes attach throw.
        if (!(context instanceof LoginFragmentListener)) {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
        mListener = (LoginFragmentListener) context;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDetach() {
        super.onDetach();

        mListener = null;
    }

    /**
     * Order matters. setRequestParams fills mLoginRequest and mClientPackageName, which the scheme
     * check and setNativeAPIRequestParams read. mLoginType must exist before mPhoneType is taken
     * from it.
     */
    protected void init() {
        setRequestParams(getArguments());
        mLoginRequestManager.setGaTrackerID(mGaTrackerID);

        if (LoginHelper.isSchemeCommand(mLoginRequest)) {
            mRequestFromScheme = true;
        }

        mBaseUrl = LoginPageManager.getLoginPageBaseUrl(getApplicationContext());
        mLoginType = LoginManager.getInstance().getLoginType(getApplicationContext());
        mPhoneType = mLoginType.getPhoneType();

        setNativeAPIRequestParams();
    }

    /**
     * 引数のリクエストに合わせるURLを取得する
     * @param resultInfo {@link LoginManager.InitResultInfo}
     * @return リクエストに応じたURL
     */
    private String getTopURL(LoginManager.InitResultInfo resultInfo) {
        String topURL;
        if (mPageID != null && !mPageID.equals("")) {
            topURL = mLoginType.getLoginPageForRouting();
        } else if (LoginHelper.isAliasIsNotEmailTypeError(resultInfo)) {
            topURL = mLoginType.getLoginPageForAliasIsNotEmailTypeError();
        } else if (LoginHelper.isChurnIn(mLoginRequest)){
            topURL = mLoginType.getLoginPageForChurnIn();
        } else if (LoginHelper.isChurnOut(mLoginRequest)) {
            topURL = mLoginType.getLoginPageForChurnOut();
        } else if (LoginHelper.hasRequestAuthType(mLoginAuthType)) {
            topURL = mLoginType.getLoginPage(mLoginRequest, mLoginAuthType);
        } else if (LoginHelper.isPpmAgreeForShareLogin(mLoginRequest, resultInfo)) {
            topURL = mLoginType.getLoginPageForPpmAgreeForShareLogin();
        } else if (LoginHelper.isPpmAgreeForConfigureMenu(mLoginRequest, resultInfo)) {
            topURL = mLoginType.getLoginPageForPpmAgreeForConfiguredMenu();
        } else {
            topURL = mLoginType.getLoginPage(mLoginRequest, resultInfo.isAlreadyLogged(),
                    mEnforceManualLogin, mIsContractUQStart);
        }

        return  topURL;
    }

    /**
     * Stores the URL and then runs the no-argument overload, which reads it back from
     * mRequestResolveUrl.
     */
    void requestResolveURL(String request) {
        LogUtil.i("#debug#", "Start resolveURL request.");
        mRequestResolveUrl = request;
        requestResolveURL();
    }

    /**
     * Chooses the page for token-expired and password-check requests from the init result. A
     * non-OK core result ends the login at once. A null result selects one of two OIDC pages,
     * depending on whether the scheme came from OIDC. Otherwise the contract kind decides: 0
     * selects the confirm-password page, and 1 or 2 select the token-expired page.
     */
    private void requestTokenExpired(LoginManager.InitResultInfo resultInfo) {
        LogUtil.i("#debug#", "Start requestTokenExpired request.");
        aSTCoreResult result = resultInfo.getResult();
        if (result != null && result.getCode() != aSTCoreResult.CODE_OK) {
            finishLogin(result, LoginHelper.createResultInfo(result));
            return;
        }

        if (result == null) {
            if (OidcParam.getInstance().isSchemaFromOidc()) {
                mLoginPage = mLoginType.getLoginPageForAstAuoneTokenOidc();
            } else {
                mLoginPage = mLoginType.getLoginPageForOidcLogin();
            }
        } else {
            int cntrctKbn = resultInfo.getCntrctKbn();
            switch (cntrctKbn) {
                case 0:
                    mLoginPage = mLoginType.getLoginPageForConfirmPassword();
                    break;
                case 1:
                case 2:
                    mLoginPage = mLoginType.getLoginPageForWowIDTokenExpired();
                    break;
                default:
                    break;
            }
        }
        mStartingUrl = getFullPathUrl(mLoginPage);
        loadLoginPage(mStartingUrl);

        // The state changes only after the load has been issued. finishLogin may already have set
        // FINISH_LOGIN if the URL was null, and this line then overwrites it.
        setLoginState(LoginState.OPERATION_IN_PROGRESS);
    }

    /**
     * Same page choice as the overload above, but it reads the contract kind from the stored
     * request info string "cntrctKbn" instead of an init result. Two contract values share the
     * token-expired page, "none" selects confirm-password, and any other value loads nothing.
     */
    private void requestTokenExpired() {
        LogUtil.i("#debug#", "Start requestTokenExpired request.");
        switch (mLoginRequestManager.getNativeAPIRequestInfo("cntrctKbn")) {
            case "au":
            case "UQ":
                loadLoginPage(getFullPathUrl(mLoginType.getLoginPageForWowIDTokenExpired()));
                break;

            case "none":
                loadLoginPage(getFullPathUrl(mLoginType.getLoginPageForConfirmPassword()));
                break;

            default:
                break;
        }
    }

    /**
     * Default path. getTopURL picks the page, which is then loaded with the request info as its
     * query.
     */
    private void doLoginRequest(LoginManager.InitResultInfo resultInfo) {
        LogUtil.i("#debug#", "Start common login request.");
        mLoginPage = getTopURL(resultInfo);

        mStartingUrl = getFullPathUrl(mLoginPage);
        loadLoginPage(mStartingUrl);

        setLoginState(LoginState.OPERATION_IN_PROGRESS);
    }

    private void doRegisterIDRequest(LoginManager.InitResultInfo resultInfo) {
        LogUtil.i("#debug#", "Start RegisterId request.");
        // The page variant depends on whether the init result reports an existing login.
        mLoginPage = mLoginType.getLoginPageForEmailAuthNewRegistration(resultInfo.isAlreadyLogged());

        mStartingUrl = getFullPathUrl(mLoginPage);
        loadLoginPage(mStartingUrl);

        setLoginState(LoginState.OPERATION_IN_PROGRESS);
    }

    /**
     * Runs only on an OK init result. It needs the verify-customer bundle, and it selects the PIN
     * variant of the page only when every condition below holds.
     */
    private void doVerifyCustomerIDRequest(LoginManager.InitResultInfo resultInfo) {
        LogUtil.i("#debug#", "Start verifyCustomerId request.");
        resultInfo.printMember();

        if (resultInfo.getResult() != null
                && resultInfo.getResult().getCode() == aSTCoreResult.CODE_OK) {

            if (mVerifyCustomerIDRequestParam == null) {
                this.finishLogin(LoginResult.INVALID_VALUE, null);
                return;
            }

            // The PIN-prefer flag defaults to false when the key is absent.
            boolean isPinPrefer = mVerifyCustomerIDRequestParam.getBoolean("loginRequestVerifyCustomerIdParamPinPrefer", false);
            boolean isGrantedPermissions = !LoginManager.isDeniedRuntimePermissions(this.getApplicationContext());
            if (isPinPrefer && isGrantedPermissions) {
                MobileNetworkOperatorSimInfo simInfo = new MobileNetworkOperatorSimInfo(getApplicationContext());
                String mdn = simInfo.getPhoneNumber(this.getApplicationContext());
                // A null SIM number, or a number that does not match the main MDN of a contract
                // account, selects the non-PIN page. For example, SIM "0900" against main MDN
                // "0901" gives false.
                if (mdn != null) {
                    if (resultInfo.isAuContract() && resultInfo.getMdnMain().equals(mdn)) {
                        mLoginPage = mLoginType.getLoginPageForVerifyCustomerID(true);
                    } else {
                        mLoginPage = mLoginType.getLoginPageForVerifyCustomerID(false);
                    }
                } else {
                    mLoginPage = mLoginType.getLoginPageForVerifyCustomerID(false);
                }
            } else {
                mLoginPage = mLoginType.getLoginPageForVerifyCustomerID(false);
            }
            mStartingUrl = getFullPathUrl(mLoginPage);
            loadLoginPage(mStartingUrl);

            setLoginState(LoginState.OPERATION_IN_PROGRESS);
        } else {
            // A null init result also ends up here. finishLogin puts UNKNOWN_ERROR in place of the
            // null result.
            this.finishLogin(resultInfo.getResult(), LoginHelper.createResultInfo(resultInfo.getResult()));
        }
    }

    private void setLoginState(LoginState state) {
        mLoginState = state;
    }

    /**
     * Puts the loading page in the login view first, then asks for a token bound to the URL. Both
     * the login and the core WebViews are passed along.
     */
    void requestResolveURL() {
        loadLoginPage(getFullPathUrl(mLoginType.getLoadingPage()));
        WebView[] webViews = new WebView[2];
        webViews[0] = mWebViewForLogin;
        webViews[1] = mWebViewForASTCore;

        try {
            URL url = new URL(mRequestResolveUrl);
            // 許可ドメインそのもの、またはそのサブドメインのみ受け付ける
            String host = url.getHost();
            // The check is on the host only. For example, "a.login-alpha.example" passes through
            // the suffix test, while "xlogin-alpha.example" fails both tests because the suffix
            // test requires the leading dot. A URL whose host differs in any other way ends with
            // INVALID_VALUE.
            if (host.equals("login-alpha.example") || host.endsWith(".login-alpha.example") ||
                    host.equals("login-beta.example") || host.endsWith(".login-beta.example")) {

                LoginManager.getInstance().doSetWebViewForCPToken(
                        this.getApplicationContext(), webViews, mCpId, url, mAuthTokenType,
                        new LoginManager.AuthTokenCallback() {
                            @Override
                            public void onResult(aSTCoreResult result, String accessToken,
                                                 String accessTokenSecret, boolean useCacheData) {

                                LogUtil.e("#debug#",
                                        "LoginFragment.requestResolveURL() onResult()  @-- result = " + result);

                                if (result.getCode() == aSTCoreResult.CODE_OK) {
                                    // The token, the secret and the cache flag are packed as JSON
                                    // and encrypted by the core. Only the encrypted bytes leave
                                    // this fragment, in the "astCoreResult" entry.
                                    JSONObject jsonResult = new JSONObject();
                                    try {
                                        jsonResult.put("astCoreResultSecAccessToken", accessToken)
                                                .put("astCoreResultSecAccessTokenSecret", accessTokenSecret)
                                                .put("astCoreResultSecUseCacheData", useCacheData);
                                    } catch (JSONException e) {
                                        LogUtil.e("#debug#",
                                                "LoginFragment.requestResolveURL()  make jsonObject failed.");
                                        LoginFragment.this.finishLogin(LoginResult.INVALID_VALUE, null);
                                        return;
                                    }
                                    aSTEncryptResult res = LoginManager.getInstance().getASTCore()
                                            .encrypt(jsonResult.toString(), 1);

                                    if (res.getResult().getCode() == aSTCoreResult.CODE_OK) {
                                        Bundle info = new Bundle();
                                        info.putByteArray("astCoreResult",
                                                res.getEncrypted());
                                        // needsGetAuthToken=false tells the receiver that the
                                        // token is already in the bundle.
                                        info.putBoolean("needsGetAuthToken", false);

                                        LoginFragment.this.finishLogin(LoginResult.SUCCESS, info);

                                    } else {
                                        LogUtil.e("#debug#",
                                                "LoginFragment.requestResolveURL()  encrypt failed. resurt="
                                                        + res.getResult());
                                        LoginFragment.this.finishLogin(LoginResult.INVALID_VALUE, null);
                                    }
                                } else {
                                    // Server detail 3006 is stored as the last core result and
                                    // mapped to USER_CANCEL_BY_AST_CORE. Any other failure is
                                    // mapped from its code.
                                    if (LoginManager.isServerResponseError(result, 3006)) {
                                        LoginManager.getInstance().setLastASTCoreResult(result);
                                        LoginFragment.this.finishLogin(LoginResult.USER_CANCEL_BY_AST_CORE,
                                                LoginHelper.createResultInfo(result));
                                    } else {
                                        LoginFragment.this.finishLogin(result, LoginHelper.createResultInfo(result));
                                    }
                                }
                            }

                            @Override
                            public void onError(LoginResult result, Bundle info) {
                                LogUtil.e("#debug#",
                                        "LoginFragment.requestResolveURL() onError()  @-- result = " + result);
                                LogUtil.e("#debug#",
                                        "LoginFragment.requestResolveURL() onError()  @-- info   = " + info);
                                LoginFragment.this.finishLogin(result, info);
                            }

                            // Secondary actions are ignored for resolve-URL requests, so only
                            // onResult and onError can end this flow.
                            @Override
                            public void onNeedsSecondaryAction(String nativeAPIRequest, Bundle info) {
                            }
                        });
            } else {
                LogUtil.e("#debug#",
                        "LoginFragment.requestResolveURL() onError()  URL domain is invalid.");
                LoginFragment.this.finishLogin(LoginResult.INVALID_VALUE, null);
            }

        } catch (MalformedURLException e) {
            LogUtil.printStackTrace(e);
            LoginFragment.this.finishLogin(LoginResult.INVALID_VALUE, null);
        }
    }

    /**
     * Handles only the synchronous result. An OK result means the callback in doGetAuthToken will
     * finish later. CODE_NO_PERMISSION opens the permission guide page when this app is the
     * parent, and otherwise ends with NEEDS_PERMISSION.
     */
    public void getAuthToken() {
        aSTCoreResult result = doGetAuthToken();
        LogUtil.d("#debug#", "LoginFragment.getAuthToken()  doGetAuthToken() = " + result);
        if (result.getCode() != aSTCoreResult.CODE_OK) {
            if (result.getCode() == aSTCoreResult.CODE_NO_PERMISSION) {
                if (LoginHelper.isParent(getApplicationContext() ,getPackageName())) {
                    showRuntimePermissions();
                } else {
                    finishLogin(LoginResult.NEEDS_PERMISSION, null);
                }
            } else {
                finishLogin(result, LoginHelper.createResultInfo(result));
            }
        }
    }

    /**
     * Builds the token request for this client. The callback shows the login view again, then
     * either returns the encrypted token or continues through a secondary action.
     */
    aSTCoreResult doGetAuthToken() {
        LoginManager.AuthTokenRequestParam param = new LoginManager.AuthTokenRequestParam();
        param.context = this.getApplicationContext();
        param.gaTrackerID = mGaTrackerID;
        param.refresh = mRefresh;
        param.authTokenType = mAuthTokenType;
        param.cpid = mCpId;
        param.webViews = new WebView[]{mWebViewForLogin, mWebViewForASTCore};
        param.viaView = true;

        param.callback = new LoginManager.AuthTokenCallback() {
            @Override
            public void onResult(aSTCoreResult result, String accessToken, String accessTokenSecret, boolean useCacheData) {
                LogUtil.d("#debug#", "LoginFragment.doGetAuthToken() onResult()  #-- result = " + result);

                // Runs first, so the login view is visible and the core view is blanked for every
                // outcome, including a secondary action that loads another page.
                switchLoginView();

                if (result.getCode() == aSTCoreResult.CODE_OK) {
                    // From here on, onUserCancel declines to cancel, because the token has already
                    // been obtained.
                    mLoginState = LoginState.GET_AUTH_TOKEN;

                    JSONObject jsonResult = new JSONObject();
                    try {
                        jsonResult.put("astCoreResultSecAccessToken", accessToken)
                                .put("astCoreResultSecAccessTokenSecret", accessTokenSecret)
                                .put("astCoreResultSecUseCacheData", useCacheData);
                    } catch (JSONException e) {
                        LogUtil.e("#debug#", "LoginFragment.requestResolveURL()  make jsonObject failed.");
                        LoginFragment.this.finishLogin(LoginResult.INVALID_VALUE, null);
                        return;
                    }
                    aSTEncryptResult res = LoginManager.getInstance().getASTCore().encrypt(jsonResult.toString(), 1);

                    if (res.getResult().getCode() == aSTCoreResult.CODE_OK) {
                        Bundle info = new Bundle();
                        info.putByteArray("astCoreResult",
                                res.getEncrypted());
                        info.putBoolean("needsGetAuthToken", false);

                        LoginFragment.this.finishLogin(LoginResult.SUCCESS, info);
                    } else {
                        LogUtil.e("#debug#",
                                "LoginFragment.requestResolveURL()  encrypt failed. resurt="
                                        + res.getResult());
                        LoginFragment.this.finishLogin(LoginResult.INVALID_VALUE, null);
                    }
                } else {
                    if (LoginManager.isServerResponseError(result, 3006)) {
                        LoginManager.getInstance().setLastASTCoreResult(result);
                        LoginFragment.this.finishLogin(LoginResult.USER_CANCEL_BY_AST_CORE,
                                LoginHelper.createResultInfo(result));
                    } else {
                        LoginFragment.this.finishLogin(result, LoginHelper.createResultInfo(result));
                    }
                }
            }

            @Override
            public void onError(LoginResult result, Bundle info) {
                LogUtil.e("#debug#", "LoginFragment.doGetAuthToken() onError()  #-- result = " + result);
                LogUtil.e("#debug#", "LoginFragment.doGetAuthToken() onError()  #-- info   = " + info);
                LoginFragment.this.finishLogin(result, info);
            }

            @Override
            public void onNeedsSecondaryAction(String nativeAPIRequest, Bundle info) {
                LogUtil.e("#debug#", "LoginFragment.doGetAuthToken() onNeedsSecondaryAction()  #-- action = " + nativeAPIRequest);

                // Token flow needs another step, such as a page or a reply to the caller. It goes
                // through the protected hook so that subclasses can override it.
                doGetAuthTokenSecondaryAction(nativeAPIRequest, info);
            }
        };

        return LoginManager.getInstance().getAuthToken(mClientPackageName, mSelfParent, param);
    }

    /**
     * Resolve-URL requests and requests from a child app are handed back to the caller as SUCCESS
     * with "loginNextRequest" set. The other requests stay here: token-expired and password-check
     * requests use the stored contract kind, and any other request loads its own page.
     */
    protected void doGetAuthTokenSecondaryAction(String nativeAPIRequest, Bundle info) {
        if (LoginHelper.isResolveUrlRequest(nativeAPIRequest) ||
                LoginHelper.isLoginRequestFromChild(this.getApplicationContext(), mClientPackageName)) {
            if (info == null) {
                info = new Bundle();
            }
            info.putString("loginNextRequest", nativeAPIRequest);

            LoginFragment.this.finishLogin(LoginResult.SUCCESS, info);
        } else {
            if (LoginHelper.isTokenExpiredRequest(nativeAPIRequest) ||
                    LoginHelper.isPasswordCheckErrorRequest(nativeAPIRequest)) {
                requestTokenExpired();
            } else {
                loadLoginPage(getFullPathUrl(mLoginType.getLoginPage(nativeAPIRequest)));
            }
        }
    }

    /**
     * For the settings menu, register-ID and scheme requests the flow continues here with the
     * token-expired page. Other requests return SUCCESS with the next request name for the caller
     * to run.
     */
    protected void doGetRulesAcptStatSecondaryAction(String nativeAPIRequest) {
        if (mLoginRequest.equals("showSettingMenu") ||
                mLoginRequest.equals("registerId") ||
                mRequestFromScheme) {
            requestTokenExpired();

            // Replaced after the page load has been issued, so later reports and native requests
            // carry the new name.
            mLoginRequest = nativeAPIRequest;

        } else {
            Bundle info = new Bundle();
            info.putString("loginNextRequest", nativeAPIRequest);
            this.finishLogin(LoginResult.SUCCESS, info);
        }
    }

    /**
     * A null URL ends the login with INVALID_VALUE. Once clearWebView has run, the null view makes
     * this a no-op. The query from getQueryString is added to the URL as it is.
     */
    void loadLoginPage(String url) {
        LogUtil.d("#debug#", "LoginFragment.loadLoginPage()  @-- url = " + url);
        if (url == null) {
            this.finishLogin(LoginResult.INVALID_VALUE, null);
        } else if (mWebViewForLogin != null) {
            // インジケータテスト ------------------------------------------------------------------------->
            LogUtil.d("#debug#", "LoginFragment.loadLoginPage() インジケータテスト：初回HTML遷移 URL : " + url);
            // Schedules the indicator before the load starts, and onPageFinished or a load error
            // hides it again.
            this.startLoadingDisplay();
            // ------------------------------------------------------------------------- インジケータテスト <

            mWebViewForLogin.loadUrl(url + this.getQueryString());
        }
    }

    /**
     * Checks the login state against the parent package only. The settings page variant depends on
     * whether that login info counts as logged in. The IllegalStateException from the page lookup
     * is mapped to UNKNOWN_ERROR.
     */
    void loadTopPageForShowSetting() {
        Context context = this.getApplicationContext();
        List<String> parent = Collections.singletonList(LoginManager.getInstance().getParentPackageName(context));
        aSTLoginInfo loginInfo = new aSTLoginInfo();
        aSTCoreResult validate = LoginManager.getInstance().getASTCore().getLoginState(parent, loginInfo);
        if (validate.getCode() == aSTCoreResult.CODE_OK) {
            try {
                String url = getFullPathUrl(
                        LoginPageManager.getLoginPageForShowSetting(
                                LoginManager.getInstance().isAlreadyLogged(loginInfo)));
                loadLoginPage(url);
            } catch (IllegalStateException e) {
                LoginFragment.this.finishLogin(LoginResult.UNKNOWN_ERROR, null);
            }
        } else {
            this.finishLogin(validate, LoginHelper.createResultInfo(validate));
        }
    }

    /**
     * Serializes every non-empty request info value into "?k=v&k2=v2". Single values come first,
     * then arrays. Order within each group follows HashMap iteration, which is unspecified. No
     * entries give "", so a URL is then loaded unchanged.
     */
    private String getQueryString() {
        Map<String, String> params = new HashMap<>();

        for (String key : mLoginRequestManager.getKeyAll()) {
            String value = mLoginRequestManager.getNativeAPIRequestInfo(key);
            // Null and empty values are left out entirely, so the page sees such a key as absent.
            if (value == null || value.equals("")) {
                continue;
            }

            params.put(key, value);
        }

        Map<String, String[]> paramsArray = new HashMap<>();
        for (String key : mLoginRequestManager.getKeyAll()) {
            String[] value = mLoginRequestManager.getNativeAPIRequestInfoArray(key);
            if (value == null || value.length <= 0) {
                continue;
            }

            paramsArray.put(key, value);
        }

        StringBuilder builder = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            String value;
            String delimiter = first ? "?" : "&";
            first = false;
            // Only these two keys are URL-encoded; other values are appended raw. For example, "a
            // b+c" encodes to "a+b%2Bc", and the replace turns it into "a%20b%2Bc".
            if (entry.getKey().equals("captchaURL") || entry.getKey().equals("appLabel")) {
                try {
                    value = URLEncoder.encode(entry.getValue(), "UTF-8").replace("+", "%20");
                    builder.append(delimiter).append(entry.getKey()).append("=").append(value);

                } catch (UnsupportedEncodingException e) {
                    LogUtil.printStackTrace(e);
                    // On an encoding failure the login is ended but the loop goes on. The returned
                    // string then lacks this entry.
                    this.finishLogin(LoginResult.INVALID_VALUE, null);
                }
            } else {
                value = entry.getValue();
                builder.append(delimiter).append(entry.getKey()).append("=").append(value);
            }
        }

        for (Map.Entry<String, String[]> entry : paramsArray.entrySet()) {
            String delimiter = first ? "?" : "&";
            first = false;
            boolean first2 = true;
            StringBuilder value = new StringBuilder();
            for (String token : entry.getValue()) {
                if (first2) {
                    // Tokens are joined as key[]=token, separated by "&amp;". The whole joined
                    // string is then encoded as one piece.
                    value.append(entry.getKey()).append("[]=").append(token);
                    first2 = false;
                } else {
                    value.append("&amp;").append(entry.getKey()).append("[]=").append(token);
                }
            }

            try {
                // Worked example: key "ids" with tokens a and b gives "ids[]=a&amp;ids[]=b", which
                // encodes to "ids%5B%5D%3Da%26amp%3Bids%5B%5D%3Db". The "=" and "&" inside reach
                // the page encoded.
                value = new StringBuilder(URLEncoder.encode(value.toString(), "UTF-8").replace("+", "%20"));

            } catch (UnsupportedEncodingException e) {
                LogUtil.printStackTrace(e);
                this.finishLogin(LoginResult.INVALID_VALUE, null);
            }
            builder.append(delimiter).append(value);
        }
        return builder.toString();
    }

    /**
     * True when the URL has the same scheme, host and port as the login page base URL.
     */
    private boolean isLoginPageHost(String url) {
        // No base URL yet means no URL counts as the login host.
        if (mBaseUrl == null) {
            return false;
        }
        Uri target = Uri.parse(url);
        Uri base = Uri.parse(mBaseUrl);
        return TextUtils.equals(target.getScheme(), base.getScheme())
                && TextUtils.equals(target.getHost(), base.getHost())
                && target.getPort() == base.getPort();
    }

    /**
     * Refreshes "action" with the current request before initialization, because the request may
     * have been replaced since init.
     */
    private void doStartLogin() {
        setNativeAPIRequestInfoParam("action", mLoginRequest);

        initASTCore();
    }

    /**
     * Sends the LOGIN_START broadcast first. Agreement requests then take the agreement path, and
     * every other request initializes the core.
     */
    protected void startLogin() {
        this.sendInterruptLoginBroadcast();

        if (LoginHelper.isAgreementRequest(mLoginRequest)) {
            this.showAgreementScreen();

        } else {
            this.doStartLogin();
        }
    }

    /**
     * Used after token results. The WebView client is removed before the blank load so that the
     * core view does no further work for the core.
     */
    void switchLoginView() {
        if (mWebViewForLogin != null) {
            mWebViewForLogin.setVisibility(View.VISIBLE);
        }
        if (mWebViewForASTCore != null) {
            mWebViewForASTCore.setWebViewClient(null);
            mWebViewForASTCore.loadUrl("about:blank");
            mWebViewForASTCore.setVisibility(View.GONE);
        }
    }

    /**
     * The history of the hidden view is cleared only on request, by loading about:blank before its
     * client is removed.
     */
    void switchLoginView(WebView visibleWebView, WebView goneWebView, boolean needsClearHistory) {
        if (visibleWebView != null) {
            visibleWebView.setVisibility(View.VISIBLE);
        }
        if (goneWebView != null) {
            goneWebView.setVisibility(View.GONE);

            if (needsClearHistory) {
                goneWebView.loadUrl("about:blank");
                goneWebView.setWebViewClient(null);
            }
        }
    }

    /**
     * Clears the flag first, so a later flow on this instance is not treated as permission-only.
     * The reply carries loginRequestOnlyPermission=true.
     */
    private void finishRequestPermission() {
        mOnlyRuntimePermission = false;

        Bundle info = new Bundle();
        info.putBoolean("loginRequestOnlyPermission", true);

        finishLogin(LoginResult.GRANT_PERMISSION, info);
    }

    /**
     * A null core result becomes UNKNOWN_ERROR, and its code is mapped to a LoginResult.
     */
    void finishLogin(aSTCoreResult result, Bundle info) {
        if (result == null) {
            result = aSTCoreResult.UNKNOWN_ERROR;
        }
        finishLogin(LoginResult.toLoginResult(result.getCode()), info);
    }

    void finishLogin(LoginResult result, Bundle info) {
        // Reports at most once per request. Later calls return here because the state is
        // FINISH_LOGIN, or because cleanUp has reset mRequestID.
        if (mLoginState.equals(LoginState.FINISH_LOGIN) || this.isInvalidRequest()) {
            return;
        }

        // Set before the listener runs, so a finishLogin reached again from inside the listener is
        // ignored.
        mLoginState = LoginState.FINISH_LOGIN;

        if (mListener != null) {
            mListener.onFinishLogin(new LoginRequestResult(
                    mClientPackageName, mRequestID, mLoginRequest, result, true, info));
        }

        // Runs after the report and destroys the WebViews, so no later page event can reach this
        // fragment's views.
        cleanUp();
    }

    /**
     * The state records that the permission guide page is showing. onInterruptLogin reads it to
     * decide whether a later grant should end the login.
     */
    private void showRuntimePermissions() {
        mLoginState = LoginState.PERMISSION_OPERATION_IN_PROGRESS;

        loadRuntimePermissionForGuidePage();
    }

    private void loadRuntimePermissionForGuidePage() {
        loadLoginPage(getFullPathUrl(mLoginType.getLoginPageForRuntimePermissionRequest()));
    }

    /**
     * Opens the system app-details screen for this package. Any RuntimeException from
     * startActivity, such as a missing activity, ends the login with APPLICATION_NOT_FOUND.
     */
    void launchApplicationDetailsSettings() {
        Intent intent = new Intent();
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.fromParts("package", this.getPackageName(), null));
        try {
            startActivity(intent);

        } catch (RuntimeException e) {
            LoginFragment.this.finishLogin(LoginResult.APPLICATION_NOT_FOUND, null);
        }
    }

    /**
     * When the parent app supports the feature and this is not already a via-agreement request, it
     * asks for the ID attributes first. Existing disagreement entries return SUCCESS with
     * "loginPpmViaAgreement" as the next request. Any other outcome shows the agreement page.
     */
    protected void showAgreementScreen() {
        if (LoginHelper.isParentPpmSupport(this.getApplicationContext()) && !mPpmViaAgreementRequest) {
            aSTCore.auIDAttributeInfo auIDAttributeInfo = new aSTCore.auIDAttributeInfo();
            aSTCoreResult result = LoginManager.getInstance().getIDAttribute(
                    this.getApplicationContext(), mClientPackageName, mSelfParent, auIDAttributeInfo, false, new IDAttributeCallback() {
                @Override
                public void onSuccess(String id) {
                    if (auIDAttributeInfo.allDisagreeInfolist != null && auIDAttributeInfo.allDisagreeInfolist.length > 0) {
                        LogUtil.d("#debug#","auIDAttributeInfo onSuccess allDisagreeInfolist Exist");
                        Bundle info = new Bundle();
                        info.putString("loginNextRequest", "loginPpmViaAgreement");
                        LoginFragment.this.finishLogin(LoginResult.SUCCESS, info);
                        mLoginRequest = "loginPpmViaAgreement";
                    } else {
                        LogUtil.d("#debug#","auIDAttributeInfo onSuccess allDisagreeInfolist not Exist");
                        doShowAgreementScreen();
                    }
                }

                @Override
                public void onEmailList(String[] emails) {
                    doShowAgreementScreen();
                }

                @Override
                public void onFailure(aSTCoreResult errorInfo) {
                    doShowAgreementScreen();
                }
            });
            // This result is only the synchronous status of the call. A non-OK value ends the
            // login without waiting for the callback.
            if (result.getCode() != aSTCoreResult.CODE_OK) {
                this.finishLogin(result, LoginHelper.createResultInfo(result));
            }
        } else {
            // The flag is used up here, so only one agreement screen skips the lookup.
            mPpmViaAgreementRequest = false;
            doShowAgreementScreen();
        }
    }

    /**
     * Reads the login state across the parent candidates and lets the subclass turn it into
     * request info. The page load is posted to the main looper because this method can run from an
     * IDAttributeCallback.
     */
    private void doShowAgreementScreen(){
        Context context = this.getApplicationContext();

        List<String> parentCandidates = LoginHelper.getParentCandidates(context);
        aSTLoginInfo loginInfo = new aSTLoginInfo();
        aSTCoreResult validate = LoginManager.getInstance().getASTCore().getLoginState(parentCandidates, loginInfo);
        if (validate.getCode() == aSTCoreResult.CODE_OK) {
            LoginResult result = this.setNativeAPIRequestParamsForLoginInfo(loginInfo);
            if (result.equals(LoginResult.SUCCESS)) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        loadLoginPage(getFullPathUrl(mLoginType.getLoginPage(mLoginRequest)));
                    }
                });
            } else {
                this.finishLogin(result, null);
            }
        } else {
            this.finishLogin(validate, LoginHelper.createResultInfo(validate));
        }

    }

    /**
     * Same as doShowAgreementScreen, except that it always loads the page for the "agreement"
     * request instead of the page for mLoginRequest.
     */
    protected void doShowAgreementScreenForScheme(){
        Context context = this.getApplicationContext();

        List<String> parentCandidates = LoginHelper.getParentCandidates(context);
        aSTLoginInfo loginInfo = new aSTLoginInfo();
        aSTCoreResult validate = LoginManager.getInstance().getASTCore().getLoginState(parentCandidates, loginInfo);
        if (validate.getCode() == aSTCoreResult.CODE_OK) {
            LoginResult result = this.setNativeAPIRequestParamsForLoginInfo(loginInfo);
            if (result.equals(LoginResult.SUCCESS)) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        loadLoginPage(getFullPathUrl(mLoginType.getLoginPage("agreement")));
                    }
                });
            } else {
                this.finishLogin(result, null);
            }
        } else {
            this.finishLogin(validate, LoginHelper.createResultInfo(validate));
        }
    }

    /**
     * A child app's request goes back to the caller with the reason as the next request. Otherwise
     * the reason becomes the current request: after initialization only the params and the page
     * are refreshed, and before it the whole start sequence runs.
     */
    public void loadLoginWithAnotherId(String reason) {
        if (LoginHelper.isLoginRequestFromChild(getApplicationContext(), mClientPackageName)) {
            Bundle info = new Bundle();
            info.putString("loginNextRequest", reason);
            LoginFragment.this.finishLogin(LoginResult.SUCCESS, info);
            return;
        }

        mLoginRequest = reason;

        if (mIsInitialized) {
            setNativeAPIRequestParams();
            loadLoginPage(getFullPathUrl(mLoginType.getLoginPage(mLoginRequest)));
        } else {
            startLogin();
        }
    }

    /**
     * Stores the callback, then asks the system only when a request is needed. When none is
     * needed, the grant is posted to the current looper, so the callback never runs inside the
     * caller.
     */
    private void requestPermissions(final String[] permissions,
                                    final int requestCode, final RuntimePermissionResult callback) {

        mRuntimePermissionResult = callback;
        if (LoginHelper.needsRequestRuntimePermission(getApplicationContext(), permissions, this.getPackageName())) {
            this.doRequestPermissions(permissions, requestCode);
        } else {
            new Handler(Looper.myLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onGrantPermission();
                }
            });
        }
    }

    /**
     * Asks only for the permissions still denied, and only on API 23 or later. Before the request,
     * "action" is switched to "runtimePermission", and finishPermissionRequest restores it later.
     */
    private void doRequestPermissions(final String[] permissions, final int requestCode) {
        final String[] deniedPermissions = PermissionUtil.getDeniedPermissions(getApplicationContext(), permissions);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && deniedPermissions.length > 0) {
            setNativeAPIRequestInfoParam("action", "runtimePermission");

            // Waits 250 ms and then checks isAdded. A fragment that was detached in the meantime
            // makes no system request.
            new Handler(Looper.myLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) {
                        requestPermissions(deniedPermissions, requestCode);
                        requestGoogleAnalyticsForPermission(requestCode, null);
                    }
                }
            }, 250);
        }
    }

    /**
     * Only the all-permissions and SMS codes produce events. A null action sends the start event;
     * any other action sends the end event with that label.
     */
    private void requestGoogleAnalyticsForPermission(int requestCode, String action) {
        String permissionRequestCode;
        switch (requestCode) {
            case PERMISSIONS_REQUEST_ALL_PERMISSIONS:
                permissionRequestCode = "READ_PHONE_STATE";
                break;

            case PERMISSIONS_REQUEST_SMS_PERMISSIONS:
                permissionRequestCode = "SEND_SMS";
                break;

            default:
                return;
        }

        if (action == null) {
            startGoogleAnalyticsForPermission(permissionRequestCode);
        } else {
            endGoogleAnalyticsForPermission(permissionRequestCode, action);
        }
    }

    private void startGoogleAnalyticsForPermission(String permissionRequest) {
        GAManager.getInstance().sendPermissionRequestStart(mGaTrackerID, permissionRequest);
    }

    private void endGoogleAnalyticsForPermission(String permissionRequest, String action) {
        GAManager.getInstance().sendPermissionRequestEnd(mGaTrackerID, permissionRequest, action);
    }

    /**
     * Returns "" while detached. LoginHelper and the settings intent then receive an empty package
     * name.
     */
    public String getPackageName() {
        if (this.getActivity() != null) {
            return this.getActivity().getPackageName();
        } else {
            return "";
        }
    }

    /**
     * Called last by LoginWebViewClient.didNativeAPIRequest for requests it does not finish
     * itself. A true result sends the JavaScript reply, provided the login is not finished and a
     * callback was given.
     */
    abstract boolean didNativeAPIRequest(Map<String, String> params, NativeAPIRequestResult nativeAPIRequestResult);

    abstract String getFragmentTag();

    /**
     * Fills request info from the core login state. Any value other than SUCCESS ends the login
     * with that value.
     */
    abstract LoginResult setNativeAPIRequestParamsForLoginInfo(aSTLoginInfo loginInfo);

    boolean isPermissionOperationInProgress() {
        return mLoginState.equals(LoginState.PERMISSION_OPERATION_IN_PROGRESS);
    }

    /**
     * Writes the per-request values that every page load carries. Login-with-another-ID requests
     * are shown to the page as "showSettingMenu". isRegistrationID is sent only when optional
     * features are present, and defaults to true.
     */
    private void setNativeAPIRequestParams() {
        if (LoginHelper.isLoginWithAnotherIdRequest(mLoginRequest)) {
            setNativeAPIRequestInfoParam("action", "showSettingMenu");
        } else {
            setNativeAPIRequestInfoParam("action", mLoginRequest);
        }

        setNativeAPIRequestInfoParam("isFromChild",
                LoginHelper.isLoginRequestFromChild(getContext(), mClientPackageName));
        setNativeAPIRequestInfoParam("packageName",
                this.getPackageName());
        setNativeAPIRequestInfoParam("pageID", mPageID);
        setNativeAPIRequestInfoParam("hasSMSPermission",
                LoginManager.getRequestFromApplication(this.getContext(), "android.permission.SEND_SMS"));
        String sendSmsType = LoginManager.getSendSMSTypeInSendSMSAuth(this.getContext());
        setNativeAPIRequestInfoParam("sendSmsType", sendSmsType);

        if (LoginHelper.hasLoginOptionalFeature(mLoginFeature)) {
            setNativeAPIRequestInfoParam(
                    "isRegistrationID",
                    mLoginFeature.getBoolean("loginFeatureRegistrationID", true));
        }
    }

    /**
     * Assigns every request field from the bundle. String fields go through LoginHelper.getParam,
     * and booleans fall back to false when absent. A null bundle leaves all fields unchanged.
     */
    private void setRequestParams(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }

        mLoginRequest = LoginHelper.getParam(savedInstanceState, "loginRequest");
        mGaTrackerID = LoginHelper.getParam(savedInstanceState, "loginGaTrackerID");
        mParentPackageName = LoginHelper.getParam(savedInstanceState, "loginParentPackageName");
        mClientPackageName = LoginHelper.getParam(savedInstanceState, "loginClientPackageName");
        mRequestResolveUrl = LoginHelper.getParam(savedInstanceState, "requestResolveURL");
        mOnlyRuntimePermission = savedInstanceState.getBoolean("loginRequestOnlyPermission", false);
        mSelfParent = savedInstanceState.getBoolean("loginParentSelf", false);
        mSchemeCallingFromSelf = savedInstanceState.getBoolean("schemeCallingFromSelf", false);
        mEnforceManualLogin = savedInstanceState.getBoolean("enforceManualLogin", false);
        mLoginRequestUrl = LoginHelper.getParam(savedInstanceState, "loginRequestUrl");
        // getInt returns 0 when the key is missing, which is different from UNKNOWN_REQUEST.
        mRequestID = savedInstanceState.getInt("loginRequestID");
        mAlias = LoginHelper.getParam(savedInstanceState, "loginAlias");
        mPageID = LoginHelper.getParam(savedInstanceState, "loginPageID");
        mCpId = LoginHelper.getParam(savedInstanceState, "aSTCoreArgCpId");
        mAuthTokenType = LoginHelper.getParam(savedInstanceState, "aSTCoreArgAuthTokenType");
        mRefresh = savedInstanceState.getBoolean("aSTCoreArgRefresh", false);
        mClientAstCoreClientVersion = LoginHelper.getParam(savedInstanceState, "astCoreClientVersion");
        mRequestFromScheme = savedInstanceState.getBoolean("loginRequestFromScheme", false);
        mVerifyCustomerIDRequestParam =
                savedInstanceState.getBundle("loginRequestVerifyCustomerIdParam");
        mLoginAuthType = savedInstanceState.getString("loginAuthType");
        mLoginFeature = savedInstanceState.getBundle("loginFeature");
        mUseCachedMdn = savedInstanceState.getString("useCachedMDN", "");
        mPpmViaAgreementRequest = savedInstanceState.getBoolean("ppmViaAgreementRequest", false);
    }

    /**
     * Saves under the same keys that setRequestParams reads, so the two methods must be changed
     * together.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("loginRequest", mLoginRequest);
        outState.putString("loginGaTrackerID", mGaTrackerID);
        outState.putString("loginParentPackageName", mParentPackageName);
        outState.putString("loginClientPackageName", mClientPackageName);
        outState.putString("aSTCoreArgCpId", mCpId);
        outState.putString("aSTCoreArgAuthTokenType", mAuthTokenType);
        outState.putString("requestResolveURL", mRequestResolveUrl);
        outState.putBoolean("aSTCoreArgRefresh", mRefresh);
        outState.putBoolean("loginRequestOnlyPermission", mOnlyRuntimePermission);
        outState.putBoolean("loginParentSelf", mSelfParent);
        outState.putBoolean("schemeCallingFromSelf", mSchemeCallingFromSelf);
        outState.putString("loginRequestUrl", mLoginRequestUrl);
        outState.putBoolean("enforceManualLogin", mEnforceManualLogin);
        outState.putString("loginAlias", mAlias);
        outState.putString("loginPageID", mPageID);
        outState.putString("astCoreClientVersion", mClientAstCoreClientVersion);
        outState.putBoolean("loginRequestFromScheme", mRequestFromScheme);
        outState.putBundle("loginRequestVerifyCustomerIdParam", mVerifyCustomerIDRequestParam);
        outState.putString("loginAuthType", mLoginAuthType);
        outState.putBundle("loginFeature", mLoginFeature);
        outState.putString("useCachedMDN", mUseCachedMdn);
        outState.putBoolean("ppmViaAgreementRequest", mPpmViaAgreementRequest);
    }

    /**
     * Combines the page suffix with mBaseUrl and mPhoneType. Both are set in init.
     */
    String getFullPathUrl(String suffix) {
        return LoginHelper.getFullPathUrl(suffix, mBaseUrl, mPhoneType);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // An empty permissions array means the request was interrupted. It is treated as a cancel,
        // which asks again.
        if (permissions.length == 0) {
            this.onCancelRuntimePermission(requestCode);
            return;
        }

        NativeAPIRequestJsResultCode jsResultCode;
        int deniedNum;

        switch (requestCode) {
            case PERMISSIONS_REQUEST_ALL_PERMISSIONS:
                jsResultCode = NativeAPIRequestJsResultCode.SUCCESS;
                // Stops at the first denied permission. If the system would show a rationale the
                // result is DENY, otherwise DENY_DO_NOT_ASK_AGAIN. For example, results {GRANTED,
                // DENIED} give the code for the second permission.
                for (deniedNum = 0; deniedNum < permissions.length; deniedNum++) {
                    if (grantResults[deniedNum] == PackageManager.PERMISSION_DENIED) {
                        if (shouldShowRequestPermissionRationale(permissions[deniedNum])) {
                            jsResultCode = NativeAPIRequestJsResultCode.RUNTIME_PERMISSION_DENY;
                        } else {
                            jsResultCode = NativeAPIRequestJsResultCode.RUNTIME_PERMISSION_DENY_DO_NOT_ASK_AGAIN;
                        }
                        break;
                    }
                }
                break;

            case PERMISSIONS_REQUEST_SMS_PERMISSIONS:
            case PERMISSIONS_REQUEST_PHONE_PERMISSIONS:
                jsResultCode = NativeAPIRequestJsResultCode.SUCCESS;
                // Only the first result is checked for the SMS and phone requests, because each of
                // them asks for one permission.
                if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    if (shouldShowRequestPermissionRationale(permissions[0])) {
                        jsResultCode = NativeAPIRequestJsResultCode.RUNTIME_PERMISSION_DENY;
                    } else {
                        jsResultCode = NativeAPIRequestJsResultCode.RUNTIME_PERMISSION_DENY_DO_NOT_ASK_AGAIN;
                    }
                }
                break;

            default:
                // An unrecognized request code is reported to the callback as UNKNOWN, through the
                // deny path.
                jsResultCode = NativeAPIRequestJsResultCode.UNKNOWN;
        }

        if (jsResultCode == NativeAPIRequestJsResultCode.SUCCESS) {
            this.onGrantRuntimePermission(requestCode);
        } else {
            this.onDenyRuntimePermissions(requestCode, jsResultCode);
        }
    }

    /**
     * Logs a "Cancel" event, then asks again for the all-permissions code with the phone
     * permission alone, and for the SMS code with SEND_SMS. The single phone request code is not
     * asked again.
     */
    private void onCancelRuntimePermission(int requestCode) {
        requestGoogleAnalyticsForPermission(requestCode, "Cancel");

        // ダイアログのキャンセル時に再度パーミッションリクエストする。
        switch (requestCode) {
            case PERMISSIONS_REQUEST_ALL_PERMISSIONS:
                doRequestPermissions(new String[]{PermissionUtil.getPhonePermissionName()},
                        PERMISSIONS_REQUEST_ALL_PERMISSIONS);
                break;

            case PERMISSIONS_REQUEST_SMS_PERMISSIONS:
                doRequestPermissions(new String[]{"android.permission.SEND_SMS"},
                        PERMISSIONS_REQUEST_SMS_PERMISSIONS);
                break;

            default:
                break;
        }
    }

    /**
     * Sends the "Allow" event, then delivers the grant. The callback is cleared so a repeated
     * result cannot run it twice.
     */
    private void onGrantRuntimePermission(int requestCode) {
        requestGoogleAnalyticsForPermission(requestCode, "Allow");

        if (mRuntimePermissionResult != null) {
            mRuntimePermissionResult.onGrantPermission();

        } else {
            this.finishLogin(LoginResult.UNKNOWN_ERROR, null);
        }
        mRuntimePermissionResult = null;
    }

    /**
     * A denial with no pending callback ends the login. Otherwise the event label follows the
     * result code, and the callback receives the same code.
     */
    private void onDenyRuntimePermissions(int requestCode, NativeAPIRequestJsResultCode jsResultCode) {
        if (mRuntimePermissionResult == null) {
            this.finishLogin(LoginResult.UNKNOWN_ERROR, null);
            return;
        }

        switch (jsResultCode) {
            case RUNTIME_PERMISSION_DENY:
                requestGoogleAnalyticsForPermission(requestCode, "Deny");
                break;

            case RUNTIME_PERMISSION_DENY_DO_NOT_ASK_AGAIN:
                requestGoogleAnalyticsForPermission(requestCode, "Deny(Don't ask again)");
                break;

            default:
                break;
        }

        mRuntimePermissionResult.onDenyPermissions(jsResultCode);
        mRuntimePermissionResult = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        // Tears everything down only if finishLogin has not already done so, so cleanUp runs once
        // per instance.
        super.onDestroy();
        if (!mLoginState.equals(LoginState.FINISH_LOGIN)) {
            cleanUp();
        }
        mWebViewLayout = null;
    }

    /**
     * Implemented by the hosting activity and called exactly once per reported request, from
     * finishLogin.
     */
    interface LoginFragmentListener {
        void onFinishLogin(LoginRequestResult loginRequestResult);
    }

    /**
     * Resets the request ID first, so that any finishLogin reached later is ignored, then cancels
     * the core's WebView work, clears the request info and destroys the views.
     */
    private void cleanUp() {
        mRequestID = UNKNOWN_REQUEST;

        LoginManager.getInstance().getASTCore().cancelWebView();

        mLoginRequestManager.cleanUp();
        clearWebView();
    }

    /**
     * Removes the views from the layout, drops pending timeout checks, then stops, detaches and
     * destroys each WebView and nulls its field. The null fields make later loads and replies do
     * nothing.
     */
    void clearWebView() {
        if (mWebViewLayout != null) {
            mWebViewLayout.removeAllViews();
        }

        if (mLoginWebViewClient != null) {
            mLoginWebViewClient.cleanup();
        }

        if (mWebViewForASTCore != null) {
            mWebViewForASTCore.stopLoading();
            mWebViewForASTCore.setWebViewClient(null);
            mWebViewForASTCore.destroy();
            mWebViewForASTCore = null;
        }

        if (mWebViewForLogin != null) {
            mWebViewForLogin.stopLoading();
            mWebViewForLogin.setWebViewClient(null);
            mWebViewForLogin.destroy();

            mWebViewForLogin = null;
        }

        if (mWebViewForLoadURLForExternal != null) {
            mWebViewForLoadURLForExternal.stopLoading();
            mWebViewForLoadURLForExternal.setWebViewClient(null);
            mWebViewForLoadURLForExternal.destroy();

            mWebViewForLoadURLForExternal = null;
        }

        if (mWebViewForLoading != null) {
            // インジケータテスト ------------------------------------------------------------------------->
            this.stopLoadingDisplay();
            // ------------------------------------------------------------------------- インジケータテスト <

            mWebViewForLoading.stopLoading();
            mWebViewForLoading.setWebViewClient(null);
            mWebViewForLoading.destroy();

            mWebViewForLoading = null;

            LogUtil.d("#debug#", "LoginFragment.clearWebView() mWebViewForLoading clear.");
        }
    }

    /**
     * Returns false on API 19 and 20, and there both indicator methods do nothing.
     */
    private boolean canUseEmbeddedLoadingIndicator() {
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT ||
                Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT_WATCH) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Each call restarts the 300 ms countdown. An existing timer is cancelled and the indicator
     * hidden first, so each page navigation gets a fresh delay.
     */
    private void startLoadingDisplay() {
        if (!this.canUseEmbeddedLoadingIndicator()) {
            return;
        }

        if (mTimerLoading == null) {
            LogUtil.d("#debug#", "LoginFragment.startLoadingDisplay() インジケータテスト：Timer Schedule SET.");
            mTimerLoading = new Timer(true);
            mTimerLoading.schedule(new TimerTaskLoading(), SHOW_LOADING_WAIT_TIME);
        } else {
            LogUtil.d("#debug#", "LoginFragment.startLoadingDisplay() インジケータテスト：【Timer NOT NULL】Timer Schedule SET.");
            this.stopLoadingDisplay();
            mTimerLoading = new Timer(true);
            mTimerLoading.schedule(new TimerTaskLoading(), SHOW_LOADING_WAIT_TIME);
        }
    }

    /**
     * Cancels the timer, removes every pending post on mHandlerLoading and hides the loading view,
     * so a TimerTaskLoading already queued does not show it.
     */
    private void stopLoadingDisplay() {
        if (!this.canUseEmbeddedLoadingIndicator()) {
            return;
        }

        LogUtil.d("#debug#", "LoginFragment.stopLoadingDisplay() インジケータテスト：非表示");

        if (mTimerLoading != null) {
            mTimerLoading.cancel();
            mTimerLoading = null;
            LogUtil.d("#debug#", "LoginFragment.stopLoadingDisplay() mTimerLoading stop.");
        }

        if (mHandlerLoading != null) {
            mHandlerLoading.removeCallbacksAndMessages(null);
            LogUtil.d("#debug#", "LoginFragment.stopLoadingDisplay() mHandlerLoading stop.");
        }

        if (mWebViewForLoading != null) {
            mWebViewForLoading.setVisibility(View.GONE);
            LogUtil.d("#debug#", "LoginFragment.stopLoadingDisplay() mWebViewForLoading hidden.");
        }
    }

    /**
     * Returns null while the fragment is detached. Callers pass this straight to LoginManager and
     * LoginHelper.
     */
    public Context getApplicationContext() {
        if (this.getActivity() != null) {
            return this.getActivity().getApplicationContext();
        } else {
            return null;
        }
    }

    /**
     * Sets up the core, login and external views, then the loading view, which starts loading its
     * bundled page immediately.
     */
    private void initWebView(View rootView) {
        LoginFragment.this.initWebViewForASTCore(rootView);
        LoginFragment.this.initWebViewForClient(rootView);
        LoginFragment.this.initWebViewForLoadURLForExternal(rootView);

        initWebViewForLoading(rootView);
    }

    /**
     * Re-entry is blocked while initialization is running. The three named requests are flagged to
     * LoginManager.init, and its callback starts the request that matches mLoginRequest.
     */
    private void initASTCore() {
        if (mLoginState.equals(LoginState.IN_INITIALIZATION)) {
            return;
        } else {
            mLoginState = LoginState.IN_INITIALIZATION;
        }

        boolean mIsNotNextRequestObservedInShowSetting =
                mLoginRequest.equals("cantUseId") ||
                        mLoginRequest.equals("signatureError") ||
                        mLoginRequest.equals("auidLockedError");

        aSTCoreResult initResult = LoginManager.getInstance().init(this.getApplicationContext(), mSelfParent,
                mIsNotNextRequestObservedInShowSetting, mLoginRequestManager, mLoginRequest,
                new LoginManager.InitCallback() {
            @Override
            public void onResult(aSTCoreResult result, LoginManager.InitResultInfo resultInfo) {
                LogUtil.e("#debug#",
                        "LoginFragment.initASTCore() onResult()  @-- result = " + result);

                // The request is started before mIsInitialized is set. A loadLoginWithAnotherId
                // call made during startRequest therefore still sees false and runs startLogin.
                LoginFragment.this.startRequest(resultInfo);
                mIsInitialized = true;

                LoginFragment.this.printParamsWithActivity();
            }

            @Override
            public void onError(aSTCoreResult result) {
                LogUtil.e("#debug#",
                        "LoginFragment.initASTCore() onError() #-- result = " + result);
                LoginFragment.this.finishLogin(result, LoginHelper.createResultInfo(result));
            }
        });

        LogUtil.e("#debug#",
                "LoginFragment.initASTCore()  #-- init() = " + initResult);
        // A synchronous failure ends the login at once. The callback's onError covers failures
        // that are reported later.
        if (initResult.getCode() != aSTCoreResult.CODE_OK) {
            this.finishLogin(initResult, LoginHelper.createResultInfo(initResult));
        }
    }

    /**
     * Picks the flow by request kind in this order: resolve URL, token-expired or password check,
     * register ID, verify customer ID, and otherwise the common login page.
     */
    private void startRequest(LoginManager.InitResultInfo resultInfo) {
        if (LoginHelper.isResolveUrlRequest(mLoginRequest)) {
            this.requestResolveURL();

        } else if (LoginHelper.isTokenExpiredRequest(mLoginRequest) ||
                LoginHelper.isPasswordCheckErrorRequest(mLoginRequest)) {
            this.requestTokenExpired(resultInfo);

        } else if (LoginHelper.isRegisterIdRequest(mLoginRequest)) {
            this.doRegisterIDRequest(resultInfo);

        } else if (LoginHelper.isVerifyCustomerIdRequest(mLoginRequest)) {
            this.doVerifyCustomerIDRequest(resultInfo);

        } else {
            this.doLoginRequest(resultInfo);
        }
    }

    /**
     * True before a request ID is set and after cleanUp. finishLogin uses it to drop calls.
     */
    private boolean isInvalidRequest() {
        return mRequestID == UNKNOWN_REQUEST;
    }

    /**
     * The view is looked up and styled only once. Text zoom is applied on every call, from the
     * application context.
     */
    private void initWebViewForASTCore(View rootView) {
        if (mWebViewForASTCore == null) {
            mWebViewForASTCore = rootView.findViewById(R.id.astacore_webview_for_core);
            mWebViewForASTCore.setBackgroundColor(Color.parseColor(BACKGROUND_COLOR));
            mWebViewForASTCore.setVisibility(View.GONE);
        }
        WebSettings webViewForCoreSettings = mWebViewForASTCore.getSettings();
        webViewForCoreSettings.setTextZoom(LoginHelper.getTextZoomSize(getApplicationContext()));
    }

    private void initWebViewForClient(View rootView) {
        if (mWebViewForLogin == null) {
            mWebViewForLogin = rootView.findViewById(R.id.astacore_webview_for_client);
            mWebViewForLogin.setBackgroundColor(Color.parseColor(BACKGROUND_COLOR));
            mWebViewForLogin.setVisibility(View.VISIBLE);
        }

        WebSettings webViewForLoginSettings = mWebViewForLogin.getSettings();
        webViewForLoginSettings.setJavaScriptEnabled(true);
        webViewForLoginSettings.setTextZoom(LoginHelper.getTextZoomSize(getApplicationContext()));
        setupWebViewClient();
    }

    /**
     * Looked up only once. The bundled loading page starts loading while the view is still hidden.
     */
    private void initWebViewForLoading(View rootView) {
        if (mWebViewForLoading == null) {
            // インジケータテスト ------------------------------------------------------------------------->
            LogUtil.d("#debug#", "LoginFragment.initWebViewForLoading() mWebViewForLoading is NULL.");

            mWebViewForLoading = rootView.findViewById(R.id.astacore_webview_for_loading);
            mWebViewForLoading.setBackgroundColor(Color.parseColor(BACKGROUND_COLOR));
            mWebViewForLoading.setVisibility(View.GONE);

            mWebViewForLoading.loadUrl("file:///android_asset/com.lanretix.android.ast.loading.html");
            // ------------------------------------------------------------------------- インジケータテスト <
        }
    }

    private void initWebViewForLoadURLForExternal(View rootView) {
        if (mWebViewForLoadURLForExternal == null) {
            mWebViewForLoadURLForExternal = rootView.findViewById(R.id.astacore_webview_for_load_url_for_external_client);
            mWebViewForLoadURLForExternal.setBackgroundColor(Color.parseColor(BACKGROUND_COLOR));
            mWebViewForLoadURLForExternal.setVisibility(View.GONE);
        }

        WebSettings webViewForExternalSettings = mWebViewForLoadURLForExternal.getSettings();
        webViewForExternalSettings.setJavaScriptEnabled(true);
        if (mWebViewForLoadURLForExternal != null) {
            mWebViewForLoadURLForExternal.getSettings().setUserAgentString(getDummyUserAgentString());
        }
    }

    /**
     * Takes the view's current user agent and replaces the device model string. For example, with
     * Build.MODEL "MODEL-X", "...; MODEL-X Build/..." becomes "...; aSTaCore Build/...".
     */
    private String getDummyUserAgentString() {
        return mWebViewForLoadURLForExternal.getSettings().getUserAgentString().replace(
                Build.MODEL, DUMMY_MODEL_NAME);
    }

    /**
     * The only WebView with this client is the login view, so the timeout, error and navigation
     * hooks fire for login pages only.
     */
    private void setupWebViewClient() {
        mLoginWebViewClient = new LoginWebViewClient();
        mWebViewForLogin.setWebViewClient(mLoginWebViewClient);
    }

    /**
     * Clears the login view cache, turns on WebView contents debugging on API 19 and later, and
     * sends page console messages to the verbose log under "#debug-js#".
     */
    private void webViewForDebug() {
        mWebViewForLogin.clearCache(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        mWebViewForLogin.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                LogUtil.v("#debug-js#", consoleMessage.message());
                return true;
            }
        });
    }

    /**
     * Records whether the permission guide was showing, so that a later grant can end with
     * GRANT_PERMISSION. The request name is replaced by the next request.
     */
    void onInterruptLogin(String nextRequest) {
        mOnlyRuntimePermission = this.isPermissionOperationInProgress();
        mLoginRequest = nextRequest;
    }

    /**
     * Returns false when the token has been obtained or the login is over, which tells the caller
     * this fragment did not handle the cancel. Otherwise it ends with USER_CANCEL.
     */
    boolean onUserCancel() {
        if (mLoginState.equals(LoginState.GET_AUTH_TOKEN)
                || mLoginState.equals(LoginState.FINISH_LOGIN)) {
            return false;
        }
        this.finishLogin(LoginResult.USER_CANCEL, null);
        return true;
    }

    /**
     * Shown to the pages as "isAgreement" and also kept in the field.
     */
    void setAuIdChangedViaAgreement(boolean auIdChangedViaAgreement) {
        setNativeAPIRequestInfoParam("isAgreement", auIdChangedViaAgreement);

        mAuIdChangedViaAgreement = auIdChangedViaAgreement;
    }

    /**
     * The listed scheme and settings requests match only on the request name. Any other request
     * matches on cpId, token type and refresh, whatever its name. For example, two token requests
     * with the same cpId and type but different refresh flags do not match.
     */
    boolean isSameRequest(String loginRequest, String cpId, String authTokenType, boolean refresh) {
        switch (loginRequest) {
            case "agreementFromScheme":
            case "getAuthTokenFromScheme":
            case "passwordRecoveryFromScheme":
            case "registerIdFromScheme":
            case "showSettingMenuFromScheme":
            case "showSettingMenu":
            case "loginWithAnotherIdViaAgreement":
                return loginRequest.equals(mLoginRequest);

            default:
                if (!cpId.equals(mCpId) || !authTokenType.equals(mAuthTokenType)
                        || refresh != mRefresh) {
                    return false;
                }
                return true;
        }
    }

    /**
     * Sends LOGIN_START through LocalBroadcastManager, addressed to LoginActivity, before the flow
     * starts.
     */
    private void sendInterruptLoginBroadcast() {
        Intent interruptIntent = new Intent("intent.action.LOGIN_START");
        interruptIntent.setClass(getApplicationContext(), LoginActivity.class);
        LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(interruptIntent);
    }

    /**
     * String and boolean overloads both write into mLoginRequestManager, which getQueryString
     * reads on the next page load.
     */
    private void setNativeAPIRequestInfoParam(String key, String param) {
        mLoginRequestManager.setNativeAPIRequestInfo(key, param);
    }

    private void setNativeAPIRequestInfoParam(String key, boolean param) {
        mLoginRequestManager.setNativeAPIRequestInfo(key, param);
    }

    private void printParams() {
        LogUtil.d("#debug#", " ------------------------------------------------");
        LogUtil.d("#debug#", "  LoginFragment");
        LogUtil.d("#debug#", "     #-- mStartingUrl                = " + mStartingUrl);
        LogUtil.d("#debug#", "     #-- mDoingRequest               = " + mDoingRequest);
        LogUtil.d("#debug#", "     #-- mLoginRequest               = " + mLoginRequest);
        LogUtil.d("#debug#", "     #-- mGaTrackerID                = " + mGaTrackerID);
        LogUtil.d("#debug#", "     #-- mBaseUrl                    = " + mBaseUrl);
        LogUtil.d("#debug#", "     #-- mPhoneType                  = " + mPhoneType);
        LogUtil.d("#debug#", "     #-- mLoginPage                  = " + mLoginPage);
        LogUtil.d("#debug#", "     #-- mParentPackageName          = " + mParentPackageName);
        LogUtil.d("#debug#", "     #-- mClientPackageName          = " + mClientPackageName);
        LogUtil.d("#debug#", "     #-- mCpId                       = " + mCpId);
        LogUtil.d("#debug#", "     #-- mAuthTokenType              = " + mAuthTokenType);
        LogUtil.d("#debug#", "     #-- mRefresh                    = " + mRefresh);
        LogUtil.d("#debug#", "     #-- mLoginType                  = " + mLoginType);
        LogUtil.d("#debug#", "     #-- mLoginState                 = " + mLoginState);
        LogUtil.d("#debug#", "     #-- mOnlyRuntimePermission      = " + mOnlyRuntimePermission);
        LogUtil.d("#debug#", "     #-- mSelfParent                 = " + mSelfParent);
        LogUtil.d("#debug#", "     #-- mLoginRequestUrl            = " + mLoginRequestUrl);
        LogUtil.d("#debug#", "     #-- mRequestResolveUrl          = " + mRequestResolveUrl);
        LogUtil.d("#debug#", "     #-- mAuIdChangedViaAgreement    = " + mAuIdChangedViaAgreement);
        LogUtil.d("#debug#", "     #-- mSchemeCallingFromSelf      = " + mSchemeCallingFromSelf);
        LogUtil.d("#debug#", "     #-- mEnforceManualLogin         = " + mEnforceManualLogin);
        LogUtil.d("#debug#", "     #-- mWebViewForLogin            = " + mWebViewForLogin);
        LogUtil.d("#debug#", "     #-- mWebViewForASTCore          = " + mWebViewForASTCore);
        LogUtil.d("#debug#", "     #-- mListener                   = " + mListener);
        LogUtil.d("#debug#", "     #-- mRequestID                  = " + mRequestID);
        LogUtil.d("#debug#", "     #-- mPageID                     = " + mPageID);
        LogUtil.d("#debug#", "     #-- mClientAstCoreClientVersion = " + mClientAstCoreClientVersion);
        LogUtil.d("#debug#", "     #-- mRequestFromScheme          = " + mRequestFromScheme);
        LogUtil.d("#debug#", "     #-- mLoginFeature               = " + mLoginFeature);
        LogUtil.d("#debug#", "     #-- mVerifyCustomerIDRequestParam     = " + mVerifyCustomerIDRequestParam);
        LogUtil.d("#debug#", "     #-- mRequestRuntimePermissionCallback = " + mRuntimePermissionResult);
        LogUtil.d("#debug#", " ------------------------------------------------");
    }

    private void printParamsWithActivity() {
        this.printParams();

        if (this.getActivity() != null) {
            ((LoginActivity)this.getActivity()).printParams();
        }
    }

    /**
     * An empty string is skipped. Otherwise the JSON is pretty-printed with an indent of 4, and a
     * parse failure only logs its stack trace.
     */
    protected void printJsResult(String jsResult) {
        if (jsResult.isEmpty()) {
            return;
        }

        try {
            JSONObject jsonResult = new JSONObject(jsResult);
            LogUtil.d("#debug#", " json = " + jsonResult.toString(4));
        } catch (JSONException e) {
            LogUtil.printStackTrace(e);
        }
    }

    /**
     * Logs the parts of a URL. Query tokens without "=" are skipped, keys and values are
     * URL-decoded, and the last path segment is logged as the HTML file. A malformed URL only logs
     * its stack trace.
     */
    private void printUrlInfo(String url) {
        try {
            URL pageURL = new URL(url);

            String[] paths = pageURL.getPath().split("/");

            Map<String, String> queries = new HashMap<>();
            String query = pageURL.getQuery();
            if (query != null) {
                for (String token : query.split("&")) {
                    final int idx = token.indexOf("=");
                    if (idx != -1) {
                        queries.put(
                                URLDecoder.decode(token.substring(0, idx), "UTF-8"),
                                URLDecoder.decode(token.substring(idx + 1), "UTF-8"));
                    }
                }
            }

            LogUtil.d("#debug#", " ------------------------------------------------");
            LogUtil.d("#debug#", "  URL : " + url);
            LogUtil.d("#debug#", "     #-- Protocol = " + pageURL.getProtocol());
            LogUtil.d("#debug#", "     #-- Host     = " + pageURL.getHost());
            LogUtil.d("#debug#", "     #-- Port     = " + pageURL.getPort());
            LogUtil.d("#debug#", "     #-- Path     = " + pageURL.getPath());
            if (paths.length > 0) {
                LogUtil.d("#debug#", "     #-- HTML     = " + paths[paths.length - 1]);
            }

            if (queries.size() > 0) {
                LogUtil.d("#debug#", "     #-- QueryString");
                for (Map.Entry<String, String> entry : queries.entrySet()) {
                    LogUtil.d("#debug#",
                            "           +- " + entry.getKey() + " = " + entry.getValue());
                }
            } else {
                LogUtil.d("#debug#", "     #-- Query    = " + pageURL.getQuery());
            }
            LogUtil.d("#debug#", " ------------------------------------------------");

        } catch (UnsupportedEncodingException e) {
            LogUtil.printStackTrace(e);

        } catch (MalformedURLException e) {
            LogUtil.printStackTrace(e);
        }
    }

    /**
     * Runs on the timer thread and posts to mHandlerLoading, so the view is shown on that
     * handler's looper.
     */
    class TimerTaskLoading extends TimerTask {
        @Override
        public void run() {
            if (mHandlerLoading == null) {
                return;
            }

            mHandlerLoading.post(new Runnable() {
                @Override
                public void run() {
                    LogUtil.d("#debug#", "LoginFragment.TimerTaskLoading.run() インジケータテスト：表示");

                    if (mWebViewForLoading != null) {
                        mWebViewForLoading.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    class LoginWebViewClient extends WebViewClient {
        static final String KEY_NATIVE_REQUEST = "api";
        static final String KEY_CALLBACK = "callback";
        static final String KEY_MDN_AUTH_TYPE = "type";
        static final String KEY_PERMISSION = "permission";

        /**
         * Starts true and is set false only when a timeout fires, so at most one timeout stops a
         * page.
         */
        private boolean mTimeout;
        /**
         * Last error recorded for a native request. It is only ever replaced, so isRequestFailed
         * reflects the most recent recorded result, which may come from an earlier request.
         */
        private aSTCoreResult mError;

        /**
         * Requests whose JavaScript callback gets no argument. On error these requests end the
         * login instead of reporting it to the page.
         */
        private String[] mWithoutArgumentOfCallbackApi = {
                "applicationContinue",
                "cancel",
                "refresh",
                "openURL",
                "sendGAEvent",
                "setQuery",
                "returnToOldLibApp",
                "sendCommand"
        };
        /**
         * Requests whose results never update mError.
         */
        private String[] mWithoutErrorCheck = {
                "setQuery",
                "requestResolveURL"
        };

        /**
         * Bound to the looper of the thread that builds the client. It carries the pending timeout
         * checks, which cleanup and page events remove.
         */
        Handler mHandler = new Handler(Looper.myLooper());

        LoginWebViewClient() {
            mTimeout = true;
            mError = null;
        }

        String getNativeRequestName(Map<String, String> params) {
            return params.get(KEY_NATIVE_REQUEST);
        }

        String getNativeRequestCallback(Map<String, String> params) {
            return params.get(KEY_CALLBACK);
        }

        boolean hasNativeRequestCallback(Map<String, String> params) {
            return params.containsKey(KEY_CALLBACK);
        }

        String getNativeRequestItem(Map<String, String> params,
                                    String keyItem, String defaultValue) {
            // containsKey is used, so a key that is present with a null value returns null rather
            // than the default.
            return params.containsKey(keyItem) ? params.get(keyItem) : defaultValue;
        }

        void cleanup() {
            if (mHandler != null) {
                mHandler.removeCallbacksAndMessages(null);
            }
        }

        /**
         * True only when an error is recorded and its code is not CODE_OK.
         */
        boolean isRequestFailed() {
            return mError != null && mError.getCode() != aSTCoreResult.CODE_OK;
        }

        /**
         * Builds "javascript:cb(json);", or "javascript:cb();" for requests in the no-argument
         * list. For example, callback "onDone" with {"a":1} gives javascript:onDone({"a":1});, and
         * for "cancel" it gives javascript:onDone();.
         */
        void doCallbackForJavaScript(String nativeRequestName, String callback, String jsonResult) {

            StringBuilder builder = new StringBuilder();
            builder.append("javascript:").append(callback).append("(");

            List<String> noResultNativeApiRequest = Arrays.asList(mWithoutArgumentOfCallbackApi);
            if (!noResultNativeApiRequest.contains(nativeRequestName)) {
                builder.append(jsonResult);
            }

            builder.append(");");

            try {
                if (mWebViewForLogin != null) {
                    mWebViewForLogin.loadUrl(builder.toString());
                }
            } catch (RuntimeException e) {
                LogUtil.printStackTrace(e);
                LoginFragment.this.finishLogin(LoginResult.UNKNOWN_ERROR, null);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return hookUrl(view, url);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return hookUrl(view, request.getUrl().toString());
        }

        boolean hookUrl(WebView view, String url) {
            LogUtil.d("#debug#", "LoginWebViewClient.hookUrl()  @-- url = " + url);
            if (url.startsWith("native://")) {
                this.requestNativeAPI(url);
            } else {
                if (view.equals(mWebViewForLogin)) {
                    // インジケータテスト ------------------------------------------------------------------------->
                    LogUtil.d("#debug#", "LoginWebViewClient.hookUrl() インジケータテスト：HTML間遷移 URL : " + url);
                    startLoadingDisplay();
                    // ------------------------------------------------------------------------- インジケータテスト <
                }
                // Every other navigation to the login page host is reloaded with the current
                // request info appended as a query string. Links to other hosts get no request info.
                if (isLoginPageHost(url)) {
                    String query = getQueryString();
                    if (url.contains("?") && query.startsWith("?")) {
                        query = "&" + query.substring(1);
                    }
                    view.loadUrl(url + query);
                } else {
                    view.loadUrl(url);
                }
            }
            // Always true, so the WebView never follows a link by itself. Every load goes through
            // loadUrl.
            return true;
        }

        /**
         * Builds the extra inputs some requests need, such as both WebViews for ID login, the
         * activity for the OIDC requests, or the analytics tracker. Any other request gets null.
         */
        private LoginRequestParam getLoginRequestParam(Map<String, String> params) {
            String request = getNativeRequestName(params);
            if (request == null) {
                return null;
            }

            LoginRequestParam loginRequestParam = null;
            switch (request) {
                case "auIDLogin":
                case "fallbackAuIDLogin":
                    loginRequestParam = new RequestParamAuIDLogin(mWebViewForLogin, mWebViewForASTCore);
                    break;

                case "loadURLForOIDCAuthzAuReq":
                case "loadURLForOIDCAuthzAuReqRegisterId":
                case "loadURLForOIDCAuthzAuReqAnotherId":
                    loginRequestParam = new RequestParamLoadURLForOIDCAuthzAuReq(LoginFragment.this.getActivity());
                    break;

                case "getOIDCMetaData":
                    loginRequestParam = new RequestParamGetOIDCMetaData(LoginFragment.this.getActivity());
                    break;

                case "saveAuID":
                case "sendGAEvent":
                    loginRequestParam = new RequestParamSendGAEvent(LoginFragment.this.mGaTrackerID);
                    break;

                case "requestMDNAuth":
                    String mAuthType = LoginManager.getSendSMSTypeInSendSMSAuth(LoginFragment.this.getApplicationContext());
                    loginRequestParam = new RequestParamRequestMDNAuth(LoginFragment.this.getActivity(), mAuthType, mUseCachedMdn);
                    break;

                default:
                    break;
            }

            return loginRequestParam;
        }

        /**
         * Returns true when the request should run now. It returns false when it has already
         * answered the page, ended the login, or started an asynchronous MDN lookup that continues
         * the request later. A missing request name ends the login with INVALID_VALUE.
         */
        private boolean preNativeAPIRequest(final Map<String, String> params) {
            final String nativeRequest = getNativeRequestName(params);
            if (nativeRequest == null) {
                LoginFragment.this.finishLogin(LoginResult.INVALID_VALUE, null);
                return false;
            }
            LogUtil.d("#debug#", "LoginWebViewClient.preNativeAPIRequest()  nativeRequest : " + nativeRequest);

            switch (nativeRequest) {
                case "requestMDNAuth":
                    String authType = this.getNativeRequestItem(params, KEY_MDN_AUTH_TYPE, null);
                    // requestMDNAuth without a "type" item ends the login with INVALID_VALUE.
                    if (authType == null) {
                        LoginFragment.this.finishLogin(LoginResult.INVALID_VALUE, null);
                        return false;
                    }

                    // Read now, so any error reply below carries the MDN known at request time.
                    final String mdn = mLoginRequestManager.getNativeAPIRequestInfo("mdn");

                    if (authType.equals("IPDBAuth")) {
                        LogUtil.d("#debug#",
                                "LoginWebViewClient.preNativeAPIRequest()  mUseCachedMdn : " + mUseCachedMdn);
                        // For IPDB requests, an IP lookup is started when the lookup state is
                        // empty or "true". Its result reaches the page only as an error reply, and
                        // the request itself does not run.
                        if (TextUtils.isEmpty(mUseCachedMdn)
                                || mUseCachedMdn.equals(String.valueOf(true))) {
                            aSTCore core = LoginManager.getInstance().getASTCore();
                            core.getMdnByIP(new GenericCallback<Void>() {
                                @Override
                                public void onSuccess(Void info) {
                                    LogUtil.d("#debug#", "aSTCore.getMdnByIP() onSuccess()");
                                    // Marks the lookup as successful before the reply is posted to
                                    // the main looper.
                                    mUseCachedMdn = String.valueOf(true);

                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            NativeAPIRequestJsResultCode jsResultCode
                                                    = NativeAPIRequestJsResultCode.COULD_NOT_GET_IMSI_MDN;
                                            LoginWebViewClient.this.finishPreNativeAPIRequestWithError(
                                                    nativeRequest, getNativeRequestCallback(params), jsResultCode);
                                        }
                                    });
                                }

                                @Override
                                public void onFailure(aSTCoreResult info) {
                                    LogUtil.d("#debug#", "aSTCore.getMdnByIP() onFailure()");
                                    // Marks the lookup as failed. The reply depends on whether the
                                    // phone permission is denied; with no context nothing is sent.
                                    mUseCachedMdn = String.valueOf(false);
                                    Context context = LoginFragment.this.getApplicationContext();
                                    if (context != null) {
                                        if (LoginManager.isDeniedRuntimePermissions(context)) {
                                            LogUtil.e("#debug#",
                                                    "LoginWebViewClient.preNativeAPIRequest()  Denied Runtime Permissions for Phone.");
                                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    NativeAPIRequestJsResultCode jsResultCode = getNativeAPIRequestJsResultCode();
                                                    LoginWebViewClient.this.finishPreNativeAPIRequestWithError(
                                                            nativeRequest, getNativeRequestCallback(params), jsResultCode, mdn);
                                                }
                                            });
                                        } else {
                                            LogUtil.d("#debug#",
                                                    "aSTCore.getMdnByIP() onFailure() 3017を返却しSMS受信認証に誘導する");
                                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    NativeAPIRequestJsResultCode jsResultCode
                                                            = NativeAPIRequestJsResultCode.COULD_NOT_GET_IMSI_MDN;
                                                    LoginWebViewClient.this.finishPreNativeAPIRequestWithError(
                                                            nativeRequest, getNativeRequestCallback(params), jsResultCode);
                                                }
                                            });
                                        }
                                    } else {
                                        LogUtil.e("#debug#",
                                                "LoginWebViewClient.preNativeAPIRequest()  context is null.");
                                    }
                                }
                            });
                            return false;
                        } else if (mUseCachedMdn.equals(String.valueOf(false))) {
                            if (LoginManager.isDeniedRuntimePermissions(getApplicationContext())) {
                                LogUtil.e("#debug#",
                                        "LoginWebViewClient.preNativeAPIRequest()  Denied Runtime Permissions for Phone.");
                                NativeAPIRequestJsResultCode jsResultCode = getNativeAPIRequestJsResultCode();
                                return finishPreNativeAPIRequestWithError(
                                        nativeRequest, getNativeRequestCallback(params), jsResultCode, mdn);
                            } else {
                                LogUtil.d("#debug#",
                                        "LoginWebViewClient.preNativeAPIRequest() 3017を返却しSMS受信認証に誘導する");
                                NativeAPIRequestJsResultCode jsResultCode
                                        = NativeAPIRequestJsResultCode.COULD_NOT_GET_IMSI_MDN;
                                return finishPreNativeAPIRequestWithError(
                                        nativeRequest, getNativeRequestCallback(params), jsResultCode);
                            }
                        } else {
                            // Any other lookup state lets the IPDB request run.
                            return true;
                        }
                    } else if (authType.equals("ReceiveSMSAuth") && (
                            LoginHelper.isTokenExpiredRequest(mLoginRequest) ||
                                    LoginHelper.isPasswordCheckErrorRequest(mLoginRequest)) ||

                            LoginHelper.isShowSettingMenuRequestNoSchema(mLoginRequest)) {
                        // Because && binds tighter than ||, this branch runs for ReceiveSMSAuth
                        // during a token-expired or password-check request, and for any type other
                        // than IPDB when the request is a settings-menu request without a scheme.
                        if(LoginHelper.isShowSettingMenuRequestNoSchema(mLoginRequest))
                            LogUtil.d("#debug#","LoginWebViewClient.preNativeAPIRequest() showSettingMenuからのSMS受信認証");
                        LogUtil.d("#debug#",
                                "LoginWebViewClient.preNativeAPIRequest()  mUseCachedMdn : " + mUseCachedMdn);
                        // With no lookup yet, the IP lookup runs first and the request continues
                        // from its callback. On success it runs, and on failure it runs only if
                        // the phone permission is granted.
                        if (TextUtils.isEmpty(mUseCachedMdn)) {
                            aSTCore core = LoginManager.getInstance().getASTCore();
                            core.getMdnByIP(new GenericCallback<Void>() {
                                @Override
                                public void onSuccess(Void info) {
                                    LogUtil.d("#debug#", "aSTCore.getMdnByIP() onSuccess()");
                                    // The state is updated and the native request runs on the
                                    // main looper, because the WebView must be used on its own
                                    // UI thread.
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            mUseCachedMdn = String.valueOf(true);
                                            execRequestNativeAPI(params);
                                        }
                                    });
                                }

                                @Override
                                public void onFailure(aSTCoreResult info) {
                                    LogUtil.d("#debug#", "aSTCore.getMdnByIP() onFailure()");
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            mUseCachedMdn = String.valueOf(false);
                                            Context context = LoginFragment.this.getApplicationContext();
                                            if (context != null) {
                                                if (LoginManager.isDeniedRuntimePermissions(context)) {
                                                    if(LoginHelper.isShowSettingMenuRequestNoSchema(mLoginRequest))
                                                        mIsContractUQStart = true;
                                                    LogUtil.e("#debug#",
                                                            "LoginWebViewClient.preNativeAPIRequest()  Denied Runtime Permissions for Phone.");
                                                    NativeAPIRequestJsResultCode jsResultCode = getNativeAPIRequestJsResultCode();
                                                    LoginWebViewClient.this.finishPreNativeAPIRequestWithError(
                                                            nativeRequest, getNativeRequestCallback(params), jsResultCode, mdn);
                                                } else {
                                                    LogUtil.d("#debug#",
                                                            "LoginWebViewClient.preNativeAPIRequest()  Granted Runtime Permissions for Phone.");
                                                    execRequestNativeAPI(params);
                                                }
                                            } else {
                                                LogUtil.e("#debug#",
                                                        "LoginWebViewClient.preNativeAPIRequest()  context is null.");
                                            }
                                        }
                                    });
                                }
                            });
                            // Returns false because the lookup callback decides whether the
                            // request runs.
                            return false;
                        } else if (mUseCachedMdn.equals(String.valueOf(false))) {
                            if (LoginManager.isDeniedRuntimePermissions(getApplicationContext())) {
                                LogUtil.e("#debug#",
                                        "LoginWebViewClient.preNativeAPIRequest()  Denied Runtime Permissions for Phone.");
                                NativeAPIRequestJsResultCode jsResultCode = getNativeAPIRequestJsResultCode();
                                return finishPreNativeAPIRequestWithError(
                                        nativeRequest, getNativeRequestCallback(params), jsResultCode, mdn);
                            }
                        }
                    } else if (authType.equals("SendSMSAuth") &&
                            LoginManager.getSendSMSTypeInSendSMSAuth(getApplicationContext()).equals("oneself")) {
                        // For SMS sent by the device itself, a denied phone permission or a
                        // SEND_SMS permission missing from the manifest is reported to the page,
                        // and the request does not run.
                        if (LoginManager.isDeniedRuntimePermissions(getApplicationContext())) {
                            LogUtil.e("#debug#",
                                    "LoginWebViewClient.preNativeAPIRequest()  Denied Runtime Permissions for Phone.");

                            NativeAPIRequestJsResultCode jsResultCode = getNativeAPIRequestJsResultCode();
                            return finishPreNativeAPIRequestWithError(
                                    nativeRequest, getNativeRequestCallback(params), jsResultCode, mdn);

                        } else if (!LoginManager.getRequestFromApplication(
                                getApplicationContext(), "android.permission.SEND_SMS")) {
                            LogUtil.e("#debug#",
                                    "LoginWebViewClient.preNativeAPIRequest()  undefined Runtime Permissions for SMS in Manifest file.");

                            NativeAPIRequestJsResultCode jsResultCode = NativeAPIRequestJsResultCode.RUNTIME_PERMISSION_DENY_DO_NOT_ASK_AGAIN;
                            return finishPreNativeAPIRequestWithError(
                                    nativeRequest, getNativeRequestCallback(params), jsResultCode, mdn);
                        }
                    }
                    // Every other request, and every case above that was not rejected, runs.
                    break;
            }
            return true;
        }

        /**
         * DENY when the system would show a rationale for the phone permission, otherwise
         * DENY_DO_NOT_ASK_AGAIN.
         */
        private NativeAPIRequestJsResultCode getNativeAPIRequestJsResultCode() {
            NativeAPIRequestJsResultCode jsResultCode;
            if (shouldShowRequestPermissionRationale(PermissionUtil.getPhonePermissionName())) {
                jsResultCode = NativeAPIRequestJsResultCode.RUNTIME_PERMISSION_DENY;
            } else {
                jsResultCode = NativeAPIRequestJsResultCode.RUNTIME_PERMISSION_DENY_DO_NOT_ASK_AGAIN;
            }
            return jsResultCode;
        }

        /**
         * Always returns false, so callers can return its value directly and stop the request.
         */
        private boolean finishPreNativeAPIRequestWithError(
                String nativeRequestName, String callback, NativeAPIRequestJsResultCode code, String mdn) {
            doCallbackForJavaScript(nativeRequestName, callback,
                    LoginManager.createResult(code, null,
                            new String[][] {{"mdn", mdn}}));
            return false;
        }

        /**
         * Same as the overload above, but the result carries no extra MDN item.
         */
        private boolean finishPreNativeAPIRequestWithError(
                String nativeRequestName, String callback, NativeAPIRequestJsResultCode code) {
            doCallbackForJavaScript(nativeRequestName, callback,
                    LoginManager.createResult(code, null, null));
            return false;
        }

        /**
         * A URL that cannot be parsed ends the login with INVALID_VALUE. Otherwise the pre-check
         * decides whether the request runs now.
         */
        private void requestNativeAPI(String url) {
            Map<String, String> params = NativeAPIRequestParser.parse(url);
            if (params == null) {
                LoginFragment.this.finishLogin(LoginResult.INVALID_VALUE, null);
                return;
            }
            if (!this.preNativeAPIRequest(params)) {
                LogUtil.i("#debug#", "LoginWebViewClient.requestNativeAPI()  !preNativeAPIRequest(params) return.");
                return;
            }

            execRequestNativeAPI(params);
        }

        /**
         * Passes the request to LoginRequestManager. Completion either ends the login, or records
         * errors, lets the dispatcher handle the result and replies to the page.
         */
        private void execRequestNativeAPI(Map<String, String> params) {
            mLoginRequestManager.requestNativeAPI(mLoginRequest, params, this.getLoginRequestParam(params),
                    new LoginRequestManager.LoginRequestManagerCallback() {
                        @Override
                        public void onStartRequest(Map<String, String> params) {
                            LogUtil.i("#debug#",
                                    "LoginWebViewClient.requestNativeAPI()  ### start " +
                                            getNativeRequestName(params) + " ###");
                            // Set only while a request is running; each completion path below
                            // clears it.
                            mDoingRequest = true;
                        }

                        @Override
                        public void onFinishRequest(Map<String, String> params,
                                                    NativeAPIRequestResult nativeAPIRequestResult) {

                            mDoingRequest = false;

                            String request = getNativeRequestName(params);
                            if (request == null) {
                                LoginFragment.this.finishLogin(LoginResult.INVALID_VALUE, null);
                                return;
                            }

                            // Error results of no-argument requests end the login at once. Other
                            // errors are recorded as UNKNOWN_ERROR, and a non-null core result
                            // then overwrites that.
                            if (!Arrays.asList(mWithoutErrorCheck).contains(request)) {
                                if (LoginHelper.hasError(nativeAPIRequestResult.getResult())) {
                                    List<String> noResultNativeApiRequest = Arrays.asList(mWithoutArgumentOfCallbackApi);
                                    if (noResultNativeApiRequest.contains(request)) {
                                        if (nativeAPIRequestResult.getASTCoreResult() != null) {
                                            LoginFragment.this.finishLogin(
                                                    nativeAPIRequestResult.getASTCoreResult(),
                                                    LoginHelper.createResultInfo(nativeAPIRequestResult.getASTCoreResult()));

                                        } else {
                                            LoginFragment.this.finishLogin(LoginResult.UNKNOWN_ERROR, null);
                                        }
                                        return;

                                    } else {
                                        mError = aSTCoreResult.UNKNOWN_ERROR;
                                    }
                                }

                                aSTCoreResult result = nativeAPIRequestResult.getASTCoreResult();
                                if (result != null) {
                                    mError = result;
                                }
                            }

                            // The page gets a reply only when the dispatcher allows it, the login
                            // is not finished and the request named a callback.
                            if (LoginWebViewClient.this.didNativeAPIRequest(params, nativeAPIRequestResult)
                                    && !mLoginState.equals(LoginState.FINISH_LOGIN)
                                    && LoginWebViewClient.this.hasNativeRequestCallback(params)) {

                                LoginWebViewClient.this.doCallbackForJavaScript(
                                        LoginWebViewClient.this.getNativeRequestName(params),
                                        LoginWebViewClient.this.getNativeRequestCallback(params),
                                        nativeAPIRequestResult.getResult());
                            }
                            LogUtil.i("#debug#",
                                    "LoginWebViewClient.requestNativeAPI()  ### finish " +
                                            getNativeRequestName(params) + " ###");
                        }

                        @Override
                        public void onFinishRequest(LoginResult loginResult, Bundle info) {
                            LogUtil.d("#debug#", "LoginWebViewClient.requestNativeAPI() onFinishRequest()" +
                                    "  #-- loginResult = " + loginResult);

                            mDoingRequest = false;
                            // This completion path ends the login with the manager's result and
                            // drops the info bundle.
                            LoginFragment.this.finishLogin(loginResult, null);
                        }

                        @Override
                        public void onError(LoginResult loginResult, Bundle info) {
                            LogUtil.e("#debug#", "LoginWebViewClient.requestNativeAPI() onError()" +
                                    "  #-- loginResult = " + loginResult);

                            mDoingRequest = false;
                            LoginFragment.this.finishLogin(loginResult, null);
                        }
                    });
        }

        /**
         * Handles the requests that need native-side work after they finish. It returns false when
         * it has ended the login or sent its own reply. Every other request goes to the subclass
         * hook.
         */
        private boolean didNativeAPIRequest(Map<String, String> params, NativeAPIRequestResult nativeAPIRequestResult) {

            String request = getNativeRequestName(params);
            if (request == null) {
                LoginFragment.this.finishLogin(LoginResult.INVALID_VALUE, null);
                return false;
            }
            switch (request) {
                case "requestMDNAuth":
                    LogUtil.d("#debug#", "LoginWebViewClient.didNativeAPIRequest() clear mUseCachedMdn : " + mUseCachedMdn);
                    break;
                case "getAstAuOneTokenOIDC":
                    // A recorded failure ends the login unless its detail code is 3061, in which
                    // case the request continues to the subclass.
                    if (this.isRequestFailed() && mError.getDetailCode() != 3061) {
                        LoginFragment.this.finishLogin(mError, LoginHelper.createResultInfo(mError));
                        return false;
                    }
                    break;

                case "finish":
                    // A finish request that carries a "code" is fully handled here. Without a code
                    // it goes on to the subclass.
                    if (this.finishLoginByFinishRequest(params)) {
                        return false;
                    }
                    break;

                case "applicationContinue":
                    if (this.isRequestFailed()) {
                        LoginFragment.this.finishLogin(mError, LoginHelper.createResultInfo(mError));
                        return false;
                    }
                    break;

                // Permission requests send their own replies, so the generic reply is skipped.
                case "checkPermission":
                    this.checkPermission(params, this.getNativeRequestItem(params, KEY_PERMISSION, ""));
                    return false;

                case "requestPermission":
                    // Phone or SMS asks for that single permission. Any other value, including an
                    // empty one, asks for the phone permission under the all-permissions code.
                    switch (this.getNativeRequestItem(params, KEY_PERMISSION, "")) {
                        case PHONE:
                        case SMS:
                            this.requestPermission(params, this.getNativeRequestItem(params, KEY_PERMISSION, ""));

                            break;

                        default:
                            this.requestPermissionForDefault(params);
                            break;
                    }
                    return false;
            }

            return LoginFragment.this.didNativeAPIRequest(params, nativeAPIRequestResult);
        }

        /**
         * An empty value means the phone permission. An unknown value such as "camera" gives null,
         * and a null value also gives null.
         */
        private String getManifestPermission(String permission) {
            if (permission == null) {
                return null;
            }

            Map<String, String> permissionNameMap = new HashMap<>();
            permissionNameMap.put(PHONE, PermissionUtil.getPhonePermissionName());
            permissionNameMap.put(SMS, "android.permission.SEND_SMS");

            String result;
            if (permission.equals("")) {
                result = permissionNameMap.get(PHONE);

            } else {
                result = permissionNameMap.get(permission);
            }
            return result;
        }

        /**
         * SUCCESS when granted. Otherwise the rationale decides between the two deny codes, and an
         * unknown permission gives UNKNOWN. A missing callback ends the login with UNKNOWN_ERROR.
         */
        private void checkPermission(Map<String, String> params, String permission) {
            NativeAPIRequestJsResultCode jsResultCode;

            final String manifestPermission = getManifestPermission(permission);
            if (manifestPermission == null) {
                jsResultCode = NativeAPIRequestJsResultCode.UNKNOWN;
            } else {
                boolean isGranted = LoginManager.getInstance().isGrantedRuntimePermission(
                        LoginFragment.this.getApplicationContext(), manifestPermission);
                if (isGranted) {
                    jsResultCode = NativeAPIRequestJsResultCode.SUCCESS;

                } else {
                    if (shouldShowRequestPermissionRationale(manifestPermission)) {
                        jsResultCode = NativeAPIRequestJsResultCode.RUNTIME_PERMISSION_DENY;

                    } else {
                        jsResultCode = NativeAPIRequestJsResultCode.RUNTIME_PERMISSION_DENY_DO_NOT_ASK_AGAIN;
                    }
                }
            }

            boolean isFinished = finishPermissionRequest(
                    "checkPermission", params, jsResultCode);
            if (!isFinished) {
                LoginFragment.this.finishLogin(LoginResult.UNKNOWN_ERROR, null);
            }
        }

        private void requestPermissionForDefault(final Map<String, String> params) {
            final String[] permission = {PermissionUtil.getPhonePermissionName()};
            requestPermissions(permission, PERMISSIONS_REQUEST_ALL_PERMISSIONS, new RuntimePermissionResult() {
                @Override
                public void onGrantPermission() {
                    finishPermissionRequest("requestPermission", params,
                            NativeAPIRequestJsResultCode.SUCCESS);

                    // After a grant the page is answered first. Then a permission-only request
                    // ends the login, and any other request starts the login again.
                    if (mOnlyRuntimePermission) {
                        LoginFragment.this.finishRequestPermission();

                    } else {
                        doStartLogin();
                    }
                }

                // A denial sends no reply to the page and starts the login again.
                @Override
                public void onDenyPermissions(NativeAPIRequestJsResultCode jsResultCode) {
                    LoginFragment.this.doStartLogin();
                }
            });
        }

        private void requestPermission(final Map<String, String> params, String permission) {
            String[] permissions;
            int requestCode;

            switch (permission) {
                case SMS:
                    permissions = new String[]{getManifestPermission(permission)};
                    requestCode = PERMISSIONS_REQUEST_SMS_PERMISSIONS;
                    break;

                case PHONE:
                    permissions = new String[]{getManifestPermission(permission)};
                    requestCode = PERMISSIONS_REQUEST_PHONE_PERMISSIONS;
                    break;

                default:
                    LoginFragment.this.finishLogin(LoginResult.UNKNOWN_ERROR, null);
                    return;
            }

            // A permission not declared in the manifest cannot be granted, so it is reported as
            // DENY_DO_NOT_ASK_AGAIN without asking the system.
            boolean isDefinedPermissionInManifest = LoginManager.getRequestFromApplication(
                    LoginFragment.this.getApplicationContext(), permissions[0]);
            if (!isDefinedPermissionInManifest) {
                boolean isFinished = finishPermissionRequest(
                        "requestPermission", params,
                        NativeAPIRequestJsResultCode.RUNTIME_PERMISSION_DENY_DO_NOT_ASK_AGAIN);
                if (!isFinished) {
                    LoginFragment.this.finishLogin(LoginResult.UNKNOWN_ERROR, null);
                }
                return;
            }

            requestPermissions(permissions, requestCode, new RuntimePermissionResult() {
                @Override
                public void onGrantPermission() {
                    boolean isFinished = finishPermissionRequest(
                            "requestPermission", params,
                            NativeAPIRequestJsResultCode.SUCCESS);
                    if (!isFinished) {
                        LoginFragment.this.finishLogin(LoginResult.UNKNOWN_ERROR, null);
                    }
                }

                @Override
                public void onDenyPermissions(NativeAPIRequestJsResultCode jsResultCode) {
                    boolean isFinished = finishPermissionRequest(
                            "requestPermission", params,
                            jsResultCode);
                    if (!isFinished) {
                        LoginFragment.this.finishLogin(LoginResult.UNKNOWN_ERROR, null);
                    }
                }
            });
        }

        private boolean finishPermissionRequest(
                String action, Map<String, String> params, NativeAPIRequestJsResultCode jsResultCode) {

            // Puts back the "action" that doRequestPermissions switched to "runtimePermission".
            // Returns false when the request has no callback, and every caller then ends the
            // login.
            setNativeAPIRequestInfoParam("action", mLoginRequest);

            if (this.hasNativeRequestCallback(params)) {
                doCallbackForJavaScript(action,
                        this.getNativeRequestCallback(params),
                        LoginManager.createResult(jsResultCode, ""));
                return true;

            } else {
                return false;
            }
        }

        /**
         * Returns false only when there is no "code" or decoding fails. Otherwise it returns true
         * even when neither branch ran, and the subclass hook is then skipped.
         */
        private boolean finishLoginByFinishRequest(Map<String, String> params) {
            if (!params.containsKey("code")) {
                return false;
            }

            String codeText = params.get("code");

            // A code equal to the detail code of the recorded error ends the login with that
            // error.
            if (mError != null && mError.getDetailCode() == Integer.parseInt(codeText)) {
                LoginFragment.this.finishLogin(mError, LoginHelper.createResultInfo(mError));

            } else if (params.containsKey("message")) {
                try {
                    String messageText =
                            URLDecoder.decode(params.get("message"), "UTF-8");
                    // Otherwise the code and decoded message form a new core result with the first
                    // argument 27.
                    aSTCoreResult result = new aSTCoreResult(27, Integer.parseInt(codeText), messageText);
                    LoginFragment.this.finishLogin(result, LoginHelper.createResultInfo(result));

                } catch (UnsupportedEncodingException e) {
                    LogUtil.printStackTrace(e);
                    return false;
                }
            }

            return true;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onPageStarted(final WebView view, String url, Bitmap favicon) {
            // Each page start queues a WEB_VIEW_LOAD_TIME_OUT check. It stops the page and ends
            // the login unless a finish or an error removes it first.
            LogUtil.d("#debug#", "LoginWebViewClient.onPageStarted()  @-- url = " + url);
            this.mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mTimeout) {
                        LogUtil.d("#debug#", "LoginWebViewClient.onPageStarted()  timeout.");
                        mTimeout = false;

                        view.stopLoading();
                        LoginFragment.this.finishLogin(LoginResult.NETWORK_TIMEOUT, null);
                    }
                }
            }, WEB_VIEW_LOAD_TIME_OUT);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            LogUtil.d("#debug#", "LoginWebViewClient.onPageFinished()  @-- url = " + url);
            if (view.equals(mWebViewForLogin)) {
                // インジケータテスト ------------------------------------------------------------------------->
                LoginFragment.this.stopLoadingDisplay();
                // ------------------------------------------------------------------------- インジケータテスト <
            }
            LoginFragment.this.printUrlInfo(url);

            // Removes every pending timeout check for this client, including those queued by
            // earlier page starts.
            this.mHandler.removeCallbacksAndMessages(null);

            // Sends the page title as screen info to the analytics tracker.
            GAManager.getInstance().sendScreenInfo(mGaTrackerID, view.getTitle());
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            LogUtil.e("#debug#", "LoginWebViewClient.onReceivedError()  @-- url   = " + failingUrl);
            LogUtil.e("#debug#", "LoginWebViewClient.onReceivedError()  @-- error = (" + errorCode + ") " + description);
            if (view.equals(mWebViewForLogin)) {
                // インジケータテスト ------------------------------------------------------------------------->
                LoginFragment.this.stopLoadingDisplay();
                // ------------------------------------------------------------------------- インジケータテスト <
            }
            // A load error cancels the timeout but does not end the login, so the page remains as
            // the WebView shows it.
            this.mHandler.removeCallbacksAndMessages(null);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            LogUtil.e("#debug#", "LoginWebViewClient.onReceivedError()  @-- url   = " + request.getUrl().toString());
            LogUtil.e("#debug#", "LoginWebViewClient.onReceivedError()  @-- error = (" + error.getErrorCode() + ") " + error.getDescription());
            if (view.equals(mWebViewForLogin)) {
                // インジケータテスト ------------------------------------------------------------------------->
                LoginFragment.this.stopLoadingDisplay();
                // ------------------------------------------------------------------------- インジケータテスト <
            }
            // Same handling as the older overload: the indicator is hidden and the pending timeout
            // checks are removed.
            this.mHandler.removeCallbacksAndMessages(null);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            LogUtil.e("#debug#", "LoginWebViewClient.onReceivedSslError()");
            if (view.equals(mWebViewForLogin)) {
                // インジケータテスト ------------------------------------------------------------------------->
                LoginFragment.this.stopLoadingDisplay();
                // ------------------------------------------------------------------------- インジケータテスト <
            }
            // Any SSL error on a page ends the login with SSL_AUTHENTICATION_ERROR.
            LoginFragment.this.finishLogin(LoginResult.SSL_AUTHENTICATION_ERROR, null);
        }

        private void printParams() {
            LogUtil.d("#debug#", "LoginWebViewClient.printMember() ------------------------------------------------");
            LogUtil.d("#debug#", "LoginWebViewClient.printMember()  LoginWebViewClient");
            LogUtil.d("#debug#", "LoginWebViewClient.printMember()     #-- mHandler             = " + this.mHandler);
            LogUtil.d("#debug#", "LoginWebViewClient.printMember()     #-- mTimeout             = " + this.mTimeout);
            LogUtil.d("#debug#", "LoginWebViewClient.printMember()     #-- mLoginRequestManager = " + LoginFragment.this.mLoginRequestManager);
            LogUtil.d("#debug#", "LoginWebViewClient.printMember()     #-- mError               = " + this.mError);
            LogUtil.d("#debug#", "LoginWebViewClient.printMember() ------------------------------------------------");
        }
    }
}
