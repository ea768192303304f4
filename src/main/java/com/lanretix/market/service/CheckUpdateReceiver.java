/*
 * Runs background app-update checks when either of its two alarm broadcasts arrives. It takes a
 * partial wake lock, then passes several gates: a background-permission check below API R,
 * installer setup, the network country and a KSL file check. It then queues logic tasks through
 * LogicManager. When the GET_MARKET_UPDATE_TIME task ends, appUpdateCallback compares the server's
 * schedule with the stored one. If it changed, the callback reschedules the daily and most-peak
 * alarms; if not, it starts SilentUpdateAppService. The wake lock is a static field shared by
 * every instance, and each early return after the acquire calls releaseWakeLock to balance it.
 */
package com.lanretix.market.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.PowerManager;

import com.lanretix.market.data.CpAppUpdateTimeManager;
import com.lanretix.market.data.DownloadAbortManager;
import com.lanretix.market.data.SaveData;
import com.lanretix.market.device.KddiInstaller;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.CriticalException;
import com.lanretix.market.exception.InstallerDisabledException;
import com.lanretix.market.logic.LogicCallback;
import com.lanretix.market.logic.LogicManager;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.logic.LogicType;
import com.lanretix.market.util.ApiDifferencesUtil;
import com.lanretix.market.util.KFileUtil;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.KSLUtil;
import com.lanretix.market.util.LocationUtil;
import com.lanretix.market.util.NetworkUtil;
import com.lanretix.market.util.SelfPermissionChecker;

import java.io.IOException;
import java.util.Date;

/**
 * アラーム受信 Receiver
 */
public class CheckUpdateReceiver extends BroadcastReceiver{

    /**
     * These actions filter broadcasts in onReceive and also build the alarm PendingIntents. The
     * check-versions action is the daily alarm. The Wi-Fi update action is the most-peak alarm,
     * and isAction additionally requires Wi-Fi for it.
     */
    public static final String KDDI_ACTION_CHECK_APPS_VERSION = "kddi_action_check_apps_version";
    public static final String KDDI_ACTION_APL_WIFI_UPDATE = "kddi_action_apl_wifi_update";

    /** 実行を待たせるためのWakeLock */
    private static PowerManager.WakeLock wakeLock;

    public static final String TAG = "SILENT_APP_UPDATE";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which fits in an int. setMostPeakAlarm doubles
     * it to get a two-day interval.
     */
    private final static int DAY_INTERVAL = 24 * 60 * 60 * 1000; // setRepeating用

    /**
     * Set in onReceive and read later by the LogicManager callbacks, which use this receiver's
     * fields rather than their own arguments.
     */
    private Context mContext = null;

    private LogicManager mLogicManager = null;

    /**
     * The action of the current broadcast. isAction and appUpdateCallback read it to apply the
     * Wi-Fi-only rules to most-peak runs.
     */
    private String mAction = "";

