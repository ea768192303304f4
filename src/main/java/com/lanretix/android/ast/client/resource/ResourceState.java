/*
 * Holds two pieces of resource state for ResourceManager: an in-memory updating flag, and a
 * WebView-cache-clear flag kept in SharedPreferences so it survives restarts. One eagerly created
 * instance serves all callers, and both flags are read and written only inside synchronized
 * methods.
 */
package com.lanretix.android.ast.client.resource;

import android.content.Context;
import android.content.SharedPreferences;

final class ResourceState {

    private static ResourceState ownInstance = new ResourceState();
    private static final String PREFERENCE_NAME = "com.lanretix.android.ast.resource_state";
    private static final String KEY_NEEDS_WEBVIEW_CACHE_CLEAR = "needs_webview_cache_clear";
    /**
     * Not persisted; a new process starts with it false.
     */
    private boolean isUpdating = false;

    private ResourceState() {
    }

    public static ResourceState getInstance() {
        return ownInstance;
    }

    synchronized void setUpdating(boolean isUpdating) {
        this.isUpdating = isUpdating;
    }

    synchronized boolean isUpdating() {
        return isUpdating;
    }

    synchronized void setNeedsWebviewCacheClear(Context context) {
        setNeedsWebviewCacheClearToSharedPreference(context, true);
    }

    /**
     * Read-and-clear: after setNeedsWebviewCacheClear, the first call returns true and resets the
     * flag, and later calls return false until it is set again.
     */
    public synchronized boolean needsWebViewCacheClear(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        boolean needsWebViewCacheClear = preferences.getBoolean(KEY_NEEDS_WEBVIEW_CACHE_CLEAR, false);
        if (needsWebViewCacheClear) {
            setNeedsWebviewCacheClearToSharedPreference(context, false);
        }
        return needsWebViewCacheClear;
    }

    private void setNeedsWebviewCacheClearToSharedPreference(Context context, boolean isEnable) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(KEY_NEEDS_WEBVIEW_CACHE_CLEAR, isEnable);
        // apply writes to disk in the background, while the in-memory preferences see the change
        // at once.
        editor.apply();
    }
}
