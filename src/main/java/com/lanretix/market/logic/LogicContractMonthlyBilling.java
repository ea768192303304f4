/*
 * Handles a monthly billing contract request. onPreConnection clears earlier result keys from the
 * parameter and builds the request telegram from it, and onParse copies fields of the parsed XML
 * response into the result parameter. The KEY_ and DL_ constants below are the map keys these two
 * methods share with whatever reads the result. onParse reads each response section on its own, so
 * any mix of sections may be present. A missing section or a null field writes nothing under its
 * keys.
 */
package com.lanretix.market.logic;

import android.content.Context;

import com.lanretix.market.logic.telegram.TelegramBase;
import com.lanretix.market.logic.telegram.TelegramContractMonthlyBilling;
import com.lanretix.market.xml.XAuoneInfo;
import com.lanretix.market.xml.XPayInfo;
import com.lanretix.market.xml.XPurchase;
import com.lanretix.market.xml.XResult;
import com.lanretix.market.xml.XRoot;
import com.lanretix.market.xml.XWebmoneyInfo;

import java.util.List;

/**
 * 月額課金ロジック.
 * 
 */
public class LogicContractMonthlyBilling extends LogicPaymentBase {

	/**
	 * Keys for values taken from the monthly billing and purchase sections. onPreConnection clears
	 * the billing, price, first-account, done and agreement keys, but not KEY_MODE or
	 * KEY_TRANSACTION_ID.
	 */
	public static final String KEY_BILLING = "KEY_BILLING";
	public static final String KEY_PRICE = "KEY_PRICE";
	public static final String KEY_FIRST_ACCOUNT = "KEY_FIRST_ACCOUNT";
	public static final String KEY_DONE = "KEY_DONE";
	public static final String KEY_MODE = "mode";
	public static final String KEY_TRANSACTION_ID = "transaction_id";
	public static final String KEY_AGREEMENT_TITLE = "agreement_title";
	public static final String KEY_AGREEMENT_BODY = "agreement_body";
	public static final String KEY_AGREEMENT_EXPLANATION = "agreement_explanation";
	
	/**
	 * Keys for pay, member, flag, web payment and message values. onParse writes each one only
	 * when the matching response value is non-null.
	 */
	public static final String DL_MEMBER_NAME = "member_name";
	public static final String DL_SERVICE_NAME = "service_name";
	public static final String DL_DATE = "date";
	public static final String DL_AMOUNT = "amount";
	public static final String DL_COMMODITY = "commodity";
	public static final String DL_SVC_PAY_CMDTY_TYPE = "svc_pay_cmdty_type";
	public static final String DL_CARD_BRAND = "card_brand";
	public static final String DL_CARD_NO = "card_no";
	public static final String DL_CARD_EFF_TIMIT = "card_eff_timit";
	public static final String DL_CARD_REGIST_KBN = "card_regist_kbn";
	public static final String DL_NICK_NAME = "nick_name";
	public static final String DL_SEX = "sex";
	public static final String DL_BIRTHDAY = "birthday";
	public static final String DL_MP_FAMILY_NAME = "mp_family_name";
	public static final String DL_MP_FIRST_NAME = "mp_first_name";
	public static final String DL_MP_FAMILY_NAME_KANA = "mp_family_name_kana";
	public static final String DL_MP_FIRST_NAME_KANA = "mp_first_name_kana";
	public static final String DL_MP_ZIP = "mp_zip";
	public static final String DL_MP_ADDR = "mp_addr";
	public static final String DL_MP_TEL = "mp_tel";
	public static final String DL_CONADR_EMAIL_ADDR = "conadr_email_addr";
	public static final String DL_CONADR_EMAIL_ADDR_RE = "conadr_email_addr_re";
	public static final String DL_SEC_QUESTION = "sec_question";
	public static final String DL_SEC_QUESTION_LIST = "sec_question_list";
	public static final String DL_QUESTION_REGIST_KBN = "question_regist_kbn";
	public static final String DL_PAY_OVER_FLG ="pay_over_flg";
	public static final String DL_AUONEID_CLIENT ="auoneid_client";
	public static final String DL_WEBMONEY_URL = "webmoney_url";
	public static final String DL_ACCESS_ID = "access_id";
	public static final String DL_MESSAGE = "message";


	@Override
	protected TelegramBase onPreConnection(Context context, LogicParameterForPayment parameter){
		// The agreement and billing keys are removed before the parameter goes to the telegram, so
		// the request built from it never carries values that onParse stores under these same
		// keys.
		parameter.remove(KEY_AGREEMENT_TITLE);
		parameter.remove(KEY_AGREEMENT_BODY);
		parameter.remove(KEY_AGREEMENT_EXPLANATION);
		
		parameter.remove(KEY_BILLING);
		parameter.remove(KEY_PRICE);
		parameter.remove(KEY_FIRST_ACCOUNT);
		parameter.remove(KEY_DONE);
		return new TelegramContractMonthlyBilling(context, parameter);
	}
	
