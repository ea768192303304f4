/*
 * Drives a paged application grid: it requests pages of application data through the LogicManager,
 * appends them to an ApplicationListAdapterTablet and switches between main, loading and error
 * views. updateList starts again from page 1, while nextPage asks for mCurrentPage; the grid's
 * auto-reload or a tap on the load-more cell fires nextPage, and each successful load advances
 * mCurrentPage. Every request copies its parameters into a fresh map stored in
 * mLastConnectParameter, and GetAppListCallback compares its own map by reference so that replies
 * to superseded requests are dropped. mRunning keeps nextPage from overlapping a request. After
 * list data lands, each item without an icon is queued as a separate image request.
 */
package com.lanretix.market.ui;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TimingLogger;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

import com.lanretix.market.R;
import com.lanretix.market.activity.ActivitySearchTablet;
import com.lanretix.market.data.ApplicationInfo;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.logic.LogicCallback;
import com.lanretix.market.logic.LogicManager;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.logic.LogicType;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.KPackageManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 
 * ギャラリー用AppListManager
 * 
 *
 */
public class AppListManagerTablet {

    /**
     * Values accepted as the constructor's appType argument.
     */
    public static final int APP_TYPE_NULL = 0;
    public static final int APP_TYPE_PAID = 1;
    public static final int APP_TYPE_FREE = 2;

    /**
     * Page size base; getConnectionParameter sends twice this, 30, as the num parameter.
     */
    private static int APPS_PER_PAGE = 15;

    /**
     * Passed with 2 to the grid's auto-reload registration, whose listener calls nextPage.
     */
    private static final int LOAD_BEHIND_INDEX = 10;

    /**
     * Keys of the request parameter map; provide_target is never put here and reaches a request
     * only through option parameters.
     */
    private static final String PARAM_URL = "url";
    private static final String PARAM_PAGE = "page";
    private static final String PARAM_NUM = "num";
    private static final String PARAM_APPLICATION_INFO = "appInfo";
    private static final String PARAM_PROVIDE_TARGET = "provide_target";

    /**
     * Codes for switchView; mCurrentVisibleView starts at 0, so the constructor shows the main
     * view first.
     */
    protected final int VIEW_TYPE_MAIN = 0;
    protected final int VIEW_TYPE_LOADING = 1;
    protected final int VIEW_TYPE_ERROR = 2;

    private Activity mActivity = null;
    private LogicManager mLogicManager = null;

    private View mRoot = null;
    private AutoReloadGridView mList = null;
    ApplicationListAdapterTablet mAdapter = null;

    private int mId = 0;
    private EventListener mListener = null;

    /**
     * Copy of the parameters of the most recent list request. Its identity, not its content, marks
     * which GetAppListCallback is current, and each new request replaces it with a new map.
     */
    private Map<String, Object> mLastConnectParameter = null;

    private View mMainView = null;
    private View mErrorView = null;
    private View mLoadingView = null;
    private int mCurrentVisibleView = 0;

    private int mAppType = APP_TYPE_NULL;
    private String mUrl = null;

    /**
     * Next page to request. It stays 1 until the first page arrives and is incremented after each
     * successful load; while it is 1 the callback clears the adapter before adding.
     */
    private int mCurrentPage = 1;

    /**
     * True from sending a list request until the current callback ends or is cancelled; nextPage
     * does nothing while it is set.
     */
    private boolean mRunning = false;

    private OnItemClickListener mItemClickListener = null;

    /**
     * Extra request parameters merged into every request by getConnectionParameter; entries with
     * null values are left out.
     */
    private final HashMap<String, Object> mOptionParameter = new HashMap<String, Object>();
    
    private boolean mIsOther = false;
    
    /**
     * Timer started by updateList, then ended and cleared when the main view is shown.
     */
    private TimingLogger mTimingLogger = null;
    
    /**
     * Receives the manager's id after a page loads or a list request is cancelled.
     */
    public interface EventListener {
        public void onLoaded(int id);

        public void onError(int id);
    }

    public void setIsOther(boolean isOther) {
        mIsOther = isOther;
    }
    /**
     * @param activity
     *            親アクティビティ
     * @param rootViewId
     *            ルートビューのID
     * @param urlResourcesID
     *            置換リソースID
     * @param appType
     *            アプリの種別
     */
    public AppListManagerTablet(Activity activity, LogicManager logicManager,
            int rootViewId, int urlResourcesID, int appType) {
            // -1 selects the default grid R.id.applisttable_body.
            this(activity, logicManager, rootViewId, urlResourcesID, appType,
                    -1, false);
    }

