/*
 * Downloads and installs a list of apps one at a time on a background logic task.
 * doInBackgroundLogic reads the app list and an optional referer ID, and dlApps skips any package
 * whose ApkData is already working. For each remaining app it asks the server, through
 * getDownloadUrlAndCopyProtection, for a download URL, copy protection, install location, binary
 * hash and delivery data. It then posts a DownloadExecuter to the handler and sleeps until the
 * listener or the executer calls notifyFinishInstall for that package. mWaitInstall and
 * mWaitPackage are shared between the waiting background thread and those callbacks, and a
 * DataManager cancel flag, checked against the same package list, can end the run early.
 */
package com.lanretix.market.logic;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.lanretix.market.R;
import com.lanretix.market.activity.ActivityTopAndRecommends;
import com.lanretix.market.data.ApplicationInfo;
import com.lanretix.market.data.DataManager;
import com.lanretix.market.data.DownloadAbortManager;
import com.lanretix.market.dialog.DialogALMLManager;
import com.lanretix.market.dialog.DialogManager;
import com.lanretix.market.dialog.DialogType;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.CriticalException;
import com.lanretix.market.exception.TelegramException;
import com.lanretix.market.exception.UnmountExternalStrageException;
import com.lanretix.market.logic.telegram.TelegramPostAppDownload;
import com.lanretix.market.service.ApkData;
import com.lanretix.market.service.ApkInstallManager;
import com.lanretix.market.service.ApkInstallManagerService;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.KPackageManager;
import com.lanretix.market.util.KStaticInfo;
import com.lanretix.market.xml.XRoot;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 複数アプリのDLを行うロジッククラス<br>
 *
 * 実行パラメータ:<br>
 *   {@link #PARAM_APP_LIST} アプリ情報<br>
 *
 * 実行パラメータ（無くても可）:<br>
 *   {@link #PARAM_REFERER_ID} リファラーID<br>
 *
 * 処理が終わった際に返すパラメータ:<br>
 *   {@link #RESULT_UPDATABLE_APPS} ダウンロードが実行されたアプリ情報一覧
 */
public class LogicDownloadApps extends LogicBase {

    /** ログタグ */
    private static final String TAG = "LogicDownloadApps";

    /** パラメータ：ダウンロードアプリ情報 */
    public static final String PARAM_APP_LIST = "app_list";

    /** パラメータ：リファラID */
    public static final String PARAM_REFERER_ID = "referer_id";

    public static final String PARAM_UPDATE_MODE = "update_mode";

    /** パラメータ：PermissionList */
    public static final String PARAM_PERMISSION_LIST = "permission_list";

    /** 結果:ダウンロードが実行されたアプリ一覧*/
    public static final String RESULT_UPDATABLE_APPS = "updatable_apps";

    /**コンテキスト**/
    private Context mContext = null;


    /** パッケージマネージャ */
    private KPackageManager mPm = null;

    /**
     * DownloadExecuter instances are posted here, so ApkInstallManager.start runs on the looper of
     * the thread that created this object, while the background thread only polls for completion.
     */
    private Handler mHandler = new Handler(Looper.myLooper());
    /**
     * Volatile because notifyFinishInstall clears it from a callback or handler thread, while
     * dlApps reads it in its one-second polling loop.
     */
    private volatile boolean mWaitInstall = false;
    /**
     * Package the loop is waiting for. Only a finish, error or cancel event for exactly this name
     * releases the wait.
     */
    private String mWaitPackage = null;
    /**
     * Sent with every server request. It is cleared at the first binary-hash mismatch, so abort
     * data is deleted and a re-request made at most once per instance, and every later request
     * sends false.
     */
    private boolean mRequestApkSize = true;        //サイズ要求フラグ



    /** DL結果通知のリスナ */
    private ApkInstallManager.EventListener mListener = new ApkInstallManager.EventListener() {
        // Finish, error and cancel all go to notifyFinishInstall, so the wait loop ends whatever
        // the outcome of the install.
        @Override
        public void onFinish(String packageName, String name, boolean isDownload) {
            notifyFinishInstall(packageName);
        }

        @Override
        public void onError(String packageName, String name, int error, String detail) {
            notifyFinishInstall(packageName);
        }

        @Override
        public void onCanceled(String packageName, String name) {
            notifyFinishInstall(packageName);
        }

        @Override
        public boolean isDlOnly() {
            //全てのインストールをnotify対象とする
            return false;
        }

        // The intermediate events below are ignored, because only terminal events affect the wait.
        @Override
        public void onConnected(String packageName, String name) {
        }

        @Override
        public void onDownloaded(String packageName, String name, File file) {
        }

        @Override
        public void onInstalled(String packageName, String name) {
        }

        @Override
        public void onPreInstall(String packageName, String name) {
        }

        @Override
        public void onProgress(String packageName, String name, int bytes, int total) {
        }

        @Override
        public void onUninstalled(String packageName, String name) {
        }
    };
    /**
     * Keeps the context and creates the package manager that getDownloadUrlAndCopyProtection
     * needs. onPostExecuteLogic sets mPm to null, so this must run again before the object is
     * reused.
     */
    @Override
    public void initialize(Context c, LogicManager manager, LogicType type, LogicCallback callback) {

        super.initialize(c, manager, type, callback);
        mContext = c;

        mPm = new KPackageManager(mContext);

    }

    @Override
    protected LogicParameter doInBackgroundLogic(LogicParameter param)
            throws AppException {

        // With the installer disabled the task ends with a null result and no result keys.
        if (!ApkInstallManager.getInstance().isInstallerEnabled()) {
            return null;
        }
        //リトライダイアログ中にDL中断された場合
        if( DataManager.getInstance().isDialogRetry() ){
            // A flag left set by an earlier failed request (see the catch in
            // getDownloadUrlAndCopyProtection) is first reported to the top screen's listener as
            // an error and then cleared.
            ActivityTopAndRecommends.MarketDownLoadServiceListener mMarketDownLoadServiceListener = DataManager.getInstance().getMarketDownLoadServiceListener();
            if( null != mMarketDownLoadServiceListener ){
                mMarketDownLoadServiceListener.onError("MARKET_DOWNLOAD_DIALOG_RETRY");
            }

            //リトライDLダイアログ中にDL中断フラグ解除
            DataManager.getInstance().setDialogRetry(false);
        }

        //値の取得
        List<ApplicationInfo> downloadApps = (List<ApplicationInfo>)param.get(PARAM_APP_LIST);
        // A missing app list also gives a null result, the same as a disabled installer.
        if(downloadApps == null) {
            return null;
        }
        String refererId = (String)param.get(PARAM_REFERER_ID);

        //結果格納
        LogicParameter outParams = new LogicParameter();
        // outParams is still returned when dlApps gives null, for example when every app was
        // already working, but then without RESULT_UPDATABLE_APPS.
        List<ApplicationInfo> successfulDownload = dlApps(downloadApps, refererId);
        if (successfulDownload != null) {
            outParams.put(RESULT_UPDATABLE_APPS, successfulDownload);
        }

        return outParams;
    }

    @Override
    protected void onPostExecuteLogic(LogicParameter result)
            throws AppException {

        mPm = null;

        // The progress dialog is closed through DialogALMLManager when it has an activity, and
        // otherwise through DialogManager.
        DialogALMLManager digitalMan = DialogALMLManager.getInstance();
        if( digitalMan.hasActivity() ){
            digitalMan.finished( DialogType.TELEGRAM_PROGRESS );
        } else {
            DialogManager.getInstance().finished(DialogType.TELEGRAM_PROGRESS);
        }

        // result may be null here when doInBackgroundLogic returned early.
        callTaskEnd(result);
    }

    /**
     * 複数本アプリのDLを行う
     *
     * @param downloadApps ダウンロードアプリ情報
     * @param refererId リファラID
     * @return 処理が実行されたアプリ一覧。処理対象のアプリが無い場合はnull。
     * @throws AppException 例外
     */
    private List<ApplicationInfo> dlApps(List<ApplicationInfo> downloadApps, String refererId) throws AppException {

        if (downloadApps == null) {
            return null;
        }

        // The listener is added before any download starts, so no completion event for the first
        // app is missed.
        ApkInstallManager manager = ApkInstallManager.getInstance();

        //インストール完了通知を受け取るためにリスナ登録
        manager.addListener(mListener);

        List<ApplicationInfo> inputList = new ArrayList<ApplicationInfo>();

        // The first pass drops apps that are already downloading or installing. For example, with
        // A working and B idle, only B goes on, and A has overWriteDlOnlyStatus applied under its
        // ApkData lock.
        for( ApplicationInfo info: downloadApps ){

            boolean isInstalled = false;
            ApkData apk = manager.getApkData(info.getPackageName());
            if(  (apk != null)  ){
                synchronized (apk) {
                    if ( apk.state.working() ) {
                        //DL中だった
                        isInstalled = true;
                        apk.overWriteDlOnlyStatus();
                    }
                }
            }
            if(!isInstalled){
                //処理中でないアプリ=>次の処理へ進む
                inputList.add( info );
            }
        }

        // Every app is already in progress, so the listener is removed and null is returned.
        if( inputList.size() == 0 ){
            //全て処理中なので何もしない
            manager.removeListener(mListener);
            return null;
        }

        List<ApplicationInfo> successfulDownload = new ArrayList<ApplicationInfo>();

        for (ApplicationInfo info : inputList) {

            //キャンセルされたらLogicを終わらせる
            DataManager dataManager = DataManager.getInstance();
            // A cancel is obeyed only when DataManager.lastDownloadApps has the same package names
            // in the same order as this run's list, so a cancel meant for another batch does not
            // stop this one. The flag is reset so that one cancel is used once.
            if (dataManager.cancelLogicDownloadApps && compareLastApplis(dataManager.lastDownloadApps, downloadApps)) {
                dataManager.cancelLogicDownloadApps = false;
                manager.removeListener(mListener);
                return successfulDownload;
            }

            //DL用URLの取得
            String downloadUrl = "";
            String copyProtection = "";
            String installLocation = "";
            String binaryHash = "";
            String deliveryRootType = "";
            String deliveryRootUrl = "";
            // A null result or an array without six entries skips this app, and it is not added to
            // the result list.
            String[] urls = getDownloadUrlAndCopyProtection(info, "", refererId);

            if (null != urls && urls.length == 6) {
                downloadUrl = urls[0];
                copyProtection = urls[1];
                installLocation = urls[2];
                binaryHash = urls[3];
                deliveryRootType = urls[4];
                deliveryRootUrl = urls[5];

                info.setDeliveryRootType(deliveryRootType);
                info.setDt(deliveryRootUrl);
            } else {
                continue;
            }

            // URL, copy protection and hash are required. Install location and the delivery values
            // may be empty.
            if (TextUtils.isEmpty(downloadUrl) || TextUtils.isEmpty(copyProtection) || TextUtils.isEmpty(binaryHash)) {
                continue;
            }

            //中断データのハッシュが一致しない場合は中断情報を削除してURLを再取得する
            DownloadAbortManager abortManager = new DownloadAbortManager(context);
            // When resumable abort data exists for this application ID and its stored hash differs
            // from the server's hash, the install manager's abort data is deleted and the URL is
            // requested again. mRequestApkSize is cleared first, so the retry request sends false.
            if (mRequestApkSize && abortManager.checkAvailableAbortData(info.getApplicationId())
                    && !abortManager.compareBinaryHash(info.getApplicationId(), binaryHash)) {
                mRequestApkSize = false;
                KLog.i("DL\u4e2d\u65ad\u518d\u958b",
                        "\u30cf\u30c3\u30b7\u30e5\u4e0d\u4e00\u81f4=>\u4e2d\u65ad\u60c5\u5831\u524a\u9664\u3057\u3001URL\u518d\u53d6\u5f97\u3092\u884c\u3044\u307e\u3059\u3002");
                ApkInstallManager.getInstance().deleteAbortData();
                String[] retryUrls = getDownloadUrlAndCopyProtection(info, "", refererId);
                if (retryUrls == null || retryUrls.length != 6) {
                    continue;
                }
                downloadUrl = retryUrls[0];
                copyProtection = retryUrls[1];
                installLocation = retryUrls[2];
                binaryHash = retryUrls[3];
                info.setDeliveryRootType(retryUrls[4]);
                info.setDt(retryUrls[5]);
                if (TextUtils.isEmpty(downloadUrl) || TextUtils.isEmpty(copyProtection) || TextUtils.isEmpty(binaryHash)) {
                    continue;
                }
            } else {
                // Reached when the flag is already false, when no abort data exists, or when the
                // hashes match.
                KLog.i("DL\u4e2d\u65ad\u518d\u958b",
                        "\u30cf\u30c3\u30b7\u30e5\u6bd4\u8f03\u30b9\u30ad\u30c3\u30d7\u3002");
            }

            // The state is checked again because another component may have started this package
            // while the network requests ran.
            ApkData apk = manager.getApkData(info.getPackageName());
            if(  (apk != null)  ){
                synchronized (apk) {
                    if ( apk.state.working() ) {
                        //DL中だった
                        apk.overWriteDlOnlyStatus();
                        continue;
                    }
                }
            }
            // Both fields are set before posting. If they were set after, a fast callback could
            // arrive first, be ignored, and leave the loop waiting forever.
            mWaitInstall = true;
            mWaitPackage = info.getPackageName();

            DownloadExecuter exec = new DownloadExecuter(info, downloadUrl, copyProtection, installLocation, binaryHash);
            // The app counts as successful once its download is posted, not once it has installed.
            mHandler.post(exec);

            // 処理が実行されたアプリに登録
            successfulDownload.add(info);

            //キャンセルされたらLogicを終わらせる
            if(dataManager.cancelLogicDownloadApps && compareLastApplis(dataManager.lastDownloadApps, downloadApps)){
                dataManager.cancelLogicDownloadApps = false;
                manager.removeListener(mListener);
                return successfulDownload;
            }
            //インストール完了まで待機する
            while(mWaitInstall){
                // Polls once a second. An interrupt is only printed and the loop goes on, so the
                // wait ends only through notifyFinishInstall for this package or through a
                // matching cancel.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if( dataManager.cancelLogicDownloadApps && compareLastApplis(dataManager.lastDownloadApps, downloadApps)){
                    dataManager.cancelLogicDownloadApps = false;
                    manager.removeListener(mListener);
                    return successfulDownload;
                }
            }

        }
        //全実行完了後に解除
        manager.removeListener(mListener);

        return successfulDownload;
    }



    /**
     * 前回のDLアプリ一覧と今回のDLアプリ一覧のパッケージ名が一致するか判定する
     */
    private boolean compareLastApplis(List<ApplicationInfo> lastApps, List<ApplicationInfo> downloadApps){


        // Either list being null gives false, and so does a different size.
        if( lastApps == null || downloadApps == null ){
            return false;
        }

        if(lastApps.size() != downloadApps.size() ){
            return false;
        }


        // Compares by index, so order matters: [A,B] against [B,A] gives false.
        for(int i=0; i < lastApps.size(); i++ ){

            ApplicationInfo lastInfo = lastApps.get(i);
            ApplicationInfo downloadInfo = downloadApps.get(i);

            if( !lastInfo.getPackageName().equals(downloadInfo.getPackageName()) ){
                return false;
            }

        }

        return true;

    }




    /**
     * DL用のURLとコピープロテクトを取得する
     *
     * @param info アプリ情報
     * @param mode モード
     * @param refererId リファラID
     * @return String[0]: DL用URL, String[1]: copyprotection, String[2]: install location, String[3]: binary hash,
     *         String[4]: delivery root type, String[5]: dt。nullの場合は取得できなかった。</br>
     * @throws AppException 例外
     **/
    private String[] getDownloadUrlAndCopyProtection(ApplicationInfo info, String mode, String refererId) throws AppException {

        // The application ID is always sent. Package name, version code and signature certificates
        // are added only when existsPackageWithStub reports the package as present.
        TelegramPostAppDownload.LogicPrameterForPostAppDownload param = new TelegramPostAppDownload.LogicPrameterForPostAppDownload();

        //アプリID
        param.setApplicationId(info.getApplicationId());

        //インストール済みの場合パッケージ・バージョン・サインを設定する
        if (mPm.existsPackageWithStub(info.getPackageName(), true)) {
            //パッケージ
            param.setPackageName(info.getPackageName());
            //バージョンコード
            param.setApplicationVersion(String.valueOf(mPm.getVersionCode(info.getPackageName())));
            //Signature
            byte[] signature = mPm.getSignature(info.getPackageName());
            if (signature != null) {
                String[] cert = mPm.loadCert(signature);
                param.setSignature(cert);
            }
        }

        //provideTarget
        if( TextUtils.isEmpty(info.getProvideTarget())){
            KLog.i(TAG, "getDownloadUrlAndCopyProtection() : provide_target\u304c\u8a2d\u5b9a\u3055\u308c\u3066\u3044\u307e\u305b\u3093\u3002(\u4e00\u62ecDL)");
        }

        String provideTarget = "";
        if(info.getProvideTarget() != null)
            provideTarget = info.getProvideTarget();

        //送信するProvideTarget（不正な値の場合は空）
        String sendProvideTarget = "";

        //リファラ
        if (TextUtils.isEmpty(refererId)) {
            // With no referer ID, provide target "1" uses the bulk referer resource and "2" the
            // single-app one. Any other value sets no referer and sends the provide target as an
            // empty string. A given referer ID is used as is, along with the provide target.
            if ("1".equals(provideTarget)) {
                // 一括DL
                param.setReferer(mContext.getString(R.string.referer_id_download_apps));
                sendProvideTarget = provideTarget;
            } else if ("2".equals(provideTarget)) {
                // 個別DL
                param.setReferer(mContext.getString(R.string.referer_id_download_apps_for_single));
                sendProvideTarget = provideTarget;
            } else {
                KLog.i(TAG, "getDownloadUrlAndCopyProtection() : provide_target("
                        + provideTarget + ")\u304c\u4e0d\u6b63\u3067\u3059\u3002(\u4e00\u62ecDL)");
            }
        } else {
            param.setReferer(refererId);
            sendProvideTarget = provideTarget;
        }

        //マーケットバージョン
        param.setMarketVersion(KStaticInfo.getVersionName());

        //ProvideTarget
        param.setProvideTarget(sendProvideTarget);

        param.setMode(mode);

        // The first call passes mode "" so the flag is false. Only a purchase mode of "1" taken
        // from the server response turns the warning flag on.
        param.setWarnningFlag("1".equals(mode));
        // Reflects the current state of the hash-mismatch flag in dlApps.
        param.setRequestApkSize(mRequestApkSize);

        // 管理データ用パッケージ名
        param.setDownloadAppPackageName(info.getPackageName());


        String[] out = null;

        try{
            // 通信処理
            TelegramPostAppDownload telegram =
                    new TelegramPostAppDownload(context, param);
            XRoot root = telegramService.getXMLOverConnection(context, telegram);

            // A null response means no data and the app is skipped.
            if (root == null) {
                return null;
            }

            //dlタグがない場合はpurchaseタグのモードでリトライ
            if( root.dl == null ){
                // When the response has no dl element, the request is made again with the purchase
                // element's mode. With no purchase element either, out is still null and the app
                // is skipped.
                if( root.purchase != null )
                    out = getDownloadUrlAndCopyProtection(info, root.purchase.mode, refererId);

                return out;
            }

            //DL先URL
            String dl_url = root.dl.dl_url;
            String location = root.dl.install_location;
            String binaryHash = root.dl.binary_hash;
            String deliveryRootType = root.dl.delivery_root_type;
            String deliveryRootUrl = root.dl.dt;


            // The index order here matches the order in which dlApps reads the array.
            out = new String[6];
            //コピー開始URL
            out[0] = dl_url;
            //コピープロテクト
            out[1] = telegram.getCopyProtection();

            out[2] = location;
            out[3] = binaryHash;
            out[4] = deliveryRootType;
            out[5] = deliveryRootUrl;

        }catch(AppException e){

            //キャンセルフラグをもとに戻す
            DataManager.getInstance().cancelLogicDownloadApps = false;
            // On a request failure the cancel flag is reset, the retry flag is set so the next run
            // reports MARKET_DOWNLOAD_DIALOG_RETRY, and the listener is removed before the
            // exception is rethrown and ends dlApps.
            DataManager.getInstance().setDialogRetry(true);
            ApkInstallManager.getInstance().removeListener(mListener);

            throw e;
        }
        return out;

    }


    @Override
    protected void onProgressUpdate(Integer... values) {
        // Every progress update is reported as a TelegramException through errorProcess, whatever
        // its values.
        errorProcess(new TelegramException());
    }

    @Override
    protected void onCancelledLogic() {

    }

    @Override
    protected void onPreExecuteLogic() {

    }

    /**
     * インストール完了を受けて待機を解除する
     * @param packageName パッケージ名
     */
    private void notifyFinishInstall(String packageName) {


        // Events for other packages do not end the wait, but the retry flag below is cleared on
        // every event.
        if(mWaitPackage != null && mWaitPackage.equals(packageName))
        {
            mWaitPackage = null;
            mWaitInstall = false;
        }

        DataManager.getInstance().setDialogRetry(false);

    }


    /**
     * Carries one app's download arguments from the background thread to the handler thread.
     */
    private class DownloadExecuter implements Runnable{

        private ApplicationInfo mAppInfo = null;
        private String mUrl = null;
        private String mCopyProtection = null;
        private String mInstallLocation = null;
        private String mBinaryHash = null;


        /**
         * Starts ApkInstallManagerService on the constructing background thread, before the run is
         * posted.
         */
        public DownloadExecuter(ApplicationInfo appInfo, String url, String copyProtection, String location, String binaryHash){
            mAppInfo = appInfo;
            mUrl = url;
            mCopyProtection = copyProtection;
            mInstallLocation = location;
            mBinaryHash = binaryHash;
            //サービスを起動させる
            context.startService(ApkInstallManagerService.getIntent(context));
        }

        @Override
        public void run() {
            //指定URLからファイルをダウンロードする処理の実行
            ApkInstallManager manager = ApkInstallManager.getInstance();
            try {
                // For these two failures notifyFinishInstall is called directly, so the wait loop
                // does not stay blocked on this package.
                manager.start(mAppInfo, mUrl, mCopyProtection, mInstallLocation, mBinaryHash);
            } catch (CriticalException e) {
                notifyFinishInstall(mAppInfo.getPackageName());
            } catch (UnmountExternalStrageException e) {
                notifyFinishInstall(mAppInfo.getPackageName());
            }

        }

    }
}
