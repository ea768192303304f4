/*
 * Drives a tablet search result grid showing two result groups, BU apps and then non-BU apps,
 * fetched page by page through LogicManager. updateList requests BU page 1. Each
 * GetAppListCallback result goes to setBuApps or setNonBuApps, then updateAdapter copies buList
 * and nonbuList into the two adapters held by the merge adapter, and icon downloads are queued.
 * When a BU page is short or reaches the total, loading switches to non-BU: startNonBuSearch
 * fetches the first page and nextPage continues from there. mRunning allows one list request at a
 * time, and mLastConnectParameter lets updateList ignore an identical request while one runs.
 */
package com.lanretix.market.ui;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import com.lanretix.market.R;
import com.lanretix.market.activity.ActivitySearchTablet;
import com.lanretix.market.data.ApplicationInfo;
import com.lanretix.market.data.DataManager;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.logic.LogicCallback;
import com.lanretix.market.logic.LogicManager;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.logic.LogicType;
import com.lanretix.market.util.KPackageManager;
import com.lanretix.market.util.KStringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * タブレット向け検索アプリ一覧管理クラス
 */
public class SearchAppListManagerTablet
{
	/** ログタグ */
	private static final String TAG = SearchAppListManagerTablet.class.getSimpleName();
	
	/** BUアプリ識別子 */
	private static final String PROVIDE_TARGET_BU = "1";
	/** 非BUアプリ識別子 */
	private static final String PROVIDE_TARGET_NON_BU = "2";
	/** APIのパラメータ(BUフラグ) */
	private static final String PROVIDE_TARGET = "provide_target";
	
	/** APIのパラメータ(URL) */
	private static final String PARAM_URL = "url";
	/** アプリリクエストAPI(ページ番号) */
	private static final String PARAM_PAGE = "page";
	/** APIのパラメータ(アプリ情報) */
	private static final String PARAM_APPLICATION_INFO = "appInfo";
	
	/** 一覧の末尾から何番目でアプリを取得するか */
	private static final int LOAD_BEHIND_INDEX = 10;
	
	/** 1ページあたりのアプリ取得数 */
	private static final int NUMBER_OF_APPS_PER_PAGE = 25;
	
	/**
	 * No switch in this class has a case for this value: nextPage returns without a request and
	 * getConnectionParameter adds no provide_target.
	 */
	public static final int APP_TYPE_NULL = 0;
	/** アプリ種別:BUアプリ */
	public static final int APP_TYPE_BU = 1;
	/** アプリ種別:非BUアプリ */
	public static final int APP_TYPE_NON_BU = 2;
	
	/**
	 * getConnectionParameter looks for this value in string form under KEY_LOGIC_SORT and swaps it
	 * for a separate download-count sort string for each group.
	 */
	public static final int SORT_DOWNLOAD = -99;
	
	private Activity mActivity = null;
	private LogicManager mLogicManager = null;
	private AutoReloadGridView mList = null;
	/**
	 * Key/value copy of the latest list request, compared by isSameParameter so that updateList
	 * skips a repeat while a request runs.
	 */
	private Map<String, Object> mLastConnectParameter = null;
	
	private View mMainView = null;
	private View mErrorView = null;
	private View mLoadingView = null;
	/**
	 * Installed as the grid's empty view only after both groups have finished; until then the
	 * loading view fills that role.
	 */
	private View mEmptyView = null;
	
	protected final int VIEW_TYPE_MAIN = 0;
	protected final int VIEW_TYPE_LOADING = 1;
	protected final int VIEW_TYPE_ERROR = 2;
	
	/**
	 * Written only by switchView; otherwise read only at construction.
	 */
	private int mCurrentVisibleView = VIEW_TYPE_MAIN;
	
