/*
 * Runs the subscription registration flow for the current activity. It starts with a web dialog,
 * then authenticates, sends a server contract request, handles any extra agreement or payment
 * step, and ends with a completion dialog. Each round goes through sendBuRegistrationRequest,
 * which authenticates and then either resumes a prepared payment WebView or starts the CONTRACT_BU
 * logic task, whose results arrive in taskEndCallback. Server answers can lead to an agreement
 * dialog or a payment page, and both feed back into another request. The shared params object
 * therefore builds up mode, transaction id and entry id across rounds. Outcomes are reported as
 * status values 1, 2 or 3 through buRegistrationCallBack, which must be set with
 * setCallBackListener to be heard.
 */
package com.lanretix.market.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.lanretix.market.R;
import com.lanretix.market.activity.ActivityAuthorizeError;
import com.lanretix.market.activity.ActivityBase;
import com.lanretix.market.activity.ActivityMain;
import com.lanretix.market.activity.ActivityTopAndRecommends;
import com.lanretix.market.data.DataManager;
import com.lanretix.market.device.MarketAuthManager;
import com.lanretix.market.dialog.DialogALMLManager;
import com.lanretix.market.dialog.DialogAtatchApp;
import com.lanretix.market.dialog.DialogBuAgreement;
import com.lanretix.market.dialog.DialogCallback;
import com.lanretix.market.dialog.DialogCompletedMessage;
import com.lanretix.market.dialog.DialogManager;
import com.lanretix.market.dialog.DialogManagerBase;
import com.lanretix.market.dialog.DialogParameter;
import com.lanretix.market.dialog.DialogType;
import com.lanretix.market.dialog.DialogWebBase;
import com.lanretix.market.dialog.DialogYesOnlyMessage;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.TelegramException;
import com.lanretix.market.log.LogUtils;
import com.lanretix.market.logic.LogicCallback;
import com.lanretix.market.logic.LogicManager;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.logic.LogicType;
import com.lanretix.market.logic.telegram.TelegramContractBu;
import com.lanretix.market.util.AuthChecker;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.KStringUtil;
import com.lanretix.market.util.KWebUtil;
import com.lanretix.market.xml.XResult;

import java.util.HashMap;

/**
 * BURegistrationManager.java
 * BU登録 (ユーザ契約書登録)<br>
 * BU登録処理を保有する<br>
 */
public class BuRegistrationManager implements LogicCallback{

	// ログへ出力するタグ
	private static final String TAG = "BuRegistrationManager";

	/**
	 * ダイアログマネージャ
	 */
	private DialogManagerBase dialogManager = null;
	
	/**
	 * コンテキスト
	 */
	private Activity activity = null;
	/**
	 * ロジックマネージャ
	 */
	private LogicManager logicManager = null;
	
	/**
	 * BU登録結果のコールバックの保持
	 */
	private BuRegistrationCallBack buRegistrationCallBack = null;
	
	/**
	 * 決済連携の際のインメモリパラメータ
	 */
	private TelegramContractBu.LogicParameterContractBu params = new TelegramContractBu.LogicParameterContractBu();
	
	/**
	 * マーケット認証管理
	 */
	private MarketAuthManager marketAuthManager = new MarketAuthManager();
	
	/**
	 * 重要事項画面表示フラグ
	 */
	private boolean mShowImportantInfo = true;
	
	/**
	 * マルチ決済管理クラス
	 */
	private MultiPayManager mMultiPayManager = null;
	
	/**
	 * Removes the alias id once the server reports the registration as done; it is built in the
	 * constructor from the same logic manager.
	 */
	private AliasAuoneIDManager mIdMgr = null;
	
	/**
	 * 
	 * Constructor<br>
	 * 
	 * @param <b>activity</b>
	 * アクティビティオブジェクト
	 * @param <b>dialogManager</b>
	 * ダイアログマネージャクラス
	 * @param <b>logicManager</b>
	 * ロジックマネージャ<br>
	 * <br>
	 */
	public BuRegistrationManager(Activity activity, DialogManagerBase dialogManager, LogicManager logicManager){
				
		// The three collaborators are stored as given, without checks. Several dialog methods test
		// dialogManager for null and skip their work, and the request path stops early when
		// logicManager is null.
		this.dialogManager = dialogManager;
		this.activity = activity;
		this.logicManager = logicManager;
		
		mIdMgr = new AliasAuoneIDManager(logicManager);
	}
	
