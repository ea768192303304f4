/*
 * Hosts pages in a WebView that holds back its first load until layout has given it a size, then
 * sends a user agent that carries that size. loadUrl stores the URL, and onLayout loads it once
 * both measured values are nonzero; after that, later calls load at once. setAccessList installs
 * the inner client, which intercepts every navigation. A URL that matches a prefix in the link
 * list is reloaded in this view, opened through an intent, a dialog or an app detail screen, and
 * every other URL goes to an outer activity. setProgressBar is optional: once it is called, the
 * client shows the bar when a page starts, feeds it progress, and hides it after an animation when
 * the page finishes.
 */
package com.lanretix.market.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.lanretix.market.R;
import com.lanretix.market.activity.ActivityBase;
import com.lanretix.market.core.KMTabSubjectActivity;
import com.lanretix.market.dialog.DialogManager;
import com.lanretix.market.dialog.DialogType;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.KStaticInfo;
import com.lanretix.market.xml.XLink;

import java.util.List;

/**
 * 共通WebView
 */
@SuppressLint("ViewConstructor")
public class CommonWebView extends WebView {
	private static final String TAG = "TopWebView";
	/**
	 * Kept from the constructor and used to inflate the progress bar layout and to start
	 * ACTION_VIEW activities.
	 */
	private final Context context;
	private CustomWebViewClient customWebViewClient;
	private ProgressBar progressbar = null;
	/**
	 * Set only by setProgressBar; the client's callbacks touch progressbar only when this is true
	 * and the bar is non-null.
	 */
	private boolean isProgressBar = false;

	/**
	 * Both stay 0 until the first useful onLayout; while either is 0, loadUrl only remembers the
	 * URL.
	 */
	private int htmlWidth = 0;
	private int htmlHeight = 0;
	/**
	 * The last URL given to loadUrl, which onLayout loads if it arrived before layout.
	 */
	private String url = null;

	//
	// URLのホスト名比較用↓
	//
	private static final String STOP_AD = "ad_stop";
	/**
	 * Host names compared with Uri.getHost() for URLs that match the prefix of a type "2" access
	 * list entry; a host that matches none of them falls through to the app detail branch.
	 */
	private static final String HOST_LOG = "log_setting";
	private static final String HOST_LOG_STOP = "log_stop";
	private static final String HOST_DOWNLOAD = "download";
	private static final String HOST_BU_REGISTER = "regist_aPass_member";
	private static final String HOST_BU_UNSCRIBE = "unsubscribe_aPass_member";
	private static final String HOST_SERVICES_APP_LNK = "services_app_lnk";
	private static final String HOST_COLLECTION_SETTING = "collection_setting";
	private static final String HOST_LIFELOG_SETTING = "not_active_lifelog_setting";
	private static final String HOST_SHORTCUT_APP_LIST = "shortcut_app_list";
	//
	// URLのホスト名比較用↑
	//

	/**
	 * コンストラクタ
	 *
	 * @param context
	 *            : Context
	 */
	public CommonWebView(Context context) {
		super(context);
		final String methodName = "TopWebView";
		KLog.funcIn(TAG, methodName);

		this.context = context;

		// Applied in the constructor, so every instance runs with JavaScript on, no zoom, no cache
		// and no saved passwords or form data before any URL is loaded.
		customWebSetting(getSettings());

		KLog.funcOut(TAG, methodName);
	}

	/**
	 * ローディングアイコン設定
	 *
	 */
	public void setProgressBar(ViewGroup layout) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflated without a parent, then inserted at index 0 of the caller's layout so the bar
		// comes before that layout's other children.
		View v = inflater.inflate(R.layout.web_progressbar, null);
		progressbar = (ProgressBar) v.findViewById(R.id.common_up_progress);

		layout.addView(v, 0);

