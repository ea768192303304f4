/*
 * Keeps one downloaded resource bundle in the app files directory in step with a server copy.
 * updateResource reads the local version.json and fetches the server version when none is given.
 * handleUpdate then downloads resources_<version>.zip into the download folder when the version or
 * the path changed, and on success that folder replaces the resources folder and version.json is
 * rewritten. The ResourceState updating flag allows one update at a time and is cleared by the
 * three finish methods, which also run the stored result callback. Background tasks report back on
 * their own threads, so later steps run off the caller's thread.
 */
package com.lanretix.android.ast.client.resource;

import android.content.Context;

import com.lanretix.android.ast.client.LogUtil;
import com.lanretix.android.ast.client.Util;
import com.lanretix.android.ast.client.role.RoleFactory;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ResourceManager {
    /**
     * getResourcePath forces an update when ResourceUtil.isVersionUpNeeded(localVersion, this) is
     * true.
     */
    private static final String SUPPORT_RESOURCE_VERSION = "7.0.0";
    private static ResourceManager mOwnInstance;
    /**
     * Static but set by the constructor, so readLocalResourceVersion relies on an instance having
     * been created first.
     */
    private static String mVersionFile;

    private ResourceState mResourceState;
    private String mFilesDir;
    private String mDownloadDir;
    private String mResourceRootDir;
    private String mResourcesDir;
    /**
     * Path of the latest request; getResourcePath returns it when set, otherwise the default URL.
     */
    private String mResourcePath;

    private IUpdateResultCallback mUpdateResultCallback;
    private IGetResourceVersionAndParentsListCallback mGetResourceVersionAndParentsListCallback;

    public interface IGetResourceVersionAndParentsListCallback {
        void onResult(ResourceManagerResult result, String version, ArrayList<String> parentsList);
    }

    public interface IUpdateResultCallback {
        void onResult(ResourceManagerResult result);
    }

    public enum ResourceManagerResult {
        ERROR,
        SUCCESS
    }

    private ResourceManager(Context context) {
        if(mResourceState != null){
            return;
        }

        mResourceState = ResourceState.getInstance();
        // E.g. files dir /data/files gives download /data/files/ast/resource/download and version
        // file /data/files/ast/resource/version.json.
        mFilesDir = context.getFilesDir().getAbsolutePath();
        mDownloadDir = mFilesDir+"/"+ ResourceConstants.AST_DIR.RESOURCE_DOWNLOAD;
        mResourceRootDir = mFilesDir+"/"+ ResourceConstants.AST_DIR.RESOURCE_ROOT;
        mResourcesDir = mFilesDir+"/"+ ResourceConstants.AST_DIR.RESOURCE_RESOURCES;
        mVersionFile = mResourceRootDir + "/" + ResourceConstants.RESOURCE.VERSION_FILE.NAME;
    }

    public synchronized static ResourceManager getInstance(Context context) {
        // A null context only fetches the instance, and returns null if no call with a Context has
        // created it yet.
        if(null != context && null == mOwnInstance){
            mOwnInstance = new ResourceManager(context);
        }
        return mOwnInstance;
    }

    // Not synchronized: ResourceState guards the flag, and BaseStrings calls this under its own
    // lock while finishUpdateResourceSuccess holds this one and reloads BaseStrings.
    boolean isUpdating() {
        return mResourceState.isUpdating();
    }

    /**
     * Delegates to ResourceState, which clears the stored flag as it reads it.
     */
    public synchronized boolean needsWebViewCacheClear(Context context) {
        return mResourceState.needsWebViewCacheClear(context);
    }

    public synchronized String getResourcePath(Context context) {
        // Unsupported local version: flag the WebView cache for clearing and start an update with
        // no version or callback, unless a role update is running.
        if (!isResourceSupport()) {
            LogUtil.i("#debug-rs", "getResourcePath() resource update");
            mResourceState.setNeedsWebviewCacheClear(context);
            if(!RoleFactory.getInstance().isRoleUpdating()) {
                updateResource(context, mResourcePath, null, null);
            }
        }

        // The update runs in the background, so this returns the path as it stands now, not the
        // result of that update.
        return mResourcePath != null ? mResourcePath : ResourceUtil.getResourceUrl(context);
    }

    private boolean isResourceSupport() {
        String localResourceVersion = readLocalResourceVersion();

        return !ResourceUtil.isVersionUpNeeded(localResourceVersion, SUPPORT_RESOURCE_VERSION);
    }

    public static String readLocalResourceVersion() {
        // Stays "" when the file is missing, is not JSON, or lacks the version key.
        String resourceVersion = "";

        JSONObject jsonObject = ResourceUtil.readJson(ResourceUtil.readFile(mVersionFile));
        if (null != jsonObject) {
            try {
                resourceVersion = jsonObject.getString(ResourceConstants.RESOURCE.VERSION_FILE.KEY_VERSION);
            } catch (JSONException e) {}
        }
        return resourceVersion;
    }

    String getFilesAbsolutePath() {
        return mFilesDir;
    }

    public synchronized void getResourceVersionAndParentsList(final Context context,
                                                              String resourceNewPath,
                                                              IGetResourceVersionAndParentsListCallback callback) {
        // Also changes the path that getResourcePath returns later, even if the fetch fails.
        mResourcePath = resourceNewPath;
        mGetResourceVersionAndParentsListCallback = callback;

        readVersionJsonFromServer(context, resourceNewPath, new ReadVersionJsonFromServerTask.ICallback() {
            @Override
            public void onResult(ResourceConstants.ResourceResult result, String version, ArrayList<String> parentsList) {
                if (result != ResourceConstants.ResourceResult.SUCCESS) {
                    callGetResourceVersionAndParentsListCallback(ResourceManagerResult.ERROR, null, null);
                } else {
                    callGetResourceVersionAndParentsListCallback(ResourceManagerResult.SUCCESS, version, parentsList);
                }
            }
        });
    }

    private synchronized void callGetResourceVersionAndParentsListCallback(final ResourceManagerResult result, final String version, final ArrayList<String> parentsList) {
        if (mGetResourceVersionAndParentsListCallback != null) {
            // Delivered on a new thread; the stored callback is cleared before the thread starts,
            // so it fires once per request.
            final IGetResourceVersionAndParentsListCallback callback = mGetResourceVersionAndParentsListCallback;
            mGetResourceVersionAndParentsListCallback = null;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(result, version, parentsList);
                }
            }).start();
        }
    }

    public synchronized void updateResource(final Context context, final String resourceNewPath, String resourceNewVersion, IUpdateResultCallback updateResultCallback) {
        // A call made while an update is running returns at once, and its callback is never
        // called.
        if (mResourceState.isUpdating()) {
            LogUtil.dTrace("#debug-rs", "Resource updateResource updating");
            return;
        }
        // Set before any background work so overlapping calls see it; the finish methods clear it.
        mResourceState.setUpdating(true);

        mResourcePath = resourceNewPath;
        mUpdateResultCallback = updateResultCallback;

        String filePath = mVersionFile;
        InputStream stream = ResourceUtil.readFile(filePath);
        JSONObject jsonObject = ResourceUtil.readJson(stream);

        String resourceLocalVersion = null;
        String resourceLocalPath = null;

        if (jsonObject != null) {
            try {
                resourceLocalVersion = jsonObject.getString(ResourceConstants.RESOURCE.VERSION_FILE.KEY_VERSION);
                // A local file with a version but no resource_path throws here after the version
                // is read, leaving the path null, which matches a null new path.
                resourceLocalPath = jsonObject.getString(ResourceConstants.RESOURCE.VERSION_FILE.KEY_RESOURCE_PATH);
            } catch (JSONException e) {
                LogUtil.printStackTrace(e);
            }
        }

        final String resourceLocalPathFinal = resourceLocalPath;
        final String resourceLocalVersionFinal = resourceLocalVersion;

        // Without a version from the caller, the server version.json decides; a failed fetch ends
        // the update as a failure.
        if (resourceNewVersion == null) {
            readVersionJsonFromServer(context, resourceNewPath, new ReadVersionJsonFromServerTask.ICallback() {
                @Override
                public void onResult(ResourceConstants.ResourceResult result, String version, ArrayList<String> parentsList) {
                    if (result == ResourceConstants.ResourceResult.SUCCESS) {
                        handleUpdate(context, resourceLocalPathFinal, resourceNewPath, resourceLocalVersionFinal, version);
                    } else {
                        finishUpdateResourceFail();
                    }
                }
            });
        } else {
            handleUpdate(context, resourceLocalPathFinal, resourceNewPath, resourceLocalVersionFinal, resourceNewVersion);
        }
    }

    private void handleUpdate(Context context, String localPath, String newPath, String localResourceVersion, String newResourceVersion) {
        if (isResourceUpdated(localPath, newPath, localResourceVersion, newResourceVersion)) {
            // The new version and path are recorded once the download and rename succeed.
            mResourceState.setNeedsWebviewCacheClear(context);
            updateResource_(context, newPath, newResourceVersion);
        } else {
            finishUpdateResourceNoProcessing();
        }
    }

    private boolean isResourceUpdated(String resourceLocalPath, String resourceNewPath, String resourceLocalVersion, String resourceNewVersion) {
        // An update is needed when isVersionUpNeeded says so or the paths differ, so an equal
        // version under a new path still downloads.
        boolean isNeedUpdateVersion = ResourceUtil.isVersionUpNeeded(resourceLocalVersion, resourceNewVersion);
        boolean isSamePath = isSameResourcePath(resourceLocalPath, resourceNewPath);
        return (isNeedUpdateVersion || !isSamePath);
    }

    private void updateResource_(final Context context, final String resourceNewPath, final String resourceNewVersion) {
        updateResourceFromServer(context, resourceNewPath, resourceNewVersion, new DownloadResourceAndUnzipTask.IUpdateResourceCallback() {
            @Override
            public void onResult(ResourceConstants.ResourceResult resourceResult) {
                if (resourceResult == ResourceConstants.ResourceResult.SUCCESS) {
                    // The old resources are removed before the rename; if the rename fails, the
                    // fail path deletes the download too, leaving neither.
                    ResourceUtil.deleteFiles(mResourcesDir);
                    boolean done = ResourceUtil.renameFile(mDownloadDir, mResourcesDir);

                    if (done) {
                        ResourceUtil.deleteFiles(mDownloadDir);
                        // Written only after the move, so after a failed update the old version
                        // stays on record and the next check compares against it again.
                        writeVersionAndResourcePathToFile(resourceNewVersion, resourceNewPath);
                        finishUpdateResourceSuccess(context);
                    } else {
                        finishUpdateResourceFail();
                    }
                } else {
                    finishUpdateResourceFail();
                }
            }
        });
    }

    private boolean isSameResourcePath(String resourceLocalPath, String resourceNewPath) {
        if (resourceLocalPath == null || resourceNewPath == null) {
            // Two nulls count as the same path; one null and one string count as different.
            return (resourceLocalPath == null && resourceNewPath == null);
        }
        return resourceLocalPath.equals(resourceNewPath);
    }

    private void callUpdateResultCallback(ResourceManagerResult resourceManagerResult) {
        if (mUpdateResultCallback != null) {
            mUpdateResultCallback.onResult(resourceManagerResult);
        }
        // Cleared after each call so a result is delivered once per update.
        mUpdateResultCallback = null;
    }

    private synchronized void finishUpdateResourceNoProcessing() {
        mResourceState.setUpdating(false);
        callUpdateResultCallback(ResourceManagerResult.SUCCESS);
    }

    private synchronized void finishUpdateResourceSuccess(Context context) {
        // The flag is cleared before the reload so that BaseStrings, which skips the downloaded
        // file while updating, reads the new error file.
        mResourceState.setUpdating(false);
        ErrorStrings.getInstance().init(context);
        callUpdateResultCallback(ResourceManagerResult.SUCCESS);
    }

    private synchronized void finishUpdateResourceFail() {
        // Deletes the resources folder as well, so no partial or previous bundle remains after a
        // failure.
        ResourceUtil.deleteFiles(mDownloadDir);
        ResourceUtil.deleteFiles(mResourcesDir);
        mResourceState.setUpdating(false);
        callUpdateResultCallback(ResourceManagerResult.ERROR);
    }

    private void readVersionJsonFromServer(Context context, String resourcePath, ReadVersionJsonFromServerTask.ICallback callback) {
        String url = getZipBaseUrl(context, resourcePath).concat("/")
                .concat(ResourceConstants.RESOURCE.VERSION_FILE.NAME);
        // Each call builds a new task with its own single-use executor.
        new ReadVersionJsonFromServerTask(url, callback).execute();
    }

    private void updateResourceFromServer(Context context, String resourcePath, String resourceNewVersion, DownloadResourceAndUnzipTask.IUpdateResourceCallback callback) {
        // E.g. resource path P and version 7.1.0 give P/zip/resources_7.1.0.zip.
        String url = getZipBaseUrl(context, resourcePath).concat("/")
                .concat(ResourceConstants.RESOURCE.ZIP_FILE.PREFIX)
                .concat(resourceNewVersion)
                .concat(ResourceConstants.RESOURCE.ZIP_FILE.EXT);
        new DownloadResourceAndUnzipTask(url, mDownloadDir, callback).execute();
    }

    private boolean writeVersionAndResourcePathToFile(String version, String resourceNewPath) {
        JSONObject jsonObject = new JSONObject();
        ByteArrayInputStream stream = null;
        try {
            jsonObject.put(ResourceConstants.RESOURCE.VERSION_FILE.KEY_VERSION, version);
            // resource_path is left out when the path is not a valid string, so a later read finds
            // only the version.
            if (Util.isStringValid(resourceNewPath)) {
                jsonObject.put(ResourceConstants.RESOURCE.VERSION_FILE.KEY_RESOURCE_PATH, resourceNewPath);
            }
            stream = new ByteArrayInputStream(jsonObject.toString().getBytes("UTF-8"));
            boolean result = ResourceUtil.writeFile(stream, mVersionFile);
            if (result) {
                return true;
            }
        } catch (JSONException | UnsupportedEncodingException e) {
            LogUtil.printStackTrace(e);
        } finally {
            Util.closeQuietly(stream);
        }

        return false;
    }

    private String getZipBaseUrl(Context context, String resourcePath) {
        // Falls back to the default URL from ResourceUtil when no usable path is given.
        String basePath = Util.isStringValid(resourcePath) ? resourcePath : ResourceUtil.getResourceUrl(context);
        return basePath.concat("/")
                .concat(ResourceConstants.URL.ZIP);
    }
}
