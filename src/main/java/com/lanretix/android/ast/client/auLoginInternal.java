/*
 * Wraps the login library's public API for one master CP id. init checks the parameters, the
 * device and the app setup, then sets up the shared managers and sets isInitialized, which every
 * other public method checks first. Token, setting, registration and verification requests are
 * built as RequestCommand objects and pass through execCommand, which turns them away when a
 * first-priority parent is disabled or CommandManager will not accept them; their anonymous
 * callbacks report back to the caller and to GAManager. Login and logout events arrive at onLogin,
 * onLogout and onReLogin, which update the login state stored in UserLoginStatus and notify the
 * registered IASTListener. getASTLoginState reconciles that stored state with the current app
 * login, and the mGetTokenExecuting flag lets login events during a token request update the state
 * without calling the listener.
 */
package com.lanretix.android.ast.client;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.analytics.Tracker;
import com.lanretix.android.ast.ASTaCore.aSTCore;
import com.lanretix.android.ast.ASTaCore.aSTCoreException;
import com.lanretix.android.ast.ASTaCore.aSTCoreInfo;
import com.lanretix.android.ast.auIdLogin.ASTAuthType;
import com.lanretix.android.ast.auIdLogin.ASTLoginState;
import com.lanretix.android.ast.auIdLogin.ASTMode;
import com.lanretix.android.ast.auIdLogin.ASTResult;
import com.lanretix.android.ast.auIdLogin.IASTCallback;
import com.lanretix.android.ast.auIdLogin.IASTCallbackCancelLoginSequence;
import com.lanretix.android.ast.auIdLogin.IASTListener;
import com.lanretix.android.ast.auIdLogin.IASTPermissionCallback;
import com.lanretix.android.ast.auIdLogin.IASTTokenCallback;
import com.lanretix.android.ast.auIdLogin.IASTVerifyCustomerIdCallback;
import com.lanretix.android.ast.client.astmode.AstMode;
import com.lanretix.android.ast.client.command.CommandManager;
import com.lanretix.android.ast.client.command.GetTokenOption;
import com.lanretix.android.ast.client.command.RequestCheckASTLoginState;
import com.lanretix.android.ast.client.command.RequestCommand;
import com.lanretix.android.ast.client.command.RequestGetRequiredPermissions;
import com.lanretix.android.ast.client.command.RequestGetToken;
import com.lanretix.android.ast.client.command.RequestLogoutByUserAction;
import com.lanretix.android.ast.client.command.RequestRegisterId;
import com.lanretix.android.ast.client.command.RequestShowSettingMenu;
import com.lanretix.android.ast.client.command.RequestVerifyCustomerId;
import com.lanretix.android.ast.client.command.interfaces.RequestCommandCallback;
import com.lanretix.android.ast.client.command.interfaces.RequestGetRequiredPermissionsCallback;
import com.lanretix.android.ast.client.command.interfaces.RequestGetTokenCallback;
import com.lanretix.android.ast.client.common.BuildInfo;
import com.lanretix.android.ast.client.common.PermissionUtil;
import com.lanretix.android.ast.client.ga.GAManager;
import com.lanretix.android.ast.client.login.LoginManager;
import com.lanretix.android.ast.client.login.oidc.OidcId;
import com.lanretix.android.ast.client.loginstatus.ALMLAuIdLoginStatus;
import com.lanretix.android.ast.client.loginstatus.ParentStatus;
import com.lanretix.android.ast.client.loginstatus.ParentStatus.RoleType;
import com.lanretix.android.ast.client.loginstatus.UserLoginStatus;
import com.lanretix.android.ast.client.loginstatus.auIdAliasName;
import com.lanretix.android.ast.client.resource.ErrorStrings;
import com.lanretix.android.ast.client.resource.ResourceManager;
import com.lanretix.android.ast.client.role.Role;
import com.lanretix.android.ast.client.role.RoleFactory;
import com.lanretix.android.ast.client.scheme.EasyLoginSchemeActivity;
import com.lanretix.android.ast.client.screenorientation.ScreenOrientation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds the state for the one master CP id set by init. init_ passes this object to
 * auLoginManager.setAuLoginInternal under that id, so the manager holds it as the
 * auLoginInternalListener for that id.
 */
