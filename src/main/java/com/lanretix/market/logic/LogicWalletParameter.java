/*
 * Collects payment, wallet and account-registration request fields in the key-value store
 * inherited from LogicParameter, and each setter writes one fixed wire key. Most setters pass
 * their argument to put unchanged, including null. The setters for application id, mode,
 * transaction id and provide target remove their key when given null. The setters for process day,
 * process time and result code remove their key when given null or an empty string. An instance is
 * a LogicParameter, so it can be passed wherever the telegram constructors in this document expect
 * one.
 */
package com.lanretix.market.logic;

import android.text.TextUtils;

/**
 *  決済・ウォレット関連のAPI送信用のパラメータ
 */
public class LogicWalletParameter extends LogicParameter {

    /** 支払い */
    public static final String PARAM_PAY_MNT = "pay_mnt";
    /**
     * Stores the amount under "pay_mnt" with no null check, unlike setApplicationId, so a null
     * argument goes straight to put rather than clearing the key.
     */
    public void setPayment(String payment){
        put(PARAM_PAY_MNT, payment);
    }

    /** ニックネーム */
    public static final String PARAM_NICK_NAME = "nick_name";
    public void setNickName(String nickname){
        put(PARAM_NICK_NAME, nickname);
    }

    /** 性別 */
    public static final String PARAM_SEX = "sex";
    public void setSex(String sex){
        put(PARAM_SEX, sex);
    }

    /** 生年月日 */
    public static final String PARAM_BIRTHDAY = "birthday";
    public void setBirthday(String birthday){
        put(PARAM_BIRTHDAY, birthday);
    }

    /** 姓 */
    public static final String PARAM_MP_FAMILY_NAME = "mp_family_name";
    public void setFamilyName(String familyName){
        put(PARAM_MP_FAMILY_NAME, familyName);
    }

    /** 名 */
    public static final String PARAM_MP_FIRST_NAME = "mp_first_name";
    public void setFirstName(String firstName){
        put(PARAM_MP_FIRST_NAME, firstName);
    }

    /** 姓カナ */
    public static final String PARAM_MP_FAMILY_NAME_KANA = "mp_family_name_kana";
    public void setFamilyNameKana(String familyNameKana){
        put(PARAM_MP_FAMILY_NAME_KANA, familyNameKana);
    }

    /** 名カナ */
    public static final String PARAM_MP_FIRST_NAME_KANA = "mp_first_name_kana";
    public void setFirstNameKana(String firstNameKana){
        put(PARAM_MP_FIRST_NAME_KANA, firstNameKana);
    }

    /** 郵便番号 */
    public static final String PARAM_MP_ZIP = "mp_zip";
    public void setMpZip(String mpZip){
        put(PARAM_MP_ZIP, mpZip);
    }

    /** 住所 */
    public static final String PARAM_MP_ADDR = "mp_addr";
    public void setMpAddr(String mpAddr){
        put(PARAM_MP_ADDR, mpAddr);
    }

    /** 電話番号 */
    public static final String PARAM_MP_TEL = "mp_tel";
    public void setMpTel(String mpTel){
        put(PARAM_MP_TEL, mpTel);
    }

    /** 連絡用e-mail */
    public static final String PARAM_CONADR_EMAIL_ADDR = "conadr_email_addr";
    public void setConadrEmailAddr(String conadrEmailAddr){
        put(PARAM_CONADR_EMAIL_ADDR, conadrEmailAddr);
    }

    /** 連絡用e-mail再入力 */
    public static final String PARAM_CONADR_EMAIL_ADDR_RE = "conadr_email_addr_re";
    public void setConadrEmailAddrRe(String conadrEmailAddrRe){
        put(PARAM_CONADR_EMAIL_ADDR_RE, conadrEmailAddrRe);
    }

    /** 秘密の質問 */
    public static final String PARAM_SEC_QUESTION = "sec_question";
    /**
     * The argument is stored under "sec_question" exactly as given.
     */
    public void setSecQuestion(String seqQuestion){
        put(PARAM_SEC_QUESTION, seqQuestion);
    }

    /** 秘密の答え */
    public static final String PARAM_SEC_ANSWER = "sec_answer";
    /**
     * The method name uses "Seq", but the value is stored under the same "sec_answer" key as
     * PARAM_SEC_ANSWER.
     */
    public void setSeqAnswer(String seqAnswer){
        put(PARAM_SEC_ANSWER, seqAnswer);
    }

    /** カード登録区分 */
    public static final String PARAM_CARD_REGIST_KBN = "card_regist_kbn";
    public void setCardRegistKbn(String cardRegistKbn){
        put(PARAM_CARD_REGIST_KBN, cardRegistKbn);
    }

    /** セキュリティコード */
    public static final String PARAM_SECURITY_CODE = "security_code";
    public void setSecurityCode(String securityCode){
        put(PARAM_SECURITY_CODE, securityCode);
    }

    /** カード番号 */
    public static final String PARAM_CARD_CARD_NO = "card_card_no";
    /**
     * The card number, security code and expiry month and year are separate string entries, and
     * nothing here checks their format or that they belong together.
     */
    public void setCardCardNo(String cardCardNo){
        put(PARAM_CARD_CARD_NO, cardCardNo);
    }

