/*
 * Sends a purchase request on a background thread, reads the whole response as text and copies its
 * values into the LogicParameter under the DL_ keys declared here. doInBackgroundLogic builds the
 * request through getTelegram and opens the connection through telegramService. It then takes one
 * of two paths: with a receipt hash, the response goes back as result XML together with that hash;
 * without one, the response is parsed into an XRoot and each present field is copied over.
 * getXmlString drains the stream once and closes the connection, so each path reads the response
 * exactly once.
 */
package com.lanretix.market.logic;

import android.content.Context;
import android.util.Xml;

import com.lanretix.market.exception.AppException;
import com.lanretix.market.logic.telegram.TelegramBuyItem;
import com.lanretix.market.util.LogicUtil;
import com.lanretix.market.xml.XAgreementContents;
import com.lanretix.market.xml.XAuoneInfo;
import com.lanretix.market.xml.XPayInfo;
import com.lanretix.market.xml.XPurchase;
import com.lanretix.market.xml.XResult;
import com.lanretix.market.xml.XRoot;
import com.lanretix.market.xml.XWebmoneyInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.List;

/**
 * 購入時にサーバとの通信を行うクラス.
 */
public class LogicBuyItem extends LogicBase {

	/**
	 * Keys in the LogicParameter map; doInBackgroundLogic stores a value under a key only when the
	 * response carries it, so readers of the result must treat any of these keys as possibly
	 * absent.
	 */
	public static final String DL_MODE = "mode";						// モード
	public static final String DL_TRANSACTION_ID = "transaction_id";	// 購入ID
	public static final String DL_REDIRECT_URL = "redirect_url";		// リダイレクト先のURL
	/**
	 * Cleared at the start of every doInBackgroundLogic call together with the three agreement
	 * keys, so it only ever holds a value from the latest response.
	 */
	public static final String DL_WARNING_MESSAGE = "warning_message";	// 「提供期間」や「制限回数」の表記

	// 契約条項
	public static final String DL_AGREEMENT_TITLE = "agreement_title";				// 契約条項タイトル名
	public static final String DL_AGREEMENT_EXPLANATION = "agreement_explanation";	// 契約条項説明文
	public static final String DL_AGREEMENT_BODY = "agreement_body";				// 契約条項本文

	// 決済情報
	public static final String DL_MEMBER_NAME = "member_name";				// member_name
	public static final String DL_SERVICE_NAME = "service_name";			// サービス利用者名
	public static final String DL_DATE = "date";							// 日付
	public static final String DL_AMOUNT = "amount";						// 決済額
	public static final String DL_COMMODITY = "commodity";					// 商品名
	public static final String DL_SVC_PAY_CMDTY_TYPE = "svc_pay_cmdty_type";// 商品種別
	public static final String DL_CARD_BRAND = "card_brand";				// クレジットカード
	public static final String DL_CARD_NO = "card_no";						// クレジットカード番号
	public static final String DL_CARD_EFF_TIMIT = "card_eff_timit";		// 期限
	public static final String DL_CARD_REGIST_KBN = "card_regist_kbn";		// 登録区分

	// ユーザー情報
	public static final String DL_NICK_NAME = "nick_name";				// ニックネーム
	public static final String DL_SEX = "sex";							// 性別
	public static final String DL_BIRTHDAY = "birthday";				// 生年月日
	public static final String DL_MP_FAMILY_NAME = "mp_family_name";	// 姓（全角)
	public static final String DL_MP_FIRST_NAME = "mp_first_name";		// 名（全角)
	public static final String DL_MP_FAMILY_NAME_KANA = "mp_family_name_kana"; // 姓（半角カナ）
	public static final String DL_MP_FIRST_NAME_KANA = "mp_first_name_kana"; // 名（半角カナ）
	public static final String DL_MP_ZIP = "mp_zip";					// 郵便番号
	public static final String DL_MP_ADDR = "mp_addr";					// 住所
	public static final String DL_MP_TEL = "mp_tel";					// 電話番号
	public static final String DL_CONADR_EMAIL_ADDR = "conadr_email_addr";		// メールアドレス
	public static final String DL_CONADR_EMAIL_ADDR_RE = "conadr_email_addr_re";
	public static final String DL_SEC_QUESTION = "sec_question";		// 秘密の質問
	public static final String DL_SEC_QUESTION_LIST = "sec_question_list";	// 秘密の質問一覧
	public static final String DL_QUESTION_REGIST_KBN = "question_regist_kbn"; // 登録区分

