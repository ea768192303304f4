/*
 * Binds ApplicationInfo items into application_item rows. Each row gets an icon or a placeholder,
 * the name, the creator and the shoulder text, plus an optional rank prefix and a pay badge. Any
 * failure during binding is caught and shown as an error dialog, so it does not propagate to the
 * list. updateLocalVersion refreshes the local version code of every held item through
 * KPackageManager.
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
import com.lanretix.market.util.KPackageManager;

public class PackAppListAdapter extends DefaultLoadMoreArrayAdapter<ApplicationInfo> {
    private KPackageManager pm = null;
    /**
     * When true, each row shows its one-based position as a rank.
     */
    public boolean rankingApps = false;

    public PackAppListAdapter(Context context) {
        super(context, R.layout.application_item);
        pm = new KPackageManager(context);
    }

    @Override
    public void setViewInfo(final int aIndex, View aView, ApplicationInfo aInfo) {
        try {
            ImageView iconImageView = (ImageView) aView.findViewById(R.id.appitem_icon);
            TextView appNameView = (TextView) aView.findViewById(R.id.appitem_appname);
            TextView authorNameView = (TextView) aView.findViewById(R.id.appitem_authorname);
            TextView appDescriptionView = (TextView) aView.findViewById(R.id.appitem_description);
            ImageView toPayImageView = (ImageView) aView.findViewById(R.id.appitem_topay);
            TextView appRankView = (TextView) aView.findViewById(R.id.appitem_rank);

            // Replaces the passed item with the adapter's item at aIndex, so the row always
            // reflects the adapter contents.
            aInfo = getItem(aIndex);

            if (rankingApps == true) {
                appRankView.setVisibility(View.VISIBLE);
                // For example, index 0 shows "1. " and index 9 shows "10. ".
                appRankView.setText(Integer.toString(aIndex + 1) + ". ");
            } else {
                appRankView.setVisibility(View.GONE);
            }

            if (aInfo.getIcon() != null) {
                iconImageView.setImageDrawable(aInfo.getIcon());
                if (aInfo.getIcon() != null) {
                    // Detaches the drawable's callback, so the drawable no longer asks this
                    // ImageView to redraw.
                    aInfo.getIcon().setCallback(null);
                }
            } else {
                iconImageView.setImageResource(R.drawable.skelton);
                if (iconImageView.getDrawable() != null) {
                    iconImageView.getDrawable().setCallback(null);
                }
            }
            // A null field leaves whatever text the row view already shows.
            if (aInfo.getApplicationName() != null) {
                appNameView.setText(aInfo.getApplicationName());
            }
            if (aInfo.getCreator() != null) {
                authorNameView.setText(aInfo.getCreator());
            }
            if (aInfo.getShoulder() != null) {
                appDescriptionView.setText(aInfo.getShoulder());
            }

            /* to_pay表示制御 */
            String toPayFlg = aInfo.getToolOption();
            // The match ignores case, so "TRUE" shows the badge, while null or "1" hides it.
            if ((toPayImageView != null) && (toPayFlg != null) && (toPayFlg.equalsIgnoreCase("true"))) {
                toPayImageView.setVisibility(View.VISIBLE);
            } else {
                toPayImageView.setVisibility(View.GONE);
            }
        } catch (Throwable e) {
            // Every Throwable, errors included, is passed to the error dialog under KEY_EXCEPTION.
            DialogParameter params = new DialogParameter();
            params.put("KEY_EXCEPTION", e);
            DialogManager.getInstance().showDialog(DialogType.ERROR, null, params);
        }
    }

    public void updateLocalVersion() {
        // Reads the item count once, before the loop starts.
        for (int i = 0, lSize = getArrayCount(); i < lSize; i++) {
            ApplicationInfo lInfo = getItem(i);
            if (lInfo != null) {
                lInfo.setLocalVersionCode(pm.getVersionCodeWithStub(lInfo.getPackageName()));
            }
        }
    }
}
