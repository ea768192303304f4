/*
 * Static helpers for fetching a resource over HTTP with retries, writing the stream to disk,
 * reading a JSON file back, comparing dotted version strings, and renaming or deleting files.
 * Streams pass between methods: downloadUrl returns an open stream that writeFile can consume, and
 * readFile's stream can feed readJson, which closes it. Most failures are logged and reported as
 * null or false, but downloadUrl throws once every attempt fails.
 */
package com.lanretix.android.ast.client.resource;

import android.content.Context;

import com.lanretix.android.ast.client.LogUtil;
import com.lanretix.android.ast.client.Util;
import com.lanretix.android.ast.client.login.LoginManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Formatter;

import org.json.JSONException;
import org.json.JSONObject;

final class ResourceUtil
{
    /**
     * Copies the stream to filePath in 1 KB chunks, creating missing parent directories first.
     * Returns false when the path is a directory or an IO error occurs. Only the output stream is
     * closed here, so the caller still owns the input stream.
     */
    static boolean writeFile(InputStream inputStream, String filePath)
    {
        if (inputStream == null || !Util.isStringValid(filePath))
        {
            return false;
        }

        File file = new File(filePath);
        File dir = new File(file.getParent());

        if (file.isDirectory())
        {
            return false;
        }

        dir.mkdirs();

        FileOutputStream outputStream = null;

        try
        {
            outputStream = new FileOutputStream(new File(filePath));

            byte[] buf = new byte[1024];

            int len;

            // read returns -1 at end of stream, which ends the loop; a zero-length read just
            // writes nothing.
            while ((len = inputStream.read(buf)) >= 0)
            {
                outputStream.write(buf, 0, len);
            }

            return true;
        }
        catch (IOException e)
        {
            LogUtil.printStackTrace(e);
        }
        finally
        {
            Util.closeQuietly(outputStream);
        }

        return false;
    }

    static void deleteFiles(String filePath)
    {
        if (!Util.isStringValid(filePath))
        {
            return;
        }

        deleteFilesRecursive(new File(filePath));
    }

    /**
     * Deletes depth-first so each directory is emptied before its own delete call, because
     * File.delete fails on a non-empty directory.
     */
    private static void deleteFilesRecursive(File file)
    {
        if (!file.exists())
        {
            return;
        }

        if (file.isFile())
        {
            file.delete();
        }
        else if (file.isDirectory())
        {
            for (File child : file.listFiles())
            {
                deleteFilesRecursive(child);
            }

            file.delete();
        }
    }

    /**
     * The caller owns the returned stream; null means the path was invalid or the file could not
     * be opened, for example because it does not exist.
     */
    static InputStream readFile(String filePath)
    {
        if (!Util.isStringValid(filePath))
        {
            return null;
        }

        FileInputStream inputStream = null;

        try
        {
            inputStream = new FileInputStream(new File(filePath));
        }
        catch (IOException e)
        {
            LogUtil.printStackTrace(e);
        }

        return inputStream;
    }

    /**
     * Reads the whole stream as UTF-8 text and parses it as a single JSON object, returning null
     * on a read or parse failure. Once past the null check, the given stream is closed on every
     * path.
     */
    static JSONObject readJson(InputStream inputStream)
    {
        if (inputStream == null)
        {
            return null;
        }

        InputStreamReader reader = null;

        JSONObject jsonObject = null;

        try
        {
            reader = new InputStreamReader(inputStream, "UTF-8");

            char[] buf = new char[1024];

            int length;

            StringBuilder builder = new StringBuilder();

            while ((length = reader.read(buf)) > 0)
            {
                builder.append(buf, 0, length);
            }

            jsonObject = new JSONObject(builder.toString());
        }
        catch (IOException | JSONException e)
        {
            LogUtil.printStackTrace(e);
        }
        finally
        {
            Util.closeQuietly(inputStream);
            Util.closeQuietly(reader);
        }

        return jsonObject;
    }

    /**
     * Calls download up to retryCount times and stops at the first stream it gets. With retryCount
     * of zero or less no attempt is made and IOException is thrown; an invalid url returns null
     * without trying.
     */
    static InputStream downloadUrl(String url, int connectTimeout, int readTimeout, int retryCount) throws IOException
    {
        if (!Util.isStringValid(url))
        {
            return null;
        }

        InputStream inputStream = null;

        for (int i = 0; i < retryCount; i++)
        {
            inputStream = download(url, connectTimeout, readTimeout);

            if (inputStream != null)
            {
                break;
            }
        }

        if (inputStream == null)
        {
            throw new IOException();
        }

        return inputStream;
    }

