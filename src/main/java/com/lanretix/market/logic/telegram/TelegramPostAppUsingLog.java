/*
 * Sends app usage log entries to the log server, whose URL is built from the net_log_baseurl
 * resource instead of getBaseUrl. Each log string is split on spaces into a package name and a log
 * date, sent as paired "package_name[]" and "log_date[]" fields in list order. All remaining
 * parameter entries follow as plain fields. Device info is requested.
 */
package com.lanretix.market.logic.telegram;

import android.content.Context;

import com.lanretix.market.R;
import com.lanretix.market.exception.TelegramException;
import com.lanretix.market.logic.LogicParameter;

import java.util.AbstractMap.SimpleEntry;
import java.util.List;

public class TelegramPostAppUsingLog extends TelegramPostMethod {
	public static final String KEY_LOG_INFO = "KEY_LOG_INFO";

	public static final String PARAM_PACKAGE_NAME = "package_name[]";
	public static final String PARAM_LOG_DATE = "log_date[]";
	public static final String PARAM_USE_KIND = "use_kind[]";
	public static String LOG_FILE_PATH;

	public TelegramPostAppUsingLog(Context context, LogicParameter parameter) {
		super(context, parameter);

	}

	@Override
	public void putHttpRequestBodyParams(
			List<SimpleEntry<String, String>> results) throws TelegramException {
		// The list is taken out of the parameter before the generic loop below, so it is never
		// sent as a single toString field; the removal changes the caller's parameter object.
		List<String> logList = ((List<String>) param
				.get(KEY_LOG_INFO));
		param.remove(KEY_LOG_INFO);
		// アプリ個数分のpackage_name[]&log_date[]パラメーターを追加する.

		for (String log : logList) {
			// Only the first two space-separated tokens are used; for "a.b 123",
			// package_name[]="a.b" and log_date[]="123", and any further tokens are ignored.
			String[] temp = log.split(" ");
			results.add(new SimpleEntry<String, String>(PARAM_PACKAGE_NAME,
					temp[0]));
			results.add(new SimpleEntry<String, String>(PARAM_LOG_DATE,
					temp[1]));

		}

		// Every remaining entry is sent through its value's toString.
		for (String key : param.keySet()) {
			final String value = param.get(key).toString();
			results.add(new SimpleEntry<String, String>(key, value));
		}

	}

	@Override
	public String getHttpConnectUri(Context context) {
		StringBuffer uri = new StringBuffer();
		uri.append(context.getString(R.string.net_log_baseurl));
		uri.append(context.getString(R.string.net_postAppUsingLog));
		return uri.toString();
	}

	@Override
	protected boolean needDeviceInfo() {
		return true;
	}

}
