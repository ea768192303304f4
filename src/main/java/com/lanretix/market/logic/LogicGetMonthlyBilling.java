/*
 * Fetches monthly billing details and flattens the parsed response into a LogicParameter.
 * doInBackgroundLogic sends a TelegramGetMonthlyBilling built from the input parameters. It then
 * copies the monthly billing, pack and application sections, each only when present, so any subset
 * of the keys may be missing. onPostExecuteLogic passes the result to callTaskEnd.
 */
package com.lanretix.market.logic;

import com.lanretix.market.data.ApplicationInfo;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.logic.telegram.TelegramGetMonthlyBilling;
import com.lanretix.market.xml.XRoot;

public class LogicGetMonthlyBilling extends LogicBase{

    /********************************************************************
     * 出力キー
     ********************************************************************/
    //月額課金日もわかる場合セットアップ
    public static final String KEY_BILLING = "KEY_BILLING";              //今月が課金日かどうか
    public static final String KEY_BILL_PRICE = "KEY_BILL_PRICE";        //税込み前月額金額
    public static final String KEY_BILL_AMOUNT = "KEY_BILL_AMOUNT";      //税込み前月額金額
    /**
     * The stored key string is FIRST_ACCOUNT, without the KEY_ prefix, so readers must use this
     * constant rather than rely on the naming pattern.
     */
    public static final String KEY_FIRST_ACCOUNT = "FIRST_ACCOUNT";      //初回課金
    public static final String KEY_AMOUNT = "KEY_AMOUNT";                //パック利用料
    public static final String KEY_PAC_ID = "KEY_PAC_ID";                //パックID
    public static final String KEY_PAC_NAME = "KEY_PAC_NAME";            //パック名
    /**
     * KEY_PRICE holds the pack section's price, while KEY_BILL_PRICE holds the monthly billing
     * section's price; the two come from different response sections.
     */
    public static final String KEY_PRICE = "KEY_PRICE";                  //更新金額
    public static final String KEY_PRICE_TYPE = "KEY_PRICE_TYPE";
    public static final String KEY_APPLICATION = "KEY_APPLICATION";
    
    /**
     * バックグランドでのロジック実行処理
     * @param inParam ロジック実行時に必要な入力パラメータ
     */
    @Override
    protected LogicParameter doInBackgroundLogic(LogicParameter inParam) throws AppException {
        LogicParameter outParam = new LogicParameter();

        TelegramGetMonthlyBilling telegram = new TelegramGetMonthlyBilling(context, inParam);

        XRoot xRoot = (XRoot) telegramService.getXMLOverConnection(context, telegram);

        // 月額課金情報 
        if(xRoot.monthly_billing != null) {
            // Scalar fields go through safePut, while the application object further down is
            // stored with put.
            outParam.safePut(KEY_BILLING,xRoot.monthly_billing.billing);
            outParam.safePut(KEY_BILL_PRICE,xRoot.monthly_billing.price);
            outParam.safePut(KEY_BILL_AMOUNT,xRoot.monthly_billing.amount);
            outParam.safePut(KEY_FIRST_ACCOUNT,xRoot.monthly_billing.first_account);
        }

        // パック情報 
        if(xRoot.pac != null) {
            outParam.safePut(KEY_PAC_ID,xRoot.pac.pac_id);
            outParam.safePut(KEY_PAC_NAME,xRoot.pac.pac_name);
            outParam.safePut(KEY_PRICE,xRoot.pac.price);
            outParam.safePut(KEY_AMOUNT,xRoot.pac.amount);
            outParam.safePut(KEY_PRICE_TYPE,xRoot.pac.price_type);
        }

        // アプリ情報 
        if(xRoot.application != null) {
            // The application section is converted once into an ApplicationInfo and stored as a
            // single object rather than as separate fields.
            ApplicationInfo app = ApplicationInfo.createFromXApplication(xRoot.application);
            outParam.put(KEY_APPLICATION, app);
        }

        return outParam;
    }

    /**
     * バックグランドでのロジック実行後処理
     * @param outParam ロジック結果
     */
    @Override
    protected void onPostExecuteLogic(LogicParameter outParam) throws AppException {
        callTaskEnd(outParam);
    }

    @Override
    protected void onPreExecuteLogic() {
        // No work runs before execution or on cancellation for this logic.
        return;
    }

    @Override
    protected void onCancelledLogic() {
        return;
    }
}
