/*
 * Handles native API calls that the login web page makes, turning each into an action: loading
 * another page, switching WebViews, writing a value back into the request result, or ending the
 * login with a result code. didNativeAPIRequest dispatches on the "api" parameter and returns
 * false on the paths that end the login, load another page or answer later. For
 * "loadURLForExternal" a second WebView loads either the given URL or a default page whose client
 * fills in ID and password. When navigation reaches mTargetUrl, the pending result is marked
 * successful and the next URL is loaded on the main thread. mLoginInfo and mTargetUrl are shared
 * between the dispatcher and the WebView clients.
 */
package com.lanretix.android.ast.client.login;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanretix.android.ast.ASTaCore.aSTCoreResult;
import com.lanretix.android.ast.ASTaCore.aSTLoginInfo;
import com.lanretix.android.ast.client.LogUtil;
import com.lanretix.android.ast.client.nativeapirequest.NativeAPIRequestJsResultCode;
import com.lanretix.android.ast.client.nativeapirequest.NativeAPIRequestResult;
import com.lanretix.android.ast.client.nativeapirequest.response.NativeAIPRequestResponseLoadURLForExternal;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * auID用Fragment
 */
public class LoginAuIDFragment extends LoginFragment {

	public static LoginAuIDFragment newInstance() {
		return new LoginAuIDFragment();
	}

	@Override
	protected void init() {
		super.init();
	}

	private LoadURLForExternalWebViewClient mLoadURLForExternalWebViewClient;

	/**
	 * Creates the client lazily and then reuses that one instance, so clearWebView can clean up
	 * whichever clients were made.
	 */
	private LoadURLForExternalWebViewClient createLoadURLForExternalWebViewClient() {
		if (mLoadURLForExternalWebViewClient == null) {
			mLoadURLForExternalWebViewClient = new LoadURLForExternalWebViewClient();
		}
		return mLoadURLForExternalWebViewClient;
	}

	private LoginWebViewPasswordUnregisteredClient mLoginWebViewPasswordUnregisteredClient;

	/**
	 * Lazily created like the other client; init must be called on it before each use.
	 */
	private LoginWebViewPasswordUnregisteredClient createLoginWebViewPasswordUnregisteredClient() {
		if (mLoginWebViewPasswordUnregisteredClient == null) {
			mLoginWebViewPasswordUnregisteredClient = new LoginWebViewPasswordUnregisteredClient();
		}
		return mLoginWebViewPasswordUnregisteredClient;
	}

	private void setWebViewClientForWebViewForLoadURLForExternal(WebViewClient webViewClient) {
		mWebViewForLoadURLForExternal.setWebViewClient(webViewClient);
	}

	@Override
	protected LoginResult setNativeAPIRequestParamsForLoginInfo(aSTLoginInfo aSTLoginInfo) {
		// Sends the stored name as "id" only when the login info is already logged in; otherwise
		// "id" is empty and "isSetAuID" is false. An IllegalStateException from the request
		// manager becomes UNKNOWN_ERROR.
		try {
			String id = "";
			if (LoginManager.getInstance().isAlreadyLogged(aSTLoginInfo)) {
				id = aSTLoginInfo.getName();
			}
			mLoginRequestManager.setNativeAPIRequestInfo("id", id);
			mLoginRequestManager.setNativeAPIRequestInfo("isSetAuID", !id.equals(""));	
		}
		catch (IllegalStateException e) {
			return LoginResult.UNKNOWN_ERROR;
		}
		return LoginResult.SUCCESS;
	}
	
	/**
	 * Pending loadURLForExternal request, read by the password-unregistered client to fill the
	 * credentials and to write the result once the target URL is reached.
	 */
	private LoginInfo mLoginInfo;
	
