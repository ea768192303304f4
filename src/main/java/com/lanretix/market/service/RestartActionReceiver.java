/*
 * Schedules and handles an hourly repeating RTC_WAKEUP alarm whose broadcast runs
 * Restarter.startRestarter. setAlarm and cancelAlarm build the same broadcast PendingIntent with
 * request code 0, so a cancel matches the alarm that was set, and both do nothing below Android O.
 */
package com.lanretix.market.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.lanretix.market.util.ApiDifferencesUtil;
import com.lanretix.market.util.KLog;

import java.util.Date;

/**
 * リスタート処理定期実行用アラーム Receiver
 */
public class RestartActionReceiver extends BroadcastReceiver {
	public static final String TAG = "RESTARTER_TAG";
	/**
	 * One hour in milliseconds: 60 × 60 × 1000 = 3,600,000.
	 */
	public static final long RESTARTER_INTERVAL = 60 * 60 * 1000;

	@Override
	public void onReceive(Context context, Intent intent) {
		KLog.d(TAG, "onReceive");

		// リスタート処理開始
		Restarter.startRestarter(context);
	}

	/**
	 * サービス起動指定アラーム設定
	 */
	public static void setAlarm(Context context){

		if (Build.VERSION_CODES.O > Build.VERSION.SDK_INT) {
			return;
		}

		// アラーム削除
		cancelAlarm(context);
		// Cancelling first and reusing an identical intent means repeated calls leave a single
		// alarm registered.
		PendingIntent pending = PendingIntent.getBroadcast(context, 0,
				new Intent(context, RestartActionReceiver.class), ApiDifferencesUtil.getPendingIntentFlag(0));

		// The first run is one interval after now; an alarm set at 10:00 first fires at 11:00 and
		// then every hour.
		long triggeringTime = System.currentTimeMillis();

		// 1時間後に処理開始。以降定期実行(1時間毎)。
		((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
				.setRepeating(AlarmManager.RTC_WAKEUP, triggeringTime + RESTARTER_INTERVAL, RESTARTER_INTERVAL, pending);

		KLog.d(TAG, "SetAlarm :" + pending);
		// The logged time is when the alarm was set, not its first trigger time.
		KLog.d(TAG, "SetAlarm :" + new Date(triggeringTime).toString());
	}

	/**
	 * サービス起動指定アラーム削除
	 */
	public static void cancelAlarm(Context context) {

		if (Build.VERSION_CODES.O > Build.VERSION.SDK_INT) {
			return;
		}

		// アラームクリア
		PendingIntent pending = PendingIntent.getBroadcast(context, 0,
				new Intent(context, RestartActionReceiver.class), ApiDifferencesUtil.getPendingIntentFlag(0));
		((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pending);

		KLog.d(TAG, "CancelAlarm :" + pending);
	}
}
