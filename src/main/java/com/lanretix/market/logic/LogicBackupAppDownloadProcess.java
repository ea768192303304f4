/*
 * Restores a list of backup apps one at a time, installing each only when it is missing or older
 * than the server's version. doInBackgroundLogic walks the list in order and, for each entry,
 * fetches the app details, checks the local version and asks for a download URL. It then posts a
 * DownloadExecuter to this object's Handler and polls once a second until mListener or the
 * executer clears mWaitInstall. The volatile m* flags are the only link between the polling thread
 * and those callbacks. Progress goes to the callback, and a lost connection or a cancel throws and
 * ends the whole run.
 */
package com.lanretix.market.logic;

import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.lanretix.market.R;
import com.lanretix.market.backupapp.AppDownloadStateInfo;
import com.lanretix.market.data.ApplicationInfo;
import com.lanretix.market.data.DownloadAbortManager;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.ContinuableException;
import com.lanretix.market.exception.CriticalException;
import com.lanretix.market.exception.ProcessCanceledException;
import com.lanretix.market.exception.UnmountExternalStrageException;
import com.lanretix.market.logic.telegram.TelegramCheckBuAppListSingleEx;
import com.lanretix.market.logic.telegram.TelegramPostAppDownload;
import com.lanretix.market.service.ApkData;
import com.lanretix.market.service.ApkInstallManager;
import com.lanretix.market.util.KPackageManager;
import com.lanretix.market.util.KStaticInfo;
import com.lanretix.market.util.NetworkUtil;
import com.lanretix.market.xml.XApplication;
import com.lanretix.market.xml.XRoot;

import java.io.File;
import java.net.SocketTimeoutException;
import java.util.List;

import javax.net.ssl.SSLException;

public class LogicBackupAppDownloadProcess extends LogicBase {
    private static final String KEY_ONLY_WIFI = "KEY_ONLY_WIFI";
    private static final String KEY_DOWNLOAD_APPLICATION_LIST = "KEY_DOWNLOAD_APPLICATION_LIST";
    private static final String KEY_ALREADY_INSTALLED_COUNT = "KEY_ALREADY_INSTALLED_COUNT";
    public static final String KEY_INSTALLED_COUNT = "KEY_INSTALLED_COUNT";

    /**
     * Written by mListener and DownloadExecuter and read by the polling loop on the background
     * thread, so the fields are volatile to make each write visible to the loop.
     */
    private volatile boolean mWaitInstall = false;
    private volatile boolean mInstallResult = false;
    private volatile boolean mTimeoutError = false;
    /**
     * Events from ApkInstallManager for any other package are ignored by comparing against this
     * name.
     */
    private volatile String mTargetPackageName = null;

    /**
     * Bound to the looper of the thread that constructs this object, so DownloadExecuter runs
     * there and not on the background thread.
     */
    private Handler mHandler = new Handler(Looper.myLooper());

    /**
     * Starts from the caller's already-installed count and rises by one on every sendDlFinish,
     * including apps skipped as already up to date; it is returned under KEY_INSTALLED_COUNT.
     */
    private int mInstalledCount = 0;

    public interface LogicCallbackForBackupAppDownload extends LogicCallback{
        public void onDlError(String applicationId, int remainingCount);
        public void onDlFinish(String applicationId, int completeCount);
        public void onDlStart(String applicationId, int remainingCount);
        public void onConnectError(String applicationId);
        public void onCanConnect();
    }

    public LogicBackupAppDownloadProcess() {
        super();
    }

    @Override
    protected void onPreExecuteLogic() {}

