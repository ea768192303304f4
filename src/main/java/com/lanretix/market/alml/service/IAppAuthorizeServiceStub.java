package com.lanretix.market.alml.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;

import com.lanretix.market.DeviceInfoWrapper;
import com.lanretix.market.data.CpAppAccessManager;
import com.lanretix.market.database.LicenseAuthDao;
import com.lanretix.market.device.MarketAuthManager;
import com.lanretix.market.logic.LogicManager;

import java.util.HashMap;
import java.util.Map;

/**
 * app auのログイン画面をフレームワークから呼び出した場合に返す情報
 * アプリごとにインスタンスを生成して呼び出し情報を事前にセットする
 * 本クラスは非同期で利用される。
 * 各メソッドでUI起動の場合、本クラスのstartUiActivityを呼び出す
 */
public class IAppAuthorizeServiceStub extends IAppAuthorizeService.Stub implements AuthorizeBase.UiStartObserver {
	
	/**
	 * 処理結果を監視するReceiver
	 */
	private static Map<Long, UiResultReceiver> sReceivers = new HashMap<Long, UiResultReceiver>();

	/**
	 * ブロードキャストでコールバックするリスナー
	 */
	public interface ResultReceiver {
		/**
		 * UI処理の実行結果
		 * @param context
		 * @param resultCode
		 * @param data
		 */
	    public void onReceive(final Context context, final int resultCode, Bundle data);
	}
	
	/**
	 * コールバック用ブロードキャストレシーバ
	 */
	public class UiResultReceiver extends BroadcastReceiver {
		
		/** 結果受取Receiver */
		ResultReceiver mReceiver = null;
		
		/**
		 * コンストラクタ
		 * @param receiver 結果用コールバック
		 */
		public UiResultReceiver(ResultReceiver receiver) {
			mReceiver = receiver;
		}

		/** コールバック */
		@Override
		public void onReceive(Context context, Intent intent) {
			long receiverId = intent.getLongExtra("KEY_RECEIVER_ID", 0);
			int resultCode = getResultCode();
			// With false, no empty Bundle is created, so data is null when the broadcast carries
			// no extras. Callers must handle a null Bundle.
			Bundle data = getResultExtras(false);
			// The entry is removed before the callback runs, even when mReceiver is null, so a
			// second broadcast with the same id finds nothing. A missing extra gives id 0, which
			// normally matches no entry.
			sReceivers.remove(Long.valueOf(receiverId));
			if (mReceiver != null) {
				mReceiver.onReceive(context, resultCode, data);
			}
		}
	}
	
	/**
	 * ライセンス認証簡略版認証コールバック
	 */
	public interface authCallback {
		void onSuccess();
	}
	
	/** コンテキスト */
	private Context mContext = null;

	/** LogicManager */
	LogicManager logicManager = null;
	/** MarketAuthManager */
	MarketAuthManager marketAuthManager = null;
	/** LicenseAuthDao */
	LicenseAuthDao licenseAuthDao = null;
	/** CpAppAccessManager */
	CpAppAccessManager accessManager = null;
	/** DeviceInfoWrapper*/
	DeviceInfoWrapper deviceInfoWrapper = null;

	/**
	 * コンストラクタ
	 * @param context Context
	 */
	public IAppAuthorizeServiceStub(Context context
			, LogicManager aLogicManager
			, MarketAuthManager aMarketAuthManager
			, LicenseAuthDao aLicenseAuthDao
			, CpAppAccessManager aAccessManager
			,DeviceInfoWrapper aDeviceInfoWrapper)
	{
		mContext = context;
		logicManager = aLogicManager;
		marketAuthManager = aMarketAuthManager;
		licenseAuthDao = aLicenseAuthDao;
		accessManager = aAccessManager;
		deviceInfoWrapper = aDeviceInfoWrapper;
	}

	/** アプリとの紐付きクリアAPI */
	@Override
	public void clearCache(String packageName) throws RemoteException {
		// A new handler is built for every call, so per-call fields such as the package name are
		// never shared between concurrent requests.
		LicenseAuthorize licenseAuthorize = new LicenseAuthorize(mContext
				, logicManager
				, marketAuthManager
				, licenseAuthDao
				, accessManager
				, deviceInfoWrapper);
		// Registering this stub means any screen the handler opens goes through startUi and gets a
		// result receiver.
		licenseAuthorize.setUiStartObserver(this);
		licenseAuthorize.clearCache(packageName);
	}

