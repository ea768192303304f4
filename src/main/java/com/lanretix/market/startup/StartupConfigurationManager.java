/*
 * Runs the app's startup checks as a chain of steps on one Handler, where each step posts the
 * message for the next. start() loads the KSL file and the managers. Device and update checks run
 * on a background thread that posts back to the handler. Then come installer setup, the version
 * check, the browser-launch choice and the aST and installer checks. A parallel phase follows, in
 * which authentication and notices each post MSG_SYNC against a counter of 2. Afterwards the
 * app-log and important-info screens may show, alarms are set, and finish() passes the result,
 * launch type, auth flag and BU status to the callback.
 */
package com.lanretix.market.startup;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.TimingLogger;

import com.lanretix.market.DeviceInfoWrapper;
import com.lanretix.market.activity.ActivityMain;
import com.lanretix.market.activity.ActivitySelfVersionUp;
import com.lanretix.market.activity.ActivityServicesAppFromStartup;
import com.lanretix.market.data.DataManager;
import com.lanretix.market.data.KslData;
import com.lanretix.market.data.NoticeInfo;
import com.lanretix.market.data.SaveData;
import com.lanretix.market.device.KddiInstaller;
import com.lanretix.market.device.MarketAuthManager;
import com.lanretix.market.device.ProtectedDataManager;
import com.lanretix.market.device.uniqueinfo.DeviceUniqueInfoUtil;
import com.lanretix.market.dialog.DialogCallback;
import com.lanretix.market.dialog.DialogManager;
import com.lanretix.market.dialog.DialogParameter;
import com.lanretix.market.dialog.DialogType;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.CriticalException;
import com.lanretix.market.exception.InstallerDisabledException;
import com.lanretix.market.exception.RuntimePermissionException;
import com.lanretix.market.logic.LogicCallback;
import com.lanretix.market.logic.LogicManager;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.logic.LogicType;
import com.lanretix.market.service.ApkInstallManager;
import com.lanretix.market.service.ApkInstallManagerService;
import com.lanretix.market.service.CheckMarketNoticeReceiver;
import com.lanretix.market.startup.dialog.Dialog;
import com.lanretix.market.startup.dialog.DialogDataSaverEnable;
import com.lanretix.market.startup.dialog.DialogDisableAst;
import com.lanretix.market.startup.dialog.DialogDisableInstaller;
import com.lanretix.market.startup.dialog.DialogImportantInfo;
import com.lanretix.market.startup.dialog.DialogInAutoUpdate;
import com.lanretix.market.startup.dialog.DialogNoticeInfo;
import com.lanretix.market.startup.dialog.DialogUpdate;
import com.lanretix.market.ui.AppLogNotificationCallBack;
import com.lanretix.market.ui.AppLogNotificationManager;
import com.lanretix.market.ui.BuContractStatusCallBack;
import com.lanretix.market.ui.BuContractStatusManager;
import com.lanretix.market.util.AuthChecker;
import com.lanretix.market.util.DataSaverUtil;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.KPackageManager;
import com.lanretix.market.util.KPreferenceUtil;
import com.lanretix.market.util.KSLUtil;
import com.lanretix.market.util.KStringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * スタートアップ確認を行うクラス
 */
public class StartupConfigurationManager {
	/**
	 * Intent extra that holds a nested launch Intent; getLaunchIntent prefers it over the
	 * Activity's own Intent.
	 */
	private static final String KEY_LAUNCH_INTENT = "launch_intent";
	/**
	 * Result extra for the LaunchType; it is non-null only on the RESULT_OK path through
	 * nextScreen, since every other finish passes null.
	 */
	public static final String KEY_LAUNCH_TYPE = "launch_type";
	public static final String KEY_IS_AUTHORIZED = "is_authorized";
	/**
	 * Result extra carrying mBuStatus, which stays 9 unless the BU status response sets it.
	 */
	public static final String KEY_BU_FLG = "bu_flg";

	protected static final String TAG = "STARTUP";
	/**
	 * Message codes handled by mHandlerCallback, one per step of the startup chain.
	 */
	private static final int MSG_START = 0;
	private static final int MSG_IN_AUTO_UPDATE = 100;
	private static final int MSG_IN_UPDATE = 200;
	private static final int MSG_DISABLE_INSTALLER = 300;
	private static final int MSG_DISABLE_AST = 400;
	private static final int MSG_INIT_INSTALLER = 500;
	private static final int MSG_OLD_AST_ERROR = 600;
	private static final int MSG_DELETE_APK = 700;
	private static final int MSG_CHECK_VERSION = 800;
	private static final int MSG_PARALLEL_START = 1000;
	private static final int MSG_SHOW_NOTIFICATION = 1100;
	/**
	 * NoticeListCallback posts 1200 as a literal, so code outside this class relies on this value.
	 */
	private static final int MSG_SYNC = 1200;
	private static final int MSG_UPDATE_MARKET_AUTH = 1300;
	private static final int MSG_GET_BU_STATUS = 1400;
	private static final int MSG_BROWSER_STARTUP = 1500;
	private static final int MSG_SET_ALARMS = 1600;
	private static final int MSG_CHECK_ENABLED = 1700;
	private static final int MSG_APP_LOG = 2000;
	private static final int MSG_IMPORTANT_INFO = 3000;
	private static final int MSG_NEXT_SCREEN = 4000;
	private static final int MSG_DATA_SAVER_ENABLE = 5000;

	/** アクセス権限が許可されなかった場合の戻り値 */
	public static final int RESULT_NOT_GRANT_PERMISSION = 300;

	/**
	 * Created in start() on the calling thread's Looper and null before that. It is
	 * package-private so NoticeListCallback can post to it; background threads here post to it to
	 * get back onto that thread.
	 */
	Handler mHandler = null;

	private Activity mActivity = null;
	private DialogManager mDialogManager = null;
	private LogicManager mLogicManager = null;
	private MarketAuthManager mMarketAuthManager = null;
	/**
	 * Set by CheckDevice from the launch Intent and read by later steps on the handler thread.
	 */
	private LaunchType mLaunchType = null;
	/**
	 * UPDATE response kept for the update dialog's URL, version and date, and for SetAlarmService.
	 */
	private LogicParameter mCheckVersionResponse = null;
	private boolean mIsAuthorized = false;
	/**
	 * BU status and both display flags start at 9; only BU status 1, together with a flag other
	 * than 1, lets a follow-up screen show.
	 */
	private int mBuStatus = 9;
	private int mImportantInfDispFlg = 9;
	private int mAppLogDispFlg = 9;