	@Override
	boolean didNativeAPIRequest(Map<String, String> params,
	                            NativeAPIRequestResult result) {
		// Cleared on every call so a request from an earlier call is never reused; only the
		// loadURLForExternal case sets it again.
		mLoginInfo = null;		

		String api = params.get("api");
		if (api == null) {
			finishLogin(LoginResult.INVALID_VALUE, null);
			return false;
		}

		switch (api) {
			case "requestResolveURL":
				doRequestResolveUrl(result);
				break;
			case "saveAuID":
				// If the result names the agree-for-share-login page, that page is loaded instead
				// of recording SAVE_AU_ID.
				if (LoginPageManager.getPpmAgreeForShareLoginPage().equals(result.getResult())) {
					doRequestPpmUrl(result);
					return false;
				}

				mLoginState = LoginState.SAVE_AU_ID;
				break;
			case "retAgreeToTermForShareLogin":
				doRetAgreeToTermForShareLogin();
				break;
			case "auIDLogin":
				doAuIDLogin();
				break;
			case "fallbackAuIDLogin":
				doFallbackAuIDLogin();
				break;
			case "getSendSmsType":
				doGetSendSMSType(result);
				break;
			case "finish":
				doFinish();
				break;
			case "requestAgreeToTerm":
			case "requestAgreeToTermForShareLogin":
				// Expired-token or password-check-error results go to the secondary action instead
				// of falling through to return true.
				if (LoginHelper.isTokenExpiredRequest(result.getResult())
				    || LoginHelper.isPasswordCheckErrorRequest(result.getResult())) {
					doGetRulesAcptStatSecondaryAction(result.getResult());
					return false;
				}
				break;
			case "sendCommand":
				doSendCommand(params);
				break;
			case "loadURLForExternal":
				doLoadURLForExternal(params, result);
				// The result is filled in later by onFinishRequest, once the target URL is
				// reached.
				return false;
			case "applicationContinue":
				doApplicationContinue();
				break;
			case "requestMDNAuth":
				doRequestMDNAuth(params, result);
				break;
			case "openURL":
				doOpenUrl(params);
				break;
			case "cancel":
				doCancel(mLoginRequest, params);
				break;
			default:
				break;
		}
		return true;
	}

	private void doRetAgreeToTermForShareLogin() {
		// Scheme-started requests show the agreement screen; others finish successfully with an
		// empty bundle rather than null.
		if (mRequestFromScheme) {
			doShowAgreementScreenForScheme();
		} else {
			Bundle data = new Bundle();
			finishLogin(LoginResult.SUCCESS, data);
		}
	}

	private void doApplicationContinue() {
		// Scheme-started requests skip the request-name switch: agreement requests fetch the token
		// here and all others simply succeed.
		if (mRequestFromScheme){
			if(LoginHelper.isAgreementFromSchema(mLoginRequest)){
				getAuthToken();
				return;
			}else{
				finishLogin(LoginResult.SUCCESS, null);
				return;
			}
		}

		try {
			switch (mLoginRequest){
				case "getAuthToken":
				case "passwordCheckError":
				case "tokenExpired":
				case "cantUseId":
				case "signatureError":
				case "auidLockedError":
				case "churnIn":
				case "churnOut":
				case "confirmPassword":
				case "aliasNotEmail":
					// A request from this same package fetches the token here; any other caller
					// finishes with needsGetAuthToken set to true in the result data.
					if (LoginHelper.isLoginRequestFromSelf(getPackageName(), mClientPackageName)) {
						getAuthToken();
					} else {
						Bundle data = new Bundle();
						data.putBoolean("needsGetAuthToken", true);
						finishLogin(LoginResult.SUCCESS, data);
					}
					return;
				case "agreement": {
					LoginManager aLoginManager = LoginManager.getInstance();
					aSTLoginInfo logininfo = new aSTLoginInfo();
					// Checks the current login state first; any code other than CODE_OK ends the
					// login with that core result.
					aSTCoreResult r = aLoginManager.getLoginState(this.getApplicationContext(), logininfo);
					if(r.getCode() != aSTCoreResult.CODE_OK){
						finishLogin(r, LoginHelper.createResultInfo(r));
						return;
					}

					getAuthToken();
					return;
				}
				case "loginWithAnotherIdViaAgreement":
					didChangeIDViaAgreement();
					return;
				default:
					break;
			}
		} catch(IllegalStateException e){
			finishLogin(LoginResult.ILLEGAL_STATE_FUNCTION_CALL, null);
			return;
		}

		// Request names not listed above fall through to plain success.
		finishLogin(LoginResult.SUCCESS, null);
	}

