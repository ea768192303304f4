/*
 * Checks the util helpers against fixed inputs: AppInfoUtil.getAppPattern and
 * KStringUtil.getPriceStateText over ApplicationInfo built by app, the save, read and delete round
 * trips of KPreferenceUtil, raw link parameter reading and rule checks in KStringUtil, the
 * PendingIntent flags that ApiDifferencesUtil passes on, and KValidationUtil's e-mail check. Each
 * test builds its own input, and only the stored notice and pack lists go through preferences.
 */
package com.lanretix.market.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.lanretix.market.R;
import com.lanretix.market.data.ApplicationInfo;
import com.lanretix.market.data.ApplicationPackData;
import com.lanretix.market.data.NoticeInfo;
import com.lanretix.market.service.RestartActionReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;

/** The rules of the data layer's helpers that the screens and the start rest on. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * The arguments are price type, price, download flag and monthly account flag; the package
     * org.sample.notinstalled, delivery type 1 and version code 1 are fixed.
     */
    private static ApplicationInfo app(String priceType, String price, String downloadFlag, String pacFlag) {
        ApplicationInfo info = new ApplicationInfo();
        info.setPackageName("org.sample.notinstalled");
        info.setDeliveryType("1");
        info.setApplicationVersionCode("1");
        info.setPriceType(priceType);
        info.setPrice(price);
        info.setDownloadFlag(downloadFlag);
        info.setPacMonthlyAccountFlg(pacFlag);
        return info;
    }

    @Test
    public void appPatternFollowsWhatWasPaidForEachPriceType() {
        KPackageManager pm = new KPackageManager(app);
        // Price type 1 is free; for type 2 the download flag decides, 0 giving not charged and 1
        // charged; for type 4 the monthly account flag decides, 0 against 1.
        assertEquals(AppInfoUtil.APP_FREE_NOT_INSTALL, AppInfoUtil.getAppPattern(app, pm, app("1", "0", "0", "0")));
        assertEquals(AppInfoUtil.APP_PAY_PER_DL_NOT_CHARGE, AppInfoUtil.getAppPattern(app, pm, app("2", "300", "0", "0")));
        assertEquals(AppInfoUtil.APP_PAY_PER_DL_CHARGED_NOT_INSTALL, AppInfoUtil.getAppPattern(app, pm, app("2", "300", "1", "0")));
        assertEquals(AppInfoUtil.APP_PAY_MONTHLY_NOT_CHARGE_NOT_INSTALL, AppInfoUtil.getAppPattern(app, pm, app("4", "200", "0", "0")));
        assertEquals(AppInfoUtil.APP_PAY_MONTHLY_CHARGED_NOT_INSTALL, AppInfoUtil.getAppPattern(app, pm, app("4", "200", "0", "1")));
        // Type 5 uses the monthly account flag with other values: 1 gives a per-download app not
        // charged, 2 a charged one, and type 6 with flag 3 counts as monthly charged.
        assertEquals(AppInfoUtil.APP_PAY_PER_DL_NOT_CHARGE, AppInfoUtil.getAppPattern(app, pm, app("5", "500", "0", "1")));
        assertEquals(AppInfoUtil.APP_PAY_PER_DL_CHARGED_NOT_INSTALL, AppInfoUtil.getAppPattern(app, pm, app("5", "500", "0", "2")));
        assertEquals(AppInfoUtil.APP_PAY_MONTHLY_CHARGED_NOT_INSTALL, AppInfoUtil.getAppPattern(app, pm, app("6", "500", "0", "3")));
        assertEquals(AppInfoUtil.APP_PAY_POINT_NOT_CHARGE, AppInfoUtil.getAppPattern(app, pm, app("7", "100", "0", "0")));
        // not paid for and not to be downloaded
        assertEquals(AppInfoUtil.APP_NOT_DOWNLOAD, AppInfoUtil.getAppPattern(app, pm, app("2", "300", "9", "0")));
    }

    @Test
    public void priceLabelsShowWhatTheAppCosts() {
        KPackageManager pm = new KPackageManager(app);
        ApplicationInfo paid = app("2", "1200", "0", "0");
        // The amount is the tax-included figure, and the label shows both numbers with thousands
        // separators: 1200 becomes "1,200".
        paid.setAmount("1320");
        assertEquals("1,200 yen (tax incl. 1,320 yen)", KStringUtil.getPriceStateText(app, pm, paid, "2"));
        assertEquals("Free", KStringUtil.getPriceStateText(app, pm, app("1", "0", "0", "0"), "2"));
        assertEquals("Monthly 200 yen", KStringUtil.getPriceStateText(app, pm, app("4", "200", "0", "0"), "2"));
        assertEquals("Points", KStringUtil.getPriceStateText(app, pm, app("7", "100", "0", "0"), "2"));
        // a member's app
        assertEquals(app.getString(R.string.price_bu_download), KStringUtil.getPriceStateText(app, pm, paid, "1"));
    }

    @Test
    public void storedNoticeAndPackListsReadBackAndMatchById() {
        List<NoticeInfo> seen = new ArrayList<NoticeInfo>();
        for (String id : new String[] {"N1", "N2"}) {
            NoticeInfo notice = new NoticeInfo();
            notice.setNoticeId(id);
            notice.setNoticeTitle("title " + id);
            seen.add(notice);
        }
        KPreferenceUtil.saveNoticeIdListByPreference(app, seen);
        // The fetched list is N2, which is already stored, plus a new N3.
        List<NoticeInfo> fetched = new ArrayList<NoticeInfo>(seen.subList(1, 2));
        NoticeInfo fresh = new NoticeInfo();
        fresh.setNoticeId("N3");
        fetched.add(fresh);
        // what the start shows: the fetched notices whose IDs are not stored yet
        fetched.removeAll(KPreferenceUtil.getNoticeIdListByPreference(app));
        assertEquals(Arrays.asList(fresh), fetched);
        KPreferenceUtil.deleteNoticeIdListByPreference(app);
        assertTrue(KPreferenceUtil.getNoticeIdListByPreference(app).isEmpty());

        ApplicationPackData pack = new ApplicationPackData();
        pack.setPack_id("P1");
        pack.setPack_name("Puzzle Pack");
        pack.setPackageNameList(Arrays.asList("org.sample.a", "org.sample.b"));
        ApplicationPackData other = new ApplicationPackData();
        other.setPack_id("P2");
        KPreferenceUtil.savePackListByPreference(app, Arrays.asList(pack, other));
        List<ApplicationPackData> read = KPreferenceUtil.getPackListByPreference(app);
        assertEquals("Puzzle Pack", read.get(0).getPack_name());
        assertTrue(read.get(0).existsPackageNameByPackageNameList("org.sample.b"));
        // A pack saved without a package list reads back with null, not an empty list.
        assertNull(read.get(1).getPackageNameList());
        // Deleting by a list of packs removes P2 and leaves only P1.
        KPreferenceUtil.deletePackListByPreference(app, Arrays.asList(other));
        assertEquals(1, KPreferenceUtil.getPackListByPreference(app).size());
    }

    @Test
    public void linkParametersAreReadRawAndChecked() {
        // cp stays percent-encoded as a%2Bb, empty= gives an empty string, and a missing name
        // gives null.
        Uri link = Uri.parse("auonemkt://appview?id=1000000000001&cp=a%2Bb&empty=");
        assertEquals("a%2Bb", KStringUtil.getQueryParameterNotDecode(link, "cp"));
        assertEquals("", KStringUtil.getQueryParameterNotDecode(link, "empty"));
        assertNull(KStringUtil.getQueryParameterNotDecode(link, "none"));
        try {
            KStringUtil.getQueryParameterNotDecode(Uri.parse("mailto:someone@sample.org"), "id");
            fail();
        } catch (UnsupportedOperationException e) {
            // an opaque link: the caller hands it to the browser
        }

        // MASK holds a regex that the whole value must match: thirteen digits pass, five do not.
        EnumMap<KStringUtil.VALID_FLG, String> rule = new EnumMap<KStringUtil.VALID_FLG, String>(KStringUtil.VALID_FLG.class);
        rule.put(KStringUtil.VALID_FLG.MASK, "^[0-9]{13}$");
        assertTrue(KStringUtil.checkString(rule, "1000000000001"));
        assertFalse(KStringUtil.checkString(rule, "10000"));
        // REQUIRED is added with a null value, and with it both an empty string and null are
        // rejected.
        rule.put(KStringUtil.VALID_FLG.REQUIRED, null);
        assertFalse(KStringUtil.checkString(rule, ""));
        assertFalse(KStringUtil.checkString(rule, null));
    }

    @Test
    public void pendingIntentsKeepTheFlagsTheirCallerAsksFor() {
        Intent intent = new Intent(app, RestartActionReceiver.class);
        // ONE_SHOT is passed together with UPDATE_CURRENT, and the bit must survive in the
        // PendingIntent's flags.
        PendingIntent oneShot = PendingIntent.getBroadcast(app, 1, intent,
                ApiDifferencesUtil.getPendingIntentFlag(PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT));
        assertEquals(PendingIntent.FLAG_ONE_SHOT, shadowOf(oneShot).getFlags() & PendingIntent.FLAG_ONE_SHOT);
        // An IMMUTABLE request must give an immutable PendingIntent.
        assertTrue(PendingIntent.getBroadcast(app, 2, intent, ApiDifferencesUtil.getPendingIntentFlag(PendingIntent.FLAG_IMMUTABLE)).isImmutable());
    }

    @Test
    public void contactAddressAtRegistrationTakesCapitalsAndALongDomain() {
        // Capital letters in both parts and a six-letter top-level domain are accepted.
        assertTrue(KValidationUtil.checkEmail("Hanako.Sato@Example.Travel"));
    }
}
