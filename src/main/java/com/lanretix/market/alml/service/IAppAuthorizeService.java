/*
 * Declares the service-side Binder contract for license checks, monthly accounts, receipts and
 * token requests. A Stub subclass supplies the fifteen methods, and onTransact checks each
 * incoming transaction's code and interface token, reads its arguments in the order the client
 * wrote them, calls the matching method and writes an empty success reply. Every method returns
 * void, so any result can only travel back through a callback binder.
 */
package com.lanretix.market.alml.service;

import android.os.Binder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface that other apps bind ALMLService for (the action is this class's name). This is
 * the service half; the client half is com.lanretix.android.ast.client.alml.service's copy, which
 * shares the descriptor and the transaction codes.
 */
public interface IAppAuthorizeService extends IInterface {
  /**
   * The one call with no callback; it takes only the package name.
   */
  void clearCache(String packageName) throws RemoteException;
  void authorizeLicenseNoCache(String packageName, IAppAuthorizeServiceCallback callback, String authTokenCacheStatus) throws RemoteException;
  /**
   * validityTime is a long, read with readLong between the callback and the cache status.
   */
  void authorizeLicense(String packageName, IAppAuthorizeServiceCallback callback, long validityTime, String authTokenCacheStatus) throws RemoteException;
  void authorizeLicensePremiumNoCache(String packageName, IAppAuthorizeServiceCallback callback, String authTokenCacheStatus) throws RemoteException;
  void authorizeLicensePremium(String packageName, IAppAuthorizeServiceCallback callback, long validityTime, String authTokenCacheStatus) throws RemoteException;
  void authorizeLicenseOpen(String packageName, IAppAuthorizeServiceCallback callback, String licenseId) throws RemoteException;
  void joinMonthlyAccount(String packageName, IAppAuthorizeServiceCallback callback) throws RemoteException;
  void resignMonthlyAccount(String packageName, IAppAuthorizeServiceCallback callback) throws RemoteException;
  void issueReceipt(String packageName, IAppAuthorizeServiceCallback callback, String itemId, String commodityId, String summary, int validityFlug) throws RemoteException;
  void updateReceipt(String packageName, IAppAuthorizeServiceCallback callback, String itemId, String payInfoId, String commodityId, String summary) throws RemoteException;
  void updateItemReceipt(String packageName, IAppAuthorizeServiceCallback callback, String itemId, String payInfoId, String commodityId, String summary, String count) throws RemoteException;
  void confirmReceipt(String packageName, IAppAuthorizeServiceCallback callback, String itemId, String payInfoId, String commodityId, int consumeCount) throws RemoteException;
  void setItemValidity(String packageName, IAppAuthorizeServiceCallback callback, String itemId, String payInfoId, String commodityId, int validityFlg) throws RemoteException;
  void getEZNumber(String packageName, IAppAuthorizeServiceCallback callback) throws RemoteException;
  /**
   * Unlike the other methods, it starts with cpId instead of a package name and takes the callback
   * third.
   */
  void getAuOneToken(String cpId, String cpKey, IAppAuthorizeServiceCallback callback, boolean refresh) throws RemoteException;

  abstract class Stub extends Binder implements IAppAuthorizeService {
    /**
     * Package-private, and it must equal the client copy's token, or enforceInterface rejects the
     * call.
     */
    static final String DESCRIPTOR = "com.lanretix.market.alml.service.IAppAuthorizeService";

    /** The wire contract with the client libraries: the codes follow the method order above. */
    static final int TRANSACTION_clearCache = 1;
    static final int TRANSACTION_authorizeLicenseNoCache = 2;
    static final int TRANSACTION_authorizeLicense = 3;
    static final int TRANSACTION_authorizeLicensePremiumNoCache = 4;
    static final int TRANSACTION_authorizeLicensePremium = 5;
    static final int TRANSACTION_authorizeLicenseOpen = 6;
    static final int TRANSACTION_joinMonthlyAccount = 7;
    static final int TRANSACTION_resignMonthlyAccount = 8;
    static final int TRANSACTION_issueReceipt = 9;
    static final int TRANSACTION_updateReceipt = 10;
    static final int TRANSACTION_updateItemReceipt = 11;
    static final int TRANSACTION_confirmReceipt = 12;
    static final int TRANSACTION_setItemValidity = 13;
    static final int TRANSACTION_getEZNumber = 14;
    static final int TRANSACTION_getAuOneToken = 15;

    public Stub() {
      // Lets queryLocalInterface in this process return the stub itself, without a parcel.
      attachInterface(this, DESCRIPTOR);
    }

    @Override
    public android.os.IBinder asBinder() {
      return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      // INTERFACE_TRANSACTION asks for the descriptor and carries no token, so it is answered
      // before enforceInterface runs.
      if (code == INTERFACE_TRANSACTION) {
        reply.writeString(DESCRIPTOR);
        return true;
      }
      // Codes outside 1 to 15, such as 16, go to Binder's default handling instead of the switch.
      if (code < TRANSACTION_clearCache || code > TRANSACTION_getAuOneToken) {
        return super.onTransact(code, data, reply, flags);
      }
      // Throws SecurityException when the caller's token differs, before any argument is read.
      data.enforceInterface(DESCRIPTOR);
      // Every call but getAuOneToken starts with the package name and the callback; the reads
      // mirror the client Proxy's writes.
      String packageName = data.readString();
      switch (code) {
      case TRANSACTION_clearCache:
        clearCache(packageName);
        break;
      case TRANSACTION_authorizeLicenseNoCache:
        // Java evaluates arguments left to right, so the callback binder is read before the
        // cache-status string, which matches the write order.
        authorizeLicenseNoCache(packageName, readCallback(data), data.readString());
        break;
      case TRANSACTION_authorizeLicense: {
        IAppAuthorizeServiceCallback callback = readCallback(data);
        // Read between the callback and the string, in the same order the client writes them.
        long validityTime = data.readLong();
        authorizeLicense(packageName, callback, validityTime, data.readString());
        break;
      }
      case TRANSACTION_authorizeLicensePremiumNoCache:
        authorizeLicensePremiumNoCache(packageName, readCallback(data), data.readString());
        break;
      case TRANSACTION_authorizeLicensePremium: {
        IAppAuthorizeServiceCallback callback = readCallback(data);
        long validityTime = data.readLong();
        authorizeLicensePremium(packageName, callback, validityTime, data.readString());
        break;
      }
      case TRANSACTION_authorizeLicenseOpen:
        authorizeLicenseOpen(packageName, readCallback(data), data.readString());
        break;
      case TRANSACTION_joinMonthlyAccount:
        joinMonthlyAccount(packageName, readCallback(data));
        break;
      case TRANSACTION_resignMonthlyAccount:
        resignMonthlyAccount(packageName, readCallback(data));
        break;
      case TRANSACTION_issueReceipt:
        // The three strings are itemId, commodityId and summary, in that order, followed by the
        // int validityFlug.
        issueReceipt(packageName, readCallback(data), data.readString(), data.readString(), data.readString(), data.readInt());
        break;
      case TRANSACTION_updateReceipt:
        // Four strings: itemId, payInfoId, commodityId, summary.
        updateReceipt(packageName, readCallback(data), data.readString(), data.readString(), data.readString(), data.readString());
        break;
      case TRANSACTION_updateItemReceipt:
        // Five strings; count travels as text, not as an int.
        updateItemReceipt(packageName, readCallback(data), data.readString(), data.readString(), data.readString(), data.readString(), data.readString());
        break;
      case TRANSACTION_confirmReceipt:
        // consumeCount is read as an int after the three ID strings.
        confirmReceipt(packageName, readCallback(data), data.readString(), data.readString(), data.readString(), data.readInt());
        break;
      case TRANSACTION_setItemValidity:
        setItemValidity(packageName, readCallback(data), data.readString(), data.readString(), data.readString(), data.readInt());
        break;
      case TRANSACTION_getEZNumber:
        getEZNumber(packageName, readCallback(data));
        break;
      case TRANSACTION_getAuOneToken: {
        // Here the first string is the CP ID, followed by the CP key.
        String cpKey = data.readString();
        IAppAuthorizeServiceCallback callback = readCallback(data);
        // Any non-zero int is true: 1 asks for a refresh, 0 does not.
        getAuOneToken(packageName, cpKey, callback, data.readInt() != 0);
        break;
      }
      }
      // An empty success reply lets the client's readException return without throwing.
      reply.writeNoException();
      // Returning true tells Binder the code was handled here.
      return true;
    }

    /**
     * Turns the next strong binder in the parcel into a callback through the callback type's own
     * asInterface.
     */
    private static IAppAuthorizeServiceCallback readCallback(Parcel data) {
      return IAppAuthorizeServiceCallback.Stub.asInterface(data.readStrongBinder());
    }
  }
}
