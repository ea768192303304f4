/*
 * Runs one initial-setup app download on a background logic thread. It fetches app metadata and a
 * download URL through telegrams, stops early if the same package is already being handled or the
 * device already has an equal or newer version, then hands the download to ApkInstallManager and
 * polls until a listener event ends the wait. doInBackgroundLogic drives the flow,
 * DownloadExecuter is posted to a Handler to queue the job, and mListener sets the shared volatile
 * flags that the polling loop reads. Every outcome reaches the caller through the send* helpers on
 * LogicCallbackForAuInitialSettingDownload.
 */
package com.lanretix.market.logic;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.lanretix.market.R;
import com.lanretix.market.auinitialsetting.AuInitialSettingDownloadAppInfo;
import com.lanretix.market.auinitialsetting.AuInitialSettingDownloadService;
import com.lanretix.market.data.ApplicationInfo;
import com.lanretix.market.data.DownloadAbortManager;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.CriticalException;
import com.lanretix.market.exception.InitialSettingCantDownloadException;
import com.lanretix.market.exception.ProcessCanceledException;
import com.lanretix.market.exception.UnmountExternalStrageException;
import com.lanretix.market.logic.telegram.TelegramCheckBuAppListSingleEx;
import com.lanretix.market.logic.telegram.TelegramPostAppDownload;
import com.lanretix.market.logic.telegram.TelegramPostInitialSettingAppDownload;
import com.lanretix.market.service.ApkData;
import com.lanretix.market.service.ApkInstallManager;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.KPackageManager;
import com.lanretix.market.util.KStaticInfo;
import com.lanretix.market.xml.XApplication;
import com.lanretix.market.xml.XDl;
import com.lanretix.market.xml.XRoot;

import java.io.File;
import java.util.List;

public class LogicAuInitialSettingAppDownloadProcess extends LogicBase {

    private final static String TAG = LogicAuInitialSettingAppDownloadProcess.class.getSimpleName();
    /** ダウンロード対象アプリ情報 */
    private final static String KEY_DOWNLOAD_APPLICATION = "KEY_DOWNLOAD_APPLICATION";

    /** 呼び出し元から渡されたダウンロード対象アプリの情報 */
    private AuInitialSettingDownloadAppInfo inputAppInfo;

    /**
     * The polling loop in doInBackgroundLogic runs while this is true. Listener events (finish,
     * cancel, error, download-only completion) or a failed queue in DownloadExecuter clear it. It
     * is volatile because those writes come from other threads than the polling one.
     */
    private volatile boolean mWaitFinish = false;
    /**
     * Set by onDownloaded once the file is fetched. Inside the loop it stops cancel checks and
     * status reports; after the loop it separates an install failure (true) from a download
     * failure (false).
     */
    private volatile boolean mIsFinishDownload = false;
    /**
     * Final outcome read after the loop; only onFinish, or onDownloaded in download-only mode,
     * sets it true.
     */
    private volatile boolean mResult = false;
    /**
     * Latest byte count from onProgress; -1 means no progress event yet, and sendDlStatus reports
     * nothing until it changes.
     */
    private long mDownloadedSize = -1;
    /**
     * Cancellation caught in the polling loop; once set, the loop stops checking and reporting,
     * and after the loop the exception is rethrown following onCancel.
     */
    private ProcessCanceledException mPe = null;
    /**
     * Bound to the looper of the constructing thread, so DownloadExecuter runs there instead of on
     * the background thread that polls.
     */
    private Handler mHandler = new Handler(Looper.myLooper());
    /**
     * Package of the running download; isDlAppPackageName matches listener events against it, so
     * events for other packages in the shared ApkInstallManager are ignored.
     */
    private String mDlPackageName = null;
    /**
     * File passed to onFinish; only onDownloaded in download-only mode sets it, so it stays null
     * in install mode.
     */
    private File mLastDlFile = null;