	/**
	 * Base URL resource plus the urlId resource, built once in the constructor and sent with every
	 * list request.
	 */
	private String mUrl = null;
	/* 次に読み込むページ */
	private int mBuCurrentPage = 1;
	/**
	 * Next non-BU page to request; advanced only after a handled non-BU result, reset to 1 by
	 * updateList.
	 */
	private int mNonBuCurrentPage = 1;
	/**
	 * Group that nextPage fetches: BU until setBuApps meets the last BU page, then non-BU.
	 */
	private int mLoadingType = APP_TYPE_BU;
	/**
	 * Set by updateList and nextPage, cleared by both GetAppListCallback methods; nextPage does
	 * nothing while it is true.
	 */
	private boolean mRunning = false;
	/**
	 * Set when a group's result or cancellation arrives; when both are true, the empty view may be
	 * shown and a page-1 cancellation can show the error view.
	 */
	private boolean mBuReady = false;
	private boolean mNonBuReady = false;
	
	/**
	 * Extra request parameters merged into every request by getConnectionParameter.
	 */
	private final HashMap<String, Object> mOptionParameter = new HashMap<String, Object>();
	
	private SearchMargeAdapterTablet margeAdapter = null;
	private SearchApplicationListAdapterTablet buAdapter = null;
	private SearchApplicationListAdapterTablet nonBuAdapter = null;
	
	/**
	 * Results collected across pages; updateAdapter replaces each adapter's contents with these
	 * lists.
	 */
	private ArrayList<ApplicationInfo> buList = null;
	private ArrayList<ApplicationInfo> nonbuList = null;
	/**
	 * Ids of every BU app received in the current search, used by setNonBuApps to drop non-BU
	 * duplicates.
	 */
	private Set<String> buAppIdSet = new HashSet<String>();
	/**
	 * Last BU page, held back until non-BU results arrive or non-BU is cancelled, so that page and
	 * the non-BU group appear together.
	 */
	private List<ApplicationInfo> tmpBuList = null;
	
	private int nonBuTotal = 0;
	/**
	 * Duplicates dropped so far; the non-BU max count is nonBuTotal minus this, e.g. total 40 with
	 * 3 duplicates gives 37.
	 */
	private int nonBuRemoveCount = 0;
	
	/**
	 * rootViewId must name a FrameLayout containing app_list (an AutoReloadGridView) and the main,
	 * error, loading and empty views.
	 */
	public SearchAppListManagerTablet(Activity activity, LogicManager logicManager, int rootViewId, int urlId)
	{
		/** アクティビティ インスタンス */
		mActivity = activity;
		/** ロジック管理 インスタンス */
		mLogicManager = logicManager;
		mUrl = mActivity.getString(R.string.net_baseurl)
			+ mActivity.getString(urlId);
		
		// The two adapters differ in logic type, isOther flag and provide target; the merge
		// adapter is later searched by logic type to find them.
		buAdapter = new SearchApplicationListAdapterTablet(activity);
		buAdapter.setAdapterType(LogicType.APP_BU_SEARCH);
		buAdapter.setIsOther(false);
		buAdapter.setProvideTarget(PROVIDE_TARGET_BU);
		
		nonBuAdapter = new SearchApplicationListAdapterTablet(activity);
		nonBuAdapter.setAdapterType(LogicType.APP_NON_BU_SEARCH);
		nonBuAdapter.setIsOther(true);
		nonBuAdapter.setProvideTarget(PROVIDE_TARGET_NON_BU);
		
		margeAdapter = new SearchMargeAdapterTablet(activity);
		margeAdapter.addAdapter(buAdapter);
		margeAdapter.addAdapter(nonBuAdapter);
		
		FrameLayout frameLayout = (FrameLayout) mActivity.findViewById( rootViewId );
		
		/** 一覧View 初期化処理 */
		mList = (AutoReloadGridView) frameLayout.findViewById(R.id.app_list);
		mList.setSelector(R.drawable.list_selector);
		mList.setAdapter(margeAdapter);
		// Auto-reload calls nextPage, which ignores the call while a request is running.
		mList.setOnAutoReloadListener(new AutoReloadGridView.AutoReloadListener() {
			public void onAutoReload(AbsListView view ,int visibleItemCount,int totalItemCount ,int totalCount)
			{
				nextPage();
			}
		}, LOAD_BEHIND_INDEX, 2);
		/* アイテムタップ時に呼ばれるリスナーを追加 */
		
		mList.setOnItemClickListener(mPrivateItemClickListener);
		
		/* 各ビューをセット */
		mMainView = frameLayout.findViewById(R.id.main);
		mErrorView = frameLayout.findViewById(R.id.error);
		mLoadingView = frameLayout.findViewById(R.id.loading);
		mEmptyView = frameLayout.findViewById(R.id.empty);
		mList.setEmptyView(mEmptyView);
		// Hidden at first so no empty message shows before any search.
		mEmptyView.setVisibility(View.GONE);
		
		/* メイン画面を表示する */
		switchView(mCurrentVisibleView);
	}
	