	/**
	 * 重要事項画面の表示フラグ<br>
	 * @param showImportantInfo
	 */
	public void setShowImportantInfo(boolean showImportantInfo) {
		// Read only when the app-log notification step ends without the failure status. When
		// false, the important-information dialog is skipped and status 1 is reported directly.
		mShowImportantInfo = showImportantInfo;
	}
	
	/**
	 * 
	 * BU登録ダイアログを表示する<br>
	 * 
	 * <br>
	 */
	public void showRegistrationDialog(){
		// Checks run in order. A missing dialog manager ends silently. A device model equal to the
		// bu_not_available_model string shows BU_NA_MODEL and stops. Then the OS version decides
		// whether the registration dialog opens at once or only after the version notice.
		if (this.dialogManager == null) {
			KLog.d(TAG, "dialogManagerがnullのため表示処理をスキップします。");
			return;
		}
		if (Build.MODEL.equals(this.activity.getApplicationContext().getString(R.string.bu_not_available_model))) {
			this.dialogManager.showDialog(DialogType.BU_NA_MODEL, null, null);
			return;
		}
		if (this.isAvailableVersion(Build.VERSION.RELEASE)) {
			this.showRegistrationDialogCorrespondence();
		} else {
			// Acknowledging the version notice with OK still continues to the registration dialog;
			// any other event from it ends the flow with status 3.
			this.dialogManager.showDialog(DialogType.BU_NA_VERSION, new DialogCallback() {
				@Override
				public void dialogEvent(DIALOG_URGE _urge, DialogParameter _dlgParam) {
					if(_urge == DIALOG_URGE.DIALOG_URGE_NOTICE_OK){
						showRegistrationDialogCorrespondence();
					} else {
						if (buRegistrationCallBack != null) {
							buRegistrationCallBack.buRegistratioStatusCallback(3, null);
						}
					}
				}
			}, null);
		}
	}

	private void showRegistrationDialogCorrespondence() {
		// The web dialog loads the premium URL held by DataManager, and its OK, cancel and finish
		// events are routed to buRegistrationcallback.
		DialogWebBase.DialogParameterForWeb dialogParameter = new DialogWebBase.DialogParameterForWeb(DataManager.getInstance().getPremiumUrl());
		this.dialogManager.showDialog(DialogType.DIALOG_BU_REGISTRATION, this.buRegistrationcallback, dialogParameter);
	}

	/**
	 * 暫定対応エラーを表示する
	 * 
	 * @param _callBack
	 */
	public void showInterimRegistraionError(DialogCallback _callBack){
		// Builds a TelegramException with the subscribe-error result code and an empty message, so
		// the generic ERROR dialog shows it like a server failure. The manager comes from
		// getDialogManagerInstance, not the stored dialogManager.
		TelegramException exception = new TelegramException();
		exception.messageStr = "";
		exception.serverResultCode = XResult.RESULT_CODE_SUBSCRIBE_ERROR;
		
		DialogParameter params = new DialogParameter();
		params.put("KEY_EXCEPTION", exception);
		
		this.getDialogManagerInstance().showDialog(DialogType.ERROR,_callBack,params);
	}
	
	
	/**
	 * BU登録ダイアログのコールバック
	 */
	private final DialogCallback buRegistrationcallback = new DialogCallback() {
		
		@Override
		public void dialogEvent(DIALOG_URGE _urge, DialogParameter _dlgParam) {

			// OK starts a fresh request. Every field of params is blanked first, because params is
			// shared and may still hold mode, transaction id or agreement values from an earlier
			// round.
			if(_urge == DIALOG_URGE.DIALOG_URGE_NOTICE_OK){
				// パラメータをクリアしてサーバーにBU登録依頼を送信する
				params.setMode("");
				params.setTransactionId("");
				params.setBuEntryId("");
				params.setAgreement("");
				params.setSecurityPass("");				
				sendBuRegistrationRequest();
			}else if(_urge == DIALOG_URGE.DIALOG_URGE_CANCEL){
				if (buRegistrationCallBack!=null) {
					buRegistrationCallBack.buRegistratioStatusCallback(3, null);
				}
			} else if (_urge == DIALOG_URGE.DIALOG_URGE_FINISH) {
				// FINISH opens the terms dialog, whose own FINISH reopens this registration
				// dialog, so the user can move between the two any number of times.
				showTermsConditionDialog();
			}
		};
	};

