/*
 * Handles an updateReceipt request. It stores the arguments in fields, runs initinalize and a
 * background permission check, validates the arguments, and then calls checkVersion.
 * executeFunction sends a GET_ITEM_ACCOUNT request. Its callback writes commodityId, payInfoId and
 * summary into the returned ItemReceipt, uses checkItemAvailable to check the item type, remaining
 * use and the given count, and then starts ActivityConfirmPayment. The activity's result code and
 * Bundle return through handleResultCode. On success, result_xml and receipt_hash go to
 * onUpdateReceiptResult; otherwise an error code does.
 */
package com.lanretix.market.alml.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import com.lanretix.market.DeviceInfoWrapper;
import com.lanretix.market.activity.ActivityConfirmPayment;
import com.lanretix.market.device.MarketAuthManager;
import com.lanretix.market.device.ProtectedDataManager;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.CriticalException;
import com.lanretix.market.logic.LogicManager;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.logic.LogicType;
import com.lanretix.market.logic.telegram.TelegramGetItemAccount;
import com.lanretix.market.logic.telegram.TelegramMakeOutItemReceipt;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.KPackageManager;
import com.lanretix.market.util.LogicUtil;
import com.lanretix.market.util.SelfPermissionChecker;

import java.util.HashMap;
import java.util.Map;

/**
 * @brief 管理サービス updateReceipt の本体クラス
 *
 */
public class UpdateReceipt extends AuthorizeBase {
	/** ログ用 TAG */
	private static final String TAG = "UpdateReceipt";

	/**
	 * count stays as the caller's string and is parsed only in checkItemAvailable, for item flag
	 * 1.
	 */
	private String itemId;
	private String packageName;
	private String payInfoId;
	private String commodityId;
	private String summary;
	private String count;
	// 確認画面を表示して良いか
	private boolean needConfirm = true;

	/**
	 * コンストラクタ
	 *
	 * @param context
	 * @param logicMgr
	 * @param marketAuthMgr
	 * @param deviceInfoWrapper
	 */
	public UpdateReceipt(Context context, LogicManager logicMgr,
			MarketAuthManager marketAuthMgr,
			DeviceInfoWrapper deviceInfoWrapper) {
		super( context, logicMgr, marketAuthMgr, null, deviceInfoWrapper );
	}

	/**
	 * APIサービス本処理
	 *
	 * @param packageName  API利用者のパッケージ名
	 * @param callback 　  個別コールバックの登録
	 * @param itemId 　　  更新対象のアイテムID
	 * @param payInfoId    課金情報番号
	 * @param commodityId  商品ID
	 * @param summary      アイテム摘要
	 * @param count  更新する利用回数
	 */
	public void updateReceipt(String packageName,
			IAppAuthorizeServiceCallback callback,
			String itemId,
			String payInfoId,
			String commodityId,
			String summary,
			String count) {
		this.itemId = itemId;
		this.payInfoId = payInfoId;
		this.commodityId = commodityId;
		this.summary = summary;
		this.count = count;
		this.packageName = packageName;
		// Reset on each request so that the first lookup passes true to createIntentForReceipt.
		this.needConfirm = true;

		// 初期化処理実施(権限チェック）
		if (initinalize(callback, packageName) == false) {
			return;
		}

		// 権限チェック
		new SelfPermissionChecker();
		// On failure, startActivityPermissionCheck runs, and validation is reached later through
		// onPermissionCheckGranted calling initUpdateReceipt.
		if (!SelfPermissionChecker.backgroundCheck( getContext(), false, false,
				!checkForeground())) {
			startActivityPermissionCheck();
			return;
		}

		// 利用回数更新の実処理へ
		initUpdateReceipt();
	}

