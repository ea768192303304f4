package com.lanretix.android.ast.client.scheme;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;

import com.lanretix.android.ast.ASTaCore.aSTCore;
import com.lanretix.android.ast.ASTaCore.aSTCoreResult;
import com.lanretix.android.ast.ASTaCore.aSTLoginInfo;
import com.lanretix.android.ast.ILoginResponse;
import com.lanretix.android.ast.client.LogUtil;
import com.lanretix.android.ast.client.UserAgent;
import com.lanretix.android.ast.client.Util;
import com.lanretix.android.ast.client.login.LoginActivity;
import com.lanretix.android.ast.client.login.LoginManager;
import com.lanretix.android.ast.client.login.LoginMyRequestActivity;
import com.lanretix.android.ast.client.login.LoginResponse;

import java.util.Collections;
import java.util.Map;

/**
 * Entry point for a VIEW link with host "application.start". It routes to password recovery, the
 * agreement flow or the auth-token flow, then always exits right away.
 */
public class AuIdSettingAndPasswordChangeSchemeActivity extends Activity{

    private static final String LOGIN_AGREEMENT_REQUEST 		= "agreementFromScheme";
    private static final String LOGIN_GET_AUTH_TOKEN_REQUEST   	= "getAuthTokenFromScheme";
    private static final String LOGIN_PASSWORD_RECOVERY_REQUEST = "passwordRecoveryFromScheme";

    private static final String LOGIN_PARENT_PACKAGE_NAME     	= "loginParentPackageName";
    private static final String LOGIN_CLIENT_PACKAGE_NAME     	= "loginClientPackageName";
    private static final String LOGIN_GOOGLEANALYTICS_TRACKER_ID 	 = "loginGaTrackerID";
    private static final String SCHEME_CALLING_FROM_SELF = "schemeCallingFromSelf";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before isLogin(), which reads LoginManager.getInstance(). It also runs ahead of
        // validation, so rejected links still create the instance.
        LoginManager.newInstance(getApplicationContext(), getPackageName());

        Intent intent = getIntent();
        if (isParametersValid(intent) == false) {
            LogUtil.d("#debugScheme", "AuIdSettingAndPasswordChangeSchemeActivity parameter error");
            exit();
            return;
        }
        UserAgent.init(getApplicationContext());
        UserAgent.getUA("");

        Uri uri = intent.getData();
        String scheme = uri.getScheme();
        // The map may be null or empty here, because validation lets a missing query through.
        Map<String, String> parameterMap  = SchemeUtil.getParameter(uri.getQuery());

        LogUtil.d("#debugScheme", "AuIdSettingAndPasswordChangeSchemeActivity uri=" + uri.toString());

        // via=reminder wins over login state, so password recovery opens whether or not the user
        // is logged in.
        if(isPasswordChange(parameterMap)) {
            UserAgent.getUA("reminder");
            launchPasswordRecovery();
        } else {
            LogUtil.d("#debugScheme", "AuIdSettingAndPasswordChangeSchemeActivity oldScheme=" + scheme);
            if(isLogin()) {
                launchAgreement();
            } else {
                launchGetAuthToken();
            }
        }

