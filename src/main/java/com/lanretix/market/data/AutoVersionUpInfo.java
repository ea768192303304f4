/*
 * Keeps the market auto-update schedule in one SharedPreferences file and mirrors each value into
 * the DataManager singleton. The schedule holds a repeat interval in days, comma-separated daily
 * start and end times, a base date, an update order and an assign term. saveData and readData copy
 * values between the preferences and DataManager. isInvalidInput and isMarketUpdateInfoDifferent
 * check the DataManager copy. getTriggerTime reads that copy and uses getSlot and getTime to turn
 * an offset in seconds inside the daily time windows into an epoch-millisecond trigger, so
 * DataManager must be filled by readData or saveData before it runs.
 */
package com.lanretix.market.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.lanretix.market.exception.CriticalException;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.KStringUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

/**
 * マーケットの自動更新情報格納クラス
 *
 */
public class AutoVersionUpInfo {
    
    /** ログ用タグ */
    public static final String AUTO_UPDATE_TAG = "AUTO_UPDATE_TAG";
    
    /**
     * Name of the SharedPreferences file that holds every schedule value and the trigger time.
     */
    public static final String KEY_SHARED_PREF_MARKET_UPDATE_TIME = "KEY_SHARED_PREF_MARKET_UPDATE_TIME";
    
    /**
     * Each of these keys names the same value in the incoming LogicParameter and in the
     * preferences file, so values are copied across under one key.
     */
    public static final String KEY_MARKET_UPDATE_INTERVAL_INFO = "KEY_MARKET_UPDATE_INTERVAL_INFO";
    public static final String KEY_MARKET_UPDATE_START_TIMES = "KEY_MARKET_UPDATE_START_TIMES";
    public static final String KEY_MARKET_UPDATE_END_TIMES = "KEY_MARKET_UPDATE_END_TIMES";
    public static final String KEY_MARKET_UPDATE_BASE_DATE = "KEY_MARKET_UPDATE_BASE_DATE";
    public static final String KEY_MARKET_UPDATE_ASSIGN_TERM = "KEY_MARKET_UPDATE_ASSIGN_TERM";
    public static final String KEY_MARKET_UPDATE_UPDATE_ORDER = "KEY_MARKET_UPDATE_UPDATE_ORDER";
        
    /**
     * Holds the next trigger as epoch milliseconds; readData loads 0 when it was never saved.
     */
    public static final String KEY_MARKET_UPDATE_TRIGGER_TIME = "KEY_MARKET_UPDATE_TRIGGER_TIME";
    
    /**
     * Milliseconds in one day, 86,400,000, which still fits in an int; where it is multiplied by a
     * long, as in getTriggerTime, the product is computed as a long.
     */
    public static int DAY = 24*60*60*1000;
    
    /**
     * 情報保存処理
     * 
     * マーケットの自動更新用情報を保持する
     * <p>SharedPreferencesに保持する
     * 
     * 
     * @param context コンテキスト
     * @param param logic-parameter型のex_params
     */
    public static void saveData(Context context, LogicParameter param){
        DataManager manager = DataManager.getInstance();
        SharedPreferences pref = context.getSharedPreferences(KEY_SHARED_PREF_MARKET_UPDATE_TIME, 0);
        SharedPreferences.Editor editor = pref.edit();
        //自動更新準備
        String intervalInfo = (String)param.get(KEY_MARKET_UPDATE_INTERVAL_INFO);
        // Empty or missing values are skipped, so a partial parameter set keeps the previously
        // stored value for that key instead of clearing it.
        if(!TextUtils.isEmpty(intervalInfo)){
            manager.setIntervalInfo(intervalInfo);
            editor.putString(KEY_MARKET_UPDATE_INTERVAL_INFO, intervalInfo);
        }
        String startTimes = (String)param.get(KEY_MARKET_UPDATE_START_TIMES);
        if(!TextUtils.isEmpty(startTimes)){
            manager.setStartTimes(startTimes);
            editor.putString(KEY_MARKET_UPDATE_START_TIMES, startTimes);
        }
        String endTimes = (String)param.get(KEY_MARKET_UPDATE_END_TIMES);
        if(!TextUtils.isEmpty(endTimes)){
            manager.setEndTimes(endTimes);
            editor.putString(KEY_MARKET_UPDATE_END_TIMES, endTimes);
        }
        String baseDate = (String)param.get(KEY_MARKET_UPDATE_BASE_DATE);
        if(!TextUtils.isEmpty(baseDate)){
            manager.setBaseDate(baseDate);
            editor.putString(KEY_MARKET_UPDATE_BASE_DATE, baseDate);
        }
        String assignTerm = (String)param.get(KEY_MARKET_UPDATE_ASSIGN_TERM);
        if(!TextUtils.isEmpty(assignTerm)){
            manager.setAssignTerm(assignTerm);
            editor.putString(KEY_MARKET_UPDATE_ASSIGN_TERM, assignTerm);
        }
        String updateOrder = (String)param.get(KEY_MARKET_UPDATE_UPDATE_ORDER);
        if(!TextUtils.isEmpty(updateOrder)){
            manager.setUpdateOrder(updateOrder);
            editor.putString(KEY_MARKET_UPDATE_UPDATE_ORDER, updateOrder);
        }
        // commit writes synchronously; DataManager was already updated above, so memory and
        // storage hold the same values once this returns.
        editor.commit();
    }
    
