package com.lanretix.market;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (see README): runs App, then ActivityMain with the intent URI given as
 * -Duri=... (none: a launcher start), with the stand-ins up, follows the activities that the app
 * starts inside itself and prints the one it ends on with its visible texts, or the intent that it
 * hands to another app. -Duri takes an auonemkt:// link or an intent: URI (for example
 * intent:#Intent;action=android.intent.action.SEARCH;S.query=game;end); -Dgrant=false leaves the
 * runtime permissions ungranted.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    private static final String MAIN = "com.lanretix.market.activity.ActivityMain";

    @Test
    public void start() throws Exception {
        stubs.MarketServer.start();
        stubs.ast.ResourceServer.start();
        Application app = RuntimeEnvironment.getApplication();
        if (!"false".equals(System.getProperty("grant"))) {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
            shadowOf(app).grantPermissions(info.requestedPermissions);
        }
        String uri = System.getProperty("uri", "");
        Intent intent = uri.isEmpty() ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : uri.startsWith("intent:") ? Intent.parseUri(uri, Intent.URI_INTENT_SCHEME)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        Class<? extends Activity> main = Class.forName(MAIN).asSubclass(Activity.class);
        intent.setClass(app, main);
        Activity current = Robolectric.buildActivity(main, intent).setup().get();
        long end = System.currentTimeMillis() + Long.getLong("wait", 20000);
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next == null) next = shadowOf(current).getNextStartedActivity();
            if (next != null) {
                String pkg = next.getComponent() != null ? next.getComponent().getPackageName()
                        : next.resolveActivity(app.getPackageManager()) != null
                        ? next.resolveActivity(app.getPackageManager()).getPackageName() : null;
                if (!app.getPackageName().equals(pkg)) {
                    System.out.println("HANDED TO ANOTHER APP: " + next.toUri(0));
                    return;
                }
                Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                current = Robolectric.buildActivity(cls, next).setup().get();
                end = System.currentTimeMillis() + Long.getLong("wait", 20000);
                continue;
            }
            Thread.sleep(100);
        }
        System.out.println("ACTIVITY: " + current.getClass().getName() + (current.isFinishing() ? " (finishing)" : ""));
        printTexts(current.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("DIALOG:");
            printTexts(dialog.getWindow().getDecorView());
        }
    }

    private static void printTexts(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printTexts(((ViewGroup) v).getChildAt(i));
        }
    }
}
