// Market server stand-in: the telegrams of the detail part (the app check of the batch-download link).
package stubs;

import org.w3c.dom.Element;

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
}
