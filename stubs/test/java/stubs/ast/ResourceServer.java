// Stand-in for the login library's servers at api.example and test.api.example (resources, login pages, two-step page, one-time APIs), reached on this machine through the JVM's https proxy setting.
package stubs.ast;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * The library names its servers by placeholder hosts (https://api.example/..., and
 * test.api.example in the test environments). start() serves them on 127.0.0.1 and points the JVM
 * there by its settings: https.proxyHost and https.proxyPort name a small tunnel that takes only
 * those two hosts, and HTTPS trusts the server's certificate (stubs/ast/resource-server.p12).
 * <ul>
 * <li>GET .../resources/zip/version.json and .../resources/zip/resources_VERSION.zip: the
 * resource version, the parent packages and the resources (string/error.json);</li>
 * <li>GET .../resources/html/TYPE/PAGE: the login pages (stubs/ast/html/PAGE for every type);</li>
 * <li>GET /aCore/twostep?key=KEY: closes a two-step session and sends the web view on to
 * astsuccess:ID/KEY/TOKEN/AUID (or asterror:CODE/MESSAGE);</li>
 * <li>POST /aCore/api/...: the one-time APIs called without the device's login, and the network
 * check (this machine is no carrier line: network "1").</li>
 * </ul>
 */
public final class ResourceServer {
    static final String RESOURCES = "/aCore/normal/ver_10/resources";
    private static final String[] ZIP_FILES = {"string/error.json"};
    private static SSLContext tls;
    private static int proxyPort;

    private ResourceServer() {
    }

    /**
     * Starts the server once per class loader (each Robolectric sandbox has its own sign-in state)
     * and points the JVM's settings at the server of the caller's.
     */
    public static synchronized void start() throws Exception {
        if (proxyPort == 0) {
            serve();
        }
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        System.setProperty("https.proxyHost", InetAddress.getLoopbackAddress().getHostAddress());
        System.setProperty("https.proxyPort", String.valueOf(proxyPort));
    }

    private static void serve() throws Exception {
        char[] password = "stand-in".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = ResourceServer.class.getResourceAsStream("/stubs/ast/resource-server.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), trust.getTrustManagers(), null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", ResourceServer::handle);
        server.start();

        final int serverPort = server.getAddress().getPort();
        final ServerSocket tunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket client = tunnel.accept();
                    new Thread(() -> connect(client, serverPort), "ResourceServer tunnel").start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "ResourceServer proxy");
        accept.setDaemon(true);
        accept.start();
        proxyPort = tunnel.getLocalPort();
    }

    /** CONNECT api.example:443 or test.api.example:443; the bytes then go to the server. */
    private static void connect(Socket client, int serverPort) {
        try (Socket in = client) {
            String request = readHead(in.getInputStream());
            String[] line = request.split(" ");
            String host = line.length > 1 ? line[1].split(":")[0] : "";
            OutputStream reply = in.getOutputStream();
            if (!"CONNECT".equals(line[0]) || !(host.equals(SignIn.HOST) || host.equals("test." + SignIn.HOST))) {
                reply.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            try (Socket out = new Socket(InetAddress.getLoopbackAddress(), serverPort)) {
                reply.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                reply.flush();
                Thread back = new Thread(() -> pipe(out, in));
                back.start();
                pipe(in, out);
                back.join();
            }
        } catch (IOException | InterruptedException e) {
            // the client went away
        }
    }

    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            head.write(c);
            byte[] b = head.toByteArray();
            int n = b.length;
            if (n >= 4 && b[n - 4] == '\r' && b[n - 3] == '\n' && b[n - 2] == '\r' && b[n - 1] == '\n') {
                break;
            }
        }
        return head.toString("US-ASCII");
    }

    private static void pipe(Socket from, Socket to) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                out.flush();
            }
            to.shutdownOutput();
        } catch (IOException e) {
            // closed
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals(RESOURCES + "/zip/version.json")) {
                send(exchange, 200, "application/json", resource("/stubs/ast/version.json"));
            } else if (path.startsWith(RESOURCES + "/zip/resources_") && path.endsWith(".zip")) {
                send(exchange, 200, "application/zip", zip());
            } else if (path.startsWith(RESOURCES + "/html/")) {
                String page = path.substring(path.lastIndexOf('/') + 1);
                byte[] html = resource("/stubs/ast/html/" + page);
                send(exchange, html == null ? 404 : 200, "text/html; charset=utf-8", html);
            } else if (path.equals("/aCore/twostep")) {
                twoStep(exchange);
            } else if (path.startsWith("/aCore/api/")) {
                api(exchange, path.substring("/aCore/api/".length()));
            } else {
                send(exchange, 404, "text/plain", null);
            }
        } finally {
            exchange.close();
        }
    }

    private static void twoStep(HttpExchange exchange) throws IOException {
        String key = query(exchange.getRequestURI().getRawQuery()).get("key");
        JSONObject account = key == null ? null : SignIn.closeTwoStep(key);
        String next = account == null
                ? "asterror:" + SignIn.UNKNOWN_TICKET + "/" + URLEncoder.encode("セッションが無効です", "UTF-8")
                : "astsuccess:" + account.optString("id") + "/" + key + "/" + SignIn.auIdToken(account) + "/" + account.optString("auid");
        exchange.getResponseHeaders().set("Location", next);
        send(exchange, 302, "text/plain", null);
    }

    /** Without the device's login no one-time ticket can be approved or used. */
    private static void api(HttpExchange exchange, String name) throws IOException {
        Map<String, String> form = query(new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8));
        JSONObject answer = new JSONObject();
        if (name.equals("judgeAuNetwork")) {
            CoreStore.put(answer, "network", "1");
        } else {
            String ticket = form.containsKey("ot") ? form.get("ot") : form.get("ticket");
            boolean open = ticket != null && "".equals(SignIn.webSessionAccount(ticket));
            CoreStore.put(answer, "code", open ? 2 : 3);
            CoreStore.put(answer, "message", open ? "ログインが必要です" : "チケットが無効です");
        }
        send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] zip() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String name : ZIP_FILES) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(resource("/stubs/ast/resources/" + name));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static Map<String, String> query(String query) throws IOException {
        Map<String, String> map = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }

    private static byte[] resource(String name) throws IOException {
        try (InputStream in = ResourceServer.class.getResourceAsStream(name)) {
            return in == null ? null : read(in);
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            exchange.getResponseBody().write(body);
        }
    }
}
