/*
 * AccountManager authenticator for the "auone_token" type over accounts of one fixed type.
 * getAuthToken checks the token type, that an account exists, that consumer_key and
 * consumer_secret are present, and that the KSL check passes. It then serves the token and secret
 * cached in the account's user data. Those are wiped first when a refresh is requested or the
 * stored id no longer matches the current alias id. When nothing is cached, it returns an intent
 * for the token activity instead.
 */
package com.lanretix.market.auth;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.lanretix.market.activity.ActivityAuthorizeError;
import com.lanretix.market.api.CheckVersion;
import com.lanretix.market.data.DataManager;
import com.lanretix.market.device.ProtectedDataManager;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.InsufficientStorageException;
import com.lanretix.market.login.VersionInfo;
import com.lanretix.market.util.KSLUtil;
import com.lanretix.market.util.KStaticInfo;

import java.io.IOException;

/**
 * KDDI au ID 連携用 アカウント認証クラス
 */
public class Authenticator extends AbstractAccountAuthenticator {

	private Context mContext = null;
	/**
	 * Last token and secret served. getResultBundle copies them into a success bundle, so they
	 * must be set before it is called with code 0.
	 */
	private String mToken = null;
	private String mTokenSecret = null;

	/**
	 * Consumer pair from the latest getAuthToken call, also used to build the user-data key names.
	 */
	private String mCpid = null;
	private String mCpkey = null;
	
	/**
	 * コンストラクタ
	 * 
	 * @param context
	 */
	public Authenticator(Context context) {
		super(context);
		mContext = context;
	}

