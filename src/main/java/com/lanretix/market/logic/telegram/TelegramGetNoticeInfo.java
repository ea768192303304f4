/*
 * Builds the GET request for the notice information shown on the splash screen. It uses the base
 * URL resource plus the notice path and only the parent's device and telegram fields, and
 * overrides no response check.
 */
package com.lanretix.market.logic.telegram;

import android.content.Context;

import com.lanretix.market.R;
import com.lanretix.market.exception.CriticalException;
import com.lanretix.market.logic.LogicParameter;

import java.util.Map;

/**
 * スパッシュ画面情報取得電文
 */
public class TelegramGetNoticeInfo extends TelegramGetMethod
{
	public TelegramGetNoticeInfo( Context context, LogicParameter in_param )
	{
		super( context, in_param );
	}

	@Override
	public String getHttpConnectUri( Context context )
	{
		String uri = new StringBuffer()
				.append( context.getString( R.string.net_baseurl ) )
				.append( context.getString( R.string.net_noticeInfo ) )
				.toString();

		return uri;
	}

	@Override
	public Map<String, String> getHttpRequestParam( Context context ) throws CriticalException
	{
		Map<String, String> params = super.getHttpRequestParam( context );

		return params;
	}
}
