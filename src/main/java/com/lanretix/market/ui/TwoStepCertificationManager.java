/*
 * Runs a two-step authentication flow in a WebView laid over the host activity and reports the
 * outcome to a result listener. start queues a GET_RESOLVE_URL logic task, and its callback either
 * reports an error or calls showWebView. showWebView hides the parent ActivityMain's header and
 * footer buttons, marks the screen as shown in DataManager, reapplies a stored cookie and hands
 * the inflated view to the layout listener. The WebViewClient watches three custom URL prefixes:
 * success stores the cookie, extracts a token and runs the market auth request; error cancels;
 * open launches an external browser. sendSuccess, sendError and sendCancel all call removeWebView,
 * which restores the saved header and footer state, before the listener is told.
 */
package com.lanretix.market.ui;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Build;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

import com.lanretix.market.R;
import com.lanretix.market.activity.ActivityMain;
import com.lanretix.market.data.DataManager;
import com.lanretix.market.device.MarketAuthManager;
import com.lanretix.market.device.uniqueinfo.DeviceUniqueInfoUtil;
import com.lanretix.market.dialog.DialogALMLManager;
import com.lanretix.market.dialog.DialogCallback;
import com.lanretix.market.dialog.DialogManager;
import com.lanretix.market.dialog.DialogParameter;
import com.lanretix.market.dialog.DialogType;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.RuntimePermissionException;
import com.lanretix.market.logic.LogicCallback;
import com.lanretix.market.logic.LogicManager;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.logic.LogicType;
import com.lanretix.market.logic.telegram.TelegramGetResolveUrl;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.KSLUtil;
import com.lanretix.market.util.KWebUtil;

import java.io.IOException;

/**
 * au二段階認証画面表示クラス
 */
public class TwoStepCertificationManager {

    private static final String TAG                 = "二段階認証 " + TwoStepCertificationManager.class.getSimpleName();

    /**
     * Static so that the static onConfigurationChanged can reach the inflated overlay. It is null
     * while no overlay is shown, and being static it is shared by every instance of this class.
     */
    private static View                     mView   = null;
    private Activity                        mActivity = null;
    private TwoStepCertificationResultListener mListener = null;
    private TwoStepCertificationLayoutListener mLayoutListener = null;
    private LogicManager                    mLogicManager;
    private MarketAuthManager mMarketAuthManager;
    /**
     * Silent flag for the market auth request made after success. It is set through setIsSilent
     * and is separate from the isSilent argument of start, which only goes into the resolve-URL
     * request.
     */
    private boolean mIsSilent = false;
    /**
     * Header visibility captured in showWebView. It stays NONE (-1) when there is no parent
     * ActivityMain, and removeWebView then leaves the header alone.
     */
    private int mHeaderVisibility = -1;
    /**
     * Footer help and setting visibilities saved before the overlay hides them and restored by
     * removeWebView. Both default to GONE.
     */
    private int mHelpButtonVisivility = View.GONE;
    private int mSettingButtonVisivility = View.GONE;

    /**
     * Error code reported when no result code is available: an empty id or token in start, or a
     * null parameter from the logic task.
     */
    public static final int RET_CODE_UNKOWN       = -99;

    private static final int                NONE    = -1;

    /**
     * Number of slash-separated parts the success URL must have. The token is the part at this
     * value minus one.
     */
    private static final int TOKEN_ARRAY_INDEX  = 3;

    public static final String KEY_COCOA_CODE = "key_cocoa_code";
    private static final String KEY_CERT_COOKIE       = "key_cert_cookie";
    public static final String KEY_AUTH_DATA = "auth_data";

    /**
     * Prefixes the authentication page navigates to in order to signal its outcome.
     * shouldOverrideUrlLoadingProcessing intercepts them instead of loading them.
     */
    private static final String COMPLETE_SCHEME         = "astsuccess:";//完了
    private static final String ERROR_SCHEME            = "asterror:";//エラー
    private static final String BROWSER_SCHEME          = "astopen:";//ブラウザ起動

    private static final String TOKEN_SPLIT             = "/";//認証トークンを分離する区切り文字

