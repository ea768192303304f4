/*
 * Posts to the net_postImportantInfDisp path under the net_baseurl resource with an empty form
 * body. The base class still decides what else goes out; this class only turns on device info and
 * auth refresh handling.
 */
package com.lanretix.market.logic.telegram;

import android.content.Context;

import com.lanretix.market.R;
import com.lanretix.market.logic.LogicParameter;

import java.util.AbstractMap.SimpleEntry;
import java.util.List;

public class TelegramPostImportantInfDisp extends TelegramPostMethod {

	public TelegramPostImportantInfDisp(Context context, LogicParameter param) {
		super(context, param);
	}

	@Override
	public String getHttpConnectUri(Context context) {
		StringBuffer uri = new StringBuffer();
		uri.append(context.getString(R.string.net_baseurl));
		uri.append(context.getString(R.string.net_postImportantInfDisp));
		return uri.toString();
	}

	/**
	 * Entries in the parameter are not copied into the body here.
	 */
	@Override
	public void putHttpRequestBodyParams(
			List<SimpleEntry<String, String>> results) {
		// ignore.
	}

	@Override
	protected boolean needDeviceInfo() {
		return true;
	}

	@Override
	protected boolean isAuthRefreshRequest() {
		return true;
	}

}
