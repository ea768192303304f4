/*
 * Defines the cross-process Binder callback that carries authorization results back to a client:
 * license, monthly account join and resign, receipts, item validity, sub ID and tokens. Stub is
 * the receiving side: onTransact picks a method by transaction code, reads its arguments in a
 * fixed order and calls the implementation. Proxy is the sending side that asInterface returns for
 * a binder in another process; each of its methods writes the same fields in the same order and
 * makes a two-way transact call. Default does nothing. A process-wide fallback set once through
 * Stub.setDefaultImpl receives calls that transact reports as unhandled.
 */
package com.lanretix.market.alml.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

/**
 * Every result method carries an int result code and an optional info map. The map is written with
 * Parcel.writeMap and read back as a HashMap, so its keys and values must be types that Parcel can
 * write.
 */
public interface IAppAuthorizeServiceCallback extends IInterface {
  void onAuthorizeLicenseResult(int resultCode, String license, String createTime, Map resultInfo) throws RemoteException;
  void onJoinMonthlyAccountResult(int resultCode, Map resultInfo) throws RemoteException;
  void onResignMonthlyAccountResult(int resultCode, Map resultInfo) throws RemoteException;
  void onIssueReceiptResult(int resultCode, String receipt, String signature, Map resultInfo) throws RemoteException;
  void onUpdateReceiptResult(int resultCode, String receipt, String signature, Map resultInfo) throws RemoteException;
  void onConfirmReceiptResult(int resultCode, String receipt, String signature, Map resultInfo) throws RemoteException;
  void onSetItemValidityResult(int resultCode, Map resultInfo) throws RemoteException;
  /**
   * GetSubId sends the sub ID through this method, and every non-zero code it sends comes with a
   * null ezNumber.
   */
  void onGetEZNumberResult(int resultCode, String ezNumber, Map resultInfo) throws RemoteException;
  void onGetAuOneTokenResult(int resultCode, String auoneToken, String auoneSecretToken, Map resultInfo) throws RemoteException;

  abstract class Stub extends Binder implements IAppAuthorizeServiceCallback {
    /**
     * This token is written first by every Proxy call and checked by enforceInterface in
     * onTransact. Both processes must use the same string or the incoming call fails.
     */
    private static final String DESCRIPTOR = "com.lanretix.market.alml.service.IAppAuthorizeServiceCallback";

    /**
     * Codes 1 through 9 follow the order in which the methods are declared. Stub and Proxy in both
     * processes must agree on every number, or a call reaches the wrong method with misread
     * arguments.
     */
    static final int TRANSACTION_onAuthorizeLicenseResult = 1;
    static final int TRANSACTION_onJoinMonthlyAccountResult = 2;
    static final int TRANSACTION_onResignMonthlyAccountResult = 3;
    static final int TRANSACTION_onIssueReceiptResult = 4;
    static final int TRANSACTION_onUpdateReceiptResult = 5;
    static final int TRANSACTION_onConfirmReceiptResult = 6;
    static final int TRANSACTION_onSetItemValidityResult = 7;
    static final int TRANSACTION_onGetEZNumberResult = 8;
    static final int TRANSACTION_onGetAuOneTokenResult = 9;

    /**
     * attachInterface registers this object under DESCRIPTOR, so queryLocalInterface returns it to
     * callers in the same process.
     */
    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    /**
     * Returns null for a null binder. If the binder lives in this process, it returns the local
     * implementation and no parceling happens. Otherwise it wraps the binder in a new Proxy,
     * creating a fresh one on each call.
     */
    public static IAppAuthorizeServiceCallback asInterface(IBinder obj) {
      if (obj == null) {
        return null;
      }
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (iin != null && iin instanceof IAppAuthorizeServiceCallback) {
        return (IAppAuthorizeServiceCallback)iin;
      }
      return new Proxy(obj);
    }

