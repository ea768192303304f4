/*
 * Keeps the night-time download settings in a private SharedPreferences file and mirrors them in
 * an in-memory map held by one shared instance. The settings are comma-separated start times,
 * matching end times, an interval term and an update order number. The getters return null until
 * load, save or saveTarmInfo has filled the map. isInvalidInput checks candidate values before
 * they are saved, and isAppUpdateInfoDifferent compares candidates with the cached ones.
 * getTriggerTime uses the cached windows and order number to pick the next alarm time in epoch
 * milliseconds, while the temporary start and end times live only in memory.
 */
package com.lanretix.market.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.lanretix.market.util.KLog;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * アプリアップデート時間設定値管理
 */
public class AppNightTimeDlManager {

    /* アプリアップデートタグ */
    public static final String APP_NIGHT_TIME_DL_TAG = "APP_NIGHT_TIME_DL_TAG";
    /* アプリアップデート時間設定ファイル名 */
    public static final String SHARED_PREF_NIGHTTIME_DL_TIMES = "SHARED_PREF_NIGHTTIME_DL_TIMES";
    /* アプリアップデート開始時間キー */
    public static final String KEY_START_NIGHTTIME_DL_TIME = "KEY_START_NIGHTTIME_DL_TIME";
    /* アプリアップデート終了時間キー */
    public static final String KEY_END_NIGHTTIME_DL_TIME = "KEY_END_NIGHTTIME_DL_TIME";
    /* アプリアップデート間隔時間キー */
    public static final String KEY_NIGHTTIME_DL_TERM = "KEY_NIGHTTIME_DL_TERM";
    /* アプリアップデート順キー */
    public static final String KEY_NIGHTTIME_UPDATE_ORDER = "KEY_NIGHTTIME_UPDATE_ORDER";

    /* シングルトンインスタンス */
    private static AppNightTimeDlManager ins = new AppNightTimeDlManager();

    /* アプリアップデート設定値管理マップ */
    private Map<String, Object> parameterMap = new HashMap<String, Object>();
    /* 仮アプリアップデート開始時間 */
    private String temporaryStartTime = null;
    /* 仮アプリアップデート終了時間 */
    private String temporaryEndTime = null;

    /**
     * Returns the shared instance. The field is filled when the class loads, so the null branch
     * runs only after death has cleared it; it then builds a fresh instance whose map stays empty
     * until load runs again.
     */
    public static AppNightTimeDlManager getInstance() {
        if (ins == null) {
            synchronized (AppNightTimeDlManager.class) {
                if (ins == null) {
                    ins = new AppNightTimeDlManager();
                }
            }
        }
        return ins;
    }

    /**
     * Drops the shared instance, losing the cached map and the temporary times, so the next
     * getInstance call creates a new empty one.
     */
    public static void death() {
        ins = null;
    }

    /**
     * プロパティ情報をロード。 一度ロードした情報はメモリ上キャッシュとして保持する。
     * @param context コンテキスト
     * @return なし
     */
    public void load(Context context) {
        // Each of the four keys is read and put into the map, with null stored for a key missing
        // from the file, so every cached entry is replaced on load.
        SharedPreferences shared = context.getSharedPreferences(SHARED_PREF_NIGHTTIME_DL_TIMES, Context.MODE_PRIVATE);
        String startTimes = shared.getString(KEY_START_NIGHTTIME_DL_TIME, null);
        this.parameterMap.put(KEY_START_NIGHTTIME_DL_TIME, startTimes);
        KLog.d(APP_NIGHT_TIME_DL_TAG, "load KEY_START_NIGHTTIME_DL_TIME:" + startTimes);

        String endTimes = shared.getString(KEY_END_NIGHTTIME_DL_TIME, null);
        this.parameterMap.put(KEY_END_NIGHTTIME_DL_TIME, endTimes);
        KLog.d(APP_NIGHT_TIME_DL_TAG, "load KEY_APP_NIGHT_DL_END_TIME:" + endTimes);

        String app_update_order = shared.getString(KEY_NIGHTTIME_UPDATE_ORDER, null);
        this.parameterMap.put(KEY_NIGHTTIME_UPDATE_ORDER, app_update_order);
        KLog.d(APP_NIGHT_TIME_DL_TAG, "load KEY_NIGHTTIME_UPDATE_ORDER:" + app_update_order);

        String dl_term = shared.getString(KEY_NIGHTTIME_DL_TERM, null);
        this.parameterMap.put(KEY_NIGHTTIME_DL_TERM, dl_term);
        KLog.d(APP_NIGHT_TIME_DL_TAG, "load KEY_NIGHTTIME_DL_TERM:" + dl_term);
    }

