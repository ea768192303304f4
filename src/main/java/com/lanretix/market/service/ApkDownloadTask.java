/*
 * Downloads one APK through Downloader and reports the outcome to an EventListener. The caller
 * sets the URL, save path and restart flag and then executes the task. doInBackground adds the id
 * headers, an authority flag that depends on whether the device is rooted, an optional dt header
 * and, for a resumed CDN download, a Range header, and then starts the downloader. Downloader
 * callbacks record the content type, any error and any cancellation in fields, which onPostExecute
 * reads to pick exactly one of onCanceled, onDownloaded or onError. A non-APK response body is
 * read as error XML and its file deleted.
 */
package com.lanretix.market.service;

import android.content.Context;
import android.text.TextUtils;
import android.util.TimingLogger;

import com.lanretix.market.R;
import com.lanretix.market.data.DataManager;
import com.lanretix.market.data.DownloadAbortManager;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.KStaticInfo;
import com.lanretix.market.util.KTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * APKファイルをダウンロードし、ファイル保持を行うクラス<br>
 * APK以外のコンテンツタイプのレスポンスを受け取った場合、サーバーエラーとみなしエラーファイルとして保持する
 */
public class ApkDownloadTask extends KTask<String, Integer, String> {

    /**
     * Callbacks are made from onProgressUpdate and onPostExecute.
     */
    public interface EventListener {

        /**
         * ダウンロード進捗通知
         * @param task 進捗を通知したタスク
         * @param value 進捗率
         */
        public void onProgress(ApkDownloadTask task, int value);

        /**
         * ダウンロード完了通知
         * @param task 完了を通知したタスク
         */
        public void onDownloaded(ApkDownloadTask task);

        /**
         * エラー通知
         * @param task 完了を通知したタスク
         * @param exception 例外クラス
         */
        public void onError(ApkDownloadTask task, Exception exception, boolean isRevert);

        /**
         * キャンセル通知
         * @param task キャンセルを通知したタスク
         */
        public void onCanceled(ApkDownloadTask task, boolean isRevert);

    }

    private static final String TAG = "APK_DOWNLOAD_TASK";

    private Context context = null;

    private EventListener listener = null;

    private Exception exception = null;

    private String packageName = null;

    private String appName = null;

    private int id = 0;

    private String downloadUrl = null;

    private String fileName = null;

    private Downloader downloader = null;

    /**
     * Starts true and is re-checked only when Downloader reports progress 0, so a download that
     * never reports 0 still counts as APK.
     */
    private boolean isApk = true;

    private String errorXml = null;

    private String savePath = null;

    private boolean isCanceled = false;

    private boolean targetDlRestart = false;

    private int progress = 0;

    private String appId = null;

    /**
     * Set by the downloader's error and cancel callbacks and passed on unchanged to the listener.
     */
    private boolean isRevert = false;

    private String rootType = null;

    private String dt = null;

    private TimingLogger mTimingLogger = null;


    /**
     * ダウンロード状況通知リスナー
     */
    private Downloader.EventListener dlListener =
        new Downloader.EventListener() {

        /**
         * 進捗コールバック<br>
         * 進行状況を通知する<br>
         * 0の場合はコンテンツタイプのチェックを行う
         * @param value 進行度
         */
        public void onProgress(int value) {

            // Only a progress value of 0 compares the response content type with the APK MIME
            // string from resources; later values keep that result.
            if (value == 0) {
                String apkMimeType = context.getString(R.string.content_type_apk);
                String type = downloader.getContentType();
                isApk = apkMimeType.equals(type);
            }

            progress = value;

            publishProgress(value);
        }

        /**
         * エラーコールバック
         * @param e 例外クラス
         */
        public void onError(Exception e, boolean isStop) {
            exception = e;

            isRevert = isStop;
        }

        /**
         * ダウンロードキャンセル<br>
         * キャンセルが呼び出された際のコールバック
         */
        public void onCanceled(boolean isStop) {
            isCanceled = true;

            isRevert = isStop;
        }
    };

