/*
 * Runs a background self-update of the market app for one or more calling apps and broadcasts the
 * outcome to each of them. onCreate takes a wake lock and starts a chain of handler messages:
 * permission check, environment check, an optional data saver step, the server version check, the
 * download and the install. Each step either posts the next one or ends the run through one of the
 * finish paths. Callers are collected from start intents into the static map mReturnAppInfoMap,
 * which the status broadcasts iterate and finishService clears. The shared DataManager auto-update
 * flag marks a running download, so a later run waits for it instead of downloading again.
 */
package com.lanretix.market.easysetting;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanretix.market.ExternalCooperation.OutSideCooperationService;
import com.lanretix.market.activity.ActivityDataSaverEnable;
import com.lanretix.market.activity.ActivityPermissionCheckOutside;
import com.lanretix.market.activity.ActivitySelfVersionUp;
import com.lanretix.market.data.AppNightTimeDlManager;
import com.lanretix.market.data.DataManager;
import com.lanretix.market.device.ApkInstaller;
import com.lanretix.market.device.ApkInstallerObserver;
import com.lanretix.market.device.KddiInstaller;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.InstallerDisabledException;
import com.lanretix.market.logic.LogicCallback;
import com.lanretix.market.logic.LogicManager;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.logic.LogicType;
import com.lanretix.market.service.ApkDownloadTask;
import com.lanretix.market.service.ApkFile;
import com.lanretix.market.service.CheckUpdateReceiver;
import com.lanretix.market.service.DataSaverEnableDialogFinishReceiver;
import com.lanretix.market.service.DownloadHelper;
import com.lanretix.market.util.ApiDifferencesUtil;
import com.lanretix.market.util.DataSaverUtil;
import com.lanretix.market.util.GrantPermissionResultReceiver;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.KSLUtil;
import com.lanretix.market.util.SelfPermissionChecker;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**********************************************************
 * 　　　　　　　　　　かんたん設定　Marketアップデートサービス
 **********************************************************/
public class EasySettingMarketVersionupService extends OutSideCooperationService {

    /**
     * Broadcast action for every status intent sent to callers. The status goes under KEY, and
     * only the permission-denied case adds a value under KEY_PERMISSION.
     */
    public static final String ACTION = "com.lanretix.market.easysetting.aumarketversionup.state";
    public static final String KEY = "MARKET_APP_DOWNLOAD_STATE";
    public static final String KEY_PERMISSION = "MARKET_APP_PERMISSION_STATE";
    protected static final String TAG = "EasySettingMarketVersionupService";

    /**
     * Poll interval in ms while waiting for an update already in progress. With TIMEUP_SLEEP_TIME
     * at 300000 ms, the wait gives up after 1000 polls, which is five minutes.
     */
    private static final int SLEEP_TIME = 300;
    private static final int TIMEUP_SLEEP_TIME = 5 * 60 * 1000;

    /**
     * Handler message codes. Each one makes mHandler run one step of the update chain.
     */
    private static final int MSG_ENVIRONMENT_CHECK = 0;
    private static final int MSG_CHECK_VERSION = 10;
    private static final int MSG_START_VERSION = 20;
    private static final int MSG_PERMISSION_CHECK = 30;
    private static final int MSG_DATA_SAVER_ENABLE = 40;

    /**
     * Internal progress values kept in mStatus, moving from INIT to DOWNLOADING, DOWNLOADED,
     * INSTALLING and INSTALLED. They share numbers with the broadcast codes below, so
     * endDownloadProcessing(INSTALLED) reaches callers as 2, the same value as RESULT_OK.
     */
    private static final int INIT = -1;
    private static final int DOWNLOADED = 1;
    private static final int INSTALLED = 2;
    private static final int DOWNLOADING = 3;
    private static final int INSTALLING = 4;
    private static final int ALREADY_NEW_VERSION = 1; ///< A new version has already been installed. 新Version Apkが既にインストール済み
    private static final int START_MARKET_APP_DOWNLOAD = 3; ///< Marketアプリのダウンロード実施開始
    private static final int RESULT_OK = 2; ///< Marketアプリのインストール準備が完了（データのダウンロードに成功）
    public static final int ERROR_MARKET_APP_DOWNLOAD = 4; ///< Marketアプリのダウンロード（データのダウンロードに失敗）
    public static final int DENIED_PERMISSION = 1; ///< if Denied Permission

