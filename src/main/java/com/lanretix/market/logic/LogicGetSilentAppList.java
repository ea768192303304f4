/*
 * Runs a silent update pass: it fetches update candidates through TelegramGetSilentAppList and
 * keeps those whose server version code is higher than the installed one. It then downloads and
 * installs them strictly one at a time through ApkInstallManager. For each eligible app it posts a
 * DownloadExecuter to mHandler and polls the volatile mWaitInstall flag every second.
 * notifyFinishInstall clears that flag once the reported package matches mWaitPackage; it is
 * called from the listener's finish, cancel and error callbacks, or from DownloadExecuter when
 * start throws. The listener is registered before the loop and removed after it, and the method
 * returns a new, empty LogicParameter.
 */
package com.lanretix.market.logic;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.lanretix.market.data.ApplicationInfo;
import com.lanretix.market.device.ProtectedDataManager;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.CriticalException;
import com.lanretix.market.exception.UnmountExternalStrageException;
import com.lanretix.market.logic.telegram.TelegramBase;
import com.lanretix.market.logic.telegram.TelegramGetSilentAppList;
import com.lanretix.market.service.ApkData;
import com.lanretix.market.service.ApkInstallManager;
import com.lanretix.market.util.InstallUtil;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.KPackageManager;
import com.lanretix.market.util.KStringUtil;
import com.lanretix.market.xml.XApplication;
import com.lanretix.market.xml.XRoot;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * サイレントアップデートロジック
 * 　アップデートがあるインストール済みアプリを1件ずつダウンロード・インストールする
 */
public class LogicGetSilentAppList extends LogicBase
{
	//************************************************************
	//サイレントアップデート用クラス
	//************************************************************
	/** ログ用タグ */
	public static final String TAG = "SILENT_APP_UPDATE";

	/* 【putする値のキー】 */
	/** サイレントアップデートアプリが存在するか否かのキー */
	public static final String KEY_WITH_SILENTLIST = "KEY_WITH_SILENTLIST";

	/** インストール待ちフラグ */
	private volatile boolean mWaitInstall = false;
	/** インストール待ちのパッケージ名 */
	private String mWaitPackage = null;
	/** 汎用ハンドラ */
	private Handler mHandler = new Handler(Looper.myLooper());
	/**
	 * Only finish, cancel and error end the wait; all three call notifyFinishInstall, so whichever
	 * comes first for the awaited package releases the polling loop, while the other callbacks,
	 * onInstalled included, do nothing here.
	 */
	private ApkInstallManager.EventListener mListener = new ApkInstallManager.EventListener()
	{
		@Override
		public void onPreInstall(String packageName, String appName)
		{
		}

		@Override
		public void onProgress(String packageName, String appName, int downloadSize, int totalSize)
		{
		}

		@Override
		public void onDownloaded(String packageName, String appName, File file)
		{
		}

		@Override
		public void onFinish(String packageName, String appName, boolean notified)
		{
			// 完了したのでパッケージ名を通知する
			notifyFinishInstall(packageName);
		}

		@Override
		public void onCanceled(String packageName, String appName)
		{
			// 完了したのでパッケージ名を通知する
			notifyFinishInstall(packageName);
		}

		@Override
		public void onError(String packageName, String appName, int errorCode, String errorMessage)
		{
			// 完了したのでパッケージ名を通知する
			notifyFinishInstall(packageName);
		}

		@Override
		public void onInstalled(String packageName, String appName)
		{
		}

		@Override
		public void onUninstalled(String packageName, String appName)
		{
		}

		@Override
		public void onConnected(String packageName, String appName)
		{
		}

		@Override
		public boolean isDlOnly()
		{
			return false;
		}
	};

	/**
	 * ダウンロード実行タスク
	 */
	private class DownloadExecuter implements Runnable
	{
		private ApplicationInfo mAppInfo = null;
		private String mUrl = null;
		private String mCopyProtection = null;
		private String mInstallLocation = null;

