/*
 * Loads a native library once when the class initializes and exposes a native device-information
 * string and a version label built from the library name.
 */
package com.lanretix.market;

import android.content.Context;

public class DeviceInfo {
    
    static final String LIBRARY_NAME = "aomid_P001";
    
    private Context context;
    
    static {
        System.loadLibrary(LIBRARY_NAME);
    }
    
    public DeviceInfo(Context context) {
        this.context = context;
    }
    
    public native String getDeviceInfo();

    public String getVersion() {
        return "2019052201-" + LIBRARY_NAME;
    }
    /**
     * Multiplying by 100 between parts packs them into the same digits as the prefix returned by
     * getVersion.
     */
    static final int CLASS_VERSION = 
        (((2019 * 100) + 5) * 100 + 22) * 100 + 01;

}
