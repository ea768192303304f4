// Market server stand-in: the licence, monthly-billing, in-app item, sub ID and CP token telegrams of the ALML service.
package stubs;

import stubs.MarketServer.App;
import stubs.MarketServer.Reply;
import stubs.MarketServer.Request;
import stubs.MarketServer.Xml;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The telegrams that the ALML service and its screens send for other apps. The plans and items
 * that the catalogue's apps sell are listed here. Everything is answered unpaid: the user is a
 * non-member in the licence check unless a test sets {@link MarketServer#member}, no plan is
 * subscribed and no item bought, so a payment ends at its payment page with an error and a
 * receipt is never found.
 */
public class LicenceTelegrams {

    /** Monthly plans: package name, price, price with tax. */
    static final String[][] PLANS = {{"org.sample.starmap", "200", "220"}};

    /** In-app items: item ID, package name, name, item_flg (1 consumable, 2 permanent), price, price with tax, count. */
    static final String[][] ITEMS = {
            {"I000000000001", "org.sample.starmap", "Star Chart", "1", "120", "132", "1"},
            {"I000000000002", "org.sample.starmap", "Night Mode", "2", "240", "264", "1"}};

    /** Where the payment page hands the result back to the app (the app's own handle URL). */
    static final String PAYMENT_RESULT_URL = "https://app.au-market.com/";

    public static void register() {
        MarketServer.register("PostLicenseAuth", LicenceTelegrams::licenseAuth);
        MarketServer.register("PostLicenseAuthOpen", LicenceTelegrams::licenseAuth);
        MarketServer.register("GetMonthlyBilling", LicenceTelegrams::monthlyBilling);
        MarketServer.register("ContractMonthlyBilling", LicenceTelegrams::contractMonthlyBilling);
        MarketServer.register("GetItemAccount", LicenceTelegrams::itemAccount);
        MarketServer.register("MakeOutItemReceipt", request -> MarketServer.error(404, "No receipt."));
        MarketServer.register("BuyItemMultiPay", LicenceTelegrams::buyItemMultiPay);
        MarketServer.register("multipay", LicenceTelegrams::paymentPage);
        MarketServer.register("GetSubId", request -> MarketServer.xml().leaf("sub_id", "05" + digest(user(request)).substring(0, 8)).reply());
        MarketServer.register("GetAuOneToken", LicenceTelegrams::auOneToken);
    }

    /** The licence of a catalogue app for the user: a non-member (apass_status 2) unless a test makes the user a member. */
    static Reply licenseAuth(Request request) throws Exception {
        String packageName = request.param("package_name");
        if (MarketServer.find(null, packageName) == null) {
            return MarketServer.error(535, "No licence for this application.");
        }
        boolean member = MarketServer.member;
        SimpleDateFormat jst = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT);
        jst.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        String created = jst.format(new Date());
        Xml x = MarketServer.xml();
        x.open("license").leaf("seed", digest(packageName + ":" + request.param("seed") + ":" + user(request) + ":" + member))
                .leaf("create_time", created).close();
        x.leaf("specified_id_flg", 9);
        x.open("specified_id_result").leaf("account_status", 1).leaf("apass_status", member ? 1 : 2)
                .leaf("lifelog_status", 0).leaf("license_result", 0).leaf("apass_status_org", member ? 1 : 0).close();
        x.open("passday_info").leaf("rs_type", 1).leaf("passday_aplflg", 0).leaf("passday_start", "").leaf("passday_end", "").close();
        x.open("link_type").leaf("au_flg", 1).leaf("uq_flg", 0).close();
        return x.reply();
    }

    /** The user's monthly plan of the app: billing 1 once subscribed, else 9 (not charged). */
    static Reply monthlyBilling(Request request) {
        App app = MarketServer.find(null, request.param("package_name"));
        String[] plan = plan(request.param("package_name"));
        if (app == null || plan == null) {
            return MarketServer.error(404, "No monthly plan.");
        }
        Xml x = MarketServer.xml();
        x.open("monthly_billing").leaf("billing", MarketServer.purchased.contains(app.get("application_id")) ? 1 : 9)
                .leaf("price", plan[1]).leaf("first_account", 9).leaf("amount", plan[2]).close();
        return x.app(app).reply();
    }

    /** Asks for the agreement first; the agreed payment is not made (520). */
    static Reply contractMonthlyBilling(Request request) {
        App app = MarketServer.find(request.param("application_id"), request.param("package_name"));
        String[] plan = plan(request.param("package_name"));
        if (app == null || plan == null) {
            return MarketServer.error(404, "No monthly plan.");
        }
        if ("1".equals(request.param("agreement"))) {
            return MarketServer.error(520, "The payment was not made.");
        }
        Xml x = MarketServer.xml();
        x.open("purchase").leaf("mode", 2).leaf("transaction_id", "M" + app.get("application_id"))
                .open("agreement_contents").leaf("title", "Monthly plan")
                .leaf("explanation", app.get("application_name") + ": " + plan[2] + " yen a month")
                .leaf("body", "Subscribe to this plan?").close().close();
        return x.reply();
    }

    static Reply itemAccount(Request request) {
        String[] item = item(request.param("item_id"), request.param("package_name"));
        if (item == null) {
            return MarketServer.error(404, "No such item.");
        }
        Xml x = MarketServer.xml();
        x.open("item").leaf("item_id", item[0]).leaf("item_name", item[2]).leaf("item_flg", item[3])
                .leaf("price", item[4]).leaf("validity_count", item[6]).leaf("validity_term", 0).leaf("amount", item[5]).close();
        return x.reply();
    }

    /** Hands the purchase to the payment page (mode 3), which cannot take the payment. */
    static Reply buyItemMultiPay(Request request) {
        String[] item = item(request.param("item_id"), request.param("package_name"));
        if (item == null) {
            return MarketServer.error(404, "No such item.");
        }
        Xml x = MarketServer.xml();
        x.open("purchase").leaf("mode", 3).leaf("transaction_id", "P" + item[0])
                .leaf("redirect_url", MarketServer.BASE + "multipay/" + item[0]).close();
        return x.reply();
    }

    /** The payment page: no payment is taken, so it returns the app to its handle URL with an error result. */
    static Reply paymentPage(Request request) {
        String transaction = "P" + request.path.substring(request.path.lastIndexOf('/') + 1);
        return Reply.status(302).header("Location", PAYMENT_RESULT_URL + "?X-ResultCd=MPL09001&transactionId=" + transaction);
    }

    /** A CP's token for the user, derived from the CP and the user. */
    static Reply auOneToken(Request request) throws Exception {
        String base = request.param("cp_id") + ":" + request.param("cp_key") + ":" + user(request);
        return MarketServer.xml().leaf("cp_auone_token", "cpt-" + digest(base).substring(0, 24))
                .leaf("cp_auone_token_secret", "cps-" + digest("secret:" + base).substring(0, 24)).reply();
    }

    static String user(Request request) {
        String id = request.header("x-auone-id");
        return id == null ? "" : id;
    }

    static String[] plan(String packageName) {
        for (String[] plan : PLANS) {
            if (plan[0].equals(packageName)) {
                return plan;
            }
        }
        return null;
    }

    static String[] item(String itemId, String packageName) {
        for (String[] item : ITEMS) {
            if (item[0].equals(itemId) && item[1].equals(packageName)) {
                return item;
            }
        }
        return null;
    }

    static String digest(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
