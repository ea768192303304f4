package com.lanretix.android.ast.client.nativeapirequest;

import java.util.Map;

/**
 * Answer of a native:// request from a login page, with the parameters the page sent.
 */
public interface NativeAPIRequestCallback {
    void onResult(Map<String, String> commandInfo, NativeAPIRequestResult result);
}
