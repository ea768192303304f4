/*
 * Runs APK downloads for bound clients through a binder interface and relays each download's
 * progress and outcome to every registered remote callback. A client binds, registers callbacks,
 * optionally sets a save path, and then calls startDownload. That call creates an ApkDownloadTask
 * keyed by package name, sends onPreDownload with the task id, and starts the task. Every task
 * reports back through one shared listener, which turns non-APK completions into server-response
 * errors and drops progress for non-APK content. cancelDownload looks the task up by package name,
 * cancels it and removes it from the map.
 */
package com.lanretix.market.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import java.util.HashMap;

/**
 * APKファイルダウンロードを行うサービス
 */
public class ApkDownloadService extends Service {

    /** ブロードキャストアクション */
    public static final String ACTION_PROGRESS_BROADCAST = "auonemarket_progress";

    /** データキー */
    public static final String PARAM_PROGRESS = "Progress";

    /** エラーコード 例外 */
    public static final int ERROR_CODE_EXCEPTION = -1;

    /** エラーコード サーバーレスポンス */
    public static final int ERROR_CODE_SERVER_RESPONSE = -2;

    /** エラーコード 不明 */
    public static final int ERROR_CODE_UNKNOWN = -99;

    /**
     * Tasks keyed by package name, accessed under a lock on the map itself; entries are removed
     * only by cancelDownload, not when a task finishes.
     */
    private HashMap<String, ApkDownloadTask> tasks =
        new HashMap<String, ApkDownloadTask>();

    /**
     * Remote clients to notify; each send method brackets its loop with beginBroadcast and
     * finishBroadcast, and a callback whose call throws RemoteException is unregistered.
     */
    private RemoteCallbackList<IApkDownloadServiceCallback> remoteCallbacks =
        new RemoteCallbackList<IApkDownloadServiceCallback>();

    /**
     * Shared by all tasks; each callback takes the package and app name from the task that raised
     * it.
     */
    private ApkDownloadTask.EventListener taskListener =
    new ApkDownloadTask.EventListener() {

        public void onDownloaded(ApkDownloadTask task) {
            // A finished download whose content type was not APK is reported as an error with no
            // exception, so onError takes the server-response branch and sends the error XML.
            if (task.isApk()) {
                sendDownloaded(task.getPackageName(), task.getAppName(), task.getId());
            } else {
                onError(task, null, false);
            }
        }

        public void onError(ApkDownloadTask task, Exception exception, boolean isRevert) {
            // With an exception the code is -1 and the message is the exception's class name;
            // without one the code is -2 and the message is the task's error XML, which may be
            // null. The initial ERROR_CODE_UNKNOWN is overwritten in both branches.
            int code = ERROR_CODE_UNKNOWN;
            String error = null;
            if (exception != null) {
                code = ERROR_CODE_EXCEPTION;
                error = exception.getClass().getName();
            } else {
                code = ERROR_CODE_SERVER_RESPONSE;
                error = task.getErrorXml();
            }
            sendError(task.getPackageName(), task.getAppName(), code, error, isRevert);
        }

        public void onProgress(ApkDownloadTask task, int value) {
            // Progress for a non-APK response is not forwarded, so clients see no progress for an
            // error body.
            if (task.isApk()) {
                sendProgress(task.getPackageName(), task.getAppName(), value, task.getApkSize());
            }
        }

        public void onCanceled(ApkDownloadTask task, boolean isRevert) {
            sendCanceled(task.getPackageName(), task.getAppName(), isRevert);
        }

    };

    private IApkDownloadServiceStub serviceInterface = null;

    /**
     * サービス生成イベント
     */
    public void onCreate() {

        super.onCreate();
    }

    /**
     * サービス開始イベント
     */
    public void onStart(Intent intent, int startId) {

        super.onStart(intent, startId);
    }

    /**
     * クライアントバインドイベント
     */
    public IBinder onBind(Intent intent) {

        // Each call makes a new stub, and the save path is stored in that stub.
        serviceInterface = new IApkDownloadServiceStub();
        return serviceInterface;
    }

    /**
     * サービス停止イベント
     */
    public void onDestroy() {

        super.onDestroy();
    }

    /**
     * エラー通知
     * @param packageName       変更単位ID(パッケージ名)
     * @param name              アプリ名称
     * @param error             エラーコード
     * @param errorMsg          エラーメッセージ
     */
    private void sendError(String packageName, String name, int error, String errorMsg, boolean isRevert) {

        // beginBroadcast returns the number of callbacks to visit and must be paired with
        // finishBroadcast before another broadcast begins.
        int count = remoteCallbacks.beginBroadcast();
        for (int i = 0; i < count; i++) {

            IApkDownloadServiceCallback callback =
                remoteCallbacks.getBroadcastItem(i);

            if (callback != null) {
                try {
                    callback.onError(packageName, name, error, errorMsg,isRevert);
                } catch (RemoteException e) {
                    // 呼び出し先が既に存在しない場合
                    remoteCallbacks.unregister(callback);
                }
            }
        }
        remoteCallbacks.finishBroadcast();
    }

