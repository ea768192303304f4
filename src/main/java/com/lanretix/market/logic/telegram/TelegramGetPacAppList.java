/*
 * Builds the GET request for the app list of one PAC and validates the reply. Callers set a PAC ID
 * and an application ID through LogicPrameterForGetPacAppList under internal keys.
 * getHttpRequestParam renames them to pac_id and application_id, adding each only if set, and
 * putTelegramInfo adds fromBg=true for background fetches. chkResponse requires a <pac> element
 * that passes hasMustResponce.
 */
package com.lanretix.market.logic.telegram;

import android.content.Context;

import com.lanretix.market.R;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.CriticalException;
import com.lanretix.market.exception.TelegramException;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.xml.XRoot;

import java.util.Map;

/**
 * PACアプリ一覧取得電文
 */
public class TelegramGetPacAppList extends TelegramGetMethod
{
	/**
	 * PACID名
	 */
	public static final String PARAM_PAC_ID = "pac_id";

	/**
	 * アプリケーションID
	 */
	public static final String PARAM_APPLICATION_ID = "application_id";

	/**
	 * コンストラクタ
	 * @param context
	 * @param in_param
	 */
	public TelegramGetPacAppList( Context context, LogicParameter in_param )
	{
		super( context, in_param );
	}

	@Override
	public String getHttpConnectUri( Context context )
	{
		String uri = new StringBuffer()
				.append( getBaseUrl() )
				.append( context.getString( R.string.net_getPacAppList  ) )
				.toString();

		return uri;
	}

	@Override
	protected void putTelegramInfo( Map<String, String> params, Context context )
	{
		super.putTelegramInfo( params, context );
		Object attr = this.param.get( "fromBg" );
		// A missing flag counts as false; a present value must be a Boolean.
		if( attr != null? (Boolean) attr : false )
		{
			params.put( "fromBg", "true" );
		}
	}

	@Override
	public Map<String, String> getHttpRequestParam( Context context ) throws CriticalException
	{
		Map<String, String> params = super.getHttpRequestParam( context );
		// The null checks keep unset IDs out of the query, since the parent's ConcurrentHashMap
		// rejects null values. Either ID alone is enough to build a request.
		if ((String) param.get("KEY_PAC_ID") != null)
		{
			params.put(PARAM_PAC_ID, (String) param.get("KEY_PAC_ID"));
		}

		if ((String) param.get("KEY_APPLICATION_ID") != null)
		{
			params.put(PARAM_APPLICATION_ID, (String) param.get("KEY_APPLICATION_ID"));
		}

		return params;
	}

	@Override
	public void chkResponse( XRoot xml ) throws AppException
	{
		if( null == xml.pac )
		{
			// <pac>が存在しない
			throw new TelegramException();
		}

		if( ! xml.pac.hasMustResponce() )
		{
			// 必須項目がない
			throw new TelegramException();
		}
	}

	/**
	 * PACアプリ一覧取得電文の各パラメータ
	 */
	@SuppressWarnings( "serial" )
	public static class LogicPrameterForGetPacAppList extends LogicParameter
	{
		public void setPacId( String value )
		{
			// Passing null clears an earlier value, so the request then omits that ID.
			if( value == null ) remove( "KEY_PAC_ID" );
			else                put( "KEY_PAC_ID", value );
		}
		public void setApplicationId( String value )
		{
			if( value == null ) remove( "KEY_APPLICATION_ID" );
			else                put( "KEY_APPLICATION_ID", value );
		}
	}
}
