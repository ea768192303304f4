/*
 * Schedules and handles the daily night-time trigger for the easy-setting app download. setAlarm
 * replaces any earlier alarm with a repeating RTC_WAKEUP alarm that fires this receiver with a
 * fixed action every 24 hours from the given time. onReceive ignores other actions, takes a
 * partial wake lock and starts the night-time download service, which calls releaseWakeLock when
 * it ends. The wake lock is a static field, so acquire and release work on one lock shared across
 * these classes.
 */
package com.lanretix.market.easysetting;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.lanretix.market.util.ApiDifferencesUtil;
import com.lanretix.market.util.KFileUtil;
import com.lanretix.market.util.KLog;

import java.util.Date;

public class EasySettingNightTimeReceiver extends BroadcastReceiver
{
    public static final String TAG = "EASY_SETTING_NIGHT_TIME_RECEIVER";
    
    public static final String KDDI_ACTION_EASY_SETTING_NIGHT_TIME = "kddi_action_easy_setting_night_time";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, which fits in an int; it is widened to long when passed
     * to setRepeating.
     */
    private static final int DAY_INTERVAL = 24 * 60 * 60 * 1000; // 24時間
    
    private static PowerManager.WakeLock wakeLock = null;
    
    @Override
    public void onReceive(Context context, Intent intent) {

        KFileUtil.dumpAppLog("EasySettingNightTimeReceiver#onReceive() 処理開始");
        KLog.beginProcess(EasySettingNightTimeReceiver.class.getSimpleName(), "EasySettingNightTimeReceiver#onReceive() 処理開始");
        
        // Checked before the wake lock is taken, so a stray broadcast neither keeps the device
        // awake nor starts a download.
        if (!KDDI_ACTION_EASY_SETTING_NIGHT_TIME.equals(intent.getAction())) {
            return;
        }
        
        acquireWakeLock(context);
        
        startCycleExecution(context);
        
        KFileUtil.dumpAppLog("EasySettingNightTimeReceiver#onReceive() 処理終了");
        KLog.endProcess(EasySettingNightTimeReceiver.class.getSimpleName(), "EasySettingNightTimeReceiver#onReceive() 処理終了");
    }
    
    private void startCycleExecution(Context context)
    {
        KLog.d(TAG, getClass().getSimpleName());
        
        Intent intent = EasySettingNightTimeDownloadAppsService.createIntent(context);
        
        context.startService(intent);
    }
    
    public static void acquireWakeLock(final Context ctx) 
    {
        KLog.funcIn(TAG , "acquireWakeLock");
        
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        
        // Without a PowerManager no lock is taken, but onReceive still starts the service.
        if (pm == null) {
            KLog.funcIn(TAG , "acquireWakeLock");
            return;
        }
            
        if (wakeLock == null) {
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, EasySettingNightTimeReceiver.class.getSimpleName());
            // Not reference counted, so repeated acquire calls from several alarms are undone by a
            // single release. The lock object is reused until releaseWakeLock clears it.
            wakeLock.setReferenceCounted(false);
        }

        wakeLock.acquire(); 
        
        KLog.funcIn(TAG , "acquireWakeLock");
    }
    
    public static void releaseWakeLock() 
    {
        KLog.funcIn(TAG , "releaseWakeLock");
        
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }

        KLog.funcOut(TAG , "releaseWakeLock");
    }

    public static void setAlarm(Context ctx, long time)
    {
        final String TAG = EasySettingNightTimeReceiver.TAG;
        
        // Cancelling first leaves only the schedule for the new time.
        cancelAlarm(ctx);
        
        Intent intent = new Intent(ctx, EasySettingNightTimeReceiver.class);
        intent.setAction(KDDI_ACTION_EASY_SETTING_NIGHT_TIME);

        // Request code 0 with the same component and action makes this PendingIntent match the one
        // built in cancelAlarm, which is what lets cancelAlarm remove it.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, 0, intent, ApiDifferencesUtil.getPendingIntentFlag(0));

        AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);

        long triggerAtTime = time;

        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, triggerAtTime,
                DAY_INTERVAL, pendingIntent);
        
        KLog.d(TAG, "SetAlarm :" + pendingIntent);
        KLog.d(TAG, "SetAlarm :" + new Date(triggerAtTime).toString());
    }
    
    public static final void cancelAlarm(Context ctx)
    {
        final String TAG = EasySettingNightTimeReceiver.TAG;
        KLog.d(TAG, "cancelAlerm");
        Intent intent = new Intent(ctx, EasySettingNightTimeReceiver.class);
        intent.setAction(KDDI_ACTION_EASY_SETTING_NIGHT_TIME);
        
        PendingIntent sender = PendingIntent.getBroadcast(ctx, 0, intent, ApiDifferencesUtil.getPendingIntentFlag(0));
        
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);

        am.cancel(sender);
    }
}