	private void didChangeIDViaAgreement(){
		// ユーザIDが変わったことを通知
		setAuIdChangedViaAgreement(true);
		Context context = this.getApplicationContext();

		// A parent client fetches the token here; otherwise both flags go back in the result data.
		if (LoginHelper.isLoginRequestFromParent(context, mClientPackageName)) {
			getAuthToken();
		} else {
			Bundle data = new Bundle();
			data.putBoolean("auIdChangedShowSettingMenuViaAgreement", true);
			data.putBoolean("needsGetAuthToken", true);
			finishLogin(LoginResult.SUCCESS, data);
		}	
	}

	private void doOpenUrl(Map<String, String> params){
		String v = params.get("URL");
		if (v == null) {
			finishLogin(LoginResult.INVALID_VALUE, null);
			return;
		}
		try {
			v = URLDecoder.decode(v, "UTF-8");
			Uri uri = Uri.parse(v);
			Intent i = new Intent(Intent.ACTION_VIEW, uri);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			this.startActivity(i);
		} catch (UnsupportedEncodingException e) {
			LogUtil.printStackTrace(e);
			finishLogin(LoginResult.INVALID_VALUE, null);
		} catch (ActivityNotFoundException e) {
			LogUtil.printStackTrace(e);
			finishLogin(LoginResult.APPLICATION_NOT_FOUND, null);
		}
	}

	/**
	 * Only adjusts the result: when the core result is CODE_NO_PERMISSION and the type is
	 * SendSMSAuth, the page receives RUNTIME_PERMISSION_DENY; every other case leaves the result
	 * untouched.
	 */
	private void doRequestMDNAuth(Map<String, String> params, NativeAPIRequestResult result) {
		//SendSMSAuthはランタイムパーミッションNOだと直ちにおっかける
		if (result.getASTCoreResult() != null
		    && result.getASTCoreResult().getCode() == aSTCoreResult.CODE_NO_PERMISSION) {
			if(params.get("type").equals("SendSMSAuth")){
				result.setResult(LoginManager.createResult(
						NativeAPIRequestJsResultCode.RUNTIME_PERMISSION_DENY, ""));
			}
		}
		
	}

	/**
	 * Chooses the cancel outcome from the original login request name, not from the page's
	 * parameters.
	 */
	private void doCancel(String Request, Map<String, String> params){
		switch (Request){
			case "verifyCustomerId":
				// A supplied reason turns a user cancel into CANCEL_REQUEST carrying it as
				// loginRequestCancelReason.
				if(params.containsKey("reason")){
					Bundle bundle = new Bundle();
					bundle.putString("loginRequestCancelReason", params.get("reason"));
					finishLogin(LoginResult.CANCEL_REQUEST, bundle);
				}else{
					finishLogin(LoginResult.USER_CANCEL, null);
				}
				break;
			case "showSettingMenu":
			case "showSettingMenuFromScheme":
				// Setting-menu requests reload the top page instead of finishing, unless a
				// permission operation is in progress.
				if (isPermissionOperationInProgress()) {
					finishLogin(LoginResult.USER_CANCEL, null);
				} else {
					loadTopPageForShowSetting();
				}
				break;
			default:
				finishLogin(LoginResult.USER_CANCEL, null);
				break;
		}
	}

	private void doRequestResolveUrl(NativeAPIRequestResult result) {
		// Loads the address that getFullPathUrl builds from the result value.
		loadLoginPage(getFullPathUrl(result.getResult()));
	}

	private void doRequestPpmUrl(NativeAPIRequestResult result) {
		loadLoginPage(getFullPathUrl(result.getResult()));
	}

	private void doAuIDLogin() {
		switchLoginView();
	}