		isProgressBar = true;// ローディングアイコン有効にする

	}// setProgressBar end

	/**
	 * リンクの参照リストを設定
	 *
	 * @param accList
	 */
	public void setAccessList(List<XLink> accList) {
		final String methodName = "setAccessList";
		KLog.funcIn(TAG, methodName);

		// Each call builds a new client that replaces the previous one; the list is held by
		// reference, so the client sees the caller's list object.
		customWebViewClient = new CustomWebViewClient();
		customWebViewClient.accList = accList;

		setWebViewClient(customWebViewClient);
		KLog.funcOut(TAG, methodName);
	}

	/**
	 * WebViewのカスタム設定
	 *
	 * @param settings
	 */
	private void customWebSetting(WebSettings settings) {
		// JavaScriptを有効化
		settings.setJavaScriptEnabled(true);

		// ウィンドウは自動的に開かない
		settings.setJavaScriptCanOpenWindowsAutomatically(false);

		// Passwordを保存しない
		settings.setSavePassword(false);

		// FormDataを保存しない
		settings.setSaveFormData(false);

		// Web画面のズームを禁止
		settings.setSupportZoom(false);

		// キャッシュを使用しない
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
	}

	@Override
	public void loadUrl(final String url) {
		// The URL is always stored, so a call made before layout is not lost and onLayout loads it
		// later.
		this.url = url;

		// Example: before the first layout both sizes are 0, so nothing loads yet; after a
		// 1080×1920 layout both are nonzero and the URL loads at once with the sized user agent.
		if (htmlHeight != 0 && htmlWidth != 0) {
			setUserAgent();
			super.loadUrl(url);
		}
	}

	@Override
	protected void onLayout(boolean changed, final int l, final int t, final int r, final int b) {
		// 初回レイアウト時にサイズを確定し、保留中のURLを読み込む
		if (htmlHeight == 0 && htmlWidth == 0) {
			// htmlHeight takes the horizontal extent and htmlWidth the vertical one: with l=0,
			// r=1080, t=0, b=1920 they become 1080 and 1920, which setUserAgent appends in that
			// order.
			this.htmlHeight = r - l;
			this.htmlWidth = b - t;

			// Loads only if this pass produced a real size; if both values are still 0, the next
			// layout pass computes them again.
			if (htmlHeight != 0 && htmlWidth != 0) {
				setUserAgent();
				super.loadUrl(url);
			}
		}
	}

	/**
	 * UserAgentを設定する。
	 */
	private void setUserAgent() {
		// Slash-separated: a fixed prefix, the app version name, the OS release, the device model,
		// then the two laid-out sizes. It is set before super.loadUrl so the first request already
		// carries it.
		String userAgent = "auonemarket KDDI/" + KStaticInfo.getVersionName() + "/"
				+ Build.VERSION.RELEASE + "/"
				+ Build.MODEL + "/"
				+ htmlHeight + "/" + htmlWidth;

		getSettings().setUserAgentString(userAgent);
	}

	/**
	 * customWebViewClientクラス
	 *
	 */
	private class CustomWebViewClient extends WebViewClient implements
			Animation.AnimationListener {
		private static final String TAG = "TopWebView";

		// AccessList
		public List<com.lanretix.market.xml.XLink> accList;

		/**
		 * customWebViewClient クラスコンストラクタ
		 *
		 *
		 */
		public CustomWebViewClient() {
			final String methodName = "CustomWebViewClient";
			KLog.funcIn(TAG, methodName);
			KLog.funcOut(TAG, methodName);
		}// CustomWebViewClient end

		/*
		 * （非 Javadoc）
		 *
		 * @see
		 * android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit
		 * .WebView, java.lang.String)
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Both overloads feed the same handler: this one serves the string callback, and the
			// next serves the request-based callback used from API 24.
			return shouldOverrideUrlLoadingProcessing(view, url);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return shouldOverrideUrlLoadingProcessing(view, request.getUrl().toString());
		}

		/**
		 * shouldOverrideUrlLoading相当の処理
		 *
		 * @param view
		 * @param url
		 * @return 常にtrue
		 */
		private boolean shouldOverrideUrlLoadingProcessing(WebView view, String url) {
			final String methodName = "shouldOverrideUrlLoading";
			// Records whether a list entry handled the URL; if it stays false, the URL is passed
			// to an outer activity below.
			boolean ret = false;
			KLog.funcIn(TAG, methodName, new Object[] {
					"url", url });

			// Entries are matched by URL prefix in list order: id "1" keeps the page inside this
			// view, id "2" maps the URL's host to an action, and other ids are ignored.
			if (accList != null) {
				for (com.lanretix.market.xml.XLink lnk : accList) {
					// view is the view this client was installed on, so view.loadUrl goes through
					// the overriding loadUrl, which loads at once because layout has already
					// happened.
					if ("1".equals(lnk.link_id)) {
						// Topからのリンク
						if (url.startsWith(lnk.link_url)) {
							// 共通webviewでURLを表示
							view.loadUrl(url);
							ret = true;
							break;
						}
					} else if ("2".equals(lnk.link_id)) {
						if (url.startsWith(lnk.link_url)) {
							// The host, not the path, picks the action; for example, a URL whose
							// host is download starts an ACTION_VIEW intent for the same URI.
							Uri uri = Uri.parse(url);
							if (STOP_AD.equals(uri.getHost())) {
								// 広告非表示
								Intent intent = new Intent(Intent.ACTION_VIEW, uri);
								context.startActivity(intent);
								ret = true;
								break;
							} else if (HOST_LOG.equals(uri.getHost()) || HOST_LOG_STOP.equals(uri.getHost())) {
								// ログ設定ダイアログを表示する
								((ActivityBase) getContext()).showLogSettingDialog();
								ret = true;
							} else if (HOST_DOWNLOAD.equals(uri.getHost())) {
								Intent intent = new Intent(Intent.ACTION_VIEW, uri);
								// インテントのスタート
								context.startActivity(intent);
								ret = true;
							} else if (HOST_BU_REGISTER.equals(uri.getHost())) {
								// 会員登録
								Intent intent = new Intent(Intent.ACTION_VIEW, uri);
								context.startActivity(intent);
								ret = true;
							} else if (HOST_BU_UNSCRIBE.equals(uri.getHost())) {
								// 会員退会
								Intent intent = new Intent(Intent.ACTION_VIEW, uri);
								context.startActivity(intent);
								ret = true;
							} else if (HOST_SERVICES_APP_LNK.equals(uri.getHost())) {
								Intent intent = new Intent(Intent.ACTION_VIEW, uri);
								context.startActivity(intent);
								ret = true;
							} else if (HOST_COLLECTION_SETTING.equals(uri.getHost())) {
								Intent intent = new Intent(Intent.ACTION_VIEW, uri);
								context.startActivity(intent);
								ret = true;
							} else if (HOST_LIFELOG_SETTING.equals(uri.getHost())) {
								Intent intent = new Intent(Intent.ACTION_VIEW, uri);
								context.startActivity(intent);
								ret = true;
							} else if (HOST_SHORTCUT_APP_LIST.equals(uri.getHost())) {
								// ショートカット一覧画面に飛ぶ
								Intent intent = new Intent(Intent.ACTION_VIEW, uri);
								context.startActivity(intent);
								ret = true;
							} else {
								// 詳細に遷移させたいアプリIDを取得
								String appID = uri.getQueryParameter("id");

								ActivityBase activityBase = (ActivityBase) getContext();
								// Any other host under a type "2" prefix opens an app detail
								// screen: the id query value picks the app, and referer falls back
								// to the referer_id_top string when it is missing or empty. The
								// context must be an ActivityBase, or the cast throws.
								String referer = uri.getQueryParameter("referer");

								KLog.d(getClass().getName(), "id = " + appID);

								if (TextUtils.isEmpty(referer))
									referer = activityBase.getString(R.string.referer_id_top);

								activityBase.showAppDetail(appID, referer);
								ret = true;
								break;
							}
						}
					}
				}
			}

			// Unhandled URLs leave through the hosting KMTabSubjectActivity; any exception there,
			// including a failed cast when the context is another type, shows the ERROR_FOR_MOVE
			// dialog instead of propagating.
			if (!ret) {
				// その他
				// ブラウザ画面に遷移する
				KLog.i(TAG, "OTHER uri:" + url);
				final Uri uri = Uri.parse(url);
				final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				
				try{
					((KMTabSubjectActivity) getContext()).callOuterActivity(intent);
				}
				catch(Exception e){
					DialogManager.getInstance().showDialog(DialogType.ERROR_FOR_MOVE,null,null);
				}
			}// if end

			// Returning true stops the WebView from navigating on its own, including for URLs this
			// handler loaded explicitly above.
			KLog.funcOut(TAG, methodName);
			// URLは常にここで処理するためtrueを返す
			return true;
		}

		/*
		 * （非 Javadoc）
		 *
		 * @see
		 * android.webkit.WebViewClient#onPageStarted(android.webkit.WebView,
		 * java.lang.String, android.graphics.Bitmap)
		 */
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {

			// 画面表示ON
			view.setVisibility(View.VISIBLE);

			// Each page start installs a new WebChromeClient, replacing the previous one, which
			// copies the 0–100 load progress into the bar.
			if (isProgressBar && progressbar != null) {

				// プログレスバー表示ON。
				progressbar.setVisibility(View.VISIBLE);

				view.setWebChromeClient(new WebChromeClient() {

					@Override
					public void onProgressChanged(final WebView webView, final int newProgress) {

						progressbar.setProgress(newProgress);

					}// onProgressChanged end

				});// webChromeClient end

			}// if end

		}// onPageStarted end

		/*
		 * （非 Javadoc）
		 *
		 * @see
		 * android.webkit.WebViewClient#onPageFinished(android.webkit.WebView,
		 * java.lang.String)
		 */
		@Override
		public void onPageFinished(WebView view, String url) {

			// 表示完了したら ローディングアイコン アニメーション実行
			if (isProgressBar && progressbar != null) {

				// 次画面立ち上げまで表示
				Animation animation = AnimationUtils.loadAnimation(view.getContext(),
						R.anim.progressbar_stay);

				// アニメーションが終わったら非表示
				animation.setAnimationListener(this);

				// The listener is this client, so onAnimationEnd hides the bar once the
				// progressbar_stay animation ends.
				progressbar.startAnimation(animation);

			}// if end

		}// onPageFinished end

		/*
		 * （非 Javadoc）
		 *
		 * @see
		 * android.view.animation.Animation.AnimationListener#onAnimationEnd
		 * (android.view.animation.Animation)
		 */
		@Override
		public void onAnimationEnd(Animation animation) {
			if (isProgressBar && progressbar != null) {
				progressbar.setVisibility(View.GONE);
			}

		}// onAnimationEnd end

		/*
		 * （非 Javadoc）
		 *
		 * @see
		 * android.view.animation.Animation.AnimationListener#onAnimationRepeat
		 * (android.view.animation.Animation)
		 */
		@Override
		public void onAnimationRepeat(Animation animation) {

		}// onAnimationRepeat end

		/*
		 * （非 Javadoc）
		 *
		 * @see
		 * android.view.animation.Animation.AnimationListener#onAnimationStart
		 * (android.view.animation.Animation)
		 */
		@Override
		public void onAnimationStart(Animation animation) {

		}// onAnimationStart end
	}// CustomWebViewClient end

	/**
	 * A range of 0 means the content never counts as wider than the view, so no horizontal
	 * scrollbar is drawn.
	 */
	@Override
	protected int computeHorizontalScrollRange() {
		// 水平スロールバーの表示をしない。
		return 0;
	}

}// CommonWebView class end
