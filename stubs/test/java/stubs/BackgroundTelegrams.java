// Market server stand-in: the telegrams of the background jobs (silent update, pass-app removal, new packs, usage log).
package stubs;

import stubs.MarketServer.App;
import stubs.MarketServer.Reply;
import stubs.MarketServer.Request;
import stubs.MarketServer.Xml;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.List;

/**
 * GetSilentAppList: the catalogue apps that may update silently ({@code <silent_update>1}), with
 * their download URLs. UpdateInfo: the user's apps, as the my-apps list has them. GetNewPacApp:
 * the packs the user holds (one of its apps bought) with their apps. DeleteBuAppList: the
 * member-only apps on the device or in the user's list, with the signature of their catalogue
 * certificate; 404 when there are none. StartBuAppDelete and FinishBuAppDelete
 * acknowledge the removal. PostAppUsingLog takes the usage log (one log_date[] per package_name[]).
 */
public class BackgroundTelegrams {

    public static void register() {
        MarketServer.register("GetSilentAppList", BackgroundTelegrams::silentAppList);
        MarketServer.register("UpdateInfo", request -> ListsTelegrams.myApps(request, false));
        MarketServer.register("GetNewPacApp", BackgroundTelegrams::newPacApp);
        MarketServer.register("DeleteBuAppList", BackgroundTelegrams::deleteBuAppList);
        MarketServer.register("StartBuAppDelete", BackgroundTelegrams::acknowledge);
        MarketServer.register("FinishBuAppDelete", BackgroundTelegrams::acknowledge);
        MarketServer.register("PostAppUsingLog", request -> {
            int logs = request.params("package_name[]").size();
            return logs == 0 || logs != request.params("log_date[]").size()
                    ? MarketServer.error(400, "Bad usage log.") : MarketServer.xml().reply();
        });
    }

    static Reply silentAppList(Request request) {
        Xml x = MarketServer.xml().open("update_applications");
        for (App app : MarketServer.catalogue()) {
            if (app.get("silent_update").equals("1")) {
                fields(x.open("application"), app).leaf("dl_url", MarketServer.BASE + "apk/" + app.get("application_id"))
                        .leaf("copyprotection", 0).leaf("install_location", 0).close();
            }
        }
        return x.close().reply();
    }

    /** The fields of an app that the update telegrams carry. */
    static Xml fields(Xml x, App app) {
        for (String field : new String[] {"application_id", "application_name", "package_name", "application_version",
                "application_version_code", "price_type", "price", "provide_target", "provide_form", "creator"}) {
            x.leaf(field, app.get(field));
        }
        return x;
    }

    static Reply newPacApp(Request request) {
        Xml x = MarketServer.xml().open("pacs");
        for (App pac : MarketServer.packs()) {
            boolean held = false;
            for (App app : MarketServer.catalogue()) {
                held |= app.get("pac_id").equals(pac.get("pac_id")) && MarketServer.purchased.contains(app.get("application_id"));
            }
            if (held) {
                x.open("pac").leaf("pac_id", pac.get("pac_id")).leaf("pac_name", pac.get("pac_name")).open("applications");
                for (App app : MarketServer.catalogue()) {
                    if (app.get("pac_id").equals(pac.get("pac_id"))) {
                        x.app(app);
                    }
                }
                x.close().close();
            }
        }
        return x.close().reply();
    }

    static Reply deleteBuAppList(Request request) throws Exception {
        List<String> installed = request.params("package_name[]");
        List<String> ids = request.params("application_id[]");
        Xml x = MarketServer.xml().open("applications");
        int count = 0;
        for (App app : MarketServer.catalogue()) {
            if (app.get("provide_form").equals("2")
                    && (installed.contains(app.get("package_name")) || ids.contains(app.get("application_id")))) {
                fields(x.open("application"), app).leaf("icon_url", MarketServer.BASE + app.get("icon_url"))
                        .leaf("signature", signature(app)).close();
                count++;
            }
        }
        return count == 0 ? MarketServer.error(404, "No applications to delete.") : x.close().reply();
    }

    /** The RSA modulus (lower-case hex) of the app's catalogue certificate, as the app compares it; "" without one. */
    static String signature(App app) throws Exception {
        if (app.get("certificate").isEmpty()) {
            return "";
        }
        byte[] der = Base64.getDecoder().decode(app.get("certificate"));
        return ((RSAPublicKey) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(der)).getPublicKey()).getModulus().toString(16);
    }

    static Reply acknowledge(Request request) {
        return request.params("application_id[]").isEmpty() ? MarketServer.error(400, "No application_id.")
                : MarketServer.xml().reply();
    }
}
