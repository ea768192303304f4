/*
 * Requests the download URL for an app and copies the response back into the caller's own
 * parameter map. Agreement and warning keys from an earlier call are cleared first, then
 * TelegramPostAppDownload is built from that map and sent. Certain failures are reduced to a lone
 * result code, or are given a download error message before being rethrown. On success, each
 * non-null field of the purchase, payment, account, download, wallet, result-message and password
 * sections is put under its DL_ key, and the telegram's copy-protection value is added. The same
 * map therefore serves both as the request and as the result.
 */
package com.lanretix.market.logic;

import com.lanretix.market.R;
import com.lanretix.market.data.DataManager;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.TelegramException;
import com.lanretix.market.logic.telegram.TelegramPostAppDownload;
import com.lanretix.market.util.KLog;
import com.lanretix.market.xml.XAgreementContents;
import com.lanretix.market.xml.XAuoneInfo;
import com.lanretix.market.xml.XDl;
import com.lanretix.market.xml.XPasswordInfo;
import com.lanretix.market.xml.XPayInfo;
import com.lanretix.market.xml.XPurchase;
import com.lanretix.market.xml.XResult;
import com.lanretix.market.xml.XRoot;
import com.lanretix.market.xml.XWebmoneyInfo;

import java.util.List;

/**
 * アプリダウンロードのURL取得処理
 */
public class LogicPostAppDownload extends LogicBase {

