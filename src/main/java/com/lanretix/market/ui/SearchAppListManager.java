/*
 * Drives a search result list with two sections: applications of the BU provide target, then all
 * others, each in its own SearchApplicationListAdapter inside one SearchMargeAdapter behind a
 * label view. updateList sends both first-page requests through LogicManager, and
 * GetAppListCallback appends each returned page to the adapter for its LogicType, advances that
 * type's page counter, queues icon fetches and chooses between the loading, error and main views.
 * Auto-reload and taps on a load-more row call nextPage, which pages the BU section until the
 * loaded BU count reaches the reported total. At that point the non-BU label and adapter are
 * appended and paging moves to the non-BU type. mRunning blocks overlapping page requests, and
 * option parameters registered by callers are merged into every request.
 */
package com.lanretix.market.ui;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lanretix.market.R;
import com.lanretix.market.activity.ActivitySearch;
import com.lanretix.market.data.ApplicationInfo;
import com.lanretix.market.data.DataManager;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.logic.LogicCallback;
import com.lanretix.market.logic.LogicManager;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.logic.LogicType;
import com.lanretix.market.util.KPackageManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * アプリ一覧画面表示コントローラ
 *
 */
public class SearchAppListManager {
	/**リスト終端からどのくらい前でロードし始めるか*/
	private static final int LOAD_BEHIND_INDEX = 10;
	/**通信に使うパラメータ PARAM_URL 画面ごとのリクエストURL*/
	private static final String PARAM_URL = "url";
	/**通信に使うパラメータ PARAM_PAGE ページ番号*/
	private static final String PARAM_PAGE = "page";
	/** ダウンロード数順ソート指定 */
	public static final int SORT_DOWNLOAD = -99;
	/** アプリタイプ */
	public static final int APP_TYPE_NULL = 0;
	/**
	 * getConnectionParameter uses these values to pick the provide_target value, and nextPage uses
	 * them to pick the page loader; APP_TYPE_NULL matches neither, so a request built with it has
	 * no provide_target key.
	 */
	public static final int APP_TYPE_BU = 1;
	public static final int APP_TYPE_NON_BU = 2;
	/** BU検索の取得件数 */
	private int buSearchLength = 0;
	/** 通信パラメータ */
	private static final String PARAM_APPLICATION_INFO = "appInfo";

	/**
	 * Sent under PROVIDE_TARGET and also stamped onto each ApplicationInfo by the list callback:
	 * rows from the BU search get PROVIDE_TARGET_BU, and rows from any other type get
	 * PROVIDE_TARGET_NON_BU.
	 */
	private static final String PROVIDE_TARGET_BU = "1";
	private static final String PROVIDE_TARGET_NON_BU = "2";
	private static final String PROVIDE_TARGET= "provide_target";
	/** VIEW */
	protected final int VIEW_TYPE_MAIN = 0;
	/**
	 * switchView acts only on these three values; any other value returns with nothing changed.
	 */
	protected final int VIEW_TYPE_LOADING = 1;
	protected final int VIEW_TYPE_ERROR = 2;
	/** アクティビティ */
	private Activity mActivity = null;
	/** ロジック管理 */
	private LogicManager mLogicManager = null;
	/** レイアウトルートのパネル */
	private FrameLayout mRoot = null;
	/** アプリ一覧 */
	private AutoReloadListView mList = null;
	/** アプリ一覧のアダプタ */
	private SearchApplicationListAdapter mAdapter = null;
	/** マネージャid */
	private int mId = 0;
	/** コントローライベントリスナ */
	private EventListener mListener = null;
	/** 最後のコネクション時の送信パラメータ */
	private Map<String, Object> mLastConnectParameter = null;
	/** 最後のコネクション時の送信パラメータ */
	private Map<String, Object> mLastConnectParameterBu = null;
	/** 最後のコネクション時の送信パラメータ */
	private Map<String, Object> mLastConnectParameterNonBu = null;
	/** メインview */
	private View mMainView = null;
	/** エラーview */
	private View mErrorView = null;
	/** ロードview */
	private View mLoadingView = null;
	/** 現在表示しているview ID */
	private int mCurrentVisibleView = VIEW_TYPE_MAIN;
	/** このリストが表示しているデータの問い合わせURL */
	private String mUrl = null;
	/** 現在ロード済みのページ番号BU */
	private int mBuCurrentPage = 1;
	/** 現在ロード済みのページ番号nonBU */
	private int mNonBuCurrentPage = 1;
	/** Loading type */
	private int mLoadingType = APP_TYPE_BU;
	/** ロード済みBUアプリ件数 */
	private int mLoadedBuAppCount = 0;
	/** 通信中フラグ */
	private boolean mRunning = false;
	/** BU検索 フラグ 読み込みが終わったらtrue */
	private boolean mBuReady = false;
	/** 非BU検索 フラグ 読み込みが終わったらtrue */
	private boolean mNonBuReady = false;
	/** アイテムクリックリスナー */
	private AdapterView.OnItemClickListener mItemClickListener = null;

