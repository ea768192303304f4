/*
 * Drives a paged application list inside a root FrameLayout, switching among main, loading and
 * error child views. updateList restarts from page 1 and nextPage fetches the following page. Both
 * build request parameters from the URL, page number and option parameters, keep a copy as
 * mLastConnectParameter, and start an APP_SEARCH or GET_GENERAL_APP_LIST task as an interrupt.
 * Each request gets its own GetAppListCallback holding that copy, so only the response to the
 * latest request is applied. Loaded items go into the adapter, after which icon downloads are
 * queued, and mRunning guards against overlapping page loads.
 */
package com.lanretix.market.ui;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TimingLogger;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import com.lanretix.market.R;
import com.lanretix.market.activity.ActivitySearch;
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

public class AppListManager {

	public final static int APP_TYPE_NULL = 0;
	public final static int APP_TYPE_PAID = 1;
	public final static int APP_TYPE_FREE = 2;
	protected final int VIEW_TYPE_MAIN = 0;
	protected final int VIEW_TYPE_LOADING = 1;
	protected final int VIEW_TYPE_ERROR = 2;

	private final static int LOAD_BEHIND_INDEX = 10;
	private final static String PARAM_APPLICATION_INFO = "appInfo";
	private final static String PARAM_PAGE = "page";
	private final static String PARAM_PROVIDE_TARGET = "provide_target";
	private final static String PARAM_URL = "url";

	private Activity mActivity = null;
	private LogicManager mLogicManager = null;
	private FrameLayout mRoot = null;
	private AutoReloadListView mList = null;
	ApplicationListAdapter mAdapter = null;
	private int mId = 0;
	private EventListener mListener = null;
	/**
	 * Copy of the most recent request's parameters; callbacks compare it by reference to detect
	 * stale responses.
	 */
	private Map<String, Object> mLastConnectParameter = null;

	private View mMainView = null;
	private View mErrorView = null;
	private View mLoadingView = null;

	private int mCurrentVisibleView = VIEW_TYPE_MAIN;
	private int mAppType = APP_TYPE_NULL;
	private String mUrl = null;
	/**
	 * Next page to request: reset to 1 by updateList and incremented after each applied response.
	 */
	private int mCurrentPage = 1;
	/**
	 * True from the start of a list request until its matching callback arrives; stale callbacks
	 * leave it unchanged.
	 */
	private boolean mRunning = false;
	private AdapterView.OnItemClickListener mItemClickListener = null;
	/**
	 * Extra request parameters merged into every request; entries whose value is null are skipped.
	 */
	private final HashMap<String, Object> mOptionParameter = new HashMap<String, Object>();
	private boolean mIsOther = false;
	private TimingLogger mTimingLogger = null;

	public AppListManager(Activity activity, LogicManager logicManager,
			int rootViewId, int urlId, int appType) {
		mActivity = activity;
		mAdapter = new ApplicationListAdapter(mActivity);
		mLogicManager = logicManager;
		// The request URL is the net_baseurl string followed by the string resource given by
		// urlId.
		mUrl = mActivity.getString(R.string.net_baseurl)
				+ mActivity.getString(urlId);

		mAppType = appType;

		mRoot = (FrameLayout) mActivity.findViewById(rootViewId);

		mList = (AutoReloadListView) mRoot.findViewById(R.id.app_list);
		mList.setSelector(R.drawable.list_selector);
		mList.setAdapter(mAdapter);
		// Scrolling triggers mReloadListener, which calls nextPage; both numbers are passed
		// through to AutoReloadListView.
		mList.setOnAutoReloadListener(mReloadListener, LOAD_BEHIND_INDEX, 2);
		mList.setOnItemClickListener(mPrivateItemClickListener);
		View emptyView = mRoot.findViewById(R.id.empty);
		mList.setEmptyView(emptyView);

		mMainView = mRoot.findViewById(R.id.main);
		mErrorView = mRoot.findViewById(R.id.error);
		mLoadingView = mRoot.findViewById(R.id.loading);

		switchView(mCurrentVisibleView);
	}

	/**
	 * Passed to the adapter on the next updateList.
	 */
	public void setIsOther(boolean flag) {
		mIsOther = flag;
	}

