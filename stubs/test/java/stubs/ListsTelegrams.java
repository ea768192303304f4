// Market server stand-in: the telegrams of the my-apps screens and of the monthly services list.
package stubs;

import stubs.MarketServer.App;
import stubs.MarketServer.Reply;
import stubs.MarketServer.Request;
import stubs.MarketServer.Xml;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * The user's apps are those the app names in its request (application_id[], its own list of
 * downloads), those whose download it reported ({@link MarketServer#downloaded}) and those bought
 * ({@link MarketServer#purchased}), less those hidden with SetAppHidden. The monthly services are
 * the catalogue's {@code <pay_service>} entries of the mode asked for.
 */
public class ListsTelegrams {

    /** Application IDs the user hid from the lists (SetAppHidden). */
    public static final Set<String> hidden = Collections.synchronizedSet(new HashSet<String>());

    public static void register() {
        MarketServer.register("MyDownloadList2", request -> myApps(request, false));
        MarketServer.register("BuDownloadList", request -> myApps(request, true));
        MarketServer.register("AccountHistoryList", ListsTelegrams::accountHistory);
        MarketServer.register("SetAppHidden", ListsTelegrams::setAppHidden);
        MarketServer.register("PostPermissionNameList", ListsTelegrams::permissionNames);
        MarketServer.register("GetLinkAppList", ListsTelegrams::linkAppList);
    }

    /** The user's apps in catalogue order; with {@code member}, only the membership apps. */
    static Reply myApps(Request request, boolean member) {
        Set<String> ids = new LinkedHashSet<String>(request.params("application_id[]"));
        ids.addAll(MarketServer.downloaded);
        ids.addAll(MarketServer.purchased);
        Xml x = MarketServer.xml().open("applications");
        int total = 0;
        for (App app : MarketServer.catalogue()) {
            String id = app.get("application_id");
            if (ids.contains(id) && !hidden.contains(id) && (!member || app.get("provide_target").equals("1"))) {
                x.app(app);
                total++;
            }
        }
        return x.close().open("list").leaf("page", 1).leaf("total", total).close().reply();
    }

    /** The packs bought, and the single apps downloaded or bought that are not hidden. */
    static Reply accountHistory(Request request) {
        Xml x = MarketServer.xml().open("pacs");
        for (App pac : MarketServer.packs()) {
            if (MarketServer.purchased.contains(pac.get("pac_id"))) {
                x.open("pac");
                for (String field : new String[] {"pac_id", "pac_name", "price_type", "price", "amount", "cp_name"}) {
                    x.leaf(field, pac.get(field));
                }
                x.close();
            }
        }
        x.close().open("applications");
        for (App app : MarketServer.catalogue()) {
            String id = app.get("application_id");
            if ((MarketServer.downloaded.contains(id) || MarketServer.purchased.contains(id)) && !hidden.contains(id)
                    && app.get("pac_id").isEmpty()) {
                x.app(app);
            }
        }
        return x.reply();
    }

    /** Hides the app from the user's lists; 414 for an app the catalogue does not hold. */
    static Reply setAppHidden(Request request) {
        App app = MarketServer.find(request.param("application_id"), null);
        if (app == null) {
            return MarketServer.error(414, "The application was not found.");
        }
        hidden.add(app.get("application_id"));
        return MarketServer.xml().reply();
    }

    /** The names of the permissions of each app asked for. */
    static Reply permissionNames(Request request) {
        Xml x = MarketServer.xml().open("applications");
        for (String id : request.params("application_id[]")) {
            App app = MarketServer.find(id, null);
            if (app != null) {
                x.open("application").leaf("application_id", id).open("permissions");
                Element permissions = app.child("permissions");
                for (Element permission : permissions == null ? Collections.<Element>emptyList() : App.children(permissions)) {
                    x.leaf("permission_name", new App(permission).get("title"));
                }
                x.close().close();
            }
        }
        return x.reply();
    }

    /** The catalogue's pay services of the mode asked for (1: easy payment). */
    static Reply linkAppList(Request request) {
        Xml x = MarketServer.xml().open("pay_services");
        for (App service : MarketServer.entries("pay_service")) {
            if (service.get("mode").equals(request.param("mode"))) {
                x.open("pay_service").leaf("creator", service.get("creator"))
                        .leaf("service_name", service.get("service_name"))
                        .leaf("url", MarketServer.BASE + service.get("url")).close();
            }
        }
        return x.reply();
    }
}
