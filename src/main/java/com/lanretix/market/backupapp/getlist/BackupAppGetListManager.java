/*
 * Answers an external request for a list of backup apps by running a chain of asynchronous checks
 * and then a server request. onCreate regenerates the KSL file, and start() reads the mode. The
 * chain then runs in this order: checkAst, checkParams, checkDataSaver, requestCheckVersion,
 * checkAuth, requestBackupAppList. Each callback either calls the next step or replies through
 * sendActionError. Both reply methods broadcast a state code, with the app lists on success, and
 * then call stop() to unregister the data saver receiver and close the timing logger. The mode
 * read from the intent chooses the broadcast action, the data saver filter, the error message
 * lookup and whether the minimum-version flag is sent.
 */
package com.lanretix.market.backupapp.getlist;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TimingLogger;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanretix.market.R;
import com.lanretix.market.activity.ActivityDataSaverEnable;
import com.lanretix.market.backupapp.BackupAppManager;
import com.lanretix.market.data.ApplicationInfo;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.logic.LogicCallback;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.logic.LogicType;
import com.lanretix.market.service.DataSaverEnableDialogFinishReceiver;
import com.lanretix.market.util.DataSaverUtil;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.KSLUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 機能：バックアップアプリ一覧取得
 */

public class BackupAppGetListManager extends BackupAppManager {

    /** 機能名. */
    public static final String FUNCTION_NAME = "バックアップアプリ連携：一覧取得";

    /** 結果ブロードキャストアクション. */
    public static final String ACTION_RESULT = "com.lanretix.market.getcpapplist.result";

    /**
     * パッケージ一覧を取得の結果ブロードキャストアクション
     */
    public static final String COM_KDDI_MARKET_AUINITIALSETTING_GETCPAPPLIST_RESULT = "com.lanretix.market.auinitialsetting.getcpapplist.result";

    /** Intent：State. */
    public static final String MARKET_GET_CP_APP_LIST_STATE = "MARKET_GET_CP_APP_LIST_STATE";
    /**
     * Intent extra holding the caller's mode, read by getMode; only the value 1 selects the
     * initial-setting mode.
     */
    public static final String MARKET_GET_CP_APP_LIST_MODE = "MARKET_GET_CP_APP_LIST_MODE";

    /** Intent Key: Application ID. */
    private static final String KEY_APPLICATION_ID = "KEY_APPLICATION_ID";
    /** Intent Key: Application Name. */
    private static final String KEY_APPLICATION_NAME = "KEY_APPLICATION_NAME";
    /** Intent Key: Shoulder Sentence. */
    private static final String KEY_SHOULDER_SENTENCE = "KEY_SHOULDER_SENTENCE";
    /** Intent Key: Icon URL. */
    private static final String KEY_ICON_URL = "KEY_ICON_URL";

    /**
     * Same extra name as KEY_APPLICATION_ID, so the request ids and the returned id array travel
     * under one key.
     */
    private static final String REQUEST_KEY_APPLICATION_ID = "KEY_APPLICATION_ID";

    /**
     * Set by checkParams from the requested ids and sent to the server as KEY_APPLICATION_ID_LIST.
     */
    private List<String> mValidIds = null;

    /**
     * Set in onCreate when KSL regeneration throws, so that start() can reply with error "9"
     * instead of running the chain.
     */
    private boolean mIsFailureRegenerate = false;

    public static final int MODE_BACKUP_APP = 0;
    public static final int MODE_AU_INITIAL_SETTING = 1;

    /**
     * Stays at backup mode until start() reads the real value with getMode.
     */
    private int mMode = MODE_BACKUP_APP;

    /**
     * Stays null when KSL regeneration fails, because onCreate returns before starting the logger.
     */
    private TimingLogger mTimingLogger = null;
    /**
     * Created only on the pre-Android 10 data saver path; stop() unregisters it only when it is
     * non-null.
     */
    private DataSaverEnableDialogFinishReceiver mDatasaverReceiver;

