/*
 * Tests the app's encrypted store and the classes built on it under Robolectric: the startup
 * state, round trips through KslData, MarketAuthDao, LicenseAuthDao and ProtectedDataManager, the
 * device header on a server call, and the error codes of the KSL file classes. setUp derives the
 * store's path from KSLUtil.KSL_FILE_PATH_FORMAT_DEFAULT and the package name, then deletes the
 * default and licence files, so each test starts without a store. Values are read back after
 * DataManager.death(), so they have to come from the files and not from memory.
 */
package com.lanretix.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.lanretix.market.data.DataManager;
import com.lanretix.market.data.KslData;
import com.lanretix.market.data.LicenseAuthData;
import com.lanretix.market.data.MarketAuthData;
import com.lanretix.market.database.LicenseAuthDao;
import com.lanretix.market.database.MarketAuthDao;
import com.lanretix.market.device.ProtectedDataManager;
import com.lanretix.market.logic.LogicManager;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.ui.BuContractStatusManager;
import com.lanretix.market.util.KSLUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.EOFException;
import java.io.File;

import stubs.MarketServer;

/**
 * The native parts: the app's start, its encrypted store market.ksf (KSLSYSTEM_P001 stand-in) and
 * the device info that telegrams carry (aomid_P001 stand-in).
 */
@RunWith(RobolectricTestRunner.class)
public class KslStoreTest {