    @Override
    protected LogicParameter doInBackgroundLogic(LogicParameter param)
            throws AppException {
        LogicParameter result = new LogicParameter();
        @SuppressWarnings("unchecked")
        List<AppDownloadStateInfo> dlList = (List<AppDownloadStateInfo>)param.remove(KEY_DOWNLOAD_APPLICATION_LIST);
        // Unboxing a missing value throws NullPointerException, so the caller must set the list,
        // the Wi-Fi flag and the installed count through LogicParameterForBackupAppDownload.
        boolean onlyWifi = (Boolean)param.remove(KEY_ONLY_WIFI);
        mInstalledCount = (Integer)param.remove(KEY_ALREADY_INSTALLED_COUNT);

        for(AppDownloadStateInfo stateInfo : dlList){
            // 既にDL済みかエラーの場合は処理しない
            if(AppDownloadStateInfo.DownloadState.STATE_DONE == stateInfo.getState() ||
                    AppDownloadStateInfo.DownloadState.STATE_SERVER_ERROR == stateInfo.getState())
                continue;

            String appId = stateInfo.getId();

            // Entries resumed from a later state do not announce a start a second time.
            if(AppDownloadStateInfo.DownloadState.STATE_INIT == stateInfo.getState()){
                // DL開始
                sendDlStart(appId);
            }

            // wifi接続か確認
            if(onlyWifi){
                // Wi-Fi is rechecked before every app, so losing it mid-run throws and leaves
                // every remaining entry untouched.
                if(!connectWifi()){
                    // wifi未接続
                    sendConnectError(appId);
                    throw new ContinuableException();
                }
            }

            checkCanceled(); // キャンセルされてれば終了

            // アプリ情報を取得
            ApplicationInfo info = null;
            try {
                // A ContinuableException stops the whole run after the connection error is
                // reported; other failures come back as null and only this app is marked as an
                // error.
                info = getAppInfo(appId);
            } catch (ContinuableException e) {
                // アプリ情報の取得に失敗した
                sendConnectError(appId);
                throw e;
            }

            sendCanConnect(); // 接続できたことを通知

            // The app is downloadable only when its download flag is exactly "1" and both the
            // version code and the package name are present.
            if(info == null
                    || !"1".equals(info.getAplDlFlg())
                    || TextUtils.isEmpty(info.getApplicationVersionCode())
                    || TextUtils.isEmpty(info.getPackageName())){
                // ダウンロードできないアプリ
                sendDlError(appId);
                continue;
            }

            // ダウンロードしないアプリ判定(既にインストールされている)
            int sverVersionCode = Integer.valueOf(info.getApplicationVersionCode());
            if(!enableDownload(info.getPackageName(), sverVersionCode)){
                sendDlFinish(appId); // ダウンロード済み
                continue;
            }

            // DLOnliダウンロード中か判定
            ApkInstallManager manager = ApkInstallManager.getInstance();
            ApkData apkData = manager.getApkData(info.getPackageName());
            // If the install manager is already working on this package, the existing job keeps
            // running and this entry is reported as an error instead of queueing a second
            // download. Locking on apkData keeps the state check and the overwrite together.
            if (apkData != null) {
                synchronized (apkData) {
                    if (apkData.state.working()) {
                        // dlOnlyステータスを上書きする
                        apkData.overWriteDlOnlyStatus();

                        // ダウンロードしないアプリ選択した
                        sendDlError(appId);
                        continue;
                    }
                }
            }
            checkCanceled(); // キャンセルされてれば終了
            // サーバーからURLとコピーフラグを取得
            String[] downloadUrlAndCopyProtection = null;
            try {
                downloadUrlAndCopyProtection = getDownloadUrlAndCopyProtection(info, true);
            } catch (ContinuableException e) {
                // DLに失敗した
                sendConnectError(appId);
                throw e;
            }
            // Null means the request failed without a connection error, and the six slots are read
            // by fixed index below.
            if(downloadUrlAndCopyProtection == null || downloadUrlAndCopyProtection.length != 6){
                sendDlError(appId); // DLに失敗した
                continue;
            }

            String url      = downloadUrlAndCopyProtection[0];
            String copy     = downloadUrlAndCopyProtection[1];
            String installLocation = downloadUrlAndCopyProtection[2];
            String binaryHash = downloadUrlAndCopyProtection[3];
            String deliveryRootType = downloadUrlAndCopyProtection[4];
            String dt = downloadUrlAndCopyProtection[5];
            info.setDeliveryRootType(deliveryRootType);
            info.setDt(dt);

            // Install location, delivery root type and dt may be empty; only the URL, copy flag
            // and hash are required.
            if(TextUtils.isEmpty(url) || TextUtils.isEmpty(copy) || TextUtils.isEmpty(binaryHash)){
                // DLに失敗した
                sendDlError(appId);
                continue;
            }

            // 更新するかどうか判定
            apkData = manager.getApkData(info.getPackageName());
            if (apkData != null) {
                synchronized (apkData) {
                    if (apkData.state.working()) {
                        // dlOnlyステータスを上書きする
                        apkData.overWriteDlOnlyStatus();

                        // ダウンロードしないアプリ選択した
                        sendDlError(appId);
                        continue;
                    }
                }
            }

            checkCanceled(); // キャンセルされてれば終了

            // DLして更新する
            mTargetPackageName = info.getPackageName();
            mWaitInstall = true;
            try {
                manager.addListener(mListener);
                DownloadExecuter executer = new DownloadExecuter(info, url, copy, installLocation, binaryHash);
                mHandler.post(executer);

                // An interrupt is swallowed and polling goes on; only a cancel or a
                // listener/executer callback ends the wait.
                while (mWaitInstall) {
                    try {
                        // カンセル時処理
                        checkCanceled();

                        // コールバック監視
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    } catch (ProcessCanceledException e) {
                        // キャンセルされた
                        executer.cancel();
                        throw e;
                    }
                }

                // Set by onError for socket timeouts and SSL errors, which are treated as a lost
                // connection that ends the run.
                if (mTimeoutError) {
                    sendConnectError(appId);
                    throw new ContinuableException();
                }
            } finally {
                // The listener is removed on every exit path, including exceptions, so it never
                // outlives one app's wait.
                manager.removeListener(mListener);
            }

            // mInstallResult holds whatever the listener or executer wrote last for this package.
            if(mInstallResult)
                sendDlFinish(appId);
            else
                sendDlError(appId);

            checkCanceled(); // キャンセルされてれば終了
        }

        result.put(KEY_INSTALLED_COUNT, mInstalledCount);
        return result;
    }