    /**
     * コンストラクタ
     * @param context コンテキスト
     * @param packageName       変更単位ID(パッケージ名)
     * @param name              アプリ名称
     * @param listener ダウンロード状況通知リスナー
     */
    public ApkDownloadTask(Context context, String packageName, String name,
            EventListener listener, String appId, String rootType, String dt) {

        this.context = context;
        // The id is the package name's hashCode, so the same package always gets the same id and
        // file name, and a negative hash gives a name such as -5.apk.
        this.id = packageName.hashCode();
        this.fileName = String.valueOf(id) + ".apk";
        this.packageName = packageName;
        this.appName = name;
        this.listener = listener;
        this.appId = appId;
        this.rootType = rootType;
        this.dt = dt;
    }

    /**
     * パッケージ名
     * @return パッケージ名
     */
    public String getPackageName() {
        return packageName;
    }

    /**
     * アプリ名称を取得
     * @return アプリ名称
     */
    public String getAppName() {
        return appName;
    }

    /**
     * タスクIDを取得
     * @return タスクID
     */
    public int getId() {
        return id;
    }

    /**
     * ファイル名を取得<br>
     * タスクIDからファイル名を生成する
     * @return ファイル名
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * ダウンロードURLを設定
     * @param downloadUrl ダウンロードURl
     */
    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    /**
     * ダウンロードURLを取得
     * @return ダウンロードURL
     */
    public String getDownloadUrl() {
        return downloadUrl;
    }

    /**
     * ダウンロード再開フラグ設定
     * @param targetDlRestart targetDlRestart
     */
    public void settargetDlRestart(boolean targetDlRestart) {
        this.targetDlRestart = targetDlRestart;
    }

    /**
     * ダウンロードファイルのサイズを取得
     * @return ファイルサイズ
     */
    public int getApkSize() {

        // 0 until doInBackground has created the downloader.
        return (downloader != null)? downloader.getApkSize() : 0;
    }

    /**
     * APK以外のレスポンスをチェック
     * @return true：APK以外の場合だけfalsを返す false：APKアプリデータもしくは不明
     */
    public boolean isApk() {
        return isApk;
    }

    /**
     * エラーXMLを取得
     * @return エラーXML
     */
    public String getErrorXml() {
        return errorXml;
    }

    /**
     * 保存するディレクトリを指定
     * @param path 保存するディレクトリ
     */
    public void setSavePath(String path) {
        savePath = path;
    }

    /**
     * プログレス取得
     * @return プログレス
     */
    public int getProgress() {
        return progress;
    }

    /**
     * キャンセル処理<br>
     * Downloaderオブジェクトがある場合のみキャンセル処理を行う
     */
    public void cancel() {
        // A call made before doInBackground creates the downloader has no effect.
        if (downloader != null) {
            downloader.cancel();
        }
    }

