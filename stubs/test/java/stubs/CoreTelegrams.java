// Market server stand-in: the start-sequence, catalogue and download telegrams, pages, images and APKs.
package stubs;

import stubs.MarketServer.App;
import stubs.MarketServer.Reply;
import stubs.MarketServer.Request;
import stubs.MarketServer.Xml;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

/**
 * The telegrams of the start sequence and the catalogue. Market tokens are issued by
 * GetMarketAuth/UpdateMarketAuth; the user is not a member unless {@link MarketServer#member};
 * a paid app is handed out only once it is in {@link MarketServer#purchased}, else
 * PostAppDownload answers the purchase steps, which end unpaid.
 */
public class CoreTelegrams {

    /** Apps per list page (a test may lower it to page through the few catalogue apps). */
    public static int pageSize = 20;

    private static int tokens;
    private static volatile String appLogFlag = "0";
    private static volatile String importantInfoShown = "0";

    public static void register() {
        MarketServer.register("CheckVersion", CoreTelegrams::checkVersion);
        MarketServer.register("GetMarketUpdateTime", request -> updateInfo(MarketServer.xml(), request).reply());
        MarketServer.register("GetMarketAuth", CoreTelegrams::marketAuth);
        MarketServer.register("UpdateMarketAuth", CoreTelegrams::marketAuth);
        MarketServer.register("PostMarketAuth", request -> MarketServer.xml().reply());
        MarketServer.register("GetBuContractStatus", CoreTelegrams::buContractStatus);
        MarketServer.register("GetNoticeInfo", CoreTelegrams::noticeInfo);
        MarketServer.register("PostImportantInfDisp", request -> {
            importantInfoShown = "1";
            return MarketServer.xml().reply();
        });
        MarketServer.register("SetAppLogAgreemnt", CoreTelegrams::appLogAgreement);
        MarketServer.register("GetAppList", CoreTelegrams::appList);
        MarketServer.register("GetAppRanking", CoreTelegrams::appList);
        MarketServer.register("GetPersonalizedRecommend", CoreTelegrams::appList);
        MarketServer.register("Search", CoreTelegrams::search);
        MarketServer.register("GetApplicationDetail", CoreTelegrams::detail);
        MarketServer.register("GetApplicationDetailByPackage", CoreTelegrams::detail);
        MarketServer.register("GetPermissionList", CoreTelegrams::permissionList);
        MarketServer.register("GetRelateRecommended", CoreTelegrams::relateRecommend);
        MarketServer.register("GetPacAppList", CoreTelegrams::pacAppList);
        MarketServer.register("PostAppDownloadFg", CoreTelegrams::postAppDownload);
        MarketServer.register("PostAppDownloadBg", CoreTelegrams::postAppDownload);
        MarketServer.register("GetDownloadResult", request -> {
            MarketServer.downloaded.add(request.param("application_id"));
            return MarketServer.xml().reply();
        });
        MarketServer.register("SendDownloadCount", request -> MarketServer.xml().reply());
        MarketServer.register("apk", CoreTelegrams::apkFile);
        MarketServer.register("img", CoreTelegrams::image);
        MarketServer.register("web", CoreTelegrams::page);
    }

    /**
     * The newest market version (a version name): the one the app runs unless a test or the start
     * command (-DmarketVersion) releases a newer one, which CheckVersion then offers.
     */
    public static volatile String marketVersion = null;

    static Reply checkVersion(Request request) {
        Xml x = versionup(MarketServer.xml(), request);
        x.leaf("topurl", page("top")).leaf("topurl_bu", page("top_member")).leaf("helpurl", page("help"))
                .leaf("premiumurl", page("premium"));
        x.open("agreement").leaf("url", page("agreement")).leaf("update_date", "20240401").close();
        x.open("setting")
                .leaf("update_interval_info", 1)
                .leaf("get_newpac_interval_info", 1)
                .leaf("get_notice_interval_info", 1)
                .leaf("market_update_interval_info", 1)
                .leaf("market_update_start_times", "02:00")
                .leaf("market_update_end_times", "04:00")
                .leaf("control_request_interval", 60)
                .leaf("control_request_count", 10)
                .leaf("au_one_id_link", page("id"))
                .leaf("captcha_auth_url", page("captcha"))
                .leaf("important_info_redirect_url", page("important"))
                .leaf("important_info_redirect_premium_url", page("important"))
                .leaf("applog_url", page("applog"))
                .leaf("comment_guideline_url", page("guideline"))
                .leaf("au_wifi_url", page("wifi"))
                .leaf("au_wifi_size", 10485760)
                .leaf("show_app_interval_info", 30)
                .leaf("market_consumer_key", "stub-consumer-key")
                .leaf("market_consumer_secret", "stub-consumer-secret")
                .leaf("cache_retention_period", 30)
                .leaf("limit_free_space", 10)
                .leaf("licenseauth_cache_period", 24)
                .leaf("cp_licenseauth_cache_period", 24)
                .close();
        return updateInfo(x, request).reply();
    }

