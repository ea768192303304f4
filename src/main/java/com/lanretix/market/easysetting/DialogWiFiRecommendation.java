/*
 * Shows a dialog that recommends Wi-Fi and offers a close button. Pressing close reports
 * STARTED_DOWNLOAD_SERVICE = true to the callback passed to show(cb), dismisses the dialog, and
 * starts EasySettingDownloadAppsService. Pressing back instead may delete the shortcut
 * applications for the target ID, then calls onBackKey.
 */
package com.lanretix.market.easysetting;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;

import com.lanretix.market.R;

import java.util.HashMap;
import java.util.Map;

/**
* Wi-Fi 推奨アプリメッセージダイアログを表示するクラス
* @see Dialog
*/

public class DialogWiFiRecommendation extends Dialog {
    private Context mContext;

    public static final String STARTED_DOWNLOAD_SERVICE = "STARTED_DOWNLOAD_SERVICE";

    /**
     * Adds a back-key notice to the shared dialog callback; onCloseDialog is used for the close
     * button.
     */
    public interface WiFiRecommendationCallback extends com.lanretix.market.startup.dialog.Dialog.Callback {
        void onBackKey();
    }

    private WiFiRecommendationCallback mCallBack;
    /**
     * ID passed to deleteShortcutApplications when the dialog is left with the back key; it stays
     * null unless setTargetAuid is called.
     */
    private String mTargetAuID;

    public DialogWiFiRecommendation(Context context) {
        super(context, R.style.theme_wifi_recommend_dialog);
        setContentView(R.layout.wifi_recommend_dialog);
        ((ImageButton)findViewById(R.id.closebtn_wifi_recommend)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Map<String, Object> map = new HashMap<String, Object>();
                        map.put(STARTED_DOWNLOAD_SERVICE, true);
                        // The callback is optional, but the dialog is still dismissed and the
                        // download service is still started.
                        if (mCallBack != null) {
                            mCallBack.onCloseDialog(0, map);
                        }
                        dismiss();
                        Intent intent = EasySettingDownloadAppsService.createIntent(mContext);
                        mContext.startService(intent);
                    }
                }
        );
        // This runs before any click can happen, so the click handler always sees the context.
        mContext = context;
    }

    public void show(WiFiRecommendationCallback cb) {
        // The callback has to be stored before showing, so both buttons can reach it.
        mCallBack = cb;
        show();
    }

    public void setTargetAuid(String auid) {
        mTargetAuID = auid;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            EasySettingXmlAccess access = EasySettingXmlAccess.getInstance();
            // Shortcut applications are deleted only when the shortcut flag is not set.
            if (!access.isShortcutApplicationsFlg()) {
                access.deleteShortcutApplications(mContext, mTargetAuID);
            }
            if (mCallBack != null) {
                mCallBack.onBackKey();
            }
        }
        // The default handling still runs for every key, including back.
        return super.onKeyDown(keyCode, event);
    }

}
