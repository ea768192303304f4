/*
 * Shows a payment page in a WebView layered over the current Activity and reports the outcome to a
 * MultiPayResultListener. start either loads a URL into a new WebView or reuses a saved one, and
 * in both cases init attaches it to a full-screen root container, hides the header and tab footer,
 * and registers the clients. The WebViewClient watches every navigation for the result URL prefix
 * and reads the result code and transaction ID from its query; success, error, connection failure
 * and pop-up browser launches each hide the page, reset the saved WebView state and call one
 * listener method. The header and footer states restored on hiding are the ones captured in the
 * constructor. Static helpers locate the WebView through the root ID so the Activity can pause,
 * resume, re-attach or test for it.
 */
package com.lanretix.market.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.MutableContextWrapper;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.lanretix.market.R;
import com.lanretix.market.activity.ActivityBase;
import com.lanretix.market.activity.ActivityCore;
import com.lanretix.market.activity.ActivityMain;
import com.lanretix.market.data.DataManager;
import com.lanretix.market.dialog.DialogCallback;
import com.lanretix.market.dialog.DialogManager;
import com.lanretix.market.dialog.DialogManagerBase;
import com.lanretix.market.dialog.DialogParameter;
import com.lanretix.market.dialog.DialogType;
import com.lanretix.market.dialog.DialogYesOnlyMessage;
import com.lanretix.market.util.KLog;

import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * マルチペイ機能の決済を行うWebViewを表示するためのクラス.
 *
 *
 */
public class MultiPayManager {

    //
    //定数群
    //
    private static final String TAG = "MultiPayManager";

    /**
     * ID of the container that holds the payment WebView; every lookup of the overlay uses it.
     */
    private static final int ROOT_ID = R.id.multipay_rootview;

    /**
     * Prefix that marks a result callback; navigations starting with it are handled by judgeResult
     * instead of being loaded.
     */
    private static final String HANDLE_URL = "https://app.au-market.com/";
    
    private static final String PARAM_RESULT = "X-ResultCd";
    private static final String PARAM_TRANSACTION_ID = "transactionId";
    
    /**
     * Only this exact result code counts as success; any other value, including a missing
     * parameter, is an error.
     */
    private static final String RESULT_SUCCESS = "MPL01000";
    
    //
    //リスナー群
    //

    //リザルトターゲット
    private MultiPayResultListener mResultListener = null;

    //
    //コンテキスト
    //
    /**
     * 表示しているActivity本体.
     */
    private Activity mCore = null;
    /**
     * 表示されているWebView.
     */
    private WebView mWebView = null;
    /**
     * WebView表示前のヘッダー・フッターの表示状態.
     */
    private final int mHeaderVisibility;
	/**
	 * Both values are read once in the constructor, so changes to the header or footer made before
	 * start are not what hideWebView restores.
	 */
	private final int mFooterVisibility;

    /**
     * 戻り処理を既に行ったかフラグ.
     */
    private boolean mReturnResult = false;

    /**
     * WebViewを使いまわしているか.
     */
    private boolean mIsExtend = false;
    
    //
    //生成
    //
    /** コンストラクタ. */
    public MultiPayManager(Activity target){

        this.mCore = target;

        this.mHeaderVisibility = this.getActionHeaderVisibility();
		this.mFooterVisibility = this.getFooterVisibility();

    }
    
    /**
     * マルチペイ購入処理を開始する.
     *
     * @param url
     * @param webView
     * @param save
     * @param mapData
     */
    public void start(final String url, final WebView webView, final MultiPayWebViewManager.PURCHASED_ITEM save, HashMap<String, Object> mapData){
    	//retrieve webview and init
    	this.mWebView = webView;
        // init runs before loadUrl so the clients are attached and the view is in the layout when
        // loading begins.
        this.init(save, mapData);

        //start mulitpay
        this.mWebView.loadUrl(url);

        KLog.d(TAG, "start:url = " + url);
    }
    
