/*
 * Exposes the library's public API. Most instance methods check their arguments and whether the
 * instance is initialized, or initialized as a parent, then hand the work to aSTCoreImpl and
 * return an aSTCoreResult; the static methods skip the instance state and check only that the
 * native library loads. The constructor throws unless the native library is available, loaded and
 * initialized, so a caller must construct, then call initAsParent or initAsChild, before most
 * other methods succeed. Two pieces of shared state cross calls: a request agent set before
 * initialization is replayed when initialization succeeds, and a single WebView slot guarded by
 * webViewLock lets only one dedicated WebView flow run at a time. That slot is released by that
 * flow's success or error callback or by cancelWebView.
 */
package com.lanretix.android.ast.ASTaCore;

import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import com.lanretix.android.ast.ASTaCore.interfaces.BarcodeCallback;
import com.lanretix.android.ast.ASTaCore.interfaces.EmailAuthenticationCallback;
import com.lanretix.android.ast.ASTaCore.interfaces.GenericCallback;
import com.lanretix.android.ast.ASTaCore.interfaces.IDAttributeCallback;
import com.lanretix.android.ast.ASTaCore.interfaces.astCoreCallback;
import com.lanretix.android.ast.ASTaCore.interfaces.astCoreVerificationUrlCallback;
import com.lanretix.android.ast.ASTaCore.interfaces.astLoginStateCallback;
import com.lanretix.android.ast.ASTaCore.interfaces.astWebViewCallback;
import com.lanretix.android.ast.ASTaCore.interfaces.auID2stepLoginCallback;
import com.lanretix.android.ast.ASTaCore.interfaces.authTokenCallback;
import com.lanretix.android.ast.ASTaCore.interfaces.authTokenWebViewCallback;
import com.lanretix.android.ast.ASTaCore.internal.aSTCoreImpl;
import com.lanretix.android.ast.ASTaCore.internal.aSTNative;
import com.lanretix.android.ast.ASTaCore.internal.aSTProviderClient;
import com.lanretix.android.ast.ASTaCore.model.CaptchaAnswer;
import com.lanretix.android.ast.ASTaCore.model.CaptchaInfo;
import com.lanretix.android.ast.ASTaCore.model.InvitationInfo;
import com.lanretix.android.ast.ASTaCore.model.WowIDAttribute;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * AST共通ライブラリのコアクラス<br>
 * 任意のCPから呼び出すAPI郡を提供します。<br>
 */
public class aSTCore {
    /**
     * Created last in the constructor, so it is non-null on any instance that was built. Every
     * isInitialized and isParent check reads its state rather than a flag kept in this class.
     */
    private aSTCoreImpl impl = null;
    /**
     * Holds the agent string given to setRequestAgent. It is replayed into impl by a successful
     * initAsParent or initAsChild, so a value set before initialization still takes effect; it
     * stays null if never set.
     */
    private String requestAgent = null;
    /**
     * Guards the check-and-claim of webView in setWebView and setWebViewForCPToken, and the whole
     * of cancelWebView.
     */
    private final Object webViewLock = new Object();
    /**
     * A non-null value means a dedicated WebView flow is running. Both WebView setup methods
     * reject a new flow with ILLEGAL_FUNCTION_CALL until the flow's callback or cancelWebView sets
     * it back to null.
     */
    private WebView webView = null;
    /**
     * Set only by setWebView, so cancelWebView knows to report CANCEL through onResult.
     */
    private astWebViewCallback webViewCallback = null;
    /**
     * Set only by setWebViewForCPToken, so cancelWebView knows to report CANCEL through onFailure
     * instead.
     */
    private authTokenWebViewCallback tokenWebViewCallback = null;


    /**
     * The constructor's context. getLoginState, isNetworkAuthAvailable, auIDLogout, judgeAuNetwork
     * and setParents use it, while initAsParent reads its package name from its own parameter.
     */
    private final Context context;

    /**
     * Obtained from aSTLibrary.getInstance. It serves secure-storage initialization, the CPID list
     * and setCPID.
     */
    private aSTLibrary library;
    /**
     * Created before the library checks in the constructor. getLibraryInfo, intent-filter saving
     * and setParents depend on it.
     */
    private aSTProviderClient providerClient;

    /**
     * Delegates to impl. Methods that use this gate, rather than isInitialized, accept only an
     * instance initialized through initAsParent.
     */
    private boolean isParent() {
        return impl.isParent();
    }

    /**
     * Delegates to impl. This is the weaker gate, used by methods that any initialized instance
     * may call.
     */
    private boolean isInitialized() {
        return impl.isInit();
    }

