/*
 * Requests a billing item's details and returns each field under its own key and as an ItemReceipt
 * under KEY_ITEM. When the caller nests settlement-query parameters under "makeout_params", a
 * second request follows, and its answer either fills the receipt data, ends the call early with
 * verification flags, or marks the item as used up on a 404. The first response's item fields seed
 * the ItemReceipt, and the second request only adds to it or overrides it.
 */
package com.lanretix.market.logic;

import android.text.TextUtils;

import com.lanretix.market.alml.service.ItemReceipt;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.TelegramException;
import com.lanretix.market.logic.telegram.TelegramGetItemAccount;
import com.lanretix.market.logic.telegram.TelegramMakeOutItemReceipt;
import com.lanretix.market.util.LogicUtil;
import com.lanretix.market.xml.XItem;
import com.lanretix.market.xml.XReceipt;
import com.lanretix.market.xml.XRoot;

import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * 課金アイテム及び決済結果問い合わせ処理を行う
 */
public class LogicGetItemAccount extends LogicBase {

	/**
	 * パラメータ用定数
	 */
	public static final String KEY_ITEM					= "KEY_ITEM";
	public static final String KEY_ITEM_ID				= "KEY_ITEM_ID";
	public static final String KEY_ITEM_NAME			= "KEY_ITEM_NAME";
	public static final String KEY_ITEM_FLG				= "KEY_ITEM_FLG";
	public static final String KEY_PRICE				= "KEY_PRICE";
	public static final String KEY_AMOUNT				= "KEY_AMOUNT";
	public static final String KEY_VALIDITY_COUNT		= "KEY_VALIDITY_COUNT";
	public static final String KEY_VALIDITY_TERM		= "KEY_VALIDITY_TERM";
	public static final String KEY_COMMENT				= "KEY_COMMENT";
	public static final String KEY_MAKEOUT_PARAMS		= "makeout_params";
	public static final String KEY_SET_VALIDITY			= "set_validity";
	public static final String KEY_PASSDAY_COMMENT		= "KEY_PASSDAY_COMMENT";

