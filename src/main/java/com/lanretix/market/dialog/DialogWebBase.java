/*
 * Base for dialogs whose body is a web page. It loads the URL from a DialogParameterForWeb into a
 * WebView inside a ViewSwitcher, shows the progress child until a page finishes, and keeps the
 * positive button disabled until then. Subclasses add their buttons in setDialog and supply the
 * actions in onClickPositive and onClickNegative. Link taps are intercepted and routed by the link
 * id from SaveData.accessList: into the WebView, to a screen of the host activity, or to an
 * external browser. The back key steps back through WebView history before DialogBase handles it.
 */
package com.lanretix.market.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ViewSwitcher;

import com.lanretix.market.R;
import com.lanretix.market.activity.ActivityAuthorizeError;
import com.lanretix.market.activity.ActivityBase;
import com.lanretix.market.activity.ActivityCore;
import com.lanretix.market.activity.ActivityMain;
import com.lanretix.market.activity.ActivityTopAndRecommends;
import com.lanretix.market.data.SaveData;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.KStaticInfo;
import com.lanretix.market.xml.XLink;

import java.util.List;

public abstract class DialogWebBase extends DialogBase implements DialogInterface.OnClickListener{

    /**
     * These are the child indexes passed to setDisplayedChild: 0 is shown while loading and 1
     * after onPageFinished.
     */
    protected final int    PROGRESS = 0;
    protected final int    WEBVIEW = 1;

    protected ViewSwitcher viewSwitcher = null;
    protected WebView      webView      = null;

    /**
     * The host activity is kept so that link handling can cast it to a screen type and start
     * activities from it.
     */
    protected Activity     localActivity= null;

    /**
     * A later navigation to exactly this URL stays in the WebView, whatever its link id.
     */
    protected String       firstUrl     = null;

    /**
     * The buttons are fetched in onCreateDialog and enabled in onPageFinished; the null checks
     * there allow a page to finish before they are fetched.
     */
    protected Button       positiveButton = null;
    protected Button       negativeButton = null;

    /**
     * アプリ内処理で表示するか、外部ブラウザで表示するかを判断する文字列
     * 外部ブラウザの場合は空文字列、一部WebViewの場合は1、他の場合は2
     */
    private static final String SHOW_IN_OUTER = "";
    /**
     * These values are compared with the id from getHowShow. A URL with no matching prefix gets an
     * id equal to neither value and falls to the final branch.
     */
    private static final String SHOW_IN_WEBVIEW = "1";
    private static final String SHOW_IN_APPLICATION = "2";

    /**
     * アプリ内処理で画面遷移させるためのホスト
     */
    private static final String HOST_SERVICES_APP_LNK = "services_app_lnk";

    /* (非 Javadoc)
     * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
     */
    public void onClick(DialogInterface dlgInterface, int which) {

        // Button values other than these two reach neither abstract method.
        switch (which) {
        case DialogInterface.BUTTON_NEGATIVE :
            onClickNegative();
            break;
        case DialogInterface.BUTTON_POSITIVE :
            onClickPositive();
            break;
        }
    }

    public abstract void onClickPositive();
    public abstract void onClickNegative();

    @Override
    public void showingDialog(Activity activity, DialogParameter param, final AlertDialog.Builder builder) {

        String url;
        // The order matters: the WebView must exist before settings, the client, the subclass
        // buttons and the user agent are applied. The load starts only after the client is
        // attached, so the client sees the first page's events.
        localActivity = activity;

        url = (String)param.get(DialogParameterForWeb.DLG_URL);
        firstUrl = url;

        LayoutInflater layoutInflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        viewSwitcher = (ViewSwitcher)layoutInflater.inflate(R.layout.webview_progress, null);

        // Loading starts on the progress child; onPageFinished switches to the WebView.
        viewSwitcher.setDisplayedChild(PROGRESS);

        webView = (WebView)viewSwitcher.findViewById(R.id.webview_with_progress);

        customWebSetting(webView.getSettings());

        setWebViewClient();

        setDialog(builder);

        // The user agent is set before the first loadUrl so that the first request carries it.
        // In-WebView links set it again, picking up the view's current size.
        setUserAgent();

        webView.loadUrl(url);

        //viewとしてWebViewを設定する
        builder.setView(viewSwitcher);

    }

