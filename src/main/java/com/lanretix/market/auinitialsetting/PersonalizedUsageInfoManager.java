/*
 * Serves a personalized usage-status request for electricity usage and/or point information, then
 * broadcasts the outcome. start reads two flags from mIntent, and control then runs through a
 * chain: permission, KSL file, flags, data saver, version check, authentication, and finally the
 * queued GET_PERSONALIZED_USAGE_INFO logic task. Each step either calls the next one or ends the
 * chain with sendError. Success and error bundles are both sent through sendResult under
 * INTENT_ACTION, and the integer under MARKET_GET_PERSONALIZED_USAGE_STATUS_STATE tells them
 * apart. The two flag fields are written in start and read later in the chain, so start must run
 * first.
 */
package com.lanretix.market.auinitialsetting;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanretix.market.activity.ActivityDataSaverEnable;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.logic.LogicCallback;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.logic.LogicType;
import com.lanretix.market.service.DataSaverEnableDialogFinishReceiver;
import com.lanretix.market.util.AuthChecker;
import com.lanretix.market.util.DataSaverUtil;
import com.lanretix.market.util.KLog;
import com.lanretix.market.xml.XDailyList;
import com.lanretix.market.xml.XElectricityUsage;
import com.lanretix.market.xml.XPointInfo;
import com.lanretix.market.xml.XSupplyPointList;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

/**
 * マーケットアプリ パーソナライズAPI処理<br>
 * マーケットアプリ パーソナライズ利用状況取得種別
 */
public class PersonalizedUsageInfoManager extends PersonalizedManagerBase {
    // 結果送信用のアクション
    private static final String INTENT_ACTION = "com.lanretix.market.auinitialsetting.personalizedusagestatus.result";
    private static final String TAG = PersonalizedUsageInfoManager.class.getSimpleName();
    /**
     * Set from the intent extras in start; checkParam requires at least one of the two to be true,
     * and getUsageInfo sends both to the server.
     */
    private boolean mElectoricAplesFlg = false;
    private boolean mStarApesFlg = false;
    private static final String KEY_ELECTRIC_APES = "KEY_ELECTRIC_APES";
    private static final String KEY_STAR_APES = "KEY_STAR_APES";

    // 返回参数 电力供应点号码
    private static final String MARKET_AU_ELECTRIC_SUPPLY_POINT_NUMBER = "MARKET_AU_ELECTRIC_SUPPLY_POINT_NUMBER";
    private static final String MARKET_AU_ELECTRIC_CONSIGNMENT_DATE = "MARKET_AU_ELECTRIC_CONSIGNMENT_DATE";
    // 返回每日费用
    private static final String MARKET_AU_ELECTRIC_DAILY_COST = "MARKET_AU_ELECTRIC_DAILY_COST";
    // points id
    private static final String MARKET_AU_STAR_USEABLE_AU_ID_POINT = "MARKET_AU_STAR_USEABLE_AU_ID_POINT";
    // points com
    private static final String MARKET_AU_STAR_USEABLE_CMN_POINT = "MARKET_AU_STAR_USEABLE_CMN_POINT";
    // points 1
    private static final String MARKET_AU_STAR_USEABLE_LTD_POINT01 = "MARKET_AU_STAR_USEABLE_LTD_POINT01";
    // points 2
    private static final String MARKET_AU_STAR_USEABLE_LTD_POINT02 = "MARKET_AU_STAR_USEABLE_LTD_POINT02";
    // points 3
    private static final String MARKET_AU_STAR_USEABLE_LTD_POINT03 = "MARKET_AU_STAR_USEABLE_LTD_POINT03";
    // 点数的可用标志
    private static final String MARKET_AU_STAR_POINT_USEABLE = "MARKET_AU_STAR_POINT_USEABLE";
    // 处理结果
    private static final String MARKET_GET_PERSONALIZED_USAGE_STATUS_STATE = "MARKET_GET_PERSONALIZED_USAGE_STATUS_STATE";

    private DataSaverEnableDialogFinishReceiver mDatasaverReceiver = null;
    /**
     * Runs when the data-saver dialog broadcasts its finish. It reports ERROR_NETWORK whatever
     * param holds, then unregisters the receiver, so a single registration delivers at most one
     * result.
     */
    private DataSaverEnableDialogFinishReceiver.DataSaverEnableDialogCallback mDataSaverDialogCallback = new DataSaverEnableDialogFinishReceiver.DataSaverEnableDialogCallback() {
        @Override
        public void onResult(HashMap param) {
            sendError(Result.ERROR_NETWORK);
            LocalBroadcastManager.getInstance(mContext.getApplicationContext()).unregisterReceiver(mDatasaverReceiver);
        }
    };

