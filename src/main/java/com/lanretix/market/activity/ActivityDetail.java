package com.lanretix.market.activity;
import android.graphics.drawable.Drawable;
import android.util.TimingLogger;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanretix.market.R;
import com.lanretix.market.alml.service.ResignMonthlyAccountProtocol;
import com.lanretix.market.data.ApplicationInfo;
import com.lanretix.market.data.ConsentApps;
import com.lanretix.market.dialog.DialogCallback;
import com.lanretix.market.dialog.DialogParameter;
import com.lanretix.market.dialog.DialogType;
import com.lanretix.market.dialog.DialogYesOnlyMessage;
import com.lanretix.market.logic.LogicCallback;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.logic.LogicType;
import com.lanretix.market.logic.telegram.TelegramCancelContMonthlyBilling;
import com.lanretix.market.logic.telegram.TelegramPostAppDownload;
import com.lanretix.market.service.ApkInstallManager;
import com.lanretix.market.ui.AliasAuoneIDManager;
import com.lanretix.market.ui.BuRegistrationManager;
import com.lanretix.market.ui.ConsentJudge;
import com.lanretix.market.ui.PasswordAuthViewManager;
import com.lanretix.market.ui.PriceLabelManager;
import com.lanretix.market.ui.ScrollTextView;
import com.lanretix.market.ui.WalletManager;
import com.lanretix.market.util.AuthChecker;
import com.lanretix.market.util.Constants;
import com.lanretix.market.util.DownloadUtil;
import com.lanretix.market.util.KPackageManager;
import com.lanretix.market.util.RepeatedlyClickValidator;
import com.lanretix.market.xml.XApplication;
import com.lanretix.market.xml.XCheck;
import java.util.ArrayList;
import java.util.List;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import com.lanretix.market.activity.smartpass.ActivityAgreement372;
import com.lanretix.market.activity.smartpass.ActivityBadReport372;
import com.lanretix.market.activity.smartpass.ActivityCoolingoff372;
import com.lanretix.market.auth.AuOneTokenAccessWrapper;
import com.lanretix.market.data.DataAccessor;
import com.lanretix.market.data.DataManager;
import com.lanretix.market.data.DownloadAbortManager;
import com.lanretix.market.data.SaveData;
import com.lanretix.market.device.ProtectedDataManager;
import com.lanretix.market.dialog.DialogALMLManager;
import com.lanretix.market.dialog.DialogAgreement;
import com.lanretix.market.dialog.DialogConsentList;
import com.lanretix.market.dialog.DialogInsufficientStorage;
import com.lanretix.market.dialog.DialogManager;
import com.lanretix.market.dialog.DialogPermissionList;
import com.lanretix.market.dialog.DialogPromptingWifi;
import com.lanretix.market.dialog.DialogWarningFlag;
import com.lanretix.market.dialog.DialogYesNoMessage;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.CriticalException;
import com.lanretix.market.exception.InstallerDisabledException;
import com.lanretix.market.exception.InsufficientStorageException;
import com.lanretix.market.exception.UnmountExternalStrageException;
import com.lanretix.market.logic.LogicParseXml;
import com.lanretix.market.logic.LogicWalletParameter;
import com.lanretix.market.logic.telegram.TelegramGetApplicationDetail;
import com.lanretix.market.service.ApkData;
import com.lanretix.market.service.DownloadHelper;
import com.lanretix.market.ui.BuRegistrationCallBack;
import com.lanretix.market.ui.DetailDummyLayout;
import com.lanretix.market.ui.FlickImageView;
import com.lanretix.market.ui.PasswordAuthView;
import com.lanretix.market.util.ApiDifferencesUtil;
import com.lanretix.market.util.AppInfoUtil;
import com.lanretix.market.util.InstallUtil;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.KStaticInfo;
import com.lanretix.market.util.KStringUtil;
import com.lanretix.market.util.PassdayUtil;
import com.lanretix.market.util.SelfPermissionChecker;
import com.lanretix.market.xml.XPasswordInfo;
import com.lanretix.market.xml.XPermission;
import com.lanretix.market.xml.XResult;
import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Acts as the click listener for its own buttons and as the LogicCallback for the requests it
 * queues with itself; the LogicType of each result selects the branch in taskEndCallback or
 * taskCancelCallback, and a type without a case there falls to the default and is ignored.
 */
public class ActivityDetail extends ActivityBase implements View.OnClickListener, LogicCallback {

	// インテントから渡されるアプリケーションID用キー
	public static final String ID_APPLICATION = "ID_APPLICATION";
	// インテントから渡される遷移前アプリケーションID用キー
	public static final String ID_BEFORE_APPLICATION = "ID_BEFORE_APPLICATION";
	// インテントから渡されるリファラーID用キー
	public static final String ID_REFERER = "ID_REFERER";
	// インテントから渡されるマイダウンロード遷移フラグ用キー
	public static final String ID_FROM_MYDOWNLOAD = "ID_MY_DOWNLOAD";
	// インテントから渡されるパッケージ名用キー
	public static final String ID_PACKAGE_NAME = "ID_PACKAGE_NAME";
	// インテントから渡される提供対象用キー
	public static final String ID_PROVIDE_TARGET = "provide_target";
	//詳細画面種別：一般画面
	public static final String DETAIL_GENERAL = "general";
	//詳細画面種別：法人画面
	public static final String DETAIL_BU = "bu";

	/** 課金種別 */
	public static final String FREE_APP = "1";
	// 課金種別：パックDL課金
	private static final String PACK_DL_BILLING_TYPE = "5";
	// 課金種別が月額(402)有料 For Dアプリ
	private static final String PACK_MONTHLY_BILLING_TYPE = "6";
	// レイアウト幅：FILL_PARENT
	private static final int FP = -1;
	// レイアウト幅：WRAP_CONTENT
	private static final int WC = -2;
	public static final int SCREENSHOT_MARGIN = 26;
	//パッケージアプリ一覧の最大表示数
	private static final int MAX_PAC_COUNT = 5;
	//アプリ名の長さの最大値
	public static final int MAXLENGTH_APPLICATION_NAME = 350;
	//作成者の長さの最大値
	public static final int MAXLENGTH_CREATER = 350;
	//提供対象：法人
	private static final String PROVIDE_TARGET_BU = "1";
	//提供対象：個別アプリ 
	private static final String PROVIDE_TARGET_SINGLE_APP = "2";
	//詳細画面：ITEMタイプ：法人または個別アプリ
	public static final int BU_OR_SINGLE_APP = 3;
	//詳細画面：ITEMタイプ：個別アプリ 
	public static final int SINGLE_APP_ONLY = 1;
	/** DB_CP企業名 */
	public static String authorName;
	//アイコンID：リコメンド(アプリ)情報 
	private static final int ID_RECOMMEND_PROGRESS = 10000;
	//アイコンID：リコメンド(アプリ)情報の先頭情報ID 
	private static final int ID_RECOMMEND_APP_FIRST = 30000;
	//アイコンID：パックアプリ(アプリ)情報の先頭情報ID 
	private static final int ID_PACK_APP_IMAGE_FIRST = 3000;

	public static final String KEY_IMAGE_TYPE = "KEY_IMAGE_TYPE";
	public static final String KEY_INDEX_SCREENSHOT = "KEY_INDEX_SCREENSHOT";
	public static final String KEY_INDEX_RECOMMEND = "KEY_INDEX_RECOMMEND";
	public static final String KEY_INDEX_PACKAPP = "KEY_INDEX_PACKAPP";
	/** 対象の推奨アプリのプログレスインデックス */
	public static final int RECOMMENDED_PROGRESS_INDEX = 1;
	protected String TAG_DL_ABORT_RESTART = "Ph12 CPアプリDL中断時の再開";
	/** DB_CPアプリアイコン */
	public static Drawable appIcon;
	/** DB_CPアプリ名 */
	public static String appName;
	/** DB_CPアプリ価格 */
	public static String appPrice;
	
	/**
	 * Shown by updateButtons only when provideTarget is "2", the provide form is "3" and the BU
	 * exist flag is "1"; pressing it reopens this app's detail in BU mode with target "1".
	 */
	private Button detailBuButton;
	/**
	 * Repeat-press guard keyed by application ID, created at the end of initOnCreate. The error,
	 * cancel and finish paths call removeAppId(beforeInstallAppId) so the same button works again,
	 * and onPauseSafety clears every entry.
	 */
	private RepeatedlyClickValidator rcv;
	//アプリケーションID
	private String applicationId = null;
	/**
	 * Set from ID_PACKAGE_NAME; a non-null value turns on byPackageName, and both the name and
	 * that flag go into the detail request.
	 */
	private String packageName = null;
	//提供対象
	private String provideTarget = null;
	/**
	 * True only when a package name came in the intent; with neither this nor an applicationId,
	 * initOnCreate throws CriticalException.
	 */
	private boolean byPackageName = false;
	//アプリケーションID(カテゴリ) リコメンド用
	private String beforeApplicationId = null;
	//リファラーID
	private String refererId = null;
	//マイダウンロードからの遷移フラグ
	private boolean fromMyDownload = false;
	//最新アプリUP時の警告部
	private LinearLayout layoutWarning = null;
	//RelativeLayout
	private RelativeLayout relateDownloadLayout = null;
	//アプリ名
	private ScrollTextView applicationName = null;
	//アプリバージョン
	private TextView applicationVersion = null;
	//ファイルサイズ
	private TextView dataSize = null;
	//対応バージョン
	private TextView supportVersion = null;
	//対応バージョン(上限)
	private TextView supportVersionUpper = null;
	//配信日時
	private TextView releaseDate = null;
	//App for Download情報 For Dアプリ
	private ApplicationInfo appInfo = null;
	// 関連アプリ情報
	private ApplicationInfo mRelatedAppInfo = null;
	//APK
	private String copyProtection = null;
	//アプリインストール先
	private String installLocation = null;
	//アプリ内容
	private TextView contents = null;
	//キャンペーン
	private TextView campaign = null;
	//クーリングオフ
	private TextView coolingOff = null;
	//クーリングオフのURL
	private String coolingOffUrl = null;
	//著作権、特許権に関する注意事項
	private TextView agreement = null;
	/**
	 * Set only when delivery_type is "1"; the agreement link text and onClickAgreement both use
	 * it.
	 */
	private String agreementUrl = null;
	//著作者
	private ScrollTextView creator = null;
	//開発元サイトボタン
	private Button creatorSite = null;
	/**
	 * An empty or null value hides the site button in updateDetailScreen; onClickShowSite parses
	 * it as it is.
	 */
	private String creatorSiteUrl = null;
	//開発元問い合わせボタン
	private Button creatorAsk = null;
	/**
	 * Contact target whose form depends on creatorAskFlg: a mail address for "1", a phone number
	 * for "2", a URL for "3".
	 */
	private String creatorAskUrl = null;
	/**
	 * Must be "1", "2" or "3" for updateDetailScreen to leave the contact button enabled;
	 * onClickSendMail branches on the same values.
	 */
	private String creatorAskFlg = null;
	// アイコン
	private ImageView icon = null;
	//公式Market認定マーク
	private View certifiedMark = null;
	//ダウンロード背景
	private RelativeLayout download = null;
	// Downloadボタン
	private Button downloadBehind = null;
	/**
	 * Starts as the detail's download_url, which downloadApp opens in an outside app for external
	 * delivery; replaced by the resolved URL when the POST_APP_DOWNLOAD reply or the wallet flow
	 * returns one.
	 */
	private String downloadUrl = null;
	/**
	 * Binary hash from the last download reply, kept together with downloadUrl for resuming an
	 * aborted download.
	 */
	private String binaryHash = null;
	// アップデートボタン
	private Button updateButton = null;
	//起動ボタン
	private Button bootApplicationButton = null;
	// アンインストールボタン
	private Button uninstallButton = null;
	//最新状態のテキスト
	private View latestVersionText = null;
	//キャンセルボタン
	private Button dlCancelBtn = null;
	//リトライボタン
	private Button dlRetryBtn = null;
	//インストールボタン
	private Button installBtn = null;
	//再契約ボタン For Dアプリ
	private Button resignBtn = null;
	// 定額契約解除 For Dアプリ
	private ResignMonthlyAccountProtocol mResignHelper = null;
	//試すボタン
	private Button tryBtn = null;
	//オプションチケット購入ボタン
	private Button optionBtn = null;
	//パッケージID
	private String packId = null;
	//パッケージ名
	private String packName = null;
	/**
	 * Pack contents from the detail result; may be null. updatePackListScreen lists at most five
	 * entries whose name differs from this app's.
	 */
	private List<ApplicationInfo> packAppInfoList = null;
	//パッケージアプリ一覧タイトル部
	private LinearLayout packListTitle = null;
	//自動アップデートチェックボックス
	private CheckBox autoUpdateCheckBox = null;
	//レビューを書くボタン
	private Button sendComment = null;
	//不適切申請ボタン
	private Button badReport = null;
	//スクリーンショット
	private LinearLayout layoutScreenshot = null;
	//リコメンド(アプリ)情報
	private LinearLayout layoutRecommended = null;
	//リコメンド(アプリ)件数
	private int recommendAppCount = 0;
	//アプリケーションID格納リスト
	private List<String> mApplicationIdList = new ArrayList<String>();
	//ダウンロード開始電文パラメータ
	private TelegramPostAppDownload.LogicPrameterForPostAppDownload dlStartParam = null;
	//KDDI公式マーケット認定
	private String kddiCertified = null;
	//バージョンアップフラグ
	private boolean versionUpFlag = false;
	// パーミッションの有無
	private boolean hasPermissionList = false;
	// 公開フラグ
	private String publicFlg = null;
	// 削除フラグ
	private String delFlg = null;
	//結果取得(application)
	private XApplication application = null;
	//結果取得(check)
	private XCheck check = null;
	//親カテゴリ
	private String parentCategoryId = null;
	//FORWARD_LOCK用 ステータス
	private String statusPermission = null;
	//FORWARD_LOCK用 状態遷移フラグ
	private String htmlPermission = null;
	// パッケージマネージャ
	private KPackageManager pm = null;
	/**
	 * Drives the label on the main download pane; initOnCreate puts it in detail mode with the
	 * without-tax option set.
	 */
	protected PriceLabelManager priceLabelManager = null;
	/**
	 * Separate manager for recommended and related app buttons, so their labels do not share the
	 * main pane's settings.
	 */
	protected PriceLabelManager priceLabelManagerForRecommend = null;
	// プレダウンロード状態
	private boolean predownloading = false;
	/**
	 * Set by the cancel button while predownloading; when the POST_APP_DOWNLOAD reply later
	 * arrives with both flags true, the reply is dropped and the progress area reset.
	 */
	private boolean predownloadCancel = false;
	/**
	 * Visibility used wherever the retry button should be hidden; it stays GONE in this class.
	 */
	private int retryButtonInvisibleState = View.GONE;
	/**
	 * Non-null while a download or cancellation wallet step is running; isWalletMode, movable and
	 * the back key read it, and each wallet callback sets it back to null.
	 */
	private WalletManager mWalletManager = null;
	/**
	 * Handles downloads started from related app buttons; processOnResume points its handler and
	 * listener at this activity and onDestroySafety detaches and cleans it.
	 */
	private DownloadUtil mDownloadUtil = null;
	// ＢＵご利用端末情報登録／表示マネージャ
	private BuRegistrationManager mBuRegistrationManager = null;
	// パスワード入力Viewマネージャ
	private PasswordAuthViewManager mPwViewManager = null;
	/**
	 * Mode and transaction ID saved when the cancel-contract reply asks for a password (modes 3
	 * and 4), then sent again by mResignEnterPwListener when the password is submitted.
	 */
	private String mMode = null;
	private String mTransactionId = null;
	/**
	 * Application ID the guard registered for the current attempt; set in onClick only when the
	 * guard allowed the press, and passed to every removeAppId call in this class.
	 */
	private String beforeInstallAppId = null;
	/**
	 * Consent items from the last consent reply, with unchanged items removed; cleared and
	 * replaced on each new reply.
	 */
	private List<ConsentApps> consentAppList = null;
	/**
	 * Set by downloadApplication; after the consent step it picks the update dialog (true) or
	 * proceedToDownload (false).
	 */
	private boolean appHasUpdate = false;
	/**
	 * Decides for each consent item whether it changed and must therefore be shown again.
	 */
	private ConsentJudge consentJudge = null;
	/**
	 * Holds just appInfo for the consent dialog; cleared and refilled before each show.
	 */
	private List<ApplicationInfo> appInfoList = new ArrayList<ApplicationInfo>();
	/**
	 * True while the consent dialog is open; consent replies that arrive meanwhile are ignored.
	 */
	private boolean consentDialogIsShowing = false;
	/**
	 * Recreated at the start of each onClick; the wallet and password steps started by that click
	 * use this instance, and the wallet callbacks call removeAliasAuoneId on it.
	 */
	private AliasAuoneIDManager mIdMgr = null;
	/**
	 * Provide target sent with the last download request; setCheckBox disables the auto-update box
	 * when this and provideTarget are both "1" and the BU flag is not "1".
	 */
	private String lastProvideTarget = null;

	private static final String DELETE_APPLI = "9";
	// サービス終了
	private static final String SERVICE_END_APPLI = "99";
	private static final String FORCE_RESIGN_BILLING = "99";

	// 非公開のアプリ For Dアプリ
	private static final String NOT_PUBLIC_APPLI= "9";

	private static final String NO_TKS = "";
	private static final String TYPE_KDDI = "1";
	private final static String BU_EXIST_FLAG_1 = "1";
	private final static String ASK_FLG_MAIL = "1";
	private final static String ASK_FLG_TEL = "2";
	private final static String ASK_FLG_URL = "3";
	/**
	 * Started in initOnCreate; ended and set to null when the permission list result or its cancel
	 * arrives.
	 */
	private TimingLogger mTimingLogger = null;
	private static final String TAG = "ActivityDetail";

	/**
	 * ダウンロード・アップデート遷移時ウォレットコールバック
	 */
	private WalletManager.WalletCallback downloadWalletCallback = new WalletManager.WalletCallback() {
		// Wallet step of a download finished: drops the alias ID, shows the detail layout again,
		// then starts the download with the URL, protection, location, hash, root type and dt the
		// wallet returned.
		@Override
		public void onWalletFinish(LogicType logicName,
				LogicParameter logicParamenter) {
			mIdMgr.removeAliasAuoneId();
			setWalletMode(false);
			String url = (String) logicParamenter.get("url");
			String copyProtection = (String) logicParamenter.get("copy_protection");
			String installLocation = (String) logicParamenter.get("install_location");
			String binaryHash = (String) logicParamenter.get("binary_hash");
			String deliveryRootType = (String) logicParamenter.get("delivery_root_type");
			String dt = (String) logicParamenter.get("dt");

			execDownload(url, copyProtection, installLocation, binaryHash, deliveryRootType, dt);
			// Cleared after execDownload so isWalletMode and movable see the wallet step as over.
			mWalletManager = null;
		}

		// Wallet step failed: cancels the app in the install manager and clears both predownload
		// flags before redrawing, because updateProgressArea shows a blank area while
		// predownloading; then the guard is released.
		@Override
		public void onWalletError(LogicType type, LogicParameter parameter) {
			mIdMgr.removeAliasAuoneId();
			setWalletMode(false);
			ApkInstallManager.getInstance().cancel(appInfo.getPackageName());
			predownloadCancel = false;
			predownloading = false;
			updateProgressArea();
			updateButtons();
			mWalletManager = null;
			rcv.removeAppId(beforeInstallAppId);
		}
	};

	/**
	 * 月額課金契約確定通知
	 * For Dアプリ
	 */
	private WalletManager.WalletCallback monthlyBillingWalletCallback = new WalletManager.WalletCallback() {

		// Contract cancellation finished in the wallet: hides the resign button and shows the same
		// completion message as a reply with billing flag "9".
		@Override
		public void onWalletFinish(LogicType type, LogicParameter parameter) {
			mIdMgr.removeAliasAuoneId();
			final Button btnResign = (Button)findViewById(R.id.detail_app_resign);
			btnResign.setVisibility(View.GONE);
			DialogYesOnlyMessage.DialogParameterForYesOnlyMessage param = new DialogYesOnlyMessage.DialogParameterForYesOnlyMessage();
			// タイトルおよびメッセージ
			param.setTitle(getString(R.string.dig_title_detail_resign));
			param.setMessage(getString(R.string.dig_message_detail_resign));
			dialogManager.showDialog(DialogType.YES_ONLY_MESSAGE, null, param);
			mWalletManager = null;
		}

		// Only drops the alias ID and the manager; no dialog is shown on a wallet error here.
		@Override
		public void onWalletError(LogicType type, LogicParameter parameter) {
			mIdMgr.removeAliasAuoneId();
			mWalletManager = null;

		}
	};

	/**
	 * 同意確認ダイアログのコールバック
	 */
	private DialogCallback consentDialogCallback = new DialogCallback() {
		// Continue goes to the update confirmation when downloadApplication found a newer server
		// version, otherwise to proceedToDownload; any other choice ends the attempt and releases
		// the guard. The showing flag is cleared in both branches so the next consent reply is
		// handled.
		public void dialogEvent(DIALOG_URGE urge, DialogParameter data) {
			if (urge == DIALOG_URGE.DIALOG_URGE_CONTINUE) {
				consentDialogIsShowing = false;
				if (appHasUpdate) {
					showUpdateConfirmDialog();
				} else {
					proceedToDownload();
				}
			} else {
				consentDialogIsShowing = false;
				rcv.removeAppId(beforeInstallAppId);
			}
		}
	};
	/** 警告ダイアログ */
	private DialogCallback warningCallback = new DialogCallback() {
		// Shared by download mode 1 and the cancel-contract mode 1 dialog. Continuing marks the
		// warning as accepted on dlStartParam and posts the download request again; cancel undoes
		// the predownload state and releases the guard.
		public void dialogEvent(DIALOG_URGE urge,
				DialogParameter parameter) {
			// OK
			if (DIALOG_URGE.DIALOG_URGE_CONTINUE == urge) {
				// 警告フラグ = ON
				dlStartParam.setWarnningFlag(true);
				postAppDownload(true);
			}
			// キャンセル
			else {
				predownloading = false;
				predownloadCancel = false;
				updateProgressArea();
				updateButtons();
				rcv.removeAppId(beforeInstallAppId);
			}
		}
	};

	/** 規約ダイアログ */
	private DialogCallback agreeCallback = new DialogCallback() {
		// Only the MASH_UP urge counts as agreement; it sets the agreement flag and posts again,
		// while every other urge resets the screen like a cancel.
		public void dialogEvent(DIALOG_URGE urge,
				DialogParameter parameter) {
			// 同意
			if (DIALOG_URGE.DIALOG_URGE_MASH_UP == urge) {
				// 同意フラグ = ON
				dlStartParam.setAgreement(true);
				postAppDownload(true);
			}
			// キャンセル
			else {
				predownloading = false;
				predownloadCancel = false;
				updateProgressArea();
				updateButtons();
				rcv.removeAppId(beforeInstallAppId);
			}
		}
	};

	/**
	 * 定額契約解除に関するエージェントコールバック For Dアプリ
	 */
	private DialogCallback resignAgreeCallback = new DialogCallback() {
		// The dialog parameter built in the CANCEL_CONT_MONTHLY_BILLING mode 2 branch carries
		// transaction ID, mode and agreement back here; they are sent again with this app's
		// package. Urges other than MASH_UP do nothing.
		public void dialogEvent(DIALOG_URGE urge, DialogParameter data) {
			// 同意
			if (DIALOG_URGE.DIALOG_URGE_MASH_UP == urge) {
				String tranzactionId = (String) data.get("tranzaction_id");
				String mode = (String) data.get("mode");
				String agreement = (String) data.get("agreement");
				TelegramCancelContMonthlyBilling.LogicParameterForCancelContMonthlyBilling param = new TelegramCancelContMonthlyBilling.LogicParameterForCancelContMonthlyBilling();
				param.setPackageName(appInfo.getPackageName());
				param.setTransactionId(tranzactionId);
				param.setMode(mode);
				param.setAgreement(agreement);
				cancelContMonthlyBilling(param);
			}
		}
	};
	//パスワード入力ダイアログ
	private View.OnClickListener mEnterPwListener = new View.OnClickListener() {

		// Reacts only to the OK button. The auth check runs before the password is used, and an
		// auth error finishes the activity.
		public void onClick(View v) {
			if (v.getId() == R.id.pw_auth_ok) {
				AuthChecker authChecker = new AuthChecker();
				authChecker.checkWithDispDialogChangeAuId(
						ActivityDetail.this,
						marketAuthManager,
						dialogManager,
						new AuthChecker.AuthListener() {
							@Override
							public void onSuccess() {
								// The password goes onto dlStartParam before the request is
								// posted, so the repost carries it; the view is removed only
								// afterwards.
								String password = mPwViewManager.getPassword();
								dlStartParam
								.setSecurityPass(password);
								// ダウンロード開始
								postAppDownload(true);
								// パスワード入力Viewを削除
								mPwViewManager
								.removePasswordAuthView();
								// アクショナブルバー表示
								if (is372()) {
									// Same header rule as processOnResume: visible for is372,
									// hidden otherwise.
									setActionHeaderVisibility(View.VISIBLE);
								} else {
									setActionHeaderVisibility(View.GONE);
								}
								closeIme();
								// The press ends here; the download continues through the request
								// just posted, so the guard is released for the next press.
								rcv.removeAppId(beforeInstallAppId);
							}

							@Override
							public void onError(AuthChecker.ErrorType errCode, int messageId) {
								ActivityDetail.this.finish();
							}
						},
						false
				);
			}
		}

	};

	private PasswordAuthViewManager.CancelListener mEnterCancelListener = new PasswordAuthViewManager.CancelListener() {

		// Cancelling the password view ends the attempt: both flags cleared, screen redrawn, guard
		// released.
		@Override
		public void onCancel() {
			// プレダウンロード状態を解除
			predownloading = false;
			predownloadCancel = false;
			updateProgressArea();
			updateButtons();
			rcv.removeAppId(beforeInstallAppId);
		}
	};

