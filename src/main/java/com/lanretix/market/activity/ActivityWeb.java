/*
 * Hosts a CommonWebView created in code inside the web_group container of the top layout.
 * onCreateSafety must run before enableWebkit, which applies the saved access list, shows the view
 * and loads the given URL. The back key moves back in the page history while possible, and
 * onDestroySafety stops loading and detaches the clients.
 */
package com.lanretix.market.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.lanretix.market.R;
import com.lanretix.market.data.SaveData;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.ui.CommonWebView;
import com.lanretix.market.util.KLog;

/**
 * WebView
 */
public class ActivityWeb extends ActivityBase {

    /**
     * Null before onCreateSafety and again after onDestroySafety; onKeyDown checks for null,
     * enableWebkit does not.
     */
    protected CommonWebView wv = null;

    private static final String TAG = "ActivityWeb";

    /**
     * Set by enableWebkit; nothing in this class sets it back to false.
     */
    private boolean isEnableWebkit = false;

	/**
	 * アクティビティの作成
	 */
    @Override
    protected void onCreateSafety( Bundle savedInstanceState ) throws AppException {
        setContentView(R.layout.top);
        setScreenMode(SCREEN_MODE_MAIN_CONTENTS);

        wv = new CommonWebView(this);
        wv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        ViewGroup group = (ViewGroup) findViewById(R.id.web_group);
        group.addView(wv);
        // The container is passed to setProgressBar as well as holding the web view.
        wv.setProgressBar(group);
        wv.setHorizontalScrollBarEnabled(false);
    }

    /**
     * アクティビティの再開
     */
    @Override
    protected void onRestartSafety() throws AppException {
    }

    /**
     * アクティビティの停止
     */
    @Override
    protected void onStopSafety() {
    }

    /**
     * アクティビティの破棄
     */
    @Override
    protected void onDestroySafety() {
        if ( wv != null ) {
            // Loading is stopped and both clients are removed before the reference is dropped, so
            // no page callbacks reach a destroyed screen.
            wv.stopLoading();
            wv.setWebViewClient( null );
            wv.setWebChromeClient( null );
            wv = null;
        }
    }

    /**
     * キー押下処理
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ( KeyEvent.KEYCODE_BACK == keyCode ) {
            // Back goes through the page history first; only when there is no earlier page does
            // the base class handle the key.
            if ( wv != null && true == this.wv.canGoBack() ) {
                // WebViewの戻る処理を行う
                KLog.i(TAG, "Web Go Back");
                this.wv.goBack();
                return true;
            }
        }
        return( super.onKeyDown(keyCode, event) );
    }

    /**
     * WebViewを表示して指定URLを読み込む
     *
     * @param url 読み込むURL
     */
    public void enableWebkit(String url) {
        KLog.funcIn(TAG, "enableWebkit");

        // The access list is set before loadUrl, so it is already in place for the first page.
        wv.setAccessList( SaveData.getInstance().accessList );
        wv.setVisibility(View.VISIBLE);

        wv.loadUrl(url);

        isEnableWebkit = true;

        KLog.funcOut(TAG, "enableWebkit");
    }

    /**
     * WebViewが有効化済みかを返す
     */
    public boolean isEnableWebkit() {
        return( isEnableWebkit );
    }

}
