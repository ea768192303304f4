/*
 * Posts a request to the setAppHidden endpoint carrying a single application ID.
 * isAuthRefreshRequest and needDeviceInfo both return true. chkResponse requires a result element
 * on top of the superclass response checks.
 */
package com.lanretix.market.logic.telegram;

import android.content.Context;
import android.text.TextUtils;

import com.lanretix.market.R;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.TelegramException;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.xml.XRoot;

import java.util.AbstractMap.SimpleEntry;
import java.util.List;

/**
 * このクラスは、setAppHidden電文を処理するクラスです。
 */
public class TelegramSetAppHidden extends
		TelegramPostMethod {

	// ***************************************************************
	// Constructor
	// ***************************************************************
	/**
	 * コンストラクタです。<br>
	 * 
	 * @param context アプリケーションのコンテキスト
	 * @param param	電文に必要なパラメータ
	 */
	public TelegramSetAppHidden(Context context, LogicParameter param) {
		super(context, param);

	}

	// ***************************************************************
	// Override関数
	// ***************************************************************
	@Override
	public String getHttpConnectUri(Context context) {
		StringBuilder sb = new StringBuilder();

		sb.append(context.getString(R.string.net_baseurl));
		sb.append(context.getString(R.string.net_setAppHidden));
		return sb.toString();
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
	public void chkResponse(XRoot root) throws AppException {
		// The superclass checks run first, so their exceptions take precedence over the result
		// check.
		super.chkResponse(root);

		if (root.result == null) {
			throw new TelegramException();
		}
	}

	@Override
	public void putHttpRequestBodyParams(List<SimpleEntry<String, String>> entries)
			throws AppException {
		// A null list or context returns silently, leaving no application_id in the body.
		if (entries == null || context == null) {
			return;
		}

		String applicationId = (String) param.get("application_id");
		// Both null and "" are skipped, so the request can go out without an application_id.
		if(!TextUtils.isEmpty(applicationId)){
			entries.add(new SimpleEntry<String, String>(
					"application_id", applicationId));
		}
	}

}