	/**
	 * アプリ一覧を更新する
	 */
	public void updateList()
	{
		// リスト更新
		LogicParameter param = getConnectionParameter(1, APP_TYPE_BU);
		
		// 同じパラメータで既に読み込み中
		if (mRunning == true && isSameParameter(param) == true)
		{
			// Do Nothing.
			return;
		}
		else
		{
			// Starting a new search resets both page counters and readiness flags.
			mRunning = true;
			mBuCurrentPage = 1;
			mNonBuCurrentPage = 1;
			mBuReady = false;
			mNonBuReady = false;
			mLastConnectParameter = new HashMap<String, Object>();
		} // else
		
		Set<String> set = param.keySet();
		Iterator<String> ite = set.iterator();
		while (ite.hasNext() == true)
		{
			String key = ite.next();
			mLastConnectParameter.put(key, param.get(key));
		} // while
		
		// 検索以外が開始された場合は実行しない
		if (mActivity instanceof ActivitySearchTablet)
		{
			// Per-search duplicate tracking and lists are reset, so a new search discards earlier
			// results.
			nonBuRemoveCount = 0;
			nonBuTotal = 0;
			buAppIdSet.clear();
			
			buList = new ArrayList<ApplicationInfo>();
			nonbuList = new ArrayList<ApplicationInfo>();
			mLoadingType = APP_TYPE_BU;
			// Every new search starts with BU page 1; non-BU follows only once BU is exhausted.
			mLogicManager.interruptStart(LogicType.APP_BU_SEARCH,
					new GetAppListCallback(), param);
			mEmptyView.setVisibility(View.GONE);
			// While results are pending, an empty grid shows the loading view instead of the empty
			// message.
			mList.setEmptyView(mLoadingView);
		} // if
		
		switchView(VIEW_TYPE_LOADING);
	} // updateList()
	
	/**
	 * 次ページを読み込む
	 */
	public void nextPage()
	{
		if (mRunning == true)
		{
			return;
		}
		
		LogicType type = null;
		int nextPage = 1;
		SearchApplicationListAdapterTablet adapter = null;
		
		// Chooses the group's logic type and its next page counter; any other loading type sends
		// no request.
		switch (mLoadingType)
		{
			case APP_TYPE_BU:
				
				type = LogicType.APP_BU_SEARCH;
				nextPage = mBuCurrentPage;
				break;
			
			case APP_TYPE_NON_BU:
				
				type = LogicType.APP_NON_BU_SEARCH;
				nextPage = mNonBuCurrentPage;
				break;
			
			default:
				return;
		} // switch
		
		adapter = (SearchApplicationListAdapterTablet) margeAdapter
				.getWhichAdapter(type);
		// Hides the "no more" footer before checking whether more can be loaded.
		adapter.setNoMoreVisibility(false);
		
		// Nothing is requested when the adapter reports its load-more footer hidden.
		if (adapter.isVisibleLoadMore() == false)
		{
			return;
		}
		
		mRunning = true;
		
		LogicParameter param = getConnectionParameter(nextPage, mLoadingType);
		// Follow-up pages run in silent mode.
		param.isSilentMode = true;
		
		mLastConnectParameter = new HashMap<String, Object>();
		
		Set<String> set = param.keySet();
		Iterator<String> ite = set.iterator();
		while (ite.hasNext() == true)
		{
			String key = ite.next();
			mLastConnectParameter.put(key, param.get(key));
		} // while
		
		// 検索以外が開始された場合は実行しない
		if (mActivity instanceof ActivitySearchTablet)
		{
			mLogicManager.interruptStart(type,
					new GetAppListCallback(), param);
		}

		// Footer shows loading; taskCancelCallback sets it back to loadmore_normal.
		adapter.setMode(R.id.loadmore_loading);
	} // nextPage()
	
