/*
 * Shared base for a family of HTTPS web-API calls. Subclasses implement the abstract operations,
 * while four static calls are complete here. Each static call builds a LinkedHashMap of form
 * fields and hands it to post, which URL-encodes the fields as UTF-8 bytes and sends them to an
 * endpoint string returned by a native method. The reply comes back through
 * aSTHttpsClient.OnCompletionListener. The static call then turns the JSON body into an
 * aSTCoreResult, or a network type, for its own listener interface. The Result subclasses are
 * holders whose fields are all final.
 */
package com.lanretix.android.ast.ASTaCore.internal;

import android.app.PendingIntent;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanretix.android.ast.ASTaCore.aSTCore;
import com.lanretix.android.ast.ASTaCore.aSTCoreResult;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

abstract class aSTWebAPI {
    /**
     * Receives the outcome of the static judgeAuNetwork: networkType is the response's network
     * field when parsing succeeds, and null when result is not OK or parsing fails.
     */
    interface JudgeAuNetworkCallback {
        void onResult(@NonNull aSTCoreResult result, @Nullable String networkType);
    }
    /**
     * Form field names and fixed values used by the static calls; each of them puts ver=9.0 and
     * type=json first, and the LinkedHashMap keeps that insertion order in the encoded body.
     */
    private static final String KEY_PROC_TYPE = "proc_type";
    private static final String KEY_NETWORK = "network";
    private static final String KEY_VER = "ver";
    private static final String KEY_TYPE = "type";
    private static final String KEY_TOKEN_UPDATE_TICKET = "ticket";
    private static final String KEY_CODE = "code";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_ONE_TIME_TICKET = "ot";
    private static final String VER_9_0 = "9.0";
    private static final String TYPE_JSON = "json";

