/*
 * Shows the apps a user can restore for an account, and saves the user's choices before it moves
 * on to the shortcut app list screen. The list is either a saved list of downloaded apps or a
 * server list of up to GET_NUM items per page. onCreateSafety builds the views and the list
 * manager, then posts MSG_ENVIRONMENT_CHECK. From there each step goes through mHandler:
 * environment gates, authorization, loading the list, and finishing. Results come back through
 * mEventListener. The shared mIsProcessing flag blocks the buttons, the back key and list taps
 * while a load, dialog or submit is in progress.
 */
package com.lanretix.market.easysetting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.TimingLogger;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanretix.market.R;
import com.lanretix.market.activity.ActivityBase;
import com.lanretix.market.activity.ActivityShortcutAppList;
import com.lanretix.market.data.ApplicationInfo;
import com.lanretix.market.data.ConsentApps;
import com.lanretix.market.data.DataManager;
import com.lanretix.market.device.KddiInstaller;
import com.lanretix.market.device.MarketAuthManager;
import com.lanretix.market.device.ProtectedDataManager;
import com.lanretix.market.device.uniqueinfo.DeviceUniqueInfoUtil;
import com.lanretix.market.dialog.DialogAtatchApp;
import com.lanretix.market.dialog.DialogCallback;
import com.lanretix.market.dialog.DialogManager;
import com.lanretix.market.dialog.DialogParameter;
import com.lanretix.market.dialog.DialogType;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.CriticalException;
import com.lanretix.market.exception.RuntimePermissionException;
import com.lanretix.market.logic.LogicType;
import com.lanretix.market.startup.dialog.Dialog;
import com.lanretix.market.startup.dialog.DialogDisableAst;
import com.lanretix.market.startup.dialog.DialogDisableInstaller;
import com.lanretix.market.ui.EasySettingAppListManager;
import com.lanretix.market.util.AuthChecker;
import com.lanretix.market.util.KCheckUtil;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.KPackageManager;
import com.lanretix.market.util.SelfPermissionChecker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * アプリリストア一覧画面クラス
 *
 */
public class DownloadRestoreAppSelectionActivity extends ActivityBase {

	/** アクティビティタグ */
	protected static final String TAG = "DownloadRestoreAppSelectionActivity";
	
	/** ショートカットアプリ一覧画面中断時のプログレスバー表示用キー */
	private static final String KEY_EASY_SETTING_SHORTCUT_PROGRESS = "KEY_EASY_SETTING_SHORTCUT_PROGRESS";
	
	/** リストア時のプログレスバー表示用キー */
	private static final String KEY_EASY_SETTING_RESTORE_PROGRESS = "KEY_EASY_SETTING_RESTORE_PROGRESS";
	
	/** リストアダウンロードステップを飛ばすかのキー
	 *  アクティビティ遷移用となる */
	public static final String KEY_EASY_SETTING_RESTORE_NOT_DISPLAY = "KEY_EASY_SETTING_RESTORE_NOT_DISPLAY";
	
	/** 通知からの呼び出し元を判定するためのキー */
	public static final String KEY_IS_NOTIFICATION_CALL = "KEY_IS_NOTIFICATION_CALL";
	
	/** 取得件数 */
	public static final int GET_NUM = 25;
	
	/** ステップ1開始)アプリリスト一覧表示の環境状態確認 */
	private static final int MSG_ENVIRONMENT_CHECK = 10;
	
	/** ステップ1完了)アプリリストアアプリリスト表示 */
	private static final int MSG_SET_RESTORE_APP_LIST = 20;
	
	/** ステップ1完了)ユーザー利用許諾一覧の取得 */
	private static final int MSG_GET_APP_CONSENT_LIST = 30;
	
	/** 完了アクセス処理 */
	private static final int MSG_RESULT_OK = 0;
	
    /**
     * Sent from onError when a synchronous list request fails with error number 533. The handler
     * then runs showAuIdPwError, which always ends by closing the screen.
     */
    private static final int MSG_COCOA_AUTH_ERROR = 40;
	
	/** MarketAuthManagerクラス*/
	private MarketAuthManager mMarketAuthManager = null;
	
	/** EasySettingAppListManagerクラス */
	private EasySettingAppListManager mApps = null;
	
	/** チェックボックス（一括リスト）*/
	private CheckBox mAllCheckBox = null;
	
	/** 対象者の認証ID */
	private String mTargetAuID = null;
	
	/** 通知からの呼び出しの場合 true */
	private boolean mIsNotificationCall=false;
	
	/** 処理中フラグ */
	private boolean mIsProcessing = false;
	
	/** ショートカットアプリ一覧表示画面に対応するアプリケーションリスト　*/
	private String[] mShortcutAppList = null;
	
	/** ショートカットアプリ一覧表示画面に対応する全てにチェックフラグ */
	private boolean mShortcutAllCheck = false;

	/**計測ログ */
	private TimingLogger mTimingLogger = null;
	
