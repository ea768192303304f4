/*
 * Runs a multi-payment purchase in a web view for an item purchase, then completes it through the
 * inherited payment logic. createIntentForReceipt stores the payment parameters in a static field
 * and puts the URL in the intent, and onCreateSafety adopts those parameters only when their
 * redirect URL matches that URL. While the screen is paused, a handler polls the running tasks
 * every 100 ms and brings this screen back in front of the stored package's recorded top screen,
 * or reports -20 when that screen changes or after a 15-minute absence. Listener callbacks map the
 * web view outcomes to result codes, and a success runs executeLogic in mode "3".
 */
package com.lanretix.market.activity;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.lanretix.market.alml.service.ItemReceipt;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.logic.LogicPaymentBase;
import com.lanretix.market.ui.AliasAuoneIDManager;
import com.lanretix.market.ui.MultiPayManager;
import com.lanretix.market.ui.MultiPayWebViewManager;
import com.lanretix.market.ui.PasswordAuthViewManager;
import com.lanretix.market.util.ApiDifferencesUtil;
import com.lanretix.market.util.KLog;

import java.util.List;

public class ActivityConfirmPaymentMulti extends ActivityConfirmPayment {
	
	private static final String TAG = "ActivityConfirmPaymentMulti";
	
	// チェック間隔
	private static final int CHECK_FRONT_INTERVAL   = 100; 
	// タイムアウト時間（15分）
	private static final int CHECK_FRONT_TIMEOUT    = 900000;
	// WebViewアドレス
	private static final String MULTI_PAY_URL	= "MULTI_PAY_URL_KEY";
						
	/**
	 * Set only in startHandler once the target package's task is found, and cleared by finish,
	 * checkFinishActivity and createIntentForReceipt; createIntentForReceipt uses it to send -20
	 * to an instance that is still running before a new one is launched.
	 */
	private static ActivityConfirmPaymentMulti mThisActivity; 
	/**
	 * Passed from createIntentForReceipt to the next instance through a static field rather than
	 * the intent; onCreateSafety compares its "redirect_url" entry with the MULTI_PAY_URL extra.
	 */
	private static LogicPaymentBase.LogicParameterForPayment overLoadParam;
	
	// Multi決済画面will起動確認フラグ
	private  boolean mStartupBrowser = false;

	
	// ----------------------------------------------------------------------------
	// fields
	// ----------------------------------------------------------------------------
	private MultiPayManager                 mMultiPayManager      =  null;

	// ----------------------------------------------------------------------------
	// ActivityConfirmPaymentMulti method
	// ----------------------------------------------------------------------------
	@Override
	protected void onCreateSafety(Bundle savedInstanceState) throws AppException {
		
		saveReceiverId();
		// Any inherited parameter object is cleared before the request type decides whether
		// overLoadParam replaces it.
		if (mLogicParam != null) {
			mLogicParam.clear();
		}
		
		// IDの取得、パスワード認証画面の取得
		mIdMgr = new AliasAuoneIDManager(logicManager);
		mPwViewManager = new PasswordAuthViewManager(this);
		
		mRequestType = (REQUEST_TYPE) getIntent().getSerializableExtra("KEY_REQUEST_TYPE");
		mPackageName = getIntent().getStringExtra("KEY_PACKAGE_NAME");
		mAppliName   = getIntent().getStringExtra("KEY_APPLI_NAME");
		mPrice       = getIntent().getStringExtra("KEY_PRICE");
		mAmount      = getIntent().getStringExtra("KEY_AMOUNT");
		mNeedConfirm = getIntent().getBooleanExtra("KEY_NEED_CONFIRM", false);
		
		switch(mRequestType) {
		case REQUEST_ITEM_BUY:
			// Parameterが未存在の場合下記が発生
			if(((String)overLoadParam.get("redirect_url")).equals(getIntent().getStringExtra(MULTI_PAY_URL))) {
				// The stored parameters are adopted only when their redirect_url equals this
				// intent's URL, so parameters from a different createIntentForReceipt call are
				// rejected with -99.
				mLogicParam = overLoadParam;
			}else {
				//	マルチで決済失敗
				sendResult(-99);
				finish();
			}

			
		    mItem     = (ItemReceipt) getIntent().getSerializableExtra("KEY_ITEM");
		    
		    // Multi決済を行う
			mMultiPayManager  = new MultiPayManager(this);
			mMultiPayManager.setResultListener(mMultipayListener);

			WebView webview = MultiPayManager.makeMultiPayWebView(this);
			// The web view is loaded with the MULTI_PAY_URL extra in BUY_ITEM mode, and its
			// outcomes arrive through mMultipayListener, which is registered just above.
			mMultiPayManager.start(getIntent().getStringExtra(MULTI_PAY_URL), webview, MultiPayWebViewManager.PURCHASED_ITEM.BUY_ITEM,null);
			
			break;
		default:
			sendResult(-99);
			finish();
			break;
		}
	}

