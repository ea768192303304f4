/*
 * Keeps a flat string-to-string map in a file that is opened, read and written only through the
 * native KSL calls. Each public read or write loads the whole file into a map with loadAll,
 * changes that map in memory, and writes the whole file back through saveData, which first moves
 * the old file to a .bak copy. On disk each entry is key=value followed by a tab. initialize sets
 * up the native layer once per process and records that in a static flag.
 */
package com.lanretix.market.data;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.lanretix.market.App;
import com.lanretix.market.KSLnative;
import com.lanretix.market.exception.RuntimePermissionException;
import com.lanretix.market.util.KSLUtil;
import com.lanretix.market.util.SelfPermissionChecker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class KslFile {

    /**
     * Set only when KSLInit returns 0, so a failed or skipped setup is tried again on the next
     * call.
     */
    private static boolean sIsInitialized = false;

    public static void initialize(Context context) {
        // exec only Once on this app
        if (sIsInitialized) {
            return;
        }
        // Below API level 30, KSL is initialized only when the phone state permission is granted.
        if (Build.VERSION_CODES.R > Build.VERSION.SDK_INT) {
            try {
                // A missing grant shows up as RuntimePermissionException, which ends the call with
                // the flag still false.
                SelfPermissionChecker.apiCheck(context, android.Manifest.permission.READ_PHONE_STATE);
            } catch (RuntimePermissionException e) {
                return;
            }
        }
        // initialize KSL
        if (KSLnative.KSLInit(context) == 0) {
            sIsInitialized = true;
        }
    }

    /**
     * Returns null when getFileSize gives -1, as for a missing file, and otherwise the parsed map.
     * Bytes are decoded with the platform default charset, the same charset the getBytes calls
     * that feed saveData use.
     */
    public static Map<String, String> loadAll(Context context, File f) throws IOException {
        byte[] buf = loadData(f);
        if (buf == null) {
            return null;
        }
        return stringToMap(new String(buf));
    }

    /**
     * Returns every requested key, with null for keys that are not stored or for an unreadable
     * file. A null keyset gives null. Example: keyset {a, b} over a file holding a=1 gives {a=1,
     * b=null}.
     */
    public static Map<String, String> load(Context context, File f, Set<String> keyset) throws IOException {
        if (keyset == null) {
            return null;
        }
        Map<String, String> data = loadAll(context, f);
        Map<String, String> ret = new HashMap<String, String>();
        for (String key : keyset) {
            ret.put(key, (data == null) ? null : data.get(key));
        }
        return ret;
    }

    public static String load(Context context, File f, String key) throws IOException {
        Map<String, String> data = loadAll(context, f);
        return (data == null) ? null : data.get(key);
    }

    /**
     * Merges data into the stored map and rewrites the file only if some value differs. A null or
     * empty value is put in the map, but mapToString drops it, so it removes that key. Example:
     * stored a=1 with data {a=1} writes nothing, while {a=2} rewrites the file.
     */
    public static void save(Context context, File f, Map<String, String> data) throws IOException {
        if ((data == null) || (data.size() == 0)) {
            return;
        }
        boolean changed = false;
        Map<String, String> current = loadAll(context, f);
        if (current == null) {
            current = new HashMap<String, String>();
        }
        for (String newKey : data.keySet()) {
            String cur = current.get(newKey);
            String newVal = data.get(newKey);
            if (cur == null) {
                changed |= (newVal != null);
            } else {
                changed |= (!cur.equals(newVal));
            }
            current.put(newKey, newVal);
        }
        if (!changed) {
            return;
        }
        saveData(f, mapToString(current).getBytes());
    }

    public static void delete(Context context, File f, Set<String> keyset) throws IOException {
        if ((keyset == null) || (keyset.size() == 0)) {
            return;
        }
        Map<String, String> current = loadAll(context, f);
        if (current == null) {
            return;
        }
        boolean changed = false;
        for (String key : keyset) {
            changed |= (current.remove(key) != null);
        }
        if (!changed) {
            return;
        }
        saveData(f, mapToString(current).getBytes());
    }

    public static void delete(Context context, File f, String key) throws IOException {
        Map<String, String> current = loadAll(context, f);
        if ((current == null) || (current.remove(key) == null)) {
            return;
        }
        saveData(f, mapToString(current).getBytes());
    }

    public static void deleteAll(Context context, File f) throws IOException {
        saveData(f, new byte[0]);
    }

    private static byte[] loadData(File f) throws IOException {
        byte[] retBuf = null;
        int[] handle = new int[1];
        // Flag 2 is the value used here for reading. On a non-zero result no handle is held, so
        // the exception is thrown before the try and nothing is closed.
        if (kslOpen(f.getAbsolutePath(), 2, handle) != 0) {
            throw new IOException("Could not open file.");
        }
        try {
            int size = getFileSize(f);
            if (size < 0) {
                return retBuf;
            }
            int[] readSize = new int[1];
            byte[] buf = new byte[size];
            if (KSLnative.KSLRead(handle[0], buf, readSize) != 0) {
                throw new IOException("Could not read data.");
            }
            retBuf = buf;
        } finally {
            kslClose(handle[0]);
        }
        return retBuf;
    }

    private static void saveData(File f, byte[] data) throws IOException {
        if (data == null) {
            data = new byte[0];
        }
        // The old content is moved aside and comes back if the open or the write fails.
        File backup = new File(f.getPath() + ".bak");
        // Any older backup is cleared so the rename can take its name. When f does not exist yet,
        // there is nothing to move.
        backup.delete();
        f.renameTo(backup);
        boolean written = false;
        int[] handle = new int[1];
        // Flag 4 is the value used for writing. If the open fails, restoreOrDiscard runs with
        // false before the exception is thrown.
        if (kslOpen(f.getAbsolutePath(), 4, handle) != 0) {
            KSLUtil.restoreOrDiscard(f, backup, false);
            throw new IOException("Could not open file.");
        }
        try {
            int[] writeSize = new int[1];
            if (KSLnative.KSLWrite(handle[0], data, writeSize) != 0) {
                throw new IOException("Could not write data.");
            }
            written = true;
        } finally {
            kslClose(handle[0]);
            KSLUtil.restoreOrDiscard(f, backup, written);
        }
    }

    /**
     * Splits on tabs, then splits each entry on its first '=' only, so values may contain '=' but
     * keys may not. Empty entries, entries without '=' and empty keys are skipped, and a repeated
     * key keeps its last value. Example: a=1, b=x=y, =z and c give {a=1, b=x=y}.
     */
    private static Map<String, String> stringToMap(String data) {
        Map<String, String> ret = new HashMap<String, String>();
        String[] entries = data.split("\t");
        if (entries != null) {
            for (String entry : entries) {
                if ((entry == null) || (entry.length() == 0)) {
                    continue;
                }
                String[] pair = entry.split("=", 2);
                if ((pair == null) || (pair.length != 2)) {
                    continue;
                }
                String key = pair[0];
                String val = pair[1];
                if ((key == null) || (key.length() == 0)) {
                    continue;
                }
                ret.put(key, val);
            }
        }
        return ret;
    }

    /**
     * Writes key=value plus a tab for each entry, in the map's iteration order, and leaves out
     * null or empty values. Nothing is escaped, so a key holding '=' or a tab, or a value holding
     * a tab, does not read back the same.
     */
    private static String mapToString(Map<String, String> data) {
        if (data == null) {
            return "";
        }
        StringBuilder build = new StringBuilder();
        for (String key : data.keySet()) {
            String val = data.get(key);
            if (TextUtils.isEmpty(val)) {
                continue;
            }
            build.append(key);
            build.append("=");
            build.append(val);
            build.append("\t");
        }
        return build.toString();
    }

    /**
     * Uses available() on a freshly opened stream as the file length. -1 means the file could not
     * be opened or measured.
     */
    private static int getFileSize(File f) {
        FileInputStream fis = null;
        int ret = -1;
        try {
            fis = new FileInputStream(f);
            ret = fis.available();
        } catch (FileNotFoundException e) {
            // a missing file is reported as -1
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return ret;
    }

    /**
     * Builds a new KSLUtil on the App instance for each call and opens path with flg. Callers
     * treat any non-zero result as failure, and the handle comes back in handle[0].
     */
    private static int kslOpen(String path, int flg, int[] handle) {
        App app = App.getInstance();
        KSLUtil kslUtil = new KSLUtil(app);
        kslUtil.setFilePath(path);
        return  kslUtil.defaultKSLOpenFile(flg, handle);
    }

    private static int kslClose(int handle) {
        return KSLUtil.kslClose(handle);
    }
}
