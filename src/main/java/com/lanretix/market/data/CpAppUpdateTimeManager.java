/*
 * Caches the app update timer settings in a singleton's map and turns them into alarm trigger
 * times. Each setting is a comma-separated string, and the map mirrors one private
 * SharedPreferences file. The getters return null until load or loadMostPeak has read the file, or
 * save or saveMostPeak has stored values, and the calculations take their stored settings only
 * from that map. isInvalidInput and isInvalidInputMostPeak check candidate "HH:MM" lists, and
 * isAppUpdateInfoDifferent and isMostPeakDifferent compare candidates with the cached lists.
 * getTriggerTime places the update order inside the day's update sections. When that time falls
 * inside a reallocation window, getMostPeakTriggerTime computes a replacement time in the busy
 * sections on a two-day cycle counted from the base date.
 */
package com.lanretix.market.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.lanretix.market.util.KLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * アプリ自動更新時間情報マネージャ
 */
public class CpAppUpdateTimeManager {	
	// 元データ保持用
	public static final String KEY_APP_UPDATE_START_TIMES	= "KEY_APP_UPDATE_START_TIMES";
	public static final String KEY_APP_UPDATE_END_TIMES  	= "KEY_APP_UPDATE_END_TIMES";
	/**
	 * Update order is kept as a decimal string; getTriggerTime parses it with Long.parseLong, so a
	 * non-numeric value makes that method throw.
	 */
	public static final String KEY_APP_UPDATE_UPDATE_ORDER  = "KEY_APP_UPDATE_UPDATE_ORDER";
	/** 起動タイマー(最繁時間帯) 開始 */
	public static final String KEY_START_BUSY_TIMES			= "KEY_START_BUSY_TIMES";
	/** 起動タイマー(最繁時間帯) 終了 */
	public static final String KEY_END_BUSY_TIMES			= "KEY_END_BUSY_TIMES";
	/** 再抽選除外時間 開始 */
	public static final String KEY_START_REALLOCATION_TIMES	= "KEY_START_REALLOCATION_TIMES";
	/** 再抽選除外時間 終了 */
	public static final String KEY_END_REALLOCATION_TIMES	= "KEY_END_REALLOCATION_TIMES";
	/** タイマー設定時間開始日(yyyyMMdd) */
	public static final String KEY_BASE_DATE				= "KEY_BASE_DATE";
	/** WiFi更新順(再抽選前) */
	public static final String KEY_WIFI_UPDATE_ORDER		= "KEY_WIFI_UPDATE_ORDER";
	// シェアードプリファレンス設定情報
	public static final String KEY_SHARED_PREF_APP_UPDATE_TIME	= "KEY_SHARED_PREF_APP_UPDATE_TIME";

	/**
	 * Shared cache for every key, holding Strings or null that the getters cast back; a key is
	 * absent until loaded or saved, so the getters return null before that.
	 */
	private Map<String, Object> parameterMap = new HashMap<String, Object>();

	/**
	 * Created eagerly; getInstance builds another only after death has cleared this field, and
	 * that new instance starts with an empty map, so load must run again.
	 */
	private static CpAppUpdateTimeManager ins = new CpAppUpdateTimeManager();

	public static final String APP_UPDATE_TAG	= "APP_UPDATE_TAG";
	
	// 1日のミリ秒
	private static final int ONE_DAY_MSEC		= 24 * 60 * 60 * 1000;
	
	public static CpAppUpdateTimeManager getInstance(){
		
		// Null only after death(); the second check under the class lock keeps two threads that
		// both saw null from each creating an instance.
		if (ins == null) {
			synchronized (CpAppUpdateTimeManager.class) {
				if (ins == null) {
					ins = new CpAppUpdateTimeManager();
				}
			}
		}
		
		return ins;
	}

	public static void death() {
		// Drops the shared instance; callers that still hold the old reference keep using its map.
		ins = null;
	}
	
	// 元情報を読み込み
	public void load(Context context) {
		// Reads the three update-period values; a key never saved is cached as null but still put
		// in the map, which makes hasMemory return true.
		SharedPreferences prefs = context.getSharedPreferences(KEY_SHARED_PREF_APP_UPDATE_TIME, Context.MODE_PRIVATE);
		
		// プリファレンスで保持した値を取得する
		String startTimes = prefs.getString(KEY_APP_UPDATE_START_TIMES, null);
		parameterMap.put(KEY_APP_UPDATE_START_TIMES, startTimes);
		KLog.d(APP_UPDATE_TAG, "load " + KEY_APP_UPDATE_START_TIMES + ":" + startTimes);
		String  endTimes = prefs.getString(KEY_APP_UPDATE_END_TIMES, null);
		parameterMap.put(KEY_APP_UPDATE_END_TIMES, endTimes);
		KLog.d(APP_UPDATE_TAG, "load " + KEY_APP_UPDATE_END_TIMES + ":" + endTimes);
		String  updateOrder = prefs.getString(KEY_APP_UPDATE_UPDATE_ORDER, null);
		parameterMap.put(KEY_APP_UPDATE_UPDATE_ORDER, updateOrder);
		KLog.d(APP_UPDATE_TAG, "load " + KEY_APP_UPDATE_UPDATE_ORDER + ":" + updateOrder);
	}

