package com.lanretix.market;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.lanretix.android.ast.ASTaCore.aSTLoginInfo;
import com.lanretix.android.ast.client.login.LoginActivity;
import com.lanretix.android.ast.client.loginstatus.auIdAliasName;
import com.lanretix.market.auth.ast.AstManager;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;

import stubs.MarketServer;
import stubs.ast.CoreStore;
import stubs.ast.ResourceServer;
import stubs.ast.SignIn;

/** What the tests' user does on the device (logging in, answering dialogs) and reads off it. */
public final class Steps {

    /** The first account of the sign-in stand-in. */
    public static final String ID = "taro.lanretix";
    public static final String PASSWORD = "Sakura2024";
    /** The market's CP ID at the login core (the market server's market_consumer_key). */
    public static final String MARKET_CP = "stub-consumer-key";

    private Steps() {
    }

    /**
     * The market's setting menu without a login: the token request that it makes opens the login
     * screen, where the user logs in.
     */
    public static void logInThroughSettingMenu() throws Exception {
        MarketServer.start();
        ResourceServer.start();
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        AstManager.getInstance().init(RuntimeEnvironment.getApplication(), MARKET_CP);
        AstManager.getInstance().showSettingMenu(caller, (description, code) -> {
            throw new AssertionError(code + " " + description);
        });
        logIn(loginScreen());
        Start.await(() -> AstManager.getInstance().isLogin());
    }

    /** The login screen that the app started, once it has. */
    public static LoginActivity loginScreen() throws Exception {
        Intent next = Start.await(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, next).setup().get();
    }

    /**
     * What the login page and the two-step page do for ID and password: auIDLogin, the two-step
     * page's redirect (fetched from the server stand-in), saveAuID, then applicationContinue, after
     * which the login screen brings the market back (BackToChildActivity).
     */
    public static void logIn(LoginActivity login) throws Exception {
        logIn(login, ID, PASSWORD);
    }

    /** {@link #logIn(LoginActivity)} with another account of the sign-in stand-in. */
    public static void logIn(LoginActivity login, String id, String password) throws Exception {
        WebView page = login.findViewById(com.lanretix.android.ast.R.id.astacore_webview_for_client);
        WebView core = login.findViewById(com.lanretix.android.ast.R.id.astacore_webview_for_core);
        request(page, "native://auIDLogin?id=" + id + "&pw=" + password + "&captchaPW=&callback=onLogin");
        String twoStep = Start.await(() -> {
            String url = shadowOf(core).getLastLoadedUrl();
            return url != null && url.startsWith(SignIn.BASE) ? url : null;
        });
        HttpURLConnection connection = (HttpURLConnection) new URL(twoStep).openConnection();
        connection.setInstanceFollowRedirects(false);
        request(core, connection.getHeaderField("Location"));
        assertEquals("2800", jsResult(page, "onLogin").getString("code"));
        request(page, "native://saveAuID?callback=onSaved");
        assertEquals("2800", jsResult(page, "onSaved").getString("code"));
        request(page, "native://applicationContinue?callback=onContinue");
        Application app = RuntimeEnvironment.getApplication();
        Start.await(() -> shadowOf(app).getNextStartedActivity());
        while (shadowOf(app).getNextStartedActivity() != null) {
            // the activities that the login left behind
        }
    }

    /** A request of a login page to the app (a native:// address). */
    public static void request(WebView page, String url) {
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
    }

    /** The result that the page's callback received. */
    public static JSONObject jsResult(WebView page, String callback) throws Exception {
        String call = Start.await(() -> {
            String url = shadowOf(page).getLastLoadedUrl();
            return url != null && url.startsWith("javascript:" + callback + "(") ? url : null;
        });
        page.loadUrl("about:blank");
        return new JSONObject(call.substring(call.indexOf('(') + 1, call.lastIndexOf(')')));
    }

    /**
     * The device's au ID login, as the login core keeps it once the user has logged in to the
     * market, which has run before: its login core is set up.
     */
    public static void storedLogin(String id) throws Exception {
        JSONObject account = SignIn.account(id);
        JSONObject state = CoreStore.read();
        state.put("account", new JSONObject().put("id", id).put("auid", account.optString("auid"))
                .put("token", SignIn.auIdToken(account)));
        // The market's own CP token, issued when the user logged in to the market.
        CoreStore.child(state, "tokens").put(MARKET_CP, new JSONObject().put("type", "auone_token")
                .put("token", SignIn.cpToken(MARKET_CP, "auone_token", SignIn.auIdToken(account)))
                .put("secret", account.optString("auid")).put("app", CoreStore.ownPackage()).put("date", System.currentTimeMillis()));
        CoreStore.app(state, CoreStore.ownPackage()).put("loginState", aSTLoginInfo.FULL_LOGIN).put("serviceType", 0)
                .put("root", CoreStore.ownPackage()).put("name", id).put("loginDate", System.currentTimeMillis()).put("agree", true);
        CoreStore.write(state);
        // What the login library keeps of the login: the au ID's alias (stored hashed, format 1).
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("com.lanretix.android.ast.auid_alias", Context.MODE_PRIVATE).edit().putInt("version", 1).commit();
        auIdAliasName.getInstance().setAliasName(app, id);
        AstManager.getInstance().init(app, MARKET_CP);
        Start.await(() -> AstManager.getInstance().isLogin());
    }

    /** The dialog shown last, if it is showing and holds the text (or shows the page). */
    public static Dialog shown(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && texts(dialog.getWindow().getDecorView()).contains(text) ? dialog : null;
    }

    /** Presses a button of the dialog that shows the text, once it shows. */
    public static void answer(String text, int button) throws Exception {
        ((AlertDialog) Start.await(() -> shown(text))).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the dialog's web view reports when its page has loaded, which Robolectric never loads. */
    public static void pageLoaded(Dialog dialog) {
        WebView page = page(dialog.getWindow().getDecorView());
        if (page != null) {
            shadowOf(page).getWebViewClient().onPageFinished(page, page.getUrl());
        }
    }

    /** The web view in the view, or null. */
    public static WebView page(View view) {
        WebView page = view instanceof WebView ? (WebView) view : null;
        for (int i = 0; page == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            page = page(((ViewGroup) view).getChildAt(i));
        }
        return page;
    }

    /** What the view and the visible views in it show, one a line: the texts, and the web pages' addresses. */
    public static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        StringBuilder texts = new StringBuilder();
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof WebView && ((WebView) view).getUrl() != null) {
            texts.append("[page] ").append(((WebView) view).getUrl()).append('\n');
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }

    /** Puts an app on the device, as if it came preinstalled, signed with the base64 certificate if one is given. */
    public static void install(String packageName, int versionCode, String certificate) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.setLongVersionCode(versionCode);
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        if (certificate != null) {
            info.signatures = new Signature[] {new Signature(Base64.getDecoder().decode(certificate))};
            info.signingInfo = new SigningInfo();
            shadowOf(info.signingInfo).setSignatures(info.signatures);
        }
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** The version code of the installed app, or -1. */
    public static int versionCode(String packageName) {
        try {
            return RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    /** The alarm that the app set for the receiver, or null. */
    public static ShadowAlarmManager.ScheduledAlarm alarm(Class<?> receiver) {
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent() != null && receiver.getName().equals(intent.getComponent().getClassName())) {
                return alarm;
            }
        }
        return null;
    }
}
