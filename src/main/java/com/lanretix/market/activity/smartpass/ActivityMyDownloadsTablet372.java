/*
 * Tablet my-apps screen that shows its grid through a SmartPassManagerTablet in the smartpass_root
 * frame and closes itself on smartphones. Each resume sets up the action bar, matches the column
 * count to orientation, runs the sign-in checks in onResumeProcess and then binds the install
 * listener. While a token request or the ID dialog is pending, isAuthProgress is true and all
 * menus are disabled; the token callbacks turn both back. sentAppInfo decides whether a resume
 * redoes those checks or only calls startResumeLogic.
 */
package com.lanretix.market.activity.smartpass;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import com.lanretix.market.R;
import com.lanretix.market.activity.ActivityMyDownloadsTablet;
import com.lanretix.market.auth.AuOneTokenAccessWrapper;
import com.lanretix.market.data.ApplicationInfo;
import com.lanretix.market.data.DataAccessor;
import com.lanretix.market.data.DataManager;
import com.lanretix.market.device.ProtectedDataManager;
import com.lanretix.market.dialog.DialogCallback;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.CriticalException;
import com.lanretix.market.service.ApkInstallManager;
import com.lanretix.market.ui.SmartPassManagerTablet;
import com.lanretix.market.util.KCheckUtil;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.SelfPermissionChecker;

public class ActivityMyDownloadsTablet372 extends ActivityMyDownloadsTablet implements AdapterView.OnItemClickListener, DialogCallback {
	
	private String TAG = getClass().getSimpleName();
	
	@Override
	protected void onCreateSafety(Bundle savedInstanceState) throws AppException {
		KLog.funcIn(TAG, "onCreate");
		
		mSelectedTab = 1;
		mCurrentTab = 1;
		
		mTimingLogger = KLog.startSimpleSubstanceTimingLogger("マイアプリ画面 表示開始");
		KLog.d("ActivityMyDownloads", "マイアプリ画面 表示開始");
		
		try {
			setContentView(R.layout.myapps_tablet_372);
			putStartupTimingLog("レイアウト初期化");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// A smartphone closes the screen before the install manager is cleaned up or mSmartPass is
		// created, so mSmartPass stays null for that instance.
		if (KCheckUtil.isSmartPhone(this)) {
			// スマートフォンでは終了する
			finish();
			return;
		}
		
		ApkInstallManager.getInstance().cleanUp();
		
		//テーブル切替及びタブ制御
		mSmartPass = new SmartPassManagerTablet(this, findViewById(R.id.smartpass_root), logicManager, is372());
		mSmartPass.setUpdateListener(new SmartPassManagerTablet.OnUpdateListener() {

			@Override
			public void onStart() {
				// mIsUpdating is true from the start to the end of each manager update.
				mIsUpdating = true;
			}

			@Override
			public void onFinish() {
				mIsUpdating = false;
			}
			
		});

		setScreenMode(SCREEN_MODE_LOADING);
		
		KLog.funcOut(TAG, "onCreate");
	}

	@Override
	protected void onResumeSafety() throws AppException {
		KLog.funcIn(TAG, "onResumeSafety");
		
		// While the two-step certification screen is shown, the whole resume is skipped, including
		// orientation handling and listener binding.
		if (DataManager.getInstance().isTwoStepCertificationVisible()) {
			return;
		}
		
		changeHeaderLabel(R.drawable.header_label_myapps_372);
		
		ApkInstallManager.getInstance().removeInstalledApkData();
		
		setActionBarItemVisibility(View.GONE, View.VISIBLE, View.GONE, View.VISIBLE);
		setActionBarTitleText(getString(R.string.header_title_myappli));
		
		// Runs before onResumeProcess so the grid has its column count before mSmartPass.update is
		// called there.
		this.updateOrientation();

		onResumeProcess();

		// The install listener is bound only after the sign-in checks and the manager update have
		// started.
		ApkInstallManager.getInstance().bind(installEventListener);
		
		KLog.funcOut(TAG, "onResumeSafety");
	};
	
	@Override
	protected void updateOrientation() {
		//端末の回転対応
		int nRotate = 1;
		Configuration con = getResources().getConfiguration();
		if (con != null) {
			nRotate = con.orientation;
		}
		// Columns change only when the orientation differs from the stored one; for example a turn
		// to landscape sets 6 columns, any other orientation sets 4.
		if (mOrientation != nRotate) {
			mOrientation = nRotate;
			if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
				mTableX = 6;
			} else {
				mTableX = 4;
			}
			// The first visible item is read before the column change and restored after it, so
			// the same item stays in view.
			int pos = mSmartPass.getFirstVisiblePosition();
			mSmartPass.setNumColumns(mTableX);
			mSmartPass.setSelection(pos);
		}
	}
	
