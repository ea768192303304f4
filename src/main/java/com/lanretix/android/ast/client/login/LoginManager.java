/*
 * Keeps one process-wide aSTCore behind a singleton and uses it to run login setup, ID-attribute
 * lookups and auth-token requests, for either the parent package or a child app. newInstance must
 * run first: it stores the parent package name and builds the core, and getInstance returns null
 * until then. Each request first initializes the core as parent or as child, then asks the core
 * and routes the outcome to a one-shot wrapper held in mLoginInitCallback or
 * mLoginAuthTokenCallback. Server detail codes are turned into named secondary-action strings,
 * which the caller receives or which are forwarded to the parent's login activity. Static helpers
 * format results and login data for debug logs.
 */
package com.lanretix.android.ast.client.login;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.os.UserHandle;
import android.os.UserManager;
import android.webkit.WebView;

import com.lanretix.android.ast.ASTaCore.aSTCore;
import com.lanretix.android.ast.ASTaCore.aSTCoreException;
import com.lanretix.android.ast.ASTaCore.aSTCoreInfo;
import com.lanretix.android.ast.ASTaCore.aSTCoreResult;
import com.lanretix.android.ast.ASTaCore.aSTLoginInfo;
import com.lanretix.android.ast.ASTaCore.interfaces.IDAttributeCallback;
import com.lanretix.android.ast.ASTaCore.interfaces.authTokenCallback;
import com.lanretix.android.ast.ASTaCore.interfaces.authTokenWebViewCallback;
import com.lanretix.android.ast.ILoginResponse;
import com.lanretix.android.ast.client.ASTCoreOptionalFeature;
import com.lanretix.android.ast.client.LogUtil;
import com.lanretix.android.ast.client.UserAgent;
import com.lanretix.android.ast.client.Util;
import com.lanretix.android.ast.client.auLoginManager;
import com.lanretix.android.ast.client.common.MobileNetworkOperatorSimInfo;
import com.lanretix.android.ast.client.common.PermissionUtil;
import com.lanretix.android.ast.client.login.callback.LoginAuthTokenCallback;
import com.lanretix.android.ast.client.login.callback.LoginInitCallback;
import com.lanretix.android.ast.client.login.logintype.LoginAu;
import com.lanretix.android.ast.client.login.logintype.LoginOther;
import com.lanretix.android.ast.client.login.logintype.LoginType;
import com.lanretix.android.ast.client.login.oidc.OidcParam;
import com.lanretix.android.ast.client.loginstatus.auIdAliasName;
import com.lanretix.android.ast.client.nativeapirequest.NativeAPIRequestJsResultCode;
import com.lanretix.android.ast.client.nativeapirequest.NativeAPIRequestResultHelper;
import com.lanretix.android.ast.client.role.RoleFactory;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * State here is shared by every caller of the singleton: the core, the pending callback wrappers
 * and the last result. A new init or token request replaces the wrapper stored by the previous
 * one.
 */
public class LoginManager {

    /**
     * Stays null when the aSTCore constructor throws in initASTCore; getASTCore turns that case
     * into an IllegalStateException.
     */
    private aSTCore mASTCore;
    /**
     * Created once by newInstance; later newInstance calls keep this instance and the context it
     * was built from.
     */
    private static LoginManager mInstance;
    /**
     * Replaced on each init call, so results that arrive later, including asynchronous ones from
     * getIDAttribute, go to whichever wrapper is current at that moment.
     */
    private LoginInitCallback mLoginInitCallback;
    /**
     * One-shot: each doCallback overload forwards to it once and then clears it, so any later
     * result for the same request is dropped.
     */
    private LoginAuthTokenCallback mLoginAuthTokenCallback;
    /**
     * Starts as OK and changes only through setLastASTCoreResult.
     */
    private aSTCoreResult mLastASTCoreResult;
    /**
     * Set from isLogoutByOs only when init runs in the parent package; isReceiveScheme returns its
     * negation.
     */
    private boolean mSelfParent = false;
    /**
     * Serial number that isMasterUser compares against on API levels 17 to 22.
     */
    private static int USER_OWNER = 0;
    /**
     * Static, so it is shared with code that runs before the singleton exists; null or empty makes
     * getParentPackageName fall back to RoleFactory.
     */
    private static String mParentPackageName;

    /**
     * The application context is passed on, so the singleton never holds an activity context.
     */
    private LoginManager(Context context) {
        initASTCore(context.getApplicationContext());
        mLastASTCoreResult = aSTCoreResult.OK;
    }

    /**
     * The parent name is overwritten on every call, but the manager is built only on the first
     * call; a later call with another context leaves the existing core untouched.
     */
    public static void newInstance(Context context, String aParentPackageName) {
        mParentPackageName = aParentPackageName;
        if (mInstance == null) {
            mInstance = new LoginManager(context);
        }
    }

    /**
     * If the aSTCore constructor throws, the error is logged and swallowed, UserAgent setup is
     * skipped and mASTCore stays null. UserAgent.init runs before setupUserAgent, which reads the
     * agent string back through UserAgent.getUA.
     */
    private void initASTCore(Context context) {
        try {
            mASTCore = new aSTCore(context);
            UserAgent.init(context);
            setupUserAgent();
        } catch (aSTCoreException e) {
            LogUtil.printStackTrace(e);
        }
    }

    /**
     * Pushes the current user-agent string into the core as its request agent; it is public so
     * callers can push it again after the agent changes.
     */
    public void setupUserAgent() {
        String UA = UserAgent.getUA("");
        mASTCore.setRequestAgent(UA);
    }

    public aSTCore getASTCore() {
        if (mASTCore == null) throw new IllegalStateException("Instance of aSTCore is null.");
        return mASTCore;
    }

    /**
     * Returns null until newInstance has been called once.
     */
    public static LoginManager getInstance() {
        return mInstance;
    }

    /**
     * The package name must be non-null but is not passed to the core; the core is initialized
     * from the context and fills aLoginInfo with the active ID. The core receives the negation of
     * isLogoutByOs, so true here becomes false there. Core exceptions become UNKNOWN_ERROR, so
     * callers only ever see result codes.
     */
    public aSTCoreResult doInitAsParent(Context context, String aParentPackageName, aSTLoginInfo aLoginInfo, boolean isLogoutByOs) {
        if (context == null || aParentPackageName == null || aLoginInfo == null) {
            throw new IllegalArgumentException();
        }

        try {
            aSTCoreResult result = mASTCore.initAsParent(context, aLoginInfo, (isLogoutByOs == false));
            LogUtil.e("#debug#", "LoginManager.doInitAsParent() aSTCore.initAsParent = " + result);
            return result;
        }
        catch (aSTCoreException exception) {
            LogUtil.e("#debug#", "LoginManager.doInitAsParent() aSTCore.initAsParent catch aSTCoreException");
            return aSTCoreResult.UNKNOWN_ERROR;
        }
    }