    public PersonalizedUsageInfoManager(Context context) {
        super(context);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void start() {
        KLog.d(TAG, "start()");
        if (null == mIntent) {
            sendError(Result.ERROR_UNKNOWN);
            return;
        }

        // A missing extra reads as false, so an intent without either extra passes the permission
        // and KSL checks and then ends in ERROR_PARAM.
        mElectoricAplesFlg = mIntent.getBooleanExtra(KEY_ELECTRIC_APES, false);
        mStarApesFlg = mIntent.getBooleanExtra(KEY_STAR_APES, false);
        KLog.d(TAG, "KEY_ELECTRIC_APES:" + mElectoricAplesFlg);
        KLog.d(TAG, "KEY_STAR_APES:" + mStarApesFlg);

        if (!checkPermissionGranted()) {
            sendError(Result.ERROR_PERMISSION);
            return;
        }
        checkKsl();
    }

    /**
     * KSLファイルをチェックする。
     */
    private void checkKsl() {
        // An IOException from the KSL check ends the request with ERROR_UNKNOWN, and the flags are
        // not checked.
        try {
            checkKslFile();
        } catch (IOException e) {
            sendError(Result.ERROR_UNKNOWN);
            return;
        }
        checkParam();
    }

    private void checkParam() {
        if (!mElectoricAplesFlg && !mStarApesFlg) {
            sendError(Result.ERROR_PARAM);
            return;
        }
        checkDataSaver();
    }

    private void checkDataSaver() {
        // With data saver active and no Wi-Fi, the request goes to the data-saver path instead of
        // the network calls.
        if (DataSaverUtil.isUsingDataSaverNotUsingWiFi(mContext.getApplicationContext())) {
            datasaverEnable();
        } else {
            checkVersion();
        }
    }

    private void checkVersion() {
        requestCheckVersion(new CheckVersionCallback() {
            @Override
            public void onPostCheckVersion(AuInitialSettingResult result, LogicParameter param) {
                // Both ERROR_VERSION and ERROR_SERVER from the version check become ERROR_SERVER
                // here; ERROR_VERSIONUP comes only from the logic task's cancel path.
                switch (result) {
                    case SUCCESS:
                        checkAuth();
                        break;
                    case ERROR_VERSION:
                    case ERROR_SERVER:
                        sendError(Result.ERROR_SERVER);
                        break;
                    case ERROR_NETWORK:
                        sendError(Result.ERROR_NETWORK);
                        break;
                    default:
                        sendError(Result.ERROR_UNKNOWN);
                        break;
                }
            }
        });
    }

    private void checkAuth() {
        KLog.d(TAG,"checkAuth()");
        AuthChecker authChecker = new AuthChecker();
        authChecker.isAuthorized(mContext.getApplicationContext(),mMarketAuthManager, new AuthChecker.AuthResultCallback() {
            @Override
            public void onResult(boolean isAuth, int result) {
                // Only a positive authorization leads to the usage API call; every other result
                // ends with an error code.
                if (isAuth) {
                    getUsageInfo();
                } else {
                    switch (result) {
                        case AuthChecker.RESULT_ERROR_AST_NOT_ENABLED:
                            sendError(Result.ERROR_SERVER);
                            break;
                        case AuthChecker.RESULT_ERROR_AUTH:
                            sendError(Result.ERROR_AUTH);
                            break;
                        case AuthChecker.RESULT_ERROR_CONNECT:
                            sendError(Result.ERROR_NETWORK);
                            break;
                        default:
                            // Auth result codes not handled above are mapped by
                            // getErrorTypeForGetMarketAuth.
                            sendError(getErrorTypeForGetMarketAuth(result));
                    }
                }
            }
        });
    }

    protected Result getErrorTypeForGetMarketAuth(int result) {
        // Only these six codes map to ERROR_AUTH; any other value, such as 500, gives
        // ERROR_SERVER.
        if ((result == 533) ||
                (result == 534) ||
                (result == 536) ||
                (result == 589) ||
                (result == 578) ||
                (result == 579)) {
            return Result.ERROR_AUTH;
        }
        return Result.ERROR_SERVER;
    }

    private void datasaverEnable() {
        // On API 29 and above the request fails at once with ERROR_NETWORK and only a notification
        // is raised. Below that, the receiver is registered before the dialog activity starts, so
        // its finish broadcast is not missed.
        if (Build.VERSION_CODES.Q <= Build.VERSION.SDK_INT) {
            sendError(Result.ERROR_NETWORK);
            DataSaverUtil.notifyDataSaverEnable(mContext);
            return;
        }
        setDatasaverEnableBroadcastReceiver();
        Intent intent = ActivityDataSaverEnable.createIntent(
                mContext.getApplicationContext(),true,
                "DATA_SAVER_FILTER_AU_INITIAL_SETTING_PERSONALIZED_USAGE_INFO",
                mPackageName, mClassName);
        mContext.startActivity(intent);
    }

    private void setDatasaverEnableBroadcastReceiver() {
        // This action string must match the one passed to ActivityDataSaverEnable.createIntent, or
        // the callback never runs; change both together.
        IntentFilter receiverfilter = new IntentFilter("DATA_SAVER_FILTER_AU_INITIAL_SETTING_PERSONALIZED_USAGE_INFO");
        mDatasaverReceiver = new DataSaverEnableDialogFinishReceiver();
        mDatasaverReceiver.setCallback(mDataSaverDialogCallback);
        LocalBroadcastManager.getInstance(mContext.getApplicationContext()).registerReceiver(mDatasaverReceiver, receiverfilter);
    }

    private void getUsageInfo(){
        KLog.d(TAG, "getUsageInfo()");

        LogicParameter param = new LogicParameter();
        // Silent mode is set on the task, and the two booleans go out as "1" or "2".
        param.isSilentMode = true;
        param.put("electric_apes_flg", conversionElectricApesFlg(mElectoricAplesFlg));
        param.put("star_apes_flg", conversionStarApesFlg(mStarApesFlg));

        // The task is only queued here; startQueue below runs it, and one of the two callbacks
        // delivers the outcome.
        mLogicManager.setQueue(LogicType.GET_PERSONALIZED_USAGE_INFO, new LogicCallback() {
            @Override
            public void taskEndCallback(LogicType logicType, LogicParameter param) throws AppException {
                // Either payload may still be null on its own; createResult then leaves out that
                // payload's keys.
                if (null == param) {
                    sendError(Result.ERROR_SERVER);
                    return;
                }
                XElectricityUsage electricityUsage = (XElectricityUsage) param.get("KEY_ELECTRICITY_USAGE");
                XPointInfo pointInfo = (XPointInfo) param.get("KEY_POINT_INFO");

                Bundle response = createResult(electricityUsage, pointInfo);
                sendResult(INTENT_ACTION, response);
            }

            @Override
            public void taskCancelCallback(LogicType logicType, LogicParameter param) {
                // A continuable telegram exception is reported as ERROR_NETWORK, result code 530
                // as ERROR_VERSIONUP, and anything else as ERROR_SERVER.
                Boolean continuableException = (Boolean)param.get("KEY_TELEGRAM_CONTINUABLE_EXCEPTION");
                if (continuableException != null && continuableException) {
                    sendError(Result.ERROR_NETWORK);
                } else if (param.getResultCode() != 530) {
                    sendError(Result.ERROR_SERVER);
                } else {
                    sendError(Result.ERROR_VERSIONUP);
                }
            }
        },param);

        mLogicManager.startQueue();

    }

    private Bundle createResult(XElectricityUsage electricityUsage, XPointInfo pointInfo) {
        Bundle bundle = new Bundle();

        if (electricityUsage != null) {
            // The three arrays are parallel, one slot per supply point, and the same index i is
            // used in all of them.
            List<XSupplyPointList> supplyPointLists = electricityUsage
                    .supply_point_list;
            String[] supplyPoinNumbers = new String[supplyPointLists.size()];
            String[] consignmentDates = new String[supplyPointLists.size()];
            String[] dailyCosts = new String[supplyPointLists.size()];
            int i = 0;
            for (XSupplyPointList supplyPointList : supplyPointLists) {
                supplyPoinNumbers[i] = getResponseValue(supplyPointList
                        .supply_point_number);

                List<XDailyList> dailyLists = supplyPointList.daily_list;
                // Daily entries are joined with commas in list order. For example, dates d1 and d2
                // with costs 10 and 20 give "d1,d2" and "10,20". An empty daily list gives "", and
                // a null field leaves an empty slot, as in "d1,".
                StringBuffer consignmentDateSb = new StringBuffer();
                StringBuffer dailyCostSb = new StringBuffer();
                boolean first = true;
                for (XDailyList dailyList : dailyLists) {
                    if (!first) {
                        consignmentDateSb.append(",");
                        dailyCostSb.append(",");
                    } else {
                        first = false;
                    }
                    consignmentDateSb.append(getResponseValue(dailyList
                            .consignment_date));
                    dailyCostSb.append(getResponseValue(dailyList
                            .daily_cost));
                }
                consignmentDates[i] = consignmentDateSb.toString();
                dailyCosts[i] = dailyCostSb.toString();
                // i moves forward once per supply point, which keeps the number, date and cost
                // arrays aligned.
                i++;
            }
            // Every entry was already made non-null by getResponseValue, so this pass leaves the
            // arrays as they are.
            bundle.putStringArray(MARKET_AU_ELECTRIC_SUPPLY_POINT_NUMBER,
                    getResponseArrayValue(supplyPoinNumbers));
            bundle.putStringArray(MARKET_AU_ELECTRIC_CONSIGNMENT_DATE,
                    getResponseArrayValue(consignmentDates));
            bundle.putStringArray(MARKET_AU_ELECTRIC_DAILY_COST,
                    getResponseArrayValue(dailyCosts));
        }
        if(pointInfo != null) {
            // Only values that isInt accepts are parsed; a rejected value leaves its key out of
            // the bundle instead of being stored.
            if(isInt(pointInfo.useable_au_id_point)) {
                bundle.putInt(MARKET_AU_STAR_USEABLE_AU_ID_POINT,
                        Integer.parseInt(pointInfo.useable_au_id_point));
            }
            if(isInt(pointInfo.useable_cmn_point)) {
                bundle.putInt(MARKET_AU_STAR_USEABLE_CMN_POINT,
                        Integer.parseInt(pointInfo.useable_cmn_point));
            }
            if(isInt(pointInfo.useable_ltd_point01)) {
                bundle.putInt(MARKET_AU_STAR_USEABLE_LTD_POINT01,
                        Integer.parseInt(pointInfo.useable_ltd_point01));
            }
            if(isInt(pointInfo.useable_ltd_point02)) {
                bundle.putInt(MARKET_AU_STAR_USEABLE_LTD_POINT02,
                        Integer.parseInt(pointInfo.useable_ltd_point02));
            }
            if(isInt(pointInfo.useable_ltd_point03)) {
                bundle.putInt(MARKET_AU_STAR_USEABLE_LTD_POINT03,
                        Integer.parseInt(pointInfo.useable_ltd_point03));
            }
            // The flag is stored only for exactly "0" (false) or "1" (true); any other value
            // leaves the key absent.
            if(isEnablePointUseableValue(pointInfo.point_useable)) {
                bundle.putBoolean(MARKET_AU_STAR_POINT_USEABLE,
                        getResponsePointUseableValue(pointInfo.point_useable));
            }
        }

        // The state is SUCCESS whenever this method runs, even when both payloads were null and
        // the bundle holds nothing else.
        bundle.putInt(MARKET_GET_PERSONALIZED_USAGE_STATUS_STATE,
                Result.SUCCESS.getResult());

        return bundle;
    }

    private Bundle createErrorResult(Result errorCode) {
        // An error bundle carries only the state code, for example 3 for ERROR_NETWORK.
        Bundle bundle = new Bundle();
        bundle.putInt(MARKET_GET_PERSONALIZED_USAGE_STATUS_STATE,
                errorCode.getResult());

        return bundle;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void sendError(Result errorCode) {
        // Errors go out under the same action as success, so receivers must read the state value
        // to tell them apart.
        sendResult(INTENT_ACTION, createErrorResult(errorCode));
    }

    /**
     * レスポンス値空文字設定
     * @param src 値
     * @return 変換後の値
     */
    private String getResponseValue(String src) {
        // Null and "" both become "", so the joined strings and arrays never contain the text
        // "null".
        return (TextUtils.isEmpty(src) ? "" : src);
    }

    private boolean isEnablePointUseableValue(String src) {
        // Null, "" and any value other than "0" or "1" are rejected.
        if (TextUtils.isEmpty(src)) {
            return false;
        }
        switch (src) {
            case "0":
            case "1":
                return true;
            default:
                return false;
        }
    }

    /**
     * point_useableの値を真偽値に変換する。
     * @param src point_useableの値
     * @return "1"の場合true、それ以外はfalse
     */
    private boolean getResponsePointUseableValue(String src) {
        // In this class it is called only after isEnablePointUseableValue has passed; the trailing
        // false covers any other input.
        if (TextUtils.isEmpty(src)) {
            return false;
        }
        switch (src) {
            case "0":
                return false;
            case "1":
                return true;
        }

        return false;
    }

    /**
     * フラグを文字列に変換する。
     * @param flg フラグ
     * @return true:"1" / false:"2"
     */
    private String conversionElectricApesFlg(boolean flg) {
        // Example: electric true and star false give electric_apes_flg "1" and star_apes_flg "2".
        if (flg) {
            return "1";
        } else {
            return "2";
        }
    }

    private String conversionStarApesFlg(boolean flg) {
        // Uses the same mapping as the electric flag: true gives "1", false gives "2".
        if (flg) {
            return "1";
        } else {
            return "2";
        }
    }
}