	/** ショートカットアプリ一覧画面から設定された進捗度合い*/
	private int mRestoreProgress = -1;
	
	/** リストアダウンロードステップを飛ばすかのフラグ */
	private boolean mRestoreNotDisplay = false;
	
    /**
     * Runs every step of the screen as a posted message on the looper of the thread that builds
     * the activity. A step posted during a callback therefore runs only after that callback
     * returns. Returning false still lets the plain Handler's own handleMessage run, and it does
     * nothing.
     */
    private Handler mHandler = new Handler(Looper.myLooper(), new Handler.Callback() {
        public boolean handleMessage(Message msg)
        {
        	if(msg != null){
	        	switch (msg.what) {
		        	case MSG_ENVIRONMENT_CHECK:
		        		KLog.d(TAG,"アプリリストア一覧表示の環境状態確認");
		        		environmentCheck();
		        		break;
					case MSG_GET_APP_CONSENT_LIST:
						KLog.d(TAG,"ユーザー利用許諾一覧の取得");
						//アプリ一覧表示用の情報通信開始
						mApps.requestAppConsentList();
						break;
					case MSG_SET_RESTORE_APP_LIST:
						KLog.d(TAG,"アプリリストア表示");
						// setRestoreAppList returns false when the account ID is empty or loading
						// protected data throws CriticalException. With no list to show, the
						// screen closes.
						if(!setRestoreAppList()){
							mHandler.sendEmptyMessage(MSG_RESULT_OK);
						}
						break;
					case MSG_COCOA_AUTH_ERROR:
					    KLog.d(TAG, "非サイレントモードのauID認証エラー");
					    showAuIdPwError();
						break;
					case MSG_RESULT_OK:
						KLog.d(TAG,"結果返却[Activity.RESULT_OK]");
			            // 計測終了ログ出力
						if (mTimingLogger != null) {
							putStartupTimingLog("アプリリストア画面終了");
							KLog.endSimpleSubstanceTimingLogger(mTimingLogger);
							mTimingLogger = null;
						}
						finish();
						break;
	        	}
        	}
        	return false;
        }
    });

    /** ダイアログを閉じたら画面を終了する */
    private Dialog.Callback mFinishActivityCallback = new Dialog.Callback() {
        @Override
        public void onCloseDialog(int resultCode, Map<String, Object> resultInfo) {
            mHandler.sendEmptyMessage(MSG_RESULT_OK);
        }
    };
   