	private void doSendCommand(Map<String, String> Params) {
		String value = Params.get("command");

		// A missing command ends with INVALID_VALUE and an unknown one with UNKNOWN_ERROR.
		if (value == null) {
			finishLogin(LoginResult.INVALID_VALUE, null);
			return;
		}

		switch (value) {
			case "loginWithAnotherId":
				// This string is the request name that doApplicationContinue hands to
				// didChangeIDViaAgreement.
				loadLoginWithAnotherId("loginWithAnotherIdViaAgreement");
				break;
			case "showAppInfo":
				launchApplicationDetailsSettings();
				break;
			default:
				finishLogin(LoginResult.UNKNOWN_ERROR, null);
		}

	}

	private void doLoadURLForExternal(Map<String, String> params, NativeAPIRequestResult result) {
		// Stored before loading starts because the WebView client reads credentials and the result
		// from it.
		mLoginInfo = new LoginInfo(params, result);

		startLoadURLForExternal(result, new ExternalRequestListener() {

			public void onFinishRequest(final LoginInfo loginInfo) {
				// WebView系の処理はViewを保有しているスレッドで動作させる
				Handler mainThread = new Handler(Looper.getMainLooper());
				mainThread.post(new Runnable() {
					public void run() {
						// Runs after the target URL is reached; the next page comes from the
						// stored response.
						loadLoginPage(getFullPathUrl(((NativeAIPRequestResponseLoadURLForExternal) loginInfo.getResponse()).getNextURL()));
					}
				});
			}
		});
	}

	interface ExternalRequestListener {
		void onFinishRequest(LoginInfo loginInfo);
	}

	private void startLoadURLForExternal(NativeAPIRequestResult result,
	                                     ExternalRequestListener externalRequestListener) {
		// Both WebViews are needed, since the flow switches between them.
		if (mWebViewForLogin == null || mWebViewForLoadURLForExternal == null) {
			finishLogin(LoginResult.UNKNOWN_ERROR, null);
			return;
		}

		String url = ((NativeAIPRequestResponseLoadURLForExternal) result.getResponse()).getURL();
		// An empty or null URL loads the default password-unregistered page with auto-fill. The
		// listener is attached only in this branch, so only this path ever reaches
		// onFinishRequest.
		if (url == null || url.equals("")) {
			setWebViewClientForWebViewForLoadURLForExternal(createLoginWebViewPasswordUnregisteredClient());
			// init runs after the client is installed and resets isRequestFinished, so a reused
			// client handles the new request again.
			mLoginWebViewPasswordUnregisteredClient.init(externalRequestListener);
			loadDefaultURL();
		} else {
			setWebViewClientForWebViewForLoadURLForExternal(createLoadURLForExternalWebViewClient());
			loadURL(url);
		}
	}

	private void loadURL(String url) {
		// Non-http schemes end with UNKNOWN_ERROR instead of being loaded.
		if (url.startsWith("http") || url.startsWith("https")) {
			mWebViewForLoadURLForExternal.loadUrl(url);
		} else {
			finishLogin(LoginResult.UNKNOWN_ERROR, null);
		}
	}

	/**
	 * Query parts appended to the default page URL: the target to watch for, and the easy-login
	 * switch set to off.
	 */
	private static final String QUERY_KEY_TARGET_URL    = "?targeturl=";
    private static final String QUERY_KEY_EASY_LOGIN_OFF = "&atloginseq=off";
    private String mTargetUrl;

	private void loadDefaultURL() {
		String urlMainNativeLoginForPasswordUnregistered = LoginHelper.getManualLoginForPasswordUnregisteredUrl(getApplicationContext());
		if (urlMainNativeLoginForPasswordUnregistered != null) {
			Map<String, String> targetUrls = new HashMap<>();
			targetUrls.put("release", "http://login-target.example");
            targetUrls.put("test_k1", "http://test.login-target.example");
            targetUrls.put("test_k3", "http://test.login-target.example");
            // The build mode selects the target URL; a null mode ends with UNKNOWN_ERROR.
            String buildMode = LoginManager.getBuildMode(this.getApplicationContext());
            if (buildMode == null) {
                finishLogin(LoginResult.UNKNOWN_ERROR, null);
                return;
            }
            mTargetUrl = targetUrls.get(buildMode);

			try {
                // For base U the load is U?targeturl=<encoded target>&atloginseq=off; hookUrl
                // later watches for that target.
                mWebViewForLoadURLForExternal.loadUrl(
                        urlMainNativeLoginForPasswordUnregistered
                                + QUERY_KEY_TARGET_URL
                                + URLEncoder.encode(mTargetUrl, "UTF-8")
                                + QUERY_KEY_EASY_LOGIN_OFF
                );
            } catch (UnsupportedEncodingException e) {
				finishLogin(LoginResult.UNKNOWN_ERROR, null);
			}
        } else {
            finishLogin(LoginResult.UNKNOWN_ERROR, null);
        }
	}