    @Override
    public void onReceive(Context context, Intent intent) {
        KLog.beginProcess("サイレントアップデート", null);
        KFileUtil.dumpAppLog("CheckUpdateReceiver#onReceive() 処理開始");
        KLog.beginProcess(CheckUpdateReceiver.class.getSimpleName(), "CheckUpdateReceiver#onReceive() 処理開始");

        mAction = intent.getAction();
        // Any other action returns before the wake lock is acquired, so nothing needs releasing on
        // that path.
        if (KDDI_ACTION_CHECK_APPS_VERSION.equals(mAction) || KDDI_ACTION_APL_WIFI_UPDATE.equals(mAction)) {
            acquireWakeLock(context);
        } else {
            return;
        }

        mContext = context;

        // On API R and later the background permission check is skipped. Below R, a failed check
        // releases the lock and ends processing.
        if (Build.VERSION_CODES.R <= Build.VERSION.SDK_INT) {

        } else {
            SelfPermissionChecker spc = new SelfPermissionChecker();
            if (!spc.backgroundCheckWithNotification(context)) {
                releaseWakeLock();
                return;
            }
        }

        // The manager must be initialized before ApkInstallManager.init, because init receives
        // this same manager.
        mLogicManager = new LogicManager();
        mLogicManager.initialize(context);

        try {
            // Either exception means installation cannot proceed. Both paths release the lock and
            // leave the alarms untouched.
            ApkInstallManager.getInstance().init(mContext.getApplicationContext(), mLogicManager);
        } catch (InstallerDisabledException e) {
            // ランチャーインストール非対応機種
            releaseWakeLock();
            return;
        } catch (CriticalException e) {
            releaseWakeLock();
            return;
        }

        // 国外だったらWi-Fiにつながっていても更新の確認を行わない
        if(!LocationUtil.isNetworkCountry(mContext)){
            KLog.d(TAG, "国外でWi-Fiに繋がっていないため、処理終了");

            // Outside the network country no server request is made, but the daily alarm is re-set
            // from the stored trigger time so checks keep recurring.
            CpAppUpdateTimeManager.getInstance().load(context);
            long triggerTime = CpAppUpdateTimeManager.getInstance().getTriggerTime();
            setAlarm(mContext, triggerTime);
            releaseWakeLock();
            return;
        }

        boolean isKslRegenerated = false;
        KSLUtil kslUtil = new KSLUtil(mContext);
        try {
            // A false result queues an UPDATE task first, and the follow-up steps run from its end
            // callback. A true result skips that task and runs the same steps directly. An
            // IOException aborts the whole run.
            isKslRegenerated = kslUtil.checkKslFileRegenerate();
        } catch (IOException e) {
            releaseWakeLock();
            return;
        }

        if (!isKslRegenerated) {
            LogicParameter lp = new LogicParameter();
            // Silent, background-domain parameters; getMarketUpdateTime uses the same two flags.
            lp.isSilentMode = true;
            lp.isBgDomain = true;
            mLogicManager.interruptStart(LogicType.UPDATE, new LogicCallback() {

                @Override
                public void taskEndCallback(LogicType processType, LogicParameter lParam) throws AppException {
                    // 中断アップデートエンド
                    checkDeleteAbortData();

                    // For the Wi-Fi update action with no Wi-Fi, the run stops here before the
                    // server is contacted.
                    if (!isAction()) {
                        releaseWakeLock();
                        return;
                    }

                    getMarketUpdateTime();

                }

                @Override
                public void taskCancelCallback(LogicType processType, LogicParameter lParam) {
                    // 中断アップデートキャンセル
                    releaseWakeLock();
                }
            }, lp);
        } else {

            checkDeleteAbortData();

            if (!isAction()) {
                releaseWakeLock();
                return;
            }

            getMarketUpdateTime();
        }

    }

    /**
     *
     * 中断データチェック
     */
    private void checkDeleteAbortData() {
        if (isOverAbortDataPeriod()) {
            deleteAbortData();
        }
    }

    /**
     * Returns true for the daily action. For the Wi-Fi update action it returns true only while
     * Wi-Fi is connected.
     */
    private boolean isAction() {
        boolean result = true;

        if (KDDI_ACTION_APL_WIFI_UPDATE.equals(mAction)) {
            result = isWifiConnected(mContext);
        }

        return result;
    }

    /**
     * Queues GET_MARKET_UPDATE_TIME and starts the queue, and the outcome is handled in
     * appUpdateCallback. The wake lock is not released here; the callback decides when.
     */
    private void getMarketUpdateTime() {
        LogicParameter lp = new LogicParameter();
        lp.isSilentMode = true;
        lp.isBgDomain = true;
        mLogicManager.interruptStart(LogicType.GET_MARKET_UPDATE_TIME, appUpdateCallback, lp);
        mLogicManager.startQueue();

        KFileUtil.dumpAppLog("CheckUpdateReceiver#onReceive() 処理終了");
        KLog.endProcess(CheckUpdateReceiver.class.getSimpleName(), "CheckUpdateReceiver#onReceive() 処理終了");
    }