    public aSTCoreResult doInitAsChild(String aParentPackageName, aSTLoginInfo aLoginInfo) {
        // This check sits outside the try block, so a null here throws to the caller instead of
        // becoming INVALID_ARGUMENT.
        if (aParentPackageName == null || aLoginInfo == null) {
            throw new IllegalArgumentException();
        }

        try {
            aSTCoreResult result = mASTCore.initAsChild(aParentPackageName, aLoginInfo);
            LogUtil.e("#debug#", "LoginManager.doInitAsChild() aSTCore.initAsChild = " + result);
            return result;
        }
        catch (aSTCoreException exception) {
            LogUtil.e("#debug#", "LoginManager.doInitAsChild() aSTCore.initAsChild catch aSTCoreException.");
            return aSTCoreResult.UNKNOWN_ERROR;
        }
        catch (IllegalArgumentException exception) {
            LogUtil.e("#debug#", "LoginManager.doInitAsChild() aSTCore.initAsChild catch IllegalArgumentException.");
            return aSTCoreResult.INVALID_ARGUMENT;
        }
    }

    /**
     * The candidate list always holds exactly one name, the resolved parent package; the core
     * fills activeLoginInfo with the active ID's state.
     */
    public aSTCoreResult getLoginState(Context context, aSTLoginInfo activeLoginInfo) {
        return mASTCore.getLoginState(getParentCandidates(context), activeLoginInfo);
    }

    /**
     * Returns a result code right away and also reports through the callback on success paths. A
     * failed parent initialization is returned without invoking the callback, so callers must
     * check the returned code as well as wait for onResult. loginRequestMgr must be non-null on
     * the parent paths, although only context and callback are checked.
     */
    public aSTCoreResult init(Context context, boolean isLogoutByOs, boolean isSetAuId, LoginRequestManager loginRequestMgr, String aLoginRequest, InitCallback callback) {
        if (context == null || callback == null) {
            throw new IllegalArgumentException();
        }

        if (mASTCore == null) {
            throw new IllegalStateException("Instance of aSTCore is null.");
        }

        // Created before any branch, so every success path of this call reaches this caller's
        // callback.
        mLoginInitCallback = new LoginInitCallback(callback);

        // Apps that are not the parent do no core initialization and succeed at once with an empty
        // result.
        if (!isParent(context)) {
            mLoginInitCallback.doCallback(LoginInitCallback.CallbackResult.SUCCESS,
                                          aSTCoreResult.OK,
                                          new InitResultInfo(null, null),
                                          false);
            return aSTCoreResult.OK;
        }

        mSelfParent = isLogoutByOs;

        // Filled by the parent initialization and then read by setupLoginInfo to decide whether an
        // ID is logged in.
        final aSTLoginInfo activeLoginInfo = new aSTLoginInfo();
        aSTCoreResult result = initForParent(context, isLogoutByOs, activeLoginInfo);
        if (result.getCode() != aSTCoreResult.CODE_OK) {
            return result;
        }

        // An ID-setting request skips the attribute lookup and reports a fresh, not-logged ID.
        if (isSetAuId) {
            loginRequestMgr.setNativeAPIRequestInfo("isSetAuID", false);
            // Uses an empty number, contract type 1 and alreadyLogged false; the single-argument
            // InitResultInfo leaves its result null.
            LoginIDInfo loginIDInfo = new LoginIDInfo("", 1, false);
            mLoginInitCallback.doCallback(LoginInitCallback.CallbackResult.SUCCESS,
                                          aSTCoreResult.OK,
                                          new InitResultInfo(loginIDInfo),
                                          false);
            return aSTCoreResult.OK;
        }

        return setupLoginInfo(activeLoginInfo, loginRequestMgr, aLoginRequest);
    }

    private aSTCoreResult initForParent(Context context, boolean isLogoutByOs, aSTLoginInfo activeLoginInfo) {
        return doInitAsParent(context,
                              getParentPackageName(context),
                              activeLoginInfo,
                              isLogoutByOs);
    }

    /**
     * If no ID is logged in, this reports success synchronously with a not-logged ID and returns
     * OK. Otherwise it starts an asynchronous attribute query and returns that call's code, and
     * the callback fires later from handleSetupLoginInfoCallback. An unknown login state makes
     * isAlreadyLogged throw, which is caught here and returned as UNKNOWN_ERROR without a
     * callback.
     */
    private aSTCoreResult setupLoginInfo(final aSTLoginInfo aLoginInfo, final LoginRequestManager loginRequestMgr, final String aLoginRequest) {
        try {
            boolean isAlreadyLogged = isAlreadyLogged(aLoginInfo);
            if (!isAlreadyLogged) {
                // No attribute info exists yet on this path, so null is stored alongside the
                // active ID.
                loginRequestMgr.setNativeAPIRequestInfoForActiveIdInfo(aLoginInfo, null);
                LoginIDInfo loginIDInfo = new LoginIDInfo("", 1, false);
                mLoginInitCallback.doCallback(LoginInitCallback.CallbackResult.SUCCESS,
                                              aSTCoreResult.OK,
                                              new InitResultInfo(null, loginIDInfo),
                                              false);
                return aSTCoreResult.OK;
            }

            // The core fills this object; the same instance is read by all three callbacks below.
            final aSTCore.auIDAttributeInfo attributeInfo = new aSTCore.auIDAttributeInfo();
            return mASTCore.getIDAttribute(attributeInfo,
                                           false,
                                           new IDAttributeCallback() {
                                                @Override
                                                public void onSuccess(String aResult) {
                                                    LogUtil.d("#debug#", "LoginManager.setupLoginInfo() getIDAttribute().onSuccess()");
                                                    // The success string is not used; the filled
                                                    // attribute object is passed both as the attribute
                                                    // data and as the second attribute argument that is
                                                    // stored with the active ID.
                                                    handleSetupLoginInfoCallback(aLoginInfo, attributeInfo, loginRequestMgr, aSTCoreResult.OK, attributeInfo, aLoginRequest);
                                                }

                                                @Override
                                                public void onFailure(aSTCoreResult aResult) {
                                                    LogUtil.d("#debug#", "LoginManager.setupLoginInfo() getIDAttribute().onFailure() @-- reason = " + getResult(aResult));
                                                    // Passing a null login request means the
                                                    // agreement-request branch in the handler cannot
                                                    // match, so only the OIDC check can pick the plain
                                                    // path when a disagreement list is present.
                                                    handleSetupLoginInfoCallback(aLoginInfo, attributeInfo, loginRequestMgr, aResult, null, null);
                                                }

                                                @Override
                                                public void onEmailList(String[] aResult) {
                                                    LogUtil.d("#debug#", "LoginManager.setupLoginInfo() getIDAttribute().onEmailList()");

                                                    printASTLoginInfo(aLoginInfo);
                                                    printAuIDAttributeInfo(attributeInfo);

                                                    // server response error (27) with detail code 3061: alias is not an e-mail address
                                                    aSTCoreResult errorResult = new aSTCoreResult(27,
                                                                                                  3061,
                                                                                                  "");
                                                    handleSetupLoginInfoCallback(aLoginInfo, attributeInfo, loginRequestMgr, errorResult, null, null);
                                                }
                                           });
        } catch (IllegalStateException e) {
            LogUtil.printStackTrace(e);
            return aSTCoreResult.UNKNOWN_ERROR;
        }
    }

