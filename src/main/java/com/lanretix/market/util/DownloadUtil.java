/*
 * Drives one app download from a tap to a queued APK: it checks market authentication, asks for
 * contract status, picks a provide target, checks the account token, and requests consent details.
 * It then shows the consent, update or download confirmation dialogs and finally posts the
 * download request. Most steps are asynchronous: results come back through AuthChecker,
 * BuContractStatusCallBack, dialog callbacks and the LogicCallback methods taskEndCallback and
 * taskCancelCallback, and each one calls the next step. The steps share appInfo, refererId,
 * mProvideTarget and dlStartParam, so verifyAndStartDownload must run first. The host's
 * DownloadHandler ends the pre-download phase, and EventListener receives cancel and error
 * outcomes.
 */
package com.lanretix.market.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.lanretix.market.DeviceInfoWrapper;
import com.lanretix.market.R;
import com.lanretix.market.activity.ActivityBase;
import com.lanretix.market.activity.ActivityCore;
import com.lanretix.market.auth.AuOneTokenAccessWrapper;
import com.lanretix.market.data.ApplicationInfo;
import com.lanretix.market.data.ConsentApps;
import com.lanretix.market.data.DataAccessor;
import com.lanretix.market.data.DataManager;
import com.lanretix.market.data.DownloadAbortManager;
import com.lanretix.market.data.SaveData;
import com.lanretix.market.device.MarketAuthManager;
import com.lanretix.market.device.ProtectedDataManager;
import com.lanretix.market.dialog.DialogALMLManager;
import com.lanretix.market.dialog.DialogAgreement;
import com.lanretix.market.dialog.DialogCallback;
import com.lanretix.market.dialog.DialogConsentList;
import com.lanretix.market.dialog.DialogManager;
import com.lanretix.market.dialog.DialogManagerBase;
import com.lanretix.market.dialog.DialogParameter;
import com.lanretix.market.dialog.DialogPromptingWifi;
import com.lanretix.market.dialog.DialogType;
import com.lanretix.market.dialog.DialogWarningFlag;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.CriticalException;
import com.lanretix.market.exception.InstallerDisabledException;
import com.lanretix.market.exception.UnmountExternalStrageException;
import com.lanretix.market.logic.LogicCallback;
import com.lanretix.market.logic.LogicManager;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.logic.LogicType;
import com.lanretix.market.logic.telegram.TelegramPostAppDownload;
import com.lanretix.market.service.ApkData;
import com.lanretix.market.service.ApkInstallManager;
import com.lanretix.market.service.DownloadHelper;
import com.lanretix.market.ui.AliasAuoneIDManager;
import com.lanretix.market.ui.BuContractStatusCallBack;
import com.lanretix.market.ui.BuContractStatusManager;
import com.lanretix.market.ui.BuRegistrationManager;
import com.lanretix.market.ui.ConsentJudge;
import com.lanretix.market.ui.PasswordAuthView;
import com.lanretix.market.ui.PasswordAuthViewManager;
import com.lanretix.market.xml.XPasswordInfo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Registers itself with LogicManager as the callback for POST_APP_DOWNLOAD and
 * POST_APP_CONSENT_DETAIL_URL, so both server replies arrive in taskEndCallback or
 * taskCancelCallback below.
 */
public class DownloadUtil implements LogicCallback {
	private FragmentActivity	mActivity					= null;
	public DownloadHandler					mDownloadHandler;
	protected MarketAuthManager				marketAuthManager;
	protected LogicManager 					logicManager;
	/**
	 * Copied from appInfo in startDownload(); used for the download log, the consent request and
	 * the abort-data hash check.
	 */
	private String							applicationId 				= null;
	/**
	 * When null, both startDownload() and postAppDownload() fill it from the
	 * referer_id_from_outside string resource, so later steps in the flow get a value.
	 */
	private String							refererId 					= null;
	protected DeviceInfoWrapper 			deviceInfoWrapper			= null;
	protected DialogManagerBase 			dialogManager 				= null;
	private KPackageManager 				pm 							= null;
	private ApplicationInfo 				appInfo 					= null;
	private String 							mProvideTarget 				= null;
	/**
	 * Rebuilt on every contract-status result. Within one flow the warning, agreement and password
	 * settings added by the dialog callbacks stay in place, so each later postAppDownload call
	 * resends them together.
	 */
	private TelegramPostAppDownload.LogicPrameterForPostAppDownload dlStartParam 				= null;
	private boolean 						versionUpFlag				= false;	
	protected boolean 						isRetryMarketAuthError 		= false;
	/**
	 * Set true by startDownloadFirst(). It is reset to false on every path that ends the
	 * pre-download phase: URL received, cancel, error, or a password dialog dismissed.
	 */
	public boolean 							predownloading 				= false;
	/**
	 * When this and predownloading are both true as a POST_APP_DOWNLOAD reply arrives, the reply
	 * is discarded and the pre-download phase is closed.
	 */
	private boolean 						predownloadCancel 			= false;
	/**
	 * Both values come from the POST_APP_DOWNLOAD reply and are passed to
	 * ApkInstallManager.putQueue together with the URL.
	 */
	private String 							copyProtection 				= null;
	private String								installLocation				= null;
	private static final String TAG = "DownloadUtil";

	/**
	 * Holds the URL from appInfo first, which the browser delivery path uses. It is replaced by
	 * the server-issued URL once POST_APP_DOWNLOAD succeeds.
	 */
	private String							downloadUrl					= null;
	private String							binaryHash					= null;
	private static final String				DOWNLOAD_FLG_DOWNLOADED		= "1";
	/**
	 * Compared as the string "2" against appInfo's provide form to decide whether registration is
	 * required before download.
	 */
	private static final int 				BU_EXCLUSIVE_APP 			= 2;

	/**
	 * Set to null by clean(), so verifyAndStartDownload cannot be used after cleanup.
	 */
	private AuthChecker 					mChecker					= new AuthChecker();
	/** ダウンロード結果の通知先 */
	public EventListener					mEventListener;
	//おすすめもしくは関連おすすめからダウンロードが実行されているか。
	private boolean isRecommend = false;
	private PasswordAuthViewManager mPwViewManager = null;
	private BuRegistrationManager mBuRegistrationManager = null;
	private AliasAuoneIDManager mIdMgr = null;
	/**
	 * Reused for each consent request: it is cleared and refilled with only the current
	 * applicationId.
	 */
	private List<String> mApplicationIdList = new ArrayList<String>();
	//持ち出し同意
	private List<ConsentApps> consentAppList = null;
	// 自分が持っているアプリにアップデートがあるかを判断する
	private boolean appHasUpdate = false;
	// 持ち出し同意情報の変化を判定する
	ConsentJudge consentJudge = null;
	/**
	 * Set while the consent dialog is open, so a second consent reply arriving in that time is
	 * ignored instead of opening a duplicate dialog.
	 */
	private boolean consentDialogIsShowing = false;
	/**
	 * Single-element list holding the current appInfo, built only to fill the consent dialog's
	 * parameter.
	 */
	private List<ApplicationInfo> appInfoList = new ArrayList<ApplicationInfo>();

