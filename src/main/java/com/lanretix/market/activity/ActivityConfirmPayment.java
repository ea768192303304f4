/*
 * Runs a payment request that another component starts through one of three static intent
 * factories, without a visible screen of its own: monthly billing join or resign, item purchase,
 * item receipt update, or a sub-ID confirmation. onCreateSafety reads the request type and builds
 * one shared payment parameter (mLogicParam). It then either shows a confirmation dialog or calls
 * executeLogic at once. The logic callbacks react to the server's "mode" by showing a warning, an
 * agreement, the password view or the wallet screen. Each of these writes the user's answer into
 * mLogicParam and calls executeLogic again. Every path ends in the inherited sendResult, with a
 * zero, negative or server code.
 */
package com.lanretix.market.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lanretix.market.R;
import com.lanretix.market.alml.service.ItemReceipt;
import com.lanretix.market.device.ProtectedDataManager;
import com.lanretix.market.dialog.DialogAgreement;
import com.lanretix.market.dialog.DialogBuyItemConfirmMultiPay;
import com.lanretix.market.dialog.DialogCallback;
import com.lanretix.market.dialog.DialogParameter;
import com.lanretix.market.dialog.DialogType;
import com.lanretix.market.dialog.DialogWarningFlag;
import com.lanretix.market.dialog.DialogYesNoMessage;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.CriticalException;
import com.lanretix.market.exception.TelegramException;
import com.lanretix.market.logic.LogicCallback;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.logic.LogicPaymentBase;
import com.lanretix.market.logic.LogicType;
import com.lanretix.market.logic.telegram.TelegramBuyItem;
import com.lanretix.market.logic.telegram.TelegramContractMonthlyBilling;
import com.lanretix.market.ui.AliasAuoneIDManager;
import com.lanretix.market.ui.PasswordAuthView;
import com.lanretix.market.ui.PasswordAuthViewManager;
import com.lanretix.market.ui.WalletManager;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.KPackageManager;
import com.lanretix.market.util.LogicUtil;
import com.lanretix.market.xml.XPasswordInfo;

/**
 * The content view is an empty FrameLayout, so everything the user sees comes from dialogs, the
 * password view, or the wallet layout that is swapped in for mode 6.
 */
public class ActivityConfirmPayment extends ActivityResponseToServiceBase {
	
	private static final String TAG = "ActivityConfirmPayment";
	
	//サービスからのリクエスト毎のリクエストタイプ定数
	public enum REQUEST_TYPE{
		/**
		 * Each constant picks both the parameter class built in onCreateSafety and the LogicType
		 * that executeLogic starts. REQUEST_GET_SUB_ID builds no parameter and only shows a
		 * dialog.
		 */
		REQUEST_MONTH_BILLING_JOIN,
		REQUEST_MONTH_BILLING_RESIGN,
		REQUEST_ITEM_BUY,
		REQUEST_UPDATE_RECEIPT,
		REQUEST_GET_SUB_ID
	}
	
	/**
	 * Read once in onCreateSafety and consulted by every later callback. The intent must carry it,
	 * because switching on a null enum throws NullPointerException.
	 */
	protected REQUEST_TYPE mRequestType;
	protected String mPackageName;
	protected String mAppliName;
	protected String mAppliId = null;
	protected String mPrice = null;
	protected String mAmount = null;
	protected ItemReceipt mItem = null;
	/**
	 * Shared state for the whole flow. Each dialog or password step adds fields (agreement,
	 * warning flag, password, mode) to this same object before rerunning executeLogic, so later
	 * rounds carry earlier answers.
	 */
	LogicPaymentBase.LogicParameterForPayment mLogicParam = null;
	/**
	 * The intent default is false. confirmCallback clears it once the user has accepted.
	 */
	protected boolean mNeedConfirm = true;
	
	// Receiptリクエストで使用
	protected static final String KEY_ITEM = "KEY_ITEM";
	/**
	 * Read with a default of -1. Only the values 1 and 9 are copied into the item parameter.
	 */
	protected static final String KEY_VALIDITY_FLG = "KEY_VALIDITY_FLG";
	
	// Activityが使用するキー
	public static final String KEY_REQUEST_TYPE = "KEY_REQUEST_TYPE";	// REQUEST_TYPEが入ります。
	protected static final String KEY_APPLI_ID = "KEY_APPLI_ID";
	protected static final String KEY_APPLI_NAME = "KEY_APPLI_NAME";
	protected static final String KEY_PACKAGE_NAME = "KEY_PACKAGE_NAME";
	protected static final String KEY_PRICE = "KEY_PRICE";
	protected static final String KEY_AMOUNT = "KEY_AMOUNT";
	protected static final String KEY_NEED_CONFIRM = "KEY_NEED_CONFIRM";
	protected static final String KEY_COMMENT = "KEY_COMMENT";

	protected static final String KEY_PASSDAY_COMMENT = "KEY_PASSDAY_COMMENT";
	
	// 返信
	public static final String KEY_RESULT_CODE = "KEY_RESULT_CODE";
	
	public static final String KEY_POST_ID = "KEY_POST_ID";
	
	public static final String KEY_POST_MARKET_AUTH = "KEY_POST_MARKET_AUTH";
	
	public static final String KEY_POST_UPDATE_INTERVAL = "KEY_POST_UPDATE_INTERVAL";
	
	/**
	 * Sent together with the result XML and receipt hash when a purchase or update is done. The
	 * sub-ID dialog also sends it when the user does not continue.
	 */
	public static final int RESULT_SUCCESS = 0;
	
	protected String mComment = null;	// 支払い確認ダイアログに表示するコメント

	// 確認ダイアログに表示するpassdayコメント
	protected String mPassdayComment = null;
	
	/**
	 * Bound to the looper of the thread that builds the activity. It is used to defer
	 * showConfirmDialog until the current dialog or listener callback has returned.
	 */
	private final Handler mHandler = new Handler(Looper.myLooper());
	
