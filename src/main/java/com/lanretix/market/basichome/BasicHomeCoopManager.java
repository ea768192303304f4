/*
 * Answers an external request for package information and replies by broadcast. start() reads the
 * package names and requestor from the intent, then checks permissions, runs the KSLUtil file
 * regeneration check and drops empty names, sending an error reply as soon as one step fails. With
 * data saver on and no Wi-Fi it takes the data saver path, which also ends in an error reply.
 * Otherwise it queues an UPDATE task on LogicManager and, from that task's callback, a
 * PACKAGE_INFO_LIST task whose result becomes the success reply. The mode from setMode chooses the
 * reply action, the data saver filter, and how version results and code 530 are handled.
 */
package com.lanretix.market.basichome;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;
import android.util.TimingLogger;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanretix.market.ExternalCooperation.OutSideCooperationManager;
import com.lanretix.market.R;
import com.lanretix.market.activity.ActivityDataSaverEnable;
import com.lanretix.market.data.ApplicationInfo;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.TelegramException;
import com.lanretix.market.logic.LogicCallback;
import com.lanretix.market.logic.LogicManager;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.logic.LogicType;
import com.lanretix.market.service.DataSaverEnableDialogFinishReceiver;
import com.lanretix.market.util.DataSaverUtil;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.KSLUtil;
import com.lanretix.market.util.SelfPermissionChecker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 業務処理マネージャー 新規パッケージ情報を取得
 */
public class BasicHomeCoopManager extends OutSideCooperationManager {
    public static final String COM_KDDI_MARKET_GET_PACKAGE_INFO = "com.lanretix.market.getpackageinfo";
    /**
     * getAction() puts the second action on every reply in MODE_AU_INITIAL_SETTING and the first
     * otherwise.
     */
    private static final String COM_KDDI_MARKET_GET_PACKAGE_INFO_RESULT = "com.lanretix.market.getpackageinfo.result";
    private static final String COM_KDDI_MARKET_AUINITIALSETTING_GET_PACKAGE_INFO_RESULT = "com.lanretix.market.auinitialsetting.getpackageinfo.result";

    /**
     * Values for setMode. Each mode test compares against MODE_AU_INITIAL_SETTING only, so any
     * other value acts as MODE_BASICHOME.
     */
    public static final int MODE_BASICHOME = 0x00;
    public static final int MODE_AU_INITIAL_SETTING = 0x01;

    /**
     * request定義
     */
    private static final String KEY_PACKAGES = "KEY_PACKAGES";
    /**
     * Read from the request in start() before any check and echoed in every reply, including the
     * permission error.
     */
    private static final String KEY_REQUESTOR = "KEY_REQUESTOR";

    /**
     * return定義
     */
    private static final String MARKET_GET_PACKAGE_INFO_STATE = "MARKET_GET_PACKAGE_INFO_STATE";
    /**
     * Put only on the permission-error reply, which also carries state "4" and an empty message.
     */
    private static final String MARKET_APP_PERMISSION_STATE = "MARKET_APP_PERMISSION_STATE";
    private static final String KEY_ERROR_MESSAGE = "KEY_ERROR_MESSAGE";

    /**
     * アプリ情報定数定義
     */
    private static final String KEY_PACKAGE = "KEY_PACKAGE";
    /**
     * With KEY_PACKAGE above, these are the reply keys of six parallel string arrays built in
     * returnSuccessIntent; index i in each array describes the same app.
     */
    private static final String KEY_APP_STATE = "KEY_APP_STATE";
    private static final String KEY_DOWNLOAD_PROPRIETY = "KEY_DOWNLOAD_PROPRIETY";
    private static final String KEY_APPLICATION_ID = "KEY_APPLICATION_ID";
    private static final String KEY_DATA_SIZE = "KEY_DATA_SIZE";
    private static final String KEY_VERSION_CODE = "KEY_VERSION_CODE";


    /**
     * 正常終了
     */
    private static final String RESULT_OK = "0";
    /**
     * 1：対象のアプリがマーケット上から見つからない
     */
    private static final String RESULT_ERROR_NO_PACKAGE = "1";
    /**
     * 最新の Market ではない場合
     */
    private static final String RESULT_ERROR_NOT_LATEST_MARKET = "2";
    /**
     * ネットワークエラー
     */
    private static final String RESULT_ERROR_NETWORK = "3";
    /**
     * その他のエラー
     */
    private static final String RESULT_ERROR_SERVER = "4";
    /**
     * パーミッション拒否
     */
    private static final String RESULT_PERMISSION_DENIED = "1";
    /**
     * コンテキスト
     */
    private Context context = null;
    /**
     * Raw request array. packagesArrayList is set only after the filtered list proves non-empty,
     * and it is what requestPackageInfoList sends.
     */
    private String [] packages = null;
    private ArrayList<String> packagesArrayList = null;
    private String requestor = null;
    /**
     * Created here and initialized with the context in the constructor before any task is queued.
     */
    private LogicManager mLogicManager = new LogicManager();