    /**
     * キャンセル通知
     * @param packageName       変更単位ID(パッケージ名)
     * @param name              アプリ名称
     */
    private void sendCanceled(String packageName, String name, boolean isRevert) {

        int count = remoteCallbacks.beginBroadcast();
        for (int i = 0; i < count; i++) {

            IApkDownloadServiceCallback callback =
                remoteCallbacks.getBroadcastItem(i);

            if (callback != null) {
                try {
                    callback.onCanceled(packageName, name, isRevert);
                } catch (RemoteException e) {
                    // 呼び出し先が既に存在しない場合
                    remoteCallbacks.unregister(callback);
                }
            }
        }
        remoteCallbacks.finishBroadcast();
    }

    /**
     * 進捗通知
     * @param packageName       変更単位ID(パッケージ名)
     * @param name              アプリ名称
     * @param value             進捗率
     * @param size              ファイルサイズ
     */
    private void sendProgress(String packageName,
            String name, int value, int size) {

        int count = remoteCallbacks.beginBroadcast();
        for (int i = 0; i < count; i++) {

            IApkDownloadServiceCallback callback =
                remoteCallbacks.getBroadcastItem(i);

            if (callback != null) {
                try {
                    callback.onProgress(packageName, name, value, size);
                } catch (RemoteException e) {
                    // 呼び出し先が既に存在しない場合
                    remoteCallbacks.unregister(callback);
                }
            }
        }
        remoteCallbacks.finishBroadcast();
    }

    /**
     * ダウンロード完了通知
     * @param packageName       変更単位ID(パッケージ名)
     * @param name              アプリ名称
     * @param id                ダウンロードタスクID
     */
    private void sendDownloaded(String packageName, String name, int id) {

        int count = remoteCallbacks.beginBroadcast();
        for (int i = 0; i < count; i++) {

            IApkDownloadServiceCallback callback =
                remoteCallbacks.getBroadcastItem(i);

            if (callback != null) {
                try {
                    callback.onDownloaded(packageName, name, id);
                } catch (RemoteException e) {
                    // 呼び出し先が既に存在しない場合
                    remoteCallbacks.unregister(callback);
                }
            }
        }
        remoteCallbacks.finishBroadcast();
    }

    /**
     * ファイルダウンロード準備完了通知
     * @param packageName       変更単位ID(パッケージ名)
     * @param name              アプリ名称
     * @param id                ダウンロードタスクID
     */
    private void sendPreDownload(String packageName, String name, int id) {

        // Sent before the task starts, so clients learn the task id ahead of any progress for it.
        int count = remoteCallbacks.beginBroadcast();
        for (int i = 0; i < count; i++) {

            IApkDownloadServiceCallback callback =
                remoteCallbacks.getBroadcastItem(i);

            if (callback != null) {
                try {
                    callback.onPreDownload(packageName, name, id);
                } catch (RemoteException e) {
                    // 呼び出し先が既に存在しない場合
                    remoteCallbacks.unregister(callback);
                }
            }
        }
        remoteCallbacks.finishBroadcast();
    }

    private class IApkDownloadServiceStub extends IApkDownloadService.Stub {

        /**
         * Save directory handed to every task this stub creates; null leaves each task on its own
         * default location.
         */
        private String mSavePath = null;

        public String startDownload(String packageName, String name,
                String downloadUrl, boolean targetDlRestart, String appId,
                String rootType, String dt) throws RemoteException {

            try {
                ApkDownloadTask task = new ApkDownloadTask(
                        ApkDownloadService.this, packageName, name, taskListener, appId, rootType, dt);
                if (null != mSavePath) {
                    task.setSavePath(mSavePath);
                }
                // The file name is fixed at construction, so the caller gets it back before the
                // download has run.
                String returnStr = task.getFileName();
                task.setDownloadUrl(downloadUrl);
                task.settargetDlRestart(targetDlRestart);
                synchronized (tasks) {
                    // put replaces any task already stored under this package name.
                    tasks.put(packageName, task);
                }
                sendPreDownload(packageName, name, task.getId());
                // Returns right after starting the task, so the file is not yet complete when the
                // name is returned.
                task.execute();
                return returnStr;
            } catch (Throwable thr) {
                RemoteException e = new RemoteException();
                e.setStackTrace(thr.getStackTrace());
                throw e;
            }
        }

        public void cancelDownload(String packageName) throws RemoteException {

            synchronized (tasks) {
                ApkDownloadTask task = tasks.get(packageName);
                if (task != null) {
                    // cancel acts only on a task whose downloader already exists, but the entry is
                    // removed either way.
                    task.cancel();
                    tasks.remove(packageName);
                }
            }
        }

        public void registerCallback(IApkDownloadServiceCallback callback) throws RemoteException {

            remoteCallbacks.register(callback);
        }

        public void unregisterCallback(IApkDownloadServiceCallback callback) throws RemoteException {

            remoteCallbacks.unregister(callback);
        }

        public void setSavePath(String saveFullPath) throws RemoteException {

            // Applies only to downloads started on this stub after the call.
            mSavePath = saveFullPath;
        }

    }

}
