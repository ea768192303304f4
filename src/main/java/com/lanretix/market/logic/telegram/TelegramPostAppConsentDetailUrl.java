/*
 * Builds a POST request that sends a list of application ids as one repeated "application_id[]"
 * field per id, followed by every String-valued entry of the parameter map. The id list is read
 * once from the "KEY_APPLICATION_ID_LIST" entry in the constructor. The URL is the base URL plus a
 * string-resource path, and the request asks for the MAC address.
 */
package com.lanretix.market.logic.telegram;

import android.content.Context;

import com.lanretix.market.R;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.TelegramException;
import com.lanretix.market.logic.LogicParameter;

import java.util.AbstractMap.SimpleEntry;
import java.util.List;

public class TelegramPostAppConsentDetailUrl extends TelegramPostMethod {

	public static final String PARAM_APPLICATION_ID = "application_id[]";
	List<String> mApplicationIdList;

	public TelegramPostAppConsentDetailUrl(Context context,
			LogicParameter parameter) {
		super(context, parameter);

		// Unchecked cast of the stored value; if the key is absent the list stays null and
		// putHttpRequestBodyParams throws TelegramException.
		mApplicationIdList = ((List<String>) parameter
				.get("KEY_APPLICATION_ID_LIST"));

	}

	@Override
	public void putHttpRequestBodyParams(
			List<SimpleEntry<String, String>> results) throws AppException {
		// アプリ個数分のapplication_id[]パラメーターを追加する.
		if (null == mApplicationIdList) {
			throw new TelegramException();
		}

		// Order is kept: ids go first, in list order, each under the same field name.
		for (String applicationId : mApplicationIdList) {
			results.add(new SimpleEntry<String, String>(PARAM_APPLICATION_ID,
					applicationId));
		}

		// Only String values are copied, so the stored id list, being a List, is not sent a second
		// time through this loop.
		for (String key : param.keySet()) {
			Object object = param.get(key);
			if (object instanceof String) {
				String value = object.toString();
				results.add(new SimpleEntry<String, String>(key, value));
			}
		}
	}

	@Override
	public String getHttpConnectUri(Context context) {
		StringBuffer uri = new StringBuffer();
		uri.append(getBaseUrl());
		uri.append(context.getString(R.string.net_postAppConsentDetailUrl));
		return uri.toString();
	}

	@Override
	protected boolean needMacAddres() {
		return true;
	}

}
