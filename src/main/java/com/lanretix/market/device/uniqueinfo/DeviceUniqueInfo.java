/*
 * Base for device identifier sources: it keeps the caller's context only through a weak reference,
 * and each subclass builds an identifier string from it.
 */
package com.lanretix.market.device.uniqueinfo;

import android.content.Context;

import com.lanretix.market.exception.RuntimePermissionException;

import java.lang.ref.WeakReference;

/**
 * 端末固有情報
 *
 */
public abstract class DeviceUniqueInfo {
    /**
     * A weak reference means holding this object does not keep the context alive, so getContext
     * returns null once the context is collected.
     */
    private WeakReference<Context> mContext = null;

    /**
     * コンストラクタ
     * @param context
     */
    public DeviceUniqueInfo(Context context) {
        mContext = new WeakReference<Context>(context);
    }

    /**
     * 端末固有情報を読み込む
     */
    public abstract String getUniqueId() throws RuntimePermissionException;

    protected final Context getContext() {
        return mContext.get();
    }
}