	/**
	 * 
	 * 契約書のDialogを表示する<br>
	 *  
	 * <br>
	 */
	public void showTermsConditionDialog(){
		if (this.dialogManager == null) {
			KLog.d(TAG, "dialogManagerがnullのため表示処理をスキップします。");
			return;
		}

		// The terms dialog loads a fixed page address rather than a value from DataManager; its
		// events go to buTarmsAndConditioncallback.
		DialogWebBase.DialogParameterForWeb params = new DialogWebBase.DialogParameterForWeb("http://terms.example/termsConditions.html");
		this.dialogManager.showDialog(DialogType.DIALOG_BU_TERM_CONDITION,
                this.buTarmsAndConditioncallback, 
                params);
	}

	/**
	 * 
	 * 契約書のDialogのコールバック<br>
	 * 
	 */
	private final DialogCallback buTarmsAndConditioncallback = new DialogCallback() {
		@Override
		public void dialogEvent(DIALOG_URGE _urge, DialogParameter _dlgParam) {

			// Only FINISH is handled; any other event from the terms dialog leaves the flow in
			// place without reporting a status.
			if(_urge == DIALOG_URGE.DIALOG_URGE_FINISH){	
				showReopenRegistrationDialog();
			}
		};
	};
	
	/**
	 * Answers any id error by returning to the registration dialog; the result code is not
	 * examined.
	 */
	private PasswordAuthViewManager.IdErrorListener mIdErrorListener = new PasswordAuthViewManager.IdErrorListener() {
		@Override
		public void onIdError(int resultCode) {
			showReopenRegistrationDialog();
		}
	};
	
	
	/**
	 * 
	 * BU登録画面を再表示する<br>
	 * <br>
	 */
	private void showReopenRegistrationDialog(){
		// Going through showRegistrationDialog repeats the model and version checks every time the
		// dialog is reopened.
		this.showRegistrationDialog();
	}
	
	
	/**
	 * 
	 * 認証チェック＋BU登録<br>
	 * クライアント認証のチェックを行い、認証成功＋BU登録仮押下の場合サーバーにBU登録依頼を送信する<br>
	 * <br>
	 */
	private void sendBuRegistrationRequest() {

		// A new AuthChecker is built for each request. The request only goes out from onSuccess,
		// and a failed check ends the flow with status 3.
		AuthChecker checker = new AuthChecker();

		checker.check(activity, marketAuthManager, dialogManager, new AuthChecker.AuthListener() {

			@Override
			public void onSuccess() {

				// ロジックマネージャがnullの場合ここで終了
				if(logicManager == null){
					KLog.d(TAG, "logicManagerがnullのため処理をスキップします。");
					return;
				}
				
				// A payment WebView and its parameters are looked up, keyed by the id from
				// DataManager.getAuOneId and the premium contract item.
				MultiPayWebViewManager.PURCHASED_ITEM equipItem = MultiPayWebViewManager.PURCHASED_ITEM.CONTRACT_BU_PREMIUM;
				HashMap<String, String> key = new HashMap<String, String>();
				key.put("KEY_AU_ID", DataManager.getInstance().getAuOneId());
				
				WebView wv = MultiPayWebViewManager.getInstance().detachWebView(key, equipItem);
				TelegramContractBu.LogicParameterContractBu param
					= (TelegramContractBu.LogicParameterContractBu) MultiPayWebViewManager.getInstance().getParamMap(key, equipItem);
				
				// A fresh MultiPayManager is created on every successful check, replacing any
				// earlier one, and mMultiPayResultListener receives its outcomes. Case 3 of
				// handleServerResponseOnRegistration later uses this instance.
				mMultiPayManager = new MultiPayManager(activity);
				mMultiPayManager.setResultListener(mMultiPayResultListener);

				// Payment resumes directly only when both the WebView and its parameters were
				// found, and then the found parameters replace params. Otherwise the CONTRACT_BU
				// task is started through interruptStart with the current params and this object
				// as callback, and the queue is run.
				if (wv != null && param != null) {
					params = param;
					mMultiPayManager.start(wv, equipItem, params);
				} else {
					logicManager.interruptStart(LogicType.CONTRACT_BU, BuRegistrationManager.this, params);
					logicManager.startQueue();
				}
			}

			@Override
			public void onError(AuthChecker.ErrorType type, int code) {
				if (buRegistrationCallBack != null) {
					buRegistrationCallBack.buRegistratioStatusCallback(3, null);
				}
			}
			
		});


	}


	@Override
	public void taskEndCallback(LogicType logic, LogicParameter param)
			throws AppException {
		
		// Only CONTRACT_BU results are handled. A code other than the string "0" is reported as
		// status 2 with the server parameters; "0" sends the response on for inspection.
		if(logic == LogicType.CONTRACT_BU){
			
			if(!param.get("code").toString().equals("0")){
				if (buRegistrationCallBack!=null) {
					buRegistrationCallBack.buRegistratioStatusCallback
						(2, param);
				}
			} else {
				handleServerResponseOnRegistration(param);
			}
		}
	}


