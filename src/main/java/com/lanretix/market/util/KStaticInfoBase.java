/*
 * Holds process-wide static state shared by the market's helpers: the app's ApplicationInfo and
 * PackageInfo (filled in by the subclass's initialize), the request parameter key names, a
 * sequence counter and a rooted-device flag. isRootedDevice is computed once, when the class
 * loads, by running getprop through isSystemSecure, so the first use of this class blocks its
 * thread for at least one 200 ms wait, and for two when ro.secure is not "0". The getters return
 * null or false until appInfo and packageInfo are set, except getVersionName, which needs
 * packageInfo.
 */
package com.lanretix.market.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 静的パラメータ管理。
 */
public class KStaticInfoBase {
    public static final String KDDI_STRING = "KDDI";
    public static final String SUPERUSER_APK = "com.noshufou.android.su";
    protected static ApplicationInfo appInfo = null;
    protected static PackageInfo packageInfo = null;
    public static final String JAPAN_COUNTRY_CODE = "JP";
    /**
     * True whenever isSystemSecure returns false, which also happens when a getprop command or a
     * wait throws.
     */
    public static boolean isRootedDevice = !isSystemSecure();

    // パラメータ
    public static final String PARAM_MODE = "mode";
    public static final String PARAM_AGREEMENT = "agreement";
    public static final String PARAM_TRANSACTION_ID = "transaction_id";
    public static final String PARAM_BU_ENTRY_ID = "bu_entry_id";
	public static final String PARAM_STB_TOKEN = "stb_token";
	public static final String PARAM_MODEL = "model";
	public static final String PARAM_PRODOCUT = "product";
	public static final String PARAM_SECURITY_PASS = "security_pass";
	public static final String PARAM_CARRIER = "carrier";
	public static final String PARAM_OS_VERSION = "os_version";
	public static final String PARAM_API_LEVEL = "api_level";
	public static final String PARAM_COUNTRY_CODE = "country_code";
	public static final String PARAM_MARKET_VERSION = "market_version";
	public static final String PARAM_AST = "ast";
	public static final String PARAM_APP_LOG_FLG = "applog_flg";
	public static final String PARAM_DISP_FLG = "disp_flg" ;
    public static final String PARAM_APPLICATION_INFO = "application_info";
	// マーケット共通
	public static final String PARAM_DEVICE_DIVISION = "device_division" ;
	
	// 不正ホワイトリスト用パラメータ
	public static final String PARAM_PASSWORD_INFO = "password_kbn";

    /**
     * Created on first use by getIncrementalAtomicLong.
     */
    private static AtomicLong atomicLong = null;

    private static final String TAG = "KStaticInfo";

    /**
     * アプリケーション情報を取得する．
     * @return アプリケーション情報
     */
    public static ApplicationInfo getApplicationInfo() {
        return appInfo;
    }

    public static PackageInfo getPackageInfo() {
        return packageInfo;
    }

    public static long getIncrementalAtomicLong() {
        if (atomicLong == null) {
            atomicLong = new AtomicLong(0);
        }
        // Counts up from 0, so the first call in a process returns 1, then 2, 3 and so on.
        return atomicLong.incrementAndGet();
    }

    // ApplicationInfoのFLAG_DEBUGGABLEでデバッグ可能か判定する
    public static boolean isDebuggable() {
        if (appInfo == null) {
            return false;
        } else {
            // Masks the debuggable bit in the manifest flags; any nonzero result means the app was
            // built debuggable.
            return (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) > 0;
        }
    }

    /**
     * アプリケーションのバージョン名を取得する. AndroidManifest.xmlに記載の文字列を使う.
     * @return アプリケーションのバージョン名
     */
    public static String getVersionName() {
        // packageInfo must already be set, because it is dereferenced here without a check.
        return packageInfo.versionName;
    }

    /**
     * パッケージ情報のバージョン名をmarket_versionとしてパラメータに設定する
     * @param context
     * @param param パラメータ
     */
    public static void putMarketVersion(final Context context, final Map<String, String> param ) {
        final String version = getVersionName();
        // Logs at verbose level, then replaces any existing market_version value in param.
        KLog.v(TAG, "market_version:" + version);
        param.put(PARAM_MARKET_VERSION, version);
    }

    private static boolean isSystemSecure() {
        // With these defaults the device counts as secure when a property prints nothing, and as
        // not secure when a command or a wait throws.
        boolean result = false;
        boolean secure = true;
        boolean debuggable = false;
        Process process = null;
        try {
            process = Runtime.getRuntime().exec("getprop ro.secure");
            InputStream is = process.getInputStream();
            // Gives getprop 200 ms to produce output before a single read of up to 128 bytes; only
            // the first line is compared.
            Thread.sleep(200);
            byte[] buffer = new byte[128];
            if ( is.read(buffer, 0, buffer.length) > 0) {
                String[] values = ( new String( buffer )).split("\n");
                if ( values.length > 0 ) {
                    // Example: the output "0\n" splits into ["0"], so secure becomes false and
                    // ro.debuggable is never queried.
                    if ( values[0].compareTo("0") == 0 ) {
                        secure = false;
                    }
                }
            }

            if ( secure ) {
                // The first process is released here before the variable is reassigned, because
                // the finally block releases only the process the variable holds last.
                releaseProcess(process);
                process = Runtime.getRuntime().exec("getprop ro.debuggable");
                is = process.getInputStream();
                Thread.sleep(200);
                if ( is.read(buffer, 0, buffer.length) > 0) {
                    String[] values = ( new String( buffer )).split("\n");
                    if ( values.length > 0 ) {
                        if ( values[0].compareTo("1") == 0 ) {
                            debuggable = true;
                        }
                    }
                }
            }

            // Example: ro.secure "1" and ro.debuggable "0" give secure true and debuggable false,
            // so the result is true and isRootedDevice is false.
            if ( secure && !debuggable ) {
                result = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            releaseProcess(process);
        }
        return result;
    }

    private static void releaseProcess(final Process process) {
        if (process == null) {
            return;
        }
        // Each stream is closed on its own, so one failed close does not stop the other closes or
        // destroy().
        try { process.getOutputStream().close(); } catch (IOException e) { }
        try { process.getInputStream().close(); } catch (IOException e) { }
        try { process.getErrorStream().close(); } catch (IOException e) { }
        process.destroy();
    }
}
