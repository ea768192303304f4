/*
 * Runs a login request handed over by a client app. It reads the request from the launching
 * Intent, or from saved state after recreation, shows a LoginFragment built from those values, and
 * reports the fragment's result to the client's LoginResponse before closing. Each fragment gets a
 * fresh request ID from mRequestID, and onFinishLogin accepts only results that match the current
 * request, so results from replaced fragments are dropped. A new intent that arrives while the
 * screen is open is absorbed as the same request, interrupts the current one, or waits until a
 * running permission step succeeds. OIDC scheme replies and extra OIDC values go through the
 * shared OidcParam object, and a local CANCEL_COMMAND broadcast closes the screen without a
 * callback.
 */
package com.lanretix.android.ast.client.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.BadParcelableException;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanretix.android.ast.R;
import com.lanretix.android.ast.client.LibraryInfo;
import com.lanretix.android.ast.client.LogUtil;
import com.lanretix.android.ast.client.Util;
import com.lanretix.android.ast.client.auLoginManager;
import com.lanretix.android.ast.client.ga.GAManager;
import com.lanretix.android.ast.client.login.oidc.OidcParam;

public class LoginActivity extends AppCompatActivity implements LoginFragment.LoginFragmentListener {
    private static final String FRAGMENT_TAG = "FRAGMENT_TAG";
    /**
     * Callback supplied by the client. It is cleared after the first result is delivered, so no
     * request is answered twice. It is also used to send INTERRUPT_LOGIN when another request
     * takes over.
     */
    private LoginResponse mLoginResponse = null;
    protected String mLoginRequest;
    private String mGaTrackerID;
    private String mParentPackageName;
    private String mAlias;
    protected String mClientPackageName;
    private String mPageID;
    private String mClientAstCoreClientVersion;
    private boolean mSchemeCallingFromSelf = false;
    /**
     * Counts fragment launches. createParamsForFragment pre-increments it, so the newest fragment
     * carries the current value and isInvalidCallback can compare against it. It is restored from
     * saved state but never read from an Intent.
     */
    protected int mRequestID = 0;
    /**
     * Set when an interrupting request arrives during a permission operation. The next successful
     * result then starts the stored request instead of closing the screen.
     */
    private boolean mPendingRequest = false;
    private boolean mSelfParent = false;
    private boolean mEnforceManualLogin = false;
    private boolean mRequestFromScheme = false;
    private String mLoginRequestApiID;
    boolean mOnlyRuntimePermission;
    String mCpId;
    String mAuthTokenType;
    boolean mRefresh;
    String mRequestResolveUrl;
    /**
     * Requested orientation. It is read with portrait as the default and applied after each full
     * parameter load.
     */
    private int mScreenOrientation;
    private Bundle mVerifyCustomerIDRequestParam;
    private String mLoginAuthType;
    private Bundle mLoginFeature;
    /**
     * Tag under which the current fragment was added. getLoginFragment depends on it, so it is
     * saved and restored with the instance state.
     */
    private String mFragmentTag;

    private String oidcExtraParam;
    private String oidcExtraParamRegistrationUrl;
    private String oidcExtraParamRegistrationVal;

    private boolean mPpmViaAgreementRequest = false;

    private BroadcastReceiver mCommandRequestReceiver;
    private BroadcastReceiver mCommandRequestReceiverOidc;

