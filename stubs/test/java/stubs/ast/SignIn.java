// Stand-in for the sign-in service's servers: the accounts that stubs/ast/signin.json lists, the tokens they get, and the one-time tickets of web login sessions.
package stubs.ast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The service side of the login core: it knows the accounts of the data file and nothing else.
 * Tokens are derived from an account's ID and password, so a token stays valid until the password
 * in the data file changes. Web login sessions (one-time tickets that a phone approves) and
 * two-step sessions live in memory.
 */
public final class SignIn {
    /** Host that the library's placeholders name for its servers; ResourceServer answers it. */
    public static final String HOST = "api.example";
    public static final String BASE = "https://" + HOST + "/aCore";

    /** Detail codes of the service's error answers (aSTCoreResult 27). */
    public static final int WRONG_ID_OR_PASSWORD = 3001;
    public static final int UNKNOWN_CP = 3002;
    public static final int TOKEN_EXPIRED = 3053;
    public static final int UNKNOWN_TICKET = 3101;
    public static final int NOT_OFFERED = 3900;

    private static JSONObject data;
    private static final Map<String, String> twoStepSessions = new HashMap<>();
    private static final Map<String, String> webSessions = new HashMap<>();

    private SignIn() {
    }

    static synchronized JSONObject data() {
        if (data == null) {
            try (InputStream in = SignIn.class.getResourceAsStream("/stubs/ast/signin.json")) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                data = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("stubs/ast/signin.json", e);
            }
        }
        return data;
    }

    /** The CP IDs built into the login core, with their keys. */
    public static JSONObject cpIds() {
        return data().optJSONObject("cpids");
    }

    public static JSONObject account(String id) {
        JSONArray accounts = data().optJSONArray("accounts");
        for (int i = 0; accounts != null && i < accounts.length(); i++) {
            JSONObject account = accounts.optJSONObject(i);
            if (account.optString("id").equals(id)) {
                return account;
            }
        }
        return null;
    }

    /** The account whose au ID token this is, or null when no listed account has it. */
    public static JSONObject accountOfToken(String token) {
        JSONArray accounts = data().optJSONArray("accounts");
        for (int i = 0; token != null && accounts != null && i < accounts.length(); i++) {
            JSONObject account = accounts.optJSONObject(i);
            if (token.equals(auIdToken(account))) {
                return account;
            }
        }
        return null;
    }

    /** The library sends the password as the hex MD5 digest of its UTF-8 bytes. */
    public static boolean passwordMatches(JSONObject account, String passwordMd5) {
        return account != null && hex("MD5", account.optString("password")).equals(passwordMd5);
    }

    public static String auIdToken(JSONObject account) {
        return hex("SHA-256", "auid|" + account.optString("id") + "|" + account.optString("password")).substring(0, 40);
    }

    /** A CP's token for an account, issued against its au ID token. */
    public static String cpToken(String cpId, String tokenType, String auIdToken) {
        return hex("SHA-256", "cp|" + cpId + "|" + tokenType + "|" + auIdToken).substring(0, 40);
    }

    /** Opens a two-step session for an account that gave its password; the key names it. */
    public static synchronized String openTwoStep(JSONObject account) {
        String key = UUID.randomUUID().toString().replace("-", "");
        twoStepSessions.put(key, account.optString("id"));
        return key;
    }

    /** The account of an open two-step session, which the page closes. */
    public static synchronized JSONObject closeTwoStep(String key) {
        String id = twoStepSessions.remove(key);
        return id == null ? null : account(id);
    }

    public static String twoStepUrl(String key) {
        return BASE + "/twostep?key=" + key;
    }

    /** A web site's login session waiting for a phone to approve it: its one-time ticket. */
    public static synchronized String openWebSession() {
        String ticket = UUID.randomUUID().toString().replace("-", "");
        webSessions.put(ticket, "");
        return ticket;
    }

    /** Approves a web session for an account; false when the ticket is unknown or used. */
    public static synchronized boolean approveWebSession(String ticket, JSONObject account) {
        if (ticket == null || !"".equals(webSessions.get(ticket))) {
            return false;
        }
        webSessions.put(ticket, account.optString("id"));
        return true;
    }

    /** The account that approved a web session, "" while it waits, null when there is none. */
    public static synchronized String webSessionAccount(String ticket) {
        return webSessions.get(ticket);
    }

    static String hex(String algorithm, String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