    /**
     * Returns a result holding the input info on every normal path; the outcome itself goes out
     * through callbacks. Cancellation is also thrown as ProcessCanceledException, and telegram
     * failures or an unusable recommended app surface as AppException.
     */
    @Override
    protected LogicParameter doInBackgroundLogic(LogicParameter param)
            throws AppException {
        final LogicParameterForAuInitialSettingDownload result = new LogicParameterForAuInitialSettingDownload();
        //UIからの情報取得
        inputAppInfo = (AuInitialSettingDownloadAppInfo) param.get(KEY_DOWNLOAD_APPLICATION);
        // Stored before any check so each early return still carries the input info.
        result.setAppInfo(inputAppInfo);
        //入力されたパラメータの取得
        final String inputId = inputAppInfo.getApplicationId();
        // The recommended delivery type takes the cross-referral path: metadata is looked up first
        // and the general download API is used. Other types carry only the id and rely on the
        // initial-setting API to fill in package name and version code.
        final boolean isPreInstalledApp = inputAppInfo.getDeliveryType() == AuInitialSettingDownloadService.DELIVERY_TYPE_RECOMMENDED;

        ApplicationInfo mAppInfo;
        //******************************************************************************************************
        //相互送客判断
        if (isPreInstalledApp) {
            //相互送客の場合
            ApplicationInfo appInfo = getAppInfo(inputId);
            // The looked-up app must be flagged downloadable ("1") and have a version code and
            // package name, because later steps parse the version and key the install manager by
            // package.
            if (appInfo == null
                    || !"1".equals(appInfo.getAplDlFlg())
                    || TextUtils.isEmpty(appInfo.getApplicationVersionCode())
                    || TextUtils.isEmpty(appInfo.getPackageName())) {
                throw new InitialSettingCantDownloadException();
            }
            mAppInfo = appInfo;
        } else {
            // Only the id is known here; getDownloadUrlAndCopyProtectionAuInitial writes the
            // package name and version code into this object.
            mAppInfo = new ApplicationInfo();
            mAppInfo.setApplicationId(inputAppInfo.getApplicationId());
        }
        //******************************************************************************************************
        //AppDl API
        String dlInfo[];
        // Both branches yield either null or six strings: URL, copy protection, install location,
        // binary hash, delivery root type and dt.
        if (isPreInstalledApp) {
            //相互送客の場合
            dlInfo = getDownloadUrlAndCopyProtection(mAppInfo, true, inputAppInfo.getReferer());
        } else {
            dlInfo = getDownloadUrlAndCopyProtectionAuInitial(mAppInfo,
                    inputAppInfo.getReferer(),
                    String.valueOf(inputAppInfo.getDeliveryType()),
                    inputAppInfo.getGa(),
                    inputAppInfo.getStatusId());
        }
        //ダウンロード開始
        sendDlStart(inputAppInfo);
        //******************************************************************************************************
        //応答パラメータのチェック
        if (dlInfo == null || dlInfo.length != 6) {

            // onDlStart has already been sent, so the caller sees onDlStart followed by onDlError.
            sendDlError(inputAppInfo);
            return result;
        }

        final String downloadUrl = dlInfo[0];
        final String copyProtection = dlInfo[1];
        final String installLocation = dlInfo[2];
        final String binaryHash = dlInfo[3];
        final String deliveryRootType = dlInfo[4];
        final String dt = dlInfo[5];

        mAppInfo.setDeliveryRootType(deliveryRootType);
        mAppInfo.setDt(dt);

        // **************************************************************************************************
        // サービスで同じアプリがダウンロードされている場合はエラーとする
        {
            // First busy check: if the manager reports this package as working, the request fails
            // without altering the existing job.
            final ApkInstallManager drawer = ApkInstallManager.getInstance();
            final ApkData data = drawer.getApkData(mAppInfo
                    .getPackageName());
            if (data != null) {
                synchronized (data) {
                    if (data.state.working()) {
                        sendDlError(inputAppInfo);
                        return result;
                    }
                }
            }
        }
        //******************************************************************************************************
        //既にダウンロード済みかをインストールまで行わずに判断
        final Integer versionCode;
        try {
            // The version code must parse as an integer. For example "12" gives 12, while a null
            // or non-numeric value throws NumberFormatException and reports onDlError.
            versionCode = Integer.valueOf(mAppInfo.getApplicationVersionCode());
        } catch (NumberFormatException e) {
            sendDlError(inputAppInfo);
            return result;
        }
        // Nothing is downloaded when the device already has an equal or newer version;
        // download-only requests get onInstalledError, others get onFinish with a null file.
        if (!enableDownload(mAppInfo.getPackageName(), versionCode)) {
            if (inputAppInfo.isDownloadOnly()) {
                sendInstalledStatus(inputAppInfo);
            } else {
                sendFinish(inputAppInfo, null);
            }
            return result;
        }
        //******************************************************************************************************
        if (!TextUtils.isEmpty(downloadUrl) && !TextUtils.isEmpty(copyProtection)
                && !TextUtils.isEmpty(binaryHash)) {
            // Recorded before the listener is registered, so the first events for this package
            // already match.
            mDlPackageName = mAppInfo.getPackageName();

            ApkInstallManager mgr = ApkInstallManager.getInstance();
            final ApkData data = mgr.getApkData(mAppInfo.getPackageName());
            // Second busy check just before queueing. When a job is running and this request
            // installs, the existing job is altered through overWriteDlOnlyStatus before the error
            // is reported.
            if (data != null) {
                synchronized (data) {
                    if (data.state.working()) {
                        if (!inputAppInfo.isDownloadOnly()) {
                            data.overWriteDlOnlyStatus();
                        }
                        sendDlError(inputAppInfo);
                        return result;
                    }
                }
            }
            // Set before the executer is posted: a queue failure clears it, and setting it after
            // posting could overwrite that and keep the loop waiting.
            mWaitFinish = true;
            try {
                // Registered before posting so no event is missed; the finally block removes it on
                // every exit from the loop.
                mgr.addListener(mListener);
                mAppInfo.setIsSilent(true);
                final DownloadExecuter executer = new DownloadExecuter(mAppInfo, downloadUrl, copyProtection, installLocation, binaryHash, inputAppInfo.isDownloadOnly());
                mHandler.post(executer);
                // Polls once per second. Each pass checks for cancellation and reports the latest
                // size only while the download is still running and no cancel has been seen; only
                // a cleared mWaitFinish ends the loop.
                while (mWaitFinish) {
                    try {
                        if (!mIsFinishDownload && mPe == null) {
                            checkCanceled();
                            sendDlStatus(inputAppInfo);
                        }
                        Thread.sleep(1000);
                    } catch (ProcessCanceledException e) {
                        KLog.d(TAG, "ProcessCanceledException");
                        // The manager is asked to cancel this package, and the loop keeps waiting
                        // until a listener event such as onCanceled clears mWaitFinish.
                        executer.cancel();
                        mPe = e;
                    } catch (InterruptedException e) {
                        // An interrupt is only logged; the loop keeps waiting.
                        KLog.d(TAG, "InterruptedException");
                    }
                }
            } finally {
                mgr.removeListener(mListener);
            }
            inputAppInfo.setSuccess(mResult);
            // Outcome order: success gives onFinish; a finished download without success gives
            // onInstallError; a cancel gives onCancel and a rethrow; anything else gives
            // onDlError. For example, in install mode onDownloaded followed by onError leaves
            // mIsFinishDownload true and mResult false, which gives onInstallError.
            if (mResult) {
                sendFinish(inputAppInfo, mLastDlFile);
            } else {
                if (mIsFinishDownload) {
                    sendInstallError(inputAppInfo);
                } else {
                    if (mPe != null) {
                        LogicCallbackForAuInitialSettingDownload callback = (LogicCallbackForAuInitialSettingDownload) this.callback;
                        if (callback != null) {
                            callback.onCancel(inputAppInfo);
                        }
                        // The exception leaves doInBackgroundLogic after the callback, so no
                        // result is returned on this path.
                        throw mPe;
                    } else {
                        sendDlError(inputAppInfo);
                    }
                }
            }
        } else {
            sendDlError(inputAppInfo);
        }
        return result;
    }

