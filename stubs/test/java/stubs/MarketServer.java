// Stand-in for the market server: a small HTTP server on 127.0.0.1 that answers the app's telegrams.
package stubs;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in for the market server, run in-process by the tests and the start command
 * ({@link #start()}, idempotent).
 * <p>
 * It listens on {@link #BASE}: {@code net_baseurl} is BASE + "api/", {@code net_baseurl_bg}
 * "bg/api/", {@code net_baseurl_initial} "initial/api/", {@code net_log_baseurl} "log/api/". Each
 * {@code net_*} path string is its telegram's name (net_checkVersion is "CheckVersion"), and a
 * request goes to the handler registered under the last segment of its path (else under its
 * first segment: "apk", "img" and "web" serve APKs, images and pages).
 * It speaks plain HTTP/1.1 on sockets, one request a connection, and writes each reply header
 * name exactly as given: the app reads response headers case-sensitively, and the real server
 * sends them in lower case ("copy-protection", "x-receipt-hash").
 * <p>
 * <b>Adding a part's telegrams.</b> Put a class {@code stubs.<Part>Telegrams} in its own file with
 * a {@code public static void register()}; {@link #start()} finds every {@code stubs.*Telegrams}
 * class and calls it. Register each telegram in one part only:
 * <pre>
 * public static void register() {
 *     MarketServer.register("GetItemAccount", request -&gt; {
 *         App app = MarketServer.find(null, request.param("package_name"));
 *         if (app == null) return MarketServer.error(414, "Not found.");
 *         return MarketServer.xml().open("item").leaf("item_id", request.param("item_id")).close().reply();
 *     });
 * }
 * </pre>
 * {@link Request} gives the query and form parameters ({@code params("application_id[]")} for a
 * list) and the headers. {@link #xml()} starts a reply with the envelope
 * {@code <root><result><code>0</code><messages/></result>}; {@link Xml} writes it pretty-printed,
 * {@link Xml#app(App)} writes a
 * catalogue app as {@code <application>} (with its download_flg and data_size).
 * {@link #error(int, String)} answers another result code, {@link Reply} any other body.
 * {@link #catalogue()}, {@link #packs()} and {@link #entries(String)} read
 * {@code stubs/catalogue.xml}; {@link #apk(App)} is an app's APK and {@link #md5(File)} its hash.
 * <p>
 * Purchases, memberships and licences are answered unpaid: nothing is bought ({@link #purchased})
 * and the user is no member ({@link #member}); only a test may change those, or make the next
 * request of a telegram fail ({@link #replyNext(String, Reply)}) or wait ({@link #holdNext}).
 */
public class MarketServer {

    public static final int PORT = 18480;
    public static final String BASE = "http://127.0.0.1:" + PORT + "/";

    /** Application IDs bought by the user: empty unless a test adds one. */
    public static final Set<String> purchased = Collections.synchronizedSet(new HashSet<String>());
    /** Whether the user is a member: false unless a test sets it. */
    public static volatile boolean member = false;
    /** Application IDs whose download the app reported (GetDownloadResult). */
    public static final Set<String> downloaded = Collections.synchronizedSet(new HashSet<String>());
    /** The last request of each telegram, for tests that check what the app sent (its headers). */
    public static final Map<String, Request> lastRequests = Collections.synchronizedMap(new HashMap<String, Request>());

    private static final String SERVER_KEY = "stubs.MarketServer";
    private static final Map<String, Handler> handlers = new HashMap<String, Handler>();
    private static final Map<String, Reply> nextReplies = new HashMap<String, Reply>();
    private static final Map<String, CountDownLatch> holds = new HashMap<String, CountDownLatch>();
    private static List<App> catalogue;

    /** Computes the reply to one telegram. */
    public interface Handler {
        Reply handle(Request request) throws Exception;
    }

    /**
     * Starts the server once per JVM. A test class loaded anew (another Robolectric sandbox) takes
     * over the port, so the handlers and the test settings are always those its tests see.
     */
    public static synchronized void start() {
        synchronized (ServerSocket.class) {
            Object running = System.getProperties().get(SERVER_KEY);
            if (running instanceof Object[] && ((Object[]) running)[0] == MarketServer.class) {
                return;
            }
            try {
                if (running instanceof Object[]) {
                    ((ServerSocket) ((Object[]) running)[1]).close();
                }
                registerParts();
                ServerSocket server = bind();
                ExecutorService threads = Executors.newCachedThreadPool(task -> {
                    Thread thread = new Thread(task, "market-stand-in");
                    thread.setDaemon(true);
                    return thread;
                });
                threads.execute(() -> accept(server, threads));
                System.getProperties().put(SERVER_KEY, new Object[] {MarketServer.class, server});
            } catch (Exception e) {
                throw new IllegalStateException("market server stand-in failed to start", e);
            }
        }
    }

    /** Binds the port, waiting up to two minutes while a server going down (or another JVM's) holds it. */
    private static ServerSocket bind() throws Exception {
        for (int tries = 0; ; tries++) {
            ServerSocket server = new ServerSocket();
            try {
                server.setReuseAddress(true);
                server.bind(new InetSocketAddress("127.0.0.1", PORT));
                return server;
            } catch (BindException e) {
                server.close();
                if (tries == 1200) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    /**
     * Registers the handler of a telegram (the last path segment of its URL), or of every path
     * under a first segment that no telegram takes (such as "apk" for /apk/&lt;id&gt;).
     */
    public static synchronized void register(String telegram, Handler handler) {
        handlers.put(telegram, handler);
    }

    /**
     * Makes the next request for the telegram get this reply, for example
     * {@code error(533, "...")} or {@code Reply.status(500)} (tests only).
     */
    public static synchronized void replyNext(String telegram, Reply reply) {
        nextReplies.put(telegram, reply);
    }

    /**
     * Makes the next reply of the telegram (for an APK, its application ID) wait after its headers
     * until the latch opens, so that the app's transfer is still running meanwhile (tests only).
     */
    public static synchronized void holdNext(String telegram, CountDownLatch release) {
        holds.put(telegram, release);
    }

    private static void registerParts() throws Exception {
        File dir = new File(MarketServer.class.getResource("MarketServer.class").toURI()).getParentFile();
        String[] names = dir.list();
        for (String name : names) {
            if (name.endsWith("Telegrams.class")) {
                Class<?> part = Class.forName("stubs." + name.substring(0, name.length() - 6), true,
                        MarketServer.class.getClassLoader());
                part.getMethod("register").invoke(null);
            }
        }
    }

    /** Takes each connection, one request on it, until the socket is closed (another sandbox took over). */
    private static void accept(ServerSocket server, ExecutorService threads) {
        try {
            while (true) {
                Socket connection = server.accept();
                threads.execute(() -> serve(connection));
            }
        } catch (IOException e) {
            threads.shutdown();
        }
    }

    private static void serve(Socket connection) {
        try (Socket closing = connection) {
            serve(new BufferedInputStream(connection.getInputStream()), connection.getOutputStream());
        } catch (IOException e) {
            // the app closed the connection (a stopped download)
        }
    }

    private static void serve(InputStream in, OutputStream out) throws IOException {
        Reply reply;
        CountDownLatch hold = null;
        try {
            Request request = new Request(in);
            lastRequests.put(request.telegram, request);
            Handler handler;
            Reply next;
            synchronized (MarketServer.class) {
                hold = holds.remove(request.telegram);
                handler = handlers.get(request.telegram);
                if (handler == null) {
                    handler = handlers.get(request.path.split("/")[1]);
                }
                next = nextReplies.remove(request.telegram);
            }
            if (next != null) {
                reply = next;
            } else if (handler == null) {
                reply = Reply.status(404);
            } else {
                reply = handler.handle(request);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.status(500);
        }
        StringBuilder lines = new StringBuilder("HTTP/1.1 ").append(reply.status).append(' ')
                .append(REASONS.getOrDefault(reply.status, "")).append("\r\n");
        for (Map.Entry<String, String> header : reply.headers.entrySet()) {
            lines.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
        }
        lines.append("Content-Length: ").append(reply.body.length).append("\r\nConnection: close\r\n\r\n");
        out.write(lines.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        try {
            if (hold != null) {
                hold.await(30, TimeUnit.SECONDS);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        out.write(reply.body);
        out.flush();
    }

    private static final Map<Integer, String> REASONS = Map.of(200, "OK", 206, "Partial Content", 302, "Found",
            404, "Not Found", 416, "Range Not Satisfiable", 500, "Internal Server Error", 503, "Service Unavailable");

    /** An XML reply holding the envelope with result code 0; add the telegram's elements. */
    public static Xml xml() {
        return new Xml(0, null);
    }

    /** An XML reply holding only the envelope with the given result code and message. */
    public static Reply error(int code, String message) {
        return new Xml(code, message).reply();
    }

    /** The catalogue apps, in file order. */
    public static List<App> catalogue() {
        return entries("application");
    }

    /** The catalogue packs ({@code <pac>}: pac_id, pac_name, price_type, price, cp_name). */
    public static List<App> packs() {
        return entries("pac");
    }

    /** The catalogue's entries of one kind (its top-level element name). */
    public static synchronized List<App> entries(String kind) {
        if (catalogue == null) {
            catalogue = App.load();
        }
        List<App> entries = new ArrayList<App>();
        for (App entry : catalogue) {
            if (entry.element.getTagName().equals(kind)) {
                entries.add(entry);
            }
        }
        return entries;
    }

    /** The catalogue app with the given ID or package name, or null. */
    public static App find(String applicationId, String packageName) {
        for (App app : catalogue()) {
            if (app.get("application_id").equals(applicationId) || app.get("package_name").equals(packageName)) {
                return app;
            }
        }
        return null;
    }

    /** One request: its telegram, the parameters of its query and form body, its headers. */
    public static final class Request {
        public final String method;
        public final String path;
        public final String telegram;
        private final Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        private final Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();

        /** Reads the request line, the headers and the body of Content-Length bytes. */
        Request(InputStream in) throws Exception {
            String[] line = line(in).split(" ");
            method = line[0];
            URI uri = new URI(line[1]);
            path = uri.getPath();
            telegram = path.substring(path.lastIndexOf('/') + 1);
            for (String header = line(in); !header.isEmpty(); header = line(in)) {
                int colon = header.indexOf(':');
                headers.putIfAbsent(header.substring(0, colon).trim(), header.substring(colon + 1).trim());
            }
            parse(uri.getRawQuery());
            byte[] body = new byte[Integer.parseInt(headers.getOrDefault("Content-Length", "0"))];
            new DataInputStream(in).readFully(body);
            parse(new String(body, StandardCharsets.UTF_8));
        }

        private static String line(InputStream in) throws IOException {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            for (int b = in.read(); b != '\n'; b = in.read()) {
                if (b < 0) {
                    throw new EOFException();
                }
                line.write(b);
            }
            return new String(line.toByteArray(), StandardCharsets.ISO_8859_1).trim();
        }

        private void parse(String query) throws IOException {
            if (query == null || query.isEmpty()) {
                return;
            }
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                List<String> values = params.get(key);
                if (values == null) {
                    params.put(key, values = new ArrayList<String>());
                }
                values.add(value);
            }
        }

        /** The first value of a parameter, or null. */
        public String param(String name) {
            List<String> values = params.get(name);
            return values == null ? null : values.get(0);
        }

        /** Every value of a parameter (list parameters are sent as {@code name[]}). */
        public List<String> params(String name) {
            List<String> values = params.get(name);
            return values == null ? Collections.<String>emptyList() : values;
        }

        public int intParam(String name, int defaultValue) {
            try {
                return Integer.parseInt(param(name));
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }

        public String header(String name) {
            return headers.get(name);
        }
    }

    /** A reply: status, headers and body. */
    public static final class Reply {
        public final int status;
        public final byte[] body;
        public final Map<String, String> headers = new LinkedHashMap<String, String>();

        public Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.body = body;
            if (contentType != null) {
                headers.put("Content-Type", contentType);
            }
        }

        /** An empty reply with the given HTTP status. */
        public static Reply status(int status) {
            return new Reply(status, null, new byte[0]);
        }

        public Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    /**
     * Pretty-printed XML inside {@code <root>}, starting with the result envelope.
     */
    public static final class Xml {
        private final StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        private final Deque<String> open = new ArrayDeque<String>();

        Xml(int code, String message) {
            open("root").open("result").leaf("code", code);
            if (message == null) {
                empty("messages");
            } else {
                open("messages").leaf("message", message).close();
            }
            close();
        }

        public Xml open(String tag) {
            indent().append('<').append(tag).append(">\n");
            open.push(tag);
            return this;
        }

        public Xml close() {
            String tag = open.pop();
            indent().append("</").append(tag).append(">\n");
            return this;
        }

        /** A text element; null writes an empty element. */
        public Xml leaf(String tag, Object value) {
            if (value == null) {
                return empty(tag);
            }
            indent().append('<').append(tag).append('>').append(escape(String.valueOf(value)))
                    .append("</").append(tag).append(">\n");
            return this;
        }

        public Xml empty(String tag) {
            indent().append('<').append(tag).append("/>\n");
            return this;
        }

        /** Copies an element of the catalogue with everything in it. */
        public Xml copy(Element element) {
            List<Element> children = App.children(element);
            if (children.isEmpty()) {
                return leaf(element.getTagName(), App.text(element));
            }
            open(element.getTagName());
            for (Element child : children) {
                copy(child);
            }
            return close();
        }

        /** A catalogue app as {@code <application>}; its icon and screenshot paths become URLs. */
        public Xml app(App app) {
            open("application");
            for (Element field : App.children(app.element)) {
                String tag = field.getTagName();
                if (tag.equals("icon_url")) {
                    leaf(tag, BASE + App.text(field));
                } else if (tag.equals("screenshots")) {
                    open(tag);
                    for (Element shot : App.children(field)) {
                        leaf("screenshot", BASE + App.text(shot));
                    }
                    close();
                } else if (!tag.equals("pac_id")) {
                    copy(field);
                }
            }
            String id = app.get("application_id");
            leaf("download_flg", purchased.contains(id) || downloaded.contains(id) ? 1 : 0);
            leaf("pac_monthly_account_flg", purchased.contains(id) && app.get("price_type").equals("5") ? 2 : 0);
            try {
                leaf("data_size", apk(app).length());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return close();
        }

        public Reply reply() {
            while (!open.isEmpty()) {
                close();
            }
            return new Reply(200, "text/xml; charset=UTF-8", out.toString().getBytes(StandardCharsets.UTF_8));
        }

        private StringBuilder indent() {
            for (int i = 0; i < open.size(); i++) {
                out.append("  ");
            }
            return out;
        }

        private static String escape(String text) {
            return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        }
    }

    /** An app or pack of the catalogue: its element, whose children carry the protocol's field names. */
    public static final class App {
        public final Element element;

        App(Element element) {
            this.element = element;
        }

        static List<App> load() {
            try (InputStream in = MarketServer.class.getResourceAsStream("catalogue.xml")) {
                // Requests are answered on several threads: the whole tree is built now, not on first read.
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false);
                Element root = factory.newDocumentBuilder().parse(in).getDocumentElement();
                List<App> apps = new ArrayList<App>();
                for (Element element : children(root)) {
                    apps.add(new App(element));
                }
                return apps;
            } catch (Exception e) {
                throw new IllegalStateException("catalogue.xml", e);
            }
        }

        /** A field's text, or "" when the app has no such field. */
        public String get(String field) {
            for (Element child : children(element)) {
                if (child.getTagName().equals(field)) {
                    return text(child);
                }
            }
            return "";
        }

        public Element child(String field) {
            for (Element child : children(element)) {
                if (child.getTagName().equals(field)) {
                    return child;
                }
            }
            return null;
        }

        static List<Element> children(Element element) {
            List<Element> children = new ArrayList<Element>();
            for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
                if (node instanceof Element) {
                    children.add((Element) node);
                }
            }
            return children;
        }

        /** Requests are answered on several threads, and the DOM builds the text in one buffer per document. */
        static String text(Element element) {
            synchronized (element.getOwnerDocument()) {
                return element.getTextContent().trim();
            }
        }
    }

    /**
     * The app's APK, built once (per manifest) with aapt from a manifest that holds the app's
     * package name, version and name, and a launcher activity (no code).
     */
    public static synchronized File apk(App app) throws IOException {
        File dir = new File(System.getProperty("java.io.tmpdir"), "market-stand-in");
        String xml = "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
                + app.get("package_name") + "\" android:versionCode=\"" + app.get("application_version_code")
                + "\" android:versionName=\"" + app.get("application_version") + "\">\n"
                + "  <uses-sdk android:minSdkVersion=\"21\" />\n"
                + "  <application android:label=\"" + app.get("application_name") + "\" android:hasCode=\"false\">\n"
                + "    <activity android:name=\".Main\"><intent-filter><action android:name=\"android.intent.action.MAIN\" />"
                + "<category android:name=\"android.intent.category.LAUNCHER\" /></intent-filter></activity>\n"
                + "  </application>\n"
                + "</manifest>\n";
        String name = app.get("package_name") + "-" + app.get("application_version_code") + "-"
                + Integer.toHexString(xml.hashCode());
        File apk = new File(dir, name + ".apk");
        if (!apk.exists()) {
            File manifest = new File(new File(dir, name), "AndroidManifest.xml");
            manifest.getParentFile().mkdirs();
            Files.write(manifest.toPath(), xml.getBytes(StandardCharsets.UTF_8));
            File temp = new File(dir, name + ".tmp");
            Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(),
                    "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", temp.getPath())
                    .redirectErrorStream(true).start();
            String log = new String(readAll(aapt.getInputStream()), StandardCharsets.UTF_8);
            try {
                if (aapt.waitFor() != 0 || !temp.renameTo(apk)) {
                    throw new IOException("aapt failed: " + log);
                }
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
        return apk;
    }

    /** The MD5 of a file in lower-case hex (the form of binary_hash). */
    public static String md5(File file) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
