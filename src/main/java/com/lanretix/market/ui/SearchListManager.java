/*
 * Drives the search bar and its drop-down list. Typed text is trimmed and then either shows the
 * saved history words, reuses the results stored before a configuration change, or arms
 * DelayExecuter so that mIncrementalSearch later runs an APP_SEARCH logic request whose callback
 * fills the list. Picking a row or pressing the IME search action opens the detail screen or the
 * full search screen, and afterwards the keyboard is hidden, the header is reset and the list is
 * hidden. The constructor looks up the views, and start() must run before any text change because
 * it attaches the listeners and creates mAdapter.
 */
package com.lanretix.market.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.SearchRecentSuggestions;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanretix.market.R;
import com.lanretix.market.activity.ActivityBase;
import com.lanretix.market.activity.ActivityDetail;
import com.lanretix.market.activity.ActivitySearch;
import com.lanretix.market.activity.ActivitySearchTablet;
import com.lanretix.market.data.ApplicationInfo;
import com.lanretix.market.data.DataManager;
import com.lanretix.market.data.SaveData;
import com.lanretix.market.data.SearchItemData;
import com.lanretix.market.dialog.DialogManager;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.logic.LogicCallback;
import com.lanretix.market.logic.LogicManager;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.logic.LogicType;
import com.lanretix.market.util.DelayExecuter;
import com.lanretix.market.util.KCheckUtil;

import java.util.ArrayList;
import java.util.List;

public class SearchListManager {
	/**
	 * Delay handed to DelayExecuter before mIncrementalSearch runs, so a quick burst of keystrokes
	 * can end in one request.
	 */
	private static final int INCREMENTAL_SEARCH_DELAY = 300;

	private Activity mActivity = null;

	private LogicManager mLogicManager = null;

	private ListView mList = null;
	private SearchListAdapter mAdapter = null;
	private ProgressBar mProgress = null;

	private EditText mText = null;

	/**
	 * The constructor replaces this with the list held by SaveData, so both refer to the same
	 * object and commitSearchHistoryList edits the saved history directly. Index 0 is the newest
	 * word.
	 */
	private List<String> mHistoryWords = new ArrayList<String>();
	/**
	 * Sent as KEY_LOGIC_PAGE with each request; nothing in this class changes it, so every
	 * incremental search asks for page 1.
	 */
	private int mCurrentPage = 1;

	//向きを変えたときに、リストに表示させるためのメンバ変数
	private List<ApplicationInfo> oldIncrementalList = null;
	//向きが変わったときに表示を更新するか否かを判定するフラグ
	private boolean ConfigurationChangedflag = false;

	private DelayExecuter mDelayExecuter = null;
	/**
	 * Last trimmed keyword. The watcher compares against it to skip changes that only touch
	 * whitespace, and the delayed runnable reads it when it fires, so the request uses the latest
	 * text rather than the text that armed the timer.
	 */
	private String mLastInputText = null;

	private TextWatcher watcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

