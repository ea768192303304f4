/*
 * Runs the LogicBuyItem flow unchanged but builds its request with TelegramBuyItemMultiPay through
 * the getTelegram override.
 */
package com.lanretix.market.logic;

import android.content.Context;

import com.lanretix.market.logic.telegram.TelegramBuyItem;
import com.lanretix.market.logic.telegram.TelegramBuyItemMultiPay;

/**
 * マルチペイメント用のTelegramで購入通信を行うクラス
 */
public class LogicBuyItemMultiPay extends LogicBuyItem {

	@Override
	protected TelegramBuyItem getTelegram(Context context, LogicParameter lParam) {
		return new TelegramBuyItemMultiPay(context, lParam);
	}
}
