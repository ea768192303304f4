/*
 * Builds the advertising-delivery stop and restart dialogs from an integer type stored under TYPE:
 * two confirmation variants and two completion notices. showingDialog picks the title, message,
 * positive label and cancelability from the type. The shared listener uses the same type to turn a
 * button press into a CONTINUE, CANCEL or FINISH event.
 */
package com.lanretix.market.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.lanretix.market.R;

/**
 * このクラスは広告配信の停止・再開ダイアログを生成します。
 *
 */
public class DialogAd extends DialogBase {

	public static final String TYPE = "type";

	public static final int TYPE_CONFIRM_STOP = 0;

	public static final int TYPE_SERVICE_STOPPED = 1;

	public static final int TYPE_CONFIRM_RESTART = 2;

	public static final int TYPE_SERVICE_RESTARTED = 3;

	@Override
	public void showingDialog(Activity activity, DialogParameter param, AlertDialog.Builder ad) {
		// The TYPE entry must be present and must be an Integer, since a missing value cannot be
		// unboxed to int.
		int type = (Integer) param.get(TYPE);

		int message = R.string.ad_confirm_stop;
		int positive = R.string.button_stop_ad;
		int title = R.string.ad_service_restart;
		// Every valid case overwrites these defaults. An unknown type returns early and leaves the
		// builder unconfigured.
		boolean cancelAble = true;

		switch (type) {
		case TYPE_CONFIRM_STOP:
			message = R.string.ad_confirm_stop;
			positive = R.string.button_stop_ad;
			title = R.string.ad_service_stop;
			break;
		case TYPE_SERVICE_STOPPED:
			message = R.string.ad_service_stopped;
			positive = R.string.dig_btn_ok;
			title = R.string.ad_service_stop;
			// Completion notices cannot be cancelled, so the user has to press OK, which sends
			// FINISH.
			cancelAble = false;
			break;
		case TYPE_CONFIRM_RESTART:
			message = R.string.ad_confirm_restart;
			positive = R.string.button_restart_ad;
			title = R.string.ad_service_restart;
			break;
		case TYPE_SERVICE_RESTARTED:
			message = R.string.ad_service_restarted;
			positive = R.string.dig_btn_ok;
			title = R.string.ad_service_restart;
			cancelAble = false;
			break;
		default:
			return;
		}

		ad.setTitle(title);
		ad.setMessage(message);
		ad.setPositiveButton(positive, mOnClickListener);
		ad.setCancelable(cancelAble);
	}

	private DialogInterface.OnClickListener mOnClickListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Reads the type again from the inherited param field, so the same parameter has to be
			// reachable when the button is clicked.
			int type = (Integer) param.get(TYPE);

			switch (type) {
			case TYPE_CONFIRM_STOP:
			case TYPE_CONFIRM_RESTART:
				switch (which) {
				// Only a positive button is set above.
				case DialogInterface.BUTTON_POSITIVE:
					dialogEvent(DialogCallback.DIALOG_URGE.DIALOG_URGE_CONTINUE, param);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					dialogEvent(DialogCallback.DIALOG_URGE.DIALOG_URGE_CANCEL, param);
					break;
				default:
					break;
				}
				break;
			case TYPE_SERVICE_STOPPED:
			case TYPE_SERVICE_RESTARTED:
				// Completion dialogs report FINISH whichever button was pressed.
				dialogEvent(DialogCallback.DIALOG_URGE.DIALOG_URGE_FINISH, param);
				break;
			default:
				break;
			}
		}
	};

}
