/*
 * Runs the tablet "My apps" screen, which has three tabs: downloaded apps in a grid, a list kept
 * by SmartPassManagerTablet, and purchase history kept by PurchasesManagerTablet. onCreateSafety
 * builds the adapter, the two managers and the tab views. onResumeSafety binds the install
 * listener and calls changeTab, which checks the token and market authorization and then calls
 * sendApplicationInfo. That method requests the list for the tab chosen at launch first, and the
 * callback for that list calls sendRemainIF once to request the other two. The downloaded-apps
 * callback filters the list and finds apps with newer versions. It then requests permission and
 * consent data in batches of 50, and those replies decide whether the batch-update button is
 * shown.
 */
package com.lanretix.market.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TimingLogger;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.lanretix.market.R;
import com.lanretix.market.auth.AuOneTokenAccessWrapper;
import com.lanretix.market.data.ApplicationInfo;
import com.lanretix.market.data.ConsentApps;
import com.lanretix.market.data.DataAccessor;
import com.lanretix.market.data.DataManager;
import com.lanretix.market.device.MarketAuthManager;
import com.lanretix.market.device.ProtectedDataManager;
import com.lanretix.market.dialog.DialogAtatchApp;
import com.lanretix.market.dialog.DialogCallback;
import com.lanretix.market.dialog.DialogManager;
import com.lanretix.market.dialog.DialogParameter;
import com.lanretix.market.dialog.DialogType;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.CriticalException;
import com.lanretix.market.exception.InstallerDisabledException;
import com.lanretix.market.exception.TelegramException;
import com.lanretix.market.logic.LogicCallback;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.logic.LogicType;
import com.lanretix.market.logic.telegram.TelegramMyDownloadListBase;
import com.lanretix.market.service.ApkData;
import com.lanretix.market.service.ApkInstallManager;
import com.lanretix.market.service.DownloadHelper;
import com.lanretix.market.ui.AutoReloadGridView;
import com.lanretix.market.ui.ConsentJudge;
import com.lanretix.market.ui.CustomRadioButton;
import com.lanretix.market.ui.MyDownloadAdapterTablet;
import com.lanretix.market.ui.PurchaseAdapter;
import com.lanretix.market.ui.PurchaseAdapter.AppPack;
import com.lanretix.market.ui.PurchaseAdapter.SingleApp;
import com.lanretix.market.ui.PurchasesManagerTablet;
import com.lanretix.market.ui.ScrollLayout;
import com.lanretix.market.ui.SmartPassManagerTablet;
import com.lanretix.market.util.DownloadUtil;
import com.lanretix.market.util.KCheckUtil;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.KPackageManager;
import com.lanretix.market.util.KStringUtil;
import com.lanretix.market.util.SelfPermissionChecker;
import com.lanretix.market.xml.XResult;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * マイアプリ画面
 */
public class ActivityMyDownloadsTablet extends ActivityBase implements AdapterView.OnItemClickListener, DialogCallback {
    private String TAG = getClass().getSimpleName();

    /**
     * Grid column count used in portrait orientation. updateOrientation applies this one value to
     * all three tab lists.
     */
    protected static final int TABLE_X_PORT = 4;

    /**
     * Grid column count used in landscape orientation. It is also the starting value of mTableX
     * until updateOrientation runs.
     */
    protected static final int TABLE_X_LAND = 6;

    /**
     * Current column count, shared by the grid, the purchase list and the SmartPass list. It
     * changes only when updateOrientation sees a new orientation.
     */
    protected int mTableX = TABLE_X_LAND;

    /**
     * Tab indexes 0, 1 and 2. They are also the accepted values of the "tab_id" intent extra, and
     * they are compared with mSelectedTab to match a network reply to its tab.
     */
    protected static final int TAB_ALL = 0;

    protected static final int TAB_SMART_PASS = 1;

    protected static final int TAB_PURCHASE = 2;

    /**
     * Largest number of apps sent in one POST_PERMISSION_NAME_LIST request. For example, 120
     * update candidates become batches of 50, 50 and 20 in getPermissionNameList.
     */
    public static final int BASE_CONNECT_COUNT = 50;

    /**
     * Boolean extra key written by createIntent to ask for the purchases tab.
     */
    private static final String KEY_START_PURCHASES_TAB = "purchases_tab";

    /**
     * Parameter key under which each GET_IMAGE request carries its target object. The icon
     * callbacks read it back to know which ApplicationInfo or SingleApp receives the image.
     */
    private static final String KEY_APPLICATION_INFO = "application_info";

    public static final String PREFS_NAME = "myAppCountPrefs";

    /**
     * Static, so one adapter is shared by every instance of this activity, and each onCreateSafety
     * replaces it. Listeners check it for null because install events can arrive before it exists
     * or after the screen is torn down.
     */
    private static MyDownloadAdapterTablet adapter = null;

    protected AutoReloadGridView mGridView = null;

    /**
     * Set as the grid's empty view in setViews, so it shows whenever the adapter has no items.
     */
    private TextView resultEmptyView = null;

    private PurchasesManagerTablet mPurchasesManager = null;

    /**
     * Purchased single apps left after price types 5 and 6 are dropped. getPurchasesAppIcons walks
     * this list to queue icon downloads.
     */
    List<PurchaseAdapter.SingleApp> mSingleApps = null;

    List<PurchaseAdapter.AppPack> mAppPacks = null;
    
    /**
     * Downloaded-apps list after the interval and not-installed filters. notifyReadyShowButton and
     * isReadyShowButton iterate it, so it must be non-null once permission replies start arriving.
     */
    List<ApplicationInfo> appList = null;

    /**
     * Update candidates, meaning apps whose installed version code is lower than the store version
     * code. It is rebuilt by the list callback and by refreshList, and enableBatchUpdate scans it.
     */
    List<ApplicationInfo> verUpAppList = null;

    /**
     * Icon cache keyed by application id. It is created anew by startLoadAppIcons and cleared on
     * every resume.
     */
    HashMap<String, Drawable> iconCacheMap = null;

    /**
     * Guards sendApplicationInfo so the first list request is made once. It is also set true while
     * a token request is pending so that a second changeTab does not start another one.
     */
    protected boolean sentAppInfo = false;

    /**
     * Maps application id to permission names, merged from every permission reply. It stays null
     * until the first successful reply, and changeTab uses that null to keep the batch-update
     * button hidden.
     */
    private HashMap<String, List<String>> permissionList = null;

    /**
     * Consent entries whose consents changed, collected across all consent replies. Any app listed
     * here cannot enable batch update.
     */
    private List<ConsentApps> consentAppList = null;

    /**
     * Application ids whose permission or consent request failed with a result code other than 0
     * or 404. enableBatchUpdate never counts these ids as updatable.
     */
    private List<String> mErrorIdList = null;

    /**
     * Starts at -1 so the first updateOrientation call always applies a column count.
     */
    protected int mOrientation = -1;

    View mTabAll = null;
    
    View mTabSmartPass = null;

    View mTabPurchase = null;

    View mContentAll = null;

    View mContentSmartPass = null;

    View mContentPurchase = null;

    /**
     * Tab currently shown. Tab clicks and retTabView change it.
     */
    protected int mCurrentTab = 0;

    /**
     * Tab chosen at creation. It fixes which list is requested first, which callback may send the
     * remaining requests, and which tab may show error dialogs.
     */
    protected int mSelectedTab = TAB_ALL;

    /**
     * Tab shown before the last click, used by retTabView to go back after an authorization
     * failure. -1 means none.
     */
    private int mPrevTab = -1;

    /**
     * True while token or market authorization runs. onConfigurationChanged uses it to disable the
     * menus again.
     */
    protected boolean isAuthProgress = false;

    protected SmartPassManagerTablet mSmartPass = null;

	/**
	 * True during a batch update. While it is set, enableBatchUpdate returns false so the button
	 * stays hidden.
	 */
	protected boolean mIsUpdating = false;

    /**
     * Set by the first accepted sendRemainIF call, so the other two lists are requested at most
     * once.
     */
    private boolean mAllTelegramDone = false;

    /**
     * Flag values compared with server fields. isInitApp only uses INITIAL_SETTING_APL_FLG_YES and
     * SDA_FLG_NO.
     */
    private static final String SDA_FLG_YES = "1";

    private static final String SDA_FLG_NO = "9";

    private static final String INITIAL_SETTING_APL_FLG_YES = "1";

    private static final String INITIAL_SETTING_APL_FLG_NO = "9";

    /** インストール状態通知リスナ */
    protected ApkInstallManager.EventListener installEventListener = new ApkInstallManager.EventListener() {
            /**
             * 接続成功時の動作
             * @param packageName パッケージ名
             * @param applicationName アプリ名
             */
            @Override
            public void onConnected(String packageName, String applicationName) {
                // Each install event redraws the grid rows and refreshes the SmartPass tab, so
                // both show the current download or install state.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                if (mSmartPass != null) {
                    mSmartPass.update();
                }
            }

            /**
             * ダウンロード成功時の動作
             * @param packageName パッケージ名
             * @param applicationName アプリ名
             * @param item ダウンロードしたファイル
             */
            @Override
            public void onDownloaded(String packageName, String applicationName, File item) {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                if (mSmartPass != null) {
                    mSmartPass.update();
                }
            }
            /**
             * ダウンロード失敗時の動作
             * @param packageName パッケージ名
             * @param applicationName アプリ名
             * @param resultCode エラーコード
             * @param exception エラーメッセージ
             */
            @Override
            public void onError(String packageName, String applicationName, int resultCode, String exception) {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                if (mSmartPass != null) {
                    mSmartPass.update();
                }
            }
            /**
             * ダウンロード終了時の動作(成功/失敗を問わず)
             * @param packageName パッケージ名
             * @param applicationName アプリ名
             * @param isShowNotify 通知表示有無
             */
            @Override
            public void onFinish(String packageName, String applicationName, boolean isShowNotify) {
                // Unlike the other events, a finished job drops the installed APK records and runs
                // refreshList. That recomputes local versions, the update candidates and the
                // batch-button state.
                ApkInstallManager.getInstance().removeInstalledApkData();
                refreshList();   
                if (mSmartPass != null) {
                    mSmartPass.update();
                }
            }

