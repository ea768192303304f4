/*
 * Runs a list screen of recommended apps for a setup flow as a chain of steps posted to mHandler.
 * onCreateSafety reads the intent extras and posts an environment check. That check tests the
 * installer, the setting app, the device auth type and authorization, then posts a message that
 * loads either the recommendation list or the stored download list into mApps. The mEventListener
 * callbacks then drive the buttons, texts, detail dialogs, saved selections, download service
 * starts and retry or Wi-Fi dialogs. Most exits go through MSG_RESULT_OK, and mIsProcessing is the
 * flag shared by every input handler to block taps while a request is running.
 */
package com.lanretix.market.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanretix.market.R;
import com.lanretix.market.data.ApplicationInfo;
import com.lanretix.market.data.ConsentApps;
import com.lanretix.market.data.DataManager;
import com.lanretix.market.device.KddiInstaller;
import com.lanretix.market.device.MarketAuthManager;
import com.lanretix.market.device.ProtectedDataManager;
import com.lanretix.market.dialog.DialogAtatchApp;
import com.lanretix.market.dialog.DialogCallback;
import com.lanretix.market.dialog.DialogManager;
import com.lanretix.market.dialog.DialogParameter;
import com.lanretix.market.dialog.DialogType;
import com.lanretix.market.easysetting.DialogWiFiRecommendation;
import com.lanretix.market.easysetting.EasySettingDownloadAppsService;
import com.lanretix.market.easysetting.EasySettingIntentStartDownloadAppsService;
import com.lanretix.market.easysetting.EasySettingXmlAccess;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.ContinuableException;
import com.lanretix.market.exception.CriticalException;
import com.lanretix.market.logic.LogicType;
import com.lanretix.market.startup.dialog.DialogDisableAst;
import com.lanretix.market.startup.dialog.DialogDisableInstaller;
import com.lanretix.market.ui.DefaultLoadMoreArrayAdapter;
import com.lanretix.market.ui.EasySettingAppListManager;
import com.lanretix.market.util.AuthChecker;
import com.lanretix.market.util.KCheckUtil;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.KPackageManager;
import com.lanretix.market.util.KWebUtil;
import com.lanretix.market.util.NetworkUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * かんたん設定:おすすめアプリ一覧画面
 */
public class ActivityShortcutAppList extends ActivityBase {
	
	protected static final String TAG = "ActivityShortcutAppList";

	/**
	 * The same key strings name both the extras read in onCreateSafety and the result extras that
	 * returnProcessing puts into its result intent.
	 */
	public static final String KEY_CALL_STATE				= "KEY_CALL_STATE";
	public static final String KEY_ALL_APPLICATION_CHECK	= "KEY_ALL_APPLICATION_CHECK";
	public static final String KEY_RESTORE_APP_COUNT		= "KEY_RESTORE_APP_COUNT";
	public static final String KEY_APPLICATION_ID_LIST		= "APPLICATION_ID_LIST";
	/**
	 * Progress in percent. setMainView sizes the bar only for 0 through 100, so the -1 default
	 * used when the extra is missing leaves the bar as inflated.
	 */
	private static final String KEY_EASY_SETTING_SHORTCUT_PROGRESS = "KEY_EASY_SETTING_SHORTCUT_PROGRESS";
	public static final String REFERER_ID					= "REFERER_ID";
	/**
	 * These values of mCallState choose the visible button row, which list is loaded after
	 * authorization, and how MSG_RESULT_OK closes the screen.
	 */
	public static final int    CALL_STATE_EASY_SETTING = 0;		// かんたん設定からの起動 
	public static final int    CALL_STATE_INTENT_START = 1;		// インテントからの起動
	public static final int    CALL_STATE_NOTIFICATON  = 2;		// 通知からの起動
	
	/**
	 * Each code triggers one step in handleMessage, so the step runs later on the handler's looper
	 * instead of inside the caller's callback.
	 */
	private static final int    MSG_RESULT_OK			= 0;	// 遷移
	private static final int    MSG_ENVIRONMENT_CHECK	= 10;	// おすすめアプリ一覧画面の環境状態確認
	private static final int    MSG_SET_SHORTCUT_APP_LIST= 20;	// おすすめアプリ一覧取得
	private static final int    MSG_SET_DOWNLOAD_LIST	= 30;	// おすすめアプリダウンロード一覧取得
	private static final int    MSG_GET_APP_CONSENT_LIST= 40;	// ユーザー利用許諾一覧の取得
	
	
	/**
	 * Kept when the intent has no extras, so a bare launch behaves as an easy-setting start.
	 */
	private int					mCallState				= CALL_STATE_EASY_SETTING;
	private MarketAuthManager	mMarketAuthManager		= null;
	private EasySettingAppListManager mApps				= null;
	/**
	 * Same object as this, kept for use inside the anonymous listener classes below.
	 */
	private ActivityShortcutAppList   mActivity			= null;
	private CheckBox            mAllCheckBox            = null;
	/**
	 * Set only after authorization succeeds and null before that. It is passed as the ID to every
	 * EasySettingXmlAccess file read, write and delete.
	 */
	private String              mTargetAuID             = null;
	private String              mReferer                = null;
	/**
	 * True while loading or while a request is in flight. Click, item and back handlers return
	 * early while it is set, and the mEventListener callbacks clear it.
	 */
	private boolean             mIsProcessing            = false;
	/**
	 * All-select state from the extras. onLoaded applies it only when it is true and the
	 * recommendation list is shown.
	 */
	private boolean             mShortcutAllCheck        = false;
	/**
	 * When above zero, returnProcessing attaches the checked IDs and all-check state to its result
	 * intent.
	 */
	private int                 mRestoreAppCount         = 0;
	/**
	 * Read by MSG_RESULT_OK: true lets an easy-setting start finish at once, false shows the
	 * failure dialog first.
	 */
	private boolean				mIsStartedDownload		= false;
	/**
	 * IDs to pre-check after the first successful load. onLoaded sets this to null afterwards, so
	 * later reloads don't re-check them.
	 */
	private String[]            mCheckAppList            = null;
	private int                 mShortCutProgress		= 0;