    /**
     * Intent送信用オブジェクトを生成します。
     *
     * @param context
     *           コンテキスト
     * @param intent
     *           Intent
     * @return Intent送信用オブジェクト
     */
    public static Intent createIntent(final Context context, final Intent intent) {
        // The intent targets this class explicitly and carries over the received extras, such as
        // the mode and the application ids.
        Intent sendIntent = new Intent(context, BackupAppGetListManager.class);
        sendIntent.putExtras(intent);
        return sendIntent;
    }

    @Override
    public void onCreate() {
        // KSLファイルの再生成
        KSLUtil kslUtil = new KSLUtil(getApplicationContext());
        try {
            // On failure this returns before super.onCreate() and before the logger starts; the
            // error reply waits for start().
            kslUtil.checkKslFileRegenerate();
        } catch (IOException e) {
            // 再生成失敗については保持のみとし、返信処理はstart()で実行
            mIsFailureRegenerate = true;
            return;
        }

        super.onCreate();

        mTimingLogger = KLog.startSimpleSubstanceTimingLogger(FUNCTION_NAME);
    }

    @Override
    public void start() {
        // The mode is read before the regeneration check, so even that error goes out on the
        // mode's action with the mode's messages.
        mMode = getMode();
        if (mIsFailureRegenerate) {
            // KSLファイルの再生成に失敗している場合、以後の処理は行わず内部エラーを返信
            sendActionError("9");
            return;
        }

        // aST有効性チェック
        checkAst();
    }

    /**
     * 終了処理を行います。
     */
    @Override
    protected void stop() {
        if (mDatasaverReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mDatasaverReceiver);
        }

        KLog.endSimpleSubstanceTimingLogger(mTimingLogger);

