/*
 * Builds a POST request to the market-auth endpoint that can override the identity headers the
 * base telegram attaches. The constructor copies four values out of the parameter map. The attach
 * methods then prefer those values and fall back to the superclass when they are absent. The body
 * sends every non-null parameter except three excluded keys, two of which are the keys read into
 * header fields.
 */
package com.lanretix.market.logic.telegram;

import android.content.Context;
import android.text.TextUtils;

import com.lanretix.market.R;
import com.lanretix.market.logic.LogicParameter;

import java.util.AbstractMap.SimpleEntry;
import java.util.List;
import java.util.Map;

/**
 * このクラスは、market-auth電文を処理するクラスです。
 */
public class TelegramPostMarketAuth extends TelegramPostMethod {

	protected String mNewId = null;
	protected String mNewMarketAuth = null;
	protected String mNewSystemAuOneId = null;
	protected String mAuOneToken = null;

// ====================================================================
// member function

	public TelegramPostMarketAuth(Context context, LogicParameter param) {
		super(context, param);

		// Only replaces the default null when the key is present; a key mapped to null also leaves
		// the field null, which makes attachAuone fall back.
		if (param.containsKey("auoneid")) {
			mNewId = (String) param.get("auoneid");
		}
		if (param.containsKey("KEY_MARKET")) {
			mNewMarketAuth = (String) param.get("KEY_MARKET");
		}
		// These two are read without a containsKey check; a missing key leaves the field null,
		// which the attach methods treat as "use the superclass value".
		mNewSystemAuOneId = (String) param.get("KEY_SYS_AUONE_ID");
		mAuOneToken = (String) param.get("KEY_AUONE_TOKEN");
	}

// ====================================================================
// override method

	@Override
	protected boolean needDeviceInfo() {
		return true;
	}

	@Override
	protected boolean needMacAddres() {
		return true;
	}

	@Override
	public String getHttpConnectUri(Context context) {
		StringBuffer sb = new StringBuffer();
		sb.append(context.getString(R.string.net_baseurl));
		sb.append(context.getString(R.string.net_postMarketAuth));
		return sb.toString();
	}

	@Override
	public void putHttpRequestBodyParams(List<SimpleEntry<String, String>> params) {
		// Null values are skipped and every other value is stringified, so non-String parameters
		// are sent through their toString() form.
		for (String key : param.keySet()) {
			if (!key.equals("auoneid") && !key.equals("KEY_MARKET")
					&& !key.equals("KEY_UPDATE_INTERVAL") && param.get(key) != null) {
				String data = param.get(key).toString();
				SimpleEntry<String, String> entry = new SimpleEntry<String, String>(key, data);
				params.add(entry);
			}
		}
	}

	@Override
	protected Map<String, String> attachAuone(Map<String, String> headers) {
		// Precedence: KEY_SYS_AUONE_ID wins over auoneid, and only when both are null does the
		// superclass decide the x-auone-id header.
		if (null != mNewSystemAuOneId) {
			headers.put("x-auone-id", mNewSystemAuOneId);
			return headers;
		}
		if (null == mNewId)
			return super.attachAuone(headers);
		headers.put("x-auone-id", mNewId);
		return headers;
	}

	@Override
	protected Map<String, String> attachMarketAuth(Map<String, String> headers) {
		if (null == mNewMarketAuth)
			return super.attachMarketAuth(headers);
		headers.put("x-market-auth", mNewMarketAuth);
		return headers;
	}

	@Override
	protected Map<String, String> attachAuOneToken(Map<String, String> headers) {
		// Unlike the other two overrides, an empty token also falls back to the superclass,
		// because TextUtils.isEmpty covers both null and "".
		if (!TextUtils.isEmpty(mAuOneToken)) {
			headers.put("x-auone-token", mAuOneToken);
		} else {
			return super.attachAuOneToken(headers);
		}
		return headers;
	}
}