	@Override
	protected LogicParameterForPayment onParse(XRoot xml,
			LogicParameterForPayment result) {

		// The three billing keys are written only when the response has a monthly_billing section.
		if(xml.monthly_billing != null){
			
			result.safePut(KEY_BILLING, xml.monthly_billing.billing);
			result.safePut(KEY_PRICE, xml.monthly_billing.price);
			result.safePut(KEY_FIRST_ACCOUNT, xml.monthly_billing.first_account);
		}
		
		XPurchase purchase = xml.purchase;
		if(purchase!=null){
			result.safePut(KEY_MODE, purchase.mode);
			result.safePut(KEY_TRANSACTION_ID, purchase.transaction_id);
			// Agreement text is read only when the purchase carries agreement_contents. Mode and
			// transaction id are stored in either case.
			if (purchase.agreement_contents != null) {
				result.safePut(KEY_AGREEMENT_TITLE, purchase.agreement_contents.title);
				result.safePut(KEY_AGREEMENT_BODY, purchase.agreement_contents.body);
				result.safePut(KEY_AGREEMENT_EXPLANATION, purchase.agreement_contents.explanation);
			}
		}
		
		XPayInfo pay_info = xml.pay_info;
		// Each pay_info field is copied only when it is non-null. A field the response omits
		// leaves its DL_ key unwritten rather than mapping it to null.
		if(pay_info != null){
			if(pay_info.member_name != null){
				result.put(DL_MEMBER_NAME, pay_info.member_name);
			}
			if(pay_info.service_name != null){
				result.put(DL_SERVICE_NAME, pay_info.service_name);
			}
			if(pay_info.date != null){
				result.put(DL_DATE, pay_info.date);
			}
			if(pay_info.amount != null){
				result.put(DL_AMOUNT, pay_info.amount);
			}
			if(pay_info.commodity != null){
				result.put(DL_COMMODITY, pay_info.commodity);
			}
			if(pay_info.svc_pay_cmdty_type != null){
				result.put(DL_SVC_PAY_CMDTY_TYPE, pay_info.svc_pay_cmdty_type);
			}
			if(pay_info.card_brand != null){
				result.put(DL_CARD_BRAND, pay_info.card_brand);
			}
			if(pay_info.card_no != null){
				result.put(DL_CARD_NO, pay_info.card_no);
			}
			if(pay_info.card_eff_timit != null){
				result.put(DL_CARD_EFF_TIMIT, pay_info.card_eff_timit);
			}
			if(pay_info.card_regist_kbn != null){
				result.put(DL_CARD_REGIST_KBN, pay_info.card_regist_kbn);
			}
		}
		
		// The same per-field null check applies to auone_info: each absent field is skipped on its
		// own.
		XAuoneInfo auone_info = xml.auone_info;
		if(auone_info != null){
			if(auone_info.nick_name != null){
				result.put(DL_NICK_NAME, auone_info.nick_name);
			}
			if(auone_info.sex != null){
				result.put(DL_SEX, auone_info.sex);
			}
			if(auone_info.birthday != null){
				result.put(DL_BIRTHDAY, auone_info.birthday);
			}
			if(auone_info.mp_family_name != null){
				result.put(DL_MP_FAMILY_NAME, auone_info.mp_family_name);
			}
			if(auone_info.mp_first_name != null){
				result.put(DL_MP_FIRST_NAME, auone_info.mp_first_name);
			}
			if(auone_info.mp_family_name_kana != null){
				result.put(DL_MP_FAMILY_NAME_KANA, auone_info.mp_family_name_kana);
			}
			if(auone_info.mp_first_name_kana != null){
				result.put(DL_MP_FIRST_NAME_KANA, auone_info.mp_first_name_kana);
			}
			if(auone_info.mp_zip != null){
				result.put(DL_MP_ZIP, auone_info.mp_zip);
			}
			if(auone_info.mp_addr != null){
				result.put(DL_MP_ADDR, auone_info.mp_addr);
			}
			if(auone_info.mp_tel != null){
				result.put(DL_MP_TEL, auone_info.mp_tel);
			}
			if(auone_info.conadr_email_addr != null){
				result.put(DL_CONADR_EMAIL_ADDR, auone_info.conadr_email_addr);
			}
			if(auone_info.conadr_email_addr_re != null){
				result.put(DL_CONADR_EMAIL_ADDR_RE, auone_info.conadr_email_addr_re);
			}
			if(auone_info.sec_question != null){
				result.put(DL_SEC_QUESTION, auone_info.sec_question);
			}
			if(auone_info.sec_question_list != null){
				result.put(DL_SEC_QUESTION_LIST, auone_info.sec_question_list);
			}
			if(auone_info.question_regist_kbn != null){
				result.put(DL_QUESTION_REGIST_KBN, auone_info.question_regist_kbn);
			}
		}
		

		// These two flags sit at the top level of the response, outside any section.
		if (xml.pay_over_flg != null) {
			result.put(DL_PAY_OVER_FLG, xml.pay_over_flg);
		}
		if (xml.auoneid_client != null) {
			result.put(DL_AUONEID_CLIENT, xml.auoneid_client);
		}

		// The URL and access id are copied independently, so one can be present without the other.
		XWebmoneyInfo webmoney_info = xml.webmoney_info;
		if(webmoney_info != null) {
			if(webmoney_info.webmoney_url != null){
				result.put(DL_WEBMONEY_URL, webmoney_info.webmoney_url);
			}
			if(webmoney_info.access_id != null){
				result.put(DL_ACCESS_ID, webmoney_info.access_id);
			}
		}
		
		XResult xResult = xml.result;
		// Messages are read only when both the result and its messages element exist.
		if (xResult != null && xResult.messages != null) {

			List<String> messages = xResult.messages.messages;
			StringBuilder builder = new StringBuilder();
			// Messages are joined with no separator. For example, "Card declined." and "Retry."
			// become "Card declined.Retry.", and an empty list stores an empty string.
			for (String str : messages) {
				builder.append(str);
			}
			result.put(DL_MESSAGE, builder.toString());
		}
		
		
		// The result instance passed in is returned after being filled.
		return result;
	}
}
