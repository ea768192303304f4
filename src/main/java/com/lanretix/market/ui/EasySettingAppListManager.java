/*
 * Drives one app-selection ListView for either the shortcut flow or the restore flow, chosen by
 * the hosting activity's type. It requests app-list pages through LogicManager and gets the
 * results back in GetAppListCallback. It marks each app installed or not, sets default checkbox
 * states from the saved download settings in EasySettingXmlAccess, queues icon downloads, and
 * switches among the main, loading and error panels. mRunning and mLastConnectParameter make sure
 * only the newest list request is handled, and mCurrentPage tracks the next page to fetch. For the
 * consent step, the checked apps that are not installed are sent in batches of 50, and each
 * agreement is saved to preferences before the EventListener hears the result. When every app is
 * selected and some pages are still unloaded, mNextPhase first loads the remaining pages and then
 * sends the consents.
 */
package com.lanretix.market.ui;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lanretix.market.R;
import com.lanretix.market.activity.ActivityShortcutAppList;
import com.lanretix.market.data.ApplicationInfo;
import com.lanretix.market.data.ConsentApps;
import com.lanretix.market.data.DataManager;
import com.lanretix.market.device.ProtectedDataManager;
import com.lanretix.market.easysetting.EasySettingAppInfo;
import com.lanretix.market.easysetting.EasySettingXmlAccess;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.logic.LogicCallback;
import com.lanretix.market.logic.LogicManager;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.logic.LogicType;
import com.lanretix.market.util.ApiDifferencesUtil;
import com.lanretix.market.util.KCheckUtil;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.KPackageManager;
import com.lanretix.market.util.KPreferenceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * アプリ一覧の個別処理
 */
public class EasySettingAppListManager {

    private static final String TAG = EasySettingAppListManager.class.getSimpleName();
    /**
     * Panel codes used by switchView: 0 shows mMainView, 1 shows mLoadingView and 2 shows
     * mErrorView, and each call hides the other two.
     */
    protected final int VIEW_TYPE_MAIN = 0;
    protected final int VIEW_TYPE_LOADING = 1;
    protected final int VIEW_TYPE_ERROR = 2;
    private Activity mActivity = null;
    private LogicType mViewLogicType;
    private LogicManager mLogicManager = null;
    private AutoReloadListView mList = null;
    private EasySettingListAdapter mAdapter = null;
    private View mRoot = null;
    private int mId = 0;
    private EventListener mListener = null;
    /**
     * Copy of the parameters of the newest list request. GetAppListCallback compares its own map
     * to this field by reference, so a response to any earlier request is dropped.
     */
    private Map<String, Object> mLastConnectParameter = null;
    private View mMainView = null;
    private View mErrorView = null;
    private View mLoadingView = null;
    /**
     * Starts at VIEW_TYPE_MAIN. It keeps the last panel shown so that remakeListView can show the
     * same one again after it rebuilds the views.
     */
    private int mCurrentVisibleView = 0;
    /**
     * Largest number of application IDs sent in one POST_APP_CONSENT_DETAIL_URL request by
     * callTargetAppConsentList.
     */
    private static final int MAX_CONSENT_COUNT = 50;
    /**
     * True while a bulk consent is waiting for the remaining restore pages. While it is set, each
     * loaded page adds its uninstalled apps to mAppConsentList and onLoaded is not sent.
     */
    private boolean mNextPhase = false;
    /**
     * Checked apps that are not installed and still need a consent request. It is refilled by
     * requestAppConsentList and extended page by page during mNextPhase.
     */
    private List<ApplicationInfo> mAppConsentList = new ArrayList<ApplicationInfo>();
    /**
     * Every app already sent in a consent batch. It is handed to onCompletion once all batches
     * have returned, whatever each batch's result was.
     */
    private List<ApplicationInfo> mDownloadTargetList = new ArrayList<ApplicationInfo>();
    /**
     * Pending items of a download-type list that are not in the adapter yet. downloadListSplitLoad
     * takes items from its front.
     */
    private List<ApplicationInfo> mAppDownloadList = new ArrayList<ApplicationInfo>();
    /**
     * Index into mAppConsentList where the next consent batch starts. For 120 apps it goes 0, 50,
     * 100, 120, and the chain stops when it equals the list size.
     */
    private int mConsentRequestPosition = 0;
    /**
     * Position of the app in the newest single-app consent request. It is kept in a field, so the
     * listener gets the position stored last, not the one tied to a particular callback.
     */
    private int mTargetAppPosition = 0;
    /**
     * Next restore page to request. It is reset to 1 by updateList and increased only after a
     * GET_APP_RESTORE_LIST page has been processed.
     */
    private int mCurrentPage = 1;
    /**
     * Set when a list request or next-page load starts and cleared when the matching callback ends
     * or is cancelled. nextPage does nothing while it is set.
     */
    private boolean mRunning = false;
    /**
     * Passed to AutoReloadListView together with the value 2 when the auto-reload listener is
     * registered.
     */
    private static final int LOAD_BEHIND_INDEX = 10;
    private AdapterView.OnItemClickListener mItemClickListener = null;
    /**
     * Install flags written into ApplicationInfo. Any flag other than INSTALLED counts as not
     * installed in getNotInstallItemCount.
     */
    public final static String INSTALL_FLG_NOT_INSTALL = "0";
    public final static String INSTALL_FLG_INSTALLED = "2";
    private final HashMap<String, Object> mOptionParameter = new HashMap<String, Object>();
    private final static String AGREE = "agree";
    private static final String AGREE_TRUE = "true";
    private static final String AGREE_FALSE = "false";
    /**
     * Per-account preference file for consent flags. The name is built once, when the object is
     * created, from the auOne ID current at that time.
     */
    private String PREF_NAME = ProtectedDataManager.getInstance().getAuOneId() + "_consents";

    /** パラメータ：アプリ情報 */
    private static final String PARAM_APPLICATION_INFO = "appInfo";
    /**
     * Total item count last set on the adapter. It is kept here so that remakeListView can give it
     * to the new adapter.
     */
    private int mMaxItemCount = 0;


    /**
     * Returns the next page number to request, which is one more than the number of restore pages
     * loaded since the last updateList.
     */
    public int getmCurrentPage() {
        return mCurrentPage;
    }

    /**
     * Result passed to EventListener.onCompletion. This class only ever reports RESULT_SUCCESS,
     * even for a cancelled consent batch.
     */
    public enum COMPLETION_RESULT {

        /** 成功 */
        RESULT_SUCCESS,

        /** 失敗（サーバエラー） */
        RESULT_SERVER_ERROR,

        /** 失敗（接続エラー） */
        RESULT_CONNECT_ERROR,
    }

