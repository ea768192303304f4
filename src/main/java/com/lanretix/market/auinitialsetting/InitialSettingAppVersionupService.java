/*
 * Runs a silent update of the package named by DOWNLOAD_APP_PACKAGE_NAME as a chain of handler
 * messages. The chain checks permission, installer availability, whether an update is already
 * running, the base-class file and key checks or a version-check request, data saver, and a server
 * version check, then downloads and installs. Each step either sends the next message or ends the
 * run with sendResult, which broadcasts a numeric Result code under INTENT_ACTION and releases the
 * wake lock that start acquired. The download listener creates and initializes the installer,
 * whose ready callback posts startUpdate, and the update callback reports FINISH_INSTALL. The
 * static mIsProcessingUpdate and sUpdateResult are shared by every instance in the process, so a
 * run that finds an update in progress polls them instead of downloading again.
 */
package com.lanretix.market.auinitialsetting;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanretix.market.R;
import com.lanretix.market.activity.ActivityDataSaverEnable;
import com.lanretix.market.activity.ActivityPermissionCheckOutside;
import com.lanretix.market.data.DataManager;
import com.lanretix.market.device.ApkInstaller;
import com.lanretix.market.device.ApkInstallerObserver;
import com.lanretix.market.device.KddiInstaller;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.InstallerDisabledException;
import com.lanretix.market.logic.LogicCallback;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.logic.LogicType;
import com.lanretix.market.logic.telegram.TelegramInitialSettingVersionCheck;
import com.lanretix.market.service.ApkDownloadTask;
import com.lanretix.market.service.ApkFile;
import com.lanretix.market.service.DataSaverEnableDialogFinishReceiver;
import com.lanretix.market.service.DownloadHelper;
import com.lanretix.market.util.DataSaverUtil;
import com.lanretix.market.util.GrantPermissionResultReceiver;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.SelfPermissionChecker;

import java.io.File;
import java.util.HashMap;

/**
 * Within one instance mStatus moves from INIT to DOWNLOADING, DOWNLOADED, INSTALLING and
 * INSTALLED. While it is still INIT, sendResult leaves the static flag and result alone, so a
 * failure before a download begins never ends another instance's wait.
 */
public class InitialSettingAppVersionupService extends AuInitialSettingService {
    /** ログ出力タグ名 */
    private static final String TAG = InitialSettingAppVersionupService.class.getSimpleName();
    /** パッケージ名 */
    private static final String DOWNLOAD_APP_PACKAGE_NAME = "com.lanretix.android.auinitialsetting";
    /** インストール結果取得遅延時間 */
    private static final int INSTALL_RESULT_DELAY = 1000;
    /** ステータス */
    /** 初期状態 */
    private static final int INIT            = -1;
    /** ダウンロード完了 */
    private static final int DOWNLOADED      = 1;
    /** インストール＆アップデート完了 */
    private static final int INSTALLED       = 2;
    /** ダウンロード中 */
    private static final int DOWNLOADING     = 3;
    /** インストール＆アップデート中 */
    private static final int INSTALLING      = 4;
    /** パーミッションチェック */
    private static final int MSG_CHECK_PERMISSION          = 10;
    /** インストーラ使用可否チェック */
    private static final int MSG_CHECK_INSTALLER_ENABLED   = 20;
    /** 更新処理中フラグ確認 */
    private static final int MSG_CHECK_PROCESSING_UPDATE   = 30;
    /** KSLファイル有無チェック */
    private static final int MSG_CHECK_KSLFILE             = 40;
    /** データセーバーON確認 */
    private static final int MSG_CHECK_DATASAVER           = 50;
    /** au初期設定アプリの最新バージョン確認 */
    private static final int MSG_CHECK_INITIALSETTING_VERSION = 60;
    /** 更新実行 */
    private static final int MSG_PROCESSING_UPDATE            = 70;
    /** バージョンチェック通信 */
    private static final int MSG_REQUEST_CHECKVERSION         = 80;

