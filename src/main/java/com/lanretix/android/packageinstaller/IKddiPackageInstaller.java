/*
 * Declares a Binder interface for installing, updating and deleting packages through another app's
 * service, with the caller side written by hand. asInterface gives either the local object or a
 * Proxy that flattens each call into a Parcel and sends it by transaction code. Install and update
 * share one parcel layout and differ only in their code, while delete sends a name instead of a
 * Uri. Each call waits for the reply and rethrows any exception the service wrote into it.
 */
package com.lanretix.android.packageinstaller;

import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Interface of the installer app's service. Results come back through the callback.
 */
public interface IKddiPackageInstaller extends IInterface {
    void installPackage(Uri packageURI, IKddiPackageInstallerCallback observer, int flags,
            String installerPackageName) throws RemoteException;

    void updatePackage(Uri packageURI, IKddiPackageInstallerCallback observer, int flags,
            String installerPackageName) throws RemoteException;

    /**
     * Takes a package name rather than a Uri, so its parcel has no presence flag.
     */
    void deletePackage(String packageName, IKddiPackageInstallerCallback observer)
            throws RemoteException;

    /**
     * Local-style IPC. The service side lives in the installer app; this process uses the Proxy.
     */
    public static abstract class Stub extends Binder implements IKddiPackageInstaller {
        /**
         * Must match on both ends. enforceInterface rejects parcels written with another token.
         */
        private static final String DESCRIPTOR =
                "com.lanretix.android.packageinstaller.IKddiPackageInstaller";

        /**
         * Construct the stub and attach it to the interface.
         */
        public Stub() {
            // attachInterface lets queryLocalInterface on this binder return the stub itself, so
            // callers in the same process skip the parcel path.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IKddiPackageInstaller interface,
         * generating a proxy if needed.
         *
         * @return The interface if the binder is not null. Otherwise null.
         */
        public static IKddiPackageInstaller asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A non-null answer means the binder was made in this process under this descriptor.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if ((iin != null) && (iin instanceof IKddiPackageInstaller)) {
                return ((IKddiPackageInstaller) iin);
            }
            // A binder from another process is wrapped so that its calls go through transact.
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Codes run consecutively from FIRST_CALL_TRANSACTION and form the wire contract.
         */
        static final int TRANSACTION_installPackage = (FIRST_CALL_TRANSACTION);
        /**
         * With FIRST_CALL_TRANSACTION at 1, install is 1, update 2 and delete 3; the service has
         * to decode the same numbers.
         */
        static final int TRANSACTION_updatePackage = (FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_deletePackage = (FIRST_CALL_TRANSACTION + 2);

        private static class Proxy implements IKddiPackageInstaller {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the remote binder rather than the proxy, so the underlying handle can be
                // passed on.
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void installPackage(Uri packageURI, IKddiPackageInstallerCallback observer,
                    int flags, String installerPackageName) throws RemoteException {
                transactPackage(Stub.TRANSACTION_installPackage, packageURI, observer, flags,
                        installerPackageName);
            }

            @Override
            public void updatePackage(Uri packageURI, IKddiPackageInstallerCallback observer,
                    int flags, String installerPackageName) throws RemoteException {
                transactPackage(Stub.TRANSACTION_updatePackage, packageURI, observer, flags,
                        installerPackageName);
            }

            private void transactPackage(int code, Uri packageURI,
                    IKddiPackageInstallerCallback observer, int flags,
                    String installerPackageName) throws RemoteException {
                // Both parcels come from the platform pool and go back to it in finally, even when
                // transact throws RemoteException.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The token comes first so that enforceInterface on the service can check it
                    // before any argument is read.
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A parcelable travels behind a presence flag: 1 and the Uri, or 0 for null.
                    if (packageURI != null) {
                        data.writeInt(1);
                        packageURI.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Only the callback's binder crosses; a null callback is written as a null
                    // binder.
                    data.writeStrongBinder((observer != null) ? observer.asBinder() : null);
                    data.writeInt(flags);
                    data.writeString(installerPackageName);
                    // Flags 0 make this a blocking two-way call that waits for the service's
                    // reply.
                    mRemote.transact(code, data, reply, 0);
                    // Turns an exception the service wrote into the reply into a throw on this
                    // side.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void deletePackage(String packageName, IKddiPackageInstallerCallback observer)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // writeString accepts null as it is, so no flag is needed before the name.
                    data.writeString(packageName);
                    data.writeStrongBinder((observer != null) ? observer.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_deletePackage, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
