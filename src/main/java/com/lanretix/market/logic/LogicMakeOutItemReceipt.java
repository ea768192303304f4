/*
 * Requests a receipt string for a payment and reads the raw response body as UTF-8 text. If a
 * receipt hash is present, the body's ID-check result is tested first; otherwise the return XML
 * and hash are stored and a payment parameter is marked done. Without a hash, the body is parsed
 * as an ordinary response and its result code is stored. The parameter is returned in every case
 * and passed to callTaskEnd.
 */
package com.lanretix.market.logic;

import android.util.Xml;

import com.lanretix.market.exception.AppException;
import com.lanretix.market.logic.telegram.TelegramMakeOutItemReceipt;
import com.lanretix.market.util.LogicUtil;
import com.lanretix.market.xml.XRoot;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;

/***
 * 支払い処理用引き渡し文字列取得ロジック<br>
 * 成功しても失敗しても、結果を返す
 * 
 */
public class LogicMakeOutItemReceipt extends LogicBase {

	public static final String DL_RESULT_XML = "result_xml";
	public static final String DL_SIGNATURE = "receipt_hash";

	@Override
	protected void onPreExecuteLogic() {
	}

	@Override
	protected LogicParameter doInBackgroundLogic( LogicParameter param ) throws AppException {

		InputStream stream = null;
		HttpURLConnection con = null;

		TelegramMakeOutItemReceipt telegram = new TelegramMakeOutItemReceipt(context, param);
		con = telegramService.openHttpConnection(context, telegram);
		// レスポンスデータ受け取り
		stream = telegramService.getHttpResponceOverConnection(context, con, telegram);
		String resultXml = null;
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(stream, Xml.Encoding.UTF_8.name()));

			StringBuffer sb = new StringBuffer();
			String line;
			// readLine drops line terminators, so the lines are joined directly with no newlines
			// between them.
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			resultXml = sb.toString();
		} catch ( UnsupportedEncodingException e ) {
			// 読み込み失敗時は resultXml を null のまま続行
		} catch ( IOException e ) {
			// 読み込み失敗時は resultXml を null のまま続行
		} finally {
			// Closes in order: stream, reader, connection. An IOException from one close skips the
			// closes after it.
			try {
				if (stream != null) {
					stream.close();
				}
				if (reader != null) {
					reader.close();
				}
				if (con != null) {
					con.disconnect();
				}
			} catch ( IOException e ) {
				// クローズ失敗は無視
			}
		}

		XRoot xml = null;
		// Whether the telegram holds a receipt hash decides which branch handles the body.
		String hashStr = telegram.getReceiptHash();
		if(hashStr != null){
			//成功時
			//IDチェック拒否時の処理
			if(LogicUtil.isVerificationIdByString(resultXml)){
				xml = LogicUtil.createSpecifiedIdSetting(resultXml);

				param.put("specified_id_flg", xml.specified_id_flg);
				param.put("item_result", xml.item_result);

				// A non-zero item_result returns right after saving the auth tag, so DL_RESULT_XML
				// and DL_SIGNATURE are never set.
				if(xml.item_result != 0){
					//認証タグを保存
					telegramService.trimmingAndSaveAuthTag(resultXml, context);
					return param;
				}
			}
			param.put(DL_RESULT_XML,telegramService.getCpAppReturnXml( resultXml,context));
			param.put( DL_SIGNATURE, hashStr);

			// Only payment parameters carry the done flag. Any other parameter gets just the two
			// keys.
			if(param instanceof LogicPaymentBase.LogicParameterForPayment ){
				LogicPaymentBase.LogicParameterForPayment logicParameterForPayment = (LogicPaymentBase.LogicParameterForPayment) param;
				logicParameterForPayment.setDone(true);
			}

		} else {
			xml = telegramService.getXMLFromString(context, resultXml, telegram);
			//IDチェック拒否時の処理
			if(LogicUtil.isVerificationIdByString(resultXml)){
				XRoot idXml = LogicUtil.createSpecifiedIdSetting(resultXml);

				param.put("specified_id_flg", idXml.specified_id_flg);
				param.put("item_result", idXml.item_result);

				// A non-zero item_result returns before a result code is set on the parameter.
				if(idXml.item_result != 0){
					return param;
				}
			}
			// Otherwise the result code comes from the body parsed through telegramService.
			param.setResultCode( xml.result.code );
		}

		return param;
	}

	@Override
	protected void onCancelledLogic() {
	}

	@Override
	protected void onPostExecuteLogic( LogicParameter logicParameter ) throws AppException {
		callTaskEnd( logicParameter );
	}

}