    private LogicManager mLogicManager = null;
    private ApkInstaller mInstaller;

    /**
     * Download URL and the extra value handed to ApkDownloadTask. checkVersion sets both from the
     * version check response, and startVersionup reads them.
     */
    private String mVersionupUrl = null;
    private String mDt = null;
    /**
     * Name of the file saved by ApkDownloadTask, kept so the install step can find it. startUpdate
     * appends .apk if the name lacks it.
     */
    private String mFileName = null;
    /**
     * onReady starts an install only when this is DOWNLOADED, and startUpdate returns early when
     * it is INSTALLING.
     */
    private int mStatus = INIT;

    /**
     * Static so releaseWakeLock can be called without an instance. It is acquired in onCreate and
     * released by the finish paths.
     */
    private static PowerManager.WakeLock wakeLock = null;
    /**
     * These local receivers are registered only before Q, while the permission or data saver
     * activity is shown. onDestroy unregisters any that are still set.
     */
    GrantPermissionResultReceiver mReceiver = null;
    DataSaverEnableDialogFinishReceiver mDatasaverReceiver = null;
    /**
     * Callers to notify, keyed by class name with the package name as value, so a second start
     * with the same class name replaces the first entry. Static so the static send helpers can
     * reach it; it is null between runs.
     */
    private static ConcurrentHashMap<String, String> mReturnAppInfoMap = null;// 複数呼び出し極力対応

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only by start intents.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        final int pid = android.os.Process.myPid();
        DataManager.getInstance().setPId(pid);

        this.mLogicManager = new LogicManager();
        this.mLogicManager.initialize(this.getApplicationContext());

