/*
 * Shows the apps matching a search keyword passed in the launching Intent, and lets the user
 * re-sort them, open an app's detail screen or start a download from a row. onCreateSafety runs
 * init, which reads the keyword and inflow route and wires SearchAppListManager with listeners and
 * fixed parameters; getApplicationList then sets the sort parameters and requests the list, both
 * on first load and on each sort choice. Each download press creates a DownloadUtil that stays in
 * mDlUtils until an error, finish or cancel event for its package removes it. mAppInfo holds the
 * app of the latest download press, and rcv guards repeated presses by app id.
 */
package com.lanretix.market.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;

import com.lanretix.market.R;
import com.lanretix.market.data.ApplicationInfo;
import com.lanretix.market.data.DataManager;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.CriticalException;
import com.lanretix.market.exception.InstallerDisabledException;
import com.lanretix.market.service.ApkInstallManager;
import com.lanretix.market.ui.ApplicationListAdapter;
import com.lanretix.market.ui.DownloadButtonListener;
import com.lanretix.market.ui.OnSortSelectListener;
import com.lanretix.market.ui.SearchAppListManager;
import com.lanretix.market.ui.SearchApplicationListAdapter;
import com.lanretix.market.ui.SearchMargeAdapter;
import com.lanretix.market.util.DownloadUtil;
import com.lanretix.market.util.InstallUtil;
import com.lanretix.market.util.KCheckUtil;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.RepeatedlyClickValidator;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * アプリ検索結果画面.
 * 
 * 検索キーワードに一致するアプリを一覧表示する画面。
 * 
 */
public class ActivitySearch extends ActivityBase implements OnSortSelectListener{
    /**
     * Tag used for the KLog entry, exit and refresh traces in this class.
     */
    private static final String TAG = "ActivityApplicationList";

    /** アプリ一覧を取得するときの、単体アプリを表す */
    private static final String SINGLE_APP = "1";

    /** アプリ一覧を取得するときの、BUアプリ配信タイプを表す */
    private static final String BU_APP = "2";
    /** アプリ一覧を取得するときの、BUまたは単体アプリを表す */
    private static final String BU_OR_SINGLE_APP = "3";

    /** Intentで渡ってきたキーワードキー */
    public static final String ID_KEYWORD = "keyword";
    /** 検索流入経路 */
    public static final String ID_QSB = "qsb";

    /** リストに表示しているアプリの検索結果を管理するオブジェクト */
    private SearchAppListManager searchAppManager = null;
    
    /** アプリ情報 */
    private ApplicationInfo mAppInfo = null;
    
    /** カテゴリーID */
    protected String categoryId = null;

    /** カテゴリー名 */
    protected String categoryName = null;

    /**
     * Search term from the Intent; init throws when it is missing or empty, so it is non-empty
     * once init returns.
     */
    private String keyword = null;
    /**
     * Inflow route handed to the detail screen and to downloads; it falls back to
     * R.string.referer_id_search when the extra is missing or empty.
     */
    private String referer = null;

    /** ダウンロードポップアップを管理しているリスト */
    private final Set<DownloadUtil> mDlUtils = new HashSet<DownloadUtil>();

    // ▽ Implements ===============================================================

