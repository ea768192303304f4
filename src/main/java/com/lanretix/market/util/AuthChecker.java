/*
 * Decides whether the device holds a usable au ID login for the market and, when it does not,
 * drives the dialogs and external settings screens that let the user sign in again. Every entry
 * point first stores the context, the MarketAuthManager and, for interactive checks, the dialog
 * manager and listener in fields. One of the getInfo variants then reads the saved au ID, the
 * MarketAuth and the per-auth-type credentials from ProtectedDataManager before running a
 * follow-up Runnable. That follow-up compares the saved state with the current au ID or au Token
 * and then reports success, asks MarketAuthManager to reload MarketAuth, or clears the stored
 * authentication. Results go back through AuthCallback, AuthResultCallback or AuthListener and are
 * posted to the Handler made in the constructor, so each call overwrites state that earlier calls
 * on the same instance also use.
 */
package com.lanretix.market.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.lanretix.market.R;
import com.lanretix.market.activity.ActivityCore;
import com.lanretix.market.activity.ActivityMain;
import com.lanretix.market.activity.ActivityTopAndRecommends;
import com.lanretix.market.auth.AuOneTokenAccessWrapper;
import com.lanretix.market.auth.AuthTokenException;
import com.lanretix.market.auth.ast.AstManager;
import com.lanretix.market.data.DataAccessor;
import com.lanretix.market.data.DataManager;
import com.lanretix.market.device.MarketAuthManager;
import com.lanretix.market.device.ProtectedDataManager;
import com.lanretix.market.dialog.DialogAtatchApp;
import com.lanretix.market.dialog.DialogCallback;
import com.lanretix.market.dialog.DialogChangeAuOneId;
import com.lanretix.market.dialog.DialogErrorForPassword;
import com.lanretix.market.dialog.DialogManagerBase;
import com.lanretix.market.dialog.DialogParameter;
import com.lanretix.market.dialog.DialogType;
import com.lanretix.market.dialog.DialogYesOnlyMessage;
import com.lanretix.market.exception.CriticalException;
import com.lanretix.market.exception.TelegramException;
import com.lanretix.market.logic.LogicManager;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.logic.LogicType;
import com.lanretix.market.ui.BuContractStatusCallBack;
import com.lanretix.market.ui.BuContractStatusManager;
import com.lanretix.market.ui.TwoStepCertificationManager;

/**
 * Stateful checker: an instance keeps the context, listeners and credentials of its latest call in
 * fields, and the nested listeners and posted runnables read those fields later.
 */
public class AuthChecker {
	/**
	 * Explicit package and class of the external au ID settings screen that showNewAst and
	 * showOldAst both launch.
	 */
	private static final String DATA_ATATCH_APPLICATION_PKG = "com.lanretix.android.auoneidsetting";
	private static final String DATA_ATATCH_APPLICATION_CLS = "com.lanretix.android.auoneidsetting.AuoneidSetting";

	/**
	 * Error codes posted through AuthResultCallback: 901 when aST setting is disabled, before any
	 * stored data is read; 902 for missing or rejected credentials; 990 is what ResultAuthListener
	 * puts in place of error code 3.
	 */
	public static final int  RESULT_ERROR_AST_NOT_ENABLED 	= 901;
	public static final int  RESULT_ERROR_AUTH 				= 902;
	public static final int  RESULT_ERROR_CONNECT 			= 990;


	/**
	 * Listener for the interactive check flows; onSuccess comes after any optional contract-status
	 * query, and onError carries an ErrorType plus a reason code, which is 0 for outcomes decided
	 * locally.
	 */
	public interface AuthListener {
		void onSuccess();
		void onError(ErrorType errorType, int reason);
	}
	
	/**
	 * Boolean answer of the silent checks, always delivered through mHandler.
	 */
	public interface AuthCallback {
		void onCheck(boolean result);
	}
	
	/**
	 * Answer plus error code for the token-only check; errorCode is 0 on success and otherwise
	 * either a RESULT_ERROR constant or a code passed through unchanged from MarketAuthManager.
	 */
	public interface AuthResultCallback {
		void onResult(boolean result, int errorCode);
	}
	
	/**
	 * Context of the latest entry point; dialogs, intents and permission prompts use it, and some
	 * paths cast it to Activity or FragmentActivity only after an instanceof test.
	 */
	private Context mContext = null;
	private MarketAuthManager mMarketAuthManager = null;
	private DialogManagerBase mDialogManager = null;
	private AuthListener mListener = null;
	/**
	 * When true, onSuccess queries the contract status before notifying the listener; the
	 * five-argument check sets it and buContractStatusCallBack clears it.
	 */
	private boolean mConfirmBu = false;
	/**
	 * Silent flag passed to the token wrapper and to one MarketAuth request; the silent checks set
	 * it to true, and getMarketAuth sets it back to false once it has copied it into a request
	 * parameter.
	 */
	private boolean mSilentMode = false;
    /**
     * au Token from the latest lookup; every failed fetch leaves an empty string, so the checks
     * use isEmpty to detect a missing token.
     */
    private String mAuOneToken = null;
	private boolean mIsBgDomain = false;
	/**
	 * Current alias ID and password for auth type 1; getInfo sets them to empty strings for type 0
	 * and replaces null with an empty string, so the later equals calls see non-null values.
	 */
	private String mAliasAuOneId = null;
	private String mAuOnePassword = null;
	/**
	 * Alias saved at the last login; isChangeAuOneId and the saved-login tests compare it with
	 * mAliasAuOneId to detect a switched account.
	 */
	private String mLastAliasAuOneId = null;
	/**
	 * au ID and MarketAuth as stored on the device; "saved" in the checks below means both of them
	 * are non-empty.
	 */
	private String mSystemAuOneId = null;
	private String mMarketAuth = null;

	private static final String TAG = "SILENT_APP_UPDATE";

	/**
	 * True only around the getInfo call in the synchronous isAuthorizedWithoutReload, so that type
	 * 2 fetches the token on a worker thread and waits for it there.
	 */
	private boolean mIsBlockingMode = false;
	/**
	 * Volatile so that the polling loop in getInfo sees the worker's write, and with it the token
	 * the worker assigned just before.
	 */
	private volatile boolean mWaitAuOneToken = false;

	/**
	 * Bound to the constructing thread's looper; every callback and deferred dialog is posted
	 * here, so results arrive on that thread.
	 */
	private Handler mHandler = null;

	public AuthChecker() {
		// Binds the handler to the calling thread's looper, which is where all posted results
		// later run.
		mHandler = new Handler(Looper.myLooper());
	}

	public AuthChecker(boolean even) {
		// Prepares a looper when the calling thread has none, so that the handler below can be
		// built on a worker thread.
		if (Looper.myLooper() == null) {
			Looper.prepare();
		}
		mHandler = new Handler(Looper.myLooper());
	}
	
	/**
	 * Read-only variant: it loads the stored state through getInfoReadOnly and answers whether
	 * credentials for the current auth type exist, without refreshing MarketAuth or clearing
	 * anything.
	 */
	public void hasAuID(final Context context, MarketAuthManager marketAuthManager, final AuthCallback callback) {
		mContext = context;
		mMarketAuthManager = marketAuthManager;
		mSilentMode = true;
		
		// With aST setting disabled, the answer is false and no stored data is read.
		if (!KPackageManager.isAuOneIdSettingEnabled(context)) {
			postOnCheck(callback, false);
			return;
		}
		
		getInfoReadOnly(context, marketAuthManager, new Runnable() {
			@Override
			public void run() {
				boolean authorized = false;
				int authType = ProtectedDataManager.getInstance().getDeviceAuthType(mContext);
				boolean hasSystemAuOneId = TextUtils.isEmpty(mSystemAuOneId) ? false : true;
				
				// Type 0 needs both the saved au ID and MarketAuth, type 1 the saved au ID and an
				// alias, and type 2 only a token; any other type leaves authorized false.
				switch (authType) {
				case 0:	// 未設定→au ID認証
					authorized = (hasSystemAuOneId && !TextUtils.isEmpty(mMarketAuth));
					break;
					
				case 1:	// 旧aST→au ID/PW認証
					authorized = (hasSystemAuOneId && !TextUtils.isEmpty(mAliasAuOneId));
					break;
					
				case 2:	// 新aST→au Token認証
					authorized = !TextUtils.isEmpty(mAuOneToken);
					break;
				}
				
				postOnCheck(callback, authorized);
				if (!authorized) {
					KLog.d(TAG, "AuthChecker#hasAuID() -> auID未設定");
				}
			}
		});
	}

