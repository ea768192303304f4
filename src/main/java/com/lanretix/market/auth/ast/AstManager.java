/*
 * Keeps one process-wide manager over a single AuIdLoginAccessor that init creates for a cp key,
 * and exposes token requests, login state, listeners, logout and the setting menu on top of it.
 * init, or initACore, must succeed first. Until then, the callback-based token methods and
 * showSettingMenu report ERR_NOT_INITIALIZED, getAuOneTokenBlocking returns an empty string, and
 * the other instance methods do nothing or return false. Token requests go through the accessor,
 * which runs each one in an AstCoreAccessTask, and their auIdLogin callbacks are adapted to
 * AuIdLoginResult or AuIdSettingResult. Methods that show a screen first cancel any running login
 * sequence and continue only in its onFinish.
 */
package com.lanretix.market.auth.ast;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.lanretix.android.ast.auIdLogin;
import com.lanretix.market.activity.ActivityPreference;
import com.lanretix.market.auth.AuOneTokenAccessWrapper;
import com.lanretix.market.data.DataAccessor;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.KStaticInfo;

import java.util.List;

public class AstManager {
    private static final String TAG = "AstManager";

    /**
     * Created eagerly when the class loads, so getInstance never returns null and all callers
     * share the accessor and cp key below.
     */
    private static AstManager instance = new AstManager();

    private static final int API_RETRY_INTERVAL = 50;
    /**
     * Retries for error code 7 are gated by ++retryCount < API_MAX_RETRY_COUNT. With 0 here, the
     * first error makes retryCount 1, the test fails, and the error goes straight to the caller's
     * callback without sleeping API_RETRY_INTERVAL.
     */
    private static final int API_MAX_RETRY_COUNT = 0;

    /**
     * Null until initAstCore succeeds, and no method here sets it back to null; every public
     * instance method checks it before use.
     */
    private AuIdLoginAccessor mAuIdLogin = null;
    /**
     * cp key from the successful init, passed as the cpId to every token request.
     */
    private String mCpId = null;

    public static final int ERR_DISPLAY_TEXT   = 1;
    /**
     * ERR_NO_ACCOUNT and ERR_NOT_INITIALIZED reach onError with an empty description, unlike
     * library errors, which carry their own description and code.
     */
    public static final int ERR_NO_ACCOUNT     = 1001;
    public static final int ERR_NOT_INITIALIZED = 1002;

    /**
     * Shared between a token callback and the thread waiting in getAuOneTokenBlocking; the fields
     * are volatile so the polling loop sees the callback's writes.
     */
    private class BlockingToken {
        volatile String token = null;
        volatile boolean isErr = false;
    }

    public interface AuIdLoginResult {
        void onSuccess(String accessToken, String accessTokenSecret);

        void onError(String errorDescription, int errorCode);
    }

    public interface AuIdSettingResult {
        void onError(String errorDescription, int errorCode);
    }

    public interface AstListener{
        void onLogin();
        void onLogout();
    }

    /**
     * singleton
     * @return
     */
    public static AstManager getInstance() {
        return instance;
    }

    /**
     * コア利用
     */
    public void init(Context activity, String cpKey){
        // Quick unsynchronized checks. initAstCore repeats both under the lock, so two callers
        // racing past them still end with at most one accessor stored.
        if (mAuIdLogin != null) {
            return;
        }

        if (TextUtils.isEmpty(cpKey)){
            return;
        }
        
        initAstCore(activity, cpKey);
    }
    
    /**
     * コア利用
     */
    synchronized private void initAstCore(Context activity, String cpKey){
        KLog.funcIn(TAG, "initAstCore");
        
        if (mAuIdLogin != null) {
            KLog.funcOut(TAG, "initAstCore: already init");
            return;
        }

        if (TextUtils.isEmpty(cpKey)){
            KLog.funcOut(TAG, "initAstCore: empty cp id");
            return;
        }

        AuIdLoginAccessor astCore = new AuIdLoginAccessor();
        // On a null or nonzero result the field stays null, so a later init call can try again
        // with a fresh accessor.
        auIdLogin.ASTResult astClientResult = astCore.init(activity, cpKey);
        if ((astClientResult == null) || (astClientResult.getCode()) != 0){
            KLog.funcOut(TAG, "initAstCore: failed init");
            return;
        }
        
        // Assigned only after a successful init, so a non-null mAuIdLogin always comes with its
        // mCpId.
        mAuIdLogin = astCore;
        mCpId = cpKey;
        
        KLog.funcOut(TAG, "initAstCore");
    }