    /**
     * バックグラウンド処理本体<br>
     * 先にセットされたパラメータ類で指定されたMONTからファイルをダウンロードする
     * @return ダウンロードファイル名を返す
     */
    protected String doInBackground(String unusedParam) {

        // Runs the download at the lowest thread priority.
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

        mTimingLogger = KLog.startSimpleSubstanceTimingLogger(TAG);

        KLog.putSimpleSubstanceTimingLogger(mTimingLogger,
                "apkダウンロード開始" + "　パッケージ名:" + unusedParam);

        String authority = null;
        boolean cdnFlg = false;

        DataManager dataManager = DataManager.getInstance();

        String srid = dataManager.srid;
        String xId  = dataManager.getAuOneId();

        // The x-authority header is the string false on a rooted device and true otherwise.
        if (KStaticInfo.isRootedDevice) {
            authority = "false";
        } else {
            authority = "true";
        }

        // Only the CDN route goes through the dt check and the resume handling below.
        if (context.getString(R.string.delivery_root_type_cdn).equals(rootType)) {
            cdnFlg = true;
        }

        downloader =
            new Downloader(context, downloadUrl, targetDlRestart, appId);

        downloader.setRequestHeader("x-auone-id", xId);

        downloader.setRequestHeader("x-sr-id", srid);

        downloader.setRequestHeader("x-authority", authority);

        if (!TextUtils.isEmpty(dt)) {
            downloader.setRequestHeader("x-dt", dt);
        }

        downloader.setProgressListener(dlListener);

        if (cdnFlg) {
            KLog.d("向き先:CDNサーバー", rootType);

            // A CDN download with no dt returns null before starting, which onPostExecute reports
            // as an error with no exception.
            if (TextUtils.isEmpty(dt)) {
                return null;
            }

            DownloadAbortManager abortManager = new DownloadAbortManager(context);

            File apkFile = new File(savePath, fileName);

            // Resumes only when abort data exists for this app id and a partial file is already at
            // the save path.
            if (abortManager.checkAvailableAbortData(appId) && apkFile.exists()) {
                KLog.d("中断再開アプリ", appId);

                int allDownloadSize = abortManager.getAbortData().getTotalSize();

                // Asks for the remaining bytes; with 4000 bytes on disk and a total of 10000 the
                // header is bytes=4000-9999, because the Range end is inclusive.
                downloader.setRequestHeader("Range", "bytes=" + String.valueOf(apkFile.length()) + "-" + String.valueOf(allDownloadSize - 1));
            }

        }

        downloader.setFileName(fileName);

        if (savePath != null) {
            downloader.setSavePath(savePath);
        }

        KLog.putSimpleSubstanceTimingLogger(mTimingLogger,
                "リクエストヘッダセット完了" + "　パッケージ名:" + packageName);

        // A failed start returns null, and onPostExecute treats any null result as an error.
        if (!downloader.start()) {
            return null;
        }

        // A non-APK body is a server error response saved to the same file; it is read into
        // errorXml and the file is deleted, but the file name is still returned.
        if (!isApk()) {
            try {
                errorXml = readErrorFile();
            } catch (IOException e) {
                exception = e;
            }
        }

        return this.fileName;
    }

    /**
     * ダウンロード終了時に呼び出される<br>
     * 例外の有無に応じてリスナーにコールバックするモードを変更する<br>
     * ファイルが未生成の状態の場合はエラーとみなす
     * @param result fileName
     */
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        // Cancellation is checked first, so a cancelled task reports only onCanceled even when an
        // error was also recorded.
        if (isCanceled) {
            if (listener != null) {
                listener.onCanceled(this,isRevert);
            }
        } else if ((result != null) && (exception == null)) {
            if (listener != null) {
                if (isApk()) {
                    listener.onDownloaded(this);

                    // The timing log is closed only on APK success.
                    KLog.putSimpleSubstanceTimingLogger(mTimingLogger,
                            "apkダウンロード完了" + "　パッケージ名:" + packageName);

                    KLog.endSimpleSubstanceTimingLogger(mTimingLogger);

                } else {
                    listener.onError(this, exception,isRevert);
                }
            }
        } else {
            if (listener != null) {
                listener.onError(this, exception,isRevert);
            }
        }
    }

    /**
     * ダウンロード進捗通知
     */
    protected void onProgressUpdate(Integer value) {

        KLog.putSimpleSubstanceTimingLogger(mTimingLogger,
                "apkダウンロード　パッケージ名:" + packageName + " 進捗率:" + value);

        if (listener != null) {
            listener.onProgress(this, value);
        }
    }

    /**
     * ファイルからXMLを読み込む
     * @return エラーXML
     * @throws IOException IOException
     */
    private String readErrorFile() throws IOException {

        FileInputStream in = null;
        String xml = null;

        try {
            in = new FileInputStream(new File(savePath, fileName));
            // The buffer is sized by available() and filled by a single read, and the bytes are
            // decoded as UTF-8.
            byte[] buf = new byte[in.available()];
            in.read(buf);
            xml = new String(buf, "UTF-8");
        } finally {
            if (in != null) {
                in.close();
            }
        }

        // Context.deleteFile acts on the app's private files directory, so a set savePath is deleted directly.
        if (savePath != null) {
            new File(savePath, fileName).delete();
        } else {
            context.deleteFile(fileName);
        }

        return xml;
    }

}
