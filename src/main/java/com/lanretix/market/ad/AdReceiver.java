/*
 * Receives broadcasts that stop the ad cycle by cancelling the two alarms that target this
 * receiver, and logs the start and end of the work.
 */
package com.lanretix.market.ad;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanretix.market.util.ApiDifferencesUtil;
import com.lanretix.market.util.KFileUtil;
import com.lanretix.market.util.KLog;

/**
 * 広告配信の処理を受け取るレシーバクラス
 */
public class AdReceiver extends BroadcastReceiver {
	/** リクエスト ：アラームID */
	private static final int ALARM_ID_RECEIVE = 10570;
	/** イベント送信 ：アラームID */
	private static final int ALARM_ID_SEND = 10580;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		KFileUtil.dumpAppLog("AdReceiver#onReceive() 処理開始");
		KLog.beginProcess(AdReceiver.class.getSimpleName(), "AdReceiver#onReceive() 処理開始");

		// Every broadcast, whatever its action, cancels both alarms, so one delivery ends the
		// cycle.
		cancelAdCycle(context);
		
		KLog.endProcess(AdReceiver.class.getSimpleName(), "AdReceiver#onReceive() 処理終了");
		KFileUtil.dumpAppLog("AdReceiver#onReceive() 処理終了");
	}

	/**
	 * 広告取得を行わないようにするメソッド
	 * <br>
	 * （登録済みのアラームを取り消す）
	 * @param context コンテキスト
	 */
	public static void cancelAdCycle(Context context) {
		final Intent adReceiverIntent = new Intent(context, AdReceiver.class);
		// The two request codes give two distinct PendingIntents over the same intent, and each
		// must be rebuilt this way so cancel matches the alarm registered with it.
		final PendingIntent pendingIntentRequest = PendingIntent.getBroadcast(context, ALARM_ID_RECEIVE, adReceiverIntent, ApiDifferencesUtil.getPendingIntentFlag(0));
		final PendingIntent pendingIntentEvent = PendingIntent.getBroadcast(context, ALARM_ID_SEND, adReceiverIntent, ApiDifferencesUtil.getPendingIntentFlag(0));

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntentRequest);
		alarmManager.cancel(pendingIntentEvent);
	}
}
