/*
 * Sends the set of apps to check against the purchased or downloaded list. The set is read once,
 * at construction, from the "application_id" entry as one comma-separated string. Each trimmed,
 * non-blank piece becomes its own "application_id[]" body pair, and the URI is the base URL plus
 * this API's path.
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
 * au端末の購入・DL済アプリ一覧取得APIのメソッド
 *
 */
public class TelegramCheckBuAppList extends TelegramPostMethod {
	/**
	 * パラメータ
	 */
	public final static String PARAM_APP_ID = "app_id"; // アプリID リスト

	private static final String EXPR = ","; 		// 区切り用文字列

	private String mAppIds = null;

	public TelegramCheckBuAppList(Context context, LogicParameter logicParam) {
		super(context, logicParam);
		param = logicParam;
		// The entry is read once here, so later changes to the map are not seen when the body is
		// built; it must be a String or absent, or the cast throws.
		mAppIds = (String) logicParam.get("application_id");
	}

	@Override
	public void chkResponse(XRoot xml) throws AppException {
		super.chkResponse(xml);
	}

	@Override
	public void putHttpRequestBodyParams(List<SimpleEntry<String, String>> dataList)
			throws AppException {
		String appIds = mAppIds;

		if (!TextUtils.isEmpty(appIds)) {
			// Example: " a, ,b" splits to " a", " ", "b"; after trimming and skipping blanks it
			// sends application_id[]=a and application_id[]=b. A null or empty string adds no
			// pair.
			String[] packageNameList = appIds.split(EXPR);
			for (String packageName : packageNameList) {
				packageName = packageName.trim();
				if (!TextUtils.isEmpty(packageName)) {
					dataList.add(new SimpleEntry<String, String>("application_id[]", packageName));
				}
			}
		}
	}

	@Override
	public String getHttpConnectUri(Context context) {
		StringBuffer sb = new StringBuffer();
		sb.append(context.getString(R.string.net_baseurl));
		sb.append(context.getString(R.string.net_checkBuAppList));
		return sb.toString();
	}

	@Override
	protected boolean needDeviceInfo() {
		return true;
	}
}