    /**
     * Reads the stored login info of appPackageName into astLoginInfo through the static provider
     * call. When the code matches either INVALID_STRING result, that package is logged out through
     * impl and astLoginInfo is reset to state 0 with null name, date and root. The invalid result
     * is still returned, so callers testing for OK pass over it. Any exception becomes
     * INTERNAL_ERROR.
     */
    private aSTCoreResult getLoginInfo(Context context, String appPackageName, aSTLoginInfo astLoginInfo) {
        try {
            aLog.d(appPackageName);
            aSTCoreResult result = aSTProviderClient.loadLoginInfo(context, appPackageName, astLoginInfo);
            // Compares numeric codes, not instances, so any result carrying one of these two codes
            // triggers the logout.
            if (result.getCode() == aSTCoreResult.INVALID_STRING1.getCode() || result.getCode() == aSTCoreResult.INVALID_STRING2.getCode()) {
                // auIDログイン状態取得に失敗した時、auIDログアウトする。
                impl.auIDLogout(Collections.singletonList(appPackageName), context);
                // Clears the fields so the caller does not act on whatever the failed read left in
                // astLoginInfo.
                astLoginInfo.setLoginState(0);
                astLoginInfo.setName(null);
                astLoginInfo.setLoginDate(null);
                astLoginInfo.setRootApplicationPackageName(null);
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return aSTCoreResult.INTERNAL_ERROR;
        }
    }

    //region auIDログイン情報
    /**
     * auIDログイン情報取得結果とログイン状態をコールバックする(Callback型)。<br>
     * @param loginInfo   ログイン状態を取得したいサービスを指定する<br>
     *                                <ul>
     *                                <li>aSTCore#SERVICE_TYPE_AUID ： auIDログイン状態を取得</li>
     *                                <li>aSTCore#SERVICE_TYPE_WOWID： WOWIDログイン状態を取得</li>
     *                                </ul>
     * @param callback                コールバック関数を指定する
     * @return 発行結果
     * <ul>
     * <li>aSTCoreResult#ILLEGAL_FUNCTION_CALL(-3)：初期化前にこの関数を呼び出した</li>
     * <li>その他：内部処理の結果</li>
     * </ul>
     */
    @SuppressWarnings("JavadocBlankLines")
    public aSTCoreResult getLoginInfo(int loginInfo, astLoginStateCallback callback) {
        // Only initialization is required here, so an instance set up with initAsChild may also
        // poll this way.
        if (!isInitialized()) {
            return aSTCoreResult.ILLEGAL_FUNCTION_CALL;
        }
        return impl.getLoginInfo(loginInfo, callback);
    }

    /**
     * auIDログイン情報取得結果とログイン状態を返す。(Polling型)<br>
     * 指定された親アプリを順に検査し、最初にログイン情報を持つ親アプリの情報を設定する。<br>
     * @param appPackageNameList 親アプリのパッケージ名のリスト
     * @param astLoginInfo 取得されたパラメータをセット
     * @return 取得の発行結果
     * <ul>
     * <li>aSTCoreResult#OK(0)：成功</li>
     * <li>aSTCoreResult#INVALID_ARGUMENT(-1)：引数にnullを指定した</li>
     * </ul>
     */
    @SuppressWarnings("JavadocBlankLines")
    public aSTCoreResult getLoginState(List<String> appPackageNameList, aSTLoginInfo astLoginInfo) {
        // Both arguments are needed, because the loop dereferences the list and every read writes
        // into astLoginInfo.
        if (appPackageNameList == null || astLoginInfo == null) {
            return aSTCoreResult.INVALID_ARGUMENT;
        }

        // Walks the packages in list order and stops at the first that qualifies. For a list [A,
        // B], if A reads OK but has state NO_INIT and no root, the loop moves on; if B then reads
        // OK with a non-NO_INIT state, OK is returned with B's data in astLoginInfo.
        for (String packageNames : appPackageNameList) {
            // Uses reference equality with the OK constant, so only a read that returns that exact
            // instance is considered.
            if (getLoginInfo(context, packageNames, astLoginInfo) == aSTCoreResult.OK) {
                // A package qualifies when it has a login state other than NO_INIT, or names a
                // root application even while in NO_INIT.
                if (astLoginInfo.getLoginState() != aSTLoginInfo.NO_INIT || (astLoginInfo.getRootApplicationPackageName() != null)) {
                    return aSTCoreResult.OK;
                }
            }
        }

        // ログイン情報を持つ親アプリがない場合はログアウト状態とする
        astLoginInfo.setLoginState(0);
        astLoginInfo.setName(null);
        astLoginInfo.setLoginDate(null);
        astLoginInfo.setRootApplicationPackageName(null);
        return aSTCoreResult.OK;
    }
    //endregion

    //region サービス変更(changeServiceType)
    /**
     * サービス種別を変更します。(同期API)<br>
     * @param serviceType サービスを指定する<br>
     *                                <ul>
     *                                <li>aSTCore#SERVICE_TYPE_AUID ： auIDへ変更</li>
     *                                <li>aSTCore#SERVICE_TYPE_WOWID： WOWIDへ変更</li>
     *                                </ul>
     * @param loginInfo ログイン情報
     *
     * @return サービス変更の発行結果
     * <ul>
     * <li>aSTCoreResult#ILLEGAL_FUNCTION_CALL(-3)：初期化前にこの関数を呼び出した</li>
     * <li>その他：内部処理の結果</li>
     * </ul>
     */
    @SuppressWarnings("JavadocBlankLines")
    public aSTCoreResult changeServiceType(int serviceType, aSTLoginInfo loginInfo) {
        // Needs only initialization; the service type is not range-checked here and goes to impl
        // unchanged.
        if (!this.isInitialized()) {
            return aSTCoreResult.ILLEGAL_FUNCTION_CALL;
        }

        return this.impl.changeServiceType(serviceType, loginInfo);
    }
    //endregion

    /**
     * 指定アプリのライブラリ情報を取得する<br>
     * @param targetPkgName 対象アプリのパッケージ名
     * @return ライブラリ情報(取得できない場合はVersion1、引数不正の場合はnull)
     */
    public aSTLibrary.Info getLibraryInfo(String targetPkgName) {
        // Produces three outcomes. A null from the provider becomes Version1, an
        // IllegalArgumentException becomes null, and any other exception also falls back to
        // Version1, so null signals only a rejected argument.
        try {
            aSTLibrary.Info info = providerClient.getTargetAstInfo(targetPkgName);
            if (info == null) {
                info = aSTLibrary.Info.Version1;
            }
            return info;
        } catch (IllegalArgumentException e) {
            return null;
        } catch (Exception e) {
            return aSTLibrary.Info.Version1;
        }
    }

    //region 初期化（初期化を行う(同期API)）
    /**
     * aSTCore を親アプリとして初期化する。<br>
     * @param context     コンテキスト
     * @param loginInfo    ログイン情報
     * @param saveBarcode  インテントフィルター設定を保存するかどうか
     * @return 初期化結果
     *  <ul>
     *  <li>aSTCoreResult#OK(0)：成功</li>
     *  <li>aSTCoreResult#INVALID_ARGUMENT(-1)：contextまたはloginInfoを指定していない</li>
     *  <li>aSTCoreResult#NO_PERMISSION(-6)：セキュア領域の初期化で権限がなかった</li>
     *  <li>aSTCoreResult#ILLEGAL_FUNCTION_CALL(-3)：初期化済み</li>
     *  <li>aSTCoreResult#SECURITY_EXCEPTION2(-15)：セキュア領域の初期化に失敗した</li>
     *  <li>aSTCoreResult#INTERNAL_ERROR(-2)：インテントフィルター設定の保存に失敗した</li>
     *  </ul>
     */
    @SuppressWarnings("JavadocBlankLines")
    public aSTCoreResult initAsParent(Context context,  aSTLoginInfo loginInfo, boolean saveBarcode) throws aSTCoreException {
        // Steps run in a fixed order: secure storage, impl initialization as root, optional
        // intent-filter save, logout of another root, then the request agent. Any failing step
        // returns at once and skips every later step.
        if (context == null || loginInfo == null) {
            return aSTCoreResult.INVALID_ARGUMENT;
        }

        // NO_PERMISSION is passed through unchanged so the caller can ask for the permission.
        // Every other non-OK outcome is reported as SECURITY_EXCEPTION2.
        aSTCoreResult res = this.library.initSecureStorage(context);
        if (res == aSTCoreResult.NO_PERMISSION) {
            return res;
        }
        if (res != aSTCoreResult.OK) {
            return aSTCoreResult.SECURITY_EXCEPTION2;
        }

        try {
            // Registers this app's own package as the root, which makes this instance a parent.
            // The IllegalStateException caught below is what a repeated initialization yields, per
            // the Javadoc.
            this.impl.initWithParent(context.getPackageName(), loginInfo);
        } catch (IllegalStateException e) {
            return aSTCoreResult.ILLEGAL_FUNCTION_CALL;
        }

        // Runs only after impl is initialized. A failed save returns INTERNAL_ERROR before the
        // logout and request-agent steps below.
        if (saveBarcode) {
            aSTCoreResult barcodeResult = this.providerClient.saveIntentFilterEnabled(context.getPackageName());
            if (barcodeResult != aSTCoreResult.OK) {
                return aSTCoreResult.INTERNAL_ERROR;
            }
        }

        //親がイニシャライズされた場合、ログインしている他親がいる場合はlogout
        String loginRootName = loginInfo.getRootApplicationPackageName();
        if (loginRootName != null && !loginRootName.equals(this.context.getPackageName())){
            try {
                aSTProviderClient.logout(this.context, loginRootName);
            } catch (Exception ignored) {
            }
        }

        // 初期化前に設定されたRequestAgentを反映する
        this.impl.setRequestAgent(this.requestAgent);
        return aSTCoreResult.OK;
    }

    /**
     * Initializes with a given root package instead of this app's own. Unlike initAsParent, it
     * neither prepares secure storage nor saves an intent filter, and a missing root app maps to
     * APPLICATION_NOT_FOUND.
     */
    public aSTCoreResult initAsChild(String rootApplicationPackageName, aSTLoginInfo loginInfo) throws aSTCoreException {
        if (rootApplicationPackageName == null || loginInfo == null) {
            return aSTCoreResult.INVALID_ARGUMENT;
        }

        try {
            this.impl.initWithParent(rootApplicationPackageName, loginInfo);
        } catch (IllegalStateException e) {
            return aSTCoreResult.ILLEGAL_FUNCTION_CALL;
        } catch (aSTNative.AppNotFoundException e) {
            return aSTCoreResult.APPLICATION_NOT_FOUND;
        }

        // 初期化前に設定されたRequestAgentを反映する
        this.impl.setRequestAgent(this.requestAgent);
        return aSTCoreResult.OK;
    }
    //endregion

    //region au網接続判定(isNetworkAuthAvailable)
    /**
     * au網接続判定をします。(同期API)<br>
     * @return au網接続判定の発行結果
     * <ul>
     * <li>aSTCoreResult#OK(0)：au網接続</li>
     * <li>aSTCoreResult#NO_PERMISSION(-6)：電話情報の取得権限がない時</li>
     * <li>aSTCoreResult#ILLEGAL_FUNCTION_CALL(-3)：親アプリとして初期化されていない</li>
     * <li>aSTCoreResult#MOBILE_NETWORK_NOT_FOUND(-4)：回線情報が取得できない、またはau回線ではない</li>
     * </ul>
     */
    @SuppressWarnings("JavadocBlankLines")
    public aSTCoreResult isNetworkAuthAvailable() {
        // Requires the parent role even though the check below only reads telephony state.
        if (!this.isParent()) {
            return aSTCoreResult.ILLEGAL_FUNCTION_CALL;
        }

        try {
            // getLine1Number can throw SecurityException without phone permission, which maps to
            // NO_PERMISSION. Any other exception, including a null manager, maps to
            // MOBILE_NETWORK_NOT_FOUND.
            final TelephonyManager TelephonyManager = (android.telephony.TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);

            final String networkOperatorName = TelephonyManager.getNetworkOperatorName();
            final String number = TelephonyManager.getLine1Number();

            // The number only has to be non-null; its content is not examined.
            if (networkOperatorName == null || number == null) {
                return aSTCoreResult.MOBILE_NETWORK_NOT_FOUND;
            } else {
                // The operator name must contain one of two fixed substrings, and String.contains
                // is case-sensitive. For example, a name containing neither yields
                // MOBILE_NETWORK_NOT_FOUND even when a line number is present.
                if (!(networkOperatorName.contains("KDDI") || networkOperatorName.contains("au"))) {
                    return aSTCoreResult.MOBILE_NETWORK_NOT_FOUND;
                }
            }
        } catch (SecurityException e) {
            return aSTCoreResult.NO_PERMISSION;
        } catch (Exception e) {
            return aSTCoreResult.MOBILE_NETWORK_NOT_FOUND;
        }

        return aSTCoreResult.OK;
    }
    //endregion

    //region 2段階認証(setWebView)
    /**
     * 2段階認証を行う(非同期API、Callback型)<br>
     * 専用WebView画面により、2段階認証を行う。<br>
     * @param appWebView   ページ読み込み完了時に非表示にするCP側のWebView
     * @param awWebView    専用WebView画面を表示するWebView
     * @param startUrl    最初にロードするURL
     * @param callback    コールバック関数を指定する
     * @return 発行結果
     * <ul>
     * <li>aSTCoreResult#OK(0)：成功</li>
     * <li>aSTCoreResult#INVALID_ARGUMENT(-1)：引数にnullを指定した</li>
     * <li>aSTCoreResult#ILLEGAL_FUNCTION_CALL(-3)：親アプリとして初期化されていない、もしくは別のWebView処理中</li>
     * </ul>
     */
    @SuppressWarnings("JavadocBlankLines")
    public aSTCoreResult setWebView(final WebView appWebView, final WebView awWebView, URL startUrl, final astWebViewCallback callback) {
        // Checks run in order: nulls, then the parent role, then whether the WebView slot is busy.
        // The first failure decides the result.
        if (appWebView == null || awWebView == null || startUrl == null || callback == null) {
            return aSTCoreResult.INVALID_ARGUMENT;
        } else if (!this.isParent()) {
            return aSTCoreResult.ILLEGAL_FUNCTION_CALL;
        } else {
            //最大一つの2段階認証実施可能とする
            synchronized (webViewLock){
                if (this.webView != null) {
                    return aSTCoreResult.ILLEGAL_FUNCTION_CALL;
                }
                // The slot is claimed before the client is attached and loading starts, so a
                // second call arriving meanwhile already sees it as busy.
                this.webView = awWebView;
                this.webViewCallback = callback;

                // The client parses navigations and reports through the three callbacks below.
                // Only onSuccess and onError end the flow.
                awWebView.setWebViewClient(new TwoStepLoginWebViewClient(new TwoStepLoginWebViewClient.UrlParseCallback() {
                    @Override
                    public void onSuccess(final TwoStepLoginWebViewClient.ParseResult data) {
                        // Saves the four values parsed from the page through impl. The save
                        // result, OK or not, is what the caller's callback receives.
                        aSTCoreResult result = aSTCore.this.impl.saveAuIDTokenFromWebView(data.astID, data.astKey, data.auIDToken, data.auIDTokenSecret);
                        // The slot is released before the caller is notified, so the callback can
                        // start another WebView flow right away.
                        aSTCore.this.webView = null;
                        aSTCore.this.webViewCallback = null;
                        callback.onResult(result, null);
                    }

                    @Override
                    public void onError(int errorResult, String errorDescription) {
                        aSTCore.this.webView = null;
                        aSTCore.this.webViewCallback = null;
                        // Errors are wrapped in a new result built from the fixed code 27 together
                        // with the parsed error value and description.
                        callback.onResult(new aSTCoreResult(27, errorResult, errorDescription), null);
                    }

                    @Override
                    public void onOpenUrl(String url) {
                        // Only forwards the URL to the caller; the flow stays active and the slot
                        // stays claimed.
                        callback.onOpenURL(url);
                    }
                }) {
                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        // Calls the base implementation and then logs. The onPageFinished override
                        // below does not call super, so it fully replaces the base behaviour.
                        super.onPageStarted(view, url, favicon);
                        aLog.d(url);
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        aLog.d(url);
                        // Runs after every finished page, not only the first, each time hiding the
                        // app's WebView and showing the dedicated one.
                        appWebView.setVisibility(View.GONE);
                        awWebView.setVisibility(View.VISIBLE);
                    }
                });

                // JavaScript is enabled before loadUrl, so even the first page runs with scripts.
                awWebView.getSettings().setJavaScriptEnabled(true);
                aLog.d("call loadUrl " + startUrl.toString());
                awWebView.loadUrl(startUrl.toString());
                // OK here means only that loading has started; the outcome of the flow arrives
                // through the callback.
                return aSTCoreResult.OK;
            }
        }
    }
    //endregion

