/*
 * Keeps the app's shared session state in one process-wide DataManager object. Almost every value
 * sits in a single android.os.Bundle, reached through paired getters and setters keyed by the
 * string constants, so the whole set can be handed out and replaced as one object through
 * getBundleForLowMemory and setBundleForLowMemory. A few lifecycle flags, public fields, a
 * package-name list and the listener and downloader references live in ordinary fields instead and
 * are not part of that bundle. The token methods keep a current, previous, externally supplied and
 * last-persisted token side by side: setAuOneToken shifts the current value into the previous
 * slot, isChangedAuOneToken compares the two, and saveLastAuOneToken and loadLastAuOneToken move
 * the token between the bundle and KSLUtil. cleanup() and death() release and drop the singleton,
 * so the next getInstance() starts again from an empty bundle.
 */
package com.lanretix.market.data;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.lanretix.market.activity.ActivityTopAndRecommends;
import com.lanretix.market.exception.InsufficientStorageException;
import com.lanretix.market.service.Downloader;
import com.lanretix.market.startup.LaunchType;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.KSLUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Instances exist only through getInstance(); the private constructor leaves all state at its
 * field defaults.
 */
public class DataManager {
    private static final String TAG = "DataManager";
    /** 共通パラメータ */
    public static final String BUNDLE_KEY_TOP_URL				    = "KEY_TOPURL";
    /**
     * Keys declared public can also be read or written directly on the bundle returned by
     * getBundleForLowMemory; private keys are reachable only through the accessors below.
     */
    public static final String BUNDLE_KEY_TOP_URL_BU                = "KEY_TOPURL_BU";
    public static final String BUNDLE_KEY_BU_URL                    = "KEY_BUURL";
    public static final String BUNDLE_KEY_PREMIUM_URL               = "KEY_PREMIUMURL";
    public static final String BUNDLE_KEY_HELP_URL                  = "KEY_HELPURL";
    public static final String BUNDLE_KEY_AUONE_ID                  = "KEY_AUONEID";
    private static final String BUNDLE_KEY_ALIAS_AUONE_ID           = "KEY_ALIAS_AUONEID";
    public static final String BUNDLE_KEY_AUONE_PASSWORD            = "KEY_AUONEPW";
    private static final String BUNDLE_KEY_AUONE_TOKEN              = "KEY_AUONE_TOKEN";
    private static final String BUNDLE_KEY_OLD_AUONE_TOKEN          = "KEY_OLD_AUONE_TOKEN";
    private static final String BUNDLE_KEY_KSL_AUONE_TOKEN          = "KEY_KSL_AUONE_TOKEN";
    private static final String BUNDLE_KEY_LAST_AUONE_TOKEN         = "KEY_LAST_AUONE_TOKEN";
    public static final String BUNDLE_KEY_MAC_ADDRESS	            = "KEY_MAC_ADDRESS";
    private static final String BUNDLE_KEY_DEVICE_UNIQ_INFO         = "KEY_DEVICE_UNIQ_INFO";
    public static final String BUNDLE_KEY_DEVICE_INFO               = "KEY_DEVICE_INFO";
    public static final String BUNDLE_KEY_MARKET_AUTH               = "KEY_MARKET_AUTH";
    public static final String BUNDLE_KEY_MARKET_AUTH_UPDATE_INTERVAL = "KEY_MARKET_AUTH_UPDATE_INTERVAL";
    public static final String BUNDLE_KEY_AUONEID_LINK              = "KEY_AUONEID_LINK";
    public static final String BUNDLE_KEY_CAPTCHA_AUTH_URL          = "KEY_CAPTCHA_AUTH_URL";
    public static final String BUNDLE_KEY_BUNDLE                    = "KEY_BUNDLE";
    public static final String BUNDLE_KEY_GUIDELINE_URL             = "GUIDELINE_URL";
    public static final String BUNDLE_KEY_SHOW_APP_INTERVAL_INFO    = "SHOW_APP_INTERVAL_INFO";
    private static final String BUNDLE_KEY_START_TIMES              = "BUNDLE_KEY_START_TIMES";
    private static final String BUNDLE_KEY_END_TIMES                = "BUNDLE_KEY_END_TIMES";
    private static final String BUNDLE_KEY_BASE_DATE                = "BUNDLE_KEY_BASE_DATE";
    private static final String BUNDLE_KEY_ASSIGN_TERM              = "BUNDLE_KEY_ASSIGN_TERM";
    private static final String BUNDLE_KEY_UPDATE_ORDER             = "BUNDLE_KEY_UPDATE_ORDER";
    private static final String BUNDLE_KEY_AUTO_UPDATE              = "BUNDLE_KEY_AUTO_UPDATE";
    private static final String BUNDLE_KEY_MARKET_DOWNLOADED        = "BUNDLE_KEY_MARKET_DOWNLOADED";
    private static final String BUNDLE_KEY_TRIGGER_TIME             = "BUNDLE_KEY_TRIGGER_TIME";
    private static final String BUNDLE_KEY_INTERVAL_INFO            = "BUNDLE_KEY_INTERVAL_INFO";
    // 使用シーン
    private static final String BUNDLE_KEY_DETAIL_TYPE              = "BUNDLE_KEY_DETAIL_TYPE";
    /** 認証要求パラメータ */
    public static final String BUNDLE_KEY_MARKET_CPKEY              = "BUNDLE_KEY_MARKET_CPKEY";
    public static final String BUNDLE_KEY_MARKET_CPSECRET           = "BUNDLE_KEY_MARKET_CPSECRET";
    /** 配信開始パラメータ */
    private static final String BUNDLE_KEY_AD_DELIVERY_INTERVAL_INFO = "BUNDLE_KEY_AD_DELIVERY_INTERVAL_INFO";
    private static final String BUNDLE_KEY_AD_DELIVERY_START_TIME    = "BUNDLE_KEY_AD_DELIVERY_START_TIME";
    private static final String BUNDLE_KEY_AD_DELIVERY_END_TIME      = "BUNDLE_KEY_AD_DELIVERY_END_TIME";
    private static final String BUNDLE_KEY_APPLOG_COUNT              = "BUNDLE_KEY_APPLOG_COUNT";
    /** BU版使用フラグ */
    private static final String BUNDLE_KEY_BU_FLAG_TYPE              = "BUNDLE_KEY_BU_FLAG_TYPE";
    /** プレミアム会員フラグ */
    private static final String BUNDLE_KEY_PREMIUM_FLAG              = "BUNDLE_KEY_PREMIUM_FLAG";
    /** apass登録要否 */
    private static final String BUNDLE_KEY_APASS_STATUS_ORG          = "BUNDLE_KEY_APASS_STATUS_ORG";
    /** BuResult */
    private static final String BUNDLE_KEY_BU_RESULT_CODE_TYPE       = "BUNDLE_KEY_BU_RESULT_CODE_TYPE";
    private static final String BUNDLE_KEY_BU_PRICE                  = "BUNDLE_KEY_BU_PRICE";
    private static final String BUNDLE_KEY_APP_LOG_FLAG_TYPE         = "BUNDLE_KEY_APP_LOG_FLAG_TYPE";
    /** 重要なお知らせURL */
    private static final String BUNDLE_KEY_IMPORTANT_INFO_REDIRECT_URL = "BUNDLE_KEY_IMPORTANT_INFO_REDIRECT_URL";
    private static final String BUNDLE_KEY_IMPORTANT_INFO_REDIRECT_PREMIUM_URL = "BUNDLE_KEY_IMPORTANT_INFO_REDIRECT_PREMIUM_URL";
    private static final String BUNDLE_KEY_IMPORTANT_INF_DISP_FLG             = "BUNDLE_KEY_IMPORTANT_INF_DISP_FLG";
    /** ログインヘルプURL */
    private static final String BUNDLE_KEY_LOGIN_HELP_URL            = "BUNDLE_KEY_LOGIN_HELP_URL";
    private static final String BUNDLE_KEY_SET_PASSWORD_URL          = "BUNDLE_KEY_SET_PASSWORD_URL";
    /** 仮登録フラグ */
    private static final String BUNDLE_KEY_INTERIM_REGIST_FLG        = "BUNDLE_KEY_INTERIM_REGIST_FLG";
    /** バンドルフラグ */
    private static final String BUNDLE_KEY_BUNDLE_FLG                = "BUNDLE_KEY_BUNDLE_FLG";
    private static final String BUNDLE_AU_WIFI_URL                   = "BUNDLE_AU_WIFI_URL";
    private static final String BUNDLE_AU_WIFI_SIZE                  = "BUNDLE_AU_WIFI_SIZE";
    private static final String BUNDLE_APP_LOG_DISP_FLG              = "BUNDLE_APP_LOG_DISP_FLG";
    private static final String BUNDLE_APPLOG_URL                    = "BUNDLE_APPLOG_URL";
    private static final String BUNDLE_LIFELOG_URL                   = "BUNDLE_LIFELOG_URL";
    private static final String BUNDLE_LIFELOG_FLG                   = "BUNDLE_LIFELOG_FLG";
    private static final String BUNDLE_KEY_PID						 = "BUNDLE_KEY_PID";

