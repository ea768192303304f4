/*
 * Builds the POST telegram for buying an item. Each LogicParameter entry becomes one body pair
 * through toString, and the request goes to the item-purchase path on the foreground base URL with
 * MAC-address and device-info headers. The nested parameter class fills the map through setters,
 * most of which drop a key when given null.
 */
package com.lanretix.market.logic.telegram;

import android.content.Context;

import com.lanretix.market.R;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.logic.LogicPaymentBase;

import java.util.AbstractMap.SimpleEntry;
import java.util.List;

/**
 * アイテム決済電文クラス<br>
 *
 *
 */
public class TelegramBuyItem extends TelegramPostMethod {

	//　Bodyに設定するパラメータキー
	public final static String PARAM_ITEM_ID              = "item_id";   //アイテムID,基本パラメータ
	public final static String PARAM_COMMODITY_ID         = "commodity_id";
	public final static String PARAM_MODE                 = "mode";
	public final static String PARAM_TRANSACTION_ID       = "transaction_id";
	public final static String PARAM_SIGNATURE            = "signature";
	public final static String PARAM_SUMMARY              = "summary";
	public final static String PARAM_PACKAGE_NAME         = "package_name";
	public final static String PARAM_PAY_INFO_NO          = "pay_info_no";
	public final static String PARAM_SECURITY_PASS = "security_pass";
	public final static String PARAM_VALIDITY_FLG = "validity_flg"; // 利用期限フラグ
	public final static String PARAM_REFERER          = "referer";
	public final static String PARAM_WARNING_FLG      = "warning_flg";
	public final static String PARAM_AGREEMENT = "agreement";

	/**
	 * @param context ApplicationContext
	 * @param logicParameter 電文パラメータファイル
	 */
	public TelegramBuyItem(Context context, LogicParameter logicParameter) {
		super(context, logicParameter);
	}

	@Override
	public String getHttpConnectUri(Context context) {
		StringBuffer sb = new StringBuffer();
		// Always the foreground base URL; TelegramBuyItemMultiPay reuses everything else and
		// replaces only this path.
		sb.append(context.getString(R.string.net_baseurl));
		sb.append(context.getString(R.string.net_buyItem));
	    return sb.toString();
	}

	@Override
	public void putHttpRequestBodyParams(
			List<SimpleEntry<String, String>> params) {

		// Every entry is sent, whatever its type, through toString, in the map's key order.
		for (String key : param.keySet()){
		    String value = param.get(key).toString();
	    	params.add(new SimpleEntry<String, String>(key, value));
		}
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
	protected boolean needMacAddres() {
	    return true;
	}

	/**
	 * アイテム購入用リクエストパラメータクラス<br>
	 *
	 *
	 */
	public static class LogicParameterForBuyItem extends LogicPaymentBase.LogicParameterForPayment{

		public void setItemId(String itemId) {
			// Stored without a null check, unlike the optional fields below.
			this.put(PARAM_ITEM_ID, itemId);
		}

		public void setCommodityId(String commodityId) {

			// Null removes commodity_id, while an empty string is kept and sent as an empty value.
			if(commodityId == null) {
				this.remove(PARAM_COMMODITY_ID);
			} else {
				this.put(PARAM_COMMODITY_ID, commodityId);
			}
		}

		public void setPayInfoId(String payInfoId) {
			// The pay info id is stored under the pay_info_no key.
			if(payInfoId == null) {
				this.remove(PARAM_PAY_INFO_NO);
			} else {
				this.put(PARAM_PAY_INFO_NO, payInfoId);
			}
		}

		/**
		 * Stores under summary; null removes it.
		 */
		public void setSummery(String summary) {
			if(summary == null) {
				this.remove(PARAM_SUMMARY);
			} else {
				this.put(PARAM_SUMMARY, summary);
			}
		}

		public void setValidityFlg(String validityFlg) {
			if(validityFlg == null) {
				this.remove(PARAM_VALIDITY_FLG);
			} else {
				this.put(PARAM_VALIDITY_FLG, validityFlg);
			}
		}

		/**
		 * 署名
		 * 
		 * @param signature
		 *              署名（optional）
		 */
		public void setSignature(String signature) {

			// The signature is optional: null removes any earlier value so none is sent.
			if (signature == null) {
				this.remove(PARAM_SIGNATURE);
				return;
			}
			this.put(PARAM_SIGNATURE, signature);
		}

		public String getItemId() {
			// Returns null when no item id has been set.
			return (String)this.get(PARAM_ITEM_ID);
		}
	}
}