    /**
     * Returns the response body stream, or null after logging and disconnecting if any step
     * throws; an HTTP error status also lands there, since getInputStream throws for it. On
     * success the connection stays open for the caller to read.
     */
    private static InputStream download(String url, int connectTimeout, int readTimeout)
    {
        InputStream inputStream = null;

        HttpURLConnection conn = null;

        try
        {
            conn = (HttpURLConnection) new URL(url).openConnection();

            conn.setReadTimeout(readTimeout);
            conn.setConnectTimeout(connectTimeout);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);

            conn.connect();

            inputStream = conn.getInputStream();
        }
        catch (IOException e)
        {
            LogUtil.printStackTrace(e);

            if (conn != null)
            {
                conn.disconnect();
            }
        }

        return inputStream;
    }

    /**
     * A missing or malformed new version never triggers an update, while a missing or malformed
     * current version always does once the new one is valid. Comparing the zero-padded strings
     * orders versions numerically: 1.10.0 becomes 000100100000, which beats 000100090000 from
     * 1.9.0.
     */
    static boolean isVersionUpNeeded(String currentVersion, String newVersion)
    {
        if (!Util.isStringValid(newVersion))
        {
            return false;
        }

        String newVersionFormat = versionFormatCheck(newVersion);

        if (newVersionFormat == null)
        {
            return false;
        }

        if (!Util.isStringValid(currentVersion))
        {
            return true;
        }

        String currentVersionFormat = versionFormatCheck(currentVersion);

        if (currentVersionFormat == null)
        {
            return true;
        }

        return newVersionFormat.compareToIgnoreCase(currentVersionFormat) > 0;
    }

    private static String versionFormatCheck(String version)
    {
        try
        {
            String[] arr = version.split("\\.", 3);

            Formatter formatter = new Formatter();
            formatter.format("%04d%04d%04d", Integer.parseInt(arr[0]), Integer.parseInt(arr[1]), Integer.parseInt(arr[2]));

            return formatter.toString();
        }
        catch (NumberFormatException e)
        {
            LogUtil.printStackTrace(e);
            return null;
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
            LogUtil.printStackTrace(e);
            return null;
        }
    }

    /**
     * Searches below oldPath for a directory named "string" and renames that directory's parent to
     * newPath. Returns false when no such directory is found or the rename fails.
     */
    static boolean renameFile(String oldPath, String newPath)
    {
        if (!Util.isStringValid(oldPath) || !Util.isStringValid(newPath))
        {
            return false;
        }

        String oldDir = null;
        boolean result = false;

        try
        {
            File file = new File(oldPath);

            String[] tmp = new String[1];

            searchDirRecursive(file, "string", tmp);

            oldDir = tmp[0];

            if (!Util.isStringValid(oldDir))
            {
                return false;
            }

            File oldFile = new File(oldDir);
            File newFile = new File(newPath);

            result = oldFile.renameTo(newFile);
        }
        catch (SecurityException | NullPointerException e)
        {
            LogUtil.printStackTrace(e);
        }

        return result;
    }

    // Finds a directory named key below file and stores the path of its parent in result[0].
    private static boolean searchDirRecursive(File file, String key, String[] result)
    {
        if (!file.exists())
        {
            return false;
        }

        if (file.isDirectory())
        {
            if (file.getName().equals(key))
            {
                String path = file.getAbsolutePath();

                // Strips the separator plus key from the end, so /data/res/string becomes
                // /data/res.
                result[0] = path.substring(0, path.length() - (key.length() + 1));

                return true;
            }
            else
            {
                // Children are visited in listFiles order and the first match wins, ending the
                // search.
                for (File childFile : file.listFiles())
                {
                    if (childFile.isDirectory() && searchDirRecursive(childFile, key, result))
                    {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Any valid build mode other than "release" selects the test endpoint; an invalid or missing
     * mode falls back to production.
     */
    static String getResourceUrl(Context context)
    {
        String buildMode = LoginManager.getBuildMode(context);

        if (Util.isStringValid(buildMode) && !buildMode.equals("release"))
        {
            return "https://test.api.example/aCore/normal/ver_10/resources";
        }

        return "https://api.example/aCore/normal/ver_10/resources";
    }
}
