/*
 * Bound Android service that hosts the app-authorization AIDL endpoint. onCreate initializes the
 * logic and market-auth managers, debug logging and the info file, queues a silent READ_SAVE_DATA
 * logic task, starts an asynchronous device-info lookup, opens the license database and starts the
 * restarter. When a READ_SAVE_DATA or UPDATE_ON_SERVICE task ends, taskEndCallback copies the
 * request interval and count into the shared CpAppAccessManager. onBind hands that access manager,
 * the managers, the database object and the device info to each new IAppAuthorizeServiceStub. One
 * static WebView slot is shared across the process and emptied when the service is destroyed.
 */
package com.lanretix.market.alml.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.webkit.WebView;

import com.lanretix.market.DeviceInfoWrapper;
import com.lanretix.market.data.CpAppAccessManager;
import com.lanretix.market.data.DataManager;
import com.lanretix.market.data.SaveData;
import com.lanretix.market.database.LicenseAuthDao;
import com.lanretix.market.device.MarketAuthManager;
import com.lanretix.market.device.uniqueinfo.GetDeviceUniqueInfoTask;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.DatabaseException;
import com.lanretix.market.logic.LogicCallback;
import com.lanretix.market.logic.LogicManager;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.logic.LogicType;
import com.lanretix.market.service.Restarter;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.KSLUtil;
import com.lanretix.market.util.KStaticInfo;

/**
 * アプリ認証Serviceクラス<br>
 *
 */
public class ALMLService extends Service implements LogicCallback {
    /**
     * Process-wide slot for at most one WebView; saveWebView destroys any previous occupant before
     * replacing it, and onDestroy empties it.
     */
    private static WebView sWebView = null;
    /** ログ出力用テグ */
    private static final String TAG = "ALMLService";

    /**
     * Both managers are initialized with this service in onCreate; onDestroy destroys and nulls
     * them, so they must not be used after the service is destroyed.
     */
    private LogicManager logicManager = new LogicManager();
    private MarketAuthManager marketAuthManager = new MarketAuthManager();
    /**
     * Stays null if creation fails in onCreate; onBind then retries creation before handing it to
     * the stub.
     */
    private LicenseAuthDao licenseAuthDao;

    /** デバイス情報インスタンス */
    protected DeviceInfoWrapper deviceInfoWrapper = null;

    /** サーバ通信間隔の管理用 */
    long control_request_interval = 10;
    /**
     * Both start at 10, the same values given to accessManager's constructor, until READ_SAVE_DATA
     * or UPDATE_ON_SERVICE overwrites them in taskEndCallback.
     */
    int control_request_count = 10;
    /** CPアプリサーバアクセスマネージャ */
    private CpAppAccessManager accessManager = new CpAppAccessManager(10, 10);


    /**
     * ServiceがCreateされた時に呼び出されるメソッドです。<br>
     * 各初期化処理を実行します。<br>
     *
     */
    @Override
    public void onCreate() {
        KLog.funcIn(TAG, "onCreate");
        super.onCreate();
        // Logic 管理
        logicManager.initialize(this);
        logicManager.isSuspenedNow = false;

        // 端末認証管理
        marketAuthManager.initialize(this);

		// デバッグ情報
		KStaticInfo.initialize(this);
		// Log output is enabled only when KStaticInfo reports a debuggable build; this runs before
		// the later steps, so their logging follows the setting.
		KLog.isLoggable = KStaticInfo.isDebuggable();

        // 情報ファイルの初期化
		KSLUtil.resetKSL(this);

		// データ読込み
		readSaveData();
		// MACアドレス
		DataManager.getInstance().setMacAddress(SaveData.getMacAddress(getApplicationContext()));
		// The saved MAC address is put into DataManager first, so a value is there before the
		// asynchronous lookup started here finishes.
		getMacAddress();
        // デバイス情報
        deviceInfoWrapper = DeviceInfoWrapper.getInstance(getApplicationContext());
        // データベース生成
        try {
            licenseAuthDao = LicenseAuthDao.createLicenseAuthDao(getApplicationContext());
        } catch (DatabaseException e) {}

        //インテント起動リスタートサービス起動
        Restarter.startRestarter(getApplicationContext());

        KLog.funcOut(TAG, "onCreate");
    }

    /*
     * 端末固有情報を非同期で取得します
     */
    private void getMacAddress() {
        // The result is only logged: on success the callback reads the device unique info back
        // from DataManager and logs it if non-null, and a failure is ignored.
        GetDeviceUniqueInfoTask task = new GetDeviceUniqueInfoTask(getApplicationContext(), new GetDeviceUniqueInfoTask.Callback() {

            @Override
            public void onPostExecute(boolean isSuccess) {
                if(isSuccess) {
                    String mac =  DataManager.getInstance().getDeviceUniqueInfo();
                    if(mac != null) {
                        KLog.d(TAG,  "MAC address : " + mac);
                    }
                }
            }
        });
        task.execute();
    }

