/*
 * Wraps Android PackageManager and AccountManager queries for one Context: it lists installed
 * apps, reads labels and version codes, pulls signing certificates and reduces their public keys
 * to hex strings for comparison, detects placeholder stub packages, diffs requested permissions
 * against a stored list, and builds app-settings intents. Instance methods use the Context given
 * to the constructor, while the static ones take it as an argument. Package lookups go through
 * ApiDifferencesUtil.changeGetPackageInfo, and NameNotFoundException is turned into false, null or
 * -1. Stub-aware checks build on existsPackage, and signature checks chain getSignature, loadCert
 * and string concatenation.
 */
package com.lanretix.market.util;

import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.ByteArrayInputStream;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/**
 * 【設計概要】<br>
 * アプリのパッケージ関連の情報を取得する<br>
 */
public class KPackageManager {

    private static final String TAG = "KPackageManager";
    /**
     * Package looked up by existAuOneIdSetting and isAuOneIdSettingEnabled, and opened in settings
     * by createAstSettingIntent.
     */
    private static final String AST_PACKAGE = "com.lanretix.android.auoneidsetting";
    /**
     * Supplies the PackageManager for every instance method. It is set once by the constructor and
     * never replaced.
     */
    private Context context = null;
    /**
     * Stub markers: isStubApp needs all three at once, namely version code 0, a versionName ending
     * in this suffix and a request for STUB_ORIG_PERMISSION.
     */
    private static final String STUB_ORIG_PERMISSION = "com.lanretix.android.app.permission.STUB";
    private static final int STUB_APP_VER_CODE = 0;
    private static final String STUB_APP_VER_NAME_PATTERN = "_Stub";
    /**
     * These two names are taken out of the installed list by isChangePermission for apps targeting
     * below API level 4, before the list sizes are compared.
     */
    static final String PERMISSION_WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    static final String PERMISSION_READ_PHONE_STATE = "android.permission.READ_PHONE_STATE";

    /**
     * コンストラクタ
     * @param context
     */
    public KPackageManager(Context context) {
        this.context = context;
    }

    /**
     * Plain holder that getAppsInfo fills with the display label, the package name and the version
     * code as a decimal string.
     */
    public static class AppInfo {
        public String applicationName;
        public String applicationVersion;
        public String packageName;
        public String signature;
    }


    /**
     * インストール済みのアプリの情報を返す.
     * <p>
     * @return インストール済みのアプリの情報のリスト
     */
    public List<AppInfo> getAppsInfo() {

        // 1.パッケージマネージャを取得
        PackageManager packageManager = context.getPackageManager();

        // 2.インストール済のパッケージ一覧の取得.
        List<PackageInfo> pkgList = ApiDifferencesUtil.changeGetInstalledPackages(packageManager, 0);
        List<AppInfo> infoList = new Vector<AppInfo>();

        for (PackageInfo pkgInfo : pkgList) {
            // Entries without applicationInfo are skipped because the label is loaded from it, so
            // the result can be shorter than pkgList.
            if (pkgInfo.applicationInfo == null) {
                continue;
            }

            AppInfo appInfo = new AppInfo();

            // 3.パッケージの情報取得
            appInfo.applicationName = pkgInfo.applicationInfo.loadLabel(packageManager).toString();
            appInfo.packageName = pkgInfo.packageName;
            // Holds the decimal form of the int version code, so 42 becomes "42". On the newer
            // path the long code is masked first; see getLongVersionCodeToInt.
            appInfo.applicationVersion = String.valueOf(getLongVersionCodeToInt(pkgInfo));
            infoList.add(appInfo);
        }
        return infoList;
    }

