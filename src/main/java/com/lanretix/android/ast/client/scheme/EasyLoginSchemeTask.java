/*
 * Runs one of three scheme-triggered login or token operations on a worker thread, reports a GA
 * start event and a GA end event, then closes the launching activity. Each start method stores its
 * inputs in fields and starts a thread, which calls prepare() to initialise LoginManager, keep the
 * core object and read the login state. If prepare fails or the state is not a logged-in one, the
 * static NoAuthHeader API is called. When logged in, the instance API is tried first, and a non-OK
 * return falls back to the NoAuthHeader call. Results reach exit() from a callback or directly on
 * a non-OK return.
 */
package com.lanretix.android.ast.client.scheme;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.lanretix.android.ast.ASTaCore.aSTCore;
import com.lanretix.android.ast.ASTaCore.aSTCoreResult;
import com.lanretix.android.ast.ASTaCore.aSTLoginInfo;
import com.lanretix.android.ast.ASTaCore.interfaces.astCoreCallback;
import com.lanretix.android.ast.client.LogUtil;
import com.lanretix.android.ast.client.UserAgent;
import com.lanretix.android.ast.client.Util;
import com.lanretix.android.ast.client.ga.GAManager;
import com.lanretix.android.ast.client.login.LoginManager;

import java.util.Collections;

/**
 * スキーマ起動時のEasyLogin実行タスクを実装.
 */
class EasyLoginSchemeTask {

    /**
     * Labels passed to GAManager as the method name of the start and end events; each start method
     * copies one into mMethodName.
     */
    private static final String METHOD_NAME_AU_ONE_CLICK_LOGIN = "au One-Clickログイン";
    private static final String METHOD_NAME_AU_ID_ONE_CLICK_LOGIN = "au ID One-Clickログイン";
    private static final String METHOD_NAME_AU_ID_TOKEN_UPDATE = "au ID Tokenアップデート";
    private static final String TOKEN_REFRESH_TRUE = "1";
    /**
     * Passed as the refresh argument of auOneClickLogin in do5n1.
     */
    private static final String TOKEN_REFRESH_FALSE = "0";
    /**
     * Set by the start method before its thread begins, then read by every GA event of that run,
     * including those sent from callbacks.
     */
    private String mMethodName;
    private Activity mActivity;
    private Context mContext;
    private String mOt;
    private String mSk;
    private String mTs;
    private String mUt;
    /**
     * Filled by prepare() from the login info, so it only holds this run's value after prepare()
     * returns true.
     */
    private int mLoginState;
    /**
     * Assigned in prepare() only after the core passes its null check; do5n1, do5n2 and do5n3 call
     * it, and they run only after prepare() returns true.
     */
    private aSTCore m_aSTCore;
    /**
     * Obtained on the worker thread before prepare(), since prepare() and every callback send
     * their end events through it.
     */
    private GAManager mGa;

    /**
     * au One-Click ログインの実行.
     * @param activity アクティビティ
     * @param context  コンテキスト
     * @param ot       ot
     * @param sk       sk
     * @param ts       ts
     */
    void startAuOneClickLogin(Activity activity, Context context, String ot, String sk, String ts) {
        LogUtil.d("#debugScheme", "EasyLoginSchemeTask.startAuOneClickLogin");
        mMethodName = METHOD_NAME_AU_ONE_CLICK_LOGIN;
        this.mActivity = activity;
        this.mContext = context;
        this.mOt = ot;
        this.mSk = sk;
        this.mTs = ts;

        // prepare() and the API calls run off the calling thread; the activity is touched only
        // later, through exit() posting to the main looper.
        new Thread(new Runnable() {
            @Override
            public void run() {

                // GAManager is initialised with the context before getInstance, so the start event
                // can be sent before anything else runs.
                GAManager.init(mContext);
                mGa = GAManager.getInstance();
                mGa.sendApiStartEvent("", mMethodName, context);
                // Both a failed prepare and a logged-out state use the call without an auth
                // header, which needs no m_aSTCore. A failed prepare has already sent the GA end
                // event; on the logged-out path passing true makes that call send it itself.
                if (!prepare()) {
                    do5n1NoAuthHeader(false);
                } else {
                    if (!SchemeUtil.isLogin(mLoginState)) {
                        do5n1NoAuthHeader(true);
                    } else {
                        do5n1(true);
                    }
                }
            }
        }).start();
    }

