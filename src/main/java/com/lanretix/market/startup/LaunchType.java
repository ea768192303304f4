/*
 * Works out which launch screen an incoming Intent asks for, where each constant carries an action
 * and/or URI host to match plus flags for the log dialog, the important-info dialog, the 372
 * variant and hiding the splash. getLaunchType applies its checks in a fixed order and returns the
 * first hit. It returns NORMAL for a null intent, otherwise tests the action against NOTICE_INFO
 * and NORMAL only, then returns SEARCH when a search query extra is present, then matches the data
 * host against every constant. During host matching it skips the non-aPass list on devices whose
 * is_ymb_device resource is true, and skips 372 constants below FROYO. Anything unmatched falls
 * back to NORMAL.
 */
package com.lanretix.market.startup;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.lanretix.market.R;

/**
 * 複数の画面から起動をするためのランチタイプを定義するクラス
 */
public enum LaunchType {

    /**
     * The arguments are action, host, log-dialog flag and important-info flag, optionally followed
     * by the 372 flag and the hide-splash flag; any flag that is omitted stays false.
     */
    DETAILS             (null,                                          "details",                  true, true),
    DETAILS372          (null,                                          "details_aPass",            true, true, true),
    AD_SETTING          (null,                                          "ad_setting",               true, true, false, true),
    DOWNLOAD            (null,                                          "download",                 true, true),
    LOG_SETTING         (null,                                          "log_setting",              false, true, false, true),
    REGISTER_APASS_MEMBER       (null,                                  "regist_aPass_member",      true, true, false, true),   // aPass会員登録画面
    UNSUBSCRIBE_APASS_MEMBER    (null,                                  "unsubscribe_aPass_member", false, false, false, true), // aPass退会画面
    SERVICES_APP_LINK          (null,                                  "services_app_lnk",         false, false),  // サービス別アプリ一覧から起動された場合
    NON_APASS_APP_LIST    (null,                                        "non_aPass_app_list",       true, true),               // 非aPass端末向け一覧
    MYAPPS_LIST         (null,                                          "myapps_list",              true, true),
    MYAPPS_LIST372      (null,                                          "myapps_list_aPass",        true, true, true),
    MKTAPP_SETTING      (null,                                          "mktapp_setting",           true, true),
    MKTAPP_SETTING372   (null,                                          "mktapp_setting_aPass",     true, true, true),
    /**
     * With no host, SEARCH is reached only through the SearchManager.QUERY extra; its action is
     * not in the action check list, so ACTION_SEARCH without that extra does not select it.
     */
    SEARCH              (Intent.ACTION_SEARCH,                          null,                       true, true),
    /**
     * The ACTION_VIEW action here is never compared, so only the host "myappli" selects this
     * constant.
     */
    MYAPPLI             (Intent.ACTION_VIEW,                            "myappli",                  true, true),
    PACKLIST            (null,                                          "packlist",                 true, true),
    /**
     * Selected by its custom action before extras or data are examined; its host can also select
     * it when the action differs.
     */
    NOTICE_INFO         ("com.lanretix.market.ACTION_NOTICE_INFO",          "notice_info",              false, false),
    SHORTCUT_APP_LIST   (null,                                          "shortcut_app_list",        false, false),              // ショートカットから起動された場合
    APP_VIEW            (null,                                          "app_view",                 false, false),
    USER_AGREEMENT      (null,                                          "user_agreement",           false, false, false, true),
    /**
     * ACTION_MAIN selects this constant, and it is also the fallback for every case that does not
     * match.
     */
    NORMAL              (Intent.ACTION_MAIN,                            null,                       true, true);

    /**
     * Compared only for NOTICE_INFO and NORMAL; a null value never matches.
     */
    private String          mAction;                                                                                            // 照合するアクション

    /**
     * Constants with a null host are skipped during host matching.
     */
    private String          mHost;                                                                                              // 照合するホスト

    private boolean mIsDisplayDialogForAppLog = false;                                  // アプリを起動したときにログダイアログを表示するかどうか

    private boolean mIsDisplayDialogForImportantInfo = false;                       // 重要なお知らせを表示するかどうか

    /**
     * Set only through the five- and six-argument constructors; getLaunchType and is372 honour it
     * only when isTargetVersion372 holds.
     */
    private boolean mIs372 = false;                                                 // 372用かどうか

    private boolean mHideSplash = false;                                            // スプラッシュを隠すかどうか

    /**
     * コンストラクタ
     *
     * @param action {@link Intent#getAction()}の結果でマッチングする
     * @param host {@link Intent#getData()} {@link Uri#getHost()} の結果でマッチングする
     */
    private LaunchType(String action, String host) {

        mAction = action;
        mHost = host;
    }