	public static final String DL_PAY_OVER_FLG = "pay_over_flg";		// 決済月＋２か月以上登録されていないフラグ
	public static final String DL_AUONEID_CLIENT = "auoneid_client";	// 外部ブラウザで遷移させるフラグ

	// Webmoney
	public static final String DL_WEBMONEY_URL = "webmoney_url";		// Webmoney アクセスURL
	public static final String DL_ACCESS_ID = "access_id";				// Webmoney アクセス ID

	/** レスポンス情報（XML） */
	public static final String DL_RESULT_XML = "result_xml";
	/**
	 * Holds the receipt hash from the telegram, set only on the receipt path next to
	 * DL_RESULT_XML.
	 */
	public static final String DL_SIGNATURE = "receipt_hash";

	public static final String DL_URL = "url";					// リダイレクション先URL
	public static final String DL_MESSAGE = "message";			// 決済の結果

	/**
	 * TelegramBuyItemのインスタンスを生成して返す.<br>
	 * サブクラスでオーバーライドする事でTelegramBuyItemを差し替える可能
	 */
	protected TelegramBuyItem getTelegram(Context context, LogicParameter lParam) {
		// Called once per doInBackgroundLogic run; the same telegram object is later asked for the
		// receipt hash that picks the branch.
		return new TelegramBuyItem(context, lParam);
	}