    /**
     * 処理モード
     */
    private int mMode = MODE_BASICHOME;

    /**
     * コンストラクタ
     */
    public BasicHomeCoopManager(Context context){
        this.context = context;
        mLogicManager.initialize(context);
        // The timing log started here is ended only in returnSuccessIntent; error replies leave it
        // open.
        mTimingLogger = KLog.startSimpleSubstanceTimingLogger("ベーシックホーム連携");
    }

    /**
     * 処理モード設定
     * @param mode 処理モード {@link #MODE_BASICHOME} or {@link #MODE_AU_INITIAL_SETTING}
     */
    public void setMode(int mode) {
        // Call before start(): getAction() reads the mode for every reply, including the early
        // error replies sent from start().
        this.mMode = mode;
    }

    /**
     * 計測ログ
     */
    private TimingLogger mTimingLogger;

    /**
     * String配列からArrayListに変換
     * @param packages パッケージ名arrayList
     * @return ArrayList<String>
     */
    private ArrayList<String> arrayToArrayList(String[] packages) {
        // A null array returns null, which checkPackages treats the same as an empty list.
        if ( packages == null ) {
            return null;
        }

        ArrayList<String> arrayList = new ArrayList<String>();
        String packageName;
        for ( int i = 0; i < packages.length; i++ ) {
            packageName = packages[i];
            // TextUtils.isEmpty skips both null and "" entries: for {"a", "", null} the result is
            // ["a"], and an array of only blanks yields an empty list.
            if ( !TextUtils.isEmpty(packageName)) {
                // 格納パッケージ名が空でない場合
                arrayList.add(packageName);
            }
        }
        return arrayList;
    }

    /**
     * 処理開始
     * @param intent
     */
    public void start(Intent intent) {
        KLog.putSimpleSubstanceTimingLogger(mTimingLogger, "初期処理開始");
        // A missing extra gives null here and leads to the no-package error, but only after the
        // permission and KSLUtil checks pass.
        packages = intent.getStringArrayExtra(KEY_PACKAGES);
        requestor = intent.getStringExtra(KEY_REQUESTOR);

        // Permission is checked first, so a denied caller gets the permission reply even when the
        // package list is also empty.
        if (!checkPermissionGranted()) {
            // パーミッションチェックNG
            returnPermissionErrorIntent();
            return;
        }

        KSLUtil kslUtil = new KSLUtil(context);
        try {
            // An IOException from this check is reported as a network error, state "3".
            kslUtil.checkKslFileRegenerate();
        } catch (IOException e) {
            returnErrorIntent(RESULT_ERROR_NETWORK, context.getString(R.string.au_basic_home_result_message_error_network));
            return;
        }

        ArrayList<String> packagesList = arrayToArrayList(packages);
        if (!checkPackages(packagesList)) {
            returnErrorIntent(RESULT_ERROR_NO_PACKAGE, context.getString(R.string.au_basic_home_result_message_no_package));
            return;
        }
        // Stored only after validation, so requestPackageInfoList never sends a null or empty
        // list.
        packagesArrayList = packagesList;
        KLog.putSimpleSubstanceTimingLogger(mTimingLogger, "初期処理完了");

        // Datasaver enable
        if (DataSaverUtil.isUsingDataSaverNotUsingWiFi(context)) {
            datasaverEnable();
        } else {
            requestCheckVersion();
        }
    }

    /**
     * データセーバー有効依頼
     */
    private void datasaverEnable() {
        // From API 29 the error reply goes out at once and DataSaverUtil.notifyDataSaverEnable is
        // called; no dialog or receiver is set up.
        if (Build.VERSION_CODES.Q <= Build.VERSION.SDK_INT)  {
            // Q以降はエラー返却
            returnErrorIntent(RESULT_ERROR_NETWORK, context.getString(R.string.au_basic_home_result_message_error_network));
            DataSaverUtil.notifyDataSaverEnable(context);
            return;
        }
        // データセーバー無効化依頼
        setDatasaverEnableBroadcastReceiver();
        Intent newIntent = ActivityDataSaverEnable.createIntent(context, false, getFilter(),
                mReturnAppPackageName, mReturnAppClsName);
        context.startActivity(newIntent);
    }

