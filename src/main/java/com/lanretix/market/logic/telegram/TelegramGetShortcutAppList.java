/*
 * Builds the GET request that fetches the app list URL by referrer ID, sent to net_baseurl
 * followed by net_getShortcutAppList. It adds the value stored under KEY_REFERER in the logic
 * parameter as the referer request parameter, and asks the superclass for device info and the MAC
 * address.
 */
package com.lanretix.market.logic.telegram;

import android.content.Context;

import com.lanretix.market.R;
import com.lanretix.market.exception.CriticalException;
import com.lanretix.market.logic.LogicParameter;

import java.util.Map;

/**
 * リファラIDによるアプリ一覧URL取得
 */
public class TelegramGetShortcutAppList extends TelegramGetMethod {
	/** リファラID */
	public static final String REFERER_ID = "referer";
	
	public TelegramGetShortcutAppList(Context context,LogicParameter param) {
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
		buffer.append(context.getString(R.string.net_baseurl));
		buffer.append(context.getString(R.string.net_getShortcutAppList));
		return buffer.toString();
	}

	/**
	 * リクエストパラメータを作成します。
	 * @param context
	 * @return
	 * @throws CriticalException
	 */
	@Override
	public Map<String, String> getHttpRequestParam(Context context) throws CriticalException {
		Map<String, String> params = super.getHttpRequestParam(context);

		// The put runs even when KEY_REFERER is absent, and in that case the map receives null
		// under referer.
		params.put(TelegramGetShortcutAppList.REFERER_ID, (String) param.get("KEY_REFERER"));

		return params;
	}

    @Override
    protected boolean needDeviceInfo() {
        return true;
    }
    @Override
    protected boolean needMacAddres() {
        return true;
    }

}