	/**
	 * 引数チェック
	 *
	 * 利用回数更新 本処理
	 */
	private void initUpdateReceipt() {

		// au ID 設定チェック
		if (!KPackageManager.isAuOneIdSettingEnabled(getContext())) {
			// The setting check comes first, so -93 wins over a bad argument. count is not checked
			// here but after the lookup.
			onCallbackRequestByError(-93);
			return;
		}
		// ItemId入力チェック
		if (itemId == null ||
				itemId.length() == 0 || itemId.length() > 13) {
			KLog.d(TAG, "itemId error.");
			onCallbackRequestByError(-8);
			return;
		}
		// 課金情報番号チェック
		if (payInfoId != null && payInfoId.length() > 16) {
			onCallbackRequestByError(-8);
			return;
		}
		// 商品IDチェック
		if (commodityId != null && commodityId.length() > 255) {
			onCallbackRequestByError(-8);
			return;
		}
		// アイテム摘要チェック
		if (summary != null && summary.length() > 255) {
			// summary is optional: null passes, and only a length above 255 fails.
			onCallbackRequestByError(-8);
			return;
		}
		// パッケージ名チェック
		if (!isAvailablePackageName(packageName)) {
			KLog.d(TAG, "packagename error.");
			onCallbackRequestByError(-8);
			return;
		}
		// パッケージバージョンチェック
		checkVersion( packageName );
	}

	/*
	 * 本体処理（認証完了後＆権限あり）
	 */
	@Override
	protected void executeFunction() {
		// Only the item lookup starts here. The receipt update happens through the confirmation
		// activity opened from mGetItemAccountCallback.
		getItemAccount(itemId);
	}

	/**
	 *認証完了後＆権限チェック後起動
	 */
	@Override
	protected void onPermissionCheckGranted() {
		initUpdateReceipt();
	}

	/**
	 * アイテム情報（残高）取得 + 利用回数更新
	 *
	 * @param itemId
	 */
	private void getItemAccount(String itemId) {
		ProtectedDataManager protectedDataManager = ProtectedDataManager.getInstance();
		try {
			protectedDataManager.loadProtectedData( getContext() );
		} catch( CriticalException e ) {
			// 何もしない
		}
		// The credentials required depend on the auth type. Types 0 and 2 need an id and market
		// auth, and type 1 also needs a password. Any other type skips the check and goes straight
		// to the request.
		int authType = protectedDataManager.getDeviceAuthType(getContext());
		switch (authType) {
			case 0:
			case 2:
				if (protectedDataManager.getAuOneId() == null ||
						!getMarketAuthManager().hasMarketAuth()) {
					reloadMarketAuth(getPackageName());
					return;
				}
				break;
			case 1:
				// パスワードも必要
				if (protectedDataManager.getAuOneId() == null ||
						protectedDataManager.getAuOnePassword() == null ||
						!getMarketAuthManager().hasMarketAuth()) {
					reloadMarketAuth(getPackageName());
					return;
				}
				break;
			default:
				break;
		}

		//同期で実行
		TelegramGetItemAccount.LogicPrameterForGetItemAccount getItemAccountParam =
				new TelegramGetItemAccount.LogicPrameterForGetItemAccount();
		getItemAccountParam.isSilentMode = true;
		getItemAccountParam.setItemId(itemId);
		getItemAccountParam.setPackageName(getPackageName());

		// The nested makeout_params carries only the item id and package name, with no
		// set_validity entry.
		TelegramMakeOutItemReceipt.LogicPrameterForMakeOutItemReceipt param =
				new TelegramMakeOutItemReceipt.LogicPrameterForMakeOutItemReceipt();
		param.setItemId(itemId);
		param.setPackageName(getPackageName());
		getItemAccountParam.put("makeout_params", param);

		startServerAccess(LogicType.GET_ITEM_ACCOUNT, mGetItemAccountCallback, getItemAccountParam);
	}


