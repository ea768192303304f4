/*
 * Calls a listener with the context given at construction whenever a broadcast carries a Wi-Fi
 * state of enabled; after release the receiver ignores broadcasts.
 */
package com.lanretix.market.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;

/**
 * Wi-Fi状態レシーバー
 */
public class WifiStateReceiver extends BroadcastReceiver {
	
	/**
	 * ステータスリスナー
	 *<br>Wi-Fiが接続された際に行う処理を表すのにリスナーを用いる
	 */
	public interface StatusListener{
		/**
		 * Wi-Fiが接続された
		 * @param context　コンテキスト
		 */
		public void onWifiReady(Context context);
	}
	
	private StatusListener mStatusListener = null;
	private Context mContext = null;
	
	/**
	 * リスナーをセットする
	 */
	public WifiStateReceiver(StatusListener stusListener,Context context) {
		mStatusListener = stusListener;
		mContext = context;
	}
	
	/**
	 *　リスナーを開放する
	 */
	public void release(){
		// Clears both references; onReceive returns early once the listener is null.
		mStatusListener = null;
		mContext = null;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if(mStatusListener == null)return;
		// 状態変化 WiFi接続完了
		Bundle bundle = intent.getExtras();
		// A missing state extra reads as 0, which is not the enabled state, so nothing is
		// reported.
		int wifiState = bundle.getInt(WifiManager.EXTRA_WIFI_STATE);
		if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
			//リスナーに通知する
			mStatusListener.onWifiReady(mContext);
		}
	}

}
