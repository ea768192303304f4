/*
 * Parses the same three custom-scheme links as ForCPTokenWebViewClient, reporting them through its
 * own UrlParseCallback, with success segments mapped to astID, astKey, auIDToken and
 * auIDTokenSecret. Every link reaching overrideUrlLoading is first passed to aLog.d and then
 * dispatched on the text before the first colon. Handled schemes return true, so the WebView never
 * loads them, and malformed ones are consumed silently; other schemes return false.
 */
package com.lanretix.android.ast.ASTaCore;

import android.os.Build;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

class TwoStepLoginWebViewClient extends WebViewClient {

    interface UrlParseCallback {
        /**
         * Called after successful authentication
         * @param result the parsing result.
         */
        void onSuccess(TwoStepLoginWebViewClient.ParseResult result);

        /**
         * Called when an error occurs in the login process
         * @param code the error code
         * @param message the error message
         */
        void onError(int code, String message);

        /**
         * Called when a specified URL is open.
         * @param url URL
         */
        void onOpenUrl(String url);
    }

    /**
     * The result of parse
     */
    public static class ParseResult {
        public final String astID;
        public final String astKey;
        public final String auIDToken;
        public final String auIDTokenSecret;

        ParseResult(final String astID,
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
     * Must be non-null, because it is called without a check for each handled scheme.
     */
    private final TwoStepLoginWebViewClient.UrlParseCallback callback;

    TwoStepLoginWebViewClient(TwoStepLoginWebViewClient.UrlParseCallback callback) {
        this.callback = callback;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // A null request, like a null link, is left to the WebView's default handling.
        if (request == null) {
            return false;
        }
        final String link = request.getUrl().toString();
        return overrideUrlLoading(link);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String link) {
        return overrideUrlLoading(link);
    }

    private boolean overrideUrlLoading(String link) {
        if (link == null) {
            return false;
        }

        // With the aLog shown, this call returns 0 and writes nothing.
        aLog.d(link);

        String scheme = link.split(":")[0];

        if ("astsuccess".equals(scheme)) {

            String[] t = pathSegments(link);
            // All four segments are required here, so "astsuccess:A/B/C" is consumed with no
            // callback, while "astsuccess:A/B/C/D/E" drops E.
            if (t.length < 4) {
                return true;
            }
            String astID = t[0];
            String astKey = t[1];
            String auidtoken = t[2];
            String auidtokensecret = t[3];

            callback.onSuccess(new TwoStepLoginWebViewClient.ParseResult(
                    astID, astKey, auidtoken, auidtokensecret));
            return true;

        }

        if ("asterror".equals(scheme)) {

            String[] t = pathSegments(link);
            if (t.length < 2) {
                return true;
            }
            int code;
            try {
                // A non-numeric code such as "asterror:x/msg" is consumed without calling onError.
                code = Integer.parseInt(t[0]);
            } catch (NumberFormatException ex) {
                return true;
            }

            String message;
            try {
                // Percent escapes are decoded and '+' becomes a space; a malformed escape keeps
                // the raw segment instead.
                message = URLDecoder.decode(t[1], getUTF8Name());
            } catch (UnsupportedEncodingException ex) {
                // Checked exception of the String-named decode overload; a fixed text replaces the
                // message.
                message = "Not supported UTF8";
            } catch (IllegalArgumentException ex) {
                message = t[1];
            }

            callback.onError(code, message);
            return true;

        }

        // If the scheme is "astopen", hand the rest of the link to onOpenUrl.
        if ("astopen".equals(scheme)) {
            // The limit of 2 keeps later colons, so "astopen:x:y" passes "x:y".
            String[] parts = link.split(":", 2);
            if (parts.length > 1) {
                callback.onOpenUrl(parts[1]);
            }
            return true;
        }

        return false;
    }

    private static String[] pathSegments(String link) {
        String[] parts = link.split(":");
        // Only the text between the first and second colon is split on '/', and trailing empty
        // segments are dropped, so "a/b/:c" after the scheme yields [a, b].
        return parts.length < 2 ? new String[0] : parts[1].split("/");
    }

    @SuppressWarnings("deprecation")
    private static String getUTF8Name() {
        // StandardCharsets is unavailable below KitKat, so the literal name is used there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT
                ? "UTF8"
                : StandardCharsets.UTF_8.name();
    }
}
