/*
 * Login fragment that handles agreement and resolveURL requests itself and hands every other
 * request to the base fragment. While the agreement screen is open, it keeps a snapshot of the
 * core login state. On each resume it compares that snapshot with the current state, reloading the
 * page after a login change or closing as a user cancel after a logout. Auth-token requests for
 * the agreement scheme pick a cpid by build mode and end in finishLogin through their callbacks.
 */
package com.lanretix.android.ast.client.login;

import android.os.Bundle;

import com.lanretix.android.ast.ASTaCore.aSTCoreResult;
import com.lanretix.android.ast.ASTaCore.aSTLoginInfo;
import com.lanretix.android.ast.client.LogUtil;

import java.util.HashMap;
import java.util.Map;

public class LoginMyRequestFragment extends LoginAuIDFragment {

    private static final String LOGIN_MY_REQUEST_FRAGMENT = "LOGIN_MY_REQUEST_FRAGMENT";
    /**
     * Baseline login state, taken when the agreement screen opens and replaced after each handled
     * change. While it is null, no comparison is made on resume.
     */
    private LoginStateManager mLoginStateManager;

    public static LoginMyRequestFragment newInstance() {
        return new LoginMyRequestFragment();
    }

    @Override
    protected void showAgreementScreen() {
        super.showAgreementScreen();
        setupLoginState();
    }

    @Override
    protected void startLogin() {
        // The state is marked busy before dispatch, so it is set even when a branch finishes at
        // once.
        mLoginState = LoginState.OPERATION_IN_PROGRESS;

        switch (mLoginRequest) {
            case "agreement":
            case "agreementFromScheme":
                showAgreementScreen();
                break;
            case "resolveURL":
                // A parent package with denied runtime permissions ends with NEEDS_PERMISSION
                // instead of resolving the URL.
                if ((LoginHelper.isParent(getApplicationContext(), getPackageName())) && LoginManager.isDeniedRuntimePermissions(getApplicationContext())) {
                    finishLogin(LoginResult.NEEDS_PERMISSION, null);
                } else {
                    requestResolveURL();
                }
                break;
            default:
                super.startLogin();
                break;
        }
    }

    private void setupLoginState() {
        if (mLoginRequest == null) return;

        aSTLoginInfo loginInfo = new aSTLoginInfo();
        aSTCoreResult result = LoginManager.getInstance().getLoginState(getApplicationContext(), loginInfo);
        // A failed state read ends the login with that core result and the Bundle built by
        // createResultInfo.
        if (result.getCode() != aSTCoreResult.CODE_OK) {
            finishLogin(result, LoginHelper.createResultInfo(result));
            return;
        }

        mLoginStateManager = new LoginStateManager(loginInfo);
    }

    private void updateShowingID() {
        if (mLoginStateManager == null) return;

        aSTLoginInfo loginInfo = new aSTLoginInfo();
        aSTCoreResult result = LoginManager.getInstance().getLoginState(getApplicationContext(), loginInfo);
        if (result.getCode() != aSTCoreResult.CODE_OK) {
            finishLogin(result, LoginHelper.createResultInfo(result));
            return;
        }
        LoginManager.printASTLoginInfo(loginInfo);

        try {
            // Nothing is compared until the login date moves, so a resume with an unchanged state
            // does no work.
            if (mLoginStateManager.isChangedLoginDate(loginInfo.getLoginDate())) {
                LoginStateManager.LoginStateChange loginStateChange = mLoginStateManager.getLoginStateChange(loginInfo);
                LogUtil.i("#debug#", "LoginMyRequestFragment.updateShowingID()"
                        + "  Login State = " + loginStateChange);

                switch (loginStateChange) {
                    case LOGOUT_TO_LOGIN:
                    case LOGIN_TO_LOGIN_CHANGED:
                        // The page is reloaded only when the name changed. The baseline is renewed
                        // for every login change, so the same change is not handled twice.
                        if (mLoginStateManager.isChangedName(loginInfo)) {
                            // ASTaCore のログイン状態に合わせて表示を更新する。
                            setNativeAPIRequestParamsForLoginInfo(loginInfo);
                            String  loginPage   = mLoginType.getLoginPage(mLoginRequest);
                            String  fullUrl     = getFullPathUrl(loginPage);
                            loadLoginPage(fullUrl);
                        }
                        mLoginStateManager = new LoginStateManager(loginInfo);
                        break;

                    case LOGIN_TO_LOGOUT:
                        finishLogin(LoginResult.USER_CANCEL, null);
                        break;

                    default:
                        break;
                }
            }
        } catch (IllegalStateException e) {
            // An IllegalStateException from the state comparison ends the login as
            // ILLEGAL_STATE_FUNCTION_CALL.
            finishLogin(LoginResult.ILLEGAL_STATE_FUNCTION_CALL, null);
        }
    }


