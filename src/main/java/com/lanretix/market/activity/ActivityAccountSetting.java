/*
 * Lets the user enter a new ID and password for the account type queried below, then verifies them
 * through two-step certification. onCreateSafety needs at least one such account, resets KSL and
 * branches on the device auth type. The normal path is a silent update check, then an editable
 * setting dialog, then a read-only confirm dialog, then certification. Success from certification
 * or market auth goes to success(), which shows a completion dialog and then finishes. Failure
 * goes to error(), which picks a dialog by result code. The dialog callbacks chain these steps,
 * and cancelling usually finishes the activity.
 */
package com.lanretix.market.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.lanretix.market.device.ProtectedDataManager;
import com.lanretix.market.dialog.DialogAtatchApp;
import com.lanretix.market.dialog.DialogCallback;
import com.lanretix.market.dialog.DialogChangeAuOneId.DialogParameterForChangeAuOneId;
import com.lanretix.market.dialog.DialogErrorForPassword.DialogParameterForPasswordFormat;
import com.lanretix.market.dialog.DialogParameter;
import com.lanretix.market.dialog.DialogType;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.TelegramException;
import com.lanretix.market.logic.LogicCallback;
import com.lanretix.market.logic.LogicManager;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.logic.LogicType;
import com.lanretix.market.ui.TwoStepCertificationManager;
import com.lanretix.market.ui.TwoStepCertificationManager.TwoStepCertificationLayoutListener;
import com.lanretix.market.ui.TwoStepCertificationManager.TwoStepCertificationResultListener;
import com.lanretix.market.util.KSLUtil;
import com.lanretix.market.xml.XResult;

/**
 * Account settings activity.
 */
public class ActivityAccountSetting extends ActivityALMLBase {

	/**
	 * When the update check ends, the setting dialog opens with an empty ID; cancelling the check
	 * closes the screen.
	 */
	private LogicCallback mCheckVersionCallback = new LogicCallback() {
		public void taskEndCallback(LogicType logicType, LogicParameter param) throws AppException {
			showAuOneIdSettingDialog("");
		}

		@Override
		public void taskCancelCallback(LogicType logicType, LogicParameter param) {
			finish();
		}
	};

	/**
	 * Continue hands the entered values to the confirm dialog; urges other than continue or cancel
	 * are ignored.
	 */
	private DialogCallback mSettingDialogCallback = new DialogCallback() {
		public void dialogEvent(DIALOG_URGE urge, DialogParameter result) {
			switch (urge) {
				case DIALOG_URGE_CONTINUE:
					showAuOneIdConfirmDialog((DialogParameterForChangeAuOneId) result);
					break;
				case DIALOG_URGE_CANCEL:
					finish();
					break;
			}
		}
	};

	/**
	 * Reads the ID and password either from the typed parameter or from the generic "auoneid" and
	 * "password" keys. If either is empty it calls errorProcess and returns before the urge is
	 * checked, so even a cancel with missing values ends in errorProcess.
	 */
	private DialogCallback mConfirmDialogCallback = new DialogCallback() {
		public void dialogEvent(DIALOG_URGE urge, DialogParameter result) {
			String id = "";
			String password = "";
			if (result instanceof DialogParameterForChangeAuOneId) {
				DialogParameterForChangeAuOneId confirmResult = (DialogParameterForChangeAuOneId) result;
				id = confirmResult.getAuOneId();
				password = confirmResult.getAuOnePassword();
			} else if (result != null) {
				id = (String)result.get("auoneid");
				password = (String)result.get("password");
			}

			if (TextUtils.isEmpty(id) || TextUtils.isEmpty(password)) {
				errorProcess(new IllegalStateException("No parameters required."));
				return;
			}
			
			switch (urge) {
				case DIALOG_URGE_CONTINUE:
					// Marks this as an ID change before certification starts, with a fresh
					// LogicManager and the activity's marketAuthManager.
					isChangeAuOneId = true;
					LogicManager logicManager = new LogicManager();
					logicManager.initialize(getApplicationContext());
					TwoStepCertificationManager twoStepCertificationManager = new TwoStepCertificationManager(ActivityAccountSetting.this, logicManager, marketAuthManager);
					twoStepCertificationManager.setListener(mTwoStepListener);
					twoStepCertificationManager.setLayoutListener(mTwoStepLayoutListener);
					twoStepCertificationManager.setIsSilent(true);
					twoStepCertificationManager.start(id, password, true);
					break;
				case DIALOG_URGE_CANCEL:
					// Cancel on the confirm screen reopens the setting dialog with the ID kept;
					// showAuOneIdSettingDialog clears the password.
					showAuOneIdSettingDialog(id);
					break;

			}
		}
	};

