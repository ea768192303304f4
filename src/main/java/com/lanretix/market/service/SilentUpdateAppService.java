/*
 * Runs a background chain that checks installed apps for updates and then hands off to
 * UninstallationService. onStart checks that the installer exists and is enabled, checks the au
 * ID, and queues GET_SILENT_APP_LIST on a separate LogicManager; when that ends, updateInfo
 * authenticates, checks the contract status and queues UPDATE_INFO on the shared mLogicManager.
 * updateInfoCallback filters the returned list and queues UPDATE_ONCE; on that result it posts a
 * notification, broadcasts the count, stores package names and starts UninstallationService.
 * Failures and cancels in the chain go through stop(), which releases CheckUpdateReceiver's wake
 * lock and stops the service.
 */
package com.lanretix.market.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import com.lanretix.market.R;
import com.lanretix.market.data.ApplicationInfo;
import com.lanretix.market.data.DataManager;
import com.lanretix.market.data.SaveData;
import com.lanretix.market.device.KddiInstaller;
import com.lanretix.market.device.MarketAuthManager;
import com.lanretix.market.device.ProtectedDataManager;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.logic.LogicCallback;
import com.lanretix.market.logic.LogicManager;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.logic.LogicType;
import com.lanretix.market.logic.telegram.TelegramGetSilentAppList;
import com.lanretix.market.logic.telegram.TelegramMyDownloadListBase;
import com.lanretix.market.startup.DeleteApkTask;
import com.lanretix.market.ui.BuContractStatusCallBack;
import com.lanretix.market.ui.BuContractStatusManager;
import com.lanretix.market.ui.CustomRadioButton;
import com.lanretix.market.util.ApiDifferencesUtil;
import com.lanretix.market.util.AuthChecker;
import com.lanretix.market.util.KFileUtil;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.KPackageManager;
import com.lanretix.market.util.KStaticInfo;
import com.lanretix.market.util.NotificationBuilderUtilWrapper;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * アプリを自動インストールするための処理を行うサービス
 */
public class SilentUpdateAppService extends Service implements LogicCallback {
    /**
     * Log tag used by the per-step debug lines; TAG_CLASS_NAME below prefixes the updateInfo
     * process logs.
     */
    public  static final String TAG                     = "SILENT_APP_UPDATE";
    public  static final String TAG_CLASS_NAME          = "SilentUpdateAppService";
    /**
     * Notification ID used both to cancel and to post the update notice, so each new notice
     * replaces the previous one.
     */
    private static final int    ID_VERSION_UP           = -4129818;
    /**
     * Intent extra key set to true on the UninstallationService start, marking that the start came
     * from this service.
     */
    public  static final String FROM_SILENT_UPDATE_FLAG = "from_silent_update_flag";
    /**
     * Value of SaveData.appUpdateNotification that allows notifyVersionUp to post; any other value
     * only cancels the old notice.
     */
    private static final int    APP_UPDATE_NOTIFICATION_ON = 1;

    public static final String ID_REFERER = "ID_REFERER";

    /** サービスID. */
    private int mStartId = 0;

    /** アプリ一覧 */
    static Queue<ApplicationInfo> mAppList = new LinkedList<ApplicationInfo>();
    
    /** 処理中のイベントのロージクマネージャー **/
    private LogicManager             mLogicManager            = new LogicManager();

    /**
     * Obtained in onStart; notifyVersionUp dereferences it, so it must run after onStart.
     */
    private NotificationManager mNotificationManager = null;

    /**
     * The three notification strings are loaded in the contract-status callback of updateInfo,
     * which runs before UPDATE_INFO is queued, so they are set by the time UPDATE_ONCE reaches
     * notifyVersionUp.
     */
    private String mNotificationTickerTemplate = null;
    private String mNotificationTitle = null;
    private String mNotificationTextTemplate = null;

