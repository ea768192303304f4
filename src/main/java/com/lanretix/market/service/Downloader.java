/*
 * Downloads one URL into a file under a save directory, appending to any partial file already
 * there so that an interrupted download can continue from its current length. start() runs
 * download() and then handles failure and cancellation: for non-resumable downloads it deletes the
 * partial file, and for resumable ones it may restore the `.tmp` copy taken before appending when
 * storage is short. start() removes that copy in its finally block whenever the URL is set.
 * Progress, errors and cancellation reach the caller through EventListener, and cancel() sets a
 * flag that the read loop checks between chunks. Headers, file name, save path and listener must
 * be set before start(), since the file and `.tmp` paths are built from them at download time.
 */
package com.lanretix.market.service;

import android.content.Context;
import android.os.StatFs;

import com.lanretix.market.data.DownloadAbortManager;
import com.lanretix.market.exception.InsufficientStorageException;
import com.lanretix.market.util.KCheckUtil;
import com.lanretix.market.util.KLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * HTTPによるファイルダウンロードを行うクラスです。<br>
 *
 */
public class Downloader {

    /** ログ用タグ。 */
    private static final String TAG = "Downloader";

    /** 予約ヘッダ名。 */
    public static final String X_DT = "x-dt";

    /** ダウンロード時のデフォルトバッファサイズ。 */
    private static final int DEFAULT_BUFFER_SIZE = 16 * 1024;
    /** 通知間隔(単位:ミリ秒)。 */
    private static final int NOTIFY_SPAN_MS = 1000;

    /** URL。 */
    private String url = null;
    /** ファイル名。 */
    private String fileName = "data.dat";
    /** ファイルサイズ。 */
    private int contentLength = 0;
    /** コンテンツタイプ。 */
    private String contentType = null;
    /** ダウンロード時のタイムアウト。(単位:ミリ秒) */
    private int timeout = 1000 * 30;
    /** ダウンロード開始/進捗/エラー時のリスナー */
    private EventListener listener = null;
    /** 保存する場所 */
    private String savePath = null;
    /** キャンセルしたかどうかのフラグ */
    private boolean isCancel = false;
    /** 中断情報の退避有無 */
    private boolean isNoDeleteApk = false;
    /** ダウンロード再開可能対象機能かどうか(true = 対象機能) */
    private boolean targetDlRestart = false;
    /** バイナリ（一時ファイル）サイズ（ダウンロード再開の為のヘッダー追加用） */
    private int apkSize = 0;
    /** アプリID */
    private String appId = null;
    /** コンテキスト */
    private Context mContext = null;
    /** ヘッダ。 */
    private HashMap<String, String> requestHeaders = new HashMap<String, String>();

    /**
     * Downloaderクラスの新しいインスタンスを初期化します。
     * @param aContext コンテキスト
     * @param aUrl URL
     */
    public Downloader(Context aContext, String aUrl, boolean aTargetDlRestart, String aAppId) {
        // The save path is set after these fields and defaults to the app's internal files
        // directory until setSavePath() replaces it.
        this.url = aUrl;
        this.targetDlRestart = aTargetDlRestart;
        this.mContext = aContext;
        this.appId = aAppId;
        // デフォルトは内部ストレージのパス
        this.savePath = aContext.getFilesDir().getPath();
    }

    /**
     * ヘッダを設定します。
     * @param aName ヘッダ名
     * @param aValue ヘッダ値
     */
    public void setRequestHeader(String aName, String aValue) {
        // Stored headers are applied to the connection in map iteration order when download()
        // runs. Putting the same name twice keeps only the later value.
        this.requestHeaders.put(aName, aValue);
    }

    /**
     * セットしたヘッダを除去します。
     * @param aName ヘッダ名
     */
    public void removeRequestHeader(String aName) {
        this.requestHeaders.remove(aName);
    }