    /**
     * Attached to the WebView and to both back buttons. Reacting only to ACTION_DOWN makes one key
     * press cancel once, not again on the matching ACTION_UP.
     */
    private View.OnKeyListener backKeyListener = new View.OnKeyListener(){
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            KLog.d(TAG, "onkeyが呼ばれました。");
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    // バックキー押下時はキャンセル扱いにする
                    KLog.d(TAG, "BACK KEY 押下");
                    sendCancel();
                    // Returning true consumes the event, so the activity does not also handle the
                    // back press.
                    return true;
            }
            return false;
        }
    };

    /**
     * URL the overlay was opened with. The success handler reads the cookie for this same URL, so
     * the stored value matches what showWebView reapplies on the next run.
     */
    private String mResolveUrl= null;

    public TwoStepCertificationManager(final Activity activity, final LogicManager logicManager, final MarketAuthManager marketAuthManager) {
        mActivity = activity;
        mLogicManager = logicManager;
        mMarketAuthManager = marketAuthManager;
    }
    /**
     * リスナー設定
     * @param listener
     */
    public void setListener(final TwoStepCertificationResultListener listener) {
        mListener = listener;
    }
    /**
     * レイアウトリスナー設定
     * @param listener
     */
    public void setLayoutListener(final TwoStepCertificationLayoutListener listener) {
        mLayoutListener = listener;
    }
    /**
     * サイレントモード設定
     * @param isSilent
     */
    public void setIsSilent(final boolean isSilent) {
        mIsSilent = isSilent;
    }

    /**
     * type and param may be null when start rejects its input before any task runs. The
     * TELEGRAM_PROGRESS dialog is dismissed through whichever dialog manager currently has an
     * activity, and the overlay is torn down before the listener is notified.
     */
    private void sendError(LogicType type, int code, LogicParameter param) {
        DialogALMLManager dialogALMLManager = DialogALMLManager.getInstance();
        if (dialogALMLManager.hasActivity()) {
            dialogALMLManager.finished(DialogType.TELEGRAM_PROGRESS);
        } else {
            DialogManager dialogManager = DialogManager.getInstance();
            dialogManager.finished(DialogType.TELEGRAM_PROGRESS);
        }

        // 画面から削除
        removeWebView();

        if (mListener != null) {
            KLog.d(TAG, "遷移元の処理(error)をリスナー経由で呼び出し");
            mListener.onError(type, code, param);
        }
    }

    private void sendSuccess() {
        // 画面から削除
        removeWebView();

        // Reached only after removeWebView, so the listener already sees the original header and
        // footer.
        if (mListener != null) {
            KLog.d(TAG, "遷移元の処理(success)をリスナー経由で呼び出し");
            mListener.onSuccess();
        }
    }

    private void sendCancel() {
        // 画面から削除
        removeWebView();

        if (mListener != null) {
            KLog.d(TAG, "遷移元の処理(cancel)をリスナー経由で呼び出し");
            mListener.onCancel();
        }
    }

    /**
     * Receives the GET_RESOLVE_URL result queued by start. A normal end opens the overlay with the
     * returned resolve_url; a cancellation is passed on as an error carrying the parameter's
     * result code.
     */
    private LogicCallback mCallback = new LogicCallback() {
        @Override
        public void taskEndCallback(LogicType logicType, LogicParameter logicParameter) throws AppException {
            // A null parameter leaves no URL or result code to use, so it is reported with
            // RET_CODE_UNKOWN.
            if (logicParameter == null) {
                sendError(logicType, RET_CODE_UNKOWN, logicParameter);
                return;
            }

            // 認証用URL取得
            String resolveUrl = (String) logicParameter.get("resolve_url");
            KLog.d(TAG, "認証用URL読み込み=>(" + resolveUrl + ")");
            showWebView(resolveUrl);
        }

        @Override
        public void taskCancelCallback(LogicType logicType, LogicParameter logicParameter) {
            if (logicParameter == null) {
                sendError(logicType, RET_CODE_UNKOWN, logicParameter);
                return;
            }

            int retCode = logicParameter.getResultCode();

            sendError(logicType, retCode, logicParameter);
        }
    };

    private View.OnClickListener backBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            sendCancel();
        }
    };

    /**
     * 認証処理を開始
     */
    public void start(String authId, String authToken, boolean isSilent) {
        // An empty or null id or token fails at once with RET_CODE_UNKOWN and a null type, and no
        // request is queued.
        if (TextUtils.isEmpty(authId) || TextUtils.isEmpty(authToken)) {
            sendError(null, RET_CODE_UNKOWN, null);
            return;
        }

        TelegramGetResolveUrl.LogicParameterForGetResolveUrl logicParameter = new TelegramGetResolveUrl.LogicParameterForGetResolveUrl();
        logicParameter.setAuoneId(authId);
        logicParameter.setAuonePw(authToken);
        logicParameter.isSilentMode = isSilent;
        // The outcome of the queued task arrives later in mCallback.
        mLogicManager.setQueue(LogicType.GET_RESOLVE_URL, mCallback, logicParameter);
        mLogicManager.startQueue();
    }

    private void showWebView(String resolveUrl) {
        // Header and footer changes apply only when the activity is hosted inside ActivityMain.
        // The current visibilities are saved first so that removeWebView can put them back.
        if (mActivity.getParent() != null) {
            ActivityMain am = (ActivityMain) mActivity.getParent();

            mSettingButtonVisivility = am.getFooterSettingVisibility();
            mHelpButtonVisivility = am.getFooterHelpVisibility();

            // フッター右終了ボタンを非表示にする
            am.setFooterBackBtnVisibility(View.GONE);
            // フッターの設定ボタンを非表示にする
            am.setFooterSettingVisibility(View.GONE);
            // フッターのヘルプボタンを非表示にする
            am.setFooterHelpVisibility(View.GONE);

            // ヘッダーも非表示
            mHeaderVisibility = am.getActionHeaderVisibility();
            am.setActionHeaderVisibility(View.GONE);
        }

        // au二段階認証画面表示中に設定
        DataManager dataManager = DataManager.getInstance();
        // The flag stays true until removeWebView clears it on whichever exit path is taken.
        dataManager.setTwoStepCertificationVisible(true);

        // 親Activityの上にViewを乗っける
        LayoutInflater inflater = mActivity.getLayoutInflater();
        // Inflated without a parent; the layout listener decides where it is attached.
        mView = inflater.inflate(R.layout.certification_webview, null);

        KSLUtil ksl = new KSLUtil(mActivity);
        // 以前au二段階認証を実施して既にCookieが取得済みか調べる
        String certCookie = null;
        try {
            // Cookie saved by an earlier successful run under KEY_AUTH_COOKIE. If the read fails
            // it stays null and the page opens without it.
            certCookie = ksl.readToKsfHashMapSimple("KEY_AUTH_COOKIE");
        } catch (IOException e) {
        }

        CookieManager cm = CookieManager.getInstance();
        if (certCookie != null) {
            // Setting the cookie for resolveUrl before loadUrl lets the first request carry it;
            // flush then persists the cookie store.
            cm.setCookie(resolveUrl, certCookie);
            KLog.d(TAG, "機器認証cookie保存ありのため付与。機器認証Cookie=>(key:key_cert_cookie)");
            cm.flush();
        } else {
            KLog.d(TAG, "機器認証cookie保存なしのため、機器認証Cookieは付与しない");
        }

        WebView webview = (WebView) mView.findViewById(R.id.certification_webview);
        customWebSetting(webview);
        // mClient intercepts the result prefixes; without it those URLs would not reach the
        // handler.
        webview.setWebViewClient(mClient);
        //HorizontalScrollBar表示しない。
        webview.setHorizontalScrollBarEnabled(false);
        //キーイベント設定
        webview.setOnKeyListener(backKeyListener);
        //フォーカス取得
        webview.requestFocus();
        KLog.d(TAG, "バックキーハンドラ設定完了。");
        // Lets this WebView accept cookies from other domains during the flow.
        cm.setAcceptThirdPartyCookies(webview, true);

        //キャンセルボタンを押下するとWebView閉じる
        Button backButtonLand = (Button) mView.findViewById(R.id.certification_back_button_land);
        backButtonLand.setOnClickListener(backBtnListener);
        Button backButtonPort = (Button) mView.findViewById(R.id.certification_back_button_port);
        backButtonPort.setOnClickListener(backBtnListener);

        backButtonLand.setOnKeyListener(backKeyListener);
        backButtonPort.setOnKeyListener(backKeyListener);

        // Shows the button container for the current orientation on the new view before it is
        // attached.
        onConfigurationChanged(mActivity.getResources().getConfiguration());

        // Must be set before loadUrl, because the success handler reads it to fetch the cookie.
        mResolveUrl = resolveUrl;

        if (mLayoutListener != null) {
            // Without a layout listener the view is never attached, although the URL still loads
            // into it.
            mLayoutListener.addView(mView);
        }

        webview.loadUrl(resolveUrl);
    }

    /**
     * Shows the landscape or the portrait back-button container to match config. Any other
     * orientation value leaves both unchanged, and nothing happens while no overlay is shown.
     */
    public static void onConfigurationChanged(Configuration config) {
        if (mView != null && config != null) {
            if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                FrameLayout ll = (FrameLayout) mView.findViewById(R.id.main_tab_buttons_land);
                if (ll != null) {
                    ll.setVisibility(View.VISIBLE);
                }

                FrameLayout pp = (FrameLayout) mView.findViewById(R.id.main_tab_buttons_port);
                if (pp != null) {
                    pp.setVisibility(View.GONE);
                }
            } else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
                FrameLayout ll = (FrameLayout) mView.findViewById(R.id.main_tab_buttons_land);
                if (ll != null) {
                    ll.setVisibility(View.GONE);
                }

                FrameLayout pp = (FrameLayout) mView.findViewById(R.id.main_tab_buttons_port);
                if (pp != null) {
                    pp.setVisibility(View.VISIBLE);
                }
            }
        }

    }

    private void removeWebView() {
        // mView is cleared only when a layout listener exists. After that, onConfigurationChanged
        // and repeated calls no longer touch the removed view.
        if (mLayoutListener != null && mView != null) {
            mLayoutListener.removeView(mView);
            mView = null;
        }

        // フッター右終了ボタンを表示する
        if (mActivity.getParent() != null) {
            ActivityMain am = (ActivityMain) mActivity.getParent();
            // The footer back button is always made visible, while the setting and help buttons
            // return to their saved values.
            am.setFooterBackBtnVisibility(View.VISIBLE);
            am.setFooterSettingVisibility(mSettingButtonVisivility);
            am.setFooterHelpVisibility(mHelpButtonVisivility);

            // ヘッダーも表示する
            if (NONE != mHeaderVisibility) {
                am.setActionHeaderVisibility(mHeaderVisibility);
            }
        }

        // au二段階認証画面表示中を解除
        DataManager dataManager = DataManager.getInstance();
        dataManager.setTwoStepCertificationVisible(false);
    }

    private WebViewClient mClient = new WebViewClient(){

        // Both overloads route to one handler, so the string-based and the request-based callbacks
        // behave alike. true stops the WebView from loading the URL; false lets it load normally.
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return shouldOverrideUrlLoadingProcessing(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view,  WebResourceRequest request) {
            String url = request.getUrl().toString();
            return shouldOverrideUrlLoadingProcessing(view, url);
        }

        private boolean shouldOverrideUrlLoadingProcessing(WebView view, String url) {

            if(url.startsWith(COMPLETE_SCHEME)) {
                KLog.d(TAG, "astsuccess:");
                //cookieを取得
                CookieManager cm = CookieManager.getInstance();
                // Reads cookies for the same URL that showWebView loaded, so they can be reapplied
                // on the next run.
                String authCookie = cm.getCookie(mResolveUrl);
                KLog.d(TAG, "取得した機器認証Cookie=>(" + (authCookie != null) + ")");

                if (authCookie != null) {
                    try {
                        KSLUtil ksl = new KSLUtil(mActivity.getApplicationContext());
                        ksl.writeToKsfHashMapSimple("KEY_AUTH_COOKIE", authCookie);
                        KLog.d(TAG, "取得した機器認証CookieをKSLへ保存。");
                    } catch (IOException e) {
                    }
                }

                // Example: astsuccess:a/b/c splits into a, b and c, and the token is c.
                // astsuccess:a/b gives two parts and an empty token. split drops trailing empty
                // parts, so astsuccess:a/b/ also gives an empty token.
                String[] token = url.substring(COMPLETE_SCHEME.length(), url.length()).split(TOKEN_SPLIT);
                String authToken;
                if (token != null && TOKEN_ARRAY_INDEX <= token.length) {
                    //index2にauoneToken
                    authToken = token[TOKEN_ARRAY_INDEX - 1];

                } else {
                    authToken = "";
                }
                KLog.d(TAG, "取得したauoneToken=>(" + !authToken.isEmpty() + ")");

                try {
                    // A RuntimePermissionException here ends the flow as a cancellation rather
                    // than an error, before any market auth request is made.
                    DeviceUniqueInfoUtil.getDeviceUniqueInfo(mActivity.getApplicationContext());
                } catch (RuntimePermissionException e) {
                    KLog.d(TAG, "RuntimePermissionException");

                    sendCancel();
                    return true;
                }

                // Uses mIsSilent from setIsSilent. The result returns through mMarketAuthListener,
                // which removes the overlay on either outcome.
                LogicParameter logicParameterForGetMarketAuth = mMarketAuthManager.createGetMarketAuthParamForNoAst(authToken, mIsSilent);

                mMarketAuthManager.loadMarketAuth(mActivity.getApplicationContext(), mMarketAuthListener, mLogicManager, logicParameterForGetMarketAuth, true);
                return true;

            } else if(url.startsWith(ERROR_SCHEME)) {
                KLog.d(TAG, "asterror:");
                sendCancel();

                return true;

            } else if(url.startsWith(BROWSER_SCHEME)) {
                KLog.d(TAG, "astopen:");

                // Everything after the astopen: prefix is opened in an external browser, and the
                // overlay stays open.
                String authUrl = url.substring(BROWSER_SCHEME.length(), url.length());

                KLog.d(TAG, "ブラウザ起動:読み込みURL=>(" + authUrl + ")");

                KWebUtil.startActivityBrowser(mActivity, authUrl, startBrowserErrorCallback);

                return true;
            } else {
                // Any other URL, including navigation within the flow, is loaded by the WebView
                // itself.
                return false;
            }
        }
    };

    /**
     * Bridges the market auth result to this class's exit methods, so success and error both
     * remove the overlay first.
     */
    private MarketAuthManager.MarketAuthListener mMarketAuthListener = new MarketAuthManager.MarketAuthListener() {
        @Override
        public void onSuccess() {
            sendSuccess();
        }

        @Override
        public void onError(LogicType type, int errorCode, LogicParameter param) {
            sendError(type, errorCode, param);
        }
    };

    private DialogCallback startBrowserErrorCallback = new DialogCallback() {
        @Override
        public void dialogEvent(DialogCallback.DIALOG_URGE dialogUrge, DialogParameter dialogParameter) {

        }
    };

    /**
     * Webview各種設定
     */
    private void customWebSetting(WebView webView){
        //WebSettingsを設定していく
        WebSettings settings = webView.getSettings();
        //JavaScriptの設定　true=許可、false=禁止
        settings.setJavaScriptEnabled(true);
        KLog.d(TAG, "JavaScriptの設定=>(" + settings.getJavaScriptEnabled() + ")");
        // Pages may not open windows on their own, and passwords and form data are not stored.
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSavePassword(false);
        settings.setSaveFormData(false);
        settings.setSupportZoom(false);
        //キャッシュを利用しない
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // The server sees a fixed prefix followed by the device's Build.MODEL.
        String userAgent = "aST-KDDI ( v1; " + Build.MODEL + "; Market;)";
        KLog.d(TAG, "ユーザエージェントの設定=>(" + userAgent + ")");
        settings.setUserAgentString(userAgent);
    }

    /**
     * Each exit path calls one of these after removing the overlay; nothing is called if no
     * listener is set.
     */
    public interface TwoStepCertificationResultListener {
        /**
         * 処理が完了した際に呼び出されるコールバック
         */
        void onSuccess();
        /**
         * エラーが発生した際に呼び出されるコールバック
         * @param logicType 発生したエラーのテレグラム種別(処理前付近で発生している場合はnullの可能性あり)
         * @param errorCode エラーコード
         * @param param nullの場合もあり
         */
        void onError(LogicType logicType, int errorCode, LogicParameter param);
        /**
         * 処理が途中で中断された場合に呼び出されるコールバック
         */
        void onCancel();
    }

    /**
     * Supplied by the host: addView receives the overlay when it opens, and removeView receives
     * the same view when it closes.
     */
    public interface TwoStepCertificationLayoutListener {
        void addView(View view);
        void removeView(View view);
    }
}
