package com.lanretix.market.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TimingLogger;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.lanretix.market.DeviceInfoWrapper;
import com.lanretix.market.R;
import com.lanretix.market.activity.smartpass.ActivityDetail372;
import com.lanretix.market.activity.smartpass.ActivityMyDownloads372;
import com.lanretix.market.activity.smartpass.ActivityMyDownloadsTablet372;
import com.lanretix.market.activity.smartpass.ActivityPreference372;
import com.lanretix.market.auth.AuOneTokenAccessWrapper;
import com.lanretix.market.data.ApplicationInfo;
import com.lanretix.market.data.DataAccessor;
import com.lanretix.market.data.DataManager;
import com.lanretix.market.data.NoticeInfo;
import com.lanretix.market.data.SaveData;
import com.lanretix.market.data.UnsubscribeData;
import com.lanretix.market.database.AppLogDao;
import com.lanretix.market.device.MarketAuthManager;
import com.lanretix.market.device.ProtectedDataManager;
import com.lanretix.market.dialog.DialogALMLManager;
import com.lanretix.market.dialog.DialogAtatchApp;
import com.lanretix.market.dialog.DialogBase;
import com.lanretix.market.dialog.DialogCallback;
import com.lanretix.market.dialog.DialogCompletedMessage;
import com.lanretix.market.dialog.DialogConsentList;
import com.lanretix.market.dialog.DialogManager;
import com.lanretix.market.dialog.DialogManagerBase;
import com.lanretix.market.dialog.DialogParameter;
import com.lanretix.market.dialog.DialogType;
import com.lanretix.market.dialog.DialogUnsubscription;
import com.lanretix.market.dialog.DialogWebBase;
import com.lanretix.market.dialog.DialogYesOnlyMessage;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.CriticalException;
import com.lanretix.market.exception.TelegramException;
import com.lanretix.market.log.LogUtils;
import com.lanretix.market.logic.LogicCallback;
import com.lanretix.market.logic.LogicManager;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.logic.LogicType;
import com.lanretix.market.logic.telegram.TelegramEndSecPwConfirm;
import com.lanretix.market.service.ApkInstallManager;
import com.lanretix.market.service.CheckLifeLogNotificationReceiver;
import com.lanretix.market.service.CheckMarketNoticeReceiver;
import com.lanretix.market.service.DownloadHelper;
import com.lanretix.market.service.InstanceKeeper;
import com.lanretix.market.service.UninstallationService;
import com.lanretix.market.service.UnsubscribeHandler;
import com.lanretix.market.startup.LaunchType;
import com.lanretix.market.startup.StartupConfigurationManager;
import com.lanretix.market.ui.AppLogNotificationCallBack;
import com.lanretix.market.ui.AppLogNotificationManager;
import com.lanretix.market.ui.BuContractStatusCallBack;
import com.lanretix.market.ui.BuContractStatusManager;
import com.lanretix.market.ui.BuRegistrationCallBack;
import com.lanretix.market.ui.BuRegistrationManager;
import com.lanretix.market.ui.ControlClickRadioButton;
import com.lanretix.market.ui.CustomRadioButton;
import com.lanretix.market.ui.MultiPayManager;
import com.lanretix.market.ui.OnSortSelectListener;
import com.lanretix.market.ui.PasswordAuthView;
import com.lanretix.market.ui.PasswordAuthViewManager;
import com.lanretix.market.ui.SearchListManager;
import com.lanretix.market.ui.TwoStepCertificationManager;
import com.lanretix.market.ui.UnsubscribeListAdapter;
import com.lanretix.market.util.AuthChecker;
import com.lanretix.market.util.Constants;
import com.lanretix.market.util.DownloadUtil;
import com.lanretix.market.util.KCheckUtil;
import com.lanretix.market.util.KFileUtil;
import com.lanretix.market.util.KLayoutUtil;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.KPackageManager;
import com.lanretix.market.util.KPreferenceUtil;
import com.lanretix.market.util.KStaticInfo;
import com.lanretix.market.util.KStringUtil;
import com.lanretix.market.util.KWebUtil;
import com.lanretix.market.util.SelfPermissionChecker;
import com.lanretix.market.xml.XResult;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * マーケットのメインアクティビティ<br>
 * 起動処理を行い、外部連携の内容に応じて各画面へ振り分ける。
 */