	// 元情報をセーブ
	public void save(Context context, Map<String, Object> src){
		SharedPreferences prefs = context.getSharedPreferences(KEY_SHARED_PREF_APP_UPDATE_TIME, Context.MODE_PRIVATE);
		// Only keys present in src are written, to the editor and the cache alike, so a partial
		// map leaves the other stored values as they are; a present key mapped to null removes
		// that preference, and a non-String value makes the cast throw ClassCastException.
		SharedPreferences.Editor editor = prefs.edit();
		// 渡された情報のみセーブする
		if (src.containsKey(KEY_APP_UPDATE_START_TIMES)) {
			String startTimes = (String)src.get(KEY_APP_UPDATE_START_TIMES);
			editor.putString(KEY_APP_UPDATE_START_TIMES, startTimes);
			parameterMap.put(KEY_APP_UPDATE_START_TIMES, startTimes);
			KLog.d(APP_UPDATE_TAG, "save " + KEY_APP_UPDATE_START_TIMES + ":" + startTimes);
		}
		if (src.containsKey(KEY_APP_UPDATE_END_TIMES)) {
			String endTimes = (String)src.get(KEY_APP_UPDATE_END_TIMES);
			editor.putString(KEY_APP_UPDATE_END_TIMES, endTimes);
			parameterMap.put(KEY_APP_UPDATE_END_TIMES, endTimes);
			KLog.d(APP_UPDATE_TAG, "save " + KEY_APP_UPDATE_END_TIMES + ":" + endTimes);
		}
		if (src.containsKey(KEY_APP_UPDATE_UPDATE_ORDER)) {
			String updateOrder = (String)src.get(KEY_APP_UPDATE_UPDATE_ORDER);
			editor.putString(KEY_APP_UPDATE_UPDATE_ORDER, updateOrder);
			parameterMap.put(KEY_APP_UPDATE_UPDATE_ORDER, updateOrder);
			KLog.d(APP_UPDATE_TAG, "save " + KEY_APP_UPDATE_UPDATE_ORDER + ":" + updateOrder);
		}
		
		// commit writes synchronously, so the file holds the new values when save returns; if src
		// has none of the three keys, it commits no changes.
		editor.commit();
	}
	
	// 補正抽選要素を取得
	public void loadMostPeak(Context context) {
		// Same pattern as load for the six busy-period keys, done through loadParam; each key
		// missing from the file is cached as null.
		SharedPreferences prefs = context.getSharedPreferences(KEY_SHARED_PREF_APP_UPDATE_TIME, Context.MODE_PRIVATE);
		loadParam(KEY_START_BUSY_TIMES, prefs);
		loadParam(KEY_END_BUSY_TIMES, prefs);
		loadParam(KEY_START_REALLOCATION_TIMES, prefs);
		loadParam(KEY_END_REALLOCATION_TIMES, prefs);
		loadParam(KEY_BASE_DATE, prefs);
		loadParam(KEY_WIFI_UPDATE_ORDER, prefs);
	}
	
