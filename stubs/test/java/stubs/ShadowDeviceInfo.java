// Stand-in for the native library aomid_P001 (DeviceInfo): the device info string made from the Build fields.
package stubs;

import android.os.Build;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric shadow of {@code com.lanretix.market.DeviceInfo}'s native method and of its static
 * initializer, which only loads the library. The value (sent as the x-device header) joins the
 * device's manufacturer, model, device and release with '/'.
 */
@Implements(className = "com.lanretix.market.DeviceInfo")
public class ShadowDeviceInfo {

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    public String getDeviceInfo() {
        return Build.MANUFACTURER + "/" + Build.MODEL + "/" + Build.DEVICE + "/" + Build.VERSION.RELEASE;
    }
}
