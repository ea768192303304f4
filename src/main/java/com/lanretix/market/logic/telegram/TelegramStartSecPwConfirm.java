/*
 * Defines a POST telegram that targets the base URL plus the startSecPwConfirm path, adds no body
 * parameters of its own, and rejects any response whose artifact lacks url, mode, redirect_uri or
 * request_uri. It reports true to the base class's auth-refresh and device-info queries. The
 * nested parameter class writes model, carrier, OS version, API level and market version into the
 * parameter map, and keeps a separate flag for setting an alarm when log sending fails.
 */
package com.lanretix.market.logic.telegram;

import android.content.Context;

import com.lanretix.market.R;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.TelegramException;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.util.KStaticInfoBase;
import com.lanretix.market.xml.XRoot;

import java.util.AbstractMap;
import java.util.List;

/**
 * パスワードバリデート電文。
 */
public class TelegramStartSecPwConfirm extends TelegramPostMethod {
	/**
	 * These keys reuse the KStaticInfoBase parameter names, so values set through
	 * LogicParameterForSecPw go into the map under those same names.
	 */
	public static final String KEY_MODEL = KStaticInfoBase.PARAM_MODEL;
	public static final String KEY_CARRIER = KStaticInfoBase.PARAM_CARRIER;
	public static final String KEY_OS_VERSION = KStaticInfoBase.PARAM_OS_VERSION;
	public static final String KEY_API_LEVEL = KStaticInfoBase.PARAM_API_LEVEL;

	/**
	 * コンストラクタ。
	 * @param context コンテキスト。
	 * @param param 電文で送信するパラメータ。
	 */
	public TelegramStartSecPwConfirm(Context context, LogicParameter param) {
		super(context, param);
	}

	/**
	 * 接続するURIを取得します。
	 * @param context コンテキスト
	 * @return 通信時の接続先URI
	 */
	@Override
	public String getHttpConnectUri(Context context) {
		// The URI is the plain concatenation of two string resources with no separator added, so
		// the path resource has to carry any leading slash itself.
		StringBuffer buff = new StringBuffer();
		buff.append(context.getString(R.string.net_baseurl));
		buff.append(context.getString(R.string.net_startSecPwConfirm));
		return buff.toString();
	}


	/**
	 * POSTメソッド リクエストボディにつけるパラメータ
	 * @param requestMethodParams パラメータ格納用リスト
	 * @throws AppException アプリ内例外の共通スーパークラス
	 */
	@Override
	public void putHttpRequestBodyParams(List<AbstractMap.SimpleEntry<String,String>> requestMethodParams) throws AppException {
		//リクエストボディには必要なし
	}

	/**
	 * レスポンスのチェック
	 * @param root Tree構造化XMLの参照
	 * @throws AppException アプリ内例外の共通スーパークラス
	 * @see com.lanretix.market.logic.telegram.TelegramBase#chkResponse(com.lanretix.market.xml.XRoot)
	 */
	@Override
	public void chkResponse(XRoot root) throws AppException {
		// The common check from the base class runs before the artifact-specific one.
		super.chkResponse(root);

		//レスポンスチェック
		if (root.artifact.url == null
				|| root.artifact.mode == null
				|| root.artifact.redirect_uri == null
				|| root.artifact.request_uri == null) {
			// A single missing field among the four is enough to fail the whole response.
			throw new TelegramException();
		}
	}

	/**
	 * 電文の種別判定
	 * @return true：認証リフレッシュ要求電文 / false：認証リフレッシュ要求電文以外
	 */
	@Override
	protected boolean isAuthRefreshRequest() {
		return true;
	}
	
	@Override
	protected boolean needDeviceInfo() {
		return true;
	}
	
	/**
	 * パスワードバリデート電文用のLogicParameter
	 */
	public static class LogicParameterForSecPw extends LogicParameter {
		/**
		 * Defaults to true, so an alarm is set on a log-send failure unless
		 * settingAlarmForLog(false) is called; it is a plain field, not a map entry, so it never
		 * appears among the map's parameters.
		 */
		private boolean needSettingAlarm = true;

		/**
		 * 機種名をセットします。
		 * @param value 機種名
		 */
		public void setModel(String value) {
			// A null value removes the key instead of storing null, which also clears any value
			// set earlier.
			if (value == null) {
				this.remove(KEY_MODEL);
			} else {
				this.put(KEY_MODEL, value);
			}
		}

		/**
		 * 通信会社名をセットします。
		 * @param value 通信会社名
		 */
		public void setCarrier(String value) {
			if (value == null) {
				this.remove(KEY_CARRIER);
			} else {
				this.put(KEY_CARRIER, value);
			}
		}

		/**
		 * OSのバージョンをセットします。
		 * @param value OSのバージョン
		 */
		public void setOSVersion(String value) {
			if (value == null) {
				this.remove(KEY_OS_VERSION);
			} else {
				this.put(KEY_OS_VERSION, value);
			}
		}

		/**
		 * APIレベルをセットします。
		 * @param value APIレベル
		 */
		public void setApiLevel(String value) {
			this.put(KEY_API_LEVEL, value);
		}
		
	    /**
	     * マーケットバージョンをセットします。
	     * @param value マーケットバージョン
	     */
	    public void setMarketVersion(String value) {
	        if (value == null) {
	            // This key is a string literal rather than a KStaticInfoBase constant.
	            this.remove("market_version");
	        } else {
	            this.put("market_version", value);
	        }
	    }
	    
	    /**
	     * ログ送信の失敗時、アラームをセットする場合かどうかを設定します。
	     * @param value 失敗時にアラームを発行する場合はtrueを設定します。
	     */
	    public void settingAlarmForLog(boolean value) {
	        // Only the field changes; the parameter map is left as it is.
	        this.needSettingAlarm = value;
	    }
	    
	    /**
	     * ログ送信の失敗時、アラームをセットする場合かどうかを返します。
	     * @return true:ログ送信失敗時、アラームをセットする / false:セットしない
	     */
	    public boolean isSettingAlarmForLog() {
	        return this.needSettingAlarm;
	    }
	}
}
