/*
 * Fetches book contents by GET from the initial base URL rather than net_baseurl. It forwards two
 * optional values from the logic parameter: the unlimited flag as a single string, and the keyword
 * as a string array through the array-parameter map.
 */
package com.lanretix.market.logic.telegram;

import android.content.Context;

import com.lanretix.market.R;
import com.lanretix.market.exception.CriticalException;
import com.lanretix.market.logic.LogicParameter;

import java.util.Map;

public class TelegramGetBookContents extends TelegramGetMethod {

	/**
	 * コンストラクタ
	 *
	 * @param context
	 *            コンテキスト
	 */
	public TelegramGetBookContents(Context context, LogicParameter param) {
		super(context, param);
	}

	/**
	 * [パラメータ]アンリミテッドforAndroidフラグ「1」
	 */
	public static final String UNLIMITED_FLG_TRUE = "1";

	/**
	 * [パラメータ]アンリミテッドforAndroidフラグ「0」
	 */
	public static final String UNLIMITED_FLG_FALSE = "0";


	/**
	 * Used both as the logic-parameter key and as the query key, so the value passes through
	 * unchanged.
	 */
	public static final String KEY_UNLIMITED_FLG = "unlimited_flg";

	public static final String KEY_KEYWORD = "keyword";

	/**
	 *
	 * {@inheritDoc}
	 *
	 * @throws CriticalException
	 *             アプリケーション側でリカバリ不能な致命的例外
	 */
	@Override
	public Map<String, String> getHttpRequestParam(Context context)
			throws CriticalException {
		Map<String, String> params = super.getHttpRequestParam(context);
		// A null map from the superclass is returned as is, and nothing is added.
		if (params == null) {
			return params;
		}
		// Only containsKey is checked, so a key that is present with a null value is still copied
		// as null.
		if (param.containsKey(KEY_UNLIMITED_FLG)) {
			params.put(KEY_UNLIMITED_FLG,
					(String) param.get(KEY_UNLIMITED_FLG));
		}
		return params;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Map<String, String[]> getHttpRequestParamArray(Context context) {
		Map<String, String[]> params = super
				.getHttpRequestParamArray(context);
		if (params == null) {
			return params;
		}
		if (param.containsKey(KEY_KEYWORD)) {
			// The stored keyword must be a String[]; a plain String under this key throws
			// ClassCastException.
			params.put(KEY_KEYWORD, (String[]) param.get(KEY_KEYWORD));
		}
		return params;
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getHttpConnectUri(Context context) {
		final StringBuffer buf = new StringBuffer();
		buf.append(context.getString(R.string.net_baseurl_initial));
		buf.append(context.getString(R.string.net_getBookContents));
		return buf.toString();
	}
}
