/*
 * Copies selected entries between the market KSL file and the DataManager singleton.
 * loadStartupKslData reads every entry through KslFile.loadAll and passes each recognised key to
 * the matching DataManager setter. saveStartupKslData gathers the same fields from DataManager
 * into a map and writes it with KslFile.save. Both log a begin and an end marker around the work,
 * and an IOException is printed and otherwise ignored.
 */
package com.lanretix.market.data;

import android.content.Context;
import android.text.TextUtils;

import com.lanretix.market.device.ProtectedDataManager;
import com.lanretix.market.util.KLog;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * 起動時のKSLファイル一括読み込み・書き込み
 */
public class KslData {

    /**
     * Shared static state, written under KEY_ASTPROXY_AUONE_TOKEN_SET only when non-empty;
     * loadStartupKslData does not read that key back.
     */
    public static String aSTProxyAuOneToken = "";  //!< リクエスト時のAuOneToken保持変数
    /**
     * KSL 起動時 読み込み要求
     *
     * @param mContext アプリケーションコンテキスト
     * @param kslFile  Ksfファイルオブジェクト
     */
    public static void loadStartupKslData(Context mContext, File kslFile) {

        KLog.beginProcess("KSLファイル一括読み込み要求", null);
        
        Map<String, String> loadStartupKslData;
        try {
            loadStartupKslData = KslFile.loadAll(mContext, kslFile);
            // Copying into a TreeMap visits entries in ascending key order; each key matches at
            // most one branch, so the order does not change which setters run.
            Iterator iterator = new TreeMap(loadStartupKslData).entrySet().iterator();
            
            DataManager dataManeger = DataManager.getInstance();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                String key = (String) entry.getKey();
                String value = (String) entry.getValue();
                // Keys are compared exactly, so any key not listed here is skipped, including the
                // KEY_AUONE_TOKEN_ entries that DataAccessor builds from secret and key.
                if (key.equals("KEY_SYSTEM_AU_ONE_ID")) {
                    dataManeger.setAuOneId(value);
                }

                if (key.equals("KEY_ALIAS_AU_ONE_ID")) {
                    dataManeger.setAliasAuoneId(value);
                }

                if (key.equals("KEY_MARKET_AUTH")) {
                    dataManeger.setMarketAuth(value);
                }

                if (key.equals("KEY_MARKET_AUTH_UPDATE_INTERVAL")) {
                    dataManeger.setMarketAuthUpdateInterval(value);
                }

                if (key.equals("KEY_CP_KEY")) {
                    dataManeger.setCpKey(value);
                }

                if (key.equals("KEY_CP_SECRET")) {
                    dataManeger.setCpSecret(value);
                }

                if (key.equals("KEY_LAST_AUONE_TOKEN_")) {
                    dataManeger.setAuOneToken(value);
                }

                if (key.equals("KEY_PASSDAY_START")) {
                    dataManeger.setPassdayStart(value);
                }

                if (key.equals("KEY_PASSDAY_END")) {
                    dataManeger.setPassdayEnd(value);
                }
            }

        } catch (IOException ex) {
            // loadAll is the only call that throws here, so a read failure happens before any
            // setter runs and DataManager keeps its earlier values.
            ex.printStackTrace();
        }
        
        KLog.endProcess("KSLファイル一括読み込み要求", null);
    }

    /**
     * KSL 起動時 保存要求
     * 
     * @param mContext  アプリケーションコンテキスト
     * @param kslFile Kslファイル
     *
     */
    public static void saveStartupKslData(Context mContext, File kslFile) {
        KLog.beginProcess("KSLファイル一括書き込み要求", null);
        
        Map<String, String> kslDataMap = new HashMap<String, String>();
        DataManager dataManeger = DataManager.getInstance();
        // Values are put into the map as DataManager returns them, even when null or empty.
        kslDataMap.put("KEY_CP_KEY", dataManeger.getCpKey());
        kslDataMap.put("KEY_CP_SECRET", dataManeger.getCpSecret());
        kslDataMap.put("KEY_MARKET_AUTH", dataManeger.getMarketAuth());
        kslDataMap.put("KEY_MARKET_AUTH_UPDATE_INTERVAL", dataManeger.getMarketAuthUpdateInterval());
        
        kslDataMap.put("KEY_SYSTEM_AU_ONE_ID", dataManeger.getAuOneId());
        if (!TextUtils.isEmpty(aSTProxyAuOneToken)) {
            kslDataMap.put("KEY_ASTPROXY_AUONE_TOKEN_SET", aSTProxyAuOneToken);
        }
        
        kslDataMap.put("KEY_ALIAS_AU_ONE_ID", dataManeger.getAliasAuoneId());
        // The last token is saved only when getDeviceAuthType returns 2; otherwise the map carries
        // no KEY_LAST_AUONE_TOKEN_ entry.
        if (ProtectedDataManager.getInstance().getDeviceAuthType(mContext) == 2) {
            kslDataMap.put("KEY_LAST_AUONE_TOKEN_", dataManeger.getAuOneToken());
        }

        kslDataMap.put("KEY_PASSDAY_START", dataManeger.getPassdayStart());
        kslDataMap.put("KEY_PASSDAY_END", dataManeger.getPassdayEnd());
        
        try {
            KslFile.save(mContext, kslFile, kslDataMap);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        
        KLog.endProcess("KSLファイル一括書き込み要求", null);

    }
    
}
