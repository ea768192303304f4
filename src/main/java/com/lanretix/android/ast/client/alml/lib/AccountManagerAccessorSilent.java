/*
 * Fetches an access token and secret from an on-device account through AccountManager and reports
 * the outcome through a single Callback. getAuToken and getAuOneToken each store the caller's
 * callback and token type, then check off the caller's thread that the authenticator, an account
 * and a network are present, and build login options. They then request the token, and
 * mAccountManagerCallback turns the returned Bundle into a result code. sendResult delivers at
 * most one result per request, because it clears the stored callback after use.
 */
package com.lanretix.android.ast.client.alml.lib;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.lanretix.market.util.MarketAsyncTask;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * アカウントマネージャを使って、トークンを取得するクラス
 */
class AccountManagerAccessorSilent {
	/**
	 * トークン取得APIの種別
	 */
	private ApiUtil.TokenApiType mAccountType = null;
	
	/**
	 * 呼び出し側のコールバック
	 */
	private Callback mCallback;

	/**
	 * コンテキスト
	 */
	private final Context mContext;
	
	/**
	 * CpID
	 */
	private final String mCpId;
	
	/**
	 * Cpkey
	 */
	private final String mCpKey;
	
	/**
	 * コンストラクタ
	 * @param context 呼び出し元コンテキスト
	 * @param appId AuLoginAssistが使用するCpIdを指定
	 * @param cpKey TokenApiCallbackKeyを指定
	 */
	protected AccountManagerAccessorSilent(Context context, String appId, String cpKey) {
		mContext = context;
		mCpId = appId;
		mCpKey = cpKey;
	}
	
	/**
	 * アカウント取得
	 * 
	 * @return Account
	 */
	private Account getAccount(ApiUtil.TokenApiType accountType) {
		// Maps the two token API types to their account types; any other type yields null, which
		// callers report as -40.
		AccountManager accountManager = AccountManager.get(mContext);
		String type;
		switch (accountType) {
		case GET_AU_TOKEN:
			type = "com.lanretix.ast.au";
			break;
		case GET_AUONE_TOKEN:
			type = "com.lanretix.ast.auoneid";
			break;
		default:
			return null;
		}
		Account[] accounts = accountManager.getAccountsByType(type);
		if(accounts == null || accounts.length == 0){
			return null;
		}
		// When several accounts of the type exist, the first one returned is used.
		return accounts[0];
	}

