/*
 * Refreshes the stored device identifier. It builds the source chosen by DeviceUniqueInfoFactory
 * and reads a fresh value; when that value is non-empty it writes it to DataManager in memory and
 * then to storage through SaveData. The Boolean result says whether that refresh happened.
 */
package com.lanretix.market.device.uniqueinfo;

import android.content.Context;
import android.text.TextUtils;

import com.lanretix.market.data.DataManager;
import com.lanretix.market.data.SaveData;
import com.lanretix.market.exception.RuntimePermissionException;
import com.lanretix.market.util.KLog;

/**
 * 端末固有情の取得情報取得クラス
 *
 */
public class DeviceUniqueInfoUtil {

	/**
	 * 端末固有情報の取得実行
	 * @param context
	 * @return SDK端末から情報を取得：true , 情報を取得できなかった場合 または 処理に失敗した場合:false
	 */
	public static Boolean getDeviceUniqueInfo(Context context) throws RuntimePermissionException {
		KLog.beginProcess(DeviceUniqueInfoUtil.class.getSimpleName(),
				"#getDeviceUniqueInfo(Context) 【パラメータ[context：" + context + "]");
		Boolean isSuccess = false; // 端末固有情報の取得結果

		// 引数が不正な場合、処理を終了する
		if (null == context) {
			// A null context returns false before any identifier source is created.
			return isSuccess;
		}

		// 端末固有情報インスタンスの取得
		DeviceUniqueInfoFactory factory = new DeviceUniqueInfoFactory();
		DeviceUniqueInfo uniqueInfo = factory.getDeviceUniqueInfo(context);

		// 端末固有情報(端末IDの暗号化データ)を取得
		String uniqueInfoId = DataManager.getInstance().getDeviceUniqueInfo();
		// The cached value is only logged. The fresh read below overwrites the variable, so the
		// cache never short-circuits the lookup.
		KLog.d(DeviceUniqueInfoUtil.class.getSimpleName(), "端末固有情報(メモリから取得)：" + uniqueInfoId);

		// 端末固有情報を再取得
		uniqueInfoId = uniqueInfo.getUniqueId();

		// 端末固有情報の取得は成功したか
		if (!TextUtils.isEmpty(uniqueInfoId)) {
			// A null or empty identifier skips both writes and leaves the result false, so
			// previously stored values are not replaced.
			KLog.d(DeviceUniqueInfoUtil.class.getSimpleName(), "端末固有情報(再取得)：" + uniqueInfoId);
			// 端末固有情報をメモリに保持
			DataManager.getInstance().setDeviceUniqueInfo(uniqueInfoId);

			// ファイルへ保持
			KLog.beginProcess(DeviceUniqueInfoUtil.class.getSimpleName(),
					"ファイルへ保持 パラメータ[context：" + context + " ][端末固有情報ID：" + uniqueInfoId + "]");
			SaveData.setDeviceUniqueInfo(context, uniqueInfoId);
			KLog.endProcess(DeviceUniqueInfoUtil.class.getSimpleName(), "ファイルへ保持終了");

			isSuccess = true;

		}

		return isSuccess;
	}

}
