/*
 * Sorts the device into NEW, OLD or NONE once, in init, and caches the result in a static field
 * that get returns afterwards. init checks the device model first, then whether the settings
 * package is installed. Next it checks whether the package declares requested permissions, and
 * whether one of them is the security-data access permission. get throws if init has not run, so
 * init must be called first.
 */
package com.lanretix.market.device;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;

import com.lanretix.market.auth.AuOneTokenAccessWrapper;
import com.lanretix.market.util.ApiDifferencesUtil;

public enum AstType {
    /**
     * 現行
     */
    NEW,

    /**
     * 旧
     */
    OLD,

    /**
     * 未設定
     */
    NONE;

    /**
     * Shared by all callers; null means init has not run, and a later init overwrites it.
     */
    private static AstType sType = null;

    private static String PERMISSION_ACCESS_SECURITYDATA  = "com.lanretix.android.providers.securitydata.SecurityDataProvider.permission.ACCESS_SECURITYDATA";
    private static String PACKAGE_NAME_AST                = "com.lanretix.android.auoneidsetting";

    /**
     * 端末の状態から種別を判定する
     */
    public static void init(Context context) {

        // This model is fixed to NONE before any package lookup.
        if ("IS01".equals(Build.MODEL)) {
            // IS01は対象外として扱う
            sType = NONE;
            return;
        }

        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo;

        try {
            packageInfo = ApiDifferencesUtil.changeGetPackageInfo(pm, PACKAGE_NAME_AST, PackageManager.GET_PERMISSIONS);
        } catch (NameNotFoundException ignore) {
            // 未設定
            sType = NONE;
            return;
        }

        // With no permission list to inspect, the result falls back to whether the token
        // authenticator is present: NEW if it is, OLD if not.
        if (packageInfo == null ||
            packageInfo.requestedPermissions == null) {
            //旧対応
            if (AuOneTokenAccessWrapper.hasAuOneTokenAuthenticator(context)) {
                sType = NEW;
            } else {
                sType = OLD;
            }
            return;
        }

        // 認証ID（旧）が誰かのProviderにアクセスできる状態か判断。
        for (String permission : packageInfo.requestedPermissions) {
            // A single match of the security-data permission is enough to mark the device OLD.
            if (PERMISSION_ACCESS_SECURITYDATA.equals(permission)) {
                sType = AstType.OLD;
                return;
            }
        }

        sType = NEW;
        return;
    }

    /**
     * 判定済みの種別を返す（未初期化の場合は例外）
     */
    public static AstType get() {
        // Throws IllegalArgumentException rather than returning null when init was never called.
        if (sType != null) {
            return sType;
        } else {
            throw new IllegalArgumentException("AstType is not initialized.");
        }
    }
}
