/*
 * Gets an "auone_token" auth token through AccountManager for the first account of one fixed
 * account type. It can do this asynchronously through an AuOneTokenCallback or by blocking the
 * caller. Both paths run the same checks in order: an authenticator of that type must be
 * installed, GET_ACCOUNTS must pass, and an account must exist. A "secure" feature query on the
 * account then decides how the consumer secret is sent: encrypted, which also needs
 * READ_PHONE_STATE, or in plain form. Token results are read through hasFeaturesBloking, which
 * calls getResult on a worker thread while the caller polls. The blocking path caches the feature
 * answer in sHasFeature for the life of the process.
 */
package com.lanretix.market.auth;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorDescription;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.lanretix.market.device.uniqueinfo.DeviceUniqueInfoFactory;
import com.lanretix.market.exception.RuntimePermissionException;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.SelfPermissionChecker;

import java.io.IOException;

/**
 * au one Token取得処理クラス
 */
class AuOneTokenAccessor {

	/**
	 * Process-wide cache of the "secure" feature answer, where null means it has not been asked
	 * yet. Only hasFeatures reads and fills it, so the async path queries every time and leaves
	 * the cache untouched.
	 */
	private static Boolean sHasFeature = null;

	/**
	 * Outcomes of getAuOneToken: a token, an intent for a UI step the caller must show, or an
	 * error.
	 */
	interface AuOneTokenCallback {

		/**
		 * au one Token取得成功
		 */
		void onSuccess(String token);

		/**
		 * 画面表示用Intentの通知
		 */
		void onIntent(Intent intent);

		/**
		 * au one Token取得失敗
		 */
		void onError(Exception e);
    }

	/**
	 *  au one Tokenの認証アプリが存在するか否かを判断する.
	 */
	protected static boolean hasAuOneTokenAuthenticator(Context con) {
        // Becomes true once any registered authenticator type matches. The OR keeps scanning but
        // can never turn the flag back to false, and a null or empty array gives false. No account
        // permission is needed for this lookup.
        boolean accountFlg = false;
        AccountManager accountMgr = AccountManager.get(con);

        AuthenticatorDescription authTypes[] = accountMgr.getAuthenticatorTypes();
        if (authTypes != null) {
            for (AuthenticatorDescription auth : authTypes) {
            	accountFlg = accountFlg | "com.lanretix.ast.auoneid".equals(auth.type);
            }
        }

        return accountFlg;
	}

	/**
	 * au one Tokenのアカウント数を取得する.
	 */
	protected static int getAccountCount(Context con) throws RuntimePermissionException {
		// The permission check runs first, so a RuntimePermissionException reaches the caller
		// before AccountManager is touched.
		SelfPermissionChecker.apiCheck(con, Manifest.permission.GET_ACCOUNTS);

        AccountManager accountMgr = AccountManager.get(con);
    	Account[] accounts = accountMgr.getAccountsByType("com.lanretix.ast.auoneid");

        // A null array counts as zero accounts, the same as an empty one.
        if (accounts != null) {
            return accounts.length;
        }

        return 0;
	}