    // Android OSの低メモリ状態時にActivityのonSaveInstanceStateに頼りたくないデータはこちらに格納する
    private Bundle savingBundle = new Bundle();

    /**
     * Set only by callers through setInitialized; it lives outside the bundle, so
     * getBundleForLowMemory does not carry it.
     */
    private boolean mInitialized = false;

    private boolean mStartupSetting = false;

    /**
     * These flags are plain fields outside the bundle; they return to false when callers clear
     * them or when a new instance is built after death().
     */
    private boolean mAuthRefresh = false;

    private boolean mDialogRetry = false;

    /**
     * Created eagerly at class load, so the locked branch in getInstance only runs after death()
     * has cleared this reference.
     */
    private static DataManager ins = new DataManager();

    /**
     * Public mutable fields held outside the bundle: replacing the bundle leaves them unchanged,
     * and a new instance after death() starts them again at these defaults.
     */
    public String srid = "1000";
    public boolean cancelLogicDownloadApps = false;
    public List<ApplicationInfo> lastDownloadApps = null;
    public CategoryManager categoryManager = new CategoryManager();
    public Boolean saveDataDidRead = false;
    public Boolean autoUpdating = false;
    public boolean autoVersionUp = false;

    /**
     * Plain ArrayList outside the bundle; entries keep insertion order and duplicates are kept.
     */
    private List<String> package_name_list = new ArrayList<String>();