    /**
     * インストール済みアプリのパッケージ名一覧を取得する。
     * <p>
     * @return パッケージ名のリスト
     */
    public List<String> getInstalledPackageNameList() {
        // 1.パッケージマネージャの取得
        PackageManager packageManager = context.getPackageManager();

        // 2.インストール済のパッケージ一覧の取得.
        List<PackageInfo> pkgList = ApiDifferencesUtil.changeGetInstalledPackages(packageManager, 0);
        List<String> retList = new ArrayList<String>();

        // 3.
        for (PackageInfo pkgInfo : pkgList) {
            // Packages lacking applicationInfo are left out here as well, keeping this list
            // consistent with getAppsInfo.
            if (pkgInfo.applicationInfo == null) {
                continue;
            }

            // 3.1 パッケージ名を取得する.
            retList.add(pkgInfo.packageName);
        }
        return retList;
    }

    /**
     * packageNameからアプリ名を取得する.
     * <p>
     * @param packageName パッケージ名
     * @return アプリ名を返す.packageNameが存在しない場合、nullを返す.
     */
    public String getApplicationName(String packageName) {
        PackageManager packageManager = context.getPackageManager();
        try {
            // The name comes from the applicationInfo label, not the package name. Both a thrown
            // lookup and a null result end in null.
            PackageInfo pkgInfo = ApiDifferencesUtil.changeGetPackageInfo(packageManager, packageName, 0);
            if (pkgInfo != null) {
                return pkgInfo.applicationInfo.loadLabel(packageManager).toString();
            }
        } catch (NameNotFoundException e) {
            // ここにくることは無いが、ここにくるときはインストールされていない
            return null;
        }
        return null;
    }

    /**
     * アプリの署名を取得する.
     * <p>
     * @param packageName
     * @return アプリの署名を返す.packageNameが存在しない場合nullを返す.
     */
    public byte[] getSignature(String packageName) {
        // Stays null for a missing package, for a stub package (existsPackageWithStub runs with
        // the stub check on) and when no signatures come back.
        byte[] result = null;

        // 1.アプリケーションパッケージ名が未インストールの場合
        if (!existsPackageWithStub(packageName, true)) {
        } else {
            // 2.アプリケーションパッケージ名のインストール済の場合

            // 2.1 アプリケーションのシグネチャ情報の取得.
            Signature[] signatures = getSignatureArray(context, packageName);

            if (signatures != null && signatures.length > 0) {
                // Only the first certificate is used. The bytes are later parsed as X.509 by
                // loadCert in existsPackage(String, String).
                result = signatures[0].toByteArray();
            }
        }
        return result;
    }

    /**
     * アプリの署名をPublicKeyのリストに変換する.
     * <p>
     * @param certificate アプリの署名
     * @return PublicKeyのリストを返す.引数が空の配列の場合、nullを返す.
     */
    public String[] loadCert(byte certificate[]) {

        // 1.証明書をX509より生成
        try {
            // Turns DER certificate bytes into the hex parts of their public key, so that keys can
            // be compared as plain strings.
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            ByteArrayInputStream bufin = new ByteArrayInputStream(certificate);

            // An empty array gives available() == 0, so the method returns null without parsing.
            // Malformed bytes raise CertificateException and also give null.
            if (bufin.available() > 0) {
                // 2.証明書が生成される場合

                // 2.1 公開鍵の取得
                PublicKey publicKey = certFactory.generateCertificate(bufin).getPublicKey();

                // 2.2 公開鍵よりモジュラスを取得
                if (publicKey instanceof RSAPublicKey) {
                    // An RSA key reduces to one element: its modulus in lowercase hex without
                    // leading zeros, as BigInteger.toString(16) gives. For example, a modulus of
                    // 255 becomes "ff".
                    RSAPublicKey rsaPublicKey = (RSAPublicKey) publicKey;
                    String modulus = rsaPublicKey.getModulus().toString(16);
                    return new String[] {
                            modulus
                    };
                } else if (publicKey instanceof DSAPublicKey) {
                    // A DSA key gives four hex strings in the order y, g, p, q. Callers join them
                    // in that order, so an expected key string has to follow it too.
                    DSAPublicKey dsaPublicKey = (DSAPublicKey) publicKey;
                    String y = dsaPublicKey.getY().toString(16);
                    String g = dsaPublicKey.getParams().getG().toString(16);
                    String p = dsaPublicKey.getParams().getP().toString(16);
                    String q = dsaPublicKey.getParams().getQ().toString(16);
                    return new String[] {
                            y, g, p, q
                    };
                } else {
                    // Other key types fall back to the key's toString text, which callers then
                    // compare unchanged.
                    return new String[] {
                        publicKey.toString()
                    };
                }
            } else {
                return null;
            }
        } catch (CertificateException e) {
            return null;
        }
    }

