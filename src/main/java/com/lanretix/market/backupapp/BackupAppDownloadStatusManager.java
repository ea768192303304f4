/*
 * Holds process-wide flags for the backup app download and forwards start, stop and cancel events
 * to one listener. start marks work in progress and fires onReady, stop clears it, marks stopped
 * and fires onStopped, finish only clears the working flag, and cancel only fires onCanceled
 * without touching the flags. With no listener set the flags still change but the events are
 * dropped.
 */
package com.lanretix.market.backupapp;

/**
 * APPダウンロード状態を管理するクラス.
 * シングルトンである.
 *
 */
public class BackupAppDownloadStatusManager {
	/** このクラスの唯一のインスタンス. */
	private static BackupAppDownloadStatusManager instance;
	
	/** 状態通知を受け取るリスナ. */
	private BackupAppDownloadEventListener mListener = null;
	
	/** 実行中かどうかのフラグ. */
	private boolean mProcessing = false;
	
	/** 停止が完了しているかどうかのフラグ. */
	private boolean mStopped = false;
	
	/**
	 * APPダウンロード状態通知を処理するリスナ通知インタフェース.
	 *
	 */
	public interface BackupAppDownloadEventListener {
		
		/**
		 * 処理準備完了通知.
		 * 
		 */
		public void onReady();
		
		/**
		 * 停止完了通知.
		 * 
		 */
		public void onStopped();
		
		/**
		 * 中止通知.
		 * 
		 */
		public void onCanceled();
	}
	
	/**
	 * シングルトンのインスタンスを取得する.
	 * 
	 * @return シングルトンインスタンス.
	 */
	public static BackupAppDownloadStatusManager getInstance() {
		// Checked again inside the lock so two threads racing here create only one instance.
		if(instance == null) {
			synchronized (BackupAppDownloadStatusManager.class) {
				if(instance == null) {
					instance= new BackupAppDownloadStatusManager();
				}
			}
		}
		return instance;
	}

	/**
	 * 解放.
	 * 
	 */
	public static void release() {
		// The next getInstance builds a fresh manager with no listener and cleared flags, and
		// isWorking returns false until that manager is started.
		instance = null;
	}
	
	/**
	 * 実行中か.
	 * 
	 * @return true=実行中
	 */
	public static boolean isWorking(){
		// Reads the flag without creating an instance, so callers can query it before anyone has
		// called getInstance.
		return (instance != null) && (instance.mProcessing);
	}
	
	/**
	 * リスナを設定する.
	 * 
	 * @param listener リスナ
	 */
	public void setListener(BackupAppDownloadEventListener listener) {
		mListener = listener;
	}
	
	/**
	 * 処理開始通知をする.
	 * 
	 */
	public void start() {
		mProcessing = true;
		mStopped = false;
		sendReady();
	}
	
	/**
	 * 処理完了通知をする.
	 * 
	 */
	public void finish() {
		mProcessing = false;
	}
	
	/**
	 * 中止完了通知をする.
	 * 
	 */
	public void stop() {
		mProcessing = false;
		mStopped = true;
		sendStopped();
	}
	
	/**
	 * 中止通知をする.
	 * 
	 */
	public void cancel() {
		sendCanceled();
	}
	
	/**
	 * 停止が完了しているかを確認する.
	 * 
	 * @return 停止完了判定
	 */
	public boolean isStopped() {
		return mStopped; 
	}
	
	/**
	 * 処理準備完了を設定する.
	 * 
	 */
	private void sendReady() {
		if(mListener != null) {
			mListener.onReady();
		}
	}
	
	/**
	 * 停止完了を設定する.
	 * 
	 */
	private void sendStopped() {
		if(mListener != null) {
			mListener.onStopped();
		}
	}
	
	/**
	 * 中止完了を設定する.
	 * 
	 */
	private void sendCanceled() {
		if(mListener != null) {
			mListener.onCanceled();
		}
	}
}