    /**
     * @param activity
     *            親アクティビティ
     * @param rootViewId
     *            ルートビューのID
     * @param urlResourcesID
     *            置換リソースID
     * @param appType
     *            アプリの種別
     */
    public AppListManagerTablet(Activity activity, LogicManager logicManager,
            int rootViewId, int urlResourcesID, int appType, int tableListID) {
            this(activity, logicManager, rootViewId, urlResourcesID, appType,
                    tableListID, false);
    }

    /**
     * @param activity
     *            親アクティビティ
     * @param rootViewId
     *            ルートビューのID
     * @param urlResourcesID
     *            置換リソースID
     * @param appType
     *            アプリの種別
     */
    public AppListManagerTablet(Activity activity, LogicManager logicManager,
            int rootViewId, int urlResourcesID, int appType, int tableListID,
            boolean isInMine) {
        super();

        mActivity = activity;
        mAdapter = new ApplicationListAdapterTablet(mActivity, isInMine);
        mLogicManager = logicManager;
        // The request URL is the base URL string followed by the string of urlResourcesID, fixed
        // for this manager's life.
        mUrl = mActivity.getString(R.string.net_baseurl)
                + mActivity.getString(urlResourcesID);
        mAppType = appType;

        mRoot = mActivity.findViewById(rootViewId);

        // ListViewを取得して設定
        mList = (AutoReloadGridView) mRoot
                .findViewById((tableListID == -1) ? R.id.applisttable_body
                        : tableListID);
        // フォーカスが設定されたらカラーを変える
        mList.setSelector(R.drawable.list_selector);
        // リストにAdapterを指定
        mList.setAdapter(mAdapter);

        // 自動更新リスナを設定
        mList.setOnAutoReloadListener(new AutoReloadGridView.AutoReloadListener() {

            // nextPage itself ignores the call while a request runs or no load-more cell is shown.
            @Override
            public void onAutoReload(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
                nextPage();
            }

        }, LOAD_BEHIND_INDEX, 2);

        // リスナを設定
        mList.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {

                // RELOAD部分が押下された場合での処理(本来選択が利かないように配慮)
                if (mAdapter.getLoadMoreViewIndex() == position) {
                    // The load-more cell is handled here and never reaches the external listener.
                    nextPage();
                    return;
                }

                // 外部リスナが存在すれば
                if (mItemClickListener != null) {
                    mItemClickListener.onItemClick(parent, view, position, id);
                }
            }

        });

        // もしアイテムが空だったら表示するものを設定
        mList.setEmptyView(mRoot.findViewById(R.id.empty));

        // ビューを取得
        mMainView = mRoot.findViewById(R.id.main);
        mErrorView = mRoot.findViewById(R.id.error);
        mLoadingView = mRoot.findViewById(R.id.loading);

        // 初期表示
        switchView(mCurrentVisibleView);
    }

    /**
     * アプリケーションリストの更新（リストを最新にする 1Page目の取得）
     */
    public void updateList() {
        // Starts the timer that switchView(VIEW_TYPE_MAIN) ends once the first page shows.
        mTimingLogger = KLog.startSimpleSubstanceTimingLogger("アプリ情報取得");
        LogicParameter parameter = getConnectionParameter(1);
        // Adapter settings are applied even when the request below is skipped as a duplicate.
        mAdapter.setProvideTarget((String) parameter.get(PARAM_PROVIDE_TARGET));
        mAdapter.setIsOther(mIsOther);

        // ロジックが同じなら処理を行わない
        if (mRunning && isSameParameter(parameter)) {
            // A running request with equal parameters is left to finish. One with different
            // parameters is superseded below, and its reply is ignored because
            // mLastConnectParameter changes.
            return;
        }

        mRunning = true;
        // Resetting to 1 makes the callback clear the adapter before adding the new rows.
        mCurrentPage = 1;

        // A new map every time, so an older GetAppListCallback holding the previous map fails the
        // reference check.
        mLastConnectParameter = new HashMap<String, Object>();
        Set<String> keys = parameter.keySet();
        for (String key : keys) {
            mLastConnectParameter.put(key, parameter.get(key));
        }

        // Search activities use APP_SEARCH, whose reply keys differ; all other activities use
        // GET_GENERAL_APP_LIST.
        if (mActivity instanceof ActivitySearchTablet) {
            mLogicManager.interruptStart(LogicType.APP_SEARCH,
                    new GetAppListCallback(mLastConnectParameter), parameter);
        } else {
            mLogicManager.interruptStart(LogicType.GET_GENERAL_APP_LIST,
                    new GetAppListCallback(mLastConnectParameter), parameter);
            KLog.putSimpleSubstanceTimingLogger(mTimingLogger, "GetAppList呼出し");
        }

        // ビュー表示を変更
        switchView(VIEW_TYPE_LOADING);
    }

    /**
     * アプリケーションリストの次ページ取得
     */
    public void nextPage() {
        // Only one request at a time; unlike updateList, this never interrupts a running request.
        if (mRunning == true) {
            return;
        }

        // アプリがmMaxCount以上登録されている場合は何もしない
        if (!mAdapter.isVisibleLoadMore()) {
            // No load-more cell means there is nothing more to fetch.
            return;
        }

        mRunning = true;

        // mCurrentPage already points past the last loaded page: after page 1 arrives it is 2, so
        // this asks for page 2.
        LogicParameter parameter = getConnectionParameter(mCurrentPage);
        // Marked silent, unlike the first-page request from updateList.
        parameter.isSilentMode = true;

        mLastConnectParameter = new HashMap<String, Object>();
        Set<String> keys = parameter.keySet();
        for (String key : keys) {
            mLastConnectParameter.put(key, parameter.get(key));
        }
        if (mActivity instanceof ActivitySearchTablet) {
            mLogicManager.interruptStart(LogicType.APP_SEARCH,
                    new GetAppListCallback(mLastConnectParameter), parameter);
        } else {
            mLogicManager.interruptStart(LogicType.GET_GENERAL_APP_LIST,
                    new GetAppListCallback(mLastConnectParameter), parameter);
        }
        // The load-more cell shows its loading state until the callback sets it back to normal.
        mAdapter.setMode(R.id.loadmore_loading);
    }

    /**
     * アプリケーションアイコンの非同期ダウンロードを開始
     */
    public void getApplicationIcons() {
        // Queues one GET_IMAGE request for each item that has no icon yet but has an icon URL,
        // then starts the queue once. Items that already hold an icon are skipped, so a call after
        // each page only fetches icons still missing.
        for (int i = 0; i < mAdapter.getArrayCount(); i++) {
            ApplicationInfo info = mAdapter.getItem(i);
            Drawable icon = info.getIcon();
            String url = info.getIcon_url();

            if ((icon == null) && (!TextUtils.isEmpty(url))) {
                LogicParameter parameter = new LogicParameter();
                parameter.put(PARAM_URL, url);
                parameter.put(PARAM_APPLICATION_INFO, info);
                parameter.isSilentMode = true;
                mLogicManager.setQueue(LogicType.GET_IMAGE, mIconCallback,
                        parameter);
            }
        }
        mLogicManager.startQueue();
    }

    /**
     * The reply carries back the ApplicationInfo sent in the request, so the drawable is attached
     * to that item directly rather than by list position.
     */
    private LogicCallback mIconCallback = new LogicCallback() {

        @Override
        public void taskEndCallback(LogicType logictype, LogicParameter result)
                throws AppException {
            Drawable drawable = (Drawable) result.get("drawable");
            ApplicationInfo info = (ApplicationInfo) result
                    .get(PARAM_APPLICATION_INFO);
            info.setIcon(drawable);
            mAdapter.notifyDataSetChanged();
        }

        @Override
        public void taskCancelCallback(LogicType logicType,
                LogicParameter result) {
            // On cancel only startQueue runs again; the item keeps a null icon, so the next
            // getApplicationIcons call queues it once more.
            mLogicManager.startQueue();
        }
    };

    /**
     * アイテムクリックリスナを設定
     * 
     * @param listener
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        mItemClickListener = listener;
    }
    
    /**
     * ダウンロードボタンのリスナを設定
     * 
     * @param listener
     */
    public void setDownloadButtonClickListener(DownloadButtonListener listener){
        // Assigns the adapter's field directly.
        if(mAdapter!=null){
            mAdapter.mDownloadButtonListener = listener;
        }
    }

    /**
     * 表示するビューを切替
     * 
     * @param type
     *            表示ビュータイプ
     */
    public void switchView(int type) {
        // Exactly one of the three views ends up visible. An unknown type returns without touching
        // any view or mCurrentVisibleView.
        int mainVisibility = View.VISIBLE;
        int errorVisibility = View.GONE;
        int loadingVisibility = View.GONE;

        switch (type) {
        case VIEW_TYPE_MAIN:
            mainVisibility = View.VISIBLE;
            // Showing the main view ends and clears the timer started by updateList.
            KLog.putSimpleSubstanceTimingLogger(mTimingLogger, "画面表示");
            KLog.endSimpleSubstanceTimingLogger(mTimingLogger);
            mTimingLogger = null;
            break;
        case VIEW_TYPE_ERROR:
            mainVisibility = View.GONE;
            errorVisibility = View.VISIBLE;
            break;
        case VIEW_TYPE_LOADING:
            mainVisibility = View.GONE;
            loadingVisibility = View.VISIBLE;
            break;
        default:
            return;
        }

        mMainView.setVisibility(mainVisibility);
        mErrorView.setVisibility(errorVisibility);
        mLoadingView.setVisibility(loadingVisibility);

        mCurrentVisibleView = type;
    }

    /**
     * アプリケーションリスト情報取得時のコールバック
     * 
     *
     */
    private class GetAppListCallback implements LogicCallback {

        /**
         * The map this callback's request was sent with, compared by reference with
         * mLastConnectParameter.
         */
        private Map<String, Object> mConnectParameter = null;

        /**
         * コンストラクタ コネクションパラメータを記録
         * 
         * @param parameter
         *            接続時のパラメータ
         */
        public GetAppListCallback(Map<String, Object> parameter) {
            mConnectParameter = parameter;
        }

        @Override
        public void taskEndCallback(LogicType type, LogicParameter result)
                throws AppException {
            // 時間計測
            KLog.putSimpleSubstanceTimingLogger(mTimingLogger,
                    "GetAppList呼出し完了通知");
            // 最後のパラメータと一致しないものは何もしない
            if (mLastConnectParameter != mConnectParameter) {
                // Reply to a superseded request: mRunning and the adapter stay as the newer
                // request left them.
                return;
            }

            // Cleared before the field checks, so even a reply missing data lets the next request
            // run.
            mRunning = false;
            mAdapter.setMode(R.id.loadmore_normal);

            List<ApplicationInfo> applicationList = null;

            String page = null;
            String total = null;

            // Search replies use KEY_LOGIC_* keys; every other type uses page, total and
            // application_list.
            switch (type) {
            case APP_SEARCH:
                page = (String) result.get("KEY_LOGIC_PAGE");
                total = (String) result.get("KEY_LOGIC_TOTAL");
                applicationList = (List<ApplicationInfo>) result
                        .get("KEY_LOGIC_APPLICATION");
                break;
            default:
                // 一覧のページ位置、全件数、アプリケーション情報のリストを取得
                page = (String) result.get(PARAM_PAGE);
                total = (String) result.get("total");
                applicationList = (List<ApplicationInfo>) result
                        .get("application_list");
                break;
            }

            // A reply lacking any of the three values is dropped and the current view is left as
            // it is. total must be a decimal integer string, or Integer.parseInt throws
            // NumberFormatException.
            if ((page == null) || (total == null)
                    || (applicationList == null)) {
                return;
            }

            // TODO:ギャラリーの最大数どうするか
            int maxCount = Integer.parseInt(total);

            // 最大数を変更
            mAdapter.setMaxCount(maxCount);

            // 取得１回目？
            if (mCurrentPage == 1) {
                // Only the first page replaces the contents; later pages append. Example: page 1
                // with 30 rows leaves 30 items, and page 2 with 30 more makes 60.
                mAdapter.clear();
            }

            // Change notification is off while adding, so the grid is notified once for the whole
            // batch.
            mAdapter.setNotifyOnChange(false);

            // アイテムを追加
            for (int i = 0; i < applicationList.size(); i++) {
                mAdapter.add(applicationList.get(i));
            }

            // notifyDataSetChanged
            mAdapter.setNotifyOnChange(true);
            mAdapter.notifyDataSetChanged();

            // アイコンを取得
            getApplicationIcons();

            // ページ追加
            mCurrentPage++;

            // 表示するビューを変更
            switchView(VIEW_TYPE_MAIN);

            // リスナが設定されているならイベント通知する
            if (mListener != null) {
                mListener.onLoaded(getId());
            }
        }

        @Override
        public void taskCancelCallback(LogicType logicType,
                LogicParameter result) {
            // 最後のパラメータと一致しないものは何もしない
            if (mLastConnectParameter != mConnectParameter) {
                return;
            }

            // Only the current request's cancellation resets the running state.
            mRunning = false;
            mAdapter.setMode(R.id.loadmore_normal);

            // A failed first page shows the error view. A failed later page keeps the loaded rows
            // and returns the load-more cell to normal, so it can be tapped again.
            if (mCurrentPage == 1) {
                // 取得失敗
                switchView(VIEW_TYPE_ERROR);
            }

            // リスナが設定されているならイベント通知する
            if (mListener != null) {
                mListener.onError(getId());
            }
        }
    }

    /**
     * 接続時のパラメータを作成する
     * 
     * @param page
     *            接続するページ
     * @return 接続時のパラメータ
     */
    private LogicParameter getConnectionParameter(int page) {
        // page and num are sent as strings.
        LogicParameter parameter = new LogicParameter();

        parameter.put(PARAM_URL, mUrl);
        parameter.put(PARAM_PAGE, String.valueOf(page));
        parameter.put(PARAM_NUM, String.valueOf(APPS_PER_PAGE * 2));

        if (mOptionParameter.size() > 0) {
            Set<String> keys = mOptionParameter.keySet();
            Object value;
            for (String key : keys) {
                value = mOptionParameter.get(key);
                if (value != null) {
                    // Options are put after the base keys, so an option named url, page or num
                    // replaces that value.
                    parameter.put(key, value);
                }
            }
        }

        return parameter;
    }

    /**
     * 接続するのに同じパラメータでつなごうとしているかを判定
     * 
     * @param otherParameter
     *            接続時パラメータ
     * @return 接続状態
     */
    private boolean isSameParameter(LogicParameter otherParameter) {
        // The maps are equal only when both have the same key set and every value is equal by
        // equals; with no previous request the result is always false.
        if ((mLastConnectParameter == null) || (otherParameter == null)) {
            return false;
        }

        Set<String> keys = otherParameter.keySet();

        if (!keys.equals(mLastConnectParameter.keySet())) {
            return false;
        }

        for (String key : keys) {
            if (!mLastConnectParameter.get(key).equals(
                    otherParameter.get(key))) {
                return false;
            }
        }

        return true;
    }

    /**
     * オプションパラメータを設定
     * 
     * @param key
     *            オプションパラメータのキー
     * @param value
     *            オプションパラメータの値
     */
    public void putOptionParameter(String key, Object value) {
        // Takes effect from the next request built by getConnectionParameter; a null value leaves
        // the key out of requests.
        mOptionParameter.put(key, value);
    }

    /**
     * オプションパラメータを取得
     * 
     * @param key
     *            オプションパラメータのキー
     * @return オプションパラメータ
     */
    public Object getOptionParameter(String key) {
        return mOptionParameter.get(key);
    }

    /**
     * オプションパラメータを削除
     * 
     * @param key
     *            オプションパラメータのキー
     */
    public void removeOptionParameter(String key) {
        mOptionParameter.remove(key);
    }

    /**
     * オプションパラメータを空にします。
     */
    public void clearOptionParameter() {
        mOptionParameter.clear();
    }

    /**
     * リスト更新
     */
    public void refresh() {
        mAdapter.updateLocalVersion();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * サイレントDL中アプリのステータス更新
     * 
     * @param packageName
     *            パッケージ名
     */
    public void changeSilentAppDlFlg(String packageName) {

        // Only the first item with a matching package name is updated; the change shows on the
        // next adapter notification, such as refresh.
        if (TextUtils.isEmpty(packageName)) {
            return;
        }

        int count = mAdapter.getArrayCount();

        KPackageManager pkgManager = new KPackageManager(
                mActivity.getApplicationContext());

        for (int i = 0; i < count; i++) {
            ApplicationInfo info = mAdapter.getItem(i);
            if (packageName.equals(info.getPackageName())) {
                // Sets download flag "1" and records the installed version code read through
                // KPackageManager.
                info.setDownloadFlag("1");
                info.setLocalVersionCode(pkgManager
                        .getVersionCode(packageName));
                break;
            }
        }
    }

    public int getItemCount() {
        if (mAdapter == null) {
            return 0;
        }

        return mAdapter.getArrayCount();
    }

    public void setId(int id) {
        mId = id;
    }

    public int getId() {
        return mId;
    }

    public void setEventListener(EventListener listener) {
        mListener = listener;
    }

    public void setIsAPassVisible(boolean visible) {
        mAdapter.setIsAPassVisible(visible);
    }
    
    public ApplicationListAdapterTablet getAdapter(){
        return mAdapter;
    }
}
