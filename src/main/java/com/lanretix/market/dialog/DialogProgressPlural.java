/*
 * Shows a dialog that lists several apps being downloaded and installed one after another. A
 * footer holds the progress bar, the size text and an auto-update checkbox for the app currently
 * being worked on. A cursor, dlAppInfoIndex, walks the app list: the two sarchDownloadingApp
 * methods skip entries that are finished, failed or already installed at the listed version, and
 * stop at the first entry still downloading or installing. The builder variant runs once while the
 * dialog is built; after that, ApkInstallManager events drive mEventListener, which updates
 * progress and, on finish or error, advances the cursor and searches again. Shared state is
 * guarded by one lock object, and the listener is added when the dialog is shown or reopened and
 * removed on close, on cancel or by the close button.
 */
package com.lanretix.market.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanretix.market.R;
import com.lanretix.market.activity.ActivityTopAndRecommends;
import com.lanretix.market.data.ApplicationInfo;
import com.lanretix.market.data.AutoUpdateSetting;
import com.lanretix.market.data.DataManager;
import com.lanretix.market.service.ApkData;
import com.lanretix.market.service.ApkInstallManager;
import com.lanretix.market.ui.DownloadingAppsListAdapter;
import com.lanretix.market.util.ApiDifferencesUtil;
import com.lanretix.market.util.KPackageManager;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

/**
 * ダウンロードしているアプリの状況を一覧で表示する
 * プログレスダイアログ
 *
 */
public class DialogProgressPlural extends DialogBase {

    /**
     * Keys into DialogParameter; setDefaultParam fills the title and button keys, while the caller
     * must supply KEY_APP_INFO_LIST, because init casts it to the list that every search loop
     * iterates.
     */
    public final static String KEY_DOWNLOADING_TITLE 	= "DOWNLOADING_TITLE";
    public final static String KEY_INSTALLING_TITLE 	= "INSTALLING_TITLE";
    public final static String KEY_INSTALLED_TITLE 		= "INSTALLED_TITLE";
    public final static String KEY_CLOSE_BUTTON 		= "CLOSE_BUTTON";
    public final static String KEY_CANCEL_BUTTON 		= "CANCEL_BUTTON";
    public final static String KEY_APP_INFO_LIST 		= "APP_INFO_LIST";
    public final static String KEY_TOTAL_APP_SIZE		= "TOTAL_APP_SIZE";
    public final static String KEY_DL_APP_SIZE			= "DL_APP_SIZE";

    private String closeBtnTxt;
    private String cancelBtnTxt;
    private String downloadingTitle;
    private String installingTitle;
    private String installedTitle;
    /**
     * Apps shown in the list, in processing order; dlAppInfoIndex points into it and dlAppInfo
     * holds the entry at that index.
     */
    private List<ApplicationInfo> dlAppInfoList;
    private DownloadingAppsListAdapter adapter;
    /**
     * Set when the current app's APK has been downloaded, either by onDownloaded or by the search
     * finding an INSTALL state; cancelInstall uses it to spare the app now being installed and
     * cancel only the ones after it.
     */
    private boolean isDownloaded = false;
    private ApplicationInfo dlAppInfo;
    /**
     * Cursor into dlAppInfoList that only grows, through increamentDlAppInfoIndex; a value equal
     * to the list size means every entry has been handled.
     */
    private int dlAppInfoIndex = 0;
    /**
     * While true, the next updateProgress calls initProgress to set the bar's maximum; the search
     * sets it again for each new app so each app gets its own maximum.
     */
    private boolean isNotInitProgress = true;
    private TextView progressMassage;
    private TextView appDlText;
    private ProgressBar pb;
    /**
     * Read by onCreateDialog to hide the cancel button when the builder-time search already found
     * nothing left to do.
     */
    private boolean isShowCancelButtonDefault = true;
    private boolean isInstalled = false;
    private boolean isUpdating = false;
    /**
     * Set by onError and turned into the visible error message once the queue is exhausted.
     */
    private boolean isShowErrorMessage;
    private TextView mDownloadErrorMsg;
    private boolean isPushCancel = false;
    private boolean isNotShowingDlg = true;
    private CheckBox mUpdateCheckBox;
    private TextView mUpdateText;
    /**
     * Guards the cursor and current-app state shared by the show, search, progress and increment
     * methods.
     */
    private Object lock = new Object();
    /**
     * Apps that completed while this dialog was tracking them, kept without duplicates; the
     * auto-update checkbox state is applied to these entries.
     */
    private List<ApplicationInfo> installAppInfoList = new ArrayList<ApplicationInfo>();
    // パッケージアクセス用
    private KPackageManager mKPacageManager;
    ApkInstallManager mApkInstallManager;

