/*
 * Background service that downloads apps while holding a partial wake lock. Each start acquires
 * the lock and runs a new EasySettingDownloadAppsManager with the "INVOKER_EASY_SETTING" invoker.
 * When the manager reports onFinish, the lock is released and the service stops itself.
 */
package com.lanretix.market.easysetting;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

import com.lanretix.market.logic.LogicManager;
import com.lanretix.market.util.KLog;

public class EasySettingDownloadAppsService extends Service {

    private LogicManager mLogicManager = new LogicManager();
    public static String TAG = EasySettingDownloadAppsService.class.getSimpleName();
    /**
     * Static, so there is one lock per process for this service, kept between the acquire and
     * release calls.
     */
    private static PowerManager.WakeLock wakeLock;

    EasySettingDownloadAppsManager.EasySettingDownloadCallback mDoenloadCallback = new EasySettingDownloadAppsManager.EasySettingDownloadCallback () {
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
        // The lock is taken before the download starts, so the CPU stays awake until onFinish
        // releases it.
        acquireWakeLock(this);
        EasySettingDownloadAppsManager manager = new EasySettingDownloadAppsManager();
        manager.initialize(this, mLogicManager, mDoenloadCallback);
        manager.downloadStart("INVOKER_EASY_SETTING");
    }

    public static void acquireWakeLock(Context cxt) {
        KLog.funcIn(TAG, "acquireWakeLock");
        PowerManager pm = (PowerManager)cxt.getSystemService(Context.POWER_SERVICE);
        // Without a PowerManager no lock is taken, but the download still starts.
        if (pm == null) {
            KLog.funcIn(TAG, "acquireWakeLock");
            return;
        }
        if (wakeLock == null) {
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, EasySettingDownloadAppsService.class.getSimpleName());
            // Not reference-counted, so a single release frees the lock even after several starts
            // acquired it.
            wakeLock.setReferenceCounted(false);
        }
        wakeLock.acquire();
        KLog.funcIn(TAG, "acquireWakeLock");
    }

    public static void releaseWakeLock() {
        KLog.funcIn(TAG, "releaseWakeLock");
        if(wakeLock != null) {
            wakeLock.release();
            // Clearing the field makes a second release do nothing and makes the next acquire
            // create a new lock.
            wakeLock = null;
        }
        KLog.funcOut(TAG, "releaseWakeLock");
    }

    public static Intent createIntent(Context context) {
        return new Intent(context, EasySettingDownloadAppsService.class);
    }
}
