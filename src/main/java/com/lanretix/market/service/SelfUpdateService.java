/*
 * Checks whether the market app needs a newer build and, when one is needed, downloads and
 * installs it. onStart proceeds only when the installer exists and is enabled and the market
 * screen is not showing, then queues an UPDATE_BASE logic step. taskEndCallback stores the
 * returned check schedule and reschedules the check alarm when it changed; otherwise it starts
 * AutoVersionUpTask if an update is needed. The task downloads the APK in the background and hands
 * it to the shared installer once that reports ready. DataManager.autoUpdating is set when the
 * download begins and cleared on each failure path checked and on any installer result.
 */
package com.lanretix.market.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.lanretix.market.activity.ActivityMain;
import com.lanretix.market.data.AppVerUpInfo;
import com.lanretix.market.data.DataManager;
import com.lanretix.market.device.ApkInstaller;
import com.lanretix.market.device.ApkInstallerObserver;
import com.lanretix.market.device.KddiInstaller;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.InstallerDisabledException;
import com.lanretix.market.logic.LogicCallback;
import com.lanretix.market.logic.LogicManager;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.logic.LogicType;
import com.lanretix.market.util.MarketAsyncTask;

import java.io.File;

/**
 * 自アプリバージョンアップ対応サービス
 *
 */
public class SelfUpdateService extends Service implements LogicCallback {

	private LogicManager mLogicManager = new LogicManager();

	/** 自動バージョンアップタスク */
	private AutoVersionUpTask mTask = null;
	
	/** 自動バージョンアップダウンロードURL */
	private String mUrl = null;

	/**
	 * Assigned in onStart and used later by AutoVersionUpTask, so the task relies on onStart
	 * having run first.
	 */
	private ApkInstaller installer = null;
	
	public IBinder onBind(Intent intent){
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		DownloadHelper dlHelper = new DownloadHelper(this);
		if(!dlHelper.hasKddiInstaller()){
			return;
		}

		installer = new KddiInstaller();
		if (!installer.isEnabled(this)) {
			return;
		}

		if (ActivityMain.isMarketAppRunning(this)) {
			// マーケットアプリ画面表示中は処理しない
			return;
		}

		mLogicManager.initialize(this);

		LogicParameter param = new LogicParameter();
		param.isSilentMode = true;

		// This service is the callback, so the UPDATE_BASE result arrives in taskEndCallback.
		mLogicManager.isSuspenedNow = false;
		// バージョンアップ確認処理を実施
		mLogicManager.interruptStart(LogicType.UPDATE_BASE, this, param);
		mLogicManager.startQueue();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		onStart(intent, startId);
		// Forwards to onStart. START_NOT_STICKY keeps the system from recreating the service if it
		// is killed, so checks run only when started by the alarm.
		return START_NOT_STICKY;
	}

	@Override
	public void taskEndCallback(LogicType type, LogicParameter lp)
			throws AppException {
		if(LogicType.UPDATE_BASE == type){
			String periodInfo = (String) lp
					.get("KEY_SETTING_MARKET_UPDATE_INTERVAL_INFO");
			String periodStartTime = (String) lp
					.get("KEY_SETTING_MARKET_UPDATE_START_TIMES");
			String periodEndTime = (String) lp
					.get("KEY_SETTING_MARKET_UPDATE_END_TIMES");
			AppVerUpInfo newVerUpInfo = new AppVerUpInfo(
					periodInfo, periodStartTime, periodEndTime);
			// An invalid schedule cancels the check alarm and skips the update.
			if (newVerUpInfo.hasError()) {
				// バージョンアップ確認処理実行日時通知が不正の場合はアラームBroadcastReceiverをキャンセル
				CheckSelfUpdateReceiver.cancelAlarm(getApplicationContext());
				return;
			}

			AppVerUpInfo oldVerUpInfo = AppVerUpInfo
					.load(getApplicationContext());
			newVerUpInfo.save(getApplicationContext());
			// The new schedule is saved before the comparison. When its hash differs from the
			// stored one, the alarm is rescheduled and no download happens on this run.
			if (newVerUpInfo.hashCode() != oldVerUpInfo.hashCode()) {
				// バージョンアップ確認処理実行日時通知のデータが変更された場合
				// アラームBroadcastReceiverをセット
				CheckSelfUpdateReceiver.setAlarm(getApplicationContext(),
						newVerUpInfo.getFirstAccessDate(),
						newVerUpInfo.getInterval());
				return;
			}
			// Proceeds only if KEY_VERSIONUP_MUST or KEY_VERSIONUP_NEED is true; a missing key
			// counts as false.
			if ((lp.get("KEY_VERSIONUP_MUST") == null || !(Boolean) lp
					.get("KEY_VERSIONUP_MUST"))
					&& (lp.get("KEY_VERSIONUP_NEED") == null || !(Boolean) lp
							.get("KEY_VERSIONUP_NEED")))
				return;

			mUrl = (String) lp.get("KEY_VERSIONUP_URL");
			mTask = new AutoVersionUpTask();
			mTask.execute();
		}
	}

