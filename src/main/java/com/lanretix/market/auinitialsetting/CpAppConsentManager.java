/*
 * Handles a request for an app's consent and content information and reports the outcome as a
 * result Bundle broadcast under ACTION. Every result carries the requested application ID and a
 * numeric code from CpAppConsentState. start reads the ID from the incoming intent and stops if
 * permission is missing. If checkKslFile or checkCpKeyAndCpSecret fails, it runs an asynchronous
 * version check, and checkParam continues either directly or from that check's SUCCESS callback.
 * checkParam validates the ID and the data saver state, then queues an INITIAL_APP_CONTENTS logic
 * task whose callbacks send either the success Bundle or an error code.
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
import com.lanretix.market.exception.AppException;
import com.lanretix.market.logic.LogicCallback;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.logic.LogicType;
import com.lanretix.market.service.DataSaverEnableDialogFinishReceiver;
import com.lanretix.market.util.DataSaverUtil;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.KValidationUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

public class CpAppConsentManager extends AuInitialSettingManagerBase {

    /** ログの識別用タグ. */
    private static final String TAG = CpAppConsentManager.class.getSimpleName();

    /** intent filterに定義するアクション名. */
    public static final String ACTION = "com.lanretix.market.auinitialsetting.cpappconsent.result";

    /** 結果用Bundleに付加するキー. */
    public static final String MARKET_GET_CP_APP_CONSENT_RESULT = "MARKET_GET_CP_APP_CONSENT_RESULT";

    /** 結果用Bundleに付加するキー. */
    public static final String MARKET_APPLICATION_ID = "MARKET_APPLICATION_ID";
    /**
     * These keys are written only by createResultSuccess, so they appear in the Bundle only for a
     * SUCCESS result.
     */
    private static final String MARKET_USER_AGREEMENT = "MARKET_USER_AGREEMENT";
    private static final String MARKET_SERVICE_CONTENTS = "MARKET_SERVICE_CONTENTS";
    private static final String MARKET_SCREENSHOTS_URL = "MARKET_SCREENSHOTS_URL";
    private static final String MARKET_USER_INFORMATION = "MARKET_USER_INFORMATION";
    private static final String MARKET_USER_PURPOSE = "MARKET_USER_PURPOSE";
    private static final String MARKET_USER_DESTINATION = "MARKET_USER_DESTINATION";
    private static final String MARKET_USER_DETAIL_URL = "MARKET_USER_DETAIL_URL";
    private static final String MARKET_CONSENT_CONTENTS = "MARKET_CONSENT_CONTENTS";
    private static final String MARKET_CONSENT_PURPOSE = "MARKET_CONSENT_PURPOSE";

    /** 入力用Intentに付加するキー. */
    private static final String KEY_APPLICATION_ID = "KEY_APPLICATION_ID";

    /** アプリケーションID桁数. */
    public static final int LENGTH_APPLICATION_ID = 13;

    /**
     * Result codes written under MARKET_GET_CP_APP_CONSENT_RESULT; receivers get the explicit
     * values, not the ordinals, so codes 5 to 8 are never sent and renumbering a constant changes
     * what receivers see.
     */
    private enum CpAppConsentState {
        SUCCESS(0),
        // AuMarketアプリのバージョン異常
        AUMARKET_APPLICATION_VERSION_ERROR(1),
        // 指定外アプリケーションID
        APPLICATION_ID_NOT_SPECIFIED(2),
        // 通信エラー
        COMMUNICATION_ERROR(3),
        // サーバエラー
        SERVER_ERROR(4),
        // 上記以外のエラー
        OTHER_ERROR(9),
        // パーミッション非許可
        PERMISSION_NOT_PERMITTED(10);

        private final int value;

        CpAppConsentState(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
    }

    /**
     * Set only by setDatasaverEnableBroadcastReceiver, so it stays null unless the pre-Q data
     * saver dialog path has run.
     */
    private DataSaverEnableDialogFinishReceiver mDatasaverReceiver = null;

    /**
     * Fires when the data saver dialog's broadcast arrives; the consent flow does not resume here
     * but ends with COMMUNICATION_ERROR, and the receiver is then unregistered so it handles only
     * that first broadcast.
     */
    private DataSaverEnableDialogFinishReceiver.DataSaverEnableDialogCallback mDataSaverDialogCallback = new DataSaverEnableDialogFinishReceiver.DataSaverEnableDialogCallback() {
        @Override
        public void onResult(HashMap param) {
            // 通信エラーで終了
            KLog.d(TAG, "通信エラー");
            sendError(CpAppConsentState.COMMUNICATION_ERROR);
            LocalBroadcastManager.getInstance(mContext.getApplicationContext()).unregisterReceiver(mDatasaverReceiver);
        }
    };

    /** アプリケーションID */
    private String mApplicationId;

    public CpAppConsentManager(Context context) {
        super(context);
    }

    /**
     * The ID is read before any check so that every result Bundle, including the permission error,
     * carries the requested ID, which may be null.
     */
    @Override
    public void start() {

        // 入力パラメータの保持
        mApplicationId = mIntent.getStringExtra(KEY_APPLICATION_ID);

        // パーミッションチェック
        if (!checkPermissionGranted()) {
            KLog.d(TAG, "パーミッション非許可");
            sendResult(ACTION, createResult(CpAppConsentState.PERMISSION_NOT_PERMITTED.getValue()));
            return;
        }

        // 初期設定アプリバージョンチェック
        try {
            // A false result from either check defers checkParam until checkVersion's callback
            // reports SUCCESS; if both checks pass, checkParam runs at once.
            if(!checkKslFile()) {
                checkVersion();
                return;
            }
            else if(!checkCpKeyAndCpSecret(mContext)){
                checkVersion();
                return;
            }
        } catch (IOException e) {
            // An IOException from either check ends the request with SERVER_ERROR, and no version
            // check is made.
            KLog.d(TAG, "CheckVersion2：サーバエラー");
            sendError(CpAppConsentState.SERVER_ERROR);
            return;
        }

        checkParam();
    }

    /**
     * Reached from start or from a successful version check; relies on mApplicationId having
     * already been set by start.
     */
    private void checkParam(){
        // ２．入力パラメータの確認
        // アプリケーションID
        if (!validateApplicationId(mApplicationId)) {
            KLog.d(TAG, "アプリID指定なし");
            sendResult(ACTION, createResult(CpAppConsentState.APPLICATION_ID_NOT_SPECIFIED.getValue()));
            return;
        }

        // データセーバーチェック
        if (DataSaverUtil.isUsingDataSaverNotUsingWiFi(mContext.getApplicationContext())) {
            // With data saver on and no Wi-Fi, the content request is not sent and datasaverEnable
            // takes over instead.
            datasaverEnable();
            return;
        }

        // ３．アプリ内容の取得
        KLog.d(TAG, "プライバシーポリシー、利用規約、アプリ内容説明、スクリーンショットURL取得");
        getContentsInfoAuInitSettingApp();
    }

    /**
     * アップデート確認
     */
    private void checkVersion() {

        // The callback maps the check's outcome: SUCCESS continues to checkParam, ERROR_VERSION
        // and ERROR_SERVER both report SERVER_ERROR, ERROR_NETWORK reports COMMUNICATION_ERROR,
        // and anything else reports OTHER_ERROR.
        requestCheckVersion(new CheckVersionCallback() {

            @Override
            public void onPostCheckVersion(AuInitialSettingResult result, LogicParameter params) {
                switch (result) {
                    case SUCCESS:
                        checkParam();
                        break;
                    case ERROR_VERSION:
                    case ERROR_SERVER:
                        KLog.d(TAG, "CheckVersion2：サーバエラー");
                        sendError(CpAppConsentState.SERVER_ERROR);
                        break;
                    case ERROR_NETWORK:
                        sendError(CpAppConsentState.COMMUNICATION_ERROR);
                        break;
                    default:
                        KLog.d(TAG, "CheckVersion2：その他エラー");
                        sendError(CpAppConsentState.OTHER_ERROR);
                        break;
                }
            }
        });
    }

    /**
     * アプリIDの妥当性確認
     * @param applicationId アプリID
     * @return 妥当性確認結果
     */
    private static boolean validateApplicationId(final String applicationId) {

        // Null or empty fails first, so the length check below never sees null.
        if (TextUtils.isEmpty(applicationId)) {
            return false;
        }

        // The ID must be exactly 13 characters; a 12- or 14-character ID fails here before the
        // character check.
        if (LENGTH_APPLICATION_ID != applicationId.length()) {
            return false;
        }

        return KValidationUtil.checkHalfAlpNumCharaMark(applicationId);
    }

    private void datasaverEnable() {
        // On Android 10 (Q) and later the error is sent at once and the user is only notified; on
        // older versions a dialog activity starts and the result waits for its broadcast.
        if (Build.VERSION_CODES.Q <= Build.VERSION.SDK_INT) {
            sendError(CpAppConsentState.COMMUNICATION_ERROR);
            DataSaverUtil.notifyDataSaverEnable(mContext);
        } else {
            // The receiver is registered before the activity starts, so the dialog's finishing
            // broadcast cannot arrive unobserved.
            setDatasaverEnableBroadcastReceiver();

            Intent intent = ActivityDataSaverEnable.createIntent(
                    mContext.getApplicationContext(), true,
                    "DATA_SAVER_FILTER_AU_INITIAL_SETTING_DOWNLOAD_APP_LIST",
                    mPackageName, mClassName);
            mContext.startActivity(intent);
        }
    }

    private void setDatasaverEnableBroadcastReceiver() {

        // This action must match the string passed to ActivityDataSaverEnable.createIntent in
        // datasaverEnable; only broadcasts with this action reach the receiver.
        IntentFilter filter = new IntentFilter("DATA_SAVER_FILTER_AU_INITIAL_SETTING_DOWNLOAD_APP_LIST");

        // Each call replaces the field; the callback unregisters whichever receiver the field
        // holds when it fires.
        mDatasaverReceiver = new DataSaverEnableDialogFinishReceiver();
        mDatasaverReceiver.setCallback(mDataSaverDialogCallback);
        LocalBroadcastManager.getInstance(mContext.getApplicationContext()).registerReceiver(mDatasaverReceiver, filter);
    }

    /**
     * プライバシーポリシー、利用規約、アプリ内容説明、スクリーンショットURLの取得
     */
    private void getContentsInfoAuInitSettingApp() {
        LogicParameter lParam = new LogicParameter();
        lParam.isSilentMode = true;

        LogicType ltype = LogicType.INITIAL_APP_CONTENTS;
        // The ID has already passed validateApplicationId here, since checkParam is the only
        // caller of this method.
        lParam.put("application_id", mApplicationId);

        mLogicManager.setQueue(ltype, new LogicCallback() {

            @Override
            public void taskEndCallback(LogicType logic_type, LogicParameter params) throws AppException {

                // A null parameter object from a finished task is reported as a server error.
                if (params == null) {
                    sendError(CpAppConsentState.SERVER_ERROR);
                    return;
                }

                ApplicationInfo appInfo = (ApplicationInfo)params.get("KEY_APPLICATION_INFO");
                KLog.d(TAG, "アプリ各種情報取得完了");
                Bundle resultBundle = createResultSuccess(appInfo);
                sendResult(ACTION, resultBundle);
            }

            @Override
            public void taskCancelCallback(LogicType logic_type, LogicParameter params) {

                // 通信エラーで終了。
                Boolean exeptionFlag = (Boolean)params.get("KEY_TELEGRAM_CONTINUABLE_EXCEPTION");
                // A continuable telegram exception is reported as COMMUNICATION_ERROR; otherwise
                // result code 530 maps to AUMARKET_APPLICATION_VERSION_ERROR and every other code
                // to SERVER_ERROR.
                if (exeptionFlag != null && exeptionFlag) {
                    sendError(CpAppConsentState.COMMUNICATION_ERROR);
                } else {
                    if(params.getResultCode() == 530) {
                        // AuMarketアプリのバージョン異常
                        sendError(CpAppConsentState.AUMARKET_APPLICATION_VERSION_ERROR);
                    }else {
                        // サーバエラー
                        sendError(CpAppConsentState.SERVER_ERROR);
                    }
                }
            }
        }, lParam);//end setQueue
        // setQueue only queues the task; startQueue runs it, and the callbacks above fire later.
        mLogicManager.startQueue();
    }

    /**
     * エラー結果の送信
     */
    private void sendError(CpAppConsentState state) {
        sendResult(ACTION, createResult(state.getValue()));
    }

    /**
     * 戻り値Bundle
     *
     * @param resultCode
     * @return Bundle
     */
    private Bundle createResult(int resultCode) {
        Bundle bundle = new Bundle();

        // アプリID
        bundle.putString(MARKET_APPLICATION_ID, mApplicationId);

        // 処理結果
        bundle.putInt(MARKET_GET_CP_APP_CONSENT_RESULT, resultCode);

        return bundle;
    }

    /**
     * 戻り値Bundle
     *  成功した場合
     * @param applicationInfo
     * @return Bundle
     */
    private Bundle createResultSuccess(ApplicationInfo applicationInfo) {
        // Builds on the common Bundle, so the success result also carries the ID and result code
        // 0.
        Bundle bundle = createResult(CpAppConsentState.SUCCESS.getValue());

        bundle.putString(MARKET_USER_AGREEMENT, applicationInfo.getTerms());
        bundle.putString(MARKET_SERVICE_CONTENTS, applicationInfo.getContents());
        bundle.putStringArray(MARKET_SCREENSHOTS_URL, StringListToArray(applicationInfo.getScreenshots()));
        bundle.putStringArray(MARKET_USER_INFORMATION, StringListToArray(applicationInfo.getInformation()));
        bundle.putStringArray(MARKET_USER_PURPOSE, StringListToArray(applicationInfo.getUserPurpose()));
        bundle.putStringArray(MARKET_USER_DESTINATION, StringListToArray(applicationInfo.getDestination()));
        bundle.putString(MARKET_USER_DETAIL_URL, applicationInfo.getDetailUrl());
        bundle.putString(MARKET_CONSENT_CONTENTS, applicationInfo.getConsentContents());
        bundle.putString(MARKET_CONSENT_PURPOSE, applicationInfo.getConsentPurpose());

        return bundle;
    }

    /**
     * Null and empty lists both become a zero-length array, so receivers never get a null array; a
     * list of "a","b" becomes the array {"a","b"}.
     */
    private String[] StringListToArray(List<String> list) {
        return null == list || 0 == list.size()
                    ? new String[0]
                    : list.toArray(new String[list.size()]);
    }
}