    /**
     * Always reports the SUCCESS category, even when aResult is a failure, so consumers must read
     * aResult or InitResultInfo.getResult to tell the outcome. Three cases: a disagreement list
     * plus an agreement request or OIDC schema gives a plain logged ID; a disagreement list in any
     * other case is stored and flagged; no list, or an empty one, gives a plain logged ID.
     */
    private void handleSetupLoginInfoCallback(final aSTLoginInfo aLoginInfo,
                                              final aSTCore.auIDAttributeInfo attributeInfo,
                                              final LoginRequestManager loginRequestMgr,
                                              final aSTCoreResult aResult,
                                              final aSTCore.auIDAttributeInfo fidoAttributeInfo,
                                              final String aLoginRequest) {
        printASTLoginInfo(aLoginInfo);
        printAuIDAttributeInfo(attributeInfo);

        // fidoAttributeInfo is null on the failure and email-list paths, so only the success path
        // stores attribute data with the active ID.
        loginRequestMgr.setNativeAPIRequestInfoForActiveIdInfo(aLoginInfo, fidoAttributeInfo);

        LoginIDInfo loginIDInfo;
        if (attributeInfo.allDisagreeInfolist != null && attributeInfo.allDisagreeInfolist.length > 0) {
            // && binds tighter than ||, so this reads as (valid request and equals the agreement
            // string) or OIDC. For example, a null request with the OIDC schema set still takes
            // the first branch.
            if (Util.isStringValid(aLoginRequest) && aLoginRequest.equals("loginWithAnotherIdViaAgreement")
                    || OidcParam.getInstance().isSchemaFromOidc()) {
                loginIDInfo = new LoginIDInfo(attributeInfo.mdnMain, attributeInfo.cntrctKbn, true);
            } else {
                // The list goes to the request manager and the ID is marked with isPpmInfoExist
                // true, which InitResultInfo.isPpmInfoExist later reports.
                loginRequestMgr.setPpmAllDisagreeInfoArray(attributeInfo.allDisagreeInfolist);
                loginIDInfo = new LoginIDInfo(attributeInfo.mdnMain, attributeInfo.cntrctKbn, true, true);
            }
        } else {
            loginIDInfo = new LoginIDInfo(attributeInfo.mdnMain, attributeInfo.cntrctKbn, true);
        }
        mLoginInitCallback.doCallback(LoginInitCallback.CallbackResult.SUCCESS,
                aResult,
                new InitResultInfo(aResult, loginIDInfo),
                true);
    }

    /**
     * True only for ID_LOGIN and FULL_LOGIN. Any state not listed throws IllegalStateException,
     * which callers either catch and treat as not logged in or let propagate.
     */
    boolean isAlreadyLogged(aSTLoginInfo aLoginInfo) {
        switch (aLoginInfo.getLoginState()) {
            // NO_INIT, USER_LOGIN, LOGGING, NO_LOGIN
            case aSTLoginInfo.NO_INIT:
            case aSTLoginInfo.USER_LOGIN:
            // Literal state 4, which getStringLoginState prints as LOGGING; it counts as not
            // logged in.
            case 4:
            case aSTLoginInfo.NO_LOGIN:
                return false;

            // ID_LOGIN, FULL_LOGIN
            case aSTLoginInfo.ID_LOGIN:
            case aSTLoginInfo.FULL_LOGIN:
                return true;

            default:
                throw new IllegalStateException();
        }
    }

    /**
     * Both conditions must hold for LoginAu: the SIM operator check and a system or owner user;
     * any other combination yields LoginOther.
     */
    LoginType getLoginType(Context context) {
        MobileNetworkOperatorSimInfo mobileNetworkOperatorSimInfo = new MobileNetworkOperatorSimInfo();
        if (mobileNetworkOperatorSimInfo.isKddiOperator(context) && isMasterUser(context)) {
           return new LoginAu();
        }
        return new LoginOther();
    }

