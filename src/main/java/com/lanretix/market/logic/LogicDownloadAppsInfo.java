/*
 * Sends the download request for one app of a batch download and turns the server's XML reply into
 * a LogicParameter. dlApps first stops if an install for the same package is already working, or
 * if a pending batch cancel names exactly this app. getDownloadUrlAndCopyProtection then builds
 * and sends a TelegramPostAppDownload, and getAppDownloadParameter reads either a dl block, whose
 * values are copied onto the ApplicationInfo, or a purchase block. A binary hash mismatch with
 * stored abort data causes one re-request. onPostExecuteLogic closes the progress dialog and ends
 * the task.
 */
package com.lanretix.market.logic;

import android.content.Context;
import android.text.TextUtils;

import com.lanretix.market.R;
import com.lanretix.market.data.ApplicationInfo;
import com.lanretix.market.data.DataManager;
import com.lanretix.market.data.DownloadAbortManager;
import com.lanretix.market.dialog.DialogALMLManager;
import com.lanretix.market.dialog.DialogManager;
import com.lanretix.market.dialog.DialogType;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.TelegramException;
import com.lanretix.market.logic.telegram.TelegramPostAppDownload;
import com.lanretix.market.service.ApkData;
import com.lanretix.market.service.ApkInstallManager;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.KPackageManager;
import com.lanretix.market.util.KStaticInfo;
import com.lanretix.market.xml.XRoot;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link LogicDownloadApps}向けに一括DLタスクをサービス毎で実施するロジック
 * 
 *
 */
public class LogicDownloadAppsInfo extends LogicBase {

	/**
	 * The tag takes LogicDownloadApps's simple name, so log lines from this class appear under
	 * that class's tag.
	 */
	private static final String TAG = 
			LogicDownloadApps.class.getSimpleName();

	/** DL(INPUT)：password_kbn */
	public static final String PARAM_PASSWORD_KBN = "password_kbn";
	/** DL(INPUT)：security_pass */
	public static final String PARAM_SECURITY_PASS = "security_pass";
	/** DL(INPUT)：アプリ情報 */
	public static final String PARAM_APP_INFO = "app_info";
	/** DL(INPUT)：参照元ID */
	public static final String PARAM_REFERER_ID = "referer_id";
	/** DL(INPUT)：取引ID */
	public static final String PARAM_TRANSACTION_ID = "transaction_id";
	/** DL(INPUT)：モード */
	public static final String PARAM_MODE = "mode";

	//ダウンロードフラグ(戻り値のKEY)
	/**
	 * DL_出力(OUTPUT)：copy_protection
	 */
	public static final String DL_COPY_PROTECTION = "copy_protection";

	/**
	 * DL_出力(OUTPUT)：install_location
	 */
	public static final String DL_INSTALL_LOCATION = "install_location";

	/**
	 * DL_出力(OUTPUT)：url
	 */
	public static final String DL_URL = "url";

	/**
	 * DL_出力(OUTPUT)：updatable_app
	 */
	public static final String DL_UPDATABLE_APP = "updatable_app";

	/**
	 * DL_出力(OUTPUT)：mode
	 */
	public static final String DL_MODE = "mode";

	/**
	 * DL_出力(OUTPUT)：agreement_title
	 */
	public static final String DL_AGREEMENT_TITLE = "agreement_title";

	/**
	 * DL_出力(OUTPUT)：agreement_explanation
	 */
	public static final String DL_AGREEMENT_EXPLANATION = "agreement_explanation";

	/**
	 * DL_出力(OUTPUT)：agreement_body
	 */
	public static final String DL_AGREEMENT_BODY = "agreement_body";

	/**
	 * DL_出力(OUTPUT)：warning_message
	 */
	public static final String DL_WARNING_MESSAGE = "warning_message";

	/**
	 * DL_出力(OUTPUT)：transaction_id
	 */
	public static final String DL_TRANSACTION_ID = "transaction_id";

	/**
	 * DL_出力(OUTPUT)：password_info
	 */
	public static final String DL_PASSWORD_INFO = "password_info";

	/**
	 * DL_出力(OUTPUT)：pay_over_flg
	 */
	public static final String DL_PAY_OVER_FLG = "pay_over_flg";

	private Context mContext = null;
	/**
	 * Created in initialize and set to null in onPostExecuteLogic, so a new request needs
	 * initialize to run again first.
	 */
	private KPackageManager mPm = null;

