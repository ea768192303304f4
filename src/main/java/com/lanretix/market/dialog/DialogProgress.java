/*
 * Shows one app's download and install progress in an AlertDialog and keeps it in step with
 * ApkInstallManager. showingDialog first runs init, which reads labels and the ApplicationInfo
 * from the DialogParameter and checks whether the package is installed or out of date. It then
 * picks the sizes, title and buttons from the manager's ApkData for the package, or from
 * ActivityTopAndRecommends.downloadAbortData when the manager has none. After that, mEventListener
 * receives progress, pre-install, installed, finish and error events and rewrites the bar, size
 * text, title, buttons and auto-update checkbox. A button click reports a DIALOG_URGE value and
 * unregisters that listener, and closeDialog clears the shared abort record.
 */
package com.lanretix.market.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanretix.market.R;
import com.lanretix.market.activity.ActivityTopAndRecommends;
import com.lanretix.market.data.ApplicationInfo;
import com.lanretix.market.data.AutoUpdateSetting;
import com.lanretix.market.data.DataManager;
import com.lanretix.market.service.ApkData;
import com.lanretix.market.service.ApkInstallManager;
import com.lanretix.market.service.ApkInstallManager.InstallState;
import com.lanretix.market.util.ApiDifferencesUtil;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.KPackageManager;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;

public class DialogProgress extends DialogBase 
{
	/**
	 * Keys for the four button labels that init reads; setDefaultParam fills each of them from
	 * string resources.
	 */
	public static final String KEY_OK_BUTTON = "OK_BUTTON";
	public static final String KEY_CANCEL_BUTTON = "CANCEL_BUTTON";
	public static final String KEY_CLOSE_BUTTON = "CLOSE_BUTTON";
	public static final String KEY_APP_START_BUTTON = "APP_START_BUTTON";

	/**
	 * Title keys, also filled by setDefaultParam; KEY_APP_INFO is not filled there and must hold
	 * an ApplicationInfo, because init calls methods on it without a null check.
	 */
	public static final String KEY_DOWNLOADING_TITLE = "DOWNLOADING_TITLE";
	public static final String KEY_INSTALLING_TITLE = "INSTALLING_TITLE";
	public static final String KEY_INSTALLED_TITLE = "INSTALLED_TITLE";
	public static final String KEY_INSTALL_ERROR_TITLE = "INSTALL_ERROR_TITLE";
	public static final String KEY_DOWNLOAD_ERROR_TITLE = "DOWNLOAD_ERROR_TITLE";
	public static final String KEY_APP_INFO = "APP_INFO";
	public static final String KEY_DL_APP_SIZE = "DL_APP_SIZE";
	public static final String KEY_TOTAL_APP_SIZE = "TOTAL_APP_SIZE";

	private String okBtntxt;
	private String cancelBtnTxt;
	private String closeBtnTxt;
	private String appStartBtnTxt;

	/**
	 * Set to true only by onDownloaded; onError reads it to choose between the install-error and
	 * download-error title.
	 */
	private boolean isDownloaded = false;

	private String downloadingTitle;
	private String installingTitle;
	private String installedTitle;
	private String installErrorTitle;
	private String downloadErrorTitle;

	private ApplicationInfo dlAppInfo;

	private CheckBox mUpdateCheckBox;
	private TextView mUpdateText;
	private TextView appDlText;
	private TextView launchHomeText;
	private TextView mDownloadErrorMsg;
	private ProgressBar pb;

	/**
	 * Stays true until initProgress has given the bar a maximum, so updateProgress and onFinish
	 * know they still need to set up the bar.
	 */
	private boolean isNotInit = true;
	/**
	 * Both flags are set in init; "not installed or updating" is treated as the download case by
	 * the size, title and button logic.
	 */
	private boolean isInstalled = false;
	private boolean isUpdating = false;

	ApkInstallManager mApkInstallManager;

	private KPackageManager mKPacageManager;
	/**
	 * Gates the checkbox listener so toggles are only written to the app's auto-update setting
	 * after onInstalled has stored the initial choice.
	 */
	private boolean mIsInstallComplete = false;