	/** サービス呼び出しオプション */
	private final HashMap<String, Object> mOptionParameter = new HashMap<String, Object>();
	/**Adapter**/
	private SearchMargeAdapter margeAdapter = null;
	/**レイアウト*/
	private View buView = null;
	/**
	 * Section header views for margeAdapter. buView is added in the constructor, and nonBuView
	 * only once the BU section has been fully loaded.
	 */
	private View nonBuView = null;
	/** Adapter */
	private SearchApplicationListAdapter buAdapter = null;
	/**
	 * buAdapter joins margeAdapter at construction, but nonBuAdapter joins later, so a lookup for
	 * the non-BU type can return null until then; several methods fall back to nonBuAdapter for
	 * that case.
	 */
	private SearchApplicationListAdapter nonBuAdapter = null;
	/**label引き算*/
	private int labelTotal = 0;

	/**
	 * コンストラクタ
	 * @param activity アクティビティ
	 */
	public SearchAppListManager(Activity activity, LogicManager logicManager, int rootViewId, int urlId){
		//Activityセット
		mActivity = activity;
		//Adapter
		buAdapter = new SearchApplicationListAdapter(activity);
		// The LogicType set here is the key that margeAdapter.getWhichAdapter matches, so the type
		// reported by a LogicManager callback selects the section that gets the data.
		buAdapter.setAdapterType(LogicType.APP_BU_SEARCH);
		buAdapter.setIsOther(false);
		nonBuAdapter = new SearchApplicationListAdapter(activity);
		nonBuAdapter.setAdapterType(LogicType.APP_NON_BU_SEARCH);
		nonBuAdapter.setIsOther(true);
		//アプリ情報提供対象
		buAdapter.setProvideTarget(PROVIDE_TARGET_BU);
		nonBuAdapter.setProvideTarget(PROVIDE_TARGET_NON_BU);
		//ロジックセット
		mLogicManager = logicManager;
		//リクエストURLを構築
		mUrl = mActivity.getString(R.string.net_baseurl) + mActivity.getString(urlId);
		//merge_adapter
		margeAdapter = new SearchMargeAdapter(activity);
		//lproot
		mRoot = (FrameLayout)mActivity.findViewById(rootViewId);
		//アダプターにラベルセット
		LayoutInflater inflater = LayoutInflater.from(activity);
		// Only the BU label text is set now; the non-BU label text is set when that section is
		// appended in the list callback.
		buView = inflater.inflate(R.layout.search_app_bu_title, null);
		TextView buLabel = (TextView)buView.findViewById(R.id.search_app_bu_title);
		buLabel.setText(mActivity.getString(R.string.search_app_bu_title));
		nonBuView = inflater.inflate(R.layout.search_app_non_bu_title, null);
		margeAdapter.addLabel(buView);
		// labelTotal counts label rows in the merged list, because onItemClick adds it to adapter
		// indices to find a list position.
		labelTotal++;
		margeAdapter.addAdapter(buAdapter);
		mList = (AutoReloadListView)mRoot.findViewById(R.id.app_list);
		//アダプタ設定
		mList.setSelector(R.drawable.list_selector);
		mList.setAdapter(margeAdapter);
		// mReloadListener only calls nextPage, so auto reloads follow the same mRunning guard and
		// load-type choice as taps on a load-more row.
		mList.setOnAutoReloadListener(mReloadListener, LOAD_BEHIND_INDEX , 2);
		mList.setOnItemClickListener(mPrivateItemClickListener);

		//空ビュー
		mList.setEmptyView(mRoot.findViewById(R.id.empty));
		//リストビュー
		mMainView = mRoot.findViewById(R.id.main);
		//エラービュー
		mErrorView = mRoot.findViewById(R.id.error);
		//ローディングビュー
		mLoadingView = mRoot.findViewById(R.id.loading);
		//初期状態
		switchView(mCurrentVisibleView);

	}

