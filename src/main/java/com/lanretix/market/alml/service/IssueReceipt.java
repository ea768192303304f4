/*
 * Handles one item purchase request. issueReceipt stores the caller's arguments in fields, then
 * runs initinalize and a phone-permission check. initIssueReceipt then validates the arguments and
 * starts a version check. onAuthorizeSuccess calls executeFunction, which fetches the item account
 * from the server. mGetItemAccountCallback fills an ItemReceipt and opens ActivityConfirmPayment.
 * The screen's broadcast result goes to handleResultCode, which turns it into one
 * onIssueReceiptResult call or an error screen. The fields hold the state of a single request, and
 * the service stub builds a new instance for every call.
 */
package com.lanretix.market.alml.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;

import com.lanretix.market.DeviceInfoWrapper;
import com.lanretix.market.activity.ActivityConfirmPayment;
import com.lanretix.market.device.MarketAuthManager;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.logic.LogicManager;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.logic.LogicType;
import com.lanretix.market.logic.telegram.TelegramGetItemAccount;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.KPackageManager;
import com.lanretix.market.util.LogicUtil;
import com.lanretix.market.util.SelfPermissionChecker;

import java.util.HashMap;
import java.util.Map;

/**
 * アイテム購入APIクラス
 * 購入各種情報を情報を受信する
 */
public class IssueReceipt extends AuthorizeBase {
	/** ロガー用タグ名 */
	private static final String TAG = "IssueReceipt";
	/** CPアプリのパッケージ名 */
	private String packageName;
	/** アイテムID */
	private String itemId;
	/** 商品ID */
	private String commodityId;
	/** アイテムの情報No */
	private String payInfoId;
	/** 購入時のサマリー */
	private String summary;
	/** 消耗品設定値 */
	private int validityFlg;

	/** 同意画面を表示するかどうか**/
	private boolean needConfirm = true;

	/**
	 * Callback for the GET_ITEM_ACCOUNT server call. It either reports an error or launches the
	 * payment confirmation screen with the fetched item.
	 */
	private AuthorizeLogicCallback mGetItemAccountCallback = new AuthorizeLogicCallback() {

		/** コールバック：アイテムアカウント取得 */
		@Override
		public void taskEndCallback(LogicType type, LogicParameter param)
		throws AppException{
			KLog.funcIn(TAG, "taskEndCallback", "type", type);

			// アイテム個別の結果コードを確認
			if (LogicUtil.isVerificationIdByHashMap(param)) {
				// A nonzero per-item result sets isSpecifiedIdErrorItem and maps the code with no
				// data, so the caller gets no receipt or signature.
				Integer resultCode = LogicUtil.getItemResult(param);
				if ((resultCode != null) && (resultCode != 0)) {
					isSpecifiedIdErrorItem = true;
					handleResultCode(resultCode, null);
					return;
				}
			}
			// A response without a KEY_ITEM entry ends the request with -99.
			final ItemReceipt itemReceipt = (ItemReceipt) param.get("KEY_ITEM");
			if (itemReceipt == null) {
				onCallbackRequestByError(-99);
				return;
			}
			//ユーザーから値を受け取れるよう、セット
			itemReceipt.setCommodityId(commodityId);
			// The caller's values replace the server's. The setters turn empty strings into null
			// through checkBlank.
			itemReceipt.setPayInfoNo(payInfoId);
			itemReceipt.setSummary(summary);

			// Instance ("1") and subscription ("3") items force validityFlg to 1, whatever the
			// caller passed. Permanent items keep the caller's value.
			if(ItemReceipt.TYPE_INSTANCE.equals(itemReceipt.getItemFlg())
					|| ItemReceipt.TYPE_SUBSCRIPTION.equals(itemReceipt.getItemFlg())){
				validityFlg = 1;
			}

			ActivityConfirmPayment.REQUEST_TYPE requestType = ActivityConfirmPayment.REQUEST_TYPE.REQUEST_ITEM_BUY;
			String itemNumberComment = (String) param.get("KEY_COMMENT");
			String passDayComment = (String) param.get("KEY_PASSDAY_COMMENT");

			// 同意画面表示前確認
			Intent intent = ActivityConfirmPayment.createIntentForReceipt(requestType
					, getContext()
					, getPackageName()
					, itemReceipt
					, validityFlg
					, needConfirm
					, itemNumberComment
					, passDayComment);

			// The screen is only started while the foreground check passes. Otherwise -99 is
			// returned and no activity is opened.
			if (!checkForeground()) {
				onCallbackRequestByError(-99);
				return;
			}

			// The stub registers a receiver under a fresh id. The broadcast's result code and
			// extras arrive here, and the extras carry the receipt on success.
			startUiActivity(intent, new IAppAuthorizeServiceStub.ResultReceiver() {

				/**
				 * コールバック - ブロードキャスト
				 */
				public void onReceive(Context context, int resultCode, Bundle data) {
					handleResultCode(resultCode, data);
				}
			});
			// Later callbacks on this instance build the intent with needConfirm false.
			// issueReceipt sets it back to true for each new purchase.
			needConfirm = false;
			KLog.funcOut(TAG, "taskEndCallback");
		}

		/**
		 * ロジックで例外が発生した場合の処理
		 * @param type 例外時のLogicType
		 * @param param 例外時のLogicParameter
		 */
		@Override
		protected void onUncaughtError(LogicType type, LogicParameter param) {
			// Logic failures use the same mapping as server result codes, with no receipt data.
			int resultCode = param.getResultCode();
			handleResultCode(resultCode, null);
		}
	};