    /**
     * Calls the instance login with refresh fixed to 0, and its callback sends the end event and
     * exits. fallbackAll decides whether a non-OK return falls back to the static call.
     */
    private void do5n1(boolean fallbackAll) {
        LogUtil.d("#debugScheme", "EasyLoginSchemeTask.do5n1" + " ts=" + mTs + " refresh=0");
        aSTCoreResult result = m_aSTCore.auOneClickLogin(mOt, mSk, mTs, TOKEN_REFRESH_FALSE, new astCoreCallback() {
            @Override
            public void onResult(aSTCoreResult aResult, String output) {
                String result = Util.getErrorForGAEasyLogin(aResult.getCode());
                LogUtil.d("#debugScheme", "EasyLoginSchemeTask.do5n1" + " onResult result=" + result + " output=" + output);
                mGa.sendApiEndEvent("", mMethodName, result);
                exit();
            }
        });
        // On fallback this method sends the end event with the instance call's error and calls the
        // static API with false, so that call sends no second end event; e.g. an error return
        // sends one end event with its mapped code, then the static call only exits.
        if (fallbackAll && result != aSTCoreResult.OK) {
            String resultString = Util.getErrorForGAEasyLogin(result.getCode());
            LogUtil.d("#debugScheme", "EasyLoginSchemeTask.do5n1 fallback result=" + resultString + " klabResult=" + result.getCode());
            mGa.sendApiEndEvent("", mMethodName, resultString);
            do5n1NoAuthHeader(false);
        }
    }

    /**
     * Calls the static API with mOt only, so it works without m_aSTCore. isFirstApi tells whether
     * this call owns the GA end event: true when it is the first call of the run, false when an
     * earlier step already sent one.
     */
    private void do5n1NoAuthHeader(boolean isFirstApi) {
        LogUtil.d("#debugScheme", "EasyLoginSchemeTask.do5n1NoAuthHeader");
        aSTCoreResult result = aSTCore.auOneClickLoginAPI(mOt, new astCoreCallback() {
            @Override
            public void onResult(aSTCoreResult aResult, String output) {
                LogUtil.d("#debugScheme", "EasyLoginSchemeTask.do5n1NoAuthHeader" + " onResult result=" + aResult + " output=" + output);
                if (isFirstApi) {
                    String result = Util.getErrorForGAEasyLogin(aResult.getCode());
                    mGa.sendApiEndEvent("", mMethodName, result);
                }
                exit();
            }
        });
        // On a non-OK return the end event (if owned) and exit() are handled here as well; e.g.
        // logged out and the call returns an error: isFirstApi is true, so the mapped error is
        // sent and the activity is closed.
        if (result != aSTCoreResult.OK) {
            if (isFirstApi) {
                String resultString = Util.getErrorForGAEasyLogin(result.getCode());
                LogUtil.d("#debugScheme", "EasyLoginSchemeTask.do5n1NoAuthHeader result=" + resultString);
                mGa.sendApiEndEvent("", METHOD_NAME_AU_ONE_CLICK_LOGIN, resultString);
            }
            exit();
        }
    }

    /**
     * au ID One-Click ログインの実行.
     * @param activity  アクティビティ
     * @param context   コンテキスト
     * @param scheme    スキーマ
     * @param host      ホスト
     * @param ot        ot
     * @param sk        sk
     * @param ts        ts
     */
    void startAuIdOneClickLogin(
            final Activity activity, final Context context, final String scheme, final String host,
            String ot, String sk, String ts) {

        LogUtil.d("#debugScheme", "EasyLoginSchemeTask.startAuIdOneClickLogin");
        mMethodName = METHOD_NAME_AU_ID_ONE_CLICK_LOGIN;
        this.mActivity = activity;
        this.mContext = context;
        this.mOt = ot;
        this.mSk = sk;
        this.mTs = ts;

        new Thread(new Runnable() {
            @Override
            public void run() {

                GAManager.init(mContext);
                mGa = GAManager.getInstance();
                mGa.sendApiStartEvent("", mMethodName, mContext);

                // A failed prepare passes false because prepare() has already sent the end event;
                // a logged-out state passes true; a logged-in state tries the instance call with
                // procType 0 first.
                if (!prepare()) {
                    do5n2NoAuthHeader(false);
                } else {
                    LogUtil.d("#debugScheme", "EasyLoginSchemeTask.startAuIdOneClickLogin" + " Scheme=" + scheme);
                    if (!SchemeUtil.isLogin(mLoginState)) {
                        do5n2NoAuthHeader(true);
                    } else {
                        do5n2(0, true);
                    }
                }
            }
        }).start();
    }
    /**
     * Follows the pattern of do5n1 with the au ID login and a procType argument; the start method
     * passes 0. The callback sends the end event and exits.
     */
    private void do5n2(int procType, boolean fallbackAll) {
        LogUtil.d("#debugScheme", "EasyLoginSchemeTask.do5n2" + " ts=" + mTs + " procType=" + procType);
        aSTCoreResult result = m_aSTCore.auIDOneClickLogin(mOt, mSk, mTs, procType, new astCoreCallback() {
            @Override
            public void onResult(aSTCoreResult aResult, String output) {
                String result = Util.getErrorForGAEasyLogin(aResult.getCode());
                LogUtil.d("#debugScheme", "EasyLoginSchemeTask.do5n2" + " onResult result=" + result + " output=" + output);
                mGa.sendApiEndEvent("", mMethodName, result);
                exit();
            }
        });
        // The fallback sends the end event itself and then calls the static API with false, so
        // only one end event is recorded.
        if (fallbackAll && result != aSTCoreResult.OK) {
            String resultString = Util.getErrorForGAEasyLogin(result.getCode());
            LogUtil.d("#debugScheme", "EasyLoginSchemeTask.do5n2 fallback result=" + resultString + " klabResult=" + result.getCode());
            mGa.sendApiEndEvent("", mMethodName, resultString);
            do5n2NoAuthHeader(false);
        }
    }