    @Override
    public void onFinishLogin(LoginRequestResult requestResult) {
        LogUtil.d("#debug#", "LoginActivity.onFinishLogin()  finish request.");
        // A null result is treated as a programming error and throws, rather than closing the
        // screen silently.
        if (requestResult == null) {
            throw new IllegalArgumentException();
        }

        requestResult.printParams();

        // 強制結果の場合は、呼び出し元チェックをせずにコールバック情報を処理
        if (requestResult.isEnforce()) {

        } else if (isInvalidCallback(requestResult)) {
            LogUtil.e("#debug#", "LoginActivity.onFinishLogin()  invalid callback.");
            return;
        }

        // With a pending interrupt, a successful result (per canLoginContinue) starts the waiting
        // request in a new fragment and keeps the activity open. Any other result, including a
        // failure while a request is pending, is delivered and closes the screen, so the waiting
        // request is dropped.
        if (mPendingRequest && canLoginContinue(requestResult)) {
            loginContinue();
            mPendingRequest = false;
        } else {
            notifyResult(requestResult);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtil.i("#debug#", "===========================");
        LogUtil.i("#debug#", "   Login operation start.");
        LogUtil.i("#debug#", "===========================");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_astacore_login);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(R.layout.abs_layout);
        }
        init(savedInstanceState);
        // Must come after init, because init is what loads mScreenOrientation from the Intent or
        // the saved state.
        setRequestedOrientation(mScreenOrientation);
    }

    /**
     * Sets up the shared managers, loads the request, and on a fresh start adds the first
     * fragment. After recreation the fragment manager brings back the old fragment by itself, so
     * only the fields are restored. LoginManager always takes the parent package from the
     * launching Intent, even when restoring.
     */
    protected void init(Bundle inState) {
        auLoginManager.init(getApplicationContext());

        try {
            LoginManager.newInstance(getApplicationContext(),
                    LoginHelper.getParam(getIntent(), "loginParentPackageName"));
            GAManager.init(getApplicationContext());
            if (inState != null) {
                setRequestParams(inState);
            } else {
                setRequestParams(getIntent());
                createLoginFragment(createParamsForFragment());
            }
        } catch (BadParcelableException e) {
            // Extras that cannot be unparcelled end the screen at once. Analytics and the cancel
            // receiver are then never set up, which is why unregisterReceiver checks for null.
            LogUtil.e("#debug#", "LoginActivity.init()  ### BadParcelableException ###");
            abortLogin();
            return;
        }

        // Runs on restore as well as on a fresh start.
        startGoogleAnalytics();
        registerReceiver();
    }

    /**
     * Adds the first fragment with a plain commit, which runs during onCreate, before any state
     * can have been saved. If createLoginFragment() returns null, the request ends with
     * UNKNOWN_ERROR. It carries the ID already raised by createParamsForFragment: for example 0
     * becomes 1.
     */
    protected void createLoginFragment(Bundle bundle) {
        LoginFragment fragment = createLoginFragment();

        if (fragment == null) {
            finishLogin(new LoginRequestResult(mClientPackageName, mRequestID, mLoginRequest, LoginResult.UNKNOWN_ERROR, true, null));
            return;
        }

        // The tag comes from the fragment itself. The fragment can only be found by that tag once
        // the asynchronous commit has run.
        mFragmentTag = fragment.getFragmentTag();

        fragment.setArguments(bundle);

        // Fragment開始
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.container, fragment, mFragmentTag);

        transaction.commit();
    }

    // ログイン用のFragmentを返す
    protected LoginFragment createLoginFragment() {
        // Overridable hook for the fragment to show. Both callers treat null as a failure of the
        // request.
        return LoginAuIDFragment.newInstance();
    }

    /**
     * Swaps in a fragment for a follow-up request. It uses replace so the old fragment is removed.
     * It uses commitAllowingStateLoss because it is reached from onNewIntent or from a fragment
     * result, which can come after onSaveInstanceState, where a plain commit would throw.
     */
    protected void createFragment(Bundle bundle) {
        LoginFragment fragment = createLoginFragment();
        if (fragment == null) {
            finishLogin(new LoginRequestResult(
                    mClientPackageName,
                    mRequestID,
                    mLoginRequest,
                    LoginResult.UNKNOWN_ERROR,
                    true,
                    null));
            return;
        }

        mFragmentTag = fragment.getFragmentTag();

        fragment.setArguments(bundle);

        // Fragment開始
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.container, fragment, mFragmentTag);

        transaction.commitAllowingStateLoss();
    }

    /**
     * Builds the fragment arguments from the current fields. The pre-increment gives each call a
     * new ID and leaves the field equal to it: with mRequestID at 2, the fragment gets 3 and the
     * field becomes 3, so a late result carrying 2 fails isInvalidCallback. Orientation, the API
     * ID, the callback and the OIDC extras are not passed here; the OIDC values sit in OidcParam
     * instead.
     */
    private Bundle createParamsForFragment() {
        Bundle bundle = new Bundle();
        bundle.putString("loginRequest", mLoginRequest);
        bundle.putString("loginGaTrackerID", mGaTrackerID);
        bundle.putBoolean("loginRequestOnlyPermission", mOnlyRuntimePermission);
        bundle.putString("aSTCoreArgCpId", mCpId);
        bundle.putString("aSTCoreArgAuthTokenType", mAuthTokenType);
        bundle.putBoolean("aSTCoreArgRefresh", mRefresh);
        bundle.putString("loginParentPackageName", mParentPackageName);
        bundle.putString("loginClientPackageName", mClientPackageName);
        bundle.putBoolean("schemeCallingFromSelf", mSchemeCallingFromSelf);
        bundle.putString("requestResolveURL", mRequestResolveUrl);
        bundle.putInt("loginRequestID", ++mRequestID);
        bundle.putString("loginAlias", mAlias);
        bundle.putBoolean("loginParentSelf", mSelfParent);
        bundle.putBoolean("enforceManualLogin", mEnforceManualLogin);
        bundle.putString("loginPageID", mPageID);
        bundle.putString("astCoreClientVersion", mClientAstCoreClientVersion);
        bundle.putBoolean("loginRequestFromScheme", mRequestFromScheme);
        bundle.putBundle("loginRequestVerifyCustomerIdParam", mVerifyCustomerIDRequestParam);
        bundle.putString("loginAuthType", mLoginAuthType);
        bundle.putBundle("loginFeature", mLoginFeature);

        bundle.putBoolean("ppmViaAgreementRequest", mPpmViaAgreementRequest);

        return bundle;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Fragmentが存在しない場合は処理しない
        if (getLoginFragment() == null) {
            return;
        }

        // The extras are read directly for the comparisons below. The stored fields change only
        // when setRequestParams runs.
        String packageName = intent.getStringExtra("loginClientPackageName");
        String request = intent.getStringExtra("loginRequest");
        boolean loginContinue = intent.getBooleanExtra("loginContinue", false);
        boolean isSchemaFromOidc = intent.getBooleanExtra("isSchemaFromOidc", false);

        // Agreement requests are dropped while a login is showing.
        if (isIgnoreRequest(request)) {
            LogUtil.i("#debug#", "LoginActivity.onNewIntent()  ### Ignore Request ###");
            return;
        }

        // Either name may be missing. A missing client package counts as a different client unless
        // the stored one is missing too.
        if (TextUtils.equals(mClientPackageName, packageName)) {
            // The same-command test is applied in order. A request API ID, when present, is
            // compared with the stored one. Otherwise an OIDC scheme reply is never the same.
            // Requests without parameters are compared with empty cpid and token type and no
            // refresh. All other requests compare the intent's own parameters through the
            // fragment.
            String requestID = intent.getStringExtra("loginRequestApiID");

            boolean isSameCommand;
            if (requestID != null) {
                isSameCommand = requestID.equals(mLoginRequestApiID);
            } else if (isSchemaFromOidc) {
                isSameCommand = false;
            } else if (isLoginRequestWithoutParams(request)) {
                isSameCommand = getLoginFragment().isSameRequest(
                        request,
                        "", // cpid
                        "", // tokenType
                        false // refresh
                );
            } else {
                isSameCommand = getLoginFragment().isSameRequest(
                        request,
                        LoginHelper.getParam(intent, "aSTCoreArgCpId"),
                        LoginHelper.getParam(intent, "aSTCoreArgAuthTokenType"),
                        intent.getBooleanExtra("aSTCoreArgRefresh", false)
                );
            }

            // An OIDC reply is excluded here even when its API ID matched. A repeat of the running
            // request does not restart the fragment. Unless it is a continue signal, it only
            // refreshes the stored fields, including mLoginResponse, so the eventual result goes
            // to the latest caller.
            if (isSameCommand && !isSchemaFromOidc) {
                if (!loginContinue) {
                    try {
                        setRequestParams(intent);
                    } catch (BadParcelableException e) {
                        LogUtil.e("#debug#", "LoginActivity.onNewIntent()  ### BadParcelableException ###");
                        abortLogin();
                        return;
                    }
                }

                LogUtil.i("#debug#", "LoginActivity.onNewIntent()  ### Same Request ###");
                return;
            }
        }

        // Everything from here on replaces the current request.
        LogUtil.i("#debug#", "LoginActivity.onNewIntent()  ### Interrupt Request ###");

        // The old caller gets INTERRUPT_LOGIN only when a different client takes over or a scheme
        // command arrives, and never for an OIDC reply. A client name missing on only one side
        // counts as a different client. This must run before setRequestParams overwrites
        // mLoginResponse and mLoginRequest.
        if (!isSchemaFromOidc && (!TextUtils.equals(mClientPackageName, packageName) || LoginHelper.isSchemeCommand(request))) {
            if (mLoginResponse != null) {
                mLoginResponse.onError(mLoginRequest, LoginResult.INTERRUPT_LOGIN.getCode(), null);
            }
        }

        try {
            // For an OIDC reply this only stores the authorization result in OidcParam and keeps
            // the other fields. Any new fragment below is therefore built from the previous
            // request's values.
            setRequestParams(intent);
        } catch (BadParcelableException e) {
            LogUtil.e("#debug#", "LoginActivity.onNewIntent()  ### BadParcelableException ###");
            abortLogin();
            return;
        }

        setRequestedOrientation(mScreenOrientation);
        // The existing fragment is told about the interrupt before it is possibly replaced.
        getLoginFragment().onInterruptLogin(request);

        boolean onlyPermission = intent.getBooleanExtra("loginRequestOnlyPermission", false);
        // A permission-only request that arrives during a permission operation is absorbed. Its
        // fields are already stored, but no fragment is created and nothing is marked pending.
        if (getLoginFragment().isPermissionOperationInProgress() && onlyPermission) {
            LogUtil.i("#debug#", "LoginActivity.onNewIntent()  ### Permission operation in progress and request is only permission. ###");
            return;
        }

        // During a permission operation the new request waits for onFinishLogin. The running
        // fragment's ID still equals mRequestID, because no new arguments were built.
        // isInvalidCallback skips the client check while pending, so that fragment's result is
        // accepted even though the stored client has changed.
        if (getLoginFragment().isPermissionOperationInProgress()) {
            mPendingRequest = true;
        } else {
            createFragment(createParamsForFragment());
        }
    }

    /**
     * Requests that take no cpid, token type or refresh arguments, so the same-request check
     * compares blank values for them.
     */
    private boolean isLoginRequestWithoutParams(String request) {
        return LoginHelper.isShowSettingMenuRequest(request)
                || LoginHelper.isLoginWithAnotherIdRequest(request)
                || LoginHelper.isPasswordRecoveryFromSchema(request)
                || LoginHelper.isRegisterIdFromSchema(request);
    }

    /**
     * Restores the fields written by onSaveInstanceState, whose keys it must match. Unlike the
     * Intent version, it also restores mRequestID and mFragmentTag, so the rebuilt fragment can be
     * found and its results still match. The OIDC extras are written back into OidcParam so it
     * holds the same values again after recreation.
     */
    private void setRequestParams(Bundle params) {
        mLoginResponse = params.getParcelable("loginResponse");
        mLoginRequest = params.getString("loginRequest");
        mGaTrackerID = params.getString("loginGaTrackerID");
        mParentPackageName = params.getString("loginParentPackageName");
        mClientPackageName = params.getString("loginClientPackageName");
        mSchemeCallingFromSelf = params.getBoolean("schemeCallingFromSelf", false);
        mRequestID = params.getInt("loginRequestID");
        mFragmentTag = params.getString("FRAGMENT_TAG");
        mAlias = params.getString("loginAlias");
        mSelfParent = params.getBoolean("loginParentSelf");
        mEnforceManualLogin = params.getBoolean("enforceManualLogin");
        mLoginRequestApiID = params.getString("loginRequestApiID");
        mOnlyRuntimePermission = params.getBoolean("loginRequestOnlyPermission", false);
        mCpId = params.getString("aSTCoreArgCpId");
        mAuthTokenType = params.getString("aSTCoreArgAuthTokenType");
        mRefresh = params.getBoolean("aSTCoreArgRefresh", false);
        mRequestResolveUrl = params.getString("requestResolveURL");
        mPageID = params.getString("loginPageID");
        mClientAstCoreClientVersion = params.getString("astCoreClientVersion");
        mScreenOrientation = params.getInt("loginScreenOrientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        mRequestFromScheme = params.getBoolean("loginRequestFromScheme", false);
        mVerifyCustomerIDRequestParam = params.getBundle("loginRequestVerifyCustomerIdParam");
        mLoginAuthType = params.getString("loginAuthType");
        mLoginFeature = params.getBundle("loginFeature");

        oidcExtraParam = params.getString("oidcExtraParam");
        OidcParam.getInstance().setOidcExtraParam(oidcExtraParam);
        oidcExtraParamRegistrationUrl = params.getString("oidcExtraParamRegistrationUrl");
        OidcParam.getInstance().setOidcExtraParamRegistrationUrl(oidcExtraParamRegistrationUrl);
        oidcExtraParamRegistrationVal = params.getString("oidcExtraParamRegistrationVal");
        OidcParam.getInstance().setOidcExtraParamRegistrationVal(oidcExtraParamRegistrationVal);

        mPpmViaAgreementRequest = params.getBoolean("ppmViaAgreementRequest");
    }

    /**
     * Whether the last loaded Intent was an OIDC scheme reply. The value is mirrored into
     * OidcParam.
     */
    private boolean mIsSchemeFromOidc = false;

    /**
     * Loads the request from a launching or new Intent. Reading the extras can throw
     * BadParcelableException, which each caller catches and turns into abortLogin. mRequestID and
     * mFragmentTag are never taken from the Intent, so the ID keeps counting across requests.
     */
    private void setRequestParams(Intent intent) {
        mIsSchemeFromOidc = intent.getBooleanExtra("isSchemaFromOidc", false);
        OidcParam.getInstance().setIsSchemaFromOidc(mIsSchemeFromOidc);
        // An OIDC reply carries only the authorization code, state and error description.
        // Returning early keeps every other field from the request that started the flow.
        if (mIsSchemeFromOidc) {
            // OIDCのスキーム応答の場合は認可結果のみ設定する
            OidcParam.getInstance().setSchemeParamFor13i(
                    LoginHelper.getParam(intent, "loginOidcAuthzAuResCode"),
                    LoginHelper.getParam(intent, "loginOidcAuthzAuResState"),
                    LoginHelper.getParam(intent, "loginOidcResErrorDescription"));
            return;
        }

        mLoginResponse = intent.getParcelableExtra("loginResponse");
        mLoginRequest = LoginHelper.getParam(intent, "loginRequest");
        mGaTrackerID = LoginHelper.getParam(intent, "loginGaTrackerID");
        mParentPackageName = LoginHelper.getParam(intent, "loginParentPackageName");
        mClientPackageName = LoginHelper.getParam(intent, "loginClientPackageName");
        mSchemeCallingFromSelf = intent.getBooleanExtra("schemeCallingFromSelf", false);
        mAlias = LoginHelper.getParam(intent, "loginAlias");
        mSelfParent = intent.getBooleanExtra("loginParentSelf", false);
        mEnforceManualLogin = intent.getBooleanExtra("enforceManualLogin", false);
        mLoginRequestApiID = LoginHelper.getParam(intent, "loginRequestApiID");
        mOnlyRuntimePermission = intent.getBooleanExtra("loginRequestOnlyPermission", false);
        mCpId = LoginHelper.getParam(intent, "aSTCoreArgCpId");
        mAuthTokenType = LoginHelper.getParam(intent, "aSTCoreArgAuthTokenType");
        mRefresh = intent.getBooleanExtra("aSTCoreArgRefresh", false);
        mRequestResolveUrl = intent.getStringExtra("requestResolveURL");
        mPageID = LoginHelper.getParam(intent, "loginPageID");
        mClientAstCoreClientVersion = LoginHelper.getParam(intent, "astCoreClientVersion");
        mScreenOrientation = intent.getIntExtra("loginScreenOrientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        mRequestFromScheme = intent.getBooleanExtra("loginRequestFromScheme", false);
        mVerifyCustomerIDRequestParam = intent.getBundleExtra("loginRequestVerifyCustomerIdParam");
        mLoginAuthType = intent.getStringExtra("loginAuthType");
        mLoginFeature = intent.getBundleExtra("loginFeature");

        oidcExtraParam = intent.getStringExtra("oidcExtraParam");
        OidcParam.getInstance().setOidcExtraParam(oidcExtraParam);
        oidcExtraParamRegistrationUrl = intent.getStringExtra("oidcExtraParamRegistrationUrl");
        OidcParam.getInstance().setOidcExtraParamRegistrationUrl(oidcExtraParamRegistrationUrl);
        oidcExtraParamRegistrationVal = intent.getStringExtra("oidcExtraParamRegistrationVal");
        OidcParam.getInstance().setOidcExtraParamRegistrationVal(oidcExtraParamRegistrationVal);

        mPpmViaAgreementRequest = intent.getBooleanExtra("ppmViaAgreementRequest", false);
    }

    private void notifyResult(LoginRequestResult requestResult) {
        finishLogin(requestResult);
    }

    /**
     * Closes the screen without sending a result. For a scheme command that did not come from this
     * app, the task is first moved back so the calling app returns to the front. On API 21 and
     * later finishAndRemoveTask also drops the task from recents; older versions only finish.
     * Removing the receiver here stops later cancel broadcasts from reaching this activity.
     */
    private void finishLogin() {
        if (LoginHelper.isSchemeCommand(mLoginRequest) && !mSchemeCallingFromSelf) {
            // スキーム呼び出しの場合、タスクを背面に移して呼び出し元に制御を戻す
            moveTaskToBack(true);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            finishAndRemoveTask();
        } else {
            finish();
        }
        unregisterReceiver();
    }

    /**
     * The callback and the client wake-up run before the screen closes. The analytics end event
     * still reads mLoginRequest, which finishing leaves unchanged.
     */
    void finishLogin(LoginRequestResult requestResult) {
        doCallback(requestResult);
        finishLogin();
        endGoogleAnalytics(requestResult.getLoginResult());
    }

    /**
     * Success is reported for SUCCESS, AST_CORE_OK and GRANT_PERMISSION, and for a user cancel on
     * a settings-menu or ID-registration request. Every other result goes to onError with its
     * code.
     */
    private void doCallback(LoginRequestResult requestResult) {
        if (mLoginResponse != null) {
            Bundle extraData;
            if (requestResult.getInfo() != null) {
                extraData = requestResult.getInfo();
            } else {
                extraData = new Bundle();
            }
            // The library version is written into the result's own info bundle, replacing any
            // value under that key.
            extraData.putString("astCoreClientVersion", LibraryInfo.getAstCoreClientVersion(getApplicationContext()));

            if (isSuccessFinish(requestResult) || isUserCancelOnShowSettingMenu(requestResult) || isUserCancelOnRegisterId(requestResult)) {
                // ユーザーキャンセルを成功として通知する
                mLoginResponse.onSuccess(requestResult.getLoginRequest(), extraData);
            } else {
                mLoginResponse.onError(requestResult.getLoginRequest(), requestResult.getLoginResult().getCode(), extraData);
            }
        }
        // After this, a second result or a later interrupt no longer reaches the client.
        mLoginResponse = null;

        // Runs even when there was no callback to call.
        wakeUpClient();
    }

    /**
     * Starts BackToChildActivity by explicit class name inside the client package. Any
     * RuntimeException from the start, such as the activity not being found, is swallowed so that
     * closing still goes ahead.
     */
    void wakeUpClient() { // package private
        if (!needsWakeUpClient()) {
            return;
        }

        Intent intent = new Intent();
        intent.setClassName(mClientPackageName, BackToChildActivity.class.getName());
        try {
            startActivity(intent);
        } catch (RuntimeException e) {
            // do nothing
        }
    }

    /**
     * No wake-up for scheme-driven requests, or when the client package is null or empty, since no
     * explicit target can then be named.
     */
    protected boolean needsWakeUpClient() {
        if (LoginHelper.isSchemeCommand(mLoginRequest) || mRequestFromScheme) {
            return false;
        }
        if (mClientPackageName == null || mClientPackageName.isEmpty()) {
            return false;
        }
        return true;
    }

    private boolean isUserCancelOnShowSettingMenu(LoginRequestResult requestResult) {
        return LoginHelper.isShowSettingMenuRequest(requestResult.getLoginRequest()) && requestResult.getLoginResult().equals(LoginResult.USER_CANCEL);
    }

    private boolean isUserCancelOnRegisterId(LoginRequestResult requestResult) {
        return LoginHelper.isRegisterIdRequest(requestResult.getLoginRequest()) && requestResult.getLoginResult().equals(LoginResult.USER_CANCEL);
    }

    /**
     * The three codes counted as a finished success. This also decides whether a pending request
     * may continue.
     */
    private boolean isSuccessFinish(LoginRequestResult requestResult) {
        return requestResult.getLoginResult().equals(LoginResult.SUCCESS) ||
                requestResult.getLoginResult().equals(LoginResult.AST_CORE_OK) ||
                requestResult.getLoginResult().equals(LoginResult.GRANT_PERMISSION);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("loginResponse", mLoginResponse);
        outState.putString("loginRequest", mLoginRequest);
        outState.putString("loginGaTrackerID", mGaTrackerID);
        outState.putString("loginParentPackageName", mParentPackageName);
        outState.putString("loginClientPackageName", mClientPackageName);
        outState.putBoolean("schemeCallingFromSelf", mSchemeCallingFromSelf);
        outState.putInt("loginRequestID", mRequestID);
        outState.putString("FRAGMENT_TAG", mFragmentTag);
        outState.putString("loginAlias", mAlias);
        outState.putString("loginRequestApiID", mLoginRequestApiID);
        outState.putBoolean("loginParentSelf", mSelfParent);
        outState.putBoolean("enforceManualLogin", mEnforceManualLogin);
        outState.putString("loginPageID", mPageID);
        outState.putBoolean("loginRequestOnlyPermission", mOnlyRuntimePermission);
        outState.putString("aSTCoreArgCpId", mCpId);
        outState.putString("aSTCoreArgAuthTokenType", mAuthTokenType);
        outState.putBoolean("aSTCoreArgRefresh", mRefresh);
        outState.putString("requestResolveURL", mRequestResolveUrl);
        outState.putString("astCoreClientVersion", mClientAstCoreClientVersion);
        outState.putInt("loginScreenOrientation", mScreenOrientation);
        outState.putBoolean("loginRequestFromScheme", mRequestFromScheme);
        outState.putBundle("loginRequestVerifyCustomerIdParam", mVerifyCustomerIDRequestParam);
        outState.putString("loginAuthType", mLoginAuthType);
        outState.putBundle("loginFeature", mLoginFeature);

        outState.putString("oidcExtraParam", oidcExtraParam);
        outState.putString("oidcExtraParamRegistrationUrl", oidcExtraParamRegistrationUrl);
        outState.putString("oidcExtraParamRegistrationVal", oidcExtraParamRegistrationVal);

        outState.putBoolean("ppmViaAgreementRequest", mPpmViaAgreementRequest);
    }

    /**
     * Only the settings-menu and password-recovery scheme requests send a start event. Any other
     * request, or a null one, sends nothing.
     */
    private void startGoogleAnalytics() {
        if (mLoginRequest == null) {
            return;
        }

        switch (mLoginRequest) {
            case "showSettingMenuFromScheme":
                GAManager.getInstance().sendApiStartEvent(mGaTrackerID, "showSettingMenuFromScheme", getApplicationContext());
                break;
            case "passwordRecoveryFromScheme":
                GAManager.getInstance().sendApiStartEvent(mGaTrackerID, "passwordRecoveryFromScheme", getApplicationContext());
                break;
        }
    }

    /**
     * Mirrors startGoogleAnalytics for the end event, passing a string that
     * Util.getErrorForGAEasyLogin makes from the result code.
     */
    private void endGoogleAnalytics(LoginResult loginResult) {
        if (mLoginRequest == null) {
            return;
        }

        String errorStr = Util.getErrorForGAEasyLogin(loginResult.getCode());
        switch (mLoginRequest) {
            case "showSettingMenuFromScheme":
                GAManager.getInstance().sendApiEndEvent(mGaTrackerID, "showSettingMenuFromScheme", errorStr);
                break;
            case "passwordRecoveryFromScheme":
                GAManager.getInstance().sendApiEndEvent(mGaTrackerID, "passwordRecoveryFromScheme", errorStr);
                break;
        }
    }

    /**
     * Example: with mRequestID 4 and stored client A, a result (A, 4) passes and (A, 3) from a
     * replaced fragment is rejected. (B, 4) is rejected unless a request is pending.
     */
    private boolean isInvalidCallback(LoginRequestResult requestResult) {
        // クライアントとリクエストIDが現在の要求と一致しない場合は無効（保留中の要求がある場合はリクエストIDのみ照合）
        return !((mPendingRequest || requestResult.getClient().equals(mClientPackageName)) && requestResult.getRequestID() == mRequestID);
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // 戻るキーはFragmentのキャンセル処理に渡す
            return getLoginFragment() != null && getLoginFragment().onUserCancel();
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A second unregister after finishLogin has already done one is harmless, because
        // LocalBroadcastManager ignores a receiver it no longer holds.
        unregisterReceiver();
    }

    // 起動、継続できないときにログイン画面を終了する
    private void abortLogin() {
        // No result is sent to mLoginResponse and no analytics end event is recorded; the screen
        // just closes.
        finishLogin();
    }

    /**
     * Closes the screen when a local CANCEL_COMMAND broadcast arrives. Other actions are ignored.
     */
    private class CommandRequestReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null && intent.getAction().equals("intent.action.CANCEL_COMMAND")) {
                abortLogin();
            }
        }
    }

    protected void registerReceiver() {
        // Registered with the app-local LocalBroadcastManager, so only broadcasts sent within this
        // process can reach it.
        mCommandRequestReceiver = new CommandRequestReceiver();

        LocalBroadcastManager.getInstance(this).registerReceiver(
                mCommandRequestReceiver,
                new IntentFilter("intent.action.CANCEL_COMMAND"));
    }

    protected void unregisterReceiver() {
        if (mCommandRequestReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mCommandRequestReceiver);
        }
    }

    protected LoginFragment getLoginFragment() {
        // Finds the fragment by the stored tag. It returns null until the add transaction has
        // executed.
        return (LoginFragment) getSupportFragmentManager().findFragmentByTag(mFragmentTag);
    }

    private boolean isIgnoreRequest(String request) {
        return LoginHelper.isAgreementRequest(request);
    }

    /**
     * Starts the pending request in a replacing fragment. The fragment is built from the fields
     * stored when that request arrived and gets a new request ID.
     */
    private void loginContinue() {
        createFragment(createParamsForFragment());
    }

    private boolean canLoginContinue(LoginRequestResult result) {
        return isSuccessFinish(result);
    }

    @SuppressWarnings("unused")
    public void printParams() {
        LogUtil.d("#debug#", " ------------------------------------------------");
        LogUtil.d("#debug#", "  LoginActivity");
        LogUtil.d("#debug#", "     #-- mLoginResponse              = " + mLoginResponse);
        LogUtil.d("#debug#", "     #-- mLoginRequest               = " + mLoginRequest);
        LogUtil.d("#debug#", "     #-- mGaTrackerID                = " + mGaTrackerID);
        LogUtil.d("#debug#", "     #-- mParentPackageName          = " + mParentPackageName);
        LogUtil.d("#debug#", "     #-- mClientPackageName          = " + mClientPackageName);
        LogUtil.d("#debug#", "     #-- mSchemeCallingFromSelf      = " + mSchemeCallingFromSelf);
        LogUtil.d("#debug#", "     #-- mRequestID                  = " + mRequestID);
        LogUtil.d("#debug#", "     #-- mEnforceManualLogin         = " + mEnforceManualLogin);
        LogUtil.d("#debug#", "     #-- mClientAstCoreClientVersion = " + mClientAstCoreClientVersion);
        LogUtil.d("#debug#", "     #-- mScreenOrientation          = " + mScreenOrientation);
        LogUtil.d("#debug#", " ------------------------------------------------");
    }
}
