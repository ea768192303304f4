/*
 * Wraps au ID token access in static methods that choose, through isAstCoreEnabled, between the
 * AstManager singleton and AuOneTokenAccessor. Token requests pass the caller's AuOneTokenCallback
 * through one of two private adapters. Unless they run read-only, the adapters store the token in
 * DataManager on success or clear it on failure, and they map errors to the public ERROR_ codes.
 * On the AstManager path, each request first calls init with the CP key read from DataAccessor,
 * and in the asynchronous requests an empty key fails at once with ERROR_CAN_NOT_GET_TOKEN. An
 * errorType of 1 with an Activity context is shown to the user in a delayed dialog before the
 * caller's callback is told.
 */
package com.lanretix.market.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.lanretix.market.activity.ActivityALMLBase;
import com.lanretix.market.auth.ast.ActivityAstCore;
import com.lanretix.market.auth.ast.AstManager;
import com.lanretix.market.data.DataAccessor;
import com.lanretix.market.data.DataManager;
import com.lanretix.market.dialog.DialogALMLManager;
import com.lanretix.market.dialog.DialogCallback;
import com.lanretix.market.dialog.DialogManager;
import com.lanretix.market.dialog.DialogManagerBase;
import com.lanretix.market.dialog.DialogParameter;
import com.lanretix.market.dialog.DialogType;
import com.lanretix.market.dialog.DialogYesOnlyMessage;
import com.lanretix.market.exception.RuntimePermissionException;
import com.lanretix.market.util.KLog;

public class AuOneTokenAccessWrapper {
	private static String TAG = "AuOneTokenAccessWrapper";
	/**
	 * These codes reach AuOneTokenCallback.onError; the AstCore adapter yields only 2 or 3, while
	 * the accessor adapter yields 3 or the type carried by an AuthTokenException.
	 */
	public static final int ERROR_NO_AUTHENTICATOR = 1;
	public static final int ERROR_NO_ACCOUNT = 2;
	public static final int ERROR_CAN_NOT_GET_TOKEN = 3;
	public static final int ERROR_NOT_GRANT_PERMISSION = 6;