    private ActivityTopAndRecommends.MarketDownLoadServiceListener mMarketDownLoadServiceListener = null;
    private Downloader mDownloader = null;

    public boolean isInitialized() {
        return mInitialized;
    }

    public void setInitialized(boolean initialized) {
        this.mInitialized = initialized;
    }

    /**
     * Returns the live bundle, not a copy, so changes the caller makes to it show up at once in
     * every accessor.
     */
    public Bundle getBundleForLowMemory() {
        return this.savingBundle;
    }

    /**
     * Replaces the whole store in one step, dropping every value set earlier through the accessors
     * in favour of the new bundle's contents. The argument must be non-null because every accessor
     * dereferences it.
     */
    public void setBundleForLowMemory(Bundle savingBundle) {
        this.savingBundle = savingBundle;
    }

    public boolean isStartupSetting() {
        return mStartupSetting;
    }

    public void setStartupSetting(boolean startupSetting) {
        mStartupSetting = startupSetting;

        // 起動設定が終わったら期間情報をクリアする
        if (!startupSetting) {
            // Passing false stores null under both passday keys rather than removing them, so both
            // getters then return null; passing true leaves them untouched.
            setPassdayStart(null);
            setPassdayEnd(null);
        }
    }

    public boolean isAuthRefresh() {
        return mAuthRefresh;
    }

    public void setAuthRefresh(boolean authRefresh) {
        mAuthRefresh = authRefresh;
    }

    public boolean isDialogRetry() {
        return mDialogRetry;
    }

    public void setDialogRetry(boolean dialogRetry) {
        mDialogRetry = dialogRetry;
    }

	private DataManager() {
	}

    /**
     * インスタンス取得
     *
     * @return 自身のインスタンス
     */
    public static DataManager getInstance() {
        // The outer check skips locking in the usual case; the inner check stops two threads that
        // both saw null after death() from each creating an instance.
        if (ins == null) {
            synchronized (DataManager.class) {
                if (ins == null) {
                    ins = new DataManager();
                }
            }
        }
        return ins;
    }

    /**
     * ins を null にします. 次回の getInstance() で新しいインスタンスが生成されます.
     */
    public static void death() {
        ins = null;
    }

    /**
     * ins が保持しているオブジェクトの内、可能な範囲で解放できるものは解放します. 完全な解放を行うには、本メソッドを呼び出した上で death()を呼んで下さい.
     */
    public static void cleanup() {
        // Goes through getInstance(), so if death() has already run this builds a fresh instance
        // and cleans up that instance's new CategoryManager.
        getInstance().categoryManager.cleanup();
    }

	public String getAuOneId() {
		String id = savingBundle.getString(BUNDLE_KEY_AUONE_ID);
		// The setter removes the key for empty input, so an empty string can only arrive through
		// the public key or a bundle passed to setBundleForLowMemory; it is turned into null so
		// callers test just one case.
		if(id != null && id.length() == 0) {
			id = null;
		}

		return id;
	}
	public void setAuOneId(String authString) {
		// TextUtils.isEmpty is true for both null and "", so either one removes the key instead of
		// storing a blank id.
		if (TextUtils.isEmpty(authString)) {
		    savingBundle.remove(BUNDLE_KEY_AUONE_ID);
		} else {
		    savingBundle.putString(BUNDLE_KEY_AUONE_ID, authString);
		}
	}
	public String getAuOnePassword() {
		return savingBundle.getString(BUNDLE_KEY_AUONE_PASSWORD);
	}
	public void setAuOnePassword(String password) {
		// Unlike setAuOneId, null or empty input is stored as given rather than removed.
		savingBundle.putString(BUNDLE_KEY_AUONE_PASSWORD, password);
	}

	public String getAuOneToken() {
		return savingBundle.getString(BUNDLE_KEY_AUONE_TOKEN);
	}
	/**
	 * The current token must be read before it is overwritten, because it becomes the previous
	 * token that isChangedAuOneToken compares against. Setting the same token twice in a row
	 * leaves previous and current equal, so a later comparison reports no change.
	 */
	public void setAuOneToken(String tokenString) {
	    // 前回のトークンを保持
	    String lastToken = getAuOneToken();
	    savingBundle.putString(BUNDLE_KEY_OLD_AUONE_TOKEN, lastToken);

        // 今回受け取ったトークンをセット
        savingBundle.putString(BUNDLE_KEY_AUONE_TOKEN, tokenString);
	}

	/**
	 * Writes the previous-token slot directly without touching the current token;
	 * isChangedAuOneToken uses it to keep its fallback value.
	 */
	public void setOldAuOneToken(String lastToken) {
        savingBundle.putString(BUNDLE_KEY_OLD_AUONE_TOKEN, lastToken);
	}

   /**
    * Holds a token passed in from outside this class; within this class it is read only by
    * isChangedAuOneToken, and only when the previous-token slot is empty.
    */
   public void setKslAuOneToken(String tokenString) {
        savingBundle.putString(BUNDLE_KEY_KSL_AUONE_TOKEN, tokenString);
    }

