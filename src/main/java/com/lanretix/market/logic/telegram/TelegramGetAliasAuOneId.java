/*
 * Builds a GET request for the alias auone ID. The URI is the base URL string resource followed by
 * the endpoint resource. Device info is requested and the call is flagged as an auth-refresh
 * request. A response passes only when the superclass check succeeds and the XML carries an
 * auone_id node with both IDs.
 */
package com.lanretix.market.logic.telegram;

import android.content.Context;

import com.lanretix.market.R;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.TelegramException;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.xml.XRoot;

/**
 * エイリアスauoneID取得のテレグラム
 *
 */
public class TelegramGetAliasAuOneId extends TelegramGetMethod{

	public TelegramGetAliasAuOneId(Context context, LogicParameter param) {
		super(context, param);
	}

	@Override
	public String getHttpConnectUri( final Context context) {
		final StringBuffer buf = new StringBuffer();
		buf.append( context.getString( R.string.net_baseurl ) );
		buf.append( context.getString( R.string.net_getAliasAuOneId ) );
		return buf.toString();
	}


	protected boolean needDeviceInfo(){
		return true;
	}

	@Override
	protected boolean isAuthRefreshRequest() {
		return true;
	}

	@Override
	public void chkResponse(XRoot xmlRoot) throws AppException {
		super.chkResponse( xmlRoot );

		// A missing link anywhere in this chain raises TelegramException, so code reading the
		// result after this check finds both alias_auone_id and system_auone_id non-null.
		if (xmlRoot.auone_id == null ||
			xmlRoot.auone_id.alias_auone_id == null ||
			xmlRoot.auone_id.system_auone_id == null ) {
			throw new TelegramException("Unsupported xml.");
		}
	}

}