	@Override
	public void taskCancelCallback(LogicType type, LogicParameter lp) {
	}

	/**
	 * 自アプリバージョンアップタスク
	 */
	class AutoVersionUpTask extends
			MarketAsyncTask<String, Integer, String> {
		/** バージョンアップ ダウンロードライブラリ */
		private Downloader mDownloader = null;
		/**
		 * Set from the download listener. onPostExecute treats a non-null value, or mCanceled, as
		 * failure.
		 */
		private Exception mException = null;
		private boolean mCanceled = false;
		private DownloadHelper mDlHelper = null;

		/** パッケージ名 */
		private static final String PACKAGE_NAME = "com.lanretix.market";
		/** APKファイル名 */
		private static final String APK_NAME = "auonemarket.apk";

		/** DL進捗状況変化イベントリスナー */
		private Downloader.EventListener progressListener = new Downloader.EventListener() {
			@Override
			public void onProgress(int progress) {
			}

			@Override
			public void onError(Exception e, boolean change) {
				mException = e;
			}

			@Override
			public void onCanceled(boolean change) {
				mCanceled = true;
			}
		};

		private ApkInstaller.StatusListener mInstallerStatusListener =
			new ApkInstaller.StatusListener() {
			@Override
			public void onReady() {
				// Installing starts only after the installer reports ready, using the file at the
				// save path. A null path or a missing file ends the update.
				File apkFile = getDownloadApkFile();
				if ((apkFile == null) || !apkFile.exists()) {
					stopAutoUpdate();
					return;
				}

				try {
					installer.updatePackage(PACKAGE_NAME, apkFile, false);
				} catch (InstallerDisabledException e) {
					stopAutoUpdate();
				}
			}

			@Override
			public void onUnready() {
			}
		};

		@Override
		protected String doInBackground(String... params) {
			// Set before the download starts; stopAutoUpdate is the only place that clears it.
			DataManager.getInstance().autoUpdating = true;
			mDlHelper = new DownloadHelper(SelfUpdateService.this);
			mDownloader = new Downloader(SelfUpdateService.this, mUrl, false, null);
			mDownloader.setProgressListener(progressListener);
			mDownloader.setFileName(APK_NAME);
			mDownloader.setSavePath(mDlHelper.getSavePath());
			// A false start ends the update and returns null, which onPostExecute also treats as
			// failure.
			if (!mDownloader.start()) {
				stopAutoUpdate();
				return null;
			}
			return mDownloader.getFileName();
		}

		@Override
		protected void onPostExecute(String filePath) {
			super.onPostExecute(filePath);
			if (mException != null || mCanceled || filePath == null) {
				stopAutoUpdate();
				return;
			}

			// The installer is checked again after the download, before init.
			if(!mDlHelper.hasKddiInstaller()){
				stopAutoUpdate();
				return;
			}

			try {
				installer.init(SelfUpdateService.this, mInstallerStatusListener);
				// Every install, update, uninstall or error result clears the flag; the result
				// code is not inspected.
				installer.setListener(
					new ApkInstallerObserver() {
						@Override
						public void onUpdateResult(int resultCode, String packageName) {
							stopAutoUpdate();
						}
						@Override
						public void onUninstallResult(int resultCode, String packageName){
							stopAutoUpdate();
						}
						@Override
						public void onInstallResult(int resultCode, String packageName) {
							stopAutoUpdate();
						}
						@Override
						public void onError(String packageName, AppException e) {
							stopAutoUpdate();
						}
					});
			} catch (Exception e) {
				stopAutoUpdate();
				return;
			}
		}

		/**
		 * Rebuilds the path from the helper's save path and APK_NAME, not from the name the
		 * download returned.
		 */
		private File getDownloadApkFile() {
			String savePath = mDlHelper.getSavePath();
			if (savePath == null) {
				return null;
			} else {
				return new File(mDlHelper.getSavePath(), APK_NAME);
			}
		}

		private void stopAutoUpdate() {
			DataManager.getInstance().autoUpdating = false;
		}
	}
}
