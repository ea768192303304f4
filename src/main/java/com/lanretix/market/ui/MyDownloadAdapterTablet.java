/*
 * Shows a tablet "my downloads" list whose rows come from two sources: APK entries held by the
 * ApkInstallManager singleton (silent installs excluded), and the ApplicationInfo entries kept in
 * appList. getCount and getItem rebuild that merge on every call, putting the manager's entries
 * whose package is also in appList first, then each appList entry whose package is not among them.
 * getView hands each row to showProgressView or showApplicationView, and both use
 * setApplicationStatus to pick which status widget is visible. The setters for permissions,
 * consent apps, error ids, ready flags and showButton change the rows drawn afterwards, and
 * showApplicationView records which apps may join a batch update for isBatchUpdate(String) to
 * report. The row's delete button hides the app through LogicManager and asks the activity to
 * rebuild the adapter.
 */
package com.lanretix.market.ui;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanretix.market.R;
import com.lanretix.market.activity.ActivityMyDownloadsTablet;
import com.lanretix.market.data.ApplicationInfo;
import com.lanretix.market.data.ConsentApps;
import com.lanretix.market.dialog.DialogManager;
import com.lanretix.market.dialog.DialogParameter;
import com.lanretix.market.dialog.DialogType;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.TelegramException;
import com.lanretix.market.logic.LogicCallback;
import com.lanretix.market.logic.LogicManager;
import com.lanretix.market.logic.LogicMyDownloadListBase;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.logic.LogicType;
import com.lanretix.market.service.ApkData;
import com.lanretix.market.service.ApkInstallManager;
import com.lanretix.market.service.DownloadHelper;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.KPackageManager;
import com.lanretix.market.util.KStringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Row order is fixed by getItem: positions below the filtered manager list size are ApkData rows,
 * and later positions walk appList skipping packages already shown as ApkData.
 */
public class MyDownloadAdapterTablet extends BaseAdapter {

	/***** 定数 *****/
	/** 最大表示文字数 */
	private static final int MAX_CHAR = 15;

	/** ダウンロードステータス取得コールバックID(1) 「待機中」状態 */
	public static final int APPSTATE_WAITING = 0;
	/** ダウンロードステータス取得コールバックID(2) 「ダウンロード中」状態 */
	public static final int APPSTATE_DL_PROGRESS = 1;
	/** ダウンロードステータス取得コールバックID(3) 「ダウンロード終了」状態 */
	public static final int APPSTATE_DL_END = 2;
	/** ダウンロードステータス取得コールバックID(4) 「インストール中」状態 */
	public static final int APPSTATE_INSTALL_PROGRESS = 3;
	/** ダウンロードステータス取得コールバックID(5) 「インストール終了」状態 */
	public static final int APPSTATE_INSTALL_END = 4;
	/** ダウンロードステータス取得コールバックID(6) 「インストーラ起動済み」状態 */
	public static final int APPSTATE_INSTALL_END_FROM_INSTALLER = 5;
	/** ダウンロードステータス取得コールバックID(-1) 「エラー」状態 */
	public static final int APPSTATE_ERROR = -1;

	/** タグ */
	private static String TAG = "MyDownloadAdapterTablet";

	/**
	 * Backing list for the ApplicationInfo rows and the reference set that limits which manager
	 * entries appear; the delete listener removes from it, and clean sets it to null.
	 */
	private ArrayList<ApplicationInfo> appList = new ArrayList<ApplicationInfo>();
	/** 一括アップデート可否 [Key]:application_id [Value]:一括アップデート対象ならtrue */
	private HashMap<String, Boolean> batchUpdate = new HashMap<String, Boolean>();

	private Context context = null; // コンテキスト
	private LayoutInflater inflater = null; // レイアウト用インフレータ

	/**
	 * Used for local version codes, for package existence checks and to build launch intents for
	 * the boot button.
	 */
	private KPackageManager pm = null;

	/** ダウンロードボタン押下リスナ */
	public DownloadButtonListener mDownloadButtonListener = null;

	/** 内部命令システムマネージャ */
	private LogicManager mLogicManager = null;

	/**
	 * Keyed by application id and passed to isNotCertifiedAndChangePermission; while it is null,
	 * showApplicationView never marks an update for batch update.
	 */
	private HashMap<String, List<String>> permissionMap = null;
	/**
	 * Application ids in this list exclude an updatable app from batch update; it stays null until
	 * setConsentAppsList receives a non-null list.
	 */
	private List<ConsentApps> consentList = null;

	/** エラーリスト */
	private List<String> mErrorIdList = null;

	/** 更新フラグ */
	private boolean isBatchUpdate = false;

	/** マイダウンロードActivity */
	private ActivityMyDownloadsTablet mActivityMyDownloadsTablet = null;

	/** すべてアプリタブならtrue、するだけアプリタブならfalse */
	private boolean mIsAllApp = false;

	/** 利用可能状態ボタン表示フラグ */
	private boolean showButton = false;

	/** フィルタ */
	private BuFilter mFilter = FILTER_ALL_APPS;

	/** ボタン領域表示切替 */
	private boolean mIs372 = false;

	/** すべてアプリ 定数 */
	public static final BuFilter FILTER_ALL_APPS = new BuFilter();
	/** スマートパスアプリ 定数 */
	public static final BuFilter FILTER_SMART_PASS_APPS = new BuFilter("2");

	/** ボタンモード用：進捗中 */
	private static final int BUTTON_MODE_PROGRESS = 0;

	/** ボタンモード用：終了済み */
	private static final int BUTTON_MODE_FINISH = 1;

	/** アプリ状態クラス */
	private enum INSTALL_STATUS {
		/** 起動 */
		STATUS_BOOT, //
		/** バージョン */
		STATUS_VERSION, //
		/** アップデート */
		STATUS_UPDATE, //
		/** 使用権 */
		STATUS_RIGHT_TO_USE, //
		/** 未インストール */
		STATUS_NOT_INSTALLED,
	}

	/**
	 * エラーリスナ
	 */
	public interface OnErrorListener {
		void onError(Throwable e);
	}

	/**
	 * フィルタ
	 */
	public static class BuFilter {