		/**
		 * コンストラクタ
		 * @param appInfo
		 * @param ulr
		 * @param copyProtection
		 * @param installLocation
		 */
		public DownloadExecuter(ApplicationInfo appInfo, String ulr, String copyProtection,
				String installLocation)
		{
			mAppInfo = appInfo;
			mUrl = ulr;
			mCopyProtection = copyProtection;
			mInstallLocation = installLocation;
		}

		@Override
		public void run()
		{
			ApkInstallManager manager = ApkInstallManager.getInstance();
			// If start throws either exception, releasing the wait here keeps the polling loop in
			// doInBackgroundLogic from waiting forever on a download that never began.
			try
			{
				manager.start(mAppInfo, mUrl, mCopyProtection, mInstallLocation, null);
			}
			catch (CriticalException e)
			{
				notifyFinishInstall(mAppInfo.getPackageName());
			}
			catch (UnmountExternalStrageException e)
			{
				notifyFinishInstall(mAppInfo.getPackageName());
			}
		}
	}

	@Override
	protected void onPreExecuteLogic()
	{
		// nop.
	}

	@Override
	protected LogicParameter doInBackgroundLogic(LogicParameter param)
		throws AppException
	{
		// アプリリスト取得
		LogicParameter result = new LogicParameter();

		TelegramBase telegram = new TelegramGetSilentAppList(context, param);
		XRoot xRoot = telegramService.getXMLOverConnection(context, telegram);

		// A null reply skips the whole pass without registering the listener; the end of
		// processing is still logged and the empty result is returned.
		if(xRoot != null)
		{
			// アプリケーションリスト
			List<XApplication> applications;
			// サイレントアップデート対象アプリリスト
			List<ApplicationInfo> appInfos = new ArrayList<ApplicationInfo>();

			applications = xRoot.updateApplications.applications;

			// インストール済みのバージョンコードを付けて対象リストを作成
			KPackageManager packageManager = new KPackageManager(context);
			// Every non-null entry gets its installed version code and the silent flag before any
			// filtering, so appInfos holds all candidates from updateApplications.
			for (XApplication aplApplication : applications)
			{
				if (aplApplication != null)
				{
					ApplicationInfo appInfo = ApplicationInfo.createFromXApplication(aplApplication);
					int versionCode = packageManager.getVersionCode(appInfo.getPackageName());
					appInfo.setLocalVersionCode(versionCode);
					appInfo.setIsSilent(true);
					appInfos.add(appInfo);
				}
			}

			// Registered before any download is posted, so no finish callback for the first
			// package can be missed.
			ApkInstallManager manager = ApkInstallManager.getInstance();
			// インストールイベントの監視
			manager.addListener(mListener);
			for (ApplicationInfo appInfo : appInfos)
			{
				String dlUrl = appInfo.getDlUrl();
				String copyProtection = appInfo.getCopyProtection();
				String internalLocation = appInfo.getInstallLocation();

				if (TextUtils.isEmpty(dlUrl) || TextUtils.isEmpty(copyProtection))
				{
					// 必須の情報が取得できていないので処理しない
					continue;

				}

				ApkData data = manager.getApkData(appInfo.getPackageName());
				boolean skipFlg = false;
				if (data != null)
				{
					// If the manager already tracks this package and its state is working, the
					// running job is switched with overWriteDlOnlyStatus and no second download is
					// started; the ApkData monitor is held across both the test and the overwrite.
					synchronized (data)
					{
						if (data.state.working())
						{
							// ダウンロード中なので処理しない
							data.overWriteDlOnlyStatus();
							skipFlg = true;
						}
					}
				}

				if (skipFlg)
				{
					continue;
				}

				// Example: server "105" against installed 104 passes the next two checks,
				// installed -1 is skipped, and a server value of "104", or one that falls back to
				// 0, is skipped by the comparison.
				int newVersionCode = KStringUtil.parseInt(appInfo.getApplicationVersionCode(), 0);
				int localVersionCode = appInfo.getLocalVersionCode();

				// インストールされていなければ処理しない
				if (localVersionCode == -1)
				{
					continue;
				}

				// バージョンUPが確認できない場合も処理しない
				if (newVersionCode <= localVersionCode)
				{
					continue;
				}

				// アップデートできるかチェックする
				if (InstallUtil.TARGET != InstallUtil.checkUpdateAvailable(appInfo.getPackageName(), context, false, false, null))
				{
					// 更新処理が許可されていない場合
					continue;
				}

				// 端末種類を取得
				int deviceAuthType = ProtectedDataManager.getInstance().getDeviceAuthType(context);
				KLog.d(TAG, "端末タイプの判定　パッケージ名:" + appInfo.getPackageName() + "　端末タイプ:" + deviceAuthType);

				// 端末タイプが2の場合はアプリの有効・無効を確認する
				if (deviceAuthType == 2){

					// The enabled state is checked only for device auth type 2; a disabled package
					// is skipped, while other types go straight to the download.
					KLog.d(TAG, "アプリ有効･無効判定　パッケージ名:" + appInfo.getPackageName());
					if (!KPackageManager.isPackageEnabled(context, appInfo.getPackageName())) {

						/* アプリが無効の状態のためアップデートを行わない */
						KLog.d(TAG, "無効アプリ　パッケージ名:" + appInfo.getPackageName());
						continue;
					}
				}

				KLog.d(TAG, "有効アプリ　パッケージ名:" + appInfo.getPackageName());

				// Both fields are set before the download is posted, so a completion reported
				// right away by the manager already finds a matching mWaitPackage.
				mWaitInstall = true;
				mWaitPackage = appInfo.getPackageName();

				/*
				 * 更新用自動DL処理（UIなし）。
				 * 複数の更新があってもインストール完了を待って順次処理する。
				 */

				// BGドメインフラグを引き継ぐ。
				appInfo.setIsBgDomain(param.isBgDomain);

				// バックグランドでのDL
				DownloadExecuter downloader = new DownloadExecuter(appInfo, dlUrl, copyProtection, internalLocation);
				// mHandler is bound to the looper of the thread that created this object, so the
				// download starts there while this method blocks in the loop below.
				mHandler.post(downloader);

				// Checks once per second. notifyFinishInstall for mWaitPackage clears the
				// flag; an interrupt also ends the wait and the remaining updates.
				while (mWaitInstall)
				{
					// 終わるまで待ち続ける
					try
					{
						Thread.sleep(1000);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
						Thread.currentThread().interrupt();
						mWaitPackage = null;
						mWaitInstall = false;
					}
				}
				// Reads the flag that the catch block restored; catching InterruptedException
				// clears it, so without the re-interrupt this check would never fire.
				if (Thread.currentThread().isInterrupted())
				{
					break;
				}
			}

			// イベントリスナ解除
			manager.removeListener(mListener);

		}

		KLog.endProcess("サイレントアップデート",null);

		// Returns the new result, not param, so callTaskEnd receives an empty parameter that holds
		// none of the caller's values.
		return result;
	}

	@Override
	protected void onPostExecuteLogic(LogicParameter param)
		throws AppException
	{
		//タスク終了処理に返却値を設定
		callTaskEnd(param);
	}

	/**
	 * インストール完了を通知
	 * @param packageName パッケージ名
	 */
	private void notifyFinishInstall(String packageName)
	{
		// Reports for other packages are ignored: while waiting on one package, an error for
		// another leaves the flag set; because mWaitPackage is cleared after a release, repeated
		// reports for the same package do nothing.
		if(mWaitPackage != null && mWaitPackage.equals(packageName))
		{
			mWaitInstall = false;
			mWaitPackage = null;
		}
	}

	@Override
	protected void onCancelledLogic()
	{
		// nop.
	}
}