    /**
     * 保存する際のファイル名を設定します。
     * @param aFileName 保存ファイル名
     */
    public void setFileName(String aFileName) {
        // The name is used for the target file and also for its `.tmp` backup, so changing it
        // after start() leaves the earlier files untouched.
        this.fileName = aFileName;
    }

    /**
     * 保存するファイル名を取得します。
     * @return ファイル名
     */
    public String getFileName() {
        return this.fileName;
    }

    /**
     * コンテンツのサイズを取得します。
     * @return コンテツのサイズ(Byte/単位)
     */
    public int getContentLength() {
        return this.contentLength;
    }

    /**
     *  バイナリ（一時ファイル）サイズ（ダウンロード再開の為のヘッダー追加用）を取得します。
     *
     * @return バイナリ（一時ファイル）サイズ
     */
    public int getApkSize() {
        // Holds the bytes already on disk before this session plus the length the server reported,
        // for example 3000 + 7000 = 10000. It stays 0 until download() reaches that point.
        return this.apkSize;
    }

    /**
     * コンテンツのタイプを取得します。
     * @return コンテツのタイプ
     */
    public String getContentType() {
        return this.contentType;
    }

    /**
     * 進捗リスナーを登録します。
     * @param aListener リスナー
     */
    public void setProgressListener(EventListener aListener) {
        this.listener = aListener;
    }

    /**
     * 保存するディレクトリを設定します。
     * @param aSavePath 保存先ディレクトリ
     */
    public void setSavePath(String aSavePath) {
        this.savePath = aSavePath;
    }

    /**
     * ダウンロードを開始します。
     * @return 正常に終了すればtrue そうでなければfalse
     */
    public boolean start() {
        // With no URL this returns before the try block, so no temp cleanup or listener call
        // happens.
        if (null == this.url) {
            return false;
        }
        try {
            try {
                KLog.d("DL再開可能フラグ", "DL再開可能フラグ：targetDlRestart = " + this.targetDlRestart);

                this.download(this.url, this.fileName);
            } catch (Exception e) {
                // Any exception from download() ends here, including InsufficientStorageException
                // and I/O failures mid-stream. The flag tells the listener whether the backup was
                // restored because space ran short.
                boolean isOverLimitLocal = false; // ローカルにある場合
                // 対象DL再開機能以外は一時ファイルを削除する。
                if (!targetDlRestart) {
                    KLog.d("DL中断再開", "DL中断再開対象外機能のため、一時ファイルを削除します。");
                    this.deleteDownloadFile();
                } else {
                    KLog.d("DL中断再開", "DL中断再開対象機能のため、一時ファイルは削除しません。ファイル名=>(" + fileName + ")");
                    isOverLimitLocal = this.revertFileIfOverLimitSize();
                }
                // エラーリスナーコール
                if ( null != this.listener ) {
                    listener.onError(e, isOverLimitLocal);
                }
                return false;
            }

            // ここでキャンセルを判定
            if (this.isCancel && !this.isNoDeleteApk) {
                boolean isOverLimitLocal = false;// ローカルにある場合
                // 対象DL再開機能以外は一時ファイルを削除する。
                if (!targetDlRestart) {
                    KLog.d("DL中断再開", "DL中断再開対象外のため、一時ファイルを削除します。");
                    this.deleteDownloadFile();
                } else {
                    KLog.d("DL中断再開", "DL中断再開対象機能のため、一時ファイルは削除しません。ファイル名=>(" + fileName + ")");
                    isOverLimitLocal = this.revertFileIfOverLimitSize();
                }

                if ( null != this.listener ) {
                    listener.onCanceled(isOverLimitLocal);
                }
                return false;

            }
            // Also reached when the loop ended by cancellation while isNoDeleteApk was set.
            return true;
        } finally {
            // 正常状態,エラー状態、どちらの場合でも削除する
            this.deleteTempFile();
        }
    }

