/*
 * Classifies an app entry into one of the pattern codes declared here. The inputs are its price
 * type, delivery type, download and account flags, the server and local version codes, and whether
 * the package is found. getAppPattern parses each string field with a fallback, branches on
 * delivery type, then on price type. Only delivery type 1 reads install state, versions and charge
 * state. Any combination with no matching case returns 0.
 */
package com.lanretix.market.util;

import android.content.Context;

import com.lanretix.market.data.ApplicationInfo;

public class AppInfoUtil {
	// 1 ダウンロード時課金・未課金。
	public static final int APP_PAY_PER_DL_NOT_CHARGE = 1;
	// 2 ダウンロード時課金・有料で未インストール。
	public static final int APP_PAY_PER_DL_CHARGED_NOT_INSTALL = 2;
	// 3 ダウンロード時課金・有料でインストール。最新では無い（インストール済のバージョンコードが、サーバーのバージョンコードより小さい）。
	public static final int APP_PAY_PER_DL_CHARGED_INSTALLED_VERUP = 3;
	// 4 ダウンロード時課金・有料でインストール。最新（インストール済のバージョンコードが、サーバーのバージョンコードと同じか大きい）。
	public static final int APP_PAY_PER_DL_CHARGED_INSTALLED = 4;
	// 5 繰り返し課金・無料で未インストール。
	public static final int APP_PAY_MONTHLY_NOT_CHARGE_NOT_INSTALL = 5;
	// 6 繰り返し課金・無料でインストール。最新では無い。
	public static final int APP_PAY_MONTHLY_NOT_CHARGE_INSTALLED_VERUP = 6;
	// 7 繰り返し課金・無料でインストール。最新。
	public static final int APP_PAY_MONTHLY_NOT_CHARGE_INSTALLED = 7;
	// 8 繰り返し課金・有料で未インストール。
	public static final int APP_PAY_MONTHLY_CHARGED_NOT_INSTALL = 8;
	// 9 繰り返し課金・有料でインストール。最新では無い。
	public static final int APP_PAY_MONTHLY_CHARGED_INSTALLED_VERUP = 9;
	// 10 繰り返し課金・有料でインストール。最新。
	public static final int APP_PAY_MONTHLY_CHARGED_INSTALLED = 10;
	// 11 ポイント・未課金。
	public static final int APP_PAY_POINT_NOT_CHARGE = 11;
	// 12 ポイントで未インストール。
	public static final int APP_PAY_POINT_CHARGED_NOT_INSTALL = 12;
	// 13 ポイントでインストール。最新では無い。
	public static final int APP_PAY_POINT_CHARGED_INSTALLED_VERUP = 13;
	// 14 ポイントでインストール。最新。
	public static final int APP_PAY_POINT_CHARGED_INSTALLED = 14;
	// 15 無料で未インストール。
	public static final int APP_FREE_NOT_INSTALL = 15;
	// 16 無料でインストール。最新では無い。
	public static final int APP_FREE_INSTALLED_VERUP = 16;
	// 17 無料でインストール。最新。
	public static final int APP_FREE_INSTALLED = 17;
	// 18 KDDI以外のAPPサーバー.ダウンロード時課金のアプリ所持
	public static final int APP_NOT_KDDI_SERVER_PAY_PER_DL = 18;
	// 19 KDDI以外のAPPサーバー.ダウンロード後課金のアプリ所持
	public static final int APP_NOT_KDDI_SERVER_PAY_PER_DL_AFTER = 19;
	// 20 KDDI以外のAPPサーバー.繰り返し課金のアプリ所持
	public static final int APP_NOT_KDDI_SERVER_PAY_MONTHLY = 20;
	// 21 KDDI以外のAPPサーバー.ポイント課金のアプリ所持
	public static final int APP_NOT_KDDI_SERVER_PAY_POINT = 21;
	// 22 KDDI以外のAPPサーバー.無料のアプリ所持
	public static final int APP_NOT_KDDI_SERVER_FREE = 22;
	// 99 ダウンロード不可
	public static final int APP_NOT_DOWNLOAD = 99;

	public static final String SPECIAL_ID_FLG = "1";
	