    // レスポンスデータ格納用(決済タイプ)
    // String
    /** ダウンロードのURL取得処理 決済タイプ */
    public static final String DL_MODE = "mode";
    // レスポンスデータ格納用(トランザクションID)
    // String
    /** ダウンロードのURL取得処理 トランザクションID */
    public static final String DL_TRANSACTION_ID = "transaction_id";
    // レスポンスデータ格納用(同意事項タイトル)
    // String
    /** ダウンロードのURL取得処理 同意事項(タイトル) */
    public static final String DL_AGREEMENT_TITLE = "agreement_title";
    // レスポンスデータ格納用(同意事項本文)
    // String
    /** ダウンロードのURL取得処理 同意事項(本文) */
    public static final String DL_AGREEMENT_BODY = "agreement_body";
    // レスポンスデータ格納用(同意事項補足)
    // String
    /** ダウンロードのURL取得処理 同意事項(補足) */
    public static final String DL_AGREEMENT_EXPLANATION = "agreement_explanation";
    // レスポンスデータ格納用(通信結果メッセージ(警告))
    // String
    /** ダウンロードのURL取得処理 通信結果メッセージ(警告) */
    public static final String DL_WARNING_MESSAGE = "warning_message";
    // レスポンスデータ格納用(加入会員名)
    // String
    /** ダウンロードのURL取得処理 加入会員名 */
    public static final String DL_MEMBER_NAME = "member_name";
    // レスポンスデータ格納用(サービス名)
    // String
    /** ダウンロードのURL取得処理 サービス名 */
    public static final String DL_SERVICE_NAME = "service_name";
    // レスポンスデータ格納用(年月日)
    // String
    /** ダウンロードのURL取得処理 年月日 */
    public static final String DL_DATE = "date";
    // レスポンスデータ格納用(金額)
    // String
    /** ダウンロードのURL取得処理 金額 */
    public static final String DL_AMOUNT = "amount";
    // レスポンスデータ格納用(商品名)
    // String
    /** ダウンロードのURL取得処理 商品名 */
    public static final String DL_COMMODITY = "commodity";
    // レスポンスデータ格納用(決済方法)
    // String
    /** ダウンロードのURL取得処理 決済方法 */
    public static final String DL_SVC_PAY_CMDTY_TYPE = "svc_pay_cmdty_type";
    // レスポンスデータ格納用(ブランド)
    // String
    /** ダウンロードのURL取得処理 ブランド */
    public static final String DL_CARD_BRAND = "card_brand";
    // レスポンスデータ格納用(カード番号)
    // String
    /** ダウンロードのURL取得処理 カード番号 */
    public static final String DL_CARD_NO = "card_no";
    // レスポンスデータ格納用(有効期限)
    // String
    /** ダウンロードのURL取得処理 有効期限 */
    public static final String DL_CARD_EFF_TIMIT = "card_eff_timit";
    // レスポンスデータ格納用(次回以降のカード情報)
    // String
    /** ダウンロードのURL取得処理 次回以降のカード情報 */
    public static final String DL_CARD_REGIST_KBN = "card_regist_kbn";
    // レスポンスデータ格納用(auoneIDログイン状態)
    // String
    /** ダウンロードのURL取得処理 auoneIDログイン状態 */
    public static final String DL_AUONEID_CLIENT = "auoneid_client";
    // レスポンスデータ格納用(ニックネーム)
    // String
    /** ダウンロードのURL取得処理 ニックネーム */
    public static final String DL_NICK_NAME = "nick_name";
    // レスポンスデータ格納用(性別区分)
    // String
    /** ダウンロードのURL取得処理 性別区分 */
    public static final String DL_SEX = "sex";
    // レスポンスデータ格納用(生年月日)
    // String
    /** ダウンロードのURL取得処理 生年月日 */
    public static final String DL_BIRTHDAY = "birthday";
    // レスポンスデータ格納用(氏名(姓))
    // String
    /** ダウンロードのURL取得処理 氏名(姓) */
    public static final String DL_MP_FAMILY_NAME = "mp_family_name";
    // レスポンスデータ格納用(氏名(名))
    // String
    /** ダウンロードのURL取得処理 氏名(名) */
    public static final String DL_MP_FIRST_NAME = "mp_first_name";
    // レスポンスデータ格納用(氏名フリガナ(姓))
    // String
    /** ダウンロードのURL取得処理 氏名フリガナ(姓) */
    public static final String DL_MP_FAMILY_NAME_KANA = "mp_family_name_kana";
    // レスポンスデータ格納用(氏名フリガナ(名))
    // String
    /** ダウンロードのURL取得処理 氏名フリガナ(名) */
    public static final String DL_MP_FIRST_NAME_KANA = "mp_first_name_kana";
    // レスポンスデータ格納用(郵便番号)
    // String
    /** ダウンロードのURL取得処理 郵便番号 */
    public static final String DL_MP_ZIP = "mp_zip";
    // レスポンスデータ格納用(住所(漢字全角))
    // String
    /** ダウンロードのURL取得処理 住所(漢字全角) */
    public static final String DL_MP_ADDR = "mp_addr";
    // レスポンスデータ格納用(電話番号（半角）
    // String
    /** ダウンロードのURL取得処理 電話番号（半角） */
    public static final String DL_MP_TEL = "mp_tel";
    // レスポンスデータ格納用(メールアドレス1(全角半角))
    // String
    /** ダウンロードのURL取得処理 メールアドレス1(全角半角) */
    public static final String DL_CONADR_EMAIL_ADDR = "conadr_email_addr";
    // レスポンスデータ格納用(メールアドレス2(全角半角))
    // String
    /** ダウンロードのURL取得処理 メールアドレス2(全角半角) */
    public static final String DL_CONADR_EMAIL_ADDR_RE = "conadr_email_addr_re";
    // レスポンスデータ格納用(秘密の質問)
    // String
    /** ダウンロードのURL取得処理 秘密の質問 */
    public static final String DL_SEC_QUESTION = "sec_question";
    // レスポンスデータ格納用(秘密の質問リスト)
    // String
    /** ダウンロードのURL取得処理 秘密の質問リスト */
    public static final String DL_SEC_QUESTION_LIST = "sec_question_list";
    // レスポンスデータ格納用(秘密の質問登録区分)
    // String
    /** ダウンロードのURL取得処理 秘密の質問登録区分 */
    public static final String DL_QUESTION_REGIST_KBN = "question_regist_kbn";
    // レスポンスデータ格納用(URL)
    // String
    /** ダウンロードのURL取得処理 URL */
    public static final String DL_URL = "url";
    /** ダウンロードのURL取得 コピープロテクト有無 */
    public static final String DL_COPY_PROTECTION = "copy_protection";
    // レスポンスデータ格納用(インストールロケーション)
    // String
    /** ダウンロードのURL取得処理 インストールロケーション */
    public static final String DL_INSTALL_LOCATION = "install_location";
    // レスポンスデータ格納用(バイナリ取得時のハッシュ値)
    // String
    /** ダウンロードのURL取得処理 バイナリ取得時のハッシュ値 */
    public static final String DL_BINARY_HASH = "binary_hash";
    // レスポンスデータ格納用(取得モード)
    // String
    /** ダウンロードのURL取得処理 取得モード */
    public static final String DL_DELIVERY_ROOT_TYPE = "delivery_root_type";
    // レスポンスデータ格納用(通信結果メッセージ)
    // String
    /** ダウンロードのURL取得処理 通信結果メッセージ */
    public static final String DL_MESSAGE = "message";
    // String
    /** ダウンロードのURL取得処理 有料サービス限度額超過フラグ */
    public static final String DL_PAY_OVER_FLG = "pay_over_flg";
    /** パスワード情報 */
    public static final String DL_PASSWORD_INFO = "password_info";
    /** auoneID再認証情報 ウォレットURL */
    public static final String DL_WEBMONEY_URL = "webmoney_url";
    /** auoneID再認証情報 アクセスID(Cookie・クエリ)の保存方法に関する情報 */
    public static final String DL_ACCESS_ID = "access_id";
    /** auoneID再認証情報 提供先情報(auoneid送信 or 固定値送信) */
    public static final String DL_PROVIDE_TARGET = "provide_target";
    /** 通信結果コード */
    public static final String KEY_RESULT_CODE = "KEY_RESULT_CODE";
    /** 詳細からの通信フラグ */
    public static final String KEY_FROM_DETAIL = "KEY_FROM_DETAIL";
    /** 提供元形態区分 */
    public static final String DL_DT = "dt";
    /** 提供元形態区分 */
    public static final String PARAM_PROVIDE_FORM = "PARAM_PROVIDE_FORM";

