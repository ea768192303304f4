// Stand-in for the device's package installer: uninstalls at once and answers as the system does.
package stubs;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

import static org.robolectric.Shadows.shadowOf;

@Implements(PackageInstaller.class)
public class ShadowInstaller extends ShadowPackageInstaller {

    @Implementation
    @Override
    protected void uninstall(String packageName, IntentSender statusReceiver) {
        // Removes the package at once and always reports success, without the system's permission
        // check, user confirmation or failure for an unknown package.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage(packageName);
        send(statusReceiver, new Intent().putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, packageName));
    }

    /** Sends a success result: STATUS_SUCCESS and the legacy code 1 (succeeded). */
    static void send(IntentSender statusReceiver, Intent result) {
        result.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS)
                .putExtra("android.content.pm.extra.LEGACY_STATUS", 1);
        try {
            statusReceiver.sendIntent(RuntimeEnvironment.getApplication(), 0, result, null, null);
        } catch (IntentSender.SendIntentException e) {
            throw new IllegalStateException(e);
        }
    }
}
