/*
 * Tells the user a download cannot go ahead because storage is unavailable. The wording depends on
 * whether SD saving is possible, and a finish event is reported when Yes is pressed.
 */
package com.lanretix.market.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.lanretix.market.R;
import com.lanretix.market.service.DownloadHelper;

/**
 * DialogUnavailableStorageForDl.java<br>
 * SDカードがないことにより、アプリケーションのダウンロードが行えない
 */
public class DialogUnavailableStorageForDl extends DialogBase {
	
	/* (非 Javadoc)
	 * @see com.lanretix.market.dialog.DialogBase#showingDialog(android.app.Activity, com.lanretix.market.dialog.DialogParameter, android.app.AlertDialog.Builder)
	 */
    @Override
	public void showingDialog(Activity activity, DialogParameter param, AlertDialog.Builder builder) {
    	
		int title;
		int msg;
		// When DownloadHelper.canSaveSd() is true the SD-card strings are used, otherwise the
		// alternate set. The title and message always come from the same set.
		if (DownloadHelper.canSaveSd()) {
			title = R.string.dig_title_unmount_sd_card;
			msg = R.string.dig_message_unmount_sd_card;
		} else {
			title = R.string.dig_title_unmount_sd_card_for_homenavigator;
			msg = R.string.dig_message_unmount_sd_card_for_homenavigator;
		}
	    builder.setTitle(title);
	    builder.setMessage(msg);
	    builder.setPositiveButton(R.string.dig_btn_yes, mOnClickListener);
    }

    /**
     * Created with the object, so it already exists when showingDialog hands it to the builder.
     * Only the positive button uses it, and only that button sends the finish event.
     */
    private DialogInterface.OnClickListener mOnClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if(which == AlertDialog.BUTTON_POSITIVE) {
				dialogEvent(DialogCallback.DIALOG_URGE.DIALOG_URGE_FINISH, null);
			}
		}
	};
}
