/*
 * Requests one page of the restore list by GET, with device info. The URI is the base URL plus the
 * restore-list endpoint, and optional paging values from the logic parameter are added to the
 * superclass's query parameters.
 */
package com.lanretix.market.logic.telegram;

import android.content.Context;

import com.lanretix.market.R;
import com.lanretix.market.exception.CriticalException;
import com.lanretix.market.logic.LogicParameter;

import java.util.Map;

/**
 * リストア一覧取得のテレグラム処理
 */
public class TelegramGetAppRestoreList extends TelegramGetMethod {

	/**
	 * ページ
	 */
	public static final String PARAM_PAGE = "page" ;

	/**
	 * 取得数
	 */
	public static final String PARAM_NUM = "num" ;

	public TelegramGetAppRestoreList( Context context, LogicParameter param ) {
		super( context, param );
	}

	@Override
	public String getHttpConnectUri( final Context context ) {
		final StringBuffer buf = new StringBuffer();
		buf.append( context.getString( R.string.net_baseurl ) );
		buf.append( context.getString( R.string.net_getAppRestoreList ) );
		return buf.toString();
	}

	@Override
	public Map<String, String> getHttpRequestParam( final Context context ) throws CriticalException {
		final Map<String, String> params = super.getHttpRequestParam( context );

		// Page and count are read under the literal keys "KEY_LOGIC_PAGE" and "KEY_LOGIC_NUM", not
		// under PARAM_PAGE or PARAM_NUM. A missing or null value leaves that query key out; for
		// example, only page "2" set sends page=2 and no num. A non-String value under either key
		// throws ClassCastException.
		final String page = (String) this.param.get( "KEY_LOGIC_PAGE" );
		if( page != null ) {
			params.put( PARAM_PAGE, page );
		}
		//取得数
		final String num = (String) this.param.get( "KEY_LOGIC_NUM" );
		if( num != null ) {
			params.put( PARAM_NUM, num );
		}
		return params;
	}

	@Override
	protected boolean needDeviceInfo() {
		return true;
	}
}
