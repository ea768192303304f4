/*
 * Shows the help screen as a web page: it sets the help title, runs the ActivityWeb setup, loads
 * the help URL held by DataManager when one is set, and keeps the help footer hidden both at
 * creation and after each configuration change.
 */
package com.lanretix.market.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import com.lanretix.market.R;
import com.lanretix.market.data.DataManager;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.util.KLog;

/**
 * ヘルプ画面クラス
 * 
 */
public class ActivityHelp extends ActivityWeb {
    /**
     * ＠see com.lanretix.market.activity.ActivityBase#onCreateSafety
     * 
     * @param savedInstanceState
     * @throws AppException
     */
    @Override
    protected void onCreateSafety(Bundle savedInstanceState) throws AppException {

        setActivityTitle(getString(R.string.mainmenu_help));

        super.onCreateSafety(savedInstanceState);

        DataManager dm = DataManager.getInstance();
        String helpUrl = dm.getHelpUrl();

        // With no help URL the web view is never enabled, and the screen keeps whatever the base
        // setup left.
        if (null != helpUrl) {
            enableWebkit(helpUrl);
        }

        setFooterHelpVisibility(View.GONE);

        KLog.funcOut(HELP_TAG, "onCreate");
    }

    /**
     * ＠see com.lanretix.market.activity.ActivityBase#getTabVisibility()
     * 
     * @return タブの表示設定
     */
    @Override
    protected int getTabVisibility() {
        return 0;
    }

    @Override
    protected void onResumeSafety() throws AppException {
        super.onResumeSafety();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The footer is hidden after super returns, so the hidden state is applied after the base
        // class handling.
        super.onConfigurationChanged(newConfig);

        // ヘルプ画面のフッターを非表示にする
        setFooterHelpVisibility(View.GONE);
    }

    private static final String HELP_TAG = "ActivityHelp";
}