        super.stop();
    }

    /**
     * aST有効性チェック.
     */
    private void checkAst() {
        KLog.putSimpleSubstanceTimingLogger(mTimingLogger, "aST無効化チェック開始");
        checkAst(new CheckAuthCallback() {
            @Override
            public void onPostCheckAuth(final String codeError) {
                // Any result other than "0" is reported as "7", and the returned code is
                // discarded.
                if (!"0".equals(codeError)) {
                    sendActionError("7");
                    return;
                }

                KLog.putSimpleSubstanceTimingLogger(mTimingLogger, "aST無効化チェック終了");

                checkParams();
            }
        });
    }

    /**
     * パラメータチェック.
     */
    private void checkParams() {
        KLog.putSimpleSubstanceTimingLogger(mTimingLogger, "パラメータチェック開始");
        String[] ids = mIntent.getStringArrayExtra(REQUEST_KEY_APPLICATION_ID);
        // A null id array, or one with no valid ids, leaves nothing to request and ends with error
        // "1".
        mValidIds = getValidIds(ids);

        if (mValidIds == null || mValidIds.isEmpty()) {
            sendActionError("1");
            return;
        }

        KLog.putSimpleSubstanceTimingLogger(mTimingLogger, "パラメータチェック終了");

        checkDataSaver();

    }

    private void checkDataSaver() {
        // Data セイバー制限の判定
        if (DataSaverUtil.isUsingDataSaverNotUsingWiFi(getApplicationContext())) {
            datasaverEnable();
        } else {
            requestCheckVersion();
        }
    }

    private void datasaverEnable() {
        // On Android 10 and later no dialog is shown: the reply is "3" at once, and a notification
        // is posted afterwards.
        if (Build.VERSION_CODES.Q <= Build.VERSION.SDK_INT) {
            sendActionError("3");
            DataSaverUtil.notifyDataSaverEnable(getApplicationContext());
            return;
        }

        // The receiver is registered before the activity starts, using the same filter string, so
        // the dialog's finish broadcast has a listener when it arrives.
        setDatasaverEnableBroadcastReceiver();
        startActivity(ActivityDataSaverEnable.createIntent(getApplicationContext(), false, getFilter(),
                mReturnAppPackageName, mReturnAppClsName));
    }

    private void setDatasaverEnableBroadcastReceiver() {
        IntentFilter filter = new IntentFilter(getFilter());

        mDatasaverReceiver = new DataSaverEnableDialogFinishReceiver();
        mDatasaverReceiver.setCallback(mDataSaverDialogCallback);
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mDatasaverReceiver, filter);
    }

    /**
     * The dialog result is ignored, and the reply is always "3"; on this path the list request is
     * never sent.
     */
    private DataSaverEnableDialogFinishReceiver.DataSaverEnableDialogCallback mDataSaverDialogCallback = new DataSaverEnableDialogFinishReceiver.DataSaverEnableDialogCallback() {
        @Override
        public void onResult(HashMap result) {
            sendActionError("3");
        }
    };


    /**
     * CheckVersion2
     */
    private void requestCheckVersion() {
        KLog.putSimpleSubstanceTimingLogger(mTimingLogger, "CheckVersion2　開始");
        requestCheckVersion(new CheckVersionCallback() {
            @Override
            public void onPostCheckVersion(final String errorCode, final LogicParameter resParam) {
                // A null code means the version check passed; any other code is forwarded to the
                // caller unchanged.
                if (errorCode != null) {
                    sendActionError(errorCode);
                    return;
                }

                KLog.putSimpleSubstanceTimingLogger(mTimingLogger, "CheckVersion2　終了");

                checkAuth();
            }
        });
    }

    /**
     * 認証情報確認
     */
    private void checkAuth() {
        KLog.putSimpleSubstanceTimingLogger(mTimingLogger, "認証情報確認開始");
        checkAuth(new CheckAuthCallback() {
            @Override
            public void onPostCheckAuth(String serverRetcode) {
                KLog.putSimpleSubstanceTimingLogger(mTimingLogger, "認証情報確認完了");
                // Only "0" lets the list request go ahead; any other server code is sent back as
                // it is.
                if (!"0".equals(serverRetcode)) {
                    sendActionError(serverRetcode);
                    return;
                }

                requestBackupAppList();
            }
        });

    }

    /**
     * バックアップアプリ一覧取得
     */
    private void requestBackupAppList() {
        KLog.putSimpleSubstanceTimingLogger(mTimingLogger, "[バックアップアプリ一覧取得]リクエスト開始");

        // パラメータ設定
        LogicParameter inputParams = new LogicParameter();
        inputParams.isSilentMode = true;

        if (mMode == MODE_AU_INITIAL_SETTING) {
            // The minimum-version flag is added only in initial-setting mode.
            inputParams.put("KEY_IS_MIN_VERSION", true);
        }

        inputParams.put("KEY_APPLICATION_ID_LIST", mValidIds);

        // The task is queued with its callbacks, and startQueue below runs it; the reply is sent
        // from whichever callback fires.
        mLogicManager.setQueue(LogicType.BACKUP_APP_LIST, new LogicCallback() {

            @Override
            public void taskEndCallback(final LogicType logicType, final LogicParameter resParams) throws AppException {
                KLog.putSimpleSubstanceTimingLogger(mTimingLogger, "[バックアップアプリ一覧取得]リクエスト完了");

                // A missing response and an empty list both produce error "9".
                if (resParams == null) {
                    sendActionError("9");
                    return;
                }

                @SuppressWarnings("unchecked")
                List<ApplicationInfo> appList = (List<ApplicationInfo>) resParams
                        .get("KEY_BACKUP_APP_LIST");

                if (appList.isEmpty()) {
                    // 取得結果が0件
                    sendActionError("9");
                } else {
                    sendActionSuccess(appList);
                }
            }

            @Override
            public void taskCancelCallback(final LogicType logicType, final LogicParameter resParams) {
                KLog.putSimpleSubstanceTimingLogger(mTimingLogger,
                        "[バックアップアプリ一覧取得]リクエスト完了 - エラー：" + resParams.getResultCode());

                // A continuable telegram exception is reported as "3", the same code as the data
                // saver case.
                Boolean isContinuable = (Boolean) resParams
                        .get("KEY_TELEGRAM_CONTINUABLE_EXCEPTION");

                if (isContinuable != null && isContinuable) {
                    sendActionError("3");
                    return;
                }

                // Otherwise the numeric result code is mapped to a ServerErrorType and its reply
                // code is sent.
                int errorCode = resParams.getResultCode();
                String errorCodeResult = getErrorTypeForBackupAppList(errorCode).getResultCode();
                sendActionError(errorCodeResult);
            }
        }, inputParams);

        mLogicManager.startQueue();
    }

    /**
     * For example, 533 maps to AUTH_ERROR in both modes. 530 maps to NOT_LATEST_MARKET_ERROR only
     * in initial-setting mode and to SERVER_ERROR in backup mode, and every other code maps to
     * SERVER_ERROR.
     */
    private ServerErrorType getErrorTypeForBackupAppList(int errorCode) {
        ServerErrorType errorType = ServerErrorType.SERVER_ERROR;
        switch (errorCode) {
            case 533:
                // 認証エラー
                errorType = ServerErrorType.AUTH_ERROR;
                break;
            case 530:
                if (mMode == MODE_AU_INITIAL_SETTING) {
                    errorType = ServerErrorType.NOT_LATEST_MARKET_ERROR;
                }
                break;
            default:
                break;
        }

        return errorType;
    }

    /**
     * 取得失敗時の処理
     *
     * @param pErrorCode
     *           エラーコード
     */
    private void sendActionError(final String pErrorCode) {
        // 取得失敗時
        Intent intentError = new Intent();

        intentError.setAction(getAction());
        intentError.addCategory(Intent.CATEGORY_DEFAULT);
        intentError.putExtra(MARKET_GET_CP_APP_LIST_STATE, pErrorCode);

        // Initial-setting mode uses the mode-aware lookup, which also handles codes "5" and "2";
        // backup mode uses the generic message for the code.
        if (mMode == MODE_AU_INITIAL_SETTING) {
            intentError.putExtra("KEY_ERROR_MESSAGE", getErrorMessageByCodeGetCpAppList(getApplicationContext(), pErrorCode, mMode));
        } else {
            intentError.putExtra("KEY_ERROR_MESSAGE", getErrorMessageByCode(getApplicationContext(), pErrorCode));
        }

        setReturnInfo(intentError);

        // 送信
        sendBroadcast(intentError);

        // Every error reply ends the service through stop() after broadcasting.
        KLog.putSimpleSubstanceTimingLogger(mTimingLogger, "エラー返却：" + pErrorCode);

        // 終了
        stop();
    }

    /**
     * 取得成功時の処理
     *
     * @param pAppList
     *           アプリリスト
     */
    private void sendActionSuccess(final List<ApplicationInfo> pAppList) {
        // 取得成功時
        Intent intentError = new Intent();
        intentError.setAction(getAction());
        intentError.addCategory(Intent.CATEGORY_DEFAULT);
        // "0" is the success state, and the four arrays below go with it.
        intentError.putExtra(MARKET_GET_CP_APP_LIST_STATE, "0");

        // The four arrays are parallel: index i of each array describes the same app.
        Map<String, String[]> resultMap = makeResult(pAppList);

        intentError.putExtra(KEY_APPLICATION_ID, resultMap.get(KEY_APPLICATION_ID));
        intentError.putExtra(KEY_APPLICATION_NAME, resultMap.get(KEY_APPLICATION_NAME));
        intentError.putExtra(KEY_SHOULDER_SENTENCE, resultMap.get(KEY_SHOULDER_SENTENCE));
        intentError.putExtra(KEY_ICON_URL, resultMap.get(KEY_ICON_URL));

        setReturnInfo(intentError);

        // 送信
        sendBroadcast(intentError);

        KLog.putSimpleSubstanceTimingLogger(mTimingLogger, "成功返却");

        // 終了
        stop();
    }

    /** 取得結果作成. */
    private Map<String, String[]> makeResult(final List<ApplicationInfo> pAppList) {
        // For example, with two apps where the second has an empty icon URL, KEY_ICON_URL becomes
        // {url1, null}, and every array has length 2.
        final int size = pAppList.size();
        // 4つの結果を持つMap
        final String[] arrApplicationId = new String[size];
        final String[] arrApplicationName = new String[size];
        final String[] arrShoulderSentence = new String[size];
        final String[] arrIconUrl = new String[size];

        for (int idx = 0; idx < size; idx++) {
            final ApplicationInfo appInfo = pAppList.get(idx);
            arrApplicationId[idx] = convertNullIfStringEmpty(appInfo.getApplicationId());
            arrApplicationName[idx] = convertNullIfStringEmpty(appInfo.getApplicationName());
            arrShoulderSentence[idx] = convertNullIfStringEmpty(appInfo.getShoulder());
            arrIconUrl[idx] = convertNullIfStringEmpty(appInfo.getIcon_url());
        }

        final Map<String, String[]> resultMap = new HashMap<>();
        resultMap.put(KEY_APPLICATION_ID, arrApplicationId);
        resultMap.put(KEY_APPLICATION_NAME, arrApplicationName);
        resultMap.put(KEY_SHOULDER_SENTENCE, arrShoulderSentence);
        resultMap.put(KEY_ICON_URL, arrIconUrl);
        return resultMap;
    }

    /**
     * 空文字列ならNullへ変換.
     */
    private String convertNullIfStringEmpty(final String pString) {
        // Both null and "" come out as null, so receivers see one kind of missing value.
        return TextUtils.isEmpty(pString) ? null : pString;
    }

    /**
     * This one string is used both for the receiver's IntentFilter and for the dialog activity's
     * intent, so the two always match.
     */
    private String getFilter() {
        if (mMode == MODE_AU_INITIAL_SETTING) {
            return "DATA_SAVER_FILTER_AU_INITIAL_SETTING_GET_PACKAGE";
        }
        return "DATA_SAVER_FILTER_BACKUPAPP_GETLIST";
    }

    private String getAction() {
        if (mMode == MODE_AU_INITIAL_SETTING) {
            return COM_KDDI_MARKET_AUINITIALSETTING_GETCPAPPLIST_RESULT;
        }
        return ACTION_RESULT;
    }

    @Override
    protected boolean needCheckVersion() {
        // Initial-setting mode reports false here, and backup mode reports true.
        return mMode != MODE_AU_INITIAL_SETTING;
    }

    private int getMode() {
        Bundle extras = mIntent.getExtras();

        // Missing or empty extras, or any mode value other than 1 (for example 5), fall back to
        // backup mode.
        if (extras != null && !extras.isEmpty()) {
            int mode = extras.getInt(MARKET_GET_CP_APP_LIST_MODE, MODE_BACKUP_APP);
            if (mode == MODE_AU_INITIAL_SETTING) {
                return MODE_AU_INITIAL_SETTING;
            }
        }

        return MODE_BACKUP_APP;
    }

    /**
     * Code "5" gets the authentication message in every mode. Other codes go to the
     * initial-setting lookup when mode is 1, and otherwise to the generic lookup.
     */
    public static String getErrorMessageByCodeGetCpAppList(Context res, String errorCodeGetCpAppList, int mode) {
        final String ERROR_CODE_AST = "5";
        String message = null;

        if (ERROR_CODE_AST.equals(errorCodeGetCpAppList)) {
            message = res.getString(R.string.au_backup_app_message_failed_auth_getcpapplist);
        } else {
            if (mode == 1) {
                message = BackupAppGetListManager.getErrorMessageByCodeAuInitSetting(res, errorCodeGetCpAppList);
            } else {
                message = BackupAppGetListManager.getErrorMessageByCode(res, errorCodeGetCpAppList);
            }
        }
        return message;
    }

    public static String getErrorMessageByCodeAuInitSetting(Context res, String errorCodeAuInitSetting) {
        /* 不正なバージョンの場合 */
        final String AU_INITIAL_SETTING_VERSION_ERROR = "2";
        String message = null;
        // Only code "2" gets the version message; every other code falls through to the generic
        // message.
        if (AU_INITIAL_SETTING_VERSION_ERROR.equals(errorCodeAuInitSetting)) {
            message = res.getString(R.string.au_backup_app_message_not_available_version);
        } else {
            message = BackupAppGetListManager.getErrorMessageByCode(res, errorCodeAuInitSetting);
        }
        return message;
    }
}
