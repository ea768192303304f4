/*
 * Queries BU contract status by GET, flagged as auth-refresh and with device info, at getBaseUrl
 * plus the contract endpoint. The request adds the two app-usage-log posting times from the
 * SaveData singleton, loading saved data first when both are empty. The response must contain a
 * bu_contract node with its flag, life-log flag, contract date and cancel date. The nested
 * parameter class stores device fields and whether a log alarm should be set.
 */
package com.lanretix.market.logic.telegram;

import android.content.Context;
import android.text.TextUtils;

import com.lanretix.market.R;
import com.lanretix.market.data.SaveData;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.CriticalException;
import com.lanretix.market.exception.TelegramException;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.util.KLog;
import com.lanretix.market.xml.XRoot;

import java.util.Map;

/**
 * BU契約状況取得のテレグラム処理
 */
public class TelegramGetBuContractStatus extends TelegramGetMethod {

	/**
	 * モデル種別
	 */
	public static final String  KEY_MODEL  = null;

	/**
	 * キャリア
	 */
	public static final String  KEY_CARRIER  = null;

	/**
	 * OSバージョン
	 */
	public static final String  KEY_OS_VERSION  = null;

	/**
	 * APIレベル
	 */
	public static final String  KEY_API_LEVEL  = null;

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 */
	public TelegramGetBuContractStatus( Context context, LogicParameter param ) {
		super( context, param );
	}

	@Override
	public String getHttpConnectUri( Context context ) {
		final StringBuffer buf = new StringBuffer();
		buf.append( getBaseUrl() );
		buf.append( context.getString( R.string.net_getBuContractStatus ) );
		return buf.toString();
	}

	@Override
	public void chkResponse(XRoot xmlRoot) throws AppException {
		super.chkResponse(xmlRoot);

		// All four bu_contract fields are required; if any is missing, TelegramException is thrown
		// after the superclass check passes.
		if (xmlRoot.bu_contract == null ||
			xmlRoot.bu_contract.bu_flg == null ||
			xmlRoot.bu_contract.life_log_flg == null ||
			xmlRoot.bu_contract.bu_contract_date == null ||
			xmlRoot.bu_contract.bu_cancel_date == null ){
			throw new TelegramException("Unsupported xml.");
		}
	}

	@Override
	protected boolean isAuthRefreshRequest() {

		return true;
	}
	@Override
	protected boolean needDeviceInfo(){
		return true;
	}

	@Override
	public Map<String, String> getHttpRequestParam( Context context ) throws CriticalException {
		// This local param shadows the inherited logic parameter; everything added here goes into
		// the HTTP query map.
		final Map<String, String> param = super.getHttpRequestParam( context );

		final SaveData saveData = SaveData.getInstance();
		//ログ送信時刻が両方とも未設定なら保存データを読み込む
		if (TextUtils.isEmpty(saveData.startTimeOfPostingLog) &&
				TextUtils.isEmpty(saveData.estimatedTimeOfPostingLog)) {
			saveData.load(context);
		}
		// st carries the posting start time and sst the estimated posting time. Each is logged at
		// debug level under the APPLOG_PARAM tag.
		param.put("st", saveData.startTimeOfPostingLog);
		KLog.d("APPLOG_PARAM", "[読込]アプリ利用ログ送信時刻： " +  saveData.startTimeOfPostingLog);
		param.put("sst", saveData.estimatedTimeOfPostingLog);
		KLog.d("APPLOG_PARAM", "[読込]アプリ利用ログ送信設定時刻： " +  saveData.estimatedTimeOfPostingLog);
		return param;
	}

	/**
	 * BU契約状況取得のロジック処理パラメータクラス
	 */
	public static class LogicParameterForBUContract extends LogicParameter {

		/**
		 * ログ送信のアラームを設定するかのフラグ
		 */
		private boolean needSettingAlarm = true;

		public void setModel( final String value ) {
			if (value == null) {
				this.remove(KEY_MODEL);
			} else {
				this.put(KEY_MODEL, value);
			}
		}

		public void setCarrier( final String value ) {
			if (value == null) {
				this.remove(KEY_CARRIER);
			} else {
				this.put(KEY_CARRIER, value);
			}
		}

		public void setOSVersion( final String value ) {
			if (value == null) {
				this.remove(KEY_OS_VERSION);
			} else {
				this.put(KEY_OS_VERSION, value);
			}
		}

		/**
		 * Unlike the other setters, this one stores null rather than removing the key.
		 */
		public void setApiLevel( final String value ) {
			this.put(KEY_API_LEVEL, value);
		}

		public void settingAlarmForLog(final boolean bSetting) {
			this.needSettingAlarm = bSetting;
		}

		public boolean isSettingAlarmForLog() {
			return this.needSettingAlarm;
		}
	}
}
