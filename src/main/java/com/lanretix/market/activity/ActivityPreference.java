/*
 * Drives a settings screen that shows the user's alias ID with a login or settings button, three
 * checkboxes saved to SaveData, an auto-update row, an app-log usage row, and a version row that
 * checks for a newer build. Server work goes through logicManager, either queued with setQueue
 * then startQueue or sent with interruptStart, and the results come back on LogicCallback objects
 * that update the views. init() is the central refresh; it runs at creation, after a successful
 * auth, when the app-log flow reports ON, and when a login change is detected on resume. A login
 * change is detected by comparing AstManager.isLogin() against the value saved in init or
 * onPauseSafety, or by the isLoginStateChange flag that the AST state listener sets.
 */
package com.lanretix.market.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TimingLogger;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lanretix.market.R;
import com.lanretix.market.auth.AuOneTokenAccessWrapper;
import com.lanretix.market.auth.ast.AstManager;
import com.lanretix.market.data.ApplicationInfo;
import com.lanretix.market.data.AutoUpdateSetting;
import com.lanretix.market.data.DataAccessor;
import com.lanretix.market.data.DataManager;
import com.lanretix.market.data.InstallLocationSetting;
import com.lanretix.market.data.SaveData;
import com.lanretix.market.data.UnsubscribeData;
import com.lanretix.market.device.ProtectedDataManager;
import com.lanretix.market.dialog.DialogALMLManager;
import com.lanretix.market.dialog.DialogAtatchApp;
import com.lanretix.market.dialog.DialogCallback;
import com.lanretix.market.dialog.DialogManager;
import com.lanretix.market.dialog.DialogManagerBase;
import com.lanretix.market.dialog.DialogParameter;
import com.lanretix.market.dialog.DialogType;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.CriticalException;
import com.lanretix.market.logic.LogicCallback;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.logic.LogicType;
import com.lanretix.market.service.DownloadHelper;
import com.lanretix.market.ui.AppLogNotificationCallBack;
import com.lanretix.market.ui.AppLogNotificationManager;
import com.lanretix.market.ui.BuContractStatusCallBack;
import com.lanretix.market.ui.BuContractStatusManager;
import com.lanretix.market.ui.BuRegistrationManager;
import com.lanretix.market.ui.PasswordAuthViewManager;
import com.lanretix.market.ui.UnsubscribeListAdapter;
import com.lanretix.market.util.AuthChecker;
import com.lanretix.market.util.KFileUtil;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.KPackageManager;
import com.lanretix.market.util.KStaticInfo;
import com.lanretix.market.util.KTextUtil;
import com.lanretix.market.xml.XResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * au one IDの表示を行うActivityクラス.
 */
public class ActivityPreference extends ActivityBase implements View.OnClickListener, LogicCallback {
	private final static String TAG = "ActivityPreference";

	/**
	 * Key under which a list row's UnsubscribeData object travels inside a GET_IMAGE request, so
	 * that mIconCallback knows which row the downloaded icon belongs to.
	 */
	private static final String PARAM_APPLICATION_INFO = "appInfo";

	/**
	 * Last values written to SaveData by the two checkboxes; the pack-app value is inverted, with
	 * 0 when checked and 1 when unchecked, while download confirmation stores 1 when checked.
	 */
	private int packappLastSelected = 0;
	private int downloadConfirmationLastSelected = 0;

	//利用者別名
	private String mAliasAuOneId = null;

	/**
	 * getApplicationIcons does nothing while this is null; mIconCallback calls
	 * notifyDataSetChanged on it after it fills in an icon.
	 */
	private UnsubscribeListAdapter mUnSubscribeAdapter = null;

	//BU Registration
	private BuRegistrationManager mBuRegistrationManager = null;
	/**
	 * Created at the end of every init() call and used by onKeyDown without a null check, so it
	 * depends on init having run in onCreateSafety.
	 */
	private PasswordAuthViewManager mPwAuthManager = null;

	//BU Flag
	private String mBuFlag = null;
	/**
	 * ログ測定
	 */
	protected TimingLogger mTimingLogger = null;

	/**
	 * Login state saved by init and onPauseSafety; onResumeSafety compares it with the current
	 * state to decide whether the ID area must be rebuilt.
	 */
	protected boolean loginStateOnPause = false;
	/**
	 * Set by mAstStateListener and cleared in onResumeSafety, so a login or logout noticed while
	 * the screen is in the background still forces a refresh even when the state ends up the same
	 * as the saved one.
	 */
	private boolean isLoginStateChange = false;

	/**
	 * Receives the contract-status result requested in showAppLogDialog. On an auth error it hides
	 * the progress dialog and clears the retry queue before starting auth recovery, so queued
	 * requests are not replayed. On code 0 with bu_flg "1" it asks AppLogNotificationManager for
	 * the usage setting, whose answer arrives in appLogNotificationCB. Any other bu_flg shows the
	 * limited-member dialog. The success branch leaves the progress dialog open.
	 */
	BuContractStatusCallBack buContractStatusCB = new BuContractStatusCallBack() {

		@Override
		public void buContractStatusCallback(LogicParameter argLogicParam)
		{
			LogicParameter mLogicParam = argLogicParam;
			switch (argLogicParam.getResultCode()) {
			//認証エラー
			case XResult.RESULT_CODE_COCOA_AUTH_ERROR:
				hideProgress();
				logicManager.removeAllRetryQueue();
				recoverAuthError(ActivityPreference.this, getAuthErrorId(LogicType.GET_BU_CONTRACT_STATUS, mLogicParam), true, false);
				break;
			//エラー無し
			case 0:
				if ("1".equals((String)mLogicParam.get("bu_flg"))) {
					//ログ利用可能会員の場合
					AppLogNotificationManager mALNManager = new AppLogNotificationManager(ActivityPreference.this, dialogManager, logicManager, marketAuthManager);
					mALNManager.setCallBackListener(appLogNotificationCB);
					mALNManager.requestAppLogUsage();
				} else {
					//ログ利用不可能会員の場合
					AppLogNotificationManager mALNManager = new AppLogNotificationManager(ActivityPreference.this, dialogManager, logicManager, marketAuthManager);
					mALNManager.showLogMemberLimitedDialog(null);
				}
				break;
			//エラー
			default:
				hideProgress();
				break;
			}
		}
	};

