/*
 * Sends an item-receipt update telegram, reads the whole HTTP response body as UTF-8 text, then
 * branches on whether the telegram holds a receipt hash. With a hash, the raw body, after
 * getCpAppReturnXml, is returned under DL_RESULT_XML with the hash under DL_SIGNATURE. Without
 * one, the body is parsed as XML and its result code becomes the response's result code. In both
 * branches a specified-ID verification in the body can end the call early with item_result.
 */
package com.lanretix.market.logic;

import android.util.Xml;

import com.lanretix.market.exception.AppException;
import com.lanretix.market.logic.telegram.TelegramUpdateItemReceipt;
import com.lanretix.market.util.LogicUtil;
import com.lanretix.market.xml.XRoot;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;

public class LogicUpdateItemReceipt extends LogicBase {
	/** レスポンスXML */
	public static final String DL_RESULT_XML = "result_xml";
	/** 署名 */
	public static final String DL_SIGNATURE = "receipt_hash";

	@Override
	protected void onPreExecuteLogic() {
	}

	@Override
	protected LogicParameter doInBackgroundLogic(LogicParameter param) throws AppException {
		// The caller's own parameter object is filled and returned, so keys added here appear on
		// the object passed in.
		LogicParameter response = param;
		TelegramUpdateItemReceipt itemReceipt = new TelegramUpdateItemReceipt(context, param);

		// テレグラムを送信してXMLを取得
		String strConnectionResult = null;
		HttpURLConnection connection = telegramService.openHttpConnection(context, itemReceipt);
		InputStream is = telegramService.getHttpResponceOverConnection(context, connection, itemReceipt);
		BufferedReader r = null;

		try {
			r = new BufferedReader(new InputStreamReader(is, Xml.Encoding.UTF_8.name()));
			StringBuffer sb = new StringBuffer();
			String line;
			// readLine drops line terminators, so lines "<a>" and "</a>" become "<a></a>" in the
			// result string.
			while ((line = r.readLine()) != null) {
				sb.append(line);
			}
			// If reading throws, the exception is swallowed and strConnectionResult stays null for
			// the steps below.
			strConnectionResult = sb.toString();

		} catch (UnsupportedEncodingException e) {
			//無視.
		} catch (IOException e1) {
			// 無視.
		} finally {
			// close.
			try {
				// Closing sits in finally so the stream, reader and connection are released
				// whether or not reading succeeded.
				is.close();
				r.close();
				if (connection != null) {
					connection.disconnect();
				}
			} catch (IOException e) {
				// 無視.
			}
		}

		// ハッシュ（署名）を取得します.
		// なければXMLを受信していると判断し、resultのcodeを取得してリターン.
		String hash = itemReceipt.getReceiptHash();
		if (hash != null) {
			// A nonzero item_result returns after the auth tag is trimmed and saved, without
			// DL_RESULT_XML or DL_SIGNATURE.
			if(LogicUtil.isVerificationIdByString(strConnectionResult)) {
				XRoot tempRoot = LogicUtil.createSpecifiedIdSetting(strConnectionResult);
				response.put("specified_id_flg", tempRoot.specified_id_flg);
				response.put("item_result", tempRoot.item_result);
				if(tempRoot.item_result != 0) {
					telegramService.trimmingAndSaveAuthTag(strConnectionResult, context);
					return response;
				}
			}
			// ＣＰアプリから呼び出された場合は戻り値をセットする
			strConnectionResult = telegramService.getCpAppReturnXml(strConnectionResult, context);
			response.put(DL_RESULT_XML, strConnectionResult);
			response.put(DL_SIGNATURE, hash);

			// Only payment parameters carry a done flag; other parameter types are returned
			// without it.
			if (response instanceof LogicPaymentBase.LogicParameterForPayment) {
				((LogicPaymentBase.LogicParameterForPayment)response).setDone(true);
			}
			return response;
		}
		XRoot xmlRoot = null;
		xmlRoot = telegramService.getXMLFromString(context, strConnectionResult, itemReceipt);
		// エラーコードに応じた処理を行う.
		if(LogicUtil.isVerificationIdByString(strConnectionResult)) {
			XRoot tempRoot = LogicUtil.createSpecifiedIdSetting(strConnectionResult);
			response.put("specified_id_flg", tempRoot.specified_id_flg);
			response.put("item_result", tempRoot.item_result);
			// A nonzero item_result returns before setResultCode, so the result code keeps its
			// earlier value.
			if(tempRoot.item_result != 0) {
			    return response;
			}
		}
		response.setResultCode(xmlRoot.result.code);
		return response;
	}

	@Override
	protected void onCancelledLogic() {
	}

	@Override
	protected void onPostExecuteLogic(LogicParameter response) throws AppException {
		// response is the object returned by doInBackgroundLogic.
		callTaskEnd(response);
	}
}