		/**
		 * Filter values; FILTER_ALL_APPS is built with the no-argument constructor, so its list is
		 * empty and size() returns 0, while FILTER_SMART_PASS_APPS holds the single value "2".
		 */
		private List<String> mList = new ArrayList<String>();

		/**
		 * コンストラクタ
		 */
		BuFilter() {

		}

		/**
		 * コンストラクタ
		 * @param source フィルタ値
		 */
		BuFilter(String... source) {
			// A null or empty varargs array leaves the list empty, the same result as the
			// no-argument constructor.
			if (source == null || source.length == 0) {
				return;
			}
			for (int i = 0, l = source.length; i < l; i++) {
				mList.add(source[i]);
			}
		}

		/**
		 * @return サイズ
		 */
		int size() {
			return mList.size();
		}

		/**
		 * @param str 文字
		 * @return 正否
		 */
		boolean contains(String str) {
			return mList.contains(str);
		}

	}

	/**
	 * コンストラクタ
	 * @param activity
	 * @param logicManager
	 */
	public MyDownloadAdapterTablet(ActivityMyDownloadsTablet activity, OnErrorListener onError,
			LogicManager logicManager, BuFilter filter, boolean isAllApp) {

		/** アクティビティ */
		mActivityMyDownloadsTablet = activity;

		/* コンテキストを取得 */
		context = mActivityMyDownloadsTablet.getApplicationContext();

		/* レイアウトインフレータを取得 */
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		/* パッケージマネージャ取得 */
		pm = new KPackageManager(context);

		/* 内部命令システムマネージャ取得 */
		mLogicManager = logicManager;

		/** フィルタ設定*/
		mFilter = filter;

		/** すべて・するだけアプリ */
		mIsAllApp = isAllApp;
	}

	/**
	 * コンストラクタ
	 * @param activity
	 * @param logicManager
	 */
	public MyDownloadAdapterTablet(ActivityMyDownloadsTablet activity, OnErrorListener onError,
			LogicManager logicManager, BuFilter filter, boolean isAllApp, boolean is372) {

		/** アクティビティ */
		mActivityMyDownloadsTablet = activity;

		/* コンテキストを取得 */
		context = mActivityMyDownloadsTablet.getApplicationContext();

		/* レイアウトインフレータを取得 */
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		/* パッケージマネージャ取得 */
		pm = new KPackageManager(context);

		/* 内部命令システムマネージャ取得 */
		mLogicManager = logicManager;

		/** フィルタ設定*/
		mFilter = filter;

		/** すべて・するだけアプリ */
		mIsAllApp = isAllApp;

		/** ボタン領域表示切替 */
		mIs372 = is372;
	}

	/**
	 * すでにインストールされているAPKリストからAMのアプリリストに含まれるものを
	 * フィルターして取得
	 * @param apkList インストール済みAPKリスト
	 * @return AMのアプリリストに含まれるアプリのみのインストール済みAPKリスト
	 */
	private List<ApkData> getFilteredApkList(List<ApkData> apkList) {
		// Keeps only manager entries whose package name equals the package name of some appList
		// entry, in the manager's order; appList entries with an empty package name can never
		// match, and an empty appList yields an empty list at once.
		if (this.appList == null || this.appList.size() == 0)
			return new ArrayList<ApkData>();

		List<ApkData> filteredApkList = new ArrayList<ApkData>();
		for (ApkData apkData : apkList) {
			for (ApplicationInfo appInfo : this.appList) {
				if (TextUtils.isEmpty(appInfo.getPackageName()))
					continue;
				if (appInfo.getPackageName().equals(apkData.appInfo.getPackageName())) {
					filteredApkList.add(apkData);
				}
			}
		}
		return filteredApkList;
	}

	/*
	 * (非 Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		// The count is recomputed from the live manager list on every call, so it can change
		// between calls while a download is running.
		List<ApkData> apkList = ApkInstallManager.getInstance().getApkListExcludeSilent();
		apkList = getFilteredApkList(apkList);

		List<String> installedPackageNameList = new ArrayList<String>();
		for (ApkData a : apkList) {
			installedPackageNameList.add(a.appInfo.getPackageName());
		}
		// Manager rows plus appList rows, minus each appList entry already covered by a manager
		// row. Example: manager has A and B, appList has A, B and C, so 2 + 3 - 2 = 3 rows.
		int ret = apkList.size() + this.appList.size();
		for (ApplicationInfo b : this.appList) {
			if (installedPackageNameList.contains(b.getPackageName())) {
				ret--;
			}
		}
		return ret;
	}

	/*
	 * (非 Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(int position) {
		// The same filtered manager list as getCount is rebuilt here, so getItem and getCount
		// agree as long as the manager list does not change between the two calls.
		List<ApkData> apkList = ApkInstallManager.getInstance().getApkListExcludeSilent();
		apkList = getFilteredApkList(apkList);

		List<String> installedPackageNameList = new ArrayList<String>();
		for (ApkData a : apkList) {
			installedPackageNameList.add(a.appInfo.getPackageName());
		}

		// Positions 0 to size-1 are the manager entries.
		if (apkList.size() > position) {
			// forアップデート以外
			return apkList.get(position);
		}

		// forアップデート
		// 未インストールのアイテム以外はスキップ
		int spos = position - apkList.size() + 1; // 0始まりなので+1
		// spos is the 1-based rank among appList entries not covered by a manager row. Example
		// with manager A, B and appList A, B, C: position 2 gives spos = 2 - 2 + 1 = 1; A and B
		// leave loopTime at 0, C raises it to 1 and is returned.
		int loopTime = 0;
		for (ApplicationInfo b : this.appList) {
			if (!installedPackageNameList.contains(b.getPackageName())) {
				// 未インストール
				loopTime++;
			}
			if (spos == loopTime) {
				return b;
			}
		}
		// Reached when position lies beyond the merged rows, for example after the manager list
		// grew or shrank since getCount; getView deals with the null.
		return null;
	}

	/*
	 * (非 Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int id) {
		// The row id is just the position, so ids are not stable across data changes.
		return id;
	}

	/*
	 * (非 Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View view, ViewGroup parent) {

		/* インフレータでレイアウト設定 */
		if (view == null) {
			// The layout is chosen only when a new row is inflated; a recycled view keeps the
			// layout it was first inflated with.
			if(mIs372) {
				view = inflater.inflate(R.layout.appdatacolumn_mydld_372, null);
			} else {
				view = inflater.inflate(R.layout.appdatacolumn_mydld, null);
			}
		}