    /**
     * Wi-Fiつながっているどうか
     * @param context
     * @return true：つながっている false：つながっていない
     */
    public static boolean isWifiConnected(Context context) {
        NetworkUtil nu = new NetworkUtil();
        return nu.checkNetWorkType(context, ConnectivityManager.TYPE_WIFI);
    }

    /**
     * サイレントアップデートの実行
     * @param context
     */
    private void startSilentUpdate(Context context) {
        // Without silent-mode support the lock is released. Otherwise SilentUpdateAppService is
        // started, and this method leaves the lock held.
        KddiInstaller installer = new KddiInstaller();
        if (!installer.isSupportedSilentMode()) {
            releaseWakeLock();
            return;
        }
        KLog.d(TAG, getClass().getSimpleName());
        Intent intent = new Intent(context, SilentUpdateAppService.class);
        context.startService(intent);
    }

    /**
     * Decides between rescheduling and updating. If the server's check window, or the most-peak
     * values when they are valid, differ from the stored ones, the new values are saved, the
     * alarms are reset and the run ends. The silent update starts only when nothing differs.
     */
    private LogicCallback appUpdateCallback = new LogicCallback() {

        @Override
        public void taskEndCallback(LogicType processType, LogicParameter lParam) throws AppException {

            // A task of any other type ends the run.
            if (LogicType.GET_MARKET_UPDATE_TIME != processType) {
                releaseWakeLock();
                return;
            }
            KLog.beginProcess(CheckUpdateReceiver.class.getSimpleName(), "GetMarketUpdateTime Call Back");
            String startUpdateCheckTime = (String) lParam
                    .get("KEY_APP_UPDATE_START_TIMES");
            String endUpdateCheckTime = (String) lParam
                    .get("KEY_APP_UPDATE_END_TIMES");

            // An invalid check window cancels both alarms. No scheduled check then fires until
            // setAlarm is called again.
            if (CpAppUpdateTimeManager.getInstance().isInvalidInput(mContext, startUpdateCheckTime,
                    endUpdateCheckTime)) {
                cancelAlarm(mContext);
                cancelMostPeakAlarm(mContext);

                KLog.endProcess(CheckUpdateReceiver.class.getSimpleName(),
                        "GetMarketUpdateTime Call Back (param Invalid)");
                releaseWakeLock();
                return;
            }

            String startMostPeakTime = (String) lParam.get("KEY_START_BUSY_TIMES");
            String endMostPeakTime = (String) lParam.get("KEY_END_BUSY_TIMES");
            String startReallocationTime = (String) lParam
                    .get("KEY_START_REALLOCATION_TIMES");
            String endReallocationTime = (String) lParam.get("KEY_END_REALLOCATION_TIMES");

            // Invalid most-peak values set useMostPet to false and cancel the most-peak alarm. A
            // Wi-Fi update run stops there, while a daily run continues and compares only the
            // check window.
            boolean useMostPet = true;
            if (CpAppUpdateTimeManager.getInstance().isInvalidInputMostPeak(mContext, startMostPeakTime,
                    endMostPeakTime, startReallocationTime, endReallocationTime)) {
                useMostPet = false;
                cancelMostPeakAlarm(mContext);
                if (KDDI_ACTION_APL_WIFI_UPDATE.equals(mAction)) {
                    releaseWakeLock();
                    return;
                }
            }

            // Loading comes before the comparison and saving comes after it, so the stored
            // schedule is replaced only after it has been compared.
            CpAppUpdateTimeManager.getInstance().load(mContext);
            CpAppUpdateTimeManager.getInstance().loadMostPeak(mContext);
            boolean isDifferentAppUpdateInfo = false;

            if (useMostPet) {
                if (CpAppUpdateTimeManager.getInstance().isAppUpdateInfoDifferent(mContext,
                        startUpdateCheckTime, endUpdateCheckTime)
                        || CpAppUpdateTimeManager.getInstance().isMostPeakDifferent(mContext,
                                startMostPeakTime, endMostPeakTime, startReallocationTime, endReallocationTime)) {
                    isDifferentAppUpdateInfo = true;
                }

            } else {
                if (CpAppUpdateTimeManager.getInstance().isAppUpdateInfoDifferent(mContext,
                        startUpdateCheckTime, endUpdateCheckTime)) {
                    isDifferentAppUpdateInfo = true;
                }
            }

            // Both sets of values are saved whether or not they changed; saveMostPeak runs even
            // when the most-peak values were invalid.
            CpAppUpdateTimeManager.getInstance().save(mContext, lParam);
            CpAppUpdateTimeManager.getInstance().saveMostPeak(mContext, lParam);

            // When the schedule changed, no update happens on this run. The update runs on a later
            // alarm once the server's values match the stored ones.
            if (isDifferentAppUpdateInfo) {

                long triggerTime = CpAppUpdateTimeManager.getInstance().getTriggerTime();
                setAlarm(mContext, triggerTime);

                if (useMostPet) {
                    long triggerMostPeakTime = CpAppUpdateTimeManager.getInstance().getMostPeakTriggerTime(
                            triggerTime);
                    // A result of -1 means no most-peak alarm is set on this pass.
                    if (triggerMostPeakTime != -1) {
                        setMostPeakAlarm(mContext, triggerMostPeakTime);
                    }
                }

                KLog.endProcess(CheckUpdateReceiver.class.getSimpleName(),
                        "GetMarketUpdateTime Call Back (param Diff)");
                releaseWakeLock();
                return;
            }

            // The schedule is unchanged, so the silent update starts. startSilentUpdate handles
            // releasing the lock only if silent mode is unsupported.
            startSilentUpdate(mContext);

            KLog.endProcess(CheckUpdateReceiver.class.getSimpleName(), "GetMarketUpdateTime Call Back");
        }

        @Override
        public void taskCancelCallback(LogicType processType, LogicParameter lParam) {
            releaseWakeLock();
        }
    };

