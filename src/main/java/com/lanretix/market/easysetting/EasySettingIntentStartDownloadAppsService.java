/*
 * Service started from outside the app that queues every auto-download app on the device for
 * download. Each start acquires this class's own partial wake lock. It passes any REFERER_ID extra
 * to a new EasySettingDownloadAppsManager and starts it with the "INVOKER_RECOMMENDED" invoker.
 * onFinish releases the lock and stops the service.
 */
package com.lanretix.market.easysetting;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;

import com.lanretix.market.ExternalCooperation.OutSideCooperationService;
import com.lanretix.market.logic.LogicManager;
import com.lanretix.market.util.KLog;

/**
 * アプリ外部から呼び出される端末内の自動DLアプリを全てダウンロードキューに入れるサービス.
 */
public class EasySettingIntentStartDownloadAppsService extends OutSideCooperationService {

    private LogicManager mLogicManager = new LogicManager();
    public static String TAG = EasySettingIntentStartDownloadAppsService.class.getSimpleName();
    /**
     * Static lock separate from the one in EasySettingDownloadAppsService, so releasing one does
     * not free the other.
     */
    private static PowerManager.WakeLock wakeLock;

    /*
     * ダウンロードコールバッククラスを実装
     */
    EasySettingDownloadAppsManager.EasySettingDownloadCallback mDoenloadCallback = new EasySettingDownloadAppsManager.EasySettingDownloadCallback() {
        /**
         * ダウンロード完了時のコールバックメソッド
         */
        public void onFinish() {
            releaseWakeLock();
            stopSelf();
        };
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        acquireWakeLock(this);
        EasySettingDownloadAppsManager manager = new EasySettingDownloadAppsManager();

        // リファラー確認
        String referer = intent.getStringExtra("REFERER_ID");
        // A missing or empty REFERER_ID leaves the manager without a referer; setReferer runs
        // before initialize.
        if (!TextUtils.isEmpty(referer)) {
            manager.setReferer(referer);
        }

        /*
         * ダウンロード（アプリダウンロードマネージャーへキューを入れる）
         */
        manager.initialize(this, mLogicManager, mDoenloadCallback);
        manager.downloadStart("INVOKER_RECOMMENDED");
    }

    /**
     * WakeLockの取得開始する.
     *
     * @param cxt コンテキスト
     */
    public static void acquireWakeLock(Context cxt) {
        KLog.funcIn(TAG, "acquireWakeLock");
        PowerManager pm = (PowerManager)cxt.getSystemService(Context.POWER_SERVICE);
        // Without a PowerManager no lock is taken, and onStart still starts the download.
        if (pm == null) {
            KLog.funcIn(TAG, "acquireWakeLock");
            return;
        }
        if (wakeLock == null) {
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, EasySettingIntentStartDownloadAppsService.class.getSimpleName());
            // Not reference-counted, so the single release in onFinish frees the lock even after
            // repeated starts.
            wakeLock.setReferenceCounted(false);
        }
        wakeLock.acquire();
        KLog.funcIn(TAG, "acquireWakeLock");
    }

    /**
     * WakeLockの取得解除する.
     */
    public static void releaseWakeLock() {
        KLog.funcIn(TAG, "releaseWakeLock");
        if(wakeLock != null) {
            wakeLock.release();
            // Nulling the field lets the next acquire create a fresh lock and turns a repeated
            // release into a no-op.
            wakeLock = null;
        }
        KLog.funcOut(TAG, "releaseWakeLock");
    }

    /**
     * サービスクラス生成します.
     *
     * @param context コンテキスト
     * @return 生成したサービスクラス
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, EasySettingIntentStartDownloadAppsService.class);
    }
}