		// getItem merges the lists again here, so the item reflects the current manager state, not
		// the state at the time of getCount.
		final Object item = getItem(position);
		if (item instanceof ApkData) {
			showProgressView(position, view, (ApkData) item);
		} else if (item instanceof ApplicationInfo) {
			showApplicationView(view, (ApplicationInfo) item);
		} else {
			// A null item leaves the row as it is and asks the list to query the count and rows
			// again.
			notifyDataSetChanged();
		}
		return view;
	}

	/**
	 * ダウンロード進捗表示
	 * @param position
	 * @param view
	 * @param apkData
	 */
	private void showProgressView(int position, View view, final ApkData apkData) {
		// アイテム設定
		// ダウンロード中、インストール中、インストール済みのアイテムを最上部に表示

		ImageView appIcon = (ImageView) view.findViewById(R.id.appdatacolumn_icon);
		// All widgets are looked up on each call because the row view may be recycled from any
		// other position.
		ImageView iconSmartpass = (ImageView) view.findViewById(R.id.appdatacolumn_smartpass_app_logo);
		ImageView iconPackApp = (ImageView) view.findViewById(R.id.appdatacolumn_pack_app_logo);
		ImageView iconPayment = (ImageView) view.findViewById(R.id.appdatacolumn_charge_app_logo);
		TextView appName = (TextView) view.findViewById(R.id.appdatacolumn_appname);
		TextView authorName = (TextView) view.findViewById(R.id.appdatacolumn_authorname);
		final TextView version = (TextView) view.findViewById(R.id.mydownload_list_version);
		TextView updateApp = (TextView) view.findViewById(R.id.mydownload_list_version_update);
		final Button bootApp = (Button) view.findViewById(R.id.mydownload_list_boot_app);
		Button deleteApp = (Button) view.findViewById(R.id.mydownload_list_delete_app);
		TextView rightToUseicon = (TextView) view.findViewById(R.id.mydownload_list_right_to_useicon);
		Button stateViewButton = (Button) view.findViewById(R.id.mydownload_state_view_button);
		ImageView progressIcon = (ImageView) view.findViewById(R.id.appdatacolumn_icon_progress);
		LinearLayout progressText = (LinearLayout) view.findViewById(R.id.appdatacolumn_progress_text);
		TextView downloadText = (TextView) view.findViewById(R.id.appdatacolumn_download_in_progress);
		TextView downloadPercent = (TextView) view.findViewById(R.id.appdatacolumn_download_percent);
		TextView downloadSize = (TextView) view.findViewById(R.id.appdatacolumn_download_size);

		/* 起動ボタンは非表示 */
		bootApp.setVisibility(View.GONE);
		version.setVisibility(View.GONE);
		updateApp.setVisibility(View.GONE);
		rightToUseicon.setVisibility(View.GONE);
		deleteApp.setVisibility(View.GONE);
		// Every status widget is reset first, so nothing left over from a recycled row stays
		// visible; the branches below show only what they need.
		stateViewButton.setVisibility(View.VISIBLE);

		ViewSwitcher switcher = (ViewSwitcher) view.findViewById(R.id.mydownload_list_button_switcher);

		/* プログレスアイコンは非表示 */
		progressIcon.setVisibility(View.GONE);
		progressText.setVisibility(View.GONE);
		iconSmartpass.setVisibility(View.GONE);
		iconPackApp.setVisibility(View.GONE);
		iconPayment.setVisibility(View.GONE);

		final ApkInstallManager manager = ApkInstallManager.getInstance();
		// The entry is looked up again by package name so the switch below uses the current
		// download or install state, not the one captured in getItem.
		final ApkData progressApkData = manager.getApkDataExcludeSilent(apkData.appInfo.getPackageName());
		// 進捗表示対象アイテムの場合
		if (apkData.displayProgress == true && progressApkData != null) {

			// Defaults apply to the FINISHED and default branches, which do not set a progress
			// value.
			int appStatus = APPSTATE_WAITING;
			int downloadProgress = 0;
			boolean showProgress = false;
			switch (progressApkData.state) {
				case DOWNLOAD:
					// A download is taken as complete only when the total is known (> 0) and fully
					// received; the row then shows installing or install, depending on whether
					// DownloadHelper reports its installer, until the manager moves to INSTALL.
					if (progressApkData.totalSize > 0 && progressApkData.totalSize == progressApkData.downloadSize) {
						// ダウンロード完了後、インストール開始までのタイムラグ表示
						if (new DownloadHelper(context).hasKddiInstaller()) {
							stateViewButton.setText(R.string.mydownload_installing);
						} else {
							stateViewButton.setText(R.string.mydownload_install);
						}
						appStatus = APPSTATE_INSTALL_PROGRESS;
						showProgress = true;
						downloadProgress = 100;
					} else {
						stateViewButton.setText(R.string.mydownload_downloading);
						appStatus = APPSTATE_DL_PROGRESS;
						showProgress = true;
						if (progressApkData.totalSize > 0) {
							// Percentage of bytes received, truncated. Example: 512000 of 1024000
							// bytes gives 0.5 * 100 = 50.
							downloadProgress = (int) ((double) progressApkData.downloadSize / progressApkData.totalSize * 100);
						} else {
							downloadProgress = 0;
						}
					}
					break;
				case INSTALL:
					appStatus = APPSTATE_INSTALL_PROGRESS;
					stateViewButton.setText(R.string.mydownload_installing);
					showProgress = true;
					downloadProgress = 100;
					break;
				case FINISHED:
					// The install is finished, so the row gets a boot button instead of the
					// progress overlay.
					appStatus = APPSTATE_INSTALL_END_FROM_INSTALLER;
					stateViewButton.setText(R.string.mydownload_boot_app);
					break;
				default:
					// Any other state is logged and the row is shown as not installed, with a
					// delete button bound to this app.
					KLog.e(TAG, progressApkData.state.toString());
					// 未インストール表示
					version.setText(context.getString(R.string.price_not_install));
					deleteApp.setTag(apkData.appInfo);
					deleteApp.setOnClickListener(deleteAppClickListner);
					deleteApp.setVisibility(View.VISIBLE);
					setApplicationStatus(view, INSTALL_STATUS.STATUS_NOT_INSTALLED);
					break;
			}
			// The progress overlay is shown only for the DOWNLOAD and INSTALL cases, and the state
			// button is disabled so it cannot be pressed while work is running.
			if (showProgress) {
				// UI設定
				progressIcon.setVisibility(View.VISIBLE);
				// On the 0 to 255 scale of ImageView.setAlpha(int), 200 leaves the progress icon
				// slightly translucent.
				progressIcon.setAlpha(200);
				// The size line rounds up to whole KB because + binds tighter than >>: (bytes +
				// 1023) >> 10. Example: 1025 bytes gives 2048 >> 10 = 2 KB, and 0 bytes gives 0
				// KB.
				progressText.setVisibility(View.VISIBLE);
				// 文言
				downloadText.setText(R.string.applist_download_in_progress);
				// percent
				downloadPercent.setText(downloadProgress + "%");
				// current/total (KB単位で切り上げ)
				downloadSize.setText((progressApkData.downloadSize + 1023 >> 10) + "KB / " + ((progressApkData.totalSize + 1023 >> 10)) + "KB");
				// ダウンロードボタン無効化
				stateViewButton.setEnabled(false);
				stateViewButton.setFocusable(false);
				stateViewButton.setFocusableInTouchMode(false);
			} else if (appStatus == APPSTATE_INSTALL_END_FROM_INSTALLER) {
				// 起動ボタン設定
				bootApp.setTag(apkData.appInfo);
				bootApp.setOnClickListener(bootAppClickListner);
				bootApp.setEnabled(true);
				bootApp.setFocusable(true);
				bootApp.setFocusableInTouchMode(false);
				// 起動ボタン表示
				setApplicationStatus(view, INSTALL_STATUS.STATUS_BOOT);
			} else {
				// 詳細遷移可能
				stateViewButton.setTag(apkData.appInfo);
				// Only the default state branch reaches this else, since DOWNLOAD and INSTALL set
				// showProgress and FINISHED sets INSTALL_END_FROM_INSTALLER; the button opens the
				// detail screen for the app stored in its tag.
				stateViewButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ApplicationInfo info = (ApplicationInfo) v.getTag();

						Intent intent = mActivityMyDownloadsTablet.createIntentForAppDetail(info);
						mActivityMyDownloadsTablet.startMarketActivity(intent);
					}
				});
				// ダウンロードボタン有効化
				stateViewButton.setEnabled(true);
				stateViewButton.setFocusable(true);
				stateViewButton.setFocusableInTouchMode(false);
			}
		} else {
			// 起動ボタンは有効化
			bootApp.setTag(apkData.appInfo);
			// The entry is not marked for progress display, or the manager no longer holds it, so
			// the row is treated as installed and offers the boot button.
			bootApp.setOnClickListener(bootAppClickListner);
			bootApp.setEnabled(true);
			bootApp.setFocusable(true);
			bootApp.setFocusableInTouchMode(false);
			// 起動ボタン表示
			setApplicationStatus(view, INSTALL_STATUS.STATUS_BOOT);
		}

		// 共通設定
		appName.setText(apkData.appInfo.getApplicationName());
		// Name, author and icon all open the detail screen, and they read the app from the view
		// tag at click time, so a recycled view opens the app of its current row.
		appName.setTag(apkData.appInfo);
		appName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ApplicationInfo info = (ApplicationInfo) v.getTag();

				Intent intent = mActivityMyDownloadsTablet.createIntentForAppDetail(info);
				mActivityMyDownloadsTablet.startMarketActivity(intent);
			}
		});

		authorName.setText(apkData.appInfo.getCreator());
		authorName.setTag(apkData.appInfo);
		authorName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ApplicationInfo info = (ApplicationInfo) v.getTag();

				Intent intent = mActivityMyDownloadsTablet.createIntentForAppDetail(info);
				mActivityMyDownloadsTablet.startMarketActivity(intent);
			}
		});

		// Without an icon the drawable is cleared so a recycled row does not show another app's
		// icon; the tag is still updated so a listener left from earlier use resolves to this
		// row's app.
		if (apkData.appInfo.getIcon() != null) {
			appIcon.setImageDrawable(apkData.appInfo.getIcon());
			// 詳細画面に遷移
			appIcon.setTag(apkData.appInfo);
			appIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ApplicationInfo appInfo = (ApplicationInfo) v.getTag();
					Intent intent = mActivityMyDownloadsTablet.createIntentForAppDetail(appInfo);
					mActivityMyDownloadsTablet.startMarketActivity(intent);
				}
			});
		} else {
			appIcon.setImageDrawable(null);
			appIcon.setTag(apkData.appInfo);
		}

		// The charge and pack logos were hidden at the start, so they appear only when the flags
		// below are set.
		if (apkData.appInfo.isTopay()) {
			iconPayment.setVisibility(View.VISIBLE);
			iconPayment.setTag(apkData.appInfo);
			iconPayment.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ApplicationInfo appInfo = (ApplicationInfo) v.getTag();
					Intent intent = mActivityMyDownloadsTablet.createIntentForAppDetail(appInfo);
					mActivityMyDownloadsTablet.startMarketActivity(intent);
				}
			});
		}

		if (apkData.appInfo.isPackApp()) {
			iconPackApp.setVisibility(View.VISIBLE);
			iconPackApp.setTag(apkData.appInfo);
			iconPackApp.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ApplicationInfo appInfo = (ApplicationInfo) v.getTag();
					Intent intent = mActivityMyDownloadsTablet.createIntentForAppDetail(appInfo);
					mActivityMyDownloadsTablet.startMarketActivity(intent);
				}
			});
		}

		/* Switcherセット */
		if (this.showButton && apkData.appInfo.getIsReady() == true) {
			// The finished button area shows only after setShowButton was called and this app was
			// marked ready by setReadyShowButton; otherwise the progress area stays.
			switcher.switchChildByIndex(BUTTON_MODE_FINISH);
		} else {
			switcher.switchChildByIndex(BUTTON_MODE_PROGRESS);
		}
	}

	/**
	 * 初期リスト表示
	 * @param view
	 * @param applicationInfo
	 */
	private void showApplicationView(View view, ApplicationInfo applicationInfo) {

		/* アイテム設定 */
		TextView appName = (TextView) view.findViewById(R.id.appdatacolumn_appname);
		// Fills a row for an appList entry; as in showProgressView, every widget is looked up and
		// reset because the view may be recycled.
		TextView authorName = (TextView) view.findViewById(R.id.appdatacolumn_authorname);
		ImageView appIcon = (ImageView) view.findViewById(R.id.appdatacolumn_icon);
		TextView version = (TextView) view.findViewById(R.id.mydownload_list_version);
		TextView updateApp = (TextView) view.findViewById(R.id.mydownload_list_version_update);
		Button bootApp = (Button) view.findViewById(R.id.mydownload_list_boot_app);
		ImageView smartpassIcon = (ImageView) view.findViewById(R.id.appdatacolumn_smartpass_app_logo);
		ImageView packAppIcon = (ImageView) view.findViewById(R.id.appdatacolumn_pack_app_logo);
		ImageView iconPayment = (ImageView) view.findViewById(R.id.appdatacolumn_charge_app_logo);
		Button deleteApp = (Button) view.findViewById(R.id.mydownload_list_delete_app);
		Button stateViewButton = (Button) view.findViewById(R.id.mydownload_state_view_button);
		ViewSwitcher switcher = (ViewSwitcher) view.findViewById(R.id.mydownload_list_button_switcher);
		ImageView progressIcon = (ImageView) view.findViewById(R.id.appdatacolumn_icon_progress);
		LinearLayout progressText = (LinearLayout) view.findViewById(R.id.appdatacolumn_progress_text);

		/* 各ビューは非表示 */
		bootApp.setVisibility(View.GONE);
		// Resetting updateApp to GONE matters below: its visibility is later used to detect the
		// update case, so a value left by a recycled row would be misread.
		deleteApp.setVisibility(View.GONE);
		version.setVisibility(View.GONE);
		updateApp.setVisibility(View.GONE);
		progressIcon.setVisibility(View.GONE);
		progressText.setVisibility(View.GONE);
		smartpassIcon.setVisibility(View.GONE);
		packAppIcon.setVisibility(View.GONE);
		iconPayment.setVisibility(View.GONE);
		stateViewButton.setVisibility(View.GONE);

		// Without a switcher in the layout, only name, author, icon and logos are filled.
		if (switcher != null) {
			if (this.showButton && applicationInfo.getIsReady() == true) {
				// マイダウンロード表示
				switcher.switchChildByIndex(BUTTON_MODE_FINISH);
				if (version != null) {
					// アプリ状態のセット バージョン番号
					setApplicationStatus(view, INSTALL_STATUS.STATUS_VERSION);
					// バージョン番号取得
					String packageName = applicationInfo.getPackageName();
					// Local version code of the package; the checks below treat -1 as "no local
					// version".
					int localVersion = pm.getVersionCodeWithStub(packageName);
					// Stays -1 when the server version code is not a valid integer, which rules
					// out both the update branch and the price branch.
					int serverVerison = -1;
					try {
						serverVerison = Integer.parseInt(applicationInfo.getApplicationVersionCode());
					} catch (NumberFormatException e) {
					}
					String nowVersion = null;
					// Not public, or delete flag "9": the row shows "not available" and the delete
					// button is bound, ahead of any version comparison.
					if (!"1".equals(applicationInfo.getPublicFlag())
							|| "9".equals(applicationInfo.getDelFlag())) {
						nowVersion = context.getString(R.string.price_not_available);
						deleteApp.setTag(applicationInfo);
						deleteApp.setOnClickListener(deleteAppClickListner);
					} else {
						// Update only when both versions are known and the local one is older.
						// Example: local 3, server 5 gives an update row; local 5, server 5 falls
						// through to the checks below.
						if (localVersion > -1 && serverVerison > -1 && localVersion < serverVerison) {
							// アップデートアプリ表示

							// アプリ状態のセット
							setApplicationStatus(view, INSTALL_STATUS.STATUS_UPDATE);

							// 通常のアップデートフロー
							DownloadHelper helper = new DownloadHelper(context);

							/** エラーIDリストが存在するとき=アプリエラーのとき */
							if (isErrorId(applicationInfo.getApplicationId())) {
								// Apps listed by setErrorIdList always get the manual-upgrade
								// label and are never added to batchUpdate.
								nowVersion = context.getString(R.string.price_be_upgrade_manual);
							} else {

								/* Permission、Certified、ChangePermissionで判断し、一括更新できるアプリであれば、一括更新に含める */
								if (permissionMap == null || !helper.hasKddiInstaller()) {
									// 権限情報が無い、またはパッケージインストーラの場合は通常のアップデート表示
									nowVersion = context.getString(R.string.price_be_upgrade);
								} else {
									// True means the package check reports a certification or
									// permission change, which forces a manual upgrade.
									boolean jugement_1 = false;
									jugement_1 = pm.isNotCertifiedAndChangePermission(
											applicationInfo.getPackageName(), applicationInfo.getCertified(),
											permissionMap.get(applicationInfo.getApplicationId()));
									boolean jugement_2 = false;

									/* jugement_1 および jugement_2 がfalseのときに一括アップデートフローに含める */
									if (consentList != null)
									{
										/** 同意アプリ既設定なら同意アプリ */
										for (ConsentApps consent : consentList) {
											// Any consent entry with the same application id sets
											// jugement_2; the loop keeps scanning after a match,
											// which does not change the result.
											if (consent.getAppId().equals(applicationInfo.getApplicationId())) {
												jugement_2 = true;
											}
										}
									}
									// Batch update is offered only when neither check fired; the
									// entry is only ever set to true here, and it is not removed
									// later except by clean.
									if (jugement_1 == false && jugement_2 == false) {

										/* アップデート情報 */
										nowVersion = context.getString(R.string.price_be_upgrade);

										/* 一括更新リストに追加 */
										batchUpdate.put(applicationInfo.getApplicationId(), true);
									} else {

										/* アップデート情報 */
										nowVersion = context.getString(R.string.price_be_upgrade_manual);
									}
								}
							}
						} else if (pm.existsPackageWithStub(applicationInfo.getPackageName(), true)) {
							// アプリ起動表示
							// 起動ボタンの設定
							bootApp.setTag(applicationInfo);
							// Launchable packages get the boot button, which starts the main
							// activity found again at click time.
							bootApp.setOnClickListener(bootAppClickListner);

							// アプリ状態のセット 起動
							setApplicationStatus(view, INSTALL_STATUS.STATUS_BOOT);

							// MainActivityが存在しない場合はボタンを押せなくする
							if (pm.getMainActivityIntent(applicationInfo.getPackageName()) == null) {
								// Without a main activity intent the button stays visible but
								// disabled.
								bootApp.setEnabled( false );
							}
							else {
								bootApp.setEnabled(true);
							}
						} else if ("1".equals(applicationInfo.getInstall_flg())
								&& ("2".equals(applicationInfo.getMethod_flg())
										|| "3".equals(applicationInfo.getMethod_flg()))) {
							// インストール待ち表示
							nowVersion = context.getString(R.string.price_be_install_waiting);
							// Waiting-for-install applies only when install_flg is "1" and
							// method_flg is "2" or "3"; the delete button is bound so the user can
							// remove the entry.
							deleteApp.setTag(applicationInfo);
							deleteApp.setOnClickListener(deleteAppClickListner);
							setApplicationStatus(view, INSTALL_STATUS.STATUS_NOT_INSTALLED);
						} else {
							// Both version codes known but no update and no launchable package:
							// the row shows the price text from KStringUtil instead of a version.
							if (localVersion != -1 && serverVerison != -1) {
								// 価格表示
								int price = KStringUtil.parseInt(applicationInfo.getPrice(), 0);
								// Each price field falls back to 0 when it cannot be parsed.
								int priceType = KStringUtil.parseInt(applicationInfo.getPriceType(), 0);
								int amount = KStringUtil.parseInt(applicationInfo.getAmount(), 0);
								nowVersion = KStringUtil.getPriceText(context, price, priceType, amount, true);
								setApplicationStatus(view, INSTALL_STATUS.STATUS_VERSION);
							} else {
								// 未インストールアプリ表示、起動はしない
								nowVersion = context.getString(R.string.price_not_install);
								deleteApp.setTag(applicationInfo);
								deleteApp.setOnClickListener(deleteAppClickListner);
								setApplicationStatus(view, INSTALL_STATUS.STATUS_NOT_INSTALLED);
							}
						}
					}

					// アップデート表示中の場合
					if (updateApp.getVisibility() == View.VISIBLE) {
						// The update branch made updateApp visible through STATUS_UPDATE, so the
						// update label takes the text and opens the detail screen on click.
						updateApp.setText(nowVersion);
						updateApp.setTag(applicationInfo);
						updateApp.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								ApplicationInfo info = (ApplicationInfo) v.getTag();

								Intent intent = mActivityMyDownloadsTablet.createIntentForAppDetail(info);
								mActivityMyDownloadsTablet.startMarketActivity(intent);
							}
						});
						updateApp.setEnabled(true);
						updateApp.setFocusable(true);
						updateApp.setFocusableInTouchMode(false);
						// アプリ状態のセット
						setApplicationStatus(view, INSTALL_STATUS.STATUS_UPDATE);
					}
					// nowVersion is null on the boot branch, which leaves the version text empty;
					// that widget is hidden there anyway.
					version.setText(nowVersion);
				}
				// Delete visibility here overrides whatever the branches above set for it.
				if (deleteApp != null) {
					if (applicationInfo != null) {
						boolean canDelete = "1".equals(applicationInfo.getPublicFlag())
								&& !"9".equals(applicationInfo.getDelFlag());
						// Uses the version code stored on the entry by updateLocalVersion, not the
						// localVersion read above, so updateLocalVersion should run before rows
						// are drawn.
						boolean installed = applicationInfo.getLocalVersionCode() != -1;
						boolean isSdApp = "1".equals(applicationInfo.getSda_flg());
						boolean isSuggestSilentInstallApp = "1".equals(applicationInfo.getSilentInstallAplFlg());
						// Deletable public apps are shown only when not installed, not an SD app
						// and not suggested for silent install; non-public or deleted apps are
						// shown whenever not installed; all other cases hide it.
						if (canDelete && !installed && !isSdApp && !isSuggestSilentInstallApp) {
							deleteApp.setVisibility(View.VISIBLE);
						} else if (!canDelete && !installed) {
							deleteApp.setVisibility(View.VISIBLE);
						} else {
							deleteApp.setVisibility(View.GONE);
						}
					}
				}
			} else {
				/* MyDownloadsActity表示 */
				switcher.switchChildByIndex(BUTTON_MODE_PROGRESS);
			}
		}

		/* アプリ名表示 */
		appName.setText(applicationInfo.getApplicationName());
		// As in showProgressView, each click reads the app from the tag so recycled rows navigate
		// correctly.
		appName.setTag(applicationInfo);
		appName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ApplicationInfo info = (ApplicationInfo) v.getTag();

				Intent intent = mActivityMyDownloadsTablet.createIntentForAppDetail(info);
				mActivityMyDownloadsTablet.startMarketActivity(intent);
			}
		});

		/* 作者情報表示 */
		authorName.setText(applicationInfo.getCreator());
		authorName.setTag(applicationInfo);
		authorName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ApplicationInfo info = (ApplicationInfo) v.getTag();

				Intent intent = mActivityMyDownloadsTablet.createIntentForAppDetail(info);
				mActivityMyDownloadsTablet.startMarketActivity(intent);
			}
		});
		// A missing icon clears the drawable; the tag is still refreshed for any earlier listener.
		if (applicationInfo.getIcon() != null) {
			appIcon.setImageDrawable(applicationInfo.getIcon());
			appIcon.setTag(applicationInfo);
			appIcon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ApplicationInfo info = (ApplicationInfo) v.getTag();

					Intent intent = mActivityMyDownloadsTablet.createIntentForAppDetail(info);
					mActivityMyDownloadsTablet.startMarketActivity(intent);
				}
			});
		} else {
			appIcon.setImageDrawable(null);
			appIcon.setTag(applicationInfo);
		}
		if (applicationInfo.isTopay()) {
			iconPayment.setVisibility(View.VISIBLE);
			iconPayment.setTag(applicationInfo);
			iconPayment.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ApplicationInfo info = (ApplicationInfo) v.getTag();

					Intent intent = mActivityMyDownloadsTablet.createIntentForAppDetail(info);
					mActivityMyDownloadsTablet.startMarketActivity(intent);
				}
			});
		}
		// Here the pack logo depends on price type "5" or "6", while showProgressView uses
		// isPackApp().
		if ("5".equals(applicationInfo.getPriceType())
				|| "6".equals(applicationInfo.getPriceType())) {
			packAppIcon.setVisibility(View.VISIBLE);
			packAppIcon.setTag(applicationInfo);
			packAppIcon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ApplicationInfo info = (ApplicationInfo) v.getTag();

					Intent intent = mActivityMyDownloadsTablet.createIntentForAppDetail(info);
					mActivityMyDownloadsTablet.startMarketActivity(intent);
				}
			});
		}
	}

	/**
	 * リストを並べ替える。
	 */
	public void sortList() {
		// Reorders appList in place with the comparator from LogicMyDownloadListBase; callers must
		// call notifyDataSetChanged for the list to show it.
		Collections.sort(this.appList, new LogicMyDownloadListBase.AppInfoComparator(-1));
	}

	/**
	 * 要素を一つ追加する。
	 * @param ai
	 * @see java.util.ArrayList#add(java.lang.Object)
	 */
	public void add(ApplicationInfo ai) {
		// Appends without a duplicate check and without notifying the list.
		appList.add(ai);
	}

	/**
	 * リストを追加する。
	 * @param l
	 * @see java.util.ArrayList#addAll(java.util.Collection)
	 */
	public void add(List<ApplicationInfo> l) {
		// Appends every entry of l in order; l must not be null.
		appList.addAll(l);
	}

	/**
	 * リストを空にする。
	 * @see java.util.ArrayList#clear()
	 */
	public void clear() {
		// Empties appList only; batchUpdate, permissions, consent and error ids are kept.
		this.appList.clear();
	}

	public List<ApplicationInfo> getInstalledAppList() {
		// Returns the backing list itself, so changes made by the caller change the adapter's
		// rows.
		return this.appList;
	}

	/**
	 * 要素を削除する。
	 * @param info
	 * @see java.util.ArrayList#remove(java.lang.Object)
	 */
	public void remove(ApplicationInfo info) {
		// Removes the first entry equal to info, if any, without notifying the list.
		appList.remove(info);
	}

	public void updateLocalVersion() {
		for (ApplicationInfo ai : this.appList) {
			// Refreshes each entry's stored local version code, which showApplicationView reads to
			// decide whether the delete button shows.
			ai.setLocalVersionCode(pm.getVersionCodeWithStub(ai.getPackageName()));
		}
	}

	/**
	 * 権限要求データ設定
	 * @param map
	 */
	public void setPermissionMap(HashMap<String, List<String>> map) {

		// A null map is ignored; entries are merged into the existing map, and a repeated
		// application id replaces the earlier permission list.
		if (map == null) {
			return;
		}
		if (this.permissionMap == null) {
			this.permissionMap = new HashMap<String, List<String>>();
		}
		for (Map.Entry<String, List<String>> entry : map.entrySet()) {
			this.permissionMap.put(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * 同意アプリデータ設定
	 * @param apps
	 */
	public void setConsentAppsList(List<ConsentApps> apps) {

		// A null list is ignored; entries are appended, so repeated calls accumulate and may hold
		// duplicates.
		if (apps == null) {
			return;
		}
		if (this.consentList == null) {
			this.consentList = new ArrayList<ConsentApps>();
		}
		for (ConsentApps app : apps) {
			this.consentList.add(app);
		}
	}

	/**
	 * 一括アップデートの状態を取得する
	 * @return
	 */
	public boolean isBatchUpdate() {
		// Adapter-wide flag, unrelated to the per-application entries in batchUpdate.
		return isBatchUpdate;
	}

	/**
	 * 一括アップデートの状態を保持する
	 * @param isBatchUpdate
	 */
	public void setBatchUpdate(boolean isBatchUpdate) {
		this.isBatchUpdate = isBatchUpdate;
	}

	/**
	 * 一括アップデートパッケージ取得
	 * @return
	 */
	public boolean isBatchUpdate(String application_id) {
		// An application id never marked by showApplicationView returns false, so this answer
		// depends on which rows have been drawn so far.
		Boolean ret = this.batchUpdate.get(application_id);
		return ret == null ? false : ret;
	}

	/**
	 * アプリステータスを設定する
	 * @param view インスタンス
	 * @param status STATUS_BOOT：起動、STATUS_UPDATE：アップデート、STATUS_RIGHT_TO_USE：使用権
	 */
	private void setApplicationStatus(View view, INSTALL_STATUS status) {
		// Each status shows exactly one widget: boot button, version text (also for not
		// installed), update label or right-to-use label; the state button is hidden in every case
		// and the delete button is left unchanged.
		Button bootApp = (Button) view.findViewById(R.id.mydownload_list_boot_app);
		TextView version = (TextView) view.findViewById(R.id.mydownload_list_version);
		TextView updateApp = (TextView) view.findViewById(R.id.mydownload_list_version_update);
		TextView rightToUseicon = (TextView) view.findViewById(R.id.mydownload_list_right_to_useicon);
		Button stateViewButton = (Button) view.findViewById(R.id.mydownload_state_view_button);

		switch (status) {
			case STATUS_BOOT:
				bootApp.setVisibility(View.VISIBLE);
				version.setVisibility(View.GONE);
				updateApp.setVisibility(View.GONE);
				rightToUseicon.setVisibility(View.GONE);
				stateViewButton.setVisibility(View.GONE);
				break;
			case STATUS_VERSION:
				bootApp.setVisibility(View.GONE);
				version.setVisibility(View.VISIBLE);
				updateApp.setVisibility(View.GONE);
				rightToUseicon.setVisibility(View.GONE);
				stateViewButton.setVisibility(View.GONE);
				break;
			case STATUS_UPDATE:
				bootApp.setVisibility(View.GONE);
				version.setVisibility(View.GONE);
				updateApp.setVisibility(View.VISIBLE);
				rightToUseicon.setVisibility(View.GONE);
				stateViewButton.setVisibility(View.GONE);
				break;
			case STATUS_RIGHT_TO_USE:
				bootApp.setVisibility(View.GONE);
				version.setVisibility(View.GONE);
				updateApp.setVisibility(View.GONE);
				rightToUseicon.setVisibility(View.VISIBLE);
				stateViewButton.setVisibility(View.GONE);
				break;
			case STATUS_NOT_INSTALLED:
				bootApp.setVisibility(View.GONE);
				version.setVisibility(View.VISIBLE);
				updateApp.setVisibility(View.GONE);
				rightToUseicon.setVisibility(View.GONE);
				stateViewButton.setVisibility(View.GONE);
				break;
			default:
				break;
		}
	}

	public void clean() {
		// After this call appList and the other fields are null, and getCount and getView
		// dereference them, so it belongs only where the adapter will not be used again.
		if (appList != null) {
			appList.clear();
		}
		appList = null;
		if (batchUpdate != null) {
			batchUpdate.clear();
		}
		batchUpdate = null;
		context = null;
		inflater = null;
		pm = null;
		mDownloadButtonListener = null;
		mLogicManager = null;
		if (permissionMap != null) {
			permissionMap.clear();
		}
		permissionMap = null;
		mActivityMyDownloadsTablet = null;
	}

	/**
	 * 指定IDのアプリをボタン表示準備済みにする
	 * @param list
	 */
	public void setReadyShowButton(List<String> list) {

		// Marks every appList entry whose application id appears in list; entries must have a
		// non-null application id, and ids not in appList are ignored.
		if (list == null) {
			return;
		}
		for (ApplicationInfo app : appList) {
			for (String appId : list) {
				if (app.getApplicationId().equals(appId)) {
					app.setIsReady(true);
				}
			}
		}
	}

	/**
	 * 全アプリのボタンが準備できているかチェック
	 * @return
	 */
	public boolean isReadyShowButton() {

		// An empty appList counts as ready and returns true.
		for (ApplicationInfo app : this.appList) {
			if (app.getIsReady() == false) {
				return false;
			}
		}
		return true;
	}

	/**
	 * エラーアプリIDリストを設定する
	 * @param list
	 */
	public void setErrorIdList(List<String> list) {
		// A null list is ignored; ids accumulate across calls.
		if (list == null) {
			return;
		}
		if (this.mErrorIdList == null) {
			this.mErrorIdList = new ArrayList<String>();
		}
		for (String id : list) {
			this.mErrorIdList.add(id);
		}
	}

	/**
	 * エラーアプリかどうかをチェック。
	 * エラーとなっているアプリを一括アップデートの対象から外すために使用する
	 * @param targetId 対象となるアプリのID
	 */
	private boolean isErrorId(String targetId) {
		// Linear scan; false while no error list has been set.
		if (mErrorIdList == null) {
			return false;
		}
		for (String id : mErrorIdList) {
			if (id.equals(targetId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 利用可能状態ボタン表示フラグ
	 */
	public void setShowButton() {
		// One-way switch: nothing shown here sets it back to false.
		this.showButton = true;
	}

	/**
	 * 利用可能状態ボタン表示フラグ
	 * @return フラグ
	 */
	public boolean isShowButton() {
		return showButton;
	}

	/**
	 * アプリ削除リスナー
	 */
	private View.OnClickListener deleteAppClickListner = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The delete button's tag holds the row's app, set wherever the listener is attached,
			// and its application id is sent with the SET_APP_HIDDEN request.
			final ApplicationInfo appInfo = (ApplicationInfo) v.getTag();
			LogicParameter parameter = new LogicParameter();
			parameter.put("application_id", appInfo.getApplicationId());


			mLogicManager.interruptStart(LogicType.SET_APP_HIDDEN, new LogicCallback()
			{
				@Override
				public void taskEndCallback(LogicType p_logicType, LogicParameter p_param) throws AppException {

					/* 成功 */
					if (p_param.getResultCode() == 0) {
						// Result code 0 is success; indexOf uses equals, and a negative index
						// skips the removal, for example when the entry is already gone from
						// appList.
						int index = appList.indexOf(appInfo);
						if(index >= 0 ) {
							appList.remove(index);
							// リストを再構成
							MyDownloadAdapterTablet.this.notifyDataSetChanged();
							// The activity rebuilds its adapter from the shrunken list and the
							// same tab flag.
							mActivityMyDownloadsTablet.remakeMyDownloadAdapterFromAdapter(appList, mIsAllApp);
						}
					}
				}


				@Override
				public void taskCancelCallback(LogicType p_logicType, LogicParameter p_param)
				{
					// The send progress dialog is closed first, before any early return, so it
					// does not stay on screen.
					DialogManager dialogMgr = DialogManager.getInstance();
					dialogMgr.finished(DialogType.SEND_PROGRESS);

					// Without a parameter there is no result code to check.
					if (p_param == null) {
						return;
					}

					// 特定のサーバ結果コードのみエラーダイアログを表示
					switch(p_param.getResultCode())
					{
						// Only these six server result codes produce an error dialog; any other
						// code ends the cancel silently.
						case 501:
						case 536:
						case 567:
						case 589:
						case 533:
						case 534:
							TelegramException exception = new TelegramException();
							exception.serverResultCode = p_param.getResultCode();
							DialogParameter param = new DialogParameter();
							param.put("KEY_EXCEPTION", exception);
							dialogMgr.showDialog(DialogType.ERROR, null, param);
							break;
						default:
							break;
					}
				}
			}, parameter);

		}
	};

	/**
	 * 起動ボタン処理
	 */
	private View.OnClickListener bootAppClickListner = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The launch intent is resolved at click time, so a package removed since the row was
			// drawn leads to the general error dialog instead.
			ApplicationInfo info = (ApplicationInfo) v.getTag();
			Intent intent = pm.getMainActivityIntent(info.getPackageName());
			if (intent != null) {
				context.startActivity(intent);
			} else {
				DialogManager.showGeneralError();
			}
		}
	};
}
