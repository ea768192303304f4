/*
 * Runs a one-time or automatic update over a list of app records and returns the apps it could not
 * update in place. It first keeps installed apps whose server version code is newer and that are
 * not already being processed, then confirms them with InstallUtil. It fetches permission lists
 * and consent data in batches of 50, then handles the apps one at a time. For each app that passes
 * the checks it requests a download URL and posts a DownloadExecuter to mHandler. The background
 * thread then blocks until mListener or the executer clears the shared mWaitUpdate flag. Apps that
 * fail a check or hit an error go into the result under RESULT_UPDATABLE_APPS, while queued apps
 * and apps whose URL request fails are left out.
 */
package com.lanretix.market.logic;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.lanretix.market.R;
import com.lanretix.market.data.ApplicationInfo;
import com.lanretix.market.data.Consent;
import com.lanretix.market.data.ConsentApps;
import com.lanretix.market.data.DownloadAbortManager;
import com.lanretix.market.data.PrivacyPolicyData;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.CriticalException;
import com.lanretix.market.exception.NoParameterException;
import com.lanretix.market.exception.TelegramException;
import com.lanretix.market.exception.UnmountExternalStrageException;
import com.lanretix.market.logic.telegram.TelegramPostAppConsentDetailUrl;
import com.lanretix.market.logic.telegram.TelegramPostAppDownload;
import com.lanretix.market.logic.telegram.TelegramPostPermissionNameList;
import com.lanretix.market.service.ApkData;
import com.lanretix.market.service.ApkInstallManager;
import com.lanretix.market.service.DownloadHelper;
import com.lanretix.market.ui.ConsentJudge;
import com.lanretix.market.util.InstallUtil;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.KPackageManager;
import com.lanretix.market.util.KStaticInfo;
import com.lanretix.market.util.KStringUtil;
import com.lanretix.market.xml.XApplication;
import com.lanretix.market.xml.XDl;
import com.lanretix.market.xml.XResult;
import com.lanretix.market.xml.XRoot;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 一回上げアップデート/自動アップデートを実行するロジック。<br>
 * 
 */
public class LogicUpdateOnce extends LogicBase {

	/**
	 * Marker string. When the permission request fails, it is the only element of an app's
	 * permission list, and both updateApps and getConsentMap look for it.
	 */
	private static final String ERROR = "ERROR";

	/** 処理モード：一回上げアップデート */
	public static final int MODE_UPDATE_ONCE = 1;
	
	/** 処理モード：自動アップデード */
	public static final int MODE_AUTO_UPDATE = 2;

	/** 処理モード：(スマパス版)一回上げアップデート */
	public static final int MODE_UPDATE_ONCE_372 = 3;
	
	/** 引数キー：処理モード(O) */
	public static final String PARAM_UPDATE_MODE = "update_mode";

    /** 引数キー：アプリリスト */
    public static final String PARAM_APP_LIST = "app_list";

    /** 引数キー：バックグラウンド */
    public static final String PARAM_IS_BACKGROUND = "PARAM_IS_BACKGROUND";

    /** 結果：アップデート可能なアプリリスト */
    public static final String RESULT_UPDATABLE_APPS = "updatable_apps";

	/**
	 * Batch size for the permission and consent requests; for example, 120 apps are sent as
	 * batches of 50, 50 and 20.
	 */
	private static final int MAX_COUNT = 50;
	
	/**
	 * Replaced on each run by PARAM_UPDATE_MODE; it selects the referer id and whether progress
	 * dialogs are shown.
	 */
	private int mUpdateMode = MODE_AUTO_UPDATE;
	private KPackageManager mPm = null;
	/**
	 * Bound to the looper of the thread that creates this object, so each DownloadExecuter runs
	 * there and not on the background thread that waits for it.
	 */
	private Handler mHandler = new Handler(Looper.myLooper());
	private boolean mIsBackground = false;
	/**
	 * Volatile because the listener and DownloadExecuter clear it on another thread while
	 * updateApps polls it.
	 */
	private volatile boolean mWaitUpdate = false;
	/**
	 * Starts true and is set false after one hash-mismatch retry in
	 * getDownloadUrlAndCopyProtection, so that recursion runs at most once per instance.
	 */
	private boolean mRequestApkSize = true;
	private boolean mIsBgDomain = false;

