/*
 * Maps each DeviceType constant to the identifier source it builds. The constant in use is fixed
 * to ANDROID_ID when the class initializes, and every factory instance delegates to it.
 */
package com.lanretix.market.device.uniqueinfo;

import android.content.Context;

/**
 * 端末固有情報設定クラス
 *
 */
public class DeviceUniqueInfoFactory {

    /**
     * 端末固有情報
     *
     */
    public enum DeviceType {
        IMEI {
            @Override
            public DeviceUniqueInfo getInstance(Context context) {
                return new Imei(context);
            }
        },
        ANDROID_ID {
            @Override
            public DeviceUniqueInfo getInstance(Context context) {
                return new AndroidId(context);
            }
        };

        abstract DeviceUniqueInfo getInstance(Context context);
    };

    /**
     * Final and set once at class load, so getDeviceUniqueInfo always returns a new AndroidId in
     * the shown code.
     */
    public static final DeviceType sType = getsType();

    private static DeviceType getsType() {
        DeviceType type = DeviceType.ANDROID_ID;

        return type;
    }

    public DeviceUniqueInfoFactory() {
    }

    /**
     * 端末固有情報を取得
     *
     * @param context the context
     * @return the terminal uniqueness information
     */
    public DeviceUniqueInfo getDeviceUniqueInfo(Context context) {
        return sType.getInstance(context);
    }
}
