/*
 * Reports the outcome of a license check to the server under the net_baseurl resource. Every
 * parameter entry is sent as a form field through its value's toString, including the Integer
 * status results. chkResponse is empty, so any parsed reply is accepted.
 */
package com.lanretix.market.logic.telegram;

import android.content.Context;
import android.text.TextUtils;

import com.lanretix.market.R;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.xml.XRoot;

import java.util.AbstractMap.SimpleEntry;
import java.util.List;

public class TelegramPostLicenseResult extends TelegramPostMethod {

	public TelegramPostLicenseResult(Context context, LogicParameter parameter) {
		super(context, parameter);
	}

	/**
	 * String setters remove their key when the value is null or empty; the three Integer status
	 * setters store the value with no check.
	 */
	public static class LogicPrameterForPostLicenseResult extends
			LogicParameter {
		/**
		 * パッケージネーム.
		 * 
		 * @param package_name
		 */
		public void setPackageName(String package_name) {
			if (TextUtils.isEmpty(package_name)) {
				remove(PARAM_PACKAGE_NAME);
			} else {
				put(PARAM_PACKAGE_NAME, package_name);
			}
		}

		/**
		 * キャッシュフラグ.
		 * 
		 * @param cache_flg
		 */
		public void setCacheFlg(String cache_flg) {
			if (TextUtils.isEmpty(cache_flg)) {
				remove(PARAM_CACHE_FLG);
			} else {
				put(PARAM_CACHE_FLG, cache_flg);
			}
		}

		/**
		 * キャッシュ時間.
		 * 
		 * @param cache_time
		 */
		public void setCacheTime(String cache_time) {
			if (TextUtils.isEmpty(cache_time)) {
				remove(PARAM_CACHE_TIME);
			} else {
				put(PARAM_CACHE_TIME, cache_time);
			}
		}

		/**
		 * アプリケーションID.
		 * 
		 * @param application_id
		 */
		public void setApplicationId(String application_id) {
			if (TextUtils.isEmpty(application_id)) {
				remove(PARAM_APPLICATION_ID);
			} else {
				put(PARAM_APPLICATION_ID, application_id);
			}
		}

		/**
		 * アカウントステータス判定結果.
		 * 
		 * @param account_status
		 */
		public void setAccountStatus(Integer account_status) {
			// The Integer is stored as-is and turned into decimal text when the body is built, so
			// 0 is sent as "0".
			put(PARAM_ACCOUNT_STATUS, account_status);
		}

		/**
		 * アプリパス状態判定結果.
		 * 
		 * @param apass_status
		 */
		public void setApassStatus(Integer apass_status) {
			put(PARAM_APASS_STATUS, apass_status);
		}

		/**
		 * ライフログ状態判定結果.
		 * 
		 * @param lifelog_status
		 */
		public void setLifelogStatus(Integer lifelog_status) {
			put(PARAM_LIFELOG_STATUS, lifelog_status);
		}

	}

	public static final String PARAM_PACKAGE_NAME = "package_name";
	public static final String PARAM_CACHE_FLG = "cache_flg";
	public static final String PARAM_CACHE_TIME = "cache_time";
	public static final String PARAM_APPLICATION_ID = "application_id";
	public static final String PARAM_ACCOUNT_STATUS = "account_status";
	public static final String PARAM_APASS_STATUS = "apass_status";
	public static final String PARAM_LIFELOG_STATUS = "lifelog_status";

	@Override
	public String getHttpConnectUri(Context context) {
		StringBuffer uri = new StringBuffer();
		uri.append(context.getString(R.string.net_baseurl));
		uri.append(context.getString(R.string.net_postLicenseResult));
		return uri.toString();
	}

	@Override
	public void putHttpRequestBodyParams(
			List<SimpleEntry<String, String>> results) {
		// No key filtering: every entry in the parameter goes into the body.
		for (String key : param.keySet()) {
			final String value = param.get(key).toString();
			results.add(new SimpleEntry<String, String>(key, value));
		}
	}

	/**
	 * Empty, so no element of the reply is required.
	 */
	@Override
	public void chkResponse(XRoot root) throws AppException {
	}

}