    //region ログイン確認(LoginConfirm)
    /**
     * ログイン確認の結果を通知する。(同期API)<br>
     * @param allow ログインを許可するかどうか<br>
     *
     * @return 発行結果
     * <ul>
     * <li>aSTCoreResult#ILLEGAL_FUNCTION_CALL(-3)：親アプリとして初期化されていない</li>
     * <li>その他：内部処理の結果</li>
     * </ul>
     */
    @SuppressWarnings("JavadocBlankLines")
    public aSTCoreResult LoginConfirm(boolean allow) {
        // The allow flag goes to impl unchecked; only the parent role is verified.
        if (!this.isParent()) {
            return aSTCoreResult.ILLEGAL_FUNCTION_CALL;
        }

        return this.impl.loginConfirm(allow);
    }
    //endregion

    //region 普通のログイン
    public aSTCoreResult auIDLogin(String name, String password, int attribs, int serviceType, final auID2stepLoginCallback callback) {
        // Nulls are checked before the parent role. attribs and serviceType are not validated
        // here.
        if (name == null || password == null || callback == null) {
            return aSTCoreResult.INVALID_ARGUMENT;
        } else if (!this.isParent()) {
            return aSTCoreResult.ILLEGAL_FUNCTION_CALL;
        }
        return this.impl.auIDLogin(name, password, attribs, serviceType, callback);
    }

    /**
     * Same as the shorter overload, except both option strings must also be non-null.
     */
    public aSTCoreResult auIDLogin(String name, String password, String option1, String option2, int attribs, int serviceType, final auID2stepLoginCallback callback) {
        if (name == null || password == null || option1 == null || option2 == null || callback == null) {
            return aSTCoreResult.INVALID_ARGUMENT;
        } else if (!this.isParent()) {
            return aSTCoreResult.ILLEGAL_FUNCTION_CALL;
        }
        return this.impl.auIDLogin(name, password, option1, option2, attribs, serviceType, callback);
    }
    //endregion

    /**
     * 回線網認証を行う(非同期API)<br>
     * @param callback  コールバック関数を指定する
     * @return 回線網認証を発行した結果
     *  <ul>
     *  <li>aSTCoreResult#INVALID_ARGUMENT(-1)：引数にnullを指定した</li>
     *  <li>aSTCoreResult#ILLEGAL_FUNCTION_CALL(-3)：親アプリとして初期化されていない</li>
     *  <li>その他：内部処理の結果</li>
     *  </ul>
     */
    @SuppressWarnings("JavadocBlankLines")
    public aSTCoreResult auIDAuth(final astCoreCallback callback) {
        // Only the callback is validated before the parent check.
        if (callback == null) {
            return aSTCoreResult.INVALID_ARGUMENT;
        } else if (!this.isParent()) {
            return aSTCoreResult.ILLEGAL_FUNCTION_CALL;
        } else {
            return this.impl.auIDAuth(callback);
        }
    }

    /**
     * 接続回線網情報(IPアドレス)からMDNを取得する(非同期API)<br>
     * @param callback コールバック関数を指定する
     * @return 発行結果
     * <ul>
     * <li>aSTCoreResult#INVALID_ARGUMENT(-1)：引数にnullを指定した</li>
     * <li>その他：内部処理の結果</li>
     * </ul>
     */
    @SuppressWarnings("JavadocBlankLines")
    public aSTCoreResult getMdnByIP(GenericCallback<Void> callback) {
        // Checks only the callback; there is no initialization or parent check in this method.
        if (callback == null) return aSTCoreResult.INVALID_ARGUMENT;

        return impl.getMdnByIP(callback);
    }

