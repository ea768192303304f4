/*
 * Schedules a repeating alarm, counted in days, whose broadcast comes back to this receiver, which
 * then starts SelfUpdateService. It also saves or deletes the alarm's start time through
 * AppVerUpInfo. setAlarm and cancelAlarm both take their PendingIntent from getPendingIntent, so
 * they always refer to the same alarm.
 */
package com.lanretix.market.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanretix.market.data.AppVerUpInfo;
import com.lanretix.market.util.ApiDifferencesUtil;

/**
 * 自アプリのバージョンアップをチェックする
 *
 */
public class CheckSelfUpdateReceiver extends BroadcastReceiver {

    public static final String KDDI_ACTION_CHECK_SELF_VERSION = "kddi_action_check_self_version";
    public static final int ID_SELF_UPDATE = 20110930;
    public static final String ALARM_SET_RECEIVER_ID = "ALARM_SET_RECEIVER_ID";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Only the alarm's action starts the service, and other broadcasts do nothing.
        if (KDDI_ACTION_CHECK_SELF_VERSION.equals(action)) {
            // 自アプリのバージョンアップチェックサービスを開始する
            // 　タイマーから起動される場合のみ
            Intent startIntent = new Intent(context, SelfUpdateService.class);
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
     *            間隔(日)
     */
    public static final void setAlarm(Context context, long setTime, long interval) {

        PendingIntent pendingIntent = getPendingIntent(context);

        AlarmManager alarmManager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        // Drops any earlier schedule before setting the new one. interval is in days and is
        // multiplied by INTERVAL_DAY, so 7 becomes 604,800,000 ms.
        alarmManager.cancel(pendingIntent);
        // 間隔(日)をミリ秒へ変換
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, setTime, interval
                * AlarmManager.INTERVAL_DAY, pendingIntent);

        // 現在の設定を保存
        AppVerUpInfo.saveAccessDate(context, setTime);
    }

    /**
     * アラームキャンセル
     *
     * @param context
     */
    public static final void cancelAlarm(Context context) {

        PendingIntent pendingIntent = getPendingIntent(context);

        AlarmManager alarmManager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);

        // Deleting the saved date keeps the stored state consistent with there being no alarm.
        AppVerUpInfo.deleteAccessDate(context);
    }

    private static PendingIntent getPendingIntent(Context context) {
        // 着信アラーム用PendingIntent設定
        Intent alaramIntent = new Intent(context, CheckSelfUpdateReceiver.class);
        alaramIntent.setAction(KDDI_ACTION_CHECK_SELF_VERSION);
        alaramIntent.putExtra(ALARM_SET_RECEIVER_ID, ID_SELF_UPDATE);
        // The type, action and component all take part in Intent equality, so both callers get
        // matching PendingIntents. The extra does not take part in that comparison.
        alaramIntent.setType(String.valueOf(ID_SELF_UPDATE));

        return PendingIntent.getBroadcast(context, 0,
                alaramIntent,
                ApiDifferencesUtil.getPendingIntentFlag(0));
    }

}
