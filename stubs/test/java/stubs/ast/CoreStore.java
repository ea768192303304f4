// Stand-in for the login core's secure storage: one JSON file, files/ast/core.json, in the clear.
package stubs.ast;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * The device side of the login core. The file holds:
 * "env" (0 release, 1 test_k1, 2 test_k3), "cpids" (CP IDs the app set, with their keys),
 * "apps" (per package: loginState, serviceType, root, name, loginDate, agree, appinfo),
 * "account" (the au ID logged in on this device: id, auid, token, secret) and
 * "tokens" (per CP ID: type, token, secret, app, date).
 * Each call reads and writes the whole file, so every process state comes from the file.
 */
public final class CoreStore {
    private CoreStore() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static File file() {
        return new File(context().getFilesDir(), "ast/core.json");
    }

    public static synchronized JSONObject read() {
        File file = file();
        if (!file.exists()) {
            return new JSONObject();
        }
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] bytes = new byte[(int) in.length()];
            in.readFully(bytes);
            return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException(file.getPath(), e);
        }
    }

    public static synchronized void write(JSONObject state) {
        File file = file();
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(state.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(file.getPath(), e);
        }
    }

    /** The object under key in state, created when missing. */
    public static JSONObject child(JSONObject state, String key) {
        JSONObject child = state.optJSONObject(key);
        if (child == null) {
            child = new JSONObject();
            put(state, key, child);
        }
        return child;
    }

    /** One package's entry under "apps". */
    public static JSONObject app(JSONObject state, String packageName) {
        return child(child(state, "apps"), packageName);
    }

    public static String ownPackage() {
        return context().getPackageName();
    }

    public static void put(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(key, e);
        }
    }
}