    //region 回線網によるログイン(userLoginByNetwork)
    /**
     * 回線網によるログインを行う(非同期API)<br>
     * @param loginInfo     ログイン情報
     * @param onlyIDorPW    ログイン時のオプション
     * @param callback  コールバック関数を指定する
     * @return ログインの発行結果
     *  <ul>
     *  <li>aSTCoreResult#INVALID_ARGUMENT(-1)：callbackにnullを指定した</li>
     *  <li>aSTCoreResult#ILLEGAL_FUNCTION_CALL(-3)：親アプリとして初期化されていない</li>
     *  <li>その他：内部処理の結果</li>
     *  </ul>
     */
    @SuppressWarnings("JavadocBlankLines")
    public aSTCoreResult userLoginByNetwork(String loginInfo, boolean onlyIDorPW, final astCoreCallback callback) {
        // loginInfo may be null; only the callback is required.
        if (callback == null) {
            return aSTCoreResult.INVALID_ARGUMENT;
        } else if (!this.isParent()) {
            return aSTCoreResult.ILLEGAL_FUNCTION_CALL;
        } else {
            return this.impl.userLoginByNetwork(loginInfo, onlyIDorPW, callback);
        }
    }
    //endregion

    //region SMSによるログイン
    public aSTCoreResult userLoginBySMS(String mdn, final GenericCallback<Integer> callback) {
        // mdn is not null-checked here and goes to impl as given.
        if (callback == null) {
            return aSTCoreResult.INVALID_ARGUMENT;
        } else if (!this.isParent()) {
            return aSTCoreResult.ILLEGAL_FUNCTION_CALL;
        } else {
            return this.impl.userLoginBySMS(mdn, callback);
        }
    }

    public aSTCoreResult userLoginByReceiveSMS(String mdn, String code, String ticket, boolean setALL, boolean setID, final astCoreCallback callback) {
        // Unlike userLoginBySMS, every string argument here must be non-null.
        if (mdn == null || code == null || ticket == null || callback == null) {
            return aSTCoreResult.INVALID_ARGUMENT;
        } else if (!this.isParent()) {
            return aSTCoreResult.ILLEGAL_FUNCTION_CALL;
        } else {
            return this.impl.userLoginByReceiveSMS(mdn, code, ticket, setALL, setID, callback);
        }
    }
    //endregion

    //region 暗証番号チェック
    public aSTCoreResult checkSecurityPassword(String securityPassword, final astCoreCallback callback) {
        // 4桁以上8桁未満の数字のみ受け付ける
        if (securityPassword == null || !securityPassword.matches("^[0-9]+$") || securityPassword.length() < 4 || securityPassword.length() >= 8 || callback == null) {
            return aSTCoreResult.INVALID_ARGUMENT;
        } else if (!this.isParent()) {
            return aSTCoreResult.ILLEGAL_FUNCTION_CALL;
        } else {
            return this.impl.checkSecurityPassword(securityPassword, callback);
        }
    }
    //endregion

    //region　MDN取得(getUserMDN)
    /**
     * MDNを取得する(非同期API)<br>
     * @param callback  コールバック関数を指定する
     * @return 発行結果
     * <ul>
     * <li>aSTCoreResult#INVALID_ARGUMENT(-1)：引数にnullを指定した</li>
     * <li>aSTCoreResult#ILLEGAL_FUNCTION_CALL(-3)：親アプリとして初期化されていない</li>
     * <li>その他：内部処理の結果</li>
     * </ul>
     */
    @SuppressWarnings({"JavadocBlankLines", "UnusedDeclaration"})
    public aSTCoreResult getUserMDN(final astCoreCallback callback) {
        // Same order as most methods: callback first, then the parent role.
        if (callback == null) return aSTCoreResult.INVALID_ARGUMENT;
        if (!this.isParent()) return aSTCoreResult.ILLEGAL_FUNCTION_CALL;

        return this.impl.getUserMDN(callback);
    }
    //endregion

    //region auIDをアカウントとして登録する
    public aSTCoreResult registerAuID(final String ShowAuIDNoToUser, String authcode, final GenericCallback<Void> callback) {

        // The parent check comes before the argument checks here, so a non-parent instance gets
        // ILLEGAL_FUNCTION_CALL even with invalid arguments.
        if (!this.isParent()) {
            return aSTCoreResult.ILLEGAL_FUNCTION_CALL;
        }

        // Null is allowed for both strings but an empty string is rejected; a null callback is
        // always rejected.
        if (ShowAuIDNoToUser != null && ShowAuIDNoToUser.equals("")) return aSTCoreResult.INVALID_ARGUMENT;
        if (authcode != null && authcode.equals("")) return aSTCoreResult.INVALID_ARGUMENT;
        if (callback == null) return aSTCoreResult.INVALID_ARGUMENT;

        return impl.registerAuIDFromAuToken(ShowAuIDNoToUser, authcode, callback);
    }
    //endregion

    //region auID属性情報の設定
    /**
     * auID属性情報を設定する。(非同期API、Callback型)<br>
     * @param secretData 設定する属性情報をセットする
     * @param callback  コールバック関数を指定する
     * @return 発行結果
     * <ul>
     * <li>aSTCoreResult#INVALID_ARGUMENT(-1)：引数にnullを指定した</li>
     * <li>aSTCoreResult#ILLEGAL_FUNCTION_CALL(-3)：親アプリとして初期化されていない</li>
     * <li>その他：内部処理の結果</li>
     * </ul>
     */
    @SuppressWarnings("JavadocBlankLines")
    public aSTCoreResult setIDAttribute(final auIDSecretInfo secretData, final astCoreCallback callback) {
        // Nulls are checked before the parent role, so bad arguments win over a wrong role.
        if (secretData == null || callback == null) {
            return aSTCoreResult.INVALID_ARGUMENT;
        }

        if (!this.isParent()) {
            return aSTCoreResult.ILLEGAL_FUNCTION_CALL;
        }

        return this.impl.setIDAttribute(secretData, callback);
    }
    //endregion

    //region auID属性情報の取得(getIDAttribute)
    /**
     * auID属性情報を取得する。(非同期API、Callback型)<br>
     * @param secretData 取得した属性情報をセットする
     * @param useCacheData キャッシュデータの使用の有無
     * @param callback  コールバック関数を指定する
     * @return 発行結果
     * <ul>
     * <li>aSTCoreResult#INVALID_ARGUMENT(-1)：引数にnullを指定した</li>
     * <li>aSTCoreResult#ILLEGAL_FUNCTION_CALL(-3)：初期化前にこの関数を呼び出した</li>
     * <li>その他：内部処理の結果</li>
     * </ul>
     */
    @SuppressWarnings("JavadocBlankLines")
    public aSTCoreResult getIDAttribute(final auIDAttributeInfo secretData, boolean useCacheData, final IDAttributeCallback callback) {
        // Only initialization is required, so a child instance may read attributes, optionally
        // from cache.
        if (secretData == null || callback == null) {
            return aSTCoreResult.INVALID_ARGUMENT;
        }

        if (!this.isInitialized()) {
            return aSTCoreResult.ILLEGAL_FUNCTION_CALL;
        }

        return this.impl.getIDAttribute(secretData, useCacheData, callback);
    }
    //endregion

    //region CPIDリストを取得する
    /**
     * 設定されているCPIDのリストを取得する<br>
     * @param cpIDList 取得したCPIDを追加するリスト<br>
     *
     * @return 発行結果
     * <ul>
     * <li>aSTCoreResult#OK(0)：成功</li>
     * <li>aSTCoreResult#INVALID_ARGUMENT(-1)：引数にnullを指定した</li>
     * </ul>
     */
    @SuppressWarnings("JavadocBlankLines")
    public aSTCoreResult getCPIDList(List<String> cpIDList) {
        // Appends to the caller's list without clearing it, so calling twice with the same list
        // adds the entries twice. No initialization is required.
        if (cpIDList == null) return aSTCoreResult.INVALID_ARGUMENT;

        cpIDList.addAll(library.getCPIDList());

        return aSTCoreResult.OK;
    }
    //endregion

    //region 認証鍵情報を取得する
    /**
     * 認証鍵情報を取得する<br>
     * @param targetCP 対象のCP
     * @param authTokenList 取得した認証鍵情報を追加するリスト
     *
     * @return 認証鍵情報を取得する発行結果
     * <ul>
     * <li>aSTCoreResult#INVALID_ARGUMENT(-1)：引数にnullを指定した</li>
     * <li>aSTCoreResult#ILLEGAL_FUNCTION_CALL(-3)：初期化前にこの関数を呼び出した</li>
     * <li>その他：内部処理の結果</li>
     * </ul>
     */
    public aSTCoreResult get_aSTAuthTokenInfo(String targetCP, List<aSTAuthTokenInfo> authTokenList) {
        // Reading tokens needs only initialization; a child instance may call it.
        if (targetCP == null || authTokenList == null) {
            return aSTCoreResult.INVALID_ARGUMENT;
        }

        if (!this.isInitialized()) {
            return aSTCoreResult.ILLEGAL_FUNCTION_CALL;
        }

        return this.impl.get_aSTAuthTokenInfo(targetCP, authTokenList);
    }
    //endregion

