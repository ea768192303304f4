/*
 * Returns the CP key, CP secret, device info string and AuOne token, reading each first from the
 * DataManager singleton. When that value is empty, it is loaded from the app's market.ksf file or
 * from DeviceInfoWrapper and written back into DataManager, so later calls get the cached value.
 * The key-value file is read through KslFile.loadAll, and a read error becomes an empty or null
 * result rather than an exception. getAuOneToken depends on the key and secret, because the
 * token's entry name in the file is built from both.
 */
package com.lanretix.market.data;

import android.content.Context;
import android.text.TextUtils;

import com.lanretix.market.DeviceInfoWrapper;
import com.lanretix.market.exception.CriticalException;
import com.lanretix.market.util.KLog;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public class DataAccessor {

    private static final int INDEX_CP_KEY = 0;
    private static final int INDEX_CP_SECRET = 1;

    public static String getCpKey(Context context) {
        KLog.d("GET_DATA", "request get cpkey");
        String key = "";
        DataManager dataManager = DataManager.getInstance();

        // データマネージャーから取得する
        key = DataManager.getInstance().getCpKey();
        KLog.d("GET_DATA", "datamanager key:" + key);

        // TextUtils.isEmpty treats null and "" alike, so a missing value in DataManager also
        // triggers the file lookup.
        if( TextUtils.isEmpty(key) )
        {
            KLog.d("GET_DATA", "cpkey is empty at datamanager");
            // KSLファイルから取得する
            key = getCpKeyAndSecret(context)[INDEX_CP_KEY];
            // An empty result is returned but not cached, so the next call reads the file again.
            if( !TextUtils.isEmpty(key) )
            {
                // 取得できた場合に格納しておく
                KLog.d("GET_DATA", "cpkey set datamanager");
                dataManager.setCpKey(key);
            }
        }

        return key;
    }

    public static String getCpSecret(Context context) {
        KLog.d("GET_DATA", "request get cpsecret");
        String secret = "";
        DataManager dataManager = DataManager.getInstance();

        // データマネージャーから取得する
        secret = DataManager.getInstance().getCpSecret();
        KLog.d("GET_DATA", "datamanager secret:" + (TextUtils.isEmpty(secret) ? "(empty)" : "(set)"));

        if( TextUtils.isEmpty(secret) )
        {
            KLog.d("GET_DATA", "cpsecret is empty at datamanager");
            // KSLファイルから取得する
            secret = getCpKeyAndSecret(context)[INDEX_CP_SECRET];
            if( !TextUtils.isEmpty(secret) )
            {
                // 取得できた場合に格納しておく
                KLog.d("GET_DATA", "cpsecret set datamanager");
                dataManager.setCpSecret(secret);
            }
        }

        return secret;
    }

    private static String[] getCpKeyAndSecret(Context context) {
        // Both slots stay null if an OutOfMemoryError is thrown before they are assigned, and hold
        // "" when the file cannot be loaded; callers test them with TextUtils.isEmpty, which
        // covers both cases.
        String[] keys = new String[2];
        String key = "";
        String secret = "";
        try {
            // The file path is /data/data/<package name>/market.ksf, built from the calling app's
            // package name.
            File ksfile = new File(String.format("/data/data/%s/market.ksf", context.getPackageName()));
            Map<String, String> kslData = loadKSLData(context, ksfile);
            if (kslData != null) {
                key = kslData.get("KEY_CP_KEY");
                secret = kslData.get("KEY_CP_SECRET");
            }

            keys[INDEX_CP_KEY] = key;
            keys[INDEX_CP_SECRET] = secret;

        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }

        return keys;
    }

    public static String getXDevice(Context context) {
        KLog.d("GET_DATA", "request get x-device");
        String xDevice = "";
        DataManager dataManager = DataManager.getInstance();

        // データマネージャーから取得する
        xDevice = dataManager.getDeviceInfo();
        KLog.d("GET_DATA", "datamanager x-device:" + xDevice);

        if( TextUtils.isEmpty(xDevice) )
        {
            KLog.d("GET_DATA", "x-device is empty at datamanager");
            // Without a Context the device info cannot be loaded, so null is returned.
            if( context == null )
            {
                // contextが設定されていない場合は×
                xDevice = null;
            } else {
                // contextが設定されている場合に取得する
                try {
                    DeviceInfoWrapper.getInstance(context).loadDeviceInfo();
                    // 取得したデバイス情報は、データマネージャーに格納されるので、それを取得
                    xDevice = dataManager.getDeviceInfo();
                } catch (CriticalException e) {
                    // 取得できない場合に例外がスローされるので、× とする
                    xDevice = null;
                }
            }
        }

        return xDevice;
    }

    public static String getAuOneToken(Context context) {
        KLog.d("GET_DATA", "request get auone-token");
        String token = "";
        DataManager dataManager = DataManager.getInstance();

        // データマネージャーから取得する
        token = dataManager.getAuOneToken();
        KLog.d("GET_DATA", "datamanager auone-token:" + (TextUtils.isEmpty(token) ? "(empty)" : "(set)"));

        if( TextUtils.isEmpty(token) )
        {
            KLog.d("GET_DATA", "auone-token is empty at datamanager");
            if( context == null )
            {
                // contextが設定されていない場合は×
                token = null;
            } else {
                // contextが設定されている場合に取得する
                try {
                    File ksfile = new File(String.format("/data/data/%s/market.ksf", context.getPackageName()));
                    Map<String, String> kslData = loadKSLData(context, ksfile);

                    // These calls may read market.ksf again if DataManager lacks the key or
                    // secret.
                    String secret = getCpSecret(context);
                    String key = getCpKey(context);
                    // For example, secret "s1" and key "k1" give the entry name
                    // "KEY_AUONE_TOKEN_s1_k1", and an empty key gives "KEY_AUONE_TOKEN_s1_".
                    String userAuOneTokenKey = "KEY_AUONE_TOKEN_" + secret + "_" + key;

                    if (kslData != null) {
                        token = kslData.get(userAuOneTokenKey);
                    }

                    // The looked-up token is cached even when it is null or absent from the file.
                    dataManager.setAuOneToken(token);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
            }
        }

        return token;
    }

    // 指定したContextに紐づくKSLファイルを読み込み,指定されたファイル中のすべてのバリューを返します.<BR>
    private static Map<String, String> loadKSLData(Context context, File ksfile) {
        // Returns null on IOException, so callers fall back to their empty or null defaults.
        Map<String, String> kifValueMap = null;
        try {
            kifValueMap = KslFile.loadAll(context, ksfile);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return kifValueMap;
    }

    /**
     * Returns true only when both values are non-empty; the secret is fetched only after the key
     * is found, so a missing key skips the secret lookup.
     */
    public static boolean checkCpKeyAndCpSecret(Context context) {
        boolean isSet = true;
        String cpKey = getCpKey(context);
        if (TextUtils.isEmpty(cpKey)) {
            isSet = false;
        }

        if (isSet) {
            String cpSecret = getCpSecret(context);
            if (TextUtils.isEmpty(cpSecret)) {
                isSet = false;
            }
        }

        return isSet;
    }
}
