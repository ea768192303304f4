/*
 * Binder callback through which a client receives the outcome of an install, update or delete: an
 * int code, plus a message for install and update. The client subclasses Stub, and the sending
 * side wraps the binder with asInterface. Each Proxy method writes its arguments into a one-way
 * transaction, and Stub.onTransact reads them back in the same order before dispatching to the
 * implementation. Because every call is one-way, the sender does not wait, and no reply parcel is
 * ever written.
 */
package com.lanretix.android.packageinstaller;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IKddiPackageInstallerCallback extends IInterface {
    void onInstallResult(int initialRscode, String message) throws RemoteException;

    void onUpdateResult(int initialRscode, String message) throws RemoteException;

    void onDeleteResult(int initialRscode) throws RemoteException;

    /**
     * Local-style IPC.
     */
    public static abstract class Stub extends Binder implements IKddiPackageInstallerCallback {
        private static final String DESCRIPTOR =
                "com.lanretix.android.packageinstaller.IKddiPackageInstallerCallback";

        /**
         * Construct the stub and attach it to the interface.
         */
        public Stub() {
            // Attaching the descriptor makes queryLocalInterface return this stub, so an
            // in-process asInterface call gets the object directly instead of a Proxy.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IKddiPackageInstallerCallback interface,
         * generating a proxy if needed.
         *
         * @return The interface if the binder is not null. Otherwise null.
         */
        public static IKddiPackageInstallerCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if ((iin != null) && (iin instanceof IKddiPackageInstallerCallback)) {
                return ((IKddiPackageInstallerCallback) iin);
            }
            // Reached for a binder in another process, or one whose local interface has a
            // different type.
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onInstallResult: {
                    // Rejects a parcel whose leading interface token does not match, with
                    // SecurityException, before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    // Reads must mirror the Proxy's write order, int then string; changing either
                    // side alone would misread the parcel.
                    int initialRscode = data.readInt();
                    String message = data.readString();
                    this.onInstallResult(initialRscode, message);
                    // Returns without touching reply, because the Proxy passes a null reply and
                    // FLAG_ONEWAY.
                    return true;
                }
                case TRANSACTION_onUpdateResult: {
                    data.enforceInterface(DESCRIPTOR);
                    int initialRscode = data.readInt();
                    String message = data.readString();
                    this.onUpdateResult(initialRscode, message);
                    return true;
                }
                case TRANSACTION_onDeleteResult: {
                    data.enforceInterface(DESCRIPTOR);
                    int initialRscode = data.readInt();
                    // The delete callback carries only the code, so a single int follows the
                    // token.
                    this.onDeleteResult(initialRscode);
                    return true;
                }
            }
            // Any other code gets Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Codes are FIRST_CALL_TRANSACTION plus 0, 1 and 2 in declaration order; sender and
         * receiver must use the same numbering, or calls reach the wrong method.
         */
        static final int TRANSACTION_onInstallResult = (FIRST_CALL_TRANSACTION);
        static final int TRANSACTION_onUpdateResult = (FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_onDeleteResult = (FIRST_CALL_TRANSACTION + 2);

        private static class Proxy implements IKddiPackageInstallerCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onInstallResult(int initialRscode, String message) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(initialRscode);
                    data.writeString(message);
                    // With FLAG_ONEWAY, transact returns once the call is queued, so exceptions
                    // thrown by the receiving implementation never reach this caller.
                    mRemote.transact(Stub.TRANSACTION_onInstallResult, data, null,
                            IBinder.FLAG_ONEWAY);
                } finally {
                    // Released in finally so the pooled parcel returns even if transact throws
                    // RemoteException.
                    data.recycle();
                }
            }

            @Override
            public void onUpdateResult(int initialRscode, String message) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(initialRscode);
                    data.writeString(message);
                    // Same layout as the install call, differing only in transaction code.
                    mRemote.transact(Stub.TRANSACTION_onUpdateResult, data, null,
                            IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onDeleteResult(int initialRscode) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(initialRscode);
                    // Only the code is sent, matching the single readInt on the receiving side.
                    mRemote.transact(Stub.TRANSACTION_onDeleteResult, data, null,
                            IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
