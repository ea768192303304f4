/*
 * Fetches a download result by GET, flagged as auth-refresh and with device info, at getBaseUrl
 * plus the result endpoint. The constructor copies the application ID and provide target from the
 * logic parameter, and getHttpRequestParam adds each one only when it is non-null. The nested
 * parameter class turns on silent mode and stores or removes these two values.
 */
package com.lanretix.market.logic.telegram;

import android.content.Context;

import com.lanretix.market.R;
import com.lanretix.market.exception.CriticalException;
import com.lanretix.market.logic.LogicParameter;

import java.util.Map;

/**
 * ダウンロード結果取得のテレグラム処理
 */
public class TelegramGetDownloadResult extends TelegramGetMethod {

	private String applicationId = null;

	private String provideTarget = null;

	/**
	 * アプリケーションID
	 */
	public static final String KEY_APPLICATION_ID = "application_id";

	/**
	 * 提供先ID
	 */
	public static final String KEY_PROVIDE_TARGET = "provide_target";


	/**
	 * @param context   コンテキスト
	 * @param param ロジック処理パラメータ
	 */
	public TelegramGetDownloadResult(Context context, LogicParameter param) {
		super(context, param);
		// A null parameter leaves both fields null, so only the superclass's query parameters are
		// sent.
		if(param != null) {
			this.applicationId = (String) param.get(KEY_APPLICATION_ID);
			this.provideTarget = (String) param.get(KEY_PROVIDE_TARGET);
		}
	}

	@Override
	public String getHttpConnectUri(Context context) {
		final StringBuffer buf = new StringBuffer();
		buf.append(getBaseUrl());
		buf.append(context.getString(R.string.net_getDownloadResult));
		return buf.toString();
	}

	@Override
	public Map<String, String> getHttpRequestParam(Context context)
			throws CriticalException {
		// This local param shadows the inherited logic parameter and holds the HTTP query map.
		final Map<String, String> param = super.getHttpRequestParam(context);

		if(this.applicationId != null) {
			param.put(KEY_APPLICATION_ID, this.applicationId);
		}
		if(this.provideTarget != null) {
			param.put(KEY_PROVIDE_TARGET, this.provideTarget);
		}

		return param;
	}

	@Override
	protected boolean isAuthRefreshRequest() {
        return true;
    }

	@Override
	protected boolean needDeviceInfo(){
		return true;
	}

	public static class LogicParameterForGetDownloadResult extends LogicParameter {

		public LogicParameterForGetDownloadResult() {
			// Every instance starts with the inherited isSilentMode set to true.
			isSilentMode = true;
		}

		/**
		 * Passing null removes the key, so the constructor above reads null and the request omits
		 * application_id.
		 */
		public void setApplicationId(String value) {
			if (value == null) {
				this.remove(KEY_APPLICATION_ID);
			} else {
				this.put(KEY_APPLICATION_ID, value);
			}
		}

		public void setProvideTarget(String value) {
			if (value == null) {
				this.remove(KEY_PROVIDE_TARGET);
			} else {
				this.put(KEY_PROVIDE_TARGET, value);
			}
		}
	}
}