	/**
	 * ライセンス認証(キャッシュなし)
	 * @param packageName パッケージ名
	 * @param callback コールバック
	 * @throws RemoteException リモート例外
	 */
	@Override
	public void authorizeLicenseNoCache(String packageName,
			IAppAuthorizeServiceCallback callback, String authTokenCacheStatus)
			throws RemoteException {
		// ライセンス認証 有料アイテムの購入権限検証処理
		LicenseAuthorize licenseAuthorize = new LicenseAuthorize(mContext
				, logicManager
				, marketAuthManager
				, licenseAuthDao
				, accessManager
				, deviceInfoWrapper );
		licenseAuthorize.setUiStartObserver(this);
		licenseAuthorize.authorizeLicenseNoCache(packageName, callback, authTokenCacheStatus);
	}

	/**
	 * ライセンス認証(キャッシュあり)
	 * @param packageName パッケージ名
	 * @param callback コールバック
	 * @param validityTime 有効期限
	 * @throws RemoteException リモート例外
	 */
	@Override
	public void authorizeLicense(String packageName,
			IAppAuthorizeServiceCallback callback, long validityTime,
			String authTokenCacheStatus) throws RemoteException {
		// ライセンス認証 有料アイテムの購入権限検証処理
		LicenseAuthorize licenseAuthorize = new LicenseAuthorize(mContext
				, logicManager
				, marketAuthManager
				, licenseAuthDao
				, accessManager
				, deviceInfoWrapper);
		licenseAuthorize.setUiStartObserver(this);
		licenseAuthorize.authorizeLicense(packageName, callback, validityTime, authTokenCacheStatus);
	}

	/**
	 * ライセンス認証(キャッシュなし)
	 * @param packageName   CP アプリのパッケージ名
	 * @param callback      コールバック
	 * @param authTokenCacheStatus authTokenキャッシュ設定
	 * @throws RemoteException  プロセス間通信でのエラーが発生した場合
	 */
	@Override
	public void authorizeLicensePremiumNoCache(String packageName, IAppAuthorizeServiceCallback callback, String authTokenCacheStatus)
			throws RemoteException {
		// ライセンス認証 有料アイテムの購入権限検証処理
		LicenseAuthorize licenseAuthorize = new LicenseAuthorize(mContext
				, logicManager
				, marketAuthManager
				, licenseAuthDao
				, accessManager
				, deviceInfoWrapper);
		licenseAuthorize.setUiStartObserver(this);
		licenseAuthorize.authorizeLicensePremiumNoCache(packageName, callback, authTokenCacheStatus);
	}

	/**
	 * ライセンス認証(キャッシュあり)
	 * @param packageName   CP アプリのパッケージ名
	 * @param callback      コールバック
	 * @param validityTime  有効期限
	 * @param authTokenCacheStatus authTokenキャッシュ設定
	 * @throws RemoteException  プロセス間通信でのエラーが発生した場合
	 */
	@Override
	public void authorizeLicensePremium(String packageName,
			IAppAuthorizeServiceCallback callback, long validityTime, String authTokenCacheStatus)
			throws RemoteException {
		// ライセンス認証 有料アイテムの購入権限検証処理
		LicenseAuthorize licenseAuthorize = new LicenseAuthorize(mContext
				, logicManager
				, marketAuthManager
				, licenseAuthDao
				, accessManager
				, deviceInfoWrapper);
		licenseAuthorize.setUiStartObserver(this);
		licenseAuthorize.authorizeLicensePremium(packageName, callback, validityTime, authTokenCacheStatus);
	}