	/**
	 * 新しい認証情報を作成 存在する場合は作成しない
	 * 
	 * @param response
	 * @param accountType
	 * @param authTokenType
	 * @param requestedFeatures
	 * @param options
	 * @return
	 * @throws NetworkErrorException
	 */
	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response,
			String accountType, String authTokenType, String[] requestedFeatures,
			Bundle options) throws NetworkErrorException {

		// 未対応のトークン種別
		if ((TextUtils.isEmpty(authTokenType) == false)
				&& ("auone_token".equals(authTokenType) == false)) {
			// A null or empty token type passes; only a non-empty type other than auone_token is
			// rejected, with code 17.
			return getResultBundle(authTokenType, 17);
		}

		// KSLチェック
		if (!checkKsl()) {
			return getResultBundle(authTokenType, 8);
		}

		AccountManager manager = AccountManager.get(mContext);
		// Accountを取得
		Account[] accounts = manager.getAccountsByType("com.lanretix.market.auoneid");

		// Accountがないか一つもない場合
		if ((accounts == null) || (accounts.length == 0)) {
			// With no account yet, the reply is an intent for the add-account activity for the
			// caller to launch. If an account exists, code 15 is returned and nothing is added.
			Intent intent = AuthenticatorAddAccountActivity.createIntent(
					mContext, response, authTokenType);
			Bundle result = new Bundle();
			result.putParcelable(AccountManager.KEY_INTENT, intent);
			return result;
		} else {
			// Accountが既に作成されている
			return getResultBundle(authTokenType, 15);
		}
	}

	/**
	 * accesstoken/accesstoken_secretを取得.
	 * 
	 * @param response
	 * @param account
	 * @param authTokenType
	 * @param options
	 * @return
	 * @throws NetworkErrorException
	 */
	@Override
	public synchronized Bundle getAuthToken(AccountAuthenticatorResponse response,
			Account account, String authTokenType, Bundle options)
			throws NetworkErrorException {

		// Unlike addAccount, this also rejects an empty or null token type.
		if ("auone_token".equals(authTokenType) == false) {
			return getResultBundle(authTokenType, 17);
		}

		final AccountManager mgr = AccountManager.get(mContext);
		Account[] accounts = mgr.getAccountsByType("com.lanretix.market.auoneid");
		if ((accounts == null) || (accounts.length == 0)) {
			// Having no account of the type yields code 15 here as well.
			return getResultBundle(authTokenType, 15);
		}

		// Both values must be non-empty, with null counting as empty; otherwise code 7 is returned
		// before the KSL check.
		mCpid = options.getString("consumer_key");
		mCpkey = options.getString("consumer_secret");
		// 引数エラー
		if (TextUtils.isEmpty(mCpid) || TextUtils.isEmpty(mCpkey)) {
			return getResultBundle(authTokenType, 7);
		}

		// KSLチェック
		if (!checkKsl()) {
			return getResultBundle(authTokenType, 8);
		}

		// The key names derive from cpid and cpkey, so each consumer pair has its own cached
		// token, secret and id on the account.
		String keyToken = AuthUtil.getTokenKey(mCpid, mCpkey);
		String keyTokenSecret = AuthUtil.getTokenSecretKey(mCpid, mCpkey);
		String keyId = AuthUtil.getIdKey(mCpid, mCpkey);
		{
			// getBoolean returns false when the key is missing, so an absent refresh flag leads to
			// the id check branch. A refresh clears the app-wide token and all three user-data
			// entries.
			Boolean refresh = options.getBoolean("refresh");
			if ((refresh != null) && (refresh.booleanValue())) {
				// 強制アカウント取得の場合　データ削除
				DataManager.getInstance().setAuOneToken(null);
				mgr.setUserData(account, keyToken, null);
				mgr.setUserData(account, keyTokenSecret, null);
				mgr.setUserData(account, keyId ,null);
			} else {
				// au IDが変更されていないかチェック
				String id = mgr.getUserData(account, keyId);
				// A missing stored id becomes empty, which always triggers the wipe below; so does
				// any id that differs from the current alias id.
				id = (id == null) ? "" : id;
				ProtectedDataManager manager = ProtectedDataManager
						.getInstance();
				String currentId =  manager.getCurrentAliasAuOneId(mContext);
				if (TextUtils.isEmpty(id) || (!id.equals(currentId))) {
					DataManager.getInstance().setAuOneToken(null);
					mgr.setUserData(account, keyToken, null);
					mgr.setUserData(account, keyTokenSecret, null);
					mgr.setUserData(account, keyId ,null);
				}
			}
		}

		// aceesstokenとaccesstoke_secretを取得
		String token = mgr.getUserData(account, keyToken);
		String tokenSecret = mgr.getUserData(account, keyTokenSecret);
		// If either value is empty, including right after a wipe, the caller gets an intent to the
		// token activity carrying the consumer pair instead of a token.
		if (TextUtils.isEmpty(token) || (TextUtils.isEmpty(tokenSecret))) {
			// 保存していなければaccesstoken取得のActivityを開く
			Intent intent = AuthenticatorGetTokenActivity.createIntent(mContext,
					response, authTokenType, mCpid, mCpkey);
			Bundle result = new Bundle();
			result.putParcelable(AccountManager.KEY_INTENT, intent);
			return result;
		}

		// アカウントマネージャーを呼び出した元のアプリにデータを返す
		mToken = token;
		mTokenSecret = tokenSecret;

		// Code 0 makes getResultBundle return the fields just set. Because the method is
		// synchronized, another call cannot overwrite them in between.
		return getResultBundle(authTokenType, 0);
	}

	/**
	 * 結果コードに応じたデータを結果としてセットする
	 * 
	 * @param token
	 * @param resultCode
	 * @return Bundle
	 */
	private Bundle getResultBundle(String token, int resultCode) {
		// The first argument is not read. A non-zero code gives that code with an empty message,
		// while 0 gives accesstoken and accesstoken_secret from the fields.
		Bundle result = new Bundle();
		if (resultCode != 0) {
			result.putInt(AccountManager.KEY_ERROR_CODE, resultCode);
			result.putString(AccountManager.KEY_ERROR_MESSAGE, "");
		} else {
			result.putString("accesstoken", mToken);
			result.putString("accesstoken_secret", mTokenSecret);
		}
		return result;
	}

	/**
	 * CPの証明書は取得しないので、このAuthenticatorでは使用しない
	 */
	@Override
	public String getAuthTokenLabel(String label) {
		return null;
	}

	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response,
			Account account, Bundle options) throws NetworkErrorException {
		// confirmCredentials and updateCredentials both answer with the platform's
		// unsupported-operation code and an empty message.
		Bundle result = new Bundle();
		result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION);
		result.putString(AccountManager.KEY_ERROR_MESSAGE, "");
		return result;
	}

	/**
	 * 認証情報編集用のActivityを開く
	 * 
	 * @param response
	 * @param label
	 */
	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response, String label) {
		// KSLチェック
		if (!checkKsl()) {
			// A failed KSL check returns the error bundle instead of the edit activity intent.
			return getResultBundle(label, 8);
		}

		Intent intent = AuthenticatorEditPropertiesActivity.createIntent(
				mContext, response, label);
		Bundle result = new Bundle();
		result.putParcelable(AccountManager.KEY_INTENT, intent);
		return result;
	}

	/**
	 * CPの証明書は取得しないので、このAuthenticatorでは使用しない
	 */
	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response,
			Account account, String[] features) throws NetworkErrorException {
		return null;
	}
	
	/**
	 * CPの証明書は取得しないので、このAuthenticatorでは使用しない
	 */
	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response,
			Account account, String authTokenType, Bundle options)
			throws NetworkErrorException {
		Bundle result = new Bundle();
		result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION);
		result.putString(AccountManager.KEY_ERROR_MESSAGE, "");
		return result;
	}

	/**
	 * メンテナンス中のエラー画面を表示する
	 */
	protected void showMaintenanceDialog() {

		// Builds the authorize-error intent for the maintenance request type, with an empty first
		// argument, and starts it from the stored context.
		Intent intent = ActivityAuthorizeError.createIntent(mContext, "",
				KStaticInfo.usesAst(),
				ActivityAuthorizeError.REQUEST_TYPE.REQUEST_MAINTENANCE);

		mContext.startActivity(intent);
	}

	/**
	 * KSLの利用可能チェック
	 * 
	 * @return
	 */
	private boolean checkKsl() {
		// Returns true at once when checkKslFileRegenerate reports true. Otherwise it fetches
		// version info and writes its market consumer key and secret into the KSL map. An
		// IOException on the check or the write, an AppException or a non-zero resultCode returns
		// false. InsufficientStorageException, OutOfMemoryError and NullPointerException during
		// the write still return true.
		final KSLUtil kslUtil = new KSLUtil(mContext);

		boolean kslFlg = false;

		try {
			// ksfファイルの更新が必要なのか
			kslFlg = kslUtil.checkKslFileRegenerate();
		} catch (final IOException e1) {
			return false;
		}

		if (!kslFlg) {
			// バージョン情報を取得してCPキーを書き込む
			final CheckVersion aCheckVersion = new CheckVersion();

			VersionInfo response = null;

			try {
				response = aCheckVersion.getResponse(mContext);
			} catch (final AppException e1) {
				return false;
			}
			// Only resultCode 0 is accepted; any other value fails the check before anything is
			// written.
			if (response.resultCode != 0) {
				return false;
			}
			try {
				kslUtil.writeToKsfHashMapSimple("KEY_CP_KEY",
						response.market_consumer_key);
				kslUtil.writeToKsfHashMapSimple("KEY_CP_SECRET",
						response.market_consumer_secret);
			} catch (InsufficientStorageException e) {
				return true;
			} catch (IOException e) {
				return false;
			} catch (OutOfMemoryError e) {
				return true;
			} catch (NullPointerException e) {
				return true;
			}
		}
		return true;
	}
}
