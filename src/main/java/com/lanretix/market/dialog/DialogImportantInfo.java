/*
 * Shows important notices in a web view embedded in an alert that has only an OK button. It reuses
 * the web setup steps and fields of DialogWebBase. OK reports a continue urge, and the negative
 * handler does nothing.
 */
package com.lanretix.market.dialog;

import android.app.Activity;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.view.LayoutInflater;
import android.webkit.WebView;
import android.widget.ViewSwitcher;

import com.lanretix.market.R;
import com.lanretix.market.dialog.DialogCallback.DIALOG_URGE;

/**
 *	重要なお知らせを表示するダイアログクラス
 *
 */
public class DialogImportantInfo extends DialogWebBase {
	@Override
	public void onClickPositive(){
		// OK lets the caller carry on, with no parameter.
		dialogEvent(DIALOG_URGE.DIALOG_URGE_CONTINUE, null);
	}

	@Override
	public void onClickNegative(){
		/** NO EXECUTION **/;
	}

    @Override
    protected void setDialog(Builder	ad){
		// Only the positive button is added, so onClickNegative is not reached from a button of
		// this dialog.
		ad.setPositiveButton(R.string.dig_btn_ok, this);
	}

    @Override
    public void showingDialog(
    		Activity activity,
			DialogParameter param,
			Builder	ad){
        localActivity = activity;

		// The caller must put the page address as a String under the key url; it is loaded as the
		// first page.
		firstUrl = (String)param.get("url");

		LayoutInflater factory = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		viewSwitcher = (ViewSwitcher)factory.inflate(R.layout.webview_progress_important_info, null);
		// The switcher's first child is shown before loading starts.
		viewSwitcher.setDisplayedChild(0);

		webView = (WebView)viewSwitcher.findViewById(R.id.webview_with_progress);

		customWebSetting(webView.getSettings());

		// The client, buttons and user agent are all set before loadUrl, so the first request
		// already uses them.
		setWebViewClient();
		setDialog(ad);
		setUserAgent();

		webView.loadUrl(firstUrl);
		// The switcher holding the web view becomes the alert's content.
		ad.setView(viewSwitcher);
	}
}
