/*
 * Drives the login library through the accessor and manager calls the market makes. It checks CP
 * key acceptance, getting a token through the login WebView and then from the stored login, and
 * listener callbacks on login and logout. It also covers the settings page URL, the provider's
 * call, update and delete answers, and the deep-link scheme activities. setUp starts the resource
 * server and builds a blank caller Activity from which the library launches its screens. Most
 * tests log in first through Steps helpers, then assert on what the library loads, returns or
 * starts.
 */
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
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.lanretix.android.ast.client.login.LoginActivity;
import com.lanretix.android.ast.client.scheme.AuIdSettingAndPasswordChangeSchemeActivity;
import com.lanretix.android.ast.client.scheme.EasyLoginSchemeActivity;
import com.lanretix.android.ast.client.scheme.OidcSchemeActivity;
import com.lanretix.market.Start;
import com.lanretix.market.Steps;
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
    /**
     * Content URI that the provider test calls, updates and deletes against through the app's own
     * resolver.
     */
    private static final Uri PROVIDER = Uri.parse("content://com.lanretix.market.aSTContentProvider");

    private Application app;
    private Activity caller;

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each test's calls find the resource server started.
        ResourceServer.start();
        app = RuntimeEnvironment.getApplication();
        // setup() takes the Activity through create, start and resume, so the library can launch
        // screens from it and the intents it starts can be read through shadowOf.
        caller = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    @Config(instrumentedPackages = "isolated.init")
    public void initAcceptsTheMarketsCpIdOnly() {
        // The listed key yields code 0; the same init with an unlisted key must give
        // ERR_CANT_USE_CPID.
        assertEquals(0, new AuIdLoginAccessor().init(app, CP).getCode());
        assertEquals(auIdLogin.ASTResult.ERR_CANT_USE_CPID, new AuIdLoginAccessor().init(app, "unlisted-key").getCode());
    }

    @Test
    @Config(instrumentedPackages = "isolated.token")
    public void tokenComesFromTheLoginPagesThenFromTheStoredLogin() throws Exception {
        AuIdLoginAccessor accessor = new AuIdLoginAccessor();
        accessor.init(app, CP);
        // Slot 0 gets the token, slot 1 the ID from onSuccess, slot 2 the error code and
        // description from onError.
        final String[] got = new String[3];
        // With no stored login yet, this call opens the login screen, which Steps.loginScreen then
        // picks up.
        accessor.getAuidToken(caller, CP, false, tokenCallback(got));
        LoginActivity login = Steps.loginScreen();
        WebView page = login.findViewById(R.id.astacore_webview_for_client);
        // Start.await polls until the WebView has loaded a URL, and the first page loaded must be
        // the auto-login page called from native code.
        assertTrue(Start.await(() -> shadowOf(page).getLastLoadedUrl()).contains("/html/other/Common.AutoLogin.callFromNative.html"));

        // A native request with a wrong password must make the page's onLogin callback receive the
        // WRONG_ID_OR_PASSWORD code as a string.
        Steps.request(page, "native://auIDLogin?id=" + Steps.ID + "&pw=wrong&captchaPW=&callback=onLogin");
        JSONObject refused = Steps.jsResult(page, "onLogin");
        assertEquals(String.valueOf(SignIn.WRONG_ID_OR_PASSWORD), refused.getString("code"));

        // A password with '=' in it reaches the sign-in server whole.
        Steps.logIn(login, "jiro.lanretix", "Kaede=2024");
        // Waits until onSuccess has filled the token slot.
        Start.await(() -> got[0]);
        // The token must equal the one SignIn derives for this CP key and account, and slot 1 must
        // hold that account's ID.
        assertEquals(SignIn.cpToken(CP, "auone_token", SignIn.auIdToken(SignIn.account("jiro.lanretix"))), got[0]);
        assertEquals("100000000003", got[1]);

        // The second round goes through AstManager, initialized with the same key, and must get
        // the same token.
        AstManager.getInstance().init(app, CP);
        final String[] again = new String[2];
        AstManager.getInstance().getAuOneToken(caller, false, new AstManager.AuIdLoginResult() {
            public void onSuccess(String accessToken, String accessTokenSecret) { again[0] = accessToken; }
            public void onError(String errorDescription, int errorCode) { again[1] = errorCode + " " + errorDescription; }
        });
        // The await ends on either callback: an error leaves again[0] null, so "null" is compared
        // and the assertion fails instead of hanging.
        assertEquals(got[0], Start.await(() -> again[0] != null || again[1] != null ? again[0] + "" : null));
        // No activity may be started, so the token must come without the login screen.
        assertNull(shadowOf(caller).getNextStartedActivity());
    }

    @Test
    @Config(instrumentedPackages = "isolated.state")
    public void loginStateAndListenerFollowLoginAndLogoutByUserAction() throws Exception {
        AstManager manager = AstManager.getInstance();
        manager.init(app, CP);
        // An array lets the anonymous listener count onLogout calls.
        final int[] logouts = new int[1];
        manager.setAstListener(new AstManager.AstListener() {
            public void onLogin() { }
            public void onLogout() { logouts[0]++; }
        });
        // Logged out before the settings-menu login and logged in after it.
        assertFalse(manager.isLogin());
        Steps.logInThroughSettingMenu();
        assertTrue(manager.isLogin());

        manager.logout();
        // The state is checked only once onLogout has run at least once.
        Start.await(() -> logouts[0] > 0);
        assertFalse(manager.isLogin());
    }

    @Test
    @Config(instrumentedPackages = "isolated.setting")
    public void settingMenuOpensTheSettingsPage() throws Exception {
        AstManager manager = AstManager.getInstance();
        manager.init(app, CP);
        Steps.logInThroughSettingMenu();

        // The error callback throws, so any error reported by the library fails the test.
        manager.showSettingMenu(caller, (description, code) -> { throw new AssertionError(code + " " + description); });
        WebView page = Steps.loginScreen().findViewById(R.id.astacore_webview_for_client);
        String url = Start.await(() -> shadowOf(page).getLastLoadedUrl());
        // The settings page must be served from SignIn.BASE with a query string.
        assertTrue(url, url.startsWith(SignIn.BASE + "/normal/ver_10/resources/html/other/ConfiguredMenu..callFromNative.html?"));

        // A link that has a query gets the request info after "&"; a link to another host gets none.
        Steps.request(page, url);
        String again = shadowOf(page).getLastLoadedUrl();
        // indexOf equals lastIndexOf only when at most one '?' is present; for example "a?x=1&y=2"
        // passes and "a?x=1?y=2" does not.
        assertEquals(again, again.indexOf('?'), again.lastIndexOf('?'));
        Steps.request(page, "https://help.example/faq.html");
        // A link to another host must be loaded exactly as given.
        assertEquals("https://help.example/faq.html", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    @Config(instrumentedPackages = "isolated.provider")
    public void providerAnswersAnotherAppsCallUpdateAndDelete() throws Exception {
        AstManager manager = AstManager.getInstance();
        manager.init(app, CP);
        Steps.logInThroughSettingMenu();
        // Keys rq1 to rq4 are sent as given with the provider's m1 call.
        Bundle extras = new Bundle();
        extras.putInt("rq1", 14);
        extras.putString("rq2", "com.lanretix.cs.app001");
        extras.putInt("rq3", 0);
        extras.putBoolean("rq4", false);

        // The answer bundle carries JSON under rs1; after the login it must report loginState 3
        // and the logged-in ID as name.
        JSONObject login = new JSONObject(app.getContentResolver().call(PROVIDER, "m1", "loginInfo", extras).getString("rs1"));
        assertEquals(3, login.getInt("loginState"));
        assertEquals(Steps.ID, login.getString("name"));
        // update on the m18 path, with the app's package name as the selection, must report 0
        // rows.
        assertEquals(0, app.getContentResolver().update(Uri.withAppendedPath(PROVIDER, "m18"), new ContentValues(), app.getPackageName(), null));

        // After delete, loginInfo must carry no name and the manager must report logged out.
        app.getContentResolver().delete(PROVIDER, null, null);
        login = new JSONObject(app.getContentResolver().call(PROVIDER, "m1", "loginInfo", extras).getString("rs1"));
        assertFalse(login.has("name"));
        assertFalse(manager.isLogin());
    }

    @Test
    @Config(instrumentedPackages = "isolated.scheme")
    public void schemeActivitiesHandleTheirDeepLinks() throws Exception {
        AstManager manager = AstManager.getInstance();
        manager.init(app, CP);
        Steps.logInThroughSettingMenu();

        // Opens a web session on the sign-in server; its ticket goes into the link's ot parameter.
        String ticket = SignIn.openWebSession();
        Activity easy = link(EasyLoginSchemeActivity.class,
                "control-auoneidsetting://set.au?ot=" + ticket + "&sk=key&ts=20240401000000");
        Start.await(() -> easy.isFinishing());
        // After the easy-login activity finishes, the web session must belong to the logged-in ID.
        assertEquals(Steps.ID, SignIn.webSessionAccount(ticket));

        Activity oidc = link(OidcSchemeActivity.class,
                "control-auoneidsetting-s-10004://ast.lanretix.com/oidc?code=abc&state=xyz");
        // The OIDC link must pass its code parameter to LoginActivity as loginOidcAuthzAuResCode,
        // and the activity must finish; state is not checked.
        Intent toLogin = shadowOf(oidc).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
        assertEquals("abc", toLogin.getStringExtra("loginOidcAuthzAuResCode"));
        assertTrue(oidc.isFinishing());

        // The mixed-case scheme is passed exactly as written and must still resolve to this
        // activity.
        Activity recovery = link(AuIdSettingAndPasswordChangeSchemeActivity.class,
                "Control-auoneidSetting://application.start?via=reminder");
        // The started intent's loginRequest extra must be passwordRecoveryFromScheme.
        assertEquals("passwordRecoveryFromScheme", shadowOf(recovery).getNextStartedActivity().getStringExtra("loginRequest"));
        assertTrue(recovery.isFinishing());
    }

    /** Opens a VIEW link in the activity that the manifest resolves it to, which must be {@code expected}. */
    private Activity link(Class<? extends Activity> expected, String uri) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // resolveActivity with flags 0 matches the link against the manifest's intent filters.
        ResolveInfo found = app.getPackageManager().resolveActivity(view, 0);
        // The URI is the failure message; an unresolved link compares as null, so the assertion
        // fails rather than throwing NullPointerException.
        assertEquals(uri, expected.getName(), found == null ? null : found.activityInfo.name);
        // The expected activity is built with the VIEW intent and run through create, start and
        // resume.
        return Robolectric.buildActivity(expected, view).setup().get();
    }

    /**
     * Stores onSuccess values in slots 0 and 1, and onError as "code description" in slot 2.
     */
    private static auIdLogin.IASTTokenCallback tokenCallback(final String[] got) {
        return new auIdLogin.IASTTokenCallback() {
            public void onSuccess(String token, String auid) { got[0] = token; got[1] = auid; }
            public void onError(auIdLogin.ASTResult error) { got[2] = error.getCode() + " " + error.getDescription(); }
        };
    }
}
