// Market server stand-in: the telegrams of the start part (the consent details of the user-agreement link).
package stubs;

import org.w3c.dom.Element;

import stubs.MarketServer.App;
import stubs.MarketServer.Reply;
import stubs.MarketServer.Request;
import stubs.MarketServer.Xml;

/**
 * PostAppConsentDetailUrl: the consent details of the requested apps, from the
 * {@code <user_information>} of their catalogue entries (the privacy-policy form, applications_type2);
 * 404 when none of them has any.
 */
public class StartTelegrams {

    public static void register() {
        MarketServer.register("PostAppConsentDetailUrl", StartTelegrams::consentDetail);
    }

    static Reply consentDetail(Request request) {
        Xml x = MarketServer.xml().open("applications_type2");
        int count = 0;
        for (String id : request.params("application_id[]")) {
            App app = MarketServer.find(id, null);
            Element info = app == null ? null : app.child("user_information");
            if (info == null) {
                continue;
            }
            x.open("application").leaf("application_id", id).leaf("application_name", app.get("application_name"))
                    .leaf("creator", app.get("creator")).leaf("icon_url", MarketServer.BASE + app.get("icon_url"));
            x.open("user_information");
            for (Element field : App.children(info)) {
                if (field.getTagName().equals("detail_url")) {
                    x.leaf("detail_url", MarketServer.BASE + App.text(field));
                } else {
                    x.copy(field);
                }
            }
            x.close().close();
            count++;
        }
        return count == 0 ? MarketServer.error(404, "No consent.") : x.reply();
    }
}