    /**
     * 既存のWebViewを使いまわして表示する.
     *
     * @param webView
     * @param save
     * @param mapData
     */
    public void start(final WebView webView, final MultiPayWebViewManager.PURCHASED_ITEM save, HashMap<String, Object> mapData) {
    	//retrieve webview and init
        this.mWebView = webView;
        // Marks a reused WebView so init does not save it to MultiPayWebViewManager a second time.
        this.mIsExtend = true;

        // 使いまわすWebViewのコンテキストを現在のActivityに差し替える
        final Context context = webView.getContext();
        // Only WebViews created with a MutableContextWrapper, as makeMultiPayWebView does, can be
        // moved onto the current Activity; others keep their old context.
        if(context instanceof MutableContextWrapper) {
            MutableContextWrapper mole = (MutableContextWrapper)context;
            mole.setBaseContext(this.mCore);
        }

        // No URL is loaded on this path; the reused WebView keeps its current page and history.
        this.init(save, mapData);

        KLog.d(TAG, "start:extend webview");
    }

    private void init(MultiPayWebViewManager.PURCHASED_ITEM save, HashMap<String, Object> mapData){
        //add content view
        ViewGroup root = (ViewGroup)this.mCore.findViewById(ROOT_ID);
        // The root is inflated and added to the Activity only on first use; later calls reuse the
        // existing container.
        if( root == null ){
            final LayoutInflater inflater = this.mCore.getLayoutInflater();
            root = (ViewGroup)inflater.inflate(R.layout.multipay_webview, null);
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

            this.mCore.addContentView(root, params);
        }

        root.setVisibility(View.VISIBLE);

        LinearLayout.LayoutParams webParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        this.mWebView.setLayoutParams(webParams);
        // The WebView must not already have a parent, since ViewGroup.addView throws in that case.
        root.addView(this.mWebView);

        //set listener and setting
        this.mWebView.setWebViewClient(mClient);
        this.mWebView.setWebChromeClient(mChrome);

        this.setWebSettings(this.mWebView.getSettings());
        this.mWebView.requestFocus(View.FOCUS_DOWN);
        
        final String auId = DataManager.getInstance().getAuOneId();
        // For anything other than BUY_ITEM a new WebView is saved with its data and the account ID
        // from DataManager so it can be reused later; BUY_ITEM clears any saved state instead.
        if(save != MultiPayWebViewManager.PURCHASED_ITEM.BUY_ITEM){
        	if(!this.mIsExtend){
        		HashMap<String, String> data = new HashMap<String, String>();
				data.put("KEY_AU_ID", auId);

				//historyも含めて保存
				MultiPayWebViewManager.getInstance()
						.saveWebView(this.mWebView, mapData, data, save);
			}

        }else{//buyの場合は保存しない
        	MultiPayWebViewManager.getInstance().reset();
        }

		// WebViewのステートを再開させるため一度呼び出しておく
		MultiPayManager.onResumeMultipayWebView(this.mCore);
		
        //Auto hide tab and header
        this.setMainTabVisibility(false);                     /* フッターを非表示 */
		this.setActionHeaderVisibility(View.GONE);
    }

    /**
     * WebViewの設定を行う.
     *
     * @param settings
     */
    private void setWebSettings(final WebSettings settings) {
        settings.setJavaScriptEnabled(true);
        // Multiple windows are enabled so pages that open new windows go through
        // mChrome.onCreateWindow.
        settings.setSupportMultipleWindows(true);
    }