    @Override
    protected void onPreExecuteLogic() {
    }

    @Override
    protected void onCancelledLogic() {
    }

    @Override
    protected void onPostExecuteLogic(LogicParameter param)
            throws AppException {
        callTaskEnd(param);
    }

    /**
     * Each send* helper casts the inherited callback to this type, so any callback set on this
     * logic must implement it or the cast throws ClassCastException.
     */
    public interface LogicCallbackForAuInitialSettingDownload extends LogicCallback {
        void onDlStart(AuInitialSettingDownloadAppInfo appInfo);
        void onDlStatus(AuInitialSettingDownloadAppInfo appInfo,long size);
        void onDlError(AuInitialSettingDownloadAppInfo appInfo);
        void onInstallStart(AuInitialSettingDownloadAppInfo appInfo);
        void onInstallError(AuInitialSettingDownloadAppInfo appInfo);
        void onFinish(AuInitialSettingDownloadAppInfo appInfo, File dlFile);
        /**
         * Sent by sendInstalledStatus when a download-only request finds an equal or newer version
         * already on the device.
         */
        void onInstalledError(AuInitialSettingDownloadAppInfo appInfo);
        void onCancel(AuInitialSettingDownloadAppInfo appInfo);
    }


    /**
     * Uses the same key as the input, so the result and the incoming parameter store the app info
     * the same way.
     */
    public static class LogicParameterForAuInitialSettingDownload extends LogicParameter {
        public void setAppInfo(AuInitialSettingDownloadAppInfo info) {
            this.put(KEY_DOWNLOAD_APPLICATION, info);
        }