	@Override
	protected LogicParameter doInBackgroundLogic(LogicParameter lParam) throws AppException {

		// 購入完了時以外は必要ないデータ
		lParam.remove(LogicBuyItem.DL_WARNING_MESSAGE);
		// Removing these keys before the request keeps values left by an earlier round trip on the
		// same parameter from surviving when this response leaves them out.
		lParam.remove(LogicBuyItem.DL_AGREEMENT_TITLE);
		lParam.remove(LogicBuyItem.DL_AGREEMENT_BODY);
		lParam.remove(LogicBuyItem.DL_AGREEMENT_EXPLANATION);

		TelegramBuyItem tel = getTelegram(context, lParam);
		HttpURLConnection http = telegramService.openHttpConnection(context, tel);
		InputStream is;

		is = telegramService.getHttpResponceOverConnection(context, http, tel);

		// Fetched after the response call; a non-null hash selects the path that returns the
		// response XML instead of copying parsed fields.
		String receiptHash = tel.getReceiptHash();

		// Always false here: the receipt path passes it as is, so lines are joined with no
		// separator, while the parsed path passes its negation and keeps newlines between lines.
		boolean cpAppRequestKeep = false;

		// リセプトハッシュがある場合はCPアプリ連携
		if (receiptHash != null) {
			// getXmlString closes the stream and disconnects the connection, so nothing below may
			// read is or http again.
			String xmlString = getXmlString(is, http, cpAppRequestKeep);

			// 本人認証時タグを削除してファイルに保存
			if (LogicUtil.isVerificationIdByString(xmlString)) {
				XRoot xRoot = LogicUtil.createSpecifiedIdSetting(xmlString);
				lParam.put("specified_id_flg", xRoot.specified_id_flg);
				lParam.put("item_result", xRoot.item_result);

				// A non-zero item_result ends the task early with only specified_id_flg and
				// item_result added; DL_RESULT_XML and DL_SIGNATURE are not set.
				if (xRoot.item_result != 0) {
					telegramService.trimmingAndSaveAuthTag(xmlString, context);
					return lParam;
				}
			}

			// Reached when item_result is zero or LogicUtil does not flag the response; the caller
			// gets the XML from getCpAppReturnXml plus the receipt hash.
			lParam.put(DL_RESULT_XML, telegramService.getCpAppReturnXml(xmlString, context));
			lParam.put(DL_SIGNATURE, receiptHash);

			// Only the payment parameter subclass is marked done; a plain LogicParameter returns
			// the same keys without that flag.
			if (lParam instanceof LogicPaymentBase.LogicParameterForPayment) {
				// 有料アイテムの場合
				((LogicPaymentBase.LogicParameterForPayment)lParam).setDone(true);
			}
			return lParam;
		}
		// Newlines between lines are kept on this path, so lines "<a>" and "</a>" are joined as
		// "<a>", a newline, then "</a>".
		String xmlString = getXmlString(is, http, !cpAppRequestKeep);

		XRoot xRoot =  telegramService.getXMLFromString(context, xmlString, tel);

		// 本人認証対応
		if (LogicUtil.isVerificationIdByString(xmlString)) {
			XRoot xRoot2 = LogicUtil.createSpecifiedIdSetting(xmlString);
			lParam.put("specified_id_flg", xRoot2.specified_id_flg);
			lParam.put("item_result", xRoot2.item_result);

			// Non-zero item_result returns before any purchase data is copied; unlike the receipt
			// path, no auth tag is trimmed or saved here.
			if (xRoot2.item_result != 0) {
				return lParam;
			}
		}

		// When parsing yields null, the parameter comes back with only the removed keys gone and,
		// if the verification check matched, the two verification keys.
		if (xRoot != null) {
			XPurchase purchase = xRoot.purchase;
			if (purchase != null) {
				if (purchase.mode != null) {
					lParam.put(LogicBuyItem.DL_MODE, purchase.mode);
				}
				// Transaction ID is the one field also skipped when empty; every other field below
				// is copied whenever it is non-null, even as an empty string.
				if (purchase.transaction_id != null && purchase.transaction_id.length() > 0) {
					lParam.put(LogicBuyItem.DL_TRANSACTION_ID, purchase.transaction_id);
				}
				if (purchase.warning_message != null) {
					lParam.put(LogicBuyItem.DL_WARNING_MESSAGE, purchase.warning_message);
				}

				// Contract terms
				XAgreementContents agreementContents = purchase.agreement_contents;
				if (agreementContents != null) {
					if (agreementContents.title != null) {
						lParam.put(LogicBuyItem.DL_AGREEMENT_TITLE, agreementContents.title);
					}
					if (agreementContents.explanation != null) {
						lParam.put(LogicBuyItem.DL_AGREEMENT_EXPLANATION, agreementContents.explanation);
					}
					if (agreementContents.body != null) {
						lParam.put(LogicBuyItem.DL_AGREEMENT_BODY, agreementContents.body);
					}
				}
				if (purchase.redirect_url != null) {
					// Redirect destination
					lParam.put(LogicBuyItem.DL_REDIRECT_URL, purchase.redirect_url);
				}
			}

			// Settlement information
			XPayInfo payInfo = xRoot.pay_info;
			if (payInfo != null) {
				if (payInfo.member_name != null) {
					// User name
					lParam.put(LogicBuyItem.DL_MEMBER_NAME, payInfo.member_name);
				}
				if (payInfo.service_name != null) {
					// Account
					lParam.put(LogicBuyItem.DL_SERVICE_NAME, payInfo.service_name);
				}
				if (payInfo.date != null) {
					// Crediting date
					lParam.put(LogicBuyItem.DL_DATE, payInfo.date);
				}
				if (payInfo.amount != null) {
					// Settlement prices
					lParam.put(LogicBuyItem.DL_AMOUNT, payInfo.amount);
				}
				if (payInfo.commodity != null) {
					// Charged name
					lParam.put(LogicBuyItem.DL_COMMODITY, payInfo.commodity);
				}
				if (payInfo.svc_pay_cmdty_type != null) {
					// Commodity type
					lParam.put(LogicBuyItem.DL_SVC_PAY_CMDTY_TYPE, payInfo.svc_pay_cmdty_type);
				}
				if (payInfo.card_brand != null) {
					// Credit card
					lParam.put(LogicBuyItem.DL_CARD_BRAND, payInfo.card_brand);
				}
				if (payInfo.card_no != null) {
					// Credit card number
					lParam.put(LogicBuyItem.DL_CARD_NO, payInfo.card_no);
				}
				if (payInfo.card_eff_timit != null) {
					// Credit card expiration date
					lParam.put(LogicBuyItem.DL_CARD_EFF_TIMIT, payInfo.card_eff_timit);
				}
				if (payInfo.card_regist_kbn != null) {
					// Card registration period
					lParam.put(LogicBuyItem.DL_CARD_REGIST_KBN, payInfo.card_regist_kbn);
				}
			}

			// User info
			XAuoneInfo auoneInfo = xRoot.auone_info;
			if (auoneInfo != null) {
				if (auoneInfo.nick_name != null) {
					// Nickname
					lParam.put(LogicBuyItem.DL_NICK_NAME, auoneInfo.nick_name);
				}
				if (auoneInfo.sex != null) {
					// sex
					lParam.put(LogicBuyItem.DL_SEX, auoneInfo.sex);
				}
				if (auoneInfo.birthday != null) {
					// Birthday
					lParam.put(LogicBuyItem.DL_BIRTHDAY, auoneInfo.birthday);
				}
				if (auoneInfo.mp_family_name != null) {
					// Family name (full-width)
					lParam.put(LogicBuyItem.DL_MP_FAMILY_NAME, auoneInfo.mp_family_name);
				}
				if (auoneInfo.mp_first_name != null) {
					// first name (full-width)
					lParam.put(LogicBuyItem.DL_MP_FIRST_NAME, auoneInfo.mp_first_name);
				}
				if (auoneInfo.mp_family_name_kana != null) {
					// Family name (half-width kana)
					lParam.put(LogicBuyItem.DL_MP_FAMILY_NAME_KANA, auoneInfo.mp_family_name_kana);
				}
				if (auoneInfo.mp_first_name_kana != null) {
					// First name (half-width kana)
					lParam.put(LogicBuyItem.DL_MP_FIRST_NAME_KANA, auoneInfo.mp_first_name_kana);
				}
				if (auoneInfo.mp_zip != null) {
					// Zip code
					lParam.put(LogicBuyItem.DL_MP_ZIP, auoneInfo.mp_zip);
				}
				if (auoneInfo.mp_addr != null) {
					// Address
					lParam.put(LogicBuyItem.DL_MP_ADDR, auoneInfo.mp_addr);
				}
				if (auoneInfo.mp_tel != null) {
					// Phone number
					lParam.put(LogicBuyItem.DL_MP_TEL, auoneInfo.mp_tel);
				}
				if (auoneInfo.conadr_email_addr != null) {
					// Mail Address
					lParam.put(LogicBuyItem.DL_CONADR_EMAIL_ADDR, auoneInfo.conadr_email_addr);
				}
				if (auoneInfo.conadr_email_addr_re != null) {
					lParam.put(LogicBuyItem.DL_CONADR_EMAIL_ADDR_RE, auoneInfo.conadr_email_addr_re);
				}
				if (auoneInfo.sec_question != null) {
					// Secret question
					lParam.put(LogicBuyItem.DL_SEC_QUESTION, auoneInfo.sec_question);
				}
				if (auoneInfo.sec_question_list != null) {
					// Secret question list
					lParam.put(LogicBuyItem.DL_SEC_QUESTION_LIST, auoneInfo.sec_question_list);
				}
				if (auoneInfo.question_regist_kbn != null) {
					// Secret question registration period
					lParam.put(LogicBuyItem.DL_QUESTION_REGIST_KBN, auoneInfo.question_regist_kbn);
				}
			}

			// These flags sit directly on XRoot rather than inside one of the nested blocks copied
			// above.
			if (xRoot.pay_over_flg != null) {
				// Unregistered two months settlement month
				lParam.put(DL_PAY_OVER_FLG, xRoot.pay_over_flg);
			}

			if (xRoot.auoneid_client != null) {
				// External browser transition flag
				lParam.put(DL_AUONEID_CLIENT, xRoot.auoneid_client);
			}

			// Webmoney
			XWebmoneyInfo webmoneyInfo = xRoot.webmoney_info;
			if (webmoneyInfo != null) {
				if (webmoneyInfo.webmoney_url != null) {
					lParam.put(LogicBuyItem.DL_WEBMONEY_URL, webmoneyInfo.webmoney_url);
				}
				if (webmoneyInfo.access_id != null) {
					lParam.put(LogicBuyItem.DL_ACCESS_ID, webmoneyInfo.access_id);
				}
			}

			XResult xResult = xRoot.result;
			if (xResult != null) {
				// Messages are concatenated in list order with nothing in between, e.g. "A" and
				// "B" give "AB"; an empty list stores an empty string.
				if (xResult.messages != null) {
					List<String> messages = xResult.messages.messages;
					StringBuilder sb = new StringBuilder();
					for (String str : messages) {
						sb.append(str);
					}
					lParam.put(LogicBuyItem.DL_MESSAGE, sb.toString());
				}
			}

			if (xRoot.password_info != null) {
				// Stored under LogicCancelContBu's constant, whose string is "password_info", so
				// both classes use the same map key.
				lParam.put(LogicCancelContBu.KEY_BU_PASSWORD_INFO, xRoot.password_info);
			}

		}

		return lParam;
	}

