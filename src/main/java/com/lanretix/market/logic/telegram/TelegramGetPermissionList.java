/*
 * Builds the GET request for the importance list of permission items for one application and
 * target. It maps the caller's KEY_APPLI_ID and KEY_PROVIDE_TARGET onto application_id and
 * provide_target, then lets KStaticInfo add device info. The reply only needs a <permissions>
 * element.
 */
package com.lanretix.market.logic.telegram;

import android.content.Context;

import com.lanretix.market.R;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.CriticalException;
import com.lanretix.market.exception.TelegramException;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.util.KStaticInfo;
import com.lanretix.market.xml.XRoot;

import java.util.Map;

/**
 * 許諾項目重要度一覧取得通信モジュールクラス
 */
public class TelegramGetPermissionList extends TelegramGetMethod
{
	/**
	 * コンストラクタ
	 * @param context
	 * @param in_param
	 */
	public TelegramGetPermissionList( Context context, LogicParameter in_param )
	{
		super( context, in_param );
	}

	@Override
	public String getHttpConnectUri( Context context )
	{
		String uri = new StringBuffer().append( context.getString( R.string.net_baseurl ) )
							.append( context.getString( R.string.net_getPermissionList ) )
							.toString();

		return uri;
	}

	@Override
	public void chkResponse( XRoot xml ) throws AppException
	{
		if( null == xml.permissions )
		{
			throw new TelegramException();
		}
	}

	@Override
	public Map<String, String> getHttpRequestParam( Context context ) throws CriticalException
	{
		Map<String, String> params = super.getHttpRequestParam( context );
		// Both values must be set, because the parent's ConcurrentHashMap throws on a null value.
		params.put( "application_id", (String)param.get( "KEY_APPLI_ID" ) );
		params.put( "provide_target", (String)param.get( "KEY_PROVIDE_TARGET" ) );

		// This runs after the parent's own putDeviceInfo, so any key both write ends up with
		// KStaticInfo's value.
		KStaticInfo.putDeviceInfo(params);

		return params;
	}

}
