/*
 * Builds a download confirmation dialog that can add an extra area urging the user to download
 * over WiFi, and reports the user's choice as a dialog event. setParam must fill the parameter
 * first. It adds the Yes/No labels and decides whether the WiFi area shows, while the caller must
 * add the title, message and app detail keys. showingDialog then copies those keys into the
 * builder and the inflated layout. The positive and negative buttons map to continue and cancel
 * events, and the button inside the WiFi area maps to a WiFi event.
 */
package com.lanretix.market.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanretix.market.R;
import com.lanretix.market.data.ApplicationInfo;
import com.lanretix.market.data.DataManager;
import com.lanretix.market.util.NetworkUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * DialogPromptingWifi.java<br>
 * アプリのダウンロードサイズがしきい値以上で、WiFi未接続の場合にWiFiでのダウンロードを促すダイアログ
 */
public class DialogPromptingWifi extends DialogBase
implements DialogInterface.OnClickListener, View.OnClickListener {
	
	/** 
	 * The title. This field is {@link String} object.
	 */
	public static final String KEY_TITLE = "KEY_TITLE";

	/**
	 * The message. This field is {@link String} object.
	 */
	public static final String KEY_MESSAGE = "KEY_MESSAGE";

	/**
	 * The app detail. This field is {@link String} object.
	 */
	public static final String KEY_APP_DETAIL = "KEY_APP_DETAIL";

	/** 
	 * The yes button. This field is {@link String} object.
	 */
	public static final String KEY_YES_BUTTON = "KEY_YES_BUTTON";

	/** 
	 * The no button. This field is {@link String} object.
	 */
	public static final String KEY_NO_BUTTON = "KEY_NO_BUTTON";

	/**
	 * The isShowWifiArea. This field is {@link Boolean} object.
	 */
	public static final String KEY_IS_SHOW_WIFI_AREA = "KEY_IS_SHOW_WIFI_AREA";
	
	/**
	 * The what wifi. This field is {@link String} object.
	 */
	public static final String KEY_WHAT_WIFI_URL = "KEY_WHAT_WIFI_URL";
	
	/* (非 Javadoc)
	 * @see com.lanretix.market.dialog.DialogBase#showingDialog(android.app.Activity, com.lanretix.market.dialog.DialogParameter, android.app.AlertDialog.Builder)
	 */
	@Override
	public void showingDialog(Activity activity, final DialogParameter param, AlertDialog.Builder builder) {
		// The dialog itself listens to both buttons, so both presses end up in
		// onClick(DialogInterface, int).
		builder.setTitle((String)param.get(KEY_TITLE));
		builder.setPositiveButton((String)param.get(KEY_YES_BUTTON), this);
		builder.setNegativeButton((String)param.get(KEY_NO_BUTTON), this);

		// The message and detail are read with toString(), so both keys must be present; a missing
		// one throws NullPointerException.
		ScrollView layoutView
		= (ScrollView) LayoutInflater.from(activity).inflate(R.layout.dlg_prompting_wifi, null);
		
		((TextView) layoutView.findViewById(R.id.download_msg)).
		setText(param.get(KEY_MESSAGE).toString());
		((TextView) layoutView.findViewById(R.id.download_app_detail)).
		setText(param.get(KEY_APP_DETAIL).toString());

		// Unboxing throws NullPointerException if this key was never set, so setParam must run
		// before the dialog is shown.
		boolean isShowWifi = (Boolean) param.get(KEY_IS_SHOW_WIFI_AREA);
		
		if (isShowWifi) {
			((LinearLayout) layoutView.findViewById(R.id.dlg_prompting_wifi_layout)).
			setVisibility(View.VISIBLE);
			
			// The TextView's own text is compiled as the pattern, and the transform filter returns
			// the stored URL whatever matched, so the visible words themselves become the link to
			// that URL.
			TextView whatWifi = (TextView) layoutView.findViewById(R.id.prompting_wifi_msg3);
			
			// 表示文字列全体をWiFi説明ページへのリンクにする
			Linkify.addLinks(whatWifi, Pattern.compile((String)whatWifi.getText()), (String)param.get(KEY_WHAT_WIFI_URL),
					null, new Linkify.TransformFilter() {
						
						@Override
						public String transformUrl(Matcher match, String url) {
							return (String)param.get(KEY_WHAT_WIFI_URL);
						}
					});
			
			((Button) layoutView.findViewById(R.id.prompting_wifi_button)).setOnClickListener(this);
		} else {
			((LinearLayout) layoutView.findViewById(R.id.dlg_prompting_wifi_layout)).
			setVisibility(View.GONE);
		}
		
		builder.setView(layoutView);
	}

	@Override
	public void onClick(DialogInterface dlgInf, int which) {
		// Only the positive and negative buttons send an event; any other which value is ignored.
		switch (which) {
		case AlertDialog.BUTTON_POSITIVE:
			dialogEvent(DialogCallback.DIALOG_URGE.DIALOG_URGE_CONTINUE, null);
			break;
		case AlertDialog.BUTTON_NEGATIVE:
			dialogEvent(DialogCallback.DIALOG_URGE.DIALOG_URGE_CANCEL, null);
			break;
		}
	}

	/**
	 * Fired only by the button inside the WiFi area, which gets this listener only when that area
	 * is shown.
	 */
	@Override
	public void onClick(View v) {
		// WIFIリンクからWifi接続へ
		dialogEvent(DialogCallback.DIALOG_URGE.DIALOG_URGE_WIFI, null);
	}
	
	/**
	 * 
	 * パラメータセット
	 *
	 * @param param
	 * @param appInfo
	 * @param context
	 * @return
	 */
	public static synchronized DialogParameter setParam(DialogParameter param, ApplicationInfo appInfo, Context context) {
		
		// The size and the threshold are both numeric strings; a non-numeric value makes
		// Long.parseLong throw NumberFormatException.
		String size = appInfo.getDataSize();
		NetworkUtil nUtil = new NetworkUtil();
		DataManager dataManager = DataManager.getInstance();
		
		param.put(KEY_YES_BUTTON, context.getString(R.string.dig_btn_yes));
		param.put(KEY_NO_BUTTON, context.getString(R.string.dig_btn_no));

		// The area shows only when the size is at least the threshold, the current network is not
		// WiFi and prompting is enabled. For example, with a threshold of 50000000, a size of
		// 50000000 passes the first test because it uses <=, while 49999999 fails it.
		if (Long.parseLong(dataManager.getAuWifiSize()) <= Long.parseLong(size)  
				&& !nUtil.checkNetWorkType(context, ConnectivityManager.TYPE_WIFI)
				&& nUtil.isWifiPrompting(context)) {
			param.put(KEY_IS_SHOW_WIFI_AREA, true);
			// The URL is stored only when the area shows, which is the only case where
			// showingDialog reads it.
			param.put(KEY_WHAT_WIFI_URL, dataManager.getAuWifiUrl());
		} else {
			param.put(KEY_IS_SHOW_WIFI_AREA, false);
		}
			
		// The same object passed in is returned after being filled.
		return param;
	}

}