	/**
	 * Starts true and is set false only before a hash-mismatch re-request. Nothing resets it, so
	 * the second request skips the hash check, which limits the retry to one.
	 */
	private boolean mRequestApkSize = true;	//APKサイズ取得要求フラグ
	/**
	 * Kept so the re-request made after a hash mismatch reuses the caller's referer while the
	 * other optional values are sent blank.
	 */
	private String mInitialParamRefererId = null; // 引数のリファラを退避

	@Override
	public void initialize(Context context,
            LogicManager logicManager,
            LogicType logicType,
            LogicCallback logicCallback) {
		
		super.initialize(context, logicManager, logicType, logicCallback);
		mContext = context;
		mPm = new KPackageManager(context);
	}

	@Override
	protected void onPreExecuteLogic() {

	}

	@Override
	protected LogicParameter doInBackgroundLogic(LogicParameter logicParam)
			throws AppException {

		return dlApps(logicParam);

	}

	@Override
	protected void onPostExecuteLogic(LogicParameter logicParam)
			throws AppException {

		// Releases the package manager once the background request has finished.
		mPm = null;
		DialogALMLManager dm = DialogALMLManager.getInstance();

		// Closes the progress dialog through the ALML dialog manager when it holds an activity,
		// otherwise through the plain dialog manager.
		if (dm.hasActivity()) {
			dm.finished(DialogType.TELEGRAM_PROGRESS);
		} else {
			DialogManager.getInstance().finished(DialogType.TELEGRAM_PROGRESS);
		}

		callTaskEnd(logicParam);
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		// Any progress report from the task is handled as a telegram error.
		errorProcess(new TelegramException());
	}

	@Override
	protected void onCancelledLogic() {

	}

	/**
	 * APP一括DL処理
	 * 
	 * @param logicParam
	 *            ロジックパラメータ
	 * @return パラメータ
	 * 
	 * @throws AppException 
	 */
	private LogicParameter dlApps(LogicParameter logicParam) throws AppException {

		ApplicationInfo apinfo = (ApplicationInfo) logicParam.get(PARAM_APP_INFO);

		// With no app info, no request is sent and the result is null.
		if (apinfo == null)
			return null;

		//パッケージ名で該当アプリの制御フラグを取得する
		ApkData data = ApkInstallManager.getInstance().getApkData(
				apinfo.getPackageName());

		//制御フラグがNULLではなく、当該アプリが動作中であれば処理中断
		if (data != null) {
			// The working-state check and the status overwrite run under the ApkData's lock. If
			// the package is already working, it is marked download-only and this request ends
			// with null.
			synchronized (data) {
				if (data.state.working()) {
					data.overWriteDlOnlyStatus();
					return null;
				}
			}
		}

		mInitialParamRefererId = (String) logicParam.get(PARAM_REFERER_ID);

		String mode = (String) logicParam.get(PARAM_MODE);
		// A missing mode becomes an empty string, so neither the warning flag nor the agreement
		// flag is set.
		if (mode == null)
			mode = "";

		String securityPass = (String) logicParam.get(PARAM_SECURITY_PASS);
		String passwordKbn = (String) logicParam.get(PARAM_PASSWORD_KBN);
		String transactionId = (String) logicParam.get(PARAM_TRANSACTION_ID);

		DataManager dm = DataManager.getInstance();
		// A pending cancel is consumed only if the last batch list matches this single app. For
		// example, a last list of [com.a] against com.a clears the flag and returns null, while
		// [com.a, com.b] differs in size and the request goes ahead.
		if (dm.cancelLogicDownloadApps) {
			List<ApplicationInfo> downloadList = new ArrayList<ApplicationInfo>();
			downloadList.add(apinfo);
			if (compareLastApplis(dm.lastDownloadApps, downloadList)) {
				dm.cancelLogicDownloadApps = false;
				return null;
			}
		}

		logicParam = getDownloadUrlAndCopyProtection(apinfo, mode,
				transactionId, mInitialParamRefererId, securityPass,
				passwordKbn);

		if (logicParam == null) {
			return null;
		}

		return logicParam;

	}

	/**
	 * 前回のDL対象と今回のDL対象のパッケージ名が一致するか比較する
	 * 
	 * @param lastApps
	 * @param newApps
	 * @return 全て一致すればtrue
	 */
	private boolean compareLastApplis(List<ApplicationInfo> lastApps,
			List<ApplicationInfo> newApps) {

		// Either list being null counts as a mismatch.
		if (lastApps == null || newApps == null)
			return false;

		if (lastApps.size() != newApps.size())
			return false;

		// Compares by index, so the same packages in a different order do not match.
		for (int i = 0; i < lastApps.size(); i++) {
			ApplicationInfo lastApp = lastApps.get(i);
			ApplicationInfo newApp = newApps.get(i);
			if (!lastApp.getPackageName().equals(newApp.getPackageName())) {
				return false;
			}
		}

		return true;
	}