	/**
	 * Must run before any other instance method, since every later step reads the fields it sets;
	 * it relies on the inherited activity already being available.
	 */
	private void init(DialogParameter param)
	{
		okBtntxt = (String) param.get(KEY_OK_BUTTON);
		cancelBtnTxt = (String) param.get(KEY_CANCEL_BUTTON);
		closeBtnTxt = (String) param.get(KEY_CLOSE_BUTTON);
		appStartBtnTxt = (String) param.get(KEY_APP_START_BUTTON);
		downloadingTitle = (String) param.get(KEY_DOWNLOADING_TITLE);
		installingTitle = (String) param.get(KEY_INSTALLING_TITLE);
		installedTitle = (String) param.get(KEY_INSTALLED_TITLE);
		installErrorTitle = (String) param.get(KEY_INSTALL_ERROR_TITLE);
		downloadErrorTitle = (String) param.get(KEY_DOWNLOAD_ERROR_TITLE);
		dlAppInfo = (ApplicationInfo) param.get(KEY_APP_INFO);
		mKPacageManager = new KPackageManager(activity.getApplicationContext());

		// Shared manager instance; the same object is queried for ApkData and receives the
		// listener registration and cancel calls.
		mApkInstallManager = ApkInstallManager.getInstance();

		// インストール済みかどうか調べる
		isInstalled = mKPacageManager.existsPackageWithStub(dlAppInfo.getPackageName(), true);

		
		// アップデート調査
		if(isInstalled == true)
		{
			// For an installed package, compares the installed versionName with the version the
			// store offers; for example "1.0" against "1.1" makes isUpdating true.
			PackageManager packageManager = activity.getPackageManager();
			// A NameNotFoundException leaves isUpdating false, so the app is then handled as
			// installed and current.
			try {
				PackageInfo packageInfo = ApiDifferencesUtil.changeGetPackageInfo(packageManager, dlAppInfo.getPackageName(), 0);
				String installedVersion = packageInfo.versionName;
				isUpdating = !(installedVersion.equals(dlAppInfo.getApplicationVersion()));
			} catch (NameNotFoundException e) {
			}
		}
		
		// Reset on every show so a reused instance does not persist toggles before this install
		// finishes.
		mIsInstallComplete = false;
	}
	

	@Override
	public void showingDialog(Activity activity, DialogParameter param, AlertDialog.Builder builder)
	{
		// ダイアログの初期化
		init(param);

		// Inflated without a parent because the builder owns the view once setView is called
		// below.
		LinearLayout llContentView = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.dlg_progress, null);

		// アプリ名セット処理
		TextView downType = (TextView) llContentView.findViewById(R.id.dlg_detail_app_name);
		downType.setText(dlAppInfo.getApplicationName());

		// プログレスバー設定と表示設定
		pb = (ProgressBar) llContentView.findViewById(R.id.dlg_detail_progressbar);
		builder.setView(llContentView);

		// ▼BUの設定
		mUpdateText = (TextView) llContentView.findViewById(R.id.detail_auto_update_text);
		mUpdateCheckBox = (CheckBox) llContentView.findViewById(R.id.detail_auto_update);