    /**
     * 引数のアプリケーションパッケージ名のバージョンコードを取得する.
     * <p>
     * @param packageName パッケージ名
     * @return バージョンコード
     */
    public int getVersionCode(String packageName) {
        // -1 marks a package that is not installed. Unlike getVersionCodeWithStub, an installed
        // stub still reports its real code, which is 0 under the stub rule.
        int versionCode = -1;

        // 1.パッケージマネージャを取得
        PackageManager packageManager = context.getPackageManager();
        try {
            // 2.パッケージの情報を取得
            PackageInfo packageInfo = ApiDifferencesUtil.changeGetPackageInfo(packageManager,
                    packageName, 0);

            // 2.1 バージョンコードを取得。
            versionCode = getLongVersionCodeToInt(packageInfo);

        } catch (NameNotFoundException e) {
            // ここにくることは無いが、ここにくるときはバージョンコードは-1とする
        }

        return versionCode;
    }

    /**
     * Androidバージョンごとにバージョンコードを取得する
     * @param packageInfo パッケージ情報
     * @return バージョンコード
     */
    public static int getLongVersionCodeToInt(PackageInfo packageInfo) {
        // When APILevelConstants.getSwitchValue(P) returns P, the long code from
        // getLongVersionCode is used; otherwise the int versionCode field is read directly.
        if (APILevelConstants.getSwitchValue(Build.VERSION_CODES.P) == Build.VERSION_CODES.P) {
            int versionCode = -1;
            // Masking with 0x7FFFFFFF keeps the low 31 bits, so the result is never negative. A
            // long code of 0x100000005, with a non-zero upper 32-bit part, becomes 5. Any
            // exception leaves the value at -1.
            try {
                // longはバージョンコードでこの範囲内に収まるからintへキャスト
                versionCode = (int)(packageInfo.getLongVersionCode() & 0x7FFFFFFFL);
            } catch (final Exception e) {
                // ここにくることは無いが、ここにくるときはバージョンコードは-1とする
            }
            return Integer.valueOf(versionCode);
        } else {
            return packageInfo.versionCode;
        }
    }

    /**
     * 引数のアプリケーションパッケージ名のバージョンコードを取得する.
     * <p>
     * @param packageName パッケージ名
     * @return バージョンコード。未インストール又はstubの場合は-1
     */
    public int getVersionCodeWithStub(String packageName) {
        // -1 covers both a missing package and a stub, because existsPackageWithStub(..., true)
        // rejects both before the lookup runs. The lookup then repeats existsPackage's query with
        // flags 0.
        int versionCode = -1;

        // 1.stubの場合。
        if (!existsPackageWithStub(packageName, true)) {
        } else {
            // 2.パッケージの場合。
            try {
                // 2.1 パッケージマネージャを取得
                PackageManager packageManager = context.getPackageManager();

                // 2.2 パッケージの情報を取得
                PackageInfo packageInfo = ApiDifferencesUtil.changeGetPackageInfo(packageManager,
                        packageName, 0);

                // 2.2.1 バージョンコードを取得。
                versionCode = getLongVersionCodeToInt(packageInfo);

            } catch (NameNotFoundException e) {
                // ここにくることは無いが、ここにくるときはバージョンコードは-1とする
            }
        }
        return versionCode;
    }

