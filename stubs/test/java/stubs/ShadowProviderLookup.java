// Stand-in for the device's package manager where Robolectric lacks it: resolveContentProvider with ComponentInfoFlags (API 33).
package stubs;

import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Build;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * Robolectric answers resolveContentProvider only with int flags; the device answers the
 * ComponentInfoFlags form (API 33) the same way, which the authenticator's screens use.
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class ShadowProviderLookup extends ShadowApplicationPackageManager {

    @Implementation(minSdk = Build.VERSION_CODES.TIRAMISU)
    protected ProviderInfo resolveContentProvider(String name, PackageManager.ComponentInfoFlags flags) {
        return resolveContentProvider(name, (int) flags.getValue());
    }
}
