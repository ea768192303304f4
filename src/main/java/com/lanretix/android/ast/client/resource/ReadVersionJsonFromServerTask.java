/*
 * Fetches a version JSON document on a background thread and reports its resource_version string
 * and packages array to a callback. execute runs doInBackground on a single-thread executor and
 * then calls the callback on that thread. On success it passes the values doInBackground left in
 * mVersion and mParentsList; otherwise it passes ERROR with two nulls.
 */
package com.lanretix.android.ast.client.resource;

import com.lanretix.android.ast.client.LogUtil;
import com.lanretix.android.ast.client.Util;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ReadVersionJsonFromServerTask {
    interface ICallback {
        void onResult(ResourceConstants.ResourceResult result, String resourceVersion, ArrayList<String> parentsList);
    }

    private String mUrl;
    private ICallback mCallback;
    /**
     * mVersion and mParentsList are written by doInBackground and read right after on the same
     * executor thread, so no extra locking is needed.
     */
    private String mVersion;
    private ArrayList<String> mParentsList;
    /**
     * Shut down after its single submission, so each instance runs once.
     */
    ExecutorService executorService = Executors.newSingleThreadExecutor();

    ReadVersionJsonFromServerTask(String url, ICallback callback) {
        mUrl = url;
        mCallback = callback;
    }

    public void execute() {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                final ResourceConstants.ResourceResult resourceResult = doInBackground();
                if (mCallback == null) {
                    return;
                }
                if (resourceResult != ResourceConstants.ResourceResult.SUCCESS) {
                    mCallback.onResult(ResourceConstants.ResourceResult.ERROR, null, null);
                } else {
                    mCallback.onResult(ResourceConstants.ResourceResult.SUCCESS, mVersion, mParentsList);
                }
            }
        });
        executorService.shutdown();
    }

    private ResourceConstants.ResourceResult doInBackground() {
        ResourceConstants.ResourceResult result = ResourceConstants.ResourceResult.SUCCESS;
        InputStream inputStream = null;
        try {
            inputStream = ResourceUtil.downloadUrl(mUrl, ResourceConstants.CONNECT_TIMEOUT, ResourceConstants.READ_TIMEOUT, ResourceConstants.RETRY_COUNT);
            JSONObject jsonObject = ResourceUtil.readJson(inputStream);
            // A body that does not parse as JSON returns ERROR early; the finally block still
            // closes the stream.
            if (null == jsonObject) {
                return ResourceConstants.ResourceResult.ERROR;
            }

            // A missing "resource_version" or "packages" key, or a packages value that is not an
            // array, throws JSONException and yields ERROR.
            String version = jsonObject.getString("resource_version");
            JSONArray zipFileNames = jsonObject.getJSONArray("packages");
            mVersion = version;
            mParentsList = new ArrayList<String>();
            // E.g. packages ["a","b"] gives the list [a, b] in the same order; an empty array
            // gives an empty list and still SUCCESS.
            for (int i = 0; i < zipFileNames.length(); i++) {
                mParentsList.add(zipFileNames.getString(i));
            }
        } catch (IOException | JSONException e) {
            result = ResourceConstants.ResourceResult.ERROR;
            LogUtil.printStackTrace(e);
        } finally {
            Util.closeQuietly(inputStream);
        }

        return result;
    }
}
