/*
 * Schedules the daily log-sending alarm and records its times in SaveData. resetLogCycle reads the
 * user's stored HHmm access time, works out the next trigger with a random second, and replaces
 * any earlier alarm with a daily repeating RTC_WAKEUP broadcast to LogReceiver. The other helpers
 * write the posting times as yyyyMMddHHmmss strings.
 */
package com.lanretix.market.log;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.lanretix.market.data.SaveData;
import com.lanretix.market.util.ApiDifferencesUtil;
import com.lanretix.market.util.KLog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

public class LogUtils {
	
	/**
	 * Request code for the PendingIntent; cancel and setRepeating must use the same code and
	 * intent so that the new alarm replaces the old one.
	 */
	private static final int ALARM_ID_SEND = 10670;
	/**
	 * Exclusive bound for nextInt, so the seconds range over 0 to 59.
	 */
	private static final int RANDOM_SECOND_RANGE = 60;

	public static void resetLogCycle(Context context, String auOneId) {
		
		LogUserTable lut = new LogUserTable(context);
		LogUser user = lut.getUser(auOneId);
		
		
		// With no stored user or an empty access time nothing is scheduled, and any alarm already
		// set is left as it is.
		if (user == null || TextUtils.isEmpty(user.getAccessTime())) {
			
			return;
		}
		
		
		long triggerAtMillis = LogUtils.getNextTime(user.getAccessHour(), user.getAccessMinute());
		
		// ログ送信サービス用のIntentの作成
		Intent intent = new Intent(context, LogReceiver.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(
				context, ALARM_ID_SEND, intent, ApiDifferencesUtil.getPendingIntentFlag(0));
		
		
		// リセットするか一旦破棄
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Cancelling first keeps a single repeating alarm for this PendingIntent.
		alarmManager.cancel(pendingIntent);
		
		
		// アラームの設定
		alarmManager.setRepeating(
				AlarmManager.RTC_WAKEUP,
				triggerAtMillis,
				AlarmManager.INTERVAL_DAY,
				pendingIntent);
		 
		//アプリ利用ログ送信設定時刻を保持
		LogUtils.saveEstimatedTimeOfPostingLog(context, triggerAtMillis);
		
	}
	
	/**
	 * 設定時間に基づいて次回開始日時を返す.<br>
	 * 
	 * @param accessHour
	 * @param accessMinute
	 * 
	 * @return
	 */
	private static long getNextTime(int accessHour, int accessMinute) {
		
		// Seconds and milliseconds are copied from now, so the comparison below uses them too. Now
		// 10:15:30 with time "0930" gives 09:30:30 today, which is before now, so the alarm moves
		// to 09:30 tomorrow. Now 09:30:12 with "0930" equals now and also moves to tomorrow.
		Calendar now = Calendar.getInstance();
		
		Calendar cal = (Calendar) now.clone();
		
		
		cal.set(Calendar.HOUR_OF_DAY, accessHour);
		cal.set(Calendar.MINUTE, accessMinute);
		
		if (cal.before(now) || cal.equals(now)) {
			// 次の日からアップロード
			cal.add(Calendar.DATE, 1);
		}
		
		KLog.i("AUONEMKT", "now second:" + cal.get(Calendar.SECOND));
		// 秒をセットする
		cal.set(Calendar.SECOND, LogUtils.getRandomSecond());
		
		
		KLog.i("AUONEMKT", cal.get(Calendar.YEAR)
				+ "/" 
				+ (cal.get(Calendar.MONTH) + 1)
				+ "/" 
				+ cal.get(Calendar.DATE)
				+ " " 
				+ cal.get(Calendar.HOUR_OF_DAY) 
				+ ":"
				+ cal.get(Calendar.MINUTE)
				+ ":" 
				+ cal.get(Calendar.SECOND));

		return cal.getTimeInMillis();
	}
	
	/**
	 * 乱数でランダムな秒の値取得.<br>
	 * 
	 * @return 0-59
	 */
	private static int getRandomSecond() {

		Random random = new Random();
		return random.nextInt(LogUtils.RANDOM_SECOND_RANGE);
	}

	/**
	 * 文字列型の時刻取得
	 * @param date
	 * @return
	 */
	public static String getTimeString( Date date ) {
	    // Formats in the default time zone, so 09:30:42 on a given day becomes that date followed
	    // by 093042.
	    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
	    return sdf.format(date);
	}

	/**
	 * [保存] アプリ利用ログ送信時刻の保存
	 * @param context
	 */
	public static void saveStartTimeOfPostingLog( Context context ) {
		
		// Loading first keeps SaveData's other fields intact when it is saved again with the new
		// time.
		SaveData saveData = SaveData.getInstance();
		saveData.load(context);
		
		//アプリ利用ログ送信時刻の保持
		saveData.startTimeOfPostingLog = LogUtils.getTimeString( new Date() );
		saveData.save(context);
		
		KLog.d("APPLOG_PARAM", "[保存]アプリ利用ログ送信時刻： " + saveData.startTimeOfPostingLog);

	}
	
	/**
	 * [保存] アプリ利用ログ送信設定時刻の保存
	 * @param context
	 * @param triggerAtMillis
	 */
	public static void saveEstimatedTimeOfPostingLog( Context context, long triggerAtMillis ) {
		
		// Stores the computed trigger time, which may be a day ahead of now, rather than the
		// current time.
		SaveData saveData = SaveData.getInstance();
		saveData.load(context);
		
		//アプリ利用ログ送信設定時刻の保持
		saveData.estimatedTimeOfPostingLog = LogUtils.getTimeString( new Date( triggerAtMillis ) );
		saveData.save(context);
		
		KLog.d("APPLOG_PARAM", "[保存]アプリ利用ログ送信設定時刻： " + saveData.estimatedTimeOfPostingLog);
		
	}

}