	/**
	 * Written both into the agreement dialog parameter and into mLogicParam once the agreement is
	 * accepted.
	 */
	private static final String AGREE = "1";
	
	private static final String KEY_FIRST_ACCOUNT = "KEY_FIRST_ACCOUNT";
	
	// Wallet画面の管理
	private WalletManager mWalletManager = null;
	
	/**
	 * Both managers are created in onCreateSafety before any logic runs. The ID manager is handed
	 * to the password view, and its alias ID is removed on the done, wallet-finish, wallet-error
	 * and cancel paths of logicCallback.
	 */
	protected PasswordAuthViewManager mPwViewManager = null;
	protected AliasAuoneIDManager mIdMgr = null;
	
	@Override
	protected void onCreateSafety(Bundle savedInstanceState) throws AppException {
		// 空の画面を設定
		setBlankBackground();
		super.onCreateSafety(savedInstanceState);
		if (mLogicParam != null) {
			mLogicParam.clear();
		}
		mIdMgr = new AliasAuoneIDManager(logicManager);
		mPwViewManager = new PasswordAuthViewManager(this);
		
		Intent intent = getIntent();
		// Every create* factory puts this extra as an enum, so the cast matches intents built by
		// those factories.
		mRequestType = (REQUEST_TYPE) intent.getSerializableExtra(KEY_REQUEST_TYPE);
		mPackageName = intent.getStringExtra(KEY_PACKAGE_NAME);
		mAppliName = intent.getStringExtra(KEY_APPLI_NAME);
		mPrice = intent.getStringExtra(KEY_PRICE);
		mAmount = intent.getStringExtra(KEY_AMOUNT);
		// An intent without the flag runs the logic with no confirmation. The sub-ID intent omits
		// it, but that path returns before the flag is checked.
		mNeedConfirm = intent.getBooleanExtra(KEY_NEED_CONFIRM, false);
		
		// 確認ダイアログに表示するコメント
		mComment = intent.getStringExtra(KEY_COMMENT);

	    // 確認ダイアログに表示するpassdayコメント
	    mPassdayComment = intent.getStringExtra(KEY_PASSDAY_COMMENT);

		
		// request typeごとに必要な情報を取得して来る。
		switch(mRequestType){
			// Join and resign share one parameter class and also take the application ID, which
			// only createIntentForMonthly supplies.
			case REQUEST_MONTH_BILLING_RESIGN:
			case REQUEST_MONTH_BILLING_JOIN:
				//＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
				// 月額の場合
				//＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
				mAppliId = intent.getStringExtra(KEY_APPLI_ID);
				TelegramContractMonthlyBilling.LogicParameterForContractMonthlyBilling contractParam = new TelegramContractMonthlyBilling.LogicParameterForContractMonthlyBilling();
				contractParam.setApplicationId(mAppliId);
				contractParam.setPackageName(mPackageName);
				// The only difference between resign and join here is this mode value. The cancel
				// listeners write the same value back so that a retry keeps it.
				if (mRequestType == REQUEST_TYPE.REQUEST_MONTH_BILLING_RESIGN) {
					contractParam.setMode("5");
				}
				mLogicParam = contractParam;
				break;
			case REQUEST_ITEM_BUY:
			case REQUEST_UPDATE_RECEIPT:
				//＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
				// アイテムの場合
				//＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
				mItem = (ItemReceipt) intent.getSerializableExtra(KEY_ITEM);
				// Example: a caller passing 0, or no extra at all (-1), leaves the validity flag
				// unset on the parameter. Only 1 or 9 are forwarded as "1" or "9".
				Integer flg = intent.getIntExtra(KEY_VALIDITY_FLG, -1);
				TelegramBuyItem.LogicParameterForBuyItem itemPaam = new TelegramBuyItem.LogicParameterForBuyItem();
				itemPaam.setPackageName(mPackageName);
				// mItem must be present for both item request types, because its IDs, pay-info
				// number and summary are copied here without a null check.
				itemPaam.setItemId(mItem.getItemId());
				itemPaam.setCommodityId(mItem.getCommodityId());
				itemPaam.setPayInfoId(mItem.getPayInfoNo());
				
				itemPaam.setSummery(mItem.getSummary());
				if (flg == 1 || flg == 9) {
					itemPaam.setValidityFlg(flg.toString());
				}
				mLogicParam = itemPaam;
				if (mRequestType == REQUEST_TYPE.REQUEST_UPDATE_RECEIPT) {
					if (!"1".equals(mItem.getItemFlg())) {
						// アイテムフラグが"1"以外の更新は確認なしでロジックを実行する
						this.executeLogic();
						// Returning here also skips the mNeedConfirm check below, so these updates
						// run even if the caller asked for confirmation.
						return;
					}
				}
				break;
			// No logic parameter is built for this type. It returns before the confirm step, and
			// its result comes only from the dialog's answer.
			case REQUEST_GET_SUB_ID:
				// EZナンバー取得の確認ダイアログを表示
				showGetEzNumberWarning();
				return;
				
		}
		
		// 確認ダイアログを出す場合はＯＫが押されるまで待機して貰う。
		if (mNeedConfirm) {
			// The flow resumes in confirmCallback when the user answers the dialog.
			showConfirmDialog();
		} else {
			this.executeLogic();
		}
	}