    @Override
    public IBinder asBinder() {
      return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      switch (code) {
      case INTERFACE_TRANSACTION:
        reply.writeString(DESCRIPTOR);
        return true;

      case TRANSACTION_onAuthorizeLicenseResult:
        data.enforceInterface(DESCRIPTOR);
        // resultCode and resultInfo are declared in this first case and reused by later cases,
        // because all cases share the scope of one switch.
        int resultCode = data.readInt();
        String license = data.readString();
        String createTime = data.readString();
        // The class loader of this class resolves any Parcelable values stored in the map.
        Map resultInfo = data.readHashMap(getClass().getClassLoader());
        onAuthorizeLicenseResult(resultCode, license, createTime, resultInfo);
        reply.writeNoException();
        return true;

      case TRANSACTION_onJoinMonthlyAccountResult:
        data.enforceInterface(DESCRIPTOR);
        resultCode = data.readInt();
        resultInfo = data.readHashMap(getClass().getClassLoader());
        onJoinMonthlyAccountResult(resultCode, resultInfo);
        reply.writeNoException();
        return true;

      case TRANSACTION_onResignMonthlyAccountResult:
        data.enforceInterface(DESCRIPTOR);
        resultCode = data.readInt();
        resultInfo = data.readHashMap(getClass().getClassLoader());
        onResignMonthlyAccountResult(resultCode, resultInfo);
        reply.writeNoException();
        return true;

      case TRANSACTION_onIssueReceiptResult:
        data.enforceInterface(DESCRIPTOR);
        resultCode = data.readInt();
        // receipt and signature are declared here and reused by the two receipt cases below. Their
        // read order must match the Proxy's write order, or the two values swap without any error.
        String receipt = data.readString();
        String signature = data.readString();
        resultInfo = data.readHashMap(getClass().getClassLoader());
        onIssueReceiptResult(resultCode, receipt, signature, resultInfo);
        reply.writeNoException();
        return true;

      case TRANSACTION_onUpdateReceiptResult:
        data.enforceInterface(DESCRIPTOR);
        resultCode = data.readInt();
        receipt = data.readString();
        signature = data.readString();
        resultInfo = data.readHashMap(getClass().getClassLoader());
        onUpdateReceiptResult(resultCode, receipt, signature, resultInfo);
        reply.writeNoException();
        return true;

      case TRANSACTION_onConfirmReceiptResult:
        data.enforceInterface(DESCRIPTOR);
        resultCode = data.readInt();
        receipt = data.readString();
        signature = data.readString();
        resultInfo = data.readHashMap(getClass().getClassLoader());
        onConfirmReceiptResult(resultCode, receipt, signature, resultInfo);
        reply.writeNoException();
        return true;

      case TRANSACTION_onSetItemValidityResult:
        data.enforceInterface(DESCRIPTOR);
        resultCode = data.readInt();
        resultInfo = data.readHashMap(getClass().getClassLoader());
        onSetItemValidityResult(resultCode, resultInfo);
        reply.writeNoException();
        return true;

      case TRANSACTION_onGetEZNumberResult:
        data.enforceInterface(DESCRIPTOR);
        resultCode = data.readInt();
        // ezNumber is read between the code and the map, matching Proxy.onGetEZNumberResult. A
        // null written by the sender is read back as null.
        String ezNumber = data.readString();
        resultInfo = data.readHashMap(getClass().getClassLoader());
        onGetEZNumberResult(resultCode, ezNumber, resultInfo);
        reply.writeNoException();
        return true;

      case TRANSACTION_onGetAuOneTokenResult:
        data.enforceInterface(DESCRIPTOR);
        resultCode = data.readInt();
        // The token is read first and the secret token second. Swapping the order on either side
        // would silently exchange the two values.
        String auoneToken = data.readString();
        String auoneSecretToken = data.readString();
        resultInfo = data.readHashMap(getClass().getClassLoader());
        onGetAuOneTokenResult(resultCode, auoneToken, auoneSecretToken, resultInfo);
        reply.writeNoException();
        return true;
      }

      // Lets Binder handle any other code; the result tells the caller's transact whether the code
      // was handled.
      return super.onTransact(code, data, reply, flags);
    }

