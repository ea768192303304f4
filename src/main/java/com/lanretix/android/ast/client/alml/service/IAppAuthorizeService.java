/*
 * Sends licence, receipt, EZ number and token requests to the market's service over Binder.
 * asInterface wraps the bound IBinder in Proxy. Each Proxy method builds a Parcel with begin,
 * appends its own arguments and hands the Parcel to call, which performs a blocking transact. The
 * reply carries only the exception status; results go to the callback binder written into the
 * request, and clearCache sends none. Argument order and transaction codes form the wire format
 * the service reads, so neither can change on this side alone.
 */
package com.lanretix.android.ast.client.alml.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client half of the market's licence service (ALMLService). The descriptor, which is also the
 * bind action, and the transaction codes are those of com.lanretix.market.alml.service's copy.
 */
public interface IAppAuthorizeService extends IInterface {
  String DESCRIPTOR = "com.lanretix.market.alml.service.IAppAuthorizeService";

  void clearCache(String packageName) throws RemoteException;
  void authorizeLicenseNoCache(String packageName, IAppAuthorizeServiceCallback callback, String authTokenCacheStatus) throws RemoteException;
  void authorizeLicense(String packageName, IAppAuthorizeServiceCallback callback, long validityTime, String authTokenCacheStatus) throws RemoteException;
  void joinMonthlyAccount(String packageName, IAppAuthorizeServiceCallback callback) throws RemoteException;
  void resignMonthlyAccount(String packageName, IAppAuthorizeServiceCallback callback) throws RemoteException;
  void issueReceipt(String packageName, IAppAuthorizeServiceCallback callback, String itemId, String commodityId, String summary, int validityFlug) throws RemoteException;
  void updateItemReceipt(String packageName, IAppAuthorizeServiceCallback callback, String itemId, String payInfoId, String commodityId, String summary, String count) throws RemoteException;
  void confirmReceipt(String packageName, IAppAuthorizeServiceCallback callback, String itemId, String payInfoId, String commodityId, int consumeCount) throws RemoteException;
  void setItemValidity(String packageName, IAppAuthorizeServiceCallback callback, String itemId, String payInfoId, String commodityId, int validityFlg) throws RemoteException;
  void getEZNumber(String packageName, IAppAuthorizeServiceCallback callback) throws RemoteException;
  void getAuOneToken(String cpId, String cpKey, IAppAuthorizeServiceCallback callback, boolean refresh) throws RemoteException;

  abstract class Stub extends Binder implements IAppAuthorizeService {
    /**
     * These numbers follow the service's own numbering, which leaves 4 to 6 and 10 absent here.
     * They are literals, not offsets from FIRST_CALL_TRANSACTION, which is 1.
     */
    static final int TRANSACTION_clearCache = 1;
    static final int TRANSACTION_authorizeLicenseNoCache = 2;
    static final int TRANSACTION_authorizeLicense = 3;
    static final int TRANSACTION_joinMonthlyAccount = 7;
    static final int TRANSACTION_resignMonthlyAccount = 8;
    static final int TRANSACTION_issueReceipt = 9;
    static final int TRANSACTION_updateItemReceipt = 11;
    static final int TRANSACTION_confirmReceipt = 12;
    static final int TRANSACTION_setItemValidity = 13;
    static final int TRANSACTION_getEZNumber = 14;
    static final int TRANSACTION_getAuOneToken = 15;

    public static IAppAuthorizeService asInterface(IBinder obj) {
      if (obj == null) {
        return null;
      }
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (iin instanceof IAppAuthorizeService) {
        return (IAppAuthorizeService) iin;
      }
      // The market's own stub answers to the same descriptor but is another Java type, so it is
      // called through the Proxy too.
      return new Proxy(obj);
    }

    private static class Proxy implements IAppAuthorizeService {
      /**
       * The binder of the bound service; every call is transacted on it.
       */
      private final IBinder mRemote;

      Proxy(IBinder remote) {
        mRemote = remote;
      }

      @Override
      public IBinder asBinder() {
        return mRemote;
      }

      /** Every call starts with the package name (the CP ID for getAuOneToken). */
      private static Parcel begin(String packageName) {
        // The token comes first because a receiving stub checks it before it reads any argument.
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(DESCRIPTOR);
        data.writeString(packageName);
        return data;
      }

      private static Parcel begin(String packageName, IAppAuthorizeServiceCallback callback) {
        Parcel data = begin(packageName);
        // A null callback still takes its slot as a null binder, so the arguments after it keep
        // their positions.
        data.writeStrongBinder(callback != null ? callback.asBinder() : null);
        return data;
      }