	/**
	 * 決済メインコンストラクタ
	 * @param context コンテキスト
	 * @param logicManager ロジックマネージャ
	 */
	public IssueReceipt(Context context
			,LogicManager logicManager
			,MarketAuthManager aMarketAuthManager
			,DeviceInfoWrapper aDeviceInfoWrapper)
	{
		super(context
				, logicManager
				, aMarketAuthManager
				, null
				, aDeviceInfoWrapper
		);
	}


	/**
	 * 「アイテム購入」処理を起動。
	 * <p/>
	 * 指定されたアイテムIDに対して購入処理を行う。
	 * <p/>
	 * 購入処理の結果は、IAppAuthorizeServiceCallback
	 * に対して結果を返す。
	 * @param aPackage CPアプリのパッケージ名
	 * @param aCallback 結果通知用コールバック
	 * @param aItemId アイテムID
	 * @param aCommodityId CP側の商品ID
	 * @param aSummary 購入時のサマリー
	 * @param aValidityFlg 詳細画面での消耗品設定値
	 */
	public void issueReceipt(String aPackage, IAppAuthorizeServiceCallback aCallback, String aItemId, String aCommodityId,
			String aSummary, int aValidityFlg) {
		packageName = aPackage;
		itemId = aItemId;
		commodityId = aCommodityId;
		summary = aSummary;
		validityFlg = aValidityFlg;
		// Each purchase starts with the consent screen enabled.
		needConfirm = true;

		// Nothing more runs when initinalize returns false.
		if (!initinalize(aCallback, packageName)) {
			return;
		}

		// 権限チェック
		boolean hasReadPhperm = new SelfPermissionChecker().backgroundCheck(this.getContext(), false, false, !checkForeground());
		if (!hasReadPhperm) {
			startActivityPermissionCheck();
			return;
		}

		initIssueReceipt();
	}

	/**
	 * issueReceipt初期化処理
	 */
	private void initIssueReceipt() {
		if (!KPackageManager.isAuOneIdSettingEnabled(getContext())) {
			// -93 makes onCallbackRequestByError attach the settings intent to the result.
			onCallbackRequestByError(-93);
			return;
		}

		// The item ID must be 1 to 13 characters long. For example, a 14-character ID returns -8.
		// commodityId and summary may be null but are capped at 255 characters.
		if(itemId == null || itemId.length() == 0 || itemId.length() > 13) {
			KLog.d(TAG, "itemId error.");
			onCallbackRequestByError(-8);
			return;
		}

		if (commodityId != null && commodityId.length() > 255) {
			onCallbackRequestByError(-8);
			return;
		}

		if (summary != null && summary.length() > 255) {
			onCallbackRequestByError(-8);
			return;
		}

		//The character string of the package name cannot be accepted.
		if(!isAvailablePackageName(packageName)) {
			KLog.d(TAG, "packagename error.");
			onCallbackRequestByError(-8);
			return;
		}

		//A parameter besides the regular value is set come for validityFlag.
		if(!isAvailableValidity(validityFlg)){
			KLog.d(TAG, "validityFlag error.");
			onCallbackRequestByError(-8);
			return;
		}

		// バージョンチェック実行
		checkVersion(packageName);
	}

	/**
	 * 購入処理
	 * <p/>
	 * アイテム情報の取得 -> 同意画面
	 */
	@Override
	protected void executeFunction() {
		getItemAccount(itemId);
	}

	/**
	 * アイテム情報取得
	 * @param aItemId アイテムID
	 */
	private void getItemAccount(String aItemId) {
		TelegramGetItemAccount.LogicPrameterForGetItemAccount logicPrameterForGetItemAccount = new TelegramGetItemAccount.LogicPrameterForGetItemAccount();
		// Silent mode is set for this fetch.
		logicPrameterForGetItemAccount.isSilentMode = true;
		logicPrameterForGetItemAccount.setItemId(aItemId);
		logicPrameterForGetItemAccount.setPackageName(packageName);
		startServerAccess(LogicType.GET_ITEM_ACCOUNT, mGetItemAccountCallback, logicPrameterForGetItemAccount);
	}