	/**
	 * AU IDの設定を使用可能かの判断
	 * @param context activity または service
	 * @return true:使用可能
	 */
	public static boolean hasAuOneTokenAuthenticator(Context context) {
		// If AstCore is enabled the answer is true; otherwise, on API level ECLAIR or higher, the
		// accessor decides, and on older levels the answer is false.
		if (isAstCoreEnabled(context)) {
			// AstCoreがあるか
			return true;
		} else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
			return AuOneTokenAccessor.hasAuOneTokenAuthenticator(context);
		} else {
			return false;
		}
	}

	/**
	 * AU Accountの有効数を取得
	 * @param context activity または service
	 * @return 0：アカウント設定なし, 1以上:有効
	 */
	public static int getAccountCount(Context context) throws RuntimePermissionException {
		int accountCount = 0;
		// With AstCore the count is reported as 1 without querying any account.
		if (isAstCoreEnabled(context)) {
			// AstCoreがあるか
			accountCount = 1; 
		} else {
			accountCount = AuOneTokenAccessor.getAccountCount(context);
		}
		return accountCount;
	}

	/**
	 * AuIdのListernerを設定する.
	 * AuIdSettingMenuによって、AuIdが変更になれば、Callbackが呼ばれる
	 * @param context Activitycontext
	 * @param listener AstStateLisntener
	 */
	public static void setAstStateListener(Context context, final AstStateLisntener listener) {
		if (isAstCoreEnabled(context)) {
			// AstCoreがあるか
			AstManager astCore = AstManager.getInstance();
			astCore.init(context, DataAccessor.getCpKey(context));
			// Each event checks the listener for null, so passing a null listener registers a
			// listener that does nothing.
			astCore.setAstListener(new AstManager.AstListener(){
				public void onLogin() {
					if (listener != null) {
						listener.onLogin();
					}
				}
				public void onLogout() {
					if (listener != null) {
						listener.onLogout();
					}
				}
			});
		}
	}

	public static void removeAstStateListener(Context context) {
		if (isAstCoreEnabled(context)) {
			// AstCoreがあるか
			AstManager astCore = AstManager.getInstance();
			// Clears the state that setAstStateListener set up on the shared singleton.
			astCore.clean();
		}

	}

	public static boolean isLogin(Context context) {
		// Unlike the other methods, this one does not consult isAstCoreEnabled and always
		// initializes AstManager with the stored CP key.
		AstManager astCore = AstManager.getInstance();
		astCore.init(context, DataAccessor.getCpKey(context));
		return astCore.isLogin();
	}
	/**
	 * 
	 * @param context activity または service
	 * @param callback コールバック
	 * @param cpId 
	 * @param cpSecret 
	 * @param useCache true:キャッシュ更新, false:キャッシュ参照
	 */
	static public void getAuOneToken(Context context, AuOneTokenCallback callback, String cpId, String cpSecret, boolean useCache, boolean isSilent) {
		if (isAstCoreEnabled(context)) {
			AstManager astCore = AstManager.getInstance();
			astCore.init(context, DataAccessor.getCpKey(context));
			// The callback is used here without a null check, so on this path it must not be null,
			// unlike in the adapters, which tolerate null.
			if (TextUtils.isEmpty(DataAccessor.getCpKey(context))) {
				// CPKeyが未設定
				callback.onError(ERROR_CAN_NOT_GET_TOKEN);
				return;
			}
			// The interactive request needs an Activity, so a service or application context goes
			// silent even when isSilent is false.
			if (isSilent || !(context instanceof Activity)) {
				// サイレントモード
				astCore.getAuOneTokenSilent(useCache, new AstCoreCallback(context, callback, false));
			}else{
				astCore.getAuOneToken((Activity)context, useCache, new AstCoreCallback(context, callback, false));
			}
		} else {
			// cpId and cpSecret are used only on this accessor path.
			AuOneTokenAccessor.getAuOneToken(context, new DefaultAuOneTokenCallback(context, callback, false), cpId, cpSecret, useCache);
		}

	}

	/**
	 * 
	 * @param context activity または service
	 * @param callback コールバック
	 * @param cpId 
	 * @param cpSecret 
	 * @param useCache true:キャッシュ更新, false:キャッシュ参照
	 */
	static public void getAuOneTokenPassLoginCheck(Context context, AuOneTokenCallback callback, String cpId, String cpSecret, boolean useCache, boolean isSilent) {
		if (isAstCoreEnabled(context)) {
			AstManager astCore = AstManager.getInstance();
			astCore.init(context, DataAccessor.getCpKey(context));
			if (TextUtils.isEmpty(DataAccessor.getCpKey(context))) {
				// CPKeyが未設定
				callback.onError(ERROR_CAN_NOT_GET_TOKEN);
				return;
			}
			// This variant always uses the silent pass-login-check request and stores the token,
			// because readOnlyFlg is false.
			astCore.getAuOneTokenSilentPassLoginCheck(useCache, new AstCoreCallback(context, callback, false));
		} else {
			AuOneTokenAccessor.getAuOneToken(context, new DefaultAuOneTokenCallback(context, callback, false), cpId, cpSecret, useCache);
		}

	}

	/**
	 * 
	 * @param context activity または service
	 * @param callback コールバック
	 * @param cpId 
	 * @param cpSecret 
	 * @param useCache true:キャッシュ更新, false:キャッシュ参照
	 */
	static public void getAuOneTokenReadOnly(Context context, AuOneTokenCallback callback, String cpId, String cpSecret, boolean useCache, boolean isSilent) {
		// Same flow as getAuOneToken, but the adapters get readOnlyFlg true, so DataManager's
		// token is left unchanged on both success and failure. The CP key is checked before init,
		// so an empty key returns without initializing AstManager.
		if (isAstCoreEnabled(context)) {
			AstManager astCore = AstManager.getInstance();
			if (TextUtils.isEmpty(DataAccessor.getCpKey(context))) {
				// CPKeyが未設定
				callback.onError(ERROR_CAN_NOT_GET_TOKEN);
				return;
			}
			astCore.init(context, DataAccessor.getCpKey(context));
			if (isSilent || !(context instanceof Activity)) {
				// サイレントモード
				astCore.getAuOneTokenSilent(useCache, new AstCoreCallback(context, callback, true));
			}else{
				astCore.getAuOneToken((Activity)context, useCache, new AstCoreCallback(context, callback, true));
			}
		} else {
			AuOneTokenAccessor.getAuOneToken(context, new DefaultAuOneTokenCallback(context, callback, true), cpId, cpSecret, useCache);
		}

	}
	
	/**
	 * 
	 * @param activity activity
	 * @param callback コールバック
	 */
	static public void startupAst(final Activity activity, final DialogCallback callback) {
		if (isAstCoreEnabled(activity)) {
			AstManager astCore = AstManager.getInstance();
			astCore.init(activity, DataAccessor.getCpKey(activity));
			// errorType 1 shows the message to the user; any other error type only reports a
			// cancel to the callback, if there is one.
			astCore.showSettingMenu(activity, new AstManager.AuIdSettingResult() {
				@Override
				public void onError(String message, int errorType) {
					if (errorType == 1) {
						onErrorDisplayText(activity, message, callback);
					} else {
						if(callback!=null){
							callback.dialogEvent(DialogCallback.DIALOG_URGE.DIALOG_URGE_CANCEL, null);
						}
					}
				}
			});
		}
	}
	

	static public void onErrorDisplayText(final Activity activity, final String message, final DialogCallback callback) {
		// The checks below run 100 ms later on the current thread's looper, so the caller returns
		// before any dialog or activity starts.
		Handler handler = new Handler(Looper.myLooper());
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// On this return, and on the finishing check below, the callback receives a cancel.
				if (!AstManager.isTopActivityMarket(activity)) {
					// マーケットが最前面でない場合は何もしない
					if (callback != null) {
						callback.dialogEvent(DialogCallback.DIALOG_URGE.DIALOG_URGE_CANCEL, null);
					}
					return;
				}
				// With no callback on an ALML screen, the error is shown by starting
				// ActivityAstCore with the show-error key instead of a dialog, and no dialog event
				// is produced.
				if (callback == null && activity instanceof ActivityALMLBase) {
					// ALML画面の場合はActivityAstCore経由でエラーダイアログを表示する
					Intent intent = ActivityAstCore.createIntent(activity, "KEY_TYPE_SHOW_ERROR_DLG", message);
					activity.startActivity(intent);
				} else {
					if (activity != null && activity.isFinishing()) {
						if (callback != null) {
							callback.dialogEvent(DialogCallback.DIALOG_URGE.DIALOG_URGE_CANCEL, null);
						}
						return;
					}
					showErrorDialog(activity, message, callback);
				}
			}
		}, 100);
	}

	static public void showErrorDialog(Activity activity, String message, DialogCallback callback) {
		DialogYesOnlyMessage.DialogParameterForYesOnlyMessage param = new DialogYesOnlyMessage.DialogParameterForYesOnlyMessage();
		param.setMessage(message);
		DialogManagerBase dialogManager;
		// ALML screens use DialogALMLManager and all other screens use DialogManager; the activity
		// is attached only when the manager has none, so an activity that is already attached is
		// kept.
		if (activity instanceof ActivityALMLBase) {
			dialogManager = DialogALMLManager.getInstance();
		} else {
			dialogManager = DialogManager.getInstance();
		}
		if (!dialogManager.hasActivity()) {
			dialogManager.setActivity(activity);
		}
		dialogManager.showDialog(DialogType.YES_ONLY_MESSAGE, callback, param);
	}

	/**
	 * 
	 * @param context activity または service
	 * @param cpKey
	 * @param useCache true:キャッシュ更新, false:キャッシュ参照
	 * @return
	 * @throws AuthTokenException 
	 */
	static public String getAuOneToken(Context context, String clientId, String cpKey, boolean useCache) throws AuthTokenException {
		// This blocking path neither checks for an empty CP key nor updates DataManager; it
		// returns whatever token string the chosen source gives.
		String token = "";
		if (isAstCoreEnabled(context)) {
			AstManager astCore = AstManager.getInstance();
			astCore.init(context, DataAccessor.getCpKey(context));
			token = astCore.getAuOneTokenBlocking(useCache);
		} else {
			token = AuOneTokenAccessor.getAuOneTokenBlocking(context, clientId, cpKey, useCache);
		}
		return token;
	}

	/**
	 * AU accountの新規ユーザー作成
	 * @param activity Context
	 * @param clientId 
	 * @param clientSecret 
	 * @param useCache 
	 */
	public static void addAccount(Activity activity,String clientId,String clientSecret, boolean useCache) {
		// Always goes to AuOneTokenAccessor, whatever isAstCoreEnabled returns.
		AuOneTokenAccessor.addAccount(activity,clientId,clientSecret,useCache);
	}

	/**
	 * Adapts AuOneTokenAccessor results to the caller's AuOneTokenCallback; readOnlyFlg stops it
	 * from writing the token to DataManager.
	 */
	private static class DefaultAuOneTokenCallback implements AuOneTokenAccessor.AuOneTokenCallback {
		private Context mContext = null;
		private AuOneTokenCallback mCallback = null;
		private boolean readOnlyFlg = false;

		public DefaultAuOneTokenCallback(Context activity, AuOneTokenCallback callback, boolean readOnlyFlg) {
			mContext = activity;
			mCallback = callback;
			this.readOnlyFlg = readOnlyFlg;
		}
		/**
		 * AuOneトークンを取得する
		 * @param authToken 認証トークン
		 */
		@Override
		public void onSuccess(String authToken) {
			if(!readOnlyFlg){
				DataManager.getInstance().setAuOneToken(authToken);
			}
			if (mCallback != null) {
				mCallback.onSuccess(authToken);
			}
		}

		/**
		 * Intent受け取る
		 * @param aIntent Intent
		 */
		@Override
		public void onIntent(Intent aIntent) {
			// An Intent means the accessor needs user interaction; it is launched only from an
			// Activity context, and the caller still receives ERROR_CAN_NOT_GET_TOKEN either way.
			if (mContext instanceof Activity) {
				mContext.startActivity(aIntent);
			}
			if (mCallback != null) {
				mCallback.onError(ERROR_CAN_NOT_GET_TOKEN);
			}
		}

		/**
		 * Errorの戻す
		 * @param exception 
		 */
		@Override
		public void onError(Exception exception) {
			if(!readOnlyFlg){
				DataManager.getInstance().setAuOneToken(null);
			}
			// Any exception other than AuthTokenException maps to 3, while an AuthTokenException
			// passes its own error type through unchanged.
			int errorCode = ERROR_CAN_NOT_GET_TOKEN;
			if(exception instanceof AuthTokenException){
				errorCode = ((AuthTokenException)exception).getErrorType();
			}
			if (mCallback != null) {
				mCallback.onError(errorCode);
			}
		}
	}
	/**
	 * Adapts AstManager login results to the caller's callback; the token secret passed to
	 * onSuccess is ignored.
	 */
	private static class AstCoreCallback implements AstManager.AuIdLoginResult {
		private Context mContext = null;
		private AuOneTokenCallback mCallback = null;
		private boolean mReadOnlyFlg = false;

		public AstCoreCallback(Context context, AuOneTokenCallback callback, boolean readOnlyFlg) {
			mContext = context;
			mCallback = callback;
			mReadOnlyFlg = readOnlyFlg;
		}
		@Override
		public void onSuccess(String authToke, String authTokenSecret) {
			KLog.d(TAG, "AstCoreCallback.onSuccess()");
			if (!mReadOnlyFlg) {
				DataManager.getInstance().setAuOneToken(authToke);
			}
			if (mCallback != null) {
				mCallback.onSuccess(authToke);
			}
		}
		@Override
		public void onError(String message, final int errorType) {
			KLog.d(TAG, "AstCoreCallback.onError() code:" + errorType);
			if (!mReadOnlyFlg) {
				DataManager.getInstance().setAuOneToken(null);
			}
			// For errorType 1 on an Activity, postError runs from the dialog callback, which fires
			// on any dialog event, including the cancel sent when the market app is not in front
			// or the activity is finishing. The caller therefore hears of the error only after
			// that event, while every other error is posted at once.
			if (mContext instanceof Activity && errorType == 1) {
				onErrorDisplayText((Activity)mContext, message, new DialogCallback() {
					@Override
					public void dialogEvent(DIALOG_URGE urge, DialogParameter parameter) {
						postError(errorType);
					}
				});
			} else {
				postError(errorType);
			}
		}
		
		private void postError(int errorType) {
			if (mCallback != null) {
				int errorCode = ERROR_CAN_NOT_GET_TOKEN;
				// AstCoreのエラー1001はアカウントなしとして扱う
				if (errorType == 1001) {
					errorCode = ERROR_NO_ACCOUNT;
				}
				mCallback.onError(errorCode);
			}
		}
	}

	/**
	 * Returns true for any context, without inspecting it.
	 */
	public static boolean isAstCoreEnabled(Context context) {
		return true;
	}

	/**
	 * The caller-facing result; onError receives one of the ERROR_ codes or an
	 * AuthTokenException's type.
	 */
	public interface AuOneTokenCallback {
		void onSuccess(String authToken);
		void onError(int type);
	}

	public interface AstStateLisntener {
		public void onLogin();
		public void onLogout();
	}
}
