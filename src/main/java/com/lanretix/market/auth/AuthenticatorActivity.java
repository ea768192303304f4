/*
 * Shared base for the account authenticator screens. It opens error screens for maintenance, ID
 * limit and lock failures, and shows the two-step certification views as this activity's content.
 * It also reads a version-up result to decide whether authentication may continue. While
 * DataManager reports two-step certification as visible, configuration changes are forwarded to
 * TwoStepCertificationManager and the back key is consumed.
 */
package com.lanretix.market.auth;

import android.accounts.AccountAuthenticatorActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.View;

import com.lanretix.market.activity.ActivityAuthorizeError;
import com.lanretix.market.activity.ActivityBeforeSelfVersionUp;
import com.lanretix.market.activity.ActivitySelfVersionUp;
import com.lanretix.market.data.DataManager;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.logic.LogicType;
import com.lanretix.market.ui.TwoStepCertificationManager;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.KPreferenceUtil;
import com.lanretix.market.util.KStaticInfo;

/**
 * 引数解析や認証処理以外のUI制御権を持つクラス
 */
public class AuthenticatorActivity extends AccountAuthenticatorActivity {
	/**
	 * Returned by checkUpdateState when no version-up applies; callers continue only on this
	 * value, so it must stay distinct from the other returned codes 12 and 19.
	 */
	protected static final int RESULT_VERSIONUP_NOT_NEEDED = 99;

	protected void showMaintenanceDialog() {
		Context context = getApplicationContext();
		// The three show methods build the same intent, with an empty string and the Ast flag, and
		// differ only in the REQUEST_TYPE passed.
		Intent intent = ActivityAuthorizeError.createIntent(context, "", KStaticInfo.usesAst(),
				ActivityAuthorizeError.REQUEST_TYPE.REQUEST_MAINTENANCE);
		startActivity(intent);
	}

	//IDの所有数制限オーバーエラーダイアログの表示処理
	protected void showRegistrationLimitOverDialog() {
		Context context = getApplicationContext();
		Intent intent = ActivityAuthorizeError.createIntent(context, "", KStaticInfo.usesAst(),
				ActivityAuthorizeError.REQUEST_TYPE.REQUEST_ID_LIMIT_OVER);
		startActivity(intent);
	}

	//連続不正ログインエラーダイアログの表示処理
	protected void showDeisyLockErrorDialog() {
		Context context = getApplicationContext();
		Intent intent = ActivityAuthorizeError.createIntent(context, "", KStaticInfo.usesAst(),
				ActivityAuthorizeError.REQUEST_TYPE.REQUEST_DEISY_LOCK_ERROR);
		startActivity(intent);
	}

	/**
	 * Given to each TwoStepCertificationManager: added views replace this activity's whole content
	 * view, while removed views are only hidden with GONE.
	 */
	protected TwoStepCertificationManager.TwoStepCertificationLayoutListener mTwoStepLayoutListener = new TwoStepCertificationManager.TwoStepCertificationLayoutListener() {
		@Override
		public void removeView(View view) {
			view.setVisibility(View.GONE);
		}

		@Override
		public void addView(View view) {
			setContentView(view);
		}
	};

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// 二段階認証表示中の場合は、二段階認証側にも構成変更を通知する
		if (DataManager.getInstance().isTwoStepCertificationVisible()) {
			TwoStepCertificationManager.onConfigurationChanged(newConfig);
		}
	}

	/**
	 * 二段階認証表示中は親画面の戻るキー処理をスキップする。
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back key so the activity is not closed under the two-step
		// view; other keys, and back when that view is hidden, get the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK &&
				DataManager.getInstance().isTwoStepCertificationVisible()) {
			// 二段階認証表示中に戻るキーが押下されたときは親画面の戻る処理を行わない
			//ログ表示
			KLog.d("二段階認証", "二段階認証表示中のため、親画面の戻るキー押下処理をスキップします。");
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * A null or false KEY_VERSIONUP_LICENSE yields RESULT_VERSIONUP_NOT_NEEDED with nothing
	 * started; otherwise it returns 12 after launching the pre-update screen, or 19 when
	 * ActivitySelfVersionUp reports an update in progress.
	 */
	protected int checkUpdateState(final LogicType event, final LogicParameter param, final AuthenticatorActivity context) throws AppException {
		Boolean isLicensed = (Boolean) param.get("KEY_VERSIONUP_LICENSE");

		// The null check comes first so unboxing in !isLicensed cannot throw when the key is
		// absent.
		if (isLicensed == null || !isLicensed) {
			// アップデート対象ではないため、
			// 呼出元でMarketのアップデートとみなされない結果を返却すること。
			return RESULT_VERSIONUP_NOT_NEEDED;
		}

		String url = (String) param.get("KEY_VERSIONUP_URL");
		String version = (String) param.get("KEY_VERSIONUP_VERSION");
		String dt = (String) param.get("KEY_VERSIONUP_DT");

		KPreferenceUtil.getInt(context, "selfVersionUpStatus", 4);
		if (!ActivitySelfVersionUp.updating(context)) {
			//アップデート中ではない場合
			//事前のアップデート確認画面を起動する
			Intent intent = ActivityBeforeSelfVersionUp.createIntent(context, url, version, dt);

			startActivity(intent);
			return 12;
		} else {
			//アップデート中の場合
			return 19;
		}
	}

}