	/**
	 * 一覧を更新するために再取得します。<br>
	 * 取得済みデータは破棄され新しい取得の際は1ページ目が取得されます。
	 */
	public void updateList(){
		// Both flags go false so the loading view stays up until both first-page requests have
		// ended, by success or cancel.
		mBuReady = false;
		mNonBuReady = false;
		//取得パラメータを作成
		LogicParameter parameter = getConnectionParameter(1, APP_TYPE_BU);
		LogicParameter parameterNonBu = getConnectionParameter(1, APP_TYPE_NON_BU);
		//同じパラメータで通信中の場合は何もしない
		if(mRunning == true){
			// Only the BU parameter is compared, against mLastConnectParameter. While a request
			// runs with different parameters, a new pair of requests still starts.
			if(isSameParameter(parameter) == true){ return; }
		}
		//通信中フラグを立てる
		mRunning = true;
		//ロード済みカウンタを更新
		mBuCurrentPage = 1;
		// The counters hold the next page to request; the callback increments one after each page
		// it adds.
		mNonBuCurrentPage = 1;
		//最後の送信パラメータを保持
		mLastConnectParameterBu = new HashMap<String, Object>();
		// The parameters are copied into a plain map so that isSameParameter later compares
		// against the values as sent.
		for(String key: parameter.keySet()){
			mLastConnectParameterBu.put(key, parameter.get(key));
		}
		// mLastConnectParameter points at the BU copy, so the next duplicate check compares
		// against the BU first-page request.
		mLastConnectParameter = mLastConnectParameterBu;
		mLastConnectParameterNonBu = new HashMap<String, Object>();
		for(String key: parameterNonBu.keySet()){
			mLastConnectParameterNonBu.put(key, parameterNonBu.get(key));
		}
		//通信開始
		if(mActivity instanceof ActivitySearch){
			// The BU section pages first; mLoadingType moves to non-BU only after every BU item
			// has been loaded.
			mLoadingType = APP_TYPE_BU;
			//BU BUのみを返却
			mLogicManager.interruptStart(LogicType.APP_BU_SEARCH, new GetAppListCallback(mLastConnectParameterBu), parameter);
			//nonBU 非BUのみを返却
			mLogicManager.interruptStart(LogicType.APP_NON_BU_SEARCH, new GetAppListCallback(mLastConnectParameterNonBu), parameterNonBu);
		}
		//ビューを切り替え
		switchView(VIEW_TYPE_LOADING);
	}

	/**
	 * Both sections share one listener, so download taps from either one reach the same handler.
	 */
	public void setDownloadButtonClickListener(DownloadButtonListener listener){
		buAdapter.mDownloadButtonListener = listener;
		nonBuAdapter.mDownloadButtonListener = listener;
	}


	/**
	 * 次のページのファイルを読み込みます。
	 */
	public void nextPage(){
		//通信中の場合何もしない
		if(mRunning == true){ return; }
		//タイプごとの処理へ
		if(mLoadingType == APP_TYPE_BU){
			// mLoadingType decides the section: BU until its total is reached, then non-BU.
			loadNextPageForBU();
		} else if(mLoadingType == APP_TYPE_NON_BU){
			// With check true, the non-BU loader skips the request when its adapter shows no
			// load-more row.
			loadNextPageForNonBU(true);
		}
	}

	/**
	 * 次のページのファイルを読み込みます。<br>
	 */
	private void loadNextPageForBU(){
		//BUアダプターを検索
		mAdapter = (SearchApplicationListAdapter)margeAdapter.getWhichAdapter(LogicType.APP_BU_SEARCH);
		//Noviewを消す
		mAdapter.setNoMoreVisibility(false);
		//次のページがない場合は何もしない
		if(mAdapter.isVisibleLoadMore() == false){ return; }
		//通信中フラグを立てる
		mRunning = true;
		//取得パラメータを作成
		LogicParameter parameter = getConnectionParameter(mBuCurrentPage, APP_TYPE_BU);
		//サイレントモード(通信ランプを点灯しない)に設定
		parameter.isSilentMode = true;
		//最後の送信パラメータを保持
		mLastConnectParameter = new HashMap<String, Object>();
		// This page's parameters replace the last-sent copy; the page number differs from the
		// updateList copy, so a later updateList is not treated as a duplicate.
		for(String key: parameter.keySet()){
			mLastConnectParameter.put(key, parameter.get(key));
		}

		//通信開始
		if(mActivity instanceof ActivitySearch){
			// The page sent is mBuCurrentPage, which the callback advanced after the previous BU
			// page; after page 1 it is 2.
			mLogicManager.interruptStart(LogicType.APP_BU_SEARCH, new GetAppListCallback(mLastConnectParameter), parameter);
		}

		//ビューを更新中に表示
		mAdapter.setMode(R.id.loadmore_loading);
	}