	private void doFallbackAuIDLogin() {
		switchLoginView();
	}

	private void doGetSendSMSType(NativeAPIRequestResult result) {
		// Answers the page with the send type under the key sendSmsType.
		result.setResult(LoginManager.createResult(
				NativeAPIRequestJsResultCode.SUCCESS,
				null,
				new String[][] {
						{"sendSmsType",
						 LoginManager.getSendSMSTypeInSendSMSAuth(getApplicationContext())},
				}
		));    
	}
	
	private void doFinish(){
		finishLogin(LoginResult.USER_CANCEL, null);
	}

	@Override
	protected void clearWebView() {
		// Also cleans up this fragment's own clients, but only those already created.
		super.clearWebView();    
		if (mLoginWebViewPasswordUnregisteredClient != null) {
			mLoginWebViewPasswordUnregisteredClient.cleanup();
		}
		if (mLoadURLForExternalWebViewClient != null) {
			mLoadURLForExternalWebViewClient.cleanup();
		}    
	}

	@Override
	String getFragmentTag() {
		return LOGIN_AU_ID_FRAGMENT;
	}

	/**
	 * Client for the default page: fills in the credentials when a page finishes and detects
	 * arrival at mTargetUrl.
	 */
	private class LoginWebViewPasswordUnregisteredClient extends LoginWebViewClient {
		/**
		 * Set when the target URL is matched, so later page loads neither refill the fields nor
		 * switch views again.
		 */
		private boolean isRequestFinished;
		private ExternalRequestListener mExternalRequestListener;

		private LoginWebViewPasswordUnregisteredClient() {
			super();
		}

		void init(ExternalRequestListener externalRequestListener) {
			isRequestFinished = false;
			mExternalRequestListener = externalRequestListener;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			LogUtil.d("#debug#", "LoginWebViewPasswordUnregisteredClient.onPageFinished()  @-- url = " + url);

			if (isRequestFinished) { //既に終了済みの場合は処理しない
				return;
			}

	        // Drops every pending callback on mHandler before switching views.
	        mHandler.removeCallbacksAndMessages(null);

			setupLoginIdAndPassword(url);

			// Switches with the external WebView first; hookUrl switches in the reverse order with
			// true.
			switchLoginView(mWebViewForLoadURLForExternal, mWebViewForLogin, false);
		}

		@Override
		boolean hookUrl(WebView view, String url) {
			LogUtil.d("#debug#", "LoginWebViewPasswordUnregisteredClient.hookUrl()  @-- url = " + url);

			// Matches only while any pending request is loadURLForExternal; a match with no
			// pending request ends the login with UNKNOWN_ERROR. Returns true on a match, false
			// otherwise.
			if (mTargetUrl != null && url.startsWith(mTargetUrl) && (mLoginInfo == null || mLoginInfo.getRequestName().equals("loadURLForExternal"))) {
				LogUtil.i("#debug#", "LoginWebViewPasswordUnregisteredClient.hookUrl() ***** match TargetUrl ***** ");
				switchLoginView(mWebViewForLogin, mWebViewForLoadURLForExternal, true);

				if (mLoginInfo != null) {
					onFinishRequest();
				} else {
					finishLogin(LoginResult.UNKNOWN_ERROR, null);
				}
				return true;
			}
			return false;
		}