    /**
     * オブジェクトの解放
     */
    public void clean(){
        if(mAuIdLogin != null){
              // Drops every listener added through setAstListener but keeps the accessor, so token
              // calls still work afterwards.
              mAuIdLogin.cleanASTListener();
        }
    }

    /**
     * AstListener指定
     * @param listener ASTのListener
     */
    public void setAstListener(final AstListener listener){
          // Before init the listener is not registered, and no later init adds it.
          if( mAuIdLogin == null ) {
              return ;
          }

          // Adapter that forwards login and logout events and tolerates a null listener. Each call
          // adds a new adapter, so registering the same listener twice delivers each event twice.
          auIdLogin.IASTListener     listenerAst = new auIdLogin.IASTListener() {
                @Override
                public void onLogout() {
                    if (listener != null) {
                        listener.onLogout();
                    }
                }

                @Override
                public void onLogin() {
                    if (listener != null) {
                        listener.onLogin();
                    }
                }
            };
          mAuIdLogin.addASTListener(listenerAst);
    }

    
    /**
     * au one IDトークン取得 ASTの認証画面を表示します。　結果はコールバックで受け取ります。
     * @param activity
     * @param forceRefresh auOneIdのトークン再取得指定
     * @param callback auOne ID取得時のコールバック
     */
    public void getAuOneToken(final Activity activity, final boolean forceRefresh, final AuIdLoginResult callback) {
        if (mAuIdLogin == null) {
            // callback must be non-null; every outcome, including these early ones, is reported
            // through it.
            callback.onError("", ERR_NOT_INITIALIZED);
            return;
        }

        // Unlike getAuOneTokenSilentPassLoginCheck, a logged-out state is reported as
        // ERR_NO_ACCOUNT without sending a token request.
        if (!isLogin()){
            callback.onError("", ERR_NO_ACCOUNT);
            return;
        }

        // 1.シーケンスのキャンセル
        // 2.キャンセル終了を待つ（コールバック）
        // 3.ASTの認証画面を表示する。
        mAuIdLogin.cancelLoginSequence(new auIdLogin.IASTCallbackCancelLoginSequence(){
            // onFinish runs either from the library or directly from the accessor when the cancel
            // request fails at once, so the token request goes ahead in both cases.
            @Override
            public void onFinish() {
                // Passing the activity makes AstCoreAccessTask use the non-silent getAuidToken,
                // the path that shows the authentication screen.
                mAuIdLogin.getAuidToken(activity, mCpId, forceRefresh, new auIdLogin.IASTTokenCallback() {
                    // The counter lives in this callback object, and a retry passes this same
                    // object back in, so the count carries across attempts.
                    private int retryCount = 0;

                    @Override
                    public void onSuccess(String accessToken, String accessTokenSecret) {
                        callback.onSuccess(accessToken, accessTokenSecret);
                    }

                    @Override
                    public void onError(auIdLogin.ASTResult err) {
                        // Only code 7 is retried. Other codes, and code 7 once the count is
                        // reached, go to callback.onError with the library's description and code.
                        if (err.getCode() == 7 && (++retryCount < API_MAX_RETRY_COUNT)) {
                            try {
                                Thread.sleep(API_RETRY_INTERVAL);
                            } catch (InterruptedException ignored) {
                            }
                            mAuIdLogin.getAuidToken(activity, mCpId, forceRefresh, this);
                            return;
                        }
                        callback.onError(err.getDescription(), err.getCode());
                    }
                });
            }
        });
    }

