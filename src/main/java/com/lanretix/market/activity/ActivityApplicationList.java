/*
 * Shows the apps of one category, chosen on the previous screen, and lets the user open an app's
 * detail screen or start a download. onCreateSafety reads the category from the intent in init,
 * configures the list request in makeAppListRequest, and loads it through getApplicationList(-1).
 * Later sort choices reload the list with sort and order parameters. A download-button press tries
 * install, then boot, then a verified download. The repeated-press validator rcv holds the pressed
 * app ID until a cancel, error, download or installer event releases it. Resume and pause attach
 * and detach the download handler, listeners and install-state binding.
 */
package com.lanretix.market.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.TimingLogger;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.lanretix.market.R;
import com.lanretix.market.data.ApplicationInfo;
import com.lanretix.market.data.DataManager;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.CriticalException;
import com.lanretix.market.exception.InstallerDisabledException;
import com.lanretix.market.service.ApkInstallManager;
import com.lanretix.market.ui.AppListManager;
import com.lanretix.market.ui.ApplicationListAdapter;
import com.lanretix.market.ui.DownloadButtonListener;
import com.lanretix.market.ui.OnSortSelectListener;
import com.lanretix.market.util.DownloadUtil;
import com.lanretix.market.util.KCheckUtil;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.KPackageManager;
import com.lanretix.market.util.RepeatedlyClickValidator;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * アプリーケーション一覧画面<br>
 * ※画面遷移は、単一アプリ詳細画面へ
 */