	/**
	 * 画面回転時、マルチペイの購入確認ダイアログを表示中であれば再表示する
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Only the multi-pay purchase dialog is reopened after a configuration change. Other
		// dialogs are left as the dialog manager handles them.
		if(dialogManager!=null && dialogManager.getCurrentDialog() instanceof DialogBuyItemConfirmMultiPay){
			dialogManager.reOpen();
		}
	}
	

	
	/**
	 * Builds the dialog parameters for the current request type. Item purchases decide multi-pay
	 * with the same targetMultiPay test that executeLogic uses, so the dialog shown matches the
	 * logic that runs afterwards.
	 */
	private void showConfirmDialog() {
		// 確認ダイアログの準備
		DialogParameter param = new DialogParameter();
		param.put("appname", mAppliName);
		param.put("price", mPrice);
		param.put("amount", mAmount);
		
		DialogType dialogType = null;
		switch (mRequestType) {
			case REQUEST_MONTH_BILLING_JOIN:
				//＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
				// 月額の場合
				//＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
				param.put("join_or_resign", 1);
				// Join and resign share one dialog type and differ only by the join_or_resign
				// value, 1 or 9.
				dialogType = DialogType.MONTHLY_ACCOUNT;
				break;
			case REQUEST_MONTH_BILLING_RESIGN:
				//＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
				// 月額の場合
				//＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
				param.put("join_or_resign", 9);
				dialogType = DialogType.MONTHLY_ACCOUNT;
				break;
			case REQUEST_ITEM_BUY:
				//＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
				// アイテムの場合
				//＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
				param.put("expire_date", mItem.getValidityTermInt());
				param.put("itemname", mItem.getItemName());
				param.put("itemflag", mItem.getItemFlg());
				param.put("number", mItem.getValidityCountInt());
				param.put("type", 1);
				param.put("passday_comment", mPassdayComment);
				// A multi-pay device gets the multi-pay dialog and the extra comment. Other
				// devices get the plain purchase dialog without the comment.
				int mdaType = ProtectedDataManager.getInstance().getDeviceAuthType(getApplicationContext());
				if (targetMultiPay(mdaType, Build.MODEL)) {
					param.put("comment", mComment);
					dialogType = DialogType.BUY_ITEM_MULTIPAY;
				} else {
					dialogType = DialogType.BUY_ITEM;
				}
				break;
			case REQUEST_UPDATE_RECEIPT:
				//＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
				// アイテムの場合
				//＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
				param.put("expire_date", mItem.getExpireDateInt());
				param.put("itemname", mItem.getItemName());
				param.put("itemflag", mItem.getItemFlg());
				// Shows the remaining count. Example: validity count 10 with 3 used shows 7.
				param.put("number", mItem.getValidityCountInt() - mItem.getUsedCountInt());
				param.put("type", 9);
				dialogType = DialogType.BUY_ITEM;
				break;
		case REQUEST_GET_SUB_ID:
			// EZナンバー取得の確認ダイアログを表示
			showGetEzNumberWarning();

		}
		
		// The answer arrives in confirmCallback. That callback is also reused when the password
		// view or the attention dialog returns to this dialog.
		dialogManager.showDialog(dialogType, confirmCallback, param);
	}
	
	/**
	 * MASH_UP and CONTINUE both proceed. Any other urge sends the request type's cancel code
	 * through sendCancel.
	 */
	private DialogCallback confirmCallback = new DialogCallback() {
		@Override
		public void dialogEvent(DIALOG_URGE urge, DialogParameter param) {
			switch (urge) {
			case DIALOG_URGE_MASH_UP:
			case DIALOG_URGE_CONTINUE:
				mNeedConfirm = false;
				executeLogic();
				break;
			default:
				sendCancel();
				break;
			}
		}
		
	};

	/**
	 * Central step, called for the first run and again after every warning, agreement, password or
	 * attention answer. Each call re-checks the stored ID and market auth, then starts the logic
	 * for the request type with the callback that handles its result.
	 */
	protected void executeLogic() {
		
		// ここでは無音モードを設定する。
		mLogicParam.isSilentMode = true;
		
		// auOne IDとマーケット認証が揃っていなければ533を返す
		ProtectedDataManager mgr = ProtectedDataManager.getInstance();
		// A load failure is ignored. The check below then decides with whatever data the manager
		// holds.
		try {
			mgr.loadProtectedData(this);
		} catch (CriticalException e) {
			// 読み込みに失敗しても続行する
		}
		if (mgr.getAuOneId() == null || !marketAuthManager.hasMarketAuth()) {
			sendResult(533);
			return;
		}
		
		// REQUEST_GET_SUB_ID has no case, so calling this for that type starts nothing.
		switch (mRequestType) {
		case REQUEST_MONTH_BILLING_JOIN:
			logicManager.interruptStart(LogicType.CONTRACT_MONTHLY_BILLING, logicCallback, mLogicParam);
			break;
		case REQUEST_MONTH_BILLING_RESIGN:
			logicManager.interruptStart(LogicType.CANCEL_CONT_MONTHLY_BILLING, logicCallback, mLogicParam);
			break;
		case REQUEST_ITEM_BUY:
			// The multi-pay choice is made again on every call, using the same rule as
			// showConfirmDialog.
			int mdaType = ProtectedDataManager.getInstance().getDeviceAuthType(getApplicationContext());
			if (targetMultiPay(mdaType, Build.MODEL)) {
				logicManager.interruptStart(LogicType.BUY_ITEM_MULTI_PAY, logicCallbackForMultiPay, mLogicParam);
			} else {
				logicManager.interruptStart(LogicType.BUY_ITEM, logicCallback, mLogicParam);
			}
			break;
		case REQUEST_UPDATE_RECEIPT:
			// Receipt updates use their own callback, which returns the server code directly and
			// never shows password, warning or wallet steps.
			logicManager.interruptStart(LogicType.UPDATE_ITEM_RECEIPT, logicCallbackForUpdateItem, mLogicParam);
			break;
		}
	}
	
	@Override
	protected void onStopSafety() {
		// Runs on both stop and destroy. Whichever call sees isFinishing() true before any result
		// has been sent reports the fallback code.
		checkFinishActivity();
	}
	
