/*
 * Drives the logic layer through LogicManager against MarketServer and checks both what reached
 * the server and what came back. Each test may queue a special answer with MarketServer.replyNext,
 * then calls run, which starts one logic, waits in Start.await until either callback has fired,
 * and leaves the outcome in the ended or cancelled fields. The tests then read
 * MarketServer.lastRequests by telegram name to check the method, parameters and headers that went
 * out. The token tests write through MarketAuthManager and read back through MarketAuthDao, so
 * both the in-memory token and the stored row are checked.
 */
package com.lanretix.market.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lanretix.market.Start;
import com.lanretix.market.data.DataManager;
import com.lanretix.market.database.MarketAuthDao;
import com.lanretix.market.device.MarketAuthManager;
import com.lanretix.market.exception.TelegramException;
import com.lanretix.market.logic.telegram.TelegramPostAppDownload.LogicPrameterForPostAppDownload;
import com.lanretix.market.util.KSLUtil;
import com.lanretix.market.xml.XLink;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import stubs.MarketServer;
import stubs.MarketServer.Reply;

/**
 * The telegram layer against the market server stand-in: a GET and a POST telegram and their
 * answers, and the result codes and HTTP statuses that the layer handles on its own.
 */
@RunWith(RobolectricTestRunner.class)
public class TelegramServerTest {

    /**
     * Application context from Robolectric, passed to the logic manager, the key store and the
     * token database.
     */
    private Context app;
    /**
     * These three are written by the callbacks that run installs and read by the test once run
     * returns.
     */
    private LogicType endedType;
    private LogicParameter ended;
    private LogicParameter cancelled;

    @Before
    public void setUp() {
        // Runs before every test so that each logic in the test body has a server to reach.
        MarketServer.start();
        app = RuntimeEnvironment.getApplication();
        // the device ID that the start reads (x-mac-adrs)
        DataManager.getInstance().setDeviceUniqueInfo("device-0001");
    }

    @Test
    public void getAndPostTelegramsReachTheLogicCallback() throws Exception {
        // An empty parameter is enough for UPDATE_BASE; its CheckVersion answer gives the top page
        // address and says no version-up is needed.
        run(LogicType.UPDATE_BASE, new LogicParameter());
        assertEquals(LogicType.UPDATE_BASE, endedType);
        assertEquals(MarketServer.BASE + "web/top.html", ended.get(LogicUpdateBase.KEY_TOPURL));
        assertEquals(Boolean.FALSE, ended.get(LogicUpdateBase.KEY_VERSIONUP_NEED));
        assertEquals("GET", MarketServer.lastRequests.get("CheckVersion").method);

        // The application ID set here must reach the server as the application_id form field of
        // the POST.
        LogicPrameterForPostAppDownload download = new LogicPrameterForPostAppDownload();
        download.setApplicationId("1000000000001");
        run(LogicType.POST_APP_DOWNLOAD, download);
        MarketServer.Request sent = MarketServer.lastRequests.get("PostAppDownloadFg");
        assertEquals("POST", sent.method);
        assertEquals("1000000000001", sent.param("application_id"));
        assertEquals("device-0001", sent.header("x-mac-adrs"));
        assertEquals(MarketServer.BASE + "apk/1000000000001", ended.get(LogicPostAppDownload.DL_URL));
        // The expected hash is the MD5 of the APK that MarketServer itself serves for this
        // application, so DL_BINARY_HASH must match the body really served at DL_URL.
        String hash = MarketServer.md5(MarketServer.apk(MarketServer.find("1000000000001", null)));
        assertEquals(hash, ended.get(LogicPostAppDownload.DL_BINARY_HASH));
    }

    @Test
    public void authErrorsClearTheMarketTokenAnd588FetchesItAgain() throws Exception {
        // 533: the token goes and the caller is told through its cancel callback
        saveToken("token-old");
        // Only the next CheckVersion gets the 533 envelope.
        MarketServer.replyNext("CheckVersion", MarketServer.error(533, "auth"));
        run(LogicType.UPDATE_BASE, new LogicParameter());
        assertEquals(533, cancelled.getResultCode());
        // Both the DataManager copy and the database row must be gone, not just one of them.
        assertNull(DataManager.getInstance().getMarketAuth());
        assertNull(storedToken());

        // 588: GetMarketAuth gives a new token (the login core is there), then the logic runs again
        saveToken("token-old");
        // After the single queued 588, the retried CheckVersion gets the normal answer, so the
        // logic is expected to end rather than cancel.
        MarketServer.replyNext("CheckVersion", MarketServer.error(588, "token"));
        run(LogicType.UPDATE_BASE, new LogicParameter());
        assertEquals(LogicType.UPDATE_BASE, endedType);
        assertEquals(MarketServer.BASE + "web/top.html", ended.get(LogicUpdateBase.KEY_TOPURL));
        String token = DataManager.getInstance().getMarketAuth();
        // The new token must differ from token-old by its prefix and be the same in memory and in
        // the database.
        assertTrue(token.startsWith("market-token-"));
        assertEquals(token, storedToken());
    }

