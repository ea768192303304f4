/*
 * Shows one app category as a tablet grid and lets the user sort it, open an app's detail screen
 * or download, install or launch an app from its button. onCreateSafety runs init, which reads the
 * category from the Intent and builds the list manager mApps, then requests the list once; init
 * must come first because every later request and refresh goes through mApps. mAppInfo holds the
 * app whose download button was last accepted, and rcv holds app ids still waiting, so repeated
 * taps are ignored. The download and install callbacks clear that app's id from rcv and refresh
 * the grid. onResumeSafety binds the install listener and onStopSafety unbinds it.
 */
package com.lanretix.market.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.TimingLogger;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;

import com.lanretix.market.R;
import com.lanretix.market.data.ApplicationInfo;
import com.lanretix.market.data.DataManager;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.CriticalException;
import com.lanretix.market.exception.InstallerDisabledException;
import com.lanretix.market.service.ApkInstallManager;
import com.lanretix.market.ui.AppListManagerTablet;
import com.lanretix.market.ui.ApplicationListAdapterTablet;
import com.lanretix.market.ui.AutoReloadGridView;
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
import java.util.Map;
import java.util.Set;

/**
 * アプリ一覧画面（タブレット用）
 */
public class ActivityApplicationListTablet extends ActivityBase implements
		OnSortSelectListener {
	/** ログ用TAG */
	private static final String TAG = "ActivityApplicationList";
	/**
	 * Id given to the list manager with setId; the shown mEventListener callbacks receive an id
	 * but do not read it.
	 */
	private static final int ID_APPLIST_MANAGER = 5000;

	/**
	 * Keys for the list request's option parameters. PARAM_CATEGORY_ID and ID_CATEGORY_ID hold the
	 * same text, so makeAppListRequest and getApplicationList write the same parameter.
	 */
	private static final String PARAM_CATEGORY_ID = "category_id";
	private static final String PARAM_PROVIDE_TARGET = "provide_target";
	private static final String PARAM_BU_FLG = "bu_flg";
	private static final String PARAM_SORT = "sort";
	private static final String PARAM_ORDER = "order";

	/**
	 * Provide form that makes mClickListener send provide target "2" to the detail screen when the
	 * user is not BU.
	 */
	private static final String BU_OR_SINGLE_APP = "3";
	
	/**
	 * Intentのキー
	 */
	private static final String ID_CATEGORY_ID = "category_id";
	/**
	 * Extra keys written by createIntent and read back in init.
	 */
	private static final String ID_CATEGORY_NAME = "category_name";
	private static final String ID_OTHER = "other";

	/**
	 * タブレット表示用列数（横画面の時）
	 */
	private static final int TABLE_X_LAND = 6;
	/**
	 * タブレット表示用列数（縦画面の時）
	 */
	private static final int TABLE_X_PORT = 4;

	/**
	 * Stays null until makeAppListRequest runs inside init; refreshList checks for null before
	 * using it.
	 */
	private AppListManagerTablet mApps = null;
	/**
	 * Set only after a download tap passes the movable, repeat and installer checks. The install
	 * callbacks never compare packageName, so an event for any package acts on this app.
	 */
	private ApplicationInfo mAppInfo = null;

	protected String categoryId = null;
	protected String categoryName = null;
	protected ArrayList<String> categoryIds = null;
	// ダウンロード用
	private DownloadUtil mDownloadUtil = null;
	/**
	 * Comes from the "animation" extra and defaults to true; when it is false, onCreateSafety
	 * shows the loading screen before the first request.
	 */
	private boolean isAnimationRequired = true;
	private KPackageManager pm = null;
	/**
	 * Comes from the "other" extra and is passed to the list manager with setIsOther.
	 */
	private boolean mIsOther = false;

	// 横画面・縦画面切り替え対応.
	private int mOrientation = -1;
	// 縦画面横画面で異なるテーブルの列数
	private int mTableX = TABLE_X_LAND;

	/**
	 * Grid inside the list table; updateOrientation sets its column count.
	 */
	private AutoReloadGridView mGridView = null;

	/** リペーティッドクリックバリデータ */
	private RepeatedlyClickValidator rcv = null;

	/**
	 * 時間ログ
	 */
	private TimingLogger mTimingLogger = null;

	@Override
	protected void onCreateSafety(Bundle savedInstanceState)
			throws AppException {
		// The timing logger is ended and set to null by the first getApplicationList call.
		mTimingLogger = KLog.startSimpleSubstanceTimingLogger("auスマートパス非対応アプリ一覧画面");
		KLog.funcIn(TAG, "onCreate");

		setContentView(R.layout.application_list_tablet);

		// On a phone the activity finishes at once, before init, so mApps, mGridView and rcv stay
		// null.
		if (KCheckUtil.isSmartPhone(this)) {
			// スマートフォン端末でこの画面が表示された場合は、finishして終了。
			this.finish();
			return;
		}

		// PackageManager作成
		pm = new KPackageManager(this);

		// Throws CriticalException if the category id or name extra is missing, so no request is
		// made.
		init();

		KLog.putSimpleSubstanceTimingLogger(mTimingLogger, "初期化処理");
		if (!isAnimationRequired) {
			setScreenMode(SCREEN_MODE_LOADING);
		}

		// -1 reaches the default branch of getApplicationList, so the first load sends only the
		// provide target, BU flag and category id, with no sort or order.
		getApplicationList(-1);
			
		//rcvを初期化.
		rcv = new RepeatedlyClickValidator(true);

		KLog.funcOut(TAG, "onCreate");
	}// onCreate()

	/**
	 * Returns false while DownloadUtil is predownloading; both click listeners then ignore taps.
	 */
	@Override
	public boolean movable() {
		if (mDownloadUtil != null) {
			return !mDownloadUtil.predownloading;
		}
		return true;
	}

	@Override
	protected void onRestartSafety() {
		KLog.funcIn(TAG, "onRestartSafety");
		KLog.funcOut(TAG, "onRestartSafety");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// 横画面・縦画面切り替え.
		updateOrientation();
	}
	/**
	 * 端末の状態を縦・横画面にかかわらず対応する
	 */
	private void updateOrientation(){
		// 現在の端末の向き.
		Configuration config = getResources().getConfiguration();
		// mOrientation starts at -1, so the first call always sets the column count. Landscape
		// gives 6 columns and anything else gives 4.
		int curOrientation;
		if(config == null){
			// ダミーで縦にする.
			curOrientation = Configuration.ORIENTATION_PORTRAIT;
		}else{
			curOrientation = config.orientation;
		}
		if( mOrientation != curOrientation){
			mOrientation = curOrientation;
			// 縦画面・横画面切り替え.
			if( mOrientation == Configuration.ORIENTATION_LANDSCAPE){
				// 横画面.
				mTableX = TABLE_X_LAND;
			}
			else{
				// 縦画面.
				mTableX = TABLE_X_PORT;
			}
			// Saves the first visible position so the same items stay in view after the column
			// count changes.
			int firstPos = mGridView.getFirstVisiblePosition();
			mGridView.setNumColumns(mTableX);
			mGridView.setSelection(firstPos);
		}
	
	}

	@Override
	protected void onResumeSafety() throws AppException {
		super.onResumeSafety();
		// アクションバー設定
		setActionBarItemVisibility(View.GONE, View.VISIBLE, 
				View.VISIBLE, View.VISIBLE);
		setActionBarTitleText(categoryName);
		setOnSortSelectListener(this);
		// フッター設定
		setFooterHelpVisibility(View.VISIBLE);
		setFooterSettingVisibility(View.VISIBLE);
		
		// イベント連動設定
		ApkInstallManager.getInstance().bind(this.installEventListener);

		//バージョンコードを更新後に再度取得しなおす
		if(mAppInfo!=null){
			// Reads the installed version code of the last tapped app again, because it may have
			// been installed or updated while the screen was paused.
			mAppInfo.setLocalVersionCode(pm.getVersionCodeWithStub(mAppInfo.getPackageName()));
		}
		refreshList();
		
		// 横画面・縦画面切り替え対応.
		updateOrientation();

		// Points DownloadUtil back at this activity; onPauseSafety clears this handler.
		if(mDownloadUtil!=null) {
			mDownloadUtil.mDownloadHandler = this;
		}
		mDownloadUtil.mEventListener = new DownloadUtil.EventListener() {
			@Override
			public void downloadSuccess() {
			}

			@Override
			public void downloadError() {
				// Removing the id lets the same app's button be tapped again after a failed or
				// cancelled download.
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
		// Clears pending ids so every button accepts taps again when the screen returns.
		rcv.clearAppIdMap();
		checkActionBarSortHintVisibility();
		if( mDownloadUtil != null) {
			mDownloadUtil.mDownloadHandler = null;
			mDownloadUtil.mEventListener = null;
		}
		rcv.clearAppIdMap();

	}

	@Override
	protected void onStopSafety() {
		KLog.funcIn(TAG, "onStopSafety");

		// Pairs with bind in onResumeSafety, so install events stop reaching this screen once it
		// is stopped.
		ApkInstallManager.getInstance().unbind();
		
		KLog.funcOut(TAG, "onStopSafety");
	}

	@Override
	protected void onDestroySafety() {
		KLog.funcIn(TAG, "onDestroy");

		KLog.funcOut(TAG, "onDestroy");
		// Detaches the button listener and cleans DownloadUtil so neither refers to this activity
		// after it is destroyed.
		if (mApps != null) {
			mApps.setDownloadButtonClickListener(null);
		}

		if(mDownloadUtil!=null)
		{
			mDownloadUtil.mDownloadHandler = null;
			mDownloadUtil.clean();
			mDownloadUtil = null;
		}
	}
	
	/**
	 * 初期化処理
	 * 
	 * @throws CriticalException
	 */
	private void init() throws CriticalException {
		// DownloadUtil is built before the extras are checked, and setActivityTitle runs before
		// the null check, so it can receive a null name.
		mDownloadUtil = new DownloadUtil(this, deviceInfoWrapper, logicManager,
				marketAuthManager, dialogManager, this);
		Intent intent = getIntent();
		categoryId = intent.getStringExtra(ID_CATEGORY_ID);
		isAnimationRequired = intent.getBooleanExtra(
				"animation", true);

		categoryName = intent.getStringExtra(ID_CATEGORY_NAME);

		setActivityTitle(categoryName);

		if (categoryId == null || categoryName == null) {
			throw new CriticalException();
		}

		mIsOther = intent.getBooleanExtra(ID_OTHER, false);

		resetSortCondition();

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.custom_spinner_item, android.R.id.text1);
		adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);

		String[] sort = this.getResources().getStringArray(R.array.applist_sort);
		for (String s : sort) {
			adapter.add(s);
		}
		makeAppListRequest(categoryId);
		
		View tablelayout = this.findViewById(R.id.subcategory_applisttable);
		// The grid is looked up inside the table view that the list manager was given by layout
		// id.
		mGridView = (AutoReloadGridView)tablelayout.findViewById(R.id.applisttable_body);

	}

	/**
	 * GET_APPLICATION_LISTのリクエストを行う
	 * 
	 * @param str_categoryId
	 */
	private void makeAppListRequest(String str_categoryId) {
		mApps = new AppListManagerTablet(this, logicManager, R.id.subcategory_applisttable,
				R.string.net_getAppilcationList, 0);
		mApps.setId(ID_APPLIST_MANAGER);

		// Category "000" uses provide target "2" and every other id uses "1". For example, "012"
		// gives "1".
		String strProvideTarget = (str_categoryId.equals("000")) ? "2" : "1";
		mApps.putOptionParameter(PARAM_PROVIDE_TARGET, strProvideTarget);
		// The BU flag is "1" only when DataManager's flag equals "1"; any other value, including
		// null, gives "9".
		String strBuFlag = "1".equals(DataManager.getInstance().getBuFlag()) ? "1"
				: "9";
		mApps.putOptionParameter(PARAM_BU_FLG, strBuFlag);
		mApps.putOptionParameter(ID_CATEGORY_ID, str_categoryId);
		mApps.setEventListener(this.mEventListener);
		mApps.setDownloadButtonClickListener(this.mDownloadButtonListener);
		mApps.setIsOther(mIsOther);
		mApps.setIsAPassVisible(false);
		// Taps on grid items go to mClickListener, and taps on download buttons go to
		// mDownloadButtonListener.
		mApps.getAdapter().setOnClickListener(mClickListener);

	}

	/**
	 * ソート順序を変更した時の、アプリ一覧更新処理
	 */
	public void getApplicationList(int sortv) {
		// 0 sorts by download count and 1 by newest, both in descending order; any other value
		// reloads without changing parameters. Sort and order values are parsed from string
		// resources with Integer.valueOf, so each resource must hold an integer.
		Map<String, String> maps = new HashMap<String, String>();
		int sortVal = 0, orderVal = 0;

		switch (sortv) {
		case 0:
			// ProvideTargetがBU用か一般用かでソート値を決める
			String nowTarget = (String) mApps.getOptionParameter(PARAM_PROVIDE_TARGET);
			// A provide target other than "1" or "2" leaves sortVal at 0.
			if (nowTarget.equals("1")) {
				// BU用
				sortVal = Integer.valueOf(this.getResources().getString(
						R.string.sort_value_download_count_bu));
			} else if (nowTarget.equals("2")) {
				// 一般用
				sortVal = Integer.valueOf(this.getResources().getString(
						R.string.sort_value_download_count_non_bu));
			}
			orderVal = Integer.valueOf(this.getResources().getString(R.string.order_desc));
			break;
		case 1:
			// 新着アプリ順。
			sortVal = Integer.valueOf(this.getResources().getString(R.string.sort_value_new_app));
			orderVal = Integer.valueOf(this.getResources().getString(R.string.order_desc));
			break;
		default:
			mApps.updateList();
			
			KLog.putSimpleSubstanceTimingLogger(mTimingLogger, "通信処理開始");
			KLog.endSimpleSubstanceTimingLogger(mTimingLogger);
			mTimingLogger = null;
			return;
		}

		maps.put(PARAM_CATEGORY_ID, categoryId);
		maps.put(PARAM_SORT, String.valueOf(sortVal));
		maps.put(PARAM_ORDER, String.valueOf(orderVal));

		// Writes each entry into the list manager's options. The default branch leaves them as
		// they are, so a later reload reuses the last sort and order.
		Set<String> set = maps.keySet();
		for (String k : set) {
			mApps.putOptionParameter(k, maps.get(k));
		}
		mApps.updateList();

		// The logger is null after the first call, so later calls pass null here.
		KLog.putSimpleSubstanceTimingLogger(mTimingLogger, "通信処理開始");
		KLog.endSimpleSubstanceTimingLogger(mTimingLogger);
		mTimingLogger = null;
	}

	private View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!movable()) {
				return;
			}
			// 終了処理中は遷移しない
			if (isFinishing()) {
				return;
			}

			// The detail type "bu" or "general" is stored in DataManager before the detail screen
			// opens.
			boolean isBU = "1".equals(DataManager.getInstance().getBuFlag());
			// BU、一般判別のため画面詳細タイプを設定
			if (isBU) {
				DataManager.getInstance().setDetailType(
						"bu");
			} else {
				DataManager.getInstance().setDetailType(
						"general");
			}

			ApplicationListAdapterTablet adapter = mApps.getAdapter();

			// Each grid cell carries its ApplicationInfo as a view tag under
			// R.string.application_info_tag.
			ApplicationInfo app = (ApplicationInfo) v
					.getTag(R.string.application_info_tag);
			String provideForm = app.getProvideForm();

			String providerTarget = adapter.getProvideTarget();
			// 一般の場合、提供形態が3なら2（一般）で固定
			if (!isBU && BU_OR_SINGLE_APP.equals(provideForm)) {
				providerTarget = "2";
			}
			showAppDetail(app.getApplicationId(),
					getString(R.string.referer_id_application_list),
					providerTarget);
		}
	};
	// ダウンロードボタンリスナー
	private DownloadButtonListener mDownloadButtonListener = new DownloadButtonListener() {
		@Override
		public void onClickDownloadButton(
				ApplicationInfo appInfo, int position, String provideTarget) {
			if (!movable()) {
				return;
			}

			// 連打されて2重に来たボタンクリックは、ここで処理しない.
			if (rcv.isInPossiblePressAppButton(appInfo.getApplicationId())) {

				return;
			}

			// With the installer disabled, a dialog is shown and the screen finishes; the id is
			// removed so it does not stay pending.
			if (!ApkInstallManager.getInstance().isInstallerEnabled()) {
				DownloadUtil
						.showInstallerDisabledDialogAndFinish(ActivityApplicationListTablet.this);
				// ダウンロード待ち管理から削除.
				rcv.removeAppId(appInfo.getApplicationId());
				return;
			}
			mAppInfo = appInfo;

			try {
				// Tries install first, then launch, and only if both return false verifies and
				// starts a download.
				if (!mDownloadUtil.installApp(mAppInfo)
						&& !mDownloadUtil.bootApp(mAppInfo)) {
					mDownloadUtil.verifyAndStartDownload(appInfo,
							provideTarget, getString(R.string.referer_id_application_list));
				}
			} catch (InstallerDisabledException e) {
				DownloadUtil
						.showInstallerDisabledDialogAndFinish(ActivityApplicationListTablet.this);
				// ダウンロード待ち管理から削除.
				rcv.removeAppId(mAppInfo.getApplicationId());
			}
		}
	};

	/**
	 * アプリのダウンロード・インストール状態の変化時に一覧を更新するための
	 * ApkInstallManager用のEventListener
	 */
	private ApkInstallManager.EventListener installEventListener = new ApkInstallManager.EventListener() {

		@Override
		public boolean isDlOnly() {
			return false;
		}

		@Override
		public void onFinish(String packageName, String appName,
				boolean notified) {
			refreshList();
		}

		@Override
		public void onInstalled(String packageName, String appName) {
			// Apps that were downloaded silently get their download flag set in the list, because
			// it may not be set yet.
			if (ApkInstallManager.getInstance().getSilentApkData(packageName) != null) {
				// サイレントダウンロードした物は、ダウンロードフラグが立っていない場合があるので立てる.
				mApps.changeSilentAppDlFlg(packageName);
			}
			refreshList();
		}

		@Override
		public void onUninstalled(String packageName, String appName) {
			refreshList();
		}

		@Override
		public void onProgress(String packageName, String appName,
				int downloadSize, int totalSize) {
			refreshList();
		}

		@Override
		public void onError(String packageName, String appName,
				int errorCode, String errorMessage) {
			// ダウンロード待ち管理から削除.
			if(mAppInfo!=null)
			{
				rcv.removeAppId(mAppInfo.getApplicationId());
			}
			refreshList();
		}

		@Override
		public void onDownloaded(String packageName, String appName,
				File apkFile) {
			if(mAppInfo!=null)
			{
				// ダウンロードフラグを立てる
				mAppInfo.setDownloadFlag("1");
				// ダウンロード待ち管理から削除.
				rcv.removeAppId(mAppInfo.getApplicationId());
			}
			refreshList();
		}

		@Override
		public void onConnected(String packageName, String appName) {
			refreshList();
		}

		@Override
		public void onCanceled(String packageName, String appName) {
			if(mAppInfo!=null)
			{
				rcv.removeAppId(mAppInfo.getApplicationId());
			}
			refreshList();
		}

		@Override
		public void onPreInstall(String packageName, String appName) {
			refreshList();
		}
	};

	/**
	 * この画面を起動するIntentを作成する
	 * 
	 * @param parent
	 * @param categoryId
	 * @param categoryName
	 * @param isOther
	 */
	public static Intent createIntent(Context parent, String categoryId,
			String categoryName, boolean isOther) {
		Intent intent = new Intent(parent, ActivityApplicationListTablet.class);
		intent.putExtra(ID_CATEGORY_NAME, categoryName);
		intent.putExtra(ID_CATEGORY_ID, categoryId);
		intent.putExtra(ID_OTHER, isOther);

		return intent;
	}

	/**
	 * アプリ一覧表の更新
	 */
	private AppListManagerTablet.EventListener mEventListener = new AppListManagerTablet.EventListener() {
		// Both success and error leave the loading screen for the main contents.
		@Override
		public void onLoaded(int id) {
			setScreenMode(SCREEN_MODE_MAIN_CONTENTS);
		}
		@Override
		public void onError(int id) {
			setScreenMode(SCREEN_MODE_MAIN_CONTENTS);
		}
	};

	@Override
	public void OnSortSelectedItem(int selectedId) {
		getApplicationList(selectedId);
	}
	
	/**
	 * アプリ一覧の更新
	 */
	private void refreshList() {
		if (mApps != null) {
			mApps.refresh();
		}
	}

	@Override
	protected int getTabVisibility() {
		return View.VISIBLE;
	}
	
	@Override
	protected int getHeaderVisibility() {
		return View.VISIBLE;
	}	
	
	/**
	 * KEYDOWNイベントに応答する
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// DownloadUtil sees key events first; if it consumes one, the activity does not handle it.
		if(mDownloadUtil!=null && mDownloadUtil.onKeyDown(event))
			return true;
		
		return super.onKeyDown(keyCode, event);
	}
}