    /**
     * 処理中断イベントリスナ
     */
    View.OnClickListener mNotFinishEventListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg) {
            // 中断処理を実施
            cancelInstall();
            // Removes mEventListener from the install manager after the cancel work, pairing with
            // the addListener calls in showingDialog and reOpenDialog.
            mApkInstallManager.removeListener(mEventListener);
        }
    };

    /**
     * OKボタンイベントリスナ
     */
    DialogInterface.OnClickListener mCloseButtonEventListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Only the positive button requests DIALOG_URGE_FINISH, but any button removes the
            // event listener below.
            switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                dialogEvent(DialogCallback.DIALOG_URGE.DIALOG_URGE_FINISH, null);
                break;
            default:
                break;
            }
            mApkInstallManager.removeListener(mEventListener);
        }
    };

    /**
     * ApkInstallManagerからの状態変化イベントリスナ
     */
    private ApkInstallManager.EventListener mEventListener = new ApkInstallManager.EventListener() {
        // None of these handlers compares packageName with the current entry; every event is
        // applied to dlAppInfo and the shared footer views.
        @Override
        public void onProgress(String packageName, String log, int downloadSize, int totalSize) {
            // Refreshes the bar and size text from the manager's ApkData, not from the
            // downloadSize and totalSize arguments.
            updateProgress();
        }
        @Override
        public void onPreInstall(String packageName, String log) {
            // Installation has no byte count, so the bar turns indeterminate and the cancel button
            // is hidden while the installer runs.
            pb.setIndeterminate(true);
            updateTitleAndMessage(installingTitle);
            setButtonVisibility(DialogInterface.BUTTON_NEGATIVE, View.GONE);
        }
        @Override
        public void onInstalled(String packageName, String log) {

        }
        @Override
        public void onDownloaded(String packageName, String log, File apkFile) {
            // Marks the download part as done, so a later cancel skips this app and onError knows
            // to take the bar out of indeterminate mode.
            isDownloaded = true;
            updateProgress();
        }
        @Override
        public void onFinish(String packageName, String log, boolean appLaunch) {
            // Ends the indeterminate mode set by onPreInstall and marks the current entry with 2,
            // the value the search also uses for FINISHED entries.
            pb.setIndeterminate(false);
            adapter.setInstallProgress(2, dlAppInfo);

            // With isPushCancel set, the entry is marked but the queue is not advanced.
            if (isPushCancel==true) {
                return;
            }

            // Recording the app lets the checkbox state be applied to it later; the contains check
            // stops a second entry when the search already added it.
            if (!(installAppInfoList.contains(dlAppInfo))) {
                installAppInfoList.add(dlAppInfo);
            }
            // Steps past the completed app so the search shows the next one, or switches to the
            // installed view when none is left.
            increamentDlAppInfoIndex();
            sarchDownloadingApp();
        }
        @Override
        public void onCanceled(String packageName, String log) {

        }
        @Override
        public void onError(String packageName, String log, int type, String message) {
            // The flag makes the error message appear when the queue ends; the bar leaves
            // indeterminate mode only when isDownloaded is set, the phase in which onPreInstall
            // turns that mode on.
            isShowErrorMessage = true;
            if (isDownloaded == true) {
                pb.setIndeterminate(false);
            }
            // Marks the failed entry with 3, the value also used for error states and canceled
            // entries, then advances like onFinish but without adding the app to
            // installAppInfoList.
            adapter.setInstallProgress(3, dlAppInfo);

            if (isPushCancel==true) {
                return;
            }

            increamentDlAppInfoIndex();
            sarchDownloadingApp();
        }
        @Override
        public void onUninstalled(String packageName, String log) {

        }
        @Override
        public void onConnected(String packageName, String log) {
            // サービス接続で呼ばれる
            sarchDownloadingApp();
        }
        @Override
        public boolean isDlOnly() {
            return false;
        }

    };

    @Override
    public void showingDialog(Activity activity, DialogParameter param, AlertDialog.Builder builder) {

        // The whole setup holds the lock, so callbacks that run updateProgress or the search
        // cannot interleave with view creation and the first search.
        synchronized (lock) {
            // init must run first, because it loads the app list and the install manager that
            // everything below uses.
            init(param);

            LayoutInflater inflater = LayoutInflater.from(activity);
            LinearLayout parent = (LinearLayout) inflater.inflate(R.layout.dlg_progress_plural, null);
            LinearLayout footer = (LinearLayout) inflater.inflate(R.layout.downloading_apps_list_footer, null);

            ListView mlv = (ListView) parent.findViewById(R.id.downloading_apps_list);
            adapter = new DownloadingAppsListAdapter(activity, dlAppInfoList);
            // The footer is added before setAdapter and is not selectable; it holds every progress
            // and checkbox view, which are looked up from it below.
            mlv.addFooterView(footer, null, false);
            mlv.setAdapter(adapter);

            progressMassage = (TextView) footer.findViewById(R.id.dlg_progress_msg);
            pb = (ProgressBar) footer.findViewById(R.id.dlg_detail_progressbar);
            appDlText = (TextView) footer.findViewById(R.id.dlg_detail_downloaded_size);
            mUpdateText = (TextView)footer.findViewById(R.id.detail_auto_update_text);
            mUpdateCheckBox = ((CheckBox)footer.findViewById(R.id.detail_auto_update));
            mDownloadErrorMsg = (TextView) footer.findViewById(R.id.dlg_download_error_msg);

            if (isDisableCheckBox()) {
                // BU向けアプリが含まれる場合はチェックボックスを無効化する
                mUpdateText.setTextColor(Color.DKGRAY);
                mUpdateCheckBox.setChecked(false);
                mUpdateCheckBox.setEnabled(false);
                // フェードアウトアニメーションを実行する
                mUpdateCheckBox.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.fadeout_checkbox));
            } else {
                // An empty setting counts as on, so the box starts checked the first time; a value
                // other than the three handled leaves the layout's default state.
                int autoUpdateInfo = AutoUpdateSetting.load(activity);
                if (autoUpdateInfo == AutoUpdateSetting.AUTO_UPDATE_EMPTY ||
                    autoUpdateInfo == AutoUpdateSetting.AUTO_UPDATE_ON) {
                    mUpdateCheckBox.setChecked(true);
                } else if (autoUpdateInfo == AutoUpdateSetting.AUTO_UPDATE_OFF) {
                    mUpdateCheckBox.setChecked(false);
                }
            }

            // Positions the cursor and sets the builder's title and buttons; it has to follow the
            // footer lookups because it writes progressMassage and hides the progress views when
            // nothing is left.
            sarchDownloadingApp(builder);

            builder.setView(parent);

            // dlAppInfo is now the entry the search stopped at, or the last entry when every app
            // was already done.
            ApkData apkData = mApkInstallManager.getApkData(dlAppInfo.getPackageName());
            // ApkDataが無い場合は中断時に保持したデータを使う
            if (apkData == null) {
                // The saved abort data is used only when its pkgName matches the current entry, so
                // another app's data never feeds this bar.
                if(ActivityTopAndRecommends.downloadAbortData != null) {
                    if(!TextUtils.isEmpty(dlAppInfo.getPackageName()) && dlAppInfo.getPackageName().equals(ActivityTopAndRecommends.downloadAbortData.pkgName)) {
                        apkData = ActivityTopAndRecommends.downloadAbortData;
                    }
                }
            }
            // Both sizes start as "0", which also selects the unconverted branch below when
            // nothing is known.
            String downloadedSize = "0";
            String totalSize = "0";
            if(apkData == null) {
                // An app already installed at the listed version has no transfer data, so its data
                // size is used as both downloaded and total, giving a full bar.
                if (isInstalled == true && isUpdating == false) {
                    String size = dlAppInfo.getDataSize();
                    downloadedSize = new String(size);
                    totalSize = size;
                    initProgress(size, size);
                }
            } else {
                downloadedSize = Integer.toString(apkData.downloadSize);
                totalSize = Integer.toString(apkData.totalSize);
                initProgress(downloadedSize, totalSize);
            }

            // With a total of "0" the values are shown as they are, without KB conversion; with
            // both at "0" the text reads 0%, then 0 of 0 in the KB unit.
            if(totalSize.equals("0")) {
                String appProgress = dlAppSizePercent(downloadedSize, totalSize) + "%    " +
                                    downloadedSize + activity.getString(R.string.appdetail_kb) +
                                    "/" + totalSize + activity.getString(R.string.appdetail_kb);
                appDlText.setText(appProgress);
            } else {
                String appPerSent = "";
                long filesizeLong = Long.parseLong(downloadedSize);
                long totalSizeLong = Long.parseLong(totalSize);
                // KB単位に切り上げる
                long downloadedSizeKB = (filesizeLong+1023) >> 10 ;
                long totalSizeKB = (totalSizeLong+1023) >> 10 ;

                // Example: 1500 of 4000 bytes shows 37%, then 2 and 4 with the KB unit string; the
                // percentage comes from the byte values, not the rounded KB.
                appPerSent = dlAppSizePercent(downloadedSize, totalSize) + "%    " +
                        downloadedSizeKB + activity.getString(R.string.appdetail_kb)
                        + " /" + totalSizeKB + activity.getString(R.string.appdetail_kb);

                appDlText.setText(appPerSent);
            }
            // Attaches the checkbox listener only when the checkbox is visible; showAutoUpdate
            // attaches it again when the search shows it later.
            if (mUpdateCheckBox != null && mUpdateCheckBox.getVisibility() == View.VISIBLE) {
                procCheckAction();
            }
            // リスナ登録
            mApkInstallManager.addListener(mEventListener);
         }
    }

    /**
     * 自動更新チェックボックスを無効にするかどうかを返す
     *
     * @return true : 無効, false : 有効
     */
    private boolean isDisableCheckBox() {
        // A BU flag of "1" in DataManager keeps the box enabled whatever the apps are; otherwise a
        // single app with provideTarget "1" is enough to disable it.
        boolean ret = false;
        if ("1".equals(DataManager.getInstance().getBuFlag())) {
            return false;
        }
        boolean isBuCheck = false;
        for (ApplicationInfo ai : dlAppInfoList) {
            if ("1".equals(ai.getProvideTarget())) {
                isBuCheck = true;// 何れかのアプリがBUの場合
            }
        }
        if (isBuCheck) {
                ret = true;
                // 個々のアプリ単位でも自動更新設定を更新する
                for (ApplicationInfo ai : dlAppInfoList) {
                    // Only apps whose stored auto-update setting is 0 are switched off here; other
                    // stored values are left as they are.
                    if (ai.getAutoUpdateSetting(activity) == 0) {
                        ai.setAutoUpdate(activity, false);
                    }
                }
        }
        return ret;
    }

    private void init(DialogParameter param) {
        // The casts are unchecked: a missing key leaves the field null, and a value of the wrong
        // type fails here with ClassCastException.
        this.closeBtnTxt 		= (String) param.get(KEY_CLOSE_BUTTON);
        this.cancelBtnTxt 		= (String) param.get(KEY_CANCEL_BUTTON);
        this.downloadingTitle 	= (String) param.get(KEY_DOWNLOADING_TITLE);
        this.installingTitle 	= (String) param.get(KEY_INSTALLING_TITLE);
        this.installedTitle 	= (String) param.get(KEY_INSTALLED_TITLE);
        this.dlAppInfoList 		= (List<ApplicationInfo>) param.get(KEY_APP_INFO_LIST);
        // Publishes the same list object to DataManager as the latest download batch.
        DataManager.getInstance().lastDownloadApps = dlAppInfoList;
        // Uses the inherited activity field, not the showingDialog parameter, so that field must
        // already be set when showingDialog runs.
        mKPacageManager = new KPackageManager(activity.getApplicationContext());
        mApkInstallManager = ApkInstallManager.getInstance();
    }

    /**
     * Builder-time search: it writes the title and buttons to the builder passed from
     * showingDialog and, unlike the no-argument search, neither resets progress nor adds skipped
     * installed apps to installAppInfoList.
     */
    private void sarchDownloadingApp(AlertDialog.Builder builder) {

        synchronized (lock) {
            while(dlAppInfoIndex < dlAppInfoList.size()) {
                this.dlAppInfo = dlAppInfoList.get(dlAppInfoIndex);
                isInstalled = mKPacageManager.existsPackageWithStub(dlAppInfo.getPackageName(), true);
                if (isInstalled == true) {
                    // インストール済みでもバージョンが異なれば更新中とみなす
                    PackageManager pm = activity.getPackageManager();
                    try {
                        // An installed app counts as updating when its versionName differs from
                        // the listed version; an equal name means it is already current.
                        PackageInfo info = ApiDifferencesUtil.changeGetPackageInfo(pm, dlAppInfo.getPackageName(), 0);
                        boolean strSame = info.versionName.equals(dlAppInfo.getApplicationVersion());
                        isUpdating = !strSame;
                    } catch (PackageManager.NameNotFoundException e) {
                        // パッケージが存在しない場合以外は発生しない。
                    }
                }

                ApkData apkData = mApkInstallManager.getApkData(dlAppInfo.getPackageName());
                // ApkDataが無い場合は中断時に保持したデータを使う
                if (apkData == null) {
                    if(ActivityTopAndRecommends.downloadAbortData != null) {
                        if(!TextUtils.isEmpty(dlAppInfo.getPackageName()) && dlAppInfo.getPackageName().equals(ActivityTopAndRecommends.downloadAbortData.pkgName)) {
                            apkData = ActivityTopAndRecommends.downloadAbortData;
                        }
                    }
                }

                // Per entry: missing data with a current install, FINISHED and both error states
                // mark the entry and continue; missing data otherwise, NONE, DOWNLOAD and INSTALL
                // stop the loop with this entry as dlAppInfo.
                if(apkData == null) {
                    if (this.isInstalled == true && this.isUpdating == false) {
                        adapter.setInstallProgress(2, dlAppInfo);
                        increamentDlAppInfoIndex();
                        continue;
                    }
                    builder.setTitle(this.downloadingTitle);
                    progressMassage.setText(this.downloadingTitle);
                    // The same button is set again after the loop with the same text and listener.
                    builder.setPositiveButton(this.closeBtnTxt, mCloseButtonEventListener);
                    adapter.setInstallProgress(1, dlAppInfo);
                    break;
                } else {
                    if(apkData.state == ApkInstallManager.InstallState.DOWNLOAD
                            || apkData.state == ApkInstallManager.InstallState.NONE) {
                        builder.setTitle(this.downloadingTitle);
                        progressMassage.setText(this.downloadingTitle);
                        builder.setPositiveButton(this.closeBtnTxt, mCloseButtonEventListener);
                        adapter.setInstallProgress(1, dlAppInfo);
                        break;
                    } else if(apkData.state == ApkInstallManager.InstallState.INSTALL) {
                        // The install phase sets no positive button inside the loop; the call
                        // after the loop still adds it.
                        builder.setTitle(this.installingTitle);
                        progressMassage.setText(this.installingTitle);
                        adapter.setInstallProgress(1, dlAppInfo);
                        break;
                    } else if(apkData.state == ApkInstallManager.InstallState.FINISHED) {
                        adapter.setInstallProgress(2, dlAppInfo);
                        increamentDlAppInfoIndex();
                        continue;
                    } else if(apkData.state == ApkInstallManager.InstallState.DOWNLOAD_ERROR) {
                        adapter.setInstallProgress(3, dlAppInfo);
                        increamentDlAppInfoIndex();
                        continue;
                    } else if(apkData.state == ApkInstallManager.InstallState.INSTALL_ERROR) {
                        adapter.setInstallProgress(3, dlAppInfo);
                        increamentDlAppInfoIndex();
                        continue;
                    }
                }
            }

            // Cancel is added here with no listener; onCreateDialog later gives it
            // mNotFinishEventListener through setNegativeButton.
            builder.setPositiveButton(this.closeBtnTxt, mCloseButtonEventListener);
            builder.setNegativeButton(this.cancelBtnTxt, null);
            // A cursor at the end means no app needs work: the installed title is used, the cancel
            // button is flagged to be hidden by onCreateDialog, and the progress views are
            // removed.
            if(dlAppInfoIndex >= dlAppInfoList.size()) {
                builder.setTitle(this.installedTitle);
                isShowCancelButtonDefault = false;
                progressMassage.setVisibility(View.GONE);
                pb.setVisibility(View.GONE);
                appDlText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * ダウンロード配列を順次処理するためのインデックス値（現在のインデックス）を増加させる
     */
    private void increamentDlAppInfoIndex() {
        // The search loops call this while already holding lock; Java monitors are reentrant, so
        // the nested acquisition does not block.
        synchronized (lock) {
            dlAppInfoIndex = dlAppInfoIndex + 1;
        }
    }

    /**
     * ダウンロード中のアプリ数が複数あるときに各アプリに応じてビューを切替える
     *
     */
    private void sarchDownloadingApp() {
        // Runs on the live dialog, so it changes the real title, buttons and footer instead of a
        // builder; it is reached from onConnected, onFinish, onError and reOpenDialog.
        synchronized (lock) {
            while (dlAppInfoIndex < dlAppInfoList.size()) {
                this.dlAppInfo = dlAppInfoList.get(dlAppInfoIndex);
                isInstalled = mKPacageManager.existsPackageWithStub(dlAppInfo.getPackageName(), true);
                if (isInstalled == true) {
                    // インストール済みでもバージョンが異なれば更新中とみなす
                    PackageManager pm = activity.getPackageManager();
                    try {
                        PackageInfo info = ApiDifferencesUtil.changeGetPackageInfo(pm, dlAppInfo.getPackageName(), 0);
                        boolean strSame = info.versionName.equals(dlAppInfo.getApplicationVersion());
                        isUpdating = !strSame;
                    } catch (PackageManager.NameNotFoundException e) {
                        // パッケージが存在しない場合以外は発生しない。
                    }
                }

                ApkData apkData = mApkInstallManager.getApkData(dlAppInfo.getPackageName());
                // ApkDataが無い場合は中断時に保持したデータを使う
                if (apkData == null) {
                    if(ActivityTopAndRecommends.downloadAbortData != null) {
                        if(!TextUtils.isEmpty(dlAppInfo.getPackageName()) && dlAppInfo.getPackageName().equals(ActivityTopAndRecommends.downloadAbortData.pkgName)) {
                            apkData = ActivityTopAndRecommends.downloadAbortData;
                        }
                    }
                }

                if (apkData == null) {
                    // An app already at the listed version counts as installed, so it joins
                    // installAppInfoList and later receives the checkbox state.
                    if (this.isInstalled == true && this.isUpdating == false) {
                        adapter.setInstallProgress(2, dlAppInfo);
                        increamentDlAppInfoIndex();
                        if (!(installAppInfoList.contains(dlAppInfo))) {
                            installAppInfoList.add(dlAppInfo);
                        }
                        continue;
                    }
                    // A new current app resets isDownloaded and isNotInitProgress, so the first
                    // updateProgress sets a fresh maximum and a cancel treats the app as not yet
                    // downloaded.
                    isDownloaded = false;
                    isNotInitProgress = true;
                    updateProgress();
                    updateTitleAndMessage(downloadingTitle);
                    setButtonVisibility(DialogInterface.BUTTON_NEGATIVE, View.VISIBLE);
                    adapter.setInstallProgress(1, dlAppInfo);
                    showAutoUpdate(true);
                    break;
                } else {
                    // NONE and DOWNLOAD follow the same path as missing data; INSTALL differs only
                    // in isDownloaded, the installing title and the hidden cancel button.
                    if (apkData.state == ApkInstallManager.InstallState.NONE) {
                        isDownloaded = false;
                        isNotInitProgress = true;
                        updateProgress();
                        updateTitleAndMessage(downloadingTitle);
                        setButtonVisibility(DialogInterface.BUTTON_NEGATIVE, View.VISIBLE);
                        adapter.setInstallProgress(1, dlAppInfo);
                        showAutoUpdate(true);
                        break;
                    } else if (apkData.state == ApkInstallManager.InstallState.DOWNLOAD) {
                        isDownloaded = false;
                        isNotInitProgress = true;
                        updateProgress();
                        updateTitleAndMessage(downloadingTitle);
                        setButtonVisibility(DialogInterface.BUTTON_NEGATIVE, View.VISIBLE);
                        adapter.setInstallProgress(1, dlAppInfo);
                        showAutoUpdate(true);
                        break;
                    } else if (apkData.state == ApkInstallManager.InstallState.INSTALL) {
                        //いきなりインストールダイアログが表示されたときの処理
                        isDownloaded = true;
                        isNotInitProgress = true;
                        updateProgress();
                        updateTitleAndMessage(installingTitle);
                        setButtonVisibility(DialogInterface.BUTTON_NEGATIVE, View.GONE);
                        adapter.setInstallProgress(1, dlAppInfo);
                        showAutoUpdate(true);
                        break;
                    } else if (apkData.state == ApkInstallManager.InstallState.FINISHED) {
                        // FINISHED and the two error states are only marked before moving on; they
                        // are not added to installAppInfoList.
                        adapter.setInstallProgress(2, dlAppInfo);
                        increamentDlAppInfoIndex();
                        continue;
                    } else if (apkData.state == ApkInstallManager.InstallState.DOWNLOAD_ERROR) {
                        adapter.setInstallProgress(3, dlAppInfo);
                        increamentDlAppInfoIndex();
                        continue;
                    } else if (apkData.state == ApkInstallManager.InstallState.INSTALL_ERROR) {
                        adapter.setInstallProgress(3, dlAppInfo);
                        increamentDlAppInfoIndex();
                        continue;
                    }
                }
            }

            // Queue exhausted: the footer keeps only the error message, when any error occurred,
            // and the auto-update controls.
            if (dlAppInfoIndex >= dlAppInfoList.size()) {
                updateTitleAndMessage(this.installedTitle);
                setButtonVisibility(DialogInterface.BUTTON_NEGATIVE, View.GONE);
                pb.setVisibility(View.GONE);
                appDlText.setVisibility(View.GONE);
                progressMassage.setVisibility(View.GONE);

                if (isShowErrorMessage) {
                    mDownloadErrorMsg.setVisibility(View.VISIBLE);
                }

                // 自動更新チェックボックスの表示/非表示(インストール直後)
                int len = installAppInfoList.size();
                boolean isChecked = false;
                // The checkbox state is written to each installed app only while the box is
                // enabled, so a box disabled by isDisableCheckBox leaves their settings alone;
                // with no installed apps the controls are hidden.
                if (len > 0) {
                    if (mUpdateCheckBox.isEnabled()) {
                        isChecked = mUpdateCheckBox.isChecked();

                        for (int i=0; i < len; i++) {
                            installAppInfoList.get(i).setAutoUpdate(activity, isChecked);
                        }
                    }
                    showAutoUpdate(true);
                } else {
                    showAutoUpdate(false);
                }
            }
        }
    }

    /**
     * 自動更新機能用テキストとチェックボックスを表示/非表示にする
     * @param isChecked　true:表示 false:非表示
     */
    public void showAutoUpdate(boolean isChecked) {
        // The parameter controls visibility, not the check state; showing the controls also
        // re-attaches the change listener through procCheckAction.
        if (isChecked) {
            mUpdateText.setVisibility(View.VISIBLE);
            mUpdateCheckBox.setVisibility(View.VISIBLE);
            // チェックボックスアクションを設置する
            procCheckAction();
        } else {
            mUpdateText.setVisibility(View.GONE);
            mUpdateCheckBox.setVisibility(View.GONE);
        }
    }


    /**
     * チェクボックス処理を実行する
     */
    private void procCheckAction() {
        // setOnCheckedChangeListener keeps a single listener, so repeated calls replace it instead
        // of stacking.
        mUpdateCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // ここでチェックボックスへの処理を行う
                for (int i=0, cnt=installAppInfoList.size(); i < cnt; i++) {
                    // The list is read when the box changes, so apps added after the listener was
                    // set are included; apps still in progress are not touched.
                    installAppInfoList.get(i).setAutoUpdate(activity, mUpdateCheckBox.isChecked());
                }
            }
        });
    }

    /**
     * ダウンロードパーセンテージを計算して返却する。内部用
     *
     * @param dlAppSize
     * @param totalAppSize
     * @return ダウンロード完了のパーセンテージ
     */
    private String dlAppSizePercent(String dlAppSize, String totalAppSize) {
        // new BigDecimal throws NumberFormatException when either string is not a plain decimal
        // number.
        BigDecimal bigInitDlAppSize = new BigDecimal(dlAppSize);
        BigDecimal bigInitTotalAppSize = new BigDecimal(totalAppSize);
        BigDecimal percent;
        // A downloaded size of "0" returns 0 without dividing, which also covers the 0 of 0 case.
        if (dlAppSize.equals("0")) {
            percent = new BigDecimal("0");
        } else {
            // The ratio is cut to two decimals before scaling, so the result is a whole percent
            // that is never rounded up: 1500/4000 = 0.375 becomes 0.37, then 37.00, then "37";
            // 3999/4000 gives 99, not 100.
            percent = bigInitDlAppSize.divide(bigInitTotalAppSize, 2, RoundingMode.DOWN).multiply(new BigDecimal(100)).setScale(0, RoundingMode.DOWN);
        }
        return percent.toString();
    }

    /**
     * progressを初期化する。
     *
     * @param downloadSize
     * @param totalSize
     */
    private void initProgress(String downloadSize, String totalSize) {
        // Integer.valueOf needs plain integer strings; clearing isNotInitProgress makes
        // updateProgress set the maximum only once per app.
        pb.setMax(Integer.valueOf(totalSize));
        pb.setProgress(Integer.valueOf(downloadSize));
        isNotInitProgress = false;
    }

    /**
     * progressの状態更新を行う
     */
    private void updateProgress() {
        synchronized (lock) {
            ApkData apkData = mApkInstallManager.getApkData(dlAppInfo.getPackageName());
            // With no data, or in state NONE, the bar and text are zeroed; the saved abort data
            // used by the search is not consulted here.
            if(apkData == null || apkData.state == ApkInstallManager.InstallState.NONE) {
                pb.setMax(0);
                pb.setProgress(0);

                String appProgress = dlAppSizePercent("0", "0") + "%    " +
                        "0" + activity.getString(R.string.appdetail_kb) +
                        "/" + "0" + activity.getString(R.string.appdetail_kb);
                appDlText.setText(appProgress);
            } else {
                String downloadedSize = Integer.toString(apkData.downloadSize);
                String totalSize = Integer.toString(apkData.totalSize);
                // The maximum is set only on the first update after a reset; later updates move
                // only the progress.
                if (this.isNotInitProgress == true) {
                    initProgress(downloadedSize, totalSize);
                }
                pb.setProgress(Integer.valueOf(downloadedSize));
                String appProgress = "";
                long filesizeLong = Long.parseLong(downloadedSize);
                long totalSizeLong = Long.parseLong(totalSize);
                // KB単位に切り上げる
                long downloadedSizeKB = (filesizeLong+1023) >> 10 ;
                long totalSizeKB = (totalSizeLong+1023) >> 10 ;
                appProgress = dlAppSizePercent(downloadedSize, totalSize) + "%    " +
                                   downloadedSizeKB + activity.getString(R.string.appdetail_kb) +
                                   " /" + totalSizeKB + activity.getString(R.string.appdetail_kb);
                appDlText.setText(appProgress);
            }
        }
    }

    @Override
    protected void onCreateDialog(AlertDialog dlg) {
        // The negative button gets the cancel listener here, and it is hidden at once when the
        // builder-time search found every app done.
        setNegativeButton(cancelBtnTxt, mNotFinishEventListener);
        if ( isShowCancelButtonDefault == false ) {
            setButtonVisibility(DialogInterface.BUTTON_NEGATIVE, View.GONE);
        }
    }

    /**
     * ダウンロード中のアプリの中断処理
     */
    private void cancelInstall()    {
        // The DataManager flag is set before anything else, so it stays set even on the early
        // return below.
        DataManager.getInstance().cancelLogicDownloadApps = true;
        // After the download the current app is already being installed, so only later apps are
        // canceled: with 3 apps and the cursor at 1, this cancels index 2, while before the
        // download it cancels indexes 1 and 2.
        if (isDownloaded == true) {
            // When the downloaded app is the last one there is nothing to cancel, and the method
            // returns before changing any views.
            if (dlAppInfoIndex + 1 >= dlAppInfoList.size()) {
                return;
            }
            for (int i = dlAppInfoIndex + 1; i < dlAppInfoList.size(); i++) {
                ApplicationInfo ai = dlAppInfoList.get(i);
                mApkInstallManager.cancel(ai.getPackageName());
                adapter.setInstallProgress(3, ai);
            }
        } else {
            for (int i = dlAppInfoIndex; i < dlAppInfoList.size(); i++) {
                ApplicationInfo ai = dlAppInfoList.get(i);
                mApkInstallManager.cancel(ai.getPackageName());
                adapter.setInstallProgress(3, ai);
            }
        }
        // The footer switches to the finished layout with the error message shown, and the title
        // becomes installedTitle; the cursor is not moved.
        setButtonVisibility(DialogInterface.BUTTON_NEGATIVE, View.GONE);
        pb.setVisibility(View.GONE);
        appDlText.setVisibility(View.GONE);
        progressMassage.setVisibility(View.GONE);
        mDownloadErrorMsg.setVisibility(View.VISIBLE);
        updateTitleAndMessage(this.installedTitle);
    }

    protected void updateTitleAndMessage(String title) {
        updateTitle(title);
        // progressMassage is null until showingDialog has looked up the footer, so before that
        // only the title changes.
        if(progressMassage != null) {
            progressMassage.setText(title);
        }
    }

    /**
     * Returns the same parameter object it filled, so the call can be chained.
     */
    public static DialogParameter setDefaultParam(Context context, DialogParameter p) {
        p.put(KEY_DOWNLOADING_TITLE	, context.getString(R.string.dlg_progress_downloading));
        p.put(KEY_INSTALLING_TITLE	, context.getString(R.string.dlg_progress_installing));
        p.put(KEY_INSTALLED_TITLE	, context.getString(R.string.dlg_progress_plural_installed));
        p.put(KEY_CLOSE_BUTTON		, context.getString(R.string.dlg_progress_ok_btn));
        p.put(KEY_CANCEL_BUTTON		, context.getString(R.string.dlg_progress_cancel_btn));
        return p;
    }

    @Override
    public void closeDialog() {
        super.closeDialog();
        // The listener is removed only once init has obtained the install manager.
        if ((mApkInstallManager != null) && (isNotShowingDlg)) {
            mApkInstallManager.removeListener(mEventListener);
        }

        // Clearing the saved abort data means a later dialog can fall back to it only if something
        // sets it again.
        if(ActivityTopAndRecommends.downloadAbortData != null) {
            ActivityTopAndRecommends.downloadAbortData = null;
        }
    }

    @Override
    public void reOpenDialog() {
        // The listener is re-added so events reach the dialog again, and the search then catches
        // up with apps that finished or failed while it was closed.
        super.reOpenDialog();
        if (mApkInstallManager != null) {
            mApkInstallManager.addListener(mEventListener);
        }

        sarchDownloadingApp();
    }
}
