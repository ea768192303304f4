/*
 * Shows a single-choice list for the app install location, pre-selected from the value
 * InstallLocationSetting has stored. A choice is saved and reported as a finish urge whose
 * parameter holds the location constant. When external is chosen but storage is not mounted,
 * nothing is saved. A warning dialog is posted instead, and once it closes the selector is
 * reopened with the caller's original callback.
 */
package com.lanretix.market.dialog;

import android.app.Activity;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.lanretix.market.R;
import com.lanretix.market.data.InstallLocationSetting;
import com.lanretix.market.dialog.DialogCallback.DIALOG_URGE;

public class DialogInstallSetting extends DialogBase {
	
	/**
	 * Key of the chosen location constant in the parameter sent with the finish urge.
	 */
	public static final String KEY_INSTALL_LOCATION = "install_location";
	/**
	 * Carries the caller's callback through the warning dialog so the selector can be reopened
	 * with it.
	 */
	private static final String ORIGINAL_CALLBACK = "org_callback";
	/**
	 * List positions used as the which values of the single-choice items; they must match the item
	 * order of the list resource.
	 */
	private static final int INDEX_INTERNAL = 0;
	private static final int INDEX_EXTERNAL = 1;
	private static final int INDEX_AUTO = 2;
	
	/**
	 * Set when the dialog is shown and cleared after a choice is saved; only the click handler
	 * reads it.
	 */
	private Context mContext = null;

	@Override
	public void showingDialog(Activity activity,
			DialogParameter param,
			Builder builder) {
		mContext = activity;
		// 保存値とリスト位置の対応: 1=INDEX_AUTO, 2=INDEX_EXTERNAL, それ以外=INDEX_INTERNAL
		int location = InstallLocationSetting.load(activity);
		int checkedItem;
		switch (location) {
		case InstallLocationSetting.INSTALL_AUTO:
			checkedItem = INDEX_AUTO;
			break;
		case InstallLocationSetting.INSTALL_EXTERNAL:
			checkedItem = INDEX_EXTERNAL;
			break;
		default :
			checkedItem = INDEX_INTERNAL;
			break;
		}
		
		// Cancelable, so the user can leave without choosing anything and nothing is saved.
		builder.setCancelable(true);
		builder.setTitle(R.string.dlg_title_install_setting);
		builder.setSingleChoiceItems(R.array.dlg_list_install_setting, checkedItem, new OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				int location;
				switch (which) {
				// When external storage is not mounted, this choice saves nothing and shows the
				// warning instead.
				case INDEX_EXTERNAL :
					location = InstallLocationSetting.INSTALL_EXTERNAL;
					
					// 外部ストレージがマウントされていない場合は、エラーダイアログを表示する
					if (!isMountedExStorage()) {
						showWarningDialog();
						return;
					}
					break;
				case INDEX_AUTO :
					location = InstallLocationSetting.INSTALL_AUTO;
					break;
				default :
					location = InstallLocationSetting.INSTALL_INTERNAL;
					break;
				}
				// Saves before clearing mContext, and the finish parameter carries the stored
				// location constant rather than the list index.
				InstallLocationSetting.save(mContext, location);
				mContext = null;
				DialogParameter param = new DialogParameter();
				param.put(KEY_INSTALL_LOCATION, location);
				dialogEvent(DIALOG_URGE.DIALOG_URGE_FINISH, param);
			}
		});
		
	}
	/**
	 * 外部ストレージがマウントされているかチェックする
	 * @return マウントされていればtrue
	 */
	private boolean isMountedExStorage() {
		// Only the mounted state counts as usable; any other state sends the user to the warning.
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}
	private void showWarningDialog(){
		// Posting to the current thread's looper shows the warning after this click handling
		// returns.
		Handler hr = new Handler(Looper.myLooper());
		hr.post(new Runnable() {
			
			@Override
			public void run() {
				DialogManager dm = DialogManager.getInstance();
				DialogParameter param = new DialogParameter();
				// The inherited callback is stored so the warning's own callback can get it back.
				param.put(ORIGINAL_CALLBACK, callback);
				dm.showDialog(DialogType.UNMOUNTED_EX_STORAGE, new DialogCallback() {
					
					@Override
					public void dialogEvent(DIALOG_URGE urge, DialogParameter param) {
						// The original callback is read back from the parameter, so the reopened
						// selector reports to the same receiver as the first one.
						DialogCallback org = (DialogCallback)param.get(ORIGINAL_CALLBACK);
						DialogManager dm = DialogManager.getInstance();
						dm.showDialog(DialogType.INSTALL_SETTING, org, null);
					}
				}, param);
			}
		});
	}
}
