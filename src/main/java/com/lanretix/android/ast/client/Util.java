/*
 * Static helpers the login client uses to inspect the device and its environment. Package checks
 * feed isALMLStatic, which treats the device as ALML when a settings package is installed or the
 * model matches fixed names. isCore then combines that result with the mode from the AstMode
 * singleton and the manifest flag from ASTCoreOptionalFeature. Other helpers read the account
 * alias from AccountManager, hash it with SHA-256, build error-code strings, report
 * installed-but-disabled priority apps, check background data limits and show dialogs with
 * mixed-case buttons. The class holds no state beyond constants.
 */
package com.lanretix.android.ast.client;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanretix.android.ast.ASTaCore.aSTCoreException;
import com.lanretix.android.ast.ASTaCore.aSTCoreInfo;
import com.lanretix.android.ast.ASTaCore.aSTCoreResult;
import com.lanretix.android.ast.auIdLogin;
import com.lanretix.android.ast.client.astmode.AstMode;
import com.lanretix.android.ast.client.common.BuildInfo;
import com.lanretix.android.ast.client.login.LoginManager;
import com.lanretix.android.ast.client.loginstatus.ParentStatus;

import java.io.Closeable;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Util {
    private static final String MODEL_NAME_SHV48 = "SHV48";

    //Core対象外のデバイス
    private static final List<String> AU_PHONE_EXCLUSION_LIST;
    static {
        // Models compared exactly against Build.MODEL in isauPhone; a listed model is never
        // treated as an au phone.
        AU_PHONE_EXCLUSION_LIST = new ArrayList<String>();
        AU_PHONE_EXCLUSION_LIST.add(MODEL_NAME_SHV48);
    }

    /**
     * An installed package with this name marks the device as ALML in isALMLStatic.
     */
    private static final String AST_PACKAGE = "com.lanretix.android.auoneidsetting";
    /**
     * Provider class name searched for by isContentProviderExist.
     */
    private static final String ASTCORE_PROVIDER = "com.lanretix.android.ast.ASTaCore.internal.aSTContentProvider";
    /**
     * Both priority packages are checked by getFirstPriorityDisabledParents.
     */
    private static final String FIRST_PRIORITY_PARENT_1 = "com.lanretix.market";
    private static final String FIRST_PRIORITY_PARENT_2 = "com.lanretix.cs.app001";
    /**
     * Build modes from aSTCoreInfo that make isTestEnvironment return true.
     */
    private static final String TEST_ENVIRONMENT_K1 = "test_k1";
    private static final String TEST_ENVIRONMENT_K3 = "test_k3";

    /**
     * Only existence matters: any package the manager resolves gives true. A null context or empty
     * name gives false despite the annotations.
     */
    public static boolean isPackageInstalled(@NonNull Context context, @NonNull String packageName) {
        if(context != null && Util.isStringValid(packageName)) {
            PackageManager packageManager = context.getPackageManager();

            try {
                packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                //no-op
            }
        }

        return false;
    }

    public static boolean isSystemApp(@NonNull Context context, @NonNull String packageName) {
        if(context != null && Util.isStringValid(packageName)) {
            // Scans every installed app and needs both the system flag and an exact package-name
            // match.
            List<ApplicationInfo> apps = context.getPackageManager().getInstalledApplications(0);
            Iterator<ApplicationInfo> iterator = apps.iterator();

            while(iterator.hasNext()) {
                ApplicationInfo app = iterator.next();
                // FLAG_SYSTEM is bit 0, so the masked value equals 1 exactly when the flag is set.
                if((app.flags & ApplicationInfo.FLAG_SYSTEM) == 1 && app.packageName.equals(packageName)) {
                    return true;
                }
            }
        }

        return false;
    }

    public static boolean isContentProviderExist(@NonNull Context context, @NonNull String packageName) {
        if(context != null && isStringValid(packageName)) {
            PackageManager packageManager = context.getPackageManager();

            try {
                // True only when the package declares a provider whose class name equals
                // ASTCORE_PROVIDER; a missing package or one without providers gives false.
                PackageInfo pkgInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_PROVIDERS);
                if(pkgInfo != null && pkgInfo.providers != null) {
                    ProviderInfo[] providerInfoArray = pkgInfo.providers;
                    int len = providerInfoArray.length;

                    for(int i = 0; i < len; ++i) {
                        ProviderInfo providerInfo = providerInfoArray[i];
                        if(providerInfo.name.equals(ASTCORE_PROVIDER)) {
                            return true;
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                //no-op
            }
        }

        return false;
    }

    public static void closeQuietly(@Nullable Closeable closeable) {
        if(closeable != null) {
            try {
                // Only IOException is swallowed; a runtime exception from close still propagates.
                closeable.close();
            } catch (IOException e) {
                //no-op
            }
        }

    }

    private static final String MODEL_NAME_AST21 = "AST21";
    private static final String MODEL_NAME_XOOM = "MZ604";
    private static final String MODEL_NAME_MEDIA_PAD_M1 = "MediaPad M1 8.0";
    private static final String MODEL_NAME_XPERIA_TABLET_Z_SGP311 = "SGP311";
    private static final String PACKAGE_NAME_AU_MARKET = "com.lanretix.market";

    public static boolean isStringValid(@Nullable String str) {
        // Only null and the empty string are invalid; whitespace such as " " counts as valid.
        return str!=null && !str.contentEquals("");
    }

    public static boolean isMdnValid(@NonNull String mdn) {
        // Whole-string match of a 0 followed by ten digits, e.g. "09012345678" passes while
        // "9012345678" and "0901234567a" fail.
        return mdn.matches("0[0-9]{10}");
    }

    public static boolean isPermissionAcquired(@NonNull Context context, @Nullable String permission) {
        // Below API 23 the result is always false, because checkSelfPermission is only called from
        // that level on.
        return isStringValid(permission)
               && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
               && context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    @SuppressWarnings("unused")
    public static boolean isALMLStatic(@NonNull Context context) {
        // True if any one of three holds: the settings package is installed, the model is AST21,
        // or the model rule in isAuMarketAppAsALML applies.
        return (isPackageInstalled(context, AST_PACKAGE)  || isModelNameAST21() || isAuMarketAppAsALML(context));
    }

    public static boolean isCore(@NonNull Context context) {
        // Core unless the device is ALML. On an ALML device, core still applies when AstMode
        // reports core mode or the manifest role says core in ALML. For example, an ALML device in
        // non-core mode without that meta-data gives false.
        return !isALMLStatic(context) || isAstCoreMode(context) || isCoreInALMLByManifest(context);
    }

    private static boolean isModelNameAST21() {
        return BuildInfo.isModelName(MODEL_NAME_AST21);
    }

    private static boolean isModelNameXoom() {
        return BuildInfo.isModelName(MODEL_NAME_XOOM);
    }

    private static boolean isModelNameMediaPadM1() {
        return BuildInfo.isModelName(MODEL_NAME_MEDIA_PAD_M1);
    }

    private static boolean isModelNameXperiaTabletZSGP311() {
        return BuildInfo.isModelName(MODEL_NAME_XPERIA_TABLET_Z_SGP311);
    }

    private static boolean isAuMarketAppAsALML(@NonNull Context context) {
        // The first model always gives true. The two tablet models give true only when the market
        // package is a system app there. Every other model gives false.
        if(isModelNameXoom()) {
            return true;
        } else if(isModelNameMediaPadM1() || isModelNameXperiaTabletZSGP311()) {
            return isSystemApp(context, PACKAGE_NAME_AU_MARKET);
        } else {
            return false;
        }
    }

    public static boolean isCoreInALMLByManifest(@NonNull Context context) {
        return ASTCoreOptionalFeature.isCoreInALML(context);
    }

    public static boolean isAstCoreMode(Context context) {
        AstMode astMode = AstMode.getInstance();
        // Compares the current mode from the AstMode singleton with auIdLogin.ASTMode.CORE_MODE.
        return astMode.getAstMode(context).equals(auIdLogin.ASTMode.CORE_MODE);
    }

    @SuppressLint("NewApi")
    public static boolean isBackgroundCommEnabled(Context context) {
        // A null context or a missing ConnectivityManager counts as disabled.
        if (context == null)
            return false;

        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        if (connMgr == null)
            return false;

        // On exactly API 23, having no active network or a BLOCKED detailed state means disabled.
        if (Build.VERSION_CODES.M == android.os.Build.VERSION.SDK_INT) {
            NetworkInfo info = connMgr.getActiveNetworkInfo();
            if (info == null)
                return false;
            LogUtil.d("#debug3#", "M getDetailedState=" + info.getDetailedState());
            if (info.getDetailedState().equals(NetworkInfo.DetailedState.BLOCKED)) {
                LogUtil.d("#debug3#", "M isBackgroundCommEnabled=false");
                return false;
            }
            LogUtil.d("#debug3#", "M isBackgroundCommEnabled=true");
        } else if(Build.VERSION_CODES.N <= Build.VERSION.SDK_INT) {
            //端末の使用データ制限
            boolean isRestrict = (connMgr.isActiveNetworkMetered() && connMgr
                    .getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED);
            // From API 24, disabled only when the active network is metered and data saver
            // restricts background data; an unmetered network passes even with data saver on.
            if (isRestrict) {
                LogUtil.d("#debug3#", "N <= isBackgroundCommEnabled=false");
                return false;
            }
            LogUtil.d("#debug3#", "N <= isBackgroundCommEnabled=true");
        }
        // Below API 23, and whenever the checks above pass, background traffic is treated as
        // allowed.
        return true;
    }

    public static String getAuidAliasForALML(Context context){
        // Returns the name of the first account of either of the two account types below. The loop
        // stops at that account even if its name is null. No match, or a SecurityException from
        // AccountManager, leaves the empty string.
        String auidAlias = "";
        try {
            AccountManager accountManager = AccountManager.get(context);

            for (Account account : accountManager.getAccounts()) {
                if (account.type.equals(AUONE_ID_ACCOUNT_TYPE_AST) || account.type.equals(AUONE_ID_ACCOUNT_TYPE_MARKET)) {
                    if (account.name == null) {
                        return auidAlias;
                    } else {
                        auidAlias = account.name;
                        break;
                    }
                }
            }
        } catch (SecurityException e) {
            //no-op
        }

        return auidAlias;
    }

    private static final String AUONE_ID_ACCOUNT_TYPE_AST = "com.lanretix.ast.auoneid";
    private static final String AUONE_ID_ACCOUNT_TYPE_MARKET = "com.lanretix.market.auoneid";


    public static String getAuIdAliasHash(String auIdAlias){
        // Produces the SHA-256 of the UTF-8 bytes as 64 lower-case hex characters, or an empty
        // string if SHA-256 is unavailable.
        MessageDigest digest;
        try{
            digest = MessageDigest.getInstance("SHA-256");
        }catch(NoSuchAlgorithmException e){
            LogUtil.printStackTrace(e);
            return "";
        }

        String auidHash = "";

        try {
            auidHash = bytes2hexString(digest.digest(auIdAlias.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            LogUtil.printStackTrace(e);
        }

        return auidHash;
    }

    public static String getAuIdAliasHashForVersion0(String auIdAlias){
        MessageDigest digest;
        try{
            digest = MessageDigest.getInstance("SHA-256");
        }catch(NoSuchAlgorithmException e){
            LogUtil.printStackTrace(e);
            return "";
        }

        String auidHash = "";

        try {
            // Unlike getAuIdAliasHash, the 32 digest bytes are decoded directly as UTF-8 text
            // instead of hex, so byte sequences that are not valid UTF-8 become replacement
            // characters.
            auidHash = new String(digest.digest(auIdAlias.getBytes("UTF-8")),"UTF-8");

            //7.0未満の場合
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                // Works on a copy of the char array, so the length stays the same; from API 24 on,
                // the decoded text is returned untouched.
                char[] authkeyChars = auidHash.toCharArray();
                char[] newAuthkeyChars = authkeyChars.clone();
                //\rが存在する場合は\nに変換
                for (int i = 0; i < authkeyChars.length; i++) {
                    if (authkeyChars[i] == '\r') {
                        newAuthkeyChars[i] = '\n';
                    }
                }
                auidHash = String.valueOf(newAuthkeyChars);
            }

        } catch (UnsupportedEncodingException e) {
            LogUtil.printStackTrace(e);
        }

        return auidHash;
    }

    public static String getErrorForGA(@NonNull auIdLogin.ASTResult result) {
        // Appends the last core result code when LoginManager holds one, e.g. internal code "X01"
        // and core code 3 give "X01-3"; otherwise the internal code alone is returned.
        String errorCode = result.getInternalCode();
        //auIdLogic稼働中かどうか
        LoginManager loginManager = LoginManager.getInstance();
        if(loginManager != null) {
            aSTCoreResult coreResult = loginManager.getLastASTCoreResult();
            LogUtil.d("#debug#","Util.getErrorForGA()  #-- coreResult = " + coreResult);
            if (coreResult != null) {
                errorCode = errorCode.concat("-").concat(String.valueOf(coreResult.getCode()));
            }
        }
        return errorCode;
    }

    public static String getErrorForGAEasyLogin(int errorCode) {
        // E.g. errorCode 12 gives "ASTEASY-12".
        return "ASTEASY"+"-"+ String.valueOf(errorCode);
    }

    /**
     * 指定のアプリが有効か確認。
     * インストールされていれば、アプリ名を返却。
     * @param context コンテキスト
     * @param packageName パッケージ名
     * @param appName アプリ名
     * @return true:アプリが有効な場合。false:アプリが無効、あるいはインストールされていない場合。
     */
    public static boolean isAppEnabledAndGetName(Context context, String packageName, String[] appName) {
        // appName needs at least one slot. Its first slot is set to the app label only when the
        // package is found. A missing package leaves it untouched and returns false.
        boolean enabled = false;
        ApplicationInfo applicationInfo;
        PackageManager packageManager = context.getPackageManager();
        try {
            applicationInfo = packageManager.getApplicationInfo(packageName, 0);
            enabled = applicationInfo.enabled;
            appName[0] = applicationInfo.loadLabel(packageManager).toString();
        } catch (PackageManager.NameNotFoundException e) {
            //アプリがインストールされていない場合
            LogUtil.printStackTrace(e);
        }
        return enabled;
    }

    /**
     * 優先順位高アプリに関して、OSにインストール状態の取得処理
     * ※ インストールされていれば、アプリ名も取得
     * @param context コンテキスト
     * @param packageName パッケージ名
     * @param appName アプリ名
     * @return true:アプリが使用可能、あるいはアプリがインストールされていない場合。
     *         false:アプリがインストールあるが使用可能ではない場合
     */
    @SuppressWarnings("UnusedDeclaration")
    public static boolean isFirstPriorityParentEnabledAndGetName(Context context, String packageName, String[] appName) {
        // A package that is not installed counts as acceptable and leaves appName untouched; only
        // an installed package goes on to the enabled check.
        boolean isInstall = isPackageInstalled(context, packageName);
        if (!isInstall) {
            return true;
        }
        return isAppEnabledAndGetName(context, packageName, appName);
    }

    @SuppressWarnings("UnusedDeclaration")
    public static ArrayList<String> getFirstPriorityDisabledParents(Context context) {
        // Lists the labels of the two priority packages that are installed but disabled; devices
        // that are not au phones, or are ALML, get an empty list. E.g. if the first is disabled
        // with label "Store" and the second is not installed, the result is ["Store"].
        ArrayList<String> apps = new ArrayList<String>();
        // auphoneかつ、非ALML端末であればチェックを行う。
        if (!isauPhone(context)) {
            return apps;
        }
        if(isALMLStatic(context)){
            return apps;
        }

        String[] appName1 = new String[1];
        boolean isEnableAuMarket = isFirstPriorityParentEnabledAndGetName(context, FIRST_PRIORITY_PARENT_1, appName1);
        String marketAppName = appName1[0];

        // Clears the slot so the first package's label is not reported for the second when the
        // second is not installed.
        appName1[0] = "";
        boolean isEnableKDDIMarket = isFirstPriorityParentEnabledAndGetName(context, FIRST_PRIORITY_PARENT_2, appName1);
        String kddiMarketAppName = appName1[0];

        if (!isEnableAuMarket || !isEnableKDDIMarket) {
            // A disabled app whose label is empty is left out.
            if (!isEnableAuMarket && isStringValid(marketAppName)) {
                apps.add(marketAppName);
            }
            if (!isEnableKDDIMarket && isStringValid(kddiMarketAppName)) {
                apps.add(kddiMarketAppName);
            }
        }
        return apps;
    }

    /**
     * Bytes to Hex String変換メソッド
     *
     * @param input バイトデータ
     * @return String型のHex値
     */
    public static String bytes2hexString(byte[] input) {
        // Null input gives an empty string.
        if (null == input) {
            return "";
        }
        StringBuilder sbStr = new StringBuilder();

        for (byte inputParam : input) {
            // The formatter adds 256 to a negative byte, so each byte becomes two lower-case
            // digits: 10 gives "0a" and -1 gives "ff".
            sbStr.append(String.format("%02x", inputParam));
        }
        return sbStr.toString();
    }

    public static void showDialogInAllCapsFalse(AlertDialog dialog){
        // show() must come first because the dialog creates its buttons only when it is shown.
        dialog.show();

        //すべて大文字設定変更の為、空白チェックとnullチェックを追加する。
        //(空白の場合、allCapsの設定が無視される為。null参照によるクラッシュの危険回避の為。)
        Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if(negativeButton!=null) {
            negativeButton.setAllCaps(false);
        }
        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if(positiveButton!=null) {
            positiveButton.setAllCaps(false);
        }
    }

    public static boolean isauPhone(Context context){
        // Listed models are excluded first; otherwise the device counts as an au phone when the
        // market package is installed.
        if(AU_PHONE_EXCLUSION_LIST.contains(android.os.Build.MODEL)){
            return false;
        }
        return isPackageInstalled(context, PACKAGE_NAME_AU_MARKET);
    }

    public static boolean isTestEnvironment(Context context) {
        try {
            // True when the build mode equals either test value; an aSTCoreException while reading
            // it gives false.
            aSTCoreInfo astInfo = new aSTCoreInfo(context);
            if (astInfo.getBuildMode().equals(TEST_ENVIRONMENT_K1) || astInfo.getBuildMode().equals(TEST_ENVIRONMENT_K3)) {
                return true;
            }
        } catch (aSTCoreException e) {
            LogUtil.printStackTrace(e);
        }
        return false;
    }

    public static boolean isParentSelf(@NonNull Context context) {
        // True when ParentStatus reports the role PARENT_SELF for this context.
        return (ParentStatus.getInstance().getRoleType(context).equals(ParentStatus.RoleType.PARENT_SELF));
    }

}
