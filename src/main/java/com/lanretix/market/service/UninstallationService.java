/*
 * Background service that may first check authorization and refresh the contract status, and then
 * acts only when DataManager's BU flag equals "99": it fetches a list of apps and removes the ones
 * still installed on the device. Control moves through chained LogicManager tasks.
 * DELETE_BU_APP_LIST returns the list, the end of START_BU_APP_DELETE starts the local uninstalls,
 * and FINISH_BU_APP_DELETE sends the collected application IDs. Each app is either recorded at
 * once or handed to ApkInstallManager, and the listener callbacks are counted until they match the
 * number of requests. Every exit goes through stop(), which either releases the wake lock or
 * passes control to CheckNewPackAppReceiver.
 */
package com.lanretix.market.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.IBinder;
import android.text.TextUtils;

import com.lanretix.market.data.ApplicationInfo;
import com.lanretix.market.data.DataManager;
import com.lanretix.market.device.KddiInstaller;
import com.lanretix.market.device.MarketAuthManager;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.InstallerDisabledException;
import com.lanretix.market.logic.LogicCallback;
import com.lanretix.market.logic.LogicManager;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.logic.LogicType;
import com.lanretix.market.logic.telegram.TelegramDeleteBuAppList;
import com.lanretix.market.ui.BuContractStatusCallBack;
import com.lanretix.market.ui.BuContractStatusManager;
import com.lanretix.market.util.AuthChecker;
import com.lanretix.market.util.InstallUtil;
import com.lanretix.market.util.KFileUtil;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.KPackageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 休止アプリ削除サービス
 * 
 */
public class UninstallationService extends Service implements LogicCallback{

    /**
     * Queues this service's server tasks; it is initialized in onStart before any task is queued,
     * and results come back through the LogicCallback methods.
     */
    private LogicManager mLogicManager = new LogicManager();
    /**
     * Application IDs sent in the final report: apps removed, apps already absent, apps failing
     * the signature check, apps holding the permission, and apps judged not deletable.
     */
    private ArrayList<String> mSuccessIDs = null;
    private Context context;
    /**
     * Counts only uninstalls actually handed to ApkInstallManager; a request that throws
     * InstallerDisabledException is not counted.
     */
    private int mUninstallRequested = 0;
    /**
     * Counts onUninstalled and onError callbacks; the report goes out when this count reaches
     * mUninstallRequested.
     */
    private int mUninstallPerformed = 0;
    //停止時にWakeLockを解放するか
    private boolean needReleaseWakeLock = false;
    //CheckNewPackAppReceiver を呼ぶために必要
    private boolean fromSilenUpdateFlag = false;
    //認証の共通処理
    private MarketAuthManager marketAuthManager = null;
    //サイレントアップデートからの起動を示すフラグ
    public static final String FROM_SILENT_UPDATE_FLAG = "from_silent_update_flag";
    //BU状態取得の要否を示すフラグ
    public static final String KEY_NEED_GET_BU_STATUS = "KEY_NEED_GET_BU_STATUS";
    //対象アプリのリスト
    private List<ApplicationInfo> mAppInfoList = null;
    /**
     * Action set on the broadcast that stop() sends to CheckNewPackAppReceiver after a
     * silent-update start.
     */
    private static final String ACTION_GET_NEW_PAC_APP = "kddi_action_check_update_pack_app";

