/*
 * Runs DeviceUniqueInfoUtil.getDeviceUniqueInfo off the main thread and reports the outcome
 * through the Callback. After delivering it, the task drops its context and callback references.
 */
package com.lanretix.market.device.uniqueinfo;

import android.content.Context;

import com.lanretix.market.exception.RuntimePermissionException;
import com.lanretix.market.util.MarketAsyncTask;

import java.lang.ref.WeakReference;

/**
 * 端末固有情報の取得用タスク
 *
 */
public class GetDeviceUniqueInfoTask extends MarketAsyncTask<Void, Void, Boolean> {
    private WeakReference<Context> mContext = null;
    private Callback mCallback = null;

    public GetDeviceUniqueInfoTask(Context context, Callback callback) {
        mContext = new WeakReference<Context>(context);
        mCallback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            // If the context was collected, get yields null and the util returns false. A
            // permission exception is also reported as false.
            return DeviceUniqueInfoUtil.getDeviceUniqueInfo(mContext.get());
        } catch (RuntimePermissionException e) {
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (null != mCallback) {
            // Maps a null result to false so the callback receives a plain boolean.
            mCallback.onPostExecute(null != result ? result : false);
        }
        // Releases the context and the callback after the result is delivered, so the finished
        // task holds neither.
        mContext.clear();
        mContext = null;
        mCallback = null;
    }

    public interface Callback {
        void onPostExecute(boolean isSuccess);
    }
}