	@Override
	public void taskCancelCallback(LogicType logic, LogicParameter param) {
		
		// A smart-pass upgrade result code gets its own dialog, and that dialog's callback reports
		// status 2 instead. Any other cancellation, including a null param, reports status 2 at
		// once.
		if(param != null && param.getResultCode() == XResult.RESULT_CODE_SMART_PASS_UPGRADE_ERROR) {
			showSmartPassUpGradeError();
			return;
		}
		
		if (buRegistrationCallBack!=null) {
			buRegistrationCallBack.buRegistratioStatusCallback
				(2, param);
		}
	}
	
	private void handleServerResponseOnRegistration(LogicParameter param) {
		// bu_flg, mode and transaction_id are all read before branching, but mode is parsed as an
		// integer only when bu_flg is not "1".
		Object bu_flg = param.get("bu_flg");
		Object mode = param.get("mode");
		Object transaction_id = param.get("transaction_id");
		
		// bu_flg "1" means registration is complete. The alias id is removed, the completion
		// dialog is shown, and the log cycle is reset for the current id. Status 1 is reported
		// only later, after the app-log notification step.
		if ("1".equals(bu_flg.toString())) {
			// ＢＵ登録されている場合
			
			// ＢＵ登録完了時 aliasaoneIDを解除する
			mIdMgr.removeAliasAuoneId();
			
			// 完了メッセージ
			DialogCompletedMessage.DialogUnsubscriptionCompletedMessageParameter unsubscriptionParam = new DialogCompletedMessage.DialogUnsubscriptionCompletedMessageParameter();
			unsubscriptionParam.setTitle(this.activity.getString(R.string.dialog_registration_complete_title));
			unsubscriptionParam.setMessage(this.activity.getString(R.string.dialog_registration_complete_message));
			unsubscriptionParam.setYesButton(this.activity.getString(R.string.dialog_registration_complete_button));
			
			this.getDialogManagerInstance().showDialog
					(DialogType.COMPLETE_MESSAGE, this.registrationCompleteCallback, unsubscriptionParam);
			
			// LogUtilsでcycleIdの着番を行う
			LogUtils.resetLogCycle(activity, DataManager.getInstance().getAuOneId());
		} 
		else {
			// ＢＵ登録されていない場合
			int modeInt = Integer.parseInt(mode.toString());
			
			// Only modes 2 and 3 are acted on; any other mode returns without a dialog or a status
			// report.
			switch (modeInt) {
				
				case 2 :
					
					// Mode 2 carries the agreement text and entry id into the agreement dialog.
					// When the user accepts, dialogAgreementCallback reads mode, id and entry id
					// back from the dialog's parameters.
					String title = (String) param.get("title");
					String explanation = (String) param.get("explanation");
					String msg = (String) param.get("body");
					String buEntryId = (String) param.get("bu_entry_id");
					
					DialogBuAgreement.DialogParameterForBuAgreement dialogParam = new DialogBuAgreement.DialogParameterForBuAgreement();
					dialogParam.setTitle(title);
					dialogParam.setExplanation(explanation);
					dialogParam.setMessage(msg);
					dialogParam.setMode(mode.toString());
					dialogParam.setTransactionId(transaction_id.toString());
					dialogParam.setBuEntryId(buEntryId);

					// ダイアログマネージャがnullの場合ここで終了
					if(this.dialogManager == null){
						KLog.d(TAG, "dialogManagerがnullのため表示処理をスキップします。");
						return;
					}

					this.dialogManager.showDialog(DialogType.AGREEMENT_FOR_BU,
														this.dialogAgreementCallback,
														dialogParam);
					break;
					
				case 3 :
					// Mode 3 sends the user to the server's redirect_url in a new payment WebView.
					// The mode goes back to a string (for example "3" parses to 3 and returns as
					// "3") and is stored with the transaction and entry ids, so the request after
					// payment carries them.
					String url = (String) param.get("redirect_url");
					
					MultiPayWebViewManager.PURCHASED_ITEM equipItem = MultiPayWebViewManager.PURCHASED_ITEM.CONTRACT_BU_PREMIUM;
					modeInt = Integer.parseInt(mode.toString());
					
					String modeStr = String.valueOf(modeInt);
					String transactionId = param.get("transaction_id").toString();
					String buEntryIdStr = param.get("bu_entry_id").toString();

					params.setMode(modeStr);
					params.setTransactionId(transactionId);
					params.setBuEntryId(buEntryIdStr);
					
					// Uses the MultiPayManager created in sendBuRegistrationRequest, which already
					// has mMultiPayResultListener attached.
					WebView wv = MultiPayManager.makeMultiPayWebView(activity);
					mMultiPayManager.start(url, wv, equipItem, params);
					
					break;
			}

		}
	}

	
	/**
	 * 
	 * 「BUが既に登録されている」ダイアログを表示する<br>
	 * <br>
	 */
	public void showAlreadyBuRegisteredDialog(DialogCallback _callBack) {
		
		// The premium flag from DataManager chooses between the premium and light title and
		// message. In both cases the single button returns, and events go to the caller's
		// callback.
		boolean isPremiumFlag = DataManager.getInstance().getPremiumFlag();

		// ダイアログマネージャがnullの場合ここで終了
		if(this.dialogManager == null){
			KLog.d(TAG, "dialogManagerがnullのため表示処理をスキップします。");
			return;
		}

		DialogYesOnlyMessage.DialogParameterForYesOnlyMessage params = new DialogYesOnlyMessage.DialogParameterForYesOnlyMessage();
		if (isPremiumFlag) {
			params.setTitle("Pontaパス" + this.activity.getString(R.string.dialog_registration_title));
			params.setMessage(this.activity.getString(R.string.dialog_registration_already_premium));
		}
		else {
			params.setTitle("Pontaパス ライト" + this.activity.getString(R.string.dialog_registration_title));
			params.setMessage(this.activity.getString(R.string.dialog_registration_already));
		}
		params.setYesButton(this.activity.getString(R.string.dig_btn_return));
		this.dialogManager.showDialog(DialogType.YES_ONLY_MESSAGE, _callBack, params);
	}

	
	/**
	 * 
	 * プレミアム解約契約済のダイアログを表示する<br>
	 * 
	 * @param _callBack
	 * @param _isPremium
	 * <br>
	 */
	public void showAlreadyBuUnsubscribeDialog(DialogCallback _callBack, boolean _isPremium) {
		// ダイアログマネージャがnullの場合ここで終了
		if(this.dialogManager == null){
			KLog.d(TAG, "dialogManagerがnullのため表示処理をスキップします。");
			return;
		}
		
		DialogYesOnlyMessage.DialogParameterForYesOnlyMessage params = new DialogYesOnlyMessage.DialogParameterForYesOnlyMessage();
		// Here _isPremium comes from the caller, whereas showAlreadyBuRegisteredDialog reads the
		// flag from DataManager.
		if(_isPremium){
			params.setTitle("Pontaパス" + this.activity.getString(R.string.dialog_unsubscription_title));
			params.setMessage(this.activity.getString(R.string.dialog_unsubscription_already_premium));
		}else{
			params.setTitle("Pontaパス ライト" + this.activity.getString(R.string.dialog_unsubscription_title));
			params.setMessage(this.activity.getString(R.string.dialog_unsubscription_already));
		}
		params.setYesButton(this.activity.getString(R.string.dig_btn_return));
		
		this.dialogManager.showDialog(DialogType.YES_ONLY_MESSAGE,
												_callBack,
												params);
	}
	
	
	/**
	 * 
	 * 会員ステータスエラーのダイアログ<br>
	 * 
	 * @param _callBack
	 * @param _isPremium
	 * <br>
	 */
	public void showMemberStatusError(DialogCallback _callBack, boolean _isPremium){
		// ダイアログマネージャがnullの場合ここで終了
		if(this.dialogManager == null){
			KLog.d(TAG, "dialogManagerがnullのため表示処理をスキップします。");
			return;
		}
		
		DialogYesOnlyMessage.DialogParameterForYesOnlyMessage params = new DialogYesOnlyMessage.DialogParameterForYesOnlyMessage();
		// Uses the same unsubscription title as showAlreadyBuUnsubscribeDialog and differs only in
		// the member-status error messages.
		if(_isPremium){
			params.setTitle("Pontaパス" + this.activity.getString(R.string.dialog_unsubscription_title));
			params.setMessage(this.activity.getString(R.string.dialog_unsubscription_member_status_error_premium));
		}else{
			params.setTitle("Pontaパス ライト" + this.activity.getString(R.string.dialog_unsubscription_title));
			params.setMessage(this.activity.getString(R.string.dialog_unsubscription_member_status_error));
		}
		params.setYesButton(this.activity.getString(R.string.dig_btn_return));
		this.dialogManager.showDialog(DialogType.YES_ONLY_MESSAGE, _callBack, params);
	}
	
