/*
 * Receives the market service's results in this process. The app extends Stub and implements the
 * nine result methods, then passes the Stub as the callback of an IAppAuthorizeService call so the
 * service can answer through Binder. onTransact checks the token and reads the int result code
 * that starts every result. It then reads the strings and map of the method matching the code and
 * writes a no-exception reply once that method returns.
 */
package com.lanretix.android.ast.client.alml.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

/**
 * Client half of the result callback that the market's licence service calls. The descriptor and
 * the transaction codes are those of com.lanretix.market.alml.service.IAppAuthorizeServiceCallback.
 */
public interface IAppAuthorizeServiceCallback extends IInterface {
  void onAuthorizeLicenseResult(int resultCode, String license, String createTime, Map resultInfo) throws RemoteException;
  void onJoinMonthlyAccountResult(int resultCode, Map resultInfo) throws RemoteException;
  void onResignMonthlyAccountResult(int resultCode, Map resultInfo) throws RemoteException;
  void onIssueReceiptResult(int resultCode, String receipt, String signature, Map resultInfo) throws RemoteException;
  void onUpdateReceiptResult(int resultCode, String receipt, String signature, Map resultInfo) throws RemoteException;
  void onConfirmReceiptResult(int resultCode, String receipt, String signature, Map resultInfo) throws RemoteException;
  void onSetItemValidityResult(int resultCode, Map resultInfo) throws RemoteException;
  void onGetEZNumberResult(int resultCode, String ezNumber, Map resultInfo) throws RemoteException;
  void onGetAuOneTokenResult(int resultCode, String auoneToken, String auoneSecretToken, Map resultInfo) throws RemoteException;

  abstract class Stub extends Binder implements IAppAuthorizeServiceCallback {
    private static final String DESCRIPTOR = "com.lanretix.market.alml.service.IAppAuthorizeServiceCallback";

    /**
     * Registers the descriptor, so the binder answers interface queries and queryLocalInterface in
     * this process returns this object.
     */
    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
      return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      // Codes outside 1 to 9, such as the framework's descriptor query, go to Binder without a
      // token check.
      if (code < 1 || code > 9) {
        return super.onTransact(code, data, reply, flags);
      }
      data.enforceInterface(DESCRIPTOR);
      // Codes 1..9 follow the method order above; each reads what the market's Proxy writes.
      int resultCode = data.readInt();
      switch (code) {
      case 1:
        // Java evaluates arguments left to right, so the two strings are read before the map, in
        // the order they were sent.
        onAuthorizeLicenseResult(resultCode, data.readString(), data.readString(), readMap(data));
        break;
      case 2:
        onJoinMonthlyAccountResult(resultCode, readMap(data));
        break;
      case 3:
        onResignMonthlyAccountResult(resultCode, readMap(data));
        break;
      case 4:
        onIssueReceiptResult(resultCode, data.readString(), data.readString(), readMap(data));
        break;
      case 5:
        onUpdateReceiptResult(resultCode, data.readString(), data.readString(), readMap(data));
        break;
      case 6:
        onConfirmReceiptResult(resultCode, data.readString(), data.readString(), readMap(data));
        break;
      case 7:
        onSetItemValidityResult(resultCode, readMap(data));
        break;
      case 8:
        onGetEZNumberResult(resultCode, data.readString(), readMap(data));
        break;
      // Only code 9 reaches default, because the range check excludes the rest. It reads the token
      // and its secret, then the map.
      default:
        onGetAuOneTokenResult(resultCode, data.readString(), data.readString(), readMap(data));
        break;
      }
      reply.writeNoException();
      return true;
    }

    private Map readMap(Parcel data) {
      // The map's values are unparcelled with the class loader of the concrete Stub subclass.
      return data.readHashMap(getClass().getClassLoader());
    }
  }
}
