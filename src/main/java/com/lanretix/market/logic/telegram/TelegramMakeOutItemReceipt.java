/*
 * Builds the POST request that matches a payment item, sent to net_baseurl followed by
 * net_makeOutItemReceipt. The caller fills LogicPrameterForMakeOutItemReceipt with the package,
 * item, payment info number, commodity ID and validity flag. putHttpRequestBodyParams then sends
 * every entry of the parameter as a text body field. Auth refresh, device info and the MAC address
 * are requested from the superclass.
 */
package com.lanretix.market.logic.telegram;

import android.content.Context;

import com.lanretix.market.R;
import com.lanretix.market.logic.LogicParameter;

import java.util.AbstractMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * 支払い項目の付け合せを行います。
 */
public class TelegramMakeOutItemReceipt extends TelegramPostMethod
{
    public static final String PARAM_PACKAGE_NAME = "package_name";

    public static final String PARAM_ITEM_ID = "item_id";

    public static final String PARAM_PAY_INFO_NO = "pay_info_no";

    public static final String PARAM_COMMODITY_ID = "commodity_id";

    public static final String PARAM_VALIDITY_FLG = "validity_flg";


    public static class LogicPrameterForMakeOutItemReceipt extends LogicParameter{
        /**
         * Package name and item ID are stored as given, even when null, while the payment info
         * number and commodity ID remove their key on null.
         */
        public void setPackageName(String value){
            this.put(PARAM_PACKAGE_NAME, value);
        }
        public void setItemId(String value){
            this.put(PARAM_ITEM_ID, value);
        }
        public void setPayInfoNo(String value){
            if(value==null){
                this.remove(PARAM_PAY_INFO_NO);
            }else{
                this.put(PARAM_PAY_INFO_NO, value);
            }
        }
        public void setCommodityId(String value){
            if(value==null){
                this.remove(PARAM_COMMODITY_ID);
            }else{
                this.put(PARAM_COMMODITY_ID, value);
            }
        }
        /**
         * The flag is stored as a boxed int and becomes text only when the body is built; for
         * example, 1 is sent as "1".
         */
        public void setValidityFlg(int value){
            this.put(PARAM_VALIDITY_FLG, value);
        }
    }

    public TelegramMakeOutItemReceipt(Context context, LogicParameter param)
    {
        super(context, param);
    }

    @Override
    public String getHttpConnectUri(Context context)
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append(context.getString(R.string.net_baseurl));
        buffer.append(context.getString(R.string.net_makeOutItemReceipt));
        return buffer.toString();
    }

    @Override
    public void putHttpRequestBodyParams(List<AbstractMap.SimpleEntry<String, String>> params)
    {

        Set<String> set = this.param.keySet();
        Iterator<String> iterator = set.iterator();
        String key;
        String values;
        while (iterator.hasNext())
        {
            key = iterator.next();
            // Every key is sent and each value is turned into text with toString(), so each stored
            // value must be non-null.
            values = this.param.get(key).toString();
            params.add(new AbstractMap.SimpleEntry<String, String>(key, values));
        }

    }

    @Override
    protected boolean needMacAddres() {
        return true;
    }
    @Override
    protected boolean isAuthRefreshRequest() {
        return true;
    }
    @Override
    protected boolean needDeviceInfo() {
        return true;
    }
}