	/**
	 * ダウンロードボタンがタップされた時に呼ばれる通知クラスを設定
	 * @param listener 通知クラス
	 */
	public void setDownloadButtonClickListener(DownloadButtonListener listener)
	{
		buAdapter.mDownloadButtonListener = listener;
		nonBuAdapter.mDownloadButtonListener = listener;
	}
	
	private void setBuApps(List<ApplicationInfo> result, int total, int page)
	{
		mBuReady = true;
		
		for (ApplicationInfo info : result)
		{
			// Marks each item as BU, the same value as PROVIDE_TARGET_BU.
			info.setAppType("1");
		}
		
		for (ApplicationInfo info : result)
		{
			// Ids are recorded before the page check, so the last BU page's ids also filter non-BU
			// results.
			buAppIdSet.add(info.getApplicationId());
		}
		
		int countThis = result.size();
		int countSum = buList.size();
		
		// A full page with more remaining keeps BU loading. Example: total 60, 25 held, 25
		// received gives 50 < 60, so append; a following page of 10 is short, so it is deferred
		// and non-BU starts. A total of 0 from an unparsable value sends even page 1 straight to
		// the else branch.
		if ((countThis >= NUMBER_OF_APPS_PER_PAGE)
				&& (countThis + countSum < total))
		{
			buList.addAll(result);
			buAdapter.setMaxCount(total);
		}
		else
		{
			tmpBuList = result;
			// Passes first visible position + 1; startNonBuSearch scrolls there only when the BU
			// page was not 1.
			startNonBuSearch(page, mList.getFirstVisiblePosition() + 1);
		} // else
	}
	
	private void setNonBuApps(List<ApplicationInfo> result, int total, int page)
	{
		mNonBuReady = true;
		
		for (ApplicationInfo info : result)
		{
			info.setAppType("2");
		}
		
		// The deferred BU page is added before non-BU items are handled, and its icons are queued.
		if (tmpBuList != null)
		{
			buList.addAll(tmpBuList);
			tmpBuList = null;
			getApplicationIcons(LogicType.APP_BU_SEARCH);
		}

		
		for (ApplicationInfo info : result)
		{
			// Skips apps already listed as BU and counts them so the non-BU max count can subtract
			// them.
			if (buAppIdSet.contains(info.getApplicationId()) == true)
			{
				nonBuRemoveCount++;
				continue;
			}
			else
			{
				nonbuList.add(info);
			}
		}
		
		nonBuTotal = total;
		nonBuAdapter.setMaxCount(total - nonBuRemoveCount);
	}
	