	//メッセージ
	private Handler mHandler = new Handler( Looper.myLooper(), new Handler.Callback() {
		// Handles one message per step. A null message is not handled, and every known or unknown
		// code returns false after its step runs.
		@Override
		public boolean handleMessage(Message msg) {
			
			if( msg == null ){
				return false;
			}

			switch( msg.what ){

				// An easy-setting start with no download started shows FAILED_EASY_SETTING and
				// finishes when it closes. Every other call state, or a started download, finishes
				// immediately.
				case MSG_RESULT_OK:
					if( mCallState == CALL_STATE_EASY_SETTING )
					{
						KLog.d( TAG, "結果返却[Activity.RESULT_OK]" );
					}
					if( mCallState != CALL_STATE_EASY_SETTING || mIsStartedDownload )
					{
						// UIスレッドで実行
						finish();
					}
					else
					{
						// Cleared before showing the dialog, the same step onCreateSafety and
						// onTargetConsent take before their dialogs.
						dialogManager.isSuspenedNow = false;
						dialogManager.showDialog(DialogType.FAILED_EASY_SETTING, new DialogCallback() {
							
							@Override
							public void dialogEvent(DIALOG_URGE urge, DialogParameter param) {
								
								EasySettingXmlAccess xmlAccess = EasySettingXmlAccess.getInstance();
								// Each stored file is deleted only when its matching flag reads
								// false, which the log text describes as downloads not yet carried
								// out. Files whose flag is set are kept.
								if( !xmlAccess.isDownloadedApplicationsFlg() )
								{
									xmlAccess.deleteDownloadedApplications(ActivityShortcutAppList.this, mTargetAuID);
									KLog.d( "ダウンロード対象ファイル", "ダウンロード未実施のため、ダウンロード対象ファイル(リストアアプリ情報, 参照済み最大ページ数)を削除します。" );
								}
								
								if( !xmlAccess.isShortcutApplicationsFlg() )
								{
									xmlAccess.deleteShortcutApplications(ActivityShortcutAppList.this, mTargetAuID);
									KLog.d( "ダウンロード対象ファイル", "ダウンロード未実施のため、ダウンロード対象ファイル(おすすめアプリ情報)を削除します。" );
								}
								finish();
							}
						}, null);
					}
					break;
					
				case MSG_ENVIRONMENT_CHECK:
					KLog.d( TAG, "オススメアプリ一覧表示の環境状態確認" );
					environmentCheck();
					break;
					
				case MSG_SET_SHORTCUT_APP_LIST:
					KLog.d( TAG, "オススメアプリ一覧取得" );
					setShortcutAppList();
					break;
					
				case MSG_SET_DOWNLOAD_LIST:
					KLog.d( TAG, "オススメアプリダウンロード一覧取得" );
					setDownloadAppList();
					break;

				case MSG_GET_APP_CONSENT_LIST:
					KLog.d( TAG, "ユーザー利用許諾一覧の取得" );
					requestAppConsentList();
					break;
				
				default:
					break;
			}
			return false;
		}
	});

	@Override
	protected void onCreateSafety(Bundle savedInstanceState) throws AppException {
		
		// Phones get the portrait layout and tablets the landscape one. onConfigurationChanged
		// repeats this choice and must stay in step with it.
		if( KCheckUtil.isSmartPhone(ActivityShortcutAppList.this) == true ) 
		{
			setContentView(R.layout.shorcut_app_list);
			setRequestedOrientation( Configuration.ORIENTATION_PORTRAIT );
		}
		else
		{
			setContentView(R.layout.shorcut_app_list_tablet);
			setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
		}
		((LinearLayout)findViewById( R.id.shortcut_loading )).setVisibility( View.VISIBLE );
		// Set before any list exists, so taps are ignored until the first load callback clears the
		// flag.
		mIsProcessing = true;
		
		// Initialized here because both AuthChecker calls below receive this manager.
		mMarketAuthManager = new MarketAuthManager();
		mMarketAuthManager.initialize( this.getApplicationContext() );
		mMarketAuthManager.setStartUp();
		mActivity = this;
		// リスト初期化
		mApps = new EasySettingAppListManager(ActivityShortcutAppList.this, logicManager, R.id.shortcut_auto_scroll,R.string.net_getAppilcationList);
		mApps.switchLoadingView();
		// With no extras, mShortCutProgress keeps its field value 0, which setMainView treats as a
		// valid empty bar. With extras that lack the key it becomes -1 and the bar is left alone.
		Bundle bundle = getIntent().getExtras();
		if( bundle != null )
		{
			mCallState = bundle.getInt( KEY_CALL_STATE, CALL_STATE_EASY_SETTING );
			mReferer = bundle.getString( REFERER_ID );
			mCheckAppList = bundle.getStringArray( KEY_APPLICATION_ID_LIST );
			mRestoreAppCount = bundle.getInt( KEY_RESTORE_APP_COUNT, 0 );
			mShortcutAllCheck = bundle.getBoolean( KEY_ALL_APPLICATION_CHECK, false );
			mShortCutProgress = bundle.getInt(KEY_EASY_SETTING_SHORTCUT_PROGRESS, -1);
		}

		// リファラに値が設定されていない時にデフォルト値を設定
		switch( mCallState )
		{
			// A default referer is filled in only for these two states. A notification start keeps
			// whatever was passed, possibly null, and onCompletion adds the referer to the service
			// intent only when it is non-empty.
			case CALL_STATE_EASY_SETTING:
				if( TextUtils.isEmpty( mReferer ) )
					mReferer = this.getResources().getString( R.string.referer_id_easy_setting );
				break;
			case CALL_STATE_INTENT_START:
				if( TextUtils.isEmpty( mReferer ) )
					mReferer = this.getResources().getString( R.string.referer_id_instent_start );
				break;
			default:
				break;
		}

		setMainView();
		
		dialogManager.initialize();
		// The environment check below is posted rather than called, so it runs after
		// onCreateSafety returns and after the dialog manager is ready.
		dialogManager.isSuspenedNow = false;
		
		// おすすめアプリ一覧画面の状態確認処理
		mHandler.sendEmptyMessage( MSG_ENVIRONMENT_CHECK );
	}
	