    //region 認証鍵情報を破棄する
    public aSTCoreResult delete_aSTAuthTokenInfo(final String cpID) {
        // Deleting tokens likewise needs only initialization.
        if (cpID == null) {
            return aSTCoreResult.INVALID_ARGUMENT;
        }

        if (!this.isInitialized()) {
            return aSTCoreResult.ILLEGAL_FUNCTION_CALL;
        }

        return this.impl.delete_aSTAuthTokenInfo(cpID);
    }
    //endregion

    //region 端末に保存したログイン情報を削除する(logout)
    /**
     * 指定されたアプリのログイン情報をクリアする<br>
     */
    public aSTCoreResult auIDLogout(List<String> brodcastPkg) {
        // There is no initialization check; the list and this instance's context go straight to
        // impl.
        if (brodcastPkg == null) {
            return aSTCoreResult.INVALID_ARGUMENT;
        }

        return this.impl.auIDLogout(brodcastPkg, context);
    }
    //endregion

    //region リモートログイン
    /**
     * リモートログインを開始する(非同期API)<br>
     * @param secretAnswer 開始に使用する値
     * @param callback コールバック関数を指定する
     * @return 発行結果
     * <ul>
     * <li>aSTCoreResult#INVALID_ARGUMENT(-1)：引数にnullを指定した</li>
     * <li>aSTCoreResult#ILLEGAL_FUNCTION_CALL(-3)：親アプリとして初期化されていない</li>
     * <li>その他：内部処理の結果</li>
     * </ul>
     */
    @SuppressWarnings({"JavadocBlankLines", "UnusedDeclaration"})
    public aSTCoreResult remoteLoginStart(String secretAnswer, final astCoreCallback callback) {
        // secretAnswer and callback must both be non-null before the role is checked.
        if (secretAnswer == null || callback == null) {
            return aSTCoreResult.INVALID_ARGUMENT;
        }

        if (!this.isParent()) {
            return aSTCoreResult.ILLEGAL_FUNCTION_CALL;
        }

        return this.impl.remoteLoginStart(secretAnswer, callback);
    }

    /**
     * All three arguments must be non-null before the parent check.
     */
    public aSTCoreResult remoteLoginBySMS(String code, String tel, final astCoreCallback callback) {
        if (code == null || tel == null || callback == null) {
            return aSTCoreResult.INVALID_ARGUMENT;
        }

        if (!this.isParent()) {
            return aSTCoreResult.ILLEGAL_FUNCTION_CALL;
        }

        return this.impl.remoteLoginBySMS(code, tel, callback);
    }

    /**
     * Checks only the callback and then the parent role.
     */
    public aSTCoreResult remoteLoginCheck(final astCoreCallback callback) {
        if (callback == null) {
            return aSTCoreResult.INVALID_ARGUMENT;
        }

        if (!this.isParent()) {
            return aSTCoreResult.ILLEGAL_FUNCTION_CALL;
        }

        return this.impl.remoteLoginCheck(callback);
    }

    /**
     * Takes no arguments, so the parent role is the only precondition.
     */
    public aSTCoreResult remoteLoginManualCheck() {
        if (!this.isParent()) {
            return aSTCoreResult.ILLEGAL_FUNCTION_CALL;
        }

        return this.impl.remoteLoginManualCheck();
    }

    /**
     * Same single precondition as remoteLoginManualCheck.
     */
    public aSTCoreResult remoteLoginCancel() {
        if (!this.isParent()) {
            return aSTCoreResult.ILLEGAL_FUNCTION_CALL;
        }

        return this.impl.remoteLoginCancel();
    }
    //endregion

    //region ワンクリックログイン
    /**
     * au OpenID Connectによるワンクリックログイン
     * @param openIDtoken  OpenIDConnectトークン
     * @param mdn          MDN
     * @param AliasA       サービス単位の利用識別子
     * @param UUID         UUID
     * @param callback コールバック関数を指定する。
     * @return 発行結果
     */
    public aSTCoreResult auOneClickLogin(String openIDtoken, String mdn, String AliasA, String UUID, final astCoreCallback callback) {
        // UUID is not null-checked here, unlike auIDOneClickLogin, where it is required.
        if (openIDtoken == null || mdn == null || AliasA == null || callback == null) {
            return aSTCoreResult.INVALID_ARGUMENT;
        }

        if (!this.isParent()) {
            return aSTCoreResult.ILLEGAL_FUNCTION_CALL;
        }

        return this.impl.auOneClickLogin(openIDtoken, mdn, AliasA, UUID, callback);
    }
    //endregion

    //region auIDワンクリックログイン
    /**
     * au ID OpenID Connectによるワンクリックログイン
     * @param openIDtoken  OpenIDConnectトークン
     * @param aliasID      auID
     * @param UUID         UUID
     * @param AliasA       エイリアス指定
     * @param callback コールバック関数を指定する
     * @return 発行結果
     */
    public aSTCoreResult auIDOneClickLogin(final String openIDtoken, final String aliasID, String UUID, final int AliasA, final astCoreCallback callback) {
        // The int AliasA is passed through without a range check.
        if (openIDtoken == null || aliasID == null || UUID == null || callback == null) {
            return aSTCoreResult.INVALID_ARGUMENT;
        }

        if (!this.isParent()) {
            return aSTCoreResult.ILLEGAL_FUNCTION_CALL;
        }

        return this.impl.auIDOneClickLogin(openIDtoken, aliasID, UUID, AliasA, callback);
    }
    //endregion

    //region au ID openID_resolverによるIDの取得〜ログイン
    public aSTCoreResult auIDToken_resolver(String code, String UUID, String AliasA, astCoreCallback callback) {
        // Every argument must be non-null, then the parent role is checked.
        if (code == null || UUID == null || AliasA == null || callback == null) {
            return aSTCoreResult.INVALID_ARGUMENT;
        }

        if (!this.isParent()) {
            return aSTCoreResult.ILLEGAL_FUNCTION_CALL;
        }

        return this.impl.auIDToken_resolver(code, UUID, AliasA, callback);

    }
    //endregion

    //region 2段階認証URL取得
    /**
     * 専用WebView画面にロードさせる2段階認証URLを取得する
     * @param TargetUrl 対象URL
     * @param is_new    新規取得かどうか
     * @param callback  コールバック関数を指定する
     */
    public aSTCoreResult get2stepVerificationURL(String TargetUrl, final boolean is_new, final astCoreVerificationUrlCallback callback) {
        // is_new is passed through; only TargetUrl and callback are checked.
        if (TargetUrl == null || callback == null) {
            return aSTCoreResult.INVALID_ARGUMENT;
        }

        if (!this.isParent()) {
            return aSTCoreResult.ILLEGAL_FUNCTION_CALL;
        }

        return this.impl.get2stepVerificationURL(TargetUrl, is_new, callback);
    }
    //endregion

    //region CPアクセス用トークンの取得
    public aSTCoreResult getAuthToken(final boolean isLongToken, String AppId, String ReqexJsonString, final authTokenCallback callback) {
        // Only initialization is required; isLongToken and the JSON string go to impl as given.
        if (AppId == null || ReqexJsonString == null || callback == null) {
            return aSTCoreResult.INVALID_ARGUMENT;
        }
        if (!this.isInitialized()) {
            return aSTCoreResult.ILLEGAL_FUNCTION_CALL;
        }

        return this.impl.getAuthToken(isLongToken, AppId, ReqexJsonString, callback);
    }
    //endregion