    /**
     * プロパティ情報を保存。 情報はSharedpreferenceおよびメモリキャッシュに保持する。
     *
     * @param context コンテキスト
     * @param map アプリアップデート設定値情報
     * @return なし
     */
    public void save(Context context, Map<String, Object> map) {
        SharedPreferences shared = context.getSharedPreferences(SHARED_PREF_NIGHTTIME_DL_TIMES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();

        // Only keys present in the given map are written and cached, so a partial map leaves the
        // other stored values as they were. Each value is cast to String, so a value of any other
        // type throws ClassCastException.
        if (map.containsKey(KEY_START_NIGHTTIME_DL_TIME)) {
            String startTimes = (String) map.get(KEY_START_NIGHTTIME_DL_TIME);
            editor.putString(KEY_START_NIGHTTIME_DL_TIME, startTimes);
            this.parameterMap.put(KEY_START_NIGHTTIME_DL_TIME, startTimes);
            KLog.d(APP_NIGHT_TIME_DL_TAG, "save KEY_START_NIGHTTIME_DL_TIME:" + startTimes);
        }
        if (map.containsKey(KEY_END_NIGHTTIME_DL_TIME)) {
            String endTimes = (String) map.get(KEY_END_NIGHTTIME_DL_TIME);
            editor.putString(KEY_END_NIGHTTIME_DL_TIME, endTimes);
            this.parameterMap.put(KEY_END_NIGHTTIME_DL_TIME, endTimes);
            KLog.d(APP_NIGHT_TIME_DL_TAG, "save KEY_END_NIGHTTIME_DL_TIME:" + endTimes);
        }
        if (map.containsKey(KEY_NIGHTTIME_DL_TERM)) {
            String dlTerm = (String) map.get(KEY_NIGHTTIME_DL_TERM);
            editor.putString(KEY_NIGHTTIME_DL_TERM, dlTerm);
            this.parameterMap.put(KEY_NIGHTTIME_DL_TERM, dlTerm);
            KLog.d(APP_NIGHT_TIME_DL_TAG, "save KEY_NIGHTTIME_DL_TERM:" + dlTerm);
        }
        if (map.containsKey(KEY_NIGHTTIME_UPDATE_ORDER)) {
            String update_order = (String) map.get(KEY_NIGHTTIME_UPDATE_ORDER);
            editor.putString(KEY_NIGHTTIME_UPDATE_ORDER, update_order);
            this.parameterMap.put(KEY_NIGHTTIME_UPDATE_ORDER, update_order);
            KLog.d(APP_NIGHT_TIME_DL_TAG, "save KEY_NIGHTTIME_UPDATE_ORDER:" + update_order);
        }
        // commit writes synchronously, so the file is updated before save returns.
        editor.commit();
    }

    /**
     * アプリアップデート設定値情報を消す。
     * @param context コンテキスト
     * @return なし
     */
    public void delete(Context context) {
        KLog.d(APP_NIGHT_TIME_DL_TAG, "周期実行設定ファイル削除");

        // Only the file is cleared; parameterMap keeps its values, so the getters return the old
        // settings until load is called again.
        SharedPreferences shared = context.getSharedPreferences(SHARED_PREF_NIGHTTIME_DL_TIMES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        editor.clear();

        editor.commit();
    }

    public void saveTarmInfo(Context context, String term) {
        // A null or empty term is ignored, leaving both the file and the cache unchanged.
        if(TextUtils.isEmpty(term)) {
            return;
        }
        SharedPreferences shared = context.getSharedPreferences(SHARED_PREF_NIGHTTIME_DL_TIMES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();

        editor.putString(KEY_NIGHTTIME_DL_TERM, term);
        this.parameterMap.put(KEY_NIGHTTIME_DL_TERM, term);
        KLog.d(APP_NIGHT_TIME_DL_TAG, "save KEY_NIGHTTIME_DL_TERM:" + term);

        editor.commit();
    }

    /**
     * Held only in this instance; the values are never written to the preferences file and
     * isInvalidInput does not check them.
     */
    public void saveTemporaryDlTime(String startTime,String endTime) {
        this.temporaryStartTime = startTime;
        this.temporaryEndTime = endTime;
    }

    public String getStartTimes() {
        return (String) this.parameterMap.get(KEY_START_NIGHTTIME_DL_TIME);
    }

    public String getTemporaryStartTimes() {
        return this.temporaryStartTime;
    }

    public String getEndTimes() {
        return (String) this.parameterMap.get(KEY_END_NIGHTTIME_DL_TIME);
    }

    public String getTemporaryEndTimes() {
        return this.temporaryEndTime;
    }

    public String getUpdateOrder() {
        return (String) this.parameterMap.get(KEY_NIGHTTIME_UPDATE_ORDER);
    }

    public String getTerm() {
        return (String) this.parameterMap.get(KEY_NIGHTTIME_DL_TERM);
    }

    /**
     * Returns true when the input must be rejected. Start and end lists are split on commas and
     * must have the same count. Times are compared as strings, so each start must sort before its
     * end, e.g. "01:00" before "03:00".
     */
    public boolean isInvalidInput(Context context, String start_times, String end_times, String dl_term) {
        KLog.beginProcess(APP_NIGHT_TIME_DL_TAG, "isInvalidInput start_times[ " + start_times + " ], end_times[ " + end_times + " ], dl_term[ " + dl_term + " ]");
        if(TextUtils.isEmpty(start_times)) {
            KLog.endProcess(APP_NIGHT_TIME_DL_TAG, "isInvalidInput(true)");
            return true;
        }
        String[] start = start_times.split(",");
        if(start.length == 0) {
            KLog.endProcess(APP_NIGHT_TIME_DL_TAG, "isInvalidInput(true)");
            return true;
        }
        if(TextUtils.isEmpty(end_times)) {
            KLog.endProcess(APP_NIGHT_TIME_DL_TAG, "isInvalidInput(true)");
            return true;
        }
        String[] end = end_times.split(",");
        if(end.length == 0) {
            KLog.endProcess(APP_NIGHT_TIME_DL_TAG, "isInvalidInput(true)");
            return true;
        }
        if(start.length != end.length) {
            KLog.endProcess(APP_NIGHT_TIME_DL_TAG, "isInvalidInput(true)");
            return true;
        }
        for(int i=0; i < start.length; i++) {
            if(start[i].compareTo(end[i]) >= 0) {
                KLog.endProcess(APP_NIGHT_TIME_DL_TAG, "isInvalidInput(true)");
                return true;
            }
        }
        // No end time may sort after any later start time, so windows must be listed in ascending
        // order and may only touch. For example "01:00-02:00,02:00-03:00" passes, but
        // "01:00-03:00,02:00-04:00" fails because "03:00" sorts after "02:00".
        for(int i=0; i < end.length-1; i++) {
            String endTime = end[i];
            for(int j=i+1; j < start.length; j++) {
                if(endTime.compareTo(start[j]) > 0) {
                    KLog.endProcess(APP_NIGHT_TIME_DL_TAG, "isInvalidInput(true)");
                    return true;
                }
            }
        }
        // The term must be present, must be digits with an optional leading minus sign, and must
        // parse to a positive int.
        if(TextUtils.isEmpty(dl_term)) {
            return true;
        }
        else {
            if(!isNumber(dl_term)) {
                return true;
            }
            else {
                // isNumber accepts any number of digits, so a value beyond int range is
                // rejected when parseInt fails.
                int datalen;
                try {
                    datalen = Integer.parseInt(dl_term);
                } catch (NumberFormatException ex) {
                    return true;
                }
                if(datalen <= 0) {
                    return true;
                }
                KLog.endProcess(APP_NIGHT_TIME_DL_TAG, "isInvalidInput(false)");
                return false;
            }
        }
    }

    /**
     * Returns true when nothing is cached yet, or when either candidate differs from the cached
     * string by exact equality. The candidates are dereferenced, so they must be non-null once
     * cached values exist.
     */
    public boolean isAppUpdateInfoDifferent(Context context, String check_start_times, String check_end_times) {
        KLog.beginProcess(APP_NIGHT_TIME_DL_TAG, "isAppUpdateInfoDifferent");
        String start_times = getStartTimes();
        String end_times = getEndTimes();

        KLog.d(APP_NIGHT_TIME_DL_TAG, "start_times[ " + start_times + " ], end_times[ " + end_times + " ]");
        KLog.d(APP_NIGHT_TIME_DL_TAG, "check_start_times[ " + check_start_times + " ], check_end_times[ " + check_end_times + " ]");

        if(TextUtils.isEmpty(start_times)) {
            KLog.endProcess(APP_NIGHT_TIME_DL_TAG, "isAppUpdateInfoDifferent(true)");
            return true;
        }
        if(TextUtils.isEmpty(end_times)) {
            KLog.endProcess(APP_NIGHT_TIME_DL_TAG, "isAppUpdateInfoDifferent(true)");
            return true;
        }
        if(!check_start_times.equals(start_times)) {
            KLog.endProcess(APP_NIGHT_TIME_DL_TAG, "isAppUpdateInfoDifferent(true)");
            return true;
        }
        if(!check_end_times.equals(end_times)) {
            KLog.endProcess(APP_NIGHT_TIME_DL_TAG, "isAppUpdateInfoDifferent(true)");
            return true;
        }
        KLog.endProcess(APP_NIGHT_TIME_DL_TAG, "isAppUpdateInfoDifferent(false)");
        return false;
    }

    /**
     * Reads the cached start times, end times and order number, which must all be set and must
     * parse as H:mm lists and as a long.
     */
    public long getTriggerTime() {
        KLog.beginProcess(APP_NIGHT_TIME_DL_TAG, "周期設定起動時間を計算");
        final String s = getStartTimes();
        final String e = getEndTimes();
        final String order = getUpdateOrder();

        String[] start = s.split(",");
        String[] end = e.split(",");

        // Sum of all window lengths in seconds; for example "01:00,03:00" to "02:00,04:00" gives
        // 3600 + 3600 = 7200.
        long wholeTime = 0;
        for(int i=0; i < start.length; i++) {
            wholeTime += (getTime(end[i]) - getTime(start[i]));
        }
        long oldTime = 0;
        long lastTime = 0;
        oldTime = wholeTime;
        lastTime = Long.parseLong(order);

        long triggerTimeTemp = 0;
        // 起動時刻(0時からの秒数)。該当区間が無い場合は0
        long triggerTime = 0;

        // The order number is reduced modulo the total window length to an offset into the
        // combined windows, e.g. order 9000 gives 9000 % 7200 = 1800.
        triggerTimeTemp = lastTime%oldTime;


        // Walks the windows in order, subtracting each window's length from the offset until a
        // window is longer than what remains. With order 5400 and the windows above, the first
        // window (3600) is skipped, leaving 1800, so the trigger is 03:00 + 1800 s = 03:30:00.
        // With order 9000, the offset 1800 falls in the first window and gives 01:30:00.
        for(int i=0; i < start.length; i++) {
            long time = getTime(end[i]) - getTime(start[i]);
            KLog.d(APP_NIGHT_TIME_DL_TAG, start[i] + "～" + end[i] + " = " + time + "sec");

            if(time > triggerTimeTemp) {
                KLog.d(APP_NIGHT_TIME_DL_TAG, "trigger section  startTime:" + start[i] + " + " + triggerTimeTemp + "(sec)");
                triggerTime = getTime(start[i]) + triggerTimeTemp;
                break;
            }
            KLog.d(APP_NIGHT_TIME_DL_TAG, "next section");
            triggerTimeTemp -= time;
        }
        Calendar now = Calendar.getInstance();
        int now_hour = now.get(Calendar.HOUR_OF_DAY);
        int now_min = now.get(Calendar.MINUTE);
        int now_sec = now.get(Calendar.SECOND);
        // Current time of day in seconds since midnight, built through getTime so both sides of
        // the comparison use the same unit.
        long time = getTime(now_hour + ":" + now_min) + now_sec;
        // A trigger time already reached or passed today is moved to tomorrow, so the alarm
        // targets its next occurrence.
        if(triggerTime <= time) {
            now.add(Calendar.DATE, 1);
        }
        // Splits the seconds-since-midnight value into hours, minutes and seconds, e.g. 12600
        // gives 3, 30 and 0.
        now.set(Calendar.HOUR_OF_DAY, (int) (triggerTime / 3600));
        now.set(Calendar.MINUTE, (int) ((triggerTime % 3600) / 60));
        now.set(Calendar.SECOND, (int) (triggerTime % 60));

        KLog.endProcess(APP_NIGHT_TIME_DL_TAG, "周期設定起動時間を計算");
        return now.getTimeInMillis();
    }

    /**
     * Converts "H:mm" text to seconds since midnight, e.g. "02:30" gives (2 * 60 + 30) * 60 =
     * 9000. Unpadded parts such as "2:5" parse the same way, and fields after the minutes are
     * ignored.
     */
    public static long getTime(String time) {
        String[] items = time.split(":");
        return (Integer.parseInt(items[0])*60+Integer.parseInt(items[1]))*60;
    }

    /**
     * Matches the whole string against an optional minus sign followed by one or more digits, so
     * "12" and "-3" pass while "+3" and "1.5" fail.
     */
    public boolean isNumber(String num) {

        // 数値のみか正規表現で判定
        Pattern p = Pattern.compile("[-]?[0-9]+");
        Matcher m = p.matcher(num);
        boolean isNum = m.matches();

        return isNum;
    }
}
