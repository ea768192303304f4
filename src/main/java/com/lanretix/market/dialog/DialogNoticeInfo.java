/*
 * Shows a list of notices as HTML in a scrolling web view, and keeps the OK button disabled until
 * the view reports reaching its bottom. showingDialog builds the HTML from the KEY_NOTICE_INFO
 * list and sets the view. onCreateDialog disables OK once the dialog exists, and
 * onReachedViewBottom enables it again. Pressing OK reports DIALOG_URGE_NOTICE_INFO_OK.
 */
package com.lanretix.market.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.WebView;
import android.widget.Button;

import com.lanretix.market.R;
import com.lanretix.market.ui.OnReachedViewBottomListener;
import com.lanretix.market.ui.ScrollWebView;
import com.lanretix.market.util.KWebUtil;

import java.util.List;

/**
 * お知らせ表示ダイアログ
 */
public class DialogNoticeInfo extends DialogBase implements DialogInterface.OnClickListener,
                                                            OnReachedViewBottomListener {
    public final static String KEY_DIALOG_LISTNER = "KEY_DIALOG_LISTNER";

    /**
     * Assigned in onCreateDialog and enabled in onReachedViewBottom, so the bottom callback
     * depends on onCreateDialog having run first.
     */
    private Button okButton;
    private WebView noticeWebView;

    @Override
    public void showingDialog(Activity activity, DialogParameter param, AlertDialog.Builder builder) {

        builder.setIcon(R.drawable.icon_notice);

        List listInfos = (List)param.get(DialogParameter.KEY_NOTICE_INFO);

        String html = KWebUtil.getNoticeInfoHtml(listInfos).toString();

        // The view gets this object as its bottom listener and is built with the application
        // context rather than the Activity.
        noticeWebView = new ScrollWebView(activity.getApplicationContext(), this);
        // The asset base URL lets relative paths in the HTML resolve against files in the app's
        // assets folder.
        noticeWebView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);

        builder.setTitle(R.string.dig_title_notice);
        builder.setView(noticeWebView);
        builder.setPositiveButton(R.string.dig_btn_ok, this);
    }

    @Override
    public void onClick(DialogInterface dlgInterface, int which) {
        switch (which) {
            //「OK」ボタン
            case DialogInterface.BUTTON_POSITIVE:
                dialogEvent(DialogCallback.DIALOG_URGE.DIALOG_URGE_NOTICE_INFO_OK, null);
                break;
        }
    }

    @Override
    protected void onCreateDialog(AlertDialog dialog) {
        if (dialog != null) {
            // 最下部までスクロールされるまでOKボタンを無効にする
            okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            okButton.setEnabled(false);
        }
    }

    @Override
    public void onReachedViewBottom() {
        okButton.setEnabled(true);
    }
}