    //region  CPアクセス用トークンの取得準備
    /**
     * 専用WebView画面にCPアクセス用トークン取得用のWebViewClientを設定し、URLをロードする
     * @param appWebView ページ読み込み完了時に非表示にするCP側のWebView
     * @param awWebView  専用WebView画面を表示するWebView
     * @param startUrl   最初にロードするURL
     * @param authID     認証トークン種別
     * @param serviceID  CPID
     * @param callback   コールバック関数を指定する
     */
    public aSTCoreResult setWebViewForCPToken(final WebView appWebView, final WebView awWebView, URL startUrl, final String authID, final String serviceID, final authTokenWebViewCallback callback) {
        // Needs only initialization, not the parent role, yet it shares the same webView slot as
        // setWebView. At most one flow of either kind can run at a time.
        if (appWebView == null || awWebView == null || authID == null || serviceID == null || startUrl == null || callback == null) {
            return aSTCoreResult.INVALID_ARGUMENT;
        }

        if (!this.isInitialized()) {
            return aSTCoreResult.ILLEGAL_FUNCTION_CALL;
        }

        //最大一つの2段階認証実施可能とする
        synchronized (webViewLock){
            if (this.webView != null) {
                return aSTCoreResult.ILLEGAL_FUNCTION_CALL;
            }
            this.webView = awWebView;
            this.tokenWebViewCallback = callback;

            awWebView.setWebViewClient(new ForCPTokenWebViewClient(new ForCPTokenWebViewClient.UrlParseCallback() {
                @Override
                public void onSuccess(final ForCPTokenWebViewClient.ParseResult data) {
                    // serviceID and authID are captured from the call's arguments and saved with
                    // the parsed token pairs. The caller receives the save result together with
                    // the access token pair whether or not the save succeeded.
                    aSTCoreResult result = aSTCore.this.impl.saveCPAuthToken(serviceID, authID, data.accessToken, data.accessTokenSecret, data.auIDToken, data.auIDTokenSecret);
                    // Releasing the slot before calling back lets the callback start a new flow.
                    aSTCore.this.webView = null;
                    aSTCore.this.tokenWebViewCallback = null;

                    callback.onSuccess(result, data.accessToken, data.accessTokenSecret);
                }

                @Override
                public void onError(int errorResult, String errorDescription) {
                    aSTCore.this.webView = null;
                    aSTCore.this.tokenWebViewCallback = null;
                    // Uses the same fixed code 27 wrapping as the two-step flow, but reports
                    // through onFailure.
                    callback.onFailure(new aSTCoreResult(27, errorResult, errorDescription));
                }

                @Override
                public void onOpenUrl(String url) {
                    // Forwards the URL only; the flow continues.
                    callback.onOpenURL(url);
                }

            }) {
                @Override
                public void onPageFinished(WebView view, String url) {
                    appWebView.setVisibility(View.GONE);
                    awWebView.setVisibility(View.VISIBLE);
                }
            });

            // Same order as setWebView: scripts are enabled before the first load.
            awWebView.getSettings().setJavaScriptEnabled(true);
            awWebView.loadUrl(startUrl.toString());
            return aSTCoreResult.OK;
        }
    }
    //endregion

    //region キャンセルWebView(cancelWebView)
    /**
     * アプリから、専用WebView画面の処理を終了させる
     */
    public aSTCoreResult cancelWebView() {
        // Always returns OK, even when no flow is active, so callers cannot tell a real cancel
        // from a no-op.
        synchronized (webViewLock){
            if (this.webView != null) {
                try {
                    // Any exception from stopping or detaching is swallowed. The finally block
                    // still clears the slot, so a later setup can claim it.
                    this.webView.stopLoading();
                    // With the default client restored, the parse callbacks of the previous client
                    // no longer receive navigation events from this view.
                    this.webView.setWebViewClient(null);
                } catch (Exception e) {
                } finally {
                    this.webView = null;
                }
            }

            // 2段階認証用コールバック返却
            if (this.webViewCallback != null) {
                try {
                    // The field is cleared before the thread starts, so a second cancelWebView
                    // finds null and does not notify twice.
                    final astWebViewCallback callback = this.webViewCallback;
                    this.webViewCallback = null;

                    // CANCEL is delivered on a new thread, so the callback does not run under
                    // webViewLock or on the caller's thread.
                    Thread thread = new Thread() {
                        @Override
                        public void run() {
                            callback.onResult(aSTCoreResult.CANCEL, null);
                        }
                    };
                    thread.start();
                } catch (Exception ignore){
                }
            }

            // CPAuthToken用コールバック返却
            if (this.tokenWebViewCallback != null) {
                try {
                    // Same hand-off as above for the CP-token flow, which reports CANCEL through
                    // onFailure.
                    final authTokenWebViewCallback callback = this.tokenWebViewCallback;
                    this.tokenWebViewCallback = null;

                    Thread thread = new Thread() {
                        @Override
                        public void run() {
                            callback.onFailure(aSTCoreResult.CANCEL);
                        }
                    };
                    thread.start();
                } catch (Exception ignore){
                }
            }
            return aSTCoreResult.OK;
        }
    }
    //endregion

    //region ACCOUNTのログイン登録処理
    public aSTCoreResult setAccountLoginAgreement(String id, boolean value) {
        // A null id is rejected first, then initialization is required.
        if (id == null) return aSTCoreResult.INVALID_ARGUMENT;
        if (!this.isInitialized()) return aSTCoreResult.ILLEGAL_FUNCTION_CALL;
        return impl.setAccountLoginAgreement(id, value);
    }

    public boolean getAccountLoginAgreement(String id) {
        // A null id, an uninitialized instance and a stored false all return false, so the result
        // alone cannot distinguish them.
        if (id == null) return false;
        if (!this.isInitialized()) return false;
        return impl.getAccountLoginAgreement(id);
    }
    //endregion

//region 親アプリ設定
    public aSTCoreResult setParents(String packageName) {
        // Defaults to saving the intent-filter setting.
        return setParents(packageName, true);
    }

    /**
     * 指定されたアプリを親アプリとして登録する
     * @param packageName     親アプリパッケージ名
     * @param useIntentFilter インテントフィルター設定を保存するかどうか
     */
    public aSTCoreResult setParents(String packageName, boolean useIntentFilter) {
        if (packageName == null) return aSTCoreResult.INVALID_ARGUMENT;
        // Allowed before initialization; after it, only a parent instance may register parents.
        if (this.isInitialized()) {
            if (!this.isParent()) {
                return aSTCoreResult.ILLEGAL_FUNCTION_CALL;
            }
        }

        // A failed save returns the provider's result unchanged, unlike initAsParent, which maps
        // it to INTERNAL_ERROR.
        if (useIntentFilter) {
            aSTCoreResult barcodeResult = this.providerClient.saveIntentFilterEnabled(packageName);
            if (barcodeResult != aSTCoreResult.OK) {
                return barcodeResult;
            }
        }

        aSTLoginInfo loginInfo = new aSTLoginInfo();
        // This read may log the package out and reset loginInfo's root to null on an invalid-data
        // code. Its result is only logged; the branch below looks solely at the root field.
        aSTCoreResult result = this.getLoginInfo(context, packageName, loginInfo);
        aLog.d("code: " + result.getCode());
        aLog.d("state: " + loginInfo.getLoginState() + ", pkg: " + loginInfo.getRootApplicationPackageName());
        // With no root recorded, the package becomes its own root and loginInfo is saved for it.
        // For example, a package with no stored info reads a null root, so it is saved with root
        // set to packageName. A package already naming any root is left untouched and OK is
        // returned.
        if (loginInfo.getRootApplicationPackageName() == null) {
            loginInfo.setRootApplicationPackageName(packageName);
            return this.providerClient.saveLoginInfo(packageName, loginInfo);
        } else {
            return aSTCoreResult.OK;
        }
    }
//endregion

    public aSTCoreResult setRequestAgent(String requestAgent) {
        // The value is always stored, so a later initialization replays it.
        if (requestAgent == null) return aSTCoreResult.INVALID_ARGUMENT;
        this.requestAgent = requestAgent;
        // When already initialized, the value is also pushed to impl at once instead of waiting
        // for a replay.
        if (this.isInitialized()) {
            impl.setRequestAgent(requestAgent);
        }

        return aSTCoreResult.OK;
    }

    //region アプリ側のセキュアストレージへ保存するデータを追加または更新します
    /**
     * @param appPkgName    アプリのパッケージ名
     * @param secretData    保存するデータ
     */
    public aSTCoreResult setApplicationInfo(String appPkgName, JSONObject secretData) {
        // Both arguments are required, then initialization; impl adds or updates the entry for
        // appPkgName.
        if (appPkgName == null || secretData == null) {
            return aSTCoreResult.INVALID_ARGUMENT;
        }

        if (!this.isInitialized()) {
            return aSTCoreResult.ILLEGAL_FUNCTION_CALL;
        }

        return this.impl.setApplicationInfo(appPkgName, secretData);
    }
    //endregion

