/*
 * Downloads and installs, one at a time, each app on the easy-setting list picked by the restore
 * flag, and records each app that ends up installed in the downloaded-apps list (restore) or the
 * shortcut list. doInBackgroundLogic reads the flags and picks the list, then dlApps walks it on
 * the worker thread. For each app not yet installed, dlApps gets a download URL from
 * getDownloadUrlAndCopyProtection, posts a DownloadExecuter to the handler, and polls until
 * mListener or the executer calls notifyFinishInstall for that package. mWaitInstall and
 * mWaitPackage are the state shared between that loop and those callbacks, so only one download is
 * awaited at a time.
 */
package com.lanretix.market.logic;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.lanretix.market.R;
import com.lanretix.market.data.ApplicationInfo;
import com.lanretix.market.data.DataManager;
import com.lanretix.market.data.DownloadAbortManager;
import com.lanretix.market.easysetting.EasySettingXmlAccess;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.CriticalException;
import com.lanretix.market.exception.TelegramException;
import com.lanretix.market.exception.UnmountExternalStrageException;
import com.lanretix.market.logic.telegram.TelegramPostAppDownload;
import com.lanretix.market.service.ApkData;
import com.lanretix.market.service.ApkInstallManager;
import com.lanretix.market.service.ApkInstallManagerService;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.KPackageManager;
import com.lanretix.market.util.KStaticInfo;
import com.lanretix.market.util.NetworkUtil;
import com.lanretix.market.xml.XRoot;

import java.io.File;
import java.util.List;

public class LogicEasySettingDownloadApps extends LogicBase
{
	/** 自身のタグ */
	private static final String TAG = LogicEasySettingDownloadApps.class.getSimpleName();

	/** コンテキスト */
	private Context mContext = null;

	/** パッケージマネージャラッパー */
	private KPackageManager mPm = null;

	/** ハンドラー */
	private Handler mHandler = new Handler(Looper.myLooper());

	/** インストール待ち */
	private volatile boolean mWaitInstall = false;

	/** インストール待ちパッケージ */
	private String mWaitPackage = null;

	/** アプリサイズ取得要求フラグ */
	private boolean mRequestApkSize = true;

	/** 設定引継ぎ(true)/かんたん設定(false)判定フラグ */
	private boolean isAppRestore = false;

	/** 出力値-アップデート可能リスト */
	public static final String RESULT_UPDATABLE_APPS = "updatable_apps";

	// --- パラメータキー一覧------
	public static final String PARAM_IS_APP_RESTORE = "isAppRestore";
	public static final String PARAM_INVOKER = "invorker";
	public static final String PARAM_REFERER_ID = "referer_id";

	/** かんたん設定_それ以外で呼ばれる場合のリファラID */
	public static final String REFERER_EASYTESSING_ATHER = "0202";
	/** インスタントスタートから「オススメ」カテゴリーで実行される場合のリファラID */
	public static final String REFERER_RECOMMENDED = "0203";

	/** かんたん設定ベーシッククラス */
	private EasySettingXmlAccess mXmlAccess = EasySettingXmlAccess.getInstance();

	/** 起動元 */
	private String invoker = null;

	/** リファラID */
	private String mReferer = null;

	/** BGダウンロード可否フラグ */
	private boolean mIsBgDomain = false;

	@Override
	public void initialize(Context context, LogicManager taskManager, LogicType type, LogicCallback callback)
	{
		super.initialize(context, taskManager, type, callback);
		mContext = context;
		mPm = new KPackageManager(context);
	}

	@Override
	protected void onPreExecuteLogic() {
	}

	@Override
	protected LogicParameter doInBackgroundLogic(LogicParameter parameter) throws AppException
	{
		List<ApplicationInfo> list = null;

		// The caller must put a Boolean here, since it is unboxed directly; invoker must be
		// non-null too, because it is compared with equals.
		isAppRestore = (Boolean) parameter.get(PARAM_IS_APP_RESTORE);
		invoker = (String) parameter.get(PARAM_INVOKER);
		mIsBgDomain = parameter.isBgDomain;

		if(isAppRestore){
			list = mXmlAccess.getDownloaded_appList();
		}else{
			list = mXmlAccess.getShortcut_appList();
		}

		mReferer = (String) parameter.get(PARAM_REFERER_ID);

		// The result stays empty; the work is the side effects of dlApps.
		LogicParameter result = new LogicParameter();
		dlApps(list);
		return result;
	}

	@Override
	protected void onPostExecuteLogic(LogicParameter parameter) throws AppException
	{
		// initialize must run again before another doInBackgroundLogic, since dlApps uses mPm.
		mPm = null;
		callTaskEnd(parameter);
	}

	@Override
	protected void onCancelledLogic()
	{}