	/**
	 * ライセンス認証(認証結果のオープン免除API)
	 * @param packageName   CP アプリのパッケージ名
	 * @param callback      コールバック
	 * @param licenseId     ライセンス ID
	 * @throws RemoteException  プロセス間通信でのエラーが発生した場合
	 */
	@Override
	public void authorizeLicenseOpen(String packageName,
			IAppAuthorizeServiceCallback callback,
			String licenseId) throws RemoteException {
		// 認証結果のオープン免除処理
		LicenseAuthorize licenseAuthorize = new LicenseAuthorize(mContext
				, logicManager
				, marketAuthManager
				, licenseAuthDao
				, accessManager
				, deviceInfoWrapper);
		licenseAuthorize.setUiStartObserver(this);
		licenseAuthorize.authorizeLicenseOpen(packageName, callback, licenseId);
	}


	/**
	 * 月額課金アカウント登録API
	 * @param packageName CPアプリのパッケージ名
	 * @param callback 結果通知用コールバック
	 * @throws RemoteException 利用側から発行される例外
	 */
	@Override
	public void joinMonthlyAccount(String packageName,
			IAppAuthorizeServiceCallback callback) throws RemoteException {

		// MonthlyAccount takes no LicenseAuthDao, unlike LicenseAuthorize.
		MonthlyAccount monthlyAccount = new MonthlyAccount(mContext
				, logicManager
				, marketAuthManager
				, accessManager
				, deviceInfoWrapper);
		monthlyAccount.setUiStartObserver(this);
		monthlyAccount.joinMonthlyAccount(packageName, callback);
	}

	/**
	 * 月額課金アカウント解除API
	 * @param packageName CPアプリのパッケージ名
	 * @param callback 結果通知用コールバック
	 * @throws RemoteException 利用側から発行される例外
	 */
	@Override
	public void resignMonthlyAccount(String packageName,
			IAppAuthorizeServiceCallback callback) throws RemoteException {

		MonthlyAccount monthlyAccount = new MonthlyAccount(mContext
				, logicManager
				, marketAuthManager
				, accessManager
				, deviceInfoWrapper);
		monthlyAccount.setUiStartObserver(this);
		monthlyAccount.resignMonthlyAccount(packageName, callback);
	}

	/**
	 * アイテム購入 API
	 * @param packageName CPアプリのパッケージ名
	 * @param callback 結果通知用コールバック
	 * @param itemId アイテムID
	 * @param commodityId 商品ID
	 * @param summary 購入時のサマリー
	 * @param validityFlug 詳細画面での消耗品設定値
	 * @throws RemoteException 利用側から発行される例外
	 */
	@Override
	public void issueReceipt(String packageName, IAppAuthorizeServiceCallback callback,
			String itemId, String commodityId, String summary, int validityFlug)
					throws RemoteException {

		IssueReceipt auth = new IssueReceipt(mContext
				, logicManager
				, marketAuthManager
				, deviceInfoWrapper);
		auth.setUiStartObserver(this);
		auth.issueReceipt(packageName, callback, itemId, commodityId, summary, validityFlug);
	}

	/**
	 * 再購入 API
	 * @param packageName CPアプリのパッケージ名
	 * @param callback 結果通知用コールバック
	 * @param itemId アイテムID
	 * @param payInfoId アイテムの情報No
	 * @param commodityId 商品ID
	 * @param summary 購入時のサマリー
	 */
	@Deprecated
	@Override
	public void updateReceipt(String packageName,
			IAppAuthorizeServiceCallback callback, String itemId,
			String payInfoId, String commodityId, String summary)
					throws RemoteException {

		// The older API has no count argument, so it passes null as the count.
		updateItemReceipt(packageName, callback, itemId, payInfoId, commodityId, summary, null);
	}

	/**
	 * 再購入 API(高機能)
	 * @param packageName CPアプリのパッケージ名
	 * @param callback 結果通知用コールバック
	 * @param itemId アイテムID
	 * @param payInfoId アイテムの情報No
	 * @param commodityId アイテムの商品ID
	 * @param summary 再購入時のサマリー
	 * @param count 再購入数
	 */
	@Override
	public void updateItemReceipt(String packageName
			, IAppAuthorizeServiceCallback callback
			, String itemId
			, String payInfoId
			, String commodityId
			, String summary
			, String count) throws RemoteException {

		UpdateReceipt updateReceipt = new UpdateReceipt(mContext
				, logicManager
				, marketAuthManager
				, deviceInfoWrapper);
		updateReceipt.setUiStartObserver(this);
		updateReceipt.updateReceipt(packageName, callback, itemId, payInfoId, commodityId, summary, count);
	}

