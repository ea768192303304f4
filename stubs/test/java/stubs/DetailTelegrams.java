// Market server stand-in: the telegrams of the detail part (the app check of the batch-download link, the purchase steps).
package stubs;

import org.w3c.dom.Element;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import stubs.MarketServer.App;
import stubs.MarketServer.Reply;
import stubs.MarketServer.Request;
import stubs.MarketServer.Xml;

/**
 * CheckBuAppList (application_id[]) and CheckBuAppListSingle (application_id): the requested
 * catalogue apps, each marked downloadable on this device (apl_dl_flg 1); unknown IDs are left
 * out, and a member-only app asked for by a non-member answers 566, as PostAppDownload does.
 * And the purchase steps that PostAppDownload answers for a paid app that was not bought.
 */
public class DetailTelegrams {

    public static void register() {
        MarketServer.register("CheckBuAppList", DetailTelegrams::checkApps);
        MarketServer.register("CheckBuAppListSingle", DetailTelegrams::checkApps);
    }

    static Reply checkApps(Request request) throws Exception {
        List<String> ids = new ArrayList<String>(request.params("application_id[]"));
        ids.addAll(request.params("application_id"));
        Xml x = MarketServer.xml().open("applications");
        for (String id : ids) {
            App app = MarketServer.find(id, null);
            if (app == null) {
                continue;
            }
            if (app.get("provide_form").equals("2") && !MarketServer.member) {
                return MarketServer.error(566, "This application is for members only.");
            }
            x.open("application");
            for (Element field : App.children(app.element)) {
                String tag = field.getTagName();
                if (tag.equals("icon_url")) {
                    x.leaf(tag, MarketServer.BASE + App.text(field));
                } else if (!tag.equals("screenshots") && !tag.equals("permissions")) {
                    x.copy(field);
                }
            }
            x.leaf("data_size", MarketServer.apk(app).length()).leaf("apl_dl_flg", 1).close();
        }
        return x.reply();
    }

    /**
     * The purchase steps of a paid app, for a user with no payment method: the agreement (mode 2)
     * with the purchase's transaction; once agreed (agreement 1), the password (mode 3, with its
     * password_info, URL-encoded); once a password is given (security_pass), the wallet's payment
     * choice (mode 6). Any other request, the wallet's own step included, or one that names another
     * transaction, answers 520: the stand-in takes no payment.
     */
    static Reply purchase(Request request, App app) throws Exception {
        String mode = request.param("mode") == null ? "" : request.param("mode");
        String transaction = "T" + app.get("application_id");
        Xml x = MarketServer.xml();
        if (mode.isEmpty()) {
            x.open("purchase").leaf("mode", 2).leaf("transaction_id", transaction)
                    .open("agreement_contents").leaf("title", "Purchase")
                    .leaf("explanation", app.get("application_name") + ": " + app.get("price") + " yen")
                    .leaf("body", "Buy this application?").close();
            return x.reply();
        }
        if (!transaction.equals(request.param("transaction_id"))) {
            return MarketServer.error(520, "The payment was not made.");
        }
        if (mode.equals("2") && "1".equals(request.param("agreement"))) {
            x.open("purchase").leaf("mode", 3).leaf("transaction_id", transaction).close();
            x.open("password_info").leaf("password_kbn", "01");
            String[][] fields = {{"service_name", app.get("application_name")}, {"price", app.get("price")},
                    {"amount", app.get("amount")}, {"member_name", app.get("creator")}, {"charge_to", "No payment method"},
                    {"password_explanation", CoreTelegrams.page("password")}, {"use_explanation", CoreTelegrams.page("payment")}};
            for (String[] field : fields) {
                x.leaf(field[0], URLEncoder.encode(field[1], "UTF-8"));
            }
            return x.reply();
        }
        String password = request.param("security_pass");
        if ((mode.equals("3") || mode.equals("4")) && password != null && !password.isEmpty()) {
            x.open("purchase").leaf("mode", 6).leaf("transaction_id", transaction);
            return x.reply();
        }
        return MarketServer.error(520, "The payment was not made.");
    }
}