	/* check function */
	private String getOldAuOneToken() {
	    return savingBundle.getString(BUNDLE_KEY_OLD_AUONE_TOKEN);
	}
    private String getKslAuOneToken() {
        return savingBundle.getString(BUNDLE_KEY_KSL_AUONE_TOKEN);
    }
	/**
	 * Returns true when the previous token is missing or differs from the current one. Examples:
	 * previous "a" and current "a" gives false; previous "a" and current "b" or null gives true;
	 * empty previous, KSL slot "a" and current "a" gives false after the fallback.
	 */
	public boolean isChangedAuOneToken(Context context) {
	    String newToken = getAuOneToken();
		String oldToken = getOldAuOneToken();

        // 初回起動でメモリが生成されていない
        if(TextUtils.isEmpty(oldToken)) {
            KLog.d(TAG, "メモリに前回のTokenがないので、事前にKSLから取得したTokenで比較する");
            oldToken = getKslAuOneToken();
            // Copying the fallback into the previous slot means later calls compare against it
            // without reading the KSL slot again, until setAuOneToken overwrites it.
            setOldAuOneToken(oldToken);
        }

		KLog.d(TAG, "NEW TOKEN: " + maskSecret(newToken) );
		KLog.d(TAG, "OLD TOKEN: " + maskSecret(oldToken) );
		// Logs only the outcome of the comparison, the negated form of the return test, so raw
		// token values do not reach this line.
		KLog.d(TAG, "NEW == OLD: " + (!TextUtils.isEmpty(oldToken) && oldToken.equals(newToken)));
		// Adds a labelled snapshot of the in-memory and stored values for context; with a null
		// context only the in-memory part is logged.
		ShowLogSaveData(context, "au one token比較時");

		// 変更あり(前回不明時を含む)
	    return TextUtils.isEmpty(oldToken) || !oldToken.equals(newToken);
	}

	/**
	 * The URL getters return null until the matching setter runs, and the setters store null as
	 * given instead of removing the key.
	 */
	public String getTopUrl() {
		return savingBundle.getString(BUNDLE_KEY_TOP_URL);
	}
	public void setTopUrl(String tokenString) {
		savingBundle.putString(BUNDLE_KEY_TOP_URL, tokenString);
	}
	public String getTopUrlBU() {
        return savingBundle.getString(BUNDLE_KEY_TOP_URL_BU);
    }
    public void setTopUrlBU(String tokenString) {
        savingBundle.putString(BUNDLE_KEY_TOP_URL_BU, tokenString);
    }
    public String getBUUrl() {
        return savingBundle.getString(BUNDLE_KEY_BU_URL);
    }
    public void setBUUrl(String tokenString) {
        savingBundle.putString(BUNDLE_KEY_BU_URL, tokenString);
    }
	public String getPremiumUrl() {
		return savingBundle.getString(BUNDLE_KEY_PREMIUM_URL);
	}
	public void setPremiumUrl(String tokenString) {
		savingBundle.putString(BUNDLE_KEY_PREMIUM_URL, tokenString);
	}
	public String getHelpUrl() {
		return savingBundle.getString(BUNDLE_KEY_HELP_URL);
	}
	public void setHelpUrl(String tokenString) {
		savingBundle.putString(BUNDLE_KEY_HELP_URL, tokenString);
	}

	public void setIntervalInfo(String info) {
		savingBundle.putString(BUNDLE_KEY_INTERVAL_INFO, info);
	}
	public String getIntervalInfo() {
		return savingBundle.getString(BUNDLE_KEY_INTERVAL_INFO);
	}

	/**
	 * Interval, time, date and order values are kept as opaque strings; nothing here parses or
	 * validates them.
	 */
	public void setStartTimes(String time) {
		savingBundle.putString(BUNDLE_KEY_START_TIMES, time);
	}
	public String getStartTimes() {
		return savingBundle.getString(BUNDLE_KEY_START_TIMES);
	}

	public void setEndTimes(String time) {
		savingBundle.putString(BUNDLE_KEY_END_TIMES, time);
	}
	public String getEndTimes() {
		return savingBundle.getString(BUNDLE_KEY_END_TIMES);
	}

	public void setBaseDate(String date) {
		savingBundle.putString(BUNDLE_KEY_BASE_DATE, date);
	}
	public String getBaseDate() {
		return savingBundle.getString(BUNDLE_KEY_BASE_DATE);
	}

	public void setAssignTerm(String term) {
		savingBundle.putString(BUNDLE_KEY_ASSIGN_TERM, term);
	}
	public String getAssignTerm() {
		return savingBundle.getString(BUNDLE_KEY_ASSIGN_TERM);
	}

	public void setUpdateOrder(String order) {
		savingBundle.putString(BUNDLE_KEY_UPDATE_ORDER, order);
	}
	public String getUpdateOrder() {
		return savingBundle.getString(BUNDLE_KEY_UPDATE_ORDER);
	}

	/**
	 * Bundle.getBoolean returns false for a missing key, so getAutoUpdate and getMarketDownloading
	 * read false until set.
	 */
	public void setAutoUpdate(boolean order) {
		savingBundle.putBoolean(BUNDLE_KEY_AUTO_UPDATE, order);
	}
	public boolean getAutoUpdate() {
		return savingBundle.getBoolean(BUNDLE_KEY_AUTO_UPDATE);
	}

    public void setMarketDownloading(boolean order) {
        savingBundle.putBoolean(BUNDLE_KEY_MARKET_DOWNLOADED, order);
    }
    public boolean getMarketDownloading() {
        return savingBundle.getBoolean(BUNDLE_KEY_MARKET_DOWNLOADED);
    }