	public void updateList() {
		mTimingLogger = KLog.startSimpleSubstanceTimingLogger("アプリ情報取得");
		LogicParameter param = getConnectionParameter(1);

		mAdapter.setProvideTarget((String) param.get(PARAM_PROVIDE_TARGET));
		mAdapter.setIsOther(mIsOther);

		// While a request runs, a new updateList is ignored only if it would send identical
		// parameters. A different set proceeds, and the earlier callback is later discarded
		// because mLastConnectParameter no longer matches it. Example: while page 3 loads through
		// nextPage, updateList asks for page 1, differs in page, and goes ahead.
		if (mRunning && isSameParameter(param)) {
			// 実行中にもかかわらずリストの更新が要求された場合で、
			// 前回とコネクションパラメータが同じ場合はリトライしない。
			return;
		} else {
			// それ以外は実行処理に移行。
			mRunning = true;
		}

		mCurrentPage = 1;

		// A fresh map is made each time so the reference check in GetAppListCallback tells
		// requests apart even when their contents match.
		mLastConnectParameter = new HashMap<String, Object>();
		for (String key : param.keySet()) {
			mLastConnectParameter.put(key, param.get(key));
		}
		// Search screens use APP_SEARCH and all others GET_GENERAL_APP_LIST; only the latter
		// records a timing point.
		if (mActivity instanceof ActivitySearch) {
			mLogicManager.interruptStart(LogicType.APP_SEARCH,
					new GetAppListCallback(mLastConnectParameter), param);
		} else {
			mLogicManager.interruptStart(LogicType.GET_GENERAL_APP_LIST,
					new GetAppListCallback(mLastConnectParameter), param);
			KLog.putSimpleSubstanceTimingLogger(mTimingLogger, "GetAppList呼出し");
		}
		// The loading view replaces the list until the response arrives.
		switchView(VIEW_TYPE_LOADING);
	}

	public void nextPage() {

		// Skipped while any list request is running, or when the adapter shows no load-more row.
		if (mRunning) {
			return;
		}

		if (!mAdapter.isVisibleLoadMore()) {
			return;
		}

		mRunning = true;

		// mCurrentPage already holds the next page, since it was incremented after the previous
		// response; e.g. after page 1 loads it is 2.
		LogicParameter param = getConnectionParameter(mCurrentPage);
		// Follow-up pages are silent, unlike the first-page request from updateList.
		param.isSilentMode = true;
		mLastConnectParameter = new HashMap<String, Object>();
		for (String key : param.keySet()) {
			mLastConnectParameter.put(key, param.get(key));
		}
		if (mActivity instanceof ActivitySearch) {
			mLogicManager.interruptStart(LogicType.APP_SEARCH,
					new GetAppListCallback(mLastConnectParameter), param);
		} else {
			mLogicManager.interruptStart(LogicType.GET_GENERAL_APP_LIST,
					new GetAppListCallback(mLastConnectParameter), param);
		}

		// Only the load-more row shows progress; the main view stays visible.
		mAdapter.setMode(R.id.loadmore_loading);
	}

	/**
	 * Callback bound to one request's parameter copy; it ignores results unless that copy is still
	 * the latest.
	 */
	private class GetAppListCallback implements LogicCallback {

		private Map<String, Object> mConnectParameter = null;

		public GetAppListCallback(Map<String, Object> param) {
			mConnectParameter = param;
		}

