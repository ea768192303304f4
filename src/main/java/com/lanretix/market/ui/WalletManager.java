/*
 * Runs a multi-screen payment wallet inside a host activity. It shows one of several layouts
 * chosen by a numeric mode string, collects and validates the user's input into one shared
 * LogicWalletParameter, and starts a LogicManager task for the requested execution type. Each
 * forward button runs input checks, then the account gate in checkChangedAuoneId, then nextStep,
 * which copies the visible screen's fields into mParam and calls executeLogic. The logic callback
 * reads the next mode from the result and redraws the screens, runs the logic again, or first
 * fetches an alias ID before showing an ID screen. Results reach the host only through
 * WalletCallback; link text opens an in-app WebView overlay that the back key unwinds.
 */
package com.lanretix.market.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.lanretix.market.R;
import com.lanretix.market.activity.ActivityCore;
import com.lanretix.market.auth.AuOneTokenAccessWrapper;
import com.lanretix.market.data.DataAccessor;
import com.lanretix.market.data.DataManager;
import com.lanretix.market.device.MarketAuthManager;
import com.lanretix.market.device.ProtectedDataManager;
import com.lanretix.market.dialog.DialogAtatchApp;
import com.lanretix.market.dialog.DialogCallback;
import com.lanretix.market.dialog.DialogManager;
import com.lanretix.market.dialog.DialogManagerBase;
import com.lanretix.market.dialog.DialogParameter;
import com.lanretix.market.dialog.DialogType;
import com.lanretix.market.dialog.DialogYesOnlyMessage;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.CriticalException;
import com.lanretix.market.exception.TelegramException;
import com.lanretix.market.logic.LogicCallback;
import com.lanretix.market.logic.LogicManager;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.logic.LogicPaymentBase;
import com.lanretix.market.logic.LogicType;
import com.lanretix.market.logic.LogicWalletParameter;
import com.lanretix.market.util.ApiDifferencesUtil;
import com.lanretix.market.util.AuthChecker;
import com.lanretix.market.xml.XPurchase;
import com.lanretix.market.util.KValidationUtil;
import com.lanretix.market.util.KWebUtil;
import com.lanretix.market.util.SelfPermissionChecker;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds per-flow state (current and previous mode, pending mode, shown-once flags, registration
 * flags) that the button listeners, logic callbacks and back-key handling all read and change, so
 * one instance serves one wallet flow on one activity.
 */
public class WalletManager {
	
	/**
	 * Compared with mCardRegistKbn: "01" makes the credit screen show the stored card rows and
	 * read card data from them instead of from the input fields.
	 */
	private final static String CARD_REGISTERERD = "01";
	
	/**
	 * When mCardRegistKbn equals "02", the card number and year fields are validated and read; any
	 * other value is handled like a registered card when reading, but skips card number and year
	 * validation.
	 */
	private final static String CARD_NOT_REGISTERERD = "02";
	
	/**
	 * When the server's question_regist_kbn equals this, the secret question is shown as fixed
	 * text, the answer field is hidden and answer validation is skipped.
	 */
	private final static String QUESTION_REGISTERERD = "01";
	
	/**
	 * Sent as the sex value when the male radio is checked; it is also the default selection when
	 * the incoming value is neither "1" nor "2".
	 */
	private final static String SEX_MALE = "1";
	
	private final static String SEX_FEMALE = "2";
	
	/**
	 * Only this exact flag value makes the summary explanation on the payment selection screen
	 * visible; null, empty or any other value hides it.
	 */
	private final static String PAY_OVER = "1";

	/**
	 * Set from card_regist_kbn each time the credit screen is first initialised, and read later by
	 * validationForCreditInfo and nextStepAtCreditUserInfo, so those must run after
	 * initForCreditInfo.
	 */
	private String mCardRegistKbn = null;
	
	/**
	 * Set in initForRegistUserInfo and read by checkAnswer and nextStepAtRegistUserInfo to decide
	 * between the fixed question text and the spinner selection.
	 */
	private String mQuestionRegistKbn = null;
	
	/**
	 * Supplied by the constructor and only consulted when the payment selection screen is first
	 * set up.
	 */
	private String mPayOverFlg = null;

	/**
	 * The host activity's only view of the flow's outcome: onWalletFinish carries the finished
	 * logic type and result, and onWalletError is called with nulls on cancel, or with a parameter
	 * holding a result code such as 533 when a precondition fails.
	 */
	public interface WalletCallback {
		
		// ウォレットの次画面を呼び出し元Activityにリクエストする
		public void onWalletFinish(LogicType type, LogicParameter param);
		
		// ウォレットのエラー処理を呼び出し元Activityにリクエストする
		public void onWalletError(LogicType type, LogicParameter param);
	}
	
	/**
	 * Chooses which LogicManager task executeLogic starts and whether ID and market-auth
	 * preconditions are checked before it; DOWNLOAD skips those checks and goes through
	 * postAppDownload.
	 */
	public enum EXEC_TYPE {
		// 実行処理
		DOWNLOAD,
		CANCEL_MONTHLY_BILLING,
		MONTHLY_BILLING,
		BUY_ITEM,
	}
	
	/**
	 * Every view lookup, string resource and activity launch goes through this activity, so the
	 * wallet layouts must already be inflated in it before the constructor runs.
	 */
	protected FragmentActivity mActivity = null;
	
	private LogicManager mLogicManager = null;
	
	/**
	 * Numeric string naming the visible screen: 6 selection, 7 or 17 authorize, 8 or 18 user info,
	 * 9 credit, 11 web payment, and 10 a pass-through state; it is parsed with Integer in several
	 * places, so it must hold digits.
	 */
	private String mMode = null;
	
	/**
	 * Mode before the last change; replaceModeIf10 copies it back into mMode when mMode is "10",
	 * so the buttons and back key act on the last real screen.
	 */
	private String mPreMode = null;
	
	private String mApplicationId = null;
	
	/**
	 * Optional; only copied into mParam when non-empty, for both the download request and the
	 * monthly-billing cancellation.
	 */
	private String mTransactionId = null;
	
	private String mPackageName = null;
	
	private String mRefererId = null;
	
	/**
	 * When non-empty it replaces the package name in cancellation requests; only one of the two is
	 * set on mParam.
	 */
	private String mPacId = null;
	
	/**
	 * Set by setProvideTarget and only forwarded by postAppDownload when non-empty.
	 */
	private String mProvideTarget = null;
	
	/**
	 * Single request object reused for every logic call; each screen's nextStep method adds its
	 * fields, so values from earlier screens stay in it for later calls.
	 */
	private LogicWalletParameter mParam = null;
	
	/**
	 * Mode and result waiting while the alias ID is fetched; the ID callbacks apply them and reset
	 * both to null on success or failure.
	 */
	private String mTmpMode = null;
	
	private LogicParameter mTmpParam = null;
	
	/**
	 * Shown-once guards: initForSelectPayment, initForRegistUserInfo and initForCreditInfo return
	 * early once their flag is true, so repeat visits keep earlier listeners and field contents
	 * and do not reload values from a newer parameter.
	 */
	boolean showedSelectPayment = false;
	
	boolean showedAuthorize = false;
	
	boolean showedRegistUserInfo = false;
	
	boolean showedCreditInfo = false;
	
	/**
	 * True while a request is running (the current screen's main button is disabled); onBackKey
	 * ignores the back key while it is set.
	 */
	private boolean mPreventionBackKey = false;
	
	private WalletCallback mCallback = null;
	
	private MarketAuthManager mMarketAuthManager = null;
	
	/**
	 * The overlay WebView created by a link click; it is added to the wallet_link container and
	 * set back to null when the back key has nothing left to go back to.
	 */
	private WebView mLinkWebView = null;

	/**
	 * Kept so the next initForAuthorize call can remove the previous watcher before adding a new
	 * one.
	 */
	private TextWatcher mAuonePwWatcher = null;

	/**
	 * Identifies which screen layout was visible when a link overlay opened, so switchLinkWebView
	 * can hide and later restore that same layout.
	 */
	private enum SCREEN_TYPE {
		SELECT_PAYMENT,
		AUTHORIZE,
		REGIST_USER_INFO,
		CREDIT_INFO,
		WEBMONEY,
	}
	
	/**
	 * Captured by getScreenType at link-click time; null when no wallet layout is visible, in
	 * which case switchLinkWebView does nothing.
	 */
	private SCREEN_TYPE mScreenType = null;
	
	private EXEC_TYPE mExecType = null;
	
	private AliasAuoneIDManager mIdMgr = null;
	
	LogicParameter mLogicParam = null;

	/**
	 * When set, showErrorDialog skips its dialogs and reports the code straight to the host.
	 */
	private boolean mFromLibrary = false;
	
	/**
	 * When set, sendIdError reports failures with a null parameter, so the host gets no result
	 * code.
	 */
	private boolean mIdErrorPutNoParam = false;
	
	/**
	 * Completes the move to the authorize screen once the alias ID has been fetched: applies the
	 * pending mode, redraws, and clears the pending pair.
	 */
	private AliasAuoneIDManager.AliasAuoneIdCallback idCallback = new AliasAuoneIDManager.AliasAuoneIdCallback() {
		
		@Override
		public void onIdSuccess() {
			
			// mMode must hold the pending mode before setWalletView runs, because setWalletView
			// chooses the screen from mMode; e.g. a pending "17" shows the authorize layout.
			mMode = mTmpMode;
			
			setWalletView(mTmpParam);

			// Cleared after use so a later callback cannot redraw with a stale result.
			mTmpMode = null;
			mTmpParam = null;
			
		}
		
		@Override
		public void onIdError(int errCode) {
			// On failure the view is not redrawn; the error code goes through showErrorDialog,
			// which may show a dialog before reporting to the host.
			showErrorDialog(errCode);
			mTmpMode = null;
			mTmpParam = null;
		}
	};

	/**
	 * Same steps as idCallback, used when the pending screen is user-info registration (modes 8
	 * and 18).
	 */
	private AliasAuoneIDManager.AliasAuoneIdCallback idRegistCallback = new AliasAuoneIDManager.AliasAuoneIdCallback() {
		
		@Override
		public void onIdSuccess() {
			
			mMode = mTmpMode;
			
			setWalletView(mTmpParam);

			mTmpMode = null;
			mTmpParam = null;
			
		}
		
		@Override
		public void onIdError(int errCode) {
			showErrorDialog(errCode);
			mTmpMode = null;
			mTmpParam = null;
		}
	};
	
	/**
	 * Stores the flow inputs and prepares the screens; the passed param becomes mParam and is
	 * changed in place by every later step.
	 */
	public WalletManager(FragmentActivity activity, LogicManager logicManager, MarketAuthManager marketAuthManager, LogicWalletParameter param, WalletCallback callback, 
			EXEC_TYPE execType, String mode, String transactionId, String applicationId,
			String packageName, String pacId, String refererId, String payOverFlg) {
		this.mActivity = activity;
		this.mLogicManager = logicManager;
		this.mMode = mode;
		this.mApplicationId = applicationId;
		this.mTransactionId = transactionId;
		this.mPackageName = packageName;
		this.mCallback = callback;
		this.mRefererId = refererId;
		this.mPayOverFlg = payOverFlg;
		this.mExecType = execType;
		this.mMarketAuthManager = marketAuthManager;
		this.mParam = param;
		// Set on the caller's parameter object itself, before any logic runs.
		this.mParam.isForceViewErrorMode = true;
		
		this.mPacId = pacId;
		
		// The alias ID manager shares the logic manager passed here; setFromLibrary later forwards
		// its flag to it.
		this.mIdMgr = new AliasAuoneIDManager(logicManager);
		// Resets every EditText, Spinner and RadioGroup under the wallet layout so a new flow
		// starts from empty inputs.
		this.clearScreenInfo();
	}

