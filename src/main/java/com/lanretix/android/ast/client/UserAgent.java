/*
 * Builds User-Agent text from a fixed prefix and suffix that are computed once and cached in
 * static fields. init assembles the prefix from the library info, device model and Android
 * release, and the suffix from the caller's package name. getUA then inserts an optional app part
 * between the two. init must run before getUA, because the cached parts are set only there.
 */
package com.lanretix.android.ast.client;

import android.content.Context;
import android.os.Build;

import com.lanretix.android.ast.ASTaCore.aSTCore;

/**
 * User-Agent.
 * 
 */
public class UserAgent {
    private static String UA_SUFFIX;
    private static String UA_PREFIX;

    private UserAgent() {
    }

    /**
     * User-Agent取得値を保持する。
     * 
     * @param context コンテキスト
     */
    public static void init(Context context) {
        // UA_PREFIX doubles as the done flag, so later calls, even with a different context, keep
        // the first values.
        if (null == UA_PREFIX) {
            // 固定prefix部の組み立て。
            setUAPrefix();
            // Appの組み立て
            setUASuffix(context);
        }
    }

    /**
     * suffix部の組み立て
     * 
     * @param context コンテキスト
     */
    private static void setUASuffix(Context context) {
        String key = (null == context) ? null : context.getPackageName();
        // For package com.example.app the suffix is "com.example.app; )"; a null context gives
        // just " )".
        StringBuilder uaBuilder = new StringBuilder((null == key) ? "" : key + ";");
        uaBuilder.append(" )");
        UA_SUFFIX = uaBuilder.toString();
    }

    /**
     * 固定prefix部の組み立て
     */
    private static void setUAPrefix() {
        // The placeholders stay only when Build.MODEL and Build.PRODUCT are both null or empty, or
        // when Build.VERSION.RELEASE is null; otherwise the model falls back to the product name.
        String model = "ISSeries; ";
        String os = "Android; ";
        //Model
        if (Build.MODEL != null
                && !"".equals(Build.MODEL)) {
            model = Build.MODEL + "; ";
        } else if (Build.PRODUCT != null
                && !"".equals(Build.PRODUCT)) {
            model = Build.PRODUCT + "; ";
        }
        //Version
        if (Build.VERSION.RELEASE != null) {
            os = "Android " + Build.VERSION.RELEASE + "; ";
        }
        StringBuilder uaBuilder = new StringBuilder();
        uaBuilder.append("aST-KDDI ( ");
        uaBuilder.append(aSTCore.getLibraryInfo() + "; ");
        uaBuilder.append(model);
        uaBuilder.append(os);
        UA_PREFIX = uaBuilder.toString();
    }

    /**
     * User-Agent文字列を作成する。
     * 
     * @param appName App名情報
     * @return User-Agent
     */
    public static String getUA(String appName) {
        String applicationName = "";
        if (null != appName && !"".equals(appName)) {
            applicationName = "via " + appName + "; ";
        }

        // For appName "Foo" the middle part is "via Foo; "; a null or empty name adds nothing, so
        // the prefix runs straight into the suffix.
        return UA_PREFIX + applicationName + UA_SUFFIX;
    }
}
