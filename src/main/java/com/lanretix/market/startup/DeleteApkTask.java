/*
 * Startup background task that removes leftover APK files from the download directory, keeping
 * APKs that are being installed and the one belonging to an interrupted download. It then cleans
 * the APK cache and download-only APKs and runs the multi-pay expiry step. An old database file is
 * deleted first, before any check on the download directory. If the Context is gone, the directory
 * is unavailable or there is no save path, the task returns early and skips every step after that
 * point.
 */
package com.lanretix.market.startup;

import android.content.Context;
import android.text.TextUtils;

import com.lanretix.market.data.DownloadAbortData;
import com.lanretix.market.data.DownloadAbortManager;
import com.lanretix.market.service.DownloadHelper;
import com.lanretix.market.ui.MultiPayWebViewManager;
import com.lanretix.market.util.KFileUtil;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.MarketAsyncTask;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Set;

public class DeleteApkTask extends MarketAsyncTask<Void, Void, Void> {

    /**
     * Held weakly so that a pending task does not keep the Context alive; doInBackground does
     * nothing once it has been collected.
     */
    private	WeakReference<Context> mContext = null;

    public DeleteApkTask(Context context) {

        mContext = new WeakReference<Context>(context);
    }

    @Override
    protected Void doInBackground(Void... params) {

        KLog.beginProcess("不要なapkファイルの削除", null);

        final Context context = mContext.get();
        if (context == null) {
            return null;
        }

        // Runs before the directory checks, so the old database file is removed even when the
        // early returns below are taken.
        deleteOldVersionTrash(context);

        final DownloadHelper helper = new DownloadHelper(context);
        // Returning here also skips the cache cleanup, the download-only cleanup, the multi-pay
        // expiry and the closing log call.
        if (!helper.enableDownloadDirectory()) {
            return null;
        }

        // ダウンロードディレクトリの取得
        final String savePath = helper.getSavePath();
        if (savePath == null) {
            return null;
        }

        // インストール中のファイルリストを対象から除外
        final Set<String> excludeFiles = KFileUtil.getInstallingApkFiles();

        final File saveDir = new File(savePath);
        if ((saveDir.exists()) && (saveDir.isDirectory())) {

            final String[] fileNames = saveDir.list();
            final DownloadAbortManager abortManager = new DownloadAbortManager(context);
            final DownloadAbortData metaData = abortManager.getAbortData(); // DL中断時のデータを取得
            String fileAbortingName = null;
            // The interrupted download's file name is the decimal hashCode of its package name,
            // for example a hashCode of -12345 gives "-12345.apk"; with no stored package name,
            // fileAbortingName stays null.
            if (!TextUtils.isEmpty(metaData.getPkgName())) {
                fileAbortingName = Integer.toString(metaData.getPkgName().hashCode()); // DL中断中のものはいじらない
            }

            // Only exact ".apk" or ".APK" endings are deleted, so a name ending in ".Apk"
            // survives; names in excludeFiles are skipped before any other test.
            for (final String fileName : fileNames) {
                if (excludeFiles.contains(fileName)) {
                    continue;
                }
                if (fileName.equals(fileAbortingName + ".apk") || fileName.equals(fileAbortingName + ".APK")) {
                    KLog.d("DL中断再開", "DL中断バイナリファイルのため削除をスキップします。ファイル名=>(" + fileName + ")");
                } else if (fileName.endsWith(".apk") || fileName.endsWith(".APK")) {
                    // The result of delete is not checked, so a file that cannot be removed stays
                    // in place without any log entry.
                    new File(savePath + "/" + fileName).delete();
                }
            }
        }

        // apkファイルのキャッシュをクリーン
        KFileUtil.cleanCacheApk(excludeFiles);

        // apkのみ削除
        KFileUtil.cleanDlOnlyApk();

        // マルチペイの期限切れ処理
        MultiPayWebViewManager.getInstance().expiredProcess();

        KLog.endProcess("不要なapkファイルの削除", null);

        return null;
    }

    /**
     *
     * 古いバージョンの余計なファイルを削除する
     */
    private void deleteOldVersionTrash(Context context) {

        // getDatabasePath resolves the name inside the app's own database directory.
        File file = context.getDatabasePath("marketAuth.db");
        if (file.exists()) {
            file.delete();
        }
    }
}