		// When the checkbox must be disabled it is forced off, greyed and faded out, and the saved
		// setting is not consulted here.
		if (isDisableCheckBox()) {
			mUpdateText.setTextColor(Color.DKGRAY);
			mUpdateCheckBox.setChecked(false);
			mUpdateCheckBox.setEnabled(false);
			mUpdateCheckBox.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.fadeout_checkbox));
		} else {
			// New or updating apps take the global AutoUpdateSetting: EMPTY and ON check the box,
			// OFF clears it, and any other value leaves the layout default.
			if( isInstalled == false || isUpdating == true )
			{
				// 未インストールアプリ
				int autoUpdateSetting = AutoUpdateSetting.load(activity);
				switch (autoUpdateSetting) {
				case AutoUpdateSetting.AUTO_UPDATE_EMPTY :
				case AutoUpdateSetting.AUTO_UPDATE_ON :
					mUpdateCheckBox.setChecked(true);
					break;

				case AutoUpdateSetting.AUTO_UPDATE_OFF :
					mUpdateCheckBox.setChecked(false);
					break;

				default:
					break;
				}
			}
			else
			{
				// インストール済みアプリ
				mUpdateCheckBox.setChecked(dlAppInfo.isAutoUpdate(activity, 1));
			}
		}

		// ▼ランチャーから起動のメッセージ
		launchHomeText = (TextView) llContentView.findViewById(R.id.dlg_launch_home_msg); 

		// インストール失敗のエラーメッセージ
		mDownloadErrorMsg = (TextView) llContentView.findViewById(R.id.dlg_download_error_msg);


		// タイトル取得
		String title;
		
		// ランチャーより起動か異常終了フラグがある場合がある為、Viewの状態をもとにダウンロード状況を判断する
		// ApkDataがnullな場合は、未インストールかインストール済みなどでタイトルが異なる
		ApkData apkData = mApkInstallManager.getApkData(dlAppInfo.getPackageName());

		// If the manager has no entry for this package, a matching abort record is used in its
		// place, and its error states hide the auto-update row straight away.
		if(apkData == null && !TextUtils.isEmpty(dlAppInfo.getPackageName())) {
			if(ActivityTopAndRecommends.downloadAbortData != null
					&& dlAppInfo.getPackageName().equals(ActivityTopAndRecommends.downloadAbortData.pkgName)) {
				apkData = ActivityTopAndRecommends.downloadAbortData;
				switch (apkData.state) {
				case ERROR:
				case DOWNLOAD_ERROR:
				case INSTALL_ERROR:
					showAutoUpdate(false);
					break;
				default:
					break;
				}
			}
		}

		// Sizes are kept as decimal strings of byte counts; they are converted to KB only for
		// display.
		String totalAppSize = null;
		String dlAppSize = null;
		if (apkData == null) {
			// 未インストールかインストール済みなのかをみて範囲を決める
			if( isInstalled == false || isUpdating == true ) {
				// 未インストールの場合の処理
				totalAppSize = "0";
				dlAppSize = "0";
			} else {
				// Installed and current: the bar is filled by passing the app's data size as both
				// downloaded and total.
				totalAppSize = dlAppInfo.getDataSize();
				dlAppSize = new String(totalAppSize);
				initProgress(dlAppSize, totalAppSize);
			}
		} else {
			dlAppSize = Integer.toString(apkData.downloadSize);
			totalAppSize = Integer.toString(apkData.totalSize);
			initProgress(dlAppSize, totalAppSize);
		}


		appDlText = (TextView) llContentView.findViewById(R.id.dlg_detail_downloaded_size);
		// A zero total is printed as raw strings without KB conversion; when the downloaded value
		// is also "0", dlAppSizePercent returns "0" without dividing.
		if(totalAppSize.equals("0")) {
			appDlText.setText(dlAppSizePercent(dlAppSize, totalAppSize) + "%    " + dlAppSize + activity.getString(R.string.appdetail_kb) + "/" + totalAppSize + activity.getString(R.string.appdetail_kb));
		} else {
			// Addition binds tighter than the shift, so (n + 1023) >> 10 rounds up to whole KB:
			// 1024 bytes gives 1, and 1025 gives 2048 >> 10 = 2.
			appDlText.setText(dlAppSizePercent(dlAppSize, totalAppSize) + "%    " + (Long.parseLong(dlAppSize) + 1023L >> 10) + activity.getString(R.string.appdetail_kb) + " /" + (Long.parseLong(totalAppSize) + 1023L >> 10) + activity.getString(R.string.appdetail_kb));
		}
		// The title and buttons repeat the same ApkData lookup, so all three stay in agreement for
		// the state at show time.
		title = getInitTitle(dlAppInfo);
		// タイトルのセット
		builder.setTitle(title);

		// ボタンのセット
		setInitBodyArea(builder, dlAppInfo);

		// イベントリスナーのセット
		if (mUpdateCheckBox != null){
			// The toggle listener is attached here only if the row is still visible; onInstalled
			// attaches it again in either case.
			if (mUpdateCheckBox.getVisibility() == View.VISIBLE){
				procCheckAction();
			}
		}
		// Registered on every show and removed by either button listener after a click.
		mApkInstallManager.addListener(mEventListener);

	}

	/**
	 * ▼BU設定のチェックボックスが無効にすべきか否か.
	 *
	 * @return  true:無効にすべき または false:無効にすべきでない
	 */
	private boolean isDisableCheckBox() {

		// The box is disabled only when the flag from getBuFlag is not "1" and the app's provide
		// target is "1"; every other combination returns false early.
		final DataManager dataManager 		= DataManager.getInstance();
		
		final boolean 	  isProApp	= "1".equals(dataManager.getBuFlag())?false:true;
		final boolean 	  isEasyApp = "1".equals(dlAppInfo.getProvideTarget())?true:false;

		if (!isProApp)
		{
			return false;
		}
		if (!isEasyApp)
		{
			return false;
		}

		// An app whose per-app setting reads 0 has auto-update explicitly stored as false before
		// the box is disabled.
		final int appAutoUpdateSetting = dlAppInfo.getAutoUpdateSetting(activity);
		if (appAutoUpdateSetting == 0)
		{
			dlAppInfo.setAutoUpdate(activity, false);
		}
		return true;
	}

	/**
	 * ダウンロードされたファイルの割合を返す
	 * @param dlAppSize	ダウンロードされたファイルサイズ
	 * @param totalAppSize 全体のファイルサイズ
	 * @return ダウンロードされたファイルの割合
	 */
	private String dlAppSizePercent(String dlAppSize, String totalAppSize) {
		// Both strings must be numeric or BigDecimal throws NumberFormatException.
		BigDecimal dlSize = new BigDecimal(dlAppSize);
		BigDecimal totalSize = new BigDecimal(totalAppSize);
		BigDecimal percent = new BigDecimal("0");
		
		// The "0" check skips the division, so zero progress never divides, even when the total is
		// also zero.
		if( dlAppSize.equals("0") == false ) {
			// Truncates to two decimals, then scales to a whole percent: 512 of 1000 gives 0.51,
			// then 51.00, then "51"; 999 of 1000 gives "99".
			percent = dlSize.divide(totalSize, 2, RoundingMode.DOWN);
			percent = percent.multiply(new BigDecimal(100));
			percent = percent.setScale(0, RoundingMode.DOWN);
		}
		
		return percent.toString();
	}

	/**
	 * プログレスバー設定
	 */
	private void initProgress( String dlAppSize, String totalAppSize ) {
		// The max is set before the progress so the value is not clamped against an old max; both
		// strings must parse as int.
		pb.setMax(Integer.valueOf(totalAppSize));
		pb.setProgress(Integer.valueOf(dlAppSize));
		isNotInit = false;
	}

	/**
	 * プログレスバーの進捗を反映する
	 */
	private void updateProgress() {
		// ランチャーより起動か異常終了フラグがある場合がある為、Viewの状態をもとにダウンロード状況を判断する
		ApkData apkData = mApkInstallManager.getApkData(dlAppInfo.getPackageName());
		
		// ランチャーより起動か異常終了フラグがある場合がある為、Viewの状態をもとにダウンロード状況を判断する
		if(apkData == null && !TextUtils.isEmpty(dlAppInfo.getPackageName())) {
			if(ActivityTopAndRecommends.downloadAbortData != null
					&& dlAppInfo.getPackageName().equals(ActivityTopAndRecommends.downloadAbortData.pkgName)) {
				apkData = ActivityTopAndRecommends.downloadAbortData;
			}
		}

		if (apkData != null) {
			String dlAppSize = Integer.toString(apkData.downloadSize);
			String totalAppSize = Integer.toString(apkData.totalSize);
			// Sizes may first become known here when showingDialog found no ApkData, so the bar is
			// set up lazily on the first event.
			if (isNotInit) {
				initProgress(dlAppSize, totalAppSize);
			}
			pb.setProgress(Integer.valueOf(dlAppSize));
			appDlText.setText(dlAppSizePercent(dlAppSize, totalAppSize) + "%    " + (Long.parseLong(dlAppSize) + 1023L >> 10) + activity.getString(R.string.appdetail_kb) + " /" + (Long.parseLong(totalAppSize) + 1023L >> 10) + activity.getString(R.string.appdetail_kb));
		}
	}
	
	/**
	 * Clearing the static abort record stops later dialogs for the same package from showing the
	 * stale aborted state.
	 */
	@Override
	public void closeDialog() {
		super.closeDialog();
		if(ActivityTopAndRecommends.downloadAbortData != null) {
			ActivityTopAndRecommends.downloadAbortData = null;
		}
	}

	/**
	 * 初期起動時のタイトル取得
	 * @param applicationInfo
	 * @return ダイアログタイトル
	 */
	private String getInitTitle(ApplicationInfo applicationInfo) {
		// ランチャーより起動か異常終了フラグがある場合がある為、Viewの状態をもとにダウンロード状況を判断する
		ApkData apkData = mApkInstallManager.getApkData(applicationInfo.getPackageName());
		// States not matched below, such as ERROR, keep this downloading title.
		String title = downloadingTitle;
		
		// ランチャーより起動か異常終了フラグがある場合がある為、Viewの状態をもとにダウンロード状況を判断する
		// ApkDataがnullな場合は、未インストールかインストール済みなどでタイトルが異なる
		if(apkData == null && !TextUtils.isEmpty(dlAppInfo.getPackageName())) {
			if(ActivityTopAndRecommends.downloadAbortData != null
					&& dlAppInfo.getPackageName().equals(ActivityTopAndRecommends.downloadAbortData.pkgName)) {
				apkData = ActivityTopAndRecommends.downloadAbortData;
			}
		}
		
		if (apkData == null) {
			if( isInstalled == false || isUpdating == true ) {	// 未インストールアプリ
				title = downloadingTitle;
			} else {	// インストール済みアプリ
				title = installedTitle;
			}

		} else if (apkData.state == InstallState.DOWNLOAD) {
			title = downloadingTitle;
		} else if (apkData.state == InstallState.INSTALL) {
			title = installingTitle;
		} else if (apkData.state == InstallState.FINISHED) {
			title = installedTitle;
		} else if (apkData.state == InstallState.DOWNLOAD_ERROR) {
			title = downloadErrorTitle;
		} else if (apkData.state == InstallState.INSTALL_ERROR) {
			title = installErrorTitle;
		}
		return title;
	}

	/**
	 * Shows the auto-update row while downloading or installing and hides it on either error
	 * state; FINISHED and other states leave it unchanged.
	 */
	private void dispUpdateCheckBox() {
		// ランチャーより起動か異常終了フラグがある場合がある為、Viewの状態をもとにダウンロード状況を判断する
		ApkData apkData = mApkInstallManager.getApkData(dlAppInfo.getPackageName());
		
		// ランチャーより起動か異常終了フラグがある場合がある為、Viewの状態をもとにダウンロード状況を判断する
		if(apkData == null && !TextUtils.isEmpty(dlAppInfo.getPackageName())) {
			if(ActivityTopAndRecommends.downloadAbortData != null
					&& dlAppInfo.getPackageName().equals(ActivityTopAndRecommends.downloadAbortData.pkgName)) {
				apkData = ActivityTopAndRecommends.downloadAbortData;
			}
		}

		if (apkData != null) {
			if (mUpdateCheckBox != null){
				if (apkData.state == InstallState.DOWNLOAD) {
					showAutoUpdate(true);
				} else if (apkData.state == InstallState.INSTALL) {
					showAutoUpdate(true);
				} else if (apkData.state == InstallState.DOWNLOAD_ERROR) {
					showAutoUpdate(false);
				} else if (apkData.state == InstallState.INSTALL_ERROR) {
					showAutoUpdate(false);
				}
			}

		}
	}
	
	/**
	 * 初期起動時のボタン初期化
	 * @param builder
	 * @param applicationInfo
	 */
	private void setInitBodyArea(AlertDialog.Builder builder, ApplicationInfo applicationInfo)
	{
		// ランチャーより起動か異常終了フラグがある場合がある為、Viewの状態をもとにダウンロード状況を判断する
		ApkData apkData = mApkInstallManager.getApkData(dlAppInfo.getPackageName());
		
		// ランチャーより起動か異常終了フラグがある場合がある為、Viewの状態をもとにダウンロード状況を判断する
		if(apkData == null && !TextUtils.isEmpty(dlAppInfo.getPackageName())) {
			if(ActivityTopAndRecommends.downloadAbortData != null
					&& dlAppInfo.getPackageName().equals(ActivityTopAndRecommends.downloadAbortData.pkgName)) {
				apkData = ActivityTopAndRecommends.downloadAbortData;
			}
		}

		// Chooses the buttons from the same state as the title: download states get OK/Cancel,
		// finished states get Close plus a start button, and error states get Close only.
		if (apkData == null) {
			if( isInstalled == false || isUpdating == true ) {	// 未インストールアプリ

				builder.setPositiveButton(okBtntxt, mNotInstallEventListener);
				builder.setNegativeButton(cancelBtnTxt, mNotInstallEventListener);
			} else {	// インストール済みアプリ
				builder.setNegativeButton(closeBtnTxt, mInstallEventListener);
				// A package without a main-activity intent gets a launch-from-home message instead
				// of a start button.
				if (isWidget(applicationInfo.getPackageName())) {
					launchHomeText.setText(activity.getString(R.string.dlg_downloading_launch_home));
				} else {
					builder.setPositiveButton(appStartBtnTxt, mInstallEventListener);
				}
			}
		} else if (apkData.state == InstallState.DOWNLOAD) {

			builder.setPositiveButton(okBtntxt, mNotInstallEventListener);
			builder.setNegativeButton(cancelBtnTxt, mNotInstallEventListener);
		} else if (apkData.state == InstallState.INSTALL) {

			// While installing, no byte progress arrives, so the bar is switched to indeterminate
			// and no cancel button is offered.
			pb.setIndeterminate(true);
			builder.setPositiveButton(okBtntxt, mNotInstallEventListener);
		} else if (apkData.state == InstallState.FINISHED) {

			builder.setNegativeButton(closeBtnTxt, mInstallEventListener);
			if (isWidget(applicationInfo.getPackageName())) {
				launchHomeText.setText(activity.getString(R.string.dlg_downloading_launch_home));
			} else {
				builder.setPositiveButton(appStartBtnTxt, mInstallEventListener);
			}
		} else if (apkData.state == InstallState.DOWNLOAD_ERROR) {

			// Close here uses mNotInstallEventListener, so the click reports DIALOG_URGE_CANCEL
			// and cancels the package in the manager.
			builder.setNegativeButton(closeBtnTxt, mNotInstallEventListener);
		} else if (apkData.state == InstallState.INSTALL_ERROR) {

			builder.setNegativeButton(closeBtnTxt, mNotInstallEventListener);
		}
	}
	

	/**
	 * 自動更新のvisibility切替処理
	 * @param visible
	 */
	private void showAutoUpdate(boolean visible) {
		// GONE rather than INVISIBLE, so the hidden row takes no layout space.
		int visibility = (visible == true) ? View.VISIBLE : View.GONE;
		mUpdateText.setVisibility(visibility);
		mUpdateCheckBox.setVisibility(visibility);
	}

	/**
	 * 自動更新のチェックボックスのリスナーを設定する。
	 */
	private void procCheckAction() {
		mUpdateCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
				// Before installation completes, toggles only change the view; onInstalled writes
				// the value once and then sets the flag.
				if(mIsInstallComplete) {
					dlAppInfo.setAutoUpdate(activity, mUpdateCheckBox.isChecked());
				}
			}
		});
	}

	/**
	 * 初回起動時のボタンの設定
	 */
	DialogInterface.OnClickListener mNotInstallEventListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {

			// Positive reports CONTINUE and closes; negative reports CANCEL and cancels the
			// package in the manager; neutral reports ERROR.
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				dialogEvent(DialogCallback.DIALOG_URGE.DIALOG_URGE_CONTINUE, null);
				closeDialog();
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				dialogEvent(DialogCallback.DIALOG_URGE.DIALOG_URGE_CANCEL, null);
				mApkInstallManager.cancel(dlAppInfo.getPackageName());
				break;
			case DialogInterface.BUTTON_NEUTRAL:
				dialogEvent(DialogCallback.DIALOG_URGE.DIALOG_URGE_ERROR, null);
				break;
			}
			// Runs for any button, so the dialog stops receiving manager events after the first
			// click.
			mApkInstallManager.removeListener(mEventListener);
		}
	};

	/**
	 * ダウンロード完了時のボタンの設定
	 */
	DialogInterface.OnClickListener mInstallEventListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {

			// Positive reports MASH_UP and negative reports FINISH followed by a cancel call for
			// the package; the event listener is removed either way.
			switch (which) {

			case DialogInterface.BUTTON_POSITIVE:
				dialogEvent(DialogCallback.DIALOG_URGE.DIALOG_URGE_MASH_UP, null);
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				dialogEvent(DialogCallback.DIALOG_URGE.DIALOG_URGE_FINISH, null);
				mApkInstallManager.cancel(dlAppInfo.getPackageName());
				break;
			}
			mApkInstallManager.removeListener(mEventListener);
		}
	};

	@Override
	protected void updateButton(int whichButton, String text, DialogInterface.OnClickListener ls) {

	    // Applies the base change first, then forces the button text onto one line; before the
	    // dialog exists there is no button to adjust.
	    super.updateButton(whichButton, text, ls);
	    AlertDialog ad = super.getAd();
	    if (ad == null) {
	        return;
	    }
	    Button btn;

	    // ボタンテキストを1行で表示する
	    btn = ad.getButton(whichButton);   
	    btn.setSingleLine(true);
	}

	/**
	 * ボタンサイズを合わせる
	 */
	protected void setEqualButtonLayout() {
		// Copies the LayoutParams of the button whose width value is larger onto the other; on a
		// tie the negative button's params are used.
		AlertDialog ad = super.getAd();
		if (ad == null) {
		    return;
		}
		Button positive = ad.getButton(DialogInterface.BUTTON_POSITIVE);
		Button negative = ad.getButton(DialogInterface.BUTTON_NEGATIVE);
		ViewGroup.LayoutParams pp = positive.getLayoutParams();
		ViewGroup.LayoutParams np = negative.getLayoutParams();
		if (pp.width > np.width) {
			negative.setLayoutParams(pp);
			KLog.d("DialogProgress", "ポジティブボタンに幅を揃えます。");
		} else {
			positive.setLayoutParams(np);
			KLog.d("DialogProgress", "ネガティブボタンに幅を揃えます。");
		}
	}

	/**
	 * ダイアログを出すのに必要な文字を返す
	 * @param context
	 * @param dialogParameter	解析するパラメータ
	 * @return ダイアログを出すのに必要な文字
	 */
	public static DialogParameter setDefaultParam(Context context, DialogParameter dialogParameter) {

		// Fills the same parameter object with localized titles and button labels and returns it;
		// the caller still has to add KEY_APP_INFO.
		dialogParameter.put(KEY_DOWNLOADING_TITLE, context.getString(R.string.dlg_progress_downloading));
		dialogParameter.put(KEY_INSTALLING_TITLE, context.getString(R.string.dlg_progress_installing));
		dialogParameter.put(KEY_INSTALLED_TITLE, context.getString(R.string.dlg_progress_installed));
		dialogParameter.put(KEY_INSTALL_ERROR_TITLE, context.getString(R.string.dlg_progress_installrror));
		dialogParameter.put(KEY_DOWNLOAD_ERROR_TITLE, context.getString(R.string.dlg_progress_downloadError));

		dialogParameter.put(KEY_OK_BUTTON, context.getString(R.string.dlg_progress_ok_btn));
		dialogParameter.put(KEY_CANCEL_BUTTON, context.getString(R.string.dlg_progress_cancel_btn));
		dialogParameter.put(KEY_CLOSE_BUTTON, context.getString(R.string.dlg_progress_close_btn));
		dialogParameter.put(KEY_APP_START_BUTTON, context.getString(R.string.dlg_progress_app_start_btn));

		return dialogParameter;
	}

	/**
	 * ウィジェットか確認
	 * @param app パッケージ名
	 * @return true=ウィジェット
	 */
	private boolean isWidget (String app) {
		// A null main-activity intent means there is nothing to launch, so the package is treated
		// as a widget.
		Intent mi = mKPacageManager.getMainActivityIntent(app);
		return (mi == null);
	}

	/**
	 * ApkInstallManagerのリスナー
	 */
	private ApkInstallManager.EventListener mEventListener = new ApkInstallManager.EventListener() {
		// Cancel, connect and uninstall events need no change in this dialog.
		@Override
		public void onCanceled(String packageName, String applicationName) {
		}

		@Override
		public void onConnected(String packageName, String applicationName) {
		}

		@Override
		public void onUninstalled(String packageName, String applicationName) {
		}

		@Override
		public void onProgress(String packageName, String applicationName, int downloadSize, int totalSize) {
			// The size arguments are not used; updateProgress reads the current ApkData again,
			// including the abort-record fallback.
			updateProgress();

			dispUpdateCheckBox();
		}

		@Override
		public void onPreInstall(String packageName, String applicationName) {
			// Once installation starts, the cancel button is hidden, the bar becomes indeterminate
			// and the title changes.
			setButtonVisibility(DialogInterface.BUTTON_NEGATIVE, View.GONE);
			pb.setIndeterminate(true);
			updateTitle(installingTitle);

			dispUpdateCheckBox();
			
		}

		@Override
		public void onInstalled(String packageName, String applicationName) {
			// Swaps the negative button to Close with mInstallEventListener, so a later click
			// reports FINISH instead of CANCEL.
			setButtonVisibility(DialogInterface.BUTTON_NEGATIVE, View.VISIBLE);
			updateButton(DialogInterface.BUTTON_NEGATIVE, closeBtnTxt, mInstallEventListener);
			
			// ウィジェットの場合はアプリ起動ボタンを表示しない
			if (isWidget(packageName)) {
				launchHomeText.setText(activity.getString(R.string.dlg_downloading_launch_home));
				setButtonVisibility(DialogInterface.BUTTON_POSITIVE, View.GONE);
			} else {
				setButtonVisibility(DialogInterface.BUTTON_NEGATIVE, View.VISIBLE);
				// Relabels the positive button as the app-start button, wired to report MASH_UP.
				updateButton(DialogInterface.BUTTON_POSITIVE, appStartBtnTxt, mInstallEventListener);
				//ボタンのレイアウト整理
				setEqualButtonLayout();
			}
			updateTitle(installedTitle);
			
			dispUpdateCheckBox();
			// Stores the checkbox choice only when the box is enabled; a disabled box had its
			// value written by isDisableCheckBox.
			if( mUpdateCheckBox.isEnabled() )
			{
				// 自動更新の設定を保存する
				dlAppInfo.setAutoUpdate(activity, mUpdateCheckBox.isChecked());
			}

			// The flag is set after the save above, so later toggles are written immediately by
			// the listener attached next.
			mIsInstallComplete = true;
			
			procCheckAction();
		}

		@Override
		public void onFinish(String packageName, String applicationName, boolean success) {
			// Leaves the indeterminate mode of the install phase whether or not the install
			// succeeded.
			pb.setIndeterminate(false);
			// サイズが取れなかったアプリの場合に表示を修正する
			if (isNotInit) {
				// If no size was ever received, the app's data size fills the bar to 100% so the
				// display is not left empty.
				String totalAppSize = dlAppInfo.getDataSize();
				initProgress(totalAppSize, totalAppSize);
				appDlText.setText(dlAppSizePercent(totalAppSize, totalAppSize) + "%    " + (Long.parseLong(totalAppSize) + 1023L >> 10) + activity.getString(R.string.appdetail_kb) + " /" + (Long.parseLong(totalAppSize) + 1023L >> 10) + activity.getString(R.string.appdetail_kb));
			}
		}

		@Override
		public void onError(String packageName, String applicationName, int errorStatus, String message) {

			// エラーかどうかだけで、エラーの原因などは判断しない
			// ダウンロードエラーかインストールエラーかの分岐のみ
			if (isDownloaded) {
				updateTitle(installErrorTitle);
				pb.setIndeterminate(false);
			} else {
				updateTitle(downloadErrorTitle);
				mDownloadErrorMsg.setVisibility(View.VISIBLE);
 			}
			// Every error leaves a single visible Close button wired to the not-installed listener
			// and hides the auto-update row.
			setButtonVisibility(DialogInterface.BUTTON_POSITIVE, View.GONE);
			updateButton(DialogInterface.BUTTON_NEGATIVE, closeBtnTxt, mNotInstallEventListener);
			setButtonVisibility(DialogInterface.BUTTON_NEGATIVE, View.VISIBLE);
			showAutoUpdate(false);
			dispUpdateCheckBox();
		}

		@Override
		public void onDownloaded(String packageName, String applicationName, File file) {
			// Marks the download phase as finished, so a later error is reported with the
			// install-error title.
			isDownloaded = true;
			updateProgress();

			dispUpdateCheckBox();
		}

		@Override
		public boolean isDlOnly() {
			return false;
		}
	};
}
