/*
 * Fetches an app list for a requested delivery type and reports it, or an error code, as a bundle
 * under one result action. start reads the delivery type and referer from the incoming intent and
 * checks permissions. It then either goes straight to the parameter check or first runs a version
 * check, which continues only on success. After the type is validated, a data saver check may
 * divert to a dialog or to a network error. Otherwise an authorization step, whose outcome is
 * ignored, may run before getList queues a silent logic request. That request's callback turns the
 * returned list into parallel arrays, with each app's install state computed on the device.
 */
package com.lanretix.market.auinitialsetting;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanretix.market.activity.ActivityDataSaverEnable;
import com.lanretix.market.data.ApplicationInfo;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.logic.LogicCallback;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.logic.LogicType;
import com.lanretix.market.service.DataSaverEnableDialogFinishReceiver;
import com.lanretix.market.util.AuthChecker;
import com.lanretix.market.util.DataSaverUtil;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.KPackageManager;
import com.lanretix.market.util.KStringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DownloadAppListManager extends AuInitialSettingManagerBase {

	private static final String TAG = DownloadAppListManager.class.getSimpleName();

	private static final String KEY_DELIVERY_TYPE = "KEY_DELIVERY_TYPE";
	private static final String KEY_REFERER = "KEY_REFERER";

	/** 結果を返すIntentのアクション */
	private static final String INTENT_ACTION = "com.lanretix.market.auinitialsetting.downloadapplist.result";

	/** レスポンスするエントリ */
	private static final String MARKET_GET_CP_APP_LIST_STATE = "MARKET_GET_CP_APP_LIST_STATE";
	/** レスポンスするエントリ */
	private static final String MARKET_DELIVERY_TYPE_COMMON = "MARKET_DELIVERY_TYPE_COMMON";
	/** レスポンスするエントリ */
	private static final String MARKET_APPLICATION_ID = "MARKET_APPLICATION_ID";
	/** レスポンスするエントリ */
	private static final String MARKET_PACKAGE = "MARKET_PACKAGE";
	/** レスポンスするエントリ */
	private static final String MARKET_APPLICATION_NAME = "MARKET_APPLICATION_NAME";
	/** レスポンスするエントリ */
	private static final String MARKET_SHOULDER_SENTENCE = "MARKET_SHOULDER_SENTENCE";
	/** レスポンスするエントリ */
	private static final String MARKET_ICON_URL = "MARKET_ICON_URL";
	/** レスポンスするエントリ */
	private static final String MARKET_VERSION_CODE = "MARKET_VERSION_CODE";
	/** レスポンスするエントリ */
	private static final String MARKET_VERSION_NAME = "MARKET_VERSION_NAME";
	/** レスポンスするエントリ */
	private static final String MARKET_DELIVERY_TYPE = "MARKET_DELIVERY_TYPE";
	/** レスポンスするエントリ */
	private static final String MARKET_RECOMMEND = "MARKET_RECOMMEND";
	/** レスポンスするエントリ */
	private static final String MARKET_APPLICATION_PROPRIETY = "MARKET_APPLICATION_PROPRIETY";
	/** レスポンスするエントリ */
	private static final String MARKET_APPLICATION_SIZE = "MARKET_APPLICATION_SIZE";
	/** レスポンスするエントリ(割賦含み) */
	private static final String MARKET_CONTRACT_STATUS = "MARKET_CONTRACT_STATUS";

	/**
	 * Install state codes written per app to MARKET_APPLICATION_PROPRIETY by getPropriety.
	 */
	private static final int PROPRIETY_INSTALLED = 0;
	private static final int PROPRIETY_DOWNLOAD = 1;
	private static final int PROPRIETY_UPDATE = 2;
	/**
	 * Contract status used by createResult when the server value is empty.
	 */
	private static final int DEFAULT_CONTRACT_STATUS = 2;

	/**
	 * Set in start from the intent; a missing or unmatched extra becomes UNKNOWN, so it is only
	 * null before start reads the intent.
	 */
	private DeliveryType mType = null;
	private String mReferer = null;

	private DataSaverEnableDialogFinishReceiver mDatasaverReceiver = null;
	/**
	 * Whatever map the dialog reports, the caller gets ERROR_NETWORK, and the receiver is
	 * unregistered so each registration reports at most once.
	 */
	private DataSaverEnableDialogFinishReceiver.DataSaverEnableDialogCallback mDataSaverDialogCallback
		= new DataSaverEnableDialogFinishReceiver.DataSaverEnableDialogCallback() {
		@Override
		public void onResult(HashMap hm) {
			sendError(Result.ERROR_NETWORK);
			LocalBroadcastManager.getInstance(mContext.getApplicationContext()).unregisterReceiver(mDatasaverReceiver);
		}
	};


	/**
	 * 結果
	 */
	private enum Result {
		/** 成功 */
		SUCCESS(0),
		/** アプリバージョンアップ版 */
		ERROR_VERSIONUP(1),
		/** 配信種別エラー */
		ERROR_DELIVERY_TYPE(2),
		/** ネットワークエラーエラー */
		ERROR_NETWORK(3),
		/** サーバーエラー */
		ERROR_SERVER(4),
		/** 不明 */
		ERROR_UNKNOWN(9),
		/** パーミッションエラー */
		ERROR_PERMISSION(10)
		;

		/**
		 * コンストラクタ
		 * @param result 結果
		 */
		Result(int result) {
			this.result = result;
		}

		/**
		 * 結果の取得
		 * @return 結果
		 */
		private int getResult() {
			return this.result;
		}

		/**
		 * Numeric code placed in MARKET_GET_CP_APP_LIST_STATE; the codes are not contiguous, with
		 * 9 and 10 following 4.
		 */
		private int result;
	}

	/**
	 * 配信種別
	 */
	private enum DeliveryType {
		/** 強制配信... 1: 強制配信 */
		MUST_DELIVERY(1),
		/** 強制配信以外... 2: 強制配信以外 */
		NEED_DELIVERY(2),
		/** 割賦会員で強制配信...3: 割賦強制配信 */
		MUST_SEPARETE(3),
		/** 割賦会員で強制配信以外...4: 割賦強制配信以外 */
		NEED_SEPARETE(4),
		/** プリインストールアプリ...5: プリインストールアプリ */
		PRE_INSTALL(5),
		/** 不明 */
		UNKNOWN(0)
		;

		/**
		 * コンストラクタ
		 * @param type タイプ
		 */
		private DeliveryType(int type) {
			this.type = type;
		}

		/**
		 * 配信種別の取得
		 * @return 配信種別
		 */
		private int getType() {
			return this.type;
		}

		/**
		 * 数値から配信種別に変換
		 * @param type タイプ
		 * @return 配信種別
		 */
		public static DeliveryType valueOf(int type) {

			// Linear search over all constants; a value with no match yields UNKNOWN, e.g. 7 or
			// -1, and 0 matches UNKNOWN itself.
			for (DeliveryType target : DeliveryType.values()) {
				if(type == target.getType()) {
					return target;
				}
			}

			return UNKNOWN;
		}

		private int type;
	}

	public DownloadAppListManager(Context context) {
		super(context);
	}

	@Override
	public void start() {

		KLog.d(TAG, "start()");

		// mType is still null here, so the error bundle carries only the state code, with no
		// delivery type.
		if (mIntent == null) {
			sendError(Result.ERROR_UNKNOWN);
			return;
		}

		// A missing extra defaults to 0, which maps to UNKNOWN; that is rejected only later in
		// checkParam, after the permission and version checks.
		mType = DeliveryType.valueOf(mIntent.getIntExtra(KEY_DELIVERY_TYPE, 0));
		mReferer = mIntent.getStringExtra(KEY_REFERER);

		KLog.d(TAG, "MARKET_DELIVERY_TYPE_COMMON:" + mType.getType());

		if (!checkPermissionGranted()) {
			sendError(Result.ERROR_PERMISSION);
			return;
		}

		try {
			// When both checks pass, the version check is skipped; otherwise requestCheckVersion
			// runs first. An IOException from either check reports ERROR_UNKNOWN.
			if (checkKslFile() && checkCpKeyAndCpSecret(mContext)) {
				checkParam();
			} else {
				checkVersion();
			}
		} catch (IOException e) {
			sendError(Result.ERROR_UNKNOWN);
		}

	}

	/**
	 * バージョンチェック
	 */
	private void checkVersion(){

		this.requestCheckVersion(new AuInitialSettingManagerBase.CheckVersionCallback() {
			@Override
			public void onPostCheckVersion(AuInitialSettingResult result,
					LogicParameter param) {

				// Maps the version check result to this manager's codes; any result not listed
				// becomes ERROR_UNKNOWN.
				switch (result) {
				case SUCCESS:
					checkParam();
					break;
				case ERROR_VERSION:
					sendError(Result.ERROR_VERSIONUP);
					break;
				case ERROR_SERVER:
					sendError(Result.ERROR_SERVER);
					break;
				case ERROR_NETWORK:
					sendError(Result.ERROR_NETWORK);
					break;
				default:
					sendError(Result.ERROR_UNKNOWN);
				}
			}
		});

	}

	/**
	 * インテントの中身チェック処理
	 */
	private void checkParam() {

		// The type is checked here rather than in start so that both the direct path and the
		// version check path reject an unknown type.
		if (mType == DeliveryType.UNKNOWN) {
			sendError(Result.ERROR_DELIVERY_TYPE);
			return;

		}
		checkDataSaver();
	}

	private void checkDataSaver(){
		// The data saver branch ends this flow: getList is not reached from it.
		if(DataSaverUtil.isUsingDataSaverNotUsingWiFi(mContext.getApplicationContext())){
			datasaverEnable();
		} else {
			if (checkNeedAuth()) {
				checkAuth();
			} else {
				getList();
			}
		}
	}

	private void datasaverEnable(){
		// On Android 10 (Q) and later no dialog is shown: the caller gets ERROR_NETWORK at once
		// and a data saver notice is posted instead.
		if (Build.VERSION_CODES.Q <= Build.VERSION.SDK_INT) {
			sendError(Result.ERROR_NETWORK);
			DataSaverUtil.notifyDataSaverEnable(mContext);
			return;
		}
		// The receiver listens on the same action string that is passed to the activity, and it is
		// registered before the activity starts so that a broadcast on that action is not missed.
		setDatasaverEnableBroadcastReceiver();

		Intent intent = ActivityDataSaverEnable.createIntent(mContext.getApplicationContext(), true, "DATA_SAVER_FILTER_AU_INITIAL_SETTING_DOWNLOAD_APP_LIST", mPackageName, mClassName);

		mContext.startActivity(intent);
	}

	private void setDatasaverEnableBroadcastReceiver(){
		IntentFilter filter = new IntentFilter("DATA_SAVER_FILTER_AU_INITIAL_SETTING_DOWNLOAD_APP_LIST");
		mDatasaverReceiver = new DataSaverEnableDialogFinishReceiver();
		mDatasaverReceiver.setCallback(mDataSaverDialogCallback);
		LocalBroadcastManager.getInstance(mContext.getApplicationContext())
				.registerReceiver(mDatasaverReceiver, filter);
	}

	/**
	 * 認証チェック
	 */
	private void checkAuth() {

		KLog.d(TAG, "checkAuth()");

		// The callback ignores both result and stubResult, so authorization never blocks the list
		// request.
		new AuthChecker().isAuthorized(mContext.getApplicationContext(), mMarketAuthManager, new AuthChecker.AuthResultCallback() {
			@Override
			public void onResult(boolean result, int stubResult) {
				//  有効/無効に関わらず、リスト取得へ
				getList();
			}
		});
	}

	/**
	 * リスト取得処理
	 */
	private void getList() {

		KLog.d(TAG, "getList()");

		final LogicParameter param = new LogicParameter();
		param.isSilentMode = true;

		LogicType type = null;

		// Both installment types share one logic type and differ only by the apes_flg set below: 1
		// for MUST_SEPARETE and 2 for NEED_SEPARETE. The default branch returns without sending
		// any result.
		switch (mType) {

		case MUST_DELIVERY:
			type = LogicType.GET_FORCE_APP_LIST;
			break;

		case NEED_DELIVERY:
			type = LogicType.GET_OPTIONAL_APP_LIST;
			break;

		case MUST_SEPARETE:
			type = LogicType.GET_CONTRACT_DIVIDE_APP_LIST;
			break;

		case NEED_SEPARETE:
			type = LogicType.GET_CONTRACT_DIVIDE_APP_LIST;
			break;

		case PRE_INSTALL:
			type = LogicType.GET_PRE_INSTALL_APP_LIST;
			break;

		default:
			return;
		}

		// The referer is sent only when it is non-empty.
		if(!TextUtils.isEmpty(mReferer)){
			param.put("referer", mReferer);
		}

		switch (mType) {
		case MUST_SEPARETE:
			param.put("apes_flg", "1");
			break;

		case NEED_SEPARETE:
			param.put("apes_flg", "2");
			break;

		default:
			break;
		}

		mLogicManager.setQueue(type, new LogicCallback() {

			@Override
			public void taskEndCallback(LogicType type, LogicParameter result)
					throws AppException {

				// A null result is reported as a server error.
				if (result == null) {
					sendError(Result.ERROR_SERVER);
		            return;
				}

				List<ApplicationInfo> list = (List<ApplicationInfo>) result.get("KEY_APP_LIST");
				if( mType == DeliveryType.PRE_INSTALL ) {
					list = removeStubApp(list);  // プリインストールアプリはstub アプリを除く
				}
				Bundle bundle = createResult(list);
				sendResult(INTENT_ACTION, bundle);
			}

			@Override
			public void taskCancelCallback(LogicType type, LogicParameter result) {

				// A continuable telegram exception takes precedence over the result code.
				// Otherwise code 530 means ERROR_VERSIONUP and any other code means ERROR_SERVER.
				Boolean continuable = (Boolean) result.get("KEY_TELEGRAM_CONTINUABLE_EXCEPTION");
				if (continuable != null && continuable) {
					sendError(Result.ERROR_NETWORK);
				} else if (result.getResultCode() != 530){
		    		sendError(Result.ERROR_SERVER);
		    	} else {
		            sendError(Result.ERROR_VERSIONUP);
		    	}
			}
		}, param);

		// The queued task runs only after startQueue.
		mLogicManager.startQueue();
	}

	/**
	 * プリインストールアプリ リストから、stub アプリがインストール済みのアプリを除く
	 * @param list アプリリスト
	 * @return プリインストールリスト
	 */
	private List<ApplicationInfo> removeStubApp(List<ApplicationInfo> list){
		// Builds a new list, so the logic result list is left unchanged; e.g. three apps, one of
		// which has its stub installed, give two.
		List<ApplicationInfo> pre_install_list = new ArrayList<ApplicationInfo>();
		KPackageManager kpm = new KPackageManager(mContext.getApplicationContext());
		for(ApplicationInfo app: list){
			if( !kpm.isStubAppInstalled(app.getPackageName()) ){
				pre_install_list.add(app);
			}
		}
		return pre_install_list;
	}

	/**
	 * 認証が必要な配信種別かチェックを行う
	 * @return 認証が必要な配信種別の場合true
	 */
	private boolean checkNeedAuth() {

		// A null type is treated as needing no authorization.
		if (mType == null) {
			return false;
		}

		// Only NEED_DELIVERY and the two installment types go through checkAuth; MUST_DELIVERY and
		// PRE_INSTALL fetch the list directly.
		switch (mType) {
		case NEED_DELIVERY:
		case MUST_SEPARETE:
		case NEED_SEPARETE:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Flattens the list into parallel arrays where index i of every array describes the same app,
	 * so a receiver matches fields by position. An empty list gives empty arrays with SUCCESS.
	 */
	private Bundle createResult(List<ApplicationInfo> list) {

		KPackageManager kpm = new KPackageManager(mContext.getApplicationContext());

		int length = list.size();

		String[] applicationIdEntry = new String[length];
		String[] packageEntry = new String[length];
		String[] applicationNameEntry = new String[length];
		String[] shoulderSentenceEntry = new String[length];
		String[] iconUrlEntry = new String[length];
		int[] versionCodeEntry = new int[length];
		String[] versionNameEntry = new String[length];
		long[] applicationSizeEntry = new long[length];
		int[] deliveryTypeCommonEntry = new int[length];
		int[] recommendEntry = new int[length];
		int[] contractStatusEntry = new int[length];
		int[] proprietyEntry = new int[length];

		for (int i = 0; i < length; i++) {

			ApplicationInfo info = list.get(i);

			applicationIdEntry[i] = info.getApplicationId();
			packageEntry[i] = info.getPackageName();
			applicationNameEntry[i] = info.getApplicationName();
			shoulderSentenceEntry[i] = info.getShoulder();
			iconUrlEntry[i] = info.getIcon_url();
			// Delivery kind must be a numeric string, or Integer.parseInt throws out of
			// taskEndCallback. An empty or non-numeric version code or data size becomes 0.
			versionCodeEntry[i] = KStringUtil.parseInt(info.getApplicationVersionCode(), 0);
			versionNameEntry[i] = info.getApplicationVersion();
			try {
				applicationSizeEntry[i] = Long.parseLong(info.getDataSize());
			} catch (NumberFormatException e) {
				applicationSizeEntry[i] = 0;
			}
			deliveryTypeCommonEntry[i] = Integer.parseInt(info.getDeliveryKind());

			String recommend = info.getRecommend();
			// An empty recommend becomes 0 and an empty contract status becomes
			// DEFAULT_CONTRACT_STATUS (2); non-empty values go through Integer.parseInt and must
			// be numeric.
			if (TextUtils.isEmpty(recommend)) {
				recommendEntry[i] = 0;
			} else {
				recommendEntry[i] = Integer.parseInt(recommend);
			}

			String contractStatus = info.getContractStatus();
			if (TextUtils.isEmpty(contractStatus)) {
				contractStatusEntry[i] = DEFAULT_CONTRACT_STATUS;
			} else {
				contractStatusEntry[i] = Integer.parseInt(contractStatus);
			}
			proprietyEntry[i] = getPropriety(kpm, info);
		}

		Bundle bundle = new Bundle();

		bundle.putInt(MARKET_GET_CP_APP_LIST_STATE, Result.SUCCESS.getResult());
		// mType is a known type here, because getList returns early on UNKNOWN.
		bundle.putInt(MARKET_DELIVERY_TYPE_COMMON, mType.getType());
		bundle.putStringArray(MARKET_APPLICATION_ID, applicationIdEntry);
		bundle.putStringArray(MARKET_PACKAGE, packageEntry);
		bundle.putStringArray(MARKET_APPLICATION_NAME, applicationNameEntry);
		bundle.putStringArray(MARKET_SHOULDER_SENTENCE, shoulderSentenceEntry);
		bundle.putStringArray(MARKET_ICON_URL, iconUrlEntry);
		bundle.putIntArray(MARKET_VERSION_CODE, versionCodeEntry);
		bundle.putStringArray(MARKET_VERSION_NAME, versionNameEntry);
		bundle.putLongArray(MARKET_APPLICATION_SIZE, applicationSizeEntry);
		bundle.putIntArray(MARKET_DELIVERY_TYPE, deliveryTypeCommonEntry);
		bundle.putIntArray(MARKET_RECOMMEND, recommendEntry);
		bundle.putIntArray(MARKET_CONTRACT_STATUS, contractStatusEntry);
		bundle.putIntArray(MARKET_APPLICATION_PROPRIETY, proprietyEntry);

		return bundle;
	}

	/**
	 * Compares versions only when existsPackageWithStub finds the package. E.g. with server code
	 * 12, local 10 gives UPDATE and local 12 or 15 gives INSTALLED; a local code of -1 gives
	 * INSTALLED with no comparison.
	 */
	private int getPropriety(KPackageManager kpm, ApplicationInfo app){

		int propriety = PROPRIETY_DOWNLOAD;
		int version = KStringUtil.parseInt(app.getApplicationVersionCode(), 0);

		if (!kpm.existsPackageWithStub(app.getPackageName(), true)) {
			propriety = PROPRIETY_DOWNLOAD;
		} else if (app.getLocalVersionCode() == -1) {
			propriety = PROPRIETY_INSTALLED;
			// ダウングレードは扱わないためlocal > remote は考慮しない
		} else if (version > app.getLocalVersionCode()){
			propriety = PROPRIETY_UPDATE;
		} else {
			propriety = PROPRIETY_INSTALLED;
		}
		return propriety;
	}

	private Bundle createErrorResult(Result result) {

		Bundle bundle = new Bundle();

		bundle.putInt(MARKET_GET_CP_APP_LIST_STATE, result.getResult());
		// The delivery type is added only when known, so early errors and unrecognized types carry
		// the state code alone.
		if (mType != null && mType != DeliveryType.UNKNOWN) {
			bundle.putInt(MARKET_DELIVERY_TYPE_COMMON, mType.getType());
		}

		return bundle;
	}

	/**
	 * Errors use the same action as success, so a receiver tells them apart by
	 * MARKET_GET_CP_APP_LIST_STATE.
	 */
	private void sendError(Result result) {
		Bundle bundle = createErrorResult(result);
		sendResult(INTENT_ACTION, bundle);
	}

}