    /**
     * {@inheritDoc}
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; the service is driven only through onStartCommand.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Keeps this service as the Context given to the helpers built later.
        context = this;
        mSuccessIDs = new ArrayList<String>();
        // Created once per service instance and released in onDestroy.
        marketAuthManager = new MarketAuthManager();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        marketAuthManager.destroy();

        // プロセス完了
        KLog.endProcess("auスマートパスアプリアンインストール処理", null);
    }

    @Override
    public void onStart(Intent intent, int startId) {

        // プロセス開始
        KLog.beginProcess("auスマートパスアプリアンインストール処理", null);

        // Used only for the installer presence check below.
        DownloadHelper helper = new DownloadHelper(context);

        if (intent != null) {
            // A null intent leaves the flag at its earlier value; START_STICKY restarts can
            // deliver a null intent.
            fromSilenUpdateFlag = intent
                    .getBooleanExtra(FROM_SILENT_UPDATE_FLAG, false);
        }

        if (fromSilenUpdateFlag) {
            // Default for a silent-update start is that stop() releases the wake lock.
            // checkNeedUninstall and the task callbacks clear this flag so that stop() broadcasts
            // instead.
            needReleaseWakeLock = true;
        }

        // Without the installer this service can do nothing, so it stops before any server work.
        if (!helper.hasKddiInstaller()) {
            stop();
            return;
        }

        KddiInstaller installer = new KddiInstaller();
        if (!installer.isEnabled(this)) {
            stop();
            return;
        }
        // A null intent has no extras to read, so the service ends here.
        if (intent == null) {
            KLog.d("auスマートパスアプリアンインストール処理", "Intent is null");
            stop();
            return;
        }

        // Must run before any interruptStart call on this manager.
        mLogicManager.initialize(this);
        // The extra defaults to true, so a caller must pass false explicitly to skip the status
        // refresh, as UnsubscribeHandler does.
        if(intent.getBooleanExtra(KEY_NEED_GET_BU_STATUS, true)){
            requestGetBuStatus();
        }else{
            checkNeedUninstall();
        }

    }

    /**
     * サービスを停止する。
     * 
     */
    private void stop() {
        // There are three outcomes. A silent-update start with needReleaseWakeLock still true
        // releases the receiver's wake lock and stops. A silent-update start with the flag cleared
        // broadcasts to CheckNewPackAppReceiver and then stops. Any other start just stops.
        if (fromSilenUpdateFlag) {
            if (needReleaseWakeLock) {
                CheckUpdateReceiver.releaseWakeLock();
                stopSelf();
                return;
            } else {
                Intent intent = new Intent(getApplicationContext(),
                        CheckNewPackAppReceiver.class);
                intent.setAction(ACTION_GET_NEW_PAC_APP);
                // Marks the broadcast as following a silent-update start.
                intent.putExtra(FROM_SILENT_UPDATE_FLAG, true);
                getApplicationContext().sendBroadcast(intent);
            }
        }
        stopSelf();
    }

    /**
     * Buステータス照会
     */
    private void requestGetBuStatus() {
        AuthChecker aChecker = new AuthChecker();
        // Uses the background domain, like every request this service sends.
        aChecker.setmIsBgDomain(true);
        aChecker.isAuthorized(this, marketAuthManager, new AuthChecker.AuthCallback() {
            @Override
            public void onCheck(boolean isAuthorized) {
                // The contract status is queried only for an authorized session; its answer
                // arrives in mBuCallback.
                if(isAuthorized){
                    BuContractStatusManager manager = new BuContractStatusManager(mLogicManager);
                    manager.setCallBackListener(mBuCallback);
                    manager.setIsBgDomain(true);
                    manager.requestContractStatus();
                }else{
                    stop();
                }
            }
        });
    }

    /**
     * The flow continues only when the status query returns result code 0; a null parameter or any
     * other code ends the service.
     */
    private BuContractStatusCallBack mBuCallback = new BuContractStatusCallBack() {
        @Override
        public void buContractStatusCallback(LogicParameter param) {
            if (param == null) {
                stop();
                return;
            }
            if (param.getResultCode() == 0) {
                checkNeedUninstall();
            } else {
                stop();
            }
        }
    };

