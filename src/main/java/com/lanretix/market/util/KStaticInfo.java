/*
 * Fills in the static device profile that the market sends with requests. initialize reads the
 * app's own application and package info into the base class's shared static fields, sorts the
 * device's authentication type into astType and usesAst, and may mark the device as rooted.
 * putDeviceInfo then copies build properties, astType and the version name into a parameter map,
 * and setEmptyLogDeviceInfo checks that same map for blank entries. initialize must run before
 * putDeviceInfo, because getVersionName reads packageInfo.
 */
package com.lanretix.market.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.lanretix.market.device.ProtectedDataManager;
import com.lanretix.market.service.DownloadHelper;

import java.util.Map;

public class KStaticInfo extends KStaticInfoBase
{
	/**
	 * ASTを利用しない場合 
	 */
	private static final int AST_NOT_EXIST = 9;

	/**
	 * 旧AST クライアント証明書認証
	 */
	private static final int AST_EXIST_OLD = 1;

	/**
	 * 新AST OTP認証
	 */
	private static final int AST_EXIST_NEW = 2;

	/**
	 * KDDIインストーラーを保持し、新旧ASTの判断が行われていない状態
	 */
	private static final int AST_NOT_EXIST_HAS_KDDI_INST = 3;

	/**
	 * Stays false until initialize sees one of the two authenticated types; callers read it
	 * through usesAst().
	 */
	private static boolean usesAst = false;

	/**
	 * Sent in decimal as the ast parameter, so a device with no authentication sends "9" and one
	 * where the download helper finds the installer sends "3".
	 */
	private static int astType = AST_NOT_EXIST;

	/**
	 * デバイス区分 (固定値)
	 */
	private static String DEVICE_DIVISION = "1";

	/**
	 * ASTを利用するかどうかを返す
	 */
	public static boolean usesAst() {
		return usesAst;
	}
	
	public static void initialize(final Context context) {
		final PackageManager pm = context.getPackageManager();

		try {
			appInfo = ApiDifferencesUtil.changeGetApplicationInfo(pm, context.getPackageName(), 0);
			packageInfo = ApiDifferencesUtil.changeGetPackageInfo(pm, context.getPackageName(), 0);
			
			// デバイス認証情報
			astType = AST_NOT_EXIST;
			// A type that matches none of the cases leaves astType at AST_NOT_EXIST and leaves
			// usesAst at whatever it held before.
			switch (ProtectedDataManager.getInstance().getDeviceAuthType(context)) { 
			case ProtectedDataManager.DEV_TYPE_NO_AST:
				// デバイス認証なし
				if (new DownloadHelper(context).hasKddiInstaller()) {
					astType = AST_NOT_EXIST_HAS_KDDI_INST;
				} else {
					astType = AST_NOT_EXIST;
				}
				usesAst = false;
				break;
			case AST_EXIST_OLD:
				astType = AST_EXIST_OLD;
				usesAst = true;
				break;
			case AST_EXIST_NEW:
				astType = AST_EXIST_NEW;
				usesAst = true;
				break;
			}
			
		} catch (final PackageManager.NameNotFoundException e) {
			// If looking up the app's own package fails, the authentication check is skipped and
			// appInfo or packageInfo may stay null, but the root check below still runs.
			e.printStackTrace();
		}
		
		// Superuserアプリがインストールされていればroot化端末とみなす
		try {
			// This can only set isRootedDevice to true; a missing package leaves the value the
			// base class computed at class load.
			final PackageInfo packageInfo = ApiDifferencesUtil.changeGetPackageInfo(context.getPackageManager(), SUPERUSER_APK, 0);
			if (null != packageInfo) {
				isRootedDevice = true;
			}
		} catch ( PackageManager.NameNotFoundException ne ) {
			// Nothing to do
		}
	}
	