    //
    //WebViewリスナー
    //
    /**
     * WebViewのリスナー. 決済処理の結果を処理する.
     */
    private WebViewClient mClient = new WebViewClient(){
    	//取得失敗であると判定したか
        private boolean mLoadFailure = false;

        // Both overloads funnel into one method; returning true stops the WebView from loading the
        // result URL itself.
        @Override
        @SuppressWarnings("deprecation")
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            return shouldOverrideUrlLoadingProcessing(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return shouldOverrideUrlLoadingProcessing(view, request.getUrl().toString());
        }

        private boolean shouldOverrideUrlLoadingProcessing(WebView view, String url) {
            KLog.d(TAG, "shouldOverrideUrlLoading:url = " + url);
            return judgeResult(url);
        }

    	@Override
    	public void onReceivedError(WebView view, WebResourceRequest request,
    			WebResourceError error) {
    		// Only main-frame errors mark the load as failed; failures of images or scripts are
    		// ignored. Once set, the flag stays set for this client.
    		if( request.isForMainFrame() ){
    			this.mLoadFailure = true;
    		}
    	}

        /* (非 Javadoc)<br>
         * @see android.webkit.WebViewClient#onPageFinished(android.webkit.WebView, java.lang.String)
         */
        @Override
        public void onPageFinished(final WebView view, final String url) {

            KLog.d(TAG, "onPageFinished:url = " + url);
            if( this.mLoadFailure ){
                hideWebView(); // ビューの非表示

                DialogManagerBase manager = null;
                // The dialog manager is chosen by Activity type; ActivityMain is checked first,
                // and any other Activity gets no dialog and an immediate connection error.
                if( mCore instanceof ActivityMain ){
                    manager = DialogManager.getInstance();
                }else if( mCore instanceof ActivityCore ){
                    manager = ((ActivityCore) mCore).getDialogManager();
                }

                if( manager == null ){
                    sendConnectError(); // 接続エラーの通知
                }else {
				    // If a dialog is already showing, neither the error dialog nor the
				    // connection-error notification happens.
				    if (manager.getCurrentDialog() == null) {

				    	manager.setActivity(mCore);

					    // 接続エラーダイアログを表示
					    final DialogYesOnlyMessage.DialogParameterForYesOnlyMessage param = new DialogYesOnlyMessage.DialogParameterForYesOnlyMessage();
					    param.setTitle(mCore.getString(R.string.dig_title_connect));
					    param.setMessage(mCore.getString(R.string.dlg_maple_webview_error_message));
					    param.setYesButton(mCore.getString(R.string.dig_btn_ok));
					    manager.showDialog(DialogType.YES_ONLY_MESSAGE, new DialogCallback() {

						    @Override
						    public void dialogEvent(DIALOG_URGE urge, DialogParameter param) {
							    // Any button result from the dialog leads to the same
							    // connection-error notification.
							    sendConnectError(); // 接続エラーの通知
						    }
					    }, param);
				    }
                }
            }else{
                //最後の処理としては不要な気がするけど一応実施
                if( !mReturnResult ){
                    // Catches a result URL reached without passing through
                    // shouldOverrideUrlLoading; skipped once a result has already been reported.
                    judgeResult(url);
                }
            }
            super.onPageFinished(view, url);

            // mWebView is null after destroyWebView, so focus is requested only while the view
            // still exists.
            if( !this.mLoadFailure && mWebView != null){
            	//フォーカスを設定
            	mWebView.requestFocus(View.FOCUS_DOWN);
            }
        }
    };
    
    /**
     * 終了リクエストを受け、判定する.
     *
     * urlが結果通知の形かどうかを判定する
     *
     * @param url
     * @return
     */
    private boolean judgeResult( String url ){
    	// For example, a URL with the result prefix and a result code equal to RESULT_SUCCESS
    	// calls onSuccess with the transactionId value, which is null if that parameter is absent;
    	// any other code calls onError, and both mark the result as returned.
    	if( url.startsWith(HANDLE_URL) ){
    		final Uri value = Uri.parse(url);
    		
    		if( RESULT_SUCCESS.equals( value.getQueryParameter(PARAM_RESULT))){
    			this.sendSuccess( value.getQueryParameter(PARAM_TRANSACTION_ID) );
    		}else{
    			//マルチペイERROR
                this.sendError();
    		}
    		this.mReturnResult = true;
    		return true;
    	}else{
    		//通常処理のため戻り処理は行わない
    		return false;
    	}
    }
    