	/**
	 * au one Tokenの取得（非同期）.
	 */
	public static void getAuOneToken(final Context con, final AuOneTokenCallback callback, final String cpId, final String cpKey, final boolean refresh) {
		// Each precondition failure is posted on the calling thread before anything asynchronous
		// starts, and the method then returns.
		if (!hasAuOneTokenAuthenticator(con)) {
	        postError(callback, new AuthTokenException(
	        		AuthTokenException.ERROR_NO_AUTHENTICATOR,
	        		0,
	        		"No Authenticator."));
	        return;
        }

		try {
			SelfPermissionChecker.apiCheck(con, Manifest.permission.GET_ACCOUNTS);
		} catch (RuntimePermissionException e) {
			postError(callback, new AuthTokenException(e, Manifest.permission.GET_ACCOUNTS));
	        return;
		}

		final AccountManager accountMgr = AccountManager.get(con);
        final Account[] accounts = accountMgr.getAccountsByType("com.lanretix.ast.auoneid");
        if ((accounts == null) || (accounts.length == 0)) {
        	postError(callback, new AuthTokenException(
	        		AuthTokenException.ERROR_NO_ACCOUNT,
	        		0,
	        		"No Accounts."));
	        return;
        }

        // Only the first account is used, for both the feature query and the token request. The
        // rest runs in the feature callback, which receives false when the query fails.
        hasFeaturesAsync(con, accounts[0], new HasFeaturesCallback() {

			public void callback(boolean hasFeature) {

				Bundle options = new Bundle();
	        	options.putString("consumer_key", cpId);
	        	// Secure accounts get the key encrypted under consumer_secret_secure, along with a
	        	// flag telling whether the device unique info type is IMEI. Other accounts get the
	        	// key plain under consumer_secret. A missing READ_PHONE_STATE grant ends the
	        	// request with an error rather than falling back to the plain key.
	        	if (hasFeature) {
	        		try {
						SelfPermissionChecker.apiCheck(con, Manifest.permission.READ_PHONE_STATE);
					} catch (RuntimePermissionException e) {
						postError(callback, new AuthTokenException(e, Manifest.permission.READ_PHONE_STATE));
				        return;
					}
		        	boolean imeiFlag = DeviceUniqueInfoFactory.DeviceType.IMEI == DeviceUniqueInfoFactory.sType;
		        	options.putString("consumer_secret_secure", aSTKDDISecureUtil.encrypt(con, cpKey, true, imeiFlag));
	        	} else {
	        		options.putString("consumer_secret", cpKey);
	        	}
	        	options.putBoolean("refresh", refresh);

	        	// Paired with KLog.endProcess in GetAuthTokenCallback.run, which is reached only
	        	// when the result bundle is fetched without an exception.
	        	KLog.beginProcess("au one Token"+"の取得", null);
	        	GetAuthTokenCallback accountCallback = new GetAuthTokenCallback(callback);
	        	// With an Activity, AccountManager launches any intent the authenticator returns.
	        	// Without one, the intent comes back in the bundle and reaches the caller through
	        	// onIntent.
	        	if (con instanceof Activity) {
	        		Activity activity = (Activity)con;
	        		accountMgr.getAuthToken(accounts[0], "auone_token", options, activity, accountCallback, null);
	        	} else {
	        		accountMgr.getAuthToken(accounts[0], "auone_token", options, null, accountCallback, null);
	        	}
			}

		});
	}