        public AuInitialSettingDownloadAppInfo getAppInfo() {
            // Returns null when no app info was stored.
            if (!containsKey(KEY_DOWNLOAD_APPLICATION)) {
                return null;
            }

            return (AuInitialSettingDownloadAppInfo) get(KEY_DOWNLOAD_APPLICATION);
        }
    }

    private void sendDlStart(AuInitialSettingDownloadAppInfo info) {
        final LogicCallbackForAuInitialSettingDownload callback = (LogicCallbackForAuInitialSettingDownload) this.callback;
        if (callback != null) {
            callback.onDlStart(info);
        }
    }

    private void sendDlStatus(AuInitialSettingDownloadAppInfo info) {
        final LogicCallbackForAuInitialSettingDownload callback = (LogicCallbackForAuInitialSettingDownload) this.callback;
        // Stays silent until the first onProgress replaces the -1 marker.
        if (callback != null && mDownloadedSize != -1) {
            callback.onDlStatus(info, mDownloadedSize);
        }
    }

    private void sendInstallStart(AuInitialSettingDownloadAppInfo info) {
        final LogicCallbackForAuInitialSettingDownload callback = (LogicCallbackForAuInitialSettingDownload) this.callback;
        if (callback != null) {
            callback.onInstallStart(info);
        }
    }

    private void sendFinish(AuInitialSettingDownloadAppInfo info, File lastDlFile) {
        final LogicCallbackForAuInitialSettingDownload callback = (LogicCallbackForAuInitialSettingDownload) this.callback;
        if (callback != null) {
            callback.onFinish(info, lastDlFile);
        }
    }

    private void sendDlError(AuInitialSettingDownloadAppInfo info) {
        final LogicCallbackForAuInitialSettingDownload callback = (LogicCallbackForAuInitialSettingDownload) this.callback;
        if (callback != null) {
            callback.onDlError(info);
        }
    }