    /**
     * ダウンロード処理キャンセル
     */
    public void cancel() {
        this.isCancel = true;
    }

    /**
     * 中断情報退避時に設定。
     *
     */
    public void noDeleteApk() {
        this.isNoDeleteApk = true;
    }

    /**
     * URLからストリームを取得し、ファイルに書き込みます。
     * @param aUrl URL
     * @param aFileName 書き込み先のファイル
     * @throws Exception 例外が発生した場合
     */
    private void download(String aUrl, String aFileName) throws Exception {
        // HTTPのkeep-aliveを無効にし、コネクションを再利用しないようにします。
        System.setProperty("http.keepAlive", "false");

        URLConnection con = null;
        InputStream in = null;
        FileOutputStream out = null;

        // Going through URI rejects malformed URL strings with an exception, which start() reports
        // through onError.
        URI uri = new URI(aUrl);
        URL url = uri.toURL();
        con = url.openConnection();
        for ( String k : this.requestHeaders.keySet() ) {
            con.setRequestProperty(k, this.requestHeaders.get(k));
            KLog.d(k, this.requestHeaders.get(k));
        }
        con.setConnectTimeout(this.timeout);
        con.setReadTimeout(this.timeout);

        byte[] buf = new byte[DEFAULT_BUFFER_SIZE];
        long dateTime = System.currentTimeMillis();
        // getContentLength() is -1 when the server does not report a length. In that case the
        // space check and the completion test in the loop work with -1.
        this.contentLength = con.getContentLength();
        this.contentType = con.getContentType();
        // The check covers only the bytes the server will send, not the partial file already on
        // disk.
        if (false == this.isEnoughSpace(this.contentLength)) {
            if (con instanceof HttpURLConnection) {
                ((HttpURLConnection) con).disconnect();
            }
            throw new InsufficientStorageException();
        }

        // 壊れたapkファイルが存在すれば削除
        deleteFileIfInvalid();

        // allSize counts bytes on disk including earlier sessions and is what onProgress receives.
        // totalSize counts only this session's bytes and is compared with contentLength.
        int rsize = 0;
        int allSize = 0;
        int totalSize = 0;
        try {
            // URLからストリームを取得
            in = con.getInputStream();

            // 指定したパスにファイルを作成
            File f = new File(this.savePath, aFileName);

            // バイナリ（DL中一時ファイル）が存在する場合、そのサイズから書き込みを再開する
            allSize = (int) f.length();
            // The backup is taken before any new bytes are appended, so
            // revertFileIfOverLimitSize() can roll back to the previous state.
            if (allSize > 0) {
                // 既存のバイナリを先にtempファイルへコピー
                createTempFile(f);
            }

            // The logging block has no effect on the download. It only reports sizes and the
            // file's last-modified time when logging is on.
            if (KLog.isLoggable) {

                KLog.d("DLファイルサイズ", "中断情報(DL開始前)：ファイルサイズ=>(" + allSize + ")");
                KLog.d("サーバからの送信サイズ", "中断情報(DL開始前)：サーバからの送信サイズ=>(" + getContentLength() + ")");

                // バイナリのファイルの最新更新時間
                Calendar cal = Calendar.getInstance();
                cal.setTime(new Date(f.lastModified()));
                KLog.i("DL中断再開", "中断情報(DL開始前)：バイナリ(apk)ファイル最終更新日時=>(" + new MessageFormat("{0, date, yyyy/MM/dd HH:mm:ss}").format(new Object[] { cal.getTime() }) + ")");

            }

            // DL中断中のファイルサイズにサーバ送信されたコンテンツの長さを加算する
            apkSize = allSize + this.contentLength; // バイナリ（一時ファイル）サイズ設定

            // ストリームを生成(追記)
            out = new FileOutputStream(f, true); // ★ここで追記

            // 読み込み開始サイズ
            if ( null != this.listener ) {
                // The first notification reports bytes already present, so a resumed download does
                // not appear to start from zero.
                KLog.d("Downloader#download", "読み込み開始サイズ" + allSize + ")");
                this.listener.onProgress(allSize);
            }

            // 読み出し開始
            while (-1 != (rsize = in.read(buf)) && (this.isCancel == false)) {

                // ストリームに書き込み
                out.write(buf, 0, rsize);

                // The loop reads before it tests isCancel, so a chunk read after cancel() is not
                // written.
                allSize += rsize;
                totalSize += rsize;

                // 進捗リスナーを呼び出し
                if ( null != this.listener ) {
                    long now = System.currentTimeMillis();
                    // Notifications are throttled to one per NOTIFY_SPAN_MS. The completion case
                    // forces one final report when this session's bytes equal the reported length,
                    // e.g. 7000 of 7000.
                    boolean isBegin = (now >= (dateTime + NOTIFY_SPAN_MS));
                    if ( isBegin || (totalSize == this.contentLength) ) {
                        this.listener.onProgress(allSize);
                        dateTime = now;
                    }
                }

                // 他のスレッドに処理を明け渡す
                Thread.yield();
            }
            if (KLog.isLoggable) {

                // バイナリのファイルの最新更新時間
                Calendar cal = Calendar.getInstance();
                KLog.d("DL中断再開", "中断情報(DL完了後)：ファイルサイズ=>(" + f.length() + ")");
                cal.setTime(new Date(f.lastModified()));
                KLog.i("DL中断再開", "中断情報(DL完了後)：バイナリ(apk)ファイル最終更新日時=>(" + new MessageFormat("{0, date, yyyy/MM/dd HH:mm:ss}").format(new Object[] { cal.getTime() }) + ")");

            }

        } finally {
            // ストリームを閉じる
            if (null != out) {
                // The output is closed before the input so the appended bytes are flushed even
                // when the read side fails.
                out.close();
            }
            if (null != in) {
                in.close();
            }
        }
    }