	private PasswordAuthViewManager.IdErrorListener mEnterIdErrorListener = new PasswordAuthViewManager.IdErrorListener() {

		// Same reset as cancel when the ID step reports an error; resultCode is not read.
		@Override
		public void onIdError(int resultCode) {
			// プレダウンロード状態を解除
			predownloading = false;
			predownloadCancel = false;
			updateProgressArea();
			updateButtons();
			rcv.removeAppId(beforeInstallAppId);
		}
	};
	// 定額契約解除パスワード入力ダイアログ
	private View.OnClickListener mResignEnterPwListener = new View.OnClickListener() {

		// Password submit for contract cancellation: after the auth check it builds a cancel
		// request from mTransactionId, mMode and the password kind, so those fields must already
		// hold the values saved by the mode 3 or 4 reply.
		public void onClick(View v) {
			if (v.getId() == R.id.pw_auth_ok) {
				AuthChecker authChecker = new AuthChecker();
				authChecker.checkWithDispDialogChangeAuId(
						ActivityDetail.this,
						marketAuthManager,
						dialogManager,
						new AuthChecker.AuthListener() {

							@Override
							public void onSuccess() {
								String password = mPwViewManager.getPassword();
								TelegramCancelContMonthlyBilling.LogicParameterForCancelContMonthlyBilling param = new TelegramCancelContMonthlyBilling.LogicParameterForCancelContMonthlyBilling();
								param.setPackageName(appInfo.getPackageName());
								param.setTransactionId(mTransactionId);
								param.setMode(mMode);
								param.setSecurityPass(password);
								param.setPasswordKbn(mPwViewManager.getPasswordInfo().mKbn.getValue());
								cancelContMonthlyBilling(param);
								mPwViewManager.removePasswordAuthView();
								// アクショナブルバー表示
								if (is372()) {
									setActionHeaderVisibility(View.VISIBLE);
								} else {
									setActionHeaderVisibility(View.GONE);
								}
								closeIme();
							}

							@Override
							public void onError(AuthChecker.ErrorType errCode, int messageId) {
								ActivityDetail.this.finish();
							}
						},
						false
				);
			}
		}
	};

	private PasswordAuthViewManager.CancelListener mResignEnterCancelListener = new PasswordAuthViewManager.CancelListener() {

		// Does nothing; the cancellation flow sets no predownload flags or guard ID that would
		// need undoing.
		@Override
		public void onCancel() {
		}
	};