    /**
     * レジュームの実処理<br>
     * 
     * 認証を行う。
     * 
     * 認証成功時は<code>sendApplicationInfo()</code>を行い、認証情報がない場合は再取得を行う。
     * 
     * @see <code>startResumeLogic()</code> 
     * @see <code>sendApplicationInfo()</code>
     */
    private void onResumeProcess() {
		if (!sentAppInfo) {
			try {	
				if (AuOneTokenAccessWrapper.hasAuOneTokenAuthenticator(this)) {
					setScreenMode(SCREEN_MODE_LOADING);
					// Set before the asynchronous request so a resume before the callback does not
					// start a second one.
					sentAppInfo = true;
					///////////////////////////////
					// 新規か自動ログイン
					///////////////////////////////
					isAuthProgress = true;
					// Menus stay disabled until one of the token callbacks runs.
					setAllMenuEnabled(false);
					AuOneTokenAccessWrapper.getAuOneToken(this, new AuOneTokenAccessWrapper.AuOneTokenCallback() {
						
			        	@Override
			        	public void onSuccess(final String tokenValue) {
			        		// Menus are re-enabled before the finishing check, so they come back
			        		// even when the result is ignored.
			        		isAuthProgress = false;
			        		setAllMenuEnabled(true);
			        		
			        		if (isFinishing()) {
			        			retTabView();
			        			return;
			        		}
			        		
			        		sentAppInfo = false;
			                try {
			            		DataManager mDataManager = DataManager.getInstance();
							
								//au ONE IDとトークンがない
								if (!checkAuOneId() || !marketAuthManager.hasMarketAuth() || mDataManager.isChangedAuOneToken(getApplicationContext())) {
									deleteGetMarketAuthLogic();
			                        sentAppInfo = false;
			                        reloadMarketAuth();
								} else {
				                    sentAppInfo = false;
				                    setScreenMode(SCREEN_MODE_MAIN_CONTENTS);
				            		if (!sentAppInfo) {
				            			sendApplicationInfo();
				            		}
				                    sentAppInfo = true;
				                }
								
							} catch (CriticalException e) {
								retTabView();
								errorProcess(e);
							}
							
							startResumeLogic();
			            }

						@Override
						public void onError(int errorCode) {
							isAuthProgress = false;
							setAllMenuEnabled(true);
							
							retTabView();
			        		
							if (isFinishing()) {
								return;
							}
							
							// Code 3 shows the error view, code 6 shows the permission dialog and
							// then the error view, code 2 opens the ID dialog and locks the menus
							// again; other codes change nothing on screen, and startResumeLogic
							// runs after each case.
							switch(errorCode) {
							case 3:
								showErrorAll();
								break;
							case 6:
								// 権限設定拒否の場合、エラー画面を表示
								{
									SelfPermissionChecker permissionChecker= 
											new SelfPermissionChecker(new SelfPermissionChecker.CheckCallback(){
												@Override
												public void onResult(boolean status) {
													showErrorAll();
												}
											});
									permissionChecker.showPermissionNotGrantDialogApi(ActivityMyDownloadsTablet372.this);
								}
								break;
							case 2:
								isAuthProgress = true;
								setAllMenuEnabled(false);
								showSetAuoneIdConfirmDialog(ActivityMyDownloadsTablet372.this, null, null, false, false);
								break;
							default:
								break;
							}
							
							startResumeLogic();
							
						}
					}, DataAccessor.getCpKey(this), DataAccessor.getCpSecret(this), false, false);
				} else if (checkAuOneId() && !ProtectedDataManager.getInstance().isAliasIdChanged(this) && marketAuthManager.hasMarketAuth()) {
					setScreenMode(SCREEN_MODE_MAIN_CONTENTS);
					if (!sentAppInfo) {
	        			sendApplicationInfo();
	        		}
	        		sentAppInfo = true;
	        		
	        		startResumeLogic();
				} else {
					// Any failed condition above leads here: loading stays up, menus lock and the
					// ID dialog opens.
					startResumeLogic();
					///////////////////////////////
					// au IDの設定のみ又はマーケット未登録
					///////////////////////////////
					setScreenMode(SCREEN_MODE_LOADING);
					
					isAuthProgress = true;
					setAllMenuEnabled(false);
					
					showSetAuoneIdConfirmDialog(this, null, null, false, false);
				}
			} catch (CriticalException e) {
				startResumeLogic();
				retTabView();
				errorProcess(e);
			}
		} else {
			startResumeLogic();
		}

		// Every path through this method ends here, because none of them returns early.
		if (mSmartPass != null) {
			mSmartPass.update();
		}
	}

