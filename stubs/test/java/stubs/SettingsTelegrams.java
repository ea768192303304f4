// Market server stand-in: the telegrams of the settings part (login alias, bad report, membership join and leave) and the market's own APK.
package stubs;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import stubs.MarketServer.App;
import stubs.MarketServer.Reply;
import stubs.MarketServer.Request;
import stubs.MarketServer.Xml;
import stubs.ast.SignIn;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The settings part's telegrams. The user is known by the login token the app sends
 * (x-auone-token, issued by the sign-in stand-in for an account of stubs/ast/signin.json).
 * Joining the membership is answered unpaid: the agreement is asked for, and once agreed the
 * payment is not made (520). Leaving ends the membership of a member ({@link MarketServer#member}).
 */
public class SettingsTelegrams {

    public static void register() {
        MarketServer.register("GetAliasAuOneId", SettingsTelegrams::aliasAuOneId);
        MarketServer.register("SendBadReport", SettingsTelegrams::badReport);
        MarketServer.register("ContractPremium", SettingsTelegrams::contract);
        MarketServer.register("GetCancelAccount", SettingsTelegrams::cancelAccount);
        MarketServer.register("CancelContBu", SettingsTelegrams::cancel);
        MarketServer.register("CancelContPremium", SettingsTelegrams::cancel);
        MarketServer.register("market", SettingsTelegrams::marketApk);
    }

    /** The user's login ID (alias) and au ID; 533 when the token is no account's. */
    static Reply aliasAuOneId(Request request) throws Exception {
        JSONObject account = account(request.header("x-auone-token"));
        if (account == null) {
            return MarketServer.error(533, "Log in again.");
        }
        return MarketServer.xml().open("auone_id").leaf("alias_auone_id", account.getString("id"))
                .leaf("system_auone_id", account.getString("auid")).close().reply();
    }

    /** Takes a report on a catalogue app for one of the listed reasons. */
    static Reply badReport(Request request) {
        if (MarketServer.find(request.param("application_id"), null) == null) {
            return MarketServer.error(414, "The application was not found.");
        }
        if (!"91 92 93 94 99".contains(String.valueOf(request.param("report_id")))
                || request.param("report_detail") == null || request.param("report_detail").isEmpty()) {
            return MarketServer.error(400, "The report is not complete.");
        }
        return MarketServer.xml().reply();
    }

    /** Joining: the agreement first (mode 2); the agreed payment is not made (520). */
    static Reply contract(Request request) {
        if (MarketServer.member) {
            return membership(MarketServer.xml()).reply();
        }
        if ("1".equals(request.param("agreement"))) {
            return MarketServer.error(520, "The payment was not made.");
        }
        Xml x = membership(MarketServer.xml());
        x.open("purchase").leaf("mode", 2).leaf("transaction_id", "B" + System.currentTimeMillis())
                .leaf("bu_entry_id", "E1").open("agreement_contents").leaf("title", "Membership")
                .leaf("explanation", "500 yen a month").leaf("body", "Join the membership?").close().close();
        return x.reply();
    }

    static Xml membership(Xml x) {
        return x.open("bu_contract").leaf("bu_flg", MarketServer.member ? 1 : 9).leaf("app_log_flg", 0)
                .leaf("access_time", CoreTelegrams.now()).close();
    }

    /** Whether the user may leave now (cancel_account_flg 1: no security password asked); 566 for a non-member. */
    static Reply cancelAccount(Request request) {
        if (!MarketServer.member) {
            return MarketServer.error(566, "You are not a member.");
        }
        return MarketServer.xml().open("cancel_account").leaf("cancel_account_flg", 1).close().reply();
    }

    /** Leaving: a member's membership ends. */
    static Reply cancel(Request request) {
        if (!MarketServer.member) {
            return MarketServer.error(520, "You are not a member.");
        }
        MarketServer.member = false;
        return MarketServer.xml().reply();
    }

    /** GET /apk/market: the market's own APK at the newest version that CheckVersion offers. */
    public static Reply marketApk(Request request) throws Exception {
        String version = CoreTelegrams.marketVersion;
        if (version == null) {
            return Reply.status(404);
        }
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element market = document.createElement("application");
        String[][] fields = {{"package_name", "com.lanretix.market"}, {"application_name", "Market"},
                {"application_version", version}, {"application_version_code", String.valueOf(1000 + Integer.parseInt(version.replace(".", "")))}};
        for (String[] field : fields) {
            market.appendChild(document.createElement(field[0])).setTextContent(field[1]);
        }
        byte[] apk = Files.readAllBytes(MarketServer.apk(new App(market)).toPath());
        return new Reply(200, "application/vnd.android.package-archive", apk);
    }

    /** The account of signin.json whose token for one of its CP IDs this is. */
    static JSONObject account(String token) throws Exception {
        JSONArray accounts;
        try (InputStream in = SignIn.class.getResourceAsStream("/stubs/ast/signin.json")) {
            accounts = new JSONObject(new String(MarketServer.readAll(in), StandardCharsets.UTF_8)).getJSONArray("accounts");
        }
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.getJSONObject(i);
            for (Iterator<String> cp = SignIn.cpIds().keys(); cp.hasNext(); ) {
                if (SignIn.cpToken(cp.next(), "auone_token", SignIn.auIdToken(account)).equals(token)) {
                    return account;
                }
            }
        }
        return null;
    }
}