		@SuppressWarnings("unchecked")
		@Override
		public void taskEndCallback(LogicType taskId, LogicParameter store)
				throws AppException {
			KLog.putSimpleSubstanceTimingLogger(mTimingLogger, "GetAppList呼出し完了通知");
			// Reference comparison: a newer updateList or nextPage replaced the map, so this
			// result is dropped and mRunning stays as the newer request set it.
			if (mLastConnectParameter != mConnectParameter) {
				// リクエストされた後に別のパラメータでリクエストが出されている
				return;
			}

			mRunning = false;
			mAdapter.setMode(R.id.loadmore_normal);

			String page = null;
			String total = null;
			List<ApplicationInfo> list = null;

			// Result keys differ by task: search uses the KEY_LOGIC_ keys, the general list uses
			// page, total and application_list.
			switch (taskId) {
			case APP_SEARCH:
				page = (String) store.get("KEY_LOGIC_PAGE");
				total = (String) store.get("KEY_LOGIC_TOTAL");
				list = (List<ApplicationInfo>) store.get("KEY_LOGIC_APPLICATION");
				break;
			default:
				page = (String) store.get(PARAM_PAGE);
				total = (String) store.get("total");
				list = (List<ApplicationInfo>) store.get("application_list");
				break;
			}

			// On incomplete results mRunning is already cleared, but the view and page counter
			// stay as they are and no listener is told.
			if (page == null || total == null || list == null) {
				// 解析結果が揃っていない。
				return;
			}

			// total must be a decimal integer string; a non-numeric value throws
			// NumberFormatException from this callback.
			int totalCount = Integer.parseInt(total);
			mAdapter.setMaxCount(totalCount);

			// The first page replaces the list contents; later pages append.
			if (mCurrentPage == 1) {
				mAdapter.clear();
			}

			// Notifications are suspended while adding so the list refreshes once after the batch.
			mAdapter.setNotifyOnChange(false);
			for (int i = 0; i < list.size(); i++) {
				mAdapter.add(list.get(i));
			}
			mAdapter.setNotifyOnChange(true);
			mAdapter.notifyDataSetChanged();

			// Icons are requested for every item still lacking one, including items from earlier
			// pages.
			getApplicationIcons();

			// Advance so the next nextPage asks for the following page.
			mCurrentPage++;

			switchView(VIEW_TYPE_MAIN);
			if (mListener != null) {
				mListener.onLoaded(getId());
			}
		}

		@Override
		public void taskCancelCallback(LogicType taskId, LogicParameter store) {
			if (mLastConnectParameter != mConnectParameter) {
				// リクエストされた後に別のパラメータでリクエストが出されている
				return;
			}

			mRunning = false;
			mAdapter.setMode(R.id.loadmore_normal);

			// Only a failed first page shows the error view. A failed later page keeps the loaded
			// items and resets the load-more row, after which nextPage can run again.
			if (mCurrentPage == 1) {
				switchView(VIEW_TYPE_ERROR);
			}

			if (mListener != null) {
				mListener.onError(getId());
			}
		}
	}

	/**
	 * Shared by all icon requests: the ApplicationInfo put into the request under appInfo is read
	 * back from the result and given the downloaded drawable.
	 */
	private LogicCallback mIconCallback = new LogicCallback() {

		@Override
		public void taskEndCallback(LogicType taskId, LogicParameter store)
				throws AppException {
			Drawable icon = (Drawable) store
					.get("drawable");
			ApplicationInfo appInfo = (ApplicationInfo) store
					.get(PARAM_APPLICATION_INFO);
			appInfo.setIcon(icon);
			mAdapter.notifyDataSetChanged();
		}

		@Override
		public void taskCancelCallback(LogicType taskId, LogicParameter store) {

			// After a cancelled icon request the queue is started again for the remaining entries.
			mLogicManager.startQueue();
		}

	};

	public void getApplicationIcons() {

		for (int i = 0; i < mAdapter.getArrayCount(); i++) {
			ApplicationInfo appInfo = mAdapter.getItem(i);

			// Only items with no icon and a non-empty icon URL are queued, so items whose icon has
			// arrived are not requested again.
			if (appInfo.getIcon() == null
					&& !TextUtils.isEmpty(appInfo.getIcon_url())) {
				LogicParameter setParam = new LogicParameter();
				setParam.put(PARAM_URL, appInfo.getIcon_url());
				setParam.put(PARAM_APPLICATION_INFO, appInfo);

				setParam.isSilentMode = true;
				mLogicManager.setQueue(LogicType.GET_IMAGE, mIconCallback,
						setParam);
			}
		}
		// Requests are only queued inside the loop; this single startQueue runs them.
		mLogicManager.startQueue();
	}

	public interface EventListener {
		public void onLoaded(int id);

		public void onError(int id);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		mItemClickListener = listener;
	}

	public void setDownloadButtonClickListener(DownloadButtonListener listener) {

		if (mAdapter != null) {
			mAdapter.mDownloadButtonListener = listener;
		}
	}