    /**
     * Set by setUp before each test: the application context and the store file the app's code
     * writes.
     */
    private Context app;
    private File ksf;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Built from the same format and package name as KSLUtil uses, so the test deletes and
        // inspects the file the code writes.
        ksf = new File(String.format(KSLUtil.KSL_FILE_PATH_FORMAT_DEFAULT, app.getPackageName()));
        KSLUtil ksl = new KSLUtil(app);
        // Both stores are deleted, so any value asserted later must come from writes made in the
        // same test.
        ksl.deleteDefaultFile();
        ksl.deleteLicenseAuthFile();
    }

    @Test
    public void appStartsWithTheSecureLibraryInitialized() {
        // The App singleton is the very application Robolectric created.
        assertSame(app, App.getInstance());
        // KslFile.initialize ran KSLInit in App.onCreate: the library reports itself initialized
        assertEquals(KSLnative.KSL_OK, KSLFile.getLibInfo(new KSLLibInfo()));
    }

    @Test
    public void storeReadsBackWhatWasWrittenAfterReopening() throws Throwable {
        DataManager dm = DataManager.getInstance();
        dm.setAuOneId("user01");
        dm.setCpKey("cp-key");
        dm.setPassdayEnd("20991231");
        // The DataManager values set above are written to the store file here.
        KslData.saveStartupKslData(app, ksf);
        MarketAuthDao marketAuth = new MarketAuthDao();
        // initDatabase is called before save, just as the reopened DAO calls it before its select.
        marketAuth.initDatabase(app);
        MarketAuthData token = new MarketAuthData();
        token.setMarketAuth("market-token-1");
        token.setNextUpdate(1500L);
        marketAuth.save(token);
        LicenseAuthData licence = new LicenseAuthData();
        licence.setPackageName("com.example.game");
        licence.setLicenseAuthInfo("licence-info");
        licence.setCacheTime(60L);
        licence.setElapsedTime(1000L);
        licence.setCreateTime("20240401120000");
        licence.setAccountStatus(1);
        licence.setBuStatus(2);
        licence.setPremiumStatus(2);
        licence.setLogStatus(0);
        licence.setSeed("seed-1");
        // Inserted with false as the second argument; the later select passes false as well.
        LicenseAuthDao.createLicenseAuthDao(app).insert(licence, false);

        // as after a restart: memory is empty and everything comes from the files again
        DataManager.death();
        // After death(), the values read through getInstance below can only have come from this
        // file load.
        KslData.loadStartupKslData(app, ksf);
        dm = DataManager.getInstance();
        assertEquals("user01", dm.getAuOneId());
        assertEquals("cp-key", dm.getCpKey());
        assertEquals("20991231", dm.getPassdayEnd());
        assertEquals("market-token-1", dm.getMarketAuth());
        // The cp key can also be read straight from the store by its key, without DataManager.
        assertEquals("cp-key", new KSLUtil(app).readToKsfHashMapSimple(KSLUtil.KEY_CP_KEY));
        MarketAuthDao reopened = new MarketAuthDao();
        reopened.initDatabase(app);
        MarketAuthData readToken = reopened.selectMarketAuth();
        assertEquals("market-token-1", readToken.getMarketAuth());
        // The token's next-update time survives as the same long.
        assertEquals(1500L, readToken.getNextUpdate());
        LicenseAuthData readLicence = LicenseAuthDao.createLicenseAuthDao(app).selectLicenseAuth("com.example.game", false);
        assertEquals("licence-info", readLicence.getLicenseAuthInfo());
        assertEquals(60L, readLicence.getCacheTime());
        assertEquals("20240401120000", readLicence.getCreateTime());
        assertEquals(2, readLicence.getBuStatus());
        assertEquals("seed-1", readLicence.getSeed());
    }

    @Test
    public void clearedIdIsGoneEvenWhenItWasTheOnlyEntry() throws Throwable {
        ProtectedDataManager ids = ProtectedDataManager.getInstance();
        ids.SaveId(app, "user01");
        assertEquals("user01", ids.loadSystemId(app));

        // the sign-in is cleared while the ID is all that the store holds
        ids.SaveId(app, null);
        // After the clear, loadSystemId gives null and not the old ID.
        assertNull(ids.loadSystemId(app));
    }

    @Test
    public void serverCallCarriesTheDeviceInfo() throws Exception {
        // Starts the local server and drops its last GetBuContractStatus record, so the request
        // read below is the one this call makes.
        MarketServer.start();
        MarketServer.lastRequests.remove("GetBuContractStatus");
        LogicManager logicManager = new LogicManager();
        logicManager.initialize(app);
        // A one-element array lets the lambda store the callback's parameter; Start.await polls
        // until it is non-null.
        final LogicParameter[] answer = new LogicParameter[1];
        BuContractStatusManager status = new BuContractStatusManager(logicManager);
        status.setCallBackListener(parameter -> answer[0] = parameter);
        status.requestContractStatus(true);
        Start.await(() -> answer[0]);
        String xDevice = MarketServer.lastRequests.get("GetBuContractStatus").header("x-device");
        // The x-device header must equal what DeviceInfoWrapper reports and must not be empty.
        assertEquals(DeviceInfoWrapper.getInstance(app).getDeviceInfo(), xDevice);
        assertFalse(xDevice.isEmpty());
    }

    @Test
    public void errorPathsReturnTheCodesTheirCallersCheck() throws Exception {
        KSL ksl = KSL.get(app);
        String missing = new File(app.getFilesDir(), "missing.ksf").getPath();
        String path = new File(app.getFilesDir(), "one.ksf").getPath();

        // a missing file
        try {
            ksl.openFileReadOnly(missing);
            fail();
        } catch (KSLException e) {
            // KSL throws KSLException with ERR_NO_ENTRY for a missing file.
            assertEquals(KSLException.ERR_NO_ENTRY, e.getErrorCode());
        }
        KSLFile file = new KSLFile();
        // KSLFile reports the same failure as a return code instead of throwing.
        assertEquals(KSLException.ERR_NO_ENTRY, file.openFile(missing, KSL.FLAG_OPEN_EXISTING, KSL.CIPHER_DEFAULT));
        // Reading through the handle whose open failed gives the generic ERR code.
        assertEquals(KSLException.ERR, file.read(new byte[1], new int[1]));
        // Creates one.ksf holding one byte.
        KSLOutputStream out = ksl.openFile(path, KSL.FLAG_CREATE_NEW, KSL.CIPHER_DEFAULT);
        out.write('a');
        out.close();
        try {
            // FLAG_CREATE_NEW on a file that exists fails with ERR_FILE_EXISTS.
            ksl.openFile(path, KSL.FLAG_CREATE_NEW, KSL.CIPHER_DEFAULT);
            fail();
        } catch (KSLException e) {
            assertEquals(KSLException.ERR_FILE_EXISTS, e.getErrorCode());
        }

        // a short read ends the stream; a read-only handle refuses writes
        KSLRandomAccessFile in = ksl.openRandomAccessFileReadOnly(path);
        assertEquals(1, in.length());
        try {
            in.readFully(new byte[2]);
            fail();
        } catch (EOFException e) {
            // readFully of two bytes throws EOFException, yet the pointer has moved past the one
            // byte there, so the next read returns -1.
            assertEquals(1, in.getFilePointer());
        }
        assertEquals(-1, in.read());
        try {
            in.write(1);
            fail();
        } catch (KSLException e) {
            // A handle opened read-only refuses a write with ERR_NO_ACCESS.
            assertEquals(KSLException.ERR_NO_ACCESS, e.getErrorCode());
        }

        // a closed handle, still held by the plain view that shares its number; an unknown one
        KSLRandomAccessFile plain = in.getPlainRandomAccessFile();
        in.close();
        try {
            plain.getFilePointer();
            fail();
        } catch (KSLException e) {
            assertEquals(KSLException.ERR_INVALID_HANDLE, e.getErrorCode());
        }
        // Handle 0 was never opened; kslClose returns ERR_INVALID_HANDLE as a code rather than
        // throwing.
        assertEquals(KSLException.ERR_INVALID_HANDLE, KSLUtil.kslClose(0));

        // a store that exists but does not open is made anew, empty
        assertTrue(ksf.mkdir());
        KSLUtil store = new KSLUtil(app);
        assertFalse(store.checkKslFileAvailable());
        // checkKslFileRegenerate returns false here, yet it still leaves a regular file behind
        // that then checks as available and holds no market auth entry.
        assertFalse(store.checkKslFileRegenerate());
        assertTrue(ksf.isFile());
        assertTrue(store.checkKslFileAvailable());
        assertEquals(null, store.readToKsfHashMapSimple(KSLUtil.KEY_MARKET_AUTH));
    }
}