    private void setDatasaverEnableBroadcastReceiver() {
        // Registered with LocalBroadcastManager, so only broadcasts sent inside this process can
        // reach it.
        IntentFilter filter = new IntentFilter(getFilter());
        mDatasaverReceiver = new DataSaverEnableDialogFinishReceiver();
        mDatasaverReceiver.setCallback(mDataSaverDialogCallback);
        LocalBroadcastManager.getInstance(context).registerReceiver(mDatasaverReceiver, filter);
    }

    private DataSaverEnableDialogFinishReceiver mDatasaverReceiver;

    /**
     * Whatever the dialog reports, the map is ignored: the reply is always a network error, and
     * the receiver then unregisters itself, so it fires at most once.
     */
    private DataSaverEnableDialogFinishReceiver.DataSaverEnableDialogCallback mDataSaverDialogCallback
            = new DataSaverEnableDialogFinishReceiver.DataSaverEnableDialogCallback() {
        @Override
        public void onResult(HashMap map) {
            returnErrorIntent(RESULT_ERROR_NETWORK, context.getString(R.string.au_basic_home_result_message_error_network));
            LocalBroadcastManager.getInstance(context).unregisterReceiver(mDatasaverReceiver);
        }
    };

    /**
     * パーミッションチェック
     * @return true: パーミッション有効
     *        false: パーミッション無効
     */
    private boolean checkPermissionGranted() {
        // Same arguments as the check in BackupAppStopDownloadReceiver.
        SelfPermissionChecker checker = new SelfPermissionChecker();
        // パーミッションチェック
        return checker.backgroundCheck(context, true, false, false);
    }

    /**
     * 格納パッケージリストチェック
     * @param packagesList 格納パッケージ名リスト
     * @return true: パッケージ有り false:パッケージ無し
     */
    private boolean checkPackages(ArrayList<String> packagesList ) {
        // Null and empty lists both count as no packages.
        if (packagesList == null) {
            return false;
        }
        // 空判定
        return !packagesList.isEmpty();
    }

    /**
     * Queues an UPDATE task, then starts the queue; its end callback either replies with an error
     * or chains the package request.
     */
    private void requestCheckVersion() {
        KLog.beginProcess("CheckVersion2", null);
        KLog.putSimpleSubstanceTimingLogger(mTimingLogger, "CheckVersion2開始");
        LogicParameter param = new LogicParameter();
        param.isSilentMode = true;

        mLogicManager.setQueue(LogicType.UPDATE, new LogicCallback() {
            @Override
            public void taskEndCallback(LogicType logicType, LogicParameter response) throws AppException {
                KLog.endProcess("CheckVersion2", null);
                KLog.putSimpleSubstanceTimingLogger(mTimingLogger, "CheckVersion2終了");

                // In MODE_AU_INITIAL_SETTING the version flags are not looked at; the package
                // request follows directly.
                if (mMode == MODE_AU_INITIAL_SETTING) {
                    requestPackageInfoList();
                } else {
                    KLog.beginProcess("Marketアプリバージョン確認", null);
                    KLog.putSimpleSubstanceTimingLogger(mTimingLogger, "Marketアプリバージョン確認開始");
                    // True when either version-up flag is set. For example, KEY_VERSIONUP_NEED
                    // true with KEY_VERSIONUP_MUST missing ends the flow with state "2".
                    if (checkVersion(response)) {
                        returnErrorIntent(RESULT_ERROR_NOT_LATEST_MARKET, context.getString(R.string.au_basic_home_result_message_not_latest_market));
                    } else {
                        KLog.putSimpleSubstanceTimingLogger(mTimingLogger, "Marketアプリバージョン確認終了");
                        requestPackageInfoList();
                    }
                    KLog.endProcess("Marketアプリバージョン確認", null);
                }
            }

            @Override
            public void taskCancelCallback(LogicType logicType, LogicParameter response) {
                // Cancellation is turned into an error reply by telegramError.
                telegramError(response);
                KLog.endProcess("CheckVersion2", null);
            }
        }, param);
        // startQueue runs after setQueue; requestPackageInfoList repeats this pair from inside the
        // callback for the next task.
        mLogicManager.startQueue();
    }