    private void sendInstallError(AuInitialSettingDownloadAppInfo info) {
        final LogicCallbackForAuInitialSettingDownload callback = (LogicCallbackForAuInitialSettingDownload) this.callback;
        if (callback != null) {
            callback.onInstallError(info);
        }
    }

    /**
     * Despite its name, this helper fires onInstalledError.
     */
    private void sendInstalledStatus(AuInitialSettingDownloadAppInfo info) {
        final LogicCallbackForAuInitialSettingDownload callback = (LogicCallbackForAuInitialSettingDownload) this.callback;
        if (callback != null) {
            callback.onInstalledError(info);
        }
    }

    /**
     * Only queues the job; the outcome arrives later through mListener, not from run.
     */
    private class DownloadExecuter implements Runnable {

        private ApplicationInfo mAppInfo = null;
        private String mUrl = null;
        private String mCopyProtection = null;
        private String mInstallLocation = null;
        private String mBinaryHash = null;
        private boolean mIsDlOnly = false;

        public DownloadExecuter(ApplicationInfo appInfo, String url, String copyProtection, String installLocation, String binaryHash, boolean isDlOnly) {
            mAppInfo = appInfo;
            mUrl = url;
            mCopyProtection = copyProtection;
            mInstallLocation = installLocation;
            mBinaryHash = binaryHash;
            mIsDlOnly = isDlOnly;
        }

        @Override
        public void run() {
            try {
                // The referer passed here comes from the backup referer string resource, not from
                // the referer sent to the download API.
                ApkInstallManager.getInstance().putQueueForBackup(mAppInfo, mUrl, mCopyProtection, mInstallLocation,
                        context.getString(R.string.referer_id_backup_app), mBinaryHash, mIsDlOnly);
            } catch (CriticalException e) {
                // No job was started, so the wait is ended here; with no result, no finished
                // download and no cancel, the outcome becomes onDlError.
                mWaitFinish = false;
            } catch (UnmountExternalStrageException e) {
                mWaitFinish = false;
            }
        }

        public void cancel() {
            // Cancels by package name, so it affects whichever job the manager holds for that
            // package.
            ApkInstallManager.getInstance().cancel(mAppInfo.getPackageName());
        }
    }

    /**
     * Receives events for every package the manager handles; each handler that acts first filters
     * with isDlAppPackageName.
     */
    private ApkInstallManager.EventListener mListener = new ApkInstallManager.EventListener() {

        @Override
        public boolean isDlOnly() {
            return inputAppInfo.isDownloadOnly();
        }

        @Override
        public void onConnected(String packagename, String versionCode) {
        }

        @Override
        public void onDownloaded(String packagename, String versionCode, File lastDlFile) {
            if(!isDlAppPackageName(packagename)){
                return;
            }
            // In download-only mode the fetched file is the end of the job, so success is recorded
            // and the wait released; in install mode the loop keeps waiting for onFinish or
            // onError.
            mIsFinishDownload = true;
            if (inputAppInfo.isDownloadOnly()) {
                mLastDlFile = lastDlFile;
                mResult = true;
                mWaitFinish = false;
            }
        }

        @Override
        public void onFinish(String packagename, String versionCode, boolean isInstalled) {
            if(!isDlAppPackageName(packagename)){
                return;
            }
            // Counts as success whatever isInstalled says.
            mResult = true;
            mWaitFinish = false;
        }

        @Override
        public void onUninstalled(String packagename, String versionCode) {
        }

        @Override
        public void onCanceled(String packagename, String versionCode) {
            if(!isDlAppPackageName(packagename)){
                return;
            }
            // Ends the wait as a failure; when mPe is set this becomes the cancel outcome,
            // otherwise onDlError.
            mWaitFinish = false;
            mResult = false;
        }

        @Override
        public void onPreInstall(String packagename, String versionCode) {
            // Install start is reported only when this request installs.
            if(!isDlAppPackageName(packagename) || isDlOnly()){
                return;
            }
            sendInstallStart(inputAppInfo);
        }

        @Override
        public void onError(String packagename, String versionCode, int errorCode, String errorId) {
            if(!isDlAppPackageName(packagename)){
                return;
            }
            // Ends the wait as a failure; the outcome is onInstallError if the file was already
            // downloaded, otherwise onDlError.
            mWaitFinish = false;
            mResult = false;
        }

        @Override
        public void onProgress(String packagename, String versionCode, int downloadSize, int totalSize) {
            if(!isDlAppPackageName(packagename)){
                return;
            }
            // The int size is widened into the long field that sendDlStatus reports.
            mDownloadedSize = downloadSize;
        }

        @Override
        public void onInstalled(String packagename, String versionCode) {
            // do nothing
        }
    };

