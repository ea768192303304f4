/*
 * Runs as a started service that takes download requests from other apps, validates them, and
 * downloads, and for the plain action also installs, the requested app one request at a time.
 * onStartCommand sends download actions through checkInput. checkInput runs permission, installer,
 * parameter, data-saver and KSL checks, then either queues the request at once or first runs an
 * UPDATE logic task that queues it on success. startDownload and downloadProcess share
 * mDownloadList and mIsDownloading. Each finished or cancelled download task calls downloadProcess
 * again, until the list is empty. Progress and errors go back as broadcasts whose action depends
 * on whether the request came through the secure, download-only action.
 */
package com.lanretix.market.auinitialsetting;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanretix.market.activity.ActivityDataSaverEnable;
import com.lanretix.market.auth.ast.AstManager;
import com.lanretix.market.data.DataAccessor;
import com.lanretix.market.device.KddiInstaller;
import com.lanretix.market.device.MarketAuthManager;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.CriticalException;
import com.lanretix.market.exception.InitialSettingCantDownloadException;
import com.lanretix.market.exception.TelegramException;
import com.lanretix.market.logic.LogicAuInitialSettingAppDownloadProcess;
import com.lanretix.market.logic.LogicAuInitialSettingAppDownloadProcess.LogicParameterForAuInitialSettingDownload;
import com.lanretix.market.logic.LogicCallback;
import com.lanretix.market.logic.LogicManager;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.logic.LogicType;
import com.lanretix.market.service.ApkInstallManager;
import com.lanretix.market.service.ApkInstallManagerService;
import com.lanretix.market.service.DataSaverEnableDialogFinishReceiver;
import com.lanretix.market.util.DataSaverUtil;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.KSLUtil;
import com.lanretix.market.util.KValidationUtil;
import com.lanretix.market.util.SelfPermissionChecker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * au初回起動設定アプリの自己制御版ダウンロード機能対応
 * ダウンロードアプリ情報保持・ダウンロード機能を実装した Service
 */
public class AuInitialSettingDownloadService extends Service {

    private static final String TAG = AuInitialSettingDownloadService.class.getSimpleName();

    /** インテントアクション:ダウンロードアプリ指定　clientforau用 */
    private static final String INTENT_ACTION_DOWNLOAD_CP_APP = "com.lanretix.market.auinitialsetting.downloadcpapp";
    /** インテントアクション:ダウンロードアプリ指定　auone取込み専用 */
    private static final String INTENT_ACTION_DOWNLOAD_CP_APP_SECURE = "com.lanretix.market.auinitialsetting.downloadcpapp.secure";
    /** インテントアクション:ダウンロード結果返し clientforau用 */
    private static final String RESULT_INTENT_ACTION = "com.lanretix.market.auinitialsetting.downloadcpapp.result";
    /** インテントアクション:ダウンロード結果返し auone取込み用 */
    private static final String RESULT_SECURE_INTENT_ACTION = "com.lanretix.market.auinitialsetting.downloadcpapp.secure.result";
    /** インテントアクション:ダウンロード停止 */
    private static final String INTENT_ACTION_STOP_DOWNLOAD_CP_APP = "com.lanretix.market.auinitialsetting.stopdownloadcpapp";
    /** インテントアクション:ダウンロードステータスアプリ指定　clientforau用 */
    private static final String DOWNLOAD_STATUS_INTENT_ACTION = "com.lanretix.market.auinitialsetting.downloadcpapp.status";
    /** インテントアクション:ダウンロードステータスアプリ指定　auone取込み用 */
    private static final String DOWNLOAD_STATUS_SECURE_INTENT_ACTION = "com.lanretix.market.auinitialsetting.downloadcpapp.secure.status";

    /** ブロードキャスト:結果 処理成功 */
    private static final int RESULT_SUCCESS = 0;
    /** ブロードキャスト:結果 アプリID不正 */
    private static final int RESULT_ERROR_APP_ID = 1;
    /** ブロードキャスト:結果 ダウンロード種別不正 */
    private static final int RESULT_ERROR_DELIVERY_TYPE = 2;
    /** ブロードキャスト:結果 バージョン不正 */
    private static final int RESULT_ERROR_MARKET_VERSION = 3;
    /** ブロードキャスト:結果 ネットワークエラー */
    private static final int RESULT_ERROR_NETWORK = 4;
    /** ブロードキャスト:結果 サーバーエラー */
    private static final int RESULT_ERROR_SERVER = 5;
    /** ブロードキャスト:結果 認証エラー */
    private static final int RESULT_ERROR_AUTH = 6;
    /** ブロードキャスト:結果 KDDIインストーラー無効 */
    private static final int RESULT_KDDI_INSTALLER_DISABLE = 7;
    /** ブロードキャスト:結果 GA不正 */
    private static final int RESULT_ERROR_GA = 8;
    /** ブロードキャスト:結果 アプリケーションエラー */
    private static final int RESULT_APPLICATION_ERROR = 9;
    /** ブロードキャスト:結果 パーミッションエラー */
    private static final int RESULT_DENIED_PERMISSION = 10;

