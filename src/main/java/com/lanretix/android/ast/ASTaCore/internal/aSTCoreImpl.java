/*
 * Exposes the library's login, token, SMS and account operations as methods that return an
 * aSTCoreResult right away and report the outcome later through a callback. Most web calls go
 * through ApiProcessor. The request runs on a shared pool of four threads, and the caller waits up
 * to three seconds for the web layer's onChecked code. That code becomes the return value, and
 * when it is nonzero the success or failure callback is suppressed. Mobile-network calls first
 * prepare a URLConnectionEnv under a two-second timer, while SMS login and remote login poll on
 * their own HandlerThreads guarded by smsLock and remoteLock.
 */
package com.lanretix.android.ast.ASTaCore.internal;

import android.app.PendingIntent;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import com.lanretix.android.ast.ASTaCore.aSTAuthTokenInfo;
import com.lanretix.android.ast.ASTaCore.aSTCore;
import com.lanretix.android.ast.ASTaCore.aSTCoreResult;
import com.lanretix.android.ast.ASTaCore.aSTDecryptResult;
import com.lanretix.android.ast.ASTaCore.aSTEncryptResult;
import com.lanretix.android.ast.ASTaCore.aSTLoginInfo;
import com.lanretix.android.ast.ASTaCore.interfaces.BarcodeCallback;
import com.lanretix.android.ast.ASTaCore.interfaces.EmailAuthenticationCallback;
import com.lanretix.android.ast.ASTaCore.interfaces.GenericCallback;
import com.lanretix.android.ast.ASTaCore.interfaces.IDAttributeCallback;
import com.lanretix.android.ast.ASTaCore.interfaces.astCoreCallback;
import com.lanretix.android.ast.ASTaCore.interfaces.astCoreVerificationUrlCallback;
import com.lanretix.android.ast.ASTaCore.interfaces.astLoginStateCallback;
import com.lanretix.android.ast.ASTaCore.interfaces.auID2stepLoginCallback;
import com.lanretix.android.ast.ASTaCore.interfaces.authTokenCallback;
import com.lanretix.android.ast.ASTaCore.model.CaptchaAnswer;
import com.lanretix.android.ast.ASTaCore.model.CaptchaInfo;
import com.lanretix.android.ast.ASTaCore.model.InvitationInfo;
import com.lanretix.android.ast.ASTaCore.model.WowIDAttribute;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class aSTCoreImpl {
    /**
     * Key looked up in an error response body by getAuthToken; when it is present, its value is
     * handed to the callback as a URL along with the failure.
     */
    private static final String KEY_RESOLVE_URL = "resolve_url";
    /**
     * Thread count of the static executorService, which is created by the first constructor call
     * and shared by all instances.
     */
    static final int DEFAULT_THREAD_POOL_SIZE = 4;
    /**
     * Server error codes with special handling: 3061 makes getIDAttribute report an address list,
     * 3201 and 3205 make the SMS and remote-login pollers try again, and 3052 makes the login and
     * e-mail flows fetch a captcha.
     */
    private static final int ERROR_CODE_ALIAS_NOT_EMAILADDR = 3061;
    private static final int ERROR_CODE_RETRY_SMS_AUTH = 3201;
    private static final int ERROR_CODE_RETRY = 3205;
    private static final int ERROR_CODE_NEED_CAPTCHA_AUTH = 3052;
    /**
     * Used for the connectivity service in the mobile-network flows and for aSTProviderClient
     * saves.
     */
    private Context context = null;
    /**
     * Read by getaSTHttpsClient for every request and passed to the mobile connection
     * environments; it stays null until setRequestAgent is called.
     */
    private String userAgent = null;
    private Handler handler = null; // リモートログイン確認用
    private HandlerThread handlerThread = null;
    /**
     * checkRun keeps polling while the server answers ERROR_CODE_RETRY; checkManualRun performs
     * one check on demand. Both are created by remoteLoginCheck and set back to null by
     * stopHandler.
     */
    private Runnable checkRun = null;
    private Runnable checkManualRun = null;
    /**
     * Set only inside remoteLoginCancel so that the next checkRemote reports CANCEL; the finally
     * block there resets it.
     */
    private boolean remoteCanceled = false;
    /**
     * Monitor for the remote-login handler fields. remoteLoginCancel waits on it, and checkRemote
     * and the one-hour timeout notify it.
     */
    private final Object remoteLock = new Object();
    private Handler handlerForSMS = null; // sms 認証用
    private HandlerThread handlerThreadForSMS = null;
    /**
     * smsCanceled is set by the 30-second timer in startSMSPolling and makes the next poll report
     * NETWORK_TIMEOUT; stopHandlerForSMS clears it.
     */
    private Runnable checkRunForSMS = null;
    private boolean smsCanceled = false;
    /**
     * Guards the SMS handler fields while they are torn down by stopHandlerForSMS and while a
     * retry reposts checkRunForSMS.
     */
    private final Object smsLock = new Object();
    /**
     * Epoch second of the last remoteLoginBySMS call that was let through; 0 means no call has
     * been let through yet, which disables the three-second throttle.
     */
    private long lastSMSSentTimeSec = 0;
    /**
     * Busy flags: while a flag is set, a second call to getMdnByIP or userLoginByNetwork returns
     * BUSY. Each flag is cleared by the timeout, by the API callbacks, or at the end of onReady.
     */
    private boolean isOnGetMdnByIp;
    private boolean isOnUserLoginByNetwork;
    private aSTWebNativeAPI webApi;

    /**
     * Static, so every instance queues work on the same four threads.
     */
    static ExecutorService executorService;

    /**
     * The pool is created only when the static field is still null, so later instances reuse it.
     */
    public aSTCoreImpl(Context context) {
        this.context = context;
        webApi = new aSTWebNativeAPI();
        if (executorService == null) {
            executorService = Executors.newFixedThreadPool(DEFAULT_THREAD_POOL_SIZE);
        }
    }

    public boolean isParent() {
        return isParentNative();
    }

    public boolean isInit() {
        return isInitNative();
    }

    /**
     * Stops the remote-login and SMS polling threads before clearing native state, so no poller
     * keeps running against cleared state.
     */
    private void clear() {
        stopHandler();
        stopHandlerForSMS();
        clearNative();
    }

    public void initWithParent(String parentAppId, aSTLoginInfo parentLoginInfo) {
        initWithParentNative(parentAppId, parentLoginInfo);
    }

    /**
     * Only affects clients built after this call, because getaSTHttpsClient reads the field each
     * time it runs.
     */
    public void setRequestAgent(String agent) {
        this.userAgent = agent;
    }

    /**
     * Builds a new client for each request, carrying the current userAgent.
     */
    private aSTHttpsClient getaSTHttpsClient() {
        return new aSTHttpsClient(userAgent);
    }

    // ================aSTCore============

    public aSTCoreResult setApplicationInfo(String key, JSONObject value) {
        // The JSON value is stored as its string form; value must not be null because toString is
        // called on it.
        return aSTProviderClient.saveAppinfo(context, key, value.toString());
    }

    /**
     * The JSONObject argument is handed to aSTProviderClient.loadAppinfo along with the key; the
     * result code comes back from that call.
     */
    public aSTCoreResult getApplicationInfo(String key, JSONObject value) {
        return aSTProviderClient.loadAppinfo(key, value);
    }

    /**
     * Runs the native call on the caller's thread. NotAuthorizedException maps to NO_LOGIN_INFO,
     * and any other exception is mapped by aSTNative.convert.
     */
    public aSTCoreResult changeServiceType(int type, aSTLoginInfo loginInfo) {
        try {
            changeServiceTypeNative(getaSTHttpsClient(), type, loginInfo);
            return aSTCoreResult.OK;
        } catch (aSTNative.NotAuthorizedException e) {
            return aSTCoreResult.NO_LOGIN_INFO;
        } catch (Exception e) {
            return aSTNative.convert(e);
        }
    }

    /**
     * Runs the native lookup on the pool and returns OK at once. The filled aSTLoginInfo arrives
     * through onSuccess, an IllegalStateException becomes NO_LOGIN_INFO, and other exceptions go
     * through convertForCallback.
     */
    public aSTCoreResult getLoginInfo(final int serviceType,
            final astLoginStateCallback callback) {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    aSTLoginInfo loginInfo = new aSTLoginInfo();
                    getServiceLoginInfoNative(getaSTHttpsClient(), serviceType, loginInfo);
                    callback.onSuccess(loginInfo);
                } catch (IllegalStateException e) {
                    callback.onFailure(aSTCoreResult.NO_LOGIN_INFO);
                } catch (Exception e) {
                    callback.onFailure(aSTNative.convertForCallback(e));
                }
            }
        });
        return aSTCoreResult.OK;
    }

    /**
     * Inside each anonymous processor, runApi's parameter named callback shadows the method's
     * callback, so runApi hands the processor's ProcessCallback to webApi while the other
     * overrides reach the caller's callback.
     */
    public aSTCoreResult getCaptchaInfo(final int captchaMode, final GenericCallback<CaptchaInfo> callback) {
        return new ApiProcessor<aSTWebAPI.CaptchaResult>() {
            @Override
            void runApi(aSTWebAPI.ProcessCallback<aSTWebAPI.CaptchaResult> callback) {
                webApi.getiCaptchaIDImgUrl(getaSTHttpsClient(), captchaMode, callback);
            }

            @Override
            void onApiSuccess(aSTWebAPI.CaptchaResult result) {
                callback.onSuccess(new CaptchaInfo(result.id, result.url, result.width,
                        result.height));
            }

            @Override
            void onApiFailed(Throwable throwable) {
                callback.onFailure(aSTNative.convertForCallback(throwable));
            }
        }.call(executorService);
    }

    /**
     * Blocking variant: passing a null ProcessCallback makes webApi return the result directly. It
     * is used from the failure handlers, which already run off the caller's thread and wrap it in
     * try/catch.
     */
    private CaptchaInfo getCaptchaInfo(int captchaMode) {
        aSTWebAPI.CaptchaResult result = webApi.getiCaptchaIDImgUrl(getaSTHttpsClient(), captchaMode, null);
        return new CaptchaInfo(result.id, result.url, result.width,
                result.height);
    }

    /**
     * Convenience overload for a first attempt, with no captcha id or answer.
     */
    public aSTCoreResult auIDLogin(String auID, String password, int aliasChgSkip, int captchaMode,
            final auID2stepLoginCallback callback) {
         return auIDLogin(auID, password, null, null, aliasChgSkip, captchaMode, callback);
    }

    public aSTCoreResult auIDLogin(final String auID, final String password, final String captchaID,
            final String captchaAnswer, final int aliasChgSkip, final int captchaMode,
            final auID2stepLoginCallback callback) {
        return new ApiProcessor<aSTWebAPI.StringResult>() {
            @Override
            void runApi(aSTWebAPI.ProcessCallback<aSTWebAPI.StringResult> callback) {
                // The password goes out as a lowercase hex MD5 digest: 16 digest bytes become 32
                // hex characters. If MD5 cannot be computed, md5 returns null and so does the hex
                // string.
                webApi.auIDLogin(getaSTHttpsClient(), auID,
                        bytesToHexString(md5(password)), captchaID, captchaAnswer,
                        aliasChgSkip, callback);
            }

            @Override
            void onApiSuccess(aSTWebAPI.StringResult result) {
                try {
                    // The server's output string is the next URL of the two-step flow; an output
                    // that does not parse as a URL is reported as INTERNAL_ERROR.
                    callback.onSuccess(new URL(result.output));
                } catch (MalformedURLException e) {
                    callback.onFailure(aSTCoreResult.INTERNAL_ERROR);
                }
            }

            @Override
            void onApiFailed(Throwable throwable) {

                if (throwable instanceof aSTWebAPI.ErrorResponseException) {
                    int errorCode = ((aSTWebAPI.ErrorResponseException) throwable).getErrorCode();
                    // A captcha demand is answered by fetching a fresh captcha synchronously and
                    // passing its id, URL and size to onNeedCaptcha instead of failing. If that
                    // fetch throws, its error is reported.
                    if (errorCode == ERROR_CODE_NEED_CAPTCHA_AUTH) {
                        try {
                            CaptchaInfo result = getCaptchaInfo(captchaMode);
                            callback.onNeedCaptcha(result.captchaID, result.captchaUrl, result.width, result.height);
                        } catch (Exception e) {
                            callback.onFailure(aSTNative.convertForCallback(e));
                        }
                        return;
                    }
                }
                callback.onFailure(aSTNative.convertForCallback(throwable));
            }
        }.call(executorService);
    }

    public aSTCoreResult auIDAuth(final astCoreCallback callback) {
        return new StringResultApiProcessor(callback) {
            @Override
            int convertCode(int code) {
                // Check code 2 is rewritten to 4 before it is stored, so call returns the result
                // for 4; every other code passes through unchanged.
                return code == 2 ? 4 : super.convertCode(code);
            }

            @Override
            void runApi(aSTWebAPI.ProcessCallback<aSTWebAPI.StringResult> callback) {
                webApi.getAuIDTokenFromAuToken(getaSTHttpsClient(), callback);
            }

            @Override
            void onApiSuccess(aSTWebAPI.StringResult result) {
                // Only the exact output "ON" gives OK; anything else gives PASSWORD_UNSETTING. The
                // raw output is passed along in both cases.
                aSTCoreResult coreResult = "ON".equals(result.output) ? aSTCoreResult.OK : aSTCoreResult.PASSWORD_UNSETTING;
                callback.onResult(coreResult, result.output);
            }
        }.call(executorService);
    }

    public aSTCoreResult getMdnByIP(final GenericCallback<Void> callback) {
        // The busy flag is checked and set without a lock, so it only stops a second call that
        // starts after the first has set it.
        if(isOnGetMdnByIp) {
            return aSTCoreResult.BUSY;
        }
        isOnGetMdnByIp = true;
        // Daemon timer, so a pending timeout never keeps the process alive; it is cancelled on
        // every path that ends the wait.
        final Timer mTimer = new Timer(true);
        try {
            final ConnectivityManager cm = (ConnectivityManager) this.context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            final URLConnectionEnv connectionEnv;
            // Below Lollipop, the environment also needs a host name from native code; from
            // Lollipop on, only the connectivity manager and user agent are passed. The two 10000
            // values are passed unchanged to both environments.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                final String defaultApn = getUserNwLoginHostNameNative();
                connectionEnv = new MobileConnectionEnvKitkat(cm, userAgent,
                        defaultApn, 10000, 10000);
            } else {
                connectionEnv = new MobileConnectionEnvLollipop(cm, userAgent,
                        10000, 10000);
            }
            // If the mobile environment is not ready within 2000 ms, the environment is released,
            // the flag is cleared and MOBILE_NETWORK_NOT_FOUND is reported.
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mTimer.cancel();
                    connectionEnv.releaseEnv();
                    isOnGetMdnByIp = false;
                    callback.onFailure(aSTCoreResult.MOBILE_NETWORK_NOT_FOUND);
                }
            }, 2000);
            // onReady supplies an environment whose https client sends the request over the
            // prepared mobile connection rather than through getaSTHttpsClient.
            connectionEnv.prepare(new URLConnectionEnv.PrepareCallback() {
                @Override
                public void onReady(final URLConnectionEnv env) {
                    // Cancelling first stops the two-second timeout from firing while the request
                    // is under way.
                    mTimer.cancel();
                    // call blocks this onReady thread for up to three seconds waiting for the
                    // check code.
                    aSTCoreResult result = new GenericApiProcessor<Void, aSTWebAPI.Result>(callback) {
                        @Override
                        void runApi(aSTWebAPI.ProcessCallback<aSTWebAPI.Result> callback) {
                            webApi.getMdnByIP(env.getHttpsClient(), callback);
                        }

                        @Override
                        void onApiSuccess(aSTWebAPI.Result result) {
                            callback.onSuccess(null);
                            isOnGetMdnByIp = false;
                        }

                        @Override
                        void onApiFailed(Throwable throwable) {
                            super.onApiFailed(throwable);
                            isOnGetMdnByIp = false;
                        }
                    }.call(executorService);
                    // A nonzero check code means the processor suppressed its own callbacks, so
                    // this is the only failure report the caller gets.
                    if (result.getCode() != aSTCoreResult.CODE_OK) {
                        callback.onFailure(result);
                    }
                    isOnGetMdnByIp = false;
                }
            });
        } catch (SecurityException e) {
            e.printStackTrace();
            mTimer.cancel();
            isOnGetMdnByIp = false;
            return aSTCoreResult.NO_PERMISSION;
        }
        return aSTCoreResult.OK;
    }

    /**
     * Synchronous native call. SecurityException2 maps to SECURITY_EXCEPTION2,
     * IllegalStateException to ILLEGAL_FUNCTION_CALL, and anything else to INTERNAL_ERROR.
     */
    public aSTCoreResult loginConfirm(boolean success) {
        try {
            loginConfirmNative(success);
            return aSTCoreResult.OK;
        } catch (aSTNative.SecurityException2 e) {
            return aSTCoreResult.SECURITY_EXCEPTION2;
        } catch (IllegalStateException e) {
            return aSTCoreResult.ILLEGAL_FUNCTION_CALL;
        } catch (Exception e) {
            return aSTCoreResult.INTERNAL_ERROR;
        }
    }

    /**
     * Same mobile-network sequence as getMdnByIP: a busy flag, an environment chosen by SDK level,
     * a two-second readiness timeout, then a ResultApiProcessor on the prepared connection.
     * Results arrive through onResult instead of onSuccess and onFailure.
     */
    public aSTCoreResult userLoginByNetwork(final String mdn, final boolean useCachedMdn,
            final astCoreCallback callback) {
        if(isOnUserLoginByNetwork) {
            return aSTCoreResult.BUSY;
        }
        isOnUserLoginByNetwork = true;
        final Timer mTimer = new Timer(true);
        try {
            final ConnectivityManager cm = (ConnectivityManager) this.context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            final URLConnectionEnv connectionEnv;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                final String defaultApn = getUserNwLoginHostNameNative();
                connectionEnv = new MobileConnectionEnvKitkat(cm, userAgent,
                        defaultApn, 10000, 10000);
            } else {
                connectionEnv = new MobileConnectionEnvLollipop(cm, userAgent,
                        10000, 10000);
            }
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mTimer.cancel();
                    connectionEnv.releaseEnv();
                    isOnUserLoginByNetwork = false;
                    callback.onResult(aSTCoreResult.MOBILE_NETWORK_NOT_FOUND, null);
                }
            }, 2000);
            connectionEnv.prepare(new URLConnectionEnv.PrepareCallback() {
                @Override
                public void onReady(final URLConnectionEnv env) {
                    mTimer.cancel();
                    aSTCoreResult result = new ResultApiProcessor(callback) {
                        @Override
                        void runApi(aSTWebAPI.ProcessCallback<aSTWebAPI.Result> callback) {
                            aLog.d("input mdn " + mdn);
                            webApi.userLoginByNetwork(env.getHttpsClient(), mdn, useCachedMdn, callback);
                        }

                        @Override
                        void onApiSuccess(aSTWebAPI.Result result) {
                            // The flag is cleared before the callback, so the caller may start
                            // another network login from inside onResult.
                            isOnUserLoginByNetwork = false;
                            super.onApiSuccess(result);
                        }

                        @Override
                        void onApiFailed(Throwable throwable) {
                            isOnUserLoginByNetwork = false;
                            super.onApiFailed(throwable);
                        }
                    }.call(executorService);
                    // With a nonzero check code the processor's own callbacks are skipped, so the
                    // code is reported here.
                    if (result.getCode() != aSTCoreResult.CODE_OK) {
                        callback.onResult(result, null);
                    }
                    isOnUserLoginByNetwork = false;
                }
            });
        } catch (SecurityException e) {
            e.printStackTrace();
            mTimer.cancel();
            isOnUserLoginByNetwork = false;
            return aSTCoreResult.NO_PERMISSION;
        }
        return aSTCoreResult.OK;
    }

    /**
     * A live SMS handler means an earlier SMS login is still polling; the new call is refused as
     * BUSY.
     */
    public aSTCoreResult userLoginBySMS(final String MDN, final GenericCallback<Integer> callback) {
        if (handlerForSMS != null) {
            return aSTCoreResult.BUSY;
        }
        return new ApiProcessor<aSTWebAPI.Result>() {
            @Override
            void runApi(aSTWebAPI.ProcessCallback<aSTWebAPI.Result> callback) {
                webApi.getSmsAuthTicketNoCMail(getaSTHttpsClient(), MDN, callback);
            }

            @Override
            void onApiSuccess(aSTWebAPI.Result result) {
                // Polling starts only after the server has accepted the SMS ticket request for
                // this MDN.
                startSMSPolling(callback);
            }

            @Override
            void onApiFailed(Throwable throwable) {
                callback.onFailure(aSTNative.convertForCallback(throwable));
            }
        }.call(executorService);
    }

    /**
     * Polls for the token on a private HandlerThread. The first attempt runs after 500 ms, and
     * after each ERROR_CODE_RETRY_SMS_AUTH the next attempt is posted immediately. A 30-second
     * timer ends the flow with NETWORK_TIMEOUT.
     */
    private void startSMSPolling(final GenericCallback<Integer> callback) {
        smsCanceled = false;
        final Timer smsAuthCancelTimer = new Timer(true);
        // When the timer fires it sets smsCanceled and posts one more run, so a waiting poller
        // wakes and reports the timeout.
        smsAuthCancelTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                smsCanceled = true;
                if (handlerThreadForSMS != null) {
                    handlerForSMS.post(checkRunForSMS);
                }
            }
        }, 30 * 1000);
        handlerThreadForSMS = new HandlerThread("aSTCoreSMSAuth");
        handlerThreadForSMS.start();
        handlerForSMS = new Handler(handlerThreadForSMS.getLooper());
        // Each run makes one blocking request. Success delivers the parsed integer output, stops
        // the thread and cancels the timer.
        checkRunForSMS = new Runnable() {
            @Override
            public void run() {
                if (smsCanceled) {
                    callback.onFailure(aSTCoreResult.NETWORK_TIMEOUT);
                    stopHandlerForSMS();
                    return;
                }
                try {
                    aSTWebAPI.StringResult result = webApi.getAuTokenFromSmsAuthTicket(
                            getaSTHttpsClient(), null, null, true, false, null);
                    callback.onSuccess(Integer.parseInt(result.output));
                    stopHandlerForSMS();
                    smsAuthCancelTimer.cancel();
                } catch (aSTWebAPI.ErrorResponseException e) {
                    // The retry is posted under smsLock and only while the handler still exists,
                    // so a poller already stopped by stopHandlerForSMS is not restarted.
                    if (e.getErrorCode() == ERROR_CODE_RETRY_SMS_AUTH) {
                        synchronized (smsLock) {
                            if (handlerForSMS != null) {
                                handlerForSMS.post(checkRunForSMS);
                            }
                        }
                    } else {
                        callback.onFailure(aSTNative.convertForCallback(e));
                        stopHandlerForSMS();
                        smsAuthCancelTimer.cancel();
                    }
                } catch (Exception e) {
                    callback.onFailure(aSTNative.convertForCallback(e));
                    stopHandlerForSMS();
                    smsAuthCancelTimer.cancel();
                }
            }
        };
        // The 500 ms delay gives the server a moment after the ticket request before the first
        // poll.
        handlerForSMS.postDelayed(checkRunForSMS, 500);
    }

    /**
     * Quitting the looper discards messages not yet run. Clearing the fields lets userLoginBySMS
     * accept a new request. The null check makes repeat calls harmless.
     */
    private void stopHandlerForSMS() {
        synchronized (smsLock) {
            if (handlerForSMS != null) {
                handlerThreadForSMS.quit();
                handlerForSMS = null;
                handlerThreadForSMS = null;
                checkRunForSMS = null;
                smsCanceled = false;
            }
        }
    }

    /**
     * Requests a ticket without sending an SMS and returns the ticket string through onSuccess.
     */
    public aSTCoreResult getSmsAuthTicketNoCMail(final GenericCallback<String> callback) {
        return new GenericApiProcessor<String, aSTWebAPI.StringResult>(callback) {
            @Override
            void runApi(aSTWebAPI.ProcessCallback<aSTWebAPI.StringResult> callback) {
                webApi.getSmsAuthTicketNoCMailNoSMS(getaSTHttpsClient(), callback);
            }

            @Override
            void onApiSuccess(aSTWebAPI.StringResult result) {
                callback.onSuccess(result.output);
            }
        }.call(executorService);
    }

    /**
     * The https client is not used here; the ticket is sent with the caller's sent and delivery
     * PendingIntents.
     */
    public aSTCoreResult sendSmsAuthTicket(final String smsAuthTkt, final PendingIntent sentPI, final PendingIntent deliveryPI,
            final GenericCallback<Void> sendCallback){
            return new GenericApiProcessor<Void, aSTWebAPI.Result>(sendCallback) {
                @Override
                void runApi(aSTWebAPI.ProcessCallback<aSTWebAPI.Result> callback) {
                    webApi.sendSmsAuthTicket(smsAuthTkt, sentPI, deliveryPI, callback);
                }

                @Override
                void onApiSuccess(aSTWebAPI.Result result) {
                    callback.onSuccess(null);
                }
            }.call(executorService);

    }

    /**
     * The output must be a decimal integer; Integer.parseInt throws on anything else.
     */
    public aSTCoreResult getAuTokenFromSmsAuthTicket(final String smsAuthTkt, final String mdn, final boolean useCachedMdn,
            final boolean tkt_type, final GenericCallback<Integer> callback){
        return new GenericApiProcessor<Integer, aSTWebAPI.StringResult>(callback) {
            @Override
            void runApi(aSTWebAPI.ProcessCallback<aSTWebAPI.StringResult> callback) {
                webApi.getAuTokenFromSmsAuthTicket(getaSTHttpsClient(), smsAuthTkt, mdn,
                        useCachedMdn, tkt_type, callback);
            }

            @Override
            void onApiSuccess(aSTWebAPI.StringResult result) {
                callback.onSuccess(Integer.parseInt(result.output));
            }
        }.call(executorService);
    }

    /**
     * Reports OK with a null payload once the server accepts the received SMS data.
     */
    public aSTCoreResult userLoginByReceiveSMS(final String smsformat, final String mdn, final String formatpayload,
            final boolean useCachedMdn, final boolean tkt_type, final astCoreCallback callback){
        return new ResultApiProcessor(callback) {
            @Override
            void runApi(aSTWebAPI.ProcessCallback<aSTWebAPI.Result> callback) {
                webApi.getSmsAuthTicket(getaSTHttpsClient(), smsformat, mdn, formatpayload, useCachedMdn, tkt_type, callback);
            }
        }.call(executorService);
    }


    /**
     * The MDN argument of authCsPw is null here, while remoteLoginBySMS passes a real MDN.
     */
    public aSTCoreResult checkSecurityPassword(final String securityPassword, final astCoreCallback callback) {
        return new ResultApiProcessor(callback) {
            @Override
            void runApi(aSTWebAPI.ProcessCallback<aSTWebAPI.Result> callback) {
                webApi.authCsPw(getaSTHttpsClient(), null, securityPassword, callback);
            }
        }.call(executorService);
    }

    public aSTCoreResult checkSecurityPasswordByNetwork(final String securityPassword, final GenericCallback<Void> callback) {
        return new GenericApiProcessor<Void, aSTWebAPI.Result>(callback) {
            @Override
            void runApi(aSTWebAPI.ProcessCallback<aSTWebAPI.Result> callback) {
                webApi.authCsPwByNetwork(getaSTHttpsClient(), securityPassword, callback);
            }

            @Override
            void onApiSuccess(aSTWebAPI.Result result) {
                callback.onSuccess(null);
            }
        }.call(executorService);
    }

    public aSTCoreResult getBarcodeImg(final BarcodeCallback callback) {
        return new ApiProcessor<aSTWebAPI.BarcodeResult>() {
            @Override
            void runApi(aSTWebAPI.ProcessCallback<aSTWebAPI.BarcodeResult> callback) {
                webApi.getBarcodeImg(getaSTHttpsClient(), callback);
            }

            @Override
            void onApiSuccess(aSTWebAPI.BarcodeResult result) {
                // The width and height arrive as strings and are parsed with Integer.parseInt; the
                // image itself is passed on as base64 text.
                callback.onSuccess(aSTCoreResult.OK, Integer.parseInt(result.width),
                        Integer.parseInt(result.height), result.base64Img);
            }

            @Override
            void onApiFailed(Throwable throwable) {
                callback.onFailure(aSTNative.convertForCallback(throwable));
            }
        }.call(executorService);
    }

    public aSTCoreResult custEmailSendReserve(final String emailAddr, final astCoreCallback callback) {
        final String encoded;
        try {
            // The address is URL-encoded as UTF-8 before it is queued; an encoding failure returns
            // INTERNAL_ERROR without starting any request.
            encoded = URLEncoder.encode(emailAddr, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return aSTCoreResult.INTERNAL_ERROR;
        }
        aLog.d("custEmailSendReserve", encoded);
        return new ResultApiProcessor(callback) {
            @Override
            void runApi(aSTWebAPI.ProcessCallback<aSTWebAPI.Result> callback) {
                webApi.custEmailSendReserve(getaSTHttpsClient(), encoded, callback);
            }
        }.call(executorService);
    }

    public aSTCoreResult linkIdToCntrct(final boolean useCachedToken, final GenericCallback<Void> callback) {
        return new GenericApiProcessor<Void, aSTWebAPI.Result>(callback) {
            @Override
            void runApi(aSTWebAPI.ProcessCallback<aSTWebAPI.Result> callback) {
                webApi.linkIdToCntrct(getaSTHttpsClient(), useCachedToken, callback);
            }

            @Override
            void onApiSuccess(aSTWebAPI.Result result) {
                callback.onSuccess(null);
            }
        }.call(executorService);
    }

    public aSTCoreResult custEmailDeliveryConfirmAndChangeAliasId(final String OneTimePass, final astCoreCallback callback) {
        return new ResultApiProcessor(callback) {
            @Override
            void runApi(aSTWebAPI.ProcessCallback<aSTWebAPI.Result> callback) {
                webApi.custEmailDeliveryConfirmAndChangeAliasId(getaSTHttpsClient(), OneTimePass, callback);
            }
        }.call(executorService);
    }

    public aSTCoreResult getRulesAcptStat(final String alltypeRuleCodes, final boolean useCachedToken, final GenericCallback<Void> callback) {
        return new GenericApiProcessor<Void, aSTWebAPI.Result>(callback) {
            @Override
            void runApi(aSTWebAPI.ProcessCallback<aSTWebAPI.Result> callback) {
                webApi.getRulesAcptStat(getaSTHttpsClient(), alltypeRuleCodes, useCachedToken, callback);
            }

            @Override
            void onApiSuccess(aSTWebAPI.Result result) {
                callback.onSuccess(null);
            }
        }.call(executorService);
    }

    /**
     * The id is URL-encoded as UTF-8, and the server's output string is handed to onSuccess.
     */
    public aSTCoreResult checkIdExist(final String id, final GenericCallback<String> callback) {
        final String encoded;
        try {
            encoded = URLEncoder.encode(id, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return aSTCoreResult.INTERNAL_ERROR;
        }
        return new GenericApiProcessor<String, aSTWebAPI.StringResult>(callback) {
            @Override
            void runApi(aSTWebAPI.ProcessCallback<aSTWebAPI.StringResult> callback) {
                webApi.checkIdExist(getaSTHttpsClient(), encoded, callback);
            }

            @Override
            void onApiSuccess(aSTWebAPI.StringResult result) {
                callback.onSuccess(result.output);
            }
        }.call(executorService);
    }


    public aSTCoreResult getiAstAuOneTokenOIDC(final String code, final String redirect_uri, final String client_id, final String code_verifier, final GenericCallback<Void> callback) {
        return new GenericApiProcessor<Void, aSTWebAPI.Result>(callback) {
            @Override
            void runApi(aSTWebAPI.ProcessCallback<aSTWebAPI.Result> callback) {
                webApi.getiAstAuOneTokenOIDC(getaSTHttpsClient(), code, redirect_uri, client_id, code_verifier, callback);
            }

            @Override
            void onApiSuccess(aSTWebAPI.Result result) {
                callback.onSuccess(null);
            }
        }.call(executorService);
    }

    public aSTCoreResult updateCsPWd(final String cspwd, final boolean isTransferQuery, final GenericCallback<Void> callback) {
        return new GenericApiProcessor<Void, aSTWebAPI.Result>(callback) {
            @Override
            void runApi(aSTWebAPI.ProcessCallback<aSTWebAPI.Result> callback) {
                webApi.updateCsPwd(getaSTHttpsClient(), cspwd, isTransferQuery, callback);
            }

            @Override
            void onApiSuccess(aSTWebAPI.Result result) {
                callback.onSuccess(null);
            }
        }.call(executorService);
    }

    public aSTCoreResult wowIdEmailAuthentication(final String emailAddr, final int type, final CaptchaAnswer captcha,
            final int captchaMode, final EmailAuthenticationCallback callback) {
        final String encoded;
        // A null CaptchaAnswer sends null id and answer, which is how a first attempt is made
        // before any captcha is requested.
        String defaultCaptchaID = captcha == null ? null : captcha.id;
        String defaultCaptchaAnswer = captcha == null ? null : captcha.answer;
        try {
            encoded = URLEncoder.encode(emailAddr, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return aSTCoreResult.INTERNAL_ERROR;
        }

        return new ApiProcessor<aSTWebAPI.InvitationResult>() {
            @Override
            void runApi(aSTWebAPI.ProcessCallback<aSTWebAPI.InvitationResult> callback) {
                webApi.wowIdEmailAuthentication(getaSTHttpsClient(), type, encoded, defaultCaptchaID, defaultCaptchaAnswer, callback);
            }

            @Override
            void onApiSuccess(aSTWebAPI.InvitationResult result) {
                callback.onSuccess(new InvitationInfo(result.type, result.hash));
            }

            @Override
            void onApiFailed(Throwable throwable) {
                if (throwable instanceof aSTWebAPI.ErrorResponseException) {
                    int errorCode = ((aSTWebAPI.ErrorResponseException) throwable).getErrorCode();
                    // Same captcha handling as auIDLogin: error 3052 fetches a new captcha
                    // synchronously and reports it through onNeedCaptcha.
                    if (errorCode == ERROR_CODE_NEED_CAPTCHA_AUTH) {
                        try {
                            CaptchaInfo result = getCaptchaInfo(captchaMode);
                            callback.onNeedCaptcha(result.captchaID, result.captchaUrl, result.width, result.height);
                        } catch (Exception e) {
                            callback.onFailure(aSTNative.convertForCallback(e));
                        }
                        return;
                    }
                }
                callback.onFailure(aSTNative.convertForCallback(throwable));
            }
        }.call(executorService);
    }

    /**
     * Flattens every key of the JSON object into a form-encoded string before queuing the request.
     * An unreadable value gives INVALID_ARGUMENT, and an encoding failure gives INTERNAL_ERROR.
     */
    public aSTCoreResult wowIdAuthResult(final InvitationInfo info, final JSONObject receivedforwardParameters,
            final GenericCallback<Void> callback) {
        final StringBuilder forwardParameters = new StringBuilder();
        try {
            Iterator<String> keys = receivedforwardParameters.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // An ampersand is added before every pair except the first. For example,
                // {"a":"1","b":"x y"} becomes a=1&b=x+y, because URLEncoder writes a space as a
                // plus sign.
                if (forwardParameters.length() > 0) {
                    forwardParameters.append('&');
                }
                forwardParameters.append(String.format("%s=%s", URLEncoder.encode(key, "UTF-8"),
                        URLEncoder.encode(receivedforwardParameters.getString(key), "UTF-8")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return aSTCoreResult.INVALID_ARGUMENT;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return aSTCoreResult.INTERNAL_ERROR;
        }

        return new GenericApiProcessor<Void, aSTWebAPI.Result>(callback) {
            @Override
            void runApi(aSTWebAPI.ProcessCallback<aSTWebAPI.Result> callback) {
                // The type and hash from the earlier e-mail authentication identify the
                // invitation, and the built parameter string goes with them.
                webApi.wowIdAuthResult(getaSTHttpsClient(), info.type, info.hash, forwardParameters.toString(), callback);
            }

            @Override
            void onApiSuccess(aSTWebAPI.Result result) {
                callback.onSuccess(null);
            }
        }.call(executorService);
    }

    public aSTCoreResult wowGetIdAttribute(final boolean useCachedToken, final GenericCallback<WowIDAttribute> callback) {
        return new GenericApiProcessor<WowIDAttribute, aSTWebAPI.StringResult>(callback) {
            @Override
            void runApi(aSTWebAPI.ProcessCallback<aSTWebAPI.StringResult> callback) {
                webApi.wowGetIdAttribute(getaSTHttpsClient(), useCachedToken, callback);
            }

            @Override
            void onApiSuccess(aSTWebAPI.StringResult result) {
                try {
                    // The output is parsed as a JSON object, and only its "userattr" string is
                    // passed on; a missing key or bad JSON becomes a failure.
                    JSONObject obj = new JSONObject(result.output);
                    String attr = obj.getString("userattr");
                    callback.onSuccess(new WowIDAttribute(attr));
                } catch (JSONException e) {
                    callback.onFailure(aSTNative.convertForCallback(e));
                }
            }
        }.call(executorService);
    }

    public aSTCoreResult wowSetIdAttribute(final int appendType, final int disAgreeUpdateRule,
            final String oKMStopUserId, final String userAttribute, final boolean useCachedToken,
            final GenericCallback<Void> callback) {
        return new GenericApiProcessor<Void, aSTWebAPI.Result>(callback) {
            @Override
            void runApi(aSTWebAPI.ProcessCallback<aSTWebAPI.Result> callback) {
                webApi.wowSetIdAttribute(getaSTHttpsClient(), appendType, disAgreeUpdateRule,
                        oKMStopUserId, userAttribute, useCachedToken, callback);
            }

            @Override
            void onApiSuccess(aSTWebAPI.Result result) {
                callback.onSuccess(null);
            }
        }.call(executorService);
    }

    public aSTCoreResult getUserMDN(final astCoreCallback callback) {
        return new StringResultApiProcessor(callback) {
            @Override
            int convertCode(int code) {
                // As in auIDAuth, check code 2 is reported as 4.
                return code == 2 ? 4 : super.convertCode(code);
            }

            @Override
            void runApi(aSTWebAPI.ProcessCallback<aSTWebAPI.StringResult> callback) {
                webApi.getUserMDN(getaSTHttpsClient(), callback);
            }
        }.call(executorService);
    }

    public aSTCoreResult registerAuIDFromAuToken(final String id, final String password,
            final GenericCallback<Void> callback) {
        return new GenericApiProcessor<Void, aSTWebAPI.Result>(callback) {
            @Override
            void runApi(aSTWebAPI.ProcessCallback<aSTWebAPI.Result> callback) {
                webApi.registerAuIDFromAuToken(getaSTHttpsClient(), id, password, callback);
            }

            @Override
            void onApiSuccess(aSTWebAPI.Result result) {
                callback.onSuccess(null);
            }
        }.call(executorService);
    }

    public aSTCoreResult setIDAttribute(final aSTCore.auIDSecretInfo auIDSecretInfo,
            final astCoreCallback callback) {
        return new ResultApiProcessor(callback) {
            @Override
            void runApi(aSTWebAPI.ProcessCallback<aSTWebAPI.Result> callback) {
                webApi.registerAuIDAttrib(getaSTHttpsClient(), auIDSecretInfo, callback);
            }
        }.call(executorService);
    }

    public aSTCoreResult getIDAttribute(final aSTCore.auIDAttributeInfo auIDAttributeInfo,
            boolean useCachedToken, final astCoreCallback callback) {
        return new StringResultApiProcessor(callback) {
            @Override
            void runApi(aSTWebAPI.ProcessCallback<aSTWebAPI.StringResult> callback) {
                webApi.getiAliasAuID(getaSTHttpsClient(), auIDAttributeInfo, useCachedToken, callback);
            }
        }.call(executorService);
    }

    /**
     * This overload also parses "alldisagreeInfos" into the caller's auIDAttributeInfo, and it
     * treats error 3061 as a list of e-mail addresses instead of a failure.
     */
    public aSTCoreResult getIDAttribute(final aSTCore.auIDAttributeInfo auIDAttributeInfo,
            boolean useCachedToken, final IDAttributeCallback callback) {

        return new ApiProcessor<aSTWebAPI.StringResult>() {
            @Override
            void runApi(aSTWebAPI.ProcessCallback<aSTWebAPI.StringResult> callback) {
                webApi.getiAliasAuID(getaSTHttpsClient(), auIDAttributeInfo, useCachedToken, callback);
            }

            @Override
            void onApiSuccess(aSTWebAPI.StringResult result) {
                try {
                    JSONObject resultobj = new JSONObject(result.output);
                    JSONArray array = resultobj.getJSONArray("alldisagreeInfos");
                    // The array on the caller's object is replaced, with one entry per element
                    // holding its ruleCode and ruleNumCode.
                    auIDAttributeInfo.allDisagreeInfolist = new aSTCore.allDisagreeInfo[array.length()];
                    for(int i=0; i<array.length(); i++) {
                        aSTCore.allDisagreeInfo a_allDisagree = new aSTCore.allDisagreeInfo();
                        JSONObject obj = array.getJSONObject(i);
                        a_allDisagree.rulecode = obj.getString("ruleCode");
                        a_allDisagree.ruleNumCode = obj.getString("ruleNumCode");
                        auIDAttributeInfo.allDisagreeInfolist[i] = a_allDisagree;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callback.onSuccess(result.output);
            }

            @Override
            void onApiFailed(Throwable throwable) {
                aLog.d("onApiFailed");
                if(throwable instanceof aSTWebAPI.ErrorResponseException) {
                    // For 3061 the error body's "emailaddr" array is copied into a String array
                    // and reported through onEmailList. If that array cannot be read, the result
                    // is INTERNAL_ERROR.
                    if (((aSTWebAPI.ErrorResponseException) throwable).getErrorCode() == ERROR_CODE_ALIAS_NOT_EMAILADDR) {
                        try {
                            JSONArray jsonArray = ((aSTWebAPI.ErrorResponseException) throwable).response.getJSONArray("emailaddr");
                            String[] emailList = new String[jsonArray.length()];
                            for (int i=0; i<jsonArray.length(); i++) {
                                emailList[i] = jsonArray.getString(i);
                            }
                            aLog.d("onEmailList");
                            callback.onEmailList(emailList);
                        } catch (JSONException e) {
                            callback.onFailure(aSTCoreResult.INTERNAL_ERROR);
                        }
                    } else {
                        callback.onFailure(aSTNative.convertForCallback(throwable));
                    }
                } else {
                    callback.onFailure(aSTNative.convertForCallback(throwable));
                }
            }
        }.call(executorService);
    }

            /**
             * Fills the caller's list through aSTProviderClient and returns its result code.
             */
            public aSTCoreResult get_aSTAuthTokenInfo(String key, List<aSTAuthTokenInfo> out) {
        return aSTProviderClient.loadAuthTokenInfo(key, out);
    }

    public aSTCoreResult delete_aSTAuthTokenInfo(String key) {
        return aSTProviderClient.delAuthToken(key);
    }

    /**
     * Logs out each named key; an exception for one key is ignored so the others are still logged
     * out. Then clear stops both pollers and resets native state. The result is always OK.
     */
    public aSTCoreResult auIDLogout(List<String> appName, Context context) {
        for (String key : appName) {
            try {
                aSTProviderClient.logout(context, key);
            } catch (Exception e) {
            }
        }
        clear();
        return aSTCoreResult.OK;
    }

    public aSTCoreResult get2stepVerificationURL(final String from, boolean useNetworkToken,
            final astCoreVerificationUrlCallback callback) {
        return new ApiProcessor<aSTWebAPI.StringResult>() {
            @Override
            int convertCode(int code) {
                // Same 2-to-4 check code rewrite; the output must parse as a JSON object, which is
                // passed to onResult.
                return code == 2 ? 4 : super.convertCode(code);
            }

            @Override
            void runApi(aSTWebAPI.ProcessCallback<aSTWebAPI.StringResult> callback) {
                webApi.getTFAAuthUrl(getaSTHttpsClient(), from, useNetworkToken, callback);
            }

            @Override
            void onApiSuccess(aSTWebAPI.StringResult result) {
                try {
                    JSONObject object = new JSONObject(result.output);
                    callback.onResult(aSTCoreResult.OK, object);
                } catch (JSONException e) {
                    callback.onFailure(aSTCoreResult.INTERNAL_ERROR);
                }
            }

            @Override
            void onApiFailed(Throwable throwable) {
                callback.onFailure(aSTNative.convertForCallback(throwable));
            }
        }.call(executorService);
    }

    /**
     * On success the token, secret and cache flag are passed on. On an error response carrying
     * resolve_url, that URL goes with the failure code so the caller can open it.
     */
    public aSTCoreResult getAuthToken(boolean useCachedToken, String authTokenType, String cpid,
            final authTokenCallback callback) {
        return new ApiProcessor<aSTWebAPI.CpAuthTokenResult>() {
            @Override
            void runApi(aSTWebAPI.ProcessCallback<aSTWebAPI.CpAuthTokenResult> callback) {
                webApi.getCPAuOneToken(getaSTHttpsClient(), useCachedToken, authTokenType, cpid, callback);
            }

            @Override
            void onApiSuccess(aSTWebAPI.CpAuthTokenResult result) {
                callback.onSuccess(aSTCoreResult.OK, result.token, result.secret, result.useCacheData);
            }

            @Override
            void onApiFailed(Throwable throwable) {
                if (throwable instanceof aSTWebAPI.ErrorResponseException) {
                    String resolveUrl = ((aSTWebAPI.ErrorResponseException) throwable).response.optString(KEY_RESOLVE_URL, null);
                    if (resolveUrl == null) {
                        callback.onFailure(aSTNative.convertForCallback(throwable));
                    } else {
                        try {
                            // A resolve_url that is not a valid URL turns the whole failure into
                            // INTERNAL_ERROR instead.
                            callback.onFailure(aSTNative.convertForCallback(throwable), new URL(resolveUrl));
                        } catch (MalformedURLException e) {
                            callback.onFailure(aSTCoreResult.INTERNAL_ERROR);
                        }
                    }
                } else {
                    callback.onFailure(aSTNative.convertForCallback(throwable));
                }
            }
        }.call(executorService);
    }

    public aSTCoreResult setAccountLoginAgreement(String accountName,boolean isAgreed) {
        return aSTProviderClient.saveAgree(context, accountName, isAgreed);
    }

    public boolean getAccountLoginAgreement(String accountName) {
        return aSTProviderClient.loadAgree(context, accountName);
    }

    /**
     * Synchronous native save. Permission, unknown-app and service-mismatch exceptions get their
     * own result codes, and anything else gives INTERNAL_ERROR.
     */
    public aSTCoreResult saveCPAuthToken(String key, String callerApp, String token,
            String secret, String accessProtocol, String callNum) {
        try {
            saveCPAuthTokenNative(key, callerApp, token, secret, accessProtocol, callNum);
            return aSTCoreResult.OK;
        } catch (aSTNative.PermissionException e) {
            return aSTCoreResult.NO_PERMISSION;
        } catch (aSTNative.AppNotFoundException e) {
            return aSTCoreResult.APPLICATION_NOT_FOUND;
        } catch (aSTNative.ServiceMismatchException e) {
            return aSTCoreResult.SERVICE_MISMATCH;
        } catch (Exception e) {
            return aSTCoreResult.INTERNAL_ERROR;
        }
    }

    /**
     * Same error mapping as saveCPAuthToken, without the service-mismatch case.
     */
    public aSTCoreResult saveAuIDTokenFromWebView(String key, String callerApp, String data1,
            String data2) {
        try {
            saveAuIDTokenFromWebViewNative(key, callerApp, data1, data2);
            return aSTCoreResult.OK;
        } catch (aSTNative.PermissionException e) {
            return aSTCoreResult.NO_PERMISSION;
        } catch (aSTNative.AppNotFoundException e) {
            return aSTCoreResult.APPLICATION_NOT_FOUND;
        } catch (Exception e) {
            return aSTCoreResult.INTERNAL_ERROR;
        }
    }

    /**
     * Obtains the remote setting ticket that remoteLoginCheck later polls against; the ticket
     * output is returned through onResult.
     */
    public aSTCoreResult remoteLoginStart(final String chgpw, final astCoreCallback callback) {
        aLog.d("remoteLoginStart", "1");
        return new StringResultApiProcessor(callback) {
            @Override
            void runApi(aSTWebAPI.ProcessCallback<aSTWebAPI.StringResult> callback) {
                webApi.getRemoteSettingTicket(getaSTHttpsClient(), chgpw, callback);
            }
        }.call(executorService);
    }

    /**
     * Quitting the looper drops the pending polls and the one-hour timeout too, so nothing runs
     * after a stop. It is safe to call when nothing is running, and callers already holding
     * remoteLock re-enter it.
     */
    private void stopHandler() {
        aLog.d("stopHandler", "1");
        synchronized (remoteLock) {
            aLog.d("stopHandler", "2");
            if (handler != null) {
                aLog.d("stopHandler", "3");
                handlerThread.quit();
                handler = null;
                handlerThread = null;
                checkRun = null;
                checkManualRun = null;
            }
        }
    }

    /**
     * Runs one check under remoteLock and returns true only when the caller should poll again.
     * Every path notifies the lock so a thread blocked in remoteLoginCancel wakes up.
     */
    private boolean checkRemote(final astCoreCallback callback) {
        aLog.d("check", "1");
        synchronized (remoteLock) {
            aLog.d("check", "1.1");
            // A pending cancel wins over the server check, so a cancelled flow reports CANCEL
            // without another request.
            if (remoteCanceled) {
                aLog.d("check", "2");
                stopHandler();
                remoteLock.notify();
                callback.onResult(aSTCoreResult.CANCEL, null);
                return false;
            }

            try {
                aLog.d("check", "3 ");
                // This is a blocking call on the handler thread; returning at all means the token
                // was obtained, so polling stops with OK.
                aSTWebAPI.Result result = webApi.getAstAuIdTokenFromRemoteSettingTicket(
                        getaSTHttpsClient(), null);
                stopHandler();
                callback.onResult(aSTCoreResult.OK, null);
                aLog.d("check", "4 " + result.ver);
                remoteLock.notify();
                return false;
            } catch (aSTWebAPI.ErrorResponseException e) {
                aLog.d("check", "5");
                remoteLock.notify();
                // ERROR_CODE_RETRY means the remote login is not complete yet; the handler stays
                // alive and no callback is made.
                if (e.getErrorCode() == ERROR_CODE_RETRY) {
                    return true;
                }
                stopHandler();
                callback.onResult(aSTNative.convertForCallback(e), null);
                return false;
            } catch (Exception e) {
                stopHandler();
                remoteLock.notify();
                callback.onResult(aSTNative.convertForCallback(e), null);
            }
            return false;
        }
    }

    /**
     * Starts remote-login polling and returns at once. The first check runs after 10 s and later
     * checks run every 4 s, until success, a non-retry error, a cancel, or a one-hour limit.
     */
    public aSTCoreResult remoteLoginCheck(final astCoreCallback callback) {
        if (handler != null) {
            aLog.d("remoteLoginCheck", "0.2");
            return aSTCoreResult.BUSY;
        }
        aLog.d("remoteLoginCheck", "1");
        synchronized (remoteLock) {
            handlerThread = new HandlerThread("aSTCoreRemoteCheck");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
            checkRun = new Runnable() {
                @Override
                public void run() {
                    aLog.d("remoteLoginCheck", "2 polling");
                    if (checkRemote(callback)) {
                        if (handler != null) {
                            // The handler is re-read before reposting because checkRemote may have
                            // stopped the thread during this run.
                            handler.postDelayed(this, 4000);
                        }
                    }
                }
            };
            checkManualRun = new Runnable() {
                @Override
                public void run() {
                    aLog.d("remoteLoginCheck", "2 manual");
                    checkRemote(callback);
                }
            };

            aLog.d("remoteLoginCheck", "3");
            handler.postDelayed(checkRun, 10000);
            // The one-hour limit stops the flow and reports NETWORK_TIMEOUT, or CANCEL if a cancel
            // is pending at that moment; in the cancel case it also wakes the waiting thread.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    synchronized (remoteLock) {
                        stopHandler();
                        if (remoteCanceled) {
                            remoteLock.notify();
                            callback.onResult(aSTCoreResult.CANCEL, null);
                        } else {
                            callback.onResult(aSTCoreResult.NETWORK_TIMEOUT, null);
                        }
                    }
                }
            }, 3600000); // 1h
        }
        return aSTCoreResult.OK;
    }

    /**
     * Queues one extra check ahead of the regular schedule; without an active remote login it
     * returns ILLEGAL_FUNCTION_CALL.
     */
    public aSTCoreResult remoteLoginManualCheck() {
        aLog.d("remoteLoginManualCheck", "1");
        synchronized (remoteLock) {
            if (handler == null) {
                return aSTCoreResult.ILLEGAL_FUNCTION_CALL;
            } else {
                aLog.d("remoteLoginManualCheck", "2");
                handler.post(checkManualRun);
                return aSTCoreResult.OK;
            }
        }
    }

    /**
     * Blocks the caller until the handler thread has handled the cancel. The monitor is
     * re-entrant, so the nested remoteLoginManualCheck runs while this thread already holds
     * remoteLock.
     */
    public aSTCoreResult remoteLoginCancel() {
        aLog.d("remoteLoginCancel", "1");
        synchronized (remoteLock) {
            if (handler == null) {
                return aSTCoreResult.ILLEGAL_FUNCTION_CALL;
            } else {
                try {
                    aLog.d("remoteLoginCancel", "2");
                    remoteCanceled = true;
                    remoteLoginManualCheck();
                    aLog.d("remoteLoginCancel", "3");
                    // wait releases remoteLock, letting the handler thread enter checkRemote, and
                    // returns once a check or the timeout calls notify.
                    remoteLock.wait();
                    aLog.d("remoteLoginCancel", "4");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    aLog.d("remoteLoginCancel", "5");
                } finally {
                    remoteCanceled = false;
                }
                aLog.d("remoteLoginCancel", "6");
                return aSTCoreResult.OK;
            }
        }
    }

    public aSTCoreResult remoteLoginBySMS(final String MDN, final String PIN,
            final astCoreCallback callback) {
        long currentSec = System.currentTimeMillis() / 1000;
        // Calls within three whole seconds of the last accepted one are refused. For example, with
        // the last call at second 1000, a call at 1003 gets BUSY and one at 1004 goes through. The
        // timestamp is recorded before the request, even if it then fails.
        if (lastSMSSentTimeSec > 0 && currentSec - lastSMSSentTimeSec <= 3) {
            return aSTCoreResult.BUSY;
        } else {
            lastSMSSentTimeSec = currentSec;
        }
        return new ResultApiProcessor(callback) {
            @Override
            void runApi(aSTWebAPI.ProcessCallback<aSTWebAPI.Result> callback) {
                webApi.authCsPw(getaSTHttpsClient(), MDN, PIN, callback);
            }

            @Override
            void onApiSuccess(aSTWebAPI.Result result) {
                try {
                    // After the PIN check passes, the SMS is sent synchronously on the callback
                    // thread; an error from the send is reported instead of OK.
                    webApi.sendSms(getaSTHttpsClient(), MDN, null);
                    callback.onResult(aSTCoreResult.OK, null);
                } catch (Exception e) {
                    callback.onResult(aSTNative.convertForCallback(e), null);
                }
            }
        }.call(executorService);
    }

    public aSTCoreResult auOneClickLogin(final String OneTimeTicket, final String sk,
            final String ts, final String refresh, final astCoreCallback callback) {
        // A null refresh flag is sent as "0".
        final String refreshFlag = refresh == null ? "0" : refresh;
        return new ResultApiProcessor(callback) {
            @Override
            int convertCode(int code) {
                return code == 2 ? 4 : super.convertCode(code);
            }

            @Override
            void runApi(aSTWebAPI.ProcessCallback<aSTWebAPI.Result> callback) {
                webApi.auTokenOneTimeAuth(getaSTHttpsClient(), OneTimeTicket, sk, ts, refreshFlag, callback);
            }
        }.call(executorService);
    }

    public aSTCoreResult auIDOneClickLogin(final String OneTimeTicket, final String sk,
            final String ts, final int procType, final astCoreCallback callback) {
        return new ResultApiProcessor(callback) {
            @Override
            int convertCode(int code) {
                return code == 2 ? 4 : super.convertCode(code);
            }

            @Override
            void runApi(aSTWebAPI.ProcessCallback<aSTWebAPI.Result> callback) {
                webApi.auIDTokenOneTimeAuth(getaSTHttpsClient(), OneTimeTicket, sk, ts, procType, callback);
            }
        }.call(executorService);
    }

    /**
     * Reissues the token with the update ticket and reports OK, or the converted error, with a
     * null payload.
     */
    public aSTCoreResult auIDToken_resolver(final String TokenUpdateTicket, final String sk,
            final String ts, final astCoreCallback callback) {
        return new ResultApiProcessor(callback) {
            @Override
            void runApi(aSTWebAPI.ProcessCallback<aSTWebAPI.Result> callback) {
                webApi.auIDTokenReissue(getaSTHttpsClient(), TokenUpdateTicket, sk, ts, callback);
            }
        }.call(executorService);
    }

    public aSTCoreResult changeParent(final String oldParentAppId, final String newParentAppId,
            final GenericCallback<Void> callback) {
        return new GenericApiProcessor<Void, aSTWebAPI.Result>(callback) {
            @Override
            void runApi(aSTWebAPI.ProcessCallback<aSTWebAPI.Result> callback) {
                aLog.d("changeParent call");
                // This request goes to aSTProviderClient instead of webApi, but it reports through
                // the same ProcessCallback, so the check-code handling is unchanged.
                aSTProviderClient.changeParent(oldParentAppId, newParentAppId, callback);
            }

            @Override
            void onApiSuccess(aSTWebAPI.Result result) {
                callback.onSuccess(null);
            }
        }.call(executorService);
    }

    /**
     * SecurityException2 from native code maps to INTERNAL_ERROR; other exceptions are not caught
     * here.
     */
    public aSTEncryptResult encrypt(String text, int algorism) {
        try {
            byte[] value = encryptNative(text, algorism);
            return new aSTEncryptResult(aSTCoreResult.OK, value);
        } catch (aSTNative.SecurityException2 e) {
            return new aSTEncryptResult(aSTCoreResult.INTERNAL_ERROR);
        }
    }

    /**
     * A SecurityException2 gives INTERNAL_ERROR and an IllegalArgumentException gives
     * INVALID_ARGUMENT.
     */
    public aSTDecryptResult decrypt(byte[] data, int algorism) {
        try {
            String value = decryptNative(data, algorism);
            return new aSTDecryptResult(aSTCoreResult.OK, value);
        } catch (aSTNative.SecurityException2 e) {
            return new aSTDecryptResult(aSTCoreResult.INTERNAL_ERROR);
        } catch (IllegalArgumentException e) {
            return new aSTDecryptResult(aSTCoreResult.INVALID_ARGUMENT);
        }
    }

    /**
     * Static variants use a fresh client with a null user agent and no instance state. They return
     * OK right away and pass the listener's result to onResult with a null payload.
     */
    public static aSTCoreResult auOneClickLoginAPI(final String OneTimeTicket, final astCoreCallback callback) {
        final aSTHttpsClient httpsClient = new aSTHttpsClient(null);
        aSTWebAPI.auTokenOneTimeAuthAPI(httpsClient, OneTimeTicket, new aSTWebAPI.AuTokenOneTimeAuthListenerAPI() {
            @Override
            public void done(aSTCoreResult result) {
                callback.onResult(result, null);
            }
        });
        return aSTCoreResult.OK;
    }

    public static aSTCoreResult auIDOneClickLoginAPI(final String OneTimeTicket, final int procType,
            final astCoreCallback callback) {
        final aSTHttpsClient httpsClient = new aSTHttpsClient(null);
        aSTWebAPI.auIDOneClickLoginAPI(httpsClient, OneTimeTicket,procType, new aSTWebAPI.AuIDTokenOneTimeAuthListenerAPI() {
                    @Override
                    public void done(aSTCoreResult result) {
                        callback.onResult(result, null);
                    }
                });

        return aSTCoreResult.OK;
    }

    public static aSTCoreResult auIDToken_resolverAPI(final String TokenUpdateTicket, final astCoreCallback callback) {
        final aSTHttpsClient httpsClient = new aSTHttpsClient(null);
        aSTWebAPI.auIDToken_resolverAPI(httpsClient, TokenUpdateTicket, new aSTWebAPI.AuIDTokenReissueListenerAPI() {
                    @Override
                    public void done(aSTCoreResult result) {
                        callback.onResult(result, null);
                    }
                });

        return aSTCoreResult.OK;
    }

    /**
     * Static mobile-network check with a two-second readiness timeout. The callback receives the
     * result and a URL string from aSTWebAPI.judgeAuNetwork, or MOBILE_NETWORK_NOT_FOUND if the
     * network is not ready in time.
     */
    public static aSTCoreResult judgeAuNetworkAPI(Context context, final astCoreCallback callback) {
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final Timer timer= new Timer(true);
        final URLConnectionEnv connectionEnv;

        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                final String defaultApn = getJudgeAuNetworkHostNameNative();
                connectionEnv = new MobileConnectionEnvKitkat(cm, null, defaultApn, 10000, 10000);
            } else {
                connectionEnv = new MobileConnectionEnvLollipop(cm, null, 10000, 10000);
            }
            final TimerTask timeoutTask = new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    connectionEnv.releaseEnv();
                    callback.onResult(aSTCoreResult.MOBILE_NETWORK_NOT_FOUND, null);
                }
            };
            timer.schedule(timeoutTask, 2000);

            connectionEnv.prepare(new URLConnectionEnv.PrepareCallback() {
                @Override
                public void onReady(final URLConnectionEnv env) {
                    // TimerTask.cancel returns false once the timeout has already run, so an
                    // environment that becomes ready too late does not produce a second callback.
                    if (!timeoutTask.cancel()) {
                        return;
                    }
                    timer.cancel();
                    aSTWebAPI.judgeAuNetwork(env.getHttpsClient(), new aSTWebAPI.JudgeAuNetworkCallback() {
                        @Override
                        public void onResult(aSTCoreResult result, String url) {
                            callback.onResult(result, url);
                        }
                    });
                }
            });
        } catch (SecurityException e) {
            e.printStackTrace();
            timer.cancel();
            return aSTCoreResult.NO_PERMISSION;
        }
        return aSTCoreResult.OK;
    }

    private static byte[] getBytes(String s) {
        // StandardCharsets is only available from KitKat on, so older versions look UTF-8 up by
        // name.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            try {
                return s.getBytes("UTF8");
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException("Unsupported UTF8"); // won't happen
            }
        } else {
            return s.getBytes(StandardCharsets.UTF_8);
        }
    }

    /**
     * Returns the 16-byte MD5 digest of the UTF-8 bytes, or null if any exception occurs.
     */
    private static byte[] md5(String s) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
            byte[] data = getBytes(s);
            digest.update(data);
            return digest.digest();
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Each byte becomes two lowercase hex digits, with negative bytes treated as unsigned. For
     * example, the bytes 0x0a and 0xff give "0aff". A null input returns null.
     */
    private static String bytesToHexString(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        StringBuilder hex = new StringBuilder(2 * bytes.length);
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /**
     * Bridges the web layer's ProcessCallback to a blocking start. The request runs on the pool,
     * and the caller waits on the latch until onChecked delivers a code or checkWaitMs passes.
     */
    static abstract class ApiCallable<T> implements aSTWebAPI.ProcessCallback<T> {
        private CountDownLatch latch;
        private ApiRunnable<T> runnable;
        /**
         * Holds the last check code, 0 until onChecked sets it; it is read and written under this
         * object's monitor because the pool thread sets it while the caller reads it.
         */
        private int code;
        private long checkWaitMs;

        ApiCallable(ApiRunnable<T> runnable, long checkWaitMs) {
            this.runnable = runnable;
            this.checkWaitMs = checkWaitMs;
            this.latch = new CountDownLatch(1);
        }

        public aSTCoreResult call(ExecutorService executorService) {
            try {
                executorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A Throwable escaping runApi goes to onFailed. In that case onChecked
                            // has not run, so the latch is not released and the caller waits the
                            // full checkWaitMs.
                            runnable.run(ApiCallable.this);
                        } catch (Throwable tn) {
                            onFailed(tn);
                        }
                    }
                });
                // Whether the latch opens or the wait times out, execution continues below; the
                // timeout case leaves the code at 0.
                latch.await(checkWaitMs, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                aLog.d("latch interrupted");
            } catch (Exception e) {
                aLog.d(e.getMessage());
            }

            // A code of 0, either from the check or because no check arrived in time, gives OK.
            // Any other code is mapped by aSTUtil.getAstCoreResult with INTERNAL_ERROR as the
            // fallback.
            int code = getCode();
            return code == 0 ? aSTCoreResult.OK : aSTUtil.getAstCoreResult(
                    getCode(), aSTCoreResult.INTERNAL_ERROR);
        }

        abstract void onFailed(Throwable throwable);

        synchronized int getCode() {
            return code;
        }

        synchronized boolean isCheckPassed() {
            return code == 0;
        }

        /**
         * The code is stored before the latch opens, so the waiting caller always sees the value.
         * The returned flag tells the web layer whether the check passed.
         */
        @Override
        public boolean onChecked(int i) {
            aLog.d("code: " + i);
            synchronized (this) {
                this.code = i;
            }
            latch.countDown();
            return isCheckPassed();
        }
    }

    /**
     * Base for most calls here: subclasses supply runApi, onApiSuccess and onApiFailed, and
     * optionally convertCode. The wrapped callable delivers the async result only when the stored
     * check code is 0.
     */
    static abstract class ApiProcessor<T> {
        ApiCallable<T> callable;

        /**
         * The default wait for the check code is 3000 ms.
         */
        ApiProcessor() {
            this(3000L);
        }

        ApiProcessor(long checkWaitMs) {
            ApiRunnable<T> runnable = new ApiRunnable<T>() {
                @Override
                public void run() {
                    // The runnable passes the callable itself to runApi, so the web layer's
                    // onChecked, onSuccess and onFailed calls all land on the callable built
                    // below.
                    runApi(callable);
                }
            };

            this.callable = new ApiCallable<T>(runnable, checkWaitMs) {
                @Override
                public boolean onChecked(int i) {
                    return super.onChecked(convertCode(i));

                }

                // A result that arrives after a failed check is dropped; the caller has already
                // received the error from call.
                @Override
                public void onSuccess(T t) {
                    if (isCheckPassed()) {
                        onApiSuccess(t);
                    } else {
                        aLog.d("check code is invalid");
                    }
                }

                // The same guard applies to failures. A failure raised before any check arrives
                // still passes, because the code is still 0.
                @Override
                void onFailed(Throwable throwable) {
                    if (isCheckPassed()) {
                        onApiFailed(throwable);
                    } else {
                        aLog.d("check code is invalid");
                    }
                }

            };
        }

        int convertCode(int i) {
            return i;
        }

        aSTCoreResult call(ExecutorService executorService) {
            return callable.call(executorService);
        }

        abstract void runApi(aSTWebAPI.ProcessCallback<T> callback);

        abstract void onApiSuccess(T t);

        abstract void onApiFailed(Throwable throwable);
    }

    /**
     * Keeps the callback in nativeCallback only while run executes and clears it afterwards; the
     * runnable built in ApiProcessor reaches the callback through the callable field instead.
     */
    static abstract class ApiRunnable<T> implements Runnable {
        aSTWebAPI.ProcessCallback<T> nativeCallback;

        void run(aSTWebAPI.ProcessCallback<T> callback) {
            this.nativeCallback = callback;
            run();
            this.nativeCallback = null;
        }
    }

    /**
     * Processor for GenericCallback users; T is the value given to onSuccess, E is the web result
     * type, and every failure goes to onFailure after convertForCallback.
     */
    static abstract class GenericApiProcessor<T, E> extends ApiProcessor<E> {
        GenericCallback<T> callback;

        GenericApiProcessor(GenericCallback<T> callback) {
            this.callback = callback;
        }

        @Override
        void onApiFailed(Throwable throwable) {
            callback.onFailure(aSTNative.convertForCallback(throwable));
        }
    }

    /**
     * Processor for astCoreCallback users: success reports OK with the output string, and failure
     * reports the converted code with a null payload.
     */
    static abstract class StringResultApiProcessor extends ApiProcessor<aSTWebAPI.StringResult> {
        astCoreCallback callback;

        StringResultApiProcessor(astCoreCallback callback) {
            this.callback = callback;
        }

        @Override
        void onApiSuccess(aSTWebAPI.StringResult stringResult) {
            callback.onResult(aSTCoreResult.OK, stringResult.output);
        }

        @Override
        void onApiFailed(Throwable throwable) {
            callback.onResult(aSTNative.convertForCallback(throwable), null);
        }
    }

    /**
     * Like StringResultApiProcessor, but for results without output, so success reports OK with a
     * null payload.
     */
    static abstract class ResultApiProcessor extends ApiProcessor<aSTWebAPI.Result> {
        astCoreCallback callback;

        ResultApiProcessor(astCoreCallback callback) {
            this.callback = callback;
        }

        @Override
        void onApiSuccess(aSTWebAPI.Result result) {
            callback.onResult(aSTCoreResult.OK, null);
        }

        @Override
        void onApiFailed(Throwable throwable) {
            callback.onResult(aSTNative.convertForCallback(throwable), null);
        }
    }

    // native

    private native void initWithParentNative(String parentAppId, aSTLoginInfo parentLoginInfo);

    /**
     * These methods are declared native and implemented through JNI; the wrappers above turn the
     * exceptions they throw into aSTCoreResult values.
     */
    private native void getServiceLoginInfoNative(aSTHttpsClient httpsClient, int type, aSTLoginInfo loginInfo);

    private native void changeServiceTypeNative(aSTHttpsClient httpsClient, int type, aSTLoginInfo loginInfo);

    private native void clearNative();

    private native boolean isParentNative();

    private native boolean isInitNative();

    private native void loginConfirmNative(boolean success);

    private native void saveCPAuthTokenNative(String cpid, String token, String secret,
            String callerApp, String accessProtocol, String authTokenType);

    private native void saveAuIDTokenFromWebViewNative(String key, String callerApp,
            String auIDToken, String telCode);

    private native byte[] encryptNative(String text, int algorism);

    private native String decryptNative(byte[] data, int algorism);

    /**
     * The static host-name lookups supply the default APN that the pre-Lollipop mobile environment
     * needs.
     */
    private static native String getJudgeAuNetworkHostNameNative();

    private static native String getUserNwLoginHostNameNative();
}
