/*
 * Runs one payment request in the background and returns the same parameter object, filled with
 * the response. For a LogicParameterForPayment, the subclass first builds the outgoing telegram in
 * onPreConnection. The shared telegramService then sends it and returns the parsed XRoot, and the
 * subclass's onParse copies response fields into that object. The base class then records the
 * server result code, a done flag and the password info on the same object, so request values and
 * response values end up in one map. The final modifiers leave subclasses only the two abstract
 * hooks to fill in, and the result is delivered through callTaskEnd.
 */
package com.lanretix.market.logic;

import android.content.Context;

import com.lanretix.market.exception.AppException;
import com.lanretix.market.logic.telegram.TelegramBase;
import com.lanretix.market.xml.XPasswordInfo;
import com.lanretix.market.xml.XRoot;

/**
 * 支払いに関する共通処理
 */
public abstract class LogicPaymentBase extends LogicBase {

    /** レスポンスデータ格納用キー(通信結果メッセージ(警告))：String */
    public static final String DATA_WARNING_MESSAGE = "warning_message";
    /** レスポンスデータ格納用キー(同意事項タイトル)：String */
    public static final String KEY_AGREEMENT_TITLE = "agreement_title";
    /** レスポンスデータ格納用キー(同意事項本文)：String */
    public static final String KEY_AGREEMENT_BODY = "agreement_body";
    /** レスポンスデータ格納用キー(同意事項補足)：String */
    public static final String KEY_AGREEMENT_EXPLANATION = "agreement_explanation";

    /**
     * (Baseクラス用実装)ロジック処理実行
     *
     * @param param
     *            ロジック用の実行条件情報
     * @return ロジック処理結果情報
     * @throws AppException
     */
    @Override
    protected final LogicParameter doInBackgroundLogic(LogicParameter param) throws AppException {
        // The input object itself is the result; a parameter of any other type is returned
        // unchanged and no connection is made.
        LogicParameter resultParam = param;
        if (resultParam instanceof LogicParameterForPayment) {
            LogicParameterForPayment paymentParameter = (LogicParameterForPayment)resultParam;
            // The mode is read before the request and before onParse, so the done check below uses
            // the mode as it was when the request was made, even if parsing changes the stored
            // mode.
            final String mode = paymentParameter.getMode();
            // The subclass builds the telegram from the current parameter values, so every request
            // field must already be set before this task runs.
            final TelegramBase telegram = onPreConnection(context, paymentParameter);
            final XRoot xml = telegramService.getXMLOverConnection(context, telegram);
            // The result code is stored only when the response has a result element; otherwise the
            // parameter keeps whatever code it already held.
            if (xml != null && xml.result != null) {
                paymentParameter.setResultCode(xml.result.code);
            }
            // onParse runs after the result code is recorded, so subclass parsing can read it from
            // the parameter.
            onParse(xml, paymentParameter);
            // Done is true only when the request-time mode is one of the nine listed codes and the
            // response has no purchase mode. For example, mode "3" with no purchase element gives
            // true, and mode "3" with a purchase mode present gives false. Mode "2" always gives
            // false.
            paymentParameter.setDone(("3".equals(mode) || "4".equals(mode) || "5".equals(mode)
                    || "7".equals(mode) || "8".equals(mode) || "9".equals(mode)
                    || "11".equals(mode) || "17".equals(mode) || "18".equals(mode))
                    && (xml.purchase == null || xml.purchase.mode == null));
            // When the response has no password info, setPasswordInfo removes the key, so an entry
            // left by an earlier run does not survive.
            paymentParameter.setPasswordInfo(xml.password_info);
        }

        return resultParam;
    }

    /**
     * (Baseクラス用実装)サブクラスの処理に位置する、パース処理のみ実装する
     *
     * @param xml
     *            ロジック用の情報
     * @param param
     *            ロジック用の結果情報
     * @return ロジック処理結果情報
     */
    protected abstract LogicParameterForPayment onParse(XRoot xml, LogicParameterForPayment param);

    /**
     * (Baseクラス用実装)大元のUIスレッドに成功したという事と格納された結果情報を送る
     *
     * @param result
     *            ロジックの結果情報
     * @throws AppException
     */
    @Override
    protected final void onPostExecuteLogic(LogicParameter result) throws AppException {
        // Hands the filled parameter object, including the done flag and password info, back
        // through callTaskEnd.
        callTaskEnd(result);

    }

    @Override
    protected final void onCancelledLogic() {

    }

    @Override
    protected final void onPreExecuteLogic() {

    }

    /**
     * (Baseクラス用実装)サブクラスの処理に位置する、通信前に送信する電文を生成する処理を実装する。
     *
     */
    protected abstract TelegramBase onPreConnection(Context context, LogicParameterForPayment param);

