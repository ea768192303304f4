/*
 * Backs a ListView that shows two kinds of rows: first the downloads held by the ApkInstallManager
 * singleton whose package names match an entry in appList, then the remaining appList entries.
 * getCount and getItem rebuild that filtered progress list on every call, so low positions map to
 * progress rows and higher ones to appList entries not already shown as progress. getView inflates
 * or reuses a row and passes it to showProgressView or showApplicationView, which set visibility
 * through setApplicationStatus and attach shared click listeners that read the row's ApkData or
 * ApplicationInfo from the view tag. Retry and hide-from-list run through the LogicManager, whose
 * callbacks queue the download or drop the entry and ask the parent activity to rebuild the
 * adapter. Callers fill appList, the permission map, the consent list, the error ids and the ready
 * flags before rows are drawn, because showApplicationView reads them while binding.
 */
package com.lanretix.market.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanretix.market.R;
import com.lanretix.market.activity.ActivityMyDownloads;
import com.lanretix.market.data.ApplicationInfo;
import com.lanretix.market.data.ConsentApps;
import com.lanretix.market.dialog.DialogManager;
import com.lanretix.market.dialog.DialogParameter;
import com.lanretix.market.dialog.DialogType;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.CriticalException;
import com.lanretix.market.exception.InstallerDisabledException;
import com.lanretix.market.exception.TelegramException;
import com.lanretix.market.exception.UnmountExternalStrageException;
import com.lanretix.market.logic.LogicCallback;
import com.lanretix.market.logic.LogicManager;
import com.lanretix.market.logic.LogicMyDownloadListBase;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.logic.LogicType;
import com.lanretix.market.logic.telegram.TelegramPostAppDownload;
import com.lanretix.market.service.ApkData;
import com.lanretix.market.service.ApkInstallManager;
import com.lanretix.market.service.DownloadHelper;
import com.lanretix.market.util.KPackageManager;
import com.lanretix.market.util.KStaticInfo;
import com.lanretix.market.util.KStringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * MyDownloadのディレクトリ内のListViewに一覧表示を行うAdapter
 *
 */
public class MyDownloadAdapter extends BaseAdapter {

	/**
	 * Receives errors the adapter does not show itself: an InstallerDisabledException from the
	 * install button, or from a retried download while the installer is off.
	 */
	public interface OnErrorListener {

		/**
		 * エラー発生時に呼び出されます。
		 */
		void onError(Throwable e);
	}

	/**
	 * Holds a list of strings fixed at construction and answers size and contains; the no-argument
	 * form holds nothing, so its size is 0.
	 */
	public static class BuFilter {

		private List<String> mList = new ArrayList<String>();

		BuFilter() {
		}

		BuFilter(String... bu) {
			// A null or empty varargs leaves the list empty, the same as the no-argument
			// constructor; otherwise each string is copied in order.
			if (bu == null || bu.length == 0) {
				return;
			}
			for (int i = 0, l = bu.length; i < l; i++) {
				mList.add(bu[i]);
			}
		}

		int size() {
			return mList.size();
		}

		boolean contains(String bu) {
			return mList.contains(bu);
		}
	}

	/**
	 * Entries shown below the progress rows, in insertion order or sortList order; every position
	 * lookup and count reads this list.
	 */
	private ArrayList<ApplicationInfo> appList = new ArrayList<ApplicationInfo>();
	/**
	 * Application ids that showApplicationView marked as eligible for batch update; values are
	 * only ever put as true, so an id is marked only after its row has been drawn at least once
	 * and stays marked afterwards.
	 */
	private HashMap<String, Boolean> batchUpdate = new HashMap<String, Boolean>();
	private Context context = null;
	private LayoutInflater inflater = null;
	private KPackageManager pm = null;
	private LogicManager mLogicManager = null;
	private OnErrorListener mErrorListener = null;

	/**
	 * Maps application id to the permission list passed to isNotCertifiedAndChangePermission;
	 * stays null until setPermissionMap receives a non-null map, and while it is null the update
	 * branch skips the batch-update check.
	 */
	private HashMap<String, List<String>> permissionMap = null;

	/**
	 * Apps whose id, when matched in showApplicationView, gives the manual-update text instead of
	 * batch update; null until setConsentAppsList is called.
	 */
	private List<ConsentApps> consentList = null;

	// 同意アプリ対応でエラーが出るアプリのID
	private List<String> mErrorIdList = null;

	/**
	 * 一括更新動作フラグ
	 */
	private boolean isBatchUpdate = false;

	/**
	 * Orientation seen at the last getView call, or -1 before the first; a change forces a fresh
	 * inflate instead of reusing convertView.
	 */
	private int oldWindowOrientation = -1;
	private static final int BUTTON_MODE_PROGRESS = 0;
	private static final int BUTTON_MODE_FINISH = 1;

	/**
	 * Selects which status view setApplicationStatus makes visible; STATUS_NOT_INSTALLED produces
	 * the same visibilities as STATUS_VERSION.
	 */
	private enum INSTALL_STATUS {
		STATUS_BOOT,			 // 起動ボタン
		STATUS_VERSION,				 // バージョン表示
		STATUS_UPDATE,				// アップデート
		STATUS_RIGHT_TO_USE,		// 使用権
		STATUS_NOT_INSTALLED		// 未導入
	}

	/**
	 * Asked to rebuild the adapter after an entry is hidden; views and intents use its application
	 * context, not the activity itself.
	 */
	private ActivityMyDownloads parent = null;

	/**
	 * リストに表示するアプリ選別用フィルター(全アプリ)
	 */
	public static final BuFilter FILTER_ALL_APPS = new BuFilter();
	/**
	 * リストに表示するアプリ選別用フィルター(スマートパス)
	 */
	public static final BuFilter FILTER_SMART_PASS_APPS = new BuFilter("2");