	/**
	 * 終了処理中で結果が未送信の場合、呼び出し元にエラーを返す
	 */
	protected void checkFinishActivity(){
		// Example: the user backs out during an item purchase on a multi-pay device and gets -20.
		// Any other request type or device gets -99.
		if (isFinishing() && !isCallFinish()) {
			KLog.d("ActivityConfirmPayment", "onStopSafety - sendBroadcast error.");
			// マルチペイメントのアイテム購入は-20、それ以外は-99を返す
			int mdaType = ProtectedDataManager.getInstance().getDeviceAuthType(getApplicationContext());
			if (mRequestType == REQUEST_TYPE.REQUEST_ITEM_BUY && targetMultiPay(mdaType, Build.MODEL)) {
				sendResult(-20);
			} else {
				sendResult(-99);
			}
		}
	}
	
	@Override
	protected void onDestroySafety() {
		checkFinishActivity();
	}
	
	/**
	 * Fills the keys that onCreateSafety reads for item requests. item must be non-null because
	 * its price and amount are read here. A package without a resolvable name sends an empty
	 * application name instead of null.
	 */
	public static Intent createIntentForReceipt(
			REQUEST_TYPE reqType, Context parent, String packageName, 
			ItemReceipt item, Integer validityFlg, boolean needComfirm, String comment, String passdayComment
			) {
		Intent intent = new Intent(parent, ActivityConfirmPayment.class);
		String applicationName = new KPackageManager(parent).getApplicationName(packageName);
		intent.putExtra(KEY_APPLI_NAME, applicationName == null ? "" : applicationName);
		intent.putExtra(KEY_REQUEST_TYPE, reqType);
		intent.putExtra(KEY_PACKAGE_NAME, packageName);
		intent.putExtra(KEY_PRICE, item.getPrice());
		intent.putExtra(KEY_AMOUNT, item.getAmount());
		intent.putExtra(KEY_ITEM, item);
		intent.putExtra(KEY_VALIDITY_FLG, validityFlg);
		intent.putExtra(KEY_NEED_CONFIRM, needComfirm);
		intent.putExtra(KEY_COMMENT, comment);

		// 確認ダイアログに表示するpassdayコメント
		intent.putExtra(KEY_PASSDAY_COMMENT, passdayComment);

		// FLAG_ACTIVITY_NEW_TASK is needed when the Context is not an activity.
		// FLAG_ACTIVITY_NO_HISTORY keeps this activity off the back stack once it is left.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
		return intent;
	}

	/**
	 * @param requestType
	 * @param parent
	 * @param packageName
	 * @param applicationId
	 * @param applicationName
	 * @param price
	 * @param firstAccount
	 * @param needComfirm 確認ダイアログを表示するかどうか
	 * @param amount 金額
	 * @return 起動用Intent
	 */
	public static Intent createIntentForMonthly(
			REQUEST_TYPE requestType, Context parent, String packageName, String applicationId, 
			String applicationName, String price, int firstAccount, boolean needComfirm, String amount
			) {
		Intent intent = new Intent(parent, ActivityConfirmPayment.class);
		intent.putExtra(KEY_APPLI_NAME, applicationName);
		// Only this factory supplies KEY_APPLI_ID. onCreateSafety reads it for monthly requests,
		// and it is later passed to the wallet manager.
		intent.putExtra(KEY_APPLI_ID, applicationId);
		intent.putExtra(KEY_REQUEST_TYPE, requestType);
		intent.putExtra(KEY_PACKAGE_NAME, packageName);
		intent.putExtra(KEY_PRICE, price);
		intent.putExtra(KEY_AMOUNT, amount);
		intent.putExtra(KEY_FIRST_ACCOUNT, firstAccount);
		intent.putExtra(KEY_NEED_CONFIRM, needComfirm);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
		return intent;
	}
	
	/**
	 * @param parent
	 * @return 起動用Intent
	 */
	public static Intent createIntentForGetEzNumber(Context parent) {
		Intent intent = new Intent(parent, ActivityConfirmPayment.class);
		// Carries only the request type, because the sub-ID path reads nothing else from the
		// intent.
		intent.putExtra(KEY_REQUEST_TYPE, REQUEST_TYPE.REQUEST_GET_SUB_ID);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
		return intent;
	}
	