	/**
	 * アダプタを更新する
	 */
	private void updateAdapter()
	{
		// Puts back any group adapter removed by clear(); the grid adapter is detached while the
		// merge adapter changes and then reattached.
		boolean bu = margeAdapter.getWhichAdapter(LogicType.APP_BU_SEARCH) == null ? true
			: false;
		boolean nonbu = margeAdapter.getWhichAdapter(LogicType.APP_NON_BU_SEARCH) == null ? true
			: false;
		
		if (bu == true || nonbu == true)
		{
			mList.setAdapter(null);
			if (bu == true)
			{
				margeAdapter.addAdapter(buAdapter);
			}
			if (nonbu == true)
			{
				margeAdapter.addAdapter(nonBuAdapter);
			}
			mList.setAdapter(margeAdapter);
		} // if
		
		// Notifications are off while each adapter is cleared and refilled, so each notifies once
		// at the end.
		buAdapter.setNotifyOnChange(false);
		nonBuAdapter.setNotifyOnChange(false);
		
		buAdapter.clear();
		buAdapter.addAll(buList);
		
		nonBuAdapter.clear();
		nonBuAdapter.addAll(nonbuList);
		nonBuAdapter.setMaxCount(nonBuTotal - nonBuRemoveCount);
		
		buAdapter.setNotifyOnChange(true);
		nonBuAdapter.setNotifyOnChange(true);
		
		buAdapter.notifyDataSetChanged();
		nonBuAdapter.notifyDataSetChanged();
		
		margeAdapter.notifyDataSetChanged();
		
		// The empty message becomes possible only when both groups have finished.
		if (mBuReady == true && mNonBuReady == true)
		{
			mList.setEmptyView(mEmptyView);
		}
		
		// Leaves the loading view once something is listed or both groups have finished with
		// nothing.
		if (margeAdapter.getCount() > 0
				|| (mBuReady == true && mNonBuReady == true))
		{
			switchView(VIEW_TYPE_MAIN);
		} // if
	} // updateAdapter()
	
	/**
	 * NONBUコンテンツを検索
	 */
	private void startNonBuSearch(int page, int position)
	{
		// From here, nextPage fetches non-BU pages.
		mLoadingType = APP_TYPE_NON_BU;
		
		// Keeps the scroll position only when BU had more than one page.
		if (page != 1)
		{
			mList.setSelection(position);
		}
		
		LogicParameter param = getConnectionParameter(mNonBuCurrentPage, APP_TYPE_NON_BU);
		param.isSilentMode = true;
		
		// On the first non-BU page the request record starts fresh; later pages overwrite matching
		// keys in the existing record.
		if (mNonBuCurrentPage == 1)
		{
			mLastConnectParameter = new HashMap<String, Object>();
		} // if
		
		Set<String> set = param.keySet();
		Iterator<String> ite = set.iterator();
		while (ite.hasNext() == true)
		{
			String key = ite.next();
			mLastConnectParameter.put(key, param.get(key));
		} // while
		
		mLogicManager
			.interruptStart(LogicType.APP_NON_BU_SEARCH,
					new GetAppListCallback(), param);
		// Keeps the empty message hidden while non-BU results are pending.
		mEmptyView.setVisibility(View.GONE);
	} // startNonBuSearch()
	
	/**
	 * 配下のアイコン画像取得ロジックを実行
	 */
	private void getApplicationIcons(LogicType type)
	{
		SearchApplicationListAdapterTablet adapter = (SearchApplicationListAdapterTablet) margeAdapter
			.getWhichAdapter(type);
		
		// Falls back to the non-BU adapter when the merge adapter has no adapter for the type.
		if (adapter == null)
		{
			adapter = nonBuAdapter;
		}
		
		for (int i = 0; i < adapter.getArrayCount(); i++)
		{
			ApplicationInfo info = adapter.getItem(i);
			// Queues a download only for items without an icon that have an icon URL; the queue is
			// started once after the loop.
			if (info.getIcon() == null && !TextUtils.isEmpty(info.getIcon_url()))
			{
				LogicParameter param = new LogicParameter();
				param.put(PARAM_URL, info.getIcon_url());
				param.put(PARAM_APPLICATION_INFO, info);
				param.isSilentMode = true;
				mLogicManager.setQueue(LogicType.GET_IMAGE, mIconCallback,
						param);
			}
		}
		mLogicManager.startQueue();
	} // getApplicationIcons()
	
