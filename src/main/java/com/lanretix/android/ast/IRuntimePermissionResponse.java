package com.lanretix.android.ast;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback for a runtime permission request; the remote side reports the outcome through onGrant
 * or onDeny.
 */
public interface IRuntimePermissionResponse extends IInterface {
    String DESCRIPTOR = "com.lanretix.android.ast.IRuntimePermissionResponse";

    public void onGrant() throws RemoteException;
    public void onDeny() throws RemoteException;
    public static abstract class Stub extends Binder implements IRuntimePermissionResponse {

        /**
         * These codes are the wire contract. Both processes must number the methods identically,
         * so reordering or inserting methods breaks peers built from the old layout.
         */
        static final int TRANSACTION_onGrant = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onDeny = (IBinder.FIRST_CALL_TRANSACTION + 1);

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }
        public static IRuntimePermissionResponse asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            // When the binder lives in this process, the object itself is returned and calls skip
            // parceling. Otherwise a Proxy marshals every call.
            if (iInterface != null && iInterface instanceof IRuntimePermissionResponse) {
                return (IRuntimePermissionResponse) iInterface;
            }
            return new Proxy(iBinder);
        }
        @Override
        public IBinder asBinder() {
            return this;
        }
        @Override
        public boolean onTransact(int code, Parcel parcel, Parcel reply, int flags) throws RemoteException {
            // Every call transaction must carry this interface's token
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                parcel.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                // INTERFACE_TRANSACTION lies outside the call range, so it skips the token check
                // above and answers descriptor queries.
                case (INTERFACE_TRANSACTION): {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case (TRANSACTION_onGrant): {
                    this.onGrant();
                    reply.writeNoException();
                    return true;
                }
                case (TRANSACTION_onDeny): {
                    this.onDeny();
                    reply.writeNoException();
                    return true;
                }
                default: {
                    return super.onTransact(code, parcel, reply, flags);
                }
            }
        }
        private static class Proxy implements IRuntimePermissionResponse {
            private IBinder mRemote;
            Proxy(IBinder iBinder) {
                mRemote = iBinder;
            }
            @Override
            public IBinder asBinder() {
                return mRemote;
            }
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }
            @Override
            public void onGrant() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 make the call synchronous: it blocks until the remote returns, and
                    // readException rethrows any exception the remote wrote into the reply.
                    mRemote.transact(Stub.TRANSACTION_onGrant, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    // Parcels come from a pool; recycling both in finally returns them even when
                    // transact throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override
            public void onDeny() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_onDeny, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    /**
     * No-op implementation. asBinder returns null, so it cannot be sent across processes.
     */
    public class Default implements IRuntimePermissionResponse {
        @Override
        public void onGrant() throws RemoteException {
        }
        @Override
        public void onDeny() throws RemoteException {
        }
        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