	/**
	 * 自動アプリアップデート通知設定有効.
	 */
	private static final int APP_UPDATE_NOTIFICATION_ON  = 1;

	/**
	 * 自動アプリアップデート通知設定無効.
	 */
	private static final int APP_UPDATE_NOTIFICATION_OFF = 0;
	/**
	 * The result code reuses the notification constants: APP_UPDATE_NOTIFICATION_ON (1) refreshes
	 * the screen, and APP_UPDATE_NOTIFICATION_OFF (0) handles an error carried in argLogicParam.
	 * Any other code does nothing.
	 */
	private AppLogNotificationCallBack appLogNotificationCB = new AppLogNotificationCallBack() {

		@Override
		public void appLogNotificationCallback(int argResultCode, LogicParameter argLogicParam)
		{
			if(argResultCode == APP_UPDATE_NOTIFICATION_ON){
				setWaitMessage();
				init();
			}else if(argResultCode == APP_UPDATE_NOTIFICATION_OFF){
				// With no parameter there is no result code to check, so the method returns and
				// leaves the progress dialog as it is.
				if(argLogicParam == null)return;

				DialogManager dlg = DialogManager.getInstance();
				switch (argLogicParam.getResultCode()) {
				case XResult.RESULT_CODE_COCOA_AUTH_ERROR:
					hideProgress();
					DialogAtatchApp.DialogParameterForAttatchApp mDialogParam = new DialogAtatchApp.DialogParameterForAttatchApp(true);
					dlg.showDialog(DialogType.OPEN_ATTATCH_APP, new DialogCallback() {
						@Override
						public void dialogEvent(DIALOG_URGE argUrge, DialogParameter argParam) {
							if (argUrge == DIALOG_URGE.DIALOG_URGE_MASH_UP)
							{
								AuthChecker authChecker = new AuthChecker();
								// The listener methods are empty, so what happens after the auth
								// screen closes is left to the auth screen and later lifecycle
								// callbacks.
								authChecker.showAuthenticationScreen(ActivityPreference.this,marketAuthManager, dlg, new AuthChecker.AuthListener() {
									@Override
									public void onSuccess() {
									}

									@Override
									public void onError(AuthChecker.ErrorType errorType,
											int percent) {
									}
								});
							}
						}
					}, mDialogParam);
					break;
				case XResult.RESULT_CODE_CAPTCHA_AUTH_ERROR:
					hideProgress();
					dlg.showDialog(DialogType.AUTH_ERROR, new DialogCallback() {
						@Override
						public void dialogEvent(DIALOG_URGE urge,
								DialogParameter dialogParam) {
							if(urge == DIALOG_URGE.DIALOG_URGE_FINISH){
								Uri uri = Uri.parse(DataManager.getInstance().getCaptchaAuthUrl());
								Intent intent = new Intent(Intent.ACTION_VIEW, uri);
								// NO_HISTORY keeps the captcha page off the back stack once the
								// user leaves it; NEW_TASK lets the browser start in its own task.
								intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
								ActivityPreference.this.startActivity(intent);
							}
						}
					}, null);
					break;
				default:
					//全く何もしない
					hideProgress();
				}
			}
		}
	};

	/** 利用者別名取得初期化コールバック */
	private LogicCallback mGetAliasAuOneIdCallback = new LogicCallback() {
		@Override
		public void taskEndCallback(LogicType logicType, LogicParameter logicParam) throws AppException {
			setButtonListener();
			showAliasAuoneIdItem(logicParam);
			setAppLogUseDispText();
		}
		@Override
		public void taskCancelCallback(LogicType logicType, LogicParameter logicParam) {
			setButtonListener();

			TextView idText = (TextView)findViewById(R.id.preference_auone_id);
			int mTextId = 0;
			boolean mIsEnableBtn = false;
			// Only the two auth-error codes leave the ID button enabled, so the user can log in
			// again; any other failure shows a generic error text with the button disabled.
			switch(logicParam.getResultCode()){
			case XResult.RESULT_CODE_COCOA_AUTH_ERROR:
			case XResult.RESULT_CODE_CAPTCHA_AUTH_ERROR:
				mIsEnableBtn = true;
				mTextId = R.string.preference_setting_id_auth_error;
				break;
			default:
				mTextId = R.string.preference_setting_id_error;
				break;
			}

			Button btn = (Button)findViewById(R.id.preference_change_id_button);
			idText.setText(mTextId);
			btn.setVisibility(View.VISIBLE);
			btn.setEnabled(mIsEnableBtn);
			btn.setText(getIdSettingButtonText());
			setAppLogUseDispText();
		}
	};

	/** アプリアイコン取得コールバック */
	private LogicCallback mIconCallback = new LogicCallback() {
		@Override
		public void taskEndCallback(LogicType logicType, LogicParameter logicParam) throws AppException {
			Drawable icon = (Drawable)logicParam.get("drawable");
			UnsubscribeData data = (UnsubscribeData)logicParam.get(PARAM_APPLICATION_INFO);
			data.setIcon(icon);
			mUnSubscribeAdapter.notifyDataSetChanged();
		}
		@Override
		public void taskCancelCallback(LogicType logicType, LogicParameter logicParam) {
			logicManager.startQueue();
		}
	};

	/**
	 * The layout must be set before init() looks up its views. The timing logger starts before
	 * init so that the checkpoints in setAppLogUseDispText and the end call in init are recorded
	 * against it. The AST listener is registered here and removed in onDestroySafety.
	 */
	@Override
	protected void onCreateSafety(Bundle savedInstanceState) throws AppException {
		setContentView(R.layout.preference);
		// ログ測定開始
		mTimingLogger = KLog.startSimpleSubstanceTimingLogger("アプリ設定画面表示");
		setActivityTitle(this.getString(R.string.mainmenu_preference));
		init();
		AuOneTokenAccessWrapper.setAstStateListener(this, mAstStateListener);
		setFooterSettingVisibility(View.GONE);
	}

