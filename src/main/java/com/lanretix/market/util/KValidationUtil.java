package com.lanretix.market.util;

import android.text.TextUtils;

/**
 * エディットテキストに登録されている文字列が各項目の内容チェックを行う.
 *
 */
public class KValidationUtil {

	/** email正規表現 */
    private static final String PATTERN_EMAIL = "^([a-zA-Z0-9_]|\\-|\\.|\\+)+@(([a-zA-Z0-9_]|\\-)+\\.)+[a-zA-Z]{2,}$";
    /** 全角文字 */
    private static final String PATTERN_FULL = "^[^ -~｡-ﾟ]+$";
    /** 半角文字 */
    private static final String PATTERN_HALF = "^[ -~｡-ﾟ]*$";
    /** 半角英数字 */
    private static final String PATTERN_HALF_ALP_NUM = "^[a-zA-Z0-9]+$";
    /** 半角英数字記号 */
    private static final String PATTERN_HALF_ALP_NUM_MARK = "^[a-zA-Z0-9 -/:-@\\[-`{-~]+$";
    /** 半角数字 */
    private static final String PATTERN_HALF_NUM = "^[0-9]+$";

	/**
	 * au ONEパスワードのチェック.
	 *
	 * @param text 検索文字
	 * @return ture:オッケー false:ちゃうで
	 */
	public static boolean checkAuOnePw(String text) {
		// Only length 1 to 256 is checked. Any characters are accepted.
		boolean result = false;
		// 長さのチェック
		final boolean flagText = checkLength(text, 1, 256);
		result = flagText;
		return result;
	}


    /**
     * 購入情報登録時のニックネームの文字チェック.
     *
     * @param text 検索文字
     * @return ture:オッケー false:ちゃうで
     */
    public static boolean checkNickname (String text) {
        // Requires 2 to 32 characters, all full-width. Despite its name, flagHalf holds the
        // full-width result.
        boolean result = false;
        // 長さのチェック
        final boolean flagText = checkLength(text, 2, 32);
        // 文字種チェック（全角）
        final boolean flagHalf = checkFullChara(text);
        result = flagText && flagHalf;
        return result;
    }

    /**
     * 購入情報登録時の生年月日の文字チェック.
     *
     * @param text 検索文字
     * @return ture:オッケー false:ちゃうで
     */
    public static boolean checkBirthday (String text) {
        // Requires exactly 8 half-width digits. The date itself is not validated, so "99999999"
        // passes.
        boolean result = false;
        // 長さのチェック
        final boolean flagText = checkLength(text, 8);
        // 文字種チェック（半角数字）
        final boolean flagHalf = checkHalfNumChara(text);
        result = flagText && flagHalf;
        return result;
    }

    /**
     * 購入情報登録時の本名の文字チェック.
     *
     * @param text 検索文字
     * @return ture:オッケー false:ちゃうで
     */
    public static boolean checkName(String text) {
        // Requires 1 to 15 full-width characters.
        boolean result = false;
        // 長さのチェック
        final boolean flagText = checkLength(text, 1, 15);
        // 文字種チェック（全角）
        final boolean flagFull = checkFullChara(text);
        result = flagText && flagFull;
        return result;
    }

    /**
     * 購入情報登録時の本名の文字チェック.AppStoreKantanKessai対応
     *
     * @param text 検索文字
     * @return ture:オッケー false:ちゃうで
     */
    public static boolean checkHalfName(String text) {
        // Requires 1 to 15 characters from printable ASCII or the half-width katakana range.
        boolean result = false;
        // 長さのチェック
        final boolean flagText = checkLength(text, 1, 15);
        // 文字種チェック（半角）
        final boolean flagHalf = checkHalfChara(text);
        result = flagText && flagHalf;
        return result;
    }

    /**
     * 購入情報登録時の郵便番号の文字チェック.
     *
     * @param number 検索文字
     * @return ture:オッケー false:ちゃうで
     */
    public static boolean checkPostNumber(String number) {
        // Requires exactly 7 digits, with no hyphen allowed.
        boolean result = false;
        // 長さのチェック
        final boolean flagNumber = checkLength(number, 7);
        // 文字種チェック（半角数字）
        final boolean flagHalf = checkHalfNumChara(number);
        result = flagNumber && flagHalf;
        return result;
    }

    /**
     * 購入情報登録時の住所の文字チェック.
     *
     * @param text 検索文字
     * @return ture:オッケー false:ちゃうで
     */
    public static boolean checkAddress (String text) {
        // Requires 1 to 50 full-width characters. A single half-width digit or space fails the
        // whole value.
        boolean result = false;
        // 長さのチェック
        final boolean flagText = checkLength(text, 1, 50);
        // 文字種チェック（全角）
        final boolean flagFull = checkFullChara(text);
        result = flagText && flagFull;
        return result;
    }

    /**
     * 購入情報登録時の電話番号の文字チェック.
     *
     * @param text 検索文字
     * @return ture:オッケー false:ちゃうで
     */
    public static boolean checkTelNumber (String text) {
        // Requires 10 to 15 digits. Hyphens and "+" are rejected.
        boolean result = false;
        // 長さのチェック
        final boolean flagText = checkLength(text, 10, 15);
        // 文字種チェック（半角数字）
        final boolean flagHalf = checkHalfNumChara(text);
        result = flagText && flagHalf;
        return result;
    }

    /**
     * 購入情報登録時の答え(秘密の質問)の文字チェック.
     *
     * @param text 検索文字
     * @return ture:オッケー false:ちゃうで
     */
    public static boolean checkoAnswerOfSecretQuestion (String text) {
        // Requires 1 to 128 full-width characters.
        boolean result = false;
        // 長さのチェック
        final boolean flagText = checkLength(text, 1, 128);
        // 文字種チェック（全角）
        final boolean flagHalf = checkFullChara(text);
        result = flagText && flagHalf;
        return result;
    }

