/*
 * Routes package installer broadcasts to listeners waiting on a specific package name. Callers
 * register through addCallback into a static copy-on-write list shared by every receiver instance.
 * onReceive reads the package name extra, finds the first listener whose getPackageName matches,
 * and passes it the intent extras. It then drops that listener from the list, so each registration
 * receives at most one result.
 */
package com.lanretix.market.device;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.text.TextUtils;

import com.lanretix.market.util.KLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * パッケージインストーラー通知を受け取るレシーバ
 */
public class PackageInstallerReceiver extends BroadcastReceiver {
	// ログ用タグ
	private static final String TAG = "PackageInstallerReceiver";

	// リスナリスト
	private static List<KddiInstaller.PackageInstallerListener> mListeners = new CopyOnWriteArrayList<KddiInstaller.PackageInstallerListener>();

	/**
	 * 追加Callback
	 * 
	 * @param callback
	 */
	public static void addCallback(KddiInstaller.PackageInstallerListener callback) {
		if (mListeners == null) {
			mListeners = new CopyOnWriteArrayList<KddiInstaller.PackageInstallerListener>();
		}
		// Duplicates are not filtered; a listener added twice loses one entry per matching
		// broadcast.
		mListeners.add(callback);
	}

	@SuppressLint("NewApi")
	@Override
	public void onReceive(Context context, Intent intent) {
		KLog.d(TAG, "onReceive");

		// 存在しない場合は何もしない
		if (mListeners == null || mListeners.isEmpty()) {
			return;
		}
		// パッケージマネージャが出す対象パッケージ名を取得する
		String pkgName = intent.getExtras().getString(PackageInstaller.EXTRA_PACKAGE_NAME, "");
		// キーが空の場合何もしない
		if (TextUtils.isEmpty(pkgName)) {
			return;
		}
		KddiInstaller.PackageInstallerListener removeListener = null;
		for (KddiInstaller.PackageInstallerListener listener : mListeners) {
			String targetPkgName = listener.getPackageName();
			// リスナー保持側がemptyの場合次へ
			if (TextUtils.isEmpty(targetPkgName)) {
				continue;
			}
			// パッケージ名が等しかったら
			if (pkgName.equals(targetPkgName)) {
				listener.onResult(intent.getExtras());
				// パッケージ一致があった場合はfor文抜ける
				removeListener = listener;
				break;
			}
		}
		// リスナリストに対象があれば消去する
		if (removeListener != null) {
			// Only the matched listener is removed; listeners with an empty package name are
			// skipped and stay registered.
			mListeners.remove(removeListener);
		}
	}

}
