/*
 * Lets the user pick an automatic-update setting from a single-choice list. showingDialog loads
 * the stored setting through AutoUpdateSetting, fills the list with its radio texts under a
 * non-selectable message header, and checks the row that matches the stored value. Pressing OK
 * converts the checked row back to a stored setting value and sends it to the callback with
 * DIALOG_URGE_YES, under KEY_AUTO_UPDATE_LOCATION. Cancelling sends DIALOG_URGE_CANCEL.
 */
package com.lanretix.market.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanretix.market.R;
import com.lanretix.market.data.AutoUpdateSetting;
import com.lanretix.market.dialog.DialogCallback.DIALOG_URGE;

/**
 * 「アプリの自動更新」の設定ダイアログ
 */
public class DialogAutoUpdateSetting extends DialogBase {

	/** 設定 */
	public static final String KEY_AUTO_UPDATE_LOCATION = "auto_update_location";

	/**
	 * Stored setting value: loaded when the dialog is built, and overwritten with the user's
	 * choice when OK is pressed.
	 */
	private int setting = 0;

	private ListView autoUpdateSettingRadio = null;

	@Override
	public void showingDialog(Activity activity, DialogParameter param, AlertDialog.Builder dlg) {

		setting = AutoUpdateSetting.load(activity);

		// -- list view を作成 --
		LinearLayout layout = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.dlg_auto_update_setting, null);
		autoUpdateSettingRadio = (ListView) layout.findViewById(R.id.auto_update_setting_radio);
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(activity, R.layout.auto_update_spinner_dropdown_item, android.R.id.text1);
		String[] radioText = AutoUpdateSetting.getRadioText(activity);
		for (String text : radioText) {
			arrayAdapter.add(text);
		}

		// -- list view にメッセージを追加 --
		TextView textView = new TextView(activity);
		DisplayMetrics mDm = activity.getResources().getDisplayMetrics();
		// Converts dp to pixels: at a density of 2.0 the header is 60 px tall with 20 px of left
		// padding.
		int textViewHeight = (int)( 30 * mDm.density);
		int padding = (int)(10 * mDm.density);
		textView.setHeight(textViewHeight);
		textView.setPadding(padding, 0, 0, 0);
		textView.setGravity(Gravity.CENTER_VERTICAL);
		textView.setTextSize(12);
		textView.setTextColor(Color.WHITE);
		textView.setText(activity.getString(R.string.dlg_auto_update_setting_footer_message));
		// Passing false as isSelectable keeps the header row from being clicked or checked. The
		// header is attached before setAdapter is called.
		autoUpdateSettingRadio.addHeaderView(textView, null, false);

		autoUpdateSettingRadio.setAdapter(arrayAdapter);

		autoUpdateSettingRadio.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// AutoUpdateSetting maps the stored value to a list position, so the list opens with the
		// current choice already checked.
		autoUpdateSettingRadio.setItemChecked(
				AutoUpdateSetting.convertFileSettingToRadioPosition(setting), true);
		dlg.setCancelable(true);
		dlg.setTitle(R.string.dlg_title_auto_update_setting);
		dlg.setPositiveButton(R.string.dig_btn_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which) {
				case DialogInterface.BUTTON_POSITIVE:
					int position = autoUpdateSettingRadio.getCheckedItemPosition();
					// The checked position goes back through AutoUpdateSetting, which turns it
					// into the value that is reported and kept in setting.
					setting = AutoUpdateSetting.convertRadioPositionToFileSetting(position);
					DialogParameter param = new DialogParameter();
					param.put(KEY_AUTO_UPDATE_LOCATION, setting);
					dialogEvent(DIALOG_URGE.DIALOG_URGE_YES, param);
					break;
				default:
					dialogEvent(DIALOG_URGE.DIALOG_URGE_CANCEL, null);
					break;
				}
			}
		});
		dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialogEvent(DIALOG_URGE.DIALOG_URGE_CANCEL, null);
			}
		});
		dlg.setView(layout);
	}
}
