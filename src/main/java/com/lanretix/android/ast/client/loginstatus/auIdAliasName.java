/*
 * Stores an alias value and a package name in a private SharedPreferences file, behind a single
 * shared instance. setAliasName stores the result of Util.getAuIdAliasHash, and isSameAliasName
 * compares a given alias through the same function. Callers therefore pass raw aliases both ways
 * and only compare against the stored form. isSamePackageName compares the package name directly.
 * restoreAuidAliasVersion0to1 rewrites a stored alias once, guarded by a version key. It uses the
 * name an aSTCore login query reports for the parent package stored in ParentStatus.
 */
package com.lanretix.android.ast.client.loginstatus;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanretix.android.ast.ASTaCore.aSTCore;
import com.lanretix.android.ast.ASTaCore.aSTCoreResult;
import com.lanretix.android.ast.ASTaCore.aSTLoginInfo;
import com.lanretix.android.ast.client.Util;

import java.util.Collections;

/**
 * auidのalias名 と パッケージ名を管理する
 */
public final class auIdAliasName {

    private static final String PREFERENCE_NAME = "com.lanretix.android.ast.auid_alias";
    private static final String KEY_NAME = "name";
    private static final String KEY_PACKAGE_NAME = "packageName";
    /**
     * An absent key reads as version 0. Setting it to 1 makes the restore step run at most once
     * per preference file.
     */
    private static final String KEY_VERSION = "version";

    private static auIdAliasName ownInstance = new auIdAliasName();

    private auIdAliasName() {}

    public static auIdAliasName getInstance() {
        return ownInstance;
    }

    public synchronized void setAliasName(Context context, String auidAlias) {

        // A null alias leaves the stored value unchanged, while an empty one clears it to "".
        if(auidAlias == null) return;

        String auidAliasHash;

        //空文字の時、そのまま、空文字を設定
        if(auidAlias.length() != 0) {
            auidAliasHash = Util.getAuIdAliasHash(auidAlias);
        } else {
            auidAliasHash = "";
        }

        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString(KEY_NAME, auidAliasHash);
        editor.apply();
    }

    public String getAliasName(Context context) {

        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getString(KEY_NAME, "");
    }

    public synchronized void setPackageName(Context context, String packageName) {

        // A package name rejected by Util.isStringValid leaves the stored name unchanged.
        if(!Util.isStringValid(packageName)) return;

        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString(KEY_PACKAGE_NAME, packageName);
        editor.apply();
    }

    public String getPackageName(Context context) {

        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getString(KEY_PACKAGE_NAME, "");
    }

    public boolean isSameAliasName(Context context, String auidAlias) {

        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);

        // An alias rejected by Util.isStringValid is never reported as the same, even when nothing
        // is stored yet.
        if(!Util.isStringValid(auidAlias)) return false;

        String auidAliasHash = sharedPreferences.getString(KEY_NAME, "");

        return (auidAliasHash.equals(Util.getAuIdAliasHash(auidAlias)));
    }

    public boolean isSamePackageName(Context context, String packageName) {

        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);

        if(!Util.isStringValid(packageName)) return false;

        // This is a plain string comparison with the stored name, which defaults to "" when none
        // was set.
        return (sharedPreferences.getString(KEY_PACKAGE_NAME, "").equals(packageName));
    }

    //Version 0 ⇒ Version1
    //auid_aliasをcore用強度から充足用強度へ
    public void restoreAuidAliasVersion0to1(Context context) {

        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        int version = 0;
        version = sharedPreferences.getInt(KEY_VERSION, 0);

        if (version == 0) {

            String auidAliasCoreHash = sharedPreferences.getString(KEY_NAME, "");
            //auidAliasCoreHashが存在する時
            if(! auidAliasCoreHash.equals("")) {

                //auidAliasCoreを取得
                //なんらかの問題が発生した場合は、ブランクとした
                String auidAliasCore = "";

                // An exception anywhere in the core query, including constructing aSTCore, falls
                // back to an empty alias, so the version step still completes.
                try {
                    aSTCore astCore = new aSTCore(context);
                    ParentStatus parentStatus = ParentStatus.getInstance();
                    String parentPackage = parentStatus.getParent(context);

                    aSTLoginInfo loginInfo = new aSTLoginInfo();
                    // The query covers a single-element list holding the parent package from
                    // ParentStatus, which is "" if none was ever set.
                    aSTCoreResult coreResult = astCore.getLoginState(Collections.singletonList(parentPackage), loginInfo);
                    // Only an OK result supplies a name. Any other result leaves auidAliasCore as
                    // "".
                    if (coreResult == aSTCoreResult.OK) {
                        auidAliasCore = loginInfo.getName();
                    }

                } catch (Exception e) {
                    auidAliasCore = "";
                }
                //取得できなかった時
                if (auidAliasCore == null) {
                    // A null name is turned into "", so both alias functions below always receive
                    // a non-null string.
                    auidAliasCore = "";
                }

                //auidAliasCoreHashとauidAliasCoreから作るauidAliasHashForVersion0が一致する時
                if (auidAliasCoreHash.equals(Util.getAuIdAliasHashForVersion0(auidAliasCore))) {
                    // The stored value matched the old-format result for the core alias, so it is
                    // replaced by the current-format result for that alias.
                    editor.putString(KEY_NAME, Util.getAuIdAliasHash(auidAliasCore));
                } else {
                    // When the stored value does not match, it is blanked. This includes the cases
                    // where the core query failed and the alias is "".
                    editor.putString(KEY_NAME, "");
                }
            }
            // The version is set even when no alias was stored, so later calls skip the core query
            // entirely.
            editor.putInt(KEY_VERSION, 1);
            editor.apply();
        }
    }

}
