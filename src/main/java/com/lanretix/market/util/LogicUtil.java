/*
 * Reads a specified-ID flag and an item result from one of three sources: an XRoot, raw XML text
 * searched for tag pairs, or a HashMap keyed by the tag names. The flag counts as valid only when
 * it equals "1". createSpecifiedIdSetting copies the two values from old XML text into a new
 * XRoot, which isVerificationIdByXroot can then test.
 */
package com.lanretix.market.util;

import com.lanretix.market.xml.XRoot;

import java.util.HashMap;

/** 特定ID設定取得ロジック。 */
public class LogicUtil {
	
	
	/** 特定ID設定結果タグ。 */
	public static final String ITEM_RESULT = "item_result";
	
	/** 特定IDチェックタグ。 */
	public static final String SPECIFIED_ID_FLG = "specified_id_flg";
	
	/** 特定ID有効値。 */
	public static final String SPECIFIED_ID_VALID = "1";
	
	public static boolean isVerificationIdByXroot(XRoot root) {
		if(root != null) {
			if (root.specified_id_flg != null
					&& root.specified_id_flg.equals(SPECIFIED_ID_VALID)) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	public static boolean isVerificationIdByString (String xml) {
		String specified_id_flg = null;
		try {
			// Content starts after the opening tag, at its index plus the name length plus 2 for
			// "<" and ">". For "<specified_id_flg>1</specified_id_flg>" that is 0 + 16 + 2 = 18,
			// ending at 19, giving "1". A missing closing tag gives an end of -1, and null xml
			// also throws; in both cases the flag stays null and the result is false.
			specified_id_flg = xml.substring(xml.indexOf("<" + SPECIFIED_ID_FLG + ">") + SPECIFIED_ID_FLG.length() + 2, xml.indexOf("</" + SPECIFIED_ID_FLG + ">"));
		} catch (Exception e) {
		}
			
		if(specified_id_flg != null) {
			if (specified_id_flg.equals(SPECIFIED_ID_VALID)) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	
	/***
	 * 旧XMLから特定IDフラグと特定ID設定結果の値を取得して利用者情報を生成する
	 *
	 * @param xml
	 *            旧XML
	 * @return 生成した利用者情報
	 */
	public static XRoot createSpecifiedIdSetting(String xml) {
		XRoot root = new XRoot();

		// 特定IDフラグを取得してデータを設定
		try {
			String value = xml.substring(
					xml.indexOf("<" + SPECIFIED_ID_FLG + ">") + SPECIFIED_ID_FLG.length() + 2,
					xml.indexOf("</" + SPECIFIED_ID_FLG + ">"));
			root.specified_id_flg = value;
		} catch (Exception e) {
		}
		// Each value has its own try block, so a failure on the flag does not stop the item result
		// from being read.
		try {
			String value = xml.substring(
					xml.indexOf("<" + ITEM_RESULT + ">") + ITEM_RESULT.length() + 2,
					xml.indexOf("</" + ITEM_RESULT + ">"));
			// A non-numeric value or a missing tag leaves item_result at whatever new XRoot() gave
			// it.
			root.item_result = Integer.parseInt(value);
		} catch (Exception e) {
		}

		return root;
	}
	
	public static boolean isVerificationIdByHashMap(HashMap<String, Object> data) {
		if (data != null &&
				data.get(SPECIFIED_ID_FLG) != null &&
				SPECIFIED_ID_VALID.equals(data.get(SPECIFIED_ID_FLG).toString())) {
			return true;
		} else {
			return false;
		}
	}
	
	public static Integer getItemResult(HashMap<String, Object> data) {
		if(data != null && data.get(ITEM_RESULT) != null) {
			// The stored value must be an Integer, or the cast throws ClassCastException.
			return (Integer)data.get(ITEM_RESULT);
		} else {
			return null;
		}
	}
}
