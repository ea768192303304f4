package com.lanretix.android.ast.ASTaCore.internal;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.lanretix.android.ast.ASTaCore.aSTAuthTokenInfo;
import com.lanretix.android.ast.ASTaCore.aSTCoreResult;
import com.lanretix.android.ast.ASTaCore.aSTLibrary;
import com.lanretix.android.ast.ASTaCore.aSTLoginInfo;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class aSTProviderClient {

    private Context context;
    /**
     * Metadata of the local library, whose version goes into each request Bundle; stays null if
     * the constructor's lookup threw, until createDefaultExtra fetches it again.
     */
    private aSTLibrary.Info info;

    private static Uri uri(String authority) {
        return Uri.parse("content://" + authority + ".aSTContentProvider");
    }

    /**
     * Same root with "/" + key appended, so one provider can serve several keyed entries.
     */
    private static Uri uri(String authority, String key) {
        return Uri.parse("content://" + authority + ".aSTContentProvider/" + key);
    }

    public aSTProviderClient(Context c) {
        context = c;
        // Any failure here is swallowed so construction always succeeds; the null info is dealt
        // with later in createDefaultExtra.
        try {
            info = aSTLibrary.getInstance(context).getInfo();
        } catch (Exception ex) { /* NOP */ }
    }

    /**
     * Bare call with no arg and no extras; the provider's Bundle, possibly null, is passed back
     * unchanged.
     */
    Bundle call(String authority, String method) {
        return context.getContentResolver().call(uri(authority), method, null, null);
    }

    /**
     * The provider's getType answer on the root URI is used to carry the target library's info as
     * a JSON string.
     */
    private String getTargetAstInfoString(String authority) {
        return context.getContentResolver().getType(uri(authority));
    }

    /**
     * Returns null both when the provider gives no string and when the string is not valid JSON;
     * the latter is logged as an old library.
     */
    public aSTLibrary.Info getTargetAstInfo(String authority) {
        final String infoString = getTargetAstInfoString(authority);
        aLog.d(infoString);
        if (infoString == null)
            return null;
        try {
            final JSONObject j = new JSONObject(infoString);
            // Parsed through the private subclass, which only forwards the JSONObject to
            // aSTLibrary.Info's constructor.
            return new TargetLibraryInfo(j);
        } catch (JSONException e) {
            aLog.d(authority+" is old library. Can't get lib info");
            return null;
        }
    }

    /**
     * Same lookup as getTargetAstInfo but keeps only the version; -1 covers both a missing and an
     * unparsable info string.
     */
    private int getTargetVersion(String authority) {
        final String infoString = getTargetAstInfoString(authority);
        aLog.d(infoString);
        if (infoString != null)
            try {
                final JSONObject j = new JSONObject(infoString);
                final TargetLibraryInfo tinfo = new TargetLibraryInfo(j);
                return tinfo.version;
            } catch (JSONException e) {
                aLog.d(authority+" is old library. Can't get lib info");
                return -1;
            }
        else
            return -1;
    }

    /**
     * Sends "rq5" with arg and the default extra and returns the provider's int from "rs1"
     * unchanged. A null Bundle gives the INTERNAL_ERROR code, IllegalArgumentException gives
     * INVALID_ARGUMENT and any other exception INTERNAL_ERROR, so callers always get an int.
     */
    private int requestChangeParent(String authority, String arg) {

        Bundle extra = createDefaultExtra();
        try {
            final Bundle result = context.getContentResolver().call(uri(authority),"rq5", arg, extra);
            if (result == null)
                return aSTCoreResult.INTERNAL_ERROR.getCode();
            else
                return result.getInt("rs1");
        } catch (IllegalArgumentException e) {
            return aSTCoreResult.INVALID_ARGUMENT.getCode();
        } catch (Exception e) {
            return aSTCoreResult.INTERNAL_ERROR.getCode();
        }
    }

    /**
     * Same pattern as requestChangeParent with method "m6", adding the service type under "rq3".
     */
    private int migrateLoginInfo(int serviceType, String authority, String arg) {

        Bundle extra = createDefaultExtra();
        extra.putInt("rq3", serviceType);
        try {
            final Bundle result = context.getContentResolver().call(uri(authority),"m6", arg, extra);
            if (result == null)
                return aSTCoreResult.INTERNAL_ERROR.getCode();
            else
                return result.getInt("rs1");
        } catch (IllegalArgumentException e) {
            return aSTCoreResult.INVALID_ARGUMENT.getCode();
        } catch (Exception e) {
            return aSTCoreResult.INTERNAL_ERROR.getCode();
        }
    }

    /**
     * Writes the "m15" key with no selection through the static insert, so failures come back as
     * aSTCoreResult values.
     */
    public aSTCoreResult saveIntentFilterEnabled(String authority){
        return insert(context, authority, "m15", null);
    }

    /**
     * Issues an update on the keyed URI with empty ContentValues and arg as the selection, then
     * maps the returned count through getAstCoreResult; a count matching no known code comes back
     * as null.
     */
    private static aSTCoreResult insert(Context context, String authority, String key, String arg) {

        try{
            int result = context.getContentResolver().update(uri(authority, key), new ContentValues(), arg, null);
            return aSTUtil.getAstCoreResult(result);
        } catch (IllegalArgumentException e){
            e.printStackTrace();
            return aSTCoreResult.APPLICATION_NOT_FOUND;
        } catch (Exception e){
            e.printStackTrace();
            return aSTCoreResult.INTERNAL_ERROR;
        }
    }

    /**
     * Instance variant that returns the raw update count and lets exceptions reach the caller.
     */
    private int insert(String authority, String key, String arg) {
        aLog.d("ProviderClient", "insert "+authority+": "+key);
        return context.getContentResolver().update(uri(authority, key), new ContentValues(), arg, null);
    }

    /**
     * Like insert but on the root URI with no key.
     */
    private int insertFromNative(String authority, String arg) {
        aLog.d("insert "+authority);
        return context.getContentResolver().update(uri(authority), new ContentValues(), arg, null);
    }

    /**
     * Returns the provider's getType string for the keyed URI, or whatever null it gives.
     */
    private String getType(String authority, String key) {
        aLog.d("getType "+authority+": "+key);
        return context.getContentResolver().getType(uri(authority, key));
    }

    /**
     * Each request Bundle starts with rq1 (local library version) and rq2 (calling package name);
     * info is reloaded first when the constructor could not set it.
     */
    private Bundle createDefaultExtra(){
        if (info == null) {
            info = aSTLibrary.getInstance(context).getInfo();
            aLog.d("info is null. reload info.");
        }
        final Bundle extra = new Bundle();
        extra.putInt("rq1", info.version);
        extra.putString("rq2", context.getPackageName());
        return extra;
    }

    /**
     * Adds the service type as "rq3" and the reAuth flag as "rq4", calls "m1" and returns the
     * "rs1" string, or null when no Bundle comes back. Exceptions from the call are not caught
     * here.
     */
    private String callGet(String authority, int serviceType, boolean reAuth, String arg) {
        aLog.d(authority+": "+ arg +", service:"+serviceType+", strict: "+reAuth);
        Bundle extra = createDefaultExtra();
        extra.putInt("rq3",serviceType);
        extra.putBoolean("rq4",reAuth);
        Bundle result = context.getContentResolver().call(uri(authority),"m1", arg, extra);
        if (result == null)
            return null;
        else
            return result.getString("rs1");
    }

    /**
     * Same request shape as callGet but with method "m2", and the returned string is also logged.
     */
    private String callGetRaw(String authority, int serviceType, boolean reAuth, String arg) {
        aLog.d(authority+": "+ arg +", service:"+serviceType+", strict: "+reAuth);
        Bundle extra = createDefaultExtra();
        extra.putInt("rq3",serviceType);
        extra.putBoolean("rq4",reAuth);
        Bundle result = context.getContentResolver().call(uri(authority),"m2", arg, extra);
        if (result == null) {
            return null;
        } else {
            String s = result.getString("rs1");
            aLog.d(s);
            return s;
        }
    }

    /**
     * Calls "m3" with the same extras; -1 when the provider returns no Bundle, otherwise its "rs1"
     * int.
     */
    private int callSave(String authority, int serviceType, boolean reAuth, String arg) {
        aLog.d("save to "+authority+", service:"+serviceType+", strict: "+reAuth);
        Bundle extra = createDefaultExtra();
        extra.putInt("rq3",serviceType);
        extra.putBoolean("rq4",reAuth);
        Bundle result = context.getContentResolver().call(uri(authority),"m3", arg, extra);
        if (result == null) {
            aLog.d("result: null");
            return -1;
        }
        else {
            aLog.d("result: "+result.getInt("rs1"));
            return result.getInt("rs1");
        }
    }

    /**
     * Calls "m18" with service type and reAuth flag; -1 on a null Bundle, as in callSave.
     */
    private int callDeleteToken(String authority, int serviceType, boolean reAuth, String arg) {
        aLog.d(authority+", service:"+serviceType+", strict: "+reAuth);
        Bundle extra = createDefaultExtra();
        extra.putInt("rq3",serviceType);
        extra.putBoolean("rq4",reAuth);
        Bundle result = context.getContentResolver().call(uri(authority),"m18", arg, extra);
        if (result == null)
            return -1;
        else
            return result.getInt("rs1");
    }

    /**
     * Calls "m5" with only the service type added, no "rq4" flag; -1 on a null Bundle.
     */
    private int callLoginConfirmed(String authority, int serviceType, String arg) {
        aLog.d(authority+", service:"+serviceType);
        Bundle extra = createDefaultExtra();
        extra.putInt("rq3",serviceType);
        Bundle result = context.getContentResolver().call(uri(authority),"m5", arg, extra);
        if (result == null)
            return -1;
        else
            return result.getInt("rs1");
    }

    /**
     * Calls "m4" with the service type and returns the "rs1" string, or null when no Bundle comes
     * back.
     */
    private String callChangeService(String authority, int serviceType, String arg) {
        aLog.d(authority+", service:"+serviceType);
        Bundle extra = createDefaultExtra();
        extra.putInt("rq3",serviceType);
        Bundle result = context.getContentResolver().call(uri(authority),"m4", arg, extra);
        if (result == null)
            return null;
        else
            return result.getString("rs1");
    }

    /**
     * Hands loginInfo to native code; OK only means nothing threw, and any exception becomes
     * INTERNAL_ERROR.
     */
    public static aSTCoreResult loadLoginInfo(Context context, String authority, aSTLoginInfo loginInfo){
        try{
            loadLoginInfoNative(context, authority, loginInfo);
            return aSTCoreResult.OK;
        } catch (Exception e){
            return aSTCoreResult.INTERNAL_ERROR;
        }
    }

    public aSTCoreResult saveLoginInfo(String authority, aSTLoginInfo loginInfo) {
        try{
            saveLoginInfoNative(context, authority, loginInfo);
            return aSTCoreResult.OK;
        } catch (Exception e){
            return aSTCoreResult.INTERNAL_ERROR;
        }
    }

    /**
     * ServiceMismatchException maps to SERVICE_MISMATCH and every other exception to
     * INTERNAL_ERROR; loadAppinfo, saveAgree, saveAppinfo and delAuthToken follow the same
     * mapping.
     */
    public static aSTCoreResult loadAuthTokenInfo(String authority, List<aSTAuthTokenInfo> authTokenInfos) {

        try {
            loadAuthTokenInfoNative(authority, authTokenInfos);
            return aSTCoreResult.OK;
        } catch(aSTNative.ServiceMismatchException ex) {
            return aSTCoreResult.SERVICE_MISMATCH;
        } catch (Exception e){
            return aSTCoreResult.INTERNAL_ERROR;
        }
    }

    /**
     * Only ServiceMismatchException is caught, logged and turned into false; other exceptions from
     * the native call reach the caller.
     */
    public static boolean loadAgree(Context context, String authority) {
        boolean agree = false;

        try{
            agree = loadAgreeNative(context, authority);
        } catch(aSTNative.ServiceMismatchException ex) {
            Log.e("aST", "Service type mismatch");
            return false;
        }

        return agree;
    }

    public static aSTCoreResult loadAppinfo(String authority, JSONObject appinfo) {
        try{
            loadAppinfoNative(authority, appinfo);
            return aSTCoreResult.OK;
        } catch(aSTNative.ServiceMismatchException ex) {
            return aSTCoreResult.SERVICE_MISMATCH;
        } catch (Exception e){
            return aSTCoreResult.INTERNAL_ERROR;
        }
    }

    public static aSTCoreResult saveAgree(Context context, String authority, boolean agree) {
        try{
            saveAgreeNative(context, authority, agree);
            return aSTCoreResult.OK;
        } catch(aSTNative.ServiceMismatchException ex) {
            return aSTCoreResult.SERVICE_MISMATCH;
        } catch (Exception e){
            return aSTCoreResult.INTERNAL_ERROR;
        }
    }

    public static aSTCoreResult saveAppinfo(Context context, String authority, String appinfo) {
        try{
            saveAppinfoNative(context, authority, appinfo);
            return aSTCoreResult.OK;
        } catch(aSTNative.ServiceMismatchException ex) {
            return aSTCoreResult.SERVICE_MISMATCH;
        } catch (Exception e){
            return aSTCoreResult.INTERNAL_ERROR;
        }
    }

    public static aSTCoreResult delAuthToken(String authority){
        try{
            deleteAuthTokenNative(authority);
            return aSTCoreResult.OK;
        } catch(aSTNative.ServiceMismatchException ex) {
            return aSTCoreResult.SERVICE_MISMATCH;
        } catch (Exception e){
            return aSTCoreResult.INTERNAL_ERROR;
        }
    }

    /**
     * No wrapping: the native result, the callback handoff and any exception pass straight
     * through.
     */
    public static aSTWebAPI.Result changeParent(String authority, String parents, aSTWebAPI.ProcessCallback<aSTWebAPI.Result> callback) {
        return changeParentNative(authority, parents, callback);
    }

    /**
     * Deletes on the provider's root URI; every exception is ignored, so the caller gets no signal
     * of failure.
     */
    public static void logout(Context context, String authority) {
        try {
            context.getContentResolver().delete(uri(authority), null, null);
        } catch (Exception e) { }
    }

    /**
     * These natives must have their library loaded before first use, or the JVM throws
     * UnsatisfiedLinkError; the throws clauses let the wrappers above catch
     * ServiceMismatchException by name.
     */
    private static native aSTWebAPI.Result changeParentNative(String authority, String parents, aSTWebAPI.ProcessCallback<aSTWebAPI.Result> callback);
    private static native void saveAppinfoNative(Context context, String authority, String appinfo) throws aSTNative.ServiceMismatchException;
    private static native void saveAgreeNative(Context context, String authority, boolean agree) throws aSTNative.ServiceMismatchException;
    private static native void loadAppinfoNative(String authority, JSONObject appinfo) throws aSTNative.ServiceMismatchException;
    private static native void saveLoginInfoNative(Context context, String authority, aSTLoginInfo loginInfo);
    private static native void loadAuthTokenInfoNative(String authority, List<aSTAuthTokenInfo> authTokenInfos) throws aSTNative.ServiceMismatchException;
    private static native boolean loadAgreeNative(Context context, String authority) throws aSTNative.ServiceMismatchException;
    private static native void loadLoginInfoNative(Context context, String authority, aSTLoginInfo loginInfo);
    private static native void deleteAuthTokenNative(String authority) throws aSTNative.ServiceMismatchException;

    /**
     * Adds no state; it exists so JSON from a target provider can be turned into an
     * aSTLibrary.Info.
     */
    private static class TargetLibraryInfo extends aSTLibrary.Info {
        TargetLibraryInfo(JSONObject j) throws JSONException {
            super(j);
        }
    }
}