	/**
	 * 処理を実行する
	 */
	@Override
	protected LogicParameter doInBackgroundLogic(LogicParameter param)throws AppException {

		// Removing the nested parameters before the item request is built keeps them out of that
		// request.
		Object paramMakeOut = param.remove(LogicGetItemAccount.KEY_MAKEOUT_PARAMS);
		// Results go into a new parameter object, not the input.
		LogicParameter result = new LogicParameter();

		// JSONの取得
		TelegramGetItemAccount telegram = new TelegramGetItemAccount(context, param);
		XRoot root = telegramService.getXMLOverConnection(context, telegram);

		result.put(LogicGetItemAccount.KEY_ITEM_ID, root.item.item_id);
		result.put(LogicGetItemAccount.KEY_ITEM_NAME, root.item.item_name);
		result.put(LogicGetItemAccount.KEY_ITEM_FLG, root.item.item_flg);
		result.put(LogicGetItemAccount.KEY_PRICE, root.item.price);
		result.put(LogicGetItemAccount.KEY_AMOUNT, root.item.amount);
		result.put(LogicGetItemAccount.KEY_VALIDITY_COUNT, root.item.validity_count);
		result.put(LogicGetItemAccount.KEY_VALIDITY_TERM, root.item.validity_term);

		XItem item = root.item;
		ItemReceipt ir = new ItemReceipt();
		ir.setItemId(item.item_id);
		ir.setItemName(item.item_name);
		ir.setItemFlg(item.item_flg);
		ir.setPrice(item.price);
		ir.setAmount(item.amount);
		ir.setValidityCount(item.validity_count);
		ir.setValidityTerm(item.validity_term);

		if(!TextUtils.isEmpty(root.comment)){
			result.put(LogicGetItemAccount.KEY_COMMENT,root.comment);
		}

		// Without nested LogicParameter settlement parameters the method returns just the item
		// details and receipt.
		if(paramMakeOut instanceof LogicParameter){
			Object paramSetValidity = ((LogicParameter)paramMakeOut).remove(LogicGetItemAccount.KEY_SET_VALIDITY);

			// When set_validity is absent, validity_flg "1" is added; when it is present it is
			// only removed.
			if(paramSetValidity == null){
				((LogicParameter)paramMakeOut).put("validity_flg",String.valueOf(1));
			}

			// 決済結果問合処理のTELEGRAMを生成
			TelegramMakeOutItemReceipt telegramMakeOutItemReceipt = new TelegramMakeOutItemReceipt(context, (LogicParameter)paramMakeOut);

			// HttpURLConnectionの取得
			HttpURLConnection serverConnection = telegramService.openHttpConnection(context, telegramMakeOutItemReceipt);

			// 単発の受信を実行
			InputStream responseStream = telegramService.getHttpResponceOverConnection(context, serverConnection, telegramMakeOutItemReceipt);
			// The response is read into a string so it can be checked for a verification id and
			// parsed separately.
			String strJson = LogicBuyItem.getXmlString(responseStream, serverConnection, true);
			String tmpString = telegramMakeOutItemReceipt.getReceiptHash();

			// A non-empty receipt hash parses without validation; otherwise the string is parsed
			// with the item request, where a server 404 is handled below.
			if(tmpString != null && tmpString.length() > 0){
				XRoot rootTmp = telegramService.getXmlFromStringWithoutValidation(context, strJson);

				// 取れて来たJSONにvelifyIDが含まれているか
				if(LogicUtil.isVerificationIdByString(strJson)){
					XRoot verifyIdRoot = LogicUtil.createSpecifiedIdSetting(strJson);
					result.put("specified_id_flg",verifyIdRoot.specified_id_flg);
					result.put("item_result",verifyIdRoot.item_result);
					// A non-zero item_result saves the auth tag and returns at once, without
					// KEY_ITEM in the result.
					if(verifyIdRoot.item_result != 0){
						telegramService.trimmingAndSaveAuthTag(strJson, context);
						return result;
					}
				}

				// Only the first receipt is used; with no receipts a TelegramException with code
				// 404 is thrown to the caller.
				if(rootTmp != null && rootTmp.receipts != null && rootTmp.receipts.receipts.size() > 0){
					ir.setReceiptInfo(true);
					XReceipt xReceipt = rootTmp.receipts.receipts.get(0);
					ir.setPayInfoNo(xReceipt.pay_info_no);
					ir.setValidityCount(xReceipt.validity_count);
					ir.setUsedCount(xReceipt.used_count);
					ir.setExpireDate(xReceipt.validity_term);
					ir.setPayDate(xReceipt.pay_date);
					ir.setIssueDate(xReceipt.issue_date);
					ir.setIssueId(xReceipt.issue_id);
					ir.setCommodityId(xReceipt.commodity_id);
					ir.setSummary(xReceipt.summary);
				}else{
					// レシート情報が取得できない場合は、404とする
					TelegramException te = new TelegramException();
					te.serverResultCode = 404;
					throw te;
				}
			}else{
				try{
					XRoot rottmp = telegramService.getXMLFromString(context, strJson,telegram);
					if(LogicUtil.isVerificationIdByString(strJson)){
						XRoot verifyIdRoot = LogicUtil.createSpecifiedIdSetting(strJson);
						result.put("specified_id_flg",verifyIdRoot.specified_id_flg);
						result.put("item_result",verifyIdRoot.item_result);
						// Here a non-zero item_result returns early without saving the auth tag.
						if(verifyIdRoot.item_result != 0){
							return result;
						}
					}
					result.setResultCode(rottmp.result.code);
				}catch(TelegramException e){
					// A 404 marks the item as used up: used count equals the validity count,
					// expiry is "0", and the result code is 404. Other codes are rethrown.
					if(e.serverResultCode == 404){
						ir.setUsedCount(String.valueOf(ir.getValidityCountInt()));
						ir.setExpireDate("0");
						result.setResultCode(404);
					}else{
						throw e;
					}
				}
			}
		}
		// Reached on every path that neither returns early nor throws.
		result.put(KEY_ITEM,ir);

		return result;

	}


	/**
	 * 処理のキャンセル時にコールバック
	 */
	@Override
	protected void onCancelledLogic() {
	}


	/**
	 * 処理の終了時にコールバック
	 */
	@Override
	protected void onPostExecuteLogic(LogicParameter result)throws AppException {
		callTaskEnd(result);
	}


	/**
	 * 処理の実行前にコールバック
	 */
	@Override
	protected void onPreExecuteLogic() {
	}

}
