/*
 * Fills rows of an EasySettingListAdapter list with an application's icon and name. It chooses a
 * phone or tablet row layout once, at construction. Each row uses the item at its position and
 * shows a placeholder icon when the application has none. Any failure while binding is shown in an
 * error dialog.
 */
package com.lanretix.market.ui;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanretix.market.R;
import com.lanretix.market.data.ApplicationInfo;
import com.lanretix.market.dialog.DialogManager;
import com.lanretix.market.dialog.DialogParameter;
import com.lanretix.market.dialog.DialogType;
import com.lanretix.market.easysetting.EasySettingAppInfo;
import com.lanretix.market.util.KCheckUtil;

public class RestoreApplicationListAdapter extends EasySettingListAdapter {

	public RestoreApplicationListAdapter(Context context) {

		super(context, getLayoutId(context));
	}

	/**
	 * Static because it runs inside the super(...) call, before the instance exists; a phone from
	 * KCheckUtil.isSmartPhone gets the phone row layout, anything else the tablet one.
	 */
	private static int getLayoutId(Context context) {

		int layoutId;
		if (KCheckUtil.isSmartPhone(context)) {
			layoutId = R.layout.application_item_restore;
		} else {
			layoutId = R.layout.application_item_restore_tablet;
		}
		return layoutId;
	}

	@Override
	public void setViewInfo(int position, View convertView, EasySettingAppInfo easySettingAppInfo) {

		try {
			ImageView icon = (ImageView) (convertView.findViewById(R.id.appitem_icon));
			TextView appName = (TextView) (convertView.findViewById(R.id.appitem_appname));

			EasySettingAppInfo add = this.getItem(position);

			ApplicationInfo targetApp = add.getAppInfo();
			if (targetApp.getIcon() != null) {
				icon.setImageDrawable(targetApp.getIcon());

				if (targetApp.getIcon() != null) {
					// Clearing the callback unlinks the drawable from this ImageView, so a shared
					// icon keeps no reference to a reused row.
					targetApp.getIcon().setCallback(null);
				}
			}
			else {
				// No icon: the skelton placeholder resource is shown, and its drawable is unlinked
				// from the view the same way.
				icon.setImageResource(R.drawable.skelton);

				if (icon.getDrawable() != null) {
					icon.getDrawable().setCallback(null);
				}
			}

			// A null name clears whatever text the reused row already shows.
			if (targetApp.getApplicationName() != null) {
				appName.setText(targetApp.getApplicationName());
			} else {
				appName.setText("");
			}

		} catch (Throwable th) {
			// Any Throwable, errors included, is caught here; the exception is passed to the ERROR
			// dialog under KEY_EXCEPTION.
			DialogParameter parameter = new DialogParameter();
			parameter.put("KEY_EXCEPTION", th);
			DialogManager.getInstance().showDialog(DialogType.ERROR, null, parameter);
		}
	}
}