    protected void setWebViewClient() {
        if ( null != webView ) {
            webView.setWebViewClient(mWebViewClient);
        }
    }

    /**
     * Both forms of shouldOverrideUrlLoading pass the URL string to one shared routine.
     */
    private WebViewClient mWebViewClient = new WebViewClient() {
        public void onPageFinished(WebView view, String url) {
            // This runs for every finished page, not only the first, so the switch and the button
            // enabling are repeated on each load.
            viewSwitcher.setDisplayedChild(WEBVIEW);

            if (null != positiveButton) {
                positiveButton.setEnabled(true);
            }
            if (null != negativeButton) {
                negativeButton.setEnabled(true);
            }
        }
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return shouldOverrideUrlLoadingProcessing(view, url);
        }
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return shouldOverrideUrlLoadingProcessing(view, request.getUrl().toString());
        }

        /** アプリ内ＷｅｂＶｉｅｗによる（代替）画面推移の可否処理（shouldOverrideUrlLoadingの共通部分）
         * @param view WebView
         * @param url 遷移先URL
         * @return 遷移の可否
         */
        private boolean shouldOverrideUrlLoadingProcessing(WebView view, String url) {

            // This is a case-insensitive exact match. The terms page is not loaded here; the
            // DialogBase callback gets DIALOG_URGE_FINISH instead.
            if(url.equalsIgnoreCase("http://terms.example/termsConditions.html")) {
                // 利用規約は既存のフローで表示する.
                callback.dialogEvent(DialogCallback.DIALOG_URGE.DIALOG_URGE_FINISH, null);
                return true;
            }
            
            String howShow = getHowShow(url);

            // The first URL, or link id "1", is loaded inside this WebView with a refreshed user
            // agent.
            if(url.equals(firstUrl) || howShow.equals(SHOW_IN_WEBVIEW)){
                // 現在のＵｒｌと同じもの、またはWebView内で表示するもの
                setUserAgent();
                view.loadUrl(url);

            } else if(howShow.equals(SHOW_IN_APPLICATION)) {
                // アプリ内画面遷移

                Uri uri = Uri.parse(url);

                // The type of the host activity decides which showServicesAppLnk runs. Any other
                // host is cast to ActivityMain, so the host must be one of these three types.
                if(HOST_SERVICES_APP_LNK.equals(uri.getHost())) {
                    // おすすめアプリ一覧
                    if(localActivity instanceof ActivityBase) {
                        ActivityBase activity = (ActivityBase)localActivity;
                        activity.showServicesAppLnk(true);
                    } else if(localActivity instanceof ActivityAuthorizeError) {
                        ActivityAuthorizeError activity = (ActivityAuthorizeError)localActivity;
                        activity.showServicesAppLnk(true);
                    } else {
                        ActivityMain activity = (ActivityMain)localActivity;
                        activity.showServicesAppLnk(true);
                    }
                } else {
                    // 他の全ての画面表示は内部的にＩｄを渡して画面を遷移させる

                    // 表示ＩＤの取得
                    String id = uri.getQueryParameter("id");
                    KLog.d(getClass().getName(), "id = " + id);

                    // 画面遷移設定
                    if(localActivity instanceof ActivityCore) {
                        ActivityCore activity = (ActivityCore)localActivity;

                        activity.showAppDetail(id, activity.getString(R.string.referer_id_top));
                    }
                }

            } else {
                // Exact match only; in this case the host must be an ActivityTopAndRecommends.
                if ("http://203.0.113.1/".equals(url)) {
                    // 対応アプリのダイアログを表示する
                	((ActivityTopAndRecommends) localActivity).showSupportedAppDialog();
                    
                } else {
                    // 外部ブラウザで表示する
                    Uri uri = Uri.parse(url);

                    // If starting the viewer fails, for example because no app handles the scheme,
                    // the ERROR_FOR_MOVE dialog is shown; the tap is still reported as handled.
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        localActivity.startActivity(intent);
                    }  catch (Exception e) {
                        DialogManager manager = DialogManager.getInstance();
                        manager.showDialog(DialogType.ERROR_FOR_MOVE, null, null);
                    }
                }
            }

            // Every URL except the terms page ends here with true, so the WebView never navigates
            // on its own; each load is an explicit loadUrl.
            return true;
        }
    };

    /**
     * JavaScript is enabled but cannot open windows by itself. Nothing is saved for forms or
     * passwords, and the cache is bypassed on every load. Subclasses may override these settings.
     */
    protected void customWebSetting(WebSettings settings) {
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSavePassword(false);
        settings.setSaveFormData(false);
        settings.setSupportZoom(false);

        ///キャッシュしないで読み込む
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
    }

    /**
     * Subclasses add their title and buttons to the builder here. This runs before the WebView is
     * set as the dialog's view.
     */
    protected abstract void setDialog(final AlertDialog.Builder builder);

    @Override
    protected void onCreateDialog(AlertDialog dialog) {
        // This instance is registered as the key listener so that onKey below handles the back
        // key.
        if (null != dialog) {
            //キャンセルリスナー
            dialog.setOnKeyListener(this);
            positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if(null != positiveButton) {
                // ＯＫボタンはページ読み込み完了時に有効とする
                positiveButton.setEnabled(false);
            }
            negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            if(null != negativeButton) {
                // キャンセルボタンは常時有効とする
                negativeButton.setEnabled(true);
            }
        }
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

        // Back walks the WebView history first; DialogBase's handling runs only when there is no
        // earlier page.
        if(android.view.KeyEvent.KEYCODE_BACK == keyCode && null != webView && webView.canGoBack()){
            // バックキーが押されてかつ「前」の画面が存在する
            webView.goBack();
            return true;
        }

        return super.onKey(dialog, keyCode, event);
    }

    /**
     * UserAgent設定
     *
     */
    protected void setUserAgent() {

        if(null != webView){
            StringBuilder ua = new StringBuilder();
            // The string is a fixed prefix followed by the version name, OS release, device model,
            // and the WebView's current height and width, separated by slashes. For example,
            // version 2.0 on release 10, model X, with an 800 by 480 view ends in
            // /2.0/10/X/800/480.
            ua.append("auonemarket ")
              .append("KDDI/").append(KStaticInfo.getVersionName()).append("/")
              .append(Build.VERSION.RELEASE).append("/")
              .append(Build.MODEL).append("/")
              .append(webView.getHeight()).append("/")
              .append(webView.getWidth());

          webView.getSettings().setUserAgentString(ua.toString());
        }
    }

    /**
     * 連携情報を保有するリスト(SaveData.accessList)を検索し、
     * URLの先頭が一致するリンクのリンクIDを返す。
     * いずれも無い場合は空文字列が返る。
     *
     * @param url 検索対象URL
     * @return 連携種別リンクID
     */
    private String getHowShow(String url) {
        // The first entry, in list order, whose link_url is a prefix of the URL wins. So a
        // site-root entry listed before one of its subpaths also captures URLs on that subpath.
        String findLinkId = "";
        List<XLink> list = SaveData.getInstance().accessList;
        if(null == list){
            return findLinkId;
        }
        for (XLink xlink : list) {
            String link_url = xlink.link_url;
            if(url.startsWith(link_url)){
                findLinkId =  xlink.link_id;
                break;
            }
        }

        return findLinkId;
    }

    /**
     * HTMLを外部参照するダイアログのパラメータ
     *
     */
    public static class DialogParameterForWeb extends DialogParameter {

        // 表示するURLのキー
        public static final String DLG_URL = "url";


        /**
         * コンストラクタ
         * @param id 表示するURL
         */
        public DialogParameterForWeb(String id) {
            super();
            setUrl(id);
        }

        /** ダイアログに表示するURL.
         * @param msg URL
         */
        public void setUrl(String msg) {
            // A null URL leaves the DLG_URL key unset.
            if (null == msg) {
                return;
            }
            put(DLG_URL, msg);
        }

    }
}
