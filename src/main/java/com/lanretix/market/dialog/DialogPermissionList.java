/*
 * Shows HTML taken from the parameter inside a web view, with OK and Cancel buttons handled by
 * this object. OK reports DIALOG_URGE_DOWNLOAD and Cancel reports DIALOG_URGE_CANCEL.
 * DialogParameterForPermission is the matching parameter type and only stores non-null values.
 */
package com.lanretix.market.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.WebView;

import com.lanretix.market.R;

/**
 * パーミッションリストダイアログ
 */
public class DialogPermissionList extends DialogBase implements DialogInterface.OnClickListener {

    @Override
    public void showingDialog(Activity activity, DialogParameter param, AlertDialog.Builder builder) {
        // Message部分にWebViewを表示する
        String data = (String)param.get(DialogParameterForPermission.DLG_HTML);
        // The HTML is read under the DLG_HTML key, so the parameter should be a
        // DialogParameterForPermission or use the same key.
        WebView wv = new WebView(activity);
        wv.loadDataWithBaseURL("file:///android_asset/", data, "text/html", "UTF-8", null);

        builder.setView(wv);
        builder.setTitle(R.string.dig_title_permission);
        builder.setPositiveButton(R.string.dig_btn_ok, this);
        builder.setNegativeButton(R.string.dig_btn_cancel, this);
    }

    @Override
    public void onClick(DialogInterface dlgInterface, int which) {
        // Only OK and Cancel are handled; any other button value sends no event.
        switch (which) {
            //「OK」ボタン
            case DialogInterface.BUTTON_POSITIVE:
                dialogEvent(DialogCallback.DIALOG_URGE.DIALOG_URGE_DOWNLOAD, null);
                break;
            //「キャンセル」ボタン
            case DialogInterface.BUTTON_NEGATIVE:
                dialogEvent(DialogCallback.DIALOG_URGE.DIALOG_URGE_CANCEL, null);
                break;
        }
    }

    /**
     * ダイアログ表示用パラメータ
     */
    public static class DialogParameterForPermission extends DialogParameter {
        public static final String DLG_STATUS = "status";
        public static final String DLG_HTML = "html";

        /**
         * Both setters skip null, so a null status or html leaves that key absent instead of
         * mapping it to null.
         */
        public DialogParameterForPermission(String status, String html) {
            setStatus(status);
            setHtml(html);
        }

        public void setStatus(String status) {
            if (status == null) return;
            put(DLG_STATUS, status);
        }

        public void setHtml(String html) {
            if (html == null) return;
            put(DLG_HTML, html);
        }

    }

}
