/*
 * Shows a dialog offering to launch an installed app. Its title, message and button texts come
 * from keys that getParam fills in. When the package has no launchable main activity it is treated
 * as a widget: the launch button is left out and a home-setting note is shown instead. Launch
 * reports a mash-up urge and close reports finish.
 */
package com.lanretix.market.dialog;

import android.app.Activity;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanretix.market.R;
import com.lanretix.market.data.ApplicationInfo;
import com.lanretix.market.dialog.DialogCallback.DIALOG_URGE;
import com.lanretix.market.util.KPackageManager;

public class DialogLaunchApp extends DialogBase {

	/**
	 * Keys that getParam fills and showingDialog reads back.
	 */
	public static final String KEY_TITLE = "KEY_TITLE";
	public static final String KEY_MESSAGE = "KEY_MESSAGE";
	public static final String KEY_BTN_LAUNCH_TEXT ="KEY_BTN_LAUNCH_TEXT";
	public static final String KEY_BTN_CLOSE_TEXT ="KEY_BTN_CLOSE_TEXT";
	public static final String KEY_HOME_SETTING_TEXT ="KEY_HOME_SETTING_TEXT";
	public static final String KEY_PACKAGE_NAME ="KEY_PACKAGE_NAME";

	@Override
	public void showingDialog(Activity activity,
			DialogParameter param,
			Builder builder) {

		LayoutInflater inflater = LayoutInflater.from(activity);
		LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.dlg_launch_app, null);
		TextView lainchWidgetMsg = (TextView)layout.findViewById(R.id.lainch_widget_msg);

		// String.valueOf turns a missing entry into the text null, so every key should be filled,
		// for example by getParam.
		builder.setTitle(String.valueOf(param.get(KEY_TITLE)));
		builder.setMessage(String.valueOf(param.get(KEY_MESSAGE)));

		// A package with no main-activity intent gets no launch button, only the note text.
		if(isWidget(activity, String.valueOf(param.get(KEY_PACKAGE_NAME)))) {
			// ウィジェットだった場合
			lainchWidgetMsg.setText(String.valueOf(param.get(KEY_HOME_SETTING_TEXT)));
		} else {
			// 通常アプリの場合
			builder.setPositiveButton(String.valueOf(param.get(KEY_BTN_LAUNCH_TEXT)),
					mButtonlEventListener);
			// Normal apps hide the note, leaving only the message and the buttons.
			lainchWidgetMsg.setVisibility(View.GONE);
		}
		// The close button is added in both cases, so a widget dialog has only this button.
		builder.setNegativeButton(String.valueOf(param.get(KEY_BTN_CLOSE_TEXT)),
				mButtonlEventListener);
		builder.setView(layout);
	}

	/**
	 * Fills the given parameter in place and returns the same object; the app name is formatted
	 * into the unsupported-app message.
	 */
	public static DialogParameter getParam(DialogParameter param, ApplicationInfo appInfo, Context context) {

		param.put(KEY_TITLE, context.getString(R.string.download_apps_title));
		param.put(KEY_MESSAGE, context.getString(R.string.download_apps_unsupport_app_for_installed,
				appInfo.getApplicationName()));
		param.put(KEY_BTN_LAUNCH_TEXT, context.getString(R.string.price_boot_application));
		param.put(KEY_BTN_CLOSE_TEXT, context.getString(R.string.dig_btn_close));
		param.put(KEY_HOME_SETTING_TEXT, context.getString(R.string.dlg_downloading_launch_home));
		param.put(KEY_PACKAGE_NAME, appInfo.getPackageName());

		return param;
	}

	/**
	 * BUTTON1 is the launch button and reports mash-up; BUTTON2 is close and reports finish; other
	 * values do nothing.
	 */
	DialogInterface.OnClickListener mButtonlEventListener = new DialogInterface.OnClickListener() {

		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON1:
				dialogEvent(DIALOG_URGE.DIALOG_URGE_MASH_UP,null);
				break;
			case DialogInterface.BUTTON2:
				dialogEvent(DIALOG_URGE.DIALOG_URGE_FINISH,null);
				break;
			}
		}
	};

	/**
	 * 指定したパッケージにランチャーが存在しない場合、ウィジェットとみなします
	 * @param context
	 * @param packageName
	 * @return ランチャーが存在しなければtrue
	 */
	private boolean isWidget(Context context, String packageName) {
		// A null main-activity intent means no launcher entry, which is treated as a widget.
		Intent intent = new KPackageManager(context).getMainActivityIntent(packageName);
		if(intent == null) {
			return true;
		} else {
			return false;
		}
	}
}
