/*
 * Holds the SDK levels the app branches on, and picks the highest of them that both the device
 * level and a caller-supplied ceiling reach. getSwitchValue tests from S downward and returns the
 * first level that neither bound is below. The tests start at S, so the result is at most 31 and
 * T_SDK_VERSION is never returned; -1 means one of the two bounds is under M.
 */
package com.lanretix.market.util;

import android.os.Build;

public class APILevelConstants {
	public static final int OTHER_SDK_VERSION = -1;
	public static final int M_SDK_VERSION = 23;

	public static final int NOUGAT_SDK_VERSION = 24;// Android 7.0
	public static final int O_SDK_VERSION = 26;
	public static final int P_SDK_VERSION = 28;
	public static final int Q_SDK_VERSION = 29;	// API Level 29 など
    public static final int R_SDK_VERSION = 30; // Android 11.0 など
	public static final int S_SDK_VERSION = 31; // Android 12.0 など
	public static final int T_SDK_VERSION = 33; // Android 13.0 など

	/**
	 * 端末のAPILevelと引数の値の両方が満たす、定義済みの最大のバージョンを返す。
	 * 該当なしの場合はOTHER_SDK_VERSION。
	 */
	public static int getSwitchValue(final int aCheckLatestTargetSdk) {
		// Example: device 30 and argument 29. S and R fail the argument test, Q passes both, so 29
		// is returned.
		int	lVersion = Build.VERSION.SDK_INT;
        if (S_SDK_VERSION <= lVersion &&
			S_SDK_VERSION <= aCheckLatestTargetSdk) {
            return S_SDK_VERSION;
        }
		if (R_SDK_VERSION <= lVersion &&
			R_SDK_VERSION <= aCheckLatestTargetSdk) {
			return R_SDK_VERSION;
		}
		if (Q_SDK_VERSION <= lVersion &&
			Q_SDK_VERSION <= aCheckLatestTargetSdk) {
			return Q_SDK_VERSION;
		}
		if (P_SDK_VERSION <= lVersion &&
			P_SDK_VERSION <= aCheckLatestTargetSdk) {
			return P_SDK_VERSION;
		}
		if (O_SDK_VERSION <= lVersion &&
				O_SDK_VERSION <= aCheckLatestTargetSdk) {
			return O_SDK_VERSION;
		}
        if (NOUGAT_SDK_VERSION <= lVersion &&
        		NOUGAT_SDK_VERSION <= aCheckLatestTargetSdk) {
            return NOUGAT_SDK_VERSION;
        }
		if (M_SDK_VERSION <= lVersion &&
			M_SDK_VERSION <= aCheckLatestTargetSdk) {
			return M_SDK_VERSION;
		}
		return OTHER_SDK_VERSION;
	}
}