    /**
     * Each method takes two pooled Parcels, writes the token and its arguments, and calls transact
     * with flags 0, a two-way call that waits for the reply. The finally block recycles both
     * parcels on every path, including the early return to the default implementation.
     */
    private static class Proxy implements IAppAuthorizeServiceCallback {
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
      public void onAuthorizeLicenseResult(int resultCode, String license, String createTime, Map resultInfo) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(resultCode);
          _data.writeString(license);
          _data.writeString(createTime);
          _data.writeMap(resultInfo);
          // transact returns false when the remote side did not handle the code. Only then, and
          // only if a default implementation is set, is the call run locally and the reply left
          // unread.
          boolean _status = mRemote.transact(TRANSACTION_onAuthorizeLicenseResult, _data, _reply, 0);
          if (!_status && Stub.getDefaultImpl() != null) {
            Stub.getDefaultImpl().onAuthorizeLicenseResult(resultCode, license, createTime, resultInfo);
            return;
          }
          // Rethrows any exception the remote side recorded in the reply; on success it only
          // consumes the no-exception marker.
          _reply.readException();
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override
      public void onJoinMonthlyAccountResult(int resultCode, Map resultInfo) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(resultCode);
          // Only the code and the map travel for this method; the remote case reads exactly these
          // two values.
          _data.writeMap(resultInfo);
          boolean _status = mRemote.transact(TRANSACTION_onJoinMonthlyAccountResult, _data, _reply, 0);
          if (!_status && Stub.getDefaultImpl() != null) {
            Stub.getDefaultImpl().onJoinMonthlyAccountResult(resultCode, resultInfo);
            return;
          }
          _reply.readException();
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override
      public void onResignMonthlyAccountResult(int resultCode, Map resultInfo) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(resultCode);
          _data.writeMap(resultInfo);
          boolean _status = mRemote.transact(TRANSACTION_onResignMonthlyAccountResult, _data, _reply, 0);
          if (!_status && Stub.getDefaultImpl() != null) {
            Stub.getDefaultImpl().onResignMonthlyAccountResult(resultCode, resultInfo);
            return;
          }
          _reply.readException();
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override
      public void onIssueReceiptResult(int resultCode, String receipt, String signature, Map resultInfo) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(resultCode);
          // Receipt is written before signature, the order the Stub's receipt cases read them.
          _data.writeString(receipt);
          _data.writeString(signature);
          _data.writeMap(resultInfo);
          boolean _status = mRemote.transact(TRANSACTION_onIssueReceiptResult, _data, _reply, 0);
          if (!_status && Stub.getDefaultImpl() != null) {
            Stub.getDefaultImpl().onIssueReceiptResult(resultCode, receipt, signature, resultInfo);
            return;
          }
          _reply.readException();
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override
      public void onUpdateReceiptResult(int resultCode, String receipt, String signature, Map resultInfo) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(resultCode);
          _data.writeString(receipt);
          _data.writeString(signature);
          _data.writeMap(resultInfo);
          boolean _status = mRemote.transact(TRANSACTION_onUpdateReceiptResult, _data, _reply, 0);
          if (!_status && Stub.getDefaultImpl() != null) {
            Stub.getDefaultImpl().onUpdateReceiptResult(resultCode, receipt, signature, resultInfo);
            return;
          }
          _reply.readException();
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override
      public void onConfirmReceiptResult(int resultCode, String receipt, String signature, Map resultInfo) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(resultCode);
          _data.writeString(receipt);
          _data.writeString(signature);
          _data.writeMap(resultInfo);
          boolean _status = mRemote.transact(TRANSACTION_onConfirmReceiptResult, _data, _reply, 0);
          if (!_status && Stub.getDefaultImpl() != null) {
            Stub.getDefaultImpl().onConfirmReceiptResult(resultCode, receipt, signature, resultInfo);
            return;
          }
          _reply.readException();
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override
      public void onSetItemValidityResult(int resultCode, Map resultInfo) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(resultCode);
          _data.writeMap(resultInfo);
          boolean _status = mRemote.transact(TRANSACTION_onSetItemValidityResult, _data, _reply, 0);
          if (!_status && Stub.getDefaultImpl() != null) {
            Stub.getDefaultImpl().onSetItemValidityResult(resultCode, resultInfo);
            return;
          }
          _reply.readException();
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override
      public void onGetEZNumberResult(int resultCode, String ezNumber, Map resultInfo) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(resultCode);
          // A null ezNumber is written as a null string, which the Stub's readString returns as
          // null.
          _data.writeString(ezNumber);
          _data.writeMap(resultInfo);
          boolean _status = mRemote.transact(TRANSACTION_onGetEZNumberResult, _data, _reply, 0);
          if (!_status && Stub.getDefaultImpl() != null) {
            Stub.getDefaultImpl().onGetEZNumberResult(resultCode, ezNumber, resultInfo);
            return;
          }
          _reply.readException();
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override
      public void onGetAuOneTokenResult(int resultCode, String auoneToken, String auoneSecretToken, Map resultInfo) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(resultCode);
          _data.writeString(auoneToken);
          _data.writeString(auoneSecretToken);
          // The map always goes last, after the two token strings, in every method that carries
          // strings.
          _data.writeMap(resultInfo);
          boolean _status = mRemote.transact(TRANSACTION_onGetAuOneTokenResult, _data, _reply, 0);
          if (!_status && Stub.getDefaultImpl() != null) {
            Stub.getDefaultImpl().onGetAuOneTokenResult(resultCode, auoneToken, auoneSecretToken, resultInfo);
            return;
          }
          _reply.readException();
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * Static, so all Proxy instances in the process share it. It can be set at most once,
       * through setDefaultImpl.
       */
      public static IAppAuthorizeServiceCallback sDefaultImpl;
    }