    @Override
    public void getAuthToken() {
        aSTCoreResult result;
        // Only the scheme form of the agreement uses the scheme token path; all other requests use
        // the base doGetAuthToken.
        if (LoginHelper.isAgreementFromSchema(mLoginRequest)) {
            result = doGetAuthTokenForSchema();
        } else {
            result = doGetAuthToken();
        }

        LogUtil.d("#debug#", "LoginMyRequestFragment.getAuthToken()  #-- doGetAuthToken() = " + result);

        // An OK result means the request started and a callback will finish the login. Only
        // immediate failures end it here.
        if (result.getCode() != aSTCoreResult.CODE_OK) {
            // 5: パーミッション未許可
            if (result.getCode() == aSTCoreResult.CODE_NO_PERMISSION) {
                finishLogin(LoginResult.NEEDS_PERMISSION, null);
            } else {
                finishLogin(result, LoginHelper.createResultInfo(result));
            }
        }
    }

    private aSTCoreResult doGetAuthTokenForSchema() {
        final String RELEASE_CPID    = "YOUR_RELEASE_CPID";
        final String TEST_K1_CPID    = "YOUR_TEST_K1_CPID";
        final String OPEN_K3_CPID    = "YOUR_TEST_K3_CPID";

        Map<String, String> cpids = new HashMap<String, String>();
        cpids.put("release",  RELEASE_CPID);
        cpids.put("test_k1",  TEST_K1_CPID);
        cpids.put("test_k3",  OPEN_K3_CPID);

        String buildMode = LoginManager.getBuildMode(getApplicationContext());
        // Without a build mode, no request is made and UNKNOWN_ERROR is returned, which
        // getAuthToken turns into a finish with result info.
        if (buildMode == null) return aSTCoreResult.UNKNOWN_ERROR;

        LoginManager.AuthTokenRequestParam param = new LoginManager.AuthTokenRequestParam();

        param.context        = getApplicationContext();

        param.refresh        = true;
        param.authTokenType  = "auone_url";
        param.cpid           = cpids.get(buildMode);
        param.viaView        = true;

        param.callback = new LoginManager.AuthTokenCallback() {
            @Override
            public void onResult(aSTCoreResult aSTCoreResult, String authToken, String authTokenStandby, boolean refresh) {
                LogUtil.d("#debug#", "LoginFragment.doGetAuthTokenForSchema() onResult()" +
                                "  #-- result = " + aSTCoreResult);

                // The parameter has the same name as its type, so aSTCoreResult.CODE_OK here is
                // read through the parameter but still refers to the static constant.
                if (aSTCoreResult.getCode() == aSTCoreResult.CODE_OK) {
                    finishLogin(LoginResult.SUCCESS, null);
                } else {
                    finishLogin(aSTCoreResult, LoginHelper.createResultInfo(aSTCoreResult));
                }
            }

            @Override
            public void onError(LoginResult result, Bundle info) {
                LogUtil.e("#debug#", "LoginFragment.doGetAuthTokenForSchema() onError()" +
                        "  #-- result = " + result);
                LogUtil.e("#debug#", "LoginFragment.doGetAuthTokenForSchema() onError()" +
                                "  #-- info   = " + info);

                finishLogin(result, info);
            }

            @Override
            public void onNeedsSecondaryAction(String nextRequest, Bundle extras) {
                LogUtil.e("#debug#", "LoginFragment.doGetAuthTokenForSchema() onNeedsSecondaryAction()" +
                                "  #-- action = " + nextRequest);
                doGetAuthTokenSecondaryAction(nextRequest, extras);
            }
        };

        return LoginManager.getInstance().getAuthToken(mClientPackageName, mSelfParent, param);
    }

    @Override
    protected void doGetAuthTokenSecondaryAction(String request, Bundle extras) {
        // For resolveURL, the URL is read from extras under requestResolveURL, so this branch
        // needs extras to be present.
        if (LoginHelper.isResolveUrlRequest(request)) {
            // 渡された URL で resolveURL を要求する。
            String userChoiceUrl = extras.getString("requestResolveURL");
            requestResolveURL(userChoiceUrl);
        } else {
            // リクエスト元へ次の要求を付けて処理結果を返却する
            if (extras == null) {
                extras = new Bundle();
            }
            // The next request name travels back under loginNextRequest together with SUCCESS, so
            // the caller can run it.
            extras.putString("loginNextRequest", request);
            finishLogin(LoginResult.SUCCESS, extras);
        }
    }

    @Override
    public void loadLoginWithAnotherId(String serverUrl) {
        // The other-ID page is not loaded here; the server URL is handed back under
        // loginNextRequest with SUCCESS instead.
        Bundle result = new Bundle();
        result.putString("loginNextRequest", serverUrl);
        finishLogin(LoginResult.SUCCESS, result);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the plain agreement request refreshes on resume; agreementFromScheme does not.
        if (LoginHelper.isAgreementRequest(mLoginRequest)) {
            updateShowingID();
        }
    }

    @Override
    String getFragmentTag() {
        return LOGIN_MY_REQUEST_FRAGMENT;
    }
}
