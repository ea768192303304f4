/*
 * Handles a setItemValidity request from a calling app. It stores the arguments in fields, runs
 * initinalize and a background permission check, validates the arguments, and then hands off to
 * checkVersion. executeFunction sends a GET_ITEM_ACCOUNT request. If the returned item has item
 * flag 2, a SET_ITEM_VALIDITY request is built from the same fields. Results reach the caller's
 * onSetItemValidityResult through sendResult, either from handleResultCode or
 * onCallbackRequestByError. The fields are the shared state across these asynchronous steps, so
 * they must be set before any of the steps runs.
 */
package com.lanretix.market.alml.service;

import android.content.Context;
import android.os.RemoteException;

import com.lanretix.market.DeviceInfoWrapper;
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
import com.lanretix.market.util.KStringUtil;
import com.lanretix.market.util.LogicUtil;
import com.lanretix.market.util.SelfPermissionChecker;

import java.util.HashMap;
import java.util.Map;

/**
 * @brief 管理サービス setItemValidity の本体クラス（有効化フラグ 1／9 のみ対応）
 *
 */
public class SetItemValidity extends AuthorizeBase {
	/** ログ用 TAG */
	private static final String TAG = "SetItemValidity";

	/**
	 * Request arguments kept between the asynchronous steps. setItemValidity overwrites all five
	 * on each call, and the validation and server steps read them later instead of taking them as
	 * parameters.
	 */
	private String itemId;
	private String packageName;
	private String commodityId;
	private int    validityFlg;
	private String payInfoId;

