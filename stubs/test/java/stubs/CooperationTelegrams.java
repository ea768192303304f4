// Market server stand-in: the telegrams of the cooperation jobs (other apps asking the market for app lists and downloads).
package stubs;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import stubs.MarketServer.App;
import stubs.MarketServer.Reply;
import stubs.MarketServer.Request;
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
        MarketServer.register("GetForceAppList", request -> initialList(1, request));
        MarketServer.register("GetOptionalAppList", request -> initialList(2, request));
        MarketServer.register("GetContractDivideAppList", request -> initialList("1".equals(request.param("apes_flg")) ? 3 : 4, request));
        MarketServer.register("GetPreInstallAppList", request -> initialList(5, request));
        MarketServer.register("InitialAppContents", CooperationTelegrams::initialAppContents);
        MarketServer.register("GetPersonalizedLayout", CooperationTelegrams::personalizedLayout);
        MarketServer.register("InitialSettingVersionCheck", CooperationTelegrams::initialSettingVersionCheck);
        MarketServer.register("initialsetting", CooperationTelegrams::initialSettingApk);
        MarketServer.register("PostInitialSettingAppDownload", CooperationTelegrams::initialSettingDownload);
        MarketServer.register("CheckBuAppListSingleEx", DetailTelegrams::checkApps);
        MarketServer.register("GetUsageInfo", CooperationTelegrams::usageInfo);
        MarketServer.register("GetPersonalizedAppList", CooperationTelegrams::personalizedAppList);
        MarketServer.register("GetBookContents", request -> contents("book_contents", "contents_name", request));
        MarketServer.register("GetVideoContents", request -> contents("video_contents", "title", request));
        MarketServer.register("GetShortcutAppList", request -> appList(recommended(), 1, Integer.MAX_VALUE));
        MarketServer.register("GetAppRestoreList", request -> appList(restorable(), request.intParam("page", 1), request.intParam("num", 25)));
        MarketServer.register("ShortcutAppDownloadList", CooperationTelegrams::appListById);
        MarketServer.register("AppRestoreDownloadList", CooperationTelegrams::appListById);
    }

    /**
     * The user's au services: no electricity contract has supply points and no points are
     * collected, so each part asked for (electric_apes_flg, star_apes_flg "1") comes back empty.
     */
    static Reply usageInfo(Request request) {
        Xml xml = MarketServer.xml();
        if ("1".equals(request.param("electric_apes_flg"))) {
            xml.empty("electricity_usage");
        }
        if ("1".equals(request.param("star_apes_flg"))) {
            xml.open("point_info").leaf("useable_au_id_point", 0).leaf("useable_cmn_point", 0)
                    .leaf("point_useable", 0).close();
        }
        return xml.reply();
    }

    /**
     * The ranking for the user (the au ID of the x-auone-id header; a member has the premium
     * plan): the apps for everyone by their rank.
     */
    static Reply personalizedAppList(Request request) throws Exception {
        List<App> apps = recommended();
        apps.sort(Comparator.comparingInt(app -> Integer.parseInt(app.get("rank"))));
        Xml xml = MarketServer.xml().open("customer").leaf("name", request.header("x-auone-id"))
                .leaf("plan", MarketServer.member ? "premium" : "standard").close().open("applications");
        for (App app : apps) {
            fields(xml.open("application"), app).close();
        }
        return xml.reply();
    }

    /**
     * The catalogue's book or video pass contents whose title holds one of the keyword[] values
     * (ignoring case; without keywords, all of them). With unlimited_flg 1, the books outside the
     * unlimited plan (unlimited_flg 0) are left out; videos carry no such flag.
     */
    static Reply contents(String kind, String title, Request request) {
        Xml xml = MarketServer.xml().open(kind + "_info");
        for (App entry : MarketServer.entries(kind)) {
            boolean matches = request.params("keyword[]").isEmpty();
            for (String keyword : request.params("keyword[]")) {
                matches |= entry.get(title).toLowerCase(Locale.ROOT).contains(keyword.toLowerCase(Locale.ROOT));
            }
            if (!matches || "1".equals(request.param("unlimited_flg")) && entry.get("unlimited_flg").equals("0")) {
                continue;
            }
            xml.open(kind);
            for (Element field : App.children(entry.element)) {
                String tag = field.getTagName();
                if (tag.equals("thumbnail_url") || tag.equals("destination_url")) {
                    xml.leaf(tag, MarketServer.BASE + App.text(field));
                } else {
                    xml.copy(field);
                }
            }
            xml.close();
        }
        return xml.reply();
    }

    /** The apps recommended to everyone: those neither for members only nor sold in packs. */
    static List<App> recommended() {
        List<App> apps = new ArrayList<App>();
        for (App app : MarketServer.catalogue()) {
            if (!app.get("provide_form").equals("2") && !app.get("price_type").equals("5")) {
                apps.add(app);
            }
        }
        return apps;
    }

    /** The apps that the user got before (downloaded or bought), to restore on this device. */
    static List<App> restorable() {
        List<App> apps = new ArrayList<App>();
        for (App app : MarketServer.catalogue()) {
            String id = app.get("application_id");
            if (MarketServer.downloaded.contains(id) || MarketServer.purchased.contains(id)) {
                apps.add(app);
            }
        }
        return apps;
    }

    /**
     * One page of apps with the list's page and total; an app the user may download now (free,
     * or bought) has install_flg 1.
     */
    static Reply appList(List<App> apps, int page, int num) throws Exception {
        Xml xml = MarketServer.xml().open("list").leaf("page", page).leaf("total", apps.size()).close().open("applications");
        for (int i = (page - 1) * num; i >= 0 && i < apps.size() && i < page * num; i++) {
            App app = apps.get(i);
            boolean free = CoreTelegrams.isFree(app) || MarketServer.purchased.contains(app.get("application_id"));
            fields(xml.open("application"), app);
            if (free) {
                xml.leaf("install_flg", 1);
            }
            xml.close();
        }
        return xml.reply();
    }

    /** The apps of the requested IDs as one list page. */
    static Reply appListById(Request request) throws Exception {
        List<App> apps = new ArrayList<App>();
        for (String id : request.params("application_id[]")) {
            App app = MarketServer.find(id, null);
            if (app != null) {
                apps.add(app);
            }
        }
        return appList(apps, 1, Integer.MAX_VALUE);
    }

    /**
     * The initial-setting app's download lists, by delivery kind: 1 forced (the free apps), 2
     * optional (the other apps for everyone), 3 and 4 for instalment contracts (the member apps),
     * 5 preinstalled (the pack apps). Each app carries its delivery kind.
     */
    static Reply initialList(int kind, Request request) throws Exception {
        Xml xml = MarketServer.xml().open("applications");
        for (App app : MarketServer.catalogue()) {
            boolean member = app.get("provide_form").equals("2");
            boolean pack = app.get("price_type").equals("5");
            boolean listed = kind == 1 ? !member && !pack && CoreTelegrams.isFree(app)
                    : kind == 2 ? !member && !pack && !CoreTelegrams.isFree(app)
                    : kind == 5 ? pack : member;
            if (listed) {
                fields(xml.open("application"), app).leaf("delivery_kind", kind).close();
            }
        }
        return xml.reply();
    }

    /** An app's catalogue fields with its icon URL and APK size, inside an open application element. */
    static Xml fields(Xml xml, App app) throws Exception {
        for (Element field : App.children(app.element)) {
            String tag = field.getTagName();
            if (tag.equals("icon_url")) {
                xml.leaf(tag, MarketServer.BASE + App.text(field));
            } else if (!tag.equals("screenshots") && !tag.equals("permissions") && !tag.equals("pac_id")) {
                xml.copy(field);
            }
        }
        return xml.leaf("data_size", MarketServer.apk(app).length());
    }

    /** An app's description for the initial-setting app: terms, contents and screenshots. */
    static Reply initialAppContents(Request request) {
        App app = MarketServer.find(request.param("application_id"), null);
        if (app == null) {
            return MarketServer.error(414, "The application was not found.");
        }
        Xml xml = MarketServer.xml().open("application").leaf("application_id", app.get("application_id"))
                .leaf("terms", "Terms of use of " + app.get("application_name")).leaf("contents", app.get("contents"))
                .open("screenshots");
        for (Element shot : App.children(app.child("screenshots"))) {
            xml.leaf("screenshot", MarketServer.BASE + App.text(shot));
        }
        return xml.reply();
    }

    /** The home layout of the requested type (1 production, 2 staging). */
    static Reply personalizedLayout(Request request) {
        String type = request.param("layout_type");
        return MarketServer.xml().open("layout_info").leaf("type", type)
                .leaf("layout", "2".equals(type) ? "staging" : "production").reply();
    }

    /** The carrier's initial-setting app. */
    static final String INITIAL_SETTING = "com.lanretix.android.auinitialsetting";

    /** The newest version code of the initial-setting app: none unless a test releases one. */
    public static volatile Integer initialSettingVersion = null;

    /** Whether a newer initial-setting app than the running one is out, with its download. */
    static Reply initialSettingVersionCheck(Request request) {
        boolean must = INITIAL_SETTING.equals(request.param("package_name")) && initialSettingVersion != null
                && initialSettingVersion > request.intParam("application_version", 0);
        Xml xml = MarketServer.xml().open("versionup").leaf("must", must);
        if (must) {
            xml.leaf("application_id", "initialsetting").leaf("version", initialSettingVersion)
                    .leaf("url", MarketServer.BASE + "apk/initialsetting").leaf("dt", "dt-initialsetting-" + initialSettingVersion);
        }
        return xml.reply();
    }

    /** GET /apk/initialsetting: the initial-setting app's APK at its newest version. */
    static Reply initialSettingApk(Request request) throws Exception {
        if (initialSettingVersion == null) {
            return Reply.status(404);
        }
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element app = document.createElement("application");
        String[][] fields = {{"package_name", INITIAL_SETTING}, {"application_name", "Initial setting"},
                {"application_version", String.valueOf(initialSettingVersion)}, {"application_version_code", String.valueOf(initialSettingVersion)}};
        for (String[] field : fields) {
            app.appendChild(document.createElement(field[0])).setTextContent(field[1]);
        }
        return new Reply(200, "application/vnd.android.package-archive", Files.readAllBytes(MarketServer.apk(new App(app)).toPath()));
    }

    /**
     * The download of an app that the initial-setting app asks for, as PostAppDownload hands it
     * out: free apps, and paid ones once bought; member apps to members.
     */
    static Reply initialSettingDownload(Request request) throws Exception {
        App app = MarketServer.find(request.param("application_id"), null);
        if (app == null) {
            return MarketServer.error(414, "The application was not found.");
        }
        if (app.get("provide_form").equals("2") && !MarketServer.member) {
            return MarketServer.error(566, "This application is for members only.");
        }
        if (!CoreTelegrams.isFree(app) && !MarketServer.purchased.contains(app.get("application_id"))) {
            return MarketServer.error(520, "The payment was not made.");
        }
        return MarketServer.xml().open("dl").leaf("dl_url", MarketServer.BASE + "apk/" + app.get("application_id"))
                .leaf("install_location", 0).leaf("binary_hash", MarketServer.md5(MarketServer.apk(app)))
                .leaf("delivery_root_type", 1).leaf("dt", "dt-" + app.get("application_id")).leaf("copyprotection", 0)
                .leaf("application_id", app.get("application_id")).leaf("package_name", app.get("package_name"))
                .leaf("application_version_code", app.get("application_version_code")).reply();
    }

    /**
     * The preinstalled apps that the market keeps up to date (the free catalogue apps), each with
     * its download URL as PostAppDownload gives it.
     */
    static Reply sdaAppList(Request request) {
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
    static Reply appsById(Request request) {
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
    static Reply packageInfoList(Request request) throws Exception {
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
