package com.lanretix.market.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TimingLogger;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanretix.market.R;
import com.lanretix.market.auth.AuOneTokenAccessWrapper;
import com.lanretix.market.data.ApplicationInfo;
import com.lanretix.market.data.DataAccessor;
import com.lanretix.market.data.DataManager;
import com.lanretix.market.device.ProtectedDataManager;
import com.lanretix.market.dialog.DialogCallback;
import com.lanretix.market.dialog.DialogParameter;
import com.lanretix.market.dialog.DialogPermissionList;
import com.lanretix.market.dialog.DialogPromptingWifi;
import com.lanretix.market.dialog.DialogType;
import com.lanretix.market.dialog.DialogYesNoMessage;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.CriticalException;
import com.lanretix.market.exception.InstallerDisabledException;
import com.lanretix.market.exception.UnmountExternalStrageException;
import com.lanretix.market.logic.LogicCallback;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.logic.LogicType;
import com.lanretix.market.logic.telegram.TelegramPostAppDownload;
import com.lanretix.market.service.ApkInstallManager;
import com.lanretix.market.service.DownloadHelper;
import com.lanretix.market.ui.FlickImageView;
import com.lanretix.market.ui.WalletManager;
import com.lanretix.market.util.DownloadUtil;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.KPackageManager;
import com.lanretix.market.util.KStaticInfo;
import com.lanretix.market.util.KStringUtil;
import com.lanretix.market.util.PassdayUtil;
import com.lanretix.market.util.RepeatedlyClickValidator;
import com.lanretix.market.util.SelfPermissionChecker;
import com.lanretix.market.xml.XApplication;
import com.lanretix.market.xml.XCheck;
import java.util.List;

/**
 * アプリ詳細画面.
 * 
 */