	/**
	 * サーバアプリバージョンの取得 DL URLとcopyprotectionを取得する
	 * 
	 * @param applicationInfo
	 *            ApplicationInfo
	 * @param mode
	 *            String パラメータ
	 * @param transaction_id 
	 * @param refererId
	 * @param security_pass
	 * @param password_kbn
	 * @return LogicParameter パラメータ
	 * @throws AppException
	 */
	private LogicParameter getDownloadUrlAndCopyProtection(
			ApplicationInfo applicationInfo, String mode, String transaction_id, String refererId,
			String security_pass, String password_kbn) throws AppException {

		TelegramPostAppDownload.LogicPrameterForPostAppDownload params = 
				new TelegramPostAppDownload.LogicPrameterForPostAppDownload();

		params.setApplicationId(applicationInfo.getApplicationId());

		// Only for a package the package manager reports as present are its name, version code
		// and, when a signature is found, its certificate sent.
		if (mPm.existsPackageWithStub(applicationInfo.getPackageName(), true)) {
			params.setPackageName(applicationInfo.getPackageName());
			params.setApplicationVersion(String.valueOf(mPm
					.getVersionCode(applicationInfo.getPackageName())));

			byte[] sig = mPm.getSignature(applicationInfo.getPackageName());

			if (sig != null) {
				params.setSignature(mPm.loadCert(sig));
			}
		}

		String provideTarget = applicationInfo.getProvideTarget();
		// リファラが決まらない場合は空のprovide_targetを送る
		String sendProvideTarget = "";
		// An empty provide target is normalized to "" so the comparisons below never see null.
		if(TextUtils.isEmpty(provideTarget)) {
			KLog.i(TAG, 
					"getDownloadUrlAndCopyProtection() : provide_target"
							+ "が設定されていません。(一括DL)");
			provideTarget = "";
		}
		// Without a caller referer, provide target "1" or "2" picks a referer resource and is sent
		// as given. Any other value sends no referer and an empty provide target. A caller referer
		// is always sent along with the provide target as it is.
		if(TextUtils.isEmpty(refererId)) {
			if("1".equals(provideTarget)) {
				params.setReferer(mContext.getString(R.string.referer_id_download_apps));
				sendProvideTarget = provideTarget;
			} else if("2".equals(provideTarget)) {
				params.setReferer(mContext.getString(R.string.referer_id_download_apps_for_single));
				sendProvideTarget = provideTarget;
			} else {
				KLog.i(TAG,
						"getDownloadUrlAndCopyProtection() : provide_target("
								+ provideTarget
								+ ")が不正です。(一括DL)");
				
			}
		} else {
			params.setReferer(refererId);
			sendProvideTarget = provideTarget;
		}
		
		params.setMarketVersion(KStaticInfo
				.getVersionName());

		params.setProvideTarget(sendProvideTarget);

		params.setMode(mode);

		// Mode "1" turns on the warning flag, mode "2" requests the agreement, and any other mode
		// sets neither.
		if ("1".equals(mode)) {
			params.setWarnningFlag(true);
		} else {
			params.setWarnningFlag(false);
		}

		if ("2".equals(mode)) {
			params.setAgreement(true);
		}

		// Null optional values leave the matching request fields unset.
		if (security_pass != null) {
			params.setSecurityPass(security_pass);
		}
		
		if (password_kbn != null) {
			params.setPasswordKbn(password_kbn);
		}

		if (transaction_id != null ) {
			params.setTransactionId(transaction_id);
		}
		
		if(mRequestApkSize){
			params.setRequestApkSize(true);	//APKサイズリクエストフラグON
		}else{	
			params.setRequestApkSize(false);	//APKサイズリクエストフラグOFF
		}
		params.setDownloadAppPackageName(applicationInfo.getPackageName());

		try {
			TelegramPostAppDownload telegram = new TelegramPostAppDownload(context,
					params);

			XRoot resp = telegramService.getXMLOverConnection(
					context, telegram);

			// A null reply is treated as a failed download and returns null.
			if (resp == null) {
				return null;
			}
			return getAppDownloadParameter(applicationInfo, resp, telegram);
		} catch (AppException e) {
			// Clears the pending cancel flag before rethrowing, so a failed request does not make
			// a later run skip this app.
			DataManager.getInstance().cancelLogicDownloadApps = false;
			throw e;
		}
	}

