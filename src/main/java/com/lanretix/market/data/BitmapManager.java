/*
 * Caches bitmaps by URL and loads missing ones through a LogicManager queue of GET_IMAGE tasks,
 * sending one result to every caller waiting on the same URL. getImage adds the caller's Callback
 * to a per-URL BmpData entry, and only the first waiter on an entry without a bitmap queues a
 * fetch. LogicCallbackGetImage stores the result, or null on cancel, notifies all waiters and
 * restarts the queue. Cached hits are delivered by posting to a Handler on the looper of the
 * thread that built the manager.
 */
package com.lanretix.market.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.lanretix.market.exception.AppException;
import com.lanretix.market.logic.LogicCallback;
import com.lanretix.market.logic.LogicManager;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.logic.LogicType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BitmapManager
{
    public interface Callback {
        void onGet(String url, Bitmap bitmap);
    }

    /**
     * Bound to the constructing thread's looper, so callbacks for cached hits run on that thread.
     */
    private final Handler handler = new Handler(Looper.myLooper());

    private static class BmpData {
        private String mUrl = null;
        private Bitmap mBmp = null;
        private List<Callback> mCallbacks = new ArrayList<Callback>();

        BmpData(String url) {
            setUrl(url);
        }
        void setUrl(String url) {
            mUrl = url;
        }
        String getUrl() {
            return mUrl;
        }
        void setBitmap(Bitmap bmp) {
            mBmp = bmp;
        }
        Bitmap getBitmap() {
            return mBmp;
        }
        synchronized void addCallback(Callback callback) {
            if (callback !=null) {
                mCallbacks.add(callback);
            }
        }
        synchronized int getCallbackCount() {
            return mCallbacks.size();
        }
        /**
         * Callbacks are cleared after they fire, so each registered callback is called once per
         * delivery.
         */
        void callback() {
            for (Callback c : mCallbacks) {
                c.onGet(getUrl(), getBitmap());
            }
            synchronized (this) {
                mCallbacks.clear();
            }
        }
    }

    private class LogicCallbackGetImage implements LogicCallback {
        private BmpData mBmpData = null;
        public LogicCallbackGetImage(BmpData bmpData) {
            mBmpData = bmpData;
        }
        @Override
        public void taskEndCallback(LogicType type, LogicParameter params) throws AppException {
            callback((Bitmap)params.get("bitmap"));
            // Restarting the queue after each finish or cancel lets the next queued image request
            // run.
            mLogicManager.startQueue();
        }

        @Override
        public void taskCancelCallback(LogicType type, LogicParameter params) {
            callback(null);
            mLogicManager.startQueue();
        }

        private void callback(Bitmap bmp) {
            if (mBmpData != null) {
                mBmpData.setBitmap(bmp);
                mBmpData.callback();
            }
        }
    };

    private LogicManager mLogicManager = null;
    private final Map<String, BmpData> mBitmaps = new HashMap<String, BmpData>();

    public BitmapManager(Context context) {
        mLogicManager = new LogicManager();
        mLogicManager.initialize(context);
    }

    public void getImage(String url, Callback callback) {
        if (TextUtils.isEmpty(url)) {
            if (callback != null) {
                callback.onGet(url, null);
            }
            return;
        }

        // An entry stays in the map even when its fetch returned null, so the next request for
        // that URL registers as the first waiter and queues a new fetch.
        BmpData bmpData = mBitmaps.get(url);
        if (bmpData == null) {
            bmpData = new BmpData(url);
            mBitmaps.put(url, bmpData);
        }

        bmpData.addCallback(callback);

        if (bmpData.getBitmap() != null) {
            final BmpData bd = bmpData;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    bd.callback();
                }
            });
        } else {
            // 最初の要求時のみ取得処理を登録する
            int callbackCount = bmpData.getCallbackCount();
            // A count of 1 means no fetch is running for this URL; later callers only join the
            // list and are served when that fetch ends.
            if (callbackCount == 1) {
                LogicParameter params = new LogicParameter();
                params.put("url", url);
                params.put("bmp_option", true);
                mLogicManager.setQueue(LogicType.GET_IMAGE, new LogicCallbackGetImage(bmpData), params);
                mLogicManager.startQueue();
            }
        }
    }

    public void deleteImage(String url) {
        // Once the entry is removed, a later getImage for this URL starts a fresh fetch.
        BmpData bmpData = mBitmaps.remove(url);
        if (bmpData != null) {
            bmpData.setBitmap(null);
        }
    }

    public void deleteAll() {
        // Keys are copied first because deleteImage removes entries from the map, which would
        // break iteration over its live key set.
        List<String> urls = new ArrayList<String>();
        for (String key : mBitmaps.keySet()) {
            urls.add(key);
        }
        for (String url : urls) {
            deleteImage(url);
        }
    }
}
