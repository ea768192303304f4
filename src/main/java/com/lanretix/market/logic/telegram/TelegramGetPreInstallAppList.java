/*
 * Requests the preinstalled app list. Everything but the URI comes from the parent download-list
 * class, and the URI is the initial base URL resource plus the preinstall-list path.
 */
package com.lanretix.market.logic.telegram;

import android.content.Context;

import com.lanretix.market.R;
import com.lanretix.market.logic.LogicParameter;

/**
 * 
 * プリインストールアプリリストを取得する電文
 */
public class TelegramGetPreInstallAppList extends TelegramGetDownloadAppListBase
{
	/**
	 * コンストラクタ
	 *
	 * @param context
	 * @param in_param
	 */
	public TelegramGetPreInstallAppList(Context context, LogicParameter in_param)
	{
		super(context, in_param);
	}

	@Override
	public String getHttpConnectUri(Context context)
	{
		String uri = new StringBuffer()
				.append(context.getString(R.string.net_baseurl_initial))
				.append(context.getString(R.string.net_getPreInstallAppList))
				.toString();
		return uri;
	}
}
