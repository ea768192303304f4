/*
 * Queues the device's auto-download apps when Wi-Fi connects, after making sure the KSL file is
 * current. If the file is not regenerated, an UPDATE task runs first, and its callback then starts
 * the download. Otherwise the download starts at once. Every exit path releases the wake lock
 * through EasySettingWifiStateReceiver and stops the service: download finish, KSL failure and
 * update cancel.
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
 * Wi-Fi接続時にアプリダウンロードマネージャーへ端末内の自動DLアプリを全てダウンロードキューに入れる
 * サービス.
 */
public class EasySettingEnableWifiDownloadAppsService extends Service {

    /**
     * LogicManager handed to the download manager; the update check uses its own separate
     * instance.
     */
    private LogicManager mLogicManager = new LogicManager();
    private static final String TAG = EasySettingEnableWifiDownloadAppsService.class.getName();

    /*
     * ダウンロードコールバッククラスを実装
     */
    EasySettingDownloadAppsManager.EasySettingDownloadCallback mDoenloadCallback = new EasySettingDownloadAppsManager.EasySettingDownloadCallback() {
        /**
         * ダウンロード完了時のコールバックメソッド
         */
        public void onFinish() {
            EasySettingWifiStateReceiver.releaseWakeLock();
            stopSelf();
        };
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        boolean kslRegenerateResult = true;
        KSLUtil kslUtil = new KSLUtil(this);
        try {
            // Decides the path: false runs the UPDATE task before the download, true downloads
            // directly.
            kslRegenerateResult = kslUtil.checkKslFileRegenerate();
        } catch (IOException e) {
            KLog.d(TAG, "KSLファイル作成失敗");
            EasySettingWifiStateReceiver.releaseWakeLock();
            this.stopSelf();
            return;
        }

        /*バージョン情報確認*/
        if(!kslRegenerateResult){
            LogicParameter param = new LogicParameter();
            param.isSilentMode = true;
            param.isBgDomain = true;
            LogicManager logicManager = new LogicManager();
            // The update manager is initialized with the application context and started at once,
            // so checkVesionCallback receives its result.
            logicManager.initialize(getApplicationContext());
            logicManager.interruptStart(LogicType.UPDATE, checkVesionCallback, param);
            logicManager.startQueue();
        }else{
            EasySettingDownloadAppsManager manager = new EasySettingDownloadAppsManager();
            manager.initialize(this, mLogicManager, mDoenloadCallback);
            manager.downloadStart("INVOKER_WIFI_CONNECT");
        }
    }

    /**
     * Continues after the update task: on completion the download starts as in the direct path; on
     * cancel the service stops without downloading.
     */
    private LogicCallback checkVesionCallback = new LogicCallback() {
        @Override
        public void taskEndCallback(LogicType type, LogicParameter param) throws AppException {

            /*
             * ダウンロード（アプリダウンロードマネージャーへキューを入れる）
             */
            EasySettingDownloadAppsManager manager = new EasySettingDownloadAppsManager();
            manager.initialize(EasySettingEnableWifiDownloadAppsService.this.getApplicationContext(), mLogicManager, mDoenloadCallback);
            manager.downloadStart("INVOKER_WIFI_CONNECT");
        }

        @Override
        public void taskCancelCallback(LogicType type, LogicParameter param) {
            EasySettingWifiStateReceiver.releaseWakeLock();
            stopSelf();
        }

    };

    /**
     * サービスクラス生成します.
     *
     * @param context コンテキスト
     * @return 生成したサービスクラス
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, EasySettingEnableWifiDownloadAppsService.class);
    }
}
