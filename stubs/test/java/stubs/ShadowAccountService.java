// Stand-in for the system's account service: AccountManager calls for an account type that an authenticator service of this app declares go to that service.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

/**
 * Test stand-in for the system's account service: addAccount and getAuthToken for an account type
 * that this app's authenticator service declares go to that service over its binder, and an
 * intent that it answers with is started from the caller's activity, as on a device. Accounts and
 * their data stay in Robolectric's AccountManager.
 */
@Implements(AccountManager.class)
public class ShadowAccountService extends ShadowAccountManager {

    /**
     * Cancelling is not supported here, so false is returned and the request goes on, while
     * AccountManager's own future cancels it.
     */
    @Implementation
    protected AccountManagerFuture<Bundle> addAccount(String accountType, String authTokenType, String[] requiredFeatures,
            Bundle addAccountOptions, Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
        IAccountAuthenticator authenticator = authenticator(accountType);
        if (authenticator == null) {
            return super.addAccount(accountType, authTokenType, requiredFeatures, addAccountOptions, activity, callback, handler);
        }
        Task task = new Task(activity, callback);
        try {
            authenticator.addAccount(task.response, accountType, authTokenType, requiredFeatures,
                    addAccountOptions == null ? new Bundle() : addAccountOptions);
        } catch (Exception e) {
            task.fail(new AuthenticatorException(e));
        }
        return task;
    }

    @Implementation
    protected AccountManagerFuture<Bundle> getAuthToken(Account account, String authTokenType, Bundle options,
            Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
        IAccountAuthenticator authenticator = authenticator(account.type);
        if (authenticator == null) {
            return super.getAuthToken(account, authTokenType, options, activity, callback, handler);
        }
        Task task = new Task(activity, callback);
        try {
            authenticator.getAuthToken(task.response, account, authTokenType, options == null ? new Bundle() : options);
        } catch (Exception e) {
            task.fail(new AuthenticatorException(e));
        }
        return task;
    }

    /** The binder of the app's authenticator service for the account type, bound as the system binds it. */
    private static IAccountAuthenticator authenticator(String accountType) {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        Intent intent = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(RuntimeEnvironment.getApplication().getPackageName());
        for (ResolveInfo info : pm.queryIntentServices(intent, PackageManager.GET_META_DATA)) {
            if (!accountType.equals(declaredType(pm, info))) {
                continue;
            }
            try {
                Class<? extends android.app.Service> service = Class.forName(info.serviceInfo.name).asSubclass(android.app.Service.class);
                return IAccountAuthenticator.Stub.asInterface(Robolectric.setupService(service).onBind(intent));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return null;
    }

    private static String declaredType(PackageManager pm, ResolveInfo info) {
        try (XmlResourceParser xml = info.serviceInfo.loadXmlMetaData(pm, AccountManager.AUTHENTICATOR_META_DATA_NAME)) {
            while (xml != null && xml.next() != XmlResourceParser.END_DOCUMENT) {
                if (xml.getEventType() == XmlResourceParser.START_TAG && "account-authenticator".equals(xml.getName())) {
                    return xml.getAttributeValue("http://schemas.android.com/apk/res/android", "accountType");
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return null;
    }

    /** One request: the response the authenticator answers through, and the caller's future. */
    private static final class Task implements AccountManagerFuture<Bundle> {
        private final Activity activity;
        private final AccountManagerCallback<Bundle> callback;
        private Bundle result;
        private Exception error;
        private boolean done;

        final IAccountAuthenticatorResponse response = new IAccountAuthenticatorResponse.Stub() {
            @Override
            public void onResult(Bundle value) {
                Intent intent = value == null ? null : value.<Intent>getParcelable(AccountManager.KEY_INTENT);
                if (intent != null && activity != null) {
                    // The screen answers through the same response when it finishes.
                    activity.startActivity(intent);
                    return;
                }
                finish(value, null);
            }

            @Override
            public void onRequestContinued() {
            }

            @Override
            public void onError(int code, String message) {
                finish(null, code == AccountManager.ERROR_CODE_CANCELED ? new OperationCanceledException(message)
                        : new AuthenticatorException(message));
            }
        };

        Task(Activity activity, AccountManagerCallback<Bundle> callback) {
            this.activity = activity;
            this.callback = callback;
        }

        void fail(Exception e) {
            finish(null, e);
        }

        private synchronized void finish(Bundle value, Exception e) {
            result = value;
            error = e;
            done = true;
            if (callback != null) {
                // The callback is always posted to the main looper and the handler argument is
                // ignored, while AccountManager runs it on the given handler when one is passed.
                new Handler(Looper.getMainLooper()).post(() -> callback.run(this));
            }
        }

        @Override
        public Bundle getResult() throws OperationCanceledException, AuthenticatorException {
            while (!isDone()) {
                // On the main thread this idles the main looper and keeps waiting, while
                // AccountManager's future throws IllegalStateException there to avoid a deadlock.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    shadowOf(Looper.getMainLooper()).idle();
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    throw new OperationCanceledException(e);
                }
            }
            if (error instanceof OperationCanceledException) {
                throw (OperationCanceledException) error;
            }
            if (error != null) {
                throw (AuthenticatorException) error;
            }
            return result;
        }

        @Override
        public Bundle getResult(long timeout, java.util.concurrent.TimeUnit unit) throws OperationCanceledException, AuthenticatorException {
            // The timeout is ignored and this waits as long as the untimed getResult, while
            // AccountManager throws OperationCanceledException when the time runs out.
            return getResult();
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return false;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public synchronized boolean isDone() {
            return done;
        }
    }
}