    /**
     * Picks the charset name for URLEncoder and String.getBytes; StandardCharsets only exists from
     * API 19 (KitKat), so older devices get the "UTF8" alias, which Java resolves to the same
     * charset.
     */
    private static String getUTF8Name() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return "UTF8";
        } else {
            return StandardCharsets.UTF_8.name();
        }
    }

    /**
     * Form-encodes one key or value as UTF-8, e.g. "a b&c" becomes "a+b%26c". Null input, or an
     * encoding the runtime rejects, yields null, which encParams treats as failure.
     */
    private static String enc(final String value) {
        if (value == null) {
            return null;
        }
        try {
            return URLEncoder.encode(value, getUTF8Name());
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * Converts the encoded body to UTF-8 bytes; a null p throws NullPointerException here, which
     * the try block in post catches.
     */
    private static byte[] getBytes(final String p) {
        try {
            return p.getBytes(getUTF8Name());
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * Joins entries as key=value pairs separated by '&' in the map's iteration order, e.g.
     * {ver=9.0, type=json, ot=a b} gives "ver=9.0&type=json&ot=a+b". One null key or value makes
     * the whole result null rather than dropping that pair; an empty map gives an empty string.
     */
    private static String encParams(final Map<String, String> params) {
        List<String> encParams = new ArrayList<>(params.size());
        for (Map.Entry<String, String> param : params.entrySet()) {
            String key = enc(param.getKey());
            if (key == null) {
                return null;
            }
            String val = enc(param.getValue());
            if (val == null) {
                return null;
            }
            encParams.add(key + "=" + val);
        }
        return TextUtils.join("&", encParams);
    }

    /**
     * Sends one form-encoded POST with the given authorization and pinning flag. Any exception
     * thrown while encoding or by httpsClient.post, including the NullPointerException raised for
     * a null body, becomes UNKNOWN_ERROR with a null response for the listener.
     */
    private static void post(final aSTHttpsClient httpsClient, final String api, final Map<String, String> params, @Nullable final String authorization, final boolean useCertificatePinning, final aSTHttpsClient.OnCompletionListener listener) {
        try {
            httpsClient.post(api, getBytes(encParams(params)), authorization, useCertificatePinning, listener);
        } catch (Exception e) {
            // On this failure path the listener runs on a newly started thread, not inside the
            // caller's own call to post.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    listener.onCompleted(aSTCoreResult.UNKNOWN_ERROR, null);
                }
            }).start();
        }
    }

    /**
     * Base holder for the ver value; each typed result below extends it.
     */
    static class Result {
        final String ver;

        Result(final String ver) {
            this.ver = ver;
        }
    }

    /**
     * Holds an error body as parsed JSON. The constructor throws the checked JSONException when
     * the text is not a JSON object, so a caller must handle that before it can throw this
     * unchecked exception.
     */
    static class ErrorResponseException extends RuntimeException {
        /**
         * Same names and values as the outer constants, which these shadow inside this class.
         */
        private static final String KEY_CODE = "code";
        private static final String KEY_MESSAGE = "message";
        final JSONObject response;

        ErrorResponseException(final String response) throws JSONException {
            this.response = new JSONObject(response);
        }

        /**
         * Falls back to "Unknown" when the body has no message field.
         */
        public String getErrorMessage() {
            return response.optString(KEY_MESSAGE, "Unknown");
        }

        /**
         * Gives -1 when code is absent or cannot be read as an int.
         */
        public int getErrorCode() {
            return response.optInt(KEY_CODE, -1);
        }

        /**
         * Returns the whole JSON body as text, so the exception message carries both code and
         * message.
         */
        @Override
        public String getMessage() {
            return response.toString();
        }
    }

    /**
     * Typed callback for the abstract operations: onChecked receives an integer code and returns a
     * boolean, and onSuccess receives the operation's typed result.
     */
    public interface ProcessCallback<T> {
        boolean onChecked(final int code);

        void onSuccess(final T result);
    }

    static class StringResult extends Result {
        final String output;

        StringResult(final String ver, final String output) {
            super(ver);
            this.output = output;
        }
    }

    static class CaptchaResult extends Result {
        final String id;
        final String url;
        final String width;
        final String height;

        CaptchaResult(final String ver, final String id, final String url, final String width, final String height) {
            super(ver);
            this.id = id;
            this.url = url;
            this.width = width;
            this.height = height;
        }
    }

    static class CpAuthTokenResult extends Result {
        final String token;
        final String secret;
        final boolean useCacheData;

        CpAuthTokenResult(final String ver, final String token, final String secret, final boolean useCacheData) {
            super(ver);
            this.token = token;
            this.secret = secret;
            this.useCacheData = useCacheData;
        }
    }

    static class BarcodeResult extends Result {
        final String width;
        final String height;
        final String base64Img;

        BarcodeResult(String ver, String width, String height, String base64Img) {
            super(ver);
            this.width = width;
            this.height = height;
            this.base64Img = base64Img;
        }
    }

    static class IDAttributeResult extends Result {
        final int serviceType;
        final String userAttr;

        IDAttributeResult(final String ver, final int serviceType, final String userAttr) {
            super(ver);
            this.serviceType = serviceType;
            this.userAttr = userAttr;
        }
    }

    /**
     * Unlike the other holders, its fields and constructor are public and all three values are
     * declared non-null.
     */
    static class InvitationResult extends Result {
        @NonNull
        public final String type;
        @NonNull
        public final String hash;

        public InvitationResult(@NonNull final String ver, @NonNull final String type, @NonNull final String hash) {
            super(ver);
            this.type = type;
            this.hash = hash;
        }
    }

    /**
     * Each abstract operation returns a Result subclass and takes a ProcessCallback of that same
     * type. Every one except sendSmsAuthTicket, which takes two PendingIntents instead, takes an
     * aSTHttpsClient as its first parameter.
     */
    abstract BarcodeResult getBarcodeImg(final aSTHttpsClient httpsClient, final ProcessCallback<BarcodeResult> callback);

    abstract Result getSmsAuthTicket(final aSTHttpsClient httpsClient, final String mdn, @Nullable final String a12SvcTkn, @Nullable final String fcmRegistId, final boolean preferNgn, final boolean isPlaneText, final ProcessCallback<Result> callback);

    abstract StringResult getAuTokenFromSmsAuthTicket(final aSTHttpsClient httpsClient, final String ticket, final String mdn, final boolean preferNgn, final boolean isPlaneText, final ProcessCallback<StringResult> callback);

    abstract StringResult getAuIDTokenFromAuToken(final aSTHttpsClient httpsClient, final ProcessCallback<StringResult> callback);

    abstract Result sendSms(final aSTHttpsClient httpsClient, final String smsNumber, final ProcessCallback<Result> callback);

    abstract Result sendSmsAuthTicket(final String ticket, final PendingIntent pendingIntent, final PendingIntent deliveryIntent, final ProcessCallback<Result> callback);

    abstract Result authCsPw(final aSTHttpsClient httpsClient, final String mdn, final String csPassword, final ProcessCallback<Result> callback);

    abstract Result authCsPwByNetwork(final aSTHttpsClient httpsClient, final String csPassword, final ProcessCallback<Result> callback);

    abstract Result linkIdToCntrct(final aSTHttpsClient httpsClient, final boolean isPostPaid, final ProcessCallback<Result> callback);

    abstract Result updateCsPwd(final aSTHttpsClient httpsClient, final String csPassword, final boolean isPostPaid, final ProcessCallback<Result> callback);

    abstract Result getMdnByIP(final aSTHttpsClient httpsClient, final ProcessCallback<Result> callback);

    abstract Result userLoginByNetwork(final aSTHttpsClient httpsClient, final String network, final boolean useAstAuId, final ProcessCallback<Result> callback);

    abstract Result custEmailSendReserve(final aSTHttpsClient httpsClient, final String mdn, final ProcessCallback<Result> callback);

    abstract Result custEmailDeliveryConfirmAndChangeAliasId(final aSTHttpsClient httpsClient, final String receiveString, final ProcessCallback<Result> callback);

    abstract StringResult wowGetIdAttribute(final aSTHttpsClient httpsClient, final boolean useCacheData, final ProcessCallback<StringResult> callback);

    abstract Result wowSetIdAttribute(final aSTHttpsClient httpsClient, final int iAttributeType, final int iServiceType, final String iFmip, final String requestData, final boolean useCacheData, final ProcessCallback<Result> callback);

    abstract InvitationResult wowIdEmailAuthentication(final aSTHttpsClient httpsClient, final int authType, final String email, final String authId, final String password, final ProcessCallback<InvitationResult> callback);

    abstract Result registerAuIDAttrib(final aSTHttpsClient httpsClient, final aSTCore.auIDSecretInfo secretInfo, final ProcessCallback<Result> callback);

    abstract Result wowIdAuthResult(final aSTHttpsClient httpsClient, final String authId, final String password, final String authTicket, final ProcessCallback<Result> callback);

    abstract StringResult getUserMDN(final aSTHttpsClient httpsClient, final ProcessCallback<StringResult> callback);

    abstract CpAuthTokenResult getCPAuOneToken(final aSTHttpsClient httpsClient, final boolean byAstAuId, final String clientId, final String serviceId, final ProcessCallback<CpAuthTokenResult> callback);

    abstract Result registerAuIDFromAuToken(final aSTHttpsClient httpsClient, final String authToken, final String auid, final ProcessCallback<Result> callback);

    abstract Result getRulesAcptStat(final aSTHttpsClient httpsClient, final String rulesType, final boolean isAstId, final ProcessCallback<Result> callback);

    /**
     * Listener for auTokenOneTimeAuthAPI; done gets either the server's code and message or the
     * transport result unchanged.
     */
    interface AuTokenOneTimeAuthListenerAPI {
        void done(final aSTCoreResult result);
    }

    abstract Result auIDTokenReissue(final aSTHttpsClient httpsClient, final String currentAuID, final String currentPass, final String ticket, final ProcessCallback<Result> listener);

    /**
     * Listener for auIDToken_resolverAPI, with the same mapping as the other static calls.
     */
    interface AuIDTokenReissueListenerAPI {
        void done(final aSTCoreResult result);
    }

    abstract Result auTokenOneTimeAuth(final aSTHttpsClient httpsClient, final String auID, final String passWD, final String ticket, @Nullable final String a12SvcTkn, final ProcessCallback<Result> listener);

    /**
     * Listener for auIDOneClickLoginAPI; the abstract auIDTokenOneTimeAuth below reports through
     * ProcessCallback instead.
     */
    interface AuIDTokenOneTimeAuthListenerAPI {
        void done(final aSTCoreResult result);
    }

    abstract Result auIDTokenOneTimeAuth(final aSTHttpsClient httpsClient, final String auID, final String passWD, final String ticket, final int processType, final ProcessCallback<Result> callback);

    abstract StringResult auIDLogin(final aSTHttpsClient httpsClient, final String auID, final String passWD, final String fcmRegistId, final String uuid, final int processType, final ProcessCallback<StringResult> callback);

    abstract CaptchaResult getiCaptchaIDImgUrl(final aSTHttpsClient httpsClient, final int width, final ProcessCallback<CaptchaResult> callback);

    interface GetiCaptchaIDImgUrlListener {
        void done(final aSTCoreResult result, final String id, final String url, final String width, final String height);
    }

    abstract StringResult getTFAAuthUrl(final aSTHttpsClient httpsClient, final String clientId, final boolean isForApp, final ProcessCallback<StringResult> callback);

    interface GetiAstAuOneTokenTFAListener {
        void done(final aSTCoreResult result, final String authUrl, final boolean useCacheData);
    }

    abstract Result getiAstAuOneTokenOIDC(final aSTHttpsClient httpsClient, final String clientId, final String serviceId, final String grantType, final String modeOne, final ProcessCallback<Result> callback);

    abstract StringResult checkIdExist(final aSTHttpsClient httpsClient, final String authId, final ProcessCallback<StringResult> callback);

    abstract StringResult getiAliasAuID(final aSTHttpsClient httpsClient, final aSTCore.auIDAttributeInfo attributeInfo, final boolean useCacheData, final ProcessCallback<StringResult> callback);

    abstract Result getSmsAuthTicketNoCMail(final aSTHttpsClient httpsClient, final String mdn, final ProcessCallback<Result> callback);

    interface GetSmsAuthTicketNoCMailListener {
        void done(final aSTCoreResult result);
    }

    abstract Result getAstAuIdTokenFromRemoteSettingTicket(final aSTHttpsClient httpsClient, final ProcessCallback<Result> callback);

    interface GetAstAuIdTokenFromRemoteSettingTicketListener {
        void done(final aSTCoreResult result, final boolean isPaas);
    }

    abstract StringResult getRemoteSettingTicket(final aSTHttpsClient httpsClient, final String key, final ProcessCallback<StringResult> callback);

    interface GetAuTokenListener {
        void done(final aSTCoreResult result);
    }

    interface GetAuTokenFromSmsAuthTicketListener {
        void done(final aSTCoreResult result, final boolean isSmsNgn);
    }

    abstract StringResult judgeAuNetwork(final aSTHttpsClient httpsClient, final ProcessCallback<StringResult> callback);

    /**
     * Posts the one-time ticket under key ot, after ver and type, with a null authorization and
     * certificate pinning off. Result mapping: a transport OK with a JSON body holding an integer
     * code and a string message becomes a new aSTCoreResult built from those two values. A
     * transport OK with a non-JSON body, or one missing either field, becomes UNKNOWN_ERROR. Any
     * other transport result reaches the listener unchanged.
     */
    static void auTokenOneTimeAuthAPI(final aSTHttpsClient httpsClient, final String oneTicket, final AuTokenOneTimeAuthListenerAPI listener) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put(KEY_VER, VER_9_0);
        params.put(KEY_TYPE, TYPE_JSON);
        params.put(KEY_ONE_TIME_TICKET, oneTicket);
        post(httpsClient, getAPIauTokenOneTimeAuth(), params, null, false, new aSTHttpsClient.OnCompletionListener() {
            @Override
            public void onCompleted(aSTCoreResult result, String response) {
                // OK is compared by reference, so only the OK constant itself takes the parsing
                // path.
                if (result == aSTCoreResult.OK) {
                    try {
                        JSONObject res = new JSONObject(response);
                        aSTCoreResult coreResult = new aSTCoreResult(res.getInt(KEY_CODE), res.getString(KEY_MESSAGE));
                        listener.done(coreResult);
                    } catch (JSONException e) {
                        listener.done(aSTCoreResult.UNKNOWN_ERROR);
                    }
                } else {
                    listener.done(result);
                }
            }
        });

    }

    /**
     * Same request and result mapping as auTokenOneTimeAuthAPI, with a different native endpoint
     * and an extra proc_type field sent as the decimal text of procType, e.g. 2 becomes "2".
     */
    static void auIDOneClickLoginAPI(final aSTHttpsClient httpsClient, final String oneTicket, final int procType, final AuIDTokenOneTimeAuthListenerAPI listener) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put(KEY_VER, VER_9_0);
        params.put(KEY_TYPE, TYPE_JSON);
        params.put(KEY_ONE_TIME_TICKET, oneTicket);
        params.put(KEY_PROC_TYPE, Integer.toString(procType));
        post(httpsClient, getAPI_auIDTokenOneTimeAuth(), params, null, false, new aSTHttpsClient.OnCompletionListener() {
            @Override
            public void onCompleted(aSTCoreResult result, String response) {
                if (result == aSTCoreResult.OK) {
                    try {
                        JSONObject res = new JSONObject(response);
                        aSTCoreResult coreResult = new aSTCoreResult(res.getInt(KEY_CODE), res.getString(KEY_MESSAGE));
                        listener.done(coreResult);
                    } catch (JSONException e) {
                        listener.done(aSTCoreResult.UNKNOWN_ERROR);
                    }
                } else {
                    listener.done(result);
                }
            }
        });

    }

    /**
     * Same result mapping again, but the ticket is sent under key ticket and no proc_type field is
     * added.
     */
    static void auIDToken_resolverAPI(final aSTHttpsClient httpsClient, final String ticket, final AuIDTokenReissueListenerAPI listener) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put(KEY_VER, VER_9_0);
        params.put(KEY_TYPE, TYPE_JSON);
        params.put(KEY_TOKEN_UPDATE_TICKET, ticket);
        post(httpsClient, getAPI_auIDTokenReissue(), params, null, false, new aSTHttpsClient.OnCompletionListener() {
            @Override
            public void onCompleted(aSTCoreResult result, String response) {
                if (result == aSTCoreResult.OK) {
                    try {
                        JSONObject res = new JSONObject(response);
                        aSTCoreResult coreResult = new aSTCoreResult(res.getInt(KEY_CODE), res.getString(KEY_MESSAGE));
                        listener.done(coreResult);
                    } catch (JSONException e) {
                        listener.done(aSTCoreResult.UNKNOWN_ERROR);
                    }
                } else {
                    listener.done(result);
                }
            }
        });
    }

    /**
     * Asks the server which network applies and sends only ver and type. Unlike the three calls
     * above, it maps a JSON failure to INTERNAL_ERROR rather than UNKNOWN_ERROR. It overloads the
     * abstract judgeAuNetwork, and the JudgeAuNetworkCallback parameter type selects this static
     * version.
     */
    static void judgeAuNetwork(final aSTHttpsClient httpsClient, final JudgeAuNetworkCallback callback) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put(KEY_VER, VER_9_0);
        params.put(KEY_TYPE, TYPE_JSON);
        post(httpsClient, getJudgeAuNetworkUrl(), params, null, false, new aSTHttpsClient.OnCompletionListener() {
            @Override
            public void onCompleted(aSTCoreResult result, String response) {
                // Logs the raw body before result is checked, so failed calls are logged too; on
                // post's exception path that body is null.
                aLog.d(response);
                if (result == aSTCoreResult.OK) {
                    try {
                        JSONObject responseJSON = new JSONObject(response);
                        // getString throws when network is absent or null, which sends that case
                        // to INTERNAL_ERROR.
                        String networkType = responseJSON.getString(KEY_NETWORK);
                        callback.onResult(result, networkType);
                    } catch (JSONException e) {
                        callback.onResult(aSTCoreResult.INTERNAL_ERROR, null);
                    }
                } else {
                    callback.onResult(result, null);
                }
            }
        });
    }

    abstract StringResult getSmsAuthTicketNoCMailNoSMS(final aSTHttpsClient httpsClient, final ProcessCallback<StringResult> callback);

    /**
     * The endpoint strings come from native code. Each static API call evaluates its getter before
     * post's try block, so if no native implementation is linked, the UnsatisfiedLinkError reaches
     * the caller rather than the listener.
     */
    private static native String getAPIauTokenOneTimeAuth();

    private static native String getAPI_auIDTokenReissue();

    private static native String getAPI_auIDTokenOneTimeAuth();

    private static native String getJudgeAuNetworkUrl();
}
