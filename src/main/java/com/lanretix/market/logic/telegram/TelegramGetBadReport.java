/*
 * Fetches the list of report reasons by GET with device info, flagged as auth-refresh, with a null
 * body and null headers. A response passes only if a reports node exists and every report in it
 * has both an ID and a word.
 */
package com.lanretix.market.logic.telegram;

import android.content.Context;

import com.lanretix.market.R;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.TelegramException;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.xml.XReport;
import com.lanretix.market.xml.XRoot;

import java.util.Map;

public class TelegramGetBadReport extends TelegramGetMethod {

	public  TelegramGetBadReport( final Context context, LogicParameter param ) {
		super( context, param );
	}

	@Override
	public String getHttpConnectUri( final Context context ) {
		final StringBuffer buf = new StringBuffer();

		buf.append( context.getString( R.string.net_baseurl ) );
		buf.append( context.getString( R.string.net_getBadReport ) );
		return buf.toString();
	}

	@Override
	protected boolean isAuthRefreshRequest() {
		return true;
	}

	@Override
	protected boolean needDeviceInfo() {
		return true;
	}

	@Override
	public void chkResponse( XRoot xmlRoot ) throws AppException {

		if(xmlRoot.reports == null) {
			throw new TelegramException();
		}

		//要素の設定を確認
		for(XReport report : xmlRoot.reports.reports ) {
			if(report.report_id == null ||
					report.report_word == null) {
				throw new TelegramException();
			}
		}
	}

	@Override
	public String getHttpRequestBody( Context context )
	{
		// These null overrides replace the body and header map the superclass would otherwise
		// supply.
		return null;
	}

	@Override
	public Map<String, String> getHttpRequestHeader( Context context )
	{
		return null;
	}

}