	/**
	 * The AuthChecker, the password view manager, the consent judge and the alias ID manager are
	 * all created here, bound to this activity and logic manager.
	 */
	public DownloadUtil(FragmentActivity activity, DeviceInfoWrapper deviceInfoWrapper,
			LogicManager logicManager, MarketAuthManager marketAuthManager,
			DialogManagerBase dialogManager,
			DownloadHandler aDownloadHandler) {

		mActivity = activity;
		this.dialogManager = dialogManager;
		this.marketAuthManager = marketAuthManager;
		this.logicManager = logicManager;
		this.deviceInfoWrapper = deviceInfoWrapper;
		this.mDownloadHandler = aDownloadHandler;
		this.pm = new KPackageManager(activity);
		mPwViewManager = new PasswordAuthViewManager(mActivity);
		consentJudge = new ConsentJudge(mActivity.getApplicationContext());
		mIdMgr = new AliasAuoneIDManager(logicManager);
	}

	public void setIsRecommend(boolean aIsRecommend) {
		isRecommend = aIsRecommend;
	}

	/**
	 * Installs only when ApkInstallManager already holds this package in the DOWNLOAD state, and
	 * returns true right after the install call. If external storage is unmounted, it shows a
	 * general error, reports downloadError and returns false. Unknown packages and packages in
	 * other states also return false.
	 */
	public boolean installApp(ApplicationInfo aAppInfo) throws InstallerDisabledException {
		ApkData data = ApkInstallManager.getInstance().getApkData(aAppInfo.getPackageName());
		if (data != null) {
			if (data.state == ApkInstallManager.InstallState.DOWNLOAD) {
				ApkInstallManager manager = ApkInstallManager.getInstance();
				try {
					manager.install(aAppInfo.getPackageName());
					return true;
				} catch (UnmountExternalStrageException e) {
					DialogManager.showGeneralError(e);
					if (mEventListener != null) {
						mEventListener.downloadError();
					}
				}
			}
		}
		return false;
	}

	/**
	 * Launches the app only when its download flag is "1" and no newer version is on offer. A
	 * missing launch intent returns false; a launch exception goes to errorProcess and also
	 * returns false.
	 */
	public boolean bootApp(ApplicationInfo aAppInfo) {
		if ("1".equals(aAppInfo.getDownloadFlag())) {
			if (!existUpdateApp(aAppInfo)) {
				Intent intent = pm.getMainActivityIntent(aAppInfo
						.getPackageName());
				if (intent != null) {
					try {
						mActivity.startActivity(intent);
						return true;
					} catch (Exception e) {
						errorProcess(e);
					}
				}
			}
		}
		return false;
	}

	/**
	 * Compares the installed code (stub included) with the server's code. Example: installed 10
	 * and server "12" gives true; server "abc" parses as 0, so the result is true only if the
	 * installed code is below 0.
	 */
	private boolean existUpdateApp(ApplicationInfo aAppInfo) {
		int installedVersion = pm.getVersionCodeWithStub(aAppInfo.getPackageName());
		int updateVersion = 0;
		try {
			updateVersion = Integer.parseInt(aAppInfo.getApplicationVersionCode());
		} catch (NumberFormatException e) {
			// 例外はキャッチするが、処理は何もしない
		}
		return updateVersion > installedVersion;
	}

	/**
	 * Entry point for a download. It stores the target app, provide target and referer, and shows
	 * the progress dialog. The dialog stays up until the contract-status reply arrives or the auth
	 * check fails; a failure reports downloadError.
	 */
	public void verifyAndStartDownload(ApplicationInfo aAppInfo, String aProvideTarget, String aRefererId) {
		appInfo = aAppInfo;
		mProvideTarget = aProvideTarget;
		refererId = aRefererId;
		aAppInfo.setProvideTarget(aProvideTarget);

		showProgress();
		mChecker.check(mActivity, marketAuthManager, dialogManager, new AuthChecker.AuthListener() {
			@Override
			public void onSuccess() {
				requestBuContractStatus();
			}
			
			@Override
			public void onError(AuthChecker.ErrorType aErrorType, int aErrorCode) {
				hideProgress();
				if (mEventListener != null) {
					mEventListener.downloadError();
				}
			}
		});
	}

	public String getAppPackageName(){
		if(appInfo == null){
			return null;
		}else{
			return appInfo.getPackageName();
		}
	}
	/**
	 * BU契約状況APIの呼び出し
	 */
	private void requestBuContractStatus() {
		// The result comes back asynchronously through buContractStatusCallBack, which decides the
		// rest of the flow.
		BuContractStatusManager manager = new BuContractStatusManager(logicManager);
		manager.setCallBackListener(buContractStatusCallBack);
		manager.requestContractStatus();
	}

	/**
	 * アプリ詳細を表示する
	 */
	private void showAppDetails() {
		// The detail type is written to DataManager before the detail screen opens, so that screen
		// can read which variant to show.
		String detailType = "1".equals(DataManager.getInstance().getBuFlag()) ? "bu" : "general";
		DataManager.getInstance().setDetailType(detailType);
		((ActivityCore) mActivity).showAppDetail(appInfo.getApplicationId(), refererId, mProvideTarget);
	}

	/**
	 * ProvideTarget=2としてアプリ詳細を表示する
	 */
	private void showSingleAppDetails() {
		String detailType = "1".equals(DataManager.getInstance().getBuFlag()) ? "bu" : "general";
		DataManager.getInstance().setDetailType(detailType);
		((ActivityCore) mActivity).showAppDetail(appInfo.getApplicationId(), refererId, "2");
	}

