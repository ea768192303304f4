/*
 * Binds one application row for the EasySetting list, choosing a phone or tablet row layout once
 * at construction. setViewInfo fills the icon (or a placeholder), the name, and a description that
 * is hidden for items in download state or otherwise clipped to two lines once layout is known.
 * setMultilineEllipsize does that clipping and is public static, so any laid-out TextView can use
 * it. Any error raised while binding is shown through DialogManager's error dialog rather than
 * thrown.
 */
package com.lanretix.market.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanretix.market.R;
import com.lanretix.market.data.ApplicationInfo;
import com.lanretix.market.dialog.DialogManager;
import com.lanretix.market.dialog.DialogParameter;
import com.lanretix.market.dialog.DialogType;
import com.lanretix.market.easysetting.EasySettingAppInfo;
import com.lanretix.market.util.KCheckUtil;

/**
 * EasySetting処理用アプリリストアダプタ
 */
public class ShortcutApplicationListAdapter extends EasySettingListAdapter {

	public ShortcutApplicationListAdapter(Context context) {
		super(context, getLayoutId(context));
	}

	/**
	 * Static because it is evaluated inside the super(...) argument list, where Java allows no
	 * instance method calls.
	 */
	static private int getLayoutId(Context context) {
		int layoutId = R.layout.application_item_shortcut;
		if(!KCheckUtil.isSmartPhone(context)){
			layoutId = R.layout.application_item_shortcut_tablet;
		}
		return layoutId;
	}

	/**
	 * Reads the row from getItem(position); the target argument is not consulted.
	 */
	@Override
	public void setViewInfo(int position, View view, EasySettingAppInfo target) {
		try {
			ImageView appIcon = (ImageView) view.findViewById(R.id.appitem_icon);
			TextView appName = (TextView) view.findViewById(R.id.appitem_appname);
			final TextView description = (TextView) view.findViewById(R.id.appitem_description);

			EasySettingAppInfo appInfo = getItem(position);
			final ApplicationInfo data = appInfo.getAppInfo();

			// After the drawable is handed to the ImageView its callback is cleared, so the
			// drawable keeps no reference back to this view.
			if (data.getIcon() != null) {
				appIcon.setImageDrawable(data.getIcon());
				if (data.getIcon() != null) {
					data.getIcon().setCallback(null);
				}
			} else {
				appIcon.setImageResource(R.drawable.skelton);
				if (appIcon.getDrawable() != null) {
					appIcon.getDrawable().setCallback(null);
				}
			}

			if (data.getApplicationName() != null) {
				appName.setText(data.getApplicationName());
			} else {
				appName.setText("");
			}

			// VISIBLE is restored first so that, if the same view is bound again, a GONE left from
			// a downloading item does not persist.
			description.setVisibility(View.VISIBLE);
			if (getItem(position).getDownloadState()) {
				description.setVisibility(View.GONE);
			} else if (data.getShoulder() != null) {
				description.setText(data.getShoulder());

				// レイアウト確定後に2行で省略表示する.
				description.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// Removed before ellipsizing because setText triggers a new layout;
						// keeping the listener would re-run the clipping on every pass.
						description.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						setMultilineEllipsize(description, 2, TextUtils.TruncateAt.END);
					}
				});
			}
		} catch (Throwable e) {
			// The throwable goes to the error dialog under KEY_EXCEPTION with a null first
			// argument, and the row stays partly bound.
			DialogParameter parameter = new DialogParameter();
			parameter.put("KEY_EXCEPTION", e);
			DialogManager.getInstance().showDialog(DialogType.ERROR, null, parameter);
		}
	}

	/**
	 * Needs a completed layout, since getLayout() is read. It sums the widths of the first
	 * lineCount lines and ellipsizes the whole text to that total as one run. For example, lines
	 * of 180 and 170 px give a 350 px budget. Text already within lineCount lines is left
	 * untouched.
	 */
	public static void setMultilineEllipsize(TextView textView, int lineCount, TextUtils.TruncateAt ellipsize) {
		if (lineCount >= textView.getLineCount()) {
			return;
		}
		float width = 0;
		for (int i = 0; i < lineCount; i++) {
			width += textView.getLayout().getLineMax(i);
		}
		textView.setText(TextUtils.ellipsize(
				textView.getText(),
				textView.getPaint(),
				width,
				ellipsize));
	}
}
