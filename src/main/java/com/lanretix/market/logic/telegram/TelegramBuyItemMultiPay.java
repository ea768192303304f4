/*
 * Sends the same purchase body and headers as TelegramBuyItem to the multi-pay path instead.
 */
package com.lanretix.market.logic.telegram;

import android.content.Context;

import com.lanretix.market.R;
import com.lanretix.market.logic.LogicParameter;

   public class TelegramBuyItemMultiPay extends TelegramBuyItem {

	/**
	 * @param context ApplicationContext
	 * @param logicParameter 電文パラメータファイル
	 */
	public TelegramBuyItemMultiPay(Context context,
			LogicParameter logicParameter) {
		super(context, logicParameter);
	}

	@Override
	public String getHttpConnectUri(Context context) {
		StringBuffer sb = new StringBuffer();
		sb.append(context.getString(R.string.net_baseurl));
		sb.append(context.getString(R.string.net_buyItemMultiPay));
	    return sb.toString();
	}
}