	/**
	 * 設定アドバタイズキーセット
	 */
	public void setProvideTarget(String provideTarget) {
		// Only read by postAppDownload, so it has an effect only for the DOWNLOAD execution type
		// and must be set before that request starts.
		this.mProvideTarget = provideTarget;
		
	}
	
	/****************************************
	 * 支払い方法選択画面
	 ****************************************/
	
	// 初期化処理
	private void initForSelectPayment() {
		// Listeners and link text are wired only once per instance; a later return to this screen
		// through setWalletView keeps the earlier setup.
		if (showedSelectPayment) {
			return;
		}
		showedSelectPayment = true;
		Button nextBtn = (Button)mActivity.findViewById(R.id.select_payment_button_next);
		nextBtn.setOnClickListener(nextBtnForSelectPaymentClickListener);
		
		Button cancelBtn = (Button)mActivity.findViewById(R.id.select_payment_button_cancel);
		cancelBtn.setOnClickListener(cancelBtnClickListener);
		
		TextView summaryExplain = (TextView) mActivity.findViewById(R.id.select_payment_summary_explain);
		// The isEmpty check is redundant with equals but keeps null and empty values on the hidden
		// branch.
		if (!TextUtils.isEmpty(mPayOverFlg) && PAY_OVER.equals(mPayOverFlg)) {
			summaryExplain.setVisibility(View.VISIBLE);
		} else {
			summaryExplain.setVisibility(View.GONE);
		}
		
		// '>クレジットカード情報変更'
		TextView fixLink = (TextView)mActivity.findViewById(R.id.select_payment_change_credit_info_link);
		String str = mActivity.getString(R.string.select_payment_change_credit_info);
		// URL格納
		String url = mActivity.getString(R.string.select_payment_change_credit_info_url);
		// クリック可能な文字列のみをリンク化
		ApiDifferencesUtil.makeLinkView(fixLink, str, url);
		
		// In monthly billing only the credit radio stays available, so nextStepAtSelectPayment
		// reads the credit choice unless the user had unchecked it.
		if (EXEC_TYPE.MONTHLY_BILLING == mExecType) {
			mActivity.findViewById(R.id.radio_webmoney).setVisibility(View.GONE);
		}

		// The text is compiled as a pattern and matched against itself; each match becomes a
		// LinkClickableSpan over that range, so for text without regex metacharacters the whole
		// string is one link to the resource URL.
		SpannableString modifyStr = new SpannableString(str);
		// クリック可能な文字列のみをリンク化
		Pattern pattern = Pattern.compile(str);
		Matcher matcher = pattern.matcher(str);
		while (matcher.find()) {
			modifyStr.setSpan(new LinkClickableSpan(url), matcher.start(0), matcher.end(0), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		fixLink.setText(modifyStr);
		// LinkMovementMethod is what routes taps on the span to LinkClickableSpan.onClick; without
		// it the span would not respond.
		fixLink.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * Fetches the alias ID asynchronously; idCallback finishes the switch to the authorize screen
	 * afterwards.
	 */
	private void getAliasAuoneIdForAuthorize() {
		this.mIdMgr.setAliasAuoneId(idCallback);
	}
	
	/****************************************
	 * AuID/パスワード入力画面 
	 ****************************************/

	// 初期化処理
	private void initForAuthorize(LogicParameter param) {
		
		// No shown-once guard here, so each visit re-reads the alias ID, re-evaluates the button
		// and replaces the password watcher.
		final Button loginBtn = (Button)mActivity.findViewById(R.id.authorize_button_login);
		loginBtn.setOnClickListener(loginBtnClickListener);
		
		// 'PWがわからない場合はこちら'
		TextView issuePw = (TextView)mActivity.findViewById(R.id.authorize_get_auone_pw);
		String str = mActivity.getString(R.string.authorize_issue_pw);
		// URL格納
		String url = mActivity.getString(R.string.authorize_issue_pw_url);
		// クリック可能な文字列のみをリンク化
		ApiDifferencesUtil.makeLinkView(issuePw, str, url);
		
		// au ID
		DataManager dm = DataManager.getInstance();
		TextView auoneId = (TextView)mActivity.findViewById(R.id.authorize_auone_id);
		// This displayed value is what nextStepAtAuthorize later reads back and sends as the alias
		// ID, so it reflects DataManager at screen setup time.
		auoneId.setText(dm.getAliasAuoneId());
		
		final EditText editAuonePw = (EditText)mActivity.findViewById(R.id.authorize_edit_auone_pw);

		// Sets the login button from the current field contents, since the watcher only reacts to
		// later edits; an empty password leaves it disabled.
		String text = editAuonePw.getText().toString();
		if (text.length() == 0) {
			loginBtn.setEnabled(false);
		} else {
			loginBtn.setEnabled(true);
		}		
		
		// Removing the previous watcher keeps only one watcher on the field even though this
		// method runs on every visit.
		if (mAuonePwWatcher != null) {
			editAuonePw.removeTextChangedListener(mAuonePwWatcher);
		}
		mAuonePwWatcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {

				String text = s.toString();
				if (text.length() == 0) {
					loginBtn.setEnabled(false);
				} else {
					loginBtn.setEnabled(true);
				}
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {}
		};
		editAuonePw.addTextChangedListener(mAuonePwWatcher);
		
		
		SpannableString modifyStr = new SpannableString(str);
		// クリック可能な文字列のみをリンク化
		Pattern pattern = Pattern.compile(str);
		Matcher matcher = pattern.matcher(str);
		while (matcher.find()) {
			modifyStr.setSpan(new LinkClickableSpan(url), matcher.start(0), matcher.end(0), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		issuePw.setText(modifyStr);
		issuePw.setMovementMethod(LinkMovementMethod.getInstance());
		
		// Shown here as well as by setWalletView, which also makes this layout visible for modes 7
		// and 17.
		ScrollView layout = (ScrollView)mActivity.findViewById(R.id.wallet_authorize_layout);
		layout.setVisibility(View.VISIBLE);
	}

	/**
	 * Converts an alias-ID error code into a user-facing dialog and then reports it to the host
	 * through sendIdError; with mFromLibrary set it reports straight away with no dialog.
	 */
	private void showErrorDialog(final int errorCode) {
		if (mFromLibrary) {
			sendIdError(errorCode);
			return;
		}
		// For 533 an attach-app dialog is shown; choosing its mash-up action starts an
		// authentication screen, and every outcome ends in sendIdError.
		if (533 == errorCode) {
			DialogManager dlg = DialogManager.getInstance();
			DialogAtatchApp.DialogParameterForAttatchApp param = new DialogAtatchApp.DialogParameterForAttatchApp(true);

			dlg.showDialog(DialogType.OPEN_ATTATCH_APP, new DialogCallback() {

				@Override
				public void dialogEvent(DialogCallback.DIALOG_URGE urge, DialogParameter resultParam) {

					// Even a successful authentication still reports the original error code, so
					// the host ends this flow either way.
					if (urge == DialogCallback.DIALOG_URGE.DIALOG_URGE_MASH_UP) {
						new AuthChecker().showAuthenticationScreen(
								mActivity, new MarketAuthManager(), dlg, new AuthChecker.AuthListener() {
							
							@Override
							public void onSuccess() {
								sendIdError(errorCode);
							}
							
							@Override
							public void onError(AuthChecker.ErrorType type, int errCode) {
								// On authentication failure the code reported is the one from the
								// authentication error, not the original 533.
								sendIdError(errCode);
							}
						});
						
					} else {
						sendIdError(errorCode);
					}
				}
			}, param);
		} else if (534 == errorCode) {
			// For 534, a FINISH answer opens the captcha URL from DataManager in a separate task
			// without history; the code is reported whatever the answer.
			DialogParameter param = null;
			DialogManager.getInstance().showDialog(DialogType.AUTH_ERROR, new DialogCallback() {
				@Override
				public void dialogEvent(DialogCallback.DIALOG_URGE urge, DialogParameter resultParam) {
					if (urge == DialogCallback.DIALOG_URGE.DIALOG_URGE_FINISH) {
						DataManager dm = DataManager.getInstance();
						Uri uri = Uri.parse(dm.getCaptchaAuthUrl());
						Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_NO_HISTORY);
						mActivity.startActivity(intent);
					}
					sendIdError(errorCode);
				}
			}, param);
		} else if (536 == errorCode) {
			// Shows a dedicated error dialog that reports 536 when dismissed.
			showCocoaCannotAuthErrorDialog();
		} else if (589 == errorCode) {
			// For 589 the lock message dialog is shown first, and the code is reported when it
			// closes.
			showDeisyLockError(new DialogCallback() {
				@Override
				public void dialogEvent(DialogCallback.DIALOG_URGE urge, DialogParameter resultParam) {
					sendIdError(errorCode);
				}
			});
		} else {
			// Any other code goes to the host without a dialog.
			sendIdError(errorCode);
		}
	}

	/**
	 * COCOAロックエラーダイアログ表示
	 */
	private void showCocoaCannotAuthErrorDialog() {

		// The shared dialog manager may have no activity attached yet, so this one is attached
		// before showing.
		DialogManager dlgManager = DialogManager.getInstance();
		if (!dlgManager.hasActivity()) {
			dlgManager.setActivity(mActivity);
		}
		TelegramException exception = new TelegramException();
		// The error dialog reads its text from the exception under KEY_EXCEPTION, so a server
		// result code of 536 is set on a fresh exception.
		exception.serverResultCode = 536;
		DialogParameter dialogParameter = new DialogParameter();
		dialogParameter.put("KEY_EXCEPTION", exception);
		dlgManager.showDialog(DialogType.ERROR, new DialogCallback() {

			@Override
			public void dialogEvent(DialogCallback.DIALOG_URGE status, DialogParameter result) {
				sendIdError(536);
			}
		}, dialogParameter);
	}

	// AuID/パスワード入力画面 'ログインする' ボタン押下処理
	private View.OnClickListener loginBtnClickListener = new View.OnClickListener() {
		
		// A failed password check sets the field error and stops here; otherwise the account gate
		// runs before the login request.
		@Override
		public void onClick(View v) {
			
			// 入力内容チェック
			if (!validationForAuthorize()) {
				return;
			}
			
			checkChangedAuoneId();
			
		}
	};	
	
	/****************************************
	 * ユーザー情報入力画面
	 ****************************************/

	private void getAliasAuoneIdForRegistUserInfo() {
		// Fetches the alias ID asynchronously; idRegistCallback finishes the switch to the
		// user-info screen afterwards.
		this.mIdMgr.setAliasAuoneId(idRegistCallback);
	}
	
	// 初期化処理
	private void initForRegistUserInfo(LogicParameter param) {
		// Only the first visit fills the fields from the server values; later visits keep whatever
		// the user typed.
		if (showedRegistUserInfo) {
			return;
		}
		showedRegistUserInfo = true;
		Button nextBtn = (Button)mActivity.findViewById(R.id.regist_user_info_button_next);
		nextBtn.setOnClickListener(nextBtnForRegistUserInfoClickListener);
		
		Button backBtn = (Button)mActivity.findViewById(R.id.regist_user_info_button_back);
		backBtn.setOnClickListener(backBtnForRegistUserInfoClickListener);
		
		DataManager dm = DataManager.getInstance();
		String aliasAuoneId = dm.getAliasAuoneId();
		// Free-text values arrive URL-encoded and are decoded here; sex, birthday, zip and the
		// registration flag are used as received.
		String nickName = XPurchase.urlDecoder((String)param.get("nick_name"));
		String sex = (String)param.get("sex");
		String birthday = (String)param.get("birthday");
		String mp_family_name = XPurchase.urlDecoder((String)param.get("mp_family_name"));
		String mp_first_name = XPurchase.urlDecoder((String)param.get("mp_first_name"));
		String mp_family_name_kana = XPurchase.urlDecoder((String)param.get("mp_family_name_kana"));
		String mp_first_name_kana = XPurchase.urlDecoder((String)param.get("mp_first_name_kana"));
		String mp_zip = (String)param.get("mp_zip");
		String mp_addr = XPurchase.urlDecoder((String)param.get("mp_addr"));
		String mp_tel = XPurchase.urlDecoder((String)param.get("mp_tel"));
		String conadr_email_addr = XPurchase.urlDecoder((String)param.get("conadr_email_addr"));
		String conadr_email_addr_re = XPurchase.urlDecoder((String)param.get("conadr_email_addr_re"));
		String sec_question = XPurchase.urlDecoder((String)param.get("sec_question"));
		String sec_question_list = XPurchase.urlDecoder((String)param.get("sec_question_list"));
		// Kept in a field because validation and nextStepAtRegistUserInfo must later know which
		// question source is in use.
		mQuestionRegistKbn = (String)param.get("question_regist_kbn");
		
		// Mashup認証情報の認証IDをセット
		TextView idText = (TextView)mActivity.findViewById(R.id.regist_uer_info_auone_id);
		idText.setText(aliasAuoneId);
		
		// ニックネームをセット
		EditText nickText = (EditText)mActivity.findViewById(R.id.regist_user_info_edit_nickname);
		nickText.setText(nickName);
		
		// 性別をセット
		RadioButton sexMale = (RadioButton)mActivity.findViewById(R.id.regist_user_info_sex_male);
		RadioButton sexMale2 = (RadioButton)mActivity.findViewById(R.id.regist_user_info_sex_female);
		// Any sex value other than "1" or "2", including null, falls through to checking the male
		// radio.
		if (SEX_MALE.equals(sex)) {
			sexMale.setChecked(true);
			sexMale2.setChecked(false);
		} else if (SEX_FEMALE.equals(sex)) {
			sexMale.setChecked(false);
			sexMale2.setChecked(true);
		} else {
			sexMale.setChecked(true);
			sexMale2.setChecked(false);
		}
		
		// 誕生日をセット
		EditText birthEdit = (EditText)mActivity.findViewById(R.id.regist_user_info_edit_birth);
		birthEdit.setText(birthday);
		
		// 姓をセット
		EditText nameFamilyEdit = (EditText)mActivity.findViewById(R.id.regist_user_info_edit_name_family);
		nameFamilyEdit.setText(mp_family_name);
		
		// 名をセット
		EditText nameFirstEdit = (EditText)mActivity.findViewById(R.id.regist_user_info_edit_name_first);
		nameFirstEdit.setText(mp_first_name);
		
		// 姓カナをセット
		EditText nameKanaFamilyEdit = (EditText)mActivity.findViewById(R.id.regist_user_info_edit_name_kana_family);
		nameKanaFamilyEdit.setText(mp_family_name_kana);
		
		// 名カナをセット
		EditText nameKanaFirstEdit = (EditText)mActivity.findViewById(R.id.regist_user_info_edit_name_kana_first);
		nameKanaFirstEdit.setText(mp_first_name_kana);
		
		// 郵便番号をセット
		EditText postNumber = (EditText)mActivity.findViewById(R.id.regist_user_info_edit_post_number);
		postNumber.setText(mp_zip);
		
		// 住所をセット
		EditText address = (EditText)mActivity.findViewById(R.id.regist_user_info_edit_address);
		address.setText(mp_addr);
		
		// 電話番号をセット
		EditText telNumber = (EditText)mActivity.findViewById(R.id.regist_user_info_edit_tel_number);
		telNumber.setText(mp_tel);
		
		// 秘密の質問が登録済みの場合
		TextView questionRegistered = (TextView)mActivity.findViewById(R.id.regist_user_info_secret_question_registered);
		Spinner secretQuestion = (Spinner)mActivity.findViewById(R.id.regist_user_info_spinner_secret_question);
		// With a registered question the server text is shown read-only and the spinner is hidden;
		// otherwise the spinner is built from the list.
		if (QUESTION_REGISTERERD.equals(mQuestionRegistKbn)) {
			questionRegistered.setText(sec_question);
			questionRegistered.setVisibility(View.VISIBLE);
			secretQuestion.setVisibility(View.GONE);
		} else {
			// '|' 区切りの質問リストを分割する
			String[] securityQuestionArray = sec_question_list.split("\\Q" + "|" + "\\E");
			
			// The list is split on a literal "|" (quoted with \Q and \E because "|" means
			// alternation in a regex): "A|B|C" gives three spinner items, and a list with no "|"
			// gives one item.
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(mActivity, android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			for (String item : securityQuestionArray) {
				adapter.add(item);
			}
			
			secretQuestion.setAdapter(adapter);
			
			questionRegistered.setVisibility(View.GONE);
			secretQuestion.setVisibility(View.VISIBLE);
		}
		
		// 秘密の質問の回答をセット
		TextView registUserInfoAnswer = (TextView)mActivity.findViewById(R.id.regist_user_info_answer);
		TextView registUserInfoAnswerEx = (TextView)mActivity.findViewById(R.id.regist_user_info_answer_ex);
		final EditText answerEdit = (EditText)mActivity.findViewById(R.id.regist_user_info_edit_answer);
		// The answer label, hint and field are hidden together with a registered question,
		// matching checkAnswer, which then accepts without reading the field.
		if (QUESTION_REGISTERERD.equals(mQuestionRegistKbn)) {
			registUserInfoAnswer.setVisibility(View.GONE);
			registUserInfoAnswerEx.setVisibility(View.GONE);
			answerEdit.setVisibility(View.GONE);
		} else {
			registUserInfoAnswer.setVisibility(View.VISIBLE);
			registUserInfoAnswerEx.setVisibility(View.VISIBLE);
			answerEdit.setVisibility(View.VISIBLE);
		}
		
		// メールアドレスをセット
		EditText emailEdit = (EditText)mActivity.findViewById(R.id.regist_user_info_edit_email);
		emailEdit.setText(conadr_email_addr);
		
		// メールアドレス(再入力)をセット
		EditText emailReEdit = (EditText)mActivity.findViewById(R.id.regist_user_info_edit_email_retry);
		emailReEdit.setText(conadr_email_addr_re);

		ScrollView registUserInfoLayout = (ScrollView)mActivity.findViewById(R.id.wallet_regist_user_info_layout);
		// The layout is made visible here, and setWalletView sets the same visibility for modes 8
		// and 18.
		registUserInfoLayout.setVisibility(View.VISIBLE);
		
	}

	// 'マーケット利用のため必要です' ボタン押下処理
	private View.OnClickListener nextBtnForRegistUserInfoClickListener = new View.OnClickListener() {
		
		// All registration fields are checked first; any failure marks its field and stops,
		// otherwise the account gate runs.
		@Override
		public void onClick(View v) {
			// 入力内容チェック
			if (!validationForRegistUserInfo()) {
				return;
			}

			checkChangedAuoneId();			
			
		}
	};	

	// 'はじめに戻る' ボタン押下処理
	private View.OnClickListener backBtnForRegistUserInfoClickListener = new View.OnClickListener() {
		// Returns to the payment selection screen without clearing what the user typed on this
		// screen.
		@Override
		public void onClick(View v) {
			backToSelectPaymentView();
		}
	};	
	
	/****************************************
	 * クレジットカード入力画面
	 ****************************************/
	
	// 初期化処理
	private void initForCreditInfo(LogicParameter param) {
		// Card and charge details are filled only on the first visit, so later visits keep the
		// first result's values and the card registration flag.
		if (showedCreditInfo) {
			return;
		}
		showedCreditInfo = true;

		
		TextView attentionLink = (TextView)mActivity.findViewById(R.id.credit_info_attention_link);
		String str = mActivity.getString(R.string.credit_info_attention_link);
		// URL格納
		String url = mActivity.getString(R.string.credit_info_attension_url);
		// The same resource as str, used below as the pattern so the whole link text matches
		// itself.
		String regurex = mActivity.getString(R.string.credit_info_attention_link);
		// クリック可能な文字列のみをリンク化
		ApiDifferencesUtil.makeLinkView(attentionLink, str, url);
		
		// 月プルダウンにリソースを指定
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
	            mActivity, R.array.year_of_limit_date, android.R.layout.simple_spinner_item);
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    // The limit-date spinner gets its choices from the year_of_limit_date array resource;
	    // nextStepAtCreditUserInfo sends the selected item as the month.
	    Spinner spinner = (Spinner)mActivity.findViewById(R.id.credit_info_month_of_limit_date);
	    spinner.setAdapter(adapter);
		
		// Most text values are URL-decoded; card_no is shown exactly as received.
		String memberName = XPurchase.urlDecoder((String)param.get("member_name"));
		String serviceName = XPurchase.urlDecoder((String)param.get("service_name"));
		String chargeDate = XPurchase.urlDecoder((String)param.get("date"));
		String amount = XPurchase.urlDecoder((String)param.get("amount"));
		String commodity = XPurchase.urlDecoder((String)param.get("commodity"));
		String svcPayCmdtyType = XPurchase.urlDecoder((String)param.get("svc_pay_cmdty_type"));
		String adminBrand = XPurchase.urlDecoder((String)param.get("card_brand"));
		String cardNo = (String)param.get("card_no");
		String effTimLimit = XPurchase.urlDecoder((String)param.get("card_eff_timit"));
		// Stored here and read later by validation and nextStepAtCreditUserInfo to choose between
		// stored card data and input fields.
		mCardRegistKbn = (String)param.get("card_regist_kbn");
		
		// 販売者名をセット
		TextView memberNameText = (TextView)mActivity.findViewById(R.id.credit_info_partner_name);
		memberNameText.setText(memberName);
		
		// サービス名をセット
		TextView serviceNameText = (TextView)mActivity.findViewById(R.id.credit_info_service_name);
		serviceNameText.setText(serviceName);
		
		// 利用日時をセット
		TextView chargeDateText = (TextView)mActivity.findViewById(R.id.credit_info_use_date);
		chargeDateText.setText(chargeDate);
		
		// 金額をセット
		TextView amountText = (TextView)mActivity.findViewById(R.id.credit_info_price);
		amountText.setText(amount);
		
		// 摘要をセット
		TextView commodityText = (TextView)mActivity.findViewById(R.id.credit_info_abstract);
		commodityText.setText(commodity);
		
		// アイテムの種類をセット
		TextView svcPayCmdtyTypeText = (TextView)mActivity.findViewById(R.id.credit_info_item_kind);
		svcPayCmdtyTypeText.setText(svcPayCmdtyType);
		
		// カードの登録有無
		if (CARD_REGISTERERD.equals(mCardRegistKbn)) {
			// カード会社をセット
			TextView adminBrandText = (TextView)mActivity.findViewById(R.id.credit_info_card_brand);
			// For a registered card the stored brand, number and limit are shown in table rows,
			// and the input groups are hidden.
			adminBrandText.setText(adminBrand);
			
			// カード番号をセット
			TextView cardNoText = (TextView)mActivity.findViewById(R.id.credit_info_card_no);
			cardNoText.setText(cardNo);
			
			// 有効期限をセット
			TextView effTimLimitText = (TextView)mActivity.findViewById(R.id.credit_info_limit_date);
			effTimLimitText.setText(effTimLimit);
			
			// 未登録のレイアウトを非表示
			LinearLayout parent = (LinearLayout)mActivity.findViewById(R.id.credit_info_input_card_no);
			parent.setVisibility(View.GONE);
			parent = (LinearLayout)mActivity.findViewById(R.id.credit_info_input_limit_date);
			parent.setVisibility(View.GONE);
			parent = (LinearLayout)mActivity.findViewById(R.id.credit_info_target_card);
			parent.setVisibility(View.GONE);
			
			// 登録済みのレイアウトを表示
			TableRow row = (TableRow)mActivity.findViewById(R.id.credit_info_card_brand_row);
			row.setVisibility(View.VISIBLE);
			row = (TableRow)mActivity.findViewById(R.id.credit_info_card_no_row);
			row.setVisibility(View.VISIBLE);
			row = (TableRow)mActivity.findViewById(R.id.credit_info_limit_date_row);
			row.setVisibility(View.VISIBLE);
		} else {
			// カード会社のレイアウトを非表示
			TableRow row = (TableRow)mActivity.findViewById(R.id.credit_info_card_brand_row);
			// Otherwise the stored-card rows are hidden and the number, limit-date and target-card
			// input groups are shown.
			row.setVisibility(View.GONE);
			row = (TableRow)mActivity.findViewById(R.id.credit_info_card_no_row);
			row.setVisibility(View.GONE);
			row = (TableRow)mActivity.findViewById(R.id.credit_info_limit_date_row);
			row.setVisibility(View.GONE);
			
			// 未登録のレイアウトを表示
			LinearLayout parent = (LinearLayout)mActivity.findViewById(R.id.credit_info_input_card_no);
			parent.setVisibility(View.VISIBLE);
			parent = (LinearLayout)mActivity.findViewById(R.id.credit_info_input_limit_date);
			parent.setVisibility(View.VISIBLE);
			parent = (LinearLayout)mActivity.findViewById(R.id.credit_info_target_card);
			parent.setVisibility(View.VISIBLE);
		}
		
		Button nextBtn = (Button)mActivity.findViewById(R.id.credit_info_purchase);
		// The purchase button validates and then goes through the account gate; the back button
		// returns to payment selection.
		nextBtn.setOnClickListener(purchaseBtnClickListener);
		
		Button backBtn = (Button)mActivity.findViewById(R.id.credit_info_back);
		backBtn.setOnClickListener(backBtnForCreditInfoClickListener);

		SpannableString modifyStr = new SpannableString(str);
		// クリック可能な文字列のみをリンク化
		Pattern pattern = Pattern.compile(regurex);
		// Same self-match as on the other screens: the link text matched against itself becomes
		// one clickable span.
		Matcher matcher = pattern.matcher(str);
		while (matcher.find()) {
			modifyStr.setSpan(new LinkClickableSpan(url), matcher.start(0), matcher.end(0), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		attentionLink.setText(modifyStr);
		attentionLink.setMovementMethod(LinkMovementMethod.getInstance());
		
	}

	// 'この内容で購入する' ボタン押下処理
	private View.OnClickListener purchaseBtnClickListener = new View.OnClickListener() {
		
		// A failed check stops here; for a registered card only the security code is checked.
		@Override
		public void onClick(View v) {
			// 入力内容チェック
			if (!validationForCreditInfo()) {
				return;
			}
			
			checkChangedAuoneId();
		}
	};	

	// 'クレジットカード番号変更' ボタン押下処理
	private View.OnClickListener backBtnForCreditInfoClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			backToSelectPaymentView();
		}
	};	
	
	private void initForWebmoney(LogicParameter param) {
		// Both values come from the logic result; the URL is stored encoded and decoded just
		// before use.
		String url = (String)param.get("webmoney_url");
		String accessId = (String)param.get("access_id");

		// With either value missing the WebView gets nothing to load, while setWalletView still
		// shows the empty web layout.
		if (TextUtils.isEmpty(url) || TextUtils.isEmpty(accessId)) {
			return;
		}
		WebView webView = (WebView)mActivity.findViewById(R.id.webmoney_webview);
		webView.setWebViewClient(webViewClient);
		// Posts a form body of the form AccessID=<value> to the decoded URL, with the bytes taken
		// in the platform default charset.
		webView.postUrl(XPurchase.urlDecoder(url), ("AccessID=" + accessId).getBytes());
		webView.requestFocus(View.FOCUS_DOWN);
	}
	
	/**
	 * Watches navigation inside the web payment page, ending the flow at the redirect URL and
	 * sending unsupported schemes to other apps.
	 */
	private WebViewClient webViewClient = new WebViewClient() {
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Both the older String overload and the WebResourceRequest overload go to the same
			// routine so behaviour does not depend on platform version.
			return shouldOverrideUrlLoadingProcessing(view, url);
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			String url = request.getUrl().toString();
			return shouldOverrideUrlLoadingProcessing(view, url);
		}

		private boolean shouldOverrideUrlLoadingProcessing(WebView view, String url) {
			// An empty URL is left for the WebView to handle.
			if (TextUtils.isEmpty(url)) {
				return false;
			}
			// A URL starting with the redirect resource ends the web payment; its query decides
			// success or failure and the WebView does not load it.
			if (url.startsWith(mActivity.getString(R.string.webmoney_redirect_url))) {
				Uri uri = Uri.parse(url);
				String resultCode = uri.getQueryParameter("X-ResultCd");
				String resultOk = mActivity.getString(R.string.webmoney_result_ok);
				// A missing X-ResultCd or one different from the OK resource value ends the flow
				// with an error callback.
				if (TextUtils.isEmpty(resultCode) || !resultOk.equals(resultCode)) {
					mCallback.onWalletError(null, null);
					return true;
				}

				String payInfoNo = uri.getQueryParameter("payInfoNo");
				String processDay = uri.getQueryParameter("processDay");
				String processTime = uri.getQueryParameter("processTime");

				// The three query values are put on mParam before executeLogic, so the next logic
				// call carries the web payment result; missing ones are set as null.
				mParam.setPayInfoNo(payInfoNo);
				mParam.setProcessDay(processDay);
				mParam.setProcessTime(processTime);
				
				executeLogic();
				return true;
			}
			
			// スキームが未対応の場合は、外部ブラウザ起動
			if (!KWebUtil.isSupportedScheme(url)) {
				// For a scheme KWebUtil does not support, an outside app is asked to open it; if
				// none exists false lets the WebView try the URL itself.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				
				try {
					mActivity.startActivity(intent);
					return true;
				} catch (ActivityNotFoundException  e) {
					e.printStackTrace();
					return false;
				}
			}
			// Supported URLs other than the redirect load inside the WebView.
			return false;
		}
	};
	
	/**
	 * 'マーケットを利用する'ボタン押下処理
	 */
	private View.OnClickListener nextBtnForSelectPaymentClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// Leaving the selection screen goes through the account gate; nextStep then records
			// the chosen payment.
			checkChangedAuoneId();
		}
	};
	
	
	// 'キャンセル'ボタン押下処理
	private View.OnClickListener cancelBtnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Cancel ends the flow with no result code.
			mCallback.onWalletError(null, null);
		}
	};
	
	/****************************************
	 * Logic終了後処理
	 ****************************************/
	
	// Logic終了後の共通処理
	protected LogicCallback logicCallback = new LogicCallback() {
		
		// Handles a finished logic task: closes the progress dialog, shows a server message or
		// passes completion to the host, then moves to the screen named by the result's mode.
		@Override
		public void taskEndCallback(LogicType type, LogicParameter param) throws AppException {
			
			DialogManager dlgManager = DialogManager.getInstance();
			// The communicating dialog opened in executeLogic is closed first, before any branch
			// can return.
			dlgManager.finished(DialogType.TELEGRAM_COMMUNICATING);

			// Old messages on all three screens are cleared so only this result's message stays
			// visible.
			removeErrorMessages();
			TextView errView = getErrorView();
			
			// A non-empty message is shown on the current screen's error view and ends handling
			// here, so the mode in this result is not applied.
			String message = (String)param.get("message");
			
			if (!TextUtils.isEmpty(message)) {
				if (errView != null) {
					// Only the authorize screen puts the bracket prefix resource before the
					// message.
					if (errView.getId() == R.id.authorize_error_msg) {
						message = mActivity.getString(R.string.authorize_error_square) + message;
					}
					errView.setText(message);
					errView.setVisibility(View.VISIBLE);
				}
				// Buttons are enabled again even when no error view exists for the current mode
				// and the message is not shown.
				setNextButtonEnable(true);
				return;
			}

			switch (type) {
			// A download result with a URL is passed to the host and ends here; with a missing or
			// empty URL handling continues to the mode switch.
			case POST_APP_DOWNLOAD:
				String url = (String)param.get("url");
				if (url == null || url.length() <= 0) {
					break;
				}

				setNextButtonEnable(true);
				mCallback.onWalletFinish(type, param);
				return;
			case BUY_ITEM:
			case CONTRACT_MONTHLY_BILLING:
			case CANCEL_CONT_MONTHLY_BILLING:
				LogicPaymentBase.LogicParameterForPayment paramForPayment = (LogicPaymentBase.LogicParameterForPayment)param; 
				// A finished payment is reported to the host, but handling still continues, so the
				// mode switch below also runs for it.
				if (paramForPayment.isDone()) {
					mCallback.onWalletFinish(type, param);
				}
				break;
				
			default:
				break;
			}

			setNextButtonEnable(true);
			
			// The old mode is kept so a later "10" can be mapped back to it.
			mPreMode = mMode;
			mMode = (String)param.get("mode");
			// parseInt throws for a missing or non-numeric mode, so each result reaching this
			// point must carry a numeric mode.
			int iMode = Integer.parseInt(mMode);
			
			switch (iMode) {
			
			// Modes 9 and 11 redraw at once; the shown-once guard means mode 9 only fills the
			// credit screen on its first visit.
			case 9:
				// クレジットカード入力画面
			case 11:
				// WebMoney画面
				setWalletView(param);
				break;
			
			// Mode 10 sends the current mParam again without changing the screen; replaceModeIf10
			// later restores the previous mode for buttons and back key.
			case 10:
				executeLogic();
				break;
				
			// The ID screens need the alias ID first, so the mode and result wait in the pending
			// fields until the ID callback redraws.
			case 7:
			case 17:
				// AuID/パスワード入力画面
				mTmpMode = mMode;
				mTmpParam = param;
				getAliasAuoneIdForAuthorize();
				break;
				
			case 8:
			case 18:
				// au IDユーザー情報入力画面
				mTmpMode = mMode;
				mTmpParam = param;
				getAliasAuoneIdForRegistUserInfo();
				break;

			default:
				break;
			}

		}

		// Handles a cancelled or failed task: shows the server message on the current screen if it
		// has an error view, otherwise a wallet auth dialog or a generic error dialog.
		@Override
		public void taskCancelCallback(LogicType type, LogicParameter param) {

			DialogManager dlgManager = DialogManager.getInstance();
			dlgManager.finished(DialogType.TELEGRAM_COMMUNICATING);

			removeErrorMessages();
			
			// The exception may be missing; viewErrMsg then hides the error view, and the generic
			// dialog builds one from the result code.
			TelegramException exception = (TelegramException)param.get("KEY_TELEGRAM_RESIGN_PAYMENT_ATTENSION");

			TextView errMsgView = getErrorView();
			setNextButtonEnable(true);
			
			// エラー処理
			if (errMsgView != null) {
				// On a screen with an error view only the inline message is shown and the flow
				// stays on the screen.
				viewErrMsg(errMsgView, exception);
			} else if (param != null && isWalletAuthError(param.getResultCode())) {
		        // Codes listed in isWalletAuthError show a dialog whose close ends the flow
		        // through onWalletError.
		        showAuthErrorDialog();
			} else {
				if (exception == null) {
			        exception = new TelegramException();
			        exception.serverResultCode = param.getResultCode();
				}
				DialogParameter dialogParam = new DialogParameter();
				dialogParam.put("KEY_EXCEPTION", exception);
				if(!dlgManager.hasActivity()) {
					dlgManager.setActivity(mActivity);
				}
				// The suspended flag is cleared so the dialog manager shows the error dialog now.
				dlgManager.isSuspenedNow = false;
				dlgManager.showDialog(DialogType.ERROR, null, dialogParam);
			}
		}		
	};
	
	/**
	 * Shared by the account-change error dialog: any answer ends the flow with no result code.
	 */
	private DialogCallback dialogCallback = new DialogCallback() {
		
		@Override
		public void dialogEvent(DialogCallback.DIALOG_URGE event, DialogParameter resultParam) {
			mCallback.onWalletError(null, null);
		}
	};

	/****************************************
	 * au IDチェック
	 ****************************************/
	
	private void checkChangedAuoneId() {

		// Gate before every nextStep call; the device auth type chooses between a token check, an
		// alias change check and no check.
		ProtectedDataManager pdMgr = ProtectedDataManager.getInstance();
		
		// For type 2 a token is fetched asynchronously, so buttons are disabled until the callback
		// runs.
		if (2 == pdMgr.getDeviceAuthType(mActivity)) {

			setNextButtonEnable(false);

			AuOneTokenAccessWrapper.getAuOneToken(mActivity, new AuOneTokenAccessWrapper.AuOneTokenCallback() {
				
				@Override
				public void onSuccess(String auOneToken) {
					DataManager dm = DataManager.getInstance();
					try {
						// If the stored ID is empty, market auth is missing, or the token changed,
						// market auth is reset and the flow is not continued; both reset outcomes
						// show the account-change error.
						if (!checkAuOneId() || !mMarketAuthManager.hasMarketAuth() || dm.isChangedAuOneToken(mActivity)) {
							
							ActivityCore act = (ActivityCore) mActivity;
							act.resetMarketAuth(mActivity, new MarketAuthManager.MarketAuthListener() {
								
								@Override
								public void onSuccess() {
									setNextButtonEnable(true);
									showErrorDialogForChangeAuoneId();
								}
								
								@Override
								public void onError(LogicType type, int resultCode, LogicParameter param) {
									setNextButtonEnable(true);
									showErrorDialogForChangeAuoneId();
								}
							}, false, false);
							
							return;
						}
					} catch (CriticalException e) {
						// A failure to load protected data ends the flow with an error callback.
						setNextButtonEnable(true);
						mCallback.onWalletError(null, null);
						return;
					}
					
					setNextButtonEnable(true);
					// Only after every check passes does the screen's request go out.
					nextStep();
				}
				
				@Override
				public void onError(int ercoreCd) {
					setNextButtonEnable(true);
					// Error code 6 shows the permission-not-granted dialog and leaves the flow on
					// its screen; other codes show the account-change error.
					if (6 != ercoreCd) {
						showErrorDialogForChangeAuoneId();
					} else {
						SelfPermissionChecker checker = new SelfPermissionChecker(new SelfPermissionChecker.CheckCallback() {
							@Override
							public void onResult(boolean bResult) {
							}
						});
						checker.showPermissionNotGrantDialogApi(mActivity);
					}
				}
			}, DataAccessor.getCpKey(mActivity), DataAccessor.getCpSecret(mActivity), false, false);

		} else if (1 == pdMgr.getDeviceAuthType(mActivity)) {
			
			// For type 1 no token is fetched; a changed alias ID alone triggers the error dialog.
			if (pdMgr.isAliasIdChanged(mActivity)) {
				showErrorDialogForChangeAuoneId();
			} else {
				nextStep();
			}
			
		} else {
			// Any other auth type continues without checks.
			nextStep();
		}
		
	}
	
	/****************************************
	 * その他
	 ****************************************/
	
	// 表示中の画面のボタンの有効/無効を切り替える
	private void setNextButtonEnable(boolean isEnable) {
		// Switches the visible screen's buttons together and ties the back-key block to them;
		// mMode must be numeric here.
		int iMode = Integer.valueOf(mMode);
		Button enableButton = null;
		Button disableButton = null;
		switch (iMode) {
		// Mode 6 toggles next and cancel; 7/17 only login; 8/18 and 9 toggle next and back; modes
		// 10 and 11 have no buttons here.
		case 6:
			// 支払い方法選択画面
			enableButton = (Button)mActivity.findViewById(R.id.select_payment_button_next);
			disableButton = (Button)mActivity.findViewById(R.id.select_payment_button_cancel);
			break;
			
		case 7:
		case 17:
			// AuID/パスワード入力画面
			enableButton = (Button)mActivity.findViewById(R.id.authorize_button_login);
			break;
			
		case 8:
		case 18:
			// au IDユーザー情報入力画面
			enableButton = (Button)mActivity.findViewById(R.id.regist_user_info_button_next);
			disableButton = (Button)mActivity.findViewById(R.id.regist_user_info_button_back);
			break;
			
		case 9:
			// クレジットカード入力画面
			enableButton = (Button)mActivity.findViewById(R.id.credit_info_purchase);
			disableButton = (Button)mActivity.findViewById(R.id.credit_info_back);
			break;
		}

		if (enableButton != null) {
			enableButton.setEnabled(isEnable);
			// The back key is blocked only while a screen button has been disabled; modes without
			// buttons leave mPreventionBackKey unchanged.
			mPreventionBackKey = !isEnable;
		}
		if (disableButton != null) {
			disableButton.setEnabled(isEnable);
		}
	}

	// Logic実行処理
	private void nextStep() {
		// Mode "10" is first mapped back to the previous mode so the right screen's data is sent.
		replaceModeIf10();
		
		// Buttons stay disabled until a logic callback or an early return in executeLogic enables
		// them.
		setNextButtonEnable(false);
		
		int iMode = Integer.valueOf(mMode);
		
		switch (iMode) {
		case 6:
			// 支払い方法選択画面
			nextStepAtSelectPayment();
			break;
			
		case 7:
		case 17:
			// AuID/パスワード入力画面
			nextStepAtAuthorize();
			break;

		case 8:
		case 18:
			// au IDユーザー情報入力画面
			nextStepAtRegistUserInfo();
			break;

		case 9:
			// クレジットカード入力画面
			nextStepAtCreditUserInfo();
			break;

		// Modes with no matching screen send nothing, and the buttons disabled above stay
		// disabled.
		default:
			break;
			
		}
	}
	
	
	// '次へ'ボタン押下処理
	private void nextStepAtSelectPayment() {
		// 選択された支払い方法
		RadioButton radioCredit = (RadioButton)mActivity.findViewById(R.id.radio_credit);
		// A checked credit radio sends payment "02", otherwise "03".
		String payment = radioCredit.isChecked() ? "02" : "03";
		mParam.setPayment(payment);
		// The request is sent as mode "6" whatever mMode holds.
		mParam.setMode("6");
		executeLogic();

	}

	// 'au IDユーザー情報入力に進む'ボタン押下処理
	private void nextStepAtAuthorize() {
		// au ID
		TextView auoneId = (TextView)mActivity.findViewById(R.id.authorize_auone_id);
		// The ID comes from the text set in initForAuthorize, together with the typed password.
		String aliasAuoneId = auoneId.getText().toString();
		EditText auonePw = (EditText)mActivity.findViewById(R.id.authorize_edit_auone_pw);
		String pw = auonePw.getText().toString();
		
		mParam.setAliasAuOneId(aliasAuoneId);
		mParam.setAuOnePw(pw);
		
		executeLogic();
	}

	// 'クレジットカード情報入力へ進む'ボタン押下された場合
	private void nextStepAtRegistUserInfo() {
		// ニックネーム
		EditText nickText = (EditText)mActivity.findViewById(R.id.regist_user_info_edit_nickname);
		
		// 性別
		RadioButton sexMale = (RadioButton)mActivity.findViewById(R.id.regist_user_info_sex_male);
		
		// ユーザー誕生日
		EditText birthEdit = (EditText)mActivity.findViewById(R.id.regist_user_info_edit_birth);
		
		// 姓
		EditText nameFamilyEdit = (EditText)mActivity.findViewById(R.id.regist_user_info_edit_name_family);
		
		// 名
		EditText nameFirstEdit = (EditText)mActivity.findViewById(R.id.regist_user_info_edit_name_first);
		
		// 姓カナ
		EditText nameKanaFamilyEdit = (EditText)mActivity.findViewById(R.id.regist_user_info_edit_name_kana_family);
		
		// 名カナ
		EditText nameKanaFirstEdit = (EditText)mActivity.findViewById(R.id.regist_user_info_edit_name_kana_first);
		
		// メインユーザーの郵便番号
		EditText postNumberEdit = (EditText)mActivity.findViewById(R.id.regist_user_info_edit_post_number);
		
		// メインユーザーの住所
		EditText addressEdit = (EditText)mActivity.findViewById(R.id.regist_user_info_edit_address);
		
		// メインユーザーの電話番号
		EditText telNumberEdit = (EditText)mActivity.findViewById(R.id.regist_user_info_edit_tel_number);
		
		// 秘密の質問の回答
		EditText answerEdit = (EditText)mActivity.findViewById(R.id.regist_user_info_edit_answer);
		
		// メールアドレス
		EditText emailEdit = (EditText)mActivity.findViewById(R.id.regist_user_info_edit_email);
		
		// メールアドレス(再入力)
		EditText emailReenterEdit = (EditText)mActivity.findViewById(R.id.regist_user_info_edit_email_retry);
		
		// 秘密の質問のテキストビュー
		TextView questionRegistered = (TextView)mActivity.findViewById(R.id.regist_user_info_secret_question_registered);
		
		// 秘密の質問のプルダウン
		Spinner secretQuestion = (Spinner)mActivity.findViewById(R.id.regist_user_info_spinner_secret_question);
		
		String nickName = nickText.getText().toString();
		// Only the male radio is read: when it is unchecked "2" is sent.
		String sex = sexMale.isChecked() ? SEX_MALE : SEX_FEMALE;
		String birthday = birthEdit.getText().toString();
		String mp_family_name = nameFamilyEdit.getText().toString();
		String mp_first_name = nameFirstEdit.getText().toString();
		String mp_family_name_kana = nameKanaFamilyEdit.getText().toString();
		String mp_first_name_kana = nameKanaFirstEdit.getText().toString();
		String mp_zip = postNumberEdit.getText().toString();
		String mp_addr = addressEdit.getText().toString();
		String mp_tel = telNumberEdit.getText().toString();
		String sec_answer = answerEdit.getText().toString();
		String email = emailEdit.getText().toString();
		String emailRe = emailReenterEdit.getText().toString();
		// With a registered question the shown text is sent; otherwise the spinner's selected
		// item, which is null when the spinner has no items.
		String secuQuestion = QUESTION_REGISTERERD.equals(mQuestionRegistKbn) ? questionRegistered.getText().toString() : (String)secretQuestion.getSelectedItem();

		// ここから各メンバー変数を代入
		mParam.setNickName(nickName);
		mParam.setSex(sex);
		mParam.setBirthday(birthday);
		mParam.setFamilyName(mp_family_name);
		mParam.setFirstName(mp_first_name);
		mParam.setFamilyNameKana(mp_family_name_kana);
		mParam.setFirstNameKana(mp_first_name_kana);
		mParam.setMpZip(mp_zip);
		mParam.setMpAddr(mp_addr);
		mParam.setMpTel(mp_tel);
		
		mParam.setSecQuestion(secuQuestion);
		mParam.setSeqAnswer(sec_answer);
		
		mParam.setConadrEmailAddr(email);
		mParam.setConadrEmailAddrRe(emailRe);
		
		// All registration values are put on mParam before one request.
		executeLogic();
	}
	
	private void nextStepAtCreditUserInfo() {
		// Empty defaults are overwritten in both branches before being put on mParam.
		String cardNo = "";
		String year = "";
		String month = "";
		
		// Only "02" reads the input fields; any other registration flag reads the stored-card text
		// views.
		if (CARD_NOT_REGISTERERD.equals(mCardRegistKbn)) {
			// カード番号
			EditText cardNumber = (EditText)mActivity.findViewById(R.id.credit_info_edit_card_number);
			
			// 年
			EditText yearEdit = (EditText)mActivity.findViewById(R.id.credit_info_edit_year);
			
			// 月
			Spinner monthSpinner = (Spinner)mActivity.findViewById(R.id.credit_info_month_of_limit_date);
			cardNo = cardNumber.getText().toString();
			year = yearEdit.getText().toString();
			// The spinner item is the selected entry of the year_of_limit_date array.
			month = (String)monthSpinner.getSelectedItem();
		} else {
			// カード番号
			TextView cardNumberText = (TextView)mActivity.findViewById(R.id.credit_info_card_no);
			cardNo = cardNumberText.getText().toString();
			
			// 有効期限
			TextView limitDateText = (TextView)mActivity.findViewById(R.id.credit_info_limit_date);
			String limitDate = limitDateText.getText().toString();
			// Splits the stored limit text by position: "08/27" gives month "08" and year "27",
			// skipping the character at index 2; the text needs at least three characters.
			month = limitDate.substring(0, 2);
			year = limitDate.substring(3);
		}
		mParam.setCardCardNo(cardNo);
		mParam.setEffTimLimitYear(year);
		mParam.setEffTimLimitMonth(month);
		
		// セキュリティコード
		EditText securityCodeText = (EditText)mActivity.findViewById(R.id.credit_info_edit_card_security_code);
		String securityCode = securityCodeText.getText().toString();
		mParam.setSecurityCode(securityCode);
		
		// The registration flag goes with the card data so the request says which source was used.
		mParam.setCardRegistKbn(mCardRegistKbn);
		
		executeLogic();
	}
	
	// AuID/パスワード入力画面の入力チェック
	private boolean validationForAuthorize() {
		boolean isValid = true;
		// Only the password is checked on this screen.
		isValid &= checkAuOnePw();
		return isValid;
	}
	
	// au パスワードのチェック処理
	private boolean checkAuOnePw() {
		// au パスワード
		EditText editAuonePw = (EditText)mActivity.findViewById(R.id.authorize_edit_auone_pw);
		
		String pw = editAuonePw.getText().toString();
		// On failure the error resource is set on the field itself, so the message shows next to
		// the input.
		boolean isValid = KValidationUtil.checkAuOnePw(pw);
		if (!isValid) {
			String errMsg = mActivity.getString(R.string.dig_error_pw_invalid);
			editAuonePw.setError(errMsg);
		}
		return isValid;
	}
	
	// au IDユーザー情報入力画面の入力チェック
	private boolean validationForRegistUserInfo() {
		boolean isValid = true;
		// Non-short-circuit &= runs every check even after one fails, so all invalid fields get an
		// error at once.
		isValid &= checkNickname();
		isValid &= checkBirthday();
		isValid &= checkFamilyName();
		isValid &= checkFirstName();
		isValid &= checkFamilyNameKana();
		isValid &= checkFirstNameKana();
		isValid &= checkPostNumber();
		isValid &= checkAddress();
		isValid &= checkTelNumber();
		isValid &= checkAnswer();
		isValid &= checkEmail();
		isValid &= checkEmailRetry();
		
		return isValid;
	}
	
	// ニックネームのチェック処理
	private boolean checkNickname() {
		// ニックネーム
		EditText nickName = (EditText)mActivity.findViewById(R.id.regist_user_info_edit_nickname);
		String nickNameTxt = nickName.getText().toString();
		// Each check below follows the same pattern: read the field, validate with
		// KValidationUtil, and on failure set that field's error text.
		boolean isValid = KValidationUtil.checkNickname(nickNameTxt);
		if (!isValid) {
			String errMsg = mActivity.getString(R.string.validation_user_info_nickname);
			nickName.setError(errMsg);
		}
		return isValid;
	}
	
	// ユーザ誕生日のチェック処理
	private boolean checkBirthday() {
		// ユーザ誕生日
		EditText birthEdit = (EditText)mActivity.findViewById(R.id.regist_user_info_edit_birth);
		String birth = birthEdit.getText().toString();
		boolean isValid = KValidationUtil.checkBirthday(birth);
		if (!isValid) {
			String errMsg = mActivity.getString(R.string.validation_user_info_birthday);
			birthEdit.setError(errMsg);
		}
		return isValid;
	}
	
	// 姓のチェック処理
	private boolean checkFamilyName() {
		// 姓
		EditText nameFamilyEdit = (EditText)mActivity.findViewById(R.id.regist_user_info_edit_name_family);
		String nameFamily = nameFamilyEdit.getText().toString();
		boolean isValid = KValidationUtil.checkName(nameFamily);
		if (!isValid) {
			String errMsg = mActivity.getString(R.string.validation_user_info_name);
			nameFamilyEdit.setError(errMsg);
		}
		return isValid;
	}
	
	// 名のチェック処理
	private boolean checkFirstName() {
		// 名
		EditText nameFirstEdit = (EditText)mActivity.findViewById(R.id.regist_user_info_edit_name_first);
		String nameFirst = nameFirstEdit.getText().toString();
		boolean isValid = KValidationUtil.checkName(nameFirst);
		if (!isValid) {
			String errMsg = mActivity.getString(R.string.validation_user_info_name);
			nameFirstEdit.setError(errMsg);
		}
		return isValid;
	}
	
	// 姓カナのチェック処理
	private boolean checkFamilyNameKana() {
		// 姓カナ
		EditText nameFamilyKanaEdit = (EditText)mActivity.findViewById(R.id.regist_user_info_edit_name_kana_family);
		String nameFamilyKana = nameFamilyKanaEdit.getText().toString();
		// Kana fields use the same name check as plain name fields, only with the half-width name
		// error message.
		boolean isValid = KValidationUtil.checkName(nameFamilyKana);
		if (!isValid) {
			String errMsg = mActivity.getString(R.string.validation_user_info_half_name);
			nameFamilyKanaEdit.setError(errMsg);
		}
		return isValid;
	}
	
	// 名カナのチェック処理
	private boolean checkFirstNameKana() {
		// 名カナ
		EditText nameFirstKanaEdit = (EditText)mActivity.findViewById(R.id.regist_user_info_edit_name_kana_first);
		String nameFirstKana = nameFirstKanaEdit.getText().toString();
		boolean isValid = KValidationUtil.checkName(nameFirstKana);
		if (!isValid) {
			String errMsg = mActivity.getString(R.string.validation_user_info_half_name);
			nameFirstKanaEdit.setError(errMsg);
		}
		return isValid;
	}
	
	// メインユーザーの郵便番号のチェック処理
	private boolean checkPostNumber() {
		// 郵便番号
		EditText postNumberEdit = (EditText)mActivity.findViewById(R.id.regist_user_info_edit_post_number);
		String postNumber = postNumberEdit.getText().toString();
		boolean isValid = KValidationUtil.checkPostNumber(postNumber);
		if (!isValid) {
			String errMsg = mActivity.getString(R.string.validation_user_info_zip);
			postNumberEdit.setError(errMsg);
		}
		return isValid;
	}
	
	// メインユーザーの住所のチェック処理
	private boolean checkAddress() {
		// 住所
		EditText addrEdit = (EditText)mActivity.findViewById(R.id.regist_user_info_edit_address);
		String addr = addrEdit.getText().toString();
		boolean isValid = KValidationUtil.checkAddress(addr);
		if (!isValid) {
			String errMsg = mActivity.getString(R.string.validation_user_info_address);
			addrEdit.setError(errMsg);
		}
		return isValid;
	}
	
	// メインユーザーの電話番号のチェック処理
	private boolean checkTelNumber() {
		// 電話番号
		EditText telNumberEdit = (EditText)mActivity.findViewById(R.id.regist_user_info_edit_tel_number);
		String telNumber = telNumberEdit.getText().toString();
		boolean isValid = KValidationUtil.checkTelNumber(telNumber);
		if (!isValid) {
			String errMsg = mActivity.getString(R.string.validation_user_info_tel_no);
			telNumberEdit.setError(errMsg);
		}
		return isValid;
	}
	
	// 秘密の質問の回答のチェック処理
	private boolean checkAnswer() {
		// A registered question needs no answer, matching the hidden answer field.
		if (QUESTION_REGISTERERD.equals(mQuestionRegistKbn)) {
			return true;
		}
		// 秘密の質問の回答
		EditText answerEdit = (EditText)mActivity.findViewById(R.id.regist_user_info_edit_answer);
		String answer = answerEdit.getText().toString();
		boolean isValid = KValidationUtil.checkoAnswerOfSecretQuestion(answer);
		if (!isValid) {
			String errMsg = mActivity.getString(R.string.validation_user_info_secret_answer);
			answerEdit.setError(errMsg);
		}
		return isValid;
	}
	
	// 連絡用メールアドレスのチェック処理
	private boolean checkEmail() {
		// メールアドレス
		EditText emailEdit = (EditText)mActivity.findViewById(R.id.regist_user_info_edit_email);
		String email = emailEdit.getText().toString();
		boolean isValid = KValidationUtil.checkEmail(email);
		if (!isValid) {
			String errMsg = mActivity.getString(R.string.validation_user_info_email);
			emailEdit.setError(errMsg);
		}
		return isValid;
	}
	
	// 連絡用メールアドレス(再入力)のチェック処理
	private boolean checkEmailRetry() {
		// メールアドレス(再入力)
		EditText emailReenterEdit = (EditText)mActivity.findViewById(R.id.regist_user_info_edit_email_retry);
		String email = emailReenterEdit.getText().toString();
		// The re-entered address is checked for format and for equality with the first address.
		boolean isValid = KValidationUtil.checkEmail(email);
		// メールアドレスが整合しているかもチェック
		// メールアドレス
		EditText emailEdit = (EditText)mActivity.findViewById(R.id.regist_user_info_edit_email);
		String emailTxt = emailEdit.getText().toString();
		boolean isValidBoth = email.equals(emailTxt);
		if (!isValid || !isValidBoth) {
			StringBuilder errMsg = new StringBuilder();
			
			if (!isValid) {
				errMsg.append(mActivity.getString(R.string.validation_user_info_email));
			}
			
			if (!isValidBoth) {
				// Both messages are joined by a newline when both checks fail; e.g. a bad format
				// with a mismatch gives two lines.
				if (!isValid) {
					errMsg.append("\n");
				}
				errMsg.append(mActivity.getString(R.string.validation_user_info_email_not_same));
			}
			
			emailReenterEdit.setError(errMsg.toString());
		}
		return isValid && isValidBoth;
	}
	
	// クレジットカード情報入力画面の入力チェック
	private boolean validationForCreditInfo() {
		boolean isValid = true;
		
		// Only the unregistered-card path checks number and year; the security code is checked for
		// both.
		if (CARD_NOT_REGISTERERD.equals(mCardRegistKbn)) {
			isValid &= checkCardNo();
			isValid &= checkYear();
		}
		isValid &= checkSecurityCode();
		
		return isValid;
	}
	
	// クレジットカード番号のチェック
	private boolean checkCardNo() {
		// カード番号
		EditText cardNumEdit = (EditText)mActivity.findViewById(R.id.credit_info_edit_card_number);
		String cardNum = cardNumEdit.getText().toString();
		boolean isValid = KValidationUtil.checkCreditCardNumber(cardNum);
		if (!isValid) {
			String errMsg = mActivity.getString(R.string.validation_credit_card_no);
			cardNumEdit.setError(errMsg);
		}
		return isValid;
	}
	
	// クレジットカードの有効期限のチェック
	private boolean checkYear() {
		// カード有効期限
		EditText yearEdit = (EditText)mActivity.findViewById(R.id.credit_info_edit_year);
		String year = yearEdit.getText().toString();
		boolean isValid = KValidationUtil.checkYearOfEffectivePeriod(year);
		if (!isValid) {
			String errMsg = mActivity.getString(R.string.validation_credit_year);
			yearEdit.setError(errMsg);
		}
		return isValid;
	}
	
	// クレジットカードのセキュリティコードのチェック
	private boolean checkSecurityCode() {
		// カードセキュリティコード
		EditText securityCodeEdit = (EditText)mActivity.findViewById(R.id.credit_info_edit_card_security_code);
		String securityCode = securityCodeEdit.getText().toString();
		boolean isValid = KValidationUtil.checkSecurityCode(securityCode);
		if (!isValid) {
			String errMsg = mActivity.getString(R.string.validation_credit_security_code);
			securityCodeEdit.setError(errMsg);
		}
		return isValid;
	}

	// ウォレット画面の切り替え
	public void setWalletView(LogicParameter param) {
		// Shows exactly one layout for the current mode and runs its init; every other layout is
		// set to GONE, and modes without a case hide all five.
		int iMode = Integer.valueOf(mMode);
		
		// Everything starts hidden, so only the chosen case makes one layout visible.
		int sel = View.GONE;
		int authorize = View.GONE;
		int registUserInfo = View.GONE;
		int creditInfo = View.GONE;
		int webmoney = View.GONE;
		
		switch (iMode) {
		case 6:
			// 支払い方法選択画面
			sel = View.VISIBLE;
			initForSelectPayment();
			break;
			
		case 7:
		case 17:
			// AuID/パスワード入力画面
			authorize = View.VISIBLE;
			initForAuthorize(param);
			break;

		case 8:
		case 18:
			// au IDユーザー情報入力画面
			registUserInfo = View.VISIBLE;
			initForRegistUserInfo(param);
			break;

		case 9:
			// クレジットカード入力画面
			creditInfo = View.VISIBLE;
			initForCreditInfo(param);
			break;

		case 11:
			// WebMoney画面
			webmoney = View.VISIBLE;
			initForWebmoney(param);
			break;
		default:
			break;
			
		}
		
		ScrollView selLayout = (ScrollView)mActivity.findViewById(R.id.wallet_select_payment_layout);
		ScrollView authoLayout = (ScrollView)mActivity.findViewById(R.id.wallet_authorize_layout);
		ScrollView registLayout = (ScrollView)mActivity.findViewById(R.id.wallet_regist_user_info_layout);
		ScrollView creditLayout = (ScrollView)mActivity.findViewById(R.id.wallet_credita_info_layout);
		LinearLayout walletLayout = (LinearLayout)mActivity.findViewById(R.id.wallet_webmoney_layout);
		
		// All five layouts are updated on each call, so the previously visible screen is hidden.
		selLayout.setVisibility(sel);
		authoLayout.setVisibility(authorize);
		registLayout.setVisibility(registUserInfo);
		creditLayout.setVisibility(creditInfo);
		walletLayout.setVisibility(webmoney);
	}
	
	private void executeLogic() {

		// Payment types first require a stored ID and market auth; otherwise the host gets result
		// code 533 and no request is sent.
		switch (mExecType) {
		case BUY_ITEM:
		case MONTHLY_BILLING:
		case CANCEL_MONTHLY_BILLING:

			ProtectedDataManager protecDataMgr = ProtectedDataManager.getInstance();
			try {
				protecDataMgr.loadProtectedData(mActivity);
			} catch (CriticalException e) {
				// A load failure is ignored, and the null ID check below then decides.
				;
			}

			if (protecDataMgr.getAuOneId() == null || !mMarketAuthManager.hasMarketAuth()) {
				LogicParameter param = new LogicParameter();
				param.setResultCode(533);
				mCallback.onWalletError(null, param);
				// Buttons disabled by nextStep are enabled again because no logic callback will
				// come.
				setNextButtonEnable(true);
				return;
			}
			break;
		default:
			break;
		}

		
		// The shared dialog manager gets this activity if it has none, so the communicating dialog
		// can show.
		DialogManager dlgManager = DialogManager.getInstance();
		if(!dlgManager.hasActivity()) {
			dlgManager.setActivity(mActivity);
		}
		dlgManager.isSuspenedNow = false;
		dlgManager.showDialog(DialogType.TELEGRAM_COMMUNICATING, null, null);

		switch (mExecType) {
		case MONTHLY_BILLING:
			mLogicManager.interruptStart(LogicType.CONTRACT_MONTHLY_BILLING, logicCallback, mParam);
			break;
		case CANCEL_MONTHLY_BILLING:

			// 仕組みから渡されたトランザクションID、パッケージ名、pacidをセット
			if (!TextUtils.isEmpty(mTransactionId)) {
				// Cancellation sends the transaction ID when present, and then the pac ID or, if
				// that is empty, the package name.
				mParam.setTransactionId(mTransactionId);
			}

			if (TextUtils.isEmpty(mPacId)) {
				mParam.setPackageName(mPackageName);
			} else {
				mParam.setPacId(mPacId);
			}

			mLogicManager.interruptStart(LogicType.CANCEL_CONT_MONTHLY_BILLING, logicCallback, mParam);
			break;
		case BUY_ITEM:
			mLogicManager.interruptStart(LogicType.BUY_ITEM, logicCallback, mParam);
			break;
		case DOWNLOAD:
			// Downloads go through postAppDownload, which fills more fields first.
			postAppDownload();
			break;
		default:
			break;
		}
		
	}
	
	/**
	 * アプリダウンロード要求(postAppDownload)
	 */
	private void postAppDownload () {
		// The current mode is sent too, so a download after the ID screens carries that screen's
		// mode.
		mParam.setApplicationId(mApplicationId);

		mParam.setMode(mMode);

		// トランザクションIDがセットされていれば、セットする
		if (!TextUtils.isEmpty(mTransactionId)) {
			mParam.setTransactionId(mTransactionId);
		}

		// A missing referer takes the outside referer resource, and the field keeps that value for
		// later calls.
		if (mRefererId == null) {
			mRefererId = mActivity.getString(R.string.referer_id_from_outside);
		}

		// 設定アドバタイズキーセット
		if (!TextUtils.isEmpty(mProvideTarget)) {
			mParam.setProvideTarget(mProvideTarget);
		}

		// リファラ設定
		mParam.setReferer(mRefererId);
		// Download requests are sent with silent mode set.
		mParam.isSilentMode = true;

		mLogicManager.interruptStart(LogicType.POST_APP_DOWNLOAD, logicCallback, mParam);
	}
	
	/**
	 * Shows a one-button error dialog; closing it ends the flow with no result code.
	 */
	private void showAuthErrorDialog() {
		DialogYesOnlyMessage.DialogParameterForYesOnlyMessage param = new DialogYesOnlyMessage.DialogParameterForYesOnlyMessage();
		param.setTitle(mActivity.getString(R.string.dlg_wallet_error_title));
		param.setMessage(mActivity.getString(R.string.dlg_wallet_error_message));
		param.setYesButton(mActivity.getString(R.string.dig_btn_ok));
		
		DialogManager dlgManager = DialogManager.getInstance();
		if(!dlgManager.hasActivity()) {
			dlgManager.setActivity(mActivity);
		}
		dlgManager.showDialog(DialogType.YES_ONLY_MESSAGE, new DialogCallback() {
			@Override
			public void dialogEvent(DialogCallback.DIALOG_URGE status, DialogParameter result) {
				mCallback.onWalletError(null, null);
			}
		}, param);
	}

	/**
	 * Maps the mode to its screen's error text view; selection, web payment and "10" have none,
	 * and the callers then use dialogs instead.
	 */
	private TextView getErrorView() {
		if ("7".equals(mMode)
				|| "17".equals(mMode)) {
			return (TextView)mActivity.findViewById(R.id.authorize_error_msg);
		} else if ("8".equals(mMode)
				|| "18".equals(mMode)) {
			return (TextView)mActivity.findViewById(R.id.regist_user_info_error_msg);
		} else if ("9".equals(mMode)) {
			return (TextView)mActivity.findViewById(R.id.credit_info_error_msg);
		}
		return null;
	}
	
	/**
	 * Clears all three error views, not just the current one, so a message from a previous screen
	 * does not stay behind.
	 */
	private void removeErrorMessages() {
		TextView authorize_error_msg = (TextView)mActivity.findViewById(R.id.authorize_error_msg);
		TextView regist_user_info_error_msg = (TextView)mActivity.findViewById(R.id.regist_user_info_error_msg);
		TextView credit_info_error_msg = (TextView)mActivity.findViewById(R.id.credit_info_error_msg);
		
		removeErrorMessage(authorize_error_msg);
		removeErrorMessage(regist_user_info_error_msg);
		removeErrorMessage(credit_info_error_msg);
	}

	private void removeErrorMessage(TextView errMsgView) {
		if (errMsgView == null) {
			return;
		}
		errMsgView.setText("");
		errMsgView.setVisibility(View.GONE);
	}

	/**
	 * Shows the exception's message string inline; a missing exception or empty message hides the
	 * view.
	 */
	private void viewErrMsg(TextView errMsgView, TelegramException e) {
		if (errMsgView == null) {
			return;
		}

		if (e == null) {
			errMsgView.setVisibility(View.GONE);
			return;
		}

		String errMsg = e.messageStr;

		if (TextUtils.isEmpty(errMsg)) {
			errMsgView.setVisibility(View.GONE);
			return;
		}

		errMsgView.setText(errMsg);
		errMsgView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Keeps the current mode as previous before switching to the selection screen.
	 */
	private void backToSelectPaymentView() {
		mPreMode = mMode;
		mMode = "6";
		setWalletView(null);
	}
	
	private void showErrorDialogForChangeAuoneId() {
		// A new DialogManagerBase is made with the current activity instead of using the shared
		// DialogManager singleton.
		DialogManagerBase dlgManager = new DialogManagerBase();
		dlgManager.setActivity(mActivity);
		dlgManager.showDialog(DialogType.ERROR_FOR_CHANGE_AUONE_ID, dialogCallback, null);
	}

	public void onBackKey() {
		
		// An open link overlay takes the back key first, going back in its history or closing it.
		if (linkWebViewVisible()) {
			linkWebViewGoBack();
			return;
		}
		
		// While a request is running the back key does nothing.
		if (mPreventionBackKey) {
			return;
		}
		
		// Mode "10" is mapped back first so the switch below acts on the last real screen.
		replaceModeIf10();
		
		int iMode = Integer.valueOf(mMode);

		switch (iMode) {
		// On the selection screen back ends the flow with an error callback.
		case 6:
			// 支払い方法選択画面
			mCallback.onWalletError(null, null);
			break;
			
		// Modes 7, 17, 8, 18 and 9 fall through to the same step: return to the selection screen.
		case 7:
		case 17:
			// AuID/パスワード入力画面

		case 8:
		case 18:
			// au IDユーザー情報入力画面

		case 9:
			// クレジットカード入力画面
			mPreMode = mMode;
			mMode = "6";
			setWalletView(null);
			break;

		default:
			break;
		}
	}
	
	/**
	 * Loads protected data and returns false for a missing or empty stored ID; a load failure is
	 * thrown to the caller.
	 */
	private boolean checkAuOneId() throws CriticalException {
		ProtectedDataManager pdm = ProtectedDataManager.getInstance();
		pdm.loadProtectedData(mActivity);
		String auOneId = pdm.getAuOneId();
		
		if (TextUtils.isEmpty(auOneId)) {
			return false;
		}
		return true;
	}
	
	/**
	 * The six result codes that, with no error view on screen, get the wallet auth dialog instead
	 * of the generic error dialog.
	 */
	private boolean isWalletAuthError(int errCode) {
		if (501 == errCode
				|| 536 == errCode
				|| 567 == errCode
				|| 589 == errCode
				|| 533 == errCode
				|| 534 == errCode
				) {
			return true;
		}
		return false;
	}
	
	/**
	 * Only "10" is replaced; the previous mode is assumed to be a real screen.
	 */
	private void replaceModeIf10() {
		if ("10".equals(mMode)) {
			mMode = mPreMode;
		}
	}

	/**
	 * Link span that opens its URL in an outside app when it is a login support URL, and otherwise
	 * in an in-app WebView overlay in place of the current screen.
	 */
	class LinkClickableSpan extends ClickableSpan {

		String url = null;

		public LinkClickableSpan(String url) {
			this.url = url;
		}

		@Override
		public void onClick(View widget) {
			
			// Taps are ignored while an overlay is already open, so overlays do not stack.
			if (linkWebViewVisible()) {
				return;
			}
			
			// マーケットURLは独自処理でstartActivityする
			if (KWebUtil.isLoginSupportUrl(url, mActivity)) {
				// A login support URL goes to another app without history; if no app handles it,
				// the overlay below is used instead.
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_NO_HISTORY);
				try {
					mActivity.startActivity(intent);
					return;
				} catch (ActivityNotFoundException  e) {
					e.printStackTrace();
				}
			}
			
			// The visible screen is recorded before hiding it so the back key can restore the same
			// layout.
			mScreenType = getScreenType();
			switchLinkWebView(true);
			// A new WebView is made for each link and added to the wallet_link container.
			mLinkWebView = new WebView(mActivity);
			mLinkWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			WebSettings webSettings = mLinkWebView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			mLinkWebView.setWebViewClient(webViewClient);			
			mLinkWebView.loadUrl(url);
			mLinkWebView.requestFocus(View.FOCUS_DOWN);
			LinearLayout linear = (LinearLayout)mActivity.findViewById(R.id.wallet_link);
			// The overlay container was made visible by switchLinkWebView before the view is
			// added.
			linear.addView(mLinkWebView);
		}
		
		/**
		 * Keeps navigation inside the overlay: unsupported schemes try an outside app first, and
		 * everything else loads in this view.
		 */
		private WebViewClient webViewClient = new WebViewClient() {
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return shouldOverrideUrlLoadingProcessing(view, url);
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				String url = request.getUrl().toString();
				return shouldOverrideUrlLoadingProcessing(view, url);
			}

			private boolean shouldOverrideUrlLoadingProcessing(WebView view, String url) {
				// スキームが未対応の場合は、外部ブラウザ起動
				if (!KWebUtil.isSupportedScheme(url)) {
					// If no app handles the scheme, the code falls through and the overlay tries
					// to load the URL itself.
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					
					try {
						mActivity.startActivity(intent);
						return true;
					} catch (ActivityNotFoundException  e) {
						e.printStackTrace();
					}
				}
				// Loading by hand and returning true keeps every supported URL in the overlay.
				view.loadUrl(url);
				return true;
			}
		};
		
	}
	
	/**
	 * The overlay is considered open exactly when the wallet_link container is visible.
	 */
	private boolean linkWebViewVisible() {
		LinearLayout link = (LinearLayout)mActivity.findViewById(R.id.wallet_link);
		return (link.getVisibility() == View.VISIBLE);
	}
	
	private void linkWebViewGoBack() {
		
		LinearLayout linear = (LinearLayout)mActivity.findViewById(R.id.wallet_link);
		if (View.GONE == linear.getVisibility()) {
			return;
		}
		
		// The overlay's own history is used first; with none left the view is removed and the
		// hidden screen is shown again.
		if (mLinkWebView.canGoBack()) {
			mLinkWebView.goBack();
		} else {
			
			// mLinkWebView becomes null, so the null check in the link click path allows a new
			// overlay next time.
			linear.removeView(mLinkWebView);
			mLinkWebView = null;
			
			switchLinkWebView(false);
		}
	}
	
	/**
	 * Checks layouts in a fixed order and returns the first visible one; null when none is
	 * visible.
	 */
	private SCREEN_TYPE getScreenType() {
		
		ScrollView selectPayment = (ScrollView)mActivity.findViewById(R.id.wallet_select_payment_layout);
		ScrollView authorize = (ScrollView)mActivity.findViewById(R.id.wallet_authorize_layout);
		ScrollView registUserInfo = (ScrollView)mActivity.findViewById(R.id.wallet_regist_user_info_layout);
		ScrollView credeitInfo = (ScrollView)mActivity.findViewById(R.id.wallet_credita_info_layout);
		LinearLayout walletLayout = (LinearLayout)mActivity.findViewById(R.id.wallet_webmoney_layout);
		
		if (selectPayment.getVisibility() == View.VISIBLE) {
			return SCREEN_TYPE.SELECT_PAYMENT;
		}
		if (authorize.getVisibility() == View.VISIBLE) {
			return SCREEN_TYPE.AUTHORIZE;
		}
		if (registUserInfo.getVisibility() == View.VISIBLE) {
			return SCREEN_TYPE.REGIST_USER_INFO;
		}
		if (credeitInfo.getVisibility() == View.VISIBLE) {
			return SCREEN_TYPE.CREDIT_INFO;
		}
		if (walletLayout.getVisibility() == View.VISIBLE) {
			return SCREEN_TYPE.WEBMONEY;
		}

		return null;
	}
	
	private void switchLinkWebView(boolean link) {
	
		View currentView = null;
		// A null mScreenType would throw in this switch; default returns without changing
		// visibility.
		switch (mScreenType) {
		case SELECT_PAYMENT:
			currentView = mActivity.findViewById(R.id.wallet_select_payment_layout);
			break;
		case AUTHORIZE:
			currentView = mActivity.findViewById(R.id.wallet_authorize_layout);
			break;
		case REGIST_USER_INFO:
			currentView = mActivity.findViewById(R.id.wallet_regist_user_info_layout);
			break;
		case CREDIT_INFO:
			currentView = mActivity.findViewById(R.id.wallet_credita_info_layout);
			break;
		case WEBMONEY:
			currentView = mActivity.findViewById(R.id.wallet_webmoney_layout);
			break;
		default:
			return;
		}

		if (currentView == null) {
			return;
		}

		LinearLayout linear = (LinearLayout)mActivity.findViewById(R.id.wallet_link);
		// Showing the overlay hides the recorded screen, and hiding it shows that screen again, so
		// the two are visible in turn.
		if (link) {
			linear.setVisibility(View.VISIBLE);
			currentView.setVisibility(View.GONE);
		} else {
			linear.setVisibility(View.GONE);
			currentView.setVisibility(View.VISIBLE);
		}
	}
	
	private void clearScreenInfo() {
		// Starts from the root wallet layout; a non-group root is left untouched.
		View view = mActivity.findViewById(R.id.wallet_layout);
		if (view instanceof ViewGroup) {
			clearScreenInfo((ViewGroup)view);
		}
	}

	private void clearScreenInfo(ViewGroup group) {
		int childCount = group.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = group.getChildAt(i);
			// EditTexts are emptied, spinners with items go to index 0, and each RadioGroup checks
			// its first RadioButton child before its children are walked too.
			if (child instanceof EditText) {
				((EditText)child).setText("");
			} else if (child instanceof Spinner) {
				Spinner spinner = (Spinner)child;
				if (spinner.getCount() > 0) {
					spinner.setSelection(0);
				}
			} else if (child instanceof RadioGroup) {
				RadioGroup grp = (RadioGroup)child;
				int grpCount = grp.getChildCount();
				for (int gi = 0; gi < grpCount; gi++) {
					View grpChild = grp.getChildAt(gi);
					if (grpChild instanceof RadioButton) {
						grp.check(grpChild.getId());
						break;
					}
				}
				// Nested groups inside a RadioGroup are also cleared, since RadioGroup is itself a
				// ViewGroup.
				clearScreenInfo(grp);
			} else if (child instanceof ViewGroup) {
				clearScreenInfo((ViewGroup)child);
			}
		}
	}
	
	/**
	 * DeisyLockエラーダイアログ表示
	 * @param callback	コールバック
	 */
	protected void showDeisyLockError(DialogCallback callback) {

		// Title and message come from resources; the caller's callback runs when the dialog
		// closes.
		DialogYesOnlyMessage.DialogParameterForYesOnlyMessage dialogParam = new DialogYesOnlyMessage.DialogParameterForYesOnlyMessage();
		dialogParam.setTitle(mActivity.getString(R.string.dlg_deisy_lock_title));
		dialogParam.setMessage(mActivity.getString(R.string.dlg_deisy_lock_message));

		DialogManager dlgManager = DialogManager.getInstance();
		dlgManager.showDialog(DialogType.YES_ONLY_MESSAGE, callback, dialogParam);
	}

	/**
	 * Sets the library flag both here and on the alias ID manager so both report errors without
	 * dialogs.
	 */
	public void setFromLibrary() {
		mFromLibrary = true;
		if (mIdMgr != null) {
			mIdMgr.setFromLibrary();
		}
	}

	/**
	 * After this call every sendIdError report reaches the host with no parameter.
	 */
	public void setIdErrorPutNoParam() {
		mIdErrorPutNoParam = true;
	}

	/**
	 * Reports an ID error to the host, with the code in a fresh LogicParameter unless
	 * mIdErrorPutNoParam is set; nothing is sent when no callback was given.
	 */
	private void sendIdError(int errCode) {
		if (null != mCallback) {
			if (mIdErrorPutNoParam) {
				mCallback.onWalletError(null, null);
			} else {
				LogicParameter param = new LogicParameter();
				param.setResultCode(errCode);
				mCallback.onWalletError(null, param);
			}
		}
	}
}
