package com.lanretix.market.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Callback through which ApkDownloadService reports each download. The service is bound in this
 * process only, so the stub is called directly.
 */
public interface IApkDownloadServiceCallback extends IInterface {
    void onError(String packageName, String name, int error, String errorMsg, boolean isRevert)
            throws RemoteException;

    void onCanceled(String packageName, String name, boolean isRevert) throws RemoteException;

    void onProgress(String packageName, String name, int value, int size) throws RemoteException;

    void onDownloaded(String packageName, String name, int id) throws RemoteException;

    void onPreDownload(String packageName, String name, int id) throws RemoteException;

    /**
     * Local-side implementation.
     */
    public static abstract class Stub extends Binder implements IApkDownloadServiceCallback {
        private static final String DESCRIPTOR =
                "com.lanretix.market.service.IApkDownloadServiceCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