	/**
	 * 次のページのファイルを読み込みます。<br>
	 * @param check 次のページの有無をチェックする場合はtrue
	 */
	private void loadNextPageForNonBU(boolean check){
		//非BUアダプターを検索
		mAdapter = (SearchApplicationListAdapter)margeAdapter.getWhichAdapter(LogicType.APP_NON_BU_SEARCH);
		//Noviewを消す
		mAdapter.setNoMoreVisibility(false);
		//次のページがない場合は何もしない
		if(check == true){
			// The load-more check applies only when the caller asks for it; with check false the
			// next page is requested regardless.
			if(mAdapter.isVisibleLoadMore() == false){ return; }
		}
		//通信中フラグを立てる
		mRunning = true;
		//取得パラメータを作成
		LogicParameter parameter = getConnectionParameter(mNonBuCurrentPage, APP_TYPE_NON_BU);
		//サイレントモード(通信ランプを点灯しない)に設定
		parameter.isSilentMode = true;
		//最後の送信パラメータを保持
		mLastConnectParameter = new HashMap<String, Object>();
		for(String key: parameter.keySet()){
			mLastConnectParameter.put(key, parameter.get(key));
		}

		//通信開始
		if(mActivity instanceof ActivitySearch){
			// The page sent is mNonBuCurrentPage, advanced by the callback after each non-BU page.
			mLogicManager.interruptStart(LogicType.APP_NON_BU_SEARCH, new GetAppListCallback(mLastConnectParameter), parameter);
		}

		//ビューを更新中に表示
		mAdapter.setMode(R.id.loadmore_loading);
	}

	/**
	 * アイコンの取得を開始します、<br>
	 * キューを使用します。
	 */
	public void getApplicationIcons(LogicType adapterType){
		//アダプター検索
		SearchApplicationListAdapter adapter = (SearchApplicationListAdapter)margeAdapter.getWhichAdapter(adapterType);
		// No adapter is registered for the type until the non-BU section is appended, so a non-BU
		// result before then falls back to nonBuAdapter.
		if(adapter == null){
			adapter = nonBuAdapter;
		}
		//読み込み開始
		for(int i = 0; i < adapter.getArrayCount(); i++){
			// Every item is scanned on each call, but only items with no icon and a non-empty icon
			// URL are queued.
			ApplicationInfo info = adapter.getItem(i);
			//アイコンが既にあるかを確認。
			if(info.getIcon() == null){
				//アイコンが設定されていない場合は取得
				if(TextUtils.isEmpty(info.getIcon_url()) == false){
					//取得パラメータを作成
					LogicParameter imageParam = new LogicParameter();
					imageParam.put(PARAM_URL, info.getIcon_url());
					imageParam.put(PARAM_APPLICATION_INFO, info);
					// The ApplicationInfo travels inside the parameter, so mIconCallback can set
					// the icon on that exact object whichever section holds it.
					imageParam.isSilentMode = true;
					// setQueue only enqueues; nothing runs until startQueue after the loop.
					mLogicManager.setQueue(LogicType.GET_IMAGE, mIconCallback, imageParam);
				}
			}
		}
		//キュー稼働開始
		mLogicManager.startQueue();
	}
	/** アイコン取得コールバック **/
	private LogicCallback mIconCallback = new LogicCallback() {
		// Takes the drawable from the result under "drawable", stores it on the ApplicationInfo
		// passed with the request, and notifies margeAdapter so both sections redraw.
		@Override
		public void taskEndCallback(LogicType type, LogicParameter param) throws AppException {
			mAdapter = (SearchApplicationListAdapter)margeAdapter.getWhichAdapter(type);
			//アイコン適応
			Drawable icon = (Drawable)param.get("drawable");
			ApplicationInfo app = (ApplicationInfo)param.get(PARAM_APPLICATION_INFO);
			app.setIcon(icon);
			//データ更新
			margeAdapter.notifyDataSetChanged();
		}

		// A cancelled icon request restarts the queue so the remaining icon requests still run.
		@Override
		public void taskCancelCallback(LogicType type, LogicParameter param) {
			//キュー稼働を再開
			mLogicManager.startQueue();
		}
	};

