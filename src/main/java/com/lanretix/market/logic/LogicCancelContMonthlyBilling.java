/*
 * Maps a cancel-monthly-billing response onto a LogicParameterForPayment and prepares the request
 * that sends it. onParse copies values from the parsed XRoot into the result map under the KEY_
 * and DL_ constants, adding an entry only where the element is present, and marks the result done
 * when the billing value is "9". onPreConnection removes the billing and agreement entries from
 * the parameter map and builds a TelegramCancelContMonthlyBilling from what remains. The constants
 * are the shared key vocabulary between the two methods and any caller reading the map.
 */
package com.lanretix.market.logic;

import android.content.Context;

import com.lanretix.market.logic.telegram.TelegramBase;
import com.lanretix.market.logic.telegram.TelegramCancelContMonthlyBilling;
import com.lanretix.market.xml.XRoot;

import java.util.List;

public class LogicCancelContMonthlyBilling extends LogicPaymentBase{
    
    /**
     * The values of these keys equal the response element names, and onPreConnection does not
     * remove mode, transaction_id or warning_message.
     */
    public static final String KEY_MODE = "mode";
    public static final String KEY_TRANSACTION_ID = "transaction_id";
    public static final String KEY_AGREEMENT_TITLE = "agreement_title";
    public static final String KEY_AGREEMENT_BODY = "agreement_body";
    public static final String KEY_AGREEMENT_EXPLANATION = "agreement_explanation";
    /**
     * Unlike the other keys, these three use their own constant names as values; together with the
     * three agreement keys they are exactly the entries that onPreConnection removes.
     */
    public static final String KEY_BILLING = "KEY_BILLING";
    public static final String KEY_PRICE = "KEY_PRICE";
    public static final String KEY_FIRST_ACCOUNT = "KEY_FIRST_ACCOUNT";
    public static final String KEY_WARNING_MESSAGE = "warning_message";
    /**
     * The DL_ keys mirror the element names of the detail blocks that onParse reads; each is
     * written with put only when its source value is non-null.
     */
    public static final String DL_MEMBER_NAME = "member_name";
    public static final String DL_SERVICE_NAME = "service_name";
    public static final String DL_SEX = "sex";
    public static final String DL_AUONEID_CLIENT = "auoneid_client";
    public static final String DL_CARD_EFF_TIMIT = "card_eff_timit";
    public static final String DL_CARD_BRAND = "card_brand";
    public static final String DL_CARD_NO = "card_no";
    public static final String DL_AMOUNT = "amount";
    public static final String DL_MP_TEL = "mp_tel";
    public static final String DL_MP_FIRST_NAME = "mp_first_name";
    public static final String DL_MP_FAMILY_NAME = "mp_family_name";
    public static final String DL_MP_ZIP = "mp_zip";
    public static final String DL_BIRTHDAY = "birthday";
    public static final String DL_DATE = "date";
    public static final String DL_MESSAGE = "message";
    public static final String DL_MP_FAMILY_NAME_KANA = "mp_family_name_kana";
    public static final String DL_MP_FIRST_NAME_KANA = "mp_first_name_kana";
    public static final String DL_PASSWORD_INFO = "password_info";
    public static final String DL_CONADR_EMAIL_ADDR_RE = "conadr_email_addr_re";
    public static final String DL_CONADR_EMAIL_ADDR = "conadr_email_addr";
    public static final String DL_SVC_PAY_CMDTY_TYPE = "svc_pay_cmdty_type";
    public static final String DL_COMMODITY = "commodity";
    public static final String DL_SEC_QUESTION_LIST = "sec_question_list";
    public static final String DL_SEC_QUESTION = "sec_question";
    public static final String DL_CARD_REGIST_KBN = "card_regist_kbn";
    public static final String DL_QUESTION_REGIST_KBN = "question_regist_kbn";
    public static final String DL_PAY_OVER_FLG = "pay_over_flg";
    public static final String DL_NICK_NAME = "nick_name";
    public static final String DL_MP_ADDR = "mp_addr";
    public static final String DL_WEBMONEY_URL = "webmoney_url";
    public static final String DL_ACCESS_ID = "access_id";


