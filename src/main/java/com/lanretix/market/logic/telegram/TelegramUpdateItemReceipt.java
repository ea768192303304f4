/*
 * Builds a POST telegram to the base URL plus the updateItemReceipt path that sends every entry of
 * its parameter map as one body parameter. Callers fill the map through
 * LogicPrameterForUpdateItemReceipt, whose setters write package_name, item_id, pay_info_no,
 * commodity_id and summary. The last three drop their key when given null, so the field is left
 * out of the request rather than sent empty. It reports true to the base class's auth-refresh,
 * device-info and MAC-address queries.
 */
package com.lanretix.market.logic.telegram;

import android.content.Context;

import com.lanretix.market.R;
import com.lanretix.market.logic.LogicParameter;

import java.util.AbstractMap;
import java.util.List;

/**
 * 定期購読のアイテム課金検証を行う電文を実行するためのクラス。
 */
public class TelegramUpdateItemReceipt extends TelegramPostMethod {
    /**
     * These strings are both the map keys and the POST field names, because the body copies keys
     * unchanged.
     */
    public static final String PARAM_PACKAGE_NAME = "package_name";
    public static final String PARAM_ITEM_ID = "item_id";
    public static final String PARAM_PAY_INFO_NO = "pay_info_no";
    public static final String PARAM_COMMODITY_ID = "commodity_id";
    public static final String PARAM_SUMMARY = "summary";

    /**
     * 定期購読のアイテム課金検証を行う電文を実行するためのクラス。
     * 
     * @param context
     *            コンテキスト。
     * @param param
     *            TelegramUpdateItemReceipt用LogicParameter。
     */
    public TelegramUpdateItemReceipt(Context context, LogicParameter param) {
        super(context, param);
    }

    /**
     * 接続するURIを取得します。
     * 
     * @param context
     *            コンテキスト
     * @return 通信時の接続先URI
     */
    @Override
    public String getHttpConnectUri(Context context) {
        // The URI is the two resources joined with no separator, so the path resource must supply
        // any slash.
        StringBuffer buff = new StringBuffer();
        buff.append(context.getString(R.string.net_baseurl));
        buff.append(context.getString(R.string.net_updateItemReceipt));
        return buff.toString();
    }

    /**
     * POSTメソッド リクエストボディにつけるパラメータ
     * 
     * @param requestMethodParams
     *            パラメータ格納用リスト
     */
    @Override
    public void putHttpRequestBodyParams(List<AbstractMap.SimpleEntry<String, String>> requestMethodParams) {
        // Each value goes through toString(), so every entry in the map must be non-null; the
        // three nullable setters keep this by removing the key instead of storing null.
        for (String key : this.param.keySet()) {
            String strValue = this.param.get(key).toString();
            requestMethodParams.add(new AbstractMap.SimpleEntry<String, String>(key, strValue));
        }
    }

    /**
     * 電文の種別判定
     * 
     * @return true：認証リフレッシュ要求電文
     */
    @Override
    protected boolean isAuthRefreshRequest() {
        return true;
    }

    /**
     * 端末情報要/否
     * 
     * @return true:端末情報付与
     */
    @Override
    protected boolean needDeviceInfo() {
        return true;
    }

    /**
     * MACアドレス付与要/否
     * @return true:MACアドレス付与
     */
    @Override
    protected boolean needMacAddres() {
        return true;
    }
    
    /**
     * 定期購読のアイテム課金検証を行う電文のLogicParameter。
     *
     */
    public static class LogicPrameterForUpdateItemReceipt extends LogicParameter {

        /**
         * パッケージ名を設定。
         * 
         * @param value パッケージ名。
         */
        public void setPackageName(String value) {
            // Package name and item ID are stored as given, with no null branch.
            this.put(PARAM_PACKAGE_NAME, value);
        }

        /**
         * アイテムIDを設定。
         * 
         * @param value  アイテムID。
         */
        public void setItemId(String value) {
            this.put(PARAM_ITEM_ID, value);
        }

        /**
         * 決済ID、トランザクションIDを設定。
         * 
         * @param value 決済ID、トランザクションID。
         */
        public void setPayInfoNo(String value) {
            // Null removes pay_info_no, so the body omits the field entirely.
            if (value == null) {
                this.remove(PARAM_PAY_INFO_NO);
            } else {
                this.put(PARAM_PAY_INFO_NO, value);
            }
        }

        /**
         * 商品IDを設定。
         * 
         * @param value 商品ID。
         */
        public void setCommodityId(String value) {
            // Null removes commodity_id, so the body omits it.
            if (value == null) {
                this.remove(PARAM_COMMODITY_ID);
            } else {
                this.put(PARAM_COMMODITY_ID, value);
            }
        }

        /**
         * レシートが無い際のサマリーを設定。
         * 
         * @param value レシートが無い際のサマリー。
         */
        public void setSummery(String value) {
            // Null removes summary, so no summary field is sent.
            if (value == null) {
                this.remove(PARAM_SUMMARY);
            } else {
                this.put(PARAM_SUMMARY, value);
            }
        }
    }
}