	/**
	 * アイテムステータス変更 API
	 * @param packageName CPアプリのパッケージ名
	 * @param callback 結果通知用コールバック
	 * @param itemId アイテムID
	 * @param payInfoId アイテムの情報No
	 * @param commodityId 商品ID
	 * @param consumeCount 消費数
	 * @throws RemoteException
	 */
	@Override
	public void confirmReceipt(String packageName,
			IAppAuthorizeServiceCallback callback, String itemId,
			String payInfoId, String commodityId, int consumeCount)
					throws RemoteException {

		// アイテムステータス変更
		ConfirmReceipt confirmReceipt = new ConfirmReceipt(mContext
				, logicManager
				, marketAuthManager
				, deviceInfoWrapper);
		confirmReceipt.setUiStartObserver(this);
		confirmReceipt.confirmReceipt(packageName, callback, itemId, payInfoId, commodityId, consumeCount);
	}

	/**
	 * アイテムの有効性セット API
	 * @param packageName
	 * @param callback 結果通知用コールバック
	 * @param itemId アイテムID
	 * @param payInfoId アイテムの情報No
	 * @param commodityId 商品ID
	 * @param validityFlg 消耗品
	 */
	@Override
	public void setItemValidity(String packageName,
			IAppAuthorizeServiceCallback callback, String itemId,
			String payInfoId, String commodityId, int validityFlg)
					throws RemoteException {

		SetItemValidity setItemValidity = new SetItemValidity(mContext
				, logicManager
				, marketAuthManager
				, deviceInfoWrapper);
		setItemValidity.setUiStartObserver(this);
		setItemValidity.setItemValidity(packageName, callback, itemId, payInfoId, commodityId, validityFlg);
	}

	@Override
	public void getEZNumber(String packageName, IAppAuthorizeServiceCallback callback)
	throws RemoteException {

		GetSubId getSubId = new GetSubId(mContext
				, logicManager
				, marketAuthManager
				, accessManager
				, deviceInfoWrapper);

		getSubId.setUiStartObserver(this);
		getSubId.getSubId(packageName, callback);
	}
	
	/** auone トークンを取得する */
	@Override
	public void getAuOneToken(String cpId, String cpKey
			, IAppAuthorizeServiceCallback callback
			, boolean refresh)
	throws RemoteException {
		GetAuOneToken getAuOneUkey = new GetAuOneToken(mContext
				, logicManager
				, marketAuthManager
				, accessManager
				, deviceInfoWrapper);
		
		getAuOneUkey.setUiStartObserver(this);
		getAuOneUkey.getAuOneToken(cpId, cpKey, callback, refresh);
		
	}

	/**
	 * Returns null once the id has been consumed by onReceive or was never registered.
	 */
	public static BroadcastReceiver getBroadcastReceiver(long id) {
		return sReceivers.get(id);
	}

	/**
	 * 画面表示
	 * @param aIntent Activity呼び出しのIntent
	 * @param receiver 結果用コールバック
	 */
	private void startUi(Intent aIntent, ResultReceiver receiver) {
		// The id is the start time in milliseconds, one later while another UI holds it, so a
		// second UI started in the same millisecond gets an entry of its own in sReceivers.
		long receiverId = System.currentTimeMillis();
		while (sReceivers.containsKey(receiverId)) {
			receiverId++;
		}
		// The activity must send its result broadcast with this same KEY_RECEIVER_ID, or
		// getBroadcastReceiver cannot find the receiver.
		aIntent.putExtra("KEY_RECEIVER_ID", receiverId);
		UiResultReceiver resultReceiver = new UiResultReceiver(receiver);
		// The receiver is registered before the activity starts, so a result can never arrive
		// before it is in the map.
		sReceivers.put(receiverId, resultReceiver);
		mContext.startActivity(aIntent);
	}

	@Override
	public void startUiActivity(Intent aIntent, ResultReceiver aReceiver) {
		// Entry point the handlers call through AuthorizeBase.UiStartObserver.
		startUi(aIntent, aReceiver);
	}
}