	/**
	 * コンストラクタ
	 *
	 * @param context
	 * @param logicMgr
	 * @param marketAuthMgr
	 * @param deviceInfoWrapper
	 */
	public SetItemValidity(Context context,
			LogicManager logicMgr, MarketAuthManager marketAuthMgr,
			DeviceInfoWrapper deviceInfoWrapper ) {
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
	 * @param validityFlg  有効化フラグ
	 */
	public void setItemValidity(String packageName,
			IAppAuthorizeServiceCallback callback,
			String itemId,
			String payInfoId,
			String commodityId,
			int    validityFlg ) {
		// The arguments are stored before initialization so that the permission path keeps them.
		// That path goes through onPermissionCheckGranted, which calls initSetItemValidity with no
		// parameters.
		this.packageName = packageName;
		this.itemId = itemId;
		this.commodityId = commodityId;
		this.validityFlg = validityFlg;
		this.payInfoId = payInfoId;

		// 初期化処理実施(権限チェック）
		if (initinalize(callback, packageName) == false) {
			// When initinalize returns false, this method stops without sending a result itself.
			return;
		}

		// 権限チェック
		new SelfPermissionChecker();
		// The negation of checkForeground is passed as the last argument. On failure,
		// startActivityPermissionCheck runs instead, and validation is reached later through
		// onPermissionCheckGranted.
		if (!SelfPermissionChecker.backgroundCheck( getContext(), false, false,
				!checkForeground())) {
			startActivityPermissionCheck();
			return;
		}

		// 有効化フラグ更新の実処理へ
		initSetItemValidity();
	}

	/**
	 * 引数チェック
	 */
	private void initSetItemValidity() {

		// au ID 設定チェック
		if (!KPackageManager.isAuOneIdSettingEnabled(getContext())) {
			// This check runs before every argument check, so a disabled setting reports -93 even
			// when the arguments are also bad. For -93, onCallbackRequestByError attaches a
			// settings intent.
			onCallbackRequestByError(-93);
			return;
		}
		// ItemId入力チェック
		if (itemId == null ||
				itemId.length() == 0 || itemId.length() > 13) {
			// itemId must be 1 to 13 characters. Null, empty or, for example, a 14-character id
			// returns -8.
			KLog.d(TAG, "itemId error.");
			onCallbackRequestByError(-8);
			return;
		}
		// 課金情報番号チェック
		if (payInfoId != null && payInfoId.length() > 16) {
			// payInfoId is optional: null passes, and only a length above 16 fails.
			onCallbackRequestByError(-8);
			return;
		}
		// 商品IDチェック
		if (commodityId != null && commodityId.length() > 255) {
			// commodityId is optional: null passes, while for example a 256-character id fails
			// with -8.
			onCallbackRequestByError(-8);
			return;
		}
		// パッケージ名チェック
		if (!isAvailablePackageName(packageName)) {
			KLog.d(TAG, "packagename error.");
			onCallbackRequestByError(-8);
			return;
		}
		// 有効化フラグチェック
		if(validityFlg != 1 && validityFlg != 9) {
			// Only 1 and 9 pass. For example, 0 or 2 returns -8.
			KLog.d(TAG, "validityFlag error.");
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
		// Only the item lookup starts here. The validity update itself is sent from
		// mGetItemAccountCallback once the lookup succeeds.
		getItemAccount(itemId);
	}

	/**
	 *認証完了後＆権限チェック後起動
	 */
	@Override
	protected void onPermissionCheckGranted() {
		// Repeats the full argument validation using the fields stored by setItemValidity.
		initSetItemValidity();
	}

	/**
	 *引数のアイテムIDを用いて、アイテムの存在を確認する。
	 * 確認後コールバック内で setItemValidity を実行する。
	 *
	 * @param itemId
	 */
	private void getItemAccount(String itemId) {
		// 端末情報の読込を行う
		ProtectedDataManager protectedDataManager = ProtectedDataManager.getInstance();
		// A CriticalException while loading is ignored. The getAuOneId null check below then
		// decides whether authentication is reloaded.
		try {
			protectedDataManager.loadProtectedData( getContext() );
		} catch (CriticalException e) {
			// 何もしない
		}
		if (protectedDataManager.getAuOneId() == null ||
				!getMarketAuthManager().hasMarketAuth()) {
			// A missing id or missing market auth triggers reloadMarketAuth and ends this attempt
			// without a server request or a result.
			reloadMarketAuth(getPackageName());
			return;
		}

		//同期で実行
		TelegramGetItemAccount.LogicPrameterForGetItemAccount getItemAccountParam =
				new TelegramGetItemAccount.LogicPrameterForGetItemAccount();
		getItemAccountParam.isSilentMode = true;
		getItemAccountParam.setItemId(itemId);
		getItemAccountParam.setPackageName(packageName);

		// A MakeOutItemReceipt parameter marked with set_validity is nested under makeout_params.
		// It carries only the item id and package name; commodityId, payInfoId and validityFlg are
		// sent in the second request.
		TelegramMakeOutItemReceipt.LogicPrameterForMakeOutItemReceipt param =
				new TelegramMakeOutItemReceipt.LogicPrameterForMakeOutItemReceipt();
		param.setItemId(itemId);
		param.setPackageName(packageName);
		//有効化モード
		param.put("set_validity", true);
		getItemAccountParam.put("makeout_params", param);

		startServerAccess(LogicType.GET_ITEM_ACCOUNT, mGetItemAccountCallback, getItemAccountParam);
	}

	/*
	 * アイテム情報（残高）取得レスポンス処理
	 */
	private AuthorizeLogicCallback mGetItemAccountCallback = new AuthorizeLogicCallback() {
		// A non-zero item result from verification goes to handleResultCode with
		// isSpecifiedIdErrorItem set. Otherwise the update is sent only if all three hold: the
		// item flag is 2, KEY_ITEM is non-null, and the result code is not 404.
		@Override
		public void taskEndCallback(LogicType logictype, LogicParameter result)
				throws AppException {
			// アイテム一定認証エラーの場合はその後の処理はしない
			// resultCodeが異常なままここに来た場合は、
			// item_resultでエラーが無いかチェックする
			if (LogicUtil.isVerificationIdByHashMap(result)) {
				// A null or zero item result falls through to the flag checks below.
				Integer resultCode = LogicUtil.getItemResult(result);
				if (resultCode != null && resultCode != 0) {
					isSpecifiedIdErrorItem = true;
					handleResultCode(resultCode, null, null);
	                return;
				}
			}

			// アイテム種別が2以外の場合エラー
			int itemFlg = KStringUtil.parseInt(
					(String) result.get("KEY_ITEM_FLG"), -1);
			// -1 is passed as the parse fallback, and only a value of 2 continues. For example, a
			// flag of "1" yields -27.
			if (itemFlg != 2) {
				onCallbackRequestByError(-27);
				return;
			}

			// 上書き用ItemReceiptを取得する。
			ItemReceipt item = (ItemReceipt) result.get("KEY_ITEM");
			if (item == null) {
				onCallbackRequestByError(-99);
				return;
			}
			// This runs after the null-item check, so a null item reports -99 whatever the result
			// code.
			if (404 == result.getResultCode()) {
				onCallbackRequestByError(-99);
				return;
			}
			// 有効化フラグを更新する
			setItemValidity();
		}

		@Override
		protected void onUncaughtError(LogicType logictype, LogicParameter result) {
			// Maps 404 to -24, 594 to -8 and every other code to -2. So 533 here yields -2 rather
			// than calling reloadMarketAuth.
			int resultCode = result.getResultCode();
			switch (resultCode) {
				case 404:
					onCallbackRequestByError(-24);
					break;
				case 594:
					onCallbackRequestByError(-8);
					break;
				default:
					onCallbackRequestByError(-2);
					break;
			}
		}
	};

	/*
	 * 有効化フラグを更新する
	 */
	private void setItemValidity() {
		// 端末情報の読込を行う
		ProtectedDataManager protectedDataManager = ProtectedDataManager.getInstance();
		// Credentials are checked again before the update request. A missing id or missing market
		// auth reloads authentication, and no update is sent.
		try {
			protectedDataManager.loadProtectedData( getContext() );
		} catch( CriticalException e ) {
			// 何もしない
		}
		if (protectedDataManager.getAuOneId() == null ||
				!getMarketAuthManager().hasMarketAuth()) {
			reloadMarketAuth(getPackageName());
			return;
		}

		// サーバーへアクセス
		TelegramMakeOutItemReceipt.LogicPrameterForMakeOutItemReceipt param =
				new TelegramMakeOutItemReceipt.LogicPrameterForMakeOutItemReceipt();
		// Unlike the lookup, this request carries commodityId, payInfoId and validityFlg taken
		// from the fields.
		param.setItemId(itemId);
		param.setPackageName(packageName);
		param.setCommodityId(commodityId);
		param.setPayInfoNo(payInfoId);
		param.setValidityFlg(validityFlg);
		// 常に同期で実行
		param.isSilentMode = true;

		startServerAccess(LogicType.SET_ITEM_VALIDITY, mSetItemValidateCallback, param);
	}

	/*
	 * setItemValidityレスポンス処理
	 */
	public AuthorizeLogicCallback mSetItemValidateCallback = new AuthorizeLogicCallback() {
		// Uses the same verification-result check as the lookup. If it passes, success is reported
		// as code 0 without reading anything else from result.
		@Override
		public void taskEndCallback(LogicType logictype, LogicParameter result)
				throws AppException {
			// アイテム一定認証エラーの場合はその後の処理はしない
			// resultCodeが異常なままここに来た場合は、
			// item_resultでエラーが無いかチェックする
			if (LogicUtil.isVerificationIdByHashMap(result)) {
				Integer resultCode = LogicUtil.getItemResult(result);
				if (resultCode != null && resultCode != 0) {
					isSpecifiedIdErrorItem = true;
					handleResultCode(resultCode, null, null);
	                return;
				}
			}

			handleResultCode(0, null, null);
		}

		@Override
		protected void onUncaughtError(LogicType logictype, LogicParameter result) {
			int resultCode = result.getResultCode();
			// All server errors on the update go through handleResultCode, so 533 here does call
			// reloadMarketAuth.
			handleResultCode(resultCode, null, null);
		}
	};

	/*
	 * コールバック値の完了処理
	 */
	private void handleResultCode(int resultCode, String duplicateXml, String receiptHash) {
		// 0 succeeds, 533 reloads auth, and 501 shows a package error. The other listed codes map
		// to fixed negatives, an unlisted negative passes through unchanged, and an unlisted
		// positive becomes -2. For example, -23 stays -23 and 500 becomes -2.
		switch (resultCode) {
		case 0:
			// duplicateXml and receiptHash are null at every call in this class.
			sendSuccess(resultCode, duplicateXml, receiptHash, null);
			break;
		case 533:
			// DBのauth_tokenが無効なとき、再認証処理を実施する。
			reloadMarketAuth(getPackageName());
			break;
		case 538:
			onCallbackRequestByError(-21);
			break;
		case 404:
			onCallbackRequestByError(-24);
			break;
		case 594:
			onCallbackRequestByError(-8);
			break;
		case 501:
			showPcRelationError(getPackageName());
			break;
		case 599:
			onCallbackRequestByError(-3);
			break;
		default:
			if (resultCode < 0) {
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
		// -3 also shows the maintenance dialog before the code is sent. -93 sends a map whose
		// "intent" entry comes from createAstSettingIntent, and every other code sends a null map.
		sendResult(new AuthResultCallback() {
			@Override
			public void onSendResult(IAppAuthorizeServiceCallback callback)
					throws RemoteException {
				if ( errorCode == -3 ){
					showMaintenanceDialog();
				}
				Map<String, Object> resultInfoMap = null;
				if (errorCode == -93) {
					resultInfoMap = new HashMap<String, Object>();
					resultInfoMap.put( "intent", KPackageManager.createAstSettingIntent() );
				}
				callback.onSetItemValidityResult(errorCode, resultInfoMap);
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
				// The caller receives only the code and a null map; result_xml, receipt_hash and
				// resultInfoMap are not forwarded.
				callback.onSetItemValidityResult(errorCode, null);
			}
		});
	}
}