	/**
	 * Stores each downloaded drawable into its ApplicationInfo and redraws the grid; on cancel it
	 * restarts the queue.
	 */
	private LogicCallback mIconCallback = new LogicCallback()
	{
		@Override
		public void taskEndCallback(LogicType type, LogicParameter param) throws AppException
		{
			SearchApplicationListAdapterTablet adapter = (SearchApplicationListAdapterTablet) margeAdapter
				.getWhichAdapter(type);
			Drawable drawable = (Drawable) param.get("drawable");
			ApplicationInfo info = (ApplicationInfo) param.get(PARAM_APPLICATION_INFO);
			info.setIcon(drawable);
			
			margeAdapter.notifyDataSetChanged();
		} // taskEndCallback()
		
		@Override
		public void taskCancelCallback(LogicType type, LogicParameter param)
		{
			mLogicManager.startQueue();
		} // taskCancelCallback()
	};
	
	/**
	 * 表示するビューを変更する
	 * 
	 * @param type
	 */
	private void switchView(int type)
	{
		// Shows one of main, loading or error; an unknown type changes neither the views nor
		// mCurrentVisibleView.
		switch (type)
		{
			case VIEW_TYPE_MAIN:
				mMainView.setVisibility(View.VISIBLE);
				mLoadingView.setVisibility(View.GONE);
				mErrorView.setVisibility(View.GONE);
				break;
			
			case VIEW_TYPE_ERROR:
				mMainView.setVisibility(View.GONE);
				mLoadingView.setVisibility(View.GONE);
				mErrorView.setVisibility(View.VISIBLE);
				break;
			
			case VIEW_TYPE_LOADING:
				mMainView.setVisibility(View.GONE);
				mLoadingView.setVisibility(View.VISIBLE);
				mErrorView.setVisibility(View.GONE);
				break;
			
			default:
				return;
		} // switch
		
		mCurrentVisibleView = type;
	} // switchView()
	
	/**
	 * Builds a request from the URL, the group's provide_target, the page as text and the option
	 * parameters.
	 */
	private LogicParameter getConnectionParameter(int page, int adapterType)
	{
		LogicParameter param = new LogicParameter();
		
		param.put(PARAM_URL, mUrl);
		
		switch (adapterType)
		{
			case APP_TYPE_BU:
				
				param.put(PROVIDE_TARGET, PROVIDE_TARGET_BU);
				break;
			
			case APP_TYPE_NON_BU:
				
				param.put(PROVIDE_TARGET, PROVIDE_TARGET_NON_BU);
				break;
			
			default:
				break;
			
		} // switch
		
		param.put(PARAM_PAGE, String.valueOf(page));
		
		Set<String> keyset = mOptionParameter.keySet();
		Iterator<String> ite = keyset.iterator();
		String key = null;
		Object value = null;
		while (ite.hasNext())
		{
			key = ite.next();
			value = mOptionParameter.get(key);
			
			// ダウンロード数順
			if ("KEY_LOGIC_SORT".equals(key) && value != null
					&& String.valueOf(SearchAppListManagerTablet.SORT_DOWNLOAD).equals(value))
			{
				// bu
				if (APP_TYPE_BU == adapterType)
				{
					value = mActivity.getResources().getString(
							R.string.sort_value_download_count_bu);
				} // if
					// non-bu
				else if (APP_TYPE_NON_BU == adapterType)
				{
					value = mActivity.getResources().getString(
							R.string.sort_value_download_count_non_bu);
				} // else if
			} // if
			
			// Null options are skipped; options are put last, so an option with a key of url, page
			// or provide_target replaces that value.
			if (value != null)
			{
				param.put(key, value);
			} // if
		} // while
		
		return param;
	} // getConnectionParameter()
	
	/**
	 * True only when a previous request exists, the key sets match and every value is equal.
	 */
	private boolean isSameParameter(LogicParameter param)
	{
		if (mLastConnectParameter == null || param == null)
		{
			return false;
		}
		if (param.keySet().equals(mLastConnectParameter.keySet()) == false)
		{
			return false;
		}
		
		Set<String> keyset = mLastConnectParameter.keySet();
		Iterator<String> ite = keyset.iterator();
		String key = null;
		while (ite.hasNext() == true)
		{
			key = ite.next();
			if (mLastConnectParameter.get(key).equals(param.get(key)) == false)
			{
				return false;
			} // if
		} // while
		
		return true;
	} // isSameParameter()
	