    //region アプリ側のセキュアストレージに保存されているデータを取得します
    /**
     * @param appPkgName        アプリのパッケージ名
     * @param applicationInfo   取得したデータを格納するオブジェクト
     */
    public aSTCoreResult getApplicationInfo(String appPkgName, JSONObject applicationInfo) {
        // The caller's JSONObject is the output target that impl fills.
        if (appPkgName == null || applicationInfo == null) {
            return aSTCoreResult.INVALID_ARGUMENT;
        }

        if (!this.isInitialized()) {
            return aSTCoreResult.ILLEGAL_FUNCTION_CALL;
        }

        return this.impl.getApplicationInfo(appPkgName, applicationInfo);
    }
    //endregion

    /**
     * auネットワークかどうかを判定する(非同期API)<br>
     * @param callback コールバック関数を指定する
     * @return 発行結果
     */
    @SuppressWarnings("JavadocBlankLines")
    public aSTCoreResult judgeAuNetwork(final astCoreCallback callback) {
        // Uses the stored context and the static path, so no initialization or role check applies.
        return judgeAuNetwork(this.context, callback);
    }

    //region QRコード／バーコードの画像データを取得する
    /**
     * バーコード画像を取得します。
     * @param callback  コールバック関数を指定する
     * @return 発行結果
     */
    @SuppressWarnings("JavadocBlankLines")
    public aSTCoreResult getBarcodeImg(final BarcodeCallback callback) {
        // No checks at all; a null callback reaches impl as is.
        return this.impl.getBarcodeImg(callback);
    }
    //endregion

    //region アプリ向け
    public aSTCoreResult customerEmailSendReserve(String cpid, final astCoreCallback callback) {
        // Delegates to a differently named impl method without any checks.
        return this.impl.custEmailSendReserve(cpid, callback);
    }

    public aSTCoreResult customerEmailDeliveryConfirmAndChangeAliasId(String cpid, final astCoreCallback callback) {
        // Like customerEmailSendReserve, there are no argument or state checks here.
        return this.impl.custEmailDeliveryConfirmAndChangeAliasId(cpid, callback);
    }
    //endregion

    public aSTCoreResult getiAstAuOneTokenOIDC(String openIDtoken, String mdn, String AliasA, String UUID, GenericCallback<Void> callback) {
        // All arguments go to impl unchecked.
        return this.impl.getiAstAuOneTokenOIDC(openIDtoken, mdn, AliasA, UUID, callback);
    }

    /**
     * 指定されたIDが存在するかを確認する
     * @param email    確認するID
     * @param callback コールバック関数を指定する
     **/
    public aSTCoreResult checkIdExist(String email, GenericCallback<String> callback) {
        // TextUtils.isEmpty rejects both null and "". The callback is not checked and no
        // initialization is required.
        if (TextUtils.isEmpty(email)) {
            return aSTCoreResult.INVALID_ARGUMENT;
        }

        return this.impl.checkIdExist(email, callback);
    }

    public final static int CAPTCHA_KANA = 0;
    public final static int CAPTCHA_NUM = 1;

    /**
     * wowIDのメール認証を行う
     **/
    public aSTCoreResult wowIdEmailAuthentication(String email, int captchaType, CaptchaAnswer captchaAnswer, int deliveryType, final EmailAuthenticationCallback callback) {
        // The role is checked first, then the email must be non-empty. captchaAnswer is optional,
        // but when given it must pass its own validate().
        if (!this.isParent()) return aSTCoreResult.ILLEGAL_FUNCTION_CALL;

        if (TextUtils.isEmpty(email)) {
            return aSTCoreResult.INVALID_ARGUMENT;
        }
        if (captchaAnswer != null) {
            if (!captchaAnswer.validate()) {
                return aSTCoreResult.INVALID_ARGUMENT;
            }
        }

        return this.impl.wowIdEmailAuthentication(email, captchaType, captchaAnswer, deliveryType, callback);
    }

    public aSTCoreResult wowIdAuthResult(InvitationInfo invitationInfo, JSONObject json, GenericCallback<Void> callback) {
        if (!this.isParent()) return aSTCoreResult.ILLEGAL_FUNCTION_CALL;

        // invitationInfo must pass its own validate(); json and callback go to impl unchecked.
        if (!invitationInfo.validate()) {
            return aSTCoreResult.INVALID_ARGUMENT;
        }
        return this.impl.wowIdAuthResult(invitationInfo, json, callback);
    }

    public aSTCoreResult wowGetIdAttribute(boolean needMoreData, GenericCallback<WowIDAttribute> callback) {
        // Only the parent role is checked; needMoreData is passed through.
        if (!this.isParent()) return aSTCoreResult.ILLEGAL_FUNCTION_CALL;

        return this.impl.wowGetIdAttribute(needMoreData, callback);
    }

    /**
     * wowID属性情報の設定
     * @param secretQuestionIndex
     * @param season
     * @param secretAnswer
     * @param secretQuesion
     * @param ezmail_option
     * @param callback
     * @return 発行結果
     */
    public aSTCoreResult wowSetIdAttribute(int secretQuestionIndex, int season, String secretAnswer, String secretQuesion, boolean ezmail_option, GenericCallback<Void> callback) {
        // Requires the parent role; the two index values are not range-checked.
        if (!this.isParent()) return aSTCoreResult.ILLEGAL_FUNCTION_CALL;

        // For both strings, null is allowed but an empty string is rejected.
        if (secretAnswer != null) if (secretAnswer.equals("")) return aSTCoreResult.INVALID_ARGUMENT;
        if (secretQuesion != null) if (secretQuesion.equals("")) return aSTCoreResult.INVALID_ARGUMENT;

        return this.impl.wowSetIdAttribute(secretQuestionIndex, season, secretAnswer, secretQuesion, ezmail_option, callback);
    }

    public aSTCoreResult linkIDToContract(boolean onBack, GenericCallback<Void> callback) {
        // Passes onBack through to an impl method of a different name.
        if (!this.isParent()) return aSTCoreResult.ILLEGAL_FUNCTION_CALL;

        return this.impl.linkIdToCntrct(onBack, callback);
    }

    public aSTCoreResult getRulesAcptStat(final String cpid, boolean is_exception, final GenericCallback<Void> callback) {
        // Only the parent role is checked; cpid and callback go through as given.
        if (!this.isParent()) return aSTCoreResult.ILLEGAL_FUNCTION_CALL;
        return this.impl.getRulesAcptStat(cpid, is_exception, callback);
    }

    public aSTCoreResult checkSecurityPasswordByNetwork(String securityPassword, final GenericCallback<Void> callback) {
        // Only null is rejected; there is no digit or length check, unlike checkSecurityPassword.
        if (securityPassword == null) return aSTCoreResult.INVALID_ARGUMENT;
        if (callback == null) return aSTCoreResult.INVALID_ARGUMENT;

        if (!this.isParent()) return aSTCoreResult.ILLEGAL_FUNCTION_CALL;

        return this.impl.checkSecurityPasswordByNetwork(securityPassword, callback);
    }

    public aSTCoreResult getSmsAuthTicketNoCMail(GenericCallback<String> callback) {
        // Checks the callback before the parent role.
        if (callback == null) return aSTCoreResult.INVALID_ARGUMENT;

        if (!this.isParent()) return aSTCoreResult.ILLEGAL_FUNCTION_CALL;

        return this.impl.getSmsAuthTicketNoCMail(callback);
    }

    public aSTCoreResult sendSmsAuthTicket(String text, PendingIntent sent, PendingIntent deliver, GenericCallback<Void> callback) {
        // text and callback are required; either PendingIntent may be null as far as this method
        // checks.
        if (text == null || callback == null) return aSTCoreResult.INVALID_ARGUMENT;

        if (!this.isParent()) return aSTCoreResult.ILLEGAL_FUNCTION_CALL;

        return this.impl.sendSmsAuthTicket(text, sent, deliver, callback);
    }

    public aSTCoreResult userLoginBySMSFromAuthTicket(String id, String pw, boolean setALL, boolean setID,  final GenericCallback<Integer> callback) {
        // id and callback must be non-null, while pw may be null. Any other combination falls
        // through to INVALID_ARGUMENT at the end.
        if (id != null && callback != null) {
            if (!this.isParent()) return aSTCoreResult.ILLEGAL_FUNCTION_CALL;
            return this.impl.getAuTokenFromSmsAuthTicket(id, pw, setALL, setID, callback);
        }

        return aSTCoreResult.INVALID_ARGUMENT;
    }