    /**
     * Callback for the two queued steps: UPDATE_INFO filters the app list and queues UPDATE_ONCE
     * with this same callback, and UPDATE_ONCE reports the result and ends the service.
     */
    private LogicCallback updateInfoCallback = new LogicCallback() {

        @Override
        public void taskEndCallback(LogicType type, LogicParameter param) throws AppException {
            // A null parameter on UPDATE_INFO stops the service, so no UPDATE_ONCE is queued.
            if (LogicType.UPDATE_INFO == type) {
                if (param == null) {
                    stop();
                } else {
                    //リストを取り出す
                    @SuppressWarnings("unchecked")
                    List<ApplicationInfo> appList = (ArrayList<ApplicationInfo>)param.get("app_list");
                    //配信リストで無効になっているアプリは除外
                    List<ApplicationInfo> usableAppList = new ArrayList<ApplicationInfo>();
                    // デバイス認証種別
                    int authType = ProtectedDataManager.getInstance().getDeviceAuthType(getApplicationContext());

                    // An entry is kept only if both public and delete flags are "1". Example:
                    // three entries, one with delete flag "0" and one whose package is disabled
                    // under auth type 2, leave one entry.
                    for (ApplicationInfo ai : appList) {
                        // 配信リストで有効
                        if ("1".equals(ai.getPublicFlag()) &&
                                "1".equals(ai.getDelFlag())) {
                            // Only for auth type 2 is the device-side enabled state checked; for
                            // other types every flagged entry is kept.
                            if (authType == 2) {
                                KLog.d(TAG, "アプリ有効･無効判定　パッケージ名:" + ai.getPackageName());
                                // 無効アプリの場合はアップデート対象から外す
                                if (!KPackageManager.isPackageEnabled(getApplicationContext(), ai.getPackageName())) {
                                    KLog.d(TAG, "無効アプリ　パッケージ名:" + ai.getPackageName());
                                    continue;
                                }
                            }
                            KLog.d(TAG, "有効アプリ　パッケージ名:" + ai.getPackageName());
                            usableAppList.add(ai);
                        }
                    }
                    // The filtered list is queued even when empty; UPDATE_ONCE then runs with no
                    // apps.
                    LogicParameter updateOnceParam = new LogicParameter();
                    updateOnceParam.put("app_list", usableAppList);
                    updateOnceParam.put("update_mode", 2);
                    updateOnceParam.put("PARAM_IS_BACKGROUND", true);
                    updateOnceParam.isSilentMode = true;
                    // The isSilentMode and isBgDomain flags match those set on the
                    // GET_SILENT_APP_LIST and UPDATE_INFO parameters.
                    updateOnceParam.isBgDomain = true;
                    //処理実行
                    mLogicManager.setQueue(LogicType.UPDATE_ONCE, updateInfoCallback, updateOnceParam);
                }
            } else if(LogicType.UPDATE_ONCE ==  type){
                //現在のアップデート情報を取り出す
                List<ApplicationInfo> appList = (List<ApplicationInfo>)param.get("updatable_apps");
                // With a null or empty updatable list, no notice, no broadcast and no change to
                // the saved package names happen, but UninstallationService is still started
                // below.
                if(appList != null && appList.size() > 0) {
                    // The notice and the broadcast both carry the count of updatable apps, e.g. 3
                    // apps yield a count of 3 in the text and in the appCount extra.
                    notifyVersionUp(appList.size());
                    //アップデート数をブロードキャストで通知
                    Intent recieverIntent = new Intent(getApplicationContext(), CustomRadioButton.CountReceiver.class);
                    recieverIntent.setAction("update_app_count");
                    recieverIntent.putExtra("appCount", appList.size());
                    // The stored package list is cleared first so it holds only this run's
                    // updatable packages.
                    getApplicationContext().sendBroadcast(recieverIntent);

                    // アップデート対象のパッケージ名を保存
                    DataManager.getInstance().clearPackageNameList();
                    for (int i = 0; i < appList.size(); i++) {
                        DataManager.getInstance().addPackageNameList(appList.get(i).getPackageName());
                    }
                }
                // go to UninstallationService
                Intent uninstallIntent = new Intent(SilentUpdateAppService.this, UninstallationService.class);
                // UninstallationService is asked to fetch the contract status itself and is told
                // it was started from here.
                uninstallIntent.putExtra("KEY_NEED_GET_BU_STATUS", true);
                uninstallIntent.putExtra(FROM_SILENT_UPDATE_FLAG, true);
                startService(uninstallIntent);
                //処理終了
                stopSelf(mStartId);
            }
        }

        // Cancel of either UPDATE_INFO or UPDATE_ONCE ends the service through stop(), which also
        // releases the wake lock.
        @Override
        public void taskCancelCallback(LogicType type, LogicParameter param) {
            // 呼び出し先を終了させるために、自身を終わらせる
            stop();

            KFileUtil.dumpAppLog("SilentUpdateAppService#updateInfo() 処理終了(異常)");
            KLog.endProcess(SilentUpdateAppService.class.getSimpleName(), "#updateInfo 処理終了(異常)");
        }

    };