	@Override
	protected void onResumeSafety() throws AppException {
		super.onResumeSafety();
		// Returning to the front stops the polling that onPauseSafety started.
		topActivityHandler.removeCallbacks(callback);
	
		// Multi決済画面will起動確認する
		if(mStartupBrowser) {
			KLog.d(TAG, "onStopSafety - sendBroadcast error so Startup Browser.");
			// After the listener has reported a browser start, the purchase counts as failed: -20
			// for an item purchase and -99 for any other request type.
			int errorCode = -99;
			switch (mRequestType) {
			case REQUEST_ITEM_BUY:
				// Multiでエラーが起きた場合エラーコードを返す
				errorCode = -20;
				break;
			default:
				break;
		}
		
			sendResult(errorCode);
		}
	}
	
	@Override
	protected void onPauseSafety() {
		super.onPauseSafety();
		
		// Polling starts only while isCallFinish returns false.
		if ( !isCallFinish() ) {
			startHandler();
		}
	}
	
	@Override
	protected void onStopSafety() {
		super.onStopSafety();
		
		// Multi決済画面will起動確認する
		if(mStartupBrowser) {
			KLog.d(TAG, "onStopSafety - sendBroadcast error so Startup Browser.");
			// Same browser-start check as in onResumeSafety, applied when the screen stops.
			int errorCode = -99;
			switch (mRequestType) {
			case REQUEST_ITEM_BUY:
				// Multiでエラーが起きた場合エラーコードを返す
				errorCode = -20;
				break;
			default:
			}
			sendResult(errorCode);
		}
	}
	
	@Override
	protected void onDestroySafety() {
		super.onDestroySafety();
		
		if(mMultiPayManager != null) {
			mMultiPayManager.destroyWebView();
			mMultiPayManager = null;
		}
		
		// If no result has been finished, the destroy reports -99 and cancels any pending poll.
		if ( !isCallFinish() ) {
			sendResult(-99);
			topActivityHandler.removeCallbacks(callback);
		}
	}
	
	
	@Override
	protected void checkFinishActivity() {
		// The static instance and the package name are cleared only when the activity is really
		// finishing, not on a plain stop.
		if ( isFinishing() == true ) {
			// finish() で呼ばれるケース用
			mThisActivity = null;
			mPackageName  = null;
			
			if ( !isCallFinish() ) {
				KLog.d(TAG, "onStopSafety - sendBroadcast error.");
				sendResult(-99);
			}
		}
		super.checkFinishActivity();
	}

