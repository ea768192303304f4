/*
 * Phone my-apps screen that shows its list through a SmartPassManager inside the smartpass frame.
 * On each resume it decides whether to fetch a token, reload market authentication, ask for an ID,
 * or just show content. The inherited sentAppInfo flag links the calls: while it is false a resume
 * runs these checks, once true a resume only calls startResumeLogic. setScreenMode shows loading,
 * content or error through the frame's own child views.
 */
package com.lanretix.market.activity.smartpass;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import com.lanretix.market.R;
import com.lanretix.market.activity.ActivityMyDownloads;
import com.lanretix.market.auth.AuOneTokenAccessWrapper;
import com.lanretix.market.data.DataAccessor;
import com.lanretix.market.data.DataManager;
import com.lanretix.market.device.ProtectedDataManager;
import com.lanretix.market.dialog.DialogCallback;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.CriticalException;
import com.lanretix.market.service.ApkInstallManager;
import com.lanretix.market.ui.SmartPassManager;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.SelfPermissionChecker;

public class ActivityMyDownloads372 extends ActivityMyDownloads implements AdapterView.OnItemClickListener, DialogCallback {
	
	private String TAG = getClass().getSimpleName();
	
	@Override
	protected void onCreateSafety(Bundle savedInstanceState) throws AppException {
		KLog.funcIn(TAG, "onCreate");
		
		mSelectedTab = 1;
		mCurrentTab = 1;
		
		mTimingLogger = KLog.startSimpleSubstanceTimingLogger("マイアプリ画面 表示開始");
		KLog.d("ActivityMyDownloads", "マイアプリ画面 表示開始");
		
		// A layout failure is only printed; onCreate carries on, so later findViewById calls can
		// return null.
		try {
			setContentView(R.layout.myapps372);
			putStartupTimingLog("レイアウト初期化");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		ApkInstallManager.getInstance().cleanUp();
		
		//テーブル切替及びタブ制御
		mSmartPass = new SmartPassManager(this, findViewById(R.id.smartpass), logicManager, is372());
		mSmartPass.setUpdateListener(new SmartPassManager.OnUpdateListener() {

			@Override
			public void onStart() {}

			@Override
			public void onFinish() {
				// Each finished update hides the loading view and shows the content view.
				setScreenMode(SCREEN_MODE_MAIN_CONTENTS);
			}
			
		});
		
		setScreenMode(SCREEN_MODE_LOADING);
		
		KLog.funcOut(TAG, "onCreate");
	}

	@Override
	protected void onResumeSafety() throws AppException {
		KLog.funcIn(TAG, "onResumeSafety");
		
		// While the two-step certification screen is shown, the whole resume is skipped: no header
		// change, no install binding and no manager refresh.
		if (DataManager.getInstance().isTwoStepCertificationVisible()) {
			return;
		}
		
		changeHeaderLabel(R.drawable.header_label_myapps_372);
		
		ApkInstallManager.getInstance().removeInstalledApkData();
		
		// Bound on every resume that gets this far and released only in onDestroySafety.
		ApkInstallManager.getInstance().bind(installEventListener);
		
		if (!sentAppInfo) {
			try {
				if (AuOneTokenAccessWrapper.hasAuOneTokenAuthenticator(getApplicationContext())) {
					///////////////////////////////
					// 新規か自動ログイン
					///////////////////////////////
					setScreenMode(SCREEN_MODE_LOADING);
					// Set before the asynchronous request, so a resume that arrives before a
					// callback takes the else branch and only runs startResumeLogic.
					sentAppInfo = true;
					AuOneTokenAccessWrapper.getAuOneToken(this, new AuOneTokenAccessWrapper.AuOneTokenCallback() {
						
			        	@Override
			        	public void onSuccess(final String tokenValue) {
			        		if (isFinishing()) {
			        			return;
			        		}
			        		
			                try {
			            		DataManager mDataManager = DataManager.getInstance();
							
								//au ONE IDとトークンがない
								if (!checkAuOneId() || !marketAuthManager.hasMarketAuth() || mDataManager.isChangedAuOneToken(getApplicationContext())) {
									sentAppInfo = false;
									deleteGetMarketAuthLogic();
									reloadMarketAuth();
								} else {
				                    // Clearing the flag first makes the check below pass, so
				                    // sendApplicationInfo runs and the flag ends true.
				                    sentAppInfo = false;
				                    setScreenMode(SCREEN_MODE_MAIN_CONTENTS);
				            		if (!sentAppInfo) {
				            			sendApplicationInfo();
				            		}
				                    sentAppInfo = true;
								
								}
								
							} catch (CriticalException e) {
								errorProcess(e);
							}
			        		startResumeLogic();
			            }

			          	@Override
			            public void onError(int errorCode) {
							if (isFinishing()) {
								return;
							}
							// Code 3 shows the error screen, code 2 opens the ID dialog, code 6
							// shows the permission dialog and then the error screen; other codes
							// leave the loading view up, and startResumeLogic runs after every
							// case.
							switch(errorCode) {
							case 3:
								setScreenMode(SCREEN_MODE_CONNECTION_ERROR);
								if (mSmartPass != null) {
									mSmartPass.showErrorScreen();
								}
								break;
							case 2:
								showSetAuoneIdConfirmDialog(ActivityMyDownloads372.this, null, null, false, false);
								break;
							case 6:
							{
								SelfPermissionChecker permissionChecker= 
										new SelfPermissionChecker(new SelfPermissionChecker.CheckCallback(){
											@Override
											public void onResult(boolean status) {
												setScreenMode(SCREEN_MODE_CONNECTION_ERROR);
												if (mSmartPass != null) {
													mSmartPass.showErrorScreen();
												}
											}
										});
								permissionChecker.showPermissionNotGrantDialogApi(ActivityMyDownloads372.this);
							}
								break;
							default:
								break;
							}
			            	startResumeLogic();
			            }

					}, DataAccessor.getCpKey(this), DataAccessor.getCpSecret(this), false, false);
					
				} else if (checkAuOneId()) {
					// A changed alias ID forces a fresh market authentication even when one is
					// stored.
					if (ProtectedDataManager.getInstance().isAliasIdChanged(getApplicationContext())) {
						deleteGetMarketAuthLogic();
						
						setScreenMode(SCREEN_MODE_LOADING);
						reloadMarketAuth();
						startResumeLogic();
						return;
					}
					
					if (marketAuthManager.hasMarketAuth()) {
						startResumeLogic();
						setScreenMode(SCREEN_MODE_MAIN_CONTENTS);
						if (!sentAppInfo) {
		        			sendApplicationInfo();
		        		}
		        		sentAppInfo = true;
					} else {
						deleteGetMarketAuthLogic();
						
						setScreenMode(SCREEN_MODE_LOADING);
						reloadMarketAuth();
						startResumeLogic();
						return;
					}
				} else {
					// With no ID set, loading stays up and the user is asked for an ID.
					startResumeLogic();
					setScreenMode(SCREEN_MODE_LOADING);
					showSetAuoneIdConfirmDialog(this, null, null, false, false);
					return;
				}
			} catch (CriticalException e) {
				errorProcess(e);
				startResumeLogic();
				return;
			}
		} else {
			startResumeLogic();
		}

		// Reached only when sentAppInfo was already true, after the token request starts, or when
		// stored market auth was used; every other branch returns first.
		if (mSmartPass != null) {
			mSmartPass.updateWithRemakeAdapter();
		}
		
		KLog.funcOut(TAG, "onResumeSafety");
	};

	/**
	 * 画面が破棄された場合の処理<br>
	 * リソースの解放を行う。
	 * 
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroySafety() {
		KLog.funcIn(TAG, "onDestroy");
		
		// Unbinds the listener bound in onResumeSafety and drops the reference.
		ApkInstallManager.getInstance().unbind();
		installEventListener = null;
		
		KLog.funcOut(TAG, "onDestroy");

		if (mSmartPass != null) {
			mSmartPass.onDestroy();
		}
	}
	
	// mode: 0=読み込み中, 1=エラー, 2=コンテンツ
	@Override
	protected void setScreenMode(int mode) {
		FrameLayout fl_rootView = (FrameLayout)findViewById(R.id.smartpass);
		
		// Without the smartpass frame the inherited screen handling is used as is.
		if (fl_rootView == null) {
			super.setScreenMode(mode);
			return;
		}
		
		View progress = fl_rootView.findViewById(R.id.myapplication_nowLoading);
		View content = fl_rootView.findViewById(R.id.myapplication_content);
		View error = fl_rootView.findViewById(R.id.myapplication_error);
		
		// The inherited screen is always set to main contents; the requested mode is shown only
		// through the three child views, and a mode not listed below leaves them unchanged.
		super.setScreenMode(SCREEN_MODE_MAIN_CONTENTS);
		
		switch(mode) {
		case SCREEN_MODE_LOADING:
			progress.setVisibility(View.VISIBLE);
			content.setVisibility(View.INVISIBLE);
			error.setVisibility(View.INVISIBLE);
			break;
			
		case SCREEN_MODE_MAIN_CONTENTS:
			progress.setVisibility(View.INVISIBLE);
			content.setVisibility(View.VISIBLE);
			error.setVisibility(View.INVISIBLE);
			break;
			
		case SCREEN_MODE_CONNECTION_ERROR:
			progress.setVisibility(View.INVISIBLE);
			content.setVisibility(View.INVISIBLE);
			error.setVisibility(View.VISIBLE);
			break;
		}
	}
	
	/**
	 * 未使用
	 * @param alreadyTab
	 */
	@Override
	synchronized protected void sendRemainIF(int alreadyTab){}
	
	@Override
	public void onConfigurationChangedAfterMain() {
		super.onConfigurationChangedAfterMain();
		// Applied after super so it is the last header label set.
		changeHeaderLabel(R.drawable.header_label_myapps_372);
	}
	
	@Override
	public boolean is372() {
		return true;
	}
}