    public void setTriggetTime(long time) {
        savingBundle.putLong(BUNDLE_KEY_TRIGGER_TIME, time);
    }
    public long getTriggetTime() {
        // Reads 0L when no trigger time has been stored.
        return savingBundle.getLong(BUNDLE_KEY_TRIGGER_TIME, 0L);
    }

	public String getGuidelineUrl() {
		return savingBundle.getString(BUNDLE_KEY_GUIDELINE_URL);
	}
	public void setGuidelineUrl(String type) {
		savingBundle.putString(BUNDLE_KEY_GUIDELINE_URL, type);
	}

	public String getShowAppIntervalInfo() {
		return savingBundle.getString(BUNDLE_KEY_SHOW_APP_INTERVAL_INFO);
	}
	public void setShowAppIntervalInfo(String type) {
		savingBundle.putString(BUNDLE_KEY_SHOW_APP_INTERVAL_INFO, type);
	}

	public String getMacAddress() {
		return savingBundle.getString(BUNDLE_KEY_MAC_ADDRESS);
	}

    public void setMacAddress(String value) {
        // 16進数以外の文字を除去する
        if (value != null) {
            // Case is kept and every other character is dropped: "AA:bb-01" becomes "AAbb01", and
            // input with no hex digits becomes "" rather than null. The pattern is compiled again
            // on each call.
            Pattern pattern = Pattern.compile("[^0-9a-fA-F]");
            Matcher matcher = pattern.matcher(value);
            value = matcher.replaceAll("");
        }
        // A null argument skips the filter and is stored as null.
        savingBundle.putString(BUNDLE_KEY_MAC_ADDRESS, value);
    }

	public String getDeviceUniqueInfo() {
		return savingBundle.getString(BUNDLE_KEY_DEVICE_UNIQ_INFO);
	}
	public void setDeviceUniqueInfo(String value) {
		savingBundle.putString(BUNDLE_KEY_DEVICE_UNIQ_INFO, value);
	}

	public String getDeviceInfo() {
		return savingBundle.getString(BUNDLE_KEY_DEVICE_INFO);
	}
	public void setDeviceInfo(String value) {
		savingBundle.putString(BUNDLE_KEY_DEVICE_INFO, value);
	}

	public String getMarketAuth() {
		return savingBundle.getString(BUNDLE_KEY_MARKET_AUTH);
	}
	public void setMarketAuth(String value) {
        // Null or empty removes the key, so getMarketAuth returns null and maskSecret reports it
        // as "(none)".
        if (TextUtils.isEmpty(value)) {
            savingBundle.remove(BUNDLE_KEY_MARKET_AUTH);
        } else {
            savingBundle.putString(BUNDLE_KEY_MARKET_AUTH, value);
        }
	}

	public String getMarketAuthUpdateInterval() {
		return savingBundle.getString(BUNDLE_KEY_MARKET_AUTH_UPDATE_INTERVAL);
	}
	public void setMarketAuthUpdateInterval(String value) {
        // Same rule as setMarketAuth: empty or null removes the key instead of storing a blank
        // value.
        if (TextUtils.isEmpty(value)) {
            savingBundle.remove(BUNDLE_KEY_MARKET_AUTH_UPDATE_INTERVAL);
        } else {
            savingBundle.putString(BUNDLE_KEY_MARKET_AUTH_UPDATE_INTERVAL, value);
        }
	}

	public String getAuoneIdLink() {
		return savingBundle.getString(BUNDLE_KEY_AUONEID_LINK);
	}
	public void setAuoneIdLink(String value) {
		savingBundle.putString(BUNDLE_KEY_AUONEID_LINK, value);
	}

	public String getCaptchaAuthUrl() {
		return savingBundle.getString(BUNDLE_KEY_CAPTCHA_AUTH_URL);
	}
	public void setCaptchaAuthUrl(String value) {
		savingBundle.putString(BUNDLE_KEY_CAPTCHA_AUTH_URL, value);
	}

	public String getCpKey() {
    	return savingBundle.getString(BUNDLE_KEY_MARKET_CPKEY);
	}
	public void setCpKey(String value) {
    	savingBundle.putString(BUNDLE_KEY_MARKET_CPKEY, value);
	}

	public String getCpSecret() {
		return savingBundle.getString(BUNDLE_KEY_MARKET_CPSECRET);
	}
	public void setCpSecret(String value) {
		savingBundle.putString(BUNDLE_KEY_MARKET_CPSECRET, value);
	}

	public String getAdDeliveryIntervalInfo() {
		return savingBundle.getString(BUNDLE_KEY_AD_DELIVERY_INTERVAL_INFO);
	}
	public void setAdDeliveryIntervalInfo(String time) {
		savingBundle.putString(BUNDLE_KEY_AD_DELIVERY_INTERVAL_INFO, time);
	}

	public String getAdDeliverySatrtTime() {
        return savingBundle.getString(BUNDLE_KEY_AD_DELIVERY_START_TIME);
    }
	public void setAdDeliveryStartTime(String time) {
		savingBundle.putString(BUNDLE_KEY_AD_DELIVERY_START_TIME, time);
	}

	public String getAdDeliveryEndTime() {
        return savingBundle.getString(BUNDLE_KEY_AD_DELIVERY_END_TIME);
    }
	public void setAdDeliveryEndTime(String time) {
		savingBundle.putString(BUNDLE_KEY_AD_DELIVERY_END_TIME, time);
	}