    /** ダウンロードステータス:ダウンロード開始 */
    private static final int STATUS_DOWNLOAD_START = 0;
    /** ダウンロードステータス:ダウンロード中 */
    private static final int STATUS_DOWNLOADING = 1;
    /** ダウンロードステータス:ダウンロード中断 */
    private static final int STATUS_DOWNLOAD_STOP = 2;
    /** ダウンロードステータス:ダウンロード失敗 */
    private static final int STATUS_DOWNLOAD_ERROR = 3;
    /** ダウンロードステータス:インストール開始 */
    private static final int STATUS_INSTALL_START = 4;
    /** ダウンロードステータス:インストール完了 */
    private static final int STATUS_INSTALL_FINISH = 5;
    /** ダウンロードステータス:インストール失敗 */
    private static final int STATUS_INSTALL_ERROR = 6;
    /** ダウンロードステータス:ダウンロード完了　auone連携 */
    private static final int STATUS_DOWNLOAD_FINISH = 7;
    /** ダウンロードステータス:インストール成功後エラー */
    private static final int STATUS_INSTALLED_ERROR = 8;

    /** パラメータ名：アプリID */
    private static final String KEY_APPLICATION_ID = "KEY_APPLICATION_ID";
    /** パラメータ名：ダウンロード種別 */
    private static final String KEY_DELIVERY_TYPE = "KEY_DELIVERY_TYPE";
    /** パラメータ名：リターンインテント送信先(パッケージ名) */
    private static final String KEY_PACKAGE = "KEY_PACKAGE";
    /** パラメータ名：リターンインテント送信先(インテントクラス名) */
    private static final String KEY_CLASS_NAME = "KEY_CLASS_NAME";
    /** パラメータ名 GA */
    private static final String KEY_GA = "KEY_GA";
    /** パラメータ名 StatusId */
    private static final String KEY_STATUS_ID = "KEY_STATUS_ID";
    /** パラメータ名 Referer */
    private static final String KEY_REFERER = "KEY_REFERER";
    /** パラメータ名:停止ダウンロード種別 */
    private static final String KEY_STOP_DOWNLOAD_TYPE = "KEY_STOP_DOWNLOAD_TYPE";
    /** FLAG:ダウンロード停止:中断 */
    private static final int STOP_DOWNLOAD_TYPE_SUSPEND = 1;
    /** FLAG:ダウンロード停止:停止 */
    private static final int STOP_DOWNLOAD_TYPE_STOP = 2;

    /** ダウンロード状態 */
    private static final String MARKET_DOWNLOAD_CP_APP_STATE = "MARKET_DOWNLOAD_CP_APP_STATE";
    /** ダウンロードID */
    private static final String MARKET_APPLICATION_ID = "MARKET_APPLICATION_ID";
    /** ダウンロード済みサイズ */
    private static final String MARKET_APPLICATION_DOWNLOAD_SIZE = "MARKET_APPLICATION_DOWNLOAD_SIZE";
    /** ダウンロードAPKアクセス用URI */
    private static final String MARKET_DL_APPLICATION_URI = "MARKET_DL_APPLICATION_URI";

    /** ダウンロード種別 　ｎ転送*/
    public static final int DELIVERY_TYPE_RECOMMENDED = 6;
    /** ダウンロード種別 　カストディ */
    public static final int DELIVERY_TYPE_CUSTODY = 7;
    /** ダウンロード種別　GW経由 */
    public static final int DELIVERY_TYPE_FORCED_SEPARATION_GW = 3;

    /**
     * Delivery type is accepted only within 1..7 inclusive; the public DELIVERY_TYPE constants 3,
     * 6 and 7 fall inside this range, and the -1 default for a missing extra falls outside it.
     */
    private static final int VALIDATE_DELIVERY_TYPE_MIN_VALUE = 1; // ダウンロード種別チェック：最小値
    private static final int VALIDATE_DELIVERY_TYPE_MAX_VALUE = 7; // ダウンロード種別チェック：最大値
    /**
     * Application IDs must be exactly 13 characters and GA values exactly 32; status IDs have
     * their own upper bound of 64, written inline in validateStatusId.
     */
    private static final int VALIDATE_APP_ID_LENGTH = 13; // アプリIDチェック：文字数
    private static final int VALIDATE_GA_LENGTH = 32; // GAチェック：文字数

    /** ロジックマネージャ */
    LogicManager mLogicManager = null;

    /** 認証管理 */
    MarketAuthManager mMarketAuthManager = null;

    /** ダウンロードリスト */
    List<AuInitialSettingDownloadAppInfo> mDownloadList = Collections.synchronizedList(new ArrayList<AuInitialSettingDownloadAppInfo>());
    /** ダウンロード中フラグ */
    private boolean mIsDownloading = false;
    /** ダウンロード停止タイプ */
    private int mLastStopDownloadType = -1;

    /** DataSaver無効化ダイアログから結果を受け取るための受信機 */
    private DataSaverEnableDialogFinishReceiver mDatasaverReceiver;

    /** 登録中のDataSaver無効化ダイアログ結果受信機一覧 */
    private final List<DataSaverEnableDialogFinishReceiver> mDatasaverReceivers = new ArrayList<DataSaverEnableDialogFinishReceiver>();

    /** パラメータ　　AuInitialSettingAppDownloadInfo */
    private static final String PARAM_KEY_AUINITIAL_SETTING_DOWNLOAD_APP_INFO = "PARAM_KEY_AUINITIAL_SETTING_DOWNLOAD_APP_INFO";