	/** アイテム情報（残高）取得コールバック */
	private AuthorizeLogicCallback mGetItemAccountCallback = new AuthorizeLogicCallback() {

		@Override
		public void taskEndCallback(LogicType logictype, LogicParameter result) throws AppException {
			KLog.funcIn(TAG, "taskEndCallback", "type", logictype);

			// アイテム一定認証エラーの場合はその後の処理はしない
			// resultCodeが異常なままここに来た場合は、
			// item_resultでエラーが無いかチェックする
			if (LogicUtil.isVerificationIdByHashMap(result)) {
				Integer resultCode = LogicUtil.getItemResult(result);
				if (resultCode != null && resultCode != 0) {
					isSpecifiedIdErrorItem = true;
					handleResultCode(resultCode, null);
	                return;
				}
			}
			// 上書き用ItemReceiptを取得する。
			ItemReceipt item = (ItemReceipt) result.get("KEY_ITEM");
			if (item == null) {
				onCallbackRequestByError(-99);
				return;
			}
			// The caller's values overwrite the fetched item before the availability check and
			// before the item goes into the confirmation intent.
			item.setCommodityId(commodityId);
			item.setPayInfoNo(payInfoId);
			item.setSummary(summary);

			// アイテムが使用可能か判断する
			final int error = checkItemAvailable(item);
			// A non-zero result is already a caller code such as -23, -8, -28 or -2, and
			// handleResultCode passes negative codes through unchanged.
			if ( error != 0 ) {
				handleResultCode(error, null);
				return;
			}

			Intent confirmIntent = ActivityConfirmPayment.createIntentForReceipt(
					ActivityConfirmPayment.REQUEST_TYPE.REQUEST_UPDATE_RECEIPT,
					getContext(),
					getPackageName(),
					item,
					null,
					needConfirm,
					null,
					null);
			// フォアグランドチェック
			if (checkForeground() == false) {
				// The intent is built before this check. Outside the foreground, -99 is sent and
				// no activity starts.
				onCallbackRequestByError(-99);
				return;
			}

			startUiActivity(confirmIntent, new IAppAuthorizeServiceStub.ResultReceiver() {
				@Override
				public void onReceive(Context context, int resultCode,
						Bundle resultBundle) {
					// The activity's code and Bundle decide the outcome, so success and result_xml
					// come from the activity, not from the lookup.
					handleResultCode(resultCode, resultBundle);
				}
			});

			// Any later lookup on this instance before the next updateReceipt call passes false.
			needConfirm = false;
			KLog.funcOut(TAG, "taskEndCallback");
		}

		@Override
		protected void onUncaughtError(LogicType logictype, LogicParameter result) {
			int resultCode = result.getResultCode();
			if(resultCode == 0) {
				// handleResultCode treats 0 as success, so a zero code reaching the error path is
				// turned into -99.
				resultCode = -99;
			}

			handleResultCode(resultCode,null);
		}
	};

	/**
	 * アイテムの利用期間や利用回数を判断し、使用可否を判断する
	 *
	 * @param item ItemReceipt
	 * @return アイテムが普通に使える場合0
	 */
	private int checkItemAvailable(ItemReceipt item) {
		// itemFlg stays 0 when getItemFlg is null or non-numeric, which falls to the default case
		// and returns -2.
		int itemFlg = 0;
		try {
			itemFlg= Integer.parseInt(item.getItemFlg());
		} catch (NumberFormatException nfe) {
			// 解析できない場合は想定外の種別として扱う
		}
		switch (itemFlg) {
		// Flag 1 counts uses: a use remains only while validity count exceeds used count, and
		// count must be the next use number. For example, with validity 5 and used 2, count "3"
		// passes and "4" gives -28. With used 5, the result is -23.
		case 1:
			// アイテム管理情報がDB上に存在しない場合エラー
			if (item.hasReceiptInfo() == false) {
				return -23;
			}
			// 利用回数が残っているかのチェック
			if (item.getValidityCountInt() <= item.getUsedCountInt()) {
				return -23;
			}
			// 呼び出しパラメータを見て整合性をチェック
			if (TextUtils.isEmpty(count) || !TextUtils.isDigitsOnly(count)) {
				// An empty or non-digit count returns -8. For example, "-1" and "2a" both fail.
				return -8;
			}
			if(Integer.parseInt(count) != item.getUsedCountInt() + 1) {
				return -28;
			}
			break;
		// Flag 2 needs only stored receipt info.
		case 2:
			// アイテム管理情報がDB上に存在しない場合エラー
			if (item.hasReceiptInfo() == false) {
				return -23;
			}
			break;
		case 3:
			// アイテム管理情報がDB上に存在しない場合エラー
			if (item.hasReceiptInfo() == false) {
				return -23;
			}
			// 期限が設定されていない場合もエラーとする
			if (item.getExpireDateInt() <= 0) {
				return -23;
			}
			break;
		default:		// 想定外の種別
			return -2;
		}
		// ここまで来ればこのアイテムは使用可能
		return 0;
	}