	/**
	 * au one Tokenの取得（同期）.
	 */
	public static String getAuOneTokenBlocking(Context con, final String cpId, final String cpKey, final boolean refresh) throws AuthTokenException {
		// Runs the same checks as the async path, but each failure is thrown as an
		// AuthTokenException of the matching type instead of being posted.
		if (!hasAuOneTokenAuthenticator(con)) {
	        throw new AuthTokenException(
	        		AuthTokenException.ERROR_NO_AUTHENTICATOR,
	        		0,
	        		"No authenticator.");
        }

		try {
			SelfPermissionChecker.apiCheck(con, Manifest.permission.GET_ACCOUNTS);
		} catch (RuntimePermissionException e) {
			throw new AuthTokenException(e, Manifest.permission.GET_ACCOUNTS);
		}

		AccountManager accountMgr = AccountManager.get(con);
        Account[] accounts = accountMgr.getAccountsByType("com.lanretix.ast.auoneid");
        if ((accounts == null) || (accounts.length == 0)) {
        	throw new AuthTokenException(
	        		AuthTokenException.ERROR_NO_ACCOUNT,
	        		0,
	        		"No Accounts.");
        }

        Bundle options = new Bundle();
    	options.putString("consumer_key", cpId);

    	// hasFeatures blocks on the query and caches a successful answer; any failure counts as
    	// not secure.
    	if (hasFeatures(con, accounts[0])) {
    		try {
				SelfPermissionChecker.apiCheck(con, Manifest.permission.READ_PHONE_STATE);
			} catch (RuntimePermissionException e) {
		        throw new AuthTokenException(e, Manifest.permission.READ_PHONE_STATE);
			}
        	boolean imeiFlag = DeviceUniqueInfoFactory.DeviceType.IMEI == DeviceUniqueInfoFactory.sType;
        	options.putString("consumer_secret_secure", aSTKDDISecureUtil.encrypt(con, cpKey, true, imeiFlag));
    	} else {
    		options.putString("consumer_secret", cpKey);
    	}
    	options.putBoolean("refresh", refresh);

    	AccountManagerFuture<Bundle> future = null;
    	if (con instanceof Activity) {
			Activity activity = (Activity)con;
			future = accountMgr.getAuthToken(accounts[0], "auone_token", options, activity, null, null);
		} else {
			future = accountMgr.getAuthToken(accounts[0], "auone_token", options, null, null, null);
		}

    	try {
    		// Polls every 50 ms until the future is done or cancelled. An interrupt during the
    		// sleep surfaces as ERROR_OTHER_EXCEPTION.
    		while (!future.isDone() && !future.isCancelled()) {
    			Thread.sleep(50);
    		}

        	// The future is already done here, so the helper only reads the result or rethrows a
        	// cancel, authenticator or I/O failure.
        	Bundle bundle = hasFeaturesBloking(future);
        	String token = bundle.getString("accesstoken");
        	// With no token, a returned intent takes precedence and is thrown as ERROR_INTENT.
        	// Otherwise the error code, made positive and defaulting to 0, is thrown as
        	// ERROR_CAN_NOT_GET_TOKEN; for example, code -8 becomes 8.
        	if (TextUtils.isEmpty(token)) {
        		Intent intent = bundle.getParcelable(AccountManager.KEY_INTENT);
        		if (intent != null) {
                	throw new AuthTokenException(intent);
                }
        		int errorCode = Math.abs(bundle.getInt(AccountManager.KEY_ERROR_CODE, 0));
        		String errorMessage = bundle.getString(AccountManager.KEY_ERROR_MESSAGE);
        		throw new AuthTokenException(
	            		AuthTokenException.ERROR_CAN_NOT_GET_TOKEN,
	            		errorCode,
	            		errorMessage);
        	} else {
            	return token;
            }
		} catch (InterruptedException e) {
			e.printStackTrace();
			throw new AuthTokenException(e);
		} catch (OperationCanceledException e) {
			e.printStackTrace();
			throw new AuthTokenException(e);
		} catch (AuthenticatorException e) {
			e.printStackTrace();
			throw new AuthTokenException(e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new AuthTokenException(e);
		}
	}

	/**
	 * A null callback is allowed; postSuccess, postIntent and postError then drop the outcome
	 * silently.
	 */
	private static void postSuccess(final AuOneTokenCallback callback, final String token) {
		if (callback != null) {
			callback.onSuccess(token);
		}
	}

	private static void postIntent(final AuOneTokenCallback callback, final Intent intent) {
		if (callback != null) {
			callback.onIntent(intent);
		}
	}

	private static void postError(final AuOneTokenCallback callback, final Exception e) {
		if (callback != null) {
			callback.onError(e);
		}
	}

	/**
	 * Maps the AccountManager result bundle to the three AuOneTokenCallback outcomes. Since
	 * getAuthToken is given no handler, run is called on the main thread.
	 */
	private static class GetAuthTokenCallback implements AccountManagerCallback<Bundle> {

		private AuOneTokenCallback mCallback = null;

		public GetAuthTokenCallback(AuOneTokenCallback callback) {
			mCallback = callback;
		}

		public void run(AccountManagerFuture<Bundle> future) {
			try {
				Bundle bundle = hasFeaturesBloking(future);

				KLog.endProcess("au one Token"+"の取得", null);
				String token = bundle.getString("accesstoken");
				// A non-empty token means success even if the bundle also carries an intent or an
				// error code. The intent is checked before the error code, so a UI step is not
				// reported as a failure.
				if (!TextUtils.isEmpty(token)) {
					postSuccess(mCallback, token);
				} else {
					Intent intent = bundle.getParcelable(AccountManager.KEY_INTENT);
					if (intent != null) {
						postIntent(mCallback, intent);
						return;
					}

					int errorCode = Math.abs(bundle.getInt(AccountManager.KEY_ERROR_CODE, 0));
					String errorMessage = bundle.getString(AccountManager.KEY_ERROR_MESSAGE);
					postError(mCallback, new AuthTokenException(
							AuthTokenException.ERROR_CAN_NOT_GET_TOKEN,
							errorCode,
							errorMessage));
				}
			} catch (OperationCanceledException e) {
				// Unlike the blocking path, these failures reach onError unwrapped, not as
				// AuthTokenException.
				postError(mCallback, e);
			} catch (AuthenticatorException e) {
				postError(mCallback, e);
			} catch (IOException e) {
				postError(mCallback, e);
			}
		}
	}

	/**
	 * Asks AccountManager to add an account of the fixed type, always sending the key in plain
	 * form. The result callback is empty, so the outcome is not reported back.
	 */
	protected static void addAccount(final Activity activity, String cpId, String cpKey, boolean refresh) {

		final AccountManager accountMgr = AccountManager.get(activity);

    	Bundle options = new Bundle();
    	options.putString("consumer_key", cpId);
    	options.putString("consumer_secret", cpKey);
    	options.putBoolean("refresh", refresh);

    	accountMgr.addAccount("com.lanretix.ast.auoneid", "auone_token", null, options, activity,
    			new AccountManagerCallback<Bundle>() {

					public void run(AccountManagerFuture<Bundle> future) {

					}
				}, null);
	}

	/**
	 * A null account gives false without touching the cache. A successful answer is stored in
	 * sHasFeature and served to every later call. A null future or any failure returns false and
	 * leaves the cache unset, so the next call asks again.
	 */
	private static boolean hasFeatures(final Context con, final Account account) {
		if (account == null) {
			return false;
		}
		if (sHasFeature != null) {
			return sHasFeature.booleanValue();
		}

		AccountManager accountMgr = AccountManager.get(con);
		String featureSecure = "secure";
		String features[] = { featureSecure };

		try {
			AccountManagerFuture<Boolean> hasFeatures = accountMgr.hasFeatures(account, features, null, null);
			if (hasFeatures == null) {
				return false;
			}
			sHasFeature = hasFeaturesBloking(hasFeatures);
			return sHasFeature;
		} catch (OperationCanceledException e) {

		} catch (AuthenticatorException e) {

		} catch (IOException e) {

		}
		return false;
	}

	private interface HasFeaturesCallback {
        void callback(boolean hasFeature);
    }

	/**
	 * Non-blocking form of the feature query that caches nothing. The answer is passed to callback
	 * on the main thread, since no handler is given, and it is false when getResult throws or
	 * returns null.
	 */
	private static void hasFeaturesAsync(final Context con, final Account account, final HasFeaturesCallback callback) {
		KLog.beginProcess("hasFeatures()の実行", null);
		AccountManager accountMgr = AccountManager.get(con);
		String featureSecure = "secure";
		String features[] = { featureSecure };

		accountMgr.hasFeatures(account, features,
				new AccountManagerCallback<Boolean>() {

					public void run(AccountManagerFuture<Boolean> future) {
						KLog.endProcess("hasFeatures()の実行", null);

						Boolean value = null;
						try {
							value = future.getResult();
						} catch (OperationCanceledException e) {
							e.printStackTrace();
						} catch (AuthenticatorException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						value = value == null ? false : value;
						if (callback != null) {
							callback.callback(value.booleanValue());
						}
					}
				}, null);
	}

	/**
	 * Calls getResult on a new thread while this thread polls the finish flag every 50 ms. Callers
	 * on the main thread, such as GetAuthTokenCallback.run, can therefore read results, which
	 * AccountManager does not allow getResult to do there directly. An interrupt while polling
	 * becomes an AuthenticatorException, and a stored failure is rethrown with its own type.
	 */
	private static <T> T hasFeaturesBloking(AccountManagerFuture<T> future) throws OperationCanceledException, AuthenticatorException, IOException {
		GetResultTask<T> task = new GetResultTask<T>(future);
		new Thread(task).start();

		while (!task.isFinish) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AuthenticatorException(e);
			}
		}

		if (task.e != null) {
			if (task.e instanceof OperationCanceledException) {
				throw (OperationCanceledException)task.e;
			}

			if (task.e instanceof AuthenticatorException) {
				throw (AuthenticatorException)task.e;
			}

			if (task.e instanceof IOException) {
				throw (IOException)task.e;
			}
		}

		return task.result;
	}

	/**
	 * One-shot holder for the outcome of a single getResult call. result and e are written before
	 * the volatile isFinish, so the polling thread sees them once it reads the flag as true.
	 */
	private static class GetResultTask<T> implements Runnable {

		public AccountManagerFuture<T> future = null;
		private T result = null;
		public volatile boolean isFinish = false;			// 終了フラグ
		public Exception e = null;

		public GetResultTask(AccountManagerFuture<T> future) {
			this.future = future;
		}

		public void run() {
			try {
				// A null future leaves both result and e null, so the caller receives null.
				if (future != null) {
					result = future.getResult();
				}
			} catch (OperationCanceledException e1) {
				e = e1;
			} catch (AuthenticatorException e1) {
				e = e1;
			} catch (IOException e1) {
				e = e1;
			}
			isFinish = true;
		}
	}
}