    /**
     * Throws IllegalStateException if a default is already set. A null impl leaves it unset and
     * returns false, so a later non-null call still succeeds.
     */
    public static boolean setDefaultImpl(IAppAuthorizeServiceCallback impl) {
      if (Proxy.sDefaultImpl != null) {
        throw new IllegalStateException("setDefaultImpl() called twice");
      }
      if (impl != null) {
        Proxy.sDefaultImpl = impl;
        return true;
      }
      return false;
    }

    /**
     * Proxy methods consult this only after transact returns false.
     */
    public static IAppAuthorizeServiceCallback getDefaultImpl() {
      return Proxy.sDefaultImpl;
    }
  }

  /**
   * Every method is empty and asBinder returns null, so this implementation has no Binder identity
   * of its own. It fits as the fallback passed to setDefaultImpl when unhandled calls should be
   * dropped.
   */
  class Default implements IAppAuthorizeServiceCallback {
    @Override
    public IBinder asBinder() {
      return null;
    }

    @Override
    public void onAuthorizeLicenseResult(int resultCode, String license, String createTime, Map resultInfo) throws RemoteException {
    }

    @Override
    public void onJoinMonthlyAccountResult(int resultCode, Map resultInfo) throws RemoteException {
    }

    @Override
    public void onResignMonthlyAccountResult(int resultCode, Map resultInfo) throws RemoteException {
    }

    @Override
    public void onIssueReceiptResult(int resultCode, String receipt, String signature, Map resultInfo) throws RemoteException {
    }

    @Override
    public void onUpdateReceiptResult(int resultCode, String receipt, String signature, Map resultInfo) throws RemoteException {
    }

    @Override
    public void onConfirmReceiptResult(int resultCode, String receipt, String signature, Map resultInfo) throws RemoteException {
    }

    @Override
    public void onSetItemValidityResult(int resultCode, Map resultInfo) throws RemoteException {
    }

    @Override
    public void onGetEZNumberResult(int resultCode, String ezNumber, Map resultInfo) throws RemoteException {
    }

    @Override
    public void onGetAuOneTokenResult(int resultCode, String auoneToken, String auoneSecretToken, Map resultInfo) throws RemoteException {
    }
  }
}
