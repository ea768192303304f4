/*
 * Carries login results across processes through Binder. A holder of an IBinder gets an
 * ILoginResponse from Stub.asInterface, which returns the local object when the binder lives in
 * the same process and otherwise wraps it in Proxy. Proxy writes the interface token, the request
 * name and a presence flag followed by the Bundle into a Parcel and sends it under the method's
 * transaction code. Stub.onTransact checks the token and reads the same fields in the same order
 * before calling onSuccess or onError on the receiving side.
 */
package com.lanretix.android.ast;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Result of a login request handed to LoginActivity, possibly in another app: onSuccess or
 * onError, each with the request name and a Bundle of details.
 */
public interface ILoginResponse extends IInterface {
    String DESCRIPTOR = "com.lanretix.android.ast.ILoginResponse";

    public void onSuccess(String loginRequest, Bundle result) throws RemoteException;
    public void onError(String loginRequest, int errorCode, Bundle info) throws RemoteException;
    /**
     * Extend Stub to receive results. The constructor registers the object under DESCRIPTOR, so
     * queryLocalInterface finds it in its own process.
     */
    public static abstract class Stub extends Binder implements ILoginResponse {

        /**
         * The wire contract shared with the other apps: keep the order of the methods.
         */
        static final int TRANSACTION_onSuccess = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onError = (IBinder.FIRST_CALL_TRANSACTION + 1);

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }
        /**
         * A null binder gives null. A binder from another process, or one whose local interface is
         * not an ILoginResponse, is wrapped in a Proxy, and calls on it then go through transact.
         */
        public static ILoginResponse asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (iInterface != null && iInterface instanceof ILoginResponse) {
                return (ILoginResponse) iInterface;
            }
            return new Proxy(iBinder);
        }
        @Override
        public IBinder asBinder() {
            return this;
        }
        @Override
        public boolean onTransact(int code, Parcel parcel, Parcel reply, int flags) throws RemoteException {
            // Only call codes carry the interface token, so framework codes such as
            // INTERFACE_TRANSACTION are handled without it. enforceInterface throws
            // SecurityException when the token differs from DESCRIPTOR.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                parcel.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                // Answers the framework's descriptor query with DESCRIPTOR and reads nothing from
                // the parcel.
                case (INTERFACE_TRANSACTION): {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case (TRANSACTION_onSuccess): {
                    String loginRequest = parcel.readString();
                    // An int flag comes before the Bundle. A value of 0 means null, and any other
                    // value means a Bundle follows, as writeBundle writes it.
                    Bundle result = parcel.readInt() != 0 ? Bundle.CREATOR.createFromParcel(parcel) : null;
                    this.onSuccess(loginRequest, result);
                    // Writes the no-error header that Proxy's readException reads on the calling
                    // side.
                    reply.writeNoException();
                    return true;
                }
                case (TRANSACTION_onError): {
                    String loginRequest = parcel.readString();
                    int errorCode = parcel.readInt();
                    Bundle info = parcel.readInt() != 0 ? Bundle.CREATOR.createFromParcel(parcel) : null;
                    this.onError(loginRequest, errorCode, info);
                    reply.writeNoException();
                    return true;
                }
                default: {
                    // Codes other than the two calls go to Binder, which handles the framework's
                    // own transactions.
                    return super.onTransact(code, parcel, reply, flags);
                }
            }
        }
        private static class Proxy implements ILoginResponse {
            private IBinder mRemote;
            Proxy(IBinder iBinder) {
                mRemote = iBinder;
            }
            @Override
            public IBinder asBinder() {
                return mRemote;
            }
            @Override
            public void onSuccess(String loginRequest, Bundle result) throws RemoteException {
                // Both Parcels come from the pool and are recycled in finally, even when transact
                // or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(loginRequest);
                    // The field order must match onTransact: token, request name, then the flag
                    // and the Bundle.
                    writeBundle(_data, result);
                    // Flags 0 make this a two-way call that blocks until the remote onTransact
                    // returns. readException then rethrows any exception the remote side reported.
                    mRemote.transact(Stub.TRANSACTION_onSuccess, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override
            public void onError(String loginRequest, int errorCode, Bundle info) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(loginRequest);
                    // errorCode sits between the name and the Bundle, which is where the onError
                    // case reads it.
                    _data.writeInt(errorCode);
                    writeBundle(_data, info);
                    mRemote.transact(Stub.TRANSACTION_onError, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            /**
             * Writes 1 and then the Bundle, or 0 alone for null. The receiver's readInt decides
             * whether a Bundle is parsed.
             */
            private static void writeBundle(Parcel data, Bundle bundle) {
                if (bundle != null) {
                    data.writeInt(1);
                    bundle.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
            }
        }
    }
}
