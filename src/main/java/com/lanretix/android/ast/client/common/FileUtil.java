/*
 * Two asset helpers for the login client: a presence check that looks either in the app's private
 * files or among the top-level asset names, and a whole-file text read from assets. Both log an
 * IOException and return a neutral value instead of throwing.
 */
package com.lanretix.android.ast.client.common;

import android.content.Context;

import com.lanretix.android.ast.client.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class FileUtil {
    private static final int LOCATION_ASSET = 2;

    /**
     * Location 2 looks in the app's assets, any other in the app's files folder.
     */
    public static boolean existFile(Context context, String fileName, int location) {
        if (location != LOCATION_ASSET) {
            return context.getFileStreamPath(fileName).exists();
        }
        try {
            // list("") gives only the names at the root of the assets, so a name with a folder
            // part such as "html/x" is never found.
            String[] names = context.getAssets().list("");
            return names != null && Arrays.asList(names).contains(fileName);
        } catch (IOException e) {
            LogUtil.printStackTrace(e);
            return false;
        }
    }

    /**
     * Reads an asset as UTF-8 text. A missing or unreadable asset gives "".
     */
    public static String loadTextFileFromAsset(Context context, String fileName) {
        try (InputStream in = context.getAssets().open(fileName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Copies in 4096-byte chunks until read returns -1, so the whole asset is gathered
            // before it is decoded.
            byte[] buffer = new byte[4096];
            int length;
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            LogUtil.printStackTrace(e);
            return "";
        }
    }
}
