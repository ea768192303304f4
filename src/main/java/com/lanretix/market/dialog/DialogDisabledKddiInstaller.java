/*
 * Shows an error dialog saying the installer is disabled, with the message and OK behaviour chosen
 * by platform level. On Ice Cream Sandwich and later, OK first opens the installer's settings
 * screen and then reports DIALOG_URGE_FINISH. On older versions OK only reports
 * DIALOG_URGE_FINISH.
 */
package com.lanretix.market.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;

import com.lanretix.market.R;
import com.lanretix.market.util.KPackageManager;

public class DialogDisabledKddiInstaller extends DialogBase {

	@Override
	public void showingDialog(final Activity activity, DialogParameter param,
			AlertDialog.Builder ad) {
		ad.setTitle(R.string.dig_title_err);

		DialogInterface.OnClickListener listener;
		// The settings shortcut and its matching message are used only from API 14 upward. Below
		// that the plain message is shown and no settings screen is launched.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			ad.setMessage(R.string.insmn_error_installer_disabled_by_settings);
			listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE) {
						showKddiInstallerSetting(activity);
					}
					// This is sent whatever the button, so the flow finishes even when the
					// settings screen could not be opened.
					dialogEvent(DialogCallback.DIALOG_URGE.DIALOG_URGE_FINISH, null);
				}
			};
		} else {
			ad.setMessage(R.string.insmn_error_installer_disabled);
			listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialogEvent(DialogCallback.DIALOG_URGE.DIALOG_URGE_FINISH, null);
				}
			};
		}

		ad.setPositiveButton(R.string.dig_btn_ok, listener);
	}

	private void showKddiInstallerSetting(Context context) {
		Intent intent = KPackageManager.createSettingIntent("com.lanretix.android.packageinstaller");
		// startActivity throws ActivityNotFoundException when nothing handles the intent. It is
		// caught and ignored, so onClick still goes on to the finish event.
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
		}
	}
}
