/*
 * Runs the nightly cycle that downloads apps in the background; the night-time receiver starts it
 * while holding its wake lock. onStart first checks the KSL file. When no regeneration is
 * reported, it runs an UPDATE logic task in silent, background-domain mode and starts the download
 * manager only from that task's end callback. Otherwise it starts the download manager at once.
 * The KSL check failing, the update task being cancelled and the downloads finishing each release
 * the receiver's wake lock and stop the service.
 */
package com.lanretix.market.easysetting;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.lanretix.market.exception.AppException;
import com.lanretix.market.logic.LogicCallback;
import com.lanretix.market.logic.LogicManager;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.logic.LogicType;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.KSLUtil;

import java.io.IOException;

/**
 * <strong>かんたん設定夜間ダウンロード処理サービス</strong><br/>
 * <br/>
 * 夜間の周期実行でアプリのダウンロード処理を行う。<br/>
 */
public class EasySettingNightTimeDownloadAppsService extends Service{
    
    private static final String TAG = EasySettingNightTimeDownloadAppsService.class.getCanonicalName();
    
    private LogicManager mLogicManager = new LogicManager();
    
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        KSLUtil ksl = new KSLUtil(this);
        
        boolean isRegenerate = false;
        try {
            isRegenerate = ksl.checkKslFileRegenerate();
        } catch (IOException e) {
            // KSL作成で失敗した場合は終了
            KLog.d(TAG, "KSLファイル作成失敗");
            // The wake lock is a static field of the receiver, so it must be released here or the
            // device stays awake after the failed run.
            EasySettingNightTimeReceiver.releaseWakeLock();
            stopSelf();
            return ;
        }
        
        if (isRegenerate == false) {
            LogicParameter lp = new LogicParameter();
            lp.isSilentMode = true;
            lp.isBgDomain = true;
            
            LogicManager logicManager = new LogicManager();
            logicManager.initialize(getApplicationContext());
            // The download step is deferred to checkVesionCallback, so it runs only once the
            // UPDATE task ends; a cancellation ends the service without downloading anything.
            logicManager.interruptStart(LogicType.UPDATE,checkVesionCallback, lp);
            logicManager.startQueue();
            
        } else {
            EasySettingDownloadAppsManager manager = new EasySettingDownloadAppsManager();
            manager.initialize(this, mLogicManager,mDoenloadCallback);
            manager.downloadStart("INVOKER_CYCLE_EXECUTION");
        }
    }

    /**
     * Shared by both paths of onStart; the service stops only when the download manager reports
     * that it has finished.
     */
    EasySettingDownloadAppsManager.EasySettingDownloadCallback mDoenloadCallback = new EasySettingDownloadAppsManager.EasySettingDownloadCallback(){

        @Override
        public void onFinish() {
            EasySettingNightTimeReceiver.releaseWakeLock();
            stopSelf();
        }
    };
    
    public static Intent createIntent(Context context) {
        return new Intent(context, EasySettingNightTimeDownloadAppsService.class);
    }
    
    private LogicCallback checkVesionCallback = new LogicCallback() {
        @Override
        public void taskEndCallback(LogicType type, LogicParameter param) throws AppException {
            EasySettingDownloadAppsManager manager = new EasySettingDownloadAppsManager();
            manager.initialize(getApplicationContext(), mLogicManager,mDoenloadCallback);
            manager.downloadStart("INVOKER_CYCLE_EXECUTION");
        }
        
        @Override
        public void taskCancelCallback(LogicType type, LogicParameter param) {
            EasySettingNightTimeReceiver.releaseWakeLock();
            stopSelf();
        }
        
    };
}