    /**
     * Static counterpart of do5n2 that takes mOt and a fixed procType of 0. isFirstApi controls
     * the end event as in do5n1NoAuthHeader.
     */
    private void do5n2NoAuthHeader(boolean isFirstApi) {
        LogUtil.d("#debugScheme", "EasyLoginSchemeTask.do5n2NoAuthHeader" + " procType=0");
        aSTCoreResult result = aSTCore.auIDOneClickLoginAPI(mOt, 0, new astCoreCallback() {
            @Override
            public void onResult(aSTCoreResult aResult, String output) {
                LogUtil.d("#debugScheme", "EasyLoginSchemeTask.do5n2NoAuthHeader" + " onResult result=" + aResult.getCode() + " output=" + output);
                if (isFirstApi) {
                    String result = Util.getErrorForGAEasyLogin(aResult.getCode());
                    mGa.sendApiEndEvent("", mMethodName, result);
                }
                exit();
            }
        });
        // A non-OK return logs the code and then exits here, sending the end event only when this
        // was the first API call.
        if (result != aSTCoreResult.OK) {
            LogUtil.d("#debugScheme", "EasyLoginSchemeTask.do5n2NoAuthHeader result=" + result.getCode());
            if (isFirstApi) {
                String resultString = Util.getErrorForGAEasyLogin(result.getCode());
                mGa.sendApiEndEvent("", mMethodName, resultString);
            }
            exit();
        }
    }

    /**
     * au ID Tokenアップデートの実行.
     * @param activity  アクティビティ
     * @param context   コンテキスト
     * @param scheme    スキーマ
     * @param host      ホスト
     * @param sk        sk
     * @param ts        ts
     * @param ut        ut
     */
    void startAuIdTokenUpdate(
            final Activity activity, final Context context, final String scheme, final String host,
            String sk, String ts, String ut) {

        LogUtil.d("#debugScheme", "EasyLoginSchemeTask.startAuIdTokenUpdate");
        mMethodName = METHOD_NAME_AU_ID_TOKEN_UPDATE;
        this.mActivity = activity;
        this.mContext = context;
        // mOt is not assigned on this path; the token calls read only mUt, mSk and mTs.
        this.mSk = sk;
        this.mTs = ts;
        this.mUt = ut;

        new Thread(new Runnable() {
            @Override
            public void run() {

                GAManager.init(mContext);
                mGa = GAManager.getInstance();
                mGa.sendApiStartEvent("", mMethodName, mContext);

                if (!prepare()) {
                    do5n3NoAuthHeader(false);
                } else {
                    LogUtil.d("#debugScheme", "EasyLoginSchemeTask.startAuIdTokenUpdate" + " Scheme=" + scheme);
                    if (!SchemeUtil.isLogin(mLoginState)) {
                        do5n3NoAuthHeader(true);
                    } else {
                        do5n3(0, true);
                    }
                }
            }
        }).start();
    }
    /**
     * Uses mUt, mSk and mTs instead of mOt; procType appears only in the log line and is not
     * passed to the call.
     */
    private void do5n3(int procType, boolean fallbackAll) {
        LogUtil.d("#debugScheme", "EasyLoginSchemeTask.do5n3" + " ts=" + mTs + " procType=" + procType);
        aSTCoreResult result = m_aSTCore.auIDToken_resolver(mUt, mSk, mTs, new astCoreCallback() {
            @Override
            public void onResult(aSTCoreResult aResult, String output) {
                String result = Util.getErrorForGAEasyLogin(aResult.getCode());
                LogUtil.d("#debugScheme", "EasyLoginSchemeTask.do5n3" + " onResult result=" + result + " output=" + output);
                mGa.sendApiEndEvent("", mMethodName, result);
                exit();
            }
        });
        // As in do5n1 and do5n2, a non-OK return sends the end event here and falls back to the
        // static token call with false.
        if (fallbackAll && result != aSTCoreResult.OK) {
            String resultString = Util.getErrorForGAEasyLogin(result.getCode());
            LogUtil.d("#debugScheme", "EasyLoginSchemeTask.do5n3 fallback result=" + resultString + " klabResult=" + result.getCode());
            mGa.sendApiEndEvent("", mMethodName, resultString);
            do5n3NoAuthHeader(false);
        }
    }