	/**
	 * Background CheckDevice thread. MSG_START will not start a second one while it is alive, and
	 * MSG_CHECK_VERSION drops the reference.
	 */
	private Thread mSetupThread = null;
	/**
	 * Number of MSG_SYNC messages still awaited in the parallel phase; only changed inside
	 * handleMessage, on the handler thread.
	 */
	private int mSyncCount = 0;

	/**
	 * True for NORMAL launches, where the next screen is reported before the checks end; the sync
	 * step then sets alarms instead of showing the app-log and important-info screens.
	 */
	private boolean mBrowserStartUp = false;
	/**
	 * Set when the user is not authenticated, so the sync step skips loading per-user data; it is
	 * reset after each completed sync.
	 */
	private boolean mSkipLoadIndividualData = false;

	private StartupConfigurationCallback mCallback = null;
	/**
	 * Timing logger for the parallel phase. It is non-null only from a NORMAL browser start until
	 * the checks stop, and putStartupTimingLog also writes to it while it is set.
	 */
	private TimingLogger mParallelTimingLogger = null;

	public interface StartupConfigurationCallback {
		void onResult(int resultCode, Intent resultData);
	}

	/**
	 * コンストラクタ
	 */
	public StartupConfigurationManager(Activity activity) {
		// The Activity supplies the Context, Intent and UI for every step, and later calls
		// start().
		mActivity = activity;
	}

	/**
	 * コールバック設定
	 */
	public void setCallback(StartupConfigurationCallback callback) {
		mCallback = callback;
	}

	/**
	 * スタートアップ処理を開始する
	 */
	public void start() {
		// Must run on a thread with a Looper, because mHandler binds to Looper.myLooper() and
		// every later step runs on that thread.
		readSaveCommonData();
		putStartupTimingLog("アプリ保持データ取得");
		KSLUtil.resetKSL(mActivity.getApplicationContext());
		putStartupTimingLog("KSLファイル初期化");

		// エラーダイアログ表示準備
		final DialogManager dialogManager = DialogManager.getInstance();
		dialogManager.setActivity(mActivity);
		dialogManager.initialize();

		// KSLファイルの存在判定
		final KSLUtil ksl = new KSLUtil(mActivity.getApplicationContext());
		// If the KSL file is unusable, startup stops here. The dialog deletes the default file and
		// finishes with RESULT_CANCELED, and no handler or managers are created.
		if (ksl.checkKslFileAvailable() == false) {
			dialogManager.showDialog(DialogType.KSL_UNAVAILABLE, new DialogCallback() {
				@Override
				public void dialogEvent(DIALOG_URGE buttonId, DialogParameter param) {
					ksl.deleteDefaultFile();
					finish(Activity.RESULT_CANCELED, null);
				}
			}, null);

			return;
		}
		putStartupTimingLog("KSLファイル確認");
		// KSLファイルを読み込む
		File file = new File(String.format("/data/data/%s/market.ksf", mActivity.getPackageName()));
		// Same path that updateKslFile writes back to after the parallel phase.
		KslData.loadStartupKslData(mActivity.getApplicationContext(), file);
		// Marks startup as in progress; every non-OK finish, and several check outcomes, clear
		// this flag again.
		DataManager.getInstance().setStartupSetting(true);
		putStartupTimingLog("KSLファイル読み込み");

		mHandler = new Handler(Looper.myLooper(), mHandlerCallback);
		mDialogManager = DialogManager.getInstance();
		mDialogManager.setActivity(mActivity);
		mDialogManager.initialize();
		mDialogManager.isSuspenedNow = false;

		mLogicManager = new LogicManager();
		mLogicManager.initialize(mActivity);

		mMarketAuthManager = new MarketAuthManager();
		mMarketAuthManager.initialize(mActivity);
		mMarketAuthManager.setStartUp();

		// Starts the chain; MSG_START runs CheckDevice on a background thread.
		mHandler.sendEmptyMessage(MSG_START);
	}

