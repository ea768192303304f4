/*
 * Binder callback carrying the outcome of an install, update or delete as two int codes, rscode
 * and initialRscode, plus a message for install and update. The client subclasses Stub, and the
 * sender obtains the interface through asInterface. Each Proxy method sends a one-way transaction
 * laid out as interface token, rscode, initialRscode and then the message, and Stub.onTransact
 * reads the fields back in exactly that order. No replies are produced, so delivery failures in
 * the receiver stay invisible to the sender.
 */
package com.lanretix.android.packageinstaller;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IKddiPackageInstallerCallback2 extends IInterface {
    void onInstallResult(int rscode, int initialRscode, String message) throws RemoteException;

    void onUpdateResult(int rscode, int initialRscode, String message) throws RemoteException;

    void onDeleteResult(int rscode, int initialRscode) throws RemoteException;

    /**
     * Local-style IPC.
     */
    public static abstract class Stub extends Binder implements IKddiPackageInstallerCallback2 {
        private static final String DESCRIPTOR =
                "com.lanretix.android.packageinstaller.IKddiPackageInstallerCallback2";

        /**
         * Construct the stub and attach it to the interface.
         */
        public Stub() {
            // Lets queryLocalInterface on this binder return the stub, so asInterface hands
            // in-process callers the object itself.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IKddiPackageInstallerCallback2
         * interface,
         * generating a proxy if needed.
         *
         * @return The interface if the binder is not null. Otherwise null.
         */
        public static IKddiPackageInstallerCallback2 asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if ((iin != null) && (iin instanceof IKddiPackageInstallerCallback2)) {
                return ((IKddiPackageInstallerCallback2) iin);
            }
            // Remote binders, or local ones of another interface type, get wrapped in a new Proxy
            // each time.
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
                    // Verifies the leading interface token and throws SecurityException on a
                    // mismatch, so a parcel meant for another interface is never parsed.
                    data.enforceInterface(DESCRIPTOR);
                    // rscode precedes initialRscode; both are plain ints, so swapping the read or
                    // write order would silently exchange them rather than fail.
                    int rscode = data.readInt();
                    int initialRscode = data.readInt();
                    String message = data.readString();
                    this.onInstallResult(rscode, initialRscode, message);
                    return true;
                }
                case TRANSACTION_onUpdateResult: {
                    data.enforceInterface(DESCRIPTOR);
                    int rscode = data.readInt();
                    int initialRscode = data.readInt();
                    String message = data.readString();
                    // Same layout as install, dispatched to the update handler.
                    this.onUpdateResult(rscode, initialRscode, message);
                    return true;
                }
                case TRANSACTION_onDeleteResult: {
                    data.enforceInterface(DESCRIPTOR);
                    int rscode = data.readInt();
                    int initialRscode = data.readInt();
                    // Delete has no message, so only the two ints follow the token.
                    this.onDeleteResult(rscode, initialRscode);
                    return true;
                }
            }
            // Any other code is passed to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Numbering follows declaration order from FIRST_CALL_TRANSACTION; adding or reordering
         * methods must change both ends together.
         */
        static final int TRANSACTION_onInstallResult = (FIRST_CALL_TRANSACTION);
        static final int TRANSACTION_onUpdateResult = (FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_onDeleteResult = (FIRST_CALL_TRANSACTION + 2);

        private static class Proxy implements IKddiPackageInstallerCallback2 {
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
            public void onInstallResult(int rscode, int initialRscode, String message)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(rscode);
                    data.writeInt(initialRscode);
                    data.writeString(message);
                    // FLAG_ONEWAY plus a null reply means transact does not wait for the receiver,
                    // and the receiver's exceptions never come back here.
                    mRemote.transact(Stub.TRANSACTION_onInstallResult, data, null,
                            IBinder.FLAG_ONEWAY);
                } finally {
                    // Returns the pooled parcel whether or not transact throws.
                    data.recycle();
                }
            }

            @Override
            public void onUpdateResult(int rscode, int initialRscode, String message)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(rscode);
                    data.writeInt(initialRscode);
                    data.writeString(message);
                    mRemote.transact(Stub.TRANSACTION_onUpdateResult, data, null,
                            IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onDeleteResult(int rscode, int initialRscode) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Written in the order the stub reads them: rscode first, initialRscode
                    // second.
                    data.writeInt(rscode);
                    data.writeInt(initialRscode);
                    mRemote.transact(Stub.TRANSACTION_onDeleteResult, data, null,
                            IBinder.FLAG_ONEWAY);
                } finally {
                    // Released in finally, like the other calls, so a failed transact does not
                    // leak the parcel.
                    data.recycle();
                }
            }
        }
    }
}
