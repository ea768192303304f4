package com.lanretix.market.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.lanretix.market.util.KLog;

/**
 * ApkDownloadServiceを利用してAPKファイルをダウンロードするクラス<br>
 * Binds the service, forwards its callbacks to the listener and reports onReady once bound.
 */
public class ApkDownloader {

    private static final String TAG = "ApkDownloader";

    /**
     * ダウンロード状況通知リスナー
     */
    public interface EventListener {
        public void onReady();

        public void onUnready();

        public void onPreDownload(String packageName, String appName, int id);

        public void onProgress(String packageName, String appName, int downloadSize, int totalSize);

        public void onDownloaded(String packageName, String appName, int id);

        public void onCanceled(String packageName, String appName, boolean removeNoti);

        public void onError(String packageName, String appName, int errorCode, String errorMessage,
                boolean removeNoti);
    }

    private EventListener listener = null;

    private IApkDownloadService service = null;

    private String savePath = null;

    private IApkDownloadServiceCallback callback = new IApkDownloadServiceCallback.Stub() {

        public void onError(String packageName, String name, int error, String errorMsg,
                boolean isRevert) {
            if (listener != null) {
                listener.onError(packageName, name, error, errorMsg, isRevert);
            }
        }

        public void onCanceled(String packageName, String name, boolean isRevert) {
            if (listener != null) {
                listener.onCanceled(packageName, name, isRevert);
            }
        }

        public void onProgress(String packageName, String name, int value, int size) {
            if (listener != null) {
                listener.onProgress(packageName, name, value, size);
            }
        }

        public void onDownloaded(String packageName, String name, int id) {
            if (listener != null) {
                listener.onDownloaded(packageName, name, id);
            }
        }

        public void onPreDownload(String packageName, String name, int id) {
            if (listener != null) {
                listener.onPreDownload(packageName, name, id);
            }
        }
    };

    private ServiceConnection connection = new ServiceConnection() {

        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = IApkDownloadService.Stub.asInterface(binder);
            try {
                service.registerCallback(callback);
                if (savePath != null) {
                    service.setSavePath(savePath);
                }
            } catch (RemoteException e) {
                KLog.e(TAG, "onServiceConnected() / " + e);
            }
            if (listener != null) {
                listener.onReady();
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            service = null;
            if (listener != null) {
                listener.onUnready();
            }
        }
    };

    public void setListener(EventListener listener) {
        this.listener = listener;
    }

    /**
     * ダウンロードサービスへ接続する
     */
    public void init(Context context) throws Exception {
        if (!context.bindService(new Intent(context, ApkDownloadService.class), connection,
                Context.BIND_AUTO_CREATE)) {
            throw new Exception("Error - bindService()");
        }
    }

    /**
     * ダウンロードサービスから切断する
     */
    public void release(Context context) {
        if (service != null) {
            try {
                service.unregisterCallback(callback);
            } catch (RemoteException e) {
                KLog.e(TAG, "release() / " + e);
            }
            service = null;
        }
        context.unbindService(connection);
    }

    /**
     * 保存先を設定する(接続前なら接続時に設定する)
     */
    public void setSavePath(String savePath) {
        this.savePath = savePath;
        if (service != null) {
            try {
                service.setSavePath(savePath);
            } catch (RemoteException e) {
                KLog.e(TAG, "setSavePath() / " + e);
            }
        }
    }

    /**
     * ダウンロードを開始する<br>
     * Before the service is bound, or when it fails to start the task, the download ends at once
     * through onError.
     */
    public void download(String packageName, String appName, String url, boolean targetDlRestart,
            String appId, String rootType, String dt) {
        if (service == null) {
            listener.onError(packageName, appName, ApkDownloadService.ERROR_CODE_UNKNOWN, null, true);
            return;
        }
        try {
            service.startDownload(packageName, appName, url, targetDlRestart, appId, rootType, dt);
        } catch (RemoteException e) {
            listener.onError(packageName, appName, ApkDownloadService.ERROR_CODE_EXCEPTION,
                    e.getClass().getName(), true);
        }
    }

    /**
     * ダウンロードをキャンセルする
     */
    public void cancel(String packageName) {
        if (service == null) {
            return;
        }
        try {
            service.cancelDownload(packageName);
        } catch (RemoteException e) {
            KLog.e(TAG, "cancel() / " + e);
        }
    }
}
