/*
 * Requests the market update schedule from the server and unpacks the parsed XML response into a
 * LogicParameter keyed by the constants below. doInBackgroundLogic initializes KStaticInfo, sends
 * a TelegramGetMarketUpdateTime built from the input parameters through telegramService, and
 * copies fields from up to five response sections. onPostExecuteLogic passes the filled parameter
 * to callTaskEnd. The market update and version-up sections are copied unconditionally, while the
 * three app update sections are copied only when present, so their keys may be missing from the
 * result.
 */
package com.lanretix.market.logic;

import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.TelegramException;
import com.lanretix.market.logic.telegram.TelegramGetMarketUpdateTime;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.KStaticInfo;
import com.lanretix.market.xml.XRoot;

public class LogicGetMarketUpdateTime extends LogicBase {
    /**
     * Log tag passed to KLog in the lifecycle hooks; it is not used as a parameter key.
     */
    public static final String TAG = "GET_MARKET_UPDATE_TIME";
    /********************************************************************
     * 出力キー
     ********************************************************************/
    public static final String KEY_MARKET_UPDATE_INTERVAL_INFO = "KEY_MARKET_UPDATE_INTERVAL_INFO";
    public static final String KEY_MARKET_UPDATE_START_TIMES = "KEY_MARKET_UPDATE_START_TIMES";
    public static final String KEY_MARKET_UPDATE_END_TIMES = "KEY_MARKET_UPDATE_END_TIMES";
    public static final String KEY_MARKET_UPDATE_BASE_DATE = "KEY_MARKET_UPDATE_BASE_DATE";
    public static final String KEY_MARKET_UPDATE_UPDATE_ORDER = "KEY_MARKET_UPDATE_UPDATE_ORDER";
    public static final String KEY_MARKET_UPDATE_ASSIGN_TERM = "KEY_MARKET_UPDATE_ASSIGN_TERM";
    public static final String KEY_VERSION_UP_MUST = "KEY_VERSION_UP_MUST";
    public static final String KEY_VERSION_UP_NEED = "KEY_VERSION_UP_NEED";
    public static final String KEY_VERSION_UP_VERSION = "KEY_VERSION_UP_VERSION";
    public static final String KEY_VERSION_UP_URL = "KEY_VERSION_UP_URL";
    public static final String KEY_VERSION_UP_DT = "KEY_VERSION_UP_DT";
    /**
     * Keys from here to KEY_APP_UPDATE_UPDATE_ORDER come from the packet auto-update section and
     * are put only when that section is in the response.
     */
    public static final String KEY_APP_UPDATE_START_TIMES = "KEY_APP_UPDATE_START_TIMES";
    public static final String KEY_APP_UPDATE_END_TIMES = "KEY_APP_UPDATE_END_TIMES";
    public static final String KEY_APP_UPDATE_UPDATE_ORDER = "KEY_APP_UPDATE_UPDATE_ORDER";
    /**
     * Keys from here to KEY_WIFI_UPDATE_ORDER come from the Wi-Fi update section; KEY_BASE_DATE is
     * that section's base date, separate from KEY_MARKET_UPDATE_BASE_DATE.
     */
    public static final String KEY_START_BUSY_TIMES = "KEY_START_BUSY_TIMES";
    public static final String KEY_END_BUSY_TIMES = "KEY_END_BUSY_TIMES";
    public static final String KEY_START_REALLOCATION_TIMES = "KEY_START_REALLOCATION_TIMES";
    public static final String KEY_END_REALLOCATION_TIMES = "KEY_END_REALLOCATION_TIMES";
    public static final String KEY_BASE_DATE = "KEY_BASE_DATE";
    public static final String KEY_WIFI_UPDATE_ORDER = "KEY_WIFI_UPDATE_ORDER";
    /**
     * Keys from here down come from the nighttime download section and are put only when that
     * section is present.
     */
    public static final String KEY_START_NIGHTTIME_DL_TIME = "KEY_START_NIGHTTIME_DL_TIME";
    public static final String KEY_END_NIGHTTIME_DL_TIME = "KEY_END_NIGHTTIME_DL_TIME";
    public static final String KEY_NIGHTTIME_DL_TERM = "KEY_NIGHTTIME_DL_TERM";
    public static final String KEY_NIGHTTIME_UPDATE_ORDER = "KEY_NIGHTTIME_UPDATE_ORDER";

    /**
     * バックグランドでのロジック実行処理開始時のログ出力
     */
    @Override
    protected void onPreExecuteLogic() {
        KLog.d(TAG, "onPreExecuteLogic");
    }