	private DialogCallback mErrorPasswordDialogCallback = new DialogCallback() {
		@Override
		public void dialogEvent(DIALOG_URGE urge, DialogParameter result) {
			finish();
		}
	};

	/**
	 * Forwards certification results to the same success() and error() used by the market auth
	 * overrides below.
	 */
	private TwoStepCertificationResultListener mTwoStepListener = new TwoStepCertificationResultListener() {
		@Override
		public void onSuccess() {
			success();
		}

		@Override
		public void onError(LogicType logic, int resultCode, LogicParameter result) {
			error(logic, result, resultCode);
		}

		@Override
		public void onCancel() {
			finish();
		}
	};

	/**
	 * Certification views replace the whole content through setContentView(View); that overload is
	 * not overridden in the base class, so the header-hiding step does not run for it.
	 */
	private TwoStepCertificationLayoutListener mTwoStepLayoutListener = new TwoStepCertificationLayoutListener() {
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
	protected void onCreateSafety(Bundle savedInstanceState) throws AppException {
		// With no account of this type there is nothing to change, so the screen closes at once.
		Account[] accounts = AccountManager.get(this).getAccountsByType(
			"com.lanretix.market.auoneid");
		if (accounts == null || accounts.length == 0) {
			finish();
			return;
		}

		// Clear KSL
		KSLUtil.resetKSL(this);

		ProtectedDataManager protectedDataManager = ProtectedDataManager.getInstance();
		int result = protectedDataManager.getDeviceAuthType(this);
		// Only case 0 continues into the change flow. Case 1 shows the attach-app screen and
		// closes, and any other value just closes.
		switch (result) {
		case 0:
			checkVersion();
			break;

		case 1:
			protectedDataManager.showDataAtatchApplication(this);
			finish();
			break;

		default:
			finish();
			break;
		}
	}

	@Override
	protected void onStopSafety() {
	}

	@Override
	protected void onDestroySafety() {
	}

	@Override
	protected void onRestartSafety() throws AppException {
	}

	private void checkVersion() {
		LogicManager logicManager = new LogicManager();
		logicManager.initialize(this);
		LogicParameter param = new LogicParameter();
		// The update check runs in silent mode; its end or cancel is handled by
		// mCheckVersionCallback.
		param.isSilentMode = true;

		logicManager.interruptStart(LogicType.UPDATE_ON_SERVICE, mCheckVersionCallback, param);
	}

	private void showAuOneIdSettingDialog(final String id) {
		// Dialog display is posted to the handler instead of running inline in the calling
		// callback.
		handler.post(new Runnable() {
			public void run() {
				DialogParameterForChangeAuOneId result = new DialogParameterForChangeAuOneId();
				result.setAuOneId(id);
				// The password always starts blank, even when the ID is refilled after a cancel or
				// auth error.
				result.setAuOnePassword("");
				result.setEditable(true);
				dialogManager.showDialog(DialogType.AU_ONE_ID_SETTING,
					mSettingDialogCallback, result);
			}
		});
	}

	private void showAuOneIdConfirmDialog(final DialogParameterForChangeAuOneId param) {
		handler.post(new Runnable() {
			public void run() {
				// The same parameter object from the setting dialog is reused with editing turned
				// off, so the confirm step shows the entered values read-only.
				param.setEditable(false);
				dialogManager.showDialog(DialogType.AU_ONE_ID_SETTING,
					mConfirmDialogCallback, param);
			}
		});
	}

	/**
	 * Display password errors.
	 */
	private void showPasswordErrorDialog(final int resultCode) {
		DialogParameterForPasswordFormat param = new DialogParameterForPasswordFormat();
		// The result code goes to the password error dialog under "error_code"; closing that
		// dialog finishes the activity.
		param.put("error_code", resultCode);
		dialogManager.showDialog(DialogType.ERROR_PASSWORD, mErrorPasswordDialogCallback, param);
	}

	@Override
	protected void onGetMarketAuthSuccess() {
		success();
	}

	@Override
	protected void onGetMarketAuthError(LogicType logic, LogicParameter param, int resultCode) {
		error(logic, param, resultCode);
	}

	private void success() {
		showCompleteDialog(new DialogCallback() {
			@Override
			public void dialogEvent(DIALOG_URGE urge, DialogParameter result) {
				finish();
			}
		});
	}

	private void error(LogicType logic, LogicParameter param, int resultCode) {
		// Maps the server result code to a dialog. Code 567 shows the ID-limit dialog, the two
		// password codes share the password error dialog, and the lock and captcha codes have
		// their own dialogs. Each of these finishes the activity when dismissed. The cocoa auth
		// code can lead back to the setting dialog instead.
		switch (resultCode) {
		case 567:
			dialogManager.showDialog(DialogType.ID_LIMIT_OVER, new DialogCallback() {
				@Override
				public void dialogEvent(DIALOG_URGE urge, DialogParameter result) {
					finish();
				}
			}, null);

			break;
		case XResult.RESULT_CODE_PASSWORD_FORMAT_ERROR:
		case XResult.RESULT_CODE_PASSWORD_FORCE_CHANGE_ERROR:
			showPasswordErrorDialog(resultCode);

			break;
		case XResult.RESULT_CODE_DEISY_LOCK_ERROR:
			showDeisyLockError(new DialogCallback() {
				@Override
				public void dialogEvent(DIALOG_URGE urge, DialogParameter result) {
					finish();
				}
			});
			break;

		case XResult.RESULT_CODE_COCOA_AUTH_ERROR: {
			// With no parameter there is no ID to refill, so this returns without showing a dialog
			// or finishing.
			if (param == null) {
				return;
			}

			final String id = (String)param.get("auoneid");
			DialogAtatchApp.DialogParameterForAttatchApp result = new DialogAtatchApp.DialogParameterForAttatchApp(true);
			dialogManager.showDialog(DialogType.OPEN_ATTATCH_APP, new DialogCallback() {
				@Override
				public void dialogEvent(DIALOG_URGE urge, DialogParameter result) {
					switch ( urge ) {
					// Only the mash-up urge returns to the setting dialog with the failed ID; any
					// other urge closes the screen.
					case DIALOG_URGE_MASH_UP:
						showAuOneIdSettingDialog(id);
						break;
					default:
						finish();
						break;
					}
				}
			}, result);
		}
		break;
		case XResult.RESULT_CODE_CAPTCHA_AUTH_ERROR:
			showAuthErrorDialog(new DialogCallback() {
				@Override
				public void dialogEvent(DIALOG_URGE urge, DialogParameter result) {
					finish();
				}
			});
			break;
		default:
			// Unmapped codes are wrapped in a TelegramException carrying serverResultCode, so the
			// generic error dialog can show them.
			TelegramException exception = new TelegramException();
			exception.serverResultCode = resultCode;
			DialogParameter dialogParam = new DialogParameter();
			dialogParam.put("KEY_EXCEPTION", exception);
			dialogManager.showDialog(DialogType.ERROR, new DialogCallback() {
				@Override
				public void dialogEvent(DIALOG_URGE urge, DialogParameter result) {
					finish();
				}
			}, dialogParam);
			break;
		}
	}
}