    /**
     * パッケージ情報Listを取得
     */
    private void requestPackageInfoList() {
        KLog.beginProcess("PackageInfoList", null);
        KLog.putSimpleSubstanceTimingLogger(mTimingLogger, "パッケージ情報取得開始");
        LogicParameter param = new LogicParameter();
        param.isSilentMode = true;
        // The validated list from start().
        param.put("KEY_PACKAGE_NAME_LIST",packagesArrayList);
        if (mMode == MODE_AU_INITIAL_SETTING) {
            // Set only in MODE_AU_INITIAL_SETTING; in the other mode the key is absent.
            param.put("KEY_IS_MIN_VERSION", true);
        }

        mLogicManager.setQueue(LogicType.PACKAGE_INFO_LIST, new LogicCallback() {
            @Override
            public void taskEndCallback(LogicType logicType, LogicParameter response) throws AppException {
                KLog.endProcess("PackageInfoList", null);
                KLog.putSimpleSubstanceTimingLogger(mTimingLogger, "パッケージ情報取得終了");

                @SuppressWarnings("unchecked")
                ArrayList<ApplicationInfo> applicationInfo = (ArrayList<ApplicationInfo>) response.get("KEY_PACKAGE_INFO_LIST");
                returnSuccessIntent(applicationInfo);

                KLog.beginProcess("パッケージ情報取得", null);
                KLog.endProcess("パッケージ情報取得", null);
            }

            @Override
            public void taskCancelCallback(LogicType logicType, LogicParameter response) {
                telegramError(response);
                KLog.endProcess("パッケージ情報取得", null);
            }

        }, param);

        mLogicManager.startQueue();
    }

    /**
     * バージョンチェック
     *
     * @param param {@link LogicParameter}
     * @return
     */
    private boolean checkVersion(LogicParameter param) {
        // A key that is missing or holds null counts as false, via getBoolean.
        boolean isMust = getBoolean(param, "KEY_VERSIONUP_MUST");
        boolean isNeed = getBoolean(param, "KEY_VERSIONUP_NEED");

        return isMust | isNeed;
    }

    private boolean getBoolean(LogicParameter param, String key) {
        // A value under the key that is not a Boolean throws ClassCastException.
        Boolean isBool = (Boolean) param.get(key);

        if (isBool != null) {
            return isBool;
        } else {
            return false;
        }
    }

    /**
     * テレグラムエラーメッセージ通知
     *
     * @param response
     */
    private void telegramError(LogicParameter response) {
        if (response == null) {
            returnErrorIntent(RESULT_ERROR_NETWORK, context.getString(R.string.au_basic_home_result_message_error_network));
            return;
        }

        int resultCode = response.getResultCode();
        String message;

        // A positive code with a TelegramException gives state "4" with the exception's message,
        // except code 530 in MODE_AU_INITIAL_SETTING, which gives state "2". A positive code
        // without one, or a code of zero or below, gives state "3". For example, 530 in
        // MODE_BASICHOME yields "4".
        if (resultCode > 0) {
            TelegramException telegramException = (TelegramException) response
                    .get("KEY_TELEGRAM_EXCEPTION");

            if (telegramException != null) {
                // エラーコード 530 について auへの特別対応
                if (mMode == MODE_AU_INITIAL_SETTING && resultCode == 530) {
                    message = context.getString(R.string.au_basic_home_result_message_not_latest_market);
                    returnErrorIntent(RESULT_ERROR_NOT_LATEST_MARKET, message);
                    return;
                }

                message = telegramException.messageStr;

                returnErrorIntent(RESULT_ERROR_SERVER, message);
            } else {
                message = context.getString(R.string.au_basic_home_result_message_error_network);
                returnErrorIntent(RESULT_ERROR_NETWORK, message);
            }
        } else {
            message = context.getString(R.string.au_basic_home_result_message_error_network);
            returnErrorIntent(RESULT_ERROR_NETWORK, message);
        }
    }

    /**
     * Intent返却(エラー時)
     * @param state 返却値
     * @param errorMessage エラーメッセージ
     */
    private void returnErrorIntent(String state, String errorMessage) {
        // The action follows the mode. Nothing is sent if context is null, and context is only set
        // in the constructor.
        Intent intent = new Intent();
        intent.setAction(getAction());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(KEY_REQUESTOR, requestor);
        intent.putExtra(MARKET_GET_PACKAGE_INFO_STATE, state);
        intent.putExtra(KEY_ERROR_MESSAGE, errorMessage);

        setReturnInfo(intent);

        if ( this.context != null) {
            context.sendBroadcast(intent);
        }
    }