	public String getAppLogCount() {
        return savingBundle.getString(BUNDLE_KEY_APPLOG_COUNT);
    }
	public void setAppLogCount(String time) {
		savingBundle.putString(BUNDLE_KEY_APPLOG_COUNT, time);
	}

	public String getDetailType() {
		return savingBundle.getString(BUNDLE_KEY_DETAIL_TYPE);
	}
	public void setDetailType(String type) {
		savingBundle.putString(BUNDLE_KEY_DETAIL_TYPE, type);
	}

    public String getBuFlag() {
        // A missing value is written back as "9" before it is returned, so the default also
        // becomes part of the bundle and goes along with it through getBundleForLowMemory. Only
        // null triggers this; a stored empty string is returned unchanged.
        if (savingBundle.getString(BUNDLE_KEY_BU_FLAG_TYPE) == null){
            setBuFlag("9");
        }
        return savingBundle.getString(BUNDLE_KEY_BU_FLAG_TYPE);
    }
    public void setBuFlag(String type) {
        savingBundle.putString(BUNDLE_KEY_BU_FLAG_TYPE, type);
    }

    public boolean getPremiumFlag() {
        // Reads false when never set; getReasonableImportantInfoRedirectUrl uses it to choose
        // between the two URLs.
        return savingBundle.getBoolean(BUNDLE_KEY_PREMIUM_FLAG, false);
    }
    public void setPremiumFlag(boolean type) {
        savingBundle.putBoolean(BUNDLE_KEY_PREMIUM_FLAG, type);
    }

    public String getApassStatusOrg() {
        return savingBundle.getString(BUNDLE_KEY_APASS_STATUS_ORG);
    }

    public void setApassStatusOrg(String type) {
        savingBundle.putString(BUNDLE_KEY_APASS_STATUS_ORG, type);
    }

    public String getBuResultCode() {
        return savingBundle.getString(BUNDLE_KEY_BU_RESULT_CODE_TYPE);
    }

    public void setBuResultCode(String type) {
        savingBundle.putString(BUNDLE_KEY_BU_RESULT_CODE_TYPE, type);
    }

    public String getAppLogFlag() {
        // Same write-back default as getBuFlag: a missing value is stored as "9" first, then
        // returned.
        if (savingBundle.getString(BUNDLE_KEY_APP_LOG_FLAG_TYPE) == null){
            setAppLogFlag("9");
        }
        return savingBundle.getString(BUNDLE_KEY_APP_LOG_FLAG_TYPE);
    }

    public void setAppLogFlag(String type) {
        savingBundle.putString(BUNDLE_KEY_APP_LOG_FLAG_TYPE, type);
    }

    public String getBuPrice() {
        return savingBundle.getString(BUNDLE_KEY_BU_PRICE);
    }

    public void setBuPrice(String price) {
        savingBundle.putString(BUNDLE_KEY_BU_PRICE, price);
    }

    public String getImportantInfoRedirectUrl() {
        return savingBundle.getString(BUNDLE_KEY_IMPORTANT_INFO_REDIRECT_URL);
    }

    public String getImportantInfoRedirectPremiumUrl() {
        return savingBundle.getString(BUNDLE_KEY_IMPORTANT_INFO_REDIRECT_PREMIUM_URL);
    }

    public String getReasonableImportantInfoRedirectUrl() {
        // Reads through getInstance() rather than this, so it consults whichever object is the
        // current singleton. The premium URL is chosen only when the premium flag is true, and
        // either branch returns null if that URL was never set.
        if (getInstance().getPremiumFlag()) {
            return getInstance().getImportantInfoRedirectPremiumUrl();
        } else {
            return getInstance().getImportantInfoRedirectUrl();
        }
    }

    public void setImportantInfoRedirectUrl(String url) {
        savingBundle.putString(BUNDLE_KEY_IMPORTANT_INFO_REDIRECT_URL, url);
    }

    public void setImportantInfoRedirectPremiumUrl(String url) {
        savingBundle.putString(BUNDLE_KEY_IMPORTANT_INFO_REDIRECT_PREMIUM_URL, url);
    }

    /**
     * Flag values here are plain strings; nothing in this class interprets them.
     */
    public String getImportantInfDispFlg() {
        return savingBundle.getString(BUNDLE_KEY_IMPORTANT_INF_DISP_FLG);
    }

    public void setImportantInfDispFlg(String flg) {
        savingBundle.putString(BUNDLE_KEY_IMPORTANT_INF_DISP_FLG, flg);
    }

    public void setLoginHelpUrl(String url) {
        savingBundle.putString(BUNDLE_KEY_LOGIN_HELP_URL, url);
    }

    public void setPasswordUrl(String url) {
        savingBundle.putString(BUNDLE_KEY_SET_PASSWORD_URL, url);
    }

    public String getLoginHelpUrl() {
        return savingBundle.getString(BUNDLE_KEY_LOGIN_HELP_URL);
    }

    public String getPasswordUrl() {
        return savingBundle.getString(BUNDLE_KEY_SET_PASSWORD_URL);
    }

    public String getInterimRegistFlg() {
        return savingBundle.getString(BUNDLE_KEY_INTERIM_REGIST_FLG);
    }

    public void setInterimRegistFlg(String flg) {
        savingBundle.putString(BUNDLE_KEY_INTERIM_REGIST_FLG, flg);
    }