    /** 有効期限(月) */
    public static final String PARAM_EFF_TIM_LIMIT_MONTH = "eff_tim_limit_month";
    public void setEffTimLimitMonth(String effTimLimitMonth){
        put(PARAM_EFF_TIM_LIMIT_MONTH, effTimLimitMonth);
    }

    /** 有効期限(年) */
    public static final String PARAM_EFF_TIM_LIMIT_YEAR = "eff_tim_limit_year";
    public void setEffTimLimitYear(String effTimLimitYear){
        put(PARAM_EFF_TIM_LIMIT_YEAR, effTimLimitYear);
    }

    /** カード登録済の登録番号 */
    public static final String PARAM_PAY_INFO_NO = "pay_info_no";
    public void setPayInfoNo(String payInfoNo){
        put(PARAM_PAY_INFO_NO, payInfoNo);
    }

    /** mail address */
    public static final String PARAM_AUONEID_CLIENT = "auoneid_client";
    /**
     * Whatever is passed is stored under "auoneid_client", the key that PARAM_AUONEID_CLIENT
     * defines.
     */
    public void setAliasAuOneId(String aliasAuOneId){
        put(PARAM_AUONEID_CLIENT, aliasAuOneId);
    }

    /** AuOne PW */
    public static final String PARAM_AUONEID_PW = "auoneid_pw";
    public void setAuOnePw(String auOnePw){
        put(PARAM_AUONEID_PW, auOnePw);
    }

    /** アプリケーションID */
    public static final String PARAM_APPLICATION_ID = "application_id";
    public void setApplicationId(String id){
        // A null id removes the key, so an instance that is reused does not keep a stale id. An
        // empty string is not null, so it is still put as a value.
        if(id == null) remove(PARAM_APPLICATION_ID);
        else put(PARAM_APPLICATION_ID,id);
    }

    /** 作動モード */
    public static final String PARAM_MODE = "mode";
    public void setMode(String mode){
        // Uses the same null-removes rule as setApplicationId: setMode(null) clears "mode" and any
        // other string, even "", replaces it.
        if(mode == null) remove(PARAM_MODE);
        else put(PARAM_MODE, mode);
    }

    /** 購入申し込みID */
    public static final String PARAM_TRANSACTION_ID = "transaction_id";
    public void setTransactionId(String id){
        // A null transaction id clears "transaction_id" rather than storing null.
        if(id == null) remove(PARAM_TRANSACTION_ID);
        else put(PARAM_TRANSACTION_ID,id);
    }

    /** 戻り先URL */
    public static final String PARAM_REFERER = "referer";
    public void setReferer(String referer){
        // Unlike the setters just above, null is not turned into a removal here.
        put(PARAM_REFERER,referer);
    }

    /** 提供対象。null の場合は削除する */
    public static final String PARAM_PROVIDE_TARGET = "provide_target";
    public void setProvideTarget(String provideTarget){
        // A null value removes "provide_target", so an earlier value is not sent again.
        if(provideTarget == null) remove(PARAM_PROVIDE_TARGET);
        else put(PARAM_PROVIDE_TARGET, provideTarget);
    }

    public static final String PARAM_PACKAGE_NAME = "package_name";
    /**
     * Puts the value as given, with no null handling, as setPacId does below.
     */
    public void setPackageName(String packageName){put(PARAM_PACKAGE_NAME,packageName);}

    public static final String PARAM_PAC_ID = "pac_id";
    public void setPacId(String pacId){ put(PARAM_PAC_ID,pacId); }


    //-----共通パラメータ--------------------------------------------------------
    public static final String PARAM_PROCESS_DAY   = "processDay";
    public void setProcessDay(String processDay)
    {
        // TextUtils.isEmpty is true for both null and "", so setProcessDay("") removes
        // "processDay", while any non-empty string is stored unchanged.
        if(!TextUtils.isEmpty(processDay)) put(PARAM_PROCESS_DAY, processDay);
        else remove(PARAM_PROCESS_DAY);
    }

    public static final String PARAM_PROCESS_TIME   = "processTime";
    public void setProcessTime(String sProcessTime)
    {
        // Same rule as setProcessDay: an empty or null time removes "processTime" instead of
        // storing a blank.
        if(!TextUtils.isEmpty(sProcessTime)) put(PARAM_PROCESS_TIME, sProcessTime);
        else remove(PARAM_PROCESS_TIME);
    }
    //-----共通パラメータ--------------------------------------------------------


    //-----レスポンス情報パラメータ-------------------------------------------------
    public static final String PARAM_RESULT_CODE   = "result_code";
    public void setResultCode(String sResultCode)
    {
        // Only a non-empty result code is stored, and null or "" removes any earlier
        // "result_code".
        if(!TextUtils.isEmpty(sResultCode)) put(PARAM_RESULT_CODE, sResultCode);
        else remove(PARAM_RESULT_CODE);
    }
    //-----レスポンス情報パラメータ--------------------------------------------------


}
