// Stand-in for the device's package installer session: a committed session installs the APK written to it.
package stubs;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageParser;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.ShadowPackageParser;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

@Implements(PackageInstaller.Session.class)
public class ShadowInstallerSession extends ShadowPackageInstaller.ShadowSession {

    private File apk;

    @Implementation
    @Override
    protected OutputStream openWrite(String name, long offsetBytes, long lengthBytes) throws IOException {
        // Name, offset and length are ignored and each call starts a new file, so commit installs
        // only the last stream written, while a real session keeps every named stream.
        apk = File.createTempFile("session", ".apk");
        apk.deleteOnExit();
        return new FileOutputStream(apk);
    }

    /** Installs the written APK with its components, then answers as the system does. */
    @Implementation
    @Override
    protected void commit(IntentSender statusReceiver) {
        PackageParser.Package pkg = ShadowPackageParser.callParsePackage(apk.toPath());
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPackageInternal(pkg);
        Intent result = new Intent()
                .putExtra(PackageInstaller.EXTRA_SESSION_ID, (int) ReflectionHelpers.getField(this, "sessionId"))
                .putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, pkg.packageName);
        ShadowInstaller.send(statusReceiver, result);
    }
}