    /**
     * マルチペイ処理成功時の処理.
     * @param transactionId
     */
    private void sendSuccess(final String transactionId){
        // The overlay is hidden before the listener runs, so the listener sees the header and
        // footer already restored.
        hideWebView();

		MultiPayWebViewManager.getInstance().reset();
        if( this.mResultListener != null){
            this.mResultListener.onSuccess(transactionId);
        }
    }
    
    /**
     * マルチペイ処理失敗時の処理.
     */
    private void sendError(){
        hideWebView();
		MultiPayWebViewManager.getInstance().reset();
        if( this.mResultListener != null){
            this.mResultListener.onError();
        }
    }
    
    /**
     * インターネット接続エラー処理.
     */
    private void sendConnectError(){
        //webview hide
        this.hideWebView();

		MultiPayWebViewManager.getInstance().reset();
        if( this.mResultListener != null){
            this.mResultListener.onConnectError();
        }
    }
    
    /**
     * ブラウザ起動時の処理.
     */
    private void sendStartupBrowser(){
        //webview hide
        this.hideWebView();

		MultiPayWebViewManager.getInstance().reset();
        if( this.mResultListener != null){
            this.mResultListener.onStartupBrowser();
        }
    }

	/**
	 * WebViewの非表示処理
	 */
	private void hideWebView(){
		if(mWebView != null){
			mWebView.setVisibility(View.GONE);
		}

		if(mCore != null){
			ViewGroup root = (ViewGroup)this.mCore.findViewById(ROOT_ID);
			if( root != null ){
				root.setVisibility(View.GONE);
			}
		}

		// The tab footer is shown again only if it was exactly VISIBLE at construction; INVISIBLE
		// and GONE both restore to GONE.
		final boolean visibly = (this.mFooterVisibility == View.VISIBLE);

		// フッターボタン表示
		this.setMainTabVisibility(visibly);

		//アクションヘッダー表示
		this.setActionHeaderVisibility(this.mHeaderVisibility);
	}
    
    /**
     * 戻り値リスナーを設定する.
     * @param listener
     */
    public void setResultListener( MultiPayResultListener listener){
        this.mResultListener = listener;
    }
    
    /**
     * マルチペイ表示中のキーハンドリング.
     * 戻るキーでエラー終了する.
     * 
     * @param event
     * @return
     */
    public boolean dispatchKeyEvent(final KeyEvent event){
        //マルチペイ表示中でなければ処理しない
    	ViewGroup root = (ViewGroup)this.mCore.findViewById(ROOT_ID);
        if(root == null){
            //MultiPayしているわけではないのでFalse
            return false;
        }else{
            // Only a GONE root is treated as not showing; an INVISIBLE root still captures the
            // back key.
            if( root.getVisibility() == View.GONE){
                return false;
            }
        }

        boolean ret = false;

        // Only the back key's ACTION_DOWN is consumed and reported as an error; its ACTION_UP and
        // all other keys pass through.
        if( event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK){
            ret = true;
            sendError();
        }
        return ret;
    }

    /**
     * WebViewを破棄し、参照を解放する.
     */
    public void destroyWebView(){
    	// Returns early once destroyed, so repeated calls do nothing.
    	if( this.mWebView == null ) return;
    	
    	// The WebView is detached from its parent before destroy, and both clients are cleared so
    	// no callback reaches this manager afterwards.
    	ViewGroup parent = (ViewGroup) this.mWebView.getParent();
    	if( parent != null ){
        	parent.removeView(mWebView);
    	}
    	this.mWebView.setWebChromeClient(null);
    	this.mWebView.setWebViewClient(null);
    	this.mWebView.destroy();
    	this.mWebView = null;
    	this.mCore = null;
    	this.mResultListener = null;
    }