    /**
     * 購入情報登録時のEメールの文字チェック.
     *
     * @param text 検索文字
     * @return ture:オッケー false:ちゃうで
     */
    public static boolean checkEmail (String text) {
        boolean result = false;
        // 長さのチェック
        final boolean flagText = checkLength(text, 3, 129);
        // 半角チェック
        final boolean flagEmail = checkEmailChara(text);
        result = flagText && flagEmail;
        return result;
    }

    /**
     * 購入情報登録時のクレジット番号の文字チェック.
     *
     * @param text 検索文字
     * @return ture:オッケー false:ちゃうで
     */
    public static boolean checkCreditCardNumber (String text) {
        // Requires 14 to 16 digits. Only length and digits are checked, with no checksum.
        boolean result = false;
        // 長さのチェック
        final boolean flagText = checkLength(text, 14, 16);
        // 文字種チェック（半角数字）
        final boolean flagHalf = checkHalfNumChara(text);
        result = flagText && flagHalf;
        return result;
    }

    /**
     * 購入情報登録時の有効期限(年)の文字チェック.
     *
     * @param text 検索文字
     * @return ture:オッケー false:ちゃうで
     */
    public static boolean checkYearOfEffectivePeriod (String text) {
        // Requires exactly 4 digits.
        boolean result = false;
        // 長さのチェック
        final boolean flagText = checkLength(text, 4);
        // 文字種チェック（半角数字）
        final boolean flagHalf = checkHalfNumChara(text);
        result = flagText && flagHalf;
        return result;
    }

    /**
     * 購入情報登録時のセキュリティコードの文字チェック.
     *
     * @param text 検索文字
     * @return ture:オッケー false:ちゃうで
     */
    public static boolean checkSecurityCode (String text) {
        // Requires 3 or 4 digits.
        boolean result = false;
        // 長さのチェック
        final boolean flagText = checkLength(text, 3, 4);
        // 文字種チェック（半角数字）
        final boolean flagHalf = checkHalfNumChara(text);
        result = flagText && flagHalf;
        return result;
    }

    /**
     * 検索文字の文字数のチェック 未入力チェック.
     *
     * @param text 検索文字
     * @return ture:オッケー false:ちゃうで
     */
    public static boolean checkLength(final String text, int length) {

    	// null and empty are always false, even when length is 0.
    	if (TextUtils.isEmpty(text)) {
    		return false;
    	}

    	if (text.length() == length) {
    		return true;
    	} else {
    		return false;
    	}
    }

    /**
     * 検索文字の文字数のチェック 未入力チェック.
     *
     * @param text 検索文字
     * @return ture:オッケー false:ちゃうで
     */
	public static boolean checkLength(final String text, int minValue,
			int maxValue) {
		boolean result = false;

		if (TextUtils.isEmpty(text)) {
			return false;
		}

		// Both bounds are inclusive. Length counts UTF-16 units, so a surrogate-pair character
		// counts as 2.
		final boolean flagMinLength = (text.length() >= minValue);
		final boolean flagMaxLength = (text.length() <= maxValue);
		result = flagMinLength && flagMaxLength;
		return result;
	}

    /**
     * 全角文字のみ true。
     *
     * @param text 検索文字
     * @return true / false
     */
    public static boolean checkFullChara (final String text) {
    	// PATTERN_FULL only excludes U+0020 to U+007E and U+FF61 to U+FF9F. Anything else counts
    	// as full-width, including newline and tab.
    	if (TextUtils.isEmpty(text)) {
    		return false;
    	}
        // 半角文字を含まなければtrue。それ以外ならfalse
        return text.matches(PATTERN_FULL);
    }

    /**
     * 半角文字のみ true。
     * 
     * @param text 検索文字
     * @return true / false
     */
    public static boolean checkHalfChara (final String text) {
    	if (TextUtils.isEmpty(text)) {
    		return false;
    	}
    	// This is the same expression as PATTERN_HALF, written inline.
    	return text.matches("^[ -~｡-ﾟ]*$");
    }

    /**
     * 半角英数文字のみ true。
     *
     * @param text 検索文字
     * @return true / false
     */
    public static boolean checkHalfAlpNumChara (final String text) {
    	if (TextUtils.isEmpty(text)) {
    		return false;
    	}
    	return text.matches(PATTERN_HALF_ALP_NUM);
    }

    /**
     * 半角数字のみ true。
     *
     * @param text 検索文字
     * @return true / false
     */
    public static boolean checkHalfNumChara (final String text) {
    	if (TextUtils.isEmpty(text)) {
    		return false;
    	}
        // Only ASCII digits match. Full-width digits fail.
        return text.matches(PATTERN_HALF_NUM);
    }


    /**
     * メールアドレスのように正しい文字列ならばtrue.
     * <p>
     * 文字種のみの判断です
     *
     * @param email 検索文字
     * @return true / false
     */
    public static boolean checkEmailChara (final String email) {
    	if (TextUtils.isEmpty(email)) {
    		return false;
    	}
        return email.matches(PATTERN_EMAIL);
    }


	/**
	 * 半角英数記号のみtrue。
	 *
	 * @param text 検索文字
	 * @return true / false
	 */
	public static boolean checkHalfAlpNumCharaMark(String text) {
		if (TextUtils.isEmpty(text)) {
			return false;
		}
		// The ranges together cover every printable ASCII character including space, so any
		// printable ASCII text passes.
		return text.matches(PATTERN_HALF_ALP_NUM_MARK);
	}
}
