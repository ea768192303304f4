package com.lanretix.market.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanretix.market.R;
import com.lanretix.market.alml.service.ResignMonthlyAccountProtocol;
import com.lanretix.market.data.ApplicationInfo;
import com.lanretix.market.dialog.DialogCallback;
import com.lanretix.market.dialog.DialogInsufficientStorage;
import com.lanretix.market.dialog.DialogParameter;
import com.lanretix.market.dialog.DialogType;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.InsufficientStorageException;
import com.lanretix.market.logic.LogicCallback;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.logic.LogicParseXml;
import com.lanretix.market.logic.LogicType;
import com.lanretix.market.service.ApkData;
import com.lanretix.market.service.ApkInstallManager;
import com.lanretix.market.service.DownloadHelper;
import com.lanretix.market.ui.BuRegistrationCallBack;
import com.lanretix.market.ui.BuRegistrationManager;
import com.lanretix.market.ui.WalletManager;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.KPackageManager;
import com.lanretix.market.util.RepeatedlyClickValidator;

import java.io.File;

/**
 * Detail screen for one package. It listens to install events for both the main app and one
 * related app, and to resign and bu registration results.
 */
public class ActivityDetail extends ActivityBase implements View.OnClickListener,
        LogicCallback {

    /** 二度押し抑止チェッカー */
    private RepeatedlyClickValidator rcv;

    /** 詳細対象のPackage Name */
    private String packageName = null;

    /** 関連アプリケーションダウンロード部分 */
    private RelativeLayout relateDownloadLayout = null;

    /** アプリケーション情報 */
    private ApplicationInfo appInfo = null;

    /** 関連アイテム */
    private ApplicationInfo mRelatedAppInfo = null;

    /** Latest Version */
    private View latestVersionText = null;

    /** ダウンロードキャンセルボタン */
    private Button dlCancelBtn = null;

    /** インストールボタン */
    private Button installBtn = null;

    /** 再契約ヘルパー */
    private ResignMonthlyAccountProtocol mResignHelper = null;

    /** パッケージマネージャ */
    private KPackageManager pm = null;

    /** ウォレットマネージャ */
    private WalletManager mWalletManager = null;

    private BuRegistrationManager mBuRegistrationManager = null;

    /** アプリID */
    private String beforeInstallAppId = null;

    /** インストールイベントリスナ */
    private ApkInstallManager.EventListener installEventListener = new ApkInstallManager.EventListener() {
        @Override
        public void onConnected(String packageName, String appId) {
            // サイレントの場合、何もしない
            if (ApkInstallManager.getInstance().getSilentApkData(packageName) != null) {
                return;
            }
            // The related app is matched before the main app, so a package matching both only
            // updates the related button. Each callback also returns early for silent downloads,
            // except onFinish and onUninstalled.
            if ((mRelatedAppInfo != null)
                    && packageName.equals(mRelatedAppInfo.getPackageName())
                    && (relateDownloadLayout != null)) {
                // 関連アプリ対象の場合
                updateRelateButtonLabel(false);
            } else if ((appInfo != null)
                    && packageName.equals(appInfo.getPackageName())) {
                // 取得したAppInfoと同一の場合
                updateProgressArea();
                updateButtons();
                final ApkData apkData = ApkInstallManager.getInstance()
                        .getApkDataExcludeSilent(packageName);
                // Without ApkData the state text keeps its previous message, although progress and
                // buttons have already been refreshed.
                if (apkData == null) {
                    // 異常
                    return;
                }
                final TextView stateText = (TextView) findViewById(R.id.detail_install_state);
                if (stateText != null) {
                    stateText.setText(apkData.message);
                }
            }
        }

        @Override
        public void onDownloaded(String packageName, String appId, File file) {
            // The double-press lock for the tapped app is released before the silent check. It is
            // therefore freed even when the event belongs to a silent download.
            rcv.removeAppId(beforeInstallAppId);
            // サイレントの場合、何もしない
            if (ApkInstallManager.getInstance().getSilentApkData(packageName) != null) {
                return;
            }
            // This branch does not check relateDownloadLayout for null, unlike the other
            // callbacks, yet it uses the layout below.
            if ((mRelatedAppInfo != null)
                    && packageName.equals(mRelatedAppInfo.getPackageName())) {
                // 関連アプリ対象の場合
                mRelatedAppInfo.setDownloadFlag("1");
                updateRelateButtonLabel(true);
                relateDownloadLayout.setEnabled(true);
            } else if ((appInfo != null)
                    && packageName.equals(appInfo.getPackageName())) {
                // 取得したAppInfoと同一の場合
                updateAppInfo();
                // The app info is refreshed first, so the progress area and buttons are rebuilt
                // from the post-download state. The install button then replaces the cancel
                // button.
                updateProgressArea();
                updateButtons();
                latestVersionText.setVisibility(View.GONE);
                dlCancelBtn.setVisibility(View.GONE);
                installBtn.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public boolean isDlOnly() {
            // This listener follows the whole flow through installation, not just the download.
            return false;
        }

        @Override
        public void onFinish(String packageName, String appId,
                boolean isInstallFlow) {
            rcv.removeAppId(beforeInstallAppId);
            if ((mRelatedAppInfo != null)
                    && packageName.equals(mRelatedAppInfo.getPackageName())
                    && (relateDownloadLayout != null)) {
                // 関連アプリ対象の場合
                // 関連ダウンロードボタン
                updateRelateButtonLabel(true);
            } else if ((appInfo != null)
                    && packageName.equals(appInfo.getPackageName())) {
                // 最新バージョンのチェック
                final int localVersionCode = pm.getVersionCode(appInfo
                        .getPackageName());

                int server = 0;

                // 取得したAppInfoと同一の場合
                try {
                    // A code that is not numeric leaves server at 0. In that case the
                    // latest-version label is shown unless the local version code is below 0.
                    server = Integer.parseInt(appInfo
                            .getApplicationVersionCode());
                } catch (final NumberFormatException nfe) {
                }

                // 最新バージョンチェック
                if (server > localVersionCode) {
                    // The label is hidden only when the server version is strictly newer than the
                    // installed one. An equal or older server version counts as latest.
                    latestVersionText.setVisibility(View.GONE);
                } else {
                    latestVersionText.setVisibility(View.VISIBLE);
                }
                updateProgressArea();
                updateButtons();
            }

        }

        @Override
        public void onError(String packageName, String appId, int code,
                String obj) {
            rcv.removeAppId(beforeInstallAppId);
            // サイレントの場合、何もしない
            if (ApkInstallManager.getInstance().getSilentApkData(packageName) != null) {
                return;
            }
            if ((mRelatedAppInfo != null)
                    && packageName.equals(mRelatedAppInfo.getPackageName())
                    && (relateDownloadLayout != null)) {
                // 関連アプリ対象の場合
                updateRelateButtonLabel(true);
            } else if ((appInfo != null)
                    && packageName.equals(appInfo.getPackageName())) {
                // 取得したAppInfoと同一の場合
                updateProgressArea();
                updateButtons();
                // After an error the cancel button is usable again.
                dlCancelBtn.setEnabled(true);
                dlCancelBtn.setVisibility(View.VISIBLE);
                final ApkData apkData = ApkInstallManager.getInstance()
                        .getApkDataExcludeSilent(packageName);
                if (apkData == null) {
                    // 異常
                    return;
                }
                final TextView stateText = (TextView) findViewById(R.id.detail_install_state);
                if (stateText != null) {
                    stateText.setText(apkData.message);
                }
                // The code and obj arrive from the install manager. For -103, obj carries error
                // XML. For -102, obj carries an exception class name.
                switch (code) {
                case -204:
                case 299:
                    // For these codes the install button stays hidden after the error.
                    installBtn.setVisibility(View.GONE);
                    break;
                case -103:
                    // エラー内容のXMLを解析する
                    if ((obj != null) && (obj.length() > 0)) {
                        final LogicParseXml.LogicParameterForParseXml xmlParam = new LogicParseXml.LogicParameterForParseXml();
                        xmlParam.setXml(obj);
                        logicManager.setQueue(LogicType.PARSE_XML, null, xmlParam);
                        logicManager.startQueue();
                    }
                    break;
                case -102:
                    // 容量不足時
                    if (InsufficientStorageException.class.getName().equals(obj)) {
                        // EXTERNAL存在チェック
                        final DialogInsufficientStorage.StorageType storageType;
                        // When the installer reported by hasKddiInstaller is present, the dialog
                        // targets internal storage. Otherwise it targets external storage.
                        if (new DownloadHelper(getApplicationContext())
                                .hasKddiInstaller()) {
                            storageType = DialogInsufficientStorage.StorageType.INTERNAL;
                        } else {
                            storageType = DialogInsufficientStorage.StorageType.EXTERNAL;
                        }
                        final DialogInsufficientStorage.DialogParameterForInsufficientStorage dpfis = new DialogInsufficientStorage.DialogParameterForInsufficientStorage(
                                storageType);
                        // 容量不足の警告ダイアログ表示
                        dialogManager.showDialog(DialogType.INSUFFICIENT_STORAGE,
                                null, dpfis);
                    }
                    break;
                default:
                    break;
                }
            }

        }

        @Override
        public void onProgress(String packageName, String appId,
                int totalSizeAppeared, int totalSize) {
            // サイレントの場合、何もしない
            if (ApkInstallManager.getInstance().getSilentApkData(packageName) != null) {
                return;
            }
            if ((mRelatedAppInfo != null)
                    && packageName.equals(mRelatedAppInfo.getPackageName())
                    && (relateDownloadLayout != null)) {
                // 関連アプリ対象の場合
                updateRelateButtonLabel(false);
            } else if ((appInfo != null)
                    && packageName.equals(appInfo.getPackageName())) {
                // ダウンロード中
                appInfo.setDownloadFlag("1");

                // 取得したAppInfoと同一の場合
                updateProgressArea();
                updateButtons();

                final ProgressBar progress = (ProgressBar) findViewById(R.id.detail_progressbar);
                if (progress != null) {
                    progress.setEnabled(true);
                    // The maximum is set before the progress value, because ProgressBar clamps
                    // progress to the current maximum. Setting them the other way round could cut
                    // a value off at the old maximum.
                    progress.setMax(totalSize);
                    progress.setProgress(totalSizeAppeared);
                }
                final ApkData apkData = ApkInstallManager.getInstance()
                        .getApkDataExcludeSilent(packageName);
                if (apkData == null) {
                    // 異常
                    return;
                }
                final TextView stateText = (TextView) findViewById(R.id.detail_install_state);
                if (stateText != null) {
                    stateText.setText(apkData.message);
                }

                final TextView downloadText = (TextView) findViewById(R.id.detail_downloaded_size);
                if (downloadText != null) {
                    if (totalSize != 0) {
                        // The cast to double avoids integer division, which would give 0 until the
                        // download completes. The result is truncated, so 512 of 2048 gives 25 and
                        // 2047 of 2048 gives 99. A totalSize of 0 skips the text entirely.
                        final int percentage = (int) (((double) totalSizeAppeared / totalSize) * 100.0);
                        // サイズをKB単位に切り上げて表示
                        final int downSize = ((apkData.downloadSize + 1023) >> 10);
                        final int allSize = ((apkData.totalSize + 1023) >> 10);
                        downloadText.setText(percentage + "%"
                                + "     " + downSize + "KB / " + allSize + "KB");
                    }
                }
            }
        }

        @Override
        public void onCanceled(String packageName, String appId) {
            rcv.removeAppId(beforeInstallAppId);
            // サイレントの場合、何もしない
            if (ApkInstallManager.getInstance().getSilentApkData(packageName) != null) {
                return;
            }
            if ((mRelatedAppInfo != null)
                    && packageName.equals(mRelatedAppInfo.getPackageName())
                    && (relateDownloadLayout != null)) {
                // 関連アプリ対象の場合
                updateRelateButtonLabel(true);
            } else if ((appInfo != null)
                    && packageName.equals(appInfo.getPackageName())) {
                // 取得したAppInfoと同一の場合
                updateProgressArea();
                updateButtons();
                final ApkData apkData = ApkInstallManager.getInstance()
                        .getApkDataExcludeSilent(packageName);
                if (apkData == null) {
                    // 異常
                    return;
                }
                final TextView stateText = (TextView) findViewById(R.id.detail_install_state);
                if (stateText != null) {
                    stateText.setText(apkData.message);
                }
            }

        }

        @Override
        public void onUninstalled(String packageName, String appId) {
            if ((mRelatedAppInfo != null)
                    && packageName.equals(mRelatedAppInfo.getPackageName())
                    && (relateDownloadLayout != null)) {
                // 関連アプリ対象の場合
                updateRelateButtonLabel(true);
            } else if ((appInfo != null)
                    && packageName.equals(appInfo.getPackageName())) {

                updateProgressArea();
                updateButtons();
                final ApkData apkData = ApkInstallManager.getInstance()
                        .getApkDataExcludeSilent(packageName);
                if (apkData == null) {
                    // 異常
                    return;
                }
                final TextView stateText = (TextView) findViewById(R.id.detail_install_state);
                if (stateText != null) {
                    stateText.setText(apkData.message);
                }
            }

        }

        @Override
        public void onInstalled(String packageName, String appId) {
            // サイレントの場合は、ダウンロードフラグとローカルバージョンコードを更新するのみ
            if (ApkInstallManager.getInstance().getSilentApkData(packageName) != null) {
                // インストール完了時
                appInfo.setDownloadFlag("1");

                // ローカルバージョンコード更新
                appInfo.setLocalVersionCode(pm.getVersionCode(appInfo
                        .getPackageName()));
                return;
            }
            // ダウンロード・インストール完了時
            if ((mRelatedAppInfo != null)
                    && packageName.equals(mRelatedAppInfo.getPackageName())
                    && (relateDownloadLayout != null)) {
                // 関連アプリ対象の場合
                updateRelateButtonLabel(true);
            } else if ((appInfo != null)
                    && packageName.equals(appInfo.getPackageName())) {
                // インストール完了時
                // ローカルバージョンコード更新
                appInfo.setLocalVersionCode(pm.getVersionCode(appInfo
                        .getPackageName()));

                // ダウンロードボタンタブ設定
                setCheckBox(0);
                updateProgressArea();
                updateButtons();
                final ApkData apkData = ApkInstallManager.getInstance()
                        .getApkDataExcludeSilent(packageName);
                if (apkData == null) {
                    // 異常
                    return;
                }
                final TextView stateText = (TextView) findViewById(R.id.detail_install_state);
                if (stateText != null) {
                    stateText.setText(apkData.message);
                }
            }

        }

        @Override
        public void onPreInstall(String packageName, String appId) {
            // サイレントの場合、何もしない
            if (ApkInstallManager.getInstance().getSilentApkData(packageName) != null) {
                return;
            }
            if ((mRelatedAppInfo != null)
                    && packageName.equals(mRelatedAppInfo.getPackageName())
                    && (relateDownloadLayout != null)) {
                // 関連アプリ対象の場合
                updateRelateButtonLabel(false);
            } else if ((appInfo != null)
                    && packageName.equals(appInfo.getPackageName())) {
                // 取得したAppInfoと同一の場合
                updateProgressArea();
                updateButtons();
                // Once installation starts, cancelling is no longer offered. The button stays
                // visible but disabled, and the progress bar is disabled too.
                dlCancelBtn.setEnabled(false);
                dlCancelBtn.setVisibility(View.VISIBLE);
                installBtn.setVisibility(View.GONE);
                final ApkData apkData = ApkInstallManager.getInstance()
                        .getApkDataExcludeSilent(packageName);
                if (apkData == null) {
                    // 異常
                    return;
                }
                final TextView stateText = (TextView) findViewById(R.id.detail_install_state);
                if (stateText != null) {
                    stateText.setText(apkData.message);
                }
                final ProgressBar progress = (ProgressBar) findViewById(R.id.detail_progressbar);
                if (progress != null) {
                    progress.setEnabled(false);
                }
            }

        }
    };

    /** 再契約イベントリスナ */
    private ResignMonthlyAccountProtocol.EventListener mResignEventListener = new ResignMonthlyAccountProtocol.EventListener() {
        // After re-signing, the monthly account flag is changed and the buttons are rebuilt from
        // it.
        @Override
        public void onFinish() {
            // アプリ詳細の表示状態
            appInfo.setPacMonthlyAccountFlg("9");

            // アプリ詳細ボタン更新
            updateButtons();
        }

        @Override
        public void onError(LogicParameter result) {
            // A null result shows no dialog.
            if (result == null) {
                return;
            }

            // 結果コードに応じたダイアログを表示
            final int resultCode = result.getResultCode();
            switch (resultCode) {
            case 501:
                showNoPcRelationDialog();
                break;
            case 520:
                mResignHelper.showPaymentAttentionDialog(result);
                break;
            case 536:
                showCocoaCannotAuthErrorDialog(null);
                break;
            case 533:
                // The retry queue is cleared before showing the au ONE ID setup prompt.
                logicManager.removeAllRetryQueue();
                // AUONE ID設定誘導
                showSetAuoneIdConfirmDialog(null, true, false);
                break;
            case 534:
                showAuthErrorDialog(null);
                break;
            default:
                break;
            }
        }

        @Override
        public void onModeChanged(int mode) {
        }
    };

    // 権限周りのダイアログのコールバック
    private DialogCallback permissionCallback = new DialogCallback() {

        @Override
        public void dialogEvent(DIALOG_URGE dialogUrge, DialogParameter dialogParam) {
            if (dialogUrge == DIALOG_URGE.DIALOG_URGE_DOWNLOAD) {
                // The download is posted to this thread's looper, so it starts after the dialog
                // callback returns rather than inside it. A Runnable cannot throw AppException, so
                // the error is routed to errorProcess.
                final Handler handler = new Handler(Looper.myLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            downloadApplication();
                        } catch (final AppException e) {
                            errorProcess(e);
                        }
                    }
                });
            } else {
                // Any answer other than download restores the idle UI and releases the
                // double-press lock.
                updateProgressArea();
                updateButtons();
                rcv.removeAppId(beforeInstallAppId);
            }
        }
    };

    // BuRegistrationManagerからのコールバック
    BuRegistrationCallBack buRegistrationCallBack = new BuRegistrationCallBack() {
        @Override
        public void buRegistratioStatusCallback(int regStatus, LogicParameter param) {
            // Result dialogs are shown only for status 2. Every status still releases the lock and
            // drops the manager.
            if (regStatus == 2) {
                if (param == null) {
                    return;
                }
                final int resultCode = param.getResultCode();
                switch (resultCode) {
                case 501:
                    showNoPcRelationDialog();
                    break;
                case 536:
                    showCocoaCannotAuthErrorDialog(null);
                    break;
                case 589:
                    showDeisyLockError(null);
                    break;
                case 533:
                    logicManager.removeAllRetryQueue();
                    // AUONE ID設定誘導
                    showSetAuoneIdConfirmDialog(null, true, false);
                    break;
                case 534:
                    showAuthErrorDialog(null);
                    break;
                default:
                    break;
                }
            }
            rcv.removeAppId(beforeInstallAppId);
            mBuRegistrationManager = null;
        }

        // On task end the manager is dropped but the lock is kept. The install listener callbacks
        // release it later.
        @Override
        public void taskEndCallback(LogicType type, LogicParameter param) throws AppException {
            mBuRegistrationManager = null;
        }

        @Override
        public void taskCancelCallback(LogicType type, LogicParameter param) {
            rcv.removeAppId(beforeInstallAppId);
            mBuRegistrationManager = null;
        }
    };

    /*
     * (非 Javadoc)
     *
     * @see android.app.Activity#onActivityResult(int, int,
     * android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
        case 2110:
            if (data != null) {
                // AUONE ID設定誘導の要否
                final boolean notify = data.getBooleanExtra(
                        "ID_NOTIFY_AUONEID", false);
                // The dialog manager is pointed at this activity before any dialog can be shown on
                // return.
                dialogManager.setActivity(this);
                if (notify) {
                    showSetAuoneIdDialog(null, true, false);
                }
            }
            // The superclass receives the result in both branches.
            super.onActivityResult(requestCode, resultCode, data);
            break;

        default:
            super.onActivityResult(requestCode, resultCode, data);
            break;
        }
    }

    @Override
    protected void onCreateSafety(final Bundle savedInstanceState)
            throws AppException {

        KLog.funcIn("ActivityDetail", "onCreate");
        setContentView(R.layout.detail);

        initOnCreate();

        KLog.funcOut("ActivityDetail", "onCreate");
    }

    public boolean isWalletMode() {
        // Wallet mode is on whenever a wallet manager exists, or when the resign helper reports
        // it. A null helper counts as not in wallet mode.
        if ((mWalletManager != null) || ((mResignHelper == null) ? false : mResignHelper.isWalletMode())) {
            return true;
        }
        return false;
    }
}