public class ActivityMain extends FragmentActivity implements
		View.OnClickListener {

	/** 起動処理の進捗状態 */
	private class StatusManager {
		/**
		 * Set by InitializeLogicCallback when the GET_AUONEID task ends or is cancelled; while
		 * false, doNext queues that task and returns, so every later startup stage waits on it.
		 */
		public boolean isFinishGetAuoneId = false;
		/**
		 * Marks the notice stage done: set when no unseen notice remains, when the notice request
		 * is cancelled, or when the user confirms the notice dialog; while false, doNext requests
		 * APP_NOTIFICATION_INFO again.
		 */
		public boolean isMarketAppInfo = false;
		/**
		 * With isNeedUpdate, decides the update branch of doNext: only while isNeedUpdate is true
		 * and this is false does doNext check the download directory and open the self-update
		 * screen instead of continuing.
		 */
		public boolean isFinishUpdate = false;
		/**
		 * Also gates the last stage of doNext: the device info load and the market auth update run
		 * only while this is false.
		 */
		public boolean isNeedUpdate = false;
		/**
		 * Lets doNext start the asynchronous authorization check only once; the check's callback
		 * calls doNext again, and this flag makes that second pass go on to the later stages
		 * whatever the check returned.
		 */
		public boolean isLoadAuth = false;
	}

	/**
	 * 通知アプリからのIntent対応
	 */
	public static final String ACTION_NOTICE_INFO = "com.lanretix.market.ACTION_NOTICE_INFO";

	/**「マーケット起動中」判断用 共有プリファレンスキー*/
	public static final String APPLICATION_STARTING = "APPLICATION_STARTING";

	/**
	 * 自動更新タグ
	 */
	public static final String AUTO_UPDATE_TAG = "AUTO_UPDATE_TAG";

	/** onSaveInstanceState()にて保持するタブIDのキー */
	private static final String BUNDLE_KEY_FOR_CURRENT_TAB_ID = "CURRENT_ID";

	/** onSaveInstanceState()にて保持する初期化処理の状態のキー */
	private static final String BUNDLE_KEY_FOR_STATE_INITIALIZE = "DONE_INITIALIZE";

	/** 画面遷移フラグ 「アプリ設定画面」 */
	private static final String CHANGE_PAGE_PREFERENCE = "1";

	/** 画面遷移フラグ 「au スマートパス非対応アプリ一覧画面」 */
	private static final String CHANGE_PAGE_NON_APASS_APP_LIST = "2";

	/** 画面遷移フラグ 「マイアプリ画面」 */
	private static final String CHANGE_PAGE_MY_APP_LIST = "3";

	/** ソートヒント表示済み */
	private static final int CHECKED_SORT_HINT = 1;

	/** アタッチアプリのpackage名 */
	private static final String DATA_ATATCH_APPLICATION_PKG = "com.lanretix.android.auoneidsetting";

	/** アタッチアプリのclass名 */
	private static final String DATA_ATATCH_APPLICATION_CLS = "com.lanretix.android.auoneidsetting.AuoneidSetting";

	/** Uriからのマーケット起動判断 CPアプリ起動 */
	private static final String HOST_APP_VIEW = "app_view";

	/** Uriからのマーケット起動判断 詳細画面 */
	private static final String HOST_DETAIL = "details";

	/** Uriからのマーケット起動判断 ダウンロード */
	private static final String HOST_DOWNLOAD = "download";

	/** Uriからのマーケット起動判断 利用ログ設定 */
	private static final String HOST_LOG_SETTING = "log_setting";

	/** Uriからのマーケット起動判断 アプリ設定 */
	private static final String HOST_MKTAPP_SETTING = "mktapp_setting";

	/** Uriからのマーケット起動判断 マイアプリ */
	private static final String HOST_MYAPPLI = "myappli";

	/** Uriからのマーケット起動判断 マイアプリ一覧 */
	private static final String HOST_MYAPPS_LIST = "myapps_list";

	/** Uriからのマーケット起動判断 au スマートパス非対応アプリ一覧 */
	private static final String HOST_NON_APASS_APP_LIST = "non_aPass_app_list";

	/** Uriからのマーケット起動判断 パックアプリ一覧 */
	private static final String HOST_PACKLIST = "packlist";

	/** Uriからのマーケット起動判断 月額サービス連携 */
	private static final String HOST_SERVICES = "services_app_lnk";

	/** Uriからのマーケット起動判断 退会 */
	private static final String HOST_UNSUBSCRIBE = "unsubscribe_aPass_member";

	/**
	 * Id for the framework-managed sort dialog; showDialog with it leads to onCreateDialog on
	 * first use and to onPrepareDialog on every showing.
	 */
	private static final int ID_SORT_DIALOG = 1;

	/** CPアプリ起動時のオプション最大数 */
	private static final int OPTION_MAX = 5;

	/** アプリケーション情報のデータキー */
	private static final String PARAM_APPLICATION_INFO = "appInfo";

	/** 半角文字チェック用パターン */
	private static final String PATTERN_HALF_CHAR = "^[ -~｡-ﾟ]+";

	/** 共有プリファレンスキー */
	private static final String PREFERENCE_KEY_SORT_HINT = "PREFERENCE_KEY_SORT_HINT";

	/** マーケットお知らせ */
	private static final int REQUEST_CODE_NOTICEINFO_ACTIVITY = 1000;

	/** セキュリティパスワード画面 */
	private static final int REQUEST_CODE_SECURITY_PW_WEB_ACTIVITY = 1001;

	/** パーミッションチェックの結果 */
	private static final int REQUEST_CODE_PERMISSION_CHECK = 1002;

	/** パーミッションエラーダイアログ表示 */
	private static final int REQUEST_CODE_PERMISSION_SHOW_ERROR = 1003;

	/** 選択中のタブID */
	private int currentId;

	/** マイアプリタブボタン */
	private CustomRadioButton customRadioButton;

	private boolean startedDirect = false;

	/** 戻るキー押下判定フラグ */
	private boolean keyBacked = false;

	/**
	 * 戻るキー制御フラグ
	 */
	private boolean mBackKeyLimit = false;

	/**
	 * 初期化処理完了フラグ
	 */
	public boolean doneInitialize = false;

	/** 選択されているタブボタン */
	private ControlClickRadioButton currentButton = null;

	/**
	 * タブボタンリスト
	 */
	private ArrayList<ControlClickRadioButton> tabButtons = new ArrayList<ControlClickRadioButton>();

	/** 非同期通信の制御クラス */
	private LogicManager logicManager = new LogicManager();

	/** 非同期通信のコールバック */
	private InitializeLogicCallback logicCallback = new InitializeLogicCallback();

	/** ダイアログのコールバック */
	private InitializeDialogCallback dialogCallback = new InitializeDialogCallback();

	private Bundle savedInstanceState2initiailize = null;

	/** APK ダウンロード・インストール機能の状態を管理するマネージャ */
	private ApkInstallManager installManager = null;

	/** 自己バージョンアップ用 */
	private String version = null;

	/** 自己バージョンアップ用 */
	private String url = null;

	/** お知らせ確認間隔 */
	private long addNoticeCheckIntervalMilliSec = 43200000L; // 12時間

	/** 自己バージョンアップ用 */
	private String dt = null;

	protected boolean isRetryMarketAuthError = false;

	/** お知らせ情報リスト（ダイアログ表示用） */
	private List<NoticeInfo> noticeInfoList = null;

	/** APP_NOTIFICATION_INFOで取得したお知らせ情報リスト */
	private List<NoticeInfo> noticeInfoNewList = null;

	/**
	 * Becomes true once keeper is unbound and installManager cleared, either in onPause when
	 * finishing or in onDestroy, so onDestroy does not release them a second time.
	 */
	private boolean aimCleanFlag = false;

	/** インスタンス保持クラス */
	private final InstanceKeeper keeper = new InstanceKeeper();

	/**
	 * One instance passed to every AuthChecker and AppLogNotificationManager here; init
	 * initializes it, and onDestroy destroys it and sets it to null.
	 */
	private MarketAuthManager marketAuthManager = new MarketAuthManager();

	private String importantUrl = null;

	private String importantUrlForAd = null;

	/** ステータス管理 */
	private StatusManager statusManager = new StatusManager();

	/** 端末情報の取得 */
	protected DeviceInfoWrapper deviceInfoWrapper = null;

	/**
	 * Guards most finish() calls in the callbacks: the activity closes itself only while this is
	 * false. init resets it to false, and cooperationFromExternal passes it to the top screen as
	 * BOOT_INTENT.
	 */
	private boolean isBootActivityByIntent = false;

	/** 検索リスト管理クラス */
	private SearchListManager mSearchListManager = null;

	String searchBarResultText = null;

	/** セキュリティパスワード終了コード */
	private String mEndSecPwCode = null;

	/** 起動処理完了判断用 */
	private boolean mIsLaunched = false;

	/** 選択中のソート項目インデックス */
	private int sortDlgItemsResult = 0;

	/** 選択前ソート項目インデックス */
	private int sortDlgItemOld = 0;

	/** ソートダイアログの項目選択の判断フラグ */
	private boolean isAppListSortItemSelected = false;

	/**
	 * Last value given to setActionHeaderVisibility; setMainView reapplies it after the layout is
	 * rebuilt, except while the two-step certification screen is visible.
	 */
	private int mActionHeaderVisibility = View.GONE;
	private int mLogoVisibility = View.GONE;
	private int mTitleVisibility = View.GONE;
	private int mSortVisibility = View.GONE;
	private int mSearchVisibility = View.GONE;
	private String mHeaderTitle = "";

	private boolean mShowDisableAstDialog = false;

	/**
	 * Whether the monthly service screen was reached from a dialog; sent to ActivityServicesApp as
	 * KEY_FROM_LINK_DIALOG, and when that screen returns the extra as true, onActivityResult
	 * reopens the important info dialog instead of finishing.
	 */
	private boolean mServiceAppLinkFromDialog = false;

	/**
	 * Kept so onKeyDown can offer key events to the registration dialogs first; replaced whenever
	 * a registration or unsubscription flow builds a new manager, and reset to null in init.
	 */
	private BuRegistrationManager mBuRegistrationManager = null;

	/**
	 * Performs the unsubscription with appDataInfoList once the cancel-account check allows it or
	 * the security password step ends successfully.
	 */
	private UnsubscribeHandler mUnsubscribeHandler = null;

	/** ダイアログ　コールバック用 */
	private DialogCallback mTmpDialogCallback = null;

	/**
	 * Holds the tab_id query parameter of the last my-apps link, or null when that link had none;
	 * pushMyAppliPage forwards it only when it is not null.
	 */
	private String myapp_tab_id = null;

	/** アプリ設定ダイアログコールバック */
	private DialogCallback mPreferenceCallback = null;

	/** 計測用 */
	private TimingLogger mTimingLogger = null;

	/**
	 * Cache for isDownloadIntent; null means the current intent has not been examined yet.
	 * onNewIntent clears it so that a new intent is examined afresh.
	 */
	private Boolean mIsDownloadIntent = null;

	/**
	 * Progress dialog shown instead of the splash while a download link is handled; dismissed
	 * right before the top screen is opened for the download.
	 */
	private AlertDialog mAlertDialog = null;

	/**
	 * Set from the unsubscribe link's type parameter, true only for "1". It is compared with
	 * DataManager's premium flag to detect a mismatch, passed to the unsubscribe and
	 * already-unsubscribed dialogs, and selects the service name in the unsubscription dialog.
	 */
	private boolean isUnscribePremium = false;

	/**
	 * Full list from the DELETE_BU_APP_LIST result, kept between the unsubscription dialog and the
	 * later cancel-account or security password steps, which hand it to
	 * UnsubscribeHandler.doUnsubscribe.
	 */
	private List<ApplicationInfo> appDataInfoList = null;

	private SelfPermissionChecker mPermissionChecker = null;

	/**
	 * When true, onResume schedules a check 200 ms later and closes the activity if no dialog is
	 * on screen at that point.
	 */
	public boolean isAstCoreShowed = false;

	/**
	 * ランチャーアイコンから起動されたか
	 */
	public boolean iconTapFlag = false;

	/**
	 * a-PASS会員ステータス取得後の処理
	 */
	BuContractStatusCallBack buContractStatusCallBack = new BuContractStatusCallBack() {

		@Override
		public void buContractStatusCallback(LogicParameter logicParam) {

			// Runs after the status request started in nextScene; it reads the membership, consent
			// and display flags from DataManager, not from logicParam.
			DataManager dataManagerInstance = DataManager.getInstance();

			// a-PASS退会ユーザの場合
			if ("99".equals(dataManagerInstance.getBuFlag())) {
				// A membership flag of "99" starts UninstallationService, and the flow then
				// continues with the checks below.
				checkUninstall();
			}

			// flg stays true unless the log consent screen is opened, in which case
			// mDispAppLogCallback decides whether nextProcessForAppLogDisp runs. Example:
			// membership flag "1" and display flag "9" from a launcher tap call showDispAppLog and
			// skip the direct call below.
			boolean flg = true;
			// 取得したa-PASS情報の「利用ログ同意要否フラグ」が「9」の場合
			if ("1".equals(dataManagerInstance.getBuFlag())
					&& "9".equals(dataManagerInstance.getAppLogDispFlg())) {
				// 外部連携のみ処理を加える
				if (isCooperationFromExternal(getIntent())) {
					// 利用ログ再設定画面を出す範囲の判定
					if (isNeedDispAppLog(ActivityMain.this.getIntent())) {
						// 利用ログ利用許諾(再許諾)画面表示処理呼び出し
						showDispAppLog();
						flg = false;
					}
				} else {
					// 利用ログ利用許諾(再許諾)画面表示処理呼び出し
					showDispAppLog();
					flg = false;
				}
			}

			if (flg) {
				nextProcessForAppLogDisp();
			}
		}
	};

	/**
	 * 利用ログ利用許諾(再許諾)のコールバック
	 */
	private AppLogNotificationCallBack mDispAppLogCallback = new AppLogNotificationCallBack() {

		@Override
		public void appLogNotificationCallback(int resultLog, LogicParameter logicParam) {
			// A result of -1 closes the activity, 0 means the consent request failed and is
			// handled by result code below, and any other value continues startup with the
			// important info check.
			if (-1 == resultLog) {
				if (!isBootActivityByIntent) {
					finish();
				}
			} else if (0 == resultLog) {

				// A failure that carries no parameters cannot be classified, so the activity just
				// closes.
				if (logicParam == null) {
					if (!isBootActivityByIntent) {
						finish();
					}
					return;
				}

				// Result 533 offers the attach app dialog. Choosing it opens the authentication
				// screen, and every outcome (success, error or the other button) ends with finish
				// while isBootActivityByIntent is false.
				if (533 == logicParam.getResultCode()) {

					DialogManager dm = DialogManager.getInstance();
					DialogAtatchApp.DialogParameterForAttatchApp app = new DialogAtatchApp.DialogParameterForAttatchApp(true);
					dm.showDialog(DialogType.OPEN_ATTATCH_APP, new DialogCallback() {
						@Override
						public void dialogEvent(DialogCallback.DIALOG_URGE urge, DialogParameter param) {
							if (DialogCallback.DIALOG_URGE.DIALOG_URGE_MASH_UP == urge) {
								AuthChecker authChecker = new AuthChecker();
								authChecker.showAuthenticationScreen(ActivityMain.this, marketAuthManager, dm, new AuthChecker.AuthListener() {
									@Override
									public void onSuccess() {
										if (!isBootActivityByIntent) {
											finish();
										}
									}
									@Override
									public void onError(AuthChecker.ErrorType errorType, int resultCode) {
										if (!isBootActivityByIntent) {
											finish();
										}
									}
								});
							}else{
								if (!isBootActivityByIntent) {
									finish();
								}
							}
						}
					}, app);
				} else if (534 == logicParam.getResultCode()) {
					// Result 534 shows the auth error dialog. Its finish button opens the captcha
					// URL from DataManager in a browser as a new task kept out of history, and the
					// activity then closes.
					DialogManager.getInstance().showDialog(DialogType.AUTH_ERROR,
							new DialogCallback() {
						@Override
						public void dialogEvent(DialogCallback.DIALOG_URGE urge, DialogParameter ext) {
							if (DialogCallback.DIALOG_URGE.DIALOG_URGE_FINISH == urge) {
								Uri pageUrl = Uri.parse(DataManager.getInstance().getCaptchaAuthUrl());
								Intent i = new Intent(Intent.ACTION_VIEW, pageUrl);
								i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_NO_HISTORY);
								startActivity(i);
							}
							if (!isBootActivityByIntent) {
								finish();
							}
						}
					}, null);
				}
			} else {
				nextProcessForAppLogDisp();
			}
		}
	};

	/**
	 * 重要なお知らせダイアログのコールバック
	 */
	private DialogCallback mImportantInfoDialogCallback = new DialogCallback() {

		// Any button of the important info dialog, including closing it, reveals the top screen by
		// hiding the splash.
		@Override
		public void dialogEvent(DialogCallback.DIALOG_URGE status, DialogParameter param) {
			// マーケットトップを表示する
			callTopActivity();
		}
	};

	/**
	 * ブラウザ起動エラー時のコールバック
	 */
	private DialogCallback startBrowserErrorCallback = new DialogCallback() {
		// Used when a browser could not be started for a URL; the activity closes because nothing
		// else is left on screen.
		@Override
		public void dialogEvent(DialogCallback.DIALOG_URGE status, DialogParameter param) {
			if (!isBootActivityByIntent) {
				finish();
			}
		}
	};

	/**
	 * 検索入力ボックスのタッチリスナ
	 */
	public View.OnTouchListener mTextBoxOnTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Every event except ACTION_UP is consumed here, so the EditText never receives the
			// down or move events; only the up event opens the search screen.
			if (event.getAction() != MotionEvent.ACTION_UP) {
				return true;
			}
			// The search manager is created on first use and reused afterwards; init resets it to
			// null.
			if (mSearchListManager == null) {
				mSearchListManager = new SearchListManager(ActivityMain.this, logicManager);
			}
			mSearchListManager.start();
			// Returning false lets the EditText handle the up event as well.
			return false;
		}
	};

	/*================================================*
	 * 検索ボタンリスナ
	 *================================================*/
	private View.OnClickListener mSearchButttonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mSearchListManager == null) {
				// 検索画面の初期化を行う
				mSearchListManager = new SearchListManager(ActivityMain.this, logicManager);
			}
			mSearchListManager.start();
		}
	};

	private View.OnClickListener mSearchProcessButttonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Expects mSearchListManager to exist already; it is created only by the search button
			// listener and the search box touch listener.
			mSearchListManager.startSearch();
		}
	};

	/*================================================*
	 * ソートボタンリスナ
	 *================================================*/
	private View.OnClickListener mSortButttonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Uses the framework's managed dialog; the dialog is built in onCreateDialog and its
			// selection is restored in onPrepareDialog.
			showDialog(ID_SORT_DIALOG);
		}
	};

	private View.OnClickListener mInVisibleSortHintButtonClickListner = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Maps each invisible tap area to the hint it hides: main_invisible_sorthint hides
			// main_sorthint, and main_invisible_sorthint_search hides main_sorthint_search. Taps
			// from any other view are ignored.
			int resId = v.getId();
			switch (resId) {
			case R.id.main_invisible_sorthint:
				resId = R.id.main_sorthint;
				break;
			case R.id.main_invisible_sorthint_search:
				resId = R.id.main_sorthint_search;
				break;
			default:
				return;
			}

			LinearLayout sortHint = (LinearLayout) findViewById(resId);
			sortHint.setVisibility(View.GONE);
		}
	};

	/*================================================*
	 * ソートダイアログのリスナ
	 *================================================*/
	private DialogInterface.OnClickListener mSortDialogClickListener = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dlg, int whiches)
		{
			// Tapping an item only records it. The previous choice is kept in sortDlgItemOld, and
			// the flag marks an unconfirmed change, which onPrepareDialog rolls back if the dialog
			// was left without OK.
			sortDlgItemOld = sortDlgItemsResult;
			sortDlgItemsResult = whiches;
			isAppListSortItemSelected = true;

		}
	};

	/**
	 * ソート項目選択リスナ
	 */
	private OnSortSelectListener listener = null;

	private DialogInterface.OnClickListener mSortDialogOkClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// With no listener registered, the choice is only kept for the next showing.
			if (listener != null) {
				listener.OnSortSelectedItem(sortDlgItemsResult);
			}
			// Clearing the flag confirms the choice, so onPrepareDialog will not roll it back.
			isAppListSortItemSelected = false;
			dialog.dismiss();
		}
	};

	/**
	 * 月額サービス連携時の会員ステータス取得後の処理
	 */
	BuContractStatusCallBack monthlyServiceListCB = new BuContractStatusCallBack() {
		@Override
		public void buContractStatusCallback(LogicParameter param) {
			// Closes the progress dialog that showServicesAppLnk opened before the status request.
			hideProgress();

			// On a non-zero result, onCooperationError shows a dialog chosen by the server code,
			// and its continue button retries showServicesAppLnk with the same from-dialog value.
			if(0 != param.getResultCode()) {
				final TelegramException exception = (TelegramException) param
						.get("KEY_TELEGRAM_EXCEPTION");
				onCooperationError(exception,new Runnable(){
					@Override
					public void run() {
						showServicesAppLnk(mServiceAppLinkFromDialog);
					}
				},false);
				return;
			}

			// Only a flag of "1" opens the in-app service screen; any other value, null included,
			// opens a top page in a browser.
			String buFlag = (String) param.get("bu_flg");
			if(!"1".equals(buFlag)){
				//BU会員ではないのでブラウザ起動
				startBrowser();
				return;
			}

			Intent intent = new Intent(getApplicationContext(), ActivityServicesApp.class);
			// The flag is echoed back in the result, so onActivityResult can tell how the screen
			// was reached.
			intent.putExtra("KEY_FROM_LINK_DIALOG", mServiceAppLinkFromDialog);
			startLocalActivity(intent, Constants.REQUEST_CODE_SERVICES_APP);
		}
	};

	private AuthChecker.AuthListener mBuRegistListener = new AuthChecker.AuthListener() {

		@Override
		public void onSuccess() {
			// 計測
			KLog.putSimpleSubstanceTimingLogger(mTimingLogger, "認証処理完了通知");

			// Decides with the flags that the authentication step left in DataManager.
			DataManager dManager = DataManager.getInstance();
			String buFlag = dManager.getBuFlag();
			String interimFlag = dManager.getInterimRegistFlg();
			String bundleFlag = dManager.getBundleFlg();
			// Example: membership flag "0", interim flag "1" and bundle flag "1" give the
			// interim-registration error, whose callback closes the activity. Any other
			// combination shows the registration dialog, in its already-member form when the
			// membership flag is "1".
			if(!"1".equals(buFlag) && "1".equals(interimFlag) && "1".equals(bundleFlag)){
				//会員ではなく、仮登録かつバンドル契約の場合
				DialogManager dialogManager = DialogManager.getInstance();
				BuRegistrationManager buRegistrationManager = new BuRegistrationManager(ActivityMain.this, dialogManager ,logicManager);
				buRegistrationManager.showInterimRegistraionError(interimCallback);
			}else{
				boolean isMember = ("1".equals(buFlag)) ? true : false;
				showBuRegistrationDialog(isMember);
			}
		}

		@Override
		public void onError(AuthChecker.ErrorType errorType, int resultCode) {
			if (!isBootActivityByIntent) {
				finish();
			}
		}
	};

	private DialogCallback interimCallback = new DialogCallback() {
		@Override
		public void dialogEvent(DialogCallback.DIALOG_URGE status, DialogParameter param) {
			//アプリ終了
			if (!isBootActivityByIntent) {
				finish();
			}
		}
	};

	private AuthChecker.AuthListener mBuUnsubscribeListener = new AuthChecker.AuthListener() {
		@Override
		public void onSuccess()
		{
			// Unlike unsubscribeBuMemberFromCooperation, this path asks the server for fresh
			// contract status and decides with the returned bu_flg, while the premium and bundle
			// flags still come from DataManager.
			requestBuContractStatus(new BuContractStatusCallBack() {
				@Override
				public void buContractStatusCallback(LogicParameter logicParam)
				{
					if (logicParam.getResultCode() == 0) {
						String blFlg = (String) logicParam.get("bu_flg");

						boolean premiumFlag = DataManager
								.getInstance().getPremiumFlag();
						DialogManager dialogManager = DialogManager
								.getInstance();
						mBuRegistrationManager = new BuRegistrationManager(
								ActivityMain.this, dialogManager,
								logicManager);

						if ("1".equals(blFlg)) {
							String bundlingFlag = DataManager.getInstance()
									.getBundleFlg();
							// The checks run in order: a premium mismatch shows the member status
							// error, a bundle contract shows the contract status error, and
							// otherwise the list of apps to remove is requested. A failed status
							// request closes the activity.
							if (premiumFlag != isUnscribePremium) {
								// 会員種別と退会種別が異なる場合
								mBuRegistrationManager.showMemberStatusError(mBuMemberStatusErrorCallback,
										isUnscribePremium);
							} else if ("1".equals(bundlingFlag)) {
								// バンドル契約中の場合
								UnsubscribeHandler handler = new UnsubscribeHandler(ActivityMain.this);
								handler.showContractStatusError(contractStatusErrorCallback);
							} else {
								// a-PASS退会処理実行
								getUnsubscriptionAppInfoData();
							}
						} else {
							// すでに退会している場合
							mBuRegistrationManager
									.showAlreadyBuUnsubscribeDialog(mBuAlreadyCallback, isUnscribePremium);
						}
					} else {
						if(!isBootActivityByIntent){
							finish();
						}
					}
				}
			});
		}
		@Override
		public void onError(AuthChecker.ErrorType errorType, int resultCode)
		{
			if (!isBootActivityByIntent) {
				finish();
			}
		}
	};

	private DialogCallback contractStatusErrorCallback = new DialogCallback() {
		@Override
		public void dialogEvent(DialogCallback.DIALOG_URGE status,
				DialogParameter param) {
			//アプリ終了
			if (!isBootActivityByIntent) {
				finish();
			}
		}
	};

	/**
	 * 会員登録についてのコールバック
	 */
	private BuRegistrationCallBack buRegistrationCallBack = new BuRegistrationCallBack() {
		/**
		 * 会員登録のステータスを通知する
		 * @param regStatus
		 * @param param
		 */
		@Override
		public void buRegistratioStatusCallback(int regStatus, LogicParameter param) {
			// A status of 1 needs no action here and 3 closes the activity. Any other status is a
			// communication failure, and its continue button restarts the registration flow from
			// authentication.
			if(regStatus == 1){
				//a-passへの入会
			}else if(regStatus == 3){
				//a-passへの入会をキャンセル
				//アプリ終了
				if (!isBootActivityByIntent) {
					finish();
				}
			}else {
				//API通信失敗などのイベント
				TelegramException e = (TelegramException)param.get("KEY_TELEGRAM_EXCEPTION");
				onCooperationError(e, new Runnable(){
					@Override
					public void run() {
						registBuMember();
					}
				},false);
			}
		}

		// 使用しないもの
		@Override
		public void taskEndCallback(LogicType logicType, LogicParameter paramater)
			throws AppException {
		}
		@Override
		public void taskCancelCallback(LogicType logicType,
				LogicParameter parameter) {
		}
	};

	/**
	 * a-PASS会員登録ダイアログのコールバックリスナ
	 */
	public DialogCallback mCooperateRegisterBuDialogCallback = new DialogCallback() {

		@Override
		public void dialogEvent(DialogCallback.DIALOG_URGE dialogStatus,
				DialogParameter dialogParam) {

			// 画面終了（ActivityMain）
			if (!isBootActivityByIntent) {
				finish();
			}
		}
	};

	/**
	 * 登録済み・退会済み画面のボタン押下イベント
	 */
	private DialogCallback mBuAlreadyCallback = new DialogCallback() {
		@Override
		public void dialogEvent(DialogCallback.DIALOG_URGE status, DialogParameter param) {

			// 画面終了（ActivityMain）
			if (!isBootActivityByIntent) {
				finish();
			}
		}
	};

	/**
	 * 会員権限エラー画面の「キャンセル」「Webブラウザ表示」ボタン押下イベント
	 */
	private DialogCallback mBuMemberStatusErrorCallback = new DialogCallback() {
		@Override
		public void dialogEvent(DialogCallback.DIALOG_URGE status, DialogParameter param) {

			// キャンセルボタンを押した場合
			if (DialogCallback.DIALOG_URGE.DIALOG_URGE_CANCEL == status) {
				// Cancel closes the activity even when it was started by an intent.
				finish();
				// 計測
				KLog.putStartupTimingLog("キャンセルボタン押下");
				KLog.endStartupTimingLog();
			} else {
				// WEBページ表示処理実行
				boolean isResume = KWebUtil.startActivityBrowser(ActivityMain.this, getString(R.string.member_status_error_launch_url),	startBrowserErrorCallback);
				// The browser shows the member status page. The activity closes only if the
				// browser started; a failure is reported through startBrowserErrorCallback.
				if (isResume) {
					finish();
					// 計測
					KLog.putStartupTimingLog("ブラウザ起動");
					KLog.endStartupTimingLog();
				}
			}
		}
	};

	/**
	 * 退会対象アプリリスト取得後の処理
	 */
	private LogicCallback mUnsubscriptionCallback = new LogicCallback() {
		@Override
		public void taskEndCallback(LogicType logicType, LogicParameter logicParam) throws AppException {
			// 計測
			KLog.putSimpleSubstanceTimingLogger(mTimingLogger, "DeleteBuAppList完了通知");
			// KEY_APP_LIST holds the server's list of apps; it becomes both the dialog's source
			// and appDataInfoList.
			List<ApplicationInfo> appInfoList = (List<ApplicationInfo>) logicParam
					.get("KEY_APP_LIST");

			showUnsubscriptionDialog(appInfoList);
		}

		@Override
		public void taskCancelCallback(LogicType logicType, LogicParameter logicParam) {
			if (!isBootActivityByIntent) {
				finish();
			}
		}
	};

	private UnsubscribeListAdapter mUnSubscribeAdapter = null;

	private LogicCallback mIconCallback = new LogicCallback(){

		@Override
		public void taskEndCallback(LogicType logicType,
				LogicParameter logicParam) throws AppException {
			// The result carries the downloaded drawable and the same UnsubscribeData object that
			// getApplicationIcons put in the request, so the icon lands on the right row before
			// the adapter redraws.
			Drawable d = (Drawable) logicParam.get("drawable");
			UnsubscribeData data = (UnsubscribeData) logicParam.get(PARAM_APPLICATION_INFO);
			data.setIcon(d);

			mUnSubscribeAdapter.notifyDataSetChanged();
		}

		@Override
		public void taskCancelCallback(LogicType logicType,
				LogicParameter logicParam) {
			// A cancelled image download calls startQueue again for the remaining queued icon
			// requests.
			logicManager.startQueue();
		}
	};

	/**
	 * 退会ダイアログのボタン押下イベント
	 */
	private DialogCallback unsubscriptionCallback = new DialogCallback() {
		@Override
		public void dialogEvent(DialogCallback.DIALOG_URGE status, DialogParameter param) {
			// The yes button first checks whether the account has changed, then stops with a
			// dialog while the installer is disabled, and only then asks the server whether the
			// account can be cancelled; any other button closes the activity.
			if (status == DialogCallback.DIALOG_URGE.DIALOG_URGE_NOTICE_OK) {
				// 退会前にauIDをチェックする
				AuthChecker ac = new AuthChecker();
				ac.checkWithDispDialogChangeAuIdForUnsubscrip(ActivityMain.this, marketAuthManager,
						DialogManager.getInstance(), new AuthChecker.AuthListener() {
							@Override
							public void onSuccess() {
								ApkInstallManager apkInstallManager = ApkInstallManager.getInstance();
								if(!apkInstallManager.isInstallerEnabled()){
									DownloadUtil.showInstallerDisabledDialogAndFinish(ActivityMain.this);
									return;
								}
								checkCancelAccount();
							}
							@Override
							public void onError(AuthChecker.ErrorType errorType, int resultCode) {
								if (!isBootActivityByIntent) {
									finish();
								}
							}
						},false);
			} else {
				if (!isBootActivityByIntent) {
					finish();
				}
			}
		}
	};

	/**
	 * 退会完了ダイアログのボタン押下イベント
	 */
	private DialogCallback unsubscriptionCompleteCallback = new DialogCallback() {
		@Override
		public void dialogEvent(DialogCallback.DIALOG_URGE status, DialogParameter param) {

			// Only the OK button closes the activity, and it does so regardless of
			// isBootActivityByIntent.
			if (status == DialogCallback.DIALOG_URGE.DIALOG_URGE_NOTICE_OK) {
				finish();
			}
		}
	};

	/**
	 * 終了確認ダイアログのコールバック
	 */
	private DialogCallback closeConfirmCallback = new DialogCallback() {

		@Override
		public void dialogEvent(DialogCallback.DIALOG_URGE status, DialogParameter param) {

			switch (status) {

			// 「はい」ボタン押下時
			case DIALOG_URGE_MASH_UP:
				ApkInstallManager apkInstallManager = (ApkInstallManager) param.get("APK_INSTALL_MANAGER");
				if (null != apkInstallManager) {
					apkInstallManager.reset();
				}
				finish();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Startup continues to nextScene whether or not the market auth update succeeded.
	 */
	private MarketAuthManager.MarketAuthListener updateMarketAuthListener = new MarketAuthManager.MarketAuthListener() {
		@Override
		public void onSuccess() {
			nextScene();
		}

		@Override
		public void onError(LogicType queueType, int resultCode, LogicParameter param) {
			nextScene();
		}
	};

	/**
	 * セキュリティパスワードエラーダイアログのコールバック
	 */
	private DialogCallback mSecPwErrCallback = new DialogCallback() {
		@Override
		public void dialogEvent(DialogCallback.DIALOG_URGE status, DialogParameter param) {
			// Any button closes the activity.
			finish();
		}
	};

	/**
	 * 利用ログ設定の認証結果リスナ
	 */
	private AuthChecker.AuthListener mLogSettingListener = new AuthChecker.AuthListener() {
		@Override
		public void onSuccess() {
			// Fetches fresh contract status. A bu_flg of "1" means member and an app_log_flg of
			// "1" means log consent given; a failed request closes the activity.
			requestBuContractStatus(new BuContractStatusCallBack() {
				@Override
				public void buContractStatusCallback(LogicParameter logicParam) {
					if (logicParam.getResultCode() == 0) {
						boolean isMember = "1".equals((String) logicParam.get("bu_flg"));
						boolean isLicense = "1".equals((String) logicParam.get("app_log_flg"));
						showLogSettingDialog(isMember, isLicense);
					} else if (!isBootActivityByIntent) {
						finish();
					}
				}
			});
		}

		@Override
		public void onError(AuthChecker.ErrorType errorType, int resultCode) {
			if (!isBootActivityByIntent) {
				finish();
			}
		}
	};

	/**
	 * 利用ログ設定画面のコールバック
	 */
	private AppLogNotificationCallBack mLogSettingCallback = new AppLogNotificationCallBack() {

		@Override
		public void appLogNotificationCallback(int resultLog, LogicParameter logicParam) {
			// Unlike mDispAppLogCallback, any result other than 0 simply closes the activity; 0 is
			// a failure handled by result code below.
			if (0 == resultLog) {
				if (logicParam == null) {
					if (!isBootActivityByIntent) {
						finish();
					}
					return;
				}

				// Results 533 and 534 get the same attach app and captcha handling as in
				// mDispAppLogCallback, and every branch ends with finish while
				// isBootActivityByIntent is false.
				if (533 == logicParam.getResultCode()) {
					DialogManager dm = DialogManager.getInstance();
					DialogAtatchApp.DialogParameterForAttatchApp app = new DialogAtatchApp.DialogParameterForAttatchApp(true);
					dm.showDialog(DialogType.OPEN_ATTATCH_APP, new DialogCallback() {
						@Override
						public void dialogEvent(DialogCallback.DIALOG_URGE urge, DialogParameter param) {
							if (DialogCallback.DIALOG_URGE.DIALOG_URGE_MASH_UP == urge) {
								AuthChecker authChecker = new AuthChecker();
								authChecker.showAuthenticationScreen(ActivityMain.this, marketAuthManager, dm, new AuthChecker.AuthListener() {
									@Override
									public void onSuccess() {
										if (!isBootActivityByIntent) {
											finish();
										}
									}
									@Override
									public void onError(AuthChecker.ErrorType errorType, int resultCode) {
										if (!isBootActivityByIntent) {
											finish();
										}
									}
								});
							} else if (!isBootActivityByIntent) {
								finish();
							}
						}
					}, app);
				} else if (534 == logicParam.getResultCode()) {
					DialogManager.getInstance().showDialog(DialogType.AUTH_ERROR, new DialogCallback() {
						@Override
						public void dialogEvent(DialogCallback.DIALOG_URGE urge, DialogParameter ext) {
							if (DialogCallback.DIALOG_URGE.DIALOG_URGE_FINISH == urge) {
								Uri pageUrl = Uri.parse(DataManager.getInstance().getCaptchaAuthUrl());
								Intent i = new Intent(Intent.ACTION_VIEW, pageUrl);
								i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_NO_HISTORY);
								startActivity(i);
							}
							if (!isBootActivityByIntent) {
								finish();
							}
						}
					}, null);
				}
			} else if (!isBootActivityByIntent) {
				finish();
			}
		}
	};

	/**
	 * 会員限定ダイアログのコールバック
	 */
	private DialogCallback mLogBuLimitedCallback = new DialogCallback() {
		@Override
		public void dialogEvent(DialogCallback.DIALOG_URGE status, DialogParameter param) {
			// Any button of the members-only notice closes the activity.
			if (!isBootActivityByIntent) {
				finish();
			}
		}
	};

	private DialogCallback astUnenabledCallback = new DialogCallback() {
		@Override
		public void dialogEvent(DialogCallback.DIALOG_URGE status, DialogParameter param) {
			finish();
		}
	};

	/**
	 * 解約可否取得後の処理
	 */
	private LogicCallback mGetCancelAccountCallback = new LogicCallback() {
		@Override
		public void taskEndCallback(LogicType logicType, LogicParameter logicParam) throws AppException {
			// There are three outcomes. If the account is no longer registered, the
			// already-unsubscribed dialog is shown with no callback. If the cancel flag is "1",
			// the unsubscription runs at once. Anything else requires the security password web
			// step first.
			Boolean notRegistered = (Boolean) logicParam.get("KEY_BU_NOT_REGISTERED");
			if (notRegistered != null && notRegistered) {
				if (mBuRegistrationManager == null) {
					DialogManager dialogManager = DialogManager.getInstance();
					mBuRegistrationManager = new BuRegistrationManager(ActivityMain.this, dialogManager,
							logicManager);
				}
				mBuRegistrationManager.showAlreadyBuUnsubscribeDialog(null, isUnscribePremium);
			} else if ("1".equals((String) logicParam.get("KEY_CANCEL_ACCOUNT_FLG"))) {
				mUnsubscribeHandler = new UnsubscribeHandler(ActivityMain.this);
				mUnsubscribeHandler.doUnsubscribe(appDataInfoList, isUnscribePremium);
			} else {
				startShowSecurityPwWeb();
			}
		}

		@Override
		public void taskCancelCallback(LogicType logicType, LogicParameter logicParam) {
			// On failure the progress dialog is closed first, and then showSecPwErrDialog offers a
			// retry of the same check.
			DialogManager.getInstance().finished(DialogType.SEND_PROGRESS);
			showSecPwErrDialog(logicParam, new Runnable() {
				@Override
				public void run() {
					checkCancelAccount();
				}
			});
		}
	};

	/**
	 * セキュリティパスワード確認開始後の処理
	 */
	private LogicCallback mStartSecPwCalback = new LogicCallback() {
		@Override
		public void taskEndCallback(LogicType logicType, LogicParameter logicParam) throws AppException {
			if (logicParam == null) {
				return;
			}
			String secPwUrl = (String) logicParam.get("KEY_URL");
			String mode = (String) logicParam.get("KEY_MODE");
			String requestUri = (String) logicParam.get("KEY_REQUEST_URI");
			String redirectUrl = (String) logicParam.get("KEY_REDIRECT_URL");
			String loadUrl;
			try {
				loadUrl = URLDecoder.decode(secPwUrl, "UTF-8") + "&mode=" + mode + "&request_uri=" + requestUri;
			} catch (UnsupportedEncodingException e) {
				// UTF-8 is a charset every Java platform must support, so this branch only
				// converts the checked exception into AppException.
				throw new AppException(e);
			}
			Intent intent = new Intent(ActivityMain.this, SecurityPwWebActivity.class);
			intent.putExtra("KEY_URL", loadUrl);
			try {
				intent.putExtra("KEY_REDIRECT_URL", URLDecoder.decode(redirectUrl, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				throw new AppException(e);
			}
			// The outcome returns in onActivityResult under REQUEST_CODE_SECURITY_PW_WEB_ACTIVITY.
			startActivityForResult(intent, REQUEST_CODE_SECURITY_PW_WEB_ACTIVITY);
		}

		@Override
		public void taskCancelCallback(LogicType logicType, LogicParameter logicParam) {
			DialogManager.getInstance().finished(DialogType.SEND_PROGRESS);
			showSecPwErrDialog(logicParam, new Runnable() {
				@Override
				public void run() {
					startShowSecurityPwWeb();
				}
			});
		}
	};

	/**
	 * セキュリティパスワード確認終了後の処理
	 */
	private LogicCallback mEndSecPwCallback = new LogicCallback() {
		@Override
		public void taskEndCallback(LogicType logicType, LogicParameter logicParam) throws AppException {
			// The security password step succeeded, so the unsubscription runs with the app list
			// kept from the dialog.
			mUnsubscribeHandler = new UnsubscribeHandler(ActivityMain.this);
			mUnsubscribeHandler.doUnsubscribe(appDataInfoList, isUnscribePremium);
		}

		@Override
		public void taskCancelCallback(LogicType logicType, LogicParameter logicParam) {
			DialogManager.getInstance().finished(DialogType.SEND_PROGRESS);
			showSecPwErrDialog(logicParam, new Runnable() {
				@Override
				public void run() {
					// Retries with the code kept from the security password screen.
					notifyEndSecurityPwWeb(mEndSecPwCode);
				}
			});
		}
	};

	/**
	 * 起動設定処理の結果通知
	 */
	private StartupConfigurationManager.StartupConfigurationCallback startupCallback = new StartupConfigurationManager.StartupConfigurationCallback() {
		@Override
		public void onResult(int result, Intent data) {
			// Rebinds the DialogManager singleton to this activity before acting on the result, so
			// the dialogs shown next attach to it.
			DialogManager.getInstance().setActivity(ActivityMain.this);
			onStartupConfigurationResult(result, data);
		}
	};

	/**
	 * 二段階認証画面のレイアウト操作
	 */
	private TwoStepCertificationManager.TwoStepCertificationLayoutListener mTwoStepLayoutListener = new TwoStepCertificationManager.TwoStepCertificationLayoutListener() {
		// Lets the two-step certification screen insert and remove its view directly in
		// main_layout.
		@Override
		public void removeView(View view) {
			((RelativeLayout) findViewById(R.id.main_layout)).removeView(view);
		}

		@Override
		public void addView(View view) {
			((RelativeLayout) findViewById(R.id.main_layout)).addView(view);
		}
	};

	/**
	 * ユーザ利用許諾情報取得後の処理
	 */
	private LogicCallback mConsentCallback = new LogicCallback() {
		@Override
		public void taskEndCallback(LogicType logicType, LogicParameter logicParam) throws AppException {
			KLog.putSimpleSubstanceTimingLogger(mTimingLogger, "PostAppConsentDetailUrl完了");
			// KEY_APPLICATIONS and KEY_CONSENT_APPLICATIONS come from the
			// POST_APP_CONSENT_DETAIL_URL result; an empty or missing consent list shows a
			// single-button message instead.
			List applications = (List) logicParam.get("KEY_APPLICATIONS");
			List consentApplications = (List) logicParam.get("KEY_CONSENT_APPLICATIONS");
			KLog.putSimpleSubstanceTimingLogger(mTimingLogger, "ユーザ利用許諾ダイアログ表示開始");
			if (consentApplications != null && consentApplications.size() > 0) {
				DialogConsentList.DialogParameterForConsent consent = new DialogConsentList.DialogParameterForConsent(
						consentApplications, applications);
				consent.setEasySettingCall(true);
				// Both dialogs use closeCallback, so closing either one ends the activity.
				DialogManager.getInstance().showDialog(DialogType.CONSENT, closeCallback, consent);
			} else {
				DialogYesOnlyMessage.DialogParameterForYesOnlyMessage message = new DialogYesOnlyMessage.DialogParameterForYesOnlyMessage();
				message.setMessage(getString(R.string.dlg_consent_no_contents_message));
				message.setYesButton(getString(R.string.dig_btn_ok));
				DialogManager.getInstance().showDialog(DialogType.YES_ONLY_MESSAGE, closeCallback, message);
			}
			KLog.putSimpleSubstanceTimingLogger(mTimingLogger, "ユーザ利用許諾ダイアログ表示完了");
			KLog.endSimpleSubstanceTimingLogger(mTimingLogger);
		}

		@Override
		public void taskCancelCallback(LogicType logicType, LogicParameter logicParam) {
			// A failed consent request closes the activity without a message.
			finish();
		}
	};

	private DialogCallback closeCallback = new DialogCallback() {
		@Override
		public void dialogEvent(DialogCallback.DIALOG_URGE status, DialogParameter param) {
			// Closes the activity whatever button was used.
			finish();
		}
	};

	public boolean getFromDialogFlag()
	{
		return mServiceAppLinkFromDialog;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		KLog.d(ActivityMain.class.getCanonicalName(), "onConfigrationChanged()");
		super.onConfigurationChanged(newConfig);

		// There is nothing to rebuild before setMainView has run once.
		if(tabButtons == null || tabButtons.size() <= 0){
			return;
		}
		// Lets the two-step certification screen redraw for the new configuration before the
		// layout is replaced.
		if(DataManager.getInstance().isTwoStepCertificationVisible()){
			//二段階認証画面を再び表示するため
			TwoStepCertificationManager.onConfigurationChanged(newConfig);
		}
		// The my-apps button's receiver is tied to the old view, so it is unregistered before the
		// view is dropped and registered again on the new button after setMainView.
		customRadioButton.unRegisterReceiver();
		RelativeLayout subview = (RelativeLayout) findViewById(R.id.viewgroup);
		// The password auth view and the multipay view are fetched from the old layout now, before
		// cleanUpContentView detaches everything, and they are reattached after the new layout is
		// inflated.
		PasswordAuthView passwordView = PasswordAuthViewManager.getOldPasswordAuthView(this);
		ViewGroup multipayWebView = MultiPayManager.getMultipayRootView(this);

		ArrayList<View> subviewList = new ArrayList<View>();
		// This always takes child 0 because removeViewAt shifts the rest down. With children A, B
		// and C, the list fills as A, B, C and the group ends empty, so the views keep their order
		// and have no parent when re-added.
		while (subview.getChildCount() > 0) {
			View childView = subview.getChildAt(0);
			subviewList.add(childView);
			subview.removeViewAt(0);
		}

		// すべてのトップレイアウトを剥がす
		KLayoutUtil.cleanUpContentView((ViewGroup) findViewById(R.id.main_layout));

		setContentView(R.layout.main);
		setMainView();
		customRadioButton.registerReceiver();

		RelativeLayout newSubview = (RelativeLayout) findViewById(R.id.viewgroup);

		// Moving the same child views keeps whatever screens were open inside viewgroup across the
		// configuration change.
		for(View tv : subviewList){
			newSubview.addView(tv);
		}

		// tabChecked only checks the new button, because the old button left with the old layout.
		if(currentButton != null){
			tabChecked(currentButton.getId());
		}
		if(passwordView !=null){
			PasswordAuthViewManager.startUpConfiguration(this,passwordView);
		}
		if(multipayWebView != null){
			MultiPayManager.onConfigurationChangedMultipayWebView(this,multipayWebView);
		}
		setActionHeaderVisibility(View.GONE);
		setVisibilityTabButtons(View.GONE);
		View splash = findViewById(R.id.splash);
		// After the rebuild, the header and tabs are hidden in every branch. The splash is hidden
		// once the top screen was revealed or for a download link, left as inflated while
		// mPermissionChecker is set, and shown otherwise.
		if(mIsLaunched){
			splash.setVisibility(View.GONE);
		}else if(isDownloadIntent(getIntent())){
			splash.setVisibility(View.GONE);
		}else if(mPermissionChecker != null){
			setActionHeaderVisibility(View.GONE);
			setVisibilityTabButtons(View.GONE);
		}else{
			splash.setVisibility(View.VISIBLE);
			setActionHeaderVisibility(View.GONE);
			setVisibilityTabButtons(View.GONE);
		}
	}

	/**
	 * タブ・ヘッダー・フッターのイベントハンドラを設定
	 */
	private void setMainView() {
		// リスナーリストクリア
		tabButtons.clear();
		// 4つすべてにリスナセット
		tabButtons.add((ControlClickRadioButton) findViewById(R.id.main_tab_top));
		// tabButtons lists the top, category, ranking and my-apps tabs in that order. Clearing it
		// first keeps a rebuild from doubling the list, and this activity becomes the click
		// listener of each tab.
		tabButtons.add((ControlClickRadioButton) findViewById(R.id.main_tab_category));
		tabButtons.add((ControlClickRadioButton) findViewById(R.id.main_tab_ranking));
		// The my-apps tab is also kept in customRadioButton, because its receiver is registered
		// and unregistered across the lifecycle and layout rebuilds.
		customRadioButton = (CustomRadioButton) findViewById(R.id.main_tab_myappli);
		tabButtons.add(customRadioButton);

		for (RadioButton rb : tabButtons) {
			rb.setOnClickListener(this);
		}

		// ソート・検索ボタンリスナー
		ImageView action_bar_sort_button = (ImageView) findViewById(R.id.action_bar_sort_button);
		ImageView search_result_bar_sort_button = (ImageView) findViewById(R.id.search_result_bar_sort_button);
		ImageView action_bar_search_button = (ImageView) findViewById(R.id.action_bar_search_button);
		ImageView search_bar_search_button = (ImageView) findViewById(R.id.search_bar_search_button);
		// ソートヒント消去用押下リスナセット
		ImageView search_bar_invisible_sorthint_button = (ImageView) findViewById(R.id.main_invisible_sorthint);
		ImageView search_result_bar_invisible_sorthint_button = (ImageView) findViewById(R.id.main_invisible_sorthint_search);

		// Both sort buttons open the same dialog, and both invisible hint areas share one listener
		// that picks the hint by view id.
		action_bar_sort_button.setOnClickListener(mSortButttonClickListener);
		search_result_bar_sort_button
				.setOnClickListener(mSortButttonClickListener);
		action_bar_search_button.setOnClickListener(mSearchButttonClickListener);
		search_bar_search_button
				.setOnClickListener(mSearchProcessButttonClickListener);
		search_bar_invisible_sorthint_button
				.setOnClickListener(mInVisibleSortHintButtonClickListner);
		search_result_bar_invisible_sorthint_button
				.setOnClickListener(mInVisibleSortHintButtonClickListner);

		// アプリ検索画面入力ボックスリスナ
		EditText search_result_bar_textbox_edittext = (EditText) findViewById(R.id.search_result_bar_textbox);
		search_result_bar_textbox_edittext.setOnTouchListener(mTextBoxOnTouchListener);

		// 設定画面ボタン
		ImageButton footer_setting_button = (ImageButton) findViewById(R.id.footer_setting_button);
		footer_setting_button.setOnClickListener(this);

		// ヘルプボタン
		ImageButton footer_help_button = (ImageButton) findViewById(R.id.footer_help_button);
		footer_help_button.setOnClickListener(this);

		/*
		 * 二段階認証表示中は下部ボタンを非表示
		 */
		boolean isTwoStep = DataManager.getInstance()
				.isTwoStepCertificationVisible();
		// While two-step certification is visible, the help, setting and back buttons and the
		// header are hidden. Otherwise the back button shows and the header gets its last recorded
		// visibility.
		if(isTwoStep){
			setFooterHelpVisibility(View.GONE);
			setFooterSettingVisibility(View.GONE);
		}

		setFooterBackBtnVisibility(isTwoStep ? View.GONE : View.VISIBLE);
		setActionHeaderVisibility(isTwoStep ? View.GONE
				: mActionHeaderVisibility);

		if (isShow372Activity()) {
			changeFooter(true);
		}
	}

	/**
	 * @return 検索入力ボックスのタッチリスナ
	 */
	public View.OnTouchListener getTextBoxTouchListener() {
		return mTextBoxOnTouchListener;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// All startup work is in init, so onNewIntent can rerun it with a null bundle.
		init(savedInstanceState);
		// Debuggable builds dump the app's files to logcat after init.
		if (KStaticInfo.isDebuggable()) {
			KFileUtil.dumpFileToLogCat(this);
		}
	}

	/**
	 * 自身の初期化処理を行う
	 *
	 * @param savedInstanceState
	 */
	private void init(final Bundle savedInstanceState) {
		// A recreated activity, given a non-null bundle, is closed at once instead of resuming
		// startup from saved state.
		if (savedInstanceState != null) {
			finish();
			return;
		}
		// Startup timing starts here. onStartupConfigurationResult and some browser and dialog
		// paths end it.
		KLog.startStartupTimingLog();

		KStaticInfo.initialize(this.getApplicationContext());
		if (KStaticInfo.isDebuggable()) {
			Toast.makeText(getApplicationContext(), "STARTING DEBUG MODE: Version " + KStaticInfo.getVersionName()+ "branch ", Toast.LENGTH_SHORT).show();
		}

		// Logging is turned on only for debuggable builds.
		KLog.isLoggable = KStaticInfo.isDebuggable();
		KLog.beginProcess("起動処理", null);

		mBackKeyLimit = false;

		// Resets the auth refresh flag at the start of every startup, including reruns from
		// onNewIntent.
		DataManager.getInstance().setAuthRefresh(false);
		KLog.d("ActivityMain", "AuthRefresh param Init");

		// トップ画面を作成
		setContentView(R.layout.main);
		// The main layout is inflated before any logic runs, so the splash, tab and header views
		// exist; the tabs and header stay hidden until later.
		setMainView();
		setActionHeaderVisibility(View.GONE);
		setVisibilityTabButtons(View.GONE);

		// パラメータの初期化
		logicManager.initialize(getApplicationContext());
		// Re-initializes the shared logic manager and drops its pending tasks and suspended state,
		// so a restart from onNewIntent does not carry over tasks from the previous launch.
		logicManager.isSuspenedNow = false;
		logicManager.removeAll();

		isBootActivityByIntent = false;

		deviceInfoWrapper = DeviceInfoWrapper
				.getInstance(this.getApplicationContext());

		if (savedInstanceState != null) {
			doneInitialize = savedInstanceState.getBoolean(
					BUNDLE_KEY_FOR_STATE_INITIALIZE, false);
		}
		this.savedInstanceState2initiailize = savedInstanceState;
		marketAuthManager.initialize(getApplicationContext());
		mSearchListManager = null;
		mBuRegistrationManager = null;

		// iconTapFlag records a launcher tap and is passed to every permission check and
		// permission screen.
		Set<String> categories = getIntent().getCategories();
		if(categories != null && categories.contains(Intent.CATEGORY_LAUNCHER)){
			iconTapFlag = true;
		}else{
			iconTapFlag = false;
		}

		// If the background permission checks fail, the permission screen opens and startup
		// continues in onActivityResult under REQUEST_CODE_PERMISSION_CHECK, which calls start()
		// or reruns init.
		if (!SelfPermissionChecker.backgroundCheck(this, false,iconTapFlag,false)) {
			startActivityForResult(
					ActivityPermissionCheckForeground.createIntent(this, ActivityPermissionCheckForeground.LAUNCH_TYPE_CHECK,iconTapFlag),
					REQUEST_CODE_PERMISSION_CHECK);
			return;
		}

		start();
	}


	private void nextScene() {
		// Marks startup done: from here on key events are accepted, tabs become clickable, and a
		// later doNext goes straight to this method.
		doneInitialize = true;
		DataManager.getInstance().setInitialized(true);

		// ボタンを押せるようにする
		for (ControlClickRadioButton button : tabButtons) {
			button.setClickable(true);
		}

		ProtectedDataManager protectedDataManager = ProtectedDataManager
				.getInstance(); // 保護データ取得

		// auID変更時はマイアプリ数をリセット
		if (protectedDataManager.isAliasIdChanged(this)) {
			// After an id change, the my-apps badge count is reset by broadcasting
			// update_app_count with 0 to the tab's receiver.
			Intent sendIntent = new Intent(this,
					CustomRadioButton.CountReceiver.class);
			sendIntent.setAction("update_app_count");
			sendIntent.putExtra("appCount", 0);
			sendBroadcast(sendIntent);
			protectedDataManager.getDeviceAuthType(getApplicationContext());
		}

		// ローカル通知処理起動
		CheckLifeLogNotificationReceiver.setAlarm(getApplicationContext());
		// Schedules the log notification check and the notice check, the latter every 43200000 ms,
		// which is 12 hours.
		CheckMarketNoticeReceiver.setAlarm(getApplicationContext(), addNoticeCheckIntervalMilliSec);

		LogUtils.resetLogCycle(this, DataManager.getInstance().getAuOneId());

		// aPass会員ステータスチェック
		new AuthChecker().isAuthorized(this, marketAuthManager, new AuthChecker.AuthCallback() {
			@Override
			public void onCheck(boolean result) {
				// Authorized users get a membership status request handled by
				// buContractStatusCallBack. Otherwise the membership flag is set to "9" and the
				// top screen is shown at once.
				if (result) {
					try {
						requestBuContractStatus();
					} catch (Resources.NotFoundException e) {
						e.printStackTrace();
					}
				} else {
					DataManager.getInstance().setBuFlag("9");
					callTopActivity();
				}
			}
		});
	}

	/**
	 * 連携からのアクセス時に、重要なお知らせを表示するか判定する<br>
	 * 退会、月額サービス連携、CPアプリ起動の場合は表示しない。
	 * @param _intent
	 */
	private boolean isNeedDispImportantInfo(Intent _intent) {
		boolean flg = true;

		// Reads the host of the intent's data URI, so the intent must carry data.
		String host = _intent.getData().getHost();

		if (host.equals(HOST_UNSUBSCRIBE)) {
			flg = false;
		} else if (host.equals(HOST_SERVICES)) {
			flg = false;
		} else if (host.equals(HOST_APP_VIEW)) {
			flg = false;
		}

		return flg;
	}

	/**
	 * @param _intent
	 * @return 連携からのアクセス時に、利用ログ再許諾画面を表示するか
	 */
	private boolean isNeedDispAppLog(Intent _intent) {

		// Returns false for the log setting, unsubscribe, services and app view hosts, and true
		// for every other host.
		boolean flg = true;

		String host = _intent.getData().getHost();

		if (HOST_LOG_SETTING.equals(host)) {
			flg = false;
		} else if (HOST_UNSUBSCRIBE.equals(host)) {
			flg = false;
		} else if (HOST_SERVICES.equals(host)) {
			flg = false;
		} else if (HOST_APP_VIEW.equals(host)) {
			flg = false;
		}

		return flg;
	}

	/**
	 * a-PASS会員ステータス取得の為のAPI呼び出し
	 *
	 * @param callback
	 */
	private void requestBuContractStatus(BuContractStatusCallBack callback) {
		// 会員権限情報取得
		BuContractStatusManager bManager = new BuContractStatusManager(
				logicManager);
		// The caller's own callback receives the result; used by flows that need fresh status.
		bManager.setCallBackListener(callback);
		bManager.requestContractStatus();
	}

	/**
	 * a-PASS会員ステータス取得の為のAPI呼び出し
	 */
	private void requestBuContractStatus() {
		// 会員権限情報取得
		BuContractStatusManager bManager = new BuContractStatusManager(
				logicManager);
		// Startup variant: the result goes to buContractStatusCallBack.
		bManager.setCallBackListener(buContractStatusCallBack);
		bManager.requestContractStatus();
	}

	/**
	 * 利用ログ利用許諾(再許諾)画面表示処理呼び出し
	 */
	private void showDispAppLog() {

		DialogManager manager = DialogManager.getInstance();

		// The consent request's result arrives in mDispAppLogCallback.
		AppLogNotificationManager notificationManager = new AppLogNotificationManager(
				this, manager, logicManager, marketAuthManager);
		notificationManager
				.setCallBackListener(mDispAppLogCallback);
		notificationManager.requestAppLogUsage();

	}

	/**
	 * 利用ログ利用許諾(再許諾)以降の処理
	 */
	private void nextProcessForAppLogDisp() {

		DataManager dataManagerInstance = DataManager.getInstance();

		// Example: membership flag "1" and important info flag "9" from a launcher tap show the
		// important info dialog, whose callback later reveals the top screen. For an unsubscribe
		// link the dialog is skipped and the top screen is revealed now. Non-members go straight
		// to callTopActivity.
		boolean isProcFinish = true;

		// A-PASSユーザ
		if ("1".equals(dataManagerInstance.getBuFlag())) {
			// 取得したa-PASS情報の「重要なお知らせ表示フラグ」が「9」の場合
			if ("9".equals(dataManagerInstance.getImportantInfDispFlg())) {
				if (isCooperationFromExternal(getIntent())) {
					// 退会、月額サービス連携、CPアプリ起動時は表示しない。
					if (isNeedDispImportantInfo(getIntent())) {
						isProcFinish = false;
						// 重要なお知らせ表示処理呼び出し
						showImportantInfoDialog(mImportantInfoDialogCallback);
					}
				} else {
					// 重要なお知らせ表示処理呼び出し
					isProcFinish = false;
					showImportantInfoDialog(mImportantInfoDialogCallback);
				}
			}
		}

		if (isProcFinish) {
			callTopActivity();
		}
	}

	/**
	 * アンインストール処理サービスを起動する
	 */
	private void checkUninstall() {
		// The service is started with KEY_NEED_GET_BU_STATUS set to false; the only caller runs
		// right after a status request.
		Intent serviceIntent = new Intent(this, UninstallationService.class);
		serviceIntent.putExtra("KEY_NEED_GET_BU_STATUS",
				false);
		startService(serviceIntent);
	}

	/**
	 * スプラッシュ画面を非表示にしてトップを表示する
	 */
	public void callTopActivity() {

		// mIsLaunched keeps the splash hidden if the layout is rebuilt later. For a download link
		// the splash was never shown, so it is left alone.
		mIsLaunched = true;
		// Splashを非表示に
		if(!isDownloadIntent(getIntent())){
			View splash = findViewById(R.id.splash);
			splash.startAnimation(AnimationUtils
					.loadAnimation(this, R.anim.fadeout));
			splash.setVisibility(View.GONE);
		}
	}

	/**
	 * マーケットのWebページを閲覧する。
	 */
	private void startBrowser() {
		DataManager dataManagerInstance = DataManager.getInstance();

		String browserUrl = "";
		// Members get the member top URL and everyone else gets the general top URL.
		if ("1".equals(dataManagerInstance.getBuFlag())) {
			browserUrl = dataManagerInstance.getTopUrlBU();
		} else {
			browserUrl = dataManagerInstance.getTopUrl();
		}

		// The activity closes only when the browser started; a failure shows an error dialog whose
		// callback closes it.
		if (KWebUtil.startActivityBrowser(this, browserUrl,
				startBrowserErrorCallback)) {
			finish();

			// 計測
			KLog.putStartupTimingLog("ブラウザ起動");
			KLog.endStartupTimingLog();

		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the tab id, the init flag and DataManager's low-memory bundle, although init
		// closes any instance created with a saved bundle.
		outState.putInt(BUNDLE_KEY_FOR_CURRENT_TAB_ID, currentId);
		outState.putBoolean(BUNDLE_KEY_FOR_STATE_INITIALIZE, doneInitialize);
		Bundle savedInstanceStateForFragment = DataManager.getInstance().getBundleForLowMemory();
		outState.putBundle("KEY_BUNDLE",savedInstanceStateForFragment);

	}

	@Override
	protected void onRestart() {
		super.onRestart();
		keyBacked = false;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Marks the market as running for isMarketAppRunning; finish, finishAndRemoveTask and
		// onPause while finishing clear the mark.
		KPreferenceUtil.setBoolean(this, APPLICATION_STARTING,true);

		// The DialogManager singleton is rebound on every resume, so dialogs attach to the visible
		// activity.
		DialogManager dialogManager = DialogManager.getInstance();
		dialogManager.setActivity(this);

		// 中断状態の場合のみ再開する
		if (logicManager.isSuspenedNow || dialogManager.isSuspenedNow) {
			// Only state suspended by onPause is resumed here. Dialogs reopen unless the activity
			// was started by an intent, and the logic queue restarts only when the dialog manager
			// reports that it cannot continue.
			logicManager.isSuspenedNow = false;
			dialogManager.isSuspenedNow = false;
			if(!isBootActivityByIntent){
				dialogManager.reOpen();
			}
			if (!dialogManager.continueable()) {
				logicManager.startQueue();
			}
		}

		keeper.keep();

		if (customRadioButton != null) {
			customRadioButton.registerReceiver();
		}
		MultiPayManager.onResumeMultipayWebView(this);
		// After 200 ms the activity closes if no dialog is showing.
		if (isAstCoreShowed) {
			Handler h = new Handler(Looper.myLooper());
			h.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (dialogManager.getCurrentDialog() == null) {
						ActivityMain.this.finish();
					}
				}
			}, 200L);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Every queued task and dialog is cancelled and marked suspended; onResume checks these
		// marks to restart them.
		DialogManager dialogManager = DialogManager.getInstance();
		// 処理を中断する為、cancelAllを実施する
		logicManager.isSuspenedNow = true;
		dialogManager.isSuspenedNow = true;
		logicManager.cancelAll();
		dialogManager.cancelAll();

		// When finishing, the keeper and install manager are released here, and aimCleanFlag stops
		// onDestroy from releasing them again.
		if (isFinishing()) {
			// インスタンス保持クラスからの解放処理
			if (keeper != null) {
				keeper.unbind(this.getApplicationContext());
			}

			// APKインストールサービスに対する処理
			if (installManager != null) {
				installManager.clearAll();
			}
			aimCleanFlag = true;
		}

		if (customRadioButton != null) {
			customRadioButton.unRegisterReceiver();
		}
		MultiPayManager.onPauseMultipayWebView(this);

		if(isFinishing()){
			KPreferenceUtil.setBoolean(this, APPLICATION_STARTING,false);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		KLog.i(getClass().getSimpleName(), "onDestroy");

		// marketAuthManager is destroyed and set to null, so callbacks that run after this see
		// null.
		marketAuthManager.destroy();
		marketAuthManager = null;

		// onPauseで解放済みでなければ解放する
		if(!aimCleanFlag){
			// インスタンス保持クラスからの解放処理
			if (keeper != null) {
				// Releases the keeper and install manager only if onPause did not already do so.
				keeper.unbind(this.getApplicationContext());
			}

			// APKインストールサービスに対する処理
			if (installManager != null) {
				installManager.clearAll();
			}
			aimCleanFlag = true;
		}

		if (customRadioButton != null) {
			customRadioButton.unRegisterReceiver();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Ids other than ID_SORT_DIALOG get the base implementation's dialog.
		Dialog sortDialog = super.onCreateDialog(id);
		if (id == ID_SORT_DIALOG) {
			String[] items = getResources().getStringArray(R.array.applist_sort);
			AlertDialog.Builder ab = new AlertDialog.Builder(this);
			ab.setTitle(R.string.applist_sort_prompt);
			// Starts with item 0 checked. A tap only records the index, and OK passes
			// sortDlgItemsResult to the listener.
			ab.setSingleChoiceItems(items, 0, mSortDialogClickListener);
			ab.setPositiveButton(R.string.dig_btn_ok, mSortDialogOkClickListener);

			sortDialog = ab.create();
		}
		return sortDialog;
	}

	/**
	 * ソートダイアログの選択状態を設定する
	 *
	 * @param id
	 *            ダイアログID
	 * @param dialog
	 *            ダイアログ
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == ID_SORT_DIALOG) {
			// Example: with result 2, the user taps 3 and leaves with back, giving old 2, result 3
			// and the flag set; on the next showing item 2 is checked again and the result reset
			// to 2. With no choice yet (both values 0), item 0 is checked.
			if (isAppListSortItemSelected) {
				((AlertDialog) dialog).getListView().setItemChecked(
						sortDlgItemOld, true);
				sortDlgItemsResult = sortDlgItemOld;
			} else if (sortDlgItemOld == 0 && sortDlgItemsResult == 0) {
				// 初回時は先頭を選択済みに
				((AlertDialog) dialog).getListView().setItemChecked(
						sortDlgItemOld, true);
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		KLog.d("ActivityMain", "onNewIntent");
		DialogManager dManager = DialogManager.getInstance();
		DialogBase dialog = dManager.getCurrentDialog();
		// Without permissions, the new intent is stored and dialogs are closed, but startup is not
		// restarted here; any later start() reads the stored intent through getIntent().
		boolean perFlg = SelfPermissionChecker.backgroundCheck(this,false,iconTapFlag,false);
		if(!perFlg){
			setIntent(intent);
			dManager.forceCloseDialog();
			return;
		}

		// While the first startup is still running and no dialog is up, the new intent is ignored.
		if (!doneInitialize && (dialog == null)) {
			KLog.d("ActivityMain", "Intent起動処理中止　起動処理未完了");
			return;
		}

		setIntent(intent);
		// Clears the cached download check so the new intent is examined, then closes any dialog
		// and reruns the whole startup for it.
		mIsDownloadIntent = null;

		// 表示中のダイアログを強制的に閉じる
		dManager.forceCloseDialog();

		// 初めから起動処理を行う
		init(null);
	}

	/**
	 * @param intent
	 * @return 外部連携による起動の場合true
	 */
	private boolean isCooperationFromExternal(Intent intent) {
		// The checks run in order. A search needs a "query" extra together with the SEARCH action
		// or a VIEW action carrying FLAG_ACTIVITY_NEW_TASK; next comes the notice action, and
		// then, for a data URI, the host or a non-empty id or package parameter. Example: a URI
		// with host "details" and id=123 counts as external because of the id.
		String intanceAction = intent.getAction();
		if (intent.getStringExtra("query") != null && ("android.intent.action.SEARCH".equals(intanceAction) || (Intent.ACTION_VIEW.equals(intanceAction) && ((intent
				.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0)))) {// 検索連携
			return true;
		} else if (ACTION_NOTICE_INFO.equals(intanceAction)) {// 通知アプリ連携
			return true;
		} else {
			Uri uri = intent.getData();
			if (null != uri) {
				String host = uri.getHost();
				String id = uri.getQueryParameter("id");
				String packageName = uri.getQueryParameter("package");

				if (HOST_DOWNLOAD.equals(host)) {
					return true;
				} else if (!TextUtils.isEmpty(id)) {
					return true;
				} else if (!TextUtils.isEmpty(packageName)) {
					return true;
				} else if (HOST_MYAPPLI.equals(host)) {
					return true;
				} else if (HOST_PACKLIST.equals(host)) {// パックアプリ一覧画面
					return true;
				} else if ("regist_aPass_member".equals(host)) {// a-PASS会員登録画面
					return true;
				} else if (HOST_UNSUBSCRIBE.equals(host)) {// a-PASS会員退会画面
					return true;
				} else if (HOST_SERVICES.equals(host)) {
					return true;
				} else if ("ad_setting".equals(host)) {
					return true;
				} else if (HOST_MKTAPP_SETTING.equals(host)) {
					return true;
				} else if (HOST_NON_APASS_APP_LIST.equals(host)
						&& !getResources().getBoolean(R.bool.is_ymb_device)) {
					// The non-supported app list link counts only on devices whose is_ymb_device
					// resource is false.
					return true;
				} else if (HOST_MYAPPS_LIST.equals(host)) {
					return true;
				} else if (HOST_LOG_SETTING.equals(host)) {
					return true;
				} else if ("shortcut_app_list".equals(host)) {
					return true;
				} else if (HOST_APP_VIEW.equals(host)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 外部連携の内容に応じて画面遷移する。
	 */
	private boolean cooperationFromExternal(Intent intent) {
		// Routes the intent to a screen or flow and returns true when one was chosen. Branches are
		// tried in order, so a download host wins over an id parameter, and the 372 detail host is
		// matched before the generic id and package branches.
		String intanceAction = intent.getAction();
		String query = intent.getStringExtra("query");
		if (query != null
				&& ("android.intent.action.SEARCH".equals(intanceAction) || (Intent.ACTION_VIEW
						.equals(intanceAction) && ((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0)))) {// 検索連携

			pushSearchPage(query);
			return true;
		} else if (ACTION_NOTICE_INFO.equals(intanceAction)) {// 通知アプリ連携
			// The action is reset to MAIN, so the same intent no longer matches the notice branch
			// later.
			intent.setAction("android.intent.action.MAIN");
			startActivityForResult(new Intent(this, NoticeInfoActivity.class),
					REQUEST_CODE_NOTICEINFO_ACTIVITY);
			return true;
		} else {
			Uri uri = intent.getData();
			if (null != uri) {
				String host = uri.getHost();
				String id = uri.getQueryParameter("id");
				String packageName = uri.getQueryParameter("package");
				String referer = uri.getQueryParameter("referer");
				String provide_target = uri.getQueryParameter("provide_target");

				if (HOST_DOWNLOAD.equals(host)) {
					// A download link without an id opens the top page in a browser instead.
					if (TextUtils.isEmpty(id)) {

						startBrowser();
						return true;
					}

					tabChanging(R.id.main_tab_top);
					// トップ＆定番ランキング画面へ遷移
					Intent intentForTopActivity = new Intent(
							getApplicationContext(),
							ActivityTopAndRecommends.class);

					// ダウンロード対象
					intentForTopActivity.putExtra("DOWNLOAD_APPS", id.trim());
					// The id was trimmed and passed as DOWNLOAD_APPS; the referer is added only
					// when present, also trimmed.
					intentForTopActivity.putExtra("BOOT_INTENT", isBootActivityByIntent);

					if(!TextUtils.isEmpty(referer)){
						intentForTopActivity.putExtra("REFERER_ID", referer.trim());
					}

					dismissDownloadIntentConnectDialog();
					startLocalActivity(intentForTopActivity, Constants.REQUEST_CODE_TOP_AND_RECOMMENDS);
					return true;
				} else if (LaunchType.DETAILS372.getHost().equals(host)) {// 詳細画面
					PUSH_DETAIL_TYPE type;
					// An id takes precedence over a package name; with neither, the browser opens
					// and false is returned.
					if (!TextUtils.isEmpty(id)) {
						type = PUSH_DETAIL_TYPE.TYPE_ID;
					} else if (!TextUtils.isEmpty(packageName)) {
						type = PUSH_DETAIL_TYPE.TYPE_PACKAGE_NAME;
						id = packageName;
					} else {
						startBrowser();
						return false;
					}

					tabChanging(R.id.main_tab_top);
					pushDetail372Page(type, id, referer, provide_target);
					return true;
				} else if (!TextUtils.isEmpty(id) && !"user_agreement".equals(host)) {// 詳細画面
					tabChanging(R.id.main_tab_top);
					pushDetailPage(PUSH_DETAIL_TYPE.TYPE_ID, id, referer,
							provide_target);
					return true;
				} else if (!TextUtils.isEmpty(packageName)) {
					// パッケージ名指定の詳細画面
					tabChanging(R.id.main_tab_top);
					pushDetailPage(PUSH_DETAIL_TYPE.TYPE_PACKAGE_NAME,
							packageName, referer, provide_target);
					return true;
				} else if (HOST_PACKLIST.equals(host)) { // パックアプリ一覧画面
					tabChanging(R.id.main_tab_top);
					pushPackAppListPage(
							uri.getQueryParameter("packId"),
							uri.getQueryParameter("packMontlyAccountFlg"));
					return true;
				} else if ("regist_aPass_member".equals(host)) {// a-PASS会員登録画面
					// 計測
					mTimingLogger = KLog
							.startSimpleSubstanceTimingLogger("auスマートパス入会機能");

					registBuMember();
					return true;
				} else if (HOST_UNSUBSCRIBE.equals(host)) {// a-PASS会員退会画面
					// 計測
					mTimingLogger = KLog
							.startSimpleSubstanceTimingLogger("auスマートパス退会機能");

					// Example: type=1 selects premium unsubscription; a missing or different type
					// selects the standard one.
					if ("1".equals(uri.getQueryParameter("type"))) {
						// プレミアム退会
						isUnscribePremium = true;
					} else {
						// 通常退会
						isUnscribePremium = false;
					}

					unsubscribeBuMemberFromCooperation();
					return true;
				} else if (HOST_SERVICES.equals(host)) {
					// 計測
					mTimingLogger = KLog
							.startSimpleSubstanceTimingLogger("月額サービス連携機能");

					showServicesappLnkFromCooperation();
					return true;
				} else if (HOST_MKTAPP_SETTING.equals(host)) {
					// 計測
					mTimingLogger = KLog
							.startSimpleSubstanceTimingLogger("アプリ設定機能");

					tabChanging(R.id.main_tab_top);
					changePage(CHANGE_PAGE_PREFERENCE);
					return true;
				} else if (LaunchType.MKTAPP_SETTING372.getHost().equals(
						host)) {
					// 計測
					mTimingLogger = KLog.startSimpleSubstanceTimingLogger("アプリ設定機能");

					tabChanging(R.id.main_tab_top);
					changePage(host);
					return true;
				} else if (HOST_NON_APASS_APP_LIST.equals(host)
						&& !getResources().getBoolean(R.bool.is_ymb_device)) {
					// 計測
					mTimingLogger = KLog
							.startSimpleSubstanceTimingLogger("auスマートパス非対応アプリ一覧");

					tabChanging(R.id.main_tab_category);
					changePage(CHANGE_PAGE_NON_APASS_APP_LIST);
					return true;
				} else if (HOST_MYAPPS_LIST.equals(host) || HOST_MYAPPLI.equals(host)) {
					// getQueryParameter throws UnsupportedOperationException for an opaque URI;
					// the tab id then falls back to null.
					try {
						// マイアプリの表示タブを指定する
						myapp_tab_id = uri.getQueryParameter("tab_id");
					} catch (NullPointerException ea){
						myapp_tab_id = null;
					} catch(UnsupportedOperationException eb){
						myapp_tab_id = null;
					}
					tabChanging(R.id.main_tab_myappli);
					// マイアプリ画面へ遷移
					changePage(CHANGE_PAGE_MY_APP_LIST);
					return true;
				} else if (LaunchType.MYAPPS_LIST372.getHost().equals(host)) {
					// マイアプリ画面へ遷移
					tabChanging(R.id.main_tab_myappli);
					pushMyAppli372Page();
					return true;
				} else if (HOST_LOG_SETTING.equals(host)) {
					// 計測
					mTimingLogger = KLog
							.startSimpleSubstanceTimingLogger("アプリ利用ログ機能");

					onClickLogSettingFromCooperation();

					return true;
				} else if ("shortcut_app_list".equals(host)) {
					tabChanging(R.id.main_tab_top);

					pushShortcutAppListPage(referer);
					return true;
				} else if (HOST_APP_VIEW.equals(host)) {
					// 計測
					mTimingLogger = KLog.startSimpleSubstanceTimingLogger("CPアプリ起動");

					pushCpApplication(uri);
					return true;

				} else if("user_agreement".equals(host) && (2 == ProtectedDataManager.getInstance().getDeviceAuthType(this))){
					// ユーザ利用許諾連携 application_idのチェック
					EnumMap<KStringUtil.VALID_FLG,String> rulePW = new EnumMap<KStringUtil.VALID_FLG,String>(KStringUtil.VALID_FLG.class);
					rulePW.put(KStringUtil.VALID_FLG.MASK, "^[a-zA-Z0-9 -/:-@\\[-\\`\\{-\\~]{13}$");
					rulePW.put(KStringUtil.VALID_FLG.REQUIRED, null);

					boolean appIdmatch=KStringUtil.checkString(rulePW, id);
					if(appIdmatch){
						// 計測
						mTimingLogger = KLog
								.startSimpleSubstanceTimingLogger("ユーザ利用許諾起動");
						pushUserAgreement(id);
					}else{
						startBrowser();
					}
					return true;
				}
				// Any host not matched above opens a top page in a browser, and the method returns
				// false.
				startBrowser();
			}
		}
		return false;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			keyBacked = false;
		}

		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// 初期化処理未完了時は、キー操作を受け付けない
		if(!doneInitialize){
			// Until startup is done, every key, back included, is consumed.
			return true;
		}
		// The registration manager gets the key first and consumes it when it returns true.
		if(mBuRegistrationManager != null && mBuRegistrationManager.onKeyDown(event)  ){
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 渡されたIDのRadioボタンを「選択ずみ」状態にする
	 *
	 * @param id
	 *            選択状態にするRadioボタンのID
	 */
	private void tabChanging(int id) {
		// Integer.MIN_VALUE leaves currentId unchanged.
		if (Integer.MIN_VALUE != id) {
			currentId = id;
		}
		startedDirect = false;
		ControlClickRadioButton previous = currentButton;
		currentButton = (ControlClickRadioButton) findViewById(id);
		// The previous button is unchecked only when a different button is selected. If the id is
		// not found, currentButton becomes null and nothing is checked.
		if (currentButton != null && previous != currentButton) {
			if (previous != null) {
				previous.setChecked(false);
			}
			currentButton.setChecked(true);
		}
	}

	/**
	 * 渡されたIDのRadioボタンを「選択ずみ」状態にする
	 *
	 * @param id
	 *            選択状態にするRadioボタンのID
	 */
	private void tabChecked(int id) {
		if(Integer.MIN_VALUE != id){
			currentId = id;
		}
		// Unlike tabChanging, this does not uncheck a previous button, which suits a freshly
		// inflated layout.
		currentButton = (ControlClickRadioButton) findViewById(id);
		if(currentButton == null){
			return;
		}
		currentButton.setChecked(true);
	}

	/**
	 * @return 検索ボタンのクリックリスナ
	 */
	public View.OnClickListener getSearchButtonClickListener() {
		return mSearchButttonClickListener;
	}

	/**
	 * ソート項目選択リスナを設定する
	 *
	 * @param listener
	 */
	public void setOnSortSelectListener(OnSortSelectListener listener) {
		this.listener = listener;
	}

	/**
	 * アプリ詳細画面へ遷移する.
	 *
	 * @see PUSH_DETAIL_TYPE
	 */
	private void pushDetailPage(PUSH_DETAIL_TYPE type, String parameter, String referer,
			String provide_target) {
		pushDetailPage(type, parameter, referer, provide_target, new Intent(
				getApplicationContext(), ActivityDetail.class));
	}

	private void pushDetail372Page(PUSH_DETAIL_TYPE type, String parameter,
			String referer, String provide_target) {
		pushDetailPage(type, parameter, referer, provide_target, new Intent(
				getApplicationContext(), ActivityDetail372.class));
	}

	private void pushDetailPage(PUSH_DETAIL_TYPE type, String parameter,	String referer, String provide_target, Intent detailIntent) {
		// リファラーの設定
		if (TextUtils.isEmpty(referer)) {
			// An empty referer is replaced by the outside-referer string resource.
			referer = getString(R.string.referer_id_from_outside);
		}

		// TYPE_ID sends the value as ID_APPLICATION and TYPE_PACKAGE_NAME as ID_PACKAGE_NAME;
		// provide_target is added only when non-empty.
		if (PUSH_DETAIL_TYPE.TYPE_ID == type) {
			detailIntent.putExtra("ID_APPLICATION", parameter);
		} else {
			detailIntent.putExtra("ID_PACKAGE_NAME", parameter);
		}
		detailIntent.putExtra("ID_REFERER", referer);
		if(!TextUtils.isEmpty(provide_target)){
			detailIntent.putExtra("provide_target", provide_target);
		}

		startLocalActivity(detailIntent, Constants.REQUEST_CODE_DETAIL);
		startedDirect = true;
	}

	/**
	 * アプリ検索画面へ遷移する.
	 *
	 * @param parameter 検索キーワード
	 */
	private void pushSearchPage(String parameter) {
		Intent intentSearch = null;
		// Phones get ActivitySearch and other devices get ActivitySearchTablet; the keyword and
		// the quick-search referer are passed as extras.
		if (KCheckUtil.isSmartPhone(this)) {
			intentSearch = new Intent(getApplicationContext(), ActivitySearch.class);
		} else {
			intentSearch = new Intent(getApplicationContext(),
					ActivitySearchTablet.class);
		}

		intentSearch.putExtra("keyword", parameter);
		intentSearch.putExtra("qsb",
				getString(R.string.referer_id_quick_search));

		startLocalActivity(intentSearch, Constants.REQUEST_CODE_SEARCH);
		startedDirect = true;
	}

	/**
	 * au スマートパス非対応アプリ一覧画面へ遷移する.
	 */
	private void pushAppListPage() {
		// The category code "000" and the non-member list title are handed to the phone or tablet
		// list screen.
		Intent intentApplicationList = KCheckUtil.isSmartPhone(this)	?
								ActivityApplicationList.createIntent(this,
						"000", getString(R.string.app_list_non_bu_title), true)
						: ActivityApplicationListTablet.createIntent(this,
						"000", getString(R.string.app_list_non_bu_title), true);

		startLocalActivity(intentApplicationList, Constants.REQUEST_CODE_APPLICATION_LIST);
	}

	/**
	 * アプリ設定画面へ遷移する.
	 */
	private void pushPreferencePage(boolean isEx) {
		// isEx picks the 372 preference screen. The timing logger is closed and cleared here.
		Class nextActivity = isEx ? ActivityPreference372.class : ActivityPreference.class;
		Intent intentPreference = new Intent(getApplicationContext(), nextActivity);
		startLocalActivity(intentPreference, Constants.REQUEST_CODE_PREFERENCE);

		KLog.putSimpleSubstanceTimingLogger(mTimingLogger, "アプリ設定画面呼出し");
		KLog.endSimpleSubstanceTimingLogger(mTimingLogger);
		mTimingLogger = null;
	}

	/**
	 * マイアプリ画面へ遷移する.
	 */
	private void pushMyAppliPage() {
		Intent intentMyAppli = KCheckUtil.isSmartPhone(this) ? new Intent(
				getApplicationContext(), ActivityMyDownloads.class)
				: new Intent(getApplicationContext(),
						ActivityMyDownloadsTablet.class);

		// The tab id is forwarded only when the link supplied one.
		if (myapp_tab_id != null) {
			intentMyAppli.putExtra("tab_id", myapp_tab_id);
		}

		startLocalActivity(intentMyAppli, Constants.REQUEST_CODE_MY_DOWNLOADS);
	}

	private void pushMyAppli372Page() {
		Intent intentMyAppli = KCheckUtil.isSmartPhone(this) ? new Intent(
				getApplicationContext(), ActivityMyDownloads372.class)
				: new Intent(getApplicationContext(),
						ActivityMyDownloadsTablet372.class);
		startLocalActivity(intentMyAppli, Constants.REQUEST_CODE_MY_DOWNLOADS_372);
	}

	/**
	 * パックアプリ一覧画面へ遷移する.
	 * @param packId
	 * @param packMontlyAccountFlg
	 */
	private void pushPackAppListPage(String packId, String packMontlyAccountFlg) {
		Intent intentPackAppList = new Intent(getApplicationContext(), ActivityPackAppList.class);
		// packId and the monthly flag are passed through as read from the URI; either may be null.
		intentPackAppList.putExtra("packId", packId);
		intentPackAppList.putExtra("PARAM_PACK_MONTHLY_ACCOUNTFLG", packMontlyAccountFlg);
		startLocalActivity(intentPackAppList, Constants.REQUEST_CODE_PACK_APP_LIST);
	}

	/**
	 * au オススメアプリ画面へ遷移する
	 */
	private void pushShortcutAppListPage(String referer) {
		Intent intent = new Intent(getApplicationContext(), ActivityShortcutAppList.class);
		if(!TextUtils.isEmpty(referer)){
			intent.putExtra("REFERER_ID", referer.trim());
		}
		// Marks the call state as CALL_STATE_INTENT_START. The timing logger is then closed and
		// cleared.
		intent.putExtra("KEY_CALL_STATE", ActivityShortcutAppList.CALL_STATE_INTENT_START);
		startLocalActivity(intent, Constants.REQUEST_CODE_SHORTCUT_APP_LIST);

		// 計測
		KLog.putSimpleSubstanceTimingLogger(mTimingLogger, "auオススメアプリ画面呼出し");
		KLog.endSimpleSubstanceTimingLogger(mTimingLogger);
		mTimingLogger = null;
		startedDirect = true;
	}

	/**
	 * CPアプリを起動する.<br>
	 * 未インストールまたはバージョンが古い場合は詳細画面へ遷移する.
	 * @param accessUri
	 */
	private void pushCpApplication(Uri accessUri) {
		KLog.putSimpleSubstanceTimingLogger(mTimingLogger, "初期化処理開始");
		Map<Object,String> mapCpAppParams = new HashMap<Object,String>();
		try{
			// All parameters are read without URL decoding. An opaque URI makes the query read
			// throw UnsupportedOperationException, and the browser opens instead.
			CPAPP_PARAMS[] cpAppParams = CPAPP_PARAMS.values();
			for(CPAPP_PARAMS param : cpAppParams){
				mapCpAppParams.put(param, KStringUtil.getQueryParameterNotDecode(accessUri, param.getKeyName()));
			}
		}catch(UnsupportedOperationException e){
			startBrowser();
			return ;
		}
		KLog.putSimpleSubstanceTimingLogger(mTimingLogger, "初期化処理終了");
		KLog.putSimpleSubstanceTimingLogger(mTimingLogger, "バリデーションチェック開始");
		// Any rule violation sends the user to the browser instead of launching anything.
		if(!checkStartCpApplicationParams(accessUri,mapCpAppParams)){
			//チェック違反
			startBrowser();
			return ;
		}
		KLog.putSimpleSubstanceTimingLogger(mTimingLogger, "バリデーションチェック終了");

		String id = mapCpAppParams.get(CPAPP_PARAMS.APP_ID);
		String packageName = mapCpAppParams.get(CPAPP_PARAMS.PACKAGE_NAME);
		String referer = mapCpAppParams.get(CPAPP_PARAMS.REFERER);
		String applicationVersionCode = mapCpAppParams.get(CPAPP_PARAMS.VERSION_CODE);

		Map<String,String> opt = new HashMap<String,String>();
		// Collects up to OPTION_MAX name/value pairs, skipping pairs with an empty name. Example:
		// option_name2=k without option_value2 passes validation and is stored as k mapped to
		// null.
		for(int i = 1;i <= OPTION_MAX;++i){
			String optionNamex = mapCpAppParams.get(CPAPP_PARAMS.valueOf("OPTION_NAME" + i));
			String optionValuex = mapCpAppParams.get(CPAPP_PARAMS.valueOf("OPTION_VALUE" + i));
			if(!TextUtils.isEmpty(optionNamex)){
				opt.put(optionNamex, optionValuex);
			}
		}

		KPackageManager packageManager = new KPackageManager(this);

		// If the app is not installed, the detail page for the application id opens instead, with
		// the given referer.
		if(!packageManager.existsPackageWithStub(packageName, true))
		{
			// アプリ未インストールの場合,アプリ詳細画面へ遷移
			KLog.d("CPアプリ起動", "詳細画面遷移:アプリ未インストール");
			tabChanging(R.id.main_tab_top);
			pushDetailPage(PUSH_DETAIL_TYPE.TYPE_ID, id, referer, null);
			return;
		}

		//バージョンコード指定がある場合
		if(!TextUtils.isEmpty(applicationVersionCode)) {
			KLog.d("CPアプリ起動", "バージョンコード指定あり");

			int pkgVerCode = packageManager.getVersionCode(packageName);
			// Example: an installed version of 41 with a request of "42" opens the detail page,
			// while a request of "41" or lower launches the app. Validation limited the value to 1
			// to 10 digits.
			int paramVerCode = Integer.parseInt(applicationVersionCode);
			//インストール済みアプリのバージョンコードが,指定のバージョンコードより小さい場合
			if(pkgVerCode < paramVerCode) {
				KLog.d("CPアプリ起動", "詳細画面遷移:バージョンコード不一致");
				tabChanging(R.id.main_tab_top);
				pushDetailPage(PUSH_DETAIL_TYPE.TYPE_ID, id, referer, null);
				return;
			}
		}

		// カテゴリがLAUNCHERであるIntentを取得
		Intent intentCpActivity = packageManager.getMainActivityIntent(packageName);

		// getMainActivityIntent gives the package's launcher intent; when it is null, an error
		// dialog is shown instead.
		try {
			if (null != intentCpActivity) {
				// インテントにオプション情報を設定する
				Iterator<String> itr = opt.keySet().iterator();
				String key = null;
				String value = null;
				// Each option becomes a string extra on the launched app's intent.
				while(itr.hasNext()){
					key = itr.next();
					value = opt.get(key);
					intentCpActivity.putExtra(key, value);
				}
				// The app is launched through the application context and this activity then
				// closes. Any exception shows an error dialog that closes the activity instead.
				KLog.endSimpleSubstanceTimingLogger(mTimingLogger);
				// インテントを実行
				getApplicationContext().startActivity(intentCpActivity);
				// アクティビティを終了
				finish();
			} else {
				KLog.d("CPアプリ起動", "CPアプリ起動不可:Activity無し");
				showCpAppIntentErrorDialog();
			}
		} catch (Exception e) {
			KLog.d("CPアプリ起動", "CPアプリ起動不可:" + e);
			showCpAppIntentErrorDialog();
		}
	}

	/**
	 * CPアプリ起動パラメータチェック
	 * @param accessUri アクセスURI
	 * @param params 検査パラメータ
	 * @return true=>パラメータチェックOK,false=>NG
	 */
	private boolean checkStartCpApplicationParams(Uri accessUri,Map<Object,String> params){
		EnumMap<KStringUtil.VALID_FLG,String> rulePW = null;

		// For each parameter, an optional one that is empty is skipped, a required one gets the
		// REQUIRED rule, and every checked value must match the parameter's pattern.
		for (CPAPP_PARAMS param : CPAPP_PARAMS.values()) {
			String value = params.get(param);

			rulePW = new EnumMap<KStringUtil.VALID_FLG, String>(KStringUtil.VALID_FLG.class);
			if (param.getRequierdFlg() == false) {
				//必須でない場合は設定が無ければ検査しない。
				if (TextUtils.isEmpty(value)) {
					continue;
				}
			} else {
				rulePW.put(KStringUtil.VALID_FLG.REQUIRED, null);
			}
			rulePW.put(KStringUtil.VALID_FLG.MASK, param.getCheckValidate());

			if (!KStringUtil.checkString(rulePW, value)) {
				KLog.d("CPアプリ起動", "ValidationError:" + param.getKeyName() + "=" + value);
				return false;
			}
		}

		//オプションのチェック
		for(int i = 1;i <= OPTION_MAX;++i){
			// The pairs are checked next: a name that is present but empty fails, and a value
			// without a name fails. Example: option_value3=x alone returns false, while
			// option_name3=k alone passes.
			String keyname = params.get(CPAPP_PARAMS.valueOf("OPTION_NAME" + i));
			String valname = params.get(CPAPP_PARAMS.valueOf("OPTION_VALUE" + i));

			//キー値指定がある場合
			if (keyname != null) {
				if (keyname.length() == 0) {
					KLog.d("CPアプリ起動", "ValidationError:" + "option_name" + i + "="	+ keyname
							+ "&"
							+ "option_value" + i + "=" + valname);
					return false;
				}
			}else{
				//値だけ指定されている場合
				if (valname != null) {
					KLog.d("CPアプリ起動", "ValidationError:" + "option_name" + i + "="	+ keyname
							+ "&"
							+ "option_value" + i + "=" + valname);
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * CPアプリが起動できないときダイアログを表示
	 */
	private void showCpAppIntentErrorDialog(){

		DialogManager dialogManager = DialogManager
				.getInstance();
		DialogParameter dialogParameter = new DialogParameter();
		dialogParameter = new DialogParameter();

		// ダイアログパラメータの設定
		dialogParameter.put("KEY_DIALOG_TITLE",
				getString(R.string.dig_title_err));
		dialogParameter.put("KEY_DIALOG_MESSAGE",
				getString(R.string.dig_message_cannot_start_app));
		dialogParameter.put(
				"KEY_DIALOG_POSITIVE_BUTTON",
				getString(R.string.dig_btn_ok));
		// Any button closes the activity.
		DialogCallback callback = new DialogCallback() {
			@Override
			public void dialogEvent(DialogCallback.DIALOG_URGE status,
					DialogParameter param) {
				ActivityMain.this.finish();
			}
		};
		// ダイアログ表示
		dialogManager.showDialog(DialogType.ERROR, callback,
				dialogParameter);
	}

	/**
	 * 月額サービス連携(外部連携)
	 */
	private void showServicesappLnkFromCooperation() {
		DialogManager dialogManager = DialogManager
				.getInstance();
		AuthChecker authChecker = new AuthChecker();
		authChecker.check(ActivityMain.this, marketAuthManager,
				dialogManager, new AuthChecker.AuthListener() {
					@Override
					public void onSuccess() {
						KLog.putSimpleSubstanceTimingLogger(mTimingLogger,
								"認証処理完了");

						// 重要なお知らせダイアログがある場合には閉じる
						DialogManager dialogManager = DialogManager
								.getInstance();
						// An important info dialog still on screen is closed, so the service
						// screen or the browser replaces it.
						DialogBase currentDialog = dialogManager
								.getCurrentDialog();
						if (null != currentDialog) {
							if (DialogType.IMPORTANTO_INFO == currentDialog.type) {
								dialogManager
										.finished(DialogType.IMPORTANTO_INFO);
							}
						}

						DataManager dataManagerInstance = DataManager
								.getInstance();

						// A-PASSユーザ
						if ("1".equals(dataManagerInstance.getBuFlag())) {
							// Members open the service screen; everyone else gets a top page in a
							// browser.
							Intent intent = new Intent(
									getApplicationContext(),
									ActivityServicesApp.class);
							intent.putExtra("KEY_FROM_LINK_DIALOG", mServiceAppLinkFromDialog);
							startLocalActivity(intent, Constants.REQUEST_CODE_SERVICES_APP);

							// 計測
							KLog.putSimpleSubstanceTimingLogger(mTimingLogger,
									"月額サービス連携画面呼出し");
						} else {
							// A-PASS非加入ユーザ
							startBrowser();
						}

						KLog.endSimpleSubstanceTimingLogger(mTimingLogger);
						mTimingLogger = null;
					}

					@Override
					public void onError(AuthChecker.ErrorType errorType, int resultCode) {
						if (!isBootActivityByIntent) {
							finish();
						}
					}
				});

		// 計測
		KLog.putSimpleSubstanceTimingLogger(mTimingLogger, "認証処理呼出し");
	}

	/**
	 * Entry point for the services flow: after authentication it closes any important info dialog,
	 * shows progress and requests contract status, which monthlyServiceListCB turns into the
	 * service screen, a browser page or an error dialog.
	 */
	public void showServicesAppLnk(final boolean isFromDialog){
		DialogManager dialogManager = DialogManager.getInstance();
		AuthChecker authChecker = new AuthChecker();
		authChecker.check(ActivityMain.this, marketAuthManager,
				dialogManager, new AuthChecker.AuthListener() {
					@Override
					public void onSuccess() {
						// 重要なお知らせダイアログがある場合には閉じる
						DialogManager dialogManager = DialogManager
								.getInstance();
						DialogBase currentDialog = dialogManager
								.getCurrentDialog();
						if (null != currentDialog) {
							if (DialogType.IMPORTANTO_INFO == currentDialog.type) {
								dialogManager.finished(DialogType.IMPORTANTO_INFO);
							}
						}

						showProgress();

						BuContractStatusManager manager = new BuContractStatusManager(
								logicManager);
						manager.setCallBackListener(monthlyServiceListCB);
						manager.requestContractStatus();
						// Stored for monthlyServiceListCB, which reads it when the status result
						// arrives.
						mServiceAppLinkFromDialog = isFromDialog;
					}

					@Override
					public void onError(AuthChecker.ErrorType errorType, int resultCode) {
						if (!isBootActivityByIntent) {
							finish();
						}
					}
				});
	}

	private void showProgress() {
		DialogALMLManager dlg = DialogALMLManager.getInstance();
		// Progress goes to DialogALMLManager when that manager has an activity, else to
		// DialogManager; hideProgress makes the same choice, so it closes the dialog that was
		// opened.
		if(dlg.hasActivity()){
			dlg.showDialog(DialogType.SEND_PROGRESS, null, null);
		}else{
			DialogManager.getInstance().showDialog(DialogType.SEND_PROGRESS, null, null);
		}
	}

	private void hideProgress() {
		DialogALMLManager dlg = DialogALMLManager.getInstance();
		if(dlg.hasActivity()){
			dlg.finished(DialogType.SEND_PROGRESS);
		}else{
			DialogManager.getInstance().finished(DialogType.SEND_PROGRESS);
		}
	}

	private void registBuMember() {
		// Registration always starts with the authentication check.
		this.preRegistrationCheck();
	}

	/**
	 * a-PASS 入会前の認証チェック
	 */
	private void preRegistrationCheck() {

		DialogManager dialogManager = DialogManager.getInstance();
		AuthChecker authChecker = new AuthChecker();

		// mBuRegistListener then decides between the interim error and the registration dialog.
		authChecker.check(ActivityMain.this, marketAuthManager, dialogManager,
		    mBuRegistListener);

		// 計測
		KLog.putSimpleSubstanceTimingLogger(mTimingLogger, "認証処理呼出し");
	}

	/**
	 * 指定の画面を表示する
	 *
	 * @param _pageFlg
	 *            画面遷移フラグ
	 */
	public void changePage(String _pageFlg) {
		// Flags other than the four handled here open nothing.
		if (_pageFlg.equals(CHANGE_PAGE_PREFERENCE)) {
			// アプリ設定画面へ遷移
			pushPreferencePage(false);
			KLog.putSimpleSubstanceTimingLogger(mTimingLogger, "アプリ設定画面呼出し");
		}else if(_pageFlg.equals(LaunchType.MKTAPP_SETTING372.getHost())){
			pushPreferencePage(true);
			KLog.putSimpleSubstanceTimingLogger(mTimingLogger, "アプリ設定画面(372)呼出し");
		}else if (_pageFlg.equals(CHANGE_PAGE_NON_APASS_APP_LIST)) {
			// au スマートパス非対応アプリ一覧画面へ遷移
			pushAppListPage();
			KLog.putSimpleSubstanceTimingLogger(mTimingLogger, "auスマートパス非対応アプリ一覧画面呼出し");
		} else if (_pageFlg.equals(CHANGE_PAGE_MY_APP_LIST)) {
			// マイアプリ画面へ遷移
			pushMyAppliPage();
		}

		startedDirect = true;
	}

	/**
	 * 外部連携からの退会処理
	 */
	private void unsubscribeBuMemberFromCooperation() {

		DialogManager dialogManager = DialogManager.getInstance();
		AuthChecker authChecker = new AuthChecker();

		// Decides with the flags left in DataManager by authentication, unlike
		// mBuUnsubscribeListener, which fetches fresh status.
		authChecker.check(ActivityMain.this, marketAuthManager, dialogManager,
				new AuthChecker.AuthListener() {
					@Override
					public void onSuccess() {
						// 計測
						KLog.putSimpleSubstanceTimingLogger(mTimingLogger,
								"認証処理完了通知");

						DataManager dManager = DataManager.getInstance();
						String buFlag = dManager.getBuFlag();
						boolean premiumFlag = DataManager
								.getInstance().getPremiumFlag();
						DialogManager dialogManager = DialogManager
								.getInstance();
						mBuRegistrationManager = new BuRegistrationManager(
								ActivityMain.this, dialogManager,
								logicManager);

						if ("1".equals(buFlag)) {
							String bundlingFlag = DataManager.getInstance()
									.getBundleFlg();
							// The checks run in the same order as in mBuUnsubscribeListener:
							// premium mismatch, then bundle contract, then the app list request.
							// Non-members get the already-unsubscribed dialog.
							if (premiumFlag != isUnscribePremium) {
								// 会員種別と退会種別が異なる場合
								mBuRegistrationManager.showMemberStatusError(mBuMemberStatusErrorCallback,
										isUnscribePremium);
							} else if ("1".equals(bundlingFlag)) {
								// バンドル契約中の場合
								UnsubscribeHandler handler = new UnsubscribeHandler(ActivityMain.this);
								handler.showContractStatusError(contractStatusErrorCallback);
							} else {
								// a-PASS退会処理実行
								getUnsubscriptionAppInfoData();
							}
						} else {
							// すでに退会している場合
							mBuRegistrationManager
									.showAlreadyBuUnsubscribeDialog(mBuAlreadyCallback, isUnscribePremium);
						}
					}

					@Override
					public void onError(AuthChecker.ErrorType errorType, int resultCode) {
						if (!isBootActivityByIntent) {
							finish();
						}
					}
				});

		// 計測
		KLog.putSimpleSubstanceTimingLogger(mTimingLogger, "認証処理呼出し");
	}

	/**
	 * 退会処理
	 */
	public void unsubscribeBuMember() {
		DialogManager dialogManager = DialogManager.getInstance();
		// Entry point that runs the unsubscription with freshly fetched status through
		// mBuUnsubscribeListener.
		new AuthChecker().check(this, marketAuthManager, dialogManager, mBuUnsubscribeListener);
	}

	/**
	 * 入会ダイアログを表示する
	 *
	 * @param isMember 会員か
	 */
	private void showBuRegistrationDialog(boolean isMember) {
		DialogManager dialogManager = DialogManager.getInstance();
		BuRegistrationManager manager = new BuRegistrationManager(this, dialogManager, logicManager);
		mBuRegistrationManager = manager;
		// Members see the already-registered dialog; others get the registration dialog with
		// buRegistrationCallBack. Either way the timing logger is closed.
		if (isMember) {
			manager.showAlreadyBuRegisteredDialog(mBuAlreadyCallback);
		} else {
			manager.setCallBackListener(buRegistrationCallBack);
			mBuRegistrationManager.showRegistrationDialog();
		}
		KLog.putSimpleSubstanceTimingLogger(mTimingLogger, "入会ダイアログ表示呼出し");
		KLog.endSimpleSubstanceTimingLogger(mTimingLogger);
		mTimingLogger = null;
	}

	/**
	 * 退会対象アプリリストを取得する
	 */
	private void getUnsubscriptionAppInfoData() {
		LogicParameter param = new LogicParameter();
		param.isSilentMode = false;
		KLog.i("ActivityPrefference", "onStart");
		// Re-initializes the logic manager and clears its suspended mark before starting
		// DELETE_BU_APP_LIST; the result arrives in mUnsubscriptionCallback.
		logicManager.initialize(this);
		logicManager.isSuspenedNow = false;
		logicManager.interruptStart(LogicType.DELETE_BU_APP_LIST, mUnsubscriptionCallback, param);
		logicManager.startQueue();
		KLog.putSimpleSubstanceTimingLogger(mTimingLogger, "DeleteBuAppList呼出し");
	}

	/**
	 * 退会ダイアログに表示するアプリリストを作成する
	 */
	private List<UnsubscribeData> getUnsubscriptionListData(List<ApplicationInfo> infoList) {
		List<UnsubscribeData> list = new ArrayList<UnsubscribeData>();
		KPackageManager packageManager = new KPackageManager(this);
		for (int i = 0; i < infoList.size(); i++) {
			ApplicationInfo info = infoList.get(i);
			// Null entries are skipped.
			if (info == null) {
				continue;
			}
			// An entry is listed when it has no package name, or when the package is installed and
			// its signature verifies, because && binds tighter than ||. Example: an empty package
			// name is listed, while an installed package with a wrong signature is not.
			if (TextUtils.isEmpty(info.getPackageName())
					|| packageManager.existsPackageWithStub(info.getPackageName(), true) && verifySignature(info)) {
				UnsubscribeData data = new UnsubscribeData();
				data.setName(info.getApplicationName());
				data.setIcon(info.getIcon());
				data.setProvider(info.getCreator());
				data.setImageUrl(info.getIcon_url());
				list.add(data);
			}
		}
		return list;
	}

	/**
	 * インストール済みアプリの署名を検証する
	 */
	private boolean verifySignature(ApplicationInfo appInfo) {
		String packageName = appInfo.getPackageName();
		String signature = appInfo.getSignature();
		KPackageManager packageManager = new KPackageManager(this);
		// Without a server signature, the installed signature is compared with the one cached for
		// the application id in myapp_map_cache, and a missing cache or entry means not verified.
		// With a server signature, existsPackage checks the package against it.
		if (TextUtils.isEmpty(signature)) {
			// 署名が無い場合はキャッシュの署名と比較する
			byte[] installedSignature = packageManager.getSignature(packageName);
			Map<String, String> cacheMap = KFileUtil.loadCachedMyApplicationsMap(this, "myapp_map_cache");
			String cachedSignature = null;
			if (cacheMap != null && cacheMap.size() != 0) {
				cachedSignature = cacheMap.get(appInfo.getApplicationId());
			}
			if (TextUtils.isEmpty(cachedSignature)) {
				return false;
			}
			return packageManager.isEqualSignature(installedSignature, cachedSignature);
		}
		return packageManager.existsPackage(packageName, signature);
	}

	/**
	 * 退会ダイアログを表示する
	 */
	private void showUnsubscriptionDialog(List<ApplicationInfo> appInfoList) {
		List<UnsubscribeData> unsubscriptionListData = getUnsubscriptionListData(appInfoList);
		// The full server list is kept for doUnsubscribe, even though the dialog shows only the
		// apps that passed getUnsubscriptionListData.
		appDataInfoList = appInfoList;
		mUnSubscribeAdapter = new UnsubscribeListAdapter(this, unsubscriptionListData);
		DialogUnsubscription.DialogUnsubscriptionMessageParameter parameter = new DialogUnsubscription.DialogUnsubscriptionMessageParameter();
		String serviceName;
		// The service name prefix depends on isUnscribePremium, and an empty list switches to the
		// empty-list message.
		if (isUnscribePremium) {
			serviceName = "Pontaパス";
		} else {
			serviceName = "Pontaパス ライト";
		}
		parameter.setTitle(serviceName + getResources().getString(R.string.dialog_unsubscription_title));
		if (unsubscriptionListData.size() > 0) {
			parameter.setMessage(serviceName + getResources().getString(R.string.dialog_unsubscription_message));
		} else {
			parameter.setMessage(serviceName + getResources().getString(R.string.dialog_unsubscription_message_empty));
		}
		parameter.setYesButton(getResources().getString(R.string.dialog_unsubscription_yes_button_text));
		parameter.setAdapter(mUnSubscribeAdapter);
		// Icons are requested before the dialog opens; their results update the shared adapter in
		// place.
		getApplicationIcons();
		DialogManager.getInstance().showDialog(DialogType.UNSUBSCRIPTION, unsubscriptionCallback, parameter);
		KLog.putSimpleSubstanceTimingLogger(mTimingLogger, "ダイアログ表示処理呼出し");
		KLog.endSimpleSubstanceTimingLogger(mTimingLogger);
		mTimingLogger = null;
	}

	/**
	 * アイコン未取得のアプリのアイコンを取得する
	 */
	private void getApplicationIcons() {
		if (mUnSubscribeAdapter == null) {
			return;
		}
		// Queues one silent GET_IMAGE task per row that lacks an icon but has an image URL,
		// carrying the row itself so mIconCallback can set its icon, then starts the queue once.
		for (int i = 0; i < mUnSubscribeAdapter.getCount(); i++) {
			UnsubscribeData item = mUnSubscribeAdapter.getItem(i);
			if (item.getIcon() == null && !TextUtils.isEmpty(item.getImageUrl())) {
				LogicParameter param = new LogicParameter();
				param.put("url", item.getImageUrl());
				param.put(PARAM_APPLICATION_INFO, item);
				param.isSilentMode = true;
				logicManager.setQueue(LogicType.GET_IMAGE, mIconCallback, param);
			}
		}
		logicManager.startQueue();
	}

	/**
	 * 退会完了ダイアログを表示する
	 */
	public void showUnsubscriptionCompleteDialog() {
		DialogCompletedMessage.DialogUnsubscriptionCompletedMessageParameter parameter = new DialogCompletedMessage.DialogUnsubscriptionCompletedMessageParameter();
		parameter.setTitle(getString(R.string.dialog_unsubscription_complete_title));
		parameter.setMessage(getString(R.string.dialog_unsubscription_complete_message));
		parameter.setYesButton(getString(R.string.dialog_unsubscription_complete_button));
		// unsubscriptionCompleteCallback closes the activity on OK.
		DialogManager.getInstance().showDialog(DialogType.COMPLETE_MESSAGE, unsubscriptionCompleteCallback, parameter);
	}

	private void showSelfVersionUpActivity() {
		startActivity(ActivitySelfVersionUp.createIntent(getApplicationContext(), url, version, dt));
	}

	/**
	 * 起動処理の次の段階を実行する
	 */
	private void doNext() throws Resources.NotFoundException, AppException {
		// Staged startup: each call runs the first unfinished stage, and stages that start
		// asynchronous work return and are resumed when their callback calls doNext again. Example
		// first pass: GET_AUONEID is queued; its callback sets isFinishGetAuoneId and calls
		// doNext, which starts the authorization check; that callback calls doNext, which loads
		// protected data and requests notices.
		if (doneInitialize) {
			nextScene();
			return;
		}
		if (!statusManager.isFinishGetAuoneId) {
			// InitializeLogicCallback marks this stage done on success or cancel and calls doNext.
			logicManager.setQueue(LogicType.GET_AUONEID, logicCallback, null);
			return;
		}
		if (!statusManager.isLoadAuth) {
			statusManager.isLoadAuth = true;
			new AuthChecker().isAuthorized(this, marketAuthManager, new AuthChecker.AuthCallback() {
				@Override
				public void onCheck(boolean isAuthorized) {
					try {
						doNext();
					} catch (Resources.NotFoundException e) {
						e.printStackTrace();
					} catch (AppException e) {
						e.printStackTrace();
					}
				}
			});
			return;
		}
		// Protected data is reloaded on every pass past the authorization stage.
		ProtectedDataManager.getInstance().loadProtectedData(this);
		if (statusManager.isNeedUpdate && !statusManager.isFinishUpdate) {
			// Without a usable download directory, the storage dialog opens, and its buttons are
			// handled by InitializeDialogCallback.
			if (!new DownloadHelper(getApplicationContext()).enableDownloadDirectory()) {
				showUnmoutExternalStrageDialog();
				return;
			}
			showSelfVersionUpActivity();
			finish();
			return;
		}
		if (!statusManager.isMarketAppInfo) {
			LogicParameter param = new LogicParameter();
			param.isSilentMode = true;
			// Silent request; InitializeLogicCallback either shows unseen notices or marks the
			// stage done and calls doNext.
			logicManager.setQueue(LogicType.APP_NOTIFICATION_INFO, logicCallback, param);
			logicManager.startQueue();
			return;
		}
		if (!statusManager.isNeedUpdate) {
			deviceInfoWrapper.loadDeviceInfo();
			// When no market auth update was started, nextScene runs directly; otherwise
			// updateMarketAuthListener calls it on success or error.
			if (!marketAuthManager.updateMarketAuth(updateMarketAuthListener, logicManager)) {
				nextScene();
			}
		}
	}

	private void showUnmoutExternalStrageDialog() {
		// Uses its own DialogManagerBase bound to this activity instead of the DialogManager
		// singleton.
		DialogManagerBase dialogManager = new DialogManagerBase();
		dialogManager.setActivity(this);
		dialogManager.showDialog(DialogType.UNAVAILABLE_STORAGE, dialogCallback, null);
	}

	public void setActionHeaderVisibility(int actionHeaderVisibility) {
		// The sort hint check runs before the header visibility changes, and the value is saved
		// for setMainView.
		checkActionBarSortHintVisibility();
		((FrameLayout) findViewById(R.id.main_action_header)).setVisibility(actionHeaderVisibility);
		mActionHeaderVisibility = actionHeaderVisibility;
	}

	public int getActionHeaderVisibility() {
		return mActionHeaderVisibility;
	}

	public void closeIme(){
		if(mSearchListManager != null){
			mSearchListManager.closeIme();
		}
	}

	/**
	 * ソートボタン表示時、初回のみソートヒントを表示する
	 */
	public void checkActionBarSortHintVisibility() {
		// The hint is shown the first time the sort button is visible, and storing
		// CHECKED_SORT_HINT (1) keeps it hidden afterwards. Example: a stored 0 with the button
		// visible shows the hint and stores 1, and any later call hides it.
		int sortHintState = KPreferenceUtil.getInt(getApplicationContext(), PREFERENCE_KEY_SORT_HINT, 0);
		ImageView sortButton = (ImageView) findViewById(R.id.action_bar_sort_button);
		LinearLayout sortHint = (LinearLayout) findViewById(R.id.main_sorthint);
		if (sortButton.getVisibility() == View.VISIBLE && CHECKED_SORT_HINT != sortHintState) {
			sortHint.setVisibility(View.VISIBLE);
			KPreferenceUtil.setInt(getApplicationContext(), PREFERENCE_KEY_SORT_HINT, CHECKED_SORT_HINT);
		} else {
			sortHint.setVisibility(View.GONE);
		}
	}

	public void resetSortCondition() {
		// Returns the sort dialog to its first-use state with item 0.
		sortDlgItemOld = 0;
		sortDlgItemsResult = 0;
	}

	/**
	 * @return マーケット起動中か
	 */
	public static boolean isMarketAppRunning(Context context){
		// Reads the flag set in onResume and cleared by finish, finishAndRemoveTask and onPause
		// while finishing; false when it was never set.
		return KPreferenceUtil.isBoolean(context,APPLICATION_STARTING,false);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The services screen is handled first. With no data nothing happens; if the screen was
		// opened from a dialog, the important info dialog is reopened on a later message loop
		// pass; otherwise the activity closes.
		if (requestCode == Constants.REQUEST_CODE_SERVICES_APP) {
			// 月額サービス連携画面から戻った場合
			if (data != null) {
				if (data.getBooleanExtra("KEY_FROM_LINK_DIALOG", false)) {
					new Handler(Looper.myLooper()).post(new Runnable() {
						@Override
						public void run() {
							showImportantInfoDialogWithoutConnect();
						}
					});
				} else {
					finish();
				}
			}
			return;
		}
		switch (requestCode) {
		case REQUEST_CODE_NOTICEINFO_ACTIVITY:
			// Back from the notice screen, startup continues with doNext on a later message loop
			// pass; any error becomes the general error dialog.
			new Handler(Looper.myLooper()).post(new Runnable() {
				@Override
				public void run() {
					try {
						doNext();
					} catch (Throwable e) {
						DialogManager.showGeneralError(e);
					}
				}
			});
			break;
		case REQUEST_CODE_SECURITY_PW_WEB_ACTIVITY:
			if (data == null) {
				break;
			}
			// A missing KEY_RESULT counts as 1, which closes the activity. A result of 0 stores
			// the result code and, after the account change check, reports the end of the step; 3
			// opens help unless KEY_RESULT_MENU_KIND is 1 and selects the top tab; any other value
			// shows an error dialog that closes the activity.
			int result = data.getIntExtra("KEY_RESULT", 1);
			if (result == 0) {
				mEndSecPwCode = data.getStringExtra("KEY_RESULT_CODE");
				DialogManager dialogManager = DialogManager.getInstance();
				dialogManager.setActivity(this);
				new AuthChecker().checkWithDispDialogChangeAuId(this, marketAuthManager, dialogManager,
						new AuthChecker.AuthListener() {
							@Override
							public void onSuccess() {
								notifyEndSecurityPwWeb(mEndSecPwCode);
							}

							@Override
							public void onError(AuthChecker.ErrorType errorType, int resultCode) {
								finish();
							}
						}, true);
				break;
			}
			if (result == 1) {
				finish();
				break;
			}
			if (result == 3) {
				Intent menuIntent = null;
				if (1 != data.getIntExtra("KEY_RESULT_MENU_KIND", 0)) {
					menuIntent = new Intent(getApplicationContext(), ActivityHelp.class);
				}
				try {
					if (menuIntent != null) {
						startLocalActivity(menuIntent, Constants.REQUEST_CODE_SCURITY_PW_MENU);
					}
					tabChanging(R.id.main_tab_top);
				} catch (Throwable e) {
					e.printStackTrace();
				}
				break;
			}
			DialogYesOnlyMessage.DialogParameterForYesOnlyMessage message = new DialogYesOnlyMessage.DialogParameterForYesOnlyMessage();
			message.setMessage(getString(R.string.dlg_sec_pw_err_message));
			message.setYesButton(getString(R.string.dig_btn_yes));
			DialogManager errorDialogManager = DialogManager.getInstance();
			errorDialogManager.setActivity(this);
			errorDialogManager.showDialog(DialogType.YES_ONLY_MESSAGE, mSecPwErrCallback, message);
			break;
		case REQUEST_CODE_PERMISSION_CHECK:
			// Any result other than RESULT_OK reruns init, which checks again and may reopen the
			// permission screen.
			if (resultCode != RESULT_OK) {
				init(null);
				return;
			}
			// If permissions are still missing after the screen reported OK, the activity closes
			// and its task is removed.
			if (!SelfPermissionChecker.backgroundCheck(this, false, iconTapFlag, true)) {
				finishAndRemoveTask();
				return;
			}
			start();
			break;
		case REQUEST_CODE_PERMISSION_SHOW_ERROR:
			// The permission error screen always ends the activity.
			finish();
			break;
		default:
			// Every other in-app screen started through startLocalActivity closes this activity
			// when it returns anything other than RESULT_CANCELED.
			if (resultCode != RESULT_CANCELED) {
				finish();
			}
			break;
		}
	}

	/**
	 * 起動設定処理を開始する
	 */
	private boolean start() {
		// A download link shows the connecting dialog instead of the splash. The startup
		// configuration result arrives in startupCallback.
		if (isDownloadIntent(getIntent())) {
			showDownloadIntentConnectDialog();
		} else {
			View splash = findViewById(R.id.splash);
			splash.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fadein));
			splash.setVisibility(View.VISIBLE);
			KLog.putStartupTimingLog("スプラッシュ画面表示");
		}
		StartupConfigurationManager manager = new StartupConfigurationManager(this);
		manager.setCallback(startupCallback);
		manager.start();
		return true;
	}

	public void setVisibilityTabButtons(int visibility) {
		findViewById(R.id.main_tab_buttons).setVisibility(visibility);
		View mainLayout = findViewById(R.id.main_layout);
		// The main layout turns white only while the tabs show and is transparent otherwise.
		if (visibility == View.VISIBLE) {
			mainLayout.setBackgroundColor(Color.WHITE);
		} else {
			mainLayout.setBackgroundColor(Color.TRANSPARENT);
		}
	}

	private void hideOnlyTabButtons() {
		findViewById(R.id.main_tab_buttons).setVisibility(View.GONE);
	}

	public int getFooterVisibility() {
		return findViewById(R.id.main_tab_buttons).getVisibility();
	}

	private void showNoticeDialog() {
		// importantUrl is used when no id is stored in protected data and importantUrlForAd
		// otherwise; InitializeDialogCallback handles the dialog's buttons.
		String noticeUrl = TextUtils.isEmpty(ProtectedDataManager.getInstance().getAuOneId()) ? importantUrl : importantUrlForAd;
		DialogManager dialogManager = DialogManager.getInstance();
		dialogManager.setActivity(this);
		DialogWebBase.DialogParameterForWeb parameter = new DialogWebBase.DialogParameterForWeb(noticeUrl);
		dialogManager.showDialog(DialogType.NOTICE, dialogCallback, parameter);
	}

	/**
	 * 利用規約同意後の処理
	 *
	 * @param logAgree 利用ログに同意したか
	 */
	private void onCloseNoticeDialog(boolean logAgree) {
		// Records the confirmation in SaveData and on file; failures are printed and ignored, so
		// startup goes on.
		SaveData.getInstance().isConfirmNoticeForUse = true;
		try {
			SaveData.saveDatasToFile(getApplicationContext());
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (AppException e) {
			e.printStackTrace();
		}
		ProtectedDataManager protectedDataManager = ProtectedDataManager.getInstance();
		String auOneId = null;
		// The id is reloaded from protected data. A CriticalException leaves it null, and the log
		// records use it as it is.
		try {
			protectedDataManager.loadProtectedData(getApplicationContext());
			auOneId = protectedDataManager.getAuOneId();
		} catch (CriticalException e) {
		}
		AppLogDao dao = new AppLogDao(getApplicationContext());
		// Marks the notice confirmed for the id and stores whether log use was accepted: true from
		// the notice OK button, false after a cancelled log collection.
		dao.confirm(auOneId);
		dao.putTemporaryAgreement(auOneId, logAgree);
		try {
			// Continues the staged startup.
			doNext();
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (AppException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 利用ログ設定(外部連携)
	 */
	private void onClickLogSettingFromCooperation() {
		DialogManager dialogManager = DialogManager.getInstance();
		// Decides with the flags left in DataManager by authentication, while onClickLogSetting
		// fetches fresh status through mLogSettingListener.
		new AuthChecker().check(this, marketAuthManager, dialogManager, new AuthChecker.AuthListener() {
			@Override
			public void onSuccess() {
				KLog.putSimpleSubstanceTimingLogger(mTimingLogger, "認証処理");
				boolean isMember = "1".equals(DataManager.getInstance().getBuFlag());
				boolean isLicense = "1".equals(DataManager.getInstance().getAppLogFlag());
				showLogSettingDialog(isMember, isLicense);
			}

			@Override
			public void onError(AuthChecker.ErrorType errorType, int resultCode) {
				if (!isBootActivityByIntent) {
					finish();
				}
			}
		});
	}

	public void onClickLogSetting() {
		DialogManager dialogManager = DialogManager.getInstance();
		new AuthChecker().check(this, marketAuthManager, dialogManager, mLogSettingListener);
	}

	/**
	 * 利用ログ設定画面を表示する
	 */
	private void showLogSettingDialog(boolean member, boolean license) {
		DialogManager dialogManager = DialogManager.getInstance();
		AppLogNotificationManager notificationManager = new AppLogNotificationManager(this, dialogManager,
				logicManager, marketAuthManager);
		notificationManager.setCallBackListener(mLogSettingCallback);
		// Members get the consent screen, handled by mLogSettingCallback. Non-members get the
		// members-only notice, which closes the activity.
		if (member) {
			notificationManager.requestAppLogUsage();
			KLog.putSimpleSubstanceTimingLogger(mTimingLogger, "アプリ利用ログ許諾画面表示処理呼び出し");
		} else {
			notificationManager.showLogMemberLimitedDialog(mLogBuLimitedCallback);
		}
		KLog.endSimpleSubstanceTimingLogger(mTimingLogger);
		mTimingLogger = null;
	}

	/**
	 * 利用ログ取得中止の確認ダイアログを表示する
	 */
	public void onClickAppLogCancel() {
		DialogManager dialogManager = DialogManager.getInstance();
		new AppLogNotificationManager(this, dialogManager, logicManager, marketAuthManager)
				.showLogCancelNotificationDialog(new DialogCallback() {
			@Override
			public void dialogEvent(DialogCallback.DIALOG_URGE urge, DialogParameter param) {
				// Cancel reopens the notice dialog. Confirming shows the completion dialog, whose
				// callback records a refusal and continues startup.
				switch (urge) {
				case DIALOG_URGE_CANCEL:
					showNoticeDialog();
					break;
				case DIALOG_URGE_LACQUISITION_OK:
				{
					DialogManager completeDialogManager = DialogManager.getInstance();
					AppLogNotificationManager manager = new AppLogNotificationManager(ActivityMain.this,
							completeDialogManager, logicManager, marketAuthManager);
					manager.setCallBackListener(new AppLogNotificationCallBack() {
						@Override
						public void appLogNotificationCallback(int appLogStatus, LogicParameter logicParam) {
							onCloseNoticeDialog(false);
						}
					});
					manager.showLogCancelCompleteDialog();
					break;
				}
				default:
					break;
				}
			}
		});
	}

	/**
	 * 連携処理中の通信エラーに応じたダイアログを表示する
	 */
	public void onCooperationError(TelegramException e,final Runnable r,final boolean isAdvertise){
		// Without an exception there is nothing to classify, so the activity closes.
		if(e == null){
			finish();
			return;
		}

		// Retries are posted to this handler, so they run after the dialog callback has returned.
		final Handler handler = new Handler(Looper.myLooper());

		DialogManager dialogManager = DialogManager.getInstance();
		final DialogCallback callback = new DialogCallback() {
			@Override
			public void dialogEvent(DialogCallback.DIALOG_URGE dialogStatus, DialogParameter dialogParam) {
				// Continue retries. Any other button closes the activity, unless isAdvertise is
				// set or the activity was started by an intent.
				switch(dialogStatus) {
				case DIALOG_URGE_CONTINUE:
					// 「続ける」ボタンが押下された場合
					handler.post(r);
					break;
				default:
					if (!isAdvertise) {
						if(!isBootActivityByIntent){
							finish();
						}
					}
				}
			}
		};
		// The lock dialog retries on any button.
		final DialogCallback deisyLockCallback = new DialogCallback() {
			@Override
			public void dialogEvent(DialogCallback.DIALOG_URGE dialogStatus, DialogParameter dialogParam) {
				handler.post(r);
			}
		};
		DialogCallback attatchAppCallback = new DialogCallback() {
			@Override
			public void dialogEvent(DialogCallback.DIALOG_URGE dialogStatus, DialogParameter dialogParam) {
				switch(dialogStatus) {
				case DIALOG_URGE_MASH_UP:
					// 「アタッチアプリを起動」ボタンが押下された場合
					int type = ProtectedDataManager.getInstance().getDeviceAuthType(ActivityMain.this);
					switch(type){
					case 1:
						startUpAST();
						break;
					case 2:
						getAuOneToken();
						break;
					default:
						handler.post(r);
						break;
					}

					break;
				default:
					if(!isBootActivityByIntent){
						finish();
					}
				}
			}
		};

		int resultCode = e.serverResultCode;
		// Dispatches on the server result code: no PC relation asks whether to continue, the two
		// auth errors offer the attach app, the captcha error opens the captcha page without
		// closing, the lock error retries, and any other code closes the activity, after an error
		// dialog when isAdvertise is true.
		switch(resultCode){
		case XResult.RESULT_CODE_NO_PC_RELATION:
			dialogManager.showDialog(DialogType.NO_PC_RELATION, callback, null);
			break;
		case XResult.RESULT_CODE_COCOA_AUTH_ERROR:
		case XResult.RESULT_CODE_COCOA_CANNOT_AUTH_ERROR:
			DialogAtatchApp.DialogParameterForAttatchApp app = new DialogAtatchApp.DialogParameterForAttatchApp(true);
			dialogManager.showDialog(DialogType.OPEN_ATTATCH_APP, attatchAppCallback, app);
			break;
		case XResult.RESULT_CODE_CAPTCHA_AUTH_ERROR:
			dialogManager.showDialog(DialogType.AUTH_ERROR, new DialogCallback() {
				@Override
				public void dialogEvent(DialogCallback.DIALOG_URGE urge, DialogParameter param) {
					switch (urge) {
					case DIALOG_URGE_FINISH:
						Uri pageUrl = Uri.parse(DataManager.getInstance().getCaptchaAuthUrl());
						Intent i = new Intent(Intent.ACTION_VIEW, pageUrl);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_NO_HISTORY);
						startActivity(i);
						break;

					default:
						break;
					}
				}
			}, null);
			break;
		case XResult.RESULT_CODE_DEISY_LOCK_ERROR:
			DialogYesOnlyMessage.DialogParameterForYesOnlyMessage dlgParam = new DialogYesOnlyMessage.DialogParameterForYesOnlyMessage();
			dlgParam.setTitle(getString(R.string.dlg_deisy_lock_title));
			dlgParam.setMessage(getString(R.string.dlg_deisy_lock_message));
			dialogManager.showDialog(DialogType.YES_ONLY_MESSAGE, deisyLockCallback, dlgParam);
			break;
		default:
			if(isAdvertise){
				DialogParameter param = new DialogParameter();
				param.put("KEY_EXCEPTION", e);
				DialogCallback advertiseCallback = new DialogCallback() {
					@Override
					public void dialogEvent(DialogCallback.DIALOG_URGE dialogStatus, DialogParameter dialogParam) {
						finish();
					}
				};
				DialogManager.getInstance().showDialog(DialogType.ERROR,advertiseCallback,param);
			}else{
				finish();
			}
			break;
		}
	}

	public MarketAuthManager getMarketAuthManager() {
		return marketAuthManager;
	}

	/**
	 * 重要なお知らせダイアログを表示する
	 */
	public void showImportantInfoDialog(DialogCallback dCallback) {
		// The callback is kept so showImportantInfoDialogWithoutConnect can reopen the dialog with
		// it later.
		mTmpDialogCallback = dCallback;
		new AuthChecker().isAuthorized(this, marketAuthManager, new AuthChecker.AuthCallback() {
			@Override
			public void onCheck(boolean isAuthorized) {
				// When authorized, the server is told silently that the info was shown, and no
				// result is handled.
				if (isAuthorized) {
					// 表示済みを通知する
					LogicParameter param = new LogicParameter();
					param.isSilentMode = true;
					logicManager.setQueue(LogicType.POST_IMPORTANT_INF_DISP, null, param);
					logicManager.startQueue();
				}
			}
		});
		String redirectUrl = DataManager.getInstance().getReasonableImportantInfoRedirectUrl();
		// The dialog opens only for a non-empty redirect URL and does not wait for the
		// authorization check.
		if (!TextUtils.isEmpty(redirectUrl)) {
			DialogWebBase.DialogParameterForWeb parameter = new DialogWebBase.DialogParameterForWeb(redirectUrl);
			DialogManager.getInstance().showDialog(DialogType.IMPORTANTO_INFO, dCallback, parameter);
		}
	}

	public void showImportantInfoDialogWithoutConnect() {
		// Clears the from-dialog mark and reopens the dialog with the stored callback and
		// DataManager's plain redirect URL, without notifying the server.
		mServiceAppLinkFromDialog = false;
		String no_auID = DataManager.getInstance().getImportantInfoRedirectUrl();
		if(!TextUtils.isEmpty(no_auID)){
			// ダイアログ表示
			DialogWebBase.DialogParameterForWeb parameter = new DialogWebBase.DialogParameterForWeb(no_auID);
			DialogManager.getInstance().showDialog(DialogType.IMPORTANTO_INFO, mTmpDialogCallback, parameter);
		}
	}

	/**
	 * 解約可否を取得する
	 */
	public void checkCancelAccount() {
		new AuthChecker().check(this, marketAuthManager, DialogManager.getInstance(), new AuthChecker.AuthListener() {
			@Override
			public void onSuccess() {
				LogicParameter param = new LogicParameter();
				// The result arrives in mGetCancelAccountCallback.
				logicManager.setQueue(LogicType.GET_CANCEL_ACCOUNT, mGetCancelAccountCallback, param);
				logicManager.startQueue();
			}

			@Override
			public void onError(AuthChecker.ErrorType errorType, int resultCode) {
				if (!isBootActivityByIntent) {
					finish();
				}
			}
		});
	}

	/**
	 * セキュリティパスワード確認を開始する
	 */
	public void startShowSecurityPwWeb() {
		new AuthChecker().check(this, marketAuthManager, DialogManager.getInstance(), new AuthChecker.AuthListener() {
			@Override
			public void onSuccess() {
				LogicParameter param = new LogicParameter();
				// The result arrives in mStartSecPwCalback, which opens the security password
				// screen.
				logicManager.setQueue(LogicType.START_SEC_PW_CONFIRM, mStartSecPwCalback, param);
				logicManager.startQueue();
			}

			@Override
			public void onError(AuthChecker.ErrorType errorType, int resultCode) {
			}
		});
	}

	/**
	 * セキュリティパスワード確認の終了を通知する
	 */
	private void notifyEndSecurityPwWeb(final String code) {
		new AuthChecker().check(this, marketAuthManager, DialogManager.getInstance(), new AuthChecker.AuthListener() {
			@Override
			public void onSuccess() {
				TelegramEndSecPwConfirm.LogicParameterForEndSecPwConfirm param = new TelegramEndSecPwConfirm.LogicParameterForEndSecPwConfirm();
				// The code from the security password screen is sent with END_SEC_PW_CONFIRM, and
				// the result arrives in mEndSecPwCallback.
				param.setCode(code);
				logicManager.setQueue(LogicType.END_SEC_PW_CONFIRM, mEndSecPwCallback, param);
				logicManager.startQueue();
			}

			@Override
			public void onError(AuthChecker.ErrorType errorType, int resultCode) {
			}
		});
	}

	/**
	 * セキュリティパスワード関連の通信エラーダイアログを表示する
	 */
	private void showSecPwErrDialog(LogicParameter logicParam, final Runnable r) {
		final Handler handler = new Handler(Looper.myLooper());
		DialogManager dialogManager = DialogManager.getInstance();
		dialogManager.setActivity(this);
		// When the parameters carry no exception, no dialog is shown.
		TelegramException e = (TelegramException) logicParam.get("KEY_TELEGRAM_EXCEPTION");
		if (e == null) {
			return;
		}
		int resultCode = e.serverResultCode;
		switch (resultCode) {
		// No PC relation: continue retries and anything else closes. Auth errors: the attach
		// choice launches the attach app, requests a token or retries depending on the device auth
		// type, and other buttons do nothing. Captcha: finish retries. Other codes close the
		// activity.
		case XResult.RESULT_CODE_NO_PC_RELATION:
			dialogManager.showDialog(DialogType.NO_PC_RELATION, new DialogCallback() {
				@Override
				public void dialogEvent(DialogCallback.DIALOG_URGE urge, DialogParameter param) {
					switch (urge) {
					case DIALOG_URGE_CONTINUE:
						handler.post(r);
						break;
					default:
						finish();
						break;
					}
				}
			}, null);
			break;
		case XResult.RESULT_CODE_COCOA_AUTH_ERROR:
		case XResult.RESULT_CODE_COCOA_CANNOT_AUTH_ERROR:
			DialogAtatchApp.DialogParameterForAttatchApp app = new DialogAtatchApp.DialogParameterForAttatchApp(true);
			dialogManager.showDialog(DialogType.OPEN_ATTATCH_APP, new DialogCallback() {
				@Override
				public void dialogEvent(DialogCallback.DIALOG_URGE urge, DialogParameter param) {
					switch (urge) {
					case DIALOG_URGE_MASH_UP:
						int type = ProtectedDataManager.getInstance().getDeviceAuthType(ActivityMain.this);
						switch (type) {
						case 1:
							startUpAST();
							break;
						case 2:
							getAuOneToken();
							break;
						default:
							handler.post(r);
							break;
						}
						break;
					default:
						break;
					}
				}
			}, app);
			break;
		case XResult.RESULT_CODE_CAPTCHA_AUTH_ERROR:
			dialogManager.showDialog(DialogType.AUTH_ERROR, new DialogCallback() {
				@Override
				public void dialogEvent(DialogCallback.DIALOG_URGE urge, DialogParameter param) {
					switch (urge) {
					case DIALOG_URGE_FINISH:
						handler.post(r);
						break;
					default:
						break;
					}
				}
			}, null);
			break;
		default:
			finish();
			break;
		}
	}

	/**
	 * auOneトークンを取得する
	 */
	private void getAuOneToken() {
		// Success closes the activity. Error code 6 opens the permission error screen, whose
		// result closes the activity, and every other error closes it at once.
		AuOneTokenAccessWrapper.getAuOneToken(this, new AuOneTokenAccessWrapper.AuOneTokenCallback() {
			@Override
			public void onSuccess(String auoneToken) {
				finish();
			}

			@Override
			public void onError(int errorCode) {
				if (errorCode != 6) {
					finish();
					return;
				}
				// パーミッションエラー画面を表示する
				Intent intent = ActivityPermissionCheckForeground.createIntent(ActivityMain.this, ActivityPermissionCheckForeground.LAUNCH_TYPE_SHOW_ERROR, iconTapFlag);
				startActivityForResult(intent, REQUEST_CODE_PERMISSION_SHOW_ERROR);
			}
		}, DataAccessor.getCpKey(this), DataAccessor.getCpSecret(this), true, false);
	}

	/**
	 * アタッチアプリを起動して終了する
	 */
	private void startUpAST() {
		// Starts the fixed attach app activity as a new task. If that activity is missing, the
		// exception is ignored, and this activity closes either way.
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setClassName(DATA_ATATCH_APPLICATION_PKG, DATA_ATATCH_APPLICATION_CLS);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
		}
		finish();
	}

	public void setPreferenceCallback(DialogCallback callback) {
		mPreferenceCallback = callback;
	}

	/**
	 * 起動設定処理の結果に応じて画面遷移する
	 */
	private void onStartupConfigurationResult(int resultCode, Intent data) {
		KLog.endProcess("起動処理", null);
		// Missing permissions open the permission error screen, whose result closes the activity.
		if (resultCode == StartupConfigurationManager.RESULT_NOT_GRANT_PERMISSION) {
			startActivityForResult(ActivityPermissionCheckForeground.createIntent(this, ActivityPermissionCheckForeground.LAUNCH_TYPE_SHOW_ERROR, iconTapFlag),
					REQUEST_CODE_PERMISSION_SHOW_ERROR);
			return;
		}
		// Success needs both RESULT_OK and data; otherwise the activity closes at the end.
		if (resultCode == RESULT_OK && data != null) {
			doneInitialize = true;
			KLog.putStartupTimingLog("起動処理完了フラグ設定");
			DataManager.getInstance().setInitialized(true);
			// If the data carries no launch type, the activity closes.
			LaunchType launchType = (LaunchType) data.getSerializableExtra("launch_type");
			if (launchType == null) {
				finish();
				return;
			}
			// Link launch types go to cooperationFromExternal with the current intent and then
			// hide the splash. Any other type opens a top page in a browser.
			switch (launchType) {
			case DETAILS:
			case DETAILS372:
			case AD_SETTING:
			case DOWNLOAD:
			case LOG_SETTING:
			case REGISTER_APASS_MEMBER:
			case UNSUBSCRIBE_APASS_MEMBER:
			case SERVICES_APP_LINK:
			case NON_APASS_APP_LIST:
			case MYAPPS_LIST:
			case MYAPPS_LIST372:
			case MKTAPP_SETTING:
			case MKTAPP_SETTING372:
			case SEARCH:
			case MYAPPLI:
			case PACKLIST:
			case NOTICE_INFO:
			case SHORTCUT_APP_LIST:
			case APP_VIEW:
			case USER_AGREEMENT:
				KLog.beginProcess("外部連携起動", null);
				cooperationFromExternal(getIntent());
				hideSplashView(launchType);
				KLog.endProcess("外部連携起動", null);
				KLog.putStartupTimingLog("外部連携起動");
				KLog.endStartupTimingLog();
				break;
			default:
				KLog.beginProcess("ブラウザ起動", null);
				startBrowser();
				KLog.endProcess("ブラウザ起動", null);
				break;
			}
			return;
		}
		finish();
	}

	private void hideSplashView(LaunchType launchType) {
		// A download launch leaves the splash and mIsLaunched untouched. Other types mark the
		// launch done and hide the splash only when the type asks for it.
		if (launchType == LaunchType.DOWNLOAD) {
			return;
		}
		mIsLaunched = true;
		if (launchType.isHideSplash()) {
			findViewById(R.id.splash).setVisibility(View.GONE);
		}
	}

	public void setBackKeyLimit(boolean limit) {
		mBackKeyLimit = limit;
	}

	@Override
	public void finish() {
		// Every close path through finish clears the running mark and the two-step visibility flag
		// first.
		KPreferenceUtil.setBoolean(this, APPLICATION_STARTING, false);
		DataManager.getInstance().setTwoStepCertificationVisible(false);
		super.finish();
	}

	@Override
	public void finishAndRemoveTask() {
		// Same cleanup as finish.
		KPreferenceUtil.setBoolean(this, APPLICATION_STARTING, false);
		DataManager.getInstance().setTwoStepCertificationVisible(false);
		super.finishAndRemoveTask();
	}

	public void setFooterBackBtnVisibility(int visibility) {
		View backButton = findViewById(R.id.footer_back_button);
		if (backButton != null) {
			backButton.setVisibility(visibility);
		}
	}

	public void setFooterSettingVisibility(int visible) {
		ImageButton settingButton = (ImageButton) findViewById(R.id.footer_setting_button);
		if (settingButton != null) {
			settingButton.setVisibility(visible);
			// Re-registers this activity as the click listener each time.
			settingButton.setOnClickListener(this);
		}
	}

	public int getFooterSettingVisibility() {
		ImageButton settingButton = (ImageButton) findViewById(R.id.footer_setting_button);
		if (settingButton != null) {
			return settingButton.getVisibility();
		}
		// Returns GONE when the layout has no setting button.
		return View.GONE;
	}

	public void setFooterHelpVisibility(int visible) {
		ImageButton helpButton = (ImageButton) findViewById(R.id.footer_help_button);
		if (helpButton != null) {
			helpButton.setVisibility(visible);
			helpButton.setOnClickListener(this);
		}
	}

	public int getFooterHelpVisibility() {
		ImageButton helpButton = (ImageButton) findViewById(R.id.footer_help_button);
		if (helpButton != null) {
			return helpButton.getVisibility();
		}
		return View.GONE;
	}

	private void setFooterLayoutVisibility(int visible) {
		FrameLayout footerLayout = (FrameLayout) findViewById(R.id.main_tab_buttons);
		if (footerLayout != null) {
			footerLayout.setVisibility(visible);
		}
	}

	/**
	 * フッターの表示を切り替える
	 *
	 * @param is372 trueの場合は非表示
	 */
	public void changeFooter(boolean is372) {
		// true hides the setting, help and back buttons and the footer layout; false shows all
		// four.
		if (is372) {
			setFooterSettingVisibility(View.GONE);
			setFooterHelpVisibility(View.GONE);
			setFooterBackBtnVisibility(View.GONE);
			setFooterLayoutVisibility(View.GONE);
		} else {
			setFooterSettingVisibility(View.VISIBLE);
			setFooterHelpVisibility(View.VISIBLE);
			setFooterBackBtnVisibility(View.VISIBLE);
			setFooterLayoutVisibility(View.VISIBLE);
		}
	}

	public TwoStepCertificationManager.TwoStepCertificationLayoutListener getTwoStepLayoutListener() {
		return mTwoStepLayoutListener;
	}

	private boolean isDownloadIntent(Intent intent){
		// Computed once per intent and cached, and onNewIntent clears the cache. Example: a data
		// URI with host "download" gives true, while a null intent or an intent without a URI
		// gives false.
		if(mIsDownloadIntent != null){
			return mIsDownloadIntent.booleanValue();
		}

		if(intent == null){
			mIsDownloadIntent = false;
			return false;
		}

		Uri paramsUri = intent.getData();

		if(paramsUri == null){
			mIsDownloadIntent = false;
			return false;
		}

		if(HOST_DOWNLOAD.equals(paramsUri.getHost())){
			mIsDownloadIntent = true;
			return true;
		}else{
			mIsDownloadIntent = false;
			return false;
		}
	}

	//ダウンロード連携時に接続中画面を表示
	private void showDownloadIntentConnectDialog(){
		// Paints the main layout light gray and shows the progress layout as a dialog that outside
		// touches cannot close.
		findViewById(R.id.main_layout).setBackgroundColor(Color.argb(255,238,238,238));
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(getLayoutInflater().inflate(R.layout.telegram_progress, null));
		mAlertDialog = builder.create();
		mAlertDialog.setCanceledOnTouchOutside(false);
		mAlertDialog.show();
	}

	private void dismissDownloadIntentConnectDialog(){
		// Does nothing when no dialog is showing.
		if(mAlertDialog != null && mAlertDialog.isShowing()){
			mAlertDialog.dismiss();
		}
	}

	/**
	 * ユーザ利用許諾情報を取得する
	 */
	private void pushUserAgreement(String applicationId) {
		//計測開始
		KLog.putSimpleSubstanceTimingLogger(mTimingLogger, "PostAppConsentDetailUrl開始");

		// The single application id is sent as a list under KEY_APPLICATION_ID_LIST. The logic
		// manager is re-initialized and unsuspended first, and mConsentCallback handles the
		// result.
		LogicParameter param = new LogicParameter();
		List<String> applicationIdList = new ArrayList<String>();
		applicationIdList.add(applicationId);
		param.put("KEY_APPLICATION_ID_LIST", applicationIdList);

		logicManager.initialize(this);
		logicManager.isSuspenedNow = false;

		logicManager.interruptStart(LogicType.POST_APP_CONSENT_DETAIL_URL, mConsentCallback, param);
		logicManager.startQueue();
	}

	private void startLocalActivity(Intent intent, int requestCode) {
		// Every in-app screen is started for a result, so its return reaches onActivityResult.
		startActivityForResult(intent, requestCode);
	}

	private boolean goBack(KeyEvent event, boolean isAppBackButton) {
		return true;
	}

	private boolean isShow372Activity() {
		return false;
	}

	@Override
	public void onClick(View clickedButton) {
	}

	/**
	 * ダイアログコールバック
	 */
	private class InitializeDialogCallback implements DialogCallback {
		private static final String TAG = "InitializeDialogCallback";

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void dialogEvent(DialogCallback.DIALOG_URGE type, DialogParameter ext) {
			final String FUNC_NAME = "dialogEvent";
			KLog.funcIn(TAG, FUNC_NAME);
			try {
				// NOTICE_OK returns early because onCloseNoticeDialog already calls doNext; every
				// other case falls through to the doNext call below. Any exception becomes the
				// general error dialog.
				switch (type) {
				case DIALOG_URGE_CANCEL:
					finish();
					break;
				case DIALOG_URGE_NOTICE_OK:
					onCloseNoticeDialog(true);
					return;
				case DIALOG_URGE_FINISH:
					finish();
					break;
				case DIALOG_URGE_LACQUISITION_OK:
				{
					// 利用規約同意時のデータ保存処理
					SaveData saveDataInstance = SaveData.getInstance();
					// The confirmation is saved and protected data reloaded, with a
					// CriticalException ignored, before startup continues.
					saveDataInstance.isConfirmNoticeForUse = true;
					SaveData.saveDatasToFile(getApplicationContext());

					//保護データの読み直し
					ProtectedDataManager protectedDataManager = ProtectedDataManager.getInstance();
					try {
						protectedDataManager.loadProtectedData(getApplicationContext());
					} catch (CriticalException e) {
					}

					doNext();
					break;
				}
				case DIALOG_URGE_NOTICE_INFO_OK:
				{
					// Confirming the notices marks the stage done, removes the notification, and
					// replaces the saved notice ids with the newly fetched list, so these notices
					// are not shown again.
					statusManager.isMarketAppInfo = true;

					// 通知削除
					CheckMarketNoticeReceiver
							.removeNotification(ActivityMain.this);

					// 保存済みのお知らせIDリストを削除して
					KPreferenceUtil
							.deleteNoticeIdListByPreference(getApplicationContext());

					// 新しくお知らせ情報をお知らせIDリストとして保存する
					KPreferenceUtil.saveNoticeIdListByPreference(
							getApplicationContext(), noticeInfoNewList);
					break;
				}
				default:
					break;
				}

				doNext();
			} catch (Throwable e) {
				DialogManager.showGeneralError(e);
			}
			KLog.funcOut(TAG, FUNC_NAME);
		}
	}

	/**
	 * 起動処理の非同期通信コールバック
	 */
	private class InitializeLogicCallback implements LogicCallback {
		private static final String TAG = "InitializeLogicCallback";

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void taskEndCallback(LogicType logicType,
				LogicParameter logicParam) throws Resources.NotFoundException, AppException {
			final String FUNC_NAME = "taskEndCallback";
			KLog.funcIn(TAG, FUNC_NAME, "TYPE", logicType);

			// GET_AUONEID only needs to finish; its result is not read here.
			if (LogicType.GET_AUONEID == logicType) {
				statusManager.isFinishGetAuoneId = true;
			}
			// Works out which fetched notices are unseen. Example: saved ids A and B with fetched
			// notices B, C and one without an id give C; with no saved ids, all fetched notices
			// are shown.
			if (LogicType.APP_NOTIFICATION_INFO == logicType) {
				// APP_NOTIFICATION_INFOで取得したお知らせ情報リスト
				noticeInfoNewList = (ArrayList<NoticeInfo>) logicParam
						.get("KEY_NOTICE_LIST");

				// お知らせ情報が１件も無い場合は通知削除、お知らせIDリスト保存を削除する
				if (noticeInfoNewList == null
						|| noticeInfoNewList.size() == 0) {
					// With no notices, the notification and the saved id list are removed.
					CheckMarketNoticeReceiver
							.removeNotification(ActivityMain.this
									.getApplicationContext());
					KPreferenceUtil
							.deleteNoticeIdListByPreference(getApplicationContext());
				}

				// 保存済のお知らせIDリスト取得
				List<NoticeInfo> noticeInfoListPreference = KPreferenceUtil
						.getNoticeIdListByPreference(getApplicationContext());

				// ダイアログ表示用のお知らせリスト用意
				noticeInfoList = new ArrayList<NoticeInfo>();

				// 保存済のお知らせIDが１件でもある場合
				if (noticeInfoListPreference.size() != 0) {

					for (NoticeInfo noticeInfoN : noticeInfoNewList) {

						String readInfoID = noticeInfoN.getNoticeid();

						// When saved ids exist, notices without an id are not shown.
						if(TextUtils.isEmpty(readInfoID)){
							continue;
						}

						boolean isExist = false;
						// 保存済のお知らせIDリストと比較
						for (NoticeInfo noticeInfo : noticeInfoListPreference) {

							String preferenceInfoID = noticeInfo.getNoticeid();

							// ＩＤが既に存在しているか
							if (readInfoID.equals(preferenceInfoID)) {
								isExist = true;
							}
						}

						// ＩＤが存在しない場合、ダイアログ表示用のお知らせリストに追加
						if (isExist == false) {
							noticeInfoList.add(noticeInfoN);
						}
					}

				} else {
					// 保存済みが無い場合は取得したお知らせリストをそのまま表示用とする
					if (noticeInfoNewList != null) {
						noticeInfoList = noticeInfoNewList;
					}
				}

				// ダイアログ表示用のお知らせリストが１件以上ある場合はお知らせ画面を表示する
				if (noticeInfoList.size() != 0) {
					// Unseen notices open the notice dialog, and the stage completes when it is
					// confirmed; otherwise the stage is done now.
					DialogManager dialogManager = DialogManager.getInstance();
					DialogParameter parameterNotice = new DialogParameter();
					parameterNotice.put("KEY_NOTICE_IFNO", noticeInfoList);
					dialogManager.showDialog(DialogType.NOTICE_INFO, dialogCallback, parameterNotice);
					return;
				} else {
					statusManager.isMarketAppInfo = true;
				}
			}

			doNext();
			KLog.funcOut(TAG, FUNC_NAME);
		}

		@Override
		public void taskCancelCallback(LogicType logicType,
				LogicParameter logicParam) {

			final String FUNC_NAME = "taskCancelCallback";
			KLog.funcIn(TAG, FUNC_NAME, "type", logicType);

			// A cancelled GET_AUONEID still counts as done, so startup goes on.
			if (LogicType.GET_AUONEID == logicType) {
				statusManager.isFinishGetAuoneId = true;
			}

			// A cancelled UPDATE closes the activity.
			if (LogicType.UPDATE == logicType) {
				finish();
				return;
			}

			if (LogicType.APP_NOTIFICATION_INFO == logicType) {

				// お知らせ情報が無い（404）場合はお知らせIDリストを削除する
				if (logicParam != null) {
					// A not-found result means no notices exist, so the saved ids are cleared. Any
					// cancellation marks the stage done.
					if (logicParam.getResultCode() == XResult.RESULT_CODE_NOT_FIND) {
						KPreferenceUtil.deleteNoticeIdListByPreference(getApplicationContext());
					}
				}
				statusManager.isMarketAppInfo = true;
			}
			try {
				// Exceptions from the next step are shown in the general error dialog.
				doNext();
			} catch (Throwable e) {
				DialogManager.showGeneralError(e);
			}
			KLog.funcOut(TAG, FUNC_NAME);
		}
	}

	/**
	 * CPアプリ起動パラメータ（キー名、必須フラグ、チェック用正規表現）
	 */
	private enum CPAPP_PARAMS {
		/**
		 * Each constant gives the query key, whether it is required, and the pattern: APP_ID takes
		 * exactly 13 characters of the ASCII class, PACKAGE_NAME one or more, VERSION_CODE 1 to 10
		 * digits, and REFERER exactly 4 digits.
		 */
		APP_ID("application_id", true, "^[a-zA-Z0-9 -/:-@\\[-\\`\\{-\\~]{13}$"),
		PACKAGE_NAME("package_name", true, "^[a-zA-Z0-9 -/:-@\\[-\\`\\{-\\~]+$"),
		VERSION_CODE("application_version_code", false, "^[0-9]{1,10}$"),
		REFERER("referer", false, "^[0-9]{4}$"),
		/**
		 * Option names allow 1 to 64 characters and values 1 to 256. pushCpApplication and
		 * checkStartCpApplicationParams look up OPTION_NAME1 to 5 and OPTION_VALUE1 to 5 by name
		 * through valueOf, so the constant names must keep that form.
		 */
		OPTION_NAME1("option_name1", false, "^[a-zA-Z0-9 -/:-@\\[-\\`\\{-\\~]{1,64}$"),
		OPTION_NAME2("option_name2", false, "^[a-zA-Z0-9 -/:-@\\[-\\`\\{-\\~]{1,64}$"),
		OPTION_NAME3("option_name3", false, "^[a-zA-Z0-9 -/:-@\\[-\\`\\{-\\~]{1,64}$"),
		OPTION_NAME4("option_name4", false, "^[a-zA-Z0-9 -/:-@\\[-\\`\\{-\\~]{1,64}$"),
		OPTION_NAME5("option_name5", false, "^[a-zA-Z0-9 -/:-@\\[-\\`\\{-\\~]{1,64}$"),
		OPTION_VALUE1("option_value1", false, "^[a-zA-Z0-9 -/:-@\\[-\\`\\{-\\~]{1,256}$"),
		OPTION_VALUE2("option_value2", false, "^[a-zA-Z0-9 -/:-@\\[-\\`\\{-\\~]{1,256}$"),
		OPTION_VALUE3("option_value3", false, "^[a-zA-Z0-9 -/:-@\\[-\\`\\{-\\~]{1,256}$"),
		OPTION_VALUE4("option_value4", false, "^[a-zA-Z0-9 -/:-@\\[-\\`\\{-\\~]{1,256}$"),
		OPTION_VALUE5("option_value5", false, "^[a-zA-Z0-9 -/:-@\\[-\\`\\{-\\~]{1,256}$");

		private String key_name;
		private boolean requiered_flg;
		private String check_validate;

		CPAPP_PARAMS(String keyName, boolean requieredFlg, String checkValidate) {
			key_name = keyName;
			requiered_flg = requieredFlg;
			check_validate = checkValidate;
		}

		public String getKeyName() {
			return key_name;
		}

		public boolean getRequierdFlg() {
			return requiered_flg;
		}

		public String getCheckValidate() {
			return check_validate;
		}
	}

	/**
	 * 詳細画面の指定方法
	 */
	private enum PUSH_DETAIL_TYPE {
		/**
		 * Selects the extra key in pushDetailPage: ID_APPLICATION for TYPE_ID and ID_PACKAGE_NAME
		 * otherwise.
		 */
		TYPE_ID,
		TYPE_PACKAGE_NAME
	}
}