        KLog.beginProcess("かんたん設定Marketアップデート処理", null);
        // The wake lock stays held until endDownloadProcessing or one of the other finish paths
        // releases it.
        acquireWakeLock(this.getApplicationContext());
        // The chain begins with the permission check, and each later step posts its successor to
        // this same handler.
        mHandler.sendEmptyMessage(MSG_PERMISSION_CHECK);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start intent adds its caller to the return map. START_NOT_STICKY means the system
        // does not recreate the service after it is killed, so an interrupted run sends no further
        // status.
        this.initReturnInfo(intent);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receivers' own callbacks also unregister them. This covers a service destroyed while
        // a dialog was still pending.
        if (mReceiver != null) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mReceiver);
        }
        if (mDatasaverReceiver != null) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mDatasaverReceiver);
        }
    }

    /**
     * Intent 生成.<br>
     *
     * @param context
     * @param mReturnAppPackageName Marketアプリアップデート完了後に通知を受け取るアプリのパッケージ名を設定する
     * @param mReturnAppClsName     Marketアプリアップデート完了後に通知を受け取るアプリのクラス名を設定する
     */
    public static Intent createIntent(Context context, String mReturnAppPackageName, String mReturnAppClsName) {

        // addReturnInfo reads these two extras. If either one is empty, the caller is stored with
        // an empty package name and an empty class name.
        Intent intent = new Intent(context, EasySettingMarketVersionupService.class);
        intent.putExtra("KEY_PACKAGE", mReturnAppPackageName);
        intent.putExtra("KEY_CLASS_NAME", mReturnAppClsName);

        return intent;
    }

    /**
     * ダウンロード状態通知サービスにインテントを送信する
     *
     * @param state MarketアプリダウンロードStatus
     */
    private void sendDownloadState(int state) {

        // Sends one broadcast per registered caller and logs the state name each time. With an
        // empty map, nothing is sent.
        KLog.beginProcess("Marketサイレントアップデートステータス通知", "state = " + state);
        for (Map.Entry<String, String> map : mReturnAppInfoMap.entrySet()) {

            switch (state) {
                case ALREADY_NEW_VERSION: {
                    KLog.d(TAG, "通知ステータス名:ALREADY_NEW_VERSION ");
                    break;
                }
                case START_MARKET_APP_DOWNLOAD: {
                    KLog.d(TAG, "通知ステータス名:START_MARKET_APP_DOWNLOAD");
                    break;
                }
                case RESULT_OK: {
                    KLog.d(TAG, "通知ステータス名:RESULT_OK");
                    break;
                }
                case ERROR_MARKET_APP_DOWNLOAD: {
                    KLog.d(TAG, "通知ステータス名:ERROR_MARKET_APP_DOWNLOAD");
                    break;
                }
                default: {
                    KLog.d(TAG, "通知ステータス名:unknown");
                }
            }

            Intent toIntent = new Intent(ACTION);
            toIntent.putExtra(KEY, state);

            // The map value is the package and the key is the class, matching how addReturnInfo
            // stores them.
            this.setReturnInfo(toIntent, map.getValue(), map.getKey());
            this.sendBroadcast(toIntent);
        }
        KLog.endProcess("Marketサイレントアップデートステータス通知", "state = " + state);
    }

    /**
     * アップデート終了に伴う終了処理
     *
     * @param state アップデートステータス
     */
    private void endDownloadProcessing(int state) {
        // The broadcasts must go out before finishService, because it clears the return map that
        // sendDownloadState iterates. After that the wake lock is dropped and the service stops.
        sendDownloadState(state);
        KLog.endProcess("かんたん設定Marketアップデート処理", null);
        releaseWakeLock();
        finishService();
    }

    /**
     * 権限許可に伴う終了処理
     *
     * ServicecreateIntent実行以降かつServiceインテントを受け取ったあとに実行すること
     */
    private void sendPermissionStateService() {
        // Ends the run with the permission-denied status instead of a plain download state. It is
        // reached directly on Q and later, and after the user refuses on older versions.
        sendPermissionState(this);
        releaseWakeLock();
        finishService();
    }

    private void sendDataSaverEnableStateService() {
        // Reports ERROR_MARKET_APP_DOWNLOAD, value 4, to every caller when data saver blocks the
        // download, then releases the wake lock and stops like the other finish paths.
        sendDataSaverState(this);
        releaseWakeLock();
        finishService();
    }

    /**
     * 権限許可状態をビューアーアプリに通知する
     *
     * @param context
     */
    public static void sendPermissionState(Context context) {
        // Each broadcast carries KEY = 4 and KEY_PERMISSION = 1. The method is static so other
        // classes can report a denial with only a Context.
        final int errorState = ERROR_MARKET_APP_DOWNLOAD;
        final int permissionDinied = DENIED_PERMISSION;

        // Returns without sending when no run is active or no caller is registered.
        if (mReturnAppInfoMap == null || mReturnAppInfoMap.isEmpty()){
            return;
        }
        for (Map.Entry<String, String> map : mReturnAppInfoMap.entrySet()) {

            Intent toIntent = new Intent(ACTION);
            toIntent.putExtra(KEY, errorState);
            toIntent.putExtra(KEY_PERMISSION, permissionDinied);
            KLog.d(TAG, "Marketサイレントアップデートステータス通知 " + KEY + " : " + errorState + ", " + KEY_PERMISSION + " : " + permissionDinied);
            setReturnInfo(toIntent, map.getValue(), map.getKey());
            context.sendBroadcast(toIntent);
        }
    }

    /**
     * データセーバー有効ステータスをビューアーアプリに通知する
     *
     * @param context
     */
    public static void sendDataSaverState(Context context) {

        // Unlike sendPermissionState, this adds no KEY_PERMISSION extra, so callers see only state
        // 4.
        final int errorState = ERROR_MARKET_APP_DOWNLOAD;

        for (Map.Entry<String, String> map : mReturnAppInfoMap.entrySet()) {

            Intent toIntent = new Intent(ACTION);
            toIntent.putExtra(KEY, errorState);
            KLog.d(TAG, "Marketサイレントアップデートステータス通知 " + KEY + " : " + errorState);
            setReturnInfo(toIntent, map.getValue(), map.getKey());
            context.sendBroadcast(toIntent);
        }
    }

    /**
     * エラーステータスを返却先アプリに通知する
     *
     * @param context
     * @param packageName 発行元アプリのパッケージ名
     * @param clsName     返却先のクラス名
     */
    public static void sendAppErrorState(Context context, String packageName, String clsName) {

        // Notifies a single caller directly, without the return map. addReturnInfo uses this when
        // the map is null.
        final int errorState = ERROR_MARKET_APP_DOWNLOAD;
        Intent toIntent = new Intent(ACTION);
        toIntent.putExtra(KEY, errorState);
        KLog.d(TAG, "Marketサイレントアップデートステータス通知 " + KEY + " : " + errorState);
        setReturnInfo(toIntent, packageName, clsName);
        context.sendBroadcast(toIntent);

    }

    /**
     * アプリアップデート前環境チェック
     */
    public void environmentCheck() {
        // Both installer checks must pass before any network work. If either fails, the run ends
        // with state 4.
        if (!KddiInstaller.exists(this.getApplicationContext())) {
            endDownloadProcessing(ERROR_MARKET_APP_DOWNLOAD);
            return;
        }

        KddiInstaller installer = new KddiInstaller();
        if (!installer.isEnabled(this.getApplicationContext())) {
            endDownloadProcessing(ERROR_MARKET_APP_DOWNLOAD);
            return;
        }
        // The auto-update flag is still true while startVersionup's download runs. When it is set,
        // this run reports START and waits for that download instead of starting a second one.
        if (inAutoUpdate()) {
            sendDownloadState(START_MARKET_APP_DOWNLOAD);

            // The polling runs on a new thread so the handler's thread is not blocked. It loops
            // while DataManager reports the market download as running, sleeping 300 ms per pass.
            // After 1000 passes (300000 ms) it reports 4; once the flag clears, it reports
            // INSTALLED, which callers receive as 2.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        int timeout = 0;
                        while (isDownloaded()) {
                            if (timeout >= TIMEUP_SLEEP_TIME) {
                                KLog.d(TAG, "自動アップデート待ちタイムアップ");
                                endDownloadProcessing(ERROR_MARKET_APP_DOWNLOAD);
                                return;
                            }
                            Thread.sleep(SLEEP_TIME);
                            timeout += SLEEP_TIME;
                        }
                    } catch (InterruptedException e) {
                        // An interruption counts as a failure and ends the run with state 4.
                        e.printStackTrace();
                        endDownloadProcessing(ERROR_MARKET_APP_DOWNLOAD);
                        return;
                    }
                    endDownloadProcessing(INSTALLED);
                }
            }).start();
            return;
        }

        // The same wait as above, taken when ActivitySelfVersionUp reports an update in progress.
        // This loop also logs the total time waited on each pass.
        if (inUpdate()) {
            sendDownloadState(START_MARKET_APP_DOWNLOAD);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        int timeout = 0;
                        while (isDownloaded()) {
                            if (timeout >= TIMEUP_SLEEP_TIME) {
                                KLog.d(TAG, "アップデート待ちタイムアップ");
                                endDownloadProcessing(ERROR_MARKET_APP_DOWNLOAD);
                                return;
                            }
                            Thread.sleep(SLEEP_TIME);
                            timeout += SLEEP_TIME;

                            KLog.d(TAG, "total " + timeout + "msec Sleep");
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        endDownloadProcessing(ERROR_MARKET_APP_DOWNLOAD);
                        return;
                    }
                    endDownloadProcessing(INSTALLED);

                }
            }).start();
        } else {
            // With no update running, KSLUtil.checkKslFileRegenerate runs first. If it throws
            // IOException, the run ends with state 4 before the server is contacted.
            KSLUtil kslUtil = new KSLUtil(this.getApplicationContext());

            try {
                kslUtil.checkKslFileRegenerate();
            } catch (IOException e) {
                endDownloadProcessing(ERROR_MARKET_APP_DOWNLOAD);
                return;
            }

            // When data saver is on and WiFi is not in use, no download is attempted. The data
            // saver step runs instead of the version check and reports to callers.
            if (DataSaverUtil.isUsingDataSaverNotUsingWiFi(getApplicationContext())) {
                mHandler.sendEmptyMessage(MSG_DATA_SAVER_ENABLE);
                return;
            }
            mHandler.sendEmptyMessage(MSG_CHECK_VERSION);
        }
    }

    /**
     * Queues an UPDATE logic task and starts the queue. The result arrives in taskEndCallback;
     * taskCancelCallback ends the run with state 4.
     */
    private void requestCheckVersion() {

        KLog.beginProcess("CheckVersion2", null);
        LogicParameter parameter = new LogicParameter();
        parameter.isSilentMode = true;
        parameter.isBgDomain = true;
        this.mLogicManager.setQueue(LogicType.UPDATE, new LogicCallback() {
            @Override
            public void taskEndCallback(LogicType type, LogicParameter param) throws AppException {

                KLog.endProcess("CheckVersion2", null);
                KLog.beginProcess("Marketアプリバージョン確認", null);

                // 夜間DL期間を取得して保存
                String nightDlTerm = (String) param.get("KEY_NIGHTTIME_DL_TERM");
                AppNightTimeDlManager.getInstance().saveTarmInfo(getApplicationContext(), nightDlTerm);

                // 最新の自動アップデート（夜間DL）時間を取得して保存.
                String startTime = (String) param.get("KEY_START_NIGHTTIME_DL_TIME");
                String endTime = (String) param.get("KEY_END_NIGHTTIME_DL_TIME");
                AppNightTimeDlManager.getInstance().saveTemporaryDlTime(startTime, endTime);

                // checkVersion decides between starting the download and ending with
                // ALREADY_NEW_VERSION, value 1.
                checkVersion(param);
                KLog.endProcess("Marketアプリバージョン確認", null);
            }

            @Override
            public void taskCancelCallback(LogicType type, LogicParameter param) {
                KLog.endProcess("CheckVersion2", null);
                endDownloadProcessing(ERROR_MARKET_APP_DOWNLOAD);
            }
        }, parameter);
        this.mLogicManager.startQueue();
    }

    /**
     * バージョンをチェックする。<br/>
     *
     * @param response バージョンのアップデート判定結果を受け取るレスポンス
     */
    private void checkVersion(LogicParameter response) {

        // A missing key counts as false, so a response without either key ends the run as already
        // up to date.
        boolean isMust = getBoolean(response, "KEY_VERSIONUP_MUST");
        boolean isNeed = getBoolean(response, "KEY_VERSIONUP_NEED");

        if (isMust || isNeed) {// アップデートあり
            // Kept in fields because startVersionup runs later, from the handler.
            this.mVersionupUrl = (String) response.get("KEY_VERSIONUP_URL");
            this.mDt = (String) response.get("KEY_VERSIONUP_DT");
            mHandler.sendEmptyMessage(MSG_START_VERSION);
        } else {// アップデートなし
            endDownloadProcessing(ALREADY_NEW_VERSION);
        }
    }

    /**
     * アプリアップデートを開始する
     */
    private void startVersionup() {
        // Callers receive START (3) before the save path is checked, so a failure in this method
        // follows START with 4.
        sendDownloadState(START_MARKET_APP_DOWNLOAD);

        Context context = getApplicationContext();
        DownloadHelper dlHelper = new DownloadHelper(context);
        String savePath = dlHelper.getSavePath();

        // An empty save path leaves nowhere to write the APK. The run then ends with 4, before the
        // auto-update flag is set.
        if (TextUtils.isEmpty(savePath)) {
            endDownloadProcessing(ERROR_MARKET_APP_DOWNLOAD);
            return;
        }

        // Set before the download starts so that a second run sees inAutoUpdate as true and waits.
        // Each failure path below and in taskListener sets it back to false.
        DataManager.getInstance().setAutoUpdate(true);
        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();
        String appName;
        try {
            // The label of this app's own package is passed to the download task as its app name.
            appName = pm.getApplicationLabel(
                    ApiDifferencesUtil.changeGetApplicationInfo(pm, packageName, 0)).toString();
            ApkDownloadTask task = new ApkDownloadTask(context, packageName, appName,
                    taskListener, null, null, mDt);

            task.setSavePath(savePath);

            // The task's file name is saved in mFileName for the install step that follows
            // onReady.
            mFileName = task.getFileName();
            File checkFile = new File(savePath + "/" + mFileName);

            // Deletes any file already at the target path before the new download writes there.
            if (checkFile.exists()) {
                checkFile.delete();
            }

            task.setDownloadUrl(mVersionupUrl);
            // execute starts the download, and the results come back through taskListener.
            task.execute();

            mStatus = DOWNLOADING;
        } catch (PackageManager.NameNotFoundException e) {
            DataManager.getInstance().setAutoUpdate(false);
            endDownloadProcessing(ERROR_MARKET_APP_DOWNLOAD);
        } catch (Throwable e) {
            DataManager.getInstance().setAutoUpdate(false);
            endDownloadProcessing(ERROR_MARKET_APP_DOWNLOAD);
        }
    }

    /**
     * Marketアプリ自己アップデートに必要なPermissionをチェックし結果を送る
     */
    private void permissionCheck() {
        new SelfPermissionChecker();

        // If the background permission check fails, the grant step runs. Otherwise the chain
        // continues with the environment check.
        if (!SelfPermissionChecker.backgroundCheck(this.getApplicationContext(), true,
                false, false)) {
            // NG
            startGrantPermissionActivity();
        } else {
            // OK
            mHandler.sendEmptyMessage(MSG_ENVIRONMENT_CHECK);
        }

    }

    private void startGrantPermissionActivity() {
        // On Q and later, the permission activity is not started; a notification is posted and the
        // run ends at once with the permission-denied status. Earlier versions register the
        // receiver first, then open the activity, whose result comes back through
        // mPermissionGrantCallback.
        if (Build.VERSION_CODES.Q <= Build.VERSION.SDK_INT) {
            Context context = getApplicationContext();
            ActivityPermissionCheckOutside.notifyNotGrantedPermission(context);
            sendPermissionStateService();
        } else {
            setPermissionLocalBroadcastReceiver();
            startActivity(ActivityPermissionCheckOutside.createIntent(getApplicationContext(), 0));
        }
    }

    /**
     * パーミッション許可結果受信インテントフィルタ登録
     */
    private void setPermissionLocalBroadcastReceiver(){

        // Listens only for local broadcasts with the GRANT_PERMISSION_FILTER action and hands each
        // result to mPermissionGrantCallback.
        IntentFilter filter = new IntentFilter("GRANT_PERMISSION_FILTER");
        mReceiver = new GrantPermissionResultReceiver();
        mReceiver.setCallback(mPermissionGrantCallback);
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mReceiver,filter);
    }

    /**
     * パーミッション許可ダイアログinterface
     */
    private GrantPermissionResultReceiver.GrantCallback mPermissionGrantCallback
            = new GrantPermissionResultReceiver.GrantCallback() {

        @Override
        public void onResult(boolean result) {
            // A grant resumes the chain at the environment check, and a refusal ends the run with
            // the permission-denied status. Either way, the receiver then unregisters itself.
            if (result){
                mHandler.sendEmptyMessage(MSG_ENVIRONMENT_CHECK);
            }else{
                sendPermissionStateService();
            }
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mReceiver);
        }
    };

    private void datasaverEnable() {
        // On Q and later, the run ends first and a data saver notification is shown. Earlier
        // versions open the data saver activity with this filter and the caller's package and
        // class, then wait for its finish broadcast.
        if (Build.VERSION_CODES.Q <= Build.VERSION.SDK_INT) {
            sendDataSaverEnableStateService();
            DataSaverUtil.notifyDataSaverEnable(getApplicationContext());
        } else {
            setDatasaverEnableBroadcastReceiver();
            startActivity(ActivityDataSaverEnable.createIntent(getApplicationContext(), true,
                    "DATA_SAVER_FILTER_EASYSETTING",
                    mReturnAppPackageName, mReturnAppClsName));
        }
    }

    private void setDatasaverEnableBroadcastReceiver() {
        // The action must be the same string that datasaverEnable passes to
        // ActivityDataSaverEnable, or the finish broadcast is not received.
        IntentFilter filter = new IntentFilter("DATA_SAVER_FILTER_EASYSETTING");
        mDatasaverReceiver = new DataSaverEnableDialogFinishReceiver();
        mDatasaverReceiver.setCallback(mDataSaverDialogCallback);
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mDatasaverReceiver, filter);
    }

    private DataSaverEnableDialogFinishReceiver.DataSaverEnableDialogCallback mDataSaverDialogCallback
            = new DataSaverEnableDialogFinishReceiver.DataSaverEnableDialogCallback() {

        @Override
        public void onResult(HashMap param) {
            // Whatever the dialog returns, the run ends with state 4, and the param map is not
            // read.
            sendDataSaverEnableStateService();
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mDatasaverReceiver);
        }
    };

    /**
     * スレッドで処理は　あまり行わない
     * Handler は　UIスレッドで実行される
     */
    private Handler mHandler = new Handler(Looper.myLooper(), new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            if (msg == null) {
                return false;
            }

            switch (msg.what) {
                case MSG_ENVIRONMENT_CHECK:
                    KLog.d(TAG, "アップデート環境状態確認");
                    environmentCheck();
                    break;
                case MSG_CHECK_VERSION:
                    KLog.d(TAG, "アップデート確認");
                    requestCheckVersion();
                    break;
                case MSG_START_VERSION:
                    KLog.d(TAG, "アップデート開始");
                    startVersionup();
                    break;
                case MSG_PERMISSION_CHECK:
                    KLog.d(TAG, "パーミッション確認");
                    permissionCheck();
                    break;
                case MSG_DATA_SAVER_ENABLE:
                    KLog.d(TAG, "データセーバ有効");
                    datasaverEnable();
                    break;
                default:
                    break;
            }

            // Returning false lets Handler.handleMessage run as well, and a plain Handler does
            // nothing there.
            return false;
        }
    });

    /**
     * ダウンロード終了通知を受け取るリスナー
     */
    private ApkDownloadTask.EventListener taskListener = new ApkDownloadTask.EventListener() {
        @Override
        public void onProgress(ApkDownloadTask task, int percent) {
            // N/A
        }

        @Override
        public void onError(ApkDownloadTask task, Exception e, boolean isCanceled) {
            DataManager.getInstance().setAutoUpdate(false);
            endDownloadProcessing(ERROR_MARKET_APP_DOWNLOAD);
        }

        @Override
        public void onDownloaded(ApkDownloadTask task) {

            KLog.d(TAG, "File name" + task.getAppName());

            // A valid APK reports INSTALLED (2) to callers and finishes the run, then creates the
            // installer once. The installer's init reports readiness through mStatusListener,
            // which starts the install.
            if (task.isApk()) {
                mStatus = DOWNLOADED;
                endDownloadProcessing(INSTALLED);
                if (mInstaller == null) {
                    mInstaller = new KddiInstaller();
                    mInstaller.setListener(mInstallerListener);
                    try {
                        mInstaller.init(getApplicationContext(), mStatusListener);
                    } catch (Exception ae) {
                        DataManager.getInstance().setAutoUpdate(false);
                    }
                }
            } else {
                DataManager.getInstance().setAutoUpdate(false);
                endDownloadProcessing(ERROR_MARKET_APP_DOWNLOAD);
            }
        }

        @Override
        public void onCanceled(ApkDownloadTask task, boolean isSilent) {
            DataManager.getInstance().setAutoUpdate(false);
            endDownloadProcessing(ERROR_MARKET_APP_DOWNLOAD);
        }
    };

    private ApkInstaller.StatusListener mStatusListener = new ApkInstaller.StatusListener() {

        @Override
        public void onReady() {
            KLog.d(TAG, "Install status OK.");
            // Only a completed download starts the install. The call is posted to mHandler so
            // startUpdate runs on the handler's thread.
            if (mStatus == DOWNLOADED) {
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
            // When the installer is not ready, the flag is reset and nothing is installed.
            DataManager.getInstance().setAutoUpdate(false);
        }
    };

    /**
     * 自アプリアップデート(Installer)の実行
     */
    public void startUpdate(String fileName) {
        // Prevents a second install from starting while one is already running.
        if (mStatus == INSTALLING) {
            return;
        }

        // For example, a file name x becomes x.apk, while a name already ending in .apk is kept as
        // is.
        if (!fileName.endsWith(".apk")) {
            fileName += ".apk";
        }

        final Context context = this.getApplicationContext();
        DownloadHelper downloadHelper = new DownloadHelper(context);
        // The save path is fetched again from DownloadHelper and must match the path
        // startVersionup downloaded to.
        String savePath = downloadHelper.getSavePath();

        ApkFile file = new ApkFile(savePath, fileName);

        mInstaller.setInstallLocationSetting(3);

        // If the installer is disabled, the flag is reset and the method returns without
        // installing.
        if (!mInstaller.isEnabled(context)) {
            DataManager.getInstance().setAutoUpdate(false);
            return;
        }

        try {
            KLog.d(TAG, "Start update.");
            // Updates this app's own package from the downloaded file. The result arrives in
            // mInstallerListener.onUpdateResult.
            mInstaller.updatePackage(context.getPackageName(), file, false);
            mStatus = INSTALLING;
        } catch (InstallerDisabledException e) {
            DataManager.getInstance().setAutoUpdate(false);
        }
    }

    /**
     * アップデートの結果を受け取るリスナー
     */
    private ApkInstallerObserver mInstallerListener = new ApkInstallerObserver() {

        @Override
        public void onInstallResult(int resultCode, String packageName) {
            // N/A
        }

        @Override
        public void onUninstallResult(int resultCode, String packageName) {
            // N/A
        }

        // Any result code marks the state INSTALLED and clears the auto-update flag; the code
        // itself is only logged.
        @Override
        public void onUpdateResult(int resultCode, String packageName) {
            mStatus = INSTALLED;
            KLog.d(TAG, "Install Status" + resultCode);
            DataManager.getInstance().setAutoUpdate(false);
        }

        @Override
        public void onError(String packageName, AppException e) {
            DataManager.getInstance().setAutoUpdate(false);
        }
    };

    /**
     * Reads the flag that startVersionup sets and that the failure and result paths clear.
     */
    private boolean inAutoUpdate() {
        return DataManager.getInstance().getAutoUpdate();
    }

    private boolean inUpdate() {
        return ActivitySelfVersionUp.updating(this.getApplicationContext());
    }

    /**
     * True while DataManager reports the market download as running. The wait loops in
     * environmentCheck keep polling while this holds.
     */
    private boolean isDownloaded() {
        return DataManager.getInstance().getMarketDownloading();
    }

    /**
     * Returns false for an absent key. A value of another type would fail the cast.
     */
    private boolean getBoolean(LogicParameter param, String key) {
        Boolean b = (Boolean) param.get(key);
        if (b != null) {
            return b.booleanValue();
        } else {
            return false;
        }
    }

    /**
     * Creates the partial wake lock once and acquires it with no timeout, so it stays held until
     * releaseWakeLock. If there is no PowerManager, no lock is taken.
     */
    public static void acquireWakeLock(Context context) {

        PowerManager pMgr = (PowerManager) context
                .getSystemService(Context.POWER_SERVICE);
        if (pMgr == null) {
            return;
        }

        if (wakeLock == null) {

            wakeLock = pMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    CheckUpdateReceiver.class.getSimpleName());
            KLog.d(TAG, "Wake Lock ON!!");
        }
        wakeLock.acquire();
    }

    /**
     * Releases the lock once and drops the reference, so a second call does nothing.
     */
    public static void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
            KLog.d(TAG, "Wake Lock OFF!!");
        }
    }

    /**
     * 返却先情報マップを準備して返却先を登録します
     */
    @Override
    protected void initReturnInfo(Intent intent) {
        // The map is created on the first start of a run and set back to null by finishService.
        if (mReturnAppInfoMap == null) {
            mReturnAppInfoMap = new ConcurrentHashMap<String, String>();
        }
        addReturnInfo(intent, this);
    }

    public static void addReturnInfo(Intent intent, Context context) {

        if (intent != null) {
            String packageName = intent.getStringExtra("KEY_PACKAGE");
            String clsName = intent.getStringExtra("KEY_CLASS_NAME");
            // If either extra is empty, both are stored as empty strings.
            if (TextUtils.isEmpty(packageName) || TextUtils.isEmpty(clsName)) {
                packageName = "";
                clsName = "";
            }

            ConcurrentHashMap<String, String> returnAppInfoMap = mReturnAppInfoMap;
            // With no active run, the caller gets the failure state 4 at once instead of being
            // queued.
            if (returnAppInfoMap == null) {
                sendAppErrorState(context, packageName, clsName);
            } else {
                returnAppInfoMap.put(clsName, packageName);
            }
        }
    }

    private void finishService() {

        // Clearing and nulling the static map drops every registered caller, so a later run starts
        // with an empty list.
        if (mReturnAppInfoMap != null) {
            mReturnAppInfoMap.clear();
            mReturnAppInfoMap = null;
        }
        stopSelf();
    }

}