    @Override
    protected void onPostExecuteLogic(LogicParameter result) throws AppException {
        callTaskEnd(result);
    }

    @Override
    protected void onCancelledLogic() {}

    private void sendDlStart(String applicationId){
        // The callback is cast to this interface, and a null callback simply drops the
        // notification; the same pattern holds for each send method below.
        LogicCallbackForBackupAppDownload callback = (LogicCallbackForBackupAppDownload)this.callback;
        if(callback != null)
            callback.onDlStart(applicationId, mInstalledCount);
    }

    private void sendDlFinish(String applicationId){
        LogicCallbackForBackupAppDownload callback = (LogicCallbackForBackupAppDownload)this.callback;
        // Pre-increment, so with a count of 3 the callback receives 4 and the field keeps 4.
        if(callback != null)
            callback.onDlFinish(applicationId, ++mInstalledCount);
    }

    private void sendDlError(String applicationId){
        LogicCallbackForBackupAppDownload callback = (LogicCallbackForBackupAppDownload)this.callback;
        if(callback != null)
            callback.onDlError(applicationId, mInstalledCount);
    }

    private void sendConnectError(String applicationId){
        LogicCallbackForBackupAppDownload callback = (LogicCallbackForBackupAppDownload)this.callback;
        if(callback != null)
            callback.onConnectError(applicationId);
    }

    private void sendCanConnect(){
        LogicCallbackForBackupAppDownload callback = (LogicCallbackForBackupAppDownload)this.callback;
        if(callback != null)
            callback.onCanConnect();
    }

    /**
     * Builds the three inputs that doInBackgroundLogic removes from its parameter.
     */
    public static class LogicParameterForBackupAppDownload extends LogicParameter{
        public void setApplicationIdList(List<AppDownloadStateInfo> dlList){
            this.put(KEY_DOWNLOAD_APPLICATION_LIST, dlList);
        }

