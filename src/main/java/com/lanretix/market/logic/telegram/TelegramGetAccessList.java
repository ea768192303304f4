/*
 * Fetches the access list with a GET to the base URL plus the net_getAccessList path, using the
 * parent's query parameters unchanged. chkResponse accepts a reply only when it has a links block
 * holding a linklist, and throws TelegramException otherwise; the list's contents are not checked.
 */
package com.lanretix.market.logic.telegram;

import android.content.Context;

import com.lanretix.market.R;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.TelegramException;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.xml.XRoot;

/**
 * アクセス一覧取得API
 *
 */
public class TelegramGetAccessList extends TelegramGetMethod {

	/**
	 * コンストラクタ
	 * @param context
	 * @param param
	 */
	public TelegramGetAccessList(Context context, LogicParameter param) {
		super(context, param);
	}

	/*
	 * (非 Javadoc)
	 * @see com.lanretix.market.logic.telegram.TelegramCore#getHttpConnectUri(android.content.Context)
	 */
	@Override
	public String getHttpConnectUri(Context context) {
		StringBuffer sb = new StringBuffer();
		sb.append(context.getString(R.string.net_baseurl));
		sb.append(context.getString(R.string.net_getAccessList));
		return sb.toString();
	}

	/*
	 * (非 Javadoc)
	 * @see com.lanretix.market.logic.telegram.TelegramBase#chkResponse(com.lanretix.market.xml.XRoot)
	 */
	@Override
	public void chkResponse(XRoot xml) throws AppException {
		// links is tested before linklist, so a reply with no links block fails with
		// TelegramException instead of a NullPointerException.
		if (xml.links == null || xml.links.linklist == null) {
			throw new TelegramException();
		}
	}
}
