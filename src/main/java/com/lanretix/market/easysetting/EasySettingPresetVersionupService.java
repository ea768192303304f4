/*
 * Silently updates preinstalled apps. It fetches the preset app list, keeps the entries whose
 * server version code is higher than the installed one, and downloads and installs them one at a
 * time through the shared install manager. All steps are driven by messages to mHandler in this
 * order: environment check, version check, then one version-up step per app. Each finished, failed
 * or cancelled install of the awaited package posts the next step. onCreate takes a partial wake
 * lock, and each stop goes through endDownloadProcessing, which logs the reason, releases the lock
 * and stops the service.
 */
package com.lanretix.market.easysetting;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;

import com.lanretix.market.data.ApplicationInfo;
import com.lanretix.market.device.KddiInstaller;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.CriticalException;
import com.lanretix.market.exception.UnmountExternalStrageException;
import com.lanretix.market.logic.LogicCallback;
import com.lanretix.market.logic.LogicManager;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.logic.LogicType;
import com.lanretix.market.service.ApkData;
import com.lanretix.market.service.ApkInstallManager;
import com.lanretix.market.service.ApkInstallManagerService;
import com.lanretix.market.service.CheckUpdateReceiver;
import com.lanretix.market.util.InstallUtil;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.SelfPermissionChecker;

import java.io.File;
import java.util.List;
import java.util.Vector;

/**
 * <strong>かんたん設定プリインアプリアップデート確認処理サービス</strong><br/>
 * <br/>
 * <strong>詳細</strong><br/>
 * プリインアプリのアップデート確認しバージョンアップ対象のアプリをダウンロードする。<br/>
 */

public class EasySettingPresetVersionupService extends Service {
    protected static final String TAG = "EasySettingPresetVersionupService";
    
    /**
     * Message codes for mHandler, handled in this order: environment check, version check, then
     * version-up steps repeated until the list is exhausted.
     */
    private static final int MSG_ENVIRONMENT_CHECK  = 0;
    private static final int MSG_CHECK_VERSION      = 10;
    private static final int MSG_START_VERSION      = 20;
    
    private LogicManager mLogicManager = null;
    /**
     * Package whose install is being awaited. Only a finish, error or cancel event for this
     * package advances to the next app, and the field is null while nothing is pending.
     */
    private String mWaitPackage = null;
    private List<ApplicationInfo> mAppList = null;
    /**
     * Position of the next entry in mAppList for startVersionup; it only grows, so each entry is
     * tried at most once.
     */
    private int mListIndex = 0;
    
    /**
     * Static and shared by all instances; acquireWakeLock creates it on first use and
     * releaseWakeLock clears it.
     */
    private static PowerManager.WakeLock wakeLock = null;
    
    /**
     * Built with the looper of the thread that creates the service, so every step and every posted
     * download runs on that thread, one after another.
     */
    private Handler mHandler = new Handler(Looper.myLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if(msg != null){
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
                    
                default:
                    break;
                }
            }
            