    /**
     * 保存データを読み込みます。<br>
     *
     */
    private void readSaveData() {
        LogicParameter param = new LogicParameter();
        param.isSilentMode = true; // サイレントモード
        // The service itself is the callback, so when the queued task ends, taskEndCallback with
        // READ_SAVE_DATA applies the stored interval and count to accessManager.
        logicManager.setQueue(LogicType.READ_SAVE_DATA, this, param);
        logicManager.startQueue();
    }

    /**
     * ServiceがDestroyされた時に呼ばれるメソッドです。<br>
     * 各終了時処理を行います。<br>
     *
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // データベース破棄
        if (licenseAuthDao != null) {
            licenseAuthDao.destroy();
        }
        // Queued logic tasks are removed before the manager reference is dropped, and the static
        // WebView is destroyed last.
        logicManager.removeAll();      // Logic 管理  → 全て破棄
        logicManager = null;
        marketAuthManager.destroy();   // 端末認証管理
        marketAuthManager = null;
        deleteWebView(); // まだ生きてるWebViewを削除
    }

    /**
     * ServiceがBindされた時に呼び出されるメソッドです。<br>
     * アクションに応じて、AIDL連携用のクラスを生成します。<br>
     *
     * @param intent Intent
     *
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Only an intent whose action equals the fully qualified IAppAuthorizeService class name
        // gets a binder; any other action returns null, so the client receives no binder.
        if (IAppAuthorizeService.class.getName().equals(intent.getAction())) {
            // データベース再生成
            if (licenseAuthDao == null) {
                try {
                    licenseAuthDao = LicenseAuthDao.createLicenseAuthDao(this);
                } catch (DatabaseException e) {
                }
            }
            // A new stub is built for each bind, but every stub shares this service's managers,
            // database object, access manager and device info.
            return new IAppAuthorizeServiceStub(this, logicManager,
                    marketAuthManager, licenseAuthDao, accessManager,
                    deviceInfoWrapper);
        }
        return null;
    }

    /**
     * ロジック処理終了時に呼び出されるメソッドです。<br>
     * LogicTypeに応じて、サーバ通信間隔の設定を更新します。<br>
     *
     * LogicCallbackから呼び出されています
     * @param using LogicType
     * @param param  LogicParameter
     */
    @Override
    public void taskEndCallback(LogicType using, LogicParameter param) throws AppException {
        // For UPDATE_ON_SERVICE, param must hold a Long under KEY_SETTING_CONTROL_REQUEST_INTERVAL
        // and an Integer under KEY_SETTING_CONTROL_REQUEST_COUNT, because the casts unbox them;
        // the values go to SaveData and its file, then to accessManager. For READ_SAVE_DATA the
        // values already in SaveData are applied instead, and other types change nothing.
        KLog.funcIn(TAG, "taskEndCallback", "TYPE", using);
        // LogicTypeによる分岐
        if (LogicType.UPDATE_ON_SERVICE == using) {
            // リクエストインターバルの更新

            control_request_interval = (Long) param.get("KEY_SETTING_CONTROL_REQUEST_INTERVAL");
            SaveData.getInstance().controlRequestInterval = control_request_interval;

            control_request_count = (Integer) param.get("KEY_SETTING_CONTROL_REQUEST_COUNT");
            SaveData.getInstance().controlRequestCount = control_request_count;

            // Writes the updated SaveData values to file right away, before the access manager is
            // changed.
            SaveData.saveDatasToFile(getBaseContext());

            accessManager.setInterval(control_request_interval);
            accessManager.setLimitCount(control_request_count);

        } else if (LogicType.READ_SAVE_DATA == using) {

            control_request_interval = SaveData.getInstance().controlRequestInterval;
            control_request_count = SaveData.getInstance().controlRequestCount;

            accessManager.setInterval(control_request_interval);
            accessManager.setLimitCount(control_request_count);
        }

        KLog.funcOut(TAG, "taskEndCallback");
    }

    /**
     * ロジック処理がキャンセルされた時に呼び出されるメソッドです。<br>
     * LogicCallbackから呼び出されます。<br>
     * ログ出力のみ行います。<br>
     *
     * @param using LogicType
     * @param param  LogicParameter
     */
    @Override
    public void taskCancelCallback(LogicType using, LogicParameter param) {
        KLog.funcIn(TAG, "taskEndCallback", "TYPE", using);
        KLog.funcOut(TAG, "taskEndCallback");
    }

    /**
     * WebViewインスタンスを保持する
     * */
    public static void saveWebView(WebView webView) {
        // Any WebView already held is destroyed first, so at most one instance is kept.
        deleteWebView();
        sWebView = webView;
    }
    public static void deleteWebView() {
        if(null != sWebView) {
            // Both clients are detached before destroy(); nulling the slot afterwards makes
            // repeated calls, from onDestroy or saveWebView, do nothing.
            sWebView.setWebChromeClient(null);
            sWebView.setWebViewClient(null);
            sWebView.destroy();
            sWebView = null;
        }
    }

}