    /**
     * Intent返却(パーミッションエラー時)
     */
    private void returnPermissionErrorIntent() {
        Intent intent = new Intent();
        intent.setAction(getAction());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(KEY_REQUESTOR, requestor);
        // Reports state "4" plus MARKET_APP_PERMISSION_STATE "1". That "1" sits in a different
        // extra from RESULT_ERROR_NO_PACKAGE's "1", so the two do not clash.
        intent.putExtra(MARKET_GET_PACKAGE_INFO_STATE, RESULT_ERROR_SERVER);
        intent.putExtra(KEY_ERROR_MESSAGE, "");
        intent.putExtra(MARKET_APP_PERMISSION_STATE, RESULT_PERMISSION_DENIED);

        setReturnInfo(intent);

        if (this.context != null) {
            context.sendBroadcast(intent);
        }
    }

    /**
     * Intent返却(成功時)
     * @param applicationInfoList アプリ情報arrayList
     */
    private void returnSuccessIntent (ArrayList<ApplicationInfo> applicationInfoList) {
        Intent intent = new Intent();
        KLog.putSimpleSubstanceTimingLogger(mTimingLogger, "Intent通知処理開始");
        intent.setAction(getAction());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(KEY_REQUESTOR, requestor);
        intent.putExtra(MARKET_GET_PACKAGE_INFO_STATE, RESULT_OK);

        // All six arrays share this size, one slot per returned app.
        int arrayListSize = applicationInfoList.size();

        String [] packageResult = new String[arrayListSize];
        String [] applicationState = new String[arrayListSize];
        String [] proprietyResult = new String[arrayListSize];
        String [] applicationIdResult = new String[arrayListSize];
        String [] dataSizeResult = new String[arrayListSize];
        String [] versionCodeResult = new String[arrayListSize];
        ApplicationInfo appInfo;

        for (int i = 0; i < arrayListSize; i++ ) {
            // パッケージ情報取得
            appInfo = applicationInfoList.get(i);

            // insertResultArray turns "" into null, so the caller sees null rather than empty
            // strings in any array.
            packageResult[i] = insertResultArray(appInfo.getPackageName());
            applicationState[i] = insertResultArray(appInfo.getApplicationStatus());
            proprietyResult[i] = insertResultArray(appInfo.getDownloadStatus());
            applicationIdResult[i] = insertResultArray(appInfo.getApplicationId());
            dataSizeResult[i] = insertResultArray(appInfo.getDataSize());
            versionCodeResult[i] = insertResultArray(appInfo.getApplicationVersion());
        }

        intent.putExtra(KEY_PACKAGE, packageResult);
        intent.putExtra(KEY_APP_STATE, applicationState);
        intent.putExtra(KEY_DOWNLOAD_PROPRIETY, proprietyResult);
        intent.putExtra(KEY_APPLICATION_ID, applicationIdResult);
        intent.putExtra(KEY_DATA_SIZE, dataSizeResult);
        intent.putExtra(KEY_VERSION_CODE, versionCodeResult);

        setReturnInfo(intent);

        if (context != null) {
            context.sendBroadcast(intent);
        }
        KLog.putSimpleSubstanceTimingLogger(mTimingLogger, "Intent通知処理終了");
        // The only place the timing log started in the constructor is ended.
        KLog.endSimpleSubstanceTimingLogger(mTimingLogger);
    }

    /**
     * Returns null for null or "", otherwise the input unchanged.
     */
    private String insertResultArray(String insertString) {
        if (TextUtils.isEmpty(insertString)) {
            return null;
        } else {
            return insertString;
        }
    }

    private String getFilter() {
        // The data saver receiver and activity both get this string, so each mode uses its own
        // matching pair.
        if (mMode == MODE_AU_INITIAL_SETTING) {
            return "DATA_SAVER_FILTER_AU_INITIAL_SETTING_GET_PACKAGE";
        } else {
            return "DATA_SAVER_FILTER_BASICHOME";
        }
    }

    private String getAction() {
        if (mMode == MODE_AU_INITIAL_SETTING) {
            return COM_KDDI_MARKET_AUINITIALSETTING_GET_PACKAGE_INFO_RESULT;
        } else {
            return COM_KDDI_MARKET_GET_PACKAGE_INFO_RESULT;
        }
    }
}