            /**
             * インストール成功時の動作
             * @param packageName パッケージ名
             * @param applicationName アプリ名
             */
            @Override
            public void onInstalled(String packageName, String applicationName) {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                if (mSmartPass != null) {
                    mSmartPass.update();
                }
            }


            /**
             * ダウンロードの進行状態表示
             * @param packageName パッケージ名
             * @param applicationName アプリ名
             * @param current 現在のダウンロード済みサイズ
             * @param total 総サイズ
             */
            @Override
            public void onProgress(String packageName, String applicationName, int current, int total) {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                if (mSmartPass != null) {
                    mSmartPass.update();
                }
            }

            /**
             * キャンセル時の動作
             * @param packageName パッケージ名
             * @param applicationName アプリ名
             */
            @Override
            public void onCanceled(String packageName, String applicationName) {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                if (mSmartPass != null) {
                    mSmartPass.update();
                }                
            }

            /**
             * アンインストール成功時の動作
             * @param packageName パッケージ名
             * @param applicationName アプリ名
             */
            @Override
            public void onUninstalled(String packageName, String applicationName) {                
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }                
                if (mSmartPass != null) {
                    mSmartPass.update();
                }
            }
            /**
             * インストール前通知
             * @param packageName パッケージ名
             * @param applicationName アプリ名
             */
            @Override
            public void onPreInstall(String packageName, String applicationName) {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                if (mSmartPass != null) {
                    mSmartPass.update();
                }
            }

            /**
             * DLのみフラグ 常にfalseを返す
             * @return DLのみフラグ
             */
            @Override
            public boolean isDlOnly() {
                return false;
            }
        };

    /** スマートパス送信結果リスナ */
    private SmartPassManagerTablet.OnSmartPassSendResultListener mSmartPassSendResultListener = new SmartPassManagerTablet.OnSmartPassSendResultListener() {
            @Override
            public void onSendError(LogicType logicType, LogicParameter param) {
                // SmartPass load failures go through showErrorDialog, which shows nothing unless
                // that tab was the one chosen at launch.
                showErrorDialog(TAB_SMART_PASS, logicType, param);
            }
            @Override
            public void onSendSuccess() {
                // A successful SmartPass load starts the other two requests, but only if that tab
                // was chosen first.
                sendRemainIF(TAB_SMART_PASS);
                
                putStartupTimingLog("マイアプリ画面操作可能");
                KLog.endSimpleSubstanceTimingLogger(mTimingLogger);
                // The logger is ended and set to null. Later putStartupTimingLog calls then only
                // reach KLog.putStartupTimingLog.
                mTimingLogger = null;
            }
        };

    /** エラーダイアログコールバック */
    private DialogCallback mErrorDialogCallback = new DialogCallback() {
            @Override
                public void dialogEvent(DIALOG_URGE id, DialogParameter param) {
                // Whatever button closes the error dialog, the activity finishes.
                finish();
            }
        };

    /** ダウンロードリストコールバック */
    private LogicCallback myDownloadCallback = new LogicCallback() {
            @Override
            public void taskEndCallback(LogicType type, LogicParameter parameter) throws AppException {
                // Only MY_DOWNLOAD_LIST results are processed here. The update-count block further
                // down still runs for any type whenever appList is non-null.
                if(LogicType.MY_DOWNLOAD_LIST == type) {
                    appList = (ArrayList<ApplicationInfo>)parameter.get("app_list");
                    KLog.d(TAG, "ダウンロードリストIF 取得数 : " + String.valueOf(appList == null ? 0 : appList.size()));
                    // An empty or missing list shows the empty view through setViews, hides the
                    // batch-update switcher and goes straight on to the other tabs' requests,
                    // because there is nothing to check for updates.
                    if (appList == null || appList.isEmpty()) {
                        setViews();
                        ViewSwitcher updateSwitcher = (ViewSwitcher)findViewById(R.id.allupdate_button_switcher);
                        updateSwitcher.setVisibility(View.GONE);
                        setScreenMode(SCREEN_MODE_MAIN_CONTENTS);
                        //空の場合は次のIFへ継続
                        sendRemainIF(TAB_ALL);
                        
                        putStartupTimingLog("マイアプリ画面操作可能");
                        KLog.endSimpleSubstanceTimingLogger(mTimingLogger);
                        mTimingLogger = null;

                        return;
                    }

                    // Number of days an initial-setting app with method flag 2 or 3 stays listed
                    // after its insert date. If it is empty, no app is dropped by this rule.
                    String thisTermDays = DataManager.getInstance().getShowAppIntervalInfo();
                    SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");

                    if (!TextUtils.isEmpty(thisTermDays)) {
                        ArrayList<ApplicationInfo> tempList = new ArrayList<ApplicationInfo> ();
                        for (ApplicationInfo info : appList) {

                            String initialSettingAplFlg = info.getInstall_flg();
                            String methodFlg = info.getMethod_flg();
                            String installDate = info.getInsert_date();

                            // For example, with "7", an app inserted 6 days ago gives insert date
                            // plus 7 days equal to tomorrow, which is after today at 00:00:00, so
                            // it is kept. An app inserted 7 days ago gives today's midnight, which
                            // is not after the current time, so it is dropped.
                            if ("1".equals(initialSettingAplFlg) && ("2".equals(methodFlg) || "3".equals(methodFlg))) {
                                //have to check installDate

                                try {
                                    Date installDateObj = format.parse(installDate);//Date型

                                    Calendar cal = Calendar.getInstance();
                                    cal.setTime(installDateObj);
                                    cal.add(Calendar.DATE, Integer.valueOf(thisTermDays));
                                    Date thisTermDate = cal.getTime();
                                    Calendar current = Calendar.getInstance();
                                    current.set(Calendar.HOUR_OF_DAY, 0);
                                    current.set(Calendar.MINUTE, 0);
                                    current.set(Calendar.SECOND, 0);

                                    if (thisTermDate.after(current.getTime())) {
                                        tempList.add(info);
                                    }
                                } catch(ParseException e) {
                                    // An insert date that does not parse as yyyyMMdd drops the app
                                    // from the list.
                                    continue;
                                }
                                
                            } else {
                                tempList.add(info);
                            }
                        }
                        // The filtered copy replaces appList only when an interval is configured.
                        appList = tempList;
                        KLog.d(TAG, "表示対象外除外後 : " + String.valueOf(appList.size()));
                    }

                    // ダウンロードリスト中の初期設定アプリでインストールされていないものを除外
                    KPackageManager kPackageManager = new KPackageManager(ActivityMyDownloadsTablet.this);

                    // The iterator's remove lets apps be dropped from appList while it is being
                    // traversed.
                    Iterator<ApplicationInfo> it = appList.iterator();
                    while (it.hasNext()) {
                        ApplicationInfo info = it.next();
                        if (isInitAppNotInstalled(info, kPackageManager)) {
                            it.remove();
                        }
                    }

                        //Update have?
                    verUpAppList = new ArrayList<ApplicationInfo>();
                    DownloadHelper down = new DownloadHelper(ActivityMyDownloadsTablet.this);
                    boolean hasKddiInstaller = down.hasKddiInstaller();
                    if (hasKddiInstaller) {
                        //Seek update have.
                        for(ApplicationInfo info : appList){
                            // 公開フラグが ON で削除フラグが OFF のアプリは、更新可能とする
                            if (!("1".equals(info.getPublicFlag()))
                                    || ("9".equals(info.getDelFlag()))) {
                                // Apps that are not public, or are flagged deleted, never get a
                                // permission lookup. They are marked ready at once so
                                // isReadyShowButton does not wait for them.
                                info.setIsReady(true);
                                continue;
                            }
                            String packageName = info.getPackageName();
                            // An unparsable store version code becomes -1.
                            int latestVersion = KStringUtil.parseInt(info.getApplicationVersionCode(), -1);
                            if(kPackageManager.existsPackageWithStub(packageName, true)) {
                                int installedVersion = kPackageManager.getVersionCode(packageName);
                                if(installedVersion < latestVersion){
                                    verUpAppList.add(info);
                                } else {
                                    info.setIsReady(true);
                                }
                            } else {
                                // Apps without an installed package are also marked ready
                                // immediately. Only update candidates wait for the permission and
                                // consent replies.
                                info.setIsReady(true);
                            }
                        }
                        KLog.d(TAG, "バージョンアップ可能 : " + String.valueOf(verUpAppList.size()));
                    }

                    // With candidates, permission requests are queued, and their callbacks later
                    // call sendRemainIF. Without candidates, the remaining tabs are requested now
                    // and the row buttons are enabled.
                    if (verUpAppList.size() > 0) {
                        getPermissionNameList(verUpAppList);
                        adapter.setBatchUpdate(true);
                    } else {
                        adapter.setBatchUpdate(false);
                        adapter.setShowButton();
                        sendRemainIF(TAB_ALL);
                        ViewSwitcher updateSwitcher = (ViewSwitcher)findViewById(R.id.allupdate_button_switcher);
                        updateSwitcher.setVisibility(View.GONE);
                    }

                    //DL完了済みアプリのリスト表示
                    if (appList != null) {
                        // Items must be added before startLoadAppIcons, because that method reads
                        // the adapter to decide which icons to fetch.
                        adapter.add(appList);

                        adapter.notifyDataSetChanged();

                        setViews();

                        //アイコン読込開始
                        startLoadAppIcons();
                    }
                    setScreenMode(SCREEN_MODE_MAIN_CONTENTS);

                    putStartupTimingLog("マイアプリ画面操作可能");
                    KLog.endSimpleSubstanceTimingLogger(mTimingLogger);
                    mTimingLogger = null;

                    KLog.d("ActivityMyDownloads", "マイアプリ[全て]リスト表示");
                }
                // The update count is rebuilt from appList using each item's local and store
                // version codes. It is stored as package names in DataManager and broadcast with
                // action "update_app_count".
                if (appList != null) {
                    // 更新可能アプリ数を数えて通知する
                    DataManager.getInstance().clearPackageNameList();
                    int updateCount = 0;
                    for (ApplicationInfo info : appList) {

                        // 公開フラグが ON で削除フラグが OFF のアプリは、更新可能とする
                        if (!("1".equals(info.getPublicFlag()))
                                || ("9".equals(info.getDelFlag()))) {
                            continue;
                        }

                        int localVersionCode = info.getLocalVersionCode();
                        int storeVersionCode = -1;
                        try {
                            storeVersionCode = Integer.parseInt(info.getApplicationVersionCode());
                        } catch (NumberFormatException e) {
                        }
                        // For example, local 2 with store 3 counts, local -1 with store 5 is
                        // skipped, and local 4 with store 4 is not counted, giving a total of 1.
                        if (localVersionCode != -1 && storeVersionCode != -1) {
                            if (localVersionCode < storeVersionCode) {
                                // バージョンアップ対象が存在
                                updateCount++;
                                String packageName = info.getPackageName();
                                if (!TextUtils.isEmpty(packageName)) {
                                    DataManager.getInstance().addPackageNameList(packageName);
                                }
                            }
                        }
                    }
                    Intent intent = new Intent(ActivityMyDownloadsTablet.this, CustomRadioButton.CountReceiver.class);
                    intent.setAction("update_app_count");
                    intent.putExtra("appCount", updateCount);
                    sendBroadcast(intent);
                }
            }

            @Override
            public void taskCancelCallback(LogicType type, LogicParameter param) {
                // A cancel with parameters shows an error dialog only for the tab chosen at
                // launch. The downloaded-apps area always switches to error mode.
                if(param != null){
                    showErrorDialog(TAB_ALL, type, param);
                }
                setScreenMode(SCREEN_MODE_CONNECTION_ERROR);
            }
        };

    /** アプリのアイコン画像取得コールバック */
    private LogicCallback loadAppIconCallback = new LogicCallback() {
            @Override
            public void taskEndCallback(LogicType type, LogicParameter param) throws AppException {                
                Drawable icon = (Drawable) param.get("drawable");
                // A missing image leaves the item without an icon and causes no redraw.
                if(icon == null){
                    return;
                }

                ApplicationInfo info = (ApplicationInfo) param.get(KEY_APPLICATION_INFO);
                if (info != null) {
                    info.setIcon(icon);
                    // HashMapにも保存
                    iconCacheMap.put(info.getApplicationId(), icon);
                }

                adapter.notifyDataSetChanged();
            }

            @Override
            public void taskCancelCallback(LogicType type, LogicParameter param) {
                // Restarting the queue after a cancelled image request lets the other queued icon
                // requests continue.
                logicManager.startQueue();
            }
        };

    /** GET_ACCOUNT_HISTORY_LISTのコールバック*/
	private LogicCallback mPurchasesListCallback = new LogicCallback() {
			@Override
            public void taskEndCallback(LogicType type, LogicParameter parame)
				throws AppException {

                // The purchase adapter is cleared first so a repeated reply does not add duplicate
                // entries.
                mPurchasesManager.resetPurchaseAdapterTablet();
                List<SingleApp> singleApps = (List<SingleApp>)parame.get("apps");	
                mAppPacks = (List<AppPack>)parame.get("pacs");

                // add to list
                mSingleApps = new ArrayList<SingleApp>();
                    
                if (singleApps != null) {
                    for (SingleApp entity : singleApps) {
                        // Price types 5 and 6 are left out of the single-app list.
                        if (entity.getPriceType() != 5 &&
                            entity.getPriceType() != 6) {
                            mSingleApps.add(entity);
                        }
                    }
                    KLog.d(TAG, "購入済みリスト結果 single : " + String.valueOf(singleApps.size()) + " / mSingle : " + String.valueOf(mSingleApps.size()));
                } else {
                    KLog.d(TAG, "購入済みリスト結果 single : 0");
                }

                if (mSingleApps != null) {
                    for (SingleApp app : mSingleApps) {
                        mPurchasesManager.addSingleApp(app);
                    }
                }

				if(mAppPacks != null) {
					for(AppPack entity : mAppPacks) {
						mPurchasesManager.addAppPack(entity);
					}
                    KLog.d(TAG, "購入済みリスト結果 pack : " + String.valueOf(mAppPacks.size()));
                } else {
                    KLog.d(TAG, "購入済みリスト結果 pack : 0");
                }
                mPurchasesManager.notifyDataSetChanged();
                mPurchasesManager.setScreenMode(PurchasesManagerTablet.SCREEN_MODE_MAIN_CONTENTS);

                putStartupTimingLog("マイアプリ画面操作可能");
                KLog.endSimpleSubstanceTimingLogger(mTimingLogger);
                mTimingLogger = null;

                KLog.d("ActivityMyDownloads", "マイアプリ[購入済み]リスト表示");
                
                // Only single apps get icon requests. Packs are added without any icon fetch.
                if (mSingleApps != null) {
                    getPurchasesAppIcons();
                }
                // The other two lists are requested here if purchases was the tab chosen at
                // launch.
                sendRemainIF(TAB_PURCHASE);
                
                putStartupTimingLog("マイアプリ画面操作可能");
                KLog.endSimpleSubstanceTimingLogger(mTimingLogger);
                mTimingLogger = null;
			}

            @Override
			public void taskCancelCallback(LogicType type, LogicParameter param) {
				if(param != null){
					showErrorDialog(TAB_PURCHASE, type, param);
				}
                // On cancel the purchase list is emptied and only its own area switches to error
                // mode.
                mPurchasesManager.resetPurchaseAdapterTablet();
				mPurchasesManager.setScreenMode(PurchasesManagerTablet.SCREEN_MODE_CONNECTION_ERROR);
			}
		};

    /** 購入単体アプリのアイコン画像取得コールバック */
    private LogicCallback mPurchasesIconCallback = new LogicCallback() {
        /** タスク完了時に呼び出されるメソッドです。
         * @param type 完了したタスクのタイプ
         * @param param タスク開始時に渡されたパラメータ
         */
        @Override
        public void taskEndCallback(LogicType type, LogicParameter param) throws AppException {
            // Purchase icons are requested with "bmp_option", so the result is read as a Bitmap
            // under "bitmap". Targets that are not SingleApp are ignored.
            Bitmap icon = (Bitmap) param.get("bitmap");
            if(icon == null) return;
            Object target = param.get(KEY_APPLICATION_INFO);
            if(target instanceof PurchaseAdapter.SingleApp) {
                    ((PurchaseAdapter.SingleApp) target).setIcon(icon);
                    mPurchasesManager.notifyDataSetChanged();
            }
        }

        /** タスクがキャンセルされた場合のハンドリングを行うためのメソッドです。
         * @param type 完了したタスクのタイプ
         * @param param タスク開始時に渡されたパラメータ
         */
        @Override
        public void taskCancelCallback(LogicType type, LogicParameter param) {
            // Restarting the queue keeps the other queued purchase icon requests running after one
            // is cancelled.
            logicManager.startQueue();
        }
    };

    /** 一括更新ボタン押下時のリスナー */
    private View.OnClickListener batchUpdateApplicationClickListener = new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // 一括更新ボタン押下ログ
                KLog.beginProcess("マイアプリ(全てアップデート)",null);
                // If the installer is disabled, a dialog is shown and the screen finishes; no
                // update is queued.
                if (!ApkInstallManager.getInstance().isInstallerEnabled()) {
                    DownloadUtil.showInstallerDisabledDialogAndFinish(ActivityMyDownloadsTablet.this);
                    return;
                }

                // Only ApplicationInfo items are passed to UPDATE_ONCE. Adapter items of other
                // types, such as ApkData, are skipped.
                List<ApplicationInfo> infos = new ArrayList<ApplicationInfo>();
                for (int i = 0; i < adapter.getCount(); i++){
                    Object getObj = adapter.getItem(i);
                    if (getObj instanceof ApplicationInfo) {
                        infos.add((ApplicationInfo) getObj);
                    }
                }

                LogicParameter params = new LogicParameter();
                params.put("app_list", infos);
                params.put("update_mode", 1);
                logicManager.setQueue(LogicType.UPDATE_ONCE, mUdCallback,  params);
                logicManager.startQueue();

                // Hiding the button and setting mIsUpdating keeps enableBatchUpdate false. The
                // flag is cleared by the OnUpdateListener.onFinish registered in onCreateSafety.
                mIsUpdating = true;
                Button btn = (Button) mContentAll.findViewById(R.id.myapplication_batchupdate);
                btn.setVisibility(View.GONE);
                if (mSmartPass != null) {
                    mSmartPass.setUpdateButtonEnable(false);
                }
            }
        };

    /** 一括アップデートコールバック */
    private LogicCallback mUdCallback = new LogicCallback() {
            @Override
            public void taskCancelCallback(LogicType logicType, LogicParameter param) {
                // Ending or cancelling the batch update re-enables the SmartPass tab's update
                // button.
                if (mSmartPass != null) {
                    mSmartPass.setUpdateButtonEnable(true);
                }
            }

            @Override
            public void taskEndCallback(LogicType type, LogicParameter parameter) throws AppException {
                if (mSmartPass != null) {
                    mSmartPass.setUpdateButtonEnable(true);
                }
            }
        };

    /** アダプタからのエラー通知リスナ */
    private MyDownloadAdapterTablet.OnErrorListener mOnErrorListener = new MyDownloadAdapterTablet.OnErrorListener() {
            @Override
            public void onError(Throwable throwable) {
                // Only a disabled installer reacts here. Other adapter errors are ignored.
                if (throwable instanceof InstallerDisabledException) {
                    DownloadUtil.showInstallerDisabledDialogAndFinish(ActivityMyDownloadsTablet.this);
                }
            }
        };

    private DialogCallback mDeisyLockCallback = new DialogCallback() {
        @Override
        public void dialogEvent(DIALOG_URGE id, DialogParameter param) {
            // Closing the lock-error dialog finishes the activity.
            historyBack();
        }
    };
    /** パーミッションリスト取得通信コールバック*/
    private LogicCallback mPermissionCallback = new LogicCallback() {

            @Override
            public void taskEndCallback(LogicType logicType, LogicParameter param) throws AppException {
                // Without a reply, the button logic is skipped and the other tabs are requested
                // directly.
                if (param == null) {
                    sendRemainIF(TAB_ALL);

                    putStartupTimingLog("マイアプリ画面操作可能");
                    KLog.endSimpleSubstanceTimingLogger(mTimingLogger);
                    mTimingLogger = null;
                    return;
                }

                if (permissionList == null) {
                    permissionList = new HashMap<String, List<String>>();
                }

                List<ApplicationInfo> appInfoList = (List<ApplicationInfo>) param.get("KEY_APP_INFO_LIST");
                List<String> applicationIds = new ArrayList<String>();
                // The ids of this batch are passed on to the consent request and to the ready and
                // error bookkeeping.
                for(ApplicationInfo info : appInfoList) {
                    applicationIds.add(info.getApplicationId());
                }
                
                int resultCode = param.getResultCode();
                // A 404 is not recorded as an error. Any other non-zero code records the batch's
                // ids in mErrorIdList. Either way the batch is marked ready and the adapter gets
                // null permission and consent data.
                if (resultCode != 0) {
                    if (404 == resultCode) {
                        //アップデート権限取得通信ができない場合、標準状態へアップデートボタンを出す
                    } else {
                        //エラーIDとして保存する
                        notifyErrorId(applicationIds);
                    }
                    notifyReadyShowButton(applicationIds);
                    showVerUpInfo(null, null);
                    sendRemainIF(TAB_ALL);

                    putStartupTimingLog("マイアプリ画面操作可能");
                    KLog.endSimpleSubstanceTimingLogger(mTimingLogger);
                    mTimingLogger = null;
                    return;
                }
                // The batch's permissions are merged into permissionList. The consent request then
                // carries the same ids and this batch's permission map, and mConsentCallback reads
                // them back.
                HashMap<String, List<String>> _permissionList = (HashMap<String, List<String>>) param.get("KEY_PERMISSION_LISTS");
                Set<Map.Entry<String, List<String>>> entrySet = _permissionList.entrySet();
                for (Map.Entry<String, List<String>> entry : entrySet) {
                    permissionList.put(entry.getKey(), entry.getValue());
                }

                LogicParameter params = new LogicParameter();
                params.put("KEY_APPLICATION_ID_LIST", applicationIds);
                params.put("KEY_PERMISSION_LIST", _permissionList);
                params.put("KEY_NOTIFY_EXCEPTION", false);
                params.isSilentMode = true;

                logicManager.interruptStart(LogicType.POST_APP_CONSENT_DETAIL_URL, mConsentCallback, params);
                logicManager.startQueue();
            }

            @Override
            public void taskCancelCallback(LogicType logicType, LogicParameter param) {
                // A cancelled permission request is ignored.
                return;
            }
    };

    /** 同意情報取得通信コールバック*/
    private LogicCallback mConsentCallback = new LogicCallback() {

            @Override
            public void taskEndCallback(LogicType logicType, LogicParameter param) throws AppException {
                // Without a reply, the button logic is skipped and the other tabs are requested
                // directly.
                if (param == null) {
                    sendRemainIF(TAB_ALL);

                    putStartupTimingLog("マイアプリ画面操作可能");
                    KLog.endSimpleSubstanceTimingLogger(mTimingLogger);
                    mTimingLogger = null;
                    return;
                }

                if (consentAppList == null) {
                    consentAppList = new ArrayList<ConsentApps>();
                }

                // These are the ids and permission map that mPermissionCallback put into the
                // request parameters.
                List<String> applicationIds = (List<String>) param.get("KEY_APPLICATION_ID_LIST");
                HashMap<String, List<String>> _permissionList = (HashMap<String, List<String>>) param.get("KEY_PERMISSION_LIST");
                
                int resultCode = param.getResultCode();
                // Handled like the permission reply: a 404 is not recorded, other codes mark the
                // ids as errors, and the batch is marked ready. The permission map is still passed
                // to the adapter.
                if (resultCode != 0) {
                    if(404 == resultCode) {
                        //アップデート権限取得通信ができない場合、標準状態へアップデートボタンを出す
                    } else {
                        //エラーIDとして保存する
                        notifyErrorId(applicationIds);
                    }
                    notifyReadyShowButton(applicationIds);
                    showVerUpInfo(_permissionList, null);
                    sendRemainIF(TAB_ALL);

                    putStartupTimingLog("マイアプリ画面操作可能");
                    KLog.endSimpleSubstanceTimingLogger(mTimingLogger);
                    mTimingLogger = null;
                    return;
                }

                List<ConsentApps> consentApps = (List<ConsentApps>) param.get("KEY_CONSENT_APPLICATIONS");
                ConsentJudge judge = new ConsentJudge(ActivityMyDownloadsTablet.this);
                if (consentApps != null) {
                    for (Iterator<ConsentApps> it = consentApps.iterator(); it.hasNext();) {
                        ConsentApps apps = it.next();
                        // Only entries that ConsentJudge reports as changed are kept. Being in
                        // consentAppList blocks batch update for those ids.
                        if(!judge.hasChangeInConsents(apps)) {
                            it.remove();
                        }
                    }
                    
                    for (ConsentApps apps : consentApps) {
                       consentAppList.add(apps);
                    }
                }
                
                // Each batch marks its ids ready, so showVerUpInfo decides the button only after
                // the last batch.
                notifyReadyShowButton(applicationIds);
                showVerUpInfo(_permissionList, consentApps);
                // With several batches, every consent reply calls sendRemainIF. mAllTelegramDone
                // makes only the first call send requests.
                sendRemainIF(TAB_ALL);

                putStartupTimingLog("マイアプリ画面操作可能");
                KLog.endSimpleSubstanceTimingLogger(mTimingLogger);
                mTimingLogger = null;
            }

            @Override
            public void taskCancelCallback(LogicType logicType, LogicParameter param) {
                // A cancelled consent request is ignored.
                return;
            }
    };

    protected TimingLogger mTimingLogger = null;

    @Override
    protected void onCreateSafety(Bundle savedInstanceState) throws AppException {
        KLog.funcIn(TAG, "onCreate");
        // The timing logger records startup steps until the first list is usable. Each callback
        // ends it and sets it to null.
        mTimingLogger = KLog.startSimpleSubstanceTimingLogger("マイアプリ画面 表示開始");
        KLog.d("ActivityMyDownloads", "マイアプリ画面 表示開始");
        try {
            // A layout inflation failure is only printed, and creation continues.
            setContentView(R.layout.myapps_tablet);
            putStartupTimingLog("レイアウト初期化");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // On a phone this tablet screen finishes immediately.
        if (KCheckUtil.isSmartPhone(ActivityMyDownloadsTablet.this)) {
            finish();
            return;
        }

        // The "tab_id" extra picks the first tab. For example, "2" opens purchases, while "5" or
        // "x" both fall back to TAB_ALL.
        if (getIntent().getStringExtra("tab_id") != null) {
            try {
                mCurrentTab = Integer.parseInt(getIntent().getStringExtra("tab_id"));
                if (mCurrentTab != TAB_PURCHASE && mCurrentTab != TAB_SMART_PASS) {
                    // 想定外のタブIDは全てタブとして扱う
                    mCurrentTab = TAB_ALL;
                }
            } catch (NumberFormatException e) {
                mCurrentTab = TAB_ALL;
            }
        }
        // mSelectedTab stays at the launch tab. Later tab clicks change only mCurrentTab.
        mSelectedTab = mCurrentTab;
        ScrollLayout mScrollLayout = (ScrollLayout) findViewById(R.id.scroll_layout);
        // Install manager state is reset before the new adapter and listeners are set up.
        ApkInstallManager.getInstance().cleanUp();

        // マイアプリ（全て）アダプタ生成
        adapter = new MyDownloadAdapterTablet(ActivityMyDownloadsTablet.this, mOnErrorListener, logicManager, MyDownloadAdapterTablet.FILTER_ALL_APPS, true);

        mPurchasesManager = new PurchasesManagerTablet(mScrollLayout,
                                                       ActivityMyDownloadsTablet.this, logicManager);
        mPurchasesManager.initialize(mScrollLayout);

        // Adds any purchase entries these fields already hold before the first reply arrives.
        if (mSingleApps != null) {
            for (SingleApp app : mSingleApps) {
                mPurchasesManager.addSingleApp(app);
            }
        }
        if (mAppPacks != null) {
            for (PurchaseAdapter.AppPack pack : mAppPacks) {
                mPurchasesManager.addAppPack(pack);
            }
        }
        mPurchasesManager.notifyDataSetChanged();

        /* タブ関連の初期化 */
        mTabAll = findViewById(R.id.tab_allapp_img);
        // Tab clicks call changeTab with isOnResume false, so clicking the tab already shown does
        // nothing.
        mTabAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeTab(TAB_ALL, false);
                }
            });
        mTabSmartPass = findViewById(R.id.tab_ausmartpass_img);
        mTabSmartPass.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeTab(TAB_SMART_PASS, false);
                }
            });
        mTabPurchase = findViewById(R.id.tab_purchaseapp_img);
        mTabPurchase.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeTab(TAB_PURCHASE, false);
                }
            });

        /* 各タブの画面 */
        mContentAll = findViewById(R.id.myapps);
        mContentSmartPass = findViewById(R.id.smartpass_root);
        mContentPurchase = findViewById(R.id.purchases_root);
        mSmartPass = new SmartPassManagerTablet(this, findViewById(R.id.smartpass_root), logicManager);
        // SmartPass updates toggle mIsUpdating and the downloaded-apps batch button, so only one
        // kind of update offers its button at a time.
        mSmartPass.setUpdateListener(new SmartPassManagerTablet.OnUpdateListener() {
                @Override
                public void onStart() {
                    mIsUpdating = true;
                    Button btn = (Button) mContentAll.findViewById(R.id.myapplication_batchupdate);
                    btn.setVisibility(View.GONE);
                }

                @Override
                public void onFinish() {
                    mIsUpdating = false;
                    Button btn = (Button) mContentAll.findViewById(R.id.myapplication_batchupdate);
                    btn.setVisibility(enableBatchUpdate(permissionList, consentAppList)? View.VISIBLE : View.GONE);
                }
            });

        // The downloaded-apps area shows loading until authorization and the first list complete.
        setScreenMode(SCREEN_MODE_LOADING);

        mGridView = (AutoReloadGridView) findViewById(R.id.myapps).findViewById(R.id.myapplication_list);
        // アップデートボタンの制御
        Button btn = (Button) mContentAll.findViewById(R.id.myapplication_batchupdate);
        btn.setOnClickListener(batchUpdateApplicationClickListener);

        KLog.funcOut(TAG, "onCreate");
    }

    /**
     * Restores the previous tab after an authorization failure by swapping mCurrentTab and
     * mPrevTab. For example, current 2 and previous 1 become current 1 and previous 2. Because
     * TAB_ALL is 0, a previous value of 0 or -1 takes the else branch, which shows TAB_ALL in
     * error mode.
     */
    protected void retTabView() {
        if (mPrevTab > 0) {
            int temp = mCurrentTab;
            mCurrentTab = mPrevTab;
            mPrevTab = temp;
            if (mCurrentTab == TAB_ALL) {
                mTabAll.setSelected(true);
                mTabPurchase.setSelected(false);
                mContentAll.setVisibility(View.VISIBLE);
                mContentPurchase.setVisibility(View.GONE);
                mTabSmartPass.setSelected(false);
                mContentSmartPass.setVisibility(View.GONE);
            } else if (mCurrentTab == TAB_PURCHASE) {
                mTabAll.setSelected(false);
                mTabPurchase.setSelected(true);
                mContentAll.setVisibility(View.GONE);
                mContentPurchase.setVisibility(View.VISIBLE);
                
                mTabSmartPass.setSelected(false);
                mContentSmartPass.setVisibility(View.GONE);
            } else if (mCurrentTab == TAB_SMART_PASS) {
                mTabAll.setSelected(false);
                mTabPurchase.setSelected(false);
                mContentAll.setVisibility(View.GONE);
                mContentPurchase.setVisibility(View.GONE);
                mTabSmartPass.setSelected(true);
                mContentSmartPass.setVisibility(View.VISIBLE);
            }
        } else {
            mPrevTab = -1;
            mCurrentTab = TAB_ALL;
            mTabAll.setSelected(true);
            mTabPurchase.setSelected(false);
            mContentAll.setVisibility(View.VISIBLE);
            mContentPurchase.setVisibility(View.GONE);
            
            mTabSmartPass.setSelected(false);
            mContentSmartPass.setVisibility(View.GONE);
            setScreenMode(SCREEN_MODE_CONNECTION_ERROR);
        }
    }

    /**
     * Switches the visible tab, and first makes sure authorization is done and the first list
     * request has been sent. With isOnResume true, the same tab is processed again so the
     * authorization check runs on every resume.
     */
    private void changeTab(final int type, boolean isOnResume) {
        KLog.d(TAG, "type / cu / pre : " + String.valueOf(type) + " / " + String.valueOf(mCurrentTab) + " / " + String.valueOf(mPrevTab));
        if (!isOnResume) {
            // onResumeからの場合は同一タブでも処理を継続する
            if (type == mCurrentTab) {
                return;
            }
            mPrevTab = mCurrentTab;
        }
        mCurrentTab = type;

        // The authorization branch runs only while no list request has been sent.
        if (!sentAppInfo) {
            try {
                // When a token authenticator is present, the token is fetched asynchronously.
                // Loading mode and disabled menus stay in place until a callback runs.
                if (AuOneTokenAccessWrapper.hasAuOneTokenAuthenticator(this)) {
                    setScreenMode(SCREEN_MODE_LOADING);
                    sentAppInfo = true;
                    isAuthProgress = true;
                    setAllMenuEnabled(false);
                    AuOneTokenAccessWrapper.getAuOneToken(this,
                            new AuOneTokenAccessWrapper.AuOneTokenCallback() {
                                @Override
                                public void onSuccess(String token) {
                                    isAuthProgress = false;
                                    setAllMenuEnabled(true);
                                    if (isFinishing()) {
                                        retTabView();
                                        return;
                                    }
                                    sentAppInfo = false;
                                    try {
                                        DataManager dm = DataManager.getInstance();
                                        // A missing ID, missing market authorization or changed
                                        // token triggers full re-authorization. Queued
                                        // GET_MARKET_AUTH requests are deleted first, and the
                                        // lists are loaded later from reloadMarketAuth's success
                                        // callback.
                                        if (!checkAuOneId() || !marketAuthManager.hasMarketAuth() || dm.isChangedAuOneToken(getApplicationContext())) {
                                        // 認証処理をAuthManagerへ移譲する
                                            deleteGetMarketAuthLogic();
                                            sentAppInfo = false;
                                            reloadMarketAuth();
                                        } else {
                                            sentAppInfo = false;
                                            setScreenMode(SCREEN_MODE_MAIN_CONTENTS);
                                            if (!sentAppInfo) {
                                                sendApplicationInfo();
                                            }
                                            sentAppInfo = true;
                                        }
                                    } catch (CriticalException e) {
                                        retTabView();
                                        errorProcess(e);
                                    }
                                    startResumeLogic();
                                }
                                @Override
                                public void onError(int errorCode) {
                                    isAuthProgress = false;
                                    setAllMenuEnabled(true);
                                    retTabView();
                                    if (isFinishing()) {
                                        return;
                                    }
                                    // Error codes 3, 2 and 6 each get their own handling. Any
                                    // other code only restores the tab and resumes logic.
                                    if (errorCode == 3) {
                                        showErrorAll();
                                    } else if (errorCode == 2) {
                                        isAuthProgress = true;
                                        setAllMenuEnabled(false);
                                        showSetAuoneIdConfirmDialog(
                                                ActivityMyDownloadsTablet.this,
                                                null,
                                                null,
                                                false,
                                                false);
                                    } else if (errorCode == 6) {
                                        SelfPermissionChecker permissionChecker = new SelfPermissionChecker(new SelfPermissionChecker.CheckCallback() {
                                                @Override
                                                public void onResult(boolean success) {
                                                    showErrorAll();
                                                }
                                            });
                                        permissionChecker.showPermissionNotGrantDialogApi(ActivityMyDownloadsTablet.this);
                                    }// 上記以外では未処理
                                    startResumeLogic();
                                }
                            },
                            DataAccessor.getCpKey(this), DataAccessor.getCpSecret(this), false, false);
                } else {
                    // Without an authenticator, a missing ID, a changed alias or a missing market
                    // authorization opens the ID confirmation dialog instead of loading.
                    if(!checkAuOneId() || ProtectedDataManager.getInstance().isAliasIdChanged(this) || !marketAuthManager.hasMarketAuth()) {
                        startResumeLogic();
                        setScreenMode(SCREEN_MODE_LOADING);
                        isAuthProgress = true;
                        setAllMenuEnabled(false);
                        showSetAuoneIdConfirmDialog(ActivityMyDownloadsTablet.this, null, null, false, false);
                    } else {
                        setScreenMode(SCREEN_MODE_MAIN_CONTENTS);
                        if(!sentAppInfo) {
                            sendApplicationInfo();
                        }
                        sentAppInfo = true;
                        startResumeLogic();
                    }
                }
            } catch (CriticalException e) {
                startResumeLogic();
                retTabView();
                errorProcess(e);
            }
        } else {
            // Once a request has been sent, the tab switch only resumes logic.
            startResumeLogic();
        }

        // The tab view switches at once, while any authorization started above finishes
        // asynchronously.
        if (type == TAB_ALL) {
            mTabAll.setSelected(true);
            mTabSmartPass.setSelected(false);
            mTabPurchase.setSelected(false);
            mContentAll.setVisibility(View.VISIBLE);
            mContentSmartPass.setVisibility(View.GONE);
            mContentPurchase.setVisibility(View.GONE);
            Button btn = (Button) mContentAll.findViewById(R.id.myapplication_batchupdate);
            // The batch button can only appear after at least one permission reply has created
            // permissionList.
            if (permissionList != null) {
                btn.setVisibility(enableBatchUpdate(permissionList, consentAppList)? View.VISIBLE : View.GONE);
            } else {
                btn.setVisibility(View.GONE);
            }
        } else if (type == TAB_PURCHASE) {
            mTabAll.setSelected(false);
            mTabSmartPass.setSelected(false);
            mTabPurchase.setSelected(true);
            mContentAll.setVisibility(View.GONE);
            mContentSmartPass.setVisibility(View.GONE);
            mContentPurchase.setVisibility(View.VISIBLE);
        } else if (type == TAB_SMART_PASS) {
            if (mSmartPass != null) {
                mTabAll.setSelected(false);
                mTabSmartPass.setSelected(true);
                mTabPurchase.setSelected(false);

                mContentAll.setVisibility(View.GONE);
                mContentSmartPass.setVisibility(View.VISIBLE);
                mContentPurchase.setVisibility(View.GONE);

                // スマートパス画面を更新
                mSmartPass.update();
            }
        }
    }

    @Override
    protected void onResumeSafety() throws AppException {
        super.onResumeSafety();
        KLog.funcIn(TAG, "onResumeSafety");
        DataManager manager = DataManager.getInstance();
        // While the two-step certification view is shown, the rest of the resume work is skipped.
        if (manager.isTwoStepCertificationVisible()) {
            return;
        }
        if(iconCacheMap != null){
            iconCacheMap.clear();
        }
        // Installed APK records are dropped and icons re-fetched, because the grid may be stale
        // after returning to the screen.
        ApkInstallManager.getInstance().removeInstalledApkData();
        setActionBarItemVisibility(View.GONE,
                View.VISIBLE,
                View.GONE,
                View.VISIBLE);
        setActionBarTitleText(getString(R.string.header_title_myappli));

        updateOrientation();

        adapter.updateLocalVersion();

        // Install events reach installEventListener from here until onDestroySafety unbinds it.
        ApkInstallManager.getInstance().bind(installEventListener);

        // Passing true makes changeTab re-run the authorization check even for the tab already
        // shown.
        changeTab(mCurrentTab, true);

        refreshList();
        KLog.funcOut(TAG, "onResumeSafety");
    }

    /**
     * Applies the column count for the current orientation to all three lists, but only when the
     * orientation differs from mOrientation. A null configuration counts as portrait. Each list's
     * first visible position is read before setting the columns and restored afterwards, so
     * switching from 4 to 6 columns keeps the same first item in view.
     */
    protected void updateOrientation() {
        Configuration conf = getResources().getConfiguration();
        int orientation = (conf == null) ? Configuration.ORIENTATION_PORTRAIT : conf.orientation;
        if (mOrientation != orientation) {
            mOrientation = orientation;
            if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                mTableX = TABLE_X_LAND;
            } else {
                mTableX = TABLE_X_PORT;
            }
            int firstVisiblePosition = mGridView.getFirstVisiblePosition();
            int purchasesPosition = mPurchasesManager.getFirVisiblePosition();
            int smartPassPosition = mSmartPass.getFirstVisiblePosition();
            mGridView.setNumColumns(mTableX);
            mPurchasesManager.updateOrientation(mTableX);
            mSmartPass.setNumColumns(mTableX);
            mGridView.setSelection(firstVisiblePosition);
            mPurchasesManager.setSelection(purchasesPosition);
            mSmartPass.setSelection(smartPassPosition);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Re-runs market authorization with menus disabled. On success the first list is requested if
     * it has not been sent yet. On failure a dialog matching the error kind is shown, and the
     * downloaded-apps area always switches to error mode.
     */
    protected void reloadMarketAuth() throws CriticalException {
        isAuthProgress = true;
        setAllMenuEnabled(false);
        reloadAuthData(this, new MarketAuthManager.MarketAuthListener() {
                @Override
                public void onSuccess() {
                    isAuthProgress = false;
                    setAllMenuEnabled(true);
                    setScreenMode(SCREEN_MODE_MAIN_CONTENTS);
                    if (!sentAppInfo) {
                        setScreenMode(SCREEN_MODE_MAIN_CONTENTS);
                        if (!sentAppInfo) {
                            sendApplicationInfo();
                        }
                        sentAppInfo = true;
                    }
                }

                @Override
                public void onError(LogicType logicType, int errorKind, LogicParameter param) {
                    isAuthProgress = false;
                    setAllMenuEnabled(true);
                    if (4 == errorKind) {
                        DialogManager.showGeneralError(new CriticalException(), ActivityMyDownloadsTablet.this);
                    } else if (533 == errorKind) {
                        DialogAtatchApp.DialogParameterForAttatchApp p = new DialogAtatchApp.DialogParameterForAttatchApp(true);
                        showSetAuoneIdConfirmDialog(ActivityMyDownloadsTablet.this, p, getAuthErrorId(logicType, param), false, false);
                    } else if (536 == errorKind) {
                    	showCocoaCannotAuthErrorDialog(ActivityMyDownloadsTablet.this);
                    } else if (534 == errorKind) {
                    	showAuthErrorDialog(ActivityMyDownloadsTablet.this);
                    } else if (567 == errorKind) {
                        showIdLimitOverDialog(ActivityMyDownloadsTablet.this);
                    } else if (589 == errorKind) {
                        showDeisyLockError(mDeisyLockCallback);
                    }
                    setScreenMode(SCREEN_MODE_CONNECTION_ERROR);
                }
            }, false, false);
    }

    @Override
    protected void onPauseSafety() throws AppException {
        KLog.funcIn(TAG, "onPauseSafety");
        super.onPauseSafety();
        KLog.funcOut(TAG, "onPauseSafety");
    }

    /**
     * Attaches the adapter, click listener and empty view to the grid, then sorts and redraws
     * through refreshList. It is called when the first list reply arrives.
     */
    private void setViews() {
        // DLリストがない場合
        resultEmptyView = (TextView) findViewById(R.id.myapplication_empty);

        mGridView = (AutoReloadGridView) findViewById(R.id.myapplication_list);

        mGridView.setSelector(R.drawable.list_selector);
        mGridView.setOnItemClickListener(this);
        mGridView.setEmptyView(resultEmptyView);

        mGridView.setAdapter(adapter);

        refreshList();
    }

    @Override
    protected void onRestartSafety() {
        KLog.funcIn(TAG, "onRestartSafety");
        KLog.funcOut(TAG, "onRestartSafety");
    }

    @Override
    protected void onStopSafety() {
        KLog.funcIn(TAG, "onStopSafety");
        KLog.funcOut(TAG, "onStopSafety");
    }

    @Override
    protected void onDestroySafety() {
        KLog.funcIn(TAG, "onDestroy");
        // Stops install events before the adapter and lists are cleared.
        ApkInstallManager.getInstance().unbind();
        if (mGridView != null) {
            mGridView.setAdapter(null);
        }
        if (adapter != null) {
            adapter.clear();
        }

        // Drawables are cleared from the grid and both tab roots before the references are set to
        // null.
        cleanupView(mGridView);
        mGridView = null;

        cleanupView(mContentAll);
        mContentAll = null;
        cleanupView(mContentPurchase);
        mContentPurchase = null;
        if(mSingleApps != null) {
            mSingleApps.clear();
        }
        if(mAppPacks != null) {
            mAppPacks.clear();            
        }
        if(appList != null) {
            appList.clear();            
        }
        if(verUpAppList != null) {
            verUpAppList.clear();            
        }
        if(iconCacheMap != null){
            iconCacheMap.clear();
        }
        mSingleApps = null;
        mAppPacks = null;
        appList = null;
        verUpAppList = null;
        iconCacheMap = null;
        // The purchases manager and the SmartPass manager get their own release calls.
        if (mPurchasesManager != null) {
            mPurchasesManager.release();
        }

        if (mGridView != null) {
            mGridView.setAdapter(null);
        }
        cleanupView(mGridView);
        mGridView = null;

        if (mSmartPass != null) {
            mSmartPass.onDestroy();
        }
        
        KLog.funcOut(TAG, "onDestroy");
    }

    @Override
    protected void onGetMarketAuthSuccess() {
        // After authorization succeeds, the lists are requested only once the completion dialog is
        // closed.
        isAuthProgress = false;
        setAllMenuEnabled(true);
        showCompleteDialog(new DialogCallback() {
                @Override
                public void dialogEvent(DIALOG_URGE id, DialogParameter param) {
                    setScreenMode(SCREEN_MODE_MAIN_CONTENTS);
                    if (!sentAppInfo) {
                        sendApplicationInfo();
                    }
                    sentAppInfo = true;
                }
            });
    }

    @Override
    protected void onGetMarketAuthError(LogicType type,LogicParameter param, int resultCode) {
        // Menus are re-enabled and the area switches to error mode before the base class handles
        // the error.
        isAuthProgress = false;
        setAllMenuEnabled(true);
        setScreenMode(SCREEN_MODE_CONNECTION_ERROR);
        super.onGetMarketAuthError(type, param, resultCode);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // After the configuration change, menus stay disabled while authorization is still
        // running.
        updateOrientation();

        if (isAuthProgress) {
            setAllMenuEnabled(false);
        }
    }

    /**
     * Only the all-apps list is replaced. This affects the ready and button checks that read
     * appList.
     */
    public void remakeMyDownloadAdapterFromAdapter(List<ApplicationInfo> list,boolean isAllapp){
        if(isAllapp){
            appList = list;
        }
    }

    @Override
    protected boolean showMarketAuthErrorDialog(int error, String failedId, boolean isTopUiData, boolean isThroughDialog) {
        if(error == XResult.RESULT_CODE_COCOA_AUTH_ERROR) {
            DialogAtatchApp.DialogParameterForAttatchApp p = new DialogAtatchApp.DialogParameterForAttatchApp(true);
            showSetAuoneIdConfirmDialog(this,p, failedId,isTopUiData,isThroughDialog);
            return true;
        } else if(error == XResult.RESULT_CODE_CAPTCHA_AUTH_ERROR) {
        	showAuthErrorDialog(this);
        	return true;
        } else if (error == XResult.RESULT_CODE_COCOA_CANNOT_AUTH_ERROR) {
        	TelegramException exception = new TelegramException();
            exception.serverResultCode = error;

            DialogParameter parame = new DialogParameter();
            parame.put("KEY_EXCEPTION", exception);
            dialogManager.showDialog(DialogType.ERROR, this, parame);
            return true;
        } else if (error == 567) {
            showIdLimitOverDialog(this);
            return true;
        }
        setScreenMode(SCREEN_MODE_CONNECTION_ERROR);
        if (mSmartPass != null) {
            mSmartPass.showErrorScreen();
        }
        if (mPurchasesManager != null) {
            mPurchasesManager.setScreenMode(PurchasesManagerTablet.SCREEN_MODE_CONNECTION_ERROR);
        }

        return false;
    }

    @Override
    public void dialogEvent(DIALOG_URGE id, DialogParameter param) {
        // Any dialog event re-enables the menus. Error, cancel and finish events also close the
        // screen.
        isAuthProgress = false;
        setAllMenuEnabled(true);

        switch (id) {
        case DIALOG_URGE_ERROR:
        case DIALOG_URGE_CANCEL:
            historyBack();
            break;
        case DIALOG_URGE_FINISH:
            historyBack();
            break;
        default:
            break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        KLog.funcIn(TAG, "onItemClick");
        if(isFinishing())return;
            
        // A grid item may be an ApkData, which wraps its ApplicationInfo, or an ApplicationInfo
        // itself. Any other item is ignored.
        Object item =  adapter.getItem(position);
        ApplicationInfo info = null;
        if (item instanceof ApkData) {
            info = ((ApkData) item).appInfo;
        } else if (item instanceof ApplicationInfo){
            info = (ApplicationInfo)item;
        }
        if (info == null) return;

		startMarketActivity(createIntentForAppDetail(info));
        KLog.funcOut(TAG, "onItemClick");
    }

    /**
     * Builds the app-detail intent. On the SmartPass tab provide_target is forced to "1".
     * detailType becomes "bu" when provide target is "1" and "general" otherwise. The referer
     * depends on the tab and on whether the app is an initial-setting app with method flag 2 or 3.
     */
    public Intent createIntentForAppDetail(ApplicationInfo info) {
        Intent intent = new Intent(this,ActivityDetail.class);
        intent.putExtra("ID_APPLICATION", info.getApplicationId());
        intent.putExtra("ID_MY_DOWNLOAD", true);
        String provideTarget = info.getProvideTarget();
        if (mCurrentTab == TAB_SMART_PASS) {
            intent.putExtra("provide_target", "1");
        } else {
            intent.putExtra("provide_target", provideTarget);
        }
        String detailType = "1".equals(info.getProvideTarget())?"bu":"general";
        DataManager.getInstance().setDetailType(detailType);

        boolean isInitApp = false;
        String methodFlg = info.getMethod_flg();
        String initialSettingAplFlg = info.getInstall_flg();
        if ("1".equals(initialSettingAplFlg) && ("2".equals(methodFlg) || "3".equals(methodFlg))) {
            isInitApp = true;// installing
        }

        String ref;
        if (mCurrentTab == TAB_ALL) {
            ref = (isInitApp) ? getString(R.string.referer_id_install_waiting) : getString(R.string.referer_id_my_download);
        } else if (mCurrentTab == TAB_SMART_PASS) {
            ref = (isInitApp) ? getString(R.string.referer_id_install_waiting_for_smartpass) : getString(R.string.referer_id_my_download_for_smartpass);
        } else if (mCurrentTab == TAB_PURCHASE) {
            // On the purchases tab only "general" apps get a referer; the others get null.
            ref = (detailType == "general") ? getString(R.string.referer_id_account_history_for_single) : null;
        } else {
            ref = null;
        }

        intent.putExtra("ID_REFERER", ref);
        return intent;
    }

    /**
     * Builds an intent for this screen. The flag is stored under KEY_START_PURCHASES_TAB.
     */
    public static Intent createIntent(Context context, boolean indexOfPurchases) {
        Intent intent = new Intent(context, ActivityMyDownloadsTablet.class);
        intent.putExtra(KEY_START_PURCHASES_TAB, indexOfPurchases);
        return intent;
    }

    /**
     * Requests the launch tab's list first, based on mSelectedTab rather than the tab currently
     * shown. That list's callback then calls sendRemainIF for the other two.
     */
    protected void sendApplicationInfo() {
        putStartupTimingLog("認証完了");
        setScreenMode(SCREEN_MODE_LOADING);
        switch (mSelectedTab) {
        case TAB_ALL:
            sendMyDownloadList();
            break;
        case TAB_SMART_PASS:
            sendBuDownloadList();
            break;
        case TAB_PURCHASE:
            sendAccountHistoryList();
            break;
        default:
            setScreenMode(SCREEN_MODE_CONNECTION_ERROR);
            break;
        }
    }

    private void sendMyDownloadList() {
        TelegramMyDownloadListBase.LogicParameterForMyDownloadList param = new TelegramMyDownloadListBase.LogicParameterForMyDownloadList();
        param.isSilentMode = true;
        String buFlag = DataManager.getInstance().getBuFlag();
        // Any value other than "1", including null, is sent as "9".
        if(!"1".equals(buFlag)) buFlag = "9";
        param.setBuFlg(buFlag);
        param.isSilentMode = true;
        logicManager.interruptStart(LogicType.MY_DOWNLOAD_LIST, myDownloadCallback, param);
    }

    protected void sendBuDownloadList() {
        // Registers the result listener before the list loads, so both success and failure reach
        // this activity.
        mSmartPass.setSendErrorListener(mSmartPassSendResultListener);
        mSmartPass.initializeList();
    }

    private void sendAccountHistoryList() {
        LogicParameter parame = new LogicParameter();
        parame.isSilentMode = true;
        // Only the purchases area shows loading. The reply goes to mPurchasesListCallback.
        mPurchasesManager.setScreenMode(PurchasesManagerTablet.SCREEN_MODE_LOADING);
        logicManager.interruptStart(LogicType.GET_ACCOUNT_HISTORY_LIST, mPurchasesListCallback, parame);
	}

    /** 要求済みのIFを除外して残りの通信をリクエストする */
    protected synchronized void sendRemainIF(int alreadySent) {
        // 重複送信を防ぐため同期をとる
        if (alreadySent != mSelectedTab) {
            // Only the callback of the launch tab may trigger the other requests. For example,
            // with mSelectedTab set to TAB_PURCHASE, the purchase reply requests the other two
            // lists, and their later sendRemainIF calls return here.
            return;
        }
        if (mAllTelegramDone) {
            return;
        }
        mAllTelegramDone = true;
        switch (alreadySent) {
        case TAB_ALL:
            //DL済み遷移
            sendBuDownloadList();
            sendAccountHistoryList();
            break;
        case TAB_SMART_PASS:
            //利用可能アプリ遷移
            sendMyDownloadList();
            sendAccountHistoryList();
            break;
        case TAB_PURCHASE:
            //購入済みアプリ遷移
            sendMyDownloadList();
            sendBuDownloadList();
            break;
        }
    }

    /** ダイアログ表示 */
    private void showErrorDialog(int id, LogicType type,LogicParameter param) {
        // Errors are shown only for the launch tab, so failures in the background tabs stay
        // silent.
        if (mSelectedTab != id) {
            return;
        }

        int errcode = param.getResultCode();
    	// An authorization-error result opens the ID confirmation dialog. Other codes show the
    	// reply's exception in an error dialog that closes the screen.
    	if(errcode != XResult.RESULT_CODE_COCOA_AUTH_ERROR){
    		TelegramException exception = (TelegramException) param.get("KEY_TELEGRAM_EXCEPTION");
    		DialogParameter parame = new DialogParameter();
    		parame.put("KEY_EXCEPTION", exception);
    		dialogManager.showDialog(DialogType.ERROR, mErrorDialogCallback, parame);
    	}else{
    		showSetAuoneIdConfirmDialog(this,new DialogAtatchApp.DialogParameterForAttatchApp(true), getAuthErrorId(type,param),false,false);
    	}
    }

    /** 端末初期インストールされたアプリで、パッケージマネージャより取得したインストール済みパッケージ一覧に無いものを除外する。
     * @param info
     * @param kPackageManager
     * @return 除外アプリかどうかの判別
     */
    private boolean isInitAppNotInstalled(ApplicationInfo info,KPackageManager kPackageManager) {
        // True for an initial-setting app whose package, including stubs, is not installed. Such
        // apps are removed from the downloaded-apps list.
        return isInitApp(info) && !isInstalled(info, kPackageManager);
    }

    /**
     * An app counts as initial-setting here when the setting flag is "1", the SDA flag is "9", and
     * the insert date is null or empty.
     */
    private boolean isInitApp(ApplicationInfo info) {
        String initialSettingAplFlg = info.getInitial_setting_apl_flg();
        String sdaFlg = info.getSda_flg();
        String installDate = info.getInsert_date();
        boolean isPlain = INITIAL_SETTING_APL_FLG_YES.equals(initialSettingAplFlg) && SDA_FLG_NO.equals(sdaFlg);
        boolean isAllowDate = (installDate == null || "".equals(installDate));
        return isPlain && isAllowDate;
    }

    private boolean isInstalled(ApplicationInfo info,KPackageManager kPackageManager) {
        return kPackageManager.existsPackageWithStub(info.getPackageName(), true);
    }

    /**
     * Returns true as soon as one update candidate is not an error id, passes the certification
     * and permission-change check, and has no entry in the consent list. For example, with
     * candidates A (error id), B (permission changed) and C (clean), the loop stops at C with
     * true. An empty candidate list gives false.
     */
    private boolean enableBatchUpdate(HashMap<String, List<String>> map, List<ConsentApps> cList) {
        //ボタンのActivation条件→更新可能数が0以上
        if(mIsUpdating) return false;//アップデート処理中には常に表示しない

        boolean enableBatchUpdate = false;

        for (ApplicationInfo info : verUpAppList) {
            if(isErrorId(info.getApplicationId())) {
                enableBatchUpdate = false;
            } else {
                List<String> permisionName = map.get(info.getApplicationId());
                KPackageManager kpm = new KPackageManager(this);
                    enableBatchUpdate = !kpm.isNotCertifiedAndChangePermission(
                        info.getPackageName(),info.getCertified(), permisionName);

                if(enableBatchUpdate && cList != null) {
                    for (ConsentApps apps:cList) {
                      if(apps.getAppId().equals(info.getApplicationId())) {
                          enableBatchUpdate = false;
                      }
                    }
                }
                if (enableBatchUpdate) {//if one is true all update is enable.
                    KLog.d(TAG, info.getPackageName() + " / " + info.getApplicationName());
                    break;
                }
            }
        }

        return enableBatchUpdate;
    }

    private void startLoadAppIcons() {
        // The icon cache starts empty each time the list is loaded.
        iconCacheMap = new HashMap<String, Drawable>();
        for(int i = 0;i < adapter.getCount(); i++){
            Object getObj = adapter.getItem(i);
            ApplicationInfo info = null;
            if (getObj instanceof ApkData) {
                info = ((ApkData) getObj).appInfo;
            } else if (getObj instanceof ApplicationInfo){
                info = (ApplicationInfo)getObj;
            }
            if (info != null){
                // アイコンURLを取得
                String url = info.getIcon_url();

                // Only items without an icon and with a non-empty URL are queued. The queue is
                // started once after the loop.
                if (info.getIcon() == null && url != null && url.length() >0 ) {

                    // アイコン取得
                    LogicParameter param = new LogicParameter();
                    param.put("url", info.getIcon_url());
                    param.put(KEY_APPLICATION_INFO, info);
                    param.isSilentMode = true;
                    logicManager.setQueue(LogicType.GET_IMAGE, loadAppIconCallback, param);
                }
            }
        }

        logicManager.startQueue();
    }

    /** 購入済アプリのアイコン取得 */
    private void getPurchasesAppIcons() {
        // Single apps that already have an icon, or have no icon URL, are skipped.
        for (SingleApp app : mSingleApps) {
            if (app.getIcon() != null) {
                continue;
            }

            String url = app.getIconUrl();
            if (url == null || url.length() == 0) {
                continue;
            }
            LogicParameter param = new LogicParameter();
            param.put("url", app.getIconUrl());
            param.put("bmp_option", true);
            param.put(KEY_APPLICATION_INFO, app);
            param.isSilentMode = true;
            logicManager.setQueue(LogicType.GET_IMAGE, mPurchasesIconCallback, param);
        }
        logicManager.startQueue();
    }

    /**
     * Refreshes local versions, then re-sorts and redraws the grid. The update candidates and the
     * batch button are recomputed only when permission data exists and the installer check passes,
     * because the button depends on permissionList.
     */
    public void refreshList() {
        if (adapter == null) {
            return;
        }
        
        KPackageManager kPackageManager = new KPackageManager(this);
        // Candidates come from the adapter's installed apps, not from appList.
        List<ApplicationInfo> list = adapter.getInstalledAppList();

        ApkInstallManager.getInstance().updateLocalVersion();
        adapter.updateLocalVersion();

        if(list != null) {
            if(permissionList != null) {
                verUpAppList = new ArrayList<ApplicationInfo>();
                
                //Update have?
                DownloadHelper down = new DownloadHelper(this);
                boolean hasKddiInstaller = down.hasKddiInstaller();
                if(hasKddiInstaller){
                    //Seek update have.
                    for(ApplicationInfo info : list){
                        String packageName = info.getPackageName();
                        // Only installed, public, non-deleted apps whose installed version code is
                        // lower than the store code become candidates.
                        if(kPackageManager.existsPackageWithStub(packageName, true)){
                                // 公開フラグが ON で削除フラグが OFF のアプリは、更新可能とする
                            if(!("1".equals(info.getPublicFlag())) || ("9".equals(info.getDelFlag()))){
                                continue;
                            }
                            int storeVersion = KStringUtil.parseInt(info.getApplicationVersionCode(), -1);
                            int localVersion = kPackageManager.getVersionCode(packageName);
                            if(localVersion < storeVersion){
                                verUpAppList.add(info);
                            }
                        }
                    }
                    
                    Button btn = (Button) mContentAll.findViewById(R.id.myapplication_batchupdate);
                    btn.setVisibility(enableBatchUpdate(permissionList, consentAppList)? View.VISIBLE : View.GONE);
                }
            }
        }
        adapter.sortList();
        adapter.notifyDataSetChanged();
    }

    private void historyBack() {
        finish();
    }

    @Override
    protected void setScreenMode(int mode) {
        FrameLayout myApps = (FrameLayout)findViewById(R.id.myapps);

        if(myApps == null){
            super.setScreenMode(mode);
            return;
        }

        View myApplicationNowLoading = myApps.findViewById(R.id.myapplication_nowLoading);
        View myApplicationContents = myApps.findViewById(R.id.myapplication_content);
        View myApplicationError = myApps.findViewById(R.id.myapplication_error);

        super.setScreenMode(SCREEN_MODE_MAIN_CONTENTS);

        switch (mode) {
        case SCREEN_MODE_LOADING:
            myApplicationNowLoading.setVisibility(View.VISIBLE);
            myApplicationContents.setVisibility(View.INVISIBLE);
            myApplicationError.setVisibility(View.INVISIBLE);
            break;
        case SCREEN_MODE_MAIN_CONTENTS:
            myApplicationNowLoading.setVisibility(View.INVISIBLE);
            myApplicationContents.setVisibility(View.VISIBLE);
            myApplicationError.setVisibility(View.INVISIBLE);
            break;
        case SCREEN_MODE_CONNECTION_ERROR:
            myApplicationNowLoading.setVisibility(View.INVISIBLE);
            myApplicationContents.setVisibility(View.INVISIBLE);
            myApplicationError.setVisibility(View.VISIBLE);
            break;
        default:
            break;
        }
    }

    /**
     * Recursively clears image, progress, thumb and background drawables from a view and all its
     * children. A null view is ignored.
     */
    public static final void cleanupView(View view) {
        if (view == null) {
            return;
        }

        if (view instanceof ImageButton) {
            ((ImageButton) view).setImageDrawable(null);
        } else if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(null);
        } else if (view instanceof SeekBar) {
            SeekBar seekBar = (SeekBar) view;
            seekBar.setProgressDrawable(null);
            seekBar.setThumb(null);
        } else if (view instanceof Button) {
            ((Button) view).setBackgroundDrawable(null);
        }
        
        if (view != null) {
            view.setBackgroundDrawable(null);
        }
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            final int count = viewGroup.getChildCount();
            for (int i = 0; i < count; i++) {
                cleanupView(viewGroup.getChildAt(i));
            }
        }
    }

    /**
     * Puts all three tabs into their error screens.
     */
    protected void showErrorAll() {
        setScreenMode(SCREEN_MODE_CONNECTION_ERROR);
        if (mPurchasesManager != null) {
            mPurchasesManager.setScreenMode(PurchasesManagerTablet.SCREEN_MODE_CONNECTION_ERROR);
        }
        if (mSmartPass != null) {
            mSmartPass.showErrorScreen();
        }
    }
    
	/**
	 * Deletes every queued market-authorization request of both types. Nothing happens when no
	 * logic manager exists.
	 */
	public void deleteGetMarketAuthLogic() {
		if(logicManager != null) {
			logicManager.cancelDeleteLogicAllQueue(LogicType.GET_MARKET_AUTH);
			logicManager.cancelDeleteLogicAllQueue(LogicType.GET_MARKET_AUTH_ON_DISP);
		}
	}

    /**
     * Splits the candidates into chunks of at most BASE_CONNECT_COUNT. Each chunk is queued as one
     * permission request with exceptions not shown. For example, 51 apps give chunks of 50 and 1.
     */
    private void getPermissionNameList(List<ApplicationInfo> updateApplicationInfoList) {
        List<List<ApplicationInfo>> infoLists = new ArrayList<List<ApplicationInfo>>();
        List<ApplicationInfo> infoList = new ArrayList<ApplicationInfo>();
        for (int i = 0; i < updateApplicationInfoList.size(); i++) {
            infoList.add(updateApplicationInfoList.get(i));
            
            if(BASE_CONNECT_COUNT <= infoList.size()) {
                infoLists.add(new ArrayList<ApplicationInfo>(infoList));
                infoList.clear();
            }
        }

        if (infoList.size() > 0) {
            infoLists.add(new ArrayList<ApplicationInfo>(infoList));
        }
            
        for (List<ApplicationInfo> list : infoLists) {
            LogicParameter param = new LogicParameter();
            param.put("KEY_APP_INFO_LIST", list);
            param.put("KEY_NOTIFY_EXCEPTION", false);
            param.isSilentMode = true;
            logicManager.setQueue(LogicType.POST_PERMISSION_NAME_LIST, mPermissionCallback, param);
            logicManager.startQueue();
        }
    }

    /**
     * The switcher's next view is shown only when every app in appList is ready and batch update
     * is allowed. Otherwise, once all are ready, the switcher is hidden. The adapter always gets
     * this reply's permission and consent data.
     */
    private void showVerUpInfo(HashMap<String, List<String>> _permissionList, List<ConsentApps> consentApps) {
        if (isReadyShowButton()) {
            boolean enableBatchUpdate = enableBatchUpdate(permissionList, consentAppList);
            ViewSwitcher updateSwitcher = (ViewSwitcher)findViewById(R.id.allupdate_button_switcher);
            if (enableBatchUpdate) {
                updateSwitcher.showNext();
            } else {
                updateSwitcher.setVisibility(View.GONE);
            }
        }

        adapter.setPermissionMap(_permissionList);
        adapter.setConsentAppsList(consentApps);
        adapter.notifyDataSetChanged();
    }

    /**
     * Passes the failed ids to the adapter and appends them to mErrorIdList. Duplicates are kept,
     * which does not change isErrorId's result.
     */
    private void notifyErrorId(List<String> errIdList) {
        if (adapter != null) {
           adapter.setErrorIdList(errIdList);
        }

        if (mErrorIdList == null) {
            mErrorIdList = new ArrayList<String>();
        }
        for (String ids : errIdList) {
            mErrorIdList.add(ids);
        }
    }

    /**
     * Linear scan. With no recorded errors the answer is false.
     */
    private boolean isErrorId(String targetId) {
        if(mErrorIdList == null) { 
            return false;
        }
        for (String ids : mErrorIdList) {
            if(ids.equals(targetId)){
                return true;
            }
        }
        
        return false;
    }

    /**
     * Marks the given ids ready in both the adapter and appList. Its nested loop compares every
     * app with every id.
     */
    private void notifyReadyShowButton(List<String> errIdList) {
        if(adapter != null) {
            adapter.setReadyShowButton(errIdList);
            adapter.setShowButton();
        }

        for (ApplicationInfo orgIds : appList) {
            for(String ids : errIdList) {
                if(orgIds.getApplicationId().equals(ids)) {
                    orgIds.setIsReady(true);
                }
            }
        }
    }

    /**
     * True only when every app in appList is ready. An empty appList gives true.
     */
    private boolean isReadyShowButton() {
        boolean isReady = true;
        for (ApplicationInfo ids : appList) {
            if(!ids.getIsReady()) {
                isReady = false;
                break;
            }
        }

        return isReady;
    }

    @Override
    protected boolean isStartResumeLogic() {
        // Returning false means the base class does not start resume logic automatically.
        // changeTab calls startResumeLogic itself.
        return false;
    }

    /**
     * Every step goes to the startup log. It also goes to the screen's own timing logger until
     * that logger has been ended and set to null.
     */
    protected void putStartupTimingLog(String _message) {
        KLog.putStartupTimingLog(_message);

        if (mTimingLogger != null) {
            KLog.putSimpleSubstanceTimingLogger(mTimingLogger, _message);
        }
    }

    @Override
    protected int getTabVisibility() {
        int var = 0;
        // When is372 is true the tab bar is hidden; otherwise it is shown.
        if (is372()) {
            var = View.GONE;
        } else {
            var = View.VISIBLE;
        }
        return var;
    }

    @Override
    protected int getHeaderVisibility() {
        return View.VISIBLE;
    }

}
