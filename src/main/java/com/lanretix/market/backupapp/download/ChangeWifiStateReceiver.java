/*
 * Watches Wi-Fi state broadcasts and reports to an optional listener given at construction. A
 * disabled state calls onDisconnected at once. An enabled state starts a task that checks about
 * once a second, up to 60 times, for a Wi-Fi network, and calls onConnected on the first success.
 * Enabling, disabling and any other state are ignored.
 */
package com.lanretix.market.backupapp.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import com.lanretix.market.util.MarketAsyncTask;
import com.lanretix.market.util.NetworkUtil;

/**
 * wifi状態の繋り替わり検知
 * 
 * 
 */
public class ChangeWifiStateReceiver extends BroadcastReceiver
{
    /**
     * wifi状態の変化を通知するリスナ
     * 
     * 
     */
    public interface OnChangeWifiStateListener
    {
        void onDisconnected();

        void onConnected();
    }

    private OnChangeWifiStateListener mListener = null;


    public ChangeWifiStateReceiver(OnChangeWifiStateListener listener)
    {
        super();
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // If the key is absent getInt gives 0, which equals WIFI_STATE_DISABLING and so is
        // ignored.
        int state = intent.getExtras().getInt(WifiManager.EXTRA_WIFI_STATE);
        switch (state)
        {
            case WifiManager.WIFI_STATE_ENABLED:
            {
                // Enabled does not yet mean connected, so the connection is polled rather than
                // reported here.
                new CheckWifiStateTask(context).execute(new Void[0]);
            }
            break;
            case WifiManager.WIFI_STATE_DISABLED:
            {
                if (mListener != null) mListener.onDisconnected();
            }
            break;
            // enablingかdisablingの状況なので、何もしない
            case WifiManager.WIFI_STATE_ENABLING:
            case WifiManager.WIFI_STATE_DISABLING:
            default:
                break;
        }
    }

    /**
     * wifi接続状態を60秒間監視するAsyncTaskクラス
     * 
     * 
     */
    private class CheckWifiStateTask extends MarketAsyncTask<Void, Void, Void>
    {
        private Context mContext = null;


        public CheckWifiStateTask(Context context)
        {
            super();
            mContext = context;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            // 60 checks with a 1000 ms sleep after each failure cover about 60 seconds.
            for (long count = 0; 60 > count; count++)
            {
                NetworkUtil networkUtil = new NetworkUtil();
                if (networkUtil.checkNetWorkType(mContext, ConnectivityManager.TYPE_WIFI))
                {
                    if (mListener != null) mListener.onConnected();
                    return null;
                }
                else
                {
                    try
                    {
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException e)
                    {
                        // An interrupt is only printed; the loop keeps counting instead of
                        // stopping early.
                        e.printStackTrace();
                    }
                }
            }

            // If Wi-Fi never connects within the window, the listener is not called at all.
            return null;
        }
    }
}
