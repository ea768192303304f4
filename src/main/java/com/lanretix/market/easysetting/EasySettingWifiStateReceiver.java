/*
 * Waits for Wi-Fi to come up, then starts a download service while holding a partial wake lock.
 * setReceiver registers one shared instance for Wi-Fi state changes, and release unregisters it;
 * both work through the static mReceiver, so there is at most one registration. When a broadcast
 * reports Wi-Fi enabled, onReceive starts a background task that polls the connection once a
 * second for up to 60 tries. On the first success the task takes the wake lock and starts the
 * service, and the lock stays held until releaseWakeLock runs.
 */
package com.lanretix.market.easysetting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import com.lanretix.market.util.KLog;
import com.lanretix.market.util.MarketAsyncTask;
import com.lanretix.market.util.NetworkUtil;

public class EasySettingWifiStateReceiver extends BroadcastReceiver {
    private static final String TAG = "EasySettingWifiStateReceiver";
    /**
     * Shared by every caller; releaseWakeLock clears it, so the next acquireWakeLock builds a new
     * lock.
     */
    private static PowerManager.WakeLock wakeLock = null;

    /**
     * The single registered instance, where null means nothing is registered; a repeated
     * setReceiver or release call does nothing extra.
     */
    private static EasySettingWifiStateReceiver mReceiver = null;

    /**
     * To finish receiver.
     * @param context
     */
    public static void release(Context context) {
        KLog.d(TAG, "release");
        if (mReceiver != null) {
            KLog.d(TAG, "receiver is not null ,releaseWiFiReceiver");
            context.getApplicationContext().unregisterReceiver(mReceiver);
        }
        // Cleared even when already null, so a later setReceiver registers afresh.
        mReceiver = null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        KLog.d(TAG, "onReceive");
        int wifiState = intent.getExtras().getInt(WifiManager.EXTRA_WIFI_STATE);
        // Whether Wi-Fi is in the activation state or not is checked.
        if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
            // The network connection is waited for in background.
            new CheckWifiStateTask(context).execute();
        } else {
            // Every other state only logs, and a polling task that is already running is not
            // stopped.
            KLog.d(TAG, "set wifi diabled");
        }
    }

    /**
     * To start app download service for Wi-Fi set to ON.
     */
    private void startAppDownload(Context context) {
        KLog.d(TAG, getClass().getSimpleName());
        Intent startDownloadAppsService = EasySettingEnableWifiDownloadAppsService.createIntent(context);
        context.startService(startDownloadAppsService);
    }

    /**
     * Sets EasySettingWifiStateReceiver in BroadCastReceiver.
     * @param context Context
     */
    public static void setReceiver(Context context) {
        KLog.d(TAG, "setReceiver");
        // Guard so that a second call does not register a second receiver.
        if (mReceiver == null) {
            KLog.d(TAG, "receiver is null ,setWiFiReceiver");
            mReceiver = new EasySettingWifiStateReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            // Registered on the application context, matching the context that release unregisters
            // from.
            context.getApplicationContext().registerReceiver(mReceiver, filter);
        }
    }

    /**
     * To set a lock that prevents the sleep state.
     * @param context Context
     */
    public static void acquireWakeLock(Context context) {
        KLog.funcIn(TAG, "acquireWakeLock");

        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);

        // No lock is taken here, but the task still goes on to start the download.
        if (pm == null) {
            KLog.funcIn(TAG, "acquireWakeLock");
            return;
        }

        if (wakeLock == null) {
            wakeLock = pm.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK,
                    EasySettingWifiStateReceiver.class.getSimpleName());
            // Not reference-counted, so any number of acquire calls are undone by the single
            // release in releaseWakeLock.
            wakeLock.setReferenceCounted(false);
        }
        // Acquired with no timeout, so it is held until releaseWakeLock runs.
        wakeLock.acquire();

        KLog.funcIn(TAG, "acquireWakeLock");
    }

    /**
     * To release a lock that prevents the sleep state.
     */
    public static void releaseWakeLock() {
        KLog.funcIn(TAG, "releaseWakeLock");

        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }

        KLog.funcOut(TAG, "releaseWakeLock");
    }

    /**
     * A non-static inner task, so it can call the receiver's startAppDownload; it keeps the
     * context from onReceive for the whole polling run.
     */
    private class CheckWifiStateTask extends MarketAsyncTask<Void, Void, Void> {
        private Context mContext;

        public CheckWifiStateTask(Context context) {
            mContext = context;
        }

        @Override
        protected Void doInBackground(Void... params) {
            KLog.d(TAG, "set wifi enabled");
            // Polls up to 60 times, one second apart. For example, if Wi-Fi connects on try 3, the
            // download starts after roughly 3 seconds.
            for (long retryCount = 0; retryCount < 60; retryCount++) {

                NetworkUtil networkUtil = new NetworkUtil();
                if (networkUtil.checkNetWorkType(mContext, ConnectivityManager.TYPE_WIFI)) {
                    KLog.d(TAG, "confirm wifi ON");
                    // The lock is taken before the service starts, so the device stays awake while
                    // the service starts.
                    acquireWakeLock(mContext);
                    startAppDownload(mContext);
                    return null;
                }
                KLog.d(TAG, "retry count:" + retryCount);
                // Only logs on the last try; the loop then ends and the task returns with no lock
                // and no download.
                if (retryCount == 59) {
                    KLog.d(TAG, "connecting wifi is failed because retry cnt is over.");
                }

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    KLog.d(TAG, "timeout wifi enable");
                    // An interrupt unregisters the shared receiver, but the loop still runs its
                    // remaining tries.
                    release(mContext);
                }
            }
            return null;
        }
    }
}