        // Each launch path only calls startActivity and returns, so this activity never waits for
        // the login screen.
        exit();
    }
    private void launchAgreement() {
        LogUtil.d("#debugScheme", "AuIdSettingAndPasswordChangeSchemeActivity.launchAgreement");

        // 次のリクエストが返された場合はそれを続けて実行する
        ILoginResponse.Stub  loginResultCallback = new ILoginResponse.Stub() {
            @Override
            public void onSuccess(String loginRequest, Bundle result) throws RemoteException {
                LogUtil.d("#debugScheme", "AuIdSettingAndPasswordChangeSchemeActivity.launchAgreement onSuccess() loginRequest="
                        + loginRequest + " result=" + result);
                // Only a non-empty loginNextRequest is chained. It is routed like any other
                // request, so any value other than the agreement request opens LoginActivity.
                String loginNextRequest = result.getString("loginNextRequest");
                if (Util.isStringValid(loginNextRequest) == true) {
                    doLoginWithUserOperation(null, loginNextRequest);
                }
            }
            @Override
            public void onError(String loginRequest, int errorCode, Bundle error) throws RemoteException {
                LogUtil.d("#debugScheme", "AuIdSettingAndPasswordChangeSchemeActivity.launchAgreement onError() loginRequest="
                        + loginRequest + " errorCode=" + errorCode);
            }
        };

        //ログイン規約同意処理を実行
        Intent performActionIntent = new Intent();
        performActionIntent.putExtra("loginResponse", new LoginResponse(loginResultCallback));
        // Only this path attaches a response callback. The other requests start with a fresh
        // Intent and nothing comes back.
        doLoginWithUserOperation(performActionIntent, LOGIN_AGREEMENT_REQUEST);
    }
    private void launchGetAuthToken() {
        LogUtil.d("#debugScheme", "AuIdSettingAndPasswordChangeSchemeActivity.launchGetAuthToken");
        doLoginWithUserOperation(null, LOGIN_GET_AUTH_TOKEN_REQUEST);
    }
    private void launchPasswordRecovery() {
        LogUtil.d("#debugScheme", "AuIdSettingAndPasswordChangeSchemeActivity.launchPasswordRecovery");
        doLoginWithUserOperation(null, LOGIN_PASSWORD_RECOVERY_REQUEST);
    }
    private void doLoginWithUserOperation(Intent intent, String request) {
        // A null intent becomes a bare Intent, so callers without extras can pass null.
        if(intent == null){
            intent = new Intent();
        }
        setCommonParamInIntent(intent);
        String className = getRequestActivityName(request);
        intent.setClassName(getPackageName(), className);
        intent.putExtra("loginRequest", request);
        intent.putExtra("loginRequestFromScheme", true);
        startActivity(intent);
    }
    private String getRequestActivityName(String request) {

        String className = null;
        // The switch throws on null. Callers pass either a constant or a string already checked by
        // Util.isStringValid.
        switch (request) {
            case LOGIN_AGREEMENT_REQUEST:
                className = LoginMyRequestActivity.class.getName();
                break;
            default:
                className = LoginActivity.class.getName();
                break;
        }
        return className;
    }
    private void setCommonParamInIntent(Intent intent) {
        // Parent and client are both this app's own package.
        intent.putExtra(LOGIN_PARENT_PACKAGE_NAME, getPackageName());
        intent.putExtra(LOGIN_CLIENT_PACKAGE_NAME, getPackageName());
        intent.putExtra(LOGIN_GOOGLEANALYTICS_TRACKER_ID, "");
        intent.putExtra(SCHEME_CALLING_FROM_SELF, isCallingFromSelf());
    }
    private void exit() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            LogUtil.d("#debugScheme", "AuIdSettingAndPasswordChangeSchemeActivity.exit >= LOLLIPOP finishAndRemoveTask");
            // On API 21 and up the whole task is removed, so the link's task does not remain in
            // recents.
            finishAndRemoveTask();
        } else {
            LogUtil.d("#debugScheme", "AuIdSettingAndPasswordChangeSchemeActivity.exit < LOLLIPOP finish");
            finish();
        }
    }
    private boolean isParametersValid(Intent intent) {

        // ACTION_VIEWしか許容しない
        if (Intent.ACTION_VIEW.equals(intent.getAction()) == false) {
            return false;
        }

        // データを取得
        Uri uri = intent.getData();
        if (uri == null) {
            return false;
        }

        // schemeが正しいか
        String scheme = uri.getScheme();
        if (SchemeUtil.isSchemeValid(scheme) == false) {
            return false;
        }

        // host（パス）が正しいか
        String host = uri.getHost();
        if (isHostValid(host) == false) {
            return false;
        }

        // 必須パラメータの有無を確認する
        Map<String, String> parameterMap  = SchemeUtil.getParameter(uri.getQuery());
        // With no query at all the link is accepted without the mandatory-parameter check.
        if (parameterMap != null && parameterMap.size() != 0) {
            return SchemeUtil.isMandatoryParametersSet(scheme, host, parameterMap);
        } else {
            return true;
        }
    }
    private boolean isHostValid(String host) {

        // hostが正しいか
        if (host == null) {
            return false;
        }

        // hostが一致するか
        boolean result = false;
        switch (host) {
            case "application.start":
                result = true;
                break;
            default:
                result = false;
                break;
        }

        return result;
    }
    private boolean isCallingFromSelf() {

        // This is non-null only when the activity was started for a result. Otherwise "" is
        // compared and the result is false.
        ComponentName callingActivity = getCallingActivity();
        String callingPackageName = "";
        if (callingActivity != null) {
            callingPackageName = callingActivity.getPackageName();
        }
        String ownPackageName = getPackageName();

        LogUtil.d("#debugScheme", "AuIdSettingAndPasswordChangeSchemeActivity.isCallingFromSelf callingPackageName=" + callingPackageName + " ownPackageName=" + ownPackageName);

        return ownPackageName.equals(callingPackageName);
    }

    private boolean isPasswordChange(Map<String, String> parameterMap) {
        //パスワード変更なのか？
        if(parameterMap == null) return false;

        String via = parameterMap.get("via");
        if(via == null) return false;

        return via.equals("reminder");
    }

    private boolean isLogin() {
        String packageName = getPackageName();
        aSTLoginInfo loginInfo = new aSTLoginInfo();

        LoginManager loginManager = LoginManager.getInstance();

        // Any code other than 0 counts as failure. Every failure branch below returns false, which
        // sends the user to the auth-token flow.
        if(loginManager.doInitAsParent(getApplicationContext(), packageName, loginInfo, false).getCode() != aSTCoreResult.CODE_OK) {
            LogUtil.d("#debugScheme", "AuIdSettingAndPasswordChangeSchemeActivity.isLogin doInitAsParent failed");
            return false;
        } else{

            aSTCore core = loginManager.getASTCore();
            if(core == null) {
                LogUtil.d("#debugScheme", "AuIdSettingAndPasswordChangeSchemeActivity.isLogin core==null");
                return false;
            }

            // The login state is asked only for this app's own package.
            aSTCoreResult result = core.getLoginState(Collections.singletonList(packageName), loginInfo);
            if(result != aSTCoreResult.OK) {
                LogUtil.d("#debugScheme", "AuIdSettingAndPasswordChangeSchemeActivity.isLogin core.getLoginState result=" + result.getCode());
                return false;
            }
            return SchemeUtil.isLogin(loginInfo.getLoginState());
        }
    }
}