    /**
     * コンストラクタ
     * @param activity : Activity
     * @param logicManager : LogicManager
     * @param rootViewId : レイアウトID
     */
    public EasySettingAppListManager(Activity activity , LogicManager logicManager , int rootViewId , int urlId) {
        // The adapter type depends on the activity type: the shortcut activity gets
        // ShortcutApplicationListAdapter and every other activity gets
        // RestoreApplicationListAdapter. remakeListView applies the same rule.
        this.mActivity = activity;
        if (mActivity instanceof ActivityShortcutAppList) {
            this.mAdapter = new ShortcutApplicationListAdapter(activity);
        } else {
            this.mAdapter = new RestoreApplicationListAdapter(activity);
        }
        this.mLogicManager = logicManager;
        mRoot = mActivity.findViewById(rootViewId);
        mList = (AutoReloadListView)mRoot.findViewById(R.id.app_list);

        // ListView の新規作成
        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The header takes list position 0, which is why mPrivateItemClickListener subtracts one
        // from each clicked position. This constructor always uses the phone header layouts, while
        // remakeListView picks phone or tablet layouts.
        if (mActivity instanceof ActivityShortcutAppList) {
            mList.addHeaderView(inflater.inflate(R.layout.shorcut_app_header, null));
        } else {
            mList.addHeaderView(inflater.inflate(R.layout.restore_app_selection_header, null));
        }
        mList.setAdapter(mAdapter);
        // Scrolling near the end calls mReloadListener, which loads the next page in silent mode.
        mList.setOnAutoReloadListener(mReloadListener, LOAD_BEHIND_INDEX, 2);
        mList.setOnItemClickListener(mPrivateItemClickListener);
        mList.setDivider(new ColorDrawable(this.mActivity.getResources().getColor(R.color.easysetting_title_under, null)));
        mList.setDividerHeight(3);

        mMainView = mActivity.findViewById(R.id.main);
        mErrorView = mActivity.findViewById(R.id.error);
        mLoadingView = mActivity.findViewById(R.id.loading);
        
        // Shows the main panel at the start, because mCurrentVisibleView begins as VIEW_TYPE_MAIN.
        switchView(mCurrentVisibleView);
    }

    /**
     * リスト更新
     * @param type : ロジックタイプ
     */
    public void updateList(LogicType type) {
        // Builds the page-1 parameter before checking for duplicates, so an identical request can
        // be recognised while one is still running.
        LogicParameter parameter = getConnectionParameter(1);
        
        // Only an exact duplicate is ignored. For example, if page 3 is loading, the stored page
        // "3" differs from "1", so a new page-1 request goes ahead and the page-3 response is
        // later discarded by the identity check.
        if( mRunning == true ) {
            if(isSameParameter(parameter)) {
                // 全く同じパラメータでロジック実行中の場合は処理中断
                return;
            }
        }
        
        mRunning = true;
        mCurrentPage = 1;
        mViewLogicType = type;
        // A new map is created for every request, so its reference identifies this request in
        // GetAppListCallback.
        mLastConnectParameter = new HashMap<String, Object>();
        for( String key : parameter.keySet() ) {
            mLastConnectParameter.put(key, parameter.get(key));
        }
        
        // The callback gets the same map instance that is stored in mLastConnectParameter, which
        // lets it tell whether it still belongs to the newest request.
        mLogicManager.interruptStart(type, new GetAppListCallback(mLastConnectParameter, parameter.isSilentMode), parameter);
        
        // The loading panel stays up until a callback shows the main panel or a caller calls
        // setErrorList.
        switchView(VIEW_TYPE_LOADING);
    }