    /**
     * 次回起動の設定
     * 
     */
    public static void saveTriggetTime(Context context,long trigger_time){
        DataManager manager = DataManager.getInstance();
        SharedPreferences pref = context.getSharedPreferences(KEY_SHARED_PREF_MARKET_UPDATE_TIME, 0);
        SharedPreferences.Editor editor = pref.edit();
        // The trigger time is set in DataManager and in the preferences together so both copies
        // stay equal.
        manager.setTriggetTime(trigger_time);
        editor.putLong(KEY_MARKET_UPDATE_TRIGGER_TIME, trigger_time);
        editor.commit();
        KLog.d(AUTO_UPDATE_TAG, "Save TriggerTime:"+ new Date(trigger_time).toString());
    }
    
    public static void readData(Context context){
        DataManager manager = DataManager.getInstance();
        SharedPreferences pref = context.getSharedPreferences(KEY_SHARED_PREF_MARKET_UPDATE_TIME, 0);
        // Missing keys load as null, and the trigger time as 0, overwriting whatever DataManager
        // held, so afterwards DataManager reflects exactly the stored file.
        manager.setIntervalInfo(pref.getString(KEY_MARKET_UPDATE_INTERVAL_INFO,null));
        manager.setBaseDate(pref.getString(KEY_MARKET_UPDATE_BASE_DATE,null));
        manager.setStartTimes(pref.getString(KEY_MARKET_UPDATE_START_TIMES,null));
        manager.setEndTimes(pref.getString(KEY_MARKET_UPDATE_END_TIMES,null));
        manager.setUpdateOrder(pref.getString(KEY_MARKET_UPDATE_UPDATE_ORDER, null));
        manager.setAssignTerm(pref.getString(KEY_MARKET_UPDATE_ASSIGN_TERM, null));
        manager.setTriggetTime(pref.getLong(KEY_MARKET_UPDATE_TRIGGER_TIME, 0));
    }

    /**
     * マーケット自動更新
     * 不正のあるフラグをチェックする
     * @param context コンテキスト
     * @return ture or false
     */
    public static boolean isInvalidInput(Context context){
        DataManager manager = DataManager.getInstance();
        KLog.d(AUTO_UPDATE_TAG, "isInvalidInput Start");
        
        //自動更新情報を取得する
        //1.反復情報
        String intervalInfo = manager.getIntervalInfo();
        if(TextUtils.isEmpty(intervalInfo)){
            return true;
        }
        // An interval that KStringUtil.parseInt turns into 0 is rejected, since getTriggerTime
        // divides by the interval.
        if(0==KStringUtil.parseInt(intervalInfo, 0)){
            return true;
        }
        //2.スタート時刻
        String startTimes = manager.getStartTimes();
        if(TextUtils.isEmpty(startTimes)){
            return true;
        }
        String[] startarr = startTimes.split(",");
        // split drops trailing empty strings, so an input such as "," yields an empty array and is
        // caught here.
        if(0==startarr.length){
            return true;
        }
        //3.エンド時刻
        String endTimes = manager.getEndTimes();
        if(TextUtils.isEmpty(endTimes)){
            return true;
        }
        String[] endarr = endTimes.split(",");
        if(0==endarr.length){
            return true;
        }
        //4.スタートとエンド時刻の件数が一致するか
        if(startarr.length!=endarr.length){
            return true;
        }
        //5.スタートとエンド時刻の前後関係
        for(int i=0;i<startarr.length;i++){
            // Times are compared as strings, so this order check matches clock order only for
            // zero-padded "HH:mm" values; "09:00" before "17:00" passes, while equal start and end
            // is rejected.
            if(startarr[i].compareTo(endarr[i])>=0){
                return true;
            }
        }
        //6.エンドとスタートの前後関係
        for(int i=0;i<endarr.length-1;i++){
            String endTime = endarr[i];
            for(int j=i+1;j<startarr.length;j++){
                if(endTime.compareTo(startarr[j])>0){
                    return true;
                }
            }
        }
        
        return false;
    }
    