    /**
     * 支払い関連のロジックパラメータを保持。
     */
    public static class LogicParameterForPayment extends LogicWalletParameter {
        /** ロジックパラメータ(パッケージ名)：String */
        public static final String PARAM_PACKAGE_NAME = "package_name";
        /** ロジックパラメータ(決済タイプ)：String */
        public static final String PARAM_MODE = "mode";
        /** ロジックパラメータ(トランザクションID)：String */
        public static final String PARAM_TRANSACTION_ID = "transaction_id";
        /** ロジックパラメータ(同意事項)：String */
        public static final String PARAM_AGREEMENT = "agreement";
        /** ロジックパラメータ(セキュリティパスワード)：String */
        public static final String PARAM_SECURITY_PASS = "security_pass";
        /** ロジックパラメータ(警告了承フラグ)：String */
        public static final String PARAM_WARNING_FLG = "warning_flg";
        /** ロジックパラメータ(課金種別)：String */
        public static final String PARAM_BILLING = "billing";
        /** ロジックパラメータ(通知先リファラ)：String */
        public static final String PARAM_REFERER = "referer";
        /** ロジックパラメータ(パスワード区分)：String */
        public static final String PARAM_PASSWORD_KBN = "password_kbn";
        /** ロジックパラメータ(パスワード情報)：XPasswordInfo */
        public static final String PARAM_PASSWORD_INFO = "password_info";

        /** 処理終了フラグ */
        private boolean mDone = false;

        /**
         * パッケージ名を設定
         */
        @Override
        public final void setPackageName(String pkName) {
            // Unlike the other setters, a null package name is stored with put rather than
            // removing the key.
            put(PARAM_PACKAGE_NAME, pkName);
        }

        /**
         * 決済タイプを設定
         */
        @Override
        public final void setMode(String type) {
            // A null value removes the key instead of storing null, so containsKey tells whether a
            // mode is set; the other nullable setters follow the same pattern.
            if (type == null) {
                remove(PARAM_MODE);
            } else {
                put(PARAM_MODE, type);
            }
        }

        /**
         * 決済タイプを取得
         */
        public final String getMode() {
            // Returns null when no mode has been set; the cast throws if a non-String was stored
            // under this key.
            return (String)get(PARAM_MODE);
        }

        /**
         * トランザクションIDを設定
         */
        @Override
        public final void setTransactionId(String transactionId) {
            if (transactionId == null) {
                remove(PARAM_TRANSACTION_ID);
            } else {
                put(PARAM_TRANSACTION_ID, transactionId);
            }
        }

        /**
         * 同意事項を設定
         */
        public final void setAgreement(String agreement) {
            if (agreement == null) {
                remove(PARAM_AGREEMENT);
            } else {
                put(PARAM_AGREEMENT, agreement);
            }
        }

        /**
         * 同意事項を取得
         */
        public final String getAgreement() {
            return (String)get(PARAM_AGREEMENT);
        }

        /**
         * セキュリティパスワードを設定
         */
        public final void setSecurityPass(String secPass) {
            if (secPass == null) {
                remove(PARAM_SECURITY_PASS);
            } else {
                put(PARAM_SECURITY_PASS, secPass);
            }
        }

        /**
         * 警告了承フラグを設定
         */
        public final void setWarningFlg(String warningFlg) {
            if (warningFlg == null) {
                remove(PARAM_WARNING_FLG);
            } else {
                put(PARAM_WARNING_FLG, warningFlg);
            }
        }

        /**
         * 通知先リファラ
         */
        @Override
        public final void setReferer(String referer) {
            if (referer == null) {
                remove(PARAM_REFERER);
            } else {
                put(PARAM_REFERER, referer);
            }
        }

        /**
         * 処理の終了を判定
         */
        public final boolean isDone() {
            // The done flag lives in a field rather than in the map, so it is not one of the
            // parameter's key/value entries.
            return mDone;
        }

        /**
         * 処理終了フラグを設定
         */
        public final void setDone(boolean done) {
            mDone = done;
        }

        /**
         * パスワード区分を設定
         */
        public final void setPasswordKbn(String kbn) {
            if (kbn == null) {
                remove(PARAM_PASSWORD_KBN);
            } else {
                put(PARAM_PASSWORD_KBN, kbn);
            }
        }

        /**
         * パスワード情報を設定
         */
        public final void setPasswordInfo(XPasswordInfo password_info) {
            if (password_info == null) {
                remove(PARAM_PASSWORD_INFO);
            } else {
                put(PARAM_PASSWORD_INFO, password_info);
            }
        }
    }
}
