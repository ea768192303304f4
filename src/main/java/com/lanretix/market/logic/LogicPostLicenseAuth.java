/*
 * Queries the market license for a package and turns the response into a new result map.
 * doInBackgroundLogic first adjusts the request parameters: it drops cache_time when cache_flg is
 * "9", forces silent mode and reads the ALML flag. It then posts them through
 * TelegramPostLicenseAuth. From the response it copies the license seed and create time, limits
 * three status codes to a fixed range and copies the optional APASS and passday fields. The au and
 * UQ flags are added only when the ALML flag is true.
 */
package com.lanretix.market.logic;

import android.text.TextUtils;

import com.lanretix.market.exception.AppException;
import com.lanretix.market.logic.telegram.TelegramPostLicenseAuth;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.KStringUtil;
import com.lanretix.market.xml.XRoot;

/**
 * マーケットライセンス照会処理
 */
public class LogicPostLicenseAuth extends LogicBase {
	/** ログ出力用Tag */
	private static final String TAG = "LogicPostLicenseAuth";
	/** キャッシュなしの場合のキャッシュフラグ */
	private static final String CACHE_FLG_UNUSED = "9";

	/** プラットフォームパッケージ。 */
	public static final String KEY_PACKAGE_NAME = "KEY_PACKAGE_NAME";

	/** シード値。 */
	public static final String KEY_SEED = "KEY_SEED";

	/** 作成日時。 */
	public static final String KEY_CREATE_TIME = "KEY_CREATE_TIME";

	/** アカウント状態。 */
	public static final String KEY_ACCOUNT_STATUS = "KEY_ACCOUNT_STATUS";

	/** ApassとApass予約の状態。 */
	public static final String KEY_BU_STATUS = "KEY_BU_STATUS";

	/** ライフログ状態。 */
	public static final String KEY_LOG_STATUS = "KEY_LOG_STATUS";

	/** 本人認証の結果。 */
	public static final String KEY_SPECIFIED_ID_RESULT = "KEY_SPECIFIED_ID_RESULT";
	
	/** APASS状態。 */
	public static final String KEY_APASS_STATUS_ORG = "KEY_APASS_STATUS_ORG";

	/** リース種別。 */
	public static final String KEY_RS_TYPE = "KEY_RS_TYPE";

	/** プレミアム無料開始日時。 */
	public static final String KEY_PASSDAY_START = "KEY_PASSDAY_START";

	/** プレミアム無料終了日時。 */
	public static final String KEY_PASSDAY_END = "KEY_PASSDAY_END";
	
	/** 本人認証区分。 */
	public static final String KEY_SPECIFIED_ID_FLG = "KEY_SPECIFIED_ID_FLG";
	
	/** プレミアム利用可能フラグ。 */
	public static final String KEY_PASSDAY_FLG = "KEY_PASSDAY_FLG";

	/** au判定結果。 */
	public static final String KEY_AU_FLG = "KEY_AU_FLG";
	
	/** UQ判定結果。 */
	public static final String KEY_UQ_FLG = "KEY_UQ_FLG";
	
	/** ALML起動フラグ */
	private boolean mIsOpenAlml;
	
	@Override
	protected void onPreExecuteLogic() {
	}

