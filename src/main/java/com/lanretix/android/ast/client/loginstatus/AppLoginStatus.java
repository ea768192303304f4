/*
 * Tracks three values for the app in a private SharedPreferences file, behind a single shared
 * instance: its own login flag, a "logged out by user action" flag, and an update time. The update
 * time changes only on a logged-out-to-logged-in transition, or when setToSharedPreference is
 * passed logoutByUserAction true. When Util.isCore is false, each new time is also copied into
 * ALMLAuIdLoginStatus. setLogin clears the user-action flag. setLogoutByUserAction sets that flag
 * alone and does not touch the login flag. getLoginState returns all three values as an
 * AppLoginInfo.
 */
package com.lanretix.android.ast.client.loginstatus;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanretix.android.ast.client.LogUtil;
import com.lanretix.android.ast.client.Util;

import java.util.Date;

//app用のクラス
public final class AppLoginStatus {

    private static final String PREFERENCE_NAME = "com.lanretix.android.ast.app_login";
    private static final String KEY_LOGIN = "login";

    private static final String KEY_LOGOUT_BY_USER_ACTION = "logout_by_user_action";
    private static final String KEY_UPDATE_TIME = "update_time";

    private static AppLoginStatus ownInstance = new AppLoginStatus();

    /**
     * This is the ALMLAuIdLoginStatus singleton, fetched once in the constructor. It is used only
     * to mirror new update times.
     */
    private ALMLAuIdLoginStatus almlAuIdLoginStatus;

    private AppLoginStatus() {
        almlAuIdLoginStatus = ALMLAuIdLoginStatus.getInstance();
    }

    public static AppLoginStatus getInstance() {
        return ownInstance;
    }


    public void setLogin(Context context) {
        // This runs after the login write and uses its own editor. Any login therefore clears an
        // earlier user-action logout mark.
        setToSharedPreference(context, true, false);
        setToSharedPreferenceForLogoutByUserAction(context, false);
    }

    public void setLogout(Context context) {
        // A plain logout writes only the flag, so the update time stays at the last login.
        setToSharedPreference(context, false, false);
    }

    public void setLogoutByUserAction(Context context) {
        setToSharedPreferenceForLogoutByUserAction(context, true);
    }

    /**
     * Absent keys read as false, 0 and false, so a fresh install reports logged out with time 0.
     */
    public AppLoginInfo getLoginState(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);

        boolean isLogin = sp.getBoolean(KEY_LOGIN, false);
        long updateTime = sp.getLong(KEY_UPDATE_TIME, 0);
        boolean isLogoutByUserAction = sp.getBoolean(KEY_LOGOUT_BY_USER_ACTION, false);

        return new AppLoginInfo(isLogin, updateTime, isLogoutByUserAction);
    }

    private synchronized void setToSharedPreference(Context context, boolean isLogin, boolean logoutByUserAction) {

        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        // The flag is read before the write so a new login can be told apart from a repeated one.
        // With stored false and isLogin true, the time is stamped. Calling setLogin twice in a row
        // stamps only on the first call.
        final boolean beforeLogin = sp.getBoolean(KEY_LOGIN, false);
        editor.putBoolean(KEY_LOGIN, isLogin);

        if(logoutByUserAction == true || !beforeLogin && isLogin==true) {
            long updateTime = (new Date()).getTime();
            editor.putLong(KEY_UPDATE_TIME, updateTime);
            LogUtil.d("#debugLogin","AppLoginStatus.setToSharedPreference login updateTime="+updateTime);
            if (! Util.isCore(context)) {
                // The ALML file receives the same millisecond value, so after a fresh login both
                // files hold an identical time. This call takes the ALML instance's lock while
                // this instance's lock is still held.
                almlAuIdLoginStatus.updateLoginTime(context, updateTime);
            }
        }

        editor.apply();
    }

    private synchronized void setToSharedPreferenceForLogoutByUserAction(Context context, boolean logoutByUserAction) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(KEY_LOGOUT_BY_USER_ACTION, logoutByUserAction);

        editor.apply();
    }

    public class AppLoginInfo {
        boolean isLogin = false;
        long updateTime;
        boolean isLogoutByUserAction = false;

        AppLoginInfo(boolean isLogin, long updateTime, boolean isLogoutByUserAction) {
            this.isLogin = isLogin;
            this.updateTime = updateTime;
            this.isLogoutByUserAction = isLogoutByUserAction;
        }

        public boolean isLogin() {
            return this.isLogin;
        }

        public long getUpdateTime() {
            return this.updateTime;
        }

        public boolean isLogoutByUserAction() {
            return this.isLogoutByUserAction;
        }
    }

}
