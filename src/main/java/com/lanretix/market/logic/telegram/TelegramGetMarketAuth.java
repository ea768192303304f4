/*
 * Builds the market authentication GET request and validates its reply. The constructor captures
 * an optional new ID, password and token from the caller's parameters, and these later steer the
 * request. A non-empty token adds tsc=1 to the query, and the ID and password pair replaces the
 * parent's auth headers. When the device auth type is 0, the new token becomes the x-auone-token
 * header. chkResponse requires <auth> with both market and update_interval.
 */
package com.lanretix.market.logic.telegram;

import android.content.Context;
import android.text.TextUtils;

import com.lanretix.market.R;
import com.lanretix.market.device.ProtectedDataManager;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.CriticalException;
import com.lanretix.market.exception.TelegramException;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.xml.XRoot;

import java.util.Map;

/**
 * マーケット認証電文
 */
public class TelegramGetMarketAuth extends TelegramGetMethod
{
	/** 新しく設定されたAuOneID */
	protected String mNewId = null;

	/** 新しく設定されたAuOnePW */
	protected String mNewPw = null;

	/** 新しく設定されたAuOneToken */
	protected String mNewToken = null;

	private final static String PARAM_TSC = "tsc";

	/**
	 * コンストラクタ
	 * @param context
	 * @param in_param
	 */
	public TelegramGetMarketAuth( Context context, LogicParameter in_param )
	{
		super( context, in_param );

		// A key that is absent leaves its field null.
		if( in_param.containsKey( "auoneid" ) )
		{
			// 渡されてきている
			mNewId = (String)in_param.get( "auoneid" );
		}

		if( in_param.containsKey( "password" ) )
		{
			// 渡されてきている
			mNewPw = (String)in_param.get( "password" );
		}

		if( in_param.containsKey( "token" ) )
		{
			// 渡されてきている
			mNewToken = (String)in_param.get( "token" );
		}
	}

	@Override
	public String getHttpConnectUri( Context context )
	{
		String uri = new StringBuffer()
			.append( getBaseUrl() )
			.append( context.getString( R.string.net_getMarketAuth ) )
			.toString();

		return uri;
	}

	@Override
	public Map<String, String> getHttpRequestParam(Context context) throws CriticalException
	{
		Map<String, String> params = super.getHttpRequestParam( context );

		if( !TextUtils.isEmpty( mNewToken ) )
		{
			// The flag is added only when a new token was supplied; a null or empty token leaves
			// the query unchanged.
			params.put( PARAM_TSC, "1" );
		}

		return params;
	}

	@Override
	protected Map<String, String> attachAuOneToken(Map<String, String> header) {
		// 認証種別が0以外なら通常のトークンを付与する
		if (ProtectedDataManager.getInstance().getDeviceAuthType(context) != 0) {
			super.attachAuOneToken(header);
		} else {
			header.put("x-auone-token", mNewToken);
		}
		return header;
	}

	@Override
	protected Map<String, String> attachAuone(Map<String, String> header)
	{
		// Both ID and password must be given to override; with only one set, the parent's headers
		// are used unchanged.
		if (mNewId != null && mNewPw != null)
		{
			header.put("x-auone-id", mNewId);
			header.put("x-auone-password", mNewPw);
			return header;
		}
		return super.attachAuone(header);
	}

	@Override
	public void chkResponse(XRoot xml) throws AppException
	{
		if( null == xml.auth ||
			null == xml.auth.market ||
			null == xml.auth.update_interval )
		{
			// <auth>が存在しない,
			// market、update_intervalが存在しない
			throw new TelegramException();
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
	@Override
	protected boolean needMacAddres() {
		return true;
	}
}