	/**
	 * BU切替え時のエラーダイアログを表示する
	 */
	public void showSmartPassUpGradeError(){
		// ダイアログマネージャがnullの場合ここで終了
		if(this.dialogManager == null){
			KLog.d(TAG, "dialogManagerがnullのため表示処理をスキップします。");
			return;
		}
		
		// The dialog has a message and a return button but no title. Its events go to
		// mSmartPassUpgradeErrorCallback.
		DialogYesOnlyMessage.DialogParameterForYesOnlyMessage params = new DialogYesOnlyMessage.DialogParameterForYesOnlyMessage();
		params.setMessage(activity.getString(R.string.dlg_smart_pass_upgrade_error_message));
		params.setYesButton(activity.getString(R.string.dig_btn_return));
		this.dialogManager.showDialog(DialogType.YES_ONLY_MESSAGE, mSmartPassUpgradeErrorCallback, params);
	}

	
	private DialogCallback dialogAgreementCallback = new DialogCallback() {
		@Override
		public void dialogEvent(DIALOG_URGE _urge, DialogParameter _dlgParam) {
			// MASH_UP is the accept event. The dialog's mode, tranzaction_id and bu_entry_id are
			// copied into params, agreement is set to "1" and the security pass is cleared before
			// resending. Any other event returns to the registration dialog.
			if (_urge == DIALOG_URGE.DIALOG_URGE_MASH_UP) {

				Object mode = _dlgParam.get("mode");
				Object transaction_id = _dlgParam.get("tranzaction_id");
				Object buEntryId = _dlgParam.get("bu_entry_id");
				
				params.setMode((String) mode);
				params.setTransactionId((String) transaction_id);
				params.setBuEntryId((String) buEntryId);
				
				params.setAgreement("1");
				params.setSecurityPass("");
				
				sendBuRegistrationRequest();
			} else {
				showReopenRegistrationDialog();
			}
		}
	};
	
	
	private DialogCallback registrationCompleteCallback = new DialogCallback() {

		@Override
		public void dialogEvent(DIALOG_URGE _urge, DialogParameter _param) {

			// アプリログ通知
			AppLogNotificationManager logManager = new AppLogNotificationManager(activity, dialogManager, logicManager, marketAuthManager);
			logManager.setCallBackListener(mApplogCallback);
			logManager.requestAppLogUsage();

		}
	};
	