    /**
     * au one IDトークン取得 ASTの認証画面を表示しません。　アクティビティが必要なerrorCodeやaccessTokenが返りません。
     * @param forceRefresh auOneIdのトークン再取得指定
     * @param callback auOne ID取得時のコールバック
     */
    public void getAuOneTokenSilent(final boolean forceRefresh, final AuIdLoginResult callback){
        if(mAuIdLogin == null){
            callback.onError("", ERR_NOT_INITIALIZED);
            return;
        }

        if (!isLogin()){
            callback.onError("", ERR_NO_ACCOUNT);
            return;
        }

        KLog.d("getAuOneTokenSilent onStart()", "getAuOneTokenSilent onStart()");
        // 利用者にパスワードをいれさせない画面を要求する
        mAuIdLogin.getAuidToken(mCpId, forceRefresh, new auIdLogin.IASTTokenCallback() {
            // Same retry rule as getAuOneToken, but the request runs without an activity and no
            // cancel step comes first.
            private int retryCount = 0;

            @Override
            public void onSuccess(String accessToken, String accessTokenSecret) {
                callback.onSuccess(accessToken, accessTokenSecret);
            }

            @Override
            public void onError(auIdLogin.ASTResult err) {
                KLog.d("getAuOneTokenSilent onError", "code:"
                        + err.getCode() + " " + err.getDescription());

                if (err.getCode() == 7 && (++retryCount < API_MAX_RETRY_COUNT)) {
                    try {
                        Thread.sleep(API_RETRY_INTERVAL);
                    } catch (InterruptedException ignored) {
                    }
                    mAuIdLogin.getAuidToken(mCpId, forceRefresh, this);
                    return;
                }
                callback.onError(err.getDescription(), err.getCode());
            }
        });
    }

    /**
     * au one IDトークン取得(ログイン状態を確認しない) ASTの認証画面を表示しません。　アクティビティが必要なerrorCodeやaccessTokenが返りません。
     * @param forceRefresh auOneIdのトークン再取得指定
     * @param callback auOne ID取得時のコールバック
     */
    public void getAuOneTokenSilentPassLoginCheck(final boolean forceRefresh, final AuIdLoginResult callback){
        // No isLogin check here, so the silent request is sent even when the library reports a
        // logged-out state; only a missing init is reported locally.
        if(mAuIdLogin == null){
            callback.onError("", ERR_NOT_INITIALIZED);
            return;
        }

        // 利用者にパスワードをいれさせない画面を要求する
        mAuIdLogin.getAuidToken(mCpId, forceRefresh, new auIdLogin.IASTTokenCallback() {
            private int retryCount = 0;

            @Override
            public void onSuccess(String accessToken, String accessTokenSecret) {
                callback.onSuccess(accessToken, accessTokenSecret);
            }

            @Override
            public void onError(auIdLogin.ASTResult err) {
                KLog.d("getAuOneTokenSilent onError", "code:"
                        + err.getCode() + " " + err.getDescription());

                if (err.getCode() == 7 && (++retryCount < API_MAX_RETRY_COUNT)) {
                    try {
                        Thread.sleep(API_RETRY_INTERVAL);
                    } catch (InterruptedException ignored) {
                    }
                    mAuIdLogin.getAuidToken(mCpId, forceRefresh, this);
                    return;
                }
                callback.onError(err.getDescription(), err.getCode());
            }
        });
    }

