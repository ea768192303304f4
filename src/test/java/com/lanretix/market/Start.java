package com.lanretix.market;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.lanretix.market.data.CpAppUpdateTimeManager;
import com.lanretix.market.data.DataManager;
import com.lanretix.market.data.SaveData;
import com.lanretix.market.device.PackageInstallerReceiver;
import com.lanretix.market.dialog.DialogManager;
import com.lanretix.market.service.ApkDownloadService;
import com.lanretix.market.service.ApkInstallManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The start command (see README): runs App, then ActivityMain with the intent URI given as
 * -Duri=... (none: a launcher start), with the stand-ins up, follows the activities that the app
 * starts inside itself and prints the one it ends on with its visible texts, or the intent that it
 * hands to another app. -Duri takes an auonemkt:// link or an intent: URI (for example
 * intent:#Intent;action=android.intent.action.SEARCH;S.query=game;end); -Dgrant=false leaves the
 * runtime permissions ungranted; -DmarketVersion=7.1.0 has the market server release that newer
 * market version. Tests start the app the same way through {@link #run}.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    private static final String MAIN = "com.lanretix.market.activity.ActivityMain";

    /** The app's services that have been created since the process began, by class name. */
    private static final Map<String, ServiceController<?>> services = new HashMap<String, ServiceController<?>>();

    /** Where a start ends: the activity shown last, or the intent handed to another app. */
    public static final class End {
        public final Activity activity;
        public final Intent handedOff;

        End(Activity activity, Intent handedOff) {
            this.activity = activity;
            this.handedOff = handedOff;
        }

        /** The dialog shown last, if it is still showing. */
        public Dialog dialog() {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() ? dialog : null;
        }
    }

    /** Decides when a run has got where it is going (tests); the command waits for quiet. */
    public interface Until {
        boolean reached(End end);
    }

    @Test
    public void start() throws Exception {
        stubs.CoreTelegrams.marketVersion = System.getProperty("marketVersion");
        End end = run(intent(System.getProperty("uri", "")), !"false".equals(System.getProperty("grant")),
                Long.getLong("wait", 20000), null);
        if (end.handedOff != null) {
            System.out.println("HANDED TO ANOTHER APP: " + end.handedOff.toUri(0));
            return;
        }
        System.out.println("ACTIVITY: " + end.activity.getClass().getName() + (end.activity.isFinishing() ? " (finishing)" : ""));
        printTexts(end.activity.getWindow().getDecorView());
        if (end.dialog() != null) {
            System.out.println("DIALOG:");
            printTexts(end.dialog().getWindow().getDecorView());
        }
    }

    /** The intent of a URI: none is a launcher start, "intent:..." an intent URI, else a VIEW link. */
    public static Intent intent(String uri) throws Exception {
        return uri.isEmpty() ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : uri.startsWith("intent:") ? Intent.parseUri(uri, Intent.URI_INTENT_SCHEME)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    /** Runs ActivityMain with the link (none: a launcher start) as {@link #run(Intent, boolean, long, Until)} does. */
    public static End run(String uri, Until until) throws Exception {
        return run(intent(uri), true, 10000, until);
    }

    /**
     * Starts the stand-ins, sets the device up and runs ActivityMain with the intent (Robolectric
     * has already created App). Each activity and service that the app starts inside itself is
     * created in turn; the run ends when {@code until} is reached, or without one when another
     * app is handed an intent, or after {@code quiet} ms in which nothing new starts.
     */
    public static End run(Intent intent, boolean grant, long quiet, Until until) throws Exception {
        newProcess(grant);
        Application app = RuntimeEnvironment.getApplication();
        Class<? extends Activity> main = Class.forName(MAIN).asSubclass(Activity.class);
        intent.setClass(app, main);
        return follow(new End(Robolectric.buildActivity(main, intent).setup().get(), null), quiet, until);
    }

    /** Starts the stand-ins and sets the device up for a new process of the app. */
    public static void newProcess(boolean grant) throws Exception {
        stubs.MarketServer.start();
        stubs.ast.ResourceServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // A device has an Android ID; Robolectric's settings start without one.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5a1e0c0ffee0cafe");
        // It has free storage (2 GB in 4 KB blocks); Robolectric's StatFs reports none.
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 19, 1 << 19);
        if (grant) {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
            shadowOf(app).grantPermissions(info.requestedPermissions);
        }
        // Robolectric runs no bound service by itself: the download service that ApkInstallManager
        // binds at every start is created here and handed its binder.
        Intent bind = new Intent(app, ApkDownloadService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                Robolectric.setupService(ApkDownloadService.class).onBind(bind));

        // A new process: the app's in-memory singletons begin empty.
        DataManager.death();
        SaveData.death();
        DialogManager.death();
        CpAppUpdateTimeManager.death();
        ApkInstallManager.death();
        Field installListeners = PackageInstallerReceiver.class.getDeclaredField("mListeners");
        installListeners.setAccessible(true);
        ((List<?>) installListeners.get(null)).clear();
        services.clear();
    }

    /** Goes on from where a run ended, until ten quiet seconds at most. */
    public static End follow(End end, Until until) throws Exception {
        return follow(end, 10000, until);
    }

    /** Goes on from where a run ended (after a test has answered a dialog), as {@link #run} does. */
    public static End follow(End end, long quiet, Until until) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long last = System.currentTimeMillis();
        while (System.currentTimeMillis() - last < quiet) {
            // The main looper's clock moves on with the run, so delayed messages come due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            boolean started = runServices();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (started) {
                last = System.currentTimeMillis();
            }
            if (next != null) {
                ResolveInfo target = app.getPackageManager().resolveActivity(next, 0);
                ComponentName component = next.getComponent() != null ? next.getComponent()
                        : target == null ? null : new ComponentName(target.activityInfo.packageName, target.activityInfo.name);
                if (component == null || !app.getPackageName().equals(component.getPackageName())) {
                    end = new End(end.activity, next);
                    if (until == null) {
                        return end;
                    }
                } else {
                    Class<? extends Activity> cls = Class.forName(component.getClassName()).asSubclass(Activity.class);
                    end = new End(Robolectric.buildActivity(cls, next).setup().get(), end.handedOff);
                }
                last = System.currentTimeMillis();
            } else if (until != null && until.reached(end)) {
                return end;
            } else if (!started) {
                Thread.sleep(100);
            }
        }
        return end;
    }

    /**
     * Runs the services that the app has started inside itself, as the system does: one that is
     * not running is created, and its onCreate and first onStartCommand both come before the app's
     * queued messages (Robolectric's create() would run them in between). Returns whether one ran.
     */
    public static boolean runServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        boolean ran = false;
        for (Intent start; (start = shadowOf(app).getNextStartedService()) != null; ) {
            if (start.getComponent() == null || !app.getPackageName().equals(start.getComponent().getPackageName())) {
                continue;
            }
            String name = start.getComponent().getClassName();
            ServiceController<?> controller = services.get(name);
            if (controller == null || shadowOf(controller.get()).isStoppedBySelf()) {
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), start);
                controller.get().onCreate();
                services.put(name, controller);
            }
            controller.withIntent(start).startCommand(0, services.size());
            ran = true;
        }
        return ran;
    }

    /** The service of the class that the app last had created, or null. */
    public static Service service(Class<? extends Service> type) {
        ServiceController<?> controller = services.get(type.getName());
        return controller == null ? null : controller.get();
    }

    /**
     * Runs the main looper, its clock going on as fast as real time, and the services that the
     * app starts, until the value is there (not null or false), for 30 seconds at most.
     */
    public static <T> T await(Callable<T> value) throws Exception {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            runServices();
            T result = value.call();
            if (result != null && !Boolean.FALSE.equals(result)) {
                return result;
            }
        }
        throw new AssertionError("timed out");
    }

    private static void printTexts(View v) {
        System.out.print(Steps.texts(v).replaceAll("(?m)^", "  "));
    }
}