	/**
	 * アイテムがクリック
	 */
	private AdapterView.OnItemClickListener mPrivateItemClickListener = new AdapterView.OnItemClickListener(){
		// Load-more rows are found by mapping adapter indices to merged-list positions. With one
		// label and a BU load-more index of 20, a tap at position 21 loads the next page. After
		// the non-BU section is added (labelTotal 2), with bu.getCount() 21 and a non-BU load-more
		// index of 5, position 28 does.
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			//BUアダプター
			SearchApplicationListAdapter bu = (SearchApplicationListAdapter)margeAdapter.getWhichAdapter(LogicType.APP_BU_SEARCH);
			//非BUAP
			mAdapter = (SearchApplicationListAdapter)margeAdapter.getWhichAdapter(LogicType.APP_NON_BU_SEARCH);
			if (bu != null && (bu.getLoadMoreViewIndex() + labelTotal) == position) {
				nextPage();
			} else if (bu != null && mAdapter != null && (bu.getCount() + mAdapter.getLoadMoreViewIndex()+ labelTotal) == position) {
				nextPage();
			} else {
				// Every other position goes to mItemClickListener, which must have been set
				// through setOnItemClickListener before taps arrive.
				mItemClickListener.onItemClick(parent, view, position, id);
			}
		}
	};

	/**
	 * リスナをセットします。
	 * @param listener
	 */
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener){
		mItemClickListener = listener;
	}

	/**
	 * 表示するviewを切り替えます。<br>
	 * @param view layoutID
	 */
	public void switchView(int view){
		// All three views start GONE so exactly one becomes VISIBLE.
		int main = View.GONE;
		int loading = View.GONE;
		int error = View.GONE;
		switch(view){
		case VIEW_TYPE_MAIN:
			main = View.VISIBLE;
			break;
		case VIEW_TYPE_LOADING:
			loading = View.VISIBLE;
			break;
		case VIEW_TYPE_ERROR:
			error = View.VISIBLE;
			break;
		default :
			// An unknown view type returns before any visibility change, leaving
			// mCurrentVisibleView as it was.
			return;
		}
		mMainView.setVisibility(main);
		mLoadingView.setVisibility(loading);
		mErrorView.setVisibility(error);
		//表示中ビューを変更
		mCurrentVisibleView = view;
	}

	/**
	 * 通信用パラメータを取得します。<br>
	 * @param page ページ番号
	 * @param appType アプリタイプ
	 * @return
	 */
	private LogicParameter getConnectionParameter(int page, int appType){
		// The request holds the list URL, the provide_target for the type, the page number as a
		// string, and then every registered option.
		LogicParameter parameter = new LogicParameter();
		//URL設定
		parameter.put(PARAM_URL, mUrl);
		//アプリタイプ設定
		switch(appType){
		//BUのみ返却
		case APP_TYPE_BU:
			// For APP_TYPE_BU the request asks for BU applications only.
			parameter.put(PROVIDE_TARGET, PROVIDE_TARGET_BU);
			break;
		//非BUのみ返却
		case APP_TYPE_NON_BU:
			// For APP_TYPE_NON_BU the request asks for non-BU applications only.
			parameter.put(PROVIDE_TARGET, PROVIDE_TARGET_NON_BU);
			break;
		}
		//ページ指定
		parameter.put(PARAM_PAGE, String.valueOf(page));
		// サービス呼び出しオプションがあれば追加
		if(mOptionParameter.size() > 0){
			// Options apply to every request built after registration; options whose value is null
			// are skipped.
			Set<String> keys = mOptionParameter.keySet();
			for(String key : keys){
				Object value = mOptionParameter.get(key);
				// ダウンロード数順ソートの場合はこの場で値を変換
				if("KEY_LOGIC_SORT".equals(key)){
					// A sort option whose text equals SORT_DOWNLOAD (-99) is swapped for a
					// resource string specific to the type, so BU and non-BU requests carry
					// different sort values. The value can be an Integer or a String because it is
					// compared through toString.
					if (value != null && String.valueOf(SORT_DOWNLOAD).equals(value.toString())){
						if(APP_TYPE_BU == appType) {
							value = mActivity.getResources().getString(R.string.sort_value_download_count_bu);
							parameter.put(key, value);
							// continue skips the generic put below, which would otherwise
							// overwrite the converted value with the raw -99.
							continue;
						}
						if(APP_TYPE_NON_BU == appType) {
							value = mActivity.getResources().getString(R.string.sort_value_download_count_non_bu);
							parameter.put(key, value);
							continue;
						}
					}
				}
				// Every option other than a converted sort is copied as is.
				if (value != null) {
					parameter.put(key, value);
				}
			}
		}
		return parameter;
	}

	/**
	 * 送信パラメータが前回と同じかを返します。<br>
	 * @param param チェックするパラメータ
	 * @return 同じ場合はtrue
	 */
	private boolean isSameParameter(LogicParameter param) {
		//最後に送信したパラメータを取得
		Map<String, Object> last = mLastConnectParameter;
		//パラメータが存在しない場合は等号ではない
		if(last == null || param == null){ return false; }
		//KEYが違う
		if(param.keySet().equals(last.keySet()) == false){ return false; }
		//KEYは一緒だけど中身の値が違う
		Set<String> keys = last.keySet();
		// Values are compared with equals on the last-sent map's values, key by key, after the key
		// sets have matched.
		for(String key : keys){
			if(last.get(key).equals(param.get(key)) == false){ return false; }
		}
		//同じパラメータ
		return true;
	}

	/**
	 * サービス呼び出しオプションを登録します。<br>
	 * @param key
	 * @param value
	 */
	public void putOptionParameter(String key, Object value){
		// Options take effect on the next request built; requests already running keep the values
		// they were sent with.
		mOptionParameter.put(key, value);
	}

	/**
	 * サービス呼び出しオプションを削除します。<br>
	 * @param key
	 */
	public void removeOptionParameter(String key){
		mOptionParameter.remove(key);
	}

	/**
	 * サービス呼び出しオプションをクリアします。<br>
	 */
	public void clearOptionParameter(){
		mOptionParameter.clear();
	}

	/**
	 * アイテム一覧のデータセットビューを通知します。
	 */
	public void refresh(){
		margeAdapter.refresh();
	}

	/**
	 * アイテムの個数を取得します。<br>
	 */
	public int getItemCount(){
		return margeAdapter.getItemCount();
	}

	/**
	 * アプリ一覧取得のコールバックです。<br>
	 * １ページ読み込みごとに呼び出されます。
	 *
	 */
	private class GetAppListCallback implements LogicCallback{
		/**通信パラメータ*/
		@SuppressWarnings("unused")
		public GetAppListCallback(Map<String, Object> mParameter){
		}

		/**
		 * Runs once for each page response, from either search type.
		 */
		@Override
		public void taskEndCallback(LogicType type, LogicParameter param) throws AppException {
			//スクロール位置を保持
			int scrollPosition = mList.getFirstVisiblePosition() + 1;
			// mRunning is cleared first, so paging can resume even when the response is incomplete
			// and the method returns early.
			mRunning = false;
			//データを取得
			String currentPage;
			String total;
			List<ApplicationInfo> list;
			switch(type){
			case APP_BU_SEARCH:
				currentPage = (String)param.get("KEY_LOGIC_PAGE");
				total = (String)param.get("KEY_LOGIC_TOTAL");
				list = (List<ApplicationInfo>)param.get("KEY_LOGIC_APPLICATION");
				buSearchLength = list != null ? list.size() : 0;
				// buSearchLength counts this page, and mLoadedBuAppCount keeps a running total;
				// two BU pages of 20 give 40, which is later compared with total.
				mLoadedBuAppCount = mLoadedBuAppCount + buSearchLength;
				if (list != null && list.size() > 0) {
					TextView searchAppBuTitle = (TextView) buView.findViewById(R.id.search_app_bu_title);
					searchAppBuTitle.setVisibility(View.VISIBLE);
				}
				// The ready flag is set before the completeness check, so an incomplete response
				// still counts as finished for the view switch.
				mBuReady = true;
				break;
			case APP_NON_BU_SEARCH:
				currentPage = (String)param.get("KEY_LOGIC_PAGE");
				total = (String)param.get("KEY_LOGIC_TOTAL");
				list = (List<ApplicationInfo>)param.get("KEY_LOGIC_APPLICATION");
				if (list != null && list.size() > 0) {
					TextView searchAppNonBuTitle = (TextView) nonBuView.findViewById(R.id.search_app_non_bu_title);
					searchAppNonBuTitle.setVisibility(View.VISIBLE);
				}
				mNonBuReady = true;
				break;
			default:
				// Types other than the two searches read their data under different keys.
				currentPage = (String)param.get(PARAM_PAGE);
				total = (String)param.get("total");
				list = (List<ApplicationInfo>)param.get("application_list");
				break;
			}

			// Items are tagged before the completeness check; the loop condition handles a null
			// list.
			for(int i =0; list != null && i < list.size(); i++){
				if(type == LogicType.APP_BU_SEARCH){
					list.get(i).setAppType(PROVIDE_TARGET_BU);
				}else{
					list.get(i).setAppType(PROVIDE_TARGET_NON_BU);
				}
			}

			//最低限のパラメータがはいっていなければ何もしない
			if( currentPage == null || total == null || list == null ){
				// A response missing page, total or list returns before any adapter is touched.
				return;
			}
			//アダプター検索
			mAdapter = (SearchApplicationListAdapter)margeAdapter.getWhichAdapter(type);
			if(mAdapter != null){
				//Noviewを消す
				mAdapter.setNoMoreVisibility(false);
			}else{
				// Before the non-BU section is appended, the non-BU type finds no adapter, so data
				// goes straight to nonBuAdapter.
				mAdapter = nonBuAdapter;
			}
			// Integer.parseInt throws NumberFormatException if total is not numeric.
			mAdapter.setMaxCount(Integer.parseInt(total));

			// The adapter is cleared only while neither page counter has advanced, that is, for
			// the first response after updateList.
			if(mBuCurrentPage == 1 && mNonBuCurrentPage == 1){
				//クリア
				mAdapter.clear();
			}
			//ロード済みページ番号を更新
			switch(type){
			case APP_BU_SEARCH:
				// The counter moves on only after a page has been accepted, so an incomplete
				// response leaves the same page to be requested again.
				++mBuCurrentPage;
				break;
			case APP_NON_BU_SEARCH:
				++mNonBuCurrentPage;
				break;
			}

			//アイテムの追加
			mAdapter.setNotifyOnChange(false);
			for(int i = 0; i < list.size(); i++){
				mAdapter.add(list.get(i));
			}
			mAdapter.setNotifyOnChange(true);
			margeAdapter.notifyDataSetChanged();
			//アイコンの取得を開始
			getApplicationIcons(type);
			//ビューを切り替え
			if(mBuReady == true && mNonBuReady == true){
				// The main view appears only once both first-page requests have finished.
				switchView(VIEW_TYPE_MAIN);
			}
			//非BUアイテムの追加
			if(type == LogicType.APP_BU_SEARCH && mLoadedBuAppCount >= Integer.parseInt(total) ) {
				mLoadingType = APP_TYPE_NON_BU;
				TextView searchAppNonBuTitle = (TextView) nonBuView.findViewById(R.id.search_app_non_bu_title);
				searchAppNonBuTitle.setText(mActivity.getString(R.string.search_app_non_bu_title));
				margeAdapter.addLabel(nonBuView);
				labelTotal++;
				// The list adapter is set to null and then back to margeAdapter around the change,
				// so the list takes up the newly added section.
				mList.setAdapter(null);
				margeAdapter.addAdapter(nonBuAdapter);
				mList.setAdapter(margeAdapter);

				// The scroll position (first visible row plus one) is restored only when this was
				// not page 1.
				if (!"1".equals(currentPage)) {
					mList.setSelection(scrollPosition);
				}
		    }
			// onLoaded fires for every page that passes the completeness check.
			if(mListener != null){
				mListener.onLoaded(getId());
			}

		}

		/**
		 * Runs when a page request for either search type is cancelled.
		 */
		@Override
		public void taskCancelCallback(LogicType type, LogicParameter param) {
			//ロジック終了
			switch(type){
			case APP_BU_SEARCH:
				mBuReady = true;
				break;
			case APP_NON_BU_SEARCH:
				mNonBuReady = true;
				break;
			}
			//アダプター検索
			mAdapter = (SearchApplicationListAdapter)margeAdapter.getWhichAdapter(type);
			if(mAdapter != null){
				//ロード表示を通常に戻す
				mAdapter.setMode(R.id.loadmore_normal);
			}
			// mRunning is cleared so later nextPage calls can proceed.
			mRunning = false;
			// 1ページ目のロードが終わっていないときはエラー画面を出す
			if(mBuCurrentPage == 1 && mNonBuCurrentPage == 1){
				if(mBuReady == true && mNonBuReady == true){
					switchView(VIEW_TYPE_ERROR);
				}
			} else if(mBuReady == true && mNonBuReady == true){
				switchView(VIEW_TYPE_MAIN);
			}

			if (mListener != null) {
				// onError fires on every cancellation, including failures after earlier pages
				// succeeded.
				mListener.onError(getId());
			}
		}
	}

	/**
	 * 自動リロード時に次のページを読み込みます。
	 */
	private AutoReloadListView.AutoReloadListener mReloadListener = new AutoReloadListView.AutoReloadListener() {
		@Override
		public void onAutoReload(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// Scroll position arguments are ignored; the load decision is left to nextPage.
			nextPage();
		}
	};

	/**
	 * マネージャIDを保持します。
	 * @param id
	 */
	public void setId(int id){ mId = id; }

	/**
	 * マネージャIDを返却します。
	 * @return
	 */
	public int getId() { return mId; }

	/**
	 * コントローライベントリスナを登録します。
	 * @param listener
	 */
	public void setEventListener(EventListener listener){ mListener = listener; }

	/**アプリ一覧の読み込み中かを返却します。
	 * @return
	 */
	public boolean isUpdateRunning(){ return mRunning; }

	/**
	 * 現在持っているデータを全て刷新します。<br/>
	 * 取得済みデータは破棄されます。
	 */
	public void clear(){
		// The adapters and the BU count are reset here, but the page counters and ready flags are
		// not; updateList resets those.
		buAdapter.clear();
		nonBuAdapter.clear();
		margeAdapter.clear();
		mLoadedBuAppCount = 0;
		// If the non-BU section was appended, nonBuAdapter is removed, then the last entry in
		// adapterList is removed, and labelTotal drops by one to undo the increment made when the
		// section was added.
		if (margeAdapter.hasAdapter(nonBuAdapter)) {
			margeAdapter.removeAdapter(nonBuAdapter);
			margeAdapter.removeAdapter(margeAdapter.adapterList.size() - 1);
			labelTotal--;
		}
	}

	/**
	 * コントローライベントリスナ
	 *
	 */
	public interface EventListener {
		/**
		 * 次ページロード完了時のイベントです。<br>
		 * 次ページがありロード済みの際にも通知されます。
		 * @param id
		 */
		void onLoaded(int id);
		/**
		 * ロードエラー時にイベントです。
		 * @param id
		 */
		void onError(int id);
	}

	/**
	 * Marks the first item whose package matches as downloaded and records the installed version
	 * code. The BU section is searched only when the DataManager BU flag is "1", and the method
	 * returns at the first match, so the non-BU section is searched only when no BU item matched.
	 */
	public void changeSilentAppDlFlg(String pkgName) {
		if (!TextUtils.isEmpty(pkgName)) {
			KPackageManager kpm = new KPackageManager(mActivity.getApplicationContext());
			if ("1".equals(DataManager.getInstance().getBuFlag())) {
				int buCount = buAdapter.getArrayCount();
				for (int i = 0; i < buCount; i++) {
					ApplicationInfo info = buAdapter.getItem(i);
					if (info != null && pkgName.equals(info.getPackageName())) {
						info.setDownloadFlag("1");
						info.setLocalVersionCode(kpm.getVersionCode(pkgName));
						return;
					}
				}
			}

			int nonBuCount = nonBuAdapter.getArrayCount();
			for (int i = 0; i < nonBuCount; i++) {
				ApplicationInfo info = nonBuAdapter.getItem(i);
				if (info != null && pkgName.equals(info.getPackageName())) {
					info.setDownloadFlag("1");
					info.setLocalVersionCode(kpm.getVersionCode(pkgName));
					return;
				}
			}
		}
	}
}