    /**
     * Only finish, error and cancel matter here: each one clears mWaitUpdate and releases the wait
     * loop in updateApps for the next app, and the other callbacks do nothing.
     */
    private ApkInstallManager.EventListener mListener = new ApkInstallManager.EventListener() {
		@Override
		public boolean isDlOnly() {
			return false;
		}
		@Override
		public void onUninstalled(String packageName, String appName) {
		}
		@Override
		public void onProgress(String packageName, String appName,
				int downloadSize, int currentdlsize) {
		}
		@Override
		public void onPreInstall(String packageName, String appName) {
		}
		@Override
		public void onInstalled(String packageName, String appName) {
		}
		@Override
		public void onFinish(String packageName, String appName, boolean isFactoryFree) {
			mWaitUpdate = false;
		}
		@Override
		public void onError(String packageName, String appName,
				int errorType, String errorMsg) {
			mWaitUpdate = false;
		}
		@Override
		public void onDownloaded(String packageName, String appName,
				File file) {
		}
		@Override
		public void onConnected(String packageName, String appName) {
		}
		@Override
		public void onCanceled(String packageName, String appName) {
			mWaitUpdate = false;
		}
	};
	

    /**
     * コンストラクタ
     */
	public LogicUpdateOnce() {
		super();
	}


    /**
     * 初期化を行います。
     */
	@Override
	public void initialize(Context context , LogicManager logicManager,
			LogicType logicType , LogicCallback callback) {
		super.initialize(context, logicManager, logicType, callback);
		// Needed by enableUpdate, the permission-change check and the signature lookup;
		// onPostExecuteLogic releases it.
		mPm = new KPackageManager(context);
	}

	
	@Override
	protected LogicParameter doInBackgroundLogic(LogicParameter param) throws AppException {
		//一回上げアップデートまたは自動アップデートが無効化されていたら何もせずに終わる
		ApkInstallManager installer = ApkInstallManager.getInstance();
		// Returning null here means no result parameter at all, not an empty one.
		if (!installer.isInstallerEnabled()) {
			return null;
		}

        //引数で渡された処理モードを判定する
        mUpdateMode = (Integer)param.get(PARAM_UPDATE_MODE);

        //bgdomain利用有無
        mIsBgDomain = param.isBgDomain;

        List<ApplicationInfo> appInfoList = (List<ApplicationInfo>) param.get(PARAM_APP_LIST);
		if (appInfoList == null) {
			return null;
		}
		// The background flag is optional; when the key is absent, mIsBackground keeps its
		// previous value, false by default.
		if (param != null && param.containsKey(PARAM_IS_BACKGROUND)) {
            //BGダウンロードが指定された場合のフラグ設定
			Boolean isBg = (Boolean)param.get(PARAM_IS_BACKGROUND);
			mIsBackground  = isBg.booleanValue();
		}
		
        //アプリアップデート処理
		List<ApplicationInfo> finishApp = updateApps(appInfoList);

		//結果にアップデート可能なアプリリストをセット
		LogicParameter result = new LogicParameter();
		// When updateApps returns null (bad mode, nothing eligible, nothing updatable), the result
		// is returned without the key.
		if (finishApp != null) {
			result.put(RESULT_UPDATABLE_APPS, finishApp);
		}
		
		return result;
	}

	@Override
	protected void onPostExecuteLogic(LogicParameter result) throws AppException {

		mPm = null;

		// The parameter built in doInBackgroundLogic goes back to the caller through the base
		// class.
		callTaskEnd(result);
	}

	@Override
	protected void onCancelledLogic() {
	}

	@Override
	protected void onPreExecuteLogic() {
	}
	
	/**
	 * Queues one app on the installer and registers mListener first, so the installer's callbacks
	 * can clear mWaitUpdate for that app.
	 */
	private class DownloadExecuter implements Runnable {
		