	/**
	 * アプリ保持データ(共通保持データファイル)の取得
	 */
	private void readSaveCommonData() {
		// Any failure is printed and ignored, so SaveData keeps its current values.
		try {
			SaveData saveData = SaveData.readSaveDataFromCommonDataFile(mActivity);
			if (saveData != null) {
				// アプリ保持データ(共通保持データファイル)を保持する
				SaveData.getInstance().update(saveData);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * 最新Marketドアプリチェック(CheckVersion2)
	 */
	private void requestCheckVersion() {
		KLog.beginProcess("CheckVersion2", null);
		// Updateをキューに登録
		mLogicManager.setQueue(LogicType.UPDATE, new LogicCallback() {
			@Override
			public void taskEndCallback(LogicType logicType, LogicParameter response) throws AppException {
				putStartupTimingLog("バージョン情報取得");
				KLog.endProcess("CheckVersion2", null);
				// マーケットドア最新バージョン判定
				KLog.beginProcess("Marketアプリバージョン確認", null);

				// Stored before checkVersion so the update dialog and setAlarms can read the URL,
				// version and date later.
				mCheckVersionResponse = response;
				checkVersion(response);

				KLog.endProcess("Marketアプリバージョン確認", null);
				putStartupTimingLog("バージョンアップ確認");
			}

			@Override
			public void taskCancelCallback(LogicType logicType, LogicParameter response) {
				finish(Activity.RESULT_CANCELED, null);
			}
		}, null);
		mLogicManager.startQueue();

		putStartupTimingLog("CheckVersion2の通信 呼び出し");
	}

	/**
	 * 最新Marketドアプリバージョンチェック
	 */
	private void checkVersion(LogicParameter response) {
		// getBoolean treats missing keys as false.
		boolean must = getBoolean(response, "KEY_VERSIONUP_MUST");
		boolean need = getBoolean(response, "KEY_VERSIONUP_NEED");

		SaveData saveData = SaveData.getInstance();
		// Example: must=false, need=true and showUpdateDialog=false give no dialog, so a skip the
		// user stored earlier is honoured; must=true always shows the dialog.
		boolean dispVersionUpDialog = must || (need && saveData.showUpdateDialog);

		// The skip flag goes back to true when a dialog will show or when no update is pending. A
		// skip therefore only holds back the optional dialog until the next required or absent
		// update. Save errors are ignored.
		if (dispVersionUpDialog || !(must || need)) {
			saveData.showUpdateDialog = true;

			try {
				SaveData.getInstance().saveShowUpdateDialog(mActivity.getApplicationContext());
			} catch (Throwable e) {
			}
		}

		// Without a dialog, the chain moves straight on to the browser-launch choice.
		if (dispVersionUpDialog) {
			showDialogUpdate(must, (String) response.get("KEY_VERSIONUP_VERSION"));
		} else {
			mHandler.sendEmptyMessage(MSG_BROWSER_STARTUP);
		}
	}

	/**
	 * ブラウザ起動確認
	 */
	private void browserStartUp() {
		KLog.beginProcess("ブラウザ起動確認", null);
		// NORMAL launches report RESULT_OK through nextScreen right away, after MSG_CHECK_ENABLED
		// is already queued. The remaining checks therefore run after the caller has its result,
		// while other launch types wait for them.
		if (mLaunchType == LaunchType.NORMAL) {
			KLog.d(TAG, "ブラウザ起動開始");
			mBrowserStartUp = true;
			mHandler.sendEmptyMessage(MSG_CHECK_ENABLED);
			// 並列処理タイミングロガー
			mParallelTimingLogger = KLog.startSimpleSubstanceTimingLogger("並列処理");
			nextScreen();
		} else {
			mBrowserStartUp = false;
			mHandler.sendEmptyMessage(MSG_CHECK_ENABLED);
		}
		KLog.endProcess("ブラウザ起動確認", null);
	}

	/**
	 * aST無効化・Installer存在可否
	 */
	private void checkFunctionEnabled() {
		KLog.beginProcess("aST無効化確認", null);
		// If the aST setting is disabled, non-NORMAL launches show the error dialog. NORMAL
		// launches have already moved on, so they only clear the startup flag and stop the timing
		// logger.
		if (false == KPackageManager
				.isAuOneIdSettingEnabled(this.mActivity.getApplicationContext())) {
			if (mLaunchType != LaunchType.NORMAL) {
				mHandler.sendEmptyMessage(MSG_DISABLE_AST);
				KLog.endProcess(TAG, "aST無効化NG");
			} else {
				DataManager.getInstance().setStartupSetting(false);
				KLog.endSimpleSubstanceTimingLogger(mParallelTimingLogger);
				mParallelTimingLogger = null;
			}
			return;
		}
		KLog.endProcess("aST無効化確認", null);
		putStartupTimingLog("aST無効化確認");

		KLog.beginProcess("インストーラ確認", null);
		// The installer is checked only if it is present; a present but disabled installer is
		// handled the same way as a disabled aST.
		if (KddiInstaller.exists(mActivity.getApplicationContext())) {
			if (!isEnabledInstaller()) {
				if (mLaunchType != LaunchType.NORMAL) {
					mHandler.sendEmptyMessage(MSG_DISABLE_INSTALLER);
				} else {
					DataManager.getInstance().setStartupSetting(false);
					KLog.endSimpleSubstanceTimingLogger(mParallelTimingLogger);
					mParallelTimingLogger = null;
				}
				return;
			}
		}
		KLog.endProcess("インストーラ確認", null);
		putStartupTimingLog("インストーラ確認");

		// 並列処理開始
		mHandler.sendEmptyMessage(MSG_PARALLEL_START);
	}

	/**
	 * Reads a Boolean from the response and treats null as false.
	 */
	private boolean getBoolean(LogicParameter response, String key) {
		Boolean value = (Boolean)response.get(key);
		return (value != null) ? value : false;
	}

	private boolean inAutoUpdate() {
		return DataManager.getInstance().getAutoUpdate();
	}

	private boolean inUpdate() {
		return ActivitySelfVersionUp.updating(mActivity.getApplicationContext());
	}

	private boolean isEnabledInstaller() {
		return new KddiInstaller().isEnabled(mActivity);
	}

	/**
	 * インストール管理クラスの初期化
	 */
	private void initInstaller() {
		KLog.beginProcess("インストール管理クラスの初期化", null);

		// Both failure types lead to the disabled-installer dialog and stop the chain before the
		// version check.
		try {
			// インストール管理クラスの初期化
			ApkInstallManager.getInstance().init(mActivity.getApplicationContext(), mLogicManager);
			// サービス起動
			mActivity.startService(ApkInstallManagerService.getIntent(mActivity.getApplicationContext()));
		} catch (InstallerDisabledException e) {
			// インストーラー無効
			mHandler.sendEmptyMessage(MSG_DISABLE_INSTALLER);
			return;
		} catch (CriticalException e) {
			// インストール管理クラスの初期化エラー
			mHandler.sendEmptyMessage(MSG_DISABLE_INSTALLER);
			return;
		}

		mHandler.sendEmptyMessage(MSG_CHECK_VERSION);

		KLog.endProcess("インストール管理クラスの初期化", null);
	}

	/**
	 * 端末固有情報取得
	 */
	private void getDeviceUniqueInfo() throws RuntimePermissionException {
		// Throws RuntimePermissionException when a permission is missing; CheckDevice turns that
		// into RESULT_NOT_GRANT_PERMISSION.
		DeviceUniqueInfoUtil.getDeviceUniqueInfo(mActivity);
	}

	/**
	 * 旧aST認証情報の取得
	 *
	 * @throws CriticalException クリティカルエラーがあった場合
	 */
	private void getOldAstInfo() throws CriticalException {
		ProtectedDataManager.getInstance().loadProtectedData(mActivity.getApplicationContext());
	}

	/**
	 * 自端末でASTが無効になっている時のエラーダイアログ
	 */
	private void showDialogDisableAst() {
		// Clears the startup flag first, because mFinishActivityCallback ends startup when the
		// dialog closes.
		DataManager.getInstance().setStartupSetting(false);
		new DialogDisableAst(mActivity).show(mFinishActivityCallback);
	}

	/**
	 * 起動中に発生したシステムエラーダイアログ
	 */
	private void showSystemError(Throwable th) {
		DialogCallback callback = new DialogCallback() {
			@Override
			public void dialogEvent(DIALOG_URGE buttonId, DialogParameter param) {
				finish(Activity.RESULT_CANCELED, null);
			}
		};
		// Any button on the general error dialog ends startup with RESULT_CANCELED.
		DialogManager.showGeneralError(th, callback);
	}

	/**
	 * インストーラーが無効の時のエラーダイアログ
	 * */
	private void showDialogDisableInstaller() {
		DataManager.getInstance().setStartupSetting(false);
		new DialogDisableInstaller(mActivity).show(mFinishActivityCallback);
	}
	/**
	 * 自動アップデート中のダイアログ
	 */
	private void showDialogInAutoUpdate() {
		DataManager.getInstance().setStartupSetting(false);
		new DialogInAutoUpdate(mActivity).show(mFinishActivityCallback);
	}

	/**
	 * アプリアップデートUIを表示する
	 */
	private void showUpdateActivity(String url, String version, String dt) {
		// Opens the self-update screen and ends startup with RESULT_CANCELED; MSG_IN_UPDATE calls
		// this with all nulls.
		Intent intent = ActivitySelfVersionUp.createIntent(mActivity.getApplicationContext(), url, version, dt);
		mActivity.startActivity(intent);
		finish(Activity.RESULT_CANCELED, null);
	}

	/**
	 * 旧aSTから加入者IDとパスワードを取得するタスク
	 */
	private class CheckDevice implements Runnable {

		@Override
		public void run() {
			KLog.beginProcess("旧aSTからID/PW取得", null);
			// Old aST credentials are loaded only if the aST setting is enabled and the device
			// auth type is 1.
			boolean oldAstIsAvailable = false;
			if (KPackageManager.isAuOneIdSettingEnabled(mActivity.getApplicationContext())) {
				oldAstIsAvailable = (1 == ProtectedDataManager.getInstance().getDeviceAuthType(mActivity));
			}

			if (oldAstIsAvailable) {
				try {
					getOldAstInfo();
				} catch (CriticalException e) {
					e.printStackTrace();
					// The exception goes out as msg.obj so the handler can show it as a system
					// error.
					mHandler.sendMessage(mHandler.obtainMessage(MSG_OLD_AST_ERROR, e));
					return;
				}
			}
			KLog.endProcess("旧aSTからID/PW取得", null);

			// Each check below that hits posts its message and returns, so the chain ends in that
			// dialog or screen.
			KLog.beginProcess("自動アップデート確認", null);
			boolean result = inAutoUpdate();
			if(result){
				mHandler.sendEmptyMessage(MSG_IN_AUTO_UPDATE);
				return;
			}
			KLog.endProcess("自動アップデート確認", null);
			putStartupTimingLog("自動アップデート確認");

			KLog.beginProcess("アップデート確認", null);
			result = inUpdate();
			if(result){
				mHandler.sendEmptyMessage(MSG_IN_UPDATE);
				return;
			}
			KLog.endProcess("アップデート確認", null);
			putStartupTimingLog("アップデート確認");

			// データセーバー確認
			if (DataSaverUtil.isUsingDataSaverNotUsingWiFi(mActivity)) {
				mHandler.sendEmptyMessage(MSG_DATA_SAVER_ENABLE);
				return;
			}

			// Failures while loading device info are ignored, and startup continues.
			try {
				// deviceInfo取得
				DeviceInfoWrapper.getInstance(mActivity.getApplicationContext()).loadDeviceInfo();
			} catch (AppException e) {
			}
			putStartupTimingLog("端末識別情報取得");

			KLog.beginProcess("端末固有情報取得", "MACアドレス or IMEI");
			try {
				getDeviceUniqueInfo();
			} catch (RuntimePermissionException e) {
				// Called from this background thread, so the callback runs off the handler thread
				// in this case.
				finish(RESULT_NOT_GRANT_PERMISSION, null);
				return;
			}
			KLog.endProcess("端末固有情報取得", "MACアドレス or IMEI");

			putStartupTimingLog("機器特定ID取得");

			// 起動タイプの取得
			mLaunchType = LaunchType.getLaunchType(getLaunchIntent(), mActivity);
			DataManager.getInstance().setLaunchType(mLaunchType);
			// The two messages posted next are queued in order, so APK deletion starts before
			// installer setup.
			putStartupTimingLog("起動タイプの取得");

			// 不要なapkファイルを削除
			mHandler.sendEmptyMessage(MSG_DELETE_APK);

			// インストール管理クラスの初期化
			mHandler.sendEmptyMessage(MSG_INIT_INSTALLER);
		}
	}

	/**
	 * MarketAuthを更新する
	 */
	private void updateMarketAuth() {
		// A false return from updateMarketAuth counts as already authorized and goes straight to
		// the BU status check without waiting for the listener. Otherwise the listener decides,
		// and an error continues as a non-logged-in user by counting this branch done.
		if(!mMarketAuthManager.updateMarketAuth(new MarketAuthManager.MarketAuthListener() {
			@Override
			public void onSuccess() {
				mIsAuthorized = true;
				mHandler.sendEmptyMessage(MSG_GET_BU_STATUS);

				putStartupTimingLog("MarketAuthの更新(ログインユーザとして継続)");
			}

			@Override
			public void onError(final LogicType logicType, final int errorCode, final LogicParameter response) {
				mIsAuthorized = false;
				// 非ログインユーザとして処理を継続
				mHandler.sendEmptyMessage(MSG_SYNC);

				putStartupTimingLog("MarketAuthの更新(非ログインユーザとして継続)");
			}
		}, mLogicManager)){
			mIsAuthorized = true;
			mHandler.sendEmptyMessage(MSG_GET_BU_STATUS);
		}
	}

	/**
	 * auスマートパス契約状態の確認 (認証済みの時だけ実行)
	 */
	private void getBuStatus() {
		// The listener posts MSG_SYNC for both null and non-null responses, which completes the
		// authentication branch of the parallel phase.
		BuContractStatusManager buContractStatusManager = new BuContractStatusManager(mLogicManager);
		buContractStatusManager.settingAlarmForLog(false);
		buContractStatusManager.setCallBackListener(new BuContractStatusCallBack() {
			@Override
			public void buContractStatusCallback(LogicParameter response) {
				// A null response sets BU status to 9 and leaves the display flags unchanged; with
				// status 9, both follow-up screens are skipped.
				if (null==response) {
					mBuStatus = 9;
					mHandler.sendEmptyMessage(MSG_SYNC);
					KLog.endProcess("auスマートパス契約状態確認", "非会員");
					return;
				}

				// 会員判定
				String buFlg = (String) response.get("bu_flg");
				// 9 is passed as the default here; any parsed value other than 1 keeps the screens
				// off.
				mBuStatus = KStringUtil.parseInt(buFlg, 9);

				// 重要なお知らせ画面表示有無
				String importantInfDispFlg = (String) response.get("important_inf_disp_flg");
				mImportantInfDispFlg = KStringUtil.parseInt(importantInfDispFlg, 9);

				// アプリ利用ログ許諾画面表示情報
				String appLogDispFlg = (String) response.get("KEY_APP_LOG_DISP_FLG");
				mAppLogDispFlg = KStringUtil.parseInt(appLogDispFlg, 9);

				mHandler.sendEmptyMessage(MSG_SYNC);

				KLog.endProcess("auスマートパス契約状態確認", null);
				putStartupTimingLog("会員状態の確認");
			}
		});

		// 会員判定
		boolean resultGetBuStatus = true;
		buContractStatusManager.requestContractStatus(resultGetBuStatus);

		KLog.beginProcess("auスマートパス契約状態確認", "会員");
	}


	/**
	 * お知らせ通知の処理(同期メッセージのみ送信する)
	 */
	private void startNotificationThread() {
		// Counts the notice branch done at once, so the parallel phase waits only on
		// authentication.
		mHandler.sendEmptyMessage(MSG_SYNC);
	}

	/**
	 * Replaces the stored notice IDs with the given list after removing the notice from the
	 * notification bar, so DiffNotificationInfo treats those notices as already seen next time.
	 */
	private void updateNoticeInfoList(List<NoticeInfo> list) {
		// 通知バーからマーケットお知らせ通知を削除し、マーケットお知らせIDリストを更新する
		CheckMarketNoticeReceiver.removeNotification(mActivity);
		KPreferenceUtil.deleteNoticeIdListByPreference(mActivity.getApplicationContext());
		KPreferenceUtil.saveNoticeIdListByPreference(mActivity.getApplicationContext(), list);
	}

	/**
	 * Runs updateNoticeInfoList on its own thread after the notice dialog is accepted.
	 */
	private class UpdateNoticeInfoThread implements Runnable {
		private List<NoticeInfo> mList;

		public UpdateNoticeInfoThread(List<NoticeInfo> list) {
			mList = list;
		}

		@Override
		public void run() {
			updateNoticeInfoList(mList);
		}
	}

	/**
	 * mOriginal is the full server list that gets stored; mDiff holds only the new notices the
	 * dialog shows.
	 */
	private static class NoticeInfoLists {
		final List<NoticeInfo> mOriginal;
		final List<NoticeInfo> mDiff;

		public NoticeInfoLists(List<NoticeInfo> original, List<NoticeInfo> diff) {
			mOriginal = original;
			mDiff = diff;
		}
	}

	/**
	 * 重要なお知らせ表示画面表示処理
	 */
	private void startImportantInfoThread() {
		KLog.beginProcess("表示判定", null);
		// The screen shows only when authorized, BU status is 1, the flag is not 1 and the launch
		// type allows it. For example, mImportantInfDispFlg 1 or mBuStatus 9 goes straight to
		// MSG_NEXT_SCREEN.
		if (mIsAuthorized && mBuStatus == 1) {
			// 重要なお知らせ画面向け情報の判定
			if (mImportantInfDispFlg == 1) {
				mHandler.sendEmptyMessage(MSG_NEXT_SCREEN);
				KLog.endProcess("表示判定", null);
				return;
			}

			// 起動タイプに応じて、重要なお知らせ画面を表示するか判定する
			if (mLaunchType.isDisplayDialogForImportantInfo() == false) {
				mHandler.sendEmptyMessage(MSG_NEXT_SCREEN);
				KLog.endProcess("表示判定", null);
				return;
			}
		} else {
			mHandler.sendEmptyMessage(MSG_NEXT_SCREEN);
			KLog.endProcess("表示判定", null);
			return;
		}

		KLog.endProcess("表示判定", null);

		KLog.beginProcess("重要なお知らせ画面", null);
		String reasonableImportantInfoRedirectUrl = DataManager.getInstance().getReasonableImportantInfoRedirectUrl();

		// 重要なお知らせ画面表示を表示する
		if (mActivity instanceof ActivityMain) {
			DialogCallback dialogCallback = new DialogCallback() {
				@Override
				public void dialogEvent(DIALOG_URGE buttonId, DialogParameter param) {
					KLog.endProcess("重要なお知らせ画面", null);
					mHandler.sendEmptyMessage(MSG_NEXT_SCREEN);
				}
			};
			((ActivityMain) mActivity).showImportantInfoDialog(dialogCallback);
		} else {
			DialogImportantInfo dialogImportantInfo = new DialogImportantInfo(mActivity, reasonableImportantInfoRedirectUrl);
			Dialog.Callback callback = new Dialog.Callback() {
				@Override
				public void onCloseDialog(int which, Map<String, Object> res) {
					KLog.endProcess("重要なお知らせ画面", null);
					mHandler.sendEmptyMessage(MSG_NEXT_SCREEN);
				}
			};
			dialogImportantInfo.show(callback);
		}

		// 表示を行ったことをサーバーへ通知する
		KLog.beginProcess("重要なお知らせ画面", null);

		// The server is notified right after the dialog is shown, without waiting for it to close.
		requestPostImportantInfDisp();
	}

	/**
	 * 重要なお知らせ画面表示有無更新
	 */
	private void requestPostImportantInfDisp() {
		// Silent request with no callback here, so its outcome does not feed back into the startup
		// chain.
		LogicParameter logicParam = new LogicParameter();
		logicParam.isSilentMode = true;
		mLogicManager.setQueue(LogicType.POST_IMPORTANT_INF_DISP, null, logicParam);
		mLogicManager.startQueue();
	}

	/**
	 * アプリ利用ログ許諾画面表示処理
	 */
	private void startAppLogThread(){
		KLog.beginProcess("許諾判定", null);

		// Same gate as the important-info screen but on mAppLogDispFlg; every path, shown or
		// skipped, goes on to MSG_IMPORTANT_INFO.
		if ((mIsAuthorized && mBuStatus == 1)) {
			// アプリ利用ログ許諾画面向け情報の判定
			if (mAppLogDispFlg == 1) {
				mHandler.sendEmptyMessage(MSG_IMPORTANT_INFO);
				KLog.endProcess("許諾判定", null);
				return;
			}

			// 起動タイプに応じて、許諾画面を表示するか判定する
			if (mLaunchType.isDisplayDialogForAppLog() == false) {
				mHandler.sendEmptyMessage(MSG_IMPORTANT_INFO);
				KLog.endProcess("許諾判定", null);
				return;
			}
		} else {
			mHandler.sendEmptyMessage(MSG_IMPORTANT_INFO);
			KLog.endProcess("許諾判定", null);
			return;
		}

		KLog.endProcess("許諾判定", null);

		KLog.beginProcess("アプリ利用ログ許諾画面", null);
		AppLogNotificationManager appLogMgr = new AppLogNotificationManager(mActivity, mDialogManager, mLogicManager, mMarketAuthManager);

		appLogMgr.setCallBackListener(new AppLogNotificationCallBack() {
			@Override
			public void appLogNotificationCallback(int appLog, LogicParameter response) {
				KLog.endProcess("アプリ利用ログ許諾画面", null);

				// 次画面へ移動
				mHandler.sendEmptyMessage(MSG_IMPORTANT_INFO);
			}
		});

		// The listener above moves on to MSG_IMPORTANT_INFO once the app-log flow reports back.
		appLogMgr.requestAppLogUsage();
	}

	/**
	 * アラーム設定
	 */
	private void setAlarms() {
		// Only reached after the version check, so mCheckVersionResponse has been set by the time
		// it is passed here.
		Intent intent = SetAlarmService.createIntent(mActivity, mCheckVersionResponse);
		mActivity.startService(intent);
	}

	private void showDialogNoticeInfo(final NoticeInfoLists lists) {
		Dialog.Callback callback = new Dialog.Callback() {
			@Override
			public void onCloseDialog(int which, Map<String, Object> res) {
				// Button 0 stores the full server list on a background thread and counts the
				// notice branch done; any other button ends startup.
				if (which == 0) {
					new Thread(new UpdateNoticeInfoThread(lists.mOriginal)).start();
					mHandler.sendEmptyMessage(MSG_SYNC);
				} else {
					finish(Activity.RESULT_CANCELED, null);
				}
			}
		};

		DialogNoticeInfo dialog = new DialogNoticeInfo(mActivity, lists.mDiff);
		dialog.show(callback);
	}

	/**
	 * データセーバ有効注意ダイアログ
	 */
	private void showDialogDataSaverEnable() {
		DataManager.getInstance().setStartupSetting(false);
		new DialogDataSaverEnable(mActivity).show(mDataSaverCallback);
	}

	/**
	 * 次画面へ遷移する
	 */
	private void nextScreen() {
		// The only place that finishes with RESULT_OK and passes the launch type.
		finish(Activity.RESULT_OK, mLaunchType);
	}

	private Intent getLaunchIntent() {
		Intent intent = mActivity.getIntent();
		// A launch Intent nested under KEY_LAUNCH_INTENT takes precedence; otherwise the
		// Activity's own Intent is used.
		Intent launchIntent = intent.getParcelableExtra(KEY_LAUNCH_INTENT);
		return launchIntent != null ? launchIntent : intent;
	}

	/**
	 * スタートアップ処理完了
	 */
	private void finish(int resultCode, LaunchType launchType) {
		// Every non-OK result clears the startup flag; if no callback is set, the result is
		// dropped.
		if(resultCode != Activity.RESULT_OK) {
			DataManager.getInstance().setStartupSetting(false);
		}

		if (mCallback != null) {
			Intent data = new Intent();
			data.putExtra(KEY_LAUNCH_TYPE, launchType);
			data.putExtra(KEY_IS_AUTHORIZED, mIsAuthorized);
			data.putExtra(KEY_BU_FLG, mBuStatus);
			mCallback.onResult(resultCode, data);
		}
	}

	/**
	 * Runs each step on mHandler's thread; a repeated MSG_START is the only case that returns
	 * false.
	 */
	private Handler.Callback mHandlerCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
	    	switch (msg.what) {
			case MSG_START: {
				KLog.d(TAG, "MSG_START");

				// Ignores MSG_START while the previous CheckDevice thread is still running.
				if (aliveThread(mSetupThread)) {
					return false;
				}

				mSetupThread = new Thread(new CheckDevice());

				mSetupThread.start();
				break;
			}
			case MSG_IN_AUTO_UPDATE: {
				KLog.d(TAG, "MSG_IN_AUTO_UPDATE");
				showDialogInAutoUpdate();
				break;
			}
			case MSG_IN_UPDATE: {
				KLog.d(TAG, "MSG_IN_UPDATE");
				showUpdateActivity(null, null, null);
				break;
			}
			case MSG_DISABLE_INSTALLER: {
				KLog.d(TAG, "MSG_DISABLE_INSTALLER");
				showDialogDisableInstaller();
				break;
			}
			case MSG_DISABLE_AST: {
				KLog.d(TAG, "MSG_DISABLE_AST");
				showDialogDisableAst();
				break;
			}
			case MSG_INIT_INSTALLER: {
				putStartupTimingLog("インストール管理クラスの初期化 呼び出し");
				KLog.d(TAG, "MSG_INIT_INSTALLER");

				initInstaller();

				putStartupTimingLog("インストール管理クラスの初期化 終了");

				break;
			}
			case MSG_OLD_AST_ERROR: {
				KLog.d(TAG, "MSG_OLD_AST_ERROR");
				// MSG_OLD_AST_ERROR carries the CriticalException in msg.obj; without one it only
				// cancels.
				if (msg.obj instanceof Throwable) {
					Throwable th = (Throwable)msg.obj;
					showSystemError(th);
				} else {
					finish(Activity.RESULT_CANCELED, null);
				}
				break;
			}
			case MSG_DELETE_APK: {
				putStartupTimingLog("不要なapkファイルの削除呼び出し");
				KLog.d(TAG, "MSG_DELETE_APK");
				new DeleteApkTask(mActivity.getApplicationContext()).execute();
				putStartupTimingLog("不要なapkファイルの削除　終了");
				break;
			}
			case MSG_CHECK_VERSION: {
				KLog.d(TAG, "MSG_CHECK_VERSION");
				// CheckDevice posted its last message before this point, so the thread reference
				// is dropped.
				mSetupThread = null;
				requestCheckVersion();
				break;
			}
			case MSG_PARALLEL_START: {
				putStartupTimingLog("並列処理　呼び出し");
				KLog.d(TAG, "MSG_PARALLEL_START");
				// Two branches must report: authentication and notices. Example: the notice branch
				// posts at once (the count goes to 1), and the authentication branch's MSG_SYNC
				// then brings it to 0 and runs the completion step.
				mSyncCount = 2;
				// 認証確認
				startAuthThread();
				// お知らせ通知の処理
				startNotificationThread();
				break;
			}
			case MSG_SHOW_NOTIFICATION: {
				KLog.d(TAG, "MSG_SHOW_NOTIFICATION");
				// お知らせ通知
				if (msg.obj instanceof NoticeInfoLists) {
					NoticeInfoLists lists = (NoticeInfoLists)msg.obj;
					showDialogNoticeInfo(lists);
				} else {
					// お知らせ通知の処理が終わった
					mHandler.sendEmptyMessage(MSG_SYNC);
				}
				break;
			}
			case MSG_SYNC: {
				KLog.d(TAG, "MSG_SYNC");
				// 処理完了待ち
				mSyncCount--;
				// The completion step runs only on the message that brings the count to exactly 0.
				if (mSyncCount == 0) {
					putStartupTimingLog("並列処理終了");
					// アプリ保持データ取得(auID単位)
					if (!mSkipLoadIndividualData) {
						SaveData.getInstance().loadIndividualData(mActivity.getApplicationContext());
						putStartupTimingLog("アプリ保持データ取得(auID単位)");
					}
					// フラグを解除
					mSkipLoadIndividualData = false;
					// KSLファイルを書き込む
					updateKslFile();
					putStartupTimingLog("KSL一括書き込み");
					// 起動中フラグ解除
					DataManager.getInstance().setStartupSetting(false);
					KLog.endSimpleSubstanceTimingLogger(mParallelTimingLogger);
					mParallelTimingLogger = null;

					// NORMAL launches already reported OK, so only alarms are set; other launches
					// go through the app-log and important-info screens first.
					if (mBrowserStartUp == false) {
						mHandler.sendEmptyMessage(MSG_APP_LOG);
					} else {
						mHandler.sendEmptyMessage(MSG_SET_ALARMS);
					}
				}
				break;
			}
			case MSG_UPDATE_MARKET_AUTH: {
				putStartupTimingLog("MarketAuthの更新　呼び出し");
				KLog.d(TAG, "MSG_UPDATE_MARKET_AUTH");
				// MarketAuthの更新
				updateMarketAuth();
				break;
			}
			case MSG_GET_BU_STATUS: {
				putStartupTimingLog("会員状態の確認　呼び出し");
				KLog.d(TAG, "MSG_GET_BU_STATUS");
				// BU契約状態の確認
				getBuStatus();
				break;
			}
			case MSG_BROWSER_STARTUP: {
				KLog.d(TAG, "MSG_BROWSER_STARTUP");
				browserStartUp();
				break;
			}
			case MSG_SET_ALARMS: {
				KLog.d(TAG, "MSG_SET_ALARMS");
				setAlarms();
				break;
			}
			case MSG_CHECK_ENABLED: {
				putStartupTimingLog("aST無効化確認 呼び出し");
				KLog.d(TAG, "MSG_CHECK_ENABLED");
				checkFunctionEnabled();
				break;
			}
			// アプリ利用ログ利用許諾画面表示処理
			case MSG_APP_LOG: {
				putStartupTimingLog("アプリ利用ログ許諾画面表示　呼び出し");
				KLog.d(TAG, "MSG_APP_LOG");
				startAppLogThread();
				putStartupTimingLog("アプリ利用ログ許諾画面表示");
				break;
			}
			// 重要なお知らせ画面表示
			case MSG_IMPORTANT_INFO: {
				putStartupTimingLog("重要なお知らせ画面表示　呼び出し");
				KLog.d(TAG, "MSG_IMPORTANT_INFO");
				startImportantInfoThread();
				putStartupTimingLog("重要なお知らせ画面表示");
				break;
			}
			case MSG_NEXT_SCREEN: {
				putStartupTimingLog("画面遷移　呼び出し");
				KLog.d(TAG, "MSG_NEXT_SCREEN");

				// アラーム設定
				setAlarms();

				nextScreen();
				break;
			}
			case MSG_DATA_SAVER_ENABLE: {
				putStartupTimingLog("データセーバ有効警告画面表示");
				KLog.d(TAG, "MSG_DATA_SAVER_ENABLE");
				showDialogDataSaverEnable();
				break;
			}
			}   // switch

			return true;
		}
	};

	/**
	 * スレッドが生存しているかを取得する
	 *
	 * @param t 対象のスレッド
	 * @return 生存している場合、<code>true</code>
	 */
	private boolean aliveThread(Thread t) {
		// A thread that was never created counts as not alive.
		if (t == null) {
			return false;
		}
		return t.isAlive();
	}

	/**
	 * 認証確認処理
	 */
	private void startAuthThread() {
		KLog.beginProcess("認証処理", null);

		AuthChecker auth = new AuthChecker();
		auth.isAuthorized(
				mActivity,
				mMarketAuthManager,
				new AuthChecker.AuthCallback() {
					@Override
					public void onCheck(boolean isAuthorized) {
						putStartupTimingLog("認証確認");

						KLog.endProcess("認証処理", null);
						KLog.d(TAG, "AuthChecker#onCheck()");

						// Authorized users go on to the MarketAuth update and BU status, which
						// post MSG_SYNC later. Otherwise per-user data loading is skipped and the
						// branch is counted done now.
						if (isAuthorized) {
							mHandler.sendEmptyMessage(MSG_UPDATE_MARKET_AUTH);
						} else {
							// 未認証の場合は契約状態確認と値の更新をしない
							mSkipLoadIndividualData = true;
							mHandler.sendEmptyMessage(MSG_SYNC);
						}
					}
		});
	}

	/**
	 * アップデートダイアログを表示する
	 */
	private void showDialogUpdate(final boolean mustUpdate, final String version) {
		DialogUpdate dialog = new DialogUpdate(mActivity, mustUpdate, version);

		dialog.show(new Dialog.Callback() {
			@Override
			public void onCloseDialog(int which, Map<String, Object> result) {
				// Button 0 opens the self-update screen with the stored URL, version and date.
				// Button 1 saves the skip, so the optional dialog stays hidden until reset in
				// checkVersion, and then continues. Any other value cancels startup.
				switch (which) {
				case 0:
					String version = (String)mCheckVersionResponse.get("KEY_VERSIONUP_VERSION");
					String url = (String)mCheckVersionResponse.get("KEY_VERSIONUP_URL");
					String dt = (String)mCheckVersionResponse.get("KEY_VERSIONUP_DT");
					showUpdateActivity(url, version, dt);
					break;

				case 1:
					SaveData saveData = SaveData.getInstance();
					saveData.showUpdateDialog = false;

					try {
						SaveData.getInstance().saveShowUpdateDialog(mActivity.getApplicationContext());
					} catch (Resources.NotFoundException e) {
						e.printStackTrace();
					}
					mHandler.sendEmptyMessage(MSG_BROWSER_STARTUP);
					break;

				default:
					finish(Activity.RESULT_CANCELED, null);
				}
			}
		});
	}

	/**
	 * Shared by the disable and auto-update error dialogs: any close ends startup with
	 * RESULT_CANCELED.
	 */
	private Dialog.Callback mFinishActivityCallback = new Dialog.Callback() {
		@Override
		public void onCloseDialog(int which, Map<String, Object> result) {
			finish(Activity.RESULT_CANCELED, null);
		}
	};

	/**
	 * Runs on its own thread, started by NoticeListCallback, and reports only through mHandler
	 * messages.
	 */
	class DiffNotificationInfo implements Runnable{

		private List<NoticeInfo> mList;
		DiffNotificationInfo(List<NoticeInfo> list) {
			mList = list;
		}

		@Override
		public void run() {
			// Works on a copy so mList stays the full server list for storing later.
			List<NoticeInfo> serverNoticeIdList = new ArrayList<NoticeInfo>(mList);
			// 全お知らせ情報IDが0個の場合は機器内IDリストも削除して次の処理へ
			if(serverNoticeIdList.size() == 0){
				CheckMarketNoticeReceiver.removeNotification(mActivity.getApplicationContext());
				KPreferenceUtil.deleteNoticeIdListByPreference(mActivity.getApplicationContext());
				mHandler.sendEmptyMessage(MSG_SYNC);
				return;
			}

			// 機器内に保持している全お知らせ情報IDリストを取出す
			List<NoticeInfo> deviceNoticeIdList = KPreferenceUtil.getNoticeIdListByPreference(mActivity.getApplicationContext());
			// 機器内に保持しているお知らせ情報IDが0個の場合は全お知らせ情報を表示する
			if(deviceNoticeIdList == null || deviceNoticeIdList.size() == 0){
				mHandler.sendMessage(mHandler.obtainMessage(MSG_SHOW_NOTIFICATION, new NoticeInfoLists(mList, serverNoticeIdList)));
				return;
			}

			// Drops IDs already stored, matched by NoticeInfo's equals. Example: server A, B, C
			// and stored A, B leave C, which is shown.
			serverNoticeIdList.removeAll(deviceNoticeIdList);

			// 差分があった場合ダイアログ表示
			if(serverNoticeIdList.size() > 0){
				mHandler.sendMessage(mHandler.obtainMessage(MSG_SHOW_NOTIFICATION, new NoticeInfoLists(mList, serverNoticeIdList)));
			}else {
				mHandler.sendEmptyMessage(MSG_SYNC);
			}
		}
	}

	/**
	 * 起動画面を表示させる
	 */
	public void startActivityServiceApp() {
		// Starts ActivityServicesAppFromStartup from the managed Activity, outside the message
		// chain.
		final Intent intent = new Intent(mActivity, ActivityServicesAppFromStartup.class);
		mActivity.startActivity(intent);
	}

	/**
	 * データセーバのダイアログ用コールバック
	 */
	private Dialog.Callback mDataSaverCallback = new Dialog.Callback() {
		@Override
		public void onCloseDialog(int which, Map<String, Object> res) {
			// Both buttons end startup with RESULT_CANCELED, and button 1 then launches the data
			// usage Activity; other values do nothing.
			switch (which) {
				case 1: {
					finish(Activity.RESULT_CANCELED, null);
					DataSaverUtil.launchDataUsageActivity(mActivity);
				}
					break;

				case 0:
					finish(Activity.RESULT_CANCELED, null);
					break;
			}
		}
	};

	/**
	 * 計測用にタイミングログを出力する
	 */
	private void putStartupTimingLog(String tag) {
		KLog.putStartupTimingLog(tag);
		// While the parallel logger exists, each mark is also added to it.
		if (mParallelTimingLogger != null) {
			KLog.putSimpleSubstanceTimingLogger(mParallelTimingLogger, tag);
		}
	}


    /**
     * KSLファイルをKslDataの情報で書き換える
     */
    private void updateKslFile() {
        KLog.beginProcess(TAG, "アプリ起動　KSLファイル書き込み");
        // Writes back to the same file that start() loaded, once the parallel phase is complete.
        File file = new File(String.format("/data/data/%s/market.ksf",mActivity.getPackageName()));
        KslData.saveStartupKslData(mActivity.getApplicationContext(), file);
        KLog.endProcess(TAG, "アプリ起動　KSLファイル書き込み");
    }


}
