package com.lanretix.android.ast.client.nativeapirequest.response;

/**
 * Base of the data that a native request hands back to the login screen beside its result.
 */
public class NativeAIPRequestResponse {
}