    /**
     * アプリケーションがインストールされているかを判定する.
     * <p>
     * @param packageName 検索アプリパッケージ名
     * @return インストール済の場合は、TRUE.未インストールの場合は、FALSE.
     */
    public boolean existsPackage(String packageName) {

        // 1.パッケージマネージャの取得
        PackageManager packageManager = context.getPackageManager();

        // Any non-null PackageInfo counts as installed. NameNotFoundException is swallowed, so
        // callers only ever get true or false.
        try {
            // 2.パッケージの情報取得
            PackageInfo result = ApiDifferencesUtil.changeGetPackageInfo(packageManager,
                    packageName, 0);

            // 2.1 パッケージ情報がnullでもなければ、インストールされていることになる.
            if (result != null) {
                return true;
            }
        } catch (NameNotFoundException e) {
            // ここに来てもインストール未にしたいのでfalseを返すのみとする
        }
        return false;
    }

    /**
     * アプリケーションがインストールされているか、又、正しい署名を持っているかを判定する.
     * <p>
     * @param packageName 検索アプリパッケージ名
     * @param publicKey 比較対象のモジュラス(署名)
     * @return ・インストール済かつ正しい署名の場合はtrue。<br>
     *         ・上記以外の場合はfalse。
     */
    public boolean existsPackage(String packageName, String publicKey) {
        // True only for an installed, non-stub package whose first certificate key equals
        // publicKey. getSignature covers the first two conditions and loadCert the key extraction.
        boolean result = false;

        byte[] signature = getSignature(packageName);
        if (signature != null) {
            String[] pubKeyArray = loadCert(signature);
            if (pubKeyArray != null && pubKeyArray.length != 0) {
                StringBuilder builder = new StringBuilder();
                // Every branch produces the plain concatenation of the array in order with no
                // separator. A DSA key therefore compares as y+g+p+q in hex, and an RSA key as its
                // bare modulus.
                if (pubKeyArray.length == 1) {
                    builder.append(pubKeyArray[0]);
                } else if (pubKeyArray.length == 4) {
                    // y, g, p, q
                    builder.append(pubKeyArray[0]);
                    builder.append(pubKeyArray[1]);
                    builder.append(pubKeyArray[2]);
                    builder.append(pubKeyArray[3]);
                } else {
                    for (String item : pubKeyArray) {
                        builder.append(item);
                    }
                }
                String modulus = builder.toString();
                // The comparison is exact and case-sensitive. Because loadCert emits lowercase
                // hex, an uppercase publicKey never matches, and a null publicKey gives false.
                result = modulus.equals(publicKey);
            }
        }
        return result;
    }

    /**
     * アプリケーションがインストールされているか、及びstubでないかを判定する.
     * <p>
     * @param packageName 検索アプリパッケージ名
     * @param isStubCheckTarget Stub判定の有無
     * @return インストール済の場合は、TRUE.未インストールの場合は、FALSE.
     */
    public boolean existsPackageWithStub(String packageName, boolean isStubCheckTarget) {

        // 1.上記メソッド(existsPackage(packageName))がFALSEの場合は処理を終了
        if (!existsPackage(packageName)) {
            KLog.d(TAG, "existsPackageWithStub: 未インストール");
            return false;
        }

        // 2.Stubであるか否かの判定
        if (isStubCheckTarget) {
            // 2.1 stub判定の場合

            PackageInfo pkgInfo = null;
            PackageManager packageManager = context.getPackageManager();

            // A second lookup with GET_PERMISSIONS is needed because requestedPermissions is only
            // filled when that flag is requested, and hasStubPermission reads that field.
            try {
                pkgInfo = ApiDifferencesUtil.changeGetPackageInfo(packageManager, packageName,
                         PackageManager.GET_PERMISSIONS);
            } catch (NameNotFoundException e) {
                KLog.d(TAG, "existsPackageWithStub: 未インストール");
                return false;
            }

            // A stub counts as not installed, so getSignature and getVersionCodeWithStub treat it
            // the same as an absent package.
            if (isStubApp(pkgInfo)) {
                KLog.d(TAG, "existsPackageWithStub: stubアプリ");
                return false;
            }

        } else {
            // 2.2 stub判定ではない場合
        }

        KLog.d(TAG, "existsPackageWithStub: インストール済み");
        return true;
    }