	/**
	 * getAccountで取得したAuアカウントからトークンを取得する。
	 * 
	 * @param callback 呼び出し元のコールバック
	 * @param refreshTask Hashの有効期限切れ時の自動再発行を行うかどうか
	 */
	protected void getAuToken(Callback callback, boolean refreshTask) {
		// The callback and type are shared fields, so starting another request before this one
		// finishes replaces both for every pending result.
		mCallback = callback;
		mAccountType = ApiUtil.TokenApiType.GET_AU_TOKEN;
		new MarketAsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... prms) {
				// 認証アプリが存在しないとき
				if (!ApiUtil.existsAuthenticator(mContext, "com.lanretix.ast.au")) {
					// A missing authenticator is checked before the account lookup, so it reports
					// -41 even when no account exists either.
					sendResult(-41, null, null, null);
					return null;
				}

				Account mAccount = getAccount(mAccountType);
				if (mAccount == null) {
					sendResult(-40, null, null, null);
					return null;
				}

				Bundle loaninOptions = null;
				// The network check runs only for accounts that declare features; without them,
				// options are built even when offline.
				if (ApiUtil.hasFeatures(mContext, mAccount)) { // features 宣言があるとき
					final ApiUtil.NETWORK_TYPE networkType = ApiUtil.getNetworkType(mContext);
					if (ApiUtil.NETWORK_TYPE.TYPE_NONE.getValue() == networkType.getValue()) {
						sendResult(-6, null, null, null);
						return null;
					}else if(ApiUtil.NETWORK_TYPE.TYPE_STB.getValue() == networkType.getValue()){
						// An STB network gets the plain options, while every other connected type
						// gets the secure variant, which also receives the network type and
						// context.
						loaninOptions = ApiUtil.createLoginOption(mCpId, mCpKey,
								refreshTask);
					}else{
						loaninOptions = ApiUtil.createLoginOptionSecure(mCpId, mCpKey,
								refreshTask, networkType, mContext);
					}
				} else {
					loaninOptions = ApiUtil.createLoginOption(mCpId, mCpKey,
							refreshTask);
				}
				// トークン発行実行
				// Auアカウントからトークンを取得する getAuthToken コール
				AccountManager.get(mContext).getAuthToken(  
						mAccount,    // Auアカウント
						"au_token", // AuthToken::TokenType
						loaninOptions ,        // オプション
						false,        // 認証失敗時の通知フラグ
						mAccountManagerCallback,     // コールバック  
						null                         // ハンドラ
				);  
				// The task ends here while the token request is still running; its result arrives
				// later in mAccountManagerCallback, which with a null handler runs on the main
				// thread.
				return null;
			}
		}.execute();
	}  
	
	/**
	 * getAccountで取得したAuonIdアカウントからトークンを取得する。
	 * 
	 * @param callback 呼び出し元のコールバック
	 * @param refreshTask Hashの有効期限切れ時の自動再発行を行うかどうか 
	 */
	protected void getAuOneToken(Callback callback, boolean refreshTask) {
		// Uses the same flow as getAuToken with the auoneid authenticator, account type and token
		// type, and shares the same fields.
		mCallback = callback;
		mAccountType = ApiUtil.TokenApiType.GET_AUONE_TOKEN;
		new MarketAsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... prms) {
				// 認証アプリが存在しないとき
				if (!ApiUtil.existsAuthenticator(mContext, "com.lanretix.ast.auoneid")) {
					sendResult(-41, null, null, null);
					return null;
				}

				Account mAccount = getAccount(mAccountType);
				if (mAccount == null) {
					sendResult(-40, null, null, null);
					return null;
				}

				Bundle loaninOptions = null;
				if (ApiUtil.hasFeatures(mContext, mAccount)) { // features 宣言があるとき
					final ApiUtil.NETWORK_TYPE networkType = ApiUtil.getNetworkType(mContext);
					if (ApiUtil.NETWORK_TYPE.TYPE_NONE.getValue() == networkType.getValue()) {
						sendResult(-6, null, null, null);
						return null;
					}else if(ApiUtil.NETWORK_TYPE.TYPE_STB.getValue() == networkType.getValue()){
						loaninOptions = ApiUtil.createLoginOption(mCpId, mCpKey,
								refreshTask);
					}else{
						loaninOptions = ApiUtil.createLoginOptionSecure(mCpId, mCpKey,
								refreshTask, networkType, mContext);
					}
				} else {
					loaninOptions = ApiUtil.createLoginOption(mCpId, mCpKey,
							refreshTask);
				}
				// トークン発行実行
				// auoneIdアカウントから AuoneIdトークン を取得する getAuthToken コール
				AccountManager.get(mContext).getAuthToken(
						mAccount,    // auoneIdアカウント
						"auone_token", // AuthToken::TokenType
						loaninOptions ,        // オプション
						false,        // 認証失敗時の通知フラグ
						mAccountManagerCallback,     // コールバック  
						null                         // ハンドラ
				);  
				return null;
			}
		}.execute();
	}
	
	/**
	 * アカウントマネージャの非同期実行結果を処理するコールバック
	 */
	private AccountManagerCallback<Bundle> mAccountManagerCallback = new AccountManagerCallback<Bundle>() {
		/**
		 * getAuthTokenの非同期処理終了後に呼び出します。
		 * 
		 * @param future 実行結果
		 */
		@Override
		public void run(final AccountManagerFuture<Bundle> future) {
			try {
				// The future has already completed when this runs, so getResult does not wait;
				// cancellation, authenticator and I/O failures are thrown here and end in -99.
				Bundle settingBundle = future.getResult();
				// トークン取得成功
				String token = settingBundle.getString("accesstoken");
				String secret = settingBundle.getString("accesstoken_secret");
				// Success needs both values non-empty; a token without a secret falls through to
				// the intent and error checks.
				if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(secret)) {
					// 取得に成功すれば結果コードに0をセットして返却
					sendResult(0, token, secret, null);
					return;
				}
				// An intent in the result means the authenticator needs user interaction, so it is
				// handed to the caller under KEY_INTENT with code -4.
				Intent activityIntent = (Intent) settingBundle.getParcelable(AccountManager.KEY_INTENT);
				if (activityIntent != null) {
					Map<String, Object> braces = new HashMap<String, Object>();
					braces.put(AccountManager.KEY_INTENT, activityIntent);
					sendResult(-4, null, null, braces);
					return;
				}
				if (settingBundle.containsKey(AccountManager.KEY_ERROR_CODE)) {
					// The sign is dropped before mapping, so a stored code of -7 becomes 7; the
					// default of -41 applies only if the value is not an int, and becomes 41.
					int accountManagerErrorCode = Math.abs(settingBundle.getInt(AccountManager.KEY_ERROR_CODE, -41));
					Map<String, Object> braces = new HashMap<String, Object>();
					braces.put("error_code", accountManagerErrorCode);
					braces.put("error_message", settingBundle.get(AccountManager.KEY_ERROR_MESSAGE));
					// The mapping uses whichever token type was set by the most recent request.
					int resultCode = ApiUtil.getAlmlErrorCode(mAccountType, accountManagerErrorCode);
					sendResult(resultCode, null, null, braces);
					return;
				}
			} catch (OperationCanceledException e) {
				e.printStackTrace();
			} catch (AuthenticatorException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Reached after any caught exception and also when the bundle holds no token pair,
			// intent or error code.
			sendResult(-99, null, null, null);
		}
	};
	
	/**
	 * 結果をコールバックします。
	 */
	public void sendResult(int result, String token, String secret, Map<String, Object> braces) {
		// Only the first result of a request reaches the caller; later calls do nothing until a
		// new request stores a callback.
		if (mCallback != null) {
			mCallback.onGetToken(result, token, secret, braces);
		}
		mCallback = null;
	}

	/**
	 * コールバック
	 */
	public interface Callback {
		/**
		 * トークン取得済み
		 * @param result 実行結果
		 * @param token Token
		 * @param secret Secret
		 * @param braces 付加情報
		 */
		public void onGetToken(int result, String token, String secret, Map<String, Object> braces);
	}
}