	/**
	 * パラメータを追加する
	 * 
	 * @param key
	 * @param value
	 */
	public void putOptionParameter(String key, Object value)
	{
		// Takes effect on the next request built; requests already sent are unchanged.
		mOptionParameter.put(key, value);
	} // putOptionParameter()
	
	/**
	 * パラメータを削除する
	 * 
	 * @param key
	 */
	public void removeOptionParameter(String key)
	{
		mOptionParameter.remove(key);
	} // removeOptionParameter()
	
	/**
	 * パラメータをすべて削除する
	 */
	public void clearOptionParameter()
	{
		mOptionParameter.clear();
	} // clearOptionParameter()
	
	/**
	 * アダプタを再度更新する
	 */
	public void refresh()
	{
		margeAdapter.refresh();
	} // refresh()

	/**
	 * Empty names are ignored; the BU adapter is updated only when DataManager's BU flag is "1",
	 * the non-BU adapter always.
	 */
	public void changeSilentAppDlFlg(String packageName) {
		if(TextUtils.isEmpty(packageName)) {
			return;
		}
		
		String buFlag = DataManager.getInstance().getBuFlag();
		if("1".equals(buFlag)) {
			changeAppDlFlg(packageName, buAdapter);
		}
		
		changeAppDlFlg(packageName, nonBuAdapter);
	}
	
	/**
	 * Marks only the first item with a matching package as downloaded and records the installed
	 * version code.
	 */
	private void changeAppDlFlg(String packageName, SearchApplicationListAdapterTablet adapter) {
		KPackageManager pkgManager = new KPackageManager(mActivity.getApplicationContext());
		int adapterCount = adapter.getArrayCount();
		for(int i = 0;i < adapterCount;i++) {
			ApplicationInfo appInfo = adapter.getItem(i);
			if(appInfo == null) {
				continue;
			}
			
			if(packageName.equals(appInfo.getPackageName())) {
				appInfo.setDownloadFlag("1");
				appInfo.setLocalVersionCode(pkgManager.getVersionCode(packageName));
				break;
			}
		}
	}
	
	/**
	 * アプリ一覧更新中か判定する
	 * 
	 * @return true 、アプリ一覧更新中
	 */
	public boolean isUpdateRunning()
	{
		return mRunning;
	} // isUpdateRunning()
	
	/**
	 * アプリ一覧をクリアする
	 */
	public void clear()
	{
		// Removes both group adapters from the merge adapter; updateAdapter adds them back on the
		// next result.
		buAdapter.clear();
		nonBuAdapter.clear();
		margeAdapter.clear();
		if (margeAdapter.hasAdapter(nonBuAdapter) == true)
		{
			margeAdapter.removeAdapter(nonBuAdapter);
		}
		if (margeAdapter.hasAdapter(buAdapter) == true)
		{
			margeAdapter.removeAdapter(buAdapter);
		}
	} // clear();
	
	/**
	 * クリックリスナーを設定する
	 * 
	 * @param listener クリックリスナー
	 */
	public void setOnClickListener(View.OnClickListener listener)
	{
		buAdapter.setOnClickListener(listener);
		nonBuAdapter.setOnClickListener(listener);
	}
	
	/**
	 * アプリ一覧取得完了時のコールバック
	 */
	private class GetAppListCallback implements LogicCallback
	{
		
