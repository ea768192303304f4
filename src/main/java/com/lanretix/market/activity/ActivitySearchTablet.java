/*
 * Shows a tablet grid of apps that match a search keyword passed in the launching intent, and lets
 * the user re-sort the results, open an app's detail screen, or install, launch or download an
 * app. onCreateSafety finishes at once on a phone; otherwise init reads the keyword and referer,
 * builds the list manager and finds the grid, and the first page loads with sort index 0. A sort
 * selection reloads page 1 in the new order, and install events from ApkInstallManager refresh the
 * list while the listener is bound between resume and stop. A RepeatedlyClickValidator keyed by
 * application ID blocks repeated download taps. mAppInfo holds the last tapped app, which the
 * download and install callbacks use to release that ID.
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
import com.lanretix.market.ui.AutoReloadGridView;
import com.lanretix.market.ui.DownloadButtonListener;
import com.lanretix.market.ui.OnSortSelectListener;
import com.lanretix.market.ui.SearchAppListManagerTablet;
import com.lanretix.market.util.DownloadUtil;
import com.lanretix.market.util.InstallUtil;
import com.lanretix.market.util.KCheckUtil;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.RepeatedlyClickValidator;

import java.io.File;
import java.util.HashMap;

/**
 * タブレット用のアプリ検索結果一覧画面
 *
 */
public class ActivitySearchTablet extends ActivityBase implements OnSortSelectListener{
	/** タグ */
	private static final String TAG = "ActivitySearchTablet";

	/** 画面向きのテーブル表示数(縦) */
	private static final int TABLE_X_PORT = 4;

	/** 画面向きのテーブル表示数(横) */
	private static final int TABLE_X_LAND = 6;

	/** アプリの種類(単体+BUアプリ) */
	private static final String BU_OR_SINGLE_APP = "3";

	/** アプリの種類(BUアプリ) */
	private static final String BU_APP = "2";

	/** アプリの種類(単体アプリ) */
	private static final String SINGLE_APP = "1";

	/** アプリ検索一覧管理 */
	private SearchAppListManagerTablet searchAppManager = null;

	/** 検索したアプリ情報 */
	private ApplicationInfo mAppInfo = null;

	/** 連打防止 */
	private RepeatedlyClickValidator rcv;

	/** カテゴリーID */
	protected String categoryId = null;

	/** カテゴリー名 */
	protected String categoryName = null;


	/**
	 * Search keyword from the "keyword" intent extra; init throws CriticalException when it is
	 * null or empty, so the list is never loaded without one.
	 */
	private String keyword = null;

	/**
	 * DownloadUtil.
	 */
	private DownloadUtil mDownloadUtil = null;

	/**
	 * Last orientation applied to the grid; -1 matches no Configuration orientation value, so the
	 * first updateOrientation call always sets the column count.
	 */
	private int mOrientation = -1;
	/**
	 * Current column count, 4 in portrait or 6 in landscape, reset only when the orientation
	 * changes.
	 */
	private int mTableX = TABLE_X_LAND;

	/** アプリ一覧のグリッド */
	private AutoReloadGridView mGridView = null;


	/**
	 * 遷移元
	 */
	private String referer = null;


	/**
	 * 退避データ保存.
	 *
	 */
	@Override
	public void onSettingSavingBundle(Bundle outState) {
		// Nothing of this screen is saved here; keyword and list state are rebuilt from the intent
		// in onCreateSafety.
		super.onSaveInstanceState(outState);
	}

	/**
	 * 退避データ復旧.
	 *
	 * @param savedInstanceState データ復旧元情報
	 */
	@Override
	public void onReturningSavedBundle(Bundle savedInstanceState){
		// 親クラスの退避データ復旧.
		super.onReturningSavedBundle(savedInstanceState);
	}

	/*
	 * @see com.lanretix.market.activity.ActivityBase#onCreateSafety(android.os.Bundle)
	 */
	@Override
	protected void onCreateSafety(Bundle savedInstanceState) throws AppException {
		KLog.funcIn(TAG, "onCreate");

		setContentView(R.layout.search_application_list_tablet);

		// スマートフォン端末の場合は、アクティビティを終了させる
		if (KCheckUtil.isSmartPhone(this)) {
			// On a phone the activity finishes right after the layout is set, so init and the
			// first list load never run.
			finish();
			return;
		}
		
		// 画面モード
		setScreenMode(SCREEN_MODE_MAIN_CONTENTS);

		// init must come before getApplicationList, because that method writes options into
		// searchAppManager, which init creates.
		this.init();

		int sort = 0;
		// Index 0 is the first sort choice and maps to sort value -99 with descending order.
		getApplicationList(sort);

		rcv = new RepeatedlyClickValidator(true);

		KLog.funcOut(TAG, "onCreate");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// The sort listener is registered again and the grid columns are recomputed for the new
		// orientation.
		setOnSortSelectListener(this);

		updateOrientation();
	}

