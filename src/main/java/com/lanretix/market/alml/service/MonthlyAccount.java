/*
 * Runs a join or resign request for monthly billing on behalf of a calling package and reports the
 * outcome to that package's callback. A public entry method records the request type and package,
 * registers the callback and runs a background permission check. When that check fails, a
 * permission activity runs first and onPermissionCheckGranted resumes the request. The request
 * then checks a setting and the package name before handing off to checkVersion. The base class
 * calls back into executeFunction or onAuthorizeSuccess, which query the billing state, open a
 * confirmation screen and map that screen's result code into the value sent back. mType,
 * mPackageName and needConfirm are shared by every step, so each public call overwrites the state
 * of any earlier request.
 */
package com.lanretix.market.alml.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;

import com.lanretix.market.DeviceInfoWrapper;
import com.lanretix.market.activity.ActivityConfirmPayment;
import com.lanretix.market.data.ApplicationInfo;
import com.lanretix.market.data.CpAppAccessManager;
import com.lanretix.market.device.MarketAuthManager;
import com.lanretix.market.device.ProtectedDataManager;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.CriticalException;
import com.lanretix.market.logic.LogicCallback;
import com.lanretix.market.logic.LogicManager;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.logic.LogicType;
import com.lanretix.market.util.KPackageManager;
import com.lanretix.market.util.SelfPermissionChecker;

import java.util.HashMap;
import java.util.Map;

/**
 *
 * JaPU継続課金処理を行うサービス.
 *
 */
public class MonthlyAccount extends AuthorizeBase {

	/**
	 * Holds TYPE_JOIN or TYPE_RESIGN for the current request. It picks the branch in the billing
	 * callback, the callback method in sendResult and the path resumed after the permission check.
	 * While it is still 0, sendResult only unregisters the callback.
	 */
	private int mType = 0;
	private String mPackageName = null;

	/** 入会種別 */
	private static final int TYPE_JOIN = 1;
	/** 解約種別 */
	private static final int TYPE_RESIGN = 2;

	/**
	 * Reset to true by each public request and passed into the confirmation intent. It is cleared
	 * once a screen has actually started, so any later screen in the same request gets false.
	 */
	private boolean needConfirm = true;

	/**
	 * kddi継続課金情報を保持する Class。
	 */
	private class MonthlyBilling {

		/**
		 * These are the parseInt fallbacks for a null or non-numeric server string. Both are 9, so
		 * a missing billing value reads as not charged. Only CHARGED makes isCharged true.
		 */
		static final int NOT_CHARGE_FIRST = 9;	/* 初回未計上 */
		static final int CHARGED = 1;			/* 計上済み */
		static final int NOT_CHARGED = 9;		/* 未計上 */

		int billing;
		String price;
		String amount;
		int firstAccount;

		boolean isCharged() {
			return this.billing == CHARGED;
		}

		void setBilling(String billing) {
			this.billing = parseInt(billing, NOT_CHARGED);
		}

		void setPrice(String price) {
			this.price = price;
		}

		void setAmount(String amount) {
			this.amount = amount;
		}

		void setFirstAccount(String firstAccount) {
			this.firstAccount = parseInt(firstAccount, NOT_CHARGE_FIRST);
		}
	}

	/**
	 * JaPU継続課金の課金状態照会プロミスロジックのコールバック。
	 */
	private LogicCallback mGetMonthlyAccountCallback = new AuthorizeLogicCallback() {

		@Override
		public void taskEndCallback(LogicType logic, LogicParameter param) throws AppException {
			// Turns the logic's string results into numbers. For example, KEY_BILLING "1" gives
			// billing 1, which counts as charged, while an absent KEY_BILLING or "x" gives 9,
			// which counts as not charged.
			MonthlyBilling billing = new MonthlyBilling();
			billing.setBilling((String) param.get("KEY_BILLING"));
			billing.setPrice((String) param.get("KEY_BILL_PRICE"));
			billing.setAmount((String) param.get("KEY_BILL_AMOUNT"));
			billing.setFirstAccount((String) param.get("FIRST_ACCOUNT"));
			ApplicationInfo resultInfo = (ApplicationInfo)param.get("KEY_APPLICATION");

			// A join on a charged account reports -11 and a resign on an uncharged one reports
			// -13; otherwise the confirmation screen opens. Any other mType sends nothing.
			switch (mType) {
			case TYPE_JOIN:
				if (billing.isCharged()) {
					// 計上済み
					sendResult(-11);
				} else {
					// 未計上
					joinMonthlyAccount(billing, resultInfo);
				}
				break;

			case TYPE_RESIGN:
				if (!billing.isCharged()) {
					// 未計上
					sendResult(-13);
				} else {
					// 計上済み
					resignMonthlyBilling(billing, resultInfo);
				}
				break;
			}
		}

		@Override
		protected void onUncaughtError(LogicType logic, LogicParameter param) {
			// 404 becomes -14. 533 restarts market auth for the package instead of reporting a
			// result. Every other code becomes -2.
			switch(param.getResultCode()) {
			case 404:
				sendResult(-14);
				break;

			case 533:
				reloadMarketAuth(getPackageName());
				break;

			default :
				sendResult(-2);
				break;
			}
		}
	};