	/**
	 * 画面が破棄された場合の処理<br>
	 * リソースの解放を行う。
	 * 
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroySafety() {
		KLog.funcIn(TAG, "onDestroy");
		
		ApkInstallManager.getInstance().unbind();
		KLog.funcOut(TAG, "onDestroy");

		if (mSmartPass != null) {
			mSmartPass.onDestroy();
		}
	}
	
	// mode: 0=読み込み中, 1=エラー, 2=コンテンツ
	@Override
	protected void setScreenMode(int mode) {
		FrameLayout fl_rootView = (FrameLayout)findViewById(R.id.smartpass_root);
		
		if (fl_rootView == null) {
			super.setScreenMode(mode);
			return;
		}
		
		View progress = fl_rootView.findViewById(R.id.smartpass_nowLoading);
		View content = fl_rootView.findViewById(R.id.smartpass_content);
		View error = fl_rootView.findViewById(R.id.smartpass_error);
		
		// The inherited screen is always set to main contents; the requested mode is shown only by
		// the three child views, and an unlisted mode leaves them unchanged.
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
	
	@Override
	public Intent createIntentForAppDetail(ApplicationInfo app) {
		Intent intent = new Intent(this, ActivityDetail372.class);
		intent.putExtra("ID_APPLICATION", app.getApplicationId());
		intent.putExtra("ID_MY_DOWNLOAD", true);
		
		//集計用パラメータ追加
		intent.putExtra("provide_target", "1");
		// An app whose provide target is "1" sets the detail type "bu"; any other value, null
		// included, sets "general".
		boolean bu_flg = "1".equals(app.getProvideTarget());
		String detailType = bu_flg ? "bu" : "general";
		DataManager.getInstance().setDetailType(detailType);
		String method_flg = app.getMethod_flg();
		// The install-waiting referer needs install flag "1" and method flag "2" or "3"; for
		// example install "1" with method "1" gets the my-download referer.
		boolean isIntall  =	"1".equals(app.getInstall_flg()) && ("2".equals(method_flg) || "3".equals(method_flg));
		intent.putExtra("ID_REFERER", isIntall? getString(R.string.referer_id_install_waiting_for_smartpass_372): getString(R.string.referer_id_my_download_for_smartpass_372) );
		return intent;
	};
	
	/**
	 * 未使用
	 * @param alreadyTab
	 */
	@Override
	synchronized protected void sendRemainIF(int alreadyTab){}
	
	/**
	 * Empty here, so every retTabView call in the sign-in code does nothing for this screen.
	 */
	@Override
	protected void retTabView() {}
	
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