	/**
	 * Handles monthly join, resign and non-multi-pay purchases. A done result is returned at once.
	 * Otherwise the server's "mode" selects the next step, and that step usually ends with
	 * executeLogic being called again.
	 */
	private LogicCallback logicCallback = new LogicCallback() {

		// Receives the wallet screen's outcome and handles a done result the same way as
		// taskEndCallback does.
		private WalletManager.WalletCallback walletCallback = new WalletManager.WalletCallback() {
			@Override
			public void onWalletFinish(LogicType type, LogicParameter param) {
				boolean isDone = ((LogicPaymentBase.LogicParameterForPayment) param).isDone();
				if (isDone) {
					mIdMgr.removeAliasAuoneId();
					switch (type) {
					case BUY_ITEM:{
						String resultXml = (String) param.get("result_xml");
						String receiptHash = (String) param.get("receipt_hash");
						Bundle bun = new Bundle();
						bun.putString("result_xml", resultXml);
						bun.putString("receipt_hash", receiptHash);
						sendResult(RESULT_SUCCESS, bun);
						break;}
					case CONTRACT_MONTHLY_BILLING:
					case CANCEL_CONT_MONTHLY_BILLING:
						sendResult(param.getResultCode());
						break;
					}
				}
			}
			
			@Override
			public void onWalletError(LogicType type, LogicParameter param) {
				// WalletのエラーコールバックからもIDを削除
				mIdMgr.removeAliasAuoneId();
				// A null parameter from the wallet is treated as a user cancel.
				if (param == null) {
					sendCancel();
					return;
				}
				
				int resultCode = param.getResultCode();
				switch (resultCode) {
				// Code 520 opens the attention dialog, whose Yes button reruns the logic. Any
				// other code is returned as it is.
				case 520:
					showPaymentAttentionDialog(param);
					break;
				default:
					sendResult(resultCode);
				}
			}
		};
		
		@Override
		public void taskEndCallback(LogicType type, LogicParameter param)
		throws AppException {
			// An item result is checked only when a verification ID is present. A nonzero item
			// error ends purchase or update requests here, while monthly types fall through to the
			// checks below.
			boolean hasVerificationId = LogicUtil.isVerificationIdByHashMap(param);
			if (hasVerificationId) {
				Integer itemError = LogicUtil.getItemResult(param);
				if (itemError != null && itemError != 0) {
					switch (type) {
					case BUY_ITEM:
					case UPDATE_ITEM_RECEIPT:
						sendResultItemError(itemError, true);
						return;
					}
				}
			}
			boolean isDone = false;
			if (param instanceof LogicPaymentBase.LogicParameterForPayment) {
				isDone = ((LogicPaymentBase.LogicParameterForPayment) param).isDone();
			}

			if (isDone) {
				mIdMgr.removeAliasAuoneId();
				switch (type) {
				case BUY_ITEM:{
					String resultXml = (String) param.get("result_xml");
					String receiptHash = (String) param.get("receipt_hash");
					Bundle bun = new Bundle();
					bun.putString("result_xml", resultXml);
					bun.putString("receipt_hash", receiptHash);
					sendResult(RESULT_SUCCESS, bun);
					break;}
				case CONTRACT_MONTHLY_BILLING:
				case CANCEL_CONT_MONTHLY_BILLING:
					sendResult(param.getResultCode());
					break;
				}
				return;
			}
			
			// A parameter that is not done must carry "mode" as a numeric string, because a
			// missing or non-numeric value makes parseInt throw.
			switch (type) {
			case BUY_ITEM:
			case UPDATE_ITEM_RECEIPT:
			case CONTRACT_MONTHLY_BILLING:
			case CANCEL_CONT_MONTHLY_BILLING:
				int refreshMode = Integer.parseInt((String) param.get("mode"));
				PasswordAuthView.PasswordInfo info = null;
				// 1 shows a warning, 2 shows the purchase agreement, 3 and 4 show the password
				// view, and 6 opens the wallet. Any other mode value leaves the screen as it is
				// and sends nothing.
				switch (refreshMode) {
				case 1: // 注意ダイアログ
					String warningMessage = (String)param.get("warning_message");
					DialogWarningFlag.DialogParameterForWarningFlag warningParam = new DialogWarningFlag.DialogParameterForWarningFlag();
					warningParam.setWarningMessage(warningMessage);
					dialogManager.showDialog(DialogType.WARNING_FLAG, warningCallback, warningParam);
					break;
				case 2: // 確認ダイアログ
					showConfirmPaymentDialog(param);
					break;
				// Mode 3 builds the password info from the server's data and then deliberately
				// falls into mode 4. showPaymentAuth is true only when the mode is 4.
				case 3: // サーバーから受け取ったパスワード情報を使う（4の処理へ続く）
					XPasswordInfo pwinfo = (XPasswordInfo) param.get("password_info");
					info = new PasswordAuthView.PasswordInfo(pwinfo);
					
				case 4:	// パスワード認証画面を表示
					boolean showPaymentAuth = refreshMode == 4;

					if (info == null) {
						// For mode 4, and for mode 3 if it produced no info, the view manager's
						// own password info is used.
						info = mPwViewManager.getPasswordInfo();
					}
					// The password kind is recorded before the view opens, so the next
					// executeLogic sends it along with the entered password.
					mLogicParam.setPasswordKbn(info.mKbn.getValue());
					// 購読解除の場合は解除モードでパスワード画面を表示する
					PasswordAuthView.Mode mode = PasswordAuthView.Mode.PURCHASE;
					if (type == LogicType.CANCEL_CONT_MONTHLY_BILLING) {
						mode = PasswordAuthView.Mode.UNSUBSCRIBE;
					}
					mPwViewManager.setMode(mode);
					// Confirming with OK reruns the logic with the password. Cancel either ends
					// the request or returns to the confirm dialog. An ID error is forwarded as a
					// result.
					mPwViewManager.setOnClickListener(mClickListener);
					mPwViewManager.setCancelListener(mCancelListener);
					mPwViewManager.setIdErrorListener(mIdErrorListener);
					mPwViewManager.setPasswordInfo(info);

					mPwViewManager.setFromLibrary();
					mIdMgr.setFromLibrary();
					mPwViewManager.showPasswordAuthView(showPaymentAuth, mIdMgr);
					break;
				case 6: // Wallet画面へ遷移
					// Replaces the blank frame with the wallet layout. Once mWalletManager is set,
					// onKeyDown sends the back key to the wallet instead.
					setContentView(R.layout.wallet_common);
					WalletManager.EXEC_TYPE execType = null;
					// Any type other than BUY_ITEM or CONTRACT_MONTHLY_BILLING maps to
					// CANCEL_MONTHLY_BILLING.
					if (type == LogicType.BUY_ITEM) {
						execType = WalletManager.EXEC_TYPE.BUY_ITEM;
					} else if (type == LogicType.CONTRACT_MONTHLY_BILLING) {
						execType = WalletManager.EXEC_TYPE.MONTHLY_BILLING;
					} else {
						execType = WalletManager.EXEC_TYPE.CANCEL_MONTHLY_BILLING;
					}
					String token = (String)param.get("transaction_id");
					String over = (String)param.get("pay_over_flg");
					mWalletManager = new WalletManager(ActivityConfirmPayment.this, logicManager, marketAuthManager, mLogicParam, walletCallback,
															execType, String.valueOf(refreshMode), token, mAppliId, mPackageName, null, "",over);
					mWalletManager.setWalletView(null);
					mWalletManager.setFromLibrary();
					break;
				}
			}

		}

		// The alias ID is removed before errorProcess decides between a dialog and a direct
		// result.
		@Override
		public void taskCancelCallback(LogicType type, LogicParameter param) {
			// キャンセルコールバックからもIDを削除
			mIdMgr.removeAliasAuoneId();
			errorProcess(param);
		}
		
	};
	