	/**
	 * 入会コールバック。
	 */
	private IAppAuthorizeServiceStub.ResultReceiver mJoinReceiver = new IAppAuthorizeServiceStub.ResultReceiver() {

		@Override
		public void onReceive(Context context, int resultCode, Bundle resultData) {
			// Join and resign share the same result handling; only mType decides which callback
			// method sendResult calls.
			handleResultCode(resultCode);
		}
	};

	/**
	 * 解約コールバック。
	 */
	private IAppAuthorizeServiceStub.ResultReceiver mResignReceiver = new IAppAuthorizeServiceStub.ResultReceiver() {

		@Override
		public void onReceive(Context context, int resultCode, Bundle resultData) {
			handleResultCode(resultCode);
		}
	};

	/**
	 * コンストラクタ。
	 *
	 * @param logicManager ロジックマネージャ
	 * @param deviceInfoWrapper デバイス情報ラッパー
	 * @param marketAuthManager マーケティング認証管理インターフェース
	 */
	protected MonthlyAccount(Context context, LogicManager logicManager,
			MarketAuthManager marketAuthManager, CpAppAccessManager accessManager,
			DeviceInfoWrapper deviceInfoWrapper) {
		super(context, logicManager, marketAuthManager, accessManager, deviceInfoWrapper);
	}

	/**
	 * ＪａＰＵを継続課金会へ入会する。
	 * <p/>
	 * 入会後はコールバック{@link IAppAuthorizeServiceCallback#onJoinMonthlyAccountResult}が実行される。
	 *
	 * @param packageName CPアプリのmanifest上のパッケージ名。
	 * @param callback コールバック。
	 */
	public void joinMonthlyAccount(String packageName, IAppAuthorizeServiceCallback callback) {
		// Must be set before the permission check, because onPermissionCheckGranted and the later
		// callbacks read these fields.
		this.mType = TYPE_JOIN;
		this.mPackageName = packageName;
		initinalize(callback, packageName);
		this.needConfirm = true;

		if (callback != null) {
			this.mCallbackList.register(callback, packageName);
		}
		SelfPermissionChecker checker = new SelfPermissionChecker();
		if (!checker.backgroundCheck(this.getContext(), false, false, !checkForeground())) {
			startActivityPermissionCheck();
			return;
		}
		initJoinMonthlyAccount();
	}

	/**
	 * JaPU継続課金入会を開始する.
	 */
	private void initJoinMonthlyAccount() {
		// Checks run in order: the setting first (-93, whose result also carries a settings
		// Intent), then package validity (-8), and only then checkVersion.
		if (!KPackageManager.isAuOneIdSettingEnabled(this.getContext())) {
			onCallbackRequestByError(-93);
			return;
		}

		if (!isAvailablePackageName(this.mPackageName)) {
			onCallbackRequestByError(-8);
			return;
		}
		checkVersion(this.mPackageName);
	}

	/**
	 * ＪａＰＵ継続課金を解約する。
	 * <p/>
	 * 解約後はコールバック{@link IAppAuthorizeServiceCallback#onResignMonthlyAccountResult}が実行される。
	 *
	 * @param packageName CPアプリのmanifest上のパッケージ名。
	 * @param callback コールバック。
	 */
	public void resignMonthlyAccount(String packageName, IAppAuthorizeServiceCallback callback) {
		// Same sequence as the join request; only mType differs, which steers the shared later
		// steps to the resign branch.
		this.mType = TYPE_RESIGN;
		this.mPackageName = packageName;
		initinalize(callback, packageName);
		this.needConfirm = true;


		if (callback != null) {
			this.mCallbackList.register(callback, packageName);
		}
		SelfPermissionChecker checker = new SelfPermissionChecker();
		if (!checker.backgroundCheck(this.getContext(), false, false, !checkForeground())) {
			startActivityPermissionCheck();
			return;
		}
		initResignMonthlyAccount();
	}

