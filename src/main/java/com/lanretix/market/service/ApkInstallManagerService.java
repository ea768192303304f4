package com.lanretix.market.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.lanretix.market.util.KLog;

/**
 * APKインストール管理サービス<br>
 * Started after ApkInstallManager.init(). While the manager downloads or installs, this service
 * keeps the process alive; it stops itself once the manager is idle.
 */
public class ApkInstallManagerService extends Service {

	private static final String TAG = "ApkInstallManagerService";

	/** 動作確認間隔 */
	private static final long CHECK_INTERVAL = 10000L;

	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private final Runnable mCheckWorking = new Runnable() {
		@Override
		public void run() {
			if (ApkInstallManager.getInstance().working()) {
				mHandler.postDelayed(this, CHECK_INTERVAL);
			} else {
				KLog.d(TAG, "stopSelf");
				stopSelf();
			}
		}
	};

	/**
	 * @return このサービスを起動するIntent
	 */
	public static Intent getIntent(Context context) {
		return new Intent(context, ApkInstallManagerService.class);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A repeated start restarts the wait, so a queue that was just filled is checked later.
		mHandler.removeCallbacks(mCheckWorking);
		mHandler.postDelayed(mCheckWorking, CHECK_INTERVAL);
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		mHandler.removeCallbacks(mCheckWorking);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Start-only service; binding is not supported.
		return null;
	}
}