	/**
	 * レスポンスから各ダウンロードに成功したパラメータを取り出す
	 * 
	 * @param applicationInfo
	 * @param xRoot
	 * @param telegram
	 * @return パラメータ
	 * @throws AppException 
	 */
	private LogicParameter getAppDownloadParameter(
			ApplicationInfo applicationInfo, XRoot xRoot,
			TelegramPostAppDownload telegram) throws AppException {
		LogicParameter params = new LogicParameter();

		// A dl block takes precedence; a purchase block is read only when there is no dl block.
		if(xRoot.dl != null) {
			String url = xRoot.dl.dl_url;
			// Each value is stored on the application info under the setter of the same name
			// shown below.
			String copyProtection = telegram.getCopyProtection();
			String installLocation = xRoot.dl.install_location;
			String binaryHash = xRoot.dl.binary_hash;
			String dt = xRoot.dl.dt;
			String deliveryRootType = xRoot.dl.delivery_root_type;
			
			// Both the URL and the install location must be present, or the download result is
			// null.
			if(TextUtils.isEmpty(url) || TextUtils.isEmpty(installLocation)) {
				//URLが取れない時点で正常にダウンロードしていないのでNGとする
				return null;
			}
			
			if(!TextUtils.isEmpty(binaryHash)) {
				DownloadAbortManager abortmanager = new DownloadAbortManager(context);
				// Re-requests only when the APK size was requested, abort data exists for this
				// application id, and its stored hash differs from the server's. The retry sends a
				// blank mode, transaction id, security pass and password kbn.
				if(mRequestApkSize && abortmanager.checkAvailableAbortData(applicationInfo.getApplicationId()) && 
						!abortmanager.compareBinaryHash(applicationInfo.getApplicationId(), binaryHash)){
					//中断情報の参照処理
					mRequestApkSize = false;

					KLog.i("DL中断再開", "ハッシュ不一致=>中断情報削除し、URL再取得を行います。");
					//不一致の場合中断情報を削除し再度URL取得を行う
					ApkInstallManager.getInstance().deleteAbortData();
					return getDownloadUrlAndCopyProtection(applicationInfo, "", "", mInitialParamRefererId, "", "");
				}else{
					KLog.i("DL中断再開", "ハッシュ比較スキップ。");
				}
			}
			
			applicationInfo.setDlUrl(url);
			applicationInfo.setInstallLocation(installLocation);
			applicationInfo.setCopyProtection(copyProtection);
			applicationInfo.setBinaryHash(binaryHash);
			applicationInfo.setDt(dt);
			applicationInfo.setDeliveryRootType(deliveryRootType);
			// The updated ApplicationInfo is the only value returned in the dl case.
			params.put(DL_UPDATABLE_APP, applicationInfo);
			
		} else if(xRoot.purchase != null) {
			// Only non-null purchase values are put, so callers must check each key before using
			// it.
			if(xRoot.purchase.mode != null) { params.put(DL_MODE, xRoot.purchase.mode); }
			if(xRoot.purchase.transaction_id != null) { params.put(DL_TRANSACTION_ID, xRoot.purchase.transaction_id); }
			if(xRoot.purchase.warning_message != null) { params.put(DL_WARNING_MESSAGE, xRoot.purchase.warning_message); }
			if(xRoot.purchase.agreement_contents != null) {
				if(xRoot.purchase.agreement_contents.title != null) { params.put(DL_AGREEMENT_TITLE, xRoot.purchase.agreement_contents.title); }
				if(xRoot.purchase.agreement_contents.explanation != null) { params.put(DL_AGREEMENT_EXPLANATION, xRoot.purchase.agreement_contents.explanation); }
				if(xRoot.purchase.agreement_contents.body != null) { params.put(DL_AGREEMENT_BODY, xRoot.purchase.agreement_contents.body);}
			}
			// password_info and pay_over_flg are read from the root element but are returned only
			// in the purchase case.
			if(xRoot.password_info != null) { params.put(DL_PASSWORD_INFO, xRoot.password_info); }
			if(xRoot.pay_over_flg != null) { params.put(DL_PAY_OVER_FLG, xRoot.pay_over_flg); }
		} else {
			// A reply with neither a dl nor a purchase block yields null.
			return null;
		}
		return params;
	}
}