    /**
     * 引数のアプリが、stubアプリが否かの判定
     * @param packageName 検索アプリパッケージ名
     * @return stubアプリの場合は、TRUE.stub以外の場合は、FALSE.
     */
    public boolean isStubAppInstalled(String packageName) {

        // 1.上記メソッド(existsPackage(packageName))がFALSEの場合は処理を終了
        if (!existsPackage(packageName)) {
            KLog.d(TAG, "isStubAppInstalled: 未インストール");
            return false;
        }

        // Uses the same two lookups as existsPackageWithStub but returns the stub verdict itself:
        // false for a missing package, and true only for an installed stub.
        PackageInfo packageInfo = null;
        PackageManager packageManager = context.getPackageManager();

        try {
            packageInfo = ApiDifferencesUtil.changeGetPackageInfo(packageManager, packageName,
                     PackageManager.GET_PERMISSIONS);
        } catch (NameNotFoundException e) {
            KLog.d(TAG, "isStubAppInstalled: 未インストール");
            return false;
        }

        return isStubApp(packageInfo);
    }

    /**
     * 引数のアプリが、stubアプリか否かの判定
     * @param pkgInfo PackageInfo
     * @return stubアプリの場合は、TRUE.stub以外の場合は、FALSE.
     */
    private boolean isStubApp(PackageInfo pkgInfo) {
        boolean isStubApp = false;

        // All three tests must hold. For example, versionCode 0 with versionName "1.0_Stub" and
        // the stub permission requested gives true, while versionName "1.0" with the same code and
        // permission gives false.
        if ((getLongVersionCodeToInt(pkgInfo) == STUB_APP_VER_CODE)
                && KPackageManager.isMatchSuffix(STUB_APP_VER_NAME_PATTERN, pkgInfo.versionName) && hasStubPermission(pkgInfo)) {
            isStubApp = true;
        }

        return isStubApp;
    }

    /**
     * 対象文字列が指定の接尾辞で終わるかを判定する.
     * @param subStr 接尾辞
     * @param targetStr 対象文字列
     * @return 接尾辞で終わる場合はtrue。対象文字列がnullの場合はfalse。
     */
    private static boolean isMatchSuffix(String subStr, String targetStr) {
        boolean result = false;

        // A package without a versionName can therefore never be judged a stub.
        if (targetStr == null) {
            return false;
        }

        result = targetStr.endsWith(subStr);

        return result;
    }

    /**
     * 引数のアプリが、stubに付与するパーミッションを持つか否かの判定。有ればstubアプリ
     * @param packageInfo PackageInfo
     * @return パーミッションを保持する場合は、TRUE.保持しない場合は、FALSE.
     */
    public boolean hasStubPermission(PackageInfo packageInfo) {
        boolean isStubApp = false;

        String[] requestedPermissionList = packageInfo.requestedPermissions;

        // Scans the whole list without stopping at the first match. The result is true if
        // STUB_ORIG_PERMISSION appears anywhere, and false for a null or empty list.
        if (requestedPermissionList != null && requestedPermissionList.length != 0) {
            for (String permission : requestedPermissionList) {
                if (STUB_ORIG_PERMISSION.equals(permission)) {
                    isStubApp = true;
                }
            }
        }
        return isStubApp;
    }