    /**
     * Static token call that needs only mUt; the end event and exit follow the same rules as the
     * other NoAuthHeader methods.
     */
    private void do5n3NoAuthHeader(boolean isFirstApi) {
        LogUtil.d("#debugScheme", "EasyLoginSchemeTask.do5n3NoAuthHeader");
        aSTCoreResult result = aSTCore.auIDToken_resolverAPI(mUt, new astCoreCallback() {
            @Override
            public void onResult(aSTCoreResult aResult, String output) {
                LogUtil.d("#debugScheme", "EasyLoginSchemeTask.do5n3NoAuthHeader" + " onResult result=" + aResult.getCode() + " output=" + output);
                if (isFirstApi) {
                    String result = Util.getErrorForGAEasyLogin(aResult.getCode());
                    mGa.sendApiEndEvent("", mMethodName, result);
                }
                exit();
            }
        });
        if (result != aSTCoreResult.OK) {
            LogUtil.d("#debugScheme", "EasyLoginSchemeTask.do5n3NoAuthHeader result=" + result.getCode());
            if (isFirstApi) {
                String resultString = Util.getErrorForGAEasyLogin(result.getCode());
                mGa.sendApiEndEvent("", mMethodName, resultString);
            }
            exit();
        }
    }

    /**
     * 初期化.
     * @return 初期化結果 (true: 成功 / false: 失敗)
     */
    private boolean prepare() {
        // The same loginInfo object is passed to doInitAsParent and to getLoginState, and the
        // state is read from it only after the latter returns OK.
        aSTLoginInfo loginInfo = new aSTLoginInfo();

        LoginManager loginManager = LoginManager.getInstance();
        // Each failing step sends the GA end event itself and returns false. Callers therefore
        // pass false to the NoAuthHeader call, so the end event is not sent twice.
        aSTCoreResult result = loginManager.doInitAsParent(mContext, mContext.getPackageName(), loginInfo, false);
        if (result.getCode() != aSTCoreResult.CODE_OK) {
            // Init failures are reported as UNKNOWN_ERROR, not as the code actually returned.
            String errorCode = Util.getErrorForGAEasyLogin(aSTCoreResult.UNKNOWN_ERROR.getCode());
            LogUtil.d("#debugScheme", mMethodName + " doInitAsParent error result=" + errorCode);
            mGa.sendApiEndEvent("", mMethodName, errorCode);
            return false;
        }

        aSTCore astCore = loginManager.getASTCore();
        if (astCore == null) {
            String errorCode = Util.getErrorForGAEasyLogin(aSTCoreResult.UNKNOWN_ERROR.getCode());
            LogUtil.d("#debugScheme", mMethodName + " init aSTCore error result=" + errorCode);
            mGa.sendApiEndEvent("", mMethodName, errorCode);
            return false;
        }
        m_aSTCore = astCore;
        // The user agent is set on the core before any of this run's requests.
        UserAgent.init(mContext);
        m_aSTCore.setRequestAgent(UserAgent.getUA(""));

        // The state is queried for this app's own package name only.
        aSTCoreResult stateResult = m_aSTCore.getLoginState(Collections.singletonList(mContext.getPackageName()), loginInfo);
        if (stateResult != aSTCoreResult.OK) {
            String errorCode = Util.getErrorForGAEasyLogin(stateResult.getCode());
            LogUtil.d("#debugScheme", mMethodName + " getLoginState error result=" + errorCode);
            mGa.sendApiEndEvent("", mMethodName, errorCode);
            return false;
        }

        LogUtil.d("#debugScheme", mMethodName + " loginState=" + loginInfo.getLoginState());
        mLoginState = loginInfo.getLoginState();

        return true;
    }

    private void exit() {
        // exit() is called from the worker thread or from API callbacks, so the activity call is
        // posted to the main looper.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // With no activity passed in, nothing is closed and the run simply ends.
                if(mActivity != null) {
                    // finishAndRemoveTask exists from API 21 (LOLLIPOP) onward; older versions
                    // only move the task to the back.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        LogUtil.d("#debugScheme", "EasyLoginSchemeTask.exit mActivity.finishAndRemoveTask()");
                        mActivity.finishAndRemoveTask();
                    } else {
                        LogUtil.d("#debugScheme", "EasyLoginSchemeTask.exit mActivity.moveTaskToBack(true)");
                        mActivity.moveTaskToBack(true);
                    }
                }

            }
        });
    }
}
