/*
 * Checks whether Chrome can host Custom Tabs and opens a URL in a Chrome Custom Tab for OIDC login
 * between apps, all through one instance created eagerly and shared. Callers should confirm both
 * isChromeEnabled and canChromeUseForCustomTabs first, because the launch method pins its intent
 * to Chrome and has no fallback.
 */
package com.lanretix.android.ast.client.login.oidc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;

import com.lanretix.android.ast.client.Util;

/**
 * OIDCのアプリ間認証の対応のためのCustomTabsの起動などの実装を行う。
 *
 */
public class OidcCustomTabsHelper {

    private static OidcCustomTabsHelper mInstance = new OidcCustomTabsHelper();

    /**
     * Chromeのパッケージ名。
     */
    private static final String CHROME_PACKAGE = "com.android.chrome";
    /**
     * Chrome Custom Tabsサービスのアクション名。
     */
    private static final String ACTION_CUSTOM_TABS_CONNECTION =
            "android.support.customtabs.action.CustomTabsService";


    private OidcCustomTabsHelper() {
    }

    public static OidcCustomTabsHelper getInstance() {
        return mInstance;
    }

    /**
     * Chromeが端末で有効かを確認するメソッドです。
     *
     * @return 有効であればtrue
     */
    public boolean isChromeEnabled(Context context) {
        // The one-element array is an output slot for the app name, which is thrown away here;
        // only the enabled flag is returned.
        return (Util.isAppEnabledAndGetName(context, CHROME_PACKAGE, new String[1]));
    }

    /**
     * Chromeタブカスタムのサービスを利用できるChromeかを確認するメソッドです。
     * Chromeがインストールされているかどうかは保証されません。
     * isChromeEnabledメソッドとあわせて使って下さい
     *
     * @return 利用できるならばtrue
     */
    public boolean canChromeUseForCustomTabs(Context context) {
        final PackageManager pm = context.getPackageManager();
        Intent intent = new Intent();
        intent.setAction(ACTION_CUSTOM_TABS_CONNECTION);
        intent.setPackage(CHROME_PACKAGE);
        // Flags 0 adds no extra match filtering. A null result means Chrome exposes no Custom Tabs
        // service, even if Chrome is installed.
        final ResolveInfo info = pm.resolveService(intent, 0);
        return (info != null);
    }

    /**
     * Chrome Custom Tabsを起動します。
     */
    public void lunchCustomTabs(String url, Activity activity) {
        // Chrome Custom Tab起動
        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder()
                .build();
        // Pinning the package stops the tab from opening in another default browser. If Chrome is
        // absent, launchUrl fails with ActivityNotFoundException instead of falling back.
        customTabsIntent.intent.setPackage( CHROME_PACKAGE );
        customTabsIntent.launchUrl( activity, Uri.parse( url ) );

    }
}