            // Returning false lets the Handler's own handleMessage run as well; a plain Handler
            // does nothing there.
            return false;
        }
    });
    
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();

        
        this.mLogicManager = new LogicManager();
        this.mLogicManager.initialize(getApplicationContext());
        
        // Taken before any check, so the error exits below, which all release it, stay balanced.
        acquireWakeLock(getApplicationContext());
        
        KLog.beginProcess("かんたん設定プリインアプリサイレントアップデート処理", null);
        
        // パーミッション判定
        SelfPermissionChecker spc = new SelfPermissionChecker();
        if(spc.backgroundCheck(getApplicationContext(), true, false, false) == false){
            endDownloadProcessing("パーミッションエラー");
            return;
        }
        
        // インストーラ判定
        if(initInstaller() == false){
            endDownloadProcessing("インストーラが利用できないエラー");
            return;
        }
        
        // The message is handled only after onCreate returns on the same looper, so mAppList below
        // is already assigned when the version check adds to it.
        mHandler.sendEmptyMessage(MSG_ENVIRONMENT_CHECK);

        // ダウンロード対象リスト初期化
        this.mAppList = new Vector<ApplicationInfo>();
    }
    
    /**
     * Fails when the installer is absent or the install manager cannot be initialised. On success
     * it also starts ApkInstallManagerService before any download is requested.
     */
    private boolean initInstaller(){
        if(KddiInstaller.exists(getApplicationContext()) == false){
            return false;
        }
        try{
            ApkInstallManager manager = ApkInstallManager.getInstance();
            manager.init(getApplicationContext(), this.mLogicManager);
        }catch(CriticalException e){
            return false;
        }

        Intent serviceIntent = ApkInstallManagerService.getIntent(getApplicationContext());
        startService(serviceIntent);
        
        return true;
    }
    public static Intent createIntent(Context context) {
        return new Intent(context, EasySettingPresetVersionupService.class);
    }
    
    private void endDownloadProcessing(String msg){
        KLog.endProcess("かんたん設定プリインアプリサイレントアップデート処理", msg);
        releaseWakeLock();
        stopSelf();
    }
    
    /**
     * When the installer is absent, this check passes straight on to the version check. Only an
     * installer that is present but disabled ends processing, with no reason given.
     */
    public void environmentCheck(){
        // インストーラが存在する場合のみチェック
        if(KddiInstaller.exists(getApplicationContext())){
            KddiInstaller installer = new KddiInstaller();
            // インストーラ自身の状態が無効化の場合は終了
            if(!installer.isEnabled(getApplicationContext())){
                endDownloadProcessing(null);
                return;
            }
        }
        mHandler.sendEmptyMessage(MSG_CHECK_VERSION);
    }
    
    
    private void requestCheckVersion(){
        LogicParameter lp = new LogicParameter();
        lp.isSilentMode = true;
        lp.isBgDomain = true;
        
        // A null parameter, a missing list or a list with no newer versions each ends processing;
        // otherwise the version-up steps begin.
        this.mLogicManager.setQueue(LogicType.GET_SDA_APP_LIST, new LogicCallback() {
            @Override
            public void taskEndCallback(LogicType type, LogicParameter parameter) throws AppException {
                ApplicationInfo appInfo;
                if(parameter == null){
                    endDownloadProcessing("通信失敗");
                    return;
                }
                
                List<ApplicationInfo> appList = (List<ApplicationInfo>)parameter.get("application_list");
                if(appList != null){
                    for(int i = 0; i < appList.size(); i++){
                        appInfo = appList.get(i);
                        // 既存のアプリバージョンコードと比較、アップデート対象か判定
                        if(Integer.parseInt(appInfo.getApplicationVersionCode()) > appInfo.getLocalVersionCode()){
                            mAppList.add(appInfo);
                        }
                    }
                    if(mAppList.size() > 0){
                        mHandler.sendEmptyMessage(MSG_START_VERSION);
                    }else{
                        endDownloadProcessing("対象アプリが存在しない");
                    }
                }else{
                    endDownloadProcessing("対象アプリが存在しない");
                }
            }

            @Override
            public void taskCancelCallback(LogicType type, LogicParameter param) {
                endDownloadProcessing("プリインアプリ 一覧取得失敗");
            }
            
        }, lp);
        this.mLogicManager.startQueue();
    }
    
    private void startVersionup(){
        // インデックスが存在する場合
        if(this.mListIndex < mAppList.size()){
            ApplicationInfo appInfo = mAppList.get(this.mListIndex);
            String url = appInfo.getDlUrl();
            String copyProtection = appInfo.getCopyProtection();
            String installLocation = appInfo.getInstallLocation();
            
            // Incremented before the checks so that a skipped entry is not retried. With three
            // entries, index 3 reaches the else branch and ends processing.
            this.mListIndex++;
            // Entries without a download URL or a copy-protection value are skipped by posting the
            // next step rather than by calling this method again directly.
            if(TextUtils.isEmpty(url) || TextUtils.isEmpty(copyProtection)){
                mHandler.sendEmptyMessage(MSG_START_VERSION);
                return;
            }
            
            int updateCheck = InstallUtil.checkUpdateAvailable(appInfo.getPackageName(), this, false, false, null);
            // Only a result of exactly 1 from checkUpdateAvailable proceeds; any other result
            // skips the app.
            if(updateCheck != 1){
                mHandler.sendEmptyMessage(MSG_START_VERSION);
                return;
            }
            ApkInstallManager manager = ApkInstallManager.getInstance();
            ApkData apkData = manager.getApkData(appInfo.getPackageName());
            if(apkData != null){
                synchronized(apkData){
                    // If the install manager is already working on this package, its download-only
                    // status is overwritten and the app is skipped instead of starting a second
                    // download. The lock on apkData keeps the state check and the change together.
                    if(apkData.state.working()){
                        apkData.overWriteDlOnlyStatus();
                        KLog.d(TAG, "アップデート済みアプリ " + 
                                    " パッケージ名：" + appInfo.getPackageName() + 
                                    "アプリ名：" + appInfo.getApplicationName());
                        mHandler.sendEmptyMessage(MSG_START_VERSION);
                       return;
                    }
                }
            }
            
            manager.addListener(mListener);
            
            // Set before the download is posted so that the listener's events for this package can
            // be matched in notifyFinishInstall.
            mWaitPackage = appInfo.getPackageName();
            
            appInfo.setIsBgDomain(true);
            
            DownloadExecuter downloadExecuter = new DownloadExecuter(appInfo, url, copyProtection, installLocation);
            
            // Posted rather than run directly, so manager.start happens on a later turn of the
            // handler's looper.
            mHandler.post(downloadExecuter);
        }else{
            endDownloadProcessing("全インストール完了");
        }
    }
    
    /**
     * Only the three terminal events matter here. Finish, error and cancel all move on to the next
     * app, so a failure of one app does not stop the rest.
     */
    private ApkInstallManager.EventListener mListener = new ApkInstallManager.EventListener() {
        
        @Override
        public void onProgress(String packageName, String appName, int progress, int total) {
        }
        
        @Override
        public void onPreInstall(String packageName, String appName) {
        }
        
        @Override
        public void onInstalled(String packageName, String appName) {
        }
        
        @Override
        public void onFinish(String packageName, String appName, boolean isAmInstalled) {
            notifyFinishInstall(packageName, "完了");
        }
        
        @Override
        public void onError(String packageName, String appName, int errorCode, String errorMessage) {
            notifyFinishInstall(packageName, "エラー");
        }
        
        @Override
        public void onDownloaded(String packageName, String appName,File downloadFile) {
        }
        
        @Override
        public void onCanceled(String packageName, String appName) {
            notifyFinishInstall(packageName, "キャンセル");
        }
        
        @Override
        public void onConnected(String packageName, String appName) {
        }

        @Override
        public boolean isDlOnly() {
            return false;
        }
        
        @Override
        public void onUninstalled(String packageName, String appName) {
        }
    };
    
    
    /**
     * Carries one app's download arguments to the handler thread and starts the install manager
     * with them. Either start exception ends the whole run, not just this app.
     */
    private class DownloadExecuter implements Runnable {
        private ApplicationInfo mAppInfo = null;
        private String mUrl = null;
        private String mCopyProtection = null;
        private String mInstallLocation = null;
        
        public DownloadExecuter(ApplicationInfo appInfo,
                                String url,
                                String copyProtection,
                                String installLocation){
            this.mAppInfo = appInfo;
            this.mUrl = url;
            this.mCopyProtection = copyProtection;
            this.mInstallLocation = installLocation;
        }
        
        @Override
        public void run() {
            ApkInstallManager manager = ApkInstallManager.getInstance();
            try{
                KLog.beginProcess(TAG, "プリインアプリダウンロード："+mWaitPackage);
                manager.start(this.mAppInfo, this.mUrl, this.mCopyProtection, this.mInstallLocation, null);
            }catch(CriticalException ce){
                ce.printStackTrace();
                endDownloadProcessing("プリインアプリダウンロード初期化失敗");
            } catch (UnmountExternalStrageException e) {
                e.printStackTrace();
                endDownloadProcessing("プリインアプリダウンロード初期化失敗");
            }
        };
        
    }
    private void notifyFinishInstall(String packageName, String result){
        if(mWaitPackage != null && mWaitPackage.equals(packageName)){
            KLog.endProcess("プリインアプリダウンロード："+mWaitPackage, result);
            // Clearing mWaitPackage means a repeated event for the same package cannot post a
            // second step; the step itself runs after this method returns.
            mHandler.sendEmptyMessage(MSG_START_VERSION);
            mWaitPackage = null;
        }
    }
    
    public static void acquireWakeLock(final Context ctx){
        PowerManager pm = (PowerManager) ctx
            .getSystemService(Context.POWER_SERVICE);

        if(null == pm){
            return;
        }

        // Created once and reused until releaseWakeLock sets it back to null; its tag is taken
        // from CheckUpdateReceiver.
        if(null == wakeLock){
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    CheckUpdateReceiver.class.getSimpleName());
            KLog.d(TAG, "Wake Lock ON!!");
        }

        wakeLock.acquire();
    }

    public static void releaseWakeLock(){

        if(null != wakeLock){
            wakeLock.release();
            wakeLock = null;
            KLog.d(TAG, "Wake Lock OFF!!");
        }
    }
}