	/**
	 * JaPU継続課金解約を開始する.
	 */
	private void initResignMonthlyAccount() {
		if (!KPackageManager.isAuOneIdSettingEnabled(this.getContext())) {
			onCallbackRequestByError(-93);
			return;
		}

		if (!isAvailablePackageName(this.mPackageName)) {
			onCallbackRequestByError(-8);
			return;
		}
		checkVersion(this.mPackageName);
	}

	/**
	 * マーケット認証の成功時に継続課金情報を取得する。
	 */
	private void getMonthlyAccount() {
		// True means the stored credentials are enough to query billing. It stays true for any
		// device auth type other than 0, 1 or 2.
		boolean reLogin = true;

		final ProtectedDataManager manager = ProtectedDataManager.getInstance();

		try {
			manager.loadProtectedData(this.getContext());
		} catch (CriticalException e) {
		}

		// reLogin が false の場合はマーケット認証をやり直す
		switch (manager.getDeviceAuthType(this.getContext())) {
		case 0 :
		case 2 :
			reLogin = (
					(manager.getAuOneId() != null) &&
					getMarketAuthManager().hasMarketAuth());
			break;

		case 1 :
			reLogin = (
					(manager.getAuOneId() != null) &&
					(manager.getAuOnePassword() != null) &&
					getMarketAuthManager().hasMarketAuth());
			break;
		}

		// When credentials are lacking, market auth is rerun instead of querying billing, and
		// nothing is sent to the callback here.
		if (!reLogin) {
			reloadMarketAuth(this.getPackageName());
            return;
		}

		LogicParameter param = new LogicParameter();
		// The query runs silently through interruptStart; its result arrives in taskEndCallback or
		// onUncaughtError of mGetMonthlyAccountCallback.
		param.isSilentMode = true;

		param.put("package_name", this.getPackageName());
		this.getLogicManager().interruptStart(LogicType.GET_MONTHLY_BILLING,
				mGetMonthlyAccountCallback, param);
	}

	/**
	 * JaPU継続課金会員になる。
	 *
	 * @param resultInfo 取得成功したアプリケーション情報。
	 */
	private void joinMonthlyAccount(MonthlyBilling billing, ApplicationInfo resultInfo) {
		String price = billing.price;
		String tax = billing.amount;

		// The price is required for the screen, so a null price reports -2. A null amount is
		// passed on as the tax argument.
		if (price == null) {
			sendResult(-2);
			return;
		}

		int free = billing.firstAccount;

		// 入会確認のUIを起動する
		Intent intent = ActivityConfirmPayment.createIntentForMonthly(
				ActivityConfirmPayment.REQUEST_TYPE.REQUEST_MONTH_BILLING_JOIN,
				this.getContext(), this.getPackageName(),
				resultInfo.getApplicationId(), resultInfo.getApplicationName(),
				price, free, this.needConfirm, tax);

		// The intent is built first, but when the app is not in the foreground the request ends
		// with -99 and needConfirm keeps its value.
		if (!checkForeground()) {
				onCallbackRequestByError(-99);
			return;
		}
		this.startUiActivity(intent, mJoinReceiver);
		// Cleared only after the screen has started, so a failed foreground check does not consume
		// the confirmation.
		this.needConfirm = false;
	}

	/**
	 * JaPU継続課金を解約する。
	 *
	 * @param resultInfo 取得成功したアプリケーション情報。
	 */
	private void resignMonthlyBilling(MonthlyBilling billing, ApplicationInfo resultInfo) {
		// Mirrors the join path except for the request type and the receiver that gets the
		// screen's result.
		String price = billing.price;
		String tax = billing.amount;

		if (price == null) {
			sendResult(-2);
			return;
		}

		int free = billing.firstAccount;

		// 解約確認のUIを起動する
		Intent intent = ActivityConfirmPayment.createIntentForMonthly(
				ActivityConfirmPayment.REQUEST_TYPE.REQUEST_MONTH_BILLING_RESIGN,
				this.getContext(), this.getPackageName(),
				resultInfo.getApplicationId(), resultInfo.getApplicationName(),
				price, free, this.needConfirm, tax);

		if (!checkForeground()) {
			onCallbackRequestByError(-99);
			return;
		}

		this.startUiActivity(intent, mResignReceiver);
		this.needConfirm = false;
	}

