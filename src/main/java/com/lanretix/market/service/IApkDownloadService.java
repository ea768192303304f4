package com.lanretix.market.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Interface of ApkDownloadService. The service is bound in this process only, so asInterface
 * hands back the service's own stub.
 */
public interface IApkDownloadService extends IInterface {
    String startDownload(String packageName, String name, String downloadUrl,
            boolean targetDlRestart, String appId, String rootType, String dt)
            throws RemoteException;

    void cancelDownload(String packageName) throws RemoteException;

    void registerCallback(IApkDownloadServiceCallback callback) throws RemoteException;

    void unregisterCallback(IApkDownloadServiceCallback callback) throws RemoteException;

    void setSavePath(String saveFullPath) throws RemoteException;

    /**
     * Local-side implementation.
     */
    public static abstract class Stub extends Binder implements IApkDownloadService {
        private static final String DESCRIPTOR = "com.lanretix.market.service.IApkDownloadService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The service's stub, or null for a binder of another process.
         */
        public static IApkDownloadService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IApkDownloadService) {
                return (IApkDownloadService) iin;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