	/**
	 * リストのアプリを順にダウンロード・インストールする
	 *
	 * @param applicationList
	 * @throws AppException
	 */
	private void dlApps(List<ApplicationInfo> applicationList) throws AppException
	{
		if (applicationList == null) return;

		ApkInstallManager manager = ApkInstallManager.getInstance();
		// Removed in the finally block, so the listener is not left registered when an
		// AppException escapes the loop.
		manager.addListener(mListener);
		try {

		for (ApplicationInfo appInfo : applicationList)
		{
			if(isAppRestore)
			{
				// In restore mode, a missing Wi-Fi connection for these two invokers ends the
				// whole loop with break, so none of the remaining apps is processed.
				if ( (invoker.equals("INVOKER_WIFI_CONNECT")
						|| invoker.equals("INVOKER_EASY_SETTING"))
						&& !new NetworkUtil().checkNetWorkType(mContext, ConnectivityManager.TYPE_WIFI))
				{
					KLog.d(TAG, "WIFI未接続");
					break;
				}
			}

			//インストール済みチェックおよびダウンロード判定
			if (mPm.existsPackageWithStub(appInfo.getPackageName(), true))
			{
				//インストール済みであれば、DL完了リストまたはショートカットに登録。
				if(isAppRestore)
				{
					//DL完了リストに登録
					mXmlAccess.updateRestoreApplicationInfo
							( mContext, DataManager.getInstance().getAuOneId(), appInfo.getPackageName());
				}
				else
				{
					//ショートカットに登録
					mXmlAccess.updateShortcutApplicationInfo
							( mContext, DataManager.getInstance().getAuOneId(), appInfo.getPackageName());
				}

				continue;
			}
			else
			{

				//実行中の場合は状態を上書きする
				ApkData apkData = manager.getApkData(appInfo.getPackageName());
				// A download already running for this package is not started twice; its status is
				// overwritten instead. Locking apkData keeps the state check and the overwrite
				// together.
				if (apkData != null) {
					synchronized (apkData) {
						if (apkData.state.working()) {
							apkData.overWriteDlOnlyStatus();
							continue;
						}
					}
				}

				String[] dlUrlAndCopyProtect;
				try {
					// An empty mode asks for the normal download; a TelegramException skips only
					// this app, while any other AppException leaves dlApps.
					dlUrlAndCopyProtect = getDownloadUrlAndCopyProtection(appInfo, "");
				} catch (TelegramException te) {
					// telegram例外なら次のアプリへ処理を移す
					continue;
				}

				if (dlUrlAndCopyProtect == null) continue;
				// Six entries are expected; a wrong length or a null or empty URL, copy protection
				// value or hash skips the app.
				if (dlUrlAndCopyProtect.length != 6) continue;
				String dlUrl = dlUrlAndCopyProtect[0];
				String copyProtect = dlUrlAndCopyProtect[1];
				String installLocation = dlUrlAndCopyProtect[2];
				String BINARY_HASH2 = dlUrlAndCopyProtect[3];
				appInfo.setDeliveryRootType(dlUrlAndCopyProtect[4]);
				appInfo.setDt(dlUrlAndCopyProtect[5]);
				if (TextUtils.isEmpty(dlUrl)) continue;
				if (TextUtils.isEmpty(copyProtect)) continue;
				if (TextUtils.isEmpty(BINARY_HASH2)) continue;

				/** ダウンロード中断再開対応 **/
				DownloadAbortManager mAbortManager = new DownloadAbortManager(context);
				// Only while mRequestApkSize is true: if saved resume data exists for the app and
				// its stored hash differs from the new one, the data is deleted and the URL is
				// requested again. Example: the first app with mismatched resume data gets a
				// second request; a later app with resume data goes straight to the else branch.
				if (mRequestApkSize && mAbortManager.checkAvailableAbortData(appInfo.getApplicationId())
						&& !mAbortManager.compareBinaryHash(appInfo.getApplicationId(), BINARY_HASH2)) {
					// ハッシュ不一致＝＞中断情報削除し、urlを取得
					mRequestApkSize = false;
					KLog.i("DL中断再開", "ハッシュ不一致=>中断情報削除し、URL再取得を行います。");
					ApkInstallManager.getInstance().deleteAbortData();

					try {
						dlUrlAndCopyProtect = getDownloadUrlAndCopyProtection(appInfo, "");
					} catch (TelegramException te) {
						// telegram例外なら次のアプリへ処理を移す
						continue;
					}
					if (dlUrlAndCopyProtect == null) continue;
					if (dlUrlAndCopyProtect.length != 6) continue;
					dlUrl = dlUrlAndCopyProtect[0];
					copyProtect = dlUrlAndCopyProtect[1];
					installLocation = dlUrlAndCopyProtect[2];
					BINARY_HASH2 = dlUrlAndCopyProtect[3];
					appInfo.setDeliveryRootType(dlUrlAndCopyProtect[4]);
					appInfo.setDt(dlUrlAndCopyProtect[5]);
					if (TextUtils.isEmpty(dlUrl)) continue;
					if (TextUtils.isEmpty(copyProtect)) continue;
					if (TextUtils.isEmpty(BINARY_HASH2)) continue;
				}
				else
				{
					KLog.i("DL中断再開","ハッシュ比較スキップ。");
				}

				//再度DL状態を確認
				ApkData apkData2 = manager.getApkData(appInfo.getPackageName());
				if (apkData2 != null) {
					synchronized (apkData2) {
						if (apkData2.state.working()) {
							apkData2.overWriteDlOnlyStatus();
							continue;
						}
					}
				}

				// Set before posting, so a finish event that comes quickly still finds
				// mWaitPackage and clears the flag.
				mWaitInstall = true;
				mWaitPackage = appInfo.getPackageName();
				appInfo.setEasySettingFlag(true, isAppRestore);
				appInfo.setIsBgDomain(mIsBgDomain);
				DownloadExecuter executer = new DownloadExecuter(
						appInfo, dlUrl, copyProtect, installLocation, BINARY_HASH2);
				mHandler.post(executer);
				// Polls once a second; it ends only when notifyFinishInstall clears the flag for
				// this package, from onFinish, onError, onCanceled or a failed start in
				// DownloadExecuter.
				while (mWaitInstall) {
					//インストール処理の終了通知を待つ
					try {
						Thread.sleep(1000L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				//インストール済みであれば、DL完了リストまたはショートカットに登録。
				if (mPm.existsPackageWithStub(appInfo.getPackageName(), true)) {
					if(isAppRestore)
					{
						//DL完了リストに登録
						mXmlAccess.updateRestoreApplicationInfo
								(mContext, DataManager.getInstance().getAuOneId(), appInfo.getPackageName());
					}
					else
					{
						//ショートカットに登録
						mXmlAccess.updateShortcutApplicationInfo
								(mContext, DataManager.getInstance().getAuOneId(), appInfo.getPackageName());
					}
				}
			}
		}

		} finally {
			manager.removeListener(mListener);
		}
	}

	/***
	 *
	 * @param application
	 * @param mode
	 * @return
	 * @throws AppException
	 *
	 * 各種共通領域を設定し配信中のAPK URLと
	 * コピー制限設定値を取得します
	 *
	 * URL=0,コピー制限値=1,インストールロケーション=2,バイナリーハッシュ=3,配信ルート種別=4,dt=5
	 */
	private String[] getDownloadUrlAndCopyProtection(ApplicationInfo application, String mode) throws AppException
	{
		TelegramPostAppDownload.LogicPrameterForPostAppDownload prameterDownload = new TelegramPostAppDownload.LogicPrameterForPostAppDownload();
		prameterDownload.isSilentMode = true;

		/** アプリID */
		prameterDownload.setApplicationId(application.getApplicationId());
		/** アプリのパッケージ名 */
		if (mPm.existsPackageWithStub(application.getPackageName(), true))
		{
			// Package name, version code and signature are sent only for an installed package; the
			// signature is left out when getSignature returns null.
			prameterDownload.setPackageName(application.getPackageName());

			/** アプリのバージョン */
			prameterDownload.setApplicationVersion(String.valueOf(mPm.getVersionCode(application.getPackageName())));
			/** 署名 */
			byte[] sign = mPm.getSignature(application.getPackageName());
			if (sign != null)
				prameterDownload.setSignature(mPm.loadCert(sign));
		}

		/** バックグラウンド動作フラグ */
		if (invoker.equals("INVOKER_CYCLE_EXECUTION") || invoker.equals("INVOKER_WIFI_CONNECT")) {
			prameterDownload.setBackground(true);
		}

		// Restore always uses referer_id_app_restore; otherwise INVOKER_RECOMMENDED sends the
		// passed referer, or referer_id_instent_start when that is null or empty, and every other
		// invoker sends referer_id_easy_setting.
		if(!isAppRestore)
		{
			if(invoker.equals("INVOKER_RECOMMENDED"))
			{
				if(TextUtils.isEmpty(mReferer))
				{
					//リファラが送られてこなかった場合
					prameterDownload.setReferer(mContext.getString(R.string.referer_id_instent_start));
				}
				else
				{
					prameterDownload.setReferer(mReferer);
				}
			}
			else
			{
				//インテントスタートではない場合
				prameterDownload.setReferer(mContext.getString(R.string.referer_id_easy_setting));
			}
		}
		else
		{
			prameterDownload.setReferer(mContext.getString(R.string.referer_id_app_restore));
		}

		prameterDownload.setMarketVersion(KStaticInfo.getVersionName());

		prameterDownload.setProvideTarget(application.getProvideTarget());

		/** 有料ダウンロードモード */
		prameterDownload.setMode(mode);

		/** 有料アプリ確認フラグ */
		prameterDownload.setWarnningFlag(!TextUtils.isEmpty(mode) && "1".equals(mode));

		prameterDownload.setRequestApkSize(mRequestApkSize);

		prameterDownload.setDownloadAppPackageName(application.getPackageName());
		/***** TELEGRAM *****/
		TelegramPostAppDownload telegram;
		XRoot xroot;
			try
			{
				prameterDownload.isBgDomain = mIsBgDomain;//BGフラグにより切替
				telegram = new TelegramPostAppDownload(context, prameterDownload);
				xroot = telegramService.getXMLOverConnection(context, telegram);
				if (null == xroot) return null;

				// With no dl element but a purchase element, the request is repeated with the
				// purchase mode, which also sets the warning flag when that mode is "1". Example:
				// a call with "" whose reply has purchase mode "1" is sent once more with mode "1"
				// and the warning flag true.
				if (null == xroot.dl) {
					if (xroot.purchase != null) {
						return getDownloadUrlAndCopyProtection(application, xroot.purchase.mode);
					} else {
						return null;
					}
				}
			} catch (TelegramException e) {
				throw e;
			}

		//ダウンロードURLを戻す
		return new String[]
				{xroot.dl.dl_url,
						telegram.getCopyProtection(),
						xroot.dl.install_location,
						xroot.dl.binary_hash,
						xroot.dl.delivery_root_type,
						xroot.dl.dt};
	}

	/**
	 * Its constructor starts ApkInstallManagerService on the thread that builds it; run then
	 * starts the download on the handler's thread.
	 */
	private class DownloadExecuter implements Runnable {

		private ApplicationInfo mAppInfo = null;

		private String mUrl = null;

		private String mCopyProtection = null;

		private String mInstallLocation = null;

		private String mBinaryHash = null;

		public DownloadExecuter(ApplicationInfo appInfo, String url, String copyProtect, String installLocation,
								 String biHash) {
			mAppInfo = appInfo;
			mUrl = url;
			mCopyProtection = copyProtect;
			mInstallLocation = installLocation;
			mBinaryHash = biHash;

			LogicEasySettingDownloadApps.this.context.startService(
					ApkInstallManagerService.getIntent(LogicEasySettingDownloadApps.this.context));
		}

		@Override
		public void run() {
			ApkInstallManager manager = ApkInstallManager.getInstance();
			try {
				// Both failures call notifyFinishInstall directly, so dlApps stops waiting even
				// without a listener event.
				manager.start(mAppInfo, mUrl, mCopyProtection, mInstallLocation, mBinaryHash);
			} catch (CriticalException e) {
				notifyFinishInstall(mAppInfo.getPackageName());
			} catch (UnmountExternalStrageException e) {
				notifyFinishInstall(mAppInfo.getPackageName());
			}
		}
	}

	/**
	 * Only onFinish, onError and onCanceled act: each releases the wait in dlApps for the matching
	 * package.
	 */
	private ApkInstallManager.EventListener mListener = new ApkInstallManager.EventListener() {

		@Override
		public void onPreInstall(String packageName, String appName) {
			//インストール動作前のイベント
		}

		@Override
		public void onProgress(String packageName, String appName, int receivedLength, int contentLength) {

		}

		@Override
		public void onDownloaded(String packageName, String appName, File file) {

		}

		@Override
		public void onConnected(String packageName, String appName) {

		}

		@Override
		public void onFinish(String packageName, String appName, boolean isDlOnly) {

			notifyFinishInstall(packageName);
		}

		@Override
		public void onError(String packageName, String appName, int error, String message) {

			notifyFinishInstall(packageName);
		}

		@Override
		public void onCanceled(String packageName, String appName) {

			notifyFinishInstall(packageName);
		}

		@Override
		public boolean isDlOnly() {
			return false;
		}

		@Override
		public void onInstalled(String packageName, String appName) {
			//インストール後のイベント
		}

		@Override
		public void onUninstalled(String packageName, String appName) {
			//削除後のイベント
		}


	};

	/**
	 * mWaitPackage is read once so the null check and equals see the same value. Events for other
	 * packages, or after the wait ended, change nothing; waiting for "a.b", an onFinish for "c.d"
	 * leaves mWaitInstall true.
	 */
	private void notifyFinishInstall(String packageName) {

		String waitPackage = mWaitPackage;
		if (waitPackage != null && waitPackage.equals(packageName)) {
			mWaitInstall = false;
			mWaitPackage = null;
		}
	}
}