    /**
     * マーケット自動更新に必要な情報変更チェック
     * @param context コンテキスト
     * @param param
     * @return ture or false
     */
    public static boolean isMarketUpdateInfoDifferent(Context context,LogicParameter param){
        KLog.d(AUTO_UPDATE_TAG, "isMarketUpdateInfoDifferent start");
        
        DataManager manager = DataManager.getInstance();
        
        //1.
        String interval_info = (String)param.get(KEY_MARKET_UPDATE_INTERVAL_INFO);
        // An empty incoming value counts as a difference, so a parameter set missing any compared
        // key always reports a change.
        if(TextUtils.isEmpty(interval_info)){
            return true;
        }else{
            // Equality falls through to the next key and only a mismatch returns; update order is
            // not among the compared values.
            if(interval_info.equals(manager.getIntervalInfo())){
                
            }else{
                return true;
            }
        }
        //2.
        String start_times = (String)param.get(KEY_MARKET_UPDATE_START_TIMES);
        if(TextUtils.isEmpty(start_times)){
            return true;   
        }else{
            if(start_times.equals(manager.getStartTimes())){
                
            }else{
                return true;
            }
        }
        //3.
        String end_times = (String)param.get(KEY_MARKET_UPDATE_END_TIMES);
        if(TextUtils.isEmpty(end_times)){
            return true;
        }else{
            if(end_times.equals(manager.getEndTimes())){
                
            }else{
                return true;
            }
        }
        //4.
        String base_date = (String)param.get(KEY_MARKET_UPDATE_BASE_DATE);
        if(TextUtils.isEmpty(base_date)){
            return true;
        }else{
            if(base_date.equals(manager.getBaseDate())){
                
            }else{
                return true;
            }
        }
        //5.
        String assign_term = (String)param.get(KEY_MARKET_UPDATE_ASSIGN_TERM);
        if(TextUtils.isEmpty(assign_term)){
            return true;
        }else{
            if(assign_term.equals(manager.getAssignTerm())){
                
            }else{
                return true;
            }
        }
        KLog.d(AUTO_UPDATE_TAG, "isMarketUpdateInfoDifferent end");
        // false only when all five incoming values are non-empty and equal to the DataManager
        // copies.
        return false;
    }
    
    public static long getTriggerTime(Context context,LogicParameter param)throws CriticalException{
        //自動更新情報を取得する
        DataManager manager = DataManager.getInstance();
        
        String intervalInfo = manager.getIntervalInfo();
        String baseDateString = manager.getBaseDate();
        String startTimes = manager.getStartTimes();
        String endTimes = manager.getEndTimes();
        String updateOrder = manager.getUpdateOrder();
        String assignTerm = manager.getAssignTerm();
        
        String base_date = null;
        String start_times = null;
        String end_times = null;
        
        if(TextUtils.isEmpty(baseDateString)){
            throw new CriticalException();
        }
        base_date = baseDateString;
        
        if(TextUtils.isEmpty(startTimes)){
            throw new CriticalException();
        }
        start_times = startTimes;
        
        if(TextUtils.isEmpty(endTimes)){
            throw new CriticalException();
        }
        end_times = endTimes;
        
        // The base date is read as yyyyMMdd in the device's default time zone, so baseTime is
        // local midnight of that day.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        Date baseDateDate = null;
        try {
            baseDateDate = sdf.parse(base_date);
        } catch (ParseException e) {
            e.printStackTrace();
            throw new CriticalException();
        }
        long baseTime = baseDateDate.getTime();
        //ベースデートが現在時間以前なら次の反復日まで進める
        long currentTime = new Date().getTime();
        int interval = KStringUtil.parseInt(intervalInfo, 0);
        // A base date that is not in the future moves forward by whole intervals past today.
        // Example: base day 1, interval 7, now day 10 at noon gives diff_days 9, a = 9/7+1 = 2, so
        // the new base is day 15.
        if(baseTime<=currentTime){
            if(TextUtils.isEmpty(intervalInfo)){
                throw new CriticalException();
            }
            
            // Rejecting a non-positive interval prevents division by zero in the step below.
            if(interval<=0){
                throw new ArithmeticException();
            }
            //現在時間とベースデートの空きdays
            long diff_days = (currentTime-baseTime)/DAY;
            long a = diff_days/interval + 1;
            baseTime = baseTime + DAY*a*interval;
        }
        
        String[] start_list;
        String[] end_list;
        start_list = start_times.split(",");
        end_list = end_times.split(",");
        
        SimpleDateFormat df = new SimpleDateFormat("hh:mm");
        
        //合計秒数
        long total_seconds = 0;
        //開始⇒終了算出
        for(int index=0;index<start_list.length;index++){
            // Sums each window's length in seconds over one day; for 09:00-12:00 and 13:00-17:00
            // that is 10800 + 14400 = 25200.
            total_seconds += (getTime(end_list[index])-getTime(start_list[index]));
        }
        //反復情報×（開始⇒終了の間）
        total_seconds *= KStringUtil.parseInt(intervalInfo, 0);
        KLog.d(AUTO_UPDATE_TAG, "Total seconds"+total_seconds);
        
        if(TextUtils.isEmpty(updateOrder)){
            throw new CriticalException();
        }
        if(TextUtils.isEmpty(assignTerm)){
            throw new CriticalException();
        }
        
        int update_order = KStringUtil.parseInt(updateOrder, 0);
        int assign_term = KStringUtil.parseInt(assignTerm, 0);
        if(update_order<=0 || assign_term<=0){
            throw new ArithmeticException();
        }
        // Each update order owns a block of assign_term seconds: order 3 with a term of 600 starts
        // at 1200, and the random offset 0..599 spreads devices within that block.
        long next_trigger = (update_order-1)*assign_term;
        Random r = new Random();
        //0~assignTerm-1(s)
        next_trigger += r.nextInt(assign_term);
        
        // Wrapping by the cycle length keeps the offset within the windows, for example 52000 %
        // 50400 = 1600.
        next_trigger = next_trigger% total_seconds;
        
        if(next_trigger<0){
            throw new CriticalException();
        }
        
        KLog.d("TRIGGER", "update_order:"+update_order);
        KLog.d("TRIGGER", "assign_term:"+assign_term);
        KLog.d("TRIGGER", "total_seconds:"+total_seconds);
        KLog.d("TRIGGER", "next_triger:"+next_trigger);
        
        // getSlot returns seconds after baseTime; times 1000 plus baseTime gives the trigger in
        // epoch milliseconds.
        long slot = getSlot(next_trigger, interval, start_list, end_list);
        slot = baseTime + slot*1000;
        return slot;
    }
    