	/**
	 * 結果をコールバックに送信する。
	 *
	 * @param resultCode 結果コード。
	 */
	private void sendResult(final int resultCode) {
		sendResult(resultCode, 0);
	}

	private void sendResult(final int resultCode, final int milisecond) {
		sendResult(new AuthResultCallback() {

			@Override
			public void onSendResult(IAppAuthorizeServiceCallback callback) throws RemoteException {

				// Code -3 also shows the maintenance dialog before the callback fires. Code -93
				// attaches the settings Intent under the key "intent"; every other code passes a
				// null map.
				if (resultCode == -3) {
					showMaintenanceDialog();
				}

				Map<String, Intent> results = null;

				if (resultCode == -93) {
					results = new HashMap<String, Intent>();
					results.put("intent",
							KPackageManager.createAstSettingIntent());
				}

				switch (mType) {

				case TYPE_JOIN:
					callback.onJoinMonthlyAccountResult(resultCode, results);
					break;

				case TYPE_RESIGN:
					callback.onResignMonthlyAccountResult(resultCode, results);
					break;

				// Without a known request type, no result method is called and the callback is
				// removed.
				default :
					mCallbackList.unregister(callback);
					break;
				}
			}
		});
	}

	/**
	 * After authorization succeeds, the flow always continues with the billing query.
	 */
	@Override
	protected void onAuthorizeSuccess() {
		getMonthlyAccount();
	}

	/**
	 * The base class's normal execution step also starts the billing query.
	 */
	@Override
	protected void executeFunction() {
		getMonthlyAccount();
	}

	/**
	 * Errors found by the base class leave through the same result path, so they reach the join or
	 * resign method chosen by mType.
	 */
	@Override
	protected void onCallbackRequestByError(int resultCode) {
		sendResult(resultCode);
	}

	/**
	 * 文字列から整数に変換する。
	 *
	 * @param value 変換前文字列。
	 * @param defaultValue 変換できない場合の値。
	 *
	 * @return 数値。
	 */
	private int parseInt(String value, int defaultValue) {
		// Null or non-numeric input returns the default. For example, "12" gives 12, while "" or "
		// 1" gives the default, because Integer.parseInt does not trim.
		if (value == null) {
			return defaultValue;
		}

		try {
			return Integer.parseInt(value);

		} catch(NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * UIからのコールバックの結果を判断して次の処理を行う。
	 *
	 * @param result コード。
	 */
	private void handleResultCode(int result) {
		// Maps the screen's code to a result. 0 passes through as success, 404 becomes -14, 521
		// and 543 become -91, and 599 becomes -3. Codes 501, 589, 534, 578 and 579 show a
		// base-class error screen, and 533 reruns market auth; none of these six sends a result
		// here.
		switch(result) {
		case 0:
			// 成功
			sendResult(result);
			break;

		case 404:
			sendResult(-14);
			break;

		case 501:
			showPcRelationError(this.getPackageName());
			break;

		case 521:
		case 543:
			onCallbackRequestByError(-91);
			break;

		case 589:
			showDeisyLockError(this.getPackageName());
			break;

		case 599:
			onCallbackRequestByError(-3);	// メンテナンス
			break;

		case 533:
			reloadMarketAuth(this.getPackageName());
			break;

		case 534:
			showCaptchAuthError(this.getPackageName());
			break;

		case 578:
			showPasswordFormatError(this.getPackageName());
			break;

		case 579:
			this.showPasswordForceChangeError(getPackageName());
			break;

		default :
			// Negative codes are passed through as they are, and unknown positive codes become -2.
			// For example, -99 stays -99 and 600 becomes -2.
			if (result < 0) {
				sendResult(result);
			} else {
				sendResult(-2);
			}
			break;
		}
	}

	@Override
	protected void onPermissionCheckGranted() {
		// Resumes the request that the permission check paused. If mType is 0, nothing happens.
		switch (this.mType) {

		case TYPE_JOIN:
			initJoinMonthlyAccount();
			break;

		case TYPE_RESIGN:
			initResignMonthlyAccount();
			break;
		}
	}
}
