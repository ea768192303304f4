/*
 * Loads the native core libraries once per process through a lazily created singleton. It then
 * enables or disables a content provider and passes an environment read from manifest meta-data to
 * native code. init records two flags, isLoaded and isInitializeSuccess, which isReady combines
 * with an API level check. The CPID accessors and getInfo depend on native code having been
 * loaded. initSecureStorage is a separate, later step that checks phone permissions only when
 * native code asks for them, and it remembers success. Info bundles the native version and build
 * details and can travel as a Parcel or as JSON.
 */
package com.lanretix.android.ast.ASTaCore;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.core.content.ContextCompat;

import com.lanretix.android.ast.ASTaCore.internal.aSTNative;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class aSTLibrary {
    /**
     * Shared instance, created on the first getInstance call and kept for the rest of the process,
     * so a context passed on a later call is ignored.
     */
    private static aSTLibrary libraryInfo;

    public static final boolean isDebug = false;
    static final String LIB_INFO = aSTLibraryConst.LIB_INFO;

    /**
     * Loaded last in init, after the two KSL libraries; it is also the only library that the
     * static loadLibrary loads.
     */
    private static final String LIBRARY_NAME = "aSTCore_acorelib";
    private static final String KSL1_LIBRARY_NAME = aSTLibraryConst.KSL1_LIBRARY_NAME;
    private static final String KSL2_LIBRARY_NAME = aSTLibraryConst.KSL2_LIBRARY_NAME;

    private static final String ENV_META_NAME = "aSTaCoreEnv";
    /**
     * Set by init, and true only when all three System.loadLibrary calls succeeded.
     */
    private boolean isLoaded;
    /**
     * True only when initNative and setCocoaEnvNative both returned without SecurityException1; it
     * stays false if loading failed.
     */
    private boolean isInitializeSuccess;
    /**
     * Remembers a successful initSecureStorage, so later calls return OK without calling native
     * code again.
     */
    private boolean isInitSecureStorage;

    /**
     * Native code receives the ordinal (Release 0, Test_k1 1, Test_k3 2), so reordering or
     * inserting constants changes the value it gets; the names must also match the capitalised
     * meta-data value built in init.
     */
    public enum Env {
        Release,
        Test_k1,
        Test_k3
    }

    /**
     * Obtain the instance of the Library.
     * @param context The context of the application.
     * @return The instance of aSTLibrary.
     */
    public static aSTLibrary getInstance(final Context context) {
        // Lazy creation: the context matters only on the first call, because only that call runs
        // init.
        if (libraryInfo == null) {
            libraryInfo = new aSTLibrary(context);
        }

        return libraryInfo;
    }

    private aSTLibrary(final Context context) {
        init(context);
    }

    private void init(final Context context) {
        // The two KSL libraries load before the main library, and a failure at any of the three
        // steps leaves isLoaded false.
        try {
            System.loadLibrary(KSL1_LIBRARY_NAME);
            System.loadLibrary(KSL2_LIBRARY_NAME);
            System.loadLibrary(LIBRARY_NAME);
            isLoaded = true;
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            isLoaded = false;
        }

        // Without the libraries every native call would throw UnsatisfiedLinkError, so init stops
        // here and isInitializeSuccess keeps its default of false.
        if (!isLoaded) {
            return;
        }

        // Enables the content provider on supported API levels and disables it otherwise.
        setComponentEnabledSetting(context, isAvailable());

        Env env;
        try {
            // The environment comes from the manifest meta-data key aSTaCoreEnv; a missing bundle
            // or a missing key falls back to Release.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData == null) {
                aLog.d("meta is null");
                env = Env.Release;
            } else {
                String envStr = info.metaData.getString(ENV_META_NAME);
                if (envStr == null) {
                    aLog.d("env isn't set");
                    env = Env.Release;
                } else {
                    // Normalises case so the text can match the enum names: for example, TEST_K1
                    // becomes test_k1 and then Test_k1, and release becomes Release.
                    envStr = envStr.toLowerCase();
                    envStr = envStr.substring(0, 1).toUpperCase() + envStr.substring(1).toLowerCase();
                    aLog.d("env is " + envStr);
                    // valueOf throws IllegalArgumentException for any other text, and the catch
                    // below turns that into Release.
                    env = Env.valueOf(envStr);
                }
            }
        }catch(IllegalArgumentException | PackageManager.NameNotFoundException e) {
            aLog.d(e.getMessage());
            aLog.e("Force env release");
            env = Env.Release;
        }

        try {
            // initNative runs before the environment is set, and both calls must finish without
            // SecurityException1 for isInitializeSuccess to become true.
            initNative(context.getApplicationContext());
            // Sends the enum ordinal, not its name.
            setCocoaEnvNative(env.ordinal());
            isInitializeSuccess = true;
        } catch (aSTNative.SecurityException1 e) {
            isInitializeSuccess = false;
        }
    }

    public aSTCoreResult initSecureStorage(final Context context) {
        // Returns early after one success; a failed attempt leaves the flag false, so the call can
        // be retried.
        if (isInitSecureStorage) {
            return aSTCoreResult.OK;
        }
        // The permission check applies only when native code reports that it needs one. Below API
        // 30 (R) READ_PHONE_STATE is required, and from API 30 on READ_PHONE_NUMBERS is required.
        // Without the permission the method returns NO_PERMISSION and native storage is not
        // touched.
        if (requireReadPhoneStateNative()) {
            if (Build.VERSION_CODES.R > Build.VERSION.SDK_INT) {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    return aSTCoreResult.NO_PERMISSION;
                }
            } else {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED) {
                    return aSTCoreResult.NO_PERMISSION;
                }
            }
        }

        // Any exception from the native step is reported as SECURITY_EXCEPTION2.
        try {
            initSecureStorageNative();
            isInitSecureStorage = true;
            return aSTCoreResult.OK;
        } catch (Exception ex) {
            isInitSecureStorage = false;
            return aSTCoreResult.SECURITY_EXCEPTION2;
        }
    }

    /**
     * Requires API level 15 (ICE_CREAM_SANDWICH_MR1) or newer, whether or not the libraries
     * loaded.
     */
    public static boolean isAvailable() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
    }

    /**
     * True only when the API level is supported, the libraries loaded and native init succeeded.
     */
    public boolean isReady() {
        return isAvailable() && isLoaded() && isInitializeSuccess();
    }

    boolean isLoaded() {
        return isLoaded;
    }

    boolean isInitializeSuccess() {
        return isInitializeSuccess;
    }

    /**
     * A false result from native code surfaces as UnsupportedOperationException; unlike the
     * getters below, no initialization check comes before the native call.
     */
    void setCPID(final String cpid, final String cpKey) {
        if (!setCPIDNative(cpid, cpKey)) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Throws IllegalStateException before touching native code if init did not succeed.
     */
    List<String> getCPIDList() {
        if (!isInitializeSuccess()) {
            throw new IllegalStateException();
        }

        List<String> result = new ArrayList<>();

        // Native code returns CPIDs joined by tabs, so "a\tb" yields [a, b]. The list is filled
        // only when the string contains a tab, and split drops trailing empty items.
        String list = getCPIDListNative();
        if (list.contains("\t")) {
            result.addAll(Arrays.asList(list.split("\t")));
        }

        return result;
    }

    /**
     * The null check runs first, so a null cpid gets IllegalArgumentException even when
     * initialization failed.
     */
    String getCPKey(final String cpid) {
        if (cpid == null) {
            throw new IllegalArgumentException();
        }
        if (!isInitializeSuccess()) {
            throw new IllegalStateException();
        }

        return getCPKeyNative(cpid);
    }

    /**
     * Makes seven native calls, which throw UnsatisfiedLinkError if the libraries are not loaded,
     * so callers should check isReady first.
     */
    public Info getInfo() {
        return new Info(getVersion(), getKslVersion(), getLibraryInfo(), getBuildMode(), getBindInfo(),
                getArchitectures(), getCurrentArchitecture());
    }

    /**
     * Immutable snapshot of native version and build details. The Parcel constructor and
     * writeToParcel must keep the same field order, and the JSON constructor and toJson share the
     * KEY_ constants.
     */
    public static class Info implements Parcelable {

        public final int version;
        public final int kslVersion;
        public final String libraryInfo;
        public final String buildMode;
        public final String bindInfo;
        public final String architectures;
        public final String currentArchitecture;

        private static final String KEY_VERSION = "version";
        private static final String KEY_KSL_VERSION = "kslVersion";
        private static final String KEY_LIBRARY_INFO = "libraryInfo";
        private static final String KEY_BUILD_MODE = "buildMode";
        private static final String KEY_BIND_INFO = "bindInfo";
        private static final String KEY_ARCHS = "architectures";
        private static final String KEY_CURRENT_ARCH = "currentArchitecture";

        /**
         * Fixed instance with version 1, ksl version 0 and empty strings, built without any native
         * call.
         */
        static Info Version1 = new Info(1, 0, "", "", "", "", "");

        private Info(int version,
                     int kslVersion,
                     String libraryInfo,
                     String buildMode,
                     String bindInfo,
                     String architectures,
                     String currentArchitecture) {
            this.version = version;
            this.kslVersion = kslVersion;
            this.libraryInfo = libraryInfo;
            this.buildMode = buildMode;
            this.bindInfo = bindInfo;
            this.architectures = architectures;
            this.currentArchitecture = currentArchitecture;
        }

        /**
         * Reads in exactly the order writeToParcel writes: two ints, then five strings.
         */
        protected Info(Parcel in) {
            this.version = in.readInt();
            this.kslVersion = in.readInt();
            this.libraryInfo = in.readString();
            this.buildMode = in.readString();
            this.bindInfo = in.readString();
            this.architectures = in.readString();
            this.currentArchitecture = in.readString();
        }

        /**
         * getInt and getString throw JSONException when a key is missing, so all seven keys are
         * required.
         */
        protected Info(JSONObject json) throws JSONException {
            this.version = json.getInt(KEY_VERSION);
            this.kslVersion = json.getInt(KEY_KSL_VERSION);
            this.libraryInfo = json.getString(KEY_LIBRARY_INFO);
            this.buildMode = json.getString(KEY_BUILD_MODE);
            this.bindInfo = json.getString(KEY_BIND_INFO);
            this.architectures = json.getString(KEY_ARCHS);
            this.currentArchitecture = json.getString(KEY_CURRENT_ARCH);
        }

        @Override
        public int describeContents() {
            // Returns 0 because Info holds only ints and strings, with no file descriptors.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.version);
            dest.writeInt(this.kslVersion);
            dest.writeString(this.libraryInfo);
            dest.writeString(this.buildMode);
            dest.writeString(this.bindInfo);
            dest.writeString(this.architectures);
            dest.writeString(this.currentArchitecture);
        }

        /**
         * Required by the Parcelable contract; Android uses it to rebuild an Info from a Parcel.
         */
        public static final Creator<Info> CREATOR = new Creator<Info>() {
            @Override
            public Info createFromParcel(Parcel source) {
                return new Info(source);
            }

            @Override
            public Info[] newArray(int size) {
                return new Info[size];
            }
        };

        @Override
        public String toString() {
            // A fixed locale keeps the %d output independent of the device's default locale.
            return String.format(Locale.JAPAN,
                    "ver:%d, kslVer:%d, libInfo:%s, buildMode:%s, bindInfo:%s, archs:%s, curArch:%s",
                    version, kslVersion, libraryInfo, buildMode, bindInfo, architectures, currentArchitecture);
        }

        /**
         * Returns null instead of throwing if a put fails.
         */
        public JSONObject toJson() {
            try {
                final JSONObject json = new JSONObject();
                json.put(KEY_VERSION, version);
                json.put(KEY_KSL_VERSION, kslVersion);
                json.put(KEY_LIBRARY_INFO, libraryInfo);
                json.put(KEY_BUILD_MODE, buildMode);
                json.put(KEY_BIND_INFO, bindInfo);
                json.put(KEY_ARCHS, architectures);
                json.put(KEY_CURRENT_ARCH, currentArchitecture);
                return json;
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Loads only the main library, not the two KSL libraries, and sets no instance state; it
     * returns false on UnsatisfiedLinkError.
     */
    public static boolean loadLibrary() {
        try {
            System.loadLibrary(LIBRARY_NAME);
            return true;
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Switches the provider by class name, and DONT_KILL_APP keeps the app process running through
     * the change. An IllegalArgumentException from PackageManager is printed and otherwise
     * ignored.
     */
    private static void setComponentEnabledSetting(final Context context, boolean enable) {

        final ComponentName provider = new ComponentName(context, "com.lanretix.android.ast.ASTaCore.internal.aSTContentProvider");
        PackageManager pm = context.getPackageManager();
        try {
            if (enable) {
                pm.setComponentEnabledSetting(provider,
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                        PackageManager.DONT_KILL_APP);
            } else {
                pm.setComponentEnabledSetting(provider,
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * The private getters here and below are thin wrappers over the native methods, and getInfo is
     * their only caller.
     */
    private int getVersion() {
        return getVersionNative();
    }

    private int getKslVersion() {
        return getKslVersionNative();
    }

    private String getLibraryInfo() {
        return getLibraryInfoNative();
    }

    private String getBuildMode() {
        return getBuildModeNative();
    }

    private String getBindInfo() {
        return getBindInfoNative();
    }

    private String getArchitectures() {
        return getArchitecturesNative();
    }

    private String getCurrentArchitecture() {
        return getCurrentArchitectureNative();
    }

    /**
     * These methods are implemented in the loaded libraries, and calling any of them while the
     * libraries are not loaded throws UnsatisfiedLinkError.
     */
    private native void initNative(final Context context);

    private native void initSecureStorageNative();

    /**
     * Static, unlike its neighbours; it receives Env.ordinal from init.
     */
    private static native void setCocoaEnvNative(int envIdx);

    private native boolean setCPIDNative(String cpid, String cpKey);

    private native String getCPIDListNative();

    private native String getCPKeyNative(String cpid);

    private native String getCurrentArchitectureNative();

    private native String getArchitecturesNative();

    private native int getVersionNative();

    private native String getLibraryInfoNative();

    private native int getKslVersionNative();

    private native String getBuildModeNative();

    private native String getBindInfoNative();

    /**
     * Tells initSecureStorage whether the phone permission check applies.
     */
    private native boolean requireReadPhoneStateNative();

    public static void setCocoaEnv(Env env) {
        // Intentionally does nothing.
    }
}