	private AdapterView.OnItemClickListener mPrivateItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			// A tap on the load-more row fetches the next page instead of reaching the outside
			// listener.
			if (mAdapter.getLoadMoreViewIndex() == position) {
				nextPage();
			} else {
				if (mItemClickListener != null) {
					mItemClickListener.onItemClick(parent, view, position, id);
				}
			}
		}
	};

	private AutoReloadListView.AutoReloadListener mReloadListener = new AutoReloadListView.AutoReloadListener() {

		@Override
		public void onAutoReload(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			nextPage();
		}

	};

	public void switchView(int viewIndex) {
		int main = View.VISIBLE;
		int loading = View.GONE;
		int error = View.GONE;

		// Example: VIEW_TYPE_ERROR (2) hides main and loading and shows error. Any value other
		// than 0, 1 or 2 returns before touching the views or mCurrentVisibleView.
		switch (viewIndex) {
		case VIEW_TYPE_LOADING:
			// ローディング画像表示
			main = View.GONE;
			loading = View.VISIBLE;
			error = View.GONE;
			break;

		case VIEW_TYPE_ERROR:
			// エラー画像表示
			main = View.GONE;
			loading = View.GONE;
			error = View.VISIBLE;
			break;

		case VIEW_TYPE_MAIN:
			// デフォルト
			KLog.putSimpleSubstanceTimingLogger(mTimingLogger, "画面表示");
			KLog.endSimpleSubstanceTimingLogger(mTimingLogger);
			mTimingLogger = null;
			break;
		default:
			return;
		}

		mMainView.setVisibility(main);
		mLoadingView.setVisibility(loading);
		mErrorView.setVisibility(error);

		mCurrentVisibleView = viewIndex;
	}

	private LogicParameter getConnectionParameter(int page) {
		LogicParameter param = new LogicParameter();
		param.put(PARAM_URL, mUrl);
		param.put(PARAM_PAGE, String.valueOf(page));

		// Options are put after url and page, so an option keyed url or page overrides them; null
		// options are skipped.
		if (mOptionParameter.size() > 0) {
			for (String key : mOptionParameter.keySet()) {
				Object value = mOptionParameter.get(key);
				if (value != null) {
					param.put(key, value);
				}
			}
		}
		return param;
	}

	private boolean isSameParameter(LogicParameter param) {

		if (mLastConnectParameter == null || param == null) {
			return false;
		}

		// Parameters match when the key sets are equal and each value is equal; e.g. the same url
		// and options with page 1 versus page 2 do not match.
		if (!param.keySet().equals(mLastConnectParameter.keySet())) {
			return false;
		}

		for (String key : mLastConnectParameter.keySet()) {
			if (!mLastConnectParameter.get(key).equals(param.get(key))) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Takes effect on the next request; a null value is stored but skipped when parameters are
	 * built.
	 */
	public void putOptionParameter(String key, Object value) {
		mOptionParameter.put(key, value);
	}

	public Object getOptionParameter(String key) {
		return mOptionParameter.get(key);
	}

	public void removeOptionParameter(String key) {
		mOptionParameter.remove(key);
	}

	public void clearOptionParameter() {
		mOptionParameter.clear();
	}

	public void refresh() {
		// Updates the adapter's local version data and redraws without sending any request.
		mAdapter.updateLocalVersion();
		mAdapter.notifyDataSetChanged();
	}

	public void changeSilentAppDlFlg(String packageName) {
		if (TextUtils.isEmpty(packageName)) {
			return;
		}

		ApplicationInfo appInfo = null;
		int arraySize = mAdapter.getArrayCount();
		KPackageManager pm = new KPackageManager(
				mActivity.getApplicationContext());
		// Only the first item with a matching package name is updated, with download flag "1" and
		// the installed version code; no adapter refresh happens here.
		for (int i = 0; i < arraySize; i++) {
			appInfo = mAdapter.getItem(i);
			if (packageName.equals(appInfo.getPackageName())) {
				appInfo.setDownloadFlag("1");
				appInfo.setLocalVersionCode(pm.getVersionCode(packageName));
				break;
			}
		}
	}

	public int getItemCount() {
		return mAdapter == null ? 0 : mAdapter.getArrayCount();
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

}
