/*
 * Builds the GET request for the app list URL: the address is getBaseUrl() followed by the
 * net_getSdaAppList path, and all other request handling is left to TelegramGetMethod.
 */
package com.lanretix.market.logic.telegram;

import android.content.Context;

import com.lanretix.market.R;
import com.lanretix.market.logic.LogicParameter;

/**
 * アプリ一覧URL取得
 */
public class TelegramGetSdaAppList extends TelegramGetMethod {
	
	public TelegramGetSdaAppList(Context context,LogicParameter param) {
		super(context,param);
	}

	/**
	 * 接続先URLの取得
	 * @param context
	 * @return
	 */
	@Override
	public String getHttpConnectUri(Context context) {
		StringBuffer buffer = new StringBuffer();
		buffer.append(getBaseUrl());
		buffer.append(context.getString(R.string.net_getSdaAppList));
		return buffer.toString();
	}

}
