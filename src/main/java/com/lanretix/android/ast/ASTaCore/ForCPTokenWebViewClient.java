/*
 * Intercepts WebView navigations to the custom schemes astsuccess, asterror and astopen and turns
 * each into one call on a UrlParseCallback. Both shouldOverrideUrlLoading overloads hand the link
 * string to overrideUrlLoading. That method takes the scheme from the text before the first colon
 * and, for success and error links, takes the slash-separated segments from pathSegments.
 * Returning true keeps the WebView from loading a handled link, even a malformed one that triggers
 * no callback; any other scheme returns false and loads normally.
 */
package com.lanretix.android.ast.ASTaCore;

import android.os.Build;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

class ForCPTokenWebViewClient extends WebViewClient {

    interface UrlParseCallback {
        /**
         * Called after successful authentication
         * @param result the parsing result.
         */
        void onSuccess(ParseResult result);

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
        public final String accessToken;
        public final String accessTokenSecret;
        /**
         * Null unless the success link carried at least four segments.
         */
        public final String auIDToken;
        public final String auIDTokenSecret;

        ParseResult(final String accessToken,
                    final String accessTokenSecret,
                    final String auIDToken,
                    final String auIDTokenSecret) {
            this.accessToken = accessToken;
            this.accessTokenSecret = accessTokenSecret;
            this.auIDToken = auIDToken;
            this.auIDTokenSecret = auIDTokenSecret;
        }
    }

    /**
     * Dereferenced without a null check whenever a handled scheme arrives, so it must be non-null.
     */
    private final UrlParseCallback callback;

    ForCPTokenWebViewClient(UrlParseCallback callback) {
        this.callback = callback;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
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
        // A link with no colon yields itself as the scheme, which matches none of the three cases.
        String scheme = link.split(":")[0];

        if ("astsuccess".equals(scheme)) {

            String[] t = pathSegments(link);
            if (t.length < 2) {
                return true;
            }
            String accessToken = t[0];
            String accessTokenSecret = t[1];
            // Segments past the fourth are ignored, and with exactly three the third is dropped
            // and both ID values stay null; "astsuccess:A/B/C/D" gives A, B, C, D.
            boolean isTokenAuto = t.length>=4;
            String idToken = (isTokenAuto ? t[2] : null);
            String idTokenSecret = (isTokenAuto ? t[3] : null);

            callback.onSuccess(new ParseResult(
                    accessToken, accessTokenSecret, idToken, idTokenSecret));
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
                // Decodes percent escapes and turns '+' into a space, so "asterror:401/Bad+input"
                // reports 401 and "Bad input"; malformed escapes fall back to the raw segment.
                message = URLDecoder.decode(t[1], getUTF8Name());
            } catch (UnsupportedEncodingException ex) {
                message = "Not supported UTF8";
            } catch (IllegalArgumentException ex) {
                message = t[1];
            }

            callback.onError(code, message);
            return true;

        }

        // If the scheme is "astopen", hand the rest of the link to onOpenUrl.
        if ("astopen".equals(scheme)) {
            // The limit of 2 keeps later colons, so "astopen:x:y" passes "x:y" and "astopen:"
            // passes an empty string.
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
        // Only the text between the first and second colon is split, and split drops trailing
        // empty strings, so "astsuccess:a/b/:c" gives [a, b]; a literal slash or colon inside a
        // value truncates it.
        return parts.length < 2 ? new String[0] : parts[1].split("/");
    }

    @SuppressWarnings("deprecation")
    private static String getUTF8Name() {
        // StandardCharsets is unavailable below KitKat, so the charset name is spelled out there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT
                ? "UTF8"
                : StandardCharsets.UTF_8.name();
    }
}