		/**
		 * Writes SUCCESS into the pending result, then notifies the listener once and clears it so
		 * a second match cannot notify again.
		 */
		private void onFinishRequest() {
			isRequestFinished = true;
			final LoginInfo loginInfo = mLoginInfo;
			loginInfo.getResult().setResult(
					LoginManager.createResult(NativeAPIRequestJsResultCode.SUCCESS, null));
			
			if (mExternalRequestListener != null) {
				mExternalRequestListener.onFinishRequest(loginInfo);
				mExternalRequestListener = null;
			}
		}

    	/**
    	 * Wraps the fill script in an immediately invoked function and turns it into a javascript:
    	 * URL.
    	 */
    	private static final String AUTO_FILL_TEMPLATE_WRAPPER
			= "javascript:(function(){\n%s\n})()";

		/**
		 * Sets the ID and password inputs only if they exist on the page; the two %s slots receive
		 * the escaped values.
		 */
		private static final String AUTO_FILL_TEMPLATE
			= "  var input_id = document.getElementById(\"loginAliasId\");\n"
			+ "  if (input_id) input_id.value = \"%s\";\n"
			+ "  var input_pass = document.getElementById(\"loginAuonePwd\");\n"
			+ "  if (input_pass) input_pass.value = \"%s\";\n"
			+ "  return 100;";

		private void setupLoginIdAndPassword(String currentUrl) {
			String matchUrl = LoginHelper.getManualLoginForPasswordUnregisteredUrl(getApplicationContext());
			// Fills the fields only on the manual-login page, not on pages reached after it.
			if (matchUrl != null && currentUrl.startsWith(matchUrl)) {
				NativeAIPRequestResponseLoadURLForExternal response
					= (NativeAIPRequestResponseLoadURLForExternal) mLoginInfo.getResponse();
				String script = String.format(
					AUTO_FILL_TEMPLATE_WRAPPER,
						String.format(
								AUTO_FILL_TEMPLATE,
								escapeForJsString(response.getLoginID()),
								escapeForJsString(response.getLoginPassword())));
				mWebViewForLoadURLForExternal.loadUrl(script);
			}
		}

		// JavaScriptの文字列リテラル内に埋め込めるようにエスケープする
		private String escapeForJsString(String value) {
			if (value == null) {
				return null;
			}
			StringBuilder sb = new StringBuilder();
			for (char c : value.toCharArray()) {
				switch (c) {
					case '\\': sb.append("\\\\"); break;
					case '"': sb.append("\\\""); break;
					case '\'': sb.append("\\'"); break;
					case '\n': sb.append("\\n"); break;
					case '\r': sb.append("\\r"); break;
					// Percent signs become \x25 so no raw % sequence ends up in the javascript:
					// URL.
					case '%': sb.append("\\x25"); break;
					// Line and paragraph separators are escaped as well, since they cannot appear
					// raw inside a JavaScript string literal.
					case '\u2028': sb.append("\\u2028"); break;
					case '\u2029': sb.append("\\u2029"); break;
					default: sb.append(c); break;
				}
			}
			return sb.toString();
		}
	}

	/**
	 * WebViewClient for LoadURLForExternal
	 */
	private class LoadURLForExternalWebViewClient extends LoginWebViewClient {

		private LoadURLForExternalWebViewClient() {
			super();
		}

		/**
		 * Only switches views when a page finishes; hookUrl never matches, so nothing in this
		 * client completes the request.
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
			LogUtil.d("#debug#", "LoadURLForExternalWebViewClient.onPageFinished()  @-- url = " + url);

	        mHandler.removeCallbacksAndMessages(null);

			switchLoginView(mWebViewForLoadURLForExternal, mWebViewForLogin, false);
		}

		@Override
		boolean hookUrl(WebView view, String url) {
			LogUtil.d("#debug#", "LoadURLForExternalWebViewClient.hookUrl()  @-- url = " + url);
			return false;
		}
	}


	/**
	 * Tag returned by getFragmentTag for this fragment.
	 */
	private static final String LOGIN_AU_ID_FRAGMENT = "LOGIN_AU_ID_FRAGMENT";
}