    public aSTCoreResult getCaptchaInfo(int type, final GenericCallback<CaptchaInfo> callback) {
        // type is passed through without validation.
        if (!this.isParent()) return aSTCoreResult.ILLEGAL_FUNCTION_CALL;
        return this.impl.getCaptchaInfo(type, callback);
    }

    //util
    /**
     * au OpenID Connectによるワンクリックログイン
     * @param openIDtoken  OpenIDConnectトークン
     * @param callback コールバック関数を指定する。
     * @return 発行結果
     */
    public static aSTCoreResult auOneClickLoginAPI(String openIDtoken, final astCoreCallback callback) {
        // Static, so it needs no instance or initialization. After the argument checks,
        // checkLoadLibrary must succeed or CANT_LOAD_LIBRARY is returned.
        if (openIDtoken == null || callback == null) {
            return aSTCoreResult.INVALID_ARGUMENT;
        }

        if (!checkLoadLibrary()) {
            return aSTCoreResult.CANT_LOAD_LIBRARY;
        }

        return aSTCoreImpl.auOneClickLoginAPI(openIDtoken, callback);
    }

    //region auIDワンクリックログイン
    /**
     * au ID OpenID Connectによるワンクリックログイン
     * @param openIDtoken  OpenIDConnectトークン
     * @param AliasA       エイリアス指定
     * @param callback コールバック関数を指定する
     * @return 発行結果
     */
    public static aSTCoreResult auIDOneClickLoginAPI(final String openIDtoken, final int AliasA, final astCoreCallback callback) {
        // Same static pattern: arguments first, then the library must load, then impl's static
        // method is called.
        if (openIDtoken == null || callback == null) {
            return aSTCoreResult.INVALID_ARGUMENT;
        }

        if (!checkLoadLibrary()) {
            return aSTCoreResult.CANT_LOAD_LIBRARY;
        }

        return aSTCoreImpl.auIDOneClickLoginAPI(openIDtoken, AliasA, callback);
    }
    //endregion

    //region au ID openID_resolverによるIDの取得〜ログイン
    public static aSTCoreResult auIDToken_resolverAPI(String code, astCoreCallback callback) {
        // Same static pattern, taking only the code and the callback.
        if (code == null || callback == null) {
            return aSTCoreResult.INVALID_ARGUMENT;
        }

        if (!checkLoadLibrary()) {
            return aSTCoreResult.CANT_LOAD_LIBRARY;
        }

        return aSTCoreImpl.auIDToken_resolverAPI(code, callback);
    }
    //endregion

    public static aSTCoreResult judgeAuNetwork(Context context, final astCoreCallback callback) {
        // Neither the arguments nor the library load are checked here before calling impl.
        return aSTCoreImpl.judgeAuNetworkAPI(context, callback);
    }

    /**
     * Short-circuits: loadLibrary is attempted only when isAvailable reports true, and its own
     * result decides the outcome.
     */
    private static boolean checkLoadLibrary() {
        if (!aSTLibrary.isAvailable()) {
            return false;
        }
        return aSTLibrary.loadLibrary();
    }

    /**
     * Checks run in order: availability, then loaded, then initialization success. Each failure
     * throws aSTCoreException with the code and description of the matching result constant, so no
     * partially built instance escapes.
     */
    public aSTCore(Context context) throws aSTCoreException {
        if (!aSTLibrary.isAvailable()) {
            throw new aSTCoreException(aSTCoreResult.CANT_LOAD_LIBRARY.getCode(), aSTCoreResult.CANT_LOAD_LIBRARY.getDescription());
        }

        this.library = aSTLibrary.getInstance(context);
        // providerClient is created before the checks and before getLibraryInfo below, which needs
        // it.
        this.providerClient = new aSTProviderClient(context);

        if (!this.library.isLoaded()) {
            throw new aSTCoreException(aSTCoreResult.CANT_LOAD_LIBRARY.getCode(), aSTCoreResult.CANT_LOAD_LIBRARY.getDescription());
        }

        if (!this.library.isInitializeSuccess()) {
            throw new aSTCoreException(aSTCoreResult.SECURITY_EXCEPTION2.getCode(), aSTCoreResult.SECURITY_EXCEPTION2.getDescription());
        }

        // Assigned only once every library check has passed; a thrown exception leaves no instance
        // to use.
        this.context = context;

        this.getLibraryInfo(context.getPackageName());
        // impl is created last; until it exists, the isInitialized and isParent gates could not
        // run.
        this.impl = new aSTCoreImpl(context);
    }

    public void setCPID(String cpID, String key) {
        // Sets the CPID on the library singleton from getInstance, not on this instance alone.
        this.library.setCPID(cpID, key);
    }

    public aSTCoreResult changeParent(String aOldRootApplicationPackageName, String aRootApplicationPackageName, GenericCallback<Void> aCallback) {
        // No checks; both package names and the callback go straight to impl.
        return this.impl.changeParent(aOldRootApplicationPackageName, aRootApplicationPackageName, aCallback);
    }

    /**
     * An inner, non-static class that pairs a service type with an attribute string in final
     * fields.
     */
    class IDAttribute {
        public final int service_type;
        public final String userAttr;
        public IDAttribute(int service_type, String ret){
            this.service_type = service_type;
            this.userAttr = ret;
        }
    }

    /**
     * Service-type values that the Javadoc of getLoginInfo and changeServiceType lists for their
     * int argument.
     */
    public final static int SERVICE_TYPE_AUID   = 0;
    public final static int SERVICE_TYPE_WOWID  = 1;

    /**
     * No initialization check; mode goes to impl as given.
     */
    public aSTEncryptResult encrypt(String self, int mode) {
        return this.impl.encrypt(self, mode);
    }

    /**
     * Same as encrypt: mode and bytes are passed to impl unchecked.
     */
    public aSTDecryptResult decrypt(byte[] self, int mode) {
        return this.impl.decrypt(self, mode);
    }

    private static String getUTF8Name() {
        // StandardCharsets exists only from API level 19 (KITKAT), so older devices get the
        // literal alias "UTF8" instead of reading the constant.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return "UTF8";
        }
        return StandardCharsets.UTF_8.name();
    }

    public static String getGenerateInfo() {
        // Returns a fixed string and reads no state.
        return "cr_1";
    }

    public final static int ALIAS_CHANGE = 0;
    public final static int ALIAS_CHANGE_SKIP = 1;
    /**
     * Static and parameterless, so it does not clash with the instance getLibraryInfo(String); it
     * returns a fixed string.
     */
    public static String getLibraryInfo() {
        return "v14.70.00a-core";
    }
    /**
     * A mutable holder passed to setIDAttribute. Arrays are stored by reference, and
     * setSecretAnswer sets both the answer and the question index, always returning true.
     */
    public static class auIDSecretInfo {
        private String birthday;
        private String passWord;
        private String[] SecretQuestion;
        private int SecretQuestionIndex;
        private String SecretAnswer;

        public void setBirthday(String birthday){this.birthday=birthday;}
        public void setPassWord(String password){this.passWord=password;}
        public boolean setSecretAnswer(String answer,int qIndex){this.SecretAnswer=answer;this.SecretQuestionIndex=qIndex;return true;}
        public void setSecretQuestion(String[] questions){this.SecretQuestion=questions;}

        public String getBirthday(){return birthday;}
        public String[] getSecretQuestion(){return SecretQuestion;}
        public String getPassWord(){return passWord;}

        public int getSecretQuestionIndex(){return SecretQuestionIndex;}
        public String getSecretAnswer(){return SecretAnswer;}
    }
    /**
     * Public fields for the object that getIDAttribute receives as the target its Javadoc says it
     * fills.
     */
    public static class auIDAttributeInfo {
        public String auid;
        public String nickname;
        public String[] mdnNormal;
        public String mdnMain;
        public String ezmailaddr;
        public String[] emailaddr;
        public String birthdate;
        public String loginableaddr;

        public int cntrctKbn;
        public int csPwdSet;
        public int fidoAuthResult;
        public allDisagreeInfo[] allDisagreeInfolist;
    }

    /**
     * The element type of auIDAttributeInfo.allDisagreeInfolist, with two public string fields.
     */
    public static class allDisagreeInfo {
        public String rulecode;
        public String ruleNumCode;
    }

    /**
     * Public int constants with the two distinct values 0 and 1.
     */
    public final static int PROC_TYPE_SUCCEED = 0;
    public final static int PROC_TYPE_CANCEL  = 1;
}