	@Override
	protected void onPostExecuteLogic(LogicParameter lParam) throws AppException {

		// Whatever doInBackgroundLogic returned, including the early returns after the
		// verification check, is forwarded to callTaskEnd as is.
		callTaskEnd(lParam);
	}

	/**
	 * Nothing is shown before the request; unlike LogicCancelContBu, this task opens and closes no
	 * progress dialog.
	 */
	@Override
	protected void onPreExecuteLogic() {
	}

	@Override
	protected void onCancelledLogic() {
	}

	/**
	 * IntputStreamをXMLテキストに変換して返す
	 *
	 * @param is  入力ストリーム
	 * @param http HttpURLConnection
	 * @param br   改行あり
	 * @return XMLテキスト
	 * @throws AppException エラーが発生しました
	 */
	static String getXmlString(InputStream is, HttpURLConnection http, boolean br) throws AppException {
		// Reads the stream as UTF-8 line by line, then closes reader, stream and connection in the
		// finally block in that order, whether or not reading succeeded.
		BufferedReader reader = null;
		String result = null;
		try {
			reader = new BufferedReader(new InputStreamReader(is, Xml.Encoding.UTF_8.name()));
			StringBuffer sb = new StringBuffer();
			String line;
			// Suppresses the separator before the first line: with br true, lines "a", "b", "c"
			// give "a\nb\nc", and with br false they give "abc"; readLine drops the original line
			// endings either way.
			boolean firstLooping = true;
			while ((line = reader.readLine()) != null) {
				if (!br) {
					sb.append(line);
				} else {
					if (!firstLooping) {
						sb.append("\n");
					} else {
						firstLooping = false;
					}
					sb.append(line);
				}
			}
			// An empty stream gives an empty string; null is returned only when an encoding or IO
			// exception skipped this assignment.
			result = sb.toString();
		} catch (UnsupportedEncodingException e) {
			// ここでは無視 ライブラリ等で対応
		} catch (IOException e) {
			// ここでは無視 ライブラリ等で対応
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
				if (is != null) {
					is.close();
				}
				// The connection is disconnected here, so callers must not use http after this
				// method returns.
				if (http != null) {
					http.disconnect();
				}
			} catch (IOException e) {
				// ここでは無視 ライブラリ等で対応
			}
		}
		return result;
	}

}