	/**
	 * 契約系情報取得のコールバック
	 */
	BuContractStatusCallBack buContractStatusCallBack = new BuContractStatusCallBack() {
		
		// Runs once the contract status is known. On code 0 it either starts the download with a
		// chosen provide target, opens registration, or shows app details. Codes 501 and 533 go to
		// the handler as 533 before reporting an error; any other code only reports downloadError.
		@Override
		public void buContractStatusCallback(LogicParameter aParam) {
			hideProgress();
			dlStartParam = new TelegramPostAppDownload.LogicPrameterForPostAppDownload();
			dlStartParam.setProvideTarget(mProvideTarget);
			int status = aParam.getResultCode();
			switch (status) {
			// 成功
			case 0:
				// provide_targetが"1"の場合
				if ("1".equals(mProvideTarget)) {
					//BUフラグが"1"の場合はそのままダウンロードを実行する
					if("1".equals(DataManager.getInstance().getBuFlag())) {
						// A "1" BU flag skips every other check, and the request is sent with
						// provide target "1".
						dlStartParam.setProvideTarget("1");
						KLog.endProcess("アプリ検索結果からのダウンロード",
								null);
						// APIに成功したらダウンロード実行
						startDownload();
					} else {
						ActivityBase base = (ActivityBase)mActivity;
						if(PassdayUtil.isPassDayApp(base, appInfo)) {
							//パスデーの場合対象端末に入っているデータの有無に関わらずダウンロードを行う
							//PostDownloadにはProvideTarget=1として送る。
							dlStartParam.setProvideTarget("1");
							KLog.endProcess("アプリ検索結果からのダウンロード",
									null);
							startDownload();
							return;
						}
						// For a non-RS-type app that is installed (stub included), a newer server
						// version counts as an update and is downloaded with target "1". Example:
						// installed 3, server "4" downloads; server "3" falls through to the
						// provide-form check.
						if(!PassdayUtil.isRsType(appInfo) && pm.existsPackageWithStub(appInfo.getPackageName(),true)) {
							//RSタイプでない場合は端末のバージョンと比較する
							int installedVersion = pm.getVersionCode(appInfo.getPackageName());
							int updateVersion = 0;
							try{
								updateVersion = Integer.parseInt(appInfo.getApplicationVersionCode());
							}catch(NumberFormatException nfe){
								//ここの例外は無視
							}
							if(updateVersion > installedVersion ){
								//アップデートの場合はProvideTarget=1で送る
								dlStartParam.setProvideTarget("1");
								startDownload();
								return;
							}
						}
						// Provide form "2": only when both the interim registration flag and the
						// bundle flag are "1" does it show the interim registration error. If
						// either flag is null or has another value, it opens the registration
						// dialog instead.
						if (String.valueOf(BU_EXCLUSIVE_APP).equals(appInfo.getProvideForm())) {
							String interimRegistFlg = DataManager.getInstance().getInterimRegistFlg();
							String bundleFlg = DataManager.getInstance().getBundleFlg();
							if(interimRegistFlg != null && bundleFlg != null) {
								if("1".equals(interimRegistFlg) && "1".equals(bundleFlg)) {
									new BuRegistrationManager(mActivity, dialogManager, logicManager)
											.showInterimRegistraionError(new DialogCallback() {

										@Override
										public void dialogEvent(DIALOG_URGE urge, DialogParameter param) {
											if(urge.equals(DialogCallback.DIALOG_URGE.DIALOG_URGE_ERROR)) {
												if(mEventListener != null) {
													mEventListener.downloadError();	
												}
											}
										}
									});
								} else {
									showBuRegistrationDialog();
								}
							} else {
								showBuRegistrationDialog();
							}
						// プロビジョニング確認API呼び出しなしでも、ダウンロード実行できるアプリを判断する
						} else if (((ActivityBase)mActivity).needChangeProvideTarget(appInfo, mProvideTarget)) {
							dlStartParam.setProvideTarget("2");
							startDownload();
						} else { 
								if(isRecommend) {
									showSingleAppDetails();
								} else {
									showSingleAppDetails();
								}
						}
					}
				} else {//provide_targetが"1"以外の場合
					// パッケージがインストールされていない、または、ダウンロードフラグが"1"でない場合は、アプリ詳細を表示する
					if ("1".equals(appInfo.getDownloadFlag()) && pm.existsPackageWithStub(appInfo.getPackageName(),true)) {
						int installedVersion = pm.getVersionCode(appInfo.getPackageName());
						int updateVersion = 0;
						try{
							updateVersion = Integer.parseInt(appInfo.getApplicationVersionCode());
						}catch(NumberFormatException nfe){
							//ここの例外は無視
						}
						if(updateVersion > installedVersion ){
							//アップデートの場合、はProvideTarget=2でも送る
							dlStartParam.setProvideTarget("2");
							startDownload();
						}else{
							//アップデートでないならダウンロード済みなのでアプリ詳細表示
							showAppDetails();
						}
					} else {
						//ダウンロードしたことのないアプリの場合はアプリ詳細表示
						showAppDetails();
					}
					return;
				}

				break;
			//認証エラー
			case 501:
			// Both status codes are reported to the handler as 533, followed by downloadError.
			case 533:
				mDownloadHandler.onDialogHandler(533, null);
				if(mEventListener != null) {
					mEventListener.downloadError();	
				}
				
				break;
			default:
				if(mEventListener != null) {
					mEventListener.downloadError();
				}
				break;
			}
		}
	};
	
	/**
	 * 持ち出し同意ダイアログのコールバック
	 */
	private DialogCallback consentDialogCallback = new DialogCallback() {
		
		@Override
		public void dialogEvent(DIALOG_URGE urge, DialogParameter param) {
			// On continue, an app with an update goes to the version-up confirmation and any other
			// app to the download confirmation. Any other choice reports downloadCancel.
			if (urge == DIALOG_URGE.DIALOG_URGE_CONTINUE) {//続行が決定
				consentDialogIsShowing = false;
				if (appHasUpdate == true) {
					showUpdateConfirmDialog();
				} else {
					proceedToDownload();
				}
			} else {
				consentDialogIsShowing = false;
				if (mEventListener != null) {
					mEventListener.downloadCancel();
				}
			}

		}
	};
	/**
	 * Handles the mode-1 warning reply. Continue marks the warning as accepted and resends
	 * POST_APP_DOWNLOAD. Any other choice ends the pre-download phase and reports downloadCancel.
	 */
	private DialogCallback warningCallback = new DialogCallback() {

		@Override
		public void dialogEvent(DIALOG_URGE urge, DialogParameter param) {
			if (urge == DIALOG_URGE.DIALOG_URGE_CONTINUE) {
				dlStartParam.setWarnningFlag(true);
				postAppDownload(true);
			} else {
				predownloading = false;
				predownloadCancel = false;
				mDownloadHandler.endPreDownloading();
				mDownloadHandler.finishDownloadProcess();
				
				if (mEventListener != null) {
					mEventListener.downloadCancel();
				}
			}
		}
	};

	/**
	 * ダウンロード開始
	 * 処理を非同期に実行するためダウンロード開始とアプリ取得はAPIからのコールバックでの処理となる。
	 */
	private void startDownload() {
		// These values are taken from appInfo here, so the browser path in proceedDownload uses
		// this URL and the log and consent steps use this ID.
		downloadUrl = appInfo.getDownloadUrl();
		applicationId = appInfo.getApplicationId();

		if (refererId == null) {
			refererId = mActivity.getString(R.string.referer_id_from_outside);
		}
		// The progress dialog stays up through the auth and consent steps. It is hidden again in
		// proceedToDownload when no confirmation dialog is needed.
		showProgress();
		try {
			proceedDownload();

		} catch (AppException e) {
			errorProcess(e);
		}
	}

	/**
	 * Uses DialogALMLManager when it has an activity, otherwise the DialogManager singleton.
	 * hideProgress makes the same choice, so it closes whichever one showed the dialog.
	 */
	private void showProgress() {
		DialogALMLManager manager = DialogALMLManager.getInstance();
		if(manager.hasActivity()) {
			manager.showDialog(DialogType.SEND_PROGRESS, null, null);
		}else {
			DialogManager.getInstance().showDialog(DialogType.SEND_PROGRESS, null, null);
		}
	}

	private void hideProgress() {
		DialogALMLManager manager = DialogALMLManager.getInstance();
		if(manager.hasActivity()) {
			manager.finished(DialogType.SEND_PROGRESS);
		}else {
			DialogManager.getInstance().finished(DialogType.SEND_PROGRESS);
		}
	}
	
