/*
 * Builds the GET request that asks how often the market app should check for updates. It adds the
 * market version to the parent's device and telegram fields and targets the base URL plus the
 * update-time path. Response checks are left to the parent.
 */
package com.lanretix.market.logic.telegram;

import android.content.Context;

import com.lanretix.market.R;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.CriticalException;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.xml.XRoot;

import java.util.Map;

/**
 * 
 * Marketアップデートのインターバルを取得する電文
 */
public class TelegramGetMarketUpdateTime extends TelegramGetMethod {
	/**
	 * アップデート先
	 */
	public static final String KEY_UPDATE_ORDER = "KEY_UPDATE_ORDER";

	/**
	 * コンストラクタ
	 * 
	 * @param context
	 * @param in_param
	 */
	public TelegramGetMarketUpdateTime(Context context, LogicParameter in_param) {
		super(context, in_param);
	}

	@Override
	public void chkResponse(XRoot xml) throws AppException
	{
		// There are no extra checks; the reply is judged only by the parent's rules.
		super.chkResponse(xml);
	}

	@Override
	public Map<String, String> getHttpRequestParam(Context context) throws CriticalException
	{
		Map<String, String> httpRequestParam = super.getHttpRequestParam(context);
		// market_versionを渡す
		putMarketVersion(httpRequestParam);
		return httpRequestParam;
	}

	/**
	 * Answers true, so this request is flagged as needing the MAC address.
	 */
	@Override
	protected boolean needMacAddres() {
		return true;
	}

	@Override
	public String getHttpConnectUri(Context context) {
		String uri = new StringBuffer()
				.append(getBaseUrl())
				.append(context
						.getString(R.string.net_getMarketUpdateTime))
				.toString();
		return uri;
	}
}