    /**
     * Fills the given result and returns that same object. It reads monthly_billing and purchase
     * first, then the detail blocks, the top-level flags, the joined messages and the password
     * info. The done check runs last and looks only at monthly_billing.
     */
    @Override
    protected LogicParameterForPayment onParse(XRoot xml, LogicParameterForPayment result) {
        
        /*
         * monthly_billingのパース
         */
        if (xml.monthly_billing != null) {
            // The monthly_billing and purchase values go through safePut with no per-field null
            // check, unlike the blocks further down, which test each field before calling put.
            result.safePut(KEY_BILLING, xml.monthly_billing.billing);
            result.safePut(KEY_PRICE, xml.monthly_billing.price);
            result.safePut(KEY_FIRST_ACCOUNT, xml.monthly_billing.first_account);
        }
        
        /*
         * purchaseのパース
         */
        if (xml.purchase != null) {
            result.safePut(KEY_MODE, xml.purchase.mode);
            result.safePut(KEY_TRANSACTION_ID, xml.purchase.transaction_id);
            // Agreement text is optional; without agreement_contents none of the three agreement
            // keys is written here.
            if (xml.purchase.agreement_contents != null) {
                result.safePut(KEY_AGREEMENT_TITLE, xml.purchase.agreement_contents.title);
                result.safePut(KEY_AGREEMENT_BODY,  xml.purchase.agreement_contents.body);
                result.safePut(KEY_AGREEMENT_EXPLANATION,  xml.purchase.agreement_contents.explanation);
            }
            // The warning is stored only when the server sends one.
            if (xml.purchase.warning_message != null) {
                result.safePut(KEY_WARNING_MESSAGE,  xml.purchase.warning_message);
            }
            
        }
        /*
         * 利用明細関連パース
         */
        if (xml.pay_info != null) {
            
            // Each field is copied only when non-null, so a missing element leaves no DL_ entry
            // rather than a null value; the same pattern repeats for every field below.
            if (xml.pay_info.member_name != null) {
                result.put(DL_MEMBER_NAME, xml.pay_info.member_name);
            }
            if (xml.pay_info.service_name != null) {
                result.put(DL_SERVICE_NAME, xml.pay_info.service_name);
            }
            if (xml.pay_info.date != null) {
                result.put(DL_DATE, xml.pay_info.date);
            }
            if (xml.pay_info.amount != null) {
                result.put(DL_AMOUNT, xml.pay_info.amount);
            }
            if (xml.pay_info.commodity != null) {
                result.put(DL_COMMODITY, xml.pay_info.commodity);
            }
            if (xml.pay_info.svc_pay_cmdty_type != null) {
                result.put(DL_SVC_PAY_CMDTY_TYPE, xml.pay_info.svc_pay_cmdty_type);
            }
            if (xml.pay_info.card_brand != null) {
                result.put(DL_CARD_BRAND, xml.pay_info.card_brand);
            }
            if (xml.pay_info.card_no != null) {
                result.put(DL_CARD_NO, xml.pay_info.card_no);
            }
            if (xml.pay_info.card_eff_timit != null) {
                result.put(DL_CARD_EFF_TIMIT, xml.pay_info.card_eff_timit);
            }
            if (xml.pay_info.card_regist_kbn != null) {
                result.put(DL_CARD_REGIST_KBN, xml.pay_info.card_regist_kbn);
            }
        }
        
        /*
         * Auoneid情報関連パース
         */
        if (xml.auone_info != null) {
            if (xml.auone_info.nick_name != null) {
                result.put(DL_NICK_NAME, xml.auone_info.nick_name);
            }
            if (xml.auone_info.sex != null) {
                result.put(DL_SEX, xml.auone_info.sex);
            }
            if (xml.auone_info.birthday != null) {
                result.put(DL_BIRTHDAY, xml.auone_info.birthday);
            }
            if (xml.auone_info.mp_family_name != null) {
                result.put(DL_MP_FAMILY_NAME, xml.auone_info.mp_family_name);
            }
            if (xml.auone_info.mp_first_name != null) {
                result.put(DL_MP_FIRST_NAME, xml.auone_info.mp_first_name);
            }
            if (xml.auone_info.mp_family_name_kana != null) {
                result.put(DL_MP_FAMILY_NAME_KANA, xml.auone_info.mp_family_name_kana);
            }
            if (xml.auone_info.mp_first_name_kana != null) {
                result.put(DL_MP_FIRST_NAME_KANA, xml.auone_info.mp_first_name_kana);
            }
            
            if (xml.auone_info.mp_zip != null) {
                result.put(DL_MP_ZIP, xml.auone_info.mp_zip);
            }
            if (xml.auone_info.mp_addr != null) {
                result.put(DL_MP_ADDR, xml.auone_info.mp_addr);
            }
            if (xml.auone_info.mp_tel != null) {
                result.put(DL_MP_TEL, xml.auone_info.mp_tel);
            }
            if (xml.auone_info.conadr_email_addr != null) {
                result.put(DL_CONADR_EMAIL_ADDR, xml.auone_info.conadr_email_addr);
            }
            if (xml.auone_info.conadr_email_addr_re != null) {
                result.put(DL_CONADR_EMAIL_ADDR_RE, xml.auone_info.conadr_email_addr_re);
            }
            if (xml.auone_info.sec_question != null) {
                result.put(DL_SEC_QUESTION, xml.auone_info.sec_question);
            }
            if (xml.auone_info.sec_question_list != null) {
                result.put(DL_SEC_QUESTION_LIST, xml.auone_info.sec_question_list);
            }
            if (xml.auone_info.question_regist_kbn != null) {
                result.put(DL_QUESTION_REGIST_KBN, xml.auone_info.question_regist_kbn);
            }
        }
        // These two flags sit at the top level of the response, outside any block, so they are
        // checked directly on xml.
        if (xml.pay_over_flg != null) {
            result.put(DL_PAY_OVER_FLG, xml.pay_over_flg);
        }
        if (xml.auoneid_client != null) {
            result.put(DL_AUONEID_CLIENT, xml.auoneid_client);
        }
        // An entry is added only when both the block and that particular field are present.
        if (xml.webmoney_info != null) {
            if (xml.webmoney_info.webmoney_url != null) {
                result.put(DL_WEBMONEY_URL, xml.webmoney_info.webmoney_url);
            }
            if (xml.webmoney_info.access_id != null) {
                result.put(DL_ACCESS_ID, xml.webmoney_info.access_id);
            }
        }
        // Both result and its messages wrapper must exist before the list is read.
        if (xml.result != null && xml.result.messages != null) {
            List<String> messageList = xml.result.messages.messages;
            StringBuilder message = new StringBuilder();
            // Messages are appended with no separator: a list of "A" and "B" yields "AB", and an
            // empty list yields an empty string that is still stored under DL_MESSAGE.
            for (String mess : messageList) {
                message.append(mess);
            }
            result.put(DL_MESSAGE , message.toString());
        }
        if (xml.password_info != null) {
            result.put(DL_PASSWORD_INFO, xml.password_info);
        }
        
        // "9".equals keeps a null billing value from failing. Any other value leaves the done flag
        // as it was, because setDone is never called with false here.
        if (xml.monthly_billing != null && "9".equals(xml.monthly_billing.billing)) {
            result.setDone(true);
        }
        return result;
    }
    @Override
    protected TelegramBase onPreConnection(Context context, LogicParameterForPayment param) {
        
        // Removes the billing and agreement entries before the request is built, so
        // TelegramCancelContMonthlyBilling receives the map without them. Mode, transaction_id,
        // the warning and every DL_ entry stay in place.
        param.remove(KEY_AGREEMENT_TITLE);
        param.remove(KEY_AGREEMENT_BODY);
        param.remove(KEY_AGREEMENT_EXPLANATION);
        param.remove(KEY_BILLING);
        param.remove(KEY_PRICE);
        param.remove(KEY_FIRST_ACCOUNT);
        return new TelegramCancelContMonthlyBilling(context, param);
    }
}