	/**
	 * Missing stored credentials are sent as empty strings. The count is queued in silent,
	 * non-cancellable mode and does not call back here.
	 */
	private void sendDownloadLog() throws AppException {
		ProtectedDataManager proMgr = ProtectedDataManager.getInstance();
		proMgr.loadProtectedData(mActivity);
		String auoneId = proMgr.getAuOneId();
		String auonePass = proMgr.getAuOnePassword();

		if (auoneId == null) {
			auoneId = "";
		}

		if (auonePass == null) {
			auonePass = "";
		}

		LogicParameter logicParam = new LogicParameter();
		logicParam.put("KEY_SAVE_APPID", applicationId);
		logicParam.put("KEY_SAVE_TIME", getTime());
		logicParam.put("KEY_SAVE_REFERERID", refererId);
		logicParam.put("KEY_SAVE_AUONEID", auoneId);
		logicParam.put("KEY_SAVE_AUONEPW", auonePass);
		logicParam.put("KEY_SAVE_PROVIDE_TARGET", mProvideTarget);
		logicParam.isSilentMode = true;
		logicParam.isCancelMode = false;

		logicManager.setQueue(LogicType.SEND_DOWNLOAD_COUNT, null, logicParam);
		logicManager.startQueue();
	}

	/**
	 * Fourteen digits, year through second, using the device's default time zone.
	 */
	private String getTime() {
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		return sdf.format(date);
	}

	/**
	 * With the token authenticator present, it fetches a token first. It reloads market auth and
	 * restarts proceedDownload when the local ID check fails, market auth is missing or the token
	 * has changed; otherwise it moves on to downloadApplication. Without the authenticator it
	 * checks the local ID and whether the alias ID changed instead.
	 */
	private void checkAuOneIdAndShowDialog() {
		try {
			//AuOneTokenAuthenticatorを持つ端末かチェックする
			if (AuOneTokenAccessWrapper.hasAuOneTokenAuthenticator(mActivity)) {
				AuOneTokenAccessWrapper.AuOneTokenCallback callback = new AuOneTokenAccessWrapper.AuOneTokenCallback() {

					@Override
					public void onSuccess(String token) {
						// The token callback can arrive after the host activity has started
						// finishing; in that case the flow stops silently.
						if (mDownloadHandler.onGetActivity().isFinishing()) {
							return;
						}
						try {
							DataManager dataManager = DataManager.getInstance();
							if (!checkAuOneId() || !marketAuthManager.hasMarketAuth() || dataManager.isChangedAuOneToken(mActivity)) {
								mDownloadHandler.onReloadMarketAuth(new Runnable() {
									
									@Override
									public void run() {
										try {
											proceedDownload();
										} catch (AppException e) {
											errorProcess(e);
										}
									}
								});
							} else {
								try {
									downloadApplication();
								} catch (AppException e) {
									errorProcess(e);
								}
							}
						} catch (CriticalException e) {
							errorProcess(e);
						}
					}
					
					@Override
					public void onError(int reasonCode) {
						if (mActivity.isFinishing()) {
							return;
						}
						switch (reasonCode) {
						// Reason code 2 asks the handler to show the ID setting confirmation, and
						// code 6 shows the permission-not-granted dialog. Other codes end the flow
						// with no further action.
						case 2:
							mDownloadHandler.onShowSetAuoneIdConfirmDialog(null, true, false);

							break;
						case 6:

							SelfPermissionChecker checker = new SelfPermissionChecker(new SelfPermissionChecker.CheckCallback() {

								@Override
								public void onResult(boolean status) {

								}
							});
							checker.showPermissionNotGrantDialogApi(mActivity);
							break;
						}
					}
				};

				AuOneTokenAccessWrapper.getAuOneToken(mActivity, callback, DataAccessor.getCpKey(mActivity), DataAccessor.getCpSecret(mActivity), false, false);
			} else {
				// No local ID: the handler shows the ID setting confirmation, and the download
				// waits for the user.
				if (!checkAuOneId()) {
					mDownloadHandler.onShowSetAuoneIdConfirmDialog(null, true, false);
				} else {
					//AuOneTokenAuthenticatorがない場合
					ProtectedDataManager manager = ProtectedDataManager.getInstance();
					if (manager.isAliasIdChanged(mActivity) || !marketAuthManager.hasMarketAuth()) {
						mDownloadHandler.onReloadMarketAuth(new Runnable() {
							
							@Override
							public void run() {
								try {
									proceedDownload();
								} catch (AppException e) {
									errorProcess(e);
								}
							}
						});
					} else {
						try {
							downloadApplication();
						} catch (AppException e) {
							errorProcess(e);
						}
					}
				}
			}
		} catch (CriticalException e) {
			errorProcess(e);
		}
	}
	
	public boolean checkAuOneId() throws CriticalException {
		boolean useravilableLocal = false;
		// Returns true only when protected data is stored, and in that case also reloads device
		// info as a side effect.
		if (ProtectedDataManager.getInstance().hasProtectedData((ActivityCore) mActivity)) {//au ID登録確認チェックを行っている。

			deviceInfoWrapper.loadDeviceInfo();
			useravilableLocal = true;
		}
		return useravilableLocal;
	}

	/**
	 * DLの認証を終えた場合DLの処理を継続する
	 */
	private void downloadApplication() throws Resources.NotFoundException, AppException {
		// REFERERIDがnullの場合はダウンロードログを送信しない。
		if (refererId != null) {	
			sendDownloadLog();
		}

		// Every branch requests consent details. The only difference is appHasUpdate, which later
		// picks the version-up dialog over the plain download confirmation. Example: installed 2,
		// server "3" sets it true.
		if (pm.existsPackageWithStub(appInfo.getPackageName(), true) && "1".equals(appInfo.getDownloadFlag())) {
			int installedVersion = pm.getVersionCode(appInfo.getPackageName());
			int updateVersion = 0;
			try {
				updateVersion = Integer.parseInt(appInfo.getApplicationVersionCode());
			} catch (NumberFormatException e) {
				// 例外はキャッチするが、処理は何もしない
			}
			if(updateVersion > installedVersion ) {
				appHasUpdate = true;
				getConsentAppList();
			} else {
				appHasUpdate = false;
				getConsentAppList();
			}
		} else {
			appHasUpdate = false;
			getConsentAppList();
		}
	}

	private void getConsentAppList() {
		LogicParameter logicParam = new LogicParameter();
		mApplicationIdList.clear();
		mApplicationIdList.add(applicationId);
		logicParam.put("KEY_APPLICATION_ID_LIST",
				mApplicationIdList);
		KLog.i("ActivityDetail", "getConsentList()");
		// The logic manager is reinitialised and its suspended flag cleared before the interrupt
		// request, so the consent request runs right away.
		logicManager.initialize(mActivity.getApplicationContext());
		logicManager.isSuspenedNow = false;
		logicManager.interruptStart(LogicType.POST_APP_CONSENT_DETAIL_URL,
				this, logicParam);
		logicManager.startQueue();
	}

	private void proceedToDownload() {
		// A stored value of 0 means the user must confirm each download. Any other value hides the
		// progress dialog and downloads directly.
		if(SaveData.getInstance().downloadConfirmation == 0){
			//ダウンロード確認ダイアログを表示。
			showDownloadConfirmDialog();
		}else{
			hideProgress();
			performDownload();
		}
	}