	@Override
	protected void onStopSafety() {
		
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Read before setContentView, because the new layout replaces the old loading view and its
		// visibility.
		int status = ((LinearLayout)findViewById( R.id.shortcut_loading)).getVisibility();
		if( KCheckUtil.isSmartPhone(ActivityShortcutAppList.this) == true ) 
		{
			setContentView(R.layout.shorcut_app_list);
			setRequestedOrientation( Configuration.ORIENTATION_PORTRAIT );
		}
		else
		{
			setContentView(R.layout.shorcut_app_list_tablet);
			setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
		}

		// The list and the all-check listeners must be rebound to the freshly inflated views, or
		// taps would reach views no longer on screen.
		mApps.remakeListView(R.id.shortcut_auto_scroll);
		setMainView();
		
		// Rebuilds from mApps the same view state that onLoaded leaves, instead of reloading the
		// list.
		if( status == View.VISIBLE )
		{
			((LinearLayout)findViewById( R.id.shortcut_loading)).setVisibility(View.VISIBLE);
		}
		else
		{
			// With zero apps, an easy-setting start only hides its title and buttons, since
			// onLoaded has already moved that case to a dialog or a close. Other starts show the
			// error text and the single close button.
			if( mApps.getMaxCount() == 0 )
			{
				if( mCallState == CALL_STATE_EASY_SETTING ) {
					((LinearLayout)findViewById( R.id.shortcut_title_layout)).setVisibility(View.GONE);
					((LinearLayout)findViewById( R.id.button_area)).setVisibility(View.GONE);
				}
				else
				{
					switchButtonView( View.GONE, View.GONE, View.VISIBLE );
					((TextView)findViewById( R.id.shortcut_description_error )).setVisibility( View.VISIBLE );
					findViewById( R.id.shortcut_title_progress ).setVisibility( View.GONE );
				}
			}
			else
			{
				switch( mCallState )
				{
					case CALL_STATE_EASY_SETTING:
						switchButtonView( View.VISIBLE, View.GONE, View.GONE );
						break;
						
					case CALL_STATE_INTENT_START:
						switchButtonView( View.GONE, View.VISIBLE, View.GONE );
						break;
						
					case CALL_STATE_NOTIFICATON:
						switchButtonView( View.GONE, View.GONE, View.VISIBLE );
						break;

					// An unknown call state returns before the download button and texts are
					// updated.
					default:
						return;
				}

				// Re-enables or disables the download button from the number of rows that are
				// checked now.
				setDownloadButtonView();
				if( LogicType.SHORTCUT_APP_DOWNLOAD_LIST == mApps.getViewLogicType())
				{
					findViewById( R.id.shortcut_title_progress ).setVisibility( View.GONE );
					findViewById( R.id.all_install_area ).setVisibility( View.GONE );
					TextView txt =(TextView)findViewById( R.id.shortcut_description );
					txt.setText( R.string.description_select_dl );
					txt.setVisibility( View.VISIBLE );
				}
				else if( LogicType.GET_SHORTCUT_APP_LIST == mApps.getViewLogicType() )
				{
					((TextView)findViewById(R.id.all_install_check_text)).setText( String.format(
					        ActivityShortcutAppList.this.getString(R.string.shortcut_app_num), mApps.getMaxCount()) );
					// For an intent start, the progress title stays hidden here as it does in
					// onLoaded.
					if( CALL_STATE_INTENT_START == mCallState )
					{
						findViewById( R.id.shortcut_title_progress ).setVisibility( View.GONE );
					}
				}
			}
		}
	}
	
	@Override
	protected void onRestartSafety() throws AppException {
		
	}

	@Override
	protected void onDestroySafety() {
		
	}

