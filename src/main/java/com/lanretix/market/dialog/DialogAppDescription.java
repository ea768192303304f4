/*
 * Shows an app-detail dialog with a custom layout filled from an ApplicationInfo and an optional
 * ConsentApps, both taken from the DialogParameter. The layout shows a short description, a
 * formatted size and a consent link. Tapping the link opens a separate CONSENT dialog through
 * DialogManager, built from the same app and consent entries. The close button reports CANCEL with
 * no parameter.
 */
package com.lanretix.market.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lanretix.market.R;
import com.lanretix.market.data.ApplicationInfo;
import com.lanretix.market.data.ConsentApps;
import com.lanretix.market.util.DownloadUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * アプリ詳細ダイアログを表示する
 */
public class DialogAppDescription extends DialogBase {
    /**
     * Key for the ApplicationInfo. showingDialog calls methods on it without a check, so it must
     * be present.
     */
    public static final String KEY_APP_INFO = "KEY_APP_INFO";
    /**
     * Optional key; when it is absent the consent link is hidden.
     */
    public static final String KEY_APP_CONSENT = "KEY_APP_CONSENT";
    /** アプリ情報 */
    private ApplicationInfo mAppInfo = null;

    /** 同意情報 */
    private ConsentApps mConsentApp = null;


    @Override
    public void showingDialog(Activity activity, DialogParameter param, AlertDialog.Builder ad) {
        // Inflated with a null parent because the AlertDialog attaches the view through setView.
        View view = activity.getLayoutInflater().inflate(R.layout.dlg_app_description, null);
        ad.setView(view);

        // タイトルの設定
        ad.setTitle(activity.getResources().getString(R.string.dlg_app_description_title));

        // ボタン設定
        ad.setPositiveButton(R.string.dig_btn_close, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialogEvent(DialogCallback.DIALOG_URGE.DIALOG_URGE_CANCEL, null);
            }
        });

        // Held in fields so the consent click listener, which runs later, can still read them.
        mAppInfo = (ApplicationInfo) param.get(KEY_APP_INFO);
        mConsentApp = (ConsentApps) param.get(KEY_APP_CONSENT);

        // 説明文
        TextView shoulderText = (TextView) view.findViewById(R.id.discription_shoulder);
        String shoulder = mAppInfo.getShoulder();
        if (!TextUtils.isEmpty(shoulder)) {
            shoulderText.setText(shoulder);
        } else {
            shoulderText.setText("");
        }
        // サイズ
        TextView sizeText = (TextView) view.findViewById(R.id.description_size);
        String dataSize = mAppInfo.getDataSize();
        if (!TextUtils.isEmpty(dataSize)) {
            // DownloadUtil.calculateDataSize formats the raw size string for display. When no size
            // is given, the fixed text 0KB is shown instead.
            sizeText.setText(DownloadUtil.calculateDataSize(activity, dataSize));
        } else {
            sizeText.setText("0KB");
        }

        // 許可
        TextView consentText = (TextView) view.findViewById(R.id.discription_consent);
        if (mConsentApp == null) {
            // GONE also removes the space the link would take in the layout.
            consentText.setVisibility(View.GONE);
        } else {
            consentText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 許可ダイアログの表示
                    DialogManager mng = DialogManager.getInstance();
                    List<ConsentApps> consentList = new ArrayList<ConsentApps>();
                    consentList.add(mConsentApp);
                    List<ApplicationInfo> appList = new ArrayList<ApplicationInfo>();
                    appList.add(mAppInfo);
                    // Each list holds a single entry: this app's consent entry and this app.
                    DialogConsentList.DialogParameterForConsent dfs = new DialogConsentList.DialogParameterForConsent(consentList, appList);
                    dfs.setEasySettingCall(true);
                    mng.showDialog(DialogType.CONSENT, null, dfs);
                }
            });
        }


    }
}