    public SilentUpdateAppService() {
    }

    /**
     * The name argument is ignored; both constructors leave every field at its initializer.
     */
    public SilentUpdateAppService(String name) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // No binding is offered; the service works only through startService.
        return null;
    }

    @Override
    public void onCreate() {
        KFileUtil.dumpAppLog("SilentUpdateAppService#onCreate() 処理開始");
        KLog.beginProcess(SilentUpdateAppService.class.getSimpleName(), "#onCreate 処理開始");

        super.onCreate();

        KFileUtil.dumpAppLog("SilentUpdateAppService#onCreate() 処理終了");
        KLog.endProcess(SilentUpdateAppService.class.getSimpleName(), "#onCreate 処理終了");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        KFileUtil.dumpAppLog("SilentUpdateAppService#onStart() 処理開始");
        KLog.beginProcess(SilentUpdateAppService.class.getSimpleName(), "#onStart 処理開始");
        // ログ出力
        KLog.d(TAG, getClass().getSimpleName() + "Get silent app list service started.");
        // Kept so each stopSelf call stops only this start.
        mStartId = startId;
        // 静的情報の初期化
        KStaticInfo.initialize(getApplicationContext());
        // LogicManagerの初期化
        mLogicManager.initialize(this);
        // インストール管理サービスを起動
        this.startService(ApkInstallManagerService.getIntent(this));

        // Static info and mLogicManager are initialized before the chain starts, because later
        // steps use mLogicManager and this manager.
        mNotificationManager = (NotificationManager)getApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);

        //処理開始
        getSilentUpdateAppList();
        KFileUtil.dumpAppLog("SilentUpdateAppService#onStart() 処理終了");
        KLog.endProcess(SilentUpdateAppService.class.getSimpleName(), "#onStart 処理終了");
    }

    /**
     * 本サービスを終了する処理
     */
    private void stop(){
        //アップデートチェック用WakeLock解放
        CheckUpdateReceiver.releaseWakeLock();
        //サービス終了
        stopSelf(mStartId);
        // Every failure or cancel path routes here so the check-update wake lock is released
        // together with stopping this start.
        KLog.d(TAG, "周期処理終了：WakeLock解放&サービス終了");
    }

    /**
     * サイレントアップデートALLOWになっているアプリ一覧を取得
     */
    private void getSilentUpdateAppList() {
        // Both installer checks must pass before any authentication or network step; either
        // failure ends the service at once.
        KFileUtil.dumpAppLog("SilentUpdateAppService#getSilentUpdateAppList() 処理開始");
        KLog.beginProcess(SilentUpdateAppService.class.getSimpleName(), "#getSilentUpdateAppList 処理開始");

        // KDDIインストーラ有無チェック
        if (!KddiInstaller.exists(getApplicationContext())) {
            stop();
            KLog.d(TAG, "KDDIインストーラ有無チェック:KDDIインストーラがありません");
            return;
        }
        // KDDIインストーラ無効化チェック
        if (!new KddiInstaller().isEnabled(getApplicationContext())) {
            stop();
            KLog.d(TAG, "KDDIインストーラ無効化チェック：KDDIインストーラが無効になっています。");
            return;
        }

        MarketAuthManager marketAuthManager = new MarketAuthManager();
        marketAuthManager.initialize(this.getApplicationContext());

        AuthChecker checker = new AuthChecker();
        checker.setmIsBgDomain(true); // このときだけ一時的にBGDOMAINを使う

        KLog.d(TAG, "サイレントアップデート -> auID設定確認チェック");
        // The callback runs for both outcomes: the list is fetched either way, with au ID flag "1"
        // when set and "9" when not.
        checker.hasAuID(getApplicationContext(), marketAuthManager, new AuthChecker.AuthCallback() {
            @Override
            public void onCheck(boolean isAuthorized) {

                TelegramGetSilentAppList.LogicParameterSilentUpdateApp param = new TelegramGetSilentAppList.LogicParameterSilentUpdateApp();
                param.isSilentMode = true;
                param.put("KEY_WITH_SILENTLIST", "true");
                KLog.d(TAG, "サイレントアップデート -> au ID" + (isAuthorized ? "設定済み" : "未設定"));
                param.setAuIdFlg(isAuthorized ? "1" : "9");
                param.isBgDomain = true;

                // A fresh LogicManager is used here, so GET_SILENT_APP_LIST does not go through
                // mLogicManager's queue; its end or cancel comes back to this service's callbacks.
                LogicManager logicManager = new LogicManager();
                logicManager.initialize(SilentUpdateAppService.this);
                logicManager.interruptStart(LogicType.GET_SILENT_APP_LIST, SilentUpdateAppService.this, param);
                logicManager.startQueue();
            }
        });
    }

    /**
     * Type and parameter are not inspected; any end reported to this service continues with
     * updateInfo.
     */
    @Override
    public void taskEndCallback(LogicType type, LogicParameter param) throws AppException {
        KFileUtil.dumpAppLog("SilentUpdateAppService#getSilentUpdateAppList() 処理終了");
        KLog.endProcess(SilentUpdateAppService.class.getSimpleName(), "#getSilentUpdateAppList 処理終了");
        updateInfo();
    }

    @Override
    public void taskCancelCallback(LogicType type, LogicParameter param) {
        KFileUtil.dumpAppLog("SilentUpdateAppService#getSilentUpdateAppList() 処理終了(異常終了)");
        KLog.endProcess(SilentUpdateAppService.class.getSimpleName(), "#getSilentUpdateAppList 処理終了(異常終了)");
        // 呼び出し先を終了させるために、自身を終わらせる
        stop();
    }

    /**
     * アプリ情報更新<br/>
     */
    private void updateInfo() {
        // Order within updateInfo: stale APK deletion is started, then authentication, then the
        // contract check, and only then UPDATE_INFO.
        KFileUtil.dumpAppLog(TAG_CLASS_NAME + "#updateInfo() 処理開始");
        KLog.beginProcess(TAG_CLASS_NAME, "#updateInfo 処理開始");
        KLog.beginProcess("CPアプリバージョンアップ", null);
        // The task's result is not used by the rest of updateInfo.
        new DeleteApkTask(getApplicationContext()).execute();

        // 処理開始
        MarketAuthManager marketAuthManager = new MarketAuthManager();

        marketAuthManager.initialize(this.getApplicationContext());

        AuthChecker checker = new AuthChecker();
        checker.setmIsBgDomain(true); // このときだけ一時的にbgdomainを使う

        checker.isAuthorized(getApplicationContext(), marketAuthManager, new AuthChecker.AuthCallback() {

            @Override
            public void onCheck(boolean isAuthorized) {
                KLog.d(TAG_CLASS_NAME, "new AuthChecker.AuthCallback#onCheck() 処理開始(認証結果isAuthorized)：" + isAuthorized + ")");
                // Failed authentication ends the service before any contract or version check.
                if (!isAuthorized) {
                    stop();
                    KLog.endProcess(TAG_CLASS_NAME, "#updateInfo 処理終了(認証処理失敗)");
                    return;
                }

                // auスマートパス契約状態を確認する
                BuContractStatusManager manager = new BuContractStatusManager(mLogicManager);
                // The contract manager shares mLogicManager, so its request and the later
                // UPDATE_INFO go through the same queue.
                manager.setCallBackListener(new BuContractStatusCallBack() {

                    @Override
                    public void buContractStatusCallback(LogicParameter logicresult) {
                        // 会員ステータスの取得に失敗(bu未加入　or 他エラー)
                        if (logicresult == null || logicresult.getResultCode() != 0) {
                            // A null result or any non-zero result code is treated as failure and
                            // stops the service.
                            KLog.endProcess(TAG_CLASS_NAME, "#updateInfo auスマートパス契約状態確認失敗");
                            // stop()を呼ぶことにより後続の処理を中断する
                            stop();
                            return;

                        } else { // 会員ステータスの取得に成功

                            // "1"会員 それ以外は全て未会員
                            String buFlg = (String) logicresult.get("bu_flg");
                            // Only the exact string "1" passes through; "0", an empty string or
                            // null all become "9".
                            buFlg = "1".equals(buFlg) ? buFlg : "9";

                            // Loaded here so the templates exist before the version check can
                            // finish and call notifyVersionUp.
                            mNotificationTickerTemplate = getApplicationContext().getString(R.string.check_version_ticker);
                            mNotificationTitle = getApplicationContext().getString(R.string.check_version_title);
                            mNotificationTextTemplate = getApplicationContext().getString(R.string.check_version_updates);

                            // インストール済みアプリのバージョンチェック処理開始
                            TelegramMyDownloadListBase.LogicParameterForMyDownloadList infoParam = new TelegramMyDownloadListBase.LogicParameterForMyDownloadList();
                            infoParam.isSilentMode = true;
                            infoParam.setBuFlg(buFlg);
                            infoParam.isBgDomain = true;
                            // 割り込みで先頭に入れる
                            mLogicManager.interruptStart(LogicType.UPDATE_INFO, updateInfoCallback, infoParam);

                            mLogicManager.startQueue();
                            KLog.endProcess(TAG_CLASS_NAME, "#updateInfo() start LogicUpdateInfo");
                        }
                    }
                });
                // Options are set after the listener and before requestContractStatus, which
                // starts the request whose result reaches the listener.
                manager.setIsBgDomain(true);
                manager.settingAlarmForLog(false);
                manager.requestContractStatus(true);
                KLog.d(TAG_CLASS_NAME, "new AuthChecker.AuthCallback#onCheck() 処理終了(認証結果isAuthorized)：" + isAuthorized + ")");
                KLog.endProcess(TAG_CLASS_NAME, "#updateInfo 会員状態取得");
            }
        });

    }

    /**
     * 自動更新の新アプリバージョンアップ通知を表示する
     */
    private void notifyVersionUp(int updateApplicationCount) {
        // The previous notice is removed even when notifications are turned off, so a stale count
        // does not stay visible.
        mNotificationManager.cancel(ID_VERSION_UP);

        if( SaveData.getInstance().appUpdateNotification != APP_UPDATE_NOTIFICATION_ON ){
            return;
        }

        // Ticker and body text each take the update count as their only format argument.
        String noticeTickerText = String.format(mNotificationTickerTemplate, updateApplicationCount);
        String noticeMessageTitle = mNotificationTitle;
        String noticeMessageText = String.format(mNotificationTextTemplate, updateApplicationCount);

        // Tapping opens this URI with an ACTION_VIEW intent; CLEAR_TOP removes activities above an
        // existing target.
        Uri uriFromMyAnnounce = Uri.parse("auonemkt://myappli");
        Intent intent = new Intent(Intent.ACTION_VIEW, uriFromMyAnnounce);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_IMMUTABLE gives a PendingIntent whose intent cannot be altered
        // by the receiver.
        PendingIntent pi = PendingIntent.getActivity(getApplicationContext(),
                0,
                intent,
                PendingIntent.FLAG_IMMUTABLE);

        // This bare Notification only carries ticker, number and flags into the wrapper, which
        // builds the notification that is shown.
        Notification notification = new Notification();

        notification.tickerText = noticeTickerText;
        // The badge number is set only below Android N, that is SDK levels up to 23.
        if (Build.VERSION_CODES.N > Build.VERSION.SDK_INT)
            notification.number = updateApplicationCount;
        // Auto-cancel removes the notice once the user taps it.
        notification.flags = Notification.FLAG_AUTO_CANCEL;

        Notification notificationInfo = NotificationBuilderUtilWrapper.createNotificationInfo(
                getApplicationContext(),
                noticeMessageTitle,
                noticeMessageText,
                pi,
                notification,
                R.drawable.market_icon_notify,
                null);

        // Posting under the same ID as the cancel above means at most one update notice exists at
        // a time.
        mNotificationManager.notify(ID_VERSION_UP, notificationInfo);
    }
}