    public String getBundleFlg() {
        return savingBundle.getString(BUNDLE_KEY_BUNDLE_FLG);
    }

    public void setBundleFlg(String flg) {
        savingBundle.putString(BUNDLE_KEY_BUNDLE_FLG, flg);
    }

    public String getAuWifiUrl() {
        return savingBundle.getString(BUNDLE_AU_WIFI_URL);
    }


    public void setAuWifiUrl(String url) {
        savingBundle.putString(BUNDLE_AU_WIFI_URL, url);
    }

    public String getAuWifiSize() {
        return savingBundle.getString(BUNDLE_AU_WIFI_SIZE);
    }

    public void setAuWifiSize(String url) {
        savingBundle.putString(BUNDLE_AU_WIFI_SIZE, url);
    }

    public String getAppLogDispFlg() {
        return savingBundle.getString(BUNDLE_APP_LOG_DISP_FLG);
    }

    public void setAppLogDispFlg(String url) {
        savingBundle.putString(BUNDLE_APP_LOG_DISP_FLG, url);
    }

    public String getApplogUrl() {
        return savingBundle.getString(BUNDLE_APPLOG_URL);
    }

    public void setApplogUrl(String url) {
        savingBundle.putString(BUNDLE_APPLOG_URL, url);
    }

    public String getLifelogUrl() {
        return savingBundle.getString(BUNDLE_LIFELOG_URL);
    }

    public void setLifelogUrl(String url) {
        savingBundle.putString(BUNDLE_LIFELOG_URL, url);
    }

    public String getLifelogSetting() {
        return savingBundle.getString(BUNDLE_LIFELOG_FLG);
    }

    public void setLifelogSetting(String flg) {
        savingBundle.putString(BUNDLE_LIFELOG_FLG, flg);
    }

    /**
     * Returns the live list itself, so a caller that modifies it changes the stored list directly.
     */
    public List<String> getPackageNameList() {
        return package_name_list;
    }

    public void addPackageNameList(String packageName) {
        // Appends even when the name is already present, so each duplicate needs its own remove
        // call.
        package_name_list.add(packageName);
    }

    public boolean removePackageNameList(String packageName) {
        // Removes only the first matching entry and returns false when the name is absent.
        return package_name_list.remove(packageName);
    }

    public void clearPackageNameList() {
         package_name_list.clear();
    }

    /**
     * Persists the current token through KSLUtil under the key that loadLastAuOneToken and
     * ShowLogSaveData read. It copies the token into the last-token slot only if the write returns
     * normally. Every listed failure is printed and swallowed, so callers cannot tell whether the
     * save succeeded.
     */
    public void saveLastAuOneToken(Context context) {
        String lastToken = getAuOneToken();
        KSLUtil kmu = new KSLUtil(context);
        try {
            kmu.writeToKsfHashMapSimple("KEY_LAST_AUONE_TOKEN_", lastToken);
            // setLastAuOneToken ignores null or empty, so saving with no current token leaves the
            // earlier cached last token in place.
            setLastAuOneToken(lastToken);
        } catch (OutOfMemoryError oOME) {
            oOME.printStackTrace();
        } catch (InsufficientStorageException iSE) {
            iSE.printStackTrace();
        } catch (NullPointerException NPE) {
            NPE.printStackTrace();
        } catch (IOException IOE) {
            IOE.printStackTrace();
        }
    }

    /**
     * Reads the persisted token back and makes it current through setAuOneToken, which first moves
     * the existing current token into the previous slot. If the read fails in any of the caught
     * ways, lastToken stays null and the current token is still replaced with null.
     */
    public void loadLastAuOneToken(Context context) {
        KSLUtil kmu = new KSLUtil(context);
        String lastToken = null;
        // FileNotFoundException is caught ahead of IOException, which it extends, so it gets its
        // own handler.
        try {
            // Get file io read
            lastToken = kmu.readToKsfHashMapSimple("KEY_LAST_AUONE_TOKEN_");
        } catch (FileNotFoundException e) {
            // A missing file is treated as no saved token, the same outcome as the other caught
            // failures.
            lastToken = null;
        } catch (OutOfMemoryError oOME) {
            oOME.printStackTrace();
        } catch (InsufficientStorageException iSE) {
            iSE.printStackTrace();
        } catch (IOException IOE) {
            IOE.printStackTrace();
        }
        setAuOneToken(lastToken);
    }

    public void setLastAuOneToken(String tokenString) {
        // Null or empty input is ignored instead of clearing the slot, so the last non-empty token
        // is kept.
        if (!TextUtils.isEmpty(tokenString)) {
            // To save into the memory area
            savingBundle.putString(BUNDLE_KEY_LAST_AUONE_TOKEN, tokenString);
        }
    }

    public String getLastAuOneToken() {
        return savingBundle.getString(BUNDLE_KEY_LAST_AUONE_TOKEN);
    }

    /*for au one login after*/
    public String getAliasAuoneId() {
        String id = savingBundle.getString(BUNDLE_KEY_ALIAS_AUONE_ID);
        // As with getAuOneId, an empty string that reached the bundle another way is returned as
        // null.
        if(id != null && id.length() == 0) {
            id = null;
        }
        return id;
    }
    public void setAliasAuoneId(String authString) {
        if (TextUtils.isEmpty(authString)) {
            savingBundle.remove(BUNDLE_KEY_ALIAS_AUONE_ID);
        } else {
            savingBundle.putString(BUNDLE_KEY_ALIAS_AUONE_ID, authString);
        }
    }