	/*
	 * コールバック値の完了処理
	 */
	private void handleResultCode(int resultCode, Bundle resultBundle) {
		// The Bundle is read before the switch so that success can forward result_xml and
		// receipt_hash. A non-null Bundle also overwrites isSpecifiedIdErrorItem, defaulting to
		// false, while a null Bundle leaves it as set earlier.
		String result_xml = null;
		String receipt_hash = null;
		if (resultBundle != null) {
			result_xml = resultBundle.getString("result_xml");
			receipt_hash = resultBundle.getString("receipt_hash");
			// コールバック結果からアイテムの認証を実施した結果、
			// 指定IDが不正だった場合にtrueになるフラグを取得
			isSpecifiedIdErrorItem = resultBundle.getBoolean("KEY_SPECIFIED_ID_ERROR_ITEM", false);

		}
		// 537 maps to -23 here as well. Unlisted negatives pass through and unlisted positives
		// become -2; for example, -28 from checkItemAvailable stays -28.
		switch (resultCode) {
		case 0:
			sendSuccess(resultCode, result_xml, receipt_hash, null);
			break;
		case 533:
			// DBのauth_tokenが無効なとき、再認証処理を実施する。
			reloadMarketAuth(getPackageName());
			break;
		case 404:
			onCallbackRequestByError(-24);
			break;
		case 594:
			onCallbackRequestByError(-8);
			break;
		case 537:
			onCallbackRequestByError(-23);
			break;
		case 538:
			onCallbackRequestByError(-21);
			break;
		case 501:
			showPcRelationError(getPackageName());
			break;
		case 599:
			onCallbackRequestByError(-3);
			break;
		default:
			if(resultCode < 0) {
				onCallbackRequestByError(resultCode);
			} else {
				onCallbackRequestByError(-2);
			}
			break;
		}
	}

	/*
	 * 認証成功時に本体処理を実行する
	 */
	@Override
	protected void onAuthorizeSuccess() {
		executeFunction();
	}

	/**
	 * IAppAuthorizeServiceCallbackに対してエラーコードを伝える（失敗時）
	 *
	 * @param errorCode
	 */
	@Override
	protected void onCallbackRequestByError(final int errorCode) {
		sendResult(new AuthResultCallback() {
			@Override
			public void onSendResult(IAppAuthorizeServiceCallback callback)
					throws RemoteException {
				if ( errorCode == -3 ){
					showMaintenanceDialog();
				}
				// Errors send null for result_xml and receipt_hash. -93 adds the map with the
				// settings intent, and -3 also shows the maintenance dialog.
				Map<String, Object> resultInfoMap = null;
				if (errorCode == -93) {
					resultInfoMap = new HashMap<String, Object>();
					resultInfoMap.put( "intent", KPackageManager.createAstSettingIntent() );
				}
				callback.onUpdateReceiptResult(errorCode, null, null, resultInfoMap);
			}
		});
	}

	/**
	 * IAppAuthorizeServiceCallbackに対してエラーコードを伝える（成功時）
	 *
	 * @param errorCode
	 */
	private void sendSuccess(final int errorCode, final String result_xml, final String receipt_hash,
			Map<String, Object> resultInfoMap) {
		sendResult(new AuthResultCallback() {
			@Override
			public void onSendResult(IAppAuthorizeServiceCallback callback)
					throws RemoteException {
				if ( errorCode == -3 ){
					showMaintenanceDialog();
				}
				// result_xml and receipt_hash come from the activity's Bundle and are null when no
				// Bundle was returned.
				callback.onUpdateReceiptResult(errorCode, result_xml, receipt_hash, null);
			}
		});
	}
}
