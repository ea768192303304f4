/*
 * Static helpers for runtime permissions. They pick the phone-number permission for the running
 * API level, filter a set of permissions down to those not yet granted, check a single permission,
 * check the results of a request, and check whether the app's manifest requests a permission.
 * Below API 23 checkSelfPermission is never called, so the grant checks report every permission as
 * granted.
 */
package com.lanretix.android.ast.client.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.lanretix.android.ast.client.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtil {

    // 電話番号読み出し権限名取得
    public static String getPhonePermissionName() {

        //R以降はREAD_PHONE_NUMBERS、それ以前はREAD_PHONE_STATEを返す
        String retPermissionName = "android.permission.READ_PHONE_STATE";
        // API 30 (R) and up returns READ_PHONE_NUMBERS; older levels keep READ_PHONE_STATE.
        if (Build.VERSION_CODES.R <= Build.VERSION.SDK_INT) {
            retPermissionName = "android.permission.READ_PHONE_NUMBERS";
        }

        return retPermissionName;
    }

    // 権限のうちまだ承認を得ていないものを返す
    public static String[] getDeniedPermissions(Context context, String[] requiredPermissions) {
        List<String> denied = new ArrayList<String>();
        // Below API 23 the result is an empty array. Otherwise the order follows
        // requiredPermissions, and duplicates are kept.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : requiredPermissions) {
                int permissionCheck = context.checkSelfPermission(permission);
                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    denied.add(permission);
                }
            }
        }
        return denied.toArray(new String[0]);
    }

    // 権限の承認を得ているか
    public static boolean isGrantedPermission(Context context, String permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int ret = context.checkSelfPermission(permission);
            if(ret != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    // 権限がすべて承認されているか
    public static boolean allGranted(int[] grantResults) {
        // An empty array returns true.
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static boolean isRequestPermissionFromApplication(Context context, String permissionName) {
        try {
            PackageInfo pkg = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            // requestedPermissions lists the permissions the app's manifest asks for. If the
            // package lookup throws NameNotFoundException, the result is false.
            for (String permission : pkg.requestedPermissions) {
                if (permission.equals(permissionName)) {
                    return true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.printStackTrace(e);
        }
        return false;
    }
}