public class ActivityApplicationList extends ActivityBase implements
        OnSortSelectListener {

    /**
     * Tag passed to the KLog.funcIn/funcOut entry and exit logs of the lifecycle methods.
     */
    private static final String TAG = "ActivityApplicationList";

    /** アプリリスト **/
    private AppListManager mApps = null;

    /** 単一アプリ取得用 */
    private ApplicationInfo mAppInfo = null;

    // 前画面で選択したApp分類
    protected String categoryId = null;

    /**
     * Read from the intent in init; it is used as the activity title there and as the action bar
     * title on every resume.
     */
    protected String categoryName = null;

    protected ArrayList<String> categoryIds = null;

    /** ダウンロード処理ユーロティティクラス */
    private DownloadUtil mDownloadUtil = null;

    /** アニメーション取得 */
    private boolean isAnimationRequired = true;

    /**
     * Used on resume to read the installed version code of the last app whose download button was
     * pressed.
     */
    private KPackageManager pm = null;

    //アプリリスト項目クリックで詳細画面が開く際に使用する変数
    private AdapterView<?> mClickListView = null;//リストビュー
    /**
     * Stored together with mClickListView so the tapped row can be read back through the list's
     * adapter.
     */
    private int mClickPosition = 0;//リストポジション

    /**
     * Guard against repeated presses, keyed by application ID; created in onCreateSafety after the
     * list request is issued.
     */
    private RepeatedlyClickValidator rcv;

    /**
     * Provide-target value "1"; makeAppListRequest uses it for every category ID other than "000".
     */
    public static final String PARAM_PROVIDE_TARGET_1 = "1";
    /**
     * Provide-target value "2"; used for category "000", and in detail requests from general users
     * when the app's provide form is "3".
     */
    public static final String PARAM_PROVIDE_TARGET_2 = "2";

    //配信区分が「その他」かどうか
    private boolean mIsOther = false;

    /**
     * POST用パラメータ類.
     */
    private static final String PARAM_PROVIDE_TARGET = "provide_target";
    /**
     * The intent extra keys below are the same ones createIntent writes.
     */
    private static final String ID_CATEGORY_NAME = "category_name";
    private static final String ID_CATEGORY_ID = "category_id";
    private static final String ID_OTHER = "other";
    /**
     * Same string as ID_CATEGORY_ID, but this one names the request parameter rather than the
     * intent extra.
     */
    private static final String PARAM_CATEGORY_ID = "category_id";
    private static final String PARAM_BU_FLG = "bu_flg";
    private static final String PARAM_SORT = "sort";
    private static final String PARAM_ORDER = "order";

    /** 配信対象が「機種＋一般両方」の場合の値 */
    private static final String BU_OR_SINGLE_APP = "3";

    //アプリリスト内の項目クリック時の処理
    private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> listView, View view, int position,
                                long id) {
            // While a predownload runs, movable() is false and the tap is ignored.
            if (!movable()) {
                return;
            }

            mClickListView = listView;
            mClickPosition = position;
            // The row is recorded first, but no detail screen is opened once the activity is
            // finishing.
            if (isFinishing()) {
                return;
            }
            // A bu flag of "1" selects the "bu" detail type; any other value, including null,
            // selects "general". The type is stored in DataManager before the detail screen opens.
            boolean bu = "1".equals(DataManager.getInstance().getBuFlag());

            if (bu) {
                DataManager.getInstance().setDetailType("bu");
            }
            else {
                DataManager.getInstance().setDetailType("general");
            }

            if (mClickListView != null) {
                // The cast needs the list's adapter to be an ApplicationListAdapter.
                ApplicationListAdapter adapter =
                        (ApplicationListAdapter) mClickListView.getAdapter();
                ApplicationInfo appInfo = adapter.getItem(mClickPosition);
                String providesForms = appInfo.getProvideForm();
                String provideTarget = adapter.getProvideTarget();

                // 一般ユーザの場合、配信区分3の場合パラメータを2にする。それ以外は引数に渡された値をそのまま渡す
                if(!bu) {
                    // Example: a general user taps an app whose provide form is "3" in a list with
                    // target "1"; the detail request then gets "2".
                    provideTarget = BU_OR_SINGLE_APP.equals(providesForms) ? PARAM_PROVIDE_TARGET_2 : provideTarget;
                }

                showAppDetail(
                        appInfo.getApplicationId(),
                        getString(R.string.referer_id_application_list), provideTarget);
            }

        }
    };

    // ダウンロードボタン押下時の処理儘とめ[仮]
    private DownloadButtonListener mDownloadButtonListener = new DownloadButtonListener() {
        @Override
        public void onClickDownloadButton(final ApplicationInfo info,
                                          final int position,
                                          final String providesForm) {

            if (!movable()) {
                return;
            }

            //連打防止判定
            if (rcv.isInPossiblePressAppButton(info.getApplicationId())) {
                return;
            }

            // With the installer disabled, a dialog is shown and the screen finishes. The ID is
            // released so it does not stay marked as pressed.
            if (!ApkInstallManager.getInstance().isInstallerEnabled()) {
                DownloadUtil.showInstallerDisabledDialogAndFinish(ActivityApplicationList.this);
                rcv.removeAppId(info.getApplicationId());
                return;
            }
            // Kept so later download and install events can release this app's ID, and so resume
            // can refresh its local version code.
            mAppInfo = info;
            try {
                // インストール済または起動可が優先
                if (!mDownloadUtil.installApp(mAppInfo)) {
                    if (!mDownloadUtil.bootApp(mAppInfo)) {
                        // 検証してダウンロード開始
                        mDownloadUtil.verifyAndStartDownload(
                                info,
                                providesForm,
                                getString(R.string.referer_id_application_list)
                        );
                    }
                }
            } catch (InstallerDisabledException ide) {
                // The installer may be found disabled during the install or download calls; this
                // is handled like the check above.
                DownloadUtil.showInstallerDisabledDialogAndFinish(ActivityApplicationList.this);
                rcv.removeAppId(info.getApplicationId());
                return;
            }

        }
    };

    private AppListManager.EventListener mEventListener = new AppListManager.EventListener() {

        @Override
        public void onLoaded(int id) {
            // Success and failure both leave the loading screen, which was set in onCreateSafety
            // when no animation was requested.
            setScreenMode(SCREEN_MODE_MAIN_CONTENTS);
        }

        @Override
        public void onError(int id) {
            setScreenMode(SCREEN_MODE_MAIN_CONTENTS);
        }
    };
    private TimingLogger mTimingLogger = null;

    @Override
    protected void onCreateSafety(Bundle savedInstanceState)
            throws AppException {
        // The timing logger is ended and cleared by the first getApplicationList call, so only the
        // startup load is measured.
        mTimingLogger = KLog.startSimpleSubstanceTimingLogger("auスマートパス非対応アプリ一覧画面");

        KLog.funcIn(TAG, "onCreate");

        setContentView(R.layout.application_list);


        // Devices that are not smartphones finish here, before init, so no list or download helper
        // is created.
        if (!KCheckUtil.isSmartPhone(this)) {
            finish();
            return;
        }

        pm = new KPackageManager(this);

        // init must run before getApplicationList, because it creates mApps through
        // makeAppListRequest.
        init();
        KLog.putSimpleSubstanceTimingLogger(mTimingLogger, "初期化処理");

        if (!isAnimationRequired) {
            // アニメーションなしの場合
            setScreenMode(SCREEN_MODE_LOADING);
        }

        // -1 takes the default branch: the list loads with only the parameters set in
        // makeAppListRequest.
        getApplicationList(-1);

        // The validator exists only after this line; the click and download listeners dereference
        // it.
        rcv = new RepeatedlyClickValidator(true);


        KLog.funcOut(TAG, "onCreate");
    }

    /**
     * 初期化処理
     */
    private void init() throws CriticalException {
        // The download helper is built before the extras are read, so movable() can consult it
        // from now on.
        mDownloadUtil = new DownloadUtil(this, deviceInfoWrapper, logicManager,
                marketAuthManager, dialogManager, this);

        // 前画面の値取得
        Intent intent = getIntent();
        categoryId = intent.getStringExtra(ID_CATEGORY_ID);
        // アニメーションパラメータ取得
        isAnimationRequired = intent.getBooleanExtra("animation", true);
        categoryName = intent.getStringExtra(ID_CATEGORY_NAME);
        setActivityTitle(categoryName);

        // A missing category ID or name is treated as critical, and setup stops with
        // CriticalException.
        if (categoryId == null ||
                categoryName == null
                ) {
            throw new CriticalException();
        }

        // The "other" flag is passed to the list manager in makeAppListRequest.
        mIsOther = intent.getBooleanExtra(ID_OTHER, false);

        // ソート選択肢表示のセット
        resetSortCondition();


        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                R.layout.custom_spinner_item, android.R.id.text1);
        adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
        String[] sortSet = getResources().getStringArray(R.array.applist_sort);
        for (String str : sortSet) {
            adapter.add(str);
        }

        ArrayList<Integer> ignoreViews = new ArrayList<>();
        setLeftEdgeViewsID(ignoreViews);
        // The request is configured here but not sent; onCreateSafety sends it through
        // getApplicationList.
        makeAppListRequest(categoryId);
    }


    /**
     * アプリケーション一覧状態のセット
     *
     * @param categoryId 分類ID
     */
    private void makeAppListRequest(String categoryId) {

        // アプリリスト初期化
        mApps = new AppListManager(this, logicManager, R.id.paid_app_list,
                R.string.net_getAppilcationList, 0);

        // The same view ID is passed to the constructor and set again here.
        mApps.setId(R.id.paid_app_list);

        // クリックイベント仕込む
        mApps.setOnItemClickListener(mItemClickListener);

        // Example: category "000" gives target "2"; any other ID, such as "010", gives "1".
        // getApplicationList later reads this parameter back for the download-count sort.
        String provideTarget = categoryId.equals("000") ? PARAM_PROVIDE_TARGET_2 : PARAM_PROVIDE_TARGET_1;
        mApps.putOptionParameter(PARAM_PROVIDE_TARGET, provideTarget);
        // The flag is reduced to two request values: "1" stays "1", and anything else, including
        // null, becomes "9".
        String buFlag = DataManager.getInstance().getBuFlag();
        if (!"1".equals(buFlag)) {
            buFlag= "9";
        }
        else {
            buFlag = "1";
        }
        mApps.putOptionParameter(PARAM_BU_FLG, buFlag);
        mApps.putOptionParameter(PARAM_CATEGORY_ID, categoryId);


        mApps.setEventListener(mEventListener);
        mApps.setDownloadButtonClickListener(mDownloadButtonListener);
        mApps.setIsOther(mIsOther);

    }

    /**
     * 操作可否チェック：プリダウンロード中は操作不可とする
     */
    @Override
    public boolean movable() {
        // Interaction is blocked only while the download helper exists and reports a predownload
        // in progress.
        if (this.mDownloadUtil != null) {
            //プリダウンロード中の場合はmovableではない
            if (this.mDownloadUtil.predownloading) {
                return false;
            }
            else {
                return true;
            }
        }
        else {
            return true;
        }
    }

    @Override
    protected void onRestartSafety() {
        KLog.funcIn(TAG, "onRestartSafety");

        KLog.funcOut(TAG, "onRestartSafety");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onResumeSafety() throws AppException {
        // Action bar, footer and listeners are reset on every resume, since onPauseSafety detaches
        // the download handler and listener.
        super.onResumeSafety();
        // アクションバー項目の表示設定
        setActionBarItemVisibility(View.GONE, View.VISIBLE, View.VISIBLE, View.VISIBLE);
        // タイトル表示
        setActionBarTitleText(categoryName);

        setOnSortSelectListener(this);

        // フッター制御
        setFooterHelpVisibility(View.VISIBLE);//フッターのヘルプ（？）ボタン制御
        setFooterSettingVisibility(View.VISIBLE);//設定ボタン制御

        // インストール状態の通知を受け取る
        ApkInstallManager.getInstance().bind(installEventListener);

        // 一覧に現在の状態を通知
        if (null != mAppInfo) {
            // 現在のバージョンを取得しセット
            mAppInfo.setLocalVersionCode(pm.getVersionCodeWithStub(mAppInfo.getPackageName()));
        }

        // The list is refreshed so each row's install or download state matches the device after
        // returning from another screen.
        refreshList();

        if (null != mDownloadUtil) {
            mDownloadUtil.mDownloadHandler = this;
        }
        // The download listener lets cancel and error release the pressed app ID; onPauseSafety
        // clears it again.
        mDownloadUtil.mEventListener = mDownloadEventListener;
    }


    @Override
    protected void onPauseSafety() throws AppException {
        super.onPauseSafety();
        // All pressed IDs are forgotten on pause, so every download button can be pressed again
        // after returning.
        rcv.clearAppIdMap();

        //アクションバーのヒントエリアの表示制御
        checkActionBarSortHintVisibility();

        if (null != mDownloadUtil) {
            mDownloadUtil.mDownloadHandler = null;
            mDownloadUtil.mEventListener = null;
        }
    }

    @Override
    protected void onStopSafety() {
        KLog.funcIn(TAG, "onStopSafety");
        // Pairs with the bind in onResumeSafety; install events are not received after stop.
        ApkInstallManager.getInstance().unbind();
        KLog.funcOut(TAG, "onStopSafety");
    }

    @Override
    protected void onDestroySafety() {
        KLog.funcIn(TAG, "onDestroy");

        KLog.funcOut(TAG, "onDestroy");
        // The button listener is detached so no download starts from list callbacks after
        // destruction.
        if (null != mApps) {
            // クリックイベント無効にする
            mApps.setDownloadButtonClickListener(null);
        }
        if (null != mDownloadUtil) {
            mDownloadUtil.mDownloadHandler = null;
            // clean() releases the helper's resources; nulling the field also makes movable()
            // return true.
            mDownloadUtil.clean();
            mDownloadUtil = null;
        }

    }

    /**
     * アプリリストの取得．
     * <p/>
     * ソート種別によって取得方法が変わる.
     *
     * @param sortType ソート種別
     */
    public void getApplicationList(int sortType) {


        // sort and order stay 0 unless a case below assigns them.
        int sort = 0;
        int order = 0;
        HashMap<String, Object> option = new HashMap<String, Object>();

        // ソートパラメータ取得/セット
        switch (sortType) {
            case 0:// ダウンロード数
                // The download-count sort value depends on the target stored by
                // makeAppListRequest. If it is neither "1" nor "2", sort stays 0.
                String provideTarget = (String) mApps.getOptionParameter(PARAM_PROVIDE_TARGET);
                if (provideTarget.equals(PARAM_PROVIDE_TARGET_1)) {
                    sort = Integer.valueOf(getResources().getString(R.string.sort_value_download_count_bu));
                } else if (provideTarget.equals(PARAM_PROVIDE_TARGET_2)) {
                    //一般利用者用
                    sort = Integer.valueOf(getResources().getString(R.string.sort_value_download_count_non_bu));
                }
                // Sort values and order come from string resources and are parsed as integers.
                order = Integer.valueOf(getResources().getString(R.string.order_desc));
                break;
            case 1:// 新着順で取得,降順.
                sort = Integer.valueOf(getResources().getString(R.string.sort_value_new_app));
                order = Integer.valueOf(getResources().getString(R.string.order_desc));
                break;
            // Any sortType other than 0 or 1, including the -1 used at startup, reloads with the
            // current parameters unchanged.
            default:// ソート指定なしで取得
                mApps.updateList();

                KLog.putSimpleSubstanceTimingLogger(mTimingLogger, "通信処理開始");
                KLog.endSimpleSubstanceTimingLogger(mTimingLogger);
                mTimingLogger = null;
                return;
        }

        // Category, sort and order overwrite any earlier values in the list manager's parameters,
        // as strings; provide_target and bu_flg are kept.
        option.put(PARAM_CATEGORY_ID, categoryId);
        option.put(PARAM_SORT, String.valueOf(sort));
        option.put(PARAM_ORDER, String.valueOf(order));

        Set<String> set = option.keySet();
        for (String key : set) {
            mApps.putOptionParameter(key, option.get(key));
        }

        // Each sort choice sends a new request; the timing logger below is null after the first
        // load.
        mApps.updateList();

        KLog.putSimpleSubstanceTimingLogger(mTimingLogger, "通信処理開始");
        KLog.endSimpleSubstanceTimingLogger(mTimingLogger);
        mTimingLogger = null;
    }

    /**
     * インテント作成
     *
     * @param parent        親アクティビティ
     * @param categoryId       分類ID
     * @param categoryName 分類名
     * @param other 配信区分が「その他」かどうか
     * @return インテント
     */
    public static Intent createIntent(Context parent, String categoryId, String categoryName, boolean other) {
        // The extras written here are the keys that init reads and checks.
        Intent intent = new Intent(parent, ActivityApplicationList.class);
        intent.putExtra(ID_CATEGORY_NAME, categoryName);
        intent.putExtra(ID_CATEGORY_ID, categoryId);
        intent.putExtra(ID_OTHER, other);
        return intent;
    }

    @Override
    protected int getHeaderVisibility() {
        return View.VISIBLE;
    }

    @Override
    protected int getTabVisibility() {
        return View.VISIBLE;
    }

    @Override
    public void OnSortSelectedItem(int pos) {
        // The selected position is used directly as the sort type: 0 is download count, 1 is
        // newest, any other value means no sort.
        getApplicationList(pos);
    }

    // イベントリスナー
    final private DownloadUtil.EventListener mDownloadEventListener = new DownloadUtil.EventListener() {

        @Override
        public void downloadSuccess() {
        }

        @Override
        public void downloadCancel() {
            // Cancel and error release the ID of the last app whose button was pressed, held in
            // mAppInfo.
            rcv.removeAppId(mAppInfo.getApplicationId());
        }

        @Override
        public void downloadError() {
            rcv.removeAppId(mAppInfo.getApplicationId());
        }
    };
    // ApkinstallManager インストール状態イベント通知
    final private ApkInstallManager.EventListener installEventListener = new ApkInstallManager.EventListener() {
        @Override
        public void onUninstalled(String pkg, String title) {
            // Install-state events refresh the list so row buttons reflect the current package
            // state.
            refreshList();
        }

        @Override
        public void onProgress(String pkg, String title, int transfaredSize,
                               int totalSize) {
            refreshList();
        }

        @Override
        public void onPreInstall(String packageName, String title) {
            refreshList();
        }

        @Override
        public void onInstalled(String pkg, String title) {
            // If the installer holds silent-install data for the package, the list's silent
            // download flag is updated before the refresh.
            if(ApkInstallManager.getInstance().getSilentApkData(pkg) != null) mApps.changeSilentAppDlFlg(pkg);
            refreshList();
        }

        @Override
        public void onFinish(String pkg, String title, boolean notified) {
            refreshList();
        }

        @Override
        public void onError(String pkg, String title, int errorCode, String message) {
            //ダウンロードに失敗したアプリのアプリIDを削除
            if (null != mAppInfo) {
                // Release and refresh happen only once a download button has been pressed on this
                // screen.
                rcv.removeAppId(mAppInfo.getApplicationId());
                refreshList();
            }
        }

        @Override
        public void onDownloaded(String pkg, String title, File file) {
            if (null != mAppInfo) {
                // The last pressed app is marked as downloaded, and its ID is freed for further
                // presses.
                mAppInfo.setDownloadFlag("1");
                rcv.removeAppId(mAppInfo.getApplicationId());
            }
            refreshList();
        }

        @Override
        public void onConnected(String pkg, String title) {
            refreshList();
        }

        @Override
        public void onCanceled(String packageName, String title) {
            //キャンセル
            if (null != mAppInfo) {
                rcv.removeAppId(mAppInfo.getApplicationId());
            }
            refreshList();
        }

        @Override
        public boolean isDlOnly() {
            // false is returned here, signalling that this screen does not want download-only
            // handling.
            return false;
        }
    };

    /**
     * インストール済み対応でデータを再取得しリストの表示状態を更新
     */
    private void refreshList() {
        // mApps is still null if onCreateSafety finished before init, so refreshing is skipped.
        if (null != mApps) {
            mApps.refresh();
        }
    }

    /**
     * キー入力受信
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The download helper gets the key event first; if it consumes the event, the activity
        // does not handle it.
        if (null != mDownloadUtil && mDownloadUtil.onKeyDown(event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
