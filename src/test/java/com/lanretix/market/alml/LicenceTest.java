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

    private Application app;
    private ALMLClient client;

    @Before
    public void setUp() throws Exception {
        stubs.MarketServer.start();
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
        client = new ALMLClient();
        assertEquals(0, client.bind(app));
    }

    @After
    public void tearDown() {
        client.unbind();
        System.clearProperty("robolectric.bindRealServices");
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
            client.authorizeLicense(CP, results, 3600, "seed" + i);
        }
        await(() -> results.codes().contains(-7) ? true : null);
        assertEquals(1, Collections.frequency(results.codes(), -7));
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

        Integer code(int index) {
            return results.size() > index ? (Integer) results.get(index)[0] : null;
        }
    }

    /** Runs the main looper until the value is there. */
    static <T> T await(Callable<T> value) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            if (Boolean.getBoolean("dbg")) com.lanretix.market.util.KLog.isLoggable = true;
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.call();
            if (result != null) {
                return result;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }
}