        public void setOnlyWifi(boolean onlyWifi){
            this.put(KEY_ONLY_WIFI, onlyWifi);
        }

        public void setAlreadyInstalledCount(int count) {
            this.put(KEY_ALREADY_INSTALLED_COUNT, count);
        }
    }

    /**
     * Returns true when no matching package is found, otherwise only when the installed version
     * code is strictly lower than the server's.
     */
    private boolean enableDownload(String pkgName, int sverVersion){
        // 同じpkgNameのアプリがインストール済みか判定
        KPackageManager manager = new KPackageManager(context);
        if(!manager.existsPackageWithStub(pkgName, true))
            return true;

        // ローカルのpkgNameのアプリのVersionとサーバーのVersionを比較用
        int localVersion = manager.getVersionCode(pkgName);
        return localVersion < sverVersion;
    }

    /**
     * Looks up a single application ID with a silent request and uses only the first application
     * in the reply, marking it silent as well.
     */
    private ApplicationInfo getAppInfo(String applicationId) throws ContinuableException {
        LogicParameter param = new LogicParameter();
        param.isSilentMode = true;
        param.put("application_id", applicationId);
        ApplicationInfo info = null;
        XRoot xroot = null;
        try {
            TelegramCheckBuAppListSingleEx telegram = new TelegramCheckBuAppListSingleEx(context, param);
            xroot = telegramService.getXMLOverConnection(context, telegram);
            if(null == xroot)
                return null;
        } catch (ContinuableException e) {
            // Connection-level failures are rethrown so the caller can stop the run; any other
            // AppException yields null.
            throw e;
        } catch (AppException e) {
            return null;
        }

        // An empty application list means the server knows no such app, and null is returned.
        List<XApplication> xappList = xroot.applications.applications;
        if (xappList.isEmpty())
            return null;

        info = ApplicationInfo.createFromXApplication(xappList.get(0));
        info.setIsSilent(true);

        return info;
    }

    /**
     * Returns {url, copy, installLocation, binaryHash, deliveryRootType, dt}, or null on a null
     * reply or a non-continuable failure. A ContinuableException is rethrown.
     */
    private String[] getDownloadUrlAndCopyProtection(ApplicationInfo info, boolean isRequestApkSize) throws ContinuableException{
        TelegramPostAppDownload.LogicPrameterForPostAppDownload param = new TelegramPostAppDownload.LogicPrameterForPostAppDownload();
        param.isSilentMode = true;
        param.setApplicationId(info.getApplicationId());
        param.setReferer(context.getString(R.string.referer_id_backup_app));
        param.setMarketVersion(KStaticInfo.getVersionName());
        param.setProvideTarget(info.getProvideTarget());
        param.setBackground(false);
        param.setRequestApkSize(isRequestApkSize);
        param.setDownloadAppPackageName(info.getPackageName());
        XRoot xroot = null;

        String url  = null;
        String copy = null;
        String installLocation = null;
        String binaryHash = null;
        String dt = null ;
        String deliveryRootType = null;

        TelegramPostAppDownload telegram = null;
        try {
            telegram = new TelegramPostAppDownload(context, param);
            xroot = telegramService.getXMLOverConnection(context, telegram);
            if (null == xroot) return null ;

            if (xroot.dl != null) {
                url = xroot.dl.dl_url;
                installLocation = xroot.dl.install_location;
                binaryHash = xroot.dl.binary_hash;
                deliveryRootType = xroot.dl.delivery_root_type;
                dt = xroot.dl.dt;

                DownloadAbortManager abortManager =
                        new DownloadAbortManager(context);

                // pauseされたかチェック
                if (isRequestApkSize && abortManager.checkAvailableAbortData(info.getApplicationId())) {
                    if (!abortManager.compareBinaryHash(info.getApplicationId(), binaryHash)) {
                        // abortDataを削除し、trackingを行う情報を再度取得
                        ApkInstallManager.getInstance().deleteAbortData();
                        return getDownloadUrlAndCopyProtection(info, false);
                    }
                }


            }
            // Read even when the reply has no dl section; then url stays null and the caller
            // treats the app as a failed download.
            copy = telegram.getCopyProtection() ;
        } catch (ContinuableException e){
            throw e;
        } catch (AppException e){
            return null;
        }
        return new String[]{url, copy, installLocation, binaryHash, deliveryRootType, dt};
    }