	/**
	 * Core of the silent AuthCallback checks: it loads state with getInfo and reports true when
	 * the saved login still matches the current account. It can also reload MarketAuth; otherwise
	 * it clears the stored authentication and reports false. Passing isAutGetMarketAuth as false
	 * turns off the reload step.
	 */
	private void isAuthorized(final Context context, MarketAuthManager marketAuthManager, final boolean isAutGetMarketAuth, final AuthCallback callback) {
		mContext = context;
		mMarketAuthManager = marketAuthManager;
		mSilentMode = true;
		
		if (!KPackageManager.isAuOneIdSettingEnabled(context)) {
			postOnCheck(callback, false);
			return;
		}

		KLog.beginProcess("認証情報の確認", null);

		KLog.beginProcess(AuthChecker.class.getSimpleName(), "AuthChecker#isAuthorized() 処理開始");
		KFileUtil.dumpAppLog("AuthChecker#isAuthorized() 処理開始");
		
		getInfo(context, marketAuthManager, new Runnable() {
			@Override
			public void run() {
				int authType = ProtectedDataManager.getInstance().getDeviceAuthType(mContext);
				boolean isSave = false;

				// Without a saved login the account-match tests are skipped and only the reload
				// step can still succeed.
				isSave = !TextUtils.isEmpty(mSystemAuOneId) && !TextUtils.isEmpty(mMarketAuth);

				KLog.beginProcess("認証情報の確認", null);
				KLog.beginProcess("au ID設定状況の確認", null);
				if (isSave) {
					switch (authType) {
						case 0:	// 未設定→au ID認証
						case 1:	// 旧aST→au ID/PW認証
							// For type 0, getInfo set both aliases to empty strings, so a saved
							// login passes here. For type 1 the aliases must be equal: "abc"
							// against "abc" passes, while "xyz" against "abc" drops to the reload
							// step.
							if (mAliasAuOneId.equals(mLastAliasAuOneId)) {
								KFileUtil.dumpAppLog("AuthChecker#isAuthorized() 処理終了(認証成功(aST非搭載))");
								KLog.endProcess(AuthChecker.class.getSimpleName(), "AuthChecker#isAuthorized() 処理終了(認証成功(aST非搭載))");
								postOnCheck(callback, true);
								return;
							}
							break;
						case 2:	// 新aST→au Token認証
							// For type 2, success needs DataManager to report the token unchanged;
							// a changed token falls through to the reload step.
							if (!DataManager.getInstance().isChangedAuOneToken(mContext)) {
								KFileUtil.dumpAppLog("AuthChecker#isAuthorized() 処理終了(認証成功)");
								KLog.endProcess(AuthChecker.class.getSimpleName(), "AuthChecker#isAuthorized() 処理終了(認証成功)");

								postOnCheck(callback, true);
								return;
							}
							break;
					}
				}
				
				// Reload step: type 1 needs both alias and password, type 2 a non-empty token, and
				// the answer then comes from CheckAuthListener; type 0 never reloads.
				if (isAutGetMarketAuth) {
					switch (authType) {
					case 0:	// 未設定→au ID認証
						break;
						
					case 1:	// 旧aST→au ID/PW認証
						if (!TextUtils.isEmpty(mAliasAuOneId) && !TextUtils.isEmpty(mAuOnePassword)) {
							// Returns so that the clearAuth below is skipped; CheckAuthListener
							// decides whether to clear once the request finishes.
							getMarketAuth(new CheckAuthListener(callback));
							return;
						} else {
							KFileUtil.dumpAppLog("AuthChecker#isAuthorized() 処理終了(旧aST：au one ID/PWなしエラー))");
						}
						break;
						
					case 2:	// 新aST→au Token認証
						if (!TextUtils.isEmpty(mAuOneToken)) {
							getMarketAuth(new CheckAuthListener(callback));
							KFileUtil.dumpAppLog("AuthChecker#isAuthorized() 処理終了(MarketAuth更新)");
							KLog.endProcess(AuthChecker.class.getSimpleName(), "AuthChecker#isAuthorized() 処理終了(MarketAuth更新)");
							return;
						} else {
							KFileUtil.dumpAppLog("AuthChecker#isAuthorized() 処理終了(au one Token無しエラー))");
						}
						break;
					}
				}
				
				// Reached when nothing matched and no reload started; the stored ID and MarketAuth
				// are erased before false is posted.
				clearAuth();
				KFileUtil.dumpAppLog("AuthChecker#isAuthorized() - MarketAuth削除");
				postOnCheck(callback, false);
				KLog.endProcess(AuthChecker.class.getSimpleName(), "AuthChecker#isAuthorized() 処理終了(認証失敗)");
			}
		});
	}

	/**
	 * Public form that allows the MarketAuth reload.
	 */
	public void isAuthorized(final Context context, MarketAuthManager marketAuthManager, final AuthCallback callback) {
		isAuthorized(context, marketAuthManager, true, callback);
	}

	/**
	 * Token-only check that reports an error code: after the enabled test it fetches the au Token
	 * through getInfoPassCheckLogin whatever the auth type, and it does not refresh the alias
	 * fields.
	 */
	public void isAuthorized(Context context, MarketAuthManager marketAuthManager, final AuthResultCallback callback) {
		mContext = context;
		mMarketAuthManager = marketAuthManager;
		mSilentMode = true;

		// A disabled aST setting gives 901 before any stored data is read.
		if (!KPackageManager.isAuOneIdSettingEnabled(context)) {
			postOnResult(callback, false, RESULT_ERROR_AST_NOT_ENABLED);
			return;
		}
		
		getInfoPassCheckLogin(context, marketAuthManager, new Runnable() {
			@Override
			public void run() {
				int authType = ProtectedDataManager.getInstance().getDeviceAuthType(mContext);
				boolean isSave = false;
				
				isSave = (!TextUtils.isEmpty(mSystemAuOneId) && !TextUtils.isEmpty(mMarketAuth));
	
				if (isSave) {
					switch (authType) {
					case 0:	// 未設定→au ID認証
						break;
						
					case 1:	// 旧aST→au ID/PW認証
						break;
						
					case 2:	// 新aST→au Token認証
						// A saved login with an empty token is reported as 902 without any reload
						// attempt.
						if (TextUtils.isEmpty(mAuOneToken)) {
							postOnResult(callback, false, RESULT_ERROR_AUTH);
							return;
						}
						
						if (!DataManager.getInstance().isChangedAuOneToken(mContext)) {
							postOnResult(callback, true, 0);
							return;
						}
						break;
					}
				}

				// Types 0 and 1 have no token path here, so they end with 902 whether or not a
				// login is saved.
				if (authType == 0 || authType == 1) {
					postOnResult(callback, false, RESULT_ERROR_AUTH);
					return;
				}

				switch (authType) {
				case 0:	// 未設定→au ID認証
					
					break;
					
				case 1:	// 旧aST→au ID/PW認証
					
					break;
					
				// Type 2 with a changed token, or without a saved login, reloads MarketAuth, and
				// ResultAuthListener maps the outcome.
				case 2:	// 新aST→au Token認証
					if (TextUtils.isEmpty(mAuOneToken)) {
						postOnResult(callback, false, RESULT_ERROR_AUTH);
						return;
					}
					
					getMarketAuth(new ResultAuthListener(callback));
					break;
				}
				
				return;
			}
		});
	}
	
	/**
	 * Silent check that reports the saved state without reloading MarketAuth; a mismatch clears
	 * the stored authentication.
	 */
	public void isAuthorizedWithoutReload(final Context context, MarketAuthManager marketAuthManager, final AuthCallback callback) {
		isAuthorized(context, marketAuthManager, false, callback);
	}

	/**
	 * Synchronous check that returns the answer directly. It stops any running aST login sequence,
	 * loads the state in blocking mode and applies the same saved-and-matching rules as the
	 * private isAuthorized, with no reload. When no rule matches, it clears the stored
	 * authentication and returns false.
	 */
	public boolean isAuthorizedWithoutReload(final Context context, MarketAuthManager marketAuthManager) {
		KLog.beginProcess(AuthChecker.class.getSimpleName(), "#isAuthorizedWithoutReload()");
		KFileUtil.dumpAppLog("認証処理開始");

		AstManager.getInstance().cancelLoginSequence();

		boolean authorized = false;

		mContext = context;
		mMarketAuthManager = marketAuthManager;
		mSilentMode = true;
		// Blocking mode makes getInfo wait for the type 2 token before it returns, so the fields
		// read below are filled; the empty Runnable exists only because getInfo requires a
		// follow-up task.
		mIsBlockingMode = true;

		getInfo(mContext, mMarketAuthManager ,new Runnable() {
			@Override
			public void run() {
			}
		});
		mIsBlockingMode = false;

		int authType = ProtectedDataManager.getInstance().getDeviceAuthType(mContext);

		boolean isSave = false;
		
		isSave = (!TextUtils.isEmpty(mSystemAuOneId) && !TextUtils.isEmpty(mMarketAuth));
		// Only a masking marker is logged in place of the MarketAuth value, while the au ID is
		// logged as it is.
		String maskedMarketAuth = TextUtils.isEmpty(mMarketAuth) ? "" : "***";
		KFileUtil.dumpAppLog("システムau ID：" + mSystemAuOneId + " MarketAuth：" + maskedMarketAuth);
		KLog.d(AuthChecker.class.getSimpleName(), "システムau ID：" + mSystemAuOneId + " MarketAuth：" + maskedMarketAuth);
		if (isSave) {
			switch (authType) {
			case 0:	// 未設定→au ID認証
			case 1:	// 旧aST→au ID/PW認証
				if (mAliasAuOneId.equals(mLastAliasAuOneId)) {
					return true;
				}
				break;
			case 2:	// 新aST→au Token認証
				if (false == DataManager.getInstance().isChangedAuOneToken(mContext)) {
					return true;
				}
				break;
			default:
				break;
			}
		}
		clearAuth();

		KFileUtil.dumpAppLog("######## アプリ利用ログ 収集中止(未ログイン) ########");
		KLog.endProcess(AuthChecker.class.getSimpleName(), "#isAuthorizedWithoutReload()");

		// authorized is never set to true, so every path that reaches this line returns false.
		return authorized;
	}