	/**
	 * 画面向きの切替
	 */
	private void updateOrientation() {

		// 画面向きの取得
		Configuration config = getResources().getConfiguration();

		int orientation = Configuration.ORIENTATION_PORTRAIT;

		if (config == null) {
			orientation = Configuration.ORIENTATION_PORTRAIT;
		} else{
			orientation = config.orientation;
		}

		// 画面向きに変更があった場合のみ処理を行う
		if (mOrientation != orientation) {
			mOrientation = orientation;

			// 画面向き毎のテーブル表示数の設定
			if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
				mTableX = TABLE_X_LAND;
			} else {
				 mTableX = TABLE_X_PORT;
			}

			// 現在のスクロール位置を取得後に、テーブル数を再設定する
			int position = mGridView.getFirstVisiblePosition();
			mGridView.setNumColumns(mTableX);
			mGridView.setSelection(position);
		}
	}

	/**
	 *  初期化処理
	 */
	private void init() throws CriticalException {

		// mDownloadUtil is created here and released only in onDestroySafety; onResumeSafety and
		// onKeyDown rely on it.
		mDownloadUtil = new DownloadUtil(
				this,
				deviceInfoWrapper,
				logicManager,
				marketAuthManager,
				dialogManager,
				this);

		// インテントの受信データ取得
		Intent intent = getIntent();
		keyword = intent.getStringExtra("keyword");

		if (TextUtils.isEmpty(keyword)) throw new CriticalException();

		// The referer from the "qsb" extra goes to downloads and to the detail screen; the search
		// referer ID is used when it is absent.
		referer = intent.getStringExtra("qsb");

		if(TextUtils.isEmpty(referer)){
			// 未設定時は検索からの遷移元IDを設定する
			referer = getString(R.string.referer_id_search);
		}

		ActivityBase.HEADER_TYPE headerType = this.getInitialHeaderType();
		this.setHeader(headerType);

		// 検索キーワード設定
		EditText searchKeyBox = (EditText) findViewById(R.id.search_result_bar_textbox);
		searchKeyBox.setText(keyword);

		resetSortCondition();

		// ソート項目のアダプタを作成
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.custom_spinner_item, android.R.id.text1);
		adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);

		String[] sortList = getResources().getStringArray(R.array.applist_sort);
		for (String str : sortList) {
			adapter.add(str);
		}

		// The manager is bound to the outer list container; keyword and BU flag are set once here,
		// while sort, order and page are added on each getApplicationList call.
		searchAppManager = new SearchAppListManagerTablet(this, logicManager, R.id.search_applist_outer, R.string.net_search);
		searchAppManager.putOptionParameter("KEY_LOGIC_KEYWORD", keyword);
		searchAppManager.putOptionParameter("KEY_LOGIC_BU_FLG", DataManager.getInstance().getBuFlag());
		// ダウンロードボタンのリスナーを設定.
		searchAppManager.setDownloadButtonClickListener(mDownloadButtonListener);
		searchAppManager.setOnClickListener(mClickListener);

		View girdView = findViewById(R.id.search_applist_outer);
		// The grid is found inside the outer container; updateOrientation dereferences mGridView,
		// so this must run before onResumeSafety.
		mGridView = (AutoReloadGridView)girdView.findViewById(R.id.app_list);
	}

	@Override
	public HEADER_TYPE getInitialHeaderType() {
		return HEADER_TYPE.HEADER_SEARCH_RESULT;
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
	protected void onRestartSafety() {
		KLog.funcIn(TAG, "onRestartSafety");
		KLog.funcOut(TAG, "onRestartSafety");
	}


	@Override
	protected void onResumeSafety() throws AppException {
		super.onResumeSafety();
		checkActionBarSortHintVisibilityForSearch();
		checkActionBarSortHintVisibility();

		setOnSortSelectListener(this);

		// Paired with unbind in onStopSafety, so list refreshes from install events happen only
		// while this screen is started.
		ApkInstallManager.getInstance().bind(installEventListener);

		updateOrientation();
		refreshList();

		// ダウンロード結果に応じて連打防止を解除する
		mDownloadUtil.mEventListener = new DownloadUtil.EventListener() {

			@Override
			public void downloadSuccess() {
				return;
			}

			@Override
			public void downloadError() {
				rcv.removeAppId(mAppInfo.getApplicationId());
			}

			@Override
			public void downloadCancel() {
				rcv.removeAppId(mAppInfo.getApplicationId());
			}
		};
	}

	@Override
	protected void onPauseSafety() throws AppException {
		super.onPauseSafety();
		checkActionBarSortHintVisibilityForSearch();
		checkActionBarSortHintVisibility();

		// Clears every blocked ID, so all download buttons work again when the screen returns.
		rcv.clearAppIdMap();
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

		// 各種リソースの解放
		if (this.mDownloadUtil != null) {
			// Callback references are dropped before clean(), and the field is nulled so the null
			// check in onKeyDown skips it afterwards.
			this.mDownloadUtil.mDownloadHandler = null;
			this.mDownloadUtil.mEventListener = null;
			this.mDownloadUtil.clean();
			this.mDownloadUtil = null;
		}

		KLog.funcOut(TAG, "onDestroy");
	}

	/**
	 * APIを使ってアプリ一覧を取得する.
	 */
	private void getApplicationList(int sort) {

		// Sort 0 gives sort -99, sort 1 gives the new-app sort value, both in descending order;
		// any other index leaves both at 0. Page is always reset to 1.
		HashMap<String, String> options = new HashMap<String, String>();

		int table_sort = 0;
		int table_order = 0;

		switch (sort) {
		case 0:
			table_sort = -99;
			table_order = Integer.valueOf(getResources().getString(R.string.order_desc));

			break;
		case 1:
			table_sort = Integer.valueOf(getResources().getString(R.string.sort_value_new_app));
			table_order = Integer.valueOf(getResources().getString(R.string.order_desc));
			break;
		}

		// オプションセット
		options.put("KEY_LOGIC_SORT", String.valueOf(table_sort));
		options.put("KEY_LOGIC_ORDER", String.valueOf(table_order));
		options.put("KEY_LOGIC_PAGE", "1");

		// Options are copied into the manager before updateList reads them; each key overwrites
		// the value from the previous call.
		for (String key : options.keySet()) {
			searchAppManager.putOptionParameter(key, options.get(key));
		}

		searchAppManager.updateList();

	}

	@Override
	public void OnSortSelectedItem(int _position) {

		// 一覧の更新中は処理しない
		if ( searchAppManager.isUpdateRunning() ) {
			return;
		}

		// 一覧をクリア
		searchAppManager.clear();

		getApplicationList(_position);

	}

	/**
	 * リスト更新要求を送信する.
	 */
	private void refreshList(){

		if(searchAppManager != null) {
			searchAppManager.refresh();
		}

	}

	public void onNothingSelected(AdapterView<?> parent) {

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While two-step authentication is shown, back is consumed here and reaches neither
		// DownloadUtil nor the parent.
		if( keyCode == KeyEvent.KEYCODE_BACK ){
			// 二段階認証で各画面の戻るキー処理が制御されるケースの場合の確認
			if(DataManager.getInstance().isTwoStepCertificationVisible()){
				KLog.d("二段階認証", "二段階認証表示中のため、親画面の戻るキー押下処理をスキップします。");
				// スキップの場合は処理せずに終わる
				return true;
			}
		}

		// DownloadUtil gets the key next; only if it does not consume it does the default handling
		// run.
		if((null != this.mDownloadUtil) && (true == this.mDownloadUtil.onKeyDown(event))){
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/** ダウンロードボタン押下時の処理 */
	private DownloadButtonListener mDownloadButtonListener = new DownloadButtonListener() {
		@Override
		public void onClickDownloadButton(ApplicationInfo appInfo, int position, String target) {
			KLog.beginProcess("\u30a2\u30d7\u30ea\u691c\u7d22\u7d50\u679c\u304b\u3089\u306e\u30c0\u30a6\u30f3\u30ed\u30fc\u30c9", null);

			// 同一appIdの押下を防止
			if (rcv.isInPossiblePressAppButton(appInfo.getApplicationId())) return;

			// インストーラが無効の場合はダイアログを表示する
			if (!ApkInstallManager.getInstance().isInstallerEnabled()) {
				// ダイアログ表示
				DownloadUtil.showInstallerDisabledDialogAndFinish(ActivitySearchTablet.this);
				// AppId削除
				rcv.removeAppId(appInfo.getApplicationId());

				return;
			}

			// アプリバージョンの不整合をチェック
			int checkResult = InstallUtil.checkUpdateAvailable(appInfo.getPackageName(), ActivitySearchTablet.this, true, true, null);
			// Only a result of 1 continues; any other result releases the ID and stops.
			if (checkResult != 1) {
				// AppId削除
				rcv.removeAppId(appInfo.getApplicationId());
				return;
			}

			// Stored before the install, launch or download starts so later callbacks release the
			// right ID.
			mAppInfo = appInfo;
			// インストールも起動もできない場合はダウンロードを開始
			try {
				 // Tries install first, then launch; only if both return false is the download
				 // verified and started with the referer.
				 if (!mDownloadUtil.installApp(mAppInfo)) {
					if(!mDownloadUtil.bootApp(mAppInfo)) {
						mDownloadUtil.verifyAndStartDownload(appInfo, appInfo.getAppType(), referer);
					}
				 }
			} catch (InstallerDisabledException e) {
				// ダイアログ表示
				DownloadUtil.showInstallerDisabledDialogAndFinish(ActivitySearchTablet.this);
				// AppId削除
				rcv.removeAppId(appInfo.getApplicationId());
			}
		}
	};

	/**
	 * Every event refreshes the list; download-finished, error and cancel also release the ID of
	 * mAppInfo.
	 */
	private ApkInstallManager.EventListener installEventListener
	= new ApkInstallManager.EventListener() {

		@Override
		public void onConnected(String packageName, String appName) {
			refreshList(); // リスト更新
		}

		@Override
		public void onDownloaded(String packageName, String appName, File file) {
			if (mAppInfo != null) {
				// Marks the held app as downloaded with flag "1" before the list is redrawn.
				mAppInfo.setDownloadFlag("1");
				/** 連打防止 */
				rcv.removeAppId(mAppInfo.getApplicationId());
			}
			refreshList(); // リスト更新
		}

		@Override
		public void onError(String packageName, String appName, int errorCode, String detail) {
			refreshList(); // リスト更新
			if (mAppInfo != null) {
				/** 連打防止 */
				rcv.removeAppId(mAppInfo.getApplicationId());
			}
		}

		@Override
		public void onFinish(String packageName, String appName, boolean notified) {
			refreshList(); // リスト更新
		}

		@Override
		public void onInstalled(String packageName, String appName) {
			// When silent APK data exists for the package, the manager updates that app's download
			// flag before the refresh.
			if (ApkInstallManager.getInstance().getSilentApkData(packageName) != null) {
				searchAppManager.changeSilentAppDlFlg(packageName);
			}

			refreshList(); // リスト更新
		}

		@Override
		public void onProgress(String packageName, String appName, int progress, int max) {
			refreshList(); // リスト更新
		}

		@Override
		public void onCanceled(String packageName, String appName) {
			refreshList(); // リスト更新
			if (mAppInfo != null) {
				/** 連打防止 */
				rcv.removeAppId(mAppInfo.getApplicationId());
			}
		}

		@Override
		public void onUninstalled(String packageName, String appName) {
			refreshList(); // リスト更新
		}

		@Override
		public void onPreInstall(String packageName, String appName) {
			refreshList(); // リスト更新
		}

		@Override
		public boolean isDlOnly() {
			return false;
		}
	};

	/**
	 * 要素クリック時の処理
	 */
	private View.OnClickListener mClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Clicks that arrive after finish() are ignored.
			if (isFinishing()) return;

			if (TextUtils.isEmpty(referer)) {
				referer = getString(R.string.referer_id_search);
			}

			// App info and provide target are read from tags on the clicked view.
			ApplicationInfo appInfo = (ApplicationInfo)v.getTag(R.string.application_info_tag);

			// 提供対象を取得
			String target = (String) v.getTag(R.string.list_provide_target_tag);

			String detailtype;
			// Target "2" gives detail type "2" and stored type "general"; any other target,
			// including null, gives "1" and "bu".
			if(BU_APP.equals(target)){
				detailtype = BU_APP;
			}else{
				detailtype = SINGLE_APP;
			}
			// アプリ詳細参照用のデータとして詳細種別を設定
			if (detailtype.equals(SINGLE_APP)) {
				DataManager.getInstance().setDetailType("bu");
			} else {
				DataManager.getInstance().setDetailType("general");
			}

			showAppDetail(appInfo.getApplicationId(), referer, detailtype);
		}
	};

}