    /** インストールイベントリスナ */
    private ApkInstallManager.EventListener installEventListener = new ApkInstallManager.EventListener() {
        // Install events arrive for any package. Silent installs are ignored, a package matching
        // the related app (with its button known) updates that button, and only a match with
        // appInfo redraws the main area; when both match, the related branch wins.
        @Override
        public void onConnected(String packageName, String appName) {
            // サイレントの場合、何もしない
            if (ApkInstallManager.getInstance().getSilentApkData(packageName) != null) {
                return;
            }
            if ((mRelatedAppInfo != null)
                    && packageName.equals(mRelatedAppInfo.getPackageName())
                    && (relateDownloadLayout != null)) {
                // 関連アプリ対象の場合
                updateRelateButtonLabel(false);
            } else if ((appInfo != null)
                    && packageName.equals(appInfo.getPackageName())) {
                // 取得したAppInfoと同一の場合
                updateProgressArea();
                // Redraw first, then overwrite the state text with the newest ApkData message;
                // missing ApkData leaves the redraw as it is.
                updateButtons();
                final ApkData apkData = ApkInstallManager.getInstance()
                        .getApkDataExcludeSilent(packageName);
                if (apkData == null) {
                    // 異常
                    return;
                }
                final TextView stateText = (TextView) findViewById(R.id.detail_install_state);
                if (stateText != null) {
                    stateText.setText(apkData.message);
                }
            }
        }

        @Override
        public void onDownloaded(String packageName, String appName, File file) {
            // Released before the silent check, so even a silent package clears the guard.
            rcv.removeAppId(beforeInstallAppId);
            // サイレントの場合、何もしない
            if (ApkInstallManager.getInstance().getSilentApkData(packageName) != null) {
                return;
            }
            if ((mRelatedAppInfo != null)
                    && packageName.equals(mRelatedAppInfo.getPackageName())) {
                // 関連アプリ対象の場合
                mRelatedAppInfo.setDownloadFlag("1");
                // The related app was marked downloaded just above, so its price label changes in
                // this update.
                updateRelateButtonLabel(true);
                relateDownloadLayout.setEnabled(true);
            } else if ((appInfo != null)
                    && packageName.equals(appInfo.getPackageName())) {
                // 取得したAppInfoと同一の場合
                updateAppInfo();
                // The monthly flag was corrected just above (see updateAppInfo) before this
                // redraw.
                updateProgressArea();
                updateButtons();
                // These run after updateButtons and win over it: latest-version text and cancel
                // hidden, install button shown for the finished file.
                latestVersionText.setVisibility(View.GONE);
                dlCancelBtn.setVisibility(View.GONE);
                installBtn.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public boolean isDlOnly() {
            return false;
        }

        @Override
        public void onFinish(String packageName, String appName,
                boolean isInstallFlow) {
            // Runs for silent packages too, since this callback has no silent check.
            rcv.removeAppId(beforeInstallAppId);
            if ((mRelatedAppInfo != null)
                    && packageName.equals(mRelatedAppInfo.getPackageName())
                    && (relateDownloadLayout != null)) {
                // 関連アプリ対象の場合
                // 関連ダウンロードボタン
                updateRelateButtonLabel(true);
            } else if ((appInfo != null)
                    && packageName.equals(appInfo.getPackageName())) {
                // 最新バージョンのチェック
                final int localVersionCode = pm.getVersionCode(appInfo
                        .getPackageName());

                // The server version code stays 0 when its string does not parse, which makes the
                // latest-version text visible. Example: server "12" with local 10 hides the text;
                // server "abc" or "10" shows it.
                int server = 0;

                // 取得したAppInfoと同一の場合
                try {
                    server = Integer.parseInt(appInfo
                            .getApplicationVersionCode());
                } catch (final NumberFormatException nfe) {
                }

                // 最新バージョンチェック
                if (server > localVersionCode) {
                    latestVersionText.setVisibility(View.GONE);
                } else {
                    latestVersionText.setVisibility(View.VISIBLE);
                }
                updateProgressArea();
                updateButtons();
            }

        }

        @Override
        public void onError(String packageName, String appName, int code,
                String errorMessage) {
            // Released before any other check, including for silent packages.
            rcv.removeAppId(beforeInstallAppId);
            // サイレントの場合、何もしない
            if (ApkInstallManager.getInstance().getSilentApkData(packageName) != null) {
                return;
            }
            if ((mRelatedAppInfo != null)
                    && packageName.equals(mRelatedAppInfo.getPackageName())
                    && (relateDownloadLayout != null)) {
                // 関連アプリ対象の場合
                updateRelateButtonLabel(true);
            } else if ((appInfo != null)
                    && packageName.equals(appInfo.getPackageName())) {
                // 取得したAppInfoと同一の場合
                updateProgressArea();
                updateButtons();
                dlCancelBtn.setEnabled(true);
                dlCancelBtn.setVisibility(View.VISIBLE);
                final ApkData apkData = ApkInstallManager.getInstance()
                        .getApkDataExcludeSilent(packageName);
                if (apkData == null) {
                    // 異常
                    return;
                }
                final TextView stateText = (TextView) findViewById(R.id.detail_install_state);
                if (stateText != null) {
                    stateText.setText(apkData.message);
                }
                // The code and errorMessage arrive from the install manager. For -103, errorMessage
                // carries error XML. For -102, errorMessage carries an exception class name.
                switch (code) {
                // These two codes only hide the install button after the redraw.
                case -204:
                case 299:
                    installBtn.setVisibility(View.GONE);
                    break;
                // The error detail arrives as XML and is parsed through a queued PARSE_XML request
                // with no callback, started at once; an empty message queues nothing.
                case -103:
                    // エラー内容のXMLを解析する
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        final LogicParseXml.LogicParameterForParseXml xmlParam = new LogicParseXml.LogicParameterForParseXml();
                        xmlParam.setXml(errorMessage);
                        logicManager.setQueue(LogicType.PARSE_XML, null, xmlParam);
                        logicManager.startQueue();
                    }
                    break;
                // Acts only when the message names InsufficientStorageException; the dialog says
                // internal storage when the installer check on DownloadHelper passes and external
                // otherwise.
                case -102:
                    // 容量不足時
                    if (InsufficientStorageException.class.getName().equals(errorMessage)) {
                        // EXTERNAL存在チェック
                        final DialogInsufficientStorage.StorageType storageType;
                        if (new DownloadHelper(getApplicationContext())
                                .hasKddiInstaller()) {
                            storageType = DialogInsufficientStorage.StorageType.INTERNAL;
                        } else {
                            storageType = DialogInsufficientStorage.StorageType.EXTERNAL;
                        }
                        final DialogInsufficientStorage.DialogParameterForInsufficientStorage dpfis = new DialogInsufficientStorage.DialogParameterForInsufficientStorage(
                                storageType);
                        // 容量不足の警告ダイアログ表示
                        dialogManager.showDialog(DialogType.INSUFFICIENT_STORAGE,
                                null, dpfis);
                    }
                    break;
                default:
                    break;
                }
            }

        }

        // Progress for the shown app also marks it downloaded before redrawing, so price labels
        // read the new state.
        @Override
        public void onProgress(String packageName, String appName,
                int totalSizeAppeared, int totalSize) {
            // サイレントの場合、何もしない
            if (ApkInstallManager.getInstance().getSilentApkData(packageName) != null) {
                return;
            }
            if ((mRelatedAppInfo != null)
                    && packageName.equals(mRelatedAppInfo.getPackageName())
                    && (relateDownloadLayout != null)) {
                // 関連アプリ対象の場合
                updateRelateButtonLabel(false);
            } else if ((appInfo != null)
                    && packageName.equals(appInfo.getPackageName())) {
                // ダウンロード中
                appInfo.setDownloadFlag("1");

                // 取得したAppInfoと同一の場合
                updateProgressArea();
                updateButtons();

                // The bar uses the raw byte counts of this event as max and progress.
                final ProgressBar progress = (ProgressBar) findViewById(R.id.detail_progressbar);
                if (progress != null) {
                    progress.setEnabled(true);
                    progress.setMax(totalSize);
                    progress.setProgress(totalSizeAppeared);
                }
                final ApkData apkData = ApkInstallManager.getInstance()
                        .getApkDataExcludeSilent(packageName);
                if (apkData == null) {
                    // 異常
                    return;
                }
                final TextView stateText = (TextView) findViewById(R.id.detail_install_state);
                if (stateText != null) {
                    stateText.setText(apkData.message);
                }

                final TextView downloadText = (TextView) findViewById(R.id.detail_downloaded_size);
                if (downloadText != null) {
                    if (totalSize != 0) {
                        // Percent comes from this event's counts, sizes from ApkData rounded up to
                        // whole KB. Example: 512000 of 2048000 bytes gives 25%; 1025 bytes gives
                        // (1025 + 1023) >> 10 = 2 KB and 1024 bytes gives 1 KB. A zero totalSize
                        // leaves the text unchanged.
                        final int percentage = (int) (((double) totalSizeAppeared / totalSize) * 100.0);
                        // サイズをKB単位に切り上げて表示
                        final int downSize = ((apkData.downloadSize + 1023) >> 10);
                        final int allSize = ((apkData.totalSize + 1023) >> 10);
                        downloadText.setText(percentage + "%"
                                + "     " + downSize + "KB / " + allSize + "KB");
                    }
                }
            }
        }

        @Override
        public void onCanceled(String packageName, String appName) {
            // Released before the silent check, like the other events that end an attempt.
            rcv.removeAppId(beforeInstallAppId);
            // サイレントの場合、何もしない
            if (ApkInstallManager.getInstance().getSilentApkData(packageName) != null) {
                return;
            }
            if ((mRelatedAppInfo != null)
                    && packageName.equals(mRelatedAppInfo.getPackageName())
                    && (relateDownloadLayout != null)) {
                // 関連アプリ対象の場合
                updateRelateButtonLabel(true);
            } else if ((appInfo != null)
                    && packageName.equals(appInfo.getPackageName())) {
                // 取得したAppInfoと同一の場合
                updateProgressArea();
                updateButtons();
                final ApkData apkData = ApkInstallManager.getInstance()
                        .getApkDataExcludeSilent(packageName);
                if (apkData == null) {
                    // 異常
                    return;
                }
                final TextView stateText = (TextView) findViewById(R.id.detail_install_state);
                if (stateText != null) {
                    stateText.setText(apkData.message);
                }
            }

        }

        // No silent check here, so an uninstall of a silently handled package also redraws when it
        // is the shown app.
        @Override
        public void onUninstalled(String packageName, String appName) {
            if ((mRelatedAppInfo != null)
                    && packageName.equals(mRelatedAppInfo.getPackageName())
                    && (relateDownloadLayout != null)) {
                // 関連アプリ対象の場合
                updateRelateButtonLabel(true);
            } else if ((appInfo != null)
                    && packageName.equals(appInfo.getPackageName())) {

                updateProgressArea();
                updateButtons();
                final ApkData apkData = ApkInstallManager.getInstance()
                        .getApkDataExcludeSilent(packageName);
                if (apkData == null) {
                    // 異常
                    return;
                }
                final TextView stateText = (TextView) findViewById(R.id.detail_install_state);
                if (stateText != null) {
                    stateText.setText(apkData.message);
                }
            }

        }

        // For silent packages only the download flag and local version code of the shown app are
        // updated, with no redraw; the next redraw picks them up.
        @Override
        public void onInstalled(String packageName, String appName) {
            // サイレントの場合は、ダウンロードフラグとローカルバージョンコードを更新するのみ
            if (ApkInstallManager.getInstance().getSilentApkData(packageName) != null) {
                if ((appInfo != null) && packageName.equals(appInfo.getPackageName())) {
                    // インストール完了時
                    appInfo.setDownloadFlag("1");

                    // ローカルバージョンコード更新
                    appInfo.setLocalVersionCode(pm.getVersionCode(appInfo
                            .getPackageName()));
                }
                return;
            }
            // ダウンロード・インストール完了時
            if ((mRelatedAppInfo != null)
                    && packageName.equals(mRelatedAppInfo.getPackageName())
                    && (relateDownloadLayout != null)) {
                // 関連アプリ対象の場合
                updateRelateButtonLabel(true);
            } else if ((appInfo != null)
                    && packageName.equals(appInfo.getPackageName())) {
                // インストール完了時
                // ローカルバージョンコード更新
                appInfo.setLocalVersionCode(pm.getVersionCode(appInfo
                        .getPackageName()));

                // ダウンロードボタンタブ設定
                setCheckBox(0);
                // The local version code was refreshed first so enableViewManager compares against
                // the new install; the box was reset with appType 0, whereas updateDetailScreen
                // and visibleViewManager pass 1 to appInfo.isAutoUpdate.
                updateProgressArea();
                updateButtons();
                final ApkData apkData = ApkInstallManager.getInstance()
                        .getApkDataExcludeSilent(packageName);
                if (apkData == null) {
                    // 異常
                    return;
                }
                final TextView stateText = (TextView) findViewById(R.id.detail_install_state);
                if (stateText != null) {
                    stateText.setText(apkData.message);
                }
            }

        }

        // Before installing, cancel stays visible but disabled, the install button is hidden and
        // the bar disabled; these follow updateButtons so they override it.
        @Override
        public void onPreInstall(String packageName, String appName) {
            // サイレントの場合、何もしない
            if (ApkInstallManager.getInstance().getSilentApkData(packageName) != null) {
                return;
            }
            if ((mRelatedAppInfo != null)
                    && packageName.equals(mRelatedAppInfo.getPackageName())
                    && (relateDownloadLayout != null)) {
                // 関連アプリ対象の場合
                updateRelateButtonLabel(false);
            } else if ((appInfo != null)
                    && packageName.equals(appInfo.getPackageName())) {
                // 取得したAppInfoと同一の場合
                updateProgressArea();
                updateButtons();
                // Disabled rather than hidden, so the row keeps its layout while installing.
                dlCancelBtn.setEnabled(false);
                dlCancelBtn.setVisibility(View.VISIBLE);
                installBtn.setVisibility(View.GONE);
                final ApkData apkData = ApkInstallManager.getInstance()
                        .getApkDataExcludeSilent(packageName);
                if (apkData == null) {
                    // 異常
                    return;
                }
                final TextView stateText = (TextView) findViewById(R.id.detail_install_state);
                if (stateText != null) {
                    stateText.setText(apkData.message);
                }
                final ProgressBar progress = (ProgressBar) findViewById(R.id.detail_progressbar);
                if (progress != null) {
                    progress.setEnabled(false);
                }
            }

        }
    };

    /** 再契約イベントリスナ */
    private ResignMonthlyAccountProtocol.EventListener mResignEventListener = new ResignMonthlyAccountProtocol.EventListener() {
        // Contract cancellation done: the monthly flag becomes "9" locally with no new detail
        // request, then buttons are redrawn. getErrorType only blocks on "99", so download stays
        // enabled.
        @Override
        public void onFinish() {
            // アプリ詳細の表示状態
            appInfo.setPacMonthlyAccountFlg("9");

            // アプリ詳細ボタン更新
            updateButtons();
        }

        @Override
        public void onError(LogicParameter result) {
            // A null result shows nothing.
            if (result == null) {
                return;
            }

            // 結果コードに応じたダイアログを表示
            final int resultCode = result.getResultCode();
            switch (resultCode) {
            case 501:
                showNoPcRelationDialog();
                break;
            // Code 520 hands the full result to the helper's payment dialog; the other listed
            // codes show this activity's dialogs, and unlisted codes show nothing.
            case 520:
                mResignHelper.showPaymentAttentionDialog(result);
                break;
            case 536:
                showCocoaCannotAuthErrorDialog(null);
                break;
            case 533:
                // Retries queued in the logic manager are dropped before prompting for the ID.
                logicManager.removeAllRetryQueue();
                // AUONE ID設定誘導
                showSetAuoneIdConfirmDialog(null, true, false);
                break;
            case 534:
                showAuthErrorDialog(null);
                break;
            default:
                break;
            }
        }

        @Override
        public void onModeChanged(int mode) {
        }
    };

    // 権限周りのダイアログのコールバック
    private DialogCallback permissionCallback = new DialogCallback() {

        @Override
        public void dialogEvent(DIALOG_URGE dialogUrge, DialogParameter dialogParam) {
            // The download urge comes from the permission dialog; downloadApplication is posted to
            // this looper so it runs after this callback returns. Any other urge redraws and
            // releases the guard.
            if (dialogUrge == DIALOG_URGE.DIALOG_URGE_DOWNLOAD) {
                final Handler handler = new Handler(Looper.myLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            downloadApplication();
                        } catch (final AppException e) {
                            errorProcess(e);
                        }
                    }
                });
            } else {
                updateProgressArea();
                updateButtons();
                rcv.removeAppId(beforeInstallAppId);
            }
        }
    };

    // BuRegistrationManagerからのコールバック
    BuRegistrationCallBack buRegistrationCallBack = new BuRegistrationCallBack() {
        @Override
        public void buRegistratioStatusCallback(int regStatus, LogicParameter param) {
            // Status 2 carries a result code that picks a dialog; a null parameter returns before
            // the guard is released and the manager dropped. Every other status reaches the
            // release.
            if (regStatus == 2) {
                if (param == null) {
                    return;
                }
                final int resultCode = param.getResultCode();
                switch (resultCode) {
                case 501:
                    showNoPcRelationDialog();
                    break;
                case 536:
                    showCocoaCannotAuthErrorDialog(null);
                    break;
                case 589:
                    showDeisyLockError(null);
                    break;
                case 533:
                    logicManager.removeAllRetryQueue();
                    // AUONE ID設定誘導
                    showSetAuoneIdConfirmDialog(null, true, false);
                    break;
                case 534:
                    showAuthErrorDialog(null);
                    break;
                default:
                    break;
                }
            }
            rcv.removeAppId(beforeInstallAppId);
            mBuRegistrationManager = null;
        }

        @Override
        public void taskEndCallback(LogicType type, LogicParameter param) throws AppException {
            // Only drops the manager; the guard stays registered.
            mBuRegistrationManager = null;
        }

        @Override
        public void taskCancelCallback(LogicType type, LogicParameter param) {
            // Cancel releases the guard and drops the manager.
            rcv.removeAppId(beforeInstallAppId);
            mBuRegistrationManager = null;
        }
    };

    /*
     * (非 Javadoc)
     *
     * @see android.app.Activity#onActivityResult(int, int,
     * android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only the bad-report request is handled here; super runs in both branches.
        switch (requestCode) {
        case Constants.REQUEST_CODE_BAD_REPORT:
            if (data != null) {
                // AUONE ID設定誘導の要否
                final boolean notify = data.getBooleanExtra(
                        "ID_NOTIFY_AUONEID", false);
                // The dialog manager is re-attached to this activity first; the ID setting dialog
                // follows only when the report screen returned the notify flag true.
                dialogManager.setActivity(this);
                if (notify) {
                    showSetAuoneIdDialog(null, true, false);
                }
            }
            super.onActivityResult(requestCode, resultCode, data);
            break;

        default:
            super.onActivityResult(requestCode, resultCode, data);
            break;
        }
    }

    @Override
    protected void onCreateSafety(final Bundle savedInstanceState)
            throws AppException {

        KLog.funcIn("ActivityDetail", "onCreate");
        // The layout is set before initOnCreate, whose init looks up views by ID.
        setContentView(R.layout.detail);

        initOnCreate();

        KLog.funcOut("ActivityDetail", "onCreate");
    }

    /**
     * True while either the download or cancellation wallet, or the resign helper's own wallet, is
     * active; onKeyDown uses it to swallow left-key presses.
     */
    public boolean isWalletMode() {
        if ((mWalletManager != null) || ((mResignHelper == null) ? false : mResignHelper.isWalletMode())) {
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    protected void initOnCreate() throws AppException {
        // Timing log for the screen, ended when the permission step finishes.
        mTimingLogger = KLog.startSimpleSubstanceTimingLogger("アプリ詳細画面");
        setActivityTitle(getString(R.string.mainmenu_detail));
        setScreenMode(SCREEN_MODE_LOADING);

        ApkInstallManager apkInstallManager = ApkInstallManager.getInstance();
        // Cleans the shared install manager before this screen's listener is added in
        // processOnResume.
        apkInstallManager.cleanUp();

        // Wrapper used throughout for installed checks, version codes, signatures and launch
        // intents.
        pm = new KPackageManager(getApplicationContext());

        priceLabelManager = new PriceLabelManager();
        priceLabelManager.setDetailMode(true);
        priceLabelManager.setAttachWithoutTax(true);
        priceLabelManagerForRecommend = new PriceLabelManager();

        // パスワード認証の表示を管理するクラスを生成.
        mPwViewManager = new PasswordAuthViewManager(this);

        // 引数の取得
        Intent intent = getIntent();
        // パッケージ名
        this.packageName = intent.getStringExtra("ID_PACKAGE_NAME");
        // A package name marks lookup by package; with neither it nor ID_APPLICATION the intent is
        // invalid and CriticalException is thrown below.
        if (this.packageName != null) {
            this.byPackageName = true;
        }

        // アプリID
        this.applicationId = intent.getStringExtra("ID_APPLICATION");
        // 双方が無い場合
        if (!this.byPackageName && this.applicationId == null) {
            // 引き数不正
            throw new CriticalException();
        }
        // May be null; the detail result then derives the target.
        this.provideTarget = intent.getStringExtra("provide_target");
        this.lastProvideTarget = this.provideTarget;
        // リファラID : referer_idが取れた場合
        this.refererId = intent.getStringExtra("ID_REFERER");
        KLog.d("ActivityDetail", "refererId = " + this.refererId);
        // A missing referer becomes the outside-referer resource; a given referer is rewritten to
        // its single-app variant when the target is "2".
        if (this.refererId == null) {
            // 取れなかった場合はデフォルトのリファラID(外部参照)
            this.refererId = this.getString(R.string.referer_id_from_outside);
        } else if ("2".equals(this.provideTarget)) {
            // 提供先が"2"の場合はリファラIDを変換
            this.refererId = converseRefererForSingleApp(this.refererId);
        }

        // 連続遷移の前画面アプリID
        this.beforeApplicationId = intent.getStringExtra("ID_BEFORE_APPLICATION");
        // An empty string, not null, is sent when there was no previous app.
        if (this.beforeApplicationId == null) {
            this.beforeApplicationId = "";
        }
        // マイダウンロードからの遷移フラグ
        this.fromMyDownload = intent.getBooleanExtra("ID_MY_DOWNLOAD", false);

        // au oneIDが変更された場合の対応
        DataManager dm = DataManager.getInstance();
        String auOneId = dm.getAuOneId();
        boolean isAliasChanged = ProtectedDataManager.getInstance().isAliasIdChanged(this);

        boolean hasAuth = marketAuthManager.hasMarketAuth();

        // au oneIDが空の場合、au oneIDが変更された場合、authが無い場合マイダウンロードからの遷移を無視する
        if (TextUtils.isEmpty(auOneId) || isAliasChanged || !hasAuth) {
            DataManager.getInstance().setAuOneId(null);
            marketAuthManager.saveMarketAuth(null, 0L);
            this.fromMyDownload = false;
        }

        // init binds views and listeners; it must run before the detail result arrives, since
        // taskEndCallback uses download and downloadBehind.
        init();
        KLog.putSimpleSubstanceTimingLogger(mTimingLogger, "初期化処理");

        // アプリ詳細呼出し
        TelegramGetApplicationDetail.LogicParameterForApplicationDetail logicParameter =
                new TelegramGetApplicationDetail.LogicParameterForApplicationDetail();
        logicParameter.setApplicationId(this.applicationId);

        // From my-downloads the referer is left unset and only the flag is sent.
        if (!this.fromMyDownload) {
            // マイダウンロードからの遷移ではない場合は渡す
            logicParameter.setRefererId(this.refererId);
        }

        logicParameter.setBeforeApplicationId(this.beforeApplicationId);
        logicParameter.setFlagFromMyDownlaod(this.fromMyDownload);
        logicParameter.setPackageName(this.packageName);
        logicParameter.setFlagByPackageName(this.byPackageName);
        logicParameter.setProvideTarget(this.provideTarget);

        // Queued with this as callback; the reply is handled in taskEndCallback under
        // GET_APPLICATION_DETAIL.
        logicManager.setQueue(LogicType.GET_APPLICATION_DETAIL, this, logicParameter);
        this.updateProgressArea();

        this.rcv = new RepeatedlyClickValidator(true);

        // Used by the consent step to drop unchanged items.
        this.consentJudge = new ConsentJudge(getApplicationContext());

        KLog.putSimpleSubstanceTimingLogger(mTimingLogger, "GetAppDetail呼出し");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Redraw after a configuration change handled by this activity.
        super.onConfigurationChanged(newConfig);
        this.updateProgressArea();
        this.updateButtons();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResumeSafety() throws AppException {
        KLog.funcIn("ActivityDetail", "onResumeSafety");

        this.setFooterHelpVisibility(View.VISIBLE);
        this.setFooterSettingVisibility(View.VISIBLE);

        processOnResume();
        KLog.funcOut("ActivityDetail", "onResumeSafety");
    }

    /**
     * 画面復帰時の処理.
     * インストール状況の更新とダウンロードイベントの受け取り設定を行う。
     */
    protected void processOnResume() {
        // The listener is added on each resume and removed in onStopSafety, so events while
        // stopped are not seen; the state below is re-read to catch up.
        ApkInstallManager apkInstallManager = ApkInstallManager.getInstance();
        apkInstallManager.addListener(this.installEventListener);
        // 最終イベントデータを破棄
        apkInstallManager.removeInstalledApkData();

        // 通常アプリ・関連ソリューションのインストール済みVersionCodeを更新
        if (this.appInfo != null) {
            // Local version codes are read again so installs or removals made while away show
            // correctly.
            this.appInfo.setLocalVersionCode(this.pm.getVersionCodeWithStub(this.appInfo
                    .getPackageName()));
        }
        if (this.mRelatedAppInfo != null) {
            this.mRelatedAppInfo.setLocalVersionCode(this.pm
                    .getVersionCodeWithStub(this.mRelatedAppInfo.getPackageName()));
        }

        // is372()の場合ヘッダーボタンを表示
        if (is372()) {
            this.setActionHeaderVisibility(View.VISIBLE);
        } else {
            this.setActionHeaderVisibility(View.GONE);
        }

        // 関連ソリューションボタンを更新
        this.updateRelateButtonLabel(true);

        this.updateProgressArea();
        this.updateButtons();

        // DownloadUtil gets this activity as handler again; only its error and cancel events
        // release the guard, success leaves that to the install listener.
        if (mDownloadUtil != null) {
            mDownloadUtil.mDownloadHandler = this;
            mDownloadUtil.mEventListener = new DownloadUtil.EventListener() {

                /**
                 * ダウンロード失敗イベント
                 */
                @Override
                public void downloadError() {
                    rcv.removeAppId(beforeInstallAppId);
                }

                /**
                 * ダウンロードキャンセルイベント
                 */
                @Override
                public void downloadCancel() {
                    rcv.removeAppId(beforeInstallAppId);
                }

                /**
                 * ダウンロード完了イベント
                 */
                @Override
                public void downloadSuccess() {
                }
            };
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPauseSafety() throws AppException {
        super.onPauseSafety();

        // Clears all guard entries so no button stays blocked after leaving, and closes the
        // screenshot viewer.
        rcv.clearAppIdMap();
        hideScreenShots();
    }

    /**
     * スクリーンショット画面を消す.
     */
    public void hideScreenShots() {
        // The viewer's drawable list is dropped when hidden; showScreenShots sets it again.
        FlickImageView flickImageView = (FlickImageView) findViewById(R.id.flick_image_view);
        flickImageView.setVisibility(View.GONE);
        flickImageView.setDrawables(null);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // スクリーンショット画面を表示中のキー処理.
        FlickImageView flickImageView = (FlickImageView) findViewById(R.id.flick_image_view);
        // While the viewer is visible, back, clear, space, enter and delete are consumed on both
        // down and up and close it on up; other keys go on to the activity.
        if (flickImageView != null && flickImageView.getVisibility() == View.VISIBLE) {
            int keyCode = event.getKeyCode();
            if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_CLEAR
                    || keyCode == KeyEvent.KEYCODE_SPACE || keyCode == KeyEvent.KEYCODE_ENTER
                    || keyCode == KeyEvent.KEYCODE_DEL) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    hideScreenShots();
                }
                return true;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onStopSafety() {
        KLog.funcIn("ActivityDetail", "onStopSafety");

        // Pairs with addListener in processOnResume.
        ApkInstallManager apm = ApkInstallManager.getInstance();
        apm.removeListener(installEventListener);

        KLog.funcOut("ActivityDetail", "onStopSafety");
    }

	/**
	 * 詳細画面のエラー種別
	 */
	private enum ERROR_TYPE {
		/**
		 * Result of getErrorType, which checks not-supported first, then not public, service end
		 * and force-resign.
		 */
		TYPE_ERROR_NOTHING,
		TYPE_NOT_SUPPORT,
		TYPE_NOT_PUBLIC,
		TYPE_SERVICE_END,
		TYPE_FORCE_RESIGN
	}

	/**
	 * 取得する画像の種別
	 */
	private enum GET_IMAGE_TYPE {
		/**
		 * Sent with each GET_IMAGE request under KEY_IMAGE_TYPE and read back to decide where the
		 * returned image goes.
		 */
		TYPE_ICON,
		TYPE_SCREENSHOT,
		TYPE_RECOMMEND,
		TYPE_PACKLIST
	}

	/**
	 * タスク（処理）終了から呼び出されるコールバック<br>
	 * ここで受け取ったイベントやデータを元に各種処理を行う
	 * @param type タスクの種類
	 * @param param タスクの結果
	 */
	@Override
	public void taskEndCallback(LogicType type, LogicParameter param) {

		switch (type) {
		case GET_APPLICATION_DETAIL: {
			// アプリ詳細を取得した
			KLog.putSimpleSubstanceTimingLogger(mTimingLogger, "GetAppDetail呼出し完了通知");
			// Application, check and parent category from the reply are kept in fields that
			// updateDetailScreen reads later.
			XApplication app = (XApplication) param.get("KEY_APPLICATION");
			XCheck check = (XCheck) param.get("KEY_Check");
			String parent_category_id = (String) param.get("KEY_PARENT_CATEGORY_ID");

			// アプリケーションを設定
			application = app;

			// チェック結果を設定
			this.check = check;

			// 親カテゴリIDを設定
			this.parentCategoryId = parent_category_id;
			// The ID from the reply replaces the intent's, so a lookup by package name has a real
			// ID for later requests.
			applicationId = application.application_id;

			// 配信先区分がnullなら、アプリ情報から設定
			if (TextUtils.isEmpty(provideTarget)) {

				// Without a target from the intent it is derived: provide form "1" gives "2", form
				// "2" gives "1", and any other form follows the BU flag ("1" gives "1", anything
				// else "2").
				String prarmProvideTarget = app.provide_form;
				if ("1".equals(prarmProvideTarget)) {
					// CPのアプリだった場合、対象はCPと判断
					provideTarget = "2";
				} else if ("2".equals(prarmProvideTarget)) {
					// BUのアプリだった場合、対象はBUと判断
					provideTarget = "1";
				} else {
					// BUフラグに従う
					if ("1".equals(DataManager.getInstance().getBuFlag())) {
						provideTarget = "1";
					} else {
						provideTarget = "2";
					}
				}
			}
			// Kept equal to the resolved target until a download request sends a different one.
			lastProvideTarget=provideTarget;

			// Pack data may be absent; updateDetailScreen and updatePackListScreen check for null.
			packAppInfoList = (List<ApplicationInfo>) param.get("KEY_APPLICATIONS");
			packName = (String) param.get("KEY_PAC_NAME");
			packId = (String) param.get("KEY_PAC_ID");
			// Built here so the download flags can be checked before the screen exists;
			// startUpdateScreen builds it again with the local version code.
			appInfo = ApplicationInfo.createFromXApplication(application);
			appInfo.setProvideTarget(provideTarget);

			KLog.putSimpleSubstanceTimingLogger(mTimingLogger, "パーミッション情報取得");
			// The screen is drawn only when this list returns or fails; see GET_PERMISSION_LIST in
			// both callbacks.
			getPermissionList();

			// Download is disabled first and re-enabled unless the error type blocks it.
			// layoutWarning is still null on the first result, so only the public, delete and
			// monthly flags decide here.
			download.setEnabled(false);
			setDownloadBtnTextEnabled(download.isEnabled());
			downloadBehind.setEnabled(false);

			// ダウンロードボタン設定
			ERROR_TYPE type_error = getErrorType();
			switch (type_error) {
			case TYPE_NOT_SUPPORT: // 対応予定なし
			case TYPE_NOT_PUBLIC: // 非公開
			case TYPE_SERVICE_END: // 終了(端末サポート対象外)
				break;
			case TYPE_ERROR_NOTHING:
			// Force-resign falls through with the no-error case and keeps download enabled.
			case TYPE_FORCE_RESIGN: // 強制再同意フラグ
			default:
				download.setEnabled(true);
				setDownloadBtnTextEnabled(download.isEnabled());
				downloadBehind.setEnabled(true);
				break;
			}

		}
			break;
		// Setting hasPermissionList lets checkAuOneIdAndShowDialog offer the permission dialog.
		case GET_PERMISSION_LIST: {
			// パーミッションリストを取得した
			KLog.putSimpleSubstanceTimingLogger(mTimingLogger, "GetPermissionList完了通知");

			// フラグ更新
			hasPermissionList = true;

			// Builds the main screen first; the permission views are added below.
			startUpdateScreen();

			List<XPermission> permissionList = (List<XPermission>) param.get("KEY_PERMISSION_LIST");
			statusPermission = (String) param.get("KEY_STATUS");
			// Two iterators over the same list, because one feeds the HTML for the permission
			// dialog and one the views below, and each is used up.
			Iterator<XPermission> itrPermission = permissionList.iterator();

			htmlPermission=createPermissionHtml(permissionList.iterator());

			LinearLayout dll = (LinearLayout) findViewById(R.id.detail_permission_list);
			dll.setVisibility(View.VISIBLE);
			DetailDummyLayout ddll = (DetailDummyLayout) findViewById(R.id.detail_permission_list_dummy);
			ddll.setVisibility(View.VISIBLE);

			int container_list_item_count = 0;
			// Each permission goes into the visible list and into a dummy copy; the dummy receives
			// the list's fixed height and the more button.
			while (itrPermission.hasNext()) {

				container_list_item_count++;

				XPermission entry = itrPermission.next();
				String name = entry.title;
				StringBuilder explanation = new StringBuilder();
				List<String> bodies = entry.bodies.bodies;
				// Bodies are joined with a full-width comma and the last one removed; ["A", "B"]
				// gives "A，B", and no bodies give "".
				for (String body : bodies) {
					explanation.append(body).append("，");
				}
				if (explanation.length() > 0) {
					explanation.deleteCharAt(explanation.length() - 1);
				}

				// 詳細画面に表示するパーミッション情報
				LinearLayout layout_item = (LinearLayout) getLayoutInflater().inflate(R.layout.permission_item, null);
				((TextView) layout_item.findViewById(R.id.permission_item_name)).setText(name);
				((TextView) layout_item.findViewById(R.id.permission_item_explanation)).setText(explanation);
				dll.addView(layout_item);

				// 詳細画面に表示するパーミッション情報(ダミー)
				LinearLayout layout_item_dummy = (LinearLayout) getLayoutInflater().inflate(R.layout.permission_item, null);
				((TextView) layout_item_dummy.findViewById(R.id.permission_item_name)).setText(name);
				((TextView) layout_item_dummy.findViewById(R.id.permission_item_explanation)).setText(explanation);
				ddll.addView(layout_item_dummy);
			}

			// ダミーレイアウトへ高さを設定
			ddll.setPermissionPixelHeigt(dll.getLayoutParams().height);

			// 「もっと見る」ボタンの設定
			ImageView btnOpeart = (ImageView) findViewById(R.id.detail_permission_more_button);
			ddll.setPermissionMoreButton(btnOpeart);

			// 指定数以下なら「もっと見る」ボタンを表示しない。レイアウトも調整する
			if (container_list_item_count <= Integer.parseInt(getString(R.string.detai_permission_list_count))) {
				// When the count is at most the resource limit, the list wraps its content and the
				// more button is hidden. Example: limit 3 with two permissions hides it; four keep
				// the fixed height and the button.
				dll.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
				dll.requestLayout();
				btnOpeart.setVisibility(View.GONE);
			}

			// Ends the screen timing; the logger is null afterwards.
			KLog.putSimpleSubstanceTimingLogger(mTimingLogger, "画面表示");
			KLog.endSimpleSubstanceTimingLogger(mTimingLogger);
			mTimingLogger = null;
		}
			break;
		case GET_RELATE_RECOMMENDED: {
			// おすすめアプリ情報を取得した
			List<ApplicationInfo> list = (List<ApplicationInfo>) param.get("KEY_APPLICATIONS");
			// Placeholder removal and list drawing happen in updateRecommendedScreen.
			updateRecommendedScreen(list);
		}
			break;
		case GET_IMAGE: {
			// 画像を取得した
			Drawable image = (Drawable) param.get("drawable");
			// The type put in the request comes back with the result.
			GET_IMAGE_TYPE image_type = (GET_IMAGE_TYPE) param.get("KEY_IMAGE_TYPE");

			switch (image_type) {
			case TYPE_ICON:
				// アイコン画像の取得が完了した
				icon.setScaleType(ImageView.ScaleType.FIT_XY);
				icon.setImageDrawable(image);
				if (image != null) {
					// コールバックを外す
					image.setCallback(null);
				}
				// appInfo and the static appIcon keep the same drawable, so it stays reachable
				// after this activity ends; the redraw passes false so no images are requested
				// again.
				appInfo.setIcon(image);

				// アイコンをフィールドに保持
				appIcon = image;
				updateDetailScreen(application, check, parentCategoryId, false);
				break;
			case TYPE_SCREENSHOT:
				// スクリーンショットの取得が完了した
				final int INDEX_SCREENSHOT = (Integer) param.get("KEY_INDEX_SCREENSHOT");

				// The index is captured per image so a click opens the viewer at this screenshot.
				final ImageView iv = new ImageView(getApplicationContext());
				iv.setImageDrawable(image);
				if (image != null) {
					// コールバックを外す
					image.setCallback(null);
				}
				iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
				iv.setClickable(true);
				iv.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						screenShotClicked(iv, INDEX_SCREENSHOT);
					}
				});

				// 指定したIndexのViewを削除、Viewを追加
				int thumbnailWidth = getResources().getDimensionPixelSize(R.dimen.detail_thumbnail_width);
				int thumbnailHeight = getResources().getDimensionPixelSize(R.dimen.detail_thumbnail_height);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(thumbnailWidth, thumbnailHeight);
				// Thumbnail size comes from dimensions with 13 px margins on each side; the
				// placeholder at this index is swapped for the image. The index counts only
				// non-empty URLs, as updateDetailScreen increments it only for those.
				params.leftMargin = 13;
				params.rightMargin = 13;
				layoutScreenshot.removeViewAt(INDEX_SCREENSHOT);
				layoutScreenshot.addView(iv, INDEX_SCREENSHOT, params);
				break;
			case TYPE_RECOMMEND:
				// The target view is found by the ID put in the request.
				setRecommendImage(param);
				break;
			case TYPE_PACKLIST:
				setPacListImage(param);
				// Pack icons also trigger a full redraw without new image requests.
				updateDetailScreen(application, check, parentCategoryId, false);
				break;
			}

		}
			break;
		case POST_APP_CONSENT_DETAIL_URL: {

			//コンセント表示中なら以下の処理はスルーする
			if (consentDialogIsShowing) {
				// While the consent dialog is open a new reply is ignored and the stored list
				// kept.
				return;
			}

			// 保持しているコンセント情報をクリア
			if(consentAppList != null ){
				consentAppList.clear();
				consentAppList = null;
			}

			//コンセント情報であるConsentAppのリストを取得
			consentAppList = (List<ConsentApps>) param.get("KEY_CONSENT_APPLICATIONS");
			// Items the judge reports as unchanged are removed in place; a null list stays null.
			if (consentAppList != null) {
				// 変化のないコンセント項目は除外する
				Iterator<ConsentApps> it = consentAppList.iterator();
				while (it.hasNext()) {
					ConsentApps consent = it.next();
					if (!consentJudge.hasChangeInConsents(consent)) {
						it.remove();
						continue;
					}
				}
			}

			// 表示すべきコンセント情報が無い場合
			if ((consentAppList == null) || consentAppList.size() < 1) {
				// Nothing to show: continue to download, or to the update dialog when an update
				// was found.
				if (!appHasUpdate) {
					proceedToDownload();
				} else {
					showUpdateConfirmDialog();
				}
				break;
			}

			// 以降は　コンセント情報が1つ以上ある場合である。
			appInfoList.clear();
			// The list is cleared and refilled so it holds only this app.
			appInfoList.add(appInfo);
			// ダイアログパラメータを作成
			DialogConsentList.DialogParameterForConsent dialogParam = new DialogConsentList.DialogParameterForConsent(consentAppList, appInfoList);
			// ダイアログ表示
			dialogManager.showDialog(DialogType.CONSENT, consentDialogCallback, dialogParam);
			// Set after the dialog is shown; consentDialogCallback clears it.
			consentDialogIsShowing = true;
		}
			break;
		case POST_APP_DOWNLOAD: {
			// アプリダウンロード用URLを取得した

			// リトライフラグをはずす
			isRetryMarketAuthError = false;

			// ダウンロード関連パラメータを取得
			String url = (String) param.get("url");
			// url is empty when the server wants another step first; see the mode switch below.
			String deliveryRootType = (String) param.get("delivery_root_type");
			String dt = (String) param.get("dt");

			// 結果コードが返された場合は詳細画面を再表示する
			if (param.get("KEY_RESULT_CODE") != null) {
				// A result code makes the screen reload in BU mode: the target falls back to the
				// BU flag, and whatever the user presses replaces this screen with the BU detail
				// and target "1".
				DialogYesOnlyMessage.DialogParameterForYesOnlyMessage dlgParameter = new DialogYesOnlyMessage.DialogParameterForYesOnlyMessage();
				provideTarget = DataManager.getInstance().getBuFlag();
				dlgParameter.setTitle(getString(R.string.dlg_reload_detail_screen_title));
				dlgParameter.setMessage(getString(R.string.dlg_reload_detail_screen_message));
				DialogManager.getInstance().showDialog(DialogType.YES_ONLY_MESSAGE, new DialogCallback() {
					@Override
					public void dialogEvent(DialogCallback.DIALOG_URGE urge, DialogParameter param) {
						DataManager.getInstance().setDetailType("bu");
						replaceAppDetail(applicationId, getString(R.string.referer_id_bu_detail), "1");
					}
				}, dlgParameter);
				return;
			}

			// 中断URL対応
			if (predownloading && predownloadCancel) {
				// The cancel button was pressed while waiting for this reply: the reply is dropped
				// and the screen reset.
				predownloadCancel = false;
				predownloading = false;
				updateProgressArea();
				updateButtons();
			} else {
				// 中断URL対応；取得 バイナリハッシュ値
				String binary_hash = null;
				// binary_hash may be absent; the cast happens only when present.
				Object objBinaryHash=param.get("binary_hash");
				if(objBinaryHash!=null)
					binary_hash=(String)objBinaryHash;

				DownloadAbortManager dlAbortMgr = new DownloadAbortManager(getApplicationContext());
				// Resume check: with no hash or no saved aborted download for this app, a normal
				// download starts. A matching hash resumes; a different hash deletes the saved
				// data and posts again without asking for the APK size, returning until the new
				// reply comes.
				if (TextUtils.isEmpty(binary_hash) || !dlAbortMgr.checkAvailableAbortData(applicationId)) {
					// DL対象のバイナリハッシュ値がないor中断DL情報がなければ、従来通り
					KLog.d(TAG_DL_ABORT_RESTART, "ハッシュ比較=>ハッシュが存在しないためスキップ。");
				} else {
					if (dlAbortMgr.compareBinaryHash(applicationId, binary_hash)) {
						KLog.i(TAG_DL_ABORT_RESTART, "ハッシュ比較=>ハッシュ一致DL再開");

					} else {
						// urlのみ再取得処理へ
						KLog.i(TAG_DL_ABORT_RESTART, "ハッシュ比較=>ハッシュ不一致URL再取得");

						ApkInstallManager.getInstance().deleteAbortData();
						postAppDownload(false);
						return;
					}
				}

				// A non-empty url starts the download at once; otherwise the mode says which step
				// comes first.
				if ((url != null) && (url.length() > 0)) {
					// ダウンロード用URLを取得できた
					copyProtection = (String) param.get("copy_protection");
					// Kept in fields because startDownload reads copyProtection and
					// installLocation from them.
					installLocation = (String) param.get("install_location");

					// 中断DLの為。
					downloadUrl = url;
					binaryHash = binary_hash;
					predownloading = false;
					predownloadCancel = false;
					// On failure startDownload has already shown a dialog or error; only the
					// screen is restored here.
					if (!startDownload(url, binary_hash, deliveryRootType, dt)) {
						// ダウンロード開始できなかったので、画面を元の状態に戻す
						updateProgressArea();
						updateButtons();
					}
				} else {

					// URLが無くて成功扱い
					int mode = Integer.parseInt((String) param.get("mode"));
					// The mode arrives as a string and is parsed; each step ends by posting the
					// request again through its callback. Modes not listed do nothing.
					switch (mode) {
					// Mode 1: a warning the user must accept; warningCallback sets the warning
					// flag and posts again.
					case 1: {
						// 警告メッセージ
						String message = (String) param.get("warning_message");

						// ダイアログパラメータを作成
						DialogWarningFlag.DialogParameterForWarningFlag dialogParam = new DialogWarningFlag.DialogParameterForWarningFlag();
						dialogParam.setWarningMessage(message);

						// ダイアログ表示
						dialogManager.showDialog(DialogType.WARNING_FLAG, warningCallback, dialogParam);
					}
						break;
					// Mode 2: terms to agree to; agreeCallback sets the agreement flag and posts
					// again.
					case 2: {
						// 注意事項
						final String title = (String) param.get("agreement_title");
						final String explanation = (String) param.get("agreement_explanation");
						final String message = (String) param.get("agreement_body");

						// ダイアログパラメータを作成
						DialogAgreement.DialogParameterForAgreement dialogParam = new DialogAgreement.DialogParameterForAgreement();
						dialogParam.setTitle(title);
						dialogParam.setMessage(message);
						dialogParam.setExplanation(explanation);

						// ダイアログ表示
						dialogManager.showDialog(DialogType.AGREEMENT_FOR_PAYMENT, agreeCallback, dialogParam);
					}
						break;
					case 3:
					// Mode 3 brings new password info; mode 4 reuses what the password view
					// already holds and also shows the ID input. Example: mode 4 gives idChec true
					// and passwordInfo from mPwViewManager.
					case 4: {
						// 認証 or 認証＆確認 ID入力表示

						// パスワードパラメータを設定
						PasswordAuthView.PasswordInfo passwordInfo = null;
						if (mode == 3) {
							XPasswordInfo data = (XPasswordInfo) param.get("password_info");
							passwordInfo = new PasswordAuthView.PasswordInfo(data);
						}

						// ID入力画面の表示判定用パラメータ
						boolean idChec = false;
						if (mode == 4) {
							idChec = true;
						}

						// リトライ＆キャンセル時のパラメータ
						String warningMessage = (String) param.get("warning_message");

						// PasswordInfoが引数で渡されていなかったら、既に設定されているものを使用
						if (passwordInfo == null) {
							passwordInfo = mPwViewManager.getPasswordInfo();
						}

						// プロテクト区分を設定
						dlStartParam.setPasswordKbn(passwordInfo.mKbn.getValue());

						// PW画面用の表示をセット
						mPwViewManager.setMode(PasswordAuthView.Mode.PURCHASE);
						// Listeners for the download flow; the cancellation flow sets its own
						// before using the same view.
						mPwViewManager.setOnClickListener(mEnterPwListener);
						mPwViewManager.setCancelListener(mEnterCancelListener);
						mPwViewManager.setIdErrorListener(mEnterIdErrorListener);
						mPwViewManager.setPasswordInfo(passwordInfo);

						// パスワード入力画面を表示する
						mPwViewManager.showPasswordAuthView(idChec, mIdMgr);
					}
						break;
					// Mode 6: a wallet step; downloadWalletCallback starts the download when it
					// finishes. The layout switches to the wallet before the wallet view is set.
					case 6: { // 電子財布インストール

						// 取得パラメータ
						String transactionId = (String) param.get("transaction_id");
						String payOverFlg = (String) param.get("pay_over_flg");

						// 電子財布処理のためのマネージャクラス
						mWalletManager = new WalletManager(this, logicManager, marketAuthManager, new LogicWalletParameter(), downloadWalletCallback,
								WalletManager.EXEC_TYPE.DOWNLOAD, String.valueOf(mode), transactionId, applicationId, packageName, null, refererId, payOverFlg);
						// Only the download wallet gets the provide target.
						mWalletManager.setProvideTarget(this.provideTarget);

						// 電子財布画面へモードを設定
						setWalletMode(true);
						mWalletManager.setWalletView(null);
					}
						break;

					default:
						break;
					}
				}
			}
		}
			break;
		case CANCEL_CONT_MONTHLY_BILLING: {
			// 月額契約解除結果を取得した

			int mode = Integer.parseInt((String) param.get("mode"));
			String transactionId = (String) param.get("transaction_id");
			String billingFlg = (String) param.get("KEY_BILLING");
			// Billing flag "9" hides the resign button and shows the cancellation message with no
			// further step; any other value, including none, goes by mode.
			if ((billingFlg == null) || (!billingFlg.equals("9"))) {
				switch (mode) {
				// The dialog uses warningCallback, the same one as the download flow's mode 1.
				case 1: {
					// 購入不可能メッセージ
					String message = (String) param.get("agreement_body");

					// ダイアログパラメータを作成
					DialogWarningFlag.DialogParameterForWarningFlag dialogParam = new DialogWarningFlag.DialogParameterForWarningFlag();
					dialogParam.setWarningMessage(message);

					// ダイアログ表示
					dialogManager.showDialog(DialogType.WARNING_FLAG, warningCallback, dialogParam);
				}
					break;
				case 2: {
					// 注意事項
					final String title = (String) param.get("agreement_title");
					final String explanation = (String) param.get("agreement_explanation");
					final String message = (String) param.get("agreement_body");

					// ダイアログパラメータを作成
					DialogAgreement.DialogParameterForAgreement dialogParam = new DialogAgreement.DialogParameterForAgreement();
					dialogParam.setTitle(title);
					dialogParam.setExplanation(explanation);
					dialogParam.setMessage(message);
					// Agreement "1", mode and transaction ID travel in the dialog parameter to
					// resignAgreeCallback, which sends them back.
					dialogParam.setAgreement("1");
					// リトライ用のボタン押下と決済結果のために使用するモードと、トランザクションIDを設定
					dialogParam.setMode(String.valueOf(mode));
					dialogParam.setTransactionId(transactionId);

					// ダイアログ表示
					dialogManager.showDialog(DialogType.AGREEMENT_FOR_PAYMENT, resignAgreeCallback, dialogParam);
				}
					break;
				case 3:
				case 4: {
					// パスワードパラメータを設定
					PasswordAuthView.PasswordInfo passwordInfo = null;
					if (mode == 3) {
						XPasswordInfo data = (XPasswordInfo) param.get("password_info");
						passwordInfo = new PasswordAuthView.PasswordInfo(data);
					}

					// ID入力画面の表示判定用パラメータ
					boolean idChec = false;
					if (mode == 4) {
						idChec = true;
					}

					// リトライ＆キャンセル時の情報の保持と設定
					mMode = String.valueOf(mode);
					// Saved so mResignEnterPwListener can build the request when the password is
					// submitted.
					mTransactionId = transactionId;

					// PW画面用の表示をセット
					mPwViewManager.setMode(PasswordAuthView.Mode.PURCHASE);
					mPwViewManager.setOnClickListener(mResignEnterPwListener);
					mPwViewManager.setCancelListener(mResignEnterCancelListener);
					// No ID error listener in this flow, so the download flow's listener is
					// cleared.
					mPwViewManager.setIdErrorListener(null);

					// PWを設定
					if (passwordInfo != null) {
						// Mode 4 keeps whatever password info the view already has.
						mPwViewManager.setPasswordInfo(passwordInfo);
					}

					// パスワード入力画面を表示する
					mPwViewManager.showPasswordAuthView(idChec, mIdMgr);
				}
					break;
				// Mode 6: wallet step with monthlyBillingWalletCallback; unlike the download
				// wallet, no provide target is set.
				case 6: {
					// 取得パラメータ
					String walletTransactionId = (String) param.get("transaction_id");
					String payOverFlg = (String) param.get("pay_over_flg");

					// 電子財布処理のためのマネージャクラス
					mWalletManager = new WalletManager(this, logicManager, marketAuthManager, new LogicWalletParameter(), monthlyBillingWalletCallback,
							WalletManager.EXEC_TYPE.CANCEL_MONTHLY_BILLING, String.valueOf(mode), walletTransactionId, applicationId, packageName, null, refererId, payOverFlg);

					// 電子財布画面へモードを設定
					setWalletMode(true);
					mWalletManager.setWalletView(null);
				}
					break;
				}
			} else {
				Button dButtonMonthCanSeign = (Button) findViewById(R.id.detail_app_resign);
				dButtonMonthCanSeign.setVisibility(Button.GONE);
				// 強制再同意フラグが立っている場合、ダイアログを表示
				// パラメータセット
				DialogYesOnlyMessage.DialogParameterForYesOnlyMessage dialogParam = new DialogYesOnlyMessage.DialogParameterForYesOnlyMessage();
				// ダイアログのタイトルをセットする
				dialogParam.setTitle(getString(R.string.dig_title_detail_resign));
				dialogParam.setMessage(getString(R.string.dig_message_detail_resign));
				dialogManager.showDialog(DialogType.YES_ONLY_MESSAGE, null, dialogParam);
			}
		}
			break;
		default:
			break;
		}
	}

	/**
	 * ウォレットモードへの移行を行う
	 * @param walletFlg ウォレットモードか否か
	 */
	public void setWalletMode(boolean walletFlg) {
		// Swaps the detail layout for the wallet layout and hides the tab buttons while the wallet
		// is shown; false restores all three.
		LinearLayout detailLayout = (LinearLayout) findViewById(R.id.detail_layout);
		FrameLayout walletLayout = (FrameLayout) findViewById(R.id.wallet_layout);

		if (walletFlg) {
			detailLayout.setVisibility(View.GONE);
			walletLayout.setVisibility(View.VISIBLE);
			setVisibilityTabButtons(View.GONE);
		} else {
			detailLayout.setVisibility(View.VISIBLE);
			walletLayout.setVisibility(View.GONE);
			setVisibilityTabButtons(View.VISIBLE);
		}
	}

	
	/**
	 * ダウンロードを実行する
	 */
	private void execDownload(String dlUrl, String cpProtection, String location, 
			String hash, String rootType, String dt) {
		// Stores the wallet result in the same fields the direct path in POST_APP_DOWNLOAD sets,
		// clears both predownload flags, then starts; on failure the screen is redrawn.
		this.copyProtection = cpProtection;
		this.installLocation = location;
		this.downloadUrl = dlUrl;
		this.binaryHash = hash;

		// 先読み状態とキャンセル状態を初期化
		predownloading = false;
		predownloadCancel = false;

		if(startDownload(dlUrl, hash, rootType, dt) == false){

			updateProgressArea();
			updateButtons();

		}
	}

	/**
	 * ロジックのキャンセル通知を処理する
	 * 
	 * @param logicType ロジック種別
	 * @param param ロジックからのcallbackパラメータ
	 */
	@Override
	public void taskCancelCallback(LogicType logicType, LogicParameter param) {
		// Without a parameter there is no result code, so nothing is done.
		if (param == null) {
			return;
		}
		int errorId = param.getResultCode();

		// 認証エラー
		if(errorId == XResult.RESULT_CODE_COCOA_AUTH_ERROR){
			// Auth error for any request: retries are dropped and the guard released. For a
			// download request a retry may be queued first, then auth recovery starts and the
			// predownload state is reset.
			logicManager.removeAllRetryQueue();

			if (LogicType.POST_APP_DOWNLOAD == logicType) {
				// リトライキューを追加
				if(KStaticInfo.usesAst() && !this.isRetryMarketAuthError){
					// Queued only when KStaticInfo.usesAst() is true and isRetryMarketAuthError is
					// false; the download reply clears that flag.
					logicManager.setRetryQueue(logicType, this, param);
				}

				this.recoverAuthError(this, getAuthErrorId(logicType,param), true, false);
				predownloading = false;
				predownloadCancel = false;
				updateProgressArea();
				updateButtons();
			}

			rcv.removeAppId(beforeInstallAppId);

			return;
		}

		switch (logicType) {
		case GET_APPLICATION_DETAIL:
			// Detail request: -1 shows the connection-error screen; any other code finishes the
			// activity.
			if (errorId != -1) {
				this.finish();
				return;
			}
			setScreenMode(SCREEN_MODE_CONNECTION_ERROR);
			break;
		case GET_PERMISSION_LIST:
			KLog.putSimpleSubstanceTimingLogger(mTimingLogger, "GetPermissionList\u5b8c\u4e86\u901a\u77e5");
			// Without a permission list the screen is still drawn, the more button hidden and the
			// permission dialog not offered; the queue is started again for the requests
			// startUpdateScreen queued.
			this.hasPermissionList = false;
			((ImageView) findViewById(R.id.detail_permission_more_button)).setVisibility(View.GONE);
			startUpdateScreen();
			// queueを再開する
			logicManager.startQueue();
			KLog.putSimpleSubstanceTimingLogger(mTimingLogger, "\u753b\u9762\u8868\u793a");
			KLog.endSimpleSubstanceTimingLogger(mTimingLogger);
			mTimingLogger = null;
			break;
		// Only the loading view with ID 10000 is removed.
		case GET_RELATE_RECOMMENDED:
			// ロード中表示
			View layout = this.layoutRecommended.findViewById(10000);
			// ロードを消す
			if (layout != null) {
				this.layoutRecommended.removeView(layout);
			}
			break;
		case GET_IMAGE:
			// A failed image may still carry a drawable; the icon and screenshot slots show it,
			// other types are left as they are.
			Drawable draw = (Drawable) param.get("drawable");
			switch ((GET_IMAGE_TYPE) param.get("KEY_IMAGE_TYPE")) {
			case TYPE_ICON:
				icon.setScaleType(ImageView.ScaleType.FIT_XY);
				icon.setImageDrawable(draw);
				if (draw != null) {
					draw.setCallback(null);
				}
				break;
			case TYPE_SCREENSHOT:
				int indexShot = (Integer) param.get("KEY_INDEX_SCREENSHOT");
				ImageView img = new ImageView(getApplicationContext());
				img.setImageDrawable(draw);
				if (draw != null) {
					draw.setCallback(null);
				}
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				// 該当位置の表示を画像に差し替える
				layoutScreenshot.removeViewAt(indexShot);
				// The slot gets a wrap-content view, not the fixed thumbnail size used on success.
				layoutScreenshot.addView(img, indexShot, params);
				break;
			default:
				break;
			}
			break;
		case POST_APP_DOWNLOAD:
			// -1: predownload state reset and guard released.
			if (-1 == errorId) {
				// 先読み状態を解除
				predownloading = false;
				predownloadCancel = false;
				updateProgressArea();
				updateButtons();
				rcv.removeAppId(beforeInstallAppId);
			} else if (errorId == XResult.RESULT_CODE_NO_PC_RELATION || errorId == XResult.RESULT_CODE_CAPTCHA_AUTH_ERROR 
					|| errorId == XResult.RESULT_CODE_COCOA_CANNOT_AUTH_ERROR || errorId == XResult.RESULT_CODE_DEISY_LOCK_ERROR) {
				// These four codes show their dialogs and reset the predownload state, but return
				// before the guard is released.
				if (501 == errorId) {
					showNoPcRelationDialog();
				} else if (534 == errorId) {
					showAuthErrorDialog(null);
				} else if (536 == errorId) {
					showCocoaCannotAuthErrorDialog(null);
				} else if (589 == errorId) {
					showDeisyLockError(null);
				}
				// 先読み状態を解除
				predownloading = false;
				predownloadCancel = false;
				updateProgressArea();
				updateButtons();
				return;
			} else {
				// Any other code finishes the activity.
				this.finish();
				return;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 関連おすすめアプリの画像を設定する
	 * @param param ロジックからのcallbackパラメータ
	 */
	private void setRecommendImage(LogicParameter param) {
		// Finds the recommended item by the ID sent with the request (30000 plus its index) and
		// sizes its icon to the dimension.
		RelativeLayout reLayout = (RelativeLayout) findViewById((Integer) param
				.get("KEY_INDEX_RECOMMEND"));
		ImageView imageView = (ImageView) reLayout.findViewById(R.id.appitem_icon);
		Drawable draw = (Drawable) param.get("drawable");
		imageView.setImageDrawable(draw);
		if (draw != null) {
			draw.setCallback(null);
		}

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
		if (params != null) {
			int imageSize = (int) getResources().getDimension(R.dimen.detail_recommend_icon);
			params.height = imageSize;
			params.width = imageSize;
		}
	}

	/**
	 * パックリストアプリの画像を設定する
	 * @param param ロジックからのcallbackパラメータ
	 */
	private void setPacListImage(LogicParameter param) {
		// Same for pack items, whose IDs are 3000 plus their child index.
		LinearLayout reLayout = (LinearLayout) findViewById((Integer) param
				.get("KEY_INDEX_PACKAPP"));
		ImageView imageView = (ImageView) reLayout.findViewById(R.id.detail_pack_list_item_app_image);
		Drawable draw = (Drawable) param.get("drawable");
		imageView.setImageDrawable(draw);
		if (draw != null) {
			draw.setCallback(null);
		}
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imageView.getLayoutParams();
		if (params != null) {
			int imageSize = (int) getResources().getDimension(R.dimen.detail_pack_app_icon);
			params.height = imageSize;
			params.width = imageSize;
		}
	}

	
	/**
	 * 画面にイベント処理を設定する.
	 */
	private void init() {
		// Binds views and click handlers; runs from initOnCreate after setContentView.
		icon = (ImageView) this.findViewById(R.id.detail_icon);

		certifiedMark = this.findViewById(R.id.detail_kddicertified);

		applicationName = (ScrollTextView) this.findViewById(R.id.detail_appname);

		creator = (ScrollTextView) this.findViewById(R.id.detail_authorname);

		// アプリ紹介文章
		contents = (TextView) this.findViewById(R.id.detail_explain);
		// アプリ紹介の詳細ボタン
		ImageView img = (ImageView) findViewById(R.id.detail_explain_more_button);
		// Both more buttons go to onClickMoreButton through onClick.
		img.setOnClickListener(this);
		img = (ImageView) findViewById(R.id.detail_permission_more_button);
		img.setOnClickListener(this);

		campaign = (TextView) this.findViewById(R.id.detail_campaign_message);

		applicationVersion = (TextView) this.findViewById(R.id.detail_version);
		dataSize = (TextView) this.findViewById(R.id.detail_size);
		supportVersion = (TextView) this.findViewById(R.id.detail_support_os);
		supportVersionUpper = (TextView) this.findViewById(R.id.detail_support_os_upper);
		this.releaseDate = (TextView) this.findViewById(R.id.detail_start);
		coolingOff = (TextView) this.findViewById(R.id.detail_about_coolingoff);
		coolingOff.setOnClickListener(this);
		agreement = (TextView) this.findViewById(R.id.detail_agreement);
		agreement.setOnClickListener(this);

		layoutScreenshot = (LinearLayout) findViewById(R.id.screenshot);
		layoutRecommended = (LinearLayout) findViewById(R.id.detail_recommended);

		//ボトム
		// 自動アップデートチェックボックス
		autoUpdateCheckBox = (CheckBox) findViewById(R.id.detail_auto_update);
		autoUpdateCheckBox.setOnClickListener(this);
		// お試しボタン
		this.tryBtn = (Button) this.findViewById(R.id.detail_try);
		tryBtn.setOnClickListener(this);
		// オプションボタン
		this.optionBtn = (Button) this.findViewById(R.id.detail_option);
		optionBtn.setOnClickListener(this);
		// パックリストボタン
		this.packListTitle = (LinearLayout) this.findViewById(R.id.detail_pack_title_layout);
		packListTitle.setOnClickListener(this);
		//不良品報告
		this.badReport = (Button) this.findViewById(R.id.detail_bad_report);
		badReport.setOnClickListener(this);

		//クリエイタ提供情報
		creatorSite = (Button) findViewById(R.id.detail_show_site);
		creatorSite.setOnClickListener(this);
		creatorAsk = (Button) findViewById(R.id.detail_send_mail);
		creatorAsk.setOnClickListener(this);

		// 右下領域
		this.download = (RelativeLayout) this.findViewById(R.id.right_pane);
		// Both the pane and the button behind it start a download through onClick.
		downloadBehind = (Button) this.findViewById(R.id.detail_download_behind);
		// レイアウトのクリックイベント
		download.setOnClickListener(this);
		downloadBehind.setOnClickListener(this);
		// 選択肢ボタン（フッタボタン）
		Button installFooterButton = (Button) this.findViewById(R.id.detail_installed_action_button);
		installFooterButton.setOnClickListener(this);

		// Pontaパスボタン
		addDetailBuButton();

		// アップデートボタン
		updateButton = (Button) this.findViewById(R.id.detail_update);
		updateButton.setOnClickListener(this);
		// ブートボタン
		bootApplicationButton = (Button) this.findViewById(R.id.detail_boot_application);
		bootApplicationButton.setOnClickListener(this);
		// アンインストールボタン
		uninstallButton = (Button) this.findViewById(R.id.detail_uninstall);
		uninstallButton.setOnClickListener(this);

		// 月額解約ボタン
		{
			resignBtn = (Button) this.findViewById(R.id.detail_app_resign);
			resignBtn.setOnClickListener(this);

			// The resign helper and its listener exist from here, so onClickResign and onKeyDown
			// can use them.
			mResignHelper = new ResignMonthlyAccountProtocol(this, logicManager, dialogManager);
			mResignHelper.setEventListener(mResignEventListener);
		}

		// 最新バージョンテキスト
		this.latestVersionText = this.findViewById(R.id.detail_latest_version);
		// ダウンロードキャンセルボタン
		dlCancelBtn = (Button) this.findViewById(R.id.detail_dl_cancel);
		dlCancelBtn.setOnClickListener(this);
		// ダウンロードリトライボタン
		dlRetryBtn = (Button) this.findViewById(R.id.detail_dl_retry);
		dlRetryBtn.setOnClickListener(this);
		// インストールボタン
		installBtn = (Button) this.findViewById(R.id.detail_dl_install);
		installBtn.setOnClickListener(this);

		// The same five IDs are checked in onKeyDown for the left key.
		ArrayList<Integer> buttonId = new ArrayList<Integer>();
		buttonId.add(R.id.detail_show_site);
		buttonId.add(R.id.detail_send_mail);
		buttonId.add(R.id.detail_bad_report);
		buttonId.add(R.id.detail_about_coolingoff);
		buttonId.add(R.id.detail_agreement);
		setLeftEdgeViewsID(buttonId);

		// Used for related app downloads, with the recommend flag set.
		this.mDownloadUtil = new DownloadUtil(this, deviceInfoWrapper, logicManager, marketAuthManager, dialogManager, this);
		mDownloadUtil.setIsRecommend(true);

		// Ponta用リンク
		TextView buyOther = (TextView) this.findViewById(R.id.detail_buy_other);
		// Fixed literal pattern; only text in buyOther equal to it becomes a link.
		Pattern pattern = Pattern.compile("Ponta\u30d1\u30b9");
		String scheme = Uri.parse(getString(R.string.appdetail_smart_pass_link)).getScheme();
		// The filter ignores the matched text, so every match links to the same resource URL;
		// Linkify rewrites the URL's start to the scheme it is given, lower-cased, so it is given the
		// scheme alone (the whole URL would lower-case the host, which ActivityMain matches exactly).
		Linkify.addLinks(buyOther, pattern, scheme, null, new Linkify.TransformFilter(){
			@Override
			public String transformUrl(Matcher match, String url) {
				return getString(R.string.appdetail_smart_pass_link);
			}
		});
	}

	/**
	 * Pontaパスボタンを設定する
	 */
	private void addDetailBuButton() {
		// The label is a fixed prefix plus a resource string; updateButtons decides whether the
		// button is shown.
		String smartPassBtText = "Ponta\u30d1\u30b9" + getResources().getString(R.string.detail_test_button_label);
		detailBuButton = (Button) this.findViewById(R.id.detail_bu_button);
		detailBuButton.setOnClickListener(this);
		detailBuButton.setText(smartPassBtText);
		detailBuButton.setEnabled(true);
	}

	/**
	 * Keeps two scrolling text views in step: each starts from the wider width and uses the larger
	 * jump and left limit of the pair, but scrolls only if its own text overflows. Example: widths
	 * 300 and 340 make both start at 340.
	 */
	private class DelayScrollStarter extends ScrollTextView.OnLayoutStarter {

		private ScrollTextView base = null;
		private ScrollTextView second = null;

		public DelayScrollStarter(ScrollTextView base, ScrollTextView second) {
			this.base = base;
			this.second = second;
		}

		@Override
		public int getJumpPosition() {
			return Math.max(base.getDefaultJumpPosition(), second.getDefaultJumpPosition());
		}

		@Override
		public int getLeftLimit() {
			return Math.max(base.getDefaultLeftLimit(), second.getDefaultLeftLimit());
		}

		@Override
		public int getStartPosition() {
			return Math.max(base.getWidth(), second.getWidth());
		}

		@Override
		public boolean isScroll() {
			return base.isOverWidth();
		}

		@Override
		public int getDurationRate() {
			return 10;
		}

	};

	/**
	 * Draws all detail fields from the reply. The first call from startUpdateScreen passes true to
	 * queue the icon and screenshot requests; redraws from image results, startDownload and pack
	 * icons pass false.
	 */
	private void updateDetailScreen(XApplication xApplication, XCheck xCheck, String parentCategoryId, final boolean isImgeRequest) {
		{
			String imageUrl = xApplication.icon_url;
			// The icon is requested only when images are wanted and icon_url is non-empty; the
			// empty branch does nothing.
			if (!isImgeRequest || imageUrl == null || "".equals(imageUrl)) {
			}else{
				LogicParameter param = new LogicParameter();
				param.put("url", imageUrl);
				param.put("KEY_IMAGE_TYPE", GET_IMAGE_TYPE.TYPE_ICON);
				param.isSilentMode = true;
				logicManager.setQueue(
						LogicType.GET_IMAGE, ActivityDetail.this, param);
			}
		}
		DelayScrollStarter applicationNameScroller = new DelayScrollStarter(
				applicationName, creator);
		DelayScrollStarter creatorScroller = new DelayScrollStarter(
				creator, applicationName);
		// A missing certified flag is derived: provide form "1" gives "false", anything else
		// "true". Only "true" skips the permission dialog in checkAuOneIdAndShowDialog.
		kddiCertified = xApplication.kddiCertified;
		if (TextUtils.isEmpty(kddiCertified)) {
			if (String.valueOf(1).equals(
					this.appInfo.getProvideForm())) {
				kddiCertified = "false";
			} else {
				kddiCertified = "true";
			}
		}

		this.applicationName.setText(xApplication.application_name);
		// 350 equals MAXLENGTH_APPLICATION_NAME and MAXLENGTH_CREATER.
		this.applicationName.setMaxWidth(350);
		this.applicationName.startScrollOnLayout(applicationNameScroller);

		this.creator.setText(xApplication.creator);
		this.creator.setMaxWidth(350);
		this.creator.startScrollOnLayout(creatorScroller);

		// Target "1" with sample option true hides the try button; otherwise a true option shows
		// it, and false leaves it as it is.
		if ("1".equals(provideTarget)
			&& "true".equalsIgnoreCase(xApplication.sampleOption)) {
			// "お試し" ボタンを非表示にする
			tryBtn.setVisibility(View.GONE);
		} else {
			// "お試しとしてインストール" ボタンを表示する
			if (Boolean.valueOf(xApplication.sampleOption)) {
				tryBtn.setVisibility(View.VISIBLE);
			}
		}

		if (Boolean.valueOf(xApplication.toolOption)) {
			// "ツール利用" ボタンを表示する
			optionBtn.setVisibility(View.VISIBLE);
		}

		// "パックアプリと同梱"の一覧を非表示
		if(xApplication.price_type.equals("5") || xApplication.price_type.equals("6")) {
			// Pack price types 5 and 6 only. The list is hidden when it is null, empty or a single
			// entry named like this app; public_flag "99" keeps it from being shown.
			LinearLayout packLayout = (LinearLayout)findViewById(R.id.detail_pack_layout);
			boolean setVisible = ((packAppInfoList == null) || packAppInfoList.isEmpty() || ((packAppInfoList.size() == 1) && packAppInfoList.get(0).getApplicationName().equals(application.application_name))) ? false : true;
			boolean flag = true;
			// 非パブリック
			if(xApplication.public_flag != null && (xApplication.public_flag == null || xApplication.public_flag.equals("99")) ) {
				flag = false;    //非表示
			}
			if(flag && setVisible) {
				packLayout.setVisibility(View.VISIBLE);
				// PCエリア非公開以外の場合のみ、『パッケージ内容一覧取得エラー』を表示する
				if ((null == packAppInfoList)) {
					TextView other = (TextView) findViewById(R.id.detail_pack_other);
					other.setText(R.string.appdetail_pack_get_error);
				}
			} else if (!setVisible) {
				packLayout.setVisibility(View.GONE);
			}
		}

		// "インストール済み" 情報を表示する
		{
			// Monthly flag 1 or 3 shows price and amount. Example: price "300" and amount "2"
			// format as 300 and 2; an unparsable amount becomes 0.
			final String amt = appInfo.getPacMonthlyAccountFlg();
			if (!TextUtils.isEmpty(amt)) {
				int flg = Integer.parseInt(amt);
				if (1 == flg || 3 == flg) {
					LinearLayout amtLayout = (LinearLayout)findViewById(
							R.id.detail_app_installed_monthly_layout);
					TextView txt = (TextView)amtLayout.findViewById(
							R.id.detail_app_installed_monthly_price);

					int price = Integer.parseInt(appInfo.getPrice());
					int amount = KStringUtil.parseInt(appInfo.getAmount(), 0);
					txt.setText(String.format(getString(R.string.appdetail_installed_monthly_price), price, amount));
					amtLayout.setVisibility(View.VISIBLE);
				}
			}
		}

		DownloadHelper helper = new DownloadHelper(getApplicationContext());

		// 自動更新チェック設定を表示する
		if (pm.existsPackageWithStub(appInfo.getPackageName(), true)
				&& "1".equals(xApplication.download_flg)) {
			// The auto-update row appears only for an installed app with download_flg "1", when
			// the installer check passes and the package is not handled silently; otherwise the
			// box is unchecked and the row hidden.
			LinearLayout autoUpdate = (LinearLayout)findViewById(
					R.id.detail_app_installed_autoupdate_layout);

			boolean isSilent =
					ApkInstallManager.getInstance().getSilentApkData(appInfo.getPackageName())
					!= null ? true : false;
			if (helper.hasKddiInstaller() && (!isSilent)) {
				autoUpdate.setVisibility(View.VISIBLE);
				// チェックボックスの初期状態を設定する
				setCheckBox(1);
			} else {
				autoUpdateCheckBox.setChecked(false);
				autoUpdate.setVisibility(View.GONE);
			}
		}

		// 非パブリックか判断
		publicFlg = xApplication.public_flag;
		// public_flag and del feed isNotSupportApp and the not-public warning below.
		delFlg = xApplication.del;
		FrameLayout not_public_layout = (FrameLayout)findViewById(R.id.detail_not_public_layout);

		this.contents.setText(xApplication.contents);

		{
			// The dummy gets the same text, the text view's fixed height and the more button.
			DetailDummyLayout dummy = (DetailDummyLayout) findViewById(R.id.detail_explain_dummy);

			dummy.setPermissionPixelHeigt(contents.getLayoutParams().height);

			TextView dummyText = (TextView) dummy.findViewById(R.id.detail_explain_dummy_text);
			dummyText.setText(xApplication.contents);
			dummy.setPermissionMoreButton(
					(ImageView) findViewById(R.id.detail_explain_more_button));
		}



		// Labeled block so a parse failure can leave it with break. The message shows only when
		// the flag is "true" and the current time is strictly between start and end.
		campaignBlock: {
			if ("true".equals(xApplication.campaign_flg)) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHH");
				Date start;
				Date end;
				try {
					start = sdf.parse(xApplication.campaign_start_date);
					end = sdf.parse(xApplication.campaign_end_date);
				} catch (ParseException e) {
					break campaignBlock;
				}
				Date now = new Date();

				if (start.before(now) && end.after(now)) {
					String dateStr = xApplication.campaign_end_date;
					String campaignDate = xApplication.campaign_period;

					// The end date string is split into 4, 2, 2 characters and the rest; each
					// empty part falls back to a fixed default before formatting.
					String yyyy = dateStr.substring(0, 4);
					if (TextUtils.isEmpty(yyyy)) {
						yyyy = "2000";
					}
					String mm = dateStr.substring(4, 6);
					if (TextUtils.isEmpty(mm)) {
						mm = "01";
					}
					String dd = dateStr.substring(6, 8);
					if (TextUtils.isEmpty(dd)) {
						dd = "01";
					}
					String hh = dateStr.substring(8);
					if (TextUtils.isEmpty(hh)) {
						hh = "10";
					}

					String message = getString(
							R.string.appdetail_campaign_message,
							yyyy, mm, dd, hh, campaignDate);

					this.campaign.setText(message);
					this.campaign.setVisibility(View.VISIBLE);
				}
			}
		}

		/*******************************************************************
		 * 現バージョン、サイズ、最低動作環境、リリース日を設定
		 ********************************************************************/
		// 現バージョン

		if("".equals(xApplication.application_version)){
			// Only an exact empty string hides the version row.
			TextView fix_version = (TextView)findViewById(R.id.detail_version_fixed);
			fix_version.setVisibility(View.GONE);
			applicationVersion.setVisibility(View.GONE);
		} else {
			applicationVersion.setText(xApplication.application_version);
		}

		// サイズ

		if (TextUtils.isEmpty(xApplication.data_size)) {
			// An empty or null size hides the row; otherwise calculateDataSize formats it.
			dataSize.setVisibility(View.GONE);
			TextView fix_datasize = (TextView)findViewById(R.id.detail_size_fixed);
			fix_datasize.setVisibility(View.GONE);
		}else{
			dataSize.setText(DownloadUtil.calculateDataSize(this, xApplication.data_size));
		}
		// 最低動作環境
		View osV = null;
		View osLoV = null;

		String osVersion = xApplication.support_version;
		String osLowVersion = xApplication.support_version_upper;
		// The same non-empty lower and upper version gives one row and no more text; otherwise
		// each row shows only if its own value is non-empty. Example: "4.0" and "4.0" show one
		// row; "" and "8.0" show only the upper row.
		boolean isSupportAll = checkSameSupportVersion(osVersion, osLowVersion);
		osV = findViewById(R.id.detail_support_os_group);
		osLoV = findViewById(R.id.detail_support_os_group_upper);
		//すべてのバージョンの場合
		if (isSupportAll) {
			supportVersion.setText(xApplication.support_version);
			osV.setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.detail_more_text)).setVisibility(View.GONE);
		} else {
			if (!TextUtils.isEmpty(osVersion)) {
				supportVersion.setText(xApplication.support_version);
				osV.setVisibility(View.VISIBLE);
			} else {
				osV.setVisibility(View.GONE);
			}

			if (!TextUtils.isEmpty(osLowVersion)) {
				supportVersionUpper.setText(xApplication.support_version_upper);
				osLoV.setVisibility(View.VISIBLE);
			} else {
				osLoV.setVisibility(View.GONE);
			}
		}
		// リリース日
		releaseDate.setText(xApplication.release_date);
		/*******************************************************************
		 * 現バージョン、サイズ、最低動作環境、リリース日を設定
		 ********************************************************************/

		// スクリーンショット
		if (isImgeRequest) {
			// Each non-empty URL gets a gray 200x300 placeholder with a spinner in a FrameLayout
			// and a GET_IMAGE request; the index counts only these URLs and is the child position
			// the result replaces.
			int i = 0;
			for (String url : xApplication.screenshots.screenshots) {
				if(null != url && !url.equals("")){
					FrameLayout screenshotLayout = new FrameLayout(getApplicationContext());
					View image = new ImageView(getApplicationContext());
					image.setBackgroundColor(Color.argb(85, 85, 85, 85));
					int width = 200;
					int height = 300;
					FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
					layoutParams.leftMargin = 13;
					layoutParams.rightMargin = 13;
					layoutParams.gravity = Gravity.CENTER;
					screenshotLayout.addView(image, layoutParams);

					LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					layout.leftMargin = 13;
					layout.rightMargin = 13;
					layoutScreenshot.addView(screenshotLayout, layout);
					ProgressBar progress = new ProgressBar(getApplicationContext());
					FrameLayout.LayoutParams layoutProg = new FrameLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					layoutProg.leftMargin = 13;
					layoutProg.rightMargin = 13;
					layoutProg.gravity = Gravity.CENTER;
					screenshotLayout.addView(progress, layoutProg);


					LogicParameter param = new LogicParameter();
					param.put("url", url);
					param.put("KEY_IMAGE_TYPE", GET_IMAGE_TYPE.TYPE_SCREENSHOT);
					param.put("KEY_INDEX_SCREENSHOT", i++);
					param.isSilentMode = true;
					logicManager.setQueue(
							LogicType.GET_IMAGE, ActivityDetail.this, param);
				}
			}
		}

		// 警告
		layoutWarning = (LinearLayout)findViewById(R.id.detail_warning);
		// The warnings are cleared and added again on each redraw; their count is what
		// isNotSupportApp reads.
		layoutWarning.removeAllViews();
		for (String warning : xCheck.warnings.warnings) {
			if(null != warning && !warning.equals("")){
				TextView warningView = new TextView(getApplicationContext());
				warningView.setText(warning);
				warningView.setTextColor(getResources().getColor(R.color.col_warning, null));
				layoutWarning.addView(warningView);
			}
		}

		// Not-public also adds a warning line; isNotSupportApp excludes these flags, so this line
		// alone does not make the app unsupported.
		if("9".equals(publicFlg) || "9".equals(delFlg)){
			TextView warningView = new TextView(getApplicationContext());
			warningView.setText(getResources().getString(R.string.appdetail_not_public));
			warningView.setTextColor(getResources().getColor(R.color.col_warning, null));
			layoutWarning.addView(warningView);
		}

		// クリエータサイトボタンの表示・非表示を設定
		this.creatorSiteUrl = xApplication.creator_url;
		if (creatorSiteUrl != null && creatorSiteUrl.length() != 0) {
			this.creatorSite.setVisibility(View.VISIBLE);
		} else {
			this.creatorSite.setVisibility(View.GONE);
		}

		// ask_flgによりクリエータに聞くボタンの有効・無効を設定
		this.creatorAskUrl = xApplication.creator_mail;
		this.creatorAskFlg = xApplication.ask_flg;
		// Any ask flag other than "1", "2" or "3" disables the contact button here.
		if(!this.creatorAskFlg.equals("1") && !this.creatorAskFlg.equals("2") && !this.creatorAskFlg.equals("3")){
			creatorAsk.setEnabled(false);
        }

		this.downloadUrl = xApplication.download_url;

		// クーリングオフ
		this.coolingOffUrl = xApplication.cooling_off;
		// Only an exact empty string hides the cooling-off link; any other value is wrapped in an
		// HTML link.
		if ("".equals(this.coolingOffUrl)) {
			this.coolingOff.setVisibility(View.GONE);
		} else {
			this.coolingOff.setVisibility(View.VISIBLE);
			Spanned message =
					ApiDifferencesUtil.htmlFromHtml(
							"<a href=\"" + coolingOffUrl + "\">" +
							getResources().getString(R.string.appdetail_about_coolingoff) + "</a>");

			this.coolingOff.setText(message);
		}

		// 利用規約
		if ("1".equals(xApplication.delivery_type)) {
			// Only delivery type "1" shows the agreement link.
			this.agreementUrl = xApplication.agreement_url;
			Spanned message =
				ApiDifferencesUtil.htmlFromHtml(
						"<a href=\"" + agreementUrl + "\">" +
						getResources().getString(R.string.appdetail_agreement) + "</a>");

			this.agreement.setText(message);
			this.agreement.setVisibility(View.VISIBLE);
		}else{
			this.agreement.setVisibility(View.GONE);
		}

		// The progress area and buttons are redrawn after every field is set, since getErrorType
		// reads the warnings just added.
		updateProgressArea();
		not_public_layout.setVisibility(View.GONE);
        updateButtons();
	}

	/**
	 * 取得したおすすめアプリ情報を画面にセットする
	 *
	 * @param appList
	 *            画面セット対象情報リスト
	 */
	private void updateRecommendedScreen(List<ApplicationInfo> appList) {
		// The loading view with ID 10000 is removed when the list arrives.
		View moreLinearLayout = layoutRecommended.findViewById(10000);
		if(moreLinearLayout != null) {
			layoutRecommended.removeView(moreLinearLayout);
		}

		// 件数は0未満にならないため、以下の一覧表示は行われない
		if(appList.size() < 0) {
			LinearLayout layout = (LinearLayout) findViewById(R.id.detail_recommended_app);

			recommendAppCount = 0;
			Iterator<ApplicationInfo> appListIt = appList.iterator();
			while (appListIt.hasNext()) {
				ApplicationInfo appinfo = appListIt.next();
				// 配信種別を仮にセット
				appinfo.setDeliveryType("1");

				String appName = appinfo.getApplicationName();
				String creatorName = appinfo.getCreator();
				String appComment = appinfo.getShoulder();
				String iconUrl = appinfo.getIcon_url();

				RelativeLayout appLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.application_item_recommend, null);
				appLayout.setFocusable(true);
				appLayout.setClickable(true);
				appLayout.setBackgroundResource(R.drawable.recommend_app_selector);
				if(appLayout.getBackground() != null) {
					appLayout.getBackground().setCallback(null);
				}
				appLayout.setOnClickListener(this);

				((TextView) appLayout.findViewById(R.id.appitem_appname)).setText(appName);
				((TextView) appLayout.findViewById(R.id.appitem_authorname)).setText(creatorName);
				((TextView) appLayout.findViewById(R.id.appitem_description)).setText(appComment);


				RelativeLayout btnLayout = (RelativeLayout) appLayout.findViewById(R.id.right_pane);
				btnLayout.setTag(appinfo);
				btnLayout.setEnabled(true);
				priceLabelManagerForRecommend.setPriceLabelForRecommend(getApplicationContext(), appinfo, btnLayout);

				btnLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(!movable()) {
							return;
						}

						ApplicationInfo item = (ApplicationInfo)v.getTag();
						relateDownloadLayout = (RelativeLayout)v;

						if(rcv.isInPossiblePressAppButton(item.getApplicationId())) {
							return;
						}
						beforeInstallAppId = item.getApplicationId();

						ApkData apkData = ApkInstallManager.getInstance().getApkDataExcludeSilent(item.getPackageName());
						if(apkData != null) {
							// 同じアプリでダウンロードまたはインストール中は処理しない
							switch(apkData.state) {
							case INSTALL:
								rcv.removeAppId(beforeInstallAppId);
								return;
							case DOWNLOAD:
								if((apkData.totalSize == 0) || (apkData.totalSize != apkData.downloadSize)) {
									rcv.removeAppId(beforeInstallAppId);
									return;
								}
							default:
								break;
							}
						}

						// 遷移先のアプリをセット
						if ((mRelatedAppInfo != null) && (mRelatedAppInfo.getApplicationId().equals(item.getApplicationId()))) {
							item = mRelatedAppInfo;
						}
						mRelatedAppInfo = item;

						if((apkData != null)
							&& (apkData.state == ApkInstallManager.InstallState.DOWNLOAD)
							&& (apkData.totalSize > 0) && (apkData.totalSize == apkData.downloadSize)) {
							onClickInstall(item);
							rcv.removeAppId(beforeInstallAppId);
						} else if (pm.existsPackageWithStub(item.getPackageName(), true)) {
							onClickBootApplication(item);
							rcv.removeAppId(beforeInstallAppId);
						} else {
							if(!ApkInstallManager.getInstance().isInstallerEnabled()) {
								DownloadUtil.showInstallerDisabledDialogAndFinish(ActivityDetail.this);
								rcv.removeAppId(beforeInstallAppId);
							} else {
								mDownloadUtil.verifyAndStartDownload(item,
										"1", getString(R.string.referer_id_recommend_app));
							}
						}
					}
				});
				appLayout.setId(30000 + recommendAppCount);
				recommendAppCount ++;
				appLayout.setTag(appinfo);
				layout.addView(appLayout);

				View deviceDivider = getLayoutInflater().inflate(R.layout.recommend_app_divider, null);
				if(appListIt.hasNext()) {
					layout.addView(deviceDivider);
				}

				rewireFocus();

				if ((iconUrl != null) && (!"".equals(iconUrl))) {
					LogicParameter param = new LogicParameter();
					param.put("url", iconUrl);
					param.put("KEY_INDEX_RECOMMEND", 30000 + (recommendAppCount - 1));
					param.put("KEY_IMAGE_TYPE", GET_IMAGE_TYPE.TYPE_RECOMMEND);
					param.isSilentMode = true;
					logicManager.setQueue(LogicType.GET_IMAGE, this, param);
				}
			}
		}
	}

	/** 関連アプリのボタンの状態を更新 */
	private void updateRelateButtonLabel(boolean isEnabled) {
		// Does nothing until a related app was chosen; then sets its button state and redraws its
		// price label.
		if(mRelatedAppInfo != null && relateDownloadLayout != null) {
			relateDownloadLayout.setEnabled(isEnabled);
			priceLabelManagerForRecommend.setPriceLabelForRecommend(getApplicationContext(), mRelatedAppInfo, relateDownloadLayout);
		}
	}

	/** パックアプリ一覧を画面にセットする */
	private void updatePackListScreen() {
		// The title is set even when the list is empty. Up to five items are added, skipping
		// entries with this app's name without counting them. Example: [this, A, B, C, D, E, F]
		// shows A to E.
		String packTitle = getString(R.string.appdetail_pack_title, packName);
		TextView titleView = (TextView) findViewById(R.id.detail_pack_name);
		titleView.setText(packTitle);
		titleView.requestFocus();

		if(packAppInfoList == null || packAppInfoList.isEmpty()) {
			return;
		}

		int count = 0;
		ListIterator<ApplicationInfo> it = packAppInfoList.listIterator();
		while (it.hasNext() && count < 5) {
			ApplicationInfo packAppInfo = it.next();
			if (packAppInfo.getApplicationName().equals(application.application_name)) {
				continue;
			}

			// 画像の取得
			String imageUrl = packAppInfo.getIcon_url();

			LinearLayout packAppItem = (LinearLayout) getLayoutInflater().inflate(R.layout.detail_pack_list_item, null);
			packAppItem.setFocusable(true);
			packAppItem.setClickable(true);
			packAppItem.setOnClickListener(this);
			packAppItem.setBackgroundResource(R.drawable.recommend_app_selector);
			if(packAppItem.getBackground() != null) {
				packAppItem.getBackground().setCallback(null);
			}

			packAppItem.setTag(packAppInfo);
			LinearLayout packApp = (LinearLayout)findViewById(R.id.detail_pack_app);
			// IDs are 3000 plus the current child count, so setPacListImage can find the item and
			// onClick routes it to onClickPackApps.
			int index = 3000 + packApp.getChildCount();
			packAppItem.setId(index);
			packApp.addView(packAppItem);

			rewireFocus();

			if ((imageUrl != null) && (!"".equals(imageUrl))) {
				LogicParameter param = new LogicParameter();
				param.put("url", imageUrl);
				param.put("KEY_INDEX_PACKAPP", index);
				param.put("KEY_IMAGE_TYPE", GET_IMAGE_TYPE.TYPE_PACKLIST);
				param.isSilentMode = true;
				logicManager.setQueue(LogicType.GET_IMAGE, this, param);
			}
			// Counts only items that were added.
			++count;
		}
	}

	/** 不良報告ボタン */
	private void onClickBadReport() {

		// 連打チェック
		if(rcv.isInPossiblePressAppButton(appInfo.getApplicationId())) {
			// An ID already in the guard returns at once.
			return;
		}

		// When ID setting is disabled, a dialog is shown and the activity finishes on any answer.
		if (!KPackageManager.isAuOneIdSettingEnabled(ActivityDetail.this)) {
			KLog.d("ActivityDetail", "aSTが無効化されています。");
			if (dialogManager != null) {
				dialogManager.showDialog(DialogType.DISABLED_AST, new DialogCallback() {
					@Override
					public void dialogEvent(DIALOG_URGE urge, DialogParameter params) {
						finish();
					}
				}, null);
			}
			return;
		}

		Intent intent;
		// The report screen class depends on is372; ID, provide form and referer go with it.
		if (is372()) {
			intent = new Intent(this.getApplicationContext(), ActivityBadReport372.class);
		} else {
			intent = new Intent(this.getApplicationContext(), ActivityBadReport.class);
		}

		intent.putExtra("ID_APPLICATION", applicationId);
		intent.putExtra("PROVIDE_FORM", appInfo.getProvideForm());
		intent.putExtra("ID_REFERER", refererId);

		try {
			// With a token authenticator, the token is fetched first and the screen opens in the
			// callback; this method returns after starting that.
			if(AuOneTokenAccessWrapper.hasAuOneTokenAuthenticator(getApplicationContext())) {
				final Intent finalIntent = intent;
				AuOneTokenAccessWrapper.AuOneTokenCallback callback = new AuOneTokenAccessWrapper.AuOneTokenCallback() {
					@Override
					public void onSuccess(String token) {
						// 画面終了済みの場合は処理しない
						if(isFinishing()) {
							return;
						}

						try {
							final DataManager dataMgr = DataManager.getInstance();
							// A valid ID and auth open the screen directly unless the token
							// changed; every other case reloads auth first and opens the screen
							// after.
							if(checkAuOneId() && marketAuthManager.hasMarketAuth()) {
								if(dataMgr.isChangedAuOneToken(getApplicationContext())) {
									reloadMarketAuth(new Runnable() {	// 認証情報を再取得
										@Override
										public void run() {
											startMarketActivityForResult(finalIntent, Constants.REQUEST_CODE_BAD_REPORT);
										}
									});
								} else {
									startMarketActivityForResult(finalIntent, Constants.REQUEST_CODE_BAD_REPORT);
								}
							} else {
								reloadMarketAuth(new Runnable() {	// 認証情報を再取得
									@Override
									public void run() {
										startMarketActivityForResult(finalIntent, Constants.REQUEST_CODE_BAD_REPORT);
									}
								});
							}
						} catch(CriticalException e) {
							errorProcess(e);
						}
					}

					@Override
					public void onError(int errorCode) {
						// 画面終了済みの場合は処理しない
						if(isFinishing()) {
							return;
						}

						switch(errorCode) {
						// Code 2 asks to set the ID; code 6 shows the permission-not-granted
						// dialog; other codes do nothing.
						case 2:
							// エイリアスIDが存在しない場合、エイリアスID取得のダイアログを表示
							showSetAuoneIdConfirmDialog(null, true, false);
							break;
						case 6:
							new SelfPermissionChecker(new SelfPermissionChecker.CheckCallback() {
								@Override
								public void onResult(boolean isGrant) {
									// 許可を促すダイアログを表示するだけ
								}
							}).showPermissionNotGrantDialogApi(ActivityDetail.this);
						}
					}
				};
				AuOneTokenAccessWrapper.getAuOneToken(this, callback, DataAccessor.getCpKey(this), DataAccessor.getCpSecret(this), false, false);
				return;
			}

			// Without a token authenticator: a missing ID prompts for one, a changed alias or
			// missing auth reloads auth first, otherwise the screen opens directly below.
			if(!checkAuOneId()) {
				// エイリアスIDが存在しない場合、エイリアスID取得のダイアログを表示
				showSetAuoneIdConfirmDialog(null, true, false);
				return;
			}

			if(ProtectedDataManager.getInstance().isAliasIdChanged(this) || !marketAuthManager.hasMarketAuth()) {
				final Intent finalIntent = intent;
				reloadMarketAuth(new Runnable() {	// 認証情報を再取得
					@Override
					public void run() {
						startMarketActivityForResult(finalIntent, Constants.REQUEST_CODE_BAD_REPORT);
					}
				});
				return;
			}
		} catch(CriticalException e) {
			errorProcess(e);
			return;
		}

		startMarketActivityForResult(intent, Constants.REQUEST_CODE_BAD_REPORT);
	}

	/** 開発者情報 - ホームページボタン */
	private void onClickShowSite() {
		// Any failure, such as an unparsable URL or no app to handle it, shows the move-error
		// dialog.
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(creatorSiteUrl));
			callOuterActivity(intent);
		} catch (Exception ex) {
			dialogManager.showDialog(DialogType.ERROR_FOR_MOVE, null, null);
		}
	}

	/** 開発者情報 - 問い合わせボタン */
	private void onClickSendMail() {
		Intent intent = null;
		try {
			// The flag picks a mail with the app name as subject, the dialer, or an outside view
			// of the URL.
			if (creatorAskFlg.equals("1")) {
				// メール送信
				intent = new Intent(Intent.ACTION_SENDTO);
				intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.appdetail_mail_subject, application.application_name));
				intent.setData(Uri.parse("mailto:" + creatorAskUrl));
			} else if (creatorAskFlg.equals("2")) {
				// 電話
				intent = new Intent(Intent.ACTION_DIAL);
				intent.setData(Uri.parse("tel:" + creatorAskUrl));
			} else if (creatorAskFlg.equals("3")) {
				// URL(HTTP)
				intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(creatorAskUrl));
			}
			callOuterActivity(intent);
		} catch (Exception ex) {
			dialogManager.showDialog(DialogType.ERROR_FOR_MOVE, null, null);
		}
	}

	/**
	 * [ダウンロード]ボタン onClick
	 * 情報取得状態に応じて呼び出しを振り分ける
	 * @throws AppException
	 */
	private void onClickDownload() throws AppException {
		String logMsg = "アプリ詳細画面からのダウンロード";
		// Logged as one process, ended in performDownload.
		KLog.beginProcess(logMsg, null);

		// インストーラが無効になっているかを確認
		if(!ApkInstallManager.getInstance().isInstallerEnabled()) {
			// A disabled installer ends the attempt before any dialog, with the guard released.
			DownloadUtil.showInstallerDisabledDialogAndFinish(this);
			rcv.removeAppId(beforeInstallAppId);
			return;
		}

		// The progress dialog covers the auth check and is hidden in both listener outcomes.
		showProgress();
		AuthChecker authChecker = new AuthChecker();
		authChecker.check(this, marketAuthManager, dialogManager, new AuthChecker.AuthListener() {

			@Override
			public void onSuccess() {
				hideProgress();

				// Targets other than "1" download directly. For "1", a BU flag of "1", provide
				// form 3 with price type "1", or a passday app also download; otherwise the
				// interim-registration error or BU registration is shown.
				if (!"1".equals(provideTarget)) {
					try {
						downloadApp();
					} catch (AppException e) {
						rcv.removeAppId(beforeInstallAppId);
						e.printStackTrace();
					}
				} else {
					// BU対象アプリ
					if ("1".equals(DataManager.getInstance().getBuFlag())) {
						try {
							downloadApp();
						} catch (AppException e) {
							rcv.removeAppId(beforeInstallAppId);
							e.printStackTrace();
						}
					} else if ((3 == Integer.valueOf(appInfo.getProvideForm()).intValue()) && "1".equals(appInfo.getPriceType())) {
						// 提供形態が3、かつ価格種別が1の場合
						try {
							downloadApp();
						} catch (AppException e) {
							rcv.removeAppId(beforeInstallAppId);
							e.printStackTrace();
						}
					} else if (isPassdayDownload()) {
						try {
							downloadApp();
						} catch (AppException e) {
							rcv.removeAppId(beforeInstallAppId);
							e.printStackTrace();
						}
					} else {
						// Both interim-registration and bundle flags "1" show the interim error,
						// whose error urge releases the guard; otherwise the registration dialog
						// starts.
						String interimRegistFlg = DataManager.getInstance().getInterimRegistFlg();
						String bundleFlg = DataManager.getInstance().getBundleFlg();
						if ("1".equals(interimRegistFlg) && "1".equals(bundleFlg)) {
							new BuRegistrationManager(ActivityDetail.this, dialogManager, logicManager).showInterimRegistraionError(new DialogCallback() {
								@Override
								public void dialogEvent(DIALOG_URGE urge, DialogParameter params) {
									if (urge.equals(DIALOG_URGE.DIALOG_URGE_ERROR)) {
										rcv.removeAppId(beforeInstallAppId);
									}
								}
							});
						} else {
							showBuRegistrationDialog();
						}
					}
				}
			}

			@Override
			public void onError(AuthChecker.ErrorType type, int errorCode) {
				hideProgress();
				rcv.removeAppId(beforeInstallAppId);
			}
		}, true);
	}

	/**
    * 配信種別に応じてダウンロードを行う
    * @throws AppException
    */
	private void downloadApp() throws AppException {
		// Delivery type other than "1" logs the download and opens downloadUrl in an outside app;
		// type "1" continues only when checkUpdateAvailable returns 1.
		if (!"1".equals(appInfo.getDeliveryType())) {
			try {
				if(refererId != null) {
					sendDownloadLog();
				}

				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));
				callOuterActivity(intent);
			} catch (Exception e) {
				// A failed launch shows the download error; its cancel and error urges release the
				// guard.
				DialogParameter p = new DialogParameter();
				dialogManager.showDialog(DialogType.ERROR_FOR_DOWNLOAD, new DialogCallback() {
					@Override
					public void dialogEvent(DIALOG_URGE urge, DialogParameter params) {
						// 連打チェックの解除
						if(urge.equals(DIALOG_URGE.DIALOG_URGE_CANCEL) || urge.equals(DIALOG_URGE.DIALOG_URGE_ERROR)) {
							rcv.removeAppId(beforeInstallAppId);
						}
					}
				}, p);
			}
		} else {
			if(InstallUtil.checkUpdateAvailable(appInfo.getPackageName(), this, true, true, null) == 1){
				checkAuOneIdAndShowDialog();
			}
		}
	}

    private void onClickUninstall() {
        // 有効か確認する
        if(!ApkInstallManager.getInstance().isInstallerEnabled()) {
            DownloadUtil.showInstallerDisabledDialogAndFinish(this);
            return;
        }
        // This local PackageManager shadows the field pm within the method.
        final PackageManager pm = getPackageManager();
        final String packageName = appInfo.getPackageName();

        // システムアプリか否かを見る
        android.content.pm.ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = ApiDifferencesUtil
                    .changeGetApplicationInfo(pm, packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }
        // FLAG_SYSTEM is bit 0, so comparing the masked flags with 1 tests it.
        boolean isSystemApp = ((applicationInfo.flags & android.content.pm.ApplicationInfo.FLAG_SYSTEM) == 1) ? true
                : false;

        // 管理者権限を見る
        KPackageManager kPackageManager = new KPackageManager(
                getApplicationContext());
        PackageInfo packageInfo = null;
        try {
            packageInfo = ApiDifferencesUtil.changeGetPackageInfo(pm,
                    packageName, PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            KLog.d("ActivityDetail", "未インストール");
            return;
        }
        // Whether the package holds the stub permission; a system app without it goes to the
        // settings screen.
        boolean isManager = kPackageManager.hasStubPermission(packageInfo);

        // 削除可能か否かを見る
        int deletable = InstallUtil.checkDeleteAvailable(packageName,
                getApplicationContext(), false);

        // システムアプリで管理者権限がない場合は、設定アプリを起動させる
        if (isSystemApp && !isManager) {
            // Otherwise a deletable package (check returns 1) gets the confirm dialog, and any
            // other result goes to settings.
            startActivity(KPackageManager.createSettingIntent(packageName));
        } else {
            // 上記条件以外では、削除可能かを判定する
            if (deletable == 1) {
                showUninstallConfirmDialog();
            } else {
                // 削除させないようにして、設定アプリから削除させる
                startActivity(KPackageManager.createSettingIntent(packageName));
            }
        }
    }

    private void onClickAboutCoolingOff() {
        final Intent intent;

        if (is372()) {
            intent = new Intent(getApplicationContext(),
                    ActivityCoolingoff372.class);
        } else {
            intent = new Intent(getApplicationContext(),
                    ActivityCoolingoff.class);
        }

        intent.putExtra("COOLINGOFF_URL", coolingOffUrl);
        startMarketActivity(intent);
    }

    private void onClickAgreement() {
        final Intent intent;

        if (is372()) {
            intent = new Intent(getApplicationContext(),
                    ActivityAgreement372.class);
        } else {
            intent = new Intent(getApplicationContext(), ActivityAgreement.class);
        }

        intent.putExtra("AGREEMENT_URL", agreementUrl);
        startMarketActivity(intent);
    }

    private void onClickCancelDownload() {
        // Before the download reply arrives, cancelling only sets the flag and hides the area, and
        // POST_APP_DOWNLOAD drops the reply; later the install manager cancels the queued package.
        if (predownloading) {
            predownloadCancel = true;
            showProgressArea(false);
        } else {
            ApkInstallManager.getInstance().cancel(appInfo.getPackageName());
        }
    }

    /**
     * The parameter shadows the field, so recommended items install their own package.
     */
    private void onClickInstall(final ApplicationInfo appInfo) {
        // 有効か確認する
        if(!ApkInstallManager.getInstance().isInstallerEnabled()) {
            DownloadUtil.showInstallerDisabledDialogAndFinish(this);
            return;
        }
        final ApkInstallManager installManager = ApkInstallManager
                .getInstance();
        try {
            // A failed install releases the guard; after success the install events release it.
            installManager.install(appInfo.getPackageName());
        } catch (final UnmountExternalStrageException e) {
            DialogManager.showGeneralError(e);
            // ※Installが失敗したので、アプリの誤クリック防止情報を解除する
            rcv.removeAppId(beforeInstallAppId);
        } catch (InstallerDisabledException e) {
            DownloadUtil.showInstallerDisabledDialogAndFinish(this);
            // ※Installが失敗したので、アプリの誤クリック防止情報を解除する
            rcv.removeAppId(beforeInstallAppId);
        }
    }

    private void onClickRetry() throws AppException {
        // 有効か確認する
        if(!ApkInstallManager.getInstance().isInstallerEnabled()) {
            DownloadUtil.showInstallerDisabledDialogAndFinish(this);
            return;
        }

        final ApkInstallManager installManager = ApkInstallManager
                .getInstance();

        // ダウンロードエラーのときは最初からダウンロードし直す
        if (installManager.getApkDataExcludeSilent(appInfo.getPackageName()).state == ApkInstallManager.InstallState.DOWNLOAD_ERROR) {
            // A download error restarts from the download request with the flag saved by the last
            // confirm dialog; any other state is restarted by the install manager.
            startDownloadFirst(versionUpFlag);
        } else {
            try {
                installManager.restart(appInfo.getPackageName());
            } catch (final UnmountExternalStrageException e) {
                DialogManager.showGeneralError(e);
                return;
            } catch (InstallerDisabledException e) {
                DownloadUtil.showInstallerDisabledDialogAndFinish(this);
                return;
            }
        }
        // Reached only when no exception returned early.
        dlRetryBtn.setVisibility(View.GONE);
    }

    private void onClickRecommendApps(final View v) {
        // Opens a new detail screen for the tapped app, with this app as the previous one, the
        // recommend referer and target "1".
        final ApplicationInfo appInfo = (ApplicationInfo) v.getTag();
        if (appInfo != null) {
            final Intent intent = new Intent(getApplicationContext(),
                    ActivityDetail.class);
            intent.putExtra("ID_APPLICATION", appInfo.getApplicationId());
            intent.putExtra("ID_BEFORE_APPLICATION", applicationId);
            intent.putExtra("ID_REFERER",
                    getString(R.string.referer_id_recommend_app));
            intent.putExtra("provide_target", "1");
            startMarketActivity(intent);
        }
    }

    @SuppressWarnings("ResourceType")
    private void onClickPackApps(final int viewId) {
        final View view = findViewById(viewId);
        ApplicationInfo appInfo = null;
        // The tag is read from either layout type; another view type or no view yields no
        // navigation.
        if (view instanceof LinearLayout) {
            appInfo = (ApplicationInfo) ((LinearLayout) view).getTag();
        } else if (view instanceof RelativeLayout) {
            appInfo = (ApplicationInfo) ((RelativeLayout) view).getTag();
        }

        if (appInfo != null) {
            final Intent intent = new Intent(getApplicationContext(),
                    ActivityDetail.class);
            intent.putExtra("ID_APPLICATION", appInfo.getApplicationId());
            intent.putExtra("ID_BEFORE_APPLICATION", applicationId);
            intent.putExtra("ID_REFERER",
                    getString(R.string.referer_id_pack_app_from_detail));
            // Pack items open with the pack referer and target "2".
            intent.putExtra("provide_target", "2");
            startMarketActivity(intent);
        }
    }

    private void onClickPackListTitle() {
        if (appInfo != null) {
            final Intent intent = new Intent(getApplicationContext(),
                    ActivityPackAppList.class);
            // Pack ID and monthly flag go to the pack list screen.
            intent.putExtra("packId", packId);
            intent.putExtra("PARAM_PACK_MONTHLY_ACCOUNTFLG",
                    appInfo.getPacMonthlyAccountFlg());
            startMarketActivity(intent);
        }
    }

    private void onClickDetailTry() {
        final DialogYesOnlyMessage.DialogParameterForYesOnlyMessage parameterObject = new DialogYesOnlyMessage.DialogParameterForYesOnlyMessage();
        parameterObject
                .setTitle(getString(R.string.dig_title_detail_try_explanation));
        parameterObject.setMessage(getString(R.string.dig_message_detail_try));
        dialogManager.showDialog(DialogType.YES_ONLY_MESSAGE, null,
                parameterObject);
    }

    private void onClickDetailOption() {
        final DialogYesOnlyMessage.DialogParameterForYesOnlyMessage parameterObject = new DialogYesOnlyMessage.DialogParameterForYesOnlyMessage();
        parameterObject
                .setTitle(getString(R.string.dig_title_detail_option_explanation));
        parameterObject.setMessage(getString(R.string.dig_message_detail_option));
        dialogManager.showDialog(DialogType.YES_ONLY_MESSAGE, null,
                parameterObject);
    }

    private void onClickResign(final int viewId) {
        // Package, name, price, ID and amount go to the helper, which runs the cancellation
        // dialogs and wallet.
        mResignHelper.start(appInfo.getPackageName(), appInfo.getApplicationName(), appInfo.getPrice(), false, marketAuthManager, applicationId, appInfo.getAmount());
    }

    private void onClickAutoUpdate(final View view) {
        final CheckBox checkBox = (CheckBox) view;
        // Saves the box's new state for this app.
        if (checkBox.isChecked()) {
            appInfo.setAutoUpdate(getApplicationContext(), true);
        } else {
            appInfo.setAutoUpdate(getApplicationContext(), false);
        }
    }

    private void onClickBootApplication(final ApplicationInfo appInfo) {
        // No launch intent means nothing happens; a start failure goes to errorProcess.
        final Intent intent = pm.getMainActivityIntent(appInfo.getPackageName());
        if (null != intent) {
            try {
                getApplicationContext().startActivity(intent);
            } catch (final Exception e) {
                errorProcess(e);
            }
        }
    }

    @SuppressWarnings("ResourceType")
    private void onClickMoreButton(final View v) {
        switch (v.getId()) {
        case R.id.detail_explain_more_button:
            // 本文を全文表示する
            final TextView detailExplain = (TextView) findViewById(R.id.detail_explain);

            // The text wraps its content and the button is hidden, so the full text shows at once.
            detailExplain.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            final ImageView imv = (ImageView) findViewById(R.id.detail_explain_more_button);
            imv.setVisibility(View.GONE);
            detailExplain.requestLayout();
            detailExplain.invalidate();
            break;
        case R.id.detail_permission_more_button:
            // パーミッションリストを全て表示する
            final LinearLayout permissionList = (LinearLayout) findViewById(R.id.detail_permission_list);
            permissionList.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            final ImageView permissionMoreButton = (ImageView) findViewById(R.id.detail_permission_more_button);
            permissionMoreButton.setVisibility(View.GONE);
            permissionList.requestLayout();
            permissionList.invalidate();
            break;
        default:
            break;
        }

    }

    private void onClickInstalledActionButton(final Button button) {
        // The label set by visibleViewByPriceTypePattern decides the action: the boot label
        // launches, the update label downloads, any other label does nothing.
        if (button.getText() == null) {
            return;
        }

        if (getString(R.string.appdetail_boot_application).equals(button.getText())) {
            onClickBootApplication(appInfo);
        } else if (getString(R.string.appdetail_update).equals(button.getText())) {
            try {
                onClickDownload();
            } catch (final AppException e) {
                errorProcess(e);
            }
        }
    }

    /**
     * アプリ詳細画面への遷移（BUモードの開始）
     */
    public void onClickDetailBu() {
        // The listener is removed before leaving so this screen gets no more events.
        ApkInstallManager.getInstance().removeListener(installEventListener);
        DataManager.getInstance().setDetailType("bu");
        showAppDetail(applicationId, getString(R.string.referer_id_bu_detail),
                "1");
    }

    @Override
    public void onClick(final View v) {
        KLog.funcIn("ActivityDetail", "onClick");

        // Aliasの管理クラスをここで生成する
        mIdMgr = new AliasAuoneIDManager(logicManager);

        // Clicks are ignored while finishing or while a download step blocks leaving; mIdMgr was
        // already replaced before these checks.
        if (isFinishing()) {
            return;
        }

        if (!movable()) {
            return;
        }

        try {
            switch (v.getId()) {
            // Three views start a download. Only a press the guard allows records
            // beforeInstallAppId, so a blocked press leaves the earlier ID in place.
            case R.id.detail_download_behind:// インストール(プログレス表示中)
            case R.id.detail_update:// インストール
            case R.id.right_pane:
                // 連打を防ぐ
                if (rcv.isPossiblePressAppButton(appInfo.getApplicationId())) {
                    // ユーザがボタン押下した時のみアプリIDを保持する
                    beforeInstallAppId = appInfo.getApplicationId();
                    onClickDownload();
                }
                break;
            case R.id.detail_bad_report:// BADレポート
                onClickBadReport();
                break;
            case R.id.detail_about_coolingoff:// クーリングオフ閲覧
                onClickAboutCoolingOff();
                break;
            case R.id.detail_agreement:// 利用規約確認
                onClickAgreement();
                break;
            case R.id.detail_show_site:// 公式サイトへ移動
                onClickShowSite();
                break;
            case R.id.detail_send_mail:// 開発者へメール
                onClickSendMail();
                break;
            case R.id.detail_auto_update:// 自動アップデート
                onClickAutoUpdate(v);
                break;
            case R.id.detail_app_resign:// 月額退会
                onClickResign(v.getId());
                break;
            case R.id.detail_dl_cancel: // ダウンロードキャンセル
                // Cancel releases the guard so the next install can start.
                onClickCancelDownload();
                // ※キャンセルの為、連打防止情報を解除し、次回インストールを許可する
                rcv.removeAppId(beforeInstallAppId);
                break;
            case R.id.detail_uninstall:
                onClickUninstall();
                break;
            case R.id.detail_dl_install:
                onClickInstall(appInfo);
                break;
            case R.id.detail_dl_retry:
                onClickRetry();
                break;
            case R.id.detail_boot_application:
                onClickBootApplication(appInfo);
                break;
            case R.id.detail_explain_more_button:
            case R.id.detail_permission_more_button:
                onClickMoreButton(v);
                break;
            case R.id.detail_installed_action_button: // インストール済み(上)
                onClickInstalledActionButton((Button) v);
                break;
            case R.id.detail_try: // 体験版、詳細
                onClickDetailTry();
                break;
            case R.id.detail_option: // オプション
                onClickDetailOption();
                break;
            case R.id.detail_pack_title_layout: // パック
                onClickPackListTitle();
                break;
            case R.id.detail_bu_button: // BUボタン
                onClickDetailBu();
                break;
            // IDs from 30000 to 30000 + recommendAppCount - 1 are recommended items; any other ID
            // is tried as a pack item. Example: three items cover 30000 to 30002.
            default:
                // おすすめアプリ一覧で使用する番号(30000から)のチェック
                if (v.getId() >= 30000
                        && v.getId() < 30000
                                + recommendAppCount) {
                    onClickRecommendApps(v);
                } else {
                    onClickPackApps(v.getId());
                }
                break;
            }
        } catch (final AppException e) {
            errorProcess(e);
        }

        KLog.funcOut("ActivityDetail", "onClick");
    }

    private void cancelContMonthlyBilling(
            final TelegramCancelContMonthlyBilling.LogicParameterForCancelContMonthlyBilling param) {
        // Sent with interruptStart; the reply comes to taskEndCallback under
        // CANCEL_CONT_MONTHLY_BILLING.
        logicManager.interruptStart(LogicType.CANCEL_CONT_MONTHLY_BILLING,
                this, param);
    }

    /**
     * ダウンロードログを送信する.
     * 
     * @throws AppException
     */
    private void sendDownloadLog() throws AppException {
        // 保護データよりログイン情報取得
        final ProtectedDataManager protectedData = ProtectedDataManager
                .getInstance();
        // The stored ID and password are loaded, and a null value of either is replaced by an
        // empty string.
        protectedData.loadProtectedData(getApplicationContext());
        final String auOneId = protectedData.getAuOneId();
        final String auOnePassword = protectedData.getAuOnePassword();
        // 未取得の場合は空文字を使用する
        String usingRefererId;
        if (auOneId == null) {
            usingRefererId = "";
        } else {
            usingRefererId = auOneId;
        }
        String usingPassword;
        if (auOnePassword == null) {
            usingPassword = "";
        } else {
            usingPassword = auOnePassword;
        }

        KLog.d("ActivityDetail", "refererId = " + refererId);

        // ロジック実行
        final LogicParameter param = new LogicParameter();
        // The time comes from getTime in yyyyMMddHHmmss form.
        param.put("KEY_SAVE_APPID", applicationId);
        // 取得した時間を設定する
        param.put("KEY_SAVE_TIME", getTime());
        param.put("KEY_SAVE_REFERERID", refererId);
        param.put("KEY_SAVE_AUONEID", usingRefererId);
        param.put("KEY_SAVE_AUONEPW", usingPassword);
        param.put("KEY_SAVE_PROVIDE_TARGET", provideTarget);
        param.isSilentMode = true;
        param.isCancelMode = false;
        // Queued silently with no callback and started at once; no result is handled here.
        logicManager.setQueue(LogicType.SEND_DOWNLOAD_COUNT, null, param);
        logicManager.startQueue();
    }

    /**
     * アプリをダウンロードする.同意確認URLの取得を開始します。
     * 
     * @throws Resources.NotFoundException
     * @throws AppException
     */
    private void downloadApplication() throws Resources.NotFoundException, AppException {
        // Logs the download, shows the cancel button, then decides whether this is an update
        // before fetching consent.
        if (refererId != null) {
            sendDownloadLog();
        }

        dlCancelBtn.setEnabled(true);
        dlCancelBtn.setVisibility(View.VISIBLE);

        // マーケット、ストア利用中チェック
        if (pm.existsPackageWithStub(appInfo.getPackageName(), true)
                && "1".equals(appInfo.getDownloadFlag())) {
            // マーケット適用中
            final int versionCode = pm.getVersionCode(appInfo.getPackageName());
            // Installed through the store with download flag "1": a higher server version code (an
            // unparsable one counts as 0) makes it an update. Example: server "15" and local 12 is
            // an update; server "12" is not.
            int serverVersionCode = 0;
            try {
                serverVersionCode = Integer.parseInt(appInfo
                        .getApplicationVersionCode());
            } catch (final NumberFormatException e) {
                // 無視
            }
            if (serverVersionCode > versionCode) {
                // バージョンアップ
                appHasUpdate = true;
                getConsentAppList();
            } else {
                // すでにマーケットでインストール済
                appHasUpdate = false;
                // Not an update, so the app's auto-update entry is deleted.
                appInfo.deleteAutoUpdate(getApplicationContext());
                getConsentAppList();
            }
        } else {
            // マーケット、ストアでのインストール履歴なし
            appHasUpdate = false;
            appInfo.deleteAutoUpdate(getApplicationContext());
            getConsentAppList();
        }
    }

    private void proceedToDownload() {
        // A setting of 0 shows the confirm dialog; any other value skips it and downloads at once.
        if (SaveData.getInstance().downloadConfirmation == 0) {
            showDownloadConfirmDialog();
        } else {
            hideProgress();
            performDownload();
        }
    }

    /**
     * 同意確認URLを取得する
     */
    private void getConsentAppList() {
        final LogicParameter mlp = new LogicParameter();
        // The list field is reused, holding just this application ID.
        mApplicationIdList.clear();
        mApplicationIdList.add(applicationId);
        mlp.put("KEY_APPLICATION_ID_LIST", mApplicationIdList);

        KLog.i("ActivityDetail", "getConsentList()");
        // The logic manager is reset and unsuspended before the consent request is started.
        logicManager.initialize(ActivityDetail.this);
        logicManager.isSuspenedNow = false;
        logicManager.interruptStart(LogicType.POST_APP_CONSENT_DETAIL_URL,
                ActivityDetail.this, mlp);
        logicManager.startQueue();

    }

    private void rewireFocus() {
        // おすすめアプリのフォーカスを設定する
        LinearLayout layoutRecommendedApps = (LinearLayout) findViewById(R.id.detail_recommended_app);
        // Each recommended item's right focus points to itself, so the right key stays on it.
        int count = layoutRecommendedApps.getChildCount();
        for (int i = 0; i < count; i++) {
            View v = layoutRecommendedApps.getChildAt(i);
            v.setNextFocusRightId(v.getId());
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // While two-step auth is showing, back is swallowed.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && DataManager.getInstance().isTwoStepCertificationVisible()) {
            KLog.d("二段階認証", "二段階認証表示中のため、親画面の戻るキー押下処理をスキップします。");
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            // The left key is swallowed in wallet mode, and returns false (not handled) when focus
            // is on one of the left-edge views.
            if (isWalletMode()) {
                return true;
            }

            ArrayList<Integer> leftFocarder = new ArrayList<Integer>();
            leftFocarder.add(R.id.detail_show_site);
            leftFocarder.add(R.id.detail_send_mail);
            leftFocarder.add(R.id.detail_bad_report);
            leftFocarder.add(R.id.detail_about_coolingoff);
            leftFocarder.add(R.id.detail_agreement);
            if (leftFocarder.contains(getCurrentFocus().getId())) {
                return false;
            }
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back goes to the active wallet first, the download wallet before the resign
            // helper's.
            if (mWalletManager != null) {
                mWalletManager.onBackKey();
                return true;
            } else if (mResignHelper != null && mResignHelper.isWalletMode()) {
                mResignHelper.getWalletManager().onBackKey();
                return true;
            }
        }

        // Then BU registration, DownloadUtil, the password view and the resign helper may each
        // consume the key, in that order; otherwise the base class handles it.
        if (mBuRegistrationManager != null
                && mBuRegistrationManager.onKeyDown(event)) {
            return true;
        }

        if (mDownloadUtil != null && mDownloadUtil.onKeyDown(event)) {
            return true;
        }

        if (mPwViewManager != null) {
            final boolean stopEvent = mPwViewManager.dispatchKeyEvent(event);
            if (stopEvent) {
                return true;
            }
        }

        if (mResignHelper != null && mResignHelper.dispatchKeyEvent(event)) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * get yyyyMMddHHmmss form
     *
     * @return yyyyMMddHHmmss format current time
     */
    private String getTime() {
        Date date = new Date();
        // Fourteen digits, year first, on a 24-hour clock.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        return dateFormat.format(date);
    }

    /**
     * 画面初期化(一覧 POST)
     */
    private void startUpdateScreen() {

        // 画面モード設定
        setScreenMode(SCREEN_MODE_MAIN_CONTENTS);

        // 画面初期化
        readyUI();

        // アプリケーションインスタンス生成
        appInfo = ApplicationInfo.createFromXApplication(application);
        // appInfo is rebuilt with the local version code so the first redraw reflects what is
        // installed.
        appInfo.setProvideTarget(provideTarget);
        appInfo.setLocalVersionCode(pm.getVersionCodeWithStub(appInfo.getPackageName()));

        // 画面更新
        updateDetailScreen(application, check, parentCategoryId, true);

        // The pack list follows the detail fields.
        updatePackListScreen();

        // ダウンロード開始用パラメータせってい
        dlStartParam = new TelegramPostAppDownload.LogicPrameterForPostAppDownload();
        // Each screen build creates a new download parameter, so flags set by earlier steps do not
        // carry over.
        dlStartParam.setXApplication(application);
    }

    /**
     * 画面更新準備
     */
    private void readyUI() {
        KLog.funcIn("ActivityDetail", "readyUI");

        // スクロール
        ScrollView scrollView = (ScrollView) findViewById(R.id.detail_scrollview);
        scrollView.setVisibility(View.VISIBLE);

        KLog.funcOut("ActivityDetail", "readyUI");
    }

    /**
     * Shows the area and disables the main buttons together, or hides it and enables them; while
     * predownloading the retry button is also hidden.
     */
    private void showProgressArea(boolean showFlag) {

        // ダウンロードエリア
        View vProgressArea = findViewById(R.id.detail_progress_area);

        if (showFlag) {
            vProgressArea.setVisibility(View.VISIBLE);
            download.setEnabled(false);

            setDownloadBtnTextEnabled(false);

            downloadBehind.setEnabled(false);
            updateButton.setEnabled(false);

            uninstallButton.setEnabled(false);
        } else {
            vProgressArea.setVisibility(View.GONE);
            download.setEnabled(true);

            setDownloadBtnTextEnabled(true);

            downloadBehind.setEnabled(true);
            updateButton.setEnabled(true);
            uninstallButton.setEnabled(true);
        }

        // 再確認からのダウンロード開始の場合
        if (predownloading) {
            dlRetryBtn.setVisibility(retryButtonInvisibleState);

        }
    }

    private void clearProgressArea() {
        // Empties the texts, zeros the bar and hides the cancel, install and retry buttons.
        TextView tv = (TextView) findViewById(R.id.detail_install_state);
        if (tv != null) {
            tv.setText("");
        }
        ProgressBar pb = (ProgressBar) findViewById(R.id.detail_progressbar);
        if (pb != null) {
            pb.setMax(0);
            pb.setProgress(0);
            pb.setIndeterminate(false);
            pb.setEnabled(true);
        }

        TextView tvSize = (TextView) findViewById(R.id.detail_downloaded_size);
        if (tvSize != null) {
            tvSize.setText("");
        }

        // ボタン
        dlRetryBtn.setVisibility(retryButtonInvisibleState);
        dlCancelBtn.setVisibility(View.GONE);
        installBtn.setVisibility(View.GONE);
    }

    private void updateProgressArea() {
        ApkData downloadingApkData;

        // 再確認からのダウンロード開始の場合は進捗をクリアしてエリアを表示するだけ
        if (predownloading) {
            // While waiting for the download reply the area is shown blank.
            clearProgressArea();
            // プログレスエリア
            showProgressArea(true);
            return;
        }

        // No app, no manager data, or data for a different package hides the area.
        if (appInfo == null || appInfo.getPackageName() == null) {
            showProgressArea(false);
            return;
        }

        downloadingApkData = ApkInstallManager.getInstance()
                .getApkDataExcludeSilent(appInfo.getPackageName());

        // マネージャーから情報の取得に失敗した場合エリアを非表示にする
        if (downloadingApkData == null) {
            showProgressArea(false);
            return;
        }

        // 指定されたアプリとマネージャーが作ったApkDataのパッケージが一致しない場合エリアを非表示にする
        if (!appInfo.getPackageName().equals(downloadingApkData.appInfo.getPackageName())) {
            showProgressArea(false);
            return;
        }

        // インストール状態
        TextView tv = (TextView) findViewById(R.id.detail_install_state);
        if (tv != null) {
            tv.setText(downloadingApkData.message);
        }

        ProgressBar pb = (ProgressBar) findViewById(R.id.detail_progressbar);

        // ダウンロードサイズ
        TextView tvSize = (TextView) findViewById(R.id.detail_downloaded_size);
        // Example: 512000 of 2048000 bytes gives "25%     500KB / 2000KB"; a zero total shows 0%.
        if (tvSize != null) {
            int percent = 0;
            if (0 != downloadingApkData.totalSize) {
                percent = (int) (((double) downloadingApkData.downloadSize / downloadingApkData.totalSize) * 100);
            }
            String sizeStr = percent + "%     "
                    + ((downloadingApkData.downloadSize + 1023) >> 10) + "KB / "
                    + ((downloadingApkData.totalSize + 1023) >> 10) + "KB";
            tvSize.setText(sizeStr);

            pb.setMax(downloadingApkData.totalSize);
            pb.setProgress(downloadingApkData.downloadSize);
        }

        // 停止ボタン
        if (downloadingApkData.state == ApkInstallManager.InstallState.DOWNLOAD) {
            // ダウンロードが完了している場合、停止ボタン非表示、インストールボタン表示
            if (0 < downloadingApkData.totalSize
                    && downloadingApkData.totalSize == downloadingApkData.downloadSize) {
                // A DOWNLOAD state with all bytes received swaps cancel for install.
                dlCancelBtn.setVisibility(View.GONE);
                installBtn.setVisibility(View.VISIBLE);
            } else {
                dlCancelBtn.setVisibility(View.VISIBLE);
                installBtn.setVisibility(View.GONE);
            }
        }

        switch (downloadingApkData.state) {
            // Errors show retry and an enabled cancel and disable the bar.
            case DOWNLOAD_ERROR:
            case INSTALL_ERROR:
                // プログレスエリア
                showProgressArea(true);
                dlRetryBtn.setVisibility(View.VISIBLE);
                dlRetryBtn.setEnabled(true);
                dlCancelBtn.setVisibility(View.VISIBLE);
                dlCancelBtn.setEnabled(true);

                if (pb != null) {
                    // プログレスバーを無効に
                    pb.setEnabled(false);
                }

                break;

            // Active states hide retry and enable the bar; cancel is allowed except during
            // INSTALL.
            case DOWNLOAD:
            case INSTALL:
            case NONE:
                // プログレスエリア
                showProgressArea(true);

                // リトライボタンを無効
                dlRetryBtn.setVisibility(retryButtonInvisibleState);

                if (pb != null) {
                    // プログレスバーを有効に
                    pb.setEnabled(true);
                }

                // キャンセルボタン
                dlCancelBtn.setEnabled(!(ApkInstallManager.InstallState.INSTALL == downloadingApkData.state));
                break;

            // ERROR hides retry and disables the bar; any other state hides the area.
            case ERROR:
                // プログレスエリア
                showProgressArea(true);
                // Retryボタン
                dlRetryBtn.setVisibility(retryButtonInvisibleState);

                if (pb != null) {
                    // プログレスバーを無効に
                    pb.setEnabled(false);
                }
                break;

            default:
                // プログレスエリア
                showProgressArea(false);
                break;
        }

        // インストールボタン
        if (downloadingApkData.state == ApkInstallManager.InstallState.DOWNLOAD) {
            // The completion check is repeated after the switch, since the switch does not touch
            // the install button.
            if (0 < downloadingApkData.totalSize
                    && downloadingApkData.totalSize == downloadingApkData.downloadSize) {
                // ダウンロードが完了している場合のみ表示
                installBtn.setVisibility(View.VISIBLE);
            } else {
                // ダウンロードが完了していない場合は非表示
                installBtn.setVisibility(View.GONE);
            }
        }

        // インストール中はインデターミネイト
        if (pb != null) {
            // INSTALL shows an indeterminate bar.
            if (downloadingApkData.state == ApkInstallManager.InstallState.INSTALL) {
                pb.setIndeterminate(true);
            } else {
                pb.setIndeterminate(false);
            }
        }
    }

    /**
     * ボタン状態更新
     */
    private void updateButtons() {

        // --------------------------------------
        // 購入済/有料ラベル
        // --------------------------------------

        // Applicationがないと無理
        if (appInfo == null) {
            // Nothing can be drawn before the detail has been read.
            return;
        }

        // Order matters: labels first, then visibility by pattern (which sets the action button's
        // text), then extra visibility, then enabling, which reads that text.
        priceLabelManager.setPriceLabel(this, appInfo, download, provideTarget);

        updateSmartPassIcon();

        ApkData apkData = ApkInstallManager.getInstance()
                .getApkDataExcludeSilent(appInfo.getPackageName());
        String state = KStringUtil.getPriceStateText(getApplicationContext(), pm, appInfo, provideTarget);
        // ダウンロード中表示でなく、ダウンロード状態のデータがある場合
        if (state == null || !state.equals(getString(R.string.price_downloading))) {
            // The complete label replaces the price label when the app has DOWNLOAD data and the
            // state text is not the downloading text.
            if (apkData != null && apkData.state == ApkInstallManager.InstallState.DOWNLOAD) {
                priceLabelManager.setDownloadCompleteLabel(download);
            }
        }

        if ("2".equals(provideTarget)
                && String.valueOf(3).equals(
                        appInfo.getProvideForm())) {
            if ("1".equals(appInfo.getBuExistFlg())) {
                detailBuButton.setVisibility(View.VISIBLE);
            }
        }

        // The app pattern chooses which buttons are visible.
        int appPattern = AppInfoUtil.getAppPattern(getApplicationContext(), pm, appInfo);
        visibleViewByPriceTypePattern(appPattern);

        // ボタンの状態を更新
        visibleViewManager();

        // ボタンの活性状態を更新
        enableViewManager();
    }

    /**
     * ダウンロードボタンのテキストと&おマチカネロゴのEnabled設定状態管理
     */
    private void setDownloadBtnTextEnabled(boolean enabled) {
        // Any of these views may be absent from the current label layout; a failed lookup is
        // logged and skipped.
        int[] idString = { R.id.status_text_one_line, R.id.status_text,
                R.id.status_text_free, R.id.price_tag, R.id.price_tag_bu,
                R.id.price_tag_bu_exclusive, R.id.price_text,
                R.id.price_text_for_not_bu_app_list };
        for (int i : idString) {
            try {
                ((TextView) findViewById(i)).setEnabled(enabled);
            } catch (Exception e) {
                KLog.i("ActivityDetail", "setDownloadBtnTextEnabled error : " + e.getMessage());
            }
        }
    }

    /**
     * 課金パターンの補正
     */
    private void updateAppInfo() {
        // nullチェック
        if (appInfo == null) {
            return;
        }
        // Monthly flag 9 with price type 5 becomes 2. Example: "9" and "5" give "2"; "9" with "6"
        // stays "9".
        if (KStringUtil.parseInt(appInfo.getPacMonthlyAccountFlg(), 0) == 9
                && KStringUtil.parseInt(appInfo.getPriceType(), 0) == 5) {
            appInfo.setPacMonthlyAccountFlg("2");
        }
    }

    /**
     * ボタンの活性状態を更新
     */
    private void enableViewManager() {

        // The error type sets the base state: not supported keeps report, site and contact; not
        // public keeps site and contact; service end disables all four; otherwise all are enabled.
        boolean badReport_Enable;
        boolean creatorSite_Enable;
        boolean creatorAsk_Enable;
        boolean downLoadButton_Enable;

        // エラーチェックして活性非活性を取得する
        ERROR_TYPE errorFlag = getErrorType();

        // エラーフラグにてボタンが押せないように設定する
        switch (errorFlag) {
            // 非対応時
            case TYPE_NOT_SUPPORT:
                badReport_Enable = true;
                creatorSite_Enable = true;
                creatorAsk_Enable = true;
                downLoadButton_Enable = false;
                break;
            // 配信終了時
            case TYPE_NOT_PUBLIC:
                badReport_Enable = false;
                creatorSite_Enable = true;
                creatorAsk_Enable = true;
                downLoadButton_Enable = false;
                break;
            // 公開規制時
            case TYPE_SERVICE_END:
                badReport_Enable = false;
                creatorSite_Enable = false;
                creatorAsk_Enable = false;
                downLoadButton_Enable = false;
                break;
            default:
                badReport_Enable = true;
                creatorSite_Enable = true;
                creatorAsk_Enable = true;
                downLoadButton_Enable = true;
                break;
        }

        // The button behind the pane and the update button follow the download button's base
        // state.
        boolean downLoadBehindButton_Enable = downLoadButton_Enable;
        boolean buttonUpdate_Enable = downLoadButton_Enable;

        // ボタンの活性を変更
        Button button = (Button) findViewById(R.id.detail_installed_action_button);

        // 起動可能なアクティビティがあるかどうか
        boolean installButtonEnabled = pm.getMainActivityIntent(appInfo.getPackageName()) != null;

        // 起動ボタンとして表示中の場合のみ起動可否を反映する
        button.setEnabled(getString(R.string.appdetail_boot_application).equals(button.getText())
                ? installButtonEnabled : true);

        badReport.setEnabled(badReport_Enable);
        creatorSite.setEnabled(creatorSite_Enable);
        creatorAsk.setEnabled(creatorAsk_Enable);

        // The boot button, and the action button while it shows the boot label, are enabled only
        // if a launch intent exists.
        bootApplicationButton.setEnabled(installButtonEnabled);

        download.setEnabled(downLoadButton_Enable);

        setDownloadBtnTextEnabled(downLoadButton_Enable);

        downloadBehind.setEnabled(downLoadBehindButton_Enable);

        updateButton.setEnabled(buttonUpdate_Enable);

        uninstallButton.setEnabled(true);

        resignBtn.setEnabled(true);

        // Installed through the store: a newer server version leaves download enabled (the action
        // button is disabled only if updates are blocked); an up-to-date app disables download.
        if (true == pm.existsPackageWithStub(appInfo.getPackageName(), true)
                && true == "1".equals(appInfo.getDownloadFlag())) {
            if (KStringUtil.parseInt(appInfo.getApplicationVersionCode(), 0) > appInfo
                    .getLocalVersionCode()) {
                if (false == buttonUpdate_Enable) {
                    button.setEnabled(false);
                }
            } else {
                download.setEnabled(false);
                setDownloadBtnTextEnabled(false);
            }

            // インストール処理中のデータがある場合
            ApkData apkData = ApkInstallManager.getInstance().getApkData(
                    appInfo.getPackageName());

            // Uses getApkData, not the ExcludeSilent variant used elsewhere. FINISHED disables
            // download and returns; every other state disables the whole download group.
            if (null != apkData) {
                switch (apkData.state) {
                    case DOWNLOAD:
                    case INSTALL:
                    case INSTALL_ERROR:
                    case DOWNLOAD_ERROR:
                        download.setEnabled(false);
                        setDownloadBtnTextEnabled(false);
                        break;
                    case FINISHED:
                        download.setEnabled(false);
                        setDownloadBtnTextEnabled(false);
                        setDownloadBtnTextEnabled(download.isEnabled());
                        return;

                    default:
                        break;
                }
                // 完了以外の状態ではボタン群を非活性にする
                download.setEnabled(false);
                setDownloadBtnTextEnabled(false);
                downloadBehind.setEnabled(false);
                uninstallButton.setEnabled(false);
                updateButton.setEnabled(false);
                bootApplicationButton.setEnabled(false);
            }

        } else {
            // 未インストールでも処理中のデータがある場合はダウンロードボタンを非活性にする
            ApkData apkData = ApkInstallManager.getInstance().getApkData(
                    appInfo.getPackageName());
            // Not installed: any state but FINISHED disables download and the button behind it.
            if (null != apkData) {
                switch (apkData.state) {
                    case FINISHED:
                        break;
                    default:
                        download.setEnabled(false);
                        setDownloadBtnTextEnabled(false);
                        downloadBehind.setEnabled(false);
                        break;
                }
            }
        }
        // Keeps the label texts in step with the pane's final state.
        setDownloadBtnTextEnabled(download.isEnabled());
    }

    /**
     * ボタンの状態を更新
     */
    private void visibleViewManager() {
        KStringUtil.getAppDownloadStateText(getApplicationContext(), appInfo);
        LinearLayout lLayout = (LinearLayout) findViewById(R.id.detail_app_installed_autoupdate_layout);

        DownloadHelper downloadHelper = new DownloadHelper(getApplicationContext());

        // Silent handling hides the auto-update row.
        boolean updated = ApkInstallManager.getInstance().getSilentApkData(appInfo.getPackageName()) != null;
        if (downloadHelper.hasKddiInstaller()
                && true == "1".equals(appInfo.getDownloadFlag())
                && updated == false) { // KDDI Installerが存在 且つ ダウンロードフラグがON
            if (pm.existsPackageWithStub(appInfo.getPackageName(), true)) {
                setCheckBox(1);
                lLayout.setVisibility(View.VISIBLE);
            } else {
                lLayout.setVisibility(View.GONE);
            }
        } else { // KDDI Installerのチェックボックスを非表示
            lLayout.setVisibility(View.GONE);
        }

        LinearLayout monthlyLayout = (LinearLayout) findViewById(R.id.detail_app_installed_monthly_layout);
        String pacMonthlyAccountFlg = appInfo.getPacMonthlyAccountFlg();

        // Shown for monthly flags 1 and 3 even if the pattern hid it.
        if ("1".equals(pacMonthlyAccountFlg)
                || "3".equals(pacMonthlyAccountFlg)) {
            monthlyLayout.setVisibility(View.VISIBLE);
        }

        // 警告レイヤー
        if (layoutWarning != null) {

            // Any warning hides the latest-version text.
            if (layoutWarning.getChildCount() > 0) {
                latestVersionText.setVisibility(View.GONE);
            }
        }

    }

    /**
     * 製品パターンでの表示状態
     */
    private void visibleViewByPriceTypePattern(int pattern) {
        // Everything starts hidden and each pattern shows its group; patterns come from
        // AppInfoUtil.
        int tv_latestVersionVisibility = View.GONE;
        int btn_download_visibility = View.GONE;
        int btn_detail_installed_action_button_visibility = View.GONE;
        int btn_download_behind_visibility = View.GONE;

        int btn_detail_pac_boot_action_button_visibility = View.GONE;

        int btn_detail_installed_uninstall_button_visibility = View.GONE;

        int layout_monthly_visibility = View.GONE;

        // 表示切替
        Button button = (Button) findViewById(R.id.detail_installed_action_button);
        switch (pattern) {
            // Download pane and the button behind it, labeled for download.
            case 1:
            case 5:
            case 11:
            case 15:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 99:
                btn_download_visibility = View.VISIBLE;
                btn_download_behind_visibility = View.VISIBLE;
                downloadBehind.setText(R.string.appdetail_download);
                break;
            // Same pair with the install label.
            case 2:
                btn_download_visibility = View.VISIBLE;
                btn_download_behind_visibility = View.VISIBLE;
                downloadBehind.setText(R.string.appdetail_install);
                break;
            // Same pair with the charged-install label.
            case 12:
                btn_download_visibility = View.VISIBLE;
                btn_download_behind_visibility = View.VISIBLE;
                downloadBehind.setText(R.string.price_charged_install);
                break;
            // Download pane plus the boot and uninstall buttons.
            case 3:
            case 6:
            case 13:
            case 16:
                btn_download_visibility = View.VISIBLE;
                btn_detail_pac_boot_action_button_visibility = View.VISIBLE;
                btn_detail_installed_uninstall_button_visibility = View.VISIBLE;
                break;
            // Latest-version text, action button as boot, and uninstall.
            case 4:
            case 7:
            case 17:
                tv_latestVersionVisibility = View.VISIBLE;
                btn_detail_installed_action_button_visibility = View.VISIBLE;
                button.setText(R.string.appdetail_boot_application);
                btn_detail_installed_uninstall_button_visibility = View.VISIBLE;
                break;
            // Install label plus the monthly layout.
            case 8:
                btn_download_visibility = View.VISIBLE;
                btn_download_behind_visibility = View.VISIBLE;
                downloadBehind.setText(R.string.appdetail_install);
                layout_monthly_visibility = View.VISIBLE;
                break;
            // Pane, boot and uninstall plus the monthly layout.
            case 9:
                btn_download_visibility = View.VISIBLE;
                btn_detail_pac_boot_action_button_visibility = View.VISIBLE;
                btn_detail_installed_uninstall_button_visibility = View.VISIBLE;
                layout_monthly_visibility = View.VISIBLE;
                break;
            // Latest text, boot action and uninstall plus the monthly layout.
            case 10:
                tv_latestVersionVisibility = View.VISIBLE;
                btn_detail_installed_action_button_visibility = View.VISIBLE;
                button.setText(R.string.appdetail_boot_application);
                btn_detail_installed_uninstall_button_visibility = View.VISIBLE;
                layout_monthly_visibility = View.VISIBLE;
                break;
            // Boot action and uninstall without the latest text.
            case 14:
                btn_detail_installed_action_button_visibility = View.VISIBLE;
                button.setText(R.string.appdetail_boot_application);
                btn_detail_installed_uninstall_button_visibility = View.VISIBLE;
                break;
            default:
                break;
        }

        TextView latest_version = (TextView) findViewById(R.id.detail_latest_version);
        latest_version.setVisibility(tv_latestVersionVisibility);
        download.setVisibility(btn_download_visibility);
        button.setVisibility(btn_detail_installed_action_button_visibility);
        downloadBehind.setVisibility(btn_download_behind_visibility);
        // This method always hides the update button.
        updateButton.setVisibility(View.GONE);
        bootApplicationButton.setVisibility(btn_detail_pac_boot_action_button_visibility);

        uninstallButton.setVisibility(btn_detail_installed_uninstall_button_visibility);

        ((LinearLayout) findViewById(R.id.detail_app_installed_monthly_layout))
                .setVisibility(layout_monthly_visibility);
    }

    /**
     *
     * スクリーンショット画像がクリックされた場合、イメージ一覧を表示
     *
     */
    private void screenShotClicked(ImageView eventObject, int index) {
        // Collects drawables of loaded screenshots; placeholders are FrameLayouts and are skipped,
        // and with none loaded nothing opens.
        List<Drawable> drawablelist = new ArrayList<>();
        View v;
        ImageView imageview;
        Drawable d = null;

        int count = layoutScreenshot.getChildCount();
        for (int i = 0; i < count; i++) {
            v = layoutScreenshot.getChildAt(i);
            if (v instanceof ImageView) {
                imageview = (ImageView) v;
                d = imageview.getDrawable();
                // 画像あるなら、リストに追加
                if (null != d) {
                    drawablelist.add(d);
                }
            }
        }
        if (drawablelist.size() <= 0) {
            return;
        }

        showScreenShots(drawablelist, index);

    }

    /**
     * スクリーンショットを表示する.
     * 
     * @param images イメージのリスト
     * @param first  最初に表示する画像のインデックス
     */
    public void showScreenShots(List<Drawable> images, int first) {
        FlickImageView ffiv = (FlickImageView) findViewById(R.id.flick_image_view);
        // The viewer gets the list and opens at first; a click on it closes it.
        ffiv.setDrawables(images);
        ffiv.setImage(first);
        ffiv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideScreenShots();
            }
        });
        ffiv.setVisibility(View.VISIBLE);
        ffiv.requestFocus();
    }

    /**
     * ダウンロード開始要求を送信する.
     * 
     * @param isRequestApkSize APKサイズを取得するかどうか
     */
    private void postAppDownload(boolean isRequestApkSize) {
        // A missing referer falls back to the outside referer.
        if (refererId == null) {
            refererId = getString(R.string.referer_id_from_outside);
        }
        this.dlStartParam.setReferer(refererId); // リファラー設定
        this.dlStartParam.setMarketVersion(KStaticInfo.getVersionName());

        if (isPassdayDownload()) {
            // パスデイ配信
            this.dlStartParam.setProvideTarget(provideTarget);
            // Passday apps keep the current target; otherwise needChangeProvideTarget may force
            // "2". The target sent is recorded in lastProvideTarget.
            this.lastProvideTarget = provideTarget;
        } else if (needChangeProvideTarget(appInfo, provideTarget)) {
            // Passday配信以外
            this.dlStartParam.setProvideTarget("2");
            this.lastProvideTarget = "2";
        } else {
            this.dlStartParam.setProvideTarget(provideTarget);
            this.lastProvideTarget = provideTarget;
        }

        // Package, detail origin and provide form are added, and the request is sent with
        // interruptStart.
        this.dlStartParam.setRequestApkSize(isRequestApkSize);
        this.dlStartParam.setDownloadAppPackageName(appInfo.getPackageName());
        this.dlStartParam.put("KEY_FROM_DETAIL", true);
        this.dlStartParam.put("PARAM_PROVIDE_FORM", appInfo.getProvideForm());
        this.logicManager.interruptStart(LogicType.POST_APP_DOWNLOAD, this,
                this.dlStartParam);
    }

    /**
     * ダウンロード開始タスクを開始する.
     * 
     * @param isForUpdate アップデートのためのダウンロードかどうか. true:アップデート/ false:新規.
     * @throws AppException アプリケーションエラー
     */
    private void startDownloadFirst(boolean isForUpdate) throws AppException {
        // Starts a download request from scratch.
        KLog.w("ActivityDetail", "START DOWNLOAD----------------");

        // スクロール初期化
        ((ScrollView) findViewById(R.id.detail_scrollview)).scrollTo(0, 0);

        ProgressBar progress = (ProgressBar) findViewById(R.id.detail_progressbar);
        if (progress != null) {
            progress.setProgress(0);
        }

        final TextView stateView = (TextView) findViewById(R.id.detail_install_state);
        if (stateView != null) {
            stateView.setText("");
        }

        final TextView dataSizeView = (TextView) findViewById(R.id.detail_downloaded_size);
        if (dataSizeView != null) {
            dataSizeView.setText("");
        }

        // ダウンロード中のボタンセット
        predownloading = true;
        // predownloading is set before redrawing, so the area shows blank and movable reports
        // false; the buttons are disabled after updateButtons, which could have enabled them.
        updateProgressArea();
        updateButtons();
        download.setEnabled(false);
        setDownloadBtnTextEnabled(false);
        downloadBehind.setEnabled(false);
        updateButton.setEnabled(false);
        uninstallButton.setEnabled(false);
        bootApplicationButton.setEnabled(false);

        // Mode and password from an earlier step are cleared.
        dlStartParam.setMode(null);
        dlStartParam.setSecurityPass(null);
        // ダウンロード開始時に渡すアプリ情報を設定
        if (isForUpdate || pm.existsPackageWithStub(appInfo.getPackageName(), true)) {
            // アプリ名
            dlStartParam.setApplicationName(appInfo.getApplicationName());
            // パッケージ名
            dlStartParam.setPackageName(appInfo.getPackageName());
            // versionCodeを取得
            dlStartParam.setApplicationVersion(String.valueOf(pm
                    .getVersionCode(appInfo.getPackageName())));
            // 証明書の確認
            byte[] signature = pm.getSignature(appInfo.getPackageName());
            // For an update or an installed package, name, package, installed version code and
            // certificate strings go with the request; a new install sends nulls.
            if (signature != null) {
                String[] signatures = pm.loadCert(signature);

                // 証明書あり
                dlStartParam.setSignature(signatures);
            }
        } else {
            dlStartParam.setApplicationName(null);
            dlStartParam.setApplicationVersion(null);
            dlStartParam.setSignature(null);
            dlStartParam.setPackageName(null);
        }

        // The first post always asks for the APK size.
        postAppDownload(true);
    }

    /**
     * 指定情報でダウンロードを開始する.
     * 
     * @param url 配信URL
     * @param hash ハッシュ値
     * @param rootType 配信ルート種別
     * @param dt 配信情報のdt値
     * @return true:正常 / false:異常
     */
    private boolean startDownload(String url, String hash,
            String rootType, String dt) {

        try {
            // Redraw first, then the delivery root and dt are stored on appInfo and the APK queued
            // in the install manager.
            updateDetailScreen(application, check, parentCategoryId, false);

            ApkInstallManager apkIManager = ApkInstallManager.getInstance();
            this.appInfo.setDeliveryRootType(rootType);
            this.appInfo.setDt(dt);

            apkIManager.putQueue(this.appInfo, url, copyProtection,
                    installLocation, refererId, hash);
            return true;

        } catch (UnmountExternalStrageException e) {
            // Unmounted storage shows its dialog, a critical error goes to errorProcess, and both
            // return false.
            showUnmountExternalStrageDialog();
        } catch (CriticalException ce) {
            errorProcess(ce);
        }
        return false;
    }

    /**
     * ダウンロード実行.
     * 
     * @return true:正常 / false:異常
     */
    private boolean performDownload() {

        try {
            DownloadHelper helper = new DownloadHelper(this);
            // An unusable download directory shows the storage dialog and returns false.
            if (!helper.enableDownloadDirectory()) {
                showUnmountExternalStrageDialog();
                return false;
            }

            KLog.endProcess("アプリ詳細画面からのダウンロード", null);

            // Not an update; onClickRetry reuses this flag.
            versionUpFlag = false;
            startDownloadFirst(false);

        } catch (AppException ae) {
            // Errors are shown on a later loop pass; the method still returns true.
            showErrorDialogDelayed(ae);
        }
        return true;
    }

    /**
     * ダウンロード確認ダイアログを表示する.
     */
    private void showDownloadConfirmDialog() {
        DialogParameter param = new DialogParameter();
        param.put(
                "KEY_TITLE",
                getString(R.string.dig_title_confirm_download));

        // appKind 1 shows the price. It is 1 when the BU flag is not "1" and the app is not
        // passday, or provide form is 1, or the target is "2". Example: BU flag "1", form 3 and
        // target "1" give 0 and a message without price.
        int appKind;
        if ((!"1".equals(DataManager.getInstance().getBuFlag()) && !PassdayUtil
                .isPassDayApp(this, appInfo))
                || 1 == Integer.valueOf(appInfo.getProvideForm())
                || "2".equals(provideTarget)) {
            // 料金を含む確認文言を表示する
            appKind = 1;
        } else {
            appKind = 0;
        }

        final String calculatedDataSize = DownloadUtil.calculateDataSize(this,
                appInfo.getDataSize());

        param.put("KEY_MESSAGE",
                getString(R.string.dig_message_confirm_download_msg));
        if (appKind != 0) {
            final String downloadPrice = KStringUtil.getPriceText(getApplicationContext(), appInfo);
            final String msg = getString(R.string.dig_message_confirm_download_app_detail_free,
                    appInfo.getApplicationName(), downloadPrice, calculatedDataSize);
            param.put("KEY_APP_DETAIL", msg);
        } else {
            // 課金情報は無視
            final String msg = getString(R.string.dig_message_confirm_download_app_detail_free_for_bu,
                    appInfo.getApplicationName(), calculatedDataSize);
            param.put("KEY_APP_DETAIL", msg);
        }

        DialogParameter dpw = DialogPromptingWifi.setParam(param, appInfo,
                getApplicationContext());
        // DialogCallback, DialogType
        DialogCallback downloadCallback = new DialogCallback() {
            @Override
            public void dialogEvent(DIALOG_URGE urge, DialogParameter dp) {
                // Continue runs performDownload; the Wi-Fi choice opens a helper app or settings;
                // any other choice releases the guard.
                if (urge == DIALOG_URGE.DIALOG_URGE_CONTINUE) {
                    if (!performDownload()) {
                        return;
                    }
                } else if (urge == DIALOG_URGE.DIALOG_URGE_WIFI) {

                    KPackageManager pm = new KPackageManager(
                            getApplicationContext());
                    long versionCode = pm
                            .getVersionCode("com.lanretix.android.au_wifi_connect");
                    // The helper app is used only when installed, enabled and its version code is
                    // non-negative; 4000000 or higher picks one activity, lower the other.
                    // Otherwise the Wi-Fi settings open.
                    if ( 
                            versionCode >= 0
                            && pm.existsPackageWithStub(
                                    "com.lanretix.android.au_wifi_connect", true)
                            && KPackageManager.isPackageEnabled(
                                    getApplicationContext(),
                                    "com.lanretix.android.au_wifi_connect") == true) {
                        if (versionCode >= 4000000L) {
                            Intent intent = new Intent();
                            intent.setClassName(
                                    "com.lanretix.android.au_wifi_connect",
                                    "jp.co.netvision.WifiConnect.WifiConnectSet");
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent();
                            intent.setClassName(
                                    "com.lanretix.android.au_wifi_connect",
                                    "jp.co.netvision.WifiConnect.WifiConnectManual");
                            startActivity(intent);
                        }
                    } else {
                        startActivity(new Intent(
                                "android.settings.WIFI_SETTINGS"));
                    }
                } else {
                    rcv.removeAppId(beforeInstallAppId);
                }
            }
        };

        dialogManager.showDialog(DialogType.PROMPTING_WIFI_DOWNLOAD,
                downloadCallback, dpw);
    }

    /**
     * アップグレード確認ダイアログを表示する.
     */
    private void showUpdateConfirmDialog() {
        DialogParameter param = new DialogParameter();
        param.put("KEY_TITLE",
                getString(R.string.dig_title_confirm_version_up));
        param.put("KEY_MESSAGE",
                getString(R.string.dig_message_confirm_version_up_msg));
        param.put(
                "KEY_APP_DETAIL",
                getString(R.string.dig_message_confirm_version_up_app_detail,
                        appInfo.getApplicationName(),
                        DownloadUtil.calculateDataSize(this, appInfo.getDataSize())));
        DialogParameter dpw = DialogPromptingWifi.setParam(param, appInfo,
                getApplicationContext());
        // DialogCallback, DialogType
        DialogCallback versionUpCallback = new DialogCallback() {
            @Override
            public void dialogEvent(DIALOG_URGE urge, DialogParameter dp) {
                // Continue starts an update download with the update flag; the Wi-Fi choice opens
                // a helper or settings and releases the guard, as does any other choice.
                if (urge == DIALOG_URGE.DIALOG_URGE_CONTINUE) {
                    try {
                        DownloadHelper helper = new DownloadHelper(
                                ActivityDetail.this);
                        if (!helper.enableDownloadDirectory()) {
                            showUnmountExternalStrageDialog();
                            return;
                        }
                        versionUpFlag = true;
                        startDownloadFirst(versionUpFlag);
                    } catch (AppException ae) {
                        showErrorDialogDelayed(ae);
                    }
                } else if (urge == DIALOG_URGE.DIALOG_URGE_WIFI) {
                    KPackageManager pm = new KPackageManager(
                            getApplicationContext());
                    long versionCode = pm
                            .getVersionCode("com.lanretix.android.au_wifi_connect");
                    if (versionCode >= 0
                            && pm.existsPackageWithStub(
                                    "com.lanretix.android.au_wifi_connect", true)
                            && KPackageManager.isPackageEnabled(
                                    getApplicationContext(),
                                    "com.lanretix.android.au_wifi_connect") == true) {
                        if (versionCode >= 4000000) {
                            Intent intent = new Intent();
                            intent.setClassName(
                                    "com.lanretix.android.au_wifi_connect",
                                    "jp.co.netvision.WifiConnect.WifiConnectSet");
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent();
                            intent.setClassName(
                                    "com.lanretix.android.au_wifi_connect",
                                    "jp.co.netvision.WifiConnect.WifiConnectManual");
                            startActivity(intent);
                        }
                    } else {
                        startActivity(new Intent(
                                "android.settings.WIFI_SETTINGS"));
                    }
                    rcv.removeAppId(beforeInstallAppId);
                } else {
                    rcv.removeAppId(beforeInstallAppId);
                }
            }
        };

        dialogManager.showDialog(DialogType.PROMPTING_WIFI_DOWNLOAD,
                versionUpCallback, dpw);
    }

    /**
     * アンインストール確認ダイアログを表示する.
     */
    private void showUninstallConfirmDialog() {
        DialogYesNoMessage.DialogParameterForYesNoMessage ynmp;
        ynmp = new DialogYesNoMessage.DialogParameterForYesNoMessage();
        ynmp.setTitle(getString(R.string.dig_title_confirm_uninstall));
        ynmp.setMessage(getString(R.string.dig_message_confirm_uninstall));

        // DialogCallback, DialogType
        DialogCallback uninstallCallback = new DialogCallback() {
            @Override
            public void dialogEvent(DIALOG_URGE urge, DialogParameter dp) {
                // Only continue uninstalls; the package name's hash code is passed as the first
                // argument.
                if (urge == DIALOG_URGE.DIALOG_URGE_CONTINUE) {
                    ApkInstallManager apkIManager = ApkInstallManager
                            .getInstance();
                    try {
                        apkIManager.startUninstall(appInfo.getPackageName()
                                .hashCode(), appInfo);
                    } catch (InstallerDisabledException ide) {
                        DownloadUtil
                                .showInstallerDisabledDialogAndFinish(ActivityDetail.this);
                    }
                }
            }
        };

        dialogManager.showDialog(DialogType.YES_NO_MESSAGE, uninstallCallback,
                ynmp);
    }

    /**
     * 権限リスト取得.
     */
    private void getPermissionList() {
        KLog.putSimpleSubstanceTimingLogger(mTimingLogger,
                "GetPermissionList呼び出し");

        // Silent request carrying the ID and target, started at once.
        LogicParameter param = new LogicParameter();
        param.isSilentMode = true;
        param.put("KEY_APPLI_ID", applicationId);
        param.put("KEY_PROVIDE_TARGET", provideTarget);
        logicManager.setQueue(LogicType.GET_PERMISSION_LIST, this, param);
        logicManager.startQueue();
    }

    /**
     * au one IDと認証状態を確認し、権限リスト表示またはダウンロードを行う.
     */
    private void checkAuOneIdAndShowDialog() {
        // Nothing happens without an auth manager.
        if (marketAuthManager == null) {
            return;
        }

        try {
            // With a token authenticator, the rest runs in the token callback.
            if (AuOneTokenAccessWrapper.hasAuOneTokenAuthenticator(getApplicationContext())) {
                AuOneTokenAccessWrapper.getAuOneToken(this, new AuOneTokenAccessWrapper.AuOneTokenCallback() {
                    @Override
                    public void onSuccess(String accountId) {
                        if (isFinishing()) {
                            return;
                        }

                        try {
                            DataManager dal = DataManager.getInstance();
                            // A missing ID, missing auth or changed token reloads auth and
                            // restarts onClickDownload from the top.
                            if (!checkAuOneId()
                                    || !marketAuthManager.hasMarketAuth()
                                    || dal.isChangedAuOneToken(getApplicationContext())) {
                                reloadMarketAuth(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            onClickDownload();
                                        } catch (AppException ae) {
                                            errorProcess(ae);
                                        }
                                    }
                                });
                                return;
                            }
                            
                            try {
                                DownloadHelper helper = new DownloadHelper(ActivityDetail.this);
                                // The permission dialog is shown only when the app is not
                                // certified, the list was loaded and the installer check passes;
                                // otherwise the download goes on.
                                if (!"true".equals(kddiCertified) && hasPermissionList && helper.hasKddiInstaller()) {
                                    DialogPermissionList.DialogParameterForPermission param = new DialogPermissionList.DialogParameterForPermission(
                                            statusPermission, htmlPermission);
                                    dialogManager.showDialog(DialogType.PERMISSION_LIST, permissionCallback, param);
                                } else {
                                    downloadApplication();
                                }
                            } catch (AppException ae) {
                                errorProcess(ae);
                            }
                        } catch (CriticalException ce) {
                            errorProcess(ce);
                        }
                    }

                    @Override
                    public void onError(int error) {
                        if (isFinishing()) {
                            return;
                        }

                        // Codes 2 and 6 are handled as in onClickBadReport.
                        if (error == 2) {
                            showSetAuoneIdConfirmDialog(null, true, false);
                        } else if (error == 6) {
                            SelfPermissionChecker checker = new SelfPermissionChecker(new SelfPermissionChecker.CheckCallback() {
                                @Override
                                public void onResult(boolean result) {
                                }
                            });
                            checker.showPermissionNotGrantDialogApi(ActivityDetail.this);
                        }
                    }
                }, DataAccessor.getCpKey(this), DataAccessor.getCpSecret(this), false, false);
            } else {
                // Without an authenticator: a missing ID prompts, a valid unchanged alias with
                // auth goes on, anything else reloads auth and restarts.
                if (!checkAuOneId()) {
                    showSetAuoneIdConfirmDialog(null, true, false);
                } else if (!ProtectedDataManager.getInstance()
                        .isAliasIdChanged(ActivityDetail.this)
                        && marketAuthManager.hasMarketAuth()) {

                    DownloadHelper helper = new DownloadHelper(getApplicationContext());
                    if (!"true".equals(kddiCertified) && hasPermissionList && helper.hasKddiInstaller()) {
                        DialogPermissionList.DialogParameterForPermission param = new DialogPermissionList.DialogParameterForPermission(
                                statusPermission, htmlPermission);
                        dialogManager.showDialog(DialogType.PERMISSION_LIST, permissionCallback, param);
                    } else {
                        try {
                            downloadApplication();
                        } catch (AppException ae) {
                            errorProcess(ae);
                        }
                    }
                } else {
                    reloadMarketAuth(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                onClickDownload();
                            } catch (AppException ae) {
                                errorProcess(ae);
                            }
                        }
                    });
                }
            }
        } catch (CriticalException ce) {
            errorProcess(ce);
        }
    }

    /**
     * 遷移可能可否通知
     * 
     * @return true:遷移可 / false:遷移不可
     */
    @Override
    public boolean movable() {
        // With DownloadUtil present its flag decides; without it, leaving is blocked while
        // predownloading unless a wallet step is active.
        if (mDownloadUtil == null) {
            boolean free = !predownloading;
            if (!free) {
                return mWalletManager == null ? false : true;
            }
            return free;
        }

        return !mDownloadUtil.predownloading;
    }

    
    /**
     * 遅延してエラー処理を行う.
     * 
     * @param th 例外データ
     */
    private void showErrorDialogDelayed(final Throwable th) {
        // The error is shown on a later loop pass, after the current dialog callback returns.
        class DelayShower implements Runnable {
            
            private final Throwable th;
        
            public DelayShower(Throwable th) {
                this.th = th;
            }
            
            @Override
            public void run() {
                errorProcess(th);
            }
            
        }
        new Handler(Looper.myLooper()).post(new DelayShower(th));
    }

	//=====================================================================
	// メソッド
	//=====================================================================

	private void showUnmountExternalStrageDialog() {
		Handler handler = new Handler(Looper.myLooper());
		// Shown on a later loop pass; its finish urge releases the guard.
		handler.post(new Runnable() {
			@Override
			public void run() {
				dialogManager.showDialog(DialogType.UNAVAILABLE_STORAGE,
				new DialogCallback() {
					@Override
					public void dialogEvent(DIALOG_URGE urge, DialogParameter param) {
						if (urge.equals(DIALOG_URGE.DIALOG_URGE_FINISH)) {
							rcv.removeAppId(beforeInstallAppId);
						}
					}	
				}, null);
			}
		});
	}

	/**
	 * 未サポート端末で動作アプリかどうかを判定する
	 * @return 判定結果(true:未サポート, false:未サポートでない)
	 */
	private boolean isNotSupportApp() {
		// 注意文があり、非公開・サービス終了・自動解約待ちでない場合は未サポート
		if (layoutWarning != null && layoutWarning.getChildCount() > 0 && !("9".equals(publicFlg))
				&& !("9".equals(delFlg)) && !("99".equals(publicFlg)) && !("99".equals(appInfo.getPacMonthlyAccountFlg()))) {
			// Unsupported means at least one warning line and none of the not-public, deleted,
			// service-end or force-resign flags. Example: one warning with public flag "1" is
			// unsupported; the same with "9" is not.
			return true;
		} else {
			return false;
		}
	}

	/**
	 * エラーの種別を取得
	 * @return エラーの種別
	 */
	private ERROR_TYPE getErrorType() {
		// Priority: unsupported, then public or delete "9", then public "99", then monthly "99";
		// otherwise no error.
		ERROR_TYPE type = ERROR_TYPE.TYPE_ERROR_NOTHING;
		// エラーなし
		if (isNotSupportApp()) {
			// 端末非対応
			type = ERROR_TYPE.TYPE_NOT_SUPPORT;
		} else {
			if ("9".equals(appInfo.getPublicFlag()) || "9".equals(appInfo.getDelFlag())) {
				// 非公開状態
				type = ERROR_TYPE.TYPE_NOT_PUBLIC;
			} else if ("99".equals(appInfo.getPublicFlag())) {
				// サービス終了
				type = ERROR_TYPE.TYPE_SERVICE_END;
			} else if ("99".equals(appInfo.getPacMonthlyAccountFlg())) {
				// 自動解約待ち
				type = ERROR_TYPE.TYPE_FORCE_RESIGN;
			}
		}
		return type;
	}

	/* (非 Javadoc)
	 * @see com.lanretix.market.activity.ActivityBase#onDestroySafety()
	 */
	@Override
	protected void onDestroySafety() {
		// DownloadUtil is detached and cleaned, listeners dropped and drawables released.
		if(mDownloadUtil != null) {
			mDownloadUtil.mDownloadHandler = null;
			mDownloadUtil.clean();
			mDownloadUtil = null;
		}
		installEventListener = null;
		mResignEnterPwListener = null;
		mResignEnterCancelListener = null;
		mEnterPwListener = null;
		mEnterCancelListener = null;
		mResignEnterPwListener = null;
		mResignEventListener = null;
		buRegistrationCallBack = null;
		cleanupView(icon);
		cleanupView(certifiedMark);
		cleanupView(download);
		cleanupView(downloadBehind);
		cleanupView(updateButton);
		cleanupView(bootApplicationButton);
		cleanupView(uninstallButton);
		cleanupView(latestVersionText);
		cleanupView(dlCancelBtn);
		cleanupView(dlRetryBtn);
		cleanupView(installBtn);
		cleanupView(resignBtn);
		cleanupView(tryBtn);
		cleanupView(optionBtn);
		cleanupView(packListTitle);
		cleanupView(sendComment);
		cleanupView(badReport);
		cleanupView(layoutScreenshot);
		cleanupView(layoutRecommended);
		// The recommended list is cleaned recursively; its last item is also looked up by ID 30000
		// + count - 1.
		LinearLayout recommendList = (LinearLayout) findViewById(R.id.detail_recommended_app);
		cleanupView(recommendList);
		// 最後に追加されたおすすめアプリのビュー(IDは30000からの連番)
		RelativeLayout r = (RelativeLayout) recommendList.findViewById(30000 + recommendAppCount -1);
		if(r != null) {
			cleanupView(r);
			RelativeLayout rightPain = (RelativeLayout) r.findViewById(R.id.right_pane);
			if(rightPain != null) {
				cleanupView(rightPain);
			}
		}
	}

	/**
	 * 同一端末で動作するかを判定する.
	 *
	 * <pre>
	 * 下記の場合、falseを返す。
	 * nowInstallVersion, bakVersionどちらかがの未入力。
	 * </pre>
	 *
	 * @param nowInstallVersion 端末のバージョン
	 * @param bakVersion アップデート版のバージョン
	 * @return true:アップデート版を同一機種で利用できる, false:できない
	 */
	private boolean checkSameSupportVersion(String nowInstallVersion, String bakVersion) {
		// Both must be non-empty and equal. Example: "4.0" and "4.0" give true; "" and "4.0" give
		// false.
		if (TextUtils.isEmpty(nowInstallVersion) || TextUtils.isEmpty(bakVersion)) {
			return false;
		}
		return nowInstallVersion.equals(bakVersion);
	}

	/**
	 * 権限情報からHTMLを作成する。
	 *
	 * @param itrPermission 権限情報のリスト
	 * @return HTML文字列
	 */
	private String createPermissionHtml(Iterator<XPermission> itrPermission)
	{
		// Builds the page shown by the permission dialog.
		final StringBuilder htmlBuilder = new StringBuilder();

		htmlBuilder.append("<html>");
		// CSS定義
		htmlBuilder.append("<head><style>");
		htmlBuilder.append("body{padding: 10px;}");
		htmlBuilder.append("table{width: 100%; margin: 0px 10px 8px 10;}");
		htmlBuilder.append("</style></head>");
		htmlBuilder.append("<body>");
		// 前書き
		htmlBuilder.append("<table><tr><td style='font-size:12px'>");
		htmlBuilder.append(getResources().getString(R.string.permission_explain));
		htmlBuilder.append("</td></tr></table>");
		String oldDangerLevel = "";
		
		// A rule line goes between groups when the level changes, except before the first; level
		// "1" gets the warning icon and a highlight color. Example: levels 1, 1, 2 give one rule
		// before the third.
		while (itrPermission.hasNext()) {
			final XPermission permission = itrPermission.next();
			final String newDangerLevel = permission.level;
			// 危険レベルが変わったときは、線を引く
			if (!oldDangerLevel.equals(newDangerLevel) ){
				if (!"".equals(oldDangerLevel)) {
					htmlBuilder.append("<hr />");
				}
				oldDangerLevel = newDangerLevel;
			}
			htmlBuilder.append("<table><tr>");
			// アイコン
			if ("1".equals(newDangerLevel)) {
				htmlBuilder.append("<td rowspan='2' style='width:34px;'><img src='file:///android_asset/permission_warn.png' width='32px' height='32'></td>");
			} else {
				htmlBuilder.append("<td rowspan='2' style='width:34px;'><img src='file:///android_asset/permission_normal.png' width='32px' height='32'></td>");
			}
			// タイトル
			htmlBuilder.append("<td style='font-size:20px; padding-left:4px;'>");
			if ("1".equals(newDangerLevel)) {
				htmlBuilder.append("<font color='#ff6900'>");
			}
			htmlBuilder.append(permission.title);
			if ("1".equals(newDangerLevel)) {
				htmlBuilder.append("</font>");
			}
			htmlBuilder.append("</td></tr>");
			// 本文
			final Iterator<String> bodyItr = permission.bodies.bodies.iterator();
			boolean first = true;
			htmlBuilder.append("<tr><td style='font-size:12px; padding-left:4px;'>");
			if ("1".equals(newDangerLevel)) {
				htmlBuilder.append("<font color='#ff6900'>");
			}
			// Bodies are joined with ", ".
			while(bodyItr.hasNext()) {
				htmlBuilder.append(first ? "" : ", ");
				htmlBuilder.append(bodyItr.next());
				first = false;
			}
			if ("1".equals(newDangerLevel)) {
				htmlBuilder.append("</font>");
			}
			htmlBuilder.append("</td>");
			htmlBuilder.append("</tr></table>");
		}
		htmlBuilder.append("</body></html>");

		return htmlBuilder.toString();
	}

	/**
	 * Bu登録ダイアログを表示する。
	 */
	private void showBuRegistrationDialog() {
		// Kept in the field so onKeyDown can forward keys; its callbacks set it back to null.
		mBuRegistrationManager = new BuRegistrationManager(this, dialogManager, logicManager);
		mBuRegistrationManager.setCallBackListener(buRegistrationCallBack);

		mBuRegistrationManager.showRegistrationDialog();
	}

	/**
	 * プログレスダイアログ表示
	 */
	private void showProgress() {
		DialogALMLManager dialogALML = DialogALMLManager.getInstance();
		// The progress dialog goes through the ALML manager while it has an activity, else the
		// global manager; hideProgress chooses the same way.
		if (dialogALML.hasActivity()) {
			// Activity有効期間内
			dialogALML.showDialog(DialogType.SEND_PROGRESS, null, null);
		} else {
			// Activity無効時
			DialogManager.getInstance().showDialog(DialogType.SEND_PROGRESS, null, null);
		}
	}

	/**
	 * プログレスダイアログ消去
	 */
	private void hideProgress() {
		DialogALMLManager dialogALML = DialogALMLManager.getInstance();
		if (dialogALML.hasActivity()) {
			// Activity有効期間内
			dialogALML.finished(DialogType.SEND_PROGRESS);
		} else {
			// Activity無効時
			DialogManager.getInstance().finished(DialogType.SEND_PROGRESS);
		}
	}


	/**
	 * 単体アプリ用のrefererID変換
	 * @return 変換後のID
	 */
	private String converseRefererForSingleApp(String referer) {
		// Known referers map to their single-app resources; empty or unknown values are returned
		// unchanged.
		if (TextUtils.isEmpty(referer)) {
			return referer;
		}

		if (referer.equals(getString(R.string.referer_id_top))) {
			return getString(R.string.referer_id_top_for_single);
		} else if (referer.equals(getString(R.string.referer_id_application_list))) {
			return getString(R.string.referer_id_application_list_for_single);
		} else if (referer.equals(getString(R.string.referer_id_ranking))) {
			return getString(R.string.referer_id_ranking_for_single);
		} else if (referer.equals(getString(R.string.referer_id_search))) {
			return getString(R.string.referer_id_search_for_single);
		} else if (referer.equals(getString(R.string.referer_id_recommend_app))) {
			return getString(R.string.referer_id_recommend_app_for_single);
		} else if (referer.equals(getString(R.string.referer_id_my_download))) {
			return getString(R.string.referer_id_my_download_for_single);
		} else if (referer.equals(getString(R.string.referer_id_notification))) {
			return getString(R.string.referer_id_notification_for_single);
		} else if (referer.equals(getString(R.string.referer_id_quick_search))) {
			return getString(R.string.referer_id_quick_search_for_single);
		} else if (referer.equals(getString(R.string.referer_id_account_history))) {
			return getString(R.string.referer_id_account_history_for_single);
		} else if (referer.equals(getString(R.string.referer_id_pack_app_list))) {
			return getString(R.string.referer_id_pack_app_list_for_single);
		} else if (referer.equals(getString(R.string.referer_id_install_waiting))) {
			return getString(R.string.referer_id_install_waiting_for_single);
		} else if (referer.equals(getString(R.string.referer_id_pack_app_from_detail))) {
			return getString(R.string.referer_id_pack_app_from_detail_for_single);
		} else {
			return referer;
		}
	}

	
	/* (非 Javadoc)
	 * @see com.lanretix.market.activity.ActivityBase#startPreDownloading()
	 */
	@Override
	public void startPreDownloading() {
		// 関連アプリがある場合はそのダウンロード領域を無効化
		if (mRelatedAppInfo != null && relateDownloadLayout != null) {
			// The related button is disabled during the step and enabled again in
			// finishDownloadProcess.
			relateDownloadLayout.setEnabled(false);
		}
		super.startPreDownloading();
	}

	
	
	@Override
	public void finishDownloadProcess() {
		// 関連アプリ処理を考慮
		if (mRelatedAppInfo != null && relateDownloadLayout != null) {
			// Does not call the base method.
			relateDownloadLayout.setEnabled(true);
		}
	}


	/**
	 * Header shown only for is372.
	 */
	@Override
	protected int getHeaderVisibility() {
		// 3.7.2以上の場合
		if (is372()) {
			return View.VISIBLE;
		}
		return View.GONE;
	}

	/**
	 * Tabs shown only when not is372, the opposite of the header.
	 */
	@Override
	protected int getTabVisibility() {
		// 3.7.2以上の場合
		if (is372()) {
			return View.GONE;
		}
		return View.VISIBLE;
	}

	
	/*
	 * (非 Javadoc)
	 * @see com.lanretix.market.activity.ActivityBase#onRestartSafety()
	 */
	@Override
	protected void onRestartSafety() throws AppException {
	}

	/**
	 * ビューとその子ビューの画像・背景を解放する
	 */
	public static final void cleanupView(View view) {
		// Null views are ignored; children are cleaned recursively.
		if (view == null) return;
		// ImageButton is tested first because it is a subclass of ImageView.
		if (view instanceof ImageButton) {
			ImageButton ib = (ImageButton) view;
			ib.setImageDrawable(null);
		} else if (view instanceof ImageView) {
			ImageView iv = (ImageView) view;
			iv.setImageDrawable(null);
		} else if (view instanceof SeekBar) {
			SeekBar iv = (SeekBar) view;
			iv.setProgressDrawable(null);
			iv.setThumb(null);
		} 
		if(view != null) view.setBackgroundDrawable(null);
		if (view instanceof ViewGroup) {
			final ViewGroup vg = (ViewGroup) view;
			final int count = vg.getChildCount();
			for (int i = 0; i < count; i++) {
				final View v = vg.getChildAt(i);
				cleanupView(v);
			}
		}
	}

	/**
	 * ダウンロードボタンのスマートパスアイコンの挿入または消去を行います。
	 */
	private void updateSmartPassIcon() {
		// The icon is shown only for target "1" when the one-line label equals the BU download
		// string; otherwise it is removed.
		if (download == null) {
			return;
		}
		TextView tv = (TextView)download.findViewById(R.id.status_text_one_line);
		if (tv == null) {
			return;
		}
		String price = getString(R.string.price_bu_download);
		if (TextUtils.isEmpty(price)) {
			return;
		}

		Drawable image = null;
		if ("1".equals(provideTarget) && price.equals(tv.getText().toString())) {
			image = getResources().getDrawable(R.drawable.pontapass_icon);
			int w = image.getIntrinsicWidth();
			int h = image.getIntrinsicHeight();
			// setCompoundDrawables uses the drawable's bounds, so they are set to its intrinsic
			// size.
			image.setBounds(0, 0, w, h);
			tv.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.download_button_bu_icon_padding));
		} else {
			image = null;
		}
		tv.setCompoundDrawables(image, null, null, null);
	}


	/**
	 * クライアントでのパスデイの判定処理
	 * @return パスデイの場合はtrue、そうでない場合はfalseを返します。
	 */
	private boolean isPassdayDownload() {
		// Passday when PassdayUtil says so; RS-type apps are otherwise not. Other apps count only
		// when installed with a known local version older than the server's. Example: server "20"
		// and local 18 count; local -1 does not.
		boolean isPassDay = false;	// パスデイフラグ

		// 次回更新がパスデイ対象の場合
		if (PassdayUtil.isPassDayApp(this.getApplicationContext(), appInfo)) {
			isPassDay = true;// パスデイと判定する

		// RSタイプでない場合
		} else if (!PassdayUtil.isRsType(appInfo)) {
			// APPバージョンの取得
			int version = KStringUtil.parseInt(appInfo.getApplicationVersionCode(), 0);

			// パッケージが存在しない場合
			if (!pm.existsPackageWithStub(appInfo.getPackageName(), true)) {
				isPassDay = false;

			// 未インストールの場合
			} else if (appInfo.getLocalVersionCode() == -1) {
				isPassDay = false;

			// 最新バージョンがローカルバージョンより新しい場合
			} else if (version > appInfo.getLocalVersionCode()) {
				isPassDay = true;

			// ローカルバージョンが最新バージョン以上の場合
			} else {
				isPassDay = false;
			}
		}
		return isPassDay;
	}

	/**
	 * 「自動更新対象に追加」チェックボックスの状態を設定します。
	 *
	 * @param appType	アプリ種別
	 */
	private void setCheckBox(int appType) {
		// With the BU flag not "1", target "1" for both the current and last request unchecks and
		// disables the box and grays its text.
		if(!"1".equals(DataManager.getInstance().getBuFlag())) {
			// 提供先が前回と同じく"1"の場合は無効とする
			if("1".equals(provideTarget) && "1".equals(lastProvideTarget)) {
				autoUpdateCheckBox.setChecked(false);
				autoUpdateCheckBox.setEnabled(false);
				// 注意文の色を変更
				((TextView) findViewById(R.id.detail_auto_update_text)).setTextColor(Color.parseColor("#AAAAAA"));
				autoUpdateCheckBox.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fadeout_checkbox));
				return;
			}
		}
		// Otherwise the saved auto-update state for appType sets the box, enabled with normal
		// text.
		if (appInfo.isAutoUpdate(getApplicationContext(), appType)) {
			autoUpdateCheckBox.setChecked(true);
		} else {
			autoUpdateCheckBox.setChecked(false);
		}
		autoUpdateCheckBox.setEnabled(true);
		// 注意文の色を変更
		((TextView) findViewById(R.id.detail_auto_update_text)).setTextColor(Color.parseColor(getString(R.color.col_font_base)));
		autoUpdateCheckBox.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fadein_checkbox));
	}
}