    /**
     * バックグランドでのロジック実行処理
     * @param inParam ロジック実行時に必要な入力パラメータ
     */
    @Override
    protected LogicParameter doInBackgroundLogic(LogicParameter inParam) throws AppException {
        // The result is a new parameter, so keys from inParam are not passed on to callTaskEnd.
        LogicParameter outParam = new LogicParameter();
        TelegramGetMarketUpdateTime telegram = new TelegramGetMarketUpdateTime(context, inParam);

        // Runs on every call, before the network request is sent.
        KStaticInfo.initialize(context);

        XRoot xRoot = telegramService.getXMLOverConnection(context, telegram);

        // A null parse result ends the logic with an exception rather than with an empty
        // parameter.
        if (xRoot == null) {
            throw new TelegramException();
        }

        // マーケット更新確認の設定をセットアップ
        outParam.put(KEY_MARKET_UPDATE_INTERVAL_INFO, xRoot.market_update_info.interval_info);
        outParam.put(KEY_MARKET_UPDATE_START_TIMES, xRoot.market_update_info.start_times);
        outParam.put(KEY_MARKET_UPDATE_END_TIMES, xRoot.market_update_info.end_times);
        outParam.put(KEY_MARKET_UPDATE_BASE_DATE, xRoot.market_update_info.base_date);
        outParam.put(KEY_MARKET_UPDATE_UPDATE_ORDER, xRoot.market_update_info.update_order);
        outParam.put(KEY_MARKET_UPDATE_ASSIGN_TERM, xRoot.market_update_info.assign_term);

        // バージョンアップ情報
        outParam.put(KEY_VERSION_UP_MUST, xRoot.versionup.must);
        // Version-up fields are stored exactly as the response gives them, with no parsing or
        // defaulting here.
        outParam.put(KEY_VERSION_UP_NEED, xRoot.versionup.need);
        outParam.put(KEY_VERSION_UP_VERSION, xRoot.versionup.version);
        outParam.put(KEY_VERSION_UP_URL, xRoot.versionup.url);
        outParam.put(KEY_VERSION_UP_DT, xRoot.versionup.dt);

        // アプリ個別自動更新(パケット)情報
        if (xRoot.apl_update_info != null){
            outParam.put(KEY_APP_UPDATE_START_TIMES, xRoot.apl_update_info.start_times);
            outParam.put(KEY_APP_UPDATE_END_TIMES, xRoot.apl_update_info.end_times);
            outParam.put(KEY_APP_UPDATE_UPDATE_ORDER, xRoot.apl_update_info.update_order);
        }

        // アプリ個別自動更新(Wi-Fi)情報
        if (xRoot.apl_wifi_update_info != null) {
            outParam.put(KEY_START_BUSY_TIMES, xRoot.apl_wifi_update_info.start_busy_times);
            outParam.put(KEY_END_BUSY_TIMES, xRoot.apl_wifi_update_info.end_busy_times);
            outParam.put(KEY_START_REALLOCATION_TIMES,xRoot.apl_wifi_update_info.start_reallocation_times);
            outParam.put(KEY_END_REALLOCATION_TIMES, xRoot.apl_wifi_update_info.end_reallocation_times);
            outParam.put(KEY_BASE_DATE, xRoot.apl_wifi_update_info.base_date);
            outParam.put(KEY_WIFI_UPDATE_ORDER, xRoot.apl_wifi_update_info.update_order);
        }
        // アプリ自動更新(深夜ダウンロード)(Wi-Fi)情報
        if (xRoot.apl_nighttime_dl_info != null) {
            // The output key names drop the trailing s of the response fields; for example,
            // start_nighttime_dl_times is stored under KEY_START_NIGHTTIME_DL_TIME.
            outParam.put(KEY_START_NIGHTTIME_DL_TIME, xRoot.apl_nighttime_dl_info.start_nighttime_dl_times);
            outParam.put(KEY_END_NIGHTTIME_DL_TIME, xRoot.apl_nighttime_dl_info.end_nighttime_dl_times);
            outParam.put(KEY_NIGHTTIME_DL_TERM, xRoot.apl_nighttime_dl_info.nighttime_dl_term);
            outParam.put(KEY_NIGHTTIME_UPDATE_ORDER, xRoot.apl_nighttime_dl_info.update_order);
        }
        return outParam;
    }

    @Override
    protected void onCancelledLogic() {
        // Cancellation only logs; this method passes nothing to callTaskEnd.
        KLog.d(TAG, "onCancelledLogic");
    }

    @Override
    protected void onPostExecuteLogic(LogicParameter outParam) throws AppException {
        // Hands the parameter built in doInBackgroundLogic to callTaskEnd, which is how the result
        // leaves this logic.
        callTaskEnd(outParam);
    }
}
