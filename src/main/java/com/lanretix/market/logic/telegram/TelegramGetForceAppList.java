/*
 * Lists force apps through the download-list base class, reusing its referer and apes_flg
 * handling. The URI joins the initial base URL with the force-list endpoint.
 */
package com.lanretix.market.logic.telegram;

import android.content.Context;

import com.lanretix.market.R;
import com.lanretix.market.logic.LogicParameter;

public class TelegramGetForceAppList extends TelegramGetDownloadAppListBase {

	public TelegramGetForceAppList(Context context, LogicParameter param) {
		super(context, param);
	}
	@Override
	public String getHttpConnectUri( final Context context ) {
		final StringBuffer buf = new StringBuffer();
		buf.append( context.getString( R.string.net_baseurl_initial ) );
		buf.append( context.getString( R.string.net_getForceAppList ) );
		return buf.toString();
	}

}
