/*
 * Carries out login and account requests that a web page sends by name in an "api" parameter,
 * mostly by calling the aSTCore library and sending the outcome back as JSON. handleNativeRequest
 * picks one handler per name; a handler validates through startRequest, usually initialises the
 * core through initASTCore, starts a core call, and replies from its callbacks through
 * finishRequest, which posts to the request held in mNativeAPIRequest on the main looper. Fields
 * and the shared NativeAPIRequestInfo carry state between requests, so several handlers depend on
 * an earlier one having run. SMS authentication adds timers, broadcast receivers and polling,
 * which cleanUp and the abort helpers cancel.
 */
package com.lanretix.android.ast.client.nativeapirequest;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.SmsManager;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.lanretix.android.ast.ASTaCore.aSTCore;
import com.lanretix.android.ast.ASTaCore.aSTCoreException;
import com.lanretix.android.ast.ASTaCore.aSTCoreResult;
import com.lanretix.android.ast.ASTaCore.aSTLoginInfo;
import com.lanretix.android.ast.ASTaCore.interfaces.BarcodeCallback;
import com.lanretix.android.ast.ASTaCore.interfaces.EmailAuthenticationCallback;
import com.lanretix.android.ast.ASTaCore.interfaces.GenericCallback;
import com.lanretix.android.ast.ASTaCore.interfaces.IDAttributeCallback;
import com.lanretix.android.ast.ASTaCore.interfaces.astCoreCallback;
import com.lanretix.android.ast.ASTaCore.interfaces.astWebViewCallback;
import com.lanretix.android.ast.ASTaCore.interfaces.auID2stepLoginCallback;
import com.lanretix.android.ast.ASTaCore.interfaces.authTokenCallback;
import com.lanretix.android.ast.ASTaCore.model.CaptchaAnswer;
import com.lanretix.android.ast.ASTaCore.model.InvitationInfo;
import com.lanretix.android.ast.ASTaCore.model.WowIDAttribute;
import com.lanretix.android.ast.client.LogUtil;
import com.lanretix.android.ast.client.Util;
import com.lanretix.android.ast.client.common.MobileNetworkOperatorSimInfo;
import com.lanretix.android.ast.client.ga.GAManager;
import com.lanretix.android.ast.client.login.LoginActivity;
import com.lanretix.android.ast.client.login.LoginManager;
import com.lanretix.android.ast.client.login.aSTCoreResult2;
import com.lanretix.android.ast.client.login.oidc.OidcCustomTabsHelper;
import com.lanretix.android.ast.client.login.oidc.OidcParam;
import com.lanretix.android.ast.client.nativeapirequest.loginrequestparam.LoginRequestParam;
import com.lanretix.android.ast.client.nativeapirequest.loginrequestparam.RequestParamAuIDLogin;
import com.lanretix.android.ast.client.nativeapirequest.loginrequestparam.RequestParamGetOIDCMetaData;
import com.lanretix.android.ast.client.nativeapirequest.loginrequestparam.RequestParamLoadURLForOIDCAuthzAuReq;
import com.lanretix.android.ast.client.nativeapirequest.loginrequestparam.RequestParamRequestMDNAuth;
import com.lanretix.android.ast.client.nativeapirequest.loginrequestparam.RequestParamSendGAEvent;
import com.lanretix.android.ast.client.nativeapirequest.response.NativeAIPRequestResponse;
import com.lanretix.android.ast.client.nativeapirequest.response.NativeAIPRequestResponseLoadURLForExternal;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class to assist with handling information obtained through native API Request.
 */
public class NativeAPIRequestWorker {

    // -------------------------------------------------------------------------
    // Enum
    // -------------------------------------------------------------------------

    private enum EmailAuthenticationUseType {
        /**
         * The numeric code from getType is what wowIdEmailAuthentication and wowSetIdAttribute
         * receive. NONE (-1) is set by the one-argument EmailAuthentication constructor;
         * emailAuthentication replaces it with UPDATE straight away.
         */
        NONE (-1),
        NEW_REGISTRATION (0),
        UPDATE (1);

        EmailAuthenticationUseType(final int type) {
            mType = type;
        }

        public int getType() { return mType; }

        private int mType;
    }

    /**
     * Token type sent to wowSetIdAttribute as getType(). emailAuthentication switches it to
     * ONE_TIME (0) on success, while doManualLogin and the default in setWowIDAttribute use AU_ID
     * (1).
     */
    private enum EmailAuthenticationTokenType {
        NONE (-1),
        ONE_TIME (0),
        AU_ID (1);

        EmailAuthenticationTokenType(final int type) {
            mType = type;
        }

        public int getType() { return mType; }

        private int mType;
    }

    /**
     * Selects which OidcParam URL getter doloadURLForOIDCAuthzAuReq calls; the three
     * loadURLForOIDCAuthzAuReq request names map one to one onto these values.
     */
    private enum OIDCAuthzAuReqUrlType {
        DEFAULT_URL_TYPE,
        ANOTHER_ID_URL_TYPE,
        REGISTER_ID_URL_TYPE,
    }

    /**
     * Set by startOperation from the "operation" parameter and mirrored into OidcParam. While it
     * is LINK_ID_TO_CONTRACT, a successful login replies LINK_ID_TO_CONTRACT instead of a plain
     * success, after which clearRequestOperation returns it to NONE.
     */
    public enum RequestOperation {
        NONE (-1),
        LINK_ID_TO_CONTRACT (0),
        REGISTRATION_ID (1);

        RequestOperation(final int type) {
            mType = type;
        }

        public int getType() { return mType; }

        private int mType;
    }

    /**
     * TWO_STEP_LOGIN sends only id and password. CAPTCHA is entered when the core asks for a
     * captcha and makes the next login call send the stored captcha id with the user's answer,
     * after which the state drops back to TWO_STEP_LOGIN.
     */
    private enum AuIDLoginState {
        TWO_STEP_LOGIN,
        CAPTCHA
    }

    /**
     * JSON keys of each object in the agreement list that createAgreementInfoSets builds for
     * getRulesAcptStat.
     */
    private static final String DISAGREE_INFO_RULE_CODE = "ruleCode";
    private static final String DISAGREE_INFO_RULE_NUM_CODE = "ruleNumCode";

    // -------------------------------------------------------------------------
    // Member variable
    // -------------------------------------------------------------------------

    private Context             mContext              = null;
    /**
     * Created on the first send-by-user SMS and reused afterwards; it reports activity resumes so
     * the login can go on once the user is back on the login screen.
     */
    private NativeAPIRequestActivitySpy mActivitySpy = null;

    /**
     * The request that the finishRequest overloads reply to. Each startRequest that takes a
     * callback replaces it; it is cleared once its reply has run or by cleanUp, and while it is
     * null those overloads drop their result.
     */
    private NativeAPIRequest mNativeAPIRequest = null;
    /**
     * Key/value store shared with the page: handlers write account data, captcha URLs and setQuery
     * values into it, and initParams clears all but a fixed set of keys.
     */
    private final NativeAPIRequestInfo mNativeAPIRequestInfo;

    /**
     * Rules not yet agreed to, filled by finishRequestForPPMAgreement or
     * setPpmAllDisagreeInfoArray; doRequestAgreeToTerm needs it non-null and non-empty.
     */
    private aSTCore.allDisagreeInfo[] mAllDisagreeInfoArray;

    /**
     * Login request from the latest handleNativeRequest call, sent with the authentication type to
     * GAManager by saveAuID.
     */
    private String mLoginRequest = null;
    /**
     * Last value given to setAuthTypeForGoogleAnalytics; saveAuID reports it and initParams clears
     * it.
     */
    private String mAuthenticationType = null;
    /**
     * While this is null, saveAuID sends no setting-type event.
     */
    private String mGaTrackerID = null;

    /**
     * Appended to the URL returned by getAuthToken, followed by the URL-encoded target page, to
     * build the address used by openURLWithLogin and getChangeAuInfo.
     */
    private static final String EASY_LOGIn_URL_QUERY = "&ccalg=true&done=";

    /**
     * Shared by doManualLogin and verifyCustomerIDByPassword, so a captcha demanded by one is
     * answered on the next call of either.
     */
    private AuIDLoginState mAuIDLoginState = AuIDLoginState.TWO_STEP_LOGIN;
    /**
     * Filled by onNeedCaptcha; initParams sets it to null, which the CAPTCHA branch of both login
     * methods treats as a failure.
     */
    private String mCaptchaID = "";

    /**
     * Security PIN stored by checkSecurityPassword; sendSMS fails unless it is non-null and
     * non-empty.
     */
    private String mPin = null;
    /**
     * Email-authentication progress shared by emailAuthentication, idAuthResult and
     * setWowIDAttribute; saveAuID and initParams discard it.
     */
    private EmailAuthentication mEmailAuthentication = null;
    /**
     * Captcha data kept between emailAuthentication calls so a retry can answer the captcha from
     * the previous reply; cleared after a success or a failure.
     */
    private NativeAPIRequestCaptchaInfo mCaptchaInfo = null;
    /**
     * Set by a successful doClearID so the next initASTCore runs initAsParent even when the login
     * state alone would not require it.
     */
    private boolean mLogout = false;
    private RequestOperation mRequestOperation = RequestOperation.NONE;
    /**
     * MDN fetched by requestIDAuth on server subcode 3316; requestIDRegist fails without it.
     */
    private String mRegistrationAlias = null;
    /**
     * Image from the last successful loadBarcode, returned by displayBarcode and reset by
     * clearBarcode together with the two sizes below.
     */
    private String mBarcodeImageBase64 = null;
    private int mImageWidth;
    private int mImageHeight;
    /**
     * Method chosen in requestMDNAuth, such as "SendSMSAuth" or "ReceiveSMSAuth"; the SMS login
     * deadline uses it to pick the error code it replies with.
     */
    private String mNetworkAuthenticationType = null;

    // parameters used for Native API Request.
    private String mConfirmCode   = null;
    /**
     * Address stored by customerEmailSendReserve; confirmCodeAndChangeAliasId writes it back to
     * "id" after refreshing the account data.
     */
    private String mCustomerEmail = null;
    /**
     * Decoded password from the last auIDLogin, reused by fallbackAuIDLogin and handed back by
     * loadURLForExternal.
     */
    private String mLoginPassword = null;

    /**
     * Parameter that names the handler; setQuery and printParams skip it together with "callback".
     */
    private static final String  NATIVE_REQUEST_API                         = "api";

    /**
     * Overall deadline for userLoginBySMSFromAuthTicket; a failure callback that arrives while it
     * is null is ignored.
     */
    private Timer mUserLoginBySMSFromAuthTicketTimer = null;
    /**
     * One-shot timer for the next poll; each failure with server subcode 3201 schedules another.
     */
    private Timer mSMSPollingTimer = null;
    /**
     * One callback object reused by the first attempt and every poll, so all of them follow the
     * same success, retry and failure rules.
     */
    private GenericCallback<Integer> mUserLoginBySMSFromAuthTicketCallback = null;
    /**
     * Receiver for the sent-status broadcast of a self-sent SMS; registered per send and
     * unregistered by cancelSendSmsSendingCheck.
     */
    private BroadcastReceiver mSendSmsAuthTicketReceive = null;

    /** Default timeout of receiving SMS Authentication(milliseconds). */
    private static final long RECEIVE_SMS_AUTHENTICATION_TIMEOUT = 30000;
    /**
     * Used in place of the 30000 ms timeout when the build mode is test_k1 or test_k3.
     */
    private static final long RECEIVE_SMS_AUTHENTICATION_TIMEOUT_FOR_TEST =1000;

    /** Interval of executing of polling(milliseconds). */
    private static final long SEND_SMS_AUTHENTICATION_POLLING_INTERVAL_TIME =500;
    /** Default timeout of receiving response from server(milliseconds). */
    private static final long SEND_SMS_AUTHENTICATION_ONESELF_TIMEOUT =30000;
    /** Default timeout of receiving response from server(milliseconds). */
    private static final long SEND_SMS_AUTHENTICATION_BY_USER_TIMEOUT =10000;

    /**
     * Registered only after the SMS Retriever client has started. Setting it to null when
     * unregistering is what lets isAlreadyNotifyForUserLoginByReceiveSMS see that the wait is
     * over.
     */
    private SmsRetrieverClientBroadcastReceiver mSmsRetrieverClientBroadcastReceiver = null;
    /**
     * Started once the server accepts the receive-SMS login; if the retriever broadcast has not
     * arrived within the 5000 ms below, the page gets SMS_RECEIVING_TIMEOUT_ERROR.
     */
    private Timer mReceiveSMSAuthenticationTimer = null;
    private static final long RECEIVE_SMS_AUTHENTICATION_WAIT_BROADCAST_RECEIVER_TIMEOUT = 5000;

    /**
     * Created when the retriever starts; holds the ticket read from the SMS until
     * requestMDNAuthCheck consumes it.
     */
    private ReceiveSMSAuthentication mReceiveSMSAuthentication = null;
    /**
     * Saved by requestMDNAuth for ReceiveSMSAuth so that requestMDNAuthCheck can run the ticket
     * login with the same MDN choice.
     */
    private String mReceiveSMSAuthenticationMDN;
    private boolean mReceiveSMSAuthenticationUseCachedMDN;

    /**
     * requestMDNAuth treats an mdn equal to this, or an empty one, as not given.
     */
    private static final String DUMMY_PHONE_NUMBER = "00000000000";

    /** SMS format used when the requested format cannot be decoded. */
    private static final String USER_LOGIN_BY_RECEIVE_SMS_FORMAT_FALLBACK = "%d 【操作不要】au IDログインに伴う自動送信　EXAMPLE";

    // -------------------------------------------------------------------------
    // Private class or enum or interface
    // -------------------------------------------------------------------------

    enum InternalResult {
        /**
         * Outcomes not produced by aSTCore; NativeAPIRequestResultHelper.createResult turns them
         * into the JSON sent to the page, and they are never recorded as the last core result.
         */
        SUCCESS,
        FAILED
    }

    /**
     * Callback notified when a request to aSTCore has completed.
     */
    interface aSTCoreRequestCallback {
        /**
         * updateNativeAPIRequestInfo reports its final result through this once its nested core
         * calls have finished.
         */
        void onComplete(aSTCoreResult result);
    }


    /**
     * APIリクエスト情報
     *
     */
    public class NativeAPIRequest {

        /** All parameters received from js. */
        Map<String, String> mParams;

        /** Callback of request. */
        NativeAPIRequestCallback mCallback;


        /**
         * Constructor
         * @param params   All parameters received from js.
         * @param callback Callback of request.
         */
        NativeAPIRequest(final Map<String, String> params, final NativeAPIRequestCallback callback) {
            // The page's parameters are kept so they travel back with the result; the callback is
            // only ever called on the main looper.
            this.mParams = params;
            this.mCallback = callback;
        }

        /**
         * Send json format result with result callback.
         * @param result json format result of js.
         */
        void doCallback(final String result) {
            // Without an aSTCoreResult, the result object carries only the JSON text.
            doCallback(result, null);
        }