	/**
	 * デバイス情報のパラメータを設定する。
	 * @param map パラメータ
	 */
	public static void putDeviceInfo( Map<String, String> map ) {
		// Each call overwrites all nine keys; the market_version value needs packageInfo, so
		// initialize must have run first.
		map.put(PARAM_MODEL, android.os.Build.MODEL);
		map.put(PARAM_PRODOCUT, android.os.Build.PRODUCT);
		map.put(PARAM_CARRIER, android.os.Build.BRAND);
		map.put(PARAM_OS_VERSION, android.os.Build.VERSION.RELEASE);
		map.put(PARAM_API_LEVEL, String.valueOf(android.os.Build.VERSION.SDK_INT) );
		map.put(PARAM_AST, String.valueOf(astType) );
		map.put(PARAM_COUNTRY_CODE, JAPAN_COUNTRY_CODE);
		map.put(PARAM_MARKET_VERSION, getVersionName());
		map.put(PARAM_DEVICE_DIVISION, DEVICE_DIVISION ) ;
	}

	/**
	 * 入力/指定していない項目確認
	 * 
	 * @param requestMap
	 *            パラメータ
	 * @param emptyLogMap
	 *            未設定項目のログ出力先
	 */
	public static void setEmptyLogDeviceInfo(Map<String, String> requestMap,
			Map<String, String> emptyLogMap) {
		String inputParam;

		// ------------------------
		// 全端末入力項目
		// ------------------------
		// 機種
		inputParam = requestMap.get(PARAM_MODEL);
		// Only the keys filled by putDeviceInfo are checked, and TextUtils.isEmpty treats a
		// missing key (null) the same as an empty string. Values read from the platform are logged
		// with one reason text and values held in memory with the other, and a later put replaces
		// any entry emptyLogMap already holds for that key.
		if (TextUtils.isEmpty(inputParam)) {
			emptyLogMap.put(PARAM_MODEL, "APIからの取得失敗");
		}

		// プロダクト名
		inputParam = requestMap.get(PARAM_PRODOCUT);
		if (TextUtils.isEmpty(inputParam)) {
			emptyLogMap.put(PARAM_PRODOCUT, "APIからの取得失敗");
		}

		// キャリア名
		inputParam = requestMap.get(PARAM_CARRIER);
		if (TextUtils.isEmpty(inputParam)) {
			emptyLogMap.put(PARAM_CARRIER, "APIからの取得失敗");
		}

		// OSバージョン
		inputParam = requestMap.get(PARAM_OS_VERSION);
		if (TextUtils.isEmpty(inputParam)) {
			emptyLogMap.put(PARAM_OS_VERSION, "APIからの取得失敗");
		}

		// OSバージョンレベル
		inputParam = requestMap.get(PARAM_API_LEVEL);
		if (TextUtils.isEmpty(inputParam)) {
			emptyLogMap.put(PARAM_API_LEVEL, "APIからの取得失敗");
		}
		// AST　
		inputParam = requestMap.get(PARAM_AST);
		if (TextUtils.isEmpty(inputParam)) {
			emptyLogMap.put(PARAM_AST, "メモリからの取得失敗");
		}

		// 国コード
		inputParam = requestMap.get(PARAM_COUNTRY_CODE);
		if (TextUtils.isEmpty(inputParam)) {
			emptyLogMap.put(PARAM_COUNTRY_CODE,"メモリからの取得失敗");
		}
		// マーケットバージョン
		inputParam = requestMap.get(PARAM_MARKET_VERSION);
		if (TextUtils.isEmpty(inputParam)) {
			emptyLogMap.put(PARAM_MARKET_VERSION, "APIからの取得失敗");
		}

		// デバイス区分
		inputParam = requestMap.get(PARAM_DEVICE_DIVISION);
		if (TextUtils.isEmpty(inputParam)) {
			emptyLogMap.put(PARAM_DEVICE_DIVISION, "メモリからの取得失敗");
		}

	}

}