	/**
	 * 画面の設定
	 */
	private void setMainView()
	{
		// The checkbox and its label text share mClickEvent, so either one toggles the all-select
		// state.
		mAllCheckBox = (CheckBox)findViewById( R.id.all_install_check );
		mAllCheckBox.setOnClickListener( mClickEvent );
		((TextView)findViewById( R.id.all_install_check_text )).setOnClickListener(mClickEvent);
		
		// The two weights always add up to 100. For example, 40 gives the bar weight 40 and the
		// rest weight 60, so the bar fills 40% of the row.
		if(mShortCutProgress >=0 && mShortCutProgress<=100)
		{
			((ImageView)findViewById(R.id.shortcut_progress_bar)).setLayoutParams(new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,mShortCutProgress));
			((ImageView)findViewById(R.id.shortcut_progress_rest)).setLayoutParams(new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,100-mShortCutProgress));
		}
	}

	private View.OnClickListener	mClickEvent = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			if( mIsProcessing ) return;
			
			// Tapping the label toggles the box by hand. Tapping the box has already toggled it,
			// so both paths then read the new state.
			if( R.id.all_install_check_text == v.getId() )
			{
				mAllCheckBox.setChecked( !mAllCheckBox.isChecked() );
			}
			
			// Pushes the box state to every row, then refreshes the download button.
			mApps.setAllSelect( mAllCheckBox.isChecked() );
			setDownloadButtonView();
		}
	};
	
	/**
	 * Shared by the disabled-installer, disabled-setting and Wi-Fi recommendation dialogs, and
	 * every close leads to MSG_RESULT_OK.
	 */
	private DialogWiFiRecommendation.WiFiRecommendationCallback mFinishActivityCallback = new DialogWiFiRecommendation.WiFiRecommendationCallback() {

		@Override
		public void onCloseDialog( int type, Map<String, Object> optional ) {
			
			Object param = null;
			if( optional != null )
			{
				// Only a Boolean under STARTED_DOWNLOAD_SERVICE changes mIsStartedDownload. A
				// missing map or key keeps the current value, which the callers set to true before
				// the disable dialogs.
				param = optional.get( "STARTED_DOWNLOAD_SERVICE" );
			}
			
			if( param != null && param instanceof Boolean )
			{
				mIsStartedDownload = (Boolean)param;
			}
			
			mHandler.sendEmptyMessage( MSG_RESULT_OK );
		}

		@Override
		public void onBackKey() {
			
			// Back on a dialog acts only when no apps are listed and nothing is in progress.
			if( mApps!= null && mApps.getMaxCount() == 0 )
			{
	            if( !mIsProcessing ) returnProcessing();
			}
		}
	};

	/**
	 * Passed to KWebUtil.startActivityBrowser in startBrowser, and closes the screen when invoked.
	 */
	private DialogCallback startBrowserErrorCallback = new DialogCallback(){
		@Override
		public void dialogEvent(DIALOG_URGE urge, DialogParameter param) {
			finish();
		}
	};

	/**
	 * 環境状態の確認を行う
	 */
	private void environmentCheck() {
		// KDDIインストーラの判別
		Context appContext = getApplicationContext();
		// The installer exists but is disabled. mIsStartedDownload is set to true first, so the
		// close after the dialog skips the failure dialog unless the dialog reports otherwise.
		if( KddiInstaller.exists( appContext )
				&& !( new KddiInstaller().isEnabled( appContext ) ) ) {
			KLog.d(TAG, "KDDIインストーラ無効");
			mIsStartedDownload = true;
			DialogDisableInstaller dialog = new DialogDisableInstaller( ActivityShortcutAppList.this );
			dialog.show( mFinishActivityCallback );
			return;
		}
		
		// Same handling when the setting app checked by KPackageManager is disabled.
		if( !KPackageManager.isAuOneIdSettingEnabled(appContext) ) {
			KLog.d(TAG, "aST無効");
			mIsStartedDownload = true;
			DialogDisableAst dialog = new DialogDisableAst( ActivityShortcutAppList.this );
			dialog.show( mFinishActivityCallback );
		} else {
			int authType = ProtectedDataManager.getInstance().getDeviceAuthType( appContext );
			// Any device auth type other than 2 skips the list. Easy setting closes through
			// MSG_RESULT_OK with mIsStartedDownload still false, so the failure dialog shows.
			// Intent start opens the browser. Other call states close through MSG_RESULT_OK.
			if( 2 != authType ) {
				KLog.d(TAG, "aST種別 = " + authType);
				if( mCallState == CALL_STATE_EASY_SETTING )
				{
					mHandler.sendEmptyMessage( MSG_RESULT_OK );
				}
				else if( mCallState == CALL_STATE_INTENT_START ) 
				{
					startBrowser();
				}
				else
				{
					mHandler.sendEmptyMessage( MSG_RESULT_OK );
				}
				return;
			}
			// A successful authorization stores the ID from DataManager in mTargetAuID, and every
			// later file access is keyed by it.
			AuthChecker authChecker = new AuthChecker();
			authChecker.isAuthorized( appContext, mMarketAuthManager, new AuthChecker.AuthResultCallback() {

				@Override
				public void onResult( boolean authResult, int resultCode ) {
					if( authResult ) 
					{
						mTargetAuID = DataManager.getInstance().getAuOneId();

						EasySettingXmlAccess xmlAccess = EasySettingXmlAccess.getInstance();
						// An easy-setting start moves straight to the download list only when the
						// stored recommendation file for this ID exists and its flag is set.
						// Otherwise it fetches the recommendation list.
						boolean isShortcutAtatchedAppApplications = xmlAccess.isShortcut_applications( getApplicationContext(), mTargetAuID ) && xmlAccess.isShortcutApplicationsFlg();
						
						switch( mCallState )
						{
							case CALL_STATE_EASY_SETTING:
								if( isShortcutAtatchedAppApplications )
									mHandler.sendEmptyMessage( MSG_SET_DOWNLOAD_LIST );
								else
									mHandler.sendEmptyMessage( MSG_SET_SHORTCUT_APP_LIST );
								break;
	
							case CALL_STATE_INTENT_START:
								mHandler.sendEmptyMessage( MSG_SET_SHORTCUT_APP_LIST );
								break;
	
							// A notification start always shows the stored download list.
							case CALL_STATE_NOTIFICATON:
								mHandler.sendEmptyMessage( MSG_SET_DOWNLOAD_LIST );
								break;
						}
					}
					else
					{
						// Without authorization, the attach-app dialog decides whether to set up
						// an ID or close.
						KLog.d(TAG, "未認証" );
						showAttachAppDialog();
					}
				}
			});
		}
	}

	/**
	 * おすすめアプリ一覧の設定
	 */
	private void setShortcutAppList()
	{
		// Listeners and the referer are set before updateList, so its callbacks reach
		// mEventListener and the request carries KEY_REFERER.
		mApps.setOnItemClickListener( mItemClickListener );
		mApps.putOptionParameter( "KEY_REFERER", mReferer );
		mApps.setEventListener(mEventListener);
		mApps.updateList(LogicType.GET_SHORTCUT_APP_LIST);
		
		// Easy setting restores the all-check box from the saved flag. This is skipped when
		// mTargetAuID is empty or loadProtectedData throws, and the failure is only logged.
		if( mCallState == CALL_STATE_EASY_SETTING )
		{
			CriticalException exception = null;
			try
			{
				ProtectedDataManager.getInstance().loadProtectedData(getApplicationContext());
				
			}
			catch(CriticalException e)
			{
				exception = e;
			}
			if( !TextUtils.isEmpty(mTargetAuID) && ( exception == null ))
			{
				// Re-read from DataManager after loadProtectedData, replacing the value set during
				// authorization.
				mTargetAuID = DataManager.getInstance().getAuOneId();

				EasySettingXmlAccess xmlAccess = EasySettingXmlAccess.getInstance();
				boolean isAllCheck = xmlAccess.isAllCheckFlgOfShortcutApplications();			
				mAllCheckBox.setChecked(isAllCheck);
				KLog.d(TAG, "ファイル読み込みより全て選択チェックボックスON/OFF切り替え => (" + isAllCheck + ")" );
			}
			else
			{
				KLog.d(TAG, "auID取得失敗" );
			}
		}
	}
	
	/**
	 * おすすめアプリダウンロード一覧の設定
	 */
	private void setDownloadAppList()
	{
		// Turns the stored recommended apps into a list of application IDs for the request. An
		// empty stored list sends an empty ID list.
		EasySettingXmlAccess xmlAccess = EasySettingXmlAccess.getInstance();
		List<ApplicationInfo> list = xmlAccess.getShortcut_appList();
		
		mApps.setOnItemClickListener(mItemClickListener);
		List<String> appList = new ArrayList<String>();
		
		for( int i=0; i<list.size(); i++ ) {
			appList.add( list.get( i ).getApplicationId() );
		}
		mApps.putOptionParameter( "KEY_APPLICATION_LIST", appList);
		mApps.setEventListener( mEventListener );
		mApps.updateList( LogicType.SHORTCUT_APP_DOWNLOAD_LIST) ;
	}

	/**
	 * ユーザー利用許諾一覧の取得
	 */
	private void requestAppConsentList() 
	{
		// Repeats the installer and setting-app checks from environmentCheck but leaves
		// mIsStartedDownload alone. After the dialog closes, an easy-setting start therefore shows
		// the failure dialog unless the dialog reports a started download.
		Context appContext = getApplicationContext();
		if( KddiInstaller.exists( appContext )
				&& !( new KddiInstaller().isEnabled(appContext ) ) ) {
			KLog.d(TAG, "KDDIインストーラ無効");
			DialogDisableInstaller dialog = new DialogDisableInstaller( ActivityShortcutAppList.this );
			dialog.show( mFinishActivityCallback );
		}
		else
		{
			if( !KPackageManager.isAuOneIdSettingEnabled(appContext) )
			{
				KLog.d(TAG, "aST無効");
				DialogDisableAst dialog = new DialogDisableAst( ActivityShortcutAppList.this );
				dialog.show( mFinishActivityCallback );
			}
			else
			{
				// 認証チェック
				new AuthChecker().isAuthorized( appContext, mMarketAuthManager, new AuthChecker.AuthCallback() {
					
					// An authorized user gets the consent list request through mApps. Otherwise
					// the same attach-app dialog as in environmentCheck is shown.
					@Override
					public void onCheck(boolean isAuthorized) {
						if( isAuthorized )
						{
							mApps.requestAppConsentList();
						}
						else
						{
							KLog.d(TAG, "未認証" );
							showAttachAppDialog();
						}
					}
				});
			}
		}
	}


	/**
	 * Uses the DialogManager singleton rather than the inherited dialogManager field. A MASH_UP
	 * choice opens the ID setting flow, whose end arrives in finishSetAuoneId. Any other choice
	 * closes the screen without the failure dialog.
	 */
	private void showAttachAppDialog()
	{
		DialogManager dialogManager = DialogManager.getInstance();
		DialogAtatchApp.DialogParameterForAttatchApp parameter = new DialogAtatchApp.DialogParameterForAttatchApp( false );
		dialogManager.showDialog( DialogType.OPEN_ATTATCH_APP, new DialogCallback() {
			
			@Override
			public void dialogEvent(DIALOG_URGE urge, DialogParameter param) {
				
				if( urge == DIALOG_URGE.DIALOG_URGE_MASH_UP )
				{
					// au one ID設定画面、又は、マーケット認証ダイアログを表示
					showSetAuoneIdDialog(null, false, false);
				}
				else
				{
					// なんのチェックも行わない
					mIsStartedDownload = true;
					mHandler.sendEmptyMessage( MSG_RESULT_OK );
				}
			}
		}, parameter );
	}
	
	
	/**
	 * After the ID setting flow ends, the screen closes with mIsStartedDownload true, so no
	 * failure dialog appears.
	 */
	@Override
	protected void finishSetAuoneId( DialogCallback.DIALOG_URGE urge, DialogParameter param )
	{
		super.finishSetAuoneId(urge, param);

		mIsStartedDownload = true;
		mHandler.sendEmptyMessage( MSG_RESULT_OK );
	}

	/**
	 * ブラウザ起動
	 */
	private void startBrowser() {
		
		// A BU flag of exactly "1" picks getTopUrlBU, and any other value, including null, picks
		// getTopUrl. The screen finishes here only when the browser launch returns true.
		DataManager dm = DataManager.getInstance();
		String url = ( "1".equals( dm.getBuFlag() ) ) ? dm.getTopUrlBU() : dm.getTopUrl();
		if( KWebUtil.startActivityBrowser( this, url, startBrowserErrorCallback ) )
		{
			this.finish();
			KLog.putStartupTimingLog( "ブラウザ起動" );
			KLog.endStartupTimingLog();
		}
	}

	/**
	 * ボタン類の表示切り替え
	 * @param backAndNext
	 * @param closeAndDl
	 * @param close
	 */
	private void switchButtonView( int backAndNext, int closeAndDl, int close )
	{
		// Only one row is expected to be visible. Listeners are attached for the first visible row
		// in the order back/next, close/download, close.
		findViewById( R.id.easysetting_back_and_next_btn ).setVisibility( backAndNext );
		findViewById( R.id.easysetting_close_and_dl_btn ).setVisibility( closeAndDl );
		findViewById( R.id.easysetting_close_btn ).setVisibility( close );

		if( backAndNext == View.VISIBLE )
		{
			((ImageButton)findViewById( R.id.nextbtn_easysetting )).setOnClickListener( mNextButtonEvent );
			((ImageButton)findViewById( R.id.prevbtn_easysetting )).setOnClickListener( mPrevButtonEvent );
		}
		else if( closeAndDl == View.VISIBLE )
		{
			((ImageButton)findViewById( R.id.downloadbtn_easysetting )).setOnClickListener( mDownloadButtonEvent );
			((ImageButton)findViewById( R.id.closebtn_easysetting )).setOnClickListener( mCloseButtonEvent );

			// リストのチェックボックス管理
			mApps.setOnCheckListener(mCheckListener);
		}
		else if( close == View.VISIBLE )
		{
			((ImageButton)findViewById( R.id.closebtn_single_easysetting )).setOnClickListener( mCloseButtonEvent );
		}
	}
	
	/**
	 * 一覧同意画面へ遷移するボタンイベント
	 */
	private View.OnClickListener mNextButtonEvent = new View.OnClickListener() {
		
		// The loading view is shown and mIsProcessing stays true until a list callback clears it.
		@Override
		public void onClick(View v) {
			if( mIsProcessing ) return;
			mIsProcessing = true;
			mHandler.sendEmptyMessage( MSG_GET_APP_CONSENT_LIST );
			((LinearLayout)findViewById( R.id.shortcut_loading )).setVisibility( View.VISIBLE );
			
		}
	};
	
	/**
	 * 前の画面に遷移するボタンイベント
	 */
	private View.OnClickListener mPrevButtonEvent = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Sets the busy flag before returnProcessing, so a second tap can't save or finish
			// twice.
			if( mIsProcessing ) return;
            mIsProcessing = true;
            returnProcessing();
		}
	};
	
	/**
	 * 画面を閉じるボタンイベント
	 */
	private View.OnClickListener mCloseButtonEvent = new View.OnClickListener() {
		@Override
		public void onClick( View v ) {
	           // Leaves mIsProcessing unchanged and closes through MSG_RESULT_OK, so an
	           // easy-setting start with no download shows the failure dialog.
	           if( mIsProcessing ) return;
	           mHandler.sendEmptyMessage( MSG_RESULT_OK );
		}
	};
	
	/**
	 * ダウンロードボタンイベント
	 */
	private View.OnClickListener mDownloadButtonEvent = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
            if( mIsProcessing ) return;
            mIsProcessing = true;
            mHandler.sendEmptyMessage( MSG_GET_APP_CONSENT_LIST );
			((LinearLayout)findViewById( R.id.shortcut_loading )).setVisibility( View.VISIBLE );
		}
	};

	private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {

		// Clicks on the download list are ignored. A click on the recommendation list requests
		// consent for that row, and the answer is shown in onTargetConsent.
		@Override
		public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
			
			KLog.d(TAG, position + "番目のリスト選択" );
			if( mIsProcessing ) return;
			
			// ダウンロード一覧表示中はリスト選択を無効とする
			if( mApps.getViewLogicType() == LogicType.SHORTCUT_APP_DOWNLOAD_LIST )
			{
				return;
			}
			
			mIsProcessing = true;
			mApps.requestTargetAppConsent( position );
		}
	};

	private DefaultLoadMoreArrayAdapter.EventListener mCheckListener = new DefaultLoadMoreArrayAdapter.EventListener() {
		// Keeps the download button enabled only while at least one row is checked.
		@Override public void onCheck() {
			setDownloadButtonView();
		}
	};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Back is always consumed. It does nothing while the two-step dialog is visible or a
		// request is running, and otherwise runs returnProcessing. Other keys return false.
		if( keyCode == KeyEvent.KEYCODE_BACK ) {
			if( DataManager.getInstance().isTwoStepCertificationVisible() ) {
				//二段階認証のダイアログ表示時は、親画面の戻るキー処理をスキップする。
				KLog.d("二段階認証","二段階認証表示中のため、親画面の戻るキー押下処理をスキップします。");
				return true;
			}
			if( mIsProcessing != true ) {
				returnProcessing();
			}
			return true;
		}
		return false;
	}
	
	private EasySettingAppListManager.EventListener mEventListener = new EasySettingAppListManager.EventListener(){

		// Clears the busy flag first, so the buttons set up below respond right away.
		@Override
		public void onLoaded(LogicType subLogicType, int totalCount)
        {
			KLog.d(TAG, "アプリリスト取得通信完了" );
			
			int appCount = mApps.getMaxCount();
			mIsProcessing = false;
			
			// With no apps, an easy-setting start shows the Wi-Fi dialog if a restore file exists
			// for this ID, and otherwise closes without the failure dialog. Other starts show the
			// error view with only a close button.
			if( appCount == 0 )
			{
				KLog.d(TAG, "対象アプリ数0件" );
				if( mCallState == CALL_STATE_EASY_SETTING ) 
				{
					if( EasySettingXmlAccess.getInstance().isDownloaded_applications(
					        getApplicationContext(), mTargetAuID ) )
					{
						DialogWiFiRecommendation dialog = new DialogWiFiRecommendation( mActivity );
						dialog.show( mFinishActivityCallback );
					}
					else
					{
						mIsStartedDownload = true;
						mHandler.sendEmptyMessage( MSG_RESULT_OK );
					}
				}
				else
				{
					// データの消去
					mApps.setErrorList();
					((TextView)findViewById( R.id.shortcut_description_error )).setVisibility( View.VISIBLE );
					findViewById( R.id.shortcut_title_progress ).setVisibility( View.GONE );
					findViewById( R.id.all_install_area ).setVisibility( View.GONE );
					switchButtonView( View.GONE, View.GONE, View.VISIBLE );
					((LinearLayout)findViewById( R.id.shortcut_loading )).setVisibility( View.GONE );
				}
			}
			else
			{
				// Checks the IDs passed in the extras once and then drops them.
				if( mCheckAppList != null )
				{
					for( int i=0; i<mCheckAppList.length; i++ )
					{
						mApps.setCheckBoxStateOn( mCheckAppList[i] );
					}
					mCheckAppList = null;
				}
				
				setDownloadButtonView();
				((LinearLayout)findViewById( R.id.shortcut_loading )).setVisibility( View.GONE );
				
				switch( mCallState )
				{
					case CALL_STATE_EASY_SETTING:
						switchButtonView( View.VISIBLE, View.GONE, View.GONE );
						break;
						
					case CALL_STATE_INTENT_START:
						switchButtonView( View.GONE, View.VISIBLE, View.GONE );
						break;
						
					case CALL_STATE_NOTIFICATON:
						switchButtonView( View.GONE, View.GONE, View.VISIBLE );
						break;
						
					// An unknown call state closes the screen instead of showing any buttons.
					default:
						mHandler.sendEmptyMessage( MSG_RESULT_OK );
						return;
				}
				
				TextView txt =(TextView)findViewById( R.id.shortcut_description );
				// The recommendation list applies the all-check extra only when it is true. The
				// label shows the count through the shortcut_app_num format string, for example
				// with appCount 5.
				if( mApps.getViewLogicType()== LogicType.GET_SHORTCUT_APP_LIST )
				{
				    if( mShortcutAllCheck )
				    {	
				    	mAllCheckBox.setChecked( mShortcutAllCheck );
						mApps.setAllSelectStateChange(mShortcutAllCheck);
				    }
					((TextView)findViewById(R.id.all_install_check_text)).setText( String.format(
					        ActivityShortcutAppList.this.getString(R.string.shortcut_app_num), appCount) );
					
					findViewById( R.id.all_install_area ).setVisibility( View.VISIBLE );
					txt.setVisibility( View.VISIBLE );
					
					if( CALL_STATE_INTENT_START == mCallState )
					{
						findViewById( R.id.shortcut_title_progress ).setVisibility( View.GONE );
					}
				}
				else if( mApps.getViewLogicType() == LogicType.SHORTCUT_APP_DOWNLOAD_LIST )
				{
					// The download list hides the progress title and the all-select area, and
					// shows the selection description.
					findViewById( R.id.shortcut_title_progress ).setVisibility( View.GONE );
					findViewById( R.id.all_install_area ).setVisibility( View.GONE );
					txt.setText( R.string.description_select_dl );
					txt.setVisibility( View.VISIBLE );
				}
			}
        }

		@Override
        public void onError(int errorType, boolean dialog)
        {
			// Any load error closes the screen. An easy-setting start with no started download
			// passes through the failure dialog.
			KLog.d(TAG, "アプリリスト取得通信エラー" );
			mIsProcessing = false;
			
			mHandler.sendEmptyMessage( MSG_RESULT_OK );
        }
		
		@Override
        public void onTargetConsent( ConsentApps appConsent, int psition)
        {
			// 選択したアプリの利用許諾一覧を介して詳細を表示する
			ApplicationInfo appInfo = mApps.getPositionAppInfo( psition );
			DialogParameter parameter = new DialogParameter();
			parameter.put( "KEY_APP_INFO", appInfo );
			parameter.put( "KEY_APP_CONSENT", appConsent );
			
			dialogManager.isSuspenedNow = false;
			dialogManager.showDialog( DialogType.APP_DESCRIPTION, null, parameter );
			mIsProcessing = false; 
        }

		@Override
		public void onCompletion( List<ApplicationInfo> result, EasySettingAppListManager.COMPLETION_RESULT isSilentMode ) {

			// A non-null result is saved with the all-check flag as the fourth argument. A null
			// result skips saving but still continues below.
			if( result != null )
			{
				EasySettingXmlAccess instance = EasySettingXmlAccess.getInstance();
				instance.writeShortcutApplicationInfo(result, getApplicationContext(), mTargetAuID);
				if( mApps.isAllCheck() )
				{
					instance.writeApplicationsAllCheckFlg( ActivityShortcutAppList.this, mTargetAuID , 2, true );
					KLog.d( "ファイルの書き込み", "全て選択チェックボックスtrue" );
				}
				else
				{
					instance.writeApplicationsAllCheckFlg( ActivityShortcutAppList.this, mTargetAuID, 2, false );
					KLog.d( "ファイルの書き込み", "全て選択チェックボックス書き込み無" );
				}
			}
		
			mIsProcessing = false;
			
			// For an easy-setting start while offline, a retry dialog appears when either a
			// restore file or a non-empty result exists. With neither, the screen closes without
			// the failure dialog. When online, checkDownloadProcess takes over.
			if( mCallState == CALL_STATE_EASY_SETTING )
			{
				boolean isRestoreExist = EasySettingXmlAccess.getInstance().isDownloaded_applications(mActivity.getApplicationContext(),DataManager.getInstance().getAuOneId());
				
				boolean isShortcutExist = ( result != null && result.size() > 0);
				
				if (!(new NetworkUtil().isNetWorkConnected(mActivity.getApplicationContext())))
				{
					if ( isShortcutExist || isRestoreExist )
					{
						hideLoadingView();
						showRetryDialog(isRestoreExist, isShortcutExist);
					}
					else
					{
						mIsStartedDownload = true;
						mHandler.sendEmptyMessage( MSG_RESULT_OK );
					}
					return;
				}
				
				checkDownloadProcess( isRestoreExist, isShortcutExist );
			}
			else if( mCallState == CALL_STATE_INTENT_START )
			{
				// An intent start starts the download service, adding the referer when it is set,
				// then closes. A notification start only clears the busy flag here.
				Intent serviceIntent = EasySettingIntentStartDownloadAppsService.createIntent( mActivity ) ;
     
				if( !TextUtils.isEmpty( mReferer ) ) {
					serviceIntent.putExtra(REFERER_ID, mReferer);
				}
	        		
				startService( serviceIntent );
				mHandler.sendEmptyMessage( MSG_RESULT_OK );
			}
		}
	};
	
	/**
	 * ダウンロードボタンの表示設定
	 */
	private void setDownloadButtonView() {
		
		KLog.d(TAG, "setDownloadButtonView start");
		ImageButton downloadBtn = (ImageButton)findViewById( R.id.downloadbtn_easysetting );
		// The button is found only in a layout that contains it, and with zero checked rows it is
		// disabled.
		if (downloadBtn != null ) {
            int cnt = mApps.checkCountNum();
            KLog.d( TAG, "CheckBox on count = " + cnt );
            if( cnt > 0 ) {
                downloadBtn.setEnabled(true);
                getApplicationContext().getResources().getColor( R.color.black, null );
            } else {
                downloadBtn.setEnabled(false);
                getApplicationContext().getResources().getColor( R.color.white, null );
            }
        }
        KLog.d(TAG, "setDownloadButtonView end");
	}
	
	/**
	 *  前の画面に戻る処理
	 */
	private void returnProcessing() {
        // An easy-setting start saves the checked rows only when enableSaveShortcutFile allows it,
        // then finishes with result code 2.
        if( mCallState == CALL_STATE_EASY_SETTING )
        {
            if( enableSaveShortcutFile() ) 
            {
                EasySettingXmlAccess instance = EasySettingXmlAccess.getInstance();
                List<ApplicationInfo> appInfoList = new ArrayList<ApplicationInfo>();
                for( int i = 0; i < mApps.getItemCount(); i++ ) 
                {
                    if( mApps.isCheck( i ) ) 
                    {
                    	appInfoList.add( mApps.getPositionAppInfo( i ) );
                    	KLog.d( "ファイルの書き込み対象アプリ", mApps.getPositionAppInfo( i ).getApplicationName() );
                    }
                }
                instance.writeShortcutApplicationInfo( appInfoList, this, mTargetAuID );
                if ( mApps.isAllCheck() ) 
                {
                    instance.writeApplicationsAllCheckFlg( this, mTargetAuID, 2, true );
                    KLog.d( "ファイルの書き込み", "アプリリストア：(" + instance.isAllCheckFlgOfDownloadedApplications() + ")" );
                    KLog.d( "ファイルの書き込み", "ショートカットアプリ：(" + instance.isAllCheckFlgOfShortcutApplications() + ")" );
                } 
                else 
                {
                    instance.writeApplicationsAllCheckFlg( this, mTargetAuID, 2, false );
                    KLog.d( "ファイルの書き込み", "全て選択チェックボックス書き込み無" );
                    KLog.d( "ファイルの書き込み", "アプリリストア：(" + instance.isAllCheckFlgOfDownloadedApplications() + ")" );
                    KLog.d( "ファイルの書き込み", "ショートカットアプリ：(" + instance.isAllCheckFlgOfShortcutApplications() + ")" );
                }
            }
            if (mRestoreAppCount > 0) 
            {
                // The array has one slot per app and unchecked slots stay null. For example, 3
                // apps with only the second checked give [null, id, null].
                String[] checkArray = new String[mApps.getMaxCount()];
                for (int i = 0; i < mApps.getMaxCount(); i++) 
                {
                    if (mApps.isCheck(i)) 
                    {
                        checkArray[i] = mApps.getPositionAppInfo(i).getApplicationId();
                    }
                }
                Intent intent = new Intent();
                intent.putExtra( KEY_APPLICATION_ID_LIST, checkArray );
                intent.putExtra( KEY_ALL_APPLICATION_CHECK, mApps.isAllCheck());
                finish( 2, intent );
            } 
            else
            {
                finish(2, null);
            }
        }
        else
        {
            // Other call states finish without saving or returning a result.
            finish();
        }
	}
	
	/**
	 * Lets callers read how this screen was launched.
	 */
	public int getCallState()
	{
		return mCallState;
	}
	
	/**
	 * Returns true when no stored recommendation file exists for this ID or its flag is false. It
	 * returns false only in the case where environmentCheck goes straight to the download list.
	 */
	private boolean enableSaveShortcutFile() {
		
		EasySettingXmlAccess xmlAccess = EasySettingXmlAccess.getInstance();
		boolean isExistAccessor = xmlAccess.isShortcut_applications( getApplicationContext(), mTargetAuID );
		if( isExistAccessor == false) {
			return true;
		}
		
		boolean isShortcutApplicationsFlg = xmlAccess.isShortcutApplicationsFlg();
		if( isShortcutApplicationsFlg == false) {
			return true;
		}
		return false;
	}
	
	/**
	 * Shows an ERROR dialog with a ContinuableException. Retry re-checks the network and moves on
	 * once it is connected. If still offline, a new dialog is posted so it opens after this
	 * callback returns. Any other choice shows the failure dialog.
	 */
	private void showRetryDialog(final boolean isRestoreExist,
			final boolean isShortcutExist) {
		
		DialogParameter param = new DialogParameter();
		param.put("KEY_EXCEPTION", new ContinuableException());
		DialogManager dialogManager = DialogManager.getInstance();
		dialogManager.showDialog(DialogType.ERROR, new DialogCallback() {
			@Override
			public void dialogEvent(DialogCallback.DIALOG_URGE urge, DialogParameter result) {
				switch (urge) {
				case DIALOG_URGE_RETRY:
					NetworkUtil networkUtil = new NetworkUtil();
					if ( networkUtil.isNetWorkConnected( mActivity.getApplicationContext() ) ) {
						checkDownloadProcess(isRestoreExist, isShortcutExist);
					}
					else {
						new Handler(Looper.myLooper()).post(new Runnable() {
							@Override
							public void run() {
								showRetryDialog(isRestoreExist, isShortcutExist);
							}
						});
					}
					break;
				default:
					showFailedEasySettingDialog();
					break;
				}
			}
			
		}, param);
	}
	
	/**
	 * Deletes the stored files whose flags are false, then closes with mIsStartedDownload true so
	 * MSG_RESULT_OK doesn't show a second failure dialog.
	 */
	private void showFailedEasySettingDialog() {
		dialogManager.showDialog(DialogType.FAILED_EASY_SETTING_SHORTCUT, new DialogCallback() {
			@Override
			public void dialogEvent(DIALOG_URGE urge, DialogParameter param) {
				EasySettingXmlAccess xmlAccess = EasySettingXmlAccess.getInstance();
				if( !xmlAccess.isDownloadedApplicationsFlg() )
				{
					xmlAccess.deleteDownloadedApplications(ActivityShortcutAppList.this, mTargetAuID);
					KLog.d( "ダウンロード対象ファイル", "ダウンロード未実施のため、ダウンロード対象ファイル(リストアアプリ情報, 参照済み最大ページ数)を削除します。" );
				}
				if( !xmlAccess.isShortcutApplicationsFlg() )
				{
					xmlAccess.deleteShortcutApplications(ActivityShortcutAppList.this, mTargetAuID);
					KLog.d( "ダウンロード対象ファイル", "ダウンロード未実施のため、ダウンロード対象ファイル(おすすめアプリ情報)を削除します。" );
				}
				mIsStartedDownload = true;
				mHandler.sendEmptyMessage( MSG_RESULT_OK );
			}
		}, null);
	}
	
	/**
	 * A restore file leads to the Wi-Fi dialog, which closes through mFinishActivityCallback.
	 * Without one, the download service starts only if recommended apps were chosen, and the
	 * screen then closes either way. For example, no restore file and an empty result just close
	 * the screen.
	 */
	private void checkDownloadProcess( final boolean isRestoreExist, final boolean isShortcutExist ) {
		if( isRestoreExist )
		{
			hideLoadingView();
        	DialogWiFiRecommendation dialog = new DialogWiFiRecommendation( mActivity );
			dialog.show( mFinishActivityCallback );
	        
        }
		else
        {
        	if( isShortcutExist == true )
        	{
				Intent serviceIntent = EasySettingDownloadAppsService.createIntent( mActivity );
				startService( serviceIntent );
			}
			mIsStartedDownload = true;
			mHandler.sendEmptyMessage( MSG_RESULT_OK );
        }
	}
	
	/**
	 * Used before dialogs that appear over the list once loading has ended.
	 */
	private void hideLoadingView() {
		((LinearLayout)findViewById( R.id.shortcut_loading )).setVisibility( View.GONE );
	}
}
