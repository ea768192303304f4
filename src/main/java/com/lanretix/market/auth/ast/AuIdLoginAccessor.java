/*
 * Wraps one auIdLogin instance created by init, which also registers a single ASTListenerManager
 * that fans login and logout events out to listeners added later. Each getAuidToken call starts a
 * new AstCoreAccessTask, with a null activity in silent mode or the given activity otherwise. Once
 * init has run, cancelLoginSequence and showSettingMenu turn a failed or missing immediate result
 * into a direct call of the callback. This lets callers continue even when the request fails at
 * once.
 */
package com.lanretix.market.auth.ast;

import android.app.Activity;
import android.content.Context;

import com.lanretix.android.ast.auIdLogin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AuIdLoginAccessor {

    private final static String TAG = "AuIdLoginAccessor";
    private auIdLogin mAuIdLogin = null;
    private ASTListenerManager mListenerManager = null;

    public auIdLogin.ASTResult init(Context context, String cpKey) {
        // A new library object is created on each call, replacing any earlier one; the listener
        // manager is created only when its init returns code 0.
        mAuIdLogin = new auIdLogin();
        auIdLogin.ASTResult result = mAuIdLogin.init(context, cpKey, getSchemeId(), getClientId());
        if (result != null && result.getCode() == 0) {
            mListenerManager = new ASTListenerManager();
            // The registration result replaces the init result, so a failed registration makes the
            // whole init report failure to AstManager.
            result = mAuIdLogin.addASTListener(mListenerManager);
        }
        return result;
    }

    public void getAuidToken(String cpKey,boolean isRefresh,auIdLogin.IASTTokenCallback callback){
        AstCoreAccessTask task = new AstCoreAccessTask(mAuIdLogin, null, cpKey, isRefresh, callback, true);
        task.execute();
    }

    public void getAuidToken(Activity activity, String cpKey, boolean isRefresh, auIdLogin.IASTTokenCallback callback){
        AstCoreAccessTask task = new AstCoreAccessTask(mAuIdLogin, activity, cpKey, isRefresh, callback, false);
        task.execute();
    }

    public void cancelLoginSequence(final auIdLogin.IASTCallbackCancelLoginSequence callback) {
        if (mAuIdLogin == null) {
            return;
        }
        auIdLogin.ASTResult astResult = mAuIdLogin.cancelLoginSequence(callback);
        // A null result maps to 3 through checkAstResultCode. Any nonzero code calls onFinish
        // here, while on 0 it is not called here.
        int code = checkAstResultCode(astResult);

        if (code != 0) {
            callback.onFinish();
        }
    }

    public void showSettingMenu(Activity activity, auIdLogin.IASTCallback callback) {
        if (mAuIdLogin == null) {
            return;
        }
        auIdLogin.ASTResult astResult = mAuIdLogin.showSettingMenu(activity, callback);
        int code = checkAstResultCode(astResult);
        if (code != 0) {
            // astResult is null here when the library returned none, and the callback receives it
            // as is.
            callback.onError(astResult);
        }
    }

    public void addASTListener(auIdLogin.IASTListener listener) {
        // Listeners added before a successful init are dropped.
        if (mAuIdLogin != null && mListenerManager != null) {
            mListenerManager.addListener(listener);
        }
    }

    public void cleanASTListener() {
        if (mListenerManager == null) {
            return;
        }
        mListenerManager.clear();
    }

    public auIdLogin.ASTLoginState getASTLoginState() {
        // Reports NO_LOGIN before init, so AstManager.isLogin returns false.
        return mAuIdLogin == null ? auIdLogin.ASTLoginState.NO_LOGIN : mAuIdLogin.getASTLoginState();
    }

    private int checkAstResultCode(auIdLogin.ASTResult astResult) {
        if (astResult == null) {
            // 結果なしはエラーとして扱う
            return 3;
        }
        return astResult.getCode();
    }

    public void logout() {
        if (mAuIdLogin != null) {
            mAuIdLogin.logoutByUserAction();
        }
    }

    private static String getClientId() {
        return "YOUR_AST_CLIENT_ID";
    }

    private static String getSchemeId() {
        return "10004";
    }

    private class ASTListenerManager implements auIdLogin.IASTListener {
        /**
         * CopyOnWriteArrayList iterates over a snapshot, so listeners can be added or cleared
         * while an event is being delivered.
         */
        private List<auIdLogin.IASTListener> listenerList = new CopyOnWriteArrayList<auIdLogin.IASTListener>();

        public void addListener(auIdLogin.IASTListener listener) {
            if (listenerList == null) {
                return;
            }
            listenerList.add(listener);
        }

        public void clear() {
            if (listenerList == null) {
                return;
            }
            listenerList.clear();
        }

        @Override
        public void onLogout() {
            for (auIdLogin.IASTListener listener : listenerList) {
                listener.onLogout();
            }
        }

        @Override
        public void onLogin() {
            for (auIdLogin.IASTListener listener : listenerList) {
                listener.onLogin();
            }
        }
    }
}
