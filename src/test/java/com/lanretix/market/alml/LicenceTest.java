package com.lanretix.market.alml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.lanretix.android.ast.client.alml.lib.ALMLClient;
import com.lanretix.android.ast.client.alml.service.IAppAuthorizeService;
import com.lanretix.android.ast.client.alml.service.IAppAuthorizeServiceCallback;
import com.lanretix.market.activity.ActivityAuthorizeError;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The ALML service as another app uses it: the app binds ALMLService with the interface's action
 * (through the login library's ALMLClient) and calls it, against the market server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenceTest {

    /** The calling app: a catalogue app that checks its licence. */
    static final String CP = "org.sample.starmap";
    /** The market's CP ID at the login core (the market server's market_consumer_key). */
    static final String MARKET_CP = "stub-consumer-key";

    private Application app;
    private android.os.HandlerThread cp;
    private ALMLClient client;

    @Before
    public void setUp() throws Exception {
        stubs.MarketServer.start();
        stubs.ast.ResourceServer.start();
        // Robolectric creates and binds the real service that the action resolves to.
        System.setProperty("robolectric.bindRealServices", "true");
        app = RuntimeEnvironment.getApplication();
        if (Boolean.getBoolean("dbg")) { app.getApplicationInfo().flags |= android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE; org.robolectric.shadows.ShadowLog.stream = System.out; }
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
        // The device: an Android ID, automatic time, and the calling app in front.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5a1e0c0ffee0cafe");
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 1);
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(CP, CP + ".MainActivity");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        screens.clear();
        handedOff.clear();
        logIn("taro.lanretix");
        // The calling app runs in its own process: its calls reach the service on a thread of
        // their own, as binder calls do, never on the market's main thread.
        cp = new android.os.HandlerThread("calling app");
        cp.start();
        client = onCp(ALMLClient::new);
        assertEquals(0, (int) onCp(() -> client.bind(app)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs on the calling app's thread and returns the value. */
    <T> T onCp(Callable<T> call) throws Exception {
        java.util.concurrent.FutureTask<T> task = new java.util.concurrent.FutureTask<T>(call);
        new android.os.Handler(cp.getLooper()).post(task);
        return task.get();
    }

    @After
    public void tearDown() throws Exception {
        stubs.MarketServer.member = false;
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
    public void aSecondCallInTheCachePeriodIsAnsweredFromTheCache() throws Exception {
        stubs.MarketServer.member = true;
        Licence results = new Licence();
        client.authorizeLicense(CP, results, 3600, "seed-1");
        await(() -> results.code(0));
        assertEquals(1, results.info(0).get("apassStatus"));

        // The server would now refuse; the cached licence still answers.
        stubs.MarketServer.member = false;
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
        await(LicenceTest::dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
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
        android.app.AlertDialog confirm = await(LicenceTest::dialog);
        confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        android.app.AlertDialog agreement = await(() -> dialogAfter(confirm));
        agreement.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        android.app.AlertDialog refused = await(() -> dialogAfter(agreement));
        assertEquals("The payment was not made.", shadowOf(refused).getMessage().toString());
        refused.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        // Back at the confirmation, the user gives up: the join is cancelled.
        await(() -> dialogAfter(refused)).getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(-10, (int) await(() -> codes[0]));

        // Nothing was joined, so there is nothing to resign.
        client.resignMonthlyAccount(CP, monthly);
        assertEquals(-13, (int) await(() -> codes[1]));
    }

    /** Binds ALMLService from the calling app as the client library does, and returns its binder. */
    android.os.IBinder bindService() throws Exception {
        final android.os.IBinder[] binder = new android.os.IBinder[1];
        onCp(() -> app.bindService(new android.content.Intent(IAppAuthorizeService.DESCRIPTOR).setPackage(app.getPackageName()),
                new android.content.ServiceConnection() {
                    public void onServiceConnected(ComponentName name, android.os.IBinder service) { binder[0] = service; }
                    public void onServiceDisconnected(ComponentName name) { }
                }, Context.BIND_AUTO_CREATE));
        return await(() -> binder[0]);
    }

    /** The dialog that the market shows, once it shows. */
    static android.app.AlertDialog dialog() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return dialog instanceof android.app.AlertDialog && dialog.isShowing() ? (android.app.AlertDialog) dialog : null;
    }

    /** A dialog that shows after the given one, once it shows. */
    static android.app.AlertDialog dialogAfter(android.app.AlertDialog previous) {
        android.app.AlertDialog dialog = dialog();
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

    /** The device's au ID login, as the login core keeps it once the user has logged in. */
    static void logIn(String id) throws Exception {
        org.json.JSONObject account = stubs.ast.SignIn.account(id);
        org.json.JSONObject state = stubs.ast.CoreStore.read();
        org.json.JSONObject stored = new org.json.JSONObject();
        stubs.ast.CoreStore.put(stored, "id", id);
        stubs.ast.CoreStore.put(stored, "auid", account.optString("auid"));
        stubs.ast.CoreStore.put(stored, "token", stubs.ast.SignIn.auIdToken(account));
        stubs.ast.CoreStore.put(state, "account", stored);
        // The market's own CP token, issued when the user logged in to the market.
        org.json.JSONObject market = new org.json.JSONObject();
        stubs.ast.CoreStore.put(market, "type", "auone_token");
        stubs.ast.CoreStore.put(market, "token", stubs.ast.SignIn.cpToken(MARKET_CP, "auone_token", stubs.ast.SignIn.auIdToken(account)));
        stubs.ast.CoreStore.put(market, "secret", account.optString("auid"));
        stubs.ast.CoreStore.put(market, "app", stubs.ast.CoreStore.ownPackage());
        stubs.ast.CoreStore.put(market, "date", System.currentTimeMillis());
        stubs.ast.CoreStore.put(stubs.ast.CoreStore.child(state, "tokens"), MARKET_CP, market);
        org.json.JSONObject self = stubs.ast.CoreStore.app(state, stubs.ast.CoreStore.ownPackage());
        stubs.ast.CoreStore.put(self, "loginState", com.lanretix.android.ast.ASTaCore.aSTLoginInfo.FULL_LOGIN);
        stubs.ast.CoreStore.put(self, "serviceType", 0);
        stubs.ast.CoreStore.put(self, "root", stubs.ast.CoreStore.ownPackage());
        stubs.ast.CoreStore.put(self, "name", id);
        stubs.ast.CoreStore.put(self, "loginDate", System.currentTimeMillis());
        stubs.ast.CoreStore.put(self, "agree", true);
        stubs.ast.CoreStore.write(state);
        // What the login library keeps of the login: the au ID's alias (stored hashed, format 1).
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("com.lanretix.android.ast.auid_alias", Context.MODE_PRIVATE).edit().putInt("version", 1).commit();
        com.lanretix.android.ast.client.loginstatus.auIdAliasName.getInstance().setAliasName(app, id);
        // The market has run before: its login core is set up.
        com.lanretix.market.auth.ast.AstManager.getInstance().init(app, MARKET_CP);
        await(() -> com.lanretix.market.auth.ast.AstManager.getInstance().isLogin() ? true : null);
    }

    /** Collects the licence results in the order they arrive. */
    static final class Licence implements ALMLClient.IALMLClientCallback {
        final List<Object[]> results = Collections.synchronizedList(new ArrayList<Object[]>());

        @Override
        public void onAuthorizeLicenseResult(int code, String license, String createTime, Map<String, Object> info) {
            results.add(new Object[] {code, license, createTime, info});
            if (Boolean.getBoolean("dbg")) new Throwable("RESULT " + code).printStackTrace(System.out);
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
    static <A extends android.app.Activity> A screen(Class<A> type) {
        for (int i = screens.size() - 1; i >= 0; i--) {
            if (type.isInstance(screens.get(i))) {
                return type.cast(screens.get(i));
            }
        }
        return null;
    }

    /** Activities that the market started for itself, in the order they started. */
    static final List<android.app.Activity> screens = new ArrayList<android.app.Activity>();
    /** Intents that the market handed to other apps. */
    static final List<android.content.Intent> handedOff = new ArrayList<android.content.Intent>();

    /**
     * Runs the main looper until the value is there; an activity that the market starts in its
     * own package is created, as the system would, and any other intent is kept in handedOff.
     */
    static <T> T await(Callable<T> value) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            if (Boolean.getBoolean("dbg")) { com.lanretix.market.util.KLog.isLoggable = true; java.lang.reflect.Field f = com.lanretix.android.ast.client.LogUtil.class.getDeclaredField("isDebug"); f.setAccessible(true); f.set(null, true); }
            shadowOf(Looper.getMainLooper()).idle();
            android.content.Intent next = shadowOf(app).getNextStartedActivity();
            for (int i = screens.size() - 1; next == null && i >= 0; i--) {
                next = shadowOf(screens.get(i)).getNextStartedActivity();
            }
            if (next != null) {
                ComponentName component = next.getComponent();
                if (component != null && app.getPackageName().equals(component.getPackageName())) {
                    screens.add(org.robolectric.Robolectric.buildActivity(
                            Class.forName(component.getClassName()).asSubclass(android.app.Activity.class), next).setup().get());
                } else {
                    handedOff.add(next);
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
