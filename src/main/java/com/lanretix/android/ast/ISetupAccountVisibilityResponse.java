package com.lanretix.android.ast;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback for the outcome of account visibility setup: onSuccess, or onError carrying an int
 * code.
 */
public interface ISetupAccountVisibilityResponse extends IInterface {
    String DESCRIPTOR = "com.lanretix.android.ast.ISetupAccountVisibilityResponse";

    public void onSuccess() throws RemoteException;
    public void onError(int cid) throws RemoteException;
    public static abstract class Stub extends Binder implements ISetupAccountVisibilityResponse {

        /**
         * These codes must match on both sides. Changing their order or inserting a method breaks
         * peers built from the old numbering.
         */
        static final int TRANSACTION_onSuccess = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onError = (IBinder.FIRST_CALL_TRANSACTION + 1);

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }
        public static ISetupAccountVisibilityResponse asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            // Returns the local object for an in-process binder; only a remote binder is wrapped
            // in a Proxy.
            IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (iInterface != null && iInterface instanceof ISetupAccountVisibilityResponse) {
                return (ISetupAccountVisibilityResponse) iInterface;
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
                case (INTERFACE_TRANSACTION): {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case (TRANSACTION_onSuccess): {
                    this.onSuccess();
                    reply.writeNoException();
                    return true;
                }
                case (TRANSACTION_onError): {
                    // The argument is read right after the token, in the same position the proxy
                    // writes it. Adding parameters means keeping writes and reads in the same
                    // order.
                    this.onError(parcel.readInt());
                    reply.writeNoException();
                    return true;
                }
                default: {
                    return super.onTransact(code, parcel, reply, flags);
                }
            }
        }
        private static class Proxy implements ISetupAccountVisibilityResponse {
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
            public void onSuccess() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_onSuccess, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override
            public void onError(int cid) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // The token goes first, because enforceInterface on the receiving side reads
                    // it before the int argument.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(cid);
                    mRemote.transact(Stub.TRANSACTION_onError, _data, _reply, 0);
                    // A synchronous call. Any exception thrown by the remote onError surfaces here
                    // through readException.
                    _reply.readException();
                } finally {
                    // Both parcels return to the pool even if transact throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    /**
     * No-op implementation whose asBinder returns null, so it cannot cross processes.
     */
    public class Default implements ISetupAccountVisibilityResponse {
        @Override
        public void onSuccess() throws RemoteException {
        }
        @Override
        public void onError(int cid) throws RemoteException {
        }
        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