	    private ApplicationInfo mAppInfo = null;
	    private String mUrl = null;
	    private String mCopyProtection = null;
	    private String mInstallLocation = null;
	    private String mBinaryHash = null;
	    
	    public DownloadExecuter(ApplicationInfo appInfo, String url, String copyProtection, String installLocation, String binaryHash) {
	    	mAppInfo = appInfo;
	    	mUrl = url;
	    	mCopyProtection = copyProtection;
	    	mInstallLocation = installLocation;
	    	mBinaryHash = binaryHash;
	    }
	    
		@Override
		public void run() {
			
			ApkInstallManager installer = ApkInstallManager.getInstance();
			installer.addListener(mListener);
			
			if(mAppInfo == null){
				KLog.i("LogidUpdateOnce", "アプリ情報がnullのためダウンロード処理をスキップします。");
				return;
			}
			String provideTarget = mAppInfo.getProvideTarget();
			try {
				if (mIsBackground) {
					installer.putQueueForBackground(mAppInfo, mUrl, mCopyProtection, mInstallLocation, getRefererId(provideTarget), mBinaryHash);
				} else {
					installer.putQueue(mAppInfo, mUrl, mCopyProtection, mInstallLocation, getRefererId(provideTarget), mBinaryHash);
				}

			} catch (CriticalException e) {
				mWaitUpdate = false;
			} catch (UnmountExternalStrageException e) {
				mWaitUpdate = false;
			}
		}
	}
	
