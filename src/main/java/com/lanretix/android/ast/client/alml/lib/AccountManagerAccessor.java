/*
 * Obtains tokens and IDs for a caller through the platform AccountManager, adding an account first
 * when none exists, and reports every outcome through one callback per request. A public entry
 * method sets the shared fields mApiType, mAccountType and mAuthTokenType, then calls getAuthToken
 * or getAuthTokenForAuOneToken. These check the authenticator and accounts, build login options on
 * a worker thread and request the token; AuthTokenCallback or AddAccountCallback turns the
 * returned Bundle into a result code. Some outcomes show a dialog before reporting, and successful
 * account creation loops back into the token request. CallbackWrapper posts each result to the
 * looper of the thread that made the request.
 */
package com.lanretix.android.ast.client.alml.lib;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import com.lanretix.android.ast.ISetupAccountVisibilityResponse;
import com.lanretix.android.ast.client.LogUtil;
import com.lanretix.android.ast.client.Util;
import com.lanretix.android.ast.client.alml.ALMLSetupAccountVisibilityService;
import com.lanretix.android.ast.client.alml.SetupAccountVisibilityResponse;
import com.lanretix.android.ast.client.alml.auth.AstAuthConstants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class AccountManagerAccessor
{
	/**
	 * Serves as the Context for AccountManager and PackageManager, as the owner and builder
	 * context of every dialog, and as the activity that starts intents and the visibility service;
	 * it is also passed to AccountManager so the authenticator can start its own screens.
	 */
	private Activity				mActivity			= null;

	/** API種別 */
	private ApiUtil.TokenApiType	mApiType				= null;
	/** CPID */
	private String					mCpId				= null;
	/** CPKey */
	private String					mCpKey				= null;
	/** アカウントタイプ */
	private String					mAccountType		= null;
	/** authTokenType */
	private String					mAuthTokenType 		= null;

	/** ハンドラ */
	private Handler					mHandler			= new Handler(Looper.myLooper());
	/** マーケットアプリのバージョンアップ必要ダイアログ表示イベント */
	private static final String SHOW_MARKET_NEED_INSTALL_UPDATE_DIALOG	= "SHOW_MARKET_NEED_INSTALL_UPDATE_DIALOG";

	/**
	 * マーケットアプリダウンロードページのURL
	 */
	final static String MARKET_DOWNLOAD_PAGE_URL = "http://img.au-market.com/update_info/";

	/**
	 * コンストラクタ
	 * 
	 * @param activity　activity
	 * @param cpId CPID
	 * @param cpKey CPKey
	 */
	protected AccountManagerAccessor(Activity activity, String cpId, String cpKey)
	{
		// mApiType, mAccountType and mAuthTokenType stay null here; one of the entry methods must
		// set them before getAuthToken or getAuthTokenForAuOneToken runs.
		mActivity = activity;
		mCpId = cpId;
		mCpKey = cpKey;
	}

	/**
	 * Options are always built with refresh false. The result arrives in AddAccountCallback, which
	 * either reports directly or restarts the token request once the account exists.
	 */
	protected void addAccount(CallbackWrapper callback)
	{
		AccountManager am = AccountManager.get(mActivity);
		Bundle options = ApiUtil.createLoginOption(mCpId, mCpKey, false);
		AddAccountCallback amc = new AddAccountCallback(callback);

		am.addAccount(mAccountType, mAuthTokenType, null, options, mActivity, amc, null);
	}

	/**
	 * Relies on mApiType, mAccountType and mAuthTokenType already being set by an entry method.
	 * The flow checks the authenticator, then the accounts of that type, then asks for a token on
	 * a worker thread; isCancel is forwarded as the refresh flag of the login options.
	 */
	private void getAuthToken(CallbackWrapper callback, boolean isCancel)
	{
		LogUtil.dTrace("#debug#", "---------- AccountManagerAccessor.getAuthToken() ----------");

		final CallbackWrapper callbackTask = callback;
		final boolean refreshTask = isCancel;

		final AccountManager amTask = AccountManager.get(mActivity);

		// 認証器の存在チェック（アカウント登録確認）

		if(ApiUtil.existsAuthenticator(mActivity, mAccountType) == false)
		{
			// A missing authenticator ends the request here with the cannot-get code for the
			// current API type, so no account lookup or dialog follows.
			callbackTask.sendResult(ApiUtil.getCannotGetError(mApiType), null, null, null);
			return;
		}

		// 現在のaccountリスト取得

		final Account[] acTask = amTask.getAccountsByType(mAccountType);

		// accountが作成されているかどうか
		if(acTask == null || acTask.length == 0)
		{
			// アカウント認証画面表示

			if("com.lanretix.ast.au".equals(mAccountType) == true)
			{
				// Only the account type set by getAuToken, getOpenID, getEZNO and getAuOther goes
				// straight to add-account; the ID type used by getAuOneOther asks the user first;
				// any other type reports -99.
				addAccount(callbackTask);
			}
			else if("com.lanretix.ast.auoneid".equals(mAccountType)== true)
			{
				showConfirmDialog(mActivity, callbackTask);
			}
			else
			{
				// 失敗
				callbackTask.sendResult(-99, null, null, null);
			}
		}
		else
		{
			//doInBackGroundが終わった後、postExecuteが呼び出される
			final ExecutorService executor = Executors.newSingleThreadExecutor();
			// The single task shuts its own executor down first; the running task is unaffected,
			// and the thread can end once it finishes because no further work is accepted.
			executor.execute(new Runnable() {
				public void run() {
					executor.shutdown();
					final String result = doInBackground();
					// The marker is handed to the main looper so that any dialog is built and
					// shown on the UI thread.
					Handler handler = new Handler(Looper.getMainLooper());
					handler.post(new Runnable(){
						public void run() {
							onPostExecute(result);
						}
					});
				}

				// Returns the marker only when no network is found, and no token request is made
				// then. Otherwise it starts getAuthToken itself and returns null, so onPostExecute
				// does nothing. With a null handler, AccountManager delivers AuthTokenCallback on
				// the main thread.
				private String doInBackground() {
					LogUtil.d("#debug#", "---------- AccountManagerAccessor.getAuthToken() doInBackground ----------");
					Bundle options;
					boolean hasFeatures = false;
					// The feature check is skipped for the market ID type, so hasFeatures stays
					// false and the plain login options are used.
					if ("com.lanretix.market.auoneid".equals(mAccountType) != true) {
						hasFeatures = ApiUtil.hasFeatures(mActivity, acTask[0]);
					}
					if (hasFeatures == true) {
						// getAuthToken にて使用するオプションを作成
						ApiUtil.NETWORK_TYPE type = ApiUtil.getNetworkType(mActivity);

						// ネットワーク
						if (ApiUtil.NETWORK_TYPE.TYPE_NONE.getValue() == type.getValue()) {
							return SHOW_MARKET_NEED_INSTALL_UPDATE_DIALOG;
						}

						// STB
						if (ApiUtil.NETWORK_TYPE.TYPE_STB.getValue() == type.getValue()) {
							// STB networks get the plain options; every other network type except
							// none gets the secure options, which also receive the detected type
							// and the activity.
							options = ApiUtil.createLoginOption(mCpId, mCpKey, refreshTask);
						}
						else {
							options = ApiUtil.createLoginOptionSecure(mCpId, mCpKey, refreshTask, type, mActivity);
						}
					}
					else {
						options = ApiUtil.createLoginOption(mCpId, mCpKey, refreshTask);
					}
					AuthTokenCallback atc = new AuthTokenCallback(callbackTask);
					// Only the first account of the type is used, even when several exist.
					amTask.getAuthToken(acTask[0], mAuthTokenType, options, mActivity, atc, null);
					return null;
				}

				private void onPostExecute(String result) {
					LogUtil.d("#debug#", "---------- AccountManagerAccessor.getAuthToken() onPostExecute ----------");
					if (result != null) {
						if (result.equals(SHOW_MARKET_NEED_INSTALL_UPDATE_DIALOG)) {
							showMarketNeedInstallUpdateDialog(mActivity, callbackTask);
						}
					}
				}
			});
		}
	}

	/**
	 * au ONE ID用トークン取得をする
	 * 
	 * @param callback コールバック
	 * @param isCancel ログインオプションに渡すリフレッシュ指定
	 */
	private void getAuthTokenForAuOneToken(CallbackWrapper callback, boolean isCancel)
	{
		LogUtil.d("#debug#", "---------- AccountManagerAccessor.getAuthTokenForAuOneToken() ----------");

		final CallbackWrapper callbackTask = callback;
		final boolean refreshTask = isCancel;

		final AccountManager amTask = AccountManager.get(mActivity);

		// 認証器の存在チェック（アカウント登録確認）

		boolean isValidAuthenticator_auoneid = ApiUtil.existsAuthenticator(mActivity, "com.lanretix.ast.auoneid");
		// Both authenticators are checked before one is chosen, because the later empty-account
		// branch still needs to know whether the first one exists.
		boolean isValidAuthenticator_market = ApiUtil.existsAuthenticator(mActivity, "com.lanretix.market.auoneid");

		if (isValidAuthenticator_auoneid)
		{
			// Overwriting the shared mAccountType here is what later lets AddAccountCallback and
			// showAuthConfirmDialog act on the chosen type.
			mAccountType = "com.lanretix.ast.auoneid";
		}
		else if(isValidAuthenticator_market)
		{
			mAccountType = "com.lanretix.market.auoneid";
		}
		else
		{
			// au ONE IDの設定が行われていない場合
			boolean ret = installedMarketApp(mActivity);
			// With neither authenticator present, an installed market package leads to the update
			// dialog (result -6) and a missing one leads to the not-installed dialog (result -54).
			if (ret==false) {
				// au マーケットアプリのインストールが必要な場合
				showMarketNotInstalleDialog(mActivity, callbackTask);
			}
			else {
				// au マーケットアプリのバージョンアップが必要な場合
				showMarketNeedUpdateDialog(mActivity, callbackTask);
			}
			return;
		}

		// 現在のaccountリスト取得
		final Account[] acTask = amTask.getAccountsByType(mAccountType);

		// accountが作成されているかどうか

		if(acTask == null || acTask.length == 0)
		{
			// With no account yet, the preferred ID type asks for confirmation first, while the
			// market ID type goes directly to add-account.
			if (isValidAuthenticator_auoneid)
			{
				// アカウント認証画面表示
				showConfirmDialog(mActivity, callbackTask);
			}
			else
			{
				addAccount(callbackTask);
			}
		}
		else
		{
			//doInBackGroundが終わった後、postExecuteが呼び出される
			final ExecutorService executor = Executors.newSingleThreadExecutor();
			// Same worker-then-main-thread pattern as getAuthToken; only the log text and the way
			// mAccountType was chosen differ.
			executor.execute(new Runnable() {
				public void run() {
					executor.shutdown();
					final String result = doInBackground();
					Handler handler = new Handler(Looper.getMainLooper());
					handler.post(new Runnable(){
						public void run() {
							onPostExecute(result);
						}
					});
				}

				private String doInBackground() {
					LogUtil.d("#debug#", "---------- AccountManagerAccessor.getAuthTokenForAuOneToken() doInBackground ----------");
					Bundle options;
					boolean hasFeatures = false;
					// When the market ID type was chosen above, the feature check is skipped and
					// the plain login options are built.
					if ("com.lanretix.market.auoneid".equals(mAccountType) != true) {
						hasFeatures = ApiUtil.hasFeatures(mActivity, acTask[0]);
					}
					if (hasFeatures == true) {
						// getAuthToken にて使用するオプションを作成
						ApiUtil.NETWORK_TYPE type = ApiUtil.getNetworkType(mActivity);

						// ネットワーク
						if (ApiUtil.NETWORK_TYPE.TYPE_NONE.getValue() == type.getValue()) {
							return SHOW_MARKET_NEED_INSTALL_UPDATE_DIALOG;
						}

						// STB
						if (ApiUtil.NETWORK_TYPE.TYPE_STB.getValue() == type.getValue()) {
							options = ApiUtil.createLoginOption(mCpId, mCpKey, refreshTask);
						}
						else {
							options = ApiUtil.createLoginOptionSecure(mCpId, mCpKey, refreshTask, type, mActivity);
						}
					}
					else {
						options = ApiUtil.createLoginOption(mCpId, mCpKey, refreshTask);
					}
					AuthTokenCallback atc = new AuthTokenCallback(callbackTask);
					amTask.getAuthToken(acTask[0], mAuthTokenType, options, mActivity, atc, null);
					return null;
				}

				private void onPostExecute(String result) {
					LogUtil.d("#debug#", "---------- AccountManagerAccessor.getAuthTokenForAuOneToken() onPostExecute ----------");
					if (result != null) {
						if (result.equals(SHOW_MARKET_NEED_INSTALL_UPDATE_DIALOG)) {
							showMarketNeedInstallUpdateDialog(mActivity, callbackTask);
						}
					}
				}
			});
		}
	}

	/**
	 * au ONE Token取得
	 * 
	 * @param callback		コールバック
	 * @param isCancel	ログインオプションに渡すリフレッシュ指定
	 */
	protected void getAuOneToken(ALMLClient.ITokenCallback callback, boolean isCancel)
	{
		// mAccountType is not set here because getAuthTokenForAuOneToken picks it from whichever
		// authenticator exists.
		mApiType = ApiUtil.TokenApiType.GET_AUONE_TOKEN;
		mAuthTokenType = "auone_token";

		getAuthTokenForAuOneToken(new CallbackWrapper(callback), isCancel);
	}
	/**
	 * Like each entry method below, it writes the shared fields that the callbacks read only when
	 * they run later. A second entry call made before the first request ends therefore changes
	 * what the first request's callbacks see.
	 */
	protected void getAuToken(ALMLClient.IAuTokenCallback callback, boolean isCancel)
	{
		mApiType = ApiUtil.TokenApiType.GET_AU_TOKEN;
		mAccountType = "com.lanretix.ast.au";
		mAuthTokenType = "au_token";

		getAuthToken(new CallbackWrapper(callback), isCancel);
	}
	protected void getOpenID(ALMLClient.IOpenIDTokenCallback callback, boolean isCancel)
	{
		mApiType = ApiUtil.TokenApiType.GET_OPEN_ID;
		mAccountType = "com.lanretix.ast.au";
		mAuthTokenType = "OpenID";

		getAuthToken(new CallbackWrapper(callback), isCancel);
	}
	protected void getEZNO(ALMLClient.IEZNOTokenCallback callback, boolean isCancel)
	{
		mApiType = ApiUtil.TokenApiType.GET_EZNO;
		mAccountType = "com.lanretix.ast.au";
		mAuthTokenType = "EZNO";

		getAuthToken(new CallbackWrapper(callback), isCancel);
	}
	/**
	 * The only entry method that routes the ID account type through getAuthToken; the token type
	 * comes from the caller.
	 */
	protected void getAuOneOther(ALMLClient.IAuOneOtherTokenCallback callback, String authTokenType, boolean isCancel)
	{
		mApiType = ApiUtil.TokenApiType.GET_AUONE_OTHER;
		mAccountType = "com.lanretix.ast.auoneid";
		mAuthTokenType = authTokenType;

		getAuthToken(new CallbackWrapper(callback), isCancel);
	}
	protected void getAuOther(ALMLClient.IAuOtherTokenCallback callback, String authTokenType, boolean isCancel)
	{
		mApiType = ApiUtil.TokenApiType.GET_AU_OTHER;
		mAccountType = "com.lanretix.ast.au";
		mAuthTokenType = authTokenType;

		getAuthToken(new CallbackWrapper(callback), isCancel);
	}

	/**
	 * エラー情報を送信する
	 * 
	 * @param errCode	ErrorCode
	 * @param errMsg		メッセージ
	 * @param callback		コールバック
	 */
	private void sendError(int errCode, String errMsg, CallbackWrapper callback)
	{
		// The map keys error_code and error_message are what callers receive as the info argument.
		Map<String, Object> errorValue = new HashMap<String, Object>();
		errorValue.put("error_code", errCode);
		errorValue.put("error_message", errMsg);
		// Code 3007 shows the confirm dialog instead of reporting at once. Because callbacks apply
		// Math.abs first, a raw -3007 from the authenticator also reaches this branch.
		if (3007 == errCode) {
			// au ID 設定を促すダイアログを表示する
			showAuthConfirmDialog(mActivity, errorValue, callback);
		}
		else
		{
			// The raw code is translated for the current API type by ApiUtil.getAlmlErrorCode
			// before it is reported.
			callback.sendResult(ApiUtil.getAlmlErrorCode(mApiType, errCode), null, null, errorValue);
		}
	}

	/**
	 * *	マーケットアプリのインストール有無を取得する
	 * 
	 * @param context Context
	 * @return true:インストール済み,false:未インストール
	 */
	private boolean installedMarketApp(Context context)
	{
		// Returns true only when the package lookup succeeds; NameNotFoundException is logged and
		// gives false.
		PackageManager pm = context.getPackageManager();

		boolean isInstalled = false;
		try
		{
			android.content.pm.PackageInfo pi = pm.getPackageInfo("com.lanretix.market", PackageManager.GET_ACTIVITIES);
			if(pi != null)
			{
				isInstalled = true;
			}
		}
		catch (PackageManager.NameNotFoundException e)
		{
			LogUtil.printStackTrace(e);
		}

		return isInstalled;
	}

	/**
	 * au ID登録を促すアラートを表示する
	 * 
	 * @param activity アクテビティ
	 * @param callback コールバック
	 */
	private void showConfirmDialog(Activity activity, CallbackWrapper callback)
	{
		// The result code for the negative button depends on mApiType: -40 for GET_AUONE_TOKEN and
		// -48 for GET_AUONE_OTHER. Any other API type reports -99 on either button.
		final Activity fActivity = activity;
		final DialogInterface.OnClickListener fListener = new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				int result;
				switch (mApiType)
				{
				case GET_AUONE_TOKEN:
					result = -40;
					break;
				case GET_AUONE_OTHER:
					result = -48;
					break;
				default:
					// 失敗
					callback.sendResult(-99, null, null, null);
					return;
				}

				// The positive button restarts add-account with the same callback, so the final
				// result arrives later through AddAccountCallback.
				switch(which)
				{
				case DialogInterface.BUTTON_NEGATIVE: // キャンセル
					callback.sendResult(result, null, null, null);
					break;
				case DialogInterface.BUTTON_POSITIVE: // au IDを設定する
					addAccount(callback);
					break;
				}
			}
		};
		final DialogInterface.OnCancelListener fListenerCancel = new DialogInterface.OnCancelListener(){

			@Override
			public void onCancel(DialogInterface dialog) {

				// Dismissing with the back key reports -4 whatever the API type.
				callback.sendResult(-4, null, null, null);
			}

		};

		// A finishing activity gets no dialog and the callback is never called for this request.
		if(fActivity.isFinishing() == true)
		{
			return;
		}

		// ダイアログの表示
		AlertDialog al = createConfirmDialog(activity, fListener, fListenerCancel);
		// The dialog is shown through Util.showDialogInAllCapsFalse, not al.show().
		Util.showDialogInAllCapsFalse(al);
	}

	/**
	 * au ID登録を促すアラートを表示する
	 * 
	 * @param activity アクテビティ
	 * @param value エラー情報
	 * @param callback コールバック
	 */
	private void showAuthConfirmDialog(Activity activity, Map<String, Object> value, CallbackWrapper callback)
	{
		// Both buttons and cancel report -4 together with the error map; the positive button also
		// opens the settings activity first, but only for the preferred ID account type.
		final Activity fActivity = activity;
		final Map<String, Object> fValue = value;
		final DialogInterface.OnClickListener fListener = new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which)
				{
				case DialogInterface.BUTTON_NEGATIVE: // キャンセル
					callback.sendResult(-4, null, null, fValue);
					break;
				case DialogInterface.BUTTON_POSITIVE: // au IDを設定する
					if("com.lanretix.ast.auoneid".equals(mAccountType) == true)
					{
						Intent intent = new Intent(Intent.ACTION_MAIN);
						// The component is named explicitly by DATA_ATATCH_APPLICATION_PKG and
						// DATA_ATATCH_APPLICATION_CLS, so startActivity will throw if that package
						// is not installed.
						intent.setClassName(DATA_ATATCH_APPLICATION_PKG, DATA_ATATCH_APPLICATION_CLS);
						mActivity.startActivity(intent);
					}
					callback.sendResult(-4, null, null, fValue);
					break;
				}
			}
		};
		final DialogInterface.OnCancelListener fListenerCancel = new DialogInterface.OnCancelListener(){

			@Override
			public void onCancel(DialogInterface dialog) {

				callback.sendResult(-4, null, null, fValue);
			}

		};

		if(fActivity.isFinishing() == true)
		{
			return;
		}

		// ダイアログの表示
		AlertDialog al = createConfirmDialog(activity, fListener, fListenerCancel);
		Util.showDialogInAllCapsFalse(al);
	}

	/**
	 * au ID表示確認フォームを作成する
	 * 
	 * @param activity アクテビティ
	 * @param clickListener クリックリスナー
	 * @param cancelListener キャンセルリスナー
	 * @return ダイアログ
	 */
	private AlertDialog createConfirmDialog(Activity activity, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one listener, which tells them apart by the which argument; the back
		// key fires cancelListener, while touches outside the dialog are ignored.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);


		builder.setTitle("au ID 設定");
		builder.setMessage("ご利用いただくには au ID を設定いただく必要があります。");
		builder.setPositiveButton("au IDを設定", clickListener);
		builder.setNegativeButton("キャンセル", clickListener);
		builder.setOnCancelListener(cancelListener);
		builder.setCancelable(true);

		AlertDialog al = builder.create();
		al.setOwnerActivity(activity);
		al.setCanceledOnTouchOutside(false);

		return al;
	}



	/*
	 * マーケット未インストールダイアログを表示 
	 */
	private void showMarketNotInstalleDialog(Activity activity, CallbackWrapper wrapper) {
		// Every path through this dialog reports -54; the positive button opens
		// MARKET_DOWNLOAD_PAGE_URL with ACTION_VIEW before reporting.
		final Activity fActivity = activity;
		final CallbackWrapper fWrapper = wrapper;

		// ダイアログの表示
		if (fActivity.isFinishing()) return;
		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which)
				{
				case DialogInterface.BUTTON_NEGATIVE: // キャンセル
					fWrapper.sendResult(-54, null, null, null);
					break;
				case DialogInterface.BUTTON_POSITIVE: // OK
					Uri uri = Uri.parse(MARKET_DOWNLOAD_PAGE_URL);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					mActivity.startActivity(intent);
					fWrapper.sendResult(-54, null, null, null);
					break;
				}
			}
		};
		final DialogInterface.OnCancelListener listenerCancel = new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog) {
				fWrapper.sendResult(-54, null, null, null);
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("au Market未インストール");
		builder.setMessage("この機能を利用するためには、au Marketアプリが必要です。\nダウンロードページを表示します。");
		builder.setPositiveButton("OK", listener);
		builder.setNegativeButton("キャンセル", listener);
		builder.setOnCancelListener(listenerCancel);
		builder.setCancelable(true);

		AlertDialog al = builder.create();
		al.setOwnerActivity(activity);
		al.setCanceledOnTouchOutside(false);
		al.show();
	}

	/*
	 * バージョンアップ確認ダイアログを表示 
	 */
	private void showMarketNeedUpdateDialog(Activity activity, CallbackWrapper wrapper) {
		// Same structure as the not-installed dialog, but every path reports -6.
		final Activity fActivity = activity;
		final CallbackWrapper fWrapper = wrapper;

		// ダイアログの表示
		if (fActivity.isFinishing()) return;
		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
			switch(which)
			{
			case DialogInterface.BUTTON_NEGATIVE: // キャンセル
				fWrapper.sendResult(-6, null, null, null);
				break;
			case DialogInterface.BUTTON_POSITIVE: // OK
				Uri uri = Uri.parse(MARKET_DOWNLOAD_PAGE_URL);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				mActivity.startActivity(intent);
				fWrapper.sendResult(-6, null, null, null);
				break;
			}
			}
		};

		final DialogInterface.OnCancelListener listenerCancel = new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog) {
				fWrapper.sendResult(-6, null, null, null);
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("バージョンアップ確認");
		builder.setMessage("この機能を利用するためには、au Marketアプリのバージョンアップが必要です。\nダウンロードページを表示します。");
		builder.setPositiveButton("OK", listener);
		builder.setNegativeButton("キャンセル", listener);
		builder.setOnCancelListener(listenerCancel);
		builder.setCancelable(true);

		AlertDialog al = builder.create();
		al.setOwnerActivity(activity);
		al.setCanceledOnTouchOutside(false);
		al.show();
	}


	/*
	 * ICカードアンマウントダイアログを表示
	 */
	private void showICCardUnmountDialog(Activity activity, Map<String, Object> value, CallbackWrapper wrapper, int code) {
		// A single OK button or cancel reports the captured code mapped by getAlmlErrorCode, with
		// the original error map attached.
		final Activity fActivity = activity;
		final CallbackWrapper fWrapper = wrapper;
		final Map<String, Object> fValue = value;
		final int fCode = code;

		// ダイアログの表示
		if (fActivity.isFinishing()) return;
		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				fWrapper.sendResult(ApiUtil.getAlmlErrorCode(mApiType, fCode), null, null, fValue);
			}
		};
		final DialogInterface.OnCancelListener listenerCancel = new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog) {
				fWrapper.sendResult(ApiUtil.getAlmlErrorCode(mApiType, fCode), null, null, fValue);
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("ID/PW認証エラー");
		builder.setMessage("au IC カードが挿入されていないか、電話番号が確認できません。\n"
				+"\n"
				+"au スマートフォンであることを確認して下さい。\n"
				+"また、au IC カードが挿入されていない場合は、カードを挿入した上で、最初からやり直してください（加えて、一部環境では機内モードをOFFにする必要がございます）。");
		builder.setPositiveButton("OK", listener);
		builder.setOnCancelListener(listenerCancel);
		builder.setCancelable(true);

		AlertDialog al = builder.create();
		al.setOwnerActivity(activity);
		al.setCanceledOnTouchOutside(false);
		al.show();
	}


	/*
	 * 時間差ダイアログを表示
	 */
	private void showTimeUnmatchDialog(Activity activity, Map<String, Object> value, CallbackWrapper wrapper, int code, String cocoaCode) {
		final Activity fActivity = activity;
		final CallbackWrapper fWrapper = wrapper;
		final Map<String, Object> fValue = value;
		final int fCode = code;

		// ダイアログの表示
		if (fActivity.isFinishing()) return;
		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				fWrapper.sendResult(ApiUtil.getAlmlErrorCode(mApiType, fCode), null, null, fValue);
			}
		};
		final DialogInterface.OnCancelListener listenerCancel = new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog) {
				fWrapper.sendResult(ApiUtil.getAlmlErrorCode(mApiType, fCode), null, null, fValue);
			}
		};

		// A non-empty code is appended in parentheses; for example "E12" adds "(E12)" to the
		// message, and null or "" adds nothing.
		String errorCode = "";
		if (!TextUtils.isEmpty(cocoaCode)) {
			errorCode = "(" + cocoaCode + ")";
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("ID/PW認証エラー");
		builder.setMessage("サーバと通信できません。\n" +
				"\n"+
				"モバイルネットワークのデータ通信設定またはWi-Fiの設定がONになっていることをご確認ください。\n" +
				"ONになっている場合には、しばらくたってから接続してください。また、auスマートフォンの日時設定を「自動」にしてください。"+errorCode);
		builder.setPositiveButton("OK", listener);
		builder.setOnCancelListener(listenerCancel);
		builder.setCancelable(true);

		AlertDialog al = builder.create();
		al.setOwnerActivity(activity);
		al.setCanceledOnTouchOutside(false);
		al.show();
	}


	/*
	 * アカウントの追加失敗ダイアログを表示
	 */
	private void showAddAccountFailedDialog(Activity activity, Map<String, Object> value, CallbackWrapper wrapper, int code) {
		// Same reporting as the IC card dialog; only the message text differs.
		final Activity fActivity = activity;
		final CallbackWrapper fWrapper = wrapper;
		final Map<String, Object> fValue = value;
		final int fCode = code;

		// ダイアログの表示
		if (fActivity.isFinishing()) return;
		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				fWrapper.sendResult(ApiUtil.getAlmlErrorCode(mApiType, fCode), null, null, fValue);
			}
		};
		final DialogInterface.OnCancelListener listenerCancel = new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog) {
				fWrapper.sendResult(ApiUtil.getAlmlErrorCode(mApiType, fCode), null, null, fValue);
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("ID/PW認証エラー");
		builder.setMessage("au IC カードが挿入されていないか、電話番号が確認できません。\n"
				+"\n"
				+"au スマートフォンであることを確認して下さい。\n"
				+"また、au IC カードが挿入されていない場合は、カードを挿入した上で、最初からやり直してください（加えて、一部環境では機内モードをOFFにする必要がございます）。（AST2813）");
		builder.setPositiveButton("OK", listener);
		builder.setOnCancelListener(listenerCancel);
		builder.setCancelable(true);

		AlertDialog al = builder.create();
		al.setOwnerActivity(activity);
		al.setCanceledOnTouchOutside(false);
		al.show();
	}


	/*
	 * au Marketアプリのバージョンアップ必要ダイアログを表示 
	 */
	private void showMarketNeedInstallUpdateDialog(Activity activity, CallbackWrapper wrapper) {
		// Reached when doInBackground finds no network. It offers only OK, opens no page and
		// always reports -6.
		final Activity fActivity = activity;
		final CallbackWrapper fWrapper = wrapper;

		// ダイアログの表示
		if (fActivity.isFinishing()) return;
		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
			fWrapper.sendResult(-6, null, null, null);
			}
		};

		final DialogInterface.OnCancelListener listenerCancel = new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog) {
				fWrapper.sendResult(-6, null, null, null);
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("バージョンアップ確認");
		builder.setMessage("au Marketアプリのバージョンアップが必要です。\nバージョンアップせずにこのアプリをご利用いただくことはできません。");
		builder.setPositiveButton("OK", listener);
		builder.setOnCancelListener(listenerCancel);
		builder.setCancelable(true);

		AlertDialog al = builder.create();
		al.setOwnerActivity(activity);
		al.setCanceledOnTouchOutside(false);
		al.show();
	}

	/*
	 * エラーメッセージ中の最後の括弧内の文字列をエラーコードとして抽出する
	 */
	private String getCocoaErrorCode(String errMsg) {
		// Collects the text inside every pair of parentheses and keeps the last; for example
		// "failed (A1) retry (B2)" gives "B2", and text without parentheses or with only "()"
		// gives "". A null errMsg would throw, so callers pass "" instead.
		String errCode = "";
		List<String> array = new ArrayList<String>();

		Matcher m = Pattern.compile("\\((.+?)\\)").matcher(errMsg);
		while(m.find()) {
			array.add(m.group(1));
		}

		if (array.size() > 0) {
			errCode = array.get(array.size() - 1);
		}
		return errCode;
	}

	/*
	 * アカウント表示の設定を実行する
	 */
	private void setAccountVisibility(CallbackWrapper callback) {
		// Only delegates; the token request resumes from the service response callback.
		startSetupAccountVisibilityService(callback);
	}

	/**
	 * Handles the result of addAccount. It reports a token if the authenticator already returned
	 * one, handles an error code, or otherwise resumes the token request for the new account.
	 */
	private class AddAccountCallback implements
			AccountManagerCallback<Bundle> {

		private CallbackWrapper mCallback = null;

		public AddAccountCallback(CallbackWrapper callback) {
			mCallback = callback;
		}

		@Override
		public void run(final AccountManagerFuture<Bundle> future)
		{
			try
			{
				// getResult throws for cancel, authenticator or I/O failures, which the catch
				// blocks below map to -4, the cannot-get code and -99.
				final Bundle result = future.getResult(); 
				final String accessToken = result.getString("accesstoken");
				final String accessTokenSecret = result.getString("accesstoken_secret");

				boolean fIsError = false;

				// Success needs a non-empty token; for GET_AUONE_TOKEN and GET_AU_TOKEN a
				// non-empty secret is also required, otherwise control falls through to error
				// handling.
				if(!TextUtils.isEmpty(accessToken))
				{
					switch(mApiType)
					{
					case GET_AUONE_TOKEN:
					case GET_AU_TOKEN:
						fIsError = TextUtils.isEmpty(accessTokenSecret);
						break;
					default:
						break;
					}

					if(fIsError == false)
					{
						// 正常
						mCallback.sendResult(0, accessToken, accessTokenSecret, null);
						return;
					}
				}

				if (result.containsKey(AccountManager.KEY_ERROR_CODE))
				{
					// getInt returns 8 if the value is not an int, and abs folds negative codes,
					// so for example -3007 becomes 3007.
					int errorCode = result.getInt(AccountManager.KEY_ERROR_CODE, 8);
					errorCode = Math.abs(errorCode);
					String errorMessage = result.getString(AccountManager.KEY_ERROR_MESSAGE);

					// For GET_AU_TOKEN, the add-account failure dialog appears only when both the
					// code and a message containing the constant match; DOTALL lets ".*" span line
					// breaks in the message.
					if (ApiUtil.TokenApiType.GET_AU_TOKEN == mApiType)
					{
						String matchMessage = errorMessage != null ? errorMessage : "";
						// アカウントの追加失敗

						Pattern p = Pattern.compile(".*"+AstAuthConstants.AST_RESULT_MESSAGE_CREATE_ACCOUNT_ERROR+".*", Pattern.DOTALL);
						Matcher m = p.matcher(matchMessage);
						if((AstAuthConstants.AST_RESULT_CODE_CREATE_ACCOUNT_ERROR == errorCode) && (m.find() == true)) {
							final Map<String, Object> errorValue = new HashMap<String, Object>();
							errorValue.put("error_code", errorCode);
							errorValue.put("error_message", errorMessage);

							showAddAccountFailedDialog(mActivity, errorValue, mCallback, errorCode);
							return;
						}
					}

					sendError(errorCode, errorMessage, mCallback);
				}
				else
				{
					// Without a token or an error code, the account is assumed to have been added.
					// On API level 26 and above the account visibility service runs first; below
					// that, the matching token request is posted to mHandler.
					int result_disp_location = Build.VERSION.SDK_INT;

					if(result_disp_location >= 26) {
						boolean bRet = ApiUtil.isAuOneIdSettingEnabled(mActivity.getApplicationContext());
						if (bRet == true) {
							setAccountVisibility(mCallback);
						} else {
							// 失敗
							sendError(-93, "", mCallback);
						}
					} else {

						// The restart chooses the same method that would have handled this account
						// type originally, with refresh false.
						if("com.lanretix.ast.au".equals(mAccountType) == true)
						{
							// auトークン
							mHandler.post(new Runnable(){
								@Override
								public void run() {
									getAuthToken(mCallback, false);
								}
							});
						}
						else if("com.lanretix.ast.auoneid".equals(mAccountType) == true ||
								"com.lanretix.market.auoneid".equals(mAccountType) == true)
						{
							mHandler.post(new Runnable(){
								@Override
								public void run() {
									getAuthTokenForAuOneToken(mCallback, false);
								}
							});
						}
						else
						{
							// 失敗
							mCallback.sendResult(-99, null, null, null);
						}

					}
				} 
			}
			catch (OperationCanceledException e)
			{
				// キャンセル
				mCallback.sendResult(-4, null, null, null);
			}
			catch (AuthenticatorException e)
			{
				// 失敗
				mCallback.sendResult(ApiUtil.getCannotGetError(mApiType), null, null, null);
			}
			catch (IOException e)
			{
				// 失敗
				mCallback.sendResult(-99, null, null, null);
			}
		}
	}

	/**
	 * Handles the result of AccountManager.getAuthToken. It differs from AddAccountCallback in its
	 * default error code, in the dialogs it offers for GET_AUONE_TOKEN, and in treating a Bundle
	 * with neither token nor error as the cannot-get error.
	 */
	private class AuthTokenCallback implements
			AccountManagerCallback<Bundle> {

		private CallbackWrapper mCallback = null;

		public AuthTokenCallback(CallbackWrapper callback) {
			mCallback = callback;
		}

		@Override
		public void run(final AccountManagerFuture<Bundle> future)
		{
			try
			{

				final Bundle result = future.getResult(); 
				final String accessToken = result.getString("accesstoken");
				final String accessTokenSecret = result.getString("accesstoken_secret");

				boolean fIsError = false;

				if(!TextUtils.isEmpty(accessToken))
				{
					switch(mApiType)
					{
					case GET_AUONE_TOKEN:
					case GET_AU_TOKEN:
						fIsError = TextUtils.isEmpty(accessTokenSecret);
						break;
					default:
						break;
					}

					if(fIsError == false)
					{

						// 正常
						mCallback.sendResult(0, accessToken, accessTokenSecret, null);
						return;
					}

				}

				if (result.containsKey(AccountManager.KEY_ERROR_CODE))
				{
					int errorCode = result.getInt(AccountManager.KEY_ERROR_CODE, ApiUtil.getCannotGetError(mApiType));
					errorCode = Math.abs(errorCode);
					String errorMessage = result.getString(AccountManager.KEY_ERROR_MESSAGE);

					if (ApiUtil.TokenApiType.GET_AUONE_TOKEN == mApiType)
					{
						final Map<String, Object> errorValue = new HashMap<String, Object>();
						errorValue.put("error_code", errorCode);
						errorValue.put("error_message", errorMessage);

						// A null message is replaced by "" because getCocoaErrorCode cannot take
						// null.
						String errorCocoa = AccountManagerAccessor.this.getCocoaErrorCode(errorMessage == null ? "" : errorMessage);

						// The IC card and no-encrypt-data cases need both the numeric code and the
						// code in parentheses to match; the time mismatch below matches on the
						// number alone.
						if((AstAuthConstants.AST_RESULT_CODE_ICCARD_UNMOUNT_ERROR == errorCode) &&
								(AstAuthConstants.AST_RESULT_MESSAGE_ICCARD_UNMOUNT_ERROR.equals(errorCocoa)))
						{
							// ICカードアンマウントエラー

							// 失敗
							showICCardUnmountDialog(mActivity, errorValue, mCallback, errorCode);
							return;
						}
						else if ((AstAuthConstants.AST_RESULT_CODE_NO_ENCRYPT_DATA == errorCode) &&
								(AstAuthConstants.AST_RESULT_MESSAGE_NO_ENCRYPT_DATA.equals(errorCocoa))) {
							// 未設定

							// 失敗
							showAuthConfirmDialog(mActivity, errorValue, mCallback);
							return;
						}
						else if (AstAuthConstants.AST_RESULT_CODE_TIME_UNMATCH == errorCode)
						{
							// 時間差エラー

							// 失敗
							showTimeUnmatchDialog(mActivity, errorValue, mCallback, errorCode, errorCocoa);
							return;
						}
					}

					sendError(errorCode, errorMessage, mCallback);
				}
				else
				{
					// A Bundle with neither token nor error code is reported as the cannot-get
					// error for the current API type.
					mCallback.sendResult(ApiUtil.getCannotGetError(mApiType), null, null, null);
				}
			}
			catch (OperationCanceledException e)
			{
				// キャンセル
				mCallback.sendResult(-4, null, null, null);
			}
			catch (AuthenticatorException e)
			{
				// 失敗
				mCallback.sendResult(ApiUtil.getCannotGetError(mApiType), null, null, null);
			}
			catch (IOException e)
			{
				// 失敗
				mCallback.sendResult(-99, null, null, null);
			}
		}
	}

	/**
	 * Holds one of six callback types as a plain Object and routes each result to the matching
	 * interface method. The instanceof chain is checked in order, so an object implementing
	 * several interfaces receives only the first match, and the last four interfaces get no
	 * tokenSecret.
	 */
	private static class CallbackWrapper {

		private Object mCallback = null;

		public CallbackWrapper(ALMLClient.IAuOneOtherTokenCallback callback)
		{
			mCallback = callback;
		}
		public CallbackWrapper(ALMLClient.IAuOtherTokenCallback callback)
		{
			mCallback = callback;
		}
		public CallbackWrapper(ALMLClient.IAuTokenCallback callback)
		{
			mCallback = callback;
		}
		public CallbackWrapper(ALMLClient.IEZNOTokenCallback callback)
		{
			mCallback = callback;
		}
		public CallbackWrapper(ALMLClient.IOpenIDTokenCallback callback)
		{
			mCallback = callback;
		}
		public CallbackWrapper(ALMLClient.ITokenCallback callback)
		{
			mCallback = callback;
		}
		/**
		 * Bound to the looper of the thread that builds the wrapper, which is the thread that
		 * called the entry method.
		 */
		private Handler	mHandler							= new Handler(Looper.myLooper());
		/**
		 * Every result is posted rather than delivered inline, so the caller's method runs later
		 * on the wrapper's looper, even when sendResult is called on that same thread.
		 */
		public void sendResult(final int result, final String token, final String tokenSecret, final Map<String,Object> info)
		{
			mHandler.post(new Runnable(){
				@Override
				public void run() {
					if(mCallback instanceof ALMLClient.ITokenCallback)
					{
						((ALMLClient.ITokenCallback)mCallback).onGetAuOneTokenResult(result, token, tokenSecret, info);
					}
					else if(mCallback instanceof ALMLClient.IAuTokenCallback)
					{
						((ALMLClient.IAuTokenCallback)mCallback).onGetAuTokenResult(result, token, tokenSecret, info);
					}
					else if(mCallback instanceof ALMLClient.IOpenIDTokenCallback)
					{
						((ALMLClient.IOpenIDTokenCallback)mCallback).onGetOpenIDResult(result, token, info);
					}
					else if(mCallback instanceof ALMLClient.IEZNOTokenCallback)
					{
						((ALMLClient.IEZNOTokenCallback)mCallback).onGetEZNOResult(result, token, info);
					}
					else if(mCallback instanceof ALMLClient.IAuOtherTokenCallback)
					{
						((ALMLClient.IAuOtherTokenCallback)mCallback).onGetAuOtherResult(result, token, info);
					}
					else if(mCallback instanceof ALMLClient.IAuOneOtherTokenCallback)
					{
						((ALMLClient.IAuOneOtherTokenCallback)mCallback).onGetAuOneOtherResult(result, token, info);
					}
				}
			});
		}
	}

	/**
	 * Component opened by the positive button of showAuthConfirmDialog.
	 */
	private static final String DATA_ATATCH_APPLICATION_PKG = "com.lanretix.android.auoneidsetting";
	private static final String DATA_ATATCH_APPLICATION_CLS = "com.lanretix.android.auoneidsetting.AuoneidSetting";

	/**
	 * アカウント表示の設定を実行する
	 * 
	 * @param callback		コールバック
	 */
	private void startSetupAccountVisibilityService(final CallbackWrapper callback) {
		// The binder stub is wrapped in SetupAccountVisibilityResponse and passed to
		// ALMLSetupAccountVisibilityService as an intent extra. On success, the token request
		// matching mAccountType is posted to mHandler; on error, a fixed code is reported.
		final ISetupAccountVisibilityResponse.Stub response = new ISetupAccountVisibilityResponse.Stub()
		{
			@Override
			public void onSuccess() throws RemoteException {
				Handler handler = new Handler(Looper.myLooper());
				handler.post(new Runnable() {

					@Override
					public void run() {
						// An account type matching neither branch leaves the request without any
						// callback.
						if ("com.lanretix.ast.au".equals(mAccountType) == true) {
							// アカウント表示の設定後、auトークンを取得する

							mHandler.post(new Runnable() {
								@Override
								public void run() {
									getAuthToken(callback, false);
								}
							});
						} else if ("com.lanretix.ast.auoneid".equals(mAccountType) == true ||
							"com.lanretix.market.auoneid".equals(mAccountType) == true) {
							// アカウント表示の設定後、au ONE Tokenを取得する
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									getAuthTokenForAuOneToken(callback, false);
								}
							});
						}
					}
				});
			}

			@Override
			public void onError(int result) throws RemoteException {
				// The service's own result value is not used; code 30 is mapped through sendError
				// for the current API type.
				sendError(30, "", callback);
			}
		};

		Intent intent = new Intent(mActivity, ALMLSetupAccountVisibilityService.class);
		intent.putExtra("setupAccountVisibilityResponse", new SetupAccountVisibilityResponse(response));
		mActivity.startService(intent);
	}
}
