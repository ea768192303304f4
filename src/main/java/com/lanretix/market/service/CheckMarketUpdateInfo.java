/*
 * Schedules a repeating wall-clock alarm whose broadcast comes back to this receiver, which then
 * takes a partial wake lock and starts MarketUpdateService. setAlarm and cancelAlarm build intents
 * with the same component and action, so they get matching PendingIntents and the old alarm is
 * replaced or removed. The wake lock lives in one static field shared by every caller:
 * acquireWakeLock creates it on first use and releaseWakeLock releases it and clears the field.
 */
package com.lanretix.market.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.lanretix.market.data.AutoVersionUpInfo;
import com.lanretix.market.util.ApiDifferencesUtil;
import com.lanretix.market.util.KFileUtil;
import com.lanretix.market.util.KLog;

import java.util.Date;

public class CheckMarketUpdateInfo extends BroadcastReceiver {

    public static final String KDDI_ACTION_MARKET_AUTO_UPDATE = "KDDI_ACTION_MARKET_AUTO_UPDATE"; // 着信受信用アクション
    /**
     * Null means no lock has been created since the last releaseWakeLock.
     */
    private static PowerManager.WakeLock wakeLock = null; // ＷｏｋｅＬｏｃｋ

    /** ログタグ */
    public static final String AUTO_UPDATE_TAG = "AUTO_UPDATE_TAG";

    /**
     *
     * @param context
     * @param intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Any other action is ignored, so only the alarm's broadcast starts the service.
        if (KDDI_ACTION_MARKET_AUTO_UPDATE.equals(action)) {
            // Taken before startService so the CPU stays awake after onReceive returns. It is
            // acquired without a timeout and nothing here releases it, so it stays held until
            // releaseWakeLock is called.
            acquireWakeLock(context);
            Intent startIntent = new Intent(context, MarketUpdateService.class);
            startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startService(startIntent);
        }
    }

    /**
     * アラーム設定
     *
     * @param context
     * @param setTime
     * @param interval
     */
    public static void setAlarm(Context context, long setTime, long interval) {

        // キャンセル
        cancelAlarm(context);

        // 着信アラーム用PendingIntent設定
        Intent alaramIntent = new Intent(context, CheckMarketUpdateInfo.class);
        // cancelAlarm must use this same action. Otherwise getBroadcast returns a different
        // PendingIntent and the cancel misses this alarm.
        alaramIntent.setAction(KDDI_ACTION_MARKET_AUTO_UPDATE);
        PendingIntent sender = PendingIntent
            .getBroadcast(context, 0, alaramIntent,
                ApiDifferencesUtil.getPendingIntentFlag(0));

        // タスク実行時間・間隔設定
        AlarmManager alarmManager = (AlarmManager) context
            .getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP reads setTime as epoch milliseconds and wakes the device. interval is also in
        // milliseconds, unlike the day count taken by the self-update alarm.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, setTime, interval,
            sender);

        // 現在の設定を取得し、保存する
        AutoVersionUpInfo.saveTriggetTime(context, setTime);

        // ログ記録
        KLog.d(AUTO_UPDATE_TAG, "SetAlarm :" + sender);
        KLog.d(AUTO_UPDATE_TAG, "SetAlarm :" + new Date(setTime).toString());
    }

    /**
     * アラームキャンセル
     *
     * @param context
     */
    public static void cancelAlarm(Context context) {

        // Built with the same component and action as in setAlarm, so the PendingIntent compares
        // equal and the scheduled alarm is removed. The trigger time saved by setAlarm is left in
        // place.
        Intent alaramIntent = new Intent(context, CheckMarketUpdateInfo.class);
        alaramIntent.setAction(KDDI_ACTION_MARKET_AUTO_UPDATE);
        PendingIntent sender = PendingIntent
            .getBroadcast(context, 0, alaramIntent,
                ApiDifferencesUtil.getPendingIntentFlag(0));

        AlarmManager alarmManager = (AlarmManager) context
            .getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
        KLog.d(AUTO_UPDATE_TAG, "CancelAlarm :" + sender);

    }
    
    /**
     * WakeLock の獲得.
     * @param context コンテキスト
     */
    public static void acquireWakeLock(Context context) {
        KFileUtil.dumpAppLog("CheckMarketUpdateInfo#acquireWakeLock() 処理開始");
        KLog.beginProcess(CheckMarketUpdateInfo.class.getSimpleName(), "CheckMarketUpdateInfo#acquireWakeLock() 処理開始");

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Without a PowerManager the method returns without acquiring anything.
        if (pm == null) {
            KFileUtil.dumpAppLog("CheckMarketUpdateInfo#acquireWakeLock() 処理終了(PowerManager is Null)");
            KLog.endProcess(CheckMarketUpdateInfo.class.getSimpleName(), "CheckMarketUpdateInfo#acquireWakeLock() 処理終了(PowerManager is Null)");
            return;
        }
        if (wakeLock == null) {

            // 初回のみの作成
            wakeLock = pm
                    .newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK,
                        CheckMarketUpdateInfo.class.getSimpleName());
            // With reference counting off, repeated alarms that acquire again do not stack up, and
            // one release frees the lock.
            wakeLock.setReferenceCounted(false);
        }
        wakeLock.acquire();
        KFileUtil.dumpAppLog("CheckMarketUpdateInfo#acquireWakeLock() 処理終了");
        KLog.endProcess(CheckMarketUpdateInfo.class.getSimpleName(), "CheckMarketUpdateInfo#acquireWakeLock() 処理終了");
    }

    /**
     * WakeLock の解放.
     */
    public static void releaseWakeLock() {
        KFileUtil.dumpAppLog("CheckMarketUpdateInfo#releaseWakeLock() 処理開始");
        KLog.beginProcess(CheckMarketUpdateInfo.class.getSimpleName(), "CheckMarketUpdateInfo#releaseWakeLock() 処理開始");

        if (wakeLock != null) {
            wakeLock.release();
            // Clearing the field makes the next acquireWakeLock create a fresh lock.
            wakeLock = null;
        }
        KFileUtil.dumpAppLog("CheckMarketUpdateInfo#releaseWakeLock() 処理終了");
        KLog.endProcess(CheckMarketUpdateInfo.class.getSimpleName(), "CheckMarketUpdateInfo#releaseWakeLock() 処理終了");
    }
}
