/*
 * Registers the running Application in a static field and, in onCreate, runs one-time setup of
 * static helpers: static info, theme, the log switch, device type, KSL file support and a debug
 * broadcast receiver.
 */
package com.lanretix.market;

import android.app.Application;

import com.lanretix.market.data.KslFile;
import com.lanretix.market.device.AstType;
import com.lanretix.market.util.DebugActionReceiver;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.KStaticInfo;

/**
 * Android アプリケーションクラスです。
 */
public class App extends Application {

    /** アプリケーションインスタンス */
    private static App mInstance;

    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned before the helper setup, so getInstance returns this object from then on;
        // before onCreate it returns null.
        mInstance = this;

        KStaticInfo.initialize(this);
        getApplicationContext().setTheme(android.R.style.Theme);
        // デバッグモードならログを出力する
        KLog.isLoggable = KStaticInfo.isDebuggable();

        // 端末情報取得
        AstType.init(this);

        KslFile.initialize(this);

        DebugActionReceiver.setReceiver(getApplicationContext());
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    /**
     * Application#インスタンスを返します。
     * 
     * @return インスタンス
     */
    public static App getInstance() {
        return mInstance;
    }

}
