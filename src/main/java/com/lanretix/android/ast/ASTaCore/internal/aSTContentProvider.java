/*
 * Acts as the cross-app entry point to stored login and auth-token data, with the native methods
 * doing the actual storage work. getType and update route by the URI path, delete wipes
 * everything, and call routes by method name and a request version taken from the extras. Before
 * getType or update does any work, secure storage is set up once through the shared library
 * instance; a failed setup is retried on the next request. onCreate turns this provider's own
 * component on or off depending on whether the library supports the running SDK. query and insert
 * always throw UnsupportedOperationException.
 */
package com.lanretix.android.ast.ASTaCore.internal;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.lanretix.android.ast.ASTaCore.aSTCoreResult;
import com.lanretix.android.ast.ASTaCore.aSTLibrary;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class aSTContentProvider extends ContentProvider{

    private static final String CLASS_NAME = "ContentProvider";

    /**
     * Used as the class name when building the ComponentName that enables or disables this
     * provider component.
     */
    public static final String PROVIDER_NAME = "com.lanretix.android.ast.ASTaCore.internal.aSTContentProvider";

    // Content Provider methods
    public static final String METHOD_DEL_AUTH_TOKEN = "m18";
    /**
     * Both codes act as the first path segment in update; m18 is also accepted as a method name in
     * call for version 4 and above.
     */
    public static final String METHOD_SAVE_INTENT_FILTER_ENABLE = "m15";

    /**
     * Becomes true only when setup returns the OK code, so a failed setup is attempted again on
     * the next getType or update.
     */
    private boolean isInitSecureStorage = false;

    private native int deleteAllNative();
    private native boolean isExistaSTLoginInfoNative();
    private native boolean deleteAuthTokenInfoNative(String authAppId);

    private native boolean deleteServiceAuthTokenInfoNative(int serviceId, boolean strict, String authAppId);

    //  Content Providerで使用するキー
    static final String REQUEST_KEY_VERSION = "rq1";
    /**
     * Keys read from the call extras, plus the key under which every call result is stored in the
     * response Bundle.
     */
    static final String REQUEST_KEY_PACKAGE = "rq2";
    static final String REQUEST_KEY_SERVICE = "rq3";
    static final String REQUEST_KEY_STRICT = "rq4";
    static final String RESP_KEY_RESULT = "rs1";

    static final String METHOD_GET_VERSION = "METHOD_GET_VERSION";
    static final String RESP_KEY_GET_VERSION = "KEY_GET_VERSION";

    static final String METHOD_GET = "m1";
    static final String METHOD_GET_RAW = "m2";
    static final String METHOD_SAVE = "m3";
    static final String METHOD_CHANGE_SERVICE = "m4";
    static final String METHOD_LOGIN_CONFIRMED = "m5";
    static final String METHOD_CHANGE_PARENT ="rq5";
    static final String METHOD_MIGRATE_LOGININFO = "m6";
    static final int VER_3 = 3;

    /**
     * Each step has its own try so that a failure in native deletion still lets the deep-link
     * activities be disabled; 2 is PackageManager.COMPONENT_ENABLED_STATE_DISABLED.
     */
    private void logout() {
        try {
            deleteAllNative();
        } catch (Exception ex) {
            // Haven't deleted, because external memory has been removed
        }
        try {
            setIntentFilterEnable(getContext(), 2);
        } catch (IllegalArgumentException ex) {
            // Haven't data in Disable list
        }
    }

    @Override
    /**
     * delete: erases all stored data and disables the deep link activities.
     */
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        logout();
        // Always 0 whatever was removed, so callers cannot learn a row count from it.
        return 0;
    }

    @Override
    /**
     * getType: returns the library info as JSON when the URI has no path, otherwise the native result for the path.
     */
    public String getType(Uri uri) {
        aLog.d("ContentProvider", uri.toString());

        if(!isInitSecureStorage)
            initSecureStorage();

        // The leading slash is removed before the path reaches native code, so a URI path of
        // "/abc" is passed as "abc"; a missing or empty path gives the library info JSON instead.
        final String body = getPathBody(uri);
        if (body == null) {
            return buildLibraryInfoJsonStr();

        } else {
            return getTypeNative(body);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentvalues) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] selectionArgs) {
        aLog.d(CLASS_NAME, "update " + uri.toString() + " " + where);
        if(!isInitSecureStorage)
            initSecureStorage();

        final String body = getPathBody(uri);
        if (body == null) {
            // With no path, a null where returns 3 without calling native code; otherwise where is
            // passed unchanged to saveNative and its code is returned.
            return where == null ? 3 : saveNative(where);
        }

        // Only the first segment picks the command: path "/m18/x" gives body "m18/x" and cmd
        // "m18", and the rest is ignored; where holds the package whose token is deleted.
        final String cmd = body.split("/")[0];
        switch (cmd) {
            case METHOD_DEL_AUTH_TOKEN:
                // With no stored login info nothing is deleted and the CHANGE_PARENTS code is
                // returned instead.
                if (!isExistaSTLoginInfoNative())
                    return aSTCoreResult.CHANGE_PARENTS.getCode();
                aLog.d(CLASS_NAME, "call del Auth :" + where);
                return delAuthToken(where);

            case METHOD_SAVE_INTENT_FILTER_ENABLE:
                // Turns the deep-link activities back on, undoing the disable step in logout.
                setIntentFilterEnable(getContext(), PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
                return aSTCoreResult.OK.getCode();

            default:
                return aSTCoreResult.INTERNAL_ERROR.getCode();
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        throw new UnsupportedOperationException();
    }

    private static String getPathBody(final Uri uri) {
        final String path = uri.getPath();
        // Returns null for a missing or empty path and strips one leading slash, so "/m15" becomes
        // "m15".
        return path == null || path.length() == 0 ? null :
              path.startsWith("/") ? path.substring(1) : path;
    }

    private void setIntentFilterEnable(final Context context, final int state) {
        final PackageManager pm = context.getPackageManager();
        for (final String i : aSTConstants.DEEP_LINK_ACTIVITIES) {
            final ComponentName cn = new ComponentName(context, i);
            // DONT_KILL_APP changes each component's state without the system stopping the app
            // process.
            pm.setComponentEnabledSetting(cn, state, PackageManager.DONT_KILL_APP);
        }
    }

    private int delAuthToken(String appPackage) {
        if(appPackage == null)
            return 3;

        if(deleteAuthTokenInfoNative(appPackage))
            return aSTCoreResult.OK.getCode();
        else
            return aSTCoreResult.INTERNAL_ERROR.getCode();
    }

    private String buildLibraryInfoJsonStr() {
        aSTLibrary library = aSTLibrary.getInstance(getContext());
        JSONObject object = library.getInfo().toJson();
        // A null JSON object yields null, which getType returns unchanged.
        return object == null ? null : object.toString();
    }

    /**
     * Enables or disables this provider itself, using PROVIDER_NAME as the component class.
     */
    static void setComponentEnabledSetting(Context context, boolean isSet) {
        final ComponentName componentName = new ComponentName(context, PROVIDER_NAME);
        final PackageManager pm = context.getPackageManager();
        if(isSet)
            pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        else
            pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    @Override
    public boolean onCreate() {
        aLog.d(CLASS_NAME, "onCreate");
        // On an unsupported SDK the provider disables itself but still reports a successful
        // create.
        if (!aSTLibrary.isAvailable()) {
            // 対象外のSDKの為、機能を無効化
            aLog.e("aST", "Not target SDK. version:" + Build.VERSION.SDK_INT);
            setComponentEnabledSetting(getContext(), false);
            return true;
        }

        aSTLibrary library = aSTLibrary.getInstance(getContext());
        setComponentEnabledSetting(getContext(), true);
        // Creation succeeds only if the library reports that it is ready.
        return library.isReady();

    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {

        // Null extras or a missing version key both give 3, so the version-above-3 branch always
        // has non-null extras to read from.
        int reqVersion = extras == null ? VER_3 : extras.getInt(REQUEST_KEY_VERSION, VER_3);
        String packageName = getCallingPackage();
        if (packageName == null)
            packageName = "Unknown";
        aLog.d(packageName + "(v" + reqVersion + ") call " + method + ":" + arg);

        // Version 3 answers only the version query; any other method falls through to the final
        // throw.
        if (reqVersion == VER_3) {
            if (method == null)
                throw new UnsupportedOperationException();

            switch (method) {

                case METHOD_GET_VERSION:
                    Bundle response = new Bundle();
                    aSTLibrary library = aSTLibrary.getInstance(getContext());
                    response.putParcelable(RESP_KEY_GET_VERSION, library.getInfo());
                    return response;

                default:
                    break;
            }

        } else if (reqVersion > VER_3) {

            // A null arg returns null before the method is checked, so even an unknown method does
            // not throw here.
            if (arg == null) {
                // without an argument there is nothing to process
                return null;
            }

            if (method == null)
                throw new UnsupportedOperationException();

            switch (method) {
                case METHOD_GET:
                    // Bundle defaults apply when a key is absent: service 0 and strict false.
                    int service = extras.getInt(REQUEST_KEY_SERVICE);
                    boolean strict = extras.getBoolean(REQUEST_KEY_STRICT);
                    aLog.d("Get " + method + ", service: " + service + ", strict: " + strict);
                    Bundle response = new Bundle();
                    response.putString(RESP_KEY_RESULT, getServiceValueNative(service, strict, arg));
                    return response;

                case METHOD_GET_RAW:
                    service = extras.getInt(REQUEST_KEY_SERVICE);
                    strict = extras.getBoolean(REQUEST_KEY_STRICT);
                    aLog.d("GetRaw " + method + ", service: " + service + ", strict: " + strict);
                    response = new Bundle();
                    response.putString(RESP_KEY_RESULT, getServiceRawValueNative(service, strict, arg));
                    return response;

                case METHOD_SAVE:
                    service = extras.getInt(REQUEST_KEY_SERVICE);
                    strict = extras.getBoolean(REQUEST_KEY_STRICT);
                    aLog.d("Save " + method + ", service: " + service + ", strict: " + strict);
                    response = new Bundle();
                    int result = saveServiceValueNative(service, strict, arg);
                    response.putInt(RESP_KEY_RESULT, result);
                    aLog.d("save result: " + result);
                    return response;

                case METHOD_DEL_AUTH_TOKEN:
                    service = extras.getInt(REQUEST_KEY_SERVICE);
                    strict = extras.getBoolean(REQUEST_KEY_STRICT);
                    aLog.d("DelAuth " + method + ", service: " + service + ", strict: " + strict);
                    response = new Bundle();
                    // The result is reported as 0 on success and 7 on failure, not as an
                    // aSTCoreResult code.
                    if(deleteServiceAuthTokenInfoNative(service, strict, arg))
                        response.putInt(RESP_KEY_RESULT, 0);
                    else
                        response.putInt(RESP_KEY_RESULT, 7);

                    return response;

                case METHOD_CHANGE_SERVICE:
                    service = extras.getInt(REQUEST_KEY_SERVICE);
                    response = new Bundle();
                    response.putString(RESP_KEY_RESULT, changeServiceTypeNative(service, arg));
                    return response;

                case METHOD_LOGIN_CONFIRMED:
                    service = extras.getInt(REQUEST_KEY_SERVICE);
                    response = new Bundle();
                    response.putInt(RESP_KEY_RESULT, loginConfirmedNative(service, arg));
                    return response;

                case METHOD_CHANGE_PARENT:
                    aLog.d("Request Change Parent:" + arg);
                    Bundle response2 = new Bundle();
                    response2.putInt(RESP_KEY_RESULT, migrateLoginInfoNative(arg));

                    return response2;


                case METHOD_MIGRATE_LOGININFO:
                    response = new Bundle();
                    response.putInt(RESP_KEY_RESULT,
                            saveMigrateLoginInfoNative(extras.getInt(REQUEST_KEY_SERVICE), packageName, arg));
                    return response;
                default:
                    break;
            }
        }

        // Reached for versions below 3, for an unmatched method in either branch, and after a
        // version-3 call other than the version query.
        throw new UnsupportedOperationException();
    }

    private native String getTypeNative(String pathBody);

    private native String getServiceValueNative(int service, boolean strict, String values);
    private native String getServiceRawValueNative(int service, boolean strict, String values);
    private native int saveNative(String values);
    private native int saveServiceValueNative(int service, boolean strict, String values);
    private native String changeServiceTypeNative(int service, String json);
    private native int loginConfirmedNative(int service, String json);
    private native int migrateLoginInfoNative(String json);
    private native int saveMigrateLoginInfoNative(int service, String packageName, String values);

    private void initSecureStorage() {
        // Returns without work if setup already succeeded, or if the provider has no context yet.
        if(isInitSecureStorage)
            return;

        final Context context = getContext();
        if (context == null)
            return;

        aSTLibrary library = aSTLibrary.getInstance(context);
        final aSTCoreResult result = library.initSecureStorage(context);
        isInitSecureStorage = result.getCode() == aSTCoreResult.OK.getCode();
    }


}
