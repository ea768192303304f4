/*
 * Shows an OK-only alert that storage is insufficient, with the message chosen by a StorageType
 * taken from the parameter. OK reports a continue urge with no parameter. A nested parameter class
 * stores and reads the storage type under one key.
 */
package com.lanretix.market.dialog;

import android.app.Activity;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

import com.lanretix.market.R;
import com.lanretix.market.dialog.DialogCallback.DIALOG_URGE;
import com.lanretix.market.service.DownloadHelper;

public class DialogInsufficientStorage extends DialogBase {

	public static enum StorageType{
		INTERNAL,
		EXTERNAL
	}
	
	@Override
	public void showingDialog(Activity activity, DialogParameter param,
			Builder builder) {
		
		StorageType storageType;
		// A plain DialogParameter also works if it holds a StorageType under the same key; a
		// missing value would be null, and a switch on null throws.
		if (param instanceof DialogParameterForInsufficientStorage) {
			storageType = ((DialogParameterForInsufficientStorage)param).getStorageType();
		}else{
			storageType = (StorageType) param.get(DialogParameterForInsufficientStorage.KEY_STORAGE_TYPE);
		}
		
		builder.setTitle(R.string.dig_title_insufficient_storage);
		
		switch (storageType) {
		case INTERNAL:
			builder.setMessage(R.string.dig_message_insufficient_internal_storage);
			break;
		case EXTERNAL:
			// When DownloadHelper.canSaveSd() returns false, the external case uses the
			// alternative message resource.
			builder.setMessage((!DownloadHelper.canSaveSd() ? R.string.dig_message_insufficient_external_storage_for_homenavigator : R.string.dig_message_insufficient_external_storage));
			break;
		}

		builder.setPositiveButton(R.string.dig_btn_ok, mOnClickListener);
	}

	private OnClickListener mOnClickListener = new OnClickListener() {

		public void onClick(DialogInterface dialog, int which) {
			// Only the positive button reports continue.
			if (which == DialogInterface.BUTTON1) {
				dialogEvent(DIALOG_URGE.DIALOG_URGE_CONTINUE, null);
			}
		}
	};

	public static class DialogParameterForInsufficientStorage extends DialogParameter {
		/**
		 * Package-private, so code in this package can read the key from a plain DialogParameter.
		 */
		static final String KEY_STORAGE_TYPE = "storageType";
		
		public DialogParameterForInsufficientStorage(StorageType storageType){
			setStorageType(storageType);
		}
		
		public void setStorageType(StorageType storageType){
			put(KEY_STORAGE_TYPE, storageType);
		}
		
		public StorageType getStorageType(){
			return (StorageType) get(KEY_STORAGE_TYPE);
		}
	}
}