	private AppLogNotificationCallBack mApplogCallback = new AppLogNotificationCallBack() {
		@Override
		public void appLogNotificationCallback(int status, LogicParameter param) {
			// アプリログ通知成功
			if (status == AppLogNotificationManager.APP_LOG_NOTIFICATION_FAIL) {
				// This branch handles APP_LOG_NOTIFICATION_FAIL. A null param means no
				// notification request was sent, so the activity simply finishes.
				if (param == null) {
					// アプリログ通知のAPIを叩かない場合
					activity.finish();
					return;
				}
				
				// Only the two auth error codes below get a dialog. Any other result code reaches
				// the return with nothing shown, leaving the activity open and no status reported.
				switch (param.getResultCode()) {
				
				case XResult.RESULT_CODE_COCOA_AUTH_ERROR:
					
					// アプリ連携 → 追加
					DialogManagerBase dlg = getDialogManagerInstance();
					// The attach-app dialog is shown with the flag true. Accepting leads to the
					// authentication screen. Success, error or declining each finish the activity.
					DialogAtatchApp.DialogParameterForAttatchApp app = new DialogAtatchApp.DialogParameterForAttatchApp(true);

					// A final copy is needed because the anonymous callback below captures the
					// manager.
					final DialogManagerBase tmpDlg = dlg;
					// アプリの連携を行う
					dlg.showDialog(DialogType.OPEN_ATTATCH_APP, new DialogCallback() {
						@Override
						public void dialogEvent(DIALOG_URGE urge,
								DialogParameter param) {
							if (urge == DIALOG_URGE.DIALOG_URGE_MASH_UP) {
								AuthChecker checker = new AuthChecker();
								checker.showAuthenticationScreen(activity, marketAuthManager,
										tmpDlg, new AuthChecker.AuthListener() {

									@Override
									public void onSuccess() {
										activity.finish();
									}

									@Override
									public void onError(AuthChecker.ErrorType type, int code) {
										activity.finish();
									}

								});
							} else {
								activity.finish();
							}
						}
					}, app);
					
					break;
					
				case XResult.RESULT_CODE_CAPTCHA_AUTH_ERROR:
					// キャプチャ認証用ＷＥＢを出す
					DialogManagerBase dlgBase = getDialogManagerInstance();
					// On FINISH, the captcha URL from DataManager opens in a new task without
					// history; the activity finishes on every event from this dialog.
					dlgBase.showDialog(DialogType.AUTH_ERROR, new DialogCallback() {

						@Override
						public void dialogEvent(DIALOG_URGE urge, DialogParameter param) {
							if (urge == DIALOG_URGE.DIALOG_URGE_FINISH) {
								Uri uri = Uri.parse(DataManager.getInstance().getCaptchaAuthUrl());
								Intent intent = new Intent(Intent.ACTION_VIEW, uri);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
										| Intent.FLAG_ACTIVITY_NO_HISTORY);
								activity.startActivity(intent);
							}
							activity.finish();
						}

					}, null);
					break;
				}
				return;	// 処理終了
			}
			
			// Reached on any status other than the failure one. Status 1 is reported in both
			// branches with an empty LogicParameter; the flag only decides whether the
			// important-information dialog appears first.
			if (mShowImportantInfo) {
				DialogCallback callback = null;
				
				ActivityMain tmpAct = null;
				
				// Each known activity type supplies its own callback field for the
				// important-information dialog; other activity types pass null.
				if (activity instanceof ActivityMain) {
					ActivityMain activityMain = (ActivityMain) activity;
					callback = activityMain.mCooperateRegisterBuDialogCallback;
					tmpAct = activityMain;
				} else if(activity instanceof ActivityTopAndRecommends){
					ActivityTopAndRecommends activityRecom = (ActivityTopAndRecommends)activity;
					callback = activityRecom.mCooperateRegisterBuDialogCallback;
				} else if(activity instanceof ActivityAuthorizeError) {
					ActivityAuthorizeError activityAuth = (ActivityAuthorizeError)activity;
					callback = activityAuth.mRegisterBuDialogCallback;
				}

				// ActivityAuthorizeError is checked first, then ActivityBase with the extra true
				// argument. The tmpAct branch is reached only by an ActivityMain that is not an
				// ActivityBase. Status is reported right after showing the dialog, without waiting
				// for it to close.
				if (activity instanceof ActivityAuthorizeError) {
					((ActivityAuthorizeError)activity).showImportantInfoDialog(callback);
				} else if (activity instanceof ActivityBase) {
					((ActivityBase)activity).showImportantInfoDialog(true, callback);

				} else if (tmpAct != null) {
					tmpAct.showImportantInfoDialog(callback);
				}
				
				if (buRegistrationCallBack!=null) {
					buRegistrationCallBack.buRegistratioStatusCallback(1, new LogicParameter());
				}
			} else {
				if (buRegistrationCallBack!=null) {
					buRegistrationCallBack.buRegistratioStatusCallback(1, new LogicParameter());
				}
			}
		}
	};
	
	
	/**
	 *   登録時コールバック設定処理
	 */
	public void setCallBackListener(BuRegistrationCallBack _callBack) {
		// Replaces any earlier listener; with none set, every status report in this class is
		// dropped.
		this.buRegistrationCallBack = _callBack;
	}

	private DialogCallback mSmartPassUpgradeErrorCallback = new DialogCallback() {
		
		@Override
		public void dialogEvent(DIALOG_URGE urge,
				DialogParameter param) {
			
			// Cancel reports status 2 and stops. Otherwise the upgrade page is opened in a
			// browser, and status 2 is reported if that call returns true. When it returns false,
			// nothing is reported here, and startBrowserErrorCallback, handed to the call, reports
			// status 2 whenever it receives an event.
			if(DIALOG_URGE.DIALOG_URGE_CANCEL == urge) {
				if (buRegistrationCallBack!=null) {
					buRegistrationCallBack.buRegistratioStatusCallback
                            (2, new LogicParameter());
				}

				return;
			}
			
			if(KWebUtil.startActivityBrowser(activity, 
					activity.getString(R.string.smart_pass_upgrade_error_launch_url), 
					startBrowserErrorCallback)) {
				if (buRegistrationCallBack!=null) {
					buRegistrationCallBack.buRegistratioStatusCallback
                            (2, new LogicParameter());
				}

				return;
			}
		}
	};
	
	private DialogCallback startBrowserErrorCallback = new DialogCallback() {
		
		@Override
		public void dialogEvent(DIALOG_URGE urge,
				DialogParameter param) {
			if (buRegistrationCallBack!=null) {
				buRegistrationCallBack.buRegistratioStatusCallback
                        (2, new LogicParameter());
			}
		}
	}; 
	
	/**
	 * マルチ決済結果リスナー
	 */
	private MultiPayManager.MultiPayResultListener mMultiPayResultListener 
	= new MultiPayManager.MultiPayResultListener() {

		@Override
		public void onSuccess(final String transactionId) {
			
			// After payment succeeds, authentication is checked again with the changed-id dialog
			// variant and a false flag. On success the payment WebView is torn down, the payment's
			// transaction id replaces the one in params, and the contract request is resent.
			// Failure finishes the activity.
			AuthChecker checker = new AuthChecker();
			checker.checkWithDispDialogChangeAuId(activity, marketAuthManager, dialogManager, new AuthChecker.AuthListener() {

				@Override
				public void onSuccess() {

					finishMultiPay();
					
					params.setTransactionId(transactionId);
					sendBuRegistrationRequest();
				}

				@Override
				public void onError(AuthChecker.ErrorType type, int code) {

					activity.finish();
				}
				
			}, false);
		}
		@Override
		public void onError() {
			// Payment errors, connection errors and a hand-off to the external browser all tear
			// down the WebView and reopen the registration dialog without reporting a status.
			finishMultiPay();
			
			showReopenRegistrationDialog();
		}

		@Override
		public void onConnectError() {
			finishMultiPay();
			
			showReopenRegistrationDialog();
		}

		@Override
		public void onStartupBrowser() {
			finishMultiPay();
			
			showReopenRegistrationDialog();
		}
		
		// Destroys the WebView and drops the manager so onKeyDown stops forwarding keys; a second
		// call does nothing because of the null check.
		private void finishMultiPay() {
			if (mMultiPayManager!=null) {
				mMultiPayManager.destroyWebView();
				mMultiPayManager = null;
			}
		}
	};
	
	/**
	 * OSバージョン判定
	 * 
	 * @return true：適合 false：不適合
	 */
	public boolean isAvailableVersion(String _version) {
		// コンテキスト取得
		Context context = this.activity.getApplicationContext();
		// 非対応OSバージョン取得
		String buNotAvailableVersion = context.getString(R.string.bu_not_available_version);

		// OSバージョンが数値として読み取れる場合は先頭3文字を非対応バージョンと数値比較し、
		// 読み取れない場合は適合とする
		String osVersionAfterPoint = "";
		// Only a parsable version is compared, using its first three characters. For example,
		// "4.4.2" becomes "4.4"; if the resource held "4.4", then 4.4 <= 4.4 marks it unsupported,
		// while "5.0" passes. An unparsable version string counts as supported.
		if (KStringUtil.isOsVersionParsableDoubleFormat(_version)) {
			osVersionAfterPoint = _version.substring(0, 3);
		} else {
			return true;
		}
		if (Double.parseDouble(osVersionAfterPoint) <= Double.parseDouble(buNotAvailableVersion)) {
			return false;
		}
		return true;
	}
	/**
	 * onKeyDownイベント<br>
	 * ・マルチ決済の場合、決済画面のプロセスの終了処理を実行（アプリ終了を防ぐ）<br>
	 * 
	 * @param <b>event</b><br>
	 * 発生したイベント<br>
	 */
	public boolean onKeyDown(KeyEvent event) {
		// While two-step authentication is on screen, back is consumed here so the parent screen
		// ignores it. Otherwise keys go to the payment manager when one exists, and false tells
		// the caller the key was not handled.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && DataManager.getInstance().isTwoStepCertificationVisible()) {
			KLog.d("二段階認証", "二段階認証表示中のため、親画面の戻るキー押下処理をスキップします。");
			return true;
		}
		if (this.mMultiPayManager == null) {
			KLog.d(TAG, "mMultiPayManagerがnullのため処理をスキップします。");
			return false;
		}
		return this.mMultiPayManager.dispatchKeyEvent(event);
	}
	/**
	 * 決済用ダイアログマネージャクラスを取得する。
	 * <br>
	 * @return ダイアログマネージャクラス<br>
	 * <br>
	 */
	private DialogManagerBase getDialogManagerInstance() {
		// With no activity, or any activity other than ActivityAuthorizeError, the shared
		// DialogManager is used; ActivityAuthorizeError gets DialogALMLManager.
		if (activity == null) {
			return DialogManager.getInstance();
		}

		if (activity instanceof ActivityAuthorizeError) {
			return DialogALMLManager.getInstance();
		} else {
			return DialogManager.getInstance();
		}
	}

}