			// Incremental search runs only while this SaveData setting is 0; any other value makes
			// typing change nothing here.
			if ((SaveData.getInstance().invalidIncrementalSearch == 0)) {
				// 前後の空白（全角含む）を除去
				String keyword = s.toString().replaceAll("^[\\s　]*", "");
				keyword = keyword.replaceAll("[\\s　]*$", "");
				// "app" followed by "app " trims to the same keyword, so no new search starts.
				if (!keyword.equals(mLastInputText)) {
					if (keyword.length() == 0) {
						// Empty input drops any pending request and goes back to showing history
						// rows.
						mLogicManager.cancelDeleteLogic(LogicType.APP_SEARCH);
						updateHistoryList();
						mProgress.setVisibility(View.GONE);
					}else if((getOldIncrementalList() != null) && (isConfigurationChangedflag())){
						updateList(getOldIncrementalList());
						setConfigurationChangedflag(false);
					}else {
						if (keyword.length() > 0) {
								startIncrementalSearch(keyword);
						}
					}
				}
				// Updated even when equal so that mIncrementalSearch always sees the current text.
				mLastInputText = keyword;
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	/**
	 * アプリ一覧取得時のコールバッククラス.
	 */
	private LogicCallback appSearchCallback = new LogicCallback() {
		@Override
		public void taskEndCallback(LogicType logicType, LogicParameter logicParameter) throws AppException {
			// ロジックの結果を取得
			final List<ApplicationInfo> appList = (List<ApplicationInfo>)logicParameter.get("KEY_LOGIC_APPLICATION");

			//向きが変わったときに、リストに前の表示のものを表示させるため
			setOldIncrementalList(appList);

			updateList(appList);
			mProgress.setVisibility(View.GONE);
		}

		@Override
		public void taskCancelCallback(LogicType logicType, LogicParameter logicParameter) {
			// On cancel only the spinner is hidden; the rows already in the adapter stay.
			mProgress.setVisibility(View.GONE);
		}
	};

	private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			SearchListAdapter adapter = (SearchListAdapter) parent.getAdapter();
			SearchItemData selectedItem = adapter.getItem(position);

			Intent intent = null;
			// Incremental rows come from updateList and carry an application id; history rows
			// carry only a name.
			if (selectedItem.getIncremental()) {
				// 選択されたもの：インクリメント検索結果 -> アプリ詳細
				String appId = selectedItem.getId();
				String referer = mActivity.getResources().getString(R.string.referer_id_search);

				intent = new Intent(mActivity, ActivityDetail.class);
				intent.putExtra("ID_APPLICATION", appId);
				intent.putExtra("ID_REFERER", referer);
			} else {
				// 選択されたもの：検索履歴 -> 検索一覧
				String keyword = selectedItem.getName();
				// Moves the keyword to the front of the saved history and also records it in the
				// platform recent-suggestions store.
				commitSearchHistoryList(keyword);
				SearchRecentSuggestions suggestions =
						new SearchRecentSuggestions(mActivity, "kddimarketauthority", android.content.SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
				suggestions.saveRecentQuery(keyword, null);

				if (KCheckUtil.isSmartPhone(mActivity)) {
					intent = new Intent(mActivity.getApplicationContext(), ActivitySearch.class);
				}else{
					intent = new Intent(mActivity.getApplicationContext(), ActivitySearchTablet.class);
				}

				intent.putExtra("keyword", keyword);
			}

			final ActivityBase parentActivity = (ActivityBase)mActivity;

			// The finally block runs whether or not the screen change throws, so the keyboard,
			// header and list are always reset.
			try{
			//遷移に失敗しても後処理を行う
			parentActivity.startMarketActivity(intent);

			}catch(Exception e){
				e.printStackTrace();
				DialogManager.showGeneralError(e);
			}finally{
				InputMethodManager imm =
						(InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mText.getWindowToken(), 0);
			//ヘッダを初期状態に戻して再描画
			parentActivity.setHeader(parentActivity.getInitialHeaderType());
			//リストは非表示に
			setListVisibility(View.GONE);

			}//finally
			}
	};