	/**
	 * Posts the boolean to the handler thread and ends the log process that the private
	 * isAuthorized opens before its ID-status check; a null callback is ignored.
	 */
	private void postOnCheck(final AuthCallback callback, final boolean authorized) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (callback != null) {
					callback.onCheck(authorized);
				}
			}
		});
		KLog.endProcess("au ID設定状況の確認", null);
	}

	/**
	 * Same as postOnCheck for AuthResultCallback, but without the log step.
	 */
	private void postOnResult(final AuthResultCallback callback, final boolean authorized, final int errorCode) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (callback != null) {
					callback.onResult(authorized, errorCode);
				}
			}
		});
	}
	
	/**
	 * Interactive check. With aST setting disabled, it shows the DISABLED_AST dialog and finishes
	 * the activity on any button without calling the listener. Otherwise it loads state and hands
	 * off to OnGetInfo, which ends in the listener's onSuccess or onError. dialogManager must be
	 * non-null, because both branches can reach it.
	 */
	public void check(final Activity activity, MarketAuthManager marketAuthManager, DialogManagerBase dialogManager, AuthListener listener) {
		mContext = activity;
		mMarketAuthManager = marketAuthManager;
		mDialogManager = dialogManager;
		mListener = listener;
		
		if (!KPackageManager.isAuOneIdSettingEnabled(activity)) {
			mDialogManager.showDialog(DialogType.DISABLED_AST, new DialogCallback() {
				@Override
				public void dialogEvent(DIALOG_URGE selectButton, DialogParameter param) {
					activity.finish();
				}

			}, null);
		}
		else {
			getInfo(mContext, marketAuthManager, new OnGetInfo(mContext));
		}
	}

	/**
	 * au One IDまたは、au Tokenの変更がないかチェックを実施  ダイアログ表示あり
	 */
	public void checkWithDispDialogChangeAuId(final Activity activity, MarketAuthManager marketAuthManager, DialogManagerBase dialogManager, AuthListener listener, boolean isAstCheck) {
		// Unlike check, this only tests whether the au ID or token changed since the last login
		// and never reloads MarketAuth; passing isAstCheck as false skips the aST-enabled test.
		KFileUtil.dumpAppLog("AuthChecker#checkWithDispDialogChangeAuId() 処理開始");
		KLog.endProcess(AuthChecker.class.getSimpleName(), "AuthChecker#checkWithDispDialogChangeAuId() 処理開始");

		mContext = activity;
		mMarketAuthManager = marketAuthManager;
		mDialogManager = dialogManager;
		mListener = listener;
		
		if (isAstCheck) {
			if (!KPackageManager.isAuOneIdSettingEnabled(activity)) {
				KFileUtil.dumpAppLog("AuthChecker#checkWithDispDialogChangeAuId() aSTが無効化されています。");
				mDialogManager.showDialog(DialogType.DISABLED_AST, new DialogCallback() {
					@Override
					public void dialogEvent(DIALOG_URGE selectButton, DialogParameter param) {
						activity.finish();
					}
				}, null);
			}
			else {
				getInfo(mContext, marketAuthManager, new OnGetInfoWithDispDialogChangeAuId());
			}
		}
		else {
			getInfo(activity, marketAuthManager, new OnGetInfoWithDispDialogChangeAuId());
		}

		// The end log is written as soon as getInfo returns; for type 2 the token fetch, and so
		// the result, can still be pending at that point.
		KFileUtil.dumpAppLog("AuthChecker#checkWithDispDialogChangeAuId() 処理終了");
		KLog.endProcess(AuthChecker.class.getSimpleName(), "AuthChecker#checkWithDispDialogChangeAuId() 処理終了");
	}

	/**
	 * au One IDまたは、au Tokenの変更がないかチェックを実施  ダイアログ表示あり
	 */
	public void checkWithDispDialogChangeAuIdForUnsubscrip(final Activity activity, MarketAuthManager marketAuthManager, DialogManagerBase dialogManager, AuthListener listener, boolean isAstCheck) {
		// Same as checkWithDispDialogChangeAuId, except that a missing ID or token leads to the
		// sign-in confirmation dialog instead of the changed-ID error.
		KFileUtil.dumpAppLog("AuthChecker#checkWithDispDialogChangeAuIdForUnsubscrip() 処理開始");
		KLog.endProcess(AuthChecker.class.getSimpleName(), "AuthChecker#checkWithDispDialogChangeAuId() 処理開始");

		mContext = activity;
		mMarketAuthManager = marketAuthManager;
		mDialogManager = dialogManager;
		mListener = listener;
		
		if (isAstCheck) {
			if (!KPackageManager.isAuOneIdSettingEnabled(activity)) {
				KFileUtil.dumpAppLog("AuthChecker#checkWithDispDialogChangeAuIdForUnsubscrip() aSTが無効化されています。");
				mDialogManager.showDialog(DialogType.DISABLED_AST, new DialogCallback() {
					@Override
					public void dialogEvent(DIALOG_URGE selectButton, DialogParameter param) {
						activity.finish();
					}
				}, null);
			}
			else {
				getInfo(mContext, marketAuthManager, new OnGetInfoWithDispDialogChangeAuIdForUnsubscrip());
			}
		}
		else {
			getInfo(activity, marketAuthManager, new OnGetInfoWithDispDialogChangeAuIdForUnsubscrip());
		}

		KFileUtil.dumpAppLog("AuthChecker#checkWithDispDialogChangeAuIdForUnsubscrip() 処理終了");
		KLog.endProcess(AuthChecker.class.getSimpleName(), "AuthChecker#checkWithDispDialogChangeAuId() 処理終了");
	}
	
	/**
	 * Stores the contract-status flag first, so that the onSuccess posted at the end of the check
	 * sees it.
	 */
	public void check(final Activity activity, MarketAuthManager marketAuthManager, DialogManagerBase dialogManager, AuthListener listener, boolean confirmBu) {
		mConfirmBu = confirmBu;
		check(activity, marketAuthManager, dialogManager, listener);
	}

	/**
	 * Loads the protected data and fills the credential fields for the current auth type, then
	 * runs finallyTask. For type 2 outside blocking mode, finallyTask runs later from the token
	 * callback instead of at the end.
	 */
	private void getInfo(final Context context, MarketAuthManager marketAuthManager, final Runnable finallyTask) {
		ProtectedDataManager protectedDataManager = ProtectedDataManager.getInstance();
		try {
			// A CriticalException is only printed; the getters below then return whatever the
			// manager holds, and any null becomes an empty string.
			protectedDataManager.loadProtectedData(context);
		} catch (CriticalException e) {
			e.printStackTrace();
		}
		mMarketAuthManager = marketAuthManager;
		mSystemAuOneId = protectedDataManager.getAuOneId();		// au ID
		if (mSystemAuOneId == null) {
			mSystemAuOneId = "";
		}
		mMarketAuth = mMarketAuthManager.getMarketAuth();		// MarkeAuth
		if (mMarketAuth == null) {
			mMarketAuth = "";
		}
		
		int authType = protectedDataManager.getDeviceAuthType(context);	// au ID 設定種別
		// Auth types other than 0, 1 and 2 leave the alias, password and last-alias fields as they
		// were.
		switch (authType) {
		case 0:	// 未設定→au ID認証
			mAliasAuOneId   = "";
			mAuOnePassword  = "";
			mLastAliasAuOneId = "";
			break;
		case 1:	// 旧aST→au ID/PW認証
			mAliasAuOneId = protectedDataManager.getCurrentAliasAuOneId(context);
			if (mAliasAuOneId == null) {
				mAliasAuOneId = "";
			}
			mAuOnePassword = protectedDataManager.getAuOnePassword();
			if (mAuOnePassword == null) {
				mAuOnePassword = "";
			}
			mLastAliasAuOneId = protectedDataManager.loadAliasId(context);
			if (mLastAliasAuOneId == null) {
				mLastAliasAuOneId = "";
			}
			break;
		case 2:	// 新aST→au Token認証
			if (!mIsBlockingMode) {
				// Returns here so that finallyTask runs once, from the token callback, and not
				// again at the end.
				getAuOneToken(context, finallyTask);
				return;
			} else {
				mWaitAuOneToken = false;

				// Blocking path: a worker thread fetches the token and then sets mWaitAuOneToken,
				// while this thread polls every 10 ms, so the caller is held until the fetch
				// returns, with or without a token.
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						mAuOneToken = getAuOneTokenBlocking();
						mWaitAuOneToken = true;
					}
				});
				thread.start();

				while (!mWaitAuOneToken) {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			break;
		}
		
		finallyTask.run();
	}

	/**
	 * Fills only the au ID and MarketAuth, then fetches the token with the pass-login-check
	 * request whatever the auth type; finallyTask runs from that request's callback.
	 */
	private void getInfoPassCheckLogin(final Context context, MarketAuthManager marketAuthManager, final Runnable finallyTask) {
		ProtectedDataManager protectedDataManager = ProtectedDataManager.getInstance();
		try {
			protectedDataManager.loadProtectedData(context);
		} catch (CriticalException e) {
			e.printStackTrace();
		}
		mMarketAuthManager = marketAuthManager;
		mSystemAuOneId = protectedDataManager.getAuOneId();		// au ID
		if (mSystemAuOneId == null) {
			mSystemAuOneId = "";
		}
		mMarketAuth = mMarketAuthManager.getMarketAuth();		// MarkeAuth
		if (mMarketAuth == null) {
			mMarketAuth = "";
		}
		
		getAuOneTokenPassLoginCheck(context, finallyTask);
	}

	/**
	 * Same as getInfo but without the blocking branch; type 2 uses the read-only token request.
	 */
	private void getInfoReadOnly(final Context context, MarketAuthManager marketAuthManager, final Runnable finallyTask) {
		ProtectedDataManager protectedDataManager = ProtectedDataManager.getInstance();
		try {
			protectedDataManager.loadProtectedData(context);
		} catch (CriticalException e) {
			e.printStackTrace();
		}
		mMarketAuthManager = marketAuthManager;
		mSystemAuOneId = protectedDataManager.getAuOneId();		// au ID
		if (mSystemAuOneId == null) {
			mSystemAuOneId = "";
		}
		mMarketAuth = mMarketAuthManager.getMarketAuth();		// MarkeAuth
		if (mMarketAuth == null) {
			mMarketAuth = "";
		}
		
		int authType = protectedDataManager.getDeviceAuthType(context);	// au ID 設定種別
		switch (authType) {
		case 0:	// 未設定→au ID認証
			mAliasAuOneId   = "";
			mAuOnePassword  = "";
			mLastAliasAuOneId = "";
			break;
		case 1:	// 旧aST→au ID/PW認証
			mAliasAuOneId = protectedDataManager.getCurrentAliasAuOneId(context);
			if (mAliasAuOneId == null) {
				mAliasAuOneId = "";
			}
			mAuOnePassword = protectedDataManager.getAuOnePassword();
			if (mAuOnePassword == null) {
				mAuOnePassword = "";
			}
			mLastAliasAuOneId = protectedDataManager.loadAliasId(context);
			if(mLastAliasAuOneId == null){
				mLastAliasAuOneId = "";
			}
			break;
		case 2:	// 新aST→au Token認証
			getAuOneTokenReadOnly(context, finallyTask);
			return;
		}
		
		finallyTask.run();
	}

	/**
	 * Asynchronous token fetch using the CP key and secret; each outcome stores the token, or an
	 * empty string, in mAuOneToken and then runs finallyTask once.
	 */
	private void getAuOneToken(final Context context, final Runnable finallyTask) {
		KLog.beginProcess(AuthChecker.class.getSimpleName(), "AuthChecker#getAuOneToken() 処理開始");
		KFileUtil.dumpAppLog("AuthChecker#getAuOneToken() 処理開始");

		String cpKey    = DataAccessor.getCpKey(context);
		String cpSecret = DataAccessor.getCpSecret(context);
		
		AuOneTokenAccessWrapper.getAuOneToken(
				context,
				new AuOneTokenAccessWrapper.AuOneTokenCallback() {

					@Override
					public void onSuccess(String token) {
						mAuOneToken = token;
						KFileUtil.dumpAppLog("AuthChecker#getAuOneToken() 処理終了");
						KLog.endProcess(AuthChecker.class.getSimpleName(), "AuthChecker#getAuOneToken() 処理終了");
						finallyTask.run();
					}

					@Override
					public void onError(int error) {
						// 6: storage permission required
						if (error == 6 &&
							!mSilentMode && mContext instanceof FragmentActivity) {
							// Error 6 outside silent mode with a FragmentActivity shows the
							// permission dialog first; whatever the user chooses there, the token
							// is treated as missing and the flow continues.
							SelfPermissionChecker spc = 
									new SelfPermissionChecker(new SelfPermissionChecker.CheckCallback() {
										
										@Override
										public void onResult(boolean hasRequiredPermission) {
											mAuOneToken = "";
											finallyTask.run();
											KFileUtil.dumpAppLog("AuthChecker#getAuOneToken() 処理終了(au one Token取得失敗)");
											KLog.endProcess(AuthChecker.class.getSimpleName(), "AuthChecker#getAuOneToken() 処理終了(au one Token取得失敗)");
										}
									});

							spc.showPermissionNotGrantDialogApi((FragmentActivity)mContext);
						} else {
							// Every other error also continues with an empty token, so the
							// follow-up sees the same state as for a user with no token.
							mAuOneToken = "";
							KFileUtil.dumpAppLog("AuthChecker#getAuOneToken() 処理終了(au one Token取得失敗)");
							KLog.endProcess(AuthChecker.class.getSimpleName(), "AuthChecker#getAuOneToken() 処理終了(au one Token取得失敗)");
							finallyTask.run();
						}
					}
				},
				cpKey,
				cpSecret,
				false,
				mSilentMode);
	}

	/**
	 * Same callback handling as getAuOneToken, but it calls the wrapper's pass-login-check request
	 * instead.
	 */
	private void getAuOneTokenPassLoginCheck(final Context context, final Runnable finallyTask) {
		KLog.beginProcess(AuthChecker.class.getSimpleName(), "AuthChecker#getAuOneToken() 処理開始");
		KFileUtil.dumpAppLog("AuthChecker#getAuOneToken() 処理開始");

		String cpKey    = DataAccessor.getCpKey(context);
		String cpSecret = DataAccessor.getCpSecret(context);
		
		AuOneTokenAccessWrapper.getAuOneTokenPassLoginCheck(
				context,
				new AuOneTokenAccessWrapper.AuOneTokenCallback() {
					
					@Override
					public void onSuccess(String token) {
						mAuOneToken = token;
						KFileUtil.dumpAppLog("AuthChecker#getAuOneToken() 処理終了");
						KLog.endProcess(AuthChecker.class.getSimpleName(), "AuthChecker#getAuOneToken() 処理終了");
						finallyTask.run();
					}
					
					@Override
					public void onError(int error) {
						if (error == 6 &&
								!mSilentMode && mContext instanceof FragmentActivity) {
								SelfPermissionChecker spc = 
										new SelfPermissionChecker(new SelfPermissionChecker.CheckCallback() {
											
											@Override
											public void onResult(boolean hasRequiredPermission) {
												mAuOneToken = "";
												finallyTask.run();
												KFileUtil.dumpAppLog("AuthChecker#getAuOneToken() 処理終了(au one Token取得失敗)");
												KLog.endProcess(AuthChecker.class.getSimpleName(), "AuthChecker#getAuOneToken() 処理終了(au one Token取得失敗)");
											}
										});

								spc.showPermissionNotGrantDialogApi((FragmentActivity)mContext);
							}else {
							mAuOneToken = "";
							KFileUtil.dumpAppLog("AuthChecker#getAuOneToken() 処理終了(au one Token取得失敗)");
							KLog.endProcess(AuthChecker.class.getSimpleName(), "AuthChecker#getAuOneToken() 処理終了(au one Token取得失敗)");
							finallyTask.run();
						}
					}
				},
				cpKey,
				cpSecret,
				false,
				mSilentMode);
	}
	
	/**
	 * Read-only counterpart used by hasAuID; success and error handling are the same, except that
	 * the permission path skips the end log.
	 */
	private void getAuOneTokenReadOnly(final Context context, final Runnable finallyTask) {
		KLog.beginProcess(AuthChecker.class.getSimpleName(), "AuthChecker#getAuOneTokenReadOnly() 処理開始");
		KFileUtil.dumpAppLog("AuthChecker#getAuOneTokenReadOnly() 処理開始");

		String cpKey    = DataAccessor.getCpKey(context);
		String cpSecret = DataAccessor.getCpSecret(context);
		
		AuOneTokenAccessWrapper.getAuOneTokenReadOnly(
				context, 
				new AuOneTokenAccessWrapper.AuOneTokenCallback() {
					
					@Override
					public void onSuccess(String token) {
						mAuOneToken = token;
						KFileUtil.dumpAppLog("AuthChecker#getAuOneTokenReadOnly() 処理終了");
						KLog.endProcess(AuthChecker.class.getSimpleName(), "AuthChecker#getAuOneTokenReadOnly() 処理終了");
						finallyTask.run();
					}
					
					@Override
					public void onError(int error) {
						if (error == 6 &&
								!mSilentMode && mContext instanceof FragmentActivity) {
								SelfPermissionChecker spc = 
										new SelfPermissionChecker(new SelfPermissionChecker.CheckCallback() {
											
											@Override
											public void onResult(boolean hasRequiredPermission) {
												mAuOneToken = "";
												finallyTask.run();
											}
										});
		
								spc.showPermissionNotGrantDialogApi((FragmentActivity)mContext);
							}else {
							mAuOneToken = "";
							KFileUtil.dumpAppLog("AuthChecker#getAuOneTokenReadOnly() 処理終了(au one Token取得失敗)");
							KLog.endProcess(AuthChecker.class.getSimpleName(), "AuthChecker#getAuOneTokenReadOnly() 処理終了(au one Token取得失敗)");
							finallyTask.run();
						}
					}
				},
				cpKey,
				cpSecret,
				false,
				mSilentMode);
	}

	/**
	 * Synchronous fetch run on the blocking worker; a successful token is also stored in
	 * DataManager, and an AuthTokenException yields an empty string.
	 */
	private String getAuOneTokenBlocking() {
		String token = "";

		try {
			token = AuOneTokenAccessWrapper.getAuOneToken(
					mContext,
					DataAccessor.getCpKey(mContext),
					DataAccessor.getCpSecret(mContext),
					false);

			DataManager.getInstance().setAuOneToken(token);
		} catch (AuthTokenException e) {
			token = "";
			e.printStackTrace();
		}

		return token;
	}

	/**
	 * Type 2 decision for check: a saved login with an empty token is an ERROR, and a saved login
	 * with an unchanged token succeeds. Any other non-empty token reloads MarketAuth through
	 * mMarketAuthListener, and no token at all opens the sign-in confirmation dialog.
	 */
	private void checkAuOneToken() {
		DataManager dataManager = DataManager.getInstance();

		boolean isSave = false;
		
		isSave = (!TextUtils.isEmpty(mSystemAuOneId) && !TextUtils.isEmpty(mMarketAuth));
		if (isSave) {
			if (TextUtils.isEmpty(mAuOneToken)) {
				onError(ErrorType.ERROR, 0);
				return;
			}
			
			if (!dataManager.isChangedAuOneToken(mContext)) {
				onSuccess();
				return;
			}
		}
		
		if (!TextUtils.isEmpty(mAuOneToken)) {
			getMarketAuth(mMarketAuthListener);
			return;
		}
		
		// Posted so that the dialog opens on the handler thread even when this code runs inside a
		// token callback.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				showAuthConfirmDialog(false);
			}
		});
	}
	
	/**
	 * Dispatch used by the change-detection checks; auth types other than 1 and 2 count as
	 * unchanged.
	 */
	private boolean isChangeAuId() {
		int authType = ProtectedDataManager.getInstance().getDeviceAuthType(mContext);
		switch (authType) {
		case 2:
			return isChangeAuOneToken();
		case 1:
			return isChangeAuOneId();
		default:
			break;
		}
		
		return false;
	}
	
	private boolean isChangeAuOneToken() {
		return DataManager.getInstance().isChangedAuOneToken(mContext);
	}
	
	/**
	 * A missing alias on either side counts as a change: last "" with current "abc" returns true,
	 * as does last "abc" with current "xyz". Only equal, non-empty aliases return false.
	 */
	private boolean isChangeAuOneId() {
		if(TextUtils.isEmpty(mLastAliasAuOneId)){
			return true;
		}else if(TextUtils.isEmpty(mAliasAuOneId)){
			return true;
		}else if(!mLastAliasAuOneId.equals(mAliasAuOneId)){
			return true;
		}
		return false;
	}
	
	/**
	 * Type 2 tests the token stored in DataManager rather than mAuOneToken; every other type tests
	 * the alias.
	 */
	private boolean isNotSetAuOneId() {
		int authType = ProtectedDataManager.getInstance().getDeviceAuthType(mContext);
		switch (authType) {
		case 2:
			String token = DataManager.getInstance().getAuOneToken();
			return TextUtils.isEmpty(token);
		case 1:
			return TextUtils.isEmpty(mAliasAuOneId);
		default:
			break;
		}
		
		return TextUtils.isEmpty(mAliasAuOneId);
	}
	
	/**
	 * Decision in check for types other than 2: a saved login with matching aliases succeeds,
	 * which for type 0 means both aliases are empty. Otherwise an alias with a password reloads
	 * MarketAuth, and without them the sign-in confirmation dialog is posted.
	 */
	private void checkAuOneId() {
		boolean isSave = false;
		
		isSave = (!TextUtils.isEmpty(mSystemAuOneId) && !TextUtils.isEmpty(mMarketAuth));
		if (isSave && mAliasAuOneId.equals(mLastAliasAuOneId)) {
			onSuccess();
			return;
		}
		
		if (!TextUtils.isEmpty(mAliasAuOneId) && !TextUtils.isEmpty(mAuOnePassword)) {
			getMarketAuth(mMarketAuthListener);
			return;
		}
		
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				showAuthConfirmDialog(false);
			}
		});
	}
	
	/**
	 * Builds a MarketAuth request from the current alias and password and starts it, and the
	 * listener receives the outcome. The silent flag is copied once and then reset, so a later
	 * request is not silent unless a silent entry point sets the flag again; the background-domain
	 * flag stays set.
	 */
	private void getMarketAuth(MarketAuthManager.MarketAuthListener marketAuthListener) {

		KLog.beginProcess(AuthChecker.class.getSimpleName(), "AuthChecker#getMarketAuth() 処理開始");
		KFileUtil.dumpAppLog("AuthChecker#getMarketAuth() 処理開始");
		LogicManager logicManager = new LogicManager();
		logicManager.initialize(mContext);

		LogicParameter param = mMarketAuthManager.createGetMarketAuthParam(mAliasAuOneId, mAuOnePassword, false);
        if(mSilentMode){
            param.isSilentMode = true;
            mSilentMode = false;
        }
		if(mIsBgDomain){
			param.isBgDomain = true;
		}

		mMarketAuthManager.loadMarketAuth(mContext, marketAuthListener, logicManager, param, false);

		KLog.endProcess(AuthChecker.class.getSimpleName(), "AuthChecker#getMarketAuth() 処理終了");
		KFileUtil.dumpAppLog("AuthChecker#getMarketAuth() 処理終了");
	}
	
	/**
	 * Both password dialogs report AUTH_ERROR with the code that opened them, whichever button is
	 * pressed.
	 */
	private DialogCallback errorPasswordFormatDialogCallback = new DialogCallback() {
		@Override
		public void dialogEvent(DIALOG_URGE selectButton, DialogParameter param) {
			onError(ErrorType.AUTH_ERROR, 578);
		}
	};
	
	private DialogCallback errorPasswordForceChangeDialogCallback = new DialogCallback() {
		@Override
		public void dialogEvent(DIALOG_URGE selectButton, DialogParameter param) {
			onError(ErrorType.AUTH_ERROR, 579);
		}
	};
	
	/**
	 * Listener for reloads started by check: success re-reads the stored ID and MarketAuth before
	 * notifying, and errors go through errorProcess without the two-step extra dialog.
	 */
	private MarketAuthManager.MarketAuthListener mMarketAuthListener = new MarketAuthManager.MarketAuthListener() {
		@Override
		public void onSuccess() {
			sendSuccess();
		}

		@Override
		public void onError(LogicType logicType, int errorCode, LogicParameter param) {
			errorProcess(errorCode, false, param);
		}
	};
	
	/**
	 * Listener for the two-step certification started from the confirm-ID dialog; for codes
	 * errorProcess does not list, errors get an extra ERROR dialog.
	 */
	private TwoStepCertificationManager.TwoStepCertificationResultListener mTwoStepListener = new TwoStepCertificationManager.TwoStepCertificationResultListener() {
		@Override
		public void onSuccess() {
			sendSuccess();
		}

		@Override
		public void onError(LogicType logicType, int errorCode, LogicParameter param) {
			errorProcess(errorCode, true, param);
		}

		@Override
		public void onCancel() {
			// mContext is an Activity here, because the two-step flow starts only after that
			// check; a cancel finishes the main or the top screen and reports nothing to the
			// listener.
			if ((Activity)mContext instanceof ActivityMain) {
				((ActivityMain)(Activity)mContext).finish();
			}
			else
			if ((Activity)mContext instanceof ActivityTopAndRecommends) {
				((ActivityTopAndRecommends)(Activity)mContext).finish();
			}
		}
	};
	
	/**
	 * Codes 578 and 579 share one dialog type; the code is passed in the parameter and picks which
	 * callback reports the close.
	 */
	private void showPasswordErrorDialog(int errorCode) {
		DialogErrorForPassword.DialogParameterForPasswordFormat param = new DialogErrorForPassword.DialogParameterForPasswordFormat();
		param.put("error_code", errorCode);
		
		if (errorCode == 578) {
			mDialogManager.showDialog(DialogType.ERROR_PASSWORD, errorPasswordFormatDialogCallback, param);
		}
		else {
			mDialogManager.showDialog(DialogType.ERROR_PASSWORD, errorPasswordForceChangeDialogCallback, param);
		}
	}
	
	/**
	 * Refreshes the cached ID and MarketAuth from storage after a successful request, then runs
	 * the shared success path.
	 */
	private void sendSuccess() {
		mSystemAuOneId = ProtectedDataManager.getInstance().getAuOneId();		// au ID
		mMarketAuth = mMarketAuthManager.getMarketAuth();
		onSuccess();
	}
	
	/**
	 * Maps a MarketAuth or two-step error code to a dialog or a listener error. Dialogs are posted
	 * to the handler, and code 4 reports ERROR at once. Unlisted codes report TELEGRAM_ERROR; in
	 * the two-step case only, they first show an ERROR dialog carrying a TelegramException.
	 */
	private void errorProcess(final int errorCode, boolean isTwoStep, LogicParameter param) {
		switch (errorCode) {
		case 567:		// au one ID取得済み
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					showIdLimitOverDialog();
				}
			});
			break;
			
		case 4:			// 例外処理
			onError(ErrorType.ERROR, errorCode);
			break;
			
		case 589:	// Deizyパスワードロック
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					showDeisyLockErrorDialog();
				}
			});
			break;
			
		// Code 533 reopens the sign-in confirmation dialog with its flag set to true.
		case 533:		// au one ID未取得
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					showAuthConfirmDialog(true);
				}
			});
			break;
		
		case 534:	// サーバ認証失敗
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					showAuthErrorDialog();
				}
			});
			break;

		case 579:	// 強制変更
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					showPasswordErrorDialog(579);
				}
			});
			break;
			
		case 578:	// パスワードフォーマット
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					showPasswordErrorDialog(578);
				}
			});
			break;
			
		case 536:			// Coco認証不可
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					showCocoaCannotAuthErrorDialog();
				}
			});
			break;

		// Example: code 600 from a two-step request shows the ERROR dialog and reports
		// TELEGRAM_ERROR 600 when it closes, while from a plain reload it reports TELEGRAM_ERROR
		// 600 at once.
		default:
			if (isTwoStep) {
				TelegramException ex = new TelegramException();
				ex.serverResultCode = errorCode;
				
				DialogParameter dialogParam = new DialogParameter();
				dialogParam.put("KEY_EXCEPTION", ex);
				
				mDialogManager.showDialog(DialogType.ERROR, new DialogCallback() {
					@Override
					public void dialogEvent(DIALOG_URGE selectButton, DialogParameter param) {
						onError(ErrorType.TELEGRAM_ERROR, errorCode);
					}
				}, dialogParam);
			}
			else {
				onError(ErrorType.TELEGRAM_ERROR, errorCode);
			}
			break;
		}
	}
	
	/**
	 * Sign-in confirmation: a null result parameter or Cancel reports USER_CANCEL, and the mash-up
	 * button opens the sign-in route with the KEY_IS_AUTH_ERROR value from the result. Any other
	 * button sends no report to the listener.
	 */
	private void showAuthConfirmDialog(final boolean isOpenAttatchApp) {
		DialogAtatchApp.DialogParameterForAttatchApp param = new DialogAtatchApp.DialogParameterForAttatchApp(isOpenAttatchApp);
		mDialogManager.showDialog(DialogType.OPEN_ATTATCH_APP, new DialogCallback() {
			@Override
			public void dialogEvent(DIALOG_URGE selectButton, DialogParameter param) {
				if (param == null) {
					onError(ErrorType.USER_CANCEL, 0);
					return;
				}

				// The result must carry a Boolean under KEY_IS_AUTH_ERROR, which is unboxed before
				// the button is examined.
				boolean isStartSystemAppliation = (Boolean)param.get("KEY_IS_AUTH_ERROR");
				switch (selectButton) {
				case DIALOG_URGE_CANCEL:		// キャンセルされた場合
					onError(ErrorType.USER_CANCEL, 0);
					break;
				case DIALOG_URGE_MASH_UP:		// 認証画面へ遷移
					showAuthenticationScreen(isStartSystemAppliation);
					break;
				case DIALOG_URGE_FINISH:		// 未使用
				case DIALOG_URGE_CONTINUE:		// 未使用
				default:
					break;
				}
			}}, param );
	}
	
	/**
	 * Any button reports USER_CANCEL, so a changed ID ends the check as a cancel.
	 */
	private void showErrorChangedAuIdDialog() {
		mDialogManager.showDialog(DialogType.ERROR_CHANGED_AU_ID, new DialogCallback() {
			@Override
			public void dialogEvent(DIALOG_URGE selectButton, DialogParameter param) {
				onError(ErrorType.USER_CANCEL, 0);
			}
		}, null );
	}
	
	/**
	 * 認証をやり直すためにaSTを起動する
	 */
	public void showAuthenticationScreen(final Activity activity, MarketAuthManager marketAuthManager, DialogManagerBase dialogManager, AuthListener listener) {
		// Defaults to the auth-error path, which for type 2 goes through a token request.
		this.showAuthenticationScreen(activity, marketAuthManager, dialogManager, listener, true);
	}
	
	/**
	 * 認証をやり直すためにaSTを起動する
	 */
	public void showAuthenticationScreen(final Activity activity, MarketAuthManager marketAuthManager, DialogManagerBase dialogManager, AuthListener listener, boolean isAuthError) {
		// Sets the shared fields first, so that the private overload and its callbacks use this
		// activity and listener.
		mContext = activity;
		mMarketAuthManager = marketAuthManager;
		mDialogManager = dialogManager;
		mListener = listener;
		
		this.showAuthenticationScreen(isAuthError);
	}
	
	/**
	 * 認証をやり直すためにaSTを起動する
	 */
	private void showAuthenticationScreen(boolean isAuthError) {
		// Opens the sign-in route for the auth type: type 0 gets the in-app ID dialog, type 1 the
		// external settings screen, and type 2 either a token request or the aST core or settings
		// screen. Outside type 0 the listener ends with ABORT_OLD_AST, and other auth types do
		// nothing.
		ProtectedDataManager protectedDataManager = ProtectedDataManager.getInstance();
		int authType = protectedDataManager.getDeviceAuthType(mContext);
		
		switch (authType) {
		case 0:	// 未設定→au ID入力
			showEnterIdDialog();
			break;
			
		case 1:	// 旧aST
			showOldAst();
			// Reported right after the launch, so a missing settings app yields AST_NOT_FOUND
			// followed by ABORT_OLD_AST.
			onError(ErrorType.ABORT_OLD_AST, 0);
			break;
			
		case 2:	// 新aST
			if (isAuthError) {
				// Every outcome of this request, including the permission dialog after error 6,
				// reports ABORT_OLD_AST; unlike the fetches used by getInfo, its permission path
				// does not test mSilentMode.
				AuOneTokenAccessWrapper.getAuOneToken(mContext, new AuOneTokenAccessWrapper.AuOneTokenCallback() {
					@Override
					public void onSuccess(String token) {
						AuthChecker.this.onError(ErrorType.ABORT_OLD_AST, 0);
					}
		
					@Override
					public void onError(int error) {
						if(error == 6
								&&  mContext instanceof FragmentActivity) {
							SelfPermissionChecker spc =
									new SelfPermissionChecker(new SelfPermissionChecker.CheckCallback() {
		
										@Override
										public void onResult(boolean hasRequiredPermission) {
											AuthChecker.this.onError(ErrorType.ABORT_OLD_AST, 0);
										}
									});
		
							spc.showPermissionNotGrantDialogApi((FragmentActivity) mContext);
						} else {
							AuthChecker.this.onError(ErrorType.ABORT_OLD_AST, 0);
						}
					}
				},
				DataAccessor.getCpKey(mContext),
				DataAccessor.getCpSecret(mContext),
				true,
				mSilentMode);
			} else {
				// The aST core is used when the wrapper reports it enabled, and the settings
				// screen otherwise.
				if(AuOneTokenAccessWrapper.isAstCoreEnabled(mContext)){
					showAstCore();
				}else{
					showNewAst();
				}
				onError(ErrorType.ABORT_OLD_AST, 0);
			}
			break;
		}
	}
	
	/**
	 * Needs an Activity; with any other context nothing starts. On ActivityMain it marks the core
	 * as shown, and the core's dialog callback finishes ActivityMain.
	 */
	private void showAstCore() {
		if(mContext instanceof Activity){
			Activity activity = (Activity)mContext;
			if(activity instanceof ActivityMain){
				((ActivityMain)activity).isAstCoreShowed = true;
			}

			AuOneTokenAccessWrapper.startupAst(activity, new DialogCallback(){
				@Override
				public void dialogEvent(DIALOG_URGE selectButton, DialogParameter param) {
					if (mContext instanceof ActivityMain) {
						((ActivityMain)mContext).finish();
					}
				}
			});
		}
	}
	
	/**
	 * FLAG_ACTIVITY_NEW_TASK lets startActivity work when mContext is not an Activity; a missing
	 * target reports AST_NOT_FOUND.
	 */
	private void showNewAst() {
    	final Intent intent = new Intent(Intent.ACTION_MAIN);
    	intent.setClassName(DATA_ATATCH_APPLICATION_PKG, DATA_ATATCH_APPLICATION_CLS);
    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    	try {
    		mContext.startActivity(intent);
    	} catch(ActivityNotFoundException e) {
    		onError(ErrorType.AST_NOT_FOUND, 0);
		}
	}
	
	/**
	 * Launches the same screen as showNewAst, with the same error handling.
	 */
	private void showOldAst() {
    	final Intent intent = new Intent(Intent.ACTION_MAIN);
    	intent.setClassName(DATA_ATATCH_APPLICATION_PKG, DATA_ATATCH_APPLICATION_CLS);
    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    	try {
    		mContext.startActivity(intent);
    	} catch(ActivityNotFoundException e) {
    		onError(ErrorType.AST_NOT_FOUND, 0);
		}
	}
	/**
	 * Editable ID and password entry, prefilled with the current values; Continue moves to the
	 * read-only confirmation on the next handler turn, and Cancel reports USER_CANCEL.
	 */
	private void showEnterIdDialog() {
		DialogChangeAuOneId.DialogParameterForChangeAuOneId param = new DialogChangeAuOneId.DialogParameterForChangeAuOneId();
		param.setAuOneId(mAliasAuOneId);
		param.setAuOnePassword(mAuOnePassword);
		param.setEditable(true);
		
		mDialogManager.showDialog(DialogType.AU_ONE_ID_SETTING, new DialogCallback() {
			@Override
			public void dialogEvent(DIALOG_URGE selectButton, final DialogParameter param) {
				switch (selectButton) {
				case DIALOG_URGE_CANCEL:
					onError(ErrorType.USER_CANCEL, 0);
					break;
				
				case DIALOG_URGE_CONTINUE:
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							showConfirmIdDialog((DialogChangeAuOneId.DialogParameterForChangeAuOneId)param);
						}
					});
					break;
					
				case DIALOG_URGE_MASH_UP:		// 未使用
				case DIALOG_URGE_FINISH:		// 未使用
				default:
					break;
				}
			}
		}, param);
	}
	
	/**
	 * Copies the entered ID and password into the fields first, so that both the back path and the
	 * two-step request use them.
	 */
	private void showConfirmIdDialog(DialogChangeAuOneId.DialogParameterForChangeAuOneId param) {
		mAliasAuOneId = param.get("auoneid").toString();
		mAuOnePassword = param.get("password").toString();
		
		param.setEditable(false);
		
		mDialogManager.showDialog(DialogType.AU_ONE_ID_SETTING, new DialogCallback() {
			@Override
			public void dialogEvent(DIALOG_URGE selectButton, DialogParameter param) {
				switch (selectButton) {
				case DIALOG_URGE_CANCEL:
					// Going back keeps what was entered, so the reopened entry dialog shows it
					// again, and the two dialogs can alternate until the user continues or
					// cancels.
					mAliasAuOneId  = param.get("auoneid").toString();
					mAuOnePassword = param.get("password").toString();
					postShowEnterIdDialog();
					break;
					
				case DIALOG_URGE_CONTINUE:
					// Two-step certification needs an Activity, so with another context Continue
					// does nothing; the result comes back through mTwoStepListener.
					if (mContext instanceof Activity) {
						LogicManager logicManager = new LogicManager();
						logicManager.initialize(mContext);
						
						TwoStepCertificationManager twoStepCertificationManager
							= new TwoStepCertificationManager((Activity)mContext, logicManager, mMarketAuthManager);
						twoStepCertificationManager.setListener(mTwoStepListener);
						// The layout listener is taken from ActivityCore or ActivityMain when
						// mContext is one of them; any other activity runs without one.
						if((Activity)mContext instanceof ActivityCore) {
							twoStepCertificationManager.setLayoutListener(((ActivityCore)(Activity)mContext).getTwoStepLayoutListener());
						} else if( (Activity)mContext instanceof ActivityMain) {
							twoStepCertificationManager.setLayoutListener(((ActivityMain)(Activity)mContext).getTwoStepLayoutListener());
						}
						
						twoStepCertificationManager.setIsSilent(true);
						twoStepCertificationManager.start(mAliasAuOneId, mAuOnePassword, true);
					}
					break;
					
				case DIALOG_URGE_MASH_UP:		// 未使用
				case DIALOG_URGE_FINISH:		// 未使用
				default:
					break;
				}
			}
		}, param);
	}
	
	/**
	 * Reopens the entry dialog on the next handler turn.
	 */
	public void postShowEnterIdDialog() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				showEnterIdDialog();
			}
		});
	}
	
	/**
	 * Shows the generic ERROR dialog with a TelegramException that carries 536, and reports
	 * AUTH_ERROR 536 when the dialog closes.
	 */
	private void showCocoaCannotAuthErrorDialog() {
		TelegramException ex = new TelegramException();
		ex.serverResultCode = 536;
		
		DialogParameter param = new DialogParameter();
		param.put("KEY_EXCEPTION", ex);
		
		mDialogManager.showDialog(DialogType.ERROR, new DialogCallback() {
			@Override
			public void dialogEvent(DIALOG_URGE selectButton, DialogParameter param) {
				onError(ErrorType.AUTH_ERROR, 536);
			}
		}, param);
	}
	
	private void showAuthErrorDialog() {
		mDialogManager.showDialog(DialogType.AUTH_ERROR, new DialogCallback() {
			@Override
			public void dialogEvent(DIALOG_URGE selectButton, DialogParameter param) {
				switch (selectButton) {
				// The finish button opens the captcha URL from DataManager in a new browser task
				// and then falls into the default case, so every button reports AUTH_ERROR 534.
				case DIALOG_URGE_FINISH:
					Uri uri = Uri.parse(DataManager.getInstance().getCaptchaAuthUrl());
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(intent);
				case DIALOG_URGE_CANCEL:
				default:
					onError(ErrorType.AUTH_ERROR, 534);
					break;
				}
			}
		}, null );
	}
	
	/**
	 * Reports AUTH_ERROR with reason 533 on any button.
	 */
	private void showIdLimitOverDialog() {
		mDialogManager.showDialog(DialogType.ID_LIMIT_OVER, new DialogCallback() {
			@Override
			public void dialogEvent(DIALOG_URGE selectButton, DialogParameter param) {
				onError(ErrorType.AUTH_ERROR, 533);
			}
		}, null );
	}
	
	/**
	 * This lock message dialog also reports AUTH_ERROR 533 on any button.
	 */
	private void showDeisyLockErrorDialog() {
		DialogYesOnlyMessage.DialogParameterForYesOnlyMessage dialogParam = new DialogYesOnlyMessage.DialogParameterForYesOnlyMessage();
		dialogParam.setTitle(mContext.getString(R.string.dlg_deisy_lock_title));
		dialogParam.setMessage(mContext.getString(R.string.dlg_deisy_lock_message));
		
		mDialogManager.showDialog(DialogType.YES_ONLY_MESSAGE, new DialogCallback() {
			@Override
			public void dialogEvent(DIALOG_URGE selectButton, DialogParameter param) {
				onError(ErrorType.AUTH_ERROR, 533);
			}
		}, dialogParam );
	}
	
	/**
	 * Erases the stored login by setting the saved ID, the MarketAuth update interval, the
	 * MarketAuth and the password to null. A CriticalException from SaveId is printed, and the
	 * remaining resets still run.
	 */
	private void clearAuth() {
		ProtectedDataManager protectedDataManager = ProtectedDataManager.getInstance();
		
		try {
			protectedDataManager.SaveId(mContext, null);
		} catch (CriticalException e) {
			e.printStackTrace();
		}
		DataManager.getInstance().setMarketAuthUpdateInterval(null);
		MarketAuthManager.saveMarketAuth(mContext, null);
		DataManager.getInstance().setAuOnePassword(null);
		DataManager.getInstance().ShowLogSaveData(mContext, "認証情報削除");
	}
	
	/**
	 * Handles the contract-status result requested when mConfirmBu is set; the flag is cleared
	 * first, so that the onSuccess below notifies the listener instead of querying again.
	 */
	BuContractStatusCallBack buContractStatusCallBack = new BuContractStatusCallBack() {
		@Override
		public void buContractStatusCallback(LogicParameter param) {
			mConfirmBu = false;
			// A result code of 0 that still carries a telegram exception counts as a failure and
			// reports ERROR with -1.
			if (param.containsKey("KEY_TELEGRAM_EXCEPTION") && param.getResultCode() == 0) {
				onError(ErrorType.ERROR, -1);
				return;
			}
			
			if (param.getResultCode() == 0) {
				String bu_flg = (String)param.get("bu_flg");
				DataManager.getInstance().setBuFlag(bu_flg);
				onSuccess();
			}
			else
			if (param.getResultCode() == 533) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						showAuthConfirmDialog(true);
					}
				});
			}
			else {
				onError(ErrorType.ERROR, param.getResultCode());
				return;
			}
		}
	};
	
	/**
	 * Starts the contract-status request, whose result arrives in buContractStatusCallBack.
	 */
	private void getBuStatus() {
		LogicManager logicManager = new LogicManager();
		logicManager.initialize(mContext);
		BuContractStatusManager buContractStatusManager = new BuContractStatusManager(logicManager);
		buContractStatusManager.setCallBackListener(buContractStatusCallBack);
		buContractStatusManager.requestContractStatus();
	}
	
	/**
	 * Shared success path, posted to the handler; with mConfirmBu set, it queries the contract
	 * status before the listener hears anything.
	 */
	private void onSuccess() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mConfirmBu) {
					getBuStatus();
				}
				else {
					if (mListener != null) {
						mListener.onSuccess();
					}
				}
			}
		});
	}
	
	/**
	 * Posts the error to the listener on the handler thread; with no listener the error is
	 * dropped.
	 */
	private void onError(final ErrorType errorType, final int reason) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null) {
					mListener.onError(errorType, reason);
				}
			}
		});
	}


	/**
	 * Outcome category passed to AuthListener.onError together with a reason code.
	 */
	public static enum ErrorType {
		USER_CANCEL,			// ユーザキャンセル
		ABORT_OLD_AST,			// 旧aST中断
		AST_NOT_FOUND,			// aST未インストール
		AUTH_ERROR,				// ユーザLOGIN認証エラー
		TELEGRAM_ERROR,			// ユーザLOGIN認証エラー以外のError
		ERROR,					// 認証以外のエラー
	}
	
	/**
	 * Marks every later MarketAuth request from this instance as background domain, until it is
	 * set to false again.
	 */
	public void setmIsBgDomain(boolean isBgDomain){
		mIsBgDomain = isBgDomain;
	}

    /**
     * Completes the reload started by the private isAuthorized. Success re-reads storage and needs
     * both the au ID and MarketAuth, otherwise the stored login is cleared; any error clears it
     * and reports false.
     */
    private class CheckAuthListener implements MarketAuthManager.MarketAuthListener {

        private AuthCallback mCallback = null;

        public CheckAuthListener(AuthCallback callback) {
            mCallback = callback;
        }

        @Override
        public void onSuccess() {
            mSystemAuOneId = ProtectedDataManager.getInstance().getAuOneId();        // au ID
            mMarketAuth = mMarketAuthManager.getMarketAuth();
            boolean authorized =  (!TextUtils.isEmpty(mSystemAuOneId) && !TextUtils.isEmpty(mMarketAuth));
            if (!authorized) {
                clearAuth();
            }
            postOnCheck(mCallback, authorized);
        }

        @Override
        public void onError(LogicType logicType, int errorCode, LogicParameter param) {
            clearAuth();
            postOnCheck(mCallback, false);
        }
    }

    /**
     * Completes the reload for the AuthResultCallback check. Success needs both stored values, as
     * in CheckAuthListener, and every error clears the stored login.
     */
    private class ResultAuthListener implements MarketAuthManager.MarketAuthListener {
        
        private AuthResultCallback mCallback = null;

        public ResultAuthListener(AuthResultCallback callback) {
            mCallback = callback;
        }

        @Override
        public void onSuccess() {
            mSystemAuOneId = ProtectedDataManager.getInstance().getAuOneId();        // au ID
            mMarketAuth = mMarketAuthManager.getMarketAuth();
            boolean authorized =  (!TextUtils.isEmpty(mSystemAuOneId) && !TextUtils.isEmpty(mMarketAuth));
            if (!authorized) {
                clearAuth();
                postOnResult(mCallback, false, RESULT_ERROR_AUTH);
            } else {
                postOnResult(mCallback, true, 0);
            }
        }

        @Override
        public void onError(LogicType logicType, int errorCode, LogicParameter param) {
        	int resultCode = errorCode;
            clearAuth();
            // Codes 1, 2 and 4 become 902 and code 3 becomes 990; any other code passes through
            // unchanged, so 567 is posted as 567.
            switch (errorCode) {
            case 1:
            case 2:
				resultCode = RESULT_ERROR_AUTH;
				break;
            case 3:
            	resultCode = RESULT_ERROR_CONNECT;
				break;
            case 4:
            	resultCode = RESULT_ERROR_AUTH;
            	break;
			default:
				break;
			}
            postOnResult(mCallback, false, resultCode);
        }
    }


    /**
     * Follow-up for check: type 2 goes to the token decision and every other type to the alias
     * decision. It keeps its own context copy, which only the auth-type lookup here uses.
     */
    private class OnGetInfo implements Runnable {

		Context mContext;

		OnGetInfo(Context context) {
			mContext = context;
		}

		@Override
		public void run() {
			int authType = ProtectedDataManager.getInstance().getDeviceAuthType(mContext);
			if (authType != 2) {
				checkAuOneId();
			} else {
				checkAuOneToken();
				return;
			}   
		}
    }

	/**
	 * Follow-up for checkWithDispDialogChangeAuId: a change shows the changed-ID dialog, which
	 * ends as USER_CANCEL, and no change runs the shared success path, including the optional
	 * contract query.
	 */
	private class OnGetInfoWithDispDialogChangeAuId implements Runnable {

		@Override
		public void run() {
			KFileUtil.dumpAppLog("AuthChecker.OnGetInfoWithDispDialogChangeAuId#run() 処理開始");
			KLog.endProcess(AuthChecker.class.getSimpleName(), "AuthChecker.OnGetInfoWithDispDialogChangeAuId#run() 処理開始");

			if (isChangeAuId()) {
				KFileUtil.dumpAppLog("AuthChecker.OnGetInfoWithDispDialogChangeAuId#run() 処理終了(変更有)");
				KLog.endProcess(AuthChecker.class.getSimpleName(), "AuthChecker.OnGetInfoWithDispDialogChangeAuId#run() 処理終了(変更有)");

				showErrorChangedAuIdDialog();
			}
			else {
				KFileUtil.dumpAppLog("AuthChecker.OnGetInfoWithDispDialogChangeAuId#run() 処理終了(変更なし)");
				KLog.endProcess(AuthChecker.class.getSimpleName(), "AuthChecker.OnGetInfoWithDispDialogChangeAuId#run() 処理終了(変更なし)");

				onSuccess();
			}

		}
	}

	/**
	 * Example for type 1: last alias "abc" with current "" opens the sign-in confirmation, while
	 * last "abc" with current "xyz" shows the changed-ID dialog; type 0 always counts as unchanged
	 * and succeeds.
	 */
	private class OnGetInfoWithDispDialogChangeAuIdForUnsubscrip implements Runnable {

		@Override
		public void run() {

			KFileUtil.dumpAppLog("AuthChecker.OnGetInfoWithDispDialogChangeAuIdUnsubscrip#run() 処理開始");
			KLog.endProcess(AuthChecker.class.getSimpleName(), "AuthChecker.OnGetInfoWithDispDialogChangeAuIdUnsubscrip#run() 処理開始");

			if (isChangeAuId()) {
				//退会画面は異なるIDでのダイアログは異なるIDを排除させるのではなく、異なるIDの場合のみエラーとし、ほかはダイアログ表示。
				if(isNotSetAuOneId()){
					showAuthConfirmDialog(false);
				} else {
					KFileUtil.dumpAppLog("AuthChecker.OnGetInfoWithDispDialogChangeAuIdUnsubscrip#run() 処理終了(変更有)");
					KLog.endProcess(AuthChecker.class.getSimpleName(), "AuthChecker.OnGetInfoWithDispDialogChangeAuIdUnsubscrip#run() 処理終了(変更有)");
					showErrorChangedAuIdDialog();
				}
			}
			else {
				KFileUtil.dumpAppLog("AuthChecker.OnGetInfoWithDispDialogChangeAuId#run() 処理終了(変更なし)");
				KLog.endProcess(AuthChecker.class.getSimpleName(), "AuthChecker.OnGetInfoWithDispDialogChangeAuIdUnsubscrip#run() 処理終了(変更なし)");

				onSuccess();
			}

		}
	}

}
