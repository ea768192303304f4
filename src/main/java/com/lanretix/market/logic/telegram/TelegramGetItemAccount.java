/*
 * Builds the GET request that fetches the charge for a single in-app item and checks the server's
 * reply. Callers fill a LogicPrameterForGetItemAccount with the item ID and package name.
 * getHttpRequestParam copies both onto the device and telegram fields the parent collects. The URI
 * is the base URL resource plus the item-account path, and chkResponse rejects a reply that lacks
 * the <item> element or any of its four required fields.
 */
package com.lanretix.market.logic.telegram;

import android.content.Context;

import com.lanretix.market.R;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.CriticalException;
import com.lanretix.market.exception.TelegramException;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.xml.XRoot;

import java.util.Map;

/**
 * 
 * アイテム課金料金取得電文
 */
public class TelegramGetItemAccount extends TelegramGetMethod {
	/** アイテムID */
	public static final String PARAM_ITEM_ID = "item_id";
	/** パッケージ名 */
	public static final String PARAM_PACKAGE_NAME = "package_name";

	/**
	 * コンストラクタ
	 *
	 * @param context
	 * @param in_param
	 */
	public TelegramGetItemAccount(Context context, LogicParameter in_param) {
		super(context, in_param);
	}

	@Override
	public String getHttpConnectUri(Context context) {
		String uri = new StringBuffer()
				.append(context.getString(R.string.net_baseurl))
				.append(context.getString(R.string.net_getItemAccount))
				.toString();
		return uri;
	}

	@Override
	public void chkResponse(XRoot out_param) throws AppException {
		if (out_param.item == null) {
			// <item>が存在しない
			throw new TelegramException();
		}
		// item_id, item_name, item_flg and price must all be present; if any one is null, the
		// whole reply fails with TelegramException.
		if (out_param.item.item_id == null || out_param.item.item_name == null
				|| out_param.item.item_flg == null
				|| out_param.item.price == null) {
			// <item>内の必須項目がない
			throw new TelegramException();
		}
	}

	@Override
	public Map<String, String> getHttpRequestParam(Context context)
			throws CriticalException {
		Map<String, String> params = super.getHttpRequestParam(context);
		// Both values must be set before sending. The parent returns a ConcurrentHashMap, which
		// throws NullPointerException when put receives a null value.
		params.put(PARAM_ITEM_ID, (String) param.get(PARAM_ITEM_ID));
		params.put(PARAM_PACKAGE_NAME, (String) param.get(PARAM_PACKAGE_NAME));

		return params;
	}

	/**
	 * アイテム課金料金取得電文の各パラメータ
	 */
	@SuppressWarnings("serial")
	public static class LogicPrameterForGetItemAccount extends LogicParameter {
		/**
		 * コンストラクタ
		 */
		public LogicPrameterForGetItemAccount() {
			super();
		}

		/**
		 * アイテムIDのセット
		 *
		 * @param value
		 */
		public void setItemId(String value) {
			put(PARAM_ITEM_ID, value);
		}

		/**
		 * パッケージ名のセット
		 *
		 * @param value
		 */
		public void setPackageName(String value) {
			put(PARAM_PACKAGE_NAME, value);
		}
	}
}
