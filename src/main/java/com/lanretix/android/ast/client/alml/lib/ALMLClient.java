/*
 * Connects an app to a remote authorization service in another package and forwards licence,
 * monthly-account, receipt, number and token requests to it, returning results through
 * caller-supplied callback interfaces. Service-backed requests pass through executeAsync. It posts
 * to a Handler, stores the caller's listener in a static field, and then either calls the bound
 * IAppAuthorizeService at once or parks the work on the AuthServiceConnection until
 * onServiceConnected runs it. A single libraryCallback stub receives every remote result and
 * relays it to whichever static listener is current. Token requests mostly go to
 * AccountManagerAccessor or AccountManagerAccessorSilent instead, with early failures posted
 * through the handler. Service-backed calls need a prior bind: without one, executeAsync finds no
 * binder and no pending connection and reports -99.
 */
package com.lanretix.android.ast.client.alml.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import com.lanretix.android.ast.client.alml.service.IAppAuthorizeService;
import com.lanretix.android.ast.client.alml.service.IAppAuthorizeServiceCallback;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Each instance owns one service connection, but the result listeners are static fields, so every
 * instance shares them and the most recent request of a kind decides who hears its result.
 */
public class ALMLClient
extends ALMLClientBase
{
    /**
     * Static, so it is shared by all instances; it guards mAuthService and mConnectionStatus while
     * executeAsync decides whether to run, park or fail a request and while onServiceConnected
     * publishes the binder.
     */
    private static final Object lock= new Object();
    /**
     * Each getX token method overwrites its slot before validating its input, and the matching
     * postX method reads the slot when the posted Runnable runs, not when it was posted, so a
     * newer call can redirect an older pending result.
     */
    private static ITokenCallback tokenCallback;
    private static IAuTokenCallback auTokenCallback;
    private static IOpenIDTokenCallback openIdTokenCallback;
    private static IEZNOTokenCallback eznoTokenCallback;
    private static IAuOtherTokenCallback auOtherTokenCallback;
    private static IAuOneOtherTokenCallback auOneOtherTokenCallback;

    /**
     * joinMonthlyAccount and resignMonthlyAccount share this slot, and the four receipt methods
     * share the next, so overlapping requests of one group all report to the last registered
     * listener.
     */
    private static IMonthlyAccountCallback monthlyCallback;
    private static IItemReceiptCallback receiptCallback;

    /**
     * These two are cleared by unbind together with the monthly and receipt slots; the token slots
     * above are left as they are.
     */
    private static IEZNumberCallback ezNumberCallback;
    private static IALMLClientCallback licenceCallback;

    /**
     * DISCONNECT means there is no usable binder, CONNECTING means a bind was issued but
     * onServiceConnected has not finished, and CONNECTED means mAuthService holds the binder.
     */
    public static enum CONNECTION_STATUS
    {
        DISCONNECT,
        CONNECTING,
        CONNECTED;

        private CONNECTION_STATUS()
        {
        }
    }

    /**
     * Represents one unit of service work. onSetCpCallback registers the caller's listener in its
     * static slot, onExecute makes the remote call and may assume mAuthService is set, and onError
     * reports a failure code directly to the caller.
     */
    protected static interface ExecuteCallback
    {
        public abstract void onExecute();

        public abstract void onError(int error);

        public abstract void onSetCpCallback();
    }

    /**
     * Holds at most one pending ExecuteCallback. Setting a new one replaces the old, so if two
     * requests are queued while the connection is still pending, only the later one runs on
     * connect.
     */
    protected class AuthServiceConnection
    implements ServiceConnection
    {
        private ALMLClient.ExecuteCallback mConnectionCallback;

        public AuthServiceConnection() {}

        public void setConnectionCallback(ALMLClient.ExecuteCallback callback)
        {
            mConnectionCallback = callback;
        }

        /**
         * Runs under lock so executeAsync cannot see a half-published binder. A null interface
         * from asInterface fails the pending work with -99 and resets the status to DISCONNECT;
         * otherwise the status becomes CONNECTED and the parked work runs while the lock is still
         * held.
         */
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            synchronized (lock)
            {
                mConnectionStatus = ALMLClient.CONNECTION_STATUS.CONNECTING;

                mAuthService = IAppAuthorizeService.Stub.asInterface(service);

                if (mAuthService == null)
                {
                    if (mConnectionCallback != null) {
                        mConnectionCallback.onError(-99);
                    }
                    mConnectionStatus = ALMLClient.CONNECTION_STATUS.DISCONNECT;

                    return;
                }

                mConnectionStatus = ALMLClient.CONNECTION_STATUS.CONNECTED;
                if (mConnectionCallback != null) {
                    mConnectionCallback.onExecute();
                }
            }
        }

        /**
         * Reports -98 to any pending callback still attached and drops the binder; later
         * executeAsync calls then take the failure branch with -99 until bind is called again.
         */
        public void onServiceDisconnected(ComponentName className)
        {
            if (mConnectionCallback != null) {
                mConnectionCallback.onError(-98);
            }
            mAuthService = null;
            mConnectionStatus = ALMLClient.CONNECTION_STATUS.DISCONNECT;
        }
    }

    public interface ServiceConnectionCallback
    {
        public abstract void onConnect();
        public abstract void onError(int paramInt);
    }

    /**
     * Set once bindService has been called, so unbind knows whether unbindService is needed;
     * unbind resets it.
     */
    private boolean isBind = false;
    private Context context;
    private IAppAuthorizeService mAuthService;
    private CONNECTION_STATUS mConnectionStatus = CONNECTION_STATUS.DISCONNECT;
    /**
     * Set by getAuOneToken only when that call opened the connection itself, so the request's
     * onExecute can release it afterwards.
     */
    private boolean isAutoServiceBind = false;
    /**
     * Always holds an AuthServiceConnection, since it is never reassigned; executeAsync and unbind
     * depend on this when they cast it.
     */
    private ServiceConnection mServiceConnection = new AuthServiceConnection();
    /**
     * Tied to the looper of the thread that constructs the client, so posted work and posted
     * results run on that thread, which therefore needs a Looper.
     */
    private Handler handler = new Handler(Looper.myLooper());

    /**
     * Returns 0 when bindService accepts, -99 when it refuses, -60 when isMarketApp rejects the
     * context and -2 on SecurityException. startService is called first so the service also runs
     * apart from the binding. The status moves to CONNECTING only from DISCONNECT, which lets
     * requests issued before onServiceConnected wait in executeAsync.
     */
    public int bind(Context context)
    {
        this.context = context;
        try
        {
            if (!isMarketApp(context))
            {
                return -60;
            }

            context.startService(getStartServiceIntent());
            if (CONNECTION_STATUS.DISCONNECT == mConnectionStatus) {
                mConnectionStatus = CONNECTION_STATUS.CONNECTING;
            }
            // Flag 1 is Context.BIND_AUTO_CREATE, so the service is created if it is not already
            // running.
            boolean resullt = context.bindService(getStartServiceIntent(), mServiceConnection, 1);
            this.isBind = true;
            if (!resullt) {
                mConnectionStatus = CONNECTION_STATUS.DISCONNECT;
            }
            return resullt ? 0 : -99;
        }
        catch (SecurityException e)
        {
            this.mConnectionStatus = CONNECTION_STATUS.DISCONNECT;
        }
        return -2;
    }

    /**
     * Applies the same gates as bind plus a version gate: a getMarketAppVersionCode result below
     * 14 returns -6, so 13 gives -6 while 14 goes on to start and bind the service.
     */
    private int bindForGetAuOneToken(Context context)
    {
        this.context = context;
        try
        {
            if (!isMarketApp(context)) {
                return -60;
            }

            // The version is checked only after isMarketApp passes, so a context without the
            // market app yields -60, never -6.
            if (14 > getMarketAppVersionCode(context)) {
                return -6;
            }

            context.startService(getStartServiceIntent());
            if (CONNECTION_STATUS.DISCONNECT == this.mConnectionStatus) {
                this.mConnectionStatus = CONNECTION_STATUS.CONNECTING;
            }
            boolean result = this.isBind;
            if ((!result) || (CONNECTION_STATUS.CONNECTED != this.mConnectionStatus))
            {
                result = context.bindService(getStartServiceIntent(), this.mServiceConnection, 1);
                this.isBind = true;
            } else {
                result = false;
            }

            if (!result) {
                this.mConnectionStatus = CONNECTION_STATUS.DISCONNECT;
            }
            return !result ? -99 : 0;
        }
        catch (SecurityException e)
        {
            this.mConnectionStatus = CONNECTION_STATUS.DISCONNECT;
        }
        return -2;
    }

    /**
     * Does nothing unless a binding was recorded. It clears the binder, the licence, monthly,
     * receipt and number slots and any parked connection work, so results that arrive later are
     * dropped by libraryCallback's null checks.
     */
    public void unbind()
    {
        if (this.isBind)
        {
            context.unbindService(this.mServiceConnection);

            this.mAuthService = null;

            this.licenceCallback = null;
            this.monthlyCallback = null;
            this.receiptCallback = null;

            this.ezNumberCallback = null;

            ((AuthServiceConnection)this.mServiceConnection).setConnectionCallback(null);

            this.isBind = false;
            this.mConnectionStatus = CONNECTION_STATUS.DISCONNECT;
        }
    }

    /**
     * Failure paths built in this client pass null for both strings and the map and give only the
     * result code.
     */
    public static abstract interface IALMLClientCallback
    {
        public abstract void onAuthorizeLicenseResult(int paramInt, String paramString1, String paramString2, Map<String, Object> paramMap);
    }

    /**
     * Cached variant, which sends cacheLifeTime to the service's authorizeLicense. The listener is
     * null-checked here, so a null fails at the call site instead of inside the posted Runnable.
     */
    public void authorizeLicense(String cpCode, IALMLClientCallback callback, long cacheLifeTime, String appState) {
        Objects.requireNonNull(callback);

        executeAsync(new ExecuteCallback()
        {
            public void onSetCpCallback() {
                ALMLClient.licenceCallback = callback;
            }

            public void onExecute()
            {
                try {
                    // Only the shared libraryCallback crosses the process boundary; it relays the
                    // result to licenceCallback, which onSetCpCallback set just before this call.
                    ALMLClient.this.mAuthService.authorizeLicense(cpCode, ALMLClient.this.libraryCallback, cacheLifeTime, appState);
                } catch (DeadObjectException e) {
                    onError(-99);
                    ALMLClient.this.mConnectionStatus = ALMLClient.CONNECTION_STATUS.DISCONNECT;
                } catch (RemoteException e) {
                    onError(-99);
                }
            }

            public void onError(int error)
            {
                // Reports straight to the caller's listener instead of going through the static
                // slot, so the failure reaches this request's own callback.
                callback.onAuthorizeLicenseResult(error, null, null, null);
            }
        });
    }

    /**
     * Uncached variant, which calls the service's authorizeLicenseNoCache; apart from that it
     * follows the same registration and error path as the overload above.
     */
    public void authorizeLicense(String cpCode, IALMLClientCallback callback, String appState)
    {
        Objects.requireNonNull(callback);

        executeAsync(new ExecuteCallback()
        {
            public void onSetCpCallback() {
                ALMLClient.licenceCallback = callback;
            }

            public void onExecute()
            {
                try {
                    ALMLClient.this.mAuthService.authorizeLicenseNoCache(cpCode, ALMLClient.this.libraryCallback, appState);
                } catch (DeadObjectException e) {
                    onError(-99);
                    ALMLClient.this.mConnectionStatus = ALMLClient.CONNECTION_STATUS.DISCONNECT;
                } catch (RemoteException e) {
                    onError(-99);
                }
            }

            public void onError(int error)
            {
                callback.onAuthorizeLicenseResult(error, null, null, null);
            }
        });
    }

    public static abstract interface IMonthlyAccountCallback
    {
        public abstract void onJoinMonthlyAccountResult(int paramInt, Map<String, Object> paramMap);

        public abstract void onResignMonthlyAccountResult(int paramInt, Map<String, Object> paramMap);
    }

    /**
     * The result comes back through libraryCallback.onJoinMonthlyAccountResult, which reads
     * monthlyCallback.
     */
    public void joinMonthlyAccount(String cpCode, IMonthlyAccountCallback callback)
    {
        Objects.requireNonNull(callback);

        executeAsync(new ExecuteCallback()
        {
            public void onSetCpCallback() {
                ALMLClient.monthlyCallback = callback;
            }

            public void onExecute()
            {
                try {
                    ALMLClient.this.mAuthService.joinMonthlyAccount(cpCode, ALMLClient.this.libraryCallback);
                } catch (DeadObjectException e) {
                    onError(-99);
                    ALMLClient.this.mConnectionStatus = ALMLClient.CONNECTION_STATUS.DISCONNECT;
                } catch (RemoteException e) {
                    onError(-99);
                }
            }

            public void onError(int error)
            {
                callback.onJoinMonthlyAccountResult(error, null);
            }
        });
    }

    /**
     * Shares monthlyCallback with joinMonthlyAccount; the result is told apart only by which
     * IMonthlyAccountCallback method libraryCallback invokes.
     */
    public void resignMonthlyAccount(String cpCode, IMonthlyAccountCallback callback)
    {
        Objects.requireNonNull(callback);

        executeAsync(new ExecuteCallback()
        {
            public void onSetCpCallback() {
                ALMLClient.monthlyCallback = callback;
            }

            public void onExecute()
            {
                try {
                    ALMLClient.this.mAuthService.resignMonthlyAccount(cpCode, ALMLClient.this.libraryCallback);
                } catch (DeadObjectException e) {
                    onError(-99);
                    ALMLClient.this.mConnectionStatus = ALMLClient.CONNECTION_STATUS.DISCONNECT;
                } catch (RemoteException e) {
                    onError(-99);
                }
            }

            public void onError(int error)
            {
                callback.onResignMonthlyAccountResult(error, null);
            }
        });
    }

    public static abstract interface IItemReceiptCallback
    {
        public abstract void onIssueReceiptResult(int paramInt, String paramString1, String paramString2, Map<String, Object> paramMap);

        public abstract void onUpdateReceiptResult(int paramInt, String paramString1, String paramString2, Map<String, Object> paramMap);

        public abstract void onConfirmReceiptResult(int paramInt, String paramString1, String paramString2, Map<String, Object> paramMap);

        public abstract void onInvalidateItemResult(int paramInt, Map<String, Object> paramMap);
    }

    /**
     * Sets receiptCallback, and libraryCallback later routes the result to onIssueReceiptResult;
     * the literal 1 goes to the service as given.
     */
    public void issueReceipt(String cpCode, IItemReceiptCallback callback, String commodityId, String payload, String publicKey)
    {
        Objects.requireNonNull(callback);

        executeAsync(new ExecuteCallback()
        {
            public void onSetCpCallback() {
                ALMLClient.receiptCallback = callback;
            }
            public void onExecute() {
                try {
                    ALMLClient.this.mAuthService.issueReceipt(cpCode, ALMLClient.this.libraryCallback, commodityId, payload, publicKey, 1);
                } catch (DeadObjectException e) {
                    onError(-99);
                    ALMLClient.this.mConnectionStatus = ALMLClient.CONNECTION_STATUS.DISCONNECT;
                } catch (RemoteException e) {
                    onError(-99);
                }
            }
            public void onError(int error) {
                callback.onIssueReceiptResult(error, null, null, null);
            }
        });
    }

    /**
     * Calls the service's updateItemReceipt with the existing receipt id and signature; the result
     * arrives through onUpdateReceiptResult.
     */
    public void updateReceipt(String cpCode, IItemReceiptCallback callback, String receiptId, String receiptSignature, String commodityId, String payload, String publicKey) {
        Objects.requireNonNull(callback);

        executeAsync(new ExecuteCallback()
        {
            public void onSetCpCallback() {
                ALMLClient.receiptCallback = callback;
            }

            public void onExecute()
            {
                try {
                    ALMLClient.this.mAuthService.updateItemReceipt(cpCode, ALMLClient.this.libraryCallback, receiptId, receiptSignature, commodityId, payload, publicKey);
                } catch (DeadObjectException e) {
                    onError(-99);
                    ALMLClient.this.mConnectionStatus = ALMLClient.CONNECTION_STATUS.DISCONNECT;
                } catch (RemoteException e) {
                    onError(-99);
                }
            }

            public void onError(int error)
            {
                callback.onUpdateReceiptResult(error, null, null, null);
            }
        });
    }

    /**
     * processId and processResult go to the service's confirmReceipt unchanged, and the outcome
     * arrives through onConfirmReceiptResult.
     */
    public void confirmReceipt(String cpCode, IItemReceiptCallback callback, String receiptId, String receiptSignature, String processId, int processResult) {
        Objects.requireNonNull(callback);

        executeAsync(new ExecuteCallback()
        {
            public void onSetCpCallback() {
                ALMLClient.receiptCallback = callback;
            }

            public void onExecute()
            {
                try {
                    ALMLClient.this.mAuthService.confirmReceipt(cpCode, ALMLClient.this.libraryCallback, receiptId, receiptSignature, processId, processResult);
                } catch (DeadObjectException e) {
                    onError(-99);
                    ALMLClient.this.mConnectionStatus = ALMLClient.CONNECTION_STATUS.DISCONNECT;
                } catch (RemoteException e) {
                    onError(-99);
                }
            }

            public void onError(int error)
            {
                callback.onConfirmReceiptResult(error, null, null, null);
            }
        });
    }

    /**
     * Calls the service's setItemValidity; libraryCallback relays its onSetItemValidityResult to
     * the caller as onInvalidateItemResult.
     */
    public void invalidateItem(String cpCode, IItemReceiptCallback callback, String commodityId, String payload, String publicKey) {
        Objects.requireNonNull(callback);

        executeAsync(new ExecuteCallback()
        {
            public void onSetCpCallback() {
                ALMLClient.receiptCallback = callback;
            }

            public void onExecute()
            {
                try {
                    ALMLClient.this.mAuthService.setItemValidity(cpCode, ALMLClient.this.libraryCallback, commodityId, payload, publicKey, 9);
                } catch (RemoteException e) {
                    onError(-99);
                }
            }

            public void onError(int error)
            {
                callback.onInvalidateItemResult(error, null);
            }
        });
    }

    /**
     * Runs on the calling thread with no handler post. Without a binder it does nothing and a
     * RemoteException is discarded; the cache to clear is named by the given context's package
     * name.
     */
    public void clearCache(Context context) {
        if (this.mAuthService != null)
            try {
                this.mAuthService.clearCache(context.getPackageName());
            } catch (RemoteException localRemoteException) {
            }
    }

    public static abstract interface IEZNumberCallback
    {
        public abstract void onGetEZNumberResult(int paramInt, String paramString, Map<String, Object> paramMap);
    }

    /**
     * The number comes back through libraryCallback.onGetEZNumberResult, which relays it to
     * ezNumberCallback.
     */
    public void getEZNumber(String cpCode, IEZNumberCallback callback)
    {
        Objects.requireNonNull(callback);

        executeAsync(new ExecuteCallback()
        {
            public void onSetCpCallback() {
                ALMLClient.ezNumberCallback = callback;
            }

            public void onExecute()
            {
                try {
                    ALMLClient.this.mAuthService.getEZNumber(cpCode, ALMLClient.this.libraryCallback);
                } catch (RemoteException e) {
                    onError(-99);
                }
            }

            public void onError(int error)
            {
                callback.onGetEZNumberResult(error, null, null);
            }
        });
    }

    public static abstract interface ITokenCallback
    {
        public abstract void onGetAuOneTokenResult(int paramInt, String paramString1, String paramString2, Map<String, Object> paramMap);
    }

    /**
     * Stores the listener first so the early failures below, posted through postAuOneTokenResult,
     * reach it. Empty cpId or cpKey gives -8, a disabled setting gives -93 with an Intent under
     * the key "intent", and missing permissions give -56. From API level 5 the
     * AccountManagerAccessor handles the request; below that the method binds the service itself
     * when disconnected.
     */
    public void getAuOneToken(Activity activity, String cpId, String cpKey, ITokenCallback callback, boolean isBrowseView)
    {
        Objects.requireNonNull(callback);
        tokenCallback = callback;

        if ((TextUtils.isEmpty(cpId)) ||
                (TextUtils.isEmpty(cpKey))) {
            postAuOneTokenResult(-8, null, null, null);
            return;
        }

            // AccountManager is available from API level 5, so newer systems take the account path
            // and return before the service binding below.
            if (Build.VERSION.SDK_INT >= 5) {
                if (!ApiUtil.isAuOneIdSettingEnabled(activity)) {
                    // The map hands the caller the Intent from ApiUtil.createAstSettingIntent,
                    // which it can start to reach the relevant setting.
                    Map<String, Object> map = new HashMap<>();
                    map.put("intent", ApiUtil.createAstSettingIntent());
                    postAuOneTokenResult(-93, null, null, map);
                    return;
                }
                // The accessor is built before the permission check but is used only once
                // permissions pass.
                AccountManagerAccessor accessor = new AccountManagerAccessor(activity, cpId, cpKey);
                if (!ApiUtil.havePermissions(activity)) {
                    postAuOneTokenResult(-56, null, null, null);
                    return;
                }
                accessor.getAuOneToken(callback, isBrowseView);
                return;
            }

            // Reset on each call so that only a connection opened by this call is released later.
            this.isAutoServiceBind = false;
            if (CONNECTION_STATUS.DISCONNECT == this.mConnectionStatus)
            {
                int bindresult = bindForGetAuOneToken(activity);
                // -60 and -6 from bindForGetAuOneToken lead to dialogs whose every outcome posts
                // -54 and -6 respectively; any other non-zero code is posted as it is.
                if (-60 == bindresult)
                {
                    showMarketNotInstalleDialog(activity, callback);
                    return;
                }
                if (-6 == bindresult)
                {
                    showMarketNeedUpdateDialog(activity, callback);
                    return;
                }
                if (0 != bindresult) {
                    postAuOneTokenResult(bindresult, null, null, null);
                    return;
                }
                this.isAutoServiceBind = true;
            }

            // Registers tokenCallback again inside executeAsync; the token then returns through
            // libraryCallback.onGetAuOneTokenResult.
            executeAsync(new ExecuteCallback()
            {
                public void onSetCpCallback() {
                    tokenCallback = callback;
                }
                public void onExecute() {
                    try {
                        ALMLClient.this.mAuthService.getAuOneToken(cpId, cpKey, ALMLClient.this.libraryCallback, isBrowseView);
                    } catch (RemoteException e) {
                        onError(-99);
                    } finally {
                        // Release a connection that was opened only for this request
                        if ((CONNECTION_STATUS.CONNECTED == mConnectionStatus) && (isAutoServiceBind))
                            unbind();
                    }
                }

                public void onError(int error)
                {
                    postAuOneTokenResult(error, null, null, null);
                }
            });
    }

    /**
     * Posts instead of calling directly, so even failures found synchronously reach the caller on
     * the handler thread after the current call returns; a slot that is null at run time drops the
     * result.
     */
    private void postAuOneTokenResult(final int error, final String token, final String secret, final Map<String, Object> status) {
        handler.post(new Runnable() {
            public void run() {
                if (tokenCallback != null)
                    tokenCallback.onGetAuOneTokenResult(error, token, secret, status);
            }
        });
    }

    public static abstract interface IAuTokenCallback
    {
        public abstract void onGetAuTokenResult(int paramInt, String paramString1, String paramString2, Map<String, Object> paramMap);
    }

    /**
     * Applies the same checks and codes as the account path of getAuOneToken, with no API-level
     * branch and no service fallback. A successful result comes from the accessor, which receives
     * the caller's listener directly.
     */
    public void getAuToken(Activity activity, String cpId, String cpKey, IAuTokenCallback callback, boolean isBrowseView)
    {
        Objects.requireNonNull(callback);
        auTokenCallback = callback;
        if ((TextUtils.isEmpty(cpId)) ||
                (TextUtils.isEmpty(cpKey))) {
            postAuTokenResult(-8, null, null, null);
            return;
        }

            if (!ApiUtil.isAuOneIdSettingEnabled(activity)) {
                Map<String, Object> map = new HashMap<>();
                map.put("intent", ApiUtil.createAstSettingIntent());
                postAuTokenResult(-93, null, null, map);
                return;
            }

            AccountManagerAccessor accessor = new AccountManagerAccessor(activity, cpId, cpKey);
            if (!ApiUtil.havePermissions(activity)) {
                postAuTokenResult(-56, null, null, null);
                return;
            }
            accessor.getAuToken(callback, isBrowseView);
    }

    /**
     * Reads auTokenCallback when the Runnable runs, so only the latest registered listener hears
     * the posted code.
     */
    private void postAuTokenResult(final int error, final String token, final String secret, final Map<String, Object> status) {
        handler.post(new Runnable() {
            public void run() {
                if (auTokenCallback != null)
                    auTokenCallback.onGetAuTokenResult(error, token, secret, status);
            }
        });
    }

    public static abstract interface IOpenIDTokenCallback
    {
        public abstract void onGetOpenIDResult(int paramInt, String paramString, Map<String, Object> paramMap);
    }

    /**
     * Uses the same -8, -93 and -56 sequence; the result carries one string and a map instead of a
     * token and a secret.
     */
    public void getOpenID(Activity activity, String cpId, String cpKey, IOpenIDTokenCallback callback, boolean isBrowseView) {
        Objects.requireNonNull(callback);
        openIdTokenCallback = callback;
        if ((TextUtils.isEmpty(cpId)) ||
                (TextUtils.isEmpty(cpKey))) {
            postOpenIdResult(-8, null, null);
            return;
        }

            if (!ApiUtil.isAuOneIdSettingEnabled(activity)) {
                Map<String, Object> map = new HashMap<>();
                map.put("intent", ApiUtil.createAstSettingIntent());
                postOpenIdResult(-93, null, map);
                return;
            }

            AccountManagerAccessor accessor = new AccountManagerAccessor(activity, cpId, cpKey);
            if (!ApiUtil.havePermissions(activity)) {
                postOpenIdResult(-56, null, null);
                return;
            }
            accessor.getOpenID(callback, isBrowseView);
    }

    /**
     * Delivers on the handler thread and drops the result if openIdTokenCallback is null by then.
     */
    private void postOpenIdResult(final int error, final String openId, final Map<String, Object> status) {
        handler.post(new Runnable() {
            public void run() {
                if (openIdTokenCallback != null)
                    openIdTokenCallback.onGetOpenIDResult(error, openId, status);
            }
        });
    }

    public static abstract interface IEZNOTokenCallback
    {
        public abstract void onGetEZNOResult(int paramInt, String paramString, Map<String, Object> paramMap);
    }

    /**
     * Same validation as getOpenID, with the lookup delegated to the accessor's getEZNO.
     */
    public void getEZNO(Activity activity, String cpId, String cpKey, IEZNOTokenCallback callback, boolean isBrowseView)
    {
        Objects.requireNonNull(callback);
        eznoTokenCallback = callback;
        if ((TextUtils.isEmpty(cpId)) ||
                (TextUtils.isEmpty(cpKey))) {
            postEzNoResult(-8, null, null);
            return;
        }

            if (!ApiUtil.isAuOneIdSettingEnabled(activity)) {
                Map<String, Object> map = new HashMap<>();
                map.put("intent", ApiUtil.createAstSettingIntent());
                postEzNoResult(-93, null, map);
                return;
            }

            AccountManagerAccessor accessor = new AccountManagerAccessor(activity, cpId, cpKey);
            if (!ApiUtil.havePermissions(activity)) {
                postEzNoResult(-56, null, null);
                return;
            }
            accessor.getEZNO(callback, isBrowseView);
    }

    private void postEzNoResult(final int error, final String ezno, final Map<String, Object> status) {
        handler.post(new Runnable() {
            public void run() {
                if (eznoTokenCallback != null)
                    eznoTokenCallback.onGetEZNOResult(error, ezno, status);
            }
        });
    }

    public static abstract interface IAuOtherTokenCallback
    {
        public abstract void onGetAuOtherResult(int paramInt, String paramString, Map<String, Object> paramMap);
    }

    /**
     * dataToSign goes only to the accessor; validation covers cpId and cpKey but not this value.
     */
    public void getAuOther(Activity activity, String cpId, String cpKey, IAuOtherTokenCallback callback, String dataToSign, boolean isBrowseView)
    {
        Objects.requireNonNull(callback);
        auOtherTokenCallback = callback;
        if ((TextUtils.isEmpty(cpId)) ||
                (TextUtils.isEmpty(cpKey))) {
            postAuOtherResult(-8, null, null);
            return;
        }

            if (!ApiUtil.isAuOneIdSettingEnabled(activity)) {
                Map<String, Object> map = new HashMap<>();
                map.put("intent", ApiUtil.createAstSettingIntent());
                postAuOtherResult(-93, null, map);
                return;
            }

            AccountManagerAccessor accessor = new AccountManagerAccessor(activity, cpId, cpKey);
            if (!ApiUtil.havePermissions(activity)) {
                postAuOtherResult(-56, null, null);
                return;
            }
            accessor.getAuOther(callback, dataToSign, isBrowseView);
    }

    private void postAuOtherResult(final int error, final String authToken, final Map<String, Object> status) {
        handler.post(new Runnable() {
            public void run() {
                if (auOtherTokenCallback != null)
                    auOtherTokenCallback.onGetAuOtherResult(error, authToken, status);
            }
        });
    }

    public static abstract interface IAuOneOtherTokenCallback
    {
        public abstract void onGetAuOneOtherResult(int paramInt, String paramString, Map<String, Object> paramMap);
    }

    /**
     * Mirrors getAuOther but uses its own static slot and the accessor's getAuOneOther.
     */
    public void getAuOneOther(Activity activity, String cpId, String cpKey, IAuOneOtherTokenCallback callback, String dataToSign, boolean isBrowseView)
    {
        Objects.requireNonNull(callback);
        auOneOtherTokenCallback = callback;
        if ((TextUtils.isEmpty(cpId)) ||
                (TextUtils.isEmpty(cpKey))) {
            postAuOneOtherResult(-8, null, null);
            return;
        }

            if (!ApiUtil.isAuOneIdSettingEnabled(activity)) {
                Map<String, Object> map = new HashMap<>();
                map.put("intent", ApiUtil.createAstSettingIntent());
                postAuOneOtherResult(-93, null, map);
                return;
            }

            AccountManagerAccessor accessor = new AccountManagerAccessor(activity, cpId, cpKey);
            if (!ApiUtil.havePermissions(activity)) {
                postAuOneOtherResult(-56, null, null);
                return;
            }
            accessor.getAuOneOther(callback, dataToSign, isBrowseView);
    }

    private void postAuOneOtherResult(final int error, final String authToken, final Map<String, Object> status) {
        handler.post(new Runnable() {
            public void run() {
                if (auOneOtherTokenCallback != null)
                    auOneOtherTokenCallback.onGetAuOneOtherResult(error, authToken, status);
            }
        });
    }

    /**
     * Posting moves the decision to the handler thread, and taking lock there means a request made
     * right after bind sees either the binder or CONNECTING. onSetCpCallback runs first so any
     * result that arrives through libraryCallback finds its listener. For example, if bind returns
     * 0 and getEZNumber is called before onServiceConnected, the status is CONNECTING, the work is
     * parked, and onServiceConnected runs onExecute later.
     */
    private void executeAsync(final ExecuteCallback executeCallback) {
        handler.post(new Runnable() {
            public void run() {
                synchronized (lock)
                {
                    executeCallback.onSetCpCallback();
                    if (mAuthService != null) {
                        executeCallback.onExecute();
                    }
                    else if ((mAuthService == null) && (ALMLClient.CONNECTION_STATUS.CONNECTING == mConnectionStatus))
                    {
                        // Run once the pending service connection is established
                        ((ALMLClient.AuthServiceConnection)mServiceConnection).setConnectionCallback(executeCallback);
                    }
                    else
                    {
                        // Reached when there is neither a binder nor a pending connection, for
                        // example when bind was never called or bindService refused.
                        executeCallback.onError(-99);
                        mConnectionStatus = ALMLClient.CONNECTION_STATUS.DISCONNECT;
                    }
                }
            }
        });
    }

    /**
     * Posts -54 to tokenCallback however the dialog closes: the negative button (-2,
     * BUTTON_NEGATIVE), the positive button (-1, BUTTON_POSITIVE) after opening a download page,
     * or a cancel. Touching outside does not dismiss it, so the back key is the only way to
     * cancel. A finishing activity gets no dialog and no posted result.
     */
    private void showMarketNotInstalleDialog(final Activity activity, ITokenCallback callback)
    {
        if (activity.isFinishing()) {
            return;
        }
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        postAuOneTokenResult(-54, null, null, null);

                        break;
                    case -1:
                        Uri uri = Uri.parse("http://img.au-market.com/update_info/");
                        Intent intent = new Intent("android.intent.action.VIEW", uri);
                        activity.startActivity(intent);
                        postAuOneTokenResult(-54, null, null, null);

                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialog) {
                postAuOneTokenResult(-54, null, null, null); }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("au Market未インストール");
        builder.setMessage("この機能を利用するためには、au Marketアプリが必要です。\nダウンロードページを表示します。");
        builder.setPositiveButton("OK", listener);
        builder.setNegativeButton("キャンセル", listener);
        builder.setOnCancelListener(cancelListener);
        builder.setCancelable(true);
        Dialog dialog = builder.create();
        dialog.setOwnerActivity(activity);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Same dialog flow as the one above, but every outcome posts -6, the code bindForGetAuOneToken
     * returned for an old version.
     */
    private void showMarketNeedUpdateDialog(final Activity activity, ITokenCallback callback)
    {
        if (activity.isFinishing()) {
            return;
        }
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        postAuOneTokenResult(-6, null, null, null);

                        break;
                    case -1:
                        Uri uri = Uri.parse("http://img.au-market.com/update_info/");
                        Intent intent = new Intent("android.intent.action.VIEW", uri);
                        activity.startActivity(intent);
                        postAuOneTokenResult(-6, null, null, null);

                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialog)
            {
                postAuOneTokenResult(-6, null, null, null);
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("バージョンアップ確認");
        builder.setMessage("この機能を利用するためには、au Marketアプリのバージョンアップが必要です。\nダウンロードページを表示します。");
        builder.setPositiveButton("OK", listener);
        builder.setNegativeButton("キャンセル", listener);
        builder.setOnCancelListener(cancelListener);
        builder.setCancelable(true);
        Dialog dialog = builder.create();
        dialog.setOwnerActivity(activity);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Non-interactive variant that takes a plain Context. It runs the same -8, -93 and -56 checks
     * and then uses AccountManagerAccessorSilent. The accessor's result is posted again through
     * postAuOneTokenResult, so it reaches the current tokenCallback on the handler thread.
     * refreshToken is passed to the accessor unchanged.
     */
    public void getAuOneTokenSilent(Context context, String cpId, String cpKey, ITokenCallback callback, boolean refreshToken)
    {
        Objects.requireNonNull(callback);
        tokenCallback = callback;
        if ((TextUtils.isEmpty(cpId)) ||
                (TextUtils.isEmpty(cpKey))) {
            postAuOneTokenResult(-8, null, null, null);
            return;
        }

            if (!ApiUtil.isAuOneIdSettingEnabled(context)) {
                Map<String, Object> map = new HashMap<>();
                map.put("intent", ApiUtil.createAstSettingIntent());
                postAuOneTokenResult(-93, null, null, map);
                return;
            }

            if (!ApiUtil.havePermissions(context)) {
                postAuOneTokenResult(-56, null, null, null);
                return;
            }
            AccountManagerAccessorSilent accessor = new AccountManagerAccessorSilent(context, cpId, cpKey);
            accessor.getAuOneToken(new AccountManagerAccessorSilent.Callback()
            {
                public void onGetToken(int error, String token, String secret, Map<String, Object> status)
                {
                    postAuOneTokenResult(error, token, secret, status);
                }
            }
            , refreshToken);
    }

    /**
     * Same flow as getAuOneTokenSilent, but results go through postAuTokenResult to the
     * auTokenCallback slot.
     */
    public void getAuTokenSilent(Context context, String cpId, String cpKey, IAuTokenCallback callback, boolean refreshToken)
    {
        Objects.requireNonNull(callback);
        auTokenCallback = callback;
        if ((TextUtils.isEmpty(cpId)) ||
                (TextUtils.isEmpty(cpKey))) {
            postAuTokenResult(-8, null, null, null);
            return;
        }

            if (!ApiUtil.isAuOneIdSettingEnabled(context)) {
                Map<String, Object> map = new HashMap<>();
                map.put("intent", ApiUtil.createAstSettingIntent());
                postAuTokenResult(-93, null, null, map);
                return;
            }

            if (!ApiUtil.havePermissions(context)) {
                postAuTokenResult(-56, null, null, null);
                return;
            }
            AccountManagerAccessorSilent accessor = new AccountManagerAccessorSilent(context, cpId, cpKey);
            accessor.getAuToken(new AccountManagerAccessorSilent.Callback()
            {
                public void onGetToken(int error, String token, String secret, Map<String, Object> status)
                {
                    postAuTokenResult(error, token, secret, status);
                }
            }
            , refreshToken);
    }

    /**
     * Addresses the service by its AIDL descriptor as the action. From API level 4, where
     * Intent.setPackage exists, it also limits resolution to the market package; both bind paths
     * and their startService calls use this intent.
     */
    private Intent getStartServiceIntent()
    {
        Intent intent = new Intent(IAppAuthorizeService.DESCRIPTOR);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.DONUT) {
            intent.setPackage("com.lanretix.market");
        }
        return intent;
    }

    /**
     * One stub is shared by every service request from this client. Each method forwards to the
     * current static slot of its group and drops the result when that slot is null. These calls
     * arrive on a binder thread and are not posted through handler.
     */
    private IAppAuthorizeServiceCallback.Stub libraryCallback = new IAppAuthorizeServiceCallback.Stub()
    {
        public void onAuthorizeLicenseResult(int error, String licenseData, String signature, Map resultInfo) throws RemoteException
        {
            if (ALMLClient.licenceCallback != null)
                ALMLClient.licenceCallback.onAuthorizeLicenseResult(error, licenseData, signature, resultInfo);
        }

        public void onJoinMonthlyAccountResult(int error, Map resultInfo) throws RemoteException
        {
            if (ALMLClient.monthlyCallback != null)
                ALMLClient.monthlyCallback.onJoinMonthlyAccountResult(error, resultInfo);
        }

        public void onResignMonthlyAccountResult(int error, Map resultInfo) throws RemoteException
        {
            if (ALMLClient.monthlyCallback != null)
                ALMLClient.monthlyCallback.onResignMonthlyAccountResult(error, resultInfo);
        }

        public void onIssueReceiptResult(int error, String responseData, String signature, Map resultInfo) throws RemoteException
        {
            if (ALMLClient.receiptCallback != null)
                ALMLClient.receiptCallback.onIssueReceiptResult(error, responseData, signature, resultInfo);
        }

        public void onUpdateReceiptResult(int error, String responseData, String signature, Map resultInfo) throws RemoteException
        {
            if (ALMLClient.receiptCallback != null)
                ALMLClient.receiptCallback.onUpdateReceiptResult(error, responseData, signature, resultInfo);
        }

        public void onConfirmReceiptResult(int error, String responseData, String signature, Map resultInfo) throws RemoteException
        {
            if (ALMLClient.receiptCallback != null)
                ALMLClient.receiptCallback.onConfirmReceiptResult(error, responseData, signature, resultInfo);
        }

        // The service's item-validity result reaches callers under the name
        // onInvalidateItemResult.
        public void onSetItemValidityResult(int error, Map resultInfo) throws RemoteException
        {
            if (ALMLClient.receiptCallback != null)
                ALMLClient.receiptCallback.onInvalidateItemResult(error, resultInfo);
        }

        public void onGetEZNumberResult(int error, String ezNumber, Map resultInfo) throws RemoteException
        {
            if (ALMLClient.ezNumberCallback != null)
                ALMLClient.ezNumberCallback.onGetEZNumberResult(error, ezNumber, resultInfo);
        }

        // Used only by the service path of getAuOneToken; the account-manager paths deliver their
        // results through the accessors instead.
        public void onGetAuOneTokenResult(int error, String token, String secret, Map resultInfo) throws RemoteException
        {
            if (ALMLClient.tokenCallback != null)
                ALMLClient.tokenCallback.onGetAuOneTokenResult(error, token, secret, resultInfo);
        }
    };
}