      /**
       * Takes ownership of data, since both Parcels are recycled in finally, so callers must not
       * use data afterwards. Flags 0 make the call two-way: it blocks until the service returns,
       * and readException rethrows an exception the service wrote into the reply.
       */
      private void call(int code, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
          mRemote.transact(code, data, reply, 0);
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public void clearCache(String packageName) throws RemoteException {
        call(TRANSACTION_clearCache, begin(packageName));
      }

      @Override
      public void authorizeLicenseNoCache(String packageName, IAppAuthorizeServiceCallback callback, String authTokenCacheStatus) throws RemoteException {
        // authTokenCacheStatus follows the callback. authorizeLicense sends the same fields but
        // puts validityTime before it.
        Parcel data = begin(packageName, callback);
        data.writeString(authTokenCacheStatus);
        call(TRANSACTION_authorizeLicenseNoCache, data);
      }

      @Override
      public void authorizeLicense(String packageName, IAppAuthorizeServiceCallback callback, long validityTime, String authTokenCacheStatus) throws RemoteException {
        Parcel data = begin(packageName, callback);
        // validityTime is sent as a 64-bit long in this position.
        data.writeLong(validityTime);
        data.writeString(authTokenCacheStatus);
        call(TRANSACTION_authorizeLicense, data);
      }

      @Override
      public void joinMonthlyAccount(String packageName, IAppAuthorizeServiceCallback callback) throws RemoteException {
        call(TRANSACTION_joinMonthlyAccount, begin(packageName, callback));
      }

      @Override
      public void resignMonthlyAccount(String packageName, IAppAuthorizeServiceCallback callback) throws RemoteException {
        call(TRANSACTION_resignMonthlyAccount, begin(packageName, callback));
      }

      @Override
      public void issueReceipt(String packageName, IAppAuthorizeServiceCallback callback, String itemId, String commodityId, String summary, int validityFlug) throws RemoteException {
        Parcel data = begin(packageName, callback);
        data.writeString(itemId);
        data.writeString(commodityId);
        data.writeString(summary);
        // The flag is written as an int after itemId, commodityId and summary. setItemValidity
        // sends its flag the same way, but after payInfoId as well.
        data.writeInt(validityFlug);
        call(TRANSACTION_issueReceipt, data);
      }

      @Override
      public void updateItemReceipt(String packageName, IAppAuthorizeServiceCallback callback, String itemId, String payInfoId, String commodityId, String summary, String count) throws RemoteException {
        Parcel data = begin(packageName, callback);
        data.writeString(itemId);
        data.writeString(payInfoId);
        data.writeString(commodityId);
        data.writeString(summary);
        // count is sent as a String here, while confirmReceipt sends consumeCount as an int.
        data.writeString(count);
        call(TRANSACTION_updateItemReceipt, data);
      }

      @Override
      public void confirmReceipt(String packageName, IAppAuthorizeServiceCallback callback, String itemId, String payInfoId, String commodityId, int consumeCount) throws RemoteException {
        Parcel data = begin(packageName, callback);
        data.writeString(itemId);
        data.writeString(payInfoId);
        data.writeString(commodityId);
        data.writeInt(consumeCount);
        call(TRANSACTION_confirmReceipt, data);
      }

      @Override
      public void setItemValidity(String packageName, IAppAuthorizeServiceCallback callback, String itemId, String payInfoId, String commodityId, int validityFlg) throws RemoteException {
        Parcel data = begin(packageName, callback);
        data.writeString(itemId);
        data.writeString(payInfoId);
        data.writeString(commodityId);
        data.writeInt(validityFlg);
        call(TRANSACTION_setItemValidity, data);
      }

      @Override
      public void getEZNumber(String packageName, IAppAuthorizeServiceCallback callback) throws RemoteException {
        // Carries only the package name and the callback.
        call(TRANSACTION_getEZNumber, begin(packageName, callback));
      }

      @Override
      public void getAuOneToken(String cpId, String cpKey, IAppAuthorizeServiceCallback callback, boolean refresh) throws RemoteException {
        // cpId takes the package-name slot and cpKey comes before the binder. This puts the
        // callback one position later than in the other calls.
        Parcel data = begin(cpId);
        data.writeString(cpKey);
        data.writeStrongBinder(callback != null ? callback.asBinder() : null);
        // The boolean is sent as an int, 1 for true and 0 for false.
        data.writeInt(refresh ? 1 : 0);
        call(TRANSACTION_getAuOneToken, data);
      }
    }
  }
}