    /**
     * 次回起動までの秒数を、各時間帯を順に辿って算出する
     * @param next_trigger 時間帯の合計内でのオフセット秒
     * @param interval 反復日数
     * @param start_list 開始時刻一覧
     * @param end_list 終了時刻一覧
     * @return ベースデートからの秒数
     */
    public static long getSlot(long next_trigger,int interval,String[] start_list,String[] end_list){
        // Seconds from the base date to the start of the day being scanned.
        long today_pos = 0;
        for(int i=0;i<interval;i++){
            for(int index=0;index<start_list.length;index++){
                long start_time = getTime(start_list[index]);
                long end_time = getTime(end_list[index]);
                long slot_time = end_time - start_time;
                
                // Subtracts each window's length until the remaining offset fits inside one, then
                // returns day start + window start + remainder. With windows 09:00-12:00 and
                // 13:00-17:00, an offset of 12000 exceeds 10800 and leaves 1200 < 14400, so the
                // result is 0 + 46800 + 1200 = 48000, which is 13:20 on the first day.
                if(next_trigger<slot_time){
                    next_trigger += today_pos+start_time;
                    return next_trigger;
                }else{
                    next_trigger -= slot_time;
                }
            }            
            // Moves to the next day, 86400 seconds later, with the same windows.
            today_pos += DAY/1000;
        }
        // Reached only when the offset outlasts the windows of every day; it then returns the
        // start of the day after the cycle.
        return today_pos;
    }
    
    public static long getInterval(Context context,LogicParameter param)throws CriticalException{
        long interval_time = 0;
                
        
        return interval_time;
    }
    
    public static long getTriggerTime(){
        long update_time = 0;
        
        
        return update_time;
    }
    
    /**
     * 定義した時刻ロジックより秒算出する
     * @param t1 xx:xx
     * @return xx*3600+xx*60
     */
    public static long getTime(String t1){
        // Only the hour and minute are read: "13:20" gives (13*60+20)*60 = 48000. Non-numeric
        // parts throw NumberFormatException, and a string without ':' throws
        // ArrayIndexOutOfBoundsException.
        String[] times = t1.split(":");
        //時刻
        int hour = Integer.parseInt(times[0]);
        //分
        int minutes = Integer.parseInt(times[1]);
        //秒
        int second = 0;
        
        return (hour*60+minutes)*60+second;
    }
    
    
    /**
     * 反復日数をミリ秒で返す
     */
    public static long getInterval(Context context){
        DataManager manager = DataManager.getInstance();
        String intervalInfo = manager.getIntervalInfo();
        
        // Converts interval days to milliseconds with long arithmetic, e.g. "7" gives 604,800,000;
        // a null or non-numeric interval throws NumberFormatException.
        long interval = Long.parseLong(intervalInfo)*DAY;
                
        return interval;
    }

    
}