    /**
     * アップデートアプリ情報リストから、アプリアップデートを実行します。
     * @param appInfoList  アプリリスト
     * @return  結果
     */
	private List<ApplicationInfo> updateApps(List<ApplicationInfo> appInfoList) {

		if (appInfoList == null)
			return null;

		// Any other mode value makes the whole run produce no result.
		if(mUpdateMode != MODE_UPDATE_ONCE 
				&& mUpdateMode != MODE_AUTO_UPDATE 
				&& mUpdateMode != MODE_UPDATE_ONCE_372){
			return null;
		}
		
		ApkInstallManager installer = ApkInstallManager.getInstance();
		
		List<ApplicationInfo> appList = new ArrayList<ApplicationInfo>();
		List<String> mPackageList = new ArrayList<String>();

		for (ApplicationInfo info : appInfoList) {

			if (!enableUpdate(info)) {
				continue;
			}

			// 同一アプリインストール中状態の確認
			ApkData data = installer.getApkData(info.getPackageName());
			// An app already being installed or uninstalled is skipped. The lock on data keeps the
			// state check and overWriteDlOnlyStatus together against other code that locks the
			// same ApkData.
			if (null != data) {
				//アプリの進捗情報を確認する
				synchronized (data) {
					if (data.state.working()) {
						// インストール＆アンインストール時の処理中フラグをオフに変更
						data.overWriteDlOnlyStatus();
						continue;
					}
				}
			}
			//アップデートを可能とする
			appList.add(info);
		}

		if (appList.size() == 0) {
			return null;
		}

		// 対象アプリのパッケージ配列を作成
		for (ApplicationInfo info : appList) {
			mPackageList.add(info.getPackageName());
		}

		// インストールされているアプリのパッケージ名とバージョンコードとの比較を行う
		Object[] checkResults = InstallUtil.checkRepeatUpdateAvailable(mPackageList, context, null);
		List<String> pkgList = (List<String>)checkResults[0];

		// 対象アプリリスト再生成
		List<ApplicationInfo> updateList = new ArrayList<ApplicationInfo>();
		for (ApplicationInfo info : appList) {
			// 更新可能と判断されたアプリをupdateListへ追加
			if (pkgList.indexOf(info.getPackageName()) != -1){
				updateList.add(info);
			}
		}

		// In the one-time modes the status is published, and onProgressUpdate shows a not-target
		// or error dialog; auto-update ends silently.
		if (updateList.size() == 0) {
			// 対象アプリなし
			if(mUpdateMode == MODE_UPDATE_ONCE || mUpdateMode == MODE_UPDATE_ONCE_372){
				Integer result = (Integer)checkResults[1];
				publishProgress(result);
			}
			return null;
		}
		
		// Index 0 is the permission map and index 1 is the consent map, both keyed by application
		// id.
		Object[] res = getPermissionAndConsent(updateList);
		
		@SuppressWarnings("unchecked")
		Map<String,List<String>> permissionNameList = (Map<String,List<String>>)res[0];
		
		@SuppressWarnings("unchecked")
		Map<String, ConsentApps> consentMap = (Map<String, ConsentApps>)res[1];
		
		DownloadHelper downloadHelper = new DownloadHelper(context);
		// Without the installer every remaining app goes to finishApp and nothing is downloaded.
		boolean enableInstaller = downloadHelper.hasKddiInstaller();
		
		List<ApplicationInfo> finishApp = new ArrayList<ApplicationInfo>();

		ConsentJudge consentJudge = new ConsentJudge(context);
		
		KLog.endProcess("マイアプリ(全てアップデート)", null);
		// Apps added to finishApp are returned to the caller for handling elsewhere. Apps that are
		// queued, or whose URL request fails, are in neither list afterwards.
		for (ApplicationInfo info : updateList) {
			if (info == null) continue;
			if (permissionNameList == null) continue;
			List<String> permissionList = permissionNameList.get(info.getApplicationId());
			// No permission entry for this id means the app is not updated here and is returned
			// instead.
			if (permissionList == null) {
				finishApp.add(info);
				continue;
			}
			
			boolean isError = false;
			// Any ERROR marker means the permission request failed for this app's batch.
			for (String permissionName : permissionList) {
				if (ERROR.equals(permissionName)) {
					isError = true;
					break;
				}
			}
			if (isError) {//Permission取得処理でエラーが発生した場合
				finishApp.add(info);
			} else {
				
				if (mUpdateMode == MODE_AUTO_UPDATE) {
					// In auto mode an app whose isAutoUpdate check fails is returned, not updated.
					if (!info.isAutoUpdate(context, 1)) {
						finishApp.add(info);
						continue;
					}
				}
				
				// A certified app gets an empty list in getPermissionList, so for it the check
				// receives no permission names.
				if (!enableInstaller || mPm.isNotCertifiedAndChangePermission(info.getPackageName(), info.getCertified(), permissionList)) {
					// インストーラがない、または未認証アプリでPermissionが変更されている場合は対象外
					finishApp.add(info);
				} else {
					if (consentMap != null) {
						ConsentApps targetConsentApps = consentMap.get(info.getApplicationId());
						// A changed consent sends the app back to the caller so the user can
						// review it, and it is not updated here.
						boolean isChanged = consentJudge.hasChangeInConsents(targetConsentApps);
						if (isChanged) {
							//同意事項に変更があった場合一回あげアップデートの対象から外しクライアント画面へ遷移させる
							finishApp.add(info);
							continue;
						}
					}
					
					String[] params = getDownloadUrlAndCopyProtection(info);
					// A null array means the download request failed; the app is dropped without
					// being returned.
					if (params == null || params.length != 6) {
						// ダウンロードURL取得時にエラーが発生
						continue;
					}
					String dlUrl = params[0];
					String copyProtection = params[1];
					String installLocation = params[2];
					String binaryHash = params[3];
					String deliveryRootType = params[4];
					String dt = params[5];
					info.setDeliveryRootType(deliveryRootType);
					info.setDt(dt);
					info.setIsBgDomain(mIsBgDomain);
					
					// If any of URL, copy protection or hash is empty, the app is neither queued
					// nor returned.
					if (!TextUtils.isEmpty(dlUrl) && !TextUtils.isEmpty(copyProtection) && !TextUtils.isEmpty(binaryHash)) {
						// 同一アプリのインストールが進捗中か否かの確認
						ApkData data = installer.getApkData(info.getPackageName());
						if (null != data) {
							synchronized (data) {
								if (data.state.working()) {
									// インストール＆アンインストール時の処理中フラグをオフに変更
									data.overWriteDlOnlyStatus();
									continue;
								}
							}
						}
						// Apps are updated one at a time. The flag is set before posting, so a
						// quick listener callback cannot be lost. The loop then polls once per
						// second until a finish, error or cancel callback, or a failed queueing,
						// clears it.
						mWaitUpdate = true;
						DownloadExecuter executer = new DownloadExecuter(info, dlUrl, copyProtection, installLocation, binaryHash);
						mHandler.post(executer);
						
						//アップデート処理完了を待つ
						while(mWaitUpdate) {
							try {
								Thread.sleep(1000L);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				}
				
			}
		}
		KLog.endProcess("CPアプリバージョンアップ", null);
	
		return finishApp;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		// values[0] is the status taken from checkRepeatUpdateAvailable; any other status shows no
		// dialog.
		super.onProgressUpdate(values);
		// 2：対象外、3：エラー
		if(values[0].intValue() == InstallUtil.NOT_TARGET){
			InstallUtil.showNotTargetDialog(context, null);
		}
		else if(values[0].intValue() == InstallUtil.ERROR){
			InstallUtil.showErrorDialog(context, null);
		}
	}
	
	/*
	 * 1アプリ上げの対象かチェックする
	 */
	private boolean enableUpdate(ApplicationInfo info) {
		
		// インストールされているか確認
		if (!mPm.existsPackageWithStub(info.getPackageName(), true)) {
			// Apps not found on the device are never updated.
			return false;
		}
		
		// 公開/配信フラグチェック
		if ("9".equals(info.getPublicFlag()) || "9".equals(info.getDelFlag())) {
			return false;
		}

		// バージョンコードを比較
		int versionCode = KStringUtil.parseInt(info.getApplicationVersionCode(), -1);
		// -1 is the fallback for a missing or unparseable server version code. For example, "12"
		// against installed 11 returns true, while "11" against 11, or "x", returns false.
		if (versionCode == -1) {
			return false;
		}
		if (versionCode > mPm.getVersionCode(info.getPackageName())) {
			return true;
		}

		return false;
	}
	
	/**
	 * 指定のインストール済みアプリのPermissionやConsentの取得
	 * @param updateList
	 * @return
	 */
	private Object[] getPermissionAndConsent(List<ApplicationInfo> updateList){
		
		Map<String,List<String>> permissionMap = new HashMap<String,List<String>>();
		Map<String, ConsentApps> consentMap = new HashMap<String, ConsentApps>();
		List<ApplicationInfo> applicationList = new ArrayList<ApplicationInfo>();
		Map<String,List<String>> tmpPermissionMap;
		Map<String, ConsentApps> tmpConsentMap;

		/*
		 * 下記処理はupdateListに対して、
		 * 50件ごとにPermission名リストや同意事項一覧を取得する。
		 * 50件を満たさない場合は剰余分のアプリ件数に対してAPIアクセスを行う必要がある為
		 * 「50件以上の場合に実行 → for文終了時にまだ実行していなければもう一度APIアクセス」
		 * といった流れになっている
		 */
		for (ApplicationInfo info : updateList) {
			
			applicationList.add(info);
			
			// Sends a full batch as soon as 50 apps have been collected, then starts a new batch.
			if (MAX_COUNT <= applicationList.size()) {
				
				//Permission名リストを取得するAPIアクセス
				tmpPermissionMap = getPermissionList(applicationList);
				
				//同意事項一覧を取得するAPIアクセス
				tmpConsentMap = getConsentMap(applicationList, tmpPermissionMap);
				
				//tmpPermissionMap, tmpConsentMapをそれぞれpermissionMap,consentMapへ加える
				putMapInfo(permissionMap, tmpPermissionMap);
				// A key repeated in a later batch overwrites the earlier entry.
				putMapInfo(consentMap, tmpConsentMap);
				
				//applicationListをクリアしリストの再作成を行う
				applicationList.clear();
			}
		}
		
		// Sends the remainder left after the full batches; for example, 120 apps leave 20 here.
		if (applicationList.size() > 0) {
			
			tmpPermissionMap = getPermissionList(applicationList);
			tmpConsentMap = getConsentMap(applicationList, tmpPermissionMap);
			putMapInfo(permissionMap, tmpPermissionMap);
			putMapInfo(consentMap, tmpConsentMap);
		}
		
		return new Object[] { permissionMap, consentMap };
	}
	
	private <T> void putMapInfo(Map<String,T> putMap, Map<String,T> tmpMap){
		// A null batch map is skipped silently, so its apps simply get no entries.
		if (putMap == null || tmpMap == null) return;
		for (String key : tmpMap.keySet()) {
			putMap.put(key, tmpMap.get(key));
		}
	}
	
	/**
	 * Permission名リストの取得
	 * @param appInfoList
	 * @return
	 */
	private Map<String,List<String>> getPermissionList(List<ApplicationInfo> appInfoList){
		
		LogicParameter param = new LogicParameter();
		param.put("KEY_APP_INFO_LIST", appInfoList);
		// Silent mode is set so that this background request runs without user-facing prompts.
		param.isSilentMode = true;
		param.isBgDomain = mIsBgDomain;
		
		Map<String,List<String>> permissionMap = new HashMap<String,List<String>>();
		
		try {
			TelegramPostPermissionNameList telegram = new TelegramPostPermissionNameList(context, param);
			XRoot result = telegramService.getXMLOverConnection(context, telegram);
			
			// Maps each application id from the server to its permission names.
			for(XApplication xApp : result.applications.applications){
				permissionMap.put(xApp.application_id, xApp.permissions.permission_names);
			}
			
			// Certified apps always get an empty list, which replaces any list the server returned
			// for them.
			for(ApplicationInfo info : appInfoList){
				if ("true".equalsIgnoreCase(info.getCertified())) {
					permissionMap.put(info.getApplicationId(), new ArrayList<String>());
				}
			}
		} catch (NoParameterException e) {
			
			// Without parameters every app gets an empty list, treated as having no permissions,
			// not as an error.
			for(ApplicationInfo info : appInfoList)
				permissionMap.put(info.getApplicationId(), new ArrayList<String>());
			
		} catch (TelegramException e) {
			
			// A not-found result also yields empty lists; any other server error marks the whole
			// batch with ERROR.
			if (XResult.RESULT_CODE_NOT_FIND == e.serverResultCode) {
				
				for(ApplicationInfo info : appInfoList)
					permissionMap.put(info.getApplicationId(), new ArrayList<String>());
				
			} else {
				
				// One error list is shared by every app in the batch.
				List<String> error = new ArrayList<String>();
				error.add(ERROR);
				for(ApplicationInfo info : appInfoList)
					permissionMap.put(info.getApplicationId(), error);
			}
			
		} catch (AppException e) {
			
			// Any other failure marks the whole batch with ERROR, which also stops the consent
			// request for it.
			List<String> error = new ArrayList<String>();
			error.add(ERROR);
			for(ApplicationInfo info : appInfoList)
				permissionMap.put(info.getApplicationId(), error);
			
		}
		
		return permissionMap;
	}
	
	/**
	 * 指定パッケージのダウンロードURLと、コピープロテクションの取得
	 * @param appInfo
	 * @return String[] 0 : ダウンロードURL 1 : コピープロテクション 2 : インストール先 3 : binary_hash 4 : 配信ルート種別 5 : dt
	 */
	private String[] getDownloadUrlAndCopyProtection(ApplicationInfo appInfo) {
		TelegramPostAppDownload.LogicPrameterForPostAppDownload data = new TelegramPostAppDownload.LogicPrameterForPostAppDownload();
		data.isSilentMode = true;
		data.setApplicationId(appInfo.getApplicationId());
		data.setPackageName(appInfo.getPackageName());
		// Sends the installed version code so the server can answer for this upgrade.
		data.setApplicationVersion(String.valueOf(appInfo.getLocalVersionCode()));
		data.setReferer(getRefererId(appInfo.getProvideTarget()));
		data.setMarketVersion(KStaticInfo.getVersionName());
		data.setProvideTarget(appInfo.getProvideTarget());
		data.setBackground(mIsBackground);
		data.setRequestApkSize(mRequestApkSize);
		data.setDownloadAppPackageName(appInfo.getPackageName());
		// BG利用有無設定
		data.isBgDomain = mIsBgDomain;
		data.setWarnningFlag(true);
		
		// The installed package's certificate is sent only when a signature is available.
		byte[] sig = mPm.getSignature(appInfo.getPackageName());
		if (sig != null) {
			data.setSignature(mPm.loadCert(sig));
		}
		
		String dlUrl = null;
		String copyProtection = null;
		String installLocation = null;
		String binaryHash = null;
		String deliveryRootType = null;
		String dt = null;
		
		try {
			TelegramPostAppDownload telegram = new TelegramPostAppDownload(context, data);
			XRoot result = telegramService.getXMLOverConnection(context, telegram);

			// A null root counts as a failed request, and updateApps drops the app.
			if (result == null) {
				// Telegramの通信に失敗()
				return null;
			}
			XDl xDl = result.dl;
			if (xDl != null) {
				dlUrl = xDl.dl_url;
				installLocation = xDl.install_location;
				binaryHash = xDl.binary_hash;
				deliveryRootType = xDl.delivery_root_type;
				dt = xDl.dt;
				
				DownloadAbortManager abortMan = new DownloadAbortManager(context);
				// 中断用アプリ情報が取得でき、そのbinary_hashが現在取得したbinary_hashと一致しない場合は
				// URLが既に無効になっている可能性があるので中断情報を全て削除し再取得を行う
				if (mRequestApkSize && abortMan.checkAvailableAbortData(appInfo.getApplicationId())
						&& !abortMan.compareBinaryHash(appInfo.getApplicationId(), binaryHash)) {
					
					//以降XMLのリトライがあってはならない
					mRequestApkSize = false;
					
					KLog.i("DL中断再開", "ハッシュ不一致=>中断情報削除し、URL再取得を行います。");
					// マネージャーから呼び出し
					ApkInstallManager manager = ApkInstallManager.getInstance();
					// 中断情報を全て削除する
					manager.deleteAbortData();
					// 再取得
					return getDownloadUrlAndCopyProtection(appInfo);
				} else {
					KLog.i("DL中断再開", "ハッシュ比較スキップ。");
				}
			}
			// Copy protection comes from the telegram object, so it is set even when dl is
			// missing; the URL is then null and updateApps skips the app.
			copyProtection = telegram.getCopyProtection();
		} catch (AppException e) {
			return null;
		}

		// This order matches the indexes 0 to 5 that updateApps reads.
		return new String[] {dlUrl, copyProtection, installLocation, binaryHash, deliveryRootType, dt};
	}
	
	private String getRefererId(String provideTarget) {
		String refererId = null;
		// In auto mode the provide target picks the referer: "1" and "2" have their own ids, and
		// any other value, including null, uses the notification id.
		switch (mUpdateMode) {
		case MODE_UPDATE_ONCE:
			refererId = context.getString(R.string.referer_id_my_download);
			break;
		case MODE_UPDATE_ONCE_372:
			refererId = context.getString(R.string.referer_id_my_download_for_smartpass_372);
			break;
		case MODE_AUTO_UPDATE:
			KLog.d(LogicUpdateOnce.class.getSimpleName(), "提供形態() => (" + provideTarget + ")");
			if ("1".equals(provideTarget)) {
				refererId = context.getString(R.string.referer_id_auto_update_apps);
			} else if ("2".equals(provideTarget)) {
				refererId = context.getString(R.string.referer_id_auto_update_apps_for_single);
			} else {
				refererId = context.getString(R.string.referer_id_notification);
			}
			break;
		default:
			refererId = context.getString(R.string.referer_id_from_outside);
			break;
		}
		return refererId;
	}

	private Map<String, ConsentApps> getConsentMap(List<ApplicationInfo> appList, 
			Map<String,List<String>> permissionMap) {
		
		Map<String, ConsentApps> result = new HashMap<String, ConsentApps>();
		boolean isConsent = true;
		
		// If any list in this batch holds ERROR, consent is not requested, and every app gets an
		// empty ConsentApps.
		for (String key : permissionMap.keySet()) {
			List<String> permissionList = permissionMap.get(key);
			
			for (String permissionName : permissionList) {
				if (ERROR.equals(permissionName)) {
					isConsent = false;
					break;
				}
			}
		}
		
		if (!isConsent) {
			putEmptyConsent(appList, result);
			return result;
		}
		
		List<String> applicationIdList = new ArrayList<String>();
		for (ApplicationInfo info : appList) {
			applicationIdList.add(info.getApplicationId());
		}
		
		LogicParameter param = new LogicParameter();
		param.put("KEY_APPLICATION_ID_LIST", applicationIdList);
        param.isBgDomain = mIsBgDomain;
		TelegramPostAppConsentDetailUrl telegram = new TelegramPostAppConsentDetailUrl(context, param);

		try {
			XRoot root = telegramService.getXMLOverConnection(context, telegram);
			// A null root, or a response with neither application section, is handled as an
			// AppException, so the apps without an entry are marked with an error.
			if(root == null){
				// パースエラー
				throw new AppException();
			}
			List<XApplication> xApplications1 = null;
			List<XApplication> xApplications2 = null;

			// The type-1 section holds consent lists and the type-2 section holds privacy
			// policies; an app in both keeps the type-2 entry, which is put last.
			if(root.applicationsType1 != null)
				xApplications1 = root.applicationsType1.applications;
			if(root.applicationsType2 != null)
				xApplications2 = root.applicationsType2.applications;
			
			boolean isExistApps1 = xApplications1 != null && !xApplications1.isEmpty();
			boolean isExistApps2 = xApplications2!= null && !xApplications2.isEmpty();
			
			if(!isExistApps1 && !isExistApps2){
				// パースエラー
				throw new AppException();
			}
				
			if(isExistApps1){
				for (XApplication app : xApplications1){
					// A missing id stops parsing; entries already added stay, and the catch below
					// fills in only the apps still missing.
					if (app.application_id == null) {
						// アプリケーションID取得失敗
						throw new TelegramException();
					}
					List<Consent> consentList = Consent.consentFromXApplication(app);
					ConsentApps apps = new ConsentApps(consentList, app.application_id);
					result.put(app.application_id, apps);
				}	
			}

			if(isExistApps2){
				for (XApplication app : xApplications2){
					if (app.application_id == null) {
						// アプリケーションID取得失敗
						throw new TelegramException();
					}
					PrivacyPolicyData policy = PrivacyPolicyData.privacyPolicyFromXApplication(app);
					ConsentApps apps = new ConsentApps(policy, app.application_id);
					result.put(app.application_id, apps);
				}	
			}
			
			//取得できなかった同意事項の数だけ空のConsentAppsを追加する
			putEmptyConsent(appList, result);
			
		} catch (TelegramException e) {
			//404時は全件空で
			if (XResult.RESULT_CODE_NOT_FIND == e.serverResultCode) {
				putEmptyConsent(appList, result);
			} else {
				putErrorConsent(appList, result);
			}
		} catch (AppException e) {
			putErrorConsent(appList, result);
		}
		
		return result;
	}

	/**
	 * Fills only ids that are still missing, so parsed entries are never replaced.
	 */
	private void putEmptyConsent(List<ApplicationInfo> appList, Map<String, ConsentApps> consentMap) {
		//空のConsentAppsを追加
		for (ApplicationInfo info : appList) {
			if (!consentMap.containsKey(info.getApplicationId())) {
				consentMap.put(info.getApplicationId(), new ConsentApps());
			}
		}
	}

	/**
	 * The error state is a single Consent with isError set, wrapped in a ConsentApps for each
	 * missing id.
	 */
	private void putErrorConsent(List<ApplicationInfo> appList, Map<String, ConsentApps> consentMap) {
		//errorを設定したConsentAppsを追加
		for (ApplicationInfo info : appList) {
			if (!consentMap.containsKey(info.getApplicationId())) {
				Consent consent = new Consent();
				consent.isError = true;
				
				List<Consent> consentList = new ArrayList<Consent>();
				consentList.add(consent);
				
				ConsentApps apps = new ConsentApps(consentList, info.getApplicationId());
				consentMap.put(info.getApplicationId(), apps);
			}
		}
		
	}
}