    /**
     * Allows a download when the package is absent or the local version is lower. For example,
     * local 5 against server 6 gives true, while local 6 against server 6 gives false.
     */
    private boolean enableDownload(String packageName, int serverVersionCode) {
        final KPackageManager manager = new KPackageManager(this.context);
        if (!manager.existsPackageWithStub(packageName, true)) {
            return true;
        }
        //check version
        final int localVersionCode = manager.getVersionCode(packageName);
        if (localVersionCode < serverVersionCode) {
            return true;
        }
        return false;
    }

    /**
     * Returns null when no XML came back or the list is empty; only the first listed application
     * is used.
     */
    private ApplicationInfo getAppInfo(String id) throws AppException {
        LogicParameter request = new LogicParameter();
        request.isSilentMode = true;
        request.put("application_id", id);
        final TelegramCheckBuAppListSingleEx telegram = new TelegramCheckBuAppListSingleEx(this.context, request);
        final XRoot root = telegramService.getXMLOverConnection(this.context, telegram);
        if (root == null) {
            return null;
        }
        List<XApplication> appList = root.applications.applications;
        if (appList.isEmpty()) {
            return null;
        }
        final ApplicationInfo appInfo = ApplicationInfo.createFromXApplication(appList.get(0));
        appInfo.setIsSilent(true);
        return appInfo;
    }

    /**
     * ダウンロードURLを取得する
     *
     * @param appInfo            アプリの詳細情報
     * @param isRequestApkSize   APKサイズをリクエストするかどうか
     * @param marketDownloadReferer 配信元情報
     * @return ダウンロードURL
     * @throws AppException 例外
     */
    private String[] getDownloadUrlAndCopyProtection(final ApplicationInfo appInfo, boolean isRequestApkSize, String marketDownloadReferer) throws AppException {
        final TelegramPostAppDownload.LogicPrameterForPostAppDownload request = new TelegramPostAppDownload.LogicPrameterForPostAppDownload();
        request.isSilentMode = true;
        request.setApplicationId(appInfo.getApplicationId());
        request.setReferer(marketDownloadReferer);
        request.setMarketVersion(KStaticInfo.getVersionName());
        request.setProvideTarget(appInfo.getProvideTarget());
        request.setBackground(false); //backgroundモードは不使用
        request.setRequestApkSize(isRequestApkSize);
        request.setDownloadAppPackageName(appInfo.getPackageName());
        final TelegramPostAppDownload telegram = new TelegramPostAppDownload(this.context, request);
        final XRoot root = telegramService.getXMLOverConnection(this.context, telegram);
        if (root == null) {
            return null;
        }

        String downloadUrl = null;
        String installLocation = null;
        String binaryHash = null;
        String deliveryRootType = null;
        String dt = null;
        XDl xDl = root.dl;
        if (xDl != null) {
            downloadUrl = xDl.dl_url;
            installLocation = xDl.install_location;
            binaryHash = xDl.binary_hash;
            deliveryRootType = xDl.delivery_root_type;
            dt = xDl.dt;

            DownloadAbortManager manager = new DownloadAbortManager(context);
            // If abort data exists for this app and its stored hash differs from the new one, the
            // abort data is deleted and the request repeated with isRequestApkSize false, which
            // skips this check, so at most one retry follows.
            if (isRequestApkSize && manager.checkAvailableAbortData(appInfo.getApplicationId()) && !manager.compareBinaryHash(appInfo.getApplicationId(), binaryHash)) {
                ApkInstallManager.getInstance().deleteAbortData();
                return getDownloadUrlAndCopyProtection(appInfo, false, marketDownloadReferer);
            }
        }

        // Copy protection comes from the telegram object, not the XML; without a dl element every
        // field but that one is null, and the empty checks in doInBackgroundLogic then report
        // onDlError.
        return new String[]{
                downloadUrl,
                telegram.getCopyProtection(),
                installLocation,
                binaryHash,
                deliveryRootType,
                dt
        };
    }

