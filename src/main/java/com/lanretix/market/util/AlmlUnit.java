/*
 * Decides whether the specified-ID condition holds, either from a parsed server response's
 * specified_id_flg or from two entries in a LogicParameter. Both overloads return false on null
 * input.
 */
package com.lanretix.market.util;

import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.xml.XRoot;

public class AlmlUnit {
	public static String FLG = "1";
	public static String SPECIFIED_ID_FLG = "specified_id_flg";
	public static String SPECIFIED_ID_ERROR = "specified_id_error";

	/**
	 * aParam is not read here; the result depends only on the response flag equalling "1".
	 */
	public static boolean isVerificationId(final XRoot aXRoot, final LogicParameter aParam) {
		boolean lResult = false;
		// Server Request
		if (aXRoot != null) {
				if (aXRoot.specified_id_flg != null) {
					if (aXRoot.specified_id_flg.equals(FLG)) {
						lResult = true;
					}
				}
		}
		return lResult;
	}

	public static boolean isVerificationId(final LogicParameter aParam) {
		boolean lResult = false;
		if (aParam == null) {
			return lResult;
		}

		if (FLG.equals(aParam.get(SPECIFIED_ID_FLG))) {
			// True only when the flag is "1" and the error entry is present with a string form
			// other than "0".
			if (aParam.get(SPECIFIED_ID_ERROR) != null && !"0".equals(aParam.get(SPECIFIED_ID_ERROR).toString())) {
				lResult = true;
			}
		}
		return lResult;
	}
}
