/*
 * Keeps one WebView, its parameter map, a check map and a purchase kind for up to 15 minutes so
 * that a later screen can take them back. saveWebView records the entry and timestamps it, and
 * detachWebView and getParamMap each check the entry again before returning anything. Each check
 * needs the entry to be unexpired, the purchase kind to match and every saved check value to match
 * the caller's value. Any failed check calls reset(), which destroys the stored WebView and clears
 * the entry.
 */
package com.lanretix.market.ui;

import android.os.SystemClock;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.HashMap;

public class MultiPayWebViewManager {
    /**
     * Shared instance, created on the first getInstance() call.
     */
    private static MultiPayWebViewManager ins;
    private WebView mWebView = null;
    private PURCHASED_ITEM mPurchasedItem = PURCHASED_ITEM.NONE;

    private HashMap<String, Object> mParamMap = new HashMap<>();
    private HashMap<String, String> mCheckMap = new HashMap<>();
    /**
     * Set from SystemClock.elapsedRealtime(), so changes to the wall clock do not affect expiry.
     */
    private long mElapsedTime;
    // 15分
    private final long RETENTION_PERIOD = 15 * 60 * 1000;

    public final static String KEY_AU_ID = "KEY_AU_ID";

    public MultiPayWebViewManager() {
    };

    public static MultiPayWebViewManager getInstance() {
        if (ins == null) {
            synchronized (MultiPayWebViewManager.class) {
                if (ins == null) {
                    ins = new MultiPayWebViewManager();
                }
            }
        }
        return ins;
    }

    /**
     * Stores the given maps themselves, not copies.
     */
    public void saveWebView(WebView wv, HashMap<String, Object> paramMap,
            HashMap<String, String> checkMap, PURCHASED_ITEM item) {
        mWebView = wv;
        mParamMap = paramMap;
        mCheckMap = checkMap;
        mPurchasedItem = item;
        mElapsedTime = SystemClock.elapsedRealtime();
    }

    public WebView detachWebView(HashMap<String, String> checkMap, PURCHASED_ITEM item) {
        // For example, if the entry was saved at 1,000,000 ms, a call at 1,900,000 still passes
        // (difference 900,000), while a call at 1,900,001 expires it.
        if (SystemClock.elapsedRealtime() - mElapsedTime > RETENTION_PERIOD) {
            reset();
            return null;
        }

        if (mPurchasedItem != item) {
            reset();
            return null;
        }

        if (mCheckMap == null || checkMap == null) {
            reset();
            return null;
        }

        // Only the saved keys are compared, so extra keys in the caller's map are ignored and an
        // empty saved map always passes. A key that is empty on either side fails, even when both
        // sides are empty.
        for (String key : mCheckMap.keySet()) {
            String savedValue = mCheckMap.get(key);
            String value = checkMap.get(key);
            if (TextUtils.isEmpty(savedValue) || TextUtils.isEmpty(value)) {
                reset();
                return null;
            }

            if (!savedValue.equals(value)) {
                reset();
                return null;
            }
        }

        WebView dest = ins.mWebView;
        // Clears the clients so callbacks from the old screen no longer fire on the returned view.
        dest.setWebChromeClient(null);
        dest.setWebViewClient(null);

        // Detaches the view from its current parent, because a View can be added to a new layout
        // only when it has no parent.
        ViewGroup vg = (ViewGroup) mWebView.getParent();
        if (vg != null) {
            vg.removeView(dest);
        }
        return dest;
    }

    /**
     * Runs the same checks as detachWebView and returns the stored map itself.
     */
    public HashMap<String, Object> getParamMap(HashMap<String, String> checkMap, PURCHASED_ITEM item) {
        if (SystemClock.elapsedRealtime() - mElapsedTime > RETENTION_PERIOD) {
            reset();
            return null;
        }

        if (mPurchasedItem != item) {
            reset();
            return null;
        }

        if (mCheckMap == null || checkMap == null) {
            reset();
            return null;
        }

        for (String key : mCheckMap.keySet()) {
            String savedValue = mCheckMap.get(key);
            String value = checkMap.get(key);
            if (TextUtils.isEmpty(savedValue) || TextUtils.isEmpty(value)) {
                reset();
                return null;
            }

            if (!savedValue.equals(value)) {
                reset();
                return null;
            }
        }
        return mParamMap;
    }

    public void expiredProcess() {
        if (SystemClock.elapsedRealtime() - mElapsedTime > RETENTION_PERIOD) {
            reset();
        }
    }

    public void reset() {
        WebView old = ins.mWebView;

        mWebView = null;
        mPurchasedItem = PURCHASED_ITEM.NONE;
        // A zero timestamp means that any later expiry check measures from device boot.
        mElapsedTime = 0;

        if (mCheckMap == null)
            mCheckMap = new HashMap<String, String>();

        // saveWebView stores the caller's map by reference, so this also empties that caller's map
        // object.
        mCheckMap.clear();

        if (mParamMap != null) {
            mParamMap = null;
        }

        if (old != null) {
            old.setWebChromeClient(null);
            old.setWebViewClient(null);
            old.destroy();
        }
    }

    public enum PURCHASED_ITEM {
        CONTRACT_BU_PREMIUM,
        BUY_ITEM,
        NONE,
    }
}
