/*
 * Refreshes market authentication when required, then fetches the pack list with each pack's
 * applications. It reduces that list to ApplicationPackData entries holding the pack id, pack name
 * and package names. Depending on the Boolean under KEY_PAC_APP_INSTALLED in the input, the
 * reduced list is either saved to preferences through KPreferenceUtil or returned under KEY_PACS.
 * A null return marks either failed authentication or a failed silent-mode request.
 */
package com.lanretix.market.logic;

import com.lanretix.market.data.ApplicationInfo;
import com.lanretix.market.data.ApplicationPackData;
import com.lanretix.market.device.MarketAuthManager;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.logic.telegram.TelegramGetNewPacApp;
import com.lanretix.market.service.CheckNewPackAppReceiver;
import com.lanretix.market.util.KPreferenceUtil;
import com.lanretix.market.xml.XApplication;
import com.lanretix.market.xml.XPac;
import com.lanretix.market.xml.XRoot;

import java.util.ArrayList;
import java.util.List;

public class LogicGetNewPacApp extends LogicBase {
   /********************************************************************
     * 出力キー
     ********************************************************************/
    //(添付アプリ)パック情報
    public static final String KEY_PACS = "KEY_PACS";
    public static final String KEY_PAC_APP_INSTALLED = "KEY_PAC_APP_INSTALLED";
    
    /**
     * バックグランドでのロジック実行処理
     * @param inParam ロジック実行時に必要な入力パラメータ
     */
    @Override
    protected LogicParameter doInBackgroundLogic(LogicParameter inParam) throws AppException {
        // Only the presence of the key is checked, not its value. When it is absent,
        // authentication is refreshed first, and a false result from updateMarketAuth ends the
        // logic with null.
        if (!inParam.containsKey(CheckNewPackAppReceiver.KEY_IS_NO_NEED_UPDATE_MARKET_AUTH)) {
            // マーケット認証を取得する
            MarketAuthManager authManager = new MarketAuthManager();
            authManager.initialize(context);

            // マーケット認証を行う
            if (!authManager.updateMarketAuth(telegramService, inParam.isBgDomain)) {
                return null;
            }
        }

        LogicParameter outParam = new LogicParameter();
        // The input value must be a Boolean or absent; null and false both mean the reduced list
        // is returned rather than saved.
        Boolean needUpdate = (Boolean)inParam.get(KEY_PAC_APP_INSTALLED);
        
        TelegramGetNewPacApp telegram = new TelegramGetNewPacApp(context, inParam);

        // アプリが利用できない場合は
        // api取得失敗として処理中断
        XRoot xRoot = null;
        // In silent mode, a request failure becomes a null result instead of a thrown
        // AppException.
        if(inParam.isSilentMode) {
            try {
                xRoot = telegramService.getXMLOverConnection(context, telegram);
            } catch (AppException e) {
                return null;
            }
        } else {
            xRoot = telegramService.getXMLOverConnection(context, telegram);
        }
        
        // (添付アプリ)パック含むアプリ一覧の設定
        outParam.put(KEY_PACS, xRoot.pacs);

        // パック一覧からパック名、IDの一覧を抜き出す
        List<ApplicationPackData> packs = new ArrayList<ApplicationPackData>();
        // Null pacs and null applications are skipped; a pac with applications A, null, B yields a
        // package list of A's and B's package names.
        for (XPac pac : xRoot.pacs.pacs)
        {
            // パック情報(1つのパック)をリストに追加
            if(pac != null) {
                // パック名、パックIDの値セット
                ApplicationPackData data = new ApplicationPackData();
                data.setPack_id(pac.pac_id);
                data.setPack_name(pac.pac_name);

                List<String> packageNameList = new ArrayList<String>();
                for (XApplication application : pac.applications.applications) {
                    if (application != null) {
                        ApplicationInfo app = ApplicationInfo.createFromXApplication(application);
                        packageNameList.add(app.getPackageName());
                    }
                }
                data.setPackageNameList(packageNameList);
                
                packs.add(data);
            }
        }
        // パック情報をプリファレンスに保存する
        if (needUpdate != null && needUpdate.booleanValue()) {
            // When saving, KEY_PACS keeps the raw xRoot.pacs value put above.
            KPreferenceUtil.savePackListByPreference(context, packs);
        } else {
            // Otherwise, the raw pacs value is replaced under the same key by the reduced
            // ApplicationPackData list.
            outParam.put(KEY_PACS, packs);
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
    }

    @Override
    protected void onCancelledLogic() {
    }
}