	/**
	 * Returns false only when the download directory is unavailable, after posting the storage
	 * dialog. An AppException is posted as a delayed error, and the method still returns true.
	 */
	private boolean performDownload() {
		try {
			DownloadHelper helper = new DownloadHelper(mActivity);
			if(!helper.enableDownloadDirectory()) {// 外部ストレージの稼働状態チェック
				showUnmountExternalStrageDialog();
				return false;
			}
			versionUpFlag = false;
			startDownloadFirst(false);
		} catch (AppException e) {
			showErrorDialogDelayed(e);
		}
		return true;
	}

	/** ダウンロード確認ダイアログの表示 確認ダイアログを表示し、コールバックでDL開始を呼び出す。*/
	private void showDownloadConfirmDialog() {
		DialogParameter param = new DialogParameter();
		param.put("KEY_TITLE",mActivity.getString(R.string.dig_title_confirm_download));
		
		// && binds tighter than ||. Example: BU flag "0", not a pass-day app gives true; BU flag
		// "1" with provide form "1" also gives true; BU flag "1" with form "2" gives false and
		// uses the BU text.
		boolean shwoPriceTitle = !"1".equals(DataManager.getInstance().getBuFlag()) && !PassdayUtil.isPassDayApp(mActivity, appInfo) || "1".equals(appInfo.getProvideForm());
		String size = calculateDataSize(mActivity, appInfo.getDataSize());
		param.put("KEY_MESSAGE", mActivity.getString(R.string.dig_message_confirm_download_msg));
		
		if(shwoPriceTitle) {
			String price = KStringUtil.getPriceText(mActivity.getApplicationContext(), appInfo);
			param.put("KEY_APP_DETAIL", mActivity.getString(R.string.dig_message_confirm_download_app_detail_free, appInfo.getApplicationName(), price, size));
		} else {
			param.put("KEY_APP_DETAIL", mActivity.getString(R.string.dig_message_confirm_download_app_detail_free_for_bu, appInfo.getApplicationName(), size));
		}
		// DialogPromptingWifi adds its Wi-Fi prompt entries to the parameter from appInfo; the
		// returned object replaces param.
		param = DialogPromptingWifi.setParam(param, appInfo, mActivity.getApplicationContext());
		
		DialogCallback listener = new DialogCallback() {
			
			@Override
			public void dialogEvent(DIALOG_URGE urge, DialogParameter param) {
				if(urge == DIALOG_URGE.DIALOG_URGE_CONTINUE) {
					if(!performDownload()) return;
				} else if(urge == DIALOG_URGE.DIALOG_URGE_WIFI) {//Wi-Fi接続管理へ
					KPackageManager kpm = new KPackageManager(mActivity.getApplicationContext());
					long versionCode = kpm.getVersionCode("com.lanretix.android.au_wifi_connect");
					// The helper package is used only when it has a version code of 0 or more,
					// exists (stub included) and is enabled. Otherwise the system Wi-Fi settings
					// screen opens.
					if (versionCode >= 0 && kpm.existsPackageWithStub("com.lanretix.android.au_wifi_connect", true)
							&& KPackageManager.isPackageEnabled(mActivity.getApplicationContext(), "com.lanretix.android.au_wifi_connect")) {
					      //Wi-Fi接続管理の存在確認
						if (versionCode >= 4000000L) {
							Intent intent = new Intent();
							intent.setClassName("com.lanretix.android.au_wifi_connect", "jp.co.netvision.WifiConnect.WifiConnectSet");
							mActivity.startActivity(intent);
						} else {
							Intent intent = new Intent();
							intent.setClassName("com.lanretix.android.au_wifi_connect", "jp.co.netvision.WifiConnect.WifiConnectManual");
							mActivity.startActivity(intent);
						}
					} else {
						//Wi-Fi接続管理なし はandroid標準の設定画面へ遷移
						Intent intent = new Intent("android.settings.WIFI_SETTINGS");
						mActivity.startActivity(intent);
					}
					if (mEventListener != null) {
						mEventListener.downloadCancel();
					}
				} else {
					if (mEventListener != null) {
						mEventListener.downloadCancel();
					}
				}
			}
		};
		dialogManager.showDialog(DialogType.PROMPTING_WIFI_DOWNLOAD, listener, param);
	}

	/**
	 * Starts the pre-download phase and clears mode and security password left from any earlier
	 * attempt. For a first install of an app not on the device, name, version, signature and
	 * package are sent as null. For a version-up or an installed app, the installed version and
	 * certificates are sent.
	 */
	private void startDownloadFirst(boolean aFlag) throws AppException {
		predownloading = true;
		mDownloadHandler.startPreDownloading();
		dlStartParam.setMode(null);
		dlStartParam.setSecurityPass(null);
		if (!aFlag && !pm.existsPackageWithStub(appInfo.getPackageName(), true)) {
			// 非バージョンアップ時かつ未インストール時
			dlStartParam.setApplicationName(null);
			dlStartParam.setApplicationVersion(null);
			dlStartParam.setSignature(null);
			dlStartParam.setPackageName(null);
		} else {
			// バージョンアップ時、 インストール済み時
			dlStartParam.setApplicationName(appInfo.getApplicationName());
			dlStartParam.setPackageName(appInfo.getPackageName());
			dlStartParam.setApplicationVersion(String.valueOf(pm.getVersionCode(appInfo.getPackageName())));
			byte[] signature = pm.getSignature(appInfo.getPackageName());
			if (signature != null) {
				String[] certs = pm.loadCert(signature);
				dlStartParam.setSignature(certs);
			}
		}

		postAppDownload(true);
	}

	/**
	 *  外部ストレージが使用可能状態でないため処理失敗　外部ストレージが使用不可状態のエラー
	 */
	private void showUnmountExternalStrageDialog() {
		// The dialog is posted to the current thread's looper, so it appears after the current
		// callback returns. When it is dismissed with FINISH, downloadError is reported.
		Handler loop = new Handler(Looper.myLooper());
		loop.post(new Runnable() {

			@Override
			public void run() {
				dialogManager.showDialog(
						DialogType.UNAVAILABLE_STORAGE,
						new DialogCallback() {

							@Override
							public void dialogEvent(DIALOG_URGE urge, DialogParameter param) {
								if (urge.equals(DialogCallback.DIALOG_URGE.DIALOG_URGE_FINISH)) {
									if (mEventListener != null) {
										mEventListener.downloadError();
									}
								}
							}
						}, null);
			}
		});
	}
	
	/**
	 * Fills in the fields every POST_APP_DOWNLOAD attempt needs. Retries after a hash mismatch
	 * pass false so the APK size is not requested again. The reply arrives in taskEndCallback or
	 * taskCancelCallback.
	 */
	private void postAppDownload(boolean aIsRequestApkSize) {

		if(refererId == null) {
			refererId = mActivity.getString(R.string.referer_id_from_outside);
		}
		dlStartParam.setReferer(refererId);
		dlStartParam.setApplicationId(appInfo.getApplicationId());
		dlStartParam.setMarketVersion(KStaticInfo.getVersionName());
		dlStartParam.setRequestApkSize(aIsRequestApkSize);
		dlStartParam.setDownloadAppPackageName(appInfo.getPackageName());
		logicManager.interruptStart(LogicType.POST_APP_DOWNLOAD, this, dlStartParam);
	}
	
