/*
 * Shows a password error alert whose message depends on an integer error code passed in the
 * parameter. OK opens the password page URL held by DataManager in a viewer activity and then
 * reports finish. Cancel reports cancel. showingDialog must run first, because it stores the
 * activity and parameter that onClick later uses.
 */
package com.lanretix.market.dialog;

import android.app.Activity;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.net.Uri;

import com.lanretix.market.R;
import com.lanretix.market.data.DataManager;
import com.lanretix.market.dialog.DialogCallback.DIALOG_URGE;
import com.lanretix.market.xml.XResult;

/**
 * パスワードエラー用のダイアログ<br>
 *
 * 依存関係：なし<br>
 * データ：<br>
 * input>
 *   なし<br>
 * output>
 *   なし<br>
 */
public class DialogErrorForPassword extends DialogBase
implements OnClickListener {

	/**
	 * 呼び出し引数用のクラス<br>
	 */
	public static	class DialogParameterForPasswordFormat extends DialogParameter {
		/**
		 * Key under which the caller must store an Integer error code; showingDialog unboxes it,
		 * so the entry has to be present and non-null.
		 */
		public static	final String	ERROR_CODE	= "error_code";
	}


	protected Activity localActivity = null;


	/* (非 Javadoc)
	 * @see com.lanretix.market.dialog.DialogBase#showingDialog(android.app.Activity, com.lanretix.market.dialog.DialogParameter, android.app.AlertDialog.Builder)
	 */
	@Override
	public void showingDialog(Activity activity,
			DialogParameter param,
			Builder ad) {
        this.param = param;
        // Held for onClick, which needs an activity to start the viewer after showingDialog has
        // returned.
        localActivity = activity;

		int error_code = (Integer)param.get(DialogParameterForPasswordFormat.ERROR_CODE);
		// Only the format-error and forced-change codes choose a message; any other code leaves
		// the alert with a title and buttons but no message.
		if (error_code == XResult.RESULT_CODE_PASSWORD_FORMAT_ERROR){
			ad.setMessage(localActivity.getString(R.string.dig_message_err_password_format));
		}else if(error_code == XResult.RESULT_CODE_PASSWORD_FORCE_CHANGE_ERROR){
			ad.setMessage(localActivity.getString(R.string.dig_message_err_password_force_change));
		}

		ad.setTitle(localActivity.getString(R.string.dig_title_password_error));

		ad.setNegativeButton(activity.getString(R.string.dig_btn_cancel), this);
		ad.setPositiveButton(activity.getString(R.string.dig_btn_ok), this);
	}


	/* (非 Javadoc)
	 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
	 */
	public void onClick(DialogInterface dialogInf, int which) {
        dialogInf.dismiss();
        // BUTTON1 is OK; Cancel and any other value take the else branch.
        if(DialogInterface.BUTTON1 == which){
            DataManager	dm = DataManager.getInstance();
            Uri	uri = Uri.parse(dm.getPasswordUrl());

			// A failure to start the viewer, such as no app handling the URI, is swallowed so that
			// the finish urge below is still sent.
			try{
				Intent	intnet = new Intent(Intent.ACTION_VIEW, uri);

		        // NEW_TASK starts the viewer in its own task, and NO_HISTORY keeps it off the back
		        // stack once the user leaves it.
		        intnet.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
		        				| Intent.FLAG_ACTIVITY_NO_HISTORY);

				localActivity.startActivity(intnet);
			}catch(Exception e){
				/* No execution */;
			}

	        // Finish is reported whether or not the page opened.
	        dialogEvent(DIALOG_URGE.DIALOG_URGE_FINISH, param);
        }else{
            dialogEvent(DIALOG_URGE.DIALOG_URGE_CANCEL, param);
        }
	}


}