    private void checkCanceled() throws ProcessCanceledException{
        // キャンセルされた
        if(isCancelled()){
            throw new ProcessCanceledException();
        }
    }

    /**
     * Returns whether the current network is Wi-Fi, as reported by NetworkUtil.
     */
    private boolean connectWifi(){
        NetworkUtil util = new NetworkUtil();
        // wifiかチェック
        if (!util.checkNetWorkType(context, ConnectivityManager.TYPE_WIFI)) {
            return false;
        }
        return true;
    }

    /**
     * Only the three terminal events act; each ends the wait for the target package, with onFinish
     * reporting success and the others failure.
     */
    private ApkInstallManager.EventListener mListener = new ApkInstallManager.EventListener() {
        @Override
        public boolean isDlOnly() {
            return false;
        }

        @Override
        public void onConnected(String pkgName, String uuid) {
        }

        @Override
        public void onDownloaded(String pkgName, String uuid, File file) {
        }

        @Override
        public void onInstalled(String pkgName, String uuid) {
        }

        @Override
        public void onProgress(String pkgName, String uuid, int downloaded,
                int total) {
        }

        @Override
        public void onPreInstall(String pkgName, String uuid) {
        }

        @Override
        public void onUninstalled(String pkgName, String uuid) {
        }

        @Override
        public void onFinish(String packageName, String uuid,
                boolean isUninstallData) {
            // Events for packages other than the one being waited on are ignored.
            if (!TextUtils.equals(packageName, mTargetPackageName)) return;
            mWaitInstall = false;
            mInstallResult = true;
        }

        @Override
        public void onError(String packageName, String uuid, int status,
                String message) {
            if (!TextUtils.equals(packageName, mTargetPackageName)) return;
            // SocketTimeoutException・SSLExceptionの場合はタイムアウトとする
            if (SocketTimeoutException.class.getName().equals(message)
                    || SSLException.class.getName().equals(message)) {
                mTimeoutError = true;
            }
            mWaitInstall = false;
            mInstallResult = false;
        }

        @Override
        public void onCanceled(String packageName, String uuid) {
            if (!TextUtils.equals(packageName, mTargetPackageName)) return;
            mWaitInstall = false;
            mInstallResult = false;
        }
    };

    /**
     * Runs on the Handler's thread and only queues the backup install; the outcome arrives later
     * through mListener unless queueing itself throws.
     */
    private class DownloadExecuter implements Runnable {
        private ApplicationInfo mAppInfo            = null;
        private String          mUrl                = null;
        private String          mCopyProtection     = null;
        private String mInstallLocation             = null;
        private String          mBinaryHash         = null ;

        public DownloadExecuter(ApplicationInfo appInfo, String url,
                String copyProtection,String installLocation, String binaryHash) {
            mAppInfo        = appInfo;
            mUrl            = url;
            mCopyProtection = copyProtection;
            mInstallLocation = installLocation;
            mBinaryHash     = binaryHash ;
        }

        @Override
        public void run() {
            try {
                ApkInstallManager.getInstance().putQueueForBackup(
                        mAppInfo, mUrl, mCopyProtection, mInstallLocation, context.getString(R.string.referer_id_backup_app), mBinaryHash, false);
            } catch (CriticalException e) {
                // Queueing failed, so no listener event will come; clearing the wait flag here
                // lets the polling loop finish with a failure.
                mInstallResult = false;
                mWaitInstall = false;
            } catch (UnmountExternalStrageException e) {
                mInstallResult = false;
                mWaitInstall = false;
            }
        }

        /**
         * Cancels by package name through the install manager.
         */
        public void cancel() {
            ApkInstallManager.getInstance().cancel(mAppInfo.getPackageName());
        }
    }
}
