/*
 * Builds the GET request for newly arrived apps and checks the nested reply. putTelegramInfo adds
 * fromBg=true to the parent's query fields when the caller flagged a background fetch. The URI
 * uses getBaseUrl plus the new-app path. chkResponse walks every <pac> under <pacs> and every
 * application inside it, rejecting the reply at the first missing piece.
 */
package com.lanretix.market.logic.telegram;

import android.content.Context;

import com.lanretix.market.R;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.CriticalException;
import com.lanretix.market.exception.TelegramException;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.xml.XApplication;
import com.lanretix.market.xml.XPac;
import com.lanretix.market.xml.XRoot;

import java.util.Map;

/**
 * 
 * 新着アプリを取得する電文
 */
public class TelegramGetNewPacApp extends TelegramGetMethod {
	/**
	 * コンストラクタ
	 *
	 * @param context
	 * @param in_param
	 */
	public TelegramGetNewPacApp(Context context, LogicParameter in_param) {
		super(context, in_param);
	}

	@Override
	public String getHttpConnectUri(Context context) {
		String uri = new StringBuffer()
				.append(getBaseUrl())
				.append(context.getString(R.string.net_getNewPacApp))
				.toString();
		return uri;
	}

	@Override
	protected void putTelegramInfo(Map<String, String> params, Context context) {
		super.putTelegramInfo(params, context);
		Object attr = param.get("fromBg");
		// If present, the flag must be a Boolean. A missing key or false adds nothing, so the
		// parameter is never sent as false.
		if (attr != null ? (Boolean) attr : false) {
			params.put("fromBg", "true");
		}
	}

	@Override
	public void chkResponse(XRoot xml) throws AppException {
		if (xml.pacs == null) {
			// <pacs>が存在しない
			throw new TelegramException();
		}

		// An empty pacs list passes the check, as only the enclosing <pacs> element is required.
		for (XPac pacInfo : xml.pacs.pacs) {
			if (pacInfo == null) {
				// null判定（一応）
				throw new TelegramException();
			}
			if (!pacInfo.hasMustResponce()) {
				// 必須項目がない
				throw new TelegramException();
			}

			if (pacInfo.applications == null) {
				// applicationsが存在しない
				throw new TelegramException();
			}

			// Each application needs both an ID and a package name; one missing field fails the
			// whole reply.
			for (XApplication appInfo : pacInfo.applications.applications) {
				// 必須項目（applications内）
				if (appInfo.application_id == null
						|| appInfo.package_name == null) {
					// 要素が存在しない
					throw new TelegramException();
				}
			}
		}
	}

	@Override
	public Map<String, String> getHttpRequestParam(Context context)
			throws CriticalException {

		Map<String, String> httpRequestParam = super
				.getHttpRequestParam(context);

		return httpRequestParam;
	}

	@Override
	protected boolean isAuthRefreshRequest() {
		return true;
	}

	@Override
	protected boolean needDeviceInfo() {
		return true;
	}

}