    @Test
    public void code502RenewsTheStoreAndOtherStatusesAreErrors() throws Exception {
        // This key is written first so that its absence afterwards shows the store was wiped by
        // the 502 handling.
        KSLUtil ksl = new KSLUtil(app);
        ksl.writeToKsfHashMapSimple("KEY_PASSDAY_END", "20991231");
        LogicParameter silent = new LogicParameter();
        silent.isSilentMode = true;
        MarketServer.replyNext("CheckVersion", MarketServer.error(502, "parameter"));
        run(LogicType.UPDATE_BASE, silent);
        assertEquals(502, cancelled.getResultCode());
        // the store was deleted, then CheckVersion was asked again for the consumer key
        assertNull(ksl.readToKsfHashMapSimple("KEY_PASSDAY_END"));
        assertEquals("stub-consumer-key", ksl.readToKsfHashMapSimple(KSLUtil.KEY_CP_KEY));

        silent = new LogicParameter();
        silent.isSilentMode = true;
        // A bare 503 status with no XML body.
        MarketServer.replyNext("CheckVersion", Reply.status(503));
        run(LogicType.UPDATE_BASE, silent);
        // no envelope to read: a telegram error without a server result code
        assertTrue(cancelled.get(LogicBase.KEY_TELEGRAM_EXCEPTION) instanceof TelegramException);
        assertEquals(0, cancelled.getResultCode());
    }

    @Test
    public void theUsageLogIsSentPastALineWithoutADate() throws Exception {
        // Two lines: the first holds only a package name, the second a package name and a
        // fourteen-digit timestamp.
        File log = new File(app.getFilesDir(), "usage.log");
        Files.write(log.toPath(), "org.sample.memopad\norg.sample.recipebook 20240401120000\n".getBytes());
        LogicParameter param = new LogicParameter();
        param.isSilentMode = true;
        param.put(LogicPostAppUsingLog.KEY_FILE_PATH, log.getAbsolutePath());
        run(LogicType.POST_APP_USING_LOG, param);
        assertEquals(0, ended.getResultCode());
        MarketServer.Request sent = MarketServer.lastRequests.get("PostAppUsingLog");
        // Only the dated line's package goes out in package_name[]; org.sample.memopad is left
        // out.
        assertEquals(Arrays.asList("org.sample.recipebook"), sent.params("package_name[]"));
    }

    @Test
    public void anAnswerWithAReceiptReachesTheLogicCallback() throws Exception {
        // The answer carries one receipt element with validity count 1 and used count 0; the test
        // only checks that the end callback came with the right type.
        MarketServer.replyNext("PostImportantInfDisp", MarketServer.xml().open("receipt")
                .leaf("item_id", "I000000000001").leaf("validity_count", 1).leaf("used_count", 0).close().reply());
        run(LogicType.POST_IMPORTANT_INF_DISP, new LogicParameter());
        assertEquals(LogicType.POST_IMPORTANT_INF_DISP, endedType);
    }

    @Test
    public void aCompactAnswerKeepsEverySiblingEntry() throws Exception {
        // the same answer without the whitespace between the tags
        byte[] body = MarketServer.xml().open("links").open("link").leaf("link_id", "1").leaf("link_url", "a").close()
                .open("link").leaf("link_id", "2").leaf("link_url", "b").close().reply().body;
        // The regex turns any run of whitespace between tags into nothing, so ">\n  <" becomes
        // "><"; the reply is rebuilt with status 200 and an XML content type around the compacted
        // body.
        MarketServer.replyNext("GetAccessList", new Reply(200, "text/xml; charset=UTF-8",
                new String(body, "UTF-8").replaceAll(">\\s+<", "><").getBytes("UTF-8")));
        run(LogicType.GET_ACCESS_LIST, new LogicParameter());
        // Both link entries must survive, in document order.
        List<XLink> links = (List<XLink>) ended.get(LogicGetAccessList.KEY_ACCESS_LIST);
        assertEquals(2, links.size());
        assertEquals("a", links.get(0).link_url);
        assertEquals("b", links.get(1).link_url);
    }

    /**
     * The 3600 is passed as the token's lifetime argument; the closing assert makes the test fail
     * at setup if the token was not stored.
     */
    private void saveToken(String token) {
        MarketAuthManager manager = new MarketAuthManager();
        manager.initialize(app);
        manager.saveMarketAuth(token, 3600);
        assertEquals(token, storedToken());
    }

    private String storedToken() {
        MarketAuthDao dao = new MarketAuthDao();
        dao.initDatabase(app);
        try {
            // Returns null when there is no row; selectMarketAuth is called a second time to read
            // the token.
            return dao.selectMarketAuth() == null ? null : dao.selectMarketAuth().getMarketAuth();
        } catch (Exception e) {
            // Turns any DAO exception into an unchecked failure, so callers need no throws clause.
            throw new AssertionError(e);
        }
    }

    /** Runs the logic as the app does and waits for its callback. */
    private void run(LogicType type, LogicParameter parameter) throws Exception {
        // Clearing all three first keeps a result left by an earlier run from satisfying the wait
        // below.
        endedType = null;
        ended = null;
        cancelled = null;
        LogicManager manager = new LogicManager();
        manager.initialize(app);
        // The anonymous callback only records what it is given; the cancel side keeps the
        // parameter and ignores the type.
        manager.interruptStart(type, new LogicCallback() {
            @Override
            public void taskEndCallback(LogicType t, LogicParameter result) {
                endedType = t;
                ended = result;
            }

            @Override
            public void taskCancelCallback(LogicType t, LogicParameter result) {
                cancelled = result;
            }
        }, parameter);
        // Returns once either callback has stored its result.
        Start.await(() -> ended != null || cancelled != null);
    }
}
