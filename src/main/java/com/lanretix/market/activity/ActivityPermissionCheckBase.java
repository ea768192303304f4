/*
 * Shared base for permission-check screens. On creation it reads the referer from the launching
 * intent, builds a checker with the subclass's callback, shows the check dialog and starts a
 * 60-second timer that force-stops the checker. Permission results from the system are only stored
 * when they arrive. They are handed to the checker on the next resume, so the checker acts once
 * the activity is back in the foreground. Subclasses may override the dialog, result handling and
 * timer steps.
 */
package com.lanretix.market.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.lanretix.market.exception.AppException;
import com.lanretix.market.util.SelfPermissionChecker;

import java.util.concurrent.TimeUnit;

/**
 * パーミッションチェック共通処理を行う親クラス
 */
abstract public class ActivityPermissionCheckBase extends ActivityResponseToServiceBase {

	protected static final String REFERER_TYPE = "REFERER_TYPE";
	protected SelfPermissionChecker mPermissionChecker = null;
	protected SelfPermissionChecker.Referer mReferer = null;
	/**
	 * Bound to the looper of the thread that constructs the activity, so timer callbacks run on
	 * that thread; stopHandler clears everything posted here.
	 */
	protected Handler mHandler = new Handler(Looper.myLooper());

	private static final int FORCE_STOP_TIME_SEC = 60;
	/**
	 * 60 seconds, i.e. 60000 ms before the force-stop runs.
	 */
	private static final long FORCE_STOP_TIME = TimeUnit.SECONDS.toMillis(FORCE_STOP_TIME_SEC);
	protected SelfPermissionChecker.RequestPermissionResult mRequestPermissionResult = null;

	@Override
	protected void onCreateSafety(Bundle savedInstanceState) throws AppException {
		super.onCreateSafety(savedInstanceState);

		mReferer = (SelfPermissionChecker.Referer)getIntent().getSerializableExtra(REFERER_TYPE);

		// The checker must exist before showCheckedDialog runs, since the dialog is shown through
		// it.
		mPermissionChecker = new SelfPermissionChecker(this.permissionCallback());
		this.showCheckedDialog();

		setStopTimer();
	}
	
	@Override
	protected void onResumeSafety() throws AppException {
		super.onResumeSafety();
		passRequestPermissionsResult();
	}

	/**
	 * パーミッションダイアログ表示
	 * サブクラスで処理内容を変更できるように別メソッドに切り出し
	 */
	protected void showCheckedDialog() {
		mPermissionChecker.showCheckedDialog(this, mReferer);
	}

	/**
	 * 結果を保持し、onResume で処理する
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the latest result is kept: a second result arriving before resume overwrites the
		// first.
		mRequestPermissionResult = new SelfPermissionChecker.RequestPermissionResult(requestCode, permissions, grantResults);
	}

	/**
	 * パーミッションチェック結果のコールバックを返す
	 */
	public abstract SelfPermissionChecker.CheckCallback permissionCallback();

	protected void passRequestPermissionsResult() {
		if (mRequestPermissionResult == null) {
			return;
		}
		final int requestCode = mRequestPermissionResult.requestCode;
		final String[] permissions = mRequestPermissionResult.permissions;
		final int[] grantResults = mRequestPermissionResult.grantResults;
		// Cleared before processing so the same result is not delivered again on a later resume.
		mRequestPermissionResult = null;
		this.processPermissionsResult(requestCode, permissions, grantResults);
	}

	protected void processPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {
		// Results for any other request code are dropped here.
		if (requestCode != SelfPermissionChecker.REQUEST_CODE) {
			return;
		}
		if (mPermissionChecker == null) {
			return;
		}
		mPermissionChecker.onRequestPermissionResult(permissions, grantResults, this, mReferer);
	}


	/**
	 * 想定外の動きをした場合に、処理を強制的に終了するためのタイマー開始
	 */
	protected void setStopTimer() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mPermissionChecker != null) {
					mPermissionChecker.forceStop();
				}
			}
		}, FORCE_STOP_TIME);
	}


	protected void stopHandler() {
		// A null token removes every pending callback and message, including the force-stop timer.
		mHandler.removeCallbacksAndMessages(null);
	}
}