    /**
     * au one認証のトークン取得をブロックして行います。 エラーになった場合accessTokenがnullで返ります。
     * @return auOneAccessToken
     */
    public String getAuOneTokenBlocking(final boolean forceRefresh) {

        // Returns an empty string when uninitialized or logged out, but null after a library
        // error, so callers must handle both.
        if(mAuIdLogin == null){
            return "";
        }

        if (!isLogin()){
            // アカウントなし
            return "";
        }

        final BlockingToken blocking = new BlockingToken();
        mAuIdLogin.getAuidToken(mCpId, forceRefresh, new auIdLogin.IASTTokenCallback() {
            private int retryCount = 0;

            @Override
            public void onSuccess(String accessToken, String accessTokenSecret) {
                blocking.token = accessToken;
            }

            @Override
            public void onError(auIdLogin.ASTResult astResult) {
                if (astResult.getCode() == 7 && (++retryCount < API_MAX_RETRY_COUNT)) {
                    try {
                        Thread.sleep(API_RETRY_INTERVAL);
                    } catch (InterruptedException ignored) {
                    }
                    mAuIdLogin.getAuidToken(mCpId, forceRefresh, this);
                    return;
                }
                blocking.isErr = true;
            }
        });

        try {
            // Polls every 100 ms with no timeout until onSuccess sets the token or onError sets
            // isErr. An interrupt ends the wait early and returns whatever token is set, possibly
            // null.
            while (blocking.token == null && !blocking.isErr) {
                Thread.sleep(100);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return blocking.token;
    }

    /** au oneID 設定メニューの表示 */
    public void showSettingMenu(final Activity activity, final AuIdSettingResult callback) {
        if (mAuIdLogin == null) {
            callback.onError("", ERR_NOT_INITIALIZED);
            return;
        }
        // 1.シーケンスのキャンセル
        // 2.キャンセル終了を待つ（コールバック）
        // 3.ASTの認証画面を表示する。
        mAuIdLogin.cancelLoginSequence(new auIdLogin.IASTCallbackCancelLoginSequence() {
            // The rest of this method runs only after the cancel finishes. It posts its work 100
            // ms later to the looper of the thread that ran onFinish.
            @Override
            public void onFinish() {
                Handler handler = new Handler(Looper.myLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // If the given activity is already finishing, the menu is not shown on it.
                        // Instead ActivityAstCore is started in KEY_TYPE_SHOW_AST mode from the
                        // application context, and nothing is reported to callback.
                        if (activity.isFinishing()){
                            Intent intent = ActivityAstCore
                                    .createIntent(activity.getApplicationContext(),
                                            ActivityAstCore.KEY_TYPE_SHOW_AST, "");
                            activity.getApplicationContext().startActivity(intent);
                            return;
                        }
                        // Logged out: first request a token silently; if that fails, request again
                        // with the activity and report a second failure. A token obtained silently
                        // then opens the setting menu, while one obtained through the activity
                        // does not.
                        if( !isLogin() ){
                            // au one IDのないデバイスの場合
                            mAuIdLogin.getAuidToken(mCpId, false, new auIdLogin.IASTTokenCallback() {
                                // Stays false while the silent request is in flight and becomes
                                // true once the activity request is made. It decides both whether
                                // the menu opens on success and whether an error is final.
                                private boolean isNeedActivity;
                                private int retryCount = 0;

                                @Override
                                public void onSuccess(String accessToken, String accessTokenSecret) {
                                    // Any success tells an ActivityPreference caller that the
                                    // state changed to logged in, before the init check and the
                                    // menu decision.
                                    if(activity instanceof ActivityPreference){
                                        ((ActivityPreference)activity).postAstStateChange(true);
                                    }
                                    if (mAuIdLogin == null) {
                                        return;
                                    }
                                    if(!isNeedActivity){
                                        mAuIdLogin.showSettingMenu(activity, new auIdLogin.IASTCallback() {
                                            @Override
                                            public void onError(auIdLogin.ASTResult astResult) {
                                                callback.onError(astResult.getDescription(),
                                                        astResult.getCode());
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onError(auIdLogin.ASTResult astResult) {
                                    if (mAuIdLogin == null) {
                                        return;
                                    }
                                    if (astResult.getCode() == 7 && (++retryCount < API_MAX_RETRY_COUNT)) {
                                        try {
                                            Thread.sleep(API_RETRY_INTERVAL);
                                        } catch (InterruptedException ignored) {
                                        }
                                        mAuIdLogin.getAuidToken(mCpId, false, this);
                                        return;
                                    }

                                    // Example: the silent call fails with code 5, so
                                    // isNeedActivity becomes true and the request is repeated with
                                    // the activity. If that also fails, its description and code
                                    // go to callback.onError.
                                    if (!isNeedActivity) {
                                        isNeedActivity = true;
                                        mAuIdLogin.getAuidToken(activity, mCpId, false, this);
                                    } else {
                                        callback.onError(astResult.getDescription(), astResult.getCode());
                                    }
                                }
                            });
                            return;
                        }

                        // au one IDのあるデバイスの場合
                        mAuIdLogin.showSettingMenu(activity, new auIdLogin.IASTCallback() {
                            // Logged in: open the menu directly. Errors from it, including a
                            // failed showSettingMenu call that the accessor reports itself, go to
                            // callback.onError.
                            private int retryCount = 0;

                            @Override
                            public void onError(auIdLogin.ASTResult astResult) {
                                if (mAuIdLogin == null) {
                                    return;
                                }
                                if (astResult.getCode() == 7 && (++retryCount< API_MAX_RETRY_COUNT)) {
                                    try {
                                        Thread.sleep(API_RETRY_INTERVAL);
                                    } catch (InterruptedException ignored) {
                                    }
                                    mAuIdLogin.showSettingMenu(activity, this);
                                    return;
                                }
                                callback.onError(astResult.getDescription(), astResult.getCode());
                            }
                        });
                    }
                }, 100);
            }
        });
    }

    /**
     * auIDのログイン状態を取得
     * @return true: ログイン状態/false: ログアウト状態
     */
    public boolean isLogin(){

        if(mAuIdLogin == null){
            return false;
        }
        boolean result = false;
        // Only LOGINED and USER_DID_LOGIN count as logged in. Every other state returns false,
        // including NO_LOGIN from an accessor that has not been initialized.
        auIdLogin.ASTLoginState astState = mAuIdLogin.getASTLoginState();
        switch (astState) {
            case LOGINED:
            case USER_DID_LOGIN:
                result = true;
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * 最前面のアクティビティが自アプリのものかのチェック
     * @param activity
     */
    public static boolean isTopActivityMarket(Activity activity){
        ActivityManager activityManagerServiccee = (ActivityManager)activity.
                getSystemService(Context.ACTIVITY_SERVICE);
        // Looks at up to 10 running tasks and compares the package of the first task's top
        // activity with this app's package.
        List<ActivityManager.RunningTaskInfo> runningTasks = activityManagerServiccee.getRunningTasks(10);
        String packageName = runningTasks.get(0).topActivity.getPackageName();
        if(!activity.getPackageName().equals(packageName)) {
           return false;
        }
        return true;
    }
    
    /**
     * 認証シーケンスのキャンセル
     */
    public void cancelLoginSequence(){
        if(mAuIdLogin == null){
            return;
        }
        // The empty onFinish means callers of this method cannot wait for the cancellation to
        // complete.
        mAuIdLogin.cancelLoginSequence(new auIdLogin.IASTCallbackCancelLoginSequence(){
            @Override
            public void onFinish() {
                ;
            }
        });
    }

    /** AST変数のInit */
    public static void initACore(Context context){
        // Initializes only when AuOneTokenAccessWrapper reports the core enabled; an empty cp key
        // from DataAccessor makes init return without creating an accessor.
        if(AuOneTokenAccessWrapper.isAstCoreEnabled(context)){
            AstManager.getInstance().init(context, DataAccessor.getCpKey(context));
        }
    }
    
    /**
      ユーザー情報の削除
     */
    public void logout(){
        if(mAuIdLogin != null){
            // Uses the library's logoutByUserAction; before init nothing happens.
            mAuIdLogin.logout();
        }
    }
    
    /**
     リリース版では動作しない
     */
    public void debugShowSettingMenu(Activity activity, auIdLogin.IASTCallback callback){
        // In non-debuggable builds or before init, this returns without showing anything or
        // calling callback.
        if(KStaticInfo.isDebuggable()){
            if(mAuIdLogin != null){
                mAuIdLogin.showSettingMenu(activity, callback);
            }
        }
    }
}
