/*
 * Sends a POST asking for the list of linked apps. Unlike the GET telegrams, every entry in the
 * caller's LogicParameter becomes a body field through putHttpRequestBodyParams. For that reason
 * the only optional field, mode, is kept out of the map when empty rather than sent blank.
 */
package com.lanretix.market.logic.telegram;

import android.content.Context;
import android.text.TextUtils;

import com.lanretix.market.R;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.logic.LogicParameter;

import java.util.AbstractMap;
import java.util.List;
import java.util.Set;

/**
 * 連携アプリ一覧取得通信モジュールクラス。
 */
public class TelegramGetLinkAppList extends TelegramPostMethod
{
	/** モード */
	public static final String KEY_MODE = "mode";

	/**
	 * コンストラクタ
	 * @param context
	 * @param in_param
	 */
	public TelegramGetLinkAppList(Context context, LogicParameter in_param)
	{
		super(context, in_param);
	}

	@Override
	public String getHttpConnectUri( Context context )
	{
		String uri = new StringBuffer()
				.append( context.getString( R.string.net_baseurl ) )
				.append( context.getString( R.string.net_getLinkAppList ) )
				.toString();

		return uri;
	}

	@Override
	public void putHttpRequestBodyParams( List<AbstractMap.SimpleEntry<String, String>> out_args ) throws AppException
	{
		Set<String> keys = param.keySet();
		for( String key : keys )
		{
			// toString is called on each value, so a key mapped to null throws
			// NullPointerException. Values of other types are sent as their string form.
			String value = param.get( key ).toString();
			out_args.add( new AbstractMap.SimpleEntry<String, String>( key, value ) );
		}
	}

	@Override
	protected boolean isAuthRefreshRequest()
	{
		return true;
	}

	@Override
	protected boolean needDeviceInfo() {
		return true;
	}

	/**
	 * 連携アプリ一覧取得のパラメータ
	 */
	@SuppressWarnings( "serial" )
	public static class LogicParameterForGetLinkAppList extends LogicParameter
	{
		/**
		 * コンストラクタ
		 */
		public LogicParameterForGetLinkAppList() {
			super();
		}

		public void setMode( String mode )
		{
			// An empty or null mode removes any earlier value, so repeated calls leave at most one
			// mode entry.
			if( TextUtils.isEmpty( mode ) )
			{
				remove( KEY_MODE );
			}
			else
			{
				put( KEY_MODE, mode );
			}
		}
	}
}
