/*
 * Runs a download flow for one or more application IDs passed in the launch intent's DOWNLOAD_APPS
 * extra. It authenticates, asks the logic layer which apps are supported, and then leads the user
 * through registration, permission, consent and download-confirmation dialogs. A single ID goes
 * through DOWNLOAD_APPS_INFO requests, which may branch into warning, agreement, password or
 * wallet steps before startDownloads polls on a worker thread until ApkInstallManager events clear
 * mWaitInstall. Several IDs are handed to DownloadAppsService, and a MarketDownLoadServiceListener
 * is registered in DataManager for its errors and retries. Without IDs, it only picks a top URL
 * from the BU flag. Most end-of-flow callbacks call finish() only when mBootIntent is false.
 */
package com.lanretix.market.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TimingLogger;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.lanretix.market.R;
import com.lanretix.market.data.ApplicationInfo;
import com.lanretix.market.data.ConsentApps;
import com.lanretix.market.data.DataManager;
import com.lanretix.market.device.KddiInstaller;
import com.lanretix.market.dialog.DialogALMLManager;
import com.lanretix.market.dialog.DialogAgreement;
import com.lanretix.market.dialog.DialogAtatchApp;
import com.lanretix.market.dialog.DialogCallback;
import com.lanretix.market.dialog.DialogConsentList;
import com.lanretix.market.dialog.DialogDownloadApps;
import com.lanretix.market.dialog.DialogDownloadRecommended;
import com.lanretix.market.dialog.DialogLaunchApp;
import com.lanretix.market.dialog.DialogManager;
import com.lanretix.market.dialog.DialogParameter;
import com.lanretix.market.dialog.DialogProgress;
import com.lanretix.market.dialog.DialogProgressPlural;
import com.lanretix.market.dialog.DialogPromptingWifi;
import com.lanretix.market.dialog.DialogType;
import com.lanretix.market.dialog.DialogWarningFlag;
import com.lanretix.market.dialog.DialogYesOnlyMessage;
import com.lanretix.market.dialog.DownloadRecommendsViewManager;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.CriticalException;
import com.lanretix.market.exception.UnmountExternalStrageException;
import com.lanretix.market.logic.LogicCallback;
import com.lanretix.market.logic.LogicManager;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.logic.LogicType;
import com.lanretix.market.logic.LogicWalletParameter;
import com.lanretix.market.service.ApkData;
import com.lanretix.market.service.ApkInstallManager;
import com.lanretix.market.service.ApkInstallManagerService;
import com.lanretix.market.service.DownloadAppsService;
import com.lanretix.market.service.DownloadHelper;
import com.lanretix.market.ui.AliasAuoneIDManager;
import com.lanretix.market.ui.BuRegistrationCallBack;
import com.lanretix.market.ui.BuRegistrationManager;
import com.lanretix.market.ui.ConsentJudge;
import com.lanretix.market.ui.PasswordAuthView;
import com.lanretix.market.ui.PasswordAuthViewManager;
import com.lanretix.market.ui.WalletManager;
import com.lanretix.market.util.AuthChecker;
import com.lanretix.market.util.DownloadUtil;
import com.lanretix.market.util.InstallUtil;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.KPackageManager;
import com.lanretix.market.util.KStaticInfo;
import com.lanretix.market.util.KStringUtil;
import com.lanretix.market.util.KWebUtil;
import com.lanretix.market.util.NetworkUtil;
import com.lanretix.market.util.PassdayUtil;
import com.lanretix.market.xml.XPasswordInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ActivityTopAndRecommends extends ActivityBase
                                      implements BuRegistrationCallBack {
    /**
     * Intent extra key read into mBootIntent; when true, the callbacks below skip most of their
     * finish() calls, so the activity stays open after dialogs close.
     */
    public  static final String BOOT_INTENT     = "BOOT_INTENT";

    /*********************************************************
    【一括】同時ダウンロード機能
*********************************************************/
    public static ApkData downloadAbortData;

    /**
     * Supported-app list from the CHECK_BU_APP_LIST result; it feeds the consent request and the
     * download dialogs, is replaced on each result, and is cleared in onDestroySafety.
     */
    private List<ApplicationInfo>       appInfoList;

    /**
     * Action strings passed to MarketDownLoadServiceListener.onError: the retry action re-shows
     * the progress dialog, and any other action, including the "MARKET_DOWNLOAD_SERVICE_FINISH"
     * value below, finishes the activity.
     */
    public static final String MARKET_DOWNLOAD_DIALOG_RETRY  = "MARKET_DOWNLOAD_DIALOG_RETRY";
    public static final String MARKET_DOWNLOAD_SERVICE_ERROR = "MARKET_DOWNLOAD_SERVICE_FINISH";
    
    /**
     * Holds "1" after startBuUserTask and "9" after startNonBuUserTask;
     * downloadRecommendedCallback compares it with "1" to choose between hiding progress and
     * offering registration.
     */
    private String buContractStatus = "9";

    private boolean mBootIntent = false;

    public static final String DOWNLOAD_APPS = "DOWNLOAD_APPS";
    public static final String REFERER_ID    = "REFERER_ID";

    /**
     * Set whenever a registration dialog is shown and reset to null by every registration
     * callback, so it only refers to a manager while its dialog flow is pending.
     */
    private BuRegistrationManager   mBuRegistrationManager	= null;

    /** アプリインストール状態<br>
     * （ダウンロード／バージョンアップ／インストール済み／動作未確認／エラー／その他） */
    private final int APP_STATUS_DOWNLOAD       = 1;
    /**
     * Results of getAppStatus, switched on in showSingleDownloadDialog; APP_STATUS_OTHER falls
     * into the default case, so no dialog is shown for it.
     */
    private final int APP_STATUS_VERSION_UP     = 2;
    private final int APP_STATUS_INSTALLED      = 3;
    private final int APP_STATUS_UNSUPPORT      = 4;
    private final int APP_STATUS_INVALID        = 5;
    private final int APP_STATUS_OTHER          = 99;

    /** 現在ダウンロード中AppInfo Dialog表示用 */
    private ApplicationInfo mAppInfo = null;

    /** 対応済みアプリ情報リスト 単一FALSE/複数TRUEに使用 */
    private List<ApplicationInfo> mSupportAppInfoList = null;

    /**
     * Rebuilt from appInfoList on every requestPostAppConsentDetail call and set to null in
     * onDestroySafety.
     */
    private List<String>	mApplicationIdList = new ArrayList<String>();
    private List<ConsentApps>   consentAppList = null;
    /**
     * True when the DOWNLOAD_APPS value held no comma; this selects the single-app branch in every
     * later callback.
     */
    private boolean             mSingleDownload = false;
    /**
     * Decides in showDownloadingDialog whether the single or the plural progress dialog is shown.
     */
    private boolean             isShowSingleDlProgressDlg = false;
    ConsentJudge consentJudge = null;

    /**
     * Created only for multi-app downloads and registered in DataManager; onDestroySafety
     * unregisters it only when this field is set.
     */
    private MarketDownLoadServiceListener mMarketDownLoadServiceListener = null;
    LogicType logicType = null;
    /**
     * Intent IDs in their original order; the consent result is re-sorted to match this order.
     */
    private String[] mIdList = null;	/**< 受け取り用ApplicationIdリスト (DOWNLOADS_APPS)          */

    /**
     * Rebuilt on each requestDownLoadAppSingle around that call's LogicManager; the password view
     * receives it, and both wallet callbacks call removeAliasAuoneId on it.
     */
    private AliasAuoneIDManager	mIdMgr = null;					/*< au one id制御  */
    /**
     * Mode and transaction ID come from a DOWNLOAD_APPS_INFO result and are sent back with the
     * follow-up request; mTransactionId is set to null after each such request is built.
     */
    private String mModeString = null;
    private String mTransactionId = null;
    /**
     * Taken from the REFERER_ID extra, or set to a default string in the wallet branch for provide
     * target "2".
     */
    private String mRefererId     = null;
    private String mPassword_kbn  = null;

    /**
     * Volatile because startDownloads reads it in a polling loop on a worker thread while
     * notifyFinishInstall clears it from listener callbacks; without volatile the loop might never
     * see the change.
     */
    private volatile boolean  mWaitInstall            = false; // インストールの終了を待つか
    /**
     * Only a finishing event for this package name clears mWaitInstall.
     */
    private String            mWaitPackage            = null;  // インストール完了を待ってるパッケージ名

    private PasswordAuthViewManager           mPwViewManager  = null; // パスワード入力画面Manager
    private WalletManager   mWalletManager        = null;  // ウォレット画面処理
    /**
     * Built while the activity is constructed, so it posts to the main looper; DownloadExecuter
     * runs through it so that ApkInstallManager.start runs off the polling thread.
     */
    Handler                   mHandler                = new Handler(Looper.myLooper());
    private TimingLogger       mTimingLogger           = null;

    /**
     * The multi-app list kept so that a retry action from the download service can re-show the
     * same progress dialog.
     */
    private List<ApplicationInfo> mRetryList = null;

    /**
     * Bound in every onResume; for each package it refreshes the shown app's data size on install
     * and cancels the shown app's download on error.
     */
    private final ApkInstallManager.EventListener installEventListener = new ApkInstallManager.EventListener() {
        @Override
        public void onConnected(String packageName, String appName) {
            // Do Nothing
        }
        @Override
        public boolean isDlOnly() {
            return false;
        }
        @Override
        public void onDownloaded(String packageName, String appName, File apkFile) {
            // Do Nothing
        }
        @Override
        public void onInstalled(String packageName, String appName) {
            ApkInstallManager manager = ApkInstallManager.getInstance();
            ApkData data = manager.getApkData(packageName);

            // 表示中のアプリの場合はデータサイズを更新する
            if ((mAppInfo != null) && (packageName.equals(mAppInfo.getPackageName()))) {
                // The ApkData total size replaces the size from the server, so the dialogs show
                // the size that was actually downloaded.
                mAppInfo.setDataSize(Integer.toString(data.totalSize));
            }

            // Runs for every installed package, not only the shown one, so finished entries do not
            // stay in the manager.
            manager.removeApkData(packageName);
        }
        @Override
        public void onUninstalled(String packageName, String appName) {
            // Do Nothing
        }
        @Override
        public void onError(String packageName, String appName, int error, String message) {
            // 表示中のアプリでエラーになった場合はダウンロードをキャンセル
            if (null != mAppInfo
                    && packageName.equals(mAppInfo.getPackageName())) {
                // Errors for other packages are ignored here; only the app shown in the dialog has
                // its download cancelled.
                ApkInstallManager.getInstance().cancel(packageName);
            }
        }
        @Override
        public void onCanceled(String packageName, String appName) {
            // Do Nothing
        }
        @Override
        public void onFinish(String packageName, String appName, boolean notified) {
            // Do Nothing
        }
        @Override
        public void onProgress(String packageName, String appName, int downloadedSize, int totalSize) {
            // Do Nothing
        }
        @Override
        public void onPreInstall(String packageName, String appName) {
            // nop.
        }
    };

    /*-----------------------------------------------------------------------------
    Public Methods
-----------------------------------------------------------------------------*/
    public int getSelectedTab(){
        // Always tab 0; this screen has no tabs of its own.
        return 0;
    }

    /**
     * Order in onCreateSafety: layout and init, then the installer check, then splitting the IDs
     * to choose the single or multi logic type, then authentication; the supported-app query
     * starts only after authentication succeeds.
     */
    @Override
    protected void onCreateSafety(Bundle savedInstanceState) throws AppException {
        // The logger opened here is closed by whichever dialog-display step runs last
        // (dispDialogForDownLoadInALump, consentDialogCallback or showSingleDownloadDialog).
        mTimingLogger = KLog.startSimpleSubstanceTimingLogger("一括ダウンロード機能");

        setContentView(R.layout.top_and_reccomends);
        init();
        
        final String appIds = getIntent().getStringExtra(DOWNLOAD_APPS);
        mBootIntent = getIntent().getBooleanExtra(BOOT_INTENT, false);
        // A missing or empty DOWNLOAD_APPS value skips the whole download flow and only chooses a
        // top URL through checkBuContractStatus.
        if (!TextUtils.isEmpty(appIds)) {
            //デバイスチェック（KDDIアプリ連携）
            if (!KddiInstaller.exists(getApplicationContext())) {
                // KDDIアプリ連携未導入ダイアログ表示
                DownloadUtil.showInstallerNotEquippedDialog(this);
                return;
            }
            
            putStartupTimingLog("KDDI無効化チェック");

            /***********************************
             * 遷移画面条件判定
             **********************************/
             mIdList = appIds.split(",");
             // Example: "A,B" gives mIdList [A, B] and CHECK_BU_APP_LIST; "A" gives [A] and the
             // single type. "A," also gives [A], because split drops trailing empty strings, but
             // it still takes the multi type because a comma is present.
             if (appIds.contains(",") == false) {
                 mSingleDownload = true;
                 logicType = LogicType.CHECK_BU_APP_LIST_SINGLE;
             } else {
                 mSingleDownload = false;
                 logicType = LogicType.CHECK_BU_APP_LIST;
             }


            AuthChecker checker = new AuthChecker();
            DialogManager manager = DialogManager.getInstance();
            
            checker.check(this, marketAuthManager, manager, new AuthChecker.AuthListener() {
                
                @Override
                public void onSuccess() {
                    // 認証処理
                    putStartupTimingLog("認証処理");
                    LogicParameter param = new LogicParameter();
                    // The raw comma-joined string is sent as one parameter; the result arrives in
                    // mCallback.taskEndCallback.
                    param.put("application_id", appIds);
                    if (logicManager != null) {
                        logicManager.interruptStart(logicType, mCallback, param);
                    }
                }
                
                @Override
                public void onError(AuthChecker.ErrorType errorType, int errorField) {
                    // Authentication failure ends the screen unless it was started with
                    // BOOT_INTENT.
                    if(!mBootIntent){
                       finish();
                    }
                }
            });

        } else {
            checkBuContractStatus();
        }
    }

    private void init() {
        mPwViewManager = new PasswordAuthViewManager(this);
        consentJudge = new ConsentJudge(getApplicationContext());
        
        // Clears any abort data left over from an earlier instance, because the field is static.
        downloadAbortData = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        ApkInstallManager manager = ApkInstallManager.getInstance();
        // Entries for already installed APKs are dropped before the listener is bound again, so a
        // returning user does not get stale install events.
        manager.removeInstalledApkData();
        manager.bind(installEventListener);
    }
    
    @Override
    protected void onRestartSafety() throws AppException {
    }
    
    @Override
    protected void onStopSafety() {
    }

    @Override
    protected void onDestroySafety() {
        // The lists are cleared before the references are set to null, so any other holder of the
        // same list objects also sees them empty.
        if(mApplicationIdList != null){
            mApplicationIdList.clear();
        }
        if(appInfoList != null){
            appInfoList.clear();
        }
        if(consentAppList != null){
            consentAppList.clear();
        }
        consentJudge = null;
        mApplicationIdList = null;
        appInfoList = null;
        consentAppList = null;

        // Unregisters only if this activity registered a listener, which happens only on the
        // multi-app path in dlAppsCallback.
        if(mMarketDownLoadServiceListener != null){
            DataManager dm = DataManager.getInstance();
            dm.setMarketDownLoadServiceListener(null);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode) {

            // 二段階認証の表示中の場合は、
            DataManager dm = DataManager.getInstance();
            // Returning true consumes the back key, so the activity is not finished while the
            // two-step verification view is showing.
            if(dm.isTwoStepCertificationVisible()){
                KLog.d(
                        "二段階認証",
                        "二段階認証表示中のため、親画面の戻るキー押下処理をスキップします。");
                // 二段階認証を表示しているときは、親画面の戻るキー操作でのFinish処理を抑制
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Collects the application IDs of appInfoList in list order and starts
     * POST_APP_CONSENT_DETAIL_URL right away with interruptStart followed by startQueue; the
     * result comes back in mCallback. It needs appInfoList to be non-null.
     */
    private void requestPostAppConsentDetail() {

        LogicParameter  param = new LogicParameter();
        mApplicationIdList.clear();
        for (int i = 0; i < appInfoList.size(); i++) {
            mApplicationIdList.add(appInfoList.get(i).getApplicationId());
        }
        param.put("KEY_APPLICATION_ID_LIST", mApplicationIdList);
        logicManager.interruptStart(LogicType.POST_APP_CONSENT_DETAIL_URL, mCallback, param);
        logicManager.startQueue();

    }
    /**
     * 外部連携からの、アプリケーションダウンロードの呼び出し
     *
     * @param refererId
     *            インストール経路ID
     */
    private void requestDownLoadAppSingle(ApplicationInfo supportAppInfo, String refererId, String argModeString, 
                                          String argTransactionId, String argPassword, String argKbn) {
        // A new LogicManager is used here rather than the activity's logicManager. When the
        // installer is missing or disabled, the method returns without a request and without
        // showing progress.
        DownloadHelper helper = new DownloadHelper(getApplicationContext());
        LogicManager manager = new LogicManager();
        if (helper.hasKddiInstaller() == false) {
            return;
        }

        // 端末ごとのKDDIアプリ連携無効設定がONの場合は処理を抜ける
        boolean enabled = new KddiInstaller().isEnabled(getApplicationContext());
        if (!enabled) {
            return;
        }

        manager.initialize(getApplicationContext());
        LogicParameter param = new LogicParameter();
        param.put("referer_id", refererId);
        param.put("app_info", supportAppInfo);

        // Optional values are added only when non-null, so the first call (all null) sends just
        // the referer and app info, while follow-ups add mode, transaction and password data.
        if(argModeString != null){
            param.put("mode", argModeString);
        }
        if(argTransactionId != null){
            param.put("transaction_id", argTransactionId);
        }
        if(argPassword != null){
            param.put("security_pass", argPassword);
        }
        if(argKbn != null){
            param.put("password_kbn", argKbn);
        }
        manager.isSuspenedNow = false;
        manager.interruptStart(LogicType.DOWNLOAD_APPS_INFO, mLogicDownloadAppSingleCallback, param);

        // The progress dialog shown here is hidden by mLogicDownloadAppSingleCallback in both its
        // end and cancel paths.
        showProgress();
        // The alias ID manager is tied to this request's LogicManager, so the password view and
        // wallet steps that follow use it.
        mIdMgr = new AliasAuoneIDManager(manager);
    }

    /**
     * Run on a new Thread so that the one-second polling loop in startDownloads does not block the
     * UI thread.
     */
    private class StartDownloadSingle implements Runnable {
        ApplicationInfo appInfo;
        public StartDownloadSingle(ApplicationInfo info){
            this.appInfo = info;
        }

        @Override
        public void run() {
            startDownloads(appInfo);
        }

    }

    /**
     * The constructor starts ApkInstallManagerService as soon as the executer is built; run() is
     * posted to mHandler and only then calls ApkInstallManager.start.
     */
    private class DownloadExecuter implements Runnable{
        private ApplicationInfo mAppInfo = null;
        private String mUrl = null;
        private String mCopyProtection = null;
        private String mInstallLocation = null;
        private String mBinaryHash = null;

        /**
         * 指定したAPK情報でダウンロードを開始する準備をし、サービスを開始する
         * @param appInfo アプリ情報
         * @param url ダウンロード先アドレス
         * @param copyProtection コピー許可
         * @param install_location インストールロケーション
         * @param hash バイナリハッシュ
         */
        public DownloadExecuter(ApplicationInfo appInfo, String url, String copyProtection, String install_location, String hash){
            mAppInfo = appInfo;
            mUrl = url;
            mCopyProtection = copyProtection;
            mInstallLocation = install_location;
            mBinaryHash = hash;

            // サービスを開始
            Context ctx = getApplicationContext();
            ctx.startService(ApkInstallManagerService.getIntent(ctx));
        }

        @Override
        public void run() {
            try {
                // ダウンロードを開始する
                ApkInstallManager manager = ApkInstallManager.getInstance();
                // Storage and critical failures are reported, and the wait for this package is
                // ended here.
                manager.start(
                                        mAppInfo,
                                        mUrl,
                                        mCopyProtection,
                                        mInstallLocation,
                                        mBinaryHash);
            } catch (CriticalException e) {
                // 失敗時は待機を終了する
                notifyFinishInstall(mAppInfo.getPackageName());
                // Ending the wait before reporting lets the polling loop in startDownloads exit
                // even though no listener event will arrive for this package.
                errorProcess(e);
            } catch (UnmountExternalStrageException e) {
                // 失敗時は待機を終了する
                notifyFinishInstall(mAppInfo.getPackageName());
                showUnmountExternalStrageDialog();
            }
        }
    }

    /**
     * ダウンロードを開始し、インストールの終了かキャンセルまで待機する
     */
    private void startDownloads(ApplicationInfo appInfo){
    	// ダウンロード開始したことを通知する
        ApkInstallManager manager = ApkInstallManager.getInstance();
        // mListener's finish, error and cancel events clear mWaitInstall; the listener is removed
        // on every return path, so the next app's download starts without it.
        manager.addListener(mListener);

        //ダウンロード実行
        DataManager dm = DataManager.getInstance();

        ApkData data = manager.getApkData(appInfo.getPackageName());
        if(data != null){
            // The state is checked and the DL-only status is overwritten while holding the ApkData
            // monitor; an entry that is already working gets no second download or install.
            synchronized (data) {
                //すでに登録済みの場合は、ダウンロード処理をさせないようにする
                if(data.state.working()){
                    data.overWriteDlOnlyStatus();
                    manager.removeListener(mListener);
                    return; //ダウンロード／インストール処理をさせずに、メソッド終了
                }
            }
        }

        // ダウンロード監視用に
        mWaitInstall = true;
        mWaitPackage = appInfo.getPackageName();

        // ApkInstallManagerへインストール依頼
        String url = appInfo.getDlUrl();
        String copyProtection = appInfo.getCopyProtection();
        String installLocation = appInfo.getInstallLocation();
        String binaryHash = appInfo.getBinaryHash();

        DownloadExecuter executer = new DownloadExecuter(appInfo, url, copyProtection, installLocation, binaryHash);
        mHandler.post(executer);

        List<ApplicationInfo> infos = new ArrayList<ApplicationInfo>();
        infos.add(appInfo);

        // 全てのダウンロード終了をサービスからの通知か、キャンセルまで待機する
        if( dm.cancelLogicDownloadApps && compareLastApplis(dm.lastDownloadApps, infos)){
        	// 中断している場合はループしない
            dm.cancelLogicDownloadApps = false;
            manager.removeListener(mListener);
            return;
        }
        // Polls once per second until notifyFinishInstall clears the flag or a matching cancel
        // appears; an interrupt is only logged, and the loop goes on.
        while( mWaitInstall ){
            try {
			    Thread.sleep(1000);
		    } catch (InterruptedException e) {
			    e.printStackTrace();
		    }
            // 現在ダウンロード中リストの内容がキャンセルしたときと同じであれば離脱する
            if( dm.cancelLogicDownloadApps && compareLastApplis(dm.lastDownloadApps, infos)){
                dm.cancelLogicDownloadApps = false;
                manager.removeListener(mListener);
                return;
            }
        }

        // 次のアプリケーションのDLのためにリスナー解除
        manager.removeListener(mListener);
    }

    /**
     * True only when both lists are non-null, equal in size and hold the same package names at
     * each index. Example: [p1] against [p1] gives true; [p1, p2] against [p1] gives false on
     * size; null on either side gives false.
     */
    private boolean compareLastApplis(List<ApplicationInfo> lastDownloadApps, List<ApplicationInfo> downloadingList) {
        if( lastDownloadApps != null && downloadingList != null ){
            // リストの数が同じであること
            if(lastDownloadApps.size() != downloadingList.size()){
                return false;
            }
            // 同じ位置に同じパッケージ名のアプリケーションが含まれていること
            for (int i = 0; i < lastDownloadApps.size(); i++) {
                ApplicationInfo last = lastDownloadApps.get(i);
                ApplicationInfo dling = downloadingList.get(i);
                if(!last.getPackageName().equals(dling.getPackageName())){
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Shows the wallet container when flg is true and removes it from layout (GONE) when false;
     * the wallet branch opens it, and both wallet callbacks close it.
     */
    public void setWalletMode(boolean flg) {
        // ウォレット画面の表示切替
        FrameLayout wallet_base = (FrameLayout)findViewById(R.id.wallet_layout);

        if (flg) {
            wallet_base.setVisibility(View.VISIBLE);
        } else {
            wallet_base.setVisibility(View.GONE);
        }
    }

    /**
     * 指定したURLでダウンロードを実行する
    *
    * @param url ダウンロードURL
    * @param copyProtection コピー許可
    * @param install_location インストールロケーション<br>
    *            00:自動（端末設定に従う）<br>
    *            01：強制サーバー<br>
    *            02：強制本体
    * @param hash バイナリハッシュ
    * @return true：ダウンロード可能 false：外部ストレージが取れないなどでダウンロード不可
    */
    private boolean execDownload(
        String url,
        String copyProtection,
        String install_location,
        String hash) {

        // Queues mAppInfo with the current mRefererId through putQueue; storage and critical
        // failures are reported, and false is returned instead of throwing.
        try {
            ApkInstallManager manager = ApkInstallManager.getInstance();
            manager.putQueue(mAppInfo, url, copyProtection, install_location, mRefererId, hash);
        } catch (UnmountExternalStrageException e) {
            //外部ストレージが取れない場合アラートダイアログ表示
            showUnmountExternalStrageDialog();
            return false;
        } catch (CriticalException e) {
            errorProcess(e);
            return false;
        }

        return true;
    }

    /**
     * Events for any package other than the one awaited are ignored. Example: while waiting for
     * "a.b", onFinish("c.d") leaves the loop running, and onFinish("a.b") stops it.
     */
    private	void notifyFinishInstall(String packageName) {
        // ダウンロード中としていた場合に
        if(mWaitPackage != null && mWaitPackage.equals(packageName)){
        	// ダウンロード終了をマーキング
            mWaitInstall = false;
            mWaitPackage = null;
        }
    }

    /**
     * Only onError, onCanceled and onFinish end the wait; onInstalled does not, so the loop keeps
     * waiting until the manager reports the finish.
     */
    private ApkInstallManager.EventListener   mListener   = new ApkInstallManager.EventListener() {
        @Override
        public void onError(String packageName, String appName, int error, String message) {
        	notifyFinishInstall(packageName);
        }
        @Override
        public void onCanceled(String packageName, String appName) {
            notifyFinishInstall(packageName);
        }
        @Override
        public void onConnected(String packageName, String appName) {
            // nop.
        }
        @Override
        public boolean isDlOnly() {
            return false;
        }
        @Override
        public void onDownloaded(String packageName, String appName, File apkFile) {
            // nop.
        }
        @Override
        public void onFinish(String packageName, String appName, boolean notified) {
        	notifyFinishInstall(packageName);
        }
        @Override
        public void onInstalled(String packageName, String appName) {
            // nop.
        }
        @Override
        public void onProgress(String packageName, String appName, int downloadedSize, int totalSize) {
            // nop.
        }
        @Override
        public void onUninstalled(String packageName, String appName) {
            // nop.
        }
        @Override
        public void onPreInstall(String packageName, String appName) {
         // nop.
        }
    };

    /**
     * Posting through a handler on the calling thread's looper defers the dialog until the current
     * work returns; the dialog callback ignores every urge.
     */
    private void showUnmountExternalStrageDialog() {
        Handler mHandler = new Handler(Looper.myLooper());
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                dialogManager.showDialog(DialogType.UNAVAILABLE_STORAGE, new DialogCallback() {
                    @Override
                    public void dialogEvent(DIALOG_URGE urge, DialogParameter dParam) {                
                    }
                }, null);
            }
        });
    }

    //ダウンロードプログレスダイアログ
    private void startDownloadingDialog(List<ApplicationInfo> downloadAppInfoList) {
        // A null or empty list shows nothing. Exactly one app shows the single progress dialog;
        // two or more keep the list for the plural dialog. mAppInfo becomes the first entry in
        // both cases.
        if (downloadAppInfoList == null || downloadAppInfoList.size() == 0 ) {
            return;
        }
        isShowSingleDlProgressDlg = (downloadAppInfoList != null && downloadAppInfoList.size() == 1);
        if (!isShowSingleDlProgressDlg) {
            mSupportAppInfoList = downloadAppInfoList;
        }
        mAppInfo = downloadAppInfoList.get(0);
        showDownloadingDialog();

    }

    private void showDownloadingDialog() {
        // The single dialog receives mAppInfo under "APP_INFO"; the plural dialog receives
        // mSupportAppInfoList and its own callback.
        if (isShowSingleDlProgressDlg) {
            //------単一ダウンロード----------------------------------
            DialogManager manager = DialogManager.getInstance();
            DialogParameter dParam = new DialogParameter();

            //ダウンロードプログレスダイアログパラメータのセット
            DialogProgress.setDefaultParam(this, dParam);
            dParam.put("APP_INFO", mAppInfo);
             manager.showDialog(DialogType.DOWNLOAD_PROGRESS, mDialogCallback, dParam);
        } else {
            //------複数ダウンロード----------------------------------
            DialogManager manager = DialogManager.getInstance();
            DialogParameter dParam = new DialogParameter();

            //ダウンロードプログレスダイアログパラメータのセット
            DialogProgressPlural.setDefaultParam(this, dParam);
            dParam.put("APP_INFO_LIST", mSupportAppInfoList);
            manager.showDialog(DialogType.DOWNLOAD_PROGRESS_PLURAL, mDialogPluralCallback, dParam);
        }
    }

    DialogCallback mDialogCallback = new DialogCallback() {
        @Override
        public void dialogEvent(DIALOG_URGE urge, DialogParameter dParam) {
            // Only MASH_UP does anything beyond closing, by launching the downloaded app; then
            // every urge finishes the activity unless it was started with BOOT_INTENT.
            if(DIALOG_URGE.DIALOG_URGE_YES == urge || DIALOG_URGE.DIALOG_URGE_CANCEL == urge){
            }else if(DIALOG_URGE.DIALOG_URGE_MASH_UP == urge){
                onClickBootApplication(mAppInfo);
            }else if(DIALOG_URGE.DIALOG_URGE_FINISH == urge){
            }
            if(!mBootIntent){
                finish();
            }
        }
    };

    DialogCallback mDialogPluralCallback = new DialogCallback() {
        @Override
        public void dialogEvent(DIALOG_URGE urge, DialogParameter dParam) {
            // Every urge ends the same way: the activity finishes unless it was started with
            // BOOT_INTENT.
            if(DIALOG_URGE.DIALOG_URGE_YES == urge || DIALOG_URGE.DIALOG_URGE_CANCEL == urge || DIALOG_URGE.DIALOG_URGE_MASH_UP == urge){
            }else if(DIALOG_URGE.DIALOG_URGE_FINISH == urge){
            }
            if(!mBootIntent){
                finish();
            }
        }
    };

    private void onClickBootApplication(ApplicationInfo appInfo) {
        KPackageManager kpm = new KPackageManager(getApplicationContext());
        // When no main activity intent is found, nothing is launched; errors from starting the
        // activity go to errorProcess.
        Intent appIntent = kpm.getMainActivityIntent(appInfo.getPackageName());
        if(null != appIntent){
            try {
                getApplicationContext().startActivity(appIntent);
            } catch (Exception e) {
                errorProcess(e);
            }
        }
    }

    private void startNonBuUserTask() {
        DataManager manager = DataManager.getInstance();
        String url = manager.getTopUrl();
        // Marks the user as non-BU ("9") before the URL is checked, so the status is updated even
        // when no top URL exists.
        buContractStatus = "9";
        if (null != url) {
            enableWebkit(url);
        }
    }

    private void enableWebkit(String url) {
    }

    private void resetTopLayoutScreen() {
    }

    private void viewTopLayoutScreen() {
    }

    
    public void checkBuContractStatus() {
        DataManager dm = DataManager.getInstance();
        String mFlag = dm.getBuFlag();
        // Only the flag value "1" selects the BU path; any other value takes the non-BU path.
        if (mFlag.equals("1")) {
            startBuUserTask();
        } else {
            startNonBuUserTask();
        }
    }

    private void startBuUserTask() {
        DataManager manager = DataManager.getInstance();
        String url = manager.getTopUrlBU();
        buContractStatus = "1";
        if (null != url) {
            enableWebkit(url);
        }
    }

    public void showSupportedAppDialog() {
        // The view manager loads the list with rdmCallback as its callback; rdmCallback hides the
        // progress dialog shown here and opens the recommended-app dialog.
        mRecommendsViewManager = new DownloadRecommendsViewManager(this, logicManager, rdmCallback);

        mRecommendsViewManager.updateList();
        showProgress();

    }

    /**
     * Shared by the DOWNLOAD_APPS dialog and the PROMPTING_WIFI_DOWNLOAD confirmation dialogs;
     * CONTINUE starts downloading, WIFI opens Wi-Fi setup, and any other urge closes the screen.
     */
    private DialogCallback dlAppsCallback = new DialogCallback() {
      @Override
      public void dialogEvent(DIALOG_URGE urge, DialogParameter dParam) {
          switch (urge) {
           case DIALOG_URGE_CONTINUE: {
               // A disabled installer shows its own dialog and ends the screen before any
               // authentication or download begins.
               if (!ApkInstallManager.getInstance().isInstallerEnabled()) {
                   DownloadUtil.showInstallerDisabledDialogAndFinish(ActivityTopAndRecommends.this);
                   return;
               }

               AuthChecker checker = new AuthChecker();
               DialogManager manager = DialogManager.getInstance();

               checker.checkWithDispDialogChangeAuId(ActivityTopAndRecommends.this, marketAuthManager, manager,
                                                     new AuthChecker.AuthListener() {
                   @Override
                   public void onSuccess() {
                       // 単一ダウンロードの場合、appInfoをリストに詰め替える。
                       List<ApplicationInfo> infoList = new ArrayList<ApplicationInfo>();
                       // The single path wraps mAppInfo in a list; the multi path takes the
                       // dialog's chosen apps. A null or empty result returns without finishing.
                       if (mSingleDownload) {
                           infoList.add(mAppInfo);
                       } else {
                           infoList = (List<ApplicationInfo>)dParam.get("KEY_SUPPORT_APP_INFOS");
                       }

                       if(infoList == null || infoList.size() == 0 ){
                           return ;
                       }

                       if (mSingleDownload) {
                           // 成功画面後処理
                           //DLを即開始。リファラの取得
                           mRefererId = getIntent().getStringExtra(REFERER_ID);
                           requestDownLoadAppSingle(mAppInfo, mRefererId, null, null, null, null);
                       } else {
                           // インテント準備
                           Intent intent = new Intent(getApplicationContext(), DownloadAppsService.class);
                           // putExtra needs a concrete ArrayList here, so the list from the dialog
                           // parameter has to be one.
                           intent.putExtra("KEY_SUPPORT_APP_INFOS", (ArrayList<ApplicationInfo>)infoList);
                           intent.putExtra("KEY_REFERER_ID", getIntent().getStringExtra(REFERER_ID));
                           // サービス開始
                           startService(intent);
                           // リスナセット
                           mMarketDownLoadServiceListener = new MarketDownLoadServiceListener();
                           DataManager mDataManager = DataManager.getInstance();
                           mDataManager.setMarketDownLoadServiceListener(mMarketDownLoadServiceListener);
                           mRetryList = infoList;	
                           final List<ApplicationInfo> list = infoList;
                           Handler handler = new Handler(Looper.myLooper());
                           // The progress dialog is posted to run on a later loop pass instead of
                           // inside the authentication callback.
                           handler.post(new Runnable() {
                               @Override
                               public void run() {
                                   startDownloadingDialog(list);
                               }
                           });
                       }
                   }
                   
                   @Override
                   public void onError(AuthChecker.ErrorType errorType, int errorField) {
                       if(!mBootIntent){
                           finish();
                       }
                   }
               }, true);
               
               break;
               }
           case DIALOG_URGE_WIFI:
               KPackageManager mKPackageManager = new KPackageManager(getApplicationContext());
               long versionCode = mKPackageManager.getVersionCode("com.lanretix.android.au_wifi_connect");
               // The Wi-Fi connection package must have a version code of at least 0, exist and be
               // enabled; otherwise the system Wi-Fi settings screen opens. Example: version
               // 3999999 opens the manual screen, and 4000000 opens the set screen.
               if(versionCode >= 0
                       && mKPackageManager.existsPackageWithStub("com.lanretix.android.au_wifi_connect", true)
                       && KPackageManager.isPackageEnabled(getApplicationContext(), "com.lanretix.android.au_wifi_connect")){
                   // バージョンが新しい場合は新しい画面を開く
                   if(4000000L <= versionCode){
                       Intent intent = new Intent();
                       intent.setClassName("com.lanretix.android.au_wifi_connect", "jp.co.netvision.WifiConnect.WifiConnectSet");
                       ActivityTopAndRecommends.this.startActivity(intent);

                   // auWifi接続アプリがアップデートされていなければ古い方の画面を開く
                   } else {
                       Intent intent = new Intent();
                       intent.setClassName("com.lanretix.android.au_wifi_connect", "jp.co.netvision.WifiConnect.WifiConnectManual");
                       ActivityTopAndRecommends.this.startActivity(intent);
                   }
               }else{
                   startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
               }
               // The Wi-Fi branch finishes after launching the screen, unless the activity was
               // started with BOOT_INTENT.
               if(!mBootIntent){
                   finish();
               }
               break;
           default:
               if(!mBootIntent){
                   finish();
               }
           }
      }
    };

    /**
     * Drives the steps after authentication: supported-app check, then permission list (single,
     * provide target "2"), then consent details, then the download dialog. A null result is
     * ignored.
     */
    private LogicCallback mCallback = new LogicCallback() {

        public void taskEndCallback(LogicType type, LogicParameter param) throws AppException {
              // 対応アプリのリストを作る
              if(param == null){
                  return;
              }
              if ((type == LogicType.CHECK_BU_APP_LIST)
                      || (type == LogicType.CHECK_BU_APP_LIST_SINGLE))  {
                  // Result code 566 opens the registration dialog, and the rest of the list
                  // handling is skipped.
                  if(566 == param.getResultCode()){ // BU契約状態ではないので表示する
                      mBuRegistrationManager = new BuRegistrationManager(
                                                               ActivityTopAndRecommends.this,
                                                               dialogManager,
                                                               logicManager);
                      mBuRegistrationManager.setCallBackListener(mBuRegistrationCallBack);
                      mBuRegistrationManager.showRegistrationDialog();
                      return;
                  }

                  // The old list object is emptied before the new result replaces it.
                  if (appInfoList != null){
                      appInfoList.clear();
                      appInfoList = null;
                  }
                  appInfoList = (List<ApplicationInfo>) param.get("KEY_APPLICATION_LIST");

                  if(appInfoList != null && appInfoList.size() > 0){
                      // 非会員ダウンロード不可チェック
                      // 対応アプリ情報の中に、auダウンロード契約をしていない状態で、
                      // 利用できないダウンロード可能なアプリが1つでも存在する場合、Bu契約状態ではないので表示する

                      if(hasNotMemberCantDownloadApp(appInfoList)) {
                          KLog.d("非会員ダウンロード不可判定", "不可アプリあり");
                          mBuRegistrationManager = new BuRegistrationManager(
                                                                   ActivityTopAndRecommends.this,
                                                                   dialogManager,
                                                                   logicManager);
                          mBuRegistrationManager.setCallBackListener(mBuRegistrationCallBack);
                          mBuRegistrationManager.showRegistrationDialog();
                      }

                      else if(mSingleDownload){
                          // 対応端末で、DLOnlyのアプリの場合処理を行う
                          if(isInstalledApp(appInfoList.get(0))){
                              KLog.d("ActivityTopAndRecommend", "最新版がインストール済のため、パーミッションリスト取得処理をスキップします。");
                              mAppInfo = appInfoList.get(0);
                              showInstalledDialog();
                          } else if ("2".equals(appInfoList.get(0).getProvideTarget())) {
                              //　支払い方法選択画面用のパーミッションリスト取得
                              ApplicationInfo info = appInfoList.get(0);
                              LogicParameter permissionParam = new LogicParameter();
                              permissionParam.isSilentMode = false;
                              permissionParam.put("KEY_APPLI_ID", info.getApplicationId());
                              permissionParam.put("KEY_PROVIDE_TARGET", "2");
                              // setQueue with this callback brings the permission result back into
                              // this same method under GET_PERMISSION_LIST_LUMP.
                              logicManager.setQueue(LogicType.GET_PERMISSION_LIST_LUMP, this, permissionParam);
                              logicManager.startQueue();
                          } else {
                              // 単一ダウンロードの場合、コンセントリストサービスを呼び出す
                              requestPostAppConsentDetail();
                          }
                      }
                      else{
                          // 一括ダウンロードの場合、コンセントリストサービスを呼び出す
                          requestPostAppConsentDetail();
                      }
                  }else{
                      // 対応端末の存在しないIDをセットしてきたときのメッセージ
                      final DialogYesOnlyMessage.DialogParameterForYesOnlyMessage dParam =
                                                        new DialogYesOnlyMessage.DialogParameterForYesOnlyMessage();
                      dParam.setTitle(getString(R.string.download_apps_title));
                      dParam.setMessage(getString(R.string.download_apps_invalid_app_id));

                      DialogCallback finishCallback = new DialogCallback() {
                          @Override
                          public void dialogEvent(DIALOG_URGE urge, DialogParameter dParam) {
                              if(!mBootIntent){
                                  finish(); // 画面を削除して終了する
                              }
                          }
                      };
                      dialogManager.showDialog(DialogType.YES_ONLY_MESSAGE, //
                              finishCallback, //
                              dParam);
                  }
              } else if (type == LogicType.GET_PERMISSION_LIST_LUMP) {
                  List permissionList = (List) param.get("KEY_PERMISSION_LIST");
                  // The permission dialog appears only for a non-empty list whose KEY_STATUS is
                  // not "true"; Boolean.valueOf gives false for a missing status, so the dialog is
                  // then shown. Otherwise the flow moves on to consent.
                  if (permissionList != null && !permissionList.isEmpty() && permissionList.size() > 0
                          && !Boolean.valueOf((String) param.get("KEY_STATUS"))) {
                      // パーミッション一覧ダイアログを表示する
                      DialogParameter permissionParam = new DialogParameter();
                      permissionParam.put("html", new KWebUtil().createPermissionHtml(permissionList.iterator(),
                              getApplicationContext()));
                      dialogManager.showDialog(DialogType.PERMISSION_LIST, permissionListDialogCallback,
                              permissionParam);
                  } else {
                      requestPostAppConsentDetail();
                  }
              } else if (type == LogicType.POST_APP_CONSENT_DETAIL_URL) {
                  if(consentAppList != null){
                      consentAppList.clear();
                      consentAppList = null;
                  }
                  consentAppList = (List<ConsentApps>) param.get("KEY_CONSENT_APPLICATIONS");
                  if (consentAppList != null) {
                      // Re-sorts the result into intent order and drops entries whose ID was not
                      // requested. Example: mIdList [B, A] with result [A, B] gives [B, A].
                      List<ConsentApps> orderedConsentList = new ArrayList<ConsentApps>();

                      // コンセント情報をインテントから受け取ったアプリケーションIDリストと同じ順序にする。
                      for (String id : mIdList) {
                          for (ConsentApps app : consentAppList) {
                              if (id.equals(app.getAppId())) {
                                  orderedConsentList.add(app);
                              }
                          }
                      }
                      consentAppList = orderedConsentList;

                      // Iterator.remove lets apps whose consents have not changed be dropped
                      // safely during the loop.
                      for (Iterator<ConsentApps> iterator = consentAppList.iterator(); iterator
                              .hasNext();) {
                          ConsentApps consentApp = iterator.next();
                          boolean changedConsentState = consentJudge.hasChangeInConsents(consentApp);
                          if (!changedConsentState) {
                              iterator.remove();
                          }
                      }

                      // Any app left with changed consents shows the consent dialog first;
                      // otherwise the download dialog is shown directly.
                      if (consentAppList.size() >= 1) {
                          DialogConsentList.DialogParameterForConsent dParam = new DialogConsentList.DialogParameterForConsent(
                                     consentAppList, appInfoList);
                          dParam.setMultiApps(!mSingleDownload);
                          dialogManager.showDialog(DialogType.CONSENT, consentDialogCallback,
                                  dParam);
                      } else {
                          dispDialogForDownLoadInALump();
                      }
                  } else {
                      dispDialogForDownLoadInALump();
                  }
              }
          }

          // Applies only to apps whose AplDlFlg is "1". Example: installed version 12 against
          // server "12" gives true; against "13" it gives false.
          private boolean isInstalledApp(ApplicationInfo app){
              if(app == null){
                  return false;
              }
              // DLOnlyのアプリ以外は、処理をスキップ
              if("1".equals(app.getAplDlFlg())){
                  KPackageManager manager = new KPackageManager(getApplicationContext());
                  if(manager.existsPackageWithStub(app.getPackageName(),true) && manager.getVersionCode(app.getPackageName()) >= Integer.valueOf(app.getApplicationVersionCode())){
                      KLog.d("ActivityTopAndRecommends", "最新版がインストール済みです。");
                      return true;
                  }
              }
              KLog.d("ActivityTopAndRecommends", "最新版はインストールされていません。");
              return false;
          }
          // The single path goes through the status-based dialogs; the multi path shows
          // DOWNLOAD_APPS with a Wi-Fi prompting flag and closes the startup timing log.
          private	void dispDialogForDownLoadInALump() {
              if (mSingleDownload) {
                  showSingleDownloadDialog(appInfoList);
              } else {
                  final DialogDownloadApps.DialogParameterForDownloadApps dParam =
                          new DialogDownloadApps.DialogParameterForDownloadApps();
                  dParam.setAppInfos(appInfoList);
                  dParam.setLogicManager(logicManager);
                  NetworkUtil netUtil = new NetworkUtil();
                  dParam.isShowWifiPrompting(netUtil.isWifiPrompting(ActivityTopAndRecommends.this
                          .getApplicationContext()));

                  dialogManager.showDialog(DialogType.DOWNLOAD_APPS, dlAppsCallback, dParam);

                  putStartupTimingLog("ダイアログ表示処理");
                  KLog.endSimpleSubstanceTimingLogger(mTimingLogger);
              }
          }

          public void taskCancelCallback(LogicType type, LogicParameter param) {
              // Pending retry requests are dropped before the result code is checked.
              logicManager.removeAllRetryQueue();
              
              int errorCode = param.getResultCode();
              // Result code 533 requeues the request only once, when KStaticInfo.usesAst() holds;
              // isRetryMarketAuthError is set to true first, so a later 533 here does not requeue
              // again.
              if(533 == errorCode){
                  if (KStaticInfo.usesAst() && !isRetryMarketAuthError) {
                      isRetryMarketAuthError = true;
                      logicManager.setRetryQueue(type, this, param);
                  }

                  DialogAtatchApp.DialogParameterForAttatchApp dParam = new DialogAtatchApp.DialogParameterForAttatchApp(true);
                  // This confirmation dialog finishes on any urge, even when the activity was
                  // started with BOOT_INTENT.
                  showSetAuoneIdConfirmDialog( new DialogCallback() {
                           @Override
                           public void dialogEvent(DIALOG_URGE urge, DialogParameter dParam) {
                                  finish();
                           }
                       }, dParam, getAuthErrorId(type, param), true, false);
              }else {
                  if(!mBootIntent){
                     finish();
                  }
              }
          }
    }; // LogicCallback

    private DialogCallback consentDialogCallback = new DialogCallback() {
        @Override
        public void dialogEvent(DIALOG_URGE urge, DialogParameter dParam) {
            // CONTINUE repeats the dialog choice of dispDialogForDownLoadInALump; any other urge
            // finishes, even when the activity was started with BOOT_INTENT.
            if (urge == DIALOG_URGE.DIALOG_URGE_CONTINUE) {
                if (mSingleDownload) {
                    showSingleDownloadDialog(appInfoList);
                } else {
                    final DialogDownloadApps.DialogParameterForDownloadApps appsParam =
                            new DialogDownloadApps.DialogParameterForDownloadApps();
                    appsParam.setAppInfos(appInfoList);
                    appsParam.setLogicManager(logicManager);
                    NetworkUtil netUtil = new NetworkUtil();
                    appsParam.isShowWifiPrompting(netUtil.isWifiPrompting(ActivityTopAndRecommends.this
                            .getApplicationContext()));

                    dialogManager.showDialog(DialogType.DOWNLOAD_APPS, dlAppsCallback, appsParam);

                    putStartupTimingLog("ダイアログ表示処理");
                    KLog.endSimpleSubstanceTimingLogger(mTimingLogger);
                }
            } else {
                finish();
            }
        }
    };

    private DialogCallback permissionListDialogCallback = new DialogCallback() {
        @Override
        public void dialogEvent(DIALOG_URGE urge, DialogParameter dParam) {
            // DOWNLOAD moves on to the consent request and CANCEL finishes; other urges leave the
            // screen as it is.
            if (urge == DIALOG_URGE.DIALOG_URGE_DOWNLOAD) {
                requestPostAppConsentDetail();
            } else if (urge == DIALOG_URGE.DIALOG_URGE_CANCEL) {
                finish();
            }
        }
    };

    /**
     * Handles each DOWNLOAD_APPS_INFO reply: either an app that can be downloaded right away, or a
     * mode that asks for one more user step before the request is resent.
     */
    LogicCallback mLogicDownloadAppSingleCallback = new LogicCallback() {
        @Override
        public void taskEndCallback(LogicType type, LogicParameter param) throws AppException {
            if (type != LogicType.DOWNLOAD_APPS_INFO) {
                return;
            }
            // The progress dialog is hidden before any branch runs, so every later outcome starts
            // without it.
            hideProgress();
            if (param == null) {
                if (!mBootIntent) {
                    finish();
                }
                return;
            }

            ApplicationInfo updatableApp = (ApplicationInfo) param.get("updatable_app");
            // A returned updatable_app skips all mode steps: the download starts on a worker
            // thread, and the progress dialog is posted.
            if (updatableApp != null) {
                // ダウンロード開始
                new Thread(new StartDownloadSingle(updatableApp)).start();
                final List<ApplicationInfo> list = new ArrayList<ApplicationInfo>();
                list.add(updatableApp);
                Handler handler = new Handler(Looper.myLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        startDownloadingDialog(list);
                    }
                });
                return;
            }

            mModeString = (String) param.get("mode");
            mTransactionId = (String) param.get("transaction_id");
            // Mode 1 shows a warning, 2 an agreement, 3 or 4 password entry, and 6 the wallet; any
            // other value shows nothing further.
            int mode = Integer.parseInt(mModeString);

            if (mode == 1) {
                // 警告ダイアログ
                String warningMessage = (String) param.get("warning_message");
                DialogWarningFlag.DialogParameterForWarningFlag flagParam =
                        new DialogWarningFlag.DialogParameterForWarningFlag();
                flagParam.setWarningMessage(warningMessage);
                dialogManager.showDialog(DialogType.WARNING_FLAG, warningCallback, flagParam);
            } else if (mode == 2) {
                // 規約同意ダイアログ
                String title = (String) param.get("agreement_title");
                String explanation = (String) param.get("agreement_explanation");
                String body = (String) param.get("agreement_body");
                DialogAgreement.DialogParameterForAgreement agreementParam =
                        new DialogAgreement.DialogParameterForAgreement();
                agreementParam.setTitle(title);
                agreementParam.setMessage(body);
                agreementParam.setExplanation(explanation);
                dialogManager.showDialog(DialogType.AGREEMENT_FOR_PAYMENT, agreeCallback, agreementParam);
            } else if (mode == 3 || mode == 4) {
                // パスワード入力画面
                PasswordAuthView.PasswordInfo passwordInfo = null;
                // Mode 3 needs password info from the server and finishes without it; mode 4
                // reuses what the password manager already holds (reuseInfo true).
                if (mode == 3) {
                    XPasswordInfo xPasswordInfo = (XPasswordInfo) param.get("password_info");
                    if (xPasswordInfo == null) {
                        if (!mBootIntent) {
                            finish();
                        }
                        return;
                    }
                    passwordInfo = new PasswordAuthView.PasswordInfo(xPasswordInfo);
                }
                boolean reuseInfo = (mode == 4);
                String warningMessage = (String) param.get("warning_message");
                if (passwordInfo == null) {
                    passwordInfo = mPwViewManager.getPasswordInfo();
                }
                // The password type is kept so that mEnterPwListener can resend it together with
                // the entered password.
                mPassword_kbn = passwordInfo.mKbn.getValue();
                mPwViewManager.setMode(PasswordAuthView.Mode.PURCHASE);
                mPwViewManager.setOnClickListener(mEnterPwListener);
                mPwViewManager.setCancelListener(mEnterCancelListener);
                mPwViewManager.setIdErrorListener(mEnterIdErrorListener);
                mPwViewManager.setPasswordInfo(passwordInfo);
                mPwViewManager.showPasswordAuthView(reuseInfo, mIdMgr);
                viewTopLayoutScreen();
            } else if (mode == 6) {
                // 支払方法選択(ウォレット)
                String transactionId = (String) param.get("transaction_id");
                String payOverFlg = (String) param.get("pay_over_flg");
                // A default referer is filled in only for provide target "2"; any other target is
                // logged, and mRefererId stays empty.
                if (TextUtils.isEmpty(mRefererId)) {
                    if ("2".equals(mAppInfo.getProvideTarget())) {
                        mRefererId = getString(R.string.referer_id_download_apps_for_single);
                    } else {
                        KLog.i("ActivityTopAndRecommend",
                                "\u3000provide_target(" + mAppInfo.getProvideTarget() + ")が不正です。(支払方法選択)");
                    }
                }
                // The wallet result goes to downloadWalletCallback; the wallet container is shown
                // right after construction.
                mWalletManager = new WalletManager(ActivityTopAndRecommends.this, logicManager, marketAuthManager,
                        new LogicWalletParameter(), downloadWalletCallback, WalletManager.EXEC_TYPE.DOWNLOAD,
                        String.valueOf(mode), transactionId, mAppInfo.getApplicationId(),
                        mAppInfo.getPackageName(), null, mRefererId, payOverFlg);
                mWalletManager.setProvideTarget("2");
                setWalletMode(true);
                mWalletManager.setWalletView(null);
                viewTopLayoutScreen();
            }
        }

        @Override
        public void taskCancelCallback(LogicType type, LogicParameter param) {
            hideProgress();
            // A registered multi-download listener receives the error action, which finishes the
            // activity unless it was started with BOOT_INTENT.
            MarketDownLoadServiceListener listener = DataManager.getInstance().getMarketDownLoadServiceListener();
            if (listener != null) {
                listener.onError(MARKET_DOWNLOAD_SERVICE_ERROR);
            }
            if (!mBootIntent) {
                finish();
            }
        }
    };

    private DialogCallback warningCallback = new DialogCallback() {
        @Override
        public void dialogEvent(DIALOG_URGE urge, DialogParameter dParam) {
            // The request is resent with the stored mode and transaction ID; the ID is cleared
            // only after it has been copied into the new request parameters.
            if (urge == DIALOG_URGE.DIALOG_URGE_CONTINUE) {
                requestDownLoadAppSingle(mAppInfo, mRefererId, mModeString, mTransactionId, null, null);
                mTransactionId = null;
            } else if (!mBootIntent) {
                finish();
            }
        }
    };

    private DialogCallback agreeCallback = new DialogCallback() {
        @Override
        public void dialogEvent(DIALOG_URGE urge, DialogParameter dParam) {
            // For the agreement dialog, MASH_UP is the accept urge that resends the request; any
            // other urge finishes unless the activity was started with BOOT_INTENT.
            if (urge == DIALOG_URGE.DIALOG_URGE_MASH_UP) {
                requestDownLoadAppSingle(mAppInfo, mRefererId, mModeString, mTransactionId, null, null);
                mTransactionId = null;
            } else if (!mBootIntent) {
                finish();
            }
        }
    };

    private View.OnClickListener mEnterPwListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the OK button acts; authentication is checked again before the password and its
            // type are resent and the password view is removed.
            if (v.getId() == R.id.pw_auth_ok) {
                AuthChecker checker = new AuthChecker();
                checker.checkWithDispDialogChangeAuId(ActivityTopAndRecommends.this, marketAuthManager,
                        dialogManager, new AuthChecker.AuthListener() {
                    @Override
                    public void onSuccess() {
                        String password = mPwViewManager.getPassword();
                        requestDownLoadAppSingle(mAppInfo, mRefererId, mModeString, mTransactionId, password,
                                mPassword_kbn);
                        mTransactionId = null;
                        mPwViewManager.removePasswordAuthView();
                        resetTopLayoutScreen();
                    }

                    @Override
                    public void onError(AuthChecker.ErrorType errorType, int errorField) {
                        if (!mBootIntent) {
                            finish();
                        }
                    }
                }, true);
            }
        }
    };

    private PasswordAuthViewManager.CancelListener mEnterCancelListener = new PasswordAuthViewManager.CancelListener() {
        @Override
        public void onCancel() {
            // Cancelling password entry resets the layout and then closes the screen unless it was
            // started with BOOT_INTENT.
            resetTopLayoutScreen();
            if (!mBootIntent) {
                finish();
            }
        }
    };

    private PasswordAuthViewManager.IdErrorListener mEnterIdErrorListener = new PasswordAuthViewManager.IdErrorListener() {
        @Override
        public void onIdError(int errorCode) {
            // An ID error in the password view ends the flow the same way a cancel does.
            resetTopLayoutScreen();
            if (!mBootIntent) {
                finish();
            }
        }
    };

    private BuRegistrationCallBack mBuRegistrationCallBack = new BuRegistrationCallBack() {
        @Override
        public void buRegistratioStatusCallback(int status, LogicParameter param) {
            mBuRegistrationManager = null;
            // Status 1 keeps the activity open; every other status finishes it unless it was
            // started with BOOT_INTENT.
            if (status != 1) {
                if (status == 3 && !mBootIntent) {
                    finish();
                }
                if (!mBootIntent) {
                    finish();
                }
            }
        }

        @Override
        public void taskEndCallback(LogicType type, LogicParameter param) throws AppException {
            // Both logic results from registration end the flow, clearing the manager reference
            // first.
            mBuRegistrationManager = null;
            if (!mBootIntent) {
                finish();
            }
        }

        @Override
        public void taskCancelCallback(LogicType type, LogicParameter param) {
            mBuRegistrationManager = null;
            if (!mBootIntent) {
                finish();
            }
        }
    };

    public DialogCallback mCooperateRegisterBuDialogCallback = new DialogCallback() {
        @Override
        public void dialogEvent(DIALOG_URGE urge, DialogParameter dParam) {
            // Every urge closes the screen unless it was started with BOOT_INTENT.
            if (!mBootIntent) {
                finish();
            }
        }
    };

    DownloadRecommendsViewManager mRecommendsViewManager = null;
    private final DialogCallback downloadRecommendedCallback = new DialogCallback() {
        @Override
        public void dialogEvent(DIALOG_URGE urge, DialogParameter dParam) {
            if (urge == DIALOG_URGE.DIALOG_URGE_NOTICE_OK) {

                // A BU user ("1") only has the progress dialog hidden; everyone else is offered
                // registration. Urges other than NOTICE_OK are ignored.
                if (buContractStatus.equalsIgnoreCase("1")) {
                    hideProgress();
                } else {
                    showBuRegistrationDialog();
                }
            }
        }
    };

    private LogicCallback rdmCallback = new LogicCallback() {
        public void taskEndCallback(LogicType type, LogicParameter param) throws AppException {
            // Builds the recommended-app dialog from the "view" and "empty" entries of the result,
            // after hiding the progress dialog from showSupportedAppDialog.
            hideProgress();

            DialogDownloadRecommended.DialogSupportedAppParameter dParam =
                    new DialogDownloadRecommended.DialogSupportedAppParameter();
            dParam.setMessage(getString(R.string.dialog_supported_app_message));
            dParam.setYesButton(getString(R.string.dialog_supported_app_yes_button_message));
            dParam.setNoButton(getString(R.string.dialog_supported_app_no_button_message));

            dParam.setUnSupportedTitle(getString(R.string.un_supported_list_title));
            dParam.setSupportedTitle(getString(R.string.supported_list_title));

            dParam.setView(param.get("view"));
            dParam.setEmpty(param.get("empty"));

            dialogManager.showDialog(DialogType.DOWNLOAD_RECOMMANDED_APP, downloadRecommendedCallback, dParam);
        }

        public void taskCancelCallback(LogicType type, LogicParameter param) {
            if(!mBootIntent){
                finish();
            }
        }
    };

    public void showBuRegistrationDialog() {

       // Uses the activity itself as the listener, so results reach buRegistratioStatusCallback
       // below, unlike mCallback, which uses mBuRegistrationCallBack.
       mBuRegistrationManager = new BuRegistrationManager(
               this, dialogManager, logicManager);
       mBuRegistrationManager.setCallBackListener(this);
       mBuRegistrationManager.showRegistrationDialog();
    }

    private void hideProgress() {
        DialogALMLManager dialogManager = DialogALMLManager.getInstance();
        // Hiding makes the same hasActivity choice as showProgress, so the dialog is closed
        // through the manager that opened it, provided the state has not changed in between.
        if (dialogManager.hasActivity()) {
            dialogManager.finished(DialogType.SEND_PROGRESS);
        } else {
            DialogManager.getInstance().finished(DialogType.SEND_PROGRESS);
        }
    }

    private void showProgress() {
        DialogALMLManager dialogManager = DialogALMLManager.getInstance();
        if (dialogManager.hasActivity()) {
            dialogManager.showDialog(DialogType.SEND_PROGRESS, null, null);
        } else {
            DialogManager.getInstance().showDialog(DialogType.SEND_PROGRESS, null, null);
        }
    }

    @Override
    public void buRegistratioStatusCallback(int status,
                                            LogicParameter param) {

        mBuRegistrationManager = null; // 使い終わったらnullに

        // Status 1 runs the BU task and 2 the non-BU task; other statuses only clear the manager
        // reference.
        if (1 == status) { // BUアプリ登録済み
            startBuUserTask();
        } else if (2 == status) { // 未登録
            startNonBuUserTask();
        }
    }

    public LogicManager getLogicManager() {
        return logicManager;
    }

    @Override
    public void taskEndCallback(LogicType type,
                                LogicParameter param) throws AppException {
        mBuRegistrationManager = null; // 使い終わったらnullに

        // Registration ending through the logic layer closes the screen unless it was started with
        // BOOT_INTENT.
        if(!mBootIntent){
           finish(); // 画面を削除して終了する
        }
    }

    @Override
    public void taskCancelCallback(LogicType type,
                                   LogicParameter param) {

        mBuRegistrationManager = null; // 使い終わったらnullに

        if(!mBootIntent){
           finish(); // 画面を削除して終了する
        }
    }

/**
 * 単一ダウンロードのためのダイアログ表示
 */
    private void showSingleDownloadDialog(List<ApplicationInfo> appInfoList) {
        // Paired with KLog.endProcess in showDownloadConfirmDialog; other statuses do not close
        // this process log.
        KLog.beginProcess("Intent起動(単一ダウンロード)", null);
        
        // 1件目の情報を表示する
        if(appInfoList != null && appInfoList.size() > 0){
            // With an empty or null list, mAppInfo keeps its earlier value, and getAppStatus
            // judges that app.
            mAppInfo = appInfoList.get(0);
        }

        int app_status = getAppStatus();
        String  title = null;
        String  message = null;

        switch (app_status) {
        case APP_STATUS_DOWNLOAD: // ダウンロード
            showDownloadConfirmDialog(mAppInfo);
            break;
        case APP_STATUS_VERSION_UP: // バージョンアップ
            showUpdateConfirmDialog(mAppInfo);
            break;
        case APP_STATUS_INSTALLED: // インストール済み
            showInstalledDialog();
            break;
        case APP_STATUS_UNSUPPORT: // 動作未確認     
            title = getString(R.string.download_apps_title);
            message = getString(R.string.download_apps_unsupport_app_for_device, mAppInfo.getApplicationName());
            break;
        case APP_STATUS_INVALID: // エラー
            title = getString(R.string.download_apps_title);
            message = getString(R.string.download_apps_invalid_app_id);
            break;
        default: // その他
        }

        // Only unsupported and invalid statuses get a yes-only message; the other statuses have
        // already shown their own dialog or none.
        if( app_status == APP_STATUS_UNSUPPORT || app_status == APP_STATUS_INVALID){
            final DialogYesOnlyMessage.DialogParameterForYesOnlyMessage dParam =
                    new DialogYesOnlyMessage.DialogParameterForYesOnlyMessage();
            dParam.setTitle(title);
            dParam.setMessage(message);

            DialogCallback finishCallback = new DialogCallback() {
                @Override
                public void dialogEvent(DIALOG_URGE urge, DialogParameter dParam) {
                    if(!mBootIntent){
                        finish(); // 画面を削除して終了する
                    }
                }
            };
            dialogManager.showDialog(DialogType.YES_ONLY_MESSAGE, //
                    finishCallback, //
                    dParam);
        }
        
        putStartupTimingLog("ダイアログ表示処理");
        KLog.endSimpleSubstanceTimingLogger(mTimingLogger);
    }

    /** 表示中アプリのインストール状態を返す */
    private int getAppStatus(){
        int ret_status;
        // Status decision: no info gives INVALID; AplDlFlg other than "1" gives UNSUPPORT; not
        // installed gives DOWNLOAD; a higher server version gives VERSION_UP or OTHER; otherwise
        // INSTALLED. Example: installed 5 and server "7" runs the update check.
        if (mAppInfo == null) {
            // アプリ情報がない場合
            return APP_STATUS_INVALID;
        }

        // ダウンロード可能なアプリ
        if ("1".equals(mAppInfo.getAplDlFlg())) {
            KPackageManager kpm = new KPackageManager(getApplicationContext());
            ret_status = APP_STATUS_DOWNLOAD;

            if (kpm.existsPackageWithStub(mAppInfo.getPackageName(), true)) {
                int vcode = kpm.getVersionCode(mAppInfo.getPackageName());
                int acode = Integer.valueOf(mAppInfo.getApplicationVersionCode());
                // バージョンアップ
                if (acode > vcode) {
                    // バージョンアップ可否のチェック
                    DialogInterface.OnClickListener finishListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (!mBootIntent) {
                                finish(); // 画面を削除して終了する
                            }
                        }
                    };
                    int update_result = InstallUtil.checkUpdateAvailable(mAppInfo.getPackageName(),
                            ActivityTopAndRecommends.this, false, true, finishListener);
                    // Only result 1 allows the version-up dialog; any other result yields
                    // APP_STATUS_OTHER, and no dialog is shown.
                    if (update_result == 1) {
                        // バージョンアップ可
                        ret_status = APP_STATUS_VERSION_UP;
                    } else {
                        ret_status = APP_STATUS_OTHER;
                    }
                } else {
                    // インストール済み
                    ret_status = APP_STATUS_INSTALLED;
                }
            }
        } else {
            ret_status = APP_STATUS_UNSUPPORT;
        }
        return ret_status;

    }

    /**
     * バージョンアップ確認ダイアログ
     * @param appInfo
     */
    private void showUpdateConfirmDialog(ApplicationInfo appInfo) {
        // The title, message and app detail with formatted size are set before DialogPromptingWifi
        // adds its own entries; a CONTINUE urge then goes through dlAppsCallback.
        final DialogParameter dParam = new DialogParameter();
        dParam.put("KEY_TITLE", this.getString(R.string.dig_title_confirm_version_up));
        dParam.put("KEY_MESSAGE", this.getString(R.string.dig_message_confirm_version_up_msg));
        dParam.put("KEY_APP_DETAIL", this.getString(R.string.dig_message_confirm_version_up_app_detail,
                appInfo.getApplicationName(), DownloadUtil.calculateDataSize(this, appInfo.getDataSize())));

        DialogPromptingWifi.setParam(dParam
                , appInfo
                , getApplicationContext());

        dialogManager.showDialog(DialogType.PROMPTING_WIFI_DOWNLOAD, dlAppsCallback, dParam);
    }

    /**
     * ダウンロード確認ダイアログ
     * @param appInfo
     */
    private void showDownloadConfirmDialog(ApplicationInfo appInfo) {
        final DialogParameter dParam = new DialogParameter();
        dParam.put("KEY_TITLE", this.getString(R.string.dig_title_confirm_download));
        String data_size_text = DownloadUtil.calculateDataSize(this, appInfo.getDataSize());
        dParam.put("KEY_MESSAGE", this.getString(R.string.dig_message_confirm_download_msg));
        // 無料ダウンロード対応
        if("1".equals(appInfo.getProvideTarget())) {
            // auダウンロード会員向けの文言
            dParam.put("KEY_APP_DETAIL", this.getString(R.string.dig_message_confirm_download_app_detail_free_for_bu,
               appInfo.getApplicationName(), 
               data_size_text));
        } else {
        dParam.put("KEY_APP_DETAIL",
                this.getString(R.string.dig_message_confirm_download_app_detail_free,
                        appInfo.getApplicationName(),
               KStringUtil.getPriceText(getApplicationContext(), appInfo),
               data_size_text));
        }

        DialogParameter promptingParam = DialogPromptingWifi.setParam(dParam
                , appInfo
                , getApplicationContext());
        KLog.endProcess("Intent起動(単一ダウンロード)", null);

        dialogManager.showDialog(DialogType.PROMPTING_WIFI_DOWNLOAD, dlAppsCallback, promptingParam);
        KLog.endSimpleSubstanceTimingLogger(mTimingLogger);
    }

    /**
     * インストール済みダイアログ
     */
    private void showInstalledDialog() {
        final DialogParameter parameter = new DialogParameter();
        // DialogLaunchApp fills the parameters from mAppInfo; the LAUNCH_APP dialog reports back
        // to mLaunchAppCallBack.
        DialogLaunchApp.getParam(parameter, mAppInfo, getApplicationContext());
        dialogManager.showDialog(DialogType.LAUNCH_APP, mLaunchAppCallBack, parameter);
        
    }

    DialogCallback mLaunchAppCallBack = new DialogCallback() {
        @Override
        public void dialogEvent(DIALOG_URGE urge, DialogParameter dParam) {
            if (DIALOG_URGE.DIALOG_URGE_MASH_UP == urge) {
                // Any exception from resolving or starting the launch intent goes to errorProcess;
                // the activity then finishes unless it was started with BOOT_INTENT.
                try {
                    KPackageManager kpm = new KPackageManager(getApplicationContext());
                    Intent intent = kpm.getMainActivityIntent(mAppInfo.getPackageName());
                    getApplicationContext().startActivity(intent);
                } catch (Exception e) {
                    errorProcess(e);
                }
                if(!mBootIntent){
                    finish();
                }
            }else if(DIALOG_URGE.DIALOG_URGE_FINISH == urge){
                if(!mBootIntent){
                    finish();
                }
            }else if(DIALOG_URGE.DIALOG_URGE_CANCEL == urge){
                if(!mBootIntent){
                    finish(); // 自画面終了
                }
            }
        }
    };

    /**
     * ウォレット処理の結果を受けてダウンロードを実行する
     */
    private WalletManager.WalletCallback downloadWalletCallback = new WalletManager.WalletCallback() {

        @Override
        public void onWalletFinish(LogicType type, LogicParameter param) {
            // Runs after payment: the alias ID is removed and the wallet is hidden, the progress
            // dialog is posted, and the download is queued with the URL, protection, location and
            // hash from the wallet result.
            mIdMgr.removeAliasAuoneId(); // 処理終了したのでAuOneIdを消す
            
            setWalletMode(false);
            // ダウンロード開始
            final List<ApplicationInfo> list = new ArrayList<ApplicationInfo>();
            list.add(mAppInfo);
            
            Handler handler = new Handler(Looper.myLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    startDownloadingDialog(list);
                }
            });
            
            String url = (String)param.get("url");
            String copyProtection = (String)param.get("copy_protection");
            String install_location = (String)param.get("install_location");
            String binary_hash = (String)param.get("binary_hash");
            execDownload(url, copyProtection, install_location, binary_hash);

            mWalletManager = null;
        }

        @Override
        public void onWalletError(LogicType type, LogicParameter param) {
            mIdMgr.removeAliasAuoneId(); // 処理終了したのでAuOneIdを消す

            setWalletMode(false);

            // ダウンロードキャンセル
            ApkInstallManager manager = ApkInstallManager.getInstance();
            // A wallet failure cancels any download for the shown app before the screen closes.
            manager.cancel(mAppInfo.getPackageName());

            mWalletManager = null;

            if(!mBootIntent){
                finish();
            }
        }
    };

    /**
     * 非会員がダウンロードできないアプリが含まれているか
     */
    private boolean hasNotMemberCantDownloadApp(List<ApplicationInfo> appInfoList) {
         // An empty list or a BU member ("1") gives false. Otherwise the result is true for the
         // first downloadable, not installed, free (provide target "1") app that is neither an RS
         // type nor a pass-day app.
         if (appInfoList == null || appInfoList.size() ==0 ) {
             return false;
         }

         DataManager dm = DataManager.getInstance();

         // BU利用会員の場合、ここをとおる必要はないのでreturnする
         if("1".equals(dm.getBuFlag())){
        	 return false;
         }

         boolean isFreeApp;
         for (ApplicationInfo each: appInfoList) {

             if("1".equals(each.getAplDlFlg())){

                 KPackageManager manager = new KPackageManager(getApplicationContext());
                 // 既にインストールされているアプリは対象外
                 if(manager.existsPackageWithStub(each.getPackageName(), true)){
                     continue;
                 }

                 isFreeApp = "1".equals(each.getProvideTarget());

                 // 無料ダウンロード判定
                 if (isFreeApp) {
                     // PASSDAY判定
                     if(PassdayUtil.isRsType(each)){
                         continue;
                     } else if (PassdayUtil.isPassDayApp(getApplicationContext(), each)) {
                         continue;
                     } else {
                         return true;
                     }
                 }
             }
         }
         return false;
    }

    /* 状態遷移ログ出力(KLog#putStartupTimingLogとputSimpleSubstanceTimingLoggerを同時にコール) */
    private void putStartupTimingLog(String _message) {
        // The startup log always gets the message; the per-flow logger only gets it while one is
        // open.
        KLog.putStartupTimingLog(_message);
        if(mTimingLogger != null){
            KLog.putSimpleSubstanceTimingLogger(mTimingLogger, _message);
        }
    }

    /**
     * Receives download service errors for multi-app downloads; the retry action re-shows the
     * progress dialog on the UI thread with mRetryList.
     */
    public class MarketDownLoadServiceListener {
        public void onError(String action) {
            // Called on every error, before the action is checked, whether or not a retry follows.
            DataManager.getInstance().setDialogRetry(false);
            if (action.equals(MARKET_DOWNLOAD_DIALOG_RETRY)) {
                // ダウンロードダイアログを再表示する
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        KLog.d("ActivityTopAndRecommend", "一括ダウンロードダイアログ再表示");
                        startDownloadingDialog(mRetryList);
                    }
                });
                return;
            }
            // The isFinishing check keeps finish() from running again once the activity is already
            // closing.
            if (!mBootIntent && !isFinishing()) {
                finish();
            }
        }
    }

}
