package com.lanretix.market.backupapp;

/**
 * 処理でダウンロードしたアプリのダウンロード状態情報.
 *
 */
public class AppDownloadStateInfo {

	/**
	 *  ダウンロードの結果状態を表す列挙型.
	 */
	public enum DownloadState {
	
		/** 初期状態. */
		STATE_INIT,
		
		/** ダウンロード完了. */
		STATE_DONE,
		
		/** 異常 (サーバ側). */
		STATE_SERVER_ERROR,
		
		/** 異常 (通信). */
		STATE_CONNECT_ERROR;
	}
	
	/** アプリID. */
	private String id;
	
	/** 処理状態. */
	private DownloadState state;
	
	/**
	 * コンストラクタ.
	 * 
	 * @param id アプリID
	 */
	public AppDownloadStateInfo(String id) {
		this.id = id;
		// Every entry starts as STATE_INIT until changeStates records a result.
		this.state = DownloadState.STATE_INIT;
	}
	
	/**
	 * アプリIDを取得.
	 * @return アプリID
	 */
	public String getId() {
		return id;
	}
	
	/**
	 * ダウンロードの結果状態を取得.
	 * @return ダウンロードの結果状態
	 */
	public DownloadState getState() {
		return state;
	}
	
	/**
	 * ダウンロード状態を変更する.
	 * 
	 * @param state ダウンロードの状態
	 */
	public void changeStates(DownloadState state) {
		// No transition is checked, so any state may replace any other, including a return to
		// STATE_INIT.
		this.state = state;
	}
}