	private View.OnTouchListener mTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// 雑にソフトキーボードを閉じる
			InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mText.getWindowToken(), 0);
			// Returning false leaves the touch unconsumed, so the list still scrolls and handles
			// clicks.
			return false;
		}
	};

	/**
	 * エディタアクションリスナ
	 */
	private TextView.OnEditorActionListener mEditorActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean handled = false;

			// Only the search action is consumed; other actions return false and keep their
			// default handling.
			if (actionId != EditorInfo.IME_ACTION_SEARCH) {
				return handled;
			}

			startSearch();
			handled = true;

			return handled;
		}
	};

	private Runnable mIncrementalSearch = new Runnable() {
		@Override
		public void run() {
			// The text may have been cleared while the delay was pending; then no request is sent.
			if (mLastInputText != null && mLastInputText.length() > 0) {
				search(mLastInputText);
			}
		}
	};

	public SearchListManager(Activity activity, LogicManager logicManager) {
		mActivity = activity;
		mLogicManager = logicManager;
		// All views are found in the activity's current layout, so the constructor must run after
		// that layout is set.
		mProgress = (ProgressBar) mActivity.findViewById(R.id.search_bar_progress);

		mText = (EditText) mActivity.findViewById(R.id.search_bar_textbox);
		// インクリメント検索文字列履歴
		mHistoryWords = SaveData.getInstance().searchList;

		// The same runnable is reused for every keystroke; it takes its keyword from
		// mLastInputText, not from the call that armed it.
		mDelayExecuter = new DelayExecuter(mIncrementalSearch, INCREMENTAL_SEARCH_DELAY);

		mList = (ListView) mActivity.findViewById(R.id.search_list);
		mList.setSelector(R.drawable.list_selector);
		mList.setOnItemClickListener(mItemClickListener);
		mList.setOnTouchListener(mTouchListener);

	}

	public void start() {
		// インクリメントサーチ用検索ボックス
		mText.requestFocus();
		mText.addTextChangedListener(watcher);
		mText.setOnEditorActionListener(mEditorActionListener);

		// キーボード表示
		InputMethodManager imm =
			(InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(mText, 0);

		List<SearchItemData> list = new ArrayList<SearchItemData>();
		if (mHistoryWords != null) {
			for (String text : mHistoryWords) {
				SearchItemData data = new SearchItemData();
				data.setName(text);
				data.setIcon(mActivity.getResources().getDrawable(R.drawable.search_history));
				data.setIncremental(false);

				list.add(data);
			}
		}

		mAdapter = new SearchListAdapter(mActivity, list);
		mList.setAdapter(mAdapter);
		// Shows the list only when it has rows; with no history it keeps its current visibility.
		setListVisibility(View.VISIBLE);

		((ActivityBase)mActivity).setHeader(ActivityBase.HEADER_TYPE.HEADER_SEARCH);
		// テキストエディタのクリア
		clearSearchText();
		// フォーカスを設定
		mText.requestFocus();

	}

	private void commitSearchHistoryList(String keyword) {
		if (mHistoryWords == null) {
			mHistoryWords = new ArrayList<String>();
		}

		// A word already present is removed first, so each word appears once and moves to the top.
		int deleteIndex = mHistoryWords.indexOf(keyword);
		if (-1 != deleteIndex) {
			mHistoryWords.remove(deleteIndex);
		}

		mHistoryWords.add(0, keyword);


		// Maximum history size comes from a string resource parsed as an int.
		int Maxlist = Integer.valueOf((mActivity.getResources().getString(R.string.search_list_max_count)));

		// Only one word is added per call, so removing one entry is enough: with a maximum of 10
		// and 10 stored, adding makes 11 and index 10, the oldest, is dropped.
		if (mHistoryWords.size() > Maxlist) {
			mHistoryWords.remove(Maxlist);
		}

		SaveData.getInstance().searchList = mHistoryWords;
		// Writes the updated list to storage through SaveData.
		SaveData.getInstance().saveSearchList(mActivity);
	}

	public void startSearch() {
		String keyword = mText.getText().toString();

		// An empty box does nothing: no history entry and no screen change.
		if (TextUtils.isEmpty(keyword)) {
			return;
		}
		commitSearchHistoryList(keyword);

		Intent intent = null;
		if (KCheckUtil.isSmartPhone(mActivity)) {
			intent = new Intent(mActivity.getApplicationContext(), ActivitySearch.class);
		}else{
			intent = new Intent(mActivity.getApplicationContext(), ActivitySearchTablet.class);
		}

		intent.putExtra("keyword", keyword);

		final ActivityBase parent = (ActivityBase)mActivity;
		try{
		//遷移に失敗しても後処理を行う
		parent.startMarketActivity(intent);

		} catch (Exception e) {
			e.printStackTrace();
			DialogManager.showGeneralError(e);
		} finally {
		InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mText.getWindowToken(), 0);
		//ヘッダを初期状態に戻して再描画
		parent.setHeader(parent.getInitialHeaderType());
		//リストは非表示に
		setListVisibility(View.GONE);

		}//finally
		}

	public void clearSearchText() {
		if (mText != null) {
			// Reset before setText so the watcher's compare finds "" equal to "" and skips.
			mLastInputText = "";
			mText.setText("");
			mText.clearFocus();
		}
	}

	public boolean isVisibleSearchBar() {
		View header = mActivity.findViewById(R.id.search_bar_layout);
		return (header.getVisibility() == View.VISIBLE) ? true : false;
	}

	private void updateHistoryList() {
		// mAdapter is created in start(), so this needs start() to have run.
		mAdapter.clear();

		if (mHistoryWords != null && mHistoryWords.size() > 0) {
			for (String text : mHistoryWords) {
				SearchItemData data = new SearchItemData();
				data.setName(text);
				data.setIcon(mActivity.getResources().getDrawable(R.drawable.search_history));
				data.setIncremental(false);

				mAdapter.add(data);
			}
			setListVisibility(View.VISIBLE);
		}else{
			setListVisibility(View.GONE);
		}

	}

	private void updateList(List<ApplicationInfo> applist) {

		// Result rows replace whatever was shown, history rows included.
		mAdapter.clear();

		if (applist != null && applist.size() > 0) {
			for (ApplicationInfo info : applist) {
				SearchItemData data = new SearchItemData();
				data.setId(info.getApplicationId());
				data.setName(info.getApplicationName());
				data.setIcon(mActivity.getResources().getDrawable(R.drawable.search_incremental));
				data.setIncremental(true);

				mAdapter.add(data);
			}
			setListVisibility(View.VISIBLE);
		}else{
			setListVisibility(View.GONE);
		}
	}

	private void startIncrementalSearch(String targetStr) {

		// The keyword is not passed on; mIncrementalSearch reads mLastInputText when the delay
		// ends.
		mDelayExecuter.start();

		mProgress.setVisibility(View.VISIBLE);
	}

	private void search(String keyword) {
		// パラメータ
		LogicParameter logicParameter = new LogicParameter();
		logicParameter.put("KEY_LOGIC_KEYWORD", keyword);
		logicParameter.put("KEY_LOGIC_CATEGORYLIST", new ArrayList<Object>());
		logicParameter.put("KEY_LOGIC_PAGE", String.valueOf(mCurrentPage));
		logicParameter.put("KEY_LOGIC_BU_FLG", DataManager.getInstance().getBuFlag());

		// Cancels any earlier APP_SEARCH first, so only the newest request's callback fills the
		// list.
		mLogicManager.cancelDeleteLogic(LogicType.APP_SEARCH);
		mLogicManager.interruptStart(LogicType.APP_SEARCH, appSearchCallback, logicParameter);
	}


	public void closeIme() {
		if(mActivity != null && mText != null){
			InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mText.getWindowToken(), 0);
		}

		// リスト非表示
		setListVisibility(View.GONE);
	}


	public void setListVisibility(int visibility) {
		if(mList != null){
			// VISIBLE is applied only when the list has rows; GONE or INVISIBLE is always applied.
			if(visibility == View.VISIBLE){
				if(mList.getCount()>0){
					mList.setVisibility(visibility);
				}
			}else{
				mList.setVisibility(visibility);
			}
		}
	}

	public int getListVisibility(){
		if(mList != null){
			return mList.getVisibility();
		}else{
			// -1 when the list is missing; this is not one of the View visibility constants.
			return -1;
		}
	}


	public EditText getText() {
		return mText;
	}

	public void setText(String str) {
		mText.setText(str);
		// Puts the cursor after the last character of the new text.
		mText.setSelection(mText.length());

	}
	/**
	 * @return oldIncrementalList の取得
	 */
	public List<ApplicationInfo> getOldIncrementalList() {
		return oldIncrementalList;
	}
	/**
	 * oldIncrementalList を設定します。
	 */
	public void setOldIncrementalList(List<ApplicationInfo> oldIncrementalList) {
		this.oldIncrementalList = oldIncrementalList;
	}
	/**
	 * @return configurationChangedflag の取得
	 */
	public boolean isConfigurationChangedflag() {
		return ConfigurationChangedflag;
	}
	/**
	 * configurationChangedflag を設定します。
	 */
	public void setConfigurationChangedflag(boolean configurationChangedflag) {
		ConfigurationChangedflag = configurationChangedflag;
	}



	public ListView getList() {
		return mList;
	}

	/**
	 * Holder that pairs a name with an ImageView.
	 */
	public class SearchListItem {
		private String name = null;
		private ImageView image = null;

		public SearchListItem() {

		}

		public void setName(String name) {
			this.name = name;
		}

		public void setImage(ImageView image) {
			this.image = image;
		}

		public String getName() {
			return name;
		}

		public ImageView getImage() {
			return image;
		}

	}


	public void setListSchrollPosition(int position){
		// Scrolls the list so the row at the given position is selected.
		mList.setSelection(position);
	}

}