    private static final String BUNDLE_KEY_IS_TWO_STEP_CERTIFICATION_VISIBLE	= "KEY_IS_TWO_STEP_CERTIFICATION_VISIBLE";
    public boolean isTwoStepCertificationVisible() {
        // Reads false when never set.
        return savingBundle.getBoolean(BUNDLE_KEY_IS_TWO_STEP_CERTIFICATION_VISIBLE, false);
    }

    public void setTwoStepCertificationVisible(boolean isTwoStepCertificationVisible) {
        savingBundle.putBoolean(BUNDLE_KEY_IS_TWO_STEP_CERTIFICATION_VISIBLE, isTwoStepCertificationVisible);
    }


    private static final String BUNDLE_KEY_LAUNCH_TYPE = "BUNDLE_KEY_LAUNCH_TYPE";
    public LaunchType getLaunchType() {
        String type = savingBundle.getString(BUNDLE_KEY_LAUNCH_TYPE);
        // A missing or empty value falls back to NORMAL; any other stored string must match a
        // LaunchType constant name exactly, or Enum.valueOf throws IllegalArgumentException.
        // Values written by setLaunchType match because they come from name().
        return LaunchType.valueOf(TextUtils.isEmpty(type) ? LaunchType.NORMAL.name() : type);
    }
    public void setLaunchType(LaunchType type) {
        // type must be non-null, because name() is called on it.
        savingBundle.putString(BUNDLE_KEY_LAUNCH_TYPE, type.name());
    }

    public void setMarketDownLoadServiceListener(ActivityTopAndRecommends.MarketDownLoadServiceListener listener) {
        // Held as a plain field outside the bundle, so it is neither saved with the bundle nor
        // restored from it.
        mMarketDownLoadServiceListener = listener;
    }

    public ActivityTopAndRecommends.MarketDownLoadServiceListener getMarketDownLoadServiceListener() {
        return mMarketDownLoadServiceListener;
    }

    // 認証情報はログに値を出さず、有無のみを出す
    private static String maskSecret(String value) {
        // Example: null and "" both log as "(none)", and any other string logs as "(set)", so
        // neither length nor content appears.
        return TextUtils.isEmpty(value) ? "(none)" : "(set)";
    }

    /**
     * Writes a labelled debug snapshot of the in-memory id, market auth and token, then the same
     * three values as KSLUtil returns them by key. Auth and token lines go through maskSecret.
     * Read failures of the listed kinds are swallowed so logging never interrupts the caller.
     */
    public void ShowLogSaveData(Context context, String label) {
        KLog.d(TAG, label + "、" + "メモリ内情報→auID:" + getAuOneId());
        KLog.d(TAG, label + "、" + "メモリ内情報→MarketAuth:" + maskSecret(getMarketAuth()));
        KLog.d(TAG, label + "、" + "メモリ内情報→au one token:" + maskSecret(getAuOneToken()));
        // No KSLUtil can be built without a context, so in that case only the in-memory lines are
        // logged.
        if (context != null) {
            KSLUtil kmu = new KSLUtil(context);
            try {
                KLog.d(TAG, label + "、" + "KSL内情報→auID:" + kmu.readToKsfHashMapSimple("KEY_SYSTEM_AU_ONE_ID"));
                KLog.d(TAG, label + "、" + "KSL内情報→MarketAuth:" + maskSecret(kmu.readToKsfHashMapSimple("KEY_MARKET_AUTH")));
                KLog.d(TAG, label + "、" + "KSL内情報→au one token:" + maskSecret(kmu.readToKsfHashMapSimple("KEY_LAST_AUONE_TOKEN_")));
            } catch (OutOfMemoryError oOME) {
            } catch (IOException e) {
            }
        }
    }

    private static final String BUNDLE_KEY_PASSDAY_START = "KEY_PASSDAY_START";
    /**
     * Null is stored as a null entry rather than removing the key; setStartupSetting(false) relies
     * on this to blank both dates.
     */
    public void setPassdayStart(String passdayStart) {
        savingBundle.putString(BUNDLE_KEY_PASSDAY_START, passdayStart);
    }
    public String getPassdayStart() {
        return savingBundle.getString(BUNDLE_KEY_PASSDAY_START);
    }

    private static final String BUNDLE_KEY_PASSDAY_END = "KEY_PASSDAY_END";
    public void setPassdayEnd(String passdayEnd) {
        savingBundle.putString(BUNDLE_KEY_PASSDAY_END, passdayEnd);
    }
    public String getPassdayEnd() {
        return savingBundle.getString(BUNDLE_KEY_PASSDAY_END);
    }

    /**
     * Like the listener, kept as a plain field outside the bundle and replaced on each call.
     */
    public void setDownloader(Downloader downloader) {
        mDownloader = downloader;
    }

    public Downloader getDownloader() {
        return mDownloader;
    }

	public void setPId(int value) {
	    savingBundle.putInt(BUNDLE_KEY_PID, value);
	}
	public int getPId() {
	    // Bundle.getInt returns 0 when no id has been stored.
	    return savingBundle.getInt(BUNDLE_KEY_PID);
	}
}