	/**
	 * Also runs after the first init. When AST core is enabled it compares the current login with
	 * loginStateOnPause; for example, logged out at pause and logged in now calls
	 * changedAuId(true), which refetches the alias.
	 */
	@Override
	protected void onResumeSafety() throws AppException {
		super.onResumeSafety();

		//バージョン表示
		String version = KStaticInfo.getVersionName();
		TextView versionText = (TextView)findViewById(R.id.preference_market_version);
		versionText.setText(version);
		// A tap on the version text starts the UPDATE check in onClick.
		versionText.setOnClickListener(this);

		if(AuOneTokenAccessWrapper.isAstCoreEnabled(getApplicationContext())){
			AstManager astManagerObj = AstManager.getInstance();
			boolean isLogin = false;
			astManagerObj.init(this, DataAccessor.getCpKey(this));
			// ログイン状態を確認します
			isLogin = astManagerObj.isLogin();

			if (isLogin != loginStateOnPause || this.isLoginStateChange) {
				// ログイン状態に変化があった場合は、画面を更新します
				isLoginStateChange = false;
				// IDの表示を更新する
				changedAuId(isLogin);
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setFooterSettingVisibility(View.GONE);
	}

	/**
	 * Only the auth-error code is handled here: an INPUTMISS dialog is shown, and any event from
	 * it reopens the ID entry dialog with the ID captured from getAuthErrorId. Every other code
	 * falls through to the base class.
	 */
	@Override
	protected void onGetMarketAuthError(LogicType logicType, LogicParameter logicParam, int marketResultCode) {
		switch (marketResultCode) {
		case XResult.RESULT_CODE_COCOA_AUTH_ERROR:
			DialogParameter dialogParam = new DialogParameter();
			dialogManager.showDialog(DialogType.INPUTMISS, new DialogCallbackInputError(getAuthErrorId(logicType, logicParam)), dialogParam);
			break;
		default:
			super.onGetMarketAuthError(logicType, logicParam, marketResultCode);
			break;
		}
	}

	/**
	 * mNewId is set by the base class. Copying it into mAliasAuOneId before init() makes
	 * showAuOneId show the cached alias instead of starting another fetch, as long as DataManager
	 * still holds an ID.
	 */
	@Override
	protected void onGetMarketAuthSuccess()
	{
		TextView idText = (TextView)findViewById(R.id.preference_auone_id);
		if ((mNewId != null) && (idText != null)) {
			// au one IDの表示を更新
			idText.setText(KTextUtil.getDispAliasAuId(mNewId));
		}
		// 別名を作成
		mAliasAuOneId = mNewId;

		// ダイアログの表示
		showCompleteDialog(null);
		setWaitMessage();
		init();
	}

	@Override
	protected void onDestroySafety() {
		removeAstStateListener();
	}

	/** 以下、ActivityBase のメソッドをオーバライド */
	@Override
	protected int getHeaderVisibility() {
		// The header and tab visibilities are complementary: when is372() is true the header shows
		// and the tabs hide, and otherwise the reverse.
		if ( is372() ) {
			return View.VISIBLE;
		} else {
			return View.GONE;
		}
	}

	@Override
	protected int getTabVisibility() {
		if ( is372() ) {
			return View.GONE ;
		} else {
			return View.VISIBLE ;
		}
	}

	/**
	 * 初期化を行います
	 */
	protected void init(){
		View idLayout = findViewById(R.id.preference_change_id_group);
		ProtectedDataManager dataManagerObj=ProtectedDataManager.getInstance();
		boolean isAstUseAble = dataManagerObj.usesSafetyBox(getApplicationContext());
		boolean isAstCoreEnabled = AuOneTokenAccessWrapper.isAstCoreEnabled(getApplicationContext());
		AstManager astManagerObj = null;
		if(isAstCoreEnabled){
			astManagerObj = AstManager.getInstance();
			astManagerObj.init(this, DataAccessor.getCpKey(this));
			loginStateOnPause = astManagerObj.isLogin();
			// AuOne-ID表示のための処理
			showAuOneId();
		} else if(isAstUseAble){
			idLayout.setVisibility(View.GONE);
			setButtonListener();
		} else {
			// AuOne-ID表示のための処理
			showAuOneId();
		}

		CheckBox packAppSearchCheckBox = (CheckBox)findViewById(R.id.preference_packApp_search_checkbox);
		packAppSearchCheckBox.setOnClickListener(this);
		CheckBox downloadConfirmationCheckBox = (CheckBox)findViewById(R.id.preference_download_confirmation_checkbox);
		downloadConfirmationCheckBox.setOnClickListener(this);

		// Stored value 0 checks the pack-app box and stored value 1 checks the
		// download-confirmation box, matching the inverted and direct writes in onClick.
		packAppSearchCheckBox.setChecked(SaveData.getInstance().packapplicationAddSet == 0);
		downloadConfirmationCheckBox.setChecked(SaveData.getInstance().downloadConfirmation == 1);

		// 自動アプリアップデート通知設定チェックボックス初期化
		// onであれば通知、offであれば通知しない
		CheckBox checkBoxUpdate = (CheckBox)findViewById(R.id.preference_update_notification_checkbox);
		checkBoxUpdate.setOnClickListener(this);
		checkBoxUpdate.setChecked(SaveData.getInstance().appUpdateNotification == APP_UPDATE_NOTIFICATION_ON);

		setInstallSettingVisibility();

		//show auto_update ListItem
		initAutoUpdateSetting();

		// In this branch showAuOneId is skipped, so this call is the only one that fills in the
		// app-log text.
		if(!isAstCoreEnabled && isAstUseAble){
			// 初期化中であることの表示
			setAppLogUseDispText();
		}

		// ログ測定終了
		KLog.endSimpleSubstanceTimingLogger(mTimingLogger);
		// After the first init the logger is null, so later calls that put checkpoints on it
		// receive null.
		mTimingLogger = null;

		mPwAuthManager = new PasswordAuthViewManager(this);
	}


	/**
	 * リスナの設定を行います
	 */
	private void setButtonListener(){
		TextView appuse = (TextView)findViewById(R.id.preference_app_log_use_text);
		TextView appusedisp = (TextView)findViewById(R.id.preference_app_log_use_disp_text);
		appuse.setOnClickListener(this);
		appusedisp.setOnClickListener(this);
	}

	/** BU契約状態確認リクエストを行う */
	private void requestBuContractStatusForAppLog() {
		new AuthChecker().check(ActivityPreference.this, marketAuthManager, dialogManager, new AuthChecker.AuthListener() {
			@Override
			public void onSuccess() {
				ProtectedDataManager dataManagerObj=ProtectedDataManager.getInstance();
				int authType = dataManagerObj.getDeviceAuthType(getApplicationContext());
				if ( authType==0 ) {
					showCurrentAliasId( mGetAliasCallbackForAppLog );
				} else {
					showAppLogDialog();
				}

			}

			@Override
			public void onError(AuthChecker.ErrorType errorType, int percent) {

			}
		});
	}

	/**
	 *  Auone-IDを表示します
	 */
	private void showAuOneId(){

		View idLayout = findViewById(R.id.preference_change_id_group);

		TextView idText = (TextView)findViewById(R.id.preference_auone_id);
		Button btn = (Button)findViewById(R.id.preference_change_id_button);
       	btn.setOnClickListener(this);
  		DataManager dataManagerObj=DataManager.getInstance();
		String idOne=dataManagerObj.getAuOneId();

		if(idOne == null){
			// au One ID取得前表示
			idText.setText(getString(R.string.preference_setting_id_none));
			btn.setEnabled(true);
			btn.setText(getIdSettingButtonText());
			setButtonListener();
			// 初期化中であることの表示
			setAppLogUseDispText();
		}else{
			// au One ID取得後表示
			if (mAliasAuOneId != null) {
				idText.setText(KTextUtil.getDispAliasAuId(mAliasAuOneId));
				btn.setEnabled(true);
				btn.setText(getIdSettingButtonText());
				setButtonListener();
				// 初期化中であることの表示
				setAppLogUseDispText();
			} else {
				// 利用者別名を取得する
				controllAuIdAreaForGetAlias();
				getAliasAuOneId(mGetAliasAuOneIdCallback);
			}
		}
		idLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Shows the wait text and disables the button while an alias fetch is running;
	 * showAliasAuoneIdItem or the cancel handler re-enables it.
	 */
	private void controllAuIdAreaForGetAlias() {
		TextView idText = (TextView)findViewById(R.id.preference_auone_id);
		Button btn = (Button)findViewById(R.id.preference_change_id_button);
		idText.setText(R.string.preference_setting_id_wait);
		btn.setEnabled(false);
	}

	/**
	 * Uses the login label while AuOneTokenAccessWrapper reports no login, and the settings label
	 * otherwise.
	 */
	private String getIdSettingButtonText() {

		int textID = R.string.preference_id_setting_astcore;

		boolean isLogin = AuOneTokenAccessWrapper.isLogin(this.getApplicationContext());
		if (!isLogin) {
			textID = R.string.preference_id_login_astcore;
		}
		return this.getString(textID);
	}

	/**
	 * 利用者別名の取得を行います
	 */
	private void getAliasAuOneId(LogicCallback callback){
		//利用者別名の取得
		LogicParameter logicParam = new LogicParameter();
		logicParam.isSilentMode = true;
		logicManager.interruptStart(LogicType.GET_ALIAS_AUONE_ID, callback, logicParam);
	}

	/**
	 * The checks run in order and the first one that consumes the key wins: a back press during
	 * two-step certification, then BU registration, then password auth, then the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 二段階認証で WebView を表示している場合は、本ボタンでの処理を行わない
		if ( keyCode == KeyEvent.KEYCODE_BACK && DataManager.getInstance().isTwoStepCertificationVisible() ) {
			KLog.d("二段階認証", "二段階認証表示中のため、親画面の戻るキー押下処理をスキップします。");
			return true;
		}

		// BU Registration
		if (mBuRegistrationManager != null) {
			if (mBuRegistrationManager.onKeyDown(event)) {
				return true;
			}
		}
		// Password Authentication
		if (mPwAuthManager.dispatchKeyEvent(event)) {
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {

		//finish時は何もしない
		if (this.isFinishing()) {
			return;
		}

		switch(v.getId()){
		case R.id.preference_change_id_button:
			// When AST core is disabled the ID button does nothing.
			if(AuOneTokenAccessWrapper.isAstCoreEnabled(getApplicationContext())){
				AuOneTokenAccessWrapper.startupAst(this, null);
			}
			break;
		case R.id.preference_packApp_search_checkbox:
			CheckBox packAppSearchCheckBox = (CheckBox)v;
			// Inverted storage: checked writes 0 and unchecked writes 1, which is what init reads
			// back through packapplicationAddSet == 0.
			if(packAppSearchCheckBox.isChecked()){
				packappLastSelected =  0;
			}else{
				packappLastSelected = 1;
			}
			SaveData.getInstance().packapplicationAddSet = packappLastSelected;
			try {
				// Each toggle is written to file at once; a save failure goes to errorProcess, and
				// the in-memory value keeps the new setting.
				SaveData.saveDatasToFile(getApplicationContext());
			} catch (AppException e) {
				errorProcess(e);
			}
			break;
		case R.id.preference_download_confirmation_checkbox:
			CheckBox downloadConfirmationCheckBox = (CheckBox)v;
			if(downloadConfirmationCheckBox.isChecked()){
				downloadConfirmationLastSelected =  1;
			}else{
				downloadConfirmationLastSelected = 0;
			}
			SaveData.getInstance().downloadConfirmation = downloadConfirmationLastSelected;
			try {
				SaveData.saveDatasToFile(getApplicationContext());
			} catch (AppException e) {
				errorProcess(e);
			}
			break;
		case R.id.preference_update_notification_checkbox:
			//自動アプリアップデート通知設定変更
			CheckBox checkBoxUpdate = (CheckBox)v;
			int lastSelected = checkBoxUpdate.isChecked() ? APP_UPDATE_NOTIFICATION_ON : APP_UPDATE_NOTIFICATION_OFF;
			SaveData.getInstance().appUpdateNotification = lastSelected;
			try {
				SaveData.saveDatasToFile(getApplicationContext());
			} catch (AppException e) {
				errorProcess(e);
			}
			break;
		case R.id.preference_market_version:
			// 最新バージョンの確認
			logicManager.setQueue(LogicType.UPDATE, this, null);
			logicManager.startQueue();
			break;
		// Both app-log views share the same action through the case fall-through.
		case R.id.preference_app_log_use_disp_text:
			case R.id.preference_app_log_use_text:
				requestBuContractStatusForAppLog();
				break;
		default:
			break;
		}
	}

	/**
	 * 処理中ダイアログの表示を行います
	 */
	private void showProgress(){
		DialogALMLManager almlDialogManager = DialogALMLManager.getInstance();
		if(almlDialogManager.hasActivity() == true){
			almlDialogManager.showDialog(DialogType.SEND_PROGRESS, null, null);
		}else{
			DialogManager dialogManager = DialogManager.getInstance();
			dialogManager.showDialog(DialogType.SEND_PROGRESS, null, null);
		}
	}

	/**
	 * 処理中ダイアログの非表示を行います
	 */
	private void hideProgress(){
		DialogALMLManager almlDialogManager = DialogALMLManager.getInstance();
		if(almlDialogManager.hasActivity() == true){
			almlDialogManager.finished(DialogType.SEND_PROGRESS);
		}else{
			DialogManager dialogManager = DialogManager.getInstance();
			dialogManager.finished(DialogType.SEND_PROGRESS);
		}
	}

	/**
	 * 未加入リストのデータ取得と表示を行います
	 */
	private List<UnsubscribeData> getUnsubscriptionListData(List<ApplicationInfo> recvList){
		List<UnsubscribeData> list = new ArrayList<UnsubscribeData>();//未加入の一覧
		KPackageManager packageManager = new KPackageManager(ActivityPreference.this);
		for(int i = 0; i < recvList.size(); i++){
			ApplicationInfo itemData = recvList.get(i);
			boolean isAdd = false;

			//最新一覧が未加入アプリを全て含んでいない可能性を考慮した以下のような形とします
			if(itemData == null || TextUtils.isEmpty(itemData.getPackageName()) ){
				//不正データチェック
			}else{
				//パッケージが存在するか
				if(packageManager.existsPackageWithStub(itemData.getPackageName(), true) == true){
					//署名チェック(非AU向け)
					if(verifySignature(itemData) == true){
						isAdd = true;
					}
				}
			}
			if(isAdd == true){
				UnsubscribeData data = new UnsubscribeData();
				data.setName(itemData.getApplicationName());
				data.setIcon(itemData.getIcon());
				data.setProvider(itemData.getCreator());
				data.setImageUrl(itemData.getIcon_url());
				//加入された場合、リスト表示
				list.add(data);
			}
		}
		return list;
	}

	/**
	 * 署名のチェックを行います
	 */
	private boolean verifySignature(ApplicationInfo itemData){
		boolean isVarify = false;

		String dataPackageName = itemData.getPackageName();
		String dataSignature = itemData.getSignature();
		KPackageManager packageManager = new KPackageManager(ActivityPreference.this);
		if(TextUtils.isEmpty(dataSignature)){
			//非AU向けの場合
			byte[] installSignature = packageManager.getSignature(dataPackageName);
			Map<String,String> map = KFileUtil.loadCachedMyApplicationsMap(ActivityPreference.this, "myapp_map_cache");
			if(map == null){
				return isVarify;
			}else{
				String cacheSignature = null;
				String applicationId = itemData.getApplicationId();
				cacheSignature = map.get(applicationId);
				if(TextUtils.isEmpty(cacheSignature)){
					return isVarify;
				}
				isVarify = packageManager.isEqualSignature(installSignature, cacheSignature);
			}
		}else{
			isVarify = packageManager.existsPackage(dataPackageName, dataSignature);
		}

		return isVarify;
	}

	/**
	 * Queues one GET_IMAGE request for each row that has no icon but has an image URL, then calls
	 * startQueue once so the requests run in turn. Rows that already have an icon or lack a URL
	 * are skipped.
	 */
	private void getApplicationIcons(){
		if(mUnSubscribeAdapter == null){
			return;
		}
		for(int position = 0; position < mUnSubscribeAdapter.getCount(); position++){
			UnsubscribeData data = mUnSubscribeAdapter.getItem(position);
			if(data.getIcon() == null && !TextUtils.isEmpty(data.getImageUrl())){
				//Logicを投げる(キューに依頼をつないで順次行う)
				LogicParameter logicParam = new LogicParameter();
				logicParam.put("url", data.getImageUrl());
				logicParam.put(PARAM_APPLICATION_INFO, data);
				logicParam.isSilentMode = true;
				logicManager.setQueue(LogicType.GET_IMAGE, mIconCallback, logicParam);
			}
		}
		logicManager.startQueue();
	}

	/**
	 * Handles only UPDATE results. When showUpdateDialog is false the update starts at once
	 * without asking. Otherwise the UPDATE dialog opens when either the must or the need flag is
	 * true; for example, must null and need true opens the dialog with KEY_UPDATE_ISMUST set to
	 * null. When neither flag is true, the NOT_UPDATE dialog is shown.
	 */
	@Override
	public void taskEndCallback(LogicType logicType, LogicParameter logicParam) throws AppException {
		if (LogicType.UPDATE == logicType) {

			//ダイアログ未表示設定の場合
			if (SaveData.getInstance().showUpdateDialog == false) {
				String versionupUrl = (String)logicParam.get("KEY_VERSIONUP_URL");
				String versionupVersion = (String)logicParam.get("KEY_VERSIONUP_VERSION");
				String update_dt = (String)logicParam.get("KEY_VERSIONUP_DT");
				updateStart(versionupUrl,versionupVersion,update_dt);
				return;
			}

			Boolean isMust = false;
			Boolean isNeed = false;

			Boolean versionupMust = (Boolean)logicParam.get("KEY_VERSIONUP_MUST");
			Boolean versionupNeed = (Boolean)logicParam.get("KEY_VERSIONUP_NEED");
			if (((versionupMust != null) && (versionupMust.booleanValue() == true)) ||
					((versionupNeed != null) && (versionupNeed.booleanValue() == true))) {
				String versionupVersion = (String)logicParam.get("KEY_VERSIONUP_VERSION");
				String versionupUrl = (String)logicParam.get("KEY_VERSIONUP_URL");
				String update_dt = (String)logicParam.get("KEY_VERSIONUP_DT");
				DialogParameter dp = new DialogParameter();
				dp.put("KEY_UPDATE_ISMUST", versionupMust);
				dp.put("KEY_UPDATE_VERSION", versionupVersion);
				dp.put("KEY_UPDATE_URL", versionupUrl);
				dp.put("KEY_UPDATE_DT", update_dt);
				dialogManager.showDialog(DialogType.UPDATE, dialogCallback, dp);
			} else {
				// 最新のバージョンでした
				dialogManager.showDialog(DialogType.NOT_UPDATE, null, null);
			}

		}
	}

	/**
	 * A cancelled UPDATE check shows nothing to the user.
	 */
	@Override
	public void taskCancelCallback(LogicType logicType, LogicParameter logicParam) {
	}

	/**
	 * DOWNLOAD starts the update only if the download directory is usable, and otherwise shows the
	 * storage dialog. CANCEL closes this screen. NONE stores showUpdateDialog false, so later
	 * checks skip the dialog in taskEndCallback; a failure to save that setting is swallowed.
	 */
	private DialogCallback dialogCallback = new DialogCallback() {

		@Override
		public void dialogEvent(DIALOG_URGE urge, DialogParameter dialogParam) {
			switch(urge){
			case DIALOG_URGE_DOWNLOAD:
				DownloadHelper helper = new DownloadHelper(ActivityPreference.this);
				if(helper.enableDownloadDirectory() == false){
					showUnmoutExternalStrageDialog();
					return;
				}

				String versionupUrl = (String)dialogParam.get("KEY_UPDATE_URL");
				String versionupVersion = (String)dialogParam.get("KEY_UPDATE_VERSION");
				String update_dt = (String)dialogParam.get("KEY_UPDATE_DT");
				updateStart(versionupUrl,versionupVersion,update_dt);
				break;
			case DIALOG_URGE_CANCEL:
				finish();
				break;
			case DIALOG_URGE_NONE:
				SaveData saveData = SaveData.getInstance();
				saveData.showUpdateDialog = false;
				try {
					SaveData.saveDatasToFile(ActivityPreference.this);
				} catch (Throwable e) {
				}
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Closes this screen after starting ActivitySelfVersionUp.
	 */
	private void updateStart(final String versionupUrl,final String versionupVersion ,final String update_dt){
		showSelfVersionUpActivity(versionupUrl,versionupVersion,update_dt);
		finish();
	}

	private void showSelfVersionUpActivity(String _url,String _version,String _update_dt){
		startActivity(ActivitySelfVersionUp.createIntent(this, _url, _version, _update_dt));
	}

	private void showUnmoutExternalStrageDialog()
	{
		// Uses a fresh DialogManagerBase bound to this activity instead of the shared
		// dialogManager field.
		DialogManagerBase dialog = new DialogManagerBase();
		dialog.setActivity(this);
		dialog.showDialog(DialogType.UNAVAILABLE_STORAGE, null, null);
	}

	/**
	 * Follows the same auth and alias steps as requestBuContractStatusForAppLog, but ends in
	 * showAutoUpdateSettingDialog.
	 */
	private View.OnClickListener autoUpdateSettingClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// ログイン状態を確認します
			AuthChecker authChecker = new AuthChecker();
			authChecker.check(ActivityPreference.this, marketAuthManager, dialogManager, new AuthChecker.AuthListener() {
				@Override
				public void onSuccess() {
					ProtectedDataManager dataManagerObj=ProtectedDataManager.getInstance();
					int authType = dataManagerObj.getDeviceAuthType(getApplicationContext());
					if ( authType==0 ) {
						showCurrentAliasId( mGetAliasCallbackForAutoUpdate );
					} else {
						showAutoUpdateSettingDialog();
					}
				}

				@Override
				public void onError(AuthChecker.ErrorType errorType, int percent) {
				}
			});
		}
	};

	/**
	 * Any event from the dialog resets the app-log text to the wait message and rebuilds the
	 * screen.
	 */
	DialogCallback adNotificationCallback = new DialogCallback() {
		@Override
		public void dialogEvent(DIALOG_URGE urge, DialogParameter dialogParam) {
			setWaitMessage();
			init();
		}
	};

	// アプリログ利用設定用の利用者別名取得
	private LogicCallback mGetAliasCallbackForAppLog = new LogicCallback() {
		@Override
		public void taskEndCallback(LogicType logicType, LogicParameter logicParam) throws AppException {
			if ( logicParam!=null ) {
				showAliasAuoneIdItem(logicParam);
			}
			showAppLogDialog();
		}
		@Override
		public void taskCancelCallback(LogicType logicType, LogicParameter logicParam) {
			showAppLogDialog();
		}
	};

	/**
	 * Loads the saved alias into mNewId. If one exists, it is shown and the callback runs at once
	 * with null arguments. Otherwise the alias is fetched and the callback runs when the request
	 * ends. If the ID TextView is missing, neither happens and the callback is never called.
	 */
	private void showCurrentAliasId( LogicCallback logicCallback ) {
		mNewId = ProtectedDataManager.getInstance().loadAliasId(this);

		TextView idText = (TextView)findViewById(R.id.preference_auone_id);
		if ( idText!=null )
		{
			if(mNewId != null)
			{
				// au one IDの表示を更新
				idText.setText(KTextUtil.getDispAliasAuId(mNewId));
				mAliasAuOneId = mNewId;

				Button btn = (Button)findViewById(R.id.preference_change_id_button);
				btn.setEnabled(true);
				btn.setVisibility(View.VISIBLE);
				btn.setText(getIdSettingButtonText());

				try {
					logicCallback.taskEndCallback(null, null);
				} catch (AppException e){
					errorProcess(e);
				}
			}
			else
			{
				getAliasAuOneId(logicCallback);
			}
		}

	}

	// 自動アプリアップデート設定用の利用者別名取得
	private LogicCallback mGetAliasCallbackForAutoUpdate = new LogicCallback() {
		@Override
		public void taskEndCallback(LogicType logicType, LogicParameter logicParam) throws AppException {
			if ( logicParam!=null ) {
				showAliasAuoneIdItem(logicParam);
			}
			showAutoUpdateSettingDialog();
		}
		@Override
		public void taskCancelCallback(LogicType logicType, LogicParameter logicParam) {
			showAutoUpdateSettingDialog();
		}
	};

	// アプリインストール設定リスト表示・非表示
	private void setInstallSettingVisibility()
	{
		View itemLayout = findViewById(R.id.preference_item_install_setting);
		View settingLayout = findViewById(R.id.preference_install_setting);
		findViewById(R.id.preference_install_setting_disp_text);
		if(null == itemLayout || null == settingLayout) return;

		//アプリインストール設定リンク
		itemLayout.setVisibility(View.GONE);
	}

	/**
	 * アプリインストール設定ダイアログを表示します。
	 */
	private void showInstallSettingDialog(){
		dialogManager.showDialog(DialogType.INSTALL_SETTING, new DialogCallback(){
			@Override
			public void dialogEvent(DIALOG_URGE status, DialogParameter dialogParam)
			{
				TextView dispTextView = (TextView)findViewById(R.id.preference_install_setting_disp_text);
				dispTextView.setText(getInstallSettinDispText());
			}
		},null);
	}
	/**
	 * インストール設定保存内容に応じて表示文を返します
	 */
	private String getInstallSettinDispText(){
		String dispText = "";
		int savedInstallLocation = InstallLocationSetting.load(this);
		switch(savedInstallLocation){
		case 1://システムの設定に従う
			dispText = getString(R.string.dlg_install_system_setting);
			break;
		case 2://外部
			dispText = getString(R.string.dlg_install_external);
			break;
		case 3://内部
			dispText = getString(R.string.dlg_install_internal);
			break;
		default:
			//nothing
		}
		return dispText;
	}

	/**
	 * Returns early if the row views are missing. The authorization check runs without reload;
	 * when not authorized the value text becomes INVISIBLE, which keeps its space, and when
	 * authorized it shows the stored setting. The click listeners are attached in both cases, but
	 * only once the callback has run.
	 */
	private void initAutoUpdateSetting()
	{
		View itemLayout = findViewById(R.id.preference_item_auto_update);
		View settingLayout = findViewById(R.id.preference_auto_update);
		final TextView dispTextView = (TextView)findViewById(R.id.preference_auto_update_disp_text);
		if(null == itemLayout || null == settingLayout) return;

		// ログイン状態を確認します
		AuthChecker authChecker = new AuthChecker();
		authChecker.isAuthorizedWithoutReload(this, marketAuthManager, new AuthChecker.AuthCallback() {

			@Override
			public void onCheck(boolean result) {
				if (!result) {
					dispTextView.setVisibility(View.INVISIBLE);
				} else {
					dispTextView.setVisibility(View.VISIBLE);

					Context context = ActivityPreference.this;
					int authInfo = AutoUpdateSetting.load(context);
					dispTextView.setText(AutoUpdateSetting.getDispText(context, authInfo));
				}
				//クリックリスナ登録
				settingLayout.setOnClickListener(autoUpdateSettingClickListener);
				dispTextView.setOnClickListener(autoUpdateSettingClickListener);
			}

		});
	}

	/**
	 * Only YES applies a change: the Integer under "auto_update_location" is shown first and then
	 * saved. Every other status leaves the stored setting untouched.
	 */
	public void showAutoUpdateSettingDialog(){
		dialogManager.showDialog(DialogType.AUTO_UPDATE_SETTING, new DialogCallback(){
			@Override
			public void dialogEvent(DIALOG_URGE status, DialogParameter dialogParam)
			{
				if(status == DIALOG_URGE.DIALOG_URGE_YES){
					int selectedLocation = (Integer)dialogParam.get("auto_update_location");
					Context context = ActivityPreference.this;
					TextView dispTextView = (TextView)findViewById(R.id.preference_auto_update_disp_text);
					dispTextView.setVisibility(View.VISIBLE);
					dispTextView.setText(AutoUpdateSetting.getDispText(context, selectedLocation));

					AutoUpdateSetting.save(context, selectedLocation);
				}
			}
		},null);
	}

	/**
	 * Keeps the ID captured when the auth error happened, so the entry dialog reopens with that
	 * value.
	 */
	private class DialogCallbackInputError implements DialogCallback {
		private String mId;
		public DialogCallbackInputError(String id) {
			mId = id;
		}
		@Override
		public void dialogEvent(DIALOG_URGE dialogUrege, DialogParameter dialogParam) {
			showSetAuoneIdDialog(mId, true, false);
		}
	}

	/**
	 * Returns ON or OFF only when mBuFlag is "1" and argAppLogUse is non-empty: "1" gives ON and
	 * any other non-empty value gives OFF. In every other case it returns the fixed placeholder;
	 * for example, mBuFlag "0" with argAppLogUse "1" gives the placeholder.
	 */
	private String getAppLogUseDispText(String argAppLogUse) {

		String mRet = "\u3000";
		if(!TextUtils.isEmpty(mBuFlag)){
			if ("1".equals(mBuFlag) && !TextUtils.isEmpty(argAppLogUse)) {
				//ログ利用可能会員の場合
				if ("1".equals(argAppLogUse)) {
					mRet = getString(R.string.preference_notification_on);
				} else {
					mRet = getString(R.string.preference_notification_off);
				}
			}
		}
		return mRet;
	}

	/**
	 * The result arrives asynchronously. When not logged in the placeholder is shown. When logged
	 * in the app-log and BU flags are read from DataManager, and mBuFlag is cached for
	 * getAppLogUseDispText. The timing checkpoints receive null once init has ended the logger.
	 */
	private void setAppLogUseDispText() {

		new AuthChecker().isAuthorizedWithoutReload(this, marketAuthManager, new AuthChecker.AuthCallback() {

			@Override
			public void onCheck(boolean result) {
				// ログ測定
				KLog.putSimpleSubstanceTimingLogger(mTimingLogger, "認証処理");

				// ログイン状態を確認します
				if (!result) {
					//未ログインの場合
					TextView appLogUseText = (TextView)findViewById(R.id.preference_app_log_use_disp_text);
					appLogUseText.setText(getAppLogUseDispText(null));
				} else {
					if (logicManager != null) {
						String mAppLogFlag = DataManager.getInstance().getAppLogFlag();
						//BUFLAG
						mBuFlag = DataManager.getInstance().getBuFlag();
						TextView appLogUseText = (TextView)findViewById(R.id.preference_app_log_use_disp_text);
						appLogUseText.setText(getAppLogUseDispText(mAppLogFlag));
					} else {
						KLog.d(TAG, "logicManager is null");
					}
				}
			}
		});
		// ログ測定
		KLog.putSimpleSubstanceTimingLogger(mTimingLogger, "認証処理呼び出し");
	}

	/**
	 * The wait text stays until a later setAppLogUseDispText call, reached through init, replaces
	 * it.
	 */
	private void setWaitMessage() {
		TextView appLogUseText = (TextView)findViewById(R.id.preference_app_log_use_disp_text);
		appLogUseText.setText(R.string.preference_setting_id_wait);
	}

	/**
	 * The progress dialog opened here is closed on the error paths of buContractStatusCB or by
	 * appLogNotificationCB.
	 */
	private void showAppLogDialog() {

		showProgress();
		//通信
		BuContractStatusManager mBuManager = new BuContractStatusManager(logicManager);
		mBuManager.setCallBackListener(buContractStatusCB);
		mBuManager.requestContractStatus();
	}

	/**
	 * 利用者別名の設定を行います
	 */
	private void showAliasAuoneIdItem(LogicParameter logicParam){

		TextView idText = (TextView)findViewById(R.id.preference_auone_id);
		Button btn = (Button)findViewById(R.id.preference_change_id_button);
		mAliasAuOneId = (String)logicParam.get("alias");
		if (mAliasAuOneId == null) {
			idText.setText(R.string.preference_setting_id_error);
			btn.setVisibility(View.INVISIBLE);
		} else {
			//AU_ONE_ID取得後表示
			idText.setText(DataManager.getInstance().getAuOneId());
			// 表示用にidを編集
			idText.setText(KTextUtil.getDispAliasAuId(mAliasAuOneId));
			btn.setEnabled(true);
			btn.setText(getIdSettingButtonText());

		}

		try {
			ProtectedDataManager.getInstance().saveAliasId(getApplicationContext(), mAliasAuOneId);
		} catch (CriticalException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Both events only set the flag, and only while the activity is not finishing; onResumeSafety
	 * then acts on it.
	 */
	private AuOneTokenAccessWrapper.AstStateLisntener mAstStateListener = new AuOneTokenAccessWrapper.AstStateLisntener() {

		@Override
		public void onLogin() {
			if(!isFinishing()) isLoginStateChange = true;
		}

		@Override
		public void onLogout() {
			if(!isFinishing()) isLoginStateChange = true;
		}

	};

	@Override
	protected void onRestartSafety() throws AppException {
	}

	@Override
	protected void onStopSafety() {
	}

	/**
	 * Takes the login snapshot that onResumeSafety compares against when the screen returns.
	 */
	@Override
	protected void onPauseSafety() throws AppException {
		super.onPauseSafety();
		if(AuOneTokenAccessWrapper.isAstCoreEnabled(getApplicationContext())){
			AstManager astManagerObj = AstManager.getInstance();
			astManagerObj.init(this, DataAccessor.getCpKey(this));
			loginStateOnPause = astManagerObj.isLogin();
		}
	}

	/**
	 * 手動によるAST状態の検知のための<br>
	 * 呼び出しメソッドです。
	 */

	public void postAstStateChange(boolean isLogin){
		if(mAstStateListener == null){
			return;
		}
		if(isLogin){
			mAstStateListener.onLogin();
		}else{
			mAstStateListener.onLogout();
		}

	}

	/**
	 * Does nothing without marketAuthManager. For a login, it shows the wait state, checks
	 * authorization, and then clears the cached alias and runs init whatever the check returns, so
	 * showAuOneId fetches a fresh alias. For a logout, it clears the ID and saves an empty market
	 * auth (null, 0L), so init shows the "none" text.
	 */
	private void changedAuId(boolean succeed) {
		if ( marketAuthManager==null ) {
			return;
		}

		// au one ID変更
		if (succeed) {
			controllAuIdAreaForGetAlias();
			new AuthChecker().isAuthorized(getApplicationContext(), marketAuthManager, new AuthChecker.AuthCallback() {
				@Override
				public void onCheck(boolean result) {
					mAliasAuOneId = null;
					init();
				}
			});
		} else {
			DataManager.getInstance().setAuOneId(null);
			marketAuthManager.saveMarketAuth(null, 0L);
			init();
		}
	}

	/**
	 * Undoes the setAstStateListener registration made in onCreateSafety.
	 */
	private void removeAstStateListener(){
		AuOneTokenAccessWrapper.removeAstStateListener(this);
	}

}