    @Override
    protected void onCreateSafety(Bundle savedInstanceState) throws AppException {
		KLog.d(TAG, "onCreate");
        // 画面の向きを固定
        if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
	        if (KCheckUtil.isSmartPhone(this)) {
	        	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
        }
        
		// 計測開始ログ出力
		mTimingLogger = KLog.startSimpleSubstanceTimingLogger("アプリリストア画面 表示開始");
        
        if (KCheckUtil.isSmartPhone(this)) {
        	setContentView(R.layout.restore_app_selection_list);
        }else {
        	setContentView(R.layout.restore_app_selection_list_tablet);
        }

		//權限判定
		if(!isGrantedPermission()){
			mHandler.sendEmptyMessage(MSG_RESULT_OK);
			mIsProcessing = true;
			return;
		}
        
        // 画面の向きを固定
        if (KCheckUtil.isSmartPhone(this)) {
        	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}else {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		}
        
    	// ローディング画面
        ((LinearLayout) findViewById(R.id.restore_loading)).setVisibility(View.VISIBLE);
        // Stays true until onLoaded, onError or onTargetConsent clears it, so input is ignored
        // while the first load runs.
        mIsProcessing = true;

        // Must be initialized here, because environmentCheck later hands this manager to
        // AuthChecker.
        mMarketAuthManager = new MarketAuthManager();
		mMarketAuthManager.initialize(getApplicationContext());
		mMarketAuthManager.setStartUp();	
		
		// 通信クラス
		mApps = new EasySettingAppListManager(this, logicManager, R.id.restore_auto_scroll, R.string.net_getAppilcationList);
		mApps.switchLoadingView();
		// Posted rather than called, so the rest of this method (checkbox, extras, buttons) is set
		// up before the checks run.
		mHandler.sendEmptyMessage(MSG_ENVIRONMENT_CHECK);
    	
        mAllCheckBox = (CheckBox) findViewById(R.id.all_install_check);
        mAllCheckBox.setOnClickListener(mClickEvent);
        
        // The saved all-check flag sets both the checkbox and the manager's selection, so the two
        // agree from the start.
        EasySettingXmlAccess access = EasySettingXmlAccess.getInstance();
    	boolean isAllCheck = access.isAllCheckFlgOfDownloadedApplications();
        // 全てのチェックボックスを変更イベント
        mAllCheckBox.setChecked(isAllCheck);
		mApps.setAllSelectStateChange(isAllCheck);
        
        TextView textView = (TextView) findViewById(R.id.all_install_check_text);
        textView.setOnClickListener(mClickEvent);
        
        //ショートカットアプリ一覧から設定された進捗度合い
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        mIsNotificationCall = false;
		mRestoreProgress = -1;
		if (bundle != null) {
			mIsNotificationCall = bundle.getBoolean(KEY_IS_NOTIFICATION_CALL, false);
			mRestoreProgress = bundle.getInt(KEY_EASY_SETTING_RESTORE_PROGRESS, -1);
			mRestoreNotDisplay = bundle.getBoolean(KEY_EASY_SETTING_RESTORE_NOT_DISPLAY, false);
		}
		
		// When the restore step is skipped, the shortcut screen opens at once. The queued
		// environment check still runs its gates, but it returns before authorization, so no list
		// is loaded.
		if(mRestoreNotDisplay){
			callShortcutAppListActivity();
		}else{
			// When opened from a notification, only a close button is shown, and it closes without
			// saving. Otherwise back and next are shown.
			if(mIsNotificationCall){
				findViewById(R.id.easysetting_back_and_next_btn).setVisibility(View.GONE);
				findViewById(R.id.easysetting_close_btn).setVisibility(View.VISIBLE);
				((ImageButton)findViewById(R.id.closebtn_single_easysetting)).setOnClickListener(mCloseButtonEvent);
			}else{
				findViewById(R.id.easysetting_back_and_next_btn).setVisibility(View.VISIBLE);
				findViewById(R.id.easysetting_close_btn).setVisibility(View.GONE);
				((ImageButton)findViewById(R.id.nextbtn_easysetting)).setOnClickListener(mNextButtonEvent);
				((ImageButton)findViewById(R.id.prevbtn_easysetting)).setOnClickListener(mPrevButtonEvent);
			}
			
			// The progress value is split into layout weights for two zero-width images. For
			// example, 40 gives the bar weight 40 and the rest weight 60, so the bar fills 40% of
			// the row. Values outside 0 to 100, including the default -1, keep the layout's own
			// widths.
			if(mRestoreProgress >= 0 && 100 >= mRestoreProgress){
				// プログレスバーの長さ
				((ImageView)findViewById(R.id.restore_progress_bar)).setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, mRestoreProgress));
				// 残りの長さ
				((ImageView) findViewById(R.id.restore_progress_rest)).setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 100 - mRestoreProgress));
			}
			
			dialogManager.initialize();
			dialogManager.isSuspenedNow = false;
		}
    }

    
    
    /**
     * Inflates the layout again for the new configuration, so every view reference and listener is
     * rebuilt. mApps binds its list to the new view, and setMainView wires up the checkbox and
     * buttons again. The loading visibility is read from the old views before setContentView
     * replaces them.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int pastVisibilnty = ((LinearLayout) findViewById(R.id.restore_loading)).getVisibility();
        if (KCheckUtil.isSmartPhone(this)) {
        	setContentView(R.layout.restore_app_selection_list);
        }else {
        	setContentView(R.layout.restore_app_selection_list_tablet);
        }
        
        // 画面の向きを固定
        if (KCheckUtil.isSmartPhone(this)) {
        	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		}
        
        mApps.remakeListView(R.id.restore_auto_scroll);
        setMainView();
        
        // A load was still running. Its onLoaded sets the description and banner on the new views
        // later, so only the overlay is restored here.
        if (pastVisibilnty == View.VISIBLE) {
        	// オブジェクトの再生成しているので、ローディング画面表示
        	((LinearLayout) findViewById(R.id.restore_loading)).setVisibility(View.VISIBLE);
        	return;
        }
	
        // The new layout does not have the text and banner changes that onLoaded made for the
        // downloaded list, so they are applied again here.
        if (LogicType.APP_RESTORE_DOWNLOAD_LIST == mApps.getViewLogicType()) {
	        // 対象ダウンロードアプリのリスト表示
	        TextView textView = (TextView) findViewById(R.id.restore_description);
	        textView.setText(R.string.description_select_dl);
	        textView.setVisibility(View.VISIBLE);
	
	        // バナー非表示
	        findViewById(R.id.restore_title_progress).setVisibility(View.GONE);
        }
    }
    
	/**
     * 全てのチェックボックス
     * リスナ登録
     */
    private void setMainView() {
        // Repeats the view wiring from onCreateSafety against the views that setContentView has
        // just created.
        mAllCheckBox = (CheckBox) findViewById(R.id.all_install_check);
        mAllCheckBox.setOnClickListener(mClickEvent);
        
        TextView textView = (TextView) findViewById(R.id.all_install_check_text);
        textView.setOnClickListener(mClickEvent);
        
        if(mIsNotificationCall){
			findViewById(R.id.easysetting_back_and_next_btn).setVisibility(View.GONE);
			findViewById(R.id.easysetting_close_btn).setVisibility(View.VISIBLE);
			((ImageButton)findViewById(R.id.closebtn_single_easysetting)).setOnClickListener(mCloseButtonEvent);
		}else{
			findViewById(R.id.easysetting_back_and_next_btn).setVisibility(View.VISIBLE);
			findViewById(R.id.easysetting_close_btn).setVisibility(View.GONE);
			((ImageButton)findViewById(R.id.nextbtn_easysetting)).setOnClickListener(mNextButtonEvent);
			((ImageButton)findViewById(R.id.prevbtn_easysetting)).setOnClickListener(mPrevButtonEvent);
		}
		
		// Same weight split as in onCreateSafety, for example 75 gives weights 75 and 25.
		if(mRestoreProgress >= 0 && 100 >= mRestoreProgress){
			// プログレスバーの長さ
			((ImageView)findViewById(R.id.restore_progress_bar)).setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, mRestoreProgress));
			// 残りの長さ
			((ImageView) findViewById(R.id.restore_progress_rest)).setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 100 - mRestoreProgress));
		}
	}
  
    @Override
    protected void onStopSafety() {
		//特に処理はなし
    }
    
    /**
     * 再開時の処理
     * ローディング画面（無視表示に設定)非表示
     */
    @Override
	protected void onResume() {
    	KLog.d(TAG,"onResume");
		super.onResume();
		// ローディング画面
		if(!mIsProcessing){
			((LinearLayout) findViewById(R.id.restore_loading)).setVisibility(View.GONE);
		}
    }
    
    @Override
    protected void onRestartSafety() throws AppException {
		//特に処理はなし
    }

    @Override
    protected void onDestroySafety() {
		//特に処理はなし
    }

    @Override
    protected void onDestroy() {
    	KLog.d(TAG,"onDestroy");
    	super.onDestroy();
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	KLog.d(TAG,"onActivityResult");
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == Activity.RESULT_OK) {
			KLog.d(TAG,"オススメアプリからの返却[Activity.RESULT_OK]");
			KLog.d(TAG,"結果返却[Activity.RESULT_OK]");
			finish(resultCode, null);
		} else if (resultCode == Activity.RESULT_FIRST_USER + 1) {
			KLog.d(TAG,"オススメアプリからの返却[RESULT_FIRST_USER + 1]");
			
			if(data != null){
				Bundle bundle = data.getExtras();
				if(bundle != null){
					// ショートカットアプリ一覧用のリスト
					mShortcutAppList = bundle.getStringArray("APPLICATION_ID_LIST");
					// 全てにチェックフラグ
					mShortcutAllCheck = bundle.getBoolean("KEY_ALL_APPLICATION_CHECK", false);
				}
			}else{// データー無し
				finish(resultCode, null);
			}
		}else{
			KLog.d(TAG,"オススメアプリからの返却["+resultCode+"]");
		}
	}
    
    /**
     * キーイベント処理
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK){
        	if(!mIsProcessing){
        		returnProcessing();
        	}
			return true;
        }
        return false;
    }
    
    /**
     * Repeats the ID-setting and auth-type gates of environmentCheck, then shows the ID confirm
     * dialog. Every branch, including the dialog's callback and finishSetAuoneId, ends by posting
     * MSG_RESULT_OK.
     */
    private void showAuIdPwError() {

        // auID認証エラー表示
        Context context = getApplicationContext();
        
        //AST・認証トークン削除させない
        if (!KPackageManager.isAuOneIdSettingEnabled(context)) {
            KLog.d(TAG, "aST無効");
            new DialogDisableAst(this).show(mFinishActivityCallback);
            return;
        }

        //認証
        ProtectedDataManager manager = ProtectedDataManager.getInstance();
        int authType = manager.getDeviceAuthType(context);
        // Only auth type 2 goes on to the dialog. Any other value closes the screen without a
        // dialog.
        if (2 != authType) {
            KLog.d(TAG, "aST種別 = " + authType);
            mHandler.sendEmptyMessage(MSG_RESULT_OK);
            return;
        }

        DialogAtatchApp.DialogParameterForAttatchApp params = new DialogAtatchApp.DialogParameterForAttatchApp(true);
        DialogCallback callback = new DialogCallback() {
            
            @Override
            public void dialogEvent(DialogCallback.DIALOG_URGE urge, DialogParameter param) {
                mHandler.sendEmptyMessage(MSG_RESULT_OK);
            }
        };
        
        showSetAuoneIdConfirmDialog(callback, params, null, false, false);
    }
    
    /**
     * Runs ordered gates: runtime permission, installer enabled, ID setting, auth type, then
     * authorization. The first gate that fails shows a dialog or posts finish and returns, so
     * later gates never run after a failure.
     */
    private void environmentCheck(){
    	boolean canExecution = false;
		Context context = getApplicationContext();
		
		//必要な権限のチェック
		try {
			// Called only for its exception. A RuntimePermissionException shows the not-granted
			// dialog, and that callback closes the screen whether or not permission was granted.
			DeviceUniqueInfoUtil.getDeviceUniqueInfo(this);
        } catch (RuntimePermissionException e) {
        	SelfPermissionChecker checker = new SelfPermissionChecker(new SelfPermissionChecker.CheckCallback() {
    			@Override
    			public void onResult(boolean isGranted){
    				mHandler.sendEmptyMessage(MSG_RESULT_OK);
				}
    		});
    		checker.showPermissionNotGrantDialogApi(this);
    		return;
        }
		
		// インストーラー存在チェック
		if (KddiInstaller.exists(context)) {
			// 有効・無効チェック
			if (!new KddiInstaller().isEnabled(context)) {
				KLog.d(TAG, "KDDIインストーラ無効");
				new DialogDisableInstaller(this).show(mFinishActivityCallback);
				return;
			}
		}
		
		//AST・認証トークン削除させない
		if (!KPackageManager.isAuOneIdSettingEnabled(context)) {
			KLog.d(TAG, "aST無効");
			new DialogDisableAst(this).show(mFinishActivityCallback);
			return;
		}

        //認証
        ProtectedDataManager manager = ProtectedDataManager.getInstance();
        int authType = manager.getDeviceAuthType(context);
        // Same rule as in showAuIdPwError: any auth type other than 2 closes the screen.
        if (2 != authType) {
            KLog.d(TAG, "aST種別 = " + authType);
            mHandler.sendEmptyMessage(MSG_RESULT_OK);
            return;
        }
        canExecution = true;

		//チェック成功（サイレント認証失敗ダイアログ表示用）
		if(canExecution){
    		// The shortcut screen was already opened in onCreateSafety, so authorization and list
    		// loading are skipped.
    		if(mRestoreNotDisplay){
    			return;
    		}
			
    		AuthChecker authChecker = new AuthChecker();
    		// The result arrives asynchronously. Success posts the list step, and failure shows
    		// the attach dialog, which ends the screen.
    		authChecker.isAuthorized(context, mMarketAuthManager, new AuthChecker.AuthResultCallback() {
				@Override
				public void onResult(boolean result, int errorCode) {
					if(result){
						mHandler.sendEmptyMessage(MSG_SET_RESTORE_APP_LIST);
					}else{
						KLog.d(TAG,"未認証");
						showAttachAppDialog();
					}
				}
			});
		}
    }
    
    /**
     * コッコア認証ダイアログ表示
     */
    private void showAttachAppDialog(){
    	// The MASH_UP urge opens the ID setting dialog, and its completion returns through
    	// finishSetAuoneId, which closes the screen. Any other urge closes it at once.
    	DialogManager dm = DialogManager.getInstance();
    	DialogAtatchApp.DialogParameterForAttatchApp parameter = new DialogAtatchApp.DialogParameterForAttatchApp(false);
    	DialogCallback callback = new DialogCallback() {
			@Override
			public void dialogEvent(DialogCallback.DIALOG_URGE urge, DialogParameter param) {
				if (urge == DialogCallback.DIALOG_URGE.DIALOG_URGE_MASH_UP) {
					showSetAuoneIdDialog(null, false, false);
					return;
				}
				mHandler.sendEmptyMessage(MSG_RESULT_OK);
			}
		};

		dm.showDialog(DialogType.OPEN_ATTATCH_APP, callback, parameter);
    }
    
    @Override
    protected void finishSetAuoneId(DialogCallback.DIALOG_URGE urge, DialogParameter param) {
        // The base handling runs first, then the screen closes. The list is not loaded again after
        // the ID is set.
        super.finishSetAuoneId(urge, param);
        mHandler.sendEmptyMessage(MSG_RESULT_OK);
    }
    
    /**
     * Loads protected data to get the account ID. That ID keys every EasySettingXmlAccess read and
     * write on this screen. The saved downloaded list is used only when a file exists for this ID
     * and isDownloadedApplicationsFlg is true; otherwise the server restore list is requested.
     * Returns true once a request has started, and loading then continues in mEventListener.
     */
    private boolean setRestoreAppList(){
    	try {
			ProtectedDataManager manager = ProtectedDataManager.getInstance();
			manager.loadProtectedData(getApplicationContext());
			DataManager dataManager =DataManager.getInstance();
			mTargetAuID = dataManager.getAuOneId();
			
		    //対象者の認証IDを取得できなかった
			if(TextUtils.isEmpty(mTargetAuID)){
				KLog.d(TAG,"auID取得失敗");
				return false;
			}
			EasySettingXmlAccess access = EasySettingXmlAccess.getInstance();
			
			List<ApplicationInfo> list = null;
			//ダウンロードされているアプリリスト存在を確認
			if(access.isDownloaded_applications(getApplicationContext(),mTargetAuID) && access.isDownloadedApplicationsFlg()){
				//ダウンロード済みアプリリスト画面采取
				list = access.getDownloaded_appList();
				downloadApplicationList(list);
			}else{
				applicationRestoreList();
			}
		} catch (CriticalException e) {
			e.printStackTrace();
			return false;
		}
		return true;
    }
 
    /**
     * ダウンロードされているアプリリスト画面順番リスト表示関数
     */
    private void downloadApplicationList(List<ApplicationInfo> list){
		//リスナクリック追加
		mApps.setOnItemClickListener(mItemClickListener);
		//ダウンロードされているアプリリスト画面
		List<String> array = new ArrayList<String>();
		// Only application IDs are passed on, under KEY_APPLICATION_LIST, for the
		// APP_RESTORE_DOWNLOAD_LIST request.
		for (int i = 0; i < list.size(); i++) {
			array.add(list.get(i).getApplicationId());
		}
		mApps.putOptionParameter("KEY_APPLICATION_LIST", array);
		//リスナイベント追加
		mApps.setEventListener(mEventListener);
		//リストア情報通信開始
		mApps.updateList(LogicType.APP_RESTORE_DOWNLOAD_LIST);
    }
    
    /**
     * アプリリスト順番リスト表示関数
     */
    private void applicationRestoreList(){
		KLog.d(TAG,"アプリ一覧の作成");
		
		// Switches the manager to the paid list view before requesting. The page size goes in as a
		// string, for example "25".
		mApps.setId(R.id.paid_app_list);
		//リスナクリック追加
		mApps.setOnItemClickListener(mItemClickListener);
		// ロジック番号(25点）
		mApps.putOptionParameter("KEY_LOGIC_NUM", Integer.toString(GET_NUM));
		//リスナイベント追加
		mApps.setEventListener(mEventListener);
		//リストア情報通信開始
		mApps.updateList(LogicType.GET_APP_RESTORE_LIST);
    }
    
	/**
	 * Saves the checked items only when enableSaveRestoreFile allows it, so a saved downloaded
	 * list whose flag is set is not overwritten by going back. It then always returns
	 * RESULT_FIRST_USER + 1 to the caller.
	 */
	private void returnProcessing(){
		
		// ダウンロードされているアプリリストが存在あり、アプリリストア画面ではまだ選択ボタンが押されていない時画面表示リスト基づいてファイル書き込み
		if(enableSaveRestoreFile()){
			EasySettingXmlAccess access = EasySettingXmlAccess.getInstance();
			List<ApplicationInfo> list = new ArrayList<ApplicationInfo>();
			
			// Goes through only the items loaded so far. For example, with 25 of 60 loaded,
			// unloaded apps are never written even when all-check is on.
			for(int i = 0; i < mApps.getItemCount(); i++){
				if(mApps.isCheck(i)){
					list.add(mApps.getPositionAppInfo(i));
					KLog.d("ファイルの書き込み対象アプリ",mApps.getPositionAppInfo(i).getApplicationName());
				}
			}
			access.writeRestoreApplicationInfo(list,this,mTargetAuID);
			
	        //現在参照したページをファイルに書く込む
	        KLog.d("ファイルの書き込み","アプリリストア一覧画面参照済最大ページ数：("+(mApps.getmCurrentPage()-1)+")");
	        // Stores the current page minus one. For example, a current page of 3 is written as 2.
	        access.writeMaxReadPageDownloaded(this,mTargetAuID, mApps.getmCurrentPage()-1);
			//全てにチェックフラグ対応
			if(mApps.isAllCheck()){
				 //true
				access.writeApplicationsAllCheckFlg(this, mTargetAuID, 1, true);
				KLog.d("ファイルの書き込み","アプリリストア："+"("+access.isAllCheckFlgOfDownloadedApplications()+")");
				KLog.d("ファイルの書き込み","ショートカットアプリ："+"("+access.isAllCheckFlgOfShortcutApplications()+")");
			}else{
				// false
				access.writeApplicationsAllCheckFlg(this, mTargetAuID, 1, false);
				KLog.d("ファイルの書き込み","全て選択チェックボックス書き込み無");
				KLog.d("ファイルの書き込み","アプリリストア："+"("+access.isAllCheckFlgOfDownloadedApplications()+")");
				KLog.d("ファイルの書き込み","ショートカットアプリ："+"("+access.isAllCheckFlgOfShortcutApplications()+")");
			}
		}// ダウンロードされているアプリリストの有効性チェックエンダー
		
		//アクティビティリザルト(RESULT_FIRST_USER + 1)で終了
		KLog.d(TAG,"結果返却[Activity.RESULT_FIRST_USER + 1]");
		finish(Activity.RESULT_FIRST_USER + 1, null);
	}

	/// 通信クラスイベント処理
	private EasySettingAppListManager.EventListener mEventListener = new EasySettingAppListManager.EventListener(){
		/** 各種項目ロード完了時 */
		@Override
		public void onLoaded(LogicType logicType, int page) {
			KLog.d(TAG, "アプリリスト取得通信完了");
			// 計測終了ログ出力
			if (mTimingLogger != null) {
				putStartupTimingLog("アプリリスト取得通信完了");
				KLog.endSimpleSubstanceTimingLogger(mTimingLogger);
				mTimingLogger = null;
			}
			
			int maxCount = mApps.getMaxCount();
			if (maxCount == 0) {
				KLog.d(TAG, "対象アプリ0件");
				//ショットカットアプリ画面へ移行
				callShortcutAppListActivity();
				return;
			}
			
			TextView textView = (TextView) findViewById(R.id.restore_description);
			View allInstallArea = findViewById(R.id.all_install_area);
			
			
			switch (logicType) {
				case GET_APP_RESTORE_LIST:{
					allInstallArea.setVisibility(View.VISIBLE);
					textView.setVisibility(View.VISIBLE);
					
					// The all-check box is disabled only when every item is loaded, the total is
					// at most GET_NUM, and every app is already installed. For example, a total of
					// 10 with 10 loaded and 0 not installed greys it out. A total of 30 never
					// does.
					if(mApps.getItemCount() == maxCount){
						KLog.d(TAG, "全てのアプリ情報取得完了　総件数："+ maxCount);
						// 全てインストール済みかつ総件数が「(ロジック番号は)」以下の場合
						if(maxCount <= GET_NUM && mApps.getNotInstallItemCount() == 0){
							KLog.d(TAG, "全てインストールかつ総件数25件以内");
							mAllCheckBox.setChecked(false);
 							// 変更無効にする
							mAllCheckBox.setEnabled(false);
							
							TextView checkTextView = (TextView) findViewById(R.id.all_install_check_text);
							// 文字色はグレーにする
							checkTextView.setTextColor(Color.parseColor("gray"));
						}
					}
					break;
				}
				case APP_RESTORE_DOWNLOAD_LIST:{
					// ダウンロード済みアプリ一覧
					textView.setText(R.string.description_select_dl);
					textView.setVisibility(View.VISIBLE);
					
					// バナー非表示
					findViewById(R.id.restore_title_progress).setVisibility(View.GONE);
					break;
				}
				// Any other logic type returns early, so the overlay stays up and the screen stays
				// busy.
				default:
					return;
			}
			
			// ローディング画面非表示
			((LinearLayout) findViewById(R.id.restore_loading)).setVisibility(View.GONE);
			mIsProcessing = false;
		}

		/** エラー発生時 */
		@Override
		public void onError(int errorno, boolean asyncExec) {
			KLog.d(TAG, "アプリリスト取得通信エラー");
			// エラー表示
			if (!asyncExec) {
				if (errorno == 533) {
					mHandler.sendEmptyMessage(MSG_COCOA_AUTH_ERROR);
					mIsProcessing = false;
					return;
				}
				mHandler.sendEmptyMessage(MSG_RESULT_OK);
			}
			// ダイアログ排他制御解除
			mIsProcessing = false;
		}
		
		@Override
		public void onTargetConsent(ConsentApps consent, int count) {
			ApplicationInfo info = mApps.getPositionAppInfo(count);
			DialogParameter param = new DialogParameter();
			param.put("KEY_APP_INFO", info);
			param.put("KEY_APP_CONSENT", consent);
			
			// 説明ダイアログを表示
			DialogManager dm = (DialogManager) dialogManager;
			dialogManager.isSuspenedNow = false;
			dm.showDialog(DialogType.APP_DESCRIPTION, null, param);
			mIsProcessing = false;
		}
		
		@Override
		public void onCompletion(List<ApplicationInfo> infos, EasySettingAppListManager.COMPLETION_RESULT result) {
			
			if (infos != null) {
				EasySettingXmlAccess access = EasySettingXmlAccess.getInstance();
				access.writeRestoreApplicationInfo(infos,getApplicationContext(),mTargetAuID);

				//現在参照したページをファイルに書く込む
		        KLog.d("ファイルの書き込み","アプリリストア一覧画面参照済最大ページ数：("+(mApps.getmCurrentPage()-1)+")");
		        access.writeMaxReadPageDownloaded(getApplicationContext(),mTargetAuID, mApps.getmCurrentPage()-1);
					
				//全てにチェックフラグをファイルに保存
				if(mApps.isAllCheck() ){
						access.writeApplicationsAllCheckFlg(DownloadRestoreAppSelectionActivity.this, mTargetAuID, 1, true);
						KLog.d("ファイルの書き込み","全て選択チェックボックスtrue");
				}else{
						access.writeApplicationsAllCheckFlg(DownloadRestoreAppSelectionActivity.this, mTargetAuID, 1, false);
						KLog.d("ファイルの書き込み","全て選択チェックボックス書き込み無");
				}
			}
			//ショットカットアプリ画面へ移行
			callShortcutAppListActivity();
			mIsProcessing = false;
		}
	};
	
	/**
	 * ログ追加
	 */
	private void putStartupTimingLog(String _message) {
		KLog.putStartupTimingLog(_message);
		if (mTimingLogger != null) {
			KLog.putSimpleSubstanceTimingLogger(mTimingLogger, _message);
		}
	}
	
	/**
	 * 「NEXT」ボタン処理
	 */
	private View.OnClickListener mNextButtonEvent = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The busy check and set happen before posting, so a double tap sends only one consent
			// request. The flag clears in onCompletion or onError.
			if(mIsProcessing){
				return;
			}
			mIsProcessing = true;
			
			mHandler.sendEmptyMessage(MSG_GET_APP_CONSENT_LIST);
			// プログレスバー表示
			((LinearLayout) findViewById(R.id.restore_loading)).setVisibility(View.VISIBLE);
		}
	};
	
	/**
	 * 「戻る」ボタン
	 */
	private View.OnClickListener mPrevButtonEvent = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// mIsProcessing is set and never cleared, because returnProcessing always finishes the
			// screen.
			if(mIsProcessing){
				return;
			}
			mIsProcessing = true;
			
			returnProcessing();
		}
	};
	
	/**
	 * 「閉じる」ボタン
	 */
	private View.OnClickListener  mCloseButtonEvent = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Closes without saving or setting a result, and does not set mIsProcessing.
			if(mIsProcessing){
				return;
			}
			 finish();
		}
	};
	
	/**
	 * クリックイベント
	 */
	private View.OnClickListener mClickEvent = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(mIsProcessing){
				return;
			}
			// The checkbox toggles itself when tapped. The label has no state, so a label tap
			// flips the box by hand before the state is pushed to the manager.
			if (R.id.all_install_check_text == v.getId()) {
				mAllCheckBox.setChecked(!mAllCheckBox.isChecked());
			}
			mApps.setAllSelect(mAllCheckBox.isChecked());
		}
	};
	
	/** リストが押された時の処理 */
	private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			KLog.d(TAG, position + "番目のリスト選択");
			if(mIsProcessing){
				return;
			}
			
			// Taps on the downloaded list are ignored and leave mIsProcessing unchanged.
			if (mApps.getViewLogicType() == LogicType.APP_RESTORE_DOWNLOAD_LIST) {
				// ダウンロード済みアプリはダイアログ表示しない
				return;
			}

			// ダイアログ排他制御
			mIsProcessing = true;
			
            // The screen stays busy until onTargetConsent or onError reports back for this
            // position.
            mApps.requestTargetAppConsent(position);
        
		}
	};
	
	/**
	 * ショットカットアプリ画面へ移行
	 */
	private void callShortcutAppListActivity() {
		// Uses request code 0, so the shortcut screen's result arrives in onActivityResult.
		Intent  intent = new Intent( getApplicationContext(), ActivityShortcutAppList.class);
		intent.putExtra("KEY_CALL_STATE", 0);
		// The total count from the manager. When this is called from onCreateSafety to skip the
		// restore step, no load has run yet.
		intent.putExtra("KEY_RESTORE_APP_COUNT", mApps.getMaxCount());
		if(mShortcutAppList != null){
			// The selection received from the shortcut screen is sent back once and then cleared
			// at the end, so a later call does not send it again.
			intent.putExtra("APPLICATION_ID_LIST", mShortcutAppList);
		}
		intent.putExtra("KEY_ALL_APPLICATION_CHECK", mShortcutAllCheck);
		// リストア時のプログレスバー表示用
		intent.putExtra(KEY_EASY_SETTING_SHORTCUT_PROGRESS, getIntent().getIntExtra(KEY_EASY_SETTING_SHORTCUT_PROGRESS, -1));
		startActivityForResult(intent, 0);
		// A zero transition means the screens switch without animation.
		overridePendingTransition(0, 0);
		mShortcutAppList = null;
	}

	/**
	 * リストアファイルを保存してよいかを判定する
	 * @return boolean	ダウンロードされているアプリリストが存在しない、または選択済みフラグが無い→true
	 * 					それ以外→false
	 */
	private boolean enableSaveRestoreFile() {

		// Returns true when no downloaded list file exists for this ID, or when one exists but
		// isDownloadedApplicationsFlg is false. Returns false only when both are present, which is
		// when setRestoreAppList showed the saved downloaded list.
		EasySettingXmlAccess access = EasySettingXmlAccess.getInstance();
		if (!access.isDownloaded_applications(getApplicationContext(), mTargetAuID)) {
			return true;
		}
		else {
			if (access.isDownloadedApplicationsFlg())
				return false;
			else
				return true;
		}
	}
	
	/**
	 * The result decides whether onCreateSafety sets up the screen at all or only queues finish.
	 */
	private boolean isGrantedPermission() {
		SelfPermissionChecker permissionChecker = new SelfPermissionChecker();
		return permissionChecker.backgroundCheck(getApplicationContext(),true, false, false);
	}
}