    /**
     * 署名が比較対象のモジュラスと一致するかを判定する.
     * <p>
     * @param sig 署名
     * @param publicKey 比較対象のモジュラス(署名)
     * @return ・正しい署名の場合はtrue。<br>
     *         ・上記以外の場合はfalse。
     */
    public boolean isEqualSignature(byte[] sig, String publicKey) {
        // Performs the same key comparison as existsPackage(String, String), but on bytes the
        // caller already holds, so no installation or stub test is made. Null bytes give false.
        boolean result = false;

        if (sig == null) {
            return false;
        }

        String[] pubKeyArray = loadCert(sig);
        if (pubKeyArray != null && pubKeyArray.length != 0) {
            StringBuilder builder = new StringBuilder();
            if (pubKeyArray.length == 1) {
                builder.append(pubKeyArray[0]);
            } else if (pubKeyArray.length == 4) {
                // y, g, p, q
                builder.append(pubKeyArray[0]);
                builder.append(pubKeyArray[1]);
                builder.append(pubKeyArray[2]);
                builder.append(pubKeyArray[3]);
            } else {
                for (String item : pubKeyArray) {
                    builder.append(item);
                }
            }
            String modulus = builder.toString();
            result = modulus.equals(publicKey);
        }
        return result;
    }

    /**
     * 引数のアプリケーションパッケージ名のIntentを取得する.
     * @param name パッケージ名
     * @return Intent
     */
    public Intent getMainActivityIntent(String name) {
        PackageManager packageManager = context.getPackageManager();
        // The platform returns null when the package has no launchable main activity, so callers
        // must check the result before starting it.
        return packageManager.getLaunchIntentForPackage(name);
    }

    /**
     * 「証明書の認証状態」と「ユーザパーミッションの変更有無」を確認して、
     * パーミッション画面を表示する必要があるかチェックする.
     * <p>
     * @param packageName Intentのパッケージ名
     * @param certified 対象アプリの証明書認証の有無
     * @param updatePermissionList MSTに保持したパーミッションのリスト
     * @return true : 表示する必要有り、false : 表示する必要なし
     */
    public boolean isNotCertifiedAndChangePermission(final String packageName, final String certified,
            final List<String> updatePermissionList) {

        // 1.真正アプリかの判定
        if (certified.toUpperCase().equals("TRUE")) {
            // 2.証明書の認証がtrueの場合は表示の必要なし
            return false;
        }

        // 3.証明書の認証＝falseの場合は、インストール済PERMISSIONS(OLD)とMSTに保持したPERMISSION(NEW)に差分があるか判定
        if (isChangePermission(packageName, updatePermissionList)) {
            // 3.1 差分があるので表示する必要あり
            return true;
        } else {
            // 3.2 差分なしの場合は表示する必要がない
        }
        // Reached when certified is not "TRUE" in any letter case and isChangePermission finds no
        // difference, for example certified "false" with matching lists.
        return false;
    }