	/**
	 * ActivityMarket を使用せず、Activityからインテントを生成します。
	 * @param parent
	 * @param packageName
	 * @param intent
	 * @param logicParam
	 * @param url
	 * @return
	 */
	public static Intent createIntentForReceipt(Context parent, String packageName, Intent intent, LogicPaymentBase.LogicParameterForPayment logicParam,String url) {
		// A caller's intent is reused and retargeted to this class, so any extras it already holds
		// travel with it.
		if ( intent == null ) {
			intent = new Intent(parent, ActivityConfirmPaymentMulti.class);
		} else {
			intent.setClass(parent, ActivityConfirmPaymentMulti.class);
		}
		
		overLoadParam = logicParam;
		intent.putExtra(MULTI_PAY_URL, url);
		
		// A previous instance that is still alive and not finishing is sent -20 before the static
		// reference is dropped.
		if(mThisActivity != null && !mThisActivity.isFinishing() ) {
			KLog.d(TAG, "finish  already ActivityConfirmPaymentMulti");
			mThisActivity.sendResult(-20);
		}
		mThisActivity    = null;
		// setFlags replaces any flags on a reused intent with NEW_TASK alone, which lets the
		// intent be started from a non-activity context.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}
	
	
	// TOP ACTIVITY チェック用Handler
	private Handler topActivityHandler = new Handler(Looper.myLooper());
	
	// 経過時間（ミリ秒）
	private int     checkFrontTotal    = 0;
				
	// TOP ACTIVITY
	private String  mTopActivityName = null;
	
	// TASK ID
	private int     mTaskID          = -1;
	
	/**
	 * TOP ACTIVITY チェック開始
	 */
	private void startHandler() {
		checkFrontTotal = 0;
		
		// Scans up to 10 running tasks for one whose top activity belongs to mPackageName. That
		// task's top class and task ID become the reference values the callback compares against.
		final List<ActivityManager.RunningTaskInfo> runningTaskInfoList = ((ActivityManager)getSystemService(ACTIVITY_SERVICE)).getRunningTasks(10);
		
		for ( ActivityManager.RunningTaskInfo runningTaskInfo : runningTaskInfoList ) {
			final String packageName = runningTaskInfo.topActivity.getPackageName();
			if ( packageName.equals(mPackageName) ) {
				mTopActivityName = runningTaskInfo.topActivity.getClassName();
				mTaskID          = ApiDifferencesUtil.getTaskId(runningTaskInfo);
				topActivityHandler.postDelayed(callback, CHECK_FRONT_INTERVAL);
				mThisActivity = this;
				return;
			}
		}
		// If the package has no task among those returned, the screen reports -99 and finishes
		// without polling.
		sendResult(-99);
		finish();
	}
	
	// TOP ACTIVITY チェック処理
	private Runnable callback = new Runnable() {
		public void run() {
			KLog.d(TAG, "check front app");
			
			// A finishing activity stops the loop without rescheduling.
			if ( isFinishing() == true ) {
				KLog.d(TAG, "aleady finished");
				topActivityHandler.removeCallbacks(callback);
				return;
			}
			
			// クラス名・パッケージ名が無い場合は処理を終了させる
			if(TextUtils.isEmpty(mTopActivityName) && TextUtils.isEmpty(mPackageName)) {
				KLog.d(TAG, "cp app info is empty");
				topActivityHandler.removeCallbacks(callback);
				return;
			}
			
			final List<ActivityManager.RunningTaskInfo> runningTaskInfoList = ((ActivityManager)getSystemService(ACTIVITY_SERVICE)).getRunningTasks(10);
			
			// Only the first entry returned by getRunningTasks is examined on each poll.
			final String activityPackage = runningTaskInfoList.get(0).topActivity.getPackageName();
			final String topActivityName = runningTaskInfoList.get(0).topActivity.getClassName();
			final int    taskId          = ApiDifferencesUtil.getTaskId(runningTaskInfoList.get(0));
			
			if ( activityPackage.equals(mPackageName) ) {
				// TOP 復帰
				KLog.d(TAG, "TASK ID CHECK mTaskID:" + mTaskID + " taskId:" + taskId);
				// Within the target package, a mismatch in either task ID or top class ends the
				// polling with -20.
				if ( taskId != mTaskID ) {
					// 起動済みのアプリを完全消去した可能性あり
					topActivityHandler.removeCallbacks(callback);
					sendResult(-20);
					return;
				}
				
				KLog.d(TAG, "TOP ACTIVITY CHECK mTopActivityName:" + mTopActivityName + " topActivityName:" + topActivityName);
				if ( !topActivityName.equals(mTopActivityName) ) {
					topActivityHandler.removeCallbacks(callback);
					sendResult(-20);
					return;
				}
				
				// If the recorded screen is back on top and no result is finished, this screen is
				// reordered in front of it and polling continues. If a result is already finished,
				// the loop ends without rescheduling.
				if ( !isCallFinish() ) {
					// TOP ACTIVITY 復帰
					KLog.d(TAG, "restart ActivityConfirmPaymmentMulti");
					Intent intent = getIntent();
					intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT|Intent.FLAG_ACTIVITY_NEW_TASK);
					getApplicationContext().startActivity(intent);

					checkFrontTotal += CHECK_FRONT_INTERVAL;
		            topActivityHandler.postDelayed(callback, CHECK_FRONT_INTERVAL);
		            return;
				}
			} else {
				// 他 アプリ
				checkFrontTotal += CHECK_FRONT_INTERVAL;
				// The total only grows and is reset only by startHandler. The 900000 ms limit is
				// therefore reached after 9000 increments of 100 ms since the last pause, counting
				// polls in both branches.
				if ( checkFrontTotal >= CHECK_FRONT_TIMEOUT ) {
					KLog.d(TAG, "timeout front app handler");
					topActivityHandler.removeCallbacks(callback);
					sendResult(-20);
				} else {
		            topActivityHandler.postDelayed(callback, CHECK_FRONT_INTERVAL);
				}
				return;
			}
		}
	};

	
	@Override
	public void finish() {
		// Clearing the static reference and pending polls here covers every finish path, including
		// the ones in onCreateSafety and startHandler.
		mThisActivity = null;

		topActivityHandler.removeCallbacks(callback);
		
		super.finish();
	}

	@Override
	protected void sendResult(int resultCode) {
		KLog.d(TAG, "return ResultCode:" + String.valueOf(resultCode));
		super.sendResult(resultCode);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// キーイベントをMulti決済画面へ渡す
		if (mMultiPayManager != null && mMultiPayManager.dispatchKeyEvent(event)) {
			return true;
		}
		// Only key events that the payment view does not consume reach the base class handling.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected boolean isMoveTaskToBack() {
		// 前のタスクへ戻らないようにする
		return false;
	}
	
	
	//-----------------------------------------------------------------------------
	// Multi決済試行結果返却リスナー
	//-----------------------------------------------------------------------------
	protected MultiPayManager.MultiPayResultListener mMultipayListener = new MultiPayManager.MultiPayResultListener() {
		
		@Override
		public void onSuccess(String trId) {
			// Mode "3" and the transaction ID from the web payment are set on the adopted
			// parameters before executeLogic runs the purchase.
			mLogicParam.setMode("3");
			mLogicParam.setTransactionId(trId);
			
			// 課金前の情報で課金を実行する
			executeLogic();
		}
		
		@Override
		public void onError() {
			sendResult(-20);
		}

		@Override
		public void onConnectError() {
			sendResult(-1);
		}
		
		@Override
		public void onStartupBrowser() {
			// Only a flag is set here; onResumeSafety or onStopSafety later sends the error
			// result.
			mStartupBrowser = true;
		}
		
	};
}