    /**
     * On API 23 and later, asks UserManager for the system user. On API 17 to 22, compares the
     * current user's serial number with USER_OWNER (0). Older releases have no multi-user support,
     * so the result is true. A missing UserManager gives false.
     */
    private boolean isMasterUser(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            UserManager userManager = (UserManager)context.getSystemService(Context.USER_SERVICE);
            if(userManager == null) return false;
            return userManager.isSystemUser();
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            UserManager userManager = (UserManager)context.getSystemService(Context.USER_SERVICE);
            UserHandle userHandle = android.os.Process.myUserHandle();
            if(userManager == null) return false;
            return (userManager.getSerialNumberForUser(userHandle) == USER_OWNER);
        }
        return true;
    }

    /**
     * Initializes as parent when aLoginRequest equals the parent package name, otherwise as child;
     * a null request therefore takes the child path. The login info filled by initialization is
     * discarded, and only the init result code gates the attribute query.
     */
    aSTCoreResult getIDAttribute(Context context, String aLoginRequest, boolean isLogoutByOs, aSTCore.auIDAttributeInfo attributeInfo, boolean needsExecuteNetworkAccess, IDAttributeCallback callback) {
        final aSTLoginInfo aLoginInfo = new aSTLoginInfo();

        aSTCoreResult result;
        if (isLoginRequestFromParent(context, aLoginRequest)) {
            result = doInitAsParent(context, getParentPackageName(context), aLoginInfo, isLogoutByOs);
        } else {
            result = doInitAsChild(getParentPackageName(context), aLoginInfo);
        }

        if (result.getCode() != aSTCoreResult.CODE_OK) {
            return result;
        }

        return getASTCore().getIDAttribute(attributeInfo, needsExecuteNetworkAccess, callback);
    }

    /**
     * Unlike the private overload, this one re-initializes the core first and requires a logged-in
     * ID. A not-logged or unknown state throws IllegalStateException to the caller instead of
     * returning a code.
     */
    aSTCoreResult getAuthToken(String aLoginRequest, boolean isLogoutByOs, AuthTokenRequestParam param) {
        if (aLoginRequest == null || param == null) {
            throw new IllegalArgumentException();
        }

        param.printParams();

        final aSTLoginInfo aLoginInfo = new aSTLoginInfo();

        aSTCoreResult result;
        if (isLoginRequestFromParent(param.context, aLoginRequest)) {
            result = doInitAsParent(param.context, getParentPackageName(param.context), aLoginInfo, isLogoutByOs);
        } else {
            result = doInitAsChild(getParentPackageName(param.context), aLoginInfo);
        }

        if (result.getCode() != aSTCoreResult.CODE_OK) {
            return result;
        }

        if (!isAlreadyLogged(aLoginInfo)) throw new IllegalStateException();

        return getAuthToken(param);
    }

    /**
     * Registers this request's one-shot wrapper, checks the login state, then asks the core for a
     * token. On failure: detail code 3061 goes through handleRecommendedEmailAddr; the other five
     * secondary-action codes are sent as a named action; a resolve URL becomes the resolveURL
     * action; anything else is an error with empty tokens.
     */
    private aSTCoreResult getAuthToken(AuthTokenRequestParam param) {
        mLoginAuthTokenCallback = new LoginAuthTokenCallback(param.callback);

        final aSTLoginInfo activeLoginInfo = new aSTLoginInfo();
        // Captured by the callbacks below, so the alias check in handleRecommendedEmailAddr sees
        // the state taken before the token request.
        aSTCoreResult result = getLoginState(param.context, activeLoginInfo);
        if (result.getCode() != aSTCoreResult.CODE_OK) {
            return result;
        }

        return getASTCore().getAuthToken(param.refresh, param.authTokenType, param.cpid,
                                         new authTokenCallback() {
                                             @Override
                                             public void onSuccess(aSTCoreResult result, String accessToken, String accessTokenSecret, boolean usePremResult) {
                                                 LogUtil.d("#debug#", "LoginManager.getAuthToken() getAuthToken().onSuccess()  " + "@-- " + "result            = " + result);
                                                 // Only whether each token is present is logged, as
                                                 // **** or null.
                                                 LogUtil.d("#debug#", "LoginManager.getAuthToken() getAuthToken().onSuccess()  " + "@-- " + "accessToken       = " + (accessToken != null ? "****" : null));
                                                 LogUtil.d("#debug#", "LoginManager.getAuthToken() getAuthToken().onSuccess()  " + "@-- " + "accessTokenSecret = " + (accessTokenSecret != null ? "****" : null));
                                                 LogUtil.d("#debug#", "LoginManager.getAuthToken() getAuthToken().onSuccess()  " + "@-- " + "useCacheData      = " + usePremResult);

                                                 // usePremResult is passed on unchanged as the fourth
                                                 // callback argument.
                                                 doCallback(result, accessToken, accessTokenSecret, usePremResult);
                                             }

                                             @Override
                                             public void onFailure(aSTCoreResult result) {
                                                 LogUtil.e("#debug#", "LoginManager.getAuthToken() getAuthToken().onFailure()  " + "@-- " + "result = " + getResult(result));

                                                 if (needsGetAuthTokenSecondaryAction(result)) {
                                                     if (isAliasIsNotEmailTypeError(result)) {
                                                         handleRecommendedEmailAddr(getASTCore(), result, activeLoginInfo);
                                                     } else {
                                                         doGetAuthTokenSecondaryAction(getGetAuthTokenSecondaryAction(result), null);
                                                     }
                                                 } else {
                                                     // Errors outside the secondary-action codes reach
                                                     // the caller with empty token strings and
                                                     // usePremResult false.
                                                     doCallback(result, "", "", false);
                                                 }
                                             }

                                             @Override
                                             public void onFailure(aSTCoreResult result, URL resolveURL) {
                                                 LogUtil.e("#debug#", "LoginManager.getAuthToken() getAuthToken().onFailure()  " + "@-- " + "result     = " + getResult(result));
                                                 LogUtil.e("#debug#", "LoginManager.getAuthToken() getAuthToken().onFailure()  " + "@-- " + "resolveUrl = " + resolveURL);

                                                 if (needsGetAuthTokenSecondaryAction(result)) {
                                                     if (isAliasIsNotEmailTypeError(result)) {
                                                         handleRecommendedEmailAddr(getASTCore(), result, activeLoginInfo);
                                                     } else {
                                                         doGetAuthTokenSecondaryAction(getGetAuthTokenSecondaryAction(result), null);
                                                     }
                                                 } else if (resolveURL != null) {
                                                     Bundle bundle = new Bundle();
                                                     bundle.putString("requestResolveURL", resolveURL.toString());
                                                     doGetAuthTokenSecondaryAction("resolveURL", bundle);
                                                 } else {
                                                     doCallback(result, "", "", false);
                                                 }
                                             }
                                         });
    }

    /**
     * Reached only for detail 3061, so getGetAuthTokenSecondaryAction(aResult) yields
     * aliasNotEmail. If the ID is already logged in, that action is sent at once. Otherwise the
     * attributes are queried again, and only an email list leads to the action; a success or a
     * plain failure is reported as UNKNOWN_ERROR. An unknown login state makes isAlreadyLogged
     * throw here.
     */
    private void handleRecommendedEmailAddr(aSTCore mASTCore, final aSTCoreResult aResult, aSTLoginInfo activeLoginInfo) {
        if (isAlreadyLogged(activeLoginInfo)) {
            doGetAuthTokenSecondaryAction(getGetAuthTokenSecondaryAction(aResult), null);
            return;
        }

        mASTCore.getIDAttribute(new aSTCore.auIDAttributeInfo(), false,
                                new IDAttributeCallback() {
                                    @Override
                                    public void onSuccess(String attributeResult) {
                                        doCallback(aSTCoreResult.UNKNOWN_ERROR, "", "", false);
                                    }

                                    @Override
                                    public void onFailure(aSTCoreResult failureResult) {
                                        doCallback(aSTCoreResult.UNKNOWN_ERROR, "", "", false);
                                    }

                                    @Override
                                    public void onEmailList(String[] emailList) {
                                        doGetAuthTokenSecondaryAction(getGetAuthTokenSecondaryAction(aResult), null);
                                    }
                                });
    }

    /**
     * Android requires WebView calls on the main thread, so a call from another thread is posted
     * there and runs asynchronously. On either path a failing return code is delivered through the
     * token callback, not returned, because setWebViewForCPToken has already registered this
     * caller's wrapper.
     */
    void doSetWebViewForCPToken(final Context context, final WebView[] webViews, final String cpid, final URL resolveUrl, final String authTokenType, final AuthTokenCallback callback) {

        if (Looper.getMainLooper() != Looper.myLooper()) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    aSTCoreResult result = setWebViewForCPToken(context, webViews, cpid, resolveUrl, authTokenType, callback);
                    if (result.getCode() != aSTCoreResult.CODE_OK) {
                        doCallback(result, "", "", false);
                    }
                }
            });
        } else {
            aSTCoreResult result = setWebViewForCPToken(context, webViews, cpid, resolveUrl, authTokenType, callback);
            if (result.getCode() != aSTCoreResult.CODE_OK) {
                doCallback(result, "", "", false);
            }
        }
    }

    /**
     * webViews must have at least two elements; elements 0 and 1 are handed to the core. A null
     * argument throws before the wrapper is registered, so nothing reaches the callback in that
     * case.
     */
    private aSTCoreResult setWebViewForCPToken(final Context context, final WebView[] webViews, final String cpid, final URL resolveUrl, final String authTokenType, final AuthTokenCallback callback) {
        if (context == null || webViews == null || cpid == null || resolveUrl == null || authTokenType == null || callback == null) {
            throw new IllegalArgumentException();
        }

        mLoginAuthTokenCallback = new LoginAuthTokenCallback(callback);

        return getASTCore().setWebViewForCPToken(webViews[0], webViews[1], resolveUrl, authTokenType, cpid,
                                                 new authTokenWebViewCallback() {
                                                     @Override
                                                     public void onSuccess(aSTCoreResult result, String accessToken, String accessTokenSecret) {
                                                         LogUtil.d("#debug#", "LoginManager.setWebViewForCPToken() setWebViewForCPToken().onSuccess()  " + "@-- " + "result            = " + result);
                                                         LogUtil.d("#debug#", "LoginManager.setWebViewForCPToken() setWebViewForCPToken().onSuccess()  " + "@-- " + "accessToken       = " + (accessToken != null ? "****" : null));
                                                         LogUtil.d("#debug#", "LoginManager.setWebViewForCPToken() setWebViewForCPToken().onSuccess()  " + "@-- " + "accessTokenSecret = " + (accessTokenSecret != null ? "****" : null));

                                                         // WebView-based success always reports usePremResult
                                                         // as true.
                                                         doCallback(result, accessToken, accessTokenSecret, true);
                                                     }

                                                     @Override
                                                     public void onFailure(aSTCoreResult result) {
                                                         LogUtil.e("#debug#", "LoginManager.setWebViewForCPToken() setWebViewForCPToken().onFailure()  #-- " + "result = " + result);
                                                         doCallback(result, "", "", false);
                                                     }

                                                     @Override
                                                     public void onOpenURL(String urlStr) {
                                                         LogUtil.e("#debug#", "LoginManager.getAuthToken() getAuthToken().onOpenURL()  #-- " + "url = " + urlStr);

                                                         if (urlStr == null || urlStr.isEmpty()) {
                                                             doCallback(aSTCoreResult.UNKNOWN_ERROR, "", "", false);
                                                             return;
                                                         }

                                                         Uri url = Uri.parse(urlStr);

                                                         Intent intent = new Intent(Intent.ACTION_VIEW, url);
                                                         // NEW_TASK is needed because the context may not be
                                                         // an activity.
                                                         intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                         try {
                                                             context.startActivity(intent);
                                                         } catch (RuntimeException e) {
                                                             doCallback(LoginResult.APPLICATION_NOT_FOUND, null);
                                                         }
                                                     }
                                                 });
    }

    /**
     * Clearing the field after forwarding keeps the callback one-shot: a second result from the
     * core for the same request is ignored.
     */
    private void doCallback(aSTCoreResult result, String accessToken, String accessTokenSecret, boolean usePremResult) {
        if (mLoginAuthTokenCallback != null) {
            mLoginAuthTokenCallback.doCallback(result, accessToken, accessTokenSecret, usePremResult);

            mLoginAuthTokenCallback = null;
        }
    }

    /**
     * Error-reason variant; same one-shot rule as the other overloads.
     */
    private void doCallback(LoginResult result, Bundle errorDetail) {
        if (mLoginAuthTokenCallback != null) {
            mLoginAuthTokenCallback.doCallback(result, errorDetail);

            mLoginAuthTokenCallback = null;
        }
    }

    /**
     * Secondary-action variant; same one-shot rule as the other overloads.
     */
    private void doCallback(String secondaryAction, Bundle errorDetail) {
        if (mLoginAuthTokenCallback != null) {
            mLoginAuthTokenCallback.doCallback(secondaryAction, errorDetail);

            mLoginAuthTokenCallback = null;
        }
    }

    /**
     * A null request is never from the parent; otherwise it is an exact match against the resolved
     * parent package name.
     */
    private boolean isLoginRequestFromParent(Context context, String aLoginRequest) {
        return aLoginRequest != null && aLoginRequest.equals(getParentPackageName(context));
    }

    /**
     * True when this app's own package is the resolved parent package.
     */
    private boolean isParent(Context context) {
        return context.getPackageName().equals(getParentPackageName(context));
    }

    /**
     * A failed login-state query means true, and a system app means false. Otherwise true is the
     * default and changes only when the alias matches the stored one. The login info filled here
     * is a throwaway; the alias comes from the aLoginInfo argument.
     */
    public boolean needsShowAgreementScreen(Context context, aSTLoginInfo aLoginInfo, String aLoginRequest) {
        if (context == null || aLoginInfo == null || aLoginRequest == null) {
            throw new IllegalArgumentException();
        }

        aSTCoreResult result = getLoginState(context, new aSTLoginInfo());
        if (result.getCode() != aSTCoreResult.CODE_OK) {
            return true;
        }

        if (Util.isSystemApp(context, aLoginRequest)) {
            return false;
        }

        boolean needsShowAgreementScreen = true;

        String aliasName = aLoginInfo.getName();
        if (auIdAliasName.getInstance().isSameAliasName(context, aliasName)) {
            boolean isLogoutByOs = getASTCore().getAccountLoginAgreement (context.getPackageName());
            boolean isLogoutByUser = auLoginManager.getInstance().isLogoutByUserActionInCore(context);
            // Example: alias matches, OS agreement false and user logout true gives true; user
            // logout false or OS agreement true gives false.
            needsShowAgreementScreen = (isLogoutByOs || !isLogoutByUser) ? false : true;
        }

        return needsShowAgreementScreen;
    }

    /**
     * Delegates to PermissionUtil for a single permission.
     */
    boolean isGrantedRuntimePermission(Context context, String permission) {
        return PermissionUtil.isGrantedPermission(context, permission);
    }

    /**
     * Static variant that checks only the phone permission and is true when that permission is
     * denied.
     */
    public static boolean isDeniedRuntimePermissions(Context context) {
        String[] deniedPermissions = PermissionUtil.getDeniedPermissions(context, new String[]{PermissionUtil.getPhonePermissionName()});
        return (deniedPermissions.length > 0);
    }

    /**
     * True when at least one of the given permissions is denied.
     */
    boolean isDeniedRuntimePermissions(Context context, String[] permissions) {
        String[] deniedPermissions = PermissionUtil.getDeniedPermissions(context, permissions);
        return (deniedPermissions.length > 0);
    }

    /**
     * Delegates to PermissionUtil for the given package.
     */
    static boolean getRequestFromApplication(Context context, String packageName) {
        return PermissionUtil.isRequestPermissionFromApplication(context, packageName);
    }

    public void setLastASTCoreResult(aSTCoreResult result) {
        mLastASTCoreResult = result;
    }

    public aSTCoreResult getLastASTCoreResult() {
        return mLastASTCoreResult;
    }

    /**
     * The same six detail codes are named by getGetAuthTokenSecondaryAction, so a true result here
     * always maps to a non-empty action string there. Results that are not server-response errors
     * are always false.
     */
    public static boolean needsGetAuthTokenSecondaryAction(aSTCoreResult result) {
        if (isServerResponseError(result)) {
            switch (result.getDetailCode()) {
                case 3050:
                case 3051:
                case 3052:
                case 3053:
                case 3007:
                case 3061:
                    return true;

                default:
                    return false;
            }
        }

        return false;
    }

    /**
     * Matches exactly the two codes that getRulesAcptStatSecondaryAction names.
     */
    public static boolean needsGetRulesAcptStatSecondaryAction(aSTCoreResult result) {
        if (isServerResponseError(result)) {
            return (result.getDetailCode() == 3051 || result.getDetailCode() == 3053);
        }
        return false;
    }

    /**
     * Detail 3061 is the case that getAuthToken routes through handleRecommendedEmailAddr.
     */
    public static boolean isAliasIsNotEmailTypeError(aSTCoreResult result) {
        return (isServerResponseError(result) && result.getDetailCode() == 3061);
    }

    /**
     * Example: a server error with detail 3052 gives auidLockedError. Results that are not server
     * errors, and unlisted codes, give an empty string.
     */
    public static String getGetAuthTokenSecondaryAction(aSTCoreResult result) {
        if (isServerResponseError(result)) {
            switch (result.getDetailCode()) {
                case 3051:
                    return "passwordCheckError";

                case 3052:
                    return "auidLockedError";

                case 3053:
                    return "tokenExpired";

                case 3007:
                    return "cantUseId";

                case 3050:
                    return "signatureError";

                case 3061:
                    return "aliasNotEmail";

                default:
                    return "";
            }
        }

        return "";
    }

    /**
     * Only 3051 and 3053 have names here; everything else gives an empty string.
     */
    public static String getRulesAcptStatSecondaryAction(aSTCoreResult result) {
        if (isServerResponseError(result)) {
            switch (result.getDetailCode()) {
                case 3051:
                    return "passwordCheckError";

                case 3053:
                    return "tokenExpired";

                default:
                    return "";
            }
        }

        return "";
    }

    /**
     * Delivers the action straight to the current token callback.
     */
    private void doGetAuthTokenSecondaryAction(String secondaryAction, Bundle errorDetail) {
        doCallback(secondaryAction, errorDetail);
    }

    /**
     * When the context's own package is the parent, the action goes to the callback; otherwise the
     * parent app is asked to handle it through requestToParent.
     */
    private void doGetAuthTokenSecondaryAction(String secondaryAction, Bundle errorDetail, final AuthTokenRequestParam param) {
        if (isLoginRequestFromParent(param.context, param.context.getPackageName())) {
            doCallback(secondaryAction, errorDetail);
        } else {
            requestToParent(param, secondaryAction);
        }
    }

    /**
     * Launches the parent's login activity with the action as loginRequest, and passes a binder
     * stub through which the parent reports back. On success the token request is retried with the
     * same param, which registers a fresh wrapper from param.callback; on error, errorType is
     * mapped to a LoginResult. Null arguments return silently with no callback.
     */
    private void requestToParent(final AuthTokenRequestParam param, String secondaryAction) {
        if (param == null || secondaryAction == null) return;

        ILoginResponse.Stub loginResponse = new ILoginResponse.Stub() {

            @Override
            public void onSuccess(String result, Bundle extras) throws RemoteException {
                // Only a failing immediate return is reported here; a started request answers
                // later through its own wrapper.
                aSTCoreResult aResult = getAuthToken(param);
                if (aResult.getCode() != aSTCoreResult.CODE_OK) {
                    doCallback(aResult, "", "", false);
                    return;
                }
            }

            @Override
            public void onError(String result, int errorType, Bundle detailCode) throws RemoteException {
                doCallback(LoginResult.toLoginResult(errorType), detailCode);
            }
        };

        Intent intent = new Intent();
        // The activity is addressed by the parent package plus this library's LoginActivity class
        // name.
        intent.setClassName(getParentPackageName(param.context), LoginActivity.class.getName());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The stub travels inside a LoginResponse extra so the parent process can call back across
        // processes.
        intent.putExtra("loginResponse", new LoginResponse(loginResponse));
        intent.putExtra("loginRequest", secondaryAction);
        intent.putExtra("loginClientPackageName", param.context.getPackageName());
        intent.putExtra("loginGaTrackerID", param.gaTrackerID);
        intent.putExtra("loginRequestViaView", param.viaView);

        try {
            param.context.startActivity(intent);
        } catch (RuntimeException e) {
            doCallback(LoginResult.APPLICATION_NOT_FOUND, null);
        }
    }

    /**
     * Builds the result object through NativeAPIRequestResultHelper and returns it serialized as
     * JSON.
     */
    static String createResult(NativeAPIRequestJsResultCode code, String result) {
        return NativeAPIRequestResultHelper.toJson(NativeAPIRequestResultHelper.createResult(code, result));
    }

    /**
     * Same as the two-argument form, with the request info table included in the result.
     */
    static String createResult(NativeAPIRequestJsResultCode code, String result, String[][] nativeAPIRequestInfo) {
        return NativeAPIRequestResultHelper.toJson(NativeAPIRequestResultHelper.createResult(code, result, nativeAPIRequestInfo));
    }

    public boolean isReceiveScheme() {
        return !mSelfParent;
    }

    /**
     * Always a one-element list holding the resolved parent package name.
     */
    public List<String> getParentCandidates(Context context) {
        return Collections.singletonList(getParentPackageName(context));
    }

    /**
     * Uses the stored name when it is non-empty, otherwise asks RoleFactory on each call, so the
     * fallback is never cached.
     */
    public String getParentPackageName(Context context) {
        LogUtil.d("#debug#", "LoginManager.getParentPackageName()  " + "#-- " + "mParentPackageName = " + mParentPackageName);

        if (mParentPackageName == null || mParentPackageName.isEmpty()) {
            return RoleFactory.getParentName(context);
        }

        return mParentPackageName;
    }

    public void setParentPackageName(String aParentPackageName) {
        mParentPackageName = aParentPackageName;
    }

    /**
     * The core fills a fresh list each call, and membership is by equals. A cpid absent from the
     * list gives false.
     */
    public boolean isValidCpid(String cpid) {
        aSTCore astCore = getASTCore();
        if ( astCore == null ) {
            return false;
        }
        List<String> cpidList = new ArrayList<String>();
        astCore.getCPIDList(cpidList);
        if (cpidList.indexOf(cpid) == -1) {
            return false;
        }
        return true;
    }

    /**
     * Returns the alias only for a logged-in ID. A failed state query, a not-logged state or an
     * unknown state (whose exception is swallowed) all give null.
     */
    public String getAuidAlias(Context context) {
        if (getASTCore() == null) {
            return null;
        }

        aSTLoginInfo aLoginInfo = new aSTLoginInfo();
        aSTCoreResult result = getLoginState(context, aLoginInfo);
        if (result.getCode() != aSTCoreResult.CODE_OK) {
            return null;
        }

        try {
            if (isAlreadyLogged(aLoginInfo)) {
                return aLoginInfo.getName();
            }
        } catch(IllegalStateException e) {
            // Do nothing.
        }

        return null;
    }

    /**
     * Reads the build mode from a separate aSTCoreInfo, so it works without the singleton;
     * construction failure gives null.
     */
    public static String getBuildMode(Context context) {
        try {
            aSTCoreInfo astCoreInfo = new aSTCoreInfo(context);
            return astCoreInfo.getBuildMode();
        } catch (aSTCoreException e) {
            LogUtil.printStackTrace(e);
            return null;
        }
    }

    /**
     * Null-safe: a null result is never a server-response error.
     */
    public static boolean isServerResponseError(aSTCoreResult aResult) {
        return (aResult != null && aResult.getCode() == aSTCoreResult.CODE_ERROR_RESPONSE);
    }

    /**
     * True only when the result is a server-response error with exactly this detail code.
     */
    public static boolean isServerResponseError(aSTCoreResult aResult, int detailCode) {
        return (isServerResponseError(aResult) && aResult.getDetailCode() == detailCode);
    }

    /**
     * Only the exact send_sms_oneself feature string maps to oneself; every other value maps to
     * byUser.
     */
    static String getSendSMSTypeInSendSMSAuth(Context context) {
        String sendSmsType = ASTCoreOptionalFeature.getSendSmsType(context);

        LogUtil.d("#debug#", "LoginManager.getSendSMSType()  " + "#-- " + "sendSmsType = " + sendSmsType);

        return (sendSmsType.equals("astacore.login.auth.send_sms_oneself")) ? "oneself" : "byUser";
    }

    /**
     * A failed state query and an unknown state both give false.
     */
    public boolean isActiveID(Context context) {
        aSTLoginInfo aLoginInfo = new aSTLoginInfo();
        aSTCoreResult result = getLoginState(context, aLoginInfo);
        if (result.getCode() != aSTCoreResult.CODE_OK) {
            return false;
        }

        try {
            return isAlreadyLogged(aLoginInfo);
        } catch(IllegalStateException e) {
            LogUtil.printStackTrace(e);
            return false;
        }
    }

    /**
     * Integer form of isActiveID: 1 for a logged-in ID, and 0 for a not-logged ID, a failed query
     * or an unknown state.
     */
    public int getActiveID(Context context) {
        aSTLoginInfo aLoginInfo = new aSTLoginInfo();
        aSTCoreResult result = getLoginState(context, aLoginInfo);
        if (result.getCode() != aSTCoreResult.CODE_OK) {
            return 0;
        }

        try {
            return isAlreadyLogged(aLoginInfo) ? 1 : 0;
        } catch(IllegalStateException e) {
            LogUtil.printStackTrace(e);
            return 0;
        }
    }

    /**
     * Null and empty names both count as invalid.
     */
    public static boolean invalidAlias(aSTLoginInfo aLoginInfo) {
        return (aLoginInfo.getName() == null || aLoginInfo.getName().isEmpty());
    }

    /**
     * Server errors include the detail code. For example, detail 3051 with description x gives
     * "<code> [3051] : x"; other results give "<code> : <description>".
     */
    public static String getResult(aSTCoreResult aResult) {
        if (isServerResponseError(aResult)) {
            return aResult.getCode() + " [" + aResult.getDetailCode() + "] : " + aResult.getDescription();
        } else {
            return aResult.getCode() + " : " + aResult.getDescription();
        }
    }

    /**
     * A null argument logs a single line instead of the block.
     */
    public static void printASTLoginInfo(aSTLoginInfo aLoginInfo) {
        if (aLoginInfo == null) {
            LogUtil.d("#debug#", "aSTLoginInfo is null.");
            return ;
        }

        LogUtil.d("#debug#", " ------------------------------------------------");
        LogUtil.d("#debug#", "  aSTLoginInfo (Active ID)");
        LogUtil.d("#debug#", "     " + "+-- aSTLoginInfo.getName        = " + aLoginInfo.getName());
        LogUtil.d("#debug#", "     " + "+-- aSTLoginInfo.getLoginDate   = " + aLoginInfo.getLoginDate());
        LogUtil.d("#debug#", "     " + "+-- aSTLoginInfo.getLoginState  = " + getStringLoginState(aLoginInfo.getLoginState()));
        LogUtil.d("#debug#", "     " + "+-- aSTLoginInfo.getServiceType = " + getStringServiceType(aLoginInfo.getServiceType()));
        LogUtil.d("#debug#", "     " + "+-- aSTLoginInfo.getRootApplicationPackageName = " + aLoginInfo.getRootApplicationPackageName());
        LogUtil.d("#debug#", " ------------------------------------------------");
    }

    /**
     * Arrays are printed element by element, with their size; a null array is printed as null.
     */
    public static void printAuIDAttributeInfo(aSTCore.auIDAttributeInfo attributeInfo) {
        if (attributeInfo == null) {
            LogUtil.d("#debug#", "auIDAttributeInfo is null.");
            return ;
        }

        LogUtil.d("#debug#", " ------------------------------------------------");
        LogUtil.d("#debug#", "  auIDAttributeInfo (IF3i)");
        LogUtil.d("#debug#", "     " + "+-- auIDAttributeInfo.auid          = " + attributeInfo.auid);
        LogUtil.d("#debug#", "     " + "+-- auIDAttributeInfo.birthdate     = " + attributeInfo.birthdate);
        LogUtil.d("#debug#", "     " + "+-- auIDAttributeInfo.nickname      = " + attributeInfo.nickname);
        LogUtil.d("#debug#", "     " + "+-- auIDAttributeInfo.mdnMain       = " + attributeInfo.mdnMain);
        LogUtil.d("#debug#", "     " + "+-- auIDAttributeInfo.ezmailaddr    = " + attributeInfo.ezmailaddr);
        LogUtil.d("#debug#", "     " + "+-- auIDAttributeInfo.cntrctKbn     = " + attributeInfo.cntrctKbn + " : " + getCntrctKbnString(attributeInfo.cntrctKbn));
        LogUtil.d("#debug#", "     " + "+-- auIDAttributeInfo.loginableaddr = " + attributeInfo.loginableaddr);
        LogUtil.d("#debug#", "     " + "+-- auIDAttributeInfo.fidoAuthResult = " + attributeInfo.fidoAuthResult );

        if (attributeInfo.mdnNormal != null) {
            LogUtil.d("#debug#", "     " + "+-- auIDAttributeInfo.mdnNormal[] size : " + attributeInfo.mdnNormal.length);
            for (String mdnNormal : attributeInfo.mdnNormal) {
                LogUtil.d("#debug#", "            " + "+- auIDAttributeInfo.mdnNormal = " + mdnNormal);
            }
        }
        else {
            LogUtil.d("#debug#", "     " + "+-- auIDAttributeInfo.mdnNormal[]   = " + null);
        }

        if (attributeInfo.emailaddr != null) {
            LogUtil.d("#debug#", "     " + "+-- auIDAttributeInfo.emailaddr[] size : " + attributeInfo.emailaddr.length);
            for (String emailaddr : attributeInfo.emailaddr) {
                LogUtil.d("#debug#", "            " + "+- auIDAttributeInfo.emailaddr = " + emailaddr);
            }
        }
        else {
            LogUtil.d("#debug#", "     " + "+-- auIDAttributeInfo.emailaddr[]   = " + null);
        }

        LogUtil.d("#debug#", " ------------------------------------------------");
    }

    /**
     * Label for the attribute dump; codes other than 0, 1 and 2 give unknown.
     */
    private static String getCntrctKbnString(int cntrctKbn) {
        switch (cntrctKbn) {
            case 0:
                return "契約なし";

            case 1:
                return "au回線";

            case 2:
                return "UQ契約";

            default:
                return "unknown";
        }
    }

    /**
     * Code-plus-label text used by LoginIDInfo.printMember; codes other than 0, 1 and 2 give
     * UNKNOWN.
     */
    private static String getStringCntrctKbn(int cntrctKbn) {
        switch (cntrctKbn) {
            case 0:
                return "0 : none";

            case 1:
                return "1 : au";

            case 2:
                return "2 : UQ";

            default:
                return "UNKNOWN";
        }
    }

    /**
     * State 4 is matched as a literal, as in isAlreadyLogged; unlisted states give UNKNOWN.
     */
    public static String getStringLoginState(int loginState) {
        switch (loginState) {
            case aSTLoginInfo.NO_INIT:
                return "0 : NO_INIT";

            case aSTLoginInfo.USER_LOGIN:
                return "1 : USER_LOGIN";

            case aSTLoginInfo.ID_LOGIN:
                return "2 : ID_LOGIN";

            case aSTLoginInfo.FULL_LOGIN:
                return "3 : FULL_LOGIN";

            case aSTLoginInfo.NO_LOGIN:
                return "5 : NO_LOGIN";

            case 4:
                return "4 : LOGGING";

            default:
                return "UNKNOWN";
        }
    }

    /**
     * Only types 0 and 1 are named; others give UNKNOWN.
     */
    private static String getStringServiceType(int serviceType) {
        switch (serviceType) {
            case 0:
                return "0 : SERVICE_TYPE_AUID";

            case 1:
                return "1 : SERVICE_TYPE_WOWID";

            default:
                return "UNKNOWN";
        }
    }

    /**
     * Filled field by field by the caller. context drives the package checks and activity
     * launches; callback becomes the one-shot wrapper for each token attempt, including retries
     * from requestToParent.
     */
    static class AuthTokenRequestParam {
        Context context;
        String gaTrackerID;
        boolean refresh;
        String authTokenType;
        String cpid;
        WebView[] webViews;
        boolean viaView;
        AuthTokenCallback callback;

        /**
         * Context, web views and callback are printed through their default string forms.
         */
        void printParams() {
            LogUtil.d("#debug#", " ------------------------------------------------");
            LogUtil.d("#debug#", "  AuthTokenRequestParam");
            LogUtil.d("#debug#", "     " + "#-- " + "context       = " + context);
            LogUtil.d("#debug#", "     " + "#-- " + "gaTrackerID   = " + gaTrackerID);
            LogUtil.d("#debug#", "     " + "#-- " + "refresh       = " + refresh);
            LogUtil.d("#debug#", "     " + "#-- " + "authTokenType = " + authTokenType);
            LogUtil.d("#debug#", "     " + "#-- " + "cpid          = " + cpid);
            LogUtil.d("#debug#", "     " + "#-- " + "webViews      = " + webViews);
            LogUtil.d("#debug#", "     " + "#-- " + "viaView       = " + viaView);
            LogUtil.d("#debug#", "     " + "#-- " + "callback      = " + callback);
            LogUtil.d("#debug#", " ------------------------------------------------");
        }
    }

    /**
     * init reports through this interface via LoginInitCallback; success paths carry an
     * InitResultInfo.
     */
    public interface InitCallback {
        void onResult(aSTCoreResult aResult, InitResultInfo aInitResultInfo);
        void onError(aSTCoreResult aErrorReason);
    }

    /**
     * Receives one of three kinds of outcome: tokens, an error with a detail bundle, or a named
     * secondary action such as tokenExpired or resolveURL.
     */
    public interface AuthTokenCallback {
        void onResult(aSTCoreResult aResult, String accessToken, String accessTokenSecret, boolean usePremResult);
        void onError(LoginResult aErrorReason, Bundle errorDetail);
        void onNeedsSecondaryAction(String aSecondaryAction, Bundle errorDetail);
    }

    /**
     * Non-static, so instances need an enclosing LoginManager; isPpmInfoExist stays false unless
     * the four-argument constructor is used.
     */
    class LoginIDInfo {
        String mdnMain;
        int cntrctKbn;
        boolean alreadyLogged;
        boolean isPpmInfoExist;

        LoginIDInfo(String mdnMain,
                    int cntrctKbn,
                    boolean alreadyLogged) {
            this.mdnMain = mdnMain;
            this.cntrctKbn = cntrctKbn;
            this.alreadyLogged = alreadyLogged;
        }

        /**
         * Used only when a disagreement list was stored in the request manager.
         */
        LoginIDInfo(String mdnMain,
                    int cntrctKbn,
                    boolean alreadyLogged,
                    boolean isPpmInfoExist) {
            this.mdnMain = mdnMain;
            this.cntrctKbn = cntrctKbn;
            this.alreadyLogged = alreadyLogged;
            this.isPpmInfoExist = isPpmInfoExist;
        }

        void printMember() {
            LogUtil.d("#debug#", "  LoginIDInfo");
            LogUtil.d("#debug#", "     +-- mdnMain       = " + mdnMain);
            LogUtil.d("#debug#", "     +-- cntrctKbn     = " + getStringCntrctKbn(cntrctKbn));
            LogUtil.d("#debug#", "     +-- alreadyLogged = " + alreadyLogged);
            LogUtil.d("#debug#", "     +-- isPpmInfoExist = " + isPpmInfoExist);
        }
    }

    /**
     * Getters are null-safe: with no ID info they return false, "" or 0.
     */
    public static class InitResultInfo {
        private aSTCoreResult mResult;
        LoginIDInfo mLoginIDInfo;

        InitResultInfo(aSTCoreResult aResult, LoginIDInfo aLoginIDInfo) {
            mResult = aResult;
            mLoginIDInfo = aLoginIDInfo;
        }

        /**
         * Leaves the result null; used by the ID-setting path of init.
         */
        InitResultInfo(LoginIDInfo aLoginIDInfo) {
            mResult = null;
            mLoginIDInfo = aLoginIDInfo;
        }

        boolean isAlreadyLogged() {
            return (mLoginIDInfo != null && mLoginIDInfo.alreadyLogged);
        }

        String getMdnMain() {
            return (mLoginIDInfo != null) ? mLoginIDInfo.mdnMain : "";
        }

        int getCntrctKbn() {
            return (mLoginIDInfo != null) ? mLoginIDInfo.cntrctKbn : 0;
        }

        /**
         * Null ID info counts as false.
         */
        boolean isAuContract() {
            // contract type 1: au line
            return (mLoginIDInfo != null && mLoginIDInfo.cntrctKbn == 1);
        }

        boolean isPpmInfoExist() {
            if ( mLoginIDInfo == null ) {
                return false;
            }
            return mLoginIDInfo.isPpmInfoExist;
        }

        aSTCoreResult getResult() {
            return mResult;
        }

        /**
         * Prints nothing when there is no ID info.
         */
        void printMember() {
            if (mLoginIDInfo != null) {
                LogUtil.d("#debug#", "  InitResultInfo");
                LogUtil.d("#debug#", "     +-- mResult      = " + mResult);
                LogUtil.d("#debug#", "     +-- mLoginIDInfo = " + mLoginIDInfo);
                mLoginIDInfo.printMember();
            }
        }
    }
}