	/**
	 * View.OnClickListener <br>
	 * キャンセルボタンを押下した際に呼び出されます。
	 */
	private View.OnClickListener cancelButtonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The tag is set by showProgressView; cancellation is keyed by package name, and the
			// refresh matters because getCount and getItem re-read the manager's list.
			Object tag = v.getTag();
			if (tag instanceof ApkData) {
				ApkData data = (ApkData) tag;
				ApkInstallManager manager = ApkInstallManager.getInstance();
				manager.cancel(data.appInfo.getPackageName(), false);
				notifyDataSetChanged();
			}
		}
	};

	/**
	 * View.OnClickListener <br>
	 * 再試行ボタンを押下した際に呼び出されます。
	 */
	private View.OnClickListener retryButtonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The button is hidden at once, and the next redraw sets its visibility again from the
			// data's state; mode "0" means retryDownload sets neither mode nor agreement on this
			// request.
			v.setVisibility(View.GONE);
			Object tag = v.getTag();
			if (tag instanceof ApkData) {
				ApkData data = (ApkData) tag;
				retryDownload(data, "0");
				notifyDataSetChanged();
			}
		}
	};

	/**
	 * View.OnClickListener <br>
	 * インストールボタンを押下した際に呼び出されます。
	 */
	private View.OnClickListener installButtonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Object tag = v.getTag();
			if (tag instanceof ApkData) {
				ApkData data = (ApkData) tag;
				// The package name to install comes from appInfo, so a row without it does
				// nothing.
				if (data.appInfo == null) {
					return;
				}
				ApkInstallManager manager = ApkInstallManager.getInstance();
				// Checked before calling install so the error goes to the listener instead of
				// reaching the install call.
				if (!manager.isInstallerEnabled()) {
					if (mErrorListener != null) {
						mErrorListener.onError(new InstallerDisabledException());
					}
					return;
				}
				// Storage errors go to the general error dialog; an installer that is turned off
				// between the check and the call still reaches the listener through the caught
				// exception.
				try {
					manager.install(data.appInfo.getPackageName());
				} catch (UnmountExternalStrageException e) {
					DialogManager.showGeneralError(e);
				} catch (InstallerDisabledException e) {
					if (mErrorListener != null) {
						mErrorListener.onError(e);
					}
				}
			}
		}
	};

	/**
	 * Constructor(ActivityMyDownloads)
	 * 
	 * @param parent
	 *            呼び出し元のActivity
	 * @param filter
	 *            リストアイテム選別用フィルター
	 */
	public MyDownloadAdapter(ActivityMyDownloads parent,
			OnErrorListener listener, LogicManager manager, BuFilter filter,
			boolean isAllApp) {
		// Keeps the application context for inflating and package lookups; is372 keeps its default
		// false here, so getView uses the standard layout.
		this.parent = parent;
		Context context = parent.getApplicationContext();
		this.context = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		pm = new KPackageManager(context);
		mLogicManager = manager;
		mFilter = filter;
		mIsAllApp = isAllApp;
		mErrorListener = listener;
	}

	/**
	 * Constructor(ActivityMyDownloads)
	 * 
	 * @param parent
	 *            呼び出し元のActivity
	 * @param filter
	 *            リストアイテム選別用フィルター
	 * @param is372
	 *            mydownload_list_372のレイアウトを使うかのフラグ
	 */
	public MyDownloadAdapter(ActivityMyDownloads parent,
			OnErrorListener listener, LogicManager manager, BuFilter filter,
			boolean isAllApp, boolean is372) {
		// Same setup as the five-argument constructor, but the caller chooses whether getView
		// inflates mydownload_list_372.
		this.parent = parent;
		Context context = parent.getApplicationContext();
		this.context = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		pm = new KPackageManager(context);
		mLogicManager = manager;
		mFilter = filter;
		mIsAllApp = isAllApp;
		mErrorListener = listener;
		this.is372 = is372;
	}

	@Override
	public Object getItem(int position) {
		// Positions below the number of filtered progress rows return ApkData; later positions
		// walk appList and count only entries whose package is not a progress row. Example: with
		// one progress row for B and appList A, B, C, position 0 returns B's ApkData, position 1
		// gives index 1 and returns A, and position 2 gives index 2, skips B and returns C.
		ApkInstallManager manager = ApkInstallManager.getInstance();
		List<ApkData> progressList = getFilteredApkList(manager
				.getApkListExcludeSilent());
		List<String> packageNames = new ArrayList<String>();
		for (ApkData apkData : progressList) {
			ApplicationInfo info = apkData.appInfo;
			packageNames.add(info.getPackageName());
		}

		int progressSize = progressList.size();

		if (position < progressSize) {
			return progressList.get(position);
		}

		// index is 1-based because count is incremented before the comparison.
		int index = position - progressSize + 1;
		int count = 0;
		for (ApplicationInfo app : appList) {
			// プログレス表示済みのアプリでないかを検査する
			if (!packageNames.contains(app.getPackageName())) {
				count++;
			}

			if (index == count) {
				return app;
			}
		}

		// Reached when position is at or past getCount; getView handles this by calling
		// notifyDataSetChanged.
		return null;
	}

	/**
	 * 表示するリストアイテムBuに該当するアイテムを返す
	 * 
	 * @param items
	 *            アイテムのリスト
	 * @return 条件に該当するアイテムのリスト
	 */
	private List<ApkData> getFilteredApkList(List<ApkData> items) {
		// Keeps each manager entry, in the manager's order, whose package name equals that of an
		// appList entry with a non-empty package name. An empty appList therefore yields no
		// progress rows at all. Each ApkData must carry appInfo, since its package name is read
		// here.
		if (appList == null || appList.size() == 0) {
			return new ArrayList<ApkData>();
		}
		List<ApkData> list = new ArrayList<ApkData>();
		for (ApkData data : items) {
			for (ApplicationInfo info : appList) {
				if (!TextUtils.isEmpty(info.getPackageName())
						&& info.getPackageName().equals(
								data.appInfo.getPackageName())) {
					list.add(data);
				}
			}
		}
		return list;
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so an item's id shifts when progress rows appear or go away.
		return position;
	}

	@Override
	public int getCount() {
		// The count is the filtered progress rows plus the appList entries not already shown as
		// progress. Example: an appList of 3 with one of them downloading gives 1 + (3 - 1) = 3,
		// which matches the positions getItem can resolve.
		ApkInstallManager manager = ApkInstallManager.getInstance();
		List<ApkData> progressList = manager.getApkListExcludeSilent();
		progressList = getFilteredApkList(progressList);
		List<String> packageNames = new ArrayList<String>();
		for (ApkData apkData : progressList) {
			ApplicationInfo info = apkData.appInfo;
			packageNames.add(info.getPackageName());
		}

		// プログレス表示数
		int progressSize = progressList.size();

		// リスト表示アプリ数
		int installedSize = appList.size();

		for (ApplicationInfo info : appList) {
			// プログレス表示済みのアプリを除く
			if (packageNames.contains(info.getPackageName())) {
				installedSize--;
			}
		}
		return progressSize + installedSize;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Because && binds tighter than ||, a new row is inflated when nothing can be reused, or
		// when an earlier orientation was recorded and differs from the current one, so a row
		// built in the other orientation is not reused.
		int orientation = context.getResources().getConfiguration().orientation;
		if (this.oldWindowOrientation != -1
				&& this.oldWindowOrientation != orientation
				|| convertView == null) {
			if (is372) {
				convertView = inflater.inflate(R.layout.mydownload_list_372,
						null);
			} else {
				convertView = inflater.inflate(R.layout.mydownload_list, null);
			}
		}
		// Recorded after the check so the next call compares against this call's orientation.
		this.oldWindowOrientation = orientation;

		Object item = getItem(position);

		// The item's type selects the binding: ApkData for progress rows and ApplicationInfo for
		// list entries; a null item triggers a refresh, and the row is returned without being
		// bound.
		if (item instanceof ApkData) {
			showProgressView(position, convertView, (ApkData) item);
		} else if (item instanceof ApplicationInfo) {
			showApplicationView(convertView, (ApplicationInfo) item);
		} else {
			notifyDataSetChanged();
		}
		return convertView;
	}

	/**
	 * Sorts appList in place with the comparator from LogicMyDownloadListBase built with -1; this
	 * does not notify, so a redraw still needs notifyDataSetChanged.
	 */
	public void sortList() {
		Collections.sort(appList,
				new LogicMyDownloadListBase.AppInfoComparator(-1));
	}

	/**
	 * リストに格納するインストールアプリを格納している領域内クラスの表示領域設定
	 * 
	 * @param v
	 */
	private void showProgressView(int position, View v, ApkData data) {
		// Looks up each child of a row that may be reused; anything not set below keeps whatever
		// state an earlier binding left on it.
		TextView appName = (TextView) v
				.findViewById(R.id.mydownload_list_appname);
		TextView authorName = (TextView) v
				.findViewById(R.id.mydownload_list_authorname);
		TextView installState = (TextView) v
				.findViewById(R.id.mydownload_list_install_state);
		TextView downloadSize = (TextView) v
				.findViewById(R.id.mydownload_list_downloaded_size);
		ImageView icon = (ImageView) v.findViewById(R.id.mydownload_list_icon);
		TextView version = (TextView) v
				.findViewById(R.id.mydownload_list_version);
		View cancelButton = v
				.findViewById(R.id.mydownload_list_cancel);
		View retryButton = v
				.findViewById(R.id.mydownload_list_retry);
		View installButton = v
				.findViewById(R.id.mydownload_list_install);

		// KDDI認定アイコンと著作権保護対応アイコンのビューを取得する。
		View kddiCertified = v
				.findViewById(R.id.mydownload_list_kddicertified);
		View pac = v.findViewById(R.id.mydownload_list_pac);

		//概要
		TextView descDeta = (TextView) v
				.findViewById(R.id.mydownload_list_description);

		// 起動ボタン
		Button bootButton = (Button) v
				.findViewById(R.id.mydownload_list_boot_app);

		// バージョンアップ
		TextView versionUpData = (TextView) v
				.findViewById(R.id.mydownload_list_version_update);

		// 一覧画面からの削除ボタン
		Button deleteButton = (Button) v
				.findViewById(R.id.mydownload_list_delete_app);

		// プログレスバー表示用レイアウト
		View progressLayout = v
				.findViewById(R.id.mydownload_list_layout_progress);
		// プログレスバー
		ProgressBar bar = (ProgressBar) v
				.findViewById(R.id.mydownload_list_progressbar);

		// ボタンビュー切り替え
		ViewSwitcher switcher = (ViewSwitcher) v
				.findViewById(R.id.mydownload_list_button_switcher);

		// 再試行ボタンを使わない時の表示状態(横画面ではGONE、縦画面ではINVISIBLE)
		int visibility = View.INVISIBLE;
		// キャンセルボタン表示・インストールボタンと起動ボタン非表示・バージョンとアップデート非表示

		if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// Both branches set the same visibilities; the only difference is the hidden state
			// later used for the retry button, GONE in landscape and INVISIBLE in portrait.
			cancelButton.setVisibility(View.VISIBLE);
			installButton.setVisibility(View.GONE);
			bootButton.setVisibility(View.GONE);
			version.setVisibility(View.GONE);
			versionUpData.setVisibility(View.GONE);
			visibility = View.GONE;
		} else {
			cancelButton.setVisibility(View.VISIBLE);
			installButton.setVisibility(View.GONE);
			bootButton.setVisibility(View.GONE);
			version.setVisibility(View.GONE);
			versionUpData.setVisibility(View.GONE);
		}
		/*
		 * data.displayProgress==trueは、プログレスバーが表示される場合に設定されている
		 */
		if (data.displayProgress) {
			// The bar is indeterminate only in the INSTALL state; max and progress are still set
			// from the byte counts.
			progressLayout.setVisibility(View.VISIBLE);
			if (bar != null) {
				bar.setIndeterminate(data.state == ApkInstallManager.InstallState.INSTALL);
			}
			if (bar != null) {
				bar.setMax(data.totalSize);
				bar.setProgress(data.downloadSize);
			}
			if (installState != null && data.message != null) {
				installState.setText(data.message);
			}
			if (cancelButton != null) {
				cancelButton.setTag(data);
				// Cancel is enabled only while downloading or in an error or aborted state, so it
				// is disabled during install and after completion.
				cancelButton
						.setEnabled(data.state == ApkInstallManager.InstallState.DOWNLOAD
								|| data.state == ApkInstallManager.InstallState.DOWNLOAD_ERROR
								|| data.state == ApkInstallManager.InstallState.INSTALL_ERROR
								|| data.state == ApkInstallManager.InstallState.ABORTED
								|| data.state == ApkInstallManager.InstallState.ERROR);
				cancelButton.setOnClickListener(cancelButtonClickListener);
			}

			// A download whose received bytes reach a positive total swaps cancel for the install
			// button; the totalSize > 0 check stops an unsized download (0 of 0) from counting as
			// complete.
			if (data.state == ApkInstallManager.InstallState.DOWNLOAD
					&& data.totalSize > 0
					&& data.downloadSize == data.totalSize) {
				installButton.setTag(data);
				installButton.setOnClickListener(installButtonClickListener);
				installButton.setVisibility(View.VISIBLE);
				cancelButton.setVisibility(View.GONE);
			}
			// 再試行ボタン
			if (retryButton != null) {
				retryButton.setTag(data);
				retryButton.setOnClickListener(retryButtonClickListener);
				// Retry is visible and enabled only for DOWNLOAD_ERROR, INSTALL_ERROR and ABORTED;
				// every other state gets the orientation-dependent hidden visibility chosen above.
				switch (data.state) {
				case DOWNLOAD_ERROR:
				case INSTALL_ERROR:
				case ABORTED:
					retryButton.setVisibility(View.VISIBLE);
					retryButton.setEnabled(true);
					break;

				default:
					retryButton.setVisibility(visibility);
					retryButton.setEnabled(false);
					break;
				}
			}
			if (downloadSize != null) {
				StringBuilder builder = new StringBuilder();
				// Percent is truncated and sizes are rounded up to whole KB. Example: 1536 of 4096
				// bytes gives 37.5 cut to 37, (1536 + 1023) >> 10 = 2 KB and (4096 + 1023) >> 10 =
				// 4 KB, shown as "37%     2KB / 4KB".
				builder.append((int) (data.downloadSize / (double) data.totalSize * 100d));
				builder.append("%     ");
				builder.append((data.downloadSize + 1023) >> 10);
				builder.append("KB / ");
				builder.append((data.totalSize + 1023) >> 10);
				builder.append("KB");
				downloadSize.setText(builder.toString());
			}
		} else {
			// Without displayProgress the progress layout is hidden, and the cancel, retry and
			// install tags are left as they were.
			progressLayout.setVisibility(View.GONE);
		}
		if (appName != null) {
			appName.setText(data.appInfo.getApplicationName());
		}
		if (authorName != null) {
			authorName.setText(data.appInfo.getCreator());
		}
		if (icon != null) {
			// setImageDrawable registers the ImageView as the drawable's callback; clearing it
			// immediately afterwards means the icon held by appInfo keeps no reference to this
			// row's view.
			icon.setImageDrawable(data.appInfo.getIcon());
			// メモリリークをさせない為の処置
			if (data.appInfo.getIcon() != null) {
				data.appInfo.getIcon().setCallback(null);
			}
		}
		// Only a FINISHED row gets a launch button, and the button is disabled when the package
		// has no main activity intent; the version null check only guards against a missing view.
		if (version != null && data.state == ApkInstallManager.InstallState.FINISHED) {
			bootButton.setTag(data.appInfo);
			bootButton.setOnClickListener(bootAppClickListner);
			setApplicationStatus(v, INSTALL_STATUS.STATUS_BOOT);
			// 起動ボタン
			Intent intent = pm.getMainActivityIntent(data.appInfo
					.getPackageName());
			if (intent == null) {
				bootButton.setEnabled(false);
			} else {
				bootButton.setEnabled(true);
			}
		}

		// KDDI認定
		if (null != kddiCertified) {
			kddiCertified.setVisibility(View.GONE);
		}

		// 著作権保護
		if (null != pac) {
			// pac is visible only for price type "5" or "6"; any other value, including null,
			// hides it.
			if (!"5".equals(data.appInfo.getPriceType())
					&& !"6".equals(data.appInfo.getPriceType())) {
				pac.setVisibility(View.GONE);
			} else {
				pac.setVisibility(View.VISIBLE);
			}
		}

		// 概要
		if (null != descDeta) {
			descDeta.setText(data.appInfo.getShoulder());
		}

		// 一覧削除ボタン
		if (null != deleteButton) {
			// Progress rows never offer hide-from-list, and the button switcher is hidden so that
			// only the progress controls remain.
			deleteButton.setVisibility(View.GONE);
		}

		if (switcher != null) {
			switcher.setVisibility(View.GONE);
		}
	}

	/**
	 * リストに格納するアプリを格納している領域内クラスの表示領域設定
	 * 
	 * @param v
	 */
	private void showApplicationView(View v, ApplicationInfo appInfo) {
		// Launch, version, update text and progress are hidden before binding because a reused row
		// may still show its previous state; setApplicationStatus then makes one status view
		// visible again.
		TextView appName = (TextView) v
				.findViewById(R.id.mydownload_list_appname);
		TextView authorName = (TextView) v
				.findViewById(R.id.mydownload_list_authorname);

		ImageView icon = (ImageView) v.findViewById(R.id.mydownload_list_icon);
		TextView version = (TextView) v
				.findViewById(R.id.mydownload_list_version);

		TextView versionUpData = (TextView) v
				.findViewById(R.id.mydownload_list_version_update);

		TextView rightToUseIcon = (TextView) v
				.findViewById(R.id.mydownload_list_right_to_useicon);

		// KDDI認定アイコンと著作権保護対応アイコンと概要のビューを取得する。
		View kddiCertified = v
				.findViewById(R.id.mydownload_list_kddicertified);
		View pac = v.findViewById(R.id.mydownload_list_pac);
		TextView descDeta = (TextView) v
				.findViewById(R.id.mydownload_list_description);

		Button bootButton = (Button) v
				.findViewById(R.id.mydownload_list_boot_app);

		Button deleteButton = (Button) v
				.findViewById(R.id.mydownload_list_delete_app);

		ViewSwitcher switcher = (ViewSwitcher) v
				.findViewById(R.id.mydownload_list_button_switcher);

		View progressLayout = v
				.findViewById(R.id.mydownload_list_layout_progress);

		// 起動ボタン非表示
		bootButton.setVisibility(View.GONE);

		// バージョンテキスト非表示
		version.setVisibility(View.GONE);

		// アップデートテキスト非表示
		versionUpData.setVisibility(View.GONE);

		// 進捗表示非表示
		progressLayout.setVisibility(View.GONE);

		if (appName != null) {
			appName.setText(appInfo.getApplicationName());
		}
		if (authorName != null) {
			authorName.setText(appInfo.getCreator());
		}
		if (icon != null) {
			icon.setImageDrawable(appInfo.getIcon());

			// メモリリークをさせない為の処置
			if (appInfo.getIcon() != null) {
				appInfo.getIcon().setCallback(null);
			}
		}
		// The switcher shows child 1 with status details only after setShowButton has been called
		// and this entry was marked by setReadyShowButton; otherwise it shows child 0.
		if (switcher != null) {
			switcher.setVisibility(View.VISIBLE);
			if (mShowButton && appInfo.getIsReady()) {
				switcher.switchChildByIndex(1);
				if (version != null) {
					setApplicationStatus(v, INSTALL_STATUS.STATUS_VERSION);
					// current stays -1 unless the package exists on the device, stubs included;
					// delivery stays -1 when the server version code is null or not a number,
					// because Integer.parseInt throws NumberFormatException in both cases.
					int current = -1;
					if (pm.existsPackageWithStub(appInfo.getPackageName(), true)) {
						current = appInfo.getLocalVersionCode();
					}
					int delivery = -1;

					try {
						delivery = Integer.parseInt(appInfo
								.getApplicationVersionCode());
					} catch (NumberFormatException e) {
					}
					String text = null;
					// Only public flag "1" with a delete flag other than "9" gets the update,
					// launch, waiting or not-installed handling; any other combination gets the
					// not-available text and a hide handler.
					if ("1".equals(appInfo.getPublicFlag())
							&& !"9".equals(appInfo.getDelFlag())) {
						// An update needs both codes known and the local code lower. Example:
						// installed 3 and delivered 5 shows the update text; installed 5 and
						// delivered 5 falls through to the launch branch.
						if ((-1 < current && -1 < delivery && current < delivery)) {
							// 更新状態の場合
							// 更新テキスト表示
							setApplicationStatus(v, INSTALL_STATUS.STATUS_UPDATE);

							DownloadHelper helper = new DownloadHelper(context);
							/*
							 * アップデートテキストに状態を表すテキストを表示する。
							 */
							if (isErrorId(appInfo.getApplicationId())) {
								// 同意処理でエラーとなったアプリは手動更新
								text = context
										.getString(R.string.price_be_upgrade_manual);
							} else if (permissionMap != null
									&& helper.hasKddiInstaller()) {
								// 不正アプリか否かを判定
								List<String> permissions = permissionMap.get(appInfo
										.getApplicationId());
								// Batch update requires a permission map, a passing installer
								// check on DownloadHelper, a false result from the certification
								// and permission check, and no consent-list match; a failure in
								// either of the last two gives the manual-update text. Without a
								// map or installer the plain update text is shown, but the id is
								// not marked.
								boolean check = pm.isNotCertifiedAndChangePermission(
										appInfo.getPackageName(),
										appInfo.getCertified(), permissions);

								// 同意対象か否かを判定
								boolean consent = false;
								if (consentList != null) {
									for (ConsentApps consentApps : consentList) {
										// Compared by application id; every matching consent entry
										// sets the flag, so one match is enough.
										if (consentApps.getAppId().equals(
												appInfo.getApplicationId())) {
											consent = true;
										}
									}
								}
								if (!check && !consent) {
									// 一括更新対象とする
									text = context.getString(R.string.price_be_upgrade);

									// This mark is what isBatchUpdate(String) later reports for
									// the id.
									batchUpdate.put(appInfo.getApplicationId(),
											true);
								} else {
									text = context.getString(R.string.price_be_upgrade_manual);
								}
							} else {
								text = context.getString(R.string.price_be_upgrade);
							}
						} else {
							// Entries present on the device that are not in the update case get
							// the launch button, which is disabled when no main activity intent
							// exists.
							if (pm.existsPackageWithStub(appInfo.getPackageName(),
									true)) {
								/*
								 * 最新状態の場合 起動ボタン表示
								 */

								// 起動ボタン設定
								bootButton.setTag(appInfo);
								bootButton.setOnClickListener(bootAppClickListner);
								setApplicationStatus(v, INSTALL_STATUS.STATUS_BOOT);
								Intent intent = pm.getMainActivityIntent(appInfo
										.getPackageName());
								if (intent == null) {
									bootButton.setEnabled(false);
								} else {
									bootButton.setEnabled(true);
								}
							} else if ("1".equals(appInfo.getInstall_flg())
									&& ("2".equals(appInfo.getMethod_flg()) || "3"
											.equals(appInfo.getMethod_flg()))) {
								/*
								 * インストール待ちのテキスト表示
								 */
								text = context.getString(R.string.price_be_install_waiting);

								// マイダウンロード画面のリストからapplicationIDのデータを削除する。
								deleteButton.setTag(appInfo);
								deleteButton.setOnClickListener(deleteAppClickListner);
								// Install flag "1" with method flag "2" or "3" shows the waiting
								// text in the version view and gives the delete button a hide
								// handler.
								setApplicationStatus(v, INSTALL_STATUS.STATUS_NOT_INSTALLED);
							} else if (current != -1 && delivery != -1) {
								/*
								 * 上記以外の場合 金額表示
								 */
								int iPrice = KStringUtil.parseInt(
										appInfo.getPrice(), 0);
								int iPriceType = KStringUtil.parseInt(
										appInfo.getPriceType(), 0);
								int iAmount = KStringUtil.parseInt(
										appInfo.getAmount(), 0);

								text = KStringUtil.getPriceText(context, iPrice,
										iPriceType, iAmount, true);
								setApplicationStatus(v, INSTALL_STATUS.STATUS_VERSION);
							} else {
								/*
								 * 上記以外の場合で（Stubを含む）インストール状態が無い場合
								 */
								text = context
										.getString(R.string.price_not_install);

								// マイダウンロード画面のリストからapplicationIDのデータを削除する。
								deleteButton.setTag(appInfo);
								deleteButton.setOnClickListener(deleteAppClickListner);
								// When no other case applies, the not-installed text is shown in
								// the version view and the delete button gets a hide handler.
								setApplicationStatus(v, INSTALL_STATUS.STATUS_NOT_INSTALLED);
							}
						}
					} else {
						/*
						 * マーケット未公開またはMarket削除の場合
						 */
						text = context
								.getString(R.string.price_not_available);

						// マイダウンロード画面のリストからapplicationIDのデータを削除する。
						deleteButton.setTag(appInfo);
						// No status is set here, so STATUS_VERSION from above still applies and
						// the text lands in the version view.
						deleteButton.setOnClickListener(deleteAppClickListner);
					}

					// The text goes into whichever view setApplicationStatus left visible: the
					// update text, the right-to-use view, or otherwise the version view. In the
					// launch case text is still null and is written into the hidden version view.
					if (versionUpData.getVisibility() == View.VISIBLE) {
						versionUpData.setText(text);
					}
					if (rightToUseIcon.getVisibility() == View.VISIBLE) {
						rightToUseIcon.setText(text);
					} else {
						version.setText(text);
					}
				}

				// Whether the hide button is visible is decided separately from whether a listener
				// was attached above.
				setDeleteAppButtonVisibility(deleteButton, appInfo);
			} else {
				switcher.switchChildByIndex(0);
			}
		}

		// KDDI認定
		if (null != kddiCertified) {
			kddiCertified.setVisibility(View.GONE);
		}

		// 著作権保護
		if (null != pac) {
			// The same price-type rule as for progress rows decides whether pac is visible.
			if (!"5".equals(appInfo.getPriceType())
					&& !"6".equals(appInfo.getPriceType())) {
				pac.setVisibility(View.GONE);
			} else {
				pac.setVisibility(View.VISIBLE);
			}
		}

		// 概要
		if (null != descDeta) {
			descDeta.setText(appInfo.getShoulder());
		}
	}

	/**
	 * 画面からアプリ削除ボタンの表示/非表示制御
	 * 
	 * @param appInfo
	 *            リストに設定されるアプリ（インストール済）
	 */
	private void setDeleteAppButtonVisibility(Button button,
			ApplicationInfo appInfo) {
		// Shows the button for entries that are not installed and are either unpublished, or
		// published with neither Sda_flg nor SilentInstallAplFlg set to "1"; installed entries
		// always hide it. Example: public, local code -1, Sda_flg "0" and SilentInstallAplFlg "1"
		// hides it, while the same entry unpublished shows it.
		if (button == null || appInfo == null) {
			return;
		}

		boolean isPublic = false;
		boolean isInstalled = false;
		boolean isSDA = false;
		boolean isSilentMode = false;
		
		// 公開状態
		isPublic = "1".equals(appInfo.getPublicFlag())
				&& !"9".equals(appInfo.getDelFlag());

		// インストール状態
		// インストールされていない場合はバージョンコードが-1となる
		isInstalled = !(appInfo.getLocalVersionCode() == -1);

		// SDA状態
		isSDA = "1".equals(appInfo.getSda_flg());

		// サイレントモード状態
		isSilentMode = "1".equals(appInfo.getSilentInstallAplFlg());

		if (isPublic && !isInstalled && !isSDA && !isSilentMode) {
			// 未インストールでマーケットに公開済みのアプリは削除ボタンを表示
			button.setVisibility(View.VISIBLE);
		} else if (!isPublic && !isInstalled) {
			// 未インストールで非公開のアプリも削除ボタンを表示
			button.setVisibility(View.VISIBLE);
		} else {
			// その他では削除ボタンを隠す
			button.setVisibility(View.GONE);
		}
	}

	/**
	 * 起動ボタンクリック処理
	 */
	private View.OnClickListener bootAppClickListner = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The intent is resolved again at click time rather than reused from binding; a null
			// intent shows the general error dialog instead.
			ApplicationInfo appInfo = (ApplicationInfo) v.getTag();

			Intent intent = pm.getMainActivityIntent(appInfo.getPackageName());
			if (intent != null) {
				context.startActivity(intent);
			} else {
				DialogManager.showGeneralError();
			}
		}
	};

	/**
	 * 一覧からアプリ削除ボタンクリック処理
	 */
	private View.OnClickListener deleteAppClickListner = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			final ApplicationInfo appInfo = (ApplicationInfo) v.getTag();

			// 一覧からアプリ削除
			LogicParameter logicParam = new LogicParameter();
			logicParam.put("application_id",
					appInfo.getApplicationId());

			// Sends SET_APP_HIDDEN for this id. Only result code 0 removes the entry, which is
			// found through indexOf (equals on ApplicationInfo); the parent then rebuilds the
			// adapter from the shortened list and mIsAllApp.
			mLogicManager.interruptStart(LogicType.SET_APP_HIDDEN, new LogicCallback() {

				@Override
				public void taskEndCallback(LogicType logicType, LogicParameter param) throws AppException {
					
					if (param.getResultCode() != 0) {
						return;
					}

					// 削除処理が成功したときにアダプター内のリストからも削除が成功しているときにMyDownloadの再作成
					int index = appList.indexOf(appInfo);
					if (0 <= index) {
						appList.remove(index);
						notifyDataSetChanged();
						parent.remakeMyDownloadAdapterFromAdapter(appList, mIsAllApp);
					}
				}

				@Override
				public void taskCancelCallback(LogicType logicType, LogicParameter param) {
					DialogManager manager = DialogManager.getInstance();
					// The progress dialog is closed on every cancel; only the listed server result
					// codes raise an error dialog, and any other code or a null parameter ends
					// without one.
					manager.finished(DialogType.SEND_PROGRESS);
					if (param == null)
						return;

					int resultCode = param.getResultCode();
					switch (resultCode) {
					case 501:
					case 536:
					case 567:
					case 589:
					case 533:
					case 534: {
						TelegramException exception = new TelegramException();
						exception.serverResultCode = param.getResultCode();

						DialogParameter dialogParam = new DialogParameter();
						dialogParam.put("KEY_EXCEPTION", exception);
						manager.showDialog(DialogType.ERROR, null, dialogParam);
						break;
					}
					default:
						break;
					}
				}

			}, logicParam);
		}

	};

	/**
	 * リクエストに失敗したファイルの再ダウンロードを開始する
	 * 
	 * @param data
	 *            ダウンロード対象のアプリのデータ
	 */
	private void retryDownload(final ApkData data, String mode) {
		// Builds the download request from the row's appInfo in silent mode and asks for the APK
		// size. When the package exists, stubs included, its installed version code is also sent,
		// and a signature, when present, is sent as the certificate loaded from it.
		if (data == null) {
			return;
		}
		final ApplicationInfo appInfo = data.appInfo;

		TelegramPostAppDownload.LogicPrameterForPostAppDownload param = new TelegramPostAppDownload.LogicPrameterForPostAppDownload();
		param.isSilentMode = true;
		param.setApplicationId(appInfo.getApplicationId());
		param.setReferer(data.refererId);
		param.setMarketVersion(KStaticInfo.getVersionName());
		param.setProvideTarget(appInfo.getProvideTarget());
		param.setRequestApkSize(true);
		param.setDownloadAppPackageName(appInfo.getPackageName());

		// Only mode "1" adds the mode and the agreement flag to the request; any other mode leaves
		// both unset.
		if ("1".equals(mode)) {
			param.setMode(mode);
			param.setAgreement(true);
		}

		KPackageManager dpm = new KPackageManager(context);
		if (dpm.existsPackageWithStub(appInfo.getPackageName(), true)) {
			param.setPackageName(appInfo.getPackageName());
			param.setApplicationVersion(String.valueOf(dpm
					.getVersionCode(appInfo.getPackageName())));
		}
		byte[] signature = dpm.getSignature(appInfo.getPackageName());
		if (signature != null) {
			param.setSignature(dpm.loadCert(signature));
		}

		mLogicManager.interruptStart(LogicType.POST_APP_DOWNLOAD, new LogicCallback() {

			@Override
			public void taskCancelCallback(LogicType logictype, LogicParameter params) {
			}

			@Override
			public void taskEndCallback(LogicType type, LogicParameter params) throws AppException {
				// A reply with a url queues the download; a reply without one whose mode is "1"
				// sends the request again through retryDownload with that mode, this time with
				// agreement set.
				if (params == null) {
					return;
				}
				String contentsUrl = (String) params
						.get("url");
				if (contentsUrl != null) {
					String binaryHash = (String) params
							.get("binary_hash");

					String copyProtection = (String) params
							.get("copy_protection");

					String installLocation = (String) params
							.get("install_location");

					String deliveryRootType = (String) params
							.get("delivery_root_type");
					// The delivery root type and dt are stored on the shared appInfo before
					// queuing, so they stay set even when the installer check or queuing fails.
					appInfo.setDeliveryRootType(deliveryRootType);
					
					String dt = (String) params
							.get("dt");
					appInfo.setDt(dt);

					try {
						ApkInstallManager manager = ApkInstallManager.getInstance();
						// The installer is checked again at reply time; when it is off, the
						// listener is told and nothing is queued.
						if (!manager.isInstallerEnabled()) {
							if (mErrorListener != null) {
								mErrorListener.onError(new InstallerDisabledException());
							}
							return;
						}
						// Queues the download with the reply's url, copy protection, install
						// location and hash plus the row's referer id.
						manager.putQueue(appInfo,
								contentsUrl, copyProtection,
								installLocation, data.refererId,
								binaryHash);

					} catch (UnmountExternalStrageException e) {
						showUnmoutExternalStrageDialog();
					} catch (CriticalException e) {
						DialogManager.showGeneralError(e);
					}
				} else {
					String mode = (String) params
							.get("mode");
					if ("1".equals(mode)) {
						retryDownload(data, mode);
					}

				}

			}
		}, param);
	}

	/**
	 * アイテムを追加する
	 * 
	 * @param info
	 *            追加対象のアイテム
	 */
	public void add(ApplicationInfo info) {
		// None of the list mutators notify; callers redraw through notifyDataSetChanged.
		appList.add(info);
	}

	/**
	 * アイテムを追加する
	 * 
	 * @param info
	 *            追加対象のアイテムのリスト
	 */
	public void add(List<ApplicationInfo> info) {
		appList.addAll(info);
	}

	/**
	 * アイテムをクリアする
	 */
	public void clear() {
		appList.clear();
	}

	/**
	 * インストール済みアイテムのリストを取得する
	 * 
	 * @return
	 */
	public List<ApplicationInfo> getInstalledAppList() {
		// Returns the live list, not a copy, so changes made through it show up in the adapter
		// directly.
		return appList;
	}

	/**
	 * アイテムを削除する
	 * 
	 * @param info
	 *            削除対象のアイテム
	 */
	public void remove(ApplicationInfo info) {
		appList.remove(info);
	}

	/**
	 * ローカルのバージョンコードを更新する
	 */
	public void updateLocalVersion() {
		// Refreshes each entry's local version code, stubs included; showApplicationView and
		// setDeleteAppButtonVisibility read it, so this must run before redrawing for them to see
		// current installs.
		for (ApplicationInfo info : appList) {
			info.setLocalVersionCode(pm.getVersionCodeWithStub(info
					.getPackageName()));
		}
	}

	/**
	 * 参照用ストレージが利用不可の際のエラーダイアログを表示する
	 */
	private void showUnmoutExternalStrageDialog() {
		DialogManager manager = DialogManager.getInstance();
		manager.showDialog(DialogType.UNAVAILABLE_STORAGE, null, null);
	}

	/**
	 * 同意対象アプリパーミッションマップをセット
	 * 
	 * @param map
	 */
	public void setPermissionMap(HashMap<String, List<String>> map) {
		if (map == null) {
			return;
		}
		// Merges into the existing map rather than replacing it; a later entry for the same id
		// overwrites the earlier one, and a null argument changes nothing.
		if (this.permissionMap == null) {
			this.permissionMap = new HashMap<String, List<String>>();
		}
		for (Map.Entry<String, List<String>> entry : map.entrySet()) {
			this.permissionMap.put(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * 同意対象アプリリストをセット
	 * 
	 * @param apps
	 */
	public void setConsentAppsList(List<ConsentApps> apps) {
		if (apps == null) {
			return;
		}
		// Appends to the existing list, so repeated calls accumulate entries, duplicates included.
		if (consentList == null) {
			consentList = new ArrayList<ConsentApps>();
		}
		for (ConsentApps app : apps) {
			consentList.add(app);
		}
	}

	public boolean isBatchUpdate() {
		return isBatchUpdate;
	}

	public void setBatchUpdate(boolean isBatchUpdate) {
		this.isBatchUpdate = isBatchUpdate;
	}

	/**
	 * 指定したapplication_idが一括更新対象か否かを取得する。
	 * 
	 * @return 一括更新対象の場合はtrue
	 */
	public boolean isBatchUpdate(String application_id) {
		// Ids that were never marked while drawing return false.
		if (batchUpdate.get(application_id) == null) {
			return false;
		}
		return batchUpdate.get(application_id);
	}

	/**
	 * アプリのステータスに応じたボタンを設定
	 */
	private void setApplicationStatus(View view, INSTALL_STATUS status) {
		Button bootButton = (Button) view
				.findViewById(R.id.mydownload_list_boot_app);

		TextView version = (TextView) view
				.findViewById(R.id.mydownload_list_version);
		TextView versionUpData = (TextView) view
				.findViewById(R.id.mydownload_list_version_update);
		TextView rightToUseIcon = (TextView) view
				.findViewById(R.id.mydownload_list_right_to_useicon);
		// Each status makes one of the four views visible and hides the others; an unlisted status
		// leaves every view unchanged.
		switch (status) {
		case STATUS_BOOT:
			bootButton.setVisibility(View.VISIBLE);
			version.setVisibility(View.GONE);
			versionUpData.setVisibility(View.GONE);
			rightToUseIcon.setVisibility(View.GONE);
			break;
		case STATUS_VERSION:
			bootButton.setVisibility(View.GONE);
			version.setVisibility(View.VISIBLE);
			versionUpData.setVisibility(View.GONE);
			rightToUseIcon.setVisibility(View.GONE);
			break;
		case STATUS_UPDATE:
			bootButton.setVisibility(View.GONE);
			version.setVisibility(View.GONE);
			versionUpData.setVisibility(View.VISIBLE);
			rightToUseIcon.setVisibility(View.GONE);
			break;
		case STATUS_RIGHT_TO_USE:
			bootButton.setVisibility(View.GONE);
			version.setVisibility(View.GONE);
			versionUpData.setVisibility(View.GONE);
			rightToUseIcon.setVisibility(View.VISIBLE);
			break;

		case STATUS_NOT_INSTALLED:
			bootButton.setVisibility(View.GONE);
			version.setVisibility(View.VISIBLE);
			versionUpData.setVisibility(View.GONE);
			rightToUseIcon.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

	/**
	 * 指定したAppIdリストに基づいてボタンのReadyステータスを立てる。
	 * 
	 * @param list
	 */
	public void setReadyShowButton(List<String> list) {
		if (list == null) {
			return;
		}
		// Marks each appList entry whose id appears in the list; the flag is only set to true
		// here, never cleared.
		for (ApplicationInfo info : appList) {
			for (String appId : list) {
				if (info.getApplicationId().equals(appId)) {
					info.setIsReady(true);
				}
			}
		}
	}

	/**
	 * 全てのボタンがReadyか否かを返す。
	 * 
	 * @return
	 */
	public boolean isReadyShowButton() {
		// An empty appList counts as all ready.
		for (ApplicationInfo info : appList) {
			if (!info.getIsReady()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 同意対象アプリの同意処理ルーチンでエラーを返すアプリのidをリストに入れる
	 * 
	 * @param appIdList
	 */
	public void setErrorIdList(List<String> appIdList) {
		if (appIdList == null) {
			return;
		}
		if (mErrorIdList == null) {
			mErrorIdList = new ArrayList<String>();
		}
		for (String id : appIdList) {
			mErrorIdList.add(id);
		}
	}

	/**
	 * 同意対象アプリの同意処理ルーチンでエラーを返すアプリのidか否かを判定する
	 * 
	 * @param targetId
	 * @return
	 */
	private boolean isErrorId(String targetId) {
		// A null list means no id is treated as an error; otherwise this is a linear search by
		// equals.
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

	private BuFilter mFilter = FILTER_ALL_APPS;
	/**
	 * Passed back to the parent when the adapter is rebuilt after an entry is hidden.
	 */
	private boolean mIsAllApp = true;

	/**
	 * Starts false; once setShowButton is called it stays true for this adapter and enables the
	 * status details in showApplicationView.
	 */
	private boolean mShowButton = false;
	/**
	 * Chooses the mydownload_list_372 layout in getView when true.
	 */
	private boolean is372 = false;

	public void setShowButton() {
		mShowButton = true;
	}

	public boolean isShowButton() {
		return mShowButton;
	}

}
