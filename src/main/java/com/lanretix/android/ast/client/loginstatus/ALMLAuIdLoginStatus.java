/*
 * Keeps one login record in a private SharedPreferences file: a login flag, an alias value and an
 * update time, all behind a single shared instance. setLogin stores whatever Util.getAuIdAliasHash
 * returns for the alias and stamps the current time. setLogout clears the flag and the alias but
 * leaves the time untouched. AppLoginStatus also pushes its own login times in through
 * updateLoginTime. getLoginState reads all three values back as an AuIdLoginInfo snapshot, and
 * restoreAuidAliasVersion0to1 rewrites a stored alias once, guarded by a version key.
 */
package com.lanretix.android.ast.client.loginstatus;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanretix.android.ast.client.LogUtil;
import com.lanretix.android.ast.client.Util;

import java.util.Date;

//ALMLに保存するクラス
public final class ALMLAuIdLoginStatus {

    private static final String PREFERENCE_NAME = "com.lanretix.android.ast.alml_auid_login";
    private static final String KEY_LOGIN = "login";
    private static final String KEY_UPDATE_TIME = "update_time";
    private static final String KEY_AUID_ALIAS = "auid_alias";
    /**
     * An absent key reads as version 0. restoreAuidAliasVersion0to1 sets it to 1, so the alias
     * rewrite runs at most once per preference file.
     */
    private static final String KEY_VERSION = "version"; //auidAlias書式更新用

    private static ALMLAuIdLoginStatus ownInstance = new ALMLAuIdLoginStatus();

    private ALMLAuIdLoginStatus() {
    }

    public static ALMLAuIdLoginStatus getInstance() {
        return ownInstance;
    }

    public void setLogin(Context context, String auidAlias) {
        setToSharedPreference(context, true, Util.getAuIdAliasHash(auidAlias));
    }

    public void setLogout(Context context) {

        // An empty string replaces the stored alias. The update time is kept, because
        // setToSharedPreference writes the time only for a login.
        setToSharedPreference(context, false, "");

    }

    /**
     * This is synchronized on the same instance lock as setToSharedPreference, so the two writers
     * never edit at once. Only the time key changes; the flag and alias keep their values.
     */
    synchronized void updateLoginTime(Context context, long updateTime) {
        LogUtil.d("#debugLogin", "ALMLAuIdLoginStatus.updateLoginTime login updateTime=" + updateTime);
        Context alml_context = context;
        SharedPreferences sp = alml_context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        editor.putLong(KEY_UPDATE_TIME, updateTime);

        editor.apply();
    }

    /**
     * Missing keys read as logged out, an empty alias and time 0, so a fresh install yields
     * (false, "", 0).
     */
    public AuIdLoginInfo getLoginState(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);

        boolean isLogin = sp.getBoolean(KEY_LOGIN, false);
        String auidAlias= sp.getString(KEY_AUID_ALIAS,"");
        long updateTime = sp.getLong(KEY_UPDATE_TIME, 0);

        return new AuIdLoginInfo(isLogin,auidAlias, updateTime);
    }

    private synchronized void setToSharedPreference(Context context, boolean isLogin, String auidAlias) {

        Context alml_context = context;
        SharedPreferences sp = alml_context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(KEY_LOGIN, isLogin);
        editor.putString(KEY_AUID_ALIAS, auidAlias);

        // Only a login stamps the time, in milliseconds since the epoch. A logout keeps the
        // previous value.
        if( isLogin == true ){
            editor.putLong(KEY_UPDATE_TIME, (new Date()).getTime());
        }
        editor.apply();

    }

    /**
     * This is a non-static inner class, so it can only be built from an outer instance, here the
     * singleton in getLoginState. It holds the values as they were at that read.
     */
    public class AuIdLoginInfo {
        boolean isLogin = false;
        long updateTime;
        String auidAlias;
        AuIdLoginInfo(boolean isLogin,String auidAlias,long updateTime) {
            this.isLogin = isLogin;
            this.auidAlias=auidAlias;
            this.updateTime = updateTime;
        }
        public boolean isLogin() {
            return this.isLogin;
        }
        public long getUpdateTime() {
            return this.updateTime;
        }
        public String getAuidAlias() {return this.auidAlias;}
    }


    //Version 0 ⇒ Version1
    //auid_aliasをcore用強度から充足用強度へ
    public void restoreAuidAliasVersion0to1(Context context) {

        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        int version = 0;
        version = sharedPreferences.getInt(KEY_VERSION, 0);

        if (version == 0) {

            String auidAliasCoreHash = sharedPreferences.getString(KEY_AUID_ALIAS, "");
            //auidAliasCoreHashが存在する時
            if(! auidAliasCoreHash.equals("")) {

                //auidAliasALMLを取得
                String auidAliasALML = Util.getAuidAliasForALML(context);

                //auidAliasCoreHashとauidAliasALMLから作るauidAliasHashForVersion0が一致する時
                if (auidAliasCoreHash.equals(Util.getAuIdAliasHashForVersion0(auidAliasALML))) {
                    // The stored value matched the old-format result for the alias from
                    // Util.getAuidAliasForALML. It is replaced by the current-format result for
                    // that same alias.
                    editor.putString(KEY_AUID_ALIAS, Util.getAuIdAliasHash(auidAliasALML));
                } else {
                    // A stored value that cannot be reproduced from the current alias is blanked
                    // rather than kept in the old format.
                    editor.putString(KEY_AUID_ALIAS, "");
                }
            }
            // The version is written even when no alias was stored, so an empty file is also
            // marked as migrated and later calls do nothing.
            editor.putInt(KEY_VERSION, 1);
            editor.apply();
        }
    }

}