    /**
     * Returning null means binding gives no interface, so every request has to arrive as a start
     * command through onStartCommand.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The logic manager set up here is used by initInstaller, requestCheckVersion, downloadProcess
     * and stopDownload, so it must exist before any start command is handled; the Service
     * lifecycle calls onCreate before onStartCommand.
     */
    @Override
    public void onCreate() {
        KLog.d(TAG, "onCreate");
        super.onCreate();
        mLogicManager = new LogicManager();
        mLogicManager.initialize(this);

        mMarketAuthManager = new MarketAuthManager();
        mMarketAuthManager.initialize(this);
    }

    /**
     * Only receivers whose dialog result never arrived are still in the list, because the receiver
     * callback removes each one when it fires; unregistering them here keeps the local broadcast
     * manager from holding on to this destroyed service.
     */
    @Override
    public void onDestroy() {
        for (DataSaverEnableDialogFinishReceiver receiver : mDatasaverReceivers) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(receiver);
        }
        mDatasaverReceivers.clear();
        super.onDestroy();
    }

    /**
     * Both download actions go down the same checkInput path, and the secure one only changes the
     * download-only flag set in createAppInfo; the stop action passes its type extra on, and any
     * other action is ignored.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        KLog.d(TAG, "onStartCommand");

        /* インテント情報取得。*/
        String action = intent.getAction();

        if (INTENT_ACTION_DOWNLOAD_CP_APP.equals(action) ||INTENT_ACTION_DOWNLOAD_CP_APP_SECURE.equals(action)) {
            // downloadcpapp
            checkInput(intent);
        } else if (INTENT_ACTION_STOP_DOWNLOAD_CP_APP.equals(action)) {
            // stopdownloadcpapp
            int type = intent.getIntExtra(KEY_STOP_DOWNLOAD_TYPE, -1);
            stopDownload(type);
        }
        // APサービス停止時にも自動再起動しない
        return START_NOT_STICKY;
    }

    /**
     * 入力チェックを行う
     * @param intent
     */
    private void checkInput(Intent intent) {
        // The app info is built before any check, so every early exit below can address its error
        // broadcast to the caller's return package and class.
        AuInitialSettingDownloadAppInfo appInfo = createAppInfo(intent.getExtras(), intent.getAction());

        boolean isPermissionGranted = checkPermissionGranted();
        if (!isPermissionGranted) {
            // パーミッションが付与されていないので、何も行わず処理を終了
            sendInputIntent(this, appInfo, RESULT_DENIED_PERMISSION);
            return;
        }

        // Only install requests need the installer to be enabled; download-only requests from the
        // secure action skip this check.
        if( ! appInfo.isDownloadOnly() && !KddiInstaller.isEnableTruth(this)){
            sendInputIntent(this, appInfo,RESULT_KDDI_INSTALLER_DISABLE);
            return;
        }

        // Installer setup comes before parameter validation and also starts
        // ApkInstallManagerService, so that service is started even for requests that then fail
        // checkParam.
        if( ! initInstaller() ) {
            // インストーラー起動失敗
            sendInputIntent(this, appInfo, RESULT_APPLICATION_ERROR);
            return;
        }


        // checkParam has already sent the matching error broadcast when it returns false, so
        // nothing more is sent here.
        boolean validateCheckResult = checkParam(this, appInfo);
        if( ! validateCheckResult )
        {
            // パラメタチェックエラーの場合は、上記の処理（エラー返却）で終了
            return;
        }

        // データセーバー有効化（無効からの切り替え）の場合は、処理を終了
        if (DataSaverUtil.isUsingDataSaverNotUsingWiFi(getApplicationContext())){
            // A request blocked by data saver is dropped, not queued: datasaverEnable reports a
            // network error either at once or once the dialog finishes.
            datasaverEnable(appInfo);
            return;
        }

        KSLUtil kslUtil = new KSLUtil(getApplicationContext());
        boolean isKslFileRegenerate;
        try {
            // If the KSL file check throws, the request ends with an application error instead of
            // falling back to the version check.
            isKslFileRegenerate = kslUtil.checkKslFileRegenerate();
        }catch (IOException e) {
            // KSLファイル確認失敗時はアプリケーションエラーを返却する
            sendInputIntent(this, appInfo, RESULT_APPLICATION_ERROR);
            return;
        }

        // The version check is skipped only when the KSL check returns true and the stored CP key
        // and secret pass; for example, a false KSL result sends the request through
        // requestCheckVersion even when credentials are present.
        if (isKslFileRegenerate && DataAccessor.checkCpKeyAndCpSecret(getApplicationContext())) {
            startDownload(appInfo);
            return;
        }
        requestCheckVersion(appInfo);
    }

    /**
     * 指定アクションのIntentを作成
     * @param action
     * @return
     */
    public static Intent createIntent(Context context, String action) {
        // Builds an explicit intent for this service carrying one of the action strings that
        // onStartCommand dispatches on.
        Intent intent = new Intent(context, AuInitialSettingDownloadService.class);
        intent.setAction(action);
        return intent;
    }

    /**
     * アプリ情報を作成
     * @param extras
     * @return
     */
    public static AuInitialSettingDownloadAppInfo createAppInfo(Bundle extras, String action) {
        AuInitialSettingDownloadAppInfo appInfo = new AuInitialSettingDownloadAppInfo();

        // With null extras no field is set, and the download-only flag is not set even for the
        // secure action, because the method returns before that step.
        if(extras == null){
            // 万が一のNullチェック
            return appInfo;
        }
        // リターン情報
        appInfo.setReturnPackage(extras.getString(KEY_PACKAGE));
        appInfo.setReturnClass(extras.getString(KEY_CLASS_NAME));

        // アプリ情報
        appInfo.setApplicationId(extras.getString(KEY_APPLICATION_ID));
        // getInt falls back to -1 when the key is absent, the sentinel that validateDeliveryType
        // rejects as unset.
        appInfo.setDeliveryType(extras.getInt(KEY_DELIVERY_TYPE, -1));
        appInfo.setGa(extras.getString(KEY_GA));
        appInfo.setStatusId(extras.getString(KEY_STATUS_ID));
        appInfo.setReferer(extras.getString(KEY_REFERER));

        // Only the secure action marks a request download-only; that flag picks the secure result
        // and status actions, skips the installer-enabled check, and enables the APK URI in the
        // finish broadcast.
        if (INTENT_ACTION_DOWNLOAD_CP_APP_SECURE.equals(action)) {
            appInfo.setDownloadOnly(true);
        }

        return appInfo;
    }

    /**
     * ブロードキャスト送信
     * @param context    コンテキスト
     * @param appInfo    アプリ情報
     * @param resultCode 結果コード(RESULT_***)
     */
    private static void sendInputIntent(Context context, AuInitialSettingDownloadAppInfo appInfo, int resultCode) {

        String packageName = appInfo.getReturnPackage();
        String className = appInfo.getReturnClass();

        Intent intent = new Intent();
        intent.setAction(getResultIntentAction(appInfo));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Result codes travel in MARKET_DOWNLOAD_CP_APP_STATE, the same key that status broadcasts
        // use for status codes; the receiver tells the two apart by the intent action.
        intent.putExtra(MARKET_DOWNLOAD_CP_APP_STATE, resultCode);

        setReturnInfo(intent, packageName, className);

        if (context != null) {
            KLog.d(TAG, "sendBroadcast Intent送信");
            context.sendBroadcast(intent);
        }
    }

    /**
     * ダウンロードステータスブロードキャスト送信
     * @param context    コンテキスト
     * @param appInfo    アプリ情報
     * @param status     ダウンロードステータス(STATUS_***)
     */
    private static void sendDownloadStatusIntent(Context context, AuInitialSettingDownloadAppInfo appInfo, int status, long size, File apk) {

        Intent intent = new Intent();
        intent.setAction(getDownloadStatusIntentAction(appInfo));
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(MARKET_DOWNLOAD_CP_APP_STATE, status);

        // ダウンロードID
        intent.putExtra(MARKET_APPLICATION_ID, appInfo.getApplicationId());

        // ダウンロード済みサイズ。ダウンロード中の場合はブロードキャストに乗る。
        // ダウンロード中以外は-1。
        if (size >= 0) {
            // Every caller except onDlStatus passes -1, so only STATUS_DOWNLOADING broadcasts
            // carry a size; a size of 0 is still included.
            intent.putExtra(MARKET_APPLICATION_DOWNLOAD_SIZE, size);
        }

        // apk-uri
        if (appInfo.isDownloadOnly() && status == STATUS_DOWNLOAD_FINISH) {
            // For a download-only finish the APK must exist; otherwise this method calls itself
            // once with STATUS_DOWNLOAD_ERROR and a null file, which cannot recurse again because
            // the status is no longer STATUS_DOWNLOAD_FINISH, and no finish broadcast is sent.
            if (apk == null || !apk.exists()) {
                sendDownloadStatusIntent(context, appInfo, STATUS_DOWNLOAD_ERROR, -1, null);
                return;
            }

            setContentUri(context, intent, appInfo, apk);
        }

        String packageName = appInfo.getReturnPackage();
        String className = appInfo.getReturnClass();
        setReturnInfo(intent, packageName, className);

        if (context != null) {
            KLog.d(TAG, "sendBroadcast Intent送信");
            context.sendBroadcast(intent);
        }
    }

    /**
     * 明示的インテント指定
     * @param intent    intent
     * @param packageName    packageName
     * @param className    className
     */
    private static void setReturnInfo(Intent intent, String packageName, String className) {
        // The broadcast becomes explicit only when both package and class are non-empty; with
        // either missing it stays implicit and reaches any receiver matching the action and
        // default category.
        if (!TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(className)) {
            intent.setClassName(packageName, className);
        }
    }

    /**
     * パーミッションの付与状態を確認する
     * @return true:付与済み false:未付与
     */
    private boolean checkPermissionGranted() {
        SelfPermissionChecker selfPermissionChecker = new SelfPermissionChecker();
        // The fixed flags are passed through unchanged; the boolean result alone decides whether
        // checkInput goes on.
        return selfPermissionChecker.backgroundCheck(this, true, false, false);
    }

    private boolean initInstaller() {
        try {
            // A CriticalException from initialising the singleton returns false before
            // ApkInstallManagerService is started; on success the service is started and true is
            // returned.
            ApkInstallManager.getInstance().init(getApplicationContext(), mLogicManager);
        } catch (CriticalException e) {
            return false;
        }
        startService(ApkInstallManagerService.getIntent(getApplicationContext()));
        return true;
    }

    /**
     * CheckVersion処理を開始
     */
    protected void requestCheckVersion(final AuInitialSettingDownloadAppInfo inputAppInfo) {
        KLog.d(TAG, "CheckVersion2開始");

        LogicParameter param = new LogicParameter();
        // Silent mode is set on this parameter just as downloadProcess sets it for the download
        // task.
        param.isSilentMode = true;

        // The download is queued only from the success callback, after the AST core is
        // initialised, so it never starts before the version check ends; on cancel the request is
        // dropped and only an error code is reported.
        mLogicManager.setQueue(LogicType.UPDATE, new LogicCallback() {

            @Override
            public void taskEndCallback(LogicType type,LogicParameter param) throws AppException {
                KLog.d(TAG, "CheckVersion2終了");
                //ASTCoreの初期化
                AstManager.initACore(getApplicationContext());
                startDownload(inputAppInfo);
            }

            @Override
            public void taskCancelCallback(LogicType type,LogicParameter param) {
                KLog.d(TAG, "CheckVersion2終了");
                int errorCode = getCheckVersionErrorCode(param);
                sendInputIntent(AuInitialSettingDownloadService.this, inputAppInfo, errorCode);
            }
        }, param);
        // setQueue is always followed by startQueue here, as it is in downloadProcess.
        mLogicManager.startQueue();
    }

    private int getCheckVersionErrorCode(LogicParameter param){
        // Defaults to a network error: a null parameter or a true continuable-telegram flag keeps
        // it, and only a positive result code turns it into RESULT_ERROR_SERVER; a result code of
        // 0, for example, still gives RESULT_ERROR_NETWORK.
        int errorCode = RESULT_ERROR_NETWORK; //SystemException
        if(param == null){
            // ネットワークエラーとして中断
            return errorCode;
        }
        // The flag is read as a Boolean object, so a missing key gives null and counts as not
        // continuable.
        Boolean isContinuableException = (Boolean)param.get("KEY_TELEGRAM_CONTINUABLE_EXCEPTION");
        if(isContinuableException != null && isContinuableException == true){
            // ネットワークエラーとして中断
            return errorCode;
        }
        if(param.getResultCode()>0){
            // サーバエラーとして中断
            errorCode = RESULT_ERROR_SERVER;
        }
        return errorCode;
    }


    /**
     * ResultCode からエラーコードに変換
     * @param param
     * @return エラーコード
     */
    private int getIfErrorCode(LogicParameter param){
        // Used for failed download tasks; the checks run in order: null parameter or continuable
        // flag gives a network error, InitialSettingCantDownloadException gives an application
        // error, and only then is the result code mapped.
        int errorCode = RESULT_ERROR_NETWORK; //SystemException

        if(param == null){
            // ネットワークエラーとして中断
            return errorCode;
        }

        Boolean isContinuableException = (Boolean)param.get("KEY_TELEGRAM_CONTINUABLE_EXCEPTION");
        if(isContinuableException != null && isContinuableException == true){
            // ネットワークエラーとして中断
            return errorCode;
        }

        TelegramException exception = (TelegramException) param.get("KEY_TELEGRAM_EXCEPTION");
        if(exception != null && exception instanceof InitialSettingCantDownloadException){
            // ダウンロード不可
            return RESULT_APPLICATION_ERROR;
        }

        int resCode = param.getResultCode();
        if(resCode>0){
            // For example, 530 gives RESULT_ERROR_MARKET_VERSION, 533, 534 and 536 give
            // RESULT_ERROR_AUTH, and any other positive code such as 535 gives
            // RESULT_ERROR_SERVER; zero or negative keeps the network error.
            switch(resCode){
            case 530:
                errorCode = RESULT_ERROR_MARKET_VERSION; //ClientException(VersionError)
                break;
            case 533:
            case 534:
            case 536:
                errorCode = RESULT_ERROR_AUTH;
                break;
            default:
                errorCode = RESULT_ERROR_SERVER;
            }
        }
        return errorCode;
    }


    /**
     * パラメータをチェック
     *
     * @param appInfo アプリ情報
     * @return 不正あり: false 不正なし: true
     */
    private static boolean checkParam(Context c, AuInitialSettingDownloadAppInfo appInfo) {
        // アプリID
        if (!validateApplicationId(appInfo.getApplicationId())) {
            // Checks run as application ID, then delivery type, then GA, and the first failure
            // sends its code and stops, so a request with both a bad ID and a bad GA reports only
            // RESULT_ERROR_APP_ID.
            sendInputIntent(c, appInfo, RESULT_ERROR_APP_ID);
            return false;
        }
        // ダウンロード種別
        if (!validateDeliveryType(appInfo.getDeliveryType())) {
            sendInputIntent(c, appInfo, RESULT_ERROR_DELIVERY_TYPE);
            return false;
        }
        // GA
        if (!validateGa(appInfo.getGa())) {
            sendInputIntent(c, appInfo, RESULT_ERROR_GA);
            return false;
        }
        // StatusID -> チェック不良でもエラーとせず無視
        if (!validateStatusId(appInfo.getStatusId())) {
            // An invalid status ID is not an error; it is cleared to null and the request goes on
            // without it.
            appInfo.setStatusId(null);
        }
        return true;
    }

    /**
     * 入力パラメータのアプリIDをバリデーションチェック
     *
     * @param applicationId アプリID
     * @return 不正あり: false 不正なし: true
     */
    private static boolean validateApplicationId(String applicationId) {
        // 未入力チェック
        if(TextUtils.isEmpty(applicationId)){
            return false;
        }

        // アプリIDの文字数チェック
        if( VALIDATE_APP_ID_LENGTH != applicationId.length() ){
            // Exact length is required: 12 or 14 characters fail, and only 13 pass to the
            // character check.
            return false;
        }

        // 半角英数字記号のみ判定
        if (!KValidationUtil.checkHalfAlpNumCharaMark(applicationId)) {
            return false;
        }

        return true;
    }

    /**
     * 入力パラメータの GAをバリデーションチェック
     *
     * @param ga GA
     * @return 不正あり: false 不正なし: true
     */
    private static boolean validateGa(String ga) {
        // 未入力チェック
        if(TextUtils.isEmpty(ga)){
            return false;
        }

        // GAの文字数チェック
        if(VALIDATE_GA_LENGTH != ga.length() ){
            // Exact length is required here too: only 32 characters pass to the character check.
            return false;
        }

        // 半角英数字記号のみ判定
        if (!KValidationUtil.checkHalfAlpNumCharaMark(ga)) {
            return false;
        }

        return true;
    }


    /**
     * 入力パラメータの StatusID をバリデーションチェック
     *
     * @param status_id StatusID
     * @return 不正あり: false 不正なし: true
     */
    private static boolean validateStatusId(String status_id) {
        // 未入力チェック
        if(TextUtils.isEmpty(status_id)){
            // An empty value returns false, which checkParam turns into a null status ID rather
            // than an error.
            return false;
        }

        // StatusIDの文字数チェック
        if( 64 < status_id.length() ){
            // Only an upper bound applies: 1 to 64 characters pass, while 65 fail.
            return false;
        }

        // 半角英数字記号のみ判定
        if (!KValidationUtil.checkHalfAlpNumCharaMark(status_id)) {
            return false;
        }

        return true;
    }

    /**
     * 入力パラメータのダウンロード種別をバリデーションチェック
     *
     * @param deliveryType ダウンロード種別
     * @return 不正あり: false 不正なし: true
     */
    private static boolean validateDeliveryType(int deliveryType) {
        // -1 is createAppInfo's value for a missing extra; it would also fail the range check
        // below, so this test only makes the unset case explicit.
        if (deliveryType == -1) {
            // 数値型なのでnullや未入力時の処理を考慮
            return false;
        }

        // The range is inclusive: 0 and 8 fail, while 1 and 7 pass.
        if (deliveryType < VALIDATE_DELIVERY_TYPE_MIN_VALUE
                || deliveryType > VALIDATE_DELIVERY_TYPE_MAX_VALUE) {
            return false;
        }
        return true;
    }

    /**
     * データセーバー設定画面表示
     */
    private void datasaverEnable(AuInitialSettingDownloadAppInfo appInfo) {
        // On API 29 and above the caller is told RESULT_ERROR_NETWORK at once and a notification
        // is posted. Below that, a receiver is registered before the dialog activity is launched,
        // so its finish broadcast is not missed, and the error is reported only when that
        // broadcast arrives.
        if (Build.VERSION_CODES.Q <= Build.VERSION.SDK_INT) {
            // データセーバーが有効な場合は、ステータス通知を行い終了
            sendInputIntent(this, appInfo, RESULT_ERROR_NETWORK); // データセーバー利用中でダウンロードできない旨を通知
            DataSaverUtil.notifyDataSaverEnable(getApplicationContext());
        } else {
            setDatasaverEnableBroadcastReceiver(appInfo);
            // The filter action passed here must match the IntentFilter built in
            // setDatasaverEnableBroadcastReceiver; otherwise the dialog's result never reaches the
            // receiver.
            startActivity(ActivityDataSaverEnable.createIntent(getApplicationContext(), false, "DATA_SAVER_FILTER_AUINITIAL_SETTING_DOWNLOAD", appInfo.getReturnPackage(), appInfo.getReturnClass()));
        }
    }

    /**
     * データセーバー画面制御用ブロードキャストレシーバーのセット.
     */
    private void setDatasaverEnableBroadcastReceiver(AuInitialSettingDownloadAppInfo appInfo) {
        IntentFilter filter = new IntentFilter("DATA_SAVER_FILTER_AUINITIAL_SETTING_DOWNLOAD");
        // Each call makes a new receiver carrying this request's app info, so overlapping dialogs
        // report their own requests; mDatasaverReceiver holds only the most recent one until a
        // callback re-points it.
        final DataSaverEnableDialogFinishReceiver receiver = new DataSaverEnableDialogFinishReceiver() ;
        mDatasaverReceiver = receiver;
        mDatasaverReceiver.setParam(PARAM_KEY_AUINITIAL_SETTING_DOWNLOAD_APP_INFO, appInfo);
        mDatasaverReceiver.setCallback(new DataSaverEnableDialogFinishReceiver.DataSaverEnableDialogCallback() {
            @Override
            public void onResult(HashMap param) {
                // Re-pointing the field at the receiver that fired lets the shared callback
                // unregister that receiver even if later requests replaced the field; removing it
                // from the list keeps onDestroy from unregistering it a second time.
                mDatasaverReceiver = receiver;
                mDatasaverReceivers.remove(receiver);
                mDataSaverDialogCallback.onResult(param);
            }
        });
        // Adding the receiver to the list before registering it means onDestroy can unregister it
        // if the dialog result never comes.
        mDatasaverReceivers.add(receiver);
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mDatasaverReceiver, filter);
    }

    /**
     * DataSaver無効化ダイアログの結果を受け取るコールバック.
     */
    private DataSaverEnableDialogFinishReceiver.DataSaverEnableDialogCallback mDataSaverDialogCallback = new DataSaverEnableDialogFinishReceiver.DataSaverEnableDialogCallback() {
        // Unregisters whatever mDatasaverReceiver holds, which the wrapper has just set to the
        // firing receiver, and then reports RESULT_ERROR_NETWORK; the download is not resumed
        // after the dialog, and a missing app info means no broadcast at all.
        @Override
        public void onResult(HashMap param) {
            // 受信機を解除
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mDatasaverReceiver);
            // 結果を通知
            AuInitialSettingDownloadAppInfo info = (AuInitialSettingDownloadAppInfo) param.get(PARAM_KEY_AUINITIAL_SETTING_DOWNLOAD_APP_INFO);
            if(info == null){
                return;
            }
            sendInputIntent(AuInitialSettingDownloadService.this, info, RESULT_ERROR_NETWORK); // データセーバー利用中でダウンロードできない旨を通知

        }
    };

    /**
     * ダウンロード処理開始
     * @param appInfo
     */
    private void startDownload(AuInitialSettingDownloadAppInfo appInfo) {
        // The request is appended to the shared queue; if a download is already running, that
        // task's end or cancel callback later picks it up through downloadProcess.
        mDownloadList.add(appInfo);
        if(!mIsDownloading){
            downloadProcess();
        }
    }

    /**
     * ダウンロードを1つ開始
     */
    private void downloadProcess() {
        // The list lock is held while checking, flipping the flag and queueing, so stopDownload
        // cannot clear the list partway through. An empty list clears mIsDownloading and ends the
        // chain; otherwise the oldest entry is removed and handed to one download task with the
        // shared callback.
        synchronized (mDownloadList) {
            if(mDownloadList.isEmpty()){
                changeDownloadingStatus(false);
                return;
            }
            changeDownloadingStatus(true);
            AuInitialSettingDownloadAppInfo appInfo = mDownloadList.remove(0);

            LogicParameterForAuInitialSettingDownload param = new LogicParameterForAuInitialSettingDownload();
            param.isSilentMode = true;
            param.setAppInfo(appInfo);

            mLogicManager.setQueue(LogicType.AU_INITIAL_SETTING_DOWNLOAD, mDownloadProcessCallback, param);
            mLogicManager.startQueue();
        }
    }

    /**
     * Synchronized on the service instance, not on mDownloadList; it is called both inside
     * downloadProcess's list lock and from stopDownload.
     */
    private synchronized void changeDownloadingStatus(boolean isDownloading){
        mIsDownloading = isDownloading;
    }

    /**
     * ダウンロード処理停止
     * @param type KEY_STOP_DOWNLOAD_TYPE   1:一時停止、2：停止、その他：何もしない
     */
    private void stopDownload(int type){
        // 停止タイプを記録し、キャンセル通知時の中断データ削除判定に使う
        if(type == STOP_DOWNLOAD_TYPE_STOP || type == STOP_DOWNLOAD_TYPE_SUSPEND){
            // 正常な停止タイプの場合チェック、タイプが違う場合変数をクリア
            mLastStopDownloadType = type;
        }else{
            // Any other type, including -1, clears the recorded type and returns without
            // cancelling anything.
            mLastStopDownloadType = -1;
            return;
        }

        if(mLogicManager != null){
            // Cancelling the running task leads to taskCancelCallback, which reads
            // mLastStopDownloadType: type 2 deletes the aborted data for that ID, while type 1
            // leaves it in place.
            mLogicManager.cancelDeleteLogic(LogicType.AU_INITIAL_SETTING_DOWNLOAD);
        }

        synchronized (mDownloadList) {

            // ダウンロード待機中のものに開始・中断を通知する
            for(AuInitialSettingDownloadAppInfo appInfo : mDownloadList) {
                // Queued requests never reached onDlStart, so each one is sent a START status
                // followed by STOP before the list is cleared.
                sendDownloadStatusIntent(this, appInfo, STATUS_DOWNLOAD_START, -1, null);
                sendDownloadStatusIntent(this, appInfo, STATUS_DOWNLOAD_STOP, -1, null);
            }

            if(mDownloadList != null) mDownloadList.clear();
            // Clearing the flag here lets the next startDownload begin at once; when the cancelled
            // task's callback later calls downloadProcess, it finds the list empty unless a new
            // request has been queued in the meantime.
            changeDownloadingStatus(false);
        }
    }

    /**
     * ダウンロードステータスのリスナー
     */
    private LogicAuInitialSettingAppDownloadProcess.LogicCallbackForAuInitialSettingDownload mDownloadProcessCallback = new LogicAuInitialSettingAppDownloadProcess.LogicCallbackForAuInitialSettingDownload() {

        @Override
        public void onDlStart(AuInitialSettingDownloadAppInfo appInfo) {
            // The success result is sent only when the download actually starts, not when the
            // request is accepted, and it is followed by the START status.
            sendInputIntent(AuInitialSettingDownloadService.this, appInfo,  RESULT_SUCCESS);
            sendDownloadStatusIntent(AuInitialSettingDownloadService.this, appInfo, STATUS_DOWNLOAD_START, -1, null);
        }

        @Override
        public void onDlStatus(AuInitialSettingDownloadAppInfo appInfo, long downloadedSize) {
            // Each progress event carries the downloaded size, which sendDownloadStatusIntent
            // includes because it is not negative.
            sendDownloadStatusIntent(AuInitialSettingDownloadService.this, appInfo, STATUS_DOWNLOADING, downloadedSize, null);
        }

        @Override
        public void onCancel(AuInitialSettingDownloadAppInfo appInfo) {  // キャンセルによる　ダウンロード停止時に動く
            sendDownloadStatusIntent(AuInitialSettingDownloadService.this, appInfo, STATUS_DOWNLOAD_STOP, -1, null);
        }

        @Override
        public void onDlError(AuInitialSettingDownloadAppInfo appInfo) {
            sendDownloadStatusIntent(AuInitialSettingDownloadService.this, appInfo, STATUS_DOWNLOAD_ERROR, -1, null);
        }

        @Override
        public void onInstallStart(AuInitialSettingDownloadAppInfo appInfo) {
            sendDownloadStatusIntent(AuInitialSettingDownloadService.this, appInfo, STATUS_INSTALL_START, -1, null);
        }

        @Override
        public void onInstalledError(AuInitialSettingDownloadAppInfo appInfo) {
            // Only download-only requests report STATUS_INSTALLED_ERROR; for install requests this
            // event sends nothing.
            if(appInfo.isDownloadOnly()){
                sendDownloadStatusIntent(AuInitialSettingDownloadService.this, appInfo, STATUS_INSTALLED_ERROR, -1, null);
            }
        }

        @Override
        public void onFinish(AuInitialSettingDownloadAppInfo appInfo, File apkFile) {
            // Download-only requests get STATUS_DOWNLOAD_FINISH with the APK passed on for a
            // content URI; install requests get STATUS_INSTALL_FINISH with no file.
            if(appInfo.isDownloadOnly()){
                sendDownloadStatusIntent(AuInitialSettingDownloadService.this, appInfo, STATUS_DOWNLOAD_FINISH, -1, apkFile);
            }else {
                sendDownloadStatusIntent(AuInitialSettingDownloadService.this, appInfo, STATUS_INSTALL_FINISH, -1, null);
            }
        }

        @Override
        public void onInstallError(AuInitialSettingDownloadAppInfo appInfo) {
            sendDownloadStatusIntent(AuInitialSettingDownloadService.this, appInfo, STATUS_INSTALL_ERROR, -1, null);
        }

        @Override
        public void taskEndCallback(LogicType logicType, LogicParameter param) throws AppException {
            // Each finished task pulls the next queued request, which is what keeps downloads
            // running one at a time.
            downloadProcess();
        }

        @Override
        public void taskCancelCallback(LogicType logicType, LogicParameter param) {
            boolean isCanceled = false;
            if(param != null){
                // Cancellation and failure both arrive here and are told apart by the presence of
                // the KEY_PROCESS_CANCELED_EXCEPTION key.
                isCanceled = param.containsKey("KEY_PROCESS_CANCELED_EXCEPTION");
            }

            AuInitialSettingDownloadAppInfo appInfo = null;
            // The app info is recovered from the parameter because this one callback object serves
            // every request.
            if(param instanceof LogicParameterForAuInitialSettingDownload){
                LogicParameterForAuInitialSettingDownload downloadParam = (LogicParameterForAuInitialSettingDownload)param;
                appInfo = downloadParam.getAppInfo();
            }

            if(isCanceled){
                if(appInfo != null && mLastStopDownloadType == STOP_DOWNLOAD_TYPE_STOP){
                    ApkInstallManager.getInstance().deleteAbortDataByAppId(appInfo.getApplicationId());
                }
            }else{
                // A failure is reported only if the info is not marked successful; getIfErrorCode
                // turns the parameter into the result code.
                if(appInfo != null && !appInfo.isSuccess()){
                    sendInputIntent(AuInitialSettingDownloadService.this, appInfo, getIfErrorCode(param));
                }
            }
            // Whether the task was cancelled or failed, the queue keeps draining.
            downloadProcess();
        }
    };

    /**
     * リザルトインテントのアクション取得　secure用とclient用を作り分け
     * @param appInfo
     */
    private static String getResultIntentAction(AuInitialSettingDownloadAppInfo appInfo) {
        String intentAction = "";
        // Download-only requests use the secure result action, so the two kinds of caller receive
        // separate broadcasts.
        if (appInfo.isDownloadOnly()) {
            intentAction = RESULT_SECURE_INTENT_ACTION;
        } else {
            intentAction = RESULT_INTENT_ACTION;
        }
        return intentAction;
    }

    /**
     * ダウンロードステータスインテントのアクション取得　secure用とclient用を作り分け
     * @param appInfo
     */
    private static String getDownloadStatusIntentAction(AuInitialSettingDownloadAppInfo appInfo) {
        String intentAction = "";
        // The same download-only split chooses between the secure and plain status actions.
        if (appInfo.isDownloadOnly()) {
            intentAction = DOWNLOAD_STATUS_SECURE_INTENT_ACTION;
        } else {
            intentAction = DOWNLOAD_STATUS_INTENT_ACTION;
        }
        return intentAction;
    }

    /**
     * ダウンロードしたApkファイルのアクセス用Uri　MARKET_DL_APPLICATION_URI　をインテントに設定
     * @param inputAppInfo
     * @param file
     */
    private static void setContentUri(Context context, Intent intent,
                               AuInitialSettingDownloadAppInfo inputAppInfo, File file) {

        // The URI comes from the installer's grantUri for the return package; when it is null the
        // finish broadcast is still sent, just without MARKET_DL_APPLICATION_URI.
        Uri uri = KddiInstaller.grantUri(inputAppInfo.getReturnPackage(), file);

        if (uri != null ) {
            intent.putExtra(MARKET_DL_APPLICATION_URI, uri.toString());
        }
    }

}
