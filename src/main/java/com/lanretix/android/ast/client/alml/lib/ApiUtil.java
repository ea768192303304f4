/*
 * Builds the option Bundles and result codes that the account-manager token calls use.
 * createLoginOption and createLoginOptionSecure fill the Bundle passed to getAuthToken or
 * addAccount, and hasFeatures tells which of the two applies to an account. getNetworkType
 * supplies the network kind, which decides the last flag of the secure encryption.
 * getAlmlErrorCode turns authenticator error codes into ALML result codes and calls
 * getCannotGetError for a bad request.
 */
package com.lanretix.android.ast.client.alml.lib;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Bundle;

import com.lanretix.market.auth.aSTKDDISecureUtil;
import com.lanretix.market.util.KPackageManager;

/**
 * Helpers shared by the account manager accessors and ALMLClient.
 */
class ApiUtil {

	/** トークン取得APIの種別 */
	enum TokenApiType {
		/**
		 * There is one value per token call. Only getCannotGetError tells them apart, and there
		 * GET_AUONE_TOKEN and GET_AU_TOKEN share the default code.
		 */
		GET_AUONE_TOKEN, GET_AU_TOKEN, GET_OPEN_ID, GET_EZNO, GET_AUONE_OTHER, GET_AU_OTHER
	}

	/** 通信種別 */
	enum NETWORK_TYPE {
		/**
		 * getValue returns 0 for no network, 1 for mobile, 2 for Wi-Fi and 3 for a TV device.
		 */
		TYPE_NONE(0), TYPE_MOBILE(1), TYPE_WIFI(2), TYPE_STB(3);

		private final int mValue;

		NETWORK_TYPE(int value) {
			mValue = value;
		}

		int getValue() {
			return mValue;
		}
	}

	/** getAuthToken / addAccount に渡すログインオプション */
	static Bundle createLoginOption(String cpId, String cpKey, boolean refresh) {
		Bundle options = new Bundle();
		options.putString("consumer_key", cpId);
		options.putString("consumer_secret", cpKey);
		options.putBoolean("refresh", refresh);
		return options;
	}

	/** "secure" feature を持つ認証器向け: CPキーを暗号化して渡す (SIM の通信では IMSI も鍵に含める) */
	static Bundle createLoginOptionSecure(String cpId, String cpKey, boolean refresh, NETWORK_TYPE type, Context context) {
		Bundle options = new Bundle();
		options.putString("consumer_key", cpId);
		options.putString("consumer_secret_secure",
				aSTKDDISecureUtil.encrypt(context, cpKey, true, NETWORK_TYPE.TYPE_MOBILE == type));
		options.putBoolean("refresh", refresh);
		return options;
	}

	/**
	 * Compares the account type exactly with every registered authenticator. A null array from the
	 * system counts as no match.
	 */
	static boolean existsAuthenticator(Context context, String accountType) {
		AuthenticatorDescription[] types = AccountManager.get(context).getAuthenticatorTypes();
		if (types != null) {
			for (AuthenticatorDescription type : types) {
				if (accountType.equals(type.type)) {
					return true;
				}
			}
		}
		return false;
	}

	/** Blocks: call it off the main thread. */
	static boolean hasFeatures(Context context, Account account) {
		try {
			Boolean result = AccountManager.get(context)
					.hasFeatures(account, new String[] { "secure" }, null, null).getResult();
			return result != null && result;
		} catch (Exception e) {
			return false;
		}
	}

	static NETWORK_TYPE getNetworkType(Context context) {
		// A leanback (TV) device is reported as TYPE_STB before the connection is examined.
		if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK)) {
			return NETWORK_TYPE.TYPE_STB;
		}
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager or null capabilities give TYPE_NONE. Any transport other
		// than cellular, such as Ethernet, counts as TYPE_WIFI.
		NetworkCapabilities caps = cm == null ? null : cm.getNetworkCapabilities(cm.getActiveNetwork());
		if (caps == null) {
			return NETWORK_TYPE.TYPE_NONE;
		}
		return caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? NETWORK_TYPE.TYPE_MOBILE : NETWORK_TYPE.TYPE_WIFI;
	}

	/** トークンを取得できなかったときの結果コード (未設定の結果コードの一つ先) */
	static int getCannotGetError(TokenApiType type) {
		// For example, GET_OPEN_ID gives -43, GET_EZNO gives -46, both *_OTHER types give -49, and
		// GET_AUONE_TOKEN or GET_AU_TOKEN give -41.
		switch (type) {
		case GET_OPEN_ID:
			return -43;
		case GET_EZNO:
			return -46;
		case GET_AUONE_OTHER:
		case GET_AU_OTHER:
			return -49;
		default:
			return -41;
		}
	}

	/** 認証器のエラーコード (符号なし) を ALML の結果コードに変換する */
	static int getAlmlErrorCode(TokenApiType type, int errorCode) {
		// Only the bad-request code depends on the token type. For example, ERROR_CODE_BAD_REQUEST
		// for GET_EZNO becomes -46, and any code not listed here becomes -99.
		switch (errorCode) {
		case AccountManager.ERROR_CODE_NETWORK_ERROR:
			return -1;
		case AccountManager.ERROR_CODE_CANCELED:
			return -4;
		case AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION:
			return -92;
		case AccountManager.ERROR_CODE_BAD_ARGUMENTS:
			return -8;
		case AccountManager.ERROR_CODE_BAD_REQUEST:
			return getCannotGetError(type);
		case 30: // アカウント表示の設定に失敗
			return -61;
		default:
			return -99;
		}
	}

	static boolean isAuOneIdSettingEnabled(Context context) {
		return KPackageManager.isAuOneIdSettingEnabled(context);
	}

	static Intent createAstSettingIntent() {
		return KPackageManager.createAstSettingIntent();
	}

	static boolean havePermissions(Context context) {
		// Before Android 6.0 permissions are granted at install, so the GET_ACCOUNTS check runs
		// only on later versions.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
				|| context.checkSelfPermission(Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED;
	}
}
