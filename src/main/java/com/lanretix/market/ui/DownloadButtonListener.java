package com.lanretix.market.ui;

import com.lanretix.market.data.ApplicationInfo;

/**
 * ダウンロードボタンクリック時に処理を行うインターフェース
 *
 */
public interface DownloadButtonListener{
	/**
	 * ダウンロード開始クリックリスナ
	 *
	 * @param anAppInfo アプリケーション情報
	 * @param anPositon アプリケーションの位置
	 * @param anId ID
	 */
	public void onClickDownloadButton(ApplicationInfo anAppInfo, int anPositon, String anId);
}