    /** Broadcast ACTION */
    private static final String INTENT_ACTION = "com.lanretix.market.auinitialsetting.auinitialsettingversionup.state";
    /** au初期設定アプリからintentで送られていたバージョンコードID */
    private static final String KEY_APP_VERSION_CODE = "KEY_APP_VERSION_CODE";
    /** au初期設定アプリのアップデート状態 */
    private static final String MARKET_INITIALSETTING_APP_DOWNLOAD_STATE = "MARKET_INITIALSETTING_APP_DOWNLOAD_STATE";
    /** 次のサービスに渡すパッケージ名 */
    private final static String KEY_INITIALSETTING_PACKAGE = "KEY_INITIALSETTING_PACKAGE";
    /** 待機スリープ時間*/
    private static final int SLEEP_TIME = 300;
    /** 一定時間(5分間)更新待ちに時間がかかった場合はエラーとする */
    private static final int TIMEUP_SLEEP_TIME = 1000 * 60 * 5;
    /** アップデート処理中フラグ */
    private static volatile boolean mIsProcessingUpdate = false;
    /** アップデート処理の結果 */
    private static volatile Result sUpdateResult = null;
    /** インストーラ */
    private ApkInstaller mInstaller;
    /** ダウンロードしたapkファイル名 */
    private String mFileName = null;
    /** ステータス */
    private int mStatus = INIT;

    /** パーミッションチェックレシーバー */
    GrantPermissionResultReceiver mReceiver = null;
    /** データセーバー有効化ダイアログ終了レシーバー */
    DataSaverEnableDialogFinishReceiver mDatasaverReceiver = null;

    /**
     * wakeLock定義
     */
    public static PowerManager.WakeLock wl = null;

    /**
     * au初期設定アプリのバージョンアップ情報
     */
    private class VersionUpInfo {
        /**
         * Filled from the KEY_URL, KEY_DT and KEY_APPLICATION_ID values of the version-check
         * response, and carried in Message.obj to the MSG_PROCESSING_UPDATE step.
         */
        private String url;
        private String dt;
        private String appId;

        public VersionUpInfo(String url, String dt, String appId) {
            this.url = url;
            this.dt = dt;
            this.appId = appId;
        }

        private String getUrl() {
            return this.url;
        }

        private String getDt() {
            return this.dt;
        }

        public String getAppId() {
            return this.appId;
        }
    }

    /**
     * Bound to the looper of the thread that constructs the service, and every check step runs
     * here. Callbacks that arrive on other threads rejoin the chain by sending a message or
     * posting a Runnable instead of calling a step directly.
     */
    private Handler mHandler = new Handler(Looper.myLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg == null) {
                return false;
            }

            switch (msg.what) {
                case MSG_CHECK_PERMISSION:
                    checkPermission();
                    break;
                case MSG_CHECK_INSTALLER_ENABLED:
                    checkInstaller();
                    break;
                case MSG_CHECK_PROCESSING_UPDATE:
                    checkProcessingUpdate();
                    break;
                case MSG_CHECK_KSLFILE:
                    checkKsl();
                    break;
                case MSG_CHECK_DATASAVER:
                    checkDataSaver();
                    break;
                case MSG_CHECK_INITIALSETTING_VERSION:
                    checkInitialSettingVersion();
                    break;
                case MSG_PROCESSING_UPDATE:
                    // Only checkInitialSettingVersion sends this message, and it always puts a
                    // VersionUpInfo in obj, so the cast holds.
                    VersionUpInfo versionUpInfo = (VersionUpInfo) msg.obj;
                    startVersionup(versionUpInfo.getUrl(), versionUpInfo.getDt(), versionUpInfo.getAppId());
                    break;
                case MSG_REQUEST_CHECKVERSION:
                    requestCheckVersion();
                    break;
                default:
                    break;
            }

