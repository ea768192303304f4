/*
 * Loads key/value strings into one static JSONObject shared by every subclass. It reads each
 * bundled asset path from the shared default list first, then a downloaded resource file, so a key
 * in the downloaded file overrides the bundled value. Subclasses supply the downloaded file path
 * through setJsonResourceFilePath, which runs just before that file is read. getValue turns a
 * missing key or a disabled store into an empty string.
 */
package com.lanretix.android.ast.client.resource;

import android.content.Context;
import android.content.res.AssetManager;

import com.lanretix.android.ast.client.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

abstract class BaseStrings {
    /**
     * Static, so the subclass that set it last decides which downloaded file the next read uses.
     */
    static String mJsonResourceFilePath;
    /**
     * Null means the store is disabled: readJson stops adding and getValue returns "".
     */
    private static JSONObject PARAMETERS = new JSONObject();
    /**
     * Filled by subclass static initialisers, and every path in it is read on each update.
     */
    static ArrayList<String> mJsonDefaultFilePath = new ArrayList<>();

    synchronized void updateParameters(Context context) {
        // Defaults come first so that values from the downloaded file, read second, replace them
        // key by key.
        readDefaultParameters(context);
        readParametersFromResource();
    }

    public synchronized String getValue(String key) {
        if (null == PARAMETERS) return "";

        String value = null;
        try {
            // getString throws for an absent key; the catch leaves value null, so the caller gets
            // "".
            value = PARAMETERS.getString(key);
        } catch (JSONException e) {
            LogUtil.printStackTrace(e);
        }
        return value == null ? "" : value;
    }

    private void readParametersFromResource() {
        ResourceManager resourceManager = ResourceManager.getInstance(null);
        String filesAbsolutePath = resourceManager.getFilesAbsolutePath();
        if (filesAbsolutePath == null) return;
        // Skipped during an update so a half-replaced resource folder is not read; the bundled
        // values stay in place.
        if (resourceManager.isUpdating()) return;

        setJsonResourceFilePath(filesAbsolutePath);

        InputStream streamResource = ResourceUtil.readFile(mJsonResourceFilePath);
        JSONObject jsonObject = ResourceUtil.readJson(streamResource);
        if (jsonObject != null) {
            readJson(jsonObject);
        }
    }

    private void readDefaultParameters(Context context) {
        AssetManager assetManager = context.getResources().getAssets();
        for (String filePath : mJsonDefaultFilePath) {
            try {
                InputStream streamDefault = assetManager.open(filePath);
                JSONObject jsonObject = ResourceUtil.readJson(streamDefault);
                if (jsonObject != null) {
                    readJson(jsonObject);
                }
            }catch (IOException e){
                LogUtil.printStackTrace(e);
                // One unreadable asset disables the whole store, including values already loaded
                // from earlier paths.
                PARAMETERS = null;
            }
        }
    }

    private void readJson(JSONObject jsonObject) {
        if (null == PARAMETERS) return;
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            try {
                String key = keys.next();
                String value = jsonObject.getString(key);
                PARAMETERS.put(key, value);
            } catch (JSONException e) {
                LogUtil.printStackTrace(e);
            }
        }
    }

    abstract void setJsonResourceFilePath(String filesDir);
}
