/*
 * WebView screen that loads a given page and watches its navigations for a given redirect prefix.
 * Reaching that prefix, pressing back or choosing help each finish the activity with an Intent
 * whose KEY_RESULT tells which of them happened.
 */
package com.lanretix.market.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanretix.market.R;

/**
 * セキュリティパスワード画面<br>
 * Shows the security-password page (KEY_URL). When the page redirects to KEY_REDIRECT_URL, the
 * code it carries is returned (KEY_RESULT 0, KEY_RESULT_CODE); a redirect without a code is an
 * error (KEY_RESULT 2). Back returns KEY_RESULT 1, and the help menu KEY_RESULT 3.
 */
public class SecurityPwWebActivity extends Activity {

	public static final String KEY_URL = "KEY_URL";
	public static final String KEY_REDIRECT_URL = "KEY_REDIRECT_URL";
	public static final String KEY_RESULT = "KEY_RESULT";
	public static final String KEY_RESULT_CODE = "KEY_RESULT_CODE";
	public static final String KEY_RESULT_MENU_KIND = "KEY_RESULT_MENU_KIND";

	/** KEY_RESULT_MENU_KIND: ヘルプ */
	private static final int MENU_KIND_HELP = 0;

	/**
	 * Stays null when the caller gives no KEY_REDIRECT_URL; then no navigation is intercepted, and
	 * only back or help end the screen.
	 */
	private String mRedirectUrl = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mRedirectUrl = getIntent().getStringExtra(KEY_REDIRECT_URL);

		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// A prefix test, so the redirect URL followed by a query string such as
				// "?code=abc" still matches.
				if (mRedirectUrl != null && url.startsWith(mRedirectUrl)) {
					onRedirect(Uri.parse(url));
					// Returning true keeps the WebView from loading the redirect target itself.
					return true;
				}
				return false;
			}
		});
		setContentView(webView);
		webView.loadUrl(getIntent().getStringExtra(KEY_URL));
	}

	private void onRedirect(Uri uri) {
		// getQueryParameter decodes the value and gives null when the parameter is absent; both
		// null and "" lead to result 2.
		String code = uri.getQueryParameter("code");
		Intent data = new Intent();
		if (TextUtils.isEmpty(code)) {
			data.putExtra(KEY_RESULT, 2);
		} else {
			data.putExtra(KEY_RESULT, 0);
			data.putExtra(KEY_RESULT_CODE, code);
		}
		finishWithResult(data);
	}

	@Override
	public void onBackPressed() {
		finishWithResult(new Intent().putExtra(KEY_RESULT, 1));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.topmenusimple, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_help) {
			finishWithResult(new Intent().putExtra(KEY_RESULT, 3).putExtra(KEY_RESULT_MENU_KIND, MENU_KIND_HELP));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void finishWithResult(Intent data) {
		// Every outcome, back included, returns RESULT_OK, so callers must read KEY_RESULT to tell
		// the outcomes apart.
		setResult(RESULT_OK, data);
		finish();
	}
}