    /**
     * setOnItemClickListener
     * @param listener : AdapterView.OnItemClickListener
     */
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mItemClickListener = listener;
    }

    /**
     * ローディング画面を表示
     */
    public void switchLoadingView() {
        switchView(VIEW_TYPE_LOADING);
    }

    /**
     * リスト取得時の処理タイプ取得
     */
    public LogicType getViewLogicType(){
        return mViewLogicType;
    }

    /**
     * 次ページ取得
     */
    public void nextPage(boolean isSilentMode) {
        // Does nothing while a request is in flight, or while the adapter hides its load-more row.
        if (mRunning == true) {
            return;
        }
            
        if (mAdapter.isVisibleLoadMore() == false) {
            return;
        }
        
        mRunning = true;
        // mCurrentPage already points at the next unloaded page, because the restore callback
        // increases it after each page.
        LogicParameter parameter = getConnectionParameter(mCurrentPage);
        parameter.isSilentMode = isSilentMode;
        // Replaces the stored parameters, so any response to an earlier request is ignored from
        // now on.
        mLastConnectParameter = new HashMap<String, Object>();
        for( String key : parameter.keySet() ) {
            mLastConnectParameter.put(key, parameter.get(key));
        }
        

        // Only the restore list and the restore download list load more pages here. For other list
        // types, no request is started.
        switch (mViewLogicType) {
            case GET_APP_RESTORE_LIST:
                //アプリ一覧の取得
                mLogicManager.interruptStart(LogicType.GET_APP_RESTORE_LIST
                        , new GetAppListCallback(mLastConnectParameter, parameter.isSilentMode)
                        , parameter);
                // During a bulk-consent prefetch, the load-more row is not switched to its loading
                // state.
                if (!mNextPhase) {
                    mAdapter.setMode(R.id.loadmore_loading);
                }
                break;
            // This list is already fully held in mAppDownloadList, so no network request is made:
            // mRunning is cleared again and the next 25 items are moved into the adapter.
            case APP_RESTORE_DOWNLOAD_LIST:
                mRunning = false;
                mAdapter.setMode(R.id.loadmore_loading);
                downloadListSplitLoad(mViewLogicType,25);
                break;
            default:
                break;
        }
    }

    public void putOptionParameter(String key, Object value) {
        mOptionParameter.put(key, value);
    }

    /**
     * 現在保持しているアプリ一覧数を取得
     * @return アプリ一覧数
     */
    public int getItemCount() {
        // Counts only the items held by the adapter, not the server total returned by getMaxCount.
        if (mAdapter == null) {
            return 0;
        }
        return mAdapter.getArrayCount();
    }

    /**
     * アプリ一覧の中でまだインストールされていない数を取得
     * @return アプリ一覧の中でまだインストールされていない数
     */
    public int getNotInstallItemCount() {
        if (mAdapter == null) {
            return 0;
        }
        
        int notInstalledCount = 0;
        
        // Counts every item whose flag is not INSTALLED, including items the user has unchecked.
        for (int i = 0; i < mAdapter.getArrayCount(); i++) {
            if (!mAdapter.getItem(i).getAppInfo().getInstall_flg().equals(INSTALL_FLG_INSTALLED)) {
                notInstalledCount++;
            }
        }

        return notInstalledCount;
    }

    /**
     * 同意要求
     */
    public void requestAppConsentList() {
        // Download-type lists skip consent and report success right away with a null list. Without
        // a listener, nothing happens.
        if (mViewLogicType == LogicType.APP_RESTORE_DOWNLOAD_LIST
                || mViewLogicType == LogicType.SHORTCUT_APP_DOWNLOAD_LIST) {
            if (mListener != null) {
                mListener.onCompletion(null, COMPLETION_RESULT.RESULT_SUCCESS);
                return;
            }
            return;
        }
        // Collects items that have a non-null flag other than INSTALLED and are checked. Installed
        // apps never get a consent request.
        mAppConsentList.clear();
        //インストールする対象のアプリ一覧を取得
        for (int i = 0; i < mAdapter.getArrayCount(); i++) {
            ApplicationInfo appInfo = mAdapter.getItem(i).getAppInfo();

            String flg = appInfo.getInstall_flg();

            if( (flg != null) && (!flg.equals(INSTALL_FLG_INSTALLED)) ) {
                if( mAdapter.getCheck(i) == true )
                {
                    mAppConsentList.add(appInfo);
                }
            }
        }
        // Resets the batch state for a new consent run.
        mDownloadTargetList = new ArrayList<ApplicationInfo>();
        mConsentRequestPosition = 0;
        // If every app is selected but fewer items are loaded than the server total (for example
        // 40 of 100), the remaining pages are fetched first. mNextPhase then adds their
        // uninstalled apps and starts the consents once all pages have arrived.
        if (mAdapter.getAllSelect()) {
            if (getMaxCount() > getItemCount()) {
                mNextPhase = true;
                nextPage(false);
                return;
            }
        }
        // Everything is loaded, or only the checked items are wanted, so the batched consent
        // requests start now.
        callTargetAppConsentList();
        return;
    }

    /**
     * 個別、アプリ同意要求
     * @param position : 選択したアイテムのポジション
     */
    public void requestTargetAppConsent(int position) {
        // Sends a consent request for a single app, with a one-element ID list in silent mode.
        final ApplicationInfo appInfo = getPositionAppInfo(position);
        LogicParameter parameter = new LogicParameter();
        final List<String> applicationIdList = new ArrayList<String>();
        applicationIdList.add(appInfo.getApplicationId());
        parameter.isSilentMode = true;
        parameter.put("KEY_APPLICATION_ID_LIST", applicationIdList);
        mTargetAppPosition = position;
        // The end and cancel callbacks both go to the same handler, so the listener is notified
        // either way, with a null target if no consent data came back.
        mLogicManager.interruptStart(LogicType.POST_APP_CONSENT_DETAIL_URL, new LogicCallback(){

            @Override
            public void taskEndCallback(LogicType type, LogicParameter param) throws AppException {
                responceTargetAppConsent(param);
            }

            @Override
            public void taskCancelCallback(LogicType type, LogicParameter param) {
                responceTargetAppConsent(param);
            }
        }, parameter);
        return;
    }

    /**
     * 個別の場合の、同意要求・キャンセルざれたときの処理
     * @param parameter : 同意要求したアプリ情報
     */
    private void responceTargetAppConsent(LogicParameter parameter)
    {
        // Returns without notifying anyone if the parameter is null or no listener is set.
        ConsentApps target = null;
        if (parameter == null)
        {
            return;
        }
        if (mListener == null)
        {
            return;
        }
        // Only the first returned consent entry is used. An empty or missing list gives a null
        // target.
        List<ConsentApps> consentList = (List<ConsentApps>)parameter.get("KEY_CONSENT_APPLICATIONS");
        if (consentList != null)
        {
            if (consentList.size() >= 1)
            {
                target = consentList.get(0);
            }
        }
        mListener.onTargetConsent(target, mTargetAppPosition);
    }

    /**
     * アプリの転送数を取得
     * @return アプリの転送数
     */
    public int getMaxCount() {
        // Total number of items as set on the adapter from the server total, or from the count of
        // uninstalled apps for the shortcut list.
        return mAdapter.getMaxCount();
    }

    /**
     * アプリ情報の取得
     * @param position
     * @return アプリ情報
     */
    public ApplicationInfo getPositionAppInfo(int position) {
        // Returns null if the adapter is missing or has no item at the position.
        if (mAdapter != null) {
            if (mAdapter.getItem(position) != null) {
                return mAdapter.getItem(position).getAppInfo();
            }
        }
        return null;
    }

    /**
     * checkBox 状態を取得
     * @param position
     * @return checkBox 状態
     */
    public boolean isCheck(int position) {
        return mAdapter.getCheck(position);
    }

    /**
     * checkBox 選択数を取得
     * @return checkBox：true 選択数を返す
     */
    public int checkCountNum() {
        // Counts the checked items that have a non-null flag other than INSTALLED, which is the
        // same filter requestAppConsentList uses to build its consent list.
        int count = 0;
        for (int i = 0; i < mAdapter.getArrayCount(); i++) {
            String flg = mAdapter.getItem(i).getAppInfo().getInstall_flg();
            if( (flg != null) && (!flg.equals(INSTALL_FLG_INSTALLED)) ) {
                if (mAdapter.getCheck(i) == true) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * すべてが選択されているかどうかの値を取得
     * @return すべてが選択されているかどうかの値
     */
    public boolean isAllCheck() {
        return mAdapter.getAllSelect();
    }

    public void setAllSelectStateChange(boolean check) {
        mAdapter.setAllSelectStateChange(check);
    }

    /**
     * すべてのアプリ選択
     * @param selectType
     */
    public void setAllSelect(boolean selectType) {
        // Only the rows currently on screen exist as child views, so their checkboxes are set
        // directly. Rows off screen take their state from the adapter update below.
        AutoReloadListView list = (AutoReloadListView)mActivity.findViewById(R.id.app_list);

         
         // Header rows are children too, so a child may lack install_check, which is why the null
         // check follows.
         int listCount = list.getChildCount();

         for (int i = 0; i < listCount; i++) {
             View view = list.getChildAt(i);
             CheckBox cb = (CheckBox) view.findViewById(R.id.install_check);

             // listの中にもいるかもしれないので、nullチェック
             if (cb != null) {
                 cb.setChecked(selectType);
             }
         }

         // CheckBoxListAdapterのArrayList内も一括書き換え
         mAdapter.setAllSelect(selectType);
    }

    /**
     * 指定アプリのチェックボックスをONにする
     * @param apllicationId : アプリID
     */
    public void setCheckBoxStateOn(String apllicationId) {
        // Delegates to the adapter, which looks up the item by application ID.
        mAdapter.setCheckBoxStateOn(apllicationId);
    }

    public void setId(int id)
    {
        mId = id;
    }

    public int getId()
    {
        return mId;
    }

    public void setErrorList() {
        switchView(VIEW_TYPE_ERROR);
    }

    /**
     * Registers a listener on the current adapter only. If remakeListView later replaces the
     * adapter, it must be registered again.
     */
    public void setOnCheckListener(DefaultLoadMoreArrayAdapter.EventListener listener) {
        mAdapter.setOnCheckListener(listener);
    }

    public void setEventListener(EventListener listener) {
        this.mListener = listener;
    }

    /**
     * Callbacks to the screen. onError receives getId() for a missing or invalid response, but the
     * callback's result code when a request is cancelled.
     */
    public static interface EventListener {

        public void onLoaded(LogicType type, int id);

        public void onError(int id, boolean isSilentMode);

        /**
         * 同意要求完了したコールバック
         * @param targetAppList : 同意したアプリ一覧
         * @param result : 同意要求の結果
         */
        public void onCompletion(List<ApplicationInfo> targetAppList, COMPLETION_RESULT result);

        /**
         * 個別アプリの同意要求完了
         * @param target ： 同意要求したアプリ
         * @param position : 同意したアプリ位置
         */
        public void onTargetConsent(ConsentApps target, int position);
    }

    /**
     * Moves up to point items from the front of mAppDownloadList into the adapter. For example, 60
     * pending items with point 25 are loaded as 25, 25 and 10 over successive calls.
     */
    private void downloadListSplitLoad(LogicType type, int point) {
        int max = mAppDownloadList.size();
        if(max > point){
            max = point;
        }

        // Appendが重いので、このタイミングは有効化しない
        mAdapter.setNotifyOnChange(false);
        // Always takes index 0 and then removes it, so items keep their order and the pending list
        // gets shorter.
        for (int i = 0; i < max; i++) {
            ApplicationInfo appInfo = mAppDownloadList.get(0);
            EasySettingAppInfo adapterInfo = new EasySettingAppInfo(appInfo);
            adapterInfo.setDownloadState(true);
            mAdapter.add(adapterInfo);
            mAppDownloadList.remove(0);
        }
        // MEMO: Appendは重いらしい。見た目の速さを優先するなら、これで一旦データを再描画させるべき
        mAdapter.setNotifyOnChange(true);
        mAdapter.notifyDataSetChanged();
        // Queues icons for any new items that lack one, then shows the list and reports the load.
        getApplicationIcons();

        switchView(VIEW_TYPE_MAIN);

        if (mListener != null) {
            mListener.onLoaded(type, getId());
        }
    }

    /**
     * 一覧アプリアイコンの取得
     */
    private void getApplicationIcons() {
        // Scans the whole adapter after each load and queues a GET_IMAGE request for each item
        // that has no icon but has an icon URL. The ApplicationInfo travels in the request
        // parameter so the result can be matched to it.
        for (int i = 0; i < mAdapter.getArrayCount(); i++) {
            ApplicationInfo appInfo = mAdapter.getItem(i).getAppInfo();
            if( (appInfo.getIcon() == null) && (!TextUtils.isEmpty(appInfo.getIcon_url()))) {
                LogicParameter parameter = new LogicParameter();
                parameter.put("url", appInfo.getIcon_url());
                parameter.put(PARAM_APPLICATION_INFO, appInfo);
                parameter.isSilentMode = true;
                mLogicManager.setQueue(LogicType.GET_IMAGE, mIconCallback, parameter);
            }
        }
        // The queue is started only after all requests have been added, and it is started even
        // when nothing was queued.
        mLogicManager.startQueue();
    }

    /**
     * アイコン取得完了コールバック
     */
    private LogicCallback mIconCallback = new LogicCallback() {
        @Override
        public void taskEndCallback(LogicType type, LogicParameter parameter) throws AppException {
            // The icon is stored on the ApplicationInfo carried in the request, and the list is
            // redrawn so the row shows it.
            Drawable drawable = (Drawable)parameter.get("drawable");
            ApplicationInfo appInfo = (ApplicationInfo)parameter.get(PARAM_APPLICATION_INFO);
            appInfo.setIcon(drawable);
            mAdapter.notifyDataSetChanged();
        }

        @Override
        public void taskCancelCallback(LogicType type, LogicParameter parameter) {
            // A failed icon restarts the queue so the remaining icons still load.
            mLogicManager.startQueue();
        }
    };

    /**
     * 画面切り替え処理
     * @param viewType
     */
    private void switchView(int viewType) {
        int main = View.GONE;
        int loading = View.GONE;
        int error = View.GONE;
        switch (viewType)
        {
        case VIEW_TYPE_MAIN:
            main = View.VISIBLE;
            break;
        case VIEW_TYPE_LOADING:
            loading = View.VISIBLE;
            break;
        case VIEW_TYPE_ERROR:
            error = View.VISIBLE;
            break;
        // An unknown code changes nothing and leaves mCurrentVisibleView as it was.
        default:
            return;
        }
        mMainView.setVisibility(main);
        mLoadingView.setVisibility(loading);
        mErrorView.setVisibility(error);
        // Recorded so that remakeListView can show this panel again.
        mCurrentVisibleView = viewType;
    }

    /**
     * アプリ一覧API共通パラメータ
     * @param page ページ
     * @return
     */
    private LogicParameter getConnectionParameter(int page) {
        // The page goes in as a string. Non-null option parameters are added after it, so an
        // option with the same key would replace the page.
        LogicParameter parameter = new LogicParameter();
        parameter.put("KEY_LOGIC_PAGE", String.valueOf(page));
    
        if (mOptionParameter.size() > 0) {
            for (String key : mOptionParameter.keySet()) {
                Object value = mOptionParameter.get(key);
                if (value != null) {
                    parameter.put(key, value);
                }
            }
        }
        return parameter;
    }

    /**
     * Two parameter maps are equal when they have the same keys and each value is equal by
     * equals(). A null map on either side never matches.
     */
    private boolean isSameParameter(LogicParameter parameter) {
        if (mLastConnectParameter == null || parameter == null) {
            return false;
        }
        
        // Different key sets mean different requests, for example when an option parameter was
        // added since the last request.
        if (!parameter.keySet().equals(mLastConnectParameter.keySet())) {
            // 同じKEY数字でない場合は同じパラメータでない
            return false;
        }
        
        // KEYに対するVALUEの比較
        for (String key : mLastConnectParameter.keySet()) {
            if (!mLastConnectParameter.get(key).equals(parameter.get(key))) {
                return false;
            }
        }
        
        return true;
    }
    /**
     * アプリ一括同意要求
     *
     */
    private void callTargetAppConsentList() {
        // With nothing to request, the run finishes at once with an empty list and a success
        // result.
        if (mAppConsentList.size() == 0)
        {
            if (mListener != null)
            {
                List<ApplicationInfo> list = new ArrayList<ApplicationInfo>();
                mListener.onCompletion(list, COMPLETION_RESULT.RESULT_SUCCESS);
                return;
            }
            return;
        }
        List<String> applicationIdList = new ArrayList<String>();
        LogicParameter parameter = new LogicParameter();
        int position;
        // Takes at most MAX_CONSENT_COUNT IDs starting at mConsentRequestPosition and stops at the
        // list end. Starting at 100 with 120 apps, this batch covers indexes 100 to 119.
        for (position = mConsentRequestPosition; position < mConsentRequestPosition + MAX_CONSENT_COUNT
                && position != mAppConsentList.size(); position++) {
            //ストアIDを詰める
            applicationIdList.add(mAppConsentList.get(position).getApplicationId());
            mDownloadTargetList.add(mAppConsentList.get(position));
        }
        // The start of the next batch. mConsentCallback compares it with the list size to decide
        // whether to send another batch.
        mConsentRequestPosition = position;
        parameter.isSilentMode = true;
        parameter.put("KEY_APPLICATION_ID_LIST", applicationIdList);

        // Each batch's callback sends the next batch, so the batches go out one after another.
        mLogicManager.interruptStart(LogicType.POST_APP_CONSENT_DETAIL_URL, mConsentCallback, parameter);
    }

    /**
     * 同意要求後のコールバック
     */
    private LogicCallback mConsentCallback = new LogicCallback(){
        // Saves an agreement flag for each app whose consent state changed, then sends the next
        // batch or reports completion.
        public void taskEndCallback(LogicType type, LogicParameter parameter) throws AppException {
            List<ConsentApps> list = (List<ConsentApps>)parameter.get("KEY_CONSENT_APPLICATIONS");

            //同意の結果を保持
            if (list != null) {
                Iterator<ConsentApps> ite = list.iterator();

                // Apps whose consent did not change are removed from the returned list and get no
                // preference write.
                ConsentJudge judge=new ConsentJudge(mActivity.getApplicationContext());

                while (ite.hasNext()) {
                    ConsentApps apps = ite.next();
                    //同意状態に変化がない場合は何もしない
                    if( !judge.hasChangeInConsents( apps ) ){
                        ite.remove();
                        continue;
                    }

                    // Stores "true" under "agree" plus the app ID in the per-account preference
                    // file.
                    KPreferenceUtil.setString(mActivity.getApplicationContext() , PREF_NAME, AGREE + apps.getAppId() , AGREE_TRUE);
                    KLog.d(TAG, "SAVE CONSENT PrefName:" + PREF_NAME + " AppID:" + apps.getAppId() + " true");
                }
            }

            // More apps remain, so the next batch is sent. Otherwise every requested app is
            // reported as a success.
            if (mConsentRequestPosition < mAppConsentList.size()) {
                callTargetAppConsentList();
            } else {
            if (mListener != null)
                mListener.onCompletion(mDownloadTargetList, COMPLETION_RESULT.RESULT_SUCCESS);
            }
        }
        // A cancelled batch still moves on to the next batch and finally reports RESULT_SUCCESS.
        // Nothing is saved for the cancelled batch.
        public void taskCancelCallback(LogicType type, LogicParameter parameter){
            if (mConsentRequestPosition < mAppConsentList.size()) {
                callTargetAppConsentList();
            } else {
            if (mListener != null)
                mListener.onCompletion(mDownloadTargetList, COMPLETION_RESULT.RESULT_SUCCESS);
            }
        }
    };

    /**
     * アプリ一覧取得共通のコールバック
     */
    private class GetAppListCallback implements LogicCallback {
        /**
         * The map instance of the request this callback belongs to. It is compared by reference
         * with the manager's newest map.
         */
        private Map<String, Object> mConnectParameter = null;
        private boolean isSilentMode = false;

        public GetAppListCallback(Map<String, Object> parameter, boolean isSilentMode) {
            mConnectParameter = parameter;
            this.isSilentMode = isSilentMode;
        }

        @Override
        public void taskEndCallback(LogicType type, LogicParameter parameter) throws AppException {
            // A stale response returns right away, without clearing mRunning or touching the
            // adapter.
            if (EasySettingAppListManager.this.mLastConnectParameter != mConnectParameter) {
                return;
            }

            // Clears the busy flag and puts the load-more row back to normal before handing the
            // data to the handler for the list type.
            mRunning = false;
            mAdapter.setMode(R.id.loadmore_normal);
            switch (type) {
                case GET_APP_RESTORE_LIST:
                    getAppRestoreListCallBack(type, parameter);
                    break;
                case APP_RESTORE_DOWNLOAD_LIST:
                    AppRestoreDownloadListCallBack(type, parameter);
                    break;
                case GET_SHORTCUT_APP_LIST:
                    getShortcutAppListCallBack(type, parameter);
                    break;
                case SHORTCUT_APP_DOWNLOAD_LIST:
                    shortcutAppDownloadList(type, parameter);
                    break;
                default:
                break;
            }
        }

        @Override
        public void taskCancelCallback(LogicType type, LogicParameter parameter) {
            if (EasySettingAppListManager.this.mLastConnectParameter != mConnectParameter) {
                return;
            }

            mRunning = false;
            mAdapter.setMode(R.id.loadmore_normal);
            if (mListener != null) {
                // On cancel, the listener gets the response's result code in the id argument.
                mListener.onError(parameter.getResultCode(), isSilentMode);
            }
        }
        /**
         * Adds one restore page to the adapter. Page 1 clears the adapter first. Each app gets an
         * install flag and, if not installed, a default checkbox state (2 for on, 1 for off).
         */
        private void getAppRestoreListCallBack(LogicType type,Map<String, Object> parameter) {
            if (parameter == null) {
                if (mListener != null) {
                    mListener.onError(getId(), isSilentMode);
                }
                return;
            }

            String page = (String)parameter.get("KEY_LOGIC_PAGE");
            String total = (String)parameter.get("KEY_LOGIC_TOTAL");
            List<ApplicationInfo> list = (List<ApplicationInfo>)parameter.get("KEY_APPLICATION_LIST");

            // A page that lacks its page number, total or list counts as an error.
            if (page == null || total == null || list == null) {
                mListener.onError(getId(), isSilentMode);
                return;
            }
            // The server total becomes the adapter's maximum. getMaxCount compares it with the
            // loaded count to decide whether more pages remain. A total that is not a number
            // throws NumberFormatException.
            int maxCount = Integer.parseInt(total);

            mAdapter.setMaxCount(maxCount);
            mMaxItemCount = maxCount;

            // Page 1 replaces the list, and later pages are added to it.
            if (mCurrentPage == 1) {
                mAdapter.clear();
            }
            // Appendが重いので、このタイミングは有効化しない
            mAdapter.setNotifyOnChange(false);

            // ダウンロード対象情報の取得
            EasySettingXmlAccess easySettingXml = EasySettingXmlAccess.getInstance();

            //デフォルトアプリの有無を取得
                
            DataManager dataManager = DataManager.getInstance();

                
            // Saved selections are used only when the saved download state exists for this
            // account, or when all-check is saved as set. Otherwise every uninstalled app follows
            // the current select-all state.
            boolean isCheck = false;
            // アプリダウンロード実施フラグを取得(0:未実施, 1:実施済)
            if (easySettingXml.isDownloaded_applications(mActivity, dataManager.getAuOneId()) ||
    easySettingXml.isAllCheckFlgOfDownloadedApplications())  {
                isCheck = true;
            } else{
                isCheck = false;
            }
            // When the saved download flag is set, uninstalled apps keep the adapter's default
            // checkbox state.
            boolean downloadedFlg = easySettingXml.isDownloadedApplicationsFlg();

            KLog.d("チェックボックス設定", "ダウンロード対象ファイルに保存しているダウンロード対象フラグ値 => (" + downloadedFlg + ")");

            // ダウンロード対象アプリ情報リスト取得
            List<ApplicationInfo> downloadedList = easySettingXml.getDownloaded_appList();
            // IDs of the apps saved as download targets. An app in this list starts checked on
            // pages that were already viewed.
            List<String> downloadedAppIds = new ArrayList<String>();
            for(ApplicationInfo appInfo : downloadedList){
                KLog.d("チェックボックス設定", "ダウンロード対象ファイルに保存しているアプリ名 => (" + appInfo.getApplicationName() + ")");
                downloadedAppIds.add(appInfo.getApplicationId());
            }

            boolean isRead = false;
            for (int i = 0 ; i < list.size(); i++) {
                ApplicationInfo info = list.get(i);
                // The package is checked with the stub option on. Only if that finds it is the app
                // marked installed, and only once getPackageInfo also succeeds.
                if (new KPackageManager(mActivity.getApplicationContext())
                        .existsPackageWithStub(info.getPackageName(), true))
                {
                    PackageManager manager = mActivity.getApplicationContext().getPackageManager();
                    try
                    {
                                        
                        // If the package cannot be found here, the exception is printed and the
                        // flag keeps the value it had in the server data.
                        ApiDifferencesUtil.changeGetPackageInfo(manager, info.getPackageName() , 0);
                        info.setInstall_flg(INSTALL_FLG_INSTALLED);
                    }   catch ( PackageManager.NameNotFoundException e )
                    {
                        e.printStackTrace();
                    }
                } else {

                    // Uninstalled apps are added to the consent list only during the bulk-consent
                    // prefetch.
                    info.setInstall_flg(INSTALL_FLG_NOT_INSTALL);
                    // 同意要求へインストールされていないアプリの追加
                    if (mNextPhase) {
                        mAppConsentList.add(info);

                    }
                }

                EasySettingAppInfo adapterInfo = new EasySettingAppInfo(info);
                mAdapter.add(adapterInfo);
                // Only uninstalled apps get a checkbox state. Installed apps and apps whose flag
                // came from the server stay as they are.
                if (INSTALL_FLG_NOT_INSTALL.equals(info.getInstall_flg())) {
                        
                //デフォルトアプリの有無で処理を分ける
                    if (!isCheck) {
                        // With no saved selection, the checkbox follows select-all: 2 for on and 1
                        // for off.
                        if (mAdapter.getAllSelect()) {
                            adapterInfo.setCheckInstallState(2);
                            KLog.d("チェックボックス設定", "アプリ名：" + info.getApplicationName() + "チェックボックスON");
                        } else {
                            adapterInfo.setCheckInstallState(1);
                            KLog.d("チェックボックス設定", "アプリ名：" + info.getApplicationName() + "チェックボックスOFF");
                        }
                    } else {
                        // This continue only skips the checkbox setting, because the item has
                        // already been added to the adapter.
                        if (downloadedFlg) {
                            KLog.d("チェックボックス設定", "アプリ名：" + info.getApplicationName() + "ダウンロードフラグ：実施済のため、チェックボックス設定処理をスキップします。");
                            continue;
                        }
                        // An empty saved page count counts as 0, so no page counts as already
                        // viewed.
                        int readMax=0;
                        if(TextUtils.isEmpty(easySettingXml.getMax_read_page())){
                            readMax=0;
                        }else{
                            readMax=Integer.parseInt(easySettingXml.getMax_read_page());

                        }
                        isRead = false;
                        // Pages up to the saved read page restore the saved choices, and later
                        // pages follow select-all. For example, with a saved value of "3", page 2
                        // uses the saved IDs and page 4 uses select-all.
                        if(readMax>=mCurrentPage){
                            isRead = true;
                        }
                        boolean checkBoxState = downloadedAppIds.contains(info.getApplicationId());
                        KLog.d("チェックボックス設定", "現在ページ数：(" + mCurrentPage + "), 参照済ページ数：(" + readMax + "), 参照済：(" + isRead + ")");
                        if (isRead) {
                            adapterInfo.setCheckInstallState(checkBoxState ? 2 : 1);
                            KLog.d("チェックボックス設定", "アプリ名：" + info.getApplicationName() + "チェックボックス:(" + checkBoxState + ")");
                        } else {
                            adapterInfo.setCheckInstallState(mAdapter.getAllSelect() ? 2 : 1);
                            KLog.d("チェックボックス設定", "アプリ名：" + info.getApplicationName() + "チェックボックス:(" + mAdapter.getAllSelect() + ")");
                        }
                    }
                }
            }
            // Notifications were off while the items were added, so one refresh redraws the whole
            // page.
            mAdapter.setNotifyOnChange(true);
            mAdapter.notifyDataSetChanged();

            getApplicationIcons();

            // Moves to the next page only after this page is in the adapter, so the next nextPage
            // asks for the page after this one.
            mCurrentPage++;
            switchView(VIEW_TYPE_MAIN);

            // During the prefetch the screen gets no per-page onLoaded, only the final
            // onCompletion.
            if (mListener != null) {
                if (!mNextPhase) {
                    mListener.onLoaded(type, getId());
                }
            }

            // The prefetch loads page after page until the loaded count reaches the server total,
            // then clears mNextPhase and starts the consent batches.
            if (mNextPhase) {
                if (getMaxCount() > getItemCount()) {
                    nextPage(isSilentMode);
                    return;
                }
                mNextPhase = false;
                callTargetAppConsentList();
            }
        }

        /**
         * Stores the whole download list and its total, then shows the first 25 items. nextPage
         * adds the rest in further steps of 25.
         */
        private void AppRestoreDownloadListCallBack(LogicType type, Map<String, Object> parameter)
        {
            if (parameter == null) {
                if (mListener != null) {
                    mListener.onError(getId(), isSilentMode);
                }
                return;
            }
            String total = (String)parameter.get("KEY_LOGIC_TOTAL");
            // The list returned by the logic becomes the pending queue, and its items are removed
            // as they move to the adapter.
            mAppDownloadList = (List<ApplicationInfo>)parameter.get("KEY_APPLICATION_LIST");
            int maxCount = Integer.parseInt(total);

            mAdapter.setMaxCount(maxCount);
            mMaxItemCount = maxCount;
            downloadListSplitLoad(type, 25);
        }

        /**
         * Loads a shortcut list. Only apps whose package is not found are added, and the adapter
         * maximum is set to their count instead of the server total.
         */
        private void getShortcutAppListCallBack(LogicType type,Map<String, Object> parameter) {

            if (parameter == null) {
                if (mListener != null) {
                    mListener.onError(getId(), isSilentMode);
                }
                return;
            }

            String total = (String)parameter.get("KEY_LOGIC_TOTAL");
            List<ApplicationInfo> list = (List<ApplicationInfo>)parameter.get("KEY_APPLICATION_LIST");

            // A missing total or list is an error. The total itself is otherwise only checked for
            // null.
            if (total == null || list == null) {
                mListener.onError(getId(), isSilentMode);
                return;
            }

            // Page 1 replaces the list. This handler never changes mCurrentPage.
            if (mCurrentPage == 1) {
                mAdapter.clear();
            }
            // Appendが重いので、このタイミングは有効化しない
            mAdapter.setNotifyOnChange(false);

            // ダウンロード対象情報の取得
            EasySettingXmlAccess easySettingXml = EasySettingXmlAccess.getInstance();

            //デフォルトアプリの有無を取得
                
            final DataManager dataManager = DataManager.getInstance();


            // Saved shortcut selections are used only when the host is the shortcut activity and
            // its getCallState() returns 0.
            boolean isCheck = false;
            if (mActivity instanceof ActivityShortcutAppList) {
                final ActivityShortcutAppList activity 
                    = (ActivityShortcutAppList) EasySettingAppListManager.this.mActivity;
                if (activity != null && activity.getCallState() == 0) {
                    // アプリダウンロード実施フラグを取得(0:未実施, 1:実施済)
                    isCheck = easySettingXml.isShortcut_applications(mActivity, dataManager.getAuOneId());
                }
            }
            boolean downloadedFlg = easySettingXml.isShortcutApplicationsFlg();

            KLog.d("チェックボックス設定", "ダウンロード対象ファイルに保存しているダウンロード対象フラグ値 => (" + downloadedFlg + ")");

            // ダウンロード対象アプリ情報リスト取得
            List<ApplicationInfo> downloadedList = easySettingXml.getShortcut_appList();
            List<String> downloadedAppIds = new ArrayList<String>();
            for(ApplicationInfo appInfo : downloadedList){
                KLog.d("チェックボックス設定", "ダウンロード対象ファイルに保存しているアプリ名 => (" + appInfo.getApplicationName() + ")");
                downloadedAppIds.add(appInfo.getApplicationId());
            }

            //not install数を追加
            int inCount=0;
            // inCount counts the apps actually added, meaning the packages that were not found.
            for (int i = 0 ; i < list.size(); i ++) {
                ApplicationInfo info = list.get(i);
                EasySettingAppInfo adapterInfo = null;
                final KPackageManager packageManager = new KPackageManager(mActivity.getApplicationContext());
                // Installed apps are skipped completely: no adapter row and no checkbox.
                if (!packageManager.existsPackageWithStub(info.getPackageName(), true)) {
                    info.setInstall_flg(INSTALL_FLG_NOT_INSTALL);
                    adapterInfo = new EasySettingAppInfo(info);
                    mAdapter.add(adapterInfo);
                    inCount++;
                }

                if (adapterInfo != null && INSTALL_FLG_NOT_INSTALL.equals(info.getInstall_flg())) {

                    //ショートカットアプリの有無でフラグを変更する必要があるか確認
                    if (!isCheck) {
                        if (mAdapter.getAllSelect()) {
                            adapterInfo.setCheckInstallState(2);
                            KLog.d("チェックボックス設定", "アプリ名：" + info.getApplicationName() + "チェックボックスON");
                        } else {
                            adapterInfo.setCheckInstallState(1);
                            KLog.d("チェックボックス設定", "アプリ名：" + info.getApplicationName() + "チェックボックスOFF");
                        }
                    } else {
                        // When the saved shortcut flag is set, the default checkbox state is kept.
                        if (downloadedFlg) {
                            KLog.d("チェックボックス設定", "アプリ名：" + info.getApplicationName() + "ダウンロードフラグ：実施済のため、チェックボックス設定処理をスキップします。");
                            continue;
                        }

                        // Apps among the saved shortcut targets start checked (2), and all others
                        // start unchecked (1).
                        if (info != null && downloadedAppIds.contains(info.getApplicationId())) {
                            adapterInfo.setCheckInstallState(2);
                            KLog.d("チェックボックス設定", "アプリ名：" + info.getApplicationName() + "チェックボックスON");
                        } else {
                            adapterInfo.setCheckInstallState(1);
                            KLog.d("チェックボックス設定", "アプリ名：" + info.getApplicationName() + "チェックボックスOFF");
                        }
                    }
                }
            }

            mAdapter.setNotifyOnChange(true);
            mAdapter.notifyDataSetChanged();

            // The maximum becomes the number of uninstalled apps, so for example 30 listed with 12
            // uninstalled gives 12.
            mAdapter.setMaxCount(inCount);
            mMaxItemCount = inCount;
            getApplicationIcons();

            // If no app was added, the panel is not switched and stays as it was, usually loading.
            // onLoaded is still sent.
            if(inCount!=0){
                switchView(VIEW_TYPE_MAIN);
            }

            if (mListener != null) {
                mListener.onLoaded(type, getId());
            }
        }

        /**
         * Loads a shortcut download list all at once: the split size equals the list size, so one
         * call empties the queue.
         */
        private void shortcutAppDownloadList(LogicType type, Map<String, Object> parameter) {

            if (parameter == null) {
                if (mListener != null) {
                    mListener.onError(getId(), isSilentMode);
                }
                return;
            }

            String total = (String)parameter.get("KEY_LOGIC_TOTAL");
            mAppDownloadList = (List<ApplicationInfo>)parameter.get("KEY_APPLICATION_LIST");

            int maxCount = Integer.parseInt(total);

            mAdapter.setMaxCount(maxCount);
            mMaxItemCount = maxCount;

            // Appendが重いので、このタイミングは有効化しない
            mAdapter.setNotifyOnChange(false);

            // Passing the full size makes downloadListSplitLoad move every pending item in one
            // pass.
            int currentRead = mAppDownloadList.size();

            downloadListSplitLoad(type, currentRead);
        }
    };
    /**
     * 次のページを開く
     */
    private AutoReloadListView.AutoReloadListener mReloadListener = new AutoReloadListView.AutoReloadListener() {
        @Override
        public void onAutoReload(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Auto-reload uses silent mode. nextPage still ignores the call while a request is
            // running or the load-more row is hidden.
            nextPage(true);
        }
    };

    /**
     * ヘッダー分の位置を補正してクリックを通知するリスナー
     */
    private AdapterView.OnItemClickListener mPrivateItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The header added in the constructor takes adapter position 0, so positions shift
            // down by one; a tap on the header is not passed on.
            int viewPosition = position - 1;
            if (viewPosition < 0) {
                return;
            }
            // A tap on the load-more row loads the next page instead of reaching the screen's
            // listener.
            if (mAdapter.getLoadMoreViewIndex() == viewPosition) {
                nextPage(true);
                return;
            }
            // The screen's listener receives the position without the header, and no call is made
            // when no listener is set.
            if (mItemClickListener != null) {
                mItemClickListener.onItemClick(parent, view, viewPosition, id);
            }
        }
    };

    /**
     * Rebuilds the adapter and ListView inside rootViewId while keeping the loaded items, the
     * select-all state, the header state, the scroll position and the visible panel.
     */
    public void remakeListView(int rootViewId) {
        // getCount may include a row with no item, such as the load-more row. getItem returns null
        // for it, and the null check leaves it out of the copy.
        List<EasySettingAppInfo> buffer = new ArrayList<EasySettingAppInfo>();
        // リストデータだけバックアップ取ろう
        for (int i = 0; i < mAdapter.getCount(); i++) {
            EasySettingAppInfo info = mAdapter.getItem(i);
            if (info != null) {
                buffer.add(info);
            }
        }

        // The header's visibility, check state and scroll position are read from the old views
        // before they are dropped.
        boolean isAllSelect = mAdapter.getAllSelect();
        TextView descview = null;
        if (mActivity instanceof ActivityShortcutAppList) {
            descview = (TextView)mList.findViewById(R.id.shortcut_description);
        } else {
            descview = (TextView)mList.findViewById(R.id.restore_description);
        }

        View areaview = mList.findViewById(R.id.all_install_area);
        CheckBox checkView = (CheckBox)mList.findViewById(R.id.all_install_check);
        int descstate = descview.getVisibility();
        int areastate = areaview.getVisibility();
        boolean isChecked = checkView.isChecked();
        int selectPosition = mList.getFirstVisiblePosition();

        // The old adapter and list are released before new ones are made.
        mAdapter = null;
        mList.setAdapter(null);
        mList.removeAllViewsInLayout();
        mList = null;

        // adapter の再生成。データをバックアップ戻す＆スクロールバー情報戻し
        if (mActivity instanceof ActivityShortcutAppList) {
            mAdapter = new ShortcutApplicationListAdapter(mActivity);
        } else {
            mAdapter = new RestoreApplicationListAdapter(mActivity);
        }

        // ListView の再生成
        mRoot = mActivity.findViewById(rootViewId);
        // The listeners and divider are set again on the new list, because the constructor's
        // settings belonged to the old instance.
        mList = (AutoReloadListView)mRoot.findViewById(R.id.app_list);
        mList.setOnAutoReloadListener(mReloadListener, LOAD_BEHIND_INDEX, 2);
        mList.setOnItemClickListener(mPrivateItemClickListener);
        mList.setDivider(new ColorDrawable(mActivity.getResources().getColor(R.color.easysetting_title_under, null)));
        mList.setDividerHeight(3);
        LayoutInflater inflater = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        //ヘッダーの設定
        if (mActivity instanceof ActivityShortcutAppList) {
            // The header is added before setAdapter below, as in the constructor. Here the layout
            // also changes between phone and tablet.
            mList.addHeaderView(inflater.inflate(getShortcutHeaderLayoutId(), null));
        } else {
            mList.addHeaderView(inflater.inflate(getRestoreHeaderLayoutId(), null));
        }

        if (mActivity instanceof ActivityShortcutAppList) {
            descview = (TextView)mList.findViewById(R.id.shortcut_description);
        } else {
            descview = (TextView)mList.findViewById(R.id.restore_description);
        }
        areaview = mList.findViewById(R.id.all_install_area);
        checkView = (CheckBox)mList.findViewById(R.id.all_install_check);
        // The new header gets the saved visibility for the description and the select-all area.
        descview.setVisibility(descstate);
        areaview.setVisibility(areastate);

        // 全選択エリアが表示されている場合のみチェック状態を戻す
        if(areastate == View.VISIBLE )
        {
            checkView.setChecked(isChecked);
        }
        // The new adapter is set before the saved items are added.
        mList.setAdapter(mAdapter);

        // 追加して、位置を戻す
        mAdapter.addAll(buffer);
        // Puts back the select-all state and the saved maximum, so the load-more logic compares
        // against the same total as before.
        mAdapter.setAllSelectStateChange(isAllSelect);
        mAdapter.setMaxCount(mMaxItemCount);
        mAdapter.notifyDataSetChanged();



        mList.invalidateViews();
        // Scrolls back to the first row that was visible before.
        mList.setSelection(selectPosition);

        // The panel views are looked up again, in case the rebuilt layout has new instances, and
        // then the last recorded panel is shown.
        mMainView = mActivity.findViewById(R.id.main);
        mErrorView = mActivity.findViewById(R.id.error);
        mLoadingView = mActivity.findViewById(R.id.loading);

        switchView(mCurrentVisibleView);
    }

    /**
     * Phone devices use the phone restore header, and all other devices use the tablet one.
     */
    private int getRestoreHeaderLayoutId() {
        if (KCheckUtil.isSmartPhone(mActivity)) {
            return R.layout.restore_app_selection_header;
        }
        return R.layout.restore_app_selection_header_tablet;
    }

    /**
     * Phone devices use the phone shortcut header, and all other devices use the tablet one.
     */
    private int getShortcutHeaderLayoutId() {
        if (KCheckUtil.isSmartPhone(mActivity)) {
            return R.layout.shorcut_app_header;
        }
        return R.layout.shorcut_app_header_tablet;
    }
}
