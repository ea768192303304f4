// Market server stand-in: the telegrams of the cooperation jobs (other apps asking the market for app lists and downloads).
package stubs;

import stubs.MarketServer.App;
import stubs.MarketServer.Xml;

/**
 * Telegrams that the initial-setting, easy-setting, backup-restore and basic-home cooperation
 * send. Each reply is computed from the request and the catalogue.
 */
public class CooperationTelegrams {

    public static void register() {
        MarketServer.register("PackageInfoList", CooperationTelegrams::packageInfoList);
        MarketServer.register("PackageInfoListMinVersion", CooperationTelegrams::packageInfoList);
        MarketServer.register("GetSdaAppList", CooperationTelegrams::sdaAppList);
        MarketServer.register("BackupAppList", CooperationTelegrams::appsById);
        MarketServer.register("BackupAppListMinVersion", CooperationTelegrams::appsById);
    }

    /**
     * The preinstalled apps that the market keeps up to date (the free catalogue apps), each with
     * its download URL as PostAppDownload gives it.
     */
    static MarketServer.Reply sdaAppList(MarketServer.Request request) {
        Xml xml = MarketServer.xml().open("applications");
        for (App app : MarketServer.catalogue()) {
            if (CoreTelegrams.isFree(app)) {
                xml.open("application").leaf("application_id", app.get("application_id"))
                        .leaf("application_name", app.get("application_name")).leaf("package_name", app.get("package_name"))
                        .leaf("application_version_code", app.get("application_version_code"))
                        .leaf("dl_url", MarketServer.BASE + "apk/" + app.get("application_id"))
                        .leaf("copyprotection", 0).leaf("install_location", 0).close();
            }
        }
        return xml.reply();
    }

    /** The catalogue apps of the requested application IDs, in request order; unknown IDs are left out. */
    static MarketServer.Reply appsById(MarketServer.Request request) {
        Xml xml = MarketServer.xml().open("applications");
        for (String id : request.params("application_id[]")) {
            App app = MarketServer.find(id, null);
            if (app != null) {
                xml.app(app);
            }
        }
        return xml.reply();
    }

    /**
     * One application per requested package: a catalogue app is on sale (application_status 1)
     * and downloadable unless it is paid and not bought; an unknown package is not on sale.
     */
    static MarketServer.Reply packageInfoList(MarketServer.Request request) throws Exception {
        Xml xml = MarketServer.xml().open("applications");
        for (String pkg : request.params("package_name[]")) {
            App app = MarketServer.find(null, pkg);
            xml.open("application").leaf("package_name", pkg);
            if (app == null) {
                xml.leaf("application_status", 0).leaf("download_status", 0);
            } else {
                String id = app.get("application_id");
                boolean free = app.get("price_type").equals("1");
                xml.leaf("application_id", id).leaf("application_version", app.get("application_version"))
                        .leaf("data_size", MarketServer.apk(app).length()).leaf("application_status", 1)
                        .leaf("download_status", free || MarketServer.purchased.contains(id) ? 1 : 0);
            }
            xml.close();
        }
        return xml.reply();
    }
}