            // Returning false lets the Handler's own handleMessage run as well; this Handler is
            // not subclassed, so that call does nothing.
            return false;
        }
    });

    /** ApkDownloadTaskからのイベントリスナ */
    private ApkDownloadTask.EventListener taskListener = new ApkDownloadTask.EventListener() {
        @Override
        public void onDownloaded(ApkDownloadTask task) {
            // Only an APK result moves on. The installer is created and initialized only when none
            // exists yet, and it is its onReady callback, not this method, that starts the update.
            if (task.isApk()) {
                mStatus = DOWNLOADED;
                if (mInstaller == null) {
                    mInstaller = new KddiInstaller();
                    mInstaller.setListener(mInstallerListener);
                    try {
                        // mStatus is set to DOWNLOADED before init, so a ready callback raised
                        // during init already passes the check in onReady.
                        mInstaller.init(getApplicationContext(), mStatusListener);
                    } catch (Exception e) {
                        // init失敗：ダウンロード失敗とし、インストール中フラグを戻す
                        sendResult(Result.FAILED_DOWNLOAD);
                    }
                }
            } else {
                // apk以外：ダウンロード失敗とし、インストール中フラグを戻す
                sendResult(Result.FAILED_DOWNLOAD);
            }
        }

        @Override
        public void onProgress(ApkDownloadTask task, int progress) {
            // 特に処理なし
        }

        @Override
        public void onError(ApkDownloadTask task, Exception e, boolean isRevert) {
            // エラー時：ダウンロード失敗とし、インストール中フラグを戻す
            sendResult(Result.FAILED_DOWNLOAD);
        }

        @Override
        public void onCanceled(ApkDownloadTask task, boolean isRevert) {
            // 中止時：ダウンロード失敗とし、インストール中フラグを戻す

            sendResult(Result.FAILED_DOWNLOAD);
        }
    };

    /** インストーラからのインストールステータスリスナ */
    private ApkInstaller.StatusListener mStatusListener = new ApkInstaller.StatusListener() {
        @Override
        public void onReady() {
            // Acts only after a finished download; once startUpdate sets INSTALLING, later ready
            // notices are ignored here.
            if (mStatus == DOWNLOADED) {

                // Handlerのスレッドで処理する
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        startUpdate(mFileName);
                    }
                });
            }
        }

        @Override
        public void onUnready() {
            // 特に処理なし
        }
    };

    /** インストーラからのインストール結果リスナ */
    private ApkInstallerObserver mInstallerListener = new ApkInstallerObserver() {
        @Override
        public void onInstallResult(int resultCode, String packageName) {
            // 特に処理なし
        }

        @Override
        public void onUninstallResult(int resultCode, String packageName) {
            // 特に処理なし
        }

        // Any update result is treated as success; resultCode is not inspected. FINISH_INSTALL is sent
        // 1000 ms later on a handler bound to the calling thread's looper.
        @Override
        public void onUpdateResult(int resultCode, String packageName) {
            // mStatus is already past INIT here, so the delayed sendResult stores FINISH_INSTALL
            // in sUpdateResult and clears mIsProcessingUpdate, which a waiting instance then
            // reads.
            mStatus = INSTALLED;
            Handler handler = new Handler(Looper.myLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendResult(Result.FINISH_INSTALL);
                }
            }, INSTALL_RESULT_DELAY);
        }

        @Override
        public void onError(String packageName, AppException e) {
            // エラー時：ダウンロード失敗とし、インストール中フラグを戻す
            sendResult(Result.FAILED_DOWNLOAD);
        }
    };

    /**
     * パーミッションチェックレシーバコールバック
     */
    private GrantPermissionResultReceiver.GrantCallback mPermissionGrantCallback = new GrantPermissionResultReceiver.GrantCallback() {
        @Override
        public void onResult(boolean granted) {
            // パーミッションチェック結果によって呼び出されるコールバックメソッド
            if (granted) {
                // パーミッションチェック成功時処理
                mHandler.sendEmptyMessage(MSG_CHECK_INSTALLER_ENABLED);
            } else {
                // パーミッションチェック失敗時処理
                sendResult(Result.ERROR_PERMISSION);
            }
            // パーミッションチェックレシーバの解除
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mReceiver);
        }
    };

    /**
     * データセーバー有効化ダイアログ終了レシーバコールバック
     */
    private DataSaverEnableDialogFinishReceiver.DataSaverEnableDialogCallback mDataSaverDialogCallback = new DataSaverEnableDialogFinishReceiver.DataSaverEnableDialogCallback() {
        @Override
        public void onResult(HashMap param) {
            // データセーバー有効化のダイアログ表示結果によって呼び出されるコールバックメソッド
            sendResult(Result.ERROR_NETWORK);
            // データセーバー有効化ダイアログ終了レシーバの解除
            LocalBroadcastManager.getInstance(getApplicationContext())
                    .unregisterReceiver(mDatasaverReceiver);
        }
    };

    @Override
    public void start() {
        // WakeLockON
        acquireWakeLock(this);
        // Stored before the null-intent check, so the process id is recorded even when the run
        // fails at once.
        int PID = android.os.Process.myPid();
        DataManager.getInstance().setPId(PID);

        // mIntent comes from the base class and later supplies the version code. With no intent
        // the run ends with ERROR_UNKNOWN (9), and the wake lock just acquired is released.
        if (mIntent == null) {
            sendResult(Result.ERROR_UNKNOWN);
            return;
        }

        // Starts the message chain; each step either sends the next message or ends the run
        // through sendResult.
        mHandler.sendEmptyMessage(MSG_CHECK_PERMISSION);
    }

    /** パーミッションチェック */
    private void checkPermission() {
        // When permission is not granted, startGrantPermissionActivity either ends the run
        // (Android 10 and later) or waits for the permission screen's local broadcast.
        boolean isGranted = SelfPermissionChecker.backgroundCheck(getApplicationContext(), true, false, false);
        if (!isGranted) {
            // パーミッションチェック失敗時処理をコールする
            startGrantPermissionActivity();
        } else {
            // パーミッションチェック成功時処理をコールする
            mHandler.sendEmptyMessage(MSG_CHECK_INSTALLER_ENABLED);
        }
    }

    /** インストーラー使用可否判定 */
    private void checkInstaller() {
        // This fresh installer is used only to ask whether installing is available; the installer
        // that actually installs is created after the download in taskListener.
        KddiInstaller installer = new KddiInstaller();

        if (!installer.isEnabled(getApplicationContext())) {
            // インストーラー使用不可：インストーラーエラーとする
            sendResult(Result.ERROR_INSTALLER);
        } else {
            mHandler.sendEmptyMessage(MSG_CHECK_PROCESSING_UPDATE);
        }
    }

    /** 更新処理中の確認 */
    private void checkProcessingUpdate() {
        // mIsProcessingUpdate is static, so this check sees a download or install started by
        // another instance in the same process.
        if (mIsProcessingUpdate) {
            // 待機処理へ
            waitUpdate();
            return;
        }
        mHandler.sendEmptyMessage(MSG_CHECK_KSLFILE);
    }

    /** 待機処理 */
    private void waitUpdate() {
        // ダウンロード開始を通知する
        sendResultOnly(Result.START_DOWNLOAD);
        // Polling runs on its own thread, so the handler's looper is not blocked by the sleeps.
        // With SLEEP_TIME 300 and TIMEUP_SLEEP_TIME 300000, the loop sleeps at most 1000 times,
        // about five minutes, before timing out.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // タイムアウトの監視
                int sleepTime = 0;
                try {
                    while (mIsProcessingUpdate) {
                        // 一定時間経っても変化が無い場合はエラーとする
                        if (sleepTime >= TIMEUP_SLEEP_TIME) {
                            KLog.d(TAG, "自動アップデート待ちタイムアップ");
                            // This instance's mStatus is still INIT, so this sendResult leaves the
                            // shared flag set for the instance that owns the update.
                            sendResult(Result.FAILED_DOWNLOAD);
                            return;
                        }
                        Thread.sleep(SLEEP_TIME);
                        sleepTime += SLEEP_TIME;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    sendResult(Result.FAILED_DOWNLOAD);
                    return;
                }
                // インストール完了
                sendResult(sUpdateResult == Result.FINISH_INSTALL ? Result.FINISH_INSTALL : Result.FAILED_DOWNLOAD);
            }
        }).start();
    }

    /** KSLファイル有無チェック */
    private void checkKsl() {
        try {
            // Both base-class checks must pass to skip the version-check request. Otherwise
            // requestCheckVersion runs first, and its SUCCESS leads to the same data saver step.
            // Any exception ends the run with ERROR_UNKNOWN.
            if ((checkKslFile()) && (checkCpKeyAndCpSecret(this))) {
                mHandler.sendEmptyMessage(MSG_CHECK_DATASAVER);
            } else {
                mHandler.sendEmptyMessage(MSG_REQUEST_CHECKVERSION);
            }
        } catch (Exception e) {
            sendResult(Result.ERROR_UNKNOWN);
        }
    }

    /** バージョンチェック通信 */
    private void requestCheckVersion() {

        requestCheckVersion(new CheckVersionCallback() {
            @Override
            public void onPostCheckVersion(AuInitialSettingResult result, LogicParameter param) {
                // Here ERROR_VERSION is reported as ERROR_SERVER and any unlisted result as
                // ERROR_UNKNOWN, unlike the cancel path in checkInitialSettingVersion.
                switch (result) {
                    case SUCCESS:
                        mHandler.sendEmptyMessage(MSG_CHECK_DATASAVER);
                        break;
                    case ERROR_VERSION:
                        // サーバーエラーとして通知
                        sendResult(Result.ERROR_SERVER);
                        break;
                    case ERROR_NETWORK:
                        // 通信エラー
                        sendResult(Result.ERROR_NETWORK);
                        break;
                    case ERROR_SERVER:
                        // サーバーエラー
                        sendResult(Result.ERROR_SERVER);
                        break;
                    default:
                        // その他のエラー
                        sendResult(Result.ERROR_UNKNOWN);
                        break;
                }
            }
        });
    }

    /** データセーバーチェック */
    private void checkDataSaver() {
        // データセーバーチェック処理
        boolean checkResult = DataSaverUtil.isUsingDataSaverNotUsingWiFi(getApplicationContext());
        // A true result never reaches the version check, because datasaverEnable ends the run with
        // ERROR_NETWORK on both of its branches.
        if (checkResult) {
            datasaverEnable();
        } else {
            // 最新バージョンのau初期設定アプリかを確認する
            mHandler.sendEmptyMessage(MSG_CHECK_INITIALSETTING_VERSION);
        }
    }

    /** au初期設定アプリの最新バージョン確認 */
    private void checkInitialSettingVersion() {
        // Is -1 when the caller sent no KEY_APP_VERSION_CODE extra; the value goes to the server
        // request as the application version.
        int versionCode = mIntent.getIntExtra(KEY_APP_VERSION_CODE, -1);

        TelegramInitialSettingVersionCheck.LogicParameterInitialSettingVersionCheck param = new TelegramInitialSettingVersionCheck.LogicParameterInitialSettingVersionCheck();
        param.isSilentMode = true;
        param.setApplicationVersion(versionCode);
        param.setPackageName(DOWNLOAD_APP_PACKAGE_NAME);

        // The request is only queued here; mLogicManager.startQueue() below starts it, and one of
        // the two callbacks ends or continues the run.
        mLogicManager.setQueue(LogicType.INITIAL_SETTING_VERSION_CHECK, new LogicCallback() {
            @Override
            public void taskEndCallback(LogicType type, LogicParameter param) throws AppException {
                // 必須アップデートではない場合、最新バージョンとして通知する
                if (param == null) {
                    sendResult(Result.ERROR_SERVER);
                    return;
                }

                // Only a KEY_MUST response leads to a download; any other response ends the run
                // with LATEST_VERSION (1).
                boolean must = getBoolean(param, "KEY_MUST");
                if (must) {
                    String url = (String) param.get("KEY_URL");
                    String dt = (String) param.get("KEY_DT");
                    String appId = (String) param.get("KEY_APPLICATION_ID");

                    VersionUpInfo vup = new VersionUpInfo(url, dt, appId);

                    // The download is started through the handler rather than here, so
                    // startVersionup runs on the handler's looper thread like the other steps.
                    Message message = Message.obtain();
                    message.what = MSG_PROCESSING_UPDATE;
                    message.obj = vup;

                    mHandler.sendMessage(message);
                } else {
                    sendResult(Result.LATEST_VERSION);
                }
            }

            @Override
            public void taskCancelCallback(LogicType type, LogicParameter param) {
                // getTelegramErrorCode turns the cancelled task's parameters into a result;
                // anything other than the three listed cases is reported as ERROR_NETWORK.
                AuInitialSettingResult checkResult = getTelegramErrorCode(param);
                switch (checkResult) {
                    case ERROR_VERSION:
                        sendResult(Result.ERROR_VERSION);
                        break;
                    case ERROR_SERVER:
                        // サーバーエラー
                        sendResult(Result.ERROR_SERVER);
                        break;
                    case ERROR_NETWORK:
                        // 通信エラー
                        sendResult(Result.ERROR_NETWORK);
                        break;
                    default:
                        // その他のエラー
                        sendResult(Result.ERROR_NETWORK);
                        break;
                }

            }
        }, param);
        mLogicManager.startQueue();

    }

    /**
     * au初期アプリアプリのバージョンアップ開始命令
     *
     * @param apkUrl アプリアップデート時のUrl
     * @param dt     アプリアップデート時のDt
     * @param appId  アプリケーションID
     */
    private void startVersionup(String apkUrl, String dt, String appId) {
        // ダウンロード開始を通知する
        sendResultOnly(Result.START_DOWNLOAD);

        Context context = getApplicationContext();
        String savePath = new DownloadHelper(context).getSavePath();

        // An empty save path ends the run before mStatus leaves INIT, so the shared flag is left
        // unchanged.
        if (TextUtils.isEmpty(savePath)) {
            sendResult(Result.FAILED_DOWNLOAD);
            return;
        }

        context.getPackageManager();
        context.getPackageName();
        String appName = "";

        try {
            // taskListener receives the task's completion, error and cancel events; every failure
            // among them reports FAILED_DOWNLOAD.
            ApkDownloadTask task = new ApkDownloadTask(context,
                    DOWNLOAD_APP_PACKAGE_NAME, // ダウンロードするAPKのパッケージ名
                    appName, // API#Result のログ出力名
                    taskListener, // 終了後に呼び出されるリスナーをセットしておく。
                    appId,
                    context.getString(R.string.delivery_root_type_cdn),
                    dt);
            task.setSavePath(savePath);
            // mFileName is kept for startUpdate, which onReady calls once the installer is ready
            // after the download.
            mFileName = task.getFileName();
            //ファイルが存在した場合は事前に削除する
            File file = new File( savePath + "/" + mFileName );
            // A file left under the same name is removed, so the download writes a fresh copy.
            if (file.exists()) {
                file.delete();
            }

            task.setDownloadUrl(apkUrl);
            task.execute();
            // mStatus leaves INIT only after execute returns. sUpdateResult is cleared before the
            // flag is raised, so a waiting instance cannot read an earlier run's FINISH_INSTALL.
            mStatus = DOWNLOADING;

            // アップデート処理中フラグを有効にする
            sUpdateResult = null;
            mIsProcessingUpdate = true;

        } catch (Throwable throwable) {
            // An exception before execute completes leaves mStatus at INIT, so this report leaves
            // the shared flag as it was.
            sendResult(Result.FAILED_DOWNLOAD);
        }
    }

    /**
     * au初期設定アプリアプリのアップデートを開始する
     * 
     * @param apkName ダウンロードしたapkファイル名
     */
    public void startUpdate(String apkName) {
        // すでに処理中の場合は、本処理実行なし
        if (mStatus == INSTALLING) {
            // Guards against a second ready notice starting another updatePackage while one is
            // running.
            return;
        }

        // ファイル名に .apk をつける
        if (!apkName.endsWith(".apk")) {
            // For example, a task file name "app" becomes "app.apk", while a name that already
            // ends in ".apk" is kept.
            apkName += ".apk";
        }

        Context context = getApplicationContext();
        // Computed the same way as in startVersionup, and combined with the file name stored there
        // to locate the downloaded APK.
        String savePath = new DownloadHelper(context).getSavePath();

        // アップデートに必要な情報
        final ApkFile info = new ApkFile(savePath, apkName); // APKファイル情報

        mInstaller.setInstallLocationSetting(3);

        // インストーラー使用可否判定
        if (!mInstaller.isEnabled(context)) {
            // インストーラー使用不可：インストーラーエラーとする
            sendResult(Result.ERROR_INSTALLER);
            return;
        }

        try {
            // mInstaller is non-null here, because onReady, which posts this call, comes only from
            // the installer created in onDownloaded.
            mInstaller.updatePackage(DOWNLOAD_APP_PACKAGE_NAME, info, false);
            // INSTALLING is set only after updatePackage returns, and it blocks repeated calls at
            // the top of this method. The outcome arrives through onUpdateResult or onError.
            mStatus = INSTALLING;
        } catch (InstallerDisabledException ignore) {
            // An InstallerDisabledException is reported as FAILED_DOWNLOAD, not ERROR_INSTALLER.
            sendResult(Result.FAILED_DOWNLOAD);
        }
    }

    /** エラー発生時のbundle作成 */
    private static Bundle createErrorResult(Result result) {
        // Used for every result, not only errors; the bundle holds just the numeric code. For
        // example, FINISH_INSTALL puts 4 under MARKET_INITIALSETTING_APP_DOWNLOAD_STATE.
        Bundle bundle = new Bundle();
        bundle.putInt(MARKET_INITIALSETTING_APP_DOWNLOAD_STATE, result.getResult());
        return bundle;
    }

    /** Broadcast返信（プロセス中フラグを折る） */
    private void sendResult(Result result) {
        Bundle bundle = createErrorResult(result);
        // Only an instance that has begun a download owns the shared state. An instance still at
        // INIT, such as one waiting in waitUpdate, must not clear the flag for the owner.
        if (mStatus != INIT) {
            sUpdateResult = result;
            mIsProcessingUpdate = false;
        }
        sendResult(INTENT_ACTION, bundle);

        // Releases one hold on the reference-counted wake lock taken in start.
        releaseWakeLock();
    }

    /** Broadcast返信 */
    private void sendResultOnly(Result result) {
        // Neither releases the wake lock nor changes the shared flag, because the run continues
        // after this progress notice; used for START_DOWNLOAD.
        Bundle bundle = createErrorResult(result);
        sendResultOnly(INTENT_ACTION, bundle);
    }

    /** インテントでPermission設定画面起動 */
    private void startGrantPermissionActivity() {
        // From Android 10 (Q) on, no permission screen is started from here:
        // ActivityPermissionCheckOutside is only notified, and the run ends at once with
        // ERROR_PERMISSION.
        if (Build.VERSION_CODES.Q <= Build.VERSION.SDK_INT) {
            // Android10以上の場合、外部にて設定起動
            ActivityPermissionCheckOutside.notifyNotGrantedPermission(getApplicationContext());
            sendResult(Result.ERROR_PERMISSION);
        } else {
            // パーミッションチェックの実行者に結果を伝えるためのブロードキャストレシーバ登録
            setPermissionLocalBroadcastReceiver();
            // The receiver is registered before the activity starts, so the activity's result
            // broadcast is not missed.
            startActivity(ActivityPermissionCheckOutside.createIntent(getApplicationContext(), 1));
        }
    }

    /**
     * パーミッションチェック用LocalBroadcastレシーバーのセット登録
     */
    private void setPermissionLocalBroadcastReceiver() {
        // Only local broadcasts with the action GRANT_PERMISSION_FILTER reach this receiver, and
        // mPermissionGrantCallback unregisters it after one result.
        IntentFilter filter = new IntentFilter("GRANT_PERMISSION_FILTER");
        mReceiver = new GrantPermissionResultReceiver();
        mReceiver.setCallback(mPermissionGrantCallback);
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mReceiver, filter);
    }

    /** データセーバーのアクティビティがあるバージョンの場合、アクティビティを起動 */
    private void datasaverEnable() {
        // Both branches end the run with ERROR_NETWORK: at once on Android 10 and later, or after
        // the data saver activity reports back on older versions.
        if (Build.VERSION_CODES.Q <= Build.VERSION.SDK_INT) {
            // データセーバー有効時はエラー発生であることを通知する
            sendResult(Result.ERROR_NETWORK);
            // ダイアログ表示
            DataSaverUtil.notifyDataSaverEnable(getApplicationContext());
        } else {
            // データセーバー有効化ダイアログ終了レシーバの登録
            setDatasaverEnableBroadcastReceiver();
            // データセーバー有効化アクティビティの呼び出し
            startActivity(ActivityDataSaverEnable.createIntent(getApplicationContext(), true
                    , "DATA_SAVER_FILTER_INITIAL_SETTING_VERSIONUP"
                    , mPackageName, mClassName));
        }
    }

    /** データセーバー有効化ダイアログ終了レシーバの登録 */
    private void setDatasaverEnableBroadcastReceiver() {
        // データセーバー有効化ダイアログ終了のLocalBroadcastの受信登録
        IntentFilter filter = new IntentFilter("DATA_SAVER_FILTER_INITIAL_SETTING_VERSIONUP");
        // The action matches the string that datasaverEnable passes to ActivityDataSaverEnable,
        // and mDataSaverDialogCallback unregisters this receiver after one result.
        mDatasaverReceiver = new DataSaverEnableDialogFinishReceiver();
        mDatasaverReceiver.setCallback(mDataSaverDialogCallback);
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mDatasaverReceiver, filter);
    }

    /** WakeLock ON */
    public static synchronized void acquireWakeLock(Context context) {
        KLog.funcIn(TAG, "acquireWakeLock");
        PowerManager manager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Without a PowerManager the run continues with no lock taken.
        if (manager == null) {
            KLog.funcIn(TAG, "acquireWakeLock");
            return;
        }
        // One static lock is shared by all instances. A WakeLock is reference-counted by default,
        // so each start adds a hold on the same lock.
        if (wl == null) {
            wl = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    InitialSettingAppVersionupService.class.getSimpleName());
        }
        wl.acquire();
        KLog.funcIn(TAG, "acquireWakeLock");
    }

    /** WakeLock OFF */
    public static synchronized void releaseWakeLock() {
        if (wl != null) {
            // For example, when two runs acquire, the count is 2. The first release leaves the
            // lock held and wl kept; the second drops it, and wl is nulled so the next acquire
            // creates a new lock.
            wl.release();
            if (!wl.isHeld()) {
                wl = null;
            }
            KLog.d(TAG, "Wake Lock OFF!!");
        }
    }

    @Override
    public void onDestroy() {
        // Only the instance that began a download clears the flag, letting a waiting instance stop
        // polling; sUpdateResult is not set here, so such a waiter reports FAILED_DOWNLOAD unless
        // a result was stored earlier.
        if (mStatus != INIT) {
            mIsProcessingUpdate = false;
        }
        super.onDestroy();
    }

    /** au初期設定アプリに本処理が多重起動した旨を通知 */
    public static void sendMultiStartState(Context context, String startPackage, String startClass) {
        KLog.d(TAG, "au初期設定アプリサイレントアップデートステータス通知 " +
                "多重起動エラー");
        // Independent of the check chain: it takes no wake lock and sends ERROR_DUPLICATE (11)
        // directly through context.sendBroadcast.
        Intent intent = new Intent(INTENT_ACTION);
        intent.putExtra(MARKET_INITIALSETTING_APP_DOWNLOAD_STATE, Result.ERROR_DUPLICATE.getResult());

        // With both names present, the broadcast goes explicitly to that component; if either name
        // is empty, it goes out by action alone.
        if (!TextUtils.isEmpty(startPackage) && !TextUtils.isEmpty(startClass)) {
            intent.setClassName(startPackage, startClass);
        }

        context.sendBroadcast(intent);
    }

    /**
     * These codes are what receivers read under MARKET_INITIALSETTING_APP_DOWNLOAD_STATE.
     * START_DOWNLOAD goes out through sendResultOnly, ERROR_DUPLICATE through sendMultiStartState,
     * and every other code through sendResult.
     */
    private enum Result {
        /** au初期設定アプリのバージョンが最新だった場合のエラー */
        LATEST_VERSION(1),
        /** ダウンロード開始 */
        START_DOWNLOAD(2),
        /** ダウンロード失敗 */
        FAILED_DOWNLOAD(3),
        /** インストール完了 */
        FINISH_INSTALL(4),
        /** バージョンエラー */
        ERROR_VERSION(5),
        /** 通信エラー */
        ERROR_NETWORK(6),
        /** サーバーエラー */
        ERROR_SERVER(7),
        /** パッケージインストーラーエラー */
        ERROR_INSTALLER(8),
        /** 不明のエラー */
        ERROR_UNKNOWN(9),
        /** パーミッション未許可 */
        ERROR_PERMISSION(10),
        /** 多重起動エラー */
        ERROR_DUPLICATE(11);
        private int result;

        private Result(int result) {
            this.result = result;
        }

        private int getResult() {
            return result;
        }
    }
}