	// 補正抽選要素を保持
	public void saveMostPeak(Context context, Map<String, Object> src) {
		// Writes only those of the six keys that src contains, through seveParam, and stores them
		// together in one synchronous commit.
		SharedPreferences prefs = context.getSharedPreferences(KEY_SHARED_PREF_APP_UPDATE_TIME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		
		seveParam(KEY_START_BUSY_TIMES, src, editor);
		seveParam(KEY_END_BUSY_TIMES, src, editor);
		seveParam(KEY_START_REALLOCATION_TIMES, src, editor);
		seveParam(KEY_END_REALLOCATION_TIMES, src, editor);
		seveParam(KEY_BASE_DATE, src, editor);
		seveParam(KEY_WIFI_UPDATE_ORDER, src, editor);
		
		editor.commit();
	}
	
	/**
	 * Always puts the key, even with a null value, so the cache follows the file key by key.
	 */
	private void loadParam(String key, SharedPreferences prefs) {
		String value = prefs.getString(key, null);
		parameterMap.put(key, value);
		KLog.d(APP_UPDATE_TAG, "load " + key + ":" + value);
	}

	/**
	 * Skips keys missing from src so callers can save a subset; a present value must be a String
	 * or the cast throws.
	 */
	private void seveParam(String key, Map<String, Object> src, SharedPreferences.Editor editor) {
		if (src.containsKey(key)) {
			String startTimes = (String)src.get(key);
			editor.putString(key, startTimes);
			parameterMap.put(key, startTimes);
			KLog.d(APP_UPDATE_TAG, "save " + key + ":" + startTimes);
		}
	}
	
	/**
	 * Like every getter below, returns the cached value without reading preferences, and null if
	 * the key was never loaded or saved.
	 */
	public String getStartTimes() {
		return (String)parameterMap.get(KEY_APP_UPDATE_START_TIMES);
	}

	public String getEndTimes() {
		return (String)parameterMap.get(KEY_APP_UPDATE_END_TIMES);
	}

	public String getUpdateOrder() {
		return (String)parameterMap.get(KEY_APP_UPDATE_UPDATE_ORDER);
	}
	
	public String getStartBusy() {
		return (String)parameterMap.get(KEY_START_BUSY_TIMES);
	}
	
	public String getEndBusy() {
		return (String)parameterMap.get(KEY_END_BUSY_TIMES);
	}
	
	public String getStartReallocation() {
		return (String)parameterMap.get(KEY_START_REALLOCATION_TIMES);
	}
	
	public String getEndReallocation() {
		return (String)parameterMap.get(KEY_END_REALLOCATION_TIMES);
	}
	
	public String getBaseDate() {
		return (String)parameterMap.get(KEY_BASE_DATE);
	}
	
	public String getWifiUpdateOrder() {
		return (String)parameterMap.get(KEY_WIFI_UPDATE_ORDER);
	}
	
	/**
	 * Returns true for invalid input. Both lists must be non-empty with equal counts, each start
	 * must sort before its own end, and no end may sort after any later start, so sections must be
	 * listed in ascending order. For example, starts "09:00,10:30" with ends "13:00,12:30" fail
	 * because 13:00 sorts after 10:30. The context is not used.
	 */
	public boolean isInvalidInput(Context context, String start_times, String end_times) {
		KLog.beginProcess(APP_UPDATE_TAG, "isInvalidInput start_times[ " + start_times + " ], end_times[ " + end_times + " ]");
		
		// ＜＜＜アプリ更新タイマーの設定に関するバリデーションチェック＞＞＞

		// ＊チェック項目
		// 1.開始時間から終了時間は小さいか
		// 例） 
		// 開始時刻・・・ 09:00  終了時刻・・・08:00   →　NG
		// 2.区間と区間が重なっていないか
		// 例） 
		// 開始時刻・・・ 09:00,10:30  終了時刻・・・13:00,12:30  →　NG
		
		// 1.開始時間から終了時間は小さいか
		// 設定情報２が未入力の場合NG
		if (TextUtils.isEmpty(start_times)) {
			KLog.endProcess(APP_UPDATE_TAG, "isInvalidInput(true)");
			return true;
		}else{
			// 設定情報２を",”ごとに配列に格納して、処理で必要な変数に設定する。
			String start_set[] = start_times.split(",");
			// split drops trailing empty strings, so a string made only of commas, such as ",",
			// gives length 0 and is rejected here.
			if (start_set.length == 0) {
				KLog.endProcess(APP_UPDATE_TAG, "isInvalidInput(true)");
				return true;
			}
			// 設定情報１が未入力の場合NG
			if (TextUtils.isEmpty(end_times)) {
				KLog.endProcess(APP_UPDATE_TAG, "isInvalidInput(true)");
				return true;
			}else{
				// 設定情報１を",”ごとに配列に格納して、処理で必要な変数に設定する。
				String end_set[] = end_times.split(",");
				if (end_set.length == 0) {
					KLog.endProcess(APP_UPDATE_TAG, "isInvalidInput(true)");
					return true;
				}
				// 開始時刻と終了時刻の区間数が異なる場合、NG
				if(start_set.length != end_set.length){
					KLog.endProcess(APP_UPDATE_TAG, "isInvalidInput(true)");
					return true;
				}
				
				// compareTo is lexicographic, so it follows time order only for fixed-width fields
				// such as "09:00", since "9:00" sorts after "10:00"; an equal start and end also
				// counts as invalid.
				for(int i=0; i< start_set.length;i++) {
					// 各区間の時間が開始時刻<終了の場合はOK/それ以外はNG判定
					if (start_set[i].compareTo(end_set[i]) >= 0) {
						KLog.endProcess(APP_UPDATE_TAG, "isInvalidInput(true)");
						return true;
					} 
				}
				// 2.区間と区間が重なっていないか
				for(int kuikan=0; kuikan < (end_set.length-1);kuikan++) {
					// Compares each end with every later start; touching sections such as
					// 09:00-10:00 and 10:00-11:00 pass, because only a strictly greater end fails.
					for(int count=(kuikan+1); count <start_set.length ;count++) {
						// 区間と区間も開始時間＜終了時間の場合はOK/それ以外はNG
						if (end_set[kuikan].compareTo(start_set[count]) > 0) {
							KLog.endProcess(APP_UPDATE_TAG, "isInvalidInput(true)");
							return true;
						}
					}
				}
			}
		}
		KLog.endProcess(APP_UPDATE_TAG, "isInvalidInput(false)");
		return false;
	}

	/**
	 * 最繁値の保持するパラメータをバリデーションチェックを行う
	 * @param context
	 * @param start_busy
	 * @param end_busy
	 * @param start_reallocation
	 * @param end_reallocation
	 * @return 不正な場合true
	 */
	public boolean isInvalidInputMostPeak(Context context, String start_busy, String end_busy, String start_reallocation, String end_reallocation) {
		// ＜＜＜アプリ更新タイマーの設定に関するバリデーションチェック＞＞＞

		// ＊チェック項目
		// 1.開始時間から終了時間は小さいか
		// 例） 
		// 開始時刻・・・ 09:00  終了時刻・・・08:00   →　NG
		// 2.区間と区間が重なっていないか
		// 例） 
		// 開始時刻・・・ 09:00,10:30  終了時刻・・・13:00,12:30  →　NG
		if (TextUtils.isEmpty(start_busy)) {
			// Busy sections and reallocation windows each get the checks of isInvalidInput, each
			// kind on its own; nothing compares busy sections with windows, and any empty or
			// comma-only list of the four makes the result true.
			KLog.endProcess(APP_UPDATE_TAG, "isInvalidInput(true)");
			return true;
		} else {
			// 設定情報２を",”ごとに配列に格納して、処理で必要な変数に設定する。
			String start_set[] = start_busy.split(",");
			if (start_set.length == 0) {
				KLog.endProcess(APP_UPDATE_TAG, "isInvalidInput(true)");
				return true;
			}
			if (TextUtils.isEmpty(end_busy)) {
				KLog.endProcess(APP_UPDATE_TAG, "isInvalidInput(true)");
				return true;
			} else {
				// 設定情報１を",”ごとに配列に格納して、処理で必要な変数に設定する。
				String end_set[] = end_busy.split(",");
				if (end_set.length == 0) {
					KLog.endProcess(APP_UPDATE_TAG, "isInvalidInput(true)");
					return true;
				}
				if (TextUtils.isEmpty(start_reallocation)) {
					KLog.endProcess(APP_UPDATE_TAG, "isInvalidInput(true)");
					return true;
				} else {
					// 設定情報２を",”ごとに配列に格納して、処理で必要な変数に設定する。
					String start_set_reallocation[] = start_reallocation.split(",");
					if (start_set_reallocation.length == 0) {
						KLog.endProcess(APP_UPDATE_TAG, "isInvalidInput(true)");
						return true;
					}
					if (TextUtils.isEmpty(end_reallocation)) {
						KLog.endProcess(APP_UPDATE_TAG, "isInvalidInput(true)");
						return true;
					} else {
						String end_set_reallocation[] = end_reallocation.split(",");
						if (end_set_reallocation.length == 0) {
							KLog.endProcess(APP_UPDATE_TAG, "isInvalidInput(true)");
							return true;
						}
						// Counts must match within each kind, but busy sections and reallocation
						// windows may differ in number.
						if (start_set.length != end_set.length) {
							KLog.endProcess(APP_UPDATE_TAG, "isInvalidInput(true)");
							return true;
						}
						if (start_set_reallocation.length != end_set_reallocation.length) {
							KLog.endProcess(APP_UPDATE_TAG, "isInvalidInput(true)");
							return true;
						}

						for (int i = 0; i < start_set.length; i++) {
							if(start_set[i].compareTo(end_set[i]) >= 0) {
								KLog.endProcess(APP_UPDATE_TAG, "isInvalidInput(true)");
								return true;
							}
						}
						
						for (int i = 0; i < start_set_reallocation.length; i++) {
							if(start_set_reallocation[i].compareTo(end_set_reallocation[i]) >= 0) {
								KLog.endProcess(APP_UPDATE_TAG, "isInvalidInput(true)");
								return true;
							}
						}
						
						// 2.区間と区間が重なっていないか
						for(int kuikan=0; kuikan < (end_set.length-1);kuikan++) {
							for(int count=(kuikan+1); count <start_set.length ;count++) {
								// 区間と区間も開始時間＜終了時間の場合はOK/それ以外はNG
								if (end_set[kuikan].compareTo(start_set[count]) > 0) {
									KLog.endProcess(APP_UPDATE_TAG, "isInvalidInput(true)");
									return true;
								}
							}
						}
						// 2.区間と区間が重なっていないか(再抽選除外時間)
						for(int kuikan=0; kuikan < (end_set_reallocation.length-1);kuikan++) {
							// Windows follow the same ordering rule: no window end may sort after
							// a later window start.
							for(int count=(kuikan+1); count <start_set_reallocation.length ;count++) {
								// 区間と区間も開始時間＜終了時間の場合はOK/それ以外はNG
								if (end_set_reallocation[kuikan].compareTo(start_set_reallocation[count]) > 0) {
									KLog.endProcess(APP_UPDATE_TAG, "isInvalidInput(true)");
									return true;
								}
							}
						}
					}
				}
			}
		}
		
		return false;
	}
	
	/**
	 * 保持している期間パラメータと比較し異なる時はtrueを返す
	 * @param context
	 * @param check_start_times
	 * @param check_end_times
	 * @return 異なる場合true
	 */
	public boolean isAppUpdateInfoDifferent(Context context, String check_start_times, String check_end_times) {
		// Reports true when either cached list is missing, so a first configuration always counts
		// as changed; otherwise it compares exact strings, so "09:00" and "9:00" differ. The check
		// arguments are dereferenced, so they must be non-null once both cached values are set.
		KLog.beginProcess(APP_UPDATE_TAG, "isAppUpdateInfoDifferent");
		String start_times = getStartTimes();
		String end_times = getEndTimes();
		
		KLog.d(APP_UPDATE_TAG, "start_times[ " + start_times + " ], end_times[ " + end_times + " ]");
		KLog.d(APP_UPDATE_TAG, "check_start_times[ " + check_start_times + " ], check_end_times[ " + check_end_times + " ]");

		if (TextUtils.isEmpty(start_times)) {
			KLog.endProcess(APP_UPDATE_TAG, "isAppUpdateInfoDifferent(true)");
			return true;
		}
		if (TextUtils.isEmpty(end_times)) {
			KLog.endProcess(APP_UPDATE_TAG, "isAppUpdateInfoDifferent(true)");
			return true;
		}
		
		if (!check_start_times.equals(start_times)) {
			KLog.endProcess(APP_UPDATE_TAG, "isAppUpdateInfoDifferent(true)");
			return true;
		}
		
		if (!check_end_times.equals(end_times)) {
			KLog.endProcess(APP_UPDATE_TAG, "isAppUpdateInfoDifferent(true)");
			return true;
		}
		
		KLog.endProcess(APP_UPDATE_TAG, "isAppUpdateInfoDifferent(false)");
		return false;
	}
	
	/**
	 * 保持している最繁時間帯パラメータと比較し異なる時はtrueを返す
	 * @param context
	 * @param check_start_busy
	 * @param check_end_busy
	 * @param check_start_reallocation
	 * @param check_end_reallocation
	 * @return 異なる場合true
	 */
	public boolean isMostPeakDifferent(Context context, String check_start_busy, String check_end_busy, String check_start_reallocation, String check_end_reallocation) {
		// Same rule as isAppUpdateInfoDifferent over the four busy and reallocation values; the
		// base date and WiFi order are not compared, and any of the four missing from the cache
		// gives true.
		String start_busy = getStartBusy();
		String end_busy = getEndBusy();
		String start_reallocation = getStartReallocation();
		String end_reallocation = getEndReallocation();
		
		
		KLog.d(APP_UPDATE_TAG, "startBusy[ " + start_busy + " ], endBusy[ " + end_busy + " ]");
		KLog.d(APP_UPDATE_TAG, "check_start_busy[ " + check_start_busy + " ], check_end_busy[ " + check_end_busy + " ]");
		KLog.d(APP_UPDATE_TAG, "startReallocation[ " + start_reallocation + " ], endReallocation[ " + end_reallocation + " ]");
		KLog.d(APP_UPDATE_TAG, "check_start_reallocation[ " + check_start_reallocation + " ], check_end_reallocation[ " + check_end_reallocation + " ]");

		if (TextUtils.isEmpty(start_busy)) {
			KLog.endProcess(APP_UPDATE_TAG, "isAppUpdateInfoDifferent(true)");
			return true;
		}
		if (TextUtils.isEmpty(end_busy)) {
			KLog.endProcess(APP_UPDATE_TAG, "isAppUpdateInfoDifferent(true)");
			return true;
		}
		
		if (TextUtils.isEmpty(start_reallocation)) {
			KLog.endProcess(APP_UPDATE_TAG, "isAppUpdateInfoDifferent(true)");
			return true;
		}
		if (TextUtils.isEmpty(end_reallocation)) {
			KLog.endProcess(APP_UPDATE_TAG, "isAppUpdateInfoDifferent(true)");
			return true;
		}
		
		if (!check_start_busy.equals(start_busy)) {
			KLog.endProcess(APP_UPDATE_TAG, "isAppUpdateInfoDifferent(true)");
			return true;
		}
		if (!check_end_busy.equals(end_busy)) {
			KLog.endProcess(APP_UPDATE_TAG, "isAppUpdateInfoDifferent(true)");
			return true;
		}
		if (!check_start_reallocation.equals(start_reallocation)) {
			KLog.endProcess(APP_UPDATE_TAG, "isAppUpdateInfoDifferent(true)");
			return true;
		}
		if (!check_end_reallocation.equals(end_reallocation)) {
			KLog.endProcess(APP_UPDATE_TAG, "isAppUpdateInfoDifferent(true)");
			return true;
		}
		
		return false;
	}
	
	/**
	 * Returns epoch milliseconds for the next time of day when this device's update falls. The
	 * update order, reduced modulo the total seconds of all sections, is laid out over the
	 * sections in list order. Start times, end times and order must be cached and well formed, or
	 * split, parseLong or the modulo throws.
	 */
	public long getTriggerTime() {
		
		KLog.beginProcess(APP_UPDATE_TAG, "周期設定起動時間を計算");

		long st_time = 0;
		long ed_time = 0;
		String start_time = getStartTimes();
		String end_time = getEndTimes();
		String order_time = getUpdateOrder();
		String startTimes[] = start_time.split(",");
		String endTimes[] = end_time.split(",");
		
		long sumTime = 0;
		for(int i=0; i< startTimes.length;i++) {
			st_time = getTime(startTimes[i]);
			ed_time = getTime(endTimes[i]);
			// 区間の秒数を足していく
			sumTime += (ed_time-st_time);
		}
		
		// 更新順を周期の合計秒数で割った余りを求める
		long startNum = Long.parseLong(order_time);
		// Example: sections 01:00-02:00 and 03:00-04:00 sum to 7200 seconds, and order 10000 gives
		// 10000 % 7200 = 2800; a zero total throws ArithmeticException.
		long order_data = startNum%sumTime;
		
		// 設定情報から設定情報２，１の時刻の差分をとってトリガーに追加
		long countNum = 0;
		// The remainder starts below the total, and each skipped section lowers both by the same
		// amount, so with positive-length sections some section takes it. In the example 3600 >
		// 2800, so the trigger is 3600 + 2800 = 6400 seconds, 01:46:40.
		for(int i=0; i < startTimes.length;i++) {
			st_time = getTime(startTimes[i]);
			ed_time = getTime(endTimes[i]);
			
			// The comparison below is strict, so an offset equal to a section's length moves to
			// the next section's start rather than this section's end.
			int sa = (int) (ed_time - st_time);
			
			KLog.d(APP_UPDATE_TAG, startTimes[i]+"～" + endTimes[i] + " = " +sa + "sec");
			// 区間の秒数と更新順をそのまま比較して次の区間に進めるか判断
			if(sa > order_data){
				
				KLog.d(APP_UPDATE_TAG, "trigger section " + " startTime:" + startTimes[i] + " + " + order_data + "(sec)" );
				// wifi更新順のときに取得していた区間の開始時刻を取得しておく
				countNum = getTime(startTimes[i]) + order_data;
				break;
			}
			else
			{
				KLog.d(APP_UPDATE_TAG, "next section");
				// 次の区間へ進めるので次の区間の開始から更新順と照らし合わせるために、
				// 更新順値からWifi更新順の現在地となるCP APP選択の現在の区間の値を差し引く
				order_data = order_data - sa;
			}
			
		}
		// 現在の時刻を設定
		Calendar calendar = Calendar.getInstance();
		int hour = calendar.get(calendar.HOUR_OF_DAY);
		int minute = calendar.get(calendar.MINUTE);
		int second = calendar.get(calendar.SECOND);
		// Seconds since midnight, built through getTime so it is on the same scale as countNum;
		// parseInt accepts the unpadded hour and minute.
		long now_time = getTime(hour +":"+ minute) + second;
		// An equal time counts as passed, so the returned trigger is later than now, moved to
		// tomorrow when today's slot is gone.
		if (countNum <= now_time) {
			// 設定時刻が現在時刻と一致するかまたは過ぎていた場合は次の日に設定
			calendar.add(Calendar.DATE, 1);
		} 
		
		// 時と分をセット
		calendar.set(Calendar.HOUR_OF_DAY, (int)(countNum/(60*60)));
		// Hour, minute and second are split out of countNum by division, while the milliseconds
		// keep the value Calendar.getInstance gave.
		calendar.set(Calendar.MINUTE, (int)(countNum%(60*60)/60));
		calendar.set(Calendar.SECOND, (int)(countNum%60));
		
		KLog.endProcess(APP_UPDATE_TAG, "周期設定起動時間を計算");
		return calendar.getTimeInMillis();
	}
	
	/**
	 * Takes a period trigger time, as produced by getTriggerTime, and returns -1 when its hour and
	 * minute lie in no reallocation window [start, end). Only a trigger inside a window gets a
	 * replacement time in the busy sections, and the input's seconds are dropped before the check.
	 */
	public long getMostPeakTriggerTime(long periodTriggerTime) {
		KLog.beginProcess(APP_UPDATE_TAG, "最繁時間帯の周期設定起動時間を計算");
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(periodTriggerTime);
		// 0.それぞれの保持データを変数に展開しておこう
		List<String> startReallocation = Arrays.asList(getStartReallocation().split(","));
		// Window starts and ends are paired by index; both must be cached or split throws.
		List<String> endReallocation = Arrays.asList(getEndReallocation().split(","));
		
		boolean result = false;
		
		// 周期設定起動時刻の時分を取得
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		// Example: a trigger at 09:15:40 becomes 9 * 3600 + 15 * 60 = 33300 seconds.
		long target_hour_minute = getTime(hour +":"+ minute);
		
		for(int i = 0; i < startReallocation.size(); i++) {

			// 再抽選除外時間時間内であるか判断
			long st_re = getTime(startReallocation.get(i));
			long ed_re = getTime(endReallocation.get(i));
			
			// 開始時刻 ＜= 設定時刻　＜　終了時刻　の場合除外設定とする
			if (st_re <= target_hour_minute && ed_re > target_hour_minute) {
				// 除外時間内である
				result = true;
				break;
			}
		}
		
		// -1 tells the caller that this period time has no busy-period trigger.
		if (result == false) {
			// 再抽選除外時間内ではない
			KLog.d(APP_UPDATE_TAG, "Reallocation excluded　(" + hour + ":" +minute + ")");
			KLog.endProcess(APP_UPDATE_TAG, "最繁時間帯の周期設定起動時間を計算");
			return -1L;
		}
		
		// wifi抽選トリガーを設定	
		List<String> startInternalsList = Arrays.asList(getStartTimes().split(","));
		// Copied into ArrayLists because Arrays.asList lists cannot change size, and the trimming
		// below removes and inserts sections.
		List<String> endInternalsList = Arrays.asList(getEndTimes().split(","));

		List<String> newStartInternalsList = new ArrayList<String>();
		newStartInternalsList.addAll(startInternalsList);

		List<String> newEndInternalsList = new ArrayList<String>();
		newEndInternalsList.addAll(endInternalsList);

		
		// ここまで来たら再抽選除外時間と重なった区間を削除するアルゴリズムに変換する
		
		for(int i = 0; i < startReallocation.size(); i++) {
			// 再抽選除外時間内であるか判断
			long st_re = getTime(startReallocation.get(i));
			long ed_re = getTime(endReallocation.get(i));
			
			// Each window adjusts every section it overlaps. A removal steps the index and size
			// back, and a split ends the loop for this window, since no other section can overlap.
			int timerCnt = newStartInternalsList.size();
			for(int cnt = 0; cnt < timerCnt; cnt++) {
				// タイマー間の時刻を抽出
				long st_timer = getTime(newStartInternalsList.get(cnt));
				long ed_timer = getTime(newEndInternalsList.get(cnt));
				
				// Each section against one window: one lying wholly inside is removed, one
				// starting inside and ending after gets its start moved to the window end, one
				// starting before and ending inside gets its end moved to the window start, one
				// covering the window is split below, and one that does not overlap is kept.
				if (st_timer >= st_re) {
					// タイマーの開始が再抽選開始以降なら
					
					if (ed_timer <= ed_re) {
						// タイマー終了時刻も再抽選開始終了内なら
						
						// タイマー区間情報から削除
						newStartInternalsList.remove(cnt);
						newEndInternalsList.remove(cnt);
						// 次のタイマーへ進む
						cnt--;
						// cnt-- cancels the loop's cnt++, so the section that shifted into this
						// index is checked next, and timerCnt shrinks with the list.
						timerCnt--;
						continue;
					} else {
						// タイマーの終了が再抽選終了時刻より後
						
						// 再抽選終了時刻以前にタイマーの開始時刻があるか
						if (st_timer < ed_re) {
							// 再抽選終了時刻以前にタイマーの開始がある場合
							
							// 再抽選終了時刻をタイマーの開始時刻に補正する
							newStartInternalsList.set(cnt, endReallocation.get(i));
							
							// 次のタイマーへ進む
							continue;
						}
					}
				} else {
					// タイマーの開始が再抽選開始時刻より前
					
					// タイマーの終了が再抽選終了時刻内であるか
					if (ed_timer <= ed_re && ed_timer > st_re) {
						// 再抽選開始時刻～終了時刻内にタイマー終了が含まれている場合
						
						// タイマーの終了を再抽選開始時刻に補正する
						newEndInternalsList.set(cnt, startReallocation.get(i));
						
						// 次のタイマーへ進む
						continue;
					}
				}
				
				// Reached only when no branch above has adjusted the section. A section that starts before
				// the window and ends after it is split in two around it. For example, 08:00-12:00
				// with window 09:00-10:00 becomes 08:00-09:00 and 10:00-12:00.
				if (st_timer < st_re && ed_timer > ed_re) {
					// タイマー開始・終了が再抽選開始終了時刻に覆っているか
					
					// タイマー区間情報を保持しておき、そこに再抽選時間内を差し込む
					String beforeStart = newStartInternalsList.get(cnt);
					String beforeEnd = newEndInternalsList.get(cnt);

					// afterStart takes the window end and afterEnd the window start, so the pieces
					// are beforeStart to the window start and the window end to beforeEnd.
					String afterStart = endReallocation.get(i);
					String afterEnd = startReallocation.get(i);
					
					// タイマー区間情報を捨てて
					newStartInternalsList.remove(cnt);
					newEndInternalsList.remove(cnt);
					
					// 終了時刻の後半部分のデータを差し込む
					newStartInternalsList.add(cnt, afterStart);
					// Inserting the later piece first and then the earlier one at the same index
					// leaves them in time order at cnt and cnt+1.
					newEndInternalsList.add(cnt, beforeEnd);
					
					// 開始時刻の前半部分のデータを差し込む
					newStartInternalsList.add(cnt, beforeStart);
					newEndInternalsList.add(cnt, afterEnd);
					
					break;
				}
			}
		}
		
		// 起動タイマー(最繁時間帯)とWiFi更新順を取得
		String[] aStartTimes = getStartBusy().split(",");
		String[] aEndTimes = getEndBusy().split(",");
		// The WiFi order must be a decimal int string, since Integer.valueOf throws otherwise.
		int order = Integer.valueOf(getWifiUpdateOrder());
		
		// 再抽選前のアプリ更新周期から
		String start_time = getStartTimes();
		String end_time = getEndTimes();
		String startTimes[] = start_time.split(",");
		// This total uses the untrimmed sections, while each lap subtracted below uses the trimmed
		// total.
		String endTimes[] = end_time.split(",");

		long renewPer = 0;
		for(int i=0; i< startTimes.length;i++) {
			long stTime = getTime(startTimes[i]);
			long edTime = getTime(endTimes[i]);
			// 区間の秒数を足していく
			renewPer += (edTime-stTime);
		}
		KLog.d(APP_UPDATE_TAG, "order(Reallocation before) = " + order + " / Renewal period total seconds = " + renewPer);
		
		// 周期により除算実行
		int order_x = (int)(order / renewPer);
		// order_x counts the whole untrimmed periods the order spans, and each lap removes only
		// the trimmed seconds. Example: order 20000 over a 7200-second period gives 2 laps, and if
		// trimming leaves 5400 seconds, order becomes 20000 - 2 * 5400 = 9200. A zero period
		// throws ArithmeticException.
		if (order_x > 0) {

			// 設定情報からタイマー設定秒数をたす
			long kukannTotal = 0;
			for(int i=0; i< newStartInternalsList.size();i++) {
				long stTime1 = getTime(newStartInternalsList.get(i));
				long edTime1 = getTime(newEndInternalsList.get(i));
				// 区間の秒数を足していく
				kukannTotal += (edTime1-stTime1);
			}
			
			// The repeated subtraction gives order - order_x * kukannTotal.
			for(int i = 0; i < order_x; i++) {
				order = (int)(order - kukannTotal);
			}
		}

		
		// 残りの区間刻み
		int renewal_Tmp = order;
		int countUpdate = 0;
		for(int i = 0; i < newStartInternalsList.size(); i++) {
			long st_tmp = getTime(newStartInternalsList.get(i));
			// Counts the leading trimmed sections that start at or before the period trigger; the
			// scan stops at the first later start, so it depends on ascending section order.
			if(target_hour_minute >= st_tmp){
				// cp app選択開始時間i番目以降の処理
				countUpdate++;
			}else{
				// cp app選択開始時間以降の処理は終了
				break;
			}
		}
		
		// Each counted section is subtracted in full, including the one holding the trigger.
		// Example: trimmed sections 08:00-09:00 and 10:00-11:00 with a trigger at 10:15 remove
		// 7200 seconds, so 9200 becomes 2000.
		for(int i = 0; i < countUpdate; i++) {
			long st_tmp = getTime(newStartInternalsList.get(i));
			long ed_tmp = getTime(newEndInternalsList.get(i));
			
			// 起動タイマーの期間を引いていく
			renewal_Tmp -=(ed_tmp - st_tmp);
		}
		
		KLog.d(APP_UPDATE_TAG, "busy timer order (Reallocation) = " + renewal_Tmp);
		
		// 起動タイマーでのトリガー時刻を設定する
		long atimer_sec = 0;
		
		// atimer_sec is the busy seconds in one lap and must be non-zero for the division and
		// modulo below.
		for(int i=0; i< aStartTimes.length;i++) {
			long stABusy = getTime(aStartTimes[i]);
			long edABusy = getTime(aEndTimes[i]);
			// 区間の秒数を足していく
			atimer_sec += (edABusy-stABusy);
		}
		
		boolean isTomorrowFlag = false;
		// 起動タイマーでのトリガー時刻を設定する 
		// 間隔合計から設定時刻基準での何周目かの商を算出し2でmodそして1ならtomorrowフラグをon
		long con_atimer = renewal_Tmp /atimer_sec;
		// Laps alternate days, so an odd lap count puts the trigger on the day after the cycle
		// start. Java's / and % truncate toward zero, so a negative renewal_Tmp gives 0 or -1 here
		// and never sets the flag.
		long rem_atimer = con_atimer%2;
		if(rem_atimer == 1){
			isTomorrowFlag = true;
			KLog.d(APP_UPDATE_TAG, "base date next day [busy timer order]" + renewal_Tmp);
		}

		// 1周の中での秒数記録用
		long oneLapSec = (int)(renewal_Tmp%atimer_sec);
		KLog.d(APP_UPDATE_TAG, "1 lap oder num =" + oneLapSec);
		
		// Walks the busy sections as getTriggerTime does; if no section takes the offset,
		// atimer_trigger_tmp stays 0, which is midnight. Example: busy 12:00-13:00 with offset
		// 2000 gives 43200 + 2000 = 45200 seconds, 12:33:20.
		long atimer_trigger_tmp = 0;
		for(int i=0; i< aStartTimes.length;i++) {
			
			// wifi更新順の残りのタイマー時間を算出
			long stABusy = getTime(aStartTimes[i]);
			long edABusy = getTime(aEndTimes[i]);
			// 区間の秒数を足していく
			long timerGap = (edABusy-stABusy);
			if (timerGap > oneLapSec) {
				atimer_trigger_tmp = getTime(aStartTimes[i]) + oneLapSec;
				break;
			}else{
				oneLapSec = (int)(oneLapSec-timerGap);
			}
		}
		Calendar tmp_calendar = Calendar.getInstance();
		// The base date must be cached as yyyyMMdd, or substring and parseInt throw.
		String baseDateStr = getBaseDate();
		int year = Integer.parseInt(baseDateStr.substring(0, 4));
		// Calendar months are zero-based, hence the minus one.
		int month = Integer.parseInt(baseDateStr.substring(4, 6)) -1;
		int date = Integer.parseInt(baseDateStr.substring(6, 8));
		
		tmp_calendar.set(Calendar.YEAR, year);
		tmp_calendar.set(Calendar.MONTH, month);
		tmp_calendar.set(Calendar.DATE, date);
		tmp_calendar.set(Calendar.HOUR_OF_DAY, 0);
		tmp_calendar.set(Calendar.MINUTE, 0);
		tmp_calendar.set(Calendar.SECOND, 0);

		
		Calendar now_calendar = Calendar.getInstance();
		// 現在時刻が基準日より後の場合は、現在日付との差分から基準日を進める
		if(now_calendar.compareTo(tmp_calendar) > 0){
			// 差分取得内部計算のため時分秒を0にする
			now_calendar.set(Calendar.HOUR_OF_DAY, 0);
			now_calendar.set(Calendar.MINUTE, 0);
			now_calendar.set(Calendar.SECOND, 0);
			
			// Adding half a day before dividing rounds to the nearest whole day, which absorbs the
			// millisecond fields both calendars keep and a one-hour daylight-saving shift.
			long preSec = tmp_calendar.getTimeInMillis();
			long nowSec = now_calendar.getTimeInMillis();
			// The base date advances by whole two-day cycles to the first cycle start on or after
			// today. For example, with the base date 3 days back, it moves 4 days ahead, which is
			// tomorrow. The time of day is set afterwards.
			long days = (nowSec - preSec + ONE_DAY_MSEC / 2) / ONE_DAY_MSEC;
			tmp_calendar.add(Calendar.DATE, (int)((days + 1) / 2 * 2));
		}
		// 日付は保持したまま時刻だけ変える
		tmp_calendar.set(Calendar.HOUR_OF_DAY, (int)(atimer_trigger_tmp/(60*60)));
		tmp_calendar.set(Calendar.MINUTE, (int)(atimer_trigger_tmp%(60*60)/60));
		tmp_calendar.set(Calendar.SECOND, (int)(atimer_trigger_tmp%60));
		

		// The odd-lap day is added after the time of day is set, so the trigger lands on the
		// second day of its two-day cycle.
		if(isTomorrowFlag){
			tmp_calendar.add(Calendar.DATE, 1);
		}
		// 本日の起動時刻を過ぎている場合は次の周期へ進める
		if (tmp_calendar.getTimeInMillis() <= System.currentTimeMillis()) {
			// Adding a whole cycle keeps the trigger on the same day of the two-day pattern; only
			// one cycle is added, and the result is not checked again.
			tmp_calendar.add(Calendar.DATE, 2);
		}
		
		KLog.d(APP_UPDATE_TAG, "最繁時間帯の周期設定起動時間:"+ tmp_calendar.get(Calendar.YEAR)
				+ "年"+ (tmp_calendar.get(Calendar.MONTH)+1)
				+ "月"+ tmp_calendar.get(Calendar.DATE)
				+ "日"+ tmp_calendar.get(Calendar.HOUR_OF_DAY)
				+ "時"+ tmp_calendar.get(Calendar.MINUTE)
				+ "分"+ tmp_calendar.get(Calendar.SECOND) +"秒");
		
		KLog.endProcess(APP_UPDATE_TAG, "最繁時間帯の周期設定起動時間を計算");
		
		return tmp_calendar.getTimeInMillis();
	}
	
	/**
	 * Converts "H:M" to seconds since midnight, so "09:30" gives (9 * 60 + 30) * 60 = 34200.
	 * Fields after the minutes are ignored, and a string without a colon or with non-numeric
	 * fields throws.
	 */
	public static long getTime(String time) {
		String str[] = time.split(":");
		return (Integer.parseInt(str[0]) * 60 + Integer.parseInt(str[1])) * 60;
	}

	/**
	 * パラメータ保持しているかどうか
	 * @return 保持している場合true
	 */
	public boolean hasMemory() {
		// True once any load or save has put a key, even one with a null value, so it reports that
		// the cache was filled, not that settings exist.
		if (parameterMap == null) {
			return false;
		}
		return !parameterMap.isEmpty();
	}
}