    /**
     * インストール済のパッケージがupdatePermissionListのパーミッションの変更の有無を判定する.
     * <p>
     * 判定基準：<br>
     * ・OLD　：　インストール済PERMISSIONS<br>
     * ・NEW　：　MSTに保持したPERMISSION<br>
     * NEWとOLDの差分を判定し、差分が無ければfalseを返し、差分があればtrueを返す<br>
     * 見つからなければtrueを、見つかればfalseを返す<br>
     * </p>
     * @param packageName Intentのパッケージ名
     * @param updatePermissionList MSTに保持したパーミッションのリスト List<String>(1D)
     * @return true : 差分あり、false : 差分なし
     */
    public boolean isChangePermission(String packageName, List<String> updatePermissionList) {
        // Null arguments and a missing package both count as no change, so only an installed
        // package can report a difference.
        if (packageName != null && updatePermissionList != null) {
            PackageManager packageManager = context.getPackageManager();

            PackageInfo info = null;

            try {
                info = ApiDifferencesUtil.changeGetPackageInfo(packageManager, packageName,
                        PackageManager.GET_PERMISSIONS);
            } catch (NameNotFoundException e) {}
            if (info != null) {

                String[] oldPermList = info.requestedPermissions;

                // インストール済みにPermissionが無ければ、
                // MSTにパーミッションがある場合にtrueを返す
                if (oldPermList == null) {
                    // An installed app that requests no permissions differs from a non-empty
                    // stored list but matches an empty one.
                    if (updatePermissionList.size() > 0) {
                        return true;
                    } else {
                        return false;
                    }
                }

                // インストール済PERMISSION（＝比較対象PERMISSION_OLD）のリストを取得
                List<String> oldList = new ArrayList<String>(Arrays.asList(oldPermList));

                // targetSdkVersion値が4より小さい場合「READ_PHONE_STATE」と「WRITE_EXTERNAL_STORAGE」を除外して比較する
                if (info.applicationInfo.targetSdkVersion < 4) {
                    // List.remove(Object) drops only the first occurrence of each name, and does
                    // nothing if the name is absent.
                    oldList.remove(PERMISSION_READ_PHONE_STATE);
                    oldList.remove(PERMISSION_WRITE_EXTERNAL_STORAGE);
                }

                // 2. サイズが違えば変更有りとみなす
                if (updatePermissionList.size() != oldList.size()) {
                    // Different sizes settle the answer at once. With equal sizes, each stored
                    // permission must also appear in the installed list. Example: stored [A, B]
                    // against installed [B, C] has equal size, but A is not found, so the result
                    // is true.
                    return true;
                }

                for (int i = 0; i < updatePermissionList.size(); i++) {
                    // 3.0 MSTに保持したパーミッションの要素
                    String newPerm = updatePermissionList.get(i);
                    boolean isFound = false;

                    // 3.1 インストール済みのパーミッションと要素の一致の有無
                    for (int j = 0; j < oldList.size(); j++) {

                        // 3.1.1 一致した場合
                        if (oldList.get(j).equals(newPerm)) {
                            // Stops the inner scan at the first equal entry, since one match is
                            // enough for this stored permission.
                            isFound = true;
                            break;
                        }
                    }

                    // 3.2 MSTのパーミッション＝NEWをLOOPしている途中に
                    //     NEWとOLDの要素の一致が無ければtrueを返す
                    if (!isFound) {
                        return true;
                    }
                }
            } else {
                // インストール済みパッケージが無ければ変化なしとみなす
                return false;
            }
        } else {
            // どちらかnullの場合はfalseを返して終了
            return false;
        }
        // Reached when the sizes were equal and every stored permission was found among the
        // installed ones, which counts as no difference.
        return false;
    }

