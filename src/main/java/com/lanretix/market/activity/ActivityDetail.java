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
import com.lanretix.market.util.DownloadUtil;
import com.lanretix.market.util.KPackageManager;
import com.lanretix.market.util.RepeatedlyClickValidator;
import com.lanretix.market.xml.XApplication;
import com.lanretix.market.xml.XCheck;
import java.util.ArrayList;
import java.util.List;

/**
 * Application detail screen. It handles its own clicks and logic results and drives the download,
 * update and monthly contract flows through dialogs, the wallet and password input.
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
	
	private Button detailBuButton;
	/**
	 * Holds the id of the application being acted on. The flows release beforeInstallAppId from it
	 * when they end or are cancelled.
	 */
	private RepeatedlyClickValidator rcv;
	//アプリケーションID
	private String applicationId = null;
	private String packageName = null;
	//提供対象
	private String provideTarget = null;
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
	private String agreementUrl = null;
	//著作者
	private ScrollTextView creator = null;
	//開発元サイトボタン
	private Button creatorSite = null;
	private String creatorSiteUrl = null;
	//開発元問い合わせボタン
	private Button creatorAsk = null;
	private String creatorAskUrl = null;
	private String creatorAskFlg = null;
	// アイコン
	private ImageView icon = null;
	//公式Market認定マーク
	private View certifiedMark = null;
	//ダウンロード背景
	private RelativeLayout download = null;
	// Downloadボタン
	private Button downloadBehind = null;
	private String downloadUrl = null;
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
	 * Separate label managers for this application's price and for the recommended applications.
	 */
	protected PriceLabelManager priceLabelManager = null;
	protected PriceLabelManager priceLabelManagerForRecommend = null;
	// プレダウンロード状態
	private boolean predownloading = false;
	/**
	 * Paired with predownloading. Every cancel and error path resets both to false together.
	 */
	private boolean predownloadCancel = false;
	/**
	 * The visibility the retry button falls back to when it is not shown. It starts as GONE.
	 */
	private int retryButtonInvisibleState = View.GONE;
	private WalletManager mWalletManager = null;
	private DownloadUtil mDownloadUtil = null;
	// ＢＵご利用端末情報登録／表示マネージャ
	private BuRegistrationManager mBuRegistrationManager = null;
	// パスワード入力Viewマネージャ
	private PasswordAuthViewManager mPwViewManager = null;
	private String mMode = null;
	private String mTransactionId = null;
	private String beforeInstallAppId = null;
	private List<ConsentApps> consentAppList = null;
	private boolean appHasUpdate = false;
	private ConsentJudge consentJudge = null;
	private List<ApplicationInfo> appInfoList = new ArrayList<ApplicationInfo>();
	/**
	 * Set while the consent dialog is up and cleared on either answer in consentDialogCallback.
	 */
	private boolean consentDialogIsShowing = false;
	private AliasAuoneIDManager mIdMgr = null;
	private String lastProvideTarget = null;

	/**
	 * DELETE_APPLI and NOT_PUBLIC_APPLI are both "9", and SERVICE_END_APPLI and
	 * FORCE_RESIGN_BILLING are both "99". They hold equal strings but keep separate names, so
	 * changing one does not change the others.
	 */
	private static final String DELETE_APPLI = "9";
	// サービス終了
	private static final String SERVICE_END_APPLI = "99";
	private static final String FORCE_RESIGN_BILLING = "99";

	// 非公開のアプリ For Dアプリ
	private static final String NOT_PUBLIC_APPLI= "9";

	private static final String NO_TKS = "";
	private static final String TYPE_KDDI = "1";
	/**
	 * Value that marks BU as existing.
	 */
	private final static String BU_EXIST_FLAG_1 = "1";
	/**
	 * Values of creatorAskFlg selecting mail, telephone or URL for the inquiry button.
	 */
	private final static String ASK_FLG_MAIL = "1";
	private final static String ASK_FLG_TEL = "2";
	private final static String ASK_FLG_URL = "3";
	private TimingLogger mTimingLogger = null;
	private static final String TAG = "ActivityDetail";

	/**
	 * ダウンロード・アップデート遷移時ウォレットコールバック
	 */
	private WalletManager.WalletCallback downloadWalletCallback = new WalletManager.WalletCallback() {
		// The alias id is removed and wallet mode cleared before the download starts. The URL and
		// file details come from the wallet result, not from this screen's fields of the same
		// names.
		@Override
		public void onWalletFinish(LogicType logicName,
				LogicParameter logicParamenter) {
			mIdMgr.removeAliasAuoneId();
			setWalletMode(false);
			// Each value is cast to String, so anything else stored under these keys throws
			// ClassCastException.
			String url = (String) logicParamenter.get("url");
			String copyProtection = (String) logicParamenter.get("copy_protection");
			String installLocation = (String) logicParamenter.get("install_location");
			String binaryHash = (String) logicParamenter.get("binary_hash");
			String deliveryRootType = (String) logicParamenter.get("delivery_root_type");
			String dt = (String) logicParamenter.get("dt");

			execDownload(url, copyProtection, installLocation, binaryHash, deliveryRootType, dt);
			// The manager is dropped only after execDownload has been called with the values read
			// above.
			mWalletManager = null;
		}

		// Failure path: cancels the pending install for this package and resets both pre-download
		// flags before the progress area and buttons are refreshed, so the refresh sees the idle
		// state. appInfo must be non-null here.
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

		// The contract is confirmed, so the resign button is hidden and a message with no callback
		// is shown.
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

		// On failure only the alias id is removed, and the resign button stays visible.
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
		// consentDialogIsShowing is cleared whatever the answer. On continue, an app with an
		// update goes to the update confirmation; otherwise the download proceeds directly.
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
				// Declining releases beforeInstallAppId in rcv, as every cancel and error path of
				// the download flow does.
				rcv.removeAppId(beforeInstallAppId);
			}
		}
	};
	/** 警告ダイアログ */
	private DialogCallback warningCallback = new DialogCallback() {
		// Only DIALOG_URGE_CONTINUE accepts the warning. dlStartParam must already be built,
		// because the flag is set on it and the same request is sent again with
		// postAppDownload(true).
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
		// Only DIALOG_URGE_MASH_UP counts as agreement here. Any other urge, including
		// DIALOG_URGE_CONTINUE, takes the cancel branch and drops the pre-download state.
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
		// Only DIALOG_URGE_MASH_UP acts. Other urges leave everything as it was and do not release
		// the id in rcv. The "tranzaction_id" key is read exactly as spelled.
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

		// Reacts only to the pw_auth_ok view. The password is read before the input view is
		// removed, and the download is posted before the view goes away.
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
								dlStartParam
								.setSecurityPass(password);
								// ダウンロード開始
								postAppDownload(true);
								// パスワード入力Viewを削除
								mPwViewManager
								.removePasswordAuthView();
								// アクショナブルバー表示
								if (is372()) {
									// The action header is shown again only when is372() is true;
									// otherwise it stays hidden.
									setActionHeaderVisibility(View.VISIBLE);
								} else {
									setActionHeaderVisibility(View.GONE);
								}
								closeIme();
								rcv.removeAppId(beforeInstallAppId);
							}

							@Override
							public void onError(AuthChecker.ErrorType errCode, int messageId) {
								// Any authentication failure closes the detail screen instead of
								// returning to the input.
								ActivityDetail.this.finish();
							}
						},
						false
				);
			}
		}

	};

	/**
	 * Undoes the pre-download state like the wallet error path, but does not cancel a pending
	 * install.
	 */
	private PasswordAuthViewManager.CancelListener mEnterCancelListener = new PasswordAuthViewManager.CancelListener() {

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

	/**
	 * An id error resets the same state as a cancel.
	 */
	private PasswordAuthViewManager.IdErrorListener mEnterIdErrorListener = new PasswordAuthViewManager.IdErrorListener() {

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

		// Uses the mTransactionId and mMode fields rather than dialog data, so both must be set
		// before this password view is shown. It sends the password kind from the view manager
		// with the password.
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

	/**
	 * Cancelling the resign password input does nothing, and there is no pre-download state to
	 * undo.
	 */
	private PasswordAuthViewManager.CancelListener mResignEnterCancelListener = new PasswordAuthViewManager.CancelListener() {

		@Override
		public void onCancel() {
		}
	};
}
