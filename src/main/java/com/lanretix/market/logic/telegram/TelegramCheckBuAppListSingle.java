/*
 * Checks a single app: the "application_id" entry read at construction is sent as one
 * "application_id" body pair when it is not blank. The request goes to the base URL plus the
 * net_checkBuAppListSingle path.
 */
package com.lanretix.market.logic.telegram;

import android.content.Context;
import android.text.TextUtils;

import com.lanretix.market.R;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.xml.XRoot;

import java.util.AbstractMap.SimpleEntry;
import java.util.List;

/**
 * au端末の購入・DL済アプリ一覧取得(単独)API
 *
 */
public class TelegramCheckBuAppListSingle extends TelegramPostMethod {
	/**
	 * パラメータ
	 */
	public final static String PARAM_APP_ID = "app_id";

	private String mAppId = null;

	public TelegramCheckBuAppListSingle(Context context, LogicParameter logicParam) {
		super(context, logicParam);
		param = logicParam;
		// Read once, so later map changes are not seen; the entry must be a String or absent, or
		// the cast throws.
		mAppId = (String) logicParam.get("application_id");
	}

	@Override
	public void chkResponse(XRoot xml) throws AppException {
		super.chkResponse(xml);
	}

	@Override
	public void putHttpRequestBodyParams(List<SimpleEntry<String, String>> dataList)
			throws AppException {
		// The trim is used only for the blank test and the value goes out untrimmed, so "  x " is
		// sent as "  x ". Null, "" and "   " add no pair at all.
		if(!TextUtils.isEmpty(mAppId) && !TextUtils.isEmpty(mAppId.trim())){
			dataList.add(new SimpleEntry<String, String>("application_id", mAppId));
		}
	}

	@Override
	public String getHttpConnectUri(Context context) {
		StringBuffer sb = new StringBuffer();
		sb.append(context.getString(R.string.net_baseurl));
		sb.append(context.getString(R.string.net_checkBuAppListSingle));
		return sb.toString();
	}

	@Override
	protected boolean needDeviceInfo() {
		return true;
	}
}