    /** バイナリ取得時のハッシュ値の出力ログのタグ */
    protected String TAG_DL_ABORT_RESTART = "Ph12 CP\u30A2\u30D7\u30EA\u0044\u004C\u4E2D\u65AD\u6642\u306E\u518D\u958B";

    /**
     * (Baseクラス用実装)ロジック処理実行
     *
     * @param param ロジック用の実行条件情報
     * @return ロジック処理結果情報
     * @throws AppException
     */
    @Override
    protected LogicParameter doInBackgroundLogic(LogicParameter param) throws AppException {
        // 前回の通信結果を維持しないようにする.
        param.remove(DL_WARNING_MESSAGE);
        // These four keys are cleared before the request, so after the call they hold only what
        // this response supplies.
        param.remove(DL_AGREEMENT_TITLE);
        param.remove(DL_AGREEMENT_BODY);
        param.remove(DL_AGREEMENT_EXPLANATION);

        // The telegram is built only after the clearing, so it sees the map without the previous
        // warning and agreement entries.
        final TelegramPostAppDownload telegram = new TelegramPostAppDownload(context, param);
        XRoot xml = null;
        try {
            xml = telegramService.getXMLOverConnection(context, telegram);
        } catch (final TelegramException e) {
            // The soft-fail path needs all five conditions: a non-null KEY_FROM_DETAIL, that flag
            // true, server code 404, DataManager's flag equal to "1", and PARAM_PROVIDE_FORM equal
            // to the String "3". An Integer 3 would not match equals. The null check comes first
            // so the Boolean cast and unboxing do not run on a missing key. If the provide form is
            // "2", for example, the exception is rethrown.
            if (param.get(KEY_FROM_DETAIL) != null 
                    && (Boolean) param.get(KEY_FROM_DETAIL) 
                    && e.serverResultCode == 404 
                    && "1".equals(DataManager.getInstance().getBuFlag())
                    && String.valueOf(3).equals(param.get(PARAM_PROVIDE_FORM))) {
                // 詳細からの通信で条件を満たす404の場合はエラーにせず、結果コードのみ返す
                LogicParameter result = new LogicParameter();
                // The soft-fail result is a new map holding only KEY_RESULT_CODE, not the input
                // parameter, so callers must read the code from this key.
                result.put(KEY_RESULT_CODE, e.serverResultCode);
                return result;
            } else if (542 == e.serverResultCode) {
                // 542の場合はダウンロードエラーのメッセージを設定
                String messageStr = context.getString(R.string.service_text_download_error);
                // Code 542 only swaps in a localized download-error message; the same exception is
                // still rethrown below.
                e.messageStr = messageStr;
            }
            // Any code that is not handled above is rethrown unchanged, and the parameter keeps
            // the cleared state.
            throw e;
        }

        // These three keys are cleared only after a successful call, so a URL, dt or delivery type
        // from an earlier response never survives into this result when the new response omits
        // them. Other keys are not cleared here and keep their earlier values when the response
        // lacks them.
        param.remove(DL_URL);
        param.remove(DL_DT);
        param.remove(DL_DELIVERY_ROOT_TYPE);
        // When the response is null, only the cleared keys and the copy-protection value change.
        if (xml != null) {
            final XPurchase purchase = xml.purchase;
            if (purchase != null) {
                // Each field is copied only when non-null, so a missing field leaves any earlier
                // value in place rather than writing null.
                if (purchase.mode != null) {
                    param.put(DL_MODE, purchase.mode);
                }
                // The transaction ID must also be non-empty; an empty string leaves the previously
                // stored ID untouched.
                if (purchase.transaction_id != null && purchase.transaction_id.length() > 0) {
                    param.put(DL_TRANSACTION_ID, purchase.transaction_id);
                }
                // The warning message was cleared at the start, so this key exists afterwards only
                // if this response carries a warning.
                if (purchase.warning_message != null) {
                    param.put(DL_WARNING_MESSAGE, purchase.warning_message);
                }
                // Title, explanation and body are copied independently, so a response can supply
                // any subset of the three.
                final XAgreementContents agreement_contents = purchase.agreement_contents;
                if (agreement_contents != null) {
                    if (agreement_contents.title != null) {
                        param.put(DL_AGREEMENT_TITLE, agreement_contents.title);
                    }
                    if (agreement_contents.explanation != null) {
                        param.put(DL_AGREEMENT_EXPLANATION, agreement_contents.explanation);
                    }
                    if (agreement_contents.body != null) {
                        param.put(DL_AGREEMENT_BODY, agreement_contents.body);
                    }
                }
            }
            // The payment summary fields are copied one by one under their DL_ keys; any null
            // field is skipped and keeps its earlier value.
            final XPayInfo pay_info = xml.pay_info;
            if (pay_info != null) {
                if (pay_info.member_name != null) {
                    param.put(DL_MEMBER_NAME, pay_info.member_name);
                }
                if (pay_info.service_name != null) {
                    param.put(DL_SERVICE_NAME, pay_info.service_name);
                }
                if (pay_info.date != null) {
                    param.put(DL_DATE, pay_info.date);
                }
                if (pay_info.amount != null) {
                    param.put(DL_AMOUNT, pay_info.amount);
                }
                if (pay_info.commodity != null) {
                    param.put(DL_COMMODITY, pay_info.commodity);
                }
                if (pay_info.svc_pay_cmdty_type != null) {
                    param.put(DL_SVC_PAY_CMDTY_TYPE, pay_info.svc_pay_cmdty_type);
                }
                if (pay_info.card_brand != null) {
                    param.put(DL_CARD_BRAND, pay_info.card_brand);
                }
                if (pay_info.card_no != null) {
                    param.put(DL_CARD_NO, pay_info.card_no);
                }
                if (pay_info.card_eff_timit != null) {
                    param.put(DL_CARD_EFF_TIMIT, pay_info.card_eff_timit);
                }
                if (pay_info.card_regist_kbn != null) {
                    param.put(DL_CARD_REGIST_KBN, pay_info.card_regist_kbn);
                }
            }
            // The account profile fields, including the secret-question data, follow the same
            // rule: each is copied only when present in the response.
            final XAuoneInfo auone_info = xml.auone_info;
            if (auone_info != null) {
                if (auone_info.nick_name != null) {
                    param.put(DL_NICK_NAME, auone_info.nick_name);
                }
                if (auone_info.sex != null) {
                    param.put(DL_SEX, auone_info.sex);
                }
                if (auone_info.birthday != null) {
                    param.put(DL_BIRTHDAY, auone_info.birthday);
                }
                if (auone_info.mp_family_name != null) {
                    param.put(DL_MP_FAMILY_NAME, auone_info.mp_family_name);
                }
                if (auone_info.mp_first_name != null) {
                    param.put(DL_MP_FIRST_NAME, auone_info.mp_first_name);
                }
                if (auone_info.mp_family_name_kana != null) {
                    param.put(DL_MP_FAMILY_NAME_KANA, auone_info.mp_family_name_kana);
                }
                if (auone_info.mp_first_name_kana != null) {
                    param.put(DL_MP_FIRST_NAME_KANA, auone_info.mp_first_name_kana);
                }
                if (auone_info.mp_zip != null) {
                    param.put(DL_MP_ZIP, auone_info.mp_zip);
                }
                if (auone_info.mp_addr != null) {
                    param.put(DL_MP_ADDR, auone_info.mp_addr);
                }
                if (auone_info.mp_tel != null) {
                    param.put(DL_MP_TEL, auone_info.mp_tel);
                }
                if (auone_info.conadr_email_addr != null) {
                    param.put(DL_CONADR_EMAIL_ADDR, auone_info.conadr_email_addr);
                }
                if (auone_info.conadr_email_addr_re != null) {
                    param.put(DL_CONADR_EMAIL_ADDR_RE, auone_info.conadr_email_addr_re);
                }
                if (auone_info.sec_question != null) {
                    param.put(DL_SEC_QUESTION, auone_info.sec_question);
                }
                if (auone_info.sec_question_list != null) {
                    param.put(DL_SEC_QUESTION_LIST, auone_info.sec_question_list);
                }
                if (auone_info.question_regist_kbn != null) {
                    param.put(DL_QUESTION_REGIST_KBN, auone_info.question_regist_kbn);
                }
            }
            // These two values are top-level strings in the response rather than parts of a
            // section.
            final String pay_over_flg = xml.pay_over_flg;
            if (pay_over_flg != null) {
                param.put(DL_PAY_OVER_FLG, pay_over_flg);
            }
            final String auoneid_client = xml.auoneid_client;
            if (auoneid_client != null) {
                param.put(DL_AUONEID_CLIENT, auoneid_client);
            }
            // The URL, dt and delivery type read here were cleared above, so they reflect only
            // this response. Install location and hash are not cleared and may keep earlier
            // values.
            final XDl dl = xml.dl;
            if (dl != null) {
                if (dl.dl_url != null) {
                    param.put(DL_URL, dl.dl_url);
                }
                if (dl.install_location != null) {
                    param.put(DL_INSTALL_LOCATION, dl.install_location);
                }
                // バイナリ取得時のハッシュ値
                if (dl.binary_hash != null) {
                    //Logcat出力
                    KLog.i(TAG_DL_ABORT_RESTART, "DL中断時のハッシュをリクエストパラメータへ設定。ハッシュ値(" + dl.binary_hash + ")");
                    // The hash is logged and stored so it is available for a request made after an
                    // interrupted download.
                    param.put(DL_BINARY_HASH, dl.binary_hash);
                }
                // 取得モード
                if (dl.delivery_root_type != null) {
                    param.put(DL_DELIVERY_ROOT_TYPE, dl.delivery_root_type);
                }
                // 提供元形態区分
                if (dl.dt != null) {
                    param.put(DL_DT, dl.dt);
                }
            }
            // Only the URL and the access ID are copied from this section.
            final XWebmoneyInfo webmoney_info = xml.webmoney_info;
            if (webmoney_info != null) {
                if (webmoney_info.webmoney_url != null) {
                    param.put(DL_WEBMONEY_URL, webmoney_info.webmoney_url);
                }
                if (webmoney_info.access_id != null) {
                    param.put(DL_ACCESS_ID, webmoney_info.access_id);
                }
            }
            final XResult xResult = xml.result;
            // Messages are joined with no separator, so ["A", "B"] becomes "AB"; an empty list
            // stores an empty string.
            if (xResult != null && xResult.messages != null) {
                List<String> messages = xResult.messages.messages;
                StringBuilder sb = new StringBuilder();
                for (String message : messages) {
                    sb.append(message);
                }
                param.put(DL_MESSAGE, sb.toString());
            }
            // The password info is stored as the XPasswordInfo object itself, not as a string.
            XPasswordInfo passwordInfo = xml.password_info;
            if (passwordInfo != null) {
                param.put(DL_PASSWORD_INFO, passwordInfo);
            }
        }

        // The copy-protection value comes from the telegram object rather than the XML, so it is
        // set even when the response was null.
        String copyProtection = telegram.getCopyProtection();
        if (copyProtection != null) {
            param.put(DL_COPY_PROTECTION, copyProtection);
        }

        // Returns the same map that came in, so callers see request entries and response entries
        // together.
        return param;
    }

    @Override
    protected void onPreExecuteLogic() {

    }

    /**
     * (Baseクラス用実装)大元スレッドにDoInBackgroundLogic処理が成功したという事と格納された 結果情報を送る
     *
     * @param result ロジックの結果情報
     * @throws AppException
     */
    @Override
    protected void onPostExecuteLogic(LogicParameter result) throws AppException {
        // Hands the filled map back through callTaskEnd.
        callTaskEnd(result);
    }

    @Override
    protected void onCancelledLogic() {

    }

}
