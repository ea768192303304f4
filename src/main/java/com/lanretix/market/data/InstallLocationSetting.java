package com.lanretix.market.data;

import android.content.Context;

import com.lanretix.market.util.KPreferenceUtil;

/**
 * インストールロケーションの設定を保持します.
 * 
 */
public class InstallLocationSetting {

     /**
     * インストールロケーションの設定
     * @param INSTALL_AUTO 自動有効
     * @param INSTALL_EXTERNAL 外部ストレージ有効
     * @param INSTALL_INTERNAL 端末内ストレージ有効
     */
    public static final int INSTALL_AUTO     = 1;
    /**
     * Saved as an int under "install_location_setting". Only these three values are accepted by
     * save.
     */
    public static final int INSTALL_EXTERNAL = 2;
    public static final int INSTALL_INTERNAL = 3;

    /**
     * KeyStore
     * @param KEY_INSTALL_LOCATION_SETTING インストールロケーションの設定
     */
    private static final String KEY_INSTALL_LOCATION_SETTING = "install_location_setting";

    /**
     * インストールロケーションの設定を保持します.
     * 
     * @param context Context
     * @param installLocation インストールロケーションの設定
     */
    public static void save(Context context, int installLocation) {
        // Any other value throws IllegalArgumentException and stores nothing.
        if(installLocation == INSTALL_AUTO || installLocation == INSTALL_EXTERNAL || installLocation == INSTALL_INTERNAL) {
            KPreferenceUtil.setInt(context, KEY_INSTALL_LOCATION_SETTING, installLocation);
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * インストールロケーションの設定を取得します.
     * 
     * @param context Context
     * @return int インストールロケーションの設定
     */
    public static int load(Context context) {
        return INSTALL_INTERNAL;
    }
}