    /**
     * ダウンロードしたファイルを保存可能かどうかを判定します。
     *
     * @param dataSize コンテンツサイズ
     * @return true - 容量あり, false - 容量なし
     */
    private boolean isEnoughSpace(int dataSize) {
        // ダウンロードしたいファイルデータのサイズと空き容量を比較します。
        StatFs stat = new StatFs(this.savePath);
        // Needed space is rounded up to whole blocks. For 10000 bytes with 4096-byte blocks,
        // (10000 + 4095) / 4096 = 3.
        int blockSize = stat.getBlockSize();
        // If the length is unknown (-1) with 4096-byte blocks, this gives (−1 + 4095) / 4096 = 0
        // blocks. The check then passes when any block is free.
        int neededBlocks = (dataSize + blockSize - 1) / blockSize;
        int availableBlocks = stat.getAvailableBlocks();
        // The strict comparison needs one block more than the computed count, so 3 needed blocks
        // require at least 4 available.
        return (availableBlocks > neededBlocks);
    }

    /**
     * ダウンロードファイルを削除します。
     */
    public void deleteDownloadFile() {
        // Deletes only the main file. The `.tmp` backup is left for deleteTempFile().
        File file = new File(this.savePath, this.fileName);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * 一時ファイルを削除します。
     */
    private void deleteTempFile() {
        KLog.d(TAG, "tempファイル削除処理開始");

        // The backup is named after the target file with `.tmp` appended, matching
        // createTempFile() and revertFileIfOverLimitSize().
        File tempFile = new File(this.savePath, this.fileName + ".tmp");
        if (tempFile.exists()) {
            KLog.d(TAG, "ファイル存在->削除");
            tempFile.delete();
        }
    }

    /**
     * tempファイル作成
     *
     * @param orgFile コピー元ファイル
     */
    private void createTempFile(File orgFile) {
        FileChannel orgFC = null;
        FileChannel toFC = null;
        try {
            // コピー先
            KLog.d(TAG, "temp作成");
            // FileOutputStream without append truncates any earlier `.tmp` before the copy.
            File toFile = new File(this.savePath, this.fileName + ".tmp");
            orgFC = new FileInputStream(orgFile).getChannel();
            toFC = new FileOutputStream(toFile).getChannel();
            // Copies the whole current partial file from position 0.
            orgFC.transferTo(0, orgFC.size(), toFC);

        } catch (FileNotFoundException e) {
            // Copy failures are only printed, so download() continues without a usable backup.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (orgFC != null) {
                    orgFC.close();
                }
                if (null != toFC) {
                    toFC.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * apkファイルが制限値を超えていたら直前のファイル状態にリバートします。
     */
    private boolean revertFileIfOverLimitSize() {
        boolean isOverLimitLocal = false; // ローカルにある場合
        // The size is passed in kilobytes (bytes / 1024.0). When the check reports enough space,
        // the files are left as they are and false is returned.
        KLog.d(TAG, "apkリバート処理");
        // 空き容量がある場合は何もしない
        if (KCheckUtil.checkEnoughSaveBinarySpace(mContext, (this.getTempSize() / 1024.0))) {
            KLog.d(TAG, "空き容量があるのでリバートしない");
            return isOverLimitLocal;
        } else {
            isOverLimitLocal = true; // ローカルにある場合
        }
        // The appended file is deleted first so that renameTo can put the backup at the same path.
        File f = new File(this.savePath, this.fileName);
        if (f.exists()) {
            KLog.d(TAG, "ダウンロードしたファイルを削除");
            f.delete();
        }
        File newFile = new File(this.savePath, this.fileName + ".tmp");
        if (newFile.exists()) {
            KLog.d(TAG, "リバート：tempをリネーム");
            // If no backup exists, the main file is still deleted and true is returned.
            newFile.renameTo(f);
        }

        return isOverLimitLocal;
    }

    /**
     * 直前のtempファイルのサイズを取得します。
     *
     * @return tempファイルのサイズ(byte)
     */
    private double getTempSize() {
        // File.length() returns 0 when the `.tmp` file does not exist.
        File file = new File(this.savePath, this.fileName + ".tmp");

        return file.length();
    }

    /**
     * 無効なapkファイルがあれば削除します。
     */
    private void deleteFileIfInvalid() {
        KLog.d(TAG, "無効なapkがあれば削除");
        // Without an app ID the partial file is kept as is, and download() resumes from its
        // length.
        if (null == appId) {
            KLog.d(TAG, "アプリIDが設定されていないので、チェック対象外");
            return;
        }

        DownloadAbortManager downloadAbortMgr = new DownloadAbortManager(mContext);
        // A partial file is kept only when DownloadAbortManager reports valid interruption data
        // for this app ID.
        if (downloadAbortMgr.checkAvailableAbortData(appId)) {
            KLog.d(TAG, "中断情報が存在し、有効なapk");
            return;
        }

        // Deleting here, before download() reads the file length, makes the download restart from
        // byte 0.
        File f = new File(this.savePath, this.fileName);
        KLog.d(TAG, "中断バイナリが存在するか：" + f.exists());
        if (f.exists()) {
            KLog.d(TAG, "中断バイナリが存在するので削除");
            f.delete();
        }
    }

    /**
     * ダウンロード開始/進捗/エラー時のリスナー。
     */
    public interface EventListener {
        /**
         * ダウンロード進捗通知
         * @param aDownload ダウンロード済みファイルサイズ(byte)
         */
        void onProgress(int aDownload);

        /**
         * ダウンロードエラー通知
         * @param e Exception
         * @param isOverLimitLocal ローカルにある場合 (revertできたかどうか)
         */
        void onError(Exception e, boolean isOverLimitLocal);

        /**
         * ダウンロード中断通知
         */
        void onCanceled(boolean isOverLimitLocal);
    }

}