    /**
     * Besides the URL data, this writes the id, package name and version code from the response
     * into appInfo, and the delivery root type is always the CDN string resource.
     */
    private String[] getDownloadUrlAndCopyProtectionAuInitial(final ApplicationInfo appInfo, String marketDownloadReferer,String deliveryType,String ga,String statusId) throws AppException {
        final TelegramPostInitialSettingAppDownload.LogicParameterForPostInitialSettingAppDownload request = new TelegramPostInitialSettingAppDownload.LogicParameterForPostInitialSettingAppDownload();
        request.isSilentMode = true;
        request.setApplicationId(appInfo.getApplicationId());
        request.setReferer(marketDownloadReferer);
        request.setDeliveryType(deliveryType);
        request.setGa(ga);
        request.setStatusId(statusId);
        final TelegramPostInitialSettingAppDownload telegram = new TelegramPostInitialSettingAppDownload(this.context, request);
        final XRoot root = telegramService.getXMLOverConnection(this.context, telegram);
        if (root == null) {
            return null;
        }

        String downloadUrl = null;
        String copyProtection = null;
        String installLocation = null;
        String binaryHash = null;
        String deliveryRootType = null;
        String dt = null;
        XDl xDl = root.dl;
        if (xDl != null) {
            downloadUrl = xDl.dl_url;
            installLocation = xDl.install_location;
            binaryHash = xDl.binary_hash;
            deliveryRootType = context.getString(R.string.delivery_root_type_cdn);
            dt = xDl.dt;
            copyProtection = xDl.copyprotection;

            appInfo.setApplicationId(xDl.application_id);
            appInfo.setPackageName(xDl.package_name);
            appInfo.setApplicationVersionCode(xDl.application_version_code);

            DownloadAbortManager manager = new DownloadAbortManager(context);
            // Unlike the other method there is no flag to turn this check off, so the retry runs
            // the same check again with the same arguments.
            if (manager.checkAvailableAbortData(appInfo.getApplicationId()) && !manager.compareBinaryHash(appInfo.getApplicationId(), binaryHash)) {
                ApkInstallManager.getInstance().deleteAbortData();
                return getDownloadUrlAndCopyProtectionAuInitial(appInfo, marketDownloadReferer, deliveryType, ga, statusId);
            }
        }

        return new String[]{
                downloadUrl,
                copyProtection,
                installLocation,
                binaryHash,
                deliveryRootType,
                dt
        };
    }

    private void checkCanceled() throws ProcessCanceledException {
        // Reads the task's cancelled state, so cancellation is noticed at most once per polling
        // pass.
        if (isCancelled()) {
            // 終了
            throw new ProcessCanceledException();
        }
    }

    private boolean isDlAppPackageName(String packageName){
        // Returns false while no package has been recorded, so events arriving before setup are
        // ignored.
        return !TextUtils.isEmpty(mDlPackageName) && mDlPackageName.equals(packageName);
    }
}
