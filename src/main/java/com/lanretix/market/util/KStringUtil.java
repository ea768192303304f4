package com.lanretix.market.util;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.lanretix.market.R;
import com.lanretix.market.data.ApplicationInfo;
import com.lanretix.market.service.ApkData;
import com.lanretix.market.service.ApkInstallManager;

import java.text.DecimalFormat;
import java.util.EnumMap;

/**
 * 文字列ユーティリティクラス
 */
public class KStringUtil {

	/** checkString の検査項目: MASK は値が一致すべき正規表現, REQUIRED は値が空でないこと */
	public enum VALID_FLG {
		MASK,
		REQUIRED
	}

	/**
	 * 文字列を int に変換する
	 * @param s 文字列
	 * @param defValue null または数値でない場合の値
	 * @return 変換結果
	 */
	public static int parseInt(String s, int defValue) {
		if (s == null) {
			return defValue;
		}
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return defValue;
		}
	}

	/**
	 * 価格表示文字列を取得する
	 */
	public static String getPriceText(Context context, ApplicationInfo appInfo) {
		return getPriceText(context, parseInt(appInfo.getPrice(), 0), parseInt(appInfo.getPriceType(), 0),
				parseInt(appInfo.getAmount(), 0), true);
	}

	/**
	 * 価格表示文字列を取得する: free, points, or the price with the currency sign, prefixed by the
	 * monthly label for monthly types (4, 6).
	 * @param withAmount true: a non-zero amount (tax included) is added after the price
	 */
	public static String getPriceText(Context context, int price, int priceType, int amount, boolean withAmount) {
		if (priceType == 7) {
			return context.getString(R.string.point_label);
		}
		if (priceType == 1 || price == 0) {
			return context.getString(R.string.price_free);
		}
		String currency = context.getString(R.string.currency_sign);
		String text = amountComma(String.valueOf(price)) + currency;
		if (priceType == 4 || priceType == 6) {
			text = context.getString(R.string.monthly_label) + text;
		}
		if (withAmount && amount != 0) {
			text = context.getString(R.string.price_with_amount, text, amountComma(String.valueOf(amount)) + currency);
		}
		return text;
	}

	/**
	 * ダウンロード状態または価格の表示文字列を取得する
	 * @return price_downloading, price_installing or price_downloaded while the app is in the
	 * download queue; else price_bu_download for provide target 1, or the price text
	 */
	public static String getPriceStateText(Context context, KPackageManager pm, ApplicationInfo appInfo, String provideTarget) {
		String state = getAppDownloadStateText(context, appInfo);
		if (state != null) {
			return state;
		}
		if (BuConstants.PROVIDE_TARGET_BU.equals(provideTarget)) {
			return context.getString(R.string.price_bu_download);
		}
		return getPriceText(context, appInfo);
	}

	/**
	 * ダウンロード状態の表示文字列を取得する
	 * @return price_downloading, price_installing, price_downloaded, or null when the app is not in
	 * the download queue
	 */
	public static String getAppDownloadStateText(Context context, ApplicationInfo appInfo) {
		ApkData data = ApkInstallManager.getInstance().getApkDataExcludeSilent(appInfo.getPackageName());
		if (data == null) {
			return null;
		}
		if (data.state == ApkInstallManager.InstallState.INSTALL) {
			return context.getString(R.string.price_installing);
		}
		if (data.state == ApkInstallManager.InstallState.DOWNLOAD) {
			if (0 < data.totalSize && data.totalSize == data.downloadSize) {
				return context.getString(R.string.price_downloaded);
			}
			return context.getString(R.string.price_downloading);
		}
		return null;
	}

	/**
	 * 課金済みかどうか
	 * @param priceType 価格種別 (AppInfoConstants.PRICE_TYPE_*)
	 * @param downloadFlag ダウンロードフラグ (1: 購入済み)
	 * @param pacMonthlyAccountFlg 繰り返し/パック課金フラグ (AppInfoConstants.PAC_MONTHLY_ACCOUNT_FLG_*)
	 * @return true: 課金済み
	 */
	public static boolean isCharged(int priceType, int downloadFlag, int pacMonthlyAccountFlg) {
		switch (priceType) {
			case 2:
			case 7:
				return downloadFlag == 1;
			case 4:
				return pacMonthlyAccountFlg == 1;
			case 5:
				return pacMonthlyAccountFlg == 2;
			case 6:
				return pacMonthlyAccountFlg == 3;
			default:
				return false;
		}
	}

	/**
	 * 文字列を検査する
	 * @param rule VALID_FLG.MASK: 正規表現, VALID_FLG.REQUIRED: 必須 (値は null)
	 * @return true: OK
	 */
	public static boolean checkString(EnumMap<VALID_FLG, String> rule, String value) {
		if (rule.containsKey(VALID_FLG.REQUIRED) && TextUtils.isEmpty(value)) {
			return false;
		}
		String mask = rule.get(VALID_FLG.MASK);
		return mask == null || value == null || value.matches(mask);
	}

	/**
	 * 文字列を maxLength 文字に丸める (".." is added to a cut string)
	 */
	public static String trancate(String s, int maxLength) {
		if (s == null || s.length() <= maxLength) {
			return s;
		}
		return s.substring(0, maxLength) + "..";
	}

	/**
	 * OSバージョンの先頭3文字が数値として読めるか ("4.4.2" and "12.1" can, "P" can't)
	 */
	public static boolean isOsVersionParsableDoubleFormat(String version) {
		if (version == null || version.length() < 3) {
			return false;
		}
		try {
			Double.parseDouble(version.substring(0, 3));
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * URLデコードせずにクエリパラメータを取得する
	 * @throws UnsupportedOperationException 階層URIでない場合
	 */
	public static String getQueryParameterNotDecode(Uri uri, String key) {
		if (uri.isOpaque()) {
			throw new UnsupportedOperationException("This isn't a hierarchical URI.");
		}
		String query = uri.getEncodedQuery();
		if (query == null) {
			return null;
		}
		for (String pair : query.split("&")) {
			int index = pair.indexOf('=');
			String name = (index < 0) ? pair : pair.substring(0, index);
			if (name.equals(key)) {
				return (index < 0) ? "" : pair.substring(index + 1);
			}
		}
		return null;
	}

	/**
	 * 数値文字列を3桁カンマ区切りにする ("1200" gives "1,200"; a non-number is returned as given)
	 */
	public static String amountComma(String amount) {
		try {
			return new DecimalFormat("#,###").format(Long.parseLong(amount));
		} catch (NumberFormatException e) {
			return amount;
		}
	}
}
