/*
 * Builds a scrollable app-recommendation view and fills it from a server list. The constructor
 * inflates the layout and wires one combined adapter: a header, the supported-app adapter, a
 * header, then the unsupported-app adapter. updateList runs an auth check, then starts a list
 * request whose result arrives in mCallback. mCallback splits the apps into the two sections,
 * fills the adapters, and queues icon downloads through the shared LogicManager. It then hands the
 * root view and an "empty" flag to the caller's callback. switchView toggles between the main,
 * loading and error areas.
 */
package com.lanretix.market.dialog;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanretix.market.R;
import com.lanretix.market.activity.ActivityBase;
import com.lanretix.market.data.ApplicationInfo;
import com.lanretix.market.data.DownloadRecommaandedData;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.logic.LogicCallback;
import com.lanretix.market.logic.LogicManager;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.logic.LogicType;
import com.lanretix.market.ui.DRSupportedListAdapter;
import com.lanretix.market.ui.DRUnsupportedListAdapter;
import com.lanretix.market.ui.MultipleDownloadAdapter;
import com.lanretix.market.util.AuthChecker;
import com.lanretix.market.util.KFileUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DownloadRecommendsViewManager {
    /**
     * Name of the cache file read through KFileUtil.loadCachedMyApplications; the application IDs
     * in it mark apps that getUnsupportedList lists as installed.
     */
    public static final String CACHE_FILE = "myapp_cache";

    /**
     * Key under which each icon request carries its DownloadRecommaandedData item, so
     * mIconCallback knows which row the drawable belongs to.
     */
    private static final String PARAM_APPLICATION_INFO = "appInfo";

    /**
     * Key for the request URL, used both for the list request and for every icon request.
     */
    private static final String PARAM_URL = "url";

    /** メイン表示 */
    protected final int VIEW_TYPE_MAIN = 0;

    /** ローディング表示 */
    protected final int VIEW_TYPE_LOADING = 1;

    /** エラー表示 */
    protected final int VIEW_TYPE_ERROR = 2;

    private Activity mActivity = null;

    private LogicManager mLogicManager = null;

    private ListView mList = null;

    /**
     * Copy of the connection parameters, taken in updateList just before the request starts.
     */
    private Map<String, Object> mLastConnectParameter = null;

    /** メイン表示領域 */
    private View mMainView = null;

    /** エラー表示領域 */
    private View mErrorView = null;

    /** ロード表示領域 */
    private View mLoadingView = null;

    /**
     * Listener supplied by the caller; it may stay null, in which case list clicks are ignored.
     */
    private AdapterView.OnItemClickListener mItemClickListener = null;

    /**
     * Combined list adapter; the order of addLabel/addAdapter calls in the constructor fixes the
     * row order of headers and sections.
     */
    private MultipleDownloadAdapter adapter = null;
    private DRSupportedListAdapter supportedAdapter;
    private DRUnsupportedListAdapter unsupportedAdapter;

    /**
     * Caller's callback; it is notified only after both sections are filled and the icon requests
     * are queued.
     */
    private LogicCallback rdmCallback = null;

    /**
     * Root of the inflated layout, returned to the caller under the "view" key of the result
     * parameter.
     */
    private View view = null;

    public DownloadRecommendsViewManager(Activity activity, LogicManager logicManager, LogicCallback callback) {
        mActivity = activity;
        mLogicManager = logicManager;
        rdmCallback = callback;

        supportedAdapter = new DRSupportedListAdapter(mActivity);
        unsupportedAdapter = new DRUnsupportedListAdapter(mActivity);

        adapter = new MultipleDownloadAdapter();

        LayoutInflater inflator = LayoutInflater.from(activity);
        view = inflator.inflate(R.layout.download_recommaanded_scroll_view, null);

        mList = (ListView)view.findViewById(R.id.download_recommaanded_list);
        mMainView = view.findViewById(R.id.main);
        mErrorView = view.findViewById(R.id.error);
        mLoadingView = view.findViewById(R.id.loading);

        View supportedTitle = inflator.inflate(R.layout.download_recommaanded_supported_title, null);
        TextView supportedTitleTextView = (TextView)supportedTitle.findViewById(R.id.download_recommaanded_supported_title_tv);
        supportedTitleTextView.setText(mActivity.getString(R.string.supported_list_title));

        View unsupportedTitle = inflator.inflate(R.layout.download_recommaanded_unsupported_title, null);
        TextView unsupportedTitleTextView = (TextView)unsupportedTitle.findViewById(R.id.download_recommaanded_unsupported_title_tv);
        unsupportedTitleTextView.setText(mActivity.getString(R.string.un_supported_list_title));

        // Both sections and their headers are always added, so a header still shows when its
        // section ends up empty.
        adapter.addLabel(supportedTitle);
        adapter.addAdapter(supportedAdapter);
        adapter.addLabel(unsupportedTitle);
        adapter.addAdapter(unsupportedAdapter);

        mList.setSelector(R.drawable.list_selector);
        mList.setAdapter(adapter);
        // Field initializers run before the constructor body, so mPrivateItemClickListener is
        // already set when it is registered here.
        mList.setOnItemClickListener(mPrivateItemClickListener);
    }


    /**
     * Receives the CHECK_BU_APP_LIST result started in updateList, rebuilds both sections from it
     * and forwards the result to rdmCallback.
     */
    private LogicCallback mCallback = new LogicCallback() {
        @Override
        public void taskEndCallback(LogicType type, LogicParameter param) throws AppException {

            List<ApplicationInfo> param_list = (List<ApplicationInfo>) param.get("application_list");
            supportedAdapter.clear();
            unsupportedAdapter.clear();

            // getUnsupportedList must run before the conversion below, because it writes the
            // description text that getDownloadRecommandedList copies. Example: flags "1", "9" and
            // "2", with the third app's ID cached, give one supported row, then "9" with
            // model_description and the cached app with installed_description. An uncached "2"
            // appears in neither section.
            List<ApplicationInfo> supportedList = getSupportedList(param_list);
            List<ApplicationInfo> unsupportedList = getUnsupportedList(param_list);
            List<DownloadRecommaandedData> downloadlist = getDownloadRecommandedList(supportedList);
            List<DownloadRecommaandedData> unsupportlist = getDownloadRecommandedList(unsupportedList);

            // Per-add notification is turned off so the list refreshes once after the loop rather
            // than once per item.
            supportedAdapter.setNotifyOnChange(false);
            for (int i = 0 ; i < downloadlist.size() ; i++) {
                supportedAdapter.add(downloadlist.get(i));
            }
            supportedAdapter.setNotifyOnChange(true);
            supportedAdapter.notifyDataSetChanged();

            unsupportedAdapter.setNotifyOnChange(false);
            for (int i = 0 ; i < unsupportlist.size() ; i++) {
                unsupportedAdapter.add(unsupportlist.get(i));
            }
            unsupportedAdapter.setNotifyOnChange(true);
            unsupportedAdapter.notifyDataSetChanged();

            // The combined adapter is refreshed separately so the ListView picks up the new
            // section sizes.
            adapter.notifyDataSetChanged();

            //スクロールビュー内のリストのアイコンを取得
            getApplicationIcons(supportedAdapter);
            getApplicationIcons(unsupportedAdapter);

            // The same parameter object carries the result back, now also holding the view and the
            // empty flag.
            param.put("view", view);

            // "empty" is true only when both sections have no rows.
            if(downloadlist.size() > 0 || unsupportlist.size() > 0){
                param.put("empty",false);
            }else{
                param.put("empty",true);
            }

            //呼び出し元のコールバックへ通知
            rdmCallback.taskEndCallback(type, param);
        }

        @Override
        public void taskCancelCallback(LogicType type, LogicParameter param) {
        }


        // Keeps only items whose download flag is "1"; getUnsupportedList excludes these, so the
        // two sections never share an item.
        private List<ApplicationInfo> getSupportedList(List<ApplicationInfo> param_list){
            List<ApplicationInfo> applist = new ArrayList<ApplicationInfo>();
            for(int i=0;i<param_list.size();i++){
                if(param_list.get(i).getAplDlFlg().equals("1")){
                    applist.add(param_list.get(i));
                }
            }
            return applist;
        }

        // Keeps items flagged "9" and sets their text to model_description. It then adds every
        // other unsupported-section candidate whose ID is in the cache, with installed_description.
        // Supported items and items already in the list are not added again.
        private List<ApplicationInfo> getUnsupportedList(List<ApplicationInfo> param_list){
            List<ApplicationInfo> applist = new ArrayList<ApplicationInfo>();
            for(int i=0;i<param_list.size();i++){
                if(param_list.get(i).getAplDlFlg().equals("9")){
                    param_list.get(i).setContents(mActivity.getApplicationContext().getString(R.string.model_description));
                    applist.add(param_list.get(i));
                }
            }

            //キャッシュにあるインストール済みアプリをインストール済みとして追加する
            List<String> cacheCpyList = KFileUtil.loadCachedMyApplications(mActivity.getApplicationContext(), CACHE_FILE);
            if(cacheCpyList != null && 0 < cacheCpyList.size()){
                for (String id : cacheCpyList){
                    for(int i=0;i<param_list.size();i++){
                        if(param_list.get(i).getApplicationId().equals(id)
                                && !"1".equals(param_list.get(i).getAplDlFlg())
                                && !applist.contains(param_list.get(i))){
                            // setContents changes the shared ApplicationInfo, so supported items
                            // and items already listed are skipped here.
                            param_list.get(i).setContents(mActivity.getApplicationContext().getString(R.string.installed_description));
                            applist.add(param_list.get(i));
                        }
                    }
                }
            }
            return applist;
        }

        // Each ApplicationInfo becomes a new row object. The description is taken from
        // getContents, so unsupported rows get the text set in getUnsupportedList.
        private List<DownloadRecommaandedData> getDownloadRecommandedList(List<ApplicationInfo> param_list){
            List<DownloadRecommaandedData> appList = new ArrayList<DownloadRecommaandedData>();
            for(int i=0;i<param_list.size();i++){
                ApplicationInfo info = param_list.get(i);
                DownloadRecommaandedData data = new DownloadRecommaandedData();
                data.setName(info.getApplicationName());
                data.setImageUrl(info.getIcon_url());
                data.setProvider("test provider");
                data.setDescription(info.getContents());
                appList.add(data);
            }
            return appList;
        }
    };


    /**
     * Handles each GET_IMAGE task queued in getApplicationIcons; every finished task updates one
     * row.
     */
    private LogicCallback mIconCallback = new LogicCallback() {
        @Override
        public void taskEndCallback(LogicType type, LogicParameter param) throws AppException
        {
            Drawable logo = (Drawable)param.get("drawable");
            DownloadRecommaandedData data = (DownloadRecommaandedData)param.get(PARAM_APPLICATION_INFO);
            // The item is the same object the section adapter holds, so setting the icon and
            // refreshing the combined adapter redraws that row.
            data.setIcon(logo);
            adapter.notifyDataSetChanged();
        }

        @Override
        public void taskCancelCallback(LogicType type, LogicParameter param) {
            // A cancelled image task leads to another startQueue call.
            mLogicManager.startQueue();
        }
    };


    /**
     * リスト情報を更新する
     */
    public void updateList() {
        // mActivity must be an ActivityBase or this cast throws. If the check fails, onError does
        // nothing and the current list stays as it is.
        new AuthChecker().check(mActivity, ((ActivityBase)mActivity).getMarketAuthManager(), ((ActivityBase)mActivity).getDialogManager(),
                new AuthChecker.AuthListener() {
            public void onSuccess (){
                LogicParameter parameter = new LogicParameter();

                // 接続パラメータを退避
                mLastConnectParameter = new HashMap<String, Object>();
                // The copy is taken before the URL is added, so the URL is not part of the saved
                // parameters.
                for (String key : parameter.keySet()) {
                    mLastConnectParameter.put(key, parameter.get(key));
                }

                parameter.put(PARAM_URL, mActivity.getString(R.string.net_baseurl) + mActivity.getString(R.string.net_getRecommend));
                parameter.isSilentMode = false;
                // The result is delivered to mCallback, which fills the list.
                mLogicManager.interruptStart(LogicType.CHECK_BU_APP_LIST, mCallback, parameter);
            }

            public void onError(AuthChecker.ErrorType type, int result_code) {
            }
        }
        );
    }

    /**
     * アプリケーションのアイコンを取得する
     */
    public void getApplicationIcons(ListAdapter listAdapter) {
        // Items with a null or empty image URL get no request and keep no icon.
        for (int i = 0; i < listAdapter.getCount(); i++) {
            DownloadRecommaandedData data = (DownloadRecommaandedData)listAdapter.getItem(i);

            if (data.getImageUrl() != null) {
                if(!TextUtils.isEmpty(data.getImageUrl())){

                    LogicParameter param = new LogicParameter();
                    param.put(PARAM_URL, data.getImageUrl());
                    param.put(PARAM_APPLICATION_INFO, data);

                    mLogicManager.setQueue(LogicType.GET_IMAGE, mIconCallback, param);
                }
            }
        }

        // The queue is started once after all requests are added, and also when none were added.
        mLogicManager.startQueue();

    }


    /**
     * リストのアイテムクリックイベントのリスナーを設定する
     *
     * @param listener アイテムクリックイベントリスナー
     */
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mItemClickListener = listener;
    }

    /**
     * Wraps the caller's listener so it can be set or replaced after the adapter is bound, without
     * registering the list again.
     */
    private AdapterView.OnItemClickListener mPrivateItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            if (mItemClickListener != null) {
                mItemClickListener.onItemClick(parent, view, position, id);
            }

        }
    };

    /**
     * 表示する領域を切り替える
     */
    public void switchView(int type) {
        // Defaults show the main area. For example, switchView(VIEW_TYPE_LOADING) hides the main
        // and error areas and shows only the loading area.
        int mainDisplyType = View.VISIBLE;
        int loadingDisplyType = View.GONE;
        int errorDisplyType = View.GONE;

        switch(type) {
        //エラー表示
        case VIEW_TYPE_ERROR:
            mainDisplyType = View.GONE;
            loadingDisplyType = View.GONE;
            errorDisplyType = View.VISIBLE;
            break;
        //ローディング表示
        case VIEW_TYPE_LOADING:
            mainDisplyType = View.GONE;
            loadingDisplyType = View.VISIBLE;
            errorDisplyType = View.GONE;
            break;
        //メイン表示
        case VIEW_TYPE_MAIN:
            mainDisplyType = View.VISIBLE;
            loadingDisplyType = View.GONE;
            errorDisplyType = View.GONE;
            break;
        // An unknown type returns early and leaves every area's visibility unchanged.
        default:
            return;
        }

        mMainView.setVisibility(mainDisplyType);
        mLoadingView.setVisibility(loadingDisplyType);
        mErrorView.setVisibility(errorDisplyType);
    }


    /**
     * Redraws the combined list without reloading data.
     */
    public void refresh() {
        adapter.notifyDataSetChanged();
    }

}