	/**
	 * For receipt updates there is no follow-up step. Either the success bundle or the server's
	 * result code is sent straight back.
	 */
	private LogicCallback logicCallbackForUpdateItem = new LogicCallback() {

		@Override
		public void taskEndCallback(LogicType type, LogicParameter param)
		throws AppException {
			boolean hasVerificationId = LogicUtil.isVerificationIdByHashMap(param);
			if (hasVerificationId) {
				Integer itemError = LogicUtil.getItemResult(param);
				if (itemError != null && itemError != 0) {
					sendResultItemError(itemError, true);
					return;
				}
			}
			boolean isDone = false;
			if (param instanceof LogicPaymentBase.LogicParameterForPayment) {
				isDone = ((LogicPaymentBase.LogicParameterForPayment) param).isDone();
			}
			if (isDone) {
				String resultXml = (String) param.get("result_xml");
				String receiptHash = (String) param.get("receipt_hash");
				Bundle bun = new Bundle();
				bun.putString("result_xml", resultXml);
				bun.putString("receipt_hash", receiptHash);
				sendResult(RESULT_SUCCESS, bun);
				return;
			} else {
				int resultCode = param.getResultCode();
				sendResult(resultCode);
				return;
			}
		}
		@Override
		public void taskCancelCallback(LogicType type, LogicParameter param) {
			// Example: a code of 0 becomes -1, falls to the default branch because it is negative,
			// and is returned as -1. A positive code not listed, such as 500, shows the server
			// error dialog first.
			int resultCode = param.getResultCode();
		    // 結果コード未設定の場合は-1とする
			if (resultCode == 0) {
				resultCode=-1;
			}
			switch (resultCode) {
				case 0:
				case 404:
				case 501:
				case 533:
				case 537:
				case 538:
				case 594:
				case 599:
					sendResult(resultCode);
					break;
				default:
					// 負の結果コードはそのまま返し、それ以外はサーバーエラーダイアログを表示
					if (resultCode < 0) {
						sendResult(resultCode);
					} else {
						showServerErrorDialog(resultCode, param);
					}
					break;
			}
		}
	};
	
	/**
	 * Handles multi-pay purchases. A done result returns the receipt. Mode "3" hands the flow to
	 * ActivityConfirmPaymentMulti with the redirect URL, this activity's intent and the shared
	 * parameter, and this activity then finishes.
	 */
	private LogicCallback logicCallbackForMultiPay = new LogicCallback() {

		@Override
		public void taskEndCallback(LogicType type, LogicParameter param)
		throws AppException {
			boolean hasVerificationId = LogicUtil.isVerificationIdByHashMap(param);
			if (hasVerificationId) {
				Integer itemError = LogicUtil.getItemResult(param);
				if (itemError != null && itemError != 0) {
					sendResultItemError(itemError, true);
					return;
				}
			}
			boolean isDone = false;
			if (param instanceof LogicPaymentBase.LogicParameterForPayment) {
				isDone = ((LogicPaymentBase.LogicParameterForPayment) param).isDone();
			}

			if (isDone) {
				switch (type) {
				case BUY_ITEM_MULTI_PAY:
					String resultXml = (String) param.get("result_xml");
					String receiptHash = (String) param.get("receipt_hash");
					Bundle bun = new Bundle();
					bun.putString("result_xml", resultXml);
					bun.putString("receipt_hash", receiptHash);
					sendResult(RESULT_SUCCESS, bun);
					break;
				}
				return;
			} else {
				String mode = (String)param.get("mode");
				if("3".equals(mode)) {
					Intent intent = null;
					String url = (String)param.get("redirect_url");
					intent = ActivityConfirmPaymentMulti
					.createIntentForReceipt(getApplicationContext(),
							mPackageName, getIntent(), mLogicParam,  
							url);
					startActivity(intent);
					finish();
				} else {
					// mode 3以外は内部エラーとして返す
					sendResult(-2);
				}
			}
		}

		@Override
		public void taskCancelCallback(LogicType type, LogicParameter param) {
			errorProcess(param);
		}
	};
	
	/**
	 * A result code of 0 is treated as -1. The listed codes are returned directly, 517 and 520
	 * open their own dialogs, and everything else goes to the server error dialog. Example: 0
	 * becomes -1, which reaches the default branch and is displayed as code 0.
	 */
	private void errorProcess(LogicParameter param) {
		int resultCode = param.getResultCode();
		if (resultCode == 0) {
			resultCode=-1;
		}

		switch (resultCode) {
		case 517:// Maple事故関連
			showMapleSecurityErrorDialog(param, resultCode);
			break;
		case 520:	// 警告ダイアログ表示処理
			showPaymentAttentionDialog(param);
			break;
		case 501:
		case 533:
		case 534:
		case 588:
		case 589:
		case 594:
		case 599:
			sendResult(resultCode);
			break;
		default:
			showServerErrorDialog(resultCode, param);
			break;
		}
	}
	
