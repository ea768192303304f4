/*
 * Defines a one-method Binder interface that reports whether the Biz APIs are supported, following
 * the usual AIDL layout. A service subclasses Stub and implements isBizAPISupported, and a client
 * turns a received IBinder into the interface with Stub.asInterface. In the same process that
 * returns the stub object itself. Across processes it returns a Proxy that packs the call into a
 * transaction, which Stub.onTransact unpacks. Both ends must share the same descriptor and
 * transaction code.
 */
package com.lanretix.android.packageinstaller;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IKddiBizAPI extends IInterface {
    /**
     * @return true if Biz API(s) are supported, otherwise false.
     */
    boolean isBizAPISupported() throws RemoteException;

    /**
     * Local-style IPC.
     */
    public static abstract class Stub extends Binder implements IKddiBizAPI {
        private static final String DESCRIPTOR = "com.lanretix.android.packageinstaller.IKddiBizAPI";

        /**
         * Construct the stub.
         */
        public Stub() {
            // Registering the descriptor lets queryLocalInterface on this binder return the stub
            // itself, which is how asInterface avoids a proxy for in-process callers.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IKddiBizAPI interface,
         * generating a proxy if necessary.
         *
         * @return The interface if the binder is not null. Otherwise null.
         */
        public static IKddiBizAPI asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if ((iin != null) && (iin instanceof IKddiBizAPI)) {
                return ((IKddiBizAPI) iin);
            }
            // A remote binder, or one whose local interface is of another type, is wrapped in a
            // fresh Proxy on every call.
            return new Stub.Proxy(obj);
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
                case TRANSACTION_isBizAPISupported: {
                    // Throws SecurityException when the interface token the Proxy wrote first does
                    // not match this descriptor.
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = this.isBizAPISupported();
                    reply.writeNoException();
                    // The boolean travels as an int, 1 or 0, and the Proxy treats any non-zero
                    // value as true.
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
            }
            // Unknown codes fall back to Binder's default handling, which reports them as not
            // handled.
            return super.onTransact(code, data, reply, flags);
        }

        static final int TRANSACTION_isBizAPISupported = (FIRST_CALL_TRANSACTION);

        private static class Proxy implements IKddiBizAPI {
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
            public boolean isBizAPISupported() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result = false;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_isBizAPISupported, data, reply, 0);
                    // Rethrows an exception that the remote side wrote in place of
                    // writeNoException, before the result int is read.
                    reply.readException();
                    result = (reply.readInt() != 0);
                } finally {
                    // Both pooled parcels are released even when transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }
        }
    }
}