    @Override
    public void onSettingSavingBundle(Bundle outState) {
        // Passes saving on to the base class; this screen adds nothing of its own to the bundle.
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onReturningSavedBundle(Bundle savedBundle) {
        super.onReturningSavedBundle(savedBundle);
    }

    /**
     * {@inheritDoc}
     * <p>
     * オーバーライド
     */
    @Override
    protected void onCreateSafety(Bundle savedInstanceState) throws AppException {
        KLog.funcIn(TAG, "onCreate");
        setContentView(R.layout.search_application_list);

        // スマートフォン以外の端末では、起動できないようにする
        if (!KCheckUtil.isSmartPhone(this)) {
            // Returning here skips init and the first query, so searchAppManager stays null on
            // this path.
            finish();
            return;
        }

        // 画面モードを設定する
        setScreenMode(SCREEN_MODE_MAIN_CONTENTS);
        init();
        // The first load uses the same parameters as choosing sort position 0.
        getApplicationList(0);
        // The click guard is created only after the first request is issued; the download and
        // event listeners all depend on it.
        this.rcv = new RepeatedlyClickValidator(true);
        KLog.funcOut(TAG, "onCreate");
    }
    
    @Override
    public void onConfigurationChanged(Configuration config) {
        // The sort listener is registered again after a configuration change, as it is on every
        // resume.
        super.onConfigurationChanged(config);
        // その都度取得し直す
        setOnSortSelectListener(this);
    }

    /**
     * 初期化処理
     */
    private void init() throws CriticalException {
        final Intent intent = getIntent();

        // 検索キーワード取得
        this.keyword = intent.getStringExtra(ID_KEYWORD);
        if (TextUtils.isEmpty(this.keyword)) {
            // A screen with no keyword cannot run a search, so the exception propagates out of
            // onCreateSafety.
            throw new CriticalException();
        }
        // 検索流入経路
        referer = intent.getStringExtra(ID_QSB);
        if (TextUtils.isEmpty(referer)) {
            // Default inflow route for a search started without an explicit source.
            referer = getString(R.string.referer_id_search);
        }
        
        // ヘッダ表示
        setHeader(getInitialHeaderType());
        // 検索バーの表示
        final EditText txt = (EditText) findViewById(R.id.search_result_bar_textbox);
        // Pre-fills the search bar with the current keyword.
        txt.setText(keyword);

        resetSortCondition();

        // 並び替え選択肢のリスト作成
        final ArrayAdapter<CharSequence> listAdapter = new ArrayAdapter<CharSequence>(this,
                R.layout.custom_spinner_item, android.R.id.text1);
        listAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
        // 並び替え選択肢を文字列配列から取得
        final String[] sortList = getResources().getStringArray(R.array.applist_sort);
        // 選択肢を追加する
        for (String str : sortList) {
            // Options are added in the order of the applist_sort array, so a selected position
            // matches the cases in getApplicationList.
            listAdapter.add(str);
        }

        // リストに表示しているアプリの検索結果を管理するオブジェクトを生成
        searchAppManager = new SearchAppListManager(this, logicManager,
                R.id.paid_app_list, R.string.net_search);
        searchAppManager.setOnItemClickListener(mItemClickListener);
        // The keyword and BU flag are set once here; sort, order and page are added on each query
        // by getApplicationList.
        searchAppManager.putOptionParameter("KEY_LOGIC_KEYWORD", keyword);
        searchAppManager.putOptionParameter("KEY_LOGIC_BU_FLG", DataManager.getInstance().getBuFlag());
        // Download-button presses on list rows go to mDownloadButtonListener below.
        searchAppManager.setDownloadButtonClickListener(mDownloadButtonListener);
    }

    @Override
    protected void onRestartSafety() {
        KLog.funcIn(TAG, "onRestartSafety");
        KLog.funcOut(TAG, "onRestartSafety");
    }

    @Override
    protected void onResumeSafety() throws AppException {
        super.onResumeSafety();
        checkActionBarSortHintVisibilityForSearch();
        // Both sort-hint checks run on resume and again on pause.
        checkActionBarSortHintVisibility();
        // その都度取得し直す
        setOnSortSelectListener(this);

        final ApkInstallManager mgr = ApkInstallManager.getInstance();
        // While bound, install and download events reach installEventListener and refresh the
        // list; onStopSafety unbinds.
        mgr.bind(installEventListener);

        // Brings row buttons up to date with installs or downloads that happened while the screen
        // was away.
        refreshList();
        
        for (DownloadUtil du : mDlUtils) {
            if (du != null) {
                // Hands this activity back as the handler to downloads that onPauseSafety
                // detached.
                du.mDownloadHandler = this;
            }
        }
    }

    @Override
    protected void onPauseSafety() throws AppException {
        super.onPauseSafety();
        if (mAppInfo != null) {
            // Releases the click guard for the last pressed app so its button works again after
            // the user returns.
            rcv.removeAppId(mAppInfo.getApplicationId());
        }
        checkActionBarSortHintVisibilityForSearch();
        checkActionBarSortHintVisibility();
        
        for (DownloadUtil du : mDlUtils) {
            if (du != null) {
                // Detaching the handler and listener stops a paused screen from receiving download
                // callbacks.
                du.mDownloadHandler = null;
                du.mEventListener = null;
            }
        }
    }

    @Override
    protected void onStopSafety() {
        KLog.funcIn(TAG, "onStopSafety");
        ApkInstallManager.getInstance().unbind();
        KLog.funcOut(TAG, "onStopSafety");
    }

    @Override
    protected void onDestroySafety() {
        KLog.funcIn(TAG, "onDestroy");
        for (DownloadUtil du : mDlUtils) {
            if (du != null) {
                du.mDownloadHandler = null;
                du.mEventListener = null;
                // Each remaining download is detached and cleaned before the set is emptied.
                du.clean();
            }
        }
        mDlUtils.clear();
        KLog.funcOut(TAG, "onDestroy");
    }

    
    /**
     * アプリ一覧を取得します
     * 
     * @param orderCond 並び替え条件(並び替え選択肢の位置)
     */
    private void getApplicationList(int orderCond) {
        // Builds the per-query parameters from the sort position. Example: position 0 gives sort
        // "-99" and order from R.string.order_desc; position 1 gives sort from sort_value_new_app
        // with the same order; any other position keeps "0" and "0".
        Map<String, String> map = new HashMap<String,String>();
        String sort = "0";
        String order = "0";
        switch(orderCond){
            case 0:
                sort = "-99";
                // Parsing the resource and converting it back makes the value a plain decimal (for
                // example "01" becomes "1"); a non-numeric resource throws NumberFormatException.
                order = Integer.valueOf(getResources().getString(R.string.order_desc)).toString();
                break;
            case 1:
                sort = Integer.valueOf(getResources().getString(R.string.sort_value_new_app)).toString();
                order = Integer.valueOf(getResources().getString(R.string.order_desc)).toString();
                break;
            default:
                break;
        }
        
        map.put("KEY_LOGIC_SORT", sort);
        map.put("KEY_LOGIC_ORDER", order);
        // The page is always "1", so each query starts from the first page of results.
        map.put("KEY_LOGIC_PAGE", "1");
        
        for (String key : map.keySet()) {
            // Each entry is handed to the manager next to the keyword and BU flag set in init.
            searchAppManager.putOptionParameter(key, map.get(key));
        }
        
        // Starts the request using the parameters now held by the manager.
        searchAppManager.updateList();
    }

    @Override
    public void OnSortSelectedItem(int position) {
        // 二重押下を防ぐため、データ取得中の場合は何もせずに終了する
        if (searchAppManager.isUpdateRunning()) {
            return;
        }
        // Clearing first keeps rows from the previous order from mixing with the new results.
        searchAppManager.clear();
        getApplicationList(position);
    }

    /**
     * アプリのリストをインストールやダウンロードの状況に合わせて更新
     */
    private void refreshList() {
        KLog.d(TAG, "BUTTON REFRESH ---- refreshList()");
        // Null when onCreateSafety returned early on a non-smartphone device.
        if (searchAppManager != null) {
            searchAppManager.refresh();
        }
    }

    /**
     * アプリ一覧の項目選択時のリスナ。
     */
    private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // 画面が終了中の場合、処理しない
            if (isFinishing()) {
                // Taps that arrive while the screen is closing are ignored.
                return;
            }

            // 検索結果からの詳細画面への流入経路として上書き
            if(TextUtils.isEmpty(referer)){
                referer = getString(R.string.referer_id_search);
            }

            ApplicationListAdapter adapter = (ApplicationListAdapter)parent.getAdapter();
            // Rows default to a single app; only a merged search adapter is asked which
            // sub-adapter owns the position and what its provide target is.
            String provideTarget = SINGLE_APP;
            if (adapter instanceof SearchMargeAdapter) {
                // 検索結果のアダプタの場合は配信タイプを参照
                SearchMargeAdapter margeAdapter = (SearchMargeAdapter)adapter;
                SearchApplicationListAdapter searchAdapter = (SearchApplicationListAdapter)margeAdapter.getAdapter(position);
                provideTarget = searchAdapter.getProvideTarget();
            }

            ApplicationInfo appInfo = adapter.getItem(position);

            // 配信タイプに応じて詳細を表示する
            String bundleFlg = (BU_APP.equals(provideTarget)) ? BU_APP : SINGLE_APP;
            if(bundleFlg.equals(SINGLE_APP)){
                DataManager.getInstance().setDetailType("bu");
            } else {
                DataManager.getInstance().setDetailType("general");
            }
            // Opens the detail screen with the app id, the inflow route and the resolved flag.
            showAppDetail(appInfo.getApplicationId(), referer, bundleFlg);
        }

    };

    // ダウンロードボタン押下リスナー
    private DownloadButtonListener mDownloadButtonListener = new DownloadButtonListener() {

        @Override
        public void onClickDownloadButton(ApplicationInfo appInfo, int position, String target) {
            // Marks the start of the download-from-search process in the log.
            KLog.beginProcess("アプリ検索結果からのダウンロード", null);

            // rcv decides from the app id whether this press is ignored; when it is, nothing else
            // runs.
            if (rcv.isInPossiblePressAppButton(appInfo.getApplicationId())) {
                return;
            }

            // インストーラが無効ならダイアログを表示する
            if (!ApkInstallManager.getInstance().isInstallerEnabled()) {
                // With the installer disabled, a dialog is shown and the guard is released so the
                // button is not left blocked.
                DownloadUtil.showInstallerDisabledDialogAndFinish(ActivitySearch.this);
                rcv.removeAppId(appInfo.getApplicationId());
                return;
            }

            // ダウンロードするアプリ情報を保持しておく
            mAppInfo = appInfo;

            // アップデート可能かを確認
            int ret = InstallUtil.checkUpdateAvailable(appInfo.getPackageName(), 
                    ActivitySearch.this, true, true, null);
            // Only result 1 from the update check goes on; any other value releases the guard and
            // stops.
            if (ret != 1) {
                rcv.removeAppId(appInfo.getApplicationId());
                return;
            }

            DownloadUtil dl = new DownloadUtil(
                    ActivitySearch.this, deviceInfoWrapper, logicManager, 
                    marketAuthManager, dialogManager, ActivitySearch.this);
            try {
                // Install is tried first, then launch, and a download starts only when neither
                // ran.
                if (dl.installApp(mAppInfo)) {
                    // インストールを実行した場合は終了
                    return;
                }
                if (dl.bootApp(mAppInfo)) {
                    // 起動を実行した場合は終了
                    return;
                }
                // The listener is attached and the util added to mDlUtils before the download
                // starts, so its events and key handling reach this screen.
                dl.mEventListener = mDlUtilEventListener;
                mDlUtils.add(dl);
                dl.verifyAndStartDownload(appInfo, appInfo.getAppType(), referer);
            } catch (InstallerDisabledException e) {
                // 検証直前にインストーラが無効になっていた場合
                DownloadUtil.showInstallerDisabledDialogAndFinish(ActivitySearch.this);
                // Covers the installer being disabled between the first check and verification.
                rcv.removeAppId(appInfo.getApplicationId());
            }
        }
    };

    // ▲ Implements ===============================================================
    private RepeatedlyClickValidator rcv;

    /**
     * 
     * インストール状態のイベントリスナ
     * 
     */
    private ApkInstallManager.EventListener installEventListener = new ApkInstallManager.EventListener() {

        /**
         * バインド状態になったことを通知する
         */
        @Override
        public void onConnected(final String packageName, final String appName) {
            KLog.d(TAG, "BUTTON REFRESH ---- onConnected() : " + appName + "/" + packageName);
            // Every install-service event below refreshes the list so row buttons match the
            // current state.
            refreshList();
        }

        /**
         * ダウンロードが完了したことを通知する
         */
        @Override
        public void onDownloaded(final String packageName, final String appName, final File file) {
            KLog.d(TAG, "BUTTON REFRESH ---- onDownloaded() : " + appName + "/" + packageName);
            // Marks the last pressed app as downloaded and releases its click guard.
            if (mAppInfo != null) {
                mAppInfo.setDownloadFlag("1");
                rcv.removeAppId(mAppInfo.getApplicationId());
            }
            refreshList();
        }

        /**
         * エラー画面を表示するための情報を通知する
         */
        @Override
        public void onError(final String packageName, final String appName, final int errorCode,
                final String errorMessage) {
            KLog.d(TAG, "BUTTON REFRESH ---- onError() : " + appName + "/" + packageName + "[" + errorCode + ":" + errorMessage + "]");
            refreshList();
            if (mAppInfo != null) {
                rcv.removeAppId(mAppInfo.getApplicationId());
            }
            // An error ends that package's download, so its DownloadUtil is dropped from the set.
            removeDownloadUtil(packageName);
        }

        /**
         * 処理が終了したことを通知する
         */
        @Override
        public void onFinish(final String packageName, final String appName, boolean notified) {
            KLog.d(TAG, "BUTTON REFRESH ---- onFinish() : " + appName + "/" + packageName);
            refreshList();
            // A finished package no longer needs its DownloadUtil.
            removeDownloadUtil(packageName);
        }

        /**
         * インストールが完了したことを通知する
         */
        @Override
        public void onInstalled(final String packageName, final String appName) {
            KLog.d(TAG, "BUTTON REFRESH ---- onInstalled() : " + appName + "/" + packageName);
            // A package with silent-update data had already been downloaded in the background, so
            // its row flag is changed before refreshing.
            if (ApkInstallManager.getInstance().getSilentApkData(packageName) != null) {
                // サイレントアップデートでダウンロードが完了しているアプリがインストールされた場合
                // そのアプリのダウンロードフラグを変更する
                searchAppManager.changeSilentAppDlFlg(packageName);
            }
            refreshList();
        }

        /**
         * ダウンロードの進捗状況を通知する
         */
        @Override
        public void onProgress(final String packageName, final String appName, final int downloadSize,
                final int totalSize) {
            // Refreshes on every progress report, so rows show the current download size.
            refreshList();
        }

        /**
         * ダウンロードがキャンセルされたことを通知する
         */
        @Override
        public void onCanceled(final String packageName, final String appName) {
            KLog.d(TAG, "BUTTON REFRESH ---- onCanceled() : " + appName + "/" + packageName);
            refreshList();
            if (mAppInfo != null) {
                rcv.removeAppId(mAppInfo.getApplicationId());
            }
            // A cancelled download is removed the same way as a failed one.
            removeDownloadUtil(packageName);
        }

        /**
         * ダウンロードのみかどうかを返す
         */
        @Override
        public boolean isDlOnly() {
            // This screen installs after downloading rather than only downloading.
            return false;
        }
        @Override
        public void onUninstalled(final String packageName, final String appName) {
            KLog.d(TAG, "BUTTON REFRESH ---- onUninstalled() : " + appName + "/" + packageName);
            // An uninstall changes the row's button, so the list is refreshed.
            refreshList();
        }

        @Override
        public void onPreInstall(final String packageName, final String appName) {
            KLog.d(TAG, "BUTTON REFRESH ---- onPreinstall() : " + appName + "/" + packageName);
            refreshList();
        }
    };

    // ダウンロード処理のイベントリスナ
    private DownloadUtil.EventListener mDlUtilEventListener = new DownloadUtil.EventListener() {
        // ダウンロード完了
        @Override
        public void downloadSuccess() {
        }
        // ダウンロードエラー
        @Override
        public void downloadError() {
            // mAppInfo is set before any DownloadUtil is created, so it refers to the app of the
            // latest press.
            rcv.removeAppId(mAppInfo.getApplicationId());
        }

        // ダウンロードキャンセル
        @Override
        public void downloadCancel() {
            // Cancelling releases the guard so the same app can be pressed again.
            rcv.removeAppId(mAppInfo.getApplicationId());
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 二段階認証表示中は戻るキーの処理をスキップする
        if (keyCode == KeyEvent.KEYCODE_BACK && DataManager.getInstance().isTwoStepCertificationVisible()) {
            KLog.d("二段階認証", "二段階認証表示中のため、親画面の戻るキー押下処理をスキップします。");
            // Back is consumed while two-step authentication is shown, so this screen does not
            // close under it.
            return true;
        }
        for (DownloadUtil dlUtil : mDlUtils) {
            if (dlUtil != null) {
                // The first download that handles the key consumes it; otherwise the base class
                // handles it.
                if (dlUtil.onKeyDown(event)) {
                    return true;
                }
            }
        }
        // No download handled the key, so the base class handles it.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * パッケージ名に対応したDownloadUtilを削除する.
     * @param packageName パッケージ名
     */
    private void removeDownloadUtil(final String packageName) {
        // An empty package name cannot match any download, so nothing is removed.
        if (TextUtils.isEmpty(packageName)) {
            return;
        }

        // 渡ってきたパッケージ名に対応したDownloadUtilを探す
        DownloadUtil target = null;
        for (DownloadUtil dlUtil : mDlUtils) {
            if (dlUtil != null) {
                String targetId = dlUtil.getAppPackageName();
                if (packageName.equals(targetId)) {
                    // 一致したら保持して抜ける
                    target = dlUtil;
                    // Only the first match is removed; HashSet iteration order is unspecified, so
                    // if two utils share a package, which one goes is not fixed.
                    break;
                }
            }
        }

        // Removal only drops the reference; clean is called only in onDestroySafety.
        if (target != null) {
            // Setから削除する
            mDlUtils.remove(target);
        }
    }

    @Override
    public HEADER_TYPE getInitialHeaderType() {
        // The header type init shows for this screen.
        return HEADER_TYPE.HEADER_SEARCH_RESULT;
    }


    @Override
    protected int getHeaderVisibility() {
        // The header stays visible on this screen.
        return View.VISIBLE;
    }

    @Override
    protected int getTabVisibility() {
        // The tab bar stays visible on this screen.
        return View.VISIBLE;
    }


    /**
     * An empty selection needs no action here.
     */
    public void onNothingSelected(AdapterView<?> parent) {
    }

}
