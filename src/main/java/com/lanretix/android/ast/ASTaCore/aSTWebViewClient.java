/*
 * Turns custom-scheme URLs that a WebView tries to open during a two-step login into callbacks.
 * TwoStepLoginWebViewClient routes both shouldOverrideUrlLoading overloads to one parser, which
 * reads the scheme before the first colon. An astsuccess URL yields a TwoStepVerificationResult,
 * asterror yields an error code and decoded message, and astopen yields a URL to open. Each result
 * goes to the PollingCallback given at construction, while any other URL returns false so the
 * WebView loads it itself.
 */
package com.lanretix.android.ast.ASTaCore;

import android.os.Build;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

class aSTWebViewClient {
    /**
     * Supplies the charset name for URLDecoder; StandardCharsets exists only from API 19 (KitKat),
     * so older devices get the literal name UTF8.
     */
    private static String getUTF8Name() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return "UTF8";
        }
        return StandardCharsets.UTF_8.name();
    }

    WebViewClient getClient() {
        return null;
    }

    static class TwoStepLoginWebViewClient extends WebViewClient {
        private final PollingCallback callback;

        TwoStepLoginWebViewClient(final PollingCallback callback) {
            super();
            this.callback = callback;
        }

        /**
         * This overload, taking a request object, is called on newer WebView versions and the
         * string overload on older ones; both share one parser, so they behave alike.
         */
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
            return overrideUrlLoading(request.getUrl().toString());
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            return overrideUrlLoading(url);
        }

        private boolean overrideUrlLoading(final String url) {
            // The text before the first colon picks the case.
            final String header = url.split(":")[0];

            if ("astsuccess".equals(header)) {

                // Takes the part between the first and second colon and splits it on slashes: for
                // example, astsuccess:ID/KEY/TOK/SEC gives ID, KEY, TOK and SEC in that order.
                final String[] split = url.split(":")[1].split("/");

                final String astID = split[0];
                final String astKey = split[1];
                final String auIDToken = split[2];
                final String auIDTokenSecret = split[3];

                callback.onSuccess(new TwoStepVerificationResult(astID, astKey, auIDToken, auIDTokenSecret));
                // Returning true stops the WebView from loading the custom URL.
                return true;
            }

            if ("asterror".equals(header)) {

                final String[] split = url.split(":")[1].split("/");

                // For example, asterror:401/Bad%20token gives code 401 and the message "Bad
                // token"; the message keeps its default if the charset is rejected.
                final int errorCode = Integer.parseInt(split[0]);
                String errorMessage = "Not supported UTF8";
                try {
                    errorMessage = URLDecoder.decode(split[1], getUTF8Name());
                } catch (UnsupportedEncodingException e) {
                    // Keeps the default message.
                }

                callback.onError(errorCode, errorMessage);
                return true;
            }

            if ("astopen".equals(header)) {
                final String[] split = url.split(":", 2);
                final String openUrl = split[1];

                callback.onOpenUrl(openUrl);
                return true;
            }

            // Other schemes, including http and https, load normally in the WebView.
            return false;
        }
    }

    /**
     * Holder for the four slash-separated values of an astsuccess URL, in URL order.
     */
    static public class TwoStepVerificationResult {
        public final String astID;
        public final String astKey;
        public final String auIDToken;
        public final String auIDTokenSecret;

        TwoStepVerificationResult(final String astID,
                                  final String astKey,
                                  final String auIDToken,
                                  final String auIDTokenSecret) {
            this.astID = astID;
            this.astKey = astKey;
            this.auIDToken = auIDToken;
            this.auIDTokenSecret = auIDTokenSecret;
        }
    }

    /**
     * Implemented by the caller, with one method for each of the three handled schemes.
     */
    interface PollingCallback {
        void onSuccess(final TwoStepVerificationResult result);

        void onError(final int errorCode, final String errorMessage);

        void onOpenUrl(final String openUrl);
    }
}