public class auLoginInternal
        implements auLoginInternalListener {
    /**
     * ABI name used by checkEnvironmentForAST21; together with AST21 it decides whether init
     * rejects the device as unsupported.
     */
    private static final String ABIS_x86 = "x86";
    private static final String AST21 = "AST21";
    private static final String ASTCORE_BUILD_BIND_IMEI = "IMEI";
    /**
     * Token type passed by every getAuidToken overload; commonGetToken compares each requested
     * type against it to decide whether forceAuLogin is overridden.
     */
    public static final String TOKEN_TYPE_AUONE = "auone_token";
    /**
     * A single slot: addASTListener replaces any earlier listener rather than adding another.
     * While it is null, onLogin, onLogout and onReLogin store a USER_DID_* state instead of
     * notifying anyone.
     */
    private IASTListener mAstListener;
    private String mClientId;
    private Context mContext;
    /**
     * True while a token request started by commonGetToken is outstanding. It is set before the
     * command is queued and cleared by that command's success or error callback. onLogin and
     * onReLogin read it to skip the listener call.
     */
    private boolean mGetTokenExecuting;
    /**
     * Set only as the last step of init_. Until init has fully succeeded, every other public
     * method throws IllegalStateException, except checkASTLoginState and the on* event handlers,
     * which return without doing anything.
     */
    private boolean isInitialized = false;
    /**
     * Key under which login state, GA events and commands are recorded. isValidCpidOnInit also
     * checks it against the aSTCore CP id list.
     */
    private String mMasterCpId;
    /**
     * The five-argument init normalizes this to an https URL with one trailing slash removed, and
     * it is passed to CommandManager and RoleFactory. It stays null if only the four-argument init
     * was ever called.
     */
    private String mResourcePath;
    private String mSchemeId;
    /**
     * Stores the login state per master CP id. It is created in init_, so it is touched only after
     * the isInitialized checks pass.
     */
    private UserLoginStatus mUserLoginStatus;
    private auLoginManager m_auLoginManager;

    /**
     * Method labels sent with the GA start and end events for each API. init passes the literal
     * "init" directly.
     */
    private class MethodName {
        private static final String GET_AUID_TOKEN = "getAuidToken";
        private static final String GET_AUTH_TOKEN = "getAuthToken";
        private static final String INIT = "init";
        private static final String REGISTER_ID = "registerId";
        private static final String SHOW_AST_SETTING = "showSettingMenu";
        private static final String VERIFY_CUSTOMER_ID = "verifyCustomerId";
    }

    public ASTResult init(Context context, String masterCpId, String schemeId, String clientId, String resourcePath) {
        if (!Util.isStringValid(resourcePath)) {
            return auLoginInternalError.createASTResult(auLoginInternalError.ResultCode.ERR_PARAM);
        }
        // The one-element array lets checkResourcePath hand back the rewritten string along with
        // its boolean result.
        String[] lResourcePath = {resourcePath};
        if (!checkResourcePath(lResourcePath)) {
            return auLoginInternalError.createASTResult(auLoginInternalError.ResultCode.ERR_PARAM);
        }
        resourcePath = lResourcePath[0];
        if (resourcePath.endsWith("/")) {
            int pos = resourcePath.lastIndexOf("/");
            resourcePath = resourcePath.substring(0, pos);
        }
        this.mResourcePath = resourcePath;
        return init(context, masterCpId, schemeId, clientId);
    }

    // Accepts https paths as they are and rewrites any other scheme to https.
    private boolean checkResourcePath(String[] resourcePath) {
        boolean result;
        if (resourcePath[0].startsWith("https://")) {
            result = true;
        } else if (resourcePath[0].indexOf("://") >= 0) {
            resourcePath[0] = resourcePath[0].replaceFirst(".*://", "https://");
            result = true;
        } else {
            // A path with no scheme separator is rejected, which makes init return ERR_PARAM.
            result = false;
        }
        return result;
    }

    /**
     * Runs its checks in a fixed order and stops at the first failure, sending that error to GA as
     * an init end event. The order is: OS version, x86 environment, CP id, content provider,
     * easy-login activity, SMS setting and registration extra parameter. init_ builds the managers
     * only after all of them pass. A successful init returns NO_ERROR and sends no GA end event.
     */
    public ASTResult init(Context context, String master_cp_id, String scheme_id, String client_id) {
        if (context == null || !Util.isStringValid(master_cp_id) || !Util.isStringValid(scheme_id) || !Util.isStringValid(client_id)) {
            return auLoginInternalError.createASTResult(auLoginInternalError.ResultCode.ERR_PARAM);
        }
        // Keeps the application context rather than the caller's, so this long-lived object does
        // not hold on to an Activity.
        this.mContext = context.getApplicationContext();
        this.mMasterCpId = master_cp_id;
        this.mSchemeId = scheme_id;
        this.mClientId = client_id;
        ResourceManager.getInstance(context);
        ErrorStrings.getInstance().init(context);
        // GAManager must be ready at this point because every failure path below calls
        // GAManager.getInstance().sendApiEndEvent.
        GAManager.init(this.mContext);
        // result stays NO_ERROR unless a check below replaces it, and it is what a fully
        // successful init returns.
        ASTResult result = auLoginInternalError.createASTResult(auLoginInternalError.ResultCode.NO_ERROR);
        if (isUnsupportedAstCore(context)) {
            result = auLoginInternalError.createASTResult(auLoginInternalError.ResultCode.ERR_UNSUPPORTED);
            GAManager.getInstance().sendApiEndEvent(this.mMasterCpId, "init", Util.getErrorForGA(result));
            return result;
        }
        if (!checkEnvironmentForAST21()) {
            result = auLoginInternalError.createASTResult(auLoginInternalError.ResultCode.ERR_UNSUPPORTED);
            GAManager.getInstance().sendApiEndEvent(this.mMasterCpId, "init", Util.getErrorForGA(result));
            return result;
        }
        try {
            // isValidCpidOnInit can throw aSTCoreException, which the catch below maps to
            // ERR_OTHER_2.
            if (!isValidCpidOnInit(this.mMasterCpId)) {
                result = auLoginInternalError.createASTResult(auLoginInternalError.ResultCode.ERR_INPUT_ERROR);
                GAManager.getInstance().sendApiEndEvent(this.mMasterCpId, "init", Util.getErrorForGA(result));
                return result;
            }
            // Outside ALML static mode, the app's own package must have a content provider. In
            // ALML static mode this check is skipped.
            if (!Util.isALMLStatic(this.mContext) && !Util.isContentProviderExist(this.mContext, this.mContext.getPackageName())) {
                result = auLoginInternalError.createASTResult(auLoginInternalError.ResultCode.ERR_UNSUPPORTED_ASTCORE);
                GAManager.getInstance().sendApiEndEvent(this.mMasterCpId, "init", Util.getErrorForGA(result));
                return result;
            } else if (!hasEasyLoginSchemeActivity(context)) {
                result = auLoginInternalError.createASTResult(auLoginInternalError.ResultCode.ERR_EASY_LOGIN_NOT_SETUP);
                GAManager.getInstance().sendApiEndEvent(this.mMasterCpId, "init", Util.getErrorForGA(result));
                return result;
            } else if (!validSendSmsSetting(context)) {
                result = auLoginInternalError.createASTResult(auLoginInternalError.ResultCode.ERR_INVALID_SEND_SMS_SETTING);
                GAManager.getInstance().sendApiEndEvent(this.mMasterCpId, "init", Util.getErrorForGA(result));
                return result;
            } else if (!isValidRegistrationExtraParam(context)) {
                result = auLoginInternalError.createASTResult(auLoginInternalError.ResultCode.ERR_REGISTRATION_EXTRA_PARAM);
                GAManager.getInstance().sendApiEndEvent(this.mMasterCpId, "init", Util.getErrorForGA(result));
                return result;
            }
        } catch (aSTCoreException e) {
            // An aSTCoreException during the checks ends init with ERR_OTHER_2, and no managers
            // are built.
            result = auLoginInternalError.createASTResult(auLoginInternalError.ResultCode.ERR_OTHER_2, "File0001-Err0001");
            GAManager.getInstance().sendApiEndEvent(this.mMasterCpId, "init", Util.getErrorForGA(result));
            return result;
        }
        try {
            // A setup failure after all checks have passed gets a different code, ERR_OTHER, and
            // its stack trace is logged, so the two catch blocks can be told apart. isInitialized
            // stays false because init_ sets it last.
            init_();
            return result;
        } catch (aSTCoreException e2) {
            LogUtil.printStackTrace(e2);
            result = auLoginInternalError.createASTResult(auLoginInternalError.ResultCode.ERR_OTHER, "File0001-Err0004");
            GAManager.getInstance().sendApiEndEvent(this.mMasterCpId, "init", Util.getErrorForGA(result));
            return result;
        }
    }

    /**
     * The order of steps matters. Stored alias data is restored before auLoginManager and
     * LoginManager are created. Callbacks that auLoginManager delivers during setup are ignored,
     * because isInitialized is still false. If any step throws, isInitialized stays false, though
     * the steps already run keep their effects.
     */
    private void init_() throws aSTCoreException {
        restoreAuidAliasSharedPreference();
        auLoginManager.init(this.mContext);
        this.m_auLoginManager = auLoginManager.getInstance();
        this.m_auLoginManager.setAuLoginInternal(this.mMasterCpId, this);
        this.mUserLoginStatus = new UserLoginStatus(this.mContext);
        GAManager.init(this.mContext);
        // LoginManager is created for the parent name that RoleFactory reports for this context.
        // getAuidAliasForASTaCore and isActiveId later rely on LoginManager.getInstance()
        // returning it.
        LoginManager.newInstance(this.mContext, RoleFactory.getParentName(this.mContext));
        // CommandManager receives the normalized resource path here. execCommand,
        // logoutByUserAction and checkASTLoginState pass the same path again with each request.
        CommandManager.getInstance().init(this.mContext, this.mResourcePath);
        OidcId.getInstance().setClientId(this.mContext, this.mClientId);
        OidcId.getInstance().setSchemeId(this.mContext, this.mSchemeId);
        this.isInitialized = true;
    }

    /**
     * Registers a GA tracker under the master CP id. A null tracker returns ERR_PARAM.
     */
    public ASTResult addGoogleAnalyticsTracker(Tracker tracker) {
        if (this.isInitialized) {
            if (tracker == null) {
                return auLoginInternalError.createASTResult(auLoginInternalError.ResultCode.ERR_PARAM);
            }
            GAManager.getInstance().addTracker(this.mMasterCpId, tracker);
            return auLoginInternalError.createASTResult(auLoginInternalError.ResultCode.NO_ERROR);
        }
        throw new IllegalStateException("auIdLogin is not initialized");
    }

    /**
     * Calls GAManager.removeTracker with the master CP id and, once initialized, always returns
     * NO_ERROR.
     */
    public ASTResult removeAllGoogleAnalyticsTracker() {
        if (this.isInitialized) {
            GAManager.getInstance().removeTracker(this.mMasterCpId);
            return auLoginInternalError.createASTResult(auLoginInternalError.ResultCode.NO_ERROR);
        }
        throw new IllegalStateException("auIdLogin is not initialized");
    }

    /**
     * Switches GA through a static GAManager setter that takes no CP id.
     */
    public ASTResult setGoogleAnalyticsEnabled(boolean isEnaled) {
        if (this.isInitialized) {
            GAManager.setGAEnabled(isEnaled);
            return auLoginInternalError.createASTResult(auLoginInternalError.ResultCode.NO_ERROR);
        }
        throw new IllegalStateException("auIdLogin is not initialized");
    }

    /**
     * The mode int is passed to ScreenOrientation without being checked here, and the result is
     * always NO_ERROR once initialized.
     */
    public ASTResult setScreenOrientation(int mode) {
        if (this.isInitialized) {
            ScreenOrientation.getInstance().setOrientation(this.mContext, mode);
            return auLoginInternalError.createASTResult(auLoginInternalError.ResultCode.NO_ERROR);
        }
        throw new IllegalStateException("auIdLogin is not initialized");
    }

    /**
     * Replaces the stored listener. A null listener returns ERR_PARAM and leaves the old one in
     * place.
     */
    public ASTResult addASTListener(IASTListener listener) {
        if (this.isInitialized) {
            if (listener == null) {
                return auLoginInternalError.createASTResult(auLoginInternalError.ResultCode.ERR_PARAM);
            }
            this.mAstListener = listener;
            return auLoginInternalError.createASTResult(auLoginInternalError.ResultCode.NO_ERROR);
        }
        throw new IllegalStateException("auIdLogin is not initialized");
    }

    /**
     * Asks for an auone token for requiredRole, with an Activity available for any UI. A missing
     * activity, role or callback returns ERR_PARAM and sends a GA end event. No GetTokenOption is
     * passed.
     */
    public ASTResult getAuidToken(Activity activity, String requiredRole, boolean forceAuLogin, IASTTokenCallback callback) {
        if (this.isInitialized) {
            ASTResult astResult;
            if (activity != null && Util.isStringValid(requiredRole) && callback != null) {
                return commonGetToken(MethodName.GET_AUID_TOKEN, activity, requiredRole, TOKEN_TYPE_AUONE, forceAuLogin, null, callback);
            }
            astResult = auLoginInternalError.createASTResult(auLoginInternalError.ResultCode.ERR_PARAM);
            GAManager.getInstance().sendApiEndEvent(this.mMasterCpId, MethodName.GET_AUID_TOKEN, Util.getErrorForGA(astResult));
            return astResult;
        }
        throw new IllegalStateException("auIdLogin is not initialized");
    }

    /**
     * Same as the overload above, but wraps authType in a GetTokenOption. authType itself is not
     * checked for null here.
     */
    public ASTResult getAuidToken(Activity activity, String requiredRole, boolean forceAuLogin, ASTAuthType authType, IASTTokenCallback callback) {
        if (this.isInitialized) {
            ASTResult astResult;
            if (activity != null && Util.isStringValid(requiredRole) && callback != null) {
                return commonGetToken(MethodName.GET_AUID_TOKEN, activity, requiredRole, TOKEN_TYPE_AUONE, forceAuLogin, new GetTokenOption(authType), callback);
            }
            astResult = auLoginInternalError.createASTResult(auLoginInternalError.ResultCode.ERR_PARAM);
            GAManager.getInstance().sendApiEndEvent(this.mMasterCpId, MethodName.GET_AUID_TOKEN, Util.getErrorForGA(astResult));
            return astResult;
        }
        throw new IllegalStateException("auIdLogin is not initialized");
    }

    /**
     * Overload without an Activity: commonGetToken and RequestGetToken receive null for it.
     */
    public ASTResult getAuidToken(String requiredRole, boolean forceAuLogin, IASTTokenCallback callback) {
        if (this.isInitialized) {
            ASTResult astResult;
            if (Util.isStringValid(requiredRole) && callback != null) {
                return commonGetToken(MethodName.GET_AUID_TOKEN, null, requiredRole, TOKEN_TYPE_AUONE, forceAuLogin, null, callback);
            }
            astResult = auLoginInternalError.createASTResult(auLoginInternalError.ResultCode.ERR_PARAM);
            GAManager.getInstance().sendApiEndEvent(this.mMasterCpId, MethodName.GET_AUID_TOKEN, Util.getErrorForGA(astResult));
            return astResult;
        }
        throw new IllegalStateException("auIdLogin is not initialized");
    }

    /**
     * Requests a token of token_type. commonGetToken forces an au login for any type other than
     * "auone_token", so forceAuLogin only has an effect when token_type is "auone_token".
     */
    public ASTResult getAuthToken(Activity activity, String requiredRole, String token_type, boolean forceAuLogin, IASTTokenCallback callback) {
        if (this.isInitialized) {
            ASTResult astResult;
            if (activity == null || !Util.isStringValid(requiredRole) || !Util.isStringValid(token_type) || callback == null) {
                astResult = auLoginInternalError.createASTResult(auLoginInternalError.ResultCode.ERR_PARAM);
                GAManager.getInstance().sendApiEndEvent(this.mMasterCpId, MethodName.GET_AUTH_TOKEN, Util.getErrorForGA(astResult));
                return astResult;
            }
            return commonGetToken(MethodName.GET_AUTH_TOKEN, activity, requiredRole, token_type, forceAuLogin, null, callback);
        }
        throw new IllegalStateException("auIdLogin is not initialized");
    }

    /**
     * Same as the overload above, with authType carried in a GetTokenOption.
     */
    public ASTResult getAuthToken(Activity activity, String requiredRole, String token_type, boolean forceAuLogin, ASTAuthType authType, IASTTokenCallback callback) {
        if (this.isInitialized) {
            ASTResult astResult;
            if (activity == null || !Util.isStringValid(requiredRole) || !Util.isStringValid(token_type) || callback == null) {
                astResult = auLoginInternalError.createASTResult(auLoginInternalError.ResultCode.ERR_PARAM);
                GAManager.getInstance().sendApiEndEvent(this.mMasterCpId, MethodName.GET_AUTH_TOKEN, Util.getErrorForGA(astResult));
                return astResult;
            }
            return commonGetToken(MethodName.GET_AUTH_TOKEN, activity, requiredRole, token_type, forceAuLogin, new GetTokenOption(authType), callback);
        }
        throw new IllegalStateException("auIdLogin is not initialized");
    }

    /**
     * getAuthToken without an Activity; it runs the same parameter checks except the one on the
     * activity.
     */
    public ASTResult getAuthToken(String requiredRole, String token_type, boolean forceAuLogin, IASTTokenCallback callback) {
        if (!this.isInitialized) {
            throw new IllegalStateException("auIdLogin is not initialized");
        } else if (Util.isStringValid(requiredRole) && Util.isStringValid(token_type) && callback != null) {
            return commonGetToken(MethodName.GET_AUTH_TOKEN, null, requiredRole, token_type, forceAuLogin, null, callback);
        } else {
            ASTResult astResult = auLoginInternalError.createASTResult(auLoginInternalError.ResultCode.ERR_PARAM);
            GAManager.getInstance().sendApiEndEvent(this.mMasterCpId, MethodName.GET_AUTH_TOKEN, Util.getErrorForGA(astResult));
            return astResult;
        }
    }

    /**
     * Shared token path for every getAuidToken and getAuthToken overload. Each caller has already
     * validated token_type, so the equals call below always has a string. The method raises the
     * flag, queues RequestGetToken, and lets the callbacks report to GA and the caller before
     * lowering the flag again.
     */
    private ASTResult commonGetToken(final String methodName, Activity activity, String requiredRole, String token_type, boolean forceAuLogin, GetTokenOption option, final IASTTokenCallback callback) {
        // The previous flag value is kept so that a request rejected at once can restore it.
        // Example: with the flag false, a call rejected with ERR_COMMAND_IN_PROGRESS puts it back
        // to false. If an earlier request was still running, the flag stays true for that request.
        boolean wasGetTokenExecuting = isGetTokenExecuting();
        setGetTokenExecuting(true);
        // Tokens other than the auone token always force an au login.
        if (!token_type.equals(TOKEN_TYPE_AUONE)) {
            forceAuLogin = true;
        }
        ASTResult astResult = execCommand(new RequestGetToken(this.mMasterCpId, activity, requiredRole, token_type, forceAuLogin, option, new RequestGetTokenCallback() {
            public void onSuccess(String auIdToken, String customerId, boolean isTokenCache) {
                // Cached tokens skip the GA end event, so only tokens fetched fresh count as
                // completed calls.
                if (!isTokenCache) {
                    GAManager.getInstance().sendApiEndEvent(auLoginInternal.this.mMasterCpId, methodName, Util.getErrorForGA(auLoginInternalError.createASTResult(auLoginInternalError.ResultCode.NO_ERROR)));
                }
                // The flag is cleared only after the caller's callback returns, so any login event
                // the callback triggers synchronously still sees a token request in progress.
                callback.onSuccess(auIdToken, customerId);
                auLoginInternal.this.setGetTokenExecuting(false);
            }

            public void onError(ASTResult result) {
                GAManager.getInstance().sendApiEndEvent(auLoginInternal.this.mMasterCpId, methodName, Util.getErrorForGA(result));
                callback.onError(result);
                auLoginInternal.this.setGetTokenExecuting(false);
            }
        }));
        // A command rejected by execCommand is never queued and its callbacks never run, so the
        // flag and the GA end event are handled here instead.
        if (astResult.getCode() != ASTResult.SUCCESS) {
            setGetTokenExecuting(wasGetTokenExecuting);
            GAManager.getInstance().sendApiEndEvent(this.mMasterCpId, methodName, Util.getErrorForGA(astResult));
        }
        return astResult;
    }

    private void setGetTokenExecuting(boolean value) {
        this.mGetTokenExecuting = value;
    }

    private boolean isGetTokenExecuting() {
        return this.mGetTokenExecuting;
    }

    /**
     * Sends the GA start event before the parameter check, so each call produces both a start and
     * an end event. On success the caller's callback is not invoked; only errors reach
     * callback.onError.
     */
    public ASTResult showSettingMenu(Activity activity, IASTCallback callback) {
        if (this.isInitialized) {
            ASTResult astResult;
            GAManager.getInstance().sendApiStartEvent(this.mMasterCpId, MethodName.SHOW_AST_SETTING, this.mContext);
            if (activity == null || callback == null) {
                astResult = auLoginInternalError.createASTResult(auLoginInternalError.ResultCode.ERR_PARAM);
                GAManager.getInstance().sendApiEndEvent(this.mMasterCpId, MethodName.SHOW_AST_SETTING, Util.getErrorForGA(astResult));
                return astResult;
            }
            astResult = execCommand(new RequestShowSettingMenu(this.mMasterCpId, activity, new RequestCommandCallback() {
                public void onSuccess() {
                    GAManager.getInstance().sendApiEndEvent(auLoginInternal.this.mMasterCpId, MethodName.SHOW_AST_SETTING, Util.getErrorForGA(auLoginInternalError.createASTResult(auLoginInternalError.ResultCode.NO_ERROR)));
                }

                public void onError(ASTResult result) {
                    GAManager.getInstance().sendApiEndEvent(auLoginInternal.this.mMasterCpId, MethodName.SHOW_AST_SETTING, Util.getErrorForGA(result));
                    callback.onError(result);
                }
            }));
            // On a synchronous rejection the command's callback never runs, so the end event is
            // sent here.
            if (astResult.getCode() != ASTResult.SUCCESS) {
                GAManager.getInstance().sendApiEndEvent(this.mMasterCpId, MethodName.SHOW_AST_SETTING, Util.getErrorForGA(astResult));
            }
            return astResult;
        }
        throw new IllegalStateException("auIdLogin is not initialized");
    }

    /**
     * Switches between ALML mode and the other modes. When the manifest places the core inside
     * ALML, it returns NO_ERROR and changes nothing. It refuses ALML_MODE unless ALML is
     * statically enabled. Setting the current mode again does nothing. A real change logs the app
     * out for the current role and rebuilds the roles for the new mode.
     */
    public ASTResult setAstMode(ASTMode mode) {
        if (!this.isInitialized) {
            throw new IllegalStateException("auIdLogin is not initialized");
        } else if (mode == null) {
            return auLoginInternalError.createASTResult(auLoginInternalError.ResultCode.ERR_PARAM);
        } else {
            if (Util.isCoreInALMLByManifest(this.mContext)) {
                return auLoginInternalError.createASTResult(auLoginInternalError.ResultCode.NO_ERROR);
            } else if (mode == ASTMode.ALML_MODE && !Util.isALMLStatic(this.mContext)) {
                return auLoginInternalError.createASTResult(auLoginInternalError.ResultCode.ERR_CANNOT_SET_ALML_MODE);
            } else {
                AstMode astMode = AstMode.getInstance();
                // A null AstMode instance is reported as ERR_OTHER with its own detail code.
                if (astMode == null) {
                    return auLoginInternalError.createASTResult(auLoginInternalError.ResultCode.ERR_OTHER, "File0001-Err0003");
                }
                // Setting the mode already stored returns here, before any logout or role rebuild.
                if (astMode.getAstMode(this.mContext).equals(mode)) {
                    return auLoginInternalError.createASTResult(auLoginInternalError.ResultCode.NO_ERROR);
                }
                astMode.setAstMode(this.mContext, mode);
                // The role is read after the new mode is stored. If RoleFactory has no role,
                // getRoleAndUpdate starts a rebuild and no app logout is sent.
                Role role = getRoleAndUpdate();
                if (role != null) {
                    this.m_auLoginManager.setAppLogoutAndNotify(role);
                }
                ParentStatus ps = ParentStatus.getInstance();
                RoleType roleType = ps.getRoleType(this.mContext);
                // In ALML mode, a parent of role type PARENT_IN_ALML is passed to auIDLogout as a
                // one-element list before getRole is called again. Other modes instead recreate
                // roles and resources from mResourcePath.
                if (mode == ASTMode.ALML_MODE) {
                    RoleFactory rf = RoleFactory.getInstance();
                    if (roleType.equals(RoleType.PARENT_IN_ALML)) {
                        rf.auIDLogout(this.mContext, new ArrayList<>(Collections.singletonList(ps.getParent(this.mContext))));
                    }
                    rf.getRole(this.mContext);
                } else {
                    RoleFactory.getInstance().createRoleAndUpdateResource(this.mContext, this.mResourcePath, false, null);
                }
                return auLoginInternalError.createASTResult(auLoginInternalError.ResultCode.NO_ERROR);
            }
        }
    }

    /**
     * Available only when isCore is true; otherwise it returns ERR_UNSUPPORTED_API. As with
     * showSettingMenu, success is reported to GA only, not to the callback.
     */
    public ASTResult registerId(Activity activity, IASTCallback callback) {
        if (this.isInitialized) {
            ASTResult astResult;
            GAManager.getInstance().sendApiStartEvent(this.mMasterCpId, MethodName.REGISTER_ID, this.mContext);
            if (activity == null || callback == null) {
                astResult = auLoginInternalError.createASTResult(auLoginInternalError.ResultCode.ERR_PARAM);
                GAManager.getInstance().sendApiEndEvent(this.mMasterCpId, MethodName.REGISTER_ID, Util.getErrorForGA(astResult));
                return astResult;
            } else if (isCore()) {
                astResult = execCommand(new RequestRegisterId(this.mMasterCpId, activity, new RequestCommandCallback() {
                    public void onSuccess() {
                        GAManager.getInstance().sendApiEndEvent(auLoginInternal.this.mMasterCpId, MethodName.REGISTER_ID, Util.getErrorForGA(auLoginInternalError.createASTResult(auLoginInternalError.ResultCode.NO_ERROR)));
                    }

                    public void onError(ASTResult result) {
                        GAManager.getInstance().sendApiEndEvent(auLoginInternal.this.mMasterCpId, MethodName.REGISTER_ID, Util.getErrorForGA(result));
                        callback.onError(result);
                    }
                }));
                if (astResult.getCode() != ASTResult.SUCCESS) {
                    GAManager.getInstance().sendApiEndEvent(this.mMasterCpId, MethodName.REGISTER_ID, Util.getErrorForGA(astResult));
                }
                return astResult;
            } else {
                astResult = auLoginInternalError.createASTResult(auLoginInternalError.ResultCode.ERR_UNSUPPORTED_API);
                GAManager.getInstance().sendApiEndEvent(this.mMasterCpId, MethodName.REGISTER_ID, Util.getErrorForGA(astResult));
                return astResult;
            }
        }
        throw new IllegalStateException("auIdLogin is not initialized");
    }

    /**
     * Runs only when the app is logged in for the current role, as judged by isAppLogin on the
     * result of getRoleAndUpdate; otherwise it returns ERR_UNSUPPORTED_API. Unlike registerId,
     * both success and error reach the caller's callback. offer is passed through to
     * RequestVerifyCustomerId unchanged.
     */
    public ASTResult verifyCustomerId(Activity activity, boolean offer, IASTVerifyCustomerIdCallback callback) {
        if (this.isInitialized) {
            ASTResult astResult;
            GAManager.getInstance().sendApiStartEvent(this.mMasterCpId, MethodName.VERIFY_CUSTOMER_ID, this.mContext);
            if (activity == null || callback == null) {
                astResult = auLoginInternalError.createASTResult(auLoginInternalError.ResultCode.ERR_PARAM);
                GAManager.getInstance().sendApiEndEvent(this.mMasterCpId, MethodName.VERIFY_CUSTOMER_ID, Util.getErrorForGA(astResult));
                return astResult;
            } else if (isAppLogin(getRoleAndUpdate())) {
                astResult = execCommand(new RequestVerifyCustomerId(this.mMasterCpId, activity, offer, new RequestCommandCallback() {
                    public void onSuccess() {
                        GAManager.getInstance().sendApiEndEvent(auLoginInternal.this.mMasterCpId, MethodName.VERIFY_CUSTOMER_ID, Util.getErrorForGA(auLoginInternalError.createASTResult(auLoginInternalError.ResultCode.NO_ERROR)));
                        callback.onSuccess();
                    }

                    public void onError(ASTResult result) {
                        GAManager.getInstance().sendApiEndEvent(auLoginInternal.this.mMasterCpId, MethodName.VERIFY_CUSTOMER_ID, Util.getErrorForGA(result));
                        callback.onError(result);
                    }
                }));
                if (astResult.getCode() != ASTResult.SUCCESS) {
                    GAManager.getInstance().sendApiEndEvent(this.mMasterCpId, MethodName.VERIFY_CUSTOMER_ID, Util.getErrorForGA(astResult));
                }
                return astResult;
            } else {
                astResult = auLoginInternalError.createASTResult(auLoginInternalError.ResultCode.ERR_UNSUPPORTED_API);
                GAManager.getInstance().sendApiEndEvent(this.mMasterCpId, MethodName.VERIFY_CUSTOMER_ID, Util.getErrorForGA(astResult));
                return astResult;
            }
        }
        throw new IllegalStateException("auIdLogin is not initialized");
    }

    /**
     * Non-core apps read the alias through Util.getAuidAliasForALML and turn an empty string into
     * null. Core apps ask LoginManager, and get null when none has been created.
     */
    public String getAuidAlias() {
        if (this.isInitialized) {
            if (!Util.isCore(this.mContext)) {
                String auidAlias = Util.getAuidAliasForALML(this.mContext);
                if (auidAlias != null && auidAlias.length() == 0) {
                    auidAlias = null;
                }
                return auidAlias;
            }
            return getAuidAliasForASTaCore();
        }
        throw new IllegalStateException("auIdLogin is not initialized");
    }

    /**
     * Passes permission results straight through, with no GA events. A rejection from execCommand,
     * such as ERR_PARENT_DISABLE, is returned directly.
     */
    public ASTResult getRequiredPermissions(final IASTPermissionCallback callback) {
        if (!this.isInitialized) {
            throw new IllegalStateException("auIdLogin is not initialized");
        } else if (callback != null) {
            return execCommand(new RequestGetRequiredPermissions(this.mMasterCpId, new RequestGetRequiredPermissionsCallback() {
                public void onSuccess(ArrayList<String> permissions) {
                    callback.onSuccess(permissions);
                }

                public void onError(ASTResult result) {
                    callback.onError(result);
                }
            }));
        } else {
            return auLoginInternalError.createASTResult(auLoginInternalError.ResultCode.ERR_PARAM);
        }
    }

    public boolean isALMLEnabled() {
        if (this.isInitialized) {
            return Util.isALMLStatic(this.mContext);
        }
        throw new IllegalStateException("auIdLogin is not initialized");
    }

    public boolean isCore() {
        if (this.isInitialized) {
            return Util.isCore(this.mContext);
        }
        throw new IllegalStateException("auIdLogin is not initialized");
    }

    /**
     * Hands the callback to CommandManager.cancelLoginSequence and returns NO_ERROR straight away.
     * Only a null callback is rejected, with ERR_PARAM.
     */
    public ASTResult cancelLoginSequence(IASTCallbackCancelLoginSequence callback) {
        if (!this.isInitialized) {
            throw new IllegalStateException("auIdLogin is not initialized");
        } else if (callback == null) {
            return auLoginInternalError.createASTResult(auLoginInternalError.ResultCode.ERR_PARAM);
        } else {
            CommandManager.getInstance().cancelLoginSequence(callback);
            return auLoginInternalError.createASTResult(auLoginInternalError.ResultCode.NO_ERROR);
        }
    }

    /**
     * For non-core apps the ID is active when the ALML alias is non-empty. For core apps the
     * answer comes from LoginManager, and it is false when none has been created.
     */
    public boolean isActiveId() {
        if (!this.isInitialized) {
            throw new IllegalStateException("auIdLogin is not initialized");
        } else if (!Util.isCore(this.mContext)) {
            return !Util.getAuidAliasForALML(this.mContext).equals("");
        } else {
            LoginManager lm = LoginManager.getInstance();
            if (lm == null) {
                return false;
            }
            return lm.isActiveID(this.mContext);
        }
    }

    /**
     * Returns the core build info string, or null when aSTCoreInfo throws aSTCoreException.
     */
    public String getASTVersion() {
        if (!this.isInitialized) {
            throw new IllegalStateException("auIdLogin is not initialized");
        }
        try {
            return new aSTCoreInfo(this.mContext).getBuildInfo();
        } catch (aSTCoreException e) {
            return null;
        }
    }

    /**
     * Queues the logout directly on CommandManager and bypasses execCommand, so neither the
     * disabled-parent check nor canCommandAdd applies, and nothing is returned. Its callbacks are
     * empty, so this class learns nothing about the outcome.
     */
    public void logoutByUserAction() {
        if (this.isInitialized) {
            LogUtil.dTrace("#debugLogin", "auLoginInternal.logoutByUserAction masterCpId=" + this.mMasterCpId);
            RequestLogoutByUserAction commandParameter = new RequestLogoutByUserAction(this.mMasterCpId, new RequestCommandCallback() {
                public void onSuccess() {
                }

                public void onError(ASTResult result) {
                }
            });
            CommandManager.getInstance().addRequest(commandParameter, this.mContext, this.mResourcePath);
            return;
        }
        throw new IllegalStateException("auIdLogin is not initialized");
    }

    /**
     * Reconciles the stored state with whether the app is logged in now. Example: stored
     * USER_DID_LOGIN with app login true returns USER_DID_LOGIN but stores LOGINED, so the next
     * call returns LOGINED. Stored LOGINED with app login false returns USER_DID_LOGOUT and stores
     * NO_LOGIN. A USER_DID_* value is therefore returned once and then settled.
     */
    public ASTLoginState getASTLoginState() {
        if (this.isInitialized) {
            LogUtil.d("#debugLogin", "auLoginInternal.getASTLoginState masterCpId=" + this.mMasterCpId + " start");
            ASTLoginState loginState = this.mUserLoginStatus.getUserInfo(this.mMasterCpId).getLoginState();
            // While any first-priority parent is disabled, the stored state is returned as it is,
            // with no role lookup and no write.
            if (Util.getFirstPriorityDisabledParents(this.mContext).size() != 0) {
                return loginState;
            }
            boolean appLogin = isAppLogin(getRoleAndUpdate());
            ASTLoginState retUserLoginState = loginState;
            // The states fall into two groups: logged in (LOGINED, USER_DID_LOGIN) and logged out
            // (NO_LOGIN, USER_DID_LOGOUT). A state whose group already matches appLogin is
            // returned unchanged.
            switch (loginState) {
                case LOGINED:
                case USER_DID_LOGIN:
                    if (!appLogin) {
                        retUserLoginState = ASTLoginState.USER_DID_LOGOUT;
                        break;
                    }
                    break;
                case NO_LOGIN:
                case USER_DID_LOGOUT:
                    if (appLogin) {
                        retUserLoginState = ASTLoginState.USER_DID_LOGIN;
                        break;
                    }
                    break;
            }
            LogUtil.d("#debugLogin", "auLoginInternal.getASTLoginState masterCpId=" + this.mMasterCpId + " appLogin=" + appLogin + " loginState=" + loginState + " retUserLoginState=" + retUserLoginState);
            // Only the transitional results are written back, in their settled form. LOGINED and
            // NO_LOGIN leave storage untouched.
            if (retUserLoginState == ASTLoginState.USER_DID_LOGIN) {
                this.mUserLoginStatus.updateUserInfo(this.mMasterCpId, ASTLoginState.LOGINED.getInt());
            } else if (retUserLoginState == ASTLoginState.USER_DID_LOGOUT) {
                this.mUserLoginStatus.updateUserInfo(this.mMasterCpId, ASTLoginState.NO_LOGIN.getInt());
            }
            return retUserLoginState;
        }
        throw new IllegalStateException("auIdLogin is not initialized");
    }

    /**
     * Queues a login-state check the same way logoutByUserAction does, bypassing execCommand.
     * Unlike the API methods, it returns without throwing when init has not finished.
     */
    public void checkASTLoginState() {
        if (this.isInitialized) {
            LogUtil.dTrace("#debugLogin", "auLoginInternal.checkASTLoginState masterCpId=" + this.mMasterCpId);
            RequestCheckASTLoginState commandParameter = new RequestCheckASTLoginState(this.mMasterCpId, new RequestCommandCallback() {
                public void onSuccess() {
                }

                public void onError(ASTResult result) {
                }
            });
            CommandManager.getInstance().addRequest(commandParameter, this.mContext, this.mResourcePath);
        }
    }

    /**
     * Handles a logout event. From LOGINED, USER_DID_LOGIN or USER_DID_LOGOUT: with a listener it
     * stores NO_LOGIN and then calls onLogout; without one it stores USER_DID_LOGOUT so
     * getASTLoginState can report it later. NO_LOGIN is left unchanged, and events before init
     * completes are ignored.
     */
    public void onLogout() {
        if (this.isInitialized) {
            ASTLoginState loginState = this.mUserLoginStatus.getUserInfo(this.mMasterCpId).getLoginState();
            switch (loginState) {
                case LOGINED:
                case USER_DID_LOGOUT:
                case USER_DID_LOGIN:
                    if (this.mAstListener != null) {
                        LogUtil.d("#debugLogin", "auLoginInternal.onLogout masterCpId=" + this.mMasterCpId + " loginState=" + loginState + "->NO_LOGIN call mAstListener.onLogout()");
                        // The state is written before the listener runs, so a listener that reads
                        // the stored state already finds NO_LOGIN.
                        this.mUserLoginStatus.updateUserInfo(this.mMasterCpId, ASTLoginState.NO_LOGIN.getInt());
                        this.mAstListener.onLogout();
                        return;
                    }
                    LogUtil.d("#debugLogin", "auLoginInternal.onLogout masterCpId=" + this.mMasterCpId + " loginState=" + loginState + "->USER_DID_LOGOUT" + " mAstListener == null");
                    // Skips the write when the state is already USER_DID_LOGOUT.
                    if (loginState != ASTLoginState.USER_DID_LOGOUT) {
                        this.mUserLoginStatus.updateUserInfo(this.mMasterCpId, ASTLoginState.USER_DID_LOGOUT.getInt());
                    }
                    return;
                case NO_LOGIN:
                    LogUtil.d("#debugLogin", "auLoginInternal.onLogout masterCpId=" + this.mMasterCpId + " loginState=" + loginState);
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Handles a login event and mirrors onLogout. LOGINED is left alone. From the other states:
     * while a token request is running, the state becomes LOGINED without calling the listener.
     * Otherwise, with a listener it stores LOGINED and calls onLogin; without one it stores
     * USER_DID_LOGIN for getASTLoginState to report.
     */
    public void onLogin() {
        if (this.isInitialized) {
            ASTLoginState loginState = this.mUserLoginStatus.getUserInfo(this.mMasterCpId).getLoginState();
            switch (loginState) {
                case LOGINED:
                    LogUtil.d("#debugLogin", "auLoginInternal.onLogin masterCpId=" + this.mMasterCpId + " loginState=" + loginState);
                    return;
                case NO_LOGIN:
                case USER_DID_LOGOUT:
                case USER_DID_LOGIN:
                    if (isGetTokenExecuting()) {
                        LogUtil.d("#debugLogin", "auLoginInternal.onLogin masterCpId=" + this.mMasterCpId + " loginState=" + loginState + "->LOGINED isGetTokenExecuting() == true");
                        this.mUserLoginStatus.updateUserInfo(this.mMasterCpId, ASTLoginState.LOGINED.getInt());
                        return;
                    } else if (this.mAstListener != null) {
                        LogUtil.d("#debugLogin", "auLoginInternal.onLogin masterCpId=" + this.mMasterCpId + " loginState=" + loginState + "->LOGINED call mAstListener.onLogin()");
                        this.mUserLoginStatus.updateUserInfo(this.mMasterCpId, ASTLoginState.LOGINED.getInt());
                        this.mAstListener.onLogin();
                        return;
                    }
                    LogUtil.d("#debugLogin", "auLoginInternal.onLogin masterCpId=" + this.mMasterCpId + " loginState=" + loginState + "->USER_DID_LOGIN" + " mAstListener == null");
                    if (loginState != ASTLoginState.USER_DID_LOGIN) {
                        this.mUserLoginStatus.updateUserInfo(this.mMasterCpId, ASTLoginState.USER_DID_LOGIN.getInt());
                    }
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Unlike onLogin, this never reads the stored state, so it acts even when the state is LOGINED
     * and notifies the listener again. Without a listener it always writes USER_DID_LOGIN.
     */
    public void onReLogin() {
        if (this.isInitialized) {
            LogUtil.d("#debugLogin", "auLoginInternal.onReLogin masterCpId=" + this.mMasterCpId);
            if (isGetTokenExecuting()) {
                LogUtil.d("#debugLogin", "auLoginInternal.onReLogin masterCpId=" + this.mMasterCpId + " isGetTokenExecuting() == true");
                this.mUserLoginStatus.updateUserInfo(this.mMasterCpId, ASTLoginState.LOGINED.getInt());
            } else if (this.mAstListener != null) {
                LogUtil.d("#debugLogin", "auLoginInternal.onReLogin masterCpId=" + this.mMasterCpId + " call mAstListener.onLogin()");
                this.mUserLoginStatus.updateUserInfo(this.mMasterCpId, ASTLoginState.LOGINED.getInt());
                this.mAstListener.onLogin();
            } else {
                LogUtil.d("#debugLogin", "auLoginInternal.onReLogin masterCpId=" + this.mMasterCpId + " mAstListener == null");
                this.mUserLoginStatus.updateUserInfo(this.mMasterCpId, ASTLoginState.USER_DID_LOGIN.getInt());
            }
        }
    }

    /**
     * Returns RoleFactory's current role. When there is none, it starts
     * createRoleAndUpdateResource but still returns null, so callers treat that call as not logged
     * in.
     */
    private Role getRoleAndUpdate() {
        RoleFactory rf = RoleFactory.getInstance();
        Role role = rf.getRole(this.mContext);
        if (role == null) {
            LogUtil.d("#debugLogin", "auLoginInternal.getRoleAndUpdate masterCpId=" + this.mMasterCpId + " role == null");
            rf.createRoleAndUpdateResource(this.mContext, this.mResourcePath, false, null);
        }
        return role;
    }

    /**
     * A null role gives false without consulting auLoginManager.
     */
    private boolean isAppLogin(Role role) {
        return role != null && this.m_auLoginManager.judgeAndUpdateAppLogin(role);
    }

    /**
     * In ALML static mode any CP id is accepted. An aSTCoreInfo is built only so that an
     * aSTCoreException from its constructor reaches init, and the object itself is discarded.
     * Otherwise the id must appear in the aSTCore CP id list, compared with equals.
     */
    private boolean isValidCpidOnInit(String masterCpid) throws aSTCoreException {
        if (Util.isALMLStatic(this.mContext)) {
            new aSTCoreInfo(this.mContext);
            return true;
        }
        aSTCore core = new aSTCore(this.mContext);
        List<String> cpidList = new ArrayList<>();
        core.getCPIDList(cpidList);
        if (cpidList.indexOf(masterCpid) == -1) {
            return false;
        }
        return true;
    }

    /**
     * Unsupported only when the SDK is not above ICS and ALML is not statically enabled; either
     * condition on its own makes the environment usable.
     */
    private boolean isUnsupportedAstCore(Context context) {
        return (BuildInfo.isSdkVersionOverICS() || Util.isALMLStatic(context)) ? false : true;
    }

    /**
     * Returns false, which rejects the device, only when it supports the x86 ABI and its model is
     * not AST21. Example: an x86 device named AST21 passes, an x86 device with any other model
     * fails, and every non-x86 device passes.
     */
    private boolean checkEnvironmentForAST21() {
        return (BuildInfo.isSupportedABI(ABIS_x86) && !BuildInfo.isModelName(AST21)) ? false : true;
    }

    /**
     * Null when LoginManager has not been created.
     */
    private String getAuidAliasForASTaCore() {
        LoginManager lm = LoginManager.getInstance();
        if (lm == null) {
            return null;
        }
        return lm.getAuidAlias(this.mContext);
    }

    /**
     * Probes for EasyLoginSchemeActivity by writing back its current enabled state with flag 1,
     * PackageManager.DONT_KILL_APP, so the component's state does not change. Any exception, such
     * as the one for a component not declared in the manifest, means easy login is not set up.
     */
    private boolean hasEasyLoginSchemeActivity(Context context) {
        String easyLoginSchemeActivity = EasyLoginSchemeActivity.class.getName();
        try {
            PackageManager packageManager = context.getPackageManager();
            ComponentName schemeActivity = new ComponentName(context, easyLoginSchemeActivity);
            packageManager.setComponentEnabledSetting(schemeActivity, packageManager.getComponentEnabledSetting(schemeActivity), 1);
        } catch (Exception e) {
            LogUtil.printStackTrace(e);
            return false;
        }
        return true;
    }

    /**
     * When the send-SMS type is "astacore.login.auth.send_sms_oneself",
     * PermissionUtil.isRequestPermissionFromApplication must report SEND_SMS for the app; any
     * other type passes.
     */
    private boolean validSendSmsSetting(Context context) {
        String astcoreSendSmsType = ASTCoreOptionalFeature.getSendSmsType(this.mContext);
        LogUtil.d("#debug#", "LoginManager.validSendSmsSetting()  #-- sendSmsType = " + astcoreSendSmsType);
        if (astcoreSendSmsType.equals("astacore.login.auth.send_sms_oneself")) {
            if (!PermissionUtil.isRequestPermissionFromApplication(context, "android.permission.SEND_SMS")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Rejects a registration extra value configured without its URL key. A key alone, both, or
     * neither are all accepted.
     */
    private boolean isValidRegistrationExtraParam(Context context) {
        String extraParamKey = ASTCoreOptionalFeature.getOidcExtraParamRegistrationUrl(context);
        String extraParamValue = ASTCoreOptionalFeature.getOidcExtraParamRegistrationVal(context);
        if (!Util.isStringValid(extraParamKey) && Util.isStringValid(extraParamValue)) {
            return false;
        }
        return true;
    }

    /**
     * Gate for the API commands. A disabled first-priority parent takes precedence over everything
     * else and returns ERR_PARENT_DISABLE with the list of parents. canCommandAdd then decides: 0
     * or 4 queue the command and return NO_ERROR, 2 returns ERR_COMMAND_IN_PROGRESS, and any other
     * value is logged as a full queue and returns ERR_OTHER.
     */
    private ASTResult execCommand(RequestCommand commandParameter) {
        ArrayList<String> alert_disabled_parents = Util.getFirstPriorityDisabledParents(this.mContext);
        if (alert_disabled_parents.size() != 0) {
            return auLoginInternalError.createASTResult(auLoginInternalError.ResultCode.ERR_PARENT_DISABLE, "", alert_disabled_parents);
        }
        CommandManager manager = CommandManager.getInstance();
        int result = manager.canCommandAdd(commandParameter, this.mContext);
        if (!(result == 0 || result == 4)) {
            if (result == 2) {
                LogUtil.d("#debugQueue", "auLoginInternal.execCommand masterCpId=" + this.mMasterCpId + "ERR_COMMAND_IN_PROGRESS:" + String.valueOf(commandParameter.getClass()));
                return auLoginInternalError.createASTResult(auLoginInternalError.ResultCode.ERR_COMMAND_IN_PROGRESS);
            }
            LogUtil.d("#debugQueue", "auLoginInternal.execCommand masterCpId=" + this.mMasterCpId + "queue full:" + String.valueOf(commandParameter.getClass()));
            return auLoginInternalError.createASTResult(auLoginInternalError.ResultCode.ERR_OTHER, "File0001-Err0002");
        }
        manager.addRequest(commandParameter, this.mContext, this.mResourcePath);
        LogUtil.d("#debugQueue", "auLoginInternal.execCommand masterCpId=" + this.mMasterCpId + " addRequest:" + String.valueOf(commandParameter.getClass()));
        return auLoginInternalError.createASTResult(auLoginInternalError.ResultCode.NO_ERROR);
    }

    /**
     * Runs the version 0 to 1 alias restore on both ALMLAuIdLoginStatus and auIdAliasName. init_
     * calls it first, before any manager is set up.
     */
    private void restoreAuidAliasSharedPreference() {
        ALMLAuIdLoginStatus.getInstance().restoreAuidAliasVersion0to1(this.mContext);
        auIdAliasName.getInstance().restoreAuidAliasVersion0to1(this.mContext);
    }
}