	@Override
	protected LogicParameter doInBackgroundLogic(LogicParameter param)
			throws AppException {
		KLog.funcIn(TAG, "doInBackground");
		// リターンパラメータインスタンス
		LogicParameter result = new LogicParameter();
		// キャッシュフラグが”9”（＝キャッシュなし）の場合は
		// キャッシュ日時をリクエストパラメータから除く
		String cacheFlg = (String) param.get("cache_flg");
		// e.g. a cache_flg of "9" removes cache_time, while "0" or an absent flag keeps it.
		if (!TextUtils.isEmpty(cacheFlg) && cacheFlg.equals(CACHE_FLG_UNUSED)) {
			param.remove("cache_time");
		}
		
		// 引数パラメータがnullでないかつ、ALML実行判断フラグが含まれている場合は
		if (param != null && param.containsKey("KEY_IS_OPEN_ALML")) {
			// The value stored under this key is cast to Boolean and unboxed into the field;
			// without the key the field keeps its current value.
			mIsOpenAlml = (Boolean)param.get("KEY_IS_OPEN_ALML");
		}
		
		// 都度リクエストパラメータにサイレントモードフラグを設定する
		param.isSilentMode = true;
		// API通信
		TelegramPostLicenseAuth loginAction = new TelegramPostLicenseAuth(context, param);

		XRoot xRoot = telegramService.getXMLOverConnection(context, loginAction);
		// The package name comes from the request parameters, not from the response.
		result.put(KEY_PACKAGE_NAME, param.get("package_name"));
		result.put(KEY_SEED, xRoot.license.seed);
		result.put(KEY_CREATE_TIME, xRoot.license.create_time);

		// アカウント状況
		int accountStats = KStringUtil.parseInt(xRoot.specified_id_result.account_status, -1);
		// A value outside 0 to 2 is stored as -1, the same value used as the parse fallback; e.g.
		// "2" stays 2, and "5" becomes -1.
		result.put(KEY_ACCOUNT_STATUS, (accountStats < 0 || accountStats > 2) ? -1 : accountStats);
		// Apassとapass予約状態
		int buStatus = KStringUtil.parseInt(xRoot.specified_id_result.apass_status, -1);
		result.put(KEY_BU_STATUS, (buStatus < 0 || buStatus > 2) ? -1 : buStatus);
		// ライフログ状態
		int logStatus = KStringUtil.parseInt(xRoot.specified_id_result.lifelog_status, -1);
		result.put(KEY_LOG_STATUS, (logStatus < 0 || logStatus > 2) ? -1 : logStatus);

		// The license result is added only when specified_id_flg is exactly "1", and its parse
		// fallback is 0 rather than -1.
		if ("1".equals(xRoot.specified_id_flg)) {
			// 本人認証結果
			result.put(KEY_SPECIFIED_ID_RESULT, KStringUtil.parseInt(xRoot.specified_id_result.license_result, 0));
		}
		
		// APASS状態
		if (xRoot.specified_id_result != null) {
			// apass_status_org is copied as the raw response value, unlike the range-checked
			// apass_status above.
			result.put(KEY_APASS_STATUS_ORG, xRoot.specified_id_result.apass_status_org);
		}

		// The passday values, and specified_id_flg with them, appear in the result only when
		// passday_info is present; otherwise these keys are absent.
		if (xRoot.passday_info != null) {
			result.put(KEY_RS_TYPE, xRoot.passday_info.rs_type);
			result.put(KEY_PASSDAY_START, xRoot.passday_info.passday_start);
			result.put(KEY_PASSDAY_END, xRoot.passday_info.passday_end);
			result.put(KEY_SPECIFIED_ID_FLG, xRoot.specified_id_flg);
			
			// プレミアム無料期間フラグ を格納
			result.put(KEY_PASSDAY_FLG, xRoot.passday_info.passday_aplflg);
		}
		
		// ALMLの場合、au/UQ判定結果を格納
		if (mIsOpenAlml) {
			if (xRoot.link_type != null) {
				// Only 0 and 1 pass through, and anything else is stored as 9; e.g. "1" gives 1,
				// and "3" gives 9.
				int auFlg = KStringUtil.parseInt(xRoot.link_type.au_flg, 9);
				if ((1 == auFlg) || (0 == auFlg)) {
					result.put(KEY_AU_FLG, auFlg);
				} else {
					result.put(KEY_AU_FLG, 9);
				}
				
				int uqFlg = KStringUtil.parseInt(xRoot.link_type.uq_flg, 9);
				if ((1 == uqFlg) || (0 == uqFlg)) {
					result.put(KEY_UQ_FLG, uqFlg);
				} else {
					result.put(KEY_UQ_FLG, 9);
				}
			} else {
				// Without link_type both flags are 9.
				result.put(KEY_AU_FLG, 9);
				result.put(KEY_UQ_FLG, 9);
			}
		}
		KLog.funcOut(TAG, "doInBackground");
		
		// The modified request parameters are not returned, only this new map.
		return result;
	}

	@Override
	protected void onPostExecuteLogic(LogicParameter result) throws AppException {
		KLog.funcIn(TAG, "onPostExecute");

		callTaskEnd(result);
		KLog.funcOut(TAG, "onPostExecute");
	}

	@Override
	protected void onCancelledLogic() {
	}
}