    /** Whether version name a is newer than b (numeric parts compared in order). */
    static boolean newer(String a, String b) {
        String[] x = a.split("\\."), y = b == null ? new String[0] : b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = (i < x.length ? Integer.parseInt(x[i]) : 0) - (i < y.length ? Integer.parseInt(y[i]) : 0);
            if (d != 0) {
                return d > 0;
            }
        }
        return false;
    }

    /**
     * market_update_info and versionup (GetMarketUpdateTime's answer, part of CheckVersion's); for
     * GetMarketUpdateTime also the apps' update windows (apl_update_info) and the Wi-Fi update's busy
     * and reallocation windows (apl_wifi_update_info), each user at its own place (update_order,
     * seconds into the windows) by its login ID.
     */
    static Xml updateInfo(Xml x, Request request) {
        x.open("market_update_info").leaf("interval_info", 1).leaf("start_times", "02:00")
                .leaf("end_times", "04:00").leaf("base_date", "20240401").leaf("assign_term", 600)
                .leaf("update_order", 1).close();
        x.open("apl_nighttime_dl_info").leaf("start_nighttime_dl_times", "01:00").leaf("end_nighttime_dl_times", "05:00")
                .leaf("nighttime_dl_term", 30).leaf("update_order", 1).close();
        if (request.telegram.equals("GetMarketUpdateTime")) {
            versionup(x, request);
            String id = request.header("x-auone-id");
            int order = Math.floorMod(id == null ? 0 : id.hashCode(), 3600);
            x.open("apl_update_info").leaf("start_times", "02:00").leaf("end_times", "04:00")
                    .leaf("update_order", order).close();
            x.open("apl_wifi_update_info").leaf("start_busy_times", "19:00").leaf("end_busy_times", "23:00")
                    .leaf("start_reallocation_times", "02:00").leaf("end_reallocation_times", "03:00")
                    .leaf("base_date", "20240401").leaf("update_order", order).close();
        }
        return x;
    }

    /** versionup: the newest market version, with its APK when it is newer than the running one. */
    static Xml versionup(Xml x, Request request) {
        String running = request.param("market_version");
        boolean need = marketVersion != null && newer(marketVersion, running);
        x.open("versionup").leaf("must", false).leaf("need", need).leaf("license", false)
                .leaf("version", need ? marketVersion : running);
        if (need) {
            x.leaf("url", MarketServer.BASE + "apk/market").leaf("dt", "dt-market-" + marketVersion);
        }
        return x.close();
    }

    /** Issues a new market token for the login ID (or token) the request carries. */
    static Reply marketAuth(Request request) {
        String id = request.header("x-auone-id");
        if (id == null) {
            id = "user";
        }
        int token;
        synchronized (CoreTelegrams.class) {
            token = ++tokens;
        }
        Xml x = MarketServer.xml();
        x.open("auth").leaf("market", "market-token-" + token).leaf("update_interval", 86400)
                .leaf("system_auone_id", id).leaf("alias_au_id", id).close();
        return x.reply();
    }

    /** The membership status that a test sets (such as "99", suspended); null: by {@link MarketServer#member}. */
    public static volatile String memberStatus = null;

    /** The user's status, and the time of day (HHmm, by login ID) at which the app sends its usage log. */
    static Reply buContractStatus(Request request) {
        boolean member = MarketServer.member;
        String id = request.header("x-auone-id");
        int minute = Math.floorMod(id == null ? 0 : id.hashCode(), 240);
        Xml x = MarketServer.xml();
        x.open("bu_contract")
                .leaf("bu_flg", memberStatus != null ? memberStatus : member ? "1" : "9")
                .leaf("life_log_flg", 0)
                .leaf("app_log_flg", appLogFlag)
                .leaf("bu_contract_date", member ? "20240401000000" : "")
                .leaf("bu_cancel_date", "")
                .leaf("access_time", String.format(Locale.ROOT, "%02d%02d", 1 + minute / 60, minute % 60))
                .leaf("important_inf_disp_flg", member && importantInfoShown.equals("0") ? 9 : 1)
                .leaf("app_log_disp_flg", member && appLogFlag.equals("0") ? 9 : 1)
                .leaf("interim_regist_flg", 0)
                .leaf("bundle_flg", 0)
                .close();
        return x.reply();
    }

    /** The notices of the catalogue's {@code <notice>} entries. */
    static Reply noticeInfo(Request request) {
        Xml x = MarketServer.xml();
        x.open("notices");
        for (App notice : MarketServer.entries("notice")) {
            x.copy(notice.element);
        }
        return x.close().reply();
    }

    static Reply appLogAgreement(Request request) {
        if (request.param("applog_flg") != null) {
            appLogFlag = request.param("applog_flg");
        }
        Xml x = MarketServer.xml();
        x.open("applog_user").leaf("applog_flg", appLogFlag).leaf("access_time", now()).close();
        return x.reply();
    }

    /** The catalogue by page, in one category when category_id is given (000: all); ranking order for GetAppRanking. */
    static Reply appList(Request request) {
        String category = request.param("category_id");
        List<App> apps = new ArrayList<App>();
        for (App app : MarketServer.catalogue()) {
            if (category == null || category.isEmpty() || category.equals("000") || category.equals(app.get("main_category"))) {
                apps.add(app);
            }
        }
        if (request.telegram.equals("GetAppRanking")) {
            Collections.sort(apps, Comparator.comparingInt(app -> Integer.parseInt(app.get("rank"))));
        }
        return list(request, apps);
    }

    /** The apps whose name, creator or description holds the keyword (any case). */
    static Reply search(Request request) {
        String keyword = request.param("keyword") == null ? "" : request.param("keyword").toLowerCase(Locale.ROOT);
        List<App> apps = new ArrayList<App>();
        for (App app : MarketServer.catalogue()) {
            String text = (app.get("application_name") + " " + app.get("creator") + " " + app.get("contents"))
                    .toLowerCase(Locale.ROOT);
            if (text.contains(keyword)) {
                apps.add(app);
            }
        }
        return list(request, apps);
    }

    /**
     * One page of apps (only those of the provide_target asked for, in the order asked for: sort 1
     * or 2 by downloads, that is ranking, 3 by release date; order 1 descending): list{page,total}
     * and applications.
     */
    static Reply list(Request request, List<App> apps) {
        String target = request.param("provide_target");
        apps = new ArrayList<App>(apps);
        apps.removeIf(app -> target != null && !target.isEmpty() && !target.equals(app.get("provide_target")));
        String sort = request.param("sort");
        if ("1".equals(sort) || "2".equals(sort) || "3".equals(sort)) {
            Comparator<App> order = "3".equals(sort) ? Comparator.comparing(app -> app.get("release_date"))
                    : Comparator.comparingInt(app -> -Integer.parseInt(app.get("rank")));
            apps.sort("1".equals(request.param("order")) ? order.reversed() : order);
        }
        int page = Math.max(1, request.intParam("page", 1));
        Xml x = MarketServer.xml();
        x.open("list").leaf("page", page).leaf("total", apps.size()).close();
        x.open("applications");
        for (int i = (page - 1) * pageSize; i < Math.min(apps.size(), page * pageSize); i++) {
            x.app(apps.get(i));
        }
        return x.close().reply();
    }

    /** The app by application_id or package_name, with its (empty) warnings; 414 if unknown. */
    static Reply detail(Request request) {
        App app = MarketServer.find(request.param("application_id"), request.param("package_name"));
        if (app == null) {
            return MarketServer.error(414, "The application was not found.");
        }
        Xml x = MarketServer.xml().app(app);
        x.open("check").empty("warnings").close();
        return x.reply();
    }

    static Reply permissionList(Request request) {
        App app = MarketServer.find(request.param("application_id"), null);
        if (app == null) {
            return MarketServer.error(414, "The application was not found.");
        }
        Xml x = MarketServer.xml();
        x.copy(app.child("permissions"));
        return x.leaf("status", 0).reply();
    }

    /** The other apps of the same category. */
    static Reply relateRecommend(Request request) {
        App app = MarketServer.find(request.param("application_id"), null);
        Xml x = MarketServer.xml().open("applications");
        for (App other : MarketServer.catalogue()) {
            if (app != null && other != app && other.get("main_category").equals(app.get("main_category"))) {
                x.app(other);
            }
        }
        return x.close().reply();
    }

    /** A pack (by pac_id, or the pack of application_id) with its apps; 414 if there is none. */
    static Reply pacAppList(Request request) {
        String pacId = request.param("pac_id");
        if (pacId == null) {
            App app = MarketServer.find(request.param("application_id"), null);
            pacId = app == null ? null : app.get("pac_id");
        }
        for (App pac : MarketServer.entries("pac")) {
            if (pac.get("pac_id").equals(pacId)) {
                Xml x = MarketServer.xml().open("pac");
                for (String field : new String[] {"pac_id", "pac_name", "price_type", "price", "amount", "cp_name"}) {
                    x.leaf(field, pac.get(field));
                }
                x.close().open("applications");
                for (App app : MarketServer.catalogue()) {
                    if (pacId.equals(app.get("pac_id"))) {
                        x.app(app);
                    }
                }
                return x.close().reply();
            }
        }
        return MarketServer.error(414, "The pack was not found.");
    }

    /**
     * The download URL of a free, bought or (for a member) member app. A paid app not bought gets
     * the purchase steps ({@link DetailTelegrams#purchase}), never its URL: the stand-in takes no
     * payment. A member-only app gets 566 for a non-member.
     */
    static Reply postAppDownload(Request request) throws Exception {
        App app = MarketServer.find(request.param("application_id"), null);
        if (app == null) {
            return MarketServer.error(414, "The application was not found.");
        }
        boolean memberApp = app.get("provide_form").equals("2");
        if (memberApp && !MarketServer.member) {
            return MarketServer.error(566, "This application is for members only.");
        }
        if (!memberApp && !isFree(app) && !MarketServer.purchased.contains(app.get("application_id"))) {
            return DetailTelegrams.purchase(request, app);
        }
        File apk = MarketServer.apk(app);
        Xml x = MarketServer.xml();
        x.open("dl").leaf("dl_url", MarketServer.BASE + "apk/" + app.get("application_id"))
                .leaf("install_location", 0).leaf("binary_hash", MarketServer.md5(apk)).leaf("delivery_root_type", 1)
                .leaf("dt", "dt-" + app.get("application_id")).close();
        return x.reply().header("copy-protection", "0");
    }

    static boolean isFree(App app) {
        return app.get("price_type").equals("1") || app.get("price").equals("0");
    }

    /** GET /apk/&lt;application_id&gt;: the app's APK, honouring {@code Range: bytes=first-[last]}. */
    static Reply apkFile(Request request) throws Exception {
        App app = MarketServer.find(request.path.substring(request.path.lastIndexOf('/') + 1), null);
        if (app == null) {
            return Reply.status(404);
        }
        byte[] apk = Files.readAllBytes(MarketServer.apk(app).toPath());
        String range = request.header("Range");
        if (range == null || !range.startsWith("bytes=")) {
            return new Reply(200, "application/vnd.android.package-archive", apk);
        }
        String[] bounds = range.substring(6).split("-", -1);
        int first = Integer.parseInt(bounds[0]);
        int last = bounds[1].isEmpty() ? apk.length - 1 : Math.min(Integer.parseInt(bounds[1]), apk.length - 1);
        if (first > last) {
            return Reply.status(416).header("Content-Range", "bytes */" + apk.length);
        }
        byte[] part = new byte[last - first + 1];
        System.arraycopy(apk, first, part, 0, part.length);
        return new Reply(206, "application/vnd.android.package-archive", part)
                .header("Content-Range", "bytes " + first + "-" + last + "/" + apk.length);
    }

    /** GET /img/&lt;name&gt;.png: a solid square whose colour comes from the name. */
    static Reply image(Request request) throws IOException {
        String name = request.path.substring(request.path.lastIndexOf('/') + 1);
        int size = name.contains("shot") ? 160 : 72;
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        int colour = 0x404040 | (name.hashCode() & 0xbfbfbf);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                image.setRGB(x, y, colour);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return new Reply(200, "image/png", png.toByteArray());
    }

    /** GET /web/&lt;name&gt;.html: a plain page titled after its name (top, help, agreement...). */
    static Reply page(Request request) {
        String name = request.path.substring(request.path.lastIndexOf('/') + 1).replace(".html", "");
        String html = "<html><head><title>" + name + "</title></head><body><h1>" + name
                + "</h1><p>Market stand-in page.</p></body></html>";
        return new Reply(200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
    }

    static String page(String name) {
        return MarketServer.BASE + "web/" + name + ".html";
    }

    static String now() {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT).format(new Date());
    }
}