    /**
     * アプリアドレスよりシステム設定アプリのIntentを作成する.
     * @param packageName アプリアドレス
     * @return Intent インテント
     */
    public static Intent createSettingIntent(String packageName) {
        // Opens the app-details page for the package named in the package: URI.
        // FLAG_ACTIVITY_NEW_TASK allows starting it from a context that is not an Activity.
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + packageName));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * 有効かつインストール済み判定
     *
     * @return
     *
     */
    public static boolean isPackageEnabled(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        try {
            // False for a missing package or a missing applicationInfo; otherwise the enabled flag
            // decides, so an installed but disabled app gives false.
            PackageInfo packageInfo = ApiDifferencesUtil.changeGetPackageInfo(packageManager, packageName, 0);
            if (packageInfo == null) {
                return false;
            }
            if (packageInfo.applicationInfo == null) {
                // 未インストールは想定していない
                return false;
            }
            return packageInfo.applicationInfo.enabled;
        } catch (NameNotFoundException nnfe) {
            return false;
        }
    }

    // ▼▼▼ au ID設定アプリ判定
    /**
     * au ID 設定アプリのインテントを作成.
     *
     * @return
     */
    public static Intent createAstSettingIntent() {
        return createSettingIntent(AST_PACKAGE);
    }

    /**
     * au ID 設定アプリの有効判定
     *
     * @return true : 旧版au ID 設定アプリが存在しないときまたは有効、 false : それ以外
     */
    public static boolean isAuOneIdSettingEnabled(Context context) {
        // An absent package counts as enabled, so only an installed and disabled copy makes this
        // return false.
        if (!existAuOneIdSetting(context)) {
            return true;
        }
        return isPackageEnabled(context, AST_PACKAGE);
    }
    // ▲▲▲ au ID設定アプリ判定

    // ▼▼▼ 旧版au ID 設定アプリ判定
    /**
     * 旧版au ID 設定アプリ存在確認.
     *
     * @param context
     * @return
     */
    public static boolean existAuOneIdSetting(Context context) {
        PackageManager packageManager = context.getPackageManager();
        try {
            // Installed here means a non-null PackageInfo that carries applicationInfo. The
            // enabled state is not checked, which isPackageEnabled does separately.
            PackageInfo packageInfo = ApiDifferencesUtil.changeGetPackageInfo(packageManager, AST_PACKAGE, 0);
            if (packageInfo == null) {
                return false;
            }
            if (packageInfo.applicationInfo == null) {
                // 未インストールは想定していない
                return false;
            }
            return true;
        } catch (NameNotFoundException nnfe) {
            return false;
        }

    }
    // ▲▲▲ 旧版au ID 設定アプリ判定

    private static boolean existsAuthenticator(Context context, String accountType) {
        // Searches every registered authenticator for an exact type match. A null array is treated
        // as having none.
        AccountManager accountManager = AccountManager.get(context);
        AuthenticatorDescription[] authenticatorTypes = accountManager.getAuthenticatorTypes();
        if (authenticatorTypes == null) {
            return false;
        }

        int length = authenticatorTypes.length;
        for (int i = 0; i < length; i++) {
            if (accountType.equals(authenticatorTypes[i].type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 新版au ID がインストール済みか.
     *
     * @param context
     * @return
     */
    public static boolean existsNewAst(Context context) {
        // Answers by whether an authenticator for this account type is registered, not by looking
        // up a package name.
        return existsAuthenticator(context, "com.lanretix.ast.auoneid");
    }

    /**
     * アプリ詳細設定の Intent を作成.
     *
     * @param packageName
     * @return
     */
    public static Intent createDetailsSettings(String packageName) {
        // Targets the same details page as createSettingIntent, with the action given as its
        // literal value and no NEW_TASK flag, so it needs a caller that can start activities
        // directly.
        Intent intent = new Intent();
        Uri packageURI = Uri.parse("package:" + packageName);
        intent.setData(packageURI);
        String action = "android.settings.APPLICATION_DETAILS_SETTINGS";
        intent.setAction(action);
        return intent;
    }

    /**
     * アプリケーションの SIGNATURE
     *
     * @param context
     * @param packageName
     * @return
     */
    public static Signature[] getSignatureArray(Context context, String packageName) {
        PackageManager manager = context.getPackageManager();

        try {
            PackageInfo packageInfo;
            // On the newer path the signing history comes from signingInfo, and the result is null
            // when signingInfo is absent. The older path returns the signatures field. A missing
            // package gives null on both paths.
            if (APILevelConstants.getSwitchValue(Build.VERSION_CODES.P) == Build.VERSION_CODES.P) {
                packageInfo = ApiDifferencesUtil.changeGetPackageInfo(manager,
                        packageName, PackageManager.GET_SIGNING_CERTIFICATES);
                if (packageInfo != null && packageInfo.signingInfo != null) {
                    return packageInfo.signingInfo.getSigningCertificateHistory();
                }
            } else {
                packageInfo = ApiDifferencesUtil.changeGetPackageInfo(manager, packageName, PackageManager.GET_SIGNATURES);
                return packageInfo.signatures;
            }
        } catch (NameNotFoundException nnfe) {
            // ignore exception
        }
        return null;
    }
}