    /**
     * コンストラクタ
     *
     * @param action {@link Intent#getAction()}の結果でマッチングする
     * @param host {@link Intent#getData()} {@link Uri#getHost()} の結果でマッチングする
     * @param isDisplayDialogForAppLog ログダイアログを表示するかどうか
     * @param isDisplayDialogForImportantInfo 重要なお知らせダイアログを表示するかどうか
     */
    private LaunchType(final String action, final String host, boolean isDisplayDialogForAppLog, boolean isDisplayDialogForImportantInfo) {
        mAction = action;
        mHost = host;
        mIsDisplayDialogForAppLog = isDisplayDialogForAppLog;
        mIsDisplayDialogForImportantInfo = isDisplayDialogForImportantInfo;
    }

    /**
     * Used by the 372 constants, which leave hideSplash false.
     */
    private LaunchType(final String action, final String host, boolean isDisplayDialogForAppLog, boolean isDisplayDialogForImportantInfo, boolean is372) {
        mAction = action;
        mHost = host;
        mIsDisplayDialogForAppLog = isDisplayDialogForAppLog;
        mIsDisplayDialogForImportantInfo = isDisplayDialogForImportantInfo;
        mIs372 = is372;
    }

    /**
     * Used by the constants that hide the splash; none of them sets the 372 flag.
     */
    private LaunchType(final String action, final String host, boolean isDisplayDialogForAppLog, boolean isDisplayDialogForImportantInfo, boolean is372, boolean hideSplash) {
        mAction = action;
        mHost = host;
        mIsDisplayDialogForAppLog = isDisplayDialogForAppLog;
        mIsDisplayDialogForImportantInfo = isDisplayDialogForImportantInfo;
        mIs372 = is372;
        mHideSplash = hideSplash;
    }

    /**
     * アプリ起動ログを表示するかどうか
     *
     * @return 表示するかどうか
     */
    public boolean isDisplayDialogForAppLog() {

        return mIsDisplayDialogForAppLog;
    }

    /**
     * 重要なお知らせが有ることを知らせるダイアログを表示に利用されるかどうか
     *
     * @return 表示するかどうか
     */
    public boolean isDisplayDialogForImportantInfo() {

        return mIsDisplayDialogForImportantInfo;
    }

    /**
     * Intentからランチタイプを決定する
     *
     * @param intent Intent
     * @param context Context
     * @return ランチタイプ
     */
    public static LaunchType getLaunchType(final Intent intent, final Context context) {

        if (intent == null) {
            return NORMAL;
        }

        final String action = intent.getAction();
        // check action
        LaunchType[] actionCheckList = {
            NOTICE_INFO,
            NORMAL
        };

        // The action wins over the data, so an ACTION_MAIN intent whose URI host is "details"
        // returns NORMAL, not DETAILS.
        for (LaunchType launchType : actionCheckList) {
            if ((launchType.mAction != null) && (launchType.mAction.equals(action))) {
                return launchType;
            }
        }

        // check search intent
        Bundle extra = intent.getExtras();
        // A search query takes precedence over any URI host.
        if ((extra != null) && extra.containsKey(SearchManager.QUERY)) {
            return SEARCH;
        }

        final Uri data = intent.getData();
        if (data == null) {
            return NORMAL;
        }
        final String host = data.getHost();

        final LaunchType[] list = LaunchType.values();
        // All hosts are distinct, so at most one constant can match, and declaration order affects
        // only which constants the skip rules remove.
        for (final LaunchType launchType : list) {
            if (launchType.mHost == null) {
                continue;
            }
            // YMB端末では非aPass端末向け一覧を対象外にする
            final boolean isNonAPassTarget = launchType.mHost.equals(NON_APASS_APP_LIST.mHost);
            // Only NON_APASS_APP_LIST has this host, so on a device where is_ymb_device is true
            // its host falls through to NORMAL.
            if (isNonAPassTarget && context.getResources().getBoolean(R.bool.is_ymb_device)) {
                continue;
            }

            // 372用かどうかのチェック
            if (launchType.mIs372 && (!isTargetVersion372())) {
                continue;
            }

            // The comparison is case-sensitive, and a null host from the Uri never matches.
            if (launchType.mHost.equals(host)) {
                return launchType;
            }

        }

        return NORMAL;
    }

    /**
     * ホストからどのバージョン用のランチタイプかチェック
     *
     * @param host ホスト
     * @return 372用ならtrue
     */
    public static boolean is372(final String host) {

        if (host == null) {
            return false;
        }

        // 372用でなければ常にfalse
        if (isTargetVersion372() == false) {
            return false;
        }

        LaunchType[] enumSet = LaunchType.values();
        // Unlike getLaunchType, this loop applies no YMB check; it returns the flag of the
        // constant owning the host, or false when no constant has that host.
        for (LaunchType tmpLaunchType : enumSet) {
            if (host.equals(tmpLaunchType.mHost)) {
                return tmpLaunchType.mIs372;
            }
        }

        return false;
    }

    public String getHost() {

        return mHost;
    }

    private static boolean isTargetVersion372() {

        // FROYO is API level 8, so the 372 constants are recognised only on that level or newer.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO);
    }

    public boolean isHideSplash() {

        return mHideSplash;
    }
}
