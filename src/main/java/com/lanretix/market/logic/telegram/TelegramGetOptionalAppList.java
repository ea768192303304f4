/*
 * Requests the optional app list. The parent download-list class supplies everything else; this
 * class only sets the URI to the initial base URL resource plus the optional-list path.
 */
package com.lanretix.market.logic.telegram;

import android.content.Context;

import com.lanretix.market.R;
import com.lanretix.market.logic.LogicParameter;

/**
 * 
 * オプションアプリリストを取得する電文
 */
public class TelegramGetOptionalAppList extends TelegramGetDownloadAppListBase {

	/**
	 * コンストラクタ
	 *
	 * @param context
	 * @param in_param
	 */
	public TelegramGetOptionalAppList(Context context, LogicParameter in_param) {
		super(context, in_param);
	}

	@Override
	public String getHttpConnectUri(Context context) {
		String uri = new StringBuffer()
				.append(context.getString(R.string.net_baseurl_initial))
				.append(context.getString(R.string.net_getOptionalAppList))
				.toString();
		return uri;
	}
}