	@Override
	public void taskEndCallback(LogicType aLogicType, LogicParameter aParam) throws AppException {
		switch (aLogicType) {
		case POST_APP_DOWNLOAD:
			this.isRetryMarketAuthError = false;
			if(predownloading && predownloadCancel) {
				predownloadCancel = false;
				predownloading = false;
				mDownloadHandler.endPreDownloading();
				mDownloadHandler.finishDownloadProcess();
				return;
			}

			String newBinaryHash = ((String)aParam.get("binary_hash"));
			String deliveryRootType = ((String) aParam.get("delivery_root_type"));
			String dt = ((String) aParam.get("dt"));
			DownloadAbortManager downloadAbortMgr = new DownloadAbortManager(mActivity.getApplicationContext());
			// Runs only with a non-empty new hash and saved abort data for this app. A mismatch
			// deletes the queued abort data and resends without the size request, so the download
			// restarts from a fresh URL instead of resuming.
			if (!TextUtils.isEmpty(newBinaryHash) && downloadAbortMgr.checkAvailableAbortData(applicationId)) {
				// DL中断データがある場合、バイナリハッシュの比較処理を行う。
				// 契約期限切れ時のnullハッシュがある場合、比較しない
				if(!downloadAbortMgr.compareBinaryHash(applicationId, newBinaryHash)) {
					// 新旧ハッシュ不一致の場合
					KLog.i("DL中断再開", "ハッシュ不一致=>中断情報削除し、URL再取得を行います。");
					// キューに積まれている中断情報を削除。
					ApkInstallManager.getInstance().deleteAbortData();
					// 通信リトライ
					postAppDownload(false);
					return;
				} else {
					KLog.i("DL中断再開", "ハッシュ比較=>ハッシュ一致DL再開");
				}
			} else {
				KLog.d("DL中断再開", "ハッシュ比較=>ハッシュが存在しないためスキップ。");
			}
			
			// A non-empty URL ends the pre-download phase: the reply's values are stored, the
			// alias ID is removed, and the app goes to the install queue.
			String downloadUrl = (String) aParam.get("url");
			if (downloadUrl != null && downloadUrl.length() > 0) {
				copyProtection = (String) aParam.get("copy_protection");
				installLocation = (String) aParam.get("install_location");
				binaryHash = newBinaryHash;
				this.downloadUrl = downloadUrl;
				predownloading = false;
				predownloadCancel = false;
				mDownloadHandler.endPreDownloading();
				// DL時にエイリアスIDを問い合わせ、そのIDを使用していた場合、エイリアスIDを削除しておく。
				mIdMgr.removeAliasAuoneId();
				startDownload(downloadUrl, binaryHash, deliveryRootType, dt);
			} else {
				// With no URL, mode decides the next step. 1 shows a warning, 2 an agreement, 3
				// the password view with the server's password info, 4 the password view with the
				// manager's stored info in its alternate display. Other modes stop with no dialog.
				int mode = Integer.parseInt((String) aParam.get("mode"));
				switch (mode) {
				case 1:
					String warningMessage = (String) aParam.get("warning_message");
					DialogWarningFlag.DialogParameterForWarningFlag dialogParam = new DialogWarningFlag.DialogParameterForWarningFlag();
					dialogParam.setWarningMessage(warningMessage);
					dialogManager.showDialog(DialogType.WARNING_FLAG, warningCallback, dialogParam);
					return;
				case 2:
					String title = (String) aParam.get("agreement_title");
					String explanation = (String) aParam.get("agreement_explanation");
					String body = (String) aParam.get("agreement_body");
					DialogAgreement.DialogParameterForAgreement agreeParam = new DialogAgreement.DialogParameterForAgreement();
					agreeParam.setTitle(title);
					agreeParam.setMessage(body);
					agreeParam.setExplanation(explanation);
					dialogManager.showDialog(DialogType.AGREEMENT_FOR_PAYMENT, agreeCallback, agreeParam);
					return;
				case 3:

					//パスワード認証処理
					PasswordAuthView.PasswordInfo passwordInfo = new PasswordAuthView.PasswordInfo((XPasswordInfo) aParam.get("password_info"));
					if (passwordInfo == null) {
						passwordInfo = mPwViewManager.getPasswordInfo();
					}
					// The password kind is stored in dlStartParam now, so the resend from the
					// password view's OK button carries it.
					dlStartParam.setPasswordKbn(passwordInfo.mKbn.getValue());
					mPwViewManager.setMode(PasswordAuthView.Mode.PURCHASE);
					mPwViewManager.setOnClickListener(mClickListener);
					mPwViewManager.setCancelListener(mCancelListener);
					mPwViewManager.setIdErrorListener(mIdErrorListener);
					mPwViewManager.setPasswordInfo(passwordInfo);
					mPwViewManager.showPasswordAuthView(false, mIdMgr);
					return;
				case 4:
					//パスワード認証処理
					PasswordAuthView.PasswordInfo info = mPwViewManager.getPasswordInfo();
					dlStartParam.setPasswordKbn(info.mKbn.getValue());
					mPwViewManager.setMode(PasswordAuthView.Mode.PURCHASE);
					mPwViewManager.setOnClickListener(mClickListener);
					mPwViewManager.setCancelListener(mCancelListener);
					mPwViewManager.setIdErrorListener(mIdErrorListener);
					mPwViewManager.setPasswordInfo(info);
					mPwViewManager.showPasswordAuthView(true, mIdMgr);
				
					break;
				default:
					break;
				}
			}

			break;

		case POST_APP_CONSENT_DETAIL_URL:
			// Ignores a reply while the consent dialog is already showing. Otherwise it drops
			// entries whose consent has not changed. Example: three entries, two unchanged leaves
			// one, so the dialog opens; none left goes straight to the update or download
			// confirmation.
			if (consentDialogIsShowing == true) {
				return;
			}
			if (consentAppList != null) {
				consentAppList.clear();
				consentAppList = null;
			}
			consentAppList = (List<ConsentApps>) aParam.get("KEY_CONSENT_APPLICATIONS");
			if (consentAppList != null) {
				for (Iterator<ConsentApps> iterator = consentAppList.iterator(); iterator.hasNext();) {
					ConsentApps consentApps = iterator.next();
					// 持ち出し同意情報に変化ないのものは削除
					if (consentJudge.hasChangeInConsents(consentApps) == false) {
						iterator.remove();
					}
				}

				if (consentAppList.size() >= 1) {// ダウンロードが行う時、持ち出し同意のダイアログは表示する。
					appInfoList.clear();
					appInfoList.add(appInfo);
					DialogConsentList.DialogParameterForConsent dialogParameter = new DialogConsentList.DialogParameterForConsent(
							consentAppList, appInfoList);
					dialogManager.showDialog(DialogType.CONSENT,
							consentDialogCallback, dialogParameter);
					consentDialogIsShowing = true;
				} else {
					if (appHasUpdate == true) {
						showUpdateConfirmDialog();
					} else {
						proceedToDownload();
					}
				}
			} else {
				if (appHasUpdate) {
						showUpdateConfirmDialog();
				} else {
					proceedToDownload();
				}
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void taskCancelCallback(LogicType aLogicType, LogicParameter aParam) {
		if(aParam == null) {
			return;
		}
		int errorCode = aParam.getResultCode();
		//認証エラーの場合はリトライキューに入れ直し
		if(533 == errorCode) {
			//すでにリトライキューにDLが存在するなら全て削除
			logicManager.removeAllRetryQueue();
			switch(aLogicType){
				case POST_APP_DOWNLOAD:
					//AST利用端末ではPostDownloadを再実行する
					if(KStaticInfo.usesAst() && !this.isRetryMarketAuthError) {
						//キューにPostDownload設定
						logicManager.setRetryQueue(aLogicType, this, aParam);
					} 
					mDownloadHandler.onAuthErrorHandler(aLogicType, aParam);
					predownloading = false;
					predownloadCancel = false;
					mDownloadHandler.endPreDownloading();
					mDownloadHandler.finishDownloadProcess();
					break;
			}
			return;
		}
		switch(aLogicType){
			case POST_APP_DOWNLOAD:
				// -1 ends the pre-download phase silently. The listed codes show the handler's
				// dialog first. Any other code goes to the default handler and leaves the
				// pre-download flags unchanged.
				if(-1 == errorCode) {
					predownloading = false;
					predownloadCancel = false;
					mDownloadHandler.endPreDownloading();
					mDownloadHandler.finishDownloadProcess();
				} else if (errorCode == 501 ||
						errorCode == 536 || 
						errorCode == 589 || 
						errorCode == 533 ||
						errorCode == 534) {
					mDownloadHandler.onDialogHandler(errorCode, null);
					predownloading = false;
					predownloadCancel = false;
					mDownloadHandler.endPreDownloading();
					mDownloadHandler.finishDownloadProcess();
				} else {
					mDownloadHandler.onDefaultHandler();
				}
				break;
		}	
	}

	/**
	 * Only the OK button acts: it stores the typed password in dlStartParam, resends the request
	 * and closes the view.
	 */
	private View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View aView) {
			if (aView.getId() == R.id.pw_auth_ok) {
				// パスワード入力時
				String password = mPwViewManager.getPassword();
				dlStartParam.setSecurityPass(password);
				postAppDownload(true);
				mPwViewManager.removePasswordAuthView();
			}
		}
	};
	/**
	 * Both cancelling the password view and an ID error close it and end the pre-download phase
	 * without notifying mEventListener.
	 */
	private PasswordAuthViewManager.CancelListener mCancelListener = new PasswordAuthViewManager.CancelListener() {

		@Override
		public void onCancel() {
			mPwViewManager.removePasswordAuthView();
			predownloading = false;
			predownloadCancel = false;
			mDownloadHandler.endPreDownloading();
			mDownloadHandler.finishDownloadProcess();
		}
	};
	private PasswordAuthViewManager.IdErrorListener mIdErrorListener = new PasswordAuthViewManager.IdErrorListener() {

		@Override
		public void onIdError(int aType) {
			mPwViewManager.removePasswordAuthView();
			predownloading = false;
			predownloadCancel = false;
			mDownloadHandler.endPreDownloading();
			mDownloadHandler.finishDownloadProcess();
		}
	};

	private DialogCallback agreeCallback = new DialogCallback() {

		@Override
		public void dialogEvent(DIALOG_URGE urge, DialogParameter param) {
			// MASH_UP is the accept choice here: it marks the agreement as accepted and resends.
			// Any other choice ends the pre-download phase and reports downloadCancel.
			if (urge == DIALOG_URGE.DIALOG_URGE_MASH_UP) {
				dlStartParam.setAgreement(true);
				postAppDownload(true);
			} else {
				predownloading = false;
				predownloadCancel = false;
				mDownloadHandler.endPreDownloading();
				mDownloadHandler.finishDownloadProcess();
				if (mEventListener != null) {
					mEventListener.downloadCancel();
				}
			}

		}
	};

    /**
     * ダウンロード開始
     * 取得したURLでダウンロードキューに登録する。
     */
    private boolean startDownload(String downloadUrl, String binaryHash,
			String deliveryRootType, String dt) {
	    // Puts the reply's delivery root type and dt on appInfo before queueing, so the install
	    // manager receives them with the app. Returns true once queued; a storage or critical
	    // error returns false after showing the matching dialog.
	    try {
			ApkInstallManager manager = ApkInstallManager.getInstance();
			// DL処理
			appInfo.setDeliveryRootType(deliveryRootType);
			appInfo.setDt(dt);
			manager.putQueue(appInfo, downloadUrl, copyProtection, installLocation, refererId, binaryHash);
			return true;
	    } catch (UnmountExternalStrageException e) {
			showUnmountExternalStrageDialog();
	    } catch (CriticalException e) {
	    	errorProcess(e);
	    }
	    return false;
    }
    
	private void errorProcess(Throwable e) {
		// Falls back to logging when the handler is null, as it is after clean().
		if (mDownloadHandler != null) {
			mDownloadHandler.errorProcess(e);
		} else {
			KLog.e(TAG, "Not able to handle error, DownloadHandler is null", e);
		}
	}
	
	private void showErrorDialogDelayed(Throwable e) {
		class DelayShower implements Runnable {
			private final Throwable e;
			public DelayShower(Throwable e) {
				this.e = e;
			}
			@Override
			public void run() {
				errorProcess(e);
			}
		}
		
		// Posted to the current thread's looper, so the error is handled after the current dialog
		// callback returns.
		new Handler(Looper.myLooper()).post(new DelayShower(e));
	}
	
	private void proceedDownload() throws AppException {
		// A delivery type other than "1" hands the stored URL to the handler as a VIEW intent
		// after sending the download log. Any exception there shows the download error dialog.
		// Type "1" continues with the token and account checks.
		if (!"1".equals(appInfo.getDeliveryType())) {//ブラウザ経由のダウンロード
	 		Intent intent = null;
			try {
				//リファラーIDがnullの場合はダウンロードログを送信せず、ブラウザからのダウンロードを実行する。
				if (refererId != null) {
					// ダウンロード件数カウント送信
					sendDownloadLog();
				}

				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));

				mDownloadHandler.onCallOuterActivity(intent);

			}catch (Exception ex) {
				DialogParameter param = new DialogParameter();
				dialogManager.showDialog(DialogType.ERROR_FOR_DOWNLOAD, null,param);
			}
		} else {
			checkAuOneIdAndShowDialog();
		}
	}

	/**
	 * Same dialog as the download confirmation, but continue sets versionUpFlag and calls
	 * startDownloadFirst(true), so installed-app details are always sent.
	 */
	private void showUpdateConfirmDialog() {
		DialogParameter param = new DialogParameter();
		param.put("KEY_TITLE",mActivity.getString(R.string.dig_title_confirm_version_up));
		param.put("KEY_MESSAGE", mActivity.getString(R.string.dig_message_confirm_version_up_msg));
		param.put("KEY_APP_DETAIL", mActivity.getString(R.string.dig_message_confirm_version_up_app_detail, appInfo.getApplicationName(), calculateDataSize(mActivity, appInfo.getDataSize())));
		param = DialogPromptingWifi.setParam(param, appInfo, mActivity.getApplicationContext());
		DialogCallback listener = new DialogCallback() {
			
			@Override
			public void dialogEvent(DIALOG_URGE urge, DialogParameter param) {
				if(urge == DIALOG_URGE.DIALOG_URGE_CONTINUE) {
					try {
						DownloadHelper helper = new DownloadHelper(mActivity);
						if(!helper.enableDownloadDirectory()) {// 外部ストレージの稼働状態チェック
							showUnmountExternalStrageDialog();
							return;
						}
						versionUpFlag = true;
						startDownloadFirst(versionUpFlag);
					} catch (AppException e) {
						showErrorDialogDelayed(e);
					}
				} else if(urge == DIALOG_URGE.DIALOG_URGE_WIFI) {//Wi-Fi接続管理へ
					KPackageManager kpm = new KPackageManager(mActivity.getApplicationContext());
					long versionCode = kpm.getVersionCode("com.lanretix.android.au_wifi_connect");
					if (versionCode >= 0 && kpm.existsPackageWithStub("com.lanretix.android.au_wifi_connect", true)
							&& KPackageManager.isPackageEnabled(mActivity.getApplicationContext(), "com.lanretix.android.au_wifi_connect")) {
					      //Wi-Fi接続管理の存在確認
						if (versionCode >= 4000000L) {
							Intent intent = new Intent();
							intent.setClassName("com.lanretix.android.au_wifi_connect", "jp.co.netvision.WifiConnect.WifiConnectSet");
							mActivity.startActivity(intent);
						} else {
							Intent intent = new Intent();
							intent.setClassName("com.lanretix.android.au_wifi_connect", "jp.co.netvision.WifiConnect.WifiConnectManual");
							mActivity.startActivity(intent);
						}
					} else {
						//Wi-Fi接続管理なし はandroid標準の設定画面へ遷移
						Intent intent = new Intent("android.settings.WIFI_SETTINGS");
						mActivity.startActivity(intent);
					}
					if (mEventListener != null) {
						mEventListener.downloadCancel();
					}
				} else {
					if (mEventListener != null) {
						mEventListener.downloadCancel();
					}
				}
			}
		};
		dialogManager.showDialog(DialogType.PROMPTING_WIFI_DOWNLOAD, listener, param);
	}

	public interface EventListener {
		public void downloadCancel();
		public void downloadError();
		public void downloadSuccess();
	}

	/**
	 * Implemented by the host screen. It runs the dialogs, the auth reloads, the outside
	 * activities and the pre-download start and end signals that this class asks for.
	 */
	public interface DownloadHandler {
		public void finishDownloadProcess();
		public void onDialogHandler(int aStatus, final DialogCallback aCallback);
		public void onDefaultHandler();
		public void onAuthErrorHandler(LogicType aLogicType, LogicParameter aParam);
		public void onShowSetAuoneIdConfirmDialog(String errorMessage, boolean withIgnore, boolean activateAuthentication);
		public void onCallOuterActivity(Intent intent);
		public void onReloadMarketAuth(final Runnable runnable);
		public void startPreDownloading();
		public void endPreDownloading();
		public Activity onGetActivity();
		public void errorProcess(Throwable e);
	}

	/**
	 * Drops every host reference. The only null check among the later steps is in errorProcess.
	 */
	public void clean() {
		mActivity = null;
		mDownloadHandler = null;
		dialogManager = null;
		marketAuthManager = null;
		logicManager = null;
		deviceInfoWrapper = null;
		appInfo = null;
		mChecker = null;
	}

	/**
	 * インストーラが無効の場合のダイアログを表示する
	 * 
	 * インストール先を選択する画面でインストーラを選んだ場合、
	 * 無効になっている場合はダイアログで通知するとともに、マーケットを終了する。
	 * 
	 * @param activity
	 *            呼び出しもとのアクティビティ
	 */
	public static void showInstallerDisabledDialogAndFinish(final Activity activity) {
		// Any event from the dialog, whatever the choice, finishes the given activity.
		DialogManager manager = DialogManager.getInstance();
		manager.showDialog(DialogType.DISABLED_KDDI_INSTALLER,
				new DialogCallback() {
					@Override
					public void dialogEvent(DIALOG_URGE aUrge, DialogParameter aParameter) {
						// 何もせず、画面を表示したアクティビティを終了させる
						activity.finish();
					}
				}, null);
	}
	
	public static void showInstallerNotEquippedDialog(final Activity activity) {
		// Same behaviour as the disabled-installer dialog: any dialog event finishes the activity.
		DialogManager manager = DialogManager.getInstance();
		manager.showDialog(DialogType.NOT_EQUIPPED_KDDI_INSTALLER,
				new DialogCallback() {
					@Override
					public void dialogEvent(DIALOG_URGE aUrge, DialogParameter aParameter) {
						// 何もせず、画面を表示したアクティビティを終了させる
						activity.finish();
					}
				}, null);
	}
	
	public boolean onKeyDown(KeyEvent event) {
		// Forwards keys only after showBuRegistrationDialog has created the registration manager;
		// before that it returns false.
		if(mBuRegistrationManager != null) {
			return mBuRegistrationManager.onKeyDown(event);
		}
		return false;
	}

	public static String calculateDataSize(Context aContext, String aDataSize) {
		// Empty or non-positive sizes give "", and a non-numeric size throws. The value is divided
		// by 1024 for KB with a floor of 1. Example: "512" gives "1"+kb; "1572864" is 1536 KB,
		// above 1024, so 1.5 → "1.5"+mb; "1500000" gives 1.4305… → "1.4"+mb.
		if (TextUtils.isEmpty(aDataSize)) {
			return "";
		}
		double dataSize = Double.parseDouble(aDataSize);
		if (dataSize <= 0.0) {
			return "";
		}
		double dataSizeKB = dataSize/1024;
		double dataSizeKBMin1KB = dataSizeKB > 1.0 ? dataSizeKB : 1.0;
		if (dataSizeKB > 1024) {
			double dataSizeMB = dataSizeKBMin1KB/1024;    
			dataSizeMB = rounding(dataSizeMB, 1);
			return String.valueOf(dataSizeMB)+ aContext.getResources().getString(R.string.appdetail_mb);
		} else {
			return String.valueOf((int)dataSizeKBMin1KB) + aContext.getResources().getString(R.string.appdetail_kb);
		}
	}
	  
	/**
	 * 小数のまるめ処理を行います。
	 * @param aNumber 丸める数値
	 * @param aPrecision 精度
	 * @return 丸めた数値
	 */
    private static double rounding(double aNumber, int aPrecision) {
    	// Building the BigDecimal from the string form keeps the printed decimal digits, so
    	// HALF_UP works on them. Example: 1.25 with precision 1 gives 1.3, and 1.24 gives 1.2.
    	if (aNumber == 0) return 0;
       	BigDecimal bd = new BigDecimal(String.valueOf(aNumber));
    	bd = bd.setScale(aPrecision, RoundingMode.HALF_UP);
    	return bd.doubleValue();
    }

    private void showBuRegistrationDialog() {
    		// The manager is kept in a field so onKeyDown can forward key events to the open
    		// registration dialog.
    		mBuRegistrationManager = new BuRegistrationManager(mActivity, dialogManager, logicManager);
    		mBuRegistrationManager.setCallBackListener(null);
    		mBuRegistrationManager.showRegistrationDialog();
    }

}
