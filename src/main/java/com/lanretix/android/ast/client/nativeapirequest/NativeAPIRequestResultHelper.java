/*
 * Builds the result maps returned for native API requests, each with a "code" entry holding a
 * numeric result code as a decimal string and a "message" entry, and turns maps into JSON text. A
 * result comes from one of three sources: the worker's internal result, an explicit result-code
 * constant with an optional message, or a core result whose code convertResultCode and
 * getResultMessage translate. Overloads taking extras add further keys on top of that base pair.
 * isAstCoreFatalError reuses the same code translation to classify a core result.
 */
package com.lanretix.android.ast.client.nativeapirequest;

import com.lanretix.android.ast.ASTaCore.aSTCoreResult;
import com.lanretix.android.ast.client.LogUtil;
import com.lanretix.android.ast.client.login.LoginManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class NativeAPIRequestResultHelper {
    private static final String KEY_CODE = "code";
    private static final String KEY_MESSAGE = "message";

    /**
     * Default messages: "OK" goes with success and "NG" with every other outcome when no message
     * is given.
     */
    private static final String SUCCESS = "OK"; // 成功
    private static final String FAILED = "NG"; // 失敗

    public static String toJson(Map<String, String> map) {
        // Each map entry becomes a string member of one JSON object, for example
        // {"code":"2800","message":"OK"}.
        JSONObject json = new JSONObject(map);
        return json.toString();
    }

    static Map<String, String> createResult(NativeAPIRequestWorker.InternalResult internalResult) {
        Map<String, String> result = new HashMap<>();

        String code;
        String message;

        // Only the SUCCESS internal result maps to "2800" and "OK"; every other internal result
        // collapses to "2899" and "NG".
        if (internalResult.equals(NativeAPIRequestWorker.InternalResult.SUCCESS)) {
            code = NativeAPIRequestJsResultCode.SUCCESS.getStringCode();
            message = SUCCESS;
        } else {
            code = NativeAPIRequestJsResultCode.UNKNOWN.getStringCode();
            message = FAILED;
        }

        result.put(KEY_CODE, code);
        result.put(KEY_MESSAGE, message);
        return result;
    }

    public static Map<String, String> createResult(NativeAPIRequestJsResultCode code, String message) {
        LogUtil.e("#debug#", "NativeAPIRequestResultHelper.createResult() --------------------------------------------------");
        LogUtil.e("#debug#", "NativeAPIRequestResultHelper.createResult()  #-- result = " + code.getCode() + " : " + code);
        LogUtil.e("#debug#", "NativeAPIRequestResultHelper.createResult() --------------------------------------------------");
        
        Map<String, String> result = new HashMap<>();

        result.put(KEY_CODE, String.valueOf(code.getCode()));

        // A null message picks the default by code: SUCCESS gets "OK" and any other constant, even
        // CANCEL_ERROR, gets "NG"; a non-null message, including an empty one, is used as given.
        if (message == null) {
            if (code.equals(NativeAPIRequestJsResultCode.SUCCESS)) {
                result.put(KEY_MESSAGE, SUCCESS);
            } else {
                result.put(KEY_MESSAGE, FAILED);
            }
        } else {
            result.put(KEY_MESSAGE, message);
        }

        return result;
    }

    public static Map<String, String> createResult(
            NativeAPIRequestJsResultCode code, String message, String[][] extras) {
        Map<String, String> result = createResult(code, message);

        // Extras are applied after the base pair, so an extra keyed "code" or "message" replaces
        // it.
        return append(result, extras);
    }

    static Map<String, String> createResult(aSTCoreResult r) {
        Map<String, String> result = new HashMap<>();

        // r must be non-null, since both the code and the message are read from it.
        result.put(KEY_CODE, convertResultCode(r));
        result.put(KEY_MESSAGE, getResultMessage(r));

        return result;
    }

    static Map<String, String> createResult(aSTCoreResult r, String[][] extras) {
        Map<String, String> result = createResult(r);

        return append(result, extras);
    }

    /**
     * Returns JSON text rather than a map so extra values can be any object; extras must be
     * non-null because its entry set is read without a check, and its entries override the base
     * code and message.
     */
    static String createResult(aSTCoreResult r, Map<String, Object> extras) {
        Map<String, Object> result = new HashMap<>();
        Map<String, String> baseMap = createResult(r);
        for (Map.Entry<String, String> e : baseMap.entrySet()) {
            result.put(e.getKey(), e.getValue());
        }

        for (Map.Entry<String, Object> e : extras.entrySet()) {
            result.put(e.getKey(), e.getValue());
        }

        JSONObject json = new JSONObject(result);

        return json.toString();
    }

    private static Map<String, String> append(
            Map<String, String> baseMap, String[][] append) {
        // A null or empty extras array leaves the map as is; each inner array must have at least
        // two elements, key first and value second, and a later pair with the same key wins.
        if (append != null && append.length > 0) {
            for (String[] entry : append) {
                baseMap.put(entry[0], entry[1]);
            }
        }

        return baseMap;
    }

    private static String convertResultCode(final aSTCoreResult r) {
        LogUtil.e("#debug#", "NativeAPIRequestResultHelper.convertResultCode() --------------------------------------------------");
        LogUtil.e("#debug#", "NativeAPIRequestResultHelper.convertResultCode()  #-- result = " + LoginManager.getResult(r));
        LogUtil.e("#debug#", "NativeAPIRequestResultHelper.convertResultCode() --------------------------------------------------");
        
        // There are four outcomes. CODE_OK gives "2800", CODE_PASSWORD_UNSETTING gives "2811", and
        // CODE_ERROR_RESPONSE passes the detail code through, so a detail code of 3316 yields
        // "3316". Every other code, listed or not, gives "2899".
        switch (r.getCode()) {
            case aSTCoreResult.CODE_OK:
                return NativeAPIRequestJsResultCode.SUCCESS.getStringCode();
            case aSTCoreResult.CODE_APPLICATION_NOT_FOUND:
            case aSTCoreResult.CODE_NOT_AUTHORIZED:
            case aSTCoreResult.CODE_INVALID_ARGUMENT:
            case aSTCoreResult.CODE_ILLEGAL_FUNCTION_CALL:
            case aSTCoreResult.CODE_NO_PERMISSION:
            case aSTCoreResult.CODE_BUSY:
            case aSTCoreResult.CODE_INTERNAL_ERROR:
            case aSTCoreResult.CODE_SECURITY_EXCEPTION1:
            case aSTCoreResult.CODE_SECURITY_EXCEPTION2:
            case aSTCoreResult.CODE_NETWORK_TIMEOUT:
            case aSTCoreResult.CODE_NETWORK_LOGIN_ERROR:
            case aSTCoreResult.CODE_NOT_REACHABLE:
            case aSTCoreResult.CODE_CANCEL:
            case aSTCoreResult.CODE_UNKNOWN_ERROR:
                return NativeAPIRequestJsResultCode.UNKNOWN.getStringCode();
            case aSTCoreResult.CODE_PASSWORD_UNSETTING:
                // パスワード未設定
                return NativeAPIRequestJsResultCode.PASSWORD_UNSETTING.getStringCode();
            case aSTCoreResult.CODE_MOBILE_NETWORK_NOT_FOUND:
            case aSTCoreResult.CODE_CANT_LOAD_LIBRARY:
            case aSTCoreResult.CODE_NOW_LOGGING:
                return NativeAPIRequestJsResultCode.UNKNOWN.getStringCode();
            case aSTCoreResult.CODE_CHANGE_PARENTS:
            case aSTCoreResult.CODE_REQUEST_ERROR:
            case aSTCoreResult.CODE_INVALID_STRING1:
            case aSTCoreResult.CODE_INVALID_STRING2:
            case aSTCoreResult.CODE_NO_LOGIN_INFO:
            case aSTCoreResult.CODE_SERVICE_MISMATCH:
                return NativeAPIRequestJsResultCode.UNKNOWN.getStringCode();
            // The passed-through value need not match any constant of the result-code enum.
            case aSTCoreResult.CODE_ERROR_RESPONSE:
                // エラーコードではなく詳細コードの値を使う
                return String.valueOf(r.getDetailCode());
            case 1000:
            case 1001:
            case 1002:
                return NativeAPIRequestJsResultCode.UNKNOWN.getStringCode();
            default:
                return NativeAPIRequestJsResultCode.UNKNOWN.getStringCode();
        }
    }

    private static String getResultMessage(final aSTCoreResult r) {
        if (r.getCode() == aSTCoreResult.CODE_OK) {
            return SUCCESS;
        }

        // Every listed failure code gives "NG", including CODE_PASSWORD_UNSETTING even though its
        // code is 2811; CODE_ERROR_RESPONSE and any unlisted code use the core result's own
        // description.
        switch (r.getCode()) {
            case aSTCoreResult.CODE_APPLICATION_NOT_FOUND:
            case aSTCoreResult.CODE_NOT_AUTHORIZED:
            case aSTCoreResult.CODE_INVALID_ARGUMENT:
            case aSTCoreResult.CODE_ILLEGAL_FUNCTION_CALL:
            case aSTCoreResult.CODE_NO_PERMISSION:
            case aSTCoreResult.CODE_BUSY:
            case aSTCoreResult.CODE_INTERNAL_ERROR:
            case aSTCoreResult.CODE_SECURITY_EXCEPTION1:
            case aSTCoreResult.CODE_SECURITY_EXCEPTION2:
            case aSTCoreResult.CODE_NETWORK_TIMEOUT:
            case aSTCoreResult.CODE_NETWORK_LOGIN_ERROR:
            case aSTCoreResult.CODE_NOT_REACHABLE:
            case aSTCoreResult.CODE_CANCEL:
            case aSTCoreResult.CODE_PASSWORD_UNSETTING:
            case aSTCoreResult.CODE_UNKNOWN_ERROR:
            case aSTCoreResult.CODE_MOBILE_NETWORK_NOT_FOUND:
            case aSTCoreResult.CODE_CANT_LOAD_LIBRARY:
            case aSTCoreResult.CODE_NOW_LOGGING:
            case aSTCoreResult.CODE_CHANGE_PARENTS:
            case aSTCoreResult.CODE_REQUEST_ERROR:
            case aSTCoreResult.CODE_INVALID_STRING1:
            case aSTCoreResult.CODE_INVALID_STRING2:
            case aSTCoreResult.CODE_NO_LOGIN_INFO:
            case aSTCoreResult.CODE_SERVICE_MISMATCH:
                return FAILED;
            case aSTCoreResult.CODE_ERROR_RESPONSE:
                return r.getDescription();
            default:
                return r.getDescription();
        }
    }

    /**
     * A null result and CODE_ERROR_RESPONSE are never fatal, and the early return keeps a detail
     * code that happens to equal 2899 from counting as fatal. Any other result is fatal unless its
     * code is CODE_OK or CODE_PASSWORD_UNSETTING, since every other code converts to 2899.
     */
    static boolean isAstCoreFatalError(final aSTCoreResult r) {
        if (r != null) {
            if (r.getCode() == aSTCoreResult.CODE_ERROR_RESPONSE) {
                return false;
            }
            return convertResultCode(r).equals(NativeAPIRequestJsResultCode.UNKNOWN.getStringCode());
        }

        return false;
    }
}