public class ActivityDetail extends ActivityBase implements View.OnClickListener,
        LogicCallback {

    /**
     * 繰り返しクリック対策用validator
     */
    private RepeatedlyClickValidator rcv;

    /**
     * アプリ詳細画面の対象アプリケーションのID
     */
    private String applicationId = null;
    /**
     * 提供対象
     */
    private String provideTarget = null;
    /**
     * リファラID
     */
    private String refererId = null;
    /**
     * アプリケーション情報
     */
    private ApplicationInfo appInfo = null;
    /**
     * 複製防止タイプ
     */
    private String copyProtection = null;
    /**
     * Installer.インストール先指定値
     */
    private String installLocation = null;

    private RelativeLayout download = null;

    private Button downloadBehind = null;

    private Button updateButton = null;

    private Button bootApplicationButton = null;

    private Button uninstallButton = null;

    /**
     * Reused for every download request, so each caller must reset the fields it does not set.
     */
    private TelegramPostAppDownload.LogicPrameterForPostAppDownload dlStartParam = null;
    /**
     * kddi認定アプリか否か
     */
    private String kddiCertified = null;

    /**
     * True when the download was started from the update dialog.
     */
    private boolean versionUpFlag = false;

    /**
     * パーミッションリストがあるかどうか
     */
    private boolean hasPermissionList = false;

    /**
     * アプリケーション情報
     */
    private XApplication application = null;
    /**
     * チェック項目
     */
    private XCheck check = null;
    /**
     * 親カテゴリID
     */
    private String parentCategoryId = null;
    /**
     * 権限リスト 状態
     */
    private String statusPermission = null;
    /**
     * 権限リスト 表示用の権限リスト
     */
    private String htmlPermission = null;
    /**
     * パッケージマネージャー
     */
    private KPackageManager pm = null;

    /**
     * ダウンロード前実行中フラグ
     */
    private boolean predownloading = false;

    /**
     * ウォレット管理
     */
    private WalletManager mWalletManager = null;
    
    private DownloadUtil mDownloadUtil = null;

    /**
     * 連打判定から解除するアプリケーションID
     */
    private String beforeInstallAppId = null;

    private TimingLogger mTimingLogger = null;

    /**
     * The provide target sent in the most recent download request.
     */
    private String lastProvideTarget = null;

    /**
     * スクリーンショットを表示する.
     * 
     * @param images イメージのリスト
     * @param first  最初に表示する画像のインデックス
     */
    public void showScreenShots(List<Drawable> images, int first) {
        FlickImageView ffiv = (FlickImageView) findViewById(R.id.flick_image_view);
        ffiv.setDrawables(images);
        ffiv.setImage(first);
        ffiv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap anywhere on the viewer closes it.
                hideScreenShots();
            }
        });
        ffiv.setVisibility(View.VISIBLE);
        // Focus moves to the viewer so it receives input while it covers the screen.
        ffiv.requestFocus();
    }

    /**
     * ダウンロード開始要求を送信する.
     * 
     * @param isRequestApkSize APKサイズを取得するかどうか
     */
    private void postAppDownload(boolean isRequestApkSize) {
        // A missing referer falls back to the outside-referral ID and is stored in the field, so
        // the later putQueue call in startDownload reuses the same value.
        if (refererId == null) {
            refererId = getString(R.string.referer_id_from_outside);
        }
        this.dlStartParam.setReferer(refererId); // リファラー設定
        this.dlStartParam.setMarketVersion(KStaticInfo.getVersionName());

        // Passday delivery is checked first and always keeps the caller's provide target. Only
        // non-Passday requests may have it replaced with "2" by needChangeProvideTarget.
        if (isPassdayDownload()) {
            // パスデイ配信
            this.dlStartParam.setProvideTarget(provideTarget);
            // lastProvideTarget always mirrors the value actually put into the request, which can
            // differ from provideTarget.
            this.lastProvideTarget = provideTarget;
        } else if (needChangeProvideTarget(appInfo, provideTarget)) {
            // Passday配信以外
            this.dlStartParam.setProvideTarget("2");
            this.lastProvideTarget = "2";
        } else {
            this.dlStartParam.setProvideTarget(provideTarget);
            this.lastProvideTarget = provideTarget;
        }

        this.dlStartParam.setRequestApkSize(isRequestApkSize);
        this.dlStartParam.setDownloadAppPackageName(appInfo.getPackageName());
        this.dlStartParam.put("KEY_FROM_DETAIL", true);
        this.dlStartParam.put("PARAM_PROVIDE_FORM", appInfo.getProvideForm());
        // The request is passed to logicManager.interruptStart rather than setQueue.
        this.logicManager.interruptStart(LogicType.POST_APP_DOWNLOAD, this,
                this.dlStartParam);
    }

    /**
     * ダウンロード開始タスクを開始する.
     * 
     * @param isForUpdate アップデートのためのダウンロードかどうか. true:アップデート/ false:新規.
     * @throws AppException アプリケーションエラー
     */
    private void startDownloadFirst(boolean isForUpdate) throws AppException {
        KLog.w("ActivityDetail", "START DOWNLOAD----------------");

        // スクロール初期化
        ((ScrollView) findViewById(R.id.detail_scrollview)).scrollTo(0, 0);

        ProgressBar progress = (ProgressBar) findViewById(R.id.detail_progressbar);
        if (progress != null) {
            progress.setProgress(0);
        }

        final TextView stateView = (TextView) findViewById(R.id.detail_install_state);
        if (stateView != null) {
            stateView.setText("");
        }

        final TextView dataSizeView = (TextView) findViewById(R.id.detail_downloaded_size);
        if (dataSizeView != null) {
            dataSizeView.setText("");
        }

        // ダウンロード中のボタンセット
        predownloading = true;
        // predownloading is already true here, so these two refreshes draw the downloading state.
        // The explicit disables after them run last and override whatever updateButtons enabled.
        updateProgressArea();
        updateButtons();
        download.setEnabled(false);
        setDownloadBtnTextEnabled(false);
        downloadBehind.setEnabled(false);
        updateButton.setEnabled(false);
        uninstallButton.setEnabled(false);
        bootApplicationButton.setEnabled(false);

        // dlStartParam is a reused field, so the mode and security pass from an earlier attempt
        // are cleared before each new request.
        dlStartParam.setMode(null);
        dlStartParam.setSecurityPass(null);
        // ダウンロード開始時に渡すアプリ情報を設定
        if (isForUpdate || pm.existsPackageWithStub(appInfo.getPackageName(), true)) {
            // アプリ名
            dlStartParam.setApplicationName(appInfo.getApplicationName());
            // パッケージ名
            dlStartParam.setPackageName(appInfo.getPackageName());
            // versionCodeを取得
            dlStartParam.setApplicationVersion(String.valueOf(pm
                    .getVersionCode(appInfo.getPackageName())));
            // 証明書の確認
            byte[] signature = pm.getSignature(appInfo.getPackageName());
            // The signature is set only when the installed package returns one. A null result
            // leaves the earlier value in dlStartParam untouched.
            if (signature != null) {
                String[] signatures = pm.loadCert(signature);

                // 証明書あり
                dlStartParam.setSignature(signatures);
            }
        } else {
            dlStartParam.setApplicationName(null);
            dlStartParam.setApplicationVersion(null);
            dlStartParam.setSignature(null);
            dlStartParam.setPackageName(null);
        }

        // The first request always asks for the APK size.
        postAppDownload(true);
    }

    /**
     * 指定情報でダウンロードを開始する.
     * 
     * @param url 配信URL
     * @param hash ハッシュ値
     * @param rootType 配信ルート種別
     * @param dt 配信情報のdt値
     * @return true:正常 / false:異常
     */
    private boolean startDownload(String url, String hash,
            String rootType, String dt) {

        try {
            // The screen is redrawn from the cached XML data before the APK is queued.
            updateDetailScreen(application, check, parentCategoryId, false);

            ApkInstallManager apkIManager = ApkInstallManager.getInstance();
            // Root type and dt are stored on appInfo before putQueue so the queued entry carries
            // them.
            this.appInfo.setDeliveryRootType(rootType);
            this.appInfo.setDt(dt);

            apkIManager.putQueue(this.appInfo, url, copyProtection,
                    installLocation, refererId, hash);
            return true;

        } catch (UnmountExternalStrageException e) {
            // Both failures return false after their dialog is shown. Nothing is queued.
            showUnmountExternalStrageDialog();
        } catch (CriticalException ce) {
            errorProcess(ce);
        }
        return false;
    }

    /**
     * ダウンロード実行.
     * 
     * @return true:正常 / false:異常
     */
    private boolean performDownload() {

        // Returns false only when the download directory is unavailable. An AppException still
        // returns true after its error dialog is scheduled.
        try {
            DownloadHelper helper = new DownloadHelper(this);
            if (!helper.enableDownloadDirectory()) {
                showUnmountExternalStrageDialog();
                return false;
            }

            // Marks the end of the logged process before the download request begins.
            KLog.endProcess("アプリ詳細画面からのダウンロード", null);

            // A download started from this dialog is a new install, so the update flag is cleared
            // first.
            versionUpFlag = false;
            startDownloadFirst(false);

        } catch (AppException ae) {
            showErrorDialogDelayed(ae);
        }
        return true;
    }

    /**
     * ダウンロード確認ダイアログを表示する.
     */
    private void showDownloadConfirmDialog() {
        DialogParameter param = new DialogParameter();
        param.put(
                "KEY_TITLE",
                getString(R.string.dig_title_confirm_download));

        int appKind;
        // The fee-bearing message is chosen when the BU flag is not "1" and the app is not a
        // Passday app, or when provide form is 1, or when provide target is "2". Integer.valueOf
        // throws NumberFormatException for a null or non-numeric provide form.
        if ((!"1".equals(DataManager.getInstance().getBuFlag()) && !PassdayUtil
                .isPassDayApp(this, appInfo))
                || 1 == Integer.valueOf(appInfo.getProvideForm())
                || "2".equals(provideTarget)) {
            // 料金を含む確認文言を表示する
            appKind = 1;
        } else {
            appKind = 0;
        }

        final String calculatedDataSize = DownloadUtil.calculateDataSize(this,
                appInfo.getDataSize());

        param.put("KEY_MESSAGE",
                getString(R.string.dig_message_confirm_download_msg));
        if (appKind != 0) {
            final String downloadPrice = KStringUtil.getPriceText(getApplicationContext(), appInfo);
            final String msg = getString(R.string.dig_message_confirm_download_app_detail_free,
                    appInfo.getApplicationName(), downloadPrice, calculatedDataSize);
            param.put("KEY_APP_DETAIL", msg);
        } else {
            // 課金情報は無視
            final String msg = getString(R.string.dig_message_confirm_download_app_detail_free_for_bu,
                    appInfo.getApplicationName(), calculatedDataSize);
            param.put("KEY_APP_DETAIL", msg);
        }

        DialogParameter dpw = DialogPromptingWifi.setParam(param, appInfo,
                getApplicationContext());
        // DialogCallback, DialogType
        DialogCallback downloadCallback = new DialogCallback() {
            @Override
            public void dialogEvent(DIALOG_URGE urge, DialogParameter dp) {
                // Continue starts the download, Wi-Fi opens a Wi-Fi screen, and any other choice
                // releases the click guard so the app can be tapped again. The Wi-Fi choice keeps
                // the guard.
                if (urge == DIALOG_URGE.DIALOG_URGE_CONTINUE) {
                    if (!performDownload()) {
                        return;
                    }
                } else if (urge == DIALOG_URGE.DIALOG_URGE_WIFI) {

                    KPackageManager pm = new KPackageManager(
                            getApplicationContext());
                    long versionCode = pm
                            .getVersionCode("com.lanretix.android.au_wifi_connect");
                    // The au Wi-Fi app is launched only when it reports a non-negative version
                    // code, is installed (stub included) and is enabled.
                    if ( 
                            versionCode >= 0
                            && pm.existsPackageWithStub(
                                    "com.lanretix.android.au_wifi_connect", true)
                            && KPackageManager.isPackageEnabled(
                                    getApplicationContext(),
                                    "com.lanretix.android.au_wifi_connect") == true) {
                        // Builds at or above 4000000 open WifiConnectSet. Lower builds open
                        // WifiConnectManual.
                        if (versionCode >= 4000000L) {
                            Intent intent = new Intent();
                            intent.setClassName(
                                    "com.lanretix.android.au_wifi_connect",
                                    "jp.co.netvision.WifiConnect.WifiConnectSet");
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent();
                            intent.setClassName(
                                    "com.lanretix.android.au_wifi_connect",
                                    "jp.co.netvision.WifiConnect.WifiConnectManual");
                            startActivity(intent);
                        }
                    } else {
                        // Otherwise the system Wi-Fi settings screen is the fallback.
                        startActivity(new Intent(
                                "android.settings.WIFI_SETTINGS"));
                    }
                } else {
                    rcv.removeAppId(beforeInstallAppId);
                }
            }
        };

        dialogManager.showDialog(DialogType.PROMPTING_WIFI_DOWNLOAD,
                downloadCallback, dpw);
    }

    /**
     * アップグレード確認ダイアログを表示する.
     */
    private void showUpdateConfirmDialog() {
        DialogParameter param = new DialogParameter();
        param.put("KEY_TITLE",
                getString(R.string.dig_title_confirm_version_up));
        param.put("KEY_MESSAGE",
                getString(R.string.dig_message_confirm_version_up_msg));
        param.put(
                "KEY_APP_DETAIL",
                getString(R.string.dig_message_confirm_version_up_app_detail,
                        appInfo.getApplicationName(),
                        DownloadUtil.calculateDataSize(this, appInfo.getDataSize())));
        DialogParameter dpw = DialogPromptingWifi.setParam(param, appInfo,
                getApplicationContext());
        // DialogCallback, DialogType
        DialogCallback versionUpCallback = new DialogCallback() {
            @Override
            public void dialogEvent(DIALOG_URGE urge, DialogParameter dp) {
                if (urge == DIALOG_URGE.DIALOG_URGE_CONTINUE) {
                    try {
                        DownloadHelper helper = new DownloadHelper(
                                ActivityDetail.this);
                        if (!helper.enableDownloadDirectory()) {
                            showUnmountExternalStrageDialog();
                            return;
                        }
                        // The flag marks an update, so startDownloadFirst sends the installed
                        // package's name, version and signature.
                        versionUpFlag = true;
                        startDownloadFirst(versionUpFlag);
                    } catch (AppException ae) {
                        showErrorDialogDelayed(ae);
                    }
                } else if (urge == DIALOG_URGE.DIALOG_URGE_WIFI) {
                    KPackageManager pm = new KPackageManager(
                            getApplicationContext());
                    long versionCode = pm
                            .getVersionCode("com.lanretix.android.au_wifi_connect");
                    if (versionCode >= 0
                            && pm.existsPackageWithStub(
                                    "com.lanretix.android.au_wifi_connect", true)
                            && KPackageManager.isPackageEnabled(
                                    getApplicationContext(),
                                    "com.lanretix.android.au_wifi_connect") == true) {
                        if (versionCode >= 4000000) {
                            Intent intent = new Intent();
                            intent.setClassName(
                                    "com.lanretix.android.au_wifi_connect",
                                    "jp.co.netvision.WifiConnect.WifiConnectSet");
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent();
                            intent.setClassName(
                                    "com.lanretix.android.au_wifi_connect",
                                    "jp.co.netvision.WifiConnect.WifiConnectManual");
                            startActivity(intent);
                        }
                    } else {
                        startActivity(new Intent(
                                "android.settings.WIFI_SETTINGS"));
                    }
                    // In this dialog the Wi-Fi choice also releases the click guard.
                    rcv.removeAppId(beforeInstallAppId);
                } else {
                    rcv.removeAppId(beforeInstallAppId);
                }
            }
        };

        dialogManager.showDialog(DialogType.PROMPTING_WIFI_DOWNLOAD,
                versionUpCallback, dpw);
    }

    /**
     * アンインストール確認ダイアログを表示する.
     */
    private void showUninstallConfirmDialog() {
        DialogYesNoMessage.DialogParameterForYesNoMessage ynmp;
        ynmp = new DialogYesNoMessage.DialogParameterForYesNoMessage();
        ynmp.setTitle(getString(R.string.dig_title_confirm_uninstall));
        ynmp.setMessage(getString(R.string.dig_message_confirm_uninstall));

        // DialogCallback, DialogType
        DialogCallback uninstallCallback = new DialogCallback() {
            @Override
            public void dialogEvent(DIALOG_URGE urge, DialogParameter dp) {
                if (urge == DIALOG_URGE.DIALOG_URGE_CONTINUE) {
                    ApkInstallManager apkIManager = ApkInstallManager
                            .getInstance();
                    try {
                        // The uninstall ID is the package name's hashCode, so the same package
                        // always maps to the same ID. The value may be negative.
                        apkIManager.startUninstall(appInfo.getPackageName()
                                .hashCode(), appInfo);
                    } catch (InstallerDisabledException ide) {
                        // A disabled installer shows its dialog and then finishes this screen.
                        DownloadUtil
                                .showInstallerDisabledDialogAndFinish(ActivityDetail.this);
                    }
                }
            }
        };

        dialogManager.showDialog(DialogType.YES_NO_MESSAGE, uninstallCallback,
                ynmp);
    }

    /**
     * 権限リスト取得.
     */
    private void getPermissionList() {
        KLog.putSimpleSubstanceTimingLogger(mTimingLogger,
                "GetPermissionList呼び出し");

        LogicParameter param = new LogicParameter();
        // Silent mode is set for this request.
        param.isSilentMode = true;
        param.put("KEY_APPLI_ID", applicationId);
        param.put("KEY_PROVIDE_TARGET", provideTarget);
        // The request is queued and then the queue is started, so it runs after any logic already
        // queued.
        logicManager.setQueue(LogicType.GET_PERMISSION_LIST, this, param);
        logicManager.startQueue();
    }

    /**
     * au one IDと認証状態を確認し、権限リスト表示またはダウンロードを行う.
     */
    private void checkAuOneIdAndShowDialog() {
        // Without a market auth manager, a download click does nothing.
        if (marketAuthManager == null) {
            return;
        }

        try {
            // With a token authenticator, the ID is checked asynchronously through the token.
            // Without one, the local ID and alias state decide the path synchronously.
            if (AuOneTokenAccessWrapper.hasAuOneTokenAuthenticator(getApplicationContext())) {
                AuOneTokenAccessWrapper.getAuOneToken(this, new AuOneTokenAccessWrapper.AuOneTokenCallback() {
                    @Override
                    public void onSuccess(String accountId) {
                        // The token callback is asynchronous, so it does nothing once the screen
                        // is finishing.
                        if (isFinishing()) {
                            return;
                        }

                        try {
                            DataManager dal = DataManager.getInstance();
                            // Market auth is reloaded if the au one ID check fails, the market
                            // auth is missing, or the token has changed. After the reload,
                            // onClickDownload runs this whole flow again.
                            if (!checkAuOneId()
                                    || !marketAuthManager.hasMarketAuth()
                                    || dal.isChangedAuOneToken(getApplicationContext())) {
                                reloadMarketAuth(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            onClickDownload();
                                        } catch (AppException ae) {
                                            errorProcess(ae);
                                        }
                                    }
                                });
                                return;
                            }
                            
                            try {
                                DownloadHelper helper = new DownloadHelper(ActivityDetail.this);
                                // The permission dialog appears only when kddiCertified is not
                                // exactly "true" (null counts as not certified), a permission list
                                // exists and the KDDI installer is present. Otherwise the download
                                // starts at once.
                                if (!"true".equals(kddiCertified) && hasPermissionList && helper.hasKddiInstaller()) {
                                    DialogPermissionList.DialogParameterForPermission param = new DialogPermissionList.DialogParameterForPermission(
                                            statusPermission, htmlPermission);
                                    dialogManager.showDialog(DialogType.PERMISSION_LIST, permissionCallback, param);
                                } else {
                                    downloadApplication();
                                }
                            } catch (AppException ae) {
                                errorProcess(ae);
                            }
                        } catch (CriticalException ce) {
                            errorProcess(ce);
                        }
                    }

                    @Override
                    public void onError(int error) {
                        if (isFinishing()) {
                            return;
                        }

                        // Only error codes 2 and 6 get a dialog. Every other code is ignored
                        // without feedback.
                        if (error == 2) {
                            showSetAuoneIdConfirmDialog(null, true, false);
                        } else if (error == 6) {
                            // The result of the permission dialog is not used.
                            SelfPermissionChecker checker = new SelfPermissionChecker(new SelfPermissionChecker.CheckCallback() {
                                @Override
                                public void onResult(boolean result) {
                                }
                            });
                            checker.showPermissionNotGrantDialogApi(ActivityDetail.this);
                        }
                    }
                }, DataAccessor.getCpKey(this), DataAccessor.getCpSecret(this), false, false);
            } else {
                if (!checkAuOneId()) {
                    showSetAuoneIdConfirmDialog(null, true, false);
                } else if (!ProtectedDataManager.getInstance()
                        .isAliasIdChanged(ActivityDetail.this)
                        && marketAuthManager.hasMarketAuth()) {

                    DownloadHelper helper = new DownloadHelper(getApplicationContext());
                    if (!"true".equals(kddiCertified) && hasPermissionList && helper.hasKddiInstaller()) {
                        DialogPermissionList.DialogParameterForPermission param = new DialogPermissionList.DialogParameterForPermission(
                                statusPermission, htmlPermission);
                        dialogManager.showDialog(DialogType.PERMISSION_LIST, permissionCallback, param);
                    } else {
                        try {
                            downloadApplication();
                        } catch (AppException ae) {
                            errorProcess(ae);
                        }
                    }
                } else {
                    reloadMarketAuth(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                onClickDownload();
                            } catch (AppException ae) {
                                errorProcess(ae);
                            }
                        }
                    });
                }
            }
        } catch (CriticalException ce) {
            errorProcess(ce);
        }
    }

    /**
     * 遷移可能可否通知
     * 
     * @return true:遷移可 / false:遷移不可
     */
    @Override
    public boolean movable() {
        // Without mDownloadUtil, moving away is allowed when no pre-download is running. While one
        // is running, it is allowed only if mWalletManager exists. With mDownloadUtil, only its
        // own predownloading flag counts and the local flag is ignored.
        if (mDownloadUtil == null) {
            boolean free = !predownloading;
            if (!free) {
                return mWalletManager == null ? false : true;
            }
            return free;
        }

        return !mDownloadUtil.predownloading;
    }
    
    /**
     * 遅延してエラー処理を行う.
     * 
     * @param th 例外データ
     */
    private void showErrorDialogDelayed(final Throwable th) {
        class DelayShower implements Runnable {
            
            private final Throwable th;
        
            public DelayShower(Throwable th) {
                this.th = th;
            }
            
            @Override
            public void run() {
                errorProcess(th);
            }
            
        }
        // Posting defers errorProcess until the current message, such as a dialog callback, has
        // finished. The calling thread must have a Looper, because Handler rejects a null one.
        new Handler(Looper.myLooper()).post(new DelayShower(th));
    }

    
}