	/**
	 * Uses the server's message from the stored TelegramException when it has one. Otherwise it
	 * shows a generic busy message that includes the code. The OK button and the back-key cancel
	 * both send the same resultCode, and outside touches do not dismiss the dialog.
	 */
	protected void showServerErrorDialog(final int resultCode, LogicParameter param) {
		KLog.i("ActivityConfirmPayment", "#showServerErrorDialog開始");

		String serverErrorMessage = null;
		
		TelegramException te = (TelegramException) param.get("KEY_TELEGRAM_EXCEPTION");
		if (te != null) {
			serverErrorMessage = te.messageStr;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if (!TextUtils.isEmpty(serverErrorMessage)) {
			// サーバーからのメッセージがある場合
			switch (resultCode) {
			case 511:
			case 512:
			case 513:
			case 516:
			case 555:
				builder.setTitle(getString(R.string.dig_title_reenter_pw));
				break;
			default:
				builder.setTitle(getString(R.string.dig_title_server));
			}
			builder.setMessage(serverErrorMessage);
		} else {
			KLog.d("ActivityConfirmPayment", "#showServerErrorDialog タイトル：" + getString(R.string.dig_title_crowded));
			builder.setTitle(getString(R.string.dig_title_crowded));
			KLog.d("ActivityConfirmPayment", "#showServerErrorDialog 本文：" + getString(R.string.dig_message_err_crowded, resultCode));
			// -1の場合はコード0として表示する
			if (resultCode == -1) {
				// -1 stands for "no code set" (see errorProcess), so it is shown to the user as 0.
				builder.setMessage(getString(R.string.dig_message_err_crowded, 0));
			} else {
				builder.setMessage(getString(R.string.dig_message_err_crowded, resultCode));
			}
		}
		builder.setPositiveButton(R.string.dig_btn_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				sendResult(resultCode);
			}
		});
		Dialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				sendResult(resultCode);
			}
		});
		dialog.show();
		
		KLog.i("ActivityConfirmPayment", "#showServerErrorDialog終了");
	}
	
	/**
	 * The message comes from the exception stored under KEY_TELEGRAM_RESIGN_PAYMENT_ATTENSION,
	 * which must be present. The code is appended zero-padded to three digits. Example: 517 gives
	 * "(AM-517)" and 5 would give "(AM-005)". OK and cancel both return the code.
	 */
	public void showMapleSecurityErrorDialog(LogicParameter param, final int resultCode) {
		KLog.i("ActivityConfirmPayment", "#showMapleSecurityErrorDialog開始");
		
		TelegramException te = (TelegramException) param.get("KEY_TELEGRAM_RESIGN_PAYMENT_ATTENSION");
		
		String serverErrorMessage = te.messageStr;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		KLog.d("ActivityConfirmPayment", "#showMapleSecurityErrorDialog タイトル：" + getApplicationContext().getString(R.string.dig_title_reenter_pw));
		builder.setTitle(getApplicationContext().getString(R.string.dig_title_reenter_pw));
		KLog.d("ActivityConfirmPayment", "#showMapleSecurityErrorDialog メッセージ：" + String.format(serverErrorMessage + "\n(AM-%03d)", resultCode));
		builder.setMessage(String.format(serverErrorMessage + "\n(AM-%03d)", resultCode));
		
		builder.setPositiveButton(R.string.dig_btn_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				sendResult(resultCode);
			}
		});
		Dialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				sendResult(resultCode);
			}
		});
		dialog.show();
		
		KLog.i("ActivityConfirmPayment", "#showMapleSecurityErrorDialog終了");
	}
	
	/**
	 * The agreement texts come from the logic result. Accepting runs agreeCallback, which marks
	 * the agreement in mLogicParam and reruns executeLogic.
	 */
	private void showConfirmPaymentDialog(LogicParameter param) {
		// 購入規約の同意ダイアログを表示する
		String agreeTitle = (String) param.get("agreement_title");
		String agreeExplanation = (String) param.get("agreement_explanation");
		String agreeBody = (String) param.get("agreement_body");
		// 確認ダイアログの準備2
		DialogAgreement.DialogParameterForAgreement paremeter = new DialogAgreement.DialogParameterForAgreement();
		paremeter.setTitle(agreeTitle);
		paremeter.setExplanation(agreeExplanation);
		paremeter.setMessage(agreeBody);
		paremeter.setAgreement(AGREE);
		paremeter.setMode("2");
		dialogManager.showDialog(DialogType.AGREEMENT_FOR_PAYMENT, agreeCallback, paremeter);
	}
	
	
	/**
	 * Mirrors confirmCallback: MASH_UP and CONTINUE proceed, and any other urge sends the request
	 * type's cancel code.
	 */
	private DialogCallback agreeCallback = new DialogCallback() {
		@Override
		public void dialogEvent(DIALOG_URGE urge, DialogParameter param) {
			switch (urge) {
				case DIALOG_URGE_MASH_UP:
				case DIALOG_URGE_CONTINUE:
					mLogicParam.setAgreement(AGREE);
					executeLogic();
					break;
			default:
				sendCancel();
				break;
			}
		}
	};
	
	// 注意ダイアログのコールバック
	private DialogCallback warningCallback = new DialogCallback() {
		// Unlike the confirm and agreement callbacks, only CONTINUE proceeds here. MASH_UP is
		// treated as a cancel.
		@Override
		public void dialogEvent(DIALOG_URGE urge, DialogParameter param) {
			if (urge == DIALOG_URGE.DIALOG_URGE_CONTINUE) {
				mLogicParam.setWarningFlg("1");
				executeLogic();
			} else {
				sendCancel();
			}
		}
	};
	
	// PWViewのリスナー
	private View.OnClickListener mClickListener = new View.OnClickListener() {
		// Only the OK button is handled. The password is read before the view is removed, then
		// stored in mLogicParam for the rerun.
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.pw_auth_ok:
					String password = mPwViewManager.getPassword();
					mPwViewManager.removePasswordAuthView();
					mLogicParam.setSecurityPass(password);
					executeLogic();
					break;
			}
		}
	};
	
	private PasswordAuthViewManager.CancelListener mCancelListener = new PasswordAuthViewManager.CancelListener() {
		// Clears the entered password and resets the mode, keeping "5" for resign, so the
		// parameter is ready for a later retry.
		public void onCancel() {
			mLogicParam.setSecurityPass(null);
			mLogicParam.setMode(mRequestType==REQUEST_TYPE.REQUEST_MONTH_BILLING_RESIGN?"5":null);
			
			// 月額契約・解約・アイテム購入の場合はキャンセルを返す
			if (
					mRequestType.equals(REQUEST_TYPE.REQUEST_MONTH_BILLING_JOIN) ||
					mRequestType.equals(REQUEST_TYPE.REQUEST_MONTH_BILLING_RESIGN) ||
					mRequestType.equals(REQUEST_TYPE.REQUEST_ITEM_BUY)
					) {
				sendCancel();
			} else {
				// それ以外は確認ダイアログに戻る
				mHandler.post(new Runnable() {
					public void run() {
						showConfirmDialog();
					}
				});
			}
		}
	};
	
	private PasswordAuthViewManager.IdErrorListener mIdErrorListener = new PasswordAuthViewManager.IdErrorListener() {
		// Clears the password and resets the mode in the same way as cancel, then returns the ID
		// error code to the caller.
		public void onIdError(int resultCode) {
			mLogicParam.setSecurityPass(null);
			mLogicParam.setMode(mRequestType==REQUEST_TYPE.REQUEST_MONTH_BILLING_RESIGN?"5":null);
			sendIdError(resultCode);
		}
	};
	
	/**
	 * Each request type has its own negative cancel code. REQUEST_GET_SUB_ID sends nothing from
	 * here.
	 */
	private void sendCancel() {
		switch (mRequestType) {
			case REQUEST_MONTH_BILLING_JOIN:
				sendResult(-10);
				break;
			case REQUEST_MONTH_BILLING_RESIGN:
				sendResult(-12);
				break;
			case REQUEST_ITEM_BUY:
				sendResult(-20);
				break;
			case REQUEST_UPDATE_RECEIPT:
				sendResult(-22);
				break;
		}
	}
	
	private void sendIdError(int resultCode) {
		sendResult(resultCode);
	}
	
	// 警告ダイアログ表示処理
	public void showPaymentAttentionDialog(LogicParameter param) {
		
		// The exception under this key must be present, because its message is read without a null
		// check.
		TelegramException te = (TelegramException) param.get("KEY_TELEGRAM_RESIGN_PAYMENT_ATTENSION");
		
		String serverErrorMessage = te.messageStr;
		
		DialogYesNoMessage.DialogParameterForYesNoMessage msgParam = new DialogYesNoMessage.DialogParameterForYesNoMessage();
		msgParam.setTitle(getApplicationContext().getString(R.string.dig_title_warning));
		msgParam.setMessage(serverErrorMessage);
		msgParam.setYesButton(getApplicationContext().getString(R.string.dig_btn_yes));
		msgParam.setNoButton(getApplicationContext().getString(R.string.dig_btn_no));
		
		dialogManager.showDialog(DialogType.YES_NO_MESSAGE, new DialogCallback() {
			@Override
			public void dialogEvent(DIALOG_URGE urge, DialogParameter param) {
				if (urge == DIALOG_URGE.DIALOG_URGE_CONTINUE) {
					// Yes empties the shared parameter, restores only the package name and reruns
					// the logic, so earlier answers such as the password or agreement are not sent
					// again.
					mLogicParam.clear();
					mLogicParam.setPackageName(mPackageName);

					executeLogic();
				}
				else if (urge == DIALOG_URGE.DIALOG_URGE_CANCEL) {
					// No resets the mode and goes back to the confirm dialog, posted via mHandler.
					// Urges other than CONTINUE or CANCEL are ignored.
					mLogicParam.setMode(mRequestType==REQUEST_TYPE.REQUEST_MONTH_BILLING_RESIGN?"5":null);
					// 確認ダイアログに戻る
					mHandler.post(new Runnable() {
						public void run() {
							showConfirmDialog();
						}
					});
				}
			}
		}, msgParam);
	}
	
	/** 
	 * EZナンバーを取得するための、注意ダイアログを表示する
	 */
	private void showGetEzNumberWarning() {
		
		// Posted through the inherited handler rather than shown inline from onCreateSafety.
		// CONTINUE sends -1 and any other answer sends RESULT_SUCCESS.
		handler.post(new Runnable() {
			@Override
			public void run() {
			    dialogManager.showDialog(DialogType.GET_EZ_NUMBER, new DialogCallback() {
                    @Override
                    public void dialogEvent(DIALOG_URGE urge,
                            DialogParameter param) {
                        if (urge == DIALOG_URGE.DIALOG_URGE_CONTINUE) {
                            sendResult(-1);
                        } else {
                            sendResult(RESULT_SUCCESS);//0
                        }
                    }
                }, null);
			}
		});
	}

	/**
	 * A nonzero auth type decides alone: 1 or 2 give true and, for example, 3 gives false whatever
	 * the model is. Only auth type 0 falls back to comparing the model with one fixed name.
	 */
	private boolean targetMultiPay(int authType,String model) {
		boolean ret = false;
		if (authType != 0) {
			if (authType == 1 || authType == 2) {
				ret = true;
			}
		} else {
			String mdl = model;
			if ("IS01".equals(mdl)) {
				ret = true;
			}
		}
		return ret;
	}
	@Override
	protected void onPauseSafety() {
	}

	@Override
	protected void onRestartSafety() throws AppException {
	}

	@Override
	protected void onResumeSafety() throws AppException {
	}
	
	// バックキーはWallet画面表示中ならWalletManagerに渡す
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(mWalletManager != null) {
				mWalletManager.onBackKey();
				return true;
			}
		}
		if (mPwViewManager != null ) {
			ret = mPwViewManager.dispatchKeyEvent(event);
		}
		if (ret) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * 空のFrameLayoutを画面に設定する
	 */
	private void setBlankBackground() {
		FrameLayout mainView = new FrameLayout(this);
		mainView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		setContentView(mainView);
	}
}
