/*
 * Binder IPC contract with one call, setVisibility, which sends an account name and a package name
 * to another process and returns an int. Clients obtain an implementation from Stub.asInterface.
 * In the same process this is the local Stub subclass. Otherwise it is a Proxy that puts the
 * interface token and both strings into a Parcel and makes a blocking transact. On the receiving
 * side, Stub.onTransact checks the token, reads the strings in the same order, calls the
 * subclass's setVisibility, then writes a no-exception header followed by the int. Default is a
 * do-nothing implementation returning 0.
 */
package com.lanretix.android.ast.account.visibility;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IAuoneidSettingAccountVisibility extends IInterface {
    /**
     * The Proxy writes this string as the interface token and onTransact enforces it, so both
     * processes must use the same value.
     */
    String DESCRIPTOR = "com.lanretix.android.ast.account.visibility.IAuoneidSettingAccountVisibility";

    abstract class Stub extends Binder implements IAuoneidSettingAccountVisibility {
        /**
         * Equals IBinder.FIRST_CALL_TRANSACTION, so it falls inside the range that gets the token
         * check; Proxy and Stub must send and match the same code.
         */
        static final int TRANSACTION_setVisibility = 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. If queryLocalInterface finds an object that the
         * constructor registered, it returns that object itself. Otherwise it wraps the binder in
         * a Proxy.
         */
        public static IAuoneidSettingAccountVisibility asInterface(android.os.IBinder obj) {
            if (obj == null) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if ((iin!= null) && (iin instanceof IAuoneidSettingAccountVisibility)) {
                return ((IAuoneidSettingAccountVisibility)iin);
            }
            return new IAuoneidSettingAccountVisibility.Stub.Proxy(obj);
        }

        public android.os.IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            String descriptor = DESCRIPTOR;
            // Only user call codes carry a token; system codes such as INTERFACE_TRANSACTION skip
            // the check.
            if (code>=android.os.IBinder.FIRST_CALL_TRANSACTION && code<=android.os.IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(descriptor);
            }
            switch (code)
            {
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_setVisibility:
                {
                    String _arg0;
                    // Read order must match the Proxy's write order: account name, then package
                    // name.
                    _arg0 = data.readString();
                    String _arg1;
                    _arg1 = data.readString();
                    int _result = this.setVisibility(_arg0, _arg1);
                    // The no-exception header must come before the result because the Proxy calls
                    // readException before readInt.
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                default:
                {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements IAuoneidSettingAccountVisibility {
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

            public int setVisibility(String accountName, String packageName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                int _result;

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(accountName);
                    _data.writeString(packageName);
                    // Flags 0 make a synchronous call that waits for the reply. readException
                    // rethrows any exception the remote side reported, and the finally block
                    // recycles both parcels even then.
                    mRemote.transact(TRANSACTION_setVisibility, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }

    class Default implements IAuoneidSettingAccountVisibility {
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public int setVisibility(String accountName, String packageName) throws RemoteException {
            return 0;
        }
    }

    /**
     * The int produced by the receiving implementation comes back to the caller unchanged; Default
     * always gives 0.
     */
    int setVisibility(String accountName, String packageName) throws android.os.RemoteException;
}