    /**
     * BU状態が休止(99)の場合、削除対象アプリ一覧の取得を開始する。<br>
     * それ以外の場合はサービスを停止する。
     */
    private void checkNeedUninstall() {
        // Any other value, including null, clears needReleaseWakeLock before stopping. A
        // silent-update start therefore broadcasts to CheckNewPackAppReceiver instead of releasing
        // the wake lock.
        if (!"99".equals(DataManager.getInstance().getBuFlag())) {
            needReleaseWakeLock = false;
            stop();
            return;
        }
        TelegramDeleteBuAppList.LogicPrameterForDeleteBuApp parameter = new TelegramDeleteBuAppList.LogicPrameterForDeleteBuApp();
        // Uses the same silent and background-domain settings as every task this service queues.
        parameter.isSilentMode = true;
        parameter.isBgDomain = true;
        // Reset before interruptStart, as reportSuccess also does before it queues its task.
        mLogicManager.isSuspenedNow = false;
        mLogicManager.interruptStart(LogicType.DELETE_BU_APP_LIST, this,
                parameter);
        // The list comes back in taskEndCallback under KEY_APP_LIST.
        mLogicManager.startQueue();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Sends both entry points through onStart. START_STICKY asks the system to restart the
        // service after it is killed.
        onStart(intent, startId);
        return START_STICKY;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void taskCancelCallback(LogicType logicType, LogicParameter param) {
        // Any cancelled task ends the service, and no report is sent.
        stop();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void taskEndCallback(LogicType logicType, LogicParameter param)
            throws AppException {
        // Dispatches on the finished task. The app list leads to START_BU_APP_DELETE, the end of
        // that task starts the local uninstalls, and FINISH_BU_APP_DELETE ends the service.
        if (LogicType.DELETE_BU_APP_LIST == logicType) {
            // Stored in a field because the uninstall listener later maps package names back to
            // application IDs through this list.
            mAppInfoList = (List<ApplicationInfo>) param.get("KEY_APP_LIST");

            // An empty list leaves nothing to delete; with the flag cleared, a silent-update start
            // hands over to CheckNewPackAppReceiver.
            if (mAppInfoList.size() == 0) {
                //WakeLockを解放せず停止する
                needReleaseWakeLock = false;
                stop();
            } else {
                // Only application IDs are sent, in list order. For example, apps with IDs A and B
                // send [A, B] under KEY_DELETE_APP_ID_LIST.
                List<String> applicationIdList = new ArrayList<String>();
                for (ApplicationInfo applicationInfo : mAppInfoList) {
                    applicationIdList.add(applicationInfo.getApplicationId());
                }

                LogicParameter parameter = new LogicParameter();
                parameter.isSilentMode = true;
                parameter.isBgDomain = true;
                parameter.put("KEY_DELETE_APP_ID_LIST",
                        applicationIdList);
                mLogicManager.interruptStart(LogicType.START_BU_APP_DELETE,
                        this, parameter);
                mLogicManager.startQueue();
            }
        } else if (LogicType.START_BU_APP_DELETE == logicType) {
            // Relies on the list saved when DELETE_BU_APP_LIST ended, so that task must finish
            // first.
            uninstallApps(mAppInfoList);

        } else if (LogicType.FINISH_BU_APP_DELETE == logicType) {
            // Last step of the chain, so the service stops without releasing the wake lock.
            needReleaseWakeLock = false;
            stop();
        }
    }

    /**
     * 署名チェック
     * 
     * @param appInfo アプリ情報（アプリ一覧）
     * @return 成否
     */
    private boolean verifySignature(final ApplicationInfo appInfo) {

        final String packageName = appInfo.getPackageName();
        final String signature = appInfo.getSignature();

        KPackageManager pkManager = new KPackageManager(context);

        // When the list gives no signature, the signature of the installed package is compared
        // with the one cached for this application ID. A missing cache map or a missing cached
        // signature fails the check.
        if (TextUtils.isEmpty(signature)) {
            /*
             * アプリ情報に署名が無い場合は、端末にインストールされている対象パッケージの署名を取得し、
             * キャッシュされたマイアプリ一覧の署名と比較する。
             */
            byte[] signArray = pkManager.getSignature(packageName);

            Map<String, String> myAppsMap = KFileUtil.loadCachedMyApplicationsMap(context,
                    "myapp_map_cache");
            // With no cached map there is nothing to compare against, so the app counts as
            // unverified.
            if (myAppsMap == null) {
                return false;
            }

            String myAppSign = myAppsMap.get(appInfo.getApplicationId());
            if (TextUtils.isEmpty(myAppSign)) {
                return false;
            }

            // インストール済みの署名とマイアプリの署名を比較。
            return pkManager.isEqualSignature(signArray, myAppSign);
        }
        // When a signature is supplied, the check passes only if the package exists on the device
        // with that signature.
        return new KPackageManager(context).existsPackage(packageName,
                signature);

    }

    /**
     * アプリを削除する。
     * 
     * @param list アプリ
     */
    private void uninstallApps(List<ApplicationInfo> list) {
        // The listener is bound before any request, so the callbacks counted in
        // checkFinishUninstall reach this service.
        ApkInstallManager manager = ApkInstallManager.getInstance();
        manager.bind(installEventListener);

        final KPackageManager packageManager = new KPackageManager(context);

        // Each app either goes into mSuccessIDs at once or becomes a counted uninstall request.
        for (final ApplicationInfo info : list) {

            //端末側にすでにアプリがない場合処理からはずす
            if (!packageManager.existsPackageWithStub(info.getPackageName(),
                    true)) {
                mSuccessIDs.add(info.getApplicationId());
                continue;
            }

            //アプリの署名が一致しているかチェック
            if (!verifySignature(info)) {
                // A signature mismatch leaves the app installed but still reports its ID.
                mSuccessIDs.add(info.getApplicationId());
                continue;
            }

            //USE_ALMLのパーミッションを持っているかチェック
            if (InstallUtil.havePermissions(context, info.getPackageName())) {
                KLog.d("UninstallationService", "USE_ALML Permissions : " + info.getPackageName() + " : true");
                mSuccessIDs.add(info.getApplicationId());
                continue;
            }

            //削除可能なアプリかチェック
            final int appUpdateAvailable;
            // The deletability check depends on which install path the installer uses; both checks
            // return an int code.
            if (KddiInstaller.isUsePackageManager()) {
                appUpdateAvailable = InstallUtil.checkDeleteAvailable(info.getPackageName(), context, true);
            } else {
                appUpdateAvailable = InstallUtil.checkUpdateAvailable(info.getPackageName(), context, true, false, null);
            }

            // 2: 削除対象外
            if (appUpdateAvailable == 2) {
                KLog.d("UninstallationService", "APP_UNINSTALL : " + info.getPackageName() + " : NOT_TARGET");
                mSuccessIDs.add(info.getApplicationId());
                continue;
            }
            
            try {
                // The package name's hash is the request ID. Two successful requests make
                // mUninstallRequested equal 2.
                manager.startUninstall(info.getPackageName().hashCode(), info);
                mUninstallRequested++;
            } catch (InstallerDisabledException e) {
                // インストーラ無効なら何もしない
            }
        }

        // If nothing was handed to the installer, no callback will arrive, so the report is sent
        // here. Otherwise checkFinishUninstall sends it after the last callback.
        if (mUninstallRequested == 0) {
            reportSuccess(mSuccessIDs);
        }
    }

    /**
     * インストールイベントのリスナー。
     */
    private ApkInstallManager.EventListener installEventListener = new ApkInstallManager.EventListener() {
        @Override
        public boolean isDlOnly() {
            // Not download-only; only onUninstalled and onError have bodies in this listener.
            return false;
        }

        /**
         * 実行中。
         * 
         * @param packageName パッケージ名
         * @param applicationName アプリ名
         * @param temlength 送信済バイト数
         * @param totalLength 総バイト数
         */
        @Override
        public void onProgress(final String packageName,
                final String applicationName, final int temlength,
                final int totalLength) {

        }

        /**
         * 接続済。
         * 
         * @param packageName パッケージ名
         * @param applicationName アプリ名
         */
        @Override
        public void onConnected(final String packageName,
                final String applicationName) {

        }

        /**
         * 前処理。
         * 
         * @param packageName パッケージ名
         * @param applicationName アプリ名
         */
        @Override
        public void onPreInstall(final String packageName,
                final String applicationName) {

        }

        /**
         * キャンセル。
         * 
         * @param packageName パッケージ名
         * @param applicationName アプリ名
         */
        @Override
        public void onCanceled(final String packageName,
                final String applicationName) {

        }

        /**
         * インストール完了。
         * 
         * @param packageName パッケージ名
         * @param applicationName アプリ名
         */
        @Override
        public void onInstalled(final String packageName,
                final String applicationName) {

        }

        /**
         * アンインストール完了。
         * 
         * @param packageName パッケージ名
         * @param applicationName アプリ名
         */
        @Override
        public void onUninstalled(final String packageName,
                final String applicationName) {

            // Looks up the application ID of the removed package. A package that is not in the
            // list adds no ID but still counts toward completion.
            for (ApplicationInfo info : mAppInfoList) {
                if (packageName.equals(info.getPackageName())) {
                    mSuccessIDs.add(info.getApplicationId());
                    break;
                }
            }

            checkFinishUninstall();
        }

        /**
         * アプリのロード完了。
         * 
         * @param packageName パッケージ名
         * @param applicationName アプリ名
         */
        @Override
        public void onDownloaded(final String packageName,
                final String applicationName, final File appCache) {

        }

        /**
         * エラー終了。
         * 
         * @param packageName パッケージ名
         * @param applicationName アプリ名
         * @param errorCode エラーコード
         * @param errorMessage エラー内容
         */
        @Override
        public void onError(final String packageName,
                final String applicationName, final int errorCode,
                final String errorMessage) {
            // A failed uninstall is counted toward completion, but its ID is not added, so the
            // report leaves it out.
            checkFinishUninstall();
        }

        /**
         * 完了。
         * 
         * @param packageName パッケージ名
         * @param applicationName アプリ名
         */
        @Override
        public void onFinish(final String packageName,
                final String applicationName, final boolean async) {
        }

    };

    /**
     * Uninstall終了処理
     */
    private void checkFinishUninstall() {
        // Example: with 3 requests, the third onUninstalled or onError brings the counter to 3 and
        // the report is sent once.
        mUninstallPerformed++;
        if (mUninstallPerformed == mUninstallRequested) {
            reportSuccess(mSuccessIDs);
        }
    }

    /**
     * サーバへUninstall終了レポートを送信する。
     * 
     * @param logIds アプリID
     */
    private void reportSuccess(final ArrayList<String> logIds) {
        // An empty list sends nothing and stops the service. Auth failure stops the service. On success, the end of
        // FINISH_BU_APP_DELETE stops it through taskEndCallback.
        if (logIds != null && logIds.size() != 0) {
            // Authorization is checked again before the final task is queued.
            AuthChecker aChecker = new AuthChecker();
            aChecker.setmIsBgDomain(true);
            aChecker.isAuthorized(this, marketAuthManager, new AuthChecker.AuthCallback() {
                @Override
                public void onCheck(boolean isAuthorized) {
                    if(isAuthorized){
                        try{
                            LogicParameter parameter = new LogicParameter();
                            parameter.put("KEY_APPLICATION_ID_LIST", logIds);
                            parameter.isSilentMode = true;
                            parameter.isBgDomain = true;
                            mLogicManager.isSuspenedNow = false;
                            mLogicManager.interruptStart(LogicType.FINISH_BU_APP_DELETE, UninstallationService.this, parameter);
                            mLogicManager.startQueue();
                        }catch (Resources.NotFoundException e) {
                            e.printStackTrace();
                        }
                    }else{
                        stop();
                    }
                }
            });
        } else {
            stop();
        }
    }

}
