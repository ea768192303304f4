/*
 * Answers device checks from android.os.Build: whether an ABI prefix is supported, whether the
 * model matches a given name, and whether the SDK level is at least ICE_CREAM_SANDWICH. Every
 * method is static and keeps no state, so they can be called in any order.
 */
package com.lanretix.android.ast.client.common;

import android.os.Build;

import com.lanretix.android.ast.client.LogUtil;

public class BuildInfo {

    /**
     * The match is by prefix, so "arm64" accepts "arm64-v8a". A null argument returns false.
     */
    public static boolean isSupportedABI(String abibit) {
        if (abibit == null) {
            return false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // APIレベル21以上
            String[] abi_list = Build.SUPPORTED_ABIS;
            for (String abi : abi_list) {
                if (abi.startsWith(abibit)) {
                    return true;
                }
            }
        } else {
            // APIレベル20以下
            return (Build.CPU_ABI.startsWith(abibit) || Build.CPU_ABI2.startsWith(abibit));
        }

        return false;
    }

    public static boolean isModelName(String modelName) {
        if (modelName == null) {
            return false;
        }

        // Exact, case-sensitive comparison with Build.MODEL.
        return modelName.equals(Build.MODEL);
    }

    // Android4.0以上かチェックする
    // true  -- Android4.0以上
    // false -- Android4.0未満
    public static boolean isSdkVersionOverICS() {

        LogUtil.d("#debug#", "BuildInfo.isSdkVersionOverICS()  #-- Build.VERSION.SDK_INT = " + Build.VERSION.SDK_INT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return true;
        } else {
            return false;
        }
    }
}
