package com.lanretix.android.ast.client.alml.lib;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Looks up the market app that serves ALMLClient.
 */
public class ALMLClientBase {

    private static final String MARKET_PACKAGE = "com.lanretix.market";

    protected boolean isMarketApp(Context context) {
        return getMarketAppVersionCode(context) >= 0;
    }

    /** -1 when the market app is not installed. */
    protected int getMarketAppVersionCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(MARKET_PACKAGE, 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }
}