    /**
     * Cancels any existing daily alarm first. The PendingIntent is identified by request code 0
     * and this action with no type, which is what cancelAlarm rebuilds. RTC_WAKEUP wakes the
     * device at firstTime; for example, 03:00 then fires at 03:00 every day.
     */
    public static final void setAlarm(Context context, long firstTime) {
        KLog.d(TAG, CheckUpdateReceiver.class.getName() + ":" + Thread.currentThread().getStackTrace()[1].getMethodName());
        cancelAlarm(context);

        Intent intent = new Intent(context, CheckUpdateReceiver.class);
        intent.setAction(KDDI_ACTION_CHECK_APPS_VERSION);
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, ApiDifferencesUtil.getPendingIntentFlag(0));

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.setRepeating(AlarmManager.RTC_WAKEUP, firstTime, DAY_INTERVAL, sender);

        KLog.d("SET_UPDATE_ALARM", "firstTime:" + new Date(firstTime).toString()
                + ", interval:" + DAY_INTERVAL);
    }

    /**
     * Shares request code 0 with the daily alarm, but its different action and the
     * "IS_WIFI_UPDATE" type give a distinct PendingIntent, so the two alarms do not replace each
     * other. It repeats every DAY_INTERVAL * 2, which is two days.
     */
    public static final void setMostPeakAlarm(Context context, long firstTime) {
        KLog.d(TAG, CheckUpdateReceiver.class.getName() + ":" + Thread.currentThread().getStackTrace()[1].getMethodName());
        cancelMostPeakAlarm(context);

        Intent intent = new Intent(context, CheckUpdateReceiver.class);
        intent.setAction(KDDI_ACTION_APL_WIFI_UPDATE);
        intent.setType("IS_WIFI_UPDATE");
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, ApiDifferencesUtil.getPendingIntentFlag(0));

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.setRepeating(AlarmManager.RTC_WAKEUP, firstTime, DAY_INTERVAL * 2, sender);

        KLog.d("SET_WIFI_UPDATE_ALARM", "firstTime:" + new Date(firstTime).toString()
                + ", interval:" + DAY_INTERVAL);
    }

    /**
     * アラームキャンセル
     * @param context
     */
    public static final void cancelAlarm(Context context) {
        // Must rebuild exactly the intent setAlarm used (same action, no type, request code 0), or
        // AlarmManager.cancel will not match it.
        Intent intent = new Intent(context, CheckUpdateReceiver.class);
        intent.setAction(KDDI_ACTION_CHECK_APPS_VERSION);
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, ApiDifferencesUtil.getPendingIntentFlag(0));
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);
    }

    /**
     * Mostピーク定期確認キャンセル
     * @param context
     */
    public static final void cancelMostPeakAlarm(Context context) {
         Intent intent = new Intent(context, CheckUpdateReceiver.class);
         intent.setAction(KDDI_ACTION_APL_WIFI_UPDATE);
         // setMostPeakAlarm と同じ type にしないと PendingIntent が一致しない
         intent.setType("IS_WIFI_UPDATE");
         PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, ApiDifferencesUtil.getPendingIntentFlag(0));
         AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
         am.cancel(sender);
    }

    /**
     *
     * WakeLockを取得
     * @param context
     */
    public static void acquireWakeLock(Context context){
        KFileUtil.dumpAppLog("CheckUpdateReceiver#acquireWakeLock() 処理開始");
        KLog.beginProcess(CheckUpdateReceiver.class.getSimpleName(),
                "CheckUpdateReceiver#acquireWakeLock() 処理開始");

        // With no PowerManager the method returns without a lock, and releaseWakeLock then does
        // nothing because the field stays null.
        PowerManager powman = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        if(powman == null){
            KFileUtil.dumpAppLog("CheckUpdateReceiver#acquireWakeLock() 処理終了(PowerManager is Null)");
            KLog.endProcess(CheckUpdateReceiver.class.getSimpleName(),
                    "CheckUpdateReceiver#acquireWakeLock() 処理終了(PowerManager is Null)");
            return;
        }
        // One lock object is reused across broadcasts. Wake locks are reference counted by
        // default, so each acquire here, which has no timeout, needs a matching release.
        if(wakeLock == null){
            wakeLock = powman.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    CheckUpdateReceiver.class.getSimpleName());
        }
        wakeLock.acquire();

        KFileUtil.dumpAppLog("CheckUpdateReceiver#acquireWakeLock() 処理終了");
        KLog.endProcess(CheckUpdateReceiver.class.getSimpleName(),
                "CheckUpdateReceiver#acquireWakeLock() 処理終了");
    }

    /**
     * WakeLockをリリースする
     */
    public static void releaseWakeLock(){
        KFileUtil.dumpAppLog("CheckUpdateReceiver#releaseWakeLock() 処理開始");
        KLog.beginProcess(CheckUpdateReceiver.class.getSimpleName(),
                "CheckUpdateReceiver#releaseWakeLock() 処理開始");

        // The null check makes extra releases harmless. Once no acquire remains held, the field is
        // cleared so the next acquire creates a new lock.
        if(wakeLock != null){
            wakeLock.release();
            if(!wakeLock.isHeld()){
                wakeLock = null;
            }
        }

        KFileUtil.dumpAppLog("CheckUpdateReceiver#releaseWakeLock() 処理終了");
        KLog.endProcess(CheckUpdateReceiver.class.getSimpleName(),
                "CheckUpdateReceiver#releaseWakeLock() 処理終了");
    }

    /**
     * Converts the retention period from days to milliseconds; for example, 7 days × 86,400,000 =
     * 604,800,000 ms. It returns whether DownloadAbortManager finds abort data older than that.
     */
    private boolean isOverAbortDataPeriod() {
        // 保持期間取得
        SaveData.getInstance().loadCommonData(mContext);
        long period = SaveData.getInstance().cacheRetentionPeriod * 24 * 60 * 60 * 1000;

        // 中断データ有無チェック
        DownloadAbortManager manager = new DownloadAbortManager(mContext);
        return manager.isOverPeriod(period);
    }

    private void deleteAbortData() {
        // Uses the singleton that onReceive initialized before either abort-data check can run.
        ApkInstallManager manager = ApkInstallManager.getInstance();
        manager.deleteAbortData();
    }

}
