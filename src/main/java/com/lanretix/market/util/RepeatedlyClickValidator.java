/*
 * Throttles repeated presses per ID string by recording in a map when each ID was last accepted.
 * The first press of an ID is accepted and its time stored. Later presses are rejected outright
 * unless time-lag checking is on; then they are accepted once more than the wait time has passed
 * since the last accepted press. The wait time is the individual lag if set, else 5000 ms.
 * removeAppId and clearAppIdMap forget IDs so they are accepted again. The map is a plain HashMap
 * with no locking.
 */
package com.lanretix.market.util;

import java.util.HashMap;
import java.util.Map;

public class RepeatedlyClickValidator {

	/**
	 * 個別の連打待ち時間のレグ
	 */
	private long individuallyPressWaitTimeLag = -1L;
	/**
	 * 連打待ち時間のレグ
	 */
	private static final long REPEATEDLY_PRESS_WAIT_TIME_LAG = 5000L;

	/**
	 * タイムレグによる連打チェックの有無
	 */
	private boolean isTimeLagValidate = false;
	
	/**
	 * Maps each ID to the time in milliseconds of its last accepted press. An ID is added on its
	 * first press.
	 */
	private Map<String, Long> appIdMap = null;

	// ↓↓--------------------------- コンストラクタ ---------------------------↓↓
	/**
	 * コンストラクタ
	 * @param isValidate　
	 */
	public RepeatedlyClickValidator(boolean isValidate) {
		appIdMap = new	HashMap<String, Long>();
		setTimeLagValidate(isValidate);
	}
	// ↑↑--------------------------- コンストラクタ ---------------------------↑↑

	// ↓↓--------------------------- パブリック・メソッド ---------------------------↓↓
	/**
	 * 個別のタイムレグの設定
	 * 
	 * @param individuallyLag
	 */
	public void setIndividuallyPressWaitTimeLag(long individuallyLag) {
		// Any value above -1, including 0, replaces the 5000 ms default. -1 or lower falls back to
		// the default.
		individuallyPressWaitTimeLag = individuallyLag;
	}
	
	/**
	 * タイムレグの判定フラグ<br>
	 * *true：タイムレグ連打チェックをする<br>
	 * false：タイムレグ連打チェックをしない<br>
	 *  (デフォルトは「false」)<br>
	 * @param flg true,false
	 */
	public void setTimeLagValidate(boolean flg){
		this.isTimeLagValidate = flg;
	}
	
	/**
	 * 指定した対象をマップから削除する。
	 * 
	 * @param appId
	 */
	public void removeAppId(String appId){
		// Null or unknown IDs are ignored.
		if( appId != null  && appIdMap.containsKey(appId) ){
			appIdMap.remove(appId);
		}
	}

	/**
	 * 連打タイムレグをチェックし、ボタン連打が可能かどうかを判定する。<br>
	 * チェックをする場合は、チェック時間とHashのキーとする個別IDが必要。<br>
	 * @param appId 個別ID
	 * @return true:ボタン連打が可能。false:ボタン連打が不可。
	 */
	public boolean isPossiblePressAppButton(String appId) {
		boolean isImplementable = false;
		// Read once, so the comparison and the stored time use the same instant.
		long pressTime = System.currentTimeMillis();

		// A null ID is never accepted and never stored.
		if (appId == null){
			isImplementable = false;
		}else if (appIdMap.containsKey(appId)) {
			// 連打チェックを行う
			if (!isTimeLagValidate){
				// タイムレグチェックなしの場合は登録済みのため連打不可
				isImplementable = (!appIdMap.containsKey(appId)) ? true : false;
			} else {
				KLog.d( "RepeatedlyClickValidator Check TimeLag", "ApplicationId = " + appId);
				// タイムレグ指定による処理
				boolean isOver = false;
				// With the default, a press exactly 5000 ms after the last accepted one is
				// rejected (5000 < 5000 is false), and one at 5001 ms is accepted. Rejected
				// presses do not update the stored time.
				if (individuallyPressWaitTimeLag > ( -1L)) {
					// 個別の待ち時間が登録されている場合はそれを採用する
					isOver = (individuallyPressWaitTimeLag < pressTime - appIdMap.get(appId)) ? true : false;
				} else {
					// デフォルトの待ち時間レグと判定する
					isOver = (REPEATEDLY_PRESS_WAIT_TIME_LAG < pressTime - appIdMap.get(appId)) ? true : false;
				}
				isImplementable = isOver;
			}
		} else {
			// マップに個別IDが登録されていない場合は連打可
			appIdMap.put(appId, System.currentTimeMillis());
			isImplementable = true;
		}

		// Only accepted presses refresh the stored time, so the wait restarts from this press.
		// Without lag checking, an ID already in the map stays rejected until it is removed or
		// cleared.
		if (isImplementable) {
			// マップに処理時間を保持
			appIdMap.put(appId, pressTime);
			// Log
			KLog.d( "RepeatedlyClickValidator Success", Long.toString(pressTime));
		} else {
			// Log
			KLog.d( "RepeatedlyClickValidator Stop", Long.toString(pressTime));
		}
		return isImplementable;
	}

	/**
	 * 連打チェックを行い、連打中である（連打状態の）場合、trueを返す
	 * @param appId 個別ID
	 * @return 連打中の場合は、true
	 */
	public boolean isInPossiblePressAppButton(String appId) {
		// This also records an accepted press, just as the direct call does.
		return !isPossiblePressAppButton(appId);
	}

	/**
	 * 登録されたAppのキーを消去する。<br>
	 * 連打チェックのする前に、必ず実行させる。
	 */
	public void clearAppIdMap() {
		// 個別IDマップのクリア
		appIdMap.clear();
	}	
	// ↑↑--------------------------- パブリック・メソッド ---------------------------↑↑
}