	/**
	 * アプリのパターンを取得。
	 * @param aContext
	 * @param aPackageManager 関連のKPackageManager
	 * @param aApp 関連のApplicationInfo
	 * @return 1-22または99のint値。0=該当なし
	 */
	public static int getAppPattern(final Context aContext, final KPackageManager aPackageManager, final ApplicationInfo aApp) {
		int lResult = 0;
		// If parsing falls back to 0, no price case matches and the result stays 0.
		int lPriceType = KStringUtil.parseInt(aApp.getPriceType(), 0);
		
		// If parsing falls back to 9, the entry takes the non-KDDI-server branch instead of
		// returning 0.
		int lDeliveryType = KStringUtil.parseInt(aApp.getDeliveryType(), 9);
		
		if (1 == lDeliveryType) {	// KDDIアプリの場合
			// Computed once and read by every install-state test below.
			boolean lFound = aPackageManager.existsPackageWithStub(aApp.getPackageName(), true);
			String lVersionCodeServer = aApp.getApplicationVersionCode();
			// An unparseable server version becomes 0, so any installed local version of 0 or more
			// counts as latest. Example: server "x" gives 0, local 5, 0 > 5 is false, so a free
			// app gives 17.
			int lKddiAppVersionCode = KStringUtil.parseInt(lVersionCodeServer, 0);
			int lDownloadFlag = KStringUtil.parseInt(aApp.getDownloadFlag(), 0);
			int lPacMonthlyAccountFlg = KStringUtil.parseInt(aApp.getPacMonthlyAccountFlg(), 0);

			// 未課金で、ダウンロードフラグが9の場合は「APP_NOT_DOWNLOAD」にする
			if (!KStringUtil.isCharged(lPriceType, lDownloadFlag, lPacMonthlyAccountFlg) &&
				9 == lDownloadFlag) {
				return APP_NOT_DOWNLOAD;
			}

			switch (lPriceType) {
				// Price 3 is classified like free here. Example: not installed gives 15; installed
				// at local 3 with server 4 gives 16.
				case 1:
				case 3:
					// 無料で未インストール。→15
					if (!lFound) {
						lResult = APP_FREE_NOT_INSTALL;
					} else if (lKddiAppVersionCode > aApp.getLocalVersionCode()) {
					// 無料でインストール。最新では無い → 16。
						lResult = APP_FREE_INSTALLED_VERUP;
					} else {
						// 最新。→ 17
						lResult = APP_FREE_INSTALLED;
					}
					break;
				case 2:
				case 5:
					// An uncharged entry gives 1 whatever its install state; only charged entries
					// reach the install and version tests.
					if (!KStringUtil.isCharged(lPriceType, lDownloadFlag, lPacMonthlyAccountFlg)) {
						// 未課金 → 1
						lResult = APP_PAY_PER_DL_NOT_CHARGE;
					}
					// 有料で未インストール。→ 2
					else if (!lFound) {
						lResult = APP_PAY_PER_DL_CHARGED_NOT_INSTALL;
					} else if (lKddiAppVersionCode > aApp.getLocalVersionCode()) {
						// 有料でインストール。最新では無い → 3
						lResult = APP_PAY_PER_DL_CHARGED_INSTALLED_VERUP;
					} else {
						// 最新。→ 4
						lResult = APP_PAY_PER_DL_CHARGED_INSTALLED;
					}
					break;
				case 4:
				case 6:
					// Monthly entries split on charge state first, then each side on install and
					// version, giving 5 to 7 or 8 to 10.
					if (!KStringUtil.isCharged(lPriceType, lDownloadFlag, lPacMonthlyAccountFlg)) {
						// 無料。
						// 無料で未インストール。→ 5
						if (!lFound) {
							lResult = APP_PAY_MONTHLY_NOT_CHARGE_NOT_INSTALL;
						} else if (lKddiAppVersionCode > aApp.getLocalVersionCode()) {
						// 無料でインストール。最新では無い → 6
							lResult = APP_PAY_MONTHLY_NOT_CHARGE_INSTALLED_VERUP;
						} else {
							// 最新。→ 7
							lResult = APP_PAY_MONTHLY_NOT_CHARGE_INSTALLED;
						}
					} else {
						// 有料。
						// 有料で未インストール。→ 8
						if (!lFound) {
							lResult = APP_PAY_MONTHLY_CHARGED_NOT_INSTALL;
						} else if (lKddiAppVersionCode > aApp.getLocalVersionCode()) {
							// 有料でインストール。最新では無い → 9
							lResult = APP_PAY_MONTHLY_CHARGED_INSTALLED_VERUP;
						} else {
							// 最新。→ 10
							lResult = APP_PAY_MONTHLY_CHARGED_INSTALLED;
						}
					}
					break;
				case 7:
					// As with price types 2 and 5, an uncharged point app gives 11 without
					// checking install state.
					if (!KStringUtil.isCharged(lPriceType, lDownloadFlag, lPacMonthlyAccountFlg)) {
						// ポイントで未課金。→ 11
						lResult = APP_PAY_POINT_NOT_CHARGE;
					} else {
						// ポイントで未インストール。→ 12
						if (!lFound) {
							lResult = APP_PAY_POINT_CHARGED_NOT_INSTALL;
						} else if (lKddiAppVersionCode > aApp.getLocalVersionCode()) {
						// ポイントでインストール。最新では無い → 13
							lResult = APP_PAY_POINT_CHARGED_INSTALLED_VERUP;
						} else {
							// 最新。→ 14
							lResult = APP_PAY_POINT_CHARGED_INSTALLED;
						}
					}
					break;
				// An unknown price type leaves the result at 0.
				default:
					break;
			}
			
		} else if (9 == lDeliveryType) {	// KDDI以外のサーバーの場合
			// Non-KDDI-server entries depend on price type alone; install state, versions and
			// flags are not read. Price types 2 and 5 both give 18, and 4 and 6 both give 20.
			switch (lPriceType) {
			case 1:
				// 無料。
				lResult = APP_NOT_KDDI_SERVER_FREE;
				break;
			case 2:
			case 5:
				//ダウンロード時課金
				lResult = APP_NOT_KDDI_SERVER_PAY_PER_DL;
				break;
			case 3:
				// ダウンロード後課金
				lResult = APP_NOT_KDDI_SERVER_PAY_PER_DL_AFTER;
				break;
			case 4:
			case 6:
				// 繰り返し課金。
				lResult = APP_NOT_KDDI_SERVER_PAY_MONTHLY;
				break;
			case 7:
				// ポイント課金。
				lResult = APP_NOT_KDDI_SERVER_PAY_POINT;
				break;
			default:
				break;
			}
		}
		
		// Delivery types other than 1 and 9 return 0.
		return lResult;
	}

}
