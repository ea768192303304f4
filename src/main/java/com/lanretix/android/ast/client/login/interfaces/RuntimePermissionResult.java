package com.lanretix.android.ast.client.login.interfaces;

import com.lanretix.android.ast.client.nativeapirequest.NativeAPIRequestJsResultCode;

/**
 * Answer of a runtime permission request made by the login screen.
 */
public interface RuntimePermissionResult {
    void onGrantPermission();

    void onDenyPermissions(NativeAPIRequestJsResultCode resultCode);
}
