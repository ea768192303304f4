/*
 * Reads the global automatic date-and-time setting through the content resolver, returning 0 when
 * no value is stored.
 */
package com.lanretix.market.util;

import android.content.Context;
import android.provider.Settings;

/**
 * 端末設定値を取得するutilラップクラス
 */
public class UtilWrapper {
    /**
     * 自動日時設定の取得（コンテンツプロバイダーからデータ取得）
     *
     * @param context コンテキスト
     * @return 0：未設定、1：設定
     */
    public static int isSettingAutoTime(Context context) {
        return Settings.Global.getInt(context.getContentResolver(),
                Settings.Global.AUTO_TIME, 0);
    }
}
