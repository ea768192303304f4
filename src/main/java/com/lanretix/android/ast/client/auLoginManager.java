/*
 * Keeps a process-wide singleton that tracks internal login listeners by string id and broadcasts
 * login, re-login and logout events to them. init must run before getInstance, which throws
 * otherwise. Construction also initializes ResourceManager and GAManager with the application
 * context. Each notify method takes a snapshot of the live listeners under the instance lock and
 * posts a callback loop to the main looper. Listeners are held through WeakReference, and cleared
 * entries are dropped whenever a snapshot is taken.
 */
package com.lanretix.android.ast.client;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lanretix.android.ast.client.ga.GAManager;
import com.lanretix.android.ast.client.loginstatus.AppLoginStatus;
import com.lanretix.android.ast.client.resource.ResourceManager;
import com.lanretix.android.ast.client.role.Role;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class auLoginManager {

    private static auLoginManager mOurInstance;

    /**
     * Keyed by caller id. Registering the same id again replaces the previous listener, and the
     * weak values are pruned in getListeners.
     */
    private Map<String, WeakReference<auLoginInternalListener>> mAuLoginInternal = new HashMap<>();

    private final AppLoginStatus mAppLoginStatus;

    private auLoginManager(Context appContext) {
        mAppLoginStatus = AppLoginStatus.getInstance();

        ResourceManager.getInstance(appContext);
        GAManager.init(appContext);
    }

    /**
     * init auLoginManager instance
     */
    static public void init(Context context) {
        // Calls after the first are ignored, so a later context never replaces the first one.
        if (mOurInstance == null) {
            mOurInstance = new auLoginManager(context.getApplicationContext());
        }
    }

    /**
     * get auLoginManager instance
     */
    static public auLoginManager getInstance(){
        if (mOurInstance == null) {
            throw new IllegalStateException("Instance of auLoginManager is null.");
        }
        return mOurInstance;
    }

    /**
     * Stores only a weak reference, so a listener that nothing else references may be collected
     * and then silently skipped.
     */
    synchronized void setAuLoginInternal(String id, auLoginInternalListener loginInternalListener) {
        mAuLoginInternal.put(id, new WeakReference<>(loginInternalListener));
    }

    /**
     * Notify login to app
     */
    public synchronized void notifyAppLogin() {
        // The snapshot is taken while the lock is held. The callbacks run later on the main
        // thread, outside the lock, and the list holds strong references until they run.
        final ArrayList<auLoginInternalListener> listeners = getListeners();

        (new Handler(Looper.getMainLooper())).post(new Runnable() {
            @Override
            public void run() {
                for (auLoginInternalListener listener : listeners) {
                    listener.onLogin();
                }
            }
        });
    }

    public synchronized void notifyAppReLogin() {
        final ArrayList<auLoginInternalListener> listeners = getListeners();

        (new Handler(Looper.getMainLooper())).post(new Runnable() {
            @Override
            public void run() {
                for (auLoginInternalListener listener : listeners) {
                    listener.onReLogin();
                }
            }
        });
    }

    public synchronized void notifyAppLogout() {
        LogUtil.dTrace("#debugLogin", "auLoginManager.notifyAppLogout");

        final ArrayList<auLoginInternalListener> listeners = getListeners();

        (new Handler(Looper.getMainLooper())).post(new Runnable() {
            @Override
            public void run() {
                for (auLoginInternalListener listener : listeners) {
                    listener.onLogout();
                }
            }
        });
    }

    /**
     * The role is marked logged out before listeners are told, so callbacks see the updated state.
     */
    synchronized void setAppLogoutAndNotify(Role role) {
        LogUtil.dTrace("#debugLogin", "auLoginManager.setAppLogoutAndNotify");
        role.setAppLogout();
        notifyAppLogout();
    }

    /**
     * Stores the logout by user operation.
     *
     * @param context Context
     */
    public synchronized void setLogoutByUserActionInCore(Context context) {
        mAppLoginStatus.setLogoutByUserAction(context);
    }

    /**
     * Check logout by user operations in Core.
     *
     * @param context Context
     * @return boolean false:Others, true:Logout by user operations
     */
    public synchronized boolean isLogoutByUserActionInCore(Context context) {
        boolean isLogoutByUserAction = mAppLoginStatus.getLoginState(context).isLogoutByUserAction();
        LogUtil.d("#debugLogin", "auLoginManager.isLogoutByUserActionInCore logoutByUserAction=" + isLogoutByUserAction);
        return isLogoutByUserAction;
    }

    /**
     * Judge and update login status
     *
     * @param role Role
     * @return boolean result of the role's judgement
     */
    boolean judgeAndUpdateAppLogin(Role role) {
        return role.judgeAndUpdateAppLogin();
    }

    /**
     * Must run under the instance lock, as all its callers do. Keys are gathered first and removed
     * after the loop, because removing during entrySet iteration would throw
     * ConcurrentModificationException.
     */
    private ArrayList<auLoginInternalListener> getListeners () {
        ArrayList<auLoginInternalListener> listeners = new ArrayList<>();
        ArrayList<String> removedKeys = new ArrayList<>();

        for (Map.Entry<String, WeakReference<auLoginInternalListener>> entry : mAuLoginInternal.entrySet()) {
            auLoginInternalListener listener = entry.getValue().get();
            if (listener != null) {
                listeners.add(listener);
            } else {
                removedKeys.add(entry.getKey());
            }
        }
        for (String key : removedKeys) {
            mAuLoginInternal.remove(key);
        }
        return listeners;
    }

}
