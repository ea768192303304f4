/*
 * Fetches one pack and its application list and returns them as a LogicParameter for callTaskEnd.
 * doInBackgroundLogic sends a TelegramGetPacAppList built from the input and copies the pack
 * fields. It passes three input values through unchanged and converts each application to
 * ApplicationInfo. From that list it derives a monthly-account flag and a package name. In silent
 * mode, a failed request yields a null result instead of an exception.
 */
package com.lanretix.market.logic;

import com.lanretix.market.data.ApplicationInfo;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.logic.telegram.TelegramGetPacAppList;
import com.lanretix.market.xml.XApplication;
import com.lanretix.market.xml.XRoot;

import java.util.List;
import java.util.Vector;

public class LogicGetPacAppList extends LogicBase{
    
    /********************************************************************
     * 出力キー
     ********************************************************************/
    //パック情報
    public static final String KEY_PAC_ID = "KEY_PAC_ID";       //パックID
    public static final String KEY_PAC_NAME = "KEY_PAC_NAME";   //パック名
    public static final String KEY_PRICE_TYPE = "KEY_PRICE_TYPE";
    public static final String KEY_PRICE = "KEY_PRICE";
    public static final String KEY_AMOUNT = "KEY_AMOUNT";
    public static final String KEY_NOTIFY_ID = "KEY_NOTIFY_ID";
    public static final String KEY_UPDATE_PACK_APP_COUNT = "KEY_UPDATE_PACK_APP_COUNT";
    public static final String KEY_NEW_PACK_APP_LIST = "KEY_NEW_PACK_APP_LIST";
    
    //アプリ一覧
    public static final String KEY_APPLICATIONS = "KEY_APPLICATIONS";

    public static final String KEY_MARKET_AUTH = "KEY_MARKET_AUTH";
    public static final String KEY_APPLICATION_ID = "KEY_APPLICATION_ID";
    public static final String KEY_DEVICE_INFO = "KEY_DEVICE_INFO";

    //月額アプリフラグ
    public static final String KEY_MONTHLY_ACCOUNT_FLAG = "KEY_PAC_MONTHLY_ACCOUNT_FLAG";

    //パック、アプリ一覧の取得
    public static final String KEY_PACKAGE_NAME = "KEY_PAKCAGE_NAME";
    
    /**
     * バックグランドでのロジック実行処理
     * @param inParam ロジック実行時に必要な入力パラメータ
     */
    @Override
    protected LogicParameter doInBackgroundLogic(LogicParameter inParam) throws AppException
    {
        LogicParameter outParam = new LogicParameter();
        TelegramGetPacAppList telegram = new TelegramGetPacAppList(context, inParam);

        XRoot xRoot = null;

        // サイレントモードの場合はエラーとして処理中断
        if (inParam.isSilentMode) {
            // Silent mode catches the AppException and returns null, so the caller gets no result
            // rather than an error.
            try {
                xRoot = telegramService.getXMLOverConnection(context, telegram);
            } catch (AppException e) {
                return null;
            }
        } else {
            xRoot = telegramService.getXMLOverConnection(context, telegram);
        }

        // パック情報の設定
        outParam.put(KEY_PAC_ID, xRoot.pac.pac_id);
        outParam.put(KEY_PAC_NAME, xRoot.pac.pac_name);
        outParam.put(KEY_PRICE, xRoot.pac.price);
        outParam.put(KEY_PRICE_TYPE, xRoot.pac.price_type);
        outParam.put(KEY_AMOUNT, xRoot.pac.amount);

     
        //入力パラメータの通知ID、更新パックアプリ数を引き継ぐ
        outParam.put(KEY_NOTIFY_ID,inParam.get(KEY_NOTIFY_ID));
        // The new pack list on the next line is carried over the same way, and this logic neither
        // reads nor checks any of these three values.
        outParam.put(KEY_UPDATE_PACK_APP_COUNT,inParam.get(KEY_UPDATE_PACK_APP_COUNT));
        outParam.put(KEY_NEW_PACK_APP_LIST,inParam.get(KEY_NEW_PACK_APP_LIST));             //新パック一覧

        Vector<ApplicationInfo> appListInfo = new Vector<ApplicationInfo>();    // アプリ一覧リスト
        List<XApplication> appList = xRoot.applications.applications;
        boolean isMonthlyAccount = false;
        String pakcageName = null;
        // The package name comes from the first response entry before null entries are filtered
        // out, and stays null when the list is empty.
        if (appList.size() > 0) {
            pakcageName = appList.get(0).package_name;
        }

        // アプリ一覧の取得
        for (XApplication application : appList) {
            if (application != null) {
                ApplicationInfo app = ApplicationInfo.createFromXApplication(application);
                // One application with flag value "3" sets the pack-level flag; flags "1" and "3"
                // give true, while flags "1" and "2" give false.
                if ("3".equals(app.getPacMonthlyAccountFlg())) {
                    isMonthlyAccount = true;
                }
                // Only non-null entries are converted and kept, so appListInfo can be shorter than
                // appList.
                appListInfo.add(app);
            }
        }

        outParam.put(KEY_APPLICATIONS,appListInfo);

        // 月額アプリフラグ
        outParam.put(KEY_MONTHLY_ACCOUNT_FLAG, isMonthlyAccount);
                
        //パッケージネームを返す。
        outParam.put(KEY_PACKAGE_NAME, pakcageName);

        
        return outParam;
    }

    /**
     * バックグランドでのロジック実行後処理
     * @param outParam ロジック結果
     */
    @Override
    protected void onPostExecuteLogic(LogicParameter outParam) throws AppException {
        // Hands the result to callTaskEnd; the pre-execute and cancel hooks below do nothing for
        // this logic.
        callTaskEnd(outParam);
    }

    @Override
    protected void onPreExecuteLogic() {
        return;
    }

    @Override
    protected void onCancelledLogic() {
        return;
    }
}