	private int getActionHeaderVisibility() {

		// GONE is the default when the Activity is not an ActivityBase, which then has no header
		// to restore.
		int visibility = View.GONE;
		if(this.mCore instanceof ActivityBase) {

			final ActivityBase base = (ActivityBase) this.mCore;
			visibility = base.getActionHeaderVisibility();
		}

		return visibility;
	}

	private void setActionHeaderVisibility(int visibility) {

		if(this.mCore instanceof ActivityBase) {

			final ActivityBase base = (ActivityBase) this.mCore;
			base.setActionHeaderVisibility(visibility);
		}
	}

	private int getFooterVisibility(){

		int visibility = View.GONE;

		if( this.mCore != null && this.mCore instanceof ActivityBase){
			ActivityBase base = (ActivityBase)mCore;

			visibility = base.getFooterVisibility();
		}

		return visibility;
	}

	/**
	 * フッター(Tab)の表示切替.
	 */
	private void setMainTabVisibility(boolean visibility){

		if(this.mCore instanceof ActivityBase) {

			final ActivityBase base = (ActivityBase) this.mCore;
			base.setVisibilityTabButtons(visibility ? View.VISIBLE : View.GONE);
		}
	}


    //
    //WebChromeClient
    //
    private WebChromeClient mChrome = new WebChromeClient(){
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            KLog.d(TAG, "onCreateWindow");

            // The pop-up WebView is never added to a layout; it exists only to catch the first URL
            // the new window navigates to.
            final WebView newWebView = new WebView(view.getContext());
            final WebChromeClient click = this;

            newWebView.getSettings().setJavaScriptEnabled(true);
            newWebView.setWebChromeClient(click);
            newWebView.setWebViewClient(new WebViewClient() {

                @Override
                @SuppressWarnings("deprecation")
                public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                    return shouldOverrideUrlLoadingProcessing(view, url);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    return shouldOverrideUrlLoadingProcessing(view, request.getUrl().toString());
                }

                private boolean shouldOverrideUrlLoadingProcessing(WebView view, String url) {
                    // Any navigation in the pop-up is handed to an external app and never loaded
                    // in the WebView.
                    startBrows(view, url);
                    return true;
                }

                @Override
                public void onPageFinished(final WebView view, final String url) {
                    // Also fires for a pop-up page that loads without a navigation callback, so
                    // that URL is opened externally too.
                    startBrows(view, url);
                }

                private void startBrows(WebView view, String url){

                    KLog.d(TAG, "onCreateWindow:start browsurl = " + url);
                    final Uri uri = Uri.parse(url);
                    final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    // NEW_TASK allows starting from a non-Activity context such as the
                    // MutableContextWrapper; NO_HISTORY keeps the launched screen off the back
                    // stack.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        view.getContext().startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        KLog.e(TAG, e.toString());
                        // If no app can open the URL, the error is logged and the payment view
                        // stays open.
                        return;
                    }

                    //表示をクローズ
                    sendStartupBrowser();

                }
            });
            newWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            // The new WebView is handed back through the WebViewTransport in the message, and
            // sending it completes the window creation.
            WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj;
            transport.setWebView(newWebView);
            resultMsg.sendToTarget();
            return true;
        }
    };
    
    //
    // 追加処理.
	//

	/**
	 * WebViewのポーズ処理.
	 * WebView生成元Activityと処理を同期する場合に利用.
	 *
	 * @param activity
	 */
	public static void onPauseMultipayWebView(Activity activity){

		WebView web = MultiPayManager.getMultipayWebView(activity);

		if(web != null){

			// On API 11 and later onPause is called directly; older versions reach it by
			// reflection, and any failure is only logged.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
				//api 11以降独立して使えるようになった
				web.onPause();

			}else{
				//api 11未満はリフレクションで呼び出す
				try {
					Method onPauseMethod = WebView.class.getMethod("onPause");
					onPauseMethod.invoke(web);

				} catch (Exception e) {
					KLog.e(TAG, e.toString());
				}
			}

		}
	}

	/**
	 * WebViewのレジューム処理.
	 * WebView生成元Activityと処理を同期する場合に利用.
	 *
	 * @param activity
	 */
	public static void onResumeMultipayWebView(Activity activity){

		WebView web = MultiPayManager.getMultipayWebView(activity);

		if(web != null){

			// Same split as onPauseMultipayWebView, for onResume.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
				//api 11以降独立して使えるようになった
				web.onResume();

			}else{
				//api 11未満はリフレクションで呼び出す
				try {
					Method onResumeMethod = WebView.class.getMethod("onResume");
					onResumeMethod.invoke(web);

				} catch (Exception e) {
					KLog.e(TAG, e.toString());
				}
			}
		}
	}

	/**
	 * Activityに保持されている場合のみ返す.
	 *
	 * @param activity
	 * @return
	 */
	public static WebView getMultipayWebView(Activity activity){

		ViewGroup root = (ViewGroup)activity.findViewById(ROOT_ID);

		if( root == null ){
			return null;
		}else{
			// Assumes the root's first child is a WebView; an empty root yields null, and any
			// other view type makes the cast throw.
			return (WebView)root.getChildAt(0);
		}
	}

	/**
	 * マルチペイ用のルートを取得する.
	 *
	 * @param activity
	 * @return
	 */
	public static ViewGroup getMultipayRootView(Activity activity){
		return (ViewGroup)activity.findViewById(ROOT_ID);
	}

	/**
	 * 開いているWebViewを再設定する.
	 *
	 * @param activity
	 * @param container
	 */
	public static void onConfigurationChangedMultipayWebView(Activity activity, ViewGroup container){
		// A null container is ignored; otherwise it must have no parent, because addContentView
		// attaches it to the Activity again.
		if( container == null ) return;
		final ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		container.setLayoutParams(params);
		activity.addContentView(container, params);	//一度child viewを剥がして再度アクティビティに紐づける
	}

	/**
	 * マルチペイ画面が表示中かを判定する.
	 *
	 * @param activity
	 */
	public static boolean hasMultipayRootView(Activity activity){

		final View root = activity.findViewById(ROOT_ID);
		// Only a root that is exactly VISIBLE counts as showing.
		final boolean isUse = root != null && root.getVisibility() == View.VISIBLE;

		return isUse;
	}

	/**
	 * コンテキストを差し替え可能なWebViewを生成する.
	 *
	 * 親Activityがあればそれを、なければ指定Activityをコンテキストにする
	 *
	 * @param activity WebViewのコンテキストになるActivity
	 */
	public static WebView makeMultiPayWebView(Activity activity){

		if( activity == null ) return null;

		WebView webView;

		// The parent Activity is preferred as the context when there is one; either way the
		// MutableContextWrapper lets start swap in another Activity later.
		if( activity.getParent() != null ){
			webView = new WebView(new MutableContextWrapper(activity.getParent()));
		}else{
			webView = new WebView(new MutableContextWrapper(activity));
		}
		return webView;
	}

    /**
     * 結果受け取りI/F群.
     */
    public static interface MultiPayResultListener{

        /**
         * マルチペイ購入終了時に呼ばれる.
         *
         * transactionIDが成功処理のindicator
         *
         * @param transactionID 取引ID(トランザクションID)
         */
        void onSuccess(final String transactionID);

        /**
         * マルチペイ購入失敗時に呼ばれる.
         */
        void onError();

        /**
         * ネットワーク接続エラー時に呼ばれる.
         */
        void onConnectError();

        /**
         * ブラウザ起動時に呼ばれる.
         */
        void onStartupBrowser();
    }

}
// vim: tabstop=4 shiftwidth=4 expandtab softtabstop=4
