/*
 * Front end over ALMLClient for three token requests. Each request method first builds, or reuses,
 * one aSTCoreInfo from the given context and asks it for library info for the primary id. Only
 * then does it forward the request with a new adapter callback. A failed aSTCoreInfo build is
 * reported as ERR_ASTCORE_NEW_ERROR and a null library info as ALML_INPUT_ERROR. Both are reported
 * at once through the caller's callback with null data, and in those cases ALMLClient is never
 * called.
 */
package com.lanretix.android.ast.client.alml;

import android.app.Activity;
import android.content.Context;

import com.lanretix.android.ast.ASTaCore.aSTCoreException;
import com.lanretix.android.ast.ASTaCore.aSTCoreInfo;
import com.lanretix.android.ast.client.alml.lib.ALMLClient;
import com.lanretix.android.ast.client.auLoginInternalError;

import java.util.Map;
import java.util.Objects;

public class ALMLWrapper {

    private ALMLClient mClient;
    /**
     * Built on first successful use and reused afterwards. If construction throws, the field stays
     * null and the next request tries again.
     */
    private aSTCoreInfo mAstCoreInfo;

    private IALMLTokenCallback mTokenCallback;
    private IALMLAuOneOtherTokenCallback mAuOneOtherTokenCallback;

    public interface IALMLTokenCallback {
        void onGetAuOneTokenResult(int result, String authorizationCode, String idToken, Map<String, Object> extra);
    }
    public interface IALMLAuOneOtherTokenCallback {
        void onGetAuOneOtherResult(int result, String additionalToken, Map<String, Object> extra);
    }

    public ALMLWrapper() {
        mClient = new ALMLClient();
    }

    /**
     * Returns true when the instance already exists or was just built, and false only when the
     * aSTCoreInfo constructor throws aSTCoreException.
     */
    private boolean createASTCoreInfo(Context context) {
        try {
            if (mAstCoreInfo == null) {
                mAstCoreInfo = new aSTCoreInfo(context);
            }
        } catch (aSTCoreException e) {
            return false;
        }
        return true;
    }

    /**
     * Get au One Token.
     */
    public void getAuOneToken(Activity activity, String yuid, boolean requestChatalyst, IALMLTokenCallback callback) {
        if (!createASTCoreInfo(activity)) {
            // requireNonNull turns a null callback into a NullPointerException here instead of a
            // quiet no-op.
            Objects.requireNonNull(callback).onGetAuOneTokenResult(
                auLoginInternalError.ResultCode.ERR_ASTCORE_NEW_ERROR.getCode(), null, null, null);
            return;
        }
        // Library info is derived from the primary yuid alone; null ends the request before the
        // client sees it.
        String libInfo = mAstCoreInfo.getLibInfo(yuid);
        if (libInfo == null) {
            callback.onGetAuOneTokenResult(
                auLoginInternalError.ResultCode.ALML_INPUT_ERROR.getCode(), null, null, null);
            return;
        }
        // The callback is captured by the client callback created for this request, so each
        // result goes to the caller that made that request.
        mTokenCallback = callback;
        // The field must be assigned before this line, because the adapter constructed here reads
        // it in its field initializer.
        mClient.getAuOneToken(activity, yuid, libInfo, new ALMLClientTokenCallback(), requestChatalyst);
    }

    /**
     * Get au One Token In silence.
     */
    public void getAuOneTokenSilent(Context context, String yuid, boolean requestChatalyst, IALMLTokenCallback callback) {
        if (!createASTCoreInfo(context)) {
            Objects.requireNonNull(callback).onGetAuOneTokenResult(
                auLoginInternalError.ResultCode.ERR_ASTCORE_NEW_ERROR.getCode(), null, null, null);
            return;
        }
        String libInfo = mAstCoreInfo.getLibInfo(yuid);
        if (libInfo == null) {
            callback.onGetAuOneTokenResult(
                auLoginInternalError.ResultCode.ALML_INPUT_ERROR.getCode(), null, null, null);
            return;
        }
        mTokenCallback = callback;
        // Same ordering rule as the interactive request: assign the field, then construct the
        // adapter.
        mClient.getAuOneTokenSilent(context, yuid, libInfo, new ALMLClientTokenCallback(), requestChatalyst);
    }

    /**
     * Get au One Other.
     */
    public void getAuOneOther(Activity activity, String yuid, String additionalYuid, boolean isUnityUX, IALMLAuOneOtherTokenCallback callback) {
        if (!createASTCoreInfo(activity)) {
            Objects.requireNonNull(callback).onGetAuOneOtherResult(
                auLoginInternalError.ResultCode.ERR_ASTCORE_NEW_ERROR.getCode(), null, null);
            return;
        }
        String libInfo = mAstCoreInfo.getLibInfo(yuid);
        if (libInfo == null) {
            callback.onGetAuOneOtherResult(
                auLoginInternalError.ResultCode.ALML_INPUT_ERROR.getCode(), null, null);
            return;
        }
        // Captured per request, as for the token callback.
        mAuOneOtherTokenCallback = callback;
        // additionalYuid and isUnityUX go only to the client; library info still comes from the
        // primary yuid.
        mClient.getAuOneOther(activity, yuid, libInfo, new ALMLClientAuOneOtherTokenCallback(), additionalYuid,
            isUnityUX);
    }

    /**
     * Receive au One Token from Library.
     */
    private class ALMLClientTokenCallback implements ALMLClient.ITokenCallback {

        /**
         * Evaluated when the adapter is constructed inside a request method, not when the result
         * arrives.
         */
        private final IALMLTokenCallback mCallback = mTokenCallback;

        public ALMLClientTokenCallback() {
        }

        @Override
        public void onGetAuOneTokenResult(int result, String requestChatalyst, String idToken, Map<String, Object> bundle) {
            // Arguments are forwarded in order, so the second one becomes authorizationCode. The
            // callback is the one captured at request time.
            mCallback.onGetAuOneTokenResult(result, requestChatalyst, idToken, bundle);
        }
    }

    /**
     * Receive au One Other from Library.
     */
    private class ALMLClientAuOneOtherTokenCallback implements ALMLClient.IAuOneOtherTokenCallback {

        private final IALMLAuOneOtherTokenCallback mCallback = mAuOneOtherTokenCallback;

        public ALMLClientAuOneOtherTokenCallback() {
        }

        @Override
        public void onGetAuOneOtherResult(int result, String additionalToken, Map<String, Object> bundle) {
            // Arguments pass through unchanged, with the same order and no null checks.
            mCallback.onGetAuOneOtherResult(result, additionalToken, bundle);
        }
    }
}
