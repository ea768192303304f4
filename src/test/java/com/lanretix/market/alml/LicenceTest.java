package com.lanretix.market.alml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;

import com.lanretix.android.ast.client.alml.lib.ALMLClient;
import com.lanretix.android.ast.client.alml.service.IAppAuthorizeService;
import com.lanretix.android.ast.client.alml.service.IAppAuthorizeServiceCallback;
import com.lanretix.market.Start;
import com.lanretix.market.Steps;
import com.lanretix.market.activity.ActivityAuthorizeError;
import com.lanretix.market.activity.ActivityConfirmPaymentMulti;
import com.lanretix.market.device.ProtectedDataManager;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.service.Restarter;
import com.lanretix.market.ui.MultiPayManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import stubs.MarketServer;
import stubs.ShadowAccountService;
import stubs.ShadowProviderLookup;
import stubs.ast.ResourceServer;

/**
 * The ALML service as another app uses it: the app binds ALMLService with the interface's action
 * (through the login library's ALMLClient) and calls it, against the market server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenceTest {

    /** The calling app: a catalogue app that checks its licence. */
    static final String CP = "org.sample.starmap";

    private Application app;
    private HandlerThread cp;
    private ALMLClient client;

    @Before
    public void setUp() throws Exception {
        MarketServer.start();
        ResourceServer.start();
        // Robolectric creates and binds the real service that the action resolves to.
        System.setProperty("robolectric.bindRealServices", "true");
        app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
        // The device: an Android ID, automatic time, and the calling app in front.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5a1e0c0ffee0cafe");
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 1);
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(CP, CP + ".MainActivity");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        screens.clear();
        Steps.storedLogin(Steps.ID);
        // The calling app runs in its own process: its calls reach the service on a thread of
        // their own, as binder calls do, never on the market's main thread.
        cp = new HandlerThread("calling app");
        cp.start();
        client = onCp(ALMLClient::new);
        assertEquals(0, (int) onCp(() -> client.bind(app)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs on the calling app's thread and returns the value. */
    <T> T onCp(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<T>(call);
        new Handler(cp.getLooper()).post(task);
        return task.get();
    }

    @After
    public void tearDown() throws Exception {
        MarketServer.member = false;
        onCp(() -> { client.unbind(); return null; });
        cp.quitSafely();
        System.clearProperty("robolectric.bindRealServices");
    }

    @Test
    public void licenceOfANonMemberIsRefused() throws Exception {
        Licence results = new Licence();
        client.authorizeLicense(CP, results, 3600, "seed-1");
        await(() -> results.code(0));
        // A non-member: the result carries apassStatus 2 and the market urges membership.
        assertEquals(0, (int) results.code(0));
        assertEquals(2, results.info(0).get("apassStatus"));
        assertEquals(ActivityAuthorizeError.REQUEST_TYPE.REQUEST_AU_SMART_PASS_REQUIRED,
                await(() -> screen(ActivityAuthorizeError.class)).getIntent().getSerializableExtra(ActivityAuthorizeError.ID_REQUEST_TYPE));
    }

    @Test
    public void licenceAskedWithNoTaskInFrontIsAnsweredWithoutAScreen() throws Exception {
        // The calling app asks from its service: the device reports no running task to the market.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.<ActivityManager.RunningTaskInfo>emptyList());
        Licence results = new Licence();
        client.authorizeLicense(CP, results, 3600, "seed-1");
        await(() -> results.code(0));
        // Refused as in front, only without the membership screen.
        assertEquals(0, (int) results.code(0));
        assertEquals(2, results.info(0).get("apassStatus"));
        assertEquals(null, screen(ActivityAuthorizeError.class));
    }

    @Test
    public void aSecondCallInTheCachePeriodIsAnsweredFromTheCache() throws Exception {
        MarketServer.member = true;
        Licence results = new Licence();
        client.authorizeLicense(CP, results, 3600, "seed-1");
        await(() -> results.code(0));
        assertEquals(1, results.info(0).get("apassStatus"));

        // The server would now refuse; the cached licence still answers.
        MarketServer.member = false;
        client.authorizeLicense(CP, results, 3600, "seed-1");
        await(() -> results.code(1));
        assertEquals(0, (int) results.code(1));
        assertEquals(1, results.info(1).get("apassStatus"));
        assertEquals(results.results.get(0)[1], results.results.get(1)[1]);
    }

    @Test
    public void badArgumentsAndTooManyCallsAreRefusedBeforeTheServer() throws Exception {
        Licence results = new Licence();
        client.authorizeLicense(CP, results, 3600, "seed\twith a tab");
        client.authorizeLicense("org..sample", results, 3600, "seed");
        assertEquals(-8, (int) await(() -> results.code(1)));
        assertEquals(-8, (int) results.code(0));

        // The access limit: ten calls of one app in the interval pass, the eleventh is refused.
        for (int i = 0; i < 11; i++) {
            final int n = results.results.size() + 1;
            client.authorizeLicense(CP, results, 3600, "seed-" + i);
            await(() -> results.code(n - 1));
        }
        assertEquals(Collections.nCopies(10, 0), results.codes().subList(2, 12));
        assertEquals(-7, (int) results.code(12));
    }

    @Test
    public void ezNumberAndAuOneTokenComeThroughTheService() throws Exception {
        // The EZ number is handed over once the user agrees on the market's screen.
        final Object[] ez = new Object[2];
        client.getEZNumber(CP, (code, number, info) -> { ez[1] = number; ez[0] = code; });
        await(LicenceTest::dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(0, await(() -> ez[0]));
        assertTrue(((String) ez[1]).matches("05[0-9a-f]{8}"));

        // A CP's au one token, asked of the service itself.
        Callback token = new Callback();
        IAppAuthorizeService service = IAppAuthorizeService.Stub.asInterface(bindService());
        onCp(() -> { service.getAuOneToken("starmap-cp", "starmap-key", token, false); return null; });
        assertEquals(0, (int) await(() -> token.code));
        assertTrue(token.token.startsWith("cpt-") && token.secret.startsWith("cps-"));
    }

    @Test
    public void monthlyAccountIsNotJoinedWhileThePaymentIsNotMade() throws Exception {
        final Integer[] codes = new Integer[2];
        ALMLClient.IMonthlyAccountCallback monthly = new ALMLClient.IMonthlyAccountCallback() {
            public void onJoinMonthlyAccountResult(int code, Map<String, Object> info) { codes[0] = code; }
            public void onResignMonthlyAccountResult(int code, Map<String, Object> info) { codes[1] = code; }
        };
        client.joinMonthlyAccount(CP, monthly);
        // The plan's confirmation, the agreement, then the server's refusal of the payment.
        AlertDialog confirm = await(LicenceTest::dialog);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog agreement = await(() -> dialogAfter(confirm));
        agreement.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog refused = await(() -> dialogAfter(agreement));
        assertEquals("The payment was not made.", shadowOf(refused).getMessage().toString());
        refused.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Back at the confirmation, the user gives up: the join is cancelled.
        await(() -> dialogAfter(refused)).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(-10, (int) await(() -> codes[0]));

        // Nothing was joined, so there is nothing to resign.
        client.resignMonthlyAccount(CP, monthly);
        assertEquals(-13, (int) await(() -> codes[1]));
    }

    @Test
    public void itemsAreNotSoldWhileThePaymentIsNotMade() throws Exception {
        final Integer[] codes = new Integer[4];
        ALMLClient.IItemReceiptCallback items = new ALMLClient.IItemReceiptCallback() {
            public void onIssueReceiptResult(int code, String receipt, String signature, Map<String, Object> info) { codes[0] = code; }
            public void onUpdateReceiptResult(int code, String receipt, String signature, Map<String, Object> info) { codes[1] = code; }
            public void onConfirmReceiptResult(int code, String receipt, String signature, Map<String, Object> info) { codes[2] = code; }
            public void onInvalidateItemResult(int code, Map<String, Object> info) { codes[3] = code; }
        };
        // Buying: the confirmation, then the payment page, which returns without a payment.
        client.issueReceipt(CP, items, "I000000000001", "commodity-1", "summary");
        await(LicenceTest::dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        WebView page = await(() -> screen(ActivityConfirmPaymentMulti.class) == null ? null
                : MultiPayManager.getMultipayWebView(screen(ActivityConfirmPaymentMulti.class)));
        HttpURLConnection connection = (HttpURLConnection) new URL(
                await(() -> shadowOf(page).getLastLoadedUrl())).openConnection();
        connection.setInstanceFollowRedirects(false);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, connection.getHeaderField("Location"));
        assertEquals(-20, (int) await(() -> codes[0]));

        // Nothing was bought: no receipt to use up, confirm or change.
        client.updateReceipt(CP, items, "I000000000001", "0000000000000001", "commodity-1", "summary", "1");
        assertEquals(-23, (int) await(() -> codes[1]));
        client.confirmReceipt(CP, items, "I000000000001", "0000000000000001", "commodity-1", 1);
        assertEquals(-24, (int) await(() -> codes[2]));
        client.invalidateItem(CP, items, "I000000000002", "0000000000000002", "commodity-2");
        assertEquals(-99, (int) await(() -> codes[3]));
    }

    @Test
    @Config(shadows = {ShadowAccountService.class, ShadowProviderLookup.class})
    public void anotherAppGetsTheMarketsAccountAndTokenFromAccountManager() throws Exception {
        // The system's account service calls the authenticator with its own permission.
        shadowOf(app).grantPermissions("android.permission.ACCOUNT_MANAGER");
        // The calling app's bind started Restarter; its check of the stored login ends first (side
        // by side with the start's, its answer read before the login would undo it).
        Start.await(() -> Start.service(Restarter.class) != null && shadowOf(Start.service(Restarter.class)).isStoppedBySelf());
        // The user has started the market, which logged in with the device's au ID.
        Start.run(Start.intent(""), true, 20000, end -> {
            if (end.handedOff == null) {
                return false; // the start sequence ends with the top page handed to the browser
            }
            try {
                ProtectedDataManager.getInstance().loadProtectedData(app);
            } catch (AppException e) {
                return false;
            }
            return ProtectedDataManager.getInstance().getAuOneId() != null;
        });

        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        AccountManager accounts = AccountManager.get(caller);
        final Bundle[] added = new Bundle[1];
        accounts.addAccount("com.lanretix.market.auoneid", "auone_token", null, null, caller, into(added), null);
        assertTrue(await(() -> added[0]).getBoolean(AccountManager.KEY_BOOLEAN_RESULT));
        Account account = accounts.getAccountsByType("com.lanretix.market.auoneid")[0];

        Bundle options = new Bundle();
        options.putString("consumer_key", "starmap-cp");
        options.putString("consumer_secret", "starmap-key");
        final Bundle[] token = new Bundle[1];
        accounts.getAuthToken(account, "auone_token", options, caller, into(token), null);
        assertTrue(await(() -> token[0]).getString("accesstoken").startsWith("cpt-"));
        assertTrue(token[0].getString("accesstoken_secret").startsWith("cps-"));
    }

    /** An AccountManager callback that keeps the result. */
    static AccountManagerCallback<Bundle> into(final Bundle[] result) {
        return future -> {
            try {
                result[0] = future.getResult();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        };
    }

    /** Binds ALMLService from the calling app as the client library does, and returns its binder. */
    IBinder bindService() throws Exception {
        final IBinder[] binder = new IBinder[1];
        onCp(() -> app.bindService(new Intent(IAppAuthorizeService.DESCRIPTOR).setPackage(app.getPackageName()),
                new ServiceConnection() {
                    public void onServiceConnected(ComponentName name, IBinder service) { binder[0] = service; }
                    public void onServiceDisconnected(ComponentName name) { }
                }, Context.BIND_AUTO_CREATE));
        return await(() -> binder[0]);
    }

    /** The newest dialog that one of the market's screens shows, once it shows. */
    static AlertDialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog dialog = shown.get(i);
            Context context = dialog.getContext();
            while (context instanceof ContextWrapper && !(context instanceof Activity)) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            if (dialog instanceof AlertDialog && dialog.isShowing() && screens.contains(context) && answerable((AlertDialog) dialog)) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    /** Whether the dialog has a button to press (a progress dialog has none). */
    static boolean answerable(AlertDialog dialog) {
        for (int which = DialogInterface.BUTTON_NEUTRAL; which <= DialogInterface.BUTTON_POSITIVE; which++) {
            if (dialog.getButton(which) != null && dialog.getButton(which).getVisibility() == View.VISIBLE) {
                return true;
            }
        }
        return false;
    }

    /** A dialog that shows after the given one, once it shows. */
    static AlertDialog dialogAfter(AlertDialog previous) {
        AlertDialog dialog = dialog();
        return dialog == previous ? null : dialog;
    }

    /** The service's answers to a calling app that uses the AIDL itself. */
    static class Callback extends IAppAuthorizeServiceCallback.Stub {
        volatile Integer code;
        String token;
        String secret;

        public void onGetAuOneTokenResult(int resultCode, String auoneToken, String auoneSecretToken, Map resultInfo) {
            token = auoneToken;
            secret = auoneSecretToken;
            code = resultCode;
        }
        public void onAuthorizeLicenseResult(int resultCode, String license, String createTime, Map resultInfo) { }
        public void onJoinMonthlyAccountResult(int resultCode, Map resultInfo) { }
        public void onResignMonthlyAccountResult(int resultCode, Map resultInfo) { }
        public void onIssueReceiptResult(int resultCode, String receipt, String signature, Map resultInfo) { }
        public void onUpdateReceiptResult(int resultCode, String receipt, String signature, Map resultInfo) { }
        public void onConfirmReceiptResult(int resultCode, String receipt, String signature, Map resultInfo) { }
        public void onSetItemValidityResult(int resultCode, Map resultInfo) { }
        public void onGetEZNumberResult(int resultCode, String ezNumber, Map resultInfo) { }
    }

    /** Collects the licence results in the order they arrive. */
    static final class Licence implements ALMLClient.IALMLClientCallback {
        final List<Object[]> results = Collections.synchronizedList(new ArrayList<Object[]>());

        @Override
        public void onAuthorizeLicenseResult(int code, String license, String createTime, Map<String, Object> info) {
            results.add(new Object[] {code, license, createTime, info});
        }

        List<Integer> codes() {
            List<Integer> codes = new ArrayList<Integer>();
            for (Object[] result : results.toArray(new Object[0][])) {
                codes.add((Integer) result[0]);
            }
            return codes;
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> info(int index) {
            return (Map<String, Object>) results.get(index)[3];
        }

        Integer code(int index) {
            return results.size() > index ? (Integer) results.get(index)[0] : null;
        }
    }

    /** The newest screen of the class that the market started, or null. */
    static <A extends Activity> A screen(Class<A> type) {
        for (int i = screens.size() - 1; i >= 0; i--) {
            if (type.isInstance(screens.get(i))) {
                return type.cast(screens.get(i));
            }
        }
        return null;
    }

    /** Activities that the market started for itself, in the order they started. */
    static final List<Activity> screens = new ArrayList<Activity>();

    /**
     * Runs the main looper until the value is there; an activity that the market starts in its
     * own package is created, as the system would.
     */
    static <T> T await(Callable<T> value) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            for (int i = screens.size() - 1; next == null && i >= 0; i--) {
                next = shadowOf(screens.get(i)).getNextStartedActivity();
            }
            if (next != null) {
                ComponentName component = next.getComponent();
                if (component != null && app.getPackageName().equals(component.getPackageName())) {
                    screens.add(Robolectric.buildActivity(
                            Class.forName(component.getClassName()).asSubclass(Activity.class), next).setup().get());
                }
                continue;
            }
            T result = value.call();
            if (result != null) {
                return result;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }
}
