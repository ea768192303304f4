/*
 * Builds the GET request for the display layout settings. A layout_type, such as the production
 * value 1 or the staging value 2, is added to the parent's query fields only when the caller
 * supplied one. The URI is the initial base URL resource plus the layout path.
 */
package com.lanretix.market.logic.telegram;

import android.content.Context;

import com.lanretix.market.R;
import com.lanretix.market.exception.CriticalException;
import com.lanretix.market.logic.LogicParameter;

import java.util.Map;

/**
 * 表示レイアウト設定を取得する電文
 */
public class TelegramGetPersonalizedLayout extends TelegramGetMethod
{
	/** レイアウト種別キー */
	public static final String KEY_LAYOUT_TYPE = "layout_type";
	/** レイアウト種別値-本番 */
	public static final String LAYOUT_TYPE_PROD = "1";
	/** レイアウト種別値-ステージング */
	public static final String LAYOUT_TYPE_STG  = "2";

	/**
	 * コンストラクタ
	 * @param context
	 * @param in_param
	 */
	public TelegramGetPersonalizedLayout(Context context, LogicParameter in_param)
	{
		super( context, in_param );
	}

	@Override
	public Map<String, String> getHttpRequestParam(Context context) throws CriticalException
	{
		Map<String, String> params = super.getHttpRequestParam( context );
		if ( params != null) {
			// Without a layout type, the request carries only the parent's device and telegram
			// fields.
			if ( param.containsKey(KEY_LAYOUT_TYPE ))
			{
				params.put( KEY_LAYOUT_TYPE, (String)param.get( KEY_LAYOUT_TYPE ) );
			}
		}
		return params;
	}

	@Override
	public String getHttpConnectUri(Context context)
	{
		String url = new StringBuffer()
				.append( context.getString( R.string.net_baseurl_initial ) )
				.append( context.getString( R.string.net_getPersonalizedLayout ) )
				.toString();
		return url;
	}
}