		@Override
		public void taskEndCallback(LogicType type, LogicParameter param) throws AppException
		{
			// Cleared first so that nextPage can run even if the result is incomplete.
			mRunning = false;
			String page = (String) param
					.get("KEY_LOGIC_PAGE");
			String total = (String) param
					.get("KEY_LOGIC_TOTAL");
			List<ApplicationInfo> result = (List<ApplicationInfo>) param
					.get("KEY_LOGIC_APPLICATION");
			
			// If page, total or result is missing, only the empty view is installed; page counters
			// and lists stay unchanged.
			if (page == null || total == null || result == null)
			{
				mList.setEmptyView(mEmptyView);
				return;
			}
			
			// Unparsable values become 0.
			int iPage = KStringUtil.parseInt(page, 0);
			int iTotal = KStringUtil.parseInt(total, 0);
			
			switch (type)
			{
				case APP_BU_SEARCH:
					setBuApps(result, iTotal, iPage);
					break;
				
				case APP_NON_BU_SEARCH:
					setNonBuApps(result, iTotal, iPage);
					break;
				default:
					mList.setEmptyView(mEmptyView);
					return;
			}
			
			// The grid is refreshed before the page counter advances.
			updateAdapter();
			
			switch (type)
			{
				case APP_BU_SEARCH:
					++mBuCurrentPage;
					break;					
				case APP_NON_BU_SEARCH:
					++mNonBuCurrentPage;
					break;
			} // switch
			// Icons are queued for both groups after every handled result.
			getApplicationIcons(LogicType.APP_BU_SEARCH);
			getApplicationIcons(LogicType.APP_NON_BU_SEARCH);
		} // taskEndCallback()
		
		/**
		 * Marks the group finished so the empty or error view can take over.
		 */
		@Override
		public void taskCancelCallback(LogicType type, LogicParameter param)
		{
			switch (type)
			{
				case APP_BU_SEARCH:
					mBuReady = true;
					break;
				case APP_NON_BU_SEARCH:
					mNonBuReady = true;
					// The deferred last BU page is shown even without non-BU results.
					if (tmpBuList != null)
					{
						buList.addAll(tmpBuList);
						tmpBuList = null;
						updateAdapter();
						getApplicationIcons(LogicType.APP_BU_SEARCH);
					}
					break;
			}
			SearchApplicationListAdapterTablet adapter = (SearchApplicationListAdapterTablet) margeAdapter
					.getWhichAdapter(type);
			
			/* フッタービューを通常表示に戻す */
			if (adapter != null)
			{
				// Sets the footer back to normal after a cancelled page request.
				adapter.setMode(R.id.loadmore_normal);
			} // if
				
			mRunning = false;
			// Error view only when both groups have finished without any page having succeeded.
			if (mBuCurrentPage == 1 && mNonBuCurrentPage == 1 && mBuReady == true && mNonBuReady == true)
			{
				switchView(VIEW_TYPE_ERROR);
			}
			
			if (mBuReady == true && mNonBuReady == true)
			{
				mList.setEmptyView(mEmptyView);
			}
		} // taskCancelCallback()
	} // inner class

	/**
	 * リストアイテムタップ時の処理を行う（「次ページ読み込み」要否の判定） private変数だが便宜上、最下部に配置
	 */
	private AdapterView.OnItemClickListener mPrivateItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			SearchApplicationListAdapterTablet buAdapter = (SearchApplicationListAdapterTablet) margeAdapter
					.getWhichAdapter(LogicType.APP_BU_SEARCH);
			SearchApplicationListAdapterTablet nonbuAdapter = (SearchApplicationListAdapterTablet) margeAdapter
					.getWhichAdapter(LogicType.APP_NON_BU_SEARCH);
			
			/* BUコンテンツのローディング表示でタップした場合は、次ページを取得する */
			if (buAdapter != null
					&& buAdapter.getLoadMoreViewIndex() == position) {
				nextPage();
				return;
			}

			/* NONBUコンテンツのローディング表示でタップした場合は、次ページを取得する */
			if (nonbuAdapter != null
					&& nonbuAdapter.getLoadMoreViewIndex() == position) {
				nextPage();
				return;
			}

			/* NONBU一覧の末尾でタップした場合は、次ページを取得する */
			if (buAdapter != null
					&& nonbuAdapter != null
					&& buAdapter.getCount()
							+ nonbuAdapter.getLoadMoreViewIndex() == position) {
				nextPage();
				return;
			}
		} // onItemClick()
	}; // OnItemClickListener

}
