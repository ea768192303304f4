/*
 * Handles a request for a weekly or monthly personalized app ranking and answers with a result
 * bundle sent under one action. start reads the ranking type, status id and referer from mIntent
 * and checks permission, then either runs a version check or goes straight to the parameter check.
 * From there control passes through the data saver check, the auth check and a queued logic task,
 * whose customer and app list are flattened into parallel arrays. Failures along the way go
 * through sendError, which sends a bundle holding only a state code. mRankingType, mStatusId and
 * mReferer are set in start and read by every later step, so start must run first.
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
import com.lanretix.market.data.ApplicationInfo;
import com.lanretix.market.data.Customer;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.logic.LogicCallback;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.logic.LogicType;
import com.lanretix.market.service.DataSaverEnableDialogFinishReceiver;
import com.lanretix.market.util.AuthChecker;
import com.lanretix.market.util.DataSaverUtil;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.KPackageManager;
import com.lanretix.market.util.KStringUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

public class PersonalizedAppListManager extends PersonalizedManagerBase {
    private static final String TAG = PersonalizedAppListManager.class.getSimpleName();

    /**
     * Action for every reply, success and error alike, so the receiver tells them apart by the
     * MARKET_GET_PERSONALIZED_APP_LIST_STATE value.
     */
    private static final String INTENT_ACTION = "com.lanretix.market.auinitialsetting.personalizedapplist.result";

    /** インテントに追加 (必須)：ランキングの種類 */
    private static final String KEY_RANKING_TYPE = "KEY_RANKING_TYPE";
    /** インテントに追加 (必須)：解析連携ID */
    private static final String KEY_STATUS_ID = "KEY_STATUS_ID";
    /** インテントに追加：内部参照元ID */
    private static final String KEY_REFERER = "KEY_REFERER";

    /** リザルトに追加：実行結果 */
    private static final String MARKET_GET_PERSONALIZED_APP_LIST_STATE = "MARKET_GET_PERSONALIZED_APP_LIST_STATE";
    /** リザルトに追加：ランキングの種類 */
    private static final String MARKET_APP_LIST_RANKING_TYPE = "MARKET_APP_LIST_RANKING_TYPE";
    /** リザルトに追加：お客様名称 */
    private static final String MARKET_CUSTOMER_NAME = "MARKET_CUSTOMER_NAME";
    /** リザルトに追加：性別 */
    private static final String MARKET_APP_LIST_GENDER = "MARKET_APP_LIST_GENDER";
    /** リザルトに追加：年齢 */
    private static final String MARKET_APP_LIST_AGE = "MARKET_APP_LIST_AGE";
    /** リザルトに追加：料金プラン */
    private static final String MARKET_APP_LIST_PLAN = "MARKET_APP_LIST_PLAN";
    /** リザルトに追加：アプリID */
    private static final String MARKET_APPLICATION_ID = "MARKET_APPLICATION_ID";
    /** リザルトに追加：パッケージ名 */
    private static final String MARKET_PACKAGE = "MARKET_PACKAGE";
    /** リザルトに追加：アプリケーション名 */
    private static final String MARKET_APPLICATION_NAME = "MARKET_APPLICATION_NAME";
    /** リザルトに追加：ショルダー文 */
    private static final String MARKET_SHOULDER_SENTENCE = "MARKET_SHOULDER_SENTENCE";
    /** リザルトに追加：アイコンURL */
    private static final String MARKET_ICON_URL = "MARKET_ICON_URL";
    /** リザルトに追加：バージョンコード */
    private static final String MARKET_VERSION_CODE = "MARKET_VERSION_CODE";
    /** リザルトに追加：バージョン名 */
    private static final String MARKET_VERSION_NAME = "MARKET_VERSION_NAME";
    /** リザルトに追加：サイズ */
    private static final String MARKET_APPLICATION_SIZE = "MARKET_APPLICATION_SIZE";
    /** リザルトに追加：ランキングナンバー */
    private static final String MARKET_RANKING_NO = "MARKET_RANKING_NO";
    /** リザルトに追加：アプリ状態 */
    private static final String MARKET_APPLICATION_PROPRIETY = "MARKET_APPLICATION_PROPRIETY";
    /** リザルトに追加：カテゴリー1 */
    private static final String MARKET_CATEGORY_LEVEL1 = "MARKET_CATEGORY_LEVEL1";
    /** リザルトに追加：カテゴリー2 */
    private static final String MARKET_CATEGORY_LEVEL2 = "MARKET_CATEGORY_LEVEL2";
    /** リザルトに追加：カテゴリー3 */
    private static final String MARKET_CATEGORY_LEVEL3 = "MARKET_CATEGORY_LEVEL3";

    /**
     * Values returned by getPropriety and placed per app in the MARKET_APPLICATION_PROPRIETY
     * array.
     */
    private static final int PROPRIETY_INSTALLED = 0;
    private static final int PROPRIETY_DOWNLOAD = 1;
    private static final int PROPRIETY_UPDATE = 2;

    /**
     * Maps the integer ranking type from the request intent; the numbers 2 and 3 are also what
     * getList sends as the ranking_type string.
     */
    private enum RankingType {
        WEEKLY(2),
        MONTHLY(3),
        UNKNOWN(0);

        private int type;

        private RankingType(int type) {
            this.type = type;
        }

        private int getType() {
            return type;
        }

        /**
         * Overloads the enum's String-based valueOf with an int lookup by linear scan. Any value
         * other than 2 or 3 returns UNKNOWN: for example 1, or the default 0 when the extra is
         * missing.
         */
        public static RankingType valueOf(int value) {
            for (RankingType type : RankingType.values()) {
                if (value == type.getType()) {
                    return type;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * Filled from the intent in start and read later by checkParam, getList and createResult.
     */
    private RankingType mRankingType = null;
    private String mStatusId = null;
    private String mReferer = null;

    public PersonalizedAppListManager(Context context) {
        super(context);
    }

    @Override
    public void start() {
        KLog.d(TAG, "start()");

        // Without a request intent nothing can be read, so the flow ends here with an unknown
        // error.
        if (mIntent == null) {
            sendError(Result.ERROR_UNKNOWN);
            return;
        }

        // A missing or unknown type is not rejected here but in checkParam, so the permission and
        // version checks still run first.
        mRankingType = RankingType.valueOf(mIntent.getIntExtra(KEY_RANKING_TYPE, 0));
        mStatusId = mIntent.getStringExtra(KEY_STATUS_ID);
        mReferer = mIntent.getStringExtra(KEY_REFERER);

        KLog.d(TAG, "MARKET_RANKING_TYPE:" + mRankingType.getType());

        // Checked before any network work; a refusal ends the flow.
        if (!checkPermissionGranted()) {
            sendError(Result.ERROR_PERMISSION);
            return;
        }

        try {
            // If either local check fails, the version check runs first and reaches checkParam
            // only when it succeeds; otherwise checkParam is called directly. An IOException from
            // the checks becomes ERROR_UNKNOWN.
            if (!checkKslFile() || !checkCpKeyAndCpSecret(mContext)) {
                checkVersion();
            } else {
                checkParam();
            }
        } catch (IOException e) {
            sendError(Result.ERROR_UNKNOWN);
        }
    }

    /**
     * マーケットが最新のバージョンかチェックする
     */
    private void checkVersion() {
        requestCheckVersion(new CheckVersionCallback() {
            @Override
            public void onPostCheckVersion(AuInitialSettingResult result,
                    LogicParameter objLogicParam) {
                // Translates the version check outcome into the client result; an outdated market
                // (ERROR_VERSION) is reported to the client as a server error.
                switch (result) {
                    case SUCCESS:
                        checkParam();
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

    /**
     * パラメータチェック
     */
    private void checkParam() {
        // Both the ranking type and the status id are required; either failing stops the flow with
        // ERROR_PARAM.
        if (mRankingType == RankingType.UNKNOWN) {
            sendError(Result.ERROR_PARAM);
            return;
        }

        if (!validateStatusId(mStatusId)) {
            sendError(Result.ERROR_PARAM);
            return;
        }

        checkDataSaver();
    }

    /**
     * データセーバーによるバックグラウンド通信の無効化チェック
     */
    private void checkDataSaver() {
        // Fetching stops here when data saver is on without Wi-Fi; the list is only requested in
        // the other branch.
        if (DataSaverUtil.isUsingDataSaverNotUsingWiFi(mContext.getApplicationContext())) {
            datasaverEnable();
        } else {
            checkAuth();
        }
    }

    /**
     * データセーバー通知ダイアログの表示　及び通知した旨のエラー返却
     */
    private void datasaverEnable() {
        // From Android Q on, the error is sent at once and a notification is posted. Below Q, a
        // dialog activity is shown and the error is held back until the dialog's finish broadcast
        // reaches mDataSaverDialogCallback. Neither branch fetches the list.
        if (Build.VERSION_CODES.Q <= Build.VERSION.SDK_INT) {
            sendError(Result.ERROR_NETWORK);
            DataSaverUtil.notifyDataSaverEnable(mContext);
        } else {
            // Registered before the activity starts so the finish broadcast cannot arrive before a
            // receiver is listening.
            setDatasaverEnableBroadcastReceiver();

            // Must equal the action in the IntentFilter built in
            // setDatasaverEnableBroadcastReceiver, or the finish broadcast is never delivered.
            String action = "DATA_SAVER_FILTER_AU_INITIAL_SETTING_PERSONALIZED_APP_LIST";
            Intent intent = ActivityDataSaverEnable.createIntent(mContext.getApplicationContext(),
                    true, action, mPackageName, mClassName);
            mContext.startActivity(intent);
        }
    }

    /**
     * データセーバー通知ダイアログからの終了通知を受けるレシーバ
     */
    private DataSaverEnableDialogFinishReceiver mDatasaverReceiver = null;

    /**
     * Registers on LocalBroadcastManager, so only broadcasts sent inside this process reach the
     * receiver; it is unregistered in mDataSaverDialogCallback once the dialog finishes.
     */
    private void setDatasaverEnableBroadcastReceiver() {
        IntentFilter datasaver_intent = new IntentFilter(
                "DATA_SAVER_FILTER_AU_INITIAL_SETTING_PERSONALIZED_APP_LIST");
        mDatasaverReceiver = new DataSaverEnableDialogFinishReceiver();
        mDatasaverReceiver.setCallback(mDataSaverDialogCallback);
        LocalBroadcastManager.getInstance(mContext.getApplicationContext())
                .registerReceiver(mDatasaverReceiver, datasaver_intent);
    }

    /**
     * データセーバー通知ダイアログ終了通知のコールバック
     */
    private DataSaverEnableDialogFinishReceiver.DataSaverEnableDialogCallback mDataSaverDialogCallback = new DataSaverEnableDialogFinishReceiver.DataSaverEnableDialogCallback() {
        @Override
        public void onResult(HashMap datasaverEnableResult) {
            sendError(Result.ERROR_NETWORK);

            LocalBroadcastManager.getInstance(mContext.getApplicationContext())
                    .unregisterReceiver(mDatasaverReceiver);
        }
    };

    /**
     * auサービスへの認証を取得する
     */
    private void checkAuth() {
        KLog.d(TAG, "checkAuth()");
        // The callback ignores isAuth and resultCode, so getList runs whatever the auth outcome.
        new AuthChecker().isAuthorized(mContext.getApplicationContext(), mMarketAuthManager,
                new AuthChecker.AuthResultCallback() {
                    @Override
                    public void onResult(boolean isAuth, int resultCode) {
                        getList();
                    }
                });
    }

    /**
     * パーソナライズドアプリを取得する
     */
    private void getList() {
        KLog.d(TAG, "getList()");

        LogicParameter objLogicParam = new LogicParameter();
        objLogicParam.isSilentMode = true; // エラーダイアログを表示させない

        if (!TextUtils.isEmpty(mReferer)) {
            objLogicParam.put("referer", mReferer);
        }

        // Sends the same number as RankingType.getType, as a string; UNKNOWN has already been
        // rejected by checkParam.
        switch (mRankingType) {
            case WEEKLY:
                objLogicParam.put("ranking_type", "2");
                break;
            case MONTHLY:
                objLogicParam.put("ranking_type", "3");
                break;
            case UNKNOWN:
            default:
                // 事前にパラメータチェック済みのため到達しない想定
                break;
        }

        if (!TextUtils.isEmpty(mStatusId)) {
            objLogicParam.put("status_id", mStatusId);
        }

        // The task is only queued here and begins when startQueue runs below. Exactly one of the
        // two callbacks is expected to deliver the outcome.
        mLogicManager.setQueue(LogicType.GET_PERSONALIZED_APP_LIST, new LogicCallback() {
            @Override
            public void taskEndCallback(LogicType logicType, LogicParameter logicParameter)
                    throws AppException {

                // A completed task with no parameter is treated as a server failure.
                if (logicParameter == null) {
                    sendError(Result.ERROR_SERVER);
                    return;
                }

                Customer customer = (Customer) logicParameter
                        .get("KEY_CUSTOMER");
                List<ApplicationInfo> appInfoList = (List<ApplicationInfo>) logicParameter
                        .get("KEY_APP_LIST");

                Bundle extras = createResult(customer, appInfoList);
                sendResult(INTENT_ACTION, extras);
            }

            @Override
            public void taskCancelCallback(LogicType logicType, LogicParameter logicParameter) {
                // A continuable telegram exception means a network error. Otherwise result code
                // 530 asks the client for a version-up, and any other code is a server error.
                Boolean isContinuable = (Boolean) logicParameter
                        .get("KEY_TELEGRAM_CONTINUABLE_EXCEPTION");
                if (isContinuable != null && isContinuable) {
                    sendError(Result.ERROR_NETWORK);
                    return;
                }

                if (logicParameter.getResultCode() != 530) {
                    sendError(Result.ERROR_SERVER);
                } else {
                    sendError(Result.ERROR_VERSIONUP);
                }
            }
        }, objLogicParam);

        mLogicManager.startQueue();
    }

    /**
     * 取得したパーソナライズドアプリからレスポンスを作成する
     */
    private Bundle createResult(Customer customer, List<ApplicationInfo> appInfoList) {

        // Shared by every getPropriety call in the loop below, one lookup per app.
        KPackageManager kPm = new KPackageManager(mContext.getApplicationContext());

        int appCount = appInfoList.size();

        // Parallel arrays: index i in each one describes the same app, in the order of
        // appInfoList. An empty list yields zero-length arrays, and the bundle still reports
        // SUCCESS.
        String[] applicationId = new String[appCount];
        String[] pckageName = new String[appCount];
        String[] applicationName = new String[appCount];
        String[] shoulderSentence = new String[appCount];
        String[] iconUrl = new String[appCount];
        int[] versionCode = new int[appCount];
        String[] versionName = new String[appCount];
        int[] rankingNo = new int[appCount];
        long[] applicationSize = new long[appCount];
        int[] appStatus = new int[appCount];
        String[] category1 = new String[appCount];
        String[] category2 = new String[appCount];
        String[] category3 = new String[appCount];

        for (int i = 0; i < appCount; i++) {
            ApplicationInfo applicationInfo = appInfoList.get(i);

            applicationId[i] = applicationInfo.getApplicationId();
            pckageName[i] = applicationInfo.getPackageName();
            applicationName[i] = applicationInfo.getApplicationName();
            shoulderSentence[i] = applicationInfo.getShoulder();
            iconUrl[i] = applicationInfo.getIcon_url();
            // The version code, data size and rank are expected as numeric strings. An empty or
            // non-numeric value falls back to 0.
            versionCode[i] = KStringUtil.parseInt(applicationInfo.getApplicationVersionCode(), 0);
            versionName[i] = applicationInfo.getApplicationVersion();
            // For example "2048" gives 2048L, while null, "" or "12 MB" give 0L.
            applicationSize[i] = parseLongOrDefault(applicationInfo.getDataSize(), 0L);
            rankingNo[i] = KStringUtil.parseInt(applicationInfo.getRank(), 0);
            appStatus[i] = getPropriety(kPm, applicationInfo);
            category1[i] = applicationInfo.getMainCategory();
            category2[i] = applicationInfo.getSubCategory();
            category3[i] = applicationInfo.getSubSubCategory();
        }

        Bundle bundle = new Bundle();
        // The success reply carries the state, ranking type, customer fields and all the per-app
        // arrays under the same action as errors.
        bundle.putInt(MARKET_GET_PERSONALIZED_APP_LIST_STATE, Result.SUCCESS.getResult());
        bundle.putInt(MARKET_APP_LIST_RANKING_TYPE, mRankingType.getType());
        bundle.putString(MARKET_CUSTOMER_NAME, customer.getName());
        // A non-numeric gender is sent as 0. A non-numeric age is left out of the bundle entirely,
        // so the reader gets its own getInt default.
        if (isInt(customer.getGender())) {
            bundle.putInt(MARKET_APP_LIST_GENDER, Integer.parseInt(customer.getGender()));
        } else {
            bundle.putInt(MARKET_APP_LIST_GENDER, 0);
        }
        if (isInt(customer.getAge())) {
            bundle.putInt(MARKET_APP_LIST_AGE, Integer.parseInt(customer.getAge()));
        }
        bundle.putString(MARKET_APP_LIST_PLAN, customer.getPlan());
        bundle.putStringArray(MARKET_APPLICATION_ID, applicationId);
        bundle.putStringArray(MARKET_PACKAGE, pckageName);
        bundle.putStringArray(MARKET_APPLICATION_NAME, applicationName);
        bundle.putStringArray(MARKET_SHOULDER_SENTENCE, shoulderSentence);
        bundle.putStringArray(MARKET_ICON_URL, iconUrl);
        bundle.putIntArray(MARKET_VERSION_CODE, versionCode);
        bundle.putStringArray(MARKET_VERSION_NAME, versionName);
        bundle.putLongArray(MARKET_APPLICATION_SIZE, applicationSize);
        bundle.putIntArray(MARKET_RANKING_NO, rankingNo);
        bundle.putIntArray(MARKET_APPLICATION_PROPRIETY, appStatus);
        bundle.putStringArray(MARKET_CATEGORY_LEVEL1, category1);
        bundle.putStringArray(MARKET_CATEGORY_LEVEL2, category2);
        bundle.putStringArray(MARKET_CATEGORY_LEVEL3, category3);

        return bundle;
    }

    /**
     * Returns DOWNLOAD when the package, stubs included, is not found. It returns UPDATE when the
     * package is found, the local version code is known (not -1) and the server code is higher:
     * for example server "105" against local 100. Every other case is INSTALLED, including local
     * -1 or an unparsable server code, which becomes 0.
     */
    private int getPropriety(KPackageManager kPm, ApplicationInfo applicationInfo) {
        int appVersionCode = KStringUtil.parseInt(applicationInfo.getApplicationVersionCode(), 0);

        if (!kPm.existsPackageWithStub(applicationInfo.getPackageName(), true)) {
            // インストールされていない
            return PROPRIETY_DOWNLOAD;
        } else if (applicationInfo.getLocalVersionCode() != -1
                && appVersionCode > applicationInfo.getLocalVersionCode()) {
            // アップデート可能
            return PROPRIETY_UPDATE;
        }

        return PROPRIETY_INSTALLED;
    }

    /**
     * Long.parseLong throws NumberFormatException for null as well as for malformed text, so both
     * cases return defaultValue.
     */
    private static long parseLongOrDefault(String value, long defaultValue) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Error replies carry only the state code; none of the ranking or app keys are set.
     */
    private Bundle createErrorResult(Result error) {
        Bundle bundle = new Bundle();
        bundle.putInt(MARKET_GET_PERSONALIZED_APP_LIST_STATE, error.getResult());
        return bundle;
    }

    /* サービスのクライアントへのエラーメッセージ送信 */
    @Override
    protected void sendError(Result error) {
        // Overrides the base class so errors go out under the same action as a successful result.
        sendResult(INTENT_ACTION, createErrorResult(error));
    }
}