        /**
         * Send result object with result callback.
         * @param result Json data of class NativeAPIRequestResult.
         * @param astCoreResult
         */
        void doCallback(final String result, final aSTCoreResult astCoreResult) {
            // Posting to the main looper means replies made on timer threads or in core callbacks
            // all reach the page on the UI thread, in the order they were posted.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mCallback.onResult(mParams, new NativeAPIRequestResult(result, astCoreResult));
                    // Once this has run, mNativeAPIRequest is null unless a newer request has been
                    // registered, and any later finishRequest call for this request is dropped.
                    // Calls made before it runs each post a reply of their own.
                    if (mNativeAPIRequest == NativeAPIRequest.this) {
                        mNativeAPIRequest = null;
                    }
                }
            });
        }
    }

    /**
     * NativeAPIRequestCaptchaInfo
     *
     */
    private class NativeAPIRequestCaptchaInfo {
        /**
         * Filled from onNeedCaptcha during emailAuthentication; only id is read back, to build the
         * CaptchaAnswer of the next attempt.
         */
        String id;
        String width;
        String height;
    }

    /**
     * EmailAuthentication
     *
     */
    private class EmailAuthentication {
        /**
         * Identity being authenticated; isSameID matches only a non-null, equal string.
         */
        private final String mID;
        /**
         * Reported to the page by idAuthResult as "existID".
         */
        private boolean mExistID;
        private EmailAuthenticationUseType mUseType;
        private EmailAuthenticationTokenType mTokenType;
        private InvitationInfo mInvitationInfo = null;
        /**
         * Passed to wowSetIdAttribute; both constructors start it as true.
         */
        private boolean mUseCachedToken;

        EmailAuthentication(final String id) {
            // Starts with NONE for both types; emailAuthentication sets existID and UPDATE right
            // after construction and sets the token type only on success.
            mID = id;
            mUseType = EmailAuthenticationUseType.NONE;
            mTokenType = EmailAuthenticationTokenType.NONE;
            mUseCachedToken = true;
        }

        EmailAuthentication(final String id, final EmailAuthenticationUseType useType, final EmailAuthenticationTokenType tokenType) {
            mID = id;
            mUseType = useType;
            mTokenType = tokenType;
            mUseCachedToken = true;
            // Only UPDATE marks the ID as already existing; NEW_REGISTRATION and NONE leave it
            // false.
            mExistID = useType.equals(EmailAuthenticationUseType.UPDATE);
        }

        public String getID() { return mID; }

        boolean isExistID() { return mExistID; }
        void setExistID(final boolean existID) { this.mExistID = existID; }

        EmailAuthenticationUseType getUseType() { return mUseType; }
        void setUseType(final EmailAuthenticationUseType useType) { this.mUseType = useType; }

        EmailAuthenticationTokenType getTokenType() { return mTokenType; }
        void setTokenType(final EmailAuthenticationTokenType tokenType) { this.mTokenType = tokenType; }

        InvitationInfo getInvitationInfo() { return mInvitationInfo; }
        void setInvitationInfo(final InvitationInfo invitationInfo) { this.mInvitationInfo = invitationInfo; }

        boolean isSameID(final String id) { return id != null && id.equals(mID); }

        boolean isUseCachedToken() { return mUseCachedToken; }
        public void setUseCachedToken(final boolean useCachedToken) { this.mUseCachedToken = useCachedToken; }

        void printMember() {
            // Debug dump, called by setWowIDAttribute before the stored types are sent.
            LogUtil.d("#debug#", "EmailAuthentication.printMember()  Member variable");
            LogUtil.d("#debug#", "EmailAuthentication.printMember()     #-- mID             = " + mID);
            LogUtil.d("#debug#", "EmailAuthentication.printMember()     #-- mExistID        = " + mExistID);
            LogUtil.d("#debug#", "EmailAuthentication.printMember()     #-- mUseType        = " + mUseType);
            LogUtil.d("#debug#", "EmailAuthentication.printMember()     #-- mTokenType      = " + mTokenType);
            LogUtil.d("#debug#", "EmailAuthentication.printMember()     #-- mInvitationInfo = " + mInvitationInfo);
            LogUtil.d("#debug#", "EmailAuthentication.printMember() ------------------------------------------------");
        }
    }

    /**
     * ReceiveSMSAuthentication
     *
     */
    class ReceiveSMSAuthentication {
        /**
         * Stays null when the SMS text matches neither expected form; hasSmsAuthTicket then
         * reports false and requestMDNAuthCheck uses the ticket sent by the page.
         */
        private String mSmsAuthTicket = null;
        /**
         * Set once the broadcast has been handled; canNotification and
         * isAlreadyNotifyForUserLoginByReceiveSMS read it to prevent a second reply.
         */
        private boolean mNotification = false;

        /**
         * Constructor.
         */
        ReceiveSMSAuthentication() {
        }

        /**
         * Getter of mSmsAuthTicket.
         * @return mSmsAuthTicket.
         */
        String getSmsAuthTicket() { return mSmsAuthTicket; }

        /**
         * Setter of mSmsAuthTicket.
         * @param smsAuthTicket SMS authentication ticket.
         */
        synchronized void setSmsAuthTicket(final String smsAuthTicket) {
            this.mSmsAuthTicket = smsAuthTicket;
        }

        /**
         * Getter of mNotification.
         * @return mNotification.
         */
        boolean isNotification() { return mNotification; }

        /**
         * Setter of mNotification.
         * @param notification Will be true when the SMS receiving has been finished.
         */
        synchronized void setNotification(final boolean notification) {
            this.mNotification = notification;
        }

        /**
         * Check whether the member variables of SMS authentication ticket are set.
         * @return Member variables of SMS authentication ticket are set, return true. Otherwise false.
         */
        boolean hasSmsAuthTicket() {
            return  (mSmsAuthTicket != null);
        }
    }


    /**
     * SMS broadcast receiver controller.
     *
     */
    private class SmsRetrieverClientBroadcastReceiver extends BroadcastReceiver {

        /**
         * Checked before START_KEYWORD_2, which every message of this form also starts with.
         */
        private static final String START_KEYWORD = "<#> Pass:";
        private static final String START_KEYWORD_2 = "<#> ";

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Acts only on the retriever action and only once per ReceiveSMSAuthentication. It
            // cancels the 5000 ms timer and unregisters itself before replying, so a timer task
            // that still runs finds the wait finished.
            LogUtil.i("#debug#", "SmsRetrieverClientBroadcastReceiver Broadcast Receive SMS Retriever Client.");

            if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
                if (canNotification(mReceiveSMSAuthentication)) {
                    cancelReceiveSMSAuthentication();
                    if (isSuccessStatus(intent)) {
                        // A null ticket is stored as it is and the reply is still SUCCESS;
                        // requestMDNAuthCheck then falls back to the ticket from the page.
                        mReceiveSMSAuthentication.setSmsAuthTicket(getSmsAuthTicket(getMessage(intent)));
                        mReceiveSMSAuthentication.setNotification(true);
                        finishRequest(NativeAPIRequestJsResultCode.SUCCESS, null, new String[][] {{"mdn", mNativeAPIRequestInfo.getInfo("mdn")}});
                    } else {
                        finishRequest(NativeAPIRequestJsResultCode.SMS_RECEIVING_ERROR, null);
                    }
                }
            }
        }

        /**
         * Determine whether the notification should be performed.
         * @param receiveSMSAuthentication All received SMS data.
         * @return Return false if mReceiveSMSAuthentication is null or notification already has sent.
         *          Otherwise true.
         */
        boolean canNotification(final ReceiveSMSAuthentication receiveSMSAuthentication) {
            // False both when no receive-SMS wait is active and when the broadcast was already
            // handled, so late or repeated broadcasts are ignored.
            return (receiveSMSAuthentication != null) && !receiveSMSAuthentication.isNotification();
        }

        boolean isSuccessStatus(final Intent intent) {
            // Extract whether the broadcast received was successful.
            boolean result = false;

            // Features extracted from intents.
            Bundle extras = intent.getExtras();
            // A missing status extra counts as failure, which onReceive reports as
            // SMS_RECEIVING_ERROR.
            Status status = (Status) (extras != null ? extras.get(SmsRetriever.EXTRA_STATUS) : null);

            if (status != null) {
                LogUtil.d("#debug#", "SmsRetrieverClientBroadcastReceiver.onReceive()  #-- status = " + status.getStatus());

                if (status.getStatusCode() == CommonStatusCodes.SUCCESS) {
                    result = true;
                }
            }

            return result;
        }

        String getMessage(final Intent intent) {
            // Extract received text messages.
            Bundle extras = intent.getExtras();
            // An absent message becomes the empty string, which getSmsAuthTicket turns into null
            // because no delimiter is found.
            return (extras != null) ? extras.getString(SmsRetriever.EXTRA_SMS_MESSAGE, "") : "";
        }

        private String getSmsAuthTicket(final String message) {
            // To extract a character string to pass ticket from match message.

            //  Expected message type
            //      1. "<#> Pass:AAAAAAAAAA\nBBBBBBBB"
            //      2. "<#> AAAAAAAAAA BBBBBBBB"

            // Extract delimiters according to the message type.
            final int startDelimiter;
            final int endDelimiter;
            // Example: for "<#> Pass:ABC\nxyz" the start is 9 and the newline is at 12, giving
            // "ABC"; for "<#> ABC xyz" the start is 4 and the first space from index 4 is at 7,
            // also giving "ABC".
            if (message.startsWith(START_KEYWORD)) {
                startDelimiter = START_KEYWORD.length(); // length of "<#> Pass:"
                endDelimiter = message.indexOf("\n");    // return "\n"
            } else {
                startDelimiter = START_KEYWORD_2.length(); // length of "<#> "
                endDelimiter = message.indexOf(" ", 4);    // return " "
            }

            // A missing delimiter, or one right at the start as in "<#> Pass:\nxyz" where both are
            // 9, gives null instead of an empty ticket.
            if ((endDelimiter == -1) || (startDelimiter >= endDelimiter)) {
                return null;
            }

            // Extract SMS authentication ticket.
            return message.substring(startDelimiter, endDelimiter);
        }
    }

    /**
     * SendSmsAuthTicketReceiver
     *
     */
    private class SendSmsAuthTicketReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {

            // Only RESULT_OK lets the login wait go on; every other result code, including ones
            // not listed, aborts the SMS authentication and replies SENDING_SMS_ERROR.
            switch (getResultCode()) {
                case Activity.RESULT_OK:
                    LogUtil.d("#debug#", "NativeAPIRequestWorker.SendSmsAuthTicketReceiver  ### Success : Sending SMS ###");
                    break;
                case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                    LogUtil.e("#debug#", "NativeAPIRequestWorker.SendSmsAuthTicketReceiver  ### Error : Generic failure ###");
                    abortSendSMSAuthentication();
                    break;
                case SmsManager.RESULT_ERROR_NO_SERVICE:
                    LogUtil.e("#debug#", "NativeAPIRequestWorker.SendSmsAuthTicketReceiver  ### Error : No service ###");
                    abortSendSMSAuthentication();
                    break;
                case SmsManager.RESULT_ERROR_NULL_PDU:
                    LogUtil.e("#debug#", "NativeAPIRequestWorker.SendSmsAuthTicketReceiver  ### Error : Null PDU ###");
                    abortSendSMSAuthentication();
                    break;
                case SmsManager.RESULT_ERROR_RADIO_OFF:
                    LogUtil.e("#debug#", "NativeAPIRequestWorker.SendSmsAuthTicketReceiver  ### Error : Radio off ###");
                    abortSendSMSAuthentication();
                    break;
                default:
                    abortSendSMSAuthentication();
                    break;
            }
        }
    }


    // -------------------------------------------------------------------------
    // Public method
    // -------------------------------------------------------------------------

    /**
     * Constructor
     * @param context Context for application.
     * @param nativeAPIRequestInfo class for management information received by the js.
     */
    public NativeAPIRequestWorker(final Context context, final NativeAPIRequestInfo nativeAPIRequestInfo) {
        // No request is held until a handler calls startRequest with a callback.
        mContext              = context;
        mNativeAPIRequestInfo = nativeAPIRequestInfo;
    }

    /**
     * Set pps all disagree information array.
     *
     * @param allDisagreeInfoList PPM all disagree information array.
     */
    public void setPpmAllDisagreeInfoArray(final aSTCore.allDisagreeInfo[] allDisagreeInfoList) {
        // Stored as given; doRequestAgreeToTerm turns each entry into a ruleCode/ruleNumCode pair.
        mAllDisagreeInfoArray = allDisagreeInfoList;
    }

    /**
     * Setter of mGaTrackerID.
     * @param gaTrackerID GA Tracker ID.
     */
    public void setGaTrackerID(final String gaTrackerID) {
        this.mGaTrackerID = gaTrackerID;
    }

    /**
     * Getter of key of member variable mNativeAPIRequestInfo.
     * @param key
     * @return The value of the specified key held in mNativeAPIRequestInfo.
     */
    public String getInfo(final String key) {
        return mNativeAPIRequestInfo.getInfo(key);
    }

    /**
     * Getter of key of member variable mNativeAPIRequestInfo for array.
     * @param key
     * @return The values of the specified key held in mNativeAPIRequestInfo.
     */
    public String[] getParamForArray(final String key) {
        return mNativeAPIRequestInfo.getInfoArray(key);
    }

    /**
     * Setter of member variable mNativeAPIRequestInfo.
     * @param key
     * @param value
     */
    private void setInfo(final String key, final String value) {
        mNativeAPIRequestInfo.setInfo(key, value);
    }

    /**
     * Setter of member variable mNativeAPIRequestInfo.
     * @param key
     * @param value
     */
    private void setInfo(final String key, final boolean value) {
        mNativeAPIRequestInfo.setInfo(key, value);
    }

    /**
     * Setter of member variable mNativeAPIRequestInfo for array.
     * @param key
     * @param values
     */
    private void setInfo(final String key, final String[] values) {
        mNativeAPIRequestInfo.setInfo(key, values);
    }

    /**
     * Intended for setQuery api-request to append the value of mNativeAPIRequestInfo.
     * @param key
     * @param value
     */
    private void addInfo(final String key, final String value) {
        mNativeAPIRequestInfo.addInfo(key, value);
    }

    /**
     * Remove specified information for member variable mNativeAPIRequestInfo.
     * @param key
     */
    private void removeInfo(final String key) {
        mNativeAPIRequestInfo.removeInfo(key);
    }

    /**
     * Determine whether auIDAuth has been set
     * @param loginInfo All functionality information and login status are performed.
     * @return If auID has been set, return true. Otherwise false.
     */
    private boolean isIDSetting(final aSTLoginInfo loginInfo) {
        // Maps each known login state to whether an ID is set: ID_LOGIN and FULL_LOGIN count as
        // set, while the value 4 is grouped with the unset states. Any other value throws
        // IllegalStateException, which callers turn into UNKNOWN_ERROR; getIDAttribute and
        // doRequestAgreeToTerm use the negated answer as useCachedToken.
        boolean isIDSetting = false;

        switch (loginInfo.getLoginState()) {
            case aSTLoginInfo.ID_LOGIN:
            case aSTLoginInfo.FULL_LOGIN:
                isIDSetting = true;
                break;
            case aSTLoginInfo.NO_INIT:
            case aSTLoginInfo.USER_LOGIN:
            case 4:
            case aSTLoginInfo.NO_LOGIN:
                isIDSetting = false;
                break;
            default:
                throw new IllegalStateException();
        }

        return isIDSetting;
    }

    /**
     * Update shared information with aSTCore.
     * The following information is updated.
     *     - Information obtained by the auID attribute.
     *     - Information obtained from loginInfo.
     * @param astCore Main class of AST Library.
     * @param useCachedToken True if refreshToken is used, otherwise set false.
     * @param callback Result callback for a request.
     * @return Specifies whether method executed successfully.
     */
    private aSTCoreResult updateNativeAPIRequestInfo(final aSTCore astCore, final boolean useCachedToken, final aSTCoreRequestCallback callback) {
        // Returns only whether getIDAttribute started; the outcome arrives through callback, so
        // callers reply with the returned value only when it is not OK and otherwise wait for
        // onComplete.
        final aSTCore.auIDAttributeInfo idAttributeInfo = new aSTCore.auIDAttributeInfo();

        // Extract information using auID as parameter.
        final aSTCoreResult aStCoreResult = astCore.getIDAttribute(idAttributeInfo, useCachedToken, new IDAttributeCallback() {
            @Override
            public void onSuccess(final String userInfoUrl) {
                LogUtil.d("#debug#", "NativeAPIRequestWorker.updateNativeAPIRequestInfo() getIDAttribute().onSuccess()");
                // The attribute dump is logged only for refreshes that fetch without the cached
                // token.
                if (!useCachedToken) {
                    LoginManager.printAuIDAttributeInfo(idAttributeInfo);
                }
                setInfo("id", idAttributeInfo.auid);
                setInfo("mdn", idAttributeInfo.mdnMain);
                setInfo("cntrctKbn", toStringForCntrctKbn(idAttributeInfo.cntrctKbn));
                setInfo("loginableaddr", idAttributeInfo.loginableaddr);

                setInfo("birthday", idAttributeInfo.birthdate);
                setInfo("nickname", idAttributeInfo.nickname);
                setInfo("mdnMain", idAttributeInfo.mdnMain);
                setInfo("mdnNormal", idAttributeInfo.mdnNormal);
                setInfo("ezmailaddr", idAttributeInfo.ezmailaddr);
                setInfo("emailaddr", idAttributeInfo.emailaddr);

                // The login state is read after the attributes so that
                // setNativeAPIRequestInfoForActiveIdInfo can add isSetAuID; if the state cannot be
                // read, that step is skipped and the refresh still reports OK.
                final aSTLoginInfo loginInfo = new aSTLoginInfo();
                final aSTCoreResult getLoginStateResult = astCore.getLoginState(LoginManager.getInstance().getParentCandidates(mContext), loginInfo);
                if (getLoginStateResult.getCode() == aSTCoreResult.CODE_OK) {
                    try {
                        setNativeAPIRequestInfoForActiveIdInfo(loginInfo, idAttributeInfo);
                    } catch (IllegalStateException exception) {
                        callback.onComplete(aSTCoreResult.UNKNOWN_ERROR);
                        return;
                    }
                }

               callback.onComplete(aSTCoreResult.OK);
            }

            @Override
            public void onEmailList(final String[] emailList) {
                // An email list in place of attributes does not count as a refresh; the caller
                // receives code 27 with subcode 3061.
                LogUtil.d("#debug#", "NativeAPIRequestWorker.updateNativeAPIRequestInfo() " +
                        "getIDAttribute().onEmailList()");

                // Create aSTCoreResult object expressing FATAL error.
                final int code         = 27;
                final int subcode      = 3061;
                final String description = "";
                final aSTCoreResult temporaryResult = new aSTCoreResult(code, subcode, description);

               callback.onComplete(temporaryResult);
            }

            @Override
            public void onFailure(final aSTCoreResult failureResult) {
                LogUtil.d("#debug#", "NativeAPIRequestWorker.updateNativeAPIRequestInfo() " +
                        "getIDAttribute().onFailure()  @-- result = " + LoginManager.getResult(failureResult));
               callback.onComplete(failureResult);
            }
        });

        return aStCoreResult;
    }

    /**
     * Set account information of the active ID.
     * If either argument is null, the account information is cleared.
     * @param loginInfo All functionality information and login status.
     * @param idAttributeInfo Shared information after acquiring the account information.
     */
    public void setNativeAPIRequestInfoForActiveIdInfo(final aSTLoginInfo loginInfo, final aSTCore.auIDAttributeInfo idAttributeInfo) {
        // Resets to the values used when no account is known: empty id and mdn, isSetAuID false
        // and cntrctKbn "none".
        if ((loginInfo == null) || (idAttributeInfo == null)) {
            setInfo("id", "");
            setInfo("mdn", "");
            setInfo("isSetAuID", false);
            setInfo("cntrctKbn", "none");
            setInfo("loginableaddr", "");
            return;
        }

        try {
            // Unlike the direct copies in updateNativeAPIRequestInfo and getIDAttribute, null
            // attribute values become empty strings here, so this call overwrites a null id or mdn
            // written just before.
            final String id = (idAttributeInfo.auid != null) ? idAttributeInfo.auid : "";
            setInfo("id", id);

            final String mdn = (idAttributeInfo.mdnMain != null) ? idAttributeInfo.mdnMain : "";
            setInfo("mdn", mdn);

            // If the login state is unknown, isIDSetting throws and the catch below only logs it,
            // leaving id and mdn updated while isSetAuID, cntrctKbn and loginableaddr keep their
            // old values.
            setInfo("isSetAuID", isIDSetting(loginInfo));
            setInfo("cntrctKbn", toStringForCntrctKbn(idAttributeInfo.cntrctKbn));
            setInfo("loginableaddr", idAttributeInfo.loginableaddr);
        } catch (IllegalStateException exception) {
            LogUtil.printStackTrace(exception);
        }

    }

    /**
     * Drops the error keys a page may have stored with setQuery; runs after every successful core
     * result and in initParams.
     */
    private void removeNativeAPIRequestInfoBySetQueryForError() {
        removeInfo("code");
        removeInfo("message");
        removeInfo("referer");
    }

    /**
     * Dispatches the native API request named by the "api" parameter.
     * Unknown requests and requests that fail with a runtime exception are aborted.
     * @param loginRequest Login request.
     * @param astCore Main class of AST Library.
     * @param params Request parameters received by the js.
     * @param param Request parameters returned by native API Request.
     * @param callback Result callback for a request.
     */
    public void handleNativeRequest(final String loginRequest, final aSTCore astCore, final Map<String, String> params,
                                 final LoginRequestParam param, final NativeAPIRequestCallback callback) {
        // Null arguments are a caller error and throw instead of being replied to.
        if ((loginRequest == null) || (astCore == null) || (params == null) || (callback == null)) {
            throw new IllegalArgumentException();
        }
        // Kept for the setting-type event that saveAuID sends later.
        mLoginRequest = loginRequest;

        // Read raw with null as default, so a request without a name is aborted.
        final String api = getRequestParam(params, NATIVE_REQUEST_API, false, null);
        if (api == null) {
            abortRequest(params, callback);
            return;
        }
        // Each case is the value the page puts in "api"; the handler compares it again with its
        // own name in checkParams.
        try {
            switch (api) {
                case "requestIDAuth":
                    requestIDAuth(astCore, params, callback);
                    break;
                case "requestIDRegist":
                    requestIDRegist(astCore, params, callback);
                    break;
                case "getIDAttribute":
                    getIDAttribute(astCore, params, callback);
                    break;
                case "setIDAttribute":
                    setIDAttribute(astCore, params, callback);
                    break;
                case "checkSecurityPassword":
                    checkSecurityPassword(astCore, params, callback);
                    break;
                case "applicationContinue":
                    applicationContinue(params, callback);
                    break;
                case "saveAuID":
                    saveAuID(astCore, params, callback);
                    break;
                case "refresh":
                    refresh(astCore, params, callback);
                    break;
                case "cancel":
                    cancel(params, callback);
                    break;
                case "clearID":
                    clearID(astCore, params, callback);
                    break;
                case "openURL":
                    openURL(params, callback);
                    break;
                case "setIDLoginState":
                    setIDLoginState(astCore, params, callback);
                    break;
                case "requestResolveURL":
                    requestResolveURL(params, callback);
                    break;
                case "sendGAEvent":
                    // The casts of param to a specific request type throw ClassCastException for
                    // any other type, which the catch below reports like every other runtime
                    // failure.
                    sendGAEvent(params, (RequestParamSendGAEvent) param, callback);
                    break;
                case "setQuery":
                    setQuery(params, callback);
                    break;
                case "requestRemoteLogin":
                    requestRemoteLogin(astCore, params, callback);
                    break;
                case "requestRemoteLoginCheck":
                    requestRemoteLoginCheck(astCore, params, callback);
                    break;
                case "getSecretQuestions":
                    getSecretQuestions(params, callback);
                    break;
                case "requestMDNAuthCheck":
                    requestMDNAuthCheck(astCore, params, callback);
                    break;
                case "requestMDNAuth":
                    requestMDNAuth(astCore, params, (RequestParamRequestMDNAuth) param, callback);
                    break;
                case "sendSMS":
                    sendSMS(astCore, params, callback);
                    break;
                case "checkWifiStatus":
                    checkWifiStatus(params, callback);
                    break;
                case "returnToOldLibApp":
                    returnToOldLibApp(params, callback);
                    break;
                case "requestRemoteLoginManualCheck":
                    requestRemoteLoginManualCheck(astCore, params, callback);
                    break;
                case "requestRemoteLoginCancel":
                    requestRemoteLoginCancel(astCore, params, callback);
                    break;
                case "requestPermission":
                    requestPermission(params, callback);
                    break;
                case "checkPermission":
                    checkPermission(params, callback);
                    break;
                case "sendCommand":
                    sendCommand(params, callback);
                    break;
                case "finish":
                    finish(params, callback);
                    break;
                case "auIDLogin":
                    auIDLogin(astCore, params, (RequestParamAuIDLogin) param, callback);
                    break;
                case "getOIDCMetaData":
                    getOIDCMetaData(astCore, params, (RequestParamGetOIDCMetaData) param, callback);
                    break;
                case "loadURLForOIDCAuthzAuReq":
                    loadURLForOIDCAuthzAuReq(astCore, params, "loadURLForOIDCAuthzAuReq", (RequestParamLoadURLForOIDCAuthzAuReq) param, OIDCAuthzAuReqUrlType.DEFAULT_URL_TYPE, callback);
                    break;
                case "loadURLForOIDCAuthzAuReqAnotherId":
                    loadURLForOIDCAuthzAuReq(astCore, params, "loadURLForOIDCAuthzAuReqAnotherId", (RequestParamLoadURLForOIDCAuthzAuReq) param, OIDCAuthzAuReqUrlType.ANOTHER_ID_URL_TYPE, callback);
                    break;
                case "loadURLForOIDCAuthzAuReqRegisterId":
                    loadURLForOIDCAuthzAuReq(astCore, params, "loadURLForOIDCAuthzAuReqRegisterId", (RequestParamLoadURLForOIDCAuthzAuReq) param, OIDCAuthzAuReqUrlType.REGISTER_ID_URL_TYPE, callback);
                    break;
                case "getAstAuOneTokenOIDC":
                    getAstAuOneTokenOIDC(astCore, params, callback);
                    break;
                case "requestAgreeToTerm":
                    requestAgreeToTerm(astCore, params, callback);
                    break;
                case "requestAgreeToTermForShareLogin":
                    agreeToTermForShareLogin(astCore, params, callback);
                    break;
                case "retAgreeToTermForShareLogin":
                    retAgreeToTermForShareLogin(astCore, params, callback);
                    break;
                case "fallbackAuIDLogin":
                    fallbackAuIDLogin(astCore, params, (RequestParamAuIDLogin) param, callback);
                    break;
                case "saveConfirmCode":
                    saveConfirmCode(params, callback);
                    break;
                case "confirmCodeAndChangeAliasId":
                    confirmCodeAndChangeAliasId(astCore, params, callback);
                    break;
                case "customerEmailSendReserve":
                    customerEmailSendReserve(astCore, params, callback);
                    break;

                case "displayBarcode":
                    displayBarcode(params, callback);
                    break;
                case "loadBarcode":
                    loadBarcode(astCore, params, callback);
                    break;
                case "clearBarcode":
                    clearBarcode(params, callback);
                    break;
                case "getChangeAuInfo":
                    getChangeAuInfo(astCore, params, callback);
                    break;
                case "emailAuthentication":
                    emailAuthentication(astCore, params, callback);
                    break;
                case "idAuthResult":
                    idAuthResult(astCore, params, callback);
                    break;
                case "getWowIDAttribute":
                    getWowIDAttribute(astCore, params, callback);
                    break;
                case "setWowIDAttribute":
                    setWowIDAttribute(astCore, params, callback);
                    break;
                case "isExistID":
                    isExistID(astCore, params, callback);
                    break;
                case "linkIDToContract":
                    linkIDToContract(astCore, params, callback);
                    break;
                case "startOperation":
                    startOperation(params, callback);
                    break;
                case "verifyCustomerIDByPin":
                    verifyCustomerIDByPin(astCore, params, callback);
                    break;
                case "verifyCustomerIDByPassword":
                    verifyCustomerIDByPassword(astCore, params, callback);
                    break;
                case "openURLWithLogin":
                    openURLWithLogin(astCore, params, callback);
                    break;
                case "getSendSmsType":
                    getSendSmsType(params, callback);
                    break;
                case "loadURLForExternal":
                    loadURLForExternal(params, callback);
                    break;

                // Unknown names get the same null result as a missing one.
                default:
                    abortRequest(params, callback);
            }
        } catch (final RuntimeException e) {
            // Catches failures thrown while the handler runs, such as IllegalArgumentException
            // from checkParams, a failed cast, or a malformed escape in URL decoding, and answers
            // them with a null result.
            LogUtil.printStackTrace(e);
            abortRequest(params, callback);
        }
    }

    /**
     * A null result object tells the page the request was not handled; the reply goes straight to
     * the given callback and does not touch mNativeAPIRequest.
     */
    private void abortRequest(final Map<String, String> params, final NativeAPIRequestCallback callback) {
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(params, null);
                }
            });
        }
    }

    /**
     * Turns an aSTCoreException into UNKNOWN_ERROR so initASTCore can return it like any other
     * failed result; the receive-scheme flag comes from LoginManager.
     */
    private aSTCoreResult doInitAsParent(final aSTCore astCore, final aSTLoginInfo loginInfo) {
        aSTCoreResult result = null;
        try {
            final LoginManager loginManager = LoginManager.getInstance();

            result = astCore.initAsParent(mContext, loginInfo, loginManager.isReceiveScheme());
        } catch (final aSTCoreException exception) {
            result = aSTCoreResult.UNKNOWN_ERROR;
        }

        return result;
    }


    // -------------------------------------------------------------------------
    // Private method
    // -------------------------------------------------------------------------


    private void checkParams(final String api, final Map<String, String> params, final LoginRequestParam param) {
        // Each failure throws IllegalArgumentException, which handleNativeRequest reports through
        // abortRequest; the name check rejects a handler reached with another "api" value than its
        // own.
        if (!params.containsKey(NATIVE_REQUEST_API)) {
            throw new IllegalArgumentException("invalid parameter");
        }
        if (!params.get(NATIVE_REQUEST_API).equals(api)) {
            throw new IllegalArgumentException("invalid parameter");
        }

        // Only these APIs take a native request parameter; all others must not have one.
        switch (api) {
            // getOIDCMetaData and the loadURLForOIDCAuthzAuReq handlers receive a param object but
            // pass null to startRequest, so they take the default branch.
            case "requestMDNAuth":
            case "sendGAEvent":
            case "auIDLogin":
            case "fallbackAuIDLogin":
                if (param == null) {
                    throw new IllegalArgumentException("invalid parameter");
                }
                break;
            default:
                if (param != null) {
                    throw new IllegalArgumentException("invalid parameter");
                }
                break;
        }

        // Logging comes after all checks, so only accepted requests are printed.
        printParams(params);
    }

    /**
     * Authenticates by the phone line in one of three ways chosen by the "type" parameter: a
     * network lookup (IPDBAuth), an SMS sent from the device (SendSMSAuth), or an SMS received
     * through the SMS Retriever (ReceiveSMSAuth). Only IPDBAuth finishes inside this request; the
     * SMS paths reply from their own callbacks, receivers and timers, and ReceiveSMSAuth needs a
     * later requestMDNAuthCheck.
     */
    private void requestMDNAuth(final aSTCore astCore, final Map<String, String> params, final RequestParamRequestMDNAuth reqParam, final NativeAPIRequestCallback callback) {
        aSTCoreResult resultForNetwork = startRequest("requestMDNAuth", astCore, params, reqParam, callback);
        if (resultForNetwork.getCode() != aSTCoreResult.CODE_OK) {
            finishRequest(resultForNetwork, true);
            return;
        }

        // A missing mdn becomes the empty string, which the next check treats the same as the
        // dummy number.
        String mdn = getRequestParam(params, "mdn", false);
        if(mdn == null){
            mdn = "";
        }

        // A dummy or empty mdn is treated as not specified.
        if (mdn.equals(DUMMY_PHONE_NUMBER) || mdn.isEmpty()) {
            mdn = null;
        }

        final boolean checkOnly = getRequestParam(params, "checkOnly", false).equals("true");

        // The account mdn at the time of the request is what the replies below report as "mdn",
        // whatever number the authentication itself uses.
        final String mdnMain = mNativeAPIRequestInfo.getInfo("mdn");

        // With useCachedMDN, isNetworkAuthAvailable is not called and resultForNetwork stays the
        // OK result of startRequest, so the switch still runs, with authMdn left empty.
        final boolean useCachedMDN = Boolean.valueOf(reqParam.useCachedMdn);

        // The mdn passed to the authentication stays empty when the cached mdn is used.
        String authMdn = "";
        // Without the cached mdn, the SIM's number replaces the page's mdn when network
        // authentication is available, and it must pass both validity checks or the reply is code
        // 27, subcode 3004.
        if (!useCachedMDN) {
            resultForNetwork = astCore.isNetworkAuthAvailable();
            if (resultForNetwork.getCode() == aSTCoreResult.CODE_OK) {
                final MobileNetworkOperatorSimInfo simInfo = new MobileNetworkOperatorSimInfo();
                mdn = simInfo.getPhoneNumber(mContext);
                if ((!Util.isStringValid(mdn)) || (!Util.isMdnValid(mdn))) {
                    finishRequest(new aSTCoreResult(27, 3004, ""), true);
                    return;
                }
                LogUtil.d("#debug#",
                        "NativeAPIRequestWorker.requestMDNAuth() simInfo.getPhoneNumber mdn : " + mdn);
            }
            // When network authentication is not available, the switch below is skipped and the
            // final check replies with that availability result.
            authMdn = mdn;
        }

        LogUtil.d("#debug#",
                "NativeAPIRequestWorker.requestMDNAuth()  #-- aSTCore.isNetworkAuthAvailable() = " + resultForNetwork);
        if (resultForNetwork.getCode() == aSTCoreResult.CODE_OK) {
            // A missing type becomes "unknown", which falls to the default branch and fails the
            // request.
            mNetworkAuthenticationType = getRequestParam(params, "type", false, "unknown");
            switch (mNetworkAuthenticationType) {
                case "IPDBAuth":
                    // This reply separates a missing mobile network, sent with the core's
                    // description as the message, from every other result.
                    resultForNetwork = astCore.userLoginByNetwork(authMdn, useCachedMDN, new astCoreCallback() {
                        @Override
                        public void onResult(final aSTCoreResult result, final String token) {
                            if (isMobileNetworkNotFound(result)) {
                                finishRequest(NativeAPIRequestJsResultCode.MOBILE_NETWORK_NOT_FOUND, result.getDescription(), new String[][] {{"mdn", mdnMain}});
                            } else {
                                finishRequest(result, new String[][] {{"mdn", mdnMain}}, true);
                            }
                        }
                    });

                    setAuthTypeForGoogleAnalytics("IPDBAuth");
                    break;
                case "SendSMSAuth":
                    // Returns only whether the ticket request started; sending the SMS and the
                    // login follow in callbacks.
                    resultForNetwork = doSendSMSAuthentication(astCore, reqParam.activity, reqParam.sendSMSType);

                    setAuthTypeForGoogleAnalytics("SendSMSAuth");
                    break;

                case "ReceiveSMSAuth":
                    mReceiveSMSAuthenticationMDN = authMdn; // Saves for retry.
                    mReceiveSMSAuthenticationUseCachedMDN = useCachedMDN; // Saves for retry.

                    // resultForNetwork stays OK on this branch, so the final check sends nothing
                    // and the reply comes from the SMS Retriever flow.
                    doReceiveSMSAuthentication(astCore, params, authMdn, useCachedMDN);
                    setAuthTypeForGoogleAnalytics("ReceiveSMSAuth");
                    break;
                default:
                    finishRequest(InternalResult.FAILED);
                    return;
            }
        }

        // Every path that reaches here replies only if the synchronous start failed; a missing
        // mobile network and a missing permission get result codes of their own.
        if (isMobileNetworkNotFound(resultForNetwork)) {
            finishRequest(NativeAPIRequestJsResultCode.MOBILE_NETWORK_NOT_FOUND, null, new String[][] {{"mdn", mdnMain}});
        } else if (resultForNetwork.getCode() == aSTCoreResult.CODE_NO_PERMISSION) {
            finishRequest(NativeAPIRequestJsResultCode.COULD_NOT_GET_IMSI_MDN, null, new String[][] {{"mdn", mdnMain}});
        } else {
            finishRequest(resultForNetwork, false);
        }
    }

    /**
     * Asks the core for a ticket, then sends it from the app when sendSMSType is "oneself" and
     * through the user's messaging app for any other value.
     */
    private aSTCoreResult doSendSMSAuthentication(final aSTCore astCore, final Activity activity, final String sendSMSType) {
        LogUtil.d("#debug#", "NativeAPIRequestWorker.doSendSMSAuthentication()  Start SMS Authentication.");

        final String mdn = mNativeAPIRequestInfo.getInfo("mdn");
        final aSTCoreResult result = astCore.getSmsAuthTicketNoCMail(new GenericCallback<String>() {
            @Override
            public void onSuccess(final String smsAuthTicket) {
                // A successful callback without a ticket is treated as a failure.
                if (smsAuthTicket == null) {
                    finishRequest(InternalResult.FAILED);
                    return;
                }
                printSmsAuthTicket(smsAuthTicket);

                if (sendSMSType.equals("oneself")) {
                    sendSmsAuthTicketOneself(astCore, smsAuthTicket);
                } else {
                    sendSmsAuthTicketByUser(astCore, smsAuthTicket, activity);
                }
            }

            @Override
            public void onFailure(final aSTCoreResult result) {
                finishRequest(result, new String[][] {{"mdn", mdn}}, true);
            }
        });

        return result;
    }

    /**
     * Opens the messaging app with the ticket, then waits for the user to come back before
     * starting the ticket login with a 10000 ms deadline.
     */
    private void sendSmsAuthTicketByUser(final aSTCore astCore, final String smsAuthTicket, final Activity activity) {
        try {
            launchTextMessagingApp(smsAuthTicket);
        } catch (final ActivityNotFoundException e) {
            // No app to handle the smsto: intent gives SENDING_SMS_ERROR; other runtime failures,
            // such as a null build mode, give a plain failure.
            finishRequest(NativeAPIRequestJsResultCode.SENDING_SMS_ERROR, null);
            return;
        } catch (final RuntimeException e) {
            finishRequest(InternalResult.FAILED);
            return;
        }

        // The spy is kept across calls; initParams and cleanUp stop it and drop it.
        if (mActivitySpy == null) {
            mActivitySpy = new NativeAPIRequestActivitySpy(activity);
        }
        // Waits until the user returns to the login screen from the messaging app.
        mActivitySpy.start(new NativeAPIRequestActivitySpy.NativeAPIRequestActivitySpyCallback() {
            @Override
            public void onActivityResumed(final Activity activity) {
                // Other activities resuming, the messaging app included, are ignored; the spy
                // stops at the first LoginActivity resume so the login starts only once.
                if (activity.getClass().getName().equals(LoginActivity.class.getName())) {
                    cancelActivitySpy();
                    userLoginBySMSFromAuthTicketResult(astCore, smsAuthTicket, "", false, false, SEND_SMS_AUTHENTICATION_BY_USER_TIMEOUT);
                }
            }
        });
    }

    /**
     * Builds an smsto: intent to the destination for the current build mode with the ticket in the
     * body; a null build mode throws IllegalStateException.
     */
    private void launchTextMessagingApp(final String smsAuthTicket) {
        // SMS destination for each build mode.
        final Map<String, String> salesCodes = new HashMap<>();
        salesCodes.put("release", "00012340");
        salesCodes.put("test_k1", "00012341");
        salesCodes.put("test_k3", "00012341");

        final String buildMode = LoginManager.getBuildMode(mContext);
        if (buildMode == null) {
            throw new IllegalStateException();
        }
        final String salesCode = salesCodes.get(buildMode);
        // The ticket sits in square brackets at the start of the body, followed by a fixed
        // instruction text for the user.
        final String message = "[" + smsAuthTicket + "]\n\nそのまま送信してください(無料)。送信後、バックキーを押下して終了してください";

        final Uri smstoUri = Uri.parse("smsto:" + salesCode);
        final Intent intent = new Intent(Intent.ACTION_SENDTO, smstoUri);
        intent.putExtra("sms_body", message);
        // Starting an activity from a Context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Checked before starting, so a device with no app for smsto: makes the caller reply
        // SENDING_SMS_ERROR.
        if (intent.resolveActivity(mContext.getPackageManager()) != null) {
            mContext.startActivity(intent);
        } else {
            throw new ActivityNotFoundException();
        }
    }

    /**
     * Sends the ticket by SMS from the device, listens for the sent status, and starts the ticket
     * login with a 30000 ms deadline as soon as the send is accepted, without waiting for the sent
     * broadcast.
     */
    private void sendSmsAuthTicketOneself(final aSTCore astCore, final String smsAuthTicket) {
        LogUtil.d("#debug#", "NativeAPIRequestWorker.sendSmsAuthTicketOneself()  Sending SMS ...");

        // Unregisters any receiver left from an earlier send so only one sent-status receiver is
        // registered.
        cancelSendSmsSendingCheck();
        final String mdn = mNativeAPIRequestInfo.getInfo("mdn");

        // The action is built from the package name so it is specific to this app; the same string
        // is used for the pending intent and the filter.
        final String action = mContext.getPackageName() + "_SENT_SMS";
        final PendingIntent sentPendingIntent = PendingIntent.getBroadcast(mContext.getApplicationContext(), 0, new Intent(action), 0);

        mSendSmsAuthTicketReceive = new SendSmsAuthTicketReceiver();
        mContext.registerReceiver(mSendSmsAuthTicketReceive, new IntentFilter(action));

        // No delivery intent is passed; only the sent status reaches SendSmsAuthTicketReceiver,
        // whose failures abort the wait started below.
        final aSTCoreResult resultForSendSMS = astCore.sendSmsAuthTicket(smsAuthTicket, sentPendingIntent, null, new GenericCallback<Void>() {
            @Override
            public void onSuccess(final Void result) {
            }

            @Override
            public void onFailure(final aSTCoreResult result) {
                finishRequest(result, new String[][] {{"mdn", mdn}}, true);
            }
        });

        if (resultForSendSMS.getCode() == aSTCoreResult.CODE_OK) {
            userLoginBySMSFromAuthTicketResult(astCore, smsAuthTicket, "", false, false, SEND_SMS_AUTHENTICATION_ONESELF_TIMEOUT);
        } else {
            finishRequest(resultForSendSMS, new String[][] {{"mdn", mdn}}, true);
        }
    }

    /**
     * Stops the sent-status receiver, polling and deadline before replying, so a later failure
     * callback finds no deadline and is ignored.
     */
    private void abortSendSMSAuthentication() {
        LogUtil.e("#debug#", "NativeAPIRequestWorker  ### abort Send SMS Authentication. ###");
        cancelSendSmsSendingCheck();
        cancelUserLoginBySMSFromAuthTicketResult();

        finishRequest(NativeAPIRequestJsResultCode.SENDING_SMS_ERROR, null);
    }

    /**
     * Stops the spy but keeps the object; initParams and cleanUp also set it to null.
     */
    private synchronized void cancelActivitySpy() {
        if (mActivitySpy != null) {
            mActivitySpy.stop();
        }
    }

    private synchronized void cancelSendSmsSendingCheck() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; that is logged and the field keeps its value.
        try {
            if (mSendSmsAuthTicketReceive != null) {
                mContext.unregisterReceiver(mSendSmsAuthTicketReceive);
                mSendSmsAuthTicketReceive = null;
            }
        } catch (final IllegalArgumentException e) {
            LogUtil.printStackTrace(e);
        }
    }

    /**
     * Clears any earlier retriever receiver and timer first so two waits never share these fields.
     */
    private void doReceiveSMSAuthentication(final aSTCore astCore, final Map<String, String> params, final String mdn, final boolean useCachedMDN) {
        LogUtil.d("#debug#", "NativeAPIRequestWorker.doReceiveSMSAuthentication()  Start Receive SMS Authentication.");

        cancelReceiveSMSAuthentication();

        // The SMS Retriever path needs Google Play services; without them the request fails with
        // SMS_RECEIVING_ERROR and no SMS login starts.
        if (supportedPlayServices()) {
            startSmsRetriever(astCore, params, mdn, useCachedMDN);
        } else {
            LogUtil.e("#debug#", "NativeAPIRequestWorker.doReceiveSMSAuthentication()  Unsupported Google Play Services.");
            finishRequest(NativeAPIRequestJsResultCode.SMS_RECEIVING_ERROR, null);
        }
    }

    private void startReceiveSMSAuthentication(final aSTCore astCore, final Map<String, String> params, final String mdn) {
        final String smsFormat = getRequestParam(params, "smsFormat", false);

        final String formatPayload = getRequestParam(params, "formatPayload", false);
        final String encodedPayload = getUserLoginByReceiveSMSFormat(formatPayload, false);

        final aSTCoreResult result = astCore.userLoginByReceiveSMS(smsFormat, mdn, encodedPayload, true, true, new astCoreCallback() {
            @Override
            public void onResult(final aSTCoreResult result, final String smsAuthTicket) {
                finishRequest(result, new String[][]{{"mdn", mNativeAPIRequestInfo.getInfo("mdn")}}, true);
            }
        });

        finishRequest(result, false);
    }

    /**
     * Starts the SMS Retriever client; success and failure arrive later through the task
     * listeners, and the receiver is registered only in the success listener, once the retriever
     * is listening.
     */
    private void startSmsRetriever(final aSTCore astCore, final Map<String, String> params, final String mdn, final boolean useCachedMDN) {
        LogUtil.d("#debug#", "NativeAPIRequestWorker.doReceiveSMSAuthentication()  Start Receive SMS Authentication by SMS Retriever API.");

        // Starts SMS Retriever.
        final Task<Void> task = SmsRetriever.getClient(mContext).startSmsRetriever();
        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(final Void aVoid) {
                // A fresh holder for each wait, so a ticket from an earlier SMS cannot be read as
                // this one's.
                mReceiveSMSAuthentication = new ReceiveSMSAuthentication();

                // Registers to receive Intent.
                mSmsRetrieverClientBroadcastReceiver = new SmsRetrieverClientBroadcastReceiver();
                final IntentFilter filter = new IntentFilter();
                filter.addAction(SmsRetriever.SMS_RETRIEVED_ACTION);
                mContext.registerReceiver(mSmsRetrieverClientBroadcastReceiver, filter);

                // Execute smsAuthTicket receiving.
                try {
                    // Runs after registration because that method requires both the receiver and
                    // the holder to be set.
                    final aSTCoreResult result = userLoginByReceiveSMSForSMSRetrieverAPI(astCore, params, mdn, useCachedMDN);
                    if (result.getCode() != aSTCoreResult.CODE_OK) {
                        abortReceiveSMSAuthentication(result);
                    }
                } catch (final RuntimeException e) {
                    // Any runtime exception, including the NullPointerException from the state
                    // check in userLoginByReceiveSMSForSMSRetrieverAPI, ends the wait with a plain
                    // failure.
                    abortReceiveSMSAuthentication();
                }
            }
        });
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(final Exception e) {
                LogUtil.e("#debug#", "NativeAPIRequestWorker.doReceiveSMSAuthentication()  failed to SMS Authentication by SMS Retriever API.");
                // If the retriever cannot start, the receive-SMS login is still requested, without
                // the app signature.
                recoveryForSmsRetriever(astCore, params, mdn, useCachedMDN);
            }
        });
    }

    /**
     * Same login request as the retriever path, but the payload carries no signature line and no
     * receiver is registered, so the SMS is not read by the app.
     */
    private void recoveryForSmsRetriever(final aSTCore astCore, final Map<String, String> params, final String mdn, final boolean useCachedMDN) {
        LogUtil.d("#debug#", "NativeAPIRequestWorker.recoveryForSmsRetriever()  Start Receive SMS Authentication.");

        final String smsFormat = getRequestParam(params, "smsFormat", false);
        final String formatPayload = getRequestParam(params, "formatPayload", false);
        final String encodedPayload = getUserLoginByReceiveSMSFormat(formatPayload, false);
        final aSTCoreResult result = astCore.userLoginByReceiveSMS(smsFormat, mdn, encodedPayload, useCachedMDN, true, new astCoreCallback() {
            @Override
            public void onResult(final aSTCoreResult result, final String smsAuthTicket) {
                // A successful core result is still reported to the page as
                // SMS_RECEIVING_TIMEOUT_ERROR, since nothing on this path reads the SMS.
                if (result.getCode() == aSTCoreResult.CODE_OK) {
                    finishRequest(NativeAPIRequestJsResultCode.SMS_RECEIVING_TIMEOUT_ERROR, null, new String[][]{{"mdn", mNativeAPIRequestInfo.getInfo("mdn")}});
                } else {
                    finishRequest(result, new String[][]{{"mdn", mNativeAPIRequestInfo.getInfo("mdn")}}, true);
                }
            }
        });

        // Replies only when the core call failed to start.
        finishRequest(result, false);
    }

    private boolean supportedPlayServices() {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mContext) == ConnectionResult.SUCCESS;
    }

    /**
     * Setting the holder to null first makes isAlreadyNotifyForUserLoginByReceiveSMS true, so a
     * pending timer task does not send a second reply.
     */
    private synchronized void abortReceiveSMSAuthentication() {
        LogUtil.e("#debug#", "NativeAPIRequestWorker  ### abort ReceiveS SMS Authentication. ###");
        mReceiveSMSAuthentication = null;
        cancelReceiveSMSAuthentication();
        finishRequest(InternalResult.FAILED);
    }

    /**
     * Same clean-up as the version without arguments, but the page receives the core's result
     * instead of a plain failure.
     */
    private synchronized void abortReceiveSMSAuthentication(final aSTCoreResult result) {
        LogUtil.e("#debug#", "NativeAPIRequestWorker  ### abort ReceiveS SMS Authentication. ###");
        mReceiveSMSAuthentication = null;
        cancelReceiveSMSAuthentication();
        finishRequest(result);
    }

    private synchronized void cancelReceiveSMSTimer() {
        if (mReceiveSMSAuthenticationTimer != null) {
            mReceiveSMSAuthenticationTimer.cancel();
            mReceiveSMSAuthenticationTimer = null;
        }
    }

    /**
     * Cancels the 5000 ms timer and unregisters the retriever receiver together; as with the
     * sent-status receiver, an unregister error is only logged.
     */
    private synchronized void cancelReceiveSMSAuthentication() {
        cancelReceiveSMSTimer();

        try {
            if (mSmsRetrieverClientBroadcastReceiver != null) {
                mContext.unregisterReceiver(mSmsRetrieverClientBroadcastReceiver);
                mSmsRetrieverClientBroadcastReceiver = null;
            }
        } catch (final IllegalArgumentException e) {
            LogUtil.printStackTrace(e);
        }
    }

    /**
     * Builds the SMS text the server is asked to send, returned as a Base64 payload; the text
     * always starts with "<#> ".
     */
    private String getUserLoginByReceiveSMSFormat(final String receiveSmsFormat, final boolean isSignatureAdded) {
        // SMS Retriever API Add a "<#> " at beginning of text.

        String encodeReceiveSmsFormat = "";
        try {
            // Each % not followed by two hex digits becomes %25 first, so URLDecoder does not
            // reject it: "50%off %41" becomes "50%25off %41" and decodes to "50%off A".
            encodeReceiveSmsFormat = URLDecoder.decode(receiveSmsFormat.replaceAll("%(?![0-9a-fA-F]{2})", "%25"), "UTF-8");
        } catch (final UnsupportedEncodingException e) {
            LogUtil.printStackTrace(e);
            // Reached only when UTF-8 is reported as unsupported.
            encodeReceiveSmsFormat = USER_LOGIN_BY_RECEIVE_SMS_FORMAT_FALLBACK;
        }

        // If it's using SMS Retriever API, add a signature.
        String smsBody = "<#> " + encodeReceiveSmsFormat;
        // The SMS Retriever matches an incoming SMS to the app by the app hash in the text, so the
        // first signature from NativeAPIRequestHashCoedGenerator is added on its own line.
        if (isSignatureAdded) {
            smsBody += "\n" + NativeAPIRequestHashCoedGenerator.getAppSignatures(mContext).get(0);
        }

        // URL-safe, unpadded and unwrapped, so the payload is one token of safe characters; the
        // bytes use the platform default charset.
        return Base64.encodeToString(smsBody.getBytes(), Base64.URL_SAFE|Base64.NO_PADDING|Base64.NO_WRAP);
    }

    /**
     * Requests the receive-SMS login with the signed payload and, once the server has accepted it,
     * gives the retriever broadcast 5000 ms to arrive.
     */
    private aSTCoreResult userLoginByReceiveSMSForSMSRetrieverAPI(final aSTCore astCore, final Map<String, String> params, final String mdn, final boolean useCachedMDN) {
        // Check an internal state.
        if ((mSmsRetrieverClientBroadcastReceiver == null) || (mReceiveSMSAuthentication == null)) {
            // throw null raises a NullPointerException, which startSmsRetriever catches and turns
            // into an aborted wait.
            throw null;
        }

        final String smsFormat = getRequestParam(params, "smsFormat", false);
        final String formatPayload = getRequestParam(params, "formatPayload", false);
        // The signature is added to the payload here and the core call below is told so through
        // isSignatureAdded.
        final String encodedPayload = getUserLoginByReceiveSMSFormat(formatPayload, true);
        final boolean isSignatureAdded  = true;
        final aSTCoreResult result = astCore.userLoginByReceiveSMS(smsFormat, mdn, encodedPayload, useCachedMDN, isSignatureAdded, new astCoreCallback() {
            @Override
            public void onResult(final aSTCoreResult result, final String smsAuthTicket) {
                if (result.getCode() == aSTCoreResult.CODE_OK) {
                    // If the broadcast was handled before the server answered, or the wait was
                    // cancelled, no timer is started.
                    if (!isAlreadyNotifyForUserLoginByReceiveSMS()) {
                        final TimerTask timerTask = new TimerTask() {
                            @Override
                            public void run() {
                                // The task runs on the Timer thread, so the check and reply move
                                // to the main looper, where the receiver also runs; a broadcast
                                // handled first makes this check return.
                                final Handler handler = new Handler(Looper.getMainLooper());
                                handler.post(new Runnable() {
                                    public void run() {
                                        LogUtil.e("#debug#",  "NativeAPIRequestWorker.userLoginByReceiveSMS()  ### timeout ###");

                                        // Has already call back has been invoked?
                                        if (isAlreadyNotifyForUserLoginByReceiveSMS()) {
                                            return;
                                        }

                                        cancelReceiveSMSAuthentication();
                                        finishRequest(NativeAPIRequestJsResultCode.SMS_RECEIVING_TIMEOUT_ERROR, null);

                                        // Cleared so later checks and requestMDNAuthCheck see no
                                        // active wait.
                                        mReceiveSMSAuthentication = null;
                                    }
                                });
                            }
                        };
                        mReceiveSMSAuthenticationTimer = new Timer();
                        mReceiveSMSAuthenticationTimer.schedule(timerTask, RECEIVE_SMS_AUTHENTICATION_WAIT_BROADCAST_RECEIVER_TIMEOUT);
                    }
                } else {
                    // A failed start on the server side ends the wait and reports that result.
                    abortReceiveSMSAuthentication(result);
                }
            }
        });

        return result;
    }

    /**
     * True when the receiver or the holder has been released or the broadcast was already handled;
     * in each case a reply has gone or the wait was cancelled.
     */
    private boolean isAlreadyNotifyForUserLoginByReceiveSMS() {
        return ((mSmsRetrieverClientBroadcastReceiver == null) || (mReceiveSMSAuthentication == null) || mReceiveSMSAuthentication.isNotification());
    }

    /**
     * Shared by the send-by-self, send-by-user and receive-SMS flows: it starts the ticket login,
     * retries on subcode 3201 and arms an overall deadline of timeout milliseconds. posMdn, the
     * account mdn, is what the replies report, while mdn is what the core authenticates with, ""
     * in the send flows.
     */
    private void userLoginBySMSFromAuthTicketResult(final aSTCore astCore, final String smsAuthTicket, final String mdn, final boolean useCachedMDN, final boolean isSuccessfulSite, final long timeout) {
        final String posMdn = mNativeAPIRequestInfo.getInfo("mdn");

        // Cancels any earlier polling and deadline so callbacks from a previous attempt find no
        // deadline and stop.
        initSendSMSAuthentication();

        mUserLoginBySMSFromAuthTicketCallback = new GenericCallback<Integer>() {
            @Override
            public void onSuccess(final Integer cntrctKbn) {
                LogUtil.d("#debug#", "NativeAPIRequestWorker.userLoginBySMSFromAuthTicketResult()  Finish SMS Authentication.");

                // Releases the sent-status receiver, polling and deadline before replying so
                // nothing fires afterwards.
                cancelSendSmsSendingCheck();
                cancelUserLoginBySMSFromAuthTicketResult();

                finishRequest(aSTCoreResult.OK, new String[][] {{"mdn", posMdn}, {"cntrctKbn", toStringForCntrctKbn(cntrctKbn)}}, true);
            }

            @Override
            public void onFailure(final aSTCoreResult result) {
                LogUtil.e("#debug#", "Result of userLoginBySMSFromAuthTicket() = " + result);

                // The deadline is cleared on timeout, success, abort and other failures, so
                // failures after any of those are dropped; this also drops a failure reported
                // before the deadline below has been set.
                if (mUserLoginBySMSFromAuthTicketTimer == null) {
                    return;
                }

                // Subcode 3201 keeps the wait going: the result is recorded and another attempt is
                // posted. Example: with a 30000 ms deadline, attempts repeat about every 500 ms
                // plus the server time until one succeeds, one fails otherwise, or the deadline
                // fires.
                if (isServerResponseError(result, 3201)) {
                    setLastASTCoreResult(result);

                    final Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        public void run() {
                            doSMSPolling(astCore, smsAuthTicket, mdn, useCachedMDN, isSuccessfulSite);
                        }
                    });
                } else {
                    cancelSendSmsSendingCheck();
                    cancelUserLoginBySMSFromAuthTicketResult();

                    finishRequest(result, new String[][] {{"mdn", posMdn}}, true);
                }
            }
        };
        // If the first attempt cannot start, the reply is sent and no deadline is armed.
        final aSTCoreResult result = astCore.userLoginBySMSFromAuthTicket(smsAuthTicket, mdn, useCachedMDN, isSuccessfulSite, mUserLoginBySMSFromAuthTicketCallback);

        if (result.getCode() != aSTCoreResult.CODE_OK) {
            finishRequest(result, new String[][] {{"mdn", posMdn}}, true);
            return;
        }

        // Runs on a Timer thread; it cancels polling and the deadline first so later failure
        // callbacks are ignored, then replies with a code chosen by the authentication type.
        final TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                LogUtil.e("#debug#", "NativeAPIRequestWorker.userLoginBySMSFromAuthTicketResult()  ### timeout ###");
                cancelUserLoginBySMSFromAuthTicketResult();

                NativeAPIRequestJsResultCode code = NativeAPIRequestJsResultCode.UNKNOWN;
                // Any type other than the two SMS ones leaves UNKNOWN.
                switch (mNetworkAuthenticationType) {
                    case "SendSMSAuth":
                        code = NativeAPIRequestJsResultCode.SENDING_SMS_ERROR;
                        break;
                    case "ReceiveSMSAuth":
                        code = NativeAPIRequestJsResultCode.SMS_RECEIVING_ERROR;
                        break;
                }

                finishRequest(code, null);
            }
        };
        mUserLoginBySMSFromAuthTicketTimer = new Timer();
        mUserLoginBySMSFromAuthTicketTimer.schedule(timerTask, timeout);
    }

    /**
     * Each poll is a one-shot timer, and only the callback's next 3201 failure schedules another,
     * so at most one poll is pending.
     */
    private void doSMSPolling(final aSTCore astCore, final String smsAuthTicket, final String mdn, final boolean useCachedMDN, final boolean isSuccessfulSite) {
        LogUtil.d("#debug#", "Start SMS polling.");
        cancelSMSPolling();

        final TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {

                // Reuses the shared callback, so a poll's result follows the same success, retry
                // and failure rules as the first attempt.
                final aSTCoreResult result = astCore.userLoginBySMSFromAuthTicket(smsAuthTicket, mdn, useCachedMDN, isSuccessfulSite, mUserLoginBySMSFromAuthTicketCallback);
                if (result.getCode() != aSTCoreResult.CODE_OK) {
                    finishRequest(result, new String[][]{{"mdn", mNativeAPIRequestInfo.getInfo("mdn")}}, true);
                }
            }
        };
        mSMSPollingTimer = new Timer();
        mSMSPollingTimer.schedule(timerTask, SEND_SMS_AUTHENTICATION_POLLING_INTERVAL_TIME);
    }

    /**
     * Stopping both timers and setting the deadline to null is what makes the failure callback
     * drop later results.
     */
    private synchronized void cancelUserLoginBySMSFromAuthTicketResult() {
        cancelSMSPolling();

        if (mUserLoginBySMSFromAuthTicketTimer != null) {
            mUserLoginBySMSFromAuthTicketTimer.cancel();
            mUserLoginBySMSFromAuthTicketTimer = null;
        }
    }

    private synchronized void cancelSMSPolling() {
        if (mSMSPollingTimer != null) {
            mSMSPollingTimer.cancel();
            mSMSPollingTimer = null;
        }
    }

    /**
     * Authenticates the stored ID and branches on the result: an unset password, success, a
     * registration request (subcode 3316) or a failure each send a different reply.
     */
    private void requestIDAuth(final aSTCore astCore, final Map<String, String> params, final NativeAPIRequestCallback callback) {
        // The pattern of most core-backed handlers: startRequest registers the request and
        // initialises the core, a failed start is replied to at once, and the trailing
        // finishRequest(result, false) replies only if the core call could not start, leaving the
        // reply to its callbacks.
        final aSTCoreResult preResult = startRequest("requestIDAuth", astCore, params, null, callback);
        if (preResult.getCode() != aSTCoreResult.CODE_OK) {
            finishRequest(preResult, true);
            return;
        }

        // A missing parameter is "", so only the exact value "true" enables the password-unset
        // branch.
        final String param = getRequestParam(params, "setIDIfPasswordIsSet", false);
        final boolean setIDIfPasswordIsSet = param.equals("true");

        final aSTCoreResult result = astCore.auIDAuth(new astCoreCallback() {
            @Override
            public void onResult(final aSTCoreResult result, final String url) {
                LogUtil.e("#debug#", "NativeAPIRequestWorker.updateNativeAPIRequestInfo() auIDAuth.onResult()  @-- result = " + LoginManager.getResult(result));

                final aSTCoreResult token;
                // When the password is unset and the page asked for it, the account data is
                // refreshed with the cached token and the original PASSWORD_UNSETTING result is
                // replied with the mdn as auIDAlias and settingType "changePassword".
                if ((result.getCode() == aSTCoreResult.CODE_PASSWORD_UNSETTING) && setIDIfPasswordIsSet) {
                    token = updateNativeAPIRequestInfo(astCore, true, new aSTCoreRequestCallback() {
                        @Override
                        public void onComplete(final aSTCoreResult updateResult) {
                            if (updateResult.getCode() == aSTCoreResult.CODE_OK) {
                                setInfo("settingType", "changePassword");
                                finishRequest(result, new String[][] {{"auIDAlias", mNativeAPIRequestInfo.getInfo("mdn")}}, true);
                            } else {
                                if (NativeAPIRequestResultHelper.isAstCoreFatalError(updateResult)) {
                                    finishRequest(updateResult, true);
                                } else {
                                    finishRequest(aSTCoreResult.UNKNOWN_ERROR, true);
                                }
                            }
                        }
                    });
                } else if (result.getCode() == aSTCoreResult.CODE_OK) {
                    setInfo("settingType", "changePassword");
                    final aSTCore.auIDAttributeInfo info = new aSTCore.auIDAttributeInfo();
                    // Uses the core held by LoginManager rather than the astCore argument.
                    token = LoginManager.getInstance().getASTCore().getIDAttribute(info, true, new IDAttributeCallback() {
                        @Override
                        public void onSuccess(final String userInfoUrl) {
                            // We judge by whether or not it is between PPM agreement.
                            if (info.allDisagreeInfolist != null && info.allDisagreeInfolist.length > 0) {
                                // With rules still to be agreed to, only part of the account data
                                // is stored and the page receives NOT_PPM_AGREEMENT; the list is
                                // kept for a later requestAgreeToTerm.
                                finishRequestForPPMAgreement(info);
                            } else {
                                // The same fields that updateNativeAPIRequestInfo copies, written
                                // straight from this fetch.
                                setInfo("id", info.auid);
                                setInfo("mdn", info.mdnMain);
                                setInfo("cntrctKbn", toStringForCntrctKbn(info.cntrctKbn));
                                setInfo("loginableaddr", info.loginableaddr);

                                setInfo("birthday", info.birthdate);
                                setInfo("nickname", info.nickname);
                                setInfo("mdnMain", info.mdnMain);
                                setInfo("mdnNormal", info.mdnNormal);
                                setInfo("ezmailaddr", info.ezmailaddr);
                                setInfo("emailaddr", info.emailaddr);
                                finishRequest(aSTCoreResult.OK, new String[][] {{"auIDAlias", mNativeAPIRequestInfo.getInfo("mdn")}}, true);
                            }
                        }

                        @Override
                        public void onEmailList(final String[] emailList) {
                            LogUtil.d("#debug#", "NativeAPIRequestWorker.requestIDAuth() " +
                                    "getIDAttribute().onEmailList()");

                            // Create aSTCoreResult object expressing FATAL error.
                            final int code         = 27;
                            final int subcode      = 3061;
                            final String description = "";
                            final aSTCoreResult temporaryresult = new aSTCoreResult(code, subcode, description);

                            finishRequest(temporaryresult);
                        }

                        @Override
                        public void onFailure(final aSTCoreResult result) {
                            if (NativeAPIRequestResultHelper.isAstCoreFatalError(result)) {
                                finishRequest(result, true);
                            } else {
                                finishRequest(aSTCoreResult.UNKNOWN_ERROR, true);
                            }
                        }
                    });
                } else if (isServerResponseError(result, 3316)) {
                    // On server subcode 3316 the user's MDN is fetched and kept as
                    // mRegistrationAlias for a following requestIDRegist.
                    token = astCore.getUserMDN(new astCoreCallback() {
                        @Override
                        public void onResult(final aSTCoreResult result, final String output) {
                            LogUtil.e("#debug#", "NativeAPIRequestWorker.updateNativeAPIRequestInfo() getUserMDN.onResult()  @-- result = " + LoginManager.getResult(result));

                            if (result.getCode() == aSTCoreResult.CODE_OK) {
                                if (output != null) {
                                    mRegistrationAlias = output;
                                } else {
                                    finishRequest(InternalResult.FAILED);
                                    return;
                                }

                                // The alias becomes the mdn, settingType becomes registerID and
                                // the id is blanked before the page receives
                                // REQUEST_AU_ID_REGISTRATION.
                                setInfo("mdn", mRegistrationAlias);
                                setInfo("settingType", "registerID");
                                setInfo("id", "");

                                finishRequest(NativeAPIRequestJsResultCode.REQUEST_AU_ID_REGISTRATION, null, new String[][] {{"auIDAlias", mNativeAPIRequestInfo.getInfo("mdn")}});
                            } else if (NativeAPIRequestResultHelper.isAstCoreFatalError(result)) {
                                finishRequest(result, true);
                            } else {
                                finishRequest(aSTCoreResult.UNKNOWN_ERROR, true);
                            }
                        }
                    });
                } else {
                    finishRequest(result, true);
                    return;
                }

                // token is the start result of whichever nested call ran; only a failed start is
                // replied to here, since the nested callbacks reply otherwise.
                if (token.getCode() != aSTCoreResult.CODE_OK) {
                    finishRequest(token, true);
                }
            }
        });

        finishRequest(result, false);
    }

    /**
     * Registers the MDN kept by requestIDAuth as a new ID with the decoded "pw" password.
     */
    private void requestIDRegist(final aSTCore astCore, final Map<String, String> params, final NativeAPIRequestCallback callback) {
        final aSTCoreResult preResult = startRequest("requestIDRegist", astCore, params, null, callback);
        if (preResult.getCode() != aSTCoreResult.CODE_OK) {
            finishRequest(preResult, true);
            return;
        }

        // Without the alias from requestIDAuth the request fails before calling the core.
        if (mRegistrationAlias == null) {
            finishRequest(InternalResult.FAILED);
            return;
        }

        final String password = getRequestParam(params, "pw", true);

        final aSTCoreResult result = astCore.registerAuID(mRegistrationAlias, password, new GenericCallback<Void>() {
            @Override
            public void onSuccess(final Void result) {
                // The operation is cleared whatever the outcome.
                clearRequestOperation();
                finishRequest(aSTCoreResult.OK);
            }

            @Override
            public void onFailure(final aSTCoreResult result) {
                clearRequestOperation();
                finishRequest(result);
            }
        });

        finishRequest(result, false);
    }

    /**
     * Checks that custom tabs can be used, then fetches the provider metadata.
     */
    private void getOIDCMetaData(final aSTCore astCore, final Map<String, String> params, final RequestParamGetOIDCMetaData param, final NativeAPIRequestCallback callback) {
        final aSTCoreResult preResult = startRequest("getOIDCMetaData", astCore, params, null, callback);
        if (preResult.getCode() != aSTCoreResult.CODE_OK) {
            finishRequest(preResult, true);
            return;
        }

        final OidcCustomTabsHelper oidcCustomTabsHelper = OidcCustomTabsHelper.getInstance();

        // Both custom-tab checks must pass before any network call, and each failure has its own
        // client error.
        if (!oidcCustomTabsHelper.isChromeEnabled(mContext)) {
            finishRequest(aSTCoreResult2.CLIENT_ERROR_CUSTOM_TABS_INVALID, true);
            return;
        }

        if (!oidcCustomTabsHelper.canChromeUseForCustomTabs(param.mActivity)) {
            finishRequest(aSTCoreResult2.CLIENT_ERROR_CUSTOM_TABS_OLD_VERSION, true);
            return;
        }

        doGetOIDCMetaData();
    }

    /**
     * Fetches the metadata from OidcParam's metadata URL and stores only authorization_endpoint in
     * OidcParam.
     */
    private void doGetOIDCMetaData() {
        final NativeAPIRequestHttpConnection connection = new NativeAPIRequestHttpConnection(new NativeAPIRequestHttpConnection.AsyncCallback() {
            @Override
            public void onCancelled() {
                LogUtil.d("#debug#", " HttpConnection Cancelled");
                // A cancelled connection is reported as not reachable.
                finishRequest(aSTCoreResult2.CLIENT_ERROR_NOT_REACHABLE, true);
            }

            @Override
            public void onPostExecute(final String result) {

                try {
                    if (Util.isStringValid(result)) {
                        final JSONObject jsonResponse = new JSONObject(result);
                        // getString throws JSONException when the key is missing, which the catch
                        // turns into UNKNOWN, the same reply as an empty body or an empty
                        // endpoint.
                        final String endPointAuthorization = jsonResponse.getString("authorization_endpoint");

                        if (Util.isStringValid(endPointAuthorization)) {
                            OidcParam.getInstance().setAuthorizationEndpoint(endPointAuthorization);
                            finishRequest(NativeAPIRequestJsResultCode.SUCCESS, null);
                        } else {
                            finishRequest(NativeAPIRequestJsResultCode.UNKNOWN, null);
                        }
                        LogUtil.d("#debug#", " HttpConnection endpoint:" + endPointAuthorization);
                    } else {
                        finishRequest(NativeAPIRequestJsResultCode.UNKNOWN, null);
                    }
                } catch (final JSONException e) {
                    LogUtil.printStackTrace(e);
                    finishRequest(NativeAPIRequestJsResultCode.UNKNOWN, null);
                }
            }
        });

        connection.execute(OidcParam.getOidcOpMetadataAuReqUrl(mContext));
    }


    /**
     * api is passed in because three request names share this handler and checkParams must compare
     * against the one the page sent.
     */
    private void loadURLForOIDCAuthzAuReq(final aSTCore astCore, final Map<String, String> params, final String api, final RequestParamLoadURLForOIDCAuthzAuReq param, final OIDCAuthzAuReqUrlType oidcAuthzAuReqUrlType, final NativeAPIRequestCallback callback) {
        final aSTCoreResult preResult = startRequest(api, astCore, params, null, callback);
        if (preResult.getCode() != aSTCoreResult.CODE_OK) {
            finishRequest(preResult, true);
            return;
        }

        doloadURLForOIDCAuthzAuReq(param.mActivity, oidcAuthzAuReqUrlType);
    }

    /**
     * An empty or null URL fails the request without opening anything.
     */
    private void doloadURLForOIDCAuthzAuReq(final Activity activity, final OIDCAuthzAuReqUrlType oidcAuthzAuReqUrlType) {
        String reqUrl = null;
        switch (oidcAuthzAuReqUrlType) {
            case DEFAULT_URL_TYPE:
                reqUrl = OidcParam.getInstance().getOidcAuthzAuReqUrlDefault(activity);
                break;
            case ANOTHER_ID_URL_TYPE:
                reqUrl = OidcParam.getInstance().getOidcAuthzAuReqUrlForAnotherId(activity);
                break;
            case REGISTER_ID_URL_TYPE:
                reqUrl = OidcParam.getInstance().getOidcAuthzAuReqUrlForRegisterId(activity);
                break;
            default:
                break;
        }

        if (!Util.isStringValid(reqUrl)) {
            finishRequest(InternalResult.FAILED);
            return;
        }
        LogUtil.d("#debug-oidc#", " doloadURLForOIDCAuthzAuReq urlType:" + oidcAuthzAuReqUrlType + " reqUrl:" + reqUrl);

        final OidcCustomTabsHelper oidcCustomTabsHelper = OidcCustomTabsHelper.getInstance();
        // The custom tab is opened and SUCCESS is replied at once; the authorization result is
        // collected later from OidcParam's scheme parameters by getAstAuOneTokenOIDC.
        oidcCustomTabsHelper.lunchCustomTabs(reqUrl, activity);

        finishRequest(NativeAPIRequestJsResultCode.SUCCESS, null);
    }

    private void getAstAuOneTokenOIDC(final aSTCore astCore, final Map<String, String> params, final NativeAPIRequestCallback callback) {
        final aSTCoreResult preResult = startRequest("getAstAuOneTokenOIDC", astCore, params, null, callback);
        if (preResult.getCode() != aSTCoreResult.CODE_OK) {
            finishRequest(preResult, true);
            return;
        }

        doGetAstAuOneTokenOIDC(astCore);
    }

    /**
     * Finishes the authorization started by loadURLForOIDCAuthzAuReq: it checks the response read
     * from the scheme, trades the code for a token, then loads the account attributes.
     */
    private void doGetAstAuOneTokenOIDC(final aSTCore astCore) {
        final OidcParam oidcParam = OidcParam.getInstance();

        // reset isSchemaFromOidc flag
        oidcParam.setIsSchemaFromOidc(false);
        // An error description in the response ends the flow: the value HNY31004 becomes
        // CANCEL_ERROR with an empty message, and any other value becomes UNKNOWN.
        final String errordescription = oidcParam.getSchemeParamFor13i().errorDescription;
        if (Util.isStringValid(errordescription)) {
            if (errordescription.equals("HNY31004")) {
                finishRequest(NativeAPIRequestJsResultCode.CANCEL_ERROR, "");
            } else {
                finishRequest(NativeAPIRequestJsResultCode.UNKNOWN, null);
            }
            return;
        }


        // The code, the state and a passing state check are all required before the token
        // exchange; any failure replies UNKNOWN.
        final String codeFromScheme = oidcParam.getSchemeParamFor13i().authzResCode;

        if (!Util.isStringValid(codeFromScheme)) {
            LogUtil.d("#debug-oidc#", " doGetAuOneTokenOidc codeFromScheme is invalid");
            finishRequest(NativeAPIRequestJsResultCode.UNKNOWN, null);
            return;
        }

        final String stateFromScheme = oidcParam.getSchemeParamFor13i().authzResStat;
        if (!Util.isStringValid(stateFromScheme)) {
            LogUtil.d("#debug-oidc#", " doGetAuOneTokenOidc codeFromScheme is stateFromScheme");
            finishRequest(NativeAPIRequestJsResultCode.UNKNOWN, null);
            return;
        }

        // The response state must pass OidcParam.isValidState.
        if (!oidcParam.isValidState(stateFromScheme)) {
            LogUtil.d("#debug-oidc#", " doGetAuOneTokenOidc state different stateFromScheme:" + stateFromScheme);
            finishRequest(NativeAPIRequestJsResultCode.UNKNOWN, null);
            return;
        }

        // Trades the code using the redirect URI, client id and code verifier that OidcParam
        // holds.
        final aSTCoreResult result = astCore.getiAstAuOneTokenOIDC(codeFromScheme,
                oidcParam.getParamFor13i().redirectUri,
                oidcParam.getParamFor13i().clientId,
                oidcParam.getParamFor13i().codeVerifier,
                new GenericCallback<Void>() {
                    @Override
                    public void onSuccess(final Void result) {
                        final aSTCore.auIDAttributeInfo info = new aSTCore.auIDAttributeInfo();
                        final aSTCoreResult token = LoginManager.getInstance().getASTCore().getIDAttribute(info, true, new IDAttributeCallback() {
                            @Override
                            public void onSuccess(final String userInfoUrl) {
                                // Check PPM agreement, except when linking the ID to a contract.
                                if (info.allDisagreeInfolist != null && info.allDisagreeInfolist.length > 0
                                        && !oidcParam.isRequestOperationLinkIdToContract()) {
                                    finishRequestForPPMAgreement(info);
                                } else {
                                    setInfo("id", info.auid);
                                    setInfo("mdn", info.mdnMain);
                                    setInfo("cntrctKbn", toStringForCntrctKbn(info.cntrctKbn));
                                    setInfo("loginableaddr", info.loginableaddr);

                                    setInfo("birthday", info.birthdate);
                                    setInfo("nickname", info.nickname);
                                    setInfo("mdnMain", info.mdnMain);
                                    setInfo("mdnNormal", info.mdnNormal);
                                    setInfo("ezmailaddr", info.ezmailaddr);
                                    setInfo("emailaddr", info.emailaddr);
                                    // for OIDC link id to contract
                                    if (oidcParam.isRequestOperationLinkIdToContract()) {
                                        // The link-to-contract reply replaces the usual success,
                                        // and the operation is cleared afterwards; the account
                                        // data above is stored either way.
                                        finishRequest(NativeAPIRequestJsResultCode.LINK_ID_TO_CONTRACT, "");
                                        clearRequestOperation();
                                        return;
                                    }
                                    finishRequest(aSTCoreResult.OK, new String[][]{{"auIDAlias", mNativeAPIRequestInfo.getInfo("mdn")}}, true);
                                }
                            }

                            @Override
                            public void onEmailList(final String[] emailList) {
                                LogUtil.d("#debug#", "NativeAPIRequestWorker.requestIDAuth() " +
                                        "getIDAttribute().onEmailList()");

                                // Create aSTCoreResult object expressing FATAL error.
                                final int code = 27;
                                final int subcode = 3061;
                                final String description = "";
                                final aSTCoreResult temporaryresult = new aSTCoreResult(code, subcode, description);

                                finishRequest(temporaryresult);
                            }

                            @Override
                            public void onFailure(final aSTCoreResult result) {
                                if (NativeAPIRequestResultHelper.isAstCoreFatalError(result)) {
                                    finishRequest(result, true);
                                } else {
                                    finishRequest(aSTCoreResult.UNKNOWN_ERROR, true);
                                }
                            }
                        });
                        // Only a failed start of the attribute fetch is replied to here.
                        if (token.getCode() != aSTCoreResult.CODE_OK) {
                            finishRequest(token, true);
                        }
                        LogUtil.d("#debug-oidc#", "getiAstAuOneTokenOIDC() onSuccess");
                    }

                    @Override
                    public void onFailure(final aSTCoreResult result) {
                        // SubCode Check
                        aSTCoreResult curResult = result;
                        // Detail codes 3005 and 3051 are reported as UNKNOWN_ERROR instead of the
                        // core's result.
                        if ((result.getDetailCode() == 3005) ||
                                (result.getDetailCode() == 3051)) {
                            curResult = aSTCoreResult.UNKNOWN_ERROR;
                        }
                        finishRequest(curResult, true);
                        LogUtil.d("#debug-oidc#", "getiAstAuOneTokenOIDC() onFailure reason" + curResult.getDescription());
                    }
                });
        // Records ManualAuth as the authentication type reported later by saveAuID.
        setAuthTypeForGoogleAnalytics("ManualAuth");
        finishRequest(result, false);
    }

    /**
     * Differs from agreeToTermForShareLogin only in the request name checked.
     */
    private void requestAgreeToTerm(final aSTCore astCore, final Map<String, String> params, final NativeAPIRequestCallback callback) {
        final aSTCoreResult preResult = startRequest("requestAgreeToTerm", astCore, params, null, callback);
        if (preResult.getCode() != aSTCoreResult.CODE_OK) {
            finishRequest(preResult, true);
            return;
        }

        doRequestAgreeToTerm(astCore);
    }

    private void agreeToTermForShareLogin(final aSTCore astCore, final Map<String, String> params, final NativeAPIRequestCallback callback) {
        final aSTCoreResult preResult = startRequest("requestAgreeToTermForShareLogin", astCore, params, null, callback);
        if (preResult.getCode() != aSTCoreResult.CODE_OK) {
            finishRequest(preResult, true);
            return;
        }

        doRequestAgreeToTerm(astCore);
    }

    /**
     * Sends agreement to every rule in mAllDisagreeInfoArray and then refreshes the account data.
     */
    private void doRequestAgreeToTerm(final aSTCore astCore) {
        // Check AllDisagree
        if (mAllDisagreeInfoArray == null || mAllDisagreeInfoArray.length == 0) {
            // Without a stored list there is nothing to agree to.
            finishRequest(aSTCoreResult.UNKNOWN_ERROR, true);
            return;
        }

        // get loginState
        final aSTLoginInfo loginInfo = new aSTLoginInfo();
        final aSTCoreResult getLoginStateResult = astCore.getLoginState(LoginManager.getInstance().getParentCandidates(mContext), loginInfo);
        if (getLoginStateResult.getCode() != aSTCoreResult.CODE_OK) {
            finishRequest(getLoginStateResult, true);
            return;
        }

        final boolean useCachedToken;
        try {
            // The cached token is used only when no ID is set, the same rule getIDAttribute
            // follows.
            useCachedToken = !isIDSetting(loginInfo);
        } catch (final IllegalStateException exception) {
            finishRequest(aSTCoreResult.UNKNOWN_ERROR, true);
            return;
        }

        // Example: one stored rule with rulecode A and ruleNumCode 2 gives a one-element JSON
        // array holding an object with ruleCode A and ruleNumCode 2.
        final String order = createAgreementInfoSets();

        // ----------------------------------------------------------------------
        // getRulesAcptStat
        // ----------------------------------------------------------------------
        final aSTCoreResult result = astCore.getRulesAcptStat(order, useCachedToken, new GenericCallback<Void>() {
            @Override
            public void onSuccess(final Void result) {
                LogUtil.d("#debug#", "getRulesAcptStat() onSuccess");

                // After the agreement is recorded, the account data is refreshed with the same
                // token choice before replying with the mdn as auIDAlias.
                aSTCoreResult token = updateNativeAPIRequestInfo(astCore, useCachedToken, new aSTCoreRequestCallback() {
                    @Override
                    public void onComplete(final aSTCoreResult result) {
                        if (result.getCode() == aSTCoreResult.CODE_OK) {
                            finishRequest(result, new String[][] {{"auIDAlias", mNativeAPIRequestInfo.getInfo("mdn")}}, true);
                        } else {
                            if (NativeAPIRequestResultHelper.isAstCoreFatalError(result)) {
                                finishRequest(result, true);
                            } else {
                                finishRequest(aSTCoreResult.UNKNOWN_ERROR, true);
                            }
                        }
                    }
                });

                if (token.getCode() != aSTCoreResult.CODE_OK) {
                    finishRequest(token, true);
                }
            }

            @Override
            public void onFailure(final aSTCoreResult result) {
                LogUtil.d("#debug#", "getRulesAcptStat() onFailure reason:"+result.getDescription());
                // For failures that LoginManager.needsGetRulesAcptStatSecondaryAction accepts, the
                // reply is the JSON text from getRulesAcptStatSecondaryAction, sent as is and not
                // recorded as the last core result.
                if (LoginManager.needsGetRulesAcptStatSecondaryAction(result)) {
                    final String errorJson = LoginManager.getRulesAcptStatSecondaryAction(result);
                    finishRequest(errorJson);
                } else {
                    finishRequest(result, true);
                }
            }
        });

        finishRequest(result, false);
    }

    /**
     * Relies on the caller having checked that mAllDisagreeInfoArray is non-null and non-empty.
     */
    private String createAgreementInfoSets() {
        final JSONArray arrayList = new JSONArray();
        for(final aSTCore.allDisagreeInfo info: mAllDisagreeInfoArray) {
            final Map<String, String> map = new HashMap<String, String>();
            map.put(DISAGREE_INFO_RULE_CODE, info.rulecode);
            map.put(DISAGREE_INFO_RULE_NUM_CODE, info.ruleNumCode);
            final JSONObject jsonObj = new JSONObject(map);
            arrayList.put(jsonObj);
        }
        return arrayList.toString();
    }

    /**
     * Reports only the outcome of validation and core initialisation.
     */
    private void retAgreeToTermForShareLogin(final aSTCore astCore, final Map<String, String> params, final NativeAPIRequestCallback callback) {
        final aSTCoreResult preResult = startRequest("retAgreeToTermForShareLogin", astCore, params, null, callback);

        finishRequest(preResult, true);
    }

    /**
     * Logs in with the decoded id, password and captcha answer from the page.
     */
    private void auIDLogin(final aSTCore astCore, final Map<String, String> params, final RequestParamAuIDLogin param, final NativeAPIRequestCallback callback) {
        final aSTCoreResult preResult = startRequest("auIDLogin", astCore, params, param, callback);
        if (preResult.getCode() != aSTCoreResult.CODE_OK) {
            finishRequest(preResult, true);
            return;
        }

        // Kept in a field so fallbackAuIDLogin and loadURLForExternal can reuse it without the
        // page sending it again.
        mLoginPassword = getRequestParam(params, "pw", true);
        final String id                = getRequestParam(params, "id", true);
        final String captchaPassword   = getRequestParam(params, "captchaPW", true);
        // param supplies the two WebViews that setWebView hands to the core when the login returns
        // a URL.
        doManualLogin(astCore, id, mLoginPassword, captchaPassword, param.webViewFoClient, param.webViewFoASTCore);
    }

    /**
     * Logs in again with the page's id and the password kept from auIDLogin, without a captcha
     * answer.
     */
    private void fallbackAuIDLogin(final aSTCore astCore, final Map<String, String> params, final RequestParamAuIDLogin param, final NativeAPIRequestCallback callback) {
        final aSTCoreResult preResult = startRequest("fallbackAuIDLogin", astCore, params, param, callback);
        if (preResult.getCode() != aSTCoreResult.CODE_OK) {
            finishRequest(preResult, true);
            return;
        }

        final String id = getRequestParam(params, "id", true);
        // Clearing the operation first means this login never replies LINK_ID_TO_CONTRACT.
        clearRequestOperation();

        doManualLogin(astCore, id, mLoginPassword, "", param.webViewFoClient, param.webViewFoASTCore);
    }

    /**
     * Starts the two-step login, or its captcha variant when the previous attempt asked for a
     * captcha, and handles success, captcha and failure in one callback.
     */
    private void doManualLogin(final aSTCore astCore, final String id, final String password, final String captchaPassword, final WebView forClient, final WebView forASTCore) {
        LogUtil.d("#debug#", "NativeAPIRequestWorker.doManualLogin()  @-- id              = " + id);
        // The password is masked in the log.
        LogUtil.d("#debug#", "NativeAPIRequestWorker.doManualLogin()  @-- password        = " + ((password != null) ? "********" : null));
        LogUtil.d("#debug#", "NativeAPIRequestWorker.doManualLogin()  @-- captchaPassword = " + captchaPassword);

        // Nulls come only from decoding failures or from no stored password; missing parameters
        // arrive as empty strings.
        if ((id == null) || (password == null) || (captchaPassword == null)) {
            finishRequest(InternalResult.FAILED);
            return;
        }

        final auID2stepLoginCallback ascTaCoreLoginCallback = new auID2stepLoginCallback() {
            @Override
            public void onSuccess(final URL url) {
                LogUtil.d("#debug#", "NativeAPIRequestWorker.doManualLogin() auIDLogin.onSuccess()  @-- url = " + url);

                // A URL means the login continues in a WebView; without one the login is complete
                // and SUCCESS is replied.
                if (url != null) {
                    setWebView(astCore, forClient, forASTCore, url);
                } else {
                    finishRequest(NativeAPIRequestJsResultCode.SUCCESS, null);
                }

                // Marks later wowSetIdAttribute calls as an update of an existing ID with an AU_ID
                // token.
                mEmailAuthentication = new EmailAuthentication(id,
                        EmailAuthenticationUseType.UPDATE,
                        EmailAuthenticationTokenType.AU_ID);
            }

            @Override
            public void onNeedCaptcha(final String captchaId, final String captchaUrl, final String captchaWidth, final String captchaHeight) {
                LogUtil.e("#debug#", "NativeAPIRequestWorker.doManualLogin() auIDLogin.onNeedCaptcha()  @-- captchaUrl = " + captchaUrl);

                if ((captchaId == null) || (captchaUrl == null)) {
                    finishRequest(aSTCoreResult.UNKNOWN_ERROR, true);
                    return;
                }

                // Stored for the next call, which sends the captcha id with the user's answer; the
                // page receives AU_ID_AUTHENTICATION_LOCKED with the captcha URL.
                mCaptchaID = captchaId;
                setInfo("captchaURL", captchaUrl);

                finishRequest(NativeAPIRequestJsResultCode.AU_ID_AUTHENTICATION_LOCKED, null, new String[][] {{"captchaURL", captchaUrl}});
                mAuIDLoginState = AuIDLoginState.CAPTCHA;
            }

            @Override
            public void onFailure(final aSTCoreResult result) {
                LogUtil.e("#debug#", "NativeAPIRequestWorker.doManualLogin() auIDLogin.onFailure()  @-- result = " + result);
                // Fatal results also end any pending operation.
                if (NativeAPIRequestResultHelper.isAstCoreFatalError(result)) {
                    clearRequestOperation();
                }
                finishRequest(result, true);
            }
        };

        final aSTCoreResult resultForAuID;
        // In CAPTCHA state the captcha variant is used once and the state returns to
        // TWO_STEP_LOGIN whatever the outcome; a captcha id that initParams has cleared fails the
        // request and resets the state.
        if (mAuIDLoginState.equals(AuIDLoginState.TWO_STEP_LOGIN)) {
            resultForAuID = astCore.auIDLogin(id, password, 0, 0, ascTaCoreLoginCallback);
        } else {
            if (mCaptchaID == null) {
                finishRequest(InternalResult.FAILED);
                mAuIDLoginState = AuIDLoginState.TWO_STEP_LOGIN;
                return;
            }
            resultForAuID = astCore.auIDLogin(id, password, mCaptchaID, captchaPassword, 0, 0, ascTaCoreLoginCallback);
            mAuIDLoginState = AuIDLoginState.TWO_STEP_LOGIN;
        }

        setAuthTypeForGoogleAnalytics("ManualAuth");
        finishRequest(resultForAuID, false);
    }

    /**
     * Makes sure the WebViews reach the core on the main thread; when the login callback arrives
     * on another thread, the call is posted there.
     */
    private void setWebView(final aSTCore astCore, final WebView forClient, final WebView forASTCore, final URL url) {
        if (Looper.getMainLooper() != Looper.myLooper()) {
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    finishRequest(doSetWebView(astCore, forClient, forASTCore, url), false);
                }
            });
        } else {
            finishRequest(doSetWebView(astCore, forClient, forASTCore, url), false);
        }
    }

    /**
     * Passes the WebViews and URL to the core and handles the two things it reports: the end of
     * the WebView flow and a URL to open outside it.
     */
    private aSTCoreResult doSetWebView(final aSTCore astCore, final WebView forClient, final WebView forASTCore, final URL url) {
        return astCore.setWebView(forClient, forASTCore, url, new astWebViewCallback() {
            @Override
            public void onResult(final aSTCoreResult result, final String url) {
                if (result.getCode() == aSTCoreResult.CODE_OK) {
                    // After the WebView flow succeeds the account data is refreshed with the
                    // cached token; OK and fatal results are passed on, others become
                    // UNKNOWN_ERROR, and the operation is cleared in every branch.
                    final aSTCoreResult token = updateNativeAPIRequestInfo(astCore, true, new aSTCoreRequestCallback() {
                        @Override
                        public void onComplete(final aSTCoreResult result) {
                            if ((result.getCode() == aSTCoreResult.CODE_OK) || NativeAPIRequestResultHelper.isAstCoreFatalError(result)) {
                                // A successful login while linking to a contract replies
                                // LINK_ID_TO_CONTRACT instead of the result.
                                if ((result.getCode() == aSTCoreResult.CODE_OK) && mRequestOperation.equals(RequestOperation.LINK_ID_TO_CONTRACT)) {
                                    finishRequest(NativeAPIRequestJsResultCode.LINK_ID_TO_CONTRACT, "");
                                    clearRequestOperation();
                                    return;
                                }
                                finishRequest(result, true);
                            } else {
                                finishRequest(aSTCoreResult.UNKNOWN_ERROR, true);
                            }
                            clearRequestOperation();
                        }
                    });

                    if (token.getCode() != aSTCoreResult.CODE_OK) {
                        finishRequest(token, true);
                    }
                } else {
                    finishRequest(result, true);
                }
            }

            @Override
            public void onOpenURL(final String url) {
                // An empty URL or a failed start fails the request; a successful start sends no
                // reply.
                if ((url == null) || (url.isEmpty())) {
                    finishRequest(InternalResult.FAILED);
                    return;
                }

                final Uri uri = Uri.parse(url);
                final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                try {
                    mContext.startActivity(intent);
                } catch (final RuntimeException e) {
                    finishRequest(InternalResult.FAILED);
                }
            }
        });
    }

    /**
     * Loads the account attributes, stores them in the shared info and returns them to the page as
     * extra keys.
     */
    private void getIDAttribute(final aSTCore astCore, final Map<String, String> params, final NativeAPIRequestCallback callback) {
        final aSTCoreResult preResult = startRequest("getIDAttribute", astCore, params, null, callback);
        if (preResult.getCode() != aSTCoreResult.CODE_OK) {
            finishRequest(preResult, true);
            return;
        }

        // acquires loginState.
        final aSTLoginInfo loginInfo = new aSTLoginInfo();
        // The login state decides the token: when no ID is set, the cached token is used.
        final aSTCoreResult getLoginStateResult = astCore.getLoginState(LoginManager.getInstance().getParentCandidates(mContext), loginInfo);
        if (getLoginStateResult.getCode() != aSTCoreResult.CODE_OK) {
            finishRequest(getLoginStateResult, true);
            return;
        }

        final boolean useCachedToken;
        try {
            useCachedToken = !isIDSetting(loginInfo);
        } catch (final IllegalStateException exception) {
            finishRequest(aSTCoreResult.UNKNOWN_ERROR, true);
            return;
        }

        final aSTCore.auIDAttributeInfo idAttributeInfo = new aSTCore.auIDAttributeInfo();
        final aSTCoreResult result = astCore.getIDAttribute(idAttributeInfo, useCachedToken, new IDAttributeCallback() {
            @Override
            public void onSuccess(final String output) {
                // Copies the attributes directly, then setNativeAPIRequestInfoForActiveIdInfo
                // rewrites id and mdn with nulls turned into "" and adds isSetAuID.
                setInfo("id", idAttributeInfo.auid);
                setInfo("mdn", idAttributeInfo.mdnMain);

                setInfo("birthday", idAttributeInfo.birthdate);
                setInfo("nickname", idAttributeInfo.nickname);
                setInfo("mdnMain", idAttributeInfo.mdnMain);
                setInfo("mdnNormal", idAttributeInfo.mdnNormal);
                setInfo("ezmailaddr", idAttributeInfo.ezmailaddr);
                setInfo("emailaddr", idAttributeInfo.emailaddr);
                setInfo("cntrctKbn", toStringForCntrctKbn(idAttributeInfo.cntrctKbn));
                setInfo("loginableaddr", idAttributeInfo.loginableaddr);

                try {
                    setNativeAPIRequestInfoForActiveIdInfo(loginInfo, idAttributeInfo);
                } catch (final IllegalStateException exception) {
                    finishRequest(aSTCoreResult.UNKNOWN_ERROR, true);
                    return;
                }

                // The auid is sent as auIDAlias; the email-list and failure replies below send the
                // same keys with whatever the fetch filled in.
                final Map<String, Object> params = new HashMap<>();
                params.put("auIDAlias", idAttributeInfo.auid);
                params.put("birthday", idAttributeInfo.birthdate);
                params.put("nickname", idAttributeInfo.nickname);
                params.put("mdnMain", idAttributeInfo.mdnMain);
                params.put("mdnNormal", idAttributeInfo.mdnNormal);
                params.put("emailaddr", idAttributeInfo.emailaddr);
                params.put("ezmailaddr", idAttributeInfo.ezmailaddr);

                finishRequest(aSTCoreResult.OK, params);
            }

            @Override
            public void onEmailList(final String[] emailList) {
                final Map<String, Object> params = new HashMap<>();
                params.put("auIDAlias", idAttributeInfo.auid);
                params.put("birthday", idAttributeInfo.birthdate);
                params.put("nickname", idAttributeInfo.nickname);
                params.put("mdnMain", idAttributeInfo.mdnMain);
                params.put("mdnNormal", idAttributeInfo.mdnNormal);
                params.put("emailaddr", idAttributeInfo.emailaddr);
                params.put("ezmailaddr", idAttributeInfo.ezmailaddr);

                // Create aSTCoreResult object expressing FATAL error.
                final int code         = 27;
                final int subcode      = 3061;
                final String description = "";
                final aSTCoreResult temporaryresult = new aSTCoreResult(code, subcode, description);

                finishRequest(temporaryresult, params);
            }

            @Override
            public void onFailure(final aSTCoreResult result) {
                final Map<String, Object> params = new HashMap<>();
                params.put("auIDAlias", idAttributeInfo.auid);
                params.put("birthday", idAttributeInfo.birthdate);
                params.put("nickname", idAttributeInfo.nickname);
                params.put("mdnMain", idAttributeInfo.mdnMain);
                params.put("mdnNormal", idAttributeInfo.mdnNormal);
                params.put("emailaddr", idAttributeInfo.emailaddr);
                params.put("ezmailaddr", idAttributeInfo.ezmailaddr);
                finishRequest(result, params);
            }
        });

        finishRequest(result, false);
    }

    /**
     * Changes only the password; secret answer, question and birthday are passed as null or 0, and
     * a missing password is passed as null.
     */
    private void setIDAttribute(final aSTCore astCore, final Map<String, String> params, final NativeAPIRequestCallback callback) {
        final aSTCoreResult preResult = startRequest("setIDAttribute", astCore, params, null, callback);
        if (preResult.getCode() != aSTCoreResult.CODE_OK) {
            finishRequest(preResult, true);
            return;
        }

        final String password = getRequestParam(params, "password", true, null);

        final aSTCore.auIDSecretInfo secretInfo = new aSTCore.auIDSecretInfo();
        secretInfo.setPassWord(password);
        secretInfo.setSecretAnswer(null, 0);
        secretInfo.setSecretQuestion(null);
        secretInfo.setBirthday(null);

        final aSTCoreResult result = astCore.setIDAttribute(secretInfo, new astCoreCallback() {
            @Override
            public void onResult(final aSTCoreResult result, final String url) {
                finishRequest(result, true);
            }
        });

        finishRequest(result, false);
    }

    private void checkSecurityPassword(final aSTCore astCore, final Map<String, String> params, final NativeAPIRequestCallback callback) {
        final aSTCoreResult preResult = startRequest("checkSecurityPassword", astCore, params, null, callback);
        if (preResult.getCode() != aSTCoreResult.CODE_OK) {
            finishRequest(preResult, true);
            return;
        }

        // Stored for sendSMS; a missing value is the empty string and only a decoding failure
        // gives null.
        mPin = getRequestParam(params, "securityPW", true);
        if (mPin == null) {
            finishRequest(InternalResult.FAILED);
            return;
        }

        final aSTCoreResult result = astCore.checkSecurityPasswordByNetwork(mPin, new GenericCallback<Void>() {
            @Override
            public void onSuccess(final Void result) {
                finishRequest(aSTCoreResult.OK);
            }

            @Override
            public void onFailure(final aSTCoreResult result) {
                finishRequest(result);
            }
        });

        finishRequest(result, false);
    }

    /**
     * Validation only, with no core initialisation and no registered request, so the success reply
     * goes straight to the given callback.
     */
    private void applicationContinue(final Map<String, String> params, final NativeAPIRequestCallback callback) {
        startRequest("applicationContinue", params, null);

        finishRequest(InternalResult.SUCCESS, params, callback);
    }

    /**
     * Completes a login by confirming it with the core, then refreshes the account data without
     * the cached token.
     */
    private void saveAuID(final aSTCore astCore, final Map<String, String> params, final NativeAPIRequestCallback callback) {
        final aSTCoreResult preResult = startRequest("saveAuID", astCore, params, null, callback);
        if (preResult.getCode() != aSTCoreResult.CODE_OK) {
            // finishRequest(aSTCoreResult) always replies, so a failed start reaches the page like
            // in other handlers.
            finishRequest(preResult);
            return;
        }

        // Ends any email-authentication state.
        mEmailAuthentication = null;

        if (mGaTrackerID != null) {
            GAManager.getInstance().sendAuIdSettingType(mGaTrackerID, mLoginRequest, mAuthenticationType);
        }

        // Check to add flag.
        final aSTCoreResult result = astCore.LoginConfirm(true);
        // On confirmation the account data is refreshed without the cached token before replying.
        if (result.getCode() == aSTCoreResult.CODE_OK) {

            final aSTCoreResult token = updateNativeAPIRequestInfo(astCore, false, new aSTCoreRequestCallback() {
                @Override
                public void onComplete(final aSTCoreResult result) {
                    if (result.getCode() == aSTCoreResult.CODE_OK) {
                        finishRequest(result, true);
                    } else {
                        if (NativeAPIRequestResultHelper.isAstCoreFatalError(result)) {
                            finishRequest(result, true);
                        } else {
                            finishRequest(aSTCoreResult.UNKNOWN_ERROR, true);
                        }
                    }
                }
            });

            if (token.getCode() != aSTCoreResult.CODE_OK) {
                finishRequest(token);
            }
        } else {
            finishRequest(result);
        }
    }

    /**
     * Resets the worker and reloads the account data when an ID is set.
     */
    private void refresh(final aSTCore astCore, final Map<String, String> params, final NativeAPIRequestCallback callback) {

        final aSTCoreResult preResult = startRequest("refresh", astCore, params, null, callback);
        if (preResult.getCode() != aSTCoreResult.CODE_OK) {
            finishRequest(preResult, true);
            return;
        }

        // Fields and shared info are reset before the login state is read, so the page starts
        // clean even when no ID is set.
        initParams();

        // Confirm the status of auID.
        final aSTLoginInfo loginInfo = new aSTLoginInfo();
        final aSTCoreResult getLoginStateResult = astCore.getLoginState(LoginManager.getInstance().getParentCandidates(mContext), loginInfo);
        if (getLoginStateResult.getCode() != aSTCoreResult.CODE_OK) {
            finishRequest(getLoginStateResult, true);
            return;
        }

        try {
            // With no ID set there is nothing to fetch and SUCCESS is replied.
            if (!isIDSetting(loginInfo)) {
                finishRequest(InternalResult.SUCCESS);
                return;
            }
        } catch (final IllegalStateException exception) {
            finishRequest(aSTCoreResult.UNKNOWN_ERROR, true);
            return;
        }


        final aSTCoreResult result = updateNativeAPIRequestInfo(astCore, false, new aSTCoreRequestCallback() {
            @Override
            public void onComplete(final aSTCoreResult result) {
                printMember();
                // Non-fatal failures to reload the data are reported as OK, so only fatal errors
                // reach the page as failures.
                if (result.getCode() != aSTCoreResult.CODE_OK) {
                    if (NativeAPIRequestResultHelper.isAstCoreFatalError(result)) {
                        finishRequest(result, true);
                    } else {
                        finishRequest(aSTCoreResult.OK, true);
                    }
                } else {
                    finishRequest(result, true);
                }
            }
        });

        finishRequest(result, false);
    }

    /**
     * Acknowledged like applicationContinue; this request stops no SMS timer or pending core call.
     */
    private void cancel(final Map<String, String> params, final NativeAPIRequestCallback callback) {
        startRequest("cancel", params, null);

        finishRequest(InternalResult.SUCCESS, params, callback);
    }

    /**
     * The logout result is always replied to.
     */
    private void clearID(final aSTCore astCore, final Map<String, String> params, final NativeAPIRequestCallback callback) {
        final aSTCoreResult preResult = startRequest("clearID", astCore, params, null, callback);
        if (preResult.getCode() != aSTCoreResult.CODE_OK) {
            finishRequest(preResult, true);
            return;
        }

        final aSTCoreResult result = doClearID(astCore);

        finishRequest(result, true);
    }

    /**
     * Logs out only the parent package named by LoginManager.
     */
    private aSTCoreResult doClearID(final aSTCore astCore) {
        final LoginManager loginManager = LoginManager.getInstance();
        final List<String> parentPackageNameList = Collections.singletonList(loginManager.getParentPackageName(mContext));
        final aSTCoreResult result = astCore.auIDLogout(parentPackageNameList);
        if (result.getCode() == aSTCoreResult.CODE_OK) {
            // After a successful logout, state is reset, parents are registered again when the app
            // was opened by scheme, and mLogout makes the next initASTCore run initAsParent.
            initParams();

            if (loginManager.isReceiveScheme()) {
                final String parentPackage = loginManager.getParentPackageName(mContext);
                astCore.setParents(parentPackage);
            }

            mLogout = true;
        }
        return result;
    }

    /**
     * Acknowledged without opening anything, through the same direct reply as applicationContinue.
     */
    private void openURL(final Map<String, String> params, final NativeAPIRequestCallback callback) {
        startRequest("openURL", params, null);

        finishRequest(InternalResult.SUCCESS, params, callback);
    }

    /**
     * Opens a page through the login-token URL so the browser arrives logged in.
     */
    private void openURLWithLogin(final aSTCore astCore, final Map<String, String> params, final NativeAPIRequestCallback callback) {
        final aSTCoreResult preResult = startRequest("openURLWithLogin", astCore, params, null, callback);
        if (preResult.getCode() != aSTCoreResult.CODE_OK) {
            finishRequest(preResult, true);
            return;
        }

        // A missing URL decodes to the empty string, which selects the email registration page for
        // the build mode.
        String openURL = getRequestParam(params, "URL", true);

        // When no URL is specified, open the e-mail registration page.
        if (openURL.equals("")) {
            openURL = getEmailRegistrationURL();
            if (openURL == null) {
                finishRequest(NativeAPIRequestJsResultCode.OPEN_URL_WITH_LOGIN_ERROR, "");
                return;
            }
        }

        final aSTCoreResult startOpenURLWithLoginResult = doOpenURLWithLogin(astCore, openURL);
        LogUtil.d("#debug#", "NativeAPIRequestWorker.openURLWithLogin() doOpenURLWithLogin() = " + startOpenURLWithLoginResult);

        finishRequest(startOpenURLWithLoginResult, false);
    }

    /**
     * Returns null for a null build mode and for a build mode not in the map.
     */
    private String getEmailRegistrationURL() {
        final Map<String, String> url = new HashMap<>();
        url.put("release", "https://id.example/id/userinfo/mcontact.html?state=confirm");
        url.put("test_k1", "https://test.id.example/id/userinfo/mcontact.html?state=confirm");
        url.put("test_k3", "https://test.id.example/id/userinfo/mcontact.html?state=confirm");

        final String buildMode = LoginManager.getBuildMode(mContext);
        if (buildMode != null) {
            return url.get(buildMode);
        }
        return null;
    }

    private aSTCoreResult doOpenURLWithLogin(final aSTCore astCore, final String openURL) {
        return getEasyLoginURL(astCore, new authTokenCallback() {
            @Override
            public void onSuccess(final aSTCoreResult result, final String url, final String token, final boolean isSuccessfulSite) {
                // A non-OK result inside onSuccess is replied to as is.
                if (result.getCode() != aSTCoreResult.CODE_OK) {
                    finishRequest(result);
                    return;
                }

                try {
                    // Example: with target "a b&c", the opened address is the token URL followed
                    // by "&ccalg=true&done=a+b%26c".
                    final String externalURL = url
                            + EASY_LOGIn_URL_QUERY
                            + URLEncoder.encode(openURL, "UTF-8");

                    final Uri uri = Uri.parse(externalURL);
                    final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // With nothing to handle the URI, startActivity throws
                    // ActivityNotFoundException, a RuntimeException that fails the request.
                    mContext.startActivity(intent);

                    finishRequest(result);
                } catch (final UnsupportedEncodingException e) {
                    LogUtil.printStackTrace(e);
                    finishRequest(aSTCoreResult.UNKNOWN_ERROR);
                } catch (final RuntimeException e) {
                    LogUtil.printStackTrace(e);
                    finishRequest(InternalResult.FAILED);
                }
            }

            @Override
            public void onFailure(final aSTCoreResult result) {
                // Subcode 3061 starts a check for candidate email addresses; other failures reply
                // OPEN_URL_WITH_LOGIN_ERROR.
                if (isServerResponseError(result, 3061)) {
                    handleRecommendedEmailAddr(astCore, result, NativeAPIRequestJsResultCode.OPEN_URL_WITH_LOGIN_ERROR);
                } else {
                    finishRequest(result, NativeAPIRequestJsResultCode.OPEN_URL_WITH_LOGIN_ERROR, "");
                }
            }

            @Override
            public void onFailure(final aSTCoreResult result, final URL url) {
                if (isServerResponseError(result, 3061)) {
                    handleRecommendedEmailAddr(astCore, result, NativeAPIRequestJsResultCode.OPEN_URL_WITH_LOGIN_ERROR);
                } else {
                    finishRequest(result, NativeAPIRequestJsResultCode.OPEN_URL_WITH_LOGIN_ERROR, "");
                }
            }
        });
    }

    /**
     * Both branches reply with the start result; the request has no other effect.
     */
    private void setIDLoginState(final aSTCore astCore, final Map<String, String> params, final NativeAPIRequestCallback callback) {
        final aSTCoreResult preResult = startRequest("setIDLoginState", astCore, params, null, callback);
        if (preResult.getCode() != aSTCoreResult.CODE_OK) {
            finishRequest(preResult, true);
            return;
        }

        finishRequest(preResult, true);
    }

    /**
     * Registers the request so finishRequest(String) can reply with a URL string instead of built
     * JSON.
     */
    private void requestResolveURL(final Map<String, String> params, final NativeAPIRequestCallback callback) {
        startRequest("requestResolveURL", params, null, callback);

        final String successURL = getRequestParam(params, "successURL", true);
        final String errorURL   = getRequestParam(params, "errorURL", true);
        if ((successURL == null) || (errorURL == null)) {
            finishRequest(InternalResult.FAILED);
            return;
        }

        // An empty success URL selects the error URL; only decoding failures give null.
        if (successURL.isEmpty()) {
            finishRequest(errorURL);
        } else {
            finishRequest(successURL);
        }
    }

    /**
     * Sends every page parameter, api and callback included, with the tracker id from param.
     */
    private void sendGAEvent(final Map<String, String> params, final RequestParamSendGAEvent param, final NativeAPIRequestCallback callback) {
        startRequest("sendGAEvent", params, param);

        GAManager.getInstance().sendWebOperationEvent(param.gaTrackerID, params);

        finishRequest(InternalResult.SUCCESS, params, callback);
    }


    /**
     * Copies every parameter except api and callback into the shared info; code, message and
     * referer stored this way are removed after the next successful core result or by initParams.
     */
    private void setQuery(final Map<String, String> params, final NativeAPIRequestCallback callback) {
        startRequest("setQuery", params, null, callback);

        for (Map.Entry<String, String> entry : params.entrySet()) {
            final String key = entry.getKey();
            if (key.equals(NATIVE_REQUEST_API) || key.equals("callback")) {
                continue;
            }

            addInfo(key, entry.getValue());
        }

        finishRequest(InternalResult.SUCCESS, params, callback);
    }

    private void requestRemoteLogin(final aSTCore astCore, final Map<String, String> params, final NativeAPIRequestCallback callback) {
        final aSTCoreResult preResult = startRequest("requestRemoteLogin", astCore, params, null, callback);
        if (preResult.getCode() != aSTCoreResult.CODE_OK) {
            finishRequest(preResult, true);
            return;
        }

        // userAgent can be null only after a decoding failure; mdn is checked because it is stored
        // when the login URL arrives.
        final String userAgent = getRequestParam(params, "userAgent", true);
        final String mdn       = getRequestParam(params, "mdn", true);
        if (mdn == null) {
            finishRequest(InternalResult.FAILED);
            return;
        }

        final aSTCoreResult result = astCore.remoteLoginStart(userAgent, new astCoreCallback() {
            @Override
            public void onResult(final aSTCoreResult result, final String url) {
                // Without a URL from the core the request fails.
                if (url != null) {
                    setInfo("URL", url);
                    setInfo("mdn", mdn);
                    finishRequest(result, true);
                } else {
                    finishRequest(InternalResult.FAILED);
                }
            }
        });

        finishRequest(result, false);
    }

    /**
     * Checks whether the remote login has completed and, if so, reloads the account data with the
     * cached token.
     */
    private void requestRemoteLoginCheck(final aSTCore astCore, final Map<String, String> params, final NativeAPIRequestCallback callback) {
        final aSTCoreResult preResult = startRequest("requestRemoteLoginCheck", astCore, params, null, callback);
        if (preResult.getCode() != aSTCoreResult.CODE_OK) {
            finishRequest(preResult, true);
            return;
        }

        final aSTCoreResult result = astCore.remoteLoginCheck(new astCoreCallback() {
            @Override
            public void onResult(final aSTCoreResult result, final String output) {

                // Non-fatal failures of the reload become UNKNOWN_ERROR.
                if (result.getCode() == aSTCoreResult.CODE_OK) {
                    final aSTCoreResult token = updateNativeAPIRequestInfo(astCore, true, new aSTCoreRequestCallback() {
                        @Override
                        public void onComplete(final aSTCoreResult result) {
                            if (result.getCode() != aSTCoreResult.CODE_OK) {
                                if (NativeAPIRequestResultHelper.isAstCoreFatalError(result)) {
                                    finishRequest(result, true);
                                } else {
                                    finishRequest(aSTCoreResult.UNKNOWN_ERROR, true);
                                }
                            } else {
                                finishRequest(result, true);
                            }
                        }
                    });

                    if (token.getCode() != aSTCoreResult.CODE_OK) {
                        finishRequest(token, true);
                    }

                } else {
                    finishRequest(result, true);
                }
            }
        });

        finishRequest(result, false);
    }

    /**
     * Acknowledged through the direct reply; nothing is fetched here.
     */
    private void getSecretQuestions(final Map<String, String> params, final NativeAPIRequestCallback callback) {
        startRequest("getSecretQuestions", params, null);

        finishRequest(InternalResult.SUCCESS, params, callback);
    }

    /**
     * Example: build mode test_k3 gives 1000 ms; release or an unknown mode gives 30000 ms.
     */
    private long getReceiveSmsAuthenticationTimeout() {
        long receiveTimeout;

        final String buildMode = LoginManager.getBuildMode(mContext);
        if (Util.isStringValid(buildMode) && (buildMode.equals("test_k1") || buildMode.equals("test_k3"))) {
            receiveTimeout = RECEIVE_SMS_AUTHENTICATION_TIMEOUT_FOR_TEST;
        } else {
            receiveTimeout = RECEIVE_SMS_AUTHENTICATION_TIMEOUT;
        }

        return receiveTimeout;
    }

    /**
     * Runs the ticket login for the ReceiveSMSAuth path, so requestMDNAuth with that type must
     * have run first.
     */
    private void requestMDNAuthCheck(final aSTCore astCore, final Map<String, String> params, final NativeAPIRequestCallback callback) {

        final aSTCoreResult preResult = startRequest("requestMDNAuthCheck", astCore, params, null, callback);
        if (preResult.getCode() != aSTCoreResult.CODE_OK) {
            finishRequest(preResult, true);
            return;
        }

        // A saved MDN is required unless the cached MDN was used.
        if (!mReceiveSMSAuthenticationUseCachedMDN && !Util.isStringValid(mReceiveSMSAuthenticationMDN)) {
            finishRequest(InternalResult.FAILED);
            return;
        }

        String smsAuthTicket = getRequestParam(params, "receivedSMSTicket", true);
        // A ticket read from the SMS takes precedence over the one from the page and is consumed,
        // so it is used at most once.
        if (mReceiveSMSAuthentication != null && mReceiveSMSAuthentication.hasSmsAuthTicket()) {
            smsAuthTicket = mReceiveSMSAuthentication.getSmsAuthTicket();
            mReceiveSMSAuthentication = null;
        }

        final long timeout = getReceiveSmsAuthenticationTimeout();
        // isSuccessfulSite is true here, while the send flows pass false.
        userLoginBySMSFromAuthTicketResult(astCore, smsAuthTicket, mReceiveSMSAuthenticationMDN, mReceiveSMSAuthenticationUseCachedMDN, true, timeout);
    }

    /**
     * Requests remote login by SMS for the page's mdn using the PIN stored by
     * checkSecurityPassword.
     */
    private void sendSMS(final aSTCore astCore, final Map<String, String> params, final NativeAPIRequestCallback callback) {

        final aSTCoreResult preResult = startRequest("sendSMS", astCore, params, null, callback);
        if (preResult.getCode() != aSTCoreResult.CODE_OK) {
            finishRequest(preResult, true);
            return;
        }

        final String mdn = getRequestParam(params, "mdn", true);
        if ((mdn == null) || (mPin == null) || mPin.isEmpty()) {
            finishRequest(InternalResult.FAILED);
            return;
        }

        final aSTCoreResult result = astCore.remoteLoginBySMS(mdn, mPin, new astCoreCallback() {
            @Override
            public void onResult(final aSTCoreResult result, final String output) {
                finishRequest(result, true);
            }
        });

        finishRequest(result, false);
    }


    /**
     * This startRequest form initialises the core without registering the request, so both replies
     * go straight to the given callback and are always sent.
     */
    private void requestRemoteLoginManualCheck(final aSTCore astCore, final Map<String, String> params, final NativeAPIRequestCallback callback) {
        final aSTCoreResult preResult = startRequest("requestRemoteLoginManualCheck", astCore, params);
        if (preResult.getCode() != aSTCoreResult.CODE_OK) {
            finishRequest(preResult, params, callback);
            return;
        }

        finishRequest(astCore.remoteLoginManualCheck(), params, callback);
    }

    /**
     * Same pattern as requestRemoteLoginManualCheck, with the cancel result.
     */
    private void requestRemoteLoginCancel(final aSTCore astCore, final Map<String, String> params, final NativeAPIRequestCallback callback) {
        final aSTCoreResult preResult = startRequest("requestRemoteLoginCancel", astCore, params);
        if (preResult.getCode() != aSTCoreResult.CODE_OK) {
            finishRequest(preResult, params, callback);
            return;
        }

        finishRequest(astCore.remoteLoginCancel(), params, callback);
    }

    private void customerEmailSendReserve(final aSTCore astCore, final Map<String, String> params, final NativeAPIRequestCallback callback) {
        final aSTCoreResult preResult = startRequest("customerEmailSendReserve", astCore, params, null, callback);
        if (preResult.getCode() != aSTCoreResult.CODE_OK) {
            finishRequest(preResult, true);
            return;
        }

        // Kept for confirmCodeAndChangeAliasId and also written to the shared info.
        mCustomerEmail = getRequestParam(params, "customerEmail", true);
        if (mCustomerEmail == null) {
            finishRequest(InternalResult.FAILED);
            return;
        }

        setInfo("customerEmail", mCustomerEmail);

        final aSTCoreResult result = astCore.customerEmailSendReserve(mCustomerEmail, new astCoreCallback() {
            @Override
            public void onResult(final aSTCoreResult result, final String output) {
                finishRequest(result, true);
            }
        });

        finishRequest(result, false);
    }

    private void saveConfirmCode(final Map<String, String> params, final NativeAPIRequestCallback callback) {
        startRequest("saveConfirmCode", params, null);

        // Stored raw, without URL decoding, and as "" when absent; confirmCodeAndChangeAliasId
        // refuses an empty code.
        mConfirmCode = params.containsKey("confirmCode") ? params.get("confirmCode") : "";

        finishRequest(InternalResult.SUCCESS, params, callback);
    }

    /**
     * Confirms the email code from saveConfirmCode and changes the alias ID to the stored address.
     */
    private void confirmCodeAndChangeAliasId(final aSTCore astCore, final Map<String, String> params, final NativeAPIRequestCallback callback) {
        final aSTCoreResult preResult = startRequest("confirmCodeAndChangeAliasId", astCore, params, null, callback);
        if (preResult.getCode() != aSTCoreResult.CODE_OK) {
            finishRequest(preResult, true);
            return;
        }

        if ((mConfirmCode == null) || (mConfirmCode.equals(""))) {
            finishRequest(InternalResult.FAILED);
            return;
        }

        final aSTCoreResult result = astCore.customerEmailDeliveryConfirmAndChangeAliasId(mConfirmCode, new astCoreCallback() {
            @Override
            public void onResult(final aSTCoreResult result, final String output) {
                if (result.getCode() == aSTCoreResult.CODE_OK) {
                    // After the change the account data is reloaded with the cached token; on OK
                    // the id is set back to the stored email and a pending link operation replies
                    // LINK_ID_TO_CONTRACT.
                    final aSTCoreResult token = updateNativeAPIRequestInfo(astCore, true, new aSTCoreRequestCallback() {
                        @Override
                        public void onComplete(final aSTCoreResult result) {
                            if ((result.getCode() == aSTCoreResult.CODE_OK) || NativeAPIRequestResultHelper.isAstCoreFatalError(result)) {
                                if (result.getCode() == aSTCoreResult.CODE_OK) {
                                    // After updating the information, it is restored to mail address.
                                    setInfo("id", mCustomerEmail);

                                    if (mRequestOperation.equals(RequestOperation.LINK_ID_TO_CONTRACT)) {
                                        finishRequest(NativeAPIRequestJsResultCode.LINK_ID_TO_CONTRACT, "");
                                        clearRequestOperation();
                                        return;
                                    }
                                }

                                finishRequest(result, true);
                            } else {
                                finishRequest(aSTCoreResult.UNKNOWN_ERROR, true);
                            }
                            // Clears the operation on every path except the link reply, which
                            // clears it itself.
                            clearRequestOperation();
                        }
                    });

                    if (token.getCode() != aSTCoreResult.CODE_OK) {
                        finishRequest(token, true);
                    }
                } else {
                    finishRequest(result, true);
                }
            }
        });

        finishRequest(result, false);
    }

    /**
     * Caches the barcode image and size for displayBarcode; a failure is recorded as the last core
     * result and reported as LOAD_BARCODE_ERROR.
     */
    private void loadBarcode(final aSTCore astCore, final Map<String, String> params, final NativeAPIRequestCallback callback) {
        final aSTCoreResult preResult = startRequest("loadBarcode", astCore, params, null, callback);
        if (preResult.getCode() != aSTCoreResult.CODE_OK) {
            finishRequest(preResult, true);
            return;
        }

        final aSTCoreResult result = astCore.getBarcodeImg(new BarcodeCallback() {
            @Override
            public void onSuccess(final aSTCoreResult result, final int imageWidth, final int imageHeight, final String barcodeImageBase64) {
                mBarcodeImageBase64 = barcodeImageBase64;
                mImageWidth = imageWidth;
                mImageHeight = imageHeight;
                finishRequest(result, true);
            }

            @Override
            public void onFailure(final aSTCoreResult result) {
                setLastASTCoreResult(result);
                finishRequest(NativeAPIRequestJsResultCode.LOAD_BARCODE_ERROR, null);
            }
        });
        finishRequest(result, false);
    }

    private void displayBarcode(final Map<String, String> params, final NativeAPIRequestCallback callback) {
        startRequest("displayBarcode", params, null, callback);

        // Without a cached image the page gets LOAD_BARCODE_ERROR; otherwise width and height are
        // sent as decimal strings.
        if (mBarcodeImageBase64 == null) {
            finishRequest(NativeAPIRequestJsResultCode.LOAD_BARCODE_ERROR, null);
        } else {
            finishRequest(aSTCoreResult.OK,
                    new String[][] {{"barcode", mBarcodeImageBase64},
                                    {"width",   String.valueOf(mImageWidth)},
                                    {"height",  String.valueOf(mImageHeight)}}, true);
        }
    }

    /**
     * Forgets the cached barcode, so displayBarcode reports an error until the next loadBarcode.
     */
    private void clearBarcode(final Map<String, String> params, final NativeAPIRequestCallback callback) {
        startRequest("clearBarcode", params, null, callback);

        mBarcodeImageBase64 = null;
        mImageWidth = 0;
        mImageHeight = 0;

        finishRequest(InternalResult.SUCCESS, params, callback);
    }

    /**
     * Acknowledged through the direct reply; nothing is checked here.
     */
    private void checkWifiStatus(final Map<String, String> params, final NativeAPIRequestCallback callback) {
        startRequest("checkWifiStatus", params, null);

        finishRequest(InternalResult.SUCCESS, params, callback);
    }

    /**
     * Acknowledged through the direct reply only.
     */
    private void returnToOldLibApp(final Map<String, String> params, final NativeAPIRequestCallback callback) {
        startRequest("returnToOldLibApp", params, null);

        finishRequest(InternalResult.SUCCESS, params, callback);
    }

    /**
     * Acknowledged through the direct reply; no permission is requested here.
     */
    private void requestPermission(final Map<String, String> params, final NativeAPIRequestCallback callback) {
        startRequest("requestPermission", params, null);

        finishRequest(InternalResult.SUCCESS, params, callback);
    }

    /**
     * Acknowledged through the direct reply; no permission is checked here.
     */
    private void checkPermission(final Map<String, String> params, final NativeAPIRequestCallback callback) {
        startRequest("checkPermission", params, null);

        finishRequest(InternalResult.SUCCESS, params, callback);
    }

    /**
     * Acknowledged through the direct reply only.
     */
    private void sendCommand(final Map<String, String> params, final NativeAPIRequestCallback callback) {
        startRequest("sendCommand", params, null);

        finishRequest(InternalResult.SUCCESS, params, callback);
    }

    /**
     * Acknowledged through the direct reply; nothing is closed here.
     */
    private void finish(final Map<String, String> params, final NativeAPIRequestCallback callback) {
        startRequest("finish", params, null);

        finishRequest(InternalResult.SUCCESS, params, callback);
    }

    /**
     * Builds the login-wrapped address of the account page for the build mode and returns it to
     * the page instead of opening it.
     */
    private void getChangeAuInfo(final aSTCore astCore, final Map<String, String> params, final NativeAPIRequestCallback callback) {
        final aSTCoreResult preResult = startRequest("getChangeAuInfo", astCore, params, null, callback);
        if (preResult.getCode() != aSTCoreResult.CODE_OK) {
            finishRequest(preResult, true);
            return;
        }

        final Map<String, String> url = new HashMap<>();
        url.put("release", "https://id.example/id/userinfo/index.html?state=login");
        url.put("test_k1", "https://test.id.example/id/userinfo/index.html?state=login");
        url.put("test_k3", "https://test.id.example/id/userinfo/index.html?state=login");

        final aSTCoreResult getChangeIDInfoResult = doGetChangeIDInfo(astCore, url);
        LogUtil.d("#debug#", "NativeAPIRequestWorker.changeAuInfo()  doGetChangeIDInfo() = " + getChangeIDInfoResult);
        finishRequest(getChangeIDInfoResult, false);
    }

    private aSTCoreResult doGetChangeIDInfo(final aSTCore astCore, final Map<String, String> urls) {
        return getEasyLoginURL(astCore, new authTokenCallback() {
            @Override
            public void onSuccess(final aSTCoreResult result, final String url, final String token, final boolean isSuccessfulSite) {
                if (result.getCode() != aSTCoreResult.CODE_OK) {
                    finishRequest(result, true);
                    return;
                }

                // The build mode is read again here to pick the target page from urls.
                final String buildMode = LoginManager.getBuildMode(mContext);
                if (buildMode == null) {
                    finishRequest(aSTCoreResult.UNKNOWN_ERROR);
                    return;
                }

                try {
                    final String externalURL = url
                            + EASY_LOGIn_URL_QUERY
                            + URLEncoder.encode(urls.get(buildMode), "UTF-8");

                    // Sent to the page under changeWowInfoURL.
                    finishRequest(result, new String[][] {{"changeWowInfoURL", externalURL}}, true);
                } catch (final UnsupportedEncodingException exception) {
                    LogUtil.printStackTrace(exception);
                    finishRequest(aSTCoreResult.UNKNOWN_ERROR);
                }
            }

            @Override
            public void onFailure(final aSTCoreResult result) {
                if (isServerResponseError(result, 3061)) {
                    handleRecommendedEmailAddr(astCore, result, NativeAPIRequestJsResultCode.GET_CHANGE_WOW_INFO_ERROR);
                } else {
                    finishRequest(result, NativeAPIRequestJsResultCode.GET_CHANGE_WOW_INFO_ERROR, "");
                }
            }

            @Override
            public void onFailure(final aSTCoreResult result, final URL url) {
                if (isServerResponseError(result, 3061)) {
                    handleRecommendedEmailAddr(astCore, result, NativeAPIRequestJsResultCode.GET_CHANGE_WOW_INFO_ERROR);
                } else {
                    finishRequest(result, NativeAPIRequestJsResultCode.GET_CHANGE_WOW_INFO_ERROR, "");
                }
            }
        });
    }

    /**
     * Picks the value for the build mode and asks the core for a login-token URL; a null build
     * mode fails before any core call.
     */
    private aSTCoreResult getEasyLoginURL(final aSTCore astCore, final authTokenCallback callback) {
        final Map<String, String> cals = new HashMap<>();
        cals.put("release", "YOUR_RELEASE_CAL_ID");
        cals.put("test_k1", "YOUR_TEST_K1_CAL_ID");
        cals.put("test_k3", "YOUR_TEST_K3_CAL_ID");

        final String buildMode = LoginManager.getBuildMode(mContext);
        if (buildMode == null) {
            return aSTCoreResult.UNKNOWN_ERROR;
        }
        final String cal = cals.get(buildMode);

        return astCore.getAuthToken(true, "auone_url", cal, callback);
    }

    /**
     * Fetches attributes without the cached token: when the account returns an email list, the
     * original 3061 result is replied; a normal answer or a failure becomes UNKNOWN_ERROR with the
     * caller's code.
     */
    private void handleRecommendedEmailAddr(final aSTCore astCore, final aSTCoreResult result, final NativeAPIRequestJsResultCode code) {
        final aSTCore.auIDAttributeInfo idAttribute = new aSTCore.auIDAttributeInfo();
        final IDAttributeCallback idAttrCandidateCallback = new IDAttributeCallback() {
            @Override
            public void onSuccess(final String output) {
                finishRequest(aSTCoreResult.UNKNOWN_ERROR, code, "");
            }

            @Override
            public void onEmailList(final String[] emailList) {
                finishRequest(result);
            }

            @Override
            public void onFailure(final aSTCoreResult result) {
                finishRequest(aSTCoreResult.UNKNOWN_ERROR, code, "");
            }
        };
        astCore.getIDAttribute(idAttribute, false, idAttrCandidateCallback);

    }

    /**
     * The id is decoded; the core's answer text is passed back unchanged as existID, and a null
     * answer is UNKNOWN_ERROR.
     */
    private void isExistID(final aSTCore astCore, final Map<String, String> params, final NativeAPIRequestCallback callback) {
        final aSTCoreResult preResult = startRequest("isExistID", astCore, params, null, callback);
        if (preResult.getCode() != aSTCoreResult.CODE_OK) {
            finishRequest(preResult, true);
            return;
        }

        final String id = getRequestParam(params, "id", true);
        final aSTCoreResult result = astCore.checkIdExist(id, new GenericCallback<String>() {
            @Override
            public void onSuccess(final String output) {
                LogUtil.d("#debug#", "NativeAPIRequestWorker.isIdExist() onSuccess()  @-- output = " + output);
                if (output == null) {
                    finishRequest(aSTCoreResult.UNKNOWN_ERROR, true);
                } else {
                    finishRequest(aSTCoreResult.OK, new String[][] {{"existID", output}}, true);
                }
            }

            @Override
            public void onFailure(final aSTCoreResult result) {
                finishRequest(result, true);
            }
        });

        finishRequest(result, false);
    }

    /**
     * Starts email authentication for the given address as an update of an existing ID, answering
     * a pending captcha when possible.
     */
    private void emailAuthentication(final aSTCore astCore, final Map<String, String> params, final NativeAPIRequestCallback callback) {
        final aSTCoreResult preResult = startRequest("emailAuthentication", astCore, params, null, callback);
        if (preResult.getCode() != aSTCoreResult.CODE_OK) {
            finishRequest(preResult, true);
            return;
        }

        // The address is stored both as the id and as customerEmail in the shared info.
        final String id = getRequestParam(params, "customerEmail", true);
        final String captchaPassword = getRequestParam(params, "captchaPW", true);

        setInfo("id", id);
        setInfo("customerEmail", id);
        // A new EmailAuthentication per call, but mCaptchaInfo survives, so a retry can answer the
        // captcha from the previous reply.
        mEmailAuthentication = new EmailAuthentication(id);
        if (mCaptchaInfo == null) {
            mCaptchaInfo = new NativeAPIRequestCaptchaInfo();
        }
        mEmailAuthentication.setExistID(true);  // Treat as an existing ID.
        mEmailAuthentication.setUseType(EmailAuthenticationUseType.UPDATE); // Treat as a update.

        CaptchaAnswer captchaAnswer = null;
        // A captcha answer is sent only when the page gives one and an earlier call stored a
        // captcha id.
        if (!captchaPassword.equals("") && (mCaptchaInfo != null) && (mCaptchaInfo.id != null)) {
            captchaAnswer = new CaptchaAnswer(mCaptchaInfo.id, captchaPassword);
        }

        final aSTCoreResult result = astCore.wowIdEmailAuthentication(mEmailAuthentication.getID(), mEmailAuthentication.getUseType().getType(), captchaAnswer, 0, new EmailAuthenticationCallback() {
            @Override
            public void onSuccess(final InvitationInfo invitationInfo) {
                // The invitation is kept for idAuthResult and the ONE_TIME token type (0) for
                // setWowIDAttribute; the captcha data is no longer needed.
                mEmailAuthentication.setTokenType(EmailAuthenticationTokenType.ONE_TIME);
                mEmailAuthentication.setInvitationInfo(invitationInfo);
                finishRequest(aSTCoreResult.OK, new String[][] {{"invitationType", invitationInfo.type}}, true);
                mCaptchaInfo = null;
            }

            @Override
            public void onNeedCaptcha(final String captchaId, final String captchaUrl, final String captchaWidth, final String captchaHeight) {
                LogUtil.e("#debug#", "NativeAPIRequestWorker.emailAuthentication() astCoreResultEmailAuth.onNeedCaptcha()  @-- captchaUrl = " + captchaUrl);

                // mCaptchaInfo was created before the core call, so the captcha fields can be kept
                // for the retry.
                mCaptchaInfo.id = captchaId;
                mCaptchaInfo.width = captchaWidth;
                mCaptchaInfo.height = captchaHeight;

                setInfo("captchaURL", captchaUrl);
                finishRequest(NativeAPIRequestJsResultCode.AU_ID_AUTHENTICATION_LOCKED, null, new String[][] {{"captchaURL", captchaUrl}});
            }

            @Override
            public void onFailure(final aSTCoreResult result) {
                finishRequest(result, true);
                mCaptchaInfo = null;
            }
        });

        // Records EmailAuth as the authentication type.
        setAuthTypeForGoogleAnalytics("EmailAuth");

        finishRequest(result, false);
    }

    /**
     * Completes the email authentication with the invitation stored by a successful
     * emailAuthentication and an optional confirmation code.
     */
    private void idAuthResult(final aSTCore astCore, final Map<String, String> params, final NativeAPIRequestCallback callback) {
        final aSTCoreResult preResult = startRequest("idAuthResult", astCore, params, null, callback);
        if (preResult.getCode() != aSTCoreResult.CODE_OK) {
            finishRequest(preResult, true);
            return;
        }

        // Read raw; a missing code is "" and an empty JSON object is sent.
        final String confirmCode = getRequestParam(params, "confirmCode", false);

        final JSONObject tokenParam = new JSONObject();
        if (!confirmCode.equals("")) {
            try {
                tokenParam.put("pin", confirmCode);
            } catch (final JSONException e) {
                e.printStackTrace();
            }
        }

        final aSTCoreResult result = astCore.wowIdAuthResult(mEmailAuthentication.getInvitationInfo(), tokenParam, new GenericCallback<Void>() {
            @Override
            public void onSuccess(final Void result) {
                // existID is true for IDs from emailAuthentication, which marks every ID as
                // existing.
                finishRequest(aSTCoreResult.OK, new String[][] {{"existID", String.valueOf(mEmailAuthentication.isExistID())}}, true);
            }

            @Override
            public void onFailure(final aSTCoreResult result) {
                finishRequest(result, true);
            }
        });

        finishRequest(result, false);
    }


    /**
     * Returns the user attribute text under userAttribute; a successful call without data is
     * UNKNOWN_ERROR.
     */
    private void getWowIDAttribute(final aSTCore astCore, final Map<String, String> params, final NativeAPIRequestCallback callback) {
        final aSTCoreResult preResult = startRequest("getWowIDAttribute", astCore, params, null, callback);
        if (preResult.getCode() != aSTCoreResult.CODE_OK) {
            finishRequest(preResult, true);
            return;
        }

        final aSTCoreResult result = astCore.wowGetIdAttribute(false, new GenericCallback<WowIDAttribute>() {
            @Override
            public void onSuccess(final WowIDAttribute wowIDAttribute) {

                if (wowIDAttribute != null) {
                    finishRequest(aSTCoreResult.OK, new String[][] {{"userAttribute", wowIDAttribute.userAttr}}, true);
                } else {
                    finishRequest(aSTCoreResult.UNKNOWN_ERROR, true);
                }
            }

            @Override
            public void onFailure(final aSTCoreResult result) {
                finishRequest(result, true);
            }
        });

        finishRequest(result, false);
    }

    private void setWowIDAttribute(final aSTCore astCore, final Map<String, String> params, final NativeAPIRequestCallback callback) {
        final aSTCoreResult preResult = startRequest("setWowIDAttribute", astCore, params, null, callback);
        if (preResult.getCode() != aSTCoreResult.CODE_OK) {
            finishRequest(preResult, true);
            return;
        }

        final String password = getRequestParam(params, "pw", true);
        final String userAttribute = getRequestParam(params, "userAttribute", true);

        // Without earlier email authentication or login, the call defaults to an update with an
        // AU_ID token, so wowSetIdAttribute gets token type 1 and use type 1; after
        // emailAuthentication it gets 0 and 1.
        if (mEmailAuthentication == null) {
            mEmailAuthentication = new EmailAuthentication("", EmailAuthenticationUseType.UPDATE, EmailAuthenticationTokenType.AU_ID);
        }

        mEmailAuthentication.printMember();

        final aSTCoreResult result = astCore.wowSetIdAttribute(mEmailAuthentication.getTokenType().getType(), mEmailAuthentication.getUseType().getType(),
                password, userAttribute, mEmailAuthentication.isUseCachedToken(), new GenericCallback<Void>() {
                    @Override
                    public void onSuccess(final Void result) {
                        finishRequest(aSTCoreResult.OK);
                    }

                    @Override
                    public void onFailure(final aSTCoreResult result) {
                        finishRequest(result);
                    }
                });

        finishRequest(result, false);
    }

    /**
     * Links the logged-in ID to the contract; the operation ends whatever the outcome.
     */
    private void linkIDToContract(final aSTCore astCore, final Map<String, String> params, final NativeAPIRequestCallback callback) {
        final aSTCoreResult preResult = startRequest("linkIDToContract", astCore, params, null, callback);
        if (preResult.getCode() != aSTCoreResult.CODE_OK) {
            finishRequest(preResult, true);
            return;
        }

        final aSTCoreResult result = astCore.linkIDToContract(true, new GenericCallback<Void>() {
            @Override
            public void onSuccess(final Void result) {
                clearRequestOperation();
                finishRequest(aSTCoreResult.OK);
            }

            @Override
            public void onFailure(final aSTCoreResult result) {
                clearRequestOperation();
                finishRequest(result);
            }
        });

        finishRequest(result, false);
    }

    /**
     * Reads the operation the page is starting and stores it here and in OidcParam.
     */
    private void startOperation(final Map<String, String> params, final NativeAPIRequestCallback callback) {
        startRequest("startOperation", params, null);

        // A missing operation is "", which maps to NONE like any unknown value.
        mRequestOperation = toRequestOperation(getRequestParam(params, "operation", false));
        // Also store the operation in OidcParam.
        OidcParam.getInstance().setRequestOperation(mRequestOperation);
        finishRequest(InternalResult.SUCCESS, params, callback);
    }

    /**
     * The PIN is read raw and, unlike in checkSecurityPassword, not stored; the result is always
     * replied.
     */
    private void verifyCustomerIDByPin(final aSTCore astCore, final Map<String, String> params, final NativeAPIRequestCallback callback) {
        final aSTCoreResult preResult = startRequest("verifyCustomerIDByPin", astCore, params, null, callback);
        if (preResult.getCode() != aSTCoreResult.CODE_OK) {
            finishRequest(preResult);
            return;
        }

        final String pin = getRequestParam(params, "securityPW", false);
        final aSTCoreResult result =  astCore.checkSecurityPassword(pin, new astCoreCallback() {
            @Override
            public void onResult(final aSTCoreResult result, final String s) {
                finishRequest(result);
            }
        });

        finishRequest(result, false);
    }

    /**
     * Same captcha state machine as doManualLogin, sharing its fields, but success only replies
     * OK: no WebView, no account reload and no email-authentication state.
     */
    private void verifyCustomerIDByPassword(final aSTCore astCore, final Map<String, String> params, final NativeAPIRequestCallback callback) {
        final aSTCoreResult preResult = startRequest("verifyCustomerIDByPassword", astCore, params, null, callback);
        if (preResult.getCode() != aSTCoreResult.CODE_OK) {
            finishRequest(preResult);
            return;
        }

        final auID2stepLoginCallback ascTaCoreLoginCallback = new auID2stepLoginCallback() {
            @Override
            public void onSuccess(final URL url) {
                LogUtil.d("#debug#", "NativeAPIRequestWorker.verifyCustomerIDByPassword() auIDLogin.onSuccess()");
                finishRequest(aSTCoreResult.OK);
            }

            @Override
            public void onNeedCaptcha(final String captchaId, final String captchaUrl, final String captchaWidth, final String captchaHeight) {
                LogUtil.e("#debug#", "NativeAPIRequestWorker.verifyCustomerIDByPassword() auIDLogin.onNeedCaptcha()  @-- captchaUrl = " + captchaUrl);

                if ((captchaId == null) || (captchaUrl == null)) {
                    finishRequest(aSTCoreResult.UNKNOWN_ERROR);
                    return;
                }

                mCaptchaID = captchaId;
                setInfo("captchaURL", captchaUrl);

                finishRequest(NativeAPIRequestJsResultCode.AU_ID_AUTHENTICATION_LOCKED, null, new String[][] {{"captchaURL", captchaUrl}});
                mAuIDLoginState = AuIDLoginState.CAPTCHA;
            }

            @Override
            public void onFailure(final aSTCoreResult result) {
                LogUtil.e("#debug#", "NativeAPIRequestWorker.verifyCustomerIDByPassword() auIDLogin.onFailure()  @-- result = " + result);
                finishRequest(result);
            }
        };

        final String id = getRequestParam(params, "id", true);
        final String password = getRequestParam(params, "pw", true);
        final String captchaPassword = getRequestParam(params, "captchaPW", true);

        final aSTCoreResult resultForAuID;
        if (mAuIDLoginState.equals(AuIDLoginState.TWO_STEP_LOGIN)) {
            resultForAuID = astCore.auIDLogin(id, password, 0, 0, ascTaCoreLoginCallback);
        } else {
            if (mCaptchaID == null) {
                finishRequest(InternalResult.FAILED);
                mAuIDLoginState = AuIDLoginState.TWO_STEP_LOGIN;
                return;
            }
            resultForAuID = astCore.auIDLogin(id, password, mCaptchaID, captchaPassword, 0, 0, ascTaCoreLoginCallback);
            mAuIDLoginState = AuIDLoginState.TWO_STEP_LOGIN;
        }

        finishRequest(resultForAuID, false);
    }

    /**
     * Registers the request and acknowledges it through the direct reply.
     */
    private void getSendSmsType(final Map<String, String> params, final NativeAPIRequestCallback callback) {
        startRequest("getSendSmsType", params, null, callback);

        finishRequest(InternalResult.SUCCESS, params, callback);
    }

    /**
     * URL and nextURL are decoded and null when absent; id is "" when absent; the password kept
     * from auIDLogin, possibly null, goes into the response object.
     */
    private void loadURLForExternal(final Map<String, String> params, final NativeAPIRequestCallback callback) {
        startRequest("loadURLForExternal", params, null);

        final String url = getRequestParam(params, "URL", true, null);
        final String nextURL = getRequestParam(params, "nextURL", true, null);
        final String id = getRequestParam(params, "id", true);
        final NativeAIPRequestResponseLoadURLForExternal response = new NativeAIPRequestResponseLoadURLForExternal(url, nextURL, id, mLoginPassword);

        // The response object travels beside the JSON result through the five-argument doCallback.
        finishRequest(InternalResult.SUCCESS, params, response, callback);
    }

    // -------------------------------------------------------------------------
    // Private method - pre post process
    // -------------------------------------------------------------------------

    private RequestOperation toRequestOperation(final String operation) {
        // Only the two exact names map to an operation.
        switch (operation) {
            case "linkIDToContract":
                return RequestOperation.LINK_ID_TO_CONTRACT;
            case "registrationID":
                return RequestOperation.REGISTRATION_ID;
            default:
                return RequestOperation.NONE;
        }
    }

    /**
     * Example: 2 gives "UQ"; 0 or any value not listed gives "none".
     */
    private String toStringForCntrctKbn(final int cntrctKbn) {
        switch (cntrctKbn) {
            case 1:
                return "au";
            case 2:
                return "UQ";
            default:
                return "none";
        }
    }

    private void setLastASTCoreResult(final aSTCoreResult result) {
        final LoginManager loginManager = LoginManager.getInstance();
        loginManager.setLastASTCoreResult(result);
    }

    private boolean isServerResponseError(final aSTCoreResult result, final int subCode) {
        return LoginManager.isServerResponseError(result, subCode);
    }

    /**
     * Resets both copies together so the worker and OidcParam agree.
     */
    private void clearRequestOperation() {
        mRequestOperation = RequestOperation.NONE;
        // Also clear the operation in OidcParam class
        OidcParam.getInstance().setRequestOperation(RequestOperation.NONE);
    }

    /**
     * Resets the worker between logins while keeping a fixed set of shared-info keys.
     */
    private void initParams() {
        // [1]. Keys whose values are kept across the initialization.
        // [2]. All other data is cleared.

        // [1]
        final String[] saveKeys = new String[] { "action", "isDualSim", "isFromChild", "packageName", "hasSMSPermission",
                "sendSmsType", "isRegistrationID"};

        // The kept keys are read before clearAll and written back after, so they survive a refresh
        // or logout while every other key is lost.
        final Map<String, String> dataLoginInfo = new HashMap<>();
        for (String key : saveKeys) {
            dataLoginInfo.put(key, getInfo(key));
        }

        // [2]. Initialization
        mAuIDLoginState = AuIDLoginState.TWO_STEP_LOGIN;
        // Clears the login, captcha, PIN, password, email and operation state that handlers leave
        // for later requests.
        mCaptchaID = null;
        mPin = null;

        mConfirmCode = null;
        mLoginPassword = null;
        mCustomerEmail = null;

        mCaptchaInfo = null;

        mEmailAuthentication = null;

        mAuthenticationType = null;
        mRequestOperation = RequestOperation.NONE;
        mRegistrationAlias = null;
        mBarcodeImageBase64 = null;

        mNetworkAuthenticationType = null;
        // Stops the activity spy and the sent-status receiver; the retriever receiver and the SMS
        // timers are stopped by cleanUp.
        cancelActivitySpy();
        mActivitySpy = null;
        cancelSendSmsSendingCheck();
        mSendSmsAuthTicketReceive = null;
        mReceiveSMSAuthentication = null;

        // Restoring the data stored in [1].
        mNativeAPIRequestInfo.clearAll();
        removeNativeAPIRequestInfoBySetQueryForError();
        for (String key : saveKeys) {
            mNativeAPIRequestInfo.setInfo(key, dataLoginInfo.get(key));
        }
    }


    /**
     * Runs before each new login wait, so callbacks of the previous one find no deadline and stop.
     */
    private void initSendSMSAuthentication() {
        cancelSMSPolling();
        cancelUserLoginBySMSFromAuthTicketResult();
        mUserLoginBySMSFromAuthTicketCallback = null;
    }


    // -------------------------------------------------------------------------
    // Private method - Utility
    // -------------------------------------------------------------------------

    private String getRequestParam(final Map<String, String> params, final String key, final boolean isNeedDecoding) {
        // Missing keys give "", so callers can call equals on the result; only a decoding failure
        // returns null.
        final String rowRequestParam = params.containsKey(key) ? params.get(key) : "";
        return isNeedDecoding ? decoderUrl(rowRequestParam) : rowRequestParam;
    }

    private String getRequestParam(final Map<String, String> params, final String key, final boolean isNeedDecoding, final String defaultValue) {
        // The caller's default, possibly null, replaces a missing key.
        final String rowRequestParam = params.containsKey(key) ? params.get(key) : defaultValue;
        return isNeedDecoding ? decoderUrl(rowRequestParam) : rowRequestParam;
    }

    private String decoderUrl(final String rawParam) {
        // URLDecoder turns + into a space and %XX into bytes; a malformed escape throws
        // IllegalArgumentException, which handleNativeRequest catches when the handler is running
        // synchronously.
        if (rawParam == null) {
            return null;
        }
        String param = null;
        try {
            param = URLDecoder.decode(rawParam, "UTF-8");
        } catch (final UnsupportedEncodingException e) {
            LogUtil.printStackTrace(e);
            return null;
        }
        return param;
    }

    /**
     * To initialize the aSTCore.
     * @param astCore Main class of AST Library.
     * @return Will return aSTCoreResult.OK if the method succeeded.
     */
    private aSTCoreResult initASTCore(final aSTCore astCore) {

        // Acquired information for the current state.
        final aSTLoginInfo loginInfo = new aSTLoginInfo();
        final LoginManager loginManager = LoginManager.getInstance();
        // Reads the login state through LoginManager rather than the given core.
        final aSTCoreResult getLoginStateResult = loginManager.getLoginState(mContext, loginInfo);
        if (getLoginStateResult.getCode() != aSTCoreResult.CODE_OK) {
            return getLoginStateResult;
        }
        LogUtil.d("#debug#", "NativeAPIRequestWorker.initASTCore()  #-- loginInfo.getLoginState() = " + LoginManager.getStringLoginState(loginInfo.getLoginState()));

        // The core is initialised as parent after a logout by this worker or when nobody is logged
        // in; mLogout is cleared only after that succeeds, so a failure retries on the next
        // request.
        if (mLogout || (loginInfo.getLoginState() == aSTLoginInfo.NO_INIT) ||
                (loginInfo.getLoginState() == aSTLoginInfo.NO_LOGIN)) {
            aSTCoreResult token = doInitAsParent(astCore, new aSTLoginInfo());
            if (token.getCode() != aSTCoreResult.CODE_OK) {
                return token;
            }

            mLogout = false;
        }

        return aSTCoreResult.OK;
    }

    private boolean isMobileNetworkNotFound(final aSTCoreResult result) {
        return result.getCode() == aSTCoreResult.CODE_MOBILE_NETWORK_NOT_FOUND;
    }

    /**
     * Every core result is recorded in LoginManager, and a successful one also removes the error
     * keys left by setQuery.
     */
    private void updateASTCoreRequestResult(final aSTCoreResult result) {
        setLastASTCoreResult(result);

        // Delete the information set by setQuery.
        if (result.getCode() == aSTCoreResult.CODE_OK) {
            removeNativeAPIRequestInfoBySetQueryForError();
        }
    }


    // -------------------------------------------------------------------------
    // Private method - Call checkParams for validation
    // Private method - Call finishRequest() and doCallback() for request results
    // -------------------------------------------------------------------------

    private void startRequest(final String api, final Map<String, String> params, final LoginRequestParam param) {
        // Validation only; the held request is not changed, so these handlers reply through the
        // direct-callback finishRequest forms.
        checkParams(api, params, param);
    }

    private void startRequest(final String api, final Map<String, String> params, final LoginRequestParam param, final NativeAPIRequestCallback callback) {
        // The request is registered before validation, so it replaces any earlier one even when
        // checkParams then throws.
        mNativeAPIRequest = new NativeAPIRequest(params, callback);
        checkParams(api, params, param);
    }

    private aSTCoreResult startRequest(final String api, final aSTCore astCore, final Map<String, String> params) {
        // Validates and initialises the core without registering the request.
        checkParams(api, params, null);

        return initASTCore(astCore);
    }

    private aSTCoreResult startRequest(final String api, final aSTCore astCore, final Map<String, String> params, final LoginRequestParam param, final NativeAPIRequestCallback callback) {
        startRequest(api, params, param, callback);

        return initASTCore(astCore);
    }

    /**
     * Notifies the result of the current request.
     * @param result
     */
    private void finishRequest(final aSTCoreResult result) {
        // Always replies when a request is held.
        finishRequest(result, true);
    }

    /**
     * Notifies an already formatted result of the current request.
     * @param result
     */
    private void finishRequest(final String result) {
        // The text goes to the page as given, without building JSON or recording a core result.
        if (mNativeAPIRequest != null) {
            mNativeAPIRequest.doCallback(result);
        }
    }

    private void finishRequest(final InternalResult result) {
        if (mNativeAPIRequest != null) {
            mNativeAPIRequest.doCallback(NativeAPIRequestResultHelper.toJson(NativeAPIRequestResultHelper.createResult(result)));
        }
    }

    private void finishRequest(final aSTCoreResult result, final NativeAPIRequestJsResultCode resultCode, final String message) {
        // Records the core result but replies with the page code and message, attaching the core
        // result to the result object.
        updateASTCoreRequestResult(result);

        if (mNativeAPIRequest != null) {
            mNativeAPIRequest.doCallback(NativeAPIRequestResultHelper.toJson(NativeAPIRequestResultHelper.createResult(resultCode, message, null)), result);
        }
    }

    private void finishRequest(final NativeAPIRequestJsResultCode resultCode, final String message) {
        finishRequest(resultCode, message, null);
    }

    /**
     * Always replies when a request is held; the extra pairs are added to the result.
     */
    private void finishRequest(final NativeAPIRequestJsResultCode resultCode, final String message, final String[][] paramsForUnique) {
        if (mNativeAPIRequest != null) {
            mNativeAPIRequest.doCallback(NativeAPIRequestResultHelper.toJson(NativeAPIRequestResultHelper.createResult(resultCode, message, paramsForUnique)));
        }
    }

    private void finishRequest(final NativeAPIRequestJsResultCode resultCode, final String message, final String[][] paramsForUnique, final boolean alwaysCallback) {
        if (mNativeAPIRequest != null) {
            if (alwaysCallback || (resultCode.getCode() != 0)) {
                mNativeAPIRequest.doCallback(NativeAPIRequestResultHelper.toJson(NativeAPIRequestResultHelper.createResult(resultCode, message, paramsForUnique)));
            }
        }
    }

    /**
     * Passes the map to createResult and always replies.
     */
    private void finishRequest(final aSTCoreResult result, final Map<String, Object> paramsForUnique) {
        updateASTCoreRequestResult(result);

        if (mNativeAPIRequest != null) {
            mNativeAPIRequest.doCallback(NativeAPIRequestResultHelper.createResult(result, paramsForUnique), result);
        }
    }

    private void finishRequest(final aSTCoreResult result, final boolean alwaysCallback) {
        finishRequest(result, null, alwaysCallback);
    }

    /**
     *
     * @param result Result of the request.
     * @param paramsForUnique Additional keys and values for the result.
     * @param alwaysCallback If false, the callback is only invoked on failure.
     */
    private void finishRequest(final aSTCoreResult result, final String[][] paramsForUnique, final boolean alwaysCallback) {
        // Example: finishRequest(result, false) right after starting an asynchronous core call
        // sends nothing when result is OK, so the callback's reply is the only one; if the start
        // failed, that failure is replied at once.
        updateASTCoreRequestResult(result);

        if (mNativeAPIRequest != null) {
            if (alwaysCallback || (result.getCode() != aSTCoreResult.CODE_OK)) {
                mNativeAPIRequest.doCallback(NativeAPIRequestResultHelper.toJson(NativeAPIRequestResultHelper.createResult(result, paramsForUnique)), result);
            }
        }
    }

    /**
     *
     * @param result Result of the request.
     * @param params Parameters passed back with the callback.
     * @param callback
     */
    private void finishRequest(final aSTCoreResult result, final Map<String, String> params, final NativeAPIRequestCallback callback) {
        // Replies straight to the given callback whether or not a request is held.
        updateASTCoreRequestResult(result);
        doCallback(NativeAPIRequestResultHelper.toJson(NativeAPIRequestResultHelper.createResult(result)), result, params, callback);
    }

    private void finishRequest(final InternalResult result, final Map<String, String> params, final NativeAIPRequestResponse response, final NativeAPIRequestCallback callback) {
        doCallback(NativeAPIRequestResultHelper.toJson(NativeAPIRequestResultHelper.createResult(result)), null, params, response, callback);
    }

    private void finishRequest(final InternalResult result, final Map<String, String> params, final NativeAPIRequestCallback callback) {
        doCallback(NativeAPIRequestResultHelper.toJson(NativeAPIRequestResultHelper.createResult(result)), null, params, callback);
    }

    /**
     * Stores only id, mdn, contract kind and the two mdn forms, keeps the rule list for
     * doRequestAgreeToTerm, and replies NOT_PPM_AGREEMENT with an empty message.
     */
    private void finishRequestForPPMAgreement(final aSTCore.auIDAttributeInfo info) {
        setInfo("id", info.auid);
        setInfo("mdn", info.mdnMain);
        setInfo("cntrctKbn", toStringForCntrctKbn(info.cntrctKbn));
        setInfo("mdnMain", info.mdnMain);
        setInfo("mdnNormal", info.mdnNormal);
        setPpmAllDisagreeInfoArray(info.allDisagreeInfolist);

        final NativeAPIRequestJsResultCode resultCode = NativeAPIRequestJsResultCode.NOT_PPM_AGREEMENT;
        final String message = "";
        finishRequest(resultCode, message, null);
    }

    private void doCallback(final String result, final aSTCoreResult astCoreResult, final Map<String, String> params, final NativeAPIRequestCallback callback) {
        // Unlike NativeAPIRequest.doCallback, this leaves mNativeAPIRequest unchanged.
        if (callback != null) {
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(params, new NativeAPIRequestResult(result, astCoreResult));
                }
            });
        }
    }

    private void doCallback(final String result, final aSTCoreResult astCoreResult, final Map<String, String> params, final NativeAIPRequestResponse response, final NativeAPIRequestCallback callback) {
        if (callback != null) {
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(params, new NativeAPIRequestResult(result, response, astCoreResult));
                }
            });
        }
    }

    /**
     * Cancels pending SMS operations and releases the current request.
     */
    public void cleanUp() {
        // Dropping the request first means results from timers and core callbacks that still
        // arrive are discarded.
        mNativeAPIRequest = null;
        cancelSendSmsSendingCheck();
        initSendSMSAuthentication();
        cancelReceiveSMSAuthentication();
        cancelActivitySpy();

        mActivitySpy = null;
    }


    // -------------------------------------------------------------------------
    // Private method - Information to log detection
    // -------------------------------------------------------------------------

    /**
     * Remembers the authentication type reported to Google Analytics.
     * @param authType
     */
    private void setAuthTypeForGoogleAnalytics(final String authType) {
        mAuthenticationType = authType;
    }

    /**
     * To display the information sent from the js.
     * @param params All JavaScript parameters received.
     */
    private void printParams(final Map<String, String> params) {

        LogUtil.d("#debug#", "----------------------------------------");

        LogUtil.d("#debug#", "  Native API : " + params.get("api"));
        LogUtil.d("#debug#", "  callback   : " + params.get("callback"));
        LogUtil.d("#debug#", "  parameter  : ");
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (entry.getKey().equals("api") || entry.getKey().equals("callback")) {
                continue;
            }
            // For sendGAEvent, and for a URL parameter of any request, the decoded value is logged
            // next to the raw one.
            if (params.get("api").equals("sendGAEvent") || entry.getKey().equals("URL")) {
                try {
                    final String value = URLDecoder.decode(entry.getValue(), "UTF-8");
                    LogUtil.d("#debug#", "     #-- " + entry.getKey() + " : " + entry.getValue() + " (" + value + ")");
                } catch (final UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            } else {
                LogUtil.d("#debug#", "     #-- " + entry.getKey() + " : " + entry.getValue());
            }
        }
        LogUtil.d("#debug#", "----------------------------------------");
    }

    /**
     * Shows the name of the native api request on the screen.
     * @param api Name of the native api request.
     */
    private void showRequest(final String api) {
        if (api.equals("sendGAEvent")) {
            return;
        }
        Toast.makeText(mContext, api, Toast.LENGTH_SHORT).show();
    }

    private void printMember() {
        LogUtil.d("#debug#", "NativeAPIRequestWorker.printMember()  Member variable");
        LogUtil.d("#debug#", "NativeAPIRequestWorker.printMember()     #-- mLoginRequest       = " + mLoginRequest);
        LogUtil.d("#debug#", "NativeAPIRequestWorker.printMember()     #-- mAuthenticationType = " + mAuthenticationType);
        LogUtil.d("#debug#", "NativeAPIRequestWorker.printMember()     #-- mGaTrackerID        = " + mGaTrackerID);
        LogUtil.d("#debug#", "NativeAPIRequestWorker.printMember()     #-- mCaptchaID          = " + mCaptchaID);
        LogUtil.d("#debug#", "NativeAPIRequestWorker.printMember()     #-- mNativeAPIRequest   = " + mNativeAPIRequest);
        LogUtil.d("#debug#", "NativeAPIRequestWorker.printMember()     #-- mLogout             = " + mLogout);
        LogUtil.d("#debug#", "NativeAPIRequestWorker.printMember()     #-- mPin                = " + ((mPin != null) ? "********" : null));
        LogUtil.d("#debug#", "NativeAPIRequestWorker.printMember()     #-- mRequestOperation   = " + mRequestOperation);
        LogUtil.d("#debug#", "NativeAPIRequestWorker.printMember()     #-- mRegistrationAlias  = " + mRegistrationAlias);
        LogUtil.d("#debug#", "NativeAPIRequestWorker.printMember() ------------------------------------------------");
    }

    private void printSmsAuthTicket(final String smsAuthTicket) {
        // Intentionally does nothing.
    }
}