	/**
	 * コールバック通知用メソッド。
	 * リモートコールバックを呼び出す。
	 * @param aErrorCode エラーコード
	 */
	@Override
	protected void onCallbackRequestByError(final int aErrorCode) {
		// Every error reaches the caller with a null receipt and a null signature.
		sendResult(new AuthResultCallback() {
			@Override
			public void onSendResult(IAppAuthorizeServiceCallback callback)
					throws RemoteException {
				/* Maintenance message display. */
				if(aErrorCode == -3){
					// -3 also shows the maintenance dialog before the result is delivered.
					showMaintenanceDialog();
				}
				Map<String, Object> resultInfo = null;
				if(aErrorCode == -93) {
					// For -93 only, the extra map carries the settings intent under the key
					// "intent". All other errors send a null map.
					resultInfo = new HashMap<String, Object>();
					Intent intent = KPackageManager.createAstSettingIntent();
					resultInfo.put("intent", intent);
				}
				callback.onIssueReceiptResult(aErrorCode, null, null, resultInfo);
			}
		});
	}

	/**
	 * 成功時に結果を返すメソッド。
	 * レシート情報を返す
	 * @param aResultCode 結果コード
	 * @param aReceipt レシート
	 * @param aSignature シグネチャ
	 */
	private void sendSuccess(final int aResultCode, final String aReceipt, final String aSignature, Map<String, Object> resultInfo) {
		// Forwards the receipt and signature taken from the confirmation screen's result bundle.
		sendResult(new AuthResultCallback() {
			@Override
			public void onSendResult(IAppAuthorizeServiceCallback callback)
					throws RemoteException {
				/* Maintenance message display. */
				if(aResultCode == -3){
					showMaintenanceDialog();
				}
				callback.onIssueReceiptResult(aResultCode, aReceipt, aSignature, null);
			}
		});
	}

	/**
	 * AuOne ID認証結果の成功時処理。
	 */
	@Override
	protected void onAuthorizeSuccess() {
		executeFunction();
	}

	/**
	 * 最終結果コードの集約
	 * @param resultCode 結果コード
	 * @param aData 成功時のみレシート情報とシグネチャが含まれる
	 */
	private void handleResultCode(int resultCode, Bundle aData) {
		String receipt = null;
		String signature = null;

		if (aData != null) {
			// The receipt and signature come from the "result_xml" and "receipt_hash" extras. The
			// error-item flag is replaced by the bundle's value and defaults to false.
			receipt = aData.getString("result_xml");
			signature = aData.getString("receipt_hash");
			isSpecifiedIdErrorItem = aData.getBoolean("KEY_SPECIFIED_ID_ERROR_ITEM", false);
		}

		// Maps server or screen codes to API codes. For example, 404 becomes -24, 521 and 543
		// become -91, and 599 becomes -3, which also shows the maintenance dialog. The codes 501,
		// 533, 534, 578, 579 and 589 open an error or re-authentication flow instead of sending a
		// result.
		switch (resultCode) {
		case 0:
			sendSuccess(resultCode, receipt, signature, null);
			break;
		case 404:
			onCallbackRequestByError(-24);
			break;
		case 501:
			showPcRelationError(getPackageName());
			break;
		case 521:
		case 543:
			onCallbackRequestByError(-91);
			break;
		case 538:
			onCallbackRequestByError(-21);
			break;
		case 589:
			showDeisyLockError(getPackageName());
			break;
		case 594:
			onCallbackRequestByError(-8);
			break;
		case 599:
			onCallbackRequestByError(-3);
			break;
		case 533:
			reloadMarketAuth(getPackageName());
			break;
		case 534:
			showCaptchAuthError(getPackageName());
			break;
		case 578:
			showPasswordFormatError(getPackageName());
			break;
		case 579:
			showPasswordForceChangeError(getPackageName());
			break;
		default:
			// Negative codes pass through unchanged, so -5 stays -5. Unlisted positive codes, such
			// as 500, become -2.
			if (resultCode < 0) {
				// 負の結果コードはそのまま返す
				onCallbackRequestByError(resultCode);
			} else {
				// 基本的になし
				onCallbackRequestByError(-2);
			}
			break;
		}
	}

	@Override
	protected void onPermissionCheckGranted() {
		// After permission is granted, processing resumes at validation, without calling
		// initinalize again.
		initIssueReceipt();
	}

}
