package com.lanretix.android.ast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import com.lanretix.android.ast.client.login.LoginActivity;
import com.lanretix.android.ast.client.scheme.AuIdSettingAndPasswordChangeSchemeActivity;
import com.lanretix.android.ast.client.scheme.EasyLoginSchemeActivity;
import com.lanretix.android.ast.client.scheme.OidcSchemeActivity;
import com.lanretix.market.auth.ast.AstManager;
import com.lanretix.market.auth.ast.AuIdLoginAccessor;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import stubs.ast.ResourceServer;
import stubs.ast.SignIn;

/**
 * The login jobs from the market's own calls, against the login core stand-in and the library's
 * server stand-in. The library keeps its state in static singletons, so each test runs in a
 * Robolectric sandbox of its own (a distinct instrumentedPackages entry).
 */
@RunWith(RobolectricTestRunner.class)
public class LoginCoreTest {
    /** The market's CP key (the market server's market_consumer_key), listed in signin.json. */
    private static final String CP = "stub-consumer-key";
    private static final String ID = "taro.lanretix";
    private static final String PASSWORD = "Sakura2024";
    private static final Uri PROVIDER = Uri.parse("content://com.lanretix.market.aSTContentProvider");

    private Application app;
    private Activity caller;

    @Before
    public void setUp() throws Exception {
        ResourceServer.start();
        app = RuntimeEnvironment.getApplication();
        caller = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    @Config(instrumentedPackages = "isolated.init")
    public void initAcceptsTheMarketsCpIdOnly() {
        assertEquals(0, new AuIdLoginAccessor().init(app, CP).getCode());
        assertEquals(auIdLogin.ASTResult.ERR_CANT_USE_CPID, new AuIdLoginAccessor().init(app, "unlisted-key").getCode());
    }

    @Test
    @Config(instrumentedPackages = "isolated.token")
    public void tokenComesFromTheLoginPagesThenFromTheStoredLogin() throws Exception {
        AuIdLoginAccessor accessor = new AuIdLoginAccessor();
        accessor.init(app, CP);
        final String[] got = new String[3];
        accessor.getAuidToken(caller, CP, false, tokenCallback(got));
        LoginActivity login = loginActivity();
        WebView page = login.findViewById(R.id.astacore_webview_for_client);
        assertTrue(await(() -> shadowOf(page).getLastLoadedUrl()).contains("/html/other/Common.AutoLogin.callFromNative.html"));

        request(page, "native://auIDLogin?id=" + ID + "&pw=wrong&captchaPW=&callback=onLogin");
        JSONObject refused = jsResult(page, "onLogin");
        assertEquals(String.valueOf(SignIn.WRONG_ID_OR_PASSWORD), refused.getString("code"));

        completeLogin(login);
        await(() -> got[0]);
        assertEquals(SignIn.cpToken(CP, "auone_token", SignIn.auIdToken(SignIn.account(ID))), got[0]);
        assertEquals("100000000001", got[1]);

        while (shadowOf(caller).getNextStartedActivity() != null) {
            // the login screen brought the caller back (BackToChildActivity)
        }
        AstManager.getInstance().init(app, CP);
        final String[] again = new String[2];
        AstManager.getInstance().getAuOneToken(caller, false, new AstManager.AuIdLoginResult() {
            public void onSuccess(String accessToken, String accessTokenSecret) { again[0] = accessToken; }
            public void onError(String errorDescription, int errorCode) { again[1] = errorCode + " " + errorDescription; }
        });
        assertEquals(got[0], await(() -> again[0] != null || again[1] != null ? again[0] + "" : null));
        assertNull(shadowOf(caller).getNextStartedActivity());
    }

    private static auIdLogin.IASTTokenCallback tokenCallback(final String[] got) {
        return new auIdLogin.IASTTokenCallback() {
            public void onSuccess(String token, String auid) { got[0] = token; got[1] = auid; }
            public void onError(auIdLogin.ASTResult error) { got[2] = error.getCode() + " " + error.getDescription(); }
        };
    }

    /** The LoginActivity that the caller started. */
    private LoginActivity loginActivity() throws Exception {
        Intent next = await(() -> shadowOf(caller).getNextStartedActivity());
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, next).setup().get();
    }

    /**
     * What the login page and the two-step page do for ID and password: auIDLogin, the two-step
     * page's redirect (fetched from the server stand-in), saveAuID, then applicationContinue.
     */
    private static void completeLogin(LoginActivity login) throws Exception {
        WebView page = login.findViewById(R.id.astacore_webview_for_client);
        WebView core = login.findViewById(R.id.astacore_webview_for_core);
        request(page, "native://auIDLogin?id=" + ID + "&pw=" + PASSWORD + "&captchaPW=&callback=onLogin");
        String twoStep = await(() -> {
            String url = shadowOf(core).getLastLoadedUrl();
            return url != null && url.startsWith(SignIn.BASE) ? url : null;
        });
        HttpURLConnection connection = (HttpURLConnection) new URL(twoStep).openConnection();
        connection.setInstanceFollowRedirects(false);
        shadowOf(core).getWebViewClient().shouldOverrideUrlLoading(core, connection.getHeaderField("Location"));
        assertEquals("2800", jsResult(page, "onLogin").getString("code"));
        request(page, "native://saveAuID?callback=onSaved");
        assertEquals("2800", jsResult(page, "onSaved").getString("code"));
        request(page, "native://applicationContinue?callback=onContinue");
    }

    private static void request(WebView page, String url) {
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
    }

    /** The result that the page's callback received. */
    private static JSONObject jsResult(WebView page, String callback) throws Exception {
        String call = await(() -> {
            String url = shadowOf(page).getLastLoadedUrl();
            return url.startsWith("javascript:" + callback + "(") ? url : null;
        });
        page.loadUrl("about:blank");
        return new JSONObject(call.substring(call.indexOf('(') + 1, call.lastIndexOf(')')));
    }

    /** Runs the main looper until the value is there (the library answers from other threads). */
    private static <T> T await(Callable<T> value) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.call();
            if (result != null) {
                return result;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }
}
